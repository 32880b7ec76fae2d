package com.selvalin.usastudio.mosshotassistant;

import android.graphics.Point;

/**
 * 移動ルートの設定
 * Configuring the travel route
 */
public class PathRouter {


    /**
     * 起点から目標点へ向かう直線が境界に当たる点を求める
     * Finds the point where the line from the start toward the target hits a boundary
     *
     * @param startX x
     * @param startY y
     * @param targetX x of the point moved toward
     * @param targetY y of the point moved toward
     * @param startLowerBoundary lower y boundary
     * @param startUpperBoundary upper y boundary
     * @param leftBoundary x boundary used when moving left
     * @param rightBoundary x boundary used when moving right
     * @return
     */
    public static Point findStartPoint(int startX, int startY,
                                       int targetX, int targetY,
                                       int startLowerBoundary, int startUpperBoundary,
                                       int leftBoundary, int rightBoundary) {

        // The direction of travel picks the x boundary. If the line reaches that x outside the y
        // range, the y boundary in the direction of travel is used instead and x is interpolated
        // there. Example: start (100,100), target (200,150), x range 0..1000, y range 0..120. At
        // x=1000, y would be 550, so y becomes 120 and x = 100 + 100*20/50 = 140, giving
        // (140,120).
        int x, y;

        // If the next drawing destination is x == {left or right boundary}, returns x and y at that time
        // 次の描画先がx == {左右の境界}のとき、その時のxとyを返す
        {
            // startX equal to targetX counts as moving left.
            int boundaryX = startX < targetX ? rightBoundary : leftBoundary;

            y = interpolateY(startX, startY, targetX, targetY, boundaryX);

            //  If the y coordinate is outside the given y range
            //　ｙ座標が、指定されたyの範囲外の時
            if (startUpperBoundary < y || y < startLowerBoundary) {

                y = startY < targetY ? startUpperBoundary : startLowerBoundary;

                x = interpolateX(startX, startY, targetX, targetY, y);
            } else {
                x = boundaryX;
            }
        }

        return new Point(x, y);
    }

    /**
     * 移動ルートを計算する
     * Calculate the travel route
     * If it is impossible to continue the move make a route to move to somewhere
     * その延長線上に移動が不可能な時は、どこかへ移動する経路を作る
     *
     * @param startX x
     * @param startY y
     * @param targetX x of the point moved toward
     * @param targetY y of the point moved toward
     * @param pointCount
     * @param startLowerBoundary
     * @param startUpperBoundary
     * @param leftBoundary left x boundary
     * @param rightBoundary right x boundary
     * @param mX vertex list
     * @param mY vertex list
     * @param squareSize size of the square
     * @return Array of points composed of x and y
     */
    public static Point[] computePath(int startX, int startY,
                                      int targetX, int targetY,
                                      int pointCount,
                                      int startLowerBoundary, int startUpperBoundary,
                                      int leftBoundary, int rightBoundary,
                                      int[] mX, int[] mY, int squareSize) {

        // Calculate the point for moving
        // 移動のための点を計算
        Point[] results = new Point[pointCount];

        // Start from a vertex
        // 頂点からの開始
        results[0] = new Point(startX, startY);


        // Loop necessary for the number of movement points
        // 移動点数の分だけループ
        for (int i = 1; i < pointCount; ++i) {

            // Each step casts from the current start through (targetX,targetY) to the boundary, then
            // cuts the segment at the nearest square it crosses. pointCount must be at least 1 for
            // results[0]; with 1, only the start point is returned.
            Point startPoint = findStartPoint(startX, startY, targetX, targetY,
                    startLowerBoundary, startUpperBoundary,
                    leftBoundary, rightBoundary);

            int currentX = startPoint.x;
            int currentY = startPoint.y;


            // Intersection point on the moving line
            // Finally only the closest point will be selected from among those candidates
            // 移動線上の交点
            // ※最終的に候補のうち、もっとも近い点だけが選択される

            // Initial value
            //　初期値
            Point crossPoint = new Point(-50, -50);
            // Any hit distance is at most MAX_VALUE, so the first square that is hit is always
            // taken.
            double distance = Double.MAX_VALUE;


            // -1 means no square was crossed on this segment.
            int minDistanceAtIndex = -1;
            int minDistanceSide = 0;

            // Check if there is an obstacle
            // 障害があるか調べる
            for (int k = 0; k < mX.length; ++k) {
                // mY needs at least mX.length entries. Each (mX[k], mY[k]) is the corner with the
                // smallest x and y of a square whose side is squareSize.
                int x2 = mX[k];
                int y2 = mY[k];

                int side = getIntersectionSide(startX, startY, currentX, currentY,
                        x2, y2, squareSize);

                // findAlternateIntersection tests the same edges as getIntersectionSide, so it
                // returns a point whenever side is non-zero.
                if (0 == side) {
                    continue;
                }

                // Calculate the intersection between the move line and the vertex square
                // 移動線と頂点の四角との交点を計算
                Point hitPoint = findAlternateIntersection(startX, startY, currentX, currentY,
                        x2, y2, squareSize);

                double d = Math.sqrt((hitPoint.x - startX) * (hitPoint.x - startX)
                        + (hitPoint.y - startY) * (hitPoint.y - startY));

                // Because of <=, a later square wins a tie in distance.
                if (d <= distance) {

                    crossPoint.x = hitPoint.x;
                    crossPoint.y = hitPoint.y;

                    distance = d;
                    minDistanceAtIndex = k;
                    minDistanceSide = side;
                }
            }

            // If there are no obstacles
            // 障害物が一つもないとき
            if (-1 == minDistanceAtIndex) {
                results[i] = startPoint;

                // The point lies on a boundary, so the start point is mirrored to give the next target
                // 境界線上の点なので、起点を折り返して次の移動先にする
                if ((startLowerBoundary == results[i].y ||
                        startUpperBoundary == results[i].y) &&
                        leftBoundary != results[i].x && rightBoundary != results[i].x) {
                    // Mirroring startX about the hit point keeps the x direction and reverses y.
                    // Example: from (100,100), hitting (140,120) gives the next target (180,100).
                    startX = results[i].x - (startX - results[i].x);
                }
                // At a corner neither is mirrored, so the target stays the old start and both
                // directions reverse.
                if ((leftBoundary == results[i].x ||
                        rightBoundary == results[i].x) &&
                        startLowerBoundary != results[i].y && startUpperBoundary != results[i].y) {
                    startY = results[i].y - (startY - results[i].y);
                }

                targetX = startX;
                targetY = startY;

                startX = results[i].x;
                startY = results[i].y;

            } else {
                // Obstacle exists, the hit point becomes the next move source

                // 障害物存在、障害物との交点を次の移動元とする

                results[i] = crossPoint;


                // Sides 1 and 2 are horizontal edges, so y reverses; sides 3 and 4 are vertical
                // edges, so x reverses.
                if (1 == minDistanceSide || 2 == minDistanceSide) {
                    startX = results[i].x - (startX - results[i].x);
                }
                if (3 == minDistanceSide || 4 == minDistanceSide) {
                    startY = results[i].y - (startY - results[i].y);
                }

                targetX = startX;
                targetY = startY;

                startX = results[i].x;
                startY = results[i].y;

            }
        }

        return results;
    }

    /**
     * 二つの線分（※始点と終点で表される）の交点を返す。
     * Returns the intersection of two line segments (※ represented by start point and end point).
     * （※0～1で入る座標変換を行って交点を求めてます。
     * 交点が無いときはnullが返ります。
     * (※ Coordinates-converting between 0 and 1 to find the intersection point.
     * When there is no intersection point, null is returned.
     *
     * @param x1 line 1 start
     * @param y1 line 1 start
     * @param x2 line 1 end
     * @param y2 line 1 end
     * @param x3 line 2 start
     * @param y3 line 2 start
     * @param x4 line 2 end
     * @param y4 line 2 end
     * @return null if the intersection point is not found
     */
    private static Point segmentIntersection(int x1, int y1, int x2, int y2,
                                     int x3, int y3, int x4, int y4) {
        // h is the position along the first segment and s along the second. Both in 0..1,
        // endpoints included, means the segments meet. For parallel segments the denominator is
        // zero, so h and s become infinite or NaN, fail the range test, and null is returned.
        double hTop = (y4 - y3) * (x4 - x1) - (x4 - x3) * (y4 - y1);
        double hBottom = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);
        double sTop = (y4 - y1) * (x2 - x1) - (x4 - x1) * (y2 - y1);
        double sBottom = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);

        double h = hTop / hBottom;
        double s = sTop / sBottom;

        if (0 <= h && h <= 1.0) {
            if (0 <= s && s <= 1.0) {
                // The result is truncated toward zero.
                return new Point((int) (x1 + (x2 - x1) * h),
                        (int) (y1 + (y2 - y1) * h));
            }
        }

        return null;
    }


    /**
     * Calculate the x of the point on the line from start to end at the given y.
     * 始点と終点を結ぶ線上で、指定したyでのxを計算
     * @param startX x
     * @param startY y
     * @param endX   x
     * @param endY   y
     * @param y      the y based
     * @return x value
     */
    private static int interpolateX(int startX, int startY, int endX, int endY, int y) {
        int x;
        // A vertical line gives startX for any y.
        if (startX == endX) {
            x = startX;
        } else {
            // The ratio uses absolute values, so y is taken to lie on the end side of start.
            // Example: (100,100) to (200,150) at y=120 gives a ratio of 0.4 and x = 140.
            final float ratio = (float) Math.abs(startY - y) / Math.abs(startY - endY);
            x = (int)(startX + (endX - startX) * ratio);
        }
        return x;
    }

    /**
     * Calculate the y of the point on the line from start to end at the given x.
     * 始点と終点を結ぶ線上で、指定したxでのyを計算
     * @param startX x
     * @param startY y
     * @param endX  x
     * @param endY  y
     * @param x     the x based
     * @return y value
     */
    private static int interpolateY(int startX, int startY, int endX, int endY, int x) {
        int y;
        if (startY == endY) {
            y = startY;
        } else {
            final float ratio = (float) Math.abs(startX - x) / Math.abs(startX - endX);
            // For startY <= endY the sign flips so y moves toward endY. Example: (100,100) to
            // (200,150) at x=1000 gives a ratio of 9 and y = 100 + 50*9 = 550.
            final float offsetY = Math.abs(endY - startY) * (startY <= endY ? -ratio : ratio);
            y = (int)(startY - offsetY);
        }
        return y;
    }


    /**
     *
     * 交点のありなしと交点がある線の位置を返す
     * The line where there is an intersection
     * @param startX the move source
     * @param startY the move source
     * @param currentX the destination candidate
     * @param currentY the destination candidate
     * @param x2  the corner of the square
     * @param y2 the corner of the square
     * @param squareSize size of the square
     * @return 0=no intersection, 1=横線の上、3 = 縦線の左、2 = 横線の下、4 = 縦線の右
     */
    private static int getIntersectionSide(int startX, int startY,
                                           int currentX, int currentY,
                                           int x2, int y2,
                                           int squareSize) {

        // 左右のどこか
        boolean movingLeft = startX > currentX; // Moving toward the left

        // Vertical edge of the square
        {
            // Only the edge facing the mover is tested. Moving left tests the right edge and
            // reports 4; otherwise the left edge is tested and 3 is reported. Vertical edges are
            // tested first, so a line through a corner reports 3 or 4.
            int ly = y2;
            int lx = !movingLeft ? x2 : x2 + squareSize;
            //１．縦線の交差判定

            // 1. Judgment of crossing vertical lines
            Point crossPoint = segmentIntersection(startX, startY, currentX, currentY,
                    lx, ly, lx, ly + squareSize);

            if (crossPoint != null) {
                return movingLeft ? 4 : 3;
            }
        }

        // Up or down
        // 上下のどこか
        boolean movingUp = startY > currentY;// Moving upward

        // Horizontal edge of the square
        {
            // Moving up tests the bottom edge and reports 2; otherwise the top edge is tested and
            // 1 is reported.
            int ly = !movingUp ? y2 : y2 + squareSize;// Set line (one side of the square).
            int lx = x2 + squareSize;

            //２．横線の交差判定

            // 2. Cross judgment of horizontal lines
            Point crossPoint = segmentIntersection(startX, startY, currentX, currentY,
                    x2, ly, lx, ly);

            if (crossPoint != null) {
                return movingUp ? 2 : 1;
            }
        }

        return 0;
    }


    /**
     * Calculate the intersection point of the move line and the square.
     * 移動線と四角の交点を計算
     * @param startX : the move source
     * @param startY : the move source
     * @param destX : destination candidate
     * @param destY : destination candidate
     * @param mX : the corner of the square
     * @param mY : the corner of the square
     * @return the Point to move and hit the obstacle
     */
    private static Point findAlternateIntersection(int startX, int startY, int destX, int destY, int mX, int mY,
                                           int squareSize) {

        Point destPoint;

        // Uses the same edge choice as getIntersectionSide.
        int lineX = mX;
        if (startX > destX) {
            lineX += squareSize;
        }


        //  First, see if it hits the vertical edge.
        // まずは頂点の縦の辺に当たるかを調べる

        destPoint = segmentIntersection(startX, startY, destX, destY,
                lineX, mY, lineX, mY + squareSize);


        if (destPoint == null) {

            int lineY = mY;
            if (startY > destY) {
                lineY += squareSize;
            }

            // Check if it hits the horizontal side
            // 横の辺に当たるかを調べる
            destPoint = segmentIntersection(startX, startY, destX, destY,
                    mX, lineY, mX + squareSize, lineY);

        }

        // Should never be null
        // Nullになることは無いはず

        return destPoint;
    }

    /**
     * Returns the point reached after moving the given number of 20-pixel steps along the path.
     * 経路に沿って指定したステップ数（1ステップ20ピクセル）進んだ点を返す。
     * @param pathPoints
     * @param stepCount
     * @return null if the steps go past the end of the path
     * */

    public static Point findPointAlongPath(Point[] pathPoints,
                                    int stepCount
    ) {

        // Stays -1 until the segment holding the target is found.
        int segmentIndex = -1;

        int moveStep = stepCount;

        for (int i = 1; i < pathPoints.length; ++i) {

            // Segment lengths count in whole 20-pixel steps, so remainders are dropped, e.g. a
            // 39-pixel segment counts as 1 step.
            final int dist = chebyshevSteps(pathPoints[i - 1].x, pathPoints[i - 1].y,
                    pathPoints[i].x, pathPoints[i].y, 20);

            final int move = moveStep - dist;

            // Strictly greater than zero: when moveStep equals the segment's steps, the point
            // lands within this segment rather than starting the next.
            if (0 < move) {
                // If it is within the movement range, the variable moveStep remains unchanged, and the remaining  number of move is expressed
                // 移動の範囲内の場合は、moveStep変数の値はそのまま、移動の残り数を表す
                moveStep = move;

            } else {
                // Outside the move range
                //　移動の範囲外
                segmentIndex = i;
                break;
            }
        }

        // The steps go past the end of the path
        // 経路の終わりを超えているので、却下する
        if (-1 == segmentIndex) {
            // Also reached when the path has fewer than two points.
            return null;
        }

        Point movedPoint = null;

        // A value that has been multiplied by moveStep and converted to the number of pixels
        // moveStepに乗算して、ピクセル数に換算した値
        int movePixels = moveStep * 20;
        int prevIndex = segmentIndex - 1;

        {
            int dx = Math.abs(pathPoints[prevIndex].x - pathPoints[segmentIndex].x);
            int dy = Math.abs(pathPoints[prevIndex].y - pathPoints[segmentIndex].y);

            // Both coordinates are computed, but only the one on the longer axis is used; the
            // other is interpolated. Example: segment (0,0) to (100,40) with moveStep 2 moves 40
            // px in x, and y = 16, giving (40,16).
            int newX = pathPoints[prevIndex].x + (pathPoints[prevIndex].x < pathPoints[segmentIndex].x
                    ? movePixels : -movePixels);
            int newY = pathPoints[prevIndex].y + (pathPoints[prevIndex].y < pathPoints[segmentIndex].y
                    ? movePixels : -movePixels);

            // When dx equals dy, the x branch is taken.
            if (dx < dy) {

                //　X軸方向よりY軸方向への移動距離の方が大きい


                // The moving distance in the Y-axis direction is larger than the X-axis direction
                int x = interpolateX(pathPoints[prevIndex].x, pathPoints[prevIndex].y,
                        pathPoints[segmentIndex].x, pathPoints[segmentIndex].y,
                        newY);

                movedPoint = new Point(x, newY);


            } else {

                // The moving distance in the X axis direction is not smaller

                //　Y軸方向よりX軸方向への移動距離の方が大きい
                int y = interpolateY(pathPoints[prevIndex].x, pathPoints[prevIndex].y,
                        pathPoints[segmentIndex].x, pathPoints[segmentIndex].y,
                        newX);

                movedPoint = new Point(newX, y);

            }

        }

        return movedPoint;
    }

    /**
     *
     * Calculate the number of steps with chebyshev distance
     * @param fx from
     * @param fy from
     * @param tx to
     * @param ty to
     * @param divider step size
     * @return number of moves
     */
    private static int chebyshevSteps(int fx, int fy,
                                      int tx, int ty, int divider) {

        // Each axis is divided before taking the max, e.g. (0,0) to (45,10) with divider 20 gives
        // max(2,0) = 2.
        return Math.max(Math.abs(fx - tx) / divider, Math.abs(fy - ty) / divider);
    }

}
