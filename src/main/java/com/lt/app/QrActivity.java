/*
 * QR scanner screen that startWithPermission opens only after camera and storage permissions are
 * granted. The camera runs between onStart and onStop, and leaving the screen finishes the
 * activity. A successful scan either opens a server page carrying the encoded text or, when the
 * caller set k_needresult, returns the text under k_result.
 */
package com.lt.app;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.Toast;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;
import com.lt.plugin.Permissions;

import io2019.dcloud1208.zkq8000.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class QrActivity extends BaseActivity implements QRCodeView.Delegate {
    private static String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private QRCodeView zxingView;
    /**
     * Set from the k_needresult extra; it chooses between returning the scan and opening a page.
     */
    private boolean returnResult;
    public static void startWithPermission(final BaseActivity activity) {
        activity.askPermission(new Permissions.Callback() {
            @Override
            public void onResult(boolean granted) {
                if(granted) {
                    Intent intent = new Intent(activity, QrActivity.class);
                    activity.startActivity(intent);
                }
            }
        }, R.string.rationale_ask_again, PERMISSIONS);
    }
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Gives 200 ms of haptic feedback on a scan; this needs the VIBRATE permission.
        vibrator.vibrate(200);
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Toast.makeText(this, getString(R.string.qr_error, App.getInstance().getAppName()), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        returnResult = getIntent().getBooleanExtra("k_needresult", false);
        zxingView = (ZXingView) findViewById(R.id.zxingview);
        zxingView.setDelegate(this);
    }

    @Override
    protected void onDestroy() {
        zxingView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        zxingView.startCamera();
        zxingView.startSpot();
    }

    @Override
    protected void onStop() {
        zxingView.stopCamera();
        zxingView.stopSpot();
        super.onStop();
        // Finishing on stop means the scanner never resumes after being hidden, so coming back
        // requires starting it again.
        finish();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        if(!returnResult) {
            try {
                vibrate();
                // The scanned text is URL-encoded so characters such as spaces or & stay inside
                // the x parameter; e.g. "a b&c" becomes "a+b%26c".
                String encoded = URLEncoder.encode(result, "UTF-8");
                Navigator.open(this, App.getInstance().buildUrl("qr/?x=" + encoded));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            Intent data = new Intent();
            data.putExtra("k_result", result);
            setResult(RESULT_OK, data);
        }
        // Both branches end here, so the result set above is delivered to the caller as the
        // activity closes.
        super.finish();
    }

}
