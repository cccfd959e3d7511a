/*
 * Tests how MainScreen reacts to server pushes. One test goes through the real socket, joining
 * ivan's room and having the backend save an order. The others call socketMessageReceived directly
 * with built JSON. logIn stores the authorization answer as preferences, openMain starts
 * MainScreen and waits for its orders and the service binding, and order builds an order JSON in
 * which only the fields the cases vary are non-empty.
 */
package com.galvofen.couriers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Socket.io messages from the server change the order lists, badges and notifications. */
@RunWith(RobolectricTestRunner.class)
public class LiveUpdatesTest {
    /**
     * Every key is put as an empty string, so code that reads any of these fields finds it
     * present.
     */
    static final String[] ORDER_FIELDS = {"time", "date", "timestamp", "number", "status", "status_color", "total",
            "valuta", "filial", "filial_id", "point_sale", "adress", "adress_for_map", "adress_filial", "paytype",
            "id", "predzakaz", "client_name", "client_phone", "change", "bond", "note", "status_int", "coords",
            "sotrudnik", "delvar"};

    Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    /** Saves ivan's login answer in "mysettings" as FirstScreen does after a successful login. */
    static void logIn() throws Exception {
        JSONObject a = Host.op("authorization", "login", "ivan", "password", "ivan123");
        SharedPreferences.Editor e = Host.service
                .getSharedPreferences(FirstScreen.APP_PREFERENCES, Context.MODE_PRIVATE).edit();
        for (String s : new String[] {"free", "active", "completed"}) {
            // For each status, three keys are written: for "free" these are status_free,
            // status_free_int and status_free_color.
            e.putString("status_" + s, a.getString("status_" + s))
                    .putInt("status_" + s + "_int", a.getInt("status_" + s + "_int"))
                    .putString("status_" + s + "_color", a.getString("status_" + s + "_color"));
        }
        e.putString("token", a.getString("token")).putString("username", a.getString("username"))
                .putString("room_id", a.getString("room_id")).putInt("courier_id", a.getInt("courier_id"))
                .putInt("filial", a.getInt("filial"))
                .putInt("permission_free_orders", a.getInt("free_orders_permission")).commit();
    }

    /** Logs in as ivan and opens MainScreen with its orders loaded from the stub. */
    static MainScreen openMain() throws Exception {
        logIn();
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        // Two active orders is the backend's list for ivan after the reset in Host.start.
        Host.waitFor(() -> MainScreen.ORDERS_ACTIVE.size() == 2 && Utils.mBound);
        return main;
    }

    /** Waits until the socket is in ivan's room: a message sent to that room only gets through. */
    static void joinRoom() throws Exception {
        // Advances the clock 2 s so the delayed start of tracking and of the socket runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Host.waitFor(() -> MyFirebaseMessagingService.NodeConnected);
        // NodeConnected alone does not prove the join reached the server. So the backend
        // repeatedly sets ivan's permission, which only arrives as a room message, until
        // FirstScreen.PERMISSION_FREE_ORDERS turns 1. This is tried at most 100 times about 100 ms
        // apart.
        FirstScreen.PERMISSION_FREE_ORDERS = 0;
        for (int i = 0; i < 100 && FirstScreen.PERMISSION_FREE_ORDERS == 0; i++) {
            Host.op("op_set_permission", "login", "ivan", "permission", "1");
            Host.waitFor(() -> true);
            Thread.sleep(100);
        }
        Host.waitFor(() -> FirstScreen.PERMISSION_FREE_ORDERS == 1);
    }

    public static JSONObject order(String id, String status, String sotrudnik, String filial, String delvar)
            throws Exception {
        JSONObject o = new JSONObject();
        for (String f : ORDER_FIELDS) o.put(f, "");
        // The number is derived from the id, so order("501", ...) gives "N501", and positions is
        // an empty array.
        return o.put("id", id).put("number", "N" + id).put("timestamp", "1765990000").put("status_int", status)
                .put("sotrudnik", sotrudnik).put("filial_id", filial).put("delvar", delvar)
                .put("coords", "55.7,37.6").put("adress", "ул. Новая, 1").put("positions", new JSONArray());
    }

    static OrdersElement find(List<OrdersElement> list, String id) {
        // Linear search by id that returns null when the id is absent.
        for (OrdersElement o : list) if (o.id.equals(id)) return o;
        return null;
    }

    @Test
    public void operatorOrderArrivesOverSocketAndItsNotificationOpensFreeTab() throws Exception {
        // Without the permission, startMyFunctions returns early and no socket is opened.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openMain();
        joinRoom();
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Registers the default notification sound with a 1000 ms duration so ShadowMediaPlayer
        // can play it, and sets a non-zero ring volume.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // Status 1, no courier, filial 1 and delvar 2 is the combination that the next test
        // expects in the free list.
        Host.op("op_save_order", "order", order("501", "1", "", "1", "2").toString());
        Host.waitFor(() -> find(MainScreen.ORDERS_FREE, "501") != null);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        // The intent inside the notification's PendingIntent, and starting MainScreen with it
        // selects the free tab.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals("new_order_status_free", tap.getStringExtra("action"));
        Robolectric.buildActivity(MainScreen.class, tap).setup();
        assertEquals(R.id.menu_orders_free, MainScreen.navView.getSelectedItemId());
    }

    @Test
    public void messagesKeepAddOrRemoveOrdersByTheListRules() throws Exception {
        MainScreen main = openMain();
        // Each row traces one rule. 601 goes to free, 602 differs only by filial 2 and 603 only by
        // delvar 1, and both go nowhere. 604 has courier 3 and goes nowhere. 605 with "3,7"
        // includes courier 7 and becomes active, while 606 with "3,8" does not. The existing 101
        // moves from free to active and 201 from active to completed. 202 in filial 2 and 301 with
        // delvar 1 leave their lists.
        String[][] cases = {
            // id, status, sotrudnik, filial, delvar, expected list (f/a/c/-)
            {"601", "1", "", "1", "2", "f"}, {"602", "1", "", "2", "2", "-"}, {"603", "1", "", "1", "1", "-"},
            {"604", "1", "3", "1", "2", "-"}, {"605", "2", "3,7", "1", "2", "a"}, {"606", "2", "3,8", "1", "2", "-"},
            {"607", "3", "7", "1", "2", "c"}, {"101", "2", "7", "1", "2", "a"}, {"201", "3", "7", "1", "2", "c"},
            {"202", "2", "7", "2", "2", "-"}, {"301", "3", "7", "1", "1", "-"}, {"302", "1", "", "1", "2", "f"},
        };
        for (String[] c : cases) {
            main.socketMessageReceived(new JSONObject().put("action", "order_new_status")
                    .put("order", order(c[0], c[1], c[2], c[3], c[4]).toString()));
            // All three lists are checked for every case, so an order left in two lists fails, and
            // the id is the assertion message.
            assertEquals(c[0], c[5].equals("f"), find(MainScreen.ORDERS_FREE, c[0]) != null);
            assertEquals(c[0], c[5].equals("a"), find(MainScreen.ORDERS_ACTIVE, c[0]) != null);
            assertEquals(c[0], c[5].equals("c"), find(MainScreen.ORDERS_COMPLETED, c[0]) != null);
        }
    }

    @Test
    public void editPaytypeDeleteAndFreeOrderMessages() throws Exception {
        MainScreen main = openMain();
        JSONObject edited = order("102", "1", "", "1", "2").put("total", "777");
        main.socketMessageReceived(new JSONObject().put("action", "order_new_waiter").put("order", edited.toString()));
        // order_new_waiter leaves the loaded total of 1250 unchanged, while order_edit_order below
        // replaces it with 777.
        assertEquals("1250", find(MainScreen.ORDERS_FREE, "102").total);
        main.socketMessageReceived(new JSONObject().put("action", "order_edit_order").put("order", edited.toString()));
        assertEquals("777", find(MainScreen.ORDERS_FREE, "102").total);

        JSONObject paid = order("202", "2", "7", "1", "2").put("paytype", "Карта");
        main.socketMessageReceived(new JSONObject().put("action", "order_new_paytype").put("order", paid.toString()));
        assertEquals("Карта", find(MainScreen.ORDERS_ACTIVE, "202").paytype);

        // Each delete message carries status 1, yet the orders go from the active and completed
        // lists too, so deletion goes by id.
        for (String id : new String[] {"101", "201", "301"}) {
            main.socketMessageReceived(new JSONObject().put("action", "order_delete_order")
                    .put("order", order(id, "1", "", "1", "2").toString()));
        }
        assertNull(find(MainScreen.ORDERS_FREE, "101"));
        assertNull(find(MainScreen.ORDERS_ACTIVE, "201"));
        assertNull(find(MainScreen.ORDERS_COMPLETED, "301"));
        assertEquals(0, MainScreen.getBadge("orders_free", MainScreen.navView));

        main.socketMessageReceived(new JSONObject().put("action", "set_free_orders_permission")
                .put("permission_free_orders", 0));
        // Permission 0 empties the free list, and permission 1 reloads its three orders from the
        // backend.
        assertTrue(MainScreen.ORDERS_FREE.isEmpty());
        main.socketMessageReceived(new JSONObject().put("action", "set_free_orders_permission")
                .put("permission_free_orders", 1));
        Host.waitFor(() -> MainScreen.ORDERS_FREE.size() == 3);

        // Deletions above were local messages only, so the reload after new_order_free brings 101
        // back and sets the badge to 1.
        MainScreen.ORDERS_FREE.clear();
        main.socketMessageReceived(new JSONObject().put("action", "new_order_free"));
        assertEquals(1, MainScreen.getBadge("orders_free", MainScreen.navView));
        Host.waitFor(() -> MainScreen.ORDERS_FREE.size() == 3);
        assertNotNull(find(MainScreen.ORDERS_FREE, "101"));
    }
}
