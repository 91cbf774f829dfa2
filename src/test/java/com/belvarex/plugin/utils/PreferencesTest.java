package com.belvarex.plugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void providerWrapperTypedValuesAndDefaults() {
		Context c = RuntimeEnvironment.getApplication();
		PreferencesProviderWrapper p = new PreferencesProviderWrapper(c);
		assertNull(p.getPreferenceStringValue("last_contacts_save_time"));
		assertEquals("x", p.getPreferenceStringValue("last_contacts_save_time", "x"));
		assertFalse(p.getPreferenceBooleanValue("13800138000"));
		assertTrue(p.getPreferenceBooleanValue("has_guide_show", true));
		assertEquals(-1, p.getPreferenceIntegerValueHaveDefault("postlocalcontactsstate", -1));

		p.setPreferenceStringValue("last_contacts_save_count", "12");
		assertEquals(12, p.getPreferenceIntegerValue("last_contacts_save_count"));
		p.setPreferenceIntegerValue("postlocalcontactsstate", 2);
		assertEquals(2, new PreferencesProviderWrapper(c).getPreferenceIntegerValueHaveDefault("postlocalcontactsstate", -1));
		p.setPreferenceBooleanValue("13800138000", true);
		assertTrue(p.getPreferenceBooleanValue("13800138000"));
		p.setPreferenceStringValue("push_title", "t");
		p.setPreferenceStringValue("push_title", null);
		assertNull(p.getPreferenceStringValue("push_title"));

		p.resetAllDefaultValues();
		assertEquals(-1, p.getPreferenceIntegerValueHaveDefault("postlocalcontactsstate", -1));
		assertFalse(p.getPreferenceBooleanValue("13800138000"));
	}

	@Test
	public void dialpadSkinDefaultsToPlainAndIsWrittenOnEndEditing() {
		PreferencesWrapper w = new PreferencesWrapper(RuntimeEnvironment.getApplication());
		assertEquals("", w.getPreferenceStringValue("default_dialpad_skin"));
		w.startEditing();
		w.setPreferenceStringValue("default_dialpad_skin", "_ocean");
		assertEquals("", new PreferencesWrapper(RuntimeEnvironment.getApplication()).getPreferenceStringValue("default_dialpad_skin"));
		w.endEditing();
		assertEquals("_ocean", new PreferencesWrapper(RuntimeEnvironment.getApplication()).getPreferenceStringValue("default_dialpad_skin"));
	}
}
