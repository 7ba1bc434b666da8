/*
 * Locates a QR code symbol in a binarized image and samples it into a square grid of modules.
 * detect reads an optional result-point callback from the hints and has FinderPatternFinder find
 * the three finder patterns. processFinderPatternInfo then estimates the module size from
 * black-white-black runs between the patterns, derives the symbol dimension, and searches for an
 * alignment pattern near the expected bottom-right position. From these points it builds a
 * perspective transform that GridSampler uses to read the modules. The image is shared by every
 * step; resultPointCallback is set by detect and later handed to the alignment finder.
 */
package com.google.zxing.qrcode.detector;

import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.PerspectiveTransform;
import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.qrcode.decoder.Version;

import java.util.Map;

public class QRCodeDetector {
    /**
     * Binarized input; every run walk and the final sampling read it, and its width and height
     * bound all coordinates.
     */
    private final BitMatrix image;
    /**
     * Set on each detect call; null when hints are null or carry no callback, and passed on to
     * AlignmentPatternFinder.
     */
    private ResultPointCallback resultPointCallback;

    public QRCodeDetector(BitMatrix image) {
        this.image = image;
    }

    // Black-white-black run length towards (toX, toY) plus the run in the mirrored direction, clipped to the image.
    private float sizeOfBlackWhiteBlackRunBothWays(int fromX, int fromY, int toX, int toY) {
        // Stays 0 when the mirrored y falls above the image, which clamps the end point to the top
        // row.
        int newToY = 0;
        float sizeOfBlackWhiteBlackRun = sizeOfBlackWhiteBlackRun(fromX, fromY, toX, toY);
        // Mirror the target through the start point, e.g. fromX 10 and toX 30 give -10.
        int otherToX = fromX - (toX - fromX);
        float scale;
        // Off the left edge, shrink the mirrored vector so it ends at x 0; for fromX 10 and
        // otherToX -10, scale is 10/20 = 0.5.
        if (otherToX < 0) {
            scale = ((float) fromX) / ((float) (fromX - otherToX));
            otherToX = 0;
        } else if (otherToX >= this.image.getWidth()) {
            scale = ((float) ((this.image.getWidth() - 1) - fromX)) / ((float) (otherToX - fromX));
            otherToX = this.image.getWidth() - 1;
        } else {
            scale = 1.0f;
        }
        // The y offset uses the same factor so the clipped end stays on the mirrored line.
        int otherToY = (int) (((float) fromY) - (((float) (toY - fromY)) * scale));
        // If y still leaves the image, a second scale brings y inside, and newToX below re-applies
        // that scale to x.
        if (otherToY < 0) {
            scale = ((float) fromY) / ((float) (fromY - otherToY));
        } else if (otherToY >= this.image.getHeight()) {
            scale = ((float) ((this.image.getHeight() - 1) - fromY)) / ((float) (otherToY - fromY));
            newToY = this.image.getHeight() - 1;
        } else {
            newToY = otherToY;
            scale = 1.0f;
        }
        int newToX = (int) (((float) fromX) + (((float) (otherToX - fromX)) * scale));
        // The start pixel is counted by both runs, so one is subtracted.
        return (sizeOfBlackWhiteBlackRun + sizeOfBlackWhiteBlackRun(fromX, fromY, newToX, newToY)) - 1.0f;
    }

    /**
     * From a finder center, a black-white-black run covers 3.5 modules, so a both-ways run spans
     * 7. One run is divided by 7 and two averaged runs by 14. A NaN run in one direction falls
     * back to the other.
     */
    private float calculateModuleSizeOneWay(ResultPoint pattern, ResultPoint otherPattern) {
        float sizeOfBlackWhiteBlackRunBothWays = sizeOfBlackWhiteBlackRunBothWays((int) pattern.getX(), (int) pattern.getY(), (int) otherPattern.getX(), (int) otherPattern.getY());
        float sizeOfBlackWhiteBlackRunBothWays2 = sizeOfBlackWhiteBlackRunBothWays((int) otherPattern.getX(), (int) otherPattern.getY(), (int) pattern.getX(), (int) pattern.getY());
        return Float.isNaN(sizeOfBlackWhiteBlackRunBothWays) ? sizeOfBlackWhiteBlackRunBothWays2 / 7.0f : Float.isNaN(sizeOfBlackWhiteBlackRunBothWays2) ? sizeOfBlackWhiteBlackRunBothWays / 7.0f : (sizeOfBlackWhiteBlackRunBothWays + sizeOfBlackWhiteBlackRunBothWays2) / 14.0f;
    }

    /**
     * Converts center-to-center distances into modules and adds 7, because each finder center sits
     * 3.5 modules inside the edge. QR sizes are 4k+1, so remainder 0 rounds up, 2 rounds down and
     * 3 is rejected. Example: distances 206 and 214 px at module size 10 both round to 21, giving
     * 21 + 7 = 28, and 28 & 3 = 0 turns it into 29.
     */
    private static int computeDimension(ResultPoint topLeft, ResultPoint topRight, ResultPoint bottomLeft, float moduleSize) throws NotFoundException {
        int dimension = ((MathUtils.round(ResultPoint.distance(topLeft, topRight) / moduleSize) + MathUtils.round(ResultPoint.distance(topLeft, bottomLeft) / moduleSize)) / 2) + 7;
        switch (dimension & 3) {
            case 0:
                return dimension + 1;
            case 2:
                return dimension - 1;
            case 3:
                throw NotFoundException.getNotFoundInstance();
            default:
                return dimension;
        }
    }

    /**
     * Reads a dimension-by-dimension module matrix through the shared GridSampler.
     */
    private static BitMatrix sampleGrid(BitMatrix image, PerspectiveTransform transform, int dimension) throws NotFoundException {
        return GridSampler.getInstance().sampleGrid(image, dimension, dimension, transform);
    }

    /**
     * Maps module-space points to image points, with finder centers at 3.5 and dimension - 3.5 on
     * each axis. With an alignment pattern, the fourth corner is that pattern, placed 3 modules
     * further in at dimension - 6.5. Without one, the fourth corner is the parallelogram
     * completion topRight - topLeft + bottomLeft, mapped to the virtual bottom-right finder
     * center.
     */
    private static PerspectiveTransform createTransform(ResultPoint topLeft, ResultPoint topRight, ResultPoint bottomLeft, ResultPoint alignmentPattern, int dimension) {
        float bottomRightX;
        float bottomRightY;
        float sourceBottomRight;
        float dimMinusThree = ((float) dimension) - 3.5f;
        if (alignmentPattern != null) {
            bottomRightX = alignmentPattern.getX();
            bottomRightY = alignmentPattern.getY();
            sourceBottomRight = dimMinusThree - 3.0f;
        } else {
            bottomRightX = (topRight.getX() - topLeft.getX()) + bottomLeft.getX();
            bottomRightY = (topRight.getY() - topLeft.getY()) + bottomLeft.getY();
            sourceBottomRight = dimMinusThree;
        }
        return PerspectiveTransform.quadrilateralToQuadrilateral(3.5f, 3.5f, dimMinusThree, 3.5f, sourceBottomRight, sourceBottomRight, 3.5f, dimMinusThree, topLeft.getX(), topLeft.getY(), topRight.getX(), topRight.getY(), bottomRightX, bottomRightY, bottomLeft.getX(), bottomLeft.getY());
    }

    // Walks the line from (fromX, fromY) to (toX, toY) and returns the length up to the end of a black-white-black run.
    private float sizeOfBlackWhiteBlackRun(int fromX, int fromY, int toX, int toY) {
        // Bresenham walk: on a shallow line x and y are swapped so the loop steps one pixel per
        // iteration along the longer axis, and realX and realY swap back for image reads.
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
        // 0 means inside the first black run, 1 inside white, 2 inside the second black run.
        int state = 0;
        int yLimit = toY + ystep;
        int x = fromX;
        for (int y = fromY; y != yLimit; y += ystep) {
            int realX = steep ? x : y;
            int realY = steep ? y : x;
            // Parsed as (state == 1) == pixel, so states 0 and 2 advance on a white pixel and
            // state 1 on a black one.
            if (state == 1 == this.image.get(realX, realY)) {
                // White reached while in state 2 ends the pattern, and the distance to this pixel
                // is the run length.
                if (state == 2) {
                    return MathUtils.distance(y, x, fromY, fromX);
                }
                state++;
            }
            error += dy;
            if (error > 0) {
                // Stops once the minor axis has reached its end value.
                if (x == toX) {
                    break;
                }
                x += xstep;
                error -= dx;
            }
        }
        // If the walk ran out while inside the second black run, it measures to one step past the
        // end; any earlier state yields NaN.
        return state == 2 ? MathUtils.distance(toY + ystep, toX, fromY, fromX) : Float.NaN;
    }

    protected final float calculateModuleSize(ResultPoint topLeft, ResultPoint topRight, ResultPoint bottomLeft) {
        // Averages the estimate along the top-left to top-right line with the one along the
        // top-left to bottom-left line.
        return (calculateModuleSizeOneWay(topLeft, topRight) + calculateModuleSizeOneWay(topLeft, bottomLeft)) / 2.0f;
    }

    protected final DetectorResult processFinderPatternInfo(FinderPatternInfo info) throws FormatException, NotFoundException {
        FinderPattern topLeft = info.getTopLeft();
        FinderPattern topRight = info.getTopRight();
        FinderPattern bottomLeft = info.getBottomLeft();
        float moduleSize = calculateModuleSize(topLeft, topRight, bottomLeft);
        // A module smaller than one pixel is rejected as not found.
        if (moduleSize < 1.0f) {
            throw NotFoundException.getNotFoundInstance();
        }
        int dimension = computeDimension(topLeft, topRight, bottomLeft, moduleSize);
        Version version = Version.getProvisionalVersionForDimension(dimension);
        // Module distance between finder centers, e.g. 22 for dimension 29.
        int modulesBetweenFinderPatterns = version.getDimensionForVersion() - 7;
        AlignmentPattern alignmentPattern = null;
        // Versions listing no alignment centers skip the search, and the transform uses the
        // parallelogram corner.
        if (version.getAlignmentPatternCenters().length > 0) {
            float bottomRightX = (topRight.getX() - topLeft.getX()) + bottomLeft.getX();
            float bottomRightY = (topRight.getY() - topLeft.getY()) + bottomLeft.getY();
            // The alignment pattern sits 3 modules inside the virtual bottom-right finder center,
            // so the estimate moves back toward topLeft by that share; for 22 modules, correction
            // = 1 - 3/22 ≈ 0.864.
            float correction = 1.0f - (3.0f / ((float) modulesBetweenFinderPatterns));
            int estAlignmentX = (int) (((bottomRightX - topLeft.getX()) * correction) + topLeft.getX());
            int estAlignmentY = (int) ((correction * (bottomRightY - topLeft.getY())) + topLeft.getY());
            int allowanceFactor = 4;
            // Widens the search window from 4 to 8 to 16 module sizes; if all three fail,
            // alignmentPattern stays null and detection continues without it.
            while (allowanceFactor <= 16) {
                try {
                    alignmentPattern = findAlignmentInRegion(moduleSize, estAlignmentX, estAlignmentY, (float) allowanceFactor);
                    break;
                } catch (NotFoundException e) {
                    allowanceFactor <<= 1;
                }
            }
        }
        PerspectiveTransform transform = createTransform(topLeft, topRight, bottomLeft, alignmentPattern, dimension);
        BitMatrix bits = sampleGrid(this.image, transform, dimension);
        // Points go out as bottomLeft, topLeft, topRight, then the alignment pattern when one was
        // found.
        ResultPoint[] points = new ResultPoint[(alignmentPattern == null ? 3 : 4)];
        points[0] = bottomLeft;
        points[1] = topLeft;
        points[2] = topRight;
        if (alignmentPattern != null) {
            points[3] = alignmentPattern;
        }
        return new DetectorResult(bits, points);
    }

    public final DetectorResult detect(Map<DecodeHintType, ?> hints) throws FormatException, NotFoundException {
        // Stored before finding so the finder and the later alignment search can both report
        // points.
        this.resultPointCallback = hints == null ? null : (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
        return processFinderPatternInfo(new FinderPatternFinder(this.image, this.resultPointCallback).find(hints));
    }

    /**
     * Builds a search window of allowanceFactor module sizes each side of the estimate, clipped to
     * the image; module size 4 and factor 4 give 16 pixels each side. A window narrower or shorter
     * than 3 modules after clipping is rejected, so the caller can widen it.
     */
    protected final AlignmentPattern findAlignmentInRegion(float overallEstModuleSize, int estAlignmentX, int estAlignmentY, float allowanceFactor) throws NotFoundException {
        int allowance = (int) (overallEstModuleSize * allowanceFactor);
        int alignmentAreaLeftX = Math.max(0, estAlignmentX - allowance);
        int alignmentAreaRightX = Math.min(this.image.getWidth() - 1, estAlignmentX + allowance);
        if (((float) (alignmentAreaRightX - alignmentAreaLeftX)) < 3.0f * overallEstModuleSize) {
            throw NotFoundException.getNotFoundInstance();
        }
        int alignmentAreaTopY = Math.max(0, estAlignmentY - allowance);
        int alignmentAreaBottomY = Math.min(this.image.getHeight() - 1, estAlignmentY + allowance);
        if (((float) (alignmentAreaBottomY - alignmentAreaTopY)) < 3.0f * overallEstModuleSize) {
            throw NotFoundException.getNotFoundInstance();
        }
        return new AlignmentPatternFinder(this.image, alignmentAreaLeftX, alignmentAreaTopY, alignmentAreaRightX - alignmentAreaLeftX, alignmentAreaBottomY - alignmentAreaTopY, overallEstModuleSize, this.resultPointCallback).find();
    }
}
