/*
 * Shows a fixed screen of cash-withdrawal rules: onCreate inflates the layout, sets the title bar
 * text, then wires the title bar's left button to close the activity.
 */
package com.belvarex.plugin.ui.mysettings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.ui.Base_activity;

/**
 * 提现规则界面
 * 
 */
public class GetCashRuleActivity extends Base_activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_cash_rule);
		
		TextView title = (TextView) findViewById(R.id.layout_titlebar_title);
		title.setText("提现规则");

		setBackBtn();
	}

	/**
	 * 返回按钮
	 */
	private void setBackBtn() {
		// titleLeftBtn is inherited from Base_activity; it has to be looked up after
		// setContentView, because before that findViewById returns null.
		titleLeftBtn = (ImageView) findViewById(R.id.layout_titlebar_leftBtn);
		titleLeftBtn.setVisibility(View.VISIBLE);
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		titleLeftBtn.setImageResource(R.drawable.back);
	}

}
