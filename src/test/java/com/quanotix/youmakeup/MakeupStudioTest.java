/*
 * Robolectric tests run MakeupStudio as a user would. A home screen, launched with storage
 * granted, starts the studio, and a photo arrives by file path, data URI or the picker. Each test
 * then waits until the face landmarks are ready and the look row is built. Checks render the view
 * to a bitmap and count pixels of one colour class inside boxes built from the landmark array,
 * mapped to the screen through the view's photo matrix. The colour classes are predicates on
 * packed ARGB ints; facePicture draws the synthetic face the studio detects, and waitFor pumps the
 * main looper while background work finishes.
 */
package com.quanotix.youmakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

/** The makeup studio as a user runs it: open a photo, looks, tabs, preview, save and share. */
@RunWith(RobolectricTestRunner.class)
public class MakeupStudioTest {
    /**
     * Channels are read as c >> 16 & 255 for red, >> 8 for green and & 255 for blue. SKIN's red of
     * 224 already fails BROW's red-below-190 test, so bare skin never counts as brow, while a
     * brown such as 0xFF8B5A2B (139, 90, 43) passes every BROW test.
     */
    static final int SKIN = 0xFFE0B090;
    /** Brow brown, and the orange-brown hair of the Party and Carnival looks (sparkle rings are neither). */
    static final IntPredicate BROW = c -> (c >> 16 & 255) < 190 && (c >> 16 & 255) > (c >> 8 & 255)
      && (c >> 8 & 255) > (c & 255) && (c >> 16 & 255) - (c & 255) > 40;
    /**
     * Red must exceed blue by more than 80, with blue under 100. SKIN gives 224 minus 144 = 80 and
     * blue 144, so skin fails both tests, while 0xFFC06020 (red 192, blue 32) passes.
     */
    static final IntPredicate HAIR = c -> (c >> 16 & 255) - (c & 255) > 80 && (c & 255) < 100;
    /** The blue of the Party look's eyeball. */
    static final IntPredicate EYEBALL = c -> (c & 255) > (c >> 16 & 255) + 20;
    /**
     * Needs red above 200, green below 170 and blue below 140. SKIN fails on its green of 176, so
     * only colour added to the face can pass.
     */
    static final IntPredicate BLUSH = c -> (c >> 16 & 255) > 200 && (c >> 8 & 255) < 170 && (c & 255) < 140;
    /** The purple of the Carnival mask. */
    static final IntPredicate MASK = c -> (c >> 16 & 255) < 200 && (c & 255) - (c >> 8 & 255) > 40
      && (c >> 16 & 255) - (c >> 8 & 255) > 20;

    /**
     * Fresh files per test for the photos each test opens.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private AppMain home;

    @Before
    public void setUp() {
        // Launches home and answers its storage request with a grant, so the studio can write into
        // the app folder.
        home = Launch.home(true).get();
        // Drains every activity the launch queued, so each test's getNextStartedActivity sees only
        // the intents its own clicks start.
        while (shadowOf(home).getNextStartedActivity() != null) { }
        // These flags are static and persist between tests, so both are set back to true before
        // each test.
        MakeupStudio.makeupFirstLoad = MakeupStudio.cosplayFirstLoad = true;
    }

    @Test
    public void makeupButtonPicksPhotoThenShowsItUprightFittedWithTheFaceFound() throws Exception {
        // A 1000x1600 portrait stored sideways (1600x1000) with EXIF "rotate 90", red mark top-left.
        Bitmap upright = facePicture(1000, 1600);
        // Rotating the upright 1000x1600 picture by -90 degrees stores it 1600 wide and 1000 tall;
        // the EXIF block tells the studio to turn it back.
        Matrix turn = new Matrix();
        turn.setRotate(-90);
        File jpeg = tmp.newFile("sideways.jpg");
        Files.write(jpeg.toPath(), exifRotate90(Bitmap.createBitmap(upright, 0, 0, 1000, 1600, turn, true)));

        home.findViewById(R.id.btn_makeup).performClick();
        Intent start = shadowOf(home).getNextStartedActivity();
        assertEquals(MakeupStudio.class.getName(), start.getComponent().getClassName());
        MakeupStudio studio = Robolectric.buildActivity(MakeupStudio.class, start).setup().get();
        // On start, the studio opens the document picker with request code 5001; answering with
        // the file's URI lets loading continue.
        ShadowActivity.IntentForResult pick = shadowOf(studio).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals(5001, pick.requestCode);
        shadowOf(studio).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        waitOpen(studio);

        // Worked numbers: the stored 1600x1000 is scaled by 0.75, the smaller of 1200/1600 and
        // 1500/1000, to 1200x750, then turned to 750x1200.
        MakeupView view = view(studio);
        assertEquals(750, view.photo.getWidth());   // 1600x1000 fitted into 1200x1500, then turned
        assertEquals(1200, view.photo.getHeight());
        // The red mark is a 40 px square in the 1000-wide upright picture, and 30 px after scaling
        // by 0.75, so (8, 8) falls inside it only when the photo was turned back upright.
        int mark = view.photo.getPixel(8, 8);
        assertTrue(Integer.toHexString(mark), (mark >> 16 & 255) > 200 && (mark & 255) < 80);
        RectF shown = view.getPhotoRect();
        // Fitted into the view, the photo fills the view's height and is centred horizontally,
        // each within 1 px.
        assertEquals(view.getHeight(), shown.height(), 1);
        assertEquals(view.getWidth() / 2f, shown.centerX(), 1);
        float[] p = studio.landmarkPoints;
        // Indices 136 to 139 are read, as hairBox reads them, as the face box's left, top, right
        // and bottom, which must lie inside the 750x1200 photo.
        assertTrue(p[136] > 0 && p[138] < 750 && p[137] > 0 && p[139] < 1200);
        // Brow-coloured pixels show that a look was applied to the photo that came from the
        // picker.
        assertTrue(count(screen(view), view.getPhotoMatrix(), browBox(p), BROW) > 20);
    }

    @Test
    public void externalImageUnreadableFileAndCancelledPicker() throws Exception {
        // An image opened from another app (a data URI): no default look.
        File photo = facePhoto();
        // In EXTERNAL mode the photo comes as a data URI.
        MakeupStudio external = open(studioIntent("EXTERNAL").setData(Uri.fromFile(photo)));
        MakeupView view = view(external);
        // The 400x500 photo is shown unchanged, so it equals the decoded file.
        assertTrue(view.photo.sameAs(decode(photo)));
        assertEquals(0, count(screen(view), view.getPhotoMatrix(), browBox(external.landmarkPoints), BROW));
        assertEquals(View.GONE, external.findViewById(R.id.button_preview).getVisibility());

        // Bytes that are not an image make loading fail: the studio finishes and shows the error
        // toast.
        File broken = tmp.newFile("broken.jpg");
        Files.write(broken.toPath(), "not a picture".getBytes());
        MakeupStudio failed = Robolectric.buildActivity(MakeupStudio.class,
          studioIntent("PH_MAKEUP").putExtra("PhotoFile", broken.getPath())).setup().get();
        waitFor(failed::isFinishing);
        assertEquals("Error occurred!", ShadowToast.getTextOfLatestToast());

        MakeupStudio cancelled = Robolectric.buildActivity(MakeupStudio.class, studioIntent("PH_MAKEUP")).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(cancelled).getNextStartedActivityForResult();
        // A cancelled pick finishes the studio at once, without any looper idling.
        shadowOf(cancelled).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void lookRowShowsTheFaceLoadsLooksAndResets() throws Exception {
        MakeupStudio studio = open(studioIntent("PH_MAKEUP").putExtra("PhotoFile", facePhoto().getPath()));
        MakeupView view = view(studio);
        ViewGroup row = studio.findViewById(R.id.makeup_filter_cont);
        // Each row entry is a group whose child 0 is the icon and child 1 the label.
        String[] labels = {"Face", "Lifetime", "Party"};
        for (int i = 0; i < 3; i++) {
            assertEquals(labels[i], ((TextView) ((ViewGroup) row.getChildAt(i)).getChildAt(1)).getText());
        }
        Bitmap icon = ((BitmapDrawable) ((ImageView) ((ViewGroup) row.getChildAt(0)).getChildAt(0)).getDrawable()).getBitmap();
        int face = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
        // Shifts 0, 8 and 16 compare the blue, green and red of the icon's centre with SKIN, each
        // within 10.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(SKIN >> shift & 255, face >> shift & 255, 10);
        }

        float[] p = studio.landmarkPoints;
        assertEquals(View.VISIBLE, studio.findViewById(R.id.button_preview).getVisibility());
        // Opened in PH_MAKEUP mode, the Lifetime look is on from the start: brows, but no hair.
        assertTrue(count(screen(view), view.getPhotoMatrix(), browBox(p), BROW) > 40);   // Lifetime
        assertEquals(0, count(screen(view), view.getPhotoMatrix(), hairBox(p), HAIR));

        row.getChildAt(2).performClick();                                                  // Party
        // Party adds hair above the forehead and blue eyeballs, and keeps the brows.
        assertTrue(count(screen(view), view.getPhotoMatrix(), hairBox(p), HAIR) > 200);
        assertTrue(count(screen(view), view.getPhotoMatrix(), browBox(p), BROW) > 40);
        assertTrue(count(screen(view), view.getPhotoMatrix(), eyeBox(p), EYEBALL) > 40);

        row.getChildAt(0).performClick();                                                  // the face
        // The face entry removes the look; fewer than 10 brow pixels are accepted rather than
        // none.
        assertTrue(count(screen(view), view.getPhotoMatrix(), browBox(p), BROW) < 10);
        assertEquals(0, count(screen(view), view.getPhotoMatrix(), hairBox(p), HAIR));
    }

    @Test
    public void tabsPinchZoomAndHoldToCompare() throws Exception {
        File photo = facePhoto();
        MakeupStudio studio = open(studioIntent("PH_MAKEUP").putExtra("PhotoFile", photo.getPath()));
        MakeupView view = view(studio);
        // Each tab flies its panel in and the last one out, and takes the highlight.
        int[][] tabs = {{R.id.tab2, R.id.tab2_hint, R.id.eye_makeup_panel}, {R.id.tab3, R.id.tab3_hint, R.id.jewel_panel},
            {R.id.tab4, R.id.tab4_hint, R.id.filter_panel}, {R.id.main_tab, R.id.main_hint, R.id.makeup_filter_panel}};
        // Each triple is a tab view, its hint label and the panel it shows. The main tab's panel
        // starts out visible, so it is the first one expected to hide.
        int[] last = tabs[3];
        for (int[] tab : tabs) {
            studio.findViewById(tab[0]).performClick();
            // 600 ms of looper time lets the panel slide animations finish before visibility is
            // checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertEquals(View.VISIBLE, studio.findViewById(tab[2]).getVisibility());
            assertEquals(View.GONE, studio.findViewById(last[2]).getVisibility());
            // The selected hint turns 0xFFF23C79, and the previous one returns to 0xFF5C5C5C.
            assertEquals(0xFFF23C79, ((TextView) studio.findViewById(tab[1])).getCurrentTextColor());
            assertEquals(0xFF5C5C5C, ((TextView) studio.findViewById(last[1])).getCurrentTextColor());
            last = tab;
        }

        // Pinch around the left brow, fingers 60 px apart spread to 90: zoom 1.5, the brow follows.
        float[] p = studio.landmarkPoints;
        int before = count(screen(view), view.getPhotoMatrix(), browBox(p), BROW);
        // Landmark 19 (x at index 38, y at 39) lies in the brow box. Mapping it through the photo
        // matrix gives view coordinates, and adding the view's and the container's tops turns y
        // into the coordinates the activity dispatches.
        float[] c = {p[38], p[39]};
        view.getPhotoMatrix().mapPoints(c);
        float x = c[0], y = c[1] + view.getTop() + studio.canvasContainer.getTop();
        long t = SystemClock.uptimeMillis();
        studio.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 30, y, 0));
        // (1 << 8) puts pointer index 1 into the action's pointer-index bits, so this event is the
        // second finger going down.
        studio.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), x - 30, x + 30, y));
        studio.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, x - 45, x + 45, y));
        studio.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << 8), x - 45, x + 45, y));
        studio.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x - 45, y, 0));
        assertEquals(1.5f, view.getScale(), 0.01f);
        // A 1.5 zoom scales the box by 1.5 in each direction, about 2.25 times the area, so
        // requiring more than 1.5 times the earlier count leaves a margin.
        assertTrue(count(screen(view), view.getPhotoMatrix(), browBox(p), BROW) > before * 1.5);

        // An editor has committed a change (stage 1); holding Compare shows the original, bare.
        Bitmap committed = view.photo.copy(Bitmap.Config.ARGB_8888, true);
        // The green corner pixel marks the committed copy, so its return after Compare is released
        // can be seen.
        committed.setPixel(0, 0, 0xFF00FF00);
        Helpers.nativeSetPhoto(committed, 1);
        View hold = studio.findViewById(R.id.button_hold);
        // Pressing hold swaps in the original file with no look drawn; idling the looper lets the
        // swap happen before the checks.
        hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Launch.idle();
        assertTrue(view.photo.sameAs(decode(photo)));
        assertEquals(0, count(screen(view), view.getPhotoMatrix(), browBox(p), BROW));
        // Releasing brings back the committed copy, green corner included, with the look drawn
        // again.
        hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        Launch.idle();
        assertEquals(0xFF00FF00, view.photo.getPixel(0, 0));
        assertTrue(count(screen(view), view.getPhotoMatrix(), browBox(p), BROW) > 0);
    }

    @Test
    public void previewShowsTheFinishedFaceAndOpensEditors() throws Exception {
        File photo = facePhoto();
        MakeupStudio studio = open(studioIntent("PH_MAKEUP").putExtra("PhotoFile", photo.getPath()));
        // The preview dialog is built in the background, so the test waits until it shows the
        // eyebrow button.
        studio.findViewById(R.id.button_preview).performClick();
        Dialog dialog = waitDialog(R.id.prev_btn6);

        // The round thumbnail is the rendered result: the square around the face holds the brows.
        float[] p = studio.landmarkPoints;
        Bitmap thumb = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.tool_icon)).getDrawable()).getBitmap();
        // The half-side r is 1.1 times the vertical distance from landmark 27's y (index 55) down
        // to landmark 8's y (index 17), and the square is centred on landmark 27. For example, a
        // distance of 100 px gives r = 110 and a square 220 px wide.
        int r = (int) ((p[17] - (int) p[55]) * 1.1f);
        Matrix toThumb = new Matrix();
        // FILL maps that square onto the whole thumbnail, so boxes in photo space can be counted
        // in it.
        toThumb.setRectToRect(new RectF((int) p[54] - r, (int) p[55] - r, (int) p[54] + r, (int) p[55] + r),
          new RectF(0, 0, thumb.getWidth(), thumb.getHeight()), Matrix.ScaleToFit.FILL);
        assertTrue(count(thumb, toThumb, browBox(p), BROW) > 20);
        assertNotNull(((ImageView) dialog.findViewById(R.id.prev_image6)).getDrawable());   // brow
        assertNotNull(((ImageView) dialog.findViewById(R.id.prev_image7)).getDrawable());   // blusher
        assertTrue(view(studio).photo.sameAs(decode(photo)));   // the layers stay layers

        // Picking the eyebrow entry closes the dialog and opens the editing panel titled Eyebrow;
        // settle waits for its loading dialog to close.
        dialog.findViewById(R.id.prev_btn6).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, studio.editingPanel.getVisibility());
        assertEquals("Eyebrow", ((TextView) studio.findViewById(R.id.title_text)).getText());
        settle();
    }

    @Test
    public void saveIconWritesThePngWithTheLookAndShowsTheResult() throws Exception {
        File photo = facePhoto();
        MakeupStudio studio = open(studioIntent("PH_MAKEUP").putExtra("PhotoFile", photo.getPath()));
        studio.findViewById(R.id.button_save).performClick();
        // Saving runs in the background; the result panel becomes visible when it ends.
        waitFor(() -> studio.resultPanel.getVisibility() == View.VISIBLE);

        // The app folder must hold exactly one file, named YFace_ followed by 12 digits and .png,
        // whose path the studio keeps in savedPath.
        File[] saved = new File(AppMain.appFolder).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("YFace_\\d{12}\\.png"));
        assertEquals(saved[0].getPath(), studio.savedPath);
        Bitmap png = decode(saved[0]);
        float[] p = studio.landmarkPoints;
        // An identity matrix treats the PNG's pixels as photo pixels, so this passes only if the
        // file has the photo's size with the look drawn in.
        assertTrue(count(png, new Matrix(), browBox(p), BROW) > 20);
        // The blush box runs from 15 px right of landmark 2 (indices 4 and 5) to landmark 31
        // (indices 62 and 63).
        assertTrue(count(png, new Matrix(), new RectF(p[4] + 15, p[5], p[62], p[63]), BLUSH) > 50);
        // The look goes into the file only; the view's photo bitmap stays the original.
        assertTrue(view(studio).photo.sameAs(decode(photo)));

        assertEquals("File: " + saved[0].getName(), ((TextView) studio.findViewById(R.id.hint_text2)).getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Your photo was saved.", ((TextView) dialog.findViewById(R.id.dialog5_text2)).getText().toString());
    }

    @Test
    public void shareButtonsSendTheSavedFileAndLeavingAsksToSave() throws Exception {
        MakeupStudio studio = open(studioIntent("PH_MAKEUP").putExtra("PhotoFile", facePhoto().getPath()));
        // The Facebook button leads to a started activity only after a background step, so the
        // test waits until one is queued.
        studio.findViewById(R.id.button_facebook).performClick();
        waitFor(() -> shadowOf(studio).peekNextStartedActivity() != null);
        assertSharesSavedFile(studio, shadowOf(studio).getNextStartedActivity());

        studio.findViewById(R.id.moreshare_btn).performClick();
        // With the file already saved, the more-share button starts its chooser at once.
        assertSharesSavedFile(studio, shadowOf(studio).getNextStartedActivity());
        studio.findViewById(R.id.instagram_btn).performClick();   // not installed: its store page
        assertEquals("market://details?id=com.instagram.android", shadowOf(studio).getNextStartedActivity().getDataString());
        studio.findViewById(R.id.post_btn).performClick();        // Facebook sign-in fails
        assertEquals("Error occurred!", ShadowToast.getTextOfLatestToast());

        // A new look is an unsaved edit: leaving asks, and Yes saves and closes.
        new File(studio.savedPath).delete();
        ((ViewGroup) studio.findViewById(R.id.makeup_filter_cont)).getChildAt(2).performClick();
        // With the saved file deleted and Party picked, there is an unsaved edit, so the open
        // button asks before leaving; re_select_btn is the Yes choice.
        studio.findViewById(R.id.button_open).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Save change?", ((TextView) ask.findViewById(R.id.dialog5_title)).getText().toString());
        ask.findViewById(R.id.re_select_btn).performClick();
        waitFor(studio::isFinishing);
        assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast());
        // Saving wrote a new file at savedPath.
        assertTrue(new File(studio.savedPath).isFile());
    }

    @Test
    public void shareAppDialogRatesAndUnlocksTheMakeupLooks() throws Exception {
        MakeupStudio studio = open(studioIntent("PH_MAKEUP").putExtra("PhotoFile", facePhoto().getPath()));
        studio.showShareAppDialog();   // opened for a locked look, which isPremium() never gives
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.fb_share_btn3).performClick();   // Facebook sign-in fails
        assertEquals("Error occurred!", ShadowToast.getTextOfLatestToast());

        studio.showShareAppDialog();
        dialog = ShadowDialog.getLatestDialog();
        // In the second dialog the rate button is visible; rating closes the dialog, sets the
        // shared-features count to 1 and opens the app's store page.
        View rate = dialog.findViewById(R.id.fb_share_btn2);
        assertEquals(View.VISIBLE, rate.getVisibility());
        rate.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, shared());
        assertEquals("market://details?id=com.quanotix.youmakeup", shadowOf(studio).getNextStartedActivity().getDataString());
    }

    @Test
    public void cosplayModeHasItsLooksHairPreviewsAndShareKey() throws Exception {
        // PH_COSPLAY mode changes the title, the look row and the look applied on opening.
        MakeupStudio studio = open(studioIntent("PH_COSPLAY").putExtra("PhotoFile", facePhoto().getPath()));
        MakeupView view = view(studio);
        assertEquals("YouFace Cosplay", ((TextView) studio.findViewById(R.id.top_label)).getText().toString());
        ViewGroup row = studio.findViewById(R.id.makeup_filter_cont);
        assertEquals("Carnival", ((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(1)).getText());
        float[] p = studio.landmarkPoints;
        // The box spans landmarks 36 to 40 (x at 72 and 78, y at 75 and 81), with 10 px added
        // above and below. MASK excludes SKIN (blue 144 is below green 176) and the blue ground
        // (red 48 is below green 96), so purple found there is the Carnival mask.
        assertTrue(count(screen(view), view.getPhotoMatrix(), new RectF(p[72], p[75] - 10, p[78], p[81] + 10), MASK) > 150);

        studio.findViewById(R.id.button_preview).performClick();
        // Cosplay previews include hair entries; hair entry 4 opens the Hair Salon editor.
        Dialog dialog = waitDialog(R.id.prev_hair_btn4);
        assertNotNull(((ImageView) dialog.findViewById(R.id.prev_hair_image4)).getDrawable());
        dialog.findViewById(R.id.prev_hair_btn4).performClick();
        assertEquals("Hair Salon", ((TextView) studio.findViewById(R.id.title_text)).getText());
        settle();

        studio.markShared();
        assertEquals(2, shared());
    }

    // ---- helpers, also used by MakeupViewTest ----

    static Intent studioIntent(String mode) {
        // CoMode selects the studio's mode; these tests use PH_MAKEUP, PH_COSPLAY and EXTERNAL.
        return new Intent(RuntimeEnvironment.getApplication(), MakeupStudio.class).putExtra("CoMode", mode);
    }

    static MakeupStudio open(Intent intent) throws InterruptedException {
        MakeupStudio studio = Robolectric.buildActivity(MakeupStudio.class, intent).setup().get();
        // setup() only starts loading, and face detection finishes later, so open waits before
        // returning.
        waitOpen(studio);
        return studio;
    }

    /** Until the face is detected and the look row is built (the default look loads with it). */
    static void waitOpen(MakeupStudio studio) throws InterruptedException {
        ViewGroup row = studio.findViewById(R.id.makeup_filter_cont);
        // Both the landmark flag and a non-empty look row are required.
        waitFor(() -> studio.landmarksReady && row.getChildCount() > 0);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 s, idling the main looper each round so that
        // work posted by background threads runs; the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            Launch.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Until the loading dialog of a background task has closed. */
    static void settle() throws InterruptedException {
        // Waits on getLatestDialog, the most recently shown dialog, so a dialog must already have
        // been shown.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    static Dialog waitDialog(int viewId) throws InterruptedException {
        // Requires the latest dialog to be showing and to contain the view, so an earlier loading
        // dialog does not end the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
          && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    static MakeupView view(MakeupStudio studio) {
        // The MakeupView is the first child of canvasContainer.
        return (MakeupView) studio.canvasContainer.getChildAt(0);
    }

    static Bitmap screen(View v) {
        // Draws the view at its laid-out size; createBitmap throws if the view has zero width or
        // height.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    static Bitmap decode(File f) throws Exception {
        byte[] data = Files.readAllBytes(f.toPath());
        // decodeByteArray returns null for bytes it cannot read. Copying to ARGB_8888 gives the
        // same config as the view's bitmap, so sameAs can compare the two.
        return BitmapFactory.decodeByteArray(data, 0, data.length, null).copy(Bitmap.Config.ARGB_8888, false);
    }

    /** Pixels of b meeting test inside box (photo pixels), where b shows the photo through m. */
    static int count(Bitmap b, Matrix m, RectF box, IntPredicate test) {
        // Works on a copy, so mapRect leaves the caller's rectangle unchanged.
        RectF r = new RectF(box);
        // mapRect yields the bounding box of the mapped corners, in pixels of b.
        m.mapRect(r);
        int n = 0;
        // Starts are truncated and clamped to 0, and ends are clamped to the bitmap. For example,
        // a mapped span from 10.7 to 20.2 covers x 10 through 20, which is 11 columns.
        for (int y = Math.max(0, (int) r.top); y < Math.min(b.getHeight(), r.bottom); y++) {
            for (int x = Math.max(0, (int) r.left); x < Math.min(b.getWidth(), r.right); x++) {
                if (test.test(b.getPixel(x, y))) n++;
            }
        }
        return n;
    }

    /** Around the left brow (landmarks 18-21). */
    static RectF browBox(float[] p) {
        // p holds x,y pairs, with index 2k holding landmark k's x. The box runs from landmark 18's
        // x to landmark 21's x, and from landmark 19's y minus 10 to landmark 17's y plus 10.
        return new RectF(p[36], p[39] - 10, p[42], p[35] + 10);
    }

    /** Around the left eye (landmarks 36-41). */
    static RectF eyeBox(float[] p) {
        // The box runs from landmark 36's x to 39's x, and from landmark 37's y minus 10 to
        // landmark 41's y plus 10. The blue ground also passes EYEBALL (blue 160 is more than red
        // 48 plus 20), so the box must stay on the face.
        return new RectF(p[72], p[75] - 10, p[78], p[83] + 10);
    }

    /** Above the forehead, inside the face box's width: the top of the head, where hair goes. */
    static RectF hairBox(float[] p) {
        // Takes the middle half of the face box's width, from 0.4 of its top y down to 5 px above
        // that top. For example, a box from 100 to 300 with top 200 gives x 150 to 250 and y 80 to
        // 195.
        float quarter = (p[138] - p[136]) / 4;
        return new RectF(p[136] + quarter, p[137] * 0.4f, p[138] - quarter, p[137] - 5);
    }

    static int shared() {
        // Reads the app's default preferences file, giving 0 if the key was never written.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.quanotix.youmakeup_preferences", 0)
          .getInt("App_Shared_Features", 0);
    }

    private static void assertSharesSavedFile(MakeupStudio studio, Intent chooser) {
        // A share must be a chooser wrapping an ACTION_SEND whose stream is the saved file's URI.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(studio.savedPath)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(studio.savedPath).isFile());
    }

    private static MotionEvent twoFingers(long t, int action, float x0, float x1, float y) {
        // Pointer ids 0 and 1 keep the two fingers as separate pointers.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = x0;
        at[0].y = y;
        at[1].x = x1;
        at[1].y = y;
        // Builds two pointers with no meta or button state, and precision 1 in x and y.
        return MotionEvent.obtain(t, t, action, 2, props, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A face-like picture: blue ground, skin oval, dark eyes, red mouth, a red mark top-left. */
    static Bitmap facePicture(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xFF3060A0);
        Paint p = new Paint();
        p.setColor(SKIN);
        // The oval spans the middle half of the width and 22% to 78% of the height; the eyes sit
        // at 42% height and the mouth at 64% to 69%.
        c.drawOval(w * 0.25f, h * 0.22f, w * 0.75f, h * 0.78f, p);
        p.setColor(0xFF302010);
        c.drawCircle(w * 0.41f, h * 0.42f, w * 0.03f, p);
        c.drawCircle(w * 0.59f, h * 0.42f, w * 0.03f, p);
        p.setColor(0xFFC04050);
        c.drawOval(w * 0.4f, h * 0.64f, w * 0.6f, h * 0.69f, p);
        p.setColor(0xFFFF0000);
        // The height also uses w, so the mark is a square whose side is 4% of the width.
        c.drawRect(0, 0, w * 0.04f, w * 0.04f, p);
        return b;
    }

    File facePhoto() throws Exception {
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG at quality 100 is lossless, so decoding the file gives back exactly the drawn
            // pixels.
            facePicture(400, 500).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** JPEG bytes of b with an EXIF block saying "rotate 90 degrees clockwise to view". */
    private static byte[] exifRotate90(Bitmap b) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        byte[] data = jpeg.toByteArray();
        byte[] app1 = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
            'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The block goes right after the first two bytes, the JPEG start-of-image marker, ahead of
        // every other segment.
        out.write(data, 0, 2);
        out.write(app1, 0, app1.length);
        out.write(data, 2, data.length - 2);
        return out.toByteArray();
    }
}
