// Stand-in for the Adjust install-attribution SDK 3.x (com.adjust.sdk): the install-referrer
// receiver; with no Adjust server the referrer is dropped.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
