/*
 * Declares one callback that receives a Context and an Intent.
 */
package com.telroren.app.framework.notification;

import android.content.Context;
import android.content.Intent;

public interface NotificationDelegate {

	public void didReceiveNotification(Context context, Intent intent);

}
