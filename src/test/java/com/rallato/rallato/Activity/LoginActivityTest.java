/*
 * Checks the sign-in flow that starts at SplashScreen. With the stored flag cleared, the splash
 * hands over to LoginActivity. A right password finishes the login screen and opens MainActivity,
 * while an empty field or a wrong password keeps the user on the login screen. openLogin and
 * signIn are shared by the first two tests, and each test reads back the APP_PREF preferences that
 * the activities write.
 */
package com.rallato.rallato.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.rallato.rallato.R;
import com.rallato.rallato.ServerBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class LoginActivityTest extends ServerBase {

    /**
     * Clears the authenticated flag with commit, which writes at once, before the splash is built,
     * so the splash routes to LoginActivity. The login screen is then started from the very intent
     * the splash produced.
     */
    private LoginActivity openLogin() {
        RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).edit()
                .putBoolean("authenticated", false).commit();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * The URL is typed with a trailing slash, yet the first test expects the stored url to equal
     * url without it.
     */
    private void signIn(LoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.edtUrl)).setText(url + "/");
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void signingInFromSplashScreenReachesMainActivity() throws Exception {
        final LoginActivity login = openLogin();
        assertEquals("demo@example.com", ((EditText) login.findViewById(R.id.edtEmail)).getText().toString());
        signIn(login, "demo");
        // The login request is answered asynchronously, and the login screen finishing marks
        // success.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).getBoolean("authenticated", false));
        assertEquals(url, login.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).getString("url", null));
    }

    @Test
    public void emptyFieldOrWrongPasswordStaysOnLogin() throws Exception {
        LoginActivity login = openLogin();
        // An empty password is rejected before any request is made, so its toast is read at once
        // without waiting.
        signIn(login, "");
        assertEquals("Enter server URL, e-mail and password", ShadowToast.getTextOfLatestToast());
        signIn(login, "wrong");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Login failed".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).getBoolean("authenticated", false));
    }

    /**
     * No preferences are cleared here, so the state this test starts in counts as signed in and
     * the splash skips LoginActivity. The EXIT extra makes a second splash finish without starting
     * anything.
     */
    @Test
    public void splashScreenOpensMainActivityWhenSignedInAndFinishesOnExit() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        Intent exit = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class).putExtra("EXIT", true);
        splash = Robolectric.buildActivity(SplashScreen.class, exit).setup().get();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
