// Stand-in for ZXing's FinderPattern (obfuscated name d): a finder-pattern centre.
package com.google.a.g.b;

import com.google.a.p;

public final class d extends p {
    public d(float x, float y) {
        super(x, y);
    }
}
