// Stand-in for the G+J EMS ad SDK (de.guj.ems.mobile.sdk): error callbacks, passed in intents.
package de.guj.ems.mobile.sdk.controllers;

import java.io.Serializable;

public interface IOnAdErrorListener extends Serializable {
	void onAdError(String message);
	void onAdError(String message, Throwable t);
}
