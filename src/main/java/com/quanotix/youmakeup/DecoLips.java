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
import android.view.MotionEvent;

import com.quanotix.youmakeup.libapi.AppUtil;
import com.quanotix.youmakeup.libapi.ResMgr;

/**
 * Lips tool (tool 3). Features: 1 lipstick (Helpers.lipColors over the lips between the outer
 * contour 48-59 and the inner one 60-67, slider = opacity), 2 teeth whitening (white screened
 * inside the inner contour, slider = strength), 3 blusher (a face_blusher image on the left
 * cheek and its mirror on the right, slider = opacity). The blush pair is in view coordinates,
 * the lip paths in photo pixels; ids and levels are per feature. The fine tune moves the blush
 * pair, or in the lipstick bar the lipstick colour.
 */
public class DecoLips extends DecoTool {
    // items[0] the left blush, items[1] its mirror; ids: 1 colour index, 3 blusher index.
    private float[] points = null;     // the 68 landmarks, photo pixels
    private Path lipPath = null;       // outer contour minus the mouth opening
    private Path teethPath = null;     // the mouth opening
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PorterDuffXfermode screen = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);
    private float[] shift = { 0, 0 };  // the lipstick's fine-tune move, photo pixels
    private float[][] savedShift = new float[2][];
    private float downX, downY;
    private float[] downShift = null;

    public DecoLips(MakeupView view){
        // Levels: lipstick 50, whitening 0 (off), blusher 60.
        super(view, 2, new int[]{ 0, 50, 0, 60 });
        initItems();
    }

    public void setLandmarks(float[] pts){
        try {
            points = pts.clone();
            baseMatrix = new Matrix(view.getPhotoMatrix());
            Path lips = new Path();
            // EVEN_ODD makes the inner contour a hole, so only the lips are filled.
            lips.setFillType(Path.FillType.EVEN_ODD);
            // The outer contour is points 48-59; the inner one, 60-67, is the mouth opening.
            addPolygon(lips, 48, 60);
            addPolygon(lips, 60, 68);
            Path teeth = new Path();
            addPolygon(teeth, 60, 68);
            lipPath = lips;
            teethPath = teeth;
            // Soft edges: a blur of 1/30 of the mouth width (corners 48-54).
            float mouth = AppUtil.spacing(points[96], points[97], points[108], points[109]);
            // For a mouth 90 px wide, the blur is 3. It is kept at least 1 for a tiny mouth.
            paint.setMaskFilter(new BlurMaskFilter(Math.max(1, mouth / 30), BlurMaskFilter.Blur.NORMAL));
            // Only a shown blush pair is refitted.
            if (!items[0].isEmpty())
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
        // Floats 62 and 70 are nose wings 31 and 35.
        float rotation = AppUtil.rotation(p[62], p[63], p[70], p[71]);
        for (int i = 0; i < 2; i++){
            // For the left cheek, j is 4 (jaw points 2-3) and n is 62 (point 31). For the right, j
            // is 26 (points 13-14) and n is 70 (point 35).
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

    @Override
    protected void setFeature(int feature, int id, String path){
        ids[feature] = id;
        // Lipstick and whitening have no items. drawOver paints them from ids and levels.
        if (feature != 3)
            return;
        if (id == 0 || path == null){
            for (ItemView item : items)
                item.clear();
            return;
        }
        if (setPair(ResMgr.getBitmapPath(path, 1), levels[3]))
            fitItems();
    }

    @Override
    protected void showLevel(int feature){
        if (feature == 3){
            for (ItemView item : items)
                item.setAlpha(levels[3] * 255 / 100);
        }
    }

    /** The items the fine tune moves: the blush pair. */
    @Override
    protected ItemView[] activeItems(){
        return (current == 3) ? items : new ItemView[0];
    }

    @Override
    public void initItems(){
        // Cleared before super.initItems, whose backups store the shift through the override here.
        shift = new float[]{ 0, 0 };
        super.initItems();
    }

    @Override
    protected void backup(int slot){
        super.backup(slot);
        // Clones, so later drags change neither the backup nor the restored state.
        savedShift[slot] = shift.clone();
    }

    @Override
    protected void restore(int slot){
        super.restore(slot);
        shift = savedShift[slot].clone();
    }

    /** In the lipstick bar the fine tune drags the colour over the lips; else the blush pair. */
    @Override
    public void onTouchEvent(MotionEvent event){
        if (current != 1 || !dragEnabled){
            super.onTouchEvent(event);
            return;
        }
        // A drag goes from the shift at touch-down, not event by event.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN){
            downX = event.getX();
            downY = event.getY();
            downShift = shift.clone();
        }else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && downShift != null){
            // mapRadius(1) gives view pixels per photo pixel. At scale 2, a 40 px drag moves the
            // colour 20 photo pixels.
            float scale = baseMatrix.mapRadius(1);
            shift[0] = downShift[0] + (event.getX() - downX) / scale;
            shift[1] = downShift[1] + (event.getY() - downY) / scale;
        }
        view.invalidate();
    }

    /** Lipstick and whitening, over the blush. */
    @Override
    protected void drawOver(Canvas canvas){
        if (lipPath == null)
            return;
        if (ids[1] > 0){
            // The paint is shared with the whitening, which leaves SCREEN set.
            paint.setXfermode(null);
            paint.setColor(Helpers.lipColors[ids[1]]);
            paint.setAlpha(levels[1] * 255 / 100);
            canvas.save();
            // Only the lipstick follows the shift; the whitening stays on the landmarks.
            canvas.translate(shift[0], shift[1]);
            canvas.drawPath(lipPath, paint);
            canvas.restore();
        }
        if (levels[2] > 0){
            // White screened over the mouth opening lightens the teeth, at most by 60 %.
            paint.setXfermode(screen);
            paint.setColor(Color.WHITE);
            // 153 is 60 % of 255, reached at level 100.
            paint.setAlpha(levels[2] * 153 / 100);
            canvas.drawPath(teethPath, paint);
        }
    }

    /** Current lipstick colour, or white (neutral for a LightingColorFilter) when none. */
    public int getLipColor(){
        return (ids[1] > 0) ? Helpers.lipColors[ids[1]] : Color.WHITE;
    }

    public Bitmap getBlushPreview(){
        return items[0].getBitmap();
    }
}
