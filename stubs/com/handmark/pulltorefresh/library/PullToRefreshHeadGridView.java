// Stand-in for this app's addition to the pull-to-refresh library: a GridView with a head view that reports every touch.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

public class PullToRefreshHeadGridView extends PullToRefreshBase<GridView> {
	public interface onTouchC {
		void onTouch(MotionEvent event);
	}

	private onTouchC touch;

	public PullToRefreshHeadGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The grid takes the XML's grid attributes (columns, spacing); id, background and padding stay with this view. */
	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		GridView grid = new GridView(context, attrs);
		grid.setId(View.NO_ID);
		grid.setBackground(null);
		grid.setPadding(0, 0, 0, 0);
		return grid;
	}

	@Override
	protected boolean isReadyForPull() {
		GridView g = refreshableView;
		return g.getChildCount() == 0 || (g.getFirstVisiblePosition() == 0 && g.getChildAt(0).getTop() >= g.getPaddingTop());
	}

	/** The grid itself. */
	public GridView getHeadView() {
		return refreshableView;
	}

	/** Puts a view above the grid, under the pull header. */
	public void addHeadView(View v) {
		addView(v, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setAdapter(ListAdapter adapter) {
		refreshableView.setAdapter(adapter);
	}

	public void setTouch(onTouchC touch) {
		this.touch = touch;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (touch != null) touch.onTouch(ev);
		return super.dispatchTouchEvent(ev);
	}
}
