/*
 * Runs the courier's main screen. Three bottom tabs list free, active and completed orders held in
 * static lists. sendRequestOrders rebuilds these lists from the backend, and socketMessageReceived
 * edits them as live socket events arrive, keeping tab badges, notifications and sounds in step.
 * An order map in a WebView is driven through JavaScript calls from ShowYaMap, with markers built
 * from the selected tab's list. Requests that cannot be sent offline set NEED_* flags, and the
 * connectivity receiver registered in onCreate replays them when a connection returns. onCreate
 * must run first because it opens the preferences and loads the session token and the courier and
 * branch ids that the requests and filters read; receivers registered in onResume are released in
 * onPause.
 */
package com.galvofen.couriers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.galvofen.couriers.ui.OrderFreeCard;
import com.galvofen.couriers.ui.orders_free.OrdersFreeFragment;

import io.socket.client.Socket;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainScreen extends AppCompatActivity {
    public static Location MYLOCATION;
    /**
     * Counter for notification ids. sendNotification increments it before each notify call, so ids
     * start at 1 and count up; the field is per instance, so a recreated activity starts again
     * from 0.
     */
    int NOT_ID = 0;

    public static final String APP_PREFERENCES = "mysettings";
    /**
     * Preferences handle opened in onCreate. onStart, the FCM token callback, the token-status
     * check, logout and showLocationText write through it, so all of them depend on onCreate
     * having run first.
     */
    public static SharedPreferences mSettings;

    /**
     * Static so that static helpers such as ShowYaMap and the socket handler can reach the bottom
     * navigation and the map views without an activity reference; onCreate reassigns them for each
     * new instance.
     */
    public static BottomNavigationView navView;
    public static LinearLayout viewOrdersMap;
    public static WebView ordersMap;
    public static LinearLayout layout_orders_map;

    public static Context mContext;
    public static Socket socket;

    /**
     * isAppRunning is set to true in onCreate, onStart and onResume; mainScreenRunning is true
     * from onStart until onStop clears it.
     */
    public static Boolean isAppRunning = false;
    public static Boolean mainScreenRunning = false;
    public static Boolean isAuthorized = false;

    static LocationManager locationManager;
    /**
     * Set after couriersAskGps answers a location query and cleared 14 seconds later, so any
     * further query inside that window gets no answer.
     */
    Boolean AskedGps = false;

    /**
     * Socket connection state value read by other code; nothing in this class writes it after
     * initialization.
     */
    public static Integer NODE_CONNECTED = 0;

    /**
     * Session token loaded from preferences in onCreate and sent as the token parameter of every
     * backend request; each logout path resets it to an empty string.
     */
    public static String TOKEN_ID = "";
    public static String USERNAME = "";
    public static String TOKEN_FCM = "";
    /**
     * Holds the FCM token to delete. A delete that was deferred while offline can then be resent
     * by the connectivity receiver even after TOKEN_FCM itself has been cleared.
     */
    public static String TOKEN_FCM_COPY = "";

    public static String SID = "";

    /**
     * Order lists behind the three tabs. sendRequestOrders rebuilds them and points the service's
     * ORDERS_*_NEW fields at these same list objects. Socket events edit them in place and then
     * ask the tab adapters to redraw.
     */
    public static List<OrdersElement> ORDERS_FREE = new ArrayList<>();
    public static List<OrdersElement> ORDERS_ACTIVE = new ArrayList<>();
    public static List<OrdersElement> ORDERS_COMPLETED = new ArrayList<>();

    /**
     * System connectivity-change action; regMyReceiver listens for it so that requests postponed
     * while offline can be replayed.
     */
    final String BROADCAST_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Root container view. Static helpers such as showWait, hideWait, menuSetPoint and the socket
     * handler find their views through it, so it must be assigned before any of them run.
     */
    static View mView;

    /**
     * Each flag is set to 1 when its request is skipped for lack of connection and back to 0 when
     * the request is sent; the connectivity receiver resends every request whose flag is 1.
     */
    static int NEED_SENDREQUESTORDERS = 0;
    static int NEED_SENDTOKENFCM = 0;
    static int NEED_SENDTOKENFCMDELETE = 0;

    /**
     * Back-navigation state: a list of tab keys, the index of its current entry (-1 when empty,
     * reset in onCreate) and a flag that onBackPressed sets to 1 before re-selecting a tab.
     */
    public static ArrayList<String> SelectedMenuItemForBack;
    public static Integer SelectedMenuItemIndex;
    public static Integer Backpressed;

    /**
     * MAP_ORDERS_OPENED records whether the map panel was opened from the map button. pageLoaded
     * and pageLoadError are set by the WebViewClient. The two WAITING flags mark that ShowYaMap
     * showed a waiting state and must run again when internet or a location arrives.
     */
    static Boolean MAP_ORDERS_OPENED = false;
    static Boolean pageLoaded = false;
    static Boolean pageLoadError = false;
    /**
     * Retry counter read and reset by ShowYaMap while no location is known.
     */
    static int AmountTry = 1;
    static Boolean MAP_ORDERS_WAITING_INET = false;
    static Boolean MAP_ORDERS_WAITING_GPS = false;
    /**
     * Set to 1 by WebViewLoadMap when it skips reloading the map page because there is no
     * connection, and to 0 when it reloads.
     */
    static int needLoadMapOrders = 0;

    /**
     * The flag is static, so one MainScreen at a time holds the connectivity receiver; it releases
     * it in onDestroy.
     */
    public static Boolean MAINSCREEN_NETWORK_RECEIVER_REGISTERED = false;
    /**
     * Connectivity receiver created in regMyReceiver. It is non-null only in the instance that
     * registered it, which is how onDestroy knows whether to unregister.
     */
    BroadcastReceiver networkReceiver;
    static PowerManager powerManager;
    static PowerManager.WakeLock wakeLock;

    @Override
    protected void onStart() {
        isAppRunning = true;
        mainScreenRunning = true;

        FirstScreen.CURRENT_MENU_ITEM = "main_screen";
        Log.i("MAINSCREEN", "ONSTART "+ FirstScreen.SELECTED_MENU_ITEM );
        Log.i("MAINSCREEN", "isAppRunning "+ isAppRunning );

        super.onStart();

        // SELECTED_MENU_ITEM is "first_screen" after gotoExit saved it, and onCreate reloads that
        // saved value. A screen started after logout therefore forwards straight to FirstScreen
        // instead of marking the session as authorized.
        if(FirstScreen.SELECTED_MENU_ITEM.equals("first_screen")){
            Intent i = new Intent(this, FirstScreen.class);
            startActivity(i);
        } else {
            // Any other tab key means a session is in use, so the authorized flag is stored in
            // preferences for later launches.
            isAuthorized = true;

            SharedPreferences.Editor editor = mSettings.edit();
            editor.putBoolean("isAuthorized", isAuthorized);
            editor.apply();
        }

        // The messaging service is started and then bound through Utils; onStop unbinds, so the
        // binding lasts while this screen is visible.
        startService(new Intent(this, MyFirebaseMessagingService.class));
        Utils.bindService(this);
    }

    @Override
    protected void onResume() {
        isAppRunning = true;
        Log.i("MAINSCREEN", "ONRESUME");
        Log.i("MAINSCREEN", "isAppRunning "+ isAppRunning );

        // Registered here and unregistered in onPause, so the Utils receiver only runs while this
        // screen is in the foreground.
        Utils.registerReceiver(this, MainScreen.this);

        super.onResume();

        // isServiceRunning is kept by the service itself; this check avoids a second start call
        // while it is already running.
        if(!MyFirebaseMessagingService.isServiceRunning) {
            startService(new Intent(this, MyFirebaseMessagingService.class));
        }

        // The token fetch runs only once the layout exists. mContext and mView are refreshed to
        // this instance first, because sendTokenFcmToServer and the static helpers use them.
        if (findViewById(R.id.container) != null) {
            mContext = this;
            mView = findViewById(R.id.container);

            Log.i("MAINSCREEN", "FirebaseMessaging.getInstance().getToken()");

            // Asynchronous: the listener runs later, stores the token in memory and in
            // preferences, then posts it to the backend. A failed task only logs, and TOKEN_FCM
            // keeps its previous value.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.i("MAINSCREEN", "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            Log.i("MAINSCREEN", "Fetching FCM registration token Success");

                            // Get new FCM registration token
                            String token = task.getResult();
                            TOKEN_FCM = token;

                            // Сохраняем
                            SharedPreferences.Editor editor = mSettings.edit();
                            editor.putString("token_fcm", token);
                            editor.apply();

                            try {
                                // The view is used only for its context and for the connectivity
                                // check that decides between sending now and deferring.
                                sendTokenFcmToServer(findViewById(R.id.container));
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }

        // Two seconds after resume, the service's startMyFunctions runs unless myFunctionStarted
        // shows it already ran. The no-argument Handler posts on the main looper because onResume
        // runs on the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if(!MyFirebaseMessagingService.myFunctionStarted) {
                    MyFirebaseMessagingService.startMyFunctions();
                }
            }
        }, 2000);

        // Регистрируем получатель событий Gps
        registerMyReceiver();
    }

    /**
     * Posts the current FCM token together with the session token as form fields. Volley calls
     * getParams when the request is sent, so data_params must be complete before queue.add.
     * Offline, nothing is queued and NEED_SENDTOKENFCM becomes 1 so the connectivity receiver
     * retries later.
     */
    public static void sendTokenFcmToServer(View view) throws IOException, JSONException {
        // A new request queue is created on each call from the view's context.
        RequestQueue queue = Volley.newRequestQueue(view.getContext());
        String url = "https://backend.example/apinternal/";
        Map<String, String> data_params = new HashMap<>();

        data_params.put("sender", "mobile_app_android");
        data_params.put("token", MainScreen.TOKEN_ID);
        // The method value selects the backend operation; it must stay exactly as written for the
        // backend to route the request.
        data_params.put("method", "get_toket_fcm");
        data_params.put("token_fcm", MainScreen.TOKEN_FCM);

        StringRequest jsonRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The response is only parsed. A body that is not JSON or lacks a
                            // result field is logged and otherwise ignored, and network errors go
                            // to the empty error listener.
                            JSONObject jsonResponse = new JSONObject(response);
                            jsonResponse.getString("result");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            protected Map<String, String> getParams() {
                return data_params;
            }
        };

        // When the call is deferred, the request object built above is dropped; the retry builds a
        // new one from the token values current at that time.
        Boolean hasConnection = FirstScreen.hasConnection(view.getContext());
        if(!hasConnection){
            NEED_SENDTOKENFCM = 1;
        }else {
            NEED_SENDTOKENFCM = 0;

            queue.add(jsonRequest);
        }
    }

    @Override
    protected void onPause() {
        Log.i("MAINSCREEN", "ONPAUSE");
        Log.i("MAINSCREEN", "isAppRunning "+ isAppRunning );

        // Mirrors onResume: both receivers registered there are released here, so registrations
        // stay paired and never stack up across pause and resume.
        Utils.unregisterReceiver(this);

        // Выключаем получатель событий Gps
        unregisterMyReceiver();

        super.onPause();
    }

    @Override
    protected void onStop() {
        mainScreenRunning = false;
        // Unbinds from MyFirebaseMessagingService.
        Utils.unbindService(this);

        super.onStop();
        Log.i("MAINSCREEN", "ONSTOP "+ FirstScreen.CURRENT_MENU_ITEM );
        Log.i("MAINSCREEN", "isAppRunning "+ isAppRunning );
    }

    @Override
    public void onDestroy(){
        Log.i("MAINSCREEN", "ONDESTROY");
        Log.i("MAINSCREEN", "isAppRunning "+ isAppRunning );

        // Each of the four map WebViews is torn down the same way: stop loading, detach from its
        // container, destroy, then set the static field to null. The null checks here and
        // elsewhere then skip it, and the static field no longer points at a destroyed view. A
        // failure in one teardown is caught and logged, so the remaining teardowns still run.
        if(com.galvofen.couriers.ui.OrderFreeCard.viewOrderMap != null) {
            try {
                if(com.galvofen.couriers.ui.OrderFreeCard.orderMap != null) {
                    com.galvofen.couriers.ui.OrderFreeCard.orderMap.stopLoading();
                }
                com.galvofen.couriers.ui.OrderFreeCard.viewOrderMap.removeAllViews();
                if(com.galvofen.couriers.ui.OrderFreeCard.orderMap != null) {
                    com.galvofen.couriers.ui.OrderFreeCard.orderMap.destroy();
                    com.galvofen.couriers.ui.OrderFreeCard.orderMap= null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(com.galvofen.couriers.ui.OrderActiveCard.viewOrderMapActive != null) {
            try {
                if(com.galvofen.couriers.ui.OrderActiveCard.orderMapActive != null) {
                    com.galvofen.couriers.ui.OrderActiveCard.orderMapActive.stopLoading();
                }
                com.galvofen.couriers.ui.OrderActiveCard.viewOrderMapActive.removeAllViews();
                if(com.galvofen.couriers.ui.OrderActiveCard.orderMapActive != null) {
                    com.galvofen.couriers.ui.OrderActiveCard.orderMapActive.destroy();
                    com.galvofen.couriers.ui.OrderActiveCard.orderMapActive= null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(com.galvofen.couriers.ui.OrderCompletedCard.viewOrderMapCompleted != null) {
            try {
                if(com.galvofen.couriers.ui.OrderCompletedCard.orderMapCompleted != null) {
                    com.galvofen.couriers.ui.OrderCompletedCard.orderMapCompleted.stopLoading();
                }
                com.galvofen.couriers.ui.OrderCompletedCard.viewOrderMapCompleted.removeAllViews();
                if(com.galvofen.couriers.ui.OrderCompletedCard.orderMapCompleted != null) {
                    com.galvofen.couriers.ui.OrderCompletedCard.orderMapCompleted.destroy();
                    com.galvofen.couriers.ui.OrderCompletedCard.orderMapCompleted= null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The orders map belongs to this screen; onCreate assigns its static fields again for the
        // next instance.
        if(viewOrdersMap != null) {
            try {
                if(ordersMap != null) {
                    ordersMap.stopLoading();
                }
                viewOrdersMap.removeAllViews();
                if(ordersMap != null) {
                    ordersMap.destroy();
                    ordersMap = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only the instance that registered the connectivity receiver has networkReceiver set.
        // Clearing the static flag lets the next MainScreen register its own receiver.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            MAINSCREEN_NETWORK_RECEIVER_REGISTERED = false;
        }

        super.onDestroy();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onBackPressed() {
        // SelectedMenuItemIndex is -1 when no entry was recorded and 0 when only the first one
        // exists; in both cases the default Back behaviour runs and the activity can close.
        if(SelectedMenuItemIndex > -1) {
            if(SelectedMenuItemIndex == 0) {
                super.onBackPressed();
            } else {
                // The tab key is read at the current index, then the last list entry is dropped
                // and the index moves down by one. Example: entries [orders_free, orders_active]
                // with index 1 read orders_active, leaving [orders_free] and index 0.
                String selectedItem = SelectedMenuItemForBack.get(SelectedMenuItemIndex);
                SelectedMenuItemForBack.remove(SelectedMenuItemForBack.size() - 1);

                SelectedMenuItemIndex = SelectedMenuItemIndex - 1;
                // Set before the tab is re-selected, so code that handles the selection change can
                // tell it came from the Back key.
                Backpressed = 1;

                switch(selectedItem) {
                    case "orders_free":
                        navView.setSelectedItemId(R.id.menu_orders_free);
                        break;
                    case "orders_active":
                        navView.setSelectedItemId(R.id.menu_orders_active);
                        break;
                    case "orders_completed":
                        navView.setSelectedItemId(R.id.menu_orders_completed);
                        break;
                }
            }
        }else
        {
            super.onBackPressed();
        }
    }

    /**
     * Builds a high-importance notification with the alarm sound that reopens MainScreen carrying
     * the action extra; onCreate reads that extra to pick the tab. Example: with NOT_ID 0,
     * requestCode and the notification id are both 1, and NOT_ID ends at 1.
     */
    private void sendNotification(String messageBody, String messageText, String action) {
        // The id this notification gets below, so each notification keeps its own intent and action.
        int requestCode = this.NOT_ID + 1;
        Intent intent = new Intent(this, MainScreen.class);
        // CLEAR_TOP clears any activities above an existing MainScreen in the task instead of
        // stacking a new screen on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("action", action);

        // FLAG_ONE_SHOT lets the pending intent fire only once. Distinct request codes keep each
        // notification's intent and extras separate, instead of reusing the pending intent of an
        // earlier notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                requestCode, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // The same channel id is used for the builder and for the channel created below; on
        // Android 8 and later a notification only shows on an existing channel.
        String channelId = "UNUQUECHANNELID";
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.background_splash)
                        .setContentTitle(messageText)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri).setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps that channel's current settings, so
            // this call can run on every notification.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Уведомления о заказах",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // Incremented only after the pending intent is built, which is why requestCode above adds
        // one in advance.
        ++this.NOT_ID;

        notificationManager.notify(this.NOT_ID, notificationBuilder.build());
    }

    /**
     * Returns the lowercase hex MD5 digest of the string's bytes in the platform default charset,
     * or null when the MD5 algorithm is unavailable.
     */
    public String MD5(String md5) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // The & 0xFF mask turns a negative byte into 0..255, and OR-ing 0x100 forces three
                // hex digits so that the substring keeps a zero-padded pair. Example: byte 0x0A
                // gives 0x10A, "10a", then "0a"; byte 0xF3 gives "1f3", then "f3".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        isAppRunning = true;

        // Preferences are opened before anything else reads mSettings; onStart and the token
        // callbacks rely on this order.
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        // Status names, numbers and colours for the three tabs are restored into FirstScreen's
        // static fields. socketMessageReceived compares incoming status_int values against the
        // *_INT ones; values never saved fall back to 0 and an empty string.
        FirstScreen.STATUS_FREE = mSettings.getString("status_free", "");
        FirstScreen.STATUS_FREE_INT = mSettings.getInt("status_free_int", 0);
        FirstScreen.STATUS_FREE_COLOR = mSettings.getString("status_free_color", "");
        FirstScreen.STATUS_ACTIVE = mSettings.getString("status_active", "");
        FirstScreen.STATUS_ACTIVE_INT = mSettings.getInt("status_active_int", 0);
        FirstScreen.STATUS_ACTIVE_COLOR = mSettings.getString("status_active_color", "");
        FirstScreen.STATUS_COMPLETED = mSettings.getString("status_completed", "");
        FirstScreen.STATUS_COMPLETED_INT = mSettings.getInt("status_completed_int", 0);
        FirstScreen.STATUS_COMPLETED_COLOR = mSettings.getString("status_completed_color", "");

        TOKEN_ID = mSettings.getString("token", "");
        USERNAME = mSettings.getString("username", "");

        // Courier and branch identity used to filter socket updates and GPS queries; a FILIAL_ID
        // of 0 accepts orders and queries from any branch.
        FirstScreen.ROOM_ID = mSettings.getString("room_id", "");
        FirstScreen.COURIER_ID = mSettings.getInt("courier_id", 0);
        FirstScreen.FILIAL_ID = mSettings.getInt("filial", 0);
        FirstScreen.PERMISSION_FREE_ORDERS = mSettings.getInt("permission_free_orders", 0);
        FirstScreen.LOGIN = mSettings.getString("login", "");
        FirstScreen.SAVEDPASS = mSettings.getString("pass", "");
        // The tab to open defaults to the active orders tab when nothing was saved.
        FirstScreen.SELECTED_MENU_ITEM = mSettings.getString("selectedMenuItem", "orders_active");

        mContext = MainScreen.this;
        mView = findViewById(R.id.container);

        // A notification tap delivers its action extra here. The extra is kept in
        // FirstScreen.NOTIFICATION_ACTION and consumed by the checks below.
        Intent intent = getIntent();
        if(intent != null){
            String action = intent.getStringExtra("action");
            if(action != null){
                FirstScreen.NOTIFICATION_ACTION = action;
            }
        }

        Log.i("MAINSCREEN", "ONCREATE");
        Log.i("MAINSCREEN", "isAppRunning "+ isAppRunning );

        // The demo token always opens the free orders tab, whatever tab was saved.
        if(TOKEN_ID.equals("demotoken")) {
            FirstScreen.SELECTED_MENU_ITEM = "orders_free";
        }

        // Each known notification action selects its tab and is then cleared, so it applies only
        // once. Example: a free-order notification carries new_order_status_free, which opens
        // orders_free even when orders_active was saved.
        if(FirstScreen.NOTIFICATION_ACTION.equals("new_order_status_free")) {
            FirstScreen.SELECTED_MENU_ITEM = "orders_free";
            FirstScreen.NOTIFICATION_ACTION = "";
        }
        if(FirstScreen.NOTIFICATION_ACTION.equals("new_order_status_active")) {
            FirstScreen.SELECTED_MENU_ITEM = "orders_active";
            FirstScreen.NOTIFICATION_ACTION = "";
        }
        if(FirstScreen.NOTIFICATION_ACTION.equals("new_order_status_completed")) {
            FirstScreen.SELECTED_MENU_ITEM = "orders_completed";
            FirstScreen.NOTIFICATION_ACTION = "";
        }

        // Back history starts empty for each new activity instance.
        SelectedMenuItemForBack = new ArrayList<String>();
        SelectedMenuItemIndex = -1;
        Backpressed = 0;

        setContentView(R.layout.activity_main_screen);

        TextView tvCourierName = findViewById(R.id.tvCourierName);
        // The name is shown only when one was saved; the default read above is an empty string.
        if(!USERNAME.equals("")) {
            if(USERNAME != null) {
                tvCourierName.setText("Курьер: " + USERNAME);
            }
        }

        navView = findViewById(R.id.nav_view);

        // The three order tabs are top-level destinations, so switching between them shows no Up
        // arrow.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.menu_orders_free, R.id.menu_orders_active, R.id.menu_orders_completed)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        // Binds the bottom bar to the navigation controller; setSelectedItemId below then
        // navigates to the chosen tab's destination.
        NavigationUI.setupWithNavController(navView, navController);

        // Checks the saved session token with the backend; an error response logs the courier out
        // later, when the response arrives.
        sendRequestTokenStatus();

        // A key outside the three tab names, such as first_screen, leaves the navigation on its
        // start destination.
        switch(FirstScreen.SELECTED_MENU_ITEM) {
            case "orders_free":
                navView.setSelectedItemId(R.id.menu_orders_free);
                break;
            case "orders_active":
                navView.setSelectedItemId(R.id.menu_orders_active);
                break;
            case "orders_completed":
                navView.setSelectedItemId(R.id.menu_orders_completed);
                break;
        }

        // All three badges are created styled and hidden, ready for setBadge to show counts.
        createBadges();

        // Initial full load of all three lists; when offline, the load is deferred to the
        // connectivity receiver.
        sendRequestOrders(findViewById(R.id.container));

        // Settings
        LinearLayout layout_settings = findViewById(R.id.buttonSettings);
        layout_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent form = new Intent(MainScreen.this, com.galvofen.couriers.Settings.class);
                startActivity(form);

                return;
            }
        });

        // Orders map - begin
        viewOrdersMap = findViewById(R.id.viewOrdersMap);

        // JavaScript must stay enabled: ShowYaMap drives the page through evaluateJavascript, and
        // the page reaches the app through the AndroidFunction interface.
        ordersMap = findViewById(R.id.ordersMap);
        WebSettings mapOrdersWebSettings = ordersMap.getSettings();
        mapOrdersWebSettings.setJavaScriptEnabled(true);
        mapOrdersWebSettings.setDomStorageEnabled(true);
        mapOrdersWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mapOrdersWebSettings.setLoadWithOverviewMode(true);
        mapOrdersWebSettings.setGeolocationEnabled(true);
        mapOrdersWebSettings.setUseWideViewPort(true);
        mapOrdersWebSettings.setDefaultTextEncodingName("utf-8");

        // One dialog instance is created up front and reused for every load error, so repeated
        // errors show it again with the latest description.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();

        ordersMap.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Read by ShowYaMap, which keeps retrying every 300 ms until this becomes true.
                pageLoaded = true;
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Setting pageLoadError stops ShowYaMap's 300 ms retry loop. The error is also
                // shown as a toast and in the shared dialog.
                pageLoadError = true;
                view.goBack();
                Toast.makeText(getApplicationContext(), "Oh no! " + description,Toast.LENGTH_SHORT).show();

                dialog.setTitle("Error");
                dialog.setMessage(description);
                dialog.setButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.show();
            }

            // Returning true cancels every navigation the page starts itself, so the WebView stays
            // on the local map page; loadUrl calls made by the app are not affected.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });

        // The page can call this object's @JavascriptInterface methods under the name
        // AndroidFunction. The local asset page is loaded once here, and WebViewLoadMap reloads
        // it.
        ordersMap.addJavascriptInterface(new JavaScriptInterface(this), "AndroidFunction");
        ordersMap.loadUrl("file:///android_asset/map_orders.html");

        Button mapOrdersButtonBack = findViewById(R.id.mapOrdersButtonBack);
        // Back only hides the map panel; the WebView and its loaded page stay in place for the
        // next opening.
        mapOrdersButtonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MAP_ORDERS_OPENED = false;
                viewOrdersMap.setVisibility(View.INVISIBLE);
            }
        });

        // Кнопка открытия карты заказов
        layout_orders_map = findViewById(R.id.buttonMap);
        layout_orders_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opening the map needs both a granted location permission and the GPS provider
                // switched on; each missing condition shows its own Snackbar instead.
                // locationManager is assigned later in onCreate, before any click can arrive.
                if(checkLocationPermissions()){
                    boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if(enabled) {
                        MAP_ORDERS_OPENED = true;
                        ShowYaMap();
                    }else{
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.container),
                                "Для просмотра карты требуется включить функцию Местоположение",
                                Snackbar.LENGTH_SHORT);
                        TextView tv = snackbar.getView()
                                .findViewById(com.google.android.material.R.id.snackbar_text);
                        // Two lines are reserved so that the longer message fits without being
                        // cut.
                        tv.setLines(2);
                        snackbar.show();
                    }
                }else{
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.container),
                            "Для просмотра карты требуется разрешение на использование местоположения",
                            Snackbar.LENGTH_SHORT);

                    // The Snackbar action opens this app's details page in system settings, where
                    // the location permission can be changed.
                    snackbar.setAction("Настройки", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent();
                            i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                            i.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    });

                    TextView tv = snackbar.getView()
                            .findViewById(com.google.android.material.R.id.snackbar_text);
                    tv.setLines(3);
                    snackbar.show();
                }
            }
        });
        // Orders map - end

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Регистрация рецивера событий интернета
        regMyReceiver();

        // Three seconds after creation, on Android 10 and later, a missing background location
        // permission is announced as a local broadcast with ForAction set to GpsPermission.
        // MyReceiver here reacts only to a location extra, so other receivers of that action
        // handle this broadcast.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Разрешение Местоположение всегда - запрашиваем в основном потоке активности
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Boolean noPermLocAlways = isPermissionDenied(getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    if (noPermLocAlways) {
                        Intent intent = new Intent("com.galvofen.couriers.broadcast");
                        intent.putExtra("ForAction", "GpsPermission");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                }
            }
        }, 3000);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs whenever the window regains focus, for example after a system dialog or the
        // settings screen closes, so the GPS check repeats each time the courier returns with
        // location permitted.
        if(hasFocus){
            boolean locationPermissions = checkLocationPermissions();
            if(locationPermissions) {
                // Включаем ГПС, если Местоположение разрешено и выключено
                MyFirebaseMessagingService.checkGpsEnabled();
            }
        }
    }

    /**
     * Returns true when at least one of the two permissions checked for this Android version is
     * granted.
     */
    public boolean checkLocationPermissions() {
        // isPermissionDenied возвращает true, если разрешение НЕ выдано
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10, either fine or background location is enough.
            Boolean permFine = isPermissionDenied(this, Manifest.permission.ACCESS_FINE_LOCATION);
            Boolean permBack = isPermissionDenied(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            if (!permBack || !permFine) {
                return true;
            } else {
                return false;
            }
        } else {
            // Before Android 10, either fine or coarse location is enough.
            Boolean permFine = isPermissionDenied(this, Manifest.permission.ACCESS_FINE_LOCATION);
            Boolean permCoarse = isPermissionDenied(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (!permFine || !permCoarse) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Answers a location query from the socket by adding this courier's coordinates, name and id
     * to the received JSON and emitting it back as couriers_get_gps_answer, with cl echoed
     * unchanged. MyFirebaseMessagingService.MyLocation must be known, since its latitude and
     * longitude are read directly.
     */
    void couriersAskGps(JSONObject json) throws JSONException {
        // At most one answer per 14-second window; queries that arrive in between return here.
        if(AskedGps){
            return;
        }

        // Example: with FILIAL_ID 3, a query with filials 0 or 3 is answered and one with filials
        // 5 is ignored; with FILIAL_ID 0 every query is answered.
        int filials = json.getInt("filials");
        int cl = json.getInt("cl");

        // Отвечаем, если филиал не задан или совпадает
        if(FirstScreen.FILIAL_ID == 0 || filials == 0 || filials == FirstScreen.FILIAL_ID) {
            // coords is sent as one "lat,lng" string, for example "55.75,37.62".
            json.put("coords", MyFirebaseMessagingService.MyLocation.getLatitude() + "," + MyFirebaseMessagingService.MyLocation.getLongitude());
            json.put("name", USERNAME);
            json.put("courier_id", FirstScreen.COURIER_ID);
            json.put("cl", cl);

            MyFirebaseMessagingService.socket.emit("couriers_get_gps_answer", json);
            AskedGps = true;

            // Going through runOnUiThread creates the Handler on the main thread, whose looper a
            // no-argument Handler needs, whatever thread calls this method.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AskedGps = false;
                        }
                    }, 14000);
                }
            });
        }
    }

    /**
     * Shows the map panel and fills it: it centres the map on the current location, then places
     * order markers. When the page, the location or the connection is not ready, it either retries
     * or shows a waiting state on the page and sets a flag so the connectivity or location
     * receiver runs it again. It touches views and builds Handlers, so it runs on the main thread.
     */
    public static void ShowYaMap() {
        // While no location is known and AmountTry is below 1, it retries every 500 ms and counts
        // the attempt; otherwise the counter goes back to 1.
        if(MyFirebaseMessagingService.MyLocation == null && AmountTry < 1) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ShowYaMap();
                }
            }, 500);
            AmountTry = AmountTry + 1;

            return;
        }else {
            AmountTry = 1;
        }

        // The panel appears only once the page has finished loading, so the script functions
        // called below are defined. Example: a location of 55.75, 37.62 produces the call
        // initRouteMap([55.75, 37.62]).
        if(pageLoaded) {
            viewOrdersMap.setVisibility(View.VISIBLE);

            if (MyFirebaseMessagingService.MyLocation != null) {
                MAP_ORDERS_WAITING_GPS = false;

                // Offline, the page shows its waiting message, and MAP_ORDERS_WAITING_INET makes
                // the connectivity receiver call ShowYaMap again.
                if(!FirstScreen.hasConnection(mContext)) {
                    ordersMap.evaluateJavascript("waitInet()", null);
                    MAP_ORDERS_WAITING_INET = true;
                }else {
                    // evaluateJavascript - значение можно получить ответом
                    // loadUrl - ответ нельзя получить
                    ordersMap.evaluateJavascript("initRouteMap([" + MyFirebaseMessagingService.MyLocation.getLatitude() + ", " + MyFirebaseMessagingService.MyLocation.getLongitude() + "])", null);

                    // Markers come from the selected tab's list; getPointsOrders returns null for
                    // any other tab key, and then no markers are sent.
                    if (getPointsOrders() != null) {
                        ordersMap.evaluateJavascript("setPointsOnMap(" + getPointsOrders() + ")", null);
                    }

                    MAP_ORDERS_WAITING_INET = false;
                }
            } else {
                // No location yet: the page shows a waiting state, and MyReceiver runs ShowYaMap
                // again when a location broadcast arrives.
                ordersMap.evaluateJavascript("waitGps()", null);

                MAP_ORDERS_WAITING_GPS = true;
            }

        } else {
            // The page is polled every 300 ms until onPageFinished sets pageLoaded; after a load
            // error the polling stops.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if(!pageLoadError) {
                        ShowYaMap();
                    }
                }
            }, 300);
        }
    }

    /**
     * Builds a JavaScript array literal of markers for the selected tab. Each marker pairs the
     * order's coords, pasted in as numbers, with its map address quoted as a string. Example: one
     * order with coords "55.75,37.62" and address "A" gives [[[55.75,37.62], "A"]]. Orders with an
     * empty adress_for_map are left out. coords is inserted as is, so it must already be a
     * comma-separated pair of numbers.
     */
    static String getPointsOrders() {
        List<OrdersElement> orders = null;

        if(FirstScreen.SELECTED_MENU_ITEM.equals("orders_free")){
            orders = ORDERS_FREE;
        }
        if(FirstScreen.SELECTED_MENU_ITEM.equals("orders_active")){
            orders = ORDERS_ACTIVE;
        }
        if(FirstScreen.SELECTED_MENU_ITEM.equals("orders_completed")){
            orders = ORDERS_COMPLETED;
        }

        if(orders == null) {
            return null;
        } else
        {
            StringBuilder myPoints = new StringBuilder();
            myPoints.append("[");

            for(int i = 0; i < orders.size(); i++) {
                if(!orders.get(i).adress_for_map.isEmpty()) {
                    if (i > 0) {
                        myPoints.append(", ");
                    }

                    myPoints.append("[");
                    myPoints.append("[");
                    myPoints.append(orders.get(i).coords);
                    myPoints.append("]");
                    myPoints.append(", ");
                    // Адрес экранируем как строковый литерал для JS
                    myPoints.append(JSONObject.quote(orders.get(i).adress_for_map));
                    myPoints.append("]");
                }
            }

            myPoints.append("]");

            return myPoints.toString();
        }
    }

    /**
     * Reloads the local map page on the main thread when online; offline, it only sets
     * needLoadMapOrders to 1.
     */
    void WebViewLoadMap() {
        Boolean hasConnection = FirstScreen.hasConnection(getApplicationContext());
        if(!hasConnection){
            needLoadMapOrders = 1;
        }else {
            needLoadMapOrders = 0;

            runOnUiThread(new Runnable() {
                public void run() {
                    // loadUrl - ответ нельзя получить
                    ordersMap.loadUrl("file:///android_asset/map_orders.html");

                    if(MAP_ORDERS_OPENED) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                            }
                        }, 500);
                    }
                }
            });
        }
    }

    /**
     * Applies one socket message, chosen by its action field, to the order lists. Each branch
     * edits the static lists and posts an adapter refresh to the UI thread through
     * Utils.mActivity; it may also update tab badges, post a notification or play a sound. A
     * missing field raises JSONException, which ends handling at the catch below. A nested order
     * string that is not valid JSON makes the method return without changes.
     */
    public void socketMessageReceived(JSONObject json) {
        try {
            String action = json.getString("action");
            // Permission 1 reloads all orders from the backend so that the free list fills; any
            // other value empties the free list locally.
            if(action.equals("set_free_orders_permission")) {
                int permission = json.getInt("permission_free_orders");

                if(permission == 1) {
                    FirstScreen.PERMISSION_FREE_ORDERS = 1;
                    // Надо бы запросить free orders
                    sendRequestOrders(mView);
                } else {
                    FirstScreen.PERMISSION_FREE_ORDERS = 0;
                    ORDERS_FREE.clear();

                    // Adapter refreshes are posted to the main thread, which view updates require
                    // when this handler runs on another thread.
                    Utils.mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if(com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.adapter != null) {
                                com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
            if(action.equals("order_new_paytype")){
                // The order arrives as a JSON string nested inside the message, so it is parsed a
                // second time.
                String order = json.getString("order");
                JSONObject orderJSON = null;
                try {
                    orderJSON = new JSONObject(order);
                } catch (Throwable t) {
                    return;
                }

                String order_id = orderJSON.getString("id");
                String paytype = orderJSON.getString("paytype");

                String number = orderJSON.getString("number");

                // Обновляем заказы в свободных заказах
                for (int i = 0; i < ORDERS_FREE.size(); i++) {
                    if (ORDERS_FREE.get(i).id.equals(order_id)) {
                        ORDERS_FREE.get(i).paytype = paytype;

                        Utils.mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if(com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.adapter != null) {
                                    com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.adapter.notifyDataSetChanged();
                                }
                            }
                        });

                        break;
                    }
                }

                // Обновляем активные заказы
                for (int i = 0; i < ORDERS_ACTIVE.size(); i++) {
                    if (ORDERS_ACTIVE.get(i).id.equals(order_id)) {
                        ORDERS_ACTIVE.get(i).paytype = paytype;

                        Utils.mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if(com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.adapter != null) {
                                    com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.adapter.notifyDataSetChanged();
                                }
                            }
                        });

                        // Only a change to an active order produces a notification, and that
                        // notification opens the active tab.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            sendNotification("№"+number + " - "+paytype, "Изменили способ оплаты","new_order_status_active");
                        }

                        break;
                    }
                }

                // Обновляем завершенные заказы
                for (int i=0; i < ORDERS_COMPLETED.size(); i++) {
                    if (ORDERS_COMPLETED.get(i).id.equals(order_id)) {
                        ORDERS_COMPLETED.get(i).paytype = paytype;

                        Utils.mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if(com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.adapter != null) {
                                    com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.adapter.notifyDataSetChanged();
                                }
                            }
                        });

                        break;
                    }
                }
            }
            // Removes the order from whichever lists hold it and lowers that tab's badge by one,
            // never below zero. Example: with the free badge at 3, removing a free order leaves
            // the badge at 2; a badge at 0 stays at 0 and hidden.
            if(action.equals("order_delete_order")){

                    String order = json.getString("order");
                    JSONObject orderJSON = null;
                    try {
                        orderJSON = new JSONObject(order);
                    } catch (Throwable t) {
                        return;
                    }

                    String order_id = orderJSON.getString("id");
                    String number = orderJSON.getString("number");
                    String adress = orderJSON.getString("adress");

                    // Выкидываем свободные
                    for (int i = 0; i < ORDERS_FREE.size(); i++) {
                        if (ORDERS_FREE.get(i).id.equals(order_id)) {
                            // remove(i) is followed by break, so the loop never continues over the
                            // shifted indexes.
                            ORDERS_FREE.remove(i);

                            Utils.mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if(com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.adapter != null) {
                                        com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.adapter.notifyDataSetChanged();
                                    }
                                }
                            });

                            // Убираем бэджик с соответствующего элемента меню
                            int newNumOrdersFree = getBadge("orders_free", navView);
                            if(newNumOrdersFree > 0) {
                                newNumOrdersFree = newNumOrdersFree - 1;
                                setBadge(newNumOrdersFree, "orders_free", navView);
                            }

                            break;
                        }
                    }

                    // Выкидываем активные
                    for (int i=0; i < ORDERS_ACTIVE.size(); i++) {
                        if (ORDERS_ACTIVE.get(i).id.equals(order_id)) {
                            ORDERS_ACTIVE.remove(i);

                            Utils.mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if(com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.adapter != null) {
                                        com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.adapter.notifyDataSetChanged();
                                    }
                                }
                            });

                            // A cancellation notification is posted only while Utils reports the
                            // service as not bound.
                            if (Utils.mBound == false) {
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    sendNotification("№" + number + "\n" + adress, "Доставка вашего заказа отменена", "new_order_status_active");
                                }
                            }
                            // Убираем бэджик с соответствующего элемента меню
                            int newNumOrdersActive = getBadge("orders_active", navView);
                            if(newNumOrdersActive > 0) {
                                newNumOrdersActive = newNumOrdersActive - 1;
                                setBadge(newNumOrdersActive, "orders_active", navView);
                            }

                            break;
                        }
                    }

                    // Выкидываем завершенные
                    for (int i=0; i < ORDERS_COMPLETED.size(); i++) {
                        if (ORDERS_COMPLETED.get(i).id.equals(order_id)) {
                            ORDERS_COMPLETED.remove(i);

                            Utils.mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if(com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.adapter != null) {
                                        com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.adapter.notifyDataSetChanged();
                                    }
                                }
                            });

                            if (!Utils.mBound) {
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    sendNotification("№" + number + "\n" + adress,"Доставка вашего заказа отменена", "new_order_status_completed");
                                }
                            }
                            // Убираем бэджик с соответствующего элемента меню
                            int newNumOrdersCompleted = getBadge("orders_completed", navView);
                            if(newNumOrdersCompleted > 0) {
                                newNumOrdersCompleted = newNumOrdersCompleted - 1;
                                setBadge(newNumOrdersCompleted, "orders_completed", navView);
                            }

                            break;
                        }
                    }
            }
            // Handles status, courier, branch, new-order and edit messages the same way. The order
            // is checked against each tab's rule and then kept, replaced, removed or added in that
            // tab's list, so one message can remove an order from one tab and add it to another.
            if(action.equals("order_new_status") || action.equals("order_new_waiter") || action.equals("order_new_filial") || action.equals("order_new_order") || action.equals("order_edit_order")){
                String order = json.getString("order");
                JSONObject orderJSON = null;
                try {
                    orderJSON = new JSONObject(order);
                } catch (Throwable t) {
                    return;
                }
                // Every field must be present; getString throws JSONException for a missing key,
                // which skips the whole message.
                String order_id = orderJSON.getString("id");
                String order_number = orderJSON.getString("number");
                String order_status_int = orderJSON.getString("status_int");
                String order_status = orderJSON.getString("status");
                String order_status_color = orderJSON.getString("status_color");
                String order_time = orderJSON.getString("time");
                String order_date = orderJSON.getString("date");
                String order_timestamp = orderJSON.getString("timestamp");
                String order_total = orderJSON.getString("total");
                String order_currency = orderJSON.getString("valuta");
                String order_filial = orderJSON.getString("filial");
                String order_filial_id = orderJSON.getString("filial_id");
                String order_point_sale = orderJSON.getString("point_sale");
                String order_adress = orderJSON.getString("adress");
                String order_adress_for_map = orderJSON.getString("adress_for_map");
                String order_adress_filial = orderJSON.getString("adress_filial");
                String order_paytype = orderJSON.getString("paytype");
                String order_dopinfo = orderJSON.getString("predzakaz");
                String order_recipient_name = orderJSON.getString("client_name");
                String order_recipient_phone = orderJSON.getString("client_phone");
                String order_change = orderJSON.getString("change");
                String order_bond = orderJSON.getString("bond");;
                String order_note = orderJSON.getString("note");
                String order_coords = orderJSON.getString("coords");
                String order_sotrudnik = orderJSON.getString("sotrudnik");
                String order_delvar = orderJSON.getString("delvar");

                // courier_id_int ends as 0 when no courier is listed, as COURIER_ID when this
                // courier is among those listed, and as -1 otherwise. Example: sotrudnik ",12,7,"
                // with COURIER_ID 7 splits into "", "12", "7", skips the empty entry and yields 7;
                // "12" alone yields -1.
                int courier_id_int = 0;
                if(order_sotrudnik.equals("") == false)
                {
                    // Определяем id курьера в заказе; -1, если нашего курьера в заказе нет
                    String[] order_sotrudnik_array = order_sotrudnik.split(",");
                    courier_id_int = -1;
                    for (int k=0; k < order_sotrudnik_array.length; k++) {
                        if(order_sotrudnik_array[k].equals(""))
                        {
                            continue;
                        }else {
                            // Entries must be integers; Integer.parseInt throws
                            // NumberFormatException for anything else, and that exception is not a
                            // JSONException.
                            int sotrudnik_id = Integer.parseInt(order_sotrudnik_array[k]);
                            if(sotrudnik_id == FirstScreen.COURIER_ID)
                            {
                                courier_id_int = sotrudnik_id;
                                break;
                            }
                        }
                    }
                }
                // An empty filial_id counts as branch 1 and an empty delvar as 0. Only delvar 2
                // passes any of the tab rules below, so an order without delvar is kept out of
                // every list.
                int order_filial_id_int = 1;
                if(order_filial_id.equals("") == false) {
                    order_filial_id_int = Integer.parseInt(order_filial_id);
                }
                int order_delvar_int = 0;
                if(order_delvar.equals("") == false) {
                    order_delvar_int = Integer.parseInt(order_delvar);
                }

                // status_int must be numeric; it is compared with the status numbers restored in
                // onCreate.
                int status_int = Integer.parseInt(order_status_int);
                JSONArray positions = orderJSON.getJSONArray("positions");
                int n = 0;
                // flag and n record whether and where the id was found. flag is reset before each
                // list's search, and n holds the index from the latest search that found the
                // order.
                int flag = 0;

                // Ищем среди свободных
                for (int j = 0; j < ORDERS_FREE.size(); j++){
                    if (ORDERS_FREE.get(j).id.equals(order_id)){
                        flag = 1;
                        n = j;
                        break;
                    }
                }
                // Found in the free list: the order stays only while it still counts as free,
                // meaning its status matches, no courier is assigned, the branch matches and
                // delvar is 2. An edit replaces the element with one built from the message and
                // re-sorts the list; other actions leave a still-qualifying element unchanged.
                if (flag > 0){
                    // A FILIAL_ID of 0 or below accepts any branch; otherwise the order's branch
                    // must be equal to it.
                    if(status_int == FirstScreen.STATUS_FREE_INT &&  courier_id_int == 0 && (FirstScreen.FILIAL_ID <= 0 || order_filial_id_int == FirstScreen.FILIAL_ID) && (order_delvar_int == 2)){
                        if (action.equals("order_edit_order")) {

                            // The old element is removed and the new one appended at the end, so
                            // the sort below puts it back in timestamp order.
                            ORDERS_FREE.remove(n);

                            ORDERS_FREE.add(new OrdersElement(order_time, order_date, order_timestamp, order_number,
                                                order_status, order_status_color, order_total, order_currency, order_filial,
                                                order_point_sale, order_adress, order_adress_for_map, order_adress_filial,
                                                order_paytype, order_id, order_dopinfo, order_recipient_name, order_recipient_phone,
                                                order_change, order_bond, order_note, order_status_int, order_coords, order_sotrudnik, order_delvar, positions));

                            Collections.sort(ORDERS_FREE, new TimestampComparator());

                            Utils.mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if(com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.adapter != null) {
                                        com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    } else {
                        // No longer free, for example because a courier is now assigned: the order
                        // is removed and the free badge lowered by one, never below zero.
                        ORDERS_FREE.remove(n);

                        Utils.mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if(com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.adapter != null) {
                                    com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.adapter.notifyDataSetChanged();
                                }
                            }
                        });

                        // Убираем бэджик с соответствующего элемента меню
                        int newNumOrdersFree = getBadge("orders_free", navView);
                        if (newNumOrdersFree > 0) {
                            newNumOrdersFree = newNumOrdersFree - 1;
                            setBadge(newNumOrdersFree, "orders_free", navView);
                        }
                    }
                } else if (status_int == FirstScreen.STATUS_FREE_INT &&  courier_id_int == 0 && (FirstScreen.FILIAL_ID == 0 || (FirstScreen.FILIAL_ID > 0 && order_filial_id_int == FirstScreen.FILIAL_ID)) && (order_delvar_int == 2)){
                    // Добавляем новый заказ в свободные
                    ORDERS_FREE.add(new OrdersElement(order_time, order_date, order_timestamp, order_number,
                                        order_status, order_status_color, order_total, order_currency, order_filial,
                                        order_point_sale, order_adress, order_adress_for_map, order_adress_filial,
                                        order_paytype, order_id, order_dopinfo, order_recipient_name, order_recipient_phone,
                                        order_change, order_bond, order_note, order_status_int, order_coords, order_sotrudnik, order_delvar, positions));

                    // A newly qualifying free order was appended above, and the list is re-sorted
                    // by timestamp, largest first. For adding, the branch test accepts any branch
                    // when FILIAL_ID is 0 and otherwise requires an equal branch.
                    Collections.sort(ORDERS_FREE, new TimestampComparator());

                    Utils.mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if(com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.adapter != null) {
                                com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.adapter.notifyDataSetChanged();
                            }
                        }
                    });

                    // The notification and badge increment happen only when the free tab is not
                    // selected or the service is not bound; the sound plays for every added order.
                    if (!FirstScreen.SELECTED_MENU_ITEM.equals("orders_free") || Utils.mBound == false) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            sendNotification(order_paytype + "\n" + order_adress, "Появился свободный заказ", "new_order_status_free");
                        }
                        // Добавляем бэджик соответствующему элементу меню
                        int currentNumOrdersFree = getBadge("orders_free", navView);
                        currentNumOrdersFree = currentNumOrdersFree + 1;
                        setBadge(currentNumOrdersFree, "orders_free", navView);
                    }
                    playSoundNotification();
                }

                // Ищем среди активных
                flag = 0;
                // Active orders follow the same keep, replace, remove or add pattern, and
                // additionally must carry this courier's id. Example: a free order assigned to
                // this courier with the active status number is removed from free above (badge
                // minus 1) and added here, which notifies the hand-over and raises the active
                // badge by 1.
                for (int j = 0; j < ORDERS_ACTIVE.size(); j++){
                    if (ORDERS_ACTIVE.get(j).id.equals(order_id)){
                        flag = 1;
                        n = j;
                        break;
                    }
                }
                if (flag > 0){
                    if(status_int == FirstScreen.STATUS_ACTIVE_INT && courier_id_int == FirstScreen.COURIER_ID && (FirstScreen.FILIAL_ID <= 0 || order_filial_id_int == FirstScreen.FILIAL_ID) && (order_delvar_int == 2)){
                        if (action.equals("order_edit_order")) {

                            ORDERS_ACTIVE.remove(n);

                            ORDERS_ACTIVE.add(new OrdersElement(order_time, order_date, order_timestamp, order_number,
                                                   order_status, order_status_color, order_total, order_currency, order_filial,
                                                   order_point_sale, order_adress, order_adress_for_map, order_adress_filial,
                                                   order_paytype, order_id, order_dopinfo, order_recipient_name, order_recipient_phone,
                                                   order_change, order_bond, order_note, order_status_int, order_coords, order_sotrudnik, order_delvar, positions));

                            Collections.sort(ORDERS_ACTIVE, new TimestampComparator());

                            Utils.mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if(com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.adapter != null) {
                                        com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.adapter.notifyDataSetChanged();
                                    }
                                }
                            });

                        }
                    } else {
                        ORDERS_ACTIVE.remove(n);

                        Utils.mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if(com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.adapter != null) {
                                    com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.adapter.notifyDataSetChanged();
                                }
                            }
                        });

                        // Removing an order from the active list posts a cancellation notice when
                        // the service is not bound or another tab is selected, then lowers the
                        // active badge, never below zero.
                        if (Utils.mBound == false || !FirstScreen.SELECTED_MENU_ITEM.equals("orders_active")) {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                sendNotification(order_paytype + "\n" + order_adress, "Доставка вашего заказа отменена", "new_order_status_active");
                            }
                        }

                        // Убираем бэджик с соответствующего элемента меню
                        int newNumOrdersActive = getBadge("orders_active", navView);
                        if(newNumOrdersActive > 0) {
                            newNumOrdersActive = newNumOrdersActive - 1;
                            setBadge(newNumOrdersActive, "orders_active", navView);
                        }
                    }
                } else if (status_int == FirstScreen.STATUS_ACTIVE_INT && courier_id_int == FirstScreen.COURIER_ID && (FirstScreen.FILIAL_ID == 0 || (FirstScreen.FILIAL_ID > 0 && order_filial_id_int == FirstScreen.FILIAL_ID)) && (order_delvar_int == 2)){
                    // Добавляем новый заказ в активные
                    ORDERS_ACTIVE.add(new OrdersElement(order_time, order_date, order_timestamp, order_number,
                                        order_status, order_status_color, order_total, order_currency, order_filial,
                                        order_point_sale, order_adress, order_adress_for_map, order_adress_filial,
                                        order_paytype, order_id, order_dopinfo, order_recipient_name, order_recipient_phone,
                                        order_change, order_bond, order_note, order_status_int, order_coords, order_sotrudnik, order_delvar, positions));

                    Collections.sort(ORDERS_ACTIVE, new TimestampComparator());

                    Utils.mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if(com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.adapter != null) {
                                com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.adapter.notifyDataSetChanged();
                            }
                        }
                    });

                    if (Utils.mBound == false || !FirstScreen.SELECTED_MENU_ITEM.equals("orders_active")) {

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            sendNotification(order_paytype + "\n" + order_adress, "Вам передали заказ", "new_order_status_active");
                        }
                        // Добавляем бэджик соответствующему элементу меню
                        int currentNumOrdersActive = getBadge("orders_active", navView);
                        currentNumOrdersActive = currentNumOrdersActive + 1;
                        setBadge(currentNumOrdersActive, "orders_active", navView);
                    }
                    playSoundNotification();
                }

                // Ищем среди завершенных
                flag = 0;
                // Completed orders follow the same pattern, using the completed status number and
                // this courier's id.
                for (int j=0; j < ORDERS_COMPLETED.size(); j++) {
                    if (ORDERS_COMPLETED.get(j).id.equals(order_id)) {
                        flag = 1;
                        n = j;
                        break;
                    }
                }
                if (flag > 0){
                    if(status_int == FirstScreen.STATUS_COMPLETED_INT && courier_id_int == FirstScreen.COURIER_ID && (FirstScreen.FILIAL_ID <= 0 || order_filial_id_int == FirstScreen.FILIAL_ID) && (order_delvar_int == 2)){
                        if (action.equals("order_edit_order")) {

                            ORDERS_COMPLETED.remove(n);

                            ORDERS_COMPLETED.add(new OrdersElement(order_time, order_date, order_timestamp, order_number,
                                                     order_status, order_status_color, order_total, order_currency, order_filial,
                                                     order_point_sale, order_adress, order_adress_for_map, order_adress_filial,
                                                     order_paytype, order_id, order_dopinfo, order_recipient_name, order_recipient_phone,
                                                     order_change, order_bond, order_note, order_status_int, order_coords, order_sotrudnik, order_delvar, positions));

                            Collections.sort(ORDERS_COMPLETED, new TimestampComparator());

                            Utils.mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if(com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.adapter != null) {
                                        com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    } else {
                        ORDERS_COMPLETED.remove(n);

                        Utils.mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if(com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.adapter != null) {
                                    com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.adapter.notifyDataSetChanged();
                                }
                            }
                        });

                        if(Utils.mBound == false || !FirstScreen.SELECTED_MENU_ITEM.equals("orders_completed")) {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                sendNotification(order_paytype + "\n" + order_adress,"Ваш доставленный заказ отменен", "new_order_status_completed");
                            }
                        }

                        // Убираем бэджик с соответствующего элемента меню
                        int newNumOrdersCompleted = getBadge("orders_completed", navView);
                        if(newNumOrdersCompleted > 0) {
                            newNumOrdersCompleted = newNumOrdersCompleted - 1;
                            setBadge(newNumOrdersCompleted, "orders_completed", navView);
                        }
                    }
                } else if (status_int == FirstScreen.STATUS_COMPLETED_INT && courier_id_int == FirstScreen.COURIER_ID && (FirstScreen.FILIAL_ID == 0 || (FirstScreen.FILIAL_ID > 0 && order_filial_id_int == FirstScreen.FILIAL_ID)) && (order_delvar_int == 2)){
                    // Добавляем новый заказ в завершенные
                    ORDERS_COMPLETED.add(new OrdersElement(order_time, order_date, order_timestamp, order_number,
                                             order_status, order_status_color, order_total, order_currency, order_filial,
                                             order_point_sale, order_adress, order_adress_for_map, order_adress_filial,
                                             order_paytype, order_id, order_dopinfo, order_recipient_name, order_recipient_phone,
                                             order_change, order_bond, order_note, order_status_int, order_coords, order_sotrudnik, order_delvar, positions));

                    Collections.sort(ORDERS_COMPLETED, new TimestampComparator());

                    Utils.mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if(com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.adapter != null) {
                                com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.adapter.notifyDataSetChanged();
                            }
                        }
                    });

                    if(Utils.mBound == false || !FirstScreen.SELECTED_MENU_ITEM.equals("orders_completed")) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            sendNotification(order_paytype + "\n" + order_adress,"Ваш заказ доставлен", "new_order_status_completed");
                        }
                        // Добавляем бэджик соответствующему элементу меню
                        int currentNumOrdersCompleted = getBadge("orders_completed", navView);
                        currentNumOrdersCompleted = currentNumOrdersCompleted + 1;
                        setBadge(currentNumOrdersCompleted, "orders_completed", navView);
                    }
                    playSoundNotification();
                }

                // An order with an address but no coordinates gets them fetched;
                // sendRequestOrderCoords then stores them in whichever list holds the order.
                if(order_coords.equals("") && !order_adress.equals("")) {
                    sendRequestOrderCoords(order_id);
                }
            }
            // A new free order triggers a full reload and raises the free badge by one through the
            // nav view found under mView.
            if(action.equals("new_order_free")){
                sendRequestOrders(mView);
                BottomNavigationView navViewLoc = mView.findViewById(R.id.nav_view);
                int currentNumOrdersFree = getBadge("orders_free", navViewLoc);
                currentNumOrdersFree = currentNumOrdersFree + 1;
                setBadge(currentNumOrdersFree, "orders_free", navViewLoc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the backend for an order's coordinates. On a success result, it writes them into the
     * first list that holds the order, searching free, then active, then completed, and into the
     * service list at the same index. It then saves that list's file and refreshes its tab.
     * Offline, the request is dropped without setting a retry flag. This method uses the shared
     * queue from Utils instead of creating a new one.
     */
    public static void sendRequestOrderCoords(final String order_id) {

        RequestQueue queue = Utils.getRequestQueue(mView.getContext());
        String url = "https://backend.example/apinternal/";

        Map<String, String> params = new HashMap();
        params.put("sender", "mobile_app_android");
        params.put("token", TOKEN_ID);
        params.put("method", "take_order_coords");
        params.put("order_id", order_id);

        final StringRequest jsonRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            String result = jsonResponse.getString("result");
                            if(result.equals("success")) {
                                String coords = jsonResponse.getString("coordinates");

                                // Ищем заказ в свободных заказах
                                for (int i = 0; i < ORDERS_FREE.size(); i++) {
                                    if (ORDERS_FREE.get(i).id.equals(order_id)) {
                                        ORDERS_FREE.get(i).coords = coords;
                                        // The service list is indexed with i: after
                                        // sendRequestOrders, both names refer to the same list
                                        // object, so i points at the same order.
                                        MyFirebaseMessagingService.ORDERS_FREE_NEW.get(i).coords = coords;

                                        // Сохраняем
                                        try {
                                            // The file is deleted and rewritten with the list's
                                            // toString text through writeUTF. writeUTF accepts at
                                            // most 65535 encoded bytes; a longer text throws, the
                                            // catch logs it, and the file stays deleted.
                                            mContext.deleteFile("ordersFree.dat");

                                            FileOutputStream fos = mContext.openFileOutput("ordersFree.dat", Context.MODE_PRIVATE);
                                            ObjectOutputStream oos = new ObjectOutputStream(fos);
                                            oos.writeUTF(ORDERS_FREE.toString());
                                            oos.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        Utils.mActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                if(com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.adapter != null) {
                                                    com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.adapter.notifyDataSetChanged();
                                                }
                                            }
                                        });

                                        // return ends the listener after the first match, so the
                                        // later lists are not searched.
                                        return;
                                    }
                                }

                                // Ищем заказ в активных заказах
                                for (int i = 0; i < ORDERS_ACTIVE.size(); i++) {
                                    if (ORDERS_ACTIVE.get(i).id.equals(order_id)) {
                                        ORDERS_ACTIVE.get(i).coords = coords;
                                        MyFirebaseMessagingService.ORDERS_ACTIVE_NEW.get(i).coords = coords;

                                        // Сохраняем
                                        try {
                                            mContext.deleteFile("ordersActive.dat");

                                            FileOutputStream fos = mContext.openFileOutput("ordersActive.dat", Context.MODE_PRIVATE);
                                            ObjectOutputStream oos = new ObjectOutputStream(fos);
                                            oos.writeUTF(ORDERS_ACTIVE.toString());
                                            oos.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        Utils.mActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                if(com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.adapter != null) {
                                                    com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.adapter.notifyDataSetChanged();
                                                }
                                            }
                                        });

                                        return;
                                    }
                                }

                                // Ищем заказ в завершенных заказах
                                for (int i = 0; i < ORDERS_COMPLETED.size(); i++) {
                                    if (ORDERS_COMPLETED.get(i).id.equals(order_id)) {
                                        ORDERS_COMPLETED.get(i).coords = coords;
                                        MyFirebaseMessagingService.ORDERS_COMPLETED_NEW.get(i).coords = coords;

                                        // Сохраняем
                                        try {
                                            mContext.deleteFile("ordersCompleted.dat");

                                            FileOutputStream fos = mContext.openFileOutput("ordersCompleted.dat", Context.MODE_PRIVATE);
                                            ObjectOutputStream oos = new ObjectOutputStream(fos);
                                            oos.writeUTF(ORDERS_COMPLETED.toString());
                                            oos.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        Utils.mActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                if(com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.adapter != null) {
                                                    com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.adapter.notifyDataSetChanged();
                                                }
                                            }
                                        });

                                        return;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }

        ) {
            protected Map<String, String> getParams() {
                return params;
            }
        };

        Boolean hasConnection = FirstScreen.hasConnection(mView.getContext());
        if (hasConnection) {
            queue.add(jsonRequest);
        }
    }

    /**
     * Plays the default notification sound once; any failure, including getRingtone returning
     * null, is caught and logged.
     */
    public void playSoundNotification() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            RingtoneManager.getRingtone(getApplicationContext(), notification).play();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Replaces the content of the navigation host container with an OrderFreeCard built from the
     * two fixed arguments.
     */
    public void setFragment() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
        beginTransaction.replace(R.id.nav_host_fragment, OrderFreeCard.newInstance("5", "Тестовый"));
        beginTransaction.commit();
    }

    /**
     * Returns the first visible fragment in this activity's manager, or null if none is visible.
     * Tab fragments hosted by the navigation host live in its child manager, so the match can be
     * the host fragment itself.
     */
    public Fragment getVisibleFragment(){
        FragmentManager fragmentManager = MainScreen.this.getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if(fragments != null){
            for(Fragment fragment : fragments){
                if(fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    /**
     * Selects a bottom tab by menu item id from static code; mView must already be set by onCreate
     * or onResume.
     */
    public static void menuSetPoint(int id) {
        BottomNavigationView nav_view = mView.findViewById(R.id.nav_view);
        nav_view.setSelectedItemId(id);
    }

    /**
     * Menu click handler that passes the static context on to OrdersFreeFragment.addTestOrder.
     */
    public void clickUpdate(MenuItem item) {
        OrdersFreeFragment.addTestOrder(this.mContext);
    }

    /**
     * Full reload. It posts get_orders and, on a success result, rebuilds the free, active and
     * completed lists in that order from the response arrays, keeping the server's order without
     * sorting. It also requests missing coordinates, points the service's lists at the rebuilt
     * ones, refreshes each adapter and saves each list to its file. An error result of wrongToken
     * logs the courier out. Offline, it sets NEED_SENDREQUESTORDERS and flashes a warning in the
     * courier name label.
     */
    public static void sendRequestOrders(final View view){
        final TextView tvCourierName = view.findViewById(R.id.tvCourierName);
        RequestQueue queue = Volley.newRequestQueue(view.getContext());
        String url = "https://backend.example/apinternal/";
        Map<String, String> params = new HashMap();
        params.put("sender", "mobile_app_android");
        params.put("token", TOKEN_ID);
        params.put("method", "get_orders");

        final StringRequest jsonRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            String result = jsonResponse.getString("result");
                            // Each list is cleared just before its array is read. A response
                            // missing orders_active therefore leaves free rebuilt, active empty
                            // and completed untouched when the catch takes over.
                            if(result.equals("success")){
                                // Очищаем списки заказов
                                ORDERS_FREE.clear();
                                // Чистим от старых списков заказов MyFirebaseMessagingService
                                MyFirebaseMessagingService.ORDERS_FREE_NEW.clear();

                                // Разсортировываем заказы на свободные, активные и завершенные
                                JSONArray freeOrders = jsonResponse.getJSONArray("orders_free");

                                for(int i = 0; i < freeOrders.length(); i++) {
                                    String time = freeOrders.getJSONObject(i).getString("time");
                                    String date = freeOrders.getJSONObject(i).getString("date");
                                    String timestamp = freeOrders.getJSONObject(i).getString("timestamp");
                                    String number = freeOrders.getJSONObject(i).getString("number");
                                    String status = freeOrders.getJSONObject(i).getString("status");
                                    String color = freeOrders.getJSONObject(i).getString("status_color");
                                    String total = freeOrders.getJSONObject(i).getString("total");
                                    String valuta = freeOrders.getJSONObject(i).getString("valuta");
                                    String filial = freeOrders.getJSONObject(i).getString("filial");
                                    String pointsale = freeOrders.getJSONObject(i).getString("point_sale");
                                    String adress = freeOrders.getJSONObject(i).getString("adress");
                                    String adress_for_map = freeOrders.getJSONObject(i).getString("adress_for_map");
                                    String adress_filial = freeOrders.getJSONObject(i).getString("adress_filial");
                                    String paytype = freeOrders.getJSONObject(i).getString("paytype");
                                    String id = freeOrders.getJSONObject(i).getString("id");
                                    String dopinfo = freeOrders.getJSONObject(i).getString("predzakaz");
                                    String recipient_name = freeOrders.getJSONObject(i).getString("client_name");
                                    String recipient_phone = freeOrders.getJSONObject(i).getString("client_phone");
                                    String change = freeOrders.getJSONObject(i).getString("change");
                                    String bond = freeOrders.getJSONObject(i).getString("bond");
                                    String note = freeOrders.getJSONObject(i).getString("note");
                                    String status_int = freeOrders.getJSONObject(i).getString("status_int");
                                    String coords = freeOrders.getJSONObject(i).getString("coords");

                                    // Each order with an address but no stored coordinates issues
                                    // its own request. Volley delivers responses on the main
                                    // thread, after this handler returns, so the coordinates
                                    // arrive once the order is already in its list.
                                    if(coords.equals("") && !adress.equals("")){
                                        sendRequestOrderCoords(id);
                                    }

                                    String sotrudnik = freeOrders.getJSONObject(i).getString("sotrudnik");
                                    String delvar = freeOrders.getJSONObject(i).getString("delvar");

                                    JSONArray positions = freeOrders.getJSONObject(i).getJSONArray("positions");
                                    ORDERS_FREE.add(new OrdersElement(time, date, timestamp, number, status, color, total,
                                            valuta, filial, pointsale, adress, adress_for_map, adress_filial, paytype, id,
                                            dopinfo, recipient_name, recipient_phone, change, bond, note, status_int, coords, sotrudnik, delvar, positions));
                                }

                                // Обновляем списки заказов в MyFirebaseMessagingService
                                MyFirebaseMessagingService.ORDERS_FREE_NEW = ORDERS_FREE;

                                // The service lists were just pointed at these lists, so later
                                // edits through either name are seen by both. Adapters are
                                // notified directly because this listener already runs on the main
                                // thread.
                                if(com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.adapter != null) {
                                    com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.adapter.notifyDataSetChanged();
                                }

                                // Сохраняем
                                try {
                                    // The same delete-and-rewrite save as in
                                    // sendRequestOrderCoords, with the same writeUTF size limit.
                                    mContext.deleteFile("ordersFree.dat");

                                    FileOutputStream fos = mContext.openFileOutput("ordersFree.dat", Context.MODE_PRIVATE);
                                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                                    oos.writeUTF(ORDERS_FREE.toString());
                                    oos.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Активные заказы
                                ORDERS_ACTIVE.clear();
                                // Чистим от старых списков заказов MyFirebaseMessagingService
                                MyFirebaseMessagingService.ORDERS_ACTIVE_NEW.clear();

                                // Active orders are rebuilt the same way as free orders, field by
                                // field from the orders_active array.
                                JSONArray activeOrders = jsonResponse.getJSONArray("orders_active");

                                for(int j = 0; j < activeOrders.length(); j++) {
                                    String time_active = activeOrders.getJSONObject(j).getString("time");
                                    String date_active = activeOrders.getJSONObject(j).getString("date");
                                    String timestamp_active = activeOrders.getJSONObject(j).getString("timestamp");
                                    String number_active = activeOrders.getJSONObject(j).getString("number");
                                    String status_active = activeOrders.getJSONObject(j).getString("status");
                                    String color_active = activeOrders.getJSONObject(j).getString("status_color");
                                    String total_active = activeOrders.getJSONObject(j).getString("total");
                                    String valuta_active = activeOrders.getJSONObject(j).getString("valuta");
                                    String filial_active = activeOrders.getJSONObject(j).getString("filial");
                                    String pointsale_active = activeOrders.getJSONObject(j).getString("point_sale");
                                    String adress_active = activeOrders.getJSONObject(j).getString("adress");
                                    String adress_for_map_active = activeOrders.getJSONObject(j).getString("adress_for_map");
                                    String adress_filial_active = activeOrders.getJSONObject(j).getString("adress_filial");
                                    String paytype_active = activeOrders.getJSONObject(j).getString("paytype");
                                    String id_active = activeOrders.getJSONObject(j).getString("id");
                                    String dopinfo_active = activeOrders.getJSONObject(j).getString("predzakaz");
                                    String recipient_name_active = activeOrders.getJSONObject(j).getString("client_name");
                                    String recipient_phone_active = activeOrders.getJSONObject(j).getString("client_phone");
                                    String change_active = activeOrders.getJSONObject(j).getString("change");
                                    String bond_active = activeOrders.getJSONObject(j).getString("bond");
                                    String note_active = activeOrders.getJSONObject(j).getString("note");
                                    String status_int_active = activeOrders.getJSONObject(j).getString("status_int");
                                    String coords_active = activeOrders.getJSONObject(j).getString("coords");

                                    if(coords_active.equals("") && !adress_active.equals("")){
                                        sendRequestOrderCoords(id_active);
                                    }

                                    String sotrudnik_active = activeOrders.getJSONObject(j).getString("sotrudnik");
                                    String delvar_active = activeOrders.getJSONObject(j).getString("delvar");

                                    JSONArray positions_active = activeOrders.getJSONObject(j).getJSONArray("positions");

                                    ORDERS_ACTIVE.add(new OrdersElement(time_active, date_active, timestamp_active, number_active, status_active,
                                            color_active, total_active, valuta_active, filial_active, pointsale_active, adress_active, adress_for_map_active,
                                            adress_filial_active, paytype_active, id_active, dopinfo_active, recipient_name_active, recipient_phone_active,
                                            change_active, bond_active, note_active, status_int_active, coords_active, sotrudnik_active, delvar_active, positions_active));
                                }

                                // Обновляем списки заказов в MyFirebaseMessagingService
                                MyFirebaseMessagingService.ORDERS_ACTIVE_NEW = ORDERS_ACTIVE;

                                if(com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.adapter != null) {
                                    com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.adapter.notifyDataSetChanged();
                                }

                                // Сохраняем
                                try {
                                    mContext.deleteFile("ordersActive.dat");

                                    FileOutputStream fos = mContext.openFileOutput("ordersActive.dat", Context.MODE_PRIVATE);
                                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                                    oos.writeUTF(ORDERS_ACTIVE.toString());
                                    oos.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Завершенные заказы
                                ORDERS_COMPLETED.clear();
                                // Чистим от старых списков заказов MyFirebaseMessagingService
                                MyFirebaseMessagingService.ORDERS_COMPLETED_NEW.clear();

                                // Completed orders are rebuilt the same way from the
                                // orders_completed array.
                                JSONArray ordersCompleted = jsonResponse.getJSONArray("orders_completed");

                                for(int u = 0; u < ordersCompleted.length(); u++) {
                                    String time_completed = ordersCompleted.getJSONObject(u).getString("time");
                                    String date_completed = ordersCompleted.getJSONObject(u).getString("date");
                                    String timestamp_completed = ordersCompleted.getJSONObject(u).getString("timestamp");
                                    String number_completed = ordersCompleted.getJSONObject(u).getString("number");
                                    String status_completed = ordersCompleted.getJSONObject(u).getString("status");
                                    String color_completed = ordersCompleted.getJSONObject(u).getString("status_color");
                                    String total_completed = ordersCompleted.getJSONObject(u).getString("total");
                                    String valuta_completed = ordersCompleted.getJSONObject(u).getString("valuta");
                                    String filial_completed = ordersCompleted.getJSONObject(u).getString("filial");
                                    String pointsale_completed = ordersCompleted.getJSONObject(u).getString("point_sale");
                                    String adress_completed = ordersCompleted.getJSONObject(u).getString("adress");
                                    String adress_for_map_completed = ordersCompleted.getJSONObject(u).getString("adress_for_map");
                                    String adress_filial_completed = ordersCompleted.getJSONObject(u).getString("adress_filial");
                                    String paytype_completed = ordersCompleted.getJSONObject(u).getString("paytype");
                                    String id_completed = ordersCompleted.getJSONObject(u).getString("id");
                                    String dopinfo_completed = ordersCompleted.getJSONObject(u).getString("predzakaz");
                                    String recipient_name_completed = ordersCompleted.getJSONObject(u).getString("client_name");
                                    String recipient_phone_completed = ordersCompleted.getJSONObject(u).getString("client_phone");
                                    String change_completed = ordersCompleted.getJSONObject(u).getString("change");
                                    String bond_completed = ordersCompleted.getJSONObject(u).getString("bond");
                                    String note_completed = ordersCompleted.getJSONObject(u).getString("note");
                                    String status_int_completed = ordersCompleted.getJSONObject(u).getString("status_int");
                                    String coords_completed = ordersCompleted.getJSONObject(u).getString("coords");

                                    if(coords_completed.equals("") && !adress_completed.equals("")){
                                        sendRequestOrderCoords(id_completed);
                                    }

                                    String sotrudnik_completed = ordersCompleted.getJSONObject(u).getString("sotrudnik");
                                    String delvar_completed = ordersCompleted.getJSONObject(u).getString("delvar");

                                    JSONArray positions_completed = ordersCompleted.getJSONObject(u).getJSONArray("positions");

                                    ORDERS_COMPLETED.add(new OrdersElement(time_completed, date_completed, timestamp_completed, number_completed,
                                            status_completed, color_completed, total_completed, valuta_completed, filial_completed, pointsale_completed,
                                            adress_completed, adress_for_map_completed, adress_filial_completed, paytype_completed, id_completed,
                                            dopinfo_completed, recipient_name_completed, recipient_phone_completed, change_completed, bond_completed,
                                            note_completed, status_int_completed, coords_completed, sotrudnik_completed, delvar_completed, positions_completed));
                                }

                                // Обновляем списки заказов в MyFirebaseMessagingService
                                MyFirebaseMessagingService.ORDERS_COMPLETED_NEW = ORDERS_COMPLETED;

                                if(com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.adapter != null) {
                                    com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.adapter.notifyDataSetChanged();
                                }

                                // Сохраняем
                                try {
                                    mContext.deleteFile("ordersCompleted.dat");

                                    FileOutputStream fos = mContext.openFileOutput("ordersCompleted.dat", Context.MODE_PRIVATE);
                                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                                    oos.writeUTF(ORDERS_COMPLETED.toString());
                                    oos.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }else if(result.equals("error")){
                                // wrongToken means the stored session was rejected. The FCM token
                                // is unregistered first, while TOKEN_ID still holds the old token
                                // that sendToServerFCMdelete puts into its parameters. Both tokens
                                // are then cleared in memory and in preferences, and FirstScreen
                                // is opened.
                                String error = jsonResponse.getString("error");
                                if(error.equals("wrongToken")){
                                    // Отсоединиться от FCM
                                    TOKEN_FCM_COPY = TOKEN_FCM;
                                    sendToServerFCMdelete(TOKEN_FCM_COPY);

                                    // Очищаем токен
                                    TOKEN_ID = "";
                                    TOKEN_FCM = "";

                                    if(mSettings != null) {
                                        // Сохраняем
                                        SharedPreferences.Editor editor = mSettings.edit();
                                        editor.putString("token", "");
                                        editor.putString("token_fcm", "");
                                        editor.apply();
                                    }

                                    // Переводим на первый экран
                                    Intent firstScreen = new Intent(view.getContext(), FirstScreen.class);
                                    view.getContext().startActivity(firstScreen);
                                }
                            }

                            // The pull-to-refresh spinners of all three tabs stop after every
                            // response, whether or not it parsed. The error listener and the
                            // offline branch stop them too, so no spinner keeps running.
                            if(com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.mSwipeRefreshLayout != null) {
                                if (com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.mSwipeRefreshLayout.isRefreshing()) {
                                    com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.mSwipeRefreshLayout.setRefreshing(false);
                                }
                            }

                            if (com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.mSwipeRefreshLayout != null) {
                                if (com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.mSwipeRefreshLayout.isRefreshing()) {
                                    com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.mSwipeRefreshLayout.setRefreshing(false);
                                }
                            }

                            if (com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.mSwipeRefreshLayout != null) {
                                if (com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.mSwipeRefreshLayout.isRefreshing()) {
                                    com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.mSwipeRefreshLayout.setRefreshing(false);
                                }
                            }

                        } catch (JSONException e) {
                            if(com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.mSwipeRefreshLayout != null) {
                                if (com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.mSwipeRefreshLayout.isRefreshing()) {
                                    com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.mSwipeRefreshLayout.setRefreshing(false);
                                }
                            }

                            if(com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.mSwipeRefreshLayout != null) {
                                if (com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.mSwipeRefreshLayout.isRefreshing()) {
                                    com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.mSwipeRefreshLayout.setRefreshing(false);
                                }
                            }

                            if (com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.mSwipeRefreshLayout != null) {
                                if (com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.mSwipeRefreshLayout.isRefreshing()) {
                                    com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.mSwipeRefreshLayout.setRefreshing(false);
                                }
                            }
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and server errors leave the lists unchanged and only stop the
                        // spinners.
                        if(com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.mSwipeRefreshLayout != null) {
                            if (com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.mSwipeRefreshLayout.isRefreshing() == true) {
                                com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }

                        if(com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.mSwipeRefreshLayout != null) {
                            if (com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.mSwipeRefreshLayout.isRefreshing() == true) {
                                com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }
                        if (com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.mSwipeRefreshLayout != null) com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
        ) {
            protected Map<String, String> getParams() {
                return params;
            }
        };

        // Offline, the courier name label shows a red warning for two seconds and then gets back
        // its previous text and a white colour.
        Boolean hasConnection = FirstScreen.hasConnection(view.getContext());
        if(!hasConnection){
            NEED_SENDREQUESTORDERS = 1;

            final String textOnView = tvCourierName.getText().toString();
            tvCourierName.setTextColor(Color.parseColor("#FF0000"));
            tvCourierName.setText("Проверьте соединение с интернетом !");

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    tvCourierName.setTextColor(Color.parseColor("#FFFFFF"));
                    tvCourierName.setText(textOnView);
                }
            }, 2000);

            if(com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.mSwipeRefreshLayout != null) {
                if (com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.mSwipeRefreshLayout.isRefreshing() == true) {
                    com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.mSwipeRefreshLayout.setRefreshing(false);
                }
            }

            if(com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.mSwipeRefreshLayout != null) {
                if (com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.mSwipeRefreshLayout.isRefreshing() == true) {
                    com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.mSwipeRefreshLayout.setRefreshing(false);
                }
            }
            if (com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.mSwipeRefreshLayout != null) com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.mSwipeRefreshLayout.setRefreshing(false);
        }else {
            NEED_SENDREQUESTORDERS = 0;
            // Запрашиваем заказы
            queue.add(jsonRequest);
        }
    }

    /**
     * Returns the badge count for a tab key, or 0 for a null view or an unknown key.
     * getOrCreateBadge attaches a badge when the item has none, so reading a count can create one.
     */
    @SuppressLint("RestrictedApi")
    public static int getBadge(String _tabname, BottomNavigationView nav_view) {
        if (nav_view == null) {
            return 0;
        } else
        {
            BadgeDrawable badge = null;

            switch(_tabname) {
                case "orders_free":
                    badge = nav_view.getOrCreateBadge(R.id.menu_orders_free);
                    return badge.getNumber();
                case "orders_active":
                    badge = nav_view.getOrCreateBadge(R.id.menu_orders_active);
                    return badge.getNumber();
                case "orders_completed":
                    badge = nav_view.getOrCreateBadge(R.id.menu_orders_completed);
                    return badge.getNumber();
            }
            return 0;
        }
    }

    /**
     * Asks all three tab adapters to redraw on the UI thread, skipping any adapter that is null.
     */
    public static void refreshListOrders() {
        Utils.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if(com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.adapter != null) {
                    com.galvofen.couriers.ui.orders_free.OrdersFreeFragment.adapter.notifyDataSetChanged();
                }
                if(com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.adapter != null) {
                    com.galvofen.couriers.ui.orders_active.OrdersActiveFragment.adapter.notifyDataSetChanged();
                }
                if(com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.adapter != null) {
                    com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment.adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Sets a tab's badge count and hides the badge at 0. Callers compute the new count from
     * getBadge; a null view or an unknown key does nothing.
     */
    public static void setBadge(Integer number, String _tabname, BottomNavigationView nav_view) {
        if (nav_view == null) {
            return;
        } else
        {
            BadgeDrawable badge = null;

            switch(_tabname) {
                case "orders_free":
                    badge = nav_view.getOrCreateBadge(R.id.menu_orders_free);
                    badge.setNumber(number);
                    badge.setVisible(number == 0 ? false : true);
                    break;
                case "orders_active":
                    badge = nav_view.getOrCreateBadge(R.id.menu_orders_active);
                    badge.setNumber(number);
                    badge.setVisible(number == 0 ? false : true);
                    break;
                case "orders_completed":
                    badge = nav_view.getOrCreateBadge(R.id.menu_orders_completed);
                    badge.setNumber(number);
                    badge.setVisible(number == 0 ? false : true);
                    break;
            }
        }
    }

    /**
     * Creates the three badges in the main colour at the top-end corner with a -30 horizontal
     * offset; all stay hidden until setBadge gives them a nonzero count.
     */
    public void createBadges() {
        BottomNavigationView nav_view = findViewById(R.id.nav_view);

        BadgeDrawable badgeActiveOrders = nav_view.getOrCreateBadge(R.id.menu_orders_active);
        badgeActiveOrders.setBackgroundColor(getResources().getColor(R.color.mainColor));
        badgeActiveOrders.setBadgeGravity(BadgeDrawable.TOP_END);
        badgeActiveOrders.setHorizontalOffset(-30);
        badgeActiveOrders.setVisible(false);

        BadgeDrawable badgeFreeOrders = nav_view.getOrCreateBadge(R.id.menu_orders_free);
        badgeFreeOrders.setBackgroundColor(getResources().getColor(R.color.mainColor));
        badgeFreeOrders.setBadgeGravity(BadgeDrawable.TOP_END);
        badgeFreeOrders.setHorizontalOffset(-30);
        badgeFreeOrders.setVisible(false);

        BadgeDrawable badgeCompletedOrders = nav_view.getOrCreateBadge(R.id.menu_orders_completed);
        badgeCompletedOrders.setBackgroundColor(getResources().getColor(R.color.mainColor));
        badgeCompletedOrders.setBadgeGravity(BadgeDrawable.TOP_END);
        badgeCompletedOrders.setHorizontalOffset(-30);
        badgeCompletedOrders.setVisible(false);
    }

    /**
     * Logs the courier out. It unregisters the FCM token while TOKEN_ID still holds the session
     * token, then clears the tokens and all order lists. It overwrites the three order files with
     * empty text, disconnects the service socket, saves the cleared state and opens FirstScreen.
     */
    public void gotoExit(MenuItem item) {

        // Отсоединиться от FCM
        TOKEN_FCM_COPY = TOKEN_FCM;
        sendToServerFCMdelete(TOKEN_FCM_COPY);

        TOKEN_ID = "";
        TOKEN_FCM = "";

        // Saved below as selectedMenuItem; the next onCreate reloads it, and onStart then forwards
        // to FirstScreen.
        FirstScreen.SELECTED_MENU_ITEM = "first_screen";

        // Очищаем все списки заказов
        ORDERS_FREE.clear();
        ORDERS_ACTIVE.clear();
        ORDERS_COMPLETED.clear();
        MyFirebaseMessagingService.ORDERS_FREE_NEW.clear();
        MyFirebaseMessagingService.ORDERS_ACTIVE_NEW.clear();
        MyFirebaseMessagingService.ORDERS_COMPLETED_NEW.clear();

        // The three files are rewritten in one try block, so a failure on one skips the files
        // after it.
        try {
            // Сохраняем
            mContext.deleteFile("ordersFree.dat");

            FileOutputStream fos = mContext.openFileOutput("ordersFree.dat", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeUTF("");
            oos.close();

            // Сохраняем
            mContext.deleteFile("ordersActive.dat");

            FileOutputStream fos1 = mContext.openFileOutput("ordersActive.dat", Context.MODE_PRIVATE);
            ObjectOutputStream oos1 = new ObjectOutputStream(fos1);
            oos1.writeUTF("");
            oos1.close();

            // Сохраняем
            mContext.deleteFile("ordersCompleted.dat");

            FileOutputStream fos2 = mContext.openFileOutput("ordersCompleted.dat", Context.MODE_PRIVATE);
            ObjectOutputStream oos2 = new ObjectOutputStream(fos2);
            oos2.writeUTF("");
            oos2.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Отключаемся от сокета
        if(MyFirebaseMessagingService.socket != null) {
            MyFirebaseMessagingService.socket.disconnect();
        }

        // Сохраняем
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString("token", "");
        editor.putString("token_fcm", "");
        editor.putString("selectedMenuItem", FirstScreen.SELECTED_MENU_ITEM);
        editor.putBoolean("ALERT_SHOWED", false);
        editor.apply();

        Intent i = new Intent(this, FirstScreen.class);
        startActivity(i);
    }

    /**
     * Sends the stored token with the authorization method. An error result triggers the same
     * token logout as a rejected token, also resetting ALERT_SHOWED, and opens FirstScreen; a
     * success needs no action. Offline, nothing is sent and nothing is retried.
     */
    public void sendRequestTokenStatus() {
        final TextView tvAuthInfo = findViewById(R.id.tvAuthInfo);
        //Request authorization
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

        String url = "https://backend.example/apinternal/";

        Map<String, String> params = new HashMap();
        params.put("sender", "mobile_app_android");
        params.put("token", TOKEN_ID);
        params.put("method", "authorization");

        final StringRequest jsonRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            String result = jsonResponse.getString("result");
                            if(result.equals("error")){
                                // Отсоединиться от FCM
                                TOKEN_FCM_COPY = TOKEN_FCM;
                                sendToServerFCMdelete(TOKEN_FCM_COPY);
                                // Очищаем токен
                                TOKEN_ID = "";
                                TOKEN_FCM = "";
                                // Сохраняем
                                SharedPreferences.Editor editor = mSettings.edit();
                                editor.putString("token", "");
                                editor.putString("token_fcm", "");
                                editor.putBoolean("ALERT_SHOWED", false);
                                editor.apply();
                                // Выходим на стартовый экран
                                Intent i = new Intent(MainScreen.this, FirstScreen.class);
                                startActivity(i);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            protected Map<String, String> getParams() {
                return params;
            }
        };

        Boolean hasConnection = FirstScreen.hasConnection(getApplicationContext());
        if(hasConnection) {
            queue.add(jsonRequest);
        }
    }

    /**
     * Asks the backend to drop the given FCM token for the current session token. Offline, it sets
     * NEED_SENDTOKENFCMDELETE so the connectivity receiver resends it with TOKEN_FCM_COPY.
     * TOKEN_ID is read when the parameters are built, so callers clear it only after this call.
     */
    public static void sendToServerFCMdelete(final String token_to_delete) {
        // Uses the static mContext, so an activity must have set it before this runs.
        RequestQueue queue = Volley.newRequestQueue(mContext);
        String url = "https://backend.example/apinternal/";
        Map<String, String> data_params = new HashMap<>();

        data_params.put("sender", "mobile_app_android");
        data_params.put("token", MainScreen.TOKEN_ID);
        data_params.put("method", "delete_toket_fcm");
        data_params.put("token_fcm", token_to_delete);

        StringRequest jsonRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            jsonResponse.getString("result");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            protected Map<String, String> getParams() {
                return data_params;
            }
        };

        Boolean hasConnection = FirstScreen.hasConnection(mContext);
        if(!hasConnection){
            NEED_SENDTOKENFCMDELETE = 1;
        }else {
            NEED_SENDTOKENFCMDELETE = 0;

            queue.add(jsonRequest);
        }
    }

    void regMyReceiver() {
        // The flag is static, so a second MainScreen does not register while the first one holds
        // the receiver. onDestroy unregisters it, so a recreated MainScreen registers its own.
        if(MAINSCREEN_NETWORK_RECEIVER_REGISTERED == false) {
            // СЛУШАЕМ СОБЫТИЯ ИНТЕРНЕТА
            IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION);
            // The receiver is stored in networkReceiver as part of the register call, which is
            // what marks this instance as the owner for onDestroy.
            registerReceiver(networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    // On each connectivity change that ends with a connection, every deferred
                    // request whose flag is 1 is sent again, and a map waiting for internet is
                    // redrawn. Views are looked up on the activity that registered the receiver.
                    if (BROADCAST_ACTION.equals(action)) {
                        Boolean hasConnection = FirstScreen.hasConnection(context);
                        if (hasConnection == true) {

                            // Each resend clears its own flag when it sends, or sets it again if
                            // the connection dropped in the meantime.
                            if (NEED_SENDREQUESTORDERS == 1) {
                                sendRequestOrders(findViewById(R.id.container));
                            }
                            if (NEED_SENDTOKENFCM == 1) {
                                try {
                                    sendTokenFcmToServer(findViewById(R.id.container));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (NEED_SENDTOKENFCMDELETE == 1) {
                                sendToServerFCMdelete(TOKEN_FCM_COPY);
                            }
                            if (MAP_ORDERS_WAITING_INET) {
                                ShowYaMap();
                            }
                        }
                    }
                }
            }, intentFilter);
            // Set only after the register call has returned.
            MAINSCREEN_NETWORK_RECEIVER_REGISTERED = true;
        }
    }

    /**
     * Local receiver for the app's broadcast action. A location extra matters only while the map
     * waits for GPS, and then ShowYaMap runs again. Broadcasts without the extra, such as the
     * GpsPermission one from onCreate, are ignored here.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location loc = intent.getParcelableExtra("com.galvofen.couriers.location");
            if (loc != null) {
                if(MainScreen.MAP_ORDERS_WAITING_GPS) {
                    ShowYaMap();
                }
            }
        }
    }

    /**
     * Shows the full-screen wait layout through mView. hideWait uses GONE, so the hidden layout
     * takes no space.
     */
    public static void showWait() {
        ConstraintLayout wl = mView.findViewById(R.id.wait_layout);
        wl.setVisibility(View.VISIBLE);
    }

    public static void hideWait() {
        ConstraintLayout wl = mView.findViewById(R.id.wait_layout);
        wl.setVisibility(View.GONE);
    }

    // Возвращает true, если разрешение не выдано
    static boolean isPermissionDenied(Context context, String permission) {
        if (ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Registered on each onResume and released in onPause. The receiver instance is kept in a
     * static field and reused; as an inner class, it refers to the MainScreen that first created
     * it.
     */
    public void registerMyReceiver() {
        if (myReceiver == null) {
            myReceiver = new MyReceiver();
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                myReceiver,
                new IntentFilter("com.galvofen.couriers.broadcast"));
    }

    public void unregisterMyReceiver() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(myReceiver);
    }
    static MyReceiver myReceiver;

    /**
     * Sorts by timestamp string in descending order, so the larger value comes first: "20" sorts
     * before "15". The comparison is character by character, not numeric.
     */
    class TimestampComparator implements Comparator<OrdersElement> {
        public int compare(OrdersElement left, OrdersElement right) {
            return right.timestamp.compareTo(left.timestamp);
        }
    }

    /**
     * Shows the location-use notice at most once. DIALOG_LOCATION_SHOWED is checked first and
     * saved to preferences together with ALERT_SHOWED, so later calls return early.
     */
    public static void showLocationText() {
        if (MyFirebaseMessagingService.DIALOG_LOCATION_SHOWED) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainScreen.mContext);
        builder.setTitle("Использование местоположения");
        builder.setMessage("Это приложение собирает данные о местоположении для того, чтобы оператор мог видеть местоположение курьера, даже если приложение закрыто или не используется");
        builder.setCancelable(false);
        builder.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Below Android 6, permissions are granted at install, so the GPS check runs at
                // once; on every version, the permission request follows.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    MyFirebaseMessagingService.checkGpsEnabled();
                }
                Utils.requestLocationPermissions();

                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // The flags are set as soon as the dialog is shown, before the courier presses OK.
        MyFirebaseMessagingService.ALERT_SHOWED = true;
        MyFirebaseMessagingService.DIALOG_LOCATION_SHOWED = true;

        // Сохраняем
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean("ALERT_SHOWED", true);
        editor.putBoolean("DIALOG_LOCATION_SHOWED", true);
        editor.apply();
    }

    public class JavaScriptInterface {
        /**
         * This field hides MainScreen's static mContext inside the class; showToast uses the
         * context passed to the constructor.
         */
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void testT(String str) {
        }
    }
}
