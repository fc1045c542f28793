/*
 * Declares a static updateBadge hook that takes a Context and a String count; its body is empty.
 */
package com.telroren.app.framework.notification;

import android.content.Context;

public class ETBadgeHandler {

    public static void updateBadge(Context context, String count) {
	}

}
