/*
 * Receives Firebase Cloud Messaging pushes and keeps the device's registration token.
 * onMessageReceived logs the sender and ignores messages that have no notification payload. It
 * then routes by sender: topic messages become both a system notification, built by
 * generateNotification, and a toast, while direct messages open the in-app dialog through
 * AlertNotification.showDialog. onNewToken saves each new token to shared preferences, and
 * getStoredToken reads it back. getTokenProgrammatically fetches the current token and only logs
 * it.
 */
package ua.com.galraria.gpstrackeronline.global;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ua.com.galraria.gpstrackeronline.R;

public class FirebaseMessageService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.d(GlobalVar.TAG, "From: " + remoteMessage.getFrom());
        if (remoteMessage.getNotification() != null) {
            Log.d(GlobalVar.TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
        Log.e(GlobalVar.TAG, "GET FROM " + remoteMessage.getFrom());
        // getFrom() for a topic message contains "topics". Both branches read the title and body
        // from the notification payload, so a data-only message shows nothing.
        if (remoteMessage.getNotification() == null) {
            return;
        }
        // Topic messages produce a system notification and a toast. Any other sender gets the
        // in-app dialog, which appears only while the after-auth screen exists.
        if (remoteMessage.getFrom().contains("topics")) {
            // The body is passed before the title because generateNotification takes the message
            // first and the title second.
            generateNotification(getApplicationContext(),
                    remoteMessage.getNotification().getBody(),
                    remoteMessage.getNotification().getTitle());
            AlertNotification.showToast(remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody());
        } else {
            AlertNotification.showDialog(remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody());
        }
    }

    private void generateNotification(Context context, String msg, String title) {
        // Every notification is posted with this same id, so a new topic message replaces the
        // previous one if it is still shown.
        final int NOTIFY_ID = 1; // ID of notification

        String channelID = "chanelId";
        String channelName = "chanelId";
        // Android O and later require a channel before posting. Creating a channel with an id that
        // already exists does not add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent intent;
        PendingIntent pendingIntent;
        // opens the activity when the notification is tapped
        intent = new Intent(FirebaseMessageService.this, MainActivity.class);
        // MainActivity receives the title and body as extras when the user taps the notification.
        intent.putExtra("title", title);
        intent.putExtra("body", msg);
        // SINGLE_TOP reuses MainActivity when it is already at the top of the stack, instead of
        // stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Android S and later require an explicit mutability flag. Because the request code is
        // always 0 and FLAG_UPDATE_CURRENT is set, each new notification overwrites the extras of
        // the previous pending intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(FirebaseMessageService.this, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // Before S, ONE_SHOT lets this pending intent be sent only once.
            pendingIntent = PendingIntent.getActivity(FirebaseMessageService.this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The builder and the manager use the given context, so a topic message is posted whether
        // or not the main screen is open.
        final NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context, channelID);

        notifyBuilder.setContentText(msg);
        notifyBuilder.setContentTitle(title);
        // The notification is removed once the user taps it.
        notifyBuilder.setAutoCancel(true);
        notifyBuilder.setContentIntent(pendingIntent);
        notifyBuilder.setSmallIcon(R.mipmap.ic_launcher);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(NOTIFY_ID, notifyBuilder.build());

    }


    /**
     * The fetch is asynchronous and the result is only logged, so the token is never returned or
     * stored. The context parameter does not affect the result.
     */
    public static void getTokenProgrammatically(Context context) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.d(GlobalVar.TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get FCM registration token
                        String token = task.getResult();

                        Log.d(GlobalVar.TAG, "fcm token : " + token);
                    }
                });
    }

    @Override
    public void onNewToken(String token) {
        // Called by Firebase whenever the registration token changes, including the first time one
        // is issued.
        super.onNewToken(token);
        // Saved in the prefs file "_" under MyDbKeys.firebaseToken, where getStoredToken reads it.
        getApplicationContext().getSharedPreferences("_", Context.MODE_PRIVATE).edit()
                .putString(MyDbKeys.firebaseToken, token).apply();
    }

    /**
     * Returns "empty" until onNewToken has saved a token in the "_" preferences file.
     */
    public static String getStoredToken(Context context) {
        return context.getSharedPreferences("_", Context.MODE_PRIVATE).getString(MyDbKeys.firebaseToken,
                "empty");
    }
}
