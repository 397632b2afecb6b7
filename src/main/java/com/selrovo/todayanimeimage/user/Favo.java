/*
 * Toggle bound to the favourite URLs, writing the new state to PublicData.is_favo after each
 * accepted request.
 */
package com.selrovo.todayanimeimage.user;

import android.content.res.Resources;

import com.selrovo.todayanimeimage.PublicData;
import com.selrovo.todayanimeimage.R;

/**
 * 用户收藏
 */
public class Favo extends Toggle {
    public Favo(Resources resources) {
        super(resources, R.string.favo_add_url, R.string.favo_remove_url, PublicData.is_favo);
    }
}
