/*
 * Keeps a started, sticky service that, once startMyFunctions runs with a location permission,
 * asks for GPS fixes and opens one socket.io connection to the backend. Each fix is stored in the
 * static MyLocation and sent as a local broadcast. Socket events are posted to the main thread and
 * handed to the MainScreen held in MainScreen.mContext. State is shared through static fields:
 * service points at the live instance from onCreate until onDestroy, and every static entry point
 * does nothing while it is null, so onCreate must run before startMyFunctions,
 * startLocationService or checkGpsEnabled have any effect.
 */
package com.galvofen.couriers;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound and started service: tracks the courier's location and holds the socket.io connection to
 * the backend. Location fixes are stored in MyLocation and broadcast locally; server messages go to
 * MainScreen.socketMessageReceived and position requests to MainScreen.couriersAskGps.
 */
public class MyFirebaseMessagingService extends Service {

    /**
     * True from onCreate until onDestroy.
     */
    public static boolean isServiceRunning = false;
    /**
     * Set together with myFunctionStarted by startMyFunctions, and cleared by stopLocationService
     * and onDestroy.
     */
    public static boolean ServiceStarted = false;
    public static boolean myFunctionStarted = false;
    /**
     * Set when the GPS prompt is shown, and it blocks further prompts in checkGpsEnabled until the
     * delayed AskedGpsReset runs.
     */
    public static boolean AskedGps = false;

    /**
     * Null until the first fix arrives, and handOn drops position requests while it is null.
     */
    public static Location MyLocation;

    /**
     * Created once by connectSocket and reused by later calls, so its listeners are registered
     * only once.
     */
    public static Socket socket;
    /**
     * Written by the connect and disconnect listeners on the socket's own thread.
     */
    public static boolean NodeConnected = false;

    // Start as the very lists of MainScreen, so both names share one index.
    public static List<OrdersElement> ORDERS_FREE_NEW = MainScreen.ORDERS_FREE;
    public static List<OrdersElement> ORDERS_ACTIVE_NEW = MainScreen.ORDERS_ACTIVE;
    public static List<OrdersElement> ORDERS_COMPLETED_NEW = MainScreen.ORDERS_COMPLETED;

    /**
     * Both flags are read back from preferences in onCreate, so a value a screen has saved
     * survives a new service instance.
     */
    public static boolean DIALOG_LOCATION_SHOWED = false;
    public static boolean ALERT_SHOWED = false;

    /**
     * The live instance, which the static methods reach through this field.
     */
    static MyFirebaseMessagingService service;

    /**
     * Every bind gets this same binder, and getService returns the running instance.
     */
    private final IBinder binder = new LocalBinder();
    LocationManager locationManager;

    public class LocalBinder extends Binder {
        public MyFirebaseMessagingService getService() {
            return MyFirebaseMessagingService.this;
        }
    }

    // Каждая новая геолокация сохраняется и рассылается экранам
    final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Stored before the broadcast, so a receiver that reads MyLocation sees the same fix
            // it was sent.
            MyLocation = location;
            // Receivers must match this action and read the fix from this extra key.
            Intent intent = new Intent("com.galvofen.couriers.broadcast");
            intent.putExtra("com.galvofen.couriers.location", location);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
        isServiceRunning = true;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // A key that was never written reads as false.
        SharedPreferences settings = getSharedPreferences(FirstScreen.APP_PREFERENCES, Context.MODE_PRIVATE);
        DIALOG_LOCATION_SHOWED = settings.getBoolean("DIALOG_LOCATION_SHOWED", false);
        ALERT_SHOWED = settings.getBoolean("ALERT_SHOWED", false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may recreate the service after killing it, but tracking and the socket start
        // only through startMyFunctions.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Removing the listener stops fixes from reaching MyLocation after destruction.
        locationManager.removeUpdates(locationListener);
        isServiceRunning = false;
        ServiceStarted = false;
        myFunctionStarted = false;
        // Cleared so that later static calls return early instead of using a destroyed instance.
        service = null;
        super.onDestroy();
    }

    static boolean hasLocationPermission(Context context) {
        // Either fine or coarse permission is enough to start.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // Запуск отслеживания местоположения и соединения с сервером
    public static void startMyFunctions() {
        // Without permission it returns before the flags are set, so ServiceStarted stays false
        // and no socket is created.
        if (service == null || !hasLocationPermission(service)) {
            return;
        }
        startLocationService();
        connectSocket();
        ServiceStarted = true;
        myFunctionStarted = true;
    }

    @SuppressWarnings("MissingPermission")
    public static void startLocationService() {
        if (service == null || !hasLocationPermission(service)) {
            return;
        }
        // Asks for GPS fixes at most every 5000 ms with no distance threshold, and the callbacks
        // run on the main looper.
        service.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0,
                service.locationListener, Looper.getMainLooper());
    }

    public void stopLocationService() {
        locationManager.removeUpdates(locationListener);
        ServiceStarted = false;
        myFunctionStarted = false;
        // stopSelf leads to onDestroy, which removes the listener a second time and clears
        // service.
        stopSelf();
    }

    // Если GPS выключен, один раз предлагаем его включить, пока AskedGpsReset не сбросит флаг
    public static void checkGpsEnabled() {
        if (service == null || AskedGps) {
            return;
        }
        // Prompts only when the GPS provider is off. AskedGps is set first, so a second call
        // before the 60000 ms reset returns at the check above: two calls at once open the
        // settings once, and a call after 60 s opens them again.
        if (!service.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AskedGps = true;
            Settings.turnGPSOn(service);
            new Handler(Looper.getMainLooper()).postDelayed(new AskedGpsReset(service), 60000);
        }
    }

    static void connectSocket() {
        // If the socket exists, it is only reconnected when it has dropped, so repeated calls
        // never add duplicate listeners.
        if (socket != null) {
            if (!socket.connected()) socket.connect();
            return;
        }
        try {
            socket = IO.socket("https://backend.example");
        } catch (URISyntaxException e) {
            Log.i("SOCKET", "bad address", e);
            // socket stays null here, so the next call tries to create it again.
            return;
        }
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                NodeConnected = true;
                // Подключаемся к комнате курьера
                socket.emit("join", FirstScreen.ROOM_ID);
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                NodeConnected = false;
            }
        });
        socket.on("message", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Plain server messages go to socketMessageReceived, and "couriers_get_gps"
                // requests go to couriersAskGps.
                handOn((JSONObject) args[0], false);
            }
        });
        socket.on("couriers_get_gps", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                handOn((JSONObject) args[0], true);
            }
        });
        socket.connect();
    }

    // Передаём сообщение сервера главному экрану в основном потоке
    static void handOn(final JSONObject json, final boolean askGps) {
        // Socket listeners run off the main thread, and MainScreen's methods are called only from
        // the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instanceof is also false when mContext is null, so events that arrive with no
                // MainScreen are dropped.
                if (!(MainScreen.mContext instanceof MainScreen)) {
                    return;
                }
                MainScreen mainScreen = (MainScreen) MainScreen.mContext;
                if (!askGps) {
                    mainScreen.socketMessageReceived(json);
                } else if (MyLocation != null) {
                    try {
                        mainScreen.couriersAskGps(json);
                    } catch (JSONException e) {
                        // A malformed request is logged and dropped instead of being rethrown.
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
