package com.belvarex.plugin.clicklog;

import static com.belvarex.plugin.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.belvarex.plugin.R;
import com.belvarex.plugin.Servers;
import com.belvarex.plugin.SignedIn;
import com.belvarex.plugin.ui.syssettings.Sys_settings;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Clicks counted on the device, sent one by one and as a file, then cleared. */
@RunWith(RobolectricTestRunner.class)
public class ClickLogJobsTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	private static Map<String, String> received(String method, String action) throws Exception {
		AtomicReference<Map<String, String>> last = new AtomicReference<>();
		until(() -> {
			for (Map<String, String> log : Servers.APP.clickLogs())
				if (method.equals(log.get("method")) && (action == null || action.equals(log.get("action"))))
					last.set(log);
			return last.get() != null;
		});
		return last.get();
	}

	@Test
	public void clicksAreCountedAndUploaded() throws Exception {
		String account = SignedIn.signIn("13500000001").getJSONObject("extension").getString("extensionId");
		Sys_settings settings = Robolectric.buildActivity(Sys_settings.class,
				new Intent(RuntimeEnvironment.getApplication(), Sys_settings.class)).setup().get();
		ClickLogManager.getInstance(settings); // as the app does before it touches the log (this test may run first)
		ClickLogManager.deleteAllLogs();
		settings.findViewById(R.id.layout_setDefaultIncallLay).performClick();
		settings.findViewById(R.id.layout_setDefaultIncallLay).performClick();
		assertEquals(Integer.valueOf(1), ClickLogManager.getClickLogMap().get("default_incall_on"));
		assertEquals(Integer.valueOf(1), ClickLogManager.getClickLogMap().get("default_incall_off"));
		ClickLogManager.editClickLogOperateTime();
		ClickLogManager.uploadClickLogItems();
		Map<String, String> on = received("call.app.log.add", "default_incall_on");
		assertEquals("1", on.get("count"));
		assertEquals(TimeUtil.getTimeOfYMD(), on.get("createDate"));
		// A refused upload (a file with no lines) leaves the counters.
		File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.log");
		assertTrue(empty.createNewFile());
		ClickLogUploader.asyncUploadClickLogItems(empty);
		for (int i = 0; i < 50 && !ClickLogManager.getClickLogMap().isEmpty(); i++)
			Thread.sleep(20);
		assertEquals(Integer.valueOf(1), ClickLogManager.getClickLogMap().get("default_incall_off"));
		// The counters as a file join the account's click log; then they are cleared.
		ClickLogManager.uploadclickLogFile();
		Map<String, String> off = received("call.app.log.upload", "default_incall_off");
		assertEquals("1", off.get("count"));
		assertEquals(account, off.get("extensionId"));
		until(() -> ClickLogManager.getClickLogMap().isEmpty());
	}
}
