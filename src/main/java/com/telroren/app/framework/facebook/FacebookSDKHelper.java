/*
 * Wraps the Facebook SDK calls the app needs: starting the SDK, turning app-event logging on and
 * off, logging in with read permissions, and logging out. Both login helpers create a new
 * CallbackManager, attach the caller's callback to it and return it. The caller must keep that
 * manager and pass activity results to it, or the login result never reaches the callback. Logout
 * starts the SDK first when it has not been started yet.
 */
package com.telroren.app.framework.facebook;

import android.app.Activity;
import android.content.Context;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Collection;
import java.util.List;

public class FacebookSDKHelper {

    public static void sdkInitialize(Context context){
        FacebookSdk.sdkInitialize(context);
    }

    public static void activateApp(Context context){
        AppEventsLogger.activateApp(context);
    }

    public static void disactivateApp(Context context){
        AppEventsLogger.deactivateApp(context);
    }

    /**
     * The callback is registered on the shared LoginManager singleton before the login starts, so
     * the result of this login goes to the returned manager.
     */
    public static CallbackManager loginApp(Activity activity, Collection<String> permission, FacebookCallback<LoginResult> callback){
        CallbackManager callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, callback);
        LoginManager.getInstance().logInWithReadPermissions(activity, permission);
        return callbackManager;
    }

    /**
     * This only configures the button. The login starts when the user taps it, and the returned
     * manager receives that result.
     */
    public static CallbackManager loginAppByBtn(LoginButton btn, List<String> permission, FacebookCallback<LoginResult> callback) {
        CallbackManager callbackManager = CallbackManager.Factory.create();
        btn.setReadPermissions(permission);
        btn.registerCallback(callbackManager, callback);
        return callbackManager;
    }

    public static void logoutApp(Context context){
        if(FacebookSdk.isInitialized()){
            LoginManager.getInstance().logOut();
        } else {
            // LoginManager needs an initialised SDK, so this branch starts the SDK before logging
            // out.
            FacebookSdk.sdkInitialize(context);
            LoginManager.getInstance().logOut();
        }
    }
}
