/*
 * Drives the face retouch tools of a MakeupView: a tool is picked by number with selectTool,
 * slider changes arrive through setLevel, and touches arrive through onTouchEvent. Tools 1 to 4
 * run skin smoothing, skin retouch or face slimming on background AsyncTasks behind a loading
 * dialog. Each of those tasks then calls Helpers.nativeGetPhoto(view.photo, 2) and invalidates the
 * view. Tools 5 and 6 act on a single drag: on release the start and end screen points are mapped
 * through the inverse photo matrix and handed to native warp or heal. Between beginEdit and
 * finishEdit the points array is held in screen coordinates, and updateMatrix reprojects it
 * whenever the photo matrix changes.
 */
package com.quanotix.youmakeup;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;

import com.quanotix.youmakeup.libapi.AppUtil;
import com.texelgl.GlFilter;
import com.yubitu.android.YouFace.NativeFunc;

import java.nio.ByteBuffer;

public class BeautyFace {
    private MakeupView view;
    //编辑模式
    private int toolMode = -1;
    //顶点
    private float[] points = null;
    private int pointIndex = -1;
    /**
     * Last slider value given to setLevel.
     */
    private int level = 50;
    private String filterName = null;
    //滤镜索引号
    private int filterIndex = 0;
    /**
     * Slider value for tool 3. It is kept across tool switches so selectTool(3) hands it back, and
     * it is reused as the strength when a filter is chosen.
     */
    private int sizeLevel = 20;
    /**
     * Face bounds taken from landmark entries 44 to 47; its width and height scale every control
     * point offset.
     */
    private Rect faceRect = new Rect();
    private Paint bitmapPaint;
    private Bitmap cachedBitmap = null;
    /**
     * Two x,y anchors (left, then right) for slimming. They come straight from the landmarks and
     * are passed to native code unmapped.
     */
    private float[] eyePoints = null;
    /**
     * Solid circle at the current finger position for the heal brush.
     */
    private Paint outlinePaint;
    /**
     * Dashed circle, 10 px on and 5 px off, at the point where the heal drag started.
     */
    private Paint dashedPaint;
    /**
     * One-time hints per edit session; beginEdit clears both flags so the hints can show again.
     */
    private boolean hintShownFive = false;
    private boolean hintShownSix = false;
    private Paint blurPaint;
    /**
     * Heal brush diameter in screen pixels. setLevel stores level + 30 and selectTool reports
     * brushSize - 30, so the slider and the brush stay in step (slider 50 gives 80).
     */
    private int brushSize = 80;
    /**
     * Cached ALPHA_8 square mask; it is rebuilt only when the requested size changes.
     */
    private Bitmap maskBitmap = null;
    private Path path = new Path();
    /**
     * Gates drawOverlay in draw and the reset in startDrag.
     */
    private boolean drawing = false;
    /**
     * True outside beginEdit/finishEdit; draw and updateMatrix return at once while it is set.
     */
    private boolean disabled = true;
    /**
     * The matrix that points was last mapped with. updateMatrix undoes it with its inverse before
     * applying the new one.
     */
    private Matrix savedMatrix = null;
    /**
     * Index of the dragged point, or -1 for none; moveDrag records offsets only while it is 0 or
     * more.
     */
    private int activePoint = -1;
    /**
     * Drag displacement from downTouch, not from the previous move event.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Latest move position, drawn as the heal target preview.
     */
    private PointF currentTouch;
    /**
     * Position of the first finger going down; it is the start point for warp and heal.
     */
    private PointF downTouch = new PointF();
    /**
     * 0 is idle, 1 is one finger down, and 2 is set once a second finger lands, so the release
     * then triggers neither warp nor heal.
     */
    private int touchState = 0;

    /**
     * Resets every field to its default and builds the paints. The view is kept for its photo,
     * matrix, context and invalidation.
     */
    public BeautyFace(MakeupView view) {
        this.currentTouch = new PointF();
        this.toolMode = -1;
        this.pointIndex = -1;
        this.level = 50;
        this.filterIndex = 0;
        this.sizeLevel = 20;
        this.faceRect = new Rect();
        this.hintShownFive = false;
        this.hintShownSix = false;
        this.brushSize = 80;
        this.path = new Path();
        this.drawing = false;
        this.disabled = true;
        this.activePoint = -1;
        this.touchState = 0;
        this.view = view;
        this.initPaints();
    }

    /**
     * Also clears touchState, so calling it mid-gesture drops the current drag preview.
     */
    public void initPaints() {
        this.touchState = 0;
        this.blurPaint = new Paint();
        this.blurPaint.setAntiAlias(true);
        this.blurPaint.setColor(Color.WHITE);
        // blurPaint is a white fill with a 20 px normal blur.
        this.blurPaint.setMaskFilter(new BlurMaskFilter(20.0F, Blur.NORMAL));
        this.outlinePaint = new Paint();
        this.outlinePaint.setAntiAlias(true);
        this.outlinePaint.setColor(Color.WHITE);
        this.outlinePaint.setStrokeWidth(2.0F);
        this.outlinePaint.setStyle(Style.STROKE);
        this.outlinePaint.setStrokeJoin(Join.ROUND);
        this.outlinePaint.setStrokeCap(Cap.ROUND);
        this.dashedPaint = new Paint();
        this.dashedPaint.setStrokeWidth(1.5F);
        this.dashedPaint.setStyle(Style.STROKE);
        this.dashedPaint.setAntiAlias(true);
        this.dashedPaint.setColor(Color.WHITE);
        this.dashedPaint.setPathEffect(new DashPathEffect(new float[]{10.0F, 5.0F}, 0.0F));
        // bitmapPaint enables filtering and dithering so scaled bitmaps draw smoothly.
        this.bitmapPaint = new Paint();
        this.bitmapPaint.setAntiAlias(true);
        this.bitmapPaint.setDither(true);
        this.bitmapPaint.setFilterBitmap(true);
    }

    public void draw(Canvas canvas) {
        try {
            if (this.disabled) {
                return;
            }

            // Only for tool 6 during a one-finger drag. Both circles use radius brushSize / 2 with
            // integer division, so brushSize 81 draws a radius of 40.
            if (this.toolMode == 6 && this.touchState == 1) {
                canvas.drawCircle(this.downTouch.x, this.downTouch.y, (float)(this.brushSize / 2), this.dashedPaint);
                canvas.drawCircle(this.currentTouch.x, this.currentTouch.y, (float)(this.brushSize / 2), this.outlinePaint);
            }

            // drawOverlay does nothing in this class, so this only paints when a subclass
            // overrides it.
            if (this.drawing) {
                this.drawOverlay(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only sets the tool and returns the starting slider value in result.x; no image work runs
     * here. Tools 1, 2, 4 and 5 give the fixed values 30, 20, 1 and 0, tool 3 gives the remembered
     * sizeLevel, tool 6 gives brushSize - 30, and any other mode gives 0.
     */
    public Point selectTool(int mode) {
        Point result = new Point();
        this.toolMode = mode;
        this.pointIndex = -1;
        this.filterName = null;
        switch(this.toolMode) {
            case 1:
                result.x = 30;
                break;
            case 2:
                result.x = 20;
                break;
            case 3:
                result.x = this.sizeLevel;
                break;
            case 4:
                result.x = 1;
                break;
            case 5:
                result.x = 0;
                if (!this.hintShownFive) {
                    // The hint sits one third across and one third down the photo rect. A rect of
                    // 0,0,900,1200 puts it at (300, 400).
                    RectF photoRect = this.view.getPhotoRect();
                    float left = photoRect.left;
                    float thirdWidth = photoRect.width() / 3.0F;
                    float top = photoRect.top;
                    float thirdHeight = photoRect.height() / 3.0F;
                    this.view.showHint(left + thirdWidth, top + thirdHeight, R.drawable.help_slim);
                    this.hintShownFive = true;
                }
                break;
            case 6:
                result.x = this.brushSize - 30;
                if (!this.hintShownSix) {
                    RectF photoRect = this.view.getPhotoRect();
                    float left = photoRect.left;
                    float thirdWidth = photoRect.width() / 3.0F;
                    float top = photoRect.top;
                    float thirdHeight = photoRect.height() / 3.0F;
                    this.view.showHint(left + thirdWidth, top + thirdHeight, R.drawable.help_blemish);
                    this.hintShownSix = true;
                }
        }

        return result;
    }

    /**
     * Call after computeFacePoints so points exists. A copy of the current photo matrix maps the
     * points from photo to screen coordinates and is kept as savedMatrix for updateMatrix.
     */
    public void beginEdit() {
        try {
            this.disabled = false;
            this.hintShownFive = false;
            this.hintShownSix = false;
            this.drawing = false;
            this.toolMode = -1;
            // savedMatrix is set before the mapping, so it is already in place if the mapping
            // throws.
            this.savedMatrix = new Matrix(this.view.getPhotoMatrix());
            this.touchState = 0;
            this.savedMatrix.mapPoints(this.points);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps points back to photo coordinates with the current photo matrix. The result is exact
     * only if updateMatrix saw every matrix change made since beginEdit.
     */
    public void finishEdit(boolean save) {
        try {
            this.disabled = true;
            Matrix inverse = new Matrix();
            this.view.getPhotoMatrix().invert(inverse);
            inverse.mapPoints(this.points);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Mode 0 runs the GL smoothing filter at strength on the photo, between nativeGetPhoto(photo,
     * 1) and nativeSetPhoto(photo, 3). Any other mode goes to native procSkinRetouch with strength
     * and filterId. Both paths then fetch the photo with argument 2, and the view is invalidated
     * on the UI thread.
     */
    public void applySkinSmooth(final int mode, final int strength, final int filterId) {
        (new AsyncTask<Void, Integer, Boolean>() {
            String tag = "";

            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(BeautyFace.this.view.context);
            }

            protected Boolean doInBackground(Void... params) {
                if (mode == 0) {
                    GlFilter smoothFilter = TexelHelper.getSmoothFilter(strength);
                    // A null filter skips the GL step; the photo is still fetched below.
                    if (smoothFilter != null) {
                        Helpers.nativeGetPhoto(BeautyFace.this.view.photo, 1);
                        TexelHelper.applyFilterOnImage(smoothFilter, BeautyFace.this.view.photo);
                        Helpers.nativeSetPhoto(BeautyFace.this.view.photo, 3);
                    }
                } else {
                    NativeFunc.procSkinRetouch(mode, strength, filterId);
                }

                Helpers.nativeGetPhoto(BeautyFace.this.view.photo, 2);
                return true;
            }

            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();
                BeautyFace.this.view.invalidate();
            }
        }).execute(new Void[0]);
    }
    //create a blurred circle mask bitmap with size
    public void makeMaskBitmap(int size) {
        try {
            Canvas canvas;
            // An existing mask whose width already equals size is reused and not redrawn. A
            // different size recycles the old bitmap before a new one is made.
            if (this.maskBitmap == null) {
                this.maskBitmap = Bitmap.createBitmap(size, size, Config.ALPHA_8);
            } else if (this.maskBitmap.getWidth() != size) {
                this.maskBitmap.recycle();
                this.maskBitmap = Bitmap.createBitmap(size, size, Config.ALPHA_8);
            } else {
                return;
            }

            // The blur is 20% of the radius, and the circle shrinks by that amount so the soft
            // edge stays inside the square. Size 100 gives radius 50, blur 10 and a drawn radius
            // of 40.
            float radius = size / 2.0F;
            float blurRadius = radius * 20.0F / 100.0F;
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setMaskFilter(new BlurMaskFilter(blurRadius, Blur.NORMAL));
            canvas = new Canvas(this.maskBitmap);
            canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
            canvas.drawCircle(radius, radius, radius - blurRadius, paint);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * offset is amount percent of half the distance between the two anchors. With anchors at x 200
     * and 400 and amount 50, half the distance is 100 and the offset is 50. The left anchor is
     * pushed right by the offset and up by offset / 2 (25), and the right anchor is pushed left
     * and up by the same amounts.
     */
    public void slimFace(int amount) {
        try {
            // The anchor distance is truncated to int before halving, so the halving is integer
            // division.
            int offset = (int)((double)amount / 100.0D * (double)((int)(this.eyePoints[2] - this.eyePoints[0]) / 2));
            int leftX = (int)this.eyePoints[0];
            int leftY = (int)this.eyePoints[1];
            NativeFunc.procImageSlim(leftX, leftY, leftX + offset, leftY - offset / 2, 1);
            int rightX = (int)this.eyePoints[2];
            int rightY = (int)this.eyePoints[3];
            NativeFunc.procImageSlim(rightX, rightY, rightX - offset, rightY - offset / 2, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * slimFace runs on the worker thread, then the photo is fetched with argument 2 there as well.
     */
    public void slimFaceAsync(final int amount) {
        (new AsyncTask<Void, Integer, Boolean>() {
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(BeautyFace.this.view.context);
            }

            protected Boolean doInBackground(Void... params) {
                BeautyFace.this.slimFace(amount);
                Helpers.nativeGetPhoto(BeautyFace.this.view.photo, 2);
                return true;
            }

            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();
                BeautyFace.this.view.invalidate();
            }
        }).execute(new Void[0]);
    }

    /**
     * warpPoints already fetches the photo itself, so this task only wraps it with the loading
     * dialog and the redraw.
     */
    public void warpPointsAsync(final float startX, final float startY, final float endX, final float endY) {
        (new AsyncTask<Void, Integer, Boolean>() {
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(BeautyFace.this.view.context);
            }

            protected Boolean doInBackground(Void... params) {
                BeautyFace.this.warpPoints(startX, startY, endX, endY);
                return true;
            }

            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();
                BeautyFace.this.view.invalidate();
            }
        }).execute(new Void[0]);
    }

    /**
     * Same wrapper as warpPointsAsync, for healPoints.
     */
    public void healPointsAsync(final float startX, final float startY, final float endX, final float endY) {
        (new AsyncTask<Void, Integer, Boolean>() {
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(BeautyFace.this.view.context);
            }

            protected Boolean doInBackground(Void... params) {
                BeautyFace.this.healPoints(startX, startY, endX, endY);
                return true;
            }

            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();
                BeautyFace.this.view.invalidate();
            }
        }).execute(new Void[0]);
    }

    /**
     * The touch points are in screen space, while the native warp works on photo pixels. Mode 0 is
     * passed here, where slimFace passes 1 and 2.
     */
    public void warpPoints(float startX, float startY, float endX, float endY) {
        try {
            Matrix inverse = new Matrix();
            this.view.getPhotoMatrix().invert(inverse);
            //屏幕坐标转照片坐标
            float[] coords = new float[]{startX, startY, endX, endY};
            inverse.mapPoints(coords);
            // The mapped coordinates are truncated to int, so sub-pixel drags round toward zero.
            NativeFunc.procImageSlim((int)coords[0], (int)coords[1], (int)coords[2], (int)coords[3], 0);
            Helpers.nativeGetPhoto(this.view.photo, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void healPoints(float startX, float startY, float endX, float endY) {
        try {
            Matrix inverse = new Matrix();
            this.view.getPhotoMatrix().invert(inverse);
            //屏幕坐标转照片坐标
            int size = (int)inverse.mapRadius((float)this.brushSize);
            // The mask must be built at this size before its bytes are read below.
            this.makeMaskBitmap(size);
            float[] coords = new float[]{startX, startY, endX, endY};
            inverse.mapPoints(coords);
            startX = coords[0];
            startY = coords[1];
            endX = coords[2];
            endY = coords[3];
            // Source and destination are size-wide squares whose top-left corner is the centre
            // minus half the size. A centre of (300, 200) with size 40 gives (280, 180).
            float half = size / 2.0F;
            int srcY = (int)(startY - half);
            int dstX = (int)(endX - half);
            int dstY = (int)(endY - half);
            // A heap buffer is used so array() returns the backing bytes handed to native code.
            ByteBuffer maskBuffer = ByteBuffer.allocate(this.maskBitmap.getByteCount());
            this.maskBitmap.copyPixelsToBuffer(maskBuffer);
            NativeFunc.procImageHeal((int)(startX - half), srcY, dstX, dstY, size, 0, maskBuffer.array());
            Helpers.nativeGetPhoto(this.view.photo, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Discarding fetches the photo with argument 3; keeping leaves it as it is. Either way the
     * tool and the overlay are cleared.
     */
    public void exitTool(boolean save) {
        if (!save) {
            Helpers.nativeGetPhoto(this.view.photo, 3);
        }

        this.toolMode = -1;
        this.drawing = false;
        this.view.invalidate();
    }

    /**
     * Only tool 3 uses filter choices. The thumbnail index is mapped through
     * Helpers.filterIndexes, and the retouch reruns in mode 2 with sizeLevel as its strength.
     */
    public void onFilterChosen(MakeupStudio.ThumbItem item) {
        if (this.toolMode == 3) {
            this.filterIndex = Helpers.filterIndexes[item.index];
            this.applySkinSmooth(2, this.sizeLevel, this.filterIndex);
        }

    }

    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    /**
     * Dispatches on the current tool: 1 runs GL smoothing, 2 runs native retouch mode 1, 3 runs
     * retouch mode 2 with the chosen filter, 4 slims the face, and 6 only resizes the brush. Tool
     * 5 and unknown tools just store the level.
     */
    public void setLevel(int index, int level) {
        this.level = level;
        switch (this.toolMode) {
            case 1:
                this.applySkinSmooth(0, level, 0);
                break;
            case 2:
                this.applySkinSmooth(1, level, 0);
                break;
            case 3:
                this.sizeLevel = level;
                this.applySkinSmooth(2, this.sizeLevel, this.filterIndex);
                break;
            case 4:
                this.slimFaceAsync(level);
                break;
            case 6:
                this.brushSize = level + 30;
                break;
            default:
                break;
        }
        this.view.invalidate();
    }

    /**
     * Undoes the previous matrix with its inverse and then applies the new one, so the points stay
     * on the same photo pixels while the user pans or zooms.
     */
    public void updateMatrix(Matrix matrix) {
        try {
            if (this.disabled) {
                return;
            }

            Matrix inverse = new Matrix();
            this.savedMatrix.invert(inverse);
            inverse.mapPoints(this.points);
            matrix.mapPoints(this.points);
            // A copy is stored so later changes to the caller's matrix do not alter the reference
            // used to undo this mapping.
            this.savedMatrix = new Matrix(matrix);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    //derive the 16 control points and the slim anchor points from the landmarks
    public void computeFacePoints(float[] landmarks) {
        try {
            // landmarks is a flat x,y array; entries 44 to 47 give the face rect's left, top,
            // right and bottom.
            this.faceRect.set((int)landmarks[44], (int)landmarks[45], (int)landmarks[46], (int)landmarks[47]);
            this.points = new float[16];
            float width = (float)this.faceRect.width();
            float height = (float)this.faceRect.height();
            // midY averages the y values at entries 27 and 9. The top and side pairs below are
            // tilted by half of each entry's distance from it: with 420 and 400, midY is 410 and
            // the shift is 5.
            float midY = (landmarks[27] + landmarks[9]) / 2.0F;
            float x = (landmarks[44] + landmarks[46]) / 2.0F;
            float y = landmarks[45] - height / 8.0F;
            // The first pair sits height / 8 above the face top, at the rect centre x plus or
            // minus width / 10 (plus or minus 20 for a width of 200).
            this.points[0] = x - width / 10.0F;
            this.points[1] = y - (landmarks[27] - midY) / 2.0F;
            this.points[2] = x + width / 10.0F;
            this.points[3] = y + (landmarks[27] - midY) / 2.0F;
            // x lies two thirds of the way from the x at entry 26 to the right edge; 300 and 360
            // give 340. The two points sit height / 8 above and height / 4 below the y at entry
            // 27.
            x = landmarks[26] + (this.faceRect.right - landmarks[26]) / 1.5F;
            y = landmarks[27];
            this.points[4] = x;
            this.points[5] = y - height / 8.0F;
            this.points[6] = x;
            this.points[7] = y + height / 4.0F;
            // This pair starts at entries 0 and 1, moved down by height / 32 and spread plus or
            // minus width / 12 in x.
            x = landmarks[0];
            y = landmarks[1] + height / 32.0F;
            this.points[8] = x + width / 12.0F;
            this.points[9] = y - (landmarks[9] - midY) / 2.0F;
            this.points[10] = x - width / 12.0F;
            this.points[11] = y + (landmarks[9] - midY) / 2.0F;
            // Mirrors the right-side pair: two thirds of the way from the x at entry 8 toward the
            // left edge.
            x = landmarks[8] - (landmarks[8] - (float)this.faceRect.left) / 1.5F;
            y = landmarks[9];
            this.points[12] = x;
            this.points[13] = y + height / 4.0F;
            this.points[14] = x;
            this.points[15] = y - height / 8.0F;
            this.eyePoints = new float[4];
            // Each anchor averages a face-rect edge with a landmark x, and a pair of landmark y
            // values.
            this.eyePoints[0] = (landmarks[44] + landmarks[32]) / 2.0F;
            this.eyePoints[1] = (landmarks[33] + landmarks[39]) / 2.0F;
            this.eyePoints[2] = (landmarks[46] + landmarks[36]) / 2.0F;
            this.eyePoints[3] = (landmarks[37] + landmarks[39]) / 2.0F;
            // onPointsComputed is an empty hook in this class.
            this.onPointsComputed();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void onPointsComputed() {
    }

    /**
     * Ignored unless drawing is set; it clears any active point and offset.
     */
    public void startDrag(float x, float y) {
        try {
            if (!this.drawing) {
                return;
            }

            this.activePoint = -1;
            this.offsetX = this.offsetY = 0.0F;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Offsets are measured from the touch-down position.
     */
    public void moveDrag(float x, float y) {
        try {
            x -= this.downTouch.x;
            y -= this.downTouch.y;
            if (this.activePoint >= 0) {
                this.offsetX = x;
                this.offsetY = y;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void endDrag() {
        try {
            this.activePoint = -1;
            this.offsetX = this.offsetY = 0.0F;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void drawOverlay(Canvas canvas) {
    }

    /**
     * Masking the action strips the pointer index bits, so a second finger landing matches
     * ACTION_POINTER_DOWN whichever index it has.
     */
    public void onTouchEvent(MotionEvent event) {
        try {
            switch(event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // downTouch must be set before startDrag and before any move, because moveDrag
                    // and the release measure from it.
                    this.downTouch.set(event.getX(), event.getY());
                    this.startDrag(event.getX(), event.getY());
                    this.touchState = 1;
                    break;
                case MotionEvent.ACTION_UP:
                    // Warp and heal fire only on a clean one-finger release, using the down and up
                    // points; the moves in between only update the preview.
                    if (this.touchState == 1 && this.toolMode == 5) {
                        this.warpPointsAsync(this.downTouch.x, this.downTouch.y, event.getX(), event.getY());
                    } else if (this.touchState == 1 && this.toolMode == 6) {
                        this.healPointsAsync(this.downTouch.x, this.downTouch.y, event.getX(), event.getY());
                    }

                    this.endDrag();
                    this.touchState = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // currentTouch is updated on every move so draw can place the target circle.
                    this.currentTouch.set(event.getX(), event.getY());
                    if (this.touchState == 1) {
                        this.moveDrag(event.getX(), event.getY());
                    }
                    break;
                // Cancel leaves touchState unchanged, so the next ACTION_DOWN is what resets it.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                default:
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Setting state 2 makes the next ACTION_UP skip warp and heal.
                    this.touchState = 2;
            }

            // Every event redraws so the brush preview follows the finger.
            this.view.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
