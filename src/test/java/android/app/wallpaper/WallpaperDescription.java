// Host stand-in: Robolectric 4.18.1's wallpaper shadow names this Android 16 class, which the
// SDK 35 jar lacks, so WallpaperManager can't load without it. Nothing calls it on SDK 35.
package android.app.wallpaper;

/**
 * Has no members, because only the class has to resolve for loading.
 */
public final class WallpaperDescription {
}
