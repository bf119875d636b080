/*
 * Stands in for texelgl's skin beauty shader: a soft smoothing plus brightening at level 1..4
 * (0 = none), drawn on a Canvas.
 */
package com.texelgl;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

public class BeautyFilter extends GlFilter {
    private final int level;

    public BeautyFilter(int level) {
        this.level = level;
    }

    @Override
    void apply(Bitmap bmp) {
        new SmoothFilter(level * 0.15f).apply(bmp);
        super.apply(bmp);
    }

    @Override
    ColorMatrix colorMatrix() {
        return scaleOffset(1 - level * 0.03f, level * 10);
    }
}
