package com.belvarex.plugin.ui.gesture.widgets;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

/**
 * 3x3 gesture pad. The points are numbered 0 to 8 row by row; a drawn gesture is the string of the points it passed
 * through in order (e.g. "0124"), handed to the listener when the finger lifts. The drawing stays until reset,
 * clearPassword or markError.
 */
public class LocusPassWordView extends View {

	public interface OnCompleteListener {
		void onComplete(String password);
	}

	/** How long an error is shown before the pad clears itself. */
	static final int ERROR_SHOW_MS = 1000;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<Integer> path = new ArrayList<Integer>();
	private OnCompleteListener listener;
	private String cannotTouchStr;
	private boolean touchable = true, error, drawing;
	private float fingerX, fingerY;
	private final Runnable clearAfterError = new Runnable() {
		@Override
		public void run() {
			clearPassword();
		}
	};

	public LocusPassWordView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCompleteListener(OnCompleteListener l) {
		listener = l;
	}

	/** Message shown when the pad is touched while disabled. */
	public void setCannotTouch_Str(String s) {
		cannotTouchStr = s;
	}

	public void enableTouch() {
		touchable = true;
	}

	public void disableTouch() {
		touchable = false;
	}

	/** Clears the drawing. */
	public void reset() {
		removeCallbacks(clearAfterError);
		path.clear();
		error = false;
		drawing = false;
		invalidate();
	}

	/** Clears the drawing and lets the user draw again. */
	public void clearPassword() {
		reset();
		enableTouch();
	}

	/** Shows the drawing as wrong, then clears it and lets the user draw again. */
	public void markError() {
		error = true;
		invalidate();
		removeCallbacks(clearAfterError);
		postDelayed(clearAfterError, ERROR_SHOW_MS);
	}

	private float cell() {
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int p) {
		return (getWidth() - 3 * cell()) / 2 + cell() * (p % 3 + 0.5f);
	}

	private float centerY(int p) {
		return (getHeight() - 3 * cell()) / 2 + cell() * (p / 3 + 0.5f);
	}

	/** The point whose circle (radius a third of the cell) holds (x, y), or -1. */
	private int pointAt(float x, float y) {
		for (int p = 0; p < 9; p++)
			if (Math.hypot(x - centerX(p), y - centerY(p)) <= cell() / 3) return p;
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchable) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && cannotTouchStr != null)
				Toast.makeText(getContext(), cannotTouchStr, Toast.LENGTH_SHORT).show();
			return true;
		}
		fingerX = event.getX();
		fingerY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			reset();
			drawing = true;
		case MotionEvent.ACTION_MOVE:
			int p = pointAt(fingerX, fingerY);
			if (drawing && p >= 0 && !path.contains(p)) path.add(p);
			break;
		case MotionEvent.ACTION_UP:
			if (drawing && !path.isEmpty() && listener != null) {
				drawing = false;
				listener.onComplete(getPassword());
			}
			drawing = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			reset();
		}
		invalidate();
		return true;
	}

	private String getPassword() {
		StringBuilder sb = new StringBuilder();
		for (int p : path) sb.append(p);
		return sb.toString();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = cell() / 3;
		int lineColor = error ? Color.RED : Color.rgb(0x1e, 0x88, 0xe5);
		paint.setStrokeWidth(r / 4);
		paint.setColor(lineColor);
		for (int i = 1; i < path.size(); i++)
			canvas.drawLine(centerX(path.get(i - 1)), centerY(path.get(i - 1)), centerX(path.get(i)), centerY(path.get(i)), paint);
		if (drawing && !path.isEmpty()) canvas.drawLine(centerX(path.get(path.size() - 1)), centerY(path.get(path.size() - 1)), fingerX, fingerY, paint);
		for (int p = 0; p < 9; p++) {
			boolean on = path.contains(p);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(on ? lineColor : Color.LTGRAY);
			canvas.drawCircle(centerX(p), centerY(p), r, paint);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(centerX(p), centerY(p), on ? r / 3 : r / 6, paint);
		}
	}

	/** Writes a picture of the drawn gesture (without the finger's trail) as PNG to pngPath. */
	public void saveToFile(String pngPath) {
		if (getWidth() <= 0 || getHeight() <= 0) return;
		Bitmap bm = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		boolean wasDrawing = drawing;
		drawing = false;
		onDraw(new Canvas(bm));
		drawing = wasDrawing;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(pngPath);
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			android.util.Log.e("LocusPassWordView", "saveToFile " + pngPath, e);
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException e) {
				// closed already
			}
		}
		bm.recycle();
	}
}
