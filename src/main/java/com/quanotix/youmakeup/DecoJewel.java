package com.quanotix.youmakeup;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.quanotix.youmakeup.libapi.AppUtil;
import com.quanotix.youmakeup.libapi.BitmapHelper;
import com.quanotix.youmakeup.libapi.ResMgr;

/**
 * Jewel tool (tool 5, sub-tools 1-4; the magazine covers of sub-tool 5 are MakeupView's). One
 * item per feature: 1 earrings (jewel_earring, with items[0] the mirrored right one), 2 hairband
 * (jewel_hairband), 3 necklet (jewel_necklet), 4 glasses (jewel_glasses); slider = opacity, fine
 * tune moves them. Items are in view coordinates, the landmarks in photo pixels.
 */
public class DecoJewel extends DecoTool {
    private float[] points = null;     // the 68 landmarks, photo pixels
    private float faceWidth;           // jaw points 0-16
    private float tilt, ux, uy;        // face direction (eye corners 36 to 45), degrees and unit vector

    public DecoJewel(MakeupView view){
        // There are five items. Items 1-4 belong to features 1-4, and items[0] is the mirrored
        // earring. All levels start at 100.
        super(view, 5, new int[]{ 0, 100, 100, 100, 100 });
        initItems();
    }

    public void setLandmarks(float[] pts){
        try {
            points = pts.clone();
            baseMatrix = new Matrix(view.getPhotoMatrix());
            // Floats 0 and 32 are jaw points 0 and 16.
            faceWidth = AppUtil.spacing(pts[0], pts[1], pts[32], pts[33]);
            // Floats 72 and 90 are eye corners 36 and 45.
            tilt = AppUtil.rotation(pts[72], pts[73], pts[90], pts[91]);
            // (ux, uy) runs across the face. Adding it moves toward point 45's side.
            ux = (float) Math.cos(Math.toRadians(tilt));
            uy = (float) Math.sin(Math.toRadians(tilt));
            for (int f = 1; f <= 4; f++){
                // Only jewels already shown are refitted. Empty slots are fitted when a jewel is
                // chosen.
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
        // The height keeps the bitmap's aspect.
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
                // items[0], the mirrored earring, hangs at jaw point 14 (floats 28-29), outside it
                // along the face axis.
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

    @Override
    protected void showLevel(int feature){
        items[feature].setAlpha(levels[feature] * 255 / 100);
        // The mirrored earring follows the earring level.
        if (feature == 1)
            items[0].setAlpha(levels[1] * 255 / 100);
    }

    @Override
    protected void setFeature(int feature, int id, String path){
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
        // Opacity is set before fitting, which only places the item.
        showLevel(feature);
        if (fit)
            fitItem(feature);
    }

    /** The items of the selected feature: the earring pair, or one item. */
    @Override
    protected ItemView[] activeItems(){
        if (current == 1)
            return new ItemView[]{ items[1], items[0] };
        return (current >= 2 && current <= 4) ? new ItemView[]{ items[current] } : new ItemView[0];
    }
}
