/*
 * Builds GPU image filters and runs one over a bitmap. applyFilterOnImage sets up an offscreen
 * PixelSurface the size of the bitmap, draws the bitmap through the filter and reads the pixels
 * back into that same bitmap, releasing the surface in finally. The other static methods construct
 * filters by kind, with getTexelFilter choosing one by name. init stores the context that
 * getAssetBitmap opens assets from, so it must run first; getInstance lazily creates one shared
 * instance.
 */
package com.quanotix.youmakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quanotix.youmakeup.libapi.ResMgr;
import com.texelgl.BeautyFilter;
import com.texelgl.GlFilter;
import com.texelgl.LookupFilter;
import com.texelgl.PixelSurface;
import com.texelgl.SketchFilter;
import com.texelgl.SmoothFilter;
import com.texelgl.WaveFilter;
import com.texelgl.WhitenFilter;
import com.texelgl.YiqFilter;

import java.io.InputStream;

public class TexelHelper {
    public static TexelHelper instance = null;

    private static Context appContext;
    private static String resourceDir = "";

    public static TexelHelper getInstance(){
        if(instance == null){
            instance = new TexelHelper();
        }
        return instance;
    }

    public static void init(Context ctx, String path){
        appContext = ctx;
        resourceDir = path;
    }

    /*
    *  像素级处理图片
    * */
    public static boolean applyFilterOnImage(GlFilter filter, Bitmap bmp){
        PixelSurface pf = null;
        try {
            pf = new PixelSurface();
            // The surface is sized to the bitmap so the pixels read back fit it exactly.
            pf.init(bmp.getWidth(), bmp.getHeight());
            pf.setInputBitmap(bmp);
            pf.setFilter(filter);
            pf.draw();
            pf.readPixelsInto(bmp);
            // Returns false on any failure; the surface is released either way.
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (pf != null) pf.release();
        }
        return false;
    }
    private static Bitmap getAssetBitmap(String path){
        Bitmap bm = null;
        try {
            // Opens the path from the app's assets; a failure is printed and null is returned.
            InputStream is = appContext.getResources().getAssets().open(path);
            bm = BitmapFactory.decodeStream(is);
            is.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return  bm;
    }
    /* 获取 美颜滤镜 (磨皮 美白) */
    public static GlFilter getBeautyFilter(int level){
        return new BeautyFilter(level);
    }
    /*
    * 获取标准的 磨皮滤镜
    * */
    public static GlFilter getSmoothFilter( int level){
        // level is a percent; 50 gives strength 0.5.
        return new SmoothFilter(level/100.0f);
    }
    /*
    *  获取查找滤镜
    * */
    public static GlFilter getLookupFilter(String path, float strength){
        // The lookup table image is loaded with type 1 before the filter is built.
        Bitmap bm = ResMgr.getBitmapPath(path, 1);
        return new LookupFilter(bm, strength);
    }
    /*
    * 获取 Texel 滤镜
    * */
    public static GlFilter getTexelFilter(String filterName, float level){
        GlFilter filter = null;
        // Names are matched exactly and case-sensitively; an unknown name falls back to a plain
        // GlFilter, and level is used only by Whiten.
        if(filterName.equals("Original")){
            filter = new GlFilter();
        }else  if(filterName.equals("Deform")){
            filter = new WaveFilter();
        }else  if(filterName.equals("Crayon")){
            filter = new YiqFilter(2.5f);
        }else   if(filterName.equals("Sketch")){
            filter = new SketchFilter(0.5f);
        }else  if(filterName.equals("Whiten")){
            filter = new WhitenFilter(level);
        }else{
            filter = new GlFilter();
        }
        return filter;
    }
}
