/*
 * Covers the service's location side through MainScreen, Settings and the backend: tracking and
 * its broadcast, the one-time GPS settings prompt, answers to operator position requests, and the
 * location notice dialog. fix feeds a simulated GPS fix to the service's LocationManager and idles
 * the main looper so the listener and receivers run. idle advances the main looper's clock, and
 * answers reads the position replies that the backend has recorded.
 */
package com.galvofen.couriers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Location tracking, answers to the operator's position requests, the notice. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    static void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The elapsed time is set to now so the fix counts as current.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(Host.service.locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static JSONArray answers() {
        try {
            return Host.op("op_gps_answers").getJSONArray("answers");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void trackingStartsTwoSecondsAfterResumeWithPermissionAndIsBroadcast() throws Exception {
        LiveUpdatesTest.logIn();
        ActivityController<MainScreen> main = Robolectric.buildActivity(MainScreen.class).setup();
        Host.waitFor(() -> Utils.mBound);
        assertSame(Host.service, Utils.mService);
        idle(2);
        fix(55.1, 37.1);
        // Without permission the delayed start returns early: the fix is not delivered to the
        // service, and no socket is created.
        assertNull(MyFirebaseMessagingService.MyLocation);
        assertNull(MyFirebaseMessagingService.socket);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pausing and resuming schedules the start again, now with the permission granted.
        main.pause().resume();
        idle(2);
        main.get().findViewById(R.id.buttonSettings).performClick();
        Settings settings = Host.open(Settings.class);
        fix(55.75, 37.61);
        assertEquals(55.75, MyFirebaseMessagingService.MyLocation.getLatitude(), 1e-9);
        // Settings formats the broadcast fix as "lat, lon".
        assertEquals("55.75, 37.61", ((TextView) settings.findViewById(R.id.tGpsPosition)).getText().toString());

        Utils.stopMyService();
        idle(6);
        fix(10.0, 20.0);
        // Once the service is stopped, its listener is removed, so the later fix leaves MyLocation
        // at the earlier value.
        assertEquals(55.75, MyFirebaseMessagingService.MyLocation.getLatitude(), 1e-9);
    }

    @Test
    public void gpsOffLeadsToLocationSettingsOnceUntilReset() throws Exception {
        // Turning off the GPS provider makes checkGpsEnabled open the location settings.
        shadowOf(Host.service.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        int[] opened = new int[1];
        Runnable check = () -> {
            MyFirebaseMessagingService.checkGpsEnabled();
            // Drains every started activity and counts only the location-settings intents.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(i.getAction())) opened[0]++;
            }
        };
        check.run();
        check.run();
        assertEquals(1, opened[0]);
        // After the 60 s delay the flag is reset, so the third check prompts again.
        idle(60);
        check.run();
        assertEquals(2, opened[0]);
    }

    @Test
    public void operatorPositionRequestIsAnsweredForOwnFilialAtMostOncePer14Seconds() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainScreen main = LiveUpdatesTest.openMain();
        LiveUpdatesTest.joinRoom();
        // A fix is needed because handOn drops position requests while MyLocation is null.
        fix(55.75, 37.61);

        Host.op("op_ask_gps", "filials", "1", "cl", "5", "room", "room_7");
        Host.waitFor(() -> answers().length() == 1);
        JSONObject answer = answers().getJSONObject(0);
        // The answer carries the fix as "lat,lon" with no space, the courier's name and id 7, and
        // echoes the request's cl.
        assertEquals("55.75,37.61", answer.getString("coords"));
        assertEquals("Иван Петров", answer.getString("name"));
        assertEquals(7, answer.getInt("courier_id"));
        assertEquals(5, answer.getInt("cl"));

        // Less than 14 s after the first answer, cl 6 gets no reply.
        main.couriersAskGps(new JSONObject("{\"filials\":1,\"cl\":6}"));
        idle(14);
        main.couriersAskGps(new JSONObject("{\"filials\":2,\"cl\":7}"));
        // After the 14 s, filial 2 is skipped and the request with filials 0 is answered, so the
        // second answer has cl 8.
        main.couriersAskGps(new JSONObject("{\"filials\":0,\"cl\":8}"));
        Host.waitFor(() -> answers().length() >= 2);
        assertEquals(2, answers().length());
        assertEquals(8, answers().getJSONObject(1).getInt("cl"));
    }

    @Test
    public void locationNoticeShowsOnceThreeSecondsAfterStartAndOkRequestsPermissions() throws Exception {
        LiveUpdatesTest.logIn();
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        idle(3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Использование местоположения", shadowOf(dialog).getTitle().toString());
        // The shown flag is saved to preferences, which the next service's onCreate reads back.
        assertTrue(app.getSharedPreferences("mysettings", Context.MODE_PRIVATE)
                .getBoolean("DIALOG_LOCATION_SHOWED", false));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // SDK 35 ignores a request that mixes background with foreground location
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(request.requestedPermissions));
        assertFalse(dialog.isShowing());

        MyFirebaseMessagingService.DIALOG_LOCATION_SHOWED = false;
        // The new service reloads DIALOG_LOCATION_SHOWED as true from preferences, so the new
        // MainScreen shows no dialog and the latest one is still the first.
        Robolectric.buildService(MyFirebaseMessagingService.class).create();
        Robolectric.buildActivity(MainScreen.class).setup();
        idle(3);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
