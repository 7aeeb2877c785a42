/*
 * Forwards every received broadcast to SmartExtensionService by retargeting the same intent, so
 * its action and extras reach the service unchanged.
 */
package com.solvarex.sportsrep.smartextension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmartExtensionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClass(context, SmartExtensionService.class);
		context.startService(intent);
	}
}
