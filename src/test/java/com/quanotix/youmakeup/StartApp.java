/*
 * Starts the app the way a launcher would and answers its permission prompts until none is left,
 * then records what the first screen shows. The activity class comes from the package's launch
 * intent, so the test follows whatever the manifest names. Each round grants the pending request
 * both in the shadow application and through onRequestPermissionsResult, then runs the main looper
 * so follow-up work can ask again. After a final idle, the decor view is drawn into a PNG and
 * walked recursively for non-empty visible texts.
 */
package com.quanotix.youmakeup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;

/**
 * The start: does the host's part as a device would. It starts the manifest's launcher activity,
 * grants each permission the app asks for, lets the main looper run, writes a screenshot of the
 * window to target/start-screen.png and prints the visible texts. Run: see README ("Start").
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass makes the test fail at once if the launcher class is not an Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        ShadowActivity.PermissionsRequest request, answered = null;
        // The loop ends when no request is pending or the latest one is the same object already
        // answered; a new request object starts another round.
        while ((request = shadowOf(activity).getLastRequestedPermission()) != null && request != answered) {
            answered = request;
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            // No dialog is shown under Robolectric, so the grant is given to the activity's
            // callback directly with every result set to granted.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the size that setup laid the window out at.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, so a target folder must exist there.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + cls.getSimpleName() + "; screenshot: target/start-screen.png");
        printTexts(root);
    }

    private static void printTexts(View v) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
