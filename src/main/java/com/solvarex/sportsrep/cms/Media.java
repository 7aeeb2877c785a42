package com.solvarex.sportsrep.cms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class Media implements Parcelable {
	public static final String IMAGE = "img";
	public static final String VIDEO = "vid";

	public String                url;
	public String                contentType;  // "<img | vid>"
	public String                link;         // or null
	public int                   width;
	public int                   height;
	public String                title;        // null = none
	public String                copyright;    // null = none

	/**
	 * Sorts the largest pixel area first, so a 640x480 item (307200) comes before a 320x240 one
	 * (76800). Items with the same URL compare as 0, as do different URLs with the same area, and
	 * null entries sort after every non-null one.
	 */
	public static final Comparator<Media> ORDER_BY_SIZE;
	static {
		ORDER_BY_SIZE = new Comparator<Media>() {
			public int compare(Media m1, Media m2) {
				int order = 0;
				if ((m1 != null) && (m2 != null)) {
					if (!m1.url.equals(m2.url))
						order = (m2.width * m2.height) - (m1.width * m1.height);
				} else {
					if (m2 != null)
						order =  1;
					else if (m1 != null)
						order = -1;
				}
				return order;
			}
		};
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
	 * every later field.
	 */
	public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {
		public Media createFromParcel(Parcel in) {
			Media media = new Media();
			media.url         = in.readString();
			media.contentType = in.readString();
			media.link        = in.readString();
			media.width       = in.readInt();
			media.height      = in.readInt();
			media.title       = in.readString();
			media.copyright   = in.readString();
			return media;
		}
		public Media[] newArray(int size) {
			return new Media[size];
		}
	};

	Media() {}

	public static Media makeImage(String url, int width, int height) {
		Media media = new Media();
		media.url         = url;
		media.contentType = IMAGE;
		media.link        = null;
		media.width       = width;
		media.height      = height;
		media.title       = null;
		media.copyright   = null;
		return media;
	}

	public static Media makeVideo(String url, int width, int height, String link) {
		Media media = new Media();
		media.url         = url;
		media.contentType = VIDEO;
		media.link        = link;
		media.width       = width;
		media.height      = height;
		media.title       = null;
		media.copyright   = null;
		return media;
	}

	public boolean isImage() {
		return IMAGE.equals(contentType);
	}

	public boolean isVideo() {
		return VIDEO.equals(contentType);
	}

	@Override
	public boolean equals(Object o) {
		// Two medias are equal when their URLs match, both null included; type, size and link are
		// ignored.
		return (o instanceof Media) && ((this.url == null) ? (((Media) o).url == null) : this.url.equals(((Media) o).url));
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(contentType);
		out.writeString(link);
		out.writeInt   (width);
		out.writeInt   (height);
		out.writeString(title);
		out.writeString(copyright);
	}

	@Override
	public String toString() {
		return url;
	}
}
