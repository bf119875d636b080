package com.quanotix.youmakeup;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the home screen from the launcher intent and answers its storage request as a user would. */
class Launch {
    static ActivityController<AppMain> home(boolean grant) {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
          .getLaunchIntentForPackage("com.quanotix.youmakeup");
        ActivityController<AppMain> controller = Robolectric.buildActivity(AppMain.class, launch).setup();
        AppMain activity = controller.get();
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2001, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
