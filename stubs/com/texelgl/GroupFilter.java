/*
 * Stands in for texelgl's filter chain: the added filters apply in the order they were added.
 */
package com.texelgl;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class GroupFilter extends GlFilter {
    private final List<GlFilter> filters = new ArrayList<>();

    public void addFilter(GlFilter f) {
        filters.add(f);
    }

    /** The GL chain sets up its texture coordinates here; drawing on a Canvas needs none. */
    public void initTexCoordBuffer() {
    }

    @Override
    void apply(Bitmap bmp) {
        for (GlFilter f : filters) {
            f.apply(bmp);
        }
    }
}
