/*
 * Places up to four overlay images on a photo and lets one of them be moved, faded or swapped.
 * setLandmarks reduces detected points to four anchor points and calls beginEdit, which empties
 * the slots and maps the anchors into view coordinates. applyItem then loads an image into a slot,
 * and positionItem fits that image between two anchors. selectItem copies a slot into handleView,
 * which touch events, setHandleAlpha and applyPreset then change; finishSelection either copies it
 * back or discards it. updateMatrix keeps slots, handle and landmarks in step when the photo
 * matrix changes, while drawItems paints to the screen and drawItemsInPhotoSpace paints in photo
 * coordinates.
 */
package com.quanotix.youmakeup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.Toast;

import com.quanotix.youmakeup.libapi.AppUtil;
import com.quanotix.youmakeup.libapi.ResMgr;

public class MakeupController {
    private MakeupView view;
    
    /**
     * Feature number of the slot being edited, 1 to 4, or -1 when none is selected; drawItems
     * hides that slot and draws the handle in its place.
     */
    private int activeIndex /* 选择项 */ = -1;
    /**
     * Four x,y pairs built by setLandmarks; between calls they hold view coordinates, and
     * positionItem maps them to photo coordinates and back in place.
     */
    public float[] landmarks = null;
    public boolean active = false;
    
    /**
     * Working copy of the selected slot; edits land here and reach the slot only when
     * finishSelection applies them.
     */
    private ItemView handleView = new ItemView();
    private ItemView firstItem = new ItemView();
    private ItemView secondItem = new ItemView();
    private ItemView thirdItem = new ItemView();
    private ItemView fourthItem = new ItemView();
   
    /**
     * Indexed through featureToIndex, so only entries 0 to 3 are used; itemIds keeps the chosen
     * item id per slot, with 0 standing for no item.
     */
    private int[] itemIds = new int[5];
    private int[] itemAlphas = new int[5];
    /**
     * Item id of the slot at the time selectItem ran, so that a cancelled selection can put it
     * back.
     */
    private int previousId = -1;

    private int pendingIndex;
    private boolean dragEnabled;
    private boolean idle;
    private Matrix baseMatrix;
    private int pointerA, pointerB;
    private float dragOffsetX, dragOffsetY; // 默认拖拉点偏移
    /**
     * 0 with no finger down, 1 with a single finger down, 2 once a second pointer went down; moves
     * are followed only in state 1.
     */
    private int touchState;  
    private PointF touchDown; // 点击点

    public MakeupController(MakeupView view){
        this.activeIndex = -1;
        this.pendingIndex = -1;
        this.landmarks = null;
        this.active = false;
        this.dragEnabled = false;
        this.idle = true;
        this.baseMatrix = null;
        this.pointerA = -1;
        this.pointerB = -1;
        this.touchDown = new PointF();
        this.touchState = 0;

        this.view = view;
        // reset also clears every slot, so a new controller starts with nothing to draw.
        reset();
    }
    public void reset(){
        this.touchState = 0;
        handleView.setTouchFlags(false, true, true);
        handleView.setHandleFlags(true, false, true);
        initItems();
    }
    public void initItems(){
        try{
            this.secondItem.clear();
            this.firstItem.clear();
            this.thirdItem.clear();
            this.fourthItem.clear();

            // Default opacities on the 0–255 scale; selectItem reports 200 as 78 percent.
            this.itemAlphas[0] = 200;
            this.itemAlphas[1] = 100;
            this.itemAlphas[2] = 200;
            this.itemAlphas[3] = 180;

            this.firstItem.setAlpha(this.itemAlphas[0]);
            this.secondItem.setAlpha(this.itemAlphas[1]);
            this.thirdItem.setAlpha(this.itemAlphas[2]);
            this.fourthItem.setAlpha(this.itemAlphas[3]);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Paints slots in order 1 to 4, so a later slot covers an earlier one, and paints the handle
     * last so the slot under edit shows on top.
     */
    public void drawItems(Canvas canvas){
        try{
            // 选中 的特征不绘制
            if((activeIndex != 1) && !firstItem.isEmpty()){
                this.firstItem.draw(canvas);
            }
            if ((this.activeIndex != 2) && !this.secondItem.isEmpty()){
                this.secondItem.draw(canvas);
            }
            if ((this.activeIndex != 3) && !this.thirdItem.isEmpty()){
                this.thirdItem.draw(canvas);
            }
            if ((this.activeIndex != 4) && !this.fourthItem.isEmpty()){
                this.fourthItem.draw(canvas);
            }
            if(this.activeIndex != -1)
                this.handleView.draw(canvas);

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Copies the chosen slot into the handle and reports its state for the UI: x is the opacity as
     * a percent, y the slot's item id or 0 when the slot is empty. active ends false for an empty
     * slot, which tells setHandleImage to place the next image from the landmarks.
     */
    public Point selectItem(int feature){
        Point point = new Point();

        this.activeIndex = feature;
        this.active = true;
        int index = featureToIndex(this.activeIndex);
        this.previousId = itemIds[index];
        switch(this.activeIndex){
            case 1:
                this.handleView.copyFrom(this.firstItem);
                if (firstItem.isEmpty())
                    this.active = false;
                break;
            case 2:
                this.handleView.copyFrom(this.secondItem);
                if (this.secondItem.isEmpty())
                    this.active = false;
                break;
            case 3:
                this.handleView.copyFrom(this.thirdItem);
                if (this.thirdItem.isEmpty())
                    this.active = false;
                break;
            case 4:
                this.handleView.copyFrom(this.fourthItem);
                if (this.fourthItem.isEmpty())
                    this.active = false;
                break;
        }

        // For alpha 200: 200 / 255 × 100 = 78.4, truncated to 78.
        point.x = (int)((this.handleView.getAlpha() / 255.0) * 100.0);
        point.y = this.handleView.isEmpty()? 0 : this.previousId;

        return point;
    }
    public Bitmap getFirstItemBitmap() { return this.firstItem.getBitmap(); }

    public Bitmap getSecondItemBitmap() {
        return this.secondItem.getBitmap();
    }

    public Bitmap getThirdItemBitmap() {
        return this.thirdItem.getBitmap();
    }

    public Bitmap getFourthItemBitmap() {
        return this.fourthItem.getBitmap();
    }
    /**
     * Fits the bitmap so that two anchor points in its own pixels fall on two landmarks, scaled by
     * the landmarks' x gap and turned by the angle AppUtil.rotation gives for them.
     */
    public void positionItem(Bitmap bitmap, int feature, ItemView item){
        try{ // 饰品贴图在关键点中的四个位置
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            float x0, y0, x1, y1;
            float rotation;
            float scale;

            Matrix m = new Matrix();
            this.view.getPhotoMatrix().invert(m);
            m.mapPoints(this.landmarks);
            // Feature 2 hangs on landmarks 4–7; every other feature value, including 3 and -1,
            // hangs on landmarks 0–3.
            if (feature == 2){
                float[] adjustment = { 40.0F, 55.0F, 214.0F, 55.0F };
                scale = AppUtil.spacing(adjustment[0], adjustment[1], adjustment[2], adjustment[3]);
                // Scale is the landmarks' x gap over AppUtil.spacing of the two anchors; if that
                // returns 174 for these anchors, a gap of 87 gives 0.5 and x0 = landmarks[4] − 40
                // × 0.5 = landmarks[4] − 20.
                scale = (this.landmarks[6] - this.landmarks[4]) / scale;
                // The top-left corner is set so the first anchor lands on the first landmark, and
                // the bottom-right corner is measured out from the second landmark the same way.
                x0 = this.landmarks[4] - adjustment[0] * scale;
                y0 = this.landmarks[5] - adjustment[1] * scale;
                x1 = this.landmarks[6] + (w - adjustment[2]) * scale;
                y1 = this.landmarks[7] + (h - adjustment[3]) * scale;
                rotation = AppUtil.rotation(this.landmarks[4], this.landmarks[5], this.landmarks[6], this.landmarks[7]);
            }else if(feature == 1){
                float[] adjustment = { 132.0F, 198.0F, 265.0F, 198.0F };
                scale = AppUtil.spacing(adjustment[0], adjustment[1], adjustment[2], adjustment[3]);
                scale = (this.landmarks[2] - this.landmarks[0]) / scale;
                x0 = this.landmarks[0] - adjustment[0] * scale;
                y0 = this.landmarks[1] - adjustment[1] * scale;
                x1 = this.landmarks[2] + (w - adjustment[2]) * scale;
                y1 = this.landmarks[3] + (h - adjustment[3]) * scale;
                rotation = AppUtil.rotation(this.landmarks[0], this.landmarks[1], this.landmarks[2], this.landmarks[3]);
            }else if(feature == 4){
                float[] adjustment = { 102.0F, 132.0F, 245.0F, 130.0F };
                scale = AppUtil.spacing(adjustment[0], adjustment[1], adjustment[2], adjustment[3]);
                scale = (this.landmarks[2] - this.landmarks[0]) / scale;
                x0 = this.landmarks[0] - adjustment[0] * scale;
                y0 = this.landmarks[1] - adjustment[1] * scale;
                x1 = this.landmarks[2] + (w - adjustment[2]) * scale;
                y1 = this.landmarks[3] + (h - adjustment[3]) * scale;
                rotation = AppUtil.rotation(this.landmarks[0], this.landmarks[1], this.landmarks[2], this.landmarks[3]);
            }else{
                float[] adjustment = { 140.0F, 248.0F, 377.0F, 251.0F };
                scale = AppUtil.spacing(adjustment[0], adjustment[1], adjustment[2], adjustment[3]);
                scale = (this.landmarks[2] - this.landmarks[0]) / scale;
                x0 = this.landmarks[0] - adjustment[0] * scale;
                y0 = this.landmarks[1] - adjustment[1] * scale;
                x1 = this.landmarks[2] + (w - adjustment[2]) * scale;
                y1 = this.landmarks[3] + (h - adjustment[3]) * scale;
                rotation = AppUtil.rotation(this.landmarks[0], this.landmarks[1], this.landmarks[2], this.landmarks[3]);
            }
            // 映射交互坐标
            float[] pts = { x0, y0, x1, y1 };
            // Corners go back to view coordinates, the space in which item bounds and touches
            // live.
            this.view.getPhotoMatrix().mapPoints(pts);
            item.setBounds(pts[0], pts[1], pts[2], pts[3]);
            item.setRotation(rotation);
            // Returns landmarks to view coordinates; without this the next call would start from
            // photo space.
            this.view.getPhotoMatrix().mapPoints(this.landmarks);

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * A handle that already has a placement keeps its bounds and only swaps the bitmap; an empty
     * one is placed from the landmarks. On an exception it shows a toast and returns false.
     */
    public boolean setHandleImage(String path){
        try {
           // 加载图片
            Bitmap bitmap = ResMgr.getBitmapPath(path, 1);
            handleView.setBitmap(bitmap, false);
            if (!this.active)
                positionItem(bitmap, this.activeIndex, this.handleView);
            this.active = true;
            return true;
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this.view.context, "Error occurred!", Toast.LENGTH_LONG).show();
        }
        return false;
    }
    public boolean applyItem(int featureIndex, int itemid, String resPath, int alpha){
        try {
            ItemView item;
            // Any featureIndex other than 1–3 fills fourthItem.
            if (featureIndex == 1)
                item = this.firstItem;
            else if (featureIndex == 2)
                item = this.secondItem;
            else if (featureIndex == 3)
                item = this.thirdItem;
            else
                item = this.fourthItem;

            int index = featureToIndex(featureIndex);
            // alpha arrives as a percent; 50 becomes 50 / 100 × 255 = 127.5, stored as 127.
            alpha = (int)((alpha / 100.0F) * 255.0F);
            this.itemAlphas[index] = alpha;
            this.itemIds[index] = itemid;
            // 加载图片
            Bitmap bitmap = ResMgr.getBitmapPath(resPath, 1);

            item.setBitmap(bitmap, false);
            item.setAlpha(this.itemAlphas[index]);
            positionItem(bitmap, featureIndex, item);

            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Starts a session on fresh landmarks: empties all slots, snapshots the photo matrix as the
     * base for updateMatrix, and maps landmarks from photo to view coordinates with it. landmarks
     * must be set first; setLandmarks calls this.
     */
    public void beginEdit(){
        try {
            idle = false;
            dragEnabled = false;
            activeIndex = -1;
            baseMatrix =  new Matrix(view.getPhotoMatrix());
            touchState = 0;
            firstItem.clear();
            secondItem.clear();
            thirdItem.clear();
            fourthItem.clear();
            baseMatrix.mapPoints(landmarks);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Drops the selection and touch state but keeps slot contents and the handle, and leaves idle
     * false.
     */
    public void cancelEdit(){
        idle = false;
        dragEnabled = false;
        activeIndex = -1;
        touchState = 0;
    }
    /**
     * Closes any open selection with the same apply choice before view.photo is passed to
     * Helpers.nativeSetPhoto.
     */
    public void finishEdit(boolean apply){
        try {
            idle = true;
            dragEnabled = false;

            if (activeIndex != -1){
                finishSelection(apply);
            }
            if (apply)
                Helpers.nativeSetPhoto(view.photo, 2);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Cancelling restores the item id saved by selectItem and empties the handle; applying copies
     * the handle into the selected slot. Either way the selection ends, dragging stops and the
     * view redraws.
     */
    public void finishSelection(boolean apply){
        if(!apply){
            int index = featureToIndex(this.activeIndex);
            this.itemIds[index] = previousId;
            this.handleView.clear();
        }else{
            switch(this.activeIndex){
                case 1:
                    firstItem.restoreFrom(handleView);
                    break;
                case 2:
                    secondItem.restoreFrom(handleView);
                    break;
                case 3:
                    thirdItem.restoreFrom(handleView);
                    break;
                case 4:
                    fourthItem.restoreFrom(handleView);
                    break;
            }
            handleView.clear();
        }
        activeIndex = -1;
        dragEnabled = false;
        this.view.invalidate();
    }
    /**
     * Preset index 0 means no item: the id becomes 0 and the handle is emptied; any other index
     * loads that preset's image into the handle.
     */
    public void applyPreset(MakeupStudio.ThumbItem item){
        int index = featureToIndex(this.activeIndex);
        if (item.index == 0){
            this.itemIds[index] = 0;
            this.handleView.clear();
        }else{
            this.itemIds[index] = item.index;
            setHandleImage(item.resPath);
        }
        this.view.invalidate();
    }
    public void setDragEnabled(boolean en){
        dragEnabled = en;
        // The handle's selected look changes only while a slot is selected.
        if (activeIndex != -1) {
            handleView.setSelected(en);
        }
        view.invalidate();
    }
    public void setHandleAlpha(int alphaType, int progress){
        if(activeIndex != -1){
            // Same percent to 0–255 conversion as applyItem.
            int alpha = (int)((progress / 100.0) * 255.0);
            handleView.setAlpha(alpha);
        }
        view.invalidate();
    }
    /**
     * Follows a change of the photo matrix: each view is moved from the base matrix to m, and
     * landmarks go back through the inverse of the old base, then through m. The base must be
     * inverted before it is replaced, and replacing it makes the next call relative to m; with
     * pure scales of 2 for the base and 3 for m, a landmark at view x 100 goes to photo x 50, then
     * to view x 150.
     */
    public void updateMatrix(Matrix m){
        try {
            handleView.transform(baseMatrix, m);
            secondItem.transform(baseMatrix, m);
            firstItem.transform(baseMatrix, m);
            thirdItem.transform(baseMatrix, m);
            fourthItem.transform(baseMatrix, m);

            Matrix im = new Matrix();
            baseMatrix.invert(im);
            im.mapPoints(landmarks);
            m.mapPoints(landmarks);
            baseMatrix = new Matrix(m);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Draws through the inverse photo matrix, so slots land in photo pixel coordinates; the handle
     * is not drawn, so an uncommitted edit is left out.
     */
    public void drawItemsInPhotoSpace(Canvas canvas){
        try{
            Matrix m = new Matrix();
            view.getPhotoMatrix().invert(m);
            if(!firstItem.isEmpty()){
                firstItem.drawMapped(canvas, m);
            }
            if(!secondItem.isEmpty()){
                secondItem.drawMapped(canvas, m);
            }
            if(!thirdItem.isEmpty()){
                thirdItem.drawMapped(canvas, m);
            }
            if (!fourthItem.isEmpty()){
                fourthItem.drawMapped(canvas, m);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Needs at least 110 floats as x,y pairs counted from 0: landmarks 0–1 are the midpoint of
     * points 36 and 39, landmarks 2–3 the midpoint of points 42 and 45, and landmarks 4–7 copy
     * points 48 and 54.
     */
    public void setLandmarks(float[] pts){
        try {
            landmarks = new float[8];
            landmarks[0] = (pts[72] + pts[78]) / 2.0F;
            landmarks[1] = (pts[73] + pts[79]) / 2.0F;
            landmarks[2] = (pts[84] + pts[90]) / 2.0F;
            landmarks[3] = (pts[85] + pts[91]) / 2.0F;
            landmarks[4] = pts[96];
            landmarks[5] = pts[97];
            landmarks[6] = pts[108];
            landmarks[7] = pts[109];

            beginEdit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
   
    // 触摸事件
    public void onTouchDown(float x, float y){
        try {
            // Every press clears pointers and drag offsets, even when dragging is off.
            pointerB = pointerA = -1;
            dragOffsetX = dragOffsetY = 0.0F;
            if (!this.dragEnabled) {  // 不可拖动
                return;
            }
            if (activeIndex != -1) {
                this.handleView.touchDown(x, y);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void onTouchMove(float x, float y){
        try{
            // With a selection, moves reach the handle only during a single-finger touch; without
            // one, the offset from the press point is kept while pointerA is 0 or more.
            if(activeIndex != -1){
                if(touchState == 1)
                    handleView.touchMove(x, y);
            }else{
                float dx = x - touchDown.x;
                float dy = y - touchDown.y;
                if(pointerA >= 0){
                    dragOffsetX = dx;
                    dragOffsetY = dy;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void onTouchUp(){
        try {
            // With a selection the release goes to the handle; otherwise pointers and offsets are
            // cleared.
            if(activeIndex != -1){
                handleView.touchUp();
            }else{
                pointerB = pointerA = -1;
                dragOffsetX = dragOffsetY = 0.0F;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    // 来自画布的触摸事件
    public void onTouchEvent(MotionEvent event){
        // 多点触摸不支持
        try{
            // Masking strips the pointer index bits, so a second finger is seen as
            // ACTION_POINTER_DOWN; state 2 then keeps moves away from onTouchMove until ACTION_UP.
            // Other actions leave the state as it is.
            switch (event.getAction() & MotionEvent.ACTION_MASK){
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchState = 2;
                    break;
                case MotionEvent.ACTION_DOWN:
                    // The press point is stored before onTouchDown, because onTouchMove measures
                    // offsets from it.
                    touchDown.set(event.getX(), event.getY());
                    onTouchDown(event.getX(), event.getY());
                    touchState = 1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchState == 1)
                        onTouchMove(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    onTouchUp();
                    touchState = 0;
                    break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Maps features 1–4 to array indexes 0–3; any other value, including -1, gives 0.
     */
    public int featureToIndex(int feature){
        int index = 0;
        if (feature == 1){
            index = 0;
        }else if (feature == 2){
            index = 1;
        }else if (feature == 3){
            index = 2;
        }else if (feature == 4){
            index = 3;
        }
        return index;
    }
}
