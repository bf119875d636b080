package com.quanotix.youmakeup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.view.MotionEvent;

import com.quanotix.youmakeup.libapi.AppUtil;
import com.quanotix.youmakeup.libapi.BitmapHelper;
import com.quanotix.youmakeup.libapi.ResMgr;

/**
 * Jewel tool (tool 5, sub-tools 1-4; the magazine covers of sub-tool 5 are MakeupView's). One
 * item per feature: 1 earrings (jewel_earring, with items[0] the mirrored right one), 2 hairband
 * (jewel_hairband), 3 necklet (jewel_necklet), 4 glasses (jewel_glasses); slider = opacity, fine
 * tune moves them. Items are in view coordinates, the landmarks in photo pixels.
 */
public class DecoJewel {
    private MakeupView view;

    private ItemView[] items = new ItemView[5];

    private int[] ids;                 // thumbnail index per feature (0 = none)
    private int[] levels;              // opacity % per feature

    // Backups: [0] for the sub-tool's ✓/✗, [1] for the editor's Done/Cancel.
    private ItemView[][] saved = new ItemView[2][5];
    private int[][] savedIds = new int[2][];
    private int[][] savedLevels = new int[2][];

    private int current = -1;
    private boolean dragEnabled = false;
    private Matrix baseMatrix = null;
    private float[] points = null;     // the 68 landmarks, photo pixels
    private float faceWidth;           // jaw points 0-16
    private float tilt, ux, uy;        // face direction (eye corners 36 to 45), degrees and unit vector

    public DecoJewel(MakeupView view){
        this.view = view;
        for (int i = 0; i < 5; i++){
            items[i] = new ItemView();
            items[i].setTouchFlags(false, true, true);
            items[i].setHandleFlags(true, false, true);
            saved[0][i] = new ItemView();
            saved[1][i] = new ItemView();
        }
        initItems();
    }

    public void initItems(){
        this.ids = new int[5];
        this.levels = new int[]{ 0, 100, 100, 100, 100 };
        for (ItemView item : items)
            item.clear();
        this.current = -1;
        this.dragEnabled = false;
        backup(0);
        backup(1);
    }

    public void setLandmarks(float[] pts){
        try {
            points = pts.clone();
            baseMatrix = new Matrix(view.getPhotoMatrix());
            faceWidth = AppUtil.spacing(pts[0], pts[1], pts[32], pts[33]);
            tilt = AppUtil.rotation(pts[72], pts[73], pts[90], pts[91]);
            ux = (float) Math.cos(Math.toRadians(tilt));
            uy = (float) Math.sin(Math.toRadians(tilt));
            for (int f = 1; f <= 4; f++){
                if (!items[f].isEmpty())
                    fitItem(f);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Places the item w wide (height from its bitmap), turned with the face, with (ax, ay) at its
     * centre (dy 0), at the middle of its top edge (dy 1) or of its bottom edge (dy -1).
     */
    private void place(ItemView item, float ax, float ay, float w, int dy){
        Bitmap b = item.getBitmap();
        float h = w * b.getHeight() / b.getWidth();
        // (-uy, ux) points down the face.
        float cx = ax - uy * dy * h / 2, cy = ay + ux * dy * h / 2;
        float[] r = { cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2 };
        baseMatrix.mapPoints(r);
        item.setBounds(r[0], r[1], r[2], r[3]);
        item.setRotation(tilt);
    }

    private void fitItem(int feature){
        float[] p = points;
        float fw = faceWidth;
        switch (feature){
            case 1:
                // Earrings: 0.15 face widths wide, hanging from the ear lobes, 0.05 face widths
                // outside jaw points 2 and 14.
                place(items[1], p[4] - ux * 0.05F * fw, p[5] - uy * 0.05F * fw, 0.15F * fw, 1);
                place(items[0], p[28] + ux * 0.05F * fw, p[29] + uy * 0.05F * fw, 0.15F * fw, 1);
                break;
            case 2:
                // Hairband: 1.1 face widths (jaw 0-16) wide, its bottom edge 0.3 face widths above
                // the brow tops 19 and 24.
                place(items[2], (p[38] + p[48]) / 2 + uy * 0.3F * fw, (p[39] + p[49]) / 2 - ux * 0.3F * fw, 1.1F * fw, -1);
                break;
            case 3:
                // Necklet: as wide as jaw points 3-13, its top edge 0.15 face widths below the chin 8.
                place(items[3], p[16] - uy * 0.15F * fw, p[17] + ux * 0.15F * fw, AppUtil.spacing(p[6], p[7], p[26], p[27]), 1);
                break;
            case 4:
                // Glasses: a face width (jaw 0-16, the temples) wide, centred between the eye
                // corners 36 and 45.
                place(items[4], (p[72] + p[90]) / 2, (p[73] + p[91]) / 2, fw, 0);
                break;
        }
    }

    private void setAlpha(int feature){
        items[feature].setAlpha(levels[feature] * 255 / 100);
        if (feature == 1)
            items[0].setAlpha(levels[1] * 255 / 100);
    }

    private void setFeature(int feature, int id, String path){
        ids[feature] = id;
        ItemView item = items[feature];
        if (id == 0 || path == null){
            item.clear();
            if (feature == 1)
                items[0].clear();
            return;
        }
        Bitmap b = ResMgr.getBitmapPath(path, 1);
        // A new jewel keeps the placement of the one it replaces; only an empty slot is fitted.
        boolean fit = item.isEmpty();
        item.setBitmap(b, false);
        if (feature == 1)
            items[0].setBitmap(BitmapHelper.getFlipBitmap(b, 1), false);
        setAlpha(feature);
        if (fit)
            fitItem(feature);
    }

    private void backup(int slot){
        for (int i = 0; i < 5; i++)
            saved[slot][i].copyFrom(items[i]);
        savedIds[slot] = ids.clone();
        savedLevels[slot] = levels.clone();
    }

    private void restore(int slot){
        for (int i = 0; i < 5; i++)
            items[i].restoreFrom(saved[slot][i]);
        ids = savedIds[slot].clone();
        levels = savedLevels[slot].clone();
    }

    /** The items of the selected feature: the earring pair, or one item. */
    private ItemView[] activeItems(){
        if (current == 1)
            return new ItemView[]{ items[1], items[0] };
        return (current >= 2 && current <= 4) ? new ItemView[]{ items[current] } : new ItemView[0];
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
        setAlpha(current);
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

    /** Fine tune: a touch moves, scales or turns the jewel it hits; a second finger ends it. */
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

    public void drawItems(Canvas canvas){
        try {
            for (ItemView item : items)
                item.draw(canvas);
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
            for (ItemView item : items)
                item.drawMapped(canvas, m);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void updateMatrix(Matrix m){
        if (baseMatrix != null){
            for (int i = 0; i < 5; i++){
                items[i].transform(baseMatrix, m);
                saved[0][i].transform(baseMatrix, m);
                saved[1][i].transform(baseMatrix, m);
            }
        }
        baseMatrix = new Matrix(m);
    }
}
