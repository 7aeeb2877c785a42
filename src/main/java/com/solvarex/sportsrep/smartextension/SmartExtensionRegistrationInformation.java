/*
 * Describes this app to the extension host at registration: one ContentValues set for the
 * extension itself and one for its single notification source, with labels, icons and colours read
 * from app resources through the stored Context. Only the notification API is required, at version
 * 1; widget, control and sensor report 0. The extension key and source id come from
 * SmartExtensionService, so both classes must agree on them.
 */
package com.solvarex.sportsrep.smartextension;

import android.content.ContentValues;
import android.content.Context;

import com.solvarex.sportsrep.R;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import java.util.ArrayList;

public class SmartExtensionRegistrationInformation extends RegistrationInformation {
	/**
	 * Needed for every string, colour and icon URI lookup in both configuration methods.
	 */
	private Context mContext;

	public SmartExtensionRegistrationInformation(Context context) {
		mContext = context;
	}

	@Override
	public int getRequiredNotificationApiVersion() {
		return 1;
	}

	@Override
	public int getRequiredWidgetApiVersion() {
		return 0;
	}

	@Override
	public int getRequiredControlApiVersion() {
		return 0;
	}

	@Override
	public int getRequiredSensorApiVersion() {
		return 0;
	}

	@Override
	public ContentValues getExtensionRegistrationConfiguration() {
		ContentValues values = new ContentValues();
		values.put("configurationActivity", SmartExtensionPreferenceActivity.class.getName());
		values.put("configurationText", mContext.getString(R.string.smartextension_title));
		values.put("name", mContext.getString(R.string.app_name));
		values.put("extension_key", SmartExtensionService.EXTENSION_KEY);
		values.put("extensionIconUri", ExtensionUtils.getUriString(mContext, R.drawable.icon_small));
		values.put("extension48PxIconUri", ExtensionUtils.getUriString(mContext, R.drawable.icon_medium));
		values.put("iconLargeUri", ExtensionUtils.getUriString(mContext, R.drawable.icon));
		values.put("packageName", mContext.getPackageName());
		values.put("launchMode", 1);
		// Reuses the getter so the registered value always equals the required notification
		// version.
		values.put("notificationApiVersion", getRequiredNotificationApiVersion());
		return values;
	}

	@Override
	public ContentValues[] getSourceRegistrationConfigurations() {
		ArrayList<ContentValues> registrationValuesList = new ArrayList<ContentValues>();
		// A single source, registered under the service's specific id.
		registrationValuesList.add(getSourceRegistrationConfiguration(SmartExtensionService.EXTENSION_SPECIFIC_ID));

		return registrationValuesList.toArray(new ContentValues[registrationValuesList.size()]);
	}

	private ContentValues getSourceRegistrationConfiguration(String extensionSpecificId) {
		ContentValues values = new ContentValues();
		values.put("extension_specific_id", extensionSpecificId);
		values.put("enabled", true);
		values.put("name", mContext.getString(R.string.app_name));
		values.put("packageName", mContext.getPackageName());
		values.put("color", mContext.getResources().getColor(R.color.notif_background));
		values.put("iconUri1", ExtensionUtils.getUriString(mContext, R.drawable.notif_icon_medium));
		values.put("iconUri2", ExtensionUtils.getUriString(mContext, R.drawable.notif_icon_small));
		// Stamped at the time of each call, so every registration sends a fresh value.
		values.put("updateTime", System.currentTimeMillis());
		values.put("supportsRefresh", false);
		values.put("textToSpeech", mContext.getString(R.string.notif_text_to_speech));
		// The action_1 key pairs this label with the action name that
		// SmartExtensionService.onViewEvent checks for.
		values.put("action_1", mContext.getString(R.string.action_view_in_phone));
		values.put("action_icon_1", ExtensionUtils.getUriString(mContext, R.drawable.action_view_in_phone));
		return values;
	}
}
