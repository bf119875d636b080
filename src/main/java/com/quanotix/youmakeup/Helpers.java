package com.quanotix.youmakeup;

import android.content.Context;
import android.graphics.Bitmap;

import com.yubitu.android.YouFace.NativeFunc;

/**
 * Colour tables of the editor's swatch strips and the bridge that hands photos to the face engine
 * (NativeFunc) and back. Stages: 0 original, 1 committed, 2 working result of the editor session,
 * 3 filter layer / "before" copy (see NativeFunc for what each call reads and writes).
 */
public class Helpers {
    /**
     * Created on the first call to Instance().
     */
    private static Helpers instance = null;

    /** Skin tone swatches of beauty sub-tool 3; filterIndexes[i] is the tone filter of swatch i. */
    public static int[] beautyColors = {
        0xFFFFE4D6, 0xFFFCD5C2, 0xFFF6C6AD, 0xFFFFC4C4, 0xFFF4B49A, 0xFFE8B88F, 0xFFD9A06F, 0xFFC68642
    };
    /**
     * Parallel to beautyColors: both have 8 entries, and index i of one pairs with index i of the
     * other.
     */
    public static int[] filterIndexes = {1, 2, 3, 4, 5, 6, 7, 8};

    /** Swatches of the brow, lip and hair strips; index 0 (value 0) is "no colour". */
    public static int[] browColors = {
        0, 0xFF1E1410, 0xFF3B2417, 0xFF4E3524, 0xFF6B4A33, 0xFF8B6A4F, 0xFFA67B5B, 0xFF5A5A5A
    };
    public static int[] lipColors = {
        0, 0xFFD0303C, 0xFFB5122E, 0xFF8E1B3A, 0xFFE85A71, 0xFFF07C8C, 0xFFD96A4A, 0xFFC2185B, 0xFF9C4A5B, 0xFFFF8A80
    };
    public static int[] hairColors = {
        0, 0xFF2B1B10, 0xFF5A3825, 0xFF8B5A2B, 0xFFB5651D, 0xFFD8B060, 0xFFE8D39A, 0xFFA52A2A,
        0xFF8E2040, 0xFF6A1B9A, 0xFF1E4FA0, 0xFF9E9E9E
    };

    public static Helpers Instance() {
        if (instance == null) {
            instance = new Helpers();
        }
        return instance;
    }

    /** The Java engine needs no context. */
    public static void init(Context ctx) {
    }

    /** A newly loaded photo: every stage becomes this photo. */
    public static void nativeInitPhoto(Bitmap b) {
        NativeFunc.initPhoto(pixelsOf(b), b.getWidth(), b.getHeight());
    }

    /** Copies stage into dst, a mutable bitmap of the stage's size. */
    public static void nativeGetPhoto(Bitmap dst, int stage) {
        // dst must match the stage's size, since the stage fills w * h ints row by row. For
        // example, 1000x1000 is 1,000,000 ints (4 MB).
        int w = dst.getWidth(), h = dst.getHeight();
        int[] argb = new int[w * h];
        NativeFunc.getPhoto(stage, argb);
        dst.setPixels(argb, 0, w, 0, 0, w, h);
    }

    /** Copies src into stage. */
    public static void nativeSetPhoto(Bitmap src, int stage) {
        NativeFunc.setPhoto(stage, pixelsOf(src), src.getWidth(), src.getHeight());
    }

    private static int[] pixelsOf(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] argb = new int[w * h];
        // Reads the whole bitmap with stride w into packed ARGB ints.
        b.getPixels(argb, 0, w, 0, 0, w, h);
        return argb;
    }
}
