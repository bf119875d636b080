package com.quanotix.youmakeup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Grid of the photos saved in AppMain.appFolder (by the camera and the studio), newest first.
 * A tapped photo goes through PhotoCrop; the cropped file it returns opens in MakeupStudio.
 */
public class GalleryPhotos extends Activity {

    private static final int requestCrop = 5005;

    private File[] photos;
    private int cellSize;
    /**
     * With the default sizeOf every entry counts as 1, so this keeps at most 60 thumbnails and
     * evicts the least recently used first.
     */
    private LruCache<String, Bitmap> thumbs = new LruCache<String, Bitmap>(60);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // listFiles returns null when the folder is missing or cannot be listed, and the
        // empty-state hint below handles that too. Extensions are matched case-insensitively, so
        // "IMG.JPG" is listed.
        photos = new File(AppMain.appFolder).listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                String name = f.getName().toLowerCase();
                return f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"));
            }
        });
        if (photos == null || photos.length == 0) {
            TextView hint = new TextView(this);
            hint.setText("No photos yet.\nPhotos you take with the camera or save in the studio show up here.");
            hint.setGravity(Gravity.CENTER);
            hint.setTextColor(Color.WHITE);
            hint.setBackgroundColor(Color.BLACK);
            hint.setPadding(40, 40, 40, 40);
            setContentView(hint);
            return;
        }
        // Comparing b before a sorts by descending modification time, so the newest photo is at
        // position 0.
        Arrays.sort(photos, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });

        // One column's width is used as the row height and as the thumbnail decode target, e.g.
        // 1080 px wide gives 360.
        cellSize = getResources().getDisplayMetrics().widthPixels / 3;
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setHorizontalSpacing(4);
        grid.setVerticalSpacing(4);
        grid.setBackgroundColor(Color.BLACK);
        grid.setAdapter(new PhotoAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(GalleryPhotos.this, PhotoCrop.class);
                // The position indexes the sorted array, the same order the adapter shows.
                intent.putExtra("PhotoFile", photos[position].getAbsolutePath());
                intent.putExtra("EditTool", "1");
                startActivityForResult(intent, requestCrop);
            }
        });
        setContentView(grid);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled crop, or a result with no data, leaves the gallery open.
        if (requestCode == requestCrop && resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent(this, MakeupStudio.class);
            intent.putExtra("CoMode", "PH_MAKEUP");
            intent.putExtra("PhotoFile", data.getStringExtra("FilePath"));
            startActivity(intent);
            // Finishing here means Back from the studio does not come back to the gallery.
            finish();
        }
    }

    /** Decodes path at about the cell size (a power-of-two subsample). */
    private Bitmap decodeThumb(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        // Halves while the shorter side still stays at least cellSize. For example, a 4000x3000
        // photo with cellSize 360 goes through samples 2, 4 and 8 (3000/8 = 375). It stops before
        // 16 (187 < 360), giving 500x375. If the bounds cannot be read, the sizes are negative and
        // sample stays 1.
        while (Math.min(opts.outWidth, opts.outHeight) / (sample * 2) >= cellSize) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        // RGB_565 takes 2 bytes a pixel instead of 4 and has no alpha.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(path, opts);
    }

    private class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return photos.length;
        }

        @Override
        public Object getItem(int position) {
            return photos[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ImageView cell;
            if (convertView == null) {
                cell = new ImageView(GalleryPhotos.this);
                cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
            } else {
                cell = (ImageView) convertView;
            }
            final String path = photos[position].getAbsolutePath();
            // The tag records which photo this possibly recycled cell shows now; the decode
            // callback checks it before setting its result.
            cell.setTag(path);
            Bitmap thumb = thumbs.get(path);
            // When there is no cached thumbnail this sets null, which clears the image a reused
            // cell still showed.
            cell.setImageBitmap(thumb);
            // THREAD_POOL_EXECUTOR runs several decodes at once instead of one after another. The
            // cache put and the view update both run on the UI thread.
            if (thumb == null) {
                // Decoded off the UI thread; a cell reused for another photo meanwhile is left alone.
                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        return decodeThumb(path);
                    }

                    @Override
                    protected void onPostExecute(Bitmap b) {
                        if (b != null) {
                            thumbs.put(path, b);
                            if (path.equals(cell.getTag())) {
                                cell.setImageBitmap(b);
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            return cell;
        }
    }
}
