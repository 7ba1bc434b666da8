// Stand-in for ZXing's NotFoundException (obfuscated name i); unchecked here.
package com.google.a;

public final class i extends RuntimeException {
    public static i ʻ() {
        return new i();
    }
}
