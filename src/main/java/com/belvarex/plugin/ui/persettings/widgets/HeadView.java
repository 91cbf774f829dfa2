package com.belvarex.plugin.ui.persettings.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/** Round head picture loaded through Volley; it can tell a listener when a network bitmap has arrived. */
public class HeadView extends NetworkImageView {

	public interface onBitmapResponse {
		void onResponse(Bitmap b);
	}

	private final Path circle = new Path();
	private onBitmapResponse onBitmap;

	public HeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmOnBitmapResponse(onBitmapResponse l) {
		onBitmap = l;
	}

	/** Volley hands a loaded picture in here; default and error pictures come as resources. */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		if (bm != null && onBitmap != null) onBitmap.onResponse(bm);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		circle.reset();
		circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		int save = canvas.save();
		canvas.clipPath(circle);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
