/*
 * Tests PathRouter's static routines inside a square frame from 0 to 1000; the helpers pass the
 * frame as top, bottom, left, right. Expected points are worked by hand from straight lines and
 * reflections.
 */
package com.selvalin.usastudio.mosshotassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 経路の計算（ジョブ 23）。枠は上 0・下 1000・左 0・右 1000。
 */
@RunWith(RobolectricTestRunner.class)
public class PathRouterTest {

    private static Point start(int sx, int sy, int tx, int ty) {
        return PathRouter.findStartPoint(sx, sy, tx, ty, 0, 1000, 0, 1000);
    }

    private static Point[] path(int sx, int sy, int tx, int ty, int count, int[] bx, int[] by) {
        return PathRouter.computePath(sx, sy, tx, ty, count, 0, 1000, 0, 1000, bx, by, 100);
    }

    @Test
    public void findStartPointHitsEachSideOfTheFrame() {
        assertEquals(new Point(1000, 500), start(500, 500, 600, 500));
        assertEquals(new Point(0, 500), start(500, 500, 400, 500));
        assertEquals(new Point(500, 1000), start(500, 500, 500, 600));
        // From (500,500) through (510,400) the line moves 10 right per 100 up, so it reaches y 0
        // at x 550.
        assertEquals(new Point(550, 0), start(500, 500, 510, 400));
        // From (100,100) the line needs 20 of its 50 downward step to reach the bottom at 120, so
        // x gains 40 and lands at 140.
        assertEquals(new Point(140, 120), PathRouter.findStartPoint(100, 100, 200, 150, 0, 120, 0, 1000));
    }

    @Test
    public void computePathWithoutBlocksReflectsAtTheFrame() {
        Point[] p = path(500, 600, 600, 500, 3, new int[0], new int[0]);
        assertEquals(new Point(500, 600), p[0]);
        // The line runs up-right to the right edge at (1000,100); x then reverses and 100 more up
        // meets the top at (900,0).
        assertEquals(new Point(1000, 100), p[1]);
        assertEquals(new Point(900, 0), p[2]);

        // 角に当たると両方向とも折り返す
        Point[] corner = path(500, 500, 600, 400, 3, new int[0], new int[0]);
        assertEquals(new Point(1000, 0), corner[1]);
        assertEquals(new Point(0, 1000), corner[2]);
    }

    @Test
    public void computePathStopsAtABlockAndReflects() {
        Point[] p = path(500, 600, 600, 500, 3, new int[]{700}, new int[]{350});
        // The same shot meets the block at (700,400), reverses in x and runs up-left to (300,0).
        assertEquals(new Point(700, 400), p[1]);
        assertEquals(new Point(300, 0), p[2]);
    }

    @Test
    public void findPointAlongPathInsideAndPastTheEnd() {
        Point[] p = {new Point(0, 0), new Point(100, 40)};
        // (40,16) is two fifths of the segment; index 5 is its end and 6 lies past it.
        assertEquals(new Point(40, 16), PathRouter.findPointAlongPath(p, 2));
        assertEquals(new Point(100, 40), PathRouter.findPointAlongPath(p, 5));
        assertNull(PathRouter.findPointAlongPath(p, 6));

        Point[] bent = {new Point(0, 0), new Point(100, 0), new Point(100, 100)};
        // Index 7 goes past the corner at (100,0) by two fifths of the second 100-long segment.
        assertEquals(new Point(100, 40), PathRouter.findPointAlongPath(bent, 7));
    }
}
