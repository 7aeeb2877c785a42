/*
 * Pairs a region id with its display name, sorts regions by name, compares and hashes them by id
 * only, and passes both fields through Parcel, id first.
 */
package com.solvarex.sportsrep.cms;

import android.ext.text.StringUtils;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class Region implements Parcelable {
	public int id;
	public String name;

	public static final Comparator<Region> ORDER_BY_NAME;
	static {
		ORDER_BY_NAME = new Comparator<Region>() {
			public int compare(Region r1, Region r2) {
				int order = 0;
				if ((r1 != null) && (r2 != null)) {
					if (r1.id != r2.id) {
						// Orders by normalized name, then by ascending id on equal names, so two
						// regions with the same name and ids 4 and 9 put 4 first. Nulls sort last
						// and equal ids give 0.
						order = StringUtils.compareToNormalized(r1.name, r2.name);
						if (order == 0)
							order = r1.id - r2.id;
					}
				} else {
					if (r2 !=null)
						order =  1;
					else if (r1 != null)
						order = -1;
				}
				return order;
			}
		};
	}

	public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {
		public Region createFromParcel(Parcel in) {
			Region region = new Region();
			// Read order must match writeToParcel: int id, then name.
			region.id = in.readInt();
			region.name = in.readString();
			return region;
		}
		public Region[] newArray(int size) {
			return new Region[size];
		}
	};

	Region() {}

	public static Region makeRegion(int id, String name) {
		Region region = new Region();
		region.id   = id;
		region.name = name;
		return region;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Region) && (((Region) o).id == this.id);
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
	}

	@Override
	public String toString() {
		return name;
	}
}
