package com.belvarex.plugin.wxapi;

import static com.belvarex.plugin.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.belvarex.plugin.R;
import com.belvarex.plugin.Servers;
import com.belvarex.plugin.SignedIn;
import com.belvarex.plugin.ui.newcall.redenevlope.Activity_redEnvelope;
import com.belvarex.plugin.ui.newcall.redenevlope.RedEnvelopeJobsTest;
import com.belvarex.plugin.ui.shares.weibo.Activity_shareweibo;
import com.sina.weibo.sdk.net.WeiboServer;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Sharing to WeChat, QQ and Weibo through the SDK stand-ins, and the envelope a share brings. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
	private static int phones = 0;
	private ActivityController<WXEntryActivity> shares;

	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void signedIn() throws Exception {
		SignedIn.signIn(String.format("136%08d", ++phones));
		shares = shareScreen();
	}

	/** The share screen as an opened envelope starts it. */
	private static ActivityController<WXEntryActivity> shareScreen() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
		i.putExtra("headImg", "re_share_icon");
		i.putExtra("shareUrl", "http://127.0.0.1/call-server/shareRedPacket?extensionId=1&content=0.50");
		i.putExtra("shareTitle", "来抢红包");
		i.putExtra("shareText", "www.redpacket.example");
		return Robolectric.buildActivity(WXEntryActivity.class, i).setup();
	}

	private Intent next(final Activity a) throws Exception {
		final Intent[] next = new Intent[1];
		until(() -> next[0] != null || (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Shares to WeChat (a chat); WeChat's answer comes back to the share screen. */
	private Intent weChat(int answer) throws Exception {
		shares.get().findViewById(R.id.ll_sharesWeixin).performClick();
		Intent back = next(shares.get());
		assertEquals(WXEntryActivity.class.getName(), back.getComponent().getClassName());
		back.putExtra("wx_resp_errcode", answer);
		shares.newIntent(back);
		return shadowOf(shares.get()).getNextStartedActivity();
	}

	private static boolean openShareEnvelope(Intent next) throws Exception {
		assertTrue(next.getBooleanExtra("isFromShareComplete", false));
		return RedEnvelopeJobsTest.open(Robolectric.buildActivity(Activity_redEnvelope.class, next).setup().get());
	}

	@Test
	public void shareToWeChatBringsAnEnvelope() throws Exception {
		Intent next = weChat(0);
		assertTrue(shares.get().isFinishing());
		assertTrue(openShareEnvelope(next));
	}

	@Test
	public void shareToQQ() throws Exception {
		shares.get().findViewById(R.id.ll_shraresQQ).performClick();
		assertTrue(openShareEnvelope(next(shares.get())));
		assertEquals("QQ分享成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real PNG bytes
	public void shareToWeiboSendsThePicture() throws Exception {
		shares.get().findViewById(R.id.ll_sharesWeibo).performClick();
		Intent weibo = next(shares.get());
		assertEquals(Activity_shareweibo.class.getName(), weibo.getComponent().getClassName());
		Activity_shareweibo post = Robolectric.buildActivity(Activity_shareweibo.class, weibo).setup().get();
		ShadowLooper.idleMainLooper(); // Weibo's sign-in answers
		post.findViewById(R.id.shareweibo_btnSubmit).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("发送一条微博成功", ShadowToast.getTextOfLatestToast());
		assertTrue(post.isFinishing());
		// The status carries the shared picture (the share screen's re_share_icon) as PNG.
		List<Map<String, Object>> statuses = WeiboServer.statuses();
		byte[] png = (byte[]) statuses.get(statuses.size() - 1).get("pic");
		assertTrue(BitmapFactory.decodeByteArray(png, 0, png.length)
				.sameAs(BitmapFactory.decodeResource(post.getResources(), R.drawable.re_share_icon)));
	}

	@Test
	public void cancelledShareBringsNoneAndASecondShareNone() throws Exception {
		assertNull(weChat(-2));
		assertTrue(ShadowToast.showedToast("取消"));
		shares = shareScreen();
		assertTrue(openShareEnvelope(weChat(0)));
		shares = shareScreen();
		assertFalse(openShareEnvelope(weChat(0)));
		assertEquals("红包已经抢完了，下次再来吧", ShadowToast.getTextOfLatestToast());
	}
}
