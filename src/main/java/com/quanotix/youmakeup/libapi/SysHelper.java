package com.quanotix.youmakeup.libapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * The app's folders and version, and the intents that leave the app (store, browser,
 * sharing). init must run first; it keeps the context that starts the intents.
 */
public class SysHelper {
    /** App folder on external storage, ending with "/". */
    public static String saveFolder;
    /** Private data folder (the parent of getFilesDir()), ending with "/". */
    public static String dataPath;
    /** versionName from the manifest, "1.0" when it has none. */
    public static String appVersion;

    private static Context context;
    private static final String PLAY_LINK = "https://play.google.com/store/apps/details?id=com.quanotix.youmakeup";

    public static void init(Context ctx, String pkg) {
        context = ctx;
        // For example "<external root>/Android/data/<pkg>/"; it sits on shared storage, not in the
        // private data folder.
        saveFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + pkg + "/";
        // getFilesDir is "<data>/files", so this is "<data>/".
        dataPath = ctx.getFilesDir().getParent() + "/";
        try {
            // versionName can be null when the manifest sets none; that case and the exception
            // both end in the "1.0" below.
            appVersion = ctx.getPackageManager().getPackageInfo(pkg, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (appVersion == null) appVersion = "1.0";
    }

    /** Makes the sub-folders names of saveFolder. */
    public static void createSaveFolder(String[] names) {
        // mkdirs also makes saveFolder itself and leaves folders that already exist; its result is
        // not checked.
        for (String name : names) new File(saveFolder + name).mkdirs();
    }

    public static boolean isAppInstalled(String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens a market://details?id=... link, or the same page of the web store when no store app takes it. */
    public static void openMarketStore(String marketUrl) {
        try {
            start(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
        }
        catch (ActivityNotFoundException e) {
            openBrowser(marketUrl.replace("market://", "https://play.google.com/store/apps/"));
        }
    }

    public static void openBrowser(String url) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Lets the user pick the app that shares the picture at path. */
    public static void sharePhotoChooser(Activity activity, String path) {
        activity.startActivity(Intent.createChooser(shareIntent(path), "Share photo"));
    }

    /** Shares the picture at path with Instagram, or opens Instagram's store page when it is not installed. */
    public static void shareToInstagram(Activity activity, String path) {
        String pkg = "com.instagram.android";
        // When Instagram is missing, its store page opens and nothing is shared.
        if (!isAppInstalled(pkg)) {
            openMarketStore("market://details?id=" + pkg);
            return;
        }
        activity.startActivity(shareIntent(path).setPackage(pkg));
    }

    private static Intent shareIntent(String path) {
        // EXTRA_STREAM carries a file: Uri built from the plain path.
        return new Intent(Intent.ACTION_SEND).setType("image/*")
          .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
    }

    /** Opens Facebook's page for recommending the app. */
    public static void showFacebookLike() {
        // Uri.encode keeps the "?id=" of the store link inside the u value, so it is not read as a
        // second parameter of the share page.
        openBrowser("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(PLAY_LINK));
    }

    /** Opens Google+'s page for recommending the app. */
    public static void showGPlusLike() {
        openBrowser("https://plus.google.com/share?url=" + Uri.encode(PLAY_LINK));
    }

    private static void start(Intent intent) {
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
