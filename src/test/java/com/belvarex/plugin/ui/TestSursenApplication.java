package com.belvarex.plugin.ui;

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
 * keeps the first context; the contacts tab remembers the first login.
 */
public class TestSursenApplication extends SursenApplication implements TestLifecycleApplication {
	@Override
	public void beforeTest(Method method) {
	}

	/** Again before the test: a thread of the last test (a listener, a late answer) may have asked DBManager since. */
	@Override
	public void prepareTest(Object test) {
		afterTest(null);
	}

	@Override
	public void afterTest(Method method) {
		try {
			VolleyRequestQueueSingleton queue = (VolleyRequestQueueSingleton) set(VolleyRequestQueueSingleton.class, "instance", null);
			if (queue != null) {
				queue.getRequestQueue().cancelAll(r -> true);
				queue.getRequestQueue().stop();
			}
			set(DBManager.class, "dbManager", null);
			set(DBManager.class, "cxt", null);
			set(Fragment_contacts.class, "isFirstLogin", false);
		} catch (ReflectiveOperationException e) {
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
}
