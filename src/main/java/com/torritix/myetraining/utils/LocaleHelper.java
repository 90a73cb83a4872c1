package com.torritix.myetraining.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the language chosen in the app, kept in the default shared preferences, to a context.
 */
public class LocaleHelper {

    private static final String SELECTED_LANGUAGE = "LocaleHelper.selectedLanguage";

    /**
     * @return A context whose configuration uses the chosen language, or the device language
     * when none was chosen. Meant for attachBaseContext.
     */
    public static Context onAttach(Context context) {
        return updateResources(context, getLanguage(context));
    }

    private static String getLanguage(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(SELECTED_LANGUAGE, Locale.getDefault().getLanguage());
    }

    /**
     * Saves the language and applies it to the context's resources.
     *
     * @return A context configured with the language
     */
    public static Context setLocale(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(SELECTED_LANGUAGE, language).apply();
        return updateResources(context, language);
    }

    private static Context updateResources(Context context, String language) {
        // The device locale is kept whole (with its country) when its language is the chosen one.
        Locale locale = language.equals(Locale.getDefault().getLanguage()) ? Locale.getDefault() : new Locale(language);
        Locale.setDefault(locale);

        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // Kept on the given context too, so a base context updated after attach reloads strings.
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }
}
