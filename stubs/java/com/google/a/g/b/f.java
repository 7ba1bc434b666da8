// Stand-in for ZXing's FinderPatternInfo (obfuscated name f): the three finder-pattern centres.
package com.google.a.g.b;

public final class f {
    // Order: bottomLeft, topLeft, topRight.
    private final d[] patterns;

    f(d[] patterns) {
        this.patterns = patterns;
    }

    public d ʻ() {
        return patterns[0];
    }

    public d ʼ() {
        return patterns[1];
    }

    public d ʽ() {
        return patterns[2];
    }
}
