/*
 * Plays the call-screen step of the splash tutorial. A hand image slides in and taps a prompt,
 * then several images swap visibility. A second hand then slides to the call button, taps it and
 * asks the hosting Splash_Home to show the red-packet step. Control moves through timed Handler
 * posts: onCreateView decodes the bitmaps and schedules the first slide, the end of that slide
 * sends handDown to mHander, handDown schedules the swaps and the second slide, and the end of the
 * second slide sends GO_REDACK. Screen positions are read in one-shot pre-draw listeners so the
 * views are laid out before getLocationOnScreen runs, and every decoded bitmap is kept in
 * splashBitmaps for onDestroy to recycle.
 */
package com.belvarex.plugin.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belvarex.plugin.R;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.image.DecodeStreamUtil;

public class Fragment_splash_call extends Fragment {

	private ImageView iv_call_text;
	private ImageView iv_game_text;
	private ImageView iv_hand_lead;
	private ImageView hand_lead2;
	private ImageView splash_show_redenp_mess;
	private ImageView iv_splash_problem;
	private ImageView splash_call_btn;
	private ImageView prm_top;
	private View view;
	private RelativeLayout splash_prom;
	private RelativeLayout layout_main;
	/**
	 * Screen x and y of iv_hand_lead, filled on the first pre-draw after the 1000 ms post;
	 * startAnimation reads index 0, so it must not run before this is set.
	 */
	private int[] mHits;
	/**
	 * Screen x and y of hand_lead2 (not of splash_call_btn), filled just before
	 * startSecondAnimation reads index 0.
	 */
	private int[] callbtn;
	/**
	 * Values from Common.getDevicePix; startAnimation uses index 0 as the far edge of the first
	 * slide. Left unset if the fragment had no activity in onCreateView.
	 */
	private int[] devicePixs;
	/**
	 * Message codes handled by mHander: handDown after the first tap, GO_REDACK after the second.
	 */
	private final int handDown = 1;
	private final int GO_REDACK = 2;
	/**
	 * Every bitmap decoded by this fragment, held so onDestroy can recycle them; index 7 is
	 * written by the end callback of startAnimation.
	 */
	private Bitmap[] splashBitmaps;
	private Fragment_splash_redpack splash_redpack;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_splash_call, container, false);
		if (getActivity() != null) {
			devicePixs = Common.getDevicePix(getActivity());
		}
		initView();
		return view;
	}

	private void initView() {
		splash_prom = (RelativeLayout) view.findViewById(R.id.splash_prom);
		iv_splash_problem = (ImageView) view.findViewById(R.id.iv_splash_problem);
		Bitmap splash_problem_bitmap = DecodeStreamUtil.getBitmap(R.drawable.splash_problem_nor,getResources());
		iv_splash_problem.setImageBitmap(splash_problem_bitmap);
		
		splash_call_btn = (ImageView) view.findViewById(R.id.splash_call_btn);
		Bitmap call_btn_bitmap = DecodeStreamUtil.getBitmap(R.drawable.splash_call_btn,getResources());
		splash_call_btn.setImageBitmap(call_btn_bitmap);
		
		iv_game_text = (ImageView) view.findViewById(R.id.iv_game_text);
		Bitmap game_text_bitmap = DecodeStreamUtil.getBitmap(R.drawable.game_text_bitmap,getResources());
		iv_game_text.setImageBitmap(game_text_bitmap);
		iv_hand_lead = (ImageView) view.findViewById(R.id.iv_hand_lead);
		Bitmap hand_lead_bitmap = DecodeStreamUtil.getBitmap(R.drawable.splash_lead,getResources());
		iv_hand_lead.setImageBitmap(hand_lead_bitmap);
		hand_lead2 = (ImageView) view.findViewById(R.id.hand_lead2);
		Bitmap hand_lead2_bitmap = DecodeStreamUtil.getBitmap(R.drawable.splash_lead,getResources());
		hand_lead2.setImageBitmap(hand_lead2_bitmap);
		iv_call_text = (ImageView) view.findViewById(R.id.iv_call_text);
		Bitmap call_text_bitmap = DecodeStreamUtil.getBitmap(R.drawable.splash_game_show,getResources());
		iv_call_text.setImageBitmap(call_text_bitmap);
		
		splash_show_redenp_mess = (ImageView) view.findViewById(R.id.splash_show_redenp_mess);
		Bitmap show_redenp_mess_bitmap = DecodeStreamUtil.getBitmap(R.drawable.show_redenp_mess,getResources());
		splash_show_redenp_mess.setImageBitmap(show_redenp_mess_bitmap);
		
		// 最后一格留给动画结束后加载的图片
		splashBitmaps = new Bitmap[]{
				splash_problem_bitmap,
				call_btn_bitmap,
				game_text_bitmap,
				hand_lead_bitmap,
				hand_lead2_bitmap,
				call_text_bitmap,
				show_redenp_mess_bitmap,
				null
		};

		// Delays are counted from initView: measure and slide at 1000 ms, hide the game text at
		// 1500 ms, show the hand at 1700 ms, which falls partway through the 1500 ms slide.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// 先让图片消失
				iv_game_text.setVisibility(View.INVISIBLE);
			}
		}, 1500);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				iv_hand_lead.setVisibility(View.VISIBLE);
			}

		}, 1700);

		// 然后挂机状态
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Registered on a later frame so layout is done; the listener removes itself so
				// the measurement and slide run once, and it returns true so that frame still
				// draws.
				iv_hand_lead.getViewTreeObserver().addOnPreDrawListener(
						new ViewTreeObserver.OnPreDrawListener() {

							@Override
							public boolean onPreDraw() {
								mHits = new int[2];
								iv_hand_lead.getLocationOnScreen(mHits);
								// 移除监听
								iv_hand_lead.getViewTreeObserver().removeOnPreDrawListener(this);
								startAnimation();
								return true;
							}
						});
			}
		}, 1000);
	
	}
	// 退出游戏手指率先动画
		private void startSecondAnimation() {
			// Slides hand_lead2 back to its laid-out spot, starting callbtn[0] plus its own width
			// to the right, over 900 ms; e.g. x 500 and width 120 give a start 620 px to the
			// right. fillAfter holds the end position until GO_REDACK clears it.
			Animation animation = new TranslateAnimation(
					callbtn[0] + hand_lead2.getWidth(), 0, 0, 0);
			animation.setFillAfter(true);
			animation.setDuration(900);
			animation.setAnimationListener(new Animation.AnimationListener() {

				private AnimationDrawable frameAnim;

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// 播放按钮点击动画
					frameAnim = (AnimationDrawable) getResources().getDrawable(
							R.drawable.anim_click);
					hand_lead2.setBackgroundDrawable(frameAnim);
					frameAnim.start();
					// The click frames play for 700 ms before GO_REDACK hands over to the
					// red-packet step.
					mHander.sendEmptyMessageDelayed(GO_REDACK, 700);
				}
			});
			hand_lead2.startAnimation(animation);
		}
	
	
	// 初始挂机动画
	protected void startAnimation() {
		// Shifts the resting spot right by the hand's own screen x, then starts the slide
		// devicePixs[0] - x + width further right; e.g. 1080, x 400 and width 100 give a 780 px
		// start offset, reaching the shifted spot after 1500 ms.
		iv_hand_lead.setTranslationX(mHits[0]);
		Animation animation = new TranslateAnimation(
				devicePixs[0] - mHits[0] + iv_hand_lead.getWidth(), 0, 0, 0);
		animation.setFillAfter(true);
		animation.setDuration(1500);
		iv_hand_lead.startAnimation(animation);

		animation.setAnimationListener(new Animation.AnimationListener() {
			private AnimationDrawable frameAnim;

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 图片可更新一下
				Bitmap problem_pre_bitmap = DecodeStreamUtil.getBitmap(R.drawable.splash_problem_pre, getResources());
				// Stored in the spare slot so onDestroy recycles the pressed image too.
				splashBitmaps[7] = problem_pre_bitmap;
				iv_splash_problem.setImageBitmap(problem_pre_bitmap);
				// 播放按点击动画
				frameAnim = (AnimationDrawable) getResources().getDrawable(
						R.drawable.anim_click);
				iv_hand_lead.setBackgroundDrawable(frameAnim);
				frameAnim.start();	
				// handDown follows 200 ms after the click frames start.
				mHander.sendEmptyMessageDelayed(handDown, 200);
			}
		});

	}
	
	/**
	 * Bound to the looper of the thread that creates the fragment; both message codes are removed
	 * in onDestroy so a queued one does not reach a destroyed fragment.
	 */
	private Handler mHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case handDown:
				// Delays here count from handDown: hide the hand and show the message at 1000 ms,
				// swap to the call text at 2000, measure hand_lead2 and start the second slide at
				// 3000, hide the call text at 3500, show hand_lead2 at 4000.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						// clearAnimation drops the transform held by fillAfter before the hand is
						// hidden.
						iv_hand_lead.clearAnimation();
						iv_hand_lead.setVisibility(View.INVISIBLE);
						splash_show_redenp_mess.setVisibility(View.VISIBLE);
					}

				}, 1000);
				
				// 切掉prom 背景
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						splash_show_redenp_mess.setVisibility(View.INVISIBLE);
						iv_splash_problem.setVisibility(View.INVISIBLE);
						iv_call_text.setVisibility(View.VISIBLE);
					}

				}, 2000);

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						iv_call_text.setVisibility(View.INVISIBLE);
					}

				}, 3500);

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						hand_lead2.setVisibility(View.VISIBLE);
						
					}

				}, 4000);

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						// One-shot listener: on the first pre-draw it reads the screen position of
						// hand_lead2, unregisters, and starts the second slide.
						splash_call_btn.getViewTreeObserver().addOnPreDrawListener(
								new ViewTreeObserver.OnPreDrawListener() {

									@Override
									public boolean onPreDraw() {
										callbtn = new int[2];
										hand_lead2.getLocationOnScreen(callbtn);
										// 移除监听
										hand_lead2.getViewTreeObserver().removeOnPreDrawListener(this);
										startSecondAnimation();
										return true;
									}
								});
					}
				},3000);

				break;
			case GO_REDACK:
				hand_lead2.clearAnimation();
				hand_lead2.setVisibility(View.INVISIBLE);
				// Skipped once the fragment is detached; the cast requires the host to be
				// Splash_Home.
				if (getActivity() != null) {
					Splash_Home guideActivity = (Splash_Home) getActivity();
					guideActivity.RedpackTransaction();
				}
				
				break;
			}

		};
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes queued messages so neither step runs after destruction.
		mHander.removeMessages(handDown);
		mHander.removeMessages(GO_REDACK);
		
		// The null check covers slot 7 when the first slide never finished; recycled slots are
		// nulled so a later pass skips them.
		for(int i = 0;i<splashBitmaps.length;i++){
			if(splashBitmaps[i] != null && !splashBitmaps[i].isRecycled()) {
				splashBitmaps[i].recycle();
				splashBitmaps[i] = null;
			}
		}
	}

}
