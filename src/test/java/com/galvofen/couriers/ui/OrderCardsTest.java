/*
 * Robolectric tests of the order cards opened from MainScreen's free, active and completed lists.
 * Each test logs in through FirstScreen with a tab saved in preferences, waits for the static
 * order lists to fill, taps a row in the RecyclerView and reads the fragment tagged ORDER_CARD.
 * Actions go through a confirmation dialog; saveOrder first changes the order on the backend
 * through Host.op so the server answers as the case needs, and Host.waitFor polls until the
 * asynchronous result appears. Further tests drive the card's map WebView by hand, the navigator
 * intents, and location broadcasts to open and closed cards.
 */
package com.galvofen.couriers.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvofen.couriers.FirstScreen;
import com.galvofen.couriers.Host;
import com.galvofen.couriers.LiveUpdatesTest;
import com.galvofen.couriers.MainScreen;
import com.galvofen.couriers.MyFirebaseMessagingService;
import com.galvofen.couriers.OrdersElement;
import com.galvofen.couriers.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The order cards opened from the lists, their actions, map and navigator. */
@RunWith(RobolectricTestRunner.class)
public class OrderCardsTest {
    Application app;
    /**
     * Set by login; tap, cardFragment and screen all need login to have run first.
     */
    MainScreen main;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    @Test
    public void freeCardShowsOrderDialsAndTakesIt() throws Exception {
        login("orders_free");
        // Tapping a free order must open its card and hide the bottom navigation while the card is
        // open.
        View card = tap(R.id.list_orders_free, MainScreen.ORDERS_FREE, "103");
        assertTrue(card.isShown());
        assertEquals(View.GONE, main.findViewById(R.id.nav_view).getVisibility());
        // Each string must be a whole line of the card's text, so "3" passes only as the quantity
        // line, never as part of "(3260)".
        assertShows(card, "13:30", "17.12.2025", "1003", "1740", "₽", "Новый", "Центральный - Кухня 2",
                "пр. Вернадского, 41, кв. 88", "Светлана", "Наличные", "5000", "(3260)",
                "Бургер классический", "3", "420", "Картофель фри", "160");

        card.findViewById(R.id.order_client_call).performClick();
        // The call button starts a dial intent with the client's number, not a direct call.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+79003334455", dial.getDataString());

        // a new free order, arriving while the card is open, moves 103 down the list
        main.socketMessageReceived(new JSONObject().put("action", "order_new_status")
                .put("order", LiveUpdatesTest.order("601", "1", "", "1", "2").put("status_color", "#2196F3").toString()));
        // Order 601 arrived before the take, shifting positions in the free list; the take must
        // still act on 103, the order the card shows.
        confirm(card.findViewById(R.id.buttonTake));
        // A successful take replaces the free card with OrderActiveCard under the same tag.
        Host.waitFor(() -> cardFragment() instanceof OrderActiveCard);
        // The taken order is appended at the end of ORDERS_ACTIVE with the in-transit status.
        OrdersElement taken = MainScreen.ORDERS_ACTIVE.get(MainScreen.ORDERS_ACTIVE.size() - 1);
        assertEquals("103", taken.id);
        assertEquals("В пути", taken.status);
        // 601 is inserted at the head and 103 removed, leaving [601, 102, 101].
        assertEquals("[601, 102, 101]", "" + ids(MainScreen.ORDERS_FREE));
        assertShows(cardFragment().getView(), "1003", "В пути", "(3260)");
    }

    @Test
    public void freeCardTakeErrors() throws Exception {
        login("orders_free");
        View card = tap(R.id.list_orders_free, MainScreen.ORDERS_FREE, "101");
        assertShows(card, "Домофон не работает");
        // With sotrudnik set to 8 and status_int to 2 on the backend, the take fails with the
        // taken-by-another-courier message and 101 stays in the free list.
        saveOrder("101", "sotrudnik", "8", "status_int", "2");
        confirm(card.findViewById(R.id.buttonTake));
        Host.waitFor(() -> screen().contains("Заказ уже взят другим курьером"));
        assertTrue(ids(MainScreen.ORDERS_FREE).contains("101"));

        // Kept so the later offline step can log in again with a valid token.
        String token = MainScreen.TOKEN_ID;
        // A rejected token must clear TOKEN_ID, save an empty token in mysettings and return to
        // FirstScreen.
        MainScreen.TOKEN_ID = "bogus";
        confirm(card.findViewById(R.id.buttonTake));
        Host.waitFor(() -> MainScreen.TOKEN_ID.isEmpty());
        assertEquals("", app.getSharedPreferences("mysettings", 0).getString("token", null));
        assertEquals(FirstScreen.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // offline: the app still sends the request; a takeable order, so its answer adds no snackbar
        MainScreen.TOKEN_ID = token;
        // With no pairs the file's own copy of 101 is saved, making it takeable again; the
        // 3-second idle runs main-thread work delayed by the earlier steps.
        saveOrder("101");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the active network and the mobile network are removed, so the app sees no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        confirm(card.findViewById(R.id.buttonTake));
        // Even offline the take completes and the card turns active, while the connection warning
        // is on screen.
        Host.waitFor(() -> cardFragment() instanceof OrderActiveCard);
        assertTrue(screen().contains("Проверьте соединение с интернетом"));
    }

    @Test
    public void activeCardCompletesOrderAndSwitchesTab() throws Exception {
        // 202 is changed before login, so it does not appear in the loaded active list; once 201
        // completes, only 605 is left there.
        saveOrder("202", "status_int", "3");
        login("orders_active");
        View card = tap(R.id.list_orders_active, MainScreen.ORDERS_ACTIVE, "201");
        // With status_int 3 the backend answers completion with the «Доставлен» status message and
        // 201 keeps its place at the head of ORDERS_ACTIVE.
        saveOrder("201", "status_int", "3");
        confirm(card.findViewById(R.id.buttonComplete));
        Host.waitFor(() -> screen().contains("Заказ в статусе «Доставлен»"));
        assertEquals("201", MainScreen.ORDERS_ACTIVE.get(0).id);

        // Status 2 lets the next completion succeed.
        saveOrder("201", "status_int", "2");
        // a new active order, arriving while the card is open, moves 201 down the list
        main.socketMessageReceived(new JSONObject().put("action", "order_new_status")
                .put("order", LiveUpdatesTest.order("605", "2", "3,7", "1", "2").put("status_color", "#2196F3").toString()));
        // 605 arrived first, so 201 is no longer at the tapped position; completion must still
        // apply to 201.
        confirm(card.findViewById(R.id.buttonComplete));
        Host.waitFor(() -> ids(MainScreen.ORDERS_COMPLETED).contains("201"));
        assertEquals("[605]", "" + ids(MainScreen.ORDERS_ACTIVE));
        // The completed order is appended at the end of ORDERS_COMPLETED with the delivered
        // status.
        OrdersElement done = MainScreen.ORDERS_COMPLETED.get(MainScreen.ORDERS_COMPLETED.size() - 1);
        assertEquals("201", done.id);
        assertEquals("Доставлен", done.status);
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        // The navigation stays on the active tab because 605 is still active, and it shows again
        // once the card closes.
        assertEquals(R.id.menu_orders_active, nav.getSelectedItemId()); // 605 is still active
        assertEquals(View.VISIBLE, nav.getVisibility());
    }

    @Test
    public void completedCardShowsOrderAndGoesBack() throws Exception {
        login("orders_completed");
        View card = tap(R.id.list_orders_completed, MainScreen.ORDERS_COMPLETED, "302");
        assertShows(card, "18:00", "16.12.2025", "3002", "1500", "₽", "Доставлен", "Центральный - Кухня 2",
                "ул. Гагарина, 15, кв. 40", "Наталья", "Наличные", "2000", "(500)", "Оставить у двери",
                "Сет Большой", "1");

        // Back is followed by idling so the fragment transaction runs before visibility is
        // checked.
        card.findViewById(R.id.buttonBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(card.isShown());
        // newInstance must return an OrderCompletedCard fragment.
        assertEquals(OrderCompletedCard.class, ((Fragment) OrderCompletedCard.newInstance("1", "2")).getClass());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).isVisible());
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_view).getVisibility());
    }

    @Test
    public void cardMapShowsRouteAndOpensNavigator() throws Exception {
        login("orders_free");
        View card = tap(R.id.list_orders_free, MainScreen.ORDERS_FREE, "103");
        // The static WebView field belongs to the free card opened just above.
        WebView map = OrderFreeCard.orderMap;
        ShadowWebView web = shadowOf(map);
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        card.findViewById(R.id.layout_order_map).performClick();
        // Robolectric's WebView loads no page, so page-finished is delivered by hand; the 300 ms
        // idle lets the map view appear and the point script run.
        web.getWebViewClient().onPageFinished(map, web.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, card.findViewById(R.id.viewOrderMap).getVisibility());
        // The map address is the city followed by street and house, without the flat: "пр.
        // Вернадского, 41, кв. 88" becomes "Москва, пр. Вернадского, 41".
        assertEquals("setPointOnMap(\"Москва, пр. Вернадского, 41\")", web.getLastEvaluatedJavascript());
        assertEquals("Нет геолокации, ожидаю геолокацию", text(card, R.id.map_route_distance));

        Location here = new Location("gps");
        here.setLatitude(55.75);
        here.setLongitude(37.61);
        // With a location set, the next tap loads the route as a javascript: URL, with "lat, lng"
        // first and then the address.
        MyFirebaseMessagingService.MyLocation = here;
        card.findViewById(R.id.layout_order_map).performClick();
        assertEquals("javascript:setRoute([\"55.75, 37.61\", \"Москва, пр. Вернадского, 41\"])",
                web.getLastLoadedUrl());
        ((Switch) card.findViewById(R.id.map_route_filial_switch)).setChecked(true);
        assertEquals("setRoute([\"55.75, 37.61\", \"ул. Ленина, 1\", \"Москва, пр. Вернадского, 41\"])",
                web.getLastEvaluatedJavascript());
        assertTrue(app.getSharedPreferences("mysettings", 0).getBoolean("route_filial_switch", false));

        ((OrderFreeCard.JavaScriptInterface) web.getJavascriptInterface("AndroidFunction"))
                .finishLoadRoute("25 мин", "12 км");
        // Idled because the interface's result is applied on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Расстояние: 12 км", text(card, R.id.map_route_distance));
        assertEquals("Время в пути: 25 мин", text(card, R.id.map_route_duration));

        // With no navigator installed, the tap opens the store page of the navigator package.
        card.findViewById(R.id.layout_order_navi).performClick();
        assertEquals("market://details?id=ru.yandex.yandexnavi", shadowOf(app).getNextStartedActivity().getDataString());
        ComponentName navi = new ComponentName("ru.yandex.yandexnavi", "ru.yandex.yandexnavi.Navi");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("yandexnavi");
        // Registering an activity with a VIEW filter for the navigator's scheme makes the next tap
        // open a map_search URI whose text parameter is the map address.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(navi);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(navi, filter);
        card.findViewById(R.id.layout_order_navi).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("yandexnavi", open.getData().getScheme());
        assertEquals("map_search", open.getData().getHost());
        assertEquals("Москва, пр. Вернадского, 41", open.getData().getQueryParameter("text"));
    }

    /** A location reaches the card now open, and a closed card leaves no receiver behind. */
    @Test
    public void locationReachesTheOpenCardAndClosedCardsLeaveNoReceivers() throws Exception {
        login("orders_free");
        // Each row holds the menu item, list id, order list, two order ids at indexes 3 and 4, map
        // WebView id and map layout id; completed cards share the active card's map ids.
        Object[][] tabs = {
            {R.id.menu_orders_free, R.id.list_orders_free, MainScreen.ORDERS_FREE, "101", "103", R.id.orderMap, R.id.layout_order_map},
            {R.id.menu_orders_active, R.id.list_orders_active, MainScreen.ORDERS_ACTIVE, "201", "202", R.id.orderMapActive, R.id.layout_order_map_a},
            {R.id.menu_orders_completed, R.id.list_orders_completed, MainScreen.ORDERS_COMPLETED, "301", "302", R.id.orderMapActive, R.id.layout_order_map_a},
        };
        for (Object[] tab : tabs) {
            ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId((int) tab[0]);
            shadowOf(Looper.getMainLooper()).idle();
            // With no location, every card shows the waiting text after the map is opened.
            MyFirebaseMessagingService.MyLocation = null;
            int receivers = 0;
            View card = null;
            // Index 3 opens the first order; index 4 closes it with back and opens the second.
            for (int i = 3; i < 5; i++) {
                if (card != null) card.findViewById(R.id.buttonBack).performClick();
                card = tap((int) tab[1], (List<OrdersElement>) tab[2], (String) tab[i]);
                // The count is taken with the first card open; an equal count with the second card
                // open shows the closed card unregistered its receiver.
                if (i == 3) receivers = shadowOf(app).getRegisteredReceivers().size();
                WebView map = card.findViewById((int) tab[5]);
                shadowOf(map).getWebViewClient().onPageFinished(map, shadowOf(map).getLastLoadedUrl());
                card.findViewById((int) tab[6]).performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                assertEquals("Нет геолокации, ожидаю геолокацию", text(card, R.id.map_route_distance));
            }
            assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
            Location here = new Location("gps");
            MyFirebaseMessagingService.MyLocation = here;
            // Only the open card's label changes from the waiting text to the distance prefix,
            // proving the broadcast reached it.
            LocalBroadcastManager.getInstance(app).sendBroadcast(
                    new Intent("com.galvofen.couriers.broadcast").putExtra("com.galvofen.couriers.location", here));
            shadowOf(Looper.getMainLooper()).idle();
            // The failure message names the tab by its first order id.
            assertEquals("tab " + tab[3], "Расстояние: ", text(card, R.id.map_route_distance));
            // The card is closed so the next tab starts from its list.
            card.findViewById(R.id.buttonBack).performClick();
        }
    }

    /** Logs in as ivan through FirstScreen with the given tab saved, waits for the lists. */
    void login(String tab) throws Exception {
        // The saved tab name decides which tab MainScreen selects first.
        app.getSharedPreferences("mysettings", 0).edit().putString("selectedMenuItem", tab).apply();
        FirstScreen first = Robolectric.buildActivity(FirstScreen.class).setup().get();
        ((EditText) first.findViewById(R.id.inputLogin)).setText("ivan");
        ((EditText) first.findViewById(R.id.inputPassword)).setText("ivan123");
        first.findViewById(R.id.btnEnter).performClick();
        // Waits until FirstScreen starts the next activity after a successful login.
        Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        main = Host.open(MainScreen.class);
        // A non-empty active list is the sign that loading finished, even when another tab is
        // selected.
        Host.waitFor(() -> !MainScreen.ORDERS_ACTIVE.isEmpty());
    }

    /** Taps the order in the tab's list and returns the card it opens. */
    View tap(int listId, List<OrdersElement> orders, String orderId) {
        RecyclerView list = main.findViewById(listId);
        // Positions follow list order, so the tapped row is the one whose id matches.
        int position = ids(orders).indexOf(orderId);
        // Scrolling and idling bind the row's view holder, which findViewHolderForAdapterPosition
        // needs.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idled so the fragment transaction that opens the card completes.
        shadowOf(Looper.getMainLooper()).idle();
        return cardFragment().getView();
    }

    Fragment cardFragment() {
        // Returns null while no card is open.
        return main.getSupportFragmentManager().findFragmentByTag("ORDER_CARD");
    }

    /**
     * Takes the newest alert dialog, checks that its positive button is the confirm one, then
     * presses it and runs the resulting main-thread work.
     */
    static void confirm(View button) {
        button.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Подтвердить", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Changes an order of stubs/data.json on the backend stub, as its operator would. */
    static void saveOrder(String id, String... keysAndValues) throws Exception {
        // Read fresh on every call, so a call with no pairs sends the file's copy of the order.
        JSONArray orders = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), "UTF-8"))
                .getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            // No matching id sends nothing; each matching order is sent.
            if (!order.getString("id").equals(id)) continue;
            // Pairs are key, value; an odd count throws ArrayIndexOutOfBoundsException, and every
            // value is stored as a JSON string.
            for (int k = 0; k < keysAndValues.length; k += 2) order.put(keysAndValues[k], keysAndValues[k + 1]);
            Host.op("op_save_order", "order", order.toString());
        }
    }

    /**
     * Keeps list order, so its toString reads like "[601, 102, 101]".
     */
    static List<String> ids(List<OrdersElement> orders) {
        List<String> ids = new ArrayList<>();
        for (OrdersElement order : orders) ids.add(order.id);
        return ids;
    }

    /**
     * Covers the whole window, so snackbar messages outside the card are included.
     */
    String screen() {
        return Host.texts(main.getWindow().getDecorView());
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void assertShows(View view, String... lines) {
        // The leading newline lets the first text match as a whole line too.
        String shown = "\n" + Host.texts(view);
        for (String line : lines) assertTrue(line + " not in " + shown, shown.contains("\n" + line + "\n"));
    }
}
