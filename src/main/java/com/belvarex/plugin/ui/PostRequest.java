package com.belvarex.plugin.ui;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request that posts getParams() as a form body. It parses the reply as JSON using the
 * charset from the response headers. The params and both listeners may be null.
 */
public class PostRequest extends Request<JSONObject> {

	private Response.Listener<JSONObject> mListener;
	private Map<String, String> mMap;

	/**
	 * 模拟form表单提交
	 * 
	 * @param url
	 * @param listener
	 * @param errorListener
	 */
	public PostRequest(String url, Map<String, String> map,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		mListener = listener;
		mMap = map;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return mMap;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Response<JSONObject> parseNetworkResponse(
			NetworkResponse response) {

		try {
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			return Response.success(new JSONObject(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {

		if (mListener != null)
			mListener.onResponse(response);
	}

}
