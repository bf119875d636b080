package com.quanotix.youmakeup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.quanotix.youmakeup.libapi.AppUtil;
import com.yubitu.android.YouFace.NativeFunc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The photo stages the editors share through Helpers, and the tone-curve files BeautyPlus reads. */
@RunWith(RobolectricTestRunner.class)
public class PhotoEngineTest {
    /**
     * A and B are the two committed photos, and L is a filter layer; all three differ in every
     * channel.
     */
    private static final int A = 0xFF102030, B = 0xFF608090, L = 0xFFE0C0A0;

    @Test
    public void editorOpensCommitsAndDropsTheWorkingStage() {
        Helpers.nativeInitPhoto(photo(A, A, A));
        // B is written straight to the committed stage 1, and onStartEditor copies it into stages
        // 2 and 3; stage 0 keeps A.
        Helpers.nativeSetPhoto(photo(B, B, A), 1);
        NativeFunc.onStartEditor(15);
        assertStage(2, B, B, A);
        assertStage(3, B, B, A);
        assertStage(0, A, A, A);

        // A filter layer is also the working result until it is blended.
        Helpers.nativeSetPhoto(photo(L, L, L), 3);
        assertStage(2, L, L, L);
        NativeFunc.procImageFilter(1, 0, 0);
        // Each blend starts from the "before" copy (stage 3), so level 0 gives B back, not the
        // layer.
        assertStage(2, B, B, A);
        NativeFunc.procImageFilter(1, 0, 102);
        // Level 102 is 40% of the layer, rounded down: red 0x60 + 0.4 * (0xE0 - 0x60) = 147.2,
        // giving 0x93.
        assertStage(2, 0xFF939996, 0xFF939996, 0xFF63605C);

        // Cancel puts the committed photo back as the working one and leaves stage 1 as it was.
        NativeFunc.onEndEditor(0);
        assertStage(2, B, B, A);
        assertStage(1, B, B, A);

        NativeFunc.procImageFilter(5, 1, 100);    // posterize at level 100: two levels a channel
        // Two levels: 0x60 becomes 0x00 and 0x80 or higher becomes 0xFF; only the working stage
        // changes until Done.
        assertStage(2, 0xFF00FFFF, 0xFF00FFFF, 0xFF000000);
        assertStage(1, B, B, A);
        NativeFunc.onEndEditor(1);
        assertStage(1, 0xFF00FFFF, 0xFF00FFFF, 0xFF000000);
    }

    @Test
    public void curveFilesGiveMasterAndChannelCurves() {
        AppUtil.init(RuntimeEnvironment.getApplication());
        Helpers.nativeInitPhoto(photo(0xFF000000, 0xFF808080, 0xFFFFFFFF));

        // Bright: a "value" (master) curve 128 -> 168, then red 128 -> 132, green flat, blue 128 -> 124.
        assertTrue(BeautyPlus.nativeCurveFilter("beauty_curves/Bright", 255));
        // Grey 0x80 is lifted by the master curve to 168 (0xA8), then the channel curves move red
        // to 171 and blue to 165; black and white stay put.
        assertStage(2, 0xFF000000, 0xFFABA8A5, 0xFFFFFFFF);
        // The curve result is written to the "before" copy as well as the working stage.
        assertStage(3, 0xFF000000, 0xFFABA8A5, 0xFFFFFFFF);

        // Soft: a negative "value" means no master curve; the channel curves lift black and lower white.
        assertTrue(BeautyPlus.nativeCurveFilter("beauty_curves/Soft", 255));
        assertStage(2, 0xFF181418, 0xFF888280, 0xFFF0EBE6);

        // A missing curve file returns false and leaves the stages as they were.
        assertFalse(BeautyPlus.nativeCurveFilter("beauty_curves/Missing", 255));
        assertStage(2, 0xFF181418, 0xFF888280, 0xFFF0EBE6);
    }

    private static Bitmap photo(int... argb) {
        Bitmap b = Bitmap.createBitmap(argb.length, 1, Bitmap.Config.ARGB_8888);
        // A single row, so the stride is the pixel count.
        b.setPixels(argb, 0, argb.length, 0, 0, argb.length, 1);
        return b;
    }

    private static void assertStage(int stage, int... argb) {
        Bitmap b = Bitmap.createBitmap(argb.length, 1, Bitmap.Config.ARGB_8888);
        Helpers.nativeGetPhoto(b, stage);
        int[] px = new int[argb.length];
        b.getPixels(px, 0, argb.length, 0, 0, argb.length, 1);
        assertArrayEquals("stage " + stage, argb, px);
    }
}
