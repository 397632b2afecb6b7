/*
 * Detects MIUI by reading a system property through reflection.
 */
package com.selrovo.todayanimeimage.util;

import android.text.TextUtils;

public class RomUtil {

    /**
     * MIUI sets the system property ro.miui.ui.version.name.
     */
    public static boolean isMiui() {
        try {
            // SystemProperties is hidden API, reached by reflection; any failure reads as not
            // MIUI.
            Object name = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, "ro.miui.ui.version.name");
            return !TextUtils.isEmpty((String) name);
        } catch (Exception e) {
            return false;
        }
    }
}
