/*
 * Drives the crop screen under Robolectric with real touch events, button clicks and activity
 * results, then checks the working bitmap, the photo's place in the view, the crop frame and the
 * PNG written on Next. Each test opens the screen through open, which clears MCropView.instance
 * and polls until the view holds a bitmap. The photos come from quads, whose four coloured
 * quarters let single pixel checks tell rotations and flips apart. drag turns view coordinates
 * into window coordinates before dispatching, while pinch takes window coordinates as they are.
 * fromGallery keeps the gallery activity in a field so that a test can hand the crop result back
 * to it.
 */
package com.quanotix.youmakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The crop screen's jobs, run through PhotoCrop as the gallery starts it. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCropTest {
    /**
     * Opaque colours that quads paints; assertColor allows each RGB channel to be 40 off, which
     * absorbs JPEG and scaling error.
     */
    static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE, YELLOW = Color.YELLOW;
    /**
     * Holds photos passed by path or URI; JUnit removes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void galleryPhotoLoadsUprightFittedWithRectASixthIn() throws Exception {
        // 1600x1200 stored sideways with EXIF "rotate 90": fitted into 1200x1500, then turned upright.
        File jpeg = save(new File(AppMain.appFolder, "side.jpg"), quads(1600, 1200), Bitmap.CompressFormat.JPEG);
        // The orientation tag is written into the JPEG after it is saved; saveAttributes rewrites
        // the file with the tag.
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        // fromGallery taps the first grid item, which this test expects to be side.jpg.
        open(fromGallery().intent);
        MCropView view = MCropView.instance;
        // Fitting 1600x1200 into 1200x1500 scales by min(1200/1600, 1500/1200) = 0.75, giving
        // 1200x900, which becomes 900x1200 once turned upright.
        assertEquals(900, view.bitmap.getWidth());
        assertEquals(1200, view.bitmap.getHeight());
        assertColor(BLUE, view.bitmap.getPixel(20, 20));   // stored bottom-left is upright top-left
        // Turning 90 degrees clockwise brings the stored top-left red quarter to the upright
        // top-right.
        assertColor(RED, view.bitmap.getPixel(880, 20));
        RectF shown = view.getPhotoRect();
        // The shown photo fills the view's full height and is centred across it, to within half a
        // pixel.
        assertEquals(view.getHeight(), shown.height(), 0.5);
        assertEquals(view.getWidth() / 2f, shown.centerX(), 0.5);
        // A sixth of each side in photo pixels: 900 / 6 = 150 and 1200 / 6 = 200 from the left and
        // top, so the right edge is 750 and the bottom is 1000.
        assertRect(new Rect(150, 200, 750, 1000), view.getCropRect());
    }

    @Test
    public void modeButtonsShapeTheRect() throws Exception {
        PhotoCrop crop = open(photoIntent(quads(600, 800)));
        RectF photo = new RectF(MCropView.instance.getPhotoRect());
        int[] buttons = {R.id.btn_1_1, R.id.btn_3_4, R.id.btn_4_6, R.id.btn_original};
        // Original keeps the photo's own aspect, 600 / 800 = 0.75, the same value 3:4 gives; 4:6
        // is checked as 2/3.
        float[] aspects = {1, 3 / 4f, 2 / 3f, 600 / 800f};
        for (int i = 0; i < 4; i++) {
            crop.findViewById(buttons[i]).performClick();
            RectF r = rect();
            assertEquals(aspects[i], r.width() / r.height(), 0.01);
            // Every mode keeps the frame inside the photo as it is shown on screen.
            assertTrue(photo.contains(r));
        }
        RectF original = rect();
        // After Original the frame sits a sixth of the shown photo's width in from its left edge,
        // in the same view coordinates as getPhotoRect.
        assertEquals(photo.left + photo.width() / 6, original.left, 0.01);
        crop.findViewById(R.id.btn_free).performClick();
        // Free leaves the current frame exactly as it was.
        assertRect(original, rect());
        crop.findViewById(R.id.btn_1_1).performClick();
        Rect c = MCropView.instance.getCropRect();
        Bitmap png = next(crop);
        // A 1:1 frame is saved as a square PNG whose two sides equal the frame's width in photo
        // pixels.
        assertEquals(c.width(), png.getWidth());
        assertEquals(c.width(), png.getHeight());
    }

    @Test
    public void dragsMoveAndResizeTheRectAndPinchZoomsThePhoto() throws Exception {
        PhotoCrop crop = open(photoIntent(quads(600, 800)));
        MCropView view = MCropView.instance;
        RectF r = rect();
        drag(crop, r.right, r.bottom, -30, -20);   // the bottom-right corner, where it is on screen
        // Dragging the corner resizes: only the right and bottom edges move, by the drag.
        assertRect(new RectF(r.left, r.top, r.right - 30, r.bottom - 20), rect());
        r = rect();
        drag(crop, r.centerX(), r.centerY(), 10, 15);
        // Dragging from the centre moves the whole frame by the drag and keeps its size.
        assertRect(new RectF(r.left + 10, r.top + 15, r.right + 10, r.bottom + 15), rect());
        crop.findViewById(R.id.btn_1_1).performClick();
        r = rect();
        drag(crop, r.right, r.bottom, -20, -5);
        // In 1:1 mode a corner drag of (-20, -5) still leaves a square, only a smaller one.
        assertEquals(rect().width(), rect().height(), 0.01);
        assertTrue(rect().width() < r.width());

        // Photo-pixel crop, kept to show that zooming changes only the view and not the chosen
        // area.
        Rect inPhoto = view.getCropRect();
        float w = view.getPhotoRect().width();
        pinch(crop, 100, 150, 200, 250);   // fingers twice as far apart
        // The second finger moves from 50 px away from the first (150 to 200) to 100 px away (150
        // to 250), so the scale is 100 / 50 = 2.
        assertEquals(2, view.getScale(), 0.01);
        assertEquals(2 * w, view.getPhotoRect().width(), 0.5);
        assertRect(inPhoto, view.getCropRect());   // the frame stays on the same part of the photo
        pinch(crop, 100, 100, 200, 130);   // below the fitted size: snaps back on release
        // The fingers go from 100 px apart (100 to 200) to 30 px apart (100 to 130), a factor of
        // 0.3 below fitted, and after release the scale is back at exactly 1.
        assertEquals(1, view.getScale(), 0.001);
        assertEquals(w, view.getPhotoRect().width(), 0.01);
        assertRect(inPhoto, view.getCropRect());

        // The first finger moves 40 px before the second comes down: the pinch starts where it is,
        // and the photo point between the fingers stays there.
        RectF fitted = new RectF(view.getPhotoRect());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 110, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_MOVE, 100, 150, 0));
        crop.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 150, 200));
        crop.dispatchTouchEvent(two(t, MotionEvent.ACTION_MOVE, 100, 150, 250));
        // When the second finger comes down the fingers are at y 150 and 200, so the pinch
        // midpoint is window (100, 175); subtracting the view's window offset gives view
        // coordinates.
        float mx = 100 - at[0], my = 175 - at[1];
        // Scaling by 2 about point m keeps m fixed: each edge e goes to m + 2 (e - m) = 2e - m.
        assertRect(new RectF(2 * fitted.left - mx, 2 * fitted.top - my, 2 * fitted.right - mx, 2 * fitted.bottom - my), view.getPhotoRect());
        // Setting the zoom while zoomed in gives that zoom.
        view.setZoomVal(150);
        assertEquals(150, view.getZoomVal());
    }

    @Test
    public void rotateAndFlipButtonsTurnThePixels() throws Exception {
        PhotoCrop crop = open(photoIntent(quads(600, 800)));
        crop.findViewById(R.id.left_rotate_btn).performClick();
        Bitmap b = MCropView.instance.bitmap;
        // Turning the 600x800 photo a quarter makes it 800 wide and 600 high.
        assertEquals(800, b.getWidth());
        assertColor(GREEN, b.getPixel(10, 10));   // turned left: the top-right corner comes to the top-left
        // Turning left (counterclockwise) moves the top-left red quarter to the bottom-left; y 590
        // lies inside the new 600 height.
        assertColor(RED, b.getPixel(10, 590));
        crop.findViewById(R.id.right_rotate_btn).performClick();
        b = MCropView.instance.bitmap;
        // Turning right undoes the left turn: the width is back to 600 and red is top-left again.
        assertEquals(600, b.getWidth());
        assertColor(RED, b.getPixel(10, 10));
        crop.findViewById(R.id.h_flip_btn).performClick();
        // b is not fetched again after the flips, so these checks expect the flips to change the
        // same bitmap's pixels in place; a horizontal flip moves red to the top-right.
        assertColor(RED, b.getPixel(590, 10));
        crop.findViewById(R.id.v_flip_btn).performClick();
        // The vertical flip then moves red to the bottom-right.
        assertColor(RED, b.getPixel(590, 790));
        Bitmap png = next(crop);
        // The saved crop lies inside the photo, so its corners fall in the flipped quarters: red
        // at bottom-right and yellow, which was bottom-right before both flips, at top-left.
        assertColor(RED, png.getPixel(png.getWidth() - 5, png.getHeight() - 5));
        assertColor(YELLOW, png.getPixel(5, 5));
    }

    @Test
    public void nextSavesTheCropAsPngAndTheGalleryOpensItInTheStudio() throws Exception {
        // Saved into the app folder so that the gallery lists it.
        save(new File(AppMain.appFolder, "a.png"), quads(600, 800), Bitmap.CompressFormat.PNG);
        IntentForResult start = fromGallery();
        // Request code under which the gallery starts the crop screen.
        assertEquals(5005, start.requestCode);
        PhotoCrop crop = open(start.intent);
        RectF r = rect();
        // Dragging the top-left corner up and left by (50, 60) enlarges the frame.
        drag(crop, r.left, r.top, -50, -60);
        Rect c = MCropView.instance.getCropRect();
        // A copy taken before Next, so the later pixel checks read a fixed snapshot of the photo
        // that was cropped.
        Bitmap src = MCropView.instance.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        Bitmap png = next(crop);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent result = shadowOf(crop).getResultIntent();
        // The result carries the path of the PNG file TempCrop in the cache directory.
        assertEquals(crop.getCacheDir() + "/TempCrop", result.getStringExtra("FilePath"));
        assertEquals(c.width(), png.getWidth());
        assertEquals(c.height(), png.getHeight());
        for (int[] p : new int[][]{{0, 0}, {png.getWidth() - 1, png.getHeight() - 1}, {png.getWidth() / 2, png.getHeight() / 3}}) {
            // PNG is lossless, so each sampled pixel (top-left, bottom-right and one inside) must
            // equal the source pixel offset by the crop's origin.
            assertEquals(src.getPixel(c.left + p[0], c.top + p[1]), png.getPixel(p[0], p[1]));
        }
        // The gallery field from fromGallery receives the crop result; the gallery then starts the
        // studio with the same file path as PhotoFile.
        shadowOf(gallery).receiveResult(start.intent, Activity.RESULT_OK, result);
        Intent studio = shadowOf(gallery).getNextStartedActivity();
        assertEquals(MakeupStudio.class.getName(), studio.getComponent().getClassName());
        assertEquals(result.getStringExtra("FilePath"), studio.getStringExtra("PhotoFile"));
    }

    @Test
    public void opensByUriOrPickerAndClosesOnCancelOrBadFile() throws Exception {
        Launch.home(true);
        File png = save(tmp.newFile("u.png"), quads(300, 200), Bitmap.CompressFormat.PNG);
        // The photo comes as the intent's data URI instead of a PhotoFile extra.
        PhotoCrop byUri = open(new Intent(RuntimeEnvironment.getApplication(), PhotoCrop.class)
          .setData(Uri.fromFile(png)).putExtra("EditTool", "0"));
        assertEquals(300, MCropView.instance.bitmap.getWidth());
        // With EditTool "0" the rotate bar is gone; photoIntent passes "1", which is how the
        // rotate tests reach their buttons.
        assertEquals(View.GONE, byUri.findViewById(R.id.rotate_btn_bar).getVisibility());

        Intent plain = new Intent(RuntimeEnvironment.getApplication(), PhotoCrop.class).putExtra("EditTool", "0");
        // Built directly rather than through open, because with no photo the screen only starts a
        // picker and holds no bitmap yet.
        PhotoCrop picker = Robolectric.buildActivity(PhotoCrop.class, plain).setup().get();
        IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // Request code the crop screen uses for the picker.
        assertEquals(3010, pick.requestCode);
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitFor(() -> MCropView.instance.bitmap != null);
        // The picked file is 300x200, so a loaded bitmap is 200 high.
        assertEquals(200, MCropView.instance.bitmap.getHeight());

        PhotoCrop cancelled = Robolectric.buildActivity(PhotoCrop.class, plain).setup().get();
        shadowOf(cancelled).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick closes the crop screen.
        assertTrue(cancelled.isFinishing());

        File bad = tmp.newFile("bad.jpg");
        Files.write(bad.toPath(), "not a picture".getBytes());
        // The file exists but does not decode as an image, so loading it fails.
        PhotoCrop failed = Robolectric.buildActivity(PhotoCrop.class, plain.putExtra("PhotoFile", bad.getPath())).setup().get();
        waitFor(failed::isFinishing);
        // The failure is reported with this toast before the screen closes.
        assertEquals("Error occurred!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Set by fromGallery and used after the crop finishes to deliver its result to the gallery.
     */
    private GalleryPhotos gallery;

    /** From the home screen's gallery button, taps the newest photo; returns the crop request. */
    private IntentForResult fromGallery() {
        AppMain home = Launch.home(true).get();
        home.findViewById(R.id.btn_gallery).performClick();
        gallery = Robolectric.buildActivity(GalleryPhotos.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The grid is the first child of the gallery's content frame.
        GridView grid = (GridView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        // Position 0 is the first item, the newest photo.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        return shadowOf(gallery).getNextStartedActivityForResult();
    }

    /** The intent GalleryPhotos starts the crop screen with, for a photo saved from b. */
    private Intent photoIntent(Bitmap b) throws Exception {
        // The temporary file has no extension; only its content is PNG.
        File f = save(tmp.newFile(), b, Bitmap.CompressFormat.PNG);
        return new Intent(RuntimeEnvironment.getApplication(), PhotoCrop.class).putExtra("PhotoFile", f.getPath()).putExtra("EditTool", "1");
    }

    private static PhotoCrop open(Intent intent) throws InterruptedException {
        // Cleared so that the wait below cannot see a view left over from an earlier test.
        MCropView.instance = null;
        PhotoCrop crop = Robolectric.buildActivity(PhotoCrop.class, intent).setup().get();
        // The lambda needs setup to have set MCropView.instance again; only the bitmap is waited
        // for, because it arrives later.
        waitFor(() -> MCropView.instance.bitmap != null);
        return crop;
    }

    /** Taps Next and returns the PNG it saved. */
    private static Bitmap next(PhotoCrop crop) throws InterruptedException {
        crop.findViewById(R.id.btn_crop_next).performClick();
        // The screen finishes once the crop is saved, so isFinishing marks the file as ready.
        waitFor(crop::isFinishing);
        return BitmapFactory.decodeFile(crop.getCacheDir() + "/TempCrop");
    }

    private static RectF rect() {
        // The frame's rectangle is read from the view's private cropOverlay field; it uses the
        // same view coordinates as getPhotoRect.
        return ReflectionHelpers.<CropOverlay>getField(MCropView.instance, "cropOverlay").getRect();
    }

    /** One finger from the view point (x, y), at its place in the window, moved by (dx, dy). */
    private static void drag(Activity a, float x, float y, float dx, float dy) {
        int[] at = new int[2];
        MCropView.instance.getLocationInWindow(at);
        // Events go through the activity, so view coordinates are moved by the view's offset in
        // the window.
        x += at[0];
        y += at[1];
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A halfway move comes before the final one, so the view sees the drag in two steps before
        // the lift.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Launch.idle is called after the input, as the other helpers do, before the caller checks
        // the result.
        Launch.idle();
    }

    /** Two fingers on the window's vertical line x, the first held at y0, the second moved from y1 to y2. */
    private static void pinch(Activity a, float x, float y0, float y1, float y2) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        // The pointer index 1 is packed into the action bits, which marks the second finger as
        // going down.
        a.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y0, y1));
        a.dispatchTouchEvent(two(t, MotionEvent.ACTION_MOVE, x, y0, y2));
        // The second finger lifts first, then the first finger lifts alone.
        a.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y0, y2));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y0, 0));
        Launch.idle();
    }

    /**
     * Builds a two-pointer event with ids 0 and 1 on the same x, pointer 0 at y0 and pointer 1 at
     * y1, stamped t + 5, with unit precision and zero flags, device and source.
     */
    private static MotionEvent two(long t, int action, float x, float y0, float y1) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            coords[i].x = x;
            coords[i].y = i == 0 ? y0 : y1;
        }
        return MotionEvent.obtain(t, t + 5, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Four coloured quarters: red, green / blue, yellow. */
    static Bitmap quads(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        int[] colors = {RED, GREEN, BLUE, YELLOW};
        for (int i = 0; i < 4; i++) {
            p.setColor(colors[i]);
            // i % 2 picks the column and i / 2 the row; for w = 600, h = 800 and i = 3 the yellow
            // quarter is (300, 400, 600, 800).
            c.drawRect(i % 2 * w / 2, i / 2 * h / 2, (i % 2 + 1) * w / 2, (i / 2 + 1) * h / 2, p);
        }
        return b;
    }

    private static File save(File f, Bitmap b, Bitmap.CompressFormat format) throws Exception {
        // Creates parent folders so the app folder can take files before anything else has made
        // it.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Quality 95 applies only to JPEG, whose lossy result is why assertColor has a
            // tolerance; PNG ignores it.
            b.compress(format, 95, out);
        }
        return f;
    }

    private static void assertColor(int expected, int actual) {
        // Compares blue, green and red (shifts 0, 8 and 16) within 40 each, ignores alpha, and
        // puts the actual colour in hex in the failure message.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(Integer.toHexString(actual), expected >> shift & 255, actual >> shift & 255, 40);
        }
    }

    private static void assertRect(Rect expected, Rect actual) {
        assertRect(new RectF(expected), new RectF(actual));
    }

    static void assertRect(RectF expected, RectF actual) {
        // The largest gap over the four edges must be at most one pixel.
        float d = Math.max(Math.max(Math.abs(expected.left - actual.left), Math.abs(expected.top - actual.top)),
          Math.max(Math.abs(expected.right - actual.right), Math.abs(expected.bottom - actual.bottom)));
        assertTrue(expected + " " + actual, d <= 1);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 tries of 20 ms, about 10 s, calling Launch.idle each time; the final assert
        // fails if the condition never becomes true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            Launch.idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
