/*
 * Creates and caches one signed-in connection to the server for the whole app. getServiceAsync
 * returns the cached client, Retrofit and WebService at once. Otherwise it queues the caller, and
 * the first caller queued triggers a new client and a call to addSession with the stored
 * credentials. All queued callers are then answered together, with the service or with a failure.
 * The last push token is kept and re-broadcast to MapFragment on request.
 */
package com.rallato.rallato;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rallato.rallato.APIService.WebService;
import com.rallato.rallato.Fragment.MapFragment;
import com.rallato.rallato.Model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Holds the signed-in session: one OkHttpClient (keeping the session cookie), its Retrofit and
 * WebService, and the signed-in user. Signs in with the APP_PREF url, email and password.
 */
public class MainApplication extends Application {

    /**
     * Called on the main thread once the service is ready, or when signing in failed.
     */
    public interface GetServiceCallback {
        void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service);

        /**
         * Called when the stored URL is unusable, the server refuses the credentials or the
         * request fails; its return value is not used here.
         */
        boolean onFailure();
    }

    private OkHttpClient client;
    private Retrofit retrofit;
    private WebService service;
    private User user;
    /**
     * Last token passed to broadcastToken; null until one arrives, and removeService does not
     * clear it.
     */
    private String token;

    // Callbacks waiting for the sign-in in progress.
    private final List<GetServiceCallback> callbacks = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // MapFragment asks for the last token when it starts, so a token that came before the
        // map reaches the server too.
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Nothing is sent before a token exists, so a request from the map that comes
                // earlier gets no reply.
                if (token != null) {
                    broadcastToken(token);
                }
            }
        }, new IntentFilter(MapFragment.EVENT_LOGIN));
    }

    public void getServiceAsync(GetServiceCallback callback) {
        if (service != null) {
            callback.onServiceReady(client, retrofit, service);
            return;
        }
        callbacks.add(callback);
        // Only the first queued caller starts a sign-in; later callers wait for the same result,
        // so two quick calls produce one addSession request.
        if (callbacks.size() == 1) {
            initService();
        }
    }

    private void initService() {
        SharedPreferences preferences = getSharedPreferences("APP_PREF", MODE_PRIVATE);
        final OkHttpClient newClient = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            // Cookies live only in memory inside this client, so a new sign-in starts with an
            // empty jar.
            private final List<Cookie> cookies = new ArrayList<>();

            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> list) {
                cookies.addAll(list);
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> matching = new ArrayList<>();
                for (Cookie cookie : cookies) {
                    if (cookie.matches(url)) {
                        matching.add(cookie);
                    }
                }
                return matching;
            }
        }).build();
        final Retrofit newRetrofit;
        try {
            // Retrofit needs a base URL that ends in a slash, which the stored URL lacks. A
            // missing URL becomes the text "null/", which Retrofit rejects with
            // IllegalArgumentException, as it does any malformed address.
            newRetrofit = new Retrofit.Builder()
                    .baseUrl(preferences.getString("url", null) + "/")
                    .client(newClient)
                    .addConverterFactory(JacksonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        private final Handler handler = new Handler(Looper.getMainLooper());

                        @Override
                        public void execute(Runnable command) {
                            // Posting to the main looper makes every Retrofit callback, including
                            // the sign-in reply below, run on the UI thread.
                            handler.post(command);
                        }
                    })
                    .build();
        } catch (IllegalArgumentException e) {
            // No usable server URL stored.
            failCallbacks();
            return;
        }
        final WebService newService = newRetrofit.create(WebService.class);
        newService.addSession(preferences.getString("email", null), preferences.getString("password", null)).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The new objects are published only after the server accepts the credentials,
                    // so a failed attempt leaves no half-built session.
                    client = newClient;
                    retrofit = newRetrofit;
                    service = newService;
                    user = response.body();
                    // The queue is copied and cleared before the loop, so a callback that calls
                    // getServiceAsync cannot change the list being iterated.
                    List<GetServiceCallback> ready = new ArrayList<>(callbacks);
                    callbacks.clear();
                    for (GetServiceCallback callback : ready) {
                        callback.onServiceReady(client, retrofit, service);
                    }
                } else {
                    failCallbacks();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                failCallbacks();
            }
        });
    }

    private void failCallbacks() {
        // Clearing first lets a failed caller call getServiceAsync again from its onFailure and
        // start a fresh sign-in, since the queue is then empty.
        List<GetServiceCallback> failed = new ArrayList<>(callbacks);
        callbacks.clear();
        for (GetServiceCallback callback : failed) {
            callback.onFailure();
        }
    }

    public WebService getService() {
        return service;
    }

    public User getSignedInUser() {
        return user;
    }

    /**
     * Forgets the session; the next getServiceAsync signs in again.
     */
    public void removeService() {
        client = null;
        retrofit = null;
        service = null;
        user = null;
    }

    /**
     * Hands a new push token to MapFragment, which stores it with the user.
     */
    public void broadcastToken(String fcmToken) {
        // Stored before broadcasting, so a MapFragment that starts later can ask for it again
        // through EVENT_LOGIN.
        token = fcmToken;
        Intent intent = new Intent(MapFragment.EVENT_TOKEN);
        intent.putExtra(MapFragment.KEY_TOKEN, fcmToken);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
