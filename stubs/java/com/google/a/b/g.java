// Stand-in for ZXing's DetectorResult (obfuscated name g): a com.google.zxing.common.DetectorResult.
package com.google.a.b;

import com.google.a.p;
import com.google.zxing.common.DetectorResult;

public class g extends DetectorResult {
    public g(b_2 bits, p[] points) {
        super(bits.matrix, points);
    }
}
