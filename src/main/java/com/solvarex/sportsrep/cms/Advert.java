/*
 * Parcelable description of an advert slot: an id, a placement type string and two info strings,
 * built in this package or through makeAdvert. getType groups placement strings into three display
 * categories. toString joins the two info strings with a slash.
 */
package com.solvarex.sportsrep.cms;

import android.os.Parcel;
import android.os.Parcelable;

public class Advert implements Parcelable
{
	public static final String MAG_RECTANGLE = "Mrect";
	public static final String SPLASH_INTERSTITIAL = "Full";
	public static final String FLOW_INTERSTITIAL = "FlowInterstitial";
	public static final String VIDEO_INTERSTITIAL = "VideoInterstitial";
	public static final String ARTICLE_BANNER = "Bottom";
	public static final String HOME_BANNER = "BottomHome";
	/**
	 * Same value as ARTICLE_BANNER, so the two placements cannot be told apart by their type
	 * string.
	 */
	public static final String FLOW_BANNER = "Bottom";
	public static final String ARTICLE_AFFILIATION = "HTMLInjection";
	public static final String FLOW_NATIVE = "NativeAd"; 
	
	public int id;
	public String type;
	public int tagId;
	public String info1, info2;
	public int provId;
	
	Advert()
	{
	}
	
	/**
	 * Compares case-insensitively and returns 0 for the splash, flow and video interstitials, 1
	 * for the banners, 2 for the rectangle and -1 for anything else, e.g. "NativeAd". type must
	 * not be null.
	 */
	public static int getType(String type)
	{
		if(type.equalsIgnoreCase(SPLASH_INTERSTITIAL)) return 0;
		if(type.equalsIgnoreCase(HOME_BANNER)) return 1;
		if(type.equalsIgnoreCase(FLOW_INTERSTITIAL)) return 0;
		if(type.equalsIgnoreCase(FLOW_BANNER)) return 1;
		if(type.equalsIgnoreCase(MAG_RECTANGLE)) return 2;
		if(type.equalsIgnoreCase(ARTICLE_BANNER)) return 1;
		if(type.equalsIgnoreCase(VIDEO_INTERSTITIAL)) return 0;
		return -1;
	}
	
	/**
	 * Stores page as info1 and keyword as info2, with tagId and provId set to 0.
	 */
	public static Advert makeAdvert(int id, String type, String page, String keyword)
	{
		Advert advert = new Advert();
		advert.id = id;
		advert.type = type;
		advert.tagId = 0;
		advert.info1 = page;
		advert.info2 = keyword;
		advert.provId = 0;
		return advert;
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Identity comparison: an advert equals only itself, even when all its fields match
		// another's.
		return (o instanceof Advert) && ((Advert)o) == this;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// Parcels are read back by position, so this order must match createFromParcel field for
		// field.
		out.writeInt(id);
		out.writeString(type);
		out.writeInt(tagId);
		out.writeString(info1);
		out.writeString(info2);
		out.writeInt(provId);
	}
	
    public static final Parcelable.Creator<Advert> CREATOR
    		= new Parcelable.Creator<Advert>()
    		{
    	public Advert createFromParcel(Parcel in)
    	{
		    	Advert object = new Advert();
		    	object.id = in.readInt();
		    	object.type = in.readString();
		    	object.tagId = in.readInt();
		    	object.info1 = in.readString();
		    	object.info2 = in.readString();
				object.provId = in.readInt();
		    	return object;
    	}

    	public Advert[] newArray(int size)
    	{
			return new Advert[size];
    	}
    };
    
    @Override
	public String toString()
	{
		return info1 + "/" + info2;
	}
}
