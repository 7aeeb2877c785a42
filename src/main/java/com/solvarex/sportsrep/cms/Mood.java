/*
 * Holds a mood id, name, numeric rate and icon bitmap; equality compares rate only, and toString
 * returns the name.
 */
package com.solvarex.sportsrep.cms;

import android.graphics.Bitmap;

public class Mood {
	public String id;
	public String name;
	public int    rate;
	public Bitmap icon;

	Mood() {}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Mood) && (((Mood) o).rate == this.rate);
	}

	@Override
	public String toString() {
		return name;
	}
}
