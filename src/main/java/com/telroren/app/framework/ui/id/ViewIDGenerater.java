package com.telroren.app.framework.ui.id;

import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out view ids for views built in code, like View.generateViewId but also below API 17.
 */
public class ViewIDGenerater {

    // Ids from aapt start at 0x7F000000, so generated ids stay below 0x00FFFFFF to never clash.
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Returns a positive id not used by any resource, never 0.
     */
    public static int generateViewId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        }
        for (;;) {
            final int result = sNextGeneratedId.get();
            // Wrap back to 1 after the last value, skipping 0.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) {
                newValue = 1;
            }
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
