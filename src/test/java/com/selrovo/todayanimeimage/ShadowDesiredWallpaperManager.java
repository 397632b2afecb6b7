package com.selrovo.todayanimeimage;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/** A launcher that asks for a wallpaper two screens wide; Robolectric's asks for no size. */
@Implements(WallpaperManager.class)
public class ShadowDesiredWallpaperManager extends ShadowWallpaperManager {
    @Implementation
    protected int getDesiredMinimumWidth() {
        return 1440;
    }

    @Implementation
    protected int getDesiredMinimumHeight() {
        return 1280;
    }
}
