/*
 * Robolectric tests that drive NotificationService directly. A push message becomes a posted
 * notification whose channel sound follows the sound preferences at that moment. A new token
 * reaches the app as a local broadcast. Before each test, setUp clears the AppPersistence
 * singleton and builds a fresh service; after each test, forgetReceivers clears the
 * LocalBroadcastManager singleton. This keeps preferences and receivers from leaking from one test
 * into the next.
 */
package com.rallato.rallato.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.rallato.rallato.Activity.MainActivity;
import com.rallato.rallato.Fragment.MapFragment;
import com.rallato.rallato.R;
import com.rallato.rallato.preference.AppPersistence;
import com.rallato.rallato.preference.AppPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private NotificationService service;

    /**
     * AppPersistence keeps the preferences of the first application it saw: forget them, so each
     * test starts from unset sound settings.
     */
    public static void resetPersistence() throws Exception {
        Field field = AppPersistence.class.getDeclaredField("mAppPersistence");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        // The reset must come before the service is built, so the new service sees no saved sound
        // settings.
        resetPersistence();
        service = Robolectric.buildService(NotificationService.class).create().get();
    }

    private Notification push(String body) {
        RemoteMessage message = new RemoteMessage(body);
        service.onMessageReceived(message);
        // The lookup uses the message's hashCode as the notification id, so each push reads back
        // its own notification even after earlier pushes in the same test.
        return shadowOf(manager()).getNotification(message.hashCode());
    }

    private NotificationManager manager() {
        return (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // The channel holds the sound: NotificationCompat drops the builder's on a channel.
    private NotificationChannel channel(Notification notification) {
        return manager().getNotificationChannel(notification.getChannelId());
    }

    // Pushes under Default, Custom, Default again and Sound off: each plays the sound of the moment.
    @Test
    public void eachPushPlaysTheSoundSetAtThatMoment() {
        // With no preference set, the notification carries the body as its text and opens
        // MainActivity. Its channel uses the default sound with an importance high enough to play
        // it.
        Notification notification = push("Van 1 ignition on");
        assertEquals("Van 1 ignition on", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel(notification).getSound());
        assertTrue(channel(notification).getImportance() >= NotificationManager.IMPORTANCE_DEFAULT);

        // Setting Custom to "Yes" switches the channel sound to the app's raw alarm resource,
        // addressed by package name and resource id.
        AppPreference.setPreference(service, AppPersistence.keys.Custom, "Yes");
        assertEquals(Uri.parse("android.resource://" + service.getPackageName() + "/" + R.raw.alarm),
                channel(push("SOS")).getSound());
        AppPreference.setPreference(service, AppPersistence.keys.Custom, "No");
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel(push("Overspeed")).getSound());
        // With Sound set to "No", the channel has no sound at all, so getSound returns null.
        AppPreference.setPreference(service, AppPersistence.keys.Sound, "No");
        assertNull(channel(push("Geofence exit")).getSound());
    }

    @Test
    public void newTokenReachesTheApplication() {
        final List<String> tokens = new ArrayList<>();
        // The receiver is registered before onNewToken runs, so it is listening when the token
        // broadcast is sent.
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tokens.add(intent.getStringExtra(MapFragment.KEY_TOKEN));
            }
        }, new IntentFilter(MapFragment.EVENT_TOKEN));
        service.onNewToken("token-1");
        // Local broadcasts are delivered through the main looper, so it must be idled first.
        // Otherwise tokens would still be empty and get(0) would throw.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("token-1", tokens.get(0));
    }

    // LocalBroadcastManager is a static singleton: the application that now holds a token must
    // not answer the next test's sign-in.
    @After
    public void forgetReceivers() throws Exception {
        Field field = LocalBroadcastManager.class.getDeclaredField("mInstance");
        field.setAccessible(true);
        field.set(null, null);
    }
}
