/*
 * Stands in for texelgl's skin smoothing shader: a blurred copy (scaled down and up again) is laid
 * over the picture at strength 0..1, drawn on a Canvas.
 */
package com.texelgl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class SmoothFilter extends GlFilter {
    private final float strength;

    public SmoothFilter(float strength) {
        this.strength = strength;
    }

    @Override
    void apply(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        Bitmap small = Bitmap.createScaledBitmap(bmp, Math.max(1, w / 6), Math.max(1, h / 6), true);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(Math.round(Math.max(0, Math.min(1, strength)) * 255));
        new Canvas(bmp).drawBitmap(small, null, new Rect(0, 0, w, h), paint);
        small.recycle();
    }
}
