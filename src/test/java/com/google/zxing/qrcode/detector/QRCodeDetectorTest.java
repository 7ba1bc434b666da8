/*
 * Checks QR detection on a code rendered by the ZXing writer and on an empty matrix.
 */
package com.google.zxing.qrcode.detector;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.Decoder;

import org.junit.Test;

public class QRCodeDetectorTest {
    @Test
    public void detectsRenderedCode() throws Exception {
        String text = "https://example.com/qr/?x=scan-0123456789";
        BitMatrix image = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // Null hints run detection with its default settings.
        DetectorResult result = new QRCodeDetector(image).detect(null);
        // Version 3: the fourth point is the alignment pattern.
        assertEquals(4, result.getPoints().length);
        // Decoding the sampled bits back to the input shows the module grid was read exactly.
        assertEquals(text, new Decoder().decode(result.getBits()).getText());
    }

    @Test(expected = NotFoundException.class)
    public void blankImageIsNotFound() throws Exception {
        // A new BitMatrix has every bit clear, so there is no finder pattern and detect throws.
        new QRCodeDetector(new BitMatrix(200, 200)).detect(null);
    }
}
