package com.telroren.app;

import static org.robolectric.Shadows.shadowOf;

import com.telroren.app.content.MyApplication;

/**
 * The app in its host (Robolectric, robolectric.properties) as on a device without Google Play
 * services: the advertising-id service can't be bound, so the Facebook SDK's app events go on without
 * it instead of waiting on a worker thread for a bind that never comes (which used up AsyncTask's
 * threads over a run and held back the app's own tasks, such as the push notification).
 */
public class HostApplication extends MyApplication {

    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
