package ua.com.galraria.gpstrackeronline.global;

import android.content.Context;

/**
 * A short message to the user.
 */
public class Toast {
    public static void showMsg(Context context, String text) {
        android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
    }
}
