// Stand-in for the Android 16 class android.app.wallpaper.WallpaperDescription, which is missing from the
// Android 15 runtime used here: Robolectric's WallpaperManager shadow names it in its signatures, so without it
// any use of the WallpaperManager (Context.setWallpaper, live wallpapers) fails with NoClassDefFoundError.
package android.app.wallpaper;

public final class WallpaperDescription {
}
