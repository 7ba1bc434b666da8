// Stand-in for ZXing's ResultPoint (obfuscated name p): a com.google.zxing.ResultPoint.
package com.google.a;

import com.google.zxing.ResultPoint;

public class p extends ResultPoint {
    public p(float x, float y) {
        super(x, y);
    }

    public final float ʻ() {
        return getX();
    }

    public final float ʼ() {
        return getY();
    }

    public static float ʻ(p a, p b) {
        return distance(a, b);
    }
}
