package com.belvarex.plugin.ui.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The dialer's number field. In digit mode the dial pad types into it, so the soft keyboard stays hidden, and with
 * autofit a number too long for one line is drawn smaller until it fits.
 */
public class DigitsEditText extends EditText {
	private boolean isDigit, autofit;

	public DigitsEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIsDigit(boolean isDigit, boolean autofit) {
		this.isDigit = isDigit;
		this.autofit = autofit;
		setShowSoftInputOnFocus(!isDigit);
		if (isDigit) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int room = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		float width = getPaint().measureText(getText().toString());
		if (isDigit && autofit && room > 0 && width > room) setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * room / width);
	}
}
