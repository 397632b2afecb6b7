/*
 * Toggle bound to the like URLs, writing the new state to PublicData.is_like after each accepted
 * request.
 */
package com.selrovo.todayanimeimage.user;

import android.content.res.Resources;

import com.selrovo.todayanimeimage.PublicData;
import com.selrovo.todayanimeimage.R;

/**
 * 用户点赞
 */
public class Like extends Toggle {
    public Like(Resources resources) {
        super(resources, R.string.like_add_url, R.string.like_remove_url, PublicData.is_like);
    }
}
