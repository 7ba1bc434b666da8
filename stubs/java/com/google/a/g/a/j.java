// Stand-in for ZXing's QR Version (obfuscated name j): hands on to com.google.zxing.qrcode.decoder.Version.
package com.google.a.g.a;

import com.google.a.f_2;
import com.google.zxing.FormatException;
import com.google.zxing.qrcode.decoder.Version;

public final class j {
    private final Version version;

    private j(Version version) {
        this.version = version;
    }

    public static j ʻ(int dimension) throws f_2 {
        try {
            return new j(Version.getProvisionalVersionForDimension(dimension));
        } catch (FormatException e) {
            throw new f_2();
        }
    }

    public int[] ʼ() {
        return version.getAlignmentPatternCenters();
    }

    public int ʾ() {
        return version.getDimensionForVersion();
    }
}
