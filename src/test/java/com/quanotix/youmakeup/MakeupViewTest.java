package com.quanotix.youmakeup;

import static com.quanotix.youmakeup.MakeupStudioTest.BROW;
import static com.quanotix.youmakeup.MakeupStudioTest.browBox;
import static com.quanotix.youmakeup.MakeupStudioTest.count;
import static com.quanotix.youmakeup.MakeupStudioTest.open;
import static com.quanotix.youmakeup.MakeupStudioTest.screen;
import static com.quanotix.youmakeup.MakeupStudioTest.studioIntent;
import static com.quanotix.youmakeup.MakeupStudioTest.view;
import static com.quanotix.youmakeup.MakeupStudioTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yubitu.android.YouFace.NativeFunc;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The rules the studio's jobs rest on: photo stages, look files, tool routing, photos with no face. */
@RunWith(RobolectricTestRunner.class)
public class MakeupViewTest {
    /**
     * Each test writes its photos here, and they are deleted after it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        Launch.home(true);
        // These static flags outlive a test, so both are set back before each one to start every
        // test as a first load.
        MakeupStudio.makeupFirstLoad = MakeupStudio.cosplayFirstLoad = true;
    }

    @Test
    public void stagesKeepOriginalCommittedAndWorkingPhotos() {
        // Three different seeds, so each comparison below can tell which bitmap a stage holds.
        Bitmap original = pixels(1), edited = pixels(2), layer = pixels(3);
        Helpers.nativeInitPhoto(original);
        // Right after nativeInitPhoto, all four stages 0..3 hold the original.
        for (int stage = 0; stage < 4; stage++) {
            assertTrue(get(stage).sameAs(original));
        }
        NativeFunc.onStartEditor(2);
        Helpers.nativeSetPhoto(edited, 2);
        NativeFunc.onEndEditor(0);                     // Cancel: the working photo is the committed one again
        assertTrue(get(2).sameAs(original));
        // Cancel dropped the working photo, so it is set again before Done.
        Helpers.nativeSetPhoto(edited, 2);
        NativeFunc.onEndEditor(1);                     // Done: committed
        assertTrue(get(1).sameAs(edited));
        assertTrue(get(0).sameAs(original));           // what hold-to-compare shows
        // A new session copies the committed photo (stage 1) into stage 3, as well as into the
        // working stage.
        NativeFunc.onStartEditor(15);
        assertTrue(get(3).sameAs(edited));             // the "before" copy of the new session
        Helpers.nativeSetPhoto(layer, 3);              // a filter layer shows as the working photo
        assertTrue(get(2).sameAs(layer));
        assertTrue(get(1).sameAs(edited));
    }

    @Test
    public void lookFilesGiveEachToolItsItemsAndLevels() throws Exception {
        MakeupStudio studio = open(studioIntent("PH_MAKEUP").putExtra("PhotoFile", photo(false).getPath()));
        MakeupView view = view(studio);
        // youlook_makeup/Lifetime.yol: comment lines, and "brow 2 1 - 50" (a colour, no picture).
        expect(view, 1, new int[][]{{1, 60, 1}, {2, 50, 1}});
        expect(view, 2, new int[][]{{1, 60, 2}, {2, 69, 1}, {4, 34, 1}});   // DecoEyes keeps 0..255: 70% -> 69
        expect(view, 3, new int[][]{{1, 45, 1}, {3, 40, 2}});
        // This loads over the makeup look, so the makeup tools lose their items (checked below).
        view.loadCosplayLook(1, "youlook_cosplay/Carnival.yol");
        expect(view, 10, new int[][]{{1, 80, 1}, {2, 69, 2}, {3, 69, 2}});
        view.startTool(4);
        assertEquals(1, view.getToolState(1).y);       // "hair 1 1 Hair_01 60"
        view.endTool(true);
        view.startTool(1);
        assertEquals(0, view.getToolState(1).y);       // a new look drops the old one's items
        view.endTool(true);
    }

    @Test
    public void editorCallsAndTouchesGoToTheOpenToolOnly() throws Exception {
        MakeupStudio studio = open(studioIntent("PH_MAKEUP").putExtra("PhotoFile", photo(false).getPath()));
        MakeupView view = view(studio);
        float[] p = studio.landmarkPoints;
        view.startTool(2);                             // eyes: the brows stay as they are
        // The returned state is not used; only the call is made, as in expect(), before the level
        // is set.
        view.getToolState(1);
        view.previewValue(1, 0);
        // More than 40 BROW pixels in the brow box means the brows are still drawn; fewer than 10
        // means they have faded.
        assertTrue(count(screen(view), view.getPhotoMatrix(), browBox(p), BROW) > 40);
        view.endTool(false);

        view.startTool(1);                             // brows: fade out, Cancel brings them back
        view.getToolState(1);
        view.previewValue(1, 0);
        assertTrue(count(screen(view), view.getPhotoMatrix(), browBox(p), BROW) < 10);
        // Taken while the photo is still fitted; after the Cancel below it is also the base for
        // the pan check.
        Matrix before = view.getPhotoMatrix();
        drag(studio, 40);                              // fine tune off: the photo does not move
        assertEquals(before, view.getPhotoMatrix());
        view.endTool(false);
        assertTrue(count(screen(view), view.getPhotoMatrix(), browBox(p), BROW) > 40);

        drag(studio, 40);                              // no editor open: one finger pans
        float[] moved = new float[9];
        view.getPhotoMatrix().getValues(moved);
        float[] fitted = new float[9];
        before.getValues(fitted);
        // A one-finger pan moves the photo by exactly dx, within half a pixel.
        assertEquals(fitted[Matrix.MTRANS_X] + 40, moved[Matrix.MTRANS_X], 0.5f);
    }

    @Test
    public void photoWithoutFaceSaysSoAndOffersAnother() throws Exception {
        // Opened by its URI alone, with no extras at all.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MakeupStudio.class).setData(Uri.fromFile(photo(true)));
        MakeupStudio studio = Robolectric.buildActivity(MakeupStudio.class, intent).setup().get();
        // The error dialog comes up after setup returns, so the test polls until its text view
        // exists.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog5_text2) != null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(studio.getString(R.string.no_face), ((TextView) error.findViewById(R.id.dialog5_text2)).getText().toString());
        // With no face, no filter thumbnails are added.
        assertEquals(0, ((ViewGroup) studio.findViewById(R.id.makeup_filter_cont)).getChildCount());
        error.findViewById(R.id.re_select_btn).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(studio).getNextStartedActivity().getAction());
    }

    /** Opens tool and checks, per sub-tool {sub, slider level, chosen item}, what getToolState gives. */
    private static void expect(MakeupView view, int tool, int[][] subs) {
        view.startTool(tool);
        for (int[] s : subs) {
            Point state = view.getToolState(s[0]);
            // The message names the tool and sub, so a failing row can be found.
            assertEquals("tool " + tool + " sub " + s[0], new Point(s[1], s[2]), state);
        }
        view.endTool(true);
    }

    /** A one-finger drag of dx px from the middle of the photo, without lifting, as the activity gets it. */
    private static void drag(MakeupStudio studio, float dx) {
        float x = 160, y = 250;
        long t = SystemClock.uptimeMillis();
        // Down and move share one time, and no UP is sent, so the gesture is still open when the
        // test reads the matrix.
        studio.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        studio.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y, 0));
    }

    private static Bitmap get(int stage) {
        // Stages are read into a bitmap the size of the 3x2 photo given to nativeInitPhoto.
        Bitmap b = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        Helpers.nativeGetPhoto(b, stage);
        return b;
    }

    /** 3x2 pixels, all different, so a copy with a wrong stride or order shows. */
    private static Bitmap pixels(int seed) {
        Bitmap b = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 6; i++) {
            // Seed 1, pixel 5 gives 0xFF300000 | 0xA050 = 0xFF30A050; seed 3 reaches 0x900000,
            // which stays below the alpha byte.
            b.setPixel(i % 3, i / 3, 0xFF000000 | seed * 0x300000 | i * 0x2010);
        }
        return b;
    }

    private File photo(boolean oneColour) throws Exception {
        Bitmap b = MakeupStudioTest.facePicture(400, 500);
        // A flat grey fill wipes out the face, so none is found.
        if (oneColour) b.eraseColor(0xFF808080);
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the face pixels come back exactly; PNG ignores the quality
            // value.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
