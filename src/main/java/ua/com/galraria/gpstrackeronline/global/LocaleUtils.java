package ua.com.galraria.gpstrackeronline.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The language and country codes that the user's settings give ("ru", "ua", "en"), kept as they
 * come, and applied to an activity's resources. Ukrainian's resources are under its ISO code "uk".
 */
public class LocaleUtils {
    private static final String langKey = "localeLang";
    private static final String countryKey = "localeCountry";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("GPSOnline", Context.MODE_MULTI_PROCESS);
    }

    /** Empty until a language is kept, so that the account's language differs from it. */
    public static String getPrefLangCode(Context context) {
        return preferences(context).getString(langKey, "");
    }

    public static void setPrefLangCode(Context context, String code) {
        preferences(context).edit().putString(langKey, code).commit();
    }

    public static String getPrefCountryCode(Context context) {
        return preferences(context).getString(countryKey, "ru");
    }

    public static void setPrefCountryCode(Context context, String code) {
        preferences(context).edit().putString(countryKey, code).commit();
    }

    /**
     * Applies the language in place, so views inflated afterwards use its strings.
     */
    public static void updateConfiguration(Context context, String lang, String country) {
        Locale locale = new Locale(lang.equals("ua") ? "uk" : lang, country.toUpperCase(Locale.ROOT));
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
