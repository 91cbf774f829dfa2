/*
 * Draws 24 rotated ribbon images around a point near the upper part of the screen and scatters
 * them when startAni is called. initData loads eight "caidai_N" drawables, builds the flakes from
 * them and sets up a one-second accelerating animator from 0 to 10. At four stages of that
 * animator, new random positions and angles are written into the flakes and the view is redrawn.
 * onDraw only reads those values.
 */
package com.belvarex.plugin.ui.newcall.redenevlope;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.belvarex.plugin.utils.Common;

import java.util.ArrayList;

public class View_flake extends View {

	private Bitmap[] bs;
	private ArrayList<Flake> flases = new ArrayList<Flake>();
	private ValueAnimator va;
	private Matrix m = new Matrix();

	/**
	 * The device pixel size from Common.getDevicePix: index 0 is the width and index 1 the height,
	 * as used below.
	 */
	private int[] wh;

	public View_flake(Context context) {
		super(context);
		initData(context);
	}

	public View_flake(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData(context);

	}

	public View_flake(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initData(context);
	}

	private void initData(Context context) {
		wh = Common.getDevicePix(context);
		bs = new Bitmap[8];
		for (int i = 0; i < bs.length; i++) {
			bs[i] = BitmapFactory.decodeResource(getResources(), getResources()
					.getIdentifier("caidai_" + (i + 1), "drawable",
							context.getPackageName()));
		}
		// Flake i uses bitmap i % 8, so each of the eight images appears three times.
		for (int i = 0; i < 24; i++) {
			Flake f = new Flake(bs[i % 8]);
			flases.add(f);
		}

		va = ObjectAnimator.ofFloat(new float[] { 0, 10 });
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				// The animated value is truncated, and updates arrive once per frame. A stage can
				// therefore fire on several consecutive frames or be skipped, and stage 10 fires
				// only when the final value is reached.
				switch ((int) value) {
				case 1:
				case 4:
				case 7:
				case 10:
					randomPosition((int) value);
					invalidate();
					break;
				}
			}
		});
		va.setInterpolator(new AccelerateInterpolator());
		va.setDuration(1000);
	}

	private void randomPosition(float per) {
		for (int i = 0; i < flases.size(); i++) {
			// The x offset is random in [0, per/10 × width). Values at or below half the width
			// become width/2 − x. For example, with width 1080 and per 4, every x is at most 432
			// and becomes 540 − x. The y offset also takes its range from the width but is folded
			// at a quarter of the height.
			int x = (int) (Math.random() * per / 10.0 * wh[0]);
			flases.get(i).setDegree((float) (Math.random() * 90));
			flases.get(i).setX(x <= wh[0] / 2 ? wh[0] / 2 - x : x);
			int y = (int) (Math.random() * per / 10.0 * wh[0]);
			flases.get(i).setY(y <= wh[1] / 4 ? wh[1] / 4 - y : y);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		for (int i = 0; i < flases.size(); i++) {
			Flake f = flases.get(i);
			// The matrix places each image at (w/2, h/4), rotates it about the canvas origin, then
			// shifts it by the flake's offset and up by 2/5 of the height. The height uses integer
			// division: 1920 / 5 × 2 = 768.
			m.setTranslate(wh[0] / 2, wh[1] / 4);
			m.postRotate(f.getDegree());
			m.postTranslate(f.getX(), f.getY() - wh[1] / 5 * 2);
			canvas.drawBitmap(f.getPic(), m, null);
		}
	}

	/**
	 * Each call runs the one-second scatter again.
	 */
	public void startAni() {
		va.start();
	}

}
