/*
 * Overlays decorative eye items on the photo shown by a MakeupView, placing them from face
 * landmarks and letting the user drag them. It keeps three stacked left/right pairs: a main pair
 * that draws from shared slot arrays (modes 1 to 3), a second pair (mode 4) and a third pair (mode
 * 5), and each right item gets its image through BitmapHelper.getFlipBitmap. initFromLandmarks
 * must run first, since it fills facePoints, sizes the third pair and stores the photo matrix.
 * selectEye then picks a mode and snapshots it. setItem or applyItem loads images, touch events
 * move the selected pair, and restoreBackup or applyChanges ends the selection. transform keeps
 * the items and face points in step with later changes to the photo matrix.
 */
package com.quanotix.youmakeup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;

import com.quanotix.youmakeup.libapi.AppUtil;
import com.quanotix.youmakeup.libapi.BitmapHelper;
import com.quanotix.youmakeup.libapi.Log;
import com.quanotix.youmakeup.libapi.ResMgr;

public class DecoEyes {
	/**
	 * The main pair; setBitmaps hands these the slot arrays, with the left item getting the plain
	 * bitmaps and the right item the flipped ones.
	 */
	private ItemView leftEyeItem;
	private ItemView rightEyeItem;
	
	/**
	 * Ten slots indexed through getEyeId, which maps modes only to slots 0 to 4. itemIds is -1
	 * after reset and 0 once applyItem removes an item.
	 */
	private int[] itemIds;
	private int[] itemFlags;
	/**
	 * Converted from the UI's percentages with percent/100*255, so 50 becomes 127, and converted
	 * back in selectEye.
	 */
	private int[] alphas;		//0-255
	private String[] itemPaths;
	/**
	 * Paired arrays: whenever bitmaps[i] is non-null, flippedBitmaps[i] holds its flipped copy,
	 * and every recycle path relies on this to free both together.
	 */
	private Bitmap[] bitmaps;
	private Bitmap[] flippedBitmaps;
	
	/**
	 * Used by mode 4, whose slot is 1; its bounds are fitted the first time it is loaded.
	 */
	private ItemView secondLeftItem; 
	private ItemView secondRightItem; 

	/**
	 * Used by mode 5, whose slot is 0; its bounds come from the landmarks in initFromLandmarks,
	 * not from fitItems.
	 */
	private ItemView thirdLeftItem; 
	private ItemView thirdRightItem; 
	
	
	/**
	 * Snapshot taken by selectEye of the current mode's pair and slot, so restoreBackup(false) can
	 * undo a selection.
	 */
	private ItemView backupLeft;
	private ItemView backupRight;
	/**
	 * Holds the slot's id, flag and alpha in that order.
	 */
	private int backupValues[];
	private String backupPath;

	
	/**
	 * -1 means nothing is selected; 1 to 5 choose a pair and slot through getEyeId, and 6 sends
	 * setAlpha to loadItemAsync.
	 */
	private int currentMode;
	private MakeupView view;
	/**
	 * Sixteen floats, four (x,y) points per eye: entries 0 to 7 place the left item and 8 to 15
	 * the right one. After saveTransform they are held in view coordinates.
	 */
	public float[] facePoints;
	/**
	 * Set after the main pair's first fit; reset and recycleBitmaps leave it as it is, so the
	 * bounds survive.
	 */
	public boolean itemsLoaded;
	/**
	 * Set by setItemVisible; startDrag ignores touches while it is false.
	 */
	private boolean dragEnabled;
	private boolean ready;
	/**
	 * Either 1 or 2, chosen in initFromLandmarks and passed to ResMgr for the displayed bitmaps.
	 * Fitting always loads with 1, so the fixed reference points in fitItems line up.
	 */
	private int densityClass;
	
	/**
	 * The photo matrix last applied to the items and face points; transform uses it as the old
	 * matrix.
	 */
	private Matrix savedMatrix;
	private Paint paint;
	private PointF touchDown;
	/**
	 * 0 means idle, 1 one finger down, and 2 a second pointer seen, which blocks moving until the
	 * next ACTION_UP or ACTION_DOWN.
	 */
	private int touchState;
	
	public DecoEyes(MakeupView parent){
		view = parent;
		
		leftEyeItem = new ItemView();
		rightEyeItem = new ItemView();
		
		itemIds = new int[10];
		itemFlags = new int[10];
		alphas = new int[10];
		itemPaths = new String[10];
		bitmaps = new Bitmap[10];
		flippedBitmaps = new Bitmap[10];
		
		secondLeftItem = new ItemView();
		secondRightItem = new ItemView();
		
		thirdLeftItem = new ItemView();
		thirdRightItem = new ItemView();
		
		backupLeft = new ItemView();
		backupRight = new ItemView();
		backupValues = new int[3];
		backupPath = null;
		
		// Stays at 1 until initFromLandmarks measures the eyes.
		densityClass = 1;
		
		facePoints = null;
		currentMode = -1;
		itemsLoaded = false;
		dragEnabled = false;
		ready = true;
		savedMatrix = null;
		touchDown = new PointF();
		touchState = 0;
		reset();		
	}
	
	/**
	 * Restores each item's touch flags, handle flags and alpha, and empties the slots. The third
	 * pair differs from the others only in its second handle flag. Slot bitmaps are only set to
	 * null here, while recycleBitmaps recycles them.
	 */
	public void reset(){
		touchState = 0;
		leftEyeItem.setTouchFlags(false, true, true);
		leftEyeItem.setHandleFlags(true, false, true);
		leftEyeItem.setAlpha(125);
		rightEyeItem.setTouchFlags(false, true, true);
		rightEyeItem.setHandleFlags(true, false, true);
		rightEyeItem.setAlpha(125);
		
		thirdLeftItem.setTouchFlags(false, true, true);
		thirdLeftItem.setHandleFlags(true, true, true);
		thirdLeftItem.setAlpha(125);
		
		thirdRightItem.setTouchFlags(false, true, true);
		thirdRightItem.setHandleFlags(true, true, true);
		thirdRightItem.setAlpha(125);
		
		secondLeftItem.setTouchFlags(false, true, true);
		secondLeftItem.setHandleFlags(true, false, true);
		secondLeftItem.setAlpha(125);
		
		secondRightItem.setTouchFlags(false, true, true);
		secondRightItem.setHandleFlags(true, false, true);
		secondRightItem.setAlpha(125);
		
		
		for (int i=0; i<10; i++){
			itemIds[i] = -1;
			itemFlags[i] = -1;
			alphas[i] = 125;
			bitmaps[i] = null;
			flippedBitmaps[i] = null;
		}
		
		// A new Paint is built on every reset.
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
	}
	
	/**
	 * Empties the second and third pairs and recycles every slot bitmap. The main items keep their
	 * bounds, and itemPaths is left untouched.
	 */
	public void recycleBitmaps(){
		try{
			thirdLeftItem.clear();
			thirdLeftItem.setAlpha(125);
			
			thirdRightItem.clear();
			thirdRightItem.setAlpha(125);
			
			secondLeftItem.clear();
			secondLeftItem.setAlpha(125);
			
			secondRightItem.clear();
			secondRightItem.setAlpha(125);
			
			for (int i=0; i<10; i++){
				itemIds[i] = -1;
				itemFlags[i] = -1;
				alphas[i] = 125;
				
				// Only bitmaps[i] is tested, since flippedBitmaps[i] is non-null whenever it is.
				if(bitmaps[i] != null){
					bitmaps[i].recycle();
					flippedBitmaps[i].recycle();
				}			
				
				bitmaps[i] = null;
				flippedBitmaps[i] = null;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws back to front: third pair, second pair, then the main pair on top. Each pair's left
	 * item alone decides whether both items are drawn.
	 */
	public void draw(Canvas canvas){
		try{
			if (!thirdLeftItem.isEmpty()){
				thirdLeftItem.draw(canvas);
				thirdRightItem.draw(canvas);
			}
			
			if (!secondLeftItem.isEmpty()){
				secondLeftItem.draw(canvas);
				secondRightItem.draw(canvas);
			}
			
			leftEyeItem.draw(canvas);
			rightEyeItem.draw(canvas);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Makes itemType the current mode and snapshots its slot and pair for restoreBackup. Returns x
	 * as the alpha in percent and y as the item id; for example alpha 125 gives 125/255*100 =
	 * 49.0, so x is 49.
	 */
	public Point selectEye(int itemType){
		Point result = new Point();
		int index = 0;
		
		try{		
			currentMode = itemType;
			// Mode 6 maps to -1, so the array reads below throw. The catch logs it and (0,0) is
			// returned, with currentMode already set to 6.
			index = DecoEyes.getEyeId(currentMode);
			
			backupValues[0] = itemIds[index];
			backupValues[1] = itemFlags[index];
			backupValues[2] = alphas[index];
			backupPath = itemPaths[index];
			
			// The backup copies the pair the mode draws with, which is the same pair restoreBackup
			// writes back to.
			if (currentMode == 4){
				backupLeft.copyFrom(secondLeftItem);
				backupRight.copyFrom(secondRightItem);
			}
			else if (currentMode == 5){
				backupLeft.copyFrom(thirdLeftItem);
				backupRight.copyFrom(thirdRightItem);
			}
			else{
				backupLeft.copyFrom(leftEyeItem);
				backupRight.copyFrom(rightEyeItem);
			}
			
			result.x = (int) (alphas[index] / 255.0 * 100);
			result.y = itemIds[index];
			view.invalidate();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Mode 1 uses slot 2, mode 2 slot 4 and mode 3 slot 3, as in getEyeId.
	 */
	public Bitmap getMode1Bitmap(){
		return bitmaps[2];
	}
	
	public Bitmap getMode2Bitmap(){
		return bitmaps[4];
	}

	public Bitmap getMode3Bitmap(){
		return bitmaps[3];
	}

	public Bitmap getSecondLeftBitmap(){
		return secondLeftItem.getBitmap();
	}
	
	public Bitmap getThirdLeftBitmap(){
		return thirdLeftItem.getBitmap();
	}
	
	/**
	 * Fits a pair to the eyes by scaling and rotating the item image so its fixed reference points
	 * land on the face points. facePtsDest is changed in place: it is mapped into photo
	 * coordinates first and back into view coordinates at the end.
	 */
	private void fitItems(Bitmap selected, float[] facePtsDest, ItemView leftView, ItemView rightView){
		try{
			int w = selected.getWidth();
			int h = selected.getHeight();		
			Matrix invert = new Matrix();
			view.getPhotoMatrix().invert(invert);
			invert.mapPoints(facePtsDest);
			
			if (leftView != null){
				// Fixed (x,y) positions in the item image where four eye points sit; the smaller
				// set is used for images narrower than 400 px.
				float[] smallRefPts = {81, 112, 178, 80, 275, 125, 172, 141};
				float[] refPts = {111, 132, 207, 100, 305, 146, 203, 161};
				
				if (selected.getWidth() < 400){
					refPts = smallRefPts;
				}
				
				// The anchor is the midpoint of reference points 0 and 2 in the image, matched to
				// the midpoint of face points 0 and 2.
				float x1 = (refPts[0] + refPts[4])/2;
				float y1 = (refPts[1] + refPts[5])/2;
				float x2 = (facePtsDest[0] + facePtsDest[4])/2;
				float y2 = (facePtsDest[1] + facePtsDest[5])/2;
				
				float refSpacing = AppUtil.spacing(refPts[0], refPts[1], refPts[4], refPts[5]);
				// zoomEye is the eye width on the face over the width in the image. With the large
				// set, the reference width is about 194.5, so a face width of 97.25 gives 0.5.
				float zoomEye = AppUtil.spacing(facePtsDest[0], facePtsDest[1], facePtsDest[4], facePtsDest[5]) / refSpacing;
				
				refSpacing = AppUtil.spacing(refPts[2], refPts[3], x1, y1);
				// Extra vertical stretch: the ratio of the distance from point 1 to the anchor,
				// divided by zoomEye so it only corrects height.
				float zoomHeight = AppUtil.spacing(facePtsDest[2], facePtsDest[3], x2, y2) / refSpacing / zoomEye;		
				
				float rotEye = AppUtil.rotation(refPts[0], refPts[1], refPts[4], refPts[5]);
				float rotHead = AppUtil.rotation(facePtsDest[0], facePtsDest[1], facePtsDest[4], facePtsDest[5]);
				float angle = rotHead - rotEye;
				
				// The unrotated rectangle puts the image's anchor at the face anchor. For example,
				// x1 = 208 and zoomEye 0.5 put the left edge 104 px left of x2.
				float left = x2 - x1*zoomEye;
				float top = y2 - y1*zoomEye*zoomHeight;
				float right = x2 + (w-x1)*zoomEye;
				float bottom = y2 + (h-y1)*zoomEye*zoomHeight;
				
				float rectDest[] = {left, top, right, bottom};
				// Only the two corners are mapped back to view coordinates, and the tilt is set
				// apart through setRotation.
				view.getPhotoMatrix().mapPoints(rectDest);
				
				leftView.setBounds(rectDest[0], rectDest[1], rectDest[2], rectDest[3]);
				leftView.setRotation(angle);
			}
			// Same steps for the right eye, using face points 4 to 7 (entries 8 to 15) and their
			// own reference points.
			if (rightView != null){
				float[] smallRefPts = {86, 128, 191, 83, 283, 114, 194, 144};
				float[] refPts = {117, 148, 220, 103, 313, 135, 224, 164};
				
				if (selected.getWidth() < 400){
					refPts = smallRefPts;
				}
				
				float x1 = (refPts[0] + refPts[4])/2;
				float y1 = (refPts[1] + refPts[5])/2;
				float x2 = (facePtsDest[8] + facePtsDest[12])/2;
				float y2 = (facePtsDest[9] + facePtsDest[13])/2;
				
				float refSpacing = AppUtil.spacing(refPts[0], refPts[1], refPts[4], refPts[5]);
				float zoomEye = AppUtil.spacing(facePtsDest[8], facePtsDest[9], facePtsDest[12], facePtsDest[13]) / refSpacing;
				
				refSpacing = AppUtil.spacing(refPts[2], refPts[3], x1, y1);
				float zoomHeight = AppUtil.spacing(facePtsDest[10], facePtsDest[11], x2, y2) / refSpacing / zoomEye;		
				
				float rotEye = AppUtil.rotation(refPts[0], refPts[1], refPts[4], refPts[5]);
				float rotHead = AppUtil.rotation(facePtsDest[8], facePtsDest[9], facePtsDest[12], facePtsDest[13]);
				float angle = rotHead - rotEye;
				
				float left = x2 - x1*zoomEye;
				float top = y2 - y1*zoomEye*zoomHeight;
				float right = x2 + (w-x1)*zoomEye;
				float bottom = y2 + (h-y1)*zoomEye*zoomHeight;
				
				float rectDest[] = {left, top, right, bottom};
				view.getPhotoMatrix().mapPoints(rectDest);
				rightView.setBounds(rectDest[0], rectDest[1], rectDest[2], rectDest[3]);
				rightView.setRotation(angle);
			}
			view.getPhotoMatrix().mapPoints(facePtsDest);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Load item bitmaps into current item
	 */
	public void loadItem(String imagePath){
		// Loads the image at imagePath into the pair or slot of currentMode without changing ids
		// or alpha.
		try{			
			Bitmap selected;
			
			// The third pair's bounds come from initFromLandmarks, so here it only swaps images.
			if (currentMode == 5){				
				selected = ResMgr.getBitmapPath(imagePath, densityClass);
				
				thirdLeftItem.setBitmap(selected, false);
				selected = BitmapHelper.getFlipBitmap(selected, 1);
				thirdRightItem.setBitmap(selected, false);
			}
			else if (currentMode == 4){
				// Bounds are fitted only once. A density-1 copy is loaded just for measuring and
				// is recycled straight after.
				if (!secondLeftItem.hasBounds()){
					selected = ResMgr.getBitmapPath(imagePath, 1);
					fitItems(selected, facePoints, secondLeftItem, secondRightItem);
					selected.recycle();
				}
				
				selected = ResMgr.getBitmapPath(imagePath, densityClass);				
				secondLeftItem.setBitmap(selected, false);
				selected = BitmapHelper.getFlipBitmap(selected, 1);
				secondRightItem.setBitmap(selected, false);
			}
			else {
				// itemsLoaded is shared by modes 1-3: the main pair is fitted only once.
				if (!itemsLoaded){
					selected = ResMgr.getBitmapPath(imagePath, 1);
					fitItems(selected, facePoints, leftEyeItem, rightEyeItem);
					selected.recycle();
					itemsLoaded = true;
				}
			
				// The main items receive the slot arrays before the slot is replaced below.
				leftEyeItem.setBitmaps(bitmaps, alphas);
				rightEyeItem.setBitmaps(flippedBitmaps, alphas);
				
				int index = getEyeId(currentMode);			
				// The old bitmap pair in this slot is recycled before the new image replaces it.
				if(bitmaps[index] != null){
					bitmaps[index].recycle();
					flippedBitmaps[index].recycle();
				}
				
				selected = ResMgr.getBitmapPath(imagePath, densityClass);
				
				bitmaps[index] = selected;
				flippedBitmaps[index] = BitmapHelper.getFlipBitmap(selected, 1);
				Log.showMsg("Eye item: Dc="+densityClass+". W = "+selected.getWidth());
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Like loadItem, but for an explicit type, and it also stores the id, path and alpha and
	 * applies the alpha. Returns false if any step threw.
	 */
	public boolean setItem(int type, int itemId, String imagePath, int alpha){
		boolean success = true;
		try{
			int index = getEyeId(type);
			itemIds[index] = itemId;
			itemPaths[index] = imagePath;
			// For example, alpha 80 becomes 0.8*255 = 204.
			alphas[index] = (int) (alpha / 100F * 255.0f);
			Bitmap selected;
			
			if (type == 5){				
				selected = ResMgr.getBitmapPath(imagePath, densityClass);
				
				thirdLeftItem.setBitmap(selected, false);
				selected = BitmapHelper.getFlipBitmap(selected, 1);
				thirdRightItem.setBitmap(selected, false);
								
				thirdLeftItem.setAlpha(alphas[index]);
				thirdRightItem.setAlpha(alphas[index]);
			}
			else if (type == 4){
				if (!secondLeftItem.hasBounds()){
					selected = ResMgr.getBitmapPath(imagePath, 1);
					fitItems(selected, facePoints, secondLeftItem, secondRightItem);
					selected.recycle();
				}
				
				selected = ResMgr.getBitmapPath(imagePath, densityClass);				
				secondLeftItem.setBitmap(selected, false);
				selected = BitmapHelper.getFlipBitmap(selected, 1);
				secondRightItem.setBitmap(selected, false);
								
				secondLeftItem.setAlpha(alphas[index]);
				secondRightItem.setAlpha(alphas[index]);
			}
			else {
				// Unlike loadItem, setBitmaps runs only on the main pair's first fit.
				if (!itemsLoaded){
					selected = ResMgr.getBitmapPath(imagePath, 1);
					fitItems(selected, facePoints, leftEyeItem, rightEyeItem);
					leftEyeItem.setBitmaps(bitmaps, alphas);
					rightEyeItem.setBitmaps(flippedBitmaps, alphas);
					selected.recycle();
					itemsLoaded = true;
				}
			
				if(bitmaps[index] != null){
					bitmaps[index].recycle();
					flippedBitmaps[index].recycle();
				}
				
				selected = ResMgr.getBitmapPath(imagePath, densityClass);
				
				bitmaps[index] = selected;
				flippedBitmaps[index] = BitmapHelper.getFlipBitmap(selected, 1);
				leftEyeItem.setAlpha(alphas[index]);
				rightEyeItem.setAlpha(alphas[index]);
			}
				
		}
		catch(Exception e){
			e.printStackTrace();
			success = false;
		}
		return success;
	}
	
	
	/**
	 * Saves the current photo matrix and maps the face points through it.
	 */
	public void saveTransform(){
		// Also ends any selection. It needs facePoints already filled, as initFromLandmarks does
		// before calling it.
		try{
			ready = false;
			dragEnabled = false;
			currentMode = -1;
			// A copy, so later changes to the view's matrix do not alter the stored one.
			savedMatrix = new Matrix(view.getPhotoMatrix());
			touchState = 0;
			savedMatrix.mapPoints(facePoints);			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Ends the selection like saveTransform, but leaves the matrix and face points alone.
	 */
	public void clearSelection(){
		try{
			ready = false;
			dragEnabled = false;
			currentMode = -1;
			touchState = 0;	
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Ends the current selection and, when confirmed, hands the photo to the native side.
	 */
	public void applyChanges(boolean confirm){
		// confirm is passed on as discard: confirming keeps the new item and drops the backup,
		// while cancelling restores the backup.
		try{					
			if (currentMode != -1){
				restoreBackup(confirm);
			}
						
			if (confirm){
				// Only on confirm is the photo passed to Helpers.nativeSetPhoto with 2.
				Helpers.nativeSetPhoto(view.photo, 2);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * For cancel previous item selecting. Restore the item in effect.
	 * @param discard Whether to drop the backup instead of restoring it.
	 */
	public void restoreBackup(boolean discard){
		// Restoring a main-pair slot reloads its image from backupPath, because the replaced
		// bitmap was already recycled. If backupPath is null, the slot is left empty.
		try{
			if (discard){
				backupLeft.clear();
				backupRight.clear();
			}
			else if (currentMode != 6){	// mode 6 (enlarge) has no slot to restore
				int index = getEyeId(currentMode);				
				itemIds[index] = backupValues[0];
				itemFlags[index] = backupValues[1];
				alphas[index] = backupValues[2];
				itemPaths[index] = backupPath;
				
				if (currentMode == 4){
					secondLeftItem.restoreFrom(backupLeft);
					secondRightItem.restoreFrom(backupRight);
				}
				else if (currentMode == 5){
					thirdLeftItem.restoreFrom(backupLeft);
					thirdRightItem.restoreFrom(backupRight);
				}
				else {
					leftEyeItem.restoreFrom(backupLeft);
					rightEyeItem.restoreFrom(backupRight);
					if(bitmaps[index] != null){
						bitmaps[index].recycle();
						flippedBitmaps[index].recycle();
					}
					
					bitmaps[index] = null;
					flippedBitmaps[index] = null;
					if (backupPath != null){
						bitmaps[index] = ResMgr.getBitmapPath(backupPath, densityClass);
						flippedBitmaps[index] = BitmapHelper.getFlipBitmap(bitmaps[index], 1);
					}
				}
			}
						
			// Runs on both branches: the selection always ends and all six items are deselected.
			currentMode = -1;
			dragEnabled = false;
			leftEyeItem.setSelected(false);
			rightEyeItem.setSelected(false);
			thirdLeftItem.setSelected(false);
			thirdRightItem.setSelected(false);
			secondLeftItem.setSelected(false);
			secondRightItem.setSelected(false);
			view.invalidate();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Thumb index 0 means "no item": the path is cleared, the id is set to 0 and the pair is
	 * emptied or the slot freed. Any other thumb is recorded and loaded through loadItem. Alpha is
	 * left unchanged.
	 */
	public void applyItem(MakeupStudio.ThumbItem item){
		try{
			int index = getEyeId(currentMode);
			if (item.index == 0){
				itemPaths[index] = null;
				itemIds[index] = 0;
				
				if (currentMode == 4){
					secondLeftItem.clear();
					secondRightItem.clear();
				}
				else if (currentMode == 5){
					thirdLeftItem.clear();
					thirdRightItem.clear();
				}			
				else {
					if(bitmaps[index] != null){
						bitmaps[index].recycle();
						flippedBitmaps[index].recycle();
					}
					
					bitmaps[index] = null;
					flippedBitmaps[index] = null;
				}			
			}
			else{
				itemPaths[index] = item.resPath;
				itemIds[index] = item.index;
				loadItem(item.resPath);	
			}
			view.invalidate();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * With no mode, only dragEnabled changes. Mode 6 falls through to the main pair.
	 */
	public void setItemVisible(boolean status){
		dragEnabled = status;
		if (currentMode == 4){
			secondLeftItem.setSelected(status);
			secondRightItem.setSelected(status);
		}
		else if (currentMode == 5){
			thirdLeftItem.setSelected(status);
			thirdRightItem.setSelected(status);
		}			
		else if(currentMode != -1) {
			leftEyeItem.setSelected(status);
			rightEyeItem.setSelected(status);
		}
		view.invalidate();
	}
	
	/**
	 * Alpha control
	 */
	public void setAlpha(int channel, int percentage){
		// Mode 6 uses the slider value for loadItemAsync rather than an alpha.
		if (currentMode == 6){
			loadItemAsync(percentage);
		}
		else if (currentMode != -1) {
			int index = getEyeId(currentMode);
			// For example, 40 becomes 102. For modes 1 to 3 only the slot array is updated here.
			alphas[index] = (int) (percentage / 100.0 * 255);
			
			if (currentMode == 4){
				secondLeftItem.setAlpha(alphas[index]);
				secondRightItem.setAlpha(alphas[index]);
			}
			else if (currentMode == 5){
				thirdLeftItem.setAlpha(alphas[index]);
				thirdRightItem.setAlpha(alphas[index]);
			}
		}
		view.invalidate();
	}
	
	/**
	 * Moves every item, the backup pair included, from savedMatrix to matrix, so restoring after a
	 * pan or zoom still lands in the right place.
	 */
	public void transform(Matrix matrix){
		try{
			leftEyeItem.transform(savedMatrix, matrix);
			rightEyeItem.transform(savedMatrix, matrix);
			
			thirdLeftItem.transform(savedMatrix, matrix);
			thirdRightItem.transform(savedMatrix, matrix);
			
			secondLeftItem.transform(savedMatrix, matrix);
			secondRightItem.transform(savedMatrix, matrix);
			
			backupLeft.transform(savedMatrix, matrix);
			backupRight.transform(savedMatrix, matrix);
			
			// Face points are taken back through the inverse of the old matrix and forward through
			// the new one, then the new matrix is kept as a copy.
			Matrix invert = new Matrix();
			savedMatrix.invert(invert);
			invert.mapPoints(facePoints);
			
			matrix.mapPoints(facePoints);
			savedMatrix = new Matrix(matrix);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Empty function
	 */
	public void doNothing(int index){
	}
	
	/**
	 * Shows the loading indicator on the UI thread, calls Helpers.nativeGetPhoto on a worker
	 * thread, then hides the indicator and redraws. The result is always true.
	 */
	public void loadItemAsync(final int percentage){
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				AppUtil.showLoading(view.context);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				finishLoading(result);
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				return loadInBackground(params);
			}
			
			protected void finishLoading(Boolean success){
				super.onPostExecute(success);
				AppUtil.hideLoading();
				view.invalidate();
			}
			
			protected Boolean loadInBackground(Void...params){
				boolean success = true;
				doNothing(percentage);
				Helpers.nativeGetPhoto(view.photo, 2);
				return success;
			}
		}.execute();
	}
	
	/**
	 * Gives each item the inverse of the photo matrix, which maps view coordinates back to photo
	 * coordinates; the layer order matches draw.
	 */
	public void drawItems(Canvas canvas){
		try{
			Matrix invert = new Matrix();
			view.getPhotoMatrix().invert(invert);
			
			thirdLeftItem.drawMapped(canvas, invert);
			thirdRightItem.drawMapped(canvas, invert);

			secondLeftItem.drawMapped(canvas, invert);
			secondRightItem.drawMapped(canvas, invert);
			
			leftEyeItem.drawMapped(canvas, invert);
			rightEyeItem.drawMapped(canvas, invert);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * landmarks is a flat x,y array and must hold at least 96 entries, since indices 72 to 95 are
	 * read.
	 */
	public void initFromLandmarks(float[] landmarks){
		try{
			facePoints = new float[16];
			// Each eye block stores one landmark, the midpoint of the next two, another landmark
			// and the midpoint of the last two.
			facePoints[0] = landmarks[72];
			facePoints[1] = landmarks[73];
			facePoints[2] = (landmarks[74] + landmarks[76])/2;
			facePoints[3] = (landmarks[75] + landmarks[77])/2;
			
			facePoints[4] = landmarks[78];
			facePoints[5] = landmarks[79];
			facePoints[6] = (landmarks[80] + landmarks[82])/2;
			facePoints[7] = (landmarks[81] + landmarks[83])/2;
			
			facePoints[8] = landmarks[84];
			facePoints[9] = landmarks[85];
			facePoints[10] = (landmarks[86] + landmarks[88])/2;
			facePoints[11] = (landmarks[87] + landmarks[89])/2;
			
			facePoints[12] = landmarks[90];
			facePoints[13] = landmarks[91];
			facePoints[14] = (landmarks[92] + landmarks[94])/2;
			facePoints[15] = (landmarks[93] + landmarks[95])/2;
			
			// Compares the horizontal gap between points 0 and 2: 150 px gives class 2, and 250 px
			// gives class 1.
			densityClass = (Math.abs(facePoints[4] - facePoints[0]) < 200) ? 2 : 1;
			
			// The third item is centred between points 1 and 3. Its half-height is the distance to
			// landmark 37 and its half-width 1.5 times that, so a half-height of 40 gives a
			// rectangle 120 wide and 80 tall.
			float cx = (facePoints[2] + facePoints[6])/2;
			float cy = (facePoints[3] + facePoints[7])/2;
			
			float hr = AppUtil.spacing(cx, cy, landmarks[74], landmarks[75]);
			float wr = 1.5f * hr;
			
			RectF faceRect = new RectF(cx - wr, cy - hr, cx + wr, cy + hr);
			view.getPhotoMatrix().mapRect(faceRect);
			thirdLeftItem.setBounds(faceRect.left, faceRect.top, faceRect.right, faceRect.bottom);

			cx = (facePoints[10] + facePoints[14])/2;
			cy = (facePoints[11] + facePoints[15])/2;
			
			hr = AppUtil.spacing(cx, cy, landmarks[86], landmarks[87]);
			wr = 1.5f * hr;
			
			faceRect = new RectF(cx - wr, cy - hr, cx + wr, cy + hr);
			view.getPhotoMatrix().mapRect(faceRect);			
			thirdRightItem.setBounds(faceRect.left, faceRect.top, faceRect.right, faceRect.bottom);
			
			// Stores the photo matrix and moves facePoints into view coordinates, which fitItems
			// later expects.
			saveTransform();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The left item takes the touch first. The right item only joins when the left is not scaling
	 * or rotating, so a handle grab changes one side while a plain drag moves both.
	 */
	public void startDrag(float x, float y){
		try{
			if (!dragEnabled)
				return;
			
			if (currentMode == 5){
				thirdLeftItem.touchDown(x, y);
				if (!thirdLeftItem.isScaling() && !thirdLeftItem.isRotating()){
					thirdRightItem.touchDown(x, y);
				}
			}
			else if (currentMode == 4){
				secondLeftItem.touchDown(x, y);
				if (!secondLeftItem.isScaling() && !secondLeftItem.isRotating()){
					secondRightItem.touchDown(x, y);
				}
			}			
			else {
				if(currentMode != -1){
					leftEyeItem.touchDown(x, y);
					if (!leftEyeItem.isScaling() && !leftEyeItem.isRotating()){
						rightEyeItem.touchDown(x, y);
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Ignored unless exactly one finger is down.
	 */
	public void moveDrag(float x, float y){
		try{
			if (touchState != 1) 
				return;
			
			if (currentMode == 5){
				thirdLeftItem.touchMove(x, y);
				thirdRightItem.touchMove(x, y);
			}
			else if (currentMode == 4){
				secondLeftItem.touchMove(x, y);
				secondRightItem.touchMove(x, y);
			}			
			else if(currentMode != -1){
				leftEyeItem.touchMove(x, y);
				rightEyeItem.touchMove(x, y);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	public void endDrag(){
		try{
			if (currentMode == 5){
				thirdLeftItem.touchUp();
				thirdRightItem.touchUp();
			}
			else if (currentMode == 4){
				secondLeftItem.touchUp();
				secondRightItem.touchUp();
			}			
			else if(currentMode != -1){
				leftEyeItem.touchUp();
				rightEyeItem.touchUp();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
			
	public void onTouchEvent(MotionEvent event){
		try{
			// ACTION_MASK strips the pointer index. ACTION_POINTER_UP is not handled, so state
			// stays 2 until ACTION_UP.
			switch (event.getAction() & MotionEvent.ACTION_MASK){
			case MotionEvent.ACTION_DOWN:
				touchDown.set(event.getX(), event.getY());
				startDrag(event.getX(), event.getY());
				// Set after startDrag; startDrag does not read touchState.
				touchState = 1;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				touchState = 2;
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchState != 1)
					return;
				moveDrag(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP:
				endDrag();
				touchState = 0;
				break;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Maps modes to slots: 5 to 0, 4 to 1, 1 to 2, 3 to 3 and 2 to 4. Any other mode gives -1, so
	 * slots 5 to 9 are never reached.
	 */
	public static int getEyeId(int mode) {
		int index = -1;
		
		if (mode == 5){
			index = 0;
		}
		else if (mode == 4){
			index = 1;
		}
		else if (mode == 1){
			index = 2;
		}
		else if (mode == 3){
			index = 3;
		}
		else if (mode == 2){
			index = 4;
		}
		return index;
	}
}
