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

/**
 * Lips tool (tool 3). Features: 1 lipstick (Helpers.lipColors over the lips between the outer
 * contour 48-59 and the inner one 60-67, slider = opacity), 2 teeth whitening (white screened
 * inside the inner contour, slider = strength), 3 blusher (a face_blusher image on the left
 * cheek and its mirror on the right, slider = opacity). The blush pair is in view coordinates,
 * the lip paths in photo pixels; ids and levels are per feature.
 */
public class DecoLips {
    private MakeupView view;

    private ItemView leftBlush = new ItemView();
    private ItemView rightBlush = new ItemView();
    private ItemView[] items = { leftBlush, rightBlush };

    private int[] ids;                 // 1 colour index, 3 blusher index (0 = none)
    private int[] levels;              // slider % of features 1..3

    // Backups: [0] for the sub-tool's ✓/✗, [1] for the editor's Done/Cancel.
    private ItemView[][] saved = { { new ItemView(), new ItemView() }, { new ItemView(), new ItemView() } };
    private int[][] savedIds = new int[2][];
    private int[][] savedLevels = new int[2][];

    private int current = -1;
    private boolean dragEnabled = false;
    private Matrix baseMatrix = null;
    private float[] points = null;     // the 68 landmarks, photo pixels
    private Path lipPath = null;       // outer contour minus the mouth opening
    private Path teethPath = null;     // the mouth opening
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PorterDuffXfermode screen = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);

    public DecoLips(MakeupView view){
        this.view = view;
        for (ItemView item : items){
            item.setTouchFlags(false, true, true);
            item.setHandleFlags(true, false, true);
        }
        initItems();
    }

    public void initItems(){
        this.ids = new int[4];
        this.levels = new int[]{ 0, 50, 0, 60 };
        leftBlush.clear();
        rightBlush.clear();
        this.current = -1;
        this.dragEnabled = false;
        backup(0);
        backup(1);
    }

    public void setLandmarks(float[] pts){
        try {
            points = pts.clone();
            baseMatrix = new Matrix(view.getPhotoMatrix());
            Path lips = new Path();
            lips.setFillType(Path.FillType.EVEN_ODD);
            addPolygon(lips, 48, 60);
            addPolygon(lips, 60, 68);
            Path teeth = new Path();
            addPolygon(teeth, 60, 68);
            lipPath = lips;
            teethPath = teeth;
            // Soft edges: a blur of 1/30 of the mouth width (corners 48-54).
            float mouth = AppUtil.spacing(points[96], points[97], points[108], points[109]);
            paint.setMaskFilter(new BlurMaskFilter(Math.max(1, mouth / 30), BlurMaskFilter.Blur.NORMAL));
            if (!leftBlush.isEmpty())
                fitItems();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void addPolygon(Path path, int from, int to){
        path.moveTo(points[from * 2], points[from * 2 + 1]);
        for (int k = from + 1; k < to; k++)
            path.lineTo(points[k * 2], points[k * 2 + 1]);
        path.close();
    }

    /**
     * Fits the blush pair: each image is centred halfway between the jaw (mean of points 2-3,
     * 13-14) and the nose wing (31, 35), as wide as those two are apart, turned with the face
     * (31 to 35).
     */
    private void fitItems(){
        float[] p = points;
        float rotation = AppUtil.rotation(p[62], p[63], p[70], p[71]);
        for (int i = 0; i < 2; i++){
            int j = (i == 0) ? 4 : 26;
            int n = (i == 0) ? 62 : 70;
            float jx = (p[j] + p[j + 2]) / 2, jy = (p[j + 1] + p[j + 3]) / 2;
            float cx = (jx + p[n]) / 2, cy = (jy + p[n + 1]) / 2;
            float w = AppUtil.spacing(jx, jy, p[n], p[n + 1]);
            Bitmap b = items[i].getBitmap();
            float h = w * b.getHeight() / b.getWidth();
            float[] r = { cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2 };
            baseMatrix.mapPoints(r);
            items[i].setBounds(r[0], r[1], r[2], r[3]);
            items[i].setRotation(rotation);
        }
    }

    private void setFeature(int feature, int id, String path){
        ids[feature] = id;
        if (feature != 3)
            return;
        if (id == 0 || path == null){
            leftBlush.clear();
            rightBlush.clear();
            return;
        }
        Bitmap b = ResMgr.getBitmapPath(path, 1);
        // A new blusher keeps the placement of the one it replaces; only an empty pair is fitted.
        boolean fit = leftBlush.isEmpty();
        leftBlush.setBitmap(b, false);
        rightBlush.setBitmap(BitmapHelper.getFlipBitmap(b, 1), false);
        leftBlush.setAlpha(levels[3] * 255 / 100);
        rightBlush.setAlpha(levels[3] * 255 / 100);
        if (fit)
            fitItems();
    }

    private void backup(int slot){
        for (int i = 0; i < 2; i++)
            saved[slot][i].copyFrom(items[i]);
        savedIds[slot] = ids.clone();
        savedLevels[slot] = levels.clone();
    }

    private void restore(int slot){
        for (int i = 0; i < 2; i++)
            items[i].restoreFrom(saved[slot][i]);
        ids = savedIds[slot].clone();
        levels = savedLevels[slot].clone();
    }

    /** The items the fine tune moves: the blush pair. */
    private ItemView[] activeItems(){
        return (current == 3) ? items : new ItemView[0];
    }

    public void cancelEdit(){
        backup(1);
        current = -1;
        dragEnabled = false;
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
        if (current == 3){
            leftBlush.setAlpha(value * 255 / 100);
            rightBlush.setAlpha(value * 255 / 100);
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

    /** Fine tune: a touch moves, scales or turns the blush it hits; a second finger ends it. */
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

    /** Lipstick and whitening, in photo pixels. */
    private void drawLips(Canvas canvas){
        if (lipPath == null)
            return;
        if (ids[1] > 0){
            paint.setXfermode(null);
            paint.setColor(Helpers.lipColors[ids[1]]);
            paint.setAlpha(levels[1] * 255 / 100);
            canvas.drawPath(lipPath, paint);
        }
        if (levels[2] > 0){
            // White screened over the mouth opening lightens the teeth, at most by 60 %.
            paint.setXfermode(screen);
            paint.setColor(Color.WHITE);
            paint.setAlpha(levels[2] * 153 / 100);
            canvas.drawPath(teethPath, paint);
        }
    }

    public void drawItems(Canvas canvas){
        if (baseMatrix == null)
            return;
        try {
            leftBlush.draw(canvas);
            rightBlush.draw(canvas);
            canvas.save();
            canvas.concat(baseMatrix);
            drawLips(canvas);
            canvas.restore();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void drawItemsInPhotoSpace(Canvas canvas){
        if (baseMatrix == null)
            return;
        try {
            Matrix m = new Matrix();
            baseMatrix.invert(m);
            leftBlush.drawMapped(canvas, m);
            rightBlush.drawMapped(canvas, m);
            drawLips(canvas);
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

    /** Current lipstick colour, or white (neutral for a LightingColorFilter) when none. */
    public int getLipColor(){
        return (ids[1] > 0) ? Helpers.lipColors[ids[1]] : 0xFFFFFFFF;
    }

    public Bitmap getBlushPreview(){
        return leftBlush.getBitmap();
    }
}
