/*
 * Chat row view that shows a feedback reply. It finds its text view once the layout is inflated,
 * and initFeedback then makes that view visible and fills it with the reply content of the given
 * Feedback.
 */
package com.belvarex.plugin.ui.mysettings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.ui.syssettings.Feedback;

public class OthersChatItemView extends RelativeLayout {
	public Context _context;
	private TextView tvOthersChat;

	public OthersChatItemView(Context context) {
		super(context);
		_context = context;
	}

	public OthersChatItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
	}

	public OthersChatItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_context = context;
	}
	
	/**
	 * tvOthersChat exists only after inflation, so initFeedback must not be called on a view that
	 * was built in code without this layout.
	 */
	@Override
	protected void onFinishInflate() {
		tvOthersChat = (TextView) findViewById(R.id.tv_others_chat);
	}

	public void initFeedback(Feedback fb) {
		tvOthersChat.setVisibility(View.VISIBLE);
		tvOthersChat.setText(fb.getReContent());
	}
}
