package com.belvarex.plugin.ui.mysettings;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.Servers;
import com.belvarex.plugin.SignedIn;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.ui.Activity_protocol;
import com.belvarex.plugin.ui.Splash_Home;
import com.belvarex.plugin.ui.persettings.Per_settings;
import com.belvarex.plugin.ui.syssettings.FeedbackActivity;
import com.belvarex.plugin.ui.syssettings.Sys_settings;
import com.belvarex.server.ProfileMethods;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.belvarex.plugin.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** My settings, the purse with its records, binding, changing and unbinding the payment account. */
@RunWith(RobolectricTestRunner.class)
public class PurseJobsTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Activity open(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
				intent).setup().get();
	}

	/** Fills and confirms the bind screen; returns it after the server answered. */
	private static BindAlipayActivity bind(Intent intent, String name, String account) throws Exception {
		BindAlipayActivity bind = (BindAlipayActivity) open(intent);
		((EditText) bind.findViewById(R.id.et_name)).setText(name);
		((EditText) bind.findViewById(R.id.et_account)).setText(account);
		bind.findViewById(R.id.bn_comfirm).performClick();
		return bind;
	}

	@Test
	public void settingsOpenThePurseWhoseRecordsArePaidToTheBoundAccount() throws Exception {
		Intent settings = SignedIn.signIn();
		String id = DBManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).queryExtensionId();
		ProfileMethods.INSTANCE.award(Servers.APP, id, 6, "现金红包", "12.50", "");
		ProfileMethods.INSTANCE.award(Servers.APP, id, 8, "优惠券", null, "http://127.0.0.1/coupon");
		Activity my = Robolectric.buildActivity(MySettingsActivity.class, settings).setup().get();
		until(() -> text(my, R.id.tv_luckymoney).equals("￥12.5") && text(my, R.id.tv_ticket).equals("1"));

		// each entry opens its screen
		Object[][] entries = { { R.id.rl_per_settings, Per_settings.class }, { R.id.rl_face, BonusListActivity.class },
				{ R.id.rl_luckymoney, MyPurseActivity.class }, { R.id.rl_ticket, BonusListActivity.class },
				{ R.id.rl_splash_help, Splash_Home.class }, { R.id.rl_feedback, FeedbackActivity.class },
				{ R.id.tv_provision, Activity_protocol.class }, { R.id.ib_sys, Sys_settings.class } };
		Intent purse = null, tickets = null;
		for (Object[] entry : entries) {
			my.findViewById((Integer) entry[0]).performClick();
			Intent started = shadowOf(my).getNextStartedActivity();
			assertEquals(((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
			purse = entry[0].equals(R.id.rl_luckymoney) ? started : purse;
			tickets = entry[0].equals(R.id.rl_ticket) ? started : tickets;
		}
		// the coupons, from the cached records, open their page
		BonusListActivity list = Robolectric.buildActivity(BonusListActivity.class, tickets).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.lv_bonus);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_operate).performClick();
		Intent page = shadowOf(list).getNextStartedActivity();
		assertEquals("http://127.0.0.1/coupon", page.getStringExtra("URL"));
		Activity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		assertEquals("优惠券", text(web, R.id.layout_titlebar_title));

		MyPurseActivity p = (MyPurseActivity) open(purse);
		ExpandableListView records = (ExpandableListView) p.findViewById(R.id.elv_cash_bonus);
		until(() -> text(p, R.id.tv_balance).equals("12.5") && records.getExpandableListAdapter().getChildrenCount(0) == 1);
		p.findViewById(R.id.rl_bindzhifubao).performClick();
		ShadowActivity.IntentForResult forResult = shadowOf(p).getNextStartedActivityForResult();
		BindAlipayActivity bind = bind(forResult.intent, "张三", "13812345678");
		until(bind::isFinishing);
		shadowOf(p).receiveResult(forResult.intent, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
		assertEquals("张*", text(p, R.id.tv_bind_name));
		assertEquals("138****5678", text(p, R.id.tv_bind_account));

		p.findViewById(R.id.bn_withdrawals).performClick();
		until(() -> text(p, R.id.tv_balance).equals("0.00"));
		assertEquals("提现成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bindResultsAndEmptyOrRefusedFields() throws Exception {
		Intent settings = SignedIn.signIn();
		ProfileMethods.INSTANCE.award(Servers.APP, DBManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
				.queryExtensionId(), 6, "现金红包", "12.50", "");
		MySettingsActivity my = Robolectric.buildActivity(MySettingsActivity.class, settings).setup().get();
		my.findViewById(R.id.rl_luckymoney).performClick();
		Intent purse = shadowOf(my).getNextStartedActivity();
		MyPurseActivity p = (MyPurseActivity) open(purse);
		until(() -> text(p, R.id.tv_balance).equals("12.5"));
		// withdrawing with no account bound leads to binding
		p.findViewById(R.id.bn_withdrawals).performClick();
		assertEquals("请先绑定账户!", ShadowToast.getTextOfLatestToast());
		Intent toBind = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(null, toBind.getStringExtra("extensionPaymentId"));
		// leaving the bind screen by 取消 or by the back key leaves the purse as it was
		String name = text(p, R.id.tv_bind_name), account = text(p, R.id.tv_bind_account);
		for (boolean backKey : new boolean[] { false, true }) {
			BindAlipayActivity left = (BindAlipayActivity) open(toBind);
			if (backKey)
				left.onBackPressed();
			else
				left.findViewById(R.id.bn_cancel).performClick();
			until(left::isFinishing);
			shadowOf(p).receiveResult(toBind, shadowOf(left).getResultCode(), shadowOf(left).getResultIntent());
			assertFalse(p.isFinishing());
			assertEquals(name + account + "12.5", text(p, R.id.tv_bind_name) + text(p, R.id.tv_bind_account)
					+ text(p, R.id.tv_balance));
		}

		BindAlipayActivity empty = bind(toBind, "", "13812345678");
		assertEquals("请填写姓名和支付宝账户", ShadowToast.getTextOfLatestToast());
		BindAlipayActivity refused = bind(toBind, "王五", "not-an-account");
		until(() -> "操作失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(empty.isFinishing() || refused.isFinishing());
		refused.findViewById(R.id.tv_get_cash_rule).performClick();
		assertEquals(GetCashRuleActivity.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());

		BindAlipayActivity bound = bind(toBind, "王五", "wang@example.com");
		until(bound::isFinishing);
		assertEquals(BindAlipayActivity.RESULT_BIND, shadowOf(bound).getResultCode());
		// the purse loads its accounts again after the bind: changing, then unbinding it
		shadowOf(p).receiveResult(toBind, BindAlipayActivity.RESULT_BIND, shadowOf(bound).getResultIntent());
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("wan****ample.com", text(p, R.id.tv_bind_account));
		p.findViewById(R.id.rl_bindzhifubao).performClick();
		Intent toChange = shadowOf(p).getNextStartedActivityForResult().intent;
		BindAlipayActivity changed = bind(toChange, "赵六", "13900001111");
		until(changed::isFinishing);
		assertEquals(BindAlipayActivity.RESULT_UPDATE, shadowOf(changed).getResultCode());
		shadowOf(p).receiveResult(toChange, BindAlipayActivity.RESULT_UPDATE, shadowOf(changed).getResultIntent());
		assertEquals("更新绑定成功", ShadowToast.getTextOfLatestToast());
		assertEquals("139****1111", text(p, R.id.tv_bind_account));

		BindAlipayActivity unbound = (BindAlipayActivity) open(toChange);
		unbound.findViewById(R.id.bn_cancel).performClick();
		until(unbound::isFinishing);
		assertEquals(BindAlipayActivity.RESULT_UNBIND, shadowOf(unbound).getResultCode());
		shadowOf(p).receiveResult(toChange, BindAlipayActivity.RESULT_UNBIND, shadowOf(unbound).getResultIntent());
		assertEquals("点击进行绑定", text(p, R.id.tv_bind_name));
		// the purse, opened again, knows no account: a withdrawal leads to binding
		MyPurseActivity again = (MyPurseActivity) open(purse);
		until(() -> text(again, R.id.tv_balance).equals("12.5"));
		again.findViewById(R.id.bn_withdrawals).performClick();
		assertEquals("请先绑定账户!", ShadowToast.getTextOfLatestToast());
	}
}
