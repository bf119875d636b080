/*
 * Opens a generated face photo in MakeupStudio through an intent, waits until landmarksReady,
 * switches to the beauty tab and keeps the photo's starting pixels in before. Each test then
 * presses buttons, moves the slider or drags on the screen, and checks the displayed bitmap
 * against before using coarse measures: channel means, warmth, roughness, distinct colours or
 * exact pixels. Every UI action is followed by settle(), so results are read only after the main
 * looper and the AsyncTask pool are idle. Most tests end with cancelRestores(), which requires
 * Cancel to bring back every pixel of before exactly.
 */
package com.quanotix.youmakeup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/** Beauty (tool 15), filter (tool 16) and effect (tool 11) jobs on a face photo, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class BeautyToolsTest {
    /**
     * Fill colours of face(): the skin oval, the background and the blemish; tests match pixels
     * against them with near(), not equality.
     */
    private static final int SKIN = 0xFFE0AC8C, BACK = 0xFF5078A0, SPOT = 0xFF6A4030;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MakeupStudio studio;
    private MakeupView view;
    /**
     * Pixels of the photo just after the beauty tab opens; every assertion measures change against
     * this baseline.
     */
    private int[] before;

    @Before
    public void openPhoto() throws Exception {
        AppMain home = Launch.home(true).get();
        File file = tmp.newFile("face.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the file keeps the drawn colours exactly; the quality argument
            // is ignored for PNG.
            face().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent in = new Intent(home, MakeupStudio.class).putExtra("CoMode", "PH_MAKEUP").putExtra("PhotoFile", file.getPath());
        studio = Robolectric.buildActivity(MakeupStudio.class, in).setup().get();
        // landmarksReady is read only after settle(), so any queued looper or background work has
        // finished first.
        settle();
        assertTrue(studio.landmarksReady);
        click(R.id.tab4);                   // the beauty tools
        // Takes the container's first child as the MakeupView; the cast fails if the layout puts
        // anything else first.
        view = (MakeupView) ((ViewGroup) studio.findViewById(R.id.canvas_container)).getChildAt(0);
        before = pixels();
    }

    /** 300x400: flat background, a textured skin oval where the face stand-in looks, eyes, mouth and a spot. */
    private static Bitmap face() {
        Bitmap b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(BACK);
        Paint p = new Paint();
        p.setColor(SKIN);
        // Drawn without antialiasing, so the oval's pixels equal SKIN exactly, and the loop below
        // can find them by equality.
        c.drawOval(new RectF(75, 106, 225, 294), p);
        int[] px = new int[300 * 400];
        b.getPixels(px, 0, 300, 0, 0, 300, 400);
        Random rnd = new Random(7);
        for (int i = 0; i < px.length; i++) {
            // Adds the same offset to R, G and B through 0x10101: (0..6 - 3) * 6 gives -18..18.
            // Green 172 becomes 154..190, and red 224 + 18 = 242 cannot carry into alpha. Seed 7
            // makes the texture the same in every run, and it gives rough() something to smooth.
            if (px[i] == SKIN) px[i] += (rnd.nextInt(7) - 3) * 6 * 0x10101;
        }
        b.setPixels(px, 0, 300, 0, 0, 300, 400);
        // Eyes, mouth and spot are drawn after setPixels, so they carry no noise.
        p.setColor(0xFF302020);
        c.drawOval(new RectF(114, 163, 132, 173), p);
        c.drawOval(new RectF(168, 163, 186, 173), p);
        p.setColor(0xFFC03040);
        c.drawOval(new RectF(125, 246, 175, 262), p);
        p.setColor(SPOT);
        c.drawCircle(120, 224, 5, p);
        return b;
    }

    // ---- Beauty (tool 15) ----

    @Test
    public void smoothSoftensSkinAndCancelRestores() {
        click(R.id.smooth_button);
        int at30 = rough(pixels());
        // The first tap must cut roughness by at least 10%, and the full slider must cut it by a
        // further 30%.
        assertTrue(at30 < rough(before) * 0.9);
        slide(100);
        assertTrue(rough(pixels()) < at30 * 0.7);
        cancelRestores();
    }

    @Test
    public void whiteningLightensAndDoneKeeps() {
        click(R.id.clear_button);
        slide(80);
        int[] white = pixels();
        // Whitening must raise the mean red channel by more than 20 of 255.
        assertTrue(mean(white, 16) > mean(before, 16) + 20);
        click(R.id.button_done);
        // Done must keep the previewed result pixel for pixel.
        assertArrayEquals(white, pixels());
    }

    @Test
    public void toneSwatchWarmsSkin() {
        studio.enterEditor(15, 3);          // the swatch bar: no button of the app opens it
        settle();
        ViewGroup row = studio.findViewById(R.id.thumb_container);
        // One swatch per entry of Helpers.beautyColors.
        assertEquals(Helpers.beautyColors.length, row.getChildCount());
        row.getChildAt(2).performClick();
        settle();
        int warmer = warmth(pixels());
        assertTrue(warmer > warmth(before) + 3);
        row.getChildAt(6).performClick();   // a darker swatch: a deeper tone
        settle();
        assertTrue(warmth(pixels()) > warmer + 3);
        cancelRestores();
    }

    @Test
    public void faceShapeSlimsCheeks() {
        click(R.id.tool_shape);
        slide(80);
        // Fewer than before minus 500 pixels may still be within 30 of SKIN, so the oval must lose
        // skin area.
        assertTrue(count(pixels(), SKIN) < count(before, SKIN) - 500);
        cancelRestores();
    }

    @Test
    public void slimmingDragPushesTheFaceEdge() {
        click(R.id.shrink_button);
        ImageView hint = studio.findViewById(R.id.main_hint2);
        // The help image is shown before any touch and must be gone after the first drag.
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(R.drawable.help_slim, shadowOf(hint.getDrawable()).getCreatedFromResId());
        // At row 200, the oval's widest row, x = 85 lies 10 px inside the left edge at 75.
        // Dragging right to 105 must push the edge past it, leaving background there.
        assertTrue(near(before[200 * 300 + 85], SKIN));
        drag(85, 200, 105, 200);
        assertTrue(near(pixels()[200 * 300 + 85], BACK));
        assertEquals(View.GONE, hint.getVisibility());
        cancelRestores();
    }

    @Test
    public void blemishDragHealsTheSpot() {
        click(R.id.blemish_button);
        ImageView hint = studio.findViewById(R.id.main_hint2);
        assertEquals(R.drawable.help_blemish, shadowOf(hint.getDrawable()).getCreatedFromResId());
        slide(0);                           // the smallest brush, 30 px on screen
        // The drag starts on plain skin and ends on the spot at (120, 224); afterwards that pixel
        // must be within 30 of SKIN.
        drag(180, 224, 120, 224);
        int[] healed = pixels();
        assertTrue(near(before[224 * 300 + 120], SPOT));
        assertTrue(near(healed[224 * 300 + 120], SKIN));
        // 15 screen pixels is the brush radius; mapRadius(1) is the screen length of one photo
        // pixel. At a scale of 2, r = 7.5 and rows 233 to 238 below the spot must stay identical,
        // so the healing stays inside the brush.
        float r = 15 / view.getPhotoMatrix().mapRadius(1);
        for (int y = (int) (224 + r * 1.2f); y < 224 + r * 2; y++) {
            assertEquals(before[y * 300 + 120], healed[y * 300 + 120]);
        }
        cancelRestores();
    }

    // ---- Filters (tool 16) ----

    @Test
    public void skinFilterTintsByTheSlider() {
        click(R.id.eyesize_button);
        ViewGroup row = studio.findViewById(R.id.thumb_container);
        row.getChildAt(1).performClick();   // Warm
        settle();
        int half = warmth(pixels());
        // The tap alone must warm the photo by more than 5, and the full slider must warm it by
        // more than 5 again.
        assertTrue(half > warmth(before) + 5);
        slide(100);
        assertTrue(warmth(pixels()) > half + 5);
        cancelRestores();
    }

    @Test
    public void curveFilterBrightens() {
        click(R.id.adjust_button);
        ViewGroup row = studio.findViewById(R.id.thumb_container);
        row.getChildAt(1).performClick();   // Bright
        settle();
        // Brightness is measured on the green channel.
        int half = mean(pixels(), 8);
        assertTrue(half > mean(before, 8) + 5);
        slide(100);
        assertTrue(mean(pixels(), 8) > half + 5);
        cancelRestores();
    }

    @Test
    public void skinRetouchSmoothsSkin() {
        studio.enterEditor(16, -1);         // the filter row: no button of the app opens it
        settle();
        click(R.id.texel_filter_btn);
        int at30 = rough(pixels());
        assertTrue(at30 < rough(before) * 0.9);
        slide(100);
        assertTrue(rough(pixels()) < at30 * 0.8);
        cancelRestores();
    }

    // ---- Effects (tool 11) ----

    @Test
    public void effectsPosterizePaintAndDisplace() {
        studio.enterEditor(11, -1);         // the effect row: no button of the app opens it
        settle();
        click(R.id.posterize_btn);
        // Posterize must leave fewer than half as many distinct ARGB values.
        assertTrue(colours(pixels()) < colours(before) / 2);
        click(R.id.oil_paint_btn);
        // Oil paint must cut roughness below 70% of the original photo's.
        assertTrue(rough(pixels()) < rough(before) * 0.7);
        click(R.id.displace_btn);
        int[] moved = pixels();
        Set<Integer> old = new HashSet<>();
        for (int c : before) old.add(c);
        int changed = 0;
        for (int i = 0; i < moved.length; i++) {
            // Every colour after displacement must already occur somewhere in before, and more
            // than 2000 pixels must differ from their place in before.
            assertTrue(old.contains(moved[i]));
            if (moved[i] != before[i]) changed++;
        }
        assertTrue(changed > 2000);
        cancelRestores();
    }

    private void cancelRestores() {
        click(R.id.button_cancel);
        assertArrayEquals(before, pixels());
    }

    // ---- helpers ----

    /** Taps a view the user can see. */
    private void click(int id) {
        View v = studio.findViewById(id);
        // performClick also works on hidden views, so this check makes a test fail instead of
        // pressing a button the user cannot reach.
        assertTrue(studio.getResources().getResourceEntryName(id) + " is hidden", v.isShown());
        v.performClick();
        settle();
    }

    private int[] pixels() {
        int[] px = new int[300 * 400];
        // Reads the view's bitmap directly; 300x400 must match the size built by face().
        view.photo.getPixels(px, 0, 300, 0, 0, 300, 400);
        return px;
    }

    /** Mean of the channel at shift (16 red, 8 green, 0 blue) over the photo. */
    private static int mean(int[] px, int shift) {
        long s = 0;
        // Alpha 0xFF makes the ints negative and >> sign-extends, but & 255 keeps just the
        // channel, e.g. SKIN >> 16 & 255 = 224.
        for (int c : px) s += c >> shift & 255;
        return (int) (s / px.length);
    }

    private static int warmth(int[] px) {
        // Mean red minus mean blue: 224 - 140 = 84 for SKIN, 80 - 160 = -80 for BACK.
        return mean(px, 16) - mean(px, 0);
    }

    private static boolean near(int a, int b) {
        // k = 0, 8, 16 compares blue, green and red and ignores alpha. A tolerance of 30 per
        // channel covers the ±18 skin noise.
        for (int k = 0; k < 24; k += 8) {
            if (Math.abs((a >> k & 255) - (b >> k & 255)) > 30) return false;
        }
        return true;
    }

    private static int count(int[] px, int colour) {
        int n = 0;
        for (int c : px) if (near(c, colour)) n++;
        return n;
    }

    /**
     * Counts exact ARGB values, so even a one-step difference counts as a new colour.
     */
    private static int colours(int[] px) {
        Set<Integer> set = new HashSet<>();
        for (int c : px) set.add(c);
        return set.size();
    }

    /** Sum of green steps between neighbours inside the face, between the eyes and the mouth. */
    private static int rough(int[] px) {
        int s = 0;
        // Rows 185..239 and columns 100..200 lie inside the oval, below the eyes (bottom 173) and
        // above the mouth (top 246). The region still contains the spot at (120, 224).
        for (int y = 185; y < 240; y++) {
            for (int x = 100; x < 200; x++) {
                s += Math.abs((px[y * 300 + x] >> 8 & 255) - (px[y * 300 + x + 1] >> 8 & 255));
            }
        }
        return s;
    }

    /** Drags the intensity slider to value (a tap there) and lets it apply. */
    private void slide(int value) {
        ViewGroup bar = studio.findViewById(R.id.slider_bar);
        ProgressSlider s = null;
        // The last ProgressSlider child wins; if there is none, s stays null and the next line
        // throws.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ProgressSlider) s = (ProgressSlider) bar.getChildAt(i);
        }
        // Maps 0..100 linearly across the padded track: with width 500 and padding 20 on each
        // side, value 80 gives 20 + 460 * 0.8 = 388.
        float x = s.getPaddingLeft() + (s.getWidth() - s.getPaddingLeft() - s.getPaddingRight()) * value / 100f;
        float y = s.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The tap must land exactly on the requested progress, or the test stops here.
        assertEquals(value, s.getProgress());
        settle();
    }

    /** A one-finger drag on the screen between two photo points. */
    private void drag(float x0, float y0, float x1, float y1) {
        float[] p = {x0, y0, x1, y1};
        // Photo coordinates become view coordinates through the photo matrix; the view's window
        // offset is added because events go to the activity.
        view.getPhotoMatrix().mapPoints(p);
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        long t = SystemClock.uptimeMillis();
        studio.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0] + loc[0], p[1] + loc[1], 0));
        // Four moves at 25%, 50%, 75% and 100% of the way, 20 ms apart, then the lift at the end
        // point.
        for (int i = 1; i <= 4; i++) {
            studio.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                p[0] + (p[2] - p[0]) * i / 4 + loc[0], p[1] + (p[3] - p[1]) * i / 4 + loc[1], 0));
        }
        studio.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, p[2] + loc[0], p[3] + loc[1], 0));
        settle();
    }

    /** Runs the main looper and background tasks until both stay idle (at most ~10 s). */
    private static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Up to 500 rounds of 20 ms, about 10 s. It stops after three rounds in a row with no
        // active or queued pool task; any busy round resets calm to 0.
        for (int i = 0, calm = 0; i < 500 && calm < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            calm = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? calm + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs callbacks that the final task posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
