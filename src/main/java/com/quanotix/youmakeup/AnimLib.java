package com.quanotix.youmakeup;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * Small view animations: panels that slide in from or out to an edge, and fades. Starting a new
 * animation of the same kind on a view cancels the running one (and its hide at the end).
 */
public class AnimLib {

    public enum Direction { LEFT, TOP, RIGHT, BOTTOM }

    /** Slides v from beyond edge d to its place over ms milliseconds. */
    public static void flyIn(View v, int ms, Direction d) {
        float[] off = offset(v, d);
        v.setTranslationX(off[0]);
        v.setTranslationY(off[1]);
        v.animate().translationX(0).translationY(0).setDuration(ms)
                .setInterpolator(new DecelerateInterpolator()).withEndAction(null);
    }

    /** Shows v, slides it out beyond edge d over ms milliseconds, then sets it GONE. */
    public static void flyOut(final View v, int ms, Direction d) {
        float[] off = offset(v, d);
        v.setVisibility(View.VISIBLE);
        v.setTranslationX(0);
        v.setTranslationY(0);
        v.animate().translationX(off[0]).translationY(off[1]).setDuration(ms)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.GONE);
                        v.setTranslationX(0);
                        v.setTranslationY(0);
                    }
                });
    }

    /** Shows v and fades it from transparent to opaque over ms milliseconds. */
    public static void fadeIn(View v, int ms) {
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
                        v.setAlpha(1f);
                    }
                });
    }

    /** Translation that puts v just beyond edge d: its own size, or the screen's before layout. */
    private static float[] offset(View v, Direction d) {
        float w = v.getWidth() > 0 ? v.getWidth() : v.getResources().getDisplayMetrics().widthPixels;
        float h = v.getHeight() > 0 ? v.getHeight() : v.getResources().getDisplayMetrics().heightPixels;
        switch (d) {
            case LEFT: return new float[]{-w, 0};
            case TOP: return new float[]{0, -h};
            case RIGHT: return new float[]{w, 0};
            default: return new float[]{0, h};
        }
    }
}
