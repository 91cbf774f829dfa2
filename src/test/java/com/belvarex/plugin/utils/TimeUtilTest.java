package com.belvarex.plugin.utils;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeUtilTest {

	@Test
	public void formats() {
		long before = System.currentTimeMillis();
		long stamp = Long.parseLong(TimeUtil.getCurrentTimeMillis());
		assertTrue(stamp >= before && stamp <= System.currentTimeMillis());
		assertTrue(TimeUtil.getDate("yyyy-MM-dd").matches("\\d{4}-\\d{2}-\\d{2}"));
		assertTrue(com.belvarex.plugin.clicklog.TimeUtil.getTimeOfYMD().matches("\\d{4}-\\d{2}-\\d{2}"));
		assertTrue(com.belvarex.plugin.clicklog.TimeUtil.getTimeofYMDHMS().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
	}
}
