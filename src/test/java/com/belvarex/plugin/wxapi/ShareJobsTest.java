package com.belvarex.plugin.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belvarex.plugin.R;
import com.belvarex.plugin.Servers;
import com.belvarex.plugin.ui.newcall.redenevlope.Activity_redEnvelope;
import com.belvarex.plugin.ui.newcall.redenevlope.RedEnvelopeJobsTest;
import com.belvarex.plugin.ui.shares.weibo.Activity_shareweibo;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A14: sharing to WeChat, QQ and Weibo through the SDK stand-ins, and the envelope a share brings. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
	private static HttpServer pictures;
	private static int phones = 0;
	private ActivityController<WXEntryActivity> shares;

	@BeforeClass
	public static void servers() throws Exception {
		Servers.start();
		// The share picture that WeChat's thumbnail is fetched from, served on this machine.
		final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/login_head.png"));
		pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pictures.createContext("/", ex -> {
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png);
			ex.close();
		});
		pictures.start();
		System.setProperty("belvarex.share.image", "http://127.0.0.1:" + pictures.getAddress().getPort() + "/act/3.png");
	}

	@AfterClass
	public static void stop() {
		pictures.stop(0);
		System.clearProperty("belvarex.share.image");
	}

	@Before
	public void signedIn() throws Exception {
		RedEnvelopeJobsTest.signIn(String.format("136%08d", ++phones), true);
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
		RedEnvelopeJobsTest.waitFor(() -> next[0] != null || (next[0] = shadowOf(a).getNextStartedActivity()) != null);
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
	public void shareToQQAndWeibo() throws Exception {
		shares.get().findViewById(R.id.ll_shraresQQ).performClick();
		assertTrue(openShareEnvelope(next(shares.get())));
		assertEquals("QQ分享成功", ShadowToast.getTextOfLatestToast());
		shares.get().findViewById(R.id.ll_sharesWeibo).performClick();
		Intent weibo = next(shares.get());
		assertEquals(Activity_shareweibo.class.getName(), weibo.getComponent().getClassName());
		Activity_shareweibo post = Robolectric.buildActivity(Activity_shareweibo.class, weibo).setup().get();
		ShadowLooper.idleMainLooper(); // Weibo's sign-in answers
		post.findViewById(R.id.shareweibo_btnSubmit).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("发送一条微博成功", ShadowToast.getTextOfLatestToast());
		assertTrue(post.isFinishing());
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
