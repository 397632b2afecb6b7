// Stand-in for the analytics SDK's plugin entry (not served by a registry here). There is nothing
// to report to, so it ignores the context it is given.
package com.umeng.umeng_common_sdk;

import android.content.Context;

public class UmengCommonSdkPlugin {
    public static void setContext(Context context) {
    }
}
