// Stand-in for Google Play services Plus (com.google.android.gms.plus): a Google+ profile.
package com.google.android.gms.plus.model.people;

public interface Person {
	interface Name {
		String getGivenName();
		String getFamilyName();
	}

	String getId();
	Name getName();
}
