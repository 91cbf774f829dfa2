package com.belvarex.plugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

	@Test
	public void numberRules() {
		assertEquals("8613800138000", Common.filterUnNumber("+86 138-0013 8000"));
		assertEquals("", Common.filterUnNumber(null));
		assertTrue(Common.isMobile("13800138000"));
		assertTrue(Common.isMobile("+86 138-0013-8000"));
		assertFalse(Common.isMobile("12800138000"));
		assertFalse(Common.isMobile("010-12345678"));
		assertTrue(Common.isEmail("a.b+c@mail.example.com"));
		assertFalse(Common.isEmail("a@b"));
		Context c = RuntimeEnvironment.getApplication();
		int w = Common.getDevicePix(c)[0];
		assertEquals(1, Common.checkPostionView(0, c));
		assertEquals(2, Common.checkPostionView(w / 2, c));
		assertEquals(3, Common.checkPostionView(w - 1, c));
		assertEquals(Common.pseudoRandomHeadImageByContactId(7, c), Common.pseudoRandomHeadImageByContactId(7, c));
	}

	@Test
	public void urlQueryBecomesDecodedParams() {
		Map<String, String> m = Common.getParamsFromUrl("http://h/api?method=call.x&name=%E5%BC%A0+三&sign=a=b&flag");
		assertEquals("call.x", m.get("method"));
		assertEquals("张 三", m.get("name"));
		assertEquals("a=b", m.get("sign"));
		assertFalse(m.containsKey("flag"));
		assertTrue(Common.getParamsFromUrl("http://h/api").isEmpty());
		assertTrue(Common.getParamsFromUrl(null).isEmpty());
	}

	@Test
	public void daysSinceADate() {
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		assertEquals(0, Common.getChaTime(today));
		assertTrue(Common.getChaTime("2015-03-20") > 3000);
		assertEquals(Long.MAX_VALUE, Common.getChaTime("not a date"));
	}
}
