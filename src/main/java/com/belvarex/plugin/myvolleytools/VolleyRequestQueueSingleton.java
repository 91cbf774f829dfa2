package com.belvarex.plugin.myvolleytools;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue, built on the application context.
 */
public class VolleyRequestQueueSingleton {
	private static VolleyRequestQueueSingleton instance;
	private final RequestQueue requestQueue;

	private VolleyRequestQueueSingleton(Context context) {
		Context app = context.getApplicationContext();
		requestQueue = Volley.newRequestQueue(app != null ? app : context);
	}

	public static synchronized VolleyRequestQueueSingleton getInstance(Context context) {
		if (instance == null)
			instance = new VolleyRequestQueueSingleton(context);
		return instance;
	}

	public RequestQueue getRequestQueue() {
		return requestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		requestQueue.add(req);
	}
}
