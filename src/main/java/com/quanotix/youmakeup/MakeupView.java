package com.quanotix.youmakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.quanotix.youmakeup.libapi.AppUtil;
import com.quanotix.youmakeup.libapi.ResMgr;

import java.nio.charset.StandardCharsets;

/**
 * The editor canvas. It shows the working photo (fitted, with pinch zoom and pan), owns the tool
 * objects, routes MakeupStudio's editor calls to the tool opened by startTool (1 brows, 2 eyes,
 * 3 lips and blush, 4 hair, 5 jewels and magazine covers, 10 cosplay, 11 effects, 15 beauty,
 * 16 filters), draws every overlay layer over the photo and bakes them into it (renderResult).
 */
public class MakeupView extends ZoomImageView {
    public Context context;
    /** The working photo: the bitmap shown (ZoomImageView.bitmap) and copied to and from native. */
    public Bitmap photo;

    public DecoEyes eyesTool;
    public DecoBrow browTool;
    public DecoLips lipsTool;
    public DecoHair hairTool;
    public MakeupController cosplayTool;
    private DecoJewel jewelTool;
    private BeautyFace beautyTool;
    private BeautyPlus filterTool;
    private CosEffect effectTool;

    private TwinkleAnim twinkle;
    private boolean animating = false;
    private Bitmap frameCover = null;
    // Cover strip index of frameCover (0 = none), and the cover kept when tool 5 opened, for Cancel.
    private int coverIndex = 0;
    private Bitmap savedCover = null;
    private int savedCoverIndex = 0;
    private ImageView hintView;
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean skipDraw = false;
    /** Set once this photo's landmarks reached the tools; a photo without a face places nothing. */
    private boolean hasFace = false;
    /** Tool from startTool and sub-tool from getToolState, -1 when none is open. */
    private int curTool = -1;
    private int curSub = -1;

    // Pan and pinch zoom, as MCropView.handleTouch: 0 idle, 1 one-finger pan, 2 pinch.
    private int touchMode = 0;
    private boolean moved = false;
    private Matrix savedMatrix = new Matrix();
    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();
    private float startSpacing = 1f;

    public MakeupView(Context ctx) {
        super(ctx);
        context = ctx;
        eyesTool = new DecoEyes(this);
        browTool = new DecoBrow(this);
        lipsTool = new DecoLips(this);
        hairTool = new DecoHair(this);
        cosplayTool = new MakeupController(this);
        jewelTool = new DecoJewel(this);
        beautyTool = new BeautyFace(this);
        filterTool = new BeautyPlus(this);
        effectTool = new CosEffect(this);
        twinkle = new TwinkleAnim(ctx);
    }

    public void setAnimBitmaps(Bitmap[] frames) {
        twinkle.setBitmaps(frames);
    }

    /** Plays count sparkles over the photo; onDraw keeps redrawing until all have finished. */
    public void startAnim(int count) {
        twinkle.setup(count, getPhotoRect());
        animating = true;
        invalidate();
    }

    public void setMoveIcon(Bitmap icon) {
        hairTool.setOverlayBitmap(icon);
    }

    /** The editor has one mode (MakeupStudio passes 0): nothing to keep. */
    public void setEtMode(int mode) {
    }

    public void setListener(OnMatrixChangeListener l) {
        listener = l;
    }

    public void setHintView(ImageView v) {
        hintView = v;
    }

    /** Shows a help image with its top-left corner at (x, y) of this view, until the next touch. */
    public void showHint(float x, float y, int drawableId) {
        int[] me = new int[2];
        int[] parent = new int[2];
        getLocationInWindow(me);
        ((View) hintView.getParent()).getLocationInWindow(parent);
        hintView.setImageResource(drawableId);
        // Moves from this view's coordinates to the hint's parent coordinates, using the offset
        // between the two window positions.
        hintView.setX(me[0] - parent[0] + x);
        hintView.setY(me[1] - parent[1] + y);
        hintView.setVisibility(VISIBLE);
    }

    /** Photo bounds in view coordinates. */
    public RectF getPhotoRect() {
        // Needs a loaded bitmap; the photo's pixel rect is mapped to the screen.
        RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getPhotoMatrix().mapRect(r);
        return r;
    }

    /** A new photo (already sent to native): fitted, every layer and the cover removed. */
    public void setPhoto(Bitmap b) {
        photo = b;
        // Stays false until landmarks arrive for this photo, so a look loaded in between places
        // nothing.
        hasFace = false;
        loadBitmap(b, true);
        resetLook();
        eyesTool.itemsLoaded = false;
        setFrameCover(null);
    }

    /** Worker thread: hands the 140 landmark floats (68 points, then the face box) to every tool. */
    public void setFaceLandmarks(float[] pts) {
        eyesTool.initFromLandmarks(pts);
        browTool.setLandmarks(pts);
        lipsTool.setLandmarks(pts);
        cosplayTool.setLandmarks(pts);
        hairTool.setFacePoints(pts);
        jewelTool.setLandmarks(pts);
        beautyTool.computeFacePoints(beautyPoints(pts));
        // Set only after every tool has its points. postInvalidate is used because this runs off
        // the UI thread.
        hasFace = true;
        postInvalidate();
    }

    /**
     * BeautyFace.computeFacePoints reads its own layout: [0,1] the left temple, [8,9] and [26,27]
     * the left and right jaw, [32,33] and [36,37] the points its slimming anchors sit beside,
     * [39] the y they are raised toward, [44..47] the face box (left, top, right, bottom).
     */
    private static float[] beautyPoints(float[] p) {
        // Landmark k is at p[2k], p[2k+1]: point 4 is p[8..9], point 12 is p[24..25], and point
        // 30's y is p[61]. Unfilled slots stay 0.
        float[] b = new float[48];
        b[0] = p[0];
        b[1] = p[1];
        b[8] = b[32] = p[8];    // point 4
        b[9] = b[33] = p[9];
        b[26] = b[36] = p[24];  // point 12
        b[27] = b[37] = p[25];
        b[39] = p[61];          // nose tip (point 30) y
        // The face box follows the 68 points, at p[136..139] (136 = 68 * 2).
        System.arraycopy(p, 136, b, 44, 4);
        return b;
    }

    public void setSkipDraw(boolean skip) {
        skipDraw = skip;
        invalidate();
    }

    /** Magazine cover drawn over the photo rect; null removes it. */
    public void setFrameCover(Bitmap cover) {
        frameCover = cover;
        // A removed cover always resets the strip index to "none".
        if (cover == null)
            coverIndex = 0;
        invalidate();
    }

    // ---- Tool routing ----

    public void startTool(int tool) {
        curTool = tool;
        curSub = -1;
        switch (tool) {
            case 1: browTool.cancelEdit(); break;
            case 2: eyesTool.clearSelection(); break;
            case 3: lipsTool.cancelEdit(); break;
            case 4: hairTool.beginEdit(); break;
            case 5:
                jewelTool.cancelEdit();
                // Kept so Cancel of tool 5 restores the cover that was shown when it opened.
                savedCover = frameCover;
                savedCoverIndex = coverIndex;
                break;
            case 10: cosplayTool.cancelEdit(); break;
            case 11: effectTool.reset(); break;
            case 15: beautyTool.beginEdit(); break;
            case 16: filterTool.reset(); break;
        }
    }

    /**
     * Opens sub-tool sub of the current tool, first keeping the one still open. Returns x = slider
     * value, y = index of the chosen thumbnail.
     */
    public Point getToolState(int sub) {
        // Opening another sub-tool keeps the changes of the one still open.
        if (curSub != -1)
            closeSub(true);
        curSub = sub;
        switch (curTool) {
            case 1: return browTool.selectItem(sub);
            case 2: return eyesTool.selectEye(sub);
            case 3: return lipsTool.selectItem(sub);
            case 4: return hairTool.getPoint(sub);
            // Sub-tool 5 of tool 5 is the cover strip; it is handled here, not by jewelTool.
            case 5: return sub == 5 ? new Point(0, coverIndex) : jewelTool.selectItem(sub);
            case 10: return cosplayTool.selectItem(sub);
            case 11: return effectTool.selectTool(sub);
            case 15: return beautyTool.selectTool(sub);
            case 16: return filterTool.selectTool(sub);
        }
        return new Point();
    }

    public void applyThumb(MakeupStudio.ThumbItem item) {
        switch (curTool) {
            case 1: browTool.applyPreset(item); break;
            case 2: eyesTool.applyItem(item); break;
            case 3: lipsTool.applyPreset(item); break;
            case 4: hairTool.onItemSelected(item); break;
            case 5:
                if (curSub == 5) {
                    // Item index 0 is "none". coverIndex is assigned after setFrameCover, so that
                    // call's reset to 0 does not overwrite it.
                    setFrameCover(item.index == 0 ? null : ResMgr.getBitmapPath(item.resPath, 1));
                    coverIndex = item.index;
                } else {
                    jewelTool.applyPreset(item);
                }
                break;
            case 10: cosplayTool.applyPreset(item); break;
            case 11: effectTool.onFilterChosen(item); break;
            case 15: beautyTool.onFilterChosen(item); break;
            case 16: filterTool.applyFilter(item); break;
        }
        invalidate();
    }

    /** Slider moving: only the cheap overlay changes follow it. */
    public void previewValue(int channel, int value) {
        setValue(channel, value, false);
    }

    /** Slider released (or a stored value re-applied). */
    public void applyValue(int channel, int value) {
        setValue(channel, value, true);
    }

    private void setValue(int channel, int value, boolean done) {
        switch (curTool) {
            case 1: browTool.setHandleAlpha(channel, value); break;
            case 2:
                // Eye enlarge (sub-tool 6) runs a native pass, so it waits for the release.
                if (done || curSub != 6)
                    eyesTool.setAlpha(channel, value);
                break;
            case 3: lipsTool.setHandleAlpha(channel, value); break;
            case 4: hairTool.applyValue(channel, value); break;
            case 5: jewelTool.setHandleAlpha(channel, value); break;
            case 10: cosplayTool.setHandleAlpha(channel, value); break;
            // Tools 11, 15 and 16 apply only on release; moves in between do nothing.
            case 11: if (done) effectTool.setLevel(channel, value); break;
            case 15: if (done) beautyTool.setLevel(channel, value); break;
            case 16: if (done) filterTool.setLevel(channel, value); break;
        }
    }

    /** Fine tune: manual placement of the current item on or off. */
    public void setFineTune(boolean on) {
        switch (curTool) {
            case 1: browTool.setDragEnabled(on); break;
            case 2: eyesTool.setItemVisible(on); break;
            case 3: lipsTool.setDragEnabled(on); break;
            case 4: hairTool.setShowControls(on); break;
            case 5: jewelTool.setDragEnabled(on); break;
            case 10: cosplayTool.setDragEnabled(on); break;
        }
    }

    /** Tool-row check (true) or cross (false): keep or revert the open sub-tool and leave it. */
    public void closeSubTool(boolean save) {
        if (curSub != -1)
            closeSub(save);
        curSub = -1;
        invalidate();
    }

    private void closeSub(boolean save) {
        switch (curTool) {
            case 1: browTool.finishSelection(save); break;
            case 2: eyesTool.restoreBackup(save); break;   // true drops the backup: keeps the edit
            case 3: lipsTool.finishSelection(save); break;
            // The cover strip has nothing to keep or revert here; Cancel of the whole tool
            // restores it in endTool.
            case 5: if (curSub != 5) jewelTool.finishSelection(save); break;
            case 10: cosplayTool.finishSelection(save); break;
            case 11: effectTool.restorePhoto(save); break;
            case 15: beautyTool.exitTool(save); break;
            case 16: filterTool.restorePhoto(save); break;
        }
    }

    /** Done (true) or Cancel (false) of the whole editor. */
    public void endTool(boolean save) {
        switch (curTool) {
            case 1: browTool.finishEdit(save); break;
            case 2: eyesTool.applyChanges(save); break;
            case 3: lipsTool.finishEdit(save); break;
            case 4: hairTool.endEdit(save); break;
            case 5:
                jewelTool.finishEdit(save);
                if (!save) {
                    setFrameCover(savedCover);
                    // Must come after setFrameCover, which zeroes coverIndex when the saved cover
                    // is null.
                    coverIndex = savedCoverIndex;
                }
                break;
            case 10: cosplayTool.finishEdit(save); break;
            case 11: effectTool.finishEdit(save); break;
            case 15:
                // Closes the open beauty sub-tool before finishing the whole edit.
                beautyTool.exitTool(save);
                beautyTool.finishEdit(save);
                break;
            case 16: filterTool.finishEdit(save); break;
        }
        curTool = -1;
        curSub = -1;
        // setHintView must have been called before endTool or any touch.
        hintView.setVisibility(GONE);
        invalidate();
    }

    // ---- Looks ----

    public void resetLook() {
        eyesTool.recycleBitmaps();
        browTool.initItems();
        lipsTool.initItems();
        cosplayTool.initItems();
        hairTool.reset();
        jewelTool.initItems();
    }

    public void loadMakeupLook(int index, String path) {
        loadLook(path);
    }

    public void loadCosplayLook(int index, String path) {
        loadLook(path);
    }

    /**
     * Reads a look file (assets youlook_makeup/*.yol, youlook_cosplay/*.yol) and puts its items on
     * the face in place of the current look. The format is plain text, one item a line:
     *
     *     <tool> <feature> <itemId> <path> <value>
     *
     *   eyes     DecoEyes.setItem(type = feature 1..5, itemId, path, alpha % = value)
     *   brow     DecoBrow.applyItem(feature 1 shape, 2 colour, 3 cleaning, itemId, path, value)
     *   lips     DecoLips.applyItem(feature 1 lipstick, 2 teeth, 3 blusher, itemId, path, value)
     *   cosplay  MakeupController.applyItem(feature 1..4, itemId, path, alpha % = value)
     *   hair     DecoHair.applyHairStyle(style index = itemId, face_hairs name = path, hue 0..100 =
     *            value); feature is 1
     *
     * itemId is the item's index in its sorted asset folder (00-None is 0) or, for colours, in the
     * Helpers colour table; path "-" means none. Blank lines and lines starting with # are skipped.
     */
    private void loadLook(String path) {
        // A look replaces the current one. Without a face the reset is all that happens.
        resetLook();
        if (hasFace) {
            try {
                String text = new String(ResMgr.getDataPath(path), StandardCharsets.UTF_8);
                // Splitting on "\n" leaves "\r" on Windows line ends, and trim removes it.
                for (String line : text.split("\n")) {
                    String[] t = line.trim().split("\\s+");
                    // A blank line yields one empty token, so it is skipped here; tokens after the
                    // fifth are ignored.
                    if (t.length < 5 || t[0].startsWith("#"))
                        continue;
                    int feature = Integer.parseInt(t[1]);
                    int itemId = Integer.parseInt(t[2]);
                    String item = t[3].equals("-") ? null : t[3];
                    int value = Integer.parseInt(t[4]);
                    switch (t[0]) {
                        case "eyes": eyesTool.setItem(feature, itemId, item, value); break;
                        case "brow": browTool.applyItem(feature, itemId, item, value); break;
                        case "lips": lipsTool.applyItem(feature, itemId, item, value); break;
                        case "cosplay": cosplayTool.applyItem(feature, itemId, item, value); break;
                        case "hair": hairTool.applyHairStyle(itemId, item, value); break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        invalidate();
        // Fires even without a face, since the reset changed the look; the listener must be set.
        listener.onChanged();
    }

    // ---- Drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (skipDraw)
            return;
        // This order is the layer order, from bottom to top; renderResult draws the same layers in
        // the same order.
        eyesTool.draw(canvas);
        browTool.drawItems(canvas);
        lipsTool.drawItems(canvas);
        cosplayTool.drawItems(canvas);
        hairTool.draw(canvas);
        jewelTool.drawItems(canvas);
        // The cover is stretched over the photo rect, whatever its own aspect.
        if (frameCover != null)
            canvas.drawBitmap(frameCover, null, getPhotoRect(), paint);
        beautyTool.draw(canvas);
        if (animating) {
            twinkle.draw(canvas);
            // Requests a new frame until every sparkle has finished, then stops.
            animating = !twinkle.allFinished();
            if (animating)
                postInvalidateOnAnimation();
        }
    }

    /** Worker thread: bakes every layer into the photo, in photo pixels and in screen order. */
    public void renderResult() {
        // photo must be mutable, since Canvas on an immutable bitmap throws.
        Canvas c = new Canvas(photo);
        eyesTool.drawItems(c);
        browTool.drawItemsInPhotoSpace(c);
        lipsTool.drawItemsInPhotoSpace(c);
        cosplayTool.drawItemsInPhotoSpace(c);
        hairTool.drawOnPhoto(c);
        jewelTool.drawItemsInPhotoSpace(c);
        // Fills the whole photo, the same area the photo rect covers on screen.
        if (frameCover != null)
            c.drawBitmap(frameCover, null, new RectF(0, 0, photo.getWidth(), photo.getHeight()), paint);
    }

    // ---- Touch and matrix ----

    /**
     * Touches the child views did not take, in window coordinates (from the activity). The open
     * tool gets them; two fingers pinch-zoom and pan the photo, and with no editor open one finger
     * pans it. A zoom of 1 or less snaps back to the fitted photo when the fingers lift.
     */
    public void handleTouch(MotionEvent event) {
        // A copy, so moving it into view coordinates leaves the caller's event unchanged; it is
        // recycled at the end, after any exception.
        MotionEvent ev = MotionEvent.obtain(event);
        try {
            toViewCoords(ev);
            switch (curTool) {
                case 1: browTool.onTouchEvent(ev); break;
                case 2: eyesTool.onTouchEvent(ev); break;
                case 3: lipsTool.onTouchEvent(ev); break;
                case 4: hairTool.onTouchEvent(ev); break;
                case 5: jewelTool.onTouchEvent(ev); break;
                case 10: cosplayTool.onTouchEvent(ev); break;
                case 15: beautyTool.onTouchEvent(ev); break;
            }
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    hintView.setVisibility(GONE);
                    savedMatrix.set(displayMatrix);
                    startPoint.set(ev.getX(), ev.getY());
                    // One-finger pan only with no tool open; with a tool open, one finger belongs
                    // to the tool.
                    touchMode = (curTool == -1 ? 1 : 0);
                    moved = false;
                    listener.onBegin();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Spacing of the first two fingers.
                    startSpacing = AppUtil.spacing(ev);
                    // Fingers 10 px apart or less would give a huge scale factor.
                    if (startSpacing > 10f) {
                        savedMatrix.set(displayMatrix);
                        // Restarts from finger 0 and the current matrix, so the change from pan to
                        // pinch does not jump.
                        startPoint.set(ev.getX(0), ev.getY(0));
                        midPoint.set((ev.getX(0) + ev.getX(1)) / 2, (ev.getY(0) + ev.getY(1)) / 2);
                        touchMode = 2;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A one-finger pan keeps scale 1, so the postScale below leaves the matrix
                    // unchanged.
                    float scale = 1f;
                    if (touchMode == 2) {
                        float spacing = AppUtil.spacing(ev);
                        if (spacing <= 10f)
                            break;
                        scale = spacing / startSpacing;
                    } else if (touchMode != 1) {
                        break;
                    }
                    // From the matrix saved at the gesture start, so moves do not build up.
                    displayMatrix.set(savedMatrix);
                    displayMatrix.postTranslate(ev.getX(0) - startPoint.x, ev.getY(0) - startPoint.y);
                    // Scaled about the midpoint fixed at the second finger's down. For example,
                    // fingers 200 px apart spreading to 300 give 1.5.
                    displayMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    matrixChanged();
                    moved = true;
                    listener.onMove();
                    break;
                // Lifting one finger of a pinch ends the gesture; the remaining finger pans
                // nothing until a new down.
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    if (moved) {
                        // A zoom of 1 or less returns to the fitted photo.
                        if (getScale() <= 1)
                            resetMatrix(true, true);
                        matrixChanged();
                        moved = false;
                        listener.onChanged();
                    }
                    touchMode = 0;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ev.recycle();
    }

    /** Re-fitted to a new view size: the tools follow the new matrix. */
    @Override
    public void layoutImage() {
        super.layoutImage();
        // Without landmarks the tools have no points to move.
        if (hasFace)
            rebaseTools();
    }

    private void matrixChanged() {
        setImageMatrix(getPhotoMatrix());
        if (hasFace)
            rebaseTools();
        invalidate();
    }

    /** Moves every tool's items and points from its last matrix to the current photo matrix. */
    private void rebaseTools() {
        Matrix m = getPhotoMatrix();
        eyesTool.transform(m);
        browTool.updateMatrix(m);
        lipsTool.updateMatrix(m);
        cosplayTool.updateMatrix(m);
        hairTool.transformBy(m);
        jewelTool.updateMatrix(m);
        beautyTool.updateMatrix(m);
    }
}
