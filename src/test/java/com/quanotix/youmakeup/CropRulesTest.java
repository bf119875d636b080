/*
 * Exercises CropOverlay directly, without a view: the rect kept inside its bounds, corner drags
 * with and without an aspect lock, a move-only mode, mapping rect and bounds between matrices, and
 * the dimmed, framed and gridded drawing. It also checks that MCropView's hue matrix leaves greys
 * grey, and that ZoomImageView fits a bitmap once it has a size before applying the user's
 * displayMatrix. Each drag is a single down, move and up, so the whole offset arrives in one move.
 */
package com.quanotix.youmakeup;

import static com.quanotix.youmakeup.PhotoCropTest.assertRect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CropOverlay's rules (bounds, aspect lock, transform, drawing), ZoomImageView's matrices and MCropView's hue turn. */
@RunWith(RobolectricTestRunner.class)
public class CropRulesTest {

    /**
     * Bounds 300x400 and a 200x100 rect. With setAspectLocked(false, false) the rect only moves,
     * as the second test shows.
     */
    private static CropOverlay overlay(boolean locked) {
        CropOverlay o = new CropOverlay();
        o.init(0, false, true);
        o.setBounds(0, 0, 300, 400);
        o.setCropRect(50, 50, 250, 150);   // 2:1
        o.setAspectLocked(true, locked);
        return o;
    }

    private static void drag(CropOverlay o, float x, float y, float toX, float toY) {
        o.onTouchDown(x, y);
        o.onTouchMove(toX, toY);
        o.onTouchUp();
    }

    @Test
    public void rectStaysInsideTheBounds() {
        CropOverlay o = overlay(false);
        // Clipped side by side: left -50 becomes 0 and bottom 500 becomes 400.
        o.setCropRect(-50, 100, 200, 500);
        assertRect(new RectF(0, 100, 200, 400), o.getRect());
        o.setCropRect(400, 500, 450, 600);   // wholly outside: the whole photo
        assertRect(new RectF(0, 0, 300, 400), o.getRect());
        o.setCropRect(50, 50, 150, 150);
        // An offset of (400, -200) would place the rect at 450..550 by -150..-50. It is clamped
        // into the corner at its 100x100 size.
        drag(o, 100, 100, 500, -100);   // moved into the top-right corner, size kept
        assertRect(new RectF(200, 0, 300, 100), o.getRect());
        // (200, 100) is the rect's bottom-left corner. The left side stops at 0, and 390 is still
        // inside the bounds.
        drag(o, 200, 100, -100, 390);   // bottom-left corner out to the bounds
        assertRect(new RectF(0, 0, 300, 390), o.getRect());
        // Dragging the top-right corner to (20, 380) would leave a 20x10 rect, which is refused.
        drag(o, 300, 0, 20, 380);   // smaller than the least size: left as it was
        assertRect(new RectF(0, 0, 300, 390), o.getRect());
        o.getRect().offset(10, 10);   // a copy: the caller maps it in place
        assertRect(new RectF(0, 0, 300, 390), o.getRect());
    }

    @Test
    public void lockedCornerKeepsTheAspectFreeCornerDoesNotAndUnresizableOnlyMoves() {
        CropOverlay locked = overlay(true);
        // A free drag would give 240x250. Locked at 2:1, the rect fits inside that as 240x120, so
        // the bottom becomes 170.
        drag(locked, 250, 150, 290, 300);
        assertRect(new RectF(50, 50, 290, 170), locked.getRect());   // 2:1 kept inside the dragged corner
        // A free drag would give 290x70. Locked, the height of 70 limits the width to 140, so the
        // left side becomes 290 - 140 = 150.
        drag(locked, 50, 50, 0, 100);
        assertRect(new RectF(150, 100, 290, 170), locked.getRect());
        CropOverlay free = overlay(false);
        drag(free, 250, 150, 290, 300);
        assertRect(new RectF(50, 50, 290, 300), free.getRect());
        CropOverlay fixed = overlay(false);
        fixed.setAspectLocked(false, false);
        // The move keeps the size: each side shifts by (10, 10).
        drag(fixed, 245, 145, 255, 155);   // at a corner, but it only moves
        assertRect(new RectF(60, 60, 260, 160), fixed.getRect());
        drag(fixed, 10, 300, 100, 100);   // outside the rect: nothing
        assertRect(new RectF(60, 60, 260, 160), fixed.getRect());
    }

    @Test
    public void transformMovesRectAndBoundsFromOldMatrixToNew() {
        CropOverlay o = overlay(false);
        Matrix old = new Matrix();
        old.setTranslate(10, 0);
        Matrix zoom = new Matrix();
        zoom.setScale(2, 2);
        // The rect goes through the inverse of old, then zoom: (50 - 10) * 2 = 80 and (250 - 10) *
        // 2 = 480. The bounds map the same way to (-20, 0) - (580, 800).
        o.transform(old, zoom);
        assertRect(new RectF(80, 100, 480, 300), o.getRect());
        // A +620 shift stops where the right side meets 580, keeping the width of 400.
        drag(o, 280, 200, 900, 200);   // the bounds moved too: (-20, 0) - (580, 800)
        assertRect(new RectF(180, 100, 580, 300), o.getRect());
    }

    @Test
    public void hueTurnKeepsGreyGrey() {
        float[] m = new MCropView(RuntimeEnvironment.getApplication()).hueMatrix(90).getArray();
        for (int row = 0; row < 3; row++) {
            // The R, G and B coefficients of each row sum to 1, so an input with R = G = B gives
            // equal outputs, apart from the offset column.
            assertEquals(1, m[row * 5] + m[row * 5 + 1] + m[row * 5 + 2], 0.01);
        }
    }

    @Test
    public void drawsDimmedOutsideFrameGridAndCornerHandles() {
        Bitmap screen = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(screen);
        c.drawColor(Color.GRAY);
        CropOverlay o = new CropOverlay();
        o.init(0, false, true);
        o.setFrameVisible(true, true);
        o.setBounds(0, 0, 300, 300);
        o.setCropRect(60, 60, 240, 240);
        o.setGridVisible(true);
        o.setHandlesVisible(true);
        Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        Bitmap blue = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        o.setCornerBitmaps(red, blue);
        o.draw(c);
        // Grey's red 0x88 must drop below 0x60 outside the rect.
        assertTrue(Color.red(screen.getPixel(20, 150)) < 0x60);        // dimmed outside
        assertEquals(Color.GRAY, screen.getPixel(150, 200));            // untouched inside
        assertEquals(Color.WHITE, screen.getPixel(60, 150));            // frame
        // x = 120 is 60 + 180 / 3, the first vertical third line.
        assertTrue(Color.red(screen.getPixel(120, 200)) > 0xA0);        // grid line at a third
        assertEquals(Color.RED, screen.getPixel(240, 240));             // scale handle
        assertEquals(Color.BLUE, screen.getPixel(240, 60));             // the other handle
    }

    @Test
    public void zoomViewFitsThenAppliesTheUserMatrixOnTop() {
        // An array, because the anonymous class can only capture an effectively final local.
        final int[] layouts = {0};
        ZoomImageView v = new ZoomImageView(RuntimeEnvironment.getApplication()) {
            @Override
            public void layoutImage() {
                layouts[0]++;
            }
        };
        v.loadBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), true);
        assertEquals(0, layouts[0]);   // waits for a size
        v.layout(0, 0, 400, 400);
        assertEquals(1, layouts[0]);
        // 200x100 scaled by 2 fills 400x200, with (400 - 200) / 2 = 100 above.
        assertMaps(v.getPhotoMatrix(), 0, 0, 0, 100);   // twice as large, centred top to bottom
        assertMaps(v.getPhotoMatrix(), 200, 100, 400, 300);

        // Around (200, 200), the fitted point (0, 100) goes to (200 + 2 * -200, 200 + 2 * -100) =
        // (-200, 0).
        v.displayMatrix.postScale(2, 2, 200, 200);
        assertEquals(2, v.getScale(), 1e-4);
        assertMaps(v.getPhotoMatrix(), 0, 0, -200, 0);   // fit first, then the user's zoom
        // The view already has a size, so layout runs at once. 100x100 fits at scale 4 from (0,
        // 0), which the kept zoom sends to (-200, -200).
        v.loadBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), false);
        assertEquals(2, layouts[0]);
        assertMaps(v.getPhotoMatrix(), 0, 0, -200, -200);   // the user's zoom kept
        v.resetMatrix(true, true);
        assertEquals(1, v.getScale(), 1e-4);
        // With the user matrix reset, only the fit remains: scale 4, so (100, 100) maps to (400,
        // 400).
        assertMaps(v.getPhotoMatrix(), 100, 100, 400, 400);
    }

    private static void assertMaps(Matrix m, float x, float y, float toX, float toY) {
        float[] p = {x, y};
        m.mapPoints(p);
        assertEquals(toX, p[0], 0.01);
        assertEquals(toY, p[1], 0.01);
    }
}
