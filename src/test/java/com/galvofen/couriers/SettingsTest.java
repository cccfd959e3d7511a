/*
 * Robolectric tests of the Settings screen, each starting from the application that Host.start
 * gives in setUp. Tests set system state through shadows (GPS provider, granted permissions,
 * notifications, network), open Settings from MainScreen, deliver window focus, and then read each
 * row's status text and toggle visibility. Other tests check the permission request flow, a
 * location broadcast shown after a pause, and the up arrow finishing the screen.
 */
package com.galvofen.couriers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** The Settings screen opened from MainScreen's buttonSettings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Reassigned in setUp before every test, because Robolectric gives each test a fresh
     * application.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    /**
     * Casts the found view to TextView, so an id that is not a TextView throws ClassCastException
     * and an id absent from the layout throws NullPointerException.
     */
    static String text(Settings s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE; the tests tell INVISIBLE permission toggles apart
     * from the GONE GPS switch toggle.
     */
    static int visibility(Settings s, int id) {
        return s.findViewById(id).getVisibility();
    }

    @Test
    public void deniedRowsOfferTogglesAndGrantingStartsTheServiceFunctions() throws Exception {
        // Only the GPS provider is turned off here, so the GPS switch row reads off with its
        // toggle shown, while network and notifications keep their defaults and read on and
        // allowed.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LiveUpdatesTest.openMain().findViewById(R.id.buttonSettings).performClick();
        Settings s = Host.open(Settings.class);
        // Every row assertion comes after focus is delivered, the point at which the tests expect
        // the rows to be up to date.
        s.onWindowFocusChanged(true);
        assertEquals("Запрещено", text(s, R.id.tPermGpsStatus));
        assertEquals(View.VISIBLE, visibility(s, R.id.tPermGpsToggle));
        assertEquals("Запрещено", text(s, R.id.tPermGps2Status));
        assertEquals(View.VISIBLE, visibility(s, R.id.tPermGps2Toggle));
        assertEquals("Выключено", text(s, R.id.tToggleGpsStatus));
        assertEquals(View.VISIBLE, visibility(s, R.id.tGpsStatusToggle));
        assertEquals("Включено", text(s, R.id.tToggleNetStatus));
        assertEquals("Разрешено", text(s, R.id.tPermPushStatus));

        // The GPS switch toggle sends the user to the system location source settings rather than
        // changing anything itself.
        s.findViewById(R.id.tGpsStatusToggle).performClick();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());

        // Granting takes two steps: the shadow grants the permissions, then the result is handed
        // to the activity by hand, since Robolectric does not answer requests on its own.
        s.findViewById(R.id.tPermGpsToggle).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(s).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        s.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Разрешено", text(s, R.id.tPermGpsStatus));
        assertEquals(View.INVISIBLE, visibility(s, R.id.tPermGpsToggle));
        // The grant also has to start the messaging service's work, shown by its static flag.
        assertTrue(MyFirebaseMessagingService.myFunctionStarted);

        // SDK 35 ignores a request that mixes background with foreground location
        s.findViewById(R.id.tPermGps2Toggle).performClick();
        // The whole list is compared, so any foreground permission added to this request fails the
        // test.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                Arrays.asList(shadowOf(s).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void positionFromBroadcastsStillShowsAfterPauseWithoutStop() throws Exception {
        // setup() runs create, start and resume; pause then resume without stop must keep the
        // location receiver working.
        ActivityController<Settings> s = Robolectric.buildActivity(Settings.class).setup();
        s.pause().resume();
        Location here = new Location("gps");
        here.setLatitude(55.75);
        here.setLongitude(37.61);
        // The action and extra key must match the ones Settings listens for; the Location travels
        // as a Parcelable extra.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.galvofen.couriers.broadcast").putExtra("com.galvofen.couriers.location", here));
        // LocalBroadcastManager delivers through the main looper, so it is idled before the row is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Shown as latitude, comma, space, longitude: 55.75 and 37.61 give "55.75, 37.61".
        assertEquals("55.75, 37.61", text(s.get(), R.id.tGpsPosition));
    }

    @Test
    public void grantedRowsHideTogglesOfflineAndMutedShowAndUpArrowFinishes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Notifications off makes the push row read denied with its toggle visible.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        MainScreen main = LiveUpdatesTest.openMain();
        // The network is cleared after MainScreen opens, both as networks and as active network
        // info, so Settings reads it as disconnected.
        shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        main.findViewById(R.id.buttonSettings).performClick();
        Settings s = Host.open(Settings.class);
        s.onWindowFocusChanged(true);
        assertEquals("Разрешено", text(s, R.id.tPermGpsStatus));
        assertEquals(View.INVISIBLE, visibility(s, R.id.tPermGpsToggle));
        assertEquals("Разрешено", text(s, R.id.tPermGps2Status));
        assertEquals(View.INVISIBLE, visibility(s, R.id.tPermGps2Toggle));
        assertEquals("Включено", text(s, R.id.tToggleGpsStatus));
        // The GPS provider was left at its enabled default, so its toggle is GONE here, not
        // INVISIBLE like the permission toggles.
        assertEquals(View.GONE, visibility(s, R.id.tGpsStatusToggle));
        assertEquals("Отключено", text(s, R.id.tToggleNetStatus));
        assertEquals("Запрещено", text(s, R.id.tPermPushStatus));
        assertEquals(View.VISIBLE, visibility(s, R.id.tPermPushToggle));

        // The home menu item, the up arrow, must finish the activity.
        s.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(s.isFinishing());
    }
}
