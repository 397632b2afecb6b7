// Host fix, not app code: Robolectric 4.18.1's ShadowWallpaperManager names this API-36 class,
// which SDK 35 lacks, so WallpaperManager.getInstance fails without it on the test class path.
package android.app.wallpaper;

public final class WallpaperDescription {
    private WallpaperDescription() {
    }
}
