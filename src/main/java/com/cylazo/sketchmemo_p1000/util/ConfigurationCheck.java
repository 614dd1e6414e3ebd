/*
 * Decides whether the device is a licensed model by matching the device's model string against a
 * fixed list, and logs the model when nothing matches.
 */
package com.cylazo.sketchmemo_p1000.util;

import android.os.Build;
import android.util.Log;

public class ConfigurationCheck {
    public static String[] licensedModel = {
        "GT-P1000", "SHW-M180", "SHW-M185S", "SC-01C", "SGH-N023",
        "SCH-I800", "SPH-P100", "SGH-T849", "SGH-N023",
        "SGH-I987"
    };

    public static String TAG = "ConfigurationCheck";

    public static boolean licenseCheckModelNumber() {
        String strCurrentDevice = android.os.Build.MODEL;
        boolean result = false;
        for (int i = 0; i < licensedModel.length; i++) {
            // This is a substring match, so a model such as "SHW-M180S" passes through the
            // "SHW-M180" entry; the first hit ends the loop.
            if (strCurrentDevice.contains(licensedModel[i])) {
                result = true;
                break;
            }
        }

        if (!result) {
            Log.d(TAG, "License fail [" + android.os.Build.MODEL + "]");

        }

        return result;
    }

}
