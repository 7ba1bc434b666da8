package com.google.a.g.b;

import com.google.a.b.g;
import com.google.a.b.k;
import com.google.a.e_2;
import com.google.a.f_2;
import com.google.a.g.a.j;
import com.google.a.i;
import com.google.a.p;
import com.google.a.q;

import java.util.Map;

public class c {
    private final com.google.a.b.b_2 ʻ;
    private q ʼ;

    public c(com.google.a.b.b_2 image) {
        this.ʻ = image;
    }

    // Black-white-black run length towards (toX, toY) plus the run in the mirrored direction, clipped to the image.
    private float ʻ(int fromX, int fromY, int toX, int toY) {
        int newToY = 0;
        float sizeOfBlackWhiteBlackRun = ʼ(fromX, fromY, toX, toY);
        // Mirror the target through the start point. Example: fromX 10, toX 30 gives otherToX -10,
        // so scale becomes 10 / 20 = 0.5 and x is clipped to 0.
        int otherToX = fromX - (toX - fromX);
        float scale;
        if (otherToX < 0) {
            scale = ((float) fromX) / ((float) (fromX - otherToX));
            otherToX = 0;
        } else if (otherToX >= this.ʻ.ʿ()) {
            scale = ((float) ((this.ʻ.ʿ() - 1) - fromX)) / ((float) (otherToX - fromX));
            otherToX = this.ʻ.ʿ() - 1;
        } else {
            scale = 1.0f;
        }
        // The scale from x clipping also shortens the y offset, so the mirrored end stays on the
        // same line.
        int otherToY = (int) (((float) fromY) - (((float) (toY - fromY)) * scale));
        if (otherToY < 0) {
            scale = ((float) fromY) / ((float) (fromY - otherToY));
        } else if (otherToY >= this.ʻ.ˆ()) {
            scale = ((float) ((this.ʻ.ˆ() - 1) - fromY)) / ((float) (otherToY - fromY));
            // newToY starts at 0, so when otherToY is below zero the end lands on row 0.
            newToY = this.ʻ.ˆ() - 1;
        } else {
            newToY = otherToY;
            scale = 1.0f;
        }
        int newToX = (int) (((float) fromX) + (((float) (otherToX - fromX)) * scale));
        // Subtract 1 because the start pixel is counted in both runs.
        return (sizeOfBlackWhiteBlackRun + ʼ(fromX, fromY, newToX, newToY)) - 1.0f;
    }

    private float ʻ(p pattern, p otherPattern) {
        float sizeOfBlackWhiteBlackRunBothWays = ʻ((int) pattern.ʻ(), (int) pattern.ʼ(), (int) otherPattern.ʻ(), (int) otherPattern.ʼ());
        float sizeOfBlackWhiteBlackRunBothWays2 = ʻ((int) otherPattern.ʻ(), (int) otherPattern.ʼ(), (int) pattern.ʻ(), (int) pattern.ʼ());
        // If one direction gives NaN, only the other run is used and divided by 7. Otherwise the
        // two runs are averaged over 14.
        return Float.isNaN(sizeOfBlackWhiteBlackRunBothWays) ? sizeOfBlackWhiteBlackRunBothWays2 / 7.0f : Float.isNaN(sizeOfBlackWhiteBlackRunBothWays2) ? sizeOfBlackWhiteBlackRunBothWays / 7.0f : (sizeOfBlackWhiteBlackRunBothWays + sizeOfBlackWhiteBlackRunBothWays2) / 14.0f;
    }

    private static int ʻ(p topLeft, p topRight, p bottomLeft, float moduleSize) throws i {
        // Integer average of module counts plus 7. Example: 21 and 22 give 21 + 7 = 28. Since 28 &
        // 3 is 0, the result is 29. A remainder of 3 is rejected rather than guessed.
        int dimension = ((com.google.a.b.a.a_2.ʻ(p.ʻ(topLeft, topRight) / moduleSize) + com.google.a.b.a.a_2.ʻ(p.ʻ(topLeft, bottomLeft) / moduleSize)) / 2) + 7;
        switch (dimension & 3) {
            case 0:
                return dimension + 1;
            case 2:
                return dimension - 1;
            case 3:
                throw i.ʻ();
            default:
                return dimension;
        }
    }

    private static com.google.a.b.b_2 ʻ(com.google.a.b.b_2 image, k transform, int dimension) {
        return com.google.a.b.i.ʻ().ʻ(image, dimension, dimension, transform);
    }

    private static k ʻ(p topLeft, p topRight, p bottomLeft, p alignmentPattern, int dimension) {
        float bottomRightX;
        float bottomRightY;
        float sourceBottomRight;
        // 3.5 is the centre of the 7-module corner pattern in module units. Example: dimension 25
        // gives 21.5.
        float dimMinusThree = ((float) dimension) - 3.5f;
        if (alignmentPattern != null) {
            bottomRightX = alignmentPattern.ʻ();
            bottomRightY = alignmentPattern.ʼ();
            // The alignment target lies 3 modules further in than the corner centre.
            sourceBottomRight = dimMinusThree - 3.0f;
        } else {
            // Without an alignment pattern, the fourth corner is completed as a parallelogram.
            bottomRightX = (topRight.ʻ() - topLeft.ʻ()) + bottomLeft.ʻ();
            bottomRightY = (topRight.ʼ() - topLeft.ʼ()) + bottomLeft.ʼ();
            sourceBottomRight = dimMinusThree;
        }
        return k.ʻ(3.5f, 3.5f, dimMinusThree, 3.5f, sourceBottomRight, sourceBottomRight, 3.5f, dimMinusThree, topLeft.ʻ(), topLeft.ʼ(), topRight.ʻ(), topRight.ʼ(), bottomRightX, bottomRightY, bottomLeft.ʻ(), bottomLeft.ʼ());
    }

    // Walks the line from (fromX, fromY) to (toX, toY) and returns the length up to the end of a black-white-black run.
    private float ʼ(int fromX, int fromY, int toX, int toY) {
        // Swap axes so the loop always steps along the longer axis, one pixel per iteration.
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        if (!steep) {
            int temp = toY;
            toY = toX;
            toX = temp;
            temp = fromY;
            fromY = fromX;
            fromX = temp;
        }
        int dx = Math.abs(toY - fromY);
        int dy = Math.abs(toX - fromX);
        int error = (-dx) / 2;
        int ystep = fromY < toY ? 1 : -1;
        int xstep = fromX < toX ? 1 : -1;
        int state = 0;
        // One step past the end, so the end pixel itself is tested.
        int xLimit = toY + ystep;
        int x = fromX;
        for (int y = fromY; y != xLimit; y += ystep) {
            int realX = steep ? x : y;
            int realY = steep ? y : x;
            // The state advances when the pixel test is false in states 0 and 2 and true in state
            // 1. The third change ends the walk at that pixel.
            if (state == 1 == this.ʻ.ʻ(realX, realY)) {
                if (state == 2) {
                    return com.google.a.b.a.a_2.ʻ(y, x, fromY, fromX);
                }
                state++;
            }
            error += dy;
            if (error > 0) {
                if (x == toX) {
                    break;
                }
                x += xstep;
                error -= dx;
            }
        }
        // Reaching the end in state 2 measures to one step past it. Any other state yields NaN for
        // the caller to drop.
        return state == 2 ? com.google.a.b.a.a_2.ʻ(toY + ystep, toX, fromY, fromX) : Float.NaN;
    }

    protected final float ʻ(p topLeft, p topRight, p bottomLeft) {
        return (ʻ(topLeft, topRight) + ʻ(topLeft, bottomLeft)) / 2.0f;
    }

    protected final g ʻ(f info) throws f_2, i {
        d topLeft = info.ʼ();
        d topRight = info.ʽ();
        d bottomLeft = info.ʻ();
        float moduleSize = ʻ(topLeft, topRight, bottomLeft);
        // A module below one pixel cannot be sampled.
        if (moduleSize < 1.0f) {
            throw i.ʻ();
        }
        int dimension = ʻ(topLeft, topRight, bottomLeft, moduleSize);
        j version = j.ʻ(dimension);
        int modulesBetweenFinderPatterns = version.ʾ() - 7;
        a_2 alignmentPattern = null;
        if (version.ʼ().length > 0) {
            float bottomRightX = (topRight.ʻ() - topLeft.ʻ()) + bottomLeft.ʻ();
            float bottomRightY = (topRight.ʼ() - topLeft.ʼ()) + bottomLeft.ʼ();
            // Move 3 modules in from the estimated corner. Example: 18 modules between patterns
            // gives 1 - 3/18 ≈ 0.833.
            float correction = 1.0f - (3.0f / ((float) modulesBetweenFinderPatterns));
            int estAlignmentX = (int) (((bottomRightX - topLeft.ʻ()) * correction) + topLeft.ʻ());
            int estAlignmentY = (int) ((correction * (bottomRightY - topLeft.ʼ())) + topLeft.ʼ());
            int allowanceFactor = 4;
            // Search windows of 4, 8 and 16 module sizes. If all three fail, alignmentPattern
            // stays null and the three-point transform is used.
            while (allowanceFactor <= 16) {
                try {
                    alignmentPattern = ʻ(moduleSize, estAlignmentX, estAlignmentY, (float) allowanceFactor);
                    break;
                } catch (i e) {
                    allowanceFactor <<= 1;
                }
            }
        }
        k transform = ʻ(topLeft, topRight, bottomLeft, alignmentPattern, dimension);
        com.google.a.b.b_2 bits = ʻ(this.ʻ, transform, dimension);
        // Order is bottomLeft, topLeft, topRight, then the alignment pattern when one was found.
        p[] points = new p[(alignmentPattern == null ? 3 : 4)];
        points[0] = bottomLeft;
        points[1] = topLeft;
        points[2] = topRight;
        if (alignmentPattern != null) {
            points[3] = alignmentPattern;
        }
        return new g(bits, points);
    }

    public final g ʻ(Map<e_2, ?> hints) throws f_2, i {
        // Stored in a field because the alignment search below passes the same value on.
        this.ʼ = hints == null ? null : (q) hints.get(e_2.NEED_RESULT_POINT_CALLBACK);
        return ʻ(new e(this.ʻ, this.ʼ).ʻ(hints));
    }

    protected final a_2 ʻ(float overallEstModuleSize, int estAlignmentX, int estAlignmentY, float allowanceFactor) throws i {
        // Example: module size 4 and factor 4 give a 16-pixel margin each side, clipped to the
        // image.
        int allowance = (int) (overallEstModuleSize * allowanceFactor);
        int max = Math.max(0, estAlignmentX - allowance);
        int min = Math.min(this.ʻ.ʿ() - 1, estAlignmentX + allowance);
        // A window narrower than 3 modules after clipping is rejected.
        if (((float) (min - max)) < 3.0f * overallEstModuleSize) {
            throw i.ʻ();
        }
        int max2 = Math.max(0, estAlignmentY - allowance);
        int min2 = Math.min(this.ʻ.ˆ() - 1, estAlignmentY + allowance);
        if (((float) (min2 - max2)) < 3.0f * overallEstModuleSize) {
            throw i.ʻ();
        }
        return new b_2(this.ʻ, max, max2, min - max, min2 - max2, overallEstModuleSize, this.ʼ).ʻ();
    }
}
