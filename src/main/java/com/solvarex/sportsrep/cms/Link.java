/*
 * Parcelable external link with an id, type, title, description and URL. getLinkIconId maps link
 * ids to bundled icon drawables. Links are equal when their ids match, and toString returns the
 * URL.
 */
package com.solvarex.sportsrep.cms;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvarex.sportsrep.R;

public class Link implements Parcelable
{
    public int id;
    public String type;
    public String title, desc;
    public String url;
    
    Link()
    {
    }
    
    /**
     * Ids 1 to 4 map to the Wikipedia, Google, YouTube and Twitter icons. Any other id returns 0,
     * which is no valid resource.
     */
    public static int getLinkIconId(int id)
    {
    	switch(id)
    	{
			case 1:  return R.drawable.wikipedia_icon;
			case 2:  return R.drawable.google_icon;
			case 3:  return R.drawable.youtube_icon;
			case 4:  return R.drawable.twitter_icon;
			default: return 0;
    	}
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof Link) && ((Link)o).id == id;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
    	// Must follow the same field order as createFromParcel.
    	out.writeInt(id);
        out.writeString(type);
        out.writeString(title);
        out.writeString(desc);
        out.writeString(url);
    }
    
    public static final Parcelable.Creator<Link> CREATOR = new Parcelable.Creator<Link>() {
        public Link createFromParcel(Parcel in) {
        	Link object = new Link();
        	object.id = in.readInt();
            object.type = in.readString();
            object.title = in.readString();
            object.desc = in.readString();
            object.url = in.readString();
            return object;
        }
        public Link[] newArray(int size) {
            return new Link[size];
        }
    };
    
    @Override
    public String toString()
    {
        return url;
    }
}
