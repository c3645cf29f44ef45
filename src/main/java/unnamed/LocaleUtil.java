/*
 * Applies the locale saved in preferences both to the given Resources and as the JVM default. The
 * stored value default keeps the device's current language, rebuilt as a language-only Locale.
 */
package unnamed;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleUtil {

    public static void applyLocale(Resources res) {
        String value = MessengerApp.getInstance().getPrefs().getLocale();
        if (value.equals("default")) {
            value = res.getConfiguration().locale.getLanguage();
        }
        Locale locale = new Locale(value);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        res.updateConfiguration(config, null);
    }
}
