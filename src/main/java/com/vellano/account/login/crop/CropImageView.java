/*
 * A FrameLayout that fits an image child into a padded area on its first layout, stretches a
 * highlight child over the whole view, and keeps a crop rectangle in view coordinates that the
 * user can drag or resize by its corners. setImage and setHightlightView must run before the first
 * layout, because onLayout reads the image size and passes the crop rectangle to the highlight
 * view; the highlight view also supplies the corner hit tests and the minimum frame size. A
 * touch-down picks a corner, and each move then resizes from that corner or, with no corner held,
 * translates the frame. saveCrop maps the rectangle back to bitmap pixels and writes the result
 * out.
 */
package com.vellano.account.login.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vellano.account.login.AccountManager;
import com.vellano.account.login.api.AccountLogin;
import com.dalneno.executor.DeviceInfo;

public class CropImageView extends FrameLayout {

	private ImageView imageView;
	private HighlightView highlightView;
	private int imageWidth;
	private int imageHeight;
	/**
	 * The image is placed and the crop rectangle initialised only on the first pass, so later
	 * layouts keep the user's frame.
	 */
	private boolean firstLayout = true;
	private float aspectRatio;
	/**
	 * Previous touch point; every move works on the delta from it.
	 */
	private float lastX, lastY;
	private boolean enabled = true;
	private boolean moved = false;
	private boolean touchUp = false;
	//裁剪区域x/y比例 >1为宽大于高，<1为高大于宽 
	private float editZoneXYRate = 1.0f;
	// 裁剪区域的坐标、长宽
	private RectF cropRect = new RectF();
	private int cropCount = 0;
	//打破宽高比
	private boolean diyEditFrame = false;

	private boolean dragging = false;
	private boolean dragTopLeft = false;
	private boolean dragTopRight = false;
	private boolean dragBottomRight = false;
	private boolean dragBottomLeft = false;
	/**
	 * Gap in pixels kept on each side of the fitted image.
	 */
	private int padding = 10;
	/**
	 * Minimum side of the crop rectangle while resizing; replaced by the highlight view's value in
	 * setHightlightView.
	 */
	private int touchSize = 50;
	public CropImageView(Context context) {
		super(context);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(ImageView imageView, int width, int height) {
		this.setBackgroundColor(0xff000000);
		this.imageView = imageView;
		this.imageWidth = width;
		this.imageHeight = height;
		// Width over height of the bitmap, e.g. 2000x1000 gives 2.0; layoutImage and the ratio
		// checks depend on it.
		aspectRatio = (float) imageWidth / imageHeight;
	}
	
	public void setHightlightView(HighlightView view)
	{
		this.highlightView = view;
		this.touchSize = view.getTouchSize();
	}

	public void setEditZoneXYRate(float editZoneXYRate) {
		this.editZoneXYRate = editZoneXYRate;
	}
	

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int len = this.getChildCount();
		for (int i = 0; i < len; i++) {
			View child = getChildAt(i);
			// Every child must carry CropLayoutParams, because positions come from its x and y.
			CropLayoutParams lp = (CropLayoutParams) child.getLayoutParams();
			if (child == highlightView)
			{
				lp.x = 0;
				lp.y = 0;
				lp.width = r - l;
				lp.height = b-t;
			}
			// Only the first pass positions the image, and the highlight view must already be set
			// here.
			if (child == imageView && firstLayout) {
				layoutImage(lp, l, t, r, b);
				firstLayout = false;
				updateCropRect(lp);
				highlightView.setHightlightFrameRect(cropRect);
				Log.e("kai", "布局=h"+lp.height+" w="+lp.width);
			}
			child.layout(lp.x, lp.y, lp.x + lp.width, lp.y + lp.height);
		}
		this.invalidate();
	}

	/**
	 * Builds the largest centred rectangle of ratio editZoneXYRate inside the laid-out image, or
	 * the whole image when diyEditFrame is set. For an image laid out at 600x400 with a rate of
	 * 1.0, the else branch gives a 400x400 frame starting 100 px right of lp.x.
	 */
	private void updateCropRect(CropLayoutParams lp) {
		float imageXYRate = lp.width * 1.0f / lp.height;
		if(diyEditFrame){
			cropRect.set(lp.x, lp.y, lp.x + lp.width, lp.y
					+ lp.height);
		}else{
			if (editZoneXYRate > imageXYRate) {
				float w = lp.width;
				float h = lp.width / editZoneXYRate;
				float y = (lp.height - h) / 2 + lp.y;
				cropRect.set(lp.x, y, lp.x + w, y + h);
			} else {
				float h = lp.height;
				float w = h * editZoneXYRate;
				float x = (lp.width - w) / 2 + lp.x;
				cropRect.set(x, lp.y, x + w, lp.y + h);
			}
		}
	}

	/**
	 * Fits the image into the view minus padding, matching width when the image is relatively
	 * wider and height otherwise, and scaling down only when the image exceeds the area. In a
	 * 1080x1600 view the area is 1060x1580; a 2000x1000 image (ratio 2.0 > 0.67) becomes 1060x530
	 * at x=10, y=(1580-530)/2+10=535.
	 */
	private void layoutImage(CropLayoutParams lp, int l, int top, int r, int b) {
		int width = r - l - padding * 2;
		int height = b - top - padding * 2;
		float lpXYRate = width * 1.0f / height;
		if (aspectRatio > lpXYRate) {
			Log.e("kai", "以宽为准");
			if (imageWidth > width) {
				Log.e("kai", "缩放");
				// scale image to width and calc height
				int _imageWidth = imageWidth;
				lp.x = 0 + padding;
				lp.width = width;
				lp.height = (int) (lp.width / aspectRatio);
				lp.y = (height - lp.height) / 2 + padding;
			} else {
				Log.e("kai", "不缩放");
				lp.x = (width - imageWidth) / 2 + padding;
				lp.width = imageWidth;
				lp.height = imageView.getHeight();
				lp.y = (height - imageView.getHeight()) / 2 + padding;
			}
		} else {
			Log.e("kai", "以高为准");
			if (imageHeight > height) {
				Log.e("kai", "缩放");
				// scale image to height and calc width
				int _imageHeight = imageHeight;
				lp.y = 0 + padding;
				lp.height = height;
				lp.width = (int) (lp.height * aspectRatio);
				lp.x = (width - lp.width) / 2 + padding;
			} else {
				lp.x = (width - imageWidth) / 2 + padding;
				lp.width = imageWidth;
				lp.height = imageHeight;
				lp.y = (height - imageHeight) / 2 + padding;
				Log.e("kai", "不缩放");
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchUp = false;
			moved = false;
			lastX = x;
			lastY = y;
			selectHandle(x, y);
			break;
		case MotionEvent.ACTION_UP:
			touchUp = true;
			break;
		case MotionEvent.ACTION_MOVE:
			CropLayoutParams ilp = (CropLayoutParams) imageView
					.getLayoutParams();
			// resizeCrop returns false only when no corner was hit, and then the frame is moved
			// instead; a rejected corner move returns true, so that event changes nothing.
			if (!resizeCrop(x, y))
				moveCrop(x, y);
			// Updated after every move so that deltas are measured per event, not from the
			// touch-down.
			lastX = x;
			lastY = y;
			break;
		}

		return true;
	}
	
	/**
	 * Frees the frame from the fixed ratio; highlightView must already be set.
	 */
	public void setDiyEditFrame(boolean diyEditFrame) {
		this.diyEditFrame = diyEditFrame;
		highlightView.setAllowResize(true);
	}
	
	/**
	 * Clears all corner flags, then tests the corners in a fixed order so that at most one is set;
	 * a touch away from all corners leaves the frame to be moved.
	 */
	private void selectHandle(float x, float y) {
		dragTopLeft = false;
		dragTopRight = false;
		dragBottomRight = false;
		dragBottomLeft = false;
		dragging = false;
		if (highlightView.hitTopLeft(x, y)) {
			dragTopLeft = true;
			dragging = true;
		} else if (highlightView.hitTopRight(x, y)) {
			dragTopRight = true;
			dragging = true;
		} else if (highlightView.hitBottomRight(x, y)) {
			dragBottomRight = true;
			dragging = true;
		} else if (highlightView.hitBottomLeft(x, y)) {
			dragBottomLeft = true;
			dragging = true;

		}
	}

	/**
	 * Turns the touch point into a delta from lastX and lastY. In fixed-ratio mode it first
	 * derives x from y, clamps each axis to the image bounds and to a minimum side of touchSize,
	 * then keeps the smaller of the two permitted moves so the ratio holds. For top-left at rate 1
	 * with a delta of (5, 8): x becomes 8, and with no clamping y = x = 8, so left and top both
	 * grow by 8.
	 */
	private boolean resizeCrop(float x, float y) {
		boolean resized = false;
		CropLayoutParams lp = (CropLayoutParams) imageView.getLayoutParams();
		x -= lastX;
		y -= lastY;

		if (dragTopLeft) {
			// In fixed-ratio mode, a delta that does not point along this corner's diagonal is
			// dropped for the whole event.
			if(!isValidMove(x, y))
				return true;
			if (!diyEditFrame) {
				x = editZoneXYRate * y;
			}
			float destX = cropRect.left + x;
			float destY = cropRect.top + y;
			if (destX < lp.x) {
				x = lp.x - cropRect.left;
			} else if (destX > cropRect.right - touchSize) {
				x = cropRect.right - touchSize - cropRect.left;
			}
			if (destY < lp.y) {
				y = lp.y - cropRect.top;
			} else if (destY > cropRect.bottom - touchSize) {
				y = cropRect.bottom - touchSize - cropRect.top;
			}
			if (diyEditFrame) {
			} else {
				// Whichever axis the clamps shrank more decides the move, so neither bound is
				// overshot when the other axis is recomputed.
				if (Math.abs(x) > Math.abs(y) * editZoneXYRate) {
					x = editZoneXYRate * y;
				} else {
					y = x / editZoneXYRate;
				}
			}
			cropRect.left += x;
			cropRect.top += y;
			resized = true;
		}
		if (dragTopRight) {
			if(!isValidMove(x, y)){
				Log.e("kai", "无效");
				return true;
			}
			else
			{
				isValidMove(x, y);
				Log.e("kai", "有效");
			}
			if (!diyEditFrame) {
				// Top-right and bottom-left move along the opposite diagonal, so x takes the
				// negated y here and in the bottom-left branch.
				x = -y * editZoneXYRate;
			}
			float destX = cropRect.right + x;
			float destY = cropRect.top + y;
			if (destX > lp.x + lp.width) {
				x = lp.x + lp.width - cropRect.right;
			} else if (destX < cropRect.left + touchSize) {
				x = cropRect.left + touchSize - cropRect.right;
			}
			if (destY < lp.y) {
				y = lp.y - cropRect.top;
			} else if (destY > cropRect.bottom - touchSize) {
				y = cropRect.bottom - touchSize - cropRect.top;
			}
			if (diyEditFrame) {
			} else {
				if (Math.abs(x) > Math.abs(y) * editZoneXYRate) {
					x = -y * editZoneXYRate;
				} else {
					y = -x / editZoneXYRate;
				}
			}
			cropRect.right += x;
			cropRect.top += y;
			resized = true;
		}
		if (dragBottomRight) {
			if(!isValidMove(x, y)){
				Log.e("kai", "无效");
				return true;
			}
			else
			{
				isValidMove(x, y);
				Log.e("kai", "有效");
			}
			if (!diyEditFrame) {
				x = editZoneXYRate * y;
			}
			float destX = cropRect.right + x;
			float destY = cropRect.bottom + y;
			if (destX > lp.x + lp.width) {
				x = lp.x + lp.width - cropRect.right;
			} else if (destX < cropRect.left + touchSize) {
				x = cropRect.left + touchSize - cropRect.right;
			}
			if (destY > lp.y + lp.height) {
				y = lp.y + lp.height - cropRect.bottom;
			} else if (destY < cropRect.top + touchSize) {
				y = cropRect.top + touchSize - cropRect.bottom;
			}
			if (diyEditFrame) {
			} else {
				if (Math.abs(x) > Math.abs(y) * editZoneXYRate) {
					x = editZoneXYRate * y;
				} else {
					y = x / editZoneXYRate;
				}
			}
			cropRect.right += x;
			cropRect.bottom += y;
			resized = true;
		}
		if (dragBottomLeft) {
			if(!isValidMove(x, y)){
				Log.e("kai", "无效");
				return true;
			}
			else
			{
				isValidMove(x, y);
				Log.e("kai", "有效");
			}
			if (!diyEditFrame) {
				x = -y * editZoneXYRate;
			}
			float destX = cropRect.left + x;
			float destY = cropRect.bottom + y;
			if (destX < lp.x) {
				x = lp.x - cropRect.left;
			} else if (destX > cropRect.right - touchSize) {
				x = cropRect.right - touchSize - cropRect.left;
			}
			if (destY > lp.y + lp.height) {
				y = lp.y + lp.height - cropRect.bottom;
			} else if (destY < cropRect.top + touchSize) {
				y = cropRect.top + touchSize - cropRect.bottom;
			}
			if (diyEditFrame) {
			} else {
				if (Math.abs(x) > Math.abs(y) * editZoneXYRate) {
					x = -y * editZoneXYRate;
				} else {
					y = -x / editZoneXYRate;
				}
			}
			cropRect.left += x;
			cropRect.bottom += y;
			resized = true;
		}
		if (resized) {
			highlightView.invalidate();
		}
		return resized;
	}

	/**
	 * Public, and reads the current corner flags. Outside diyEditFrame the delta must share signs
	 * for top-left and bottom-right and have opposite signs for the other two corners. A zero
	 * component fails any corner check, e.g. (3, 0) on top-left gives false, while (3, -2) on
	 * top-right gives true.
	 */
	public boolean isValidMove(float x, float y) {
		if(diyEditFrame)
			return true;
		if(dragTopLeft)
		{
			if(x>0&&y>0||y<0&&x<0)
				return true;
			else
				return false;
		}
		else if(dragBottomRight)
		{
			if(x>0&&y>0||y<0&&x<0)
				return true;
			else
				return false;
		}
		else if(dragTopRight)
		{
			if(x>0&&y<0||x<0&&y>0)
				return true;
			else
				return false;
		}
		else if(dragBottomLeft)
		{
			if(x>0&&y<0||x<0&&y>0)
				return true;
			else
				return false;
		}
		
		return true;
	}
	
	/**
	 * Shifts the whole frame by the event delta, cut short at the image edges; e.g. with right at
	 * 590, the image edge at 600 and deltaX 25, it moves by 10. Always returns true.
	 */
	private boolean moveCrop(float x, float y) {
		CropLayoutParams lp = (CropLayoutParams) imageView.getLayoutParams();

		float deltaX = x - lastX;
		float deltaY = y - lastY;
		if (deltaX > 0) {
			if (cropRect.right + deltaX >= lp.x + lp.width) {
				deltaX = lp.x + lp.width - cropRect.right;
			}
		} else {
			if (cropRect.left + deltaX < lp.x) {
				deltaX = lp.x - cropRect.left;
			}
		}
		if (deltaY > 0) {
			if (cropRect.bottom + deltaY >= lp.y + lp.height) {
				deltaY = lp.y + lp.height - cropRect.bottom;
			}
		} else {
			if (cropRect.top + deltaY < lp.y) {
				deltaY = lp.y - cropRect.top;
			}
		}

		cropRect.left += deltaX;
		cropRect.right += deltaX;

		cropRect.bottom += deltaY;
		cropRect.top += deltaY;

		highlightView.invalidate();
		return true;
	}

	/**
	 * ratio is displayed width over bitmap width, e.g. 1060/2000=0.53, so a frame 100 px inside
	 * the image's left edge starts at bitmap column 188. The dest values select the source region,
	 * and the background values place it in an output sized to the frame divided by ratio. The
	 * output is filled white first, so any part of the frame outside the image stays white.
	 */
	public void saveCrop() {
		try {
			CropLayoutParams lp = (CropLayoutParams) imageView
					.getLayoutParams();
			float ratio = lp.width * 1.0f / imageWidth;
			int destX = 0;
			int destY = 0;
			int destWidth = 0;
			int destHeight = 0;
			int backgroundX = 0;
			int backgroundY = 0;
			int backgroundWidth = 0;
			int backgroundHeight = 0;
			
			// When the frame starts at or left of the image, the source begins at column 0 and the
			// target is shifted right by the gap instead.
			if(lp.x>=cropRect.left)
				destX = 0;
			else
				destX = (int) ((cropRect.left - lp.x)/ratio);
			
			if(lp.y<=cropRect.top)
				destY = (int) ((cropRect.top - lp.y) /ratio);
			else
				destY = 0;
			
			if(lp.width<=cropRect.width())
				destWidth = imageWidth;
			else
				destWidth = Math.min(imageWidth, (int) (cropRect.width()/ratio));
			
			destHeight = Math.min(imageHeight, (int) (cropRect.height()/ratio));
			
			if(lp.x>=cropRect.left)
			{
				backgroundX = (int) ((lp.x - cropRect.left) / ratio);
				backgroundWidth = (int) (lp.width / ratio);
			}
			else
			{
				backgroundX = 0;
				backgroundWidth = (int) (cropRect.width() / ratio);
			}
				
			backgroundY = 0;
			backgroundHeight = (int) (cropRect.height() / ratio);
			
			Bitmap resource = CropActivity.bitmap;
			
			CropActivity.bitmap = Bitmap.createBitmap(
					(int) (cropRect.width() / ratio),
					(int) (cropRect.height() / ratio), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(CropActivity.bitmap);
			canvas.drawColor(0xffffffff);
			canvas.drawBitmap(resource, new Rect(destX, destY, destX
					+ destWidth, destY + destHeight), new RectF(backgroundX,
					backgroundY, backgroundX + backgroundWidth, backgroundY
							+ backgroundHeight), null);
			// The data directory is created before the save so the target folder can be written.
			AccountLogin.createDataDir();
			DeviceInfo
					.saveBitmap(AccountManager.accountDir, "personal_head_img_custom.png", CropActivity.bitmap);

			// Both the source and the cropped bitmap are recycled after saving;
			// CropActivity.bitmap then holds a recycled bitmap that must not be drawn.
			resource.recycle();
			CropActivity.bitmap.recycle();
			System.gc();
			cropCount = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Adds absolute x and y offsets, which onLayout uses to place each child inside the
	 * FrameLayout.
	 */
	public static class CropLayoutParams extends LayoutParams {
		public int x;
		public int y;

		public CropLayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
