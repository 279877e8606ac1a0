package ua.com.galraria.gpstrackeronline.global;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * One Picasso, with its memory cache, for the whole app.
 */
public class PicassoCache {
    private static Picasso picassoInstance;

    public static synchronized Picasso getPicassoInstance(Context context) {
        if (picassoInstance == null) {
            picassoInstance = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return picassoInstance;
    }
}
