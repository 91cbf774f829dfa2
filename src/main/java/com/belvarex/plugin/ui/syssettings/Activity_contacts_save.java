/*
 * Screen for backing up the device's contacts to a server and restoring them, with progress shown
 * as percentages. On open it reads the last backup date and count from preferences and shows how
 * many contacts were added since, measured against Fragment_contacts.dataSize. A backup tap posts
 * to saveHandler, which starts a timed progress thread and a worker thread that uploads the
 * contact file and, on success, records date and count on the UI thread. A restore tap starts a
 * worker that restores contacts and re-uploads them, plus a matching progress thread through
 * updateHandler.
 */
package com.belvarex.plugin.ui.syssettings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvarex.plugin.R;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.FileUploadUtil;
import com.belvarex.plugin.ui.contacts.Fragment_contacts;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;
import com.belvarex.plugin.utils.TimeUtil;

public class Activity_contacts_save extends Base_activity implements
		View.OnClickListener {
	private LinearLayout contactsSave;
	private LinearLayout contactsUpdate;
	private TextView contactsSaveStatus;
	private TextView contactsUpdateStatus;
	private TextView lastSaveTime;
	private TextView contactAddCount;
	String neverSave;
	/**
	 * Computed once when the activity is constructed, so a backup records the date the screen was
	 * opened, in yyyy-MM-dd form.
	 */
	String date = TimeUtil.getDate("yyyy-MM-dd");
	String saveTime = "";
	/**
	 * Each step writes one slot; steps stop at 100, so indexes stay within 0..99.
	 */
	private int backupSamples[] = new int[100];
	private int restoreSamples[] = new int[100];

	/**
	 * Step counters double as the shown percentage: each step adds 1, so progress reaches 100
	 * after exactly 100 steps. Nothing in this class resets them to 0.
	 */
	int backupSteps = 0;
	int restoreSteps = 0;
	int backupProgress = 0;
	int restoreProgress = 0;

	private PreferencesProviderWrapper preferencesProviderWrapperDate;
	private PreferencesProviderWrapper preferencesProviderWrapperCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts_save);
		initTitle();
		initData();
		initWidget();
	}

	private void initData() {

	}

	private void initTitle() {
		setTitle(null);
		titleLeftBtn = (ImageView) findViewById(R.id.layout_titlebar_leftBtn);
		titleLeftBtn.setVisibility(View.VISIBLE);
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleLeftBtn.setImageResource(R.drawable.back);
	}

	private void initWidget() {

		// 未保存过
		neverSave = getString(R.string.contacts_neversave);
		preferencesProviderWrapperDate = new PreferencesProviderWrapper(this);
		preferencesProviderWrapperCount = new PreferencesProviderWrapper(this);
		// A null result means no backup has been recorded yet; it selects both the "never saved"
		// label and the count-baseline branch below.
		saveTime = preferencesProviderWrapperDate
				.getPreferenceStringValue("last_contacts_save_time");

		lastSaveTime = (TextView) findViewById(R.id.last_save_time);
		// 上次备份时间

		lastSaveTime.setText(saveTime == null ? neverSave : saveTime);
		contactsSaveStatus = (TextView) findViewById(R.id.contacts_save_status);
		contactsUpdateStatus = (TextView) findViewById(R.id.contacts_update_status);
		contactAddCount = (TextView) findViewById(R.id.contact_add_count);
		// 最新备份数量 - 上次备份数量
		int nowCount = Fragment_contacts.dataSize;
		// First visit stores the current count as the baseline and shows the full count as added;
		// later visits show current minus stored, e.g. 120 now and 100 stored gives 20.
		if (saveTime == null) {
			preferencesProviderWrapperCount.setPreferenceStringValue(
					"last_contacts_save_count", new StringBuilder().append(nowCount).toString());
		} else {
			int oldCount = preferencesProviderWrapperCount
					.getPreferenceIntegerValue("last_contacts_save_count");
			nowCount = nowCount - oldCount;
		}
		// A negative difference, as when contacts were deleted since the backup, is shown as 0.
		contactAddCount
				.setText(nowCount < 0 ? "0" : new StringBuilder().append(nowCount).toString());
		contactsSave = (LinearLayout) findViewById(R.id.contacts_save);
		contactsSave.setOnClickListener(this);
		contactsUpdate = (LinearLayout) findViewById(R.id.contacts_update);
		contactsUpdate.setOnClickListener(this);

	}

	/**
	 * Created during construction on the main thread, so its messages run there and may touch the
	 * status view that the worker thread cannot.
	 */
	Handler saveDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0x111) {
				contactsSaveStatus.setText("备份联系人！已备份" + backupProgress + "%");
			}
		}
	};

	/**
	 * Per-step sleep in ms chosen by contact count; with 100 steps, 250 contacts gives 250 ms
	 * each, about 25 seconds overall. Counts of 11000 or more fall through to the initial 200.
	 */
	private int theTime(int nowCount) {
		int time = 200;
		if (nowCount < 50) {
			time = 30;
		} else if (nowCount >= 50 && nowCount < 100) {
			time = 100;
		} else if (nowCount >= 100 && nowCount < 300) {
			time = 250;
		} else if (nowCount >= 300 && nowCount < 600) {
			time = 550;
		} else if (nowCount >= 600 && nowCount < 3000) {
			time = 1500;
		} else if (nowCount >= 3000 && nowCount < 5000) {
			time = 4000;
		} else if (nowCount >= 5000 && nowCount < 7000) {
			time = 6000;
		} else if (nowCount >= 7000 && nowCount < 9000) {
			time = 8000;
		} else if (nowCount >= 9000 && nowCount < 11000) {
			time = 10000;
		}
		return time;
	}

	/**
	 * Returns the incremented step count, which the caller stores as the percentage; an
	 * interrupted sleep is ignored and the step still counts.
	 */
	private int stepBackupProgress() {
		backupSamples[backupSteps++] = (int) (Math.random() * 100);
		try {
			int nowCount = Fragment_contacts.dataSize;
			Thread.sleep(theTime(nowCount));
		} catch (Exception e) {
		}
		return backupSteps;
	}

	private int stepRestoreProgress() {
		restoreSamples[restoreSteps++] = (int) (Math.random() * 100);
		try {
			int nowCount = Fragment_contacts.dataSize;
			Thread.sleep(theTime(nowCount));
		} catch (Exception e) {
		}
		return restoreSteps;
	}

	FileUploadUtil fileUpload = new FileUploadUtil();
	/**
	 * Progress runs independently of the upload: the first thread only sleeps and counts to 100,
	 * so the percentage does not track the real transfer.
	 */
	Handler saveHandler = new Handler() {
		// 接收消息并且去更新UI线程上的控件内容
		@Override
		public void handleMessage(Message msg) {
			// 创建线程消费数据
			new Thread() {
				public void run() {
					// Posts one 0x111 message per step so the main thread redraws the percentage.
					while (backupProgress < 100) {
						backupProgress = stepBackupProgress();
						saveDialogHandler.sendEmptyMessage(0x111);
					}
				};
			}.start();

			new Thread() {
				public void run() {
					DBManager.getInstance(
							Activity_contacts_save.this).getUserBean();
					boolean copyBool = Common
							.backupContactPhoneToServer(Activity_contacts_save.this);
					String extensionId = DBManager.getInstance(
							Activity_contacts_save.this).queryExtensionId();
					String extensionNumber = DBManager.getInstance(
							Activity_contacts_save.this)
							.queryExtensionNumber();
					if (copyBool) {
						// Every occurrence of "api" in the URL is replaced to reach the backup
						// endpoint.
						String postUrl = api.postContacts(extensionNumber,
								extensionId).replace("api",
								"backupAddressList");
						String filePath = Common
								.getAllContactsTempDir(getApplicationContext());
						if (fileUpload.fileUpload(postUrl, filePath)) {
							// Preferences and views are updated only after a successful upload,
							// and on the UI thread because this code runs on a worker thread.
							runOnUiThread(new Runnable() {
								public void run() {
									// 将本次备份数量 记录到sharedpreference中。
									preferencesProviderWrapperCount.setPreferenceStringValue(
											"last_contacts_save_count", new StringBuilder().append(Fragment_contacts.dataSize).toString());
									// 最后备份时间=本次备份时间；修改lastSaveTime
									preferencesProviderWrapperDate.setPreferenceStringValue(
											"last_contacts_save_time", date);
									lastSaveTime.setText(new StringBuilder().append(date).toString());
									// 最新备份数量 - 上次备份数量 ==0
									contactAddCount.setText("0");
								}
							});
						}
					}

				};
			}.start();

		}
	};

	Handler updateDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0x112) {
				contactsUpdateStatus.setText("恢复联系人！已恢复" + restoreProgress + "%");
			}
		}
	};

	/**
	 * Same pattern as saveHandler but only the progress thread; the real restore work is started
	 * directly in onClick.
	 */
	Handler updateHandler = new Handler() {
		// 接收消息并且去更新UI线程上的控件内容
		@Override
		public void handleMessage(Message msg) {
			// 创建线程消费数据
			new Thread() {
				public void run() {
					while (restoreProgress < 100) {
						restoreProgress = stepRestoreProgress();
						updateDialogHandler.sendEmptyMessage(0x112);
					}
				};
			}.start();
		}
	};

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.contacts_save) {
			if (!Common.netWorkEnable(this)) {
				showToast(R.string.net_work_invalid);
				return;
			}

			// Blocks a backup while either operation is partway, that is, while its progress lies
			// strictly between 0 and 100.
			if ((restoreProgress < 100 && restoreProgress != 0 && restoreProgress != 100)
					|| (backupProgress > 0 && backupProgress != 0 && backupProgress != 100)) {
				// 恢复联系人 或者 备份联系人 没有完成 禁止操作
				return;
			}
			// Because progress is never reset, a completed backup makes later taps show the
			// already-saved toast until the activity is recreated.
			if (backupProgress == 100) {
				String message = getString(R.string.contacts_saveupdate_saveisok);
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				return;
			}

			int nowCount = Fragment_contacts.dataSize;
			// An empty contact list is refused before any thread is started.
			if (nowCount == 0) {
				String message = getString(R.string.contacts_iszero);
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				return;
			}
			// 成功后，更新最后备份时间，本次备份数量，最新备份数量==0
			saveHandler.sendEmptyMessage(0);

		} else if (i == R.id.contacts_update) {
			// 恢复联系人
			if (!Common.netWorkEnable(this)) {
				showToast(R.string.net_work_invalid);
				return;
			}

			// Mirror of the backup guard, blocking a restore while either operation is partway.
			if ((backupProgress < 100 && backupProgress != 0 && backupProgress != 100)
					|| (restoreProgress < 100 && restoreProgress != 0 && restoreProgress != 100)) {
				// 备份联系人 或者 恢复联系人 没有完成 禁止操作
				return;
			}
			if (restoreProgress == 100) {
				String message = getString(R.string.contacts_saveupdate_updateisok);
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				return;
			}
			// The upload only happens if contactsUpdate succeeds and the table is copied into the
			// temp file; each failure is only logged.
			new Thread() {
				public void run() {
					if (contactsUpdate(Activity_contacts_save.this)) {
						// contact表将数据写入到contacts.temp表
						if (Common.copyContactsTableToBoubi(Activity_contacts_save.this)) {
							Log.i("TAG", "通讯录恢复完成，从CONTACTS_TABLE表写入到contacts.temp完成");
							// 上传contacts.temp到服务器
							String extensionId = DBManager.getInstance(Activity_contacts_save.this)
									.queryExtensionId();
							String extensionNumber = DBManager.getInstance(Activity_contacts_save.this)
									.queryExtensionNumber();
							// Replaces each "api" in the URL to reach the file-upload endpoint.
							String postUrl = api.postExtensionAddressList(extensionId,
									extensionNumber).replace("api",
									"uploadAddressListFile");
							String filePath = Common.getContactsTempDir(Activity_contacts_save.this);
							if (fileUpload.fileUpload(postUrl, filePath)) {
								Log.i("TAG", "上传contacts.temp成功");
							} else {
								Log.i("TAG", "上传contacts.temp失败");
							}
						} else {
							Log.i(
									"TAG",
									"通讯录恢复完成，从CONTACTS_TABLE表写入到contacts.temp失败，contacts.temp文件不再上传，导致后台联系人数据不是最新");
						}
					}
				};
			}.start();
			// Sent after the worker starts, so the progress thread runs alongside the restore and
			// finishes on its own timing.
			updateHandler.sendEmptyMessage(0);
		}
	}
}
