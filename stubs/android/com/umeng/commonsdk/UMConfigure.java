// Stand-in for the analytics SDK's configuration class (not served by a registry here).
// It only records that pre-initialisation happened; nothing is sent anywhere.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static void preInit(Context context, String appKey, String channel) {
        Log.d("UMConfigure", "preInit, channel " + channel);
    }
}
