// Stand-in for ZXing's DecodeHintType (obfuscated name e_2): only the hint the QR detector reads.
package com.google.a;

public enum e_2 {
    NEED_RESULT_POINT_CALLBACK
}
