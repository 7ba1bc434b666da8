/*
 * Feeds hand-built camera preview frames to QrActivity: a frame without a code changes nothing,
 * and a frame with a QR code either opens the gate's qr page with the text as x, vibrates and
 * finishes, or, with k_needresult set, returns the text as the activity result.
 */
package com.lt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import io2019.dcloud1208.zkq8000.R;

public class QrScanTest extends GateTest {
    private static final String TEXT = "https://shop.example/item?id=8&ref=qr";

    @Before
    public void addCamera() {
        // Camera 0 must exist for the scanner to open a camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    /** A 640x480 NV21 preview frame showing the QR code of text, or nothing. */
    private static byte[] frame(String text) throws Exception {
        // NV21 holds a full Y plane followed by a half-size chroma plane: 640 * 480 * 3 / 2 =
        // 460800 bytes.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // 128 is neutral chroma, so only the Y plane decides what the scanner sees.
        Arrays.fill(nv21, (byte) 128);
        BitMatrix code = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Only the first 640 * 480 Y bytes are set: black where the 400x400 code has a
                // dark module, white elsewhere, and white everywhere when text is null.
                nv21[y * 640 + x] = (byte) (code != null && x < 400 && y < 400 && code.get(x, y) ? 0 : 255);
            }
        }
        return nv21;
    }

    private static void show(Activity scanner, String text) throws Exception {
        // The view's private camera field is the one whose preview callback the scanner receives.
        Camera camera = ReflectionHelpers.getField(scanner.findViewById(R.id.zxingview), "camera");
        shadowOf(camera).invokePreviewCallback(frame(text));
        // Idling runs whatever the callback posted before the test checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanOpensTheGateQrPageWithTheText() throws Exception {
        QrActivity scanner = Robolectric.buildActivity(QrActivity.class).setup().get();
        show(scanner, null);
        assertNull(shadowOf(scanner).getNextStartedActivity());
        assertFalse(scanner.isFinishing());
        show(scanner, TEXT);
        Uri opened = shadowOf(scanner).getNextStartedActivity().getData();
        assertTrue(opened.getPath().endsWith("/qr/"));
        assertEquals(TEXT, opened.getQueryParameter("x"));
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void resultModeReturnsTheText() throws Exception {
        Intent intent = new Intent(app, QrActivity.class).putExtra("k_needresult", true);
        QrActivity scanner = Robolectric.buildActivity(QrActivity.class, intent).setup().get();
        show(scanner, TEXT);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(TEXT, shadowOf(scanner).getResultIntent().getStringExtra("k_result"));
        assertNull(shadowOf(scanner).getNextStartedActivity());
    }
}
