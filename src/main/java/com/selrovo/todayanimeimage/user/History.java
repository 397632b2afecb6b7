package com.selrovo.todayanimeimage.user;

import android.content.res.Resources;

import com.selrovo.todayanimeimage.R;

/**
 * 浏览历史: the images the user set as wallpaper.
 */
public class History {
    private final Resources resources;

    public History(Resources resources) {
        this.resources = resources;
    }

    public void add(String id) throws Exception {
        Toggle.post(resources, R.string.history_add_url, id);
    }
}
