/*
 * Shows an update prompt as a dialog-style activity: the download URL, version and HTML release
 * notes arrive as intent extras and are shown in the title and body. Confirm hands the download to
 * Download_service and closes the dialog, while cancel only closes it. The Handler is the UI side
 * of a download. Message 2 refreshes the progress bar and percentage from the shared fields
 * progress (total length) and currentProgress (bytes so far), 3 opens the downloaded APK, and 4
 * shows a failure toast. The inner upThread is the worker side: it streams the file, updates those
 * fields and posts these messages.
 */
package com.belvarex.plugin.ui.syssettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belvarex.plugin.R;
import com.belvarex.plugin.service.Download_service;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.utils.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 升级方式定义类
 */
public class Activity_dialog_upapk extends Base_activity implements View.OnClickListener {

	private LinearLayout lly_progress;
	private TextView tv_title, tv_context, tv_progress;
	private ProgressBar progressBar;
	private Button btn_download, btn_cancle;

	/** 下载地址 */
	private String downUrl;
	/** 升级版本号 */
	private String apkVersion;
	/** 升级说明 */
	private String context;
	/** 下载进度 */
	private int currentProgress;
	/** 总下载量 */
	private int progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android throws if a window feature is requested
		// after content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //去除标题
		setContentView(R.layout.layout_dialog_upapk);
		setFinishOnTouchOutside(false); //设置点击屏幕其他区域不允许退出此Activity
		// The extras are read before initWidget because it uses apkVersion and context to fill the
		// title and body.
		downUrl = getIntent().getStringExtra("downUrl");
		apkVersion = getIntent().getStringExtra("apkVersion");
		context = getIntent().getStringExtra("context");
		initWidget();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 初始化界面控件
	 */
	private void initWidget() {
		//获取屏幕参数
		Common.getDevicePix(this);

		lly_progress = (LinearLayout) findViewById(R.id.layout_dialog_upapk_progresslay);
		progressBar = (ProgressBar) findViewById(R.id.layout_dialog_upapk_progressbar);
		tv_progress = (TextView) findViewById(R.id.layout_dialog_upapk_progresstag);
		tv_context = (TextView) findViewById(R.id.layout_dialog_upapk_content);
		tv_title = (TextView) findViewById(R.id.layout_dialog_upapk_title);
		// The version is wrapped in full-width parentheses and followed by "?". For example,
		// version 2.1 appends "（2.1）?  " to the layout's title text.
		tv_title.append("（" + apkVersion + "）");
		tv_title.append("?  ");
		// The release notes are parsed as HTML, so tags such as <br> in the extra show as
		// formatting rather than text.
		tv_context.setText(Html.fromHtml(context));

		btn_download = (Button) findViewById(R.id.layout_dialog_upapk_submit);
		btn_download.setText("确定");
		btn_download.setOnClickListener(this);
		btn_cancle = (Button) findViewById(R.id.layout_dialog_upapk_cancle);
		btn_cancle.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_dialog_upapk_submit:
			// The file name is built from the version, so version 3.0 gives doubi3.0.apk. The
			// activity finishes right after, so this dialog shows no progress for this path.
			Download_service.downNewFile(downUrl, 1989, "doubi" + apkVersion + ".apk");
			finish();
			break;
		case R.id.layout_dialog_upapk_cancle:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 进度更新
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:// 更新进度
				// progress holds the server's content length, which HttpURLConnection reports as
				// -1 when the length is unknown.
				if (progress == -1) {
					tv_progress.setText("下载中（未知大小）");
					progressBar.setVisibility(View.GONE);// 下载进度不可用时，不显示进度条。
				} else {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setMax(progress);
					progressBar.setProgress(currentProgress);
					// Percentage of bytes received. For example, 512000 of 1024000 bytes gives
					// 51200000 / 1024000 = 50.
					long percent = (long) (currentProgress * 100) / progress;
					String per = new StringBuilder().append(percent).toString();
					if (per.length() > 5) {
						per = per.substring(0, 5);
					}
					tv_progress.setText(new StringBuilder().append(per).append("%").toString());
				}
				break;
			case 3: // 下载完成
				tv_progress.setText(R.string.service_download_success);
				// Opens the versioned file in the download folder with the APK MIME type, so the
				// system package installer handles it.
				File apk = new File(Common.getDownfilePath(Activity_dialog_upapk.this) + "/doubi" + apkVersion + ".apk");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
				startActivity(intent);
				finish();
				break;
			case 4: // 下载失败
				// Any exception in the download thread ends here: a short toast, then the dialog
				// closes.
				Toast.makeText(Activity_dialog_upapk.this, R.string.download_fail_hand, Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			}
		}
	};

	/**
	 * 文件下载线程
	 */
	class upThread extends Thread {
		/**
		 * The thread keeps its own context and URL. It casts context to Activity to check
		 * isFinishing, so it must be given an Activity.
		 */
		private Context context;
		private String downUrl;

		public upThread(Context context, String downUrl) {
			this.context = context;
			this.downUrl = downUrl;
		}

		public void run() {
			try {
				URL url = new URL(downUrl);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// getResponseCode performs the request. Any status other than 200 returns without
				// sending a message, so the UI is not notified.
				int status = connection.getResponseCode();
				int contentlength = connection.getContentLength();
				if (status != HttpURLConnection.HTTP_OK) {
					return;
				}
				if (!((Activity) context).isFinishing()) {
					progress = contentlength; // 下载总数
					File apk = new File(Common.getDownfilePath(context) + "/doubi.apk");
					Log.e("download", Common.getDownfilePath(context) + "/doubi.apk");
					// An existing file is deleted and recreated, so no bytes from an earlier
					// download remain before writing starts.
					if (!apk.isFile()) {
						apk.createNewFile();
					} else {
						apk.delete();
						apk.createNewFile();
					}
					InputStream ins = connection.getInputStream();
					FileOutputStream fos = new FileOutputStream(apk);
					byte[] buffer = new byte[10240];
					int offset = 0;
					long oldtime = System.currentTimeMillis();
					// Reading stops at end of stream or as soon as the activity starts finishing,
					// which drops the rest of the download.
					while ((offset = ins.read(buffer, 0, buffer.length)) != -1 && !((Activity) context).isFinishing()) {
						fos.write(buffer, 0, offset);
						currentProgress = currentProgress + offset;
						long current = System.currentTimeMillis();
						// Progress messages are throttled to at most one per 500 ms rather than
						// one per 10 KB buffer.
						if ((current - oldtime) >= 500) {
							oldtime = current;
							handler.sendEmptyMessage(2); // 更新进度显示
							Log.e("TAG", "currentlength:" + currentProgress + ";progress:" + progress);
						}
					}
					fos.close();
					ins.close();
					// If the loop stopped because the activity was finishing, no completion
					// message is sent.
					if (!((Activity) context).isFinishing()) {
						handler.sendEmptyMessage(3);// 通知完成
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(4);// 下载异常
			}
		}
	}
}
