// Stand-in for ZXing's MathUtils (obfuscated name a_2): hands on to com.google.zxing.common.detector.MathUtils.
package com.google.a.b.a;

import com.google.zxing.common.detector.MathUtils;

public final class a_2 {
    public static int ʻ(float d) {
        return MathUtils.round(d);
    }

    public static float ʻ(int aX, int aY, int bX, int bY) {
        return MathUtils.distance(aX, aY, bX, bY);
    }
}
