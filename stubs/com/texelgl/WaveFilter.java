/*
 * Stands in for texelgl's "Deform" wave shader: rows are shifted sideways along a sine wave.
 */
package com.texelgl;

import android.graphics.Bitmap;

public class WaveFilter extends GlFilter {
    @Override
    void apply(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        int[] row = new int[w];
        double amp = w / 40.0, period = Math.max(8, h / 6.0);
        for (int y = 0; y < h; y++) {
            int shift = (int) Math.round(amp * Math.sin(2 * Math.PI * y / period));
            System.arraycopy(px, y * w, row, 0, w);
            for (int x = 0; x < w; x++) {
                px[y * w + x] = row[Math.max(0, Math.min(w - 1, x - shift))];
            }
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h);
    }
}
