package com.belvarex.plugin.ui.persettings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.Servers;
import com.belvarex.plugin.SignedIn;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.ui.mysettings.MySettingsActivity;
import com.belvarex.plugin.ui.syssettings.Activity_headimage_setting;
import com.belvarex.server.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;

import static com.belvarex.plugin.SignedIn.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Personal settings, the head image taken, cropped and uploaded, and the system head images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	private static DBManager db() {
		return DBManager.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Signs in and opens personal settings from my settings. */
	private static Per_settings open() throws Exception {
		MySettingsActivity my = Robolectric.buildActivity(MySettingsActivity.class, SignedIn.signIn()).setup().get();
		my.findViewById(R.id.rl_per_settings).performClick();
		return Robolectric.buildActivity(Per_settings.class, shadowOf(my).getNextStartedActivity()).setup().get();
	}

	/** Types into a field and taps the title bar's save button. */
	private static void save(Per_settings per, int field, String text) {
		EditText edit = (EditText) per.findViewById(field);
		edit.requestFocus();
		shadowOf(per).setCurrentFocus(edit);
		edit.setText(text);
		per.titleRightBtn.performClick();
	}

	@Test
	public void nameSavedAndHeadImageTakenCroppedAndUploaded() throws Exception {
		Per_settings per = open();
		save(per, R.id.name_tv, "李四");
		until(() -> "李四".equals(db().getUserBean().getRealName()));
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

		per.findViewById(R.id.hv_head).performClick();
		// the pop-up's camera button; the camera stores its photo where it is asked to
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.item_popupwindows_1).performClick();
		ShadowActivity.IntentForResult shot = shadowOf(per).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		File photo = new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		photo.getParentFile().mkdirs();
		Bitmap taken = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		taken.eraseColor(0xFF43A047);
		FileOutputStream out = new FileOutputStream(photo);
		taken.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		until(() -> per.findViewById(R.id.rv_clip).getHeight() > 0);
		shadowOf(per).receiveResult(shot.intent, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, per.findViewById(R.id.rl_head).getVisibility());

		per.findViewById(R.id.btn_save).performClick();
		assertEquals(View.GONE, per.findViewById(R.id.rl_head).getVisibility());
		until(() -> db().getUserBean().getHeadImage().startsWith(Servers.APP.url() + "/call-server/file?id="));
		File[] cropped = new File(per.getFilesDir(), "images").listFiles();
		assertArrayEquals(Files.readAllBytes(cropped[cropped.length - 1].toPath()),
				AppServer.read(new URL(db().getUserBean().getHeadImage()).openStream()));
	}

	@Test
	public void systemHeadImageChosen() throws Exception {
		Per_settings per = open();
		per.findViewById(R.id.hv_head).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.item_popupwindows_4).performClick();
		Intent next = shadowOf(per).getNextStartedActivity();
		Activity_headimage_setting heads = Robolectric.buildActivity(Activity_headimage_setting.class, next).setup().get();
		ExpandableListView list = (ExpandableListView) heads.findViewById(R.id.headimage_setting_list);
		until(() -> list.getExpandableListAdapter() != null);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		GridView grid = (GridView) list.getExpandableListAdapter().getChildView(1, 0, true, null, list)
				.findViewById(R.id.headimage_gridview);
		assertEquals(3, grid.getAdapter().getCount());
		grid.getAdapter().getView(1, null, grid).performClick();
		until(heads::isFinishing);
		assertEquals(Servers.APP.url() + "/call-server/file?id=syshead2_2", db().getUserBean().getHeadImage());
		assertEquals(Per_settings.class.getName(), shadowOf(heads).getNextStartedActivity().getComponent().getClassName());
		assertTrue(AppServer.read(new URL(db().getUserBean().getHeadImage()).openStream()).length > 0);
	}

	@Test
	public void emptyWrongOrRefusedFields() throws Exception {
		Per_settings per = open();
		save(per, R.id.name_tv, "");
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		save(per, R.id.name_tv, "王五");
		save(per, R.id.email_tv, "no-email");
		assertEquals(per.getString(R.string.wrong_email_format), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) per.findViewById(R.id.email_tv)).getText().toString());
		// the server refuses a name of more than 20 characters
		save(per, R.id.name_tv, "一二三四五六七八九十一二三四五六七八九十一");
		until(() -> per.getString(R.string.noti_submitfail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("王五", db().getUserBean().getRealName());
	}
}
