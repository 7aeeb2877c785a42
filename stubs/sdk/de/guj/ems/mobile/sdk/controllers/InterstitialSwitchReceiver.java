// Stand-in for the G+J EMS ad SDK (de.guj.ems.mobile.sdk): the interstitial receiver; with no ad server it
// answers through the intent's "ems_onAdEmpty" listener (declared as a <receiver> in the manifest).
package de.guj.ems.mobile.sdk.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InterstitialSwitchReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Object listener = intent.getSerializableExtra("ems_onAdEmpty");
		if (listener instanceof IOnAdEmptyListener) ((IOnAdEmptyListener) listener).onAdEmpty();
	}
}
