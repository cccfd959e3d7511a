/*
 * Login screen for the courier app. onCreate loads the saved session, courier ids and three
 * order-status triples (label, number, color) from the "mysettings" preferences into public static
 * fields, and jumps to MainScreen at once if a token was stored. The Enter button checks the login
 * and password and posts an authorization request through the shared Volley queue from Utils. On
 * "success" it copies the reply into the statics and the preferences, then starts MainScreen; on
 * "error" it shows a message. The Demo button follows the same path with fixed credentials and a
 * temporary token, which is cleared on any failure. onStart, whenever no token is held, stops the
 * background service and socket and records the user as not authorized.
 */
package com.galvofen.couriers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state lives in public static fields so it outlives this instance; onCreate fills them from
 * preferences, and a successful login overwrites them.
 */
public class FirstScreen extends AppCompatActivity {

    /**
     * Private preferences file opened in onCreate; the login handlers write under the same keys
     * that onCreate reads back.
     */
    public static final String APP_PREFERENCES = "mysettings";
    /**
     * Assigned in onCreate; onStart and both login handlers use it, relying on Android calling
     * onCreate before either of them.
     */
    public static SharedPreferences mSettings;

    /**
     * Labels for the three order statuses; they stay "" until loaded from preferences or received
     * in a login reply.
     */
    public static String STATUS_FREE, STATUS_ACTIVE, STATUS_COMPLETED;
    /**
     * Numeric codes for the same statuses; 0 is both the initial value and what is kept when a
     * reply lacks the field.
     */
    public static int STATUS_FREE_INT = 0, STATUS_ACTIVE_INT = 0, STATUS_COMPLETED_INT = 0;
    /**
     * Color strings exactly as the server sends them; nothing here parses or checks them.
     */
    public static String STATUS_FREE_COLOR, STATUS_ACTIVE_COLOR, STATUS_COMPLETED_COLOR;

    /**
     * Taken from "room_id" in a regular login reply; the demo handler does not change it, so a
     * previous value survives a demo login.
     */
    public static String ROOM_ID = "";

    /**
     * Restored from the "selectedMenuItem" key; "orders_active" is used both initially and when
     * the key is absent.
     */
    public static String SELECTED_MENU_ITEM = "orders_active";

    static public String CURRENT_MENU_ITEM = "first_screen";  // элемент меню на экране

    /**
     * Courier, branch and free-orders permission values come from a regular login reply; 0 means
     * none was loaded.
     */
    public static int COURIER_ID = 0;
    public static int FILIAL_ID = 0;
    public static int PERMISSION_FREE_ORDERS = 0;

    /**
     * Passed to notify; posting again with the same id replaces the earlier notification instead
     * of adding a second one.
     */
    private int NOTIFY_ID = 101; // идентификатор уведомления

    private NotificationManager notificationManager; //в этот объект уйдёт уведомление
    /**
     * Used as both the channel id and its visible name in createChannelIfNeeded; the builder in
     * showNotification must use the same id or the notification has no channel.
     */
    private String CHANNEL_ID = "Cat channel"; //название канала для уведомления

    public static String NOTIFICATION_ACTION = "";

    @Override
    protected void onStart() {
        // Flagged before super.onStart so the flag is already set while the rest of start-up runs.
        MainScreen.isAppRunning = true;
        super.onStart();

        // An empty token means logged out, so background work is torn down and the logged-out
        // state is saved.
        if(MainScreen.TOKEN_ID.equals("")){ //если не авторизован выключаем сервис постоянного обновления

            // Checked for null so a logout with no running service skips the stop call;
            // ServiceStarted is reset so the service can be started again after the next login.
            if(Utils.mService != null) {
                Utils.stopMyService();
                MyFirebaseMessagingService.ServiceStarted = false;
            }

            // The socket is nulled after disconnect, so a later onStart skips this block instead
            // of disconnecting twice.
            if(MyFirebaseMessagingService.socket != null) {
                MyFirebaseMessagingService.socket.disconnect();
                MyFirebaseMessagingService.socket = null;
                MyFirebaseMessagingService.NodeConnected = false;
            }

            MainScreen.mView = null;

            MainScreen.isAuthorized = false;
            // apply writes asynchronously; the in-memory MainScreen.isAuthorized flag is already
            // false before the write finishes.
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putBoolean("isAuthorized", false);
            editor.apply();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first, because every read below and onStart depend on mSettings.
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE); // получаем настройки

        // Missing keys fall back to "" or 0, as on a first launch before any login.
        STATUS_FREE = mSettings.getString("status_free", "");
        STATUS_FREE_INT = mSettings.getInt("status_free_int", 0);
        STATUS_FREE_COLOR = mSettings.getString("status_free_color", "");

        STATUS_ACTIVE = mSettings.getString("status_active", "");
        STATUS_ACTIVE_INT = mSettings.getInt("status_active_int", 0);
        STATUS_ACTIVE_COLOR = mSettings.getString("status_active_color", "");

        STATUS_COMPLETED = mSettings.getString("status_completed", "");
        STATUS_COMPLETED_INT = mSettings.getInt("status_completed_int", 0);
        STATUS_COMPLETED_COLOR = mSettings.getString("status_completed_color", "");

        // The restored token decides below whether the login form is skipped.
        MainScreen.TOKEN_ID = mSettings.getString("token", "");
        MainScreen.USERNAME = mSettings.getString("username", "");
        ROOM_ID = mSettings.getString("room_id", "");
        COURIER_ID = mSettings.getInt("courier_id", 0);
        FILIAL_ID = mSettings.getInt("filial", 0);
        PERMISSION_FREE_ORDERS = mSettings.getInt("permission_free_orders", 0);

        // The saved credentials are only used to prefill the input fields at the end of onCreate.
        LOGIN = mSettings.getString("login", "");
        SAVEDPASS = mSettings.getString("pass", "");

        SELECTED_MENU_ITEM = mSettings.getString("selectedMenuItem", "orders_active");

        // With a stored token MainScreen starts at once, but finish is not called, so this
        // activity still builds its layout and stays beneath MainScreen.
        if(!MainScreen.TOKEN_ID.equals("")) {
            Intent intent = new Intent(FirstScreen.this, MainScreen.class);
            startActivity(intent);
        }

        getSupportActionBar().hide(); //спрятали заголовок

        setContentView(R.layout.activity_first_screen);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        // Screen height in dp is pixels divided by density; for example 1280 px at density 2.0
        // gives 640 dp and the full layout stays, while 1000 px at 2.0 gives 500 dp and the block
        // below runs.
        float dpHeight = displaymetrics.heightPixels/displaymetrics.density;

        if(dpHeight < 600) { // для невысоких экранов
            ImageView image = findViewById(R.id.imageDelivery);
            // On short screens the picture is removed entirely (GONE, not just hidden) to free
            // room for the form.
            image.setVisibility(View.GONE);

            // настраиваем текст для логина и пароля
            TextInputEditText il = findViewById(R.id.inputLogin);
            // setHeight takes raw pixels, so the field height is the same in pixels on every
            // density.
            il.setHeight(100);
            TextInputEditText ip = findViewById(R.id.inputPassword);
            ip.setHeight(100);
        }

        TextView tvAuthInfo = findViewById(R.id.tvAuthInfo);

        // Kept in a field for showNotification, which passes it to createChannelIfNeeded.
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

        Button btnEnter = findViewById(R.id.btnEnter);
        // The exceptions declared by sendRequestAuthorization are only printed; the user sees no
        // message for them.
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    sendRequestAuthorization(v);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        Button btnEnterDemo = findViewById(R.id.btnEnterDemo);
        // Same wiring as the Enter button, but it calls the demo login, which ignores the input
        // fields.
        btnEnterDemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            try {
                sendRequestAuthorizationDemo(v);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            }
        });

        // When no token is held, any text left in the status line is cleared.
        if(MainScreen.TOKEN_ID.equals("")) tvAuthInfo.setText("");
        // Fields are prefilled only when the saved value is non-empty.
        if(!LOGIN.equals("")) {
            TextInputEditText ie = findViewById(R.id.inputLogin);
            ie.setText(LOGIN);
        }
        if(!SAVEDPASS.equals("")) {
            TextInputEditText ie = findViewById(R.id.inputPassword);
            ie.setText(SAVEDPASS);
        }
    }

    private String Nickname;
    /**
     * Filled in onCreate and replaced after a regular successful login; the demo login leaves both
     * unchanged.
     */
    public static String LOGIN = "";
    public static String SAVEDPASS = "";

    /**
     * The View parameter matches the signature Android needs for handlers bound through
     * android:onClick in a layout.
     */
    public void gotoMainScreen(View view) {
        Intent intent = new Intent(this, MainScreen.class);
        startActivity(intent);
    }

    public void gotoHelp(View view) { // информация по авторизации
        Intent intent = new Intent(this, AuthHelp.class);
        startActivity(intent);
    }

    /**
     * Builds a notification whose tap opens MainScreen in a fresh task, clearing the task it had.
     */
    public void showNotification() {
        Intent resultIntent = new Intent(getApplicationContext(), MainScreen.class); //это явное намерение,
//что запустится по нажатию на уведомление
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); //устанавливаем флаги

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call,
        // updating its extras rather than creating a new one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        //теперь формируем само уведомление

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                CHANNEL_ID)
                .setAutoCancel(false) /*уведомление не удаляется после нажатия на него*/
                .setSmallIcon(R.drawable.ic_launcher_background) /*когда пользователь перетаскивает строку состояния,
    должна быть видна маленькая иконка*/
                .setWhen(java.lang.System.currentTimeMillis()) /*время, отображаемое рядом с уведомлением*/
                .setContentIntent(resultPendingIntent) /*пендинг интент будет запущен,
    когда пользователь нажимает на уведомление*/
                .setContentTitle("Title") //заголовок уведомления
                .setContentText("text"); //актуальное сообщение

        // On Android 8 and later a notification posted to a channel that does not exist is not
        // shown, so the channel is created first.
        createChannelIfNeeded(notificationManager); //это необходимо сделать до вызова notify(NOTIFY_ID,builder.build())
        notificationManager.notify(NOTIFY_ID, builder.build());
    }

    /**
     * Channels exist only from Android O; on older versions nothing is created and the channel id
     * on the builder is ignored. Creating a channel that already exists does not make a second
     * one, so calling this before every notify is harmless.
     */
    public void createChannelIfNeeded(NotificationManager manager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(notificationChannel);
        }
    }

    // по нажатию на кнопку Войти
    public void sendRequestAuthorization(View view) throws IOException, JSONException {
        // Validates the form, sends the login request and handles the reply in callbacks; the
        // status line tvAuthInfo shows every outcome.
        TextInputEditText inputLogin = findViewById(R.id.inputLogin);
        TextInputEditText inputPassword = findViewById(R.id.inputPassword);
        TextView tvAuthInfo = findViewById(R.id.tvAuthInfo);

        // The queue comes from Utils rather than being created per click.
        RequestQueue queue = Utils.getRequestQueue(getApplicationContext());
        // start post request
        final String login = inputLogin.getText().toString();
        final String password = inputPassword.getText().toString();

        // Trim is used only for the emptiness test; the untrimmed text is sent, so "   " is
        // rejected but " ivan " is sent with its spaces.
        if(TextUtils.isEmpty(login.trim())) {
            tvAuthInfo.setTextColor(Color.parseColor("#FF0000"));
            tvAuthInfo.setText("Введите Логин");
            inputLogin.requestFocus();
            return;
        }
        if(TextUtils.isEmpty(password.trim())) {
            tvAuthInfo.setTextColor(Color.parseColor("#FF0000"));
            tvAuthInfo.setText("Введите Пароль");
            inputPassword.requestFocus();
            return;
        }

        // These become the form-encoded POST body through getParams below; the token is the
        // current MainScreen.TOKEN_ID, which on this screen is normally "".
        final Map<String, String> params = new HashMap<String, String>();
        params.put("sender", "mobile_app_android");
        params.put("token", MainScreen.TOKEN_ID);
        params.put("method", "authorization");
        params.put("login", login);
        params.put("password", password);

        // Volley runs both listeners on the main thread, so they can update tvAuthInfo and start
        // activities directly.
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://api.example/apinternal/",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json;
                        String result;
                        try {
                            // If the reply is not JSON or lacks "result", the handler returns
                            // silently and the status line keeps its previous text.
                            json = new JSONObject(response);
                            result = json.getString("result");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }

                        // Each field, or group of fields, is read in its own try with defaults, so
                        // one missing key does not stop the rest from being read.
                        String token = "";
                        try {
                            token = json.getString("token");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String username = "";
                        try {
                            username = json.getString("username");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String status_free = "";
                        int status_free_int = 0;
                        String status_free_color = "";
                        // Within a group, reading stops at the first missing key; for example, if
                        // status_free is present but status_free_int is missing, status_free keeps
                        // its value while the number stays 0 and the color stays "".
                        try {
                            status_free = json.getString("status_free");
                            status_free_int = json.getInt("status_free_int");
                            status_free_color = json.getString("status_free_color");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String status_active = "";
                        int status_active_int = 0;
                        String status_active_color = "";
                        try {
                            status_active = json.getString("status_active");
                            status_active_int = json.getInt("status_active_int");
                            status_active_color = json.getString("status_active_color");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String status_completed = "";
                        int status_completed_int = 0;
                        String status_completed_color = "";
                        try {
                            status_completed = json.getString("status_completed");
                            status_completed_int = json.getInt("status_completed_int");
                            status_completed_color = json.getString("status_completed_color");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String room_id = "";
                        try {
                            room_id = json.getString("room_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        int courier_id = 0;
                        int filial = 0;
                        int permission_free_orders = 0;
                        // The JSON key free_orders_permission is stored under the preferences key
                        // permission_free_orders, and onCreate reads it back by that second name.
                        try {
                            courier_id = json.getInt("courier_id");
                            filial = json.getInt("filial");
                            permission_free_orders = json.getInt("free_orders_permission");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // A result other than "success" or "error" changes nothing on screen.
                        if(result.equals("success")) { //если авторизовались

                            // Statics are set before MainScreen starts, so it sees the new values
                            // at once; the preferences below keep them for the next onCreate.
                            STATUS_FREE = status_free;
                            STATUS_FREE_INT = status_free_int;
                            STATUS_FREE_COLOR = status_free_color;
                            STATUS_ACTIVE = status_active;
                            STATUS_ACTIVE_INT = status_active_int;
                            STATUS_ACTIVE_COLOR = status_active_color;
                            STATUS_COMPLETED = status_completed;
                            STATUS_COMPLETED_INT = status_completed_int;
                            STATUS_COMPLETED_COLOR = status_completed_color;

                            tvAuthInfo.setTextColor(Color.parseColor("#000000"));
                            tvAuthInfo.setText("");
                            MainScreen.TOKEN_ID = token;
                            MainScreen.USERNAME = username;
                            LOGIN = login;
                            // The password is kept in the static field and in preferences so
                            // onCreate can prefill the form next time.
                            SAVEDPASS = password;

                            ROOM_ID = room_id;
                            COURIER_ID = courier_id;
                            FILIAL_ID = filial;
                            PERMISSION_FREE_ORDERS = permission_free_orders;

                            SharedPreferences.Editor editor = mSettings.edit(); //сохраняем полученные данные авторизации

                            editor.putString("token", token); //передали токен
                            editor.putString("username", username); //имя
                            editor.putString("room_id", room_id); //канал
                            editor.putInt("courier_id", courier_id); //id курьера
                            editor.putInt("filial", filial); //id филиала
                            editor.putInt("permission_free_orders", permission_free_orders); //доступ к свободным заказам
                            editor.putString("login", login); //логин
                            editor.putString("pass", password); //пароль

                            editor.putString("status_free", status_free);
                            editor.putInt("status_free_int", status_free_int);
                            editor.putString("status_free_color",status_free_color);
                            editor.putString("status_active",status_active);
                            editor.putInt("status_active_int", status_active_int);
                            editor.putString("status_active_color", status_active_color);
                            editor.putString("status_completed", status_completed);
                            editor.putInt("status_completed_int", status_completed_int);
                            editor.putString("status_completed_color", status_completed_color);

                            // Starting MainScreen right after apply is fine, because the statics
                            // already hold the same values as the pending write.
                            editor.apply(); //сохранили полученные данные

                            Intent intent = new Intent(FirstScreen.this, MainScreen.class);
                            startActivity(intent);

                        } else if(result.equals("error")) { //при авторизации возникла ошибка

                            // For an error code other than the two handled below, the text turns
                            // red but keeps whatever it said before.
                            tvAuthInfo.setTextColor(Color.parseColor("#FF0000"));

                            String error = "";
                            try {
                                error = json.getString("error");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if(error.equals("wrongPassword")) tvAuthInfo.setText("Неверный Логин или Пароль");
                            if(error.equals("blocked")) tvAuthInfo.setText("Заблокирован. Обратитесь к администратору");
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        // Network or HTTP failures only show a generic message; no session state
                        // is touched.
                        tvAuthInfo.setTextColor(Color.parseColor("#000000"));
                        tvAuthInfo.setText("Что-то пошло не так");
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Returns the map built above; it is captured as final so the anonymous request
                // can read it.
                return params;
            }
        };

        // The request is built first but queued only when a network is connected; otherwise only a
        // warning is shown.
        if (!hasConnection(getApplicationContext())) {
            tvAuthInfo.setTextColor(Color.parseColor("#FF0000"));
            tvAuthInfo.setText("Проверьте соединение с интернетом !");
        } else {
            queue.add(postRequest);
        }
    }


    // по нажатию на кнопку Демо
    public void sendRequestAuthorizationDemo(View view) throws IOException, JSONException {

        // Demo login: the same request flow as sendRequestAuthorization, but with fixed
        // credentials and a temporary token.
        TextView tvAuthInfo = findViewById(R.id.tvAuthInfo);

        RequestQueue queue = Utils.getRequestQueue(getApplicationContext());

        // Set before the params are built, so this token is the one sent to the server.
        MainScreen.TOKEN_ID = "demotoken";

        // Only the method name and the fixed credentials differ from the regular login body.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("sender", "mobile_app_android");
        params.put("token", MainScreen.TOKEN_ID);
        params.put("method", "authorization_demo");
        params.put("login", "demo");
        params.put("password", "demo");

        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://api.example/apinternal/",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json;
                        String result;
                        try {
                            json = new JSONObject(response);
                            result = json.getString("result");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }

                        String token = "";
                        try {
                            token = json.getString("token");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String username = "";
                        try {
                            username = json.getString("username");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String status_free = "";
                        int status_free_int = 0;
                        String status_free_color = "";
                        try {
                            status_free = json.getString("status_free");
                            status_free_int = json.getInt("status_free_int");
                            status_free_color = json.getString("status_free_color");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String status_active = "";
                        int status_active_int = 0;
                        String status_active_color = "";
                        try {
                            status_active = json.getString("status_active");
                            status_active_int = json.getInt("status_active_int");
                            status_active_color = json.getString("status_active_color");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String status_completed = "";
                        int status_completed_int = 0;
                        String status_completed_color = "";
                        try {
                            status_completed = json.getString("status_completed");
                            status_completed_int = json.getInt("status_completed_int");
                            status_completed_color = json.getString("status_completed_color");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // On success only the token, username and status triples are saved; room,
                        // courier, branch, permission, login and password keep their earlier
                        // values.
                        if(result.equals("success")) { //если авторизовались

                            STATUS_FREE = status_free;
                            STATUS_FREE_INT = status_free_int;
                            STATUS_FREE_COLOR = status_free_color;
                            STATUS_ACTIVE = status_active;
                            STATUS_ACTIVE_INT = status_active_int;
                            STATUS_ACTIVE_COLOR = status_active_color;
                            STATUS_COMPLETED = status_completed;
                            STATUS_COMPLETED_INT = status_completed_int;
                            STATUS_COMPLETED_COLOR = status_completed_color;

                            tvAuthInfo.setTextColor(Color.parseColor("#000000"));
                            tvAuthInfo.setText("");
                            // The temporary token is replaced by the one in the reply, or by "" if
                            // the reply had none.
                            MainScreen.TOKEN_ID = token;
                            MainScreen.USERNAME = username;

                            SharedPreferences.Editor editor = mSettings.edit(); //сохраняем полученные данные авторизации
                            editor.putString("token", token); //передали токен
                            editor.putString("username", username); //имя

                            editor.putString("status_free", status_free);
                            editor.putInt("status_free_int", status_free_int);
                            editor.putString("status_free_color",status_free_color);
                            editor.putString("status_active",status_active);
                            editor.putInt("status_active_int", status_active_int);
                            editor.putString("status_active_color", status_active_color);
                            editor.putString("status_completed", status_completed);
                            editor.putInt("status_completed_int", status_completed_int);
                            editor.putString("status_completed_color", status_completed_color);

                            editor.apply(); //сохранили полученные данные

                            Intent intent = new Intent(FirstScreen.this, MainScreen.class);
                            startActivity(intent);

                        } else if(result.equals("error")) { //при авторизации возникла ошибка
                            MainScreen.TOKEN_ID = ""; // the demo token is kept only on success

                            tvAuthInfo.setTextColor(Color.parseColor("#FF0000"));

                            String error = "";
                            try {
                                error = json.getString("error");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Same error texts as the regular login; other error codes leave the
                            // text unchanged but red.
                            if(error.equals("wrongPassword")) tvAuthInfo.setText("Неверный Логин или Пароль");
                            if(error.equals("blocked")) tvAuthInfo.setText("Заблокирован. Обратитесь к администратору");
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        tvAuthInfo.setTextColor(Color.parseColor("#000000"));
                        tvAuthInfo.setText("Что-то пошло не так");
                        MainScreen.TOKEN_ID = ""; // the demo token is kept only on success
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        // Unlike the regular login, this path has already changed TOKEN_ID, so it is reset here as
        // well.
        if (!hasConnection(getApplicationContext())) {
            tvAuthInfo.setTextColor(Color.parseColor("#FF0000"));
            tvAuthInfo.setText("Проверьте соединение с интернетом !");
            MainScreen.TOKEN_ID = ""; // the demo token is kept only on success
        } else {
            queue.add(postRequest);
        }
    }


    /**
     * Returns true as soon as Wi-Fi, then mobile, then whatever network is active reports
     * connected; a null context gives false. For example, with only Ethernet the first two checks
     * fail but the active-network check returns true.
     */
    public static boolean hasConnection(final Context context)
    {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // getNetworkInfo can return null when the device has no such network type, hence the
            // null checks.
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null && wifiInfo.isConnected()) {
                return true;
            }

            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null && mobileInfo.isConnected()) {
                return true;
            }

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
