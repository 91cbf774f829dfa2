package com.belvarex.plugin.ui.skin;

import static com.belvarex.plugin.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.Servers;
import com.belvarex.plugin.SignedIn;
import com.belvarex.plugin.ui.game.GameDetail;
import com.belvarex.plugin.ui.game.GameListActivity;
import com.belvarex.plugin.ui.game.GameWebViewActivity;
import com.belvarex.plugin.ui.newcall.redenevlope.Activity_RE_sharkItOff;
import com.belvarex.plugin.utils.PreferencesWrapper;
import com.belvarex.plugin.widgets.Dialpad;
import com.belvarex.server.SettingsMethods;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Dial-pad skins and games, both opened from the shake screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SkinGameJobsTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	private static Intent fromMenu(int button) {
		Application app = RuntimeEnvironment.getApplication();
		Activity shake = Robolectric.buildActivity(Activity_RE_sharkItOff.class,
				new Intent(app, Activity_RE_sharkItOff.class)).setup().get();
		shake.findViewById(button).performClick();
		return shadowOf(shake).getNextStartedActivity();
	}

	private static int players(Intent list, int item) throws Exception {
		final ListView games = (ListView) Robolectric.buildActivity(GameListActivity.class, list).setup().get()
				.findViewById(R.id.lv_games);
		until(() -> games.getAdapter() != null && games.getAdapter().getCount() > item);
		return ((GameDetail) games.getAdapter().getItem(item)).getCount();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the keys' pictures decoded as they are
	public void chosenSkinShowsOnTheDialPad() {
		PreferencesWrapper prefs = new PreferencesWrapper(RuntimeEnvironment.getApplication());
		String before = prefs.getPreferenceStringValue("default_dialpad_skin");
		Activity skins = Robolectric.buildActivity(Activity_skin.class, fromMenu(R.id.ib_skin)).setup().get();
		ShadowLooper.idleMainLooper();
		GridView grid = (GridView) skins.findViewById(R.id.skin_gv);
		assertEquals(6, grid.getAdapter().getCount());
		// The golden skin (third) is picked and marked; the dial pad takes its keys and background.
		View golden = grid.getAdapter().getView(2, null, grid);
		golden.performClick();
		assertEquals("_golden", prefs.getPreferenceStringValue("default_dialpad_skin"));
		assertTrue(((android.widget.RadioButton) grid.getAdapter().getView(2, golden, grid)
				.findViewById(R.id.skin_check)).isChecked());
		Dialpad pad = new Dialpad(skins);
		pad.applyTheme();
		assertEquals(R.drawable.dial_num_1_golden,
				shadowOf(pad.findViewById(R.id.button1).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.golden_keyboard_bg,
				shadowOf(pad.findViewById(R.id.row_dialpad).getBackground()).getCreatedFromResId());
		// each key shows its own digit or symbol
		List<Bitmap> keys = new ArrayList<Bitmap>();
		for (int id : new int[] {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
				R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.buttonstar, R.id.buttonpound}) {
			Bitmap key = ((BitmapDrawable) pad.findViewById(id).getBackground()).getBitmap();
			for (Bitmap other : keys)
				assertFalse(key.sameAs(other));
			keys.add(key);
		}
		prefs.setPreferenceStringValue("default_dialpad_skin", before);
	}

	@Test
	public void gameListPlaysAGameAndCountsThePlayer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SignedIn.signIn("13300002201");
		SettingsMethods.INSTANCE.publishGame("跳一跳", "http://127.0.0.1/game/jump", 1.5, "跳");
		Intent list = fromMenu(R.id.ib_game);
		final ListView games = (ListView) Robolectric.buildActivity(GameListActivity.class, list).setup().get()
				.findViewById(R.id.lv_games);
		until(() -> games.getAdapter() != null && games.getAdapter().getCount() > 0);
		int last = games.getAdapter().getCount() - 1;
		int count = ((GameDetail) games.getAdapter().getItem(last)).getCount();
		games.getAdapter().getView(last, null, games).findViewById(R.id.iv_start).performClick();
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(GameWebViewActivity.class.getName(), play.getComponent().getClassName());
		Activity game = Robolectric.buildActivity(GameWebViewActivity.class, play).setup().get();
		assertEquals("跳一跳", ((android.widget.TextView) game.findViewById(R.id.layout_titlebar_title)).getText());
		assertEquals("http://127.0.0.1/game/jump",
				shadowOf((WebView) ((android.view.ViewGroup) game.findViewById(R.id.ll_webview)).getChildAt(0)).getLastLoadedUrl());
		// The list fetched again counts the new player (once the server has taken the play).
		until(() -> players(list, last) == count + 1);
	}
}
