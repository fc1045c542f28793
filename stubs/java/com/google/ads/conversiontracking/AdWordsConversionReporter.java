/*
 * Stand-in for Google's AdWords conversion-tracking SDK: no registry serves it, and it reports to an
 * ad service, so here a conversion is only written to the device log.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

/**
 * Reports a conversion by writing it to the log; nothing leaves the device.
 */
public class AdWordsConversionReporter {

    private static final String TAG = "AdWordsConversion";

    private AdWordsConversionReporter() {
    }

    /**
     * Logs one conversion with its id, label and value. A repeatable conversion may be reported more
     * than once per install.
     */
    public static void reportWithConversionId(Context context, String conversionId, String label,
                                              String value, boolean isRepeatable) {
        Log.i(TAG, "conversion id=" + conversionId + " label=" + label + " value=" + value
                + " repeatable=" + isRepeatable);
    }
}
