package android.ext.os;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableUtils {
	
	private ParcelableUtils() {
	}
	
	/**
	 * Deep copy: the object is written to a parcel and read back through its CREATOR.
	 */
	@SuppressWarnings("unchecked")
	public static <P extends Parcelable> P clone(P p) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeParcelable(p, 0);
			parcel.setDataPosition(0);
			return (P) parcel.readParcelable(p.getClass().getClassLoader());
		} finally {
			parcel.recycle();
		}
	}
}
