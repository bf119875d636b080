package com.quanotix.youmakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Image view that shows its bitmap through two matrices: baseScale fits the bitmap centred in the
 * view, and displayMatrix holds the user's zoom and pan on top of it. Subclasses change
 * displayMatrix directly and apply it with setImageMatrix(getPhotoMatrix()).
 */
public class ZoomImageView extends ImageView {

    /** Told when the photo matrix changes; subclasses decide when to call it. */
    public interface OnMatrixChangeListener {
        void onBegin();
        void onMove();
        void onChanged();
    }

    protected Bitmap bitmap;
    protected Matrix baseScale = new Matrix();
    protected Matrix displayMatrix = new Matrix();
    protected OnMatrixChangeListener listener;

    public ZoomImageView(Context context) {
        super(context);
        // setImageMatrix only takes effect with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
    }

    /** Bitmap to view mapping: the base fit followed by the user's zoom and pan. */
    public Matrix getPhotoMatrix() {
        Matrix m = new Matrix(baseScale);
        // The base fit is applied first and the user's matrix after it, so zoom and pan work in
        // view pixels.
        m.postConcat(displayMatrix);
        return m;
    }

    /**
     * Shows b fitted into the view. With reset the user's zoom and pan are dropped. When the view
     * has no size yet, the fit and layoutImage wait for onSizeChanged.
     */
    public void loadBitmap(Bitmap b, boolean reset) {
        bitmap = b;
        // Set again so the matrix stays in charge after the new bitmap is attached.
        setScaleType(ScaleType.MATRIX);
        setImageBitmap(b);
        if (reset) {
            // Without reset the old zoom and pan carry over to the new bitmap.
            displayMatrix.reset();
        }
        // Before layout the size is 0, and the fit would scale by 0; onSizeChanged fits later
        // instead.
        if (getWidth() > 0 && getHeight() > 0) {
            fitImage();
        }
    }

    /** Called after the image has been fitted into the view. */
    public void layoutImage() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (bitmap != null && w > 0 && h > 0) {
            fitImage();
        }
    }

    private void fitImage() {
        float vw = getWidth();
        float vh = getHeight();
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        // A 600 x 900 bitmap in a 1080 x 1200 view scales by 1200/900 and is centred across.
        float sc = Math.min(vw / bw, vh / bh);
        baseScale.setScale(sc, sc);
        // In the 600 x 900 example the scale is 1.333, so the width is 800 and x shifts by (1080 -
        // 800) / 2 = 140, while y shifts by 0.
        baseScale.postTranslate((vw - bw * sc) / 2, (vh - bh * sc) / 2);
        setImageMatrix(getPhotoMatrix());
        // Runs after the new matrix is applied, so subclasses lay out against the current fit.
        layoutImage();
    }

    /** Moves ev, which the activity gets in window coordinates, into this view's coordinates. */
    protected void toViewCoords(MotionEvent ev) {
        int[] loc = new int[2];
        getLocationInWindow(loc);
        // Shifts the event in place, so it must run only once per event.
        ev.offsetLocation(-loc[0], -loc[1]);
    }

    /** Scale factor of m (length of its transformed x axis). */
    public float scaleOf(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        // Stays the same under rotation: scale 2 turned 90 degrees has MSCALE_X 0 and MSKEW_Y 2,
        // which still gives 2.
        return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
    }

    /** The user's zoom: 1 when the photo is shown as fitted. */
    public float getScale() {
        return scaleOf(displayMatrix);
    }

    /**
     * Drops the user's zoom and pan and applies the result. The base fit already centres the photo
     * along both axes, which every caller asks for.
     */
    public void resetMatrix(boolean horizontal, boolean vertical) {
        displayMatrix.reset();
        setImageMatrix(getPhotoMatrix());
    }
}
