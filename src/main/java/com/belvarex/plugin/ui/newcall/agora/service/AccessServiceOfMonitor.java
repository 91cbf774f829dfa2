package com.belvarex.plugin.ui.newcall.agora.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.belvarex.plugin.ui.SipHome;
import com.belvarex.plugin.ui.syssettings.Sys_settings;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;

/**
 * "Use as default dialer": while the switch in Sys_settings is on, a window of the system dialer
 * or contacts (their class names come from call.device.get) brings this app's dialer forward.
 */
public class AccessServiceOfMonitor extends AccessibilityService {
	public static final String LABEL_CONTACTS = "label_system_contacts";
	public static final String LABEL_SMS = "label_system_sms";
	public static final String LABEL_DIAL = "label_system_dial";

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
				|| event.getClassName() == null) {
			return;
		}
		PreferencesProviderWrapper ppw = new PreferencesProviderWrapper(this);
		if (!ppw.getPreferenceBooleanValue(Sys_settings.SYSTEM_DEFAULT_BUTTON, false)) {
			return;
		}
		String window = event.getClassName().toString();
		if (window.equals(ppw.getPreferenceStringValue(LABEL_DIAL, ""))
				|| window.equals(ppw.getPreferenceStringValue(LABEL_CONTACTS, ""))) {
			Intent dialer = new Intent(this, SipHome.class);
			dialer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(dialer);
		}
	}

	@Override
	public void onInterrupt() {
	}
}
