package ua.com.galraria.gpstrackeronline.global;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ua.com.galraria.gpstrackeronline.preAuth.PreAuthController;

/**
 * The launcher. A tapped push notification opens it with "title" and "body" extras; they are kept
 * for the main screen, which shows them once. Then sign-in opens.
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
        String title = intent.getStringExtra("title");
        if (title != null) {
            my_db my_db = new my_db();
            my_db.init(getApplicationContext());
            my_db.set(MyDbKeys.titleNotification, title);
            my_db.set(MyDbKeys.bodyNotification, String.valueOf(intent.getStringExtra("body")));
        }
        startActivity(new Intent(this, PreAuthController.class));
        finish();
    }
}
