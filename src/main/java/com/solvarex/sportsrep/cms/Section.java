/*
 * Holds a tag id with a name and URL and passes them through Parcel in that order. Two sections
 * are equal when their tag ids match, whatever their name or URL.
 */
package com.solvarex.sportsrep.cms;

import android.os.Parcel;
import android.os.Parcelable;

public class Section implements Parcelable {
	public int    tagId;
	public String name;
	public String url;

	public static final Parcelable.Creator<Section> CREATOR = new Parcelable.Creator<Section>() {
		public Section createFromParcel(Parcel in) {
			Section section = new Section();
			// Must read in the order writeToParcel writes: int tagId, then name, then url.
			section.tagId   = in.readInt();
			section.name    = in.readString();
			section.url     = in.readString();
			return section;
		}

		public Section[] newArray(int size) {
			return new Section[size];
		}
	};

	Section() {}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Section) && (((Section) o).tagId == this.tagId);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(tagId);
		out.writeString(name);
		out.writeString(url);
	}

	@Override
	public String toString() {
		return name;
	}
}
