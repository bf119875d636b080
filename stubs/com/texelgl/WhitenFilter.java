/*
 * Stands in for texelgl's whitening shader: colours are lifted toward white by the level (0..1).
 */
package com.texelgl;

import android.graphics.ColorMatrix;

public class WhitenFilter extends GlFilter {
    private float level;

    public WhitenFilter(float level) {
        this.level = level;
    }

    /** v is the 0..100 slider value. */
    public void setWhitenValue(int v) {
        level = v / 100f;
    }

    @Override
    ColorMatrix colorMatrix() {
        return scaleOffset(1 - level * 0.4f, level * 102);
    }
}
