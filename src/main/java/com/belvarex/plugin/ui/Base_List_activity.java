/*
 * Base list screen whose subclasses get title-bar helpers, one reusable progress dialog, a custom
 * two-button dialog, URL query parsing and a Volley GET for an extension's address list. Every
 * request it queues carries the tag "Base_List_activity", so cancelling the progress dialog or
 * destroying the screen cancels them through the shared queue. The response hooks only dismiss the
 * progress dialog, and subclasses can override them. The static api object is built by the first
 * instance's onCreate and shared by every later one.
 */
package com.belvarex.plugin.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belvarex.plugin.R;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.utils.Common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Base_List_activity extends ListActivity{
	private TextView titleTv;		//标题栏文字中间

	public ImageView titleRightBtn;	//标题栏右侧按钮
	public ImageView titleLeftBtn;	//标题栏左侧按钮
	
	/**
	 * A null title falls back to the activity's own label. The view is looked up on first use, so
	 * call this only after a layout containing the title bar is set.
	 */
	public void setTitle(String title) { 
		if(titleTv == null)
			titleTv = (TextView) findViewById(R.id.layout_titlebar_title);

		if(title == null)
			titleTv.setText(this.getTitle());
		else
			titleTv.setText(title);
	}
	
	/**
	 * Hiding uses INVISIBLE rather than GONE, so the button keeps its space and the title stays
	 * put. The Boolean is unboxed, so a null tag throws.
	 */
	public void useTitlebarLeftBtn(Boolean tag) {
		if(titleLeftBtn == null)
			titleLeftBtn = (ImageView) findViewById(R.id.layout_titlebar_leftBtn);
		if(tag)
			titleLeftBtn.setVisibility(View.VISIBLE);
		else
			titleLeftBtn.setVisibility(View.INVISIBLE);
	}
	
	public void useTitlebarRightBtn(Boolean tag) {
		if(titleRightBtn == null)
			titleRightBtn = (ImageView) findViewById(R.id.layout_titlebar_rightBtn);
		if(tag)
			titleRightBtn.setVisibility(View.VISIBLE);
		else
			titleRightBtn.setVisibility(View.INVISIBLE);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// Because the field is static, only the first instance builds it and later activities
    	// reuse that object.
    	if(api == null) {
			api = new GenerateApiUrl(this);
		}
	}
    
    public void onResponse_post(JSONObject response) {
    	dissmissMyProgressDialog();
    }
    
    public void onErrorResponse_post(VolleyError error) {
    	dissmissMyProgressDialog();
    }
    
    /**
     * Never returns null. For example, "page?a=1&b=2" gives {a=1, b=2}, while a null URL or one
     * without '?' gives an empty map.
     */
    public Map<String, String> getParamsFromUrl(String url) {
    	Map<String, String> map = null;
    	if(url != null && url.indexOf('?') != -1)
    		map = splitUrlQuery(url.substring(url.indexOf('?')+1));
    	if(map == null)
    		map = new HashMap<String, String>();
    	return map;
    }
    
    public Map<String, String> splitUrlQuery(String query) {
        Map<String, String> result = new HashMap<String, String>();
        final String[] pairs = query.split("&");
        if(pairs!=null && pairs.length>0) {
            for (String pair : pairs) {
                // The limit of 2 keeps later '=' signs in the value, so "k=a=b" maps k to "a=b". A
                // pair without '=' is dropped, a repeated key keeps its last value, and nothing is
                // URL-decoded.
                final String[] param = pair.split("=", 2);
                if(param!=null && param.length==2)
                	result.put(param[0], param[1]);
            }
        }
        return result;
    }
    
	private JsonObjectRequest getdoubiContacts;
    public void GetDoubiContacts(String extensionId_) {
        // A null or empty argument falls back to the id stored through DBManager.
        String extensionId=null;
        if(!TextUtils.isEmpty(extensionId_))
        	extensionId = extensionId_;
        else
        	extensionId = DBManager.getInstance(this).queryExtensionId();
		
    	String authCodeUrl = api.getExtensionAddressList(extensionId);
        getdoubiContacts = new JsonObjectRequest(Request.Method.GET, authCodeUrl, (JSONObject) null,
    		new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
    					onResponse_(response);
					}
				},
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
    				onErrorResponse_(error);
                }
            }
        );
        // This tag is the one onDestroy and onCancel_ cancel by, so it must stay in step with
        // them.
        getdoubiContacts.setTag("Base_List_activity");
        VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(getdoubiContacts);
    }
	public void onResponse_(JSONObject response) {
		dissmissMyProgressDialog();
	}
	
	public void onErrorResponse_(VolleyError error) {
		dissmissMyProgressDialog();
	}
	
	@Override
	protected void onDestroy() {
    	// Cancelled Volley requests deliver no callbacks, so no listener runs against a destroyed
    	// activity.
    	VolleyRequestQueueSingleton.getInstance(this).getRequestQueue().cancelAll("Base_List_activity");
		super.onDestroy();
	}
	
	public static GenerateApiUrl api;
	public View dialogView;
	public ProgressDialog mProgressDialog;
	/**
	 * The dialog is created once and reused. Cancelling it with back cancels every pending request
	 * with this class's tag, but showing it starts no request.
	 */
	public void showMyProgressDialog() {
		if(mProgressDialog == null){
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("玩命工作中……");
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					onCancel_(dialog);
				}
			});
		}
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
	}
	
	public AlertDialog dialog;
	public TextView dialogMsg;
	private TextView dialogTitle;
	private Button dialogPriv;
	private Button dialogNev;
	/**
	 * Each call builds a new dialog that back cannot dismiss. Null button texts fall back to
	 * R.string.ok and R.string.cancel. A null listener leaves that button without a click handler,
	 * so the caller must dismiss the dialog itself.
	 */
	public void showMyOKProgressDialog(String title,String message
			, String positive, View.OnClickListener positiveListener
			, String negative, View.OnClickListener negativeListener) {
    	dialogView = LayoutInflater.from(this).inflate(R.layout.layout_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setView(dialogView);
		dialog = builder.create();
		dialog.show();
		Window window = dialog.getWindow();
		// The width is the first value from Common.getDevicePix minus 40, and the height wraps its
		// content.
		window.setLayout(Common.getDevicePix(this)[0]-40, LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.layout_dialog);
		dialogTitle = (TextView) window.findViewById(R.id.layout_dialog_title);
		dialogMsg = (TextView) window.findViewById(R.id.layout_dialog_content);
		dialogPriv = (Button) window.findViewById(R.id.layout_dialog_btn_submit);
		dialogNev = (Button) window.findViewById(R.id.layout_dialog_cancle);
		dialogTitle.setText(title);
		dialogMsg.setText(message);
		if(positive != null)
			dialogPriv.setText(positive);
		else
			dialogPriv.setText(R.string.ok);
		if(positiveListener != null)
			dialogPriv.setOnClickListener(positiveListener);
		if(negative != null)
			dialogNev.setText(negative);
		else
			dialogNev.setText(R.string.cancel);
		if(negativeListener != null)
			dialogNev.setOnClickListener(negativeListener);
	}
	
	/**
	 * Does nothing if the progress dialog was never created or is already hidden.
	 */
	public void dissmissMyProgressDialog() {
		if(mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}
	
	public void onCancel_(DialogInterface dialog) {
    	VolleyRequestQueueSingleton.getInstance(this).getRequestQueue().cancelAll("Base_List_activity");
	}

	public void showToast(String s) {
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Here s is a string resource id that is resolved before showing.
	 */
	public void showToast(int s) {
		showToast(getString(s));
	}
}
