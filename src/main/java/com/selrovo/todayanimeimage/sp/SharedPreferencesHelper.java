/*
 * Wraps one private SharedPreferences file and keeps a single Editor, created in the constructor,
 * for all writes. put and getSharedPreference choose the typed accessor from the runtime type of
 * the value or the default, and every write commits synchronously before returning.
 */
package com.selrovo.todayanimeimage.sp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedPreferencesHelper {
    //SharedPreferences 简单封装，预存并随时读取数据
    private SharedPreferences sharedPreferences;
    /**
     * One editor is reused by put, remove and clear, and each commit writes every change made
     * through it so far.
     */
    private SharedPreferences.Editor editor = null;

    //构造函数
    public SharedPreferencesHelper(Context context, String fileName) {
        sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }


    //写入数据
    public void put(String key, Object value) {
        // Types other than String, Integer, Boolean, Float and Long are stored as their toString
        // text, so reading them back needs a String default.
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // 默认情况下，我们将其转换为字符串存储
            editor.putString(key, value.toString());
        }
        // commit writes synchronously and returns only once the file is updated.
        editor.commit();
    }


    // 根据传入的 默认值 的类型，自动调用相应的方法来获取数据
    public Object getSharedPreference(String key, Object defaultValue) {
        // The type of defaultValue decides which getter runs, so it must match the type stored
        // under key; any other default type reads a String, with null as the fallback.
        if (defaultValue instanceof String) {
            return sharedPreferences.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sharedPreferences.getInt(key, (Integer)defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sharedPreferences.getBoolean(key, (Boolean)defaultValue);
        } else if (defaultValue instanceof Float) {
            return sharedPreferences.getFloat(key, (Float)defaultValue);
        } else if (defaultValue instanceof Long) {
            return sharedPreferences.getLong(key, (Long)defaultValue);
        } else {
            // 默认情况下，我们将其作为字符串返回
            return sharedPreferences.getString(key, null);
        }
    }

    //删除指定数据
    public void remove(String key){
        editor.remove(key);
        editor.commit();
    }

    //清空所有数据
    public void clear() {
        editor.clear();
        editor.commit();
    }

    //查找数据
    public Boolean contain(String key){
        return sharedPreferences.contains(key);
    }

    //获取所有数据
    public Map<String, ?> getAll(){
        return sharedPreferences.getAll();
    }

}
