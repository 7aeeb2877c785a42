/*
 * Static helpers for object arrays: a linear search by equals, truncation that keeps the runtime
 * element type, and joining elements with a separator.
 */
package android.ext.util;

import java.lang.reflect.Array;

public final class ArrayUtils {
	private ArrayUtils() {
	}

	public static int indexOf(Object[] a, Object o) {
		int i;
		for (i = 0; i < a.length; i++) {
			// Calls equals on each element, so a null element throws NullPointerException.
			if (a[i].equals(o)) {
				return i;
			}
		}
		return -1;
	}

	public static Object[] trim(Object[] a, int size) {
		if (a.length > size) {
			// The copy takes the source's component type, so callers can cast it back to their own
			// array type.
			Object[] tmp = (Object[]) Array.newInstance(a.getClass().getComponentType(), size);
			System.arraycopy(a, 0, tmp, 0, size);
			a = tmp;
		}
		return a;
	}

	public static String toString(Object[] a, String sep) {
		StringBuffer buf = new StringBuffer();
		for (Object o : a) {
			// Tests buffer length, not position, so after an element that appends nothing, such as
			// "", the next element gets no separator.
			if (buf.length() > 0) {
				buf.append(sep);
			}
			buf.append(o);
		}
		return buf.toString();
	}
}
