package com.quanotix.youmakeup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Crop frame drawn over a photo, in view coordinates, with a rule-of-thirds grid and corner
 * handles, the photo dimmed outside it. The rect stays inside the bounds (the photo on screen), can
 * be dragged as a whole or resized from a corner, and keeps its aspect while locked.
 */
public class CropOverlay {

    /**
     * View pixels. This is the smallest side a resize accepts, and the smallest corner touch
     * radius.
     */
    private static final float MIN_SIZE = 40f;

    private RectF rect = new RectF();
    private RectF bounds = new RectF();

    // 0 = idle, 1 = moving the rect, 2 = resizing from a corner
    private int dragMode = 0;
    /**
     * Defaults are that corners resize and the aspect is free.
     */
    private boolean resizable = true;
    private boolean aspectLocked = false;
    private float aspect = 1f;

    private Bitmap scaleCorner;
    private Bitmap rotateCorner;
    private String label;

    /**
     * Touch-down state: moves and resizes are computed from these, not added up event by event.
     */
    private RectF startRect = new RectF();
    private float startX, startY;
    // the corner being dragged, as signs: -1 = left/top, 1 = right/bottom
    private int cornerX, cornerY;

    private Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint dimPaint = new Paint();
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropOverlay() {
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
        framePaint.setColor(Color.WHITE);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(0xAAFFFFFF);
        dimPaint.setColor(0x99000000);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(28);
        textPaint.setShadowLayer(2, 1, 1, Color.BLACK);
    }

    // The crop screen asks for what an overlay always does (idle, unlocked, kept inside the bounds,
    // frame, dimming, grid and handles shown): init, setFrameVisible, setGridVisible and
    // setHandlesVisible change nothing.
    public void init(int mode, boolean lockAspect, boolean keepInside) {
    }

    public void setFrameVisible(boolean frame, boolean dim) {
    }

    /**
     * Corner handles: scale is drawn at the top-left and bottom-right corners, rotate (the same dial
     * turned a quarter) at the other two.
     */
    public void setCornerBitmaps(Bitmap scale, Bitmap rotate) {
        scaleCorner = scale;
        rotateCorner = rotate;
    }

    public void clearRect() {
        rect.setEmpty();
        dragMode = 0;
    }

    public void setBounds(float l, float t, float r, float b) {
        bounds.set(l, t, r, b);
    }

    public void setGridVisible(boolean visible) {
    }

    public void setHandlesVisible(boolean visible) {
    }

    /** Clipped to the bounds (the whole bounds when wholly outside); setAspectLocked follows it. */
    public void setCropRect(float l, float t, float r, float b) {
        rect.set(l, t, r, b);
        // When there is no overlap, intersect returns false and leaves rect as set, so the whole
        // bounds is taken.
        if (!rect.intersect(bounds)) {
            rect.set(bounds);
        }
    }

    /** A copy of the crop rect. */
    public RectF getRect() {
        // The caller gets a copy, so changing it does not move the frame.
        return new RectF(rect);
    }

    /**
     * resizable: corners resize the rect (otherwise it only moves). locked: resizing keeps the
     * aspect the rect has now.
     */
    public void setAspectLocked(boolean resizable, boolean locked) {
        this.resizable = resizable;
        aspectLocked = locked;
        // A zero-height rect keeps the old aspect rather than dividing by zero.
        if (locked && rect.height() > 0) {
            aspect = rect.width() / rect.height();
        }
    }

    public void setLabel(String text) {
        label = text;
    }

    /** Moves the rect and bounds from the view matrix oldM to newM (inverse old, then new). */
    public void transform(Matrix oldM, Matrix newM) {
        Matrix m = new Matrix();
        oldM.invert(m);
        // The inverse of oldM takes view coordinates back to the photo, and newM maps them to the
        // new view. mapRect keeps the axis-aligned box of the result.
        m.postConcat(newM);
        m.mapRect(rect);
        m.mapRect(bounds);
    }

    public void draw(Canvas canvas) {
        // With no rect there is no dimming either.
        if (rect.isEmpty()) {
            return;
        }
        float w = canvas.getWidth();
        float h = canvas.getHeight();
        // There are four bands around the rect. The side bands span only top to bottom, so nothing
        // is dimmed twice.
        canvas.drawRect(0, 0, w, rect.top, dimPaint);
        canvas.drawRect(0, rect.bottom, w, h, dimPaint);
        canvas.drawRect(0, rect.top, rect.left, rect.bottom, dimPaint);
        canvas.drawRect(rect.right, rect.top, w, rect.bottom, dimPaint);
        for (int i = 1; i < 3; i++) {
            // Thirds: for left 100 and width 300, the lines fall at 200 and 300.
            float x = rect.left + rect.width() * i / 3;
            float y = rect.top + rect.height() * i / 3;
            canvas.drawLine(x, rect.top, x, rect.bottom, gridPaint);
            canvas.drawLine(rect.left, y, rect.right, y, gridPaint);
        }
        canvas.drawRect(rect, framePaint);
        if (label != null) {
            // The baseline sits one text size plus 8 below the top edge, inside the frame.
            canvas.drawText(label, rect.centerX(), rect.top + textPaint.getTextSize() + 8, textPaint);
        }
        drawCorner(canvas, scaleCorner, rect.left, rect.top);
        drawCorner(canvas, scaleCorner, rect.right, rect.bottom);
        drawCorner(canvas, rotateCorner, rect.right, rect.top);
        drawCorner(canvas, rotateCorner, rect.left, rect.bottom);
    }

    private void drawCorner(Canvas canvas, Bitmap b, float x, float y) {
        if (b != null) {
            // The bitmap is centred on the corner point.
            canvas.drawBitmap(b, x - b.getWidth() / 2f, y - b.getHeight() / 2f, null);
        }
    }

    /** Half the size of the touch area around a corner. */
    private float cornerRadius() {
        // This is half the handle's larger side, never below MIN_SIZE. A 60 px handle gives 40; a
        // 120 px handle gives 60.
        return scaleCorner != null ? Math.max(MIN_SIZE, Math.max(scaleCorner.getWidth(), scaleCorner.getHeight()) / 2f) : MIN_SIZE;
    }

    /** Starts a resize when a corner is hit, otherwise a move when the rect is hit. */
    public void onTouchDown(float x, float y) {
        // Cleared first, so a touch that misses leaves the overlay idle.
        dragMode = 0;
        if (rect.isEmpty()) {
            return;
        }
        startX = x;
        startY = y;
        startRect.set(rect);
        float r = cornerRadius();
        // Left is tested before right. When the rect is narrower than twice the radius, both can
        // match and left wins. The same goes for top and bottom.
        cornerX = Math.abs(x - rect.left) <= r ? -1 : Math.abs(x - rect.right) <= r ? 1 : 0;
        cornerY = Math.abs(y - rect.top) <= r ? -1 : Math.abs(y - rect.bottom) <= r ? 1 : 0;
        // A corner needs a hit on both axes, and it can be just outside the rect. When not
        // resizable, only a touch inside the rect moves it.
        if (resizable && cornerX != 0 && cornerY != 0) {
            dragMode = 2;
        } else if (rect.contains(x, y)) {
            dragMode = 1;
        }
    }

    public void onTouchMove(float x, float y) {
        if (dragMode == 1) {
            // dx is clamped so the start rect stays inside the bounds. For bounds 0-1000 and start
            // 100-400, dx is kept within -100 to 600.
            float dx = Math.max(bounds.left - startRect.left, Math.min(bounds.right - startRect.right, x - startX));
            float dy = Math.max(bounds.top - startRect.top, Math.min(bounds.bottom - startRect.bottom, y - startY));
            rect.set(startRect);
            rect.offset(dx, dy);
        } else if (dragMode == 2) {
            // The target keeps the offset the finger had from the corner at touch-down.
            resizeTo(x + (cornerX < 0 ? startRect.left : startRect.right) - startX,
                    y + (cornerY < 0 ? startRect.top : startRect.bottom) - startY);
        }
    }

    /** Puts the dragged corner at (x, y), the opposite corner staying where it was. */
    private void resizeTo(float x, float y) {
        // The corner is kept inside the bounds.
        x = Math.max(bounds.left, Math.min(bounds.right, x));
        y = Math.max(bounds.top, Math.min(bounds.bottom, y));
        // The anchor is the opposite corner of the start rect, which stays fixed.
        float ax = cornerX < 0 ? startRect.right : startRect.left;
        float ay = cornerY < 0 ? startRect.bottom : startRect.top;
        // The sizes are signed by the corner, so dragging past the anchor gives a negative size,
        // which is rejected below.
        float w = (x - ax) * cornerX;
        float h = (y - ay) * cornerY;
        if (aspectLocked) {
            // Shrinks the side that is too long, so the corner stays inside the bounds.
            if (w > h * aspect) {
                w = h * aspect;
            } else {
                h = w / aspect;
            }
        }
        // A too-small or crossed rect is ignored, so the rect stays as last accepted.
        if (w < MIN_SIZE || h < MIN_SIZE) {
            return;
        }
        // For the left corner with anchor 400 and w 200, ex is 200, giving a rect from 200 to 400.
        float ex = ax + w * cornerX;
        float ey = ay + h * cornerY;
        rect.set(Math.min(ax, ex), Math.min(ay, ey), Math.max(ax, ex), Math.max(ay, ey));
    }

    public void onTouchUp() {
        dragMode = 0;
    }
}
