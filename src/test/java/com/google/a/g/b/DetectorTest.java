package com.google.a.g.b;

import static org.junit.Assert.assertEquals;

import com.google.a.b.b_2;
import com.google.a.b.g;
import com.google.a.i;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.Decoder;

import java.util.Map;

import org.junit.Test;

public class DetectorTest {
    @Test
    public void detectsRenderedCode() throws Exception {
        String text = "https://example.com/qr/?x=scan-0123456789";
        BitMatrix image = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        g result = new c(new b_2(image)).ʻ((Map) null);
        // Version 3: the fourth point is the alignment pattern.
        assertEquals(4, result.getPoints().length);
        assertEquals(text, new Decoder().decode(result.getBits()).getText());
    }

    @Test(expected = i.class)
    public void blankImageIsNotFound() throws Exception {
        new c(new b_2(new BitMatrix(200, 200))).ʻ((Map) null);
    }
}
