package com.belvarex.plugin.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltanex.sdk.FYClient;
import com.belvarex.plugin.R;
import com.belvarex.plugin.api.SipProfile;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.mysettings.MySettingsActivity;
import com.belvarex.plugin.ui.newcall.redenevlope.Activity_redEnvelope;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;

import org.json.JSONObject;

/**
 * Sign-in with a verification code: asks the server for a code, validates it, stores the account
 * row (id 1) and connects the VoIP client; RESULT_OK goes back to the caller.
 */
public class Activity_firstLogin extends Base_activity implements View.OnClickListener {
	public static final String EXTRA_HAVE_REDENVELOPE = "extra_have_redenvelope";
	private static final String TAG = "Activity_firstLogin";
	private EditText numberEdit;
	private EditText authcodeEdit;
	private RadioGroup sexGroup;
	private CheckBox agreeCheck;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firstlogin);
		numberEdit = (EditText) findViewById(R.id.activityFirsrLogin_number);
		authcodeEdit = (EditText) findViewById(R.id.activityFierstlogin_authcode);
		sexGroup = (RadioGroup) findViewById(R.id.activity_firstloginSex);
		agreeCheck = (CheckBox) findViewById(R.id.activity_firstLoginCheck);
		findViewById(R.id.activityFirstlogin_clear_phonenumber).setOnClickListener(this);
		findViewById(R.id.activityFirstlogin_getauthcode).setOnClickListener(this);
		findViewById(R.id.activityFirstlogin_submit).setOnClickListener(this);
		findViewById(R.id.activity_firstLoginPro).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activityFirstlogin_clear_phonenumber:
			numberEdit.setText("");
			break;
		case R.id.activityFirstlogin_getauthcode:
			getAuthcode();
			break;
		case R.id.activityFirstlogin_submit:
			submit();
			break;
		case R.id.activity_firstLoginPro:
			startActivity(new Intent(this, Activity_protocol.class));
			break;
		}
	}

	private String phoneNumber() {
		return numberEdit.getText().toString().trim();
	}

	private void getAuthcode() {
		if (TextUtils.isEmpty(phoneNumber())) {
			showToast(R.string.hint_inputPhoneNumber);
			return;
		}
		String phoneId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		request(api.getExtensionValidateCode(phoneNumber(), phoneId, Build.MODEL), false);
	}

	private void submit() {
		String authcode = authcodeEdit.getText().toString().trim();
		if (TextUtils.isEmpty(phoneNumber()) || TextUtils.isEmpty(authcode)) {
			showToast(R.string.authcode_must_true);
			return;
		}
		if (!agreeCheck.isChecked()) {
			showToast(R.string.user_agreement);
			return;
		}
		String sex = sexGroup.getCheckedRadioButtonId() == R.id.activity_firstloginSex_female ? "0" : "1";
		showMyProgressDialog();
		request(api.extensionValidate(phoneNumber(), authcode, sex), true);
	}

	private void request(String url, final boolean isLogin) {
		JsonObjectRequest request = new JsonObjectRequest(url, (JSONObject) null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						dissmissMyProgressDialog();
						if (!response.optBoolean("result", false)) {
							JSONObject error = response.optJSONArray("subErrors") == null ? null
									: response.optJSONArray("subErrors").optJSONObject(0);
							showToast(error == null ? getString(R.string.noti_authcode_error)
									: error.optString("message"));
						} else if (isLogin) {
							onLogined(response);
						} else {
							showToast(R.string.get_authcode);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dissmissMyProgressDialog();
						showToast(R.string.noti_authcode_error);
					}
				});
		request.setTag(TAG);
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}

	/** stores the account row and the setup flag, connects the VoIP client, then goes on */
	private void onLogined(JSONObject response) {
		JSONObject extension = response.optJSONObject("extension");
		JSONObject account = response.optJSONObject("account");
		ContentValues values = new ContentValues();
		values.put("id", 1);
		values.put("extensionId", extension.optString("extensionId"));
		values.put("extensionCode", extension.optString("extensionCode", phoneNumber()));
		values.put("headImage", extension.optString("headImage"));
		values.put("display_name", extension.optString("realName"));
		values.put("sex", extension.optString("sex"));
		values.put("email", extension.optString("email"));
		values.put("firstword", extension.optString("firstWord"));
		values.put("fy_count", account.optString("fyId"));
		values.put("fy_pwd", account.optString("fyPwd"));
		getContentResolver().delete(SipProfile.ACCOUNT_URI, null, null);
		getContentResolver().insert(SipProfile.ACCOUNT_URI, values);
		new PreferencesProviderWrapper(this).setPreferenceBooleanValue("has_already_setup", true);
		FYClient.instance().connect(Config.APP_ID, Config.APP_TOKEN, account.optString("fyId"),
				account.optString("fyPwd"));

		Intent next = new Intent(this, MySettingsActivity.class);
		if (getIntent().getBooleanExtra(EXTRA_HAVE_REDENVELOPE, false)) {
			next = new Intent(this, Activity_redEnvelope.class);
			next.putExtra("isFromDoubi", false);
			next.putExtra("isFromHelp", getIntent().getBooleanExtra("isFromHelp", false));
		}
		startActivity(next);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue().cancelAll(TAG);
		super.onDestroy();
	}
}
