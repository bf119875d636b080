/*
 * Supplies list cells for a list of image paths, each cell an ImageView sized itemWidth by
 * itemHeight showing the bitmap loaded from its path. getView reuses a recycled cell through the
 * ViewHolder in its tag and loads the image on the calling thread. A separate AsyncTask route
 * loads with type 4 in the background and sets the image once loading is done.
 */
package com.quanotix.youmakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quanotix.youmakeup.libapi.ResMgr;

import java.util.List;

// 贴纸列表适配器
public class StickerAdapter extends BaseAdapter{
    private Context context;
    private List<String> imagePaths;
    public int itemWidth;
    public int itemHeight;
    private boolean singleMode;
    private int fallbackType;

    public int getCount() {
        // One cell per path.
        return imagePaths.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        try{
            ViewHolder viewHolder;
            // A recycled cell already carries its ViewHolder and size, so only the image is
            // replaced.
            if (rowView != null) {
                viewHolder = (ViewHolder) rowView.getTag();
            } else {
                rowView = LayoutInflater.from(context).inflate(
                        R.layout.makeup_panel_item, null);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) rowView
                        .findViewById(R.id.image_view);
                viewHolder.imageView.setLayoutParams(new AbsListView.LayoutParams(
                        itemWidth, itemHeight));
                rowView.setTag(viewHolder);
            }

            // singleMode forces load type 1; otherwise fallbackType is passed to ResMgr.
            int type = fallbackType;
            if (singleMode) {
                type = 1;
            }
            // 加载图片
            Bitmap bm = ResMgr.getBitmapPath(imagePaths.get(position), type);
            viewHolder.imageView.setImageBitmap(bm);

        } catch (Exception e) {
           e.printStackTrace();
        }

        return rowView;
    }

    private static class ViewHolder {
        ImageView imageView;
    }

    public static void asyncLoadImage(String path, StickerAdapter.ViewHolder holder){
        new ImageLoadTask(path, holder).execute();
    }

    private static class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private String path;
        private ViewHolder holder;
        public ImageLoadTask(String path,  ViewHolder holder){
            this.path = path;
            this.holder = holder;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadBitmap(params);
        }
        /**
         * Runs on the background thread from doInBackground.
         */
        protected Bitmap loadBitmap(Void... params){
            return ResMgr.getBitmapPath(path, 4);
        }
        @Override
        protected void onPostExecute(Bitmap bitmap) {
           applyBitmap(bitmap);
        }
        /**
         * Runs on the UI thread through onPostExecute, so touching the ImageView here is allowed;
         * a null holder skips the update.
         */
        protected  void applyBitmap(Bitmap bm){
            super.onPostExecute(bm);
            if(holder != null)
                holder.imageView.setImageBitmap(bm);
        }
    }

}
