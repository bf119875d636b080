package com.quanotix.youmakeup;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * Small view animations: panels that slide in from or out to the bottom edge, and fades. Starting
 * a new animation of the same kind on a view cancels the running one (and its hide at the end).
 */
public class AnimLib {

    /** The edge a panel slides from or to; the app's panels all use the bottom. */
    public enum Direction { BOTTOM }

    /** Slides v up from below the bottom edge to its place over ms milliseconds. */
    public static void flyIn(View v, int ms, Direction d) {
        // The slide starts from below the edge at once, so there is no frame at the old place.
        v.setTranslationY(height(v));
        // No end action is set, so the view keeps its place and visibility when the slide ends.
        v.animate().translationY(0).setDuration(ms)
                .setInterpolator(new DecelerateInterpolator()).withEndAction(null);
    }

    /** Shows v, slides it down out beyond the bottom edge over ms milliseconds, then sets it GONE. */
    public static void flyOut(final View v, int ms, Direction d) {
        // A panel that was GONE is shown first, so the slide-out can be seen.
        v.setVisibility(View.VISIBLE);
        v.setTranslationY(0);
        v.animate().translationY(height(v)).setDuration(ms)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Hiding first and then clearing the offset leaves the view at its place,
                        // so a plain VISIBLE later shows it there.
                        v.setVisibility(View.GONE);
                        v.setTranslationY(0);
                    }
                });
    }

    /** Shows v and fades it from transparent to opaque over ms milliseconds. */
    public static void fadeIn(View v, int ms) {
        // Alpha is zeroed before the view is shown, so it never shows for a frame at full opacity.
        v.setAlpha(0f);
        v.setVisibility(View.VISIBLE);
        v.animate().alpha(1f).setDuration(ms).setInterpolator(new LinearInterpolator()).withEndAction(null);
    }

    /** Shows v at full alpha, fades it out over ms milliseconds, then sets it GONE. */
    public static void fadeOut(final View v, int ms) {
        v.setAlpha(1f);
        v.setVisibility(View.VISIBLE);
        v.animate().alpha(0f).setDuration(ms).setInterpolator(new LinearInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.GONE);
                        // The alpha is restored, so a later plain VISIBLE shows the view opaque.
                        v.setAlpha(1f);
                    }
                });
    }

    /** The distance that puts v just below the bottom edge: its own height, or the screen's before layout. */
    private static float height(View v) {
        // Before layout, getHeight is 0. The screen height is used then, because it is surely
        // enough to hide the view.
        return v.getHeight() > 0 ? v.getHeight() : v.getResources().getDisplayMetrics().heightPixels;
    }
}
