/*
 * Renders one outgoing feedback message as either text or a tappable image, chosen by the
 * message's content type. The view is inflated from XML, so onFinishInflate caches the child views
 * that initFeedback later fills, which means initFeedback must run after inflation. Tapping an
 * image opens a picture viewer for that image's URL.
 */
package com.belvarex.plugin.ui.mysettings;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.ui.syssettings.Feedback;
import com.belvarex.plugin.ui.syssettings.PictureReadActivity;

/**
 * 我发送的反馈消息列表项
 * 
 */
public class MyChatItemView extends RelativeLayout {
	private TextView tvMyChat;
	private WebImageView wivMyChat;
	private ImageView ivError;
	/**
	 * Kept so the image click handler can start an activity.
	 */
	public Context _context;

	public MyChatItemView(Context context) {
		super(context);
		_context = context;
	}

	public MyChatItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
	}

	public MyChatItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_context = context;
	}

	@Override
	protected void onFinishInflate() {
		tvMyChat = (TextView) findViewById(R.id.tv_my_chat);
		wivMyChat = (WebImageView) findViewById(R.id.my_image_layout);
		ivError = (ImageView) findViewById(R.id.iv_error);
	}

	/**
	 * 初始化
	 * 
	 * @param fb
	 */
	public void initFeedback(final Feedback fb) {
		// Type "1" shows text and "2" shows an image; any other value changes no visibility, and
		// equals throws if the type is null.
		if (fb.getContentType().equals("1")) {// 文本
			wivMyChat.setVisibility(View.GONE);
			tvMyChat.setVisibility(View.VISIBLE);
			tvMyChat.setText(fb.getContent());
			if (fb.isFail()) {
				ivError.setVisibility(View.VISIBLE);
			}
		} else if (fb.getContentType().equals("2")) {// 图片
			tvMyChat.setVisibility(View.GONE);
			wivMyChat.setVisibility(View.VISIBLE);
			wivMyChat.loadImageUrl(fb.getContent());
			wivMyChat.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.i("devlog", "图片！");
					Intent intent = new Intent(_context,
							PictureReadActivity.class);
					// The viewer receives the image URL under the "URL" extra key.
					intent.putExtra("URL", fb.getContent());
					_context.startActivity(intent);
				}
			});
			if (fb.isFail()) {
				ivError.setVisibility(View.VISIBLE);
			}
		}
	}

}
