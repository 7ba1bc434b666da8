// Stand-in for BGAQRCode's abstract scanner view (obfuscated name e): shows the camera preview and decodes its frames with ZXing.
package cn.bingoogolapple.qrcode.a;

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

public abstract class e extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public interface a_2 {
        void ʻ(String result);

        void f_();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private a_2 delegate;
    private Camera camera;
    private boolean surfaceReady;
    private boolean decoding;

    public e(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setDelegate(a_2 delegate) {
        this.delegate = delegate;
    }

    public void ʼ() {
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            delegate.f_();
            return;
        }
        camera.setPreviewCallback(this);
        startPreview();
    }

    public void ʽ() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public void ʾ() {
        decoding = true;
    }

    public void ʿ() {
        decoding = false;
    }

    public void ˈ() {
        ʿ();
        ʽ();
    }

    private void startPreview() {
        if (camera != null && surfaceReady) {
            try {
                camera.setPreviewDisplay(getHolder());
                camera.startPreview();
            } catch (IOException e) {
                delegate.f_();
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
                        delegate.ʻ(text);
                    }
                }
            });
        } catch (ReaderException e) {
            // No code in this frame: keep scanning.
        }
    }
}
