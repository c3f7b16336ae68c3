package com.vellano.account.login.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * 裁剪框：框外变暗，画出边框；允许缩放时四角画出拖动把手。
 */
public class HighlightView extends View {
	private RectF frame = new RectF();
	private final Paint dimPaint = new Paint();
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final int touchSize;
	private boolean allowResize;

	public HighlightView(Context context) {
		super(context);
		touchSize = (int) (24 * context.getResources().getDisplayMetrics().density);
		dimPaint.setColor(0x99000000);
		framePaint.setColor(Color.WHITE);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
	}

	public int getTouchSize() {
		return touchSize;
	}

	public void setHightlightFrameRect(RectF rect) {
		frame = rect;
		invalidate();
	}

	public void setAllowResize(boolean allowResize) {
		this.allowResize = allowResize;
		invalidate();
	}

	public boolean hitTopLeft(float x, float y) {
		return hit(frame.left, frame.top, x, y);
	}

	public boolean hitTopRight(float x, float y) {
		return hit(frame.right, frame.top, x, y);
	}

	public boolean hitBottomRight(float x, float y) {
		return hit(frame.right, frame.bottom, x, y);
	}

	public boolean hitBottomLeft(float x, float y) {
		return hit(frame.left, frame.bottom, x, y);
	}

	private boolean hit(float cx, float cy, float x, float y) {
		return Math.abs(x - cx) <= touchSize && Math.abs(y - cy) <= touchSize;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		path.reset();
		path.setFillType(Path.FillType.EVEN_ODD);
		path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		path.addRect(frame, Path.Direction.CW);
		canvas.drawPath(path, dimPaint);
		canvas.drawRect(frame, framePaint);
		if (allowResize) {
			float r = touchSize / 3f;
			canvas.drawCircle(frame.left, frame.top, r, framePaint);
			canvas.drawCircle(frame.right, frame.top, r, framePaint);
			canvas.drawCircle(frame.right, frame.bottom, r, framePaint);
			canvas.drawCircle(frame.left, frame.bottom, r, framePaint);
		}
	}
}
