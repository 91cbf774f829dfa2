package com.belvarex.plugin.ui.mysettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belvarex.plugin.R;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.PostRequest;

import org.json.JSONObject;

/**
 * Binds, changes or unbinds the Alipay account that cash red packets are paid to. Started for
 * result by MyPurseActivity, which gets back 1 (bound), 2 (changed) or 3 (unbound) with the extras
 * "name" and "account", or RESULT_OK when it closes with none of these.
 */
public class BindAlipayActivity extends Base_activity implements OnClickListener {
	public static final int RESULT_BIND = 1;
	public static final int RESULT_UPDATE = 2;
	public static final int RESULT_UNBIND = 3;
	// Alipay's typeId among the payment types of call.payment.type.get
	private static final String ALIPAY_TYPE_ID = "1";

	private EditText etName;
	private EditText etAccount;
	// The bound account's id; null when none is bound (then only binding is possible).
	private String extensionPaymentId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_alipay);
		setResult(RESULT_OK);
		extensionPaymentId = getIntent().getStringExtra("extensionPaymentId");
		setTitle(extensionPaymentId == null ? "绑定支付宝账户" : "修改支付宝账户");
		useTitlebarLeftBtn(true);
		etName = (EditText) findViewById(R.id.et_name);
		etAccount = (EditText) findViewById(R.id.et_account);
		Button bnCancel = (Button) findViewById(R.id.bn_cancel);
		bnCancel.setText(extensionPaymentId == null ? "取消" : "解除绑定");
		bnCancel.setOnClickListener(this);
		findViewById(R.id.bn_comfirm).setOnClickListener(this);
		findViewById(R.id.tv_get_cash_rule).setOnClickListener(this);
		if (getIntent().getBooleanExtra("show_help", false)) {
			final View help = LayoutInflater.from(this).inflate(R.layout.help_activity_bind_alipay, null);
			help.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					help.setVisibility(View.GONE);
				}
			});
			addContentView(help, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public void onClick(View v) {
		String extensionId = DBManager.getInstance(this).queryExtensionId();
		switch (v.getId()) {
		case R.id.bn_comfirm:
			String name = etName.getText().toString().trim();
			String account = etAccount.getText().toString().trim();
			if (name.length() == 0 || account.length() == 0) {
				showToast("请填写姓名和支付宝账户");
				return;
			}
			if (extensionPaymentId == null) {
				send(api.bindPaymentUrl("", "", extensionId, ALIPAY_TYPE_ID, account, name), RESULT_BIND, name, account);
			} else {
				send(api.updateBindPaymentUrl("", "", extensionId, extensionPaymentId, account, name), RESULT_UPDATE, name,
						account);
			}
			break;
		case R.id.bn_cancel:
			if (extensionPaymentId == null) {
				finish();
			} else {
				send(api.unbindPaymentUrl("", "", extensionId, extensionPaymentId), RESULT_UNBIND, "点击进行绑定", "");
			}
			break;
		case R.id.tv_get_cash_rule:
			startActivity(new Intent(this, GetCashRuleActivity.class));
			break;
		default:
		}
	}

	/** Posts the request; on "result" true hands name and account back with resultCode and closes. */
	private void send(String url, final int resultCode, final String name, final String account) {
		showMyProgressDialog();
		PostRequest request = new PostRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				dissmissMyProgressDialog();
				if (response.optBoolean("result")) {
					setResult(resultCode, new Intent().putExtra("name", name).putExtra("account", account));
					finish();
				} else {
					showToast("操作失败，请重试");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dissmissMyProgressDialog();
				showToast("网络错误，请重试");
			}
		});
		request.setTag(this);
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}
}
