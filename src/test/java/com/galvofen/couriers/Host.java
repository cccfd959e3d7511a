package com.galvofen.couriers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import gms.GooglePlayServices;

import java.io.OutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of running the app under Robolectric, which Android itself does on a device:
 * creates FirebaseInitProvider and MyFirebaseMessagingService, hands the service's binder to
 * bindService, installs Google Play services' stand-in (stubs/gms) and opens the activities the
 * app starts. Also the operator's entry of the backend stub (stubs/server.js) and a fresh start of
 * the app's static state for each test.
 */
public final class Host {
    public static MyFirebaseMessagingService service;

    private Host() {
    }

    public static Application start() throws Exception {
        return start(true);
    }

    /** Starts the app on a device with or without (the stand-in of) Google Play services. */
    public static Application start(boolean playServices) throws Exception {
        resetStatics();
        op("op_reset");
        Application app = RuntimeEnvironment.getApplication();
        if (playServices) GooglePlayServices.install(app);
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.galvofen.couriers.firebaseinitprovider");
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MyFirebaseMessagingService.class), service.onBind(null));
        return app;
    }

    /** Opens the activity the app started last, checking its class. */
    public static <T extends Activity> T open(Class<T> activity) {
        Intent intent = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intent = next;
        }
        if (intent == null || !activity.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + activity.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Runs the main looper until the condition holds (answers from the stub arrive on it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible text views under a view, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Posts an (operator's) method to the backend stub and returns its JSON answer. */
    public static JSONObject op(String method, String... keysAndValues) throws Exception {
        StringBuilder body = new StringBuilder("method=" + method);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.append('&').append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("https://backend.example/apinternal/").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    static void set(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The app keeps its state in static fields, which outlive one test in Robolectric. */
    static void resetStatics() throws Exception {
        if (MyFirebaseMessagingService.socket != null) MyFirebaseMessagingService.socket.disconnect();
        MyFirebaseMessagingService.socket = null;
        MyFirebaseMessagingService.NodeConnected = false;
        MyFirebaseMessagingService.MyLocation = null;
        MyFirebaseMessagingService.AskedGps = false;
        MyFirebaseMessagingService.ServiceStarted = false;
        MyFirebaseMessagingService.myFunctionStarted = false;
        MyFirebaseMessagingService.isServiceRunning = false;
        MainScreen.ORDERS_FREE.clear();
        MainScreen.ORDERS_ACTIVE.clear();
        MainScreen.ORDERS_COMPLETED.clear();
        MyFirebaseMessagingService.ORDERS_FREE_NEW = MainScreen.ORDERS_FREE;
        MyFirebaseMessagingService.ORDERS_ACTIVE_NEW = MainScreen.ORDERS_ACTIVE;
        MyFirebaseMessagingService.ORDERS_COMPLETED_NEW = MainScreen.ORDERS_COMPLETED;
        MainScreen.TOKEN_ID = "";
        MainScreen.TOKEN_FCM = "";
        MainScreen.TOKEN_FCM_COPY = "";
        MainScreen.NEED_SENDREQUESTORDERS = 0;
        MainScreen.NEED_SENDTOKENFCM = 0;
        MainScreen.NEED_SENDTOKENFCMDELETE = 0;
        MainScreen.MAINSCREEN_NETWORK_RECEIVER_REGISTERED = false;
        MainScreen.MAP_ORDERS_OPENED = false;
        MainScreen.MAP_ORDERS_WAITING_GPS = false;
        MainScreen.MAP_ORDERS_WAITING_INET = false;
        MainScreen.pageLoaded = false;
        MainScreen.pageLoadError = false;
        MainScreen.myReceiver = null;
        MainScreen.mView = null;
        MainScreen.mContext = null;
        FirstScreen.NOTIFICATION_ACTION = "";
        FirstScreen.SELECTED_MENU_ITEM = "orders_active";
        Utils.mService = null;
        Utils.mBound = false;
        Utils.mActivity = null;
        Utils.myReceiver = null;
        Utils.mRequestQueue = null;
        // firebase-messaging keeps its token store (on the first test's preferences) in a static too.
        set("com.google.firebase.messaging.FirebaseMessaging", "store", null);
        // So does LocalBroadcastManager, with the receivers of the cards a test left open.
        set("androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance", null);
        for (String tab : new String[] {"orders_free.OrdersFreeFragment", "orders_active.OrdersActiveFragment",
                "orders_completed.OrdersCompletedFragment"}) {
            set("com.galvofen.couriers.ui." + tab, "adapter", null);
            set("com.galvofen.couriers.ui." + tab, "mSwipeRefreshLayout", null);
        }
        String ui = "com.galvofen.couriers.ui.";
        set(ui + "OrderFreeCard", "FREECARD_NETWORK_RECEIVER_REGISTERED", false);
        set(ui + "OrderActiveCard", "ACTIVECARD_NETWORK_RECEIVER_REGISTERED", false);
        set(ui + "OrderCompletedCard", "ACTIVECARD_NETWORK_RECEIVER_REGISTERED", false);
        for (String card : new String[] {"OrderFreeCard", "OrderActiveCard", "OrderCompletedCard"}) {
            set(ui + card, "MAP_ORDER_WAITING", false);
            set(ui + card, "MAP_OPENED", false);
            set(ui + card, "needLoadMap", 0);
        }
    }
}
