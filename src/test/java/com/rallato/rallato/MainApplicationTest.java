/*
 * Robolectric tests of MainApplication.getServiceAsync against the test server, using the sign-in
 * that ServerBase stores. A shared callback records each ready service and each failure in lists.
 * One test checks that a sign-in yields one service that later calls reuse. Another checks that a
 * wrong stored password reaches onFailure and leaves no signed-in user. The last checks that an
 * error reply to a WebServiceCallback reaches onFailure and shows a toast instead of reaching
 * onSuccess.
 */
package com.rallato.rallato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rallato.rallato.APIService.WebService;
import com.rallato.rallato.APIService.WebServiceCallback;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MainApplicationTest extends ServerBase {

    /**
     * JUnit builds a new instance for each test, so these lists start empty in each one.
     */
    private final List<WebService> ready = new ArrayList<>();
    private final List<String> failed = new ArrayList<>();

    private final MainApplication.GetServiceCallback callback = new MainApplication.GetServiceCallback() {
        @Override
        public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
            ready.add(service);
        }

        @Override
        public boolean onFailure() {
            failed.add("failed");
            // The return value goes back to MainApplication; these tests only count the call.
            return false;
        }
    };

    @Test
    public void signInKeepsTheUserAndReusesTheSession() throws Exception {
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        application.getServiceAsync(callback);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ready.size() == 1;
            }
        });
        assertEquals("demo@example.com", application.getSignedInUser().getEmail());
        // No wait here: the second call must deliver the cached service at once, without the
        // looper running, so the size is already 2.
        application.getServiceAsync(callback);
        assertEquals(2, ready.size());
        assertSame(ready.get(0), ready.get(1));
        assertSame(ready.get(0), application.getService());
        assertTrue(failed.isEmpty());
    }

    @Test
    public void wrongPasswordReachesOnFailure() throws Exception {
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        // The stored password is changed before the first call, so sign-in is refused.
        application.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).edit().putString("password", "wrong").commit();
        application.getServiceAsync(callback);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failed.size() == 1;
            }
        });
        assertTrue(ready.isEmpty());
        // A refused sign-in leaves no signed-in user.
        assertEquals(null, application.getSignedInUser());
    }

    @Test
    public void errorResponseDoesNotReachOnSuccess() throws Exception {
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        application.getServiceAsync(callback);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ready.size() == 1;
            }
        });
        final List<String> results = new ArrayList<>();
        // Geofence 999 does not exist: the server answers 404.
        application.getService().deleteGeoFence(999).enqueue(new WebServiceCallback<ResponseBody>(application) {
            @Override
            public void onSuccess(Response<ResponseBody> response) {
                results.add("success");
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                // Calling super keeps the base handling, which the toast checks at the end rely
                // on.
                super.onFailure(call, t);
                results.add("failure");
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        // The 404 reply reached onFailure, not onSuccess.
        assertEquals("failure", results.get(0));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
    }
}
