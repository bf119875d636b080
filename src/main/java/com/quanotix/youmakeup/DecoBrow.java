package com.quanotix.youmakeup;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.quanotix.youmakeup.libapi.AppUtil;
import com.quanotix.youmakeup.libapi.ResMgr;

import java.util.Arrays;

/**
 * Eyebrow tool (tool 1). Features: 1 shape (an eyes_eyebrow image of a left brow on landmarks
 * 17-21, mirrored on 22-26), 2 colour (Helpers.browColors tint over the shape, slider = strength),
 * 3 cleaning (a blurred stroke of forehead skin colour over the natural brows, slider = strength).
 * Items are in view coordinates, the brow points in photo pixels; ids and levels are per feature.
 */
public class DecoBrow extends DecoTool {
    // items[0] the left brow, items[1] its mirror; ids: 1 shape index, 2 colour index.
    private Bitmap shape;              // untinted left brow
    private Bitmap[] savedShape = new Bitmap[2];

    private float[] points = null;     // landmarks 17-26, photo pixels
    private float span;                // mean brow length
    private Path[] cleanPaths = new Path[2];
    private int[] skin = new int[2];
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DecoBrow(MakeupView view){
        // Levels are indexed by feature, so index 0 is unused. Shape opacity starts at 70, colour
        // at 50, and cleaning off.
        super(view, 2, new int[]{ 0, 70, 50, 0 });
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        initItems();
    }

    @Override
    public void initItems(){
        // Cleared before super.initItems, whose backups call the backup override here, so both
        // slots hold no shape.
        this.shape = null;
        super.initItems();
    }

    public void setLandmarks(float[] pts){
        try {
            // Flat x,y pairs: floats 34-53 are landmarks 17-26, giving 20 values.
            points = Arrays.copyOfRange(pts, 34, 54);
            // A copy, so the items stay tied to the matrix they were placed with; later changes go
            // through updateMatrix.
            baseMatrix = new Matrix(view.getPhotoMatrix());
            // This averages the spans of points 17-21 and 22-26.
            span = (AppUtil.spacing(points[0], points[1], points[8], points[9])
                    + AppUtil.spacing(points[10], points[11], points[18], points[19])) / 2;
            // The cleaning stroke runs along each brow line, a little below it, half a brow
            // length thick so its blurred edge falls outside the brow.
            for (int i = 0; i < 2; i++){
                Path path = new Path();
                // y grows downward, so adding moves the stroke below the brow line.
                path.moveTo(points[i * 10], points[i * 10 + 1] + span * 0.05F);
                for (int k = 1; k < 5; k++)
                    path.lineTo(points[i * 10 + k * 2], points[i * 10 + k * 2 + 1] + span * 0.05F);
                cleanPaths[i] = path;
            }
            paint.setStrokeWidth(span * 0.5F);
            // For a span of 80, the stroke is 40 wide with a blur of 8. The blur is at least 1 for
            // a very short brow.
            paint.setMaskFilter(new BlurMaskFilter(Math.max(1, span * 0.1F), BlurMaskFilter.Blur.NORMAL));
            // fitItems reads the shape's size, so only a loaded shape is refitted.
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
                // Subtracting from y samples above the brow.
                int y = (int) (points[i * 10 + k * 2 + 1] - span * 0.3F);
                // Points off the photo are skipped.
                if (x >= 0 && y >= 0 && x < photo.getWidth() && y < photo.getHeight()){
                    int c = photo.getPixel(x, y);
                    r += Color.red(c);
                    g += Color.green(c);
                    b += Color.blue(c);
                    n++;
                }
            }
            // A fixed skin tone is used when every sample is off the photo.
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
            // The height keeps the shape's aspect: w 120 on a 200x80 image gives 48.
            float h = w * shape.getHeight() / shape.getWidth();
            float[] r = { cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2 };
            // Photo pixels to view coordinates.
            baseMatrix.mapPoints(r);
            items[i].setBounds(r[0], r[1], r[2], r[3]);
            items[i].setRotation(AppUtil.rotation(points[o], points[o + 1], points[o + 8], points[o + 9]));
        }
    }

    /** Puts the shape, tinted with the chosen colour at the colour strength, into both items. */
    private void refresh(){
        if (shape == null){
            for (ItemView item : items)
                item.clear();
            return;
        }
        Bitmap b = shape;
        if (ids[2] > 0){
            // A mutable copy keeps the loaded shape untinted. With no colour, the shape itself is
            // used.
            b = shape.copy(Bitmap.Config.ARGB_8888, true);
            Paint p = new Paint();
            p.setColor(Helpers.browColors[ids[2]]);
            p.setAlpha(levels[2] * 255 / 100);
            // SRC_ATOP tints only where the shape is opaque, keeping its outline. For example, a
            // strength of 50 gives alpha 127.
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            new Canvas(b).drawPaint(p);
        }
        if (setPair(b, levels[1]))
            fitItems();
    }

    @Override
    protected void setFeature(int feature, int id, String path){
        ids[feature] = id;
        if (feature == 1)
            shape = (id == 0 || path == null) ? null : ResMgr.getBitmapPath(path, 1);
        refresh();
    }

    @Override
    protected void showLevel(int feature){
        if (feature == 1){
            for (ItemView item : items)
                item.setAlpha(levels[1] * 255 / 100);
        }else if (feature == 2){
            refresh();
        }
    }

    @Override
    protected void backup(int slot){
        super.backup(slot);
        // The shape is not held in the items, so it is backed up and restored beside them.
        savedShape[slot] = shape;
    }

    @Override
    protected void restore(int slot){
        super.restore(slot);
        shape = savedShape[slot];
    }

    /** The items the fine tune moves: the pair, for shape and colour. */
    @Override
    protected ItemView[] activeItems(){
        // Cleaning has no items, so the fine tune does nothing there.
        return (current == 1 || current == 2) ? items : new ItemView[0];
    }

    @Override
    public void cancelEdit(){
        super.cancelEdit();
        try {
            // The photo may have changed since the landmarks came (other editors).
            if (points != null)
                sampleSkin();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /** The cleaning stroke, under the brows. */
    @Override
    protected void drawUnder(Canvas canvas){
        // With no landmarks or a zero level, there is no stroke.
        if (points == null || levels[3] == 0)
            return;
        for (int i = 0; i < 2; i++){
            paint.setColor(skin[i]);
            paint.setAlpha(levels[3] * 255 / 100);
            canvas.drawPath(cleanPaths[i], paint);
        }
    }

    public Bitmap getBrowPreview(){
        return items[0].getBitmap();
    }
}
