package com.quanotix.youmakeup.libapi;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decodes, turns and saves photos. Every photo it decodes or makes is a mutable ARGB_8888
 * bitmap, since the editor draws into it and copies native pixels into it.
 */
public class BitmapHelper {
    private static BitmapHelper instance = null;
    private static Context context;

    public static BitmapHelper getInstance() {
        if (instance == null) instance = new BitmapHelper();
        return instance;
    }

    /** Keeps the context whose ContentResolver opens URIs. */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /** Decoding options: mutable ARGB_8888 with inSampleSize sample. */
    static BitmapFactory.Options options(int sample) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inMutable = true;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return opts;
    }

    /** Decodes the photo at uri, scaled down to fit maxW x maxH. */
    public static Bitmap decodeBitmapFromURI(Uri uri, int maxW, int maxH) throws IOException {
        // The whole stream is read into memory because the bounds pass and the decode pass both
        // need the same bytes, and a content stream cannot be rewound.
        return decodeBitmapFromData(ResMgr.readAll(context.getContentResolver().openInputStream(uri)), maxW, maxH);
    }

    /** Decodes the photo file at path, scaled down to fit maxW x maxH. */
    public static Bitmap decodeBitmapFromFile(String path, int maxW, int maxH) throws IOException {
        return decodeBitmapFromData(ResMgr.readAll(new FileInputStream(path)), maxW, maxH);
    }

    /** Decodes the image file at path with inSampleSize sample; null when it fails. */
    public static Bitmap decodeBitmapFromFile(String path, int sample) {
        return BitmapFactory.decodeFile(path, options(sample));
    }

    /**
     * Decodes encoded image bytes scaled down to fit maxW x maxH, keeping the aspect ratio:
     * a power-of-two sample size first, then an exact scale. Null for empty or undecodable data.
     */
    public static Bitmap decodeBitmapFromData(byte[] data, int maxW, int maxH) {
        if (data == null || data.length == 0) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Fills only outWidth and outHeight; no pixels are allocated.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        // Undecodable data leaves the size at -1.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        // Capped at 1 so small photos are never enlarged. 4000 x 3000 into 1080 x 1080 gives 0.27.
        float scale = Math.min(1f, Math.min((float) maxW / bounds.outWidth, (float) maxH / bounds.outHeight));
        int sample = 1;
        while (scale * sample * 2 <= 1f) sample *= 2;
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options(sample));
        if (bmp == null) return null;

        // Taken from the original size, because the sampled decode may round its own size
        // differently.
        int w = Math.round(bounds.outWidth * scale), h = Math.round(bounds.outHeight * scale);
        // An exact fit, such as scale 1, needs no second copy.
        if (bmp.getWidth() == w && bmp.getHeight() == h) return bmp;
        Matrix m = new Matrix();
        // Separate x and y factors absorb the rounding in the sampled size: 2000 x 1500 becomes
        // 1080 x 810.
        m.setScale((float) w / bmp.getWidth(), (float) h / bmp.getHeight());
        Bitmap out = transform(bmp, m);
        bmp.recycle();
        return out;
    }

    /** Turns the photo upright as the EXIF orientation of the file at path says; recycles b when it makes a new one. */
    public static Bitmap modifyOrientation(Bitmap b, String path) {
        int orientation;
        try {
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        catch (IOException e) {
            // When the EXIF cannot be read, b is returned unchanged and not recycled.
            return b;
        }
        Matrix m = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_180: m.setRotate(180); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: m.setScale(1, -1); break;
            // Rotate, then mirror. transform moves the result back to the origin, so the sign of
            // the rotation does not affect the bounds.
            case ExifInterface.ORIENTATION_TRANSPOSE: m.setRotate(90); m.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_90: m.setRotate(90); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: m.setRotate(-90); m.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_270: m.setRotate(-90); break;
            // For normal or unknown orientations b itself comes back, so the caller cannot count
            // on a new bitmap.
            default: return b;
        }
        Bitmap out = transform(b, m);
        b.recycle();
        return out;
    }

    /** A new bitmap: b turned by degrees, counter-clockwise for positive values (the crop screen's left button gives 90). */
    public static Bitmap getRotate(Bitmap b, int degrees) {
        Matrix m = new Matrix();
        // Matrix.setRotate turns clockwise on screen because y points down, so the angle is
        // negated.
        m.setRotate(-degrees);
        return transform(b, m);
    }

    /** Mirrors b left to right, in place. */
    public static void flipH(Bitmap b) {
        flip(b, -1, 1);
    }

    /** Mirrors b top to bottom, in place. */
    public static void flipV(Bitmap b) {
        flip(b, 1, -1);
    }

    private static void flip(Bitmap b, float sx, float sy) {
        // Drawing b into itself would read pixels as they are overwritten, so the source is a
        // copy.
        Bitmap copy = b.copy(Bitmap.Config.ARGB_8888, false);
        Matrix m = new Matrix();
        // The pivot at the centre keeps the mirrored image on the bitmap.
        m.setScale(sx, sy, b.getWidth() / 2f, b.getHeight() / 2f);
        Paint paint = new Paint();
        // SRC replaces every pixel, including alpha; blending would leave old content under the
        // transparent pixels.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        new Canvas(b).drawBitmap(copy, m, paint);
        copy.recycle();
    }

    /** A new copy of b mirrored left to right (every caller passes mode 1). */
    public static Bitmap getFlipBitmap(Bitmap b, int mode) {
        Matrix m = new Matrix();
        m.setScale(-1, 1);
        return transform(b, m);
    }

    /** Draws src through m into a new mutable ARGB_8888 bitmap just holding the result. */
    private static Bitmap transform(Bitmap src, Matrix m) {
        RectF r = new RectF(0, 0, src.getWidth(), src.getHeight());
        m.mapRect(r);
        // Rotating 400 x 300 by 90 maps x to -300..0, so a shift of +300 gives a 300 x 400 result
        // starting at 0,0.
        m.postTranslate(-r.left, -r.top);
        // Rounding absorbs float error in the mapped size, such as 299.99998.
        Bitmap out = Bitmap.createBitmap(Math.round(r.width()), Math.round(r.height()), Bitmap.Config.ARGB_8888);
        // Filtering smooths the result when it is scaled or rotated.
        new Canvas(out).drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    public static void saveBitmapPNG(Bitmap b, String path) throws IOException {
        // PNG is lossless and ignores the quality value.
        save(b, path, Bitmap.CompressFormat.PNG, 100);
    }

    public static void saveBitmapJPG(Bitmap b, String path) throws IOException {
        save(b, path, Bitmap.CompressFormat.JPEG, 95);
    }

    private static void save(Bitmap b, String path, Bitmap.CompressFormat format, int quality) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // A false result becomes an IOException, so callers handle encoding failures like
            // write failures.
            if (!b.compress(format, quality, out)) throw new IOException("Cannot encode " + path);
        }
    }

    /** True when the MediaStore already holds a picture row for file f. */
    public static boolean isExistContentUri(Context ctx, File f) {
        try (Cursor c = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
          MediaStore.Images.Media.DATA + "=?", new String[]{f.getAbsolutePath()}, null)) {
            return c != null && c.getCount() > 0;
        }
    }
}
