package com.belvarex.plugin.ui;

/**
 * The app's account with the VoIP service (FYClient.connect). Placeholders: the real values
 * come from the service's console.
 */
public class Config {
	public static final String APP_ID = "YOUR_FY_APP_ID";
	public static final String APP_TOKEN = "YOUR_FY_APP_TOKEN";
}
