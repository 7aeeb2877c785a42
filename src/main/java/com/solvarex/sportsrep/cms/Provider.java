/*
 * Describes a news provider or, when id is negative, a category, with a name, category name,
 * description and two flags, and passes it through Parcel in a fixed field order. Equality and
 * hashCode both use only the id, so instances work as keys in hashed collections. The comparator
 * sorts by name.
 */
package com.solvarex.sportsrep.cms;

import android.ext.text.StringUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.solvarex.sportsrep.social.RSS;
import com.solvarex.sportsrep.social.SocialPlugins;

import java.util.Comparator;

public class Provider implements Parcelable {
	public int id;        // < 0 = category
	public String name;     // "Provider Name"
	public String category; // "Category Name"
	public String desc;     // "Description"
	public boolean new_;
	public boolean filter;
	public int tagId;

	public static final Comparator<Provider> ORDER_BY_NAME;
	static {
		ORDER_BY_NAME = new Comparator<Provider>() {
			public int compare(Provider p1, Provider p2) {
				int order = 0;
				if ((p1 != null) && (p2 != null)) {
					if (p1.id != p2.id) {
						// Orders by StringUtils.compareToNormalized on the names, then by
						// ascending id when the names compare equal, so two providers with
						// different ids never compare as 0. The same id gives 0, and nulls sort
						// last.
						order = StringUtils.compareToNormalized(p1.name, p2.name);
						if (order == 0)
							order = p1.id - p2.id;
					}
				} else {
					if (p2 != null)
						order =  1;
					else if (p1 != null)
						order = -1;
				}
				return order;
			}
		};
	}

	public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>() {
		public Provider createFromParcel(Parcel in) {
			Provider provider = new Provider();
			provider.id       = in.readInt();
			provider.name     = in.readString();
			provider.category = in.readString();
			provider.desc     = in.readString();
			// The booleans travel as ints: writeToParcel writes 1 or 0, and any nonzero value
			// reads back as true.
			provider.new_     = in.readInt() != 0;
			provider.filter   = in.readInt() != 0;
			provider.tagId    = in.readInt();
			return provider;
		}
		public Provider[] newArray(int size) {
			return new Provider[size];
		}
	};

	Provider() {}

	/**
	 * Fills the text fields with empty strings rather than null and clears both flags and tagId.
	 */
	public static Provider makeProvider(int id, String name) {
		Provider provider = new Provider();
		provider.id       = id;
		provider.name     = name;
		provider.category = "";
		provider.desc     = "";
		provider.new_     = false;
		provider.filter   = false;
		provider.tagId    = 0;
		return provider;
	}

	public boolean isCategory() {
		return id < 0;
	}

	public boolean isRSS() {
		return RSS.isProvider(id);
	}

	public boolean isSocial() {
		return SocialPlugins.isProvider(id);
	}

	/**
	 * Filterable means neither RSS.isProvider nor SocialPlugins.isProvider accepts the id.
	 */
	public boolean isFilterable() {
		return !isRSS() && !isSocial();
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Provider) && (((Provider) o).id == this.id);
	}

	@Override
	public int hashCode() {
		return id;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(name);
		out.writeString(category);
		out.writeString(desc);
		out.writeInt(new_ ? 1 : 0);
		out.writeInt((!filter) ? 0 : 1);
		out.writeInt(tagId);
	}

	@Override
	public String toString() {
		return name;
	}
}
