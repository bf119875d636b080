/*
 * Shows a photo with a crop frame drawn over it. One finger drags the frame, and two fingers pan
 * and pinch-zoom the photo. The photo is tinted through a color matrix built from contrast,
 * brightness, saturation and hue. Every change to the photo matrix goes through updateMatrix,
 * which moves the overlay from the last saved matrix to the new one so the frame stays over the
 * same part of the photo. layoutImage must run after a bitmap is laid out, because it seeds that
 * saved matrix and the first crop rect. getCropRect maps the frame back into bitmap pixels for
 * cropping.
 */
package com.quanotix.youmakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.quanotix.youmakeup.libapi.AppUtil;

public class MCropView extends ZoomImageView {

    /**
     * Used to load the overlay's corner bitmaps in the constructor.
     */
    public Context context=null;

    /**
     * Ratio preset applied by setCropMode: 0 keeps the photo's own proportions, 1 is free, 2 is
     * square, 3 is 3:4 and 4 is 4:6. layoutImage re-applies it after each layout.
     */
    private int cropMode=1;
    private CropOverlay cropOverlay=new CropOverlay();
    /**
     * getPhotoRect fills and returns this same object on every call, so each call overwrites what
     * an earlier caller received.
     */
    private RectF photoRect = new RectF();

    /**
     * Set by the constructor to the newest view and cleared when that view leaves its window.
     */
    public static MCropView instance;

    /**
     * The defaults give an identity color matrix: contrast 0 gives scale 1 and offset 0,
     * brightness 0 adds nothing, saturation 1 leaves colors as they are, and hue 0 returns the
     * identity.
     */
    public float contrast=0f;
    public float brightness=0f;
    public float saturation=1f;
    public float hueAngle=0f;

    private float []matrixValues=new float[4];
    /**
     * Photo matrix as it was when the overlay was last moved. updateMatrix maps the overlay from
     * this matrix to the current one, so layoutImage must set it before the first update.
     */
    private Matrix previousMatrix = null;

    public int etMode = 0;

    /**
     * Display matrix at the start of a gesture. Each pinch move rebuilds from it, so scaling is
     * measured from the gesture start and does not compound across move events.
     */
    private Matrix savedMatrix = new Matrix();
    // 0 = idle, 1 = single-finger crop drag, 2 = two-finger pinch zoom
    private int touchMode = 0;
    /**
     * First pointer's position when the gesture began; pinch translation is measured from here.
     */
    private PointF startPoint = new PointF();
    /**
     * Point halfway between the first two pointers at pinch start, used as the fixed point for
     * scaling.
     */
    private PointF midPoint = new PointF();
    /**
     * Distance between the two pointers at pinch start, the divisor for the pinch scale.
     */
    private float startSpacing = 1f;
    private float startRotation = 0;

    public MCropView(Context context) {
        super(context);
        etMode = 0;
        this.context=context;
        MCropView.instance=this;

        try {

            // Everything is set up inside one try block. A failure at any step is only printed,
            // and the steps after it in the block are skipped.
            cropOverlay.init(0, false, true);
            cropOverlay.setFrameVisible(true, true);
            cropOverlay.setCornerBitmaps(
                    BitmapFactory.decodeResource(this.context.getResources(), R.drawable.scaledial),
                    BitmapFactory.decodeResource(this.context.getResources(), R.drawable.scaledial_rotate));




            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setDither(true);
            bitmapPaint.setFilterBitmap(true);

            strokePaint = new Paint();
            strokePaint.setStrokeWidth(5);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setAntiAlias(true);
            strokePaint.setColor(Color.WHITE);

            textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(26);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void layoutImage() {
        // The superclass layout runs first, so getPhotoMatrix and getPhotoRect below reflect the
        // new placement of the bitmap.
        super.layoutImage();

        try {
            // The matrix is copied rather than referenced, so later in-place changes to the photo
            // matrix leave this snapshot unchanged.
            previousMatrix = new Matrix(getPhotoMatrix());

            RectF photo = getPhotoRect();

            cropOverlay.clearRect();
            // The bounds confine the frame to the photo's on-screen rect.
            cropOverlay.setBounds(photo.left, photo.top, photo.right, photo.bottom);
            cropOverlay.setGridVisible(true);
            cropOverlay.setHandlesVisible(true);

            // initial crop rect is inset by a sixth of the photo on each side
            float l = photo.left + photo.width()/6;
            float r = photo.right - photo.width()/6;
            float t = photo.top + photo.height()/6;
            float b = photo.bottom  - photo.height()/6;

            cropOverlay.setCropRect(l, t, r, b);
            // The ratio starts unlocked; setCropMode below locks it again if the current preset
            // has a ratio.
            cropOverlay.setAspectLocked(true, false);

            // Re-applies the current preset to the fresh inset rect, so a chosen ratio survives a
            // new layout.
            setCropMode(cropMode);


            this.invalidate();




        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.loadBitmap(bitmap, true);
    }

    public void setCropMode(int mode) {
        try {
            this.cropMode = mode;
            // Insets the frame by a sixth of the width on the left and right, and by the same
            // fraction of the height on the top and bottom, so the frame keeps the photo's
            // proportions. A 900x600 photo gives w 150 and h 100, leaving a 600x400 frame.
            if (mode == 0) {
                RectF photoRect = this.getPhotoRect();
                float w = photoRect.width()/6;
                float h = photoRect.height()*w/photoRect.width();

                cropOverlay.setCropRect(
                        photoRect.left + w, photoRect.top + h,
                        photoRect.right - w, photoRect.bottom - h);
                cropOverlay.setAspectLocked(true, true);
                this.cropOverlay.setLabel("Original");
            }

            else if (mode==2) {
                // Shrinks the current frame to its shorter side and keeps its top-left corner: a
                // 500x300 frame becomes 300x300.
                RectF rect = cropOverlay.getRect();
                float min = Math.min(rect.width(), rect.height());
                cropOverlay.setCropRect(rect.left, rect.top, rect.left+min, rect.top+min);
                cropOverlay.setAspectLocked(true, true);
                cropOverlay.setLabel("1:1");

            } else if(mode==3) {
                this.getPhotoRect();
                RectF rect = cropOverlay.getRect();
                // Fits width:height 3:4 inside the current frame from its top-left corner. For a
                // 600x400 frame, h stays 400 and w becomes 300. For a 200x400 frame, w would be
                // 300, which is too wide, so w becomes 200 and h about 266.7.
                float h = rect.height();
                float w = h*3/4;
                if( w>rect.width()) {
                    w=rect.width();
                    h=w*4/3;
                }

                cropOverlay.setCropRect(rect.left, rect.top, rect.left+w, rect.top+h);
                cropOverlay.setAspectLocked(true, true);
                cropOverlay.setLabel("3:4");

            } else if(mode==4) {
                this.getPhotoRect();
                RectF rect = cropOverlay.getRect();
                // Same fit with a 2:3 ratio (labelled 4:6): a 600x300 frame gives w 200 and h 300.
                float h = rect.height();
                float w = h*2/3;
                if( w>rect.width()) {
                    w=rect.width();
                    h=w*3/2;
                }

                cropOverlay.setCropRect(rect.left, rect.top, rect.left+w, rect.top+h);
                cropOverlay.setAspectLocked(true, true);
                cropOverlay.setLabel("4:6");


            }

            else if(mode==1) {
                // Free mode only unlocks the ratio and leaves the current frame as it is.
                cropOverlay.setAspectLocked(true, false);
                cropOverlay.setLabel("Free X:Y");
            }

            this.invalidate();

        } catch( Exception ex )  {
            ex.printStackTrace();
        }
    }

    public void setListener(OnMatrixChangeListener listener) {
        this.listener = listener;
    }

    /** The window goes when its activity is destroyed; the static field then lets the view go. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MCropView.instance = null;
    }

    public void setEtMode(int mode) {
        etMode = mode;
    }
    public int getEtMode() {
        return etMode;
    }

    /**
     * Returns the total zoom as a percentage: the scaleOf values of the base and display matrices
     * are multiplied, times 100, and rounded. Values of 0.5 and 2.0 give 100.
     */
    public int getZoomVal() {
        float sc = this.scaleOf(this.baseScale) * this.scaleOf(displayMatrix);
        return Math.round(sc * 100);
    }
    /**
     * Resets the display matrix, then scales it around the view centre so that the zoom is val.
     */
    public void setZoomVal(int val) {
        try {
            // Resetting first makes the target absolute. For example, val 150 with a current
            // product of 50 gives a scale of 3, applied around the view centre.
            this.resetMatrix(true, true);
            float baseSc = this.scaleOf(this.baseScale);
            float dispSc = this.scaleOf(this.displayMatrix);
            float curSc = dispSc * baseSc * 100;
            float scale = val / curSc;
            float cx = this.getWidth()/ 2f;
            float cy = this.getHeight()/2f;
            this.displayMatrix.postScale(scale, scale, cx, cy);
            // The image matrix is refreshed before updateMatrix, so the drawn photo and the moved
            // overlay agree.
            setImageMatrix(getPhotoMatrix());
            this.updateMatrix();
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * The result is in bitmap pixels, truncated toward zero by the int casts, and PhotoCrop passes
     * it to cropBitmap.
     */
    public Rect getCropRect() {
        RectF rectF = cropOverlay.getRect();

        // map the on-screen crop rect back into bitmap coordinates
        Matrix mat = new Matrix();
        this.getPhotoMatrix().invert(mat);
        mat.mapRect(rectF);

        return new Rect((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom);
    }

    /**
     * Maps the bitmap's full bounds through the photo matrix to find where the photo sits on
     * screen. A bitmap must already be loaded.
     */
    public RectF getPhotoRect() {
        int dw = bitmap.getWidth();
        int dh = bitmap.getHeight();
        Matrix matrix = getPhotoMatrix();

        photoRect.set(0, 0, dw, dh);
        matrix.mapRect(photoRect);

        return photoRect;
    }
    /**
     * Does the same mapping as getPhotoRect but returns a new integer rect, truncated, which the
     * caller can keep.
     */
    public Rect getBoundsRect() {
        Matrix mat = getPhotoMatrix();

        RectF r = new RectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        mat.mapRect(r);

        return new Rect((int)r.left, (int)r.top, (int)r.right, (int)r.bottom);
    }

    /**
     * Call this after any change to the display matrix. The overlay is carried along by the change
     * since previousMatrix, and the snapshot is then replaced, so the next call measures only the
     * next change.
     */
    public void updateMatrix() {
        Matrix matrix= getPhotoMatrix();

        cropOverlay.transform(previousMatrix,matrix);
        previousMatrix = new Matrix(matrix);

        // The listener is notified after the overlay has moved, so it sees the updated frame.
        if( listener!=null) {
            listener.onChanged();
        }
        invalidate();
    }


    /**
     * Each of these four setters stores one value and rebuilds the whole filter from all four
     * fields, so the adjustments combine instead of replacing one another.
     */
    public void setContrast(float contrast) {
        this.contrast=contrast;
        applyColorFilter();
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
        applyColorFilter();
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
        applyColorFilter();
    }

    public void setHueColor(float hueAngle) {
        this.hueAngle = hueAngle;
        applyColorFilter();
    }

    /**
     * Builds a hue rotation. The angle is clamped to -180..180 degrees and converted to radians,
     * so 90 becomes pi/2. Exactly 0 returns the identity early. With cos 1 and sin 0, the rows
     * below would also give the identity, since row 0 becomes lr+1-lr=1, lg-lg=0 and lb-lb=0.
     */
    public ColorMatrix hueMatrix( float angle ) {
        ColorMatrix hueMatrix=new ColorMatrix();

        angle =clampValue(angle, 180f);
        float theta= angle/ 180f * (float) Math.PI;

        if( theta==0) {
            return hueMatrix;
        }

        float cosval = (float)Math.cos(theta);
        float sinval = (float)Math.sin(theta);

        // luminance weights of the red, green and blue channels
        float lr=0.213f;
        float lg=0.715f;
        float lb=0.072f;

        float[] hueVals=new float[25];
        hueVals[0] = lr + cosval*(1-lr) + sinval* -lr;
        hueVals[1] = lg + cosval* -lg  + sinval* -lg;
        hueVals[2] = lb + cosval* -lb  + sinval* (1-lb);
        hueVals[3] = 0f;
        hueVals[4] = 0f;
        hueVals[5] = lr + cosval* -lr  + sinval*0.143f;
        hueVals[6] = lg + cosval*(1-lg) + sinval*0.14f;
        hueVals[7] = lb + cosval* -lb  + sinval*-0.283f;
        hueVals[8] = 0f;
        hueVals[9] = 0f;
        hueVals[10] = lr + cosval* -lr  + sinval*-(1-lr);
        hueVals[11] = lg + cosval* -lg  + sinval*lg;
        hueVals[12] = lb + cosval*(1-lb) + sinval*lb;
        hueVals[13] = 0f;
        hueVals[14] = 0f;
        hueVals[15] = 0f;
        hueVals[16] = 0f;
        hueVals[17] = 0f;
        // The alpha row passes alpha through unchanged, and the red, green and blue rows have zero
        // alpha and offset terms.
        hueVals[18] = 1f;
        hueVals[19] = 0f;
        hueVals[20] = 0f;
        hueVals[21] = 0f;
        hueVals[22] = 0f;
        hueVals[23] = 0f;
        hueVals[24] = 1f;

        // Post-concatenating onto a new identity matrix leaves exactly the hue values.
        hueMatrix.postConcat( new ColorMatrix(hueVals));
        return hueMatrix;
    }

    /**
     * Limits val to -max_val..max_val: with max_val 180, an input of 200 gives 180 and -250 gives
     * -180.
     */
    private float clampValue(float val, float max_val) {
        return Math.min(max_val, Math.max(-max_val, val));
    }

    /**
     * Each postConcat applies its matrix after the earlier ones, so contrast is applied first,
     * then brightness, saturation and hue.
     */
    public ColorMatrix getToneColor() {


        ColorMatrix contrastMatrix = new ColorMatrix();
        // Contrast scales around mid-grey. Contrast 50 gives scale 1.5 and offset (-0.75+0.5)*255
        // = -63.75, so 127.5 stays 127.5 and 200 becomes 236.25. Contrast -100 gives scale 0,
        // which sets every channel to 127.5.
        float scale = contrast / 100f + 1;
        float offset = (-.5f * scale + .5f)*255f;
        contrastMatrix.set(new float[]{
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0});

        ColorMatrix brightnessMatrix = new ColorMatrix();
        // brightness is added straight to each color channel in 0-255 units, and alpha is left
        // untouched.
        brightnessMatrix.set(new float[]{
                1, 0, 0, 0, brightness,
                0, 1, 0, 0, brightness,
                0, 0, 1, 0, brightness,
                0, 0, 0, 1, 0});
        contrastMatrix.postConcat(brightnessMatrix);

        ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(this.saturation);
        contrastMatrix.postConcat(saturationMatrix);



        contrastMatrix.postConcat(this.hueMatrix(hueAngle));




        return contrastMatrix;
    }


    public void applyColorFilter() {

        clearColorFilter();

        // A new filter object is built from the current four fields on every call.
        this.setColorFilter(new ColorMatrixColorFilter(this.getToneColor()));
    }

    private Paint bitmapPaint;
    private Paint strokePaint;
    private Paint textPaint;



    @Override
    protected void onDraw(Canvas canvas) {
        // The superclass draws the photo first, so the overlay is painted on top of it.
        super.onDraw(canvas);

        try {
            cropOverlay.draw(canvas);

        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Routes touches. One finger drags the crop frame through the overlay. A second finger
     * switches to pinch mode, which pans by the first pointer's drift and scales by the change in
     * finger spacing. The event passes through toViewCoords before any coordinate is read.
     */
    public void handleTouch( MotionEvent event ) {
        toViewCoords(event);
        try {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    event.getX();
                    event.getY();

                    savedMatrix.set(displayMatrix);
                    startPoint.set(event.getX(), event.getY());

                    cropOverlay.onTouchDown(event.getX(), event.getY());

                    touchMode = 1;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    // On release, if getScale reports 1 or less, resetMatrix snaps the photo back
                    // and updateMatrix moves the overlay with it. This also runs when one of two
                    // fingers lifts, and it ends pinch mode.
                    if( getScale()<=1) {
                        this.resetMatrix(true, true);
                        updateMatrix();
                    }
                    cropOverlay.onTouchUp();
                    touchMode = 0;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if(touchMode==1) {
                        cropOverlay.onTouchMove(event.getX(), event.getY());

                    } else if( touchMode==2 ) {
                        float spacing = AppUtil.spacing(event);

                        // Moves with the fingers 10 or less apart are skipped, so the photo does
                        // not jump to a tiny scale.
                        if (spacing > 10f) {
                            // For example, a start spacing of 100 and a current spacing of 150
                            // give scale 1.5. The matrix is reset to the saved one each time, then
                            // translated by the first finger's drift and scaled around the
                            // starting midpoint.
                            float scale = spacing / this.startSpacing;
                            this.displayMatrix.set(this.savedMatrix);

                            float dx = event.getX(0) - this.startPoint.x;
                            float dy = event.getY(0) - this.startPoint.y;
                            this.displayMatrix.postTranslate(dx, dy);
                            this.displayMatrix.postScale(scale, scale, midPoint.x, midPoint.y);

                            setImageMatrix(getPhotoMatrix());
                            updateMatrix();
                        }
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    startSpacing = AppUtil.spacing(event);
                    // Pinch mode starts only when the two fingers begin more than 10 apart, which
                    // also keeps startSpacing, the later divisor, above 10.
                    if (startSpacing > 10f) {
                        savedMatrix.set(displayMatrix);
                        startPoint.set(event.getX(0), event.getY(0));
                        midPointOf(midPoint, event);

                        touchMode = 2;
                    }
                    startRotation = AppUtil.rotation(event);
                    break;
            }

            // Both this view and its parent are redrawn after every event, whichever branch ran.
            this.invalidate();
            if( this.getParent()!= null ) {
                ViewGroup vg = (ViewGroup)this.getParent();
                vg.invalidate();
            }
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads pointers 0 and 1, so at least two pointers must be present. It is only called on a
     * pointer-down, when a second finger has just landed.
     */
    private void midPointOf(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
}
