/*
 * Pre-initializes the Umeng SDK when the application process starts, passing the channel reported
 * by AppUtils.
 */
package com.selrovo.todayanimeimage;

import android.app.Application;

import com.umeng.commonsdk.UMConfigure;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        UMConfigure.preInit(this,"YOUR_UMENG_APP_KEY",AppUtils.getChannel(this));//预初始化
    }
}
