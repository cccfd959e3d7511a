/*
 * Exercises MainScreen after a session saved through LiveUpdatesTest.logIn: the three order tabs
 * with their lists and files, a rejected token, pull-to-refresh online and offline, back
 * navigation through visited tabs, new-order badges, the map button's permission and GPS checks,
 * building the map points and the sample-order menu item. Orders sit in MainScreen's static lists
 * and the selected tab in FirstScreen.SELECTED_MENU_ITEM, so tests read and set them directly.
 * Tabs and lists are addressed by index through the parallel TABS and LISTS arrays.
 * Host.waitFor(() -> true) follows a click or tab switch where the work it queued must run before
 * the next check.
 */
package com.galvofen.couriers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkDispatcher;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Parallel arrays: indexes 0, 1 and 2 are the free, active and completed tabs and their lists,
     * so one loop index reaches both.
     */
    static final int[] TABS = {R.id.menu_orders_free, R.id.menu_orders_active, R.id.menu_orders_completed};
    static final int[] LISTS = {R.id.list_orders_free, R.id.list_orders_active, R.id.list_orders_completed};

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /** The courier's orders fill the three tabs and their files; the saved tab or a notification picks the tab. */
    @Test
    public void ordersFillTheTabsAndTheirFiles() throws Exception {
        // The saved tab decides where MainScreen opens, so it is written before the login to make
        // free orders the first tab.
        prefs().edit().putString("selectedMenuItem", "orders_free").commit();
        MainScreen main = login(new Intent());
        assertEquals("Курьер: Иван Петров", ((TextView) main.findViewById(R.id.tvCourierName)).getText().toString());
        assertEquals(R.id.menu_orders_free, nav(main).getSelectedItemId());
        // Coordinates of order 101 arrive separately from the orders list, so the test waits for
        // them before reading the lists.
        Host.waitFor(() -> "55.752004,37.617734".equals(coordsOf("101")));
        // All three id lists in one string: three free, two active and two completed orders.
        assertEquals("[101, 102, 103][201, 202][301, 302]",
                "" + ids(MainScreen.ORDERS_FREE) + ids(MainScreen.ORDERS_ACTIVE) + ids(MainScreen.ORDERS_COMPLETED));

        // numbers[i] is an order number expected on tab i, both on a card and inside the JSON
        // saved to that tab's file.
        String[] numbers = {"1001", "2001", "3001"};
        String[] files = {"ordersFree.dat", "ordersActive.dat", "ordersCompleted.dat"};
        for (int i = 0; i < 3; i++) {
            nav(main).setSelectedItemId(TABS[i]);
            Host.waitFor(() -> true);
            RecyclerView list = main.findViewById(LISTS[i]);
            // The free tab holds three orders and the others two, matching the ids checked above.
            assertEquals(i == 0 ? 3 : 2, list.getAdapter().getItemCount());
            assertTrue(Host.texts(list).contains(numbers[i]));
            // Each file begins with a UTF string holding the tab's orders JSON, which readUTF
            // reads back.
            try (ObjectInputStream in = new ObjectInputStream(main.openFileInput(files[i]))) {
                assertTrue(in.readUTF().contains("\"number\":\"" + numbers[i] + "\""));
            }
        }

        // an order, positions included, goes through Java serialization
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Serializing the third free order and comparing toString of the copy checks its fields
        // survive the round trip; a field that is not Serializable makes writeObject throw
        // NotSerializableException.
        new ObjectOutputStream(bytes).writeObject(MainScreen.ORDERS_FREE.get(2));
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(MainScreen.ORDERS_FREE.get(2).toString(), copy.toString());

        // take_order_coords for more orders starts no threads beside those already running
        long dispatchers = dispatchers();
        for (String id : new String[] {"101", "102", "103"}) MainScreen.sendRequestOrderCoords(id);
        assertEquals(dispatchers, dispatchers());

        // A MainScreen opened with a notification's action extra selects the completed tab even
        // though the saved tab is still free orders.
        main = login(new Intent().putExtra("action", "new_order_status_completed"));
        assertEquals(R.id.menu_orders_completed, nav(main).getSelectedItemId());
    }

    /** A stored token the server no longer knows logs the courier out. */
    @Test
    public void rejectedTokenLogsOut() throws Exception {
        // A token unknown to the server is stored before MainScreen starts.
        prefs().edit().putString("token", "bogus").commit();
        Robolectric.buildActivity(MainScreen.class).setup();
        // The null default means a removed key would throw NullPointerException inside the wait,
        // so the token must be kept as an empty string.
        Host.waitFor(() -> prefs().getString("token", null).isEmpty());
        Host.open(FirstScreen.class);
        assertEquals("", MainScreen.TOKEN_ID);
    }

    /** Pulling a list asks for the orders again; the spinner stops on the answer, and at once offline. */
    @Test
    public void pullToRefreshReloadsOrders() throws Exception {
        MainScreen main = login(new Intent());
        Host.waitFor(() -> MainScreen.ORDERS_ACTIVE.size() == 2);
        // A third active order for courier 7 is saved before the pull, so the list can only show
        // three if the pull fetched the orders again.
        Host.op("op_save_order", "order", "{\"id\":\"204\",\"status_int\":\"2\",\"sotrudnik\":\"7\",\"filial_id\":\"1\",\"delvar\":\"2\"}");
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_orders_active);
        pull(swipe);
        // pull turns the spinner on itself, so this checks only that nothing turned it off right
        // away while the request is out.
        assertTrue(swipe.isRefreshing());
        Host.waitFor(() -> !swipe.isRefreshing());
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.list_orders_active)).getAdapter().getItemCount());

        // With every network cleared and no active network, each tab's pull must stop the spinner
        // before it returns.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int i = 0; i < 3; i++) {
            nav(main).setSelectedItemId(TABS[i]);
            Host.waitFor(() -> true);
            // The tab's SwipeRefreshLayout is its list's direct parent.
            SwipeRefreshLayout tab = (SwipeRefreshLayout) main.findViewById(LISTS[i]).getParent();
            pull(tab);
            assertFalse("tab " + i, tab.isRefreshing());
        }
    }

    /** Back walks the visited tabs, then leaves; badges count orders arriving on other tabs and clear on opening. */
    @Test
    public void backWalksVisitedTabsAndBadgesCountNewOrders() throws Exception {
        MainScreen main = login(new Intent());
        Host.waitFor(() -> MainScreen.ORDERS_FREE.size() == 3);
        BottomNavigationView nav = nav(main);
        // Two new free orders arriving give the free tab a badge of 2.
        main.socketMessageReceived(message("order_new_order", "104"));
        main.socketMessageReceived(message("order_new_order", "105"));
        assertEquals(2, MainScreen.getBadge("orders_free", nav));
        // Visiting free, completed, then active clears the free badge and leaves a tab history for
        // back to walk.
        for (int tab : new int[] {R.id.menu_orders_free, R.id.menu_orders_completed, R.id.menu_orders_active}) {
            nav.setSelectedItemId(tab);
            Host.waitFor(() -> true);
        }
        assertEquals(0, MainScreen.getBadge("orders_free", nav));
        // One more arrival gives a badge of 1, then three deletes, two of them for orders already
        // opened, must leave it at 0 and hidden, not below zero.
        main.socketMessageReceived(message("order_new_order", "106"));
        for (String id : new String[] {"104", "105", "106"}) {
            main.socketMessageReceived(message("order_delete_order", id));
        }
        assertEquals(0, MainScreen.getBadge("orders_free", nav));
        assertFalse(nav.getBadge(R.id.menu_orders_free).isVisible());

        // Back steps through visited tabs newest first, active to completed and then free; one
        // more back finishes the activity.
        for (int tab : new int[] {R.id.menu_orders_completed, R.id.menu_orders_free}) {
            main.onBackPressed();
            Host.waitFor(() -> true);
            assertEquals(tab, nav.getSelectedItemId());
        }
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** The map button asks for location permission and GPS, then shows the orders map page. */
    @Test
    public void mapButtonShowsOrdersMap() throws Exception {
        MainScreen main = login(new Intent());
        Host.waitFor(() -> MainScreen.ORDERS_ACTIVE.size() == 2);
        View button = main.findViewById(R.id.buttonMap);
        View decor = main.getWindow().getDecorView();
        // Without location permission, a click only shows the permission message.
        button.performClick();
        Host.waitFor(() -> Host.texts(decor).contains("Для просмотра карты требуется разрешение на использование местоположения"));

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // With permission but the GPS provider off, the click shows the message asking to turn
        // location on.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        button.performClick();
        Host.waitFor(() -> Host.texts(decor).contains("Для просмотра карты требуется включить функцию Местоположение"));

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        button.performClick();
        // After 600 ms of looper time the map view must still be hidden: it is shown only once the
        // page has finished loading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View map = main.findViewById(R.id.viewOrdersMap);
        assertFalse(map.getVisibility() == View.VISIBLE);
        WebView web = main.findViewById(R.id.ordersMap);
        // Robolectric's WebView loads no page, so the page-finished callback is called on the
        // WebView's client directly.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/map_orders.html");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, map.getVisibility());
        // Before any location is delivered, the last script run on the page must be waitGps().
        assertEquals("waitGps()", shadowOf(web).getLastEvaluatedJavascript());

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.75);
        location.setLongitude(37.61);
        // MyLocation is set and the location broadcast sent; after that the last script must pass
        // getPointsOrders() to setPointsOnMap.
        MyFirebaseMessagingService.MyLocation = location;
        LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent("com.galvofen.couriers.broadcast").putExtra("com.galvofen.couriers.location", location));
        Host.waitFor(() -> true);
        assertEquals("setPointsOnMap(" + MainScreen.getPointsOrders() + ")", shadowOf(web).getLastEvaluatedJavascript());
    }

    /** The map points are the selected tab's orders that have an address for the map. */
    @Test
    public void mapPointsFollowTheSelectedTab() {
        // Order 2 loses its map address and must be left out, order 3 gets its own coordinates and
        // an address with quotes, and order 4 is the only active order.
        MainScreen.ORDERS_FREE.add(RVAdapterTest.order("1"));
        MainScreen.ORDERS_FREE.add(RVAdapterTest.order("2"));
        MainScreen.ORDERS_FREE.get(1).adress_for_map = "";
        MainScreen.ORDERS_FREE.add(RVAdapterTest.order("3"));
        MainScreen.ORDERS_FREE.get(2).coords = "55.1,37.1";
        MainScreen.ORDERS_FREE.get(2).adress_for_map = "Москва, \"Сити\"";
        MainScreen.ORDERS_ACTIVE.add(RVAdapterTest.order("4"));
        MainScreen.ORDERS_ACTIVE.get(0).coords = "55.2,37.2";
        // Each point is [[coords], "address"] with inner quotes escaped: the free tab gives points
        // for orders 1 and 3 only, the completed tab an empty list, and a selection that is none
        // of the three tabs null.
        String[][] cases = {
            {"orders_free", "[[[55.752004,37.617734], \"Москва, ул. Гагарина, 15\"], [[55.1,37.1], \"Москва, \\\"Сити\\\"\"]]"},
            {"orders_active", "[[[55.2,37.2], \"Москва, ул. Гагарина, 15\"]]"},
            {"orders_completed", "[]"},
            {"main_screen", null},
        };
        for (String[] c : cases) {
            FirstScreen.SELECTED_MENU_ITEM = c[0];
            // The case name is the assertion message, so a failure names the tab.
            assertEquals(c[0], c[1], MainScreen.getPointsOrders());
        }
    }

    /** The sample-order menu item adds order 2231 to the free list. */
    @Test
    public void sampleOrderJoinsTheFreeList() throws Exception {
        prefs().edit().putString("selectedMenuItem", "orders_free").commit();
        MainScreen main = login(new Intent());
        Host.waitFor(() -> MainScreen.ORDERS_FREE.size() == 3);
        ViewGroup items = (ViewGroup) nav(main).getChildAt(0);
        // The fourth item of the navigation's item container is the sample-order item; the free
        // list grows from three to four with order 2231 last.
        items.getChildAt(3).performClick();
        Host.waitFor(() -> true);
        assertEquals("2231", MainScreen.ORDERS_FREE.get(3).number);
        assertEquals(4, ((RecyclerView) main.findViewById(R.id.list_orders_free)).getAdapter().getItemCount());
    }

    static BottomNavigationView nav(MainScreen main) {
        return main.findViewById(R.id.nav_view);
    }

    /** Pulls a list down the way SwipeRefreshLayout answers a swipe: spinner on, then its listener. */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private mListener field with no getter, so
        // reflection reads it; getDeclaredField throws NoSuchFieldException if the library has no
        // field of that name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Spinner first, then the listener, so a listener that decides to stop refreshing turns it
        // off again.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** A socket message about a free order of filial 1, as the stub builds it. */
    static JSONObject message(String action, String id) throws Exception {
        // op_save_order answers with the order under "order"; the message carries that order as a
        // JSON string rather than a nested object.
        JSONObject order = Host.op("op_save_order", "order", "{\"id\":\"" + id + "\",\"status_int\":\"1\",\"filial_id\":\"1\",\"delvar\":\"2\"}")
                .getJSONObject("order");
        return new JSONObject().put("action", action).put("order", order.toString());
    }

    static long dispatchers() {
        // Counts live NetworkDispatcher threads across the whole JVM, not only those of this app's
        // queue.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    static String coordsOf(String id) {
        // null while order 101 is not yet in the free list, so a wait on it keeps going.
        for (OrdersElement order : MainScreen.ORDERS_FREE) if (order.id.equals(id)) return order.coords;
        return null;
    }

    static List<String> ids(List<OrdersElement> orders) {
        List<String> ids = new ArrayList<>();
        for (OrdersElement order : orders) ids.add(order.id);
        return ids;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
    }

    /** Saves ivan's login answer the way FirstScreen does and opens MainScreen with the intent. */
    static MainScreen login(Intent intent) throws Exception {
        // The intent gets MainScreen as its component so that extras, such as the notification
        // action, reach the new activity.
        LiveUpdatesTest.logIn();
        intent.setClass(RuntimeEnvironment.getApplication(), MainScreen.class);
        return Robolectric.buildActivity(MainScreen.class, intent).setup().get();
    }
}
