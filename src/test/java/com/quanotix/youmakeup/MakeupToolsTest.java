package com.quanotix.youmakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The makeup and cosplay editors (tools 1-5 and 10), run from their buttons in MakeupStudio on a
 * photo with a face; results are read from the PNG the studio's save button writes.
 */
@RunWith(RobolectricTestRunner.class)
public class MakeupToolsTest {
    // The face stand-in puts a 300 x 375 face at (150, 187.5) in this 600 x 750 photo.
    private static final int W = 600, H = 750;
    /**
     * A single thread, so AsyncTasks finish in the order they were submitted.
     */
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();
    /**
     * Tasks submitted but not yet finished. settle waits for this to reach zero.
     */
    private static final AtomicInteger PENDING = new AtomicInteger();
    private MakeupStudio studio;
    private int[] original;

    @Test
    public void eyeLayersFitBothEyes() {
        open("PH_MAKEUP");
        click(R.id.eyeliner_button);
        assertEquals(View.VISIBLE, studio.findViewById(R.id.eyes_panel).getVisibility());
        // Shadow first: the eyelash chosen after it must still be fitted to the eyes.
        click(R.id.shadow_btn);
        cell(1);
        click(R.id.apply_button);           // back to the eye tools
        click(R.id.lashes_btn);
        cell(1);
        slide(100);
        click(R.id.apply_button);
        click(R.id.eyeball_btn);
        cell(1);
        click(R.id.button_done);
        Bitmap out = save();
        for (float u : new float[]{0.32f, 0.68f}) {
            assertTrue(count(out, face(u - 0.1f, 0.26f, u + 0.1f, 0.36f), DARK) > 10);
            assertTrue(changed(out, face(u - 0.1f, 0.22f, u + 0.1f, 0.32f)) > 300);
            assertTrue(count(out, face(u - 0.03f, 0.31f, u + 0.03f, 0.35f), BLUE) > 50);
        }
        assertEquals(0, changed(out, face(0.2f, 0.5f, 0.8f, 1f)));

        Dialog previews = previews();
        assertNotNull(image(previews, R.id.prev_image1));   // eyelash
        assertNotNull(image(previews, R.id.prev_image4));   // shadow
        assertNotNull(image(previews, R.id.prev_image5));   // eyeball
        assertNull(image(previews, R.id.prev_image3));      // no eyeliner chosen
    }

    @Test
    public void browCleaningShapeAndColour() {
        open("PH_MAKEUP");
        click(R.id.makeup_button);          // Eyebrow: the shape strip opens at once
        click(R.id.brow_clean_btn);
        slide(100);
        click(R.id.button_done);
        Bitmap out = save();
        // Forehead skin covers the natural brows.
        assertEquals(0, count(out, new Rect(186, 244, 276, 256), (c, o) -> Color.red(c) < 180));
        assertEquals(0, count(out, new Rect(324, 244, 414, 256), (c, o) -> Color.red(c) < 180));

        click(R.id.makeup_button);
        click(R.id.eyebrow_btn);
        cell(1);
        slide(100);
        click(R.id.eyebrow_color_btn);
        cell(7);                            // grey, at full strength
        slide(100);
        Bitmap fitted = save();
        click(R.id.fine_tune_btn);          // the pair follows a drag away from its handles
        drag(300, 350, 300, 365);
        Rect left = face(0.1f, 0f, 0.45f, 0.4f), right = face(0.55f, 0f, 0.9f, 0.4f);
        // The pair was dragged down 15 px, so the right brow's bottom now lies 15 rows below its
        // fitted bottom. `end` is its rightmost changed column, which the vertical drag did not
        // move.
        int end = 0, bottom = lastRow(fitted, right) + 15;
        for (int x = right.left; x < right.right; x++) {
            if (changed(fitted, new Rect(x, right.top, x + 1, right.bottom)) > 0) end = x;
        }
        drag(end, bottom, end + 20, bottom + 20);   // the right brow's handle scales that brow only
        click(R.id.button_done);
        out = save();
        // The left brow only moved with the pair; scaling the right brow left it unchanged.
        assertEquals(lastRow(fitted, left) + 15, lastRow(out, left), 2);
        assertTrue(lastRow(out, right) > bottom + 5);
        PixelTest grey = (c, o) -> Color.red(c) < 120 && Math.abs(Color.red(c) - Color.blue(c)) < 12;
        assertTrue(count(out, face(0.1f, 0.1f, 0.45f, 0.25f), grey) > 100);
        assertTrue(count(out, face(0.55f, 0.1f, 0.9f, 0.25f), grey) > 100);
        assertEquals(0, changed(out, face(0f, 0.3f, 1f, 1f)));

        assertEquals(400, image(previews(), R.id.prev_image6).getWidth());
    }

    @Test
    public void lipstickTeethAndBlush() {
        open("PH_MAKEUP");
        click(R.id.lips_button);            // Lipstick swatches
        cell(1);
        slide(100);
        Rect mouth = face(0.2f, 0.6f, 0.8f, 1.2f);
        int bottom = lastRow(save(), mouth);
        click(R.id.fine_tune_btn);          // the colour follows a drag
        drag(300, 360, 300, 370);
        click(R.id.teeth_white_btn);
        slide(100);
        click(R.id.button_done);
        click(R.id.eyebrow_button);         // Blusher Makeup
        cell(1);
        click(R.id.button_done);
        Bitmap out = save();
        // The drag went from 360 to 370, so the colour sits 10 rows lower.
        assertEquals(bottom + 10, lastRow(out, mouth), 2);
        int lip = out.getPixel(300, 508);
        assertTrue(Color.red(lip) > 180 && Color.green(lip) < 90);
        int teeth = out.getPixel(300, 488);
        // Teeth were drawn with green 160. Above 200 means they were whitened.
        assertTrue(Color.green(teeth) > 200 && Color.blue(teeth) > 190);
        for (float u : new float[]{0.26f, 0.74f}) {
            // Skin has red minus green of 40. Blush must push it past 80.
            assertTrue(count(out, face(u - 0.08f, 0.56f, u + 0.08f, 0.68f), (c, o) -> Color.red(c) - Color.green(c) > 80) > 100);
        }
        assertEquals(0, changed(out, face(0f, 0f, 1f, 0.45f)));

        Dialog previews = previews();
        ImageView lipstick = previews.findViewById(R.id.prev_image8);
        // The lipstick preview is tinted with swatch 1, the cell chosen above.
        assertEquals(Helpers.lipColors[1], ((LightingColorFilter) lipstick.getColorFilter()).getColorMultiply());
        assertNotNull(image(previews, R.id.prev_image7));
    }

    @Test
    public void hairStyleMovesAndTakesColour() {
        open("PH_COSPLAY");
        click(R.id.hair_button);            // Hair Salon: styles, fine tune on
        cell(1);
        click(R.id.button_done);
        Bitmap out = save();
        // Column 300 meets the skin oval at row 150. A first skin row near 180 means the hair
        // covers the skin down to there.
        PixelTest skin = (c, o) -> Color.red(c) > 150;
        int fringe = firstRow(out, 300, skin);
        assertEquals(180, fringe, 3);
        assertEquals(0, changed(out, face(0.2f, 0.3f, 0.8f, 1f)));

        click(R.id.hair_button);
        drag(300, 140.5f, 300, 180.5f);     // the move handle, above the nose bridge
        click(R.id.hair_color_btn);
        cell(10);                           // blue
        click(R.id.button_done);
        out = save();
        // The handle drag ran from 140.5 to 180.5, moving the style 40 rows.
        assertEquals(fringe + 40, firstRow(out, 300, skin), 2);
        int hair = out.getPixel(300, fringe);
        assertTrue(Color.blue(hair) > Color.red(hair) + 15);

        click(R.id.hair_button);
        click(R.id.hair_color_btn);
        slide(0);                           // hue bar at red
        click(R.id.button_done);
        Bitmap red = save();
        hair = red.getPixel(300, fringe);
        assertTrue(Color.red(hair) > Color.blue(hair) + 60);

        click(R.id.hair_button);
        drag(480, 200, 430, 240);           // a stroke in the hair, away from the handle, slims it
        click(R.id.button_done);
        assertTrue(differ(red, save()) > 1000);

        assertNotNull(image(previews(), R.id.prev_hair_image4));
    }

    @Test
    public void jewelsSitOnTheFaceAndCoversFrameIt() {
        open("PH_MAKEUP");
        click(R.id.hair_color_button);      // Jewelry row
        assertEquals(View.VISIBLE, studio.findViewById(R.id.jewel_row).getVisibility());
        click(R.id.ear_btn);
        cell(1);
        Rect[] ears = {face(-0.2f, 0.5f, 0.1f, 1.1f), face(0.9f, 0.5f, 1.2f, 1.1f)};
        Bitmap hung = save();
        drag(300, 150, 300, 170);           // fine tune is on: the pair follows
        click(R.id.button_done);            // the row is gone while a jewel bar is open
        click(R.id.hair_color_button);
        click(R.id.hairband_btn);
        cell(1);
        click(R.id.button_done);
        click(R.id.hair_color_button);
        click(R.id.neck_btn);
        cell(1);
        click(R.id.button_done);
        click(R.id.tab3);
        click(R.id.eyewear_button);         // glasses
        cell(1);
        click(R.id.button_done);
        Bitmap out = save();
        for (Rect ear : ears) {
            // The ears followed the 20 px drag from 150 to 170.
            assertEquals(lastRow(hung, ear) + 20, lastRow(out, ear), 2);
        }
        // This window covers rows 37 to 131, above the face on the blue ground.
        assertTrue(changed(out, face(0.2f, -0.4f, 0.8f, -0.15f)) > 2000);  // hairband above the brows
        assertTrue(changed(out, face(0.2f, 1.1f, 0.8f, 1.5f)) > 100);      // necklet below the chin
        assertTrue(count(out, face(0f, 0.2f, 1f, 0.45f), DARK) > 300);       // glasses on the eyes
        assertEquals(0, changed(out, face(0.2f, 0.5f, 0.8f, 1f)));
        assertEquals(0, changed(out, new Rect(0, 0, 40, 40)));

        click(R.id.cover_button);
        cell(1);
        click(R.id.button_done);
        // Every pixel of the 40 x 40 corner changes under the cover.
        assertEquals(1600, changed(save(), new Rect(0, 0, 40, 40)));
        click(R.id.cover_button);
        cell(0);                            // no cover
        click(R.id.button_done);
        assertEquals(0, changed(save(), new Rect(0, 0, 40, 40)));
    }

    @Test
    public void cosplayItemsAnchoredToEyesAndMouth() {
        open("PH_COSPLAY");
        click(R.id.costume_button);         // Photo Cosplay, eyes mask strip
        cell(1);
        click(R.id.lip_btn);
        cell(1);
        click(R.id.button_done);
        Bitmap out = save();
        PixelTest purple = (c, o) -> Color.blue(c) > Color.red(c) + 20 && Color.green(c) < Color.red(c);
        assertTrue(count(out, face(0.1f, 0.2f, 0.45f, 0.45f), purple) > 2000);
        assertTrue(count(out, face(0.55f, 0.2f, 0.9f, 0.45f), purple) > 2000);
        assertTrue(changed(out, face(0.35f, 0.72f, 0.65f, 0.86f)) > 500);
        assertEquals(0, changed(out, face(0f, 0.45f, 1f, 0.65f)));

        click(R.id.costume_button);         // remove the mask, then Cancel
        cell(0);
        click(R.id.button_cancel);
        // Cancel brings back the mask removed by choosing "none".
        assertEquals(0, differ(out, save()));
        click(R.id.costume_button);         // "none", then the cat mask takes the mask's place
        cell(0);
        cell(2);
        click(R.id.apply_button);
        click(R.id.button_done);
        PixelTest orange = (c, o) -> Color.red(c) > 200 && Color.blue(c) < 90;
        assertTrue(count(save(), face(0.1f, 0.2f, 0.45f, 0.45f), orange) > 2000);

        Dialog previews = previews();
        assertNotNull(image(previews, R.id.prev_hair_image1));
        assertNotNull(image(previews, R.id.prev_hair_image2));
        assertNull(image(previews, R.id.prev_hair_image3));
    }

    @Test
    public void checkKeepsCrossRestoresAndCancelRevertsEachTool() {
        open("PH_MAKEUP");
        click(R.id.eyeliner_button);
        click(R.id.lashes_btn);
        cell(1);
        click(R.id.apply_button);           // keeps the eyelash
        click(R.id.lashes_btn);
        cell(0);
        click(R.id.cancel_button);          // takes back "none"
        click(R.id.button_done);
        Bitmap kept = save();
        assertTrue(changed(kept, face(0.22f, 0.26f, 0.42f, 0.36f)) > 50);

        int[][] editors = {{R.id.eyeliner_button, R.id.eyeball_btn}, {R.id.makeup_button}, {R.id.lips_button},
          {R.id.eyebrow_button}, {R.id.eyes_button}, {R.id.hair_color_button, R.id.ear_btn}, {R.id.tab3, R.id.cover_button}};
        for (int[] editor : editors) {
            // Some editors open from a row or tab first. Each one is changed and then cancelled,
            // so the photo must still match `kept`.
            for (int id : editor) click(id);
            cell(1);
            click(R.id.button_cancel);
        }
        assertEquals(0, differ(kept, save()));
    }

    @Test
    public void fineTuneMovesTheEyePairAndZoomKeepsLayersOnThePhoto() {
        open("PH_MAKEUP");
        click(R.id.makeup_button);          // brow shape
        cell(1);
        click(R.id.button_done);
        click(R.id.eyebrow_button);         // blusher
        cell(1);
        click(R.id.button_done);
        click(R.id.eyes_button);            // hair
        cell(1);
        click(R.id.button_done);
        click(R.id.hair_color_button);
        click(R.id.hairband_btn);
        cell(1);
        click(R.id.button_done);
        click(R.id.eyeliner_button);
        click(R.id.lashes_btn);
        cell(1);
        Rect[] eyes = {face(0.15f, 0.25f, 0.45f, 0.5f), face(0.55f, 0.25f, 0.85f, 0.5f)};
        Bitmap fitted = save();
        click(R.id.fine_tune_btn);          // on: the left eyelash, grabbed away from its handles, takes the right one along
        drag(201, 311, 201, 341);
        click(R.id.fine_tune_btn);          // off: a drag moves nothing
        drag(201, 341, 201, 381);
        click(R.id.button_done);
        Bitmap before = save();
        for (Rect eye : eyes) {
            // Only the first drag of 30 moved the eyes. The 40 px drag with fine tune off added
            // nothing.
            assertEquals(lastRow(fitted, eye) + 30, lastRow(before, eye), 2);
        }

        pinch(300, 375, 1.6f);              // no editor open: the photo zooms, the layers stay on it
        // A small tolerance allows for resampling; layers that drifted off the photo would change
        // far more.
        assertTrue(differ(before, save()) < 50);
    }

    // ---- driving the studio as a user ----

    /** Home screen, then the studio on a new photo as the gallery opens it; waits for the face. */
    private void open(String coMode) {
        // AsyncTasks run one after another on a background thread, as AsyncTask.execute runs them,
        // counted so that settle can wait for them.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            // This is counted before the task is handed to the thread, so settle never sees zero
            // between submitting a task and starting it.
            PENDING.incrementAndGet();
            BACKGROUND.execute(() -> {
                try {
                    r.run();
                } finally {
                    PENDING.decrementAndGet();
                }
            });
        });
        Launch.home(true);
        // Both flags are set before the activity is built, so the studio is created with them
        // false.
        MakeupStudio.makeupFirstLoad = MakeupStudio.cosplayFirstLoad = false;
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
        Bitmap photo = facePhoto();
        original = new int[W * H];
        // This snapshot is the baseline that every count, changed and firstRow test compares
        // against.
        photo.getPixels(original, 0, W, 0, 0, W, H);
        // PNG is lossless, so untouched pixels decode to exactly `original`. That is why the
        // checks can expect zero changes.
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MakeupStudio.class)
          .putExtra("CoMode", coMode).putExtra("PhotoFile", file.getPath());
        // setup() takes the activity through create, start and resume before settling.
        studio = Robolectric.buildActivity(MakeupStudio.class, intent).setup().get();
        settle();
        assertTrue(studio.landmarksReady);
        click(R.id.tab2);                   // the makeup or cosplay tools
    }

    /** A face-like picture: skin oval on a blue ground, natural brows, lips and teeth. */
    private static Bitmap facePhoto() {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(120, 160, 210));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(225, 185, 160));
        c.drawOval(140, 150, 460, 600, p);
        p.setColor(Color.rgb(90, 60, 45));
        c.drawRect(186, 244, 276, 256, p);
        c.drawRect(324, 244, 414, 256, p);
        p.setColor(Color.rgb(190, 110, 110));
        c.drawOval(250, 458, 350, 510, p);
        p.setColor(Color.rgb(170, 160, 140));
        c.drawOval(266, 478, 334, 490, p);
        return b;
    }

    /** Taps a view the user can see. */
    private void click(int id) {
        View v = studio.findViewById(id);
        // A hidden view fails with its resource name, so a step never taps something the user
        // could not reach.
        assertTrue(studio.getResources().getResourceEntryName(id) + " is hidden", v.isShown());
        v.performClick();
        settle();
    }

    /** Taps cell i of the thumbnail strip. */
    private void cell(int i) {
        View v = ((ViewGroup) studio.findViewById(R.id.thumb_container)).getChildAt(i);
        assertTrue("the strip is hidden", v.isShown());
        v.performClick();
        settle();
    }

    /** Drags the slider from its far end to value and lets go. */
    private void slide(int value) {
        ViewGroup bar = (ViewGroup) studio.findViewById(R.id.slider_bar);
        View slider = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ProgressSlider) slider = bar.getChildAt(i);
        }
        // Target x on the padded track. With width 500 and paddings 20, value 100 gives 20 + 460 =
        // 480.
        float x = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) * value / 100f;
        // Starts from the opposite end of the track, so the move always crosses the bar and
        // reaches the value even when the slider already holds it. For 100 it goes from x = 0 to
        // the right end.
        float from = value > 50 ? 0 : slider.getWidth();
        float y = slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private MakeupView canvas() {
        ViewGroup box = (ViewGroup) studio.findViewById(R.id.canvas_container);
        for (int i = 0; i < box.getChildCount(); i++) {
            if (box.getChildAt(i) instanceof MakeupView) return (MakeupView) box.getChildAt(i);
        }
        throw new AssertionError("no canvas");
    }

    /** Window position of photo pixel (x, y). */
    private float[] window(float x, float y) {
        // Maps photo coordinates through the canvas matrix, then adds the canvas offset. The
        // activity dispatches touches in window coordinates, so drags stay on the same photo pixel
        // at any zoom.
        float[] p = {x, y};
        canvas().getPhotoMatrix().mapPoints(p);
        int[] loc = new int[2];
        canvas().getLocationInWindow(loc);
        return new float[]{p[0] + loc[0], p[1] + loc[1]};
    }

    private void touch(long down, int action, float[]... pts) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pts.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pts.length];
        for (int i = 0; i < pts.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids run 0..n-1 in the order the points are given. pinch relies on this when
            // it lifts pointer index 1.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pts[i][0];
            coords[i].y = pts[i][1];
        }
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pts.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        studio.dispatchTouchEvent(ev);
        ev.recycle();
        settle();
    }

    /** One finger from photo pixel (x0, y0) to (x1, y1). */
    private void drag(float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, window(x0, y0));
        // The midpoint move makes the drag pass through a point between the ends. All four events
        // share the down time t, so they form one gesture.
        touch(t, MotionEvent.ACTION_MOVE, window((x0 + x1) / 2, (y0 + y1) / 2));
        touch(t, MotionEvent.ACTION_MOVE, window(x1, y1));
        touch(t, MotionEvent.ACTION_UP, window(x1, y1));
    }

    /** Two fingers around photo pixel (x, y), spread apart by factor. */
    private void pinch(float x, float y, float factor) {
        long t = SystemClock.uptimeMillis();
        float[] a = window(x - 50, y), b = window(x + 50, y);
        // Each finger starts 50 px from the centre and moves out by factor around c, horizontally
        // only. With 1.6, a gap of 100 becomes 160 at the same zoom.
        float[] c = window(x, y), a2 = {c[0] - (c[0] - a[0]) * factor, a[1]}, b2 = {c[0] + (b[0] - c[0]) * factor, b[1]};
        touch(t, MotionEvent.ACTION_DOWN, a);
        // Pointer index 1 goes in the action bits so that the second finger is the one that goes
        // down and later comes up.
        touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, b);
        touch(t, MotionEvent.ACTION_MOVE, a2, b2);
        touch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a2, b2);
        touch(t, MotionEvent.ACTION_UP, a2);
    }

    /** Zooms in, which shows the Preview button (a look's load is the other way), and opens it. */
    private Dialog previews() {
        // This zooms the photo first because the Preview button shows only while zoomed.
        pinch(300, 375, 1.2f);
        click(R.id.button_preview);
        return ShadowDialog.getLatestDialog();
    }

    /** First row of column x whose pixel passes t, -1 when none. */
    private int firstRow(Bitmap b, int x, PixelTest t) {
        for (int y = 0; y < H; y++) {
            if (t.is(b.getPixel(x, y), original[y * W + x])) return y;
        }
        return -1;
    }

    /** Last row of r holding a changed pixel. */
    private int lastRow(Bitmap b, Rect r) {
        // Scans bottom-up and clips to the photo. Returns -1 when no row in r has changed.
        for (int y = Math.min(H, r.bottom) - 1; y >= Math.max(0, r.top); y--) {
            if (changed(b, new Rect(r.left, y, r.right, y + 1)) > 0) return y;
        }
        return -1;
    }

    /** Pixels that differ between two saved photos. */
    private static int differ(Bitmap a, Bitmap b) {
        int n = 0;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // This compares two saved images with each other, not with `original`.
                if (CHANGED.is(a.getPixel(x, y), b.getPixel(x, y))) n++;
            }
        }
        return n;
    }

    private Bitmap save() {
        click(R.id.button_save);
        try {
            byte[] png = Files.readAllBytes(new File(studio.savedPath).toPath());
            return BitmapFactory.decodeByteArray(png, 0, png.length);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static Bitmap image(Dialog d, int id) {
        BitmapDrawable dr = (BitmapDrawable) ((ImageView) d.findViewById(id)).getDrawable();
        return dr == null ? null : dr.getBitmap();
    }

    /** Photo rect of a face-relative box (u, v in face widths and heights from its top left). */
    private static Rect face(float u0, float v0, float u1, float v1) {
        // The face box is 300 x 375 at (150, 187.5). For example, face(0.2f, 0.5f, 0.8f, 1f) is
        // (210, 375, 390, 562).
        return new Rect((int) (150 + u0 * 300), (int) (187.5f + v0 * 375), (int) (150 + u1 * 300), (int) (187.5f + v1 * 375));
    }

    private interface PixelTest {
        boolean is(int color, int orig);
    }

    private static final PixelTest DARK = (c, o) -> Color.red(c) + Color.green(c) + Color.blue(c) < 200;
    private static final PixelTest BLUE = (c, o) -> Color.blue(c) > Color.red(c) + 20;
    /**
     * This is the sum of channel differences, and only a total above 24 counts. A shift of (10,
     * 10, 5) counts; (8, 8, 8) does not.
     */
    private static final PixelTest CHANGED = (c, o) -> Math.abs(Color.red(c) - Color.red(o))
      + Math.abs(Color.green(c) - Color.green(o)) + Math.abs(Color.blue(c) - Color.blue(o)) > 24;

    /** Pixels of r (clipped to the photo) that pass t. */
    private int count(Bitmap b, Rect r, PixelTest t) {
        int n = 0;
        // Clips r to the photo, so face boxes that reach past the face or the edges stay in range.
        for (int y = Math.max(0, r.top); y < Math.min(H, r.bottom); y++) {
            for (int x = Math.max(0, r.left); x < Math.min(W, r.right); x++) {
                if (t.is(b.getPixel(x, y), original[y * W + x])) n++;
            }
        }
        return n;
    }

    private int changed(Bitmap b, Rect r) {
        return count(b, r, CHANGED);
    }

    /** Runs the main looper until it and the background tasks are idle (10 s at most). */
    private static void settle() {
        int quiet = 0;
        for (int i = 0; i < 500 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            boolean idle = PENDING.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            if (!idle) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
