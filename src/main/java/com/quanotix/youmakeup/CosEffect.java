/*
 * Applies one native effect family, procImageFilter with first argument 5, with the tool number as
 * the variant and the slider level as the strength. Every tool choice and every slider change
 * reruns it on an AsyncTask behind a loading dialog, then fetches the photo with argument 2 and
 * invalidates the view. Ending a tool with discard fetches with argument 3; saving pushes the
 * photo with nativeSetPhoto(photo, 2).
 */
package com.quanotix.youmakeup;

import android.app.Dialog;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;

import com.yubitu.android.YouFace.NativeFunc;

public class CosEffect {
    private MakeupView view;
    private int toolMode = -1;
    private int lastTool = -1;
    private int level = 200;
    private PointF touchPoint = new PointF();
    private int state = 0;
    private Dialog loadingDialog = null;

    public CosEffect(MakeupView view) {
        this.touchPoint = new PointF();
        this.toolMode = -1;
        this.lastTool = -1;
        this.level = 200;
        this.state = 0;
        this.view = view;
        this.reset();
    }

    public void reset() {
        this.state = 0;
    }

    /**
     * Resets the level to 50 and applies the effect at once; result.x returns that value.
     */
    public Point selectTool(int mode) {
        Point result = new Point();
        this.toolMode = mode;
        this.lastTool = -1;
        this.level = 50;
        this.applyEffectAsync();
        result.x = this.level;
        return result;
    }

    public void cancelTool() {
        try {
            this.toolMode = -1;
            this.state = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * restorePhoto runs first while a tool is active, and save then pushes the displayed photo to
     * native.
     */
    public void finishEdit(boolean save) {
        try {
            if (this.toolMode != -1) {
                this.restorePhoto(save);
            }

            if (save) {
                Helpers.nativeSetPhoto(this.view.photo, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void restorePhoto(boolean save) {
        if (!save) {
            Helpers.nativeGetPhoto(this.view.photo, 3);
        }

        this.toolMode = -1;
        this.view.invalidate();
    }

    /**
     * Filter choices have no effect on this tool.
     */
    public void onFilterChosen(MakeupStudio.ThumbItem item) {
    }

    /**
     * Each call starts a new task, so quick slider moves queue one run per change.
     */
    public void setLevel(int index, int level) {
        this.level = level;
        this.applyEffectAsync();
    }

    public void applyEffectAsync() {
        (new AsyncTask<Void, Integer, Boolean>() {
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading("Loading");
            }

            protected Boolean doInBackground(Void... params) {
                try {
                    // toolMode and level are read when this runs, so a setLevel or cancelTool that
                    // lands before it starts changes what is applied.
                    NativeFunc.procImageFilter(5, toolMode, level);
                    Helpers.nativeGetPhoto(view.photo, 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }

            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                hideLoading();
                view.invalidate();
            }
        }).execute(new Void[0]);
    }

    /**
     * Built once on first use and non-cancelable; the message is not shown.
     */
    public void showLoading(String message) {
        if (this.loadingDialog == null) {
            this.loadingDialog = new Dialog(this.view.context, R.style.CustomDialog);
            this.loadingDialog.setContentView(R.layout.dialog_loading);
            this.loadingDialog.setCancelable(false);
        }

        this.loadingDialog.show();
    }

    public void hideLoading() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }

    }
}
