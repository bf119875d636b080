/*
 * Activity that gets a photo, lets the user frame it in MCropView and returns the cropped result.
 * The photo comes from the intent's data URI, or else from a "PhotoFile" path extra, or else from
 * a gallery pick whose result arrives in onActivityResult. All three paths end in addNewPhoto,
 * which decodes on a background task and hands the bitmap to the view. The bitmap field is owned
 * here: rotation replaces and recycles it, and saving recycles it. Next maps the frame to bitmap
 * pixels, crops, writes a PNG to a fixed cache file and finishes with that path under "FilePath".
 */
package com.quanotix.youmakeup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quanotix.youmakeup.libapi.AdsMgr;
import com.quanotix.youmakeup.libapi.BitmapHelper;
import com.quanotix.youmakeup.libapi.Log;
import com.quanotix.youmakeup.libapi.UriToUrl;

public class PhotoCrop extends Activity {

    /**
     * Set in onCreate and used as the Context for the view, toasts, the ads call and the path
     * lookup.
     */
    public static PhotoCrop instance;

    /**
     * Decoded photo shown in cropView. It is replaced on rotation and recycled after a save.
     */
    private Bitmap bitmap = null;
    private MCropView cropView = null;

    /**
     * A single fixed cache file, so each save overwrites the previous one.
     */
    private String tempPath = null;

    private boolean isLoaded = false;

    /**
     * Created on demand by showProgress and dropped by hideProgress.
     */
    private ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.activity_crop2  );
        // instance is set before initViews, which passes it to the MCropView constructor.
        PhotoCrop.instance = this;

        tempPath = this.getCacheDir() + "/TempCrop";
        // The views are built before any load starts, so cropView exists when the load task
        // delivers the bitmap.
        this.initViews();

        try {
            Intent intent = getIntent();
            Bundle bd = intent.getExtras();
            // An intent without extras reads as one with none set.
            if (bd == null) bd = new Bundle();
            String eTool = (String)bd.get("EditTool");
            // Only the exact string "1" shows the rotate and flip bar; any other value, or no
            // value, leaves the bar as the layout declares it.
            if( eTool!=null && eTool.equals("1") ) {
                ViewGroup btnBar = (ViewGroup)this.findViewById(R.id.rotate_btn_bar);
                btnBar.setVisibility(View.VISIBLE);
            }

            Uri data = intent.getData();
            if (data != null) {
                this.addNewPhoto(data, null);

            } else {
                String photoFile = (String)bd.get("PhotoFile");
                if( photoFile!=null) {
                    this.addNewPhoto(null, photoFile);

                } else {

                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // 3010 is the request code that onActivityResult checks for this pick.
                    this.startActivityForResult(i, 3010);
                }
            }

        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds an MCropView that fills the photo container, then wires the buttons. The preset buttons
     * share one scheme: cropView's tag holds the highlighted button. A click resets that button to
     * the up background, highlights the clicked one, stores it in the tag and sets the matching
     * mode.
     */
    public void initViews() {

        cropView = new MCropView(PhotoCrop.instance);
        ViewGroup parentCtrl = (ViewGroup)this.findViewById(R.id.rl_photoImageView);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        parentCtrl.addView(cropView, layout);

        ((ViewGroup)findViewById(R.id.rl_title_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoCrop.this.finish();
            }
        });

        final Button btnOriginal=(Button)this.findViewById(R.id.btn_original);
        btnOriginal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button btn=(Button) cropView.getTag();
                if( btn!=null) {
                    btn.setBackgroundResource(R.drawable.btn_menu_up);
                }

                btnOriginal.setBackgroundResource(R.drawable.btn_menu_down);
                cropView.setTag(btnOriginal);
                // Mode 0 frames the photo in its own proportions.
                cropView.setCropMode(0);
            }
        });
        final Button btnFree=(Button)this.findViewById(R.id.btn_free);
        btnFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button btn=(Button)cropView.getTag();
                if( btn!=null) {
                    btn.setBackgroundResource(R.drawable.btn_menu_up);
                }

                btnFree.setBackgroundResource(R.drawable.btn_menu_down);
                cropView.setTag(btnFree);

                cropView.setCropMode(1);
            }
        });
        // The Free button starts as the tagged one, matching the view's default mode 1. No
        // background is set here, so its first look comes from the layout.
        cropView.setTag(btnFree);
        final Button btnSq=(Button)this.findViewById(R.id.btn_1_1);
        btnSq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button btn=(Button)cropView.getTag();
                if( btn!=null) {
                    btn.setBackgroundResource(R.drawable.btn_menu_up);
                }

                btnSq.setBackgroundResource(R.drawable.btn_menu_down);
                cropView.setTag(btnSq);

                cropView.setCropMode(2);
            }
        });
        final Button btn3_4=(Button)this.findViewById(R.id.btn_3_4);
        btn3_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button btn=(Button)cropView.getTag();
                if( btn!=null) {
                    btn.setBackgroundResource(R.drawable.btn_menu_up);
                }

                btn3_4.setBackgroundResource(R.drawable.btn_menu_down);
                cropView.setTag(btn3_4);

                cropView.setCropMode(3);
            }
        });
        final Button btn4_6=(Button)this.findViewById(R.id.btn_4_6);
        btn4_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button btn=(Button)cropView.getTag();
                if( btn!=null) {
                    btn.setBackgroundResource(R.drawable.btn_menu_up);
                }

                btn4_6.setBackgroundResource(R.drawable.btn_menu_down);
                cropView.setTag(btn4_6);

                cropView.setCropMode(4);
            }
        });


        ImageButton lBtn= (ImageButton)this.findViewById(R.id.left_rotate_btn);
        lBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rotated copy is made first. The old bitmap is recycled only once the copy
                // exists, and then the view is given the copy.
                Bitmap newBitmap = BitmapHelper.getRotate(bitmap, 90);
                if( newBitmap!=null ) {
                    if( bitmap!= null ) {
                        bitmap.recycle();
                    }
                    bitmap = newBitmap;
                    cropView.setBitmap(bitmap);


                }
            }
        });
        ImageButton rBtn= (ImageButton)this.findViewById(R.id.right_rotate_btn);
        rBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the other rotation, with the opposite angle.
                Bitmap newBitmap = BitmapHelper.getRotate(bitmap, -90);
                if( newBitmap!=null ) {
                    if( bitmap!= null ) {
                        bitmap.recycle();
                    }
                    bitmap = newBitmap;
                    cropView.setBitmap(bitmap);


                }
            }
        });
        ImageButton hBtn= (ImageButton)this.findViewById(R.id.h_flip_btn);
        hBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flip is applied to the current bitmap without replacing it, so only a redraw
                // is requested.
                BitmapHelper.flipH(bitmap);
                cropView.invalidate();
            }
        });
        ImageButton vBtn= (ImageButton)this.findViewById(R.id.v_flip_btn);
        vBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BitmapHelper.flipV(bitmap);
                cropView.invalidate();
            }
        });

        Button nextBtn = (Button)this.findViewById(R.id.btn_crop_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view supplies the frame in bitmap pixels, which is passed with the current
                // bitmap to the save task.
                Rect rect = cropView.getCropRect();
                saveCropBitmap(bitmap, rect);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PhotoCrop", "## onResume().....");

        // Runs on every resume, including the return from the gallery pick.
        AdsMgr.showAdsInsters(PhotoCrop.instance);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with any other request code are ignored. A cancelled or failed pick finishes the
        // activity, since there is no photo to crop.
        if (requestCode == 3010 ) {
            if( resultCode == RESULT_OK ) {
                Uri fileUri = data.getData();
                this.addNewPhoto(fileUri, null);

            } else {
                this.finish();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch the activity receives goes to cropView first; then the default handling runs
        // and its result is returned.
        cropView.handleTouch(event);
        return super.onTouchEvent(event);
    }

    /**
     * When fileUri is non-null it is used and filePath is ignored. The progress dialog is shown on
     * the UI thread before decoding starts and hidden when the result arrives.
     */
    public void addNewPhoto(final Uri fileUri, final String filePath) {
        Log.d("PhotoCrop", "# addNewPhoto  fileURI = " + fileUri);

        AsyncTask task = new AsyncTask() {
            String message = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                PhotoCrop.this.showProgress("Loading...  ");
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return this.loadBitmapInBackground((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object obj) {
                this.onLoaded((Bitmap) obj);
            }

            protected Bitmap loadBitmapInBackground(Void... params) {
                Bitmap cropBmp = null;

                try {

                    if( fileUri!=null) {
                        // 1200 and 1500 are passed to the decode helpers as their size arguments.
                        cropBmp = BitmapHelper.decodeBitmapFromURI(fileUri, 1200, 1500);
                    } else {
                        cropBmp = BitmapHelper.decodeBitmapFromFile(filePath, 1200, 1500);
                    }

                    // Orientation correction needs a file path. For a URI the path comes from
                    // UriToUrl; if that gives null, the bitmap is kept as decoded.
                    String realPath = null;
                    if( fileUri!=null) {
                        realPath=UriToUrl.get(PhotoCrop.instance, fileUri);
                    } else {
                        realPath = filePath;
                    }
                    if( realPath!=null ) {
                        cropBmp = BitmapHelper.modifyOrientation(cropBmp, realPath);
                    }

                } catch (Exception ex) {
                    // Any failure yields null, which onLoaded turns into an error toast and
                    // finishes the activity.
                    ex.printStackTrace();
                    cropBmp = null;
                }

                return cropBmp;
            }

            // Reached through onPostExecute on the UI thread, so it may update the view.
            protected void onLoaded(Bitmap cropBmp) {
                super.onPostExecute(cropBmp);

                PhotoCrop.this.hideProgress();

                if( cropBmp!=null) {
                    PhotoCrop.this.bitmap = cropBmp;
                    PhotoCrop.this.cropView.setBitmap(PhotoCrop.this.bitmap);

                } else {
                    Toast.makeText(PhotoCrop.instance, "Error occurred!", Toast.LENGTH_LONG).show();
                    PhotoCrop.this.finish();
                }
            }
        };
        task.execute(new Void[]{});
    }

    /**
     * Runs the crop and write on a background task. onSaved then hides the view, recycles
     * srcBitmap whatever the outcome, sets the result only on success and finishes.
     */
    public void saveCropBitmap(final Bitmap srcBitmap, final Rect cropRect) {
        Log.d("PhotoCrop", "# doSaveCropBitmap...");

        AsyncTask task = new AsyncTask() {
            String message = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                PhotoCrop.this.showProgress("Loading...  ");
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return this.saveInBackground((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object obj) {
                this.onSaved((Boolean) obj);
            }

            protected Boolean saveInBackground(Void... params) {
                boolean res = false;

                try {
                    // A null rect saves the whole source bitmap unchanged.
                    if( cropRect!=null) {
                        Bitmap cropBmp = PhotoCrop.this.cropBitmap(srcBitmap, cropRect);
                        BitmapHelper.saveBitmapPNG(cropBmp, PhotoCrop.this.tempPath);
                        // The cropped copy is recycled once it is written; srcBitmap is left for
                        // onSaved to recycle.
                        cropBmp.recycle();

                    } else {
                        BitmapHelper.saveBitmapPNG(srcBitmap, PhotoCrop.this.tempPath);
                    }
                    // res becomes true only if everything above ran without an exception.
                    res = true;

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return res;
            }

            protected void onSaved(Boolean ok) {
                super.onPostExecute(ok);

                PhotoCrop.this.hideProgress();
                // The view is hidden before the bitmap it shows is recycled, so it never draws
                // from a recycled bitmap.
                PhotoCrop.this.cropView.setVisibility(View.GONE);
                srcBitmap.recycle();

                if( ok ) {
                    Intent intent = new Intent();
                    // The caller reads the cropped PNG from this path.
                    intent.putExtra("FilePath", PhotoCrop.this.tempPath);
                    PhotoCrop.this.setResult(RESULT_OK, intent);

                } else {
                    Toast.makeText(PhotoCrop.instance, "Error occurred!", Toast.LENGTH_LONG).show();
                }

                PhotoCrop.this.finish();
            }
        };
        task.execute(new Void[]{});

    }

    /**
     * Copies the rect's region into a new bitmap of the rect's size, using the source's config and
     * drawing 1:1. For example, rect (100,50)-(400,450) yields a 300x400 bitmap. Returns null if
     * creating the bitmap fails.
     */
    public Bitmap cropBitmap(Bitmap bmp, Rect rect) {

        Bitmap clone = null;
        try {
            int w =rect.width();
            int h =rect.height();

            clone = Bitmap.createBitmap(w, h, bmp.getConfig());
            Canvas canvas = new Canvas(clone);

            Rect dstRect = new Rect(0, 0, w, h);

            canvas.drawBitmap(bmp, rect, dstRect, null);

        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();

        } catch( Exception ex ) {
            ex.printStackTrace();
        }
        return clone;
    }

    public void showProgress(String msg) {
        // One dialog is reused while it exists. It cannot be cancelled, so it stays up until
        // hideProgress.
        if( progressDialog==null ) {
            progressDialog =	new ProgressDialog(PhotoCrop.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    public void hideProgress() {
        if( progressDialog!=null)
            progressDialog.dismiss();
        // Cleared so that the next showProgress builds a new dialog.
        progressDialog = null;
    }


}
