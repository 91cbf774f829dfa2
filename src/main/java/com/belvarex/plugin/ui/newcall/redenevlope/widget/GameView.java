package com.belvarex.plugin.ui.newcall.redenevlope.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shake pad: a red envelope that the phone's movement throws about. A shake (acceleration well above gravity) starts
 * with onSharked; once the phone has been still for SHAKE_END_MS it ends with onSharkedFinish. Until
 * setSharkFinished(false), a further shake only reaches onSharked, once, so that the screen can re-arm the pad.
 */
public class GameView extends View implements SensorEventListener {

	public interface onSharkedListener {
		void onSharked();

		void onSharkedFinish();
	}

	/** Acceleration beyond gravity, in m/s², that counts as shaking. */
	static final float SHAKE_ACCEL = 6f;
	static final long SHAKE_END_MS = 600;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF envelope = new RectF();
	private onSharkedListener listener;
	private boolean finished, shaking, told;
	private long lastShake;
	private float offsetX, offsetY;
	private final Runnable checkEnd = new Runnable() {
		@Override
		public void run() {
			if (shaking && SystemClock.uptimeMillis() - lastShake >= SHAKE_END_MS) {
				shaking = false;
				finished = true;
				offsetX = offsetY = 0;
				invalidate();
				if (listener != null) listener.onSharkedFinish();
			} else if (shaking) postDelayed(this, SHAKE_END_MS);
		}
	};

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.rgb(0xd8, 0x3a, 0x2e));
	}

	public void setMonSharkedListener(onSharkedListener l) {
		listener = l;
	}

	public void setSharkFinished(boolean finished) {
		this.finished = finished;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		Sensor s = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (s != null) sm.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onDetachedFromWindow() {
		SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		if (sm != null) sm.unregisterListener(this);
		removeCallbacks(checkEnd);
		super.onDetachedFromWindow();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		if (Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH < SHAKE_ACCEL) return;
		if (finished) {
			if (!told && listener != null) listener.onSharked();
			told = true;
			return;
		}
		told = false;
		lastShake = SystemClock.uptimeMillis();
		offsetX = Math.max(-1, Math.min(1, -x / 20));
		offsetY = Math.max(-1, Math.min(1, y / 20));
		invalidate();
		if (!shaking) {
			shaking = true;
			if (listener != null) listener.onSharked();
			postDelayed(checkEnd, SHAKE_END_MS);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth() / 4f, h = w * 1.3f;
		float cx = getWidth() / 2f + offsetX * w, cy = getHeight() / 2f + offsetY * w;
		envelope.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
		canvas.drawRoundRect(envelope, w / 10, w / 10, paint);
	}
}
