/*
 * Loading dialog with the custom_dialog style. Its animation starts as soon as the dialog is
 * built, not when it is shown.
 */
package com.belvarex.plugin.ui.mysettings;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.belvarex.plugin.R;

public class ProgressDialog extends Dialog {
	
	private ImageView ivLoading;
	
	public ProgressDialog(Context context) {
		super(context, R.style.custom_dialog);
		setContentView(R.layout.dialog_progress);
		ivLoading = (ImageView) findViewById(R.id.iv_loading);
		// The iv_loading image in dialog_progress must hold an AnimationDrawable, or this cast
		// throws.
		AnimationDrawable frameAnim = (AnimationDrawable) ivLoading.getDrawable();
		frameAnim.start();
	}
}
