package com.belvarex.plugin;

import com.beltanex.server.SdkServer;
import com.belvarex.plugin.ui.Config;
import com.belvarex.server.AppServer;

/**
 * The stand-in servers that the app talks to, started once for all tests (and the start): call
 * start() in a @BeforeClass, before any app code reads GenerateApiUrl.dom.
 */
public final class Servers {
	public static final AppServer APP;
	public static final SdkServer SDK = new SdkServer().app(Config.APP_ID, Config.APP_TOKEN);
	private static final String SDK_URL;

	static {
		try {
			APP = AppServer.start();
			System.setProperty("belvarex.api.dom", APP.url());
			System.setProperty("belvarex.share.image", APP.url() + "/call-server/file?id=" + AppServer.SHARE_PICTURE);
			SDK_URL = SDK.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** also points the SDK back at SDK (a test's own SdkServer may have taken the setting) */
	public static void start() {
		System.setProperty("beltanex.sdk.server", SDK_URL);
	}
}
