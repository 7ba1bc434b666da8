// Stand-in for ZXing's GridSampler (obfuscated name i): hands on to com.google.zxing.common.GridSampler.
package com.google.a.b;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.GridSampler;

public final class i {
    public static i ʻ() {
        return new i();
    }

    public b_2 ʻ(b_2 image, int dimensionX, int dimensionY, k transform) {
        try {
            return new b_2(GridSampler.getInstance().sampleGrid(image.matrix, dimensionX, dimensionY, transform.transform));
        } catch (NotFoundException e) {
            throw com.google.a.i.ʻ();
        }
    }
}
