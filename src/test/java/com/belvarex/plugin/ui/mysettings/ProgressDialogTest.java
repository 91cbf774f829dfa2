package com.belvarex.plugin.ui.mysettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.belvarex.plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogTest {

	@Test
	public void loadingDialogInflatesItsResourcesByTheIdsOfRJava() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProgressDialog dialog = new ProgressDialog(activity);

		ImageView loading = (ImageView) dialog.findViewById(R.id.iv_loading);
		assertTrue(loading.getDrawable() instanceof AnimationDrawable);
		assertEquals(3, ((AnimationDrawable) loading.getDrawable()).getNumberOfFrames());
		assertEquals("dialog_progress", activity.getResources().getResourceEntryName(R.layout.dialog_progress));
		assertEquals("custom_dialog", activity.getResources().getResourceEntryName(R.style.custom_dialog));
	}
}
