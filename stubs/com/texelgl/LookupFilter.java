/*
 * Stands in for texelgl's colour lookup shader: each pixel takes the colour of its lookup image
 * (512x512, 8x8 tiles of 64x64: tile = blue, x in the tile = red, y = green), mixed by strength.
 */
package com.texelgl;

import android.graphics.Bitmap;

public class LookupFilter extends GlFilter {
    private final Bitmap lut;
    private final float strength;

    public LookupFilter(Bitmap lut, float strength) {
        this.lut = lut;
        this.strength = strength;
    }

    @Override
    void apply(Bitmap bmp) {
        int[] table = new int[512 * 512];
        lut.getPixels(table, 0, 512, 0, 0, 512, 512);
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        int t = Math.round(strength * 256);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
            int tile = b * 63 / 255;
            int l = table[(tile / 8 * 64 + g * 63 / 255) * 512 + tile % 8 * 64 + r * 63 / 255];
            r += ((l >> 16 & 255) - r) * t >> 8;
            g += ((l >> 8 & 255) - g) * t >> 8;
            b += ((l & 255) - b) * t >> 8;
            px[i] = (c & 0xFF000000) | r << 16 | g << 8 | b;
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h);
    }
}
