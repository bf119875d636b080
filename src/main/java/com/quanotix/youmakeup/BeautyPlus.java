/*
 * Runs three whole-photo beauty adjustments chosen by number. Tool 1 is native skin retouch, tool
 * 2 is a PNG lookup table applied through GL, and tool 3 is a tone curve read from a JSON asset.
 * Tools 2 and 3 are then blended by the slider level through procImageFilter. Every change runs on
 * an AsyncTask behind a non-cancelable dialog, fetches the photo with nativeGetPhoto(photo, 2) and
 * invalidates the view. finishEdit or restorePhoto ends a tool; discarding fetches with argument 1
 * instead.
 */
package com.quanotix.youmakeup;

import android.app.Dialog;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;

import com.quanotix.youmakeup.libapi.ResMgr;
import com.texelgl.GlFilter;
import com.yubitu.android.YouFace.NativeFunc;

import org.json.JSONObject;

public class BeautyPlus {
    private MakeupView view;
    private int toolMode = -1;
    private int lastTool = -1;
    /**
     * Slider percent. applyFilterAsync turns it into alpha 0 to 255; selectTool overwrites the
     * starting 200.
     */
    private int level = 200;
    private PointF touchPoint = new PointF();
    private int state = 0;
    /**
     * Built on first use and reused for every later task.
     */
    private Dialog loadingDialog = null;

    public BeautyPlus(MakeupView view) {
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
     * Tool 1 starts at 30 and applies straight away. The other tools start at 50 and wait for a
     * filter choice or a slider move. result.x returns the starting slider value.
     */
    public Point selectTool(int mode) {
        Point result = new Point();
        this.toolMode = mode;
        this.lastTool = -1;
        if (this.toolMode == 1) {
            this.level = 30;
            this.applyFilterAsync(null);
        } else {
            this.level = 50;
        }

        result.x = this.level;
        return result;
    }

    /**
     * Clears the tool without fetching or restoring the photo.
     */
    public void cancelTool() {
        try {
            this.toolMode = -1;
            this.state = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void applyFilter(MakeupStudio.ThumbItem item) {
        this.applyFilterAsync(item);
    }

    /**
     * An active tool is ended first through restorePhoto. With save, the displayed photo is then
     * pushed to native with argument 2.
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
            Helpers.nativeGetPhoto(this.view.photo, 1);
        }

        this.toolMode = -1;
        this.view.invalidate();
    }

    /**
     * Tools 1 to 3 rerun with a null item, so only the retouch or blend is redone at the new level
     * and no lookup or curve is reloaded; other tools just store the level.
     */
    public void setLevel(int index, int level) {
        this.level = level;
        if (this.toolMode == 1) {
            this.applyFilterAsync(null);
        } else if (this.toolMode == 2 || this.toolMode == 3) {
            this.applyFilterAsync(null);
        }

        this.view.invalidate();
    }

    public void applyFilterAsync(final MakeupStudio.ThumbItem item) {
        (new AsyncTask<Void, Integer, Boolean>() {
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading("Loading");
            }

            protected Boolean doInBackground(Void... params) {
                try {
                    // level and toolMode are read when the background work runs, not when the task
                    // is created. Level 50 gives 127.5, truncated to 127.
                    int alpha = (int)((double)level / 100.0D * 255.0D);
                    String lookupPath;
                    // Tool 1 retouches the skin at the level. Tools 2 and 3 first apply the chosen
                    // lookup or curve, if any, then blend by alpha. A null item only reblends the
                    // existing result.
                    if (toolMode == 1) {
                        NativeFunc.procSkinRetouch(0, level, 0);
                    } else if (toolMode == 2) {
                        if (item != null) {
                            // item.label names the PNG under beauty_texel. The lookup is applied
                            // at full strength 1.0, and the slider's alpha is applied afterward by
                            // procImageFilter.
                            lookupPath = String.format("beauty_texel/%s.png", item.label);
                            GlFilter lookupFilter = TexelHelper.getLookupFilter(lookupPath, 1.0F);
                            if (lookupFilter != null) {
                                Helpers.nativeGetPhoto(view.photo, 1);
                                TexelHelper.applyFilterOnImage(lookupFilter, view.photo);
                                Helpers.nativeSetPhoto(view.photo, 3);
                            }
                        }

                        NativeFunc.procImageFilter(1, 0, alpha);
                    } else if (toolMode == 3) {
                        if (item != null) {
                            // The curve is applied at full strength 255; the level-based blend
                            // follows.
                            BeautyPlus.nativeCurveFilter("beauty_curves/" + item.label, 255);
                        }

                        NativeFunc.procImageFilter(1, 0, alpha);
                    }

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
     * Reads a JSON asset with "value", "red", "green" and "blue" strings of space-separated
     * numbers. Each list is read in groups of four, and the first two numbers of each group are
     * kept as one x,y point. Returns false if reading, parsing or indexing fails.
     */
    public static boolean nativeCurveFilter(String path, int strength) {
        try {
            byte[] data = ResMgr.getDataPath(path);
            JSONObject json = new JSONObject(new String(data));
            json.optString("name");
            String value = json.optString("value");
            String red = json.optString("red");
            String green = json.optString("green");
            String blue = json.optString("blue");
            String[] values = value.split(" ");
            String[] reds = red.split(" ");
            String[] greens = green.split(" ");
            String[] blues = blue.split(" ");
            int channels = 3;

            int pos;
            // a negative entry forces three channels, otherwise any positive one selects four
            for(pos = 0; pos < values.length - 1; pos += 4) {
                float entry = Float.parseFloat(values[pos]);
                if (entry > 0.0F) {
                    channels = 4;
                } else if (entry < 0.0F) {
                    channels = 3;
                    break;
                }
            }

            pos = 0;
            // Room per channel is reds.length / 2 + 1 floats, which assumes no channel list is
            // longer than red.
            float[] curve = new float[(reds.length / 2 + 1) * channels];
            int j;
            // With four channels, the value curve is packed first, then red, green and blue, each
            // as consecutive x,y pairs.
            if (channels == 4) {
                j = 0;

                for(; j < values.length - 1; j += 4) {
                    curve[pos++] = Float.parseFloat(values[j]);
                    curve[pos++] = Float.parseFloat(values[j + 1]);
                }
            }

            int k;
            for(k = 0; k < reds.length - 1; k += 4) {
                curve[pos++] = Float.parseFloat(reds[k]);
                curve[pos++] = Float.parseFloat(reds[k + 1]);
            }

            for(k = 0; k < greens.length - 1; k += 4) {
                curve[pos++] = Float.parseFloat(greens[k]);
                curve[pos++] = Float.parseFloat(greens[k + 1]);
            }

            for(k = 0; k < blues.length - 1; k += 4) {
                curve[pos++] = Float.parseFloat(blues[k]);
                curve[pos++] = Float.parseFloat(blues[k + 1]);
            }

            // pos / channels is floats per channel; three channels of two points each give 12 / 3
            // = 4.
            NativeFunc.procCurveFilter(curve, channels, pos / channels, strength);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * message is not shown. The dialog is non-cancelable, so the user cannot dismiss it while a
     * task runs.
     */
    public void showLoading(String message) {
        if (this.loadingDialog == null) {
            this.loadingDialog = new Dialog(this.view.context, R.style.CustomDialog);
            this.loadingDialog.setContentView(R.layout.dialog_loading);
            this.loadingDialog.setCancelable(false);
        }

        this.loadingDialog.show();
    }

    /**
     * Does nothing if the dialog was never shown.
     */
    public void hideLoading() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }

    }
}
