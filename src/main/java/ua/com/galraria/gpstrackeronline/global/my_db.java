package ua.com.galraria.gpstrackeronline.global;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one store, the preferences file "GPSOnline" that GlobalFunc.logout clears.
 * An absent string reads "non", an absent boolean false.
 */
public class my_db {
    private SharedPreferences preferences;

    public void init(Context context) {
        preferences = context.getSharedPreferences("GPSOnline", Context.MODE_MULTI_PROCESS);
    }

    public String getString(String key) {
        return preferences.getString(key, "non");
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void set(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void set(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public void removeString(String key) {
        preferences.edit().remove(key).commit();
    }
}
