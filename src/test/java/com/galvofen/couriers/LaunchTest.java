/*
 * Checks that SplashActivity finishes and opens FirstScreen. It then checks that, once a backend
 * token is saved in "mysettings", opening FirstScreen also starts MainScreen.
 */
package com.galvofen.couriers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher SplashActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    @Test
    public void splashOpensFirstScreenAndWithSavedTokenAlsoMainScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        Host.open(FirstScreen.class);
        // With no saved token, nothing beyond FirstScreen is queued.
        assertNull(shadowOf(app).getNextStartedActivity());

        String token = Host.op("authorization", "login", "ivan", "password", "ivan123").getString("token");
        // apply writes the in-memory preferences at once, so the next SplashActivity already sees
        // the token.
        app.getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit().putString("token", token).apply();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Host.open drains every queued intent, so the intent checked next is the one FirstScreen
        // starts itself.
        Host.open(FirstScreen.class);
        assertEquals(MainScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
