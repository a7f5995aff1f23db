/*
 * Screen that offers an app update and either downloads a new APK or installs one already on disk.
 * onCreate reads the update type, forced flag and download link from the intent. Type 6001 makes
 * the update button download to BASE_PATH/App.apk while showing progress, then save the version
 * taken from the intent and start installation; any other type installs that file directly. The
 * update button first needs write-storage permission, and when request 1001 is granted
 * onRequestPermissionsResult clicks the button again. onResponse can replace the download link,
 * while onError and failed responses show an error dialog that finishes the screen.
 */
package ir.co.meldavo.pos.view.base;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.daimajia.numberprogressbar.NumberProgressBar;

import app.dialogs.DialogFactory;

import download.DownloadListener;

import download.FileDownloadTask;

import ir.co.meldavo.pos.R;

import logging.AppLogger;

import pos.message.ApiResponse;

import navigation.ActivityNavigator;

import callback.ResponseListener;

import app.settings.AppPreferences;

import storage.AppStoragePaths;

import app.ui.ProgressHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import app.util.NetworkUtil;

import version.VersionHelper;

public class UpdateAppActivity extends BaseActivity implements ResponseListener {

    /**
     * When set, the cancel button is removed, so this screen offers no way to postpone the update.
     */
    private boolean isForced;
    private Button updateButton;
    private Button cancelButton;
    /**
     * Holds the dialog shown last; click listeners dismiss through this field, so a newer dialog
     * replaces the reference to an older one.
     */
    Dialog dialog;
    /**
     * 6001 means a download is needed; any other value, including the 6002 default, means install
     * the existing App.apk.
     */
    int updateType;
    int tmsAppVersion;
    String downloadLink;


    /**
     * Uses the inherited toolbar field, so it must run after onCreate assigns toolbar; the back
     * icon only finishes this activity.
     */
    private void initBackButton() {
        ImageView imageView = findViewById(R.id.toolbar_iv_back);
         setupToolbarIcon(toolbar,R.drawable.ic_m_update);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    public void onError(Exception ex, String errorFinalDesc) {
        ProgressHelper.getInstance().dismiss();
        DialogFactory.showMessageWithConfirmDialog(UpdateAppActivity.this,
                getString(R.string.app_update_error),
                -1,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                },
                false);
    }

    @Override
    public void onResponse(ApiResponse response) {
        ProgressHelper.getInstance().dismiss();
        // Only response code "00", compared ignoring case, counts as success; its data becomes the
        // link the 6001 download uses.
        if (response.getResponseCode().equalsIgnoreCase("00")) {
            downloadLink = response.getData();
        } else {
            DialogFactory.showMessageWithConfirmDialog(UpdateAppActivity.this,
                    getString(R.string.app_update_error),
                    -1,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    },
                    false);
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Repeats the update click only when the first result is a grant, so the flow continues
        // where the permission check returned; a denial does nothing.
        if (requestCode == 1001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            updateButton.callOnClick();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_app);
        toolbar = findViewById(R.id.toolbar);
        updateButton = findViewById(R.id.b_update_do);
        cancelButton = findViewById(R.id.b_update_cancel);
        // Missing extras fall back to the install-only type 6002, a non-forced update and a null
        // link.
        updateType = getIntent().getIntExtra("UPDATE_TYPE", 6002);
        isForced = getIntent().getBooleanExtra("UPDATE_IS_FORCED", false);
        downloadLink = getIntent().getStringExtra("DOWNLOAD_LINK");

        if (isForced) {
            cancelButton.setVisibility(View.GONE);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog = DialogFactory.showMessageWithPageIconDialog(UpdateAppActivity.this, getString(R.string.update_from_shop_setting_is_possible),
                        -1, getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                ActivityNavigator.goToMainPage(UpdateAppActivity.this, null);
                            }
                        }, true);
                dialog.show();
            }
        });

        final NumberProgressBar progressBar = findViewById(R.id.pb_update);
        final TextView progressText = findViewById(R.id.tv_progress_state);
            // For install-only updates the progress bar is hidden and the text tells the user the
            // file is ready to install.
            if (updateType == 6002) {
                progressBar.setVisibility(View.GONE);
                progressText.setText(R.string.app_is_downloaded_please_install);
                    }

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without storage permission the click only asks for it and returns; the grant
                // callback re-clicks this button.
                if (ContextCompat.checkSelfPermission(UpdateAppActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(UpdateAppActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
                    return;
                }

                // 6001: download the new version first, otherwise install the already downloaded file
                if (updateType == 6001) {

                    // A null link leaves nothing to download, so the user sees an error and the
                    // screen closes.
                    if (downloadLink==null){
                        dialog = DialogFactory.showMessageWithPageIconDialog(UpdateAppActivity.this, getString(R.string.problem_in_download_app),
                                -1, getString(R.string.confirm), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                }, true);
                        dialog.show();
                        return;
                    }
                    // Without a network the dialog is shown and the click returns, leaving the
                    // screen open so the user can retry.
                    if (!NetworkUtil.isNetworkAvailable(UpdateAppActivity.this)) {
                        dialog = DialogFactory.showMessageWithIconDialog(UpdateAppActivity.this,
                                getString(R.string.not_connected_message), R.drawable.ic_no_internet_connection);
                        dialog.show();
                        return;
                    }


                    // Saves to BASE_PATH/App.apk, the same path the install-only branch reads, so
                    // a finished download is what later installs pick up.
                    FileDownloadTask downloadTask = new FileDownloadTask(
                            downloadLink,
                            AppStoragePaths.BASE_PATH,
                            "App.apk",
                            new DownloadListener() {
                                @Override
                                public void onProgress(int progress) {
                                    // runOnUiThread lets the listener update views whichever
                                    // thread the task calls it from.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setProgress(progress);
                                            progressText.setText(getString(R.string.downloaded_app_progress, progress));
                                        }
                                    });
                                }

                                @Override
                                public void onError(Exception e) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // This error dialog only dismisses itself, keeping the
                                            // screen open so the download can be started again.
                                            dialog = DialogFactory.showMessageWithPageIconDialog(UpdateAppActivity.this, getString(R.string.problem_in_download_app),
                                                    -1, getString(R.string.confirm), new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            dialog.dismiss();
                                                        }
                                                    }, true);
                                            dialog.show();
                                        }
                                    });
                                }

                                @Override
                                public void onFinish() {
                                    // The saved version comes from the intent extra, default 1,
                                    // not from the downloaded file, and is stored before
                                    // installation starts.
                                    tmsAppVersion = getIntent().getIntExtra("TMS_APP_VERSION",1);
                                    AppLogger.debug("","tms version is : "+tmsAppVersion);
                                    AppPreferences.getInstance().setDownloadedAppVersion(tmsAppVersion);
                                    VersionHelper.installApk(UpdateAppActivity.this, AppStoragePaths.BASE_PATH + "/" + "App.apk");
                                    finish();
                                }
                            }
                    );


                    downloadTask.execute();


                } else {

                    // Installs whatever App.apk is already at the shared path and closes this
                    // screen.
                    VersionHelper.installApk(UpdateAppActivity.this, AppStoragePaths.BASE_PATH + "/" + "App.apk");
                    finish();
                }


            }
        });
        initBackButton();
    }


}
