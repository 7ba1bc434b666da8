// Stand-in for ZXing's AlignmentPatternFinder (obfuscated name b_2): searches the region through com.google.zxing.qrcode.detector.Detector.
package com.google.a.g.b;

import com.google.a.i;
import com.google.a.q;
import com.google.zxing.NotFoundException;
import com.google.zxing.qrcode.detector.AlignmentPattern;
import com.google.zxing.qrcode.detector.Detector;

public final class b_2 {
    private final com.google.a.b.b_2 image;
    private final int centreX;
    private final int centreY;
    private final float moduleSize;
    private final float allowanceFactor;

    public b_2(com.google.a.b.b_2 image, int startX, int startY, int width, int height, float moduleSize, q callback) {
        this.image = image;
        this.centreX = startX + width / 2;
        this.centreY = startY + height / 2;
        this.moduleSize = moduleSize;
        // ZXing searches (int) (moduleSize * factor) pixels each side of the centre; the extra half
        // pixel survives that cast, so the search covers the region.
        this.allowanceFactor = ((Math.max(width, height) + 1) / 2 + 0.5f) / moduleSize;
    }

    public a_2 ʻ() throws i {
        try {
            AlignmentPattern found = new Detector(image.matrix) {
                AlignmentPattern find() throws NotFoundException {
                    return findAlignmentInRegion(moduleSize, centreX, centreY, allowanceFactor);
                }
            }.find();
            return new a_2(found.getX(), found.getY());
        } catch (NotFoundException e) {
            throw i.ʻ();
        }
    }
}
