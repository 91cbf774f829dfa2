package com.belvarex.plugin.ui.syssettings;

import static com.belvarex.plugin.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.Servers;
import com.belvarex.plugin.SignedIn;
import com.belvarex.plugin.ui.newcall.IncomingJobsTest;
import com.belvarex.plugin.ui.newcall.agora.service.Thread_downloadWebIncall;
import com.belvarex.plugin.ui.newcall.incall.Activity_incall_system;
import com.belvarex.plugin.ui.newcall.incall.Activity_incall_web;
import com.belvarex.plugin.ui.syssettings.adapter.Adapter_animlist;
import com.belvarex.plugin.ui.syssettings.bean.Bean_anim;
import com.belvarex.plugin.ui.syssettings.db.Table_anima;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;

import cn.jpush.android.api.JPushInterface;

import java.io.File;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Call-show animations from the server, downloaded, set and previewed. */
@RunWith(RobolectricTestRunner.class)
public class AnimJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	private static GridView grid(Activity_incallAnimSet a, int fragment) {
		return (GridView) a.getSupportFragmentManager().getFragments().get(fragment).getView().findViewById(R.id.animlist_grid);
	}

	/** The cell of the grid's item, as its adapter makes it. */
	private static View cell(GridView grid, int position) {
		return grid.getAdapter().getView(position, null, grid);
	}

	@Test
	public void showsAreListedDownloadedSetAndPreviewed() throws Exception {
		// no show stored yet: only the random entry
		assertEquals(1, grid(Robolectric.buildActivity(Activity_incallAnimSet.class).setup().get(), 0).getAdapter().getCount());
		IncomingJobsTest.defaultShow(app);
		PreferencesProviderWrapper pp = new PreferencesProviderWrapper(app);
		Activity_incallAnimSet a = Robolectric.buildActivity(Activity_incallAnimSet.class).setup().get();
		assertEquals(2, grid(a, 0).getAdapter().getCount()); // random and the bundled show
		a.findViewById(R.id.animlist_newAnimBtn).performClick();
		until(() -> a.getSupportFragmentManager().getFragments().size() == 2 && grid(a, 1).getAdapter() != null);
		GridView news = grid(a, 1);
		assertEquals(2, news.getAdapter().getCount());
		assertEquals(View.GONE, cell(news, 0).findViewById(R.id.animlistItem_using).getVisibility()); // not downloaded: no "使用"
		cell(news, 0).findViewById(R.id.animlistItem_netImg).performClick();
		assertEquals(Servers.APP.url() + "/call-server/file?id=anim70.html",
				shadowOf(a).getNextStartedActivity().getStringExtra("previewUrl"));
		cell(news, 0).findViewById(R.id.animlistItem_download).performClick();
		until(() -> pp.getPreferenceIntegerValueHaveDefault(Thread_downloadWebIncall.INCALL_ANIM_DEFAULT_ID, 0) == 70);
		until(() -> grid(a, 0).getAdapter().getCount() == 3); // back on the downloaded list
		String dir = app.getFilesDir() + "/incallanim/anim70";
		assertTrue(new File(dir, "index.html").isFile() && !new File(dir + "_zip").exists());
		assertEquals(1, news.getAdapter().getCount());
		// a download list drawn before it is filtered: the downloaded show leaves it once drawn
		java.util.List<Bean_anim> shows = new java.util.ArrayList<Bean_anim>();
		for (int id : new int[] { 70, 71 }) {
			shows.add(new Bean_anim());
			shows.get(shows.size() - 1).setId(id);
		}
		Adapter_animlist drawn = new Adapter_animlist(a, shows, true);
		drawn.getView(0, null, news);
		drawn.getView(1, null, news);
		ShadowLooper.idleMainLooper();
		assertEquals(1, shows.size());
		assertEquals(71, shows.get(0).getId());
		// random chosen, then another: random's cell, drawn again, loses its check
		View random = cell(grid(a, 0), 0);
		random.findViewById(R.id.animlistItem_using).performClick();
		grid(a, 0).getAdapter().getView(0, random, grid(a, 0));
		cell(grid(a, 0), 1).findViewById(R.id.animlistItem_using).performClick();
		grid(a, 0).getAdapter().getView(0, random, grid(a, 0));
		assertNull(((ImageView) random.findViewById(R.id.animlistItem_randomChecked)).getDrawable());
		// the bundled show set as current again from the downloaded list, then the new one
		cell(grid(a, 0), 2).findViewById(R.id.animlistItem_using).performClick();
		assertEquals(1000, pp.getPreferenceIntegerValueHaveDefault(Thread_downloadWebIncall.INCALL_ANIM_DEFAULT_ID, 0));
		cell(grid(a, 0), 1).findViewById(R.id.animlistItem_using).performClick();
		ActivityController<Activity_incall_web> show = Robolectric.buildActivity(Activity_incall_web.class,
				new Intent(app, Activity_incall_web.class).putExtra("phone_number", "13800000002")).setup();
		assertEquals("file://" + dir + "/index.html", shadowOf((WebView) show.get().findViewById(R.id.incallWeb)).getLastLoadedUrl());
		show.pause().stop().destroy();
	}

	@Test
	public void theChosenShowDecidesWhatACallShows() throws Exception {
		IncomingJobsTest.defaultShow(app);
		PreferencesProviderWrapper pp = new PreferencesProviderWrapper(app);
		String key = Thread_downloadWebIncall.INCALL_ANIM_DEFAULT_ID;
		// a pushed GIF show is downloaded and becomes the current one: the phone call shows it
		JSONObject gif = SignedIn.api("call.called.pages.get", "extensionId", "0").getJSONArray("pages").getJSONObject(1);
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).putExtra(JPushInterface.EXTRA_EXTRA,
				new JSONObject().put("action", "push").put("pushType", 1).put("id", 71).put("animationtype", 1)
						.put("name", "超人").put("pushContent", gif.getString("zipUrl")).toString()));
		until(() -> pp.getPreferenceIntegerValueHaveDefault(key, 0) == 71);
		String path = app.getFilesDir() + "/incallanim/anim71.gif";
		assertEquals(path, Activity_incall_web.getIncallAnimLocalDir(app, 1));
		ActivityController<Activity_incall_system> call = Robolectric.buildActivity(Activity_incall_system.class,
				new Intent().putExtra("incomingNumber", "13800000003")).setup();
		assertEquals(View.VISIBLE, call.get().findViewById(R.id.view_gif).getVisibility());
		call.pause().stop().destroy();
		// id 0: a show picked at random among those stored
		pp.setPreferenceIntegerValue(key, 0);
		assertEquals(0, Activity_incall_web.queryAnimType(app));
		assertTrue(Activity_incall_web.getIncallAnimLocalDir(app, 0).endsWith(".gif"));
		// the current show's file is gone: its record is dropped and the default id comes back
		pp.setPreferenceIntegerValue(key, 71);
		new File(path).delete();
		assertNull(Activity_incall_web.getIncallAnimLocalDir(app, 1)); // no stored show of the default id
		assertEquals(0, Activity_incall_web.queryAnimType(app));
		Cursor c = app.getContentResolver().query(Table_anima.CONTENT_URI, null, "animid=71", null, null);
		assertEquals(0, c.getCount());
		c.close();
		assertEquals(Thread_downloadWebIncall.INCALL_ANIM_PACKAGE_DEFAULT_ID, pp.getPreferenceIntegerValueHaveDefault(key, 0));
	}
}
