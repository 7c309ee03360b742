package com.valbetor.ht_ydt.lib;

import android.os.IBinder;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fendelin.autoid.sdk.scan.DecodeResult;
import com.fendelin.autoid.sdk.scan.IScanManagerServiceDataListener;
import com.fendelin.autoid.sdk.scan.ScanManager;

/**
 * Base of the scanning screens. While a screen is in front it is registered with the terminal's
 * scan manager, and each decoded scan is handed to processData on the UI thread.
 */
public abstract class Scanner extends AppCompatActivity implements IScanManagerServiceDataListener {

    /** The screen's hidden scan field, whose keyboard is closed after each scan. */
    protected View default_view;

    protected ScanManager mScanManager;

    public abstract void processData(String data, DecodeResult.Result result, String codeType);

    @Override
    protected void onResume() {
        super.onResume();
        mScanManager = ScanManager.getDefaultInstance(this);
        mScanManager.addDataListener(this);
    }

    @Override
    protected void onPause() {
        mScanManager.removeDataListener(this);
        super.onPause();
    }

    @Override
    public void onDataReceived(final DecodeResult decodeResult) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processData(decodeResult.getBarcode(), decodeResult.getResult(), decodeResult.getSymbologyName());
            }
        });
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    protected void showWarning(String message) {
        showAlert(SweetAlertDialog.WARNING_TYPE, "WARNING", message);
    }

    protected void showError(String message) {
        showAlert(SweetAlertDialog.ERROR_TYPE, "ERROR", message);
    }

    protected void showSuccess(String message) {
        showAlert(SweetAlertDialog.SUCCESS_TYPE, "INFORMATION", message);
    }

    private void showAlert(int type, String title, String message) {
        new SweetAlertDialog(this, type)
                .setTitleText(title)
                .setContentText(message)
                .show();
    }
}
