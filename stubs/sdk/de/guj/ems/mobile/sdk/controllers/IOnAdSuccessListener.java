// Stand-in for the G+J EMS ad SDK (de.guj.ems.mobile.sdk): success callback, passed in intents.
package de.guj.ems.mobile.sdk.controllers;

import java.io.Serializable;

public interface IOnAdSuccessListener extends Serializable {
	void onAdSuccess();
}
