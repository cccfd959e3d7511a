/*
 * Drives the login flow through Robolectric and checks what logging in, failed logins, the demo
 * entry, the help screen, logging out, the FCM token and offline replay leave behind. Each test
 * begins with Host.start() in setUp and reads the same "mysettings" preferences the app writes.
 * Screens are built with Robolectric and moved through by clicks; Host.waitFor is given a
 * condition that the asynchronous work a click started must make true, and Host.open is then
 * called with the class the app should have moved to. The helpers login, logOut, enter, network
 * and fcmTokens are shared by several tests, and fcmTokens reads the stored FCM tokens back
 * through Host.op so a test can wait for a send or a delete to land.
 */
package com.galvofen.couriers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import gms.GooglePlayServices;

import java.io.ObjectInputStream;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Log in, demo, help, log out, the FCM token and the replay of requests skipped offline. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Set fresh by Host.start() before each test; the started-activity queue of its shadow shows
     * whether a click moved to another screen.
     */
    Application app;
    /**
     * The preferences file where the session is kept; tests read it after an action to see what
     * was saved or cleared.
     */
    SharedPreferences prefs;

    /**
     * Runs before each test, so the preferences handle always belongs to the application from this
     * run's Host.start().
     */
    @Before
    public void setUp() throws Exception {
        app = Host.start();
        prefs = app.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
    }

    /**
     * Logs in with valid credentials, then checks that the saved token is accepted by the
     * authorization op, that every session field was stored, and that a new FirstScreen fills in
     * the saved login and password.
     */
    @Test
    public void loginSavesTheSessionOpensMainScreenAndIsFilledInNextTime() throws Exception {
        enter(Robolectric.buildActivity(FirstScreen.class).setup().get(), "ivan", "ivan123");
        Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Host.open(MainScreen.class);

        String token = prefs.getString("token", "");
        // Asking the authorization op who owns the saved token proves the token works, not only
        // that it was stored.
        assertEquals("Иван Петров", Host.op("authorization", "token", token).getString("username"));
        // The seven session values are joined with "|" so one assertion shows every mismatch at
        // once; the int default of 0 makes a missing key show up as 0 in the string.
        assertEquals("Иван Петров|room_7|7|1|1|ivan|ivan123", prefs.getString("username", "") + "|"
                + prefs.getString("room_id", "") + "|" + prefs.getInt("courier_id", 0) + "|" + prefs.getInt("filial", 0)
                + "|" + prefs.getInt("permission_free_orders", 0) + "|" + prefs.getString("login", "")
                + "|" + prefs.getString("pass", ""));
        // Status codes from the login answer are stored too: the completed code must be 3, and the
        // free one only non-empty.
        assertEquals(3, prefs.getInt("status_completed_int", 0));
        assertFalse(prefs.getString("status_free", "").isEmpty());

        // A second FirstScreen, built after the login, reads the saved login and password back
        // into its inputs.
        FirstScreen next = Robolectric.buildActivity(FirstScreen.class).setup().get();
        assertEquals("ivan", ((EditText) next.findViewById(R.id.inputLogin)).getText().toString());
        assertEquals("ivan123", ((EditText) next.findViewById(R.id.inputPassword)).getText().toString());
    }

    /**
     * Each case goes through enter, which clears tvAuthInfo first, so every returned text belongs
     * to that attempt alone: a login of one space (treated as empty), an empty password, a wrong
     * password, a blocked account, no network and a failed TLS handshake.
     */
    @Test
    public void failedLoginsShowTheirTextInAuthInfo() throws Exception {
        FirstScreen first = Robolectric.buildActivity(FirstScreen.class).setup().get();
        assertEquals("Введите Логин", enter(first, " ", "ivan123"));
        assertEquals("Введите Пароль", enter(first, "ivan", ""));
        assertEquals("Неверный Логин или Пароль", enter(first, "ivan", "wrong"));
        assertEquals("Заблокирован. Обратитесь к администратору", enter(first, "boris", "boris123"));
        // network(false) leaves ConnectivityManager with no active network, which the app answers
        // with its connection message.
        network(false);
        assertEquals("Проверьте соединение с интернетом !", enter(first, "ivan", "ivan123"));
        // Connectivity is restored so that the next failure comes from TLS and not from the
        // connectivity check.
        network(true);
        // The TLS handshake fails when no certificate is trusted: Volley reports a network error.
        SSLSocketFactory trusting = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Passing an empty TrustManager array, rather than null, keeps the default trust managers
        // out, so no server certificate is accepted.
        SSLContext trustingNone = SSLContext.getInstance("TLS");
        trustingNone.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(trustingNone.getSocketFactory());
        // The default factory is process-wide; the finally puts the saved one back so that later
        // HTTPS calls in the run still work even if the assertion fails.
        try {
            assertEquals("Что-то пошло не так", enter(first, "ivan", "ivan123"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
        }
        // None of the six failed attempts may have started another screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * The demo button logs in with no typed credentials; it must save the fixed demo token and
     * name, and MainScreen must open on free orders, both in FirstScreen's static selection and in
     * the bottom navigation.
     */
    @Test
    public void demoLoginOpensMainScreenOnFreeOrders() throws Exception {
        FirstScreen first = Robolectric.buildActivity(FirstScreen.class).setup().get();
        first.findViewById(R.id.btnEnterDemo).performClick();
        Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("demotoken", prefs.getString("token", ""));
        assertEquals("Демо Курьер", prefs.getString("username", ""));

        MainScreen main = Host.open(MainScreen.class);
        assertEquals("orders_free", FirstScreen.SELECTED_MENU_ITEM);
        assertEquals(R.id.menu_orders_free, ((BottomNavigationView) main.findViewById(R.id.nav_view)).getSelectedItemId());
    }

    /**
     * Finds the help link by its visible text, checks that the site link fires an ACTION_VIEW
     * intent carrying an app marker in its query, and that the back link returns to FirstScreen.
     */
    @Test
    public void helpOpensAuthHelpWhichLinksToTheSiteAndBack() throws Exception {
        FirstScreen first = Robolectric.buildActivity(FirstScreen.class).setup().get();
        byText(first.getWindow().getDecorView(), "Помощь по авторизации").performClick();
        AuthHelp help = Host.open(AuthHelp.class);

        help.findViewById(R.id.hrefForSite).performClick();
        // Unlike peek, getNextStartedActivity removes the intent it returns, so the back
        // navigation below is the next one seen.
        Intent site = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://shop.courier-site.example?from=android_app", site.getDataString());

        byText(help.getWindow().getDecorView(), "К авторизации").performClick();
        Host.open(FirstScreen.class);
    }

    /**
     * With location permission granted, a login must send the FCM token, connect the socket in
     * MyFirebaseMessagingService and register one location listener. Logging out must undo all of
     * this and empty the three order lists and their files, a new SplashActivity must stay on
     * FirstScreen, and a second login must bring tracking back.
     */
    @Test
    public void logoutClearsTheSessionStopsTrackingAndNextStartShowsFirstScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainScreen main = login();
        Host.waitFor(() -> fcmTokens().length() == 1);
        // Advancing the main looper clock two seconds runs the tasks posted with a delay up to
        // that long before the wait for the socket.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Host.waitFor(() -> MyFirebaseMessagingService.NodeConnected);
        assertTrue(MyFirebaseMessagingService.myFunctionStarted);
        assertEquals(1, shadowOf(Host.service.locationManager).getLocationUpdateListeners().size());

        logOut(main);
        Host.waitFor(() -> fcmTokens().length() == 0);
        // The default "x" makes a missing token key fail: the concatenation is "" only if the
        // token is stored as an empty string and the FCM token is empty or absent.
        assertEquals("", prefs.getString("token", "x") + prefs.getString("token_fcm", ""));
        assertTrue(MainScreen.ORDERS_FREE.isEmpty() && MainScreen.ORDERS_ACTIVE.isEmpty()
                && MainScreen.ORDERS_COMPLETED.isEmpty());
        // Each order file must still exist and hold one empty UTF string; openFileInput throws if
        // logout deleted the file instead of emptying it.
        for (String file : new String[] {"ordersFree.dat", "ordersActive.dat", "ordersCompleted.dat"}) {
            try (ObjectInputStream in = new ObjectInputStream(app.openFileInput(file))) {
                assertEquals(file, "", in.readUTF());
            }
        }

        Host.open(FirstScreen.class);
        assertNull(MyFirebaseMessagingService.socket);
        assertFalse(MyFirebaseMessagingService.NodeConnected || MyFirebaseMessagingService.myFunctionStarted);
        assertTrue(shadowOf(Host.service.locationManager).getLocationUpdateListeners().isEmpty());

        // With no session left, a new SplashActivity must lead to FirstScreen and start nothing
        // after it.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Host.open(FirstScreen.class);
        assertNull(shadowOf(app).getNextStartedActivity());

        // A second login must register exactly one listener again, so the logout left no listener
        // behind to double the count.
        login();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Host.waitFor(() -> MyFirebaseMessagingService.NodeConnected);
        assertEquals(1, shadowOf(Host.service.locationManager).getLocationUpdateListeners().size());
    }

    /**
     * The token supplied by GooglePlayServices must end up in MainScreen.TOKEN_FCM, in preferences
     * and as the courier's only token on the server side; logging out must remove it there.
     */
    @Test
    public void fcmTokenFromPlayServicesIsSavedAndSentAndLogoutDeletesIt() throws Exception {
        MainScreen main = login();
        Host.waitFor(() -> fcmTokens().length() == 1);
        assertEquals(GooglePlayServices.token, MainScreen.TOKEN_FCM);
        assertEquals(GooglePlayServices.token, prefs.getString("token_fcm", ""));
        assertEquals(GooglePlayServices.token, fcmTokens().getString(0));

        logOut(main);
        Host.waitFor(() -> fcmTokens().length() == 0);
    }

    /**
     * The session is seeded directly, with an old FCM token already registered, and MainScreen
     * opens offline. The orders request, the FCM send and the delete of the old token are all held
     * back; after the network returns and the connectivity broadcast is sent, all three must go
     * out.
     */
    @Test
    public void requestsSkippedOfflineAreSentWhenTheNetworkReturns() throws Exception {
        String token = Host.op("authorization", "login", "ivan", "password", "ivan123").getString("token");
        prefs.edit().putString("token", token).putString("username", "Иван Петров").apply();
        Host.op("get_toket_fcm", "token", token, "token_fcm", "fcm-old");
        network(false);
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        // The delete is requested while offline, with the old token held in TOKEN_FCM_COPY.
        MainScreen.TOKEN_FCM_COPY = "fcm-old";
        MainScreen.sendToServerFCMdelete(MainScreen.TOKEN_FCM_COPY);
        // The new FCM token is fetched even offline; only sending it is held back.
        Host.waitFor(() -> !MainScreen.TOKEN_FCM.isEmpty());
        assertEquals("Проверьте соединение с интернетом !",
                ((TextView) main.findViewById(R.id.tvCourierName)).getText().toString());
        // Each pending flag prints as 1, so "111" means all three requests are waiting for the
        // network.
        assertEquals("111", "" + MainScreen.NEED_SENDREQUESTORDERS + MainScreen.NEED_SENDTOKENFCM
                + MainScreen.NEED_SENDTOKENFCMDELETE);
        assertTrue(MainScreen.ORDERS_ACTIVE.isEmpty());
        // The old token is still stored because its delete has not gone out yet.
        assertEquals("[\"fcm-old\"]", fcmTokens().toString());

        network(true);
        // After the network is restored, the connectivity-change broadcast is what this test
        // relies on to start the replay.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Both effects are waited for together: orders have loaded, and the stored list is exactly
        // the new token, so both the delete and the send went through.
        Host.waitFor(() -> !MainScreen.ORDERS_ACTIVE.isEmpty() && fcmTokens().toString().equals("[\"" + GooglePlayServices.token + "\"]"));
        assertEquals("000", "" + MainScreen.NEED_SENDREQUESTORDERS + MainScreen.NEED_SENDTOKENFCM
                + MainScreen.NEED_SENDTOKENFCMDELETE);
    }

    /** Logs ivan in through FirstScreen and opens MainScreen with its orders. */
    MainScreen login() throws Exception {
        enter(Robolectric.buildActivity(FirstScreen.class).setup().get(), "ivan", "ivan123");
        Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        MainScreen main = Host.open(MainScreen.class);
        // Waiting for active orders makes sure MainScreen's first orders answer has arrived before
        // a test goes on.
        Host.waitFor(() -> !MainScreen.ORDERS_ACTIVE.isEmpty());
        return main;
    }

    /**
     * Looks through the item views of the bottom navigation (the children of its first child) and
     * clicks the one whose subtree shows the exit label.
     */
    void logOut(MainScreen main) {
        ViewGroup items = (ViewGroup) ((ViewGroup) main.findViewById(R.id.nav_view)).getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (byText(items.getChildAt(i), "Выход") != null) items.getChildAt(i).performClick();
        }
    }

    /** Types the login and password, taps Enter and returns the text tvAuthInfo shows. */
    String enter(FirstScreen first, String login, String password) throws Exception {
        ((EditText) first.findViewById(R.id.inputLogin)).setText(login);
        ((EditText) first.findViewById(R.id.inputPassword)).setText(password);
        TextView info = first.findViewById(R.id.tvAuthInfo);
        // Clearing the text first is what lets the wait below tell a new message from the one left
        // by the previous attempt.
        info.setText("");
        first.findViewById(R.id.btnEnter).performClick();
        // Stops on whichever comes first: a message, or a started activity; on success the info
        // stays empty and "" is returned.
        Host.waitFor(() -> info.length() > 0 || shadowOf(app).peekNextStartedActivity() != null);
        return info.getText().toString();
    }

    /**
     * Sets a mobile NetworkInfo on the shadow ConnectivityManager, connected or disconnected by
     * the flag; turning it off also clears the active network.
     */
    void network(boolean on) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, on);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(on ? mobile : null);
    }

    /**
     * Returns the test courier's token list, or an empty array when there is no entry, so a wait
     * for a count of 0 also ends once the last token is deleted; JSON errors become AssertionError
     * so callers, lambdas included, need not handle checked exceptions.
     */
    JSONArray fcmTokens() {
        try {
            JSONArray list = Host.op("op_fcm_tokens").getJSONObject("fcm_tokens").optJSONArray("ivan");
            return list == null ? new JSONArray() : list;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first search for the first TextView, or subclass such as a Button, whose text equals
     * the given string; returns null when none matches, and a view that is not a ViewGroup ends
     * the loop at once.
     */
    static View byText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
