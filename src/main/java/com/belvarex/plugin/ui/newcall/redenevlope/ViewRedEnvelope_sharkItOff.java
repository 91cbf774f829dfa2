/*
 * A surface view that draws two lines of prompt text and an icon, with the icon moved by
 * accelerometer tilt, and reports a shake to a listener. surfaceCreated sets the running flag,
 * registers for accelerometer events and starts a render thread. That thread redraws about every
 * 50 ms and, between frames, checks how far the icon has moved. Sensor callbacks write mPosX and
 * mPosY, and the render thread reads them. A large enough jump posts a message to a main-thread
 * Handler, which calls the listener, and the render loop stops.
 */
package com.belvarex.plugin.ui.newcall.redenevlope;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.utils.Common;

public class ViewRedEnvelope_sharkItOff extends SurfaceView implements
		SurfaceHolder.Callback, Runnable, SensorEventListener {

	Paint mPaint = null, mTextPaint = null;
	SurfaceHolder mSurfaceHolder = null;
	boolean mRunning = false;
	Canvas mCanvas = null;
	/**
	 * Set true in surfaceCreated. Set false in surfaceDestroyed, or when a shake is detected while
	 * a listener is set. It gates both the render loop and Draw.
	 */
	boolean mIsRunning = false;
	private SensorManager mSensorMgr = null;
	Sensor mSensor = null;
	int mScreenWidth = 0, mScreenHeight = 0;
	/**
	 * The largest top-left coordinates that keep the icon fully on the surface. They are computed
	 * in surfaceCreated and used to clamp the position in onSensorChanged.
	 */
	private int mScreenBallWidth = 0;
	private int mScreenBallHeight = 0;
	private float mPosX = 0, mPosY = 0;
	private float oldPosX = 0, oldPosY = 0;
	private float mGX = 0, mGY = 0, mGZ = 0;
	private Bitmap mbitmapBall;

	private Context context;
	private String text1, text2;
	private Paint.FontMetrics fm;
	private float r;

	private onSharkListener listener;

	public ViewRedEnvelope_sharkItOff(Context context) {
		super(context);
		this.context = context;
		initWidget();
	}

	public ViewRedEnvelope_sharkItOff(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initWidget();
	}

	public ViewRedEnvelope_sharkItOff(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initWidget();
	}

	private void initWidget() {
		text1 = context.getResources().getString(R.string.shark_notify_1);
		text2 = context.getResources().getString(R.string.shark_notify_2);
		setFocusable(true);
		setFocusableInTouchMode(true);
		mSurfaceHolder = this.getHolder();
		mSurfaceHolder.addCallback(this);
		mCanvas = new Canvas();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLACK);
		// Scale factor relative to a 480-pixel-wide screen; on a 1080-wide device r is 2.25 and the
		// text size becomes 45.
		r = Common.getDevicePix(getContext())[0] / 480f;
		Log.e("TAG", "R:" + r);
		mPaint.setTextSize(20 * r);
		fm = mPaint.getFontMetrics();
		mbitmapBall = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.re_shark_icon);

		mSensorMgr = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The sensor listener is registered in surfaceCreated and unregistered in surfaceDestroyed.
		mPosX = getWidth();
	}

	private void Draw() {
		if (mIsRunning) {
			mCanvas.drawRGB(255, 255, 255);
			// Estimates text width as 0.8 of the line height per character and centres on that.
			// For example, a 1080-wide view with a 50 px line height and 10 characters gives 540 -
			// 200 = 340. Both lines share this x, taken from text1's length.
			float center = getWidth() / 2 - (fm.descent - fm.ascent)
					* 0.8f * text1.length() / 2;
			mCanvas.drawText(text1, center, getHeight() / 2, mPaint);
			// The second line is drawn one full font line-height (bottom minus top) below the
			// first.
			mCanvas.drawText(text2, center, getHeight() / 2
					+ (fm.bottom - fm.top), mPaint);
			mCanvas.drawBitmap(mbitmapBall, mPosX, mPosY, mPaint);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag must be true before the thread starts, or run() would exit at once.
		mIsRunning = true;
		mSensorMgr.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
		new Thread(this).start();
		mScreenWidth = getWidth();
		mScreenHeight = getHeight();
		mScreenBallWidth = mScreenWidth - mbitmapBall.getWidth();
		mScreenBallHeight = mScreenHeight - mbitmapBall.getHeight();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mIsRunning = false;
		try {
			mSensorMgr.unregisterListener(this, mSensor);
		} catch (Exception e) {
		}
	}

	public static final int TIME_IN_FRAME = 50;

	@Override
	public void run() {
		while (mIsRunning) {
			long startTime = System.currentTimeMillis();
			if (mCanvas == null)
				break;
			synchronized (mSurfaceHolder) {
				// lockCanvas returns null when the surface is not ready. That frame is then
				// skipped, but the loop keeps going.
				Canvas canvas = mSurfaceHolder.lockCanvas();
				if (canvas != null) {
					mCanvas = canvas;
					Draw();
					mSurfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
			long endTime = System.currentTimeMillis();
			int diffTime = (int) (endTime - startTime);
			// Spins until 50 ms have passed since the frame began. On each pass it samples the
			// movement since the previous pass, because oldPosX/oldPosY are overwritten every
			// pass. Only positive moves (right or down) count. With r = 2.25, a jump of more than
			// 180 px triggers the shake.
			while (diffTime <= TIME_IN_FRAME) {
				diffTime = (int) (System.currentTimeMillis() - startTime);
				float vX = mPosX - oldPosX;
				oldPosX = mPosX;
				float vY = mPosY - oldPosY;
				oldPosY = mPosY;
				Log.e("TAG", "---------------" + oldPosX + "\n" + oldPosY);
				if (vX > 80 * r || vY > 80 * r) {
					if (listener != null) {
						// The Handler was created on the UI thread when the view was built, so the
						// listener runs on that thread and not on the render thread.
						mHandler.sendEmptyMessage(1);
						mIsRunning = false;
					}
				}
			}
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			listener.onSharkFinishListener();
		}
	};

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		mGX = event.values[SensorManager.DATA_X];
		mGY = event.values[SensorManager.DATA_Y];
		mGZ = event.values[SensorManager.DATA_Z];
		// Each event moves the icon 5 px per unit of acceleration. For example, gX = 2 moves it 10
		// px left. The position is then clamped to the range 0 to mScreenBallWidth/Height.
		mPosX -= mGX * 5;
		mPosY += mGY * 5;
		if (mPosX < 0) {
			mPosX = 0;
		} else if (mPosX > mScreenBallWidth) {
			mPosX = mScreenBallWidth;
		}
		if (mPosY < 0) {
			mPosY = 0;
		} else if (mPosY > mScreenBallHeight) {
			mPosY = mScreenBallHeight;
		}
	}

	/**
	 * Without a listener, a shake is still measured but neither reported nor allowed to stop the
	 * loop.
	 */
	public void setOnSharkListener(onSharkListener listener) {
		this.listener = listener;
	}

	interface onSharkListener {
		public void onSharkFinishListener();
	}
}
