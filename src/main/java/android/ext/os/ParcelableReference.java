package android.ext.os;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * Carries any object through an Intent inside this process. The object stays in a registry and
 * only its id is parcelled; the entry lives until its activity calls clearContext.
 */
public class ParcelableReference implements Parcelable {
	
	private static final SparseArray<Entry> s_entries = new SparseArray<Entry>();
	private static int s_nextId = 1;
	
	private final int m_id;
	
	public ParcelableReference(Activity owner, Object value) {
		synchronized (s_entries) {
			m_id = s_nextId++;
			s_entries.put(m_id, new Entry(owner, value));
		}
	}
	
	private ParcelableReference(int id) {
		m_id = id;
	}
	
	/**
	 * Returns null once the owning activity has cleared its references.
	 */
	public Object get() {
		synchronized (s_entries) {
			Entry entry = s_entries.get(m_id);
			return (entry != null) ? entry.value : null;
		}
	}
	
	public static void clearContext(Activity owner) {
		synchronized (s_entries) {
			for (int i = s_entries.size() - 1; i >= 0; i--) {
				if (s_entries.valueAt(i).owner == owner) {
					s_entries.removeAt(i);
				}
			}
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(m_id);
	}
	
	public static final Parcelable.Creator<ParcelableReference> CREATOR = new Parcelable.Creator<ParcelableReference>() {
		
		@Override
		public ParcelableReference createFromParcel(Parcel source) {
			return new ParcelableReference(source.readInt());
		}
		
		@Override
		public ParcelableReference[] newArray(int size) {
			return new ParcelableReference[size];
		}
	};
	
	private static class Entry {
		final Activity owner;
		final Object value;
		
		Entry(Activity owner, Object value) {
			this.owner = owner;
			this.value = value;
		}
	}
}
