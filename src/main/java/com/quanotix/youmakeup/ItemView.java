package com.quanotix.youmakeup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A bitmap sticker placed on the photo in view coordinates: an unrotated bounds rect turned by a
 * rotation about its centre. It holds either one bitmap drawn with its own alpha, or references to
 * a caller's layer and alpha arrays, drawn in index order. While selected it shows a frame with a
 * scale handle (bottom-right) and a rotate handle (top-right) and follows touches.
 * Bitmaps are only recycled when setBitmap is asked to: they may be shared with a backup.
 */
public class ItemView {

    private static final float HANDLE_RADIUS = 22f;
    /**
     * Touches count within twice the drawn handle radius, so the small handle is easy to hit.
     */
    private static final float HIT_RADIUS = 44f;
    /**
     * In view pixels, for each side separately; a scale step that would go smaller is ignored.
     */
    private static final float MIN_SIZE = 20f;

    private Bitmap bitmap;
    private Bitmap[] layers;
    private int[] layerAlphas;
    private int alpha = 255;

    private RectF bounds = new RectF();
    private boolean boundsSet = false;
    private float rotation = 0f;

    private boolean keepAspect = false;   // the scale handle keeps the aspect
    private boolean selected = false;

    // 0 = no gesture, 1 = moving, 2 = scaling, 3 = rotating
    private int gesture = 0;
    private float startX, startY;
    private RectF startBounds = new RectF();
    private float startRotation;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ItemView() {
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2);
        framePaint.setColor(Color.WHITE);
        handlePaint.setColor(0xCCFF4081);
    }

    /** Shows one bitmap; with recycleOld the previous one is recycled (callers pass false). */
    public void setBitmap(Bitmap b, boolean recycleOld) {
        // Never recycles a bitmap that is being set again.
        if (recycleOld && bitmap != null && bitmap != b) {
            bitmap.recycle();
        }
        bitmap = b;
        layers = null;
        layerAlphas = null;
    }

    /** Draws every non-null layers[i] with alphas[i]; the arrays are kept by reference. */
    public void setBitmaps(Bitmap[] layers, int[] alphas) {
        bitmap = null;
        this.layers = layers;
        layerAlphas = alphas;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setAlpha(int a) {
        alpha = a;
    }

    public int getAlpha() {
        return alpha;
    }

    public boolean isEmpty() {
        return bitmap == null && layers == null;
    }

    public boolean hasBounds() {
        return boundsSet;
    }

    /** Drops the images, without recycling anything; the placement stays for the next image. */
    public void clear() {
        bitmap = null;
        layers = null;
        layerAlphas = null;
        // Ends any gesture, so later touchMove calls change nothing.
        gesture = 0;
    }

    public void setBounds(float l, float t, float r, float b) {
        // Min and max order the edges, so passing right < left still gives a non-negative rect.
        bounds.set(Math.min(l, r), Math.min(t, b), Math.max(l, r), Math.max(t, b));
        boundsSet = true;
    }

    /** Rotation in degrees about the centre of the bounds. */
    public void setRotation(float degrees) {
        rotation = degrees;
    }

    /** Draws on screen, with the frame and handles while selected. */
    public void draw(Canvas canvas) {
        drawMapped(canvas, null);
        // The frame and handles are drawn in the same rotated frame as the image.
        if (!selected || isEmpty() || !boundsSet) {
            return;
        }
        canvas.save();
        canvas.rotate(rotation, bounds.centerX(), bounds.centerY());
        canvas.drawRect(bounds, framePaint);
        canvas.drawCircle(bounds.right, bounds.bottom, HANDLE_RADIUS, handlePaint);
        canvas.drawCircle(bounds.right, bounds.top, HANDLE_RADIUS, handlePaint);
        canvas.restore();
    }

    /** Draws the images only, with their geometry mapped through m (none when m is null). */
    public void drawMapped(Canvas canvas, Matrix m) {
        if (isEmpty() || !boundsSet) {
            return;
        }
        canvas.save();
        if (m != null) {
            canvas.concat(m);
        }
        canvas.rotate(rotation, bounds.centerX(), bounds.centerY());
        if (bitmap != null) {
            drawImage(canvas, bitmap, alpha);
        } else {
            // layerAlphas must be at least as long as layers; null layers are skipped in
            // drawImage.
            for (int i = 0; i < layers.length; i++) {
                drawImage(canvas, layers[i], layerAlphas[i]);
            }
        }
        canvas.restore();
    }

    private void drawImage(Canvas canvas, Bitmap b, int a) {
        if (b != null && !b.isRecycled()) {
            paint.setAlpha(a);
            // A null source rect stretches the whole bitmap into bounds, so the aspect follows
            // bounds.
            canvas.drawBitmap(b, null, bounds, paint);
        }
    }

    /** Re-bases the placement from view matrix oldM to newM: inverse of old, then new. */
    public void transform(Matrix oldM, Matrix newM) {
        if (!boundsSet) {
            return;
        }
        Matrix m = new Matrix();
        oldM.invert(m);
        m.postConcat(newM);
        float[] v = new float[9];
        m.getValues(v);
        // Length of the first matrix column, i.e. the uniform scale. For example, old scale 2 and
        // new scale 3 give 1.5, and a 100-wide item becomes 150.
        float scale = (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
        float[] c = {bounds.centerX(), bounds.centerY()};
        m.mapPoints(c);
        float hw = bounds.width() * scale / 2;
        float hh = bounds.height() * scale / 2;
        bounds.set(c[0] - hw, c[1] - hh, c[0] + hw, c[1] + hh);
        // Adds the matrix's own rotation; this is 0 when the two matrices differ only by scale and
        // translation.
        rotation += (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
    }

    /** Copies images, alpha and placement from src (bitmaps are shared, not copied). */
    public void copyFrom(ItemView src) {
        bitmap = src.bitmap;
        layers = src.layers;
        layerAlphas = src.layerAlphas;
        alpha = src.alpha;
        bounds.set(src.bounds);
        boundsSet = src.boundsSet;
        rotation = src.rotation;
    }

    /** Takes back the state kept in src (a backup, or the edited handle). */
    public void restoreFrom(ItemView src) {
        copyFrom(src);
    }

    /**
     * Every caller passes (false, true, true), what an item always does: the body drags and both
     * handles work. So it changes nothing.
     */
    public void setTouchFlags(boolean locked, boolean scalable, boolean rotatable) {
    }

    /** keepAspect: the scale handle keeps the aspect. Every caller shows the frame and handles. */
    public void setHandleFlags(boolean frame, boolean keepAspect, boolean handles) {
        this.keepAspect = keepAspect;
    }

    /** Selected items show their frame and handles and follow touches. */
    public void setSelected(boolean selected) {
        this.selected = selected;
        // Changing the selection ends a gesture in progress.
        gesture = 0;
    }

    /**
     * Starts a gesture: scaling or rotating when (x, y) hits that handle, else moving, wherever the
     * touch is, so the other item of a pair follows a drag that starts on the first.
     */
    public void touchDown(float x, float y) {
        // Reset first, so an unselected or empty item ignores the following moves.
        gesture = 0;
        if (!selected || isEmpty() || !boundsSet) {
            return;
        }
        float[] p = toLocal(x, y);
        // The scale handle is tested first. The handles can be 20 px apart and both within 44 px,
        // so scaling wins where the two overlap.
        if (Math.hypot(p[0] - bounds.right, p[1] - bounds.bottom) <= HIT_RADIUS) {
            gesture = 2;
        } else if (Math.hypot(p[0] - bounds.right, p[1] - bounds.top) <= HIT_RADIUS) {
            gesture = 3;
        } else {
            gesture = 1;
        }
        // Start values are in view coordinates; each move is computed afresh from them.
        startX = x;
        startY = y;
        startBounds.set(bounds);
        startRotation = rotation;
    }

    /** Moves, scales or rotates as the touchDown decided; does nothing without a gesture. */
    public void touchMove(float x, float y) {
        float cx = startBounds.centerX();
        float cy = startBounds.centerY();
        if (gesture == 1) {
            // Offsetting the start bounds, not the current ones, keeps deltas from adding up.
            bounds.set(startBounds);
            bounds.offset(x - startX, y - startY);
        } else if (gesture == 2) {
            // The handle follows the finger, the centre stays put.
            float[] p = toLocal(x, y);
            // Symmetric about the centre: moving the handle 30 px outward widens the item by 60.
            float hw = Math.abs(p[0] - cx);
            float hh = Math.abs(p[1] - cy);
            if (keepAspect) {
                float[] s = toLocal(startX, startY);
                // The ratio of the finger's distance from the centre now to its distance at the
                // start. For example, 100 px to 150 px gives f = 1.5, and both sides grow by half.
                float f = (float) (Math.hypot(p[0] - cx, p[1] - cy) / Math.hypot(s[0] - cx, s[1] - cy));
                hw = startBounds.width() / 2 * f;
                hh = startBounds.height() / 2 * f;
            }
            // Both sides must stay at least MIN_SIZE, or the bounds keep their last value.
            if (hw * 2 >= MIN_SIZE && hh * 2 >= MIN_SIZE) {
                bounds.set(cx - hw, cy - hh, cx + hw, cy + hh);
            }
        } else if (gesture == 3) {
            // Angles about the start centre, which rotating does not move.
            double a0 = Math.atan2(startY - cy, startX - cx);
            double a1 = Math.atan2(y - cy, x - cx);
            // Not wrapped: the value may pass 360 or go below 0.
            rotation = startRotation + (float) Math.toDegrees(a1 - a0);
        }
    }

    public void touchUp() {
        gesture = 0;
    }

    public boolean isScaling() {
        return gesture == 2;
    }

    public boolean isRotating() {
        return gesture == 3;
    }

    /** (x, y) in the item's unrotated frame. */
    private float[] toLocal(float x, float y) {
        float[] p = {x, y};
        Matrix m = new Matrix();
        // Undoes the draw rotation about the same centre, so hits can be tested against the
        // unrotated bounds.
        m.setRotate(-rotation, bounds.centerX(), bounds.centerY());
        m.mapPoints(p);
        return p;
    }
}
