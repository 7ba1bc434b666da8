// Stand-in for ZXing's BitMatrix (obfuscated name b_2): hands on to com.google.zxing.common.BitMatrix.
package com.google.a.b;

import com.google.zxing.common.BitMatrix;

public final class b_2 {
    public final BitMatrix matrix;

    public b_2(BitMatrix matrix) {
        this.matrix = matrix;
    }

    public boolean ʻ(int x, int y) {
        return matrix.get(x, y);
    }

    public int ʿ() {
        return matrix.getWidth();
    }

    public int ˆ() {
        return matrix.getHeight();
    }
}
