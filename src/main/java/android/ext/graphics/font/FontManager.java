/*
 * Keeps a process-wide registry linking font family names to Typefaces. It starts with the
 * platform's built-in faces and grows through loadFont, which loads a font from app assets. For
 * each loaded font it also stores the family name and a CSS @font-face rule. Lookups fall back to
 * defaults instead of returning null.
 */
package android.ext.graphics.font;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public final class FontManager {
	private static final String FONT_FACE = "@font-face {font-family: %s; src: url('file:///android_asset/%s');}";

	private static final HashMap<String, Typeface> TYPEFACES;
	private static final HashMap<Typeface, String> FAMILY_NAMES;
	private static final HashMap<Typeface, String> FONT_FACES;

	static {
		TYPEFACES = new HashMap<String, Typeface>();
		// Lookup keys here ("sans", "normal") differ from the names returned by getFontFamily
		// ("sans-serif"). DEFAULT has no family name, so it maps back to "default".
		TYPEFACES.put("normal", Typeface.DEFAULT);
		TYPEFACES.put("sans", Typeface.SANS_SERIF);
		TYPEFACES.put("serif", Typeface.SERIF);
		TYPEFACES.put("monospace", Typeface.MONOSPACE);
		FAMILY_NAMES = new HashMap<Typeface, String>();
		FAMILY_NAMES.put(Typeface.SERIF, "serif");
		FAMILY_NAMES.put(Typeface.SANS_SERIF, "sans-serif");
		FAMILY_NAMES.put(Typeface.MONOSPACE, "monospace");
		FONT_FACES = new HashMap<Typeface, String>();
	}

	private FontManager() {
	}

	public static void loadFont(Context context, String fontFamily, String fontPath) {
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
		TYPEFACES.put(fontFamily, typeface);
		FAMILY_NAMES.put(typeface, fontFamily);
		FONT_FACES.put(typeface, String.format(FONT_FACE, fontFamily, fontPath));
	}

	public static Typeface getTypeface(String fontFamily) {
		Typeface typeface = TYPEFACES.get(fontFamily);
		return typeface == null ? Typeface.DEFAULT : typeface;
	}

	public static String getFontFamily(Typeface typeface) {
		String fontFamily = FAMILY_NAMES.get(typeface);
		return fontFamily == null ? "default" : fontFamily;
	}

	public static String getFontFace(Typeface typeface) {
		String fontFace = FONT_FACES.get(typeface);
		// Built-in typefaces never have a rule, so they yield an empty string.
		return fontFace == null ? "" : fontFace;
	}
}
