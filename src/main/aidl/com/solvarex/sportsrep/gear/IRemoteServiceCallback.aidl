package com.solvarex.sportsrep.gear;

import android.graphics.Bitmap;
import android.os.Bundle;

oneway interface IRemoteServiceCallback {
	void onConfigReceived(int requestId, in Bundle config);
	void onHomeReceived(int requestId, in List<Bundle> tags);
	void onFlowReceived(int requestId, in List<Bundle> flow);
	void onNewsReceived(int requestId, in Bundle news);
	void onProviderIconReceived(int requestId, in Bitmap icon);
	void onImageReceived(int requestId, in Bitmap image);
	void onThrowException(int requestId, String message);
}
