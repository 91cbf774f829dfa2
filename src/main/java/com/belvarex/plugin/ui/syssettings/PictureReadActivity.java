package com.belvarex.plugin.ui.syssettings;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.ui.Base_activity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Full-screen picture. With extra "URI" (a picked picture) it asks before sending: send returns
 * RESULT_OK. With extra "URL" (a sent feedback picture) it only shows it.
 */
public class PictureReadActivity extends Base_activity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_read);
		String uri = getIntent().getStringExtra("URI");
		TextView confirm = (TextView) findViewById(R.id.tv_confirm);
		TextView cancel = (TextView) findViewById(R.id.tv_cancel);
		if (uri == null) {
			uri = getIntent().getStringExtra("URL");
			confirm.setVisibility(View.GONE);
			cancel.setText("返回");
		}
		confirm.setOnClickListener(this);
		cancel.setOnClickListener(this);
		final View progress = findViewById(R.id.loadImagePprogressDialog);
		ImageLoader.getInstance().displayImage(uri, (ImageView) findViewById(R.id.miv_picture),
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						progress.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						progress.setVisibility(View.GONE);
						showToast("图片加载失败");
					}
				});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_confirm) {
			setResult(RESULT_OK);
		}
		finish();
	}
}
