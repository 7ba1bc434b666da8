// Stand-in for ZXing's ResultPointCallback (obfuscated name q).
package com.google.a;

import com.google.zxing.ResultPointCallback;

public interface q extends ResultPointCallback {
}
