// Stand-in for the phone's call-log provider (authority call_log): the app's DBProvider, whose matcher maps content://call_log/calls to its calllogs table, announcing each insert on the URI that it was asked with, as the phone's own provider does.
package com.belvarex.device;

import android.content.ContentValues;
import android.net.Uri;

import com.belvarex.plugin.db.DBProvider;

/** The calls kept in DBProvider's calllogs table; watchers of content://call_log/calls hear of new calls. */
public class DeviceCallLog extends DBProvider {
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = super.insert(uri, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return row;
	}
}
