/*
 * Shows a settings menu whose rows depend on the KEY_SETING_TYPE extra (4001 or 4002) and the
 * stored switch type, and acts on taps by the tapped item's id. Taps arrive in onItemClick from
 * view holders that the inner SettingAdapter builds with this activity as listener. The adapter
 * reads the items list that buildMenuItems replaces on every resume. Network work (key logon,
 * terminal configuration, roll and destruction requests, TMS status and update checks) runs in
 * AsyncTasks, and each result listener posts its spinner dismissal and result dialog back with
 * runOnUiThread. Most dialogs go through the single dialog field, so each new one replaces the
 * reference to the previous one, and onDestroy dismisses whichever is current.
 */
package ir.co.meldavo.pos.view.setting;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.db.TashimRepository;
import holders.ActionViewHolder;
import holders.ShopViewHolder;
import holders.TashimAdapter;
import holders.UserViewHolder;

import menu.MenuActionItem;
import menu.MenuSettingItem;

import listener.ItemClickListener;
import presenter.SettingPresenter;

import holders.BaseViewHolder;
import holders.SupportViewHolder;
import holders.TitleViewHolder;

import model.ItemModel;
import itemmodel.MenuHeader;

import version.VersionHelper;

import logging.AppLogger;

import app.dialogs.DialogFactory;
import app.dialogs.DialogHost;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.base.UpdateAppActivity;
import ir.co.meldavo.pos.view.tashim.SelectTashimAccountActivity;

import java.util.ArrayList;

import app.ui.ProgressHelper;

import app.pos.transaction.TransactionChecks;

import app.util.FileUtils;
import app.util.NetworkUtil;

import callback.ResponseListener;
import callback.ResultCallback;

import app.transaction.CheckUpdateRequest;
import app.transaction.ConfigClient;
import app.transaction.DestructionRequest;
import app.transaction.LogOnRequest;
import app.transaction.RollRequest;
import app.transaction.SendStatusRequest;

import navigation.ActivityNavigator;

import storage.AppStoragePaths;

import location.LocationProvider;

import app.settings.AppPreferences;

import pos.message.ApiResponse;
import pos.message.BillInfo;
import pos.message.ConfigItem;
import pos.message.IsoMessageBuilder2;
import pos.message.PaymentCodes;
import pos.message.PaymentMessage;
import pos.message.ResultList;

import app.printing.PrintManager;

import statusstore.AdviceFlags;

public class ShopSettingActivity extends ASettingActivity implements ItemClickListener, DialogHost.DialogCallback, ResultCallback {
    /**
     * Looked up in initRecyclerView; if the layout has no R.id.recyclerView it stays null and no
     * adapter is attached.
     */
    private RecyclerView recyclerView;
    /**
     * Created once in initRecyclerView; buildMenuItems notifies it after replacing items, and its
     * null check covers any call made before the adapter exists.
     */
    private SettingAdapter adapter;
    private int layoutMode;
    /**
     * Read from the KEY_SETING_TYPE extra with 4001 as default; 4001 and 4002 select both the menu
     * rows and the toolbar title, and any other value leaves the menu empty and the title unset.
     */
    private int settingType;
    /**
     * Shared by most dialogs in this class: each new dialog overwrites it, the dismiss helpers and
     * anonymous listeners close whatever it refers to when their button is pressed, and onDestroy
     * dismisses it.
     */
    private Dialog dialog;
    /**
     * Replaced rather than cleared by buildMenuItems; the adapter reads this field on every call,
     * so it always works on the latest list.
     */
    private ArrayList<ItemModel> items = new ArrayList<>();
    /**
     * Listener for the SendStatusRequest started by checkUpdate; the response decides between
     * installing an already downloaded package, asking the TMS for a download link through
     * downloadCallback, or reporting the app as current.
     */
    ResponseListener updateCallback = new ResponseListener() {
        @Override
        public void onResponse(final ApiResponse asid) {
            // Dismissed before any branch so the spinner from checkUpdate closes whatever response
            // code arrives.
            ProgressHelper.getInstance().dismiss();
            // Only response code "00" leads to the version checks; any other code is shown with
            // its TMS error text.
            if (asid.getResponseCode().equals("00")) {
                // Reinstall path: a downloaded version is recorded (not -1), equals the server's
                // version, differs from the installed one, and App.apk exists under the base
                // storage path. Example: downloaded 15, server 15, installed 14, file present, so
                // the update screen opens with no new download. A non-numeric version string makes
                // Integer.parseInt throw here.
                if (AppPreferences.getInstance().getDownloadedAppVersion() != -1 && AppPreferences.getInstance().getDownloadedAppVersion() == Integer.parseInt(asid.getAppVersion()) &&
                        AppPreferences.getInstance().getDownloadedAppVersion() != VersionHelper.getVersionCode() && FileUtils.fileExists(AppStoragePaths.BASE_PATH + "/App.apk")) {
                    Intent intent = new Intent(Application.getContext(), UpdateAppActivity.class);
                    // Update type 6002 is used whenever a stored package is reused and carries no
                    // download link; the download path in downloadCallback uses 6001 with a link.
                    intent.putExtra("UPDATE_TYPE", 6002);
                    intent.putExtra("UPDATE_IS_FORCED", false);
                    intent.putExtra("TMS_APP_VERSION", Integer.parseInt(asid.getAppVersion()));
                    // The flags start UpdateAppActivity in a cleared task, and finish() then
                    // closes this screen as well.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // Reached when no usable downloaded package exists; a mismatch such as
                    // installed 14 against server 15 asks the TMS for a download link, while equal
                    // versions show the up-to-date message.
                    if (VersionHelper.getVersionCode() != Integer.parseInt(asid.getAppVersion())) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                // The request is built on the background thread and handed
                                // downloadCallback, so its outcome continues in that listener
                                // rather than here.
                                new CheckUpdateRequest(AppPreferences.getInstance().getTmsIpAddress(), AppPreferences.getInstance().getTmsIpPort(),
                                        downloadCallback);
                                return null;
                            }
                        }.execute();

                    } else {
                        // Posted to the UI thread so the dialog is built there whatever thread
                        // delivered the response.
                        runOnUiThread(() -> {
                            dialog = DialogFactory.showMessageWithPageIconDialog(ShopSettingActivity.this, getString(R.string.your_version_is_updated), -1, getString(R.string.confirm), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    }
                                    , true);


                            dialog.show();
                        });
                    }
                }

            } else {
                // The message joins the connect error, the TMS text for the response code, and the
                // raw code after a dash.
                runOnUiThread(() -> {
                    dialog = DialogFactory.showMessageWithPageIconDialog(ShopSettingActivity.this, getString(R.string.connect_to_tms_error) + "\n" + PaymentCodes.getTmsErrorMessage(asid.getResponseCode())
                                    + "-" + asid.getResponseCode(), -1, getString(R.string.confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            }
                            , true);


                    dialog.show();
                });
            }
        }

        @Override
        public void onError(Exception error, String message) {
            runOnUiThread(() -> {
                ProgressHelper.getInstance().dismiss();
                dialog = DialogFactory.showMessageWithPageIconDialog(ShopSettingActivity.this, getString(R.string.connect_to_tms_error), -1, getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        }
                        , true);


                dialog.show();
            });
        }
    };
    /**
     * Listener for the CheckUpdateRequest started from updateCallback; a "00" response opens the
     * update screen with the returned download link, and anything else ends this screen once the
     * user confirms.
     */
    ResponseListener downloadCallback = new ResponseListener() {
        @Override
        public void onResponse(final ApiResponse asid) {
            ProgressHelper.getInstance().dismiss();
            AppLogger.debug(this, "Download Url is : " + asid.getDownloadUrl());
            if (asid.getResponseCode().equalsIgnoreCase("00")) {
                Intent intent;
                intent = new Intent(Application.getContext(), UpdateAppActivity.class);
                // Update type 6001 carries DOWNLOAD_LINK and the server's version so the update
                // screen can fetch the package.
                intent.putExtra("UPDATE_TYPE", 6001);
                intent.putExtra("UPDATE_IS_FORCED", false);
                intent.putExtra("DOWNLOAD_LINK", asid.getDownloadUrl());
                intent.putExtra("TMS_APP_VERSION", Integer.parseInt(asid.getAppVersion()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                runOnUiThread(() -> {
                    // This confirm dialog is not stored in the shared dialog field; pressing its
                    // button finishes the activity rather than only closing the dialog.
                    DialogFactory.showMessageWithConfirmDialog(ShopSettingActivity.this, getString(R.string.app_update_error), -1, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }, false).show();
                });
            }
        }

        @Override
        public void onError(Exception error, String message) {
            runOnUiThread(() -> {
                ProgressHelper.getInstance().dismiss();
                DialogFactory.showMessageWithConfirmDialog(ShopSettingActivity.this, getString(R.string.app_update_error), -1, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, false).show();
            });
        }
    };

    /**
     * No spinner dismissal is needed here, because onResult posts it before this runs.
     */
    private void showLogonKeysError(PaymentMessage message) {
        // Closes any dialog still showing before the field is pointed at the new one, so the old
        // one is not left open without a reference.
        dismissDialog();
        // The text joins the logon error, the response message for the process code, and the code
        // itself.
        dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.error_in_get_logon_keys) + "\n" + PaymentCodes.getResponseMessage(message.getProcessCode())
                + "-" + message.getProcessCode(), -1, getString(R.string.confirm), view -> dismissLogonKeysError(view), true);
        dialog.show();
    }

    /**
     * Runs for transport errors of the logon request through onError; unlike showLogonKeysError it
     * dismisses the spinner itself, because onError posts nothing else.
     */
    private void showLogonKeysFailure() {
        ProgressHelper.getInstance().dismiss();
        dismissDialog();
        dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.error_in_get_logon_keys), -1, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                }
                , true);


        dialog.show();
    }

    /**
     * Each of these dismiss helpers closes whatever the shared dialog field holds when the button
     * is pressed, which is the dialog created with it unless a later dialog replaced the
     * reference.
     */
    private void dismissNotConnectedDialog(View view) {
        dialog.dismiss();
    }

    private void dismissMerchantInfoDialog(View view) {
        dialog.dismiss();
    }

    private void dismissSwitchInfoDialog(View view) {
        dialog.dismiss();
    }

    private void dismissShopPassResetDialog(View view) {
        dialog.dismiss();
    }

    private void dismissInjectCartDialog(View view) {
        dialog.dismiss();
    }

    private void dismissSwitchConfigDialog(View view) {
        dialog.dismiss();
    }

    private void dismissTransactionDialog(View view) {
        dialog.dismiss();
    }

    private void dismissReverseDialog(View view) {
        dialog.dismiss();
    }

    private void dismissAdviceDialog(View view) {
        dialog.dismiss();
    }

    /**
     * Button action for the write-settings prompt of item 22024: opens the system page for
     * managing write-settings permission, aimed at this package through a package: URI, then
     * closes the prompt.
     */
    private void openWriteSettingsPermission(View view) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        dialog.dismiss();
    }

    /**
     * Starts key logon for item 32008 once onItemClick's guards pass; closing the current dialog
     * is skipped when the activity is already destroyed.
     */
    private void checkKeyState() {
        if (!isDestroyed()) dismissDialog();
        // The spinner stays up until onResult or showLogonKeysFailure dismisses it.
        ProgressHelper.getInstance().show(ShopSettingActivity.this, getString(R.string.in_get_key_state), false);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // This activity is the callback, so the result returns through its onResult
                // and onError.
                new LogOnRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), ShopSettingActivity.this);
                return null;
            }
        }.execute();

    }

    /**
     * Null-checked close used before the field is replaced; it does nothing when no dialog exists
     * or the current one is already hidden.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Handles item 22020. The guards run in order (network, full configuration, then TMS address
     * and port), and the first that fails shows its message and returns, so a rejected check never
     * shows the spinner.
     */
    private void checkUpdate() {
        AppLogger.debug("", "checkUpdate");
        if (!NetworkUtil.isNetworkAvailable(this)) {
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.not_connected_message), -1, getString(R.string.confirm), view -> dismissNotConnectedCheck(view), true);
            dialog.show();
            return;
        }
        if (!TransactionChecks.isFullyValid()) {
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.please_first_do_configuration), -1, getString(R.string.confirm), view -> dismissConfigCheck(view), true);
            dialog.show();
            return;
        }

        if ((AppPreferences.getInstance().getTmsIpAddress() == null) || (AppPreferences.getInstance().getTmsIpPort() == -1)) // check tms ip is getting
        {
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.no_tms_config_error), -1, getString(R.string.confirm), view -> dismissNoTmsConfigDialog(view), true);
            dialog.show();
            return;
        } else {
            ProgressHelper.getInstance().show(this, getString(R.string.in_check_update), false);
        }
        // The last known location is read before the task starts and captured as final, so the
        // background thread sends that value with the status.
        final Location location = LocationProvider.getLastLocation();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The status response arrives in updateCallback, which closes the spinner shown
                // above.
                new SendStatusRequest(AppPreferences.getInstance().getTmsIpAddress(), AppPreferences.getInstance().getTmsIpPort(), location, updateCallback);
                return null;
            }
        }.execute();

    }

    /**
     * Rebuilds the rows for settingType from scratch; it is called from onResume and after a
     * successful configuration or key logon, so the switch-type-dependent rows follow the current
     * preference.
     */
    private void buildMenuItems() {
        items = new ArrayList<>();
        // The shop menu uses fixed numbers 1 to 15 for the first two constructor arguments, with
        // headers grouping reports, general settings, accounts and the shop password.
        if (settingType == 4001) {
            items.add(new MenuHeader(1, 1, getString(R.string.reporting_label), -1));
            items.add(new MenuActionItem(2, 2, getString(R.string.re_print_last_invoice), R.drawable.ic_print, -1, 22002));
            items.add(new MenuActionItem(3, 3, getString(R.string.re_print_invoice_ref), R.drawable.ic_print, -1, 22003));
            items.add(new MenuActionItem(4, 4, getString(R.string.re_print_invoice_paygiri), R.drawable.ic_print, -1, 22005));
            items.add(new MenuActionItem(5, 5, getString(R.string.sub_transaction), R.drawable.ic_print, -1, 22004));
            items.add(new MenuActionItem(6, 6, getString(R.string.sum_transaction), R.drawable.ic_print, -1, 22026));
            items.add(new MenuActionItem(7, 7, getString(R.string.daily_report), R.drawable.ic_print, -1, 22027));
            items.add(new MenuHeader(8, 8, getString(R.string.public_setting), -1));
            items.add(new MenuActionItem(9, 9, getString(R.string.device_setting), R.drawable.ic_settings_white_48dp, -1, 22024));
            items.add(new MenuActionItem(10, 10, getString(R.string.print_setting), R.drawable.ic_settings_white_48dp, -1, 22030));
            items.add(new MenuActionItem(11, 11, getString(R.string.services_management), R.drawable.ic_settings_white_48dp, -1, 22037));
            items.add(new MenuHeader(12, 12, getString(R.string.account_setting), -1));
            items.add(new MenuActionItem(13, 13, getString(R.string.tashim_setting), R.drawable.ic_settings_white_48dp, -1, 22025));
            items.add(new MenuHeader(14, 14, getString(R.string.shop_pass_label), -1));
            items.add(new MenuActionItem(15, 15, getString(R.string.change_pass_label), R.drawable.ic_setting_change_pass, -1, 22001));


        } else if (settingType == 4002) {
            // n numbers the rows: in each ++n, n pair the arguments are evaluated left to right,
            // so both get the incremented value. Switch type 0 gives header 0, key-cart loading 1,
            // connection 2, merchant info 3, get key 4, TMS header 5; switch type 1 gives
            // connection 1, get key 2, merchant info 3, TMS header 4.
            int n = 0;
            items.add(new MenuHeader(n, n, getString(R.string.configuration_and_setting_up), -1));
            // Key-cart loading appears only for switch type 0 and is placed before the connection
            // row of the branch below.
            if (AppPreferences.getInstance().getSwitchType() == 0) {
                items.add(new MenuSettingItem(++n, n, getString(R.string.key_cart_loading_a), R.drawable.ic_setting_key, -1, 32007));
            }

            if (AppPreferences.getInstance().getSwitchType() == 0) {
                items.add(new MenuSettingItem(++n, n, getString(R.string.connection_configuration), R.drawable.ic_setting_connection, -1, 32006));
                items.add(new MenuSettingItem(++n, n, getString(R.string.get_merchant_info), R.drawable.ic_merchant_info, -1, 32019));
                items.add(new MenuSettingItem(++n, n, getString(R.string.get_key), R.drawable.ic_setting_key, -1, 32008));

            } else if (AppPreferences.getInstance().getSwitchType() == 1) {
                // Switch type 1 lists get key before merchant info; any other switch type gets
                // neither block, so the TMS header follows header 0 directly as number 1.
                items.add(new MenuSettingItem(++n, n, getString(R.string.connection_configuration), R.drawable.ic_setting_connection, -1, 32006));
                items.add(new MenuSettingItem(++n, n, getString(R.string.get_key), R.drawable.ic_setting_key, -1, 32008));
                items.add(new MenuSettingItem(++n, n, getString(R.string.get_merchant_info), R.drawable.ic_merchant_info, -1, 32019));
            }

            items.add(new MenuHeader(++n, n, getString(R.string.tms), -1));
            items.add(new MenuActionItem(++n, n, getString(R.string.tms_configuration), R.drawable.ic_setting_connection, -1, 22018));
            items.add(new MenuActionItem(++n, n, getString(R.string.check_version), R.drawable.ic_setting_change_pass, -1, 22020));
            items.add(new MenuHeader(++n, n, getString(R.string.public_setting), -1));
            items.add(new MenuActionItem(++n, n, getString(R.string.device_setting), R.drawable.ic_settings_white_48dp, -1, 22024));
            items.add(new MenuActionItem(++n, n, getString(R.string.setting_functional), R.drawable.ic_settings_white_48dp, -1, 22034));
            items.add(new MenuHeader(++n, n, getString(R.string.report), -1));
            items.add(new MenuActionItem(++n, n, getString(R.string.hardware_report), R.drawable.ic_setting_hardware, -1, 22011));
            items.add(new MenuActionItem(++n, n, getString(R.string.view_connection_configuration), R.drawable.ic_print, -1, 22014));
            items.add(new MenuHeader(++n, n, getString(R.string.setting_support_pass), -1));
            items.add(new MenuActionItem(++n, n, getString(R.string.shop_pass_reset), R.drawable.ic_setting_change_pass, -1, 22017));
        }
        // The null check covers an adapter that was never created, for instance when the layout
        // has no recycler view; notifyDataSetChanged redraws the list from the new items field.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles item 32032's sibling 22032: after the network and configuration guards, sends a
     * destruction request to the configuration host for switch type 0 and to the switch host
     * otherwise.
     */
    private void requestDestruction() {

        if (!NetworkUtil.isNetworkAvailable(ShopSettingActivity.this)) {
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.not_connected_message), -1, getString(R.string.confirm), view -> dismissNotConnectedRequest(view), true);
            dialog.show();
        } else if (!TransactionChecks.isFullyValid()) {
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.please_first_do_configuration), -1, getString(R.string.confirm), view -> dismissConfigRequest(view), true);
            dialog.show();
        } else {
            ProgressHelper.getInstance().show(ShopSettingActivity.this, getString(R.string.in_set_request), false);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // Address and port come from the same switch-type test, so both always refer
                    // to the same host.
                    new DestructionRequest(AppPreferences.getInstance().getSwitchType() == 0 ? AppPreferences.getInstance().getConfigurationIpAddress() : AppPreferences.getInstance().getIpAddress(-1),
                            AppPreferences.getInstance().getSwitchType() == 0 ? AppPreferences.getInstance().getConfigurationIpPort() : AppPreferences.getInstance().getIpPort(-1), new ResultCallback() {
                        @Override
                        public void onResult(PaymentMessage message) {
                            AppLogger.debug(this, "GET Destruction OnGetData");
                            // The spinner is hidden in its own posted runnable ahead of the result
                            // dialog; both runnables run on the UI thread in the order posted.
                            runOnUiThread(() -> hideProgress());
                            // Process code "00" counts as success; anything else is shown with its
                            // response text and code.
                            if (message.getProcessCode().equalsIgnoreCase("00")) {
                                runOnUiThread(() -> showDestructionSuccess(message));
                            } else {
                                runOnUiThread(() -> showDestructionFailure(message));
                            }
                        }

                        private void hideProgress() {
                            ProgressHelper.getInstance().dismiss();

                        }

                        @Override
                        public void onError(Exception error, String message) {
                            AppLogger.error(this, " Destruction  error " + error.getMessage() + "  " + message);
                            runOnUiThread(() -> showDestructionError());
                        }

                        private void showDestructionSuccess(PaymentMessage message) {
                            dialog = DialogFactory.showMessageWithPageIconDialog(ShopSettingActivity.this, getString(R.string.successfull_request), R.drawable.ic_sucsses, getString(R.string.ok_btn), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    }
                                    , true);


                            dialog.show();

                            // A receipt is printed only when getPrintState returns 0; otherwise
                            // the success dialog is the only output.
                            if (PrintManager.getInstance().getPrintState() == 0) {
                                PrintManager.getInstance().printRequest(message, Application.getContext().getString(R.string.destruction_request));
                            }
                        }

                        private void showDestructionFailure(PaymentMessage message) {

                            // The message lines are the failure text, the response text for the
                            // process code, then the error-code label followed by the code.
                            dialog = DialogFactory.showMessageWithPageIconDialog(ShopSettingActivity.this, getString(R.string.unsuccessfull_request) + "\n" + PaymentCodes.getResponseMessage(message.getProcessCode()) + "\n" + getString(R.string.error_code) + message.getProcessCode(), -1, getString(R.string.confirm), view -> dismissSuccessDialog(view), true);


                            dialog.show();
                        }

                        private void showDestructionError() {
                            // This path dismisses the spinner itself, because onError posts
                            // no separate hideProgress.
                            ProgressHelper.getInstance().dismiss();
                            dialog = DialogFactory.showMessageWithPageIconDialog(ShopSettingActivity.this, getString(R.string.unsuccessfull_request), -1, getString(R.string.confirm), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    }
                                    , true);


                            dialog.show();
                        }

                        private void dismissSuccessDialog(View view) {
                            dialog.dismiss();
                        }
                    });
                    return null;
                }
            }.execute();

        }
    }

    /**
     * Handles item 22031 with the same guards, host choice and result handling as
     * requestDestruction, printing a roll receipt on success.
     */
    private void requestRoll() {

        if (!NetworkUtil.isNetworkAvailable(ShopSettingActivity.this)) {
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.not_connected_message), -1, getString(R.string.confirm), view -> dismissNotConnectedRoll(view), true);
            dialog.show();
        } else if (!TransactionChecks.isFullyValid()) {
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.please_first_do_configuration), -1, getString(R.string.confirm), view -> dismissConfigRoll(view), true);
            dialog.show();
        } else {
            ProgressHelper.getInstance().show(ShopSettingActivity.this, getString(R.string.in_set_request), false);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    new RollRequest(AppPreferences.getInstance().getSwitchType() == 0 ? AppPreferences.getInstance().getConfigurationIpAddress() : AppPreferences.getInstance().getIpAddress(-1),
                            AppPreferences.getInstance().getSwitchType() == 0 ? AppPreferences.getInstance().getConfigurationIpPort() : AppPreferences.getInstance().getIpPort(-1), new ResultCallback() {
                        @Override
                        public void onResult(PaymentMessage message) {
                            AppLogger.debug(this, "GET Roll OnGetData");
                            runOnUiThread(() -> hideProgress());
                            if (message.getProcessCode().equalsIgnoreCase("00")) {
                                runOnUiThread(() -> showRollSuccess(message));
                            } else {
                                runOnUiThread(() -> showRollFailure(message));
                            }
                        }

                        private void hideProgress() {
                            ProgressHelper.getInstance().dismiss();

                        }

                        @Override
                        public void onError(Exception error, String message) {
                            AppLogger.error(this, " Roll  error " + error.getMessage() + "  " + message);
                            // Spinner dismissal and error dialog are posted as two runnables, and
                            // they run in this order on the UI thread.
                            runOnUiThread(() -> hideProgressOnError());
                            runOnUiThread(() -> showRollError());
                        }

                        private void showRollSuccess(PaymentMessage message) {
                            dialog = DialogFactory.showMessageWithPageIconDialog(ShopSettingActivity.this, getString(R.string.successfull_request), R.drawable.ic_sucsses, getString(R.string.ok_btn), view -> dismissSuccessDialog(view), true);


                            dialog.show();
                            if (PrintManager.getInstance().getPrintState() == 0) {
                                PrintManager.getInstance().printRequest(message, Application.getContext().getString(R.string.roll_request));
                            }
                        }

                        private void showRollFailure(PaymentMessage message) {
                            dialog = DialogFactory.showMessageWithPageIconDialog(ShopSettingActivity.this, getString(R.string.unsuccessfull_request) + "\n" + PaymentCodes.getResponseMessage(message.getProcessCode()) + "\n" + getString(R.string.error_code) + message.getProcessCode(), -1, getString(R.string.confirm), view -> dismissFailureDialog(view), true);

                            dialog.show();
                        }

                        private void hideProgressOnError() {
                            ProgressHelper.getInstance().dismiss();
                        }

                        private void showRollError() {
                            dialog = DialogFactory.showMessageWithPageIconDialog(ShopSettingActivity.this, getString(R.string.unsuccessfull_request), -1, getString(R.string.confirm), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    }
                                    , true);


                            dialog.show();
                        }

                        private void dismissSuccessDialog(View view) {
                            dialog.dismiss();
                        }

                        private void dismissFailureDialog(View view) {
                            dialog.dismiss();
                        }
                    });
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Handles item 32019 once onItemClick has confirmed card injection, basic switch info and no
     * pending reversal or advice; fetches the terminal configuration and rewrites the stored
     * merchant, terminal and tashim settings.
     */
    @SuppressLint("StaticFieldLeak")
    private void getConfiguration() {
        // Only the network is checked here; the other preconditions are enforced by the caller.
        if (!NetworkUtil.isNetworkAvailable(ShopSettingActivity.this)) {
            dialog = DialogFactory.showMessageWithPageIconDialog(ShopSettingActivity.this, getString(R.string.not_connected_message), -1, getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    }
                    , true);

            dialog.show();
            return;
        }
        // isDestroyed exists only from API 17, hence the version check; on older devices no
        // spinner is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (!isDestroyed()) {
                ProgressHelper.getInstance().show(ShopSettingActivity.this, getString(R.string.get_info), false);

            }
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Same host choice as the roll and destruction requests: configuration host for
                // switch type 0, switch host otherwise.
                new ConfigClient(AppPreferences.getInstance().getSwitchType() == 0 ? AppPreferences.getInstance().getConfigurationIpAddress() : AppPreferences.getInstance().getIpAddress(-1),
                        AppPreferences.getInstance().getSwitchType() == 0 ? AppPreferences.getInstance().getConfigurationIpPort() : AppPreferences.getInstance().getIpPort(-1), new ResultCallback() {
                    @Override
                    public void onResult(final PaymentMessage m) {
                        AppLogger.debug(this, "GET Configuration OnGetData");
                        runOnUiThread(() -> hideProgress());
                        // On "00" the tashim state is reset before anything is parsed, so a later
                        // parse failure leaves these resets and the stored ids in place.
                        if (m.getProcessCode().equalsIgnoreCase("00")) {
                            AppPreferences.getInstance().setTashimEnabled(false);
                            TashimRepository.deleteByExtra2(Application.getContext(), AppPreferences.getInstance().getSwitchType());
                            AppPreferences.getInstance().setDestinationTashimEnabled(false);
                            AppPreferences.getInstance().setSelectedAccount("");
                            // Merchant and terminal ids are taken from the message's
                            // getReversalFlag and getStatusCode fields as they stand.
                            AppPreferences.getInstance().setMerchantId(m.getReversalFlag());
                            AppPreferences.getInstance().setTerminalId(m.getStatusCode());
                            // Switch type 0 carries its data in getBranchCode, which
                            // TransactionChecks.parseResponse must accept; if it throws, the
                            // failure dialog is shown and the return skips the success path.
                            if (AppPreferences.getInstance().getSwitchType() == 0) {
                                String version = m.getBranchCode();

                                try {
                                    TransactionChecks.parseResponse(version);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    runOnUiThread(() -> showConfigurationFailure(m));
                                    return;
                                }

                            } else if (AppPreferences.getInstance().getSwitchType() == 1) {

                                // Switch type 1 carries shop details in getEncryptedPin, which is
                                // parsed as bill info and copied field by field into preferences.
                                String field48 = m.getEncryptedPin();
                                BillInfo billInfo = IsoMessageBuilder2.parseBillInfo(field48);
                                // Only the text before the first backslash is kept: the Java
                                // literal "\\\\" is the regex for one backslash, so a name
                                // "Shop\Branch" stores "Shop".
                                AppPreferences.getInstance().setStoryName(billInfo.storyName.split("\\\\")[0]);
                                AppPreferences.getInstance().setMerchantAddress(billInfo.merchantAddress);
                                AppPreferences.getInstance().setPostalCode(billInfo.postalCode);
                                AppPreferences.getInstance().setStoryPhone(billInfo.storyPhone);
                                AppLogger.debug(this, "field48 is : " + field48);
                                // Tashim accounts are read from getAccountNumber only when it is
                                // present; otherwise the flags stay as reset above.
                                if (m.getAccountNumber() != null) {
                                    AppLogger.debug(this, "field59 is : " + m.getAccountNumber());
                                    ResultList resultList = IsoMessageBuilder2.parseTagList(m.getAccountNumber());
                                    // More than one entry enables tashim and inserts every entry
                                    // with "1" as the last argument, so three entries make three
                                    // insert calls; zero or one entry disables tashim and deletes
                                    // the stored rows again.
                                    if (resultList.getItems().size() > 1) {
                                        AppPreferences.getInstance().setTashimEnabled(true);
                                        for (ConfigItem x : resultList.getItems()) {
                                            TashimRepository.insertFullTashim(ShopSettingActivity.this, x.getIdx(), x.getSheba(), x.getCaption(), x.getHolderName(), x.getBankName(), "1");
                                        }
                                    } else {
                                        AppPreferences.getInstance().setTashimEnabled(false);
                                        TashimRepository.deleteByExtra2(Application.getContext(), AppPreferences.getInstance().getSwitchType());
                                        AppPreferences.getInstance().setDestinationTashimEnabled(false);
                                    }

                                }
                            }

                            // Reached for switch type 0 after a successful parse, for switch type
                            // 1, and for any other switch type with only the resets applied.
                            runOnUiThread(() -> showConfigurationSuccess());
                        } else {

                            runOnUiThread(() -> showConfigurationError(m));
                        }
                    }

                    private void hideProgress() {
                        ProgressHelper.getInstance().dismiss();

                    }

                    @Override
                    public void onError(Exception error, String message) {
                        AppLogger.error(this, " Configuration  error " + error.getMessage() + "  " + message);
                        runOnUiThread(() -> showConfigurationErrorDialog());
                    }

                    // Rebuilds the menu before confirming; the configuration printout is requested
                    // only when getPrintState returns 0.
                    private void showConfigurationSuccess() {
                        buildMenuItems();
                        dialog = DialogFactory.showMessageWithPageIconDialog(ShopSettingActivity.this, getString(R.string.get_information_successfull), R.drawable.ic_sucsses, getString(R.string.ok_btn), view -> dismissErrorDialog(view), true);


                        dialog.show();
                        if (PrintManager.getInstance().getPrintState() == 0) {

                            PrintManager.getInstance().printConfiguration();
                        }
                    }

                    // Used when parsing the switch type 0 payload throws, so the code shown is the
                    // "00" that led to the parse.
                    private void showConfigurationFailure(PaymentMessage message) {
                        dialog = DialogFactory.showMessageWithPageIconDialog(ShopSettingActivity.this, getString(R.string.configuration_error) + "\n" + PaymentCodes.getResponseMessage(message.getProcessCode()) + "\n" + getString(R.string.error_code) + message.getProcessCode(), -1, getString(R.string.confirm), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                }
                                , true);


                        dialog.show();
                    }

                    // Used for a non-"00" process code, which is shown with its response text.
                    private void showConfigurationError(final PaymentMessage m) {
                        dialog = DialogFactory.showMessageWithPageIconDialog(ShopSettingActivity.this, getString(R.string.configuration_error) + "\n" + PaymentCodes.getResponseMessage(m.getProcessCode()) + "\n" + getString(R.string.error_code) + m.getProcessCode(), -1, getString(R.string.confirm), view -> dismissSuccessDialog(view), true);


                        dialog.show();
                    }

                    private void showConfigurationErrorDialog() {
                        ProgressHelper.getInstance().dismiss();
                        dialog = DialogFactory.showMessageWithPageIconDialog(ShopSettingActivity.this, getString(R.string.configuration_error), -1, getString(R.string.confirm), view -> dismissFailureDialog(view), true);

                        dialog.show();
                    }

                    private void dismissFailureDialog(View view) {
                        dialog.dismiss();
                    }

                    private void dismissErrorDialog(View view) {
                        dialog.dismiss();
                    }

                    private void dismissSuccessDialog(View view) {
                        dialog.dismiss();
                    }
                });

                return null;
            }
        }.execute();

    }

    /**
     * Sets title and icon for settingType; for 4001 a first-time merchant password opens the
     * change-password dialog with 5001, made non-cancelable so back or an outside touch cannot
     * close it.
     */
    private void setupToolbar() {
        //set toolbar title
        if (settingType == 4001) {
            setToolbarTitle(getString(R.string.setting_shop));
            setupToolbarIcon(toolbar, R.drawable.ic_shop_page);
            if (AppPreferences.getInstance().isFirstTimeMerchantPass()) {
                dialog = DialogFactory.showChangePassDialog(this, 5001);
                dialog.setCancelable(false);
                dialog.show();
            }

        } else if (settingType == 4002) {
            setToolbarTitle(getString(R.string.setting_support));
            setupToolbarIcon(toolbar, R.drawable.ic_setting_support_page);
        }
        //set back button
        setupBackButton(toolbar);
    }

    /**
     * Attaches a vertical LinearLayoutManager and the adapter, while the rows are filled later by
     * onResume's buildMenuItems; setupToolbar runs even when the recycler view is missing.
     */
    private void initRecyclerView() {
        //init recyclerView
        recyclerView = findViewById(R.id.recyclerView);
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
            new SettingPresenter(Application.getContext());
            recyclerView.setLayoutManager(layoutManager);
            adapter = new SettingAdapter();
            recyclerView.setAdapter(adapter);

        }
        setupToolbar();
    }

    private void dismissUpToDateDialog(View view) {
        dialog.dismiss();
    }

    /**
     * Four copies of the up-to-date dialog let checkTmsUpdate's exits each pass a method
     * reference: no download window (1), no link (2), same version (3), outside the window (4).
     */
    private void showUpToDateDialog() {
        dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.your_version_is_updated), -1, getString(R.string.confirm), view -> dismissUpToDateDialog(view), true);


        dialog.show();
    }

    private void dismissUpToDateDialog2(View view) {
        dialog.dismiss();
    }

    private void showUpToDateDialog2() {
        dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.your_version_is_updated), -1, getString(R.string.confirm), view -> dismissUpToDateDialog2(view), true);


        dialog.show();
    }

    private void dismissUpToDateDialog3(View view) {
        dialog.dismiss();
    }

    private void showUpToDateDialog3() {
        dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.your_version_is_updated), -1, getString(R.string.confirm), view -> dismissUpToDateDialog3(view), true);


        dialog.show();
    }

    private void dismissUpToDateDialog4(View view) {
        dialog.dismiss();
    }


    private void showUpToDateDialog4() {
        dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.your_version_is_updated), -1, getString(R.string.confirm), view -> dismissUpToDateDialog4(view), true);


        dialog.show();
    }

    private void dismissNotConnectedCheck(View view) {
        dialog.dismiss();
    }

    private void dismissConfigCheck(View view) {
        dialog.dismiss();
    }

    private void dismissNoTmsConfigDialog(View view) {
        dialog.dismiss();
    }

    private void dismissNotConnectedRequest(View view) {
        dialog.dismiss();
    }

    private void dismissConfigRequest(View view) {
        dialog.dismiss();
    }


    private void dismissNotConnectedRoll(View view) {
        dialog.dismiss();
    }

    private void dismissConfigRoll(View view) {
        dialog.dismiss();
    }

    /**
     * Static because it touches only the ProgressHelper singleton; onResult posts it before any
     * result dialog.
     */
    private static void dismissProgress() {
        ProgressHelper.getInstance().dismiss();
    }

    private void dismissKeyReceived(View view) {
        dialog.dismiss();
    }

    /**
     * Success path of key logon: the menu is rebuilt, any open dialog is closed, success is shown,
     * and a logon receipt is printed when getPrintState returns 0.
     */
    private void showKeyReceived() {
        buildMenuItems();
        dismissDialog();
        dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.key_receive_sucessfully), R.drawable.ic_sucsses, getString(R.string.ok_btn), view -> dismissKeyReceived(view), true);
        dialog.show();
        if (PrintManager.getInstance().getPrintState() == 0) {

            PrintManager.getInstance().printLogOn();
        }

    }

    private void dismissLogonKeysError(View view) {
        dialog.dismiss();
    }

    /**
     * Handles item 22028 from stored TMS data rather than a network response: a download window
     * (begin and end millis) and a link must be stored, and the current time must lie in the
     * window, inclusive at both ends.
     */
    public void checkTmsUpdate(final Context context) {
        long beginMillis = AppPreferences.getInstance().getAppDownloadBeginTime();
        long endMillis = AppPreferences.getInstance().getAppDownloadEndTime();
        String downloadLink = AppPreferences.getInstance().getAppDownloadLink();
        // A value of -1 for either bound means no window is stored, which is reported as up to
        // date.
        if ((beginMillis == -1) || (endMillis == -1)) {
            runOnUiThread(this::showUpToDateDialog);
            return;
        } else if (downloadLink == null) {

            runOnUiThread(this::showUpToDateDialog2);
            return;
        }
        // Example: begin 1000, end 2000 and now 2500 falls outside the window, so only the
        // up-to-date message is shown.
        long now = System.currentTimeMillis();
        if (now < AppPreferences.getInstance().getAppDownloadBeginTime() || now > AppPreferences.getInstance().getAppDownloadEndTime()) {
            // not in slice time

            runOnUiThread(this::showUpToDateDialog4);
            return;
        }


        Intent intent;


        // Same reuse test as updateCallback, with the last TMS version stored in preferences in
        // place of the server's response.
        if (AppPreferences.getInstance().getDownloadedAppVersion() != -1 && AppPreferences.getInstance().getDownloadedAppVersion() != VersionHelper.getVersionCode() && AppPreferences.getInstance().getDownloadedAppVersion() == AppPreferences.getInstance().getLastAppVersion() && FileUtils.fileExists(AppStoragePaths.BASE_PATH + "/App.apk")) {
            intent = new Intent(Application.getContext(), UpdateAppActivity.class);
            intent.putExtra("UPDATE_TYPE", 6002);
            intent.putExtra("UPDATE_IS_FORCED", false);
            intent.putExtra("DOWNLOAD_LINK", downloadLink);
            intent.putExtra("TMS_APP_VERSION", AppPreferences.getInstance().getLastAppVersion());
            // Only NEW_TASK is added and this screen is not finished, unlike the response-driven
            // path; the activity is started through the given context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            if (VersionHelper.getVersionCode() != AppPreferences.getInstance().getLastAppVersion()) {
                intent = new Intent(Application.getContext(), UpdateAppActivity.class);
                intent.putExtra("UPDATE_TYPE", 6001);
                intent.putExtra("UPDATE_IS_FORCED", false);
                intent.putExtra("DOWNLOAD_LINK", downloadLink);
                intent.putExtra("TMS_APP_VERSION", AppPreferences.getInstance().getLastAppVersion());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The downloaded-popup flag is set only on the download path, just before the
                // update screen starts.
                AppPreferences.getInstance().setDownloadedPopupShowing(true);
                context.startActivity(intent);
            } else {

                runOnUiThread(this::showUpToDateDialog3);

            }
        }
    }


    @Override
    public void onResult(final PaymentMessage message) {

        runOnUiThread(() -> dismissProgress());
        if (message.getProcessCode().equalsIgnoreCase("00")) {
            runOnUiThread(this::showKeyReceived);
        } else {


            runOnUiThread(() -> showLogonKeysError(message));
        }

    }

    @Override
    public void onItemClick(ItemModel item) {
        if (item.getId() == 22001) {
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_DIALOG_ID, 1001);
            // The bundle carries KEY_DIALOG_ID 1001, which createDialog maps to the
            // change-password dialog.
            showDialog(bundle, this);
        } else if (item.getId() == 22002) {
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_DIALOG_ID, 1002);
            showDialog(bundle, this);

        } else if (item.getId() == 22003) {
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 2002);
            ActivityNavigator.openConnectionScreen(ShopSettingActivity.this, bundle);
        } else if (item.getId() == 22005) {
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 2003);
            ActivityNavigator.openConnectionScreen(ShopSettingActivity.this, bundle);
        } else if (item.getId() == 22004) {
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 2004);
            ActivityNavigator.openReportScreen(ShopSettingActivity.this, bundle);
        } else if (item.getId() == 22026) {
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 2015);
            ActivityNavigator.openReportScreen(ShopSettingActivity.this, bundle);
        } else if (item.getId() == 22013) {
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_DIALOG_ID, 1004);
            showDialog(bundle, this);
        } else if (item.getId() == 32006) {
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 2006);
            ActivityNavigator.openConnectionScreen(ShopSettingActivity.this, bundle);
        } else if (item.getId() == 22018) {
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 2013);
            ActivityNavigator.openConnectionScreen(this, bundle);
        } else if (item.getId() == 22014) {
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 2007);
            ActivityNavigator.openDiagnosisScreen(this, bundle);
        } else if (item.getId() == 32007 || item.getId() == 22015) {
            // these items have no action
        } else if (item.getId() == 32008) {
            // Key logon guards in order: network, full merchant data for switch type 0 only, then
            // basic switch info; each failure replaces the current dialog with its message.
            if (!NetworkUtil.isNetworkAvailable(Application.getContext())) {
                dismissDialog();
                dialog = DialogFactory.showMessageWithPageIconDialog(ShopSettingActivity.this, getString(R.string.not_connected_message), -1, getString(R.string.confirm), view -> dismissNotConnectedDialog(view), true);
                dialog.show();
            } else if ((AppPreferences.getInstance().getSwitchType() == 0) && (!TransactionChecks.hasFullData())) {
                dismissDialog();
                dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.please_first_enter_merchant_info), -1, getString(R.string.confirm), view -> dismissMerchantInfoDialog(view), true);


                dialog.show();
            } else if (!TransactionChecks.hasBasicInfo()) {
                dismissDialog();
                dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.please_config_swich_info), -1, getString(R.string.confirm), view -> dismissSwitchInfoDialog(view), true);

                dialog.show();
            } else {
                checkKeyState();
            }

        } else if (item.getId() == 22009 || item.getId() == 22010) {
            DialogFactory.showMessageDialog(this, getString(R.string.added_in_next_version)).show();
        } else if (item.getId() == 22011) {
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 2008);
            ActivityNavigator.openDiagnosisScreen(this, bundle);
        } else if (item.getId() == 22012) {
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 2009);
            ActivityNavigator.openDiagnosisScreen(this, bundle);
        } else if (item.getId() == 22016) {
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 2012);
            ActivityNavigator.openToolsScreen(this, bundle);
        } else if (item.getId() == 22017) {

            // Resets the stored icon key secret to a fixed value and clears the shop password
            // block locally, with no network call.
            AppPreferences.getInstance().setIconKeySecret("0000");
            AppPreferences.getInstance().setShopPassBlock(false);
            dismissDialog();
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.shop_pass_is_reset), -1, getString(R.string.confirm), view -> dismissShopPassResetDialog(view), true);

            dialog.show();
        } else if (item.getId() == 32019) {
            // Configuration needs card injection and basic switch info, and is refused while a
            // reversal or advice is pending.
            if (!TransactionChecks.isReady()) {
                dismissDialog();

                dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.please_first_inject_ic_cart), -1, getString(R.string.confirm), view -> dismissInjectCartDialog(view), true);


                dialog.show();
            } else if (!TransactionChecks.hasBasicInfo()) {
                dismissDialog();
                dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.please_config_swich_info), -1, getString(R.string.confirm), view -> dismissSwitchConfigDialog(view), true);

                dialog.show();
            } else if (AdviceFlags.isNeedReversal() || AdviceFlags.isNeedAdvice()) {


                // The format argument names the pending kind; reversal is checked first, so when
                // both are pending the reverse label is shown.
                dialog = DialogFactory.showMessageWithPageIconDialog(this, String.format(getString(R.string.app_have_transaction_not_get_configuration), AdviceFlags.isNeedReversal() ? getString(R.string.reverse) + " /" : getString(R.string.advice) + " /"), -1, getString(R.string.confirm), view -> dismissTransactionDialog(view), true);

                dialog.show();


            } else {

                getConfiguration();
            }

        } else if (item.getId() == 22020) {
            checkUpdate();
        } else if (item.getId() == 22021) {
            // Switching is blocked by a pending reversal first, then by a pending advice; only
            // with neither does the switch screen open.
            if (AdviceFlags.isNeedReversal()) {
                dismissDialog();


                dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.have_transaction) + getString(R.string.reverse) + "\n" + getString(R.string.not_can_change_switch), -1, getString(R.string.confirm), view -> dismissReverseDialog(view), true);

                dialog.show();
            } else if (AdviceFlags.isNeedAdvice()) {
                dismissDialog();


                dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.have_transaction) + getString(R.string.advice) + "\n" + getString(R.string.not_can_change_switch), -1, getString(R.string.confirm), view -> dismissAdviceDialog(view), true);

                dialog.show();
            } else {
                ActivityNavigator.openShopSwitchScreen(ShopSettingActivity.this, null);
            }

        } else if (item.getId() == 32022 || item.getId() == 32023) {
            // these items have no action
        } else if (item.getId() == 22024) {
            //check can write Setting
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.System.canWrite(getApplicationContext())) {
                dialog = DialogFactory.showMessageWithPageIconDialog(this, this.getString(R.string.please_active_modify_system_Setting), -1, getString(R.string.confirm), view -> openWriteSettingsPermission(view), false);
                dialog.show();
            } else
                ActivityNavigator.openDeviceSettings(this, null);
        } else if (item.getId() == 22025) {
            ActivityNavigator.openTashimAccount(ShopSettingActivity.this, null);
        } else if (item.getId() == 22028) {
            checkTmsUpdate(this);
        } else if (item.getId() == 22027) {
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 2016);
            ActivityNavigator.openReportScreen(ShopSettingActivity.this, bundle);
        } else if (item.getId() == 22030) {
            ActivityNavigator.openPrintSettings(ShopSettingActivity.this, null);
        } else if (item.getId() == 22037) {

            ActivityNavigator.openServicesScreen(ShopSettingActivity.this, null);
        } else if (item.getId() == 22031) {
            requestRoll();
        } else if (item.getId() == 22032) {
            requestDestruction();
        } else if (item.getId() == 22033) {
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_TASHIM_TYPE", SelectTashimAccountActivity.defaultTashimType);
            ActivityNavigator.openTashimSelect(this, bundle);
        } else if (item.getId() == 22034) {
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_SETING_TYPE", 2017);
            ActivityNavigator.openSettingScreen(this, bundle);
        } else if (item.getId() == 22035) {
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_SETING_TYPE", 2018);
            ActivityNavigator.openSettingScreen(this, bundle);
        } else if (item.getId() == 22036) {
            ActivityNavigator.openSupportPage(ShopSettingActivity.this, null);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_setting);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        settingType = getIntent().getIntExtra("KEY_SETING_TYPE", 4001);
        initRecyclerView();
    }

    @Override
    protected void onDestroy() {
        AppLogger.debug(this, "onDestroy");
        super.onDestroy();
        // The shared dialog is dismissed so it is not left attached to the destroyed activity's
        // window.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        AppLogger.debug(this, "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The menu is rebuilt on every resume so rows that read preferences, such as the
        // switch-type rows, reflect changes made on other screens.
        super.onResume();
        buildMenuItems();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public Dialog createDialog(Bundle args) {
        int dialogCode = args.getInt(TypeFaceActivity.KEY_DIALOG_ID);
        switch (dialogCode) {
            case 1001: {
                dismissDialog();
                // 5001 here and 5002 for code 1004 are passed unchanged to showChangePassDialog,
                // the same value setupToolbar uses for a first-time password.
                dialog = DialogFactory.showChangePassDialog(this, 5001);

            }
            break;
            case 1002:
                dismissDialog();
                dialog = DialogFactory.showShopPageListDialog(this, TransactionChecks.getMainMenuItems());

                break;
            case 1003:
                dismissDialog();
                dialog = DialogFactory.showShopPageDialog(this, TransactionChecks.getTransactionFilterItems());

                break;
            case 1004: {
                dismissDialog();
                dialog = DialogFactory.showChangePassDialog(this, 5002);

            }
            break;
            default:
                return null;
        }
        return dialog;
    }

    @Override
    public void onError(Exception error, String message) {
        runOnUiThread(ShopSettingActivity.this::showLogonKeysFailure);
    }


    /**
     * Renders the items field, using each item's id both as the view type here and as the action
     * key in onItemClick.
     */
    public class SettingAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        // the item id decides which view holder is used
        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The ranges exclude their bounds: 10001 to 19999 gives user, 20001 to 29999 shop, and
            // 30001 to 39999 action holders, while 10, 20 and 30 give title, support and tashim
            // holders. Anything else, such as exactly 20000, falls back to the user holder.
            // Example: 22002 gives a ShopViewHolder and 32007 an ActionViewHolder.
            if (viewType > 10000 && viewType < 20000) {
                return new UserViewHolder(ShopSettingActivity.this, parent, ShopSettingActivity.this, layoutMode);
            } else if (viewType > 20000 && viewType < 30000) {
                return new ShopViewHolder(ShopSettingActivity.this, parent, ShopSettingActivity.this, layoutMode);
            } else if (viewType > 30000 && viewType < 40000) {
                return new ActionViewHolder(ShopSettingActivity.this, parent, ShopSettingActivity.this, layoutMode);
            } else if (viewType == 20) {
                // Support and tashim holders are built with null in place of this activity as
                // listener, unlike the user, shop and action holders.
                return new SupportViewHolder(ShopSettingActivity.this, parent, null, layoutMode);
            } else if (viewType == 10) {
                return new TitleViewHolder(ShopSettingActivity.this, parent);
            } else if (viewType == 30) {
                return new TashimAdapter(ShopSettingActivity.this, parent, null, viewType);
            } else
                return new UserViewHolder(ShopSettingActivity.this, parent, ShopSettingActivity.this, layoutMode);
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the id itself rather than a category, so every distinct id is a separate
            // view type for recycling.
            return items.get(position).getId();
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.bind(items.get(position));

        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }


}
