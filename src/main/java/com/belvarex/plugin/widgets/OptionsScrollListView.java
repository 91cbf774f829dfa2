/*
 * A ListView whose rows can be swiped sideways to reveal a delete button. On a mostly horizontal
 * drag it shifts the row's call_log_itemview with translationX, between zero and the button width
 * plus 20 px; on release it snaps the row open or closed and records APPEAR or DISAPPEAR in
 * Adapter_calllog_list.stateList under that row's adapter position. A release with neither a swipe
 * nor a vertical drag is reported through onItemSingleClickUp as a child index. While isHide is
 * set, each ACTION_DOWN reports index 0 and ListView gets no touches.
 */
package com.belvarex.plugin.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.ui.calllog.Adapter_calllog_list;
import com.belvarex.plugin.ui.sildState;

public class OptionsScrollListView extends ListView {

	/**
	 * 点down事件时获取的x值
	 */
	private float xDown;
	/**
	 * Raw Y of the last ACTION_DOWN; with xDown it is the origin for every drag distance.
	 */
	private float yDown;

	private View mDownView;

	/**
	 * Child index, not adapter position, of the row being swiped.
	 */
	private int downPositon;

	/**
	 * 呈现出delete按钮的宽度
	 */
	private int showDeleteX;

	private LinearLayout item;

	/**
	 * 是否被禁止
	 */
	private boolean intercept = false;

	/**
	 * isSild is set once a horizontal drag has picked a row, isUpDown once a drag is mostly
	 * vertical; both are cleared on ACTION_UP and decide whether a release counts as a tap.
	 */
	private boolean isSild = false;
	private boolean isUpDown = false;

	private Context context;

	private boolean isHide;

	public OptionsScrollListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initSomething(context);
	}

	public OptionsScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSomething(context);
	}

	public OptionsScrollListView(Context context) {
		super(context);
		initSomething(context);
	}

	public boolean isIntercept() {
		return intercept;
	}

	public void setIntercept(boolean intercept) {
		this.intercept = intercept;
	}

	/**
	 * 计算删除按钮加边角留白的距离
	 * 
	 * @param context
	 */
	private void initSomething(Context context) {
		Drawable d = context.getResources().getDrawable(
				R.drawable.btn_calllog_delete);
		// Swipe limit in pixels, e.g. a 96 px delete drawable gives 116.
		showDeleteX = d.getIntrinsicWidth() + 20;
		this.context = context;
	}

	public void setIsHide(boolean flag) {
		isHide = flag;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isHide) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				//获取down事件的坐标，用于计算滑动距离
				xDown = ev.getRawX();
				yDown = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				float x = ev.getRawX();
				float y = ev.getRawY();
				x = x - xDown;
				y = y - yDown;
				int position = 0;
				// Moves within 5 px on both axes are jitter; otherwise the larger axis decides. A
				// vertical-dominant move during a horizontal swipe is consumed so the list does
				// not scroll.
				if (Math.abs(x) < 5 && Math.abs(y) < 5) {
					isUpDown = false;
					break;
				} else if (Math.abs(x) < Math.abs(y)) {
					//在上下活动
					if (isSild) {
						return true;
					}
					isUpDown = true;
					break;
				}
				// xDown - rawX + getX shifts the down point into view-local coordinates by the
				// current event's raw-to-local offset, e.g. down raw 300, now raw 250 and local
				// 230 gives 280.
				position = pointToPosition((int) (xDown - ev.getRawX() + ev.getX()),
						(int) (yDown - ev.getRawY() + ev.getY()));
				// The child index is the adapter position minus the first visible one; a
				// negative result, as when the point misses every row, falls back to the last
				// visible child.
				downPositon = position - getFirstVisiblePosition();
				if (downPositon < 0) {
					downPositon = getLastVisiblePosition()
							- getFirstVisiblePosition();
				}
				isSild = true;
				//获取当前VIEW
				mDownView = getChildAt(downPositon);
				item = (LinearLayout) mDownView
						.findViewById(R.id.call_log_itemview);
				//获取view的X拖动距离
				float dx = item.getTranslationX();
				//避免向左滑已经显示了删除按钮还可以继续向左边滑动
				if (dx <= 0 && x < 0 || dx < 0 && x > 0) {
					//慢慢滑滑或者快速滑
					if (Math.abs(x) <= showDeleteX) {
						// Within the limit, a rightward drag adds to the current offset and stops
						// at 0, e.g. an open row at -116 dragged 40 right sits at -76; a leftward
						// drag sets the offset to the drag distance itself.
						if (x > 0) {
							//防止滑过头,不能把list拉下
							dx += x;
							if (dx >= 0) {
								dx = 0;
							}
							item.setTranslationX(dx);
						} else {
							item.setTranslationX(x);
						}
					} else {
						if (x > 0) {
							// 直接让界面显示原始界面
							item.setTranslationX(0);
						} else {
							//直接左滑出现删除按钮
							item.setTranslationX(-showDeleteX);
						}
					}
					//消藕list的拖动与滑动冲突
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				// Release direction decides: leftward keeps the row open only if it reached the
				// full width, else it springs back to 0 (limit 116, released at -80, so
				// DISAPPEAR); rightward reopens a row still offset left and marks a row at 0
				// DISAPPEAR. A release exactly at the down X records nothing.
				if (isSild && item != null) {
					float upx = ev.getRawX();
					upx = upx - xDown;
					float curX = item.getTranslationX();
					position = pointToPosition((int) (xDown - ev.getRawX() + ev.getX()),
							(int) (yDown - ev.getRawY() + ev.getY()));
					downPositon = position - getFirstVisiblePosition();
					if (downPositon < 0) {
						downPositon = getLastVisiblePosition()
								- getFirstVisiblePosition();
					}
					//根据滑动距离，实现显示和回弹效果，并且保存状态
					if (upx < 0) {
						if (Math.abs(curX) < showDeleteX) {
							//回弹
							Adapter_calllog_list.stateList.put(downPositon
									+ getFirstVisiblePosition(),
									sildState.DISAPPEAR);// 修改显示状态
							item.setTranslationX(0);
						} else {
							//显示按钮
							Adapter_calllog_list.stateList.put(downPositon
									+ getFirstVisiblePosition(),sildState.APPEAR);// 修改显示状态
						}
					} else if (upx > 0) {
						if (curX < 0) {
							//显示按钮
							Adapter_calllog_list.stateList.put(downPositon
									+ getFirstVisiblePosition(),sildState.APPEAR);// 修改显示状态
							item.setTranslationX(-showDeleteX);
						} else {
							//回弹
							Adapter_calllog_list.stateList.put(downPositon
									+ getFirstVisiblePosition(),sildState.DISAPPEAR);// 修改显示状态
						}
					}
				} else {
					//没有在左右滑动也没有上下滑动
					if (!isUpDown) {
						// The tap position uses view-local coordinates with the same fallback
						// to the last visible child.
						int positon = pointToPosition((int) ev.getX(),(int) ev.getY());
						if (null != listener) {
							listener.itemSingleClickUp(positon < 0? getLastVisiblePosition()-getFirstVisiblePosition(): positon - getFirstVisiblePosition());
						}
					}
				}
				// Clears per-gesture state for the next ACTION_DOWN; yDown is not reset here and
				// is overwritten by the next down.
				xDown = 0;
				mDownView = null;
				isSild = false;
				item = null;
				isUpDown = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
			default:
				break;
			}
			// Events not consumed above still reach ListView, which keeps its own scrolling and
			// item handling.
			return super.onTouchEvent(ev);
		} else {
			// Hidden mode reports index 0 on each press and returns true without passing the event
			// to ListView.
			int action = ev.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				if (null != listener) {
					listener.itemSingleClickUp(0);
				}
			}
		}
		return true;
	}

	private onItemSingleClickUp listener;

	public interface onItemSingleClickUp {
		void itemSingleClickUp(int position);
	}

	public void setOnItemSingleClickUp(onItemSingleClickUp listener) {
		this.listener = listener;
	}

}
