package com.belvarex.plugin.ui.persettings.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Head-picture cropper: shows a picture under a ring of radius circle_radius whose centre is offset_y below the top,
 * in the middle across. When movable, one finger drags the picture and two fingers zoom it; getBitmap returns the
 * square of picture inside the ring.
 */
public class RingView extends ImageView {
	public int circle_radius;
	public int offset_y;
	private final Matrix matrix = new Matrix();
	private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mask = new Path();
	private boolean moveAble;
	private float lastX, lastY, lastSpan;

	public RingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		ring.setStyle(Paint.Style.STROKE);
		ring.setColor(Color.WHITE);
		ring.setStrokeWidth(3);
	}

	public void setMoveAble(boolean moveAble) {
		this.moveAble = moveAble;
	}

	public void setHeadView(Bitmap bm) {
		setImageBitmap(bm);
	}

	@Override
	public void setImageDrawable(Drawable d) {
		super.setImageDrawable(d);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/** Scales the picture to just cover the ring and centres it there. */
	private void fit() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
		float s = Math.max(2f * circle_radius / d.getIntrinsicWidth(), 2f * circle_radius / d.getIntrinsicHeight());
		if (circle_radius <= 0) s = (float) getWidth() / d.getIntrinsicWidth();
		matrix.setScale(s, s);
		matrix.postTranslate(getWidth() / 2f - s * d.getIntrinsicWidth() / 2, offset_y - s * d.getIntrinsicHeight() / 2);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (!moveAble || getDrawable() == null) return super.onTouchEvent(e);
		float x = 0, y = 0;
		int n = e.getPointerCount();
		int skip = e.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? e.getActionIndex() : -1;
		int m = skip < 0 ? n : n - 1;
		for (int i = 0; i < n; i++) {
			if (i == skip) continue;
			x += e.getX(i) / m;
			y += e.getY(i) / m;
		}
		float span = n > 1 && skip < 0 ? (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1)) : 0;
		if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
			matrix.postTranslate(x - lastX, y - lastY);
			if (n > 1 && lastSpan > 0) matrix.postScale(span / lastSpan, span / lastSpan, x, y);
			setImageMatrix(matrix);
		}
		lastX = x;
		lastY = y;
		lastSpan = span;
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (circle_radius <= 0) return;
		float cx = getWidth() / 2f;
		mask.reset();
		mask.setFillType(Path.FillType.EVEN_ODD);
		mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		mask.addCircle(cx, offset_y, circle_radius, Path.Direction.CW);
		ring.setStyle(Paint.Style.FILL);
		ring.setColor(0x99000000);
		canvas.drawPath(mask, ring);
		ring.setStyle(Paint.Style.STROKE);
		ring.setColor(Color.WHITE);
		canvas.drawCircle(cx, offset_y, circle_radius, ring);
	}

	/** The picture inside the ring, as a 2r x 2r bitmap; null when there is no picture. */
	public Bitmap getBitmap(Context ctx) {
		Drawable d = getDrawable();
		if (d == null || circle_radius <= 0) return null;
		Bitmap out = Bitmap.createBitmap(2 * circle_radius, 2 * circle_radius, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(out);
		c.translate(circle_radius - getWidth() / 2f, circle_radius - offset_y);
		c.concat(matrix);
		d.draw(c);
		return out;
	}
}
