package com.belteria.qifteli.common.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belteria.qifteli.R;
import com.belteria.qifteli.activities.SplashActivity;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // payload stays null unless the notification has a non-empty body, so data-only messages
        // always fall through to the defaults.
        String payload = null;
        if (message != null && message.getNotification() != null && message.getNotification().getBody() != null && !message.getNotification().getBody().equals("")) {
            payload = message.getNotification().getBody();
        }
        String title = null;
        String body = null;

        // The notification body is expected to carry a JSON object with "title" and "body"
        try {
            // A null or non-JSON payload throws here and is caught, leaving title and body null so
            // the fallback text below applies.
            JSONObject json = new JSONObject(payload);
            title = json.optString("title", null);
            body = json.optString("body", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (title == null || title.equals("")) {
            title = "Qiftelia";
        }

        if (body == null || body.equals("")) {
            body = "Bjeri ciftelise, ndjehu shqipetar.";
        }

        // CLEAR_TOP reuses an existing SplashActivity and drops any activities above it.
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets a tap fire only once, and request code 0 is shared by every
        // notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new message replace the previous notification instead of
        // stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
