package ua.com.galraria.gpstrackeronline.global;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.preAuth.PreAuthController;

/**
 * The launcher. A tapped push notification opens it with "title" and "body" extras; they are kept
 * for the main screen, which shows them once. The stored language is applied, then the main screen
 * opens where a session token is stored, else sign-in.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        open(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        my_db my_db = new my_db();
        my_db.init(getApplicationContext());
        String title = intent.getStringExtra("title");
        if (title != null) {
            my_db.set(MyDbKeys.titleNotification, title);
            my_db.set(MyDbKeys.bodyNotification, String.valueOf(intent.getStringExtra("body")));
        }
        String lang = LocaleUtils.getPrefLangCode(this);
        if (!lang.isEmpty()) {
            LocaleUtils.updateConfiguration(getApplicationContext(), lang, LocaleUtils.getPrefCountryCode(this));
        }
        boolean session = !my_db.getString(MyDbKeys.token).equals("non");
        startActivity(new Intent(this, session ? AfterAuthController.class : PreAuthController.class));
        finish();
    }
}
