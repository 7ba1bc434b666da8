// Stand-in for BGAQRCode's abstract scanner view QRCodeView: shows the camera preview and decodes its frames with ZXing.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.detector.QRCodeDetector;

import java.io.IOException;

/**
 * Unlike the library's QRCodeView, which is a layout holding a separate camera preview and a
 * scan-box overlay, this stub is itself the SurfaceView and draws no scan box.
 */
public abstract class QRCodeView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onScanQRCodeOpenCameraError();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Delegate delegate;
    private Camera camera;
    private boolean surfaceReady;
    private boolean decoding;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void startCamera() {
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            delegate.onScanQRCodeOpenCameraError();
            return;
        }
        camera.setPreviewCallback(this);
        startPreview();
    }

    public void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public void startSpot() {
        decoding = true;
    }

    public void stopSpot() {
        decoding = false;
    }

    public void onDestroy() {
        stopSpot();
        stopCamera();
    }

    private void startPreview() {
        if (camera != null && surfaceReady) {
            try {
                camera.setPreviewDisplay(getHolder());
                camera.startPreview();
            } catch (IOException e) {
                delegate.onScanQRCodeOpenCameraError();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (!decoding) {
            return;
        }
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        try {
            BitMatrix image = new HybridBinarizer(new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false)).getBlackMatrix();
            final String text = new Decoder().decode(new QRCodeDetector(image).detect(null).getBits()).getText();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Delivered only if decoding was not stopped meanwhile; later results are dropped.
                    if (decoding) {
                        decoding = false;
                        delegate.onScanQRCodeSuccess(text);
                    }
                }
            });
        } catch (ReaderException e) {
            // No code in this frame: keep scanning.
        }
    }
}
