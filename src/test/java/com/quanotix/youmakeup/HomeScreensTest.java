/*
 * Robolectric tests drive the home screen's gallery, options, about and more-apps screens by
 * clicking their views and checking the intents, toasts and rows that result. The gallery test
 * points the static AppMain.appFolder at a temporary folder and writes real image files into it.
 * The @After method then puts the folder back, so later tests see the value from before. Each
 * click is followed by reading the intent it produced through started(), before the next click.
 */
package com.quanotix.youmakeup;

import static com.quanotix.youmakeup.AppMainTest.app;
import static com.quanotix.youmakeup.AppMainTest.launch;
import static com.quanotix.youmakeup.AppMainTest.launcher;
import static com.quanotix.youmakeup.AppMainTest.started;
import static com.quanotix.youmakeup.AppMainTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanotix.youmakeup.libapi.AppUtil;
import com.quanotix.youmakeup.libapi.NewsMgr;
import com.quanotix.youmakeup.libapi.SysHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Activities, views and the main looper are simulated in the JVM. The TemporaryFolder rule gives
 * each test fresh folders, which are deleted afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit builds a new instance for each test, so this field holds the folder value from before
     * the test body reassigns the static field.
     */
    private final String appFolder = AppMain.appFolder;

    @After
    public void restoreAppFolder() {
        AppMain.appFolder = appFolder;
    }

    @Test
    public void galleryShowsSavedPhotosNewestFirstAndCropsIntoStudio() throws Exception {
        // Points the static folder, which the gallery reads and photo() writes, at a fresh
        // temporary folder, so the gallery starts out empty.
        AppMain.appFolder = tmp.newFolder("YouFace").getPath() + "/";
        AppMain home = launch(launcher());
        home.findViewById(R.id.btn_gallery).performClick();
        Intent open = started();
        // With no photos, the content view's first child is a TextView hint instead of a grid.
        TextView hint = (TextView) ((ViewGroup) Robolectric.buildActivity(GalleryPhotos.class, open).setup().get()
          .findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(hint.getText().toString().startsWith("No photos yet"));

        // The background colour tells the files apart: older is blue and newer is red, so the
        // first cell's colour reveals the sort order.
        File older = photo("older.jpg", Color.BLUE), newer = photo("newer.png", Color.RED);
        // Files written back to back can share a modification time; moving the older one back
        // 60000 ms (one minute) makes the newest-first order certain.
        older.setLastModified(newer.lastModified() - 60000);
        // A fresh activity is built with the same intent, so it lists the two files now in the
        // folder.
        GalleryPhotos gallery = Robolectric.buildActivity(GalleryPhotos.class, open).setup().get();
        GridView grid = (GridView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, grid.getAdapter().getCount());
        ImageView cell = (ImageView) grid.getAdapter().getView(0, null, grid);
        // The cell's image arrives asynchronously, so the test polls until the cell has a
        // drawable.
        waitFor(() -> cell.getDrawable() != null);
        Bitmap thumb = ((BitmapDrawable) cell.getDrawable()).getBitmap();
        // A tenth of the width and height is (30, 40) in the 300x400 photo. That point lies
        // outside the oval, which spans x 75 to 225 and y 100 to 320, so it samples background.
        // OR-ing in 0xff000000 forces full alpha, so only the RGB value is compared with
        // Color.RED.
        assertEquals(Color.RED, thumb.getPixel(thumb.getWidth() / 10, thumb.getHeight() / 10) | 0xff000000);

        // Clicking position 0, the newest photo, must open PhotoCrop with that file's absolute
        // path and edit tool "1".
        grid.performItemClick(cell, 0, 0);
        Intent crop = started();
        assertEquals(PhotoCrop.class.getName(), crop.getComponent().getClassName());
        assertEquals(newer.getAbsolutePath(), crop.getStringExtra("PhotoFile"));
        assertEquals("1", crop.getStringExtra("EditTool"));

        // An OK result carrying the cropped file path must make the gallery start MakeupStudio
        // with that path and finish itself.
        shadowOf(gallery).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("FilePath", "/data/crop.jpg"));
        Intent studio = started();
        assertEquals(MakeupStudio.class.getName(), studio.getComponent().getClassName());
        assertEquals("/data/crop.jpg", studio.getStringExtra("PhotoFile"));
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void optionsRowsDoTheirJobs() throws Exception {
        AppMain home = launch(launcher());
        home.findViewById(R.id.iv_btn_options).performClick();
        AppOptions options = Robolectric.buildActivity(AppOptions.class, started()).setup().get();

        // With the default simulated network present, the logout row reports a failed sign-in. The
        // same row is clicked again at the end, with no active network, to check the other
        // message.
        options.findViewById(R.id.ao_fb_logout).performClick();
        assertEquals("Login Failed", ShadowToast.getTextOfLatestToast());
        options.findViewById(R.id.ao_fb_like).performClick();
        assertTrue(started().getDataString().startsWith("https://www.facebook.com/sharer/"));
        options.findViewById(R.id.ao_gp_like).performClick();
        assertTrue(started().getDataString().startsWith("https://plus.google.com/share"));
        options.findViewById(R.id.ao_about).performClick();
        assertEquals(AppAbout.class.getName(), started().getComponent().getClassName());
        options.findViewById(R.id.ao_browser).performClick();
        assertEquals("https://www.studio.example/category/youface/", started().getDataString());
        options.findViewById(R.id.ao_market).performClick();
        assertEquals("market://details?id=com.quanotix.youmakeup", started().getDataString());
        options.findViewById(R.id.ao_email).performClick();
        // The email row starts a chooser, so the send intent is read from its EXTRA_INTENT and its
        // first recipient is checked.
        Intent email = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@studio.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        options.findViewById(R.id.ao_reset).performClick();
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        // rows and pages are parallel arrays: row i must open the asset page named pages[i].
        int[] rows = {R.id.ao_term_of_use, R.id.ao_privacy};
        String[] pages = {"legal_notices", "privacy_policy"};
        for (int i = 0; i < 2; i++) {
            options.findViewById(rows[i]).performClick();
            // Each legal row starts InAppBrowser. Its content view's first child is the WebView,
            // whose last loaded URL must point into the html assets folder.
            InAppBrowser browser = Robolectric.buildActivity(InAppBrowser.class, started()).setup().get();
            WebView web = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
            String url = shadowOf(web).getLastLoadedUrl();
            assertEquals("file:///android_asset/html/" + pages[i] + ".html", url);
            // Opening the asset itself proves the page exists and holds HTML, which the URL check
            // alone does not.
            assertTrue(new String(browser.getAssets().open("html/" + pages[i] + ".html").readAllBytes()).contains("<html"));
        }

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the active network cleared, the same row shows the connection message rather than
        // the sign-in failure.
        shadowOf(cm).setActiveNetworkInfo(null);
        options.findViewById(R.id.ao_fb_logout).performClick();
        assertEquals("No Internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutAndMoreAppsScreens() throws Exception {
        // Each exit button gets a freshly built About screen in "Start" mode, because the previous
        // one is already finishing.
        for (int exit : new int[]{R.id.aa_buybtn, R.id.aa_startbtn}) {
            AppAbout about = Robolectric.buildActivity(AppAbout.class, new Intent(app(), AppAbout.class).putExtra("Mode", "Start")).setup().get();
            about.findViewById(exit).performClick();
            assertTrue(about.isFinishing());
        }

        // The helpers are initialised with the application before the more-apps screen is built.
        // Installing the package set up below makes that entry count as installed.
        AppUtil.init(app());
        SysHelper.init(app(), "com.quanotix.youmakeup");
        PackageInfo collage = new PackageInfo();
        collage.packageName = "com.yubitu.android.YubiCollage";
        shadowOf(app().getPackageManager()).installPackage(collage);
        // An empty news folder holds no saved feed, so the screen shows two rows: the first not
        // installed (button "Install") and the second installed (button "Open"). In each row,
        // child 1 is the title and child 2 the button.
        NewsMgr.init(tmp.newFolder("none").getPath());
        LinearLayout list = moreList();
        assertEquals(2, list.getChildCount());
        assertEquals("BestieCam - Selfie Beauty", rowText(list, 0, 1));
        assertEquals("Install", rowText(list, 0, 2));
        assertEquals("Open", rowText(list, 1, 2));
        ((ViewGroup) list.getChildAt(1)).getChildAt(2).performClick(); // no launcher activity: nothing opens
        assertNull(started());
        ((ViewGroup) list.getChildAt(0)).getChildAt(2).performClick();
        // Clicking Install on the entry that is not installed opens its store page.
        assertEquals("market://details?id=com.yubitu.android.BestieCam", started().getDataString());

        // A feed saved from the news server replaces them.
        File news = tmp.newFolder("news");
        // The feed file and its image are copied into a new folder under the names the manager
        // reads, and NewsMgr is then re-initialised on that folder.
        Files.copy(new File("stubs/server/news_0.json").toPath(), new File(news, "news.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File("stubs/server/feed_1.png").toPath(), new File(news, "feed_1.png").toPath());
        NewsMgr.init(news.getPath());
        list = moreList();
        assertEquals(1, list.getChildCount());
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        assertEquals("PhotoWonder - Collage Maker", rowText(list, 0, 1));
        assertEquals(4, row.getChildCount()); // icon, title, NEW badge, button
        // The row icon is the copied feed image, decoded into a BitmapDrawable.
        assertTrue(((ImageView) row.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        // The NEW badge pushes the button to child 3.
        assertEquals("Open", rowText(list, 0, 3));
    }

    /**
     * Builds a new AppMore on each call, so the list reflects whatever NewsMgr was last
     * initialised with.
     */
    private LinearLayout moreList() {
        AppMore more = Robolectric.buildActivity(AppMore.class, new Intent(app(), AppMore.class)).setup().get();
        return more.findViewById(R.id.am_feedslist);
    }

    /**
     * Returns the text of the given child inside the given row; throws ClassCastException if that
     * child is not a TextView.
     */
    private static String rowText(LinearLayout list, int row, int child) {
        return ((TextView) ((ViewGroup) list.getChildAt(row)).getChildAt(child)).getText().toString();
    }

    /** A saved photo: a face-like drawing on a background of the given colour. */
    private File photo(String name, int background) throws Exception {
        // A 300x400 ARGB bitmap is filled with the background, then a skin-coloured oval is drawn
        // in the middle.
        Bitmap b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(background);
        android.graphics.Paint p = new android.graphics.Paint();
        p.setColor(0xfff0c8a0);
        c.drawOval(75, 100, 225, 320, p);
        // The file is written into the current AppMain.appFolder, so callers must set that folder
        // first.
        File f = new File(AppMain.appFolder, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The extension picks the format; quality 95 only affects JPEG, since PNG is lossless.
            b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f;
    }
}
