package com.selrovo.todayanimeimage;

import androidx.fragment.app.Fragment;

import com.selrovo.todayanimeimage.sp.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * State shared by the screens: the images each list has loaded (with id -> index maps), the list
 * fragments that load more of them, the user's favourite and like changes, and the user token.
 */
public class PublicData {
    // 首页 横图 / 竖图
    public static ArrayList<HomeData> imgs = new ArrayList<>();
    public static ArrayList<HomeData> imgs_vertical = new ArrayList<>();
    public static Map<String, Integer> id2index = new HashMap<>();
    public static Map<String, Integer> id2index_vertical = new HashMap<>();
    // 收藏
    public static ArrayList<HomeData> user_favo_imgs = new ArrayList<>();
    public static ArrayList<HomeData> user_favo_imgs_vertical = new ArrayList<>();
    public static Map<String, Integer> user_favo_id2index = new HashMap<>();
    public static Map<String, Integer> user_favo_id2index_vertical = new HashMap<>();
    // 历史
    public static ArrayList<HomeData> user_history_imgs = new ArrayList<>();
    public static ArrayList<HomeData> user_history_imgs_vertical = new ArrayList<>();
    public static Map<String, Integer> user_history_id2index = new HashMap<>();
    public static Map<String, Integer> user_history_id2index_vertical = new HashMap<>();

    public static Fragment imgs_tabfragment;
    public static Fragment imgs_vertical_tabfragment;
    public static Fragment user_favo_imgs_tabfragment;
    public static Fragment user_favo_imgs_vertical_tabfragment;
    public static Fragment user_history_imgs_tabfragment;
    public static Fragment user_history_imgs_vertical_tabfragment;

    // 正在下载、设置壁纸
    public static boolean wallpaper_setting = false;
    // id -> 是否收藏 / 点赞, overriding what the list said
    public static Map<String, Boolean> is_favo = new HashMap<>();
    public static Map<String, Boolean> is_like = new HashMap<>();
    public static int loose = 0;

    private static SharedPreferencesHelper user() {
        return new SharedPreferencesHelper(MainActivity.mContext, "user");
    }

    public static String getUserToken() {
        return (String) user().getSharedPreference("token", "");
    }

    public static void setUserToken(String token) {
        user().put("token", token);
    }

    public static Map<String, String> default_header() {
        Map<String, String> header = new HashMap<>();
        header.put("token", getUserToken());
        return header;
    }
}
