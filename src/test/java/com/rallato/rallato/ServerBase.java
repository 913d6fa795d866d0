package com.rallato.rallato;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rallato.stubs.TrackingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * Starts the stand-in server on a free port with the sample data (without its live feed) and
 * stores its URL and the sample user's sign-in in APP_PREF, as LoginActivity does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerBase {

    protected TrackingServer server;
    protected String url;

    @Before
    public void startServer() throws Exception {
        ObjectNode data = (ObjectNode) new ObjectMapper().readTree(new File("stubs/server/data.json"));
        data.remove("feed");
        prepare(data);
        server = new TrackingServer(new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.UTF_8)));
        url = server.start(0);
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).edit()
                .putString("url", url)
                .putString("email", "demo@example.com")
                .putString("password", "demo")
                .putBoolean("authenticated", true)
                .commit();
    }

    /**
     * Lets a test change the data before the server starts.
     */
    protected void prepare(ObjectNode data) {
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
        // LocalBroadcastManager is a process-wide singleton: forget this test's receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Runs the main looper (where Retrofit and socket callbacks land) until the condition holds.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
