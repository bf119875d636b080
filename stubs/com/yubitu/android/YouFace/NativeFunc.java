/*
 * Stands in for the libYouFace native face and photo engine (the JNI class of libYouFace.so).
 * Plain Java instead of native methods: it keeps the photo stages that Helpers hands it as ARGB
 * arrays and each proc* call does a small real pixel operation computed from its arguments.
 * Landmark detection is out of reach, so facialDetect places a frontal 68-point face shape.
 *
 * Stages: 0 original photo, 1 committed photo, 2 working result of the editor session,
 * 3 filter layer (or the "before" copy that onStartEditor makes).
 *   setPhoto(3)             stage 3 = layer, and stage 2 = layer too (a full-strength filter)
 *   onStartEditor           stage 2 = stage 3 = stage 1
 *   onEndEditor(1 | 0)      stage 1 = stage 2 | stage 2 = stage 1
 *   procImageFilter(1)      stage 2 = stage 3 blended over stage 1 by level/255
 *   procImageFilter(5)      stage 2 = effect of stage 1
 *   procCurveFilter         stage 3 = stage 2 = curves of stage 1
 *   procSkinRetouch         stage 2 = retouch of stage 1 (with the tone filter for mode 2)
 *   procImageSlim           warps stage 2 (mode 1 first restarts stage 2 from stage 1)
 *   procImageHeal           patch on stage 2
 *   facialDetect            reads stage 1
 * All methods lock the class: they are called from the UI thread and worker threads.
 */
package com.yubitu.android.YouFace;

import android.util.Log;

import java.io.File;

public class NativeFunc {
    private static final int[][] stages = new int[4][];
    private static final int[] widths = new int[4];
    private static final int[] heights = new int[4];

    /** Checks that the face model files are in dir (frontalface.xml, Venus/). */
    public static synchronized void setCacheFolder(String dir) {
        if (!new File(dir, "frontalface.xml").isFile() || !new File(dir, "Venus").isDirectory()) {
            Log.w("NativeFunc", "face model files missing in " + dir);
        }
    }

    public static synchronized void exit() {
        for (int i = 0; i < 4; i++) {
            stages[i] = null;
        }
    }

    /** All stages become this photo; argb is w*h pixels. */
    public static synchronized void initPhoto(int[] argb, int w, int h) {
        for (int i = 0; i < 4; i++) {
            put(i, argb.clone(), w, h);
        }
    }

    /** Stage stage becomes argb (taken over, not copied). */
    public static synchronized void setPhoto(int stage, int[] argb, int w, int h) {
        put(stage, argb, w, h);
        if (stage == 3) {
            put(2, argb.clone(), w, h);
        }
    }

    /** Copies stage stage into out (the same number of pixels). */
    public static synchronized void getPhoto(int stage, int[] out) {
        System.arraycopy(stages[stage], 0, out, 0, out.length);
    }

    public static synchronized void onStartEditor(int tool) {
        copy(1, 2);
        copy(1, 3);
    }

    public static synchronized void onEndEditor(int save) {
        if (save == 1) {
            copy(2, 1);
        } else {
            copy(1, 2);
        }
    }

    /**
     * kind 1: blends the filter layer (stage 3) over stage 1 by level/255 into stage 2.
     * kind 5: effect tool 1 posterize, 2 oil paint, 3 displace of stage 1 at level 0..100 into stage 2.
     */
    public static synchronized void procImageFilter(int kind, int tool, int level) {
        int w = widths[1], h = heights[1];
        int[] src = stages[1];
        int[] dst = new int[src.length];
        if (kind == 1) {
            int[] layer = stages[3];
            for (int i = 0; i < src.length; i++) {
                dst[i] = mix(src[i], layer[i], level);
            }
        } else if (tool == 1) {
            int n = 2 + (100 - level) * 14 / 100;
            for (int i = 0; i < src.length; i++) {
                int c = src[i];
                dst[i] = argb(c >>> 24, quant(c >> 16 & 255, n), quant(c >> 8 & 255, n), quant(c & 255, n));
            }
        } else if (tool == 2) {
            oilPaint(src, dst, w, h, 1 + level / 30);
        } else {
            double amp = level * Math.min(w, h) / 2000.0, period = Math.max(8, Math.min(w, h) / 8);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int sx = clamp((int) Math.round(x + amp * Math.sin(2 * Math.PI * y / period)), w - 1);
                    int sy = clamp((int) Math.round(y + amp * Math.sin(2 * Math.PI * x / period)), h - 1);
                    dst[y * w + x] = src[sy * w + sx];
                }
            }
        }
        put(2, dst, w, h);
    }

    /**
     * Tone curves: pts holds, per channel, count floats read as (x, y) points in 0..255; channels 4 =
     * master then R, G, B, 3 = R, G, B. Stage 1 goes through them, mixed by strength/255, into the
     * filter layer (stage 3) and the working stage.
     */
    public static synchronized void procCurveFilter(float[] pts, int channels, int count, int strength) {
        int[][] luts = new int[channels][];
        for (int c = 0; c < channels; c++) {
            luts[c] = curveLut(pts, c * count, count / 2);
        }
        int off = channels - 3;
        int[] src = stages[1];
        int[] dst = new int[src.length];
        for (int i = 0; i < src.length; i++) {
            int c = src[i];
            int[] rgb = {c >> 16 & 255, c >> 8 & 255, c & 255};
            for (int k = 0; k < 3; k++) {
                rgb[k] = luts[off + k][off == 1 ? luts[0][rgb[k]] : rgb[k]];
            }
            dst[i] = mix(c, argb(c >>> 24, rgb[0], rgb[1], rgb[2]), strength);
        }
        put(3, dst, widths[1], heights[1]);
        put(2, dst.clone(), widths[1], heights[1]);
    }

    /**
     * Stage 1 into stage 2: skin-toned pixels are smoothed by strength 0..100, then every pixel is
     * lightened (mode 1, whitening) or warmed toward a rosy tone (mode 2), the deeper the higher the
     * tone filter (1..8); mode 0 only smooths.
     */
    public static synchronized void procSkinRetouch(int mode, int strength, int filter) {
        int w = widths[1], h = heights[1];
        int[] src = stages[1];
        int[] dst = new int[src.length];
        int t = strength * 255 / 100;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = src[y * w + x];
                if (isSkin(c)) {
                    c = mix(c, boxAverage(src, w, h, x, y, 2), t * 3 / 5);
                }
                int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                int tone = mode == 1 ? argb(255, r + (255 - r) / 2, g + (255 - g) / 2, b + (255 - b) / 2)
                        : argb(255, Math.min(255, r + 30), g * (20 - filter) / 20, b * (10 - filter) / 10);
                dst[y * w + x] = mode == 0 ? c : mix(c, tone, t / 2);
            }
        }
        put(2, dst, w, h);
    }

    /**
     * Liquify on the working stage: pushes the pixels at (x0,y0) toward (x1,y1). Mode 1 (left cheek,
     * the first of a face-shape pair) restarts the working stage from stage 1, so a face-shape level
     * is not applied on top of the last one; modes 0 (free drag) and 2 build on it.
     */
    public static synchronized void procImageSlim(int x0, int y0, int x1, int y1, int mode) {
        if (mode == 1) {
            copy(1, 2);
        }
        warp(stages[2], widths[2], heights[2], x0, y0, x1, y1);
    }

    /**
     * Blemish removal on the working stage: the size x size patch at (srcX,srcY) is laid over the
     * one at (dstX,dstY) through mask (ALPHA_8 bytes, 0..255 = coverage). flag is unused.
     */
    public static synchronized void procImageHeal(int srcX, int srcY, int dstX, int dstY, int size, int flag, byte[] mask) {
        int w = widths[2], h = heights[2];
        int[] px = stages[2];
        int[] from = px.clone();
        int stride = mask.length / size;
        for (int j = 0; j < size; j++) {
            for (int i = 0; i < size; i++) {
                int sx = srcX + i, sy = srcY + j, dx = dstX + i, dy = dstY + j;
                if (sx >= 0 && sy >= 0 && dx >= 0 && dy >= 0 && sx < w && dx < w && sy < h && dy < h) {
                    px[dy * w + dx] = mix(from[dy * w + dx], from[sy * w + sx], mask[j * stride + i] & 255);
                }
            }
        }
    }

    /** Warps the given w x h pixels in place along stroke {x0,y0,x1,y1} (first point toward the second). */
    public static void imageSlimFilter(int[] argb, int w, int h, int[] stroke) {
        warp(argb, w, h, stroke[0], stroke[1], stroke[2], stroke[3]);
    }

    /**
     * Stand-in for landmark detection: no face (0) when the stage-1 photo is a single colour, else a
     * frontal 68-point face shape (iBUG layout, as x,y pairs in out[0..135]) centred in the photo,
     * half the photo wide, with its box l,t,r,b in out[136..139]; returns 1.
     */
    public static synchronized int facialDetect(float[] out, int len) {
        int[] px = stages[1];
        int i = 1;
        while (i < px.length && px[i] == px[0]) {
            i++;
        }
        if (i == px.length) {
            return 0;
        }
        float w = widths[1], h = heights[1];
        float fw = w / 2, fh = fw * 1.25f;
        if (fh > h * 0.8f) {
            fh = h * 0.8f;
            fw = fh / 1.25f;
        }
        float l = (w - fw) / 2, t = (h - fh) / 2;
        float[] uv = new float[136];
        for (int k = 0; k <= 16; k++) {            // jaw, temple to temple through the chin
            double a = Math.PI * k / 16;
            set(uv, k, 0.5 - 0.46 * Math.cos(a), 0.32 + 0.68 * Math.sin(a));
        }
        for (int k = 0; k < 5; k++) {              // brows, left outer→inner, right inner→outer
            double v = 0.2 - 0.06 * Math.sin(Math.PI * k / 4);
            set(uv, 17 + k, 0.12 + 0.075 * k, v);
            set(uv, 26 - k, 0.88 - 0.075 * k, v);
        }
        for (int k = 0; k < 4; k++) {              // nose bridge
            set(uv, 27 + k, 0.5, 0.32 + 0.077 * k);
        }
        for (int k = 0; k < 5; k++) {              // nose bottom
            set(uv, 31 + k, 0.42 + 0.04 * k, 0.63 - 0.015 * Math.abs(k - 2));
        }
        double[] eu = {-1, -1 / 3.0, 1 / 3.0, 1, 1 / 3.0, -1 / 3.0}, ev = {0, -1, -1, 0, 1, 1};
        for (int k = 0; k < 6; k++) {              // eyes: corner, upper lid, corner, lower lid
            set(uv, 36 + k, 0.32 + 0.075 * eu[k], 0.33 + 0.025 * ev[k]);
            set(uv, 42 + k, 0.68 + 0.075 * eu[k], 0.33 + 0.025 * ev[k]);
        }
        for (int k = 0; k < 12; k++) {             // outer lip from the left corner over the top
            double a = Math.PI + Math.PI * k / 6;
            set(uv, 48 + k, 0.5 + 0.17 * Math.cos(a), 0.79 + 0.07 * Math.sin(a));
        }
        for (int k = 0; k < 8; k++) {              // inner lip
            double a = Math.PI + Math.PI * k / 4;
            set(uv, 60 + k, 0.5 + 0.12 * Math.cos(a), 0.79 + 0.025 * Math.sin(a));
        }
        for (int k = 0; k < 136; k += 2) {
            out[k] = l + uv[k] * fw;
            out[k + 1] = t + uv[k + 1] * fh;
        }
        out[136] = l;
        out[137] = t;
        out[138] = l + fw;
        out[139] = t + fh;
        return 1;
    }

    private static void set(float[] uv, int point, double u, double v) {
        uv[point * 2] = (float) u;
        uv[point * 2 + 1] = (float) v;
    }

    private static void put(int stage, int[] argb, int w, int h) {
        stages[stage] = argb;
        widths[stage] = w;
        heights[stage] = h;
    }

    private static void copy(int from, int to) {
        put(to, stages[from].clone(), widths[from], heights[from]);
    }

    private static int clamp(int v, int max) {
        return v < 0 ? 0 : (v > max ? max : v);
    }

    private static int argb(int a, int r, int g, int b) {
        return a << 24 | clamp(r, 255) << 16 | clamp(g, 255) << 8 | clamp(b, 255);
    }

    /** c0 toward c1 by t/255 (alpha kept from c0). */
    private static int mix(int c0, int c1, int t) {
        int r = (c0 >> 16 & 255) + ((c1 >> 16 & 255) - (c0 >> 16 & 255)) * t / 255;
        int g = (c0 >> 8 & 255) + ((c1 >> 8 & 255) - (c0 >> 8 & 255)) * t / 255;
        int b = (c0 & 255) + ((c1 & 255) - (c0 & 255)) * t / 255;
        return argb(c0 >>> 24, r, g, b);
    }

    private static int quant(int v, int n) {
        return Math.round(v * (n - 1) / 255f) * 255 / (n - 1);
    }

    /** Skin tone by the usual YCbCr box. */
    private static boolean isSkin(int c) {
        int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
        float cb = 128 - 0.168736f * r - 0.331264f * g + 0.5f * b;
        float cr = 128 + 0.5f * r - 0.418688f * g - 0.081312f * b;
        return cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
    }

    private static int boxAverage(int[] px, int w, int h, int x, int y, int rad) {
        int r = 0, g = 0, b = 0, n = 0;
        for (int yy = Math.max(0, y - rad); yy <= Math.min(h - 1, y + rad); yy++) {
            for (int xx = Math.max(0, x - rad); xx <= Math.min(w - 1, x + rad); xx++) {
                int c = px[yy * w + xx];
                r += c >> 16 & 255;
                g += c >> 8 & 255;
                b += c & 255;
                n++;
            }
        }
        return argb(255, r / n, g / n, b / n);
    }

    /** Oil paint: each pixel takes the mean colour of the most frequent of 16 intensity bins around it. */
    private static void oilPaint(int[] src, int[] dst, int w, int h, int rad) {
        int[] count = new int[16], sr = new int[16], sg = new int[16], sb = new int[16];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                java.util.Arrays.fill(count, 0);
                java.util.Arrays.fill(sr, 0);
                java.util.Arrays.fill(sg, 0);
                java.util.Arrays.fill(sb, 0);
                int best = 0;
                for (int yy = Math.max(0, y - rad); yy <= Math.min(h - 1, y + rad); yy++) {
                    for (int xx = Math.max(0, x - rad); xx <= Math.min(w - 1, x + rad); xx++) {
                        int c = src[yy * w + xx];
                        int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                        int bin = (r + g + b) / 48;
                        count[bin]++;
                        sr[bin] += r;
                        sg[bin] += g;
                        sb[bin] += b;
                        if (count[bin] > count[best]) {
                            best = bin;
                        }
                    }
                }
                int n = count[best];
                dst[y * w + x] = argb(src[y * w + x] >>> 24, sr[best] / n, sg[best] / n, sb[best] / n);
            }
        }
    }

    /** 256-entry table through n points (x,y) of pts from off, straight between points, flat outside. */
    private static int[] curveLut(float[] pts, int off, int n) {
        int[] lut = new int[256];
        for (int v = 0; v < 256; v++) {
            float y = v;
            if (n > 0) {
                int k = 0;
                while (k < n && pts[off + k * 2] < v) {
                    k++;
                }
                if (k == 0) {
                    y = pts[off + 1];
                } else if (k == n) {
                    y = pts[off + (n - 1) * 2 + 1];
                } else {
                    float xa = pts[off + (k - 1) * 2], ya = pts[off + (k - 1) * 2 + 1];
                    float xb = pts[off + k * 2], yb = pts[off + k * 2 + 1];
                    y = ya + (yb - ya) * (v - xa) / (xb - xa);
                }
            }
            lut[v] = clamp(Math.round(y), 255);
        }
        return lut;
    }

    /**
     * Forward warp: pixels within a radius around (x0,y0) move along (x1-x0, y1-y0), fully at the
     * centre and fading to none at the rim; sampled bilinearly from a copy.
     */
    private static void warp(int[] px, int w, int h, int x0, int y0, int x1, int y1) {
        float mx = x1 - x0, my = y1 - y0, m2 = mx * mx + my * my;
        if (m2 == 0) {
            return;
        }
        float rad = Math.max((float) Math.sqrt(m2) * 2, Math.min(w, h) / 8f), r2 = rad * rad;
        int[] from = px.clone();
        for (int y = Math.max(0, (int) (y0 - rad)); y <= Math.min(h - 1, (int) (y0 + rad)); y++) {
            for (int x = Math.max(0, (int) (x0 - rad)); x <= Math.min(w - 1, (int) (x0 + rad)); x++) {
                float d2 = (x - x0) * (x - x0) + (y - y0) * (y - y0);
                if (d2 >= r2) {
                    continue;
                }
                float k = (r2 - d2) / (r2 - d2 + m2);
                k *= k;
                px[y * w + x] = sample(from, w, h, x - k * mx, y - k * my);
            }
        }
    }

    private static int sample(int[] px, int w, int h, float x, float y) {
        x = Math.max(0, Math.min(w - 1, x));
        y = Math.max(0, Math.min(h - 1, y));
        int xa = (int) x, ya = (int) y, xb = Math.min(w - 1, xa + 1), yb = Math.min(h - 1, ya + 1);
        int fx = (int) ((x - xa) * 255), fy = (int) ((y - ya) * 255);
        int top = mix(px[ya * w + xa], px[ya * w + xb], fx);
        int bottom = mix(px[yb * w + xa], px[yb * w + xb], fx);
        return mix(top, bottom, fy);
    }
}
