package com.quanotix.youmakeup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.view.MotionEvent;

import com.quanotix.youmakeup.libapi.BitmapHelper;

/**
 * What the brow, lips and jewel tools share: image items in view coordinates that the fine tune
 * moves, scales and turns, an id (thumbnail index, 0 = none) and a slider level (%) per feature,
 * and the two backups. The sub-tool's ✓/✗ keeps or restores backup [0], taken when a feature is
 * selected; the editor's Done/Cancel keeps or restores backup [1], taken when the editor opens.
 */
public abstract class DecoTool {
    protected MakeupView view;

    protected ItemView[] items;
    protected int[] ids;
    protected int[] levels;
    private int[] startLevels;

    /**
     * Two backup slots. The items are copied into them, not referenced.
     */
    private ItemView[][] saved;
    private int[][] savedIds = new int[2][];
    private int[][] savedLevels = new int[2][];

    protected int current = -1;        // selected feature, -1 = none
    protected boolean dragEnabled = false;
    /**
     * Null until landmarks are set. Drawing and updateMatrix skip until then.
     */
    protected Matrix baseMatrix = null; // the photo matrix the items were placed with

    protected DecoTool(MakeupView view, int count, int[] startLevels){
        this.view = view;
        this.startLevels = startLevels;
        items = new ItemView[count];
        saved = new ItemView[2][count];
        for (int i = 0; i < count; i++){
            items[i] = new ItemView();
            saved[0][i] = new ItemView();
            saved[1][i] = new ItemView();
        }
    }

    /** Sets feature's id, loading its image from path (none for id 0 or no path). */
    protected abstract void setFeature(int feature, int id, String path);

    /** Shows the new level of feature. */
    protected abstract void showLevel(int feature);

    /** The items the fine tune of the selected feature moves. */
    protected abstract ItemView[] activeItems();

    public void initItems(){
        // All ids start at 0, which means none.
        this.ids = new int[startLevels.length];
        this.levels = startLevels.clone();
        for (ItemView item : items)
            item.clear();
        this.current = -1;
        this.dragEnabled = false;
        // Both backups hold the fresh state, so ✗ or Cancel right after returns to it.
        backup(0);
        backup(1);
    }

    protected void backup(int slot){
        for (int i = 0; i < items.length; i++)
            saved[slot][i].copyFrom(items[i]);
        // Clones, so later edits do not reach the backup.
        savedIds[slot] = ids.clone();
        savedLevels[slot] = levels.clone();
    }

    protected void restore(int slot){
        for (int i = 0; i < items.length; i++)
            items[i].restoreFrom(saved[slot][i]);
        // Clones again, so the same slot can be restored more than once.
        ids = savedIds[slot].clone();
        levels = savedLevels[slot].clone();
    }

    /**
     * For a left/right pair: puts b into items[0] and its mirror image into items[1], both at
     * level % opacity. Returns true when the pair was empty and wants fitting; a new image keeps
     * the placement of the one it replaces.
     */
    protected boolean setPair(Bitmap b, int level){
        // Read before setBitmap fills the slot.
        boolean fit = items[0].isEmpty();
        items[0].setBitmap(b, false);
        items[1].setBitmap(BitmapHelper.getFlipBitmap(b, 1), false);
        // Percent to 0-255: 60 gives 153.
        items[0].setAlpha(level * 255 / 100);
        items[1].setAlpha(level * 255 / 100);
        return fit;
    }

    public void cancelEdit(){
        // Takes backup [1] from the current state; finishEdit(false) returns to it.
        backup(1);
        current = -1;
        dragEnabled = false;
    }

    public Point selectItem(int sub){
        current = sub;
        // Backup [0] is taken on selection, so ✗ returns to this state. x is the level, y the id.
        backup(0);
        return new Point(levels[sub], ids[sub]);
    }

    public void applyPreset(MakeupStudio.ThumbItem item){
        try {
            // A failing load is only logged, and the view is still redrawn.
            setFeature(current, item.index, item.resPath);
        }catch (Exception e){
            e.printStackTrace();
        }
        view.invalidate();
    }

    public void applyItem(int feature, int itemId, String path, int alphaPct){
        try {
            // The level is set first, because setFeature reads it.
            levels[feature] = alphaPct;
            setFeature(feature, itemId, path);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setHandleAlpha(int channel, int value){
        // With no feature selected, the slider does nothing.
        if (current == -1)
            return;
        levels[current] = value;
        showLevel(current);
        view.invalidate();
    }

    public void setDragEnabled(boolean on){
        dragEnabled = on;
        // All items are deselected first, so only the current feature's items stay marked.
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

    /** Fine tune: a touch moves, scales or turns the item it hits; a second finger ends it. */
    public void onTouchEvent(MotionEvent event){
        ItemView[] act = activeItems();
        if (!dragEnabled || act.length == 0)
            return;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                // Every item gets the touch until one grabs a handle. That one keeps it, and the
                // rest are released.
                for (ItemView item : act){
                    item.touchDown(x, y);
                    // A handle grab works on its own item only.
                    if (item.isScaling() || item.isRotating()){
                        for (ItemView other : act)
                            if (other != item)
                                other.touchUp();
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                for (ItemView item : act)
                    item.touchMove(x, y);
                break;
            // A second finger ends the drag like a lift.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
                for (ItemView item : act)
                    item.touchUp();
                break;
        }
        view.invalidate();
    }

    /** Paints what the tool puts straight on the photo under the items (canvas in photo pixels). */
    protected void drawUnder(Canvas canvas){
    }

    /** Paints what the tool puts straight on the photo over the items (canvas in photo pixels). */
    protected void drawOver(Canvas canvas){
    }

    public void drawItems(Canvas canvas){
        if (baseMatrix == null)
            return;
        try {
            canvas.save();
            // The photo-pixel drawing goes through baseMatrix. The items are already in view
            // coordinates. The order is under, items, over.
            canvas.concat(baseMatrix);
            drawUnder(canvas);
            canvas.restore();
            for (ItemView item : items)
                item.draw(canvas);
            canvas.save();
            canvas.concat(baseMatrix);
            drawOver(canvas);
            canvas.restore();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void drawItemsInPhotoSpace(Canvas canvas){
        if (baseMatrix == null)
            return;
        try {
            drawUnder(canvas);
            Matrix m = new Matrix();
            // The inverse takes the items from view coordinates to the photo pixels of this
            // canvas.
            baseMatrix.invert(m);
            for (ItemView item : items)
                item.drawMapped(canvas, m);
            drawOver(canvas);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void updateMatrix(Matrix m){
        if (baseMatrix != null){
            for (int i = 0; i < items.length; i++){
                // The backups move with the items, so a restore after a zoom lands in place.
                items[i].transform(baseMatrix, m);
                saved[0][i].transform(baseMatrix, m);
                saved[1][i].transform(baseMatrix, m);
            }
        }
        // A copy, so later changes to m do not move the items' reference.
        baseMatrix = new Matrix(m);
    }
}
