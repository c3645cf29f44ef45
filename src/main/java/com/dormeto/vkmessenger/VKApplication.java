/*
 * Applies the language stored under the "locale" preference to the whole app. onCreate loads the
 * default preferences first, because onConfigurationChanged reads them, and then runs it once on
 * the current configuration.
 */
package com.dormeto.vkmessenger;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

public class VKApplication extends Application {

    SharedPreferences preferences;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        String language = preferences.getString("locale", "default");
        // Nothing changes for "default" or when the configuration already has that language. A
        // stored "fr" with an English configuration switches the default locale and resources to
        // French.
        if(!"default".equals(language)&&!newConfig.locale.getLanguage().equals(language)) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            newConfig.locale = locale;
            getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        onConfigurationChanged(getBaseContext().getResources().getConfiguration());
    }
}
