/*
 * Parcelable description of an event: its tag id, name, media and image URLs, and its sections.
 * Equality uses only tagId, and toString returns the name.
 */
package com.solvarex.sportsrep.cms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Event implements Parcelable
{
    public int tagId;
    public String name;
    public String mediaUrl;
    public String iconUrl;
    public String headerUrl;
    public String headerInverseUrl;
    public ArrayList<Section> sections;
    
    Event()
    {
    }
    
    @Override
    public boolean equals(Object o)
    {
        // Two events with the same tagId are equal, whatever their other fields hold.
        return (o instanceof Event) && ((Event)o).tagId == tagId;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(tagId);
        out.writeString(name);
        out.writeString(mediaUrl);
        out.writeString(iconUrl);
        out.writeString(headerUrl);
        out.writeString(headerInverseUrl);
        // Written last and read back last. Each Section must be a value that Parcel.writeList can
        // write, such as a Parcelable.
        out.writeList(sections);
    }
    
    public static final Parcelable.Creator<Event> CREATOR
            = new Parcelable.Creator<Event>()
            {
        public Event createFromParcel(Parcel in)
        {
            Event object = new Event();
            object.tagId = in.readInt();
            object.name = in.readString();
            object.mediaUrl = in.readString();
            object.iconUrl = in.readString();
            object.headerUrl = in.readString();
            object.headerInverseUrl = in.readString();
            // A new list is needed here because readList fills the list it is given and does not
            // return one.
            object.sections = new ArrayList<Section>();
            in.readList(object.sections, getClass().getClassLoader());
            return object;
        }

        public Event[] newArray(int size)
        {
            return new Event[size];
        }
    };
    
    @Override
    public String toString()
    {
        return name;
    }
}
