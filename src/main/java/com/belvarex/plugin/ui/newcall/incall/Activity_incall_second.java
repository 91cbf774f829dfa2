/*
 * Shows the second in-call screen with caller name, number, a network avatar, a blurred copy of it
 * behind, and a call timer. Caller details come from the launching intent when isFirst is set,
 * otherwise from the contact database looked up by incoming_number. Buttons hang up through
 * Activity_incall_system, start a game by a Brod broadcast, or swap the main frame for a small
 * system icon.
 */
package com.belvarex.plugin.ui.newcall.incall;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvarex.plugin.imageutils.NetworkImageView;
import com.belvarex.plugin.R;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.newcall.agora.receiver.Brod;
import com.belvarex.plugin.ui.persettings.widgets.ImageCacheManager;
import com.belvarex.plugin.utils.Common;

public class Activity_incall_second extends Base_activity {
	private TextView remoteName_second, phoneNumber_second;
	private Chronometer timer;
	private NetworkImageView mHvHead_second;
	private ImageView mHvHeadBig_second;
	private ImageView endButton_second;
	private ImageView keyboard;
	private String name, phoneNumber, headImage, extensionId, incoming_number;
	private boolean isFirst;
	private boolean playGameClickd;
	private View playGameLay_second;
	private ImageView playBtn_second;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_call_activity_second);
		name = getIntent().getStringExtra("name");
		phoneNumber = getIntent().getStringExtra("phoneNumber");
		headImage = getIntent().getStringExtra("headImage");
		// Brod.isPlayedGame is read once here; init() hides the game prompt if it was already set.
		playGameClickd = Brod.isPlayedGame;
		extensionId = getIntent().getStringExtra("extensionId");
		isFirst = getIntent().getBooleanExtra("isFirst", false);
		incoming_number = getIntent().getStringExtra("incoming_number");
		init();

		// The base is set to the current elapsed time, so the chronometer counts from when this
		// screen was created.
		timer.setBase(SystemClock.elapsedRealtime());
		timer.start();
	}

	@Override
	protected void onDestroy() {
		timer.stop();
		super.onDestroy();
	}

	private void init() {
		playGameLay_second = findViewById(R.id.playGameLay_second);
		playBtn_second = (ImageView) findViewById(R.id.inCall_palyGameBtn_second);
		remoteName_second = (TextView) findViewById(R.id.contact_name_display_name_second);
		phoneNumber_second = (TextView) findViewById(R.id.contact_name_display_phoneNumber_second);
		timer = (Chronometer) findViewById(R.id.contact_name_sip_timer_second);
		endButton_second = (ImageView) findViewById(R.id.endButton_second);
		keyboard = (ImageView) findViewById(R.id.keyboard_btn);
		mHvHead_second = (NetworkImageView) findViewById(R.id.hv_head_second);
		mHvHead_second.setDefaultImageResId(R.drawable.login_head);
		mHvHeadBig_second = (ImageView) findViewById(R.id.hv_head_big_second);
		// Each time the network avatar delivers a bitmap it is blurred into the large background
		// view; URL avatars get their background only through this callback.
		mHvHead_second.setmOnBitmapResponse(new NetworkImageView.onBitmapResponse() {

			@Override
			public void onResponse(Bitmap b) {
				doBlur(b, mHvHeadBig_second);

			}
		});
		findViewById(R.id.incall_system_icon).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tapping the small icon restores the main frame; the keyboard button does
						// the reverse.
						findViewById(R.id.mainFrame_second).setVisibility(
								View.VISIBLE);
						findViewById(R.id.incall_system_icon).setVisibility(
								View.GONE);

					}
				});
		if (playGameClickd) {
			playGameLay_second.setVisibility(View.GONE);
		}
		playBtn_second.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getInstance is called before the static editClickLog, and its return value is
				// not used.
				ClickLogManager.getInstance(Activity_incall_second.this);
				ClickLogManager.editClickLog("Game_Start");
				playGameLay_second.setVisibility(View.GONE);
				// The target id and phone are stored in Brod's static fields, and the phone is
				// also sent as the "phone" extra.
				Brod.targetId = extensionId;
				Brod.targetPhone = phoneNumber;
				Intent broaGame = new Intent(
						Brod.ACTION_FROM_DOUBI_OUTCALL_OPENGAME);
				broaGame.putExtra("phone", phoneNumber);
				sendBroadcast(broaGame);

			}
		});
		endButton_second.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Activity_incall_system.hangup();
				Intent action = new Intent(Activity_incall_system.ACTION_FINISH);
				sendBroadcast(action);
				finish();
			}
		});
		keyboard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For a number Common.isMobile rejects, finish() is called, yet the visibility
				// changes below still run.
				if (!Common.isMobile(phoneNumber)) {
					finish();
				}
				findViewById(R.id.mainFrame_second).setVisibility(View.GONE);
				findViewById(R.id.incall_system_icon).setVisibility(
						View.VISIBLE);

			}
		});

		// headImageUrl stays "" unless a source supplies one, which sends the drawable lookup
		// below down its fallback.
		String headImageUrl = "";
		if (isFirst)
			headImageUrl = headImage;
		else {
			Cursor cpCursor = DBManager
					.getInstance(Activity_incall_second.this).queryCPCursor(
							new String[] { "display_name",
									"head_image" },
							"phone_number=" + DatabaseUtils.sqlEscapeString(String.valueOf(incoming_number)),
							null, null);
			if (cpCursor.moveToFirst()) {
				name = cpCursor.getString(cpCursor
						.getColumnIndex("display_name"));
				headImage = cpCursor.getString(cpCursor
						.getColumnIndex("head_image"));
				headImageUrl = headImage;
			} else
				name = "未知";
			// In this branch the shown number is always the incoming one, replacing any
			// phoneNumber extra.
			phoneNumber = incoming_number;
		}

		// A value that is not an http(s) URL is treated as a drawable resource name; an unknown name
		// gives id 0, a null bitmap, and blurBitmap then falls back to login_head.
		if (!URLUtil.isNetworkUrl(headImageUrl)) {
			int id = getResources().getIdentifier(headImageUrl == null ? "" : headImageUrl, "drawable",
					"com.belvarex.plugin");
			Bitmap b = BitmapFactory.decodeResource(getResources(), id);
			doBlur(b, mHvHeadBig_second);
		}
		remoteName_second.setText(null == name ? "未知" : name);
		phoneNumber_second.setText(phoneNumber);
		// login_head was set as this view's default image; a loaded bitmap triggers the blur
		// callback above.
		mHvHead_second.setImageUrl(headImage, ImageCacheManager.getInstance()
				.getImageLoader());

	}

	private void doBlur(Bitmap b, ImageView v) {

		v.setImageBitmap(blurBitmap(b));

	}

	/**
	 * Returns a blurred copy the same size as the input, using login_head when the input is null.
	 * A new RenderScript context is made and destroyed on each call; U8_4 matches the four bytes
	 * per pixel of ARGB_8888, and 25 is the largest radius ScriptIntrinsicBlur accepts.
	 */
	public Bitmap blurBitmap(Bitmap bitmap) {
		Bitmap outBitmap = null;
		if (bitmap == null)
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.login_head);
		try {
			outBitmap = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
		}
		// Initialize RenderScript
		RenderScript mRenderScript = RenderScript.create(getApplicationContext());
		// Create an Intrinsic Blur Script using the Renderscript
		ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(
				mRenderScript, Element.U8_4(mRenderScript));
		// Create the Allocations (in/out) with the Renderscript and the
		// In/Out bitmaps
		Allocation allIn = Allocation.createFromBitmap(mRenderScript, bitmap);
		Allocation allOut = Allocation.createFromBitmap(mRenderScript, outBitmap);
		// Set the radius of the blur
		blurScript.setRadius(25.f);
		// Perform the Renderscript
		blurScript.setInput(allIn);
		blurScript.forEach(allOut);
		// Copy the final bitmap created by the out Allocation to the outBitmap
		allOut.copyTo(outBitmap);
		// After finishing everything, we destroy the Renderscript.
		mRenderScript.destroy();
		return outBitmap;
	}
}
