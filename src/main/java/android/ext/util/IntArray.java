/*
 * Treats int arrays as small lists and sets. Each changing method returns a new array, or the same
 * one when nothing changes, and never edits in place, so callers must keep the returned reference.
 * indexOf is a linear scan that add, remove and merge build on, while parse and toString convert
 * to and from separator-delimited text.
 */
package android.ext.util;

public final class IntArray {
	private IntArray() {
	}

	public static int indexOf(int[] a, int n) {
		int i;
		for (i = 0; i < a.length; i++) {
			if (a[i] == n) {
				return i;
			}
		}
		return -1;
	}

	public static int[] add(int[] a, int n) {
		// A value already present returns the same array unchanged.
		return indexOf(a, n) == -1 ? append(a, n) : a;
	}

	public static int[] append(int[] a, int n) {
		int[] tmp = new int[a.length + 1];
		System.arraycopy(a, 0, tmp, 0, a.length);
		tmp[a.length] = n;
		return tmp;
	}

	public static int[] remove(int[] a, int n) {
		int p = indexOf(a, n);
		// Removes only the first occurrence.
		return p != -1 ? removeAt(a, p) : a;
	}

	public static int[] removeAt(int[] a, int p) {
		// p must lie within 0..length-1, otherwise the copy throws.
		int[] tmp = new int[a.length - 1];
		System.arraycopy(a, 0, tmp, 0, p);
		System.arraycopy(a, p + 1, tmp, p, a.length - 1 - p);
		return tmp;
	}

	public static int[] concat(int[] a, int[] b) {
		int[] tmp = new int[a.length + b.length];
		System.arraycopy(a, 0, tmp, 0, a.length);
		System.arraycopy(b, 0, tmp, a.length, b.length);
		return tmp;
	}

	public static int[] merge(int[] a, int[] b) {
		// Keeps a as it is, including any duplicates it already holds, and appends each value of b
		// not yet present; {1,2} with {2,3,3} gives {1,2,3}.
		int[] tmp = a;
		for (int n : b) {
			tmp = IntArray.add(tmp, n);
		}
		return tmp;
	}

	public static int[] trim(int[] a, int size) {
		if (a.length > size) {
			int[] tmp = new int[size];
			System.arraycopy(a, 0, tmp, 0, size);
			a = tmp;
		}
		return a;
	}

	public static int[] parse(String s, String sep) {
		// An empty string yields an empty array, since splitting it would give one empty piece
		// that parseInt rejects; sep is a regular expression, and a non-numeric piece throws
		// NumberFormatException.
		String[] ss = s.length() > 0 ? s.split(sep) : new String[] {};
		int[] a = new int[ss.length];
		for (int i = 0; i < ss.length; i++) {
			a[i] = Integer.parseInt(ss[i]);
		}
		return a;
	}

	public static String toString(int[] a, String sep) {
		StringBuffer buf = new StringBuffer();
		for (int n : a) {
			if (buf.length() > 0) {
				buf.append(sep);
			}
			buf.append(n);
		}
		return buf.toString();
	}
}
