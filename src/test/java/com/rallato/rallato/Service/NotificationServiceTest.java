package com.rallato.rallato.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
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
        resetPersistence();
        service = Robolectric.buildService(NotificationService.class).create().get();
    }

    private Notification push(String body) {
        RemoteMessage message = new RemoteMessage(body);
        service.onMessageReceived(message);
        return shadowOf(manager()).getNotification(message.hashCode());
    }

    private NotificationManager manager() {
        return (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // The channel holds the sound: NotificationCompat drops the builder's on a channel.
    private Uri channelSound() {
        return manager().getNotificationChannel("CHANNEL_ID").getSound();
    }

    @Test
    public void pushShowsNotificationWithTheDefaultSound() {
        Notification notification = push("Van 1 ignition on");
        assertEquals("Van 1 ignition on", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("CHANNEL_ID", notification.getChannelId());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channelSound());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // A channel keeps the sound it was first made with, so each setting gets a fresh one.
    @Test
    public void customSoundPlaysTheAlarm() {
        AppPreference.setPreference(service, AppPersistence.keys.Custom, "Yes");
        push("SOS");
        assertEquals(Uri.parse("android.resource://" + service.getPackageName() + "/" + R.raw.alarm), channelSound());
    }

    @Test
    public void soundOffMakesASilentChannel() {
        AppPreference.setPreference(service, AppPersistence.keys.Sound, "No");
        AppPreference.setPreference(service, AppPersistence.keys.Custom, "Yes");
        push("Geofence exit");
        assertNull(channelSound());
    }

    @Test
    public void newTokenReachesTheApplication() {
        final List<String> tokens = new ArrayList<>();
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tokens.add(intent.getStringExtra(MapFragment.KEY_TOKEN));
            }
        }, new IntentFilter(MapFragment.EVENT_TOKEN));
        service.onNewToken("token-1");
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
