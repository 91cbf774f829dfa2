package com.belvarex.plugin.ui;

import com.beltanex.sdk.FYCall;
import com.beltanex.sdk.FYClient;
import com.belvarex.plugin.SignedIn;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.clicklog.ClickLogUploader;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.contacts.Fragment_contacts;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/**
 * The app as Robolectric runs it for tests (found by its name): after each test it forgets the singletons that outlive
 * the test's application in one JVM, as a new process would. Volley's queue is cancelled and dropped, else a late answer
 * reaches the next test's looper (or, dropped with the old looper, holds back later requests to the same URL); DBManager
 * and the click log keep the first context; the contacts tab remembers the first login; the SDK's connection and
 * listeners are static.
 */
public class TestSursenApplication extends SursenApplication implements TestLifecycleApplication {
	@Override
	public void beforeTest(Method method) {
	}

	/**
	 * Again before the test: a thread of the last test (a listener, a late answer) may have asked DBManager since. Then
	 * the context keepers take this application, so that such a thread can no longer hand them the last one.
	 */
	@Override
	public void prepareTest(Object test) {
		afterTest(null);
		try {
			set(DBManager.class, "cxt", this);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		DBManager.getInstance(this);
		ClickLogManager.getInstance(this);
		ClickLogUploader.getInstance(this);
	}

	@Override
	public void afterTest(Method method) {
		try {
			((java.util.List<?>) get(FYClient.class, "listeners")).clear();
			((java.util.List<?>) get(FYCall.class, "listeners")).clear();
			FYClient.instance().disconnect();
			SignedIn.until(() -> !FYClient.instance().isConnected()); // the registration clears on the SIP core's turn
			VolleyRequestQueueSingleton queue = (VolleyRequestQueueSingleton) set(VolleyRequestQueueSingleton.class, "instance", null);
			if (queue != null) {
				queue.getRequestQueue().cancelAll(r -> true);
				queue.getRequestQueue().stop();
			}
			set(DBManager.class, "dbManager", null);
			set(DBManager.class, "cxt", null);
			set(Fragment_contacts.class, "isFirstLogin", false);
			set(ClickLogManager.class, "clickLogManager", null);
			set(ClickLogManager.class, "context", null);
			set(ClickLogManager.class, "sp", null);
			set(ClickLogUploader.class, "instance", null);
			set(ClickLogUploader.class, "context", null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sets a static field, returning its old value. */
	private static Object set(Class<?> c, String name, Object value) throws ReflectiveOperationException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		Object old = f.get(null);
		f.set(null, value);
		return old;
	}

	private static Object get(Class<?> c, String name) throws ReflectiveOperationException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
