// Stand-in for the G+J EMS ad SDK (de.guj.ems.mobile.sdk): no-ad callback, passed in intents.
package de.guj.ems.mobile.sdk.controllers;

import java.io.Serializable;

public interface IOnAdEmptyListener extends Serializable {
	void onAdEmpty();
}
