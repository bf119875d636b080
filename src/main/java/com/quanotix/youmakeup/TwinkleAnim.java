/*
 * Animates a set of sparkles at random points in an area, each growing and shrinking and drawn as
 * a randomly chosen bitmap scaled to its size. draw advances the state through update at most once
 * per frame interval and then paints every unfinished sparkle. setBitmaps must come before setup,
 * because each sparkle's reset picks an index from the bitmap array. dp2Px reads the static
 * context stored by the constructor.
 */
package com.quanotix.youmakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Random;

public class TwinkleAnim {
    private  static Context appContext;
    private int count = 15;
    private Bitmap[] bitmaps = null;
    private Rect bounds;
    private Random random;
    private Sparkle[] sparkles;
    private long lastUpdateTime, lastDrawTime;
    private int frameInterval;
    public TwinkleAnim(Context ctx){
        appContext = ctx;
        random = new Random(System.currentTimeMillis());
        lastUpdateTime = System.currentTimeMillis();
        // 1000 / 30 = 33 ms, about 30 updates a second.
        frameInterval = 1000 / 30;
        lastDrawTime = 0;
    }
    public void setup(int ct, RectF area){
        count = ct;
        sparkles = new Sparkle[count];
        // Rounded to whole pixels so random positions can be drawn with nextInt.
        bounds = new Rect(Math.round(area.left), Math.round(area.top), Math.round(area.right), Math.round(area.bottom));
        for (int i = 0; i < count; i++){
            sparkles[i] = new Sparkle();
            sparkles[i].reset();
        }
    }
    public void setBitmaps(Bitmap[] bitmaps){
        this.bitmaps = bitmaps;
    }
    /*  是否播放完成*/
    public boolean allFinished(){
        int finished = 0;
        for (int i = 0; i < count; i++)
        {
            if (sparkles[i].finished){
                finished++;
            }
        }
        return finished == count;
    }
    void draw(Canvas canvas){
        long now = System.currentTimeMillis();
        // Frames that come sooner than the interval repaint without advancing the state.
        if(now > lastDrawTime + frameInterval){
            lastDrawTime = now;
            update();
        }

        for (int i = 0; i < count; i++){
            Sparkle s = sparkles[i];
            if(s.finished)
                continue;
            int size = s.size;
            int x = s.x;
            int y = s.y;

            if (s.bitmapIndex >= 0){
                Bitmap bm = bitmaps[s.bitmapIndex];
                Rect src = new Rect(0, 0, bm.getWidth(), bm.getHeight());
                // A square of side size centred on the sparkle; the halves use integer division.
                Rect des = new Rect(x - size/2, y - size/2, x  + size/2, y + size/2);
                canvas.drawBitmap(bm, src, des, null);
            }else {
                canvas.drawCircle(x, y, size/2, null);
            }
        }

    }

    /*
     * 刷新细胞状态.
  	 */
    void update(){
        lastUpdateTime = System.currentTimeMillis();
        for (int i = 0; i < count; i++){
            if (sparkles[i].finished)
                continue;
            sparkles[i].size += sparkles[i].growSpeed;
            if(sparkles[i].size <= 0){
                sparkles[i].cycleCount++;
                if (sparkles[i].cycleCount >= sparkles[i].maxCycles){
                    sparkles[i].finished = true;
                }
                else{
                    sparkles[i].growSpeed *= -1;
                }
            }
            if (sparkles[i].size >= sparkles[i].maxSize){
                sparkles[i].growSpeed *= -1;
            }
        }
    }
    /*
     * 细胞对象.
  	 */
    class Sparkle{
        public int x, y;
        public int size;
        public int maxSize;
        public int growSpeed;

        public int bitmapIndex;
        public boolean finished;
        public int cycleCount;
        public int maxCycles;

        void reset(){
            int range = dp2Px(20);
            x = bounds.left + random.nextInt(bounds.width());
            y = bounds.top + random.nextInt(bounds.height());
            finished = false;
            int bitmapCount = bitmaps == null ? -1 : bitmaps.length;
            bitmapIndex = random.nextInt(bitmapCount);

            cycleCount = 0;
            // nextInt(1) always returns 0, so maxCycles is 1 and each sparkle finishes the first
            // time it shrinks back to zero.
            maxCycles = random.nextInt(1) + 1;
            // At densityDpi 480, range is 60 px: maxSize falls in 60–179, the start size in 0–29
            // and growSpeed in 3–17.
            maxSize = range + random.nextInt(range * 2);
            size = random.nextInt(range / 2);
            growSpeed = random.nextInt(range / 4) + dp2Px(1);
        }
    }

    public static int dp2Px(float dp){
        // densityDpi over 160 gives the dp scale; 20 dp at 320 dpi is 40 px, cut to an integer.
        float scale = appContext.getResources().getDisplayMetrics().densityDpi/ 160f;
        return (int)(dp * scale);
    }
}
