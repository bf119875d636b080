package com.quanotix.youmakeup;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import com.quanotix.youmakeup.libapi.AppUtil;
import com.quanotix.youmakeup.libapi.BitmapHelper;
import com.quanotix.youmakeup.libapi.ResMgr;

import java.util.Arrays;

/**
 * Eyebrow tool (tool 1). Features: 1 shape (an eyes_eyebrow image of a left brow on landmarks
 * 17-21, mirrored on 22-26), 2 colour (Helpers.browColors tint over the shape, slider = strength),
 * 3 cleaning (a blurred stroke of forehead skin colour over the natural brows, slider = strength).
 * Items are in view coordinates, the brow points in photo pixels; ids and levels are per feature.
 */
public class DecoBrow {
    private MakeupView view;

    private ItemView leftItem = new ItemView();
    private ItemView rightItem = new ItemView();
    private ItemView[] items = { leftItem, rightItem };
    private Bitmap shape;              // untinted left brow

    private int[] ids;                 // 1 shape index, 2 colour index (0 = none)
    private int[] levels;              // slider % of features 1..3

    // Backups: [0] for the sub-tool's ✓/✗, [1] for the editor's Done/Cancel.
    private ItemView[][] saved = { { new ItemView(), new ItemView() }, { new ItemView(), new ItemView() } };
    private int[][] savedIds = new int[2][];
    private int[][] savedLevels = new int[2][];
    private Bitmap[] savedShape = new Bitmap[2];

    private int current = -1;
    private boolean dragEnabled = false;
    private Matrix baseMatrix = null;
    private float[] points = null;     // landmarks 17-26, photo pixels
    private float span;                // mean brow length
    private Path[] cleanPaths = new Path[2];
    private int[] skin = new int[2];
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DecoBrow(MakeupView view){
        this.view = view;
        for (ItemView item : items){
            item.setTouchFlags(false, true, true);
            item.setHandleFlags(true, false, true);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        initItems();
    }

    public void initItems(){
        this.shape = null;
        this.ids = new int[4];
        this.levels = new int[]{ 0, 70, 50, 0 };
        leftItem.clear();
        rightItem.clear();
        this.current = -1;
        this.dragEnabled = false;
        backup(0);
        backup(1);
    }

    public void setLandmarks(float[] pts){
        try {
            points = Arrays.copyOfRange(pts, 34, 54);
            baseMatrix = new Matrix(view.getPhotoMatrix());
            span = (AppUtil.spacing(points[0], points[1], points[8], points[9])
                    + AppUtil.spacing(points[10], points[11], points[18], points[19])) / 2;
            // The cleaning stroke runs along each brow line, a little below it, half a brow
            // length thick so its blurred edge falls outside the brow.
            for (int i = 0; i < 2; i++){
                Path path = new Path();
                path.moveTo(points[i * 10], points[i * 10 + 1] + span * 0.05F);
                for (int k = 1; k < 5; k++)
                    path.lineTo(points[i * 10 + k * 2], points[i * 10 + k * 2 + 1] + span * 0.05F);
                cleanPaths[i] = path;
            }
            paint.setStrokeWidth(span * 0.5F);
            paint.setMaskFilter(new BlurMaskFilter(Math.max(1, span * 0.1F), BlurMaskFilter.Blur.NORMAL));
            if (shape != null)
                fitItems();
            sampleSkin();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /** Average photo colour 0.3 brow lengths above each brow's points (forehead skin). */
    private void sampleSkin(){
        Bitmap photo = view.photo;
        for (int i = 0; i < 2; i++){
            int r = 0, g = 0, b = 0, n = 0;
            for (int k = 0; k < 5; k++){
                int x = (int) points[i * 10 + k * 2];
                int y = (int) (points[i * 10 + k * 2 + 1] - span * 0.3F);
                if (x >= 0 && y >= 0 && x < photo.getWidth() && y < photo.getHeight()){
                    int c = photo.getPixel(x, y);
                    r += Color.red(c);
                    g += Color.green(c);
                    b += Color.blue(c);
                    n++;
                }
            }
            skin[i] = (n == 0) ? 0xFFD2AA96 : Color.rgb(r / n, g / n, b / n);
        }
    }

    /**
     * Fits the pair from the landmarks: each image is as wide as its brow's end points (17-21,
     * 22-26) are apart, centred on the mean of its five points and turned along the brow.
     */
    private void fitItems(){
        for (int i = 0; i < 2; i++){
            int o = i * 10;
            float cx = 0, cy = 0;
            for (int k = 0; k < 10; k += 2){
                cx += points[o + k] / 5;
                cy += points[o + k + 1] / 5;
            }
            float w = AppUtil.spacing(points[o], points[o + 1], points[o + 8], points[o + 9]);
            float h = w * shape.getHeight() / shape.getWidth();
            float[] r = { cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2 };
            baseMatrix.mapPoints(r);
            items[i].setBounds(r[0], r[1], r[2], r[3]);
            items[i].setRotation(AppUtil.rotation(points[o], points[o + 1], points[o + 8], points[o + 9]));
        }
    }

    /** Puts the shape, tinted with the chosen colour at the colour strength, into both items. */
    private void refresh(){
        if (shape == null){
            leftItem.clear();
            rightItem.clear();
            return;
        }
        Bitmap b = shape;
        if (ids[2] > 0){
            b = shape.copy(Bitmap.Config.ARGB_8888, true);
            Paint p = new Paint();
            p.setColor(Helpers.browColors[ids[2]]);
            p.setAlpha(levels[2] * 255 / 100);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            new Canvas(b).drawPaint(p);
        }
        // A new shape keeps the placement of the one it replaces; only an empty pair is fitted.
        boolean fit = leftItem.isEmpty();
        leftItem.setBitmap(b, false);
        rightItem.setBitmap(BitmapHelper.getFlipBitmap(b, 1), false);
        leftItem.setAlpha(levels[1] * 255 / 100);
        rightItem.setAlpha(levels[1] * 255 / 100);
        if (fit)
            fitItems();
    }

    private void setFeature(int feature, int id, String path){
        ids[feature] = id;
        if (feature == 1)
            shape = (id == 0 || path == null) ? null : ResMgr.getBitmapPath(path, 1);
        refresh();
    }

    private void backup(int slot){
        for (int i = 0; i < 2; i++)
            saved[slot][i].copyFrom(items[i]);
        savedIds[slot] = ids.clone();
        savedLevels[slot] = levels.clone();
        savedShape[slot] = shape;
    }

    private void restore(int slot){
        for (int i = 0; i < 2; i++)
            items[i].restoreFrom(saved[slot][i]);
        ids = savedIds[slot].clone();
        levels = savedLevels[slot].clone();
        shape = savedShape[slot];
    }

    /** The items the fine tune moves: the pair, for shape and colour. */
    private ItemView[] activeItems(){
        return (current == 1 || current == 2) ? items : new ItemView[0];
    }

    public void cancelEdit(){
        backup(1);
        current = -1;
        dragEnabled = false;
        try {
            // The photo may have changed since the landmarks came (other editors).
            if (points != null)
                sampleSkin();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public Point selectItem(int sub){
        current = sub;
        backup(0);
        return new Point(levels[sub], ids[sub]);
    }

    public void applyPreset(MakeupStudio.ThumbItem item){
        try {
            setFeature(current, item.index, item.resPath);
        }catch (Exception e){
            e.printStackTrace();
        }
        view.invalidate();
    }

    public void applyItem(int feature, int itemId, String path, int alphaPct){
        try {
            levels[feature] = alphaPct;
            setFeature(feature, itemId, path);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setHandleAlpha(int channel, int value){
        if (current == -1)
            return;
        levels[current] = value;
        if (current == 1){
            leftItem.setAlpha(value * 255 / 100);
            rightItem.setAlpha(value * 255 / 100);
        }else if (current == 2){
            refresh();
        }
        view.invalidate();
    }

    public void setDragEnabled(boolean on){
        dragEnabled = on;
        for (ItemView item : items)
            item.setSelected(false);
        for (ItemView item : activeItems())
            item.setSelected(on);
        view.invalidate();
    }

    public void finishSelection(boolean apply){
        if (!apply)
            restore(0);
        current = -1;
        setDragEnabled(false);
    }

    public void finishEdit(boolean apply){
        if (apply)
            Helpers.nativeSetPhoto(view.photo, 2);
        else
            restore(1);
        current = -1;
        setDragEnabled(false);
    }

    /** Fine tune: a touch moves, scales or turns the brow it hits; a second finger ends it. */
    public boolean onTouchEvent(MotionEvent event){
        ItemView[] act = activeItems();
        if (!dragEnabled || act.length == 0)
            return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                for (ItemView item : act){
                    item.touchDown(x, y);
                    // A handle grab works on its own item only.
                    if (item.isScaling() || item.isRotating())
                        break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                for (ItemView item : act)
                    item.touchMove(x, y);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
                for (ItemView item : act)
                    item.touchUp();
                break;
        }
        view.invalidate();
        return true;
    }

    private void drawCleaning(Canvas canvas){
        if (points == null || levels[3] == 0)
            return;
        for (int i = 0; i < 2; i++){
            paint.setColor(skin[i]);
            paint.setAlpha(levels[3] * 255 / 100);
            canvas.drawPath(cleanPaths[i], paint);
        }
    }

    public void drawItems(Canvas canvas){
        if (baseMatrix == null)
            return;
        try {
            canvas.save();
            canvas.concat(baseMatrix);
            drawCleaning(canvas);
            canvas.restore();
            leftItem.draw(canvas);
            rightItem.draw(canvas);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void drawItemsInPhotoSpace(Canvas canvas){
        if (baseMatrix == null)
            return;
        try {
            drawCleaning(canvas);
            Matrix m = new Matrix();
            baseMatrix.invert(m);
            leftItem.drawMapped(canvas, m);
            rightItem.drawMapped(canvas, m);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void updateMatrix(Matrix m){
        if (baseMatrix != null){
            for (int i = 0; i < 2; i++){
                items[i].transform(baseMatrix, m);
                saved[0][i].transform(baseMatrix, m);
                saved[1][i].transform(baseMatrix, m);
            }
        }
        baseMatrix = new Matrix(m);
    }

    public Bitmap getBrowPreview(){
        return leftItem.getBitmap();
    }
}
