package com.quanotix.youmakeup.libapi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.quanotix.youmakeup.R;

import java.io.File;

/**
 * Small app-wide helpers: units, strings, connectivity, the shared loading dialog and
 * the geometry of touch points. init keeps the application context the others use.
 */
public class AppUtil {
    private static AppUtil instance = null;
    static Context context;
    private static Dialog loadingDialog = null;

    public static AppUtil getInstance() {
        if (instance == null) instance = new AppUtil();
        return instance;
    }

    /** Touches no storage: AppMain calls it before the storage permission is granted. */
    public static void init(Context ctx) {
        // The application context, so that keeping it in a static field does not hold an activity.
        context = ctx.getApplicationContext();
    }

    /** For example 90 dp gives 270 px at density 3. */
    public static int dp2Px(float dp) {
        // Rounds to the nearest pixel: 1 dp at density 1.5 gives 2 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String getStringRS(int resId) {
        return context.getString(resId);
    }

    public static boolean hasInternet() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Shows the one non-cancelable loading dialog over ctx (UI thread). */
    public static void showLoading(Context ctx) {
        // Dismisses any earlier dialog so that it cannot stay on screen with no reference left to
        // it.
        hideLoading();
        // Uses ctx rather than the stored application context, because a dialog window needs an
        // activity's.
        loadingDialog = new Dialog(ctx, R.style.CustomDialog);
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /** Does nothing when no loading dialog is showing. */
    public static void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public static float spacing(float x0, float y0, float x1, float y1) {
        return (float) Math.hypot(x1 - x0, y1 - y0);
    }

    /** Distance between the first two pointers. */
    public static float spacing(MotionEvent ev) {
        // Needs at least two pointers down.
        return spacing(ev.getX(0), ev.getY(0), ev.getX(1), ev.getY(1));
    }

    /** Angle in degrees of the line from (x0,y0) to (x1,y1), as Canvas.rotate takes it. */
    public static float rotation(float x0, float y0, float x1, float y1) {
        // Screen y grows downward, so a positive angle turns clockwise: from (0,0) to (0,1) gives
        // 90, and results run from -180 to 180.
        return (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
    }

    /** Angle in degrees of the line from the first pointer to the second. */
    public static float rotation(MotionEvent ev) {
        return rotation(ev.getX(0), ev.getY(0), ev.getX(1), ev.getY(1));
    }

    /** x of the point at ordinate y on the line through (x1,y1) and (x2,y2). */
    public static float getXPos(float y, float x1, float y1, float x2, float y2) {
        // For y = 5 on the line (0,0)-(10,10) this gives 5. A horizontal line divides by zero and
        // gives infinity or NaN.
        return x1 + (y - y1) * (x2 - x1) / (y2 - y1);
    }

    /** Integer.parseInt that gives 0 for text that is not a number. */
    public static int parseInt(String s) {
        try {
            // A null string, an empty one or one out of int range ("99999999999") also gives 0.
            return Integer.parseInt(s.trim());
        }
        catch (Exception e) {
            return 0;
        }
    }

    public static void changeAppBrightness(Activity activity, float level) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // 0 to 1, or -1 (BRIGHTNESS_OVERRIDE_NONE) to follow the system setting.
        lp.screenBrightness = level;
        activity.getWindow().setAttributes(lp);
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deletePath(String path) {
        File f = new File(path);
        // Null for a plain file, which ends the recursion. Children go first because File.delete
        // does not remove a folder that still has files in it.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deletePath(c.getPath());
        }
        f.delete();
    }

    /** Asks the media scanner to index a newly written picture. */
    public static void refreshGallery(String path) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }

    /** The red badge target the news config names ("IAP", "Makeup", "Cosplay", "Random"...), "" for none. */
    public static String getRedSign() {
        return PrefSave.getStr(NewsMgr.RED_SIGN);
    }
}
