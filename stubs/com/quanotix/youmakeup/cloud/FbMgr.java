// Stand-in for Facebook sign-in and sharing (the Facebook SDK): never signed in; every sign-in or
// share is answered through the listener as failed. Works without init.
package com.quanotix.youmakeup.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FbMgr {

    /** Answers of sign-in and sharing. */
    public interface AuthListener {
        void onLoginSuccess(String userName);
        void onLoginFailed(String reason);
        void onResult(boolean succeeded, String message);
    }

    private static FbMgr instance = null;
    private static AuthListener listener = null;

    public static FbMgr getInstance() {
        if (instance == null) instance = new FbMgr();
        return instance;
    }

    public static void init(Context ctx, boolean gold) {
    }

    public static void setContext(Activity activity) {
    }

    public static void setAuthListener(AuthListener l) {
        listener = l;
    }

    public static boolean isSignedIn() {
        return false;
    }

    public static String getUserName() {
        return "";
    }

    public static void signIn() {
        if (listener != null) listener.onLoginFailed("Facebook is not available");
    }

    public static void signOut() {
    }

    public static void shareOnWall(String caption, String link) {
        if (listener != null) listener.onResult(false, "Facebook is not available");
    }

    public static void postPhotoToWall(String imagePath, String message) {
        if (listener != null) listener.onResult(false, "Facebook is not available");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
