/*
 * Places a hair image over a face in the photo shown by MakeupView and lets the user tint it,
 * brighten it, drag it by a handle and warp it with strokes. setFacePoints picks anchor points
 * from a 68-point landmark array, and onPhotoChanged maps them into view space. loadHair then
 * scales a template PNG so its fixed anchor pixels land on those points, and renders it into
 * hairBitmap, which is drawn at hairBounds in view coordinates. Tint and lightness only replace a
 * ColorMatrixColorFilter on bitmapPaint, so they apply at draw time without re-rendering.
 * onTouchEvent sends a gesture either to a handle drag, committed on release, or to a native
 * slimming filter run in the background.
 */
package com.quanotix.youmakeup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.Toast;

import com.quanotix.youmakeup.libapi.AppUtil;
import com.quanotix.youmakeup.libapi.ResMgr;
import com.yubitu.android.YouFace.NativeFunc;

/**
 * Owns one hair bitmap and recycles it whenever it is replaced or cleared.
 */
public class DecoHair {
	private MakeupView view;

	/**
	 * Drag offset in view pixels; it shifts drawing live and is added to the bounds and points
	 * only on touch up.
	 */
	private float offsetX;
	private float offsetY;
	
	public DecoHair(MakeupView view)
	{
		this.view = view;
		this.initPaints();
	}
	
	/**
	 * beginEdit sets 1, endEdit sets -1 and getPoint sets its argument; onItemSelected and
	 * applyValue branch on it.
	 */
	private int mode = -1;//1: style, 2: color
	private int colorMode = 1;
	
	/**
	 * Ten floats, five x,y pairs: landmark indices 0, 27, 16 and 62, then a point above the second
	 * pair. They are in view coordinates once onPhotoChanged runs, and null until setFacePoints.
	 */
	private float[] points = null;	// x,y,x,y,x,y,x,y
	private Bitmap hairBitmap = null;
	/**
	 * Template size class the current bounds and bitmap were laid out for; a change forces a new
	 * layout.
	 */
	private boolean isSmallFace = true;
	private float rotation = 0;
	/**
	 * Drawing rectangle in view space; its size in image space equals the bitmap's pixel size.
	 */
	private RectF hairBounds = new RectF();
	
	private int styleId = 0;
	private int colorId = -1;
	private int hairColor = 0;
	private int lightness = 0;
	private int hueValue = 0;
	
	private Bitmap overlayBitmap = null;
	private boolean tipShown = false;
	
	private boolean showControls = false;
	
	private boolean enabled = true;
	
	private Rect srcRect = new Rect();
	private RectF dstRect = new RectF();
	
	private float handleRadius = 5;
	private int dragIndex = -1;	// 0: middle
	
	private Paint borderPaint;
	private Paint dashPaint;
	private Paint hairPaint;
	private Paint bitmapPaint;
	
	public void initPaints()
	{
		this.touchState = 0;
		// Also clears the touch state, so any pending gesture is dropped.
		handleRadius = AppUtil.dp2Px(12);
		
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStrokeWidth(2);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeJoin(Paint.Join.ROUND);
		borderPaint.setStrokeCap(Paint.Cap.ROUND);
		
		dashPaint = new Paint();
		dashPaint.setStrokeWidth(1.5f);
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setAntiAlias(true);
		dashPaint.setColor(Color.parseColor("#a7a7a7"));
		dashPaint.setPathEffect(new DashPathEffect(new float[] { 10, 5 }, 0));

		hairPaint = new Paint();
		hairPaint.setAntiAlias(true);
		hairPaint.setDither(true);
		hairPaint.setFilterBitmap(true);
		
		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setDither(true);
		bitmapPaint.setFilterBitmap(true);
	}
	
	public void setOverlayBitmap(Bitmap overlayBitmap) {
		this.overlayBitmap = overlayBitmap;
	}
	
	/**
	 * Clears style, colour, tint and lightness and frees the bitmap, so draw and drawOnPhoto draw
	 * nothing until a style is loaded again.
	 */
	public void reset()
	{
		try {
			styleId = 0;
			colorId = -1;
			hairColor = 0;
			lightness = 0;
			
			if(hairBitmap!=null)
				hairBitmap.recycle();
			hairBitmap = null;
			bitmapPaint.setColorFilter(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void draw(Canvas canvas)
	{
		if(hairBitmap==null)
			return;
		
		try {
			// While the handle is dragged, the hair follows the uncommitted offset.
			dstRect.set(this.hairBounds);
			if(this.dragIndex>=0)
				dstRect.offset(offsetX, offsetY);
			srcRect.set(0, 0, hairBitmap.getWidth(), hairBitmap.getHeight());
			
			canvas.drawBitmap(hairBitmap, srcRect, dstRect, bitmapPaint);
			
			if(MakeupStudio.hasFaceData) {
				canvas.drawRect(dstRect, borderPaint);
			}
			
			if (showControls) {
				drawHandles(canvas);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Bitmap getBitmap() {
		return hairBitmap;
	}
	
	/**
	 * Turns a 0–100 hue into a full-saturation colour at half brightness. For example, 50 gives
	 * hue 180, which is cyan (0,255,255), halved to (0,127,127).
	 */
	public void applyHairStyle(int styleId, String name, final int huePercent) {
		try {
			float[] hsv = {0, 1, 1};
			hsv[0] = huePercent / 100f * 360f;
			int color = Color.HSVToColor(hsv);
			hairColor = Color.rgb((int)(Color.red(color) / 2f), (int)(Color.green(color) / 2f), (int)(Color.blue(color) / 2f)); 
			this.styleId = styleId;
			this.loadHair(name, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void loadHair(String name, boolean showTip) {
		try {
			Bitmap bmp = ResMgr.getBitmapPath("face_hairs/" + name  + ".png", 1);
			int srcW = bmp.getWidth();
			int srcH = bmp.getHeight();
			// Templates under 650 pixels tall use the small-face anchor set.
			boolean smallFace = srcH < 650f;
			// Layout is computed only on the first load or when the size class changes. Otherwise
			// a new style reuses the existing bounds and bitmap.
			if(hairBitmap==null || smallFace != isSmallFace) {
				// Template pixel positions matched to the first four face points, as x,y pairs.
				float[] ptsToGo = {200f, 250f, 292f, 254f, 387f, 254f, 289f, 344f};
				float[] ptsSmallFace = {167f, 355f, 295f, 361f, 429f, 360f, 292f, 486f};
				if(smallFace)
					ptsToGo = ptsSmallFace;
				
				// Moves the points into image space so the bounds, and therefore the bitmap size,
				// come out in photo pixels.
				Matrix inverse = new Matrix();
				this.view.getPhotoMatrix().invert(inverse);
				inverse.mapPoints(this.points);
				
				float newSpacing = AppUtil.spacing(ptsToGo[0], ptsToGo[1], ptsToGo[4], ptsToGo[5]);
				// Scale is face width over template width. The large template's anchors are about
				// 187.04 apart, so a face width of 374.1 gives a ratio near 2.0 and a left edge
				// 400 pixels left of the first point.
				float ratioX = AppUtil.spacing(points[0], points[1], points[4], points[5]) / newSpacing;
				
				// Left and right extend outward from the first and third points. The top and
				// bottom sit around the second point's y for small templates, or around the fourth
				// point's y for large ones.
				float newLeft = points[0] - ptsToGo[0] * ratioX;
				float newRight = points[4] + (srcW - ptsToGo[4]) * ratioX;
				float newTop = points[3] - ptsToGo[3] * ratioX;
				float newBottom = points[3] + (srcH - ptsToGo[3]) * ratioX;
				
				float newTop2 = points[7] - ptsToGo[7] * ratioX;
				float newBottom2 = points[7] + (srcH - ptsToGo[7]) * ratioX;
				if(!smallFace){
					newLeft = points[0] - ptsToGo[0] * ratioX;
					newRight = points[4] + (srcW - ptsToGo[4]) * ratioX;
					newTop = newTop2;
					newBottom = newBottom2;
				}
				hairBounds.set(newLeft, newTop, newRight, newBottom);
				
				// A width or height under one pixel makes createBitmap throw, which ends in the
				// error toast.
				int intW = (int)hairBounds.width();
				int intH = (int)hairBounds.height();
				if(hairBitmap!=null)
					hairBitmap.recycle();
				hairBitmap = Bitmap.createBitmap(intW, intH, Bitmap.Config.ARGB_8888);
				isSmallFace = smallFace;
				
				// Maps the bounds and points back to view space, undoing the inversion above.
				this.view.getPhotoMatrix().mapRect(hairBounds);
				this.view.getPhotoMatrix().mapPoints(this.points);
			}
			
			Canvas canvas = new Canvas(hairBitmap);
			// The bitmap may be a reused one, so the previous style is wiped first.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			Rect src = new Rect(0, 0, srcW, srcH);
			
			// Scale hair to fit bitmap
			srcRect.set(0, 0, hairBitmap.getWidth(), hairBitmap.getHeight());
			float centerX = srcRect.width() / 2;
			float centerY = srcRect.height() / 2;
			
			// Large templates rotate about a pivot one sixth of the height above the centre.
			if(!smallFace) {
				centerY -= srcRect.height() / 6;
			}
			
			canvas.save();
			canvas.rotate(rotation, centerX, centerY);
			canvas.drawBitmap(bmp, src, srcRect, hairPaint);
			canvas.restore();
			bmp.recycle();

			// The stored tint is re-applied to the newly loaded style.
			if(hairColor!=0) {
				this.setHairColor(hairColor);
			}
			
			if(showTip) {
				// The tip shows once, until beginEdit clears tipShown.
				if(!tipShown) {
					float tipX = hairBounds.left;
					float tipY = hairBounds.top + hairBounds.height() / 3f;
					this.view.showHint(tipX, tipY, R.drawable.help_draghair);
					tipShown = true;
				}
			}
		
		} catch (Exception e) {
			Toast.makeText(this.view.context, "Error occurred!", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	public void updateColorFilter() {
		try
		{
			// This equals lightness itself. The matrix below scales RGB by 1 + lightness/100, so
			// 20 gives 1.2.
			float hairLightness = this.lightness / 100f * 100;
			// For the halved cyan 0x007F7F, this gives cr 0, cg 32512/255 = 127 and cb 127. The
			// offsets below are then 0, 63 and 63.
			int cr = (this.hairColor & 0xff0000) / 0xffff; 
			int cg = (this.hairColor & 0xff00) / 0xff; 
			int cb = this.hairColor & 0xff; 
			// Colour 0 means no tint, so only the lightness scaling remains.
			if(this.hairColor==0){
				cr = 0;
				cg = 0;
				cb = 0;
				
			}else{
				int minv = Math.min(cr, cg);
				minv = Math.min(minv, cb);
			}
			// Each colour channel is scaled, then half of the tint channel is added. Alpha passes
			// through unchanged.
			float[] colorMatrix = {
				     1f + hairLightness / 100f,0,0,0, cr / 2,
				     0, 1f + hairLightness / 100f,0,0, cg / 2,
				     0,0, 1f + hairLightness / 100f,0, cb / 2,
				     0,0,0,1,0
				};
			bitmapPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			this.view.invalidate();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void setHairColor(int color)
	{
		// Tinting with no style loaded first loads the default style, which also shows the drag
		// tip; clearing the tint (0) loads none.
		if(hairBitmap==null && color != 0)
			this.loadHair("Hair_01", true);

		this.hairColor = color;
		this.updateColorFilter();
	}
	
	public void setLightness(int value)
	{
		this.lightness = value;
		this.updateColorFilter();
	}
	
	/**
	 * Switches the active mode and returns the stored slider value as x and the selected item as
	 * y, so the caller can restore its controls. Any other mode gives (0,0).
	 */
	public Point getPoint(int mode)
	{
		Point pt = new Point();
		this.mode = mode;

		if(this.mode==1)
		{
			pt.x = lightness;
			pt.y = this.styleId;
		}
		else if(this.mode==2)
		{
			pt.x = this.hueValue;
			pt.y = this.colorId;
		}
		return pt;
	}
	
	private Matrix lastMatrix = null;
	/**
	 * Snapshots the photo matrix for transformBy, clears any hair, and maps the points from image
	 * to view space. It expects the points to be in image coordinates, as setFacePoints leaves
	 * them.
	 */
	public void onPhotoChanged()
	{
		try
		{
			lastMatrix = new Matrix(this.view.getPhotoMatrix());
			this.touchState = 0;
			this.reset();
			lastMatrix.mapPoints(points);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Starts an edit session in style mode, with the handle hidden and the tip allowed to show
	 * again.
	 */
	public void beginEdit()
	{
		try
		{
			this.enabled = false;
			
			this.tipShown = false;
			this.showControls = false;
			
			this.touchState = 0;
			
			mode = 1;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Cancelling discards the bitmap, tint and lightness, but keeps styleId and colorId.
	 */
	public void endEdit(boolean ok)
	{
		try
		{
			this.enabled = true;
			showControls = false;
			
			mode = -1;
			
			if(!ok)
			{
				if(hairBitmap!=null)
					hairBitmap.recycle();
				hairBitmap = null;
				
				hairColor = 0;
				lightness = 0;
				bitmapPaint.setColorFilter(null);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Index 0 removes the hair in style mode or clears the tint in colour mode. Other indices load
	 * the item's label as a template name, or take a colour from Helpers.hairColors.
	 */
	public void onItemSelected(MakeupStudio.ThumbItem item)
	{
		if(mode==1)
		{
			if(item.index==0)
			{
				if(hairBitmap!=null)
					hairBitmap.recycle();
				hairBitmap = null;
				
				styleId = 0;
				colorId = -1;
				hairColor = 0;
				lightness = 0;
				bitmapPaint.setColorFilter(null);
			}
			else
			{
				styleId = item.index;
				this.loadHair(item.label, true);
			}
		}
		else if(mode==2)
		{
			if(item.index==0)
			{
				colorId = 0;
				this.setHairColor(0);
			}
			else
			{
				colorId = item.index;
				this.setHairColor(Helpers.hairColors[item.index]);
			}
		}
		view.invalidate();
	}

	public void setShowControls(boolean value) {
		showControls = value;
		// The drag hint toast shows only when a hair is present.
		if(hairBitmap!=null) {
			String msg = AppUtil.getStringRS(R.string.drag_hair);
			Toast.makeText(this.view.context, msg, Toast.LENGTH_LONG).show();
		}
	}
	
	public void onShownChanged(boolean value) {
		
	}

	public void onValueChanged(int sbID, int value)
	{
		this.applyValue(sbID, value);
	}
	
	/**
	 * In colour mode the 0–100 value becomes a half-brightness hue colour. For example, 0 gives
	 * red (255,0,0), halved to (127,0,0).
	 */
	public void applyValue(int sbID, int value)
	{
		if(mode==1)
		{
			this.setLightness(value);
		}
		else if(mode==2)
		{
			float[] hsv = {0, 1, 1};
			hsv[0] = value / 100f * 360f;
			int color = Color.HSVToColor(hsv);
			this.setHairColor(Color.rgb((int)(Color.red(color) / 2f), (int)(Color.green(color) / 2f), (int)(Color.blue(color) / 2f)));
		}
	}
	
	/**
	 * Undoes the last snapshot matrix and applies the new one to the bounds and points. lastMatrix
	 * must already exist, which onPhotoChanged ensures.
	 */
	public void transformBy(Matrix matrix) 
	{
		try
		{
			Matrix inverted = new Matrix();
			lastMatrix.invert(inverted);
			inverted.mapRect(hairBounds);
			inverted.mapPoints(points);
			
			matrix.mapRect(hairBounds);
			matrix.mapPoints(points);
			lastMatrix = new Matrix(matrix);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * pts68 needs at least 126 floats, since index 62 is read.
	 */
	public void setFacePoints(float[] pts68)
	{
		try
		{
			points = new float[10];
			points[0] = pts68[0*2]; 
			points[1] = pts68[0*2+1];
			points[2] = pts68[27*2]; 
			points[3] = pts68[27*2+1];
			points[4] = pts68[16*2];
			points[5] = pts68[16*2+1];
			points[6] = pts68[62*2];
			points[7] = pts68[62*2+1];
			
			float topDist = AppUtil.spacing(points[2], points[3], points[6], points[7]);
			// The fifth point lies as far above the second as the fourth is below it. With the
			// second at y 200 and the fourth at distance 120, y becomes 80; x comes from
			// AppUtil.getXPos on the second and fourth points.
			points[9] = points[3] - topDist;
			points[8] = AppUtil.getXPos(points[9], points[2], points[3], points[6], points[7]);
			 
			// The tilt is taken from the jaw-end pair and used when rendering the template.
			rotation = AppUtil.rotation(points[0], points[1], points[4], points[5]);
			
			this.onPhotoChanged();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void drawHandles(Canvas canvas) 
	{
		try
		{
			// The handle follows the drag offset just like the hair.
			float tX = points[8] + this.offsetX;
			float tY = points[9] + this.offsetY;
			
			if(overlayBitmap!=null) {
				dstRect.set(tX-handleRadius, tY-handleRadius, tX+handleRadius, tY+handleRadius);
				srcRect.set(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
				canvas.drawBitmap(overlayBitmap, this.srcRect, this.dstRect, this.bitmapPaint);
			}			
			canvas.drawCircle(tX, tY, 2f, this.borderPaint);

			// The dashed ring is 1.5 times the radius, while onTouchDown accepts hits up to the
			// radius plus 10 pixels.
			canvas.drawCircle(tX, tY, handleRadius * 3f / 2f, this.dashPaint);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Draws onto an image-space canvas. hairBounds is mapped into image space only for this draw
	 * and mapped back afterwards, so the field ends in view space.
	 */
	public void drawOnPhoto(Canvas canvas)
	{
		try
		{
			if(hairBitmap==null)
				return;
			
			Matrix mat = new Matrix();
			this.view.getPhotoMatrix().invert(mat);
			mat.mapRect(hairBounds);
			
			srcRect.set(0, 0, hairBitmap.getWidth(), hairBitmap.getHeight());
			canvas.drawBitmap(hairBitmap, this.srcRect, this.hairBounds, this.bitmapPaint);
			
			this.view.getPhotoMatrix().mapRect(hairBounds);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private PointF touchDown = new PointF();
	private int touchState;	// 0: none, 1: down, 2: multi
	
	public void applySlimming(final float x0, final float y0, final float x1, final float y1)
	{
		// Passes the stroke start as left/top and the end as right/bottom to RectF.contains. For a
		// stroke going right and down, this means both ends must lie inside the hair.
		if(!this.hairBounds.contains(x0, y0, x1, y1))
		{
			return;
		}
		
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				try
				{
					Matrix mat = new Matrix();
					view.getPhotoMatrix().invert(mat);

					float[] pts = new float[3 * 2];
					pts[0] = x0; pts[1] = y0;
					pts[2] = x1; pts[3] = y1;
					pts[4] = hairBounds.left; pts[5] = hairBounds.top;
					mat.mapPoints(pts);	// map to bitmap's matrix
					// Only the two stroke ends are kept, as offsets from the bounds' top-left.
					// Because the bitmap was sized from image-space bounds, these are bitmap
					// pixels: bounds at (100,50) and a start at (160,90) give (60,40).
					int[] intPts = new int[pts.length - 2];
					for (int i = 0; i < intPts.length; i++)
					{
						if (i % 2 == 0) {
							intPts[i] = (int)(pts[i] - pts[4]);
						} else {
							intPts[i] = (int)(pts[i] - pts[5]);
						}
					}
					slimImage(hairBitmap, intPts);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return true;
			}
			
			@Override 
			protected void onPostExecute(Boolean result) 
			{
				super.onPostExecute(result);
				
				AppUtil.hideLoading();
				view.invalidate();
			}
			
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				
				AppUtil.showLoading(view.context);
			}
		};			
		task.execute();
	}

	public void onTouchDown(float x, float y)
	{
		try
		{
			if (!this.showControls)
				return;
			
			this.dragIndex = -1;
			this.offsetY = 0;
			this.offsetX = 0;
			
			// A press counts as grabbing the handle within the handle radius plus 10 pixels of the
			// fifth point, and only while controls are shown.
			float handleDist = AppUtil.spacing(x, y, points[8], points[9]);
			
			if(handleDist<handleRadius + 10)
			{
				dragIndex = 0;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onTouchMove(float x, float y)
	{
		try
		{
			// The offset is measured from the press position, not accumulated per move.
			float diffX = x - this.touchDown.x;
			float diffY = y - this.touchDown.y;
			
			if(dragIndex>=0)
			{
				this.offsetX = diffX;
				this.offsetY = diffY;
			}
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	public void onTouchUp()
	{
		try
		{
			if(dragIndex>=0)
			{
				// Commits the drag by shifting the bounds and all five points together.
				this.hairBounds.offset(offsetX, offsetY);
				int nPoints = points.length / 2;
				for(int i=0; i<nPoints; i++)
				{
					points[i*2+0] += offsetX;
					points[i*2+1] += offsetY;
				}
			}

			dragIndex = -1;
			this.offsetY = 0;
			this.offsetX = 0;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A single finger drags the handle or draws a slimming stroke. A second finger sets the multi
	 * state, which blocks moves and slimming until the next press.
	 */
	public void onTouchEvent(MotionEvent motionEvent)
	{
		try
		{
			int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
			switch(action)
			{
				case MotionEvent.ACTION_DOWN:
					touchDown.set(motionEvent.getX(), motionEvent.getY());
					this.onTouchDown(motionEvent.getX(), motionEvent.getY());
					this.touchState = 1;
					break;
				case MotionEvent.ACTION_MOVE:
					if(touchState==1)
					{
						this.onTouchMove(motionEvent.getX(), motionEvent.getY());
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					touchState = 2;
					break;
				case MotionEvent.ACTION_UP:
					// A stroke counts when it moved at least 5dp along x or y; shorter taps only
					// end the gesture.
					if(touchState==1 && this.dragIndex<0)
					{
						float minDrag = AppUtil.dp2Px(5);
						
						float dx = Math.abs(motionEvent.getX() - touchDown.x);
						float dy = Math.abs(motionEvent.getY() - touchDown.y);
						
						// slimming
						if(dx>=minDrag || dy>=minDrag)
						{
							this.applySlimming(touchDown.x, touchDown.y, motionEvent.getX(), motionEvent.getY());
						}
					}
					this.onTouchUp();
					this.touchState = 0;
					break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies every pixel into an int buffer, lets the native filter warp it along the stroke, and
	 * writes it back. This needs a mutable bitmap; an out-of-memory error or other exception
	 * returns false.
	 */
	public boolean slimImage(final Bitmap bmp, final int[] strokePts)
	{
		try
		{
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			
			int[] pixelValues = new int[width * height];
			bmp.getPixels(pixelValues, 0, width, 0, 0, width, height);

			NativeFunc.imageSlimFilter(pixelValues, width, height, strokePts);
			
			bmp.setPixels(pixelValues, 0, width, 0, 0, width, height);
			return true;
		}
		catch(OutOfMemoryError err)
		{
			err.printStackTrace();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
}
