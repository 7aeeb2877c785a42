// Stand-in for the Sony SmartExtension SDK (com.sonyericsson.extras.liveware): what an extension
// registers with the host app.
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;

public abstract class RegistrationInformation {
	public abstract int getRequiredNotificationApiVersion();

	public abstract int getRequiredWidgetApiVersion();

	public abstract int getRequiredControlApiVersion();

	public abstract int getRequiredSensorApiVersion();

	public abstract ContentValues getExtensionRegistrationConfiguration();

	public abstract ContentValues[] getSourceRegistrationConfigurations();
}
