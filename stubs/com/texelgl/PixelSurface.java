/*
 * Stands in for texelgl's off-screen EGL pbuffer renderer: the surface is a w x h bitmap, the input
 * is drawn into it on a Canvas (rotated and mirrored as asked) and the filter applies there.
 */
package com.texelgl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class PixelSurface {
    private Bitmap surface = null;
    private GlFilter filter = null;

    public void init(int w, int h) {
        surface = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    /** Draws b scaled to the surface. */
    public void setInputBitmap(Bitmap b) {
        setInputBitmapWithRotation(b, 0, false, false);
    }

    /**
     * Draws b turned by degrees (0/90/180/270) into the surface, mirrored left-right when mirror
     * and upside down when flipV; the surface's size is already the turned one.
     */
    public void setInputBitmapWithRotation(Bitmap b, int degrees, boolean mirror, boolean flipV) {
        int w = surface.getWidth(), h = surface.getHeight();
        boolean swap = Math.abs(degrees) % 180 == 90;
        Matrix m = new Matrix();
        m.postTranslate(-b.getWidth() / 2f, -b.getHeight() / 2f);
        m.postRotate(degrees);
        m.postScale(w / (float) (swap ? b.getHeight() : b.getWidth()) * (mirror ? -1 : 1),
                h / (float) (swap ? b.getWidth() : b.getHeight()) * (flipV ? -1 : 1));
        m.postTranslate(w / 2f, h / 2f);
        Canvas canvas = new Canvas(surface);
        canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(b, m, new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    public void setFilter(GlFilter f) {
        filter = f;
    }

    public void draw() {
        if (filter != null) {
            filter.apply(surface);
        }
    }

    /** Copies the surface into dst, a mutable bitmap of the same size. */
    public void readPixelsInto(Bitmap dst) {
        Canvas canvas = new Canvas(dst);
        canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(surface, 0, 0, null);
    }

    public Bitmap captureBitmap() {
        return surface.copy(Bitmap.Config.ARGB_8888, true);
    }

    public void release() {
        if (surface != null) surface.recycle();
        surface = null;
    }
}
