// Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh.library): pulling the view down from its top refreshes.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvarex.plugin.R;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	public enum Mode {
		DISABLED, PULL_FROM_START
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** This app's addition: hears the pull distance (negative while pulling down, 0 when back). */
	public interface onPullPostionChangeListener {
		void onPullPostionChange(int changeY);
	}

	/** Pulled distance counts half the finger's travel. */
	private static final float FRICTION = 2f;
	private final TextView header;
	protected final T refreshableView;
	private final int touchSlop, threshold;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> refreshListener;
	private onPullPostionChangeListener positionListener;
	private float downY;
	private boolean pulling, refreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its first content at the top. */
	protected abstract boolean isReadyForPull();

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		refreshListener = listener;
	}

	public void setOnPullPostionChangeListener(onPullPostionChangeListener listener) {
		positionListener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		setHeader(0, 0);
	}

	private void setHeader(int height, int label) {
		header.getLayoutParams().height = height;
		header.setText(label == 0 ? "" : getResources().getString(label));
		header.requestLayout();
		if (positionListener != null) positionListener.onPullPostionChange(-height);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mode == Mode.DISABLED || refreshing) return false;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			pulling = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && ev.getY() - downY > touchSlop && isReadyForPull()) pulling = true;
		return pulling;
	}

	/** Also takes the touches that no child takes (an empty grid), so a pull works there too. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mode == Mode.DISABLED || refreshing) return super.onTouchEvent(ev);
		int distance = Math.max(0, (int) ((ev.getY() - downY) / FRICTION));
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!pulling && ev.getY() - downY > touchSlop && isReadyForPull()) pulling = true;
			if (pulling) setHeader(distance, distance >= threshold ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pulling && ev.getAction() == MotionEvent.ACTION_UP && distance >= threshold) {
				refreshing = true;
				setHeader(threshold, R.string.pull_to_refresh_refreshing_label);
				if (refreshListener != null) refreshListener.onRefresh(this);
			} else if (pulling) setHeader(0, 0);
			pulling = false;
		}
		return true;
	}
}
