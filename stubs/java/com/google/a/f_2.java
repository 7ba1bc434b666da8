// Stand-in for ZXing's FormatException (obfuscated name f_2).
package com.google.a;

public final class f_2 extends Exception {
}
