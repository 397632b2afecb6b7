package com.selrovo.todayanimeimage.user;

import android.content.res.Resources;

import com.selrovo.todayanimeimage.R;
import com.selrovo.todayanimeimage.cJava;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds an image to, or removes it from, one of the user's sets on the server, and keeps the new
 * state in a PublicData map that the detail screens read first.
 */
class Toggle {
    private final Resources resources;
    private final int add_url;
    private final int remove_url;
    private final Map<String, Boolean> state;

    Toggle(Resources resources, int add_url, int remove_url, Map<String, Boolean> state) {
        this.resources = resources;
        this.add_url = add_url;
        this.remove_url = remove_url;
        this.state = state;
    }

    public void add(String id) throws Exception {
        post(resources, add_url, id);
        state.put(id, true);
    }

    public void remove(String id) throws Exception {
        post(resources, remove_url, id);
        state.put(id, false);
    }

    /**
     * POST {"id": id} to host + url with the user's token; throws the server's message when it
     * refuses.
     */
    static void post(Resources resources, int url, String id) throws Exception {
        Map<String, String> body = new HashMap<>();
        body.put("id", id);
        Map<String, Object> result = cJava.httpPostJson(resources.getString(R.string.host) + resources.getString(url), body, resources.getString(R.string.aes_key));
        if (result == null) {
            throw new Exception("网络错误, 请稍后再试");
        }
        if ((Integer) cJava.mapGet(result, "code", -1) != 0) {
            throw new Exception(String.valueOf(cJava.mapGet(result, "msg", "")));
        }
    }
}
