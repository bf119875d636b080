/*
 * Stands in for the texelgl OpenGL ES filter library: a filter here draws its effect on a Canvas
 * instead of running a shader. The plain GlFilter passes the picture through ("Original").
 */
package com.texelgl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class GlFilter {
    /** Applies the effect to bmp (mutable ARGB_8888) in place; by default through colorMatrix(). */
    void apply(Bitmap bmp) {
        ColorMatrix m = colorMatrix();
        if (m == null) {
            return;
        }
        Bitmap src = bmp.copy(Bitmap.Config.ARGB_8888, false);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(m));
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(src, 0, 0, paint);
        src.recycle();
    }

    /** The colour matrix of the effect, null for none. */
    ColorMatrix colorMatrix() {
        return null;
    }

    /** A matrix that scales each colour channel by scale and adds offset (0..255). */
    static ColorMatrix scaleOffset(float scale, float offset) {
        return new ColorMatrix(new float[]{
            scale, 0, 0, 0, offset,
            0, scale, 0, 0, offset,
            0, 0, scale, 0, offset,
            0, 0, 0, 1, 0});
    }
}
