/*
 * Stands in for texelgl's YIQ "Crayon" shader: the colour (chroma) is scaled by the given factor.
 */
package com.texelgl;

import android.graphics.ColorMatrix;

public class YiqFilter extends GlFilter {
    private final float chroma;

    public YiqFilter(float chroma) {
        this.chroma = chroma;
    }

    @Override
    ColorMatrix colorMatrix() {
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(chroma);
        return m;
    }
}
