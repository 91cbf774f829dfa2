/*
 * Plays the contacts step of the splash tutorial: a text background shows briefly, then a hand
 * image slides in from the right, plays a tap animation and asks the hosting Splash_Home to move
 * to the call step. Timed posts from initView start the sequence, the end listener of the slide
 * sends message second to mHander, and its handler performs the hand-over. Both decoded bitmaps
 * are held in standBitmaps for onDestroy to recycle.
 */
package com.belvarex.plugin.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.image.DecodeStreamUtil;

public class Fragment_splash_contacts extends Fragment {
	
	private ImageView hand_lead;
	private View view;
	private ImageView splash_connect_textbg;
	private int[] devicePixs;
	private FragmentTransaction ft;
	private final int second = 1;
	private Bitmap[] standBitmaps;
	private AnimationDrawable frameAnim;
	/**
	 * Screen x and y of hand_lead, written by the one-shot pre-draw listener before startAnimation
	 * reads index 0.
	 */
	private int[] mHits;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_splash_contacts, container,false);
		initView();
		return view;
	}

	private void initView() {
		if (getActivity() != null) {
			devicePixs = Common.getDevicePix(getActivity());
		}
		hand_lead = (ImageView) view.findViewById(R.id.hand_lead);
		Bitmap hand_lead_bitmap = DecodeStreamUtil.getBitmap(R.drawable.splash_lead,getResources());
		hand_lead.setImageBitmap(hand_lead_bitmap);
		splash_connect_textbg = (ImageView) view.findViewById(R.id.splash_connect_textbg);
		Bitmap connect_textbg_bitmap = DecodeStreamUtil.getBitmap(R.drawable.splash_connect_textbg,getResources());
		splash_connect_textbg.setImageBitmap(connect_textbg_bitmap);
		//回收标记
		standBitmaps = new Bitmap[]{
				hand_lead_bitmap,
				connect_textbg_bitmap
		};
		
		// Delays count from initView: measure and slide at 800 ms, hide the text background at
		// 1800 ms, show the hand at 2000 ms. GONE, unlike INVISIBLE, also removes the background
		// from layout.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				splash_connect_textbg.setVisibility(View.GONE);
			}
		}, 1800);
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				hand_lead.setVisibility(View.VISIBLE);
			}
		}, 2000);
		
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Removed on its first call so the slide starts once; returning true lets that
				// frame draw.
				hand_lead.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					
					@Override
					public boolean onPreDraw() {
						mHits = new int[2];
						hand_lead.getLocationOnScreen(mHits);
						//移除监听
						hand_lead.getViewTreeObserver().removeOnPreDrawListener(this);
						startAnimation();
						return true;
					}
				});
			}
		}, 800);
		
	}
	
	private void startAnimation() {
		// Starts the width of hand_lead plus its screen x to the right and slides back over 1000
		// ms; e.g. x 300 and width 120 give a start 420 px away. fillAfter holds the end spot
		// until clearAnimation.
		Animation animation = new TranslateAnimation(0 + hand_lead.getWidth() + mHits[0], 0, 0, 0);
		animation.setFillAfter(true);
		animation.setDuration(1000);
		hand_lead.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				//播放按钮点击动画
				frameAnim =  (AnimationDrawable)
						getResources().getDrawable(R.drawable.anim_click);
				hand_lead.setBackgroundDrawable(frameAnim);
				frameAnim.start();
				// The tap frames play for 800 ms before the hand-over.
				mHander.sendEmptyMessageDelayed(second, 800);
			}
		});
	}
	
	private Handler mHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case second:
				// Drops the held transform and hides the hand before switching steps; the switch
				// is skipped once detached, and the host must be Splash_Home.
				hand_lead.clearAnimation();
				hand_lead.setVisibility(View.INVISIBLE);
				//再跳转
				if(getActivity() != null) {
					Splash_Home guideActivity = (Splash_Home) getActivity();
					guideActivity.CallTransaction();
				}
				break;
			}
		};
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears a queued hand-over so it cannot fire after destruction, then recycles both
		// bitmaps.
		mHander.removeMessages(second);
		for(int i = 0;i<standBitmaps.length;i++){
			if(standBitmaps[i] != null && !standBitmaps[i].isRecycled()) {
				standBitmaps[i].recycle();
				standBitmaps[i] = null;
			}
		}
	}
}
