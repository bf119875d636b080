/*
 * Stands in for texelgl's "Sketch" shader: grey pencil tones, lifted toward paper white by the
 * given amount (0..1).
 */
package com.texelgl;

import android.graphics.ColorMatrix;

public class SketchFilter extends GlFilter {
    private final float amount;

    public SketchFilter(float amount) {
        this.amount = amount;
    }

    @Override
    ColorMatrix colorMatrix() {
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(0);
        m.postConcat(scaleOffset(1.6f - amount, amount * 120 - 40));
        return m;
    }
}
