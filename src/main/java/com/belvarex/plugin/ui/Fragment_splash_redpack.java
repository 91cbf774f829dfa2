/*
 * Shows the red-packet step of the splash tutorial. After 1000 ms it asks Splash_Home to add the
 * repeat step. Unless built with isFromSet true, a tap on the packet switches to the pressed
 * image, blocks further taps and opens Activity_firstLogin after 500 ms. The two bitmaps decoded
 * at start are kept in redPacBitmaps for onDestroy to recycle.
 */
package com.belvarex.plugin.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvarex.plugin.R;
import com.belvarex.plugin.utils.image.DecodeStreamUtil;

public class Fragment_splash_redpack extends Fragment {

	private LinearLayout redEnvelope_unopenContentLay;
	private View view;
	private ImageView iv_red_pack;
	private ImageView iv_redpack_text;
	/**
	 * When true, the packet gets no tap action; the no-argument constructor leaves it false.
	 */
	private Boolean isFromSet = false;
	private Bitmap[] redPacBitmaps;

	/** for the system's recreation after a state restore; Splash_Home then starts the tutorial again */
	public Fragment_splash_redpack() {
	}

	public Fragment_splash_redpack(Boolean isFromSet) {
		this.isFromSet = isFromSet;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater
				.inflate(R.layout.activity_splash_redpack, container, false);
		initWidget();
		return view;
	}

	private void initWidget() {
		iv_red_pack = (ImageView) view.findViewById(R.id.iv_red_pack);
		Bitmap red_pack_bitmap = DecodeStreamUtil.getBitmap(R.drawable.splash_redpack_normal,getResources());
		iv_red_pack.setImageBitmap(red_pack_bitmap);
		iv_redpack_text = (ImageView) view.findViewById(R.id.iv_redpack_text);
		Bitmap redpack_text_bitmap = DecodeStreamUtil.getBitmap(R.drawable.iv_redpack_text,getResources());
		iv_redpack_text.setImageBitmap(redpack_text_bitmap);
		
		//回收标记
		redPacBitmaps = new Bitmap[]{
				red_pack_bitmap,
				redpack_text_bitmap
		};
		
		// Runs whatever isFromSet is and whether or not the packet is tapped.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (getActivity() != null) {
					Splash_Home guideActivity = (Splash_Home) getActivity();
					guideActivity.RepeatTransaction();
				}
			}
		}, 1000);

		
		if (!isFromSet) {
			// 点击红包事务
			iv_red_pack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bitmap redpack_press_bitmap = DecodeStreamUtil.getBitmap(R.drawable.splash_redpack_press,getResources());
					iv_red_pack.setImageBitmap(redpack_press_bitmap);
					// Disabling clicks ignores repeated taps during the 500 ms wait; the check
					// below passes right after this call.
					iv_red_pack.setClickable(false);
					if (!iv_red_pack.isClickable()) {

						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								goLoginPage();
							}
						}, 500);
					}
				}
			});
		}
	}

	// 进入登陆页面
	private void goLoginPage() {
		// 有红包
		if (getActivity() != null) {
			// Skipped when detached. CLEAR_TOP means that if Activity_firstLogin is already in the
			// task, the activities above it are finished instead of a new copy being stacked.
			Intent goLoginPage = new Intent(getActivity(), Activity_firstLogin.class);
			goLoginPage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			goLoginPage.putExtra("isFromDoubi", false);
			goLoginPage.putExtra("isFromHelp", true);
			goLoginPage.putExtra(Activity_firstLogin.EXTRA_HAVE_REDENVELOPE,
					true);
			startActivity(goLoginPage);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Recycles the normal packet and text images, nulling each slot so a later pass skips it.
		for(int i = 0;i<redPacBitmaps.length;i++){
			if(redPacBitmaps[i] != null && !redPacBitmaps[i].isRecycled()) {
				redPacBitmaps[i].recycle();
				redPacBitmaps[i] = null;
			}
		}
	}

}
