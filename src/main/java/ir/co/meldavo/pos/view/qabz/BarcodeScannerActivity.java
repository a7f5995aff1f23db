/*
 * Scans a barcode with the back camera and routes its text by the mode read from
 * KEY_QABZ_GET_DATA_TYPE. onCreate configures the scanner and, once camera permission is granted,
 * startScan attaches the decode, error and tap callbacks, while the preview runs from onResume to
 * onStop. Goods modes open an add-product dialog, bill mode passes a 26-character barcode to the
 * bill result screen, and every other mode passes the text as a purchase ID to the transaction
 * screen. onActivityResult routes a SCAN_RESULT returned by another activity the same way.
 */
package ir.co.meldavo.pos.view.qabz;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.ScanMode;

import com.google.zxing.Result;
import app.pos.transaction.ItemCatalog;
import app.dialogs.DialogFactory;
import logging.AppLogger;
import catalog.Product;
import navigation.ActivityNavigator;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

public class BarcodeScannerActivity extends TypeFaceActivity {

    /**
     * Scan modes, read from KEY_QABZ_GET_DATA_TYPE: the bill screen asks with 3001, the goods
     * voucher screens with 7001/7002, the purchase-ID screen with 3003, which is also the
     * purchase-ID type the scanned ID is handed on with.
     */
    private static final int MODE_BILL = TypeFaceActivity.REQUEST_CODE_3001;
    private static final int MODE_PRODUCT_SALE = TypeFaceActivity.REQUEST_CODE_7002;
    private static final int MODE_PRODUCT_LIST = TypeFaceActivity.REQUEST_CODE_7001;
    private static final int SOURCE_BARCODE = TypeFaceActivity.REQUEST_CODE_3003;

    /**
     * Stays 0 when the intent has no extras; any value other than the bill and goods modes takes
     * the purchase-ID path.
     */
    private int scanMode;
    private CodeScannerView scannerView;
    private CodeScanner codeScanner;
    /**
     * Text of the last decoded barcode; showBarcodeDialog reads it, so it is set before that
     * dialog is posted.
     */
    private String barcodeText;
    private SoundPool soundPool = null;

    private void setupToolbar() {
        setToolbarTitle(getString(R.string.barcode_scanner));
        setupToolbarIcon(toolbar, R.drawable.barcode_scanner);
        setupBackButton(toolbar);
    }

    private void setupUi() {
        setupToolbar();
    }

    private void onPermissionResult(Boolean isGranted) {
        // A denial closes the screen, because nothing can be scanned without the camera.
        if (isGranted) {
            startScan();
        } else {
            ActivityNavigator.navigateBack(BarcodeScannerActivity.this);
        }
    }

    /**
     * Registered as a field initializer, which the Activity Result API requires to happen before
     * the activity is started; its result goes to onPermissionResult.
     */
    private final ActivityResultLauncher<String> cameraPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            this::onPermissionResult);

    /**
     * Passed to the product dialog; a null product restarts the stopped preview so the user can
     * scan again.
     */
    private void onScanFinished(Product product) {
        if (product == null) {
            codeScanner.startPreview();
        }
    }

    private void showBarcodeDialog() {
        // Looks up the name for the scanned code in ItemCatalog and hands the code and the scan
        // mode to the dialog.
        Dialog mProductDialog = DialogFactory.showAddProductDialog(this,
                ItemCatalog.getNameByCode(barcodeText),
                barcodeText,
                "",
                scanMode,
                this::onScanFinished);

        mProductDialog.show();
    }


    /**
     * Runs as the CodeScanner decode callback, which the library calls off the main thread, so the
     * dialog is posted with runOnUiThread.
     */
    private void onBarcodeScanned(Result result) {
        barcodeText = result.getText();
        AppLogger.log("******barcodeStr", barcodeText.length() + "-" + barcodeText);
        if (scanMode == MODE_PRODUCT_SALE || scanMode == MODE_PRODUCT_LIST) {
            runOnUiThread(this::showBarcodeDialog);
            return;
        }

        if (scanMode == MODE_BILL) {
            // Bill barcodes must be exactly 26 characters; for example a 25-character scan opens a
            // message screen with barcode_not_valid instead of the bill screen.
            if (barcodeText.length() != 26) {
                Bundle bundle = new Bundle();
                bundle.putString("ms", getString(R.string.barcode_not_valid));
                ActivityNavigator.navigateWithMessage(BarcodeScannerActivity.this, bundle);
                return;
            }
            Bundle bundle = new Bundle();
            // The card data from the launching intent is passed through unchanged, together with
            // type 1004 and the bill mode.
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1004);
            bundle.putInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, MODE_BILL);
            bundle.putString(TypeFaceActivity.KEY_BARCODE_DATA, barcodeText);
            bundle.putString(TypeFaceActivity.KEY_TRACK2, getIntent().getStringExtra(TypeFaceActivity.KEY_TRACK2));
            ActivityNavigator.navigateToQabzResult(BarcodeScannerActivity.this, bundle);

        } else {
            Bundle bundle = new Bundle();
            bundle.putString(TypeFaceActivity.KEY_TRACK2, getIntent().getStringExtra(TypeFaceActivity.KEY_TRACK2));
            // Purchase-ID path: type 1001, with the scanned text as the ID and SOURCE_BARCODE as
            // its source.
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1001);
            bundle.putBoolean(TypeFaceActivity.KEY_PURCHASE_WITH_ID, true);
            bundle.putString(TypeFaceActivity.KEY_PURCHASE_ID, barcodeText);
            bundle.putInt(TypeFaceActivity.KEY_PURCHASE_WITH_ID_TYPE, SOURCE_BARCODE);
            ActivityNavigator.navigateToTransactionResult(BarcodeScannerActivity.this, bundle);

        }
    }

    /**
     * Any scanner error logs its message and leaves the screen.
     */
    private void onScanError(Throwable throwable) {
        throwable.printStackTrace();
        AppLogger.log(BarcodeScannerActivity.this, "Error:" + throwable.getMessage());
        ActivityNavigator.navigateBack(BarcodeScannerActivity.this);
    }

    private void onScannerClicked(View v) {
        codeScanner.startPreview();
    }

    /**
     * Only attaches the callbacks; the preview itself starts in onResume.
     */
    private void startScan() {
        AppLogger.log(BarcodeScannerActivity.this, "startScan");
        codeScanner.setDecodeCallback(this::onBarcodeScanned);

        codeScanner.setErrorCallback(this::onScanError);

        scannerView.setOnClickListener(this::onScannerClicked);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 0 carries a scan from another activity in its SCAN_RESULT extra; on success
        // it is routed as in onBarcodeScanned and the method returns, while any other result falls
        // through to navigate back.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                barcodeText = intent.getStringExtra("SCAN_RESULT");
                Log.e("******barcodeStr", barcodeText.length() + "-" + barcodeText);
                if (scanMode == MODE_BILL) {

                    if (barcodeText.length() != 26) {
                        Bundle bundle = new Bundle();
                        bundle.putString("ms", getString(R.string.barcode_not_valid));
                        ActivityNavigator.navigateWithMessage(BarcodeScannerActivity.this, bundle);
                        return;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1004);
                    bundle.putInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, MODE_BILL);
                    bundle.putString(TypeFaceActivity.KEY_BARCODE_DATA, barcodeText);
                    bundle.putString(TypeFaceActivity.KEY_TRACK2, getIntent().getStringExtra(TypeFaceActivity.KEY_TRACK2));
                    ActivityNavigator.navigateToQabzResult(BarcodeScannerActivity.this, bundle);
                    return;
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString(TypeFaceActivity.KEY_TRACK2, getIntent().getStringExtra(TypeFaceActivity.KEY_TRACK2));
                    bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1001);
                    bundle.putBoolean(TypeFaceActivity.KEY_PURCHASE_WITH_ID, true);
                    bundle.putString(TypeFaceActivity.KEY_PURCHASE_ID, barcodeText);
                    bundle.putInt(TypeFaceActivity.KEY_PURCHASE_WITH_ID_TYPE, SOURCE_BARCODE);
                    ActivityNavigator.navigateToTransactionResult(BarcodeScannerActivity.this, bundle);

                    return;
                }

            } else {
                Bundle msg = new Bundle();
                msg.putString("ms", getString(R.string.barcode_not_valid));
            }

        } else if (resultCode != RESULT_CANCELED) {
            return;
        }
        ActivityNavigator.navigateBack(BarcodeScannerActivity.this);
    }

    @Override
    public void onBackPressed() {
        // In the goods sale mode, back goes through ActivityNavigator; other modes use the default
        // back handling.
        if (scanMode == MODE_PRODUCT_SALE) {
            /*exit from barcodeActivity*/
            ActivityNavigator.navigateBack(BarcodeScannerActivity.this);
        } else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the camera scans.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_barcode_scanner2);

        if (getIntent().getExtras() != null) {
            // getInt returns 0 when the key is missing.
            scanMode = getIntent().getExtras().getInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE);
        }
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        scannerView = findViewById(R.id.scanner_view);
        codeScanner = new CodeScanner(this, scannerView);
        codeScanner.setCamera(CodeScanner.CAMERA_BACK);

        codeScanner.setFormats(CodeScanner.ALL_FORMATS);
        codeScanner.setAutoFocusMode(AutoFocusMode.SAFE);
        // SINGLE stops the preview after each decode, which is why onScanFinished and the tap
        // handler start it again.
        codeScanner.setScanMode(ScanMode.SINGLE);

        codeScanner.setAutoFocusEnabled(true);
        codeScanner.setFlashEnabled(false);

        // With permission already granted, the callbacks are attached directly after a 100 ms
        // pause; otherwise the launcher asks, and onPermissionResult attaches them or leaves.
        if (ContextCompat.checkSelfPermission(Application.getAppContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            AppLogger.log(BarcodeScannerActivity.this, "granted");
            try {
                Thread.sleep(100);
                startScan();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } else {
            // The registered ActivityResultCallback gets the result of this request.
            AppLogger.log(BarcodeScannerActivity.this, "requestPermissionLauncher");
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
        // Runs after either permission branch and only sets up the toolbar.
        setupUi();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview starts on every resume, since onStop stops it and releases the scanner.
        codeScanner.startPreview();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the camera resources when the screen is no longer visible; onResume starts the
        // preview again if the user returns.
        codeScanner.stopPreview();
        codeScanner.releaseResources();
    }
}
