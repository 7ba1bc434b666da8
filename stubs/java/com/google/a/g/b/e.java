// Stand-in for ZXing's FinderPatternFinder (obfuscated name e): takes the finder patterns from com.google.zxing.qrcode.detector.Detector.
package com.google.a.g.b;

import com.google.a.e_2;
import com.google.a.f_2;
import com.google.a.i;
import com.google.a.q;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.qrcode.detector.Detector;

import java.util.Collections;
import java.util.Map;

public final class e {
    private final com.google.a.b.b_2 image;
    private final q callback;

    public e(com.google.a.b.b_2 image, q callback) {
        this.image = image;
        this.callback = callback;
    }

    public f ʻ(Map<e_2, ?> hints) throws f_2, i {
        try {
            // ZXing's result points start with bottomLeft, topLeft, topRight.
            ResultPoint[] points = new Detector(image.matrix).detect(callback == null ? null
                    : Collections.singletonMap(DecodeHintType.NEED_RESULT_POINT_CALLBACK, callback)).getPoints();
            d[] patterns = new d[3];
            for (int n = 0; n < 3; n++) {
                patterns[n] = new d(points[n].getX(), points[n].getY());
            }
            return new f(patterns);
        } catch (NotFoundException e) {
            throw i.ʻ();
        } catch (FormatException e) {
            throw new f_2();
        }
    }
}
