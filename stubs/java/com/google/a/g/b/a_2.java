// Stand-in for ZXing's AlignmentPattern (obfuscated name a_2): an alignment-pattern centre.
package com.google.a.g.b;

import com.google.a.p;

public final class a_2 extends p {
    public a_2(float x, float y) {
        super(x, y);
    }
}
