/*
 * Robolectric tests of the home activity. Each test presets settings through PrefSave, launches
 * AppMain and checks toasts, dialogs, started intents, alarms and notifications through
 * Robolectric shadows. prefs() must run before any preset value is written. The helpers at the end
 * wait for background work by idling the main looper between short sleeps. launch() always waits
 * until the facial model files are in place, so every test starts on a home screen whose start-up
 * copy has finished.
 */
package com.quanotix.youmakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotix.youmakeup.libapi.AppUtil;
import com.quanotix.youmakeup.libapi.PrefSave;
import com.quanotix.youmakeup.libapi.SysHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppMainTest {
    /**
     * Gives each test fresh folders, which stand in for a file: server holding version.json; they
     * are deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startsToHomeScreenOnceStorageIsGranted() {
        // Once storage is granted, the grant toast shows, all five home buttons are visible, the
        // image loader is initialised, and both the save folder's "files" sub-folder and the app
        // folder exist.
        AppMain home = Launch.home(true).get();
        assertEquals("Permission granted!", ShadowToast.getTextOfLatestToast());
        for (int id : new int[]{R.id.btn_makeup, R.id.btn_cosplay, R.id.btn_beauty, R.id.btn_gallery, R.id.iv_btn_options}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        assertTrue(com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited());
        assertTrue(new File(SysHelper.saveFolder + "files").isDirectory());
        assertTrue(new File(AppMain.appFolder).isDirectory());
        // Waits for the model copy to finish, so the latest dialog can be checked after start-up
        // has completed.
        waitFacialData(home);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No badge target by default.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, home.findViewById(R.id.iv_red_sign).getVisibility());
    }

    @Test
    public void refusingStorageFinishes() {
        AppMain home = Launch.home(false).get();
        // Refusing the storage permission shows the rejection toast and finishes the activity.
        assertEquals("Permission rejected! Your app may not work properly!", ShadowToast.getTextOfLatestToast());
        assertTrue(home.isFinishing());
    }

    @Test
    public void seventhLaunchShowsNewVersionFromServer() throws Exception {
        File server = tmp.newFolder();
        // version.json sits at the root of the folder that Server_Url points to. A force value of
        // "0" gives an optional update, which is why a Later button shows.
        Files.write(new File(server, "version.json").toPath(),
          "{\"version\":\"1.0.1\",\"message\":\"Get 1.0.1\",\"url\":\"market://details?id=v\",\"force\":\"0\"}".getBytes());
        prefs();
        PrefSave.setStr("Server_Url", "file:" + server);
        // A stored total of 6 makes this launch the seventh.
        PrefSave.setInt("App_Launch_Total", 6);
        AppMain home = launch(launcher());
        // The version dialog shows only after the server file has been read, so this polls until a
        // showing dialog carries that title.
        Dialog d = waitDialog("New version");
        assertEquals("Get 1.0.1", text(d, R.id.tv_message));
        assertEquals("Later", text(d, R.id.btn_cancel));
        // Update opens the url taken from version.json and closes the dialog.
        d.findViewById(R.id.btn_save).performClick();
        assertEquals("market://details?id=v", started().getDataString());
        assertFalse(d.isShowing());

        // A forced update leaves only Update and Quit.
        home.showNewVersionDialog("Must update", "http://example.org/app", "1");
        d = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, d.findViewById(R.id.btn_close).getVisibility());
        assertEquals("Quit", text(d, R.id.btn_cancel));
        d.findViewById(R.id.btn_save).performClick();
        assertEquals("http://example.org/app", started().getDataString());
        d.findViewById(R.id.btn_cancel).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void launchCountersPickTheDialog() throws Exception {
        prefs();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be restored later; a null active network makes
        // the app see no connection.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With 19 earlier offline launches, this launch makes 20. At that count the update-check
        // dialog appears with its Update button, and App_ShowForce_Count starts at 1.
        PrefSave.setInt("App_Offline_Count", 19);
        launch(launcher());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(" Checking for Update", text(d, R.id.tv_title));
        assertEquals(View.VISIBLE, d.findViewById(R.id.btn_save).getVisibility());
        assertEquals(20, PrefSave.getInt("App_Offline_Count", 0));
        assertEquals(1, PrefSave.getInt("App_ShowForce_Count", 0));

        // Five offline launches past 20 leave only Quit.
        PrefSave.setInt("App_ShowForce_Count", 4);
        AppMain home = launch(launcher());
        d = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, d.findViewById(R.id.btn_save).getVisibility());
        d.findViewById(R.id.btn_cancel).performClick();
        assertTrue(home.isFinishing());

        // Online again: the counters reset, and the 15th launch asks for a rating, not a version check.
        shadowOf(cm).setActiveNetworkInfo(online);
        File server = tmp.newFolder();
        Files.write(new File(server, "version.json").toPath(), "{\"version\":\"9\"}".getBytes());
        PrefSave.setStr("Server_Url", "file:" + server);
        // A total of 104 plus this launch reaches the count at which a rating dialog shows instead
        // of a version dialog, even though version.json offers version 9.
        PrefSave.setInt("App_Launch_Total", 104);
        launch(launcher());
        assertEquals(0, PrefSave.getInt("App_Offline_Count", -1));
        assertEquals(0, PrefSave.getInt("App_ShowForce_Count", -1));
        // Gives the background work time to post its dialog; the rate icon identifies the rating
        // dialog.
        Thread.sleep(300);
        Launch.idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.iv_rate_icon));
    }

    @Test
    public void promoPopupFromServerShowsOnLaterResume() {
        prefs();
        // Points Server_Url at the project's stubs/server folder, whose news config names a pop-up
        // promo.
        PrefSave.setStr("Server_Url", "file:" + new File("stubs/server").getAbsolutePath());
        ActivityController<AppMain> c = controller(launcher());
        waitFacialData(c.get());
        File news = new File(SysHelper.saveFolder + "files/news.json");
        // news.json is stored in the save folder's "files" sub-folder. Waiting for it ensures the
        // config is in place before the next resume.
        waitFor(news::exists);
        // Pausing and resuming the activity shows the promo pop-up.
        c.pause().resume();
        Dialog d = ShadowDialog.getLatestDialog();
        ImageView img = d.findViewById(R.id.iv_ad_icon);
        Bitmap shown = ((BitmapDrawable) img.getDrawable()).getBitmap();
        ViewGroup.LayoutParams lp = ((View) img.getParent()).getLayoutParams();
        // The frame keeps a 240:320 width-to-height ratio within 1% and fits inside the screen.
        assertEquals(240f / 320, (float) lp.width / lp.height, 0.01f);
        assertTrue(lp.width <= AppMain.screenWidth && lp.height <= AppMain.screenHeight);
        // Tapping the image recycles the bitmap it showed, closes the dialog and opens the
        // promoted app's store page.
        img.performClick();
        assertTrue(shown.isRecycled());
        assertFalse(d.isShowing());
        assertEquals("market://details?id=com.yubitu.android.BestieCam", started().getDataString());
    }

    @Test
    public void promoDialogFitsWideImagesAndCloseRecycles() {
        AppMain home = launch(launcher());
        // An 800x100 bitmap has an 8:1 ratio.
        Bitmap wide = Bitmap.createBitmap(800, 100, Bitmap.Config.ARGB_8888);
        home.showPromoDialog(wide, "x.y");
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup.LayoutParams lp = ((View) d.findViewById(R.id.iv_ad_icon).getParent()).getLayoutParams();
        // The width is capped at the screen width minus 40dp and the height follows as width / 8.
        // For example, a 400 px frame is 50 px high, give or take 1 px for rounding.
        assertEquals(AppMain.screenWidth - AppUtil.dp2Px(40), lp.width);
        assertEquals(lp.width / 8f, lp.height, 1f);
        // Close also recycles the bitmap that was passed in, so the caller must not use it after
        // showPromoDialog.
        d.findViewById(R.id.btn_close).performClick();
        assertTrue(wide.isRecycled());
        assertFalse(d.isShowing());
    }

    @Test
    public void redBadgeMarksTheButtonTheConfigNames() {
        prefs();
        // News_Red_Sign names the home button to mark; the badge view's tag then holds that
        // button.
        PrefSave.setStr("News_Red_Sign", "Cosplay");
        AppMain home = launch(launcher());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View sign = home.findViewById(R.id.iv_red_sign);
        assertEquals(View.VISIBLE, sign.getVisibility());
        assertSame(home.findViewById(R.id.btn_cosplay), sign.getTag());
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        AppMain home = launch(launcher());
        // The logo opens the rate dialog with an animated icon; its rate button opens the app's
        // own store page.
        home.findViewById(R.id.iv_btn_logo).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotNull(rate.findViewById(R.id.iv_rate_icon).getAnimation());
        rate.findViewById(R.id.btn_save).performClick();
        assertEquals("market://details?id=com.quanotix.youmakeup", started().getDataString());
        home.findViewById(R.id.iv_btn_options).performClick();
        assertEquals(AppOptions.class.getName(), started().getComponent().getClassName());
        home.findViewById(R.id.btn_makeup).performClick();
        // The CoMode extra carries the mode the studio opens in.
        assertEquals("PH_MAKEUP", started().getStringExtra("CoMode"));
        home.findViewById(R.id.btn_cosplay).performClick();
        Intent cos = started();
        assertEquals(MakeupStudio.class.getName(), cos.getComponent().getClassName());
        assertEquals("PH_COSPLAY", cos.getStringExtra("CoMode"));
        home.findViewById(R.id.btn_gallery).performClick();
        assertEquals(GalleryPhotos.class.getName(), started().getComponent().getClassName());

        // The beauty button first asks for the camera permission with request code 2002, and
        // BeautyCamera starts only after the grant is answered.
        home.findViewById(R.id.btn_beauty).performClick();
        assertEquals(2002, shadowOf(home).getLastRequestedPermission().requestCode);
        Launch.answer(home, 2002, Manifest.permission.CAMERA, true);
        assertEquals(BeautyCamera.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void backTwiceExitsWithPushThatReopensHome() throws Exception {
        AppMain home = launch(launcher());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only shows a toast; the second press finishes the activity.
        home.dispatchKeyEvent(back);
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.dispatchKeyEvent(back);
        assertTrue(home.isFinishing());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Exiting schedules an alarm whose PendingIntent has request code 12345 and carries one of
        // the eight alarm_msg strings as "alarm_message".
        PendingIntent op = alarms.peekNextScheduledAlarm().operation;
        ShadowPendingIntent pi = shadowOf(op);
        assertEquals(12345, pi.getRequestCode());
        String msg = pi.getSavedIntent().getStringExtra("alarm_message");
        List<String> msgs = new ArrayList<>();
        for (int id : new int[]{R.string.alarm_msg1, R.string.alarm_msg2, R.string.alarm_msg3, R.string.alarm_msg4,
          R.string.alarm_msg5, R.string.alarm_msg6, R.string.alarm_msg7, R.string.alarm_msg8}) {
            msgs.add(app().getString(id));
        }
        assertTrue(msgs.contains(msg));

        // The alarm's broadcast reaches the receiver the manifest registers.
        Intent push = pi.getSavedIntent();
        // Resolving the saved intent through the package manager checks that the manifest routes
        // it to PushReceiver. Calling onReceive directly then posts a notification with the same
        // text.
        assertEquals(PushReceiver.class.getName(), app().getPackageManager().queryBroadcastReceivers(push, 0).get(0).activityInfo.name);
        new PushReceiver().onReceive(app(), push);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(msg, n.extras.getString(Notification.EXTRA_TEXT));
        // The notification's content intent opens AppMain, and launching through it leaves no
        // alarm scheduled.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppMain.class.getName(), open.getComponent().getClassName());
        launch(open);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void imageFromAnotherAppOpensStudio() {
        Uri photo = Uri.parse("file:///sdcard/DCIM/face.jpg");
        Intent edit = new Intent(Intent.ACTION_EDIT).setDataAndType(photo, "image/jpeg");
        // The manifest resolves an ACTION_EDIT on a JPEG file to AppMain. AppMain forwards it to
        // MakeupStudio with CoMode "EXTERNAL" and the same Uri.
        assertEquals(AppMain.class.getName(), app().getPackageManager().resolveActivity(edit, 0).activityInfo.name);
        launch(edit.setClass(app(), AppMain.class));
        Intent studio = started();
        assertEquals(MakeupStudio.class.getName(), studio.getComponent().getClassName());
        assertEquals("EXTERNAL", studio.getStringExtra("CoMode"));
        assertEquals(photo, studio.getData());

        // A text/plain ACTION_VIEW is refused with a toast, and the activity finishes.
        AppMain other = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(photo, "text/plain").setClass(app(), AppMain.class));
        assertEquals("Action is not supported!", ShadowToast.getTextOfLatestToast());
        assertTrue(other.isFinishing());
    }

    @Test
    public void publicDialogsOpenAndClose() {
        AppMain home = launch(launcher());
        // The alert dialog shows the given title and message and has one Close button that
        // dismisses it.
        AppMain.showAlertDialog(home, "Note", "Saved!");
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Note", text(d, R.id.tv_title));
        assertEquals("Saved!", text(d, R.id.tv_message));
        assertEquals("Close", text(d, R.id.btn_save));
        d.findViewById(R.id.btn_save).performClick();
        assertFalse(d.isShowing());

        // The help tips dialog closes through its btn_con_close button.
        AppMain.showHelpTipsDialog(home);
        d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.btn_con_close).performClick();
        assertFalse(d.isShowing());
    }

    // ---- helpers, also used by HomeScreensTest ----

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent launcher() {
        // The package manager builds the launcher intent from the manifest's launcher activity.
        return app().getPackageManager().getLaunchIntentForPackage("com.quanotix.youmakeup");
    }

    /** Opens the app's settings, to set them before a launch. */
    static void prefs() {
        // PrefSave keeps one static SharedPreferences, so initialising it here points the setters
        // at the same default settings file the app reads.
        PrefSave.init(app());
    }

    /** A launch once storage was granted at an earlier start: initApp runs in onCreate. */
    static ActivityController<AppMain> controller(Intent intent) {
        // Granting storage up front skips the permission request. setup() then runs create, start
        // and resume, and makes the activity visible.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(AppMain.class, intent).setup();
    }

    static AppMain launch(Intent intent) {
        AppMain home = controller(intent).get();
        waitFacialData(home);
        return home;
    }

    /** Waits until prepareFacialData has copied the model files and cleaned up (its onPostExecute ran). */
    static void waitFacialData(AppMain home) {
        File files = home.getFilesDir();
        // Checking both conditions avoids returning between the copy of frontalface.xml and the
        // removal of the Venus folder.
        waitFor(() -> new File(files, "frontalface.xml").exists() && !new File(files, "Venus").exists());
    }

    static void waitFor(BooleanSupplier done) {
        // Polls up to 500 times with 20 ms sleeps, about 10 seconds, idling the looper each round
        // so posted callbacks and task results run. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Launch.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        Launch.idle();
        assertTrue(done.getAsBoolean());
    }

    static Dialog waitDialog(String title) {
        waitFor(() -> {
            // Matches only a showing dialog whose title view has the given text, so earlier
            // dialogs and dialogs without a title view do not count.
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.tv_title) != null && title.equals(text(d, R.id.tv_title));
        });
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The activity started last, from any screen of the app. */
    static Intent started() {
        // Each call consumes the intent it returns and gives null when none is queued.
        return shadowOf(app()).getNextStartedActivity();
    }
}
