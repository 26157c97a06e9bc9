/*
 * Reports box capabilities from flags in InStaticMemorySettings. The static block runs once, when
 * the class is first loaded, and sets genericBox to 0 for build IDs that match the listed
 * patterns, which turns hasAspectSetting on.
 */
package com.caltaren.app.boxspecific;

import android.os.Build;

import com.caltaren.app.utils.InStaticMemorySettings;

public class BoxSpecificUtils {

    static {
        if (Build.ID.startsWith("VBOX_MX_")
                || Build.ID.matches("V[\\.0-9]*MX[0-9]*_[0-9]*")
                || Build.ID.matches("VBOX_M801_[0-9]*")) {
            InStaticMemorySettings.genericBox = 0;
        }
    }

    public static boolean hasAspectSetting() {
        return InStaticMemorySettings.genericBox == 0;
    }

    public static boolean hasHardwareAlphaBugSetting() {
        return InStaticMemorySettings.hwAlphaBug == 1;
    }
}
