package com.selrovo.todayanimeimage;

import android.os.Bundle;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UMConfigure.preInit(this,"YOUR_UMENG_APP_KEY",AppUtils.getChannel(this));//预初始化
        // Give the plugin this activity as its context; this runs again whenever the activity is
        // recreated.
        UmengCommonSdkPlugin.setContext(this);
    }
}
