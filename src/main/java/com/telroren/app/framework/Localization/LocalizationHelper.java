/*
 * Persists a chosen app locale in the default shared preferences, applies it to a Context's
 * resource configuration and notifies registered delegates with the resulting Context.
 * setLocalization(Context, String) saves the identifier and forwards the parsed Locale to
 * setLocalization(Context, Locale), which does the platform-specific work. updateLocalized replays
 * the saved identifier, while clearLocalized only deletes it. Delegates live in a lazily created
 * static list shared by the whole process.
 */
package com.telroren.app.framework.Localization;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

public class LocalizationHelper {
    private static final String PrefKey_SavedLocale = "PrefKey_SavedLocale";
    private static final String PrefKey_DefaultLocale = "PrefKey_DefaultLocale";

    private static ArrayList<Delegate> sDelegates;
    private static Locale sAppDefaultLocal;
    /**
     * Initialized during class loading through getCurrentAppLocale, so it holds whatever
     * Locale.getDefault() returned then; setLocalization does not reassign it.
     */
    public static Locale CurrentAppLocale = getCurrentAppLocale();

    /**
     * Creates the delegate list on first use; add, remove and callback each call this while the
     * list is null, so none of them sees null.
     */
    private static void initHelper(){
        sDelegates = new ArrayList<>();
    }
    ///  Delegate
    public static void addDelegate(Delegate Delegate) {
        if (LocalizationHelper.sDelegates == null) {
            LocalizationHelper.initHelper();
        }
        // Duplicates are kept, so a delegate added twice is notified twice, and removeDelegate
        // drops only one occurrence.
        LocalizationHelper.sDelegates.add(Delegate);
    }

    public static void removeDelegate(Delegate Delegate) {
        if (LocalizationHelper.sDelegates == null) {
            LocalizationHelper.initHelper();
        }
        LocalizationHelper.sDelegates.remove(Delegate);
    }

    private static void callBackDelegate(Context context){
        if (LocalizationHelper.sDelegates == null) {
            LocalizationHelper.initHelper();
        }
        // Delegates are notified in registration order, receiving the Context that setLocalization
        // is about to return.
        for (Delegate eachDelegate: sDelegates){
            eachDelegate.didLocaleContextUpdate(context);
        }
    }

    public static Locale getCurrentAppLocale() {
        // Caches the first default locale seen; later changes to the JVM default do not alter the
        // returned value.
        if (LocalizationHelper.sAppDefaultLocal == null) {
            LocalizationHelper.sAppDefaultLocal = Locale.getDefault();
        }
        return LocalizationHelper.sAppDefaultLocal;
    }

    public static Context setLocalization(Context context, String localeIdentifier){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // The identifier is saved before parsing, so updateLocalized later replays the raw string
        // exactly as it was passed.
        editor.putString(PrefKey_SavedLocale, localeIdentifier);
        editor.apply();

        // Splits on hyphens: "en-US" gives Locale("en", "US") and "fr" gives Locale("fr"); only
        // the first two subtags are used.
        String[] subTags = localeIdentifier.split("-");
        Locale newLocate;

        if (subTags.length > 1) {
            newLocate = new Locale(subTags[0], subTags[1]);
        }else{
            newLocate = new Locale(subTags[0]);
        }
        return setLocalization(context, newLocate);
    }

    public static void updateLocalized(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if ( preferences.contains(PrefKey_SavedLocale)){
            // Reapplies the stored locale; the Context returned by setLocalization is not used
            // here, so only the resource update and delegate callbacks take effect.
            String localeIdentifier = preferences.getString(PrefKey_SavedLocale, "");
            setLocalization(context, localeIdentifier);
        }
    }

    /**
     * Only forgets the saved identifier; the configuration already applied to the resources stays
     * until another locale is set.
     */
    public static void clearLocalized(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if ( preferences.contains(PrefKey_SavedLocale)){
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(PrefKey_SavedLocale);
            editor.apply();
        }
    }
    @TargetApi(24)
    public static Context setLocalization(Context context, Locale locale){
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();

        // Above API 24 the locale list and the process-wide LocaleList default are replaced as
        // well; from API 17 a new configuration Context is created; below 17 only the shared
        // Configuration field is set and the original Context is kept.
        if(Build.VERSION.SDK_INT > 24) {
            config.setLocale(locale);
            //Android N introduce LocaleList that provide a cascading list of locale preferences.
            LocaleList newlist = new LocaleList(locale);
            LocaleList.setDefault(newlist);
            config.setLocales(newlist);
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        } else if(Build.VERSION.SDK_INT >= 17){
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        } else {
            config.locale = locale;
        }
        // Runs on every branch and mutates the passed Context's existing Resources, so code still
        // holding the old Context also picks up the locale; a failure is only logged and the
        // method continues.
        try{
            // Apply the configuration to the current resources immediately
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        } catch (Exception error){
            Log.v("Error", "Update configuration immediately fail" );
        }

        // Delegates receive the new configuration Context, or the original one below API 17.
        callBackDelegate(context);

        return  context;
    }

    @TargetApi(24)
    public static ContextWrapper getDefaultContextWrapper(Context context){
        return new ContextWrapper(context);
    }
    /**
     * Callback for observers that must react when setLocalization produces a localized Context.
     */
    public interface Delegate
    {
        void didLocaleContextUpdate(Context context);
    }

}
