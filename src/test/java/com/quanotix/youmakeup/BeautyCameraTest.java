/*
 * Robolectric tests of the beauty camera screen, reached from the home screen. open() presets the
 * saved camera settings, grants the camera permission and waits for the filter thumbnails. The
 * tests then drive clicks, touches, keys and the main-looper clock. They read private fields by
 * reflection: describe turns the renderer's filter chain into a string such as
 * "Beauty3+Lookup:Cool+Whiten30". saveProcessedPhoto is called directly with synthetic four-colour
 * JPEGs, and rotation, mirroring and size are checked from the colour at each quarter's centre.
 * ShadowCamera entries added before open() decide which cameras exist and their sensor
 * orientation.
 */
package com.quanotix.youmakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quanotix.youmakeup.libapi.PrefSave;
import com.quanotix.youmakeup.libapi.ResMgr;
import com.texelgl.BeautyFilter;
import com.texelgl.LookupFilter;
import com.texelgl.WhitenFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeautyCameraTest {
    /**
     * Keys in the order open() takes its values: beauty level, filter index, whiten value, timer
     * seconds. A shorter argument list leaves the remaining keys unwritten, so the screen falls
     * back to its defaults.
     */
    private static final String[] SAVED = {"Camera_Beauty_Level", "Camera_Beauty_Filter", "Camera_Whiten_Value", "Camera_Timer_Value"};
    private ActivityController<BeautyCamera> controller;
    private BeautyCamera cam;

    /** Home screen, the given settings saved, the beauty button, camera permission granted; waits for the filter list. */
    private void open(int... saved) throws Exception {
        AppMain home = Launch.home(true).get();
        // The settings are written after the home launch, so they are in place before the camera
        // screen starts.
        for (int i = 0; i < saved.length; i++) PrefSave.setInt(SAVED[i], saved[i]);
        home.findViewById(R.id.btn_beauty).performClick();
        Launch.idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        Launch.answer(home, 2002, Manifest.permission.CAMERA, true);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(BeautyCamera.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(BeautyCamera.class, started).setup();
        cam = controller.get();
        ViewGroup group = cam.findViewById(R.id.filter_group);
        // The thumbnails appear only after background work, so this polls up to 500 times at 20 ms
        // and carries on even if the group is still empty.
        for (int i = 0; i < 500 && group.getChildCount() == 0; i++) {
            Thread.sleep(20);
            Launch.idle();
        }
    }

    private <T extends View> T view(int id) {
        return cam.findViewById(id);
    }

    private static int res(Drawable d) {
        // 0 stands for no drawable, so asserting 0 means no background or image is set.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    private String hint() {
        return ((TextView) view(R.id.filter_hint)).getText().toString();
    }

    private Object render() {
        return ReflectionHelpers.getField(cam, "cameraRender");
    }

    private Camera camera() {
        return ((com.texelgl.CameraHelper) ReflectionHelpers.getField(cam, "cameraHelper")).getCamera();
    }

    /** The renderer's filter chain, e.g. "Beauty2+Lookup:Warm", "none". */
    private String chain() {
        return describe(ReflectionHelpers.getField(render(), "filter"));
    }

    /**
     * Builds the chain description recursively. Null gives "none". A group joins its members'
     * descriptions with "+" in chain order. A whiten level from 0 to 1 is shown as a percentage,
     * so 0.3 gives "Whiten30". A lookup filter's table bitmap is compared pixel for pixel with
     * each of the three LUT assets, and "Lookup:?" is used when none matches.
     */
    private static String describe(Object f) {
        if (f == null) return "none";
        if (f instanceof BeautyFilter) return "Beauty" + ReflectionHelpers.getField(f, "level");
        if (f instanceof WhitenFilter) return "Whiten" + Math.round(100 * (float) ReflectionHelpers.getField(f, "level"));
        if (f instanceof LookupFilter) {
            Bitmap lut = ReflectionHelpers.getField(f, "lut");
            for (String name : new String[]{"Original", "Warm", "Cool"}) {
                if (lut.sameAs(ResMgr.getBitmapPath("beauty_texel/" + name + ".png", 1))) return "Lookup:" + name;
            }
            return "Lookup:?";
        }
        StringBuilder s = new StringBuilder();
        for (Object g : (List<?>) ReflectionHelpers.getField(f, "filters")) s.append(s.length() > 0 ? "+" : "").append(describe(g));
        return s.toString();
    }

    private ViewGroup thumb(int i) {
        return (ViewGroup) ((ViewGroup) view(R.id.filter_group)).getChildAt(i);
    }

    private static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void touch(View v, int action) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // Touches the view's centre in screen coordinates and dispatches through the activity, so
        // the event takes the normal path down the view tree.
        cam.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
    }

    private void key(int code) {
        // The down event must be consumed; the up event follows so the key sequence completes.
        assertTrue(cam.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        cam.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        // Registers a camera id with its facing and sensor orientation, which the saved-photo
        // tests rely on.
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void opensFromHomeWithSavedSettingsAndReleasesCameraOnPause() throws Exception {
        // open(3, 2, 30, 6) means beauty level 3, filter 2 ("Cool"), whiten 30 and a 6-second
        // timer.
        open(3, 2, 30, 6);
        Camera first = camera();
        assertTrue(shadowOf(first).isPreviewing());
        assertEquals(R.drawable.btn_check_on, res(view(R.id.beauty_filter3).getBackground()));
        assertEquals(R.drawable.beauty_filter3, res(((ImageView) view(R.id.beauty_preview)).getDrawable()));
        assertEquals(30, ((SeekBar) view(R.id.whiten_bar)).getProgress());
        assertEquals("6S", view(R.id.self_timer).getTag());
        assertEquals(R.drawable.ic_timer_6s, res(((ImageView) view(R.id.self_timer)).getDrawable()));
        // Thumbnails named without their "NN-" prefix; the saved one highlighted, named and applied.
        assertEquals(3, ((ViewGroup) view(R.id.filter_group)).getChildCount());
        String[] names = {"Original", "Warm", "Cool"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], ((TextView) thumb(i).getChildAt(1)).getText().toString());
            // Only the saved thumbnail, index 2, has the highlight background.
            assertEquals(i == 2 ? R.drawable.cam_top_bg : 0, res(thumb(i).getBackground()));
        }
        assertEquals("Cool", hint());
        // The chain runs beauty first, then the lookup, then whiten.
        assertEquals("Beauty3+Lookup:Cool+Whiten30", chain());
        // Dragging the whiten slider changes the whitening; at 0 there is none.
        view(R.id.beauty_icon).performClick();
        Launch.idle();
        SeekBar whiten = view(R.id.whiten_bar);
        for (float at : new float[]{0.8f, 0}) {
            long t = SystemClock.uptimeMillis();
            // x is the fraction at along the track between the paddings. Tapping there sets the
            // progress to about at × 100, within 2 for pixel rounding.
            float x = whiten.getPaddingLeft() + at * (whiten.getWidth() - whiten.getPaddingLeft() - whiten.getPaddingRight());
            whiten.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, whiten.getHeight() / 2f, 0));
            whiten.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, whiten.getHeight() / 2f, 0));
            assertEquals(Math.round(at * 100), whiten.getProgress(), 2);
            // At 0 the whiten filter leaves the chain entirely.
            assertEquals("Beauty3+Lookup:Cool" + (at > 0 ? "+Whiten" + whiten.getProgress() : ""), chain());
        }

        // Pausing releases the camera and clears the helper's reference; resuming opens a new
        // camera and starts its preview.
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        assertNull(camera());
        controller.resume();
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void nothingSavedRestoresDefaultsWithoutFilterHint() throws Exception {
        // With nothing saved, the defaults are beauty level 2, whiten 50, the timer OFF and the
        // first thumbnail. The hint stays empty and there is no lookup in the chain.
        open();
        assertEquals(R.drawable.btn_check_on, res(view(R.id.beauty_filter2).getBackground()));
        assertEquals(50, ((SeekBar) view(R.id.whiten_bar)).getProgress());
        assertEquals("OFF", view(R.id.self_timer).getTag());
        assertEquals(R.drawable.cam_top_bg, res(thumb(0).getBackground()));
        assertEquals("", hint());
        assertEquals("Beauty2+Whiten50", chain());
        assertEquals(R.drawable.cam_icon_ok_beauty, res(((ImageView) view(R.id.beauty_icon)).getDrawable()));
        assertEquals(R.drawable.cam_icon_no_filter, res(((ImageView) view(R.id.filter_icon)).getDrawable()));
    }

    @Test
    public void beautyLevelsMarkPreviewHintSaveAndChain() throws Exception {
        // open(2, 1, 0) selects "Warm", and a whiten value of 0 keeps whitening out of the chain.
        open(2, 1, 0);
        int[] buttons = {R.id.beauty_filter0, R.id.beauty_filter1, R.id.beauty_filter2, R.id.beauty_filter3, R.id.beauty_filter4};
        int[] previews = {0, R.drawable.beauty_filter1, R.drawable.beauty_filter2, R.drawable.beauty_filter3, R.drawable.beauty_filter4};
        view(R.id.beauty_icon).performClick();
        // Levels are visited out of order to check that each click clears the other check marks.
        // Level 0 has no preview and drops the beauty filter, leaving "Lookup:Warm".
        for (int level : new int[]{0, 4, 1, 3}) {
            view(buttons[level]).performClick();
            for (int i = 0; i < 5; i++) {
                assertEquals(i == level ? R.drawable.btn_check_on : 0, res(view(buttons[i]).getBackground()));
            }
            assertEquals(previews[level], res(((ImageView) view(R.id.beauty_preview)).getDrawable()));
            assertEquals(level == 0 ? "None" : "Beauty " + level, hint());
            assertEquals(level, PrefSave.getInt("Camera_Beauty_Level", -1));
            assertEquals(level == 0 ? "Lookup:Warm" : "Beauty" + level + "+Lookup:Warm", chain());
            assertEquals(level == 0 ? R.drawable.cam_icon_no_beauty : R.drawable.cam_icon_ok_beauty,
              res(((ImageView) view(R.id.beauty_icon)).getDrawable()));
        }
        // No beauty and the "Original" thumbnail: no filter at all.
        view(R.id.filter_icon).performClick();
        thumb(0).performClick();
        view(R.id.beauty_icon).performClick();
        view(R.id.beauty_filter0).performClick();
        assertEquals("none", chain());
        assertEquals(R.drawable.cam_icon_no_filter, res(((ImageView) view(R.id.filter_icon)).getDrawable()));
    }

    @Test
    public void tappingFilterThumbnailSelectsSavesNamesAndApplies() throws Exception {
        // open(0, 0, 0) starts with an empty chain, so tapping thumbnail 1 adds only its lookup.
        open(0, 0, 0);
        view(R.id.filter_icon).performClick();
        thumb(1).performClick();
        assertEquals(R.drawable.cam_top_bg, res(thumb(1).getBackground()));
        assertEquals(0, res(thumb(0).getBackground()));
        assertEquals(1, PrefSave.getInt("Camera_Beauty_Filter", -1));
        assertEquals("Warm", hint());
        assertEquals("Lookup:Warm", chain());
        assertEquals(R.drawable.cam_icon_ok_filter, res(((ImageView) view(R.id.filter_icon)).getDrawable()));
    }

    @Test
    public void iconsToggleOnePanelAndBackClosesItBeforeExiting() throws Exception {
        open();
        // The panels are exclusive: opening one hides the previous one, and tapping the open
        // panel's icon again closes it.
        View beauty = view(R.id.beauty_panel), filter = view(R.id.filter_panel), sticker = view(R.id.sticker_panel);
        view(R.id.beauty_icon).performClick();
        assertEquals(View.VISIBLE, beauty.getVisibility());
        assertEquals(R.drawable.cam_top_bg, res(view(R.id.beauty_icon).getBackground()));
        view(R.id.filter_icon).performClick();
        assertEquals(View.GONE, beauty.getVisibility());
        assertEquals(View.VISIBLE, filter.getVisibility());
        view(R.id.sticker_icon).performClick();
        assertEquals(View.GONE, filter.getVisibility());
        assertEquals(View.VISIBLE, sticker.getVisibility());
        view(R.id.sticker_icon).performClick();
        assertEquals(View.GONE, sticker.getVisibility());

        view(R.id.beauty_icon).performClick();
        // Back with a panel open closes the panel and restores the icon background instead of
        // exiting; only a second back finishes the activity.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, beauty.getVisibility());
        assertEquals(R.drawable.cam_normal_bg, res(view(R.id.beauty_icon).getBackground()));
        assertFalse(cam.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(cam.isFinishing());
    }

    @Test
    public void timerCountsDownEachSecondAndCaptures() throws Exception {
        // open(2, 0, 50, 3) sets a 3-second timer.
        open(2, 0, 50, 3);
        View timer = view(R.id.countdown_timer);
        TextView text = view(R.id.timer_text);
        int toasts = ShadowToast.shownToastCount();
        view(R.id.btn_take_photo).performClick();
        assertEquals(View.VISIBLE, timer.getVisibility());
        // The first number is centred too: the overlay was laid out before it showed.
        assertTrue(text.getMeasuredWidth() > 0);
        // The translation centres the text in the overlay: translation plus half the measured size
        // equals the overlay's centre, within 1 px.
        assertEquals(timer.getWidth() / 2f, text.getTranslationX() + text.getMeasuredWidth() / 2f, 1);
        assertEquals(timer.getHeight() / 2f, text.getTranslationY() + text.getMeasuredHeight() / 2f, 1);
        // Each number stays for one second and no toast appears before capture. After the third
        // second the overlay hides, the hint reads "Captured" and the Saving toast shows.
        for (String shown : new String[]{"3", "2", "1"}) {
            assertEquals(shown, text.getText().toString());
            assertEquals(toasts, ShadowToast.shownToastCount());
            advance(1);
        }
        assertEquals(View.GONE, timer.getVisibility());
        assertEquals("Captured", hint());
        assertEquals("Saving...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timerButtonCyclesAndTurningItOffStopsTheCountdown() throws Exception {
        open();
        View button = view(R.id.self_timer);
        String[] tags = {"3S", "6S", "OFF"};
        int[] icons = {R.drawable.ic_timer_3s, R.drawable.ic_timer_6s, R.drawable.ic_timer_off};
        int[] seconds = {3, 6, 0};
        for (int i = 0; i < 3; i++) {
            button.performClick();
            assertEquals(tags[i], button.getTag());
            assertEquals(icons[i], res(((ImageView) button).getDrawable()));
            assertEquals(seconds[i], PrefSave.getInt("Camera_Timer_Value", -1));
            assertEquals(i == 2 ? "Timer: OFF" : "Timer: " + seconds[i] + "s", hint());
        }
        // From OFF, two clicks reach 6S. After 2 seconds the countdown reads 4.
        button.performClick();
        button.performClick();
        view(R.id.btn_take_photo).performClick();
        advance(2);
        assertEquals("4", ((TextView) view(R.id.timer_text)).getText().toString());
        int toasts = ShadowToast.shownToastCount();
        // Switching the timer to OFF mid-countdown hides the overlay, and ten more seconds bring
        // no toast, so no photo is taken.
        button.performClick();
        assertEquals(View.GONE, view(R.id.countdown_timer).getVisibility());
        advance(10);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void shutterAndVolumeKeysTakePhotos() throws Exception {
        open();
        int toasts = ShadowToast.shownToastCount();
        view(R.id.btn_take_photo).performClick();
        assertEquals("Saving...", ShadowToast.getTextOfLatestToast());
        key(KeyEvent.KEYCODE_VOLUME_UP);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        // Both volume keys are consumed and each takes a photo, which makes three toasts with the
        // shutter button.
        assertEquals(toasts + 3, ShadowToast.shownToastCount());
    }

    /** A w x h JPEG with four coloured quarters: red, green / blue, yellow. */
    private static byte[] quarters(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            Canvas c = new Canvas(b);
            // Quarter i uses column i % 2 and row i / 2. In a 400x300 image, i=3 clips to
            // (200,150)-(400,300) and is drawn yellow.
            c.clipRect(i % 2 * w / 2, i / 2 * h / 2, (i % 2 + 1) * w / 2, (i / 2 + 1) * h / 2);
            c.drawColor(colours[i]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** The colours (nearest of red, green, blue, yellow) at the centres of the quarters, TL TR BL BR. */
    private static String corners(Bitmap b) {
        StringBuilder s = new StringBuilder();
        for (int[] p : new int[][]{{1, 1}, {3, 1}, {1, 3}, {3, 3}}) {
            // Samples at 1/4 and 3/4 of each side, the quarter centres. A 128 threshold per
            // channel still classifies the pure colours after JPEG noise.
            int c = b.getPixel(b.getWidth() * p[0] / 4, b.getHeight() * p[1] / 4);
            boolean r = Color.red(c) > 128, g = Color.green(c) > 128;
            s.append(r && g ? "Y" : r ? "R" : g ? "G" : "B");
        }
        return s.toString();
    }

    private Bitmap save(byte[] jpeg, String name) throws Exception {
        String path = AppMain.appFolder + name;
        // Calls the save path directly, with null as the third argument, and decodes the written
        // file back.
        assertTrue(cam.saveProcessedPhoto(path, jpeg, null));
        byte[] data = Files.readAllBytes(new File(path).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertNotNull(saved);
        return saved;
    }

    @Test
    public void savesPhotoUprightFilteredInAppFolderAndRefreshesGallery() throws Exception {
        // A back camera at 90 turns 400x300 into 300x400, and the quarters turn clockwise: RG/BY
        // becomes BR/YG.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        open(2, 1);
        Bitmap saved = save(quarters(400, 300), "Photo_run.jpg");
        assertEquals(300, saved.getWidth());
        assertEquals(400, saved.getHeight());
        assertEquals("BRYG", corners(saved));
        // Beauty level 2 and "Warm" lift the red quarter's green (a plain red JPEG keeps it near 0).
        assertTrue(Color.green(saved.getPixel(225, 100)) > 10);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast is the media scan for the saved file.
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(AppMain.appFolder + "Photo_run.jpg")), scan.getData());
    }

    @Test
    public void savedPhotoSwapsSidesOnlyForQuarterTurnsMirrorsFrontAndStaysWithin1600() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        open(0, 0);
        Bitmap upright = save(quarters(400, 300), "a.jpg");
        // At orientation 0 the size and quarter order stay the same.
        assertEquals(400, upright.getWidth());
        assertEquals("RGBY", corners(upright));
        Bitmap big = save(quarters(2000, 1500), "b.jpg");
        // A 2000x1500 input is scaled so its long side is 1600, which keeps the 4:3 ratio at
        // 1600x1200.
        assertEquals(1600, big.getWidth());
        assertEquals(1200, big.getHeight());
        // expand switches to the front camera, id 1.
        view(R.id.expand).performClick();
        Bitmap front = save(quarters(400, 300), "c.jpg");
        assertEquals(300, front.getWidth());
        assertEquals(400, front.getHeight());
        // "YGBR" equals a 270° clockwise turn ("GYRB") followed by a left-right mirror.
        assertEquals("YGBR", corners(front));
    }

    @Test
    public void mirrorHoldSwitchSettingsAndExit() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        open();
        // Holding either preview shows the original picture: the hint reads "Original" and the
        // renderer's mirror flag stays true until release. The hint is cleared between the two
        // views so the second check cannot pass on the first one's text.
        for (View held : new View[]{view(R.id.mirror_preview), view(R.id.camera_preview)}) {
            touch(held, MotionEvent.ACTION_DOWN);
            assertEquals("Original", hint());
            assertTrue((Boolean) ReflectionHelpers.getField(render(), "mirror"));
            touch(held, MotionEvent.ACTION_UP);
            assertFalse((Boolean) ReflectionHelpers.getField(render(), "mirror"));
            ((TextView) view(R.id.filter_hint)).setText("");
        }

        Camera back = camera();
        // Switching releases the back camera, opens camera 1 and starts its preview.
        view(R.id.expand).performClick();
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());

        view(R.id.btn_settings).performClick();
        android.app.Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        ViewGroup content = menu.findViewById(android.R.id.content);
        // The settings dialog's title is the first child of its content's first child.
        assertEquals("Camera settings", ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString());

        // The bitmap is taken before exit so the test can check that exit recycles the thumbnails.
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) thumb(0).getChildAt(0)).getDrawable()).getBitmap();
        view(R.id.filter_icon).performClick();
        Launch.idle();
        view(R.id.exit).performClick();
        assertTrue(cam.isFinishing());
        assertTrue(thumbnail.isRecycled());
        // The thumbnails on show were recycled, yet the window still draws until it goes.
        View window = cam.getWindow().getDecorView();
        // Draws the whole window into an offscreen bitmap; the test passes only if this draw
        // completes without an exception.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
