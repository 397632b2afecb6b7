/*
 * Reads the install channel name from the app manifest's meta-data through the package manager.
 */
package com.selrovo.todayanimeimage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppUtils {

    /**
     * 渠道名: the UMENG_CHANNEL meta-data of the manifest, or "" when it can't be read.
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // get returns an Object, so String.valueOf turns a non-string value, such as a
                // number, into its text.
                return String.valueOf(info.metaData.get("UMENG_CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
