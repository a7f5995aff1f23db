/*
 * Locates a square or rectangular two-dimensional code in a binary image and resamples it into a
 * module grid. detect starts from the four points found by ZXing's WhiteRectangleDetector and
 * reorders them with sortCorners and alignCorners. It then replaces the fourth point with an
 * estimate from findFourthCorner, shifts the corners onto module centres, measures each side's
 * module count by counting black/white transitions, and hands the corners to GridSampler. Nearly
 * every step relies on countTransitions over the shared image and on interpolatePoint to step a
 * short fraction along an edge, so changing either changes every corner decision.
 */
package barcode.detect;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;

import com.google.zxing.common.detector.WhiteRectangleDetector;

/**
 * <p>Encapsulates logic that can detect a Data Matrix Code in an image.</p>
 */
public final class MatrixDetector {

    private final BitMatrix image;
    /**
     * Built once per image; creating it is why this class's constructor declares
     * NotFoundException.
     */
    private final WhiteRectangleDetector gridSampler;

    public MatrixDetector(BitMatrix image) throws NotFoundException {
        this.image = image;
        this.gridSampler = new WhiteRectangleDetector(image);
    }

    /**
     * <p>Detects a Data Matrix Code in an image.</p>
     *
     * @return {@link DetectorResult} encapsulating results of detecting a Data Matrix Code
     */
    public DetectorResult detect() throws NotFoundException {
        // The reordering below decides which of the four boundary points border the sides with few
        // transitions.
        ResultPoint[] cornerPoints = gridSampler.detect();
        cornerPoints = alignCorners(sortCorners(cornerPoints));
        // The last corner is replaced by an estimate built from the others; null means both
        // estimates fell outside the image.
        cornerPoints[3] = findFourthCorner(cornerPoints);
        if (cornerPoints[3] == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        //将四个角点移到模块中心
        ResultPoint[] fourPoints = expandCorners(cornerPoints);
        //分别是左上，右上，右下，左下；
        ResultPoint topLeft = fourPoints[0];
        ResultPoint topRight = fourPoints[1];
        ResultPoint bottomRight = fourPoints[2];
        ResultPoint bottomLeft = fourPoints[3];

        // 计算矩阵大小，并确保停留在一些已知的点内。
        int dimensionTop = countTransitions(topLeft, bottomLeft) + 1;
        int dimensionRight = countTransitions(bottomRight, bottomLeft) + 1;
        //矩阵大小是奇数则 +1
        if ((dimensionTop & 0x01) == 1) {
            dimensionTop++;
        }
        if ((dimensionRight & 0x01) == 1) {
            dimensionRight++;
        }
        //维度之间的比例在 2/3 到 3/2 之间时，按正方形处理
        if (4 * dimensionTop < 6 * dimensionRight && 4 * dimensionRight < 6 * dimensionTop) {
            dimensionTop = dimensionRight = Math.max(dimensionTop, dimensionRight);
        }
        // 将矩阵映射到BitMatrix上，返回到DetectorResult
        BitMatrix bits = sampleGrid(image, topLeft, topRight, bottomRight, bottomLeft, dimensionTop, dimensionRight);
        return new DetectorResult(bits, new ResultPoint[]{topLeft, topRight, bottomRight, bottomLeft});
    }

    /**
     * Detect a second solid side next to the first one.
     */
    private ResultPoint[] alignCorners(ResultPoint[] corners) {
        ResultPoint pointA = corners[0];
        ResultPoint pointB = corners[1];
        ResultPoint pointC = corners[2];
        ResultPoint pointD = corners[3];

        //过虚线计算黑白线条切换的次数
        int cAD = countTransitions(pointA, pointD) + 1;
        // cSideP sits just off B toward C and cSideS just off C toward B, each 1/(4·cAD+1) of the
        // way; with 4 transitions on A–D, cAD is 5 and the step is 1/21 of the edge. The input
        // array is modified in place: the order is kept when the A side crosses fewer transitions,
        // otherwise it is rotated one place to B, C, D, A.
        ResultPoint cSideP = interpolatePoint(pointB, pointC, cAD * 4);
        ResultPoint cSideS = interpolatePoint(pointC, pointB, cAD * 4);
        if (countTransitions(cSideP, pointA) < countTransitions(cSideS, pointD)) {
            corners[0] = pointA;
            corners[1] = pointB;
            corners[2] = pointC;
            corners[3] = pointD;
        } else {
            corners[0] = pointB;
            corners[1] = pointC;
            corners[2] = pointD;
            corners[3] = pointA;
        }

        return corners;
    }

    /**
     * Calculates the position of the white top right module using the output of the rectangle detector
     * for a rectangular matrix
     */
    private ResultPoint findFourthCorner(ResultPoint[] cornerPoints) {
        ResultPoint pointA = cornerPoints[0];
        ResultPoint pointB = cornerPoints[1];
        ResultPoint pointC = cornerPoints[2];
        ResultPoint pointD = cornerPoints[3];

        //计算 AD
        int cAD = countTransitions(pointA, pointD);
        int cBD = countTransitions(pointB, pointD);

        // cSideS sits just off A toward B and cSideP just off C toward B, each a fraction
        // 1/(4·(count+1)+1) of its edge.
        ResultPoint cSideS = interpolatePoint(pointA, pointB, (cBD + 1) * 4);
        ResultPoint cSideP = interpolatePoint(pointC, pointB, (cAD + 1) * 4);

        int cCD = countTransitions(cSideS, pointD);
        int cDD = countTransitions(cSideP, pointD);

        // Each candidate offsets D by one module step: the edge vector C−B or A−B divided by the
        // transition count from a sample point to D, plus 1. Example: with cCD = 9, candidate1 is
        // D plus a tenth of C−B.
        ResultPoint candidate1 = new ResultPoint(
                pointD.getX() + (pointC.getX() - pointB.getX()) / (cCD + 1),
                pointD.getY() + (pointC.getY() - pointB.getY()) / (cCD + 1));
        ResultPoint candidate2 = new ResultPoint(
                pointD.getX() + (pointA.getX() - pointB.getX()) / (cDD + 1),
                pointD.getY() + (pointA.getY() - pointB.getY()) / (cDD + 1));

        if (!isInImage(candidate1)) {
            if (isInImage(candidate2)) {
                return candidate2;
            }
            // return null if both are outside of the image
            return null;
        }
        if (!isInImage(candidate2)) {
            return candidate1;
        }
        //查找黑色过虚线时，那个点的黑色切换多；
        int sumc1 = countTransitions(cSideP, candidate1) + countTransitions(cSideS, candidate1);
        int sumc2 = countTransitions(cSideP, candidate2) + countTransitions(cSideS, candidate2);

        if (sumc1 > sumc2) {
            return candidate1;
        } else {
            return candidate2;
        }
    }

    /**
     * 调整角点顺序，使黑白切换最少的边位于第 1、2 个点之间。
     */
    private ResultPoint[] sortCorners(ResultPoint[] cornerPoints) {
        ResultPoint pointA = cornerPoints[0];
        ResultPoint pointB = cornerPoints[1];
        ResultPoint pointD = cornerPoints[3];
        ResultPoint pointC = cornerPoints[2];

        int cAB = countTransitions(pointA, pointB);
        int cBD = countTransitions(pointB, pointD);
        int cDC = countTransitions(pointD, pointC);
        int cCA = countTransitions(pointC, pointA);

        // The result follows the cycle A→B→D→C, rotated so that the edge with the fewest
        // transitions sits between indices 1 and 2; the default {C, A, B, D} covers A–B being
        // smallest. Because the comparisons are strict, a tie keeps the earlier edge: counts 5, 3,
        // 3, 7 for AB, BD, DC, CA give {A, B, D, C}.
        ResultPoint[] shiftPoints = {pointC, pointA, pointB, pointD};
        if (cAB > cBD) {
            shiftPoints[0] = pointA;
            shiftPoints[1] = pointB;
            shiftPoints[2] = pointD;
            shiftPoints[3] = pointC;
            cAB = cBD;
        }
        if (cAB > cDC) {
            shiftPoints[0] = pointB;
            shiftPoints[1] = pointD;
            shiftPoints[2] = pointC;
            shiftPoints[3] = pointA;
            cAB = cDC;
        }
        if (cAB > cCA) {
            shiftPoints[0] = pointD;
            shiftPoints[1] = pointC;
            shiftPoints[2] = pointA;
            shiftPoints[3] = pointB;
        }
        return shiftPoints;
    }

    /**
     * 将四个角点移到模块中心。
     * 返回左上，右上，右下，左下；
     * @return points sorted by image: topLeft, topRight, bottomRight, bottomLeft
     */
    private ResultPoint[] expandCorners(ResultPoint[] cornerPoints) {
        ResultPoint pointA = cornerPoints[0];
        ResultPoint pointB = cornerPoints[1];
        ResultPoint pointC = cornerPoints[2];
        ResultPoint pointD = cornerPoints[3];

        int transAD = countTransitions(pointA, pointD) + 1;
        int transCD = countTransitions(pointC, pointD) + 1;

        // Module counts along two sides are measured from points stepped slightly off A and C
        // toward B, then rounded up to even, matching the even-size rule in detect.
        ResultPoint cSideP = interpolatePoint(pointA, pointB, transCD * 4);
        ResultPoint cSideS = interpolatePoint(pointC, pointB, transAD * 4);
        int cAD = countTransitions(cSideP, pointD) + 1;
        int cBC = countTransitions(cSideS, pointD) + 1;
        if ((cAD & 0x01) == 1) {
            cAD++;
        }
        if ((cBC & 0x01) == 1) {
            cBC++;
        }
        // let the returned points ensure the following sequence:
        // topLeft, topRight, bottomRight, bottomLeft

        float centerX = (pointA.getX() + pointB.getX() + pointC.getX() + pointD.getX()) / 4;
        float centerY = (pointA.getY() + pointB.getY() + pointC.getY() + pointD.getY()) / 4;

        pointA = extrapolate(pointA, centerX, centerY);
        pointB = extrapolate(pointB, centerX, centerY);
        pointC = extrapolate(pointC, centerX, centerY);
        pointD = extrapolate(pointD, centerX, centerY);

        // Each returned point starts at one corner, steps 1/(4·cBC+1) toward one neighbour, then
        // 1/(4·cAD+1) toward another, which is about a quarter module in each direction. Example:
        // cBC = 10 gives a first step of 1/41 of the edge.
        ResultPoint cSide1 = interpolatePoint(pointA, pointB, cBC * 4);
        ResultPoint cSide2 = interpolatePoint(cSide1, pointD, cAD * 4);
        //
        ResultPoint bSide1 = interpolatePoint(pointB, pointA, cBC * 4);
        ResultPoint bSide2 = interpolatePoint(bSide1, pointC, cAD * 4);
        //
        ResultPoint aSide1 = interpolatePoint(pointC, pointD, cBC * 4);
        ResultPoint aSide2 = interpolatePoint(aSide1, pointB, cAD * 4);
        //
        ResultPoint dSide1 = interpolatePoint(pointD, pointC, cBC * 4);
        ResultPoint dSide2 = interpolatePoint(dSide1, pointA, cAD * 4);
        return new ResultPoint[]{cSide2, bSide2, aSide2, dSide2};
    }

    /**
     * 把点向远离中心的方向各移动一个像素。
     */
    private static ResultPoint extrapolate(ResultPoint point, float centerX, float centerY) {
        float xPoint = point.getX();
        float yPoint = point.getY();
        // A coordinate exactly on the centre moves in the positive direction.
        if (xPoint < centerX) {
            xPoint = xPoint - 1;
        } else {
            xPoint = xPoint + 1;
        }
        if (yPoint < centerY) {
            yPoint = yPoint - 1;
        } else {
            yPoint = yPoint + 1;
        }
        return new ResultPoint(xPoint, yPoint);
    }

    /**
     * 将四个角点围成的区域采样为 dimensionX × dimensionY 的矩阵。
     */
    private static BitMatrix sampleGrid(BitMatrix image,
                                        ResultPoint topLeft,
                                        ResultPoint topRight,
                                        ResultPoint bottomRight,
                                        ResultPoint bottomLeft,
                                        int dimensionX,
                                        int dimensionY) throws NotFoundException {
        // Grid coordinates use module centres (0.5 offsets), so each bit is read from the middle
        // of its module.
        GridSampler transform = GridSampler.getInstance();
        return transform.sampleGrid(
                image, dimensionX, dimensionY,
                0.5f, 0.5f,
                dimensionX - 0.5f, 0.5f,
                dimensionX - 0.5f, dimensionY - 0.5f,
                0.5f, dimensionY - 0.5f,
                topLeft.getX(), topLeft.getY(),
                bottomLeft.getX(), bottomLeft.getY(),
                bottomRight.getX(), bottomRight.getY(),
                topRight.getX(), topRight.getY());
    }


    /**
     * 两点把它连接起来点分成(num+1)份这么一种方法
     */
    private static ResultPoint interpolatePoint(ResultPoint start,
                                                ResultPoint end,
                                                int num) {
        // 两点之前 插入 num  个点，那么每两个点之间的距离是  (end.getX()-start.getX())/(num+1)
        float dstX = (end.getX() - start.getX()) / (num + 1);
        float dstY = (end.getY() - start.getY()) / (num + 1);
        return new ResultPoint(start.getX() + dstX,
                start.getY() + dstY);
    }


    /**
     * Counts the number of black/white transitions between two points, using something like Bresenham's algorithm.
     * 该方法只计算连接A，B两点的线上黑白切换的数量
     */
    private int countTransitions(ResultPoint A, ResultPoint B) {
        int startx = (int) A.getX();
        int starty = (int) A.getY();
        int endx = (int) B.getX();
        // 终点纵坐标不超出图像
        int endy = Math.min(image.getHeight() - 1, (int) B.getY());
        // Walking the longer axis one pixel per step visits each column or row along the line
        // once.
        boolean steep = Math.abs(endy - starty) > Math.abs(endx - startx);
        if (steep) {
            //交换 X、Y 坐标，默认是按照横向计算的
            int temp = startx;
            startx = starty;
            starty = temp;
            //
            temp = endx;
            endx = endy;
            endy = temp;
        }

        //AB之间的距离
        int dx = Math.abs(endx - startx);
        int dy = Math.abs(endy - starty);
        // error starts at −dx/2 and gains dy on each step; when it turns positive the minor
        // coordinate advances and dx is subtracted. Example: with dx 10 and dy 3, y advances on
        // the 2nd, 6th and 9th steps.
        int error = -dx / 2;
        int ystep = starty < endy ? 1 : -1;
        int xstep = startx < endx ? 1 : -1;
        int transitions = 0;
        //steep 为 true 时坐标已交换，取像素时再换回来
        boolean inBlack = image.get(steep ? starty : startx, steep ? startx : starty);
        for (int x = startx, y = starty; x != endx; x += xstep) {
            boolean isBlack = image.get(steep ? y : x, steep ? x : y);
            if (isBlack != inBlack) {
                transitions++;
                inBlack = isBlack;
            }
            error += dy;
            if (error > 0) {
                if (y == endy) {
                    break;
                }
                y += ystep;
                error -= dx;
            }
        }
        return transitions;
    }

    private boolean isInImage(ResultPoint candidate1) {
        // x is accepted from 0 to width − 1, but y only above 0 up to height − 1, so points on row
        // 0 count as outside.
        return candidate1.getX() >= 0 && candidate1.getX() <= (image.getWidth() - 1)
                && candidate1.getY() > 0 && candidate1.getY() <= (image.getHeight() - 1);
    }
}
