/*
 * Turns each incoming Firebase push into a local notification that opens MainActivity when tapped,
 * and passes refreshed registration tokens to the application object. Two stored settings, read on
 * every message, pick the sound: silent, the bundled alarm resource, or the system default. That
 * choice names the channel and, on Android 8 and later, sets the channel's sound, which is what
 * those versions play.
 */
package com.rallato.rallato.Service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.rallato.rallato.Activity.MainActivity;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.R;
import com.rallato.rallato.Utils.Utils;

import java.util.Objects;

public class NotificationService extends FirebaseMessagingService {
    String sound = "";
    String custom = "";
    Context context;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Settings are reread per message, so a change takes effect on the next push without
        // restarting the service.
        sound = Utils.getSound(this);
        custom = Utils.getCustom(this);
        context = this;
        // Each sound setting posts on its own channel, since a channel keeps the sound it was
        // created with.
        String channelId = getString(R.string.notification_channel_id)
                + (!sound.equalsIgnoreCase("Yes") ? "_silent" : custom.equalsIgnoreCase("Yes") ? "_custom" : "_default");

        NotificationCompat.Builder notificationBuilder;
        // Matching ignores case: sound "yes" with custom "NO" takes the default branch and the
        // "_default" channel, while any sound value other than yes, empty included, goes silent
        // whatever custom holds.
        if (sound.equalsIgnoreCase("Yes")) {
            if (custom.equalsIgnoreCase("Yes")) {
                // Tapping opens MainActivity; FLAG_ONE_SHOT lets the pending intent fire only
                // once, and request code 0 is shared by all three branches.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_ONE_SHOT);
                // Points at the raw alarm resource inside this app's package; the channel below
                // builds the same URI so both agree.
                Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm);
                // getNotification() returns null for data-only messages, and requireNonNull then
                // throws NullPointerException, so no notification is shown for them.
                notificationBuilder = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notify_small)
                        .setContentTitle(getString(R.string.app_name))
                        .setSound(alarmSound)
                        .setContentText(Objects.requireNonNull(message.getNotification()).getBody())
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);
            } else {
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_ONE_SHOT);
                notificationBuilder = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notify_small)
                        .setContentTitle(getString(R.string.app_name))
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setContentText(Objects.requireNonNull(message.getNotification()).getBody())
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);
            }
        } else {
            // Before Android 8 the builder's null sound keeps the notification silent; later
            // versions take the sound from the channel instead.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_ONE_SHOT);
            notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_notify_small)
                    .setContentTitle(getString(R.string.app_name))
                    .setSound(null)
                    .setContentText(Objects.requireNonNull(message.getNotification()).getBody())
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String name = getString(R.string.app_name);
        // Channels exist only from API 26; on older versions the builder's own sound setting is
        // what plays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            if (sound.equalsIgnoreCase("Yes")) {
                if (custom.equalsIgnoreCase("Yes")) {
                    mChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm), null);
                } else {
                    mChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null);
                }
            } else {
                mChannel.setSound(null, null);
            }
            // Creating a channel that already exists keeps its original sound and importance; the
            // setting's own channel already has that setting's sound.
            notificationManager.createNotificationChannel(mChannel);
        }

        if (notificationManager != null) {
            // The message object's hash is the notification id, so separate messages normally
            // appear as separate entries rather than replacing each other.
            notificationManager.notify(message.hashCode(), notificationBuilder.build());
        }
    }

    /**
     * Hands every refreshed registration token to the application's broadcastToken.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        MainApplication application = (MainApplication) getApplication();
        application.broadcastToken(s);
    }
}
