package com.belvarex.plugin.ui.newcall.redenevlope.widget;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shake detector of the red-envelope shake screen: a shake (acceleration well past gravity) calls
 * onSharked once; when the phone has been still for QUIET_MS, onSharkedFinish follows, and further
 * shakes are ignored until setSharkFinished(false).
 */
public class GameView extends View implements SensorEventListener {
	private static final float SHAKE_THRESHOLD = 2 * SensorManager.GRAVITY_EARTH;
	private static final long QUIET_MS = 500;

	public interface onSharkedListener {
		void onSharked();

		void onSharkedFinish();
	}

	private onSharkedListener listener;
	private boolean sharkFinished = false;
	private boolean sharking = false;
	private long lastShake;

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMonSharkedListener(onSharkedListener listener) {
		this.listener = listener;
	}

	public void setSharkFinished(boolean finished) {
		sharkFinished = finished;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onDetachedFromWindow() {
		((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		long now = SystemClock.uptimeMillis();
		if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD) {
			lastShake = now;
			if (!sharking && !sharkFinished) {
				sharking = true;
				if (listener != null) {
					listener.onSharked();
				}
			}
		} else if (sharking && now - lastShake > QUIET_MS) {
			sharking = false;
			sharkFinished = true;
			if (listener != null) {
				listener.onSharkedFinish();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
