package com.quanotix.youmakeup;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the home screen from the launcher intent and answers its storage request as a user would. */
class Launch {
    /**
     * The request code must be the one AppMain asks for storage with, or the result reaches no
     * handler.
     */
    static ActivityController<AppMain> home(boolean grant) {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
          .getLaunchIntentForPackage("com.quanotix.youmakeup");
        ActivityController<AppMain> controller = Robolectric.buildActivity(AppMain.class, launch).setup();
        AppMain activity = controller.get();
        answer(activity, 2001, Manifest.permission.WRITE_EXTERNAL_STORAGE, grant);
        return controller;
    }

    /**
     * Answers a pending permission request the way the framework does (through the activity's
     * result dispatch, which also ends the request, so the app can ask for another permission).
     */
    static void answer(Activity activity, int requestCode, String permission, boolean grant) {
        // Granting in the shadow first makes later permission checks agree with the result
        // delivered.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        Intent result = new Intent()
          .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
          .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
            new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, result);
        // Runs whatever the result handler posted before the caller goes on.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
