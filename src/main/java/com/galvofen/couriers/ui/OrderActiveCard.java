/*
 * Shows one active delivery order as a card and lets the courier view it on a map, open a
 * navigator, call the client and mark the order delivered. onCreateView reads the order from
 * MainScreen.ORDERS_ACTIVE by the "POSITION" argument, fills the views and a positions table, and
 * loads a local HTML map page into a WebView whose script calls back through the "AndroidFunction"
 * bridge. ShowYaMap, ShowYaMapRoute and WebViewLoadMap drive that page from Java, coordinated by
 * static flags shared with the two receivers registered in onResume and removed in onPause.
 * Completion runs completeOrder, then completeOrderRequest, then completeOrderSuccess, which moves
 * the order to MainScreen.ORDERS_COMPLETED, rewrites both order files and switches the bottom
 * menu.
 */
package com.galvofen.couriers.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.galvofen.couriers.FirstScreen;
import com.galvofen.couriers.MainScreen;
import com.galvofen.couriers.MyFirebaseMessagingService;
import com.galvofen.couriers.OrdersElement;
import com.galvofen.couriers.R;
import com.galvofen.couriers.Utils;
import com.galvofen.couriers.ui.orders_active.OrdersActiveFragment;
import com.galvofen.couriers.ui.orders_completed.OrdersCompletedFragment;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Карточка заказа в разделе активные заказы

public class OrderActiveCard extends Fragment {

    /**
     * Static, so it holds the map WebView of the card whose view was inflated most recently;
     * ShowYaMap, ShowYaMapRoute and WebViewLoadMap all reach the page through it.
     */
    public static WebView orderMapActive;
    /**
     * Overlay that holds the map; ShowYaMap makes it visible and the map back button hides it
     * again.
     */
    public static LinearLayout viewOrderMapActive;
    /**
     * True while the map shows only the delivery point because no location was known; MyReceiver
     * checks it to redraw the map as a route once a location arrives, and ShowYaMapRoute clears
     * it.
     */
    public static Boolean MAP_ORDER_WAITING = false;
    /**
     * Set by the map button and cleared by the map back button; WebViewLoadMap reads it to reopen
     * the map after reloading the page.
     */
    public static Boolean MAP_OPENED = false;

    OrdersElement currentOrder;

    /**
     * Static guard so regMyReceiver registers the connectivity receiver once even if onResume runs
     * again; unregMyReceiver resets it.
     */
    static Boolean ACTIVECARD_NETWORK_RECEIVER_REGISTERED = false;
    /**
     * 1 means the map page could not be loaded while offline, so the connectivity receiver calls
     * WebViewLoadMap when the network returns; 0 otherwise.
     */
    static int needLoadMap = 0;

    /**
     * Index into MainScreen.ORDERS_ACTIVE taken from the "POSITION" argument when the view is
     * created.
     */
    int position;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * pageLoaded turns true in onPageFinished and pageLoadError in onReceivedError; ShowYaMap
     * keeps polling every 300 ms until the first is set and stops polling once the second is.
     */
    Boolean pageLoaded = false;
    Boolean pageLoadError = false;

    /**
     * When true, routes go through the branch address before the client; loaded from and saved to
     * the "route_filial_switch" preference.
     */
    Boolean route_filial_switch = false;
    MyReceiver myReceiver;

    /**
     * Counter read and reset by ShowYaMap; it is reset to 1 on every call that does not take the
     * retry branch.
     */
    public int AmountTry = 1;

    public Activity mActivity;


    // Обработчик широковательных сообщений

    final String BROADCAST_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Static so the static unregMyReceiver can remove it; regMyReceiver replaces it only when no
     * receiver is registered.
     */
    private static BroadcastReceiver receiver;

    public OrderActiveCard() {
        // Required empty public constructor
    }

    /**
     * Stores only param1 and param2; onCreateView reads the order index from a "POSITION"
     * argument, so a caller must add that key to the bundle for the card to show the intended
     * order.
     */
    public static OrderActiveCard newInstance(String param1, String param2) {
        OrderActiveCard fragment = new OrderActiveCard();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This receiver is registered on LocalBroadcastManager for "com.galvofen.couriers.broadcast" in
     * onResume and removed in onPause.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the presence of a location matters here; its coordinates are read later from
            // MyFirebaseMessagingService.MyLocation.
            Location location = intent.getParcelableExtra("com.galvofen.couriers.location");

            // Redraws the map only when ShowYaMap earlier fell back to a single point for lack of
            // location, so each location broadcast does not reload the route.
            if ((location != null) && (MAP_ORDER_WAITING)) ShowYaMap();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);

        }
        // Set here, before onCreateView records it in the history and before completeOrderRequest
        // checks it.
        FirstScreen.SELECTED_MENU_ITEM = "orders_active";

    }


    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        // Appends this screen to the back-navigation history unless the view is being rebuilt by a
        // back press. Example: history ["orders_free"] with index 0 becomes ["orders_free",
        // "orders_active"] with index 1.
        if (MainScreen.Backpressed != 1) {
            if (MainScreen.SelectedMenuItemForBack.size() > 0) {
                // Skips the append when the entry at the current index already names this screen,
                // so recreating the card does not stack duplicates.
                if (!MainScreen.SelectedMenuItemForBack.get(MainScreen.SelectedMenuItemIndex).equals(FirstScreen.SELECTED_MENU_ITEM)) {
                    MainScreen.SelectedMenuItemIndex++;
                    MainScreen.SelectedMenuItemForBack.add(FirstScreen.SELECTED_MENU_ITEM);
                }

            } else {
                MainScreen.SelectedMenuItemIndex++;
                MainScreen.SelectedMenuItemForBack.add(FirstScreen.SELECTED_MENU_ITEM);
            }
        }

        View view = inflater.inflate(R.layout.order_active_card, container, false);
        final Bundle bundle = getArguments();
        if (bundle != null) {

            // getInt returns 0 when "POSITION" is absent, so such a card shows the first active
            // order.
            position = bundle.getInt("POSITION");
            if (MainScreen.ORDERS_ACTIVE.size() > 0) {

                // position must be a valid index into ORDERS_ACTIVE; only the list being non-empty
                // is checked before the lookup.
                final OrdersElement order = MainScreen.ORDERS_ACTIVE.get(position);
                currentOrder = order;
                TextView order_time = view.findViewById(R.id.order_time_a);
                TextView order_date = view.findViewById(R.id.order_date_a);
                TextView order_number = view.findViewById(R.id.order_number_a);

                TextView order_predzakaz = view.findViewById(R.id.order_predzakaz_a);
                // The pre-order label is hidden by default in the layout and shown only when
                // predzakaz is exactly "1".
                if (order.predzakaz.equals("1")) order_predzakaz.setVisibility(View.VISIBLE);

                LinearLayout order_status_icon = view.findViewById(R.id.order_status_icon_a);
                // status_color must be a string Color.parseColor accepts, such as "#RRGGBB",
                // otherwise it throws during inflation. Above LOLLIPOP the colour tints the
                // existing background; on older systems it replaces the background.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                    order_status_icon.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(order.status_color)));
                else order_status_icon.setBackgroundColor(Color.parseColor(order.status_color));
                TextView order_status = view.findViewById(R.id.order_status_a);
                TextView order_point_sale = view.findViewById(R.id.order_point_sale_a);
                TextView order_adress = view.findViewById(R.id.order_adress_a);
                TextView order_price = view.findViewById(R.id.order_price_a);
                TextView order_valuta = view.findViewById(R.id.order_valuta_a);
                TextView order_client_name = view.findViewById(R.id.order_client_name_a);

                TextView order_paytype = view.findViewById(R.id.order_paytype_a);
                TextView order_comment = view.findViewById(R.id.order_comment_a);
                TextView order_sdacha = view.findViewById(R.id.order_sdacha_a);
                TextView order_change = view.findViewById(R.id.order_change_a);
                TextView order_bond = view.findViewById(R.id.order_bond_a);

                order_time.setText(order.time);
                order_date.setText(order.date);
                order_number.setText(order.number);

                order_status.setText(order.status);
                // Shown as "branch - point of sale", for example "Center - Kiosk 2".
                order_point_sale.setText(order.filial + " - " + order.point_sale);
                order_adress.setText(order.adress);
                if (order.adress.equals("")) order_adress.setVisibility(View.GONE);
                else order_adress.setVisibility(View.VISIBLE);
                order_price.setText(order.total);
                // The currency text "Руб." is replaced with the ruble sign; any other value is
                // shown unchanged.
                if (order.valuta.equals("Руб.")) order_valuta.setText("₽");
                else order_valuta.setText(order.valuta);
                order_client_name.setText(order.client_name);

                ImageButton order_client_call = view.findViewById(R.id.order_client_call_a);
                // With an empty phone the call button is hidden; otherwise tapping it opens the
                // dialer with the number filled in, without placing the call.
                if (order.client_phone.equals("")) order_client_call.setVisibility(View.GONE);
                else {
                    order_client_call.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + order.client_phone));
                            startActivity(intent);
                        }
                    });
                }


                order_paytype.setText(order.paytype);


                // The change amount is shown only when it is neither empty nor "0"; the bond in
                // brackets is shown only under that condition and when it too is non-empty and
                // non-zero.
                if (!order.change.equals("") && !order.change.equals("0")) {
                    order_sdacha.setVisibility(View.VISIBLE);
                    order_change.setVisibility(View.VISIBLE);
                    order_change.setText(order.change);

                    if (!order.bond.equals("") && !order.bond.equals("0")) {
                        order_bond.setText("(" + order.bond + ")");
                        order_bond.setVisibility(View.VISIBLE);
                    } else order_bond.setVisibility(View.GONE);
                } else {
                    order_sdacha.setVisibility(View.GONE);
                    order_change.setVisibility(View.GONE);
                    order_bond.setVisibility(View.GONE);
                }


                // An empty note hides the comment view entirely instead of leaving a blank line.
                if (order.note.equals("")) order_comment.setVisibility(View.GONE);
                else {
                    order_comment.setText(order.note);
                    order_comment.setVisibility(View.VISIBLE);
                }

                Context context = view.getContext();
                float scale = getResources().getDisplayMetrics().density;
                // Converts 5 dp to pixels, rounding to nearest: at density 2.0 this is (int)(10 +
                // 0.5) = 10 px, at density 1.5 it is (int)(7.5 + 0.5) = 8 px.
                int dpAsPixels = (int) (5 * scale + 0.5f);

                TableLayout tableOrderPositions = view.findViewById(R.id.order_positions_table_a);


                try {

                    // Adds one table row per element of the Positions JSON array, each with name,
                    // quantity and price read from product_name, product_kol and product_price.
                    for (int i = 0; i < order.Positions.length(); i++) {

                        TableRow row_order_position = new TableRow(context);
                        // Cells use zero width with weights 6, 2 and 2, so the name takes 60% of
                        // the row and quantity and price 20% each.
                        row_order_position.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 10F));
                        row_order_position.setPadding(0, 0, 0, 0);

                        // Overrides the zero padding set just above; at density 2.0 this gives 20
                        // px right and 10 px bottom.
                        row_order_position.setPadding(0, 0, dpAsPixels * 2, dpAsPixels);

                        TextView order_position_name = new TextView(context);
                        order_position_name.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 6F));
                        order_position_name.setWidth(6000);
                        order_position_name.setTextSize(16.f);
                        order_position_name.setText(order.Positions.getJSONObject(i).getString("product_name"));
                        order_position_name.setGravity(Gravity.LEFT);
                        row_order_position.addView(order_position_name);

                        TextView order_position_kol = new TextView(context);
                        order_position_kol.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 2F));
                        order_position_kol.setWidth(2000);
                        order_position_kol.setTextSize(16.f);
                        order_position_kol.setText(order.Positions.getJSONObject(i).getString("product_kol"));
                        order_position_kol.setGravity(Gravity.CENTER_HORIZONTAL);
                        row_order_position.addView(order_position_kol);

                        TextView order_position_cost = new TextView(context);
                        order_position_cost.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 2F));
                        order_position_cost.setWidth(2000);
                        order_position_cost.setTextSize(16.f);
                        order_position_cost.setText(order.Positions.getJSONObject(i).getString("product_price"));
                        order_position_cost.setGravity(Gravity.RIGHT);
                        row_order_position.addView(order_position_cost);

                        tableOrderPositions.addView(row_order_position);

                    }

                } catch (JSONException e) {
                    // A missing key or a non-object element stops the loop; rows already added
                    // stay in the table and the card still opens.
                    e.printStackTrace();
                }


                // Карта

                viewOrderMapActive = view.findViewById(R.id.viewOrderMapActive);

                // The static map fields are overwritten on each inflation, so they always point at
                // the newest card.
                orderMapActive = view.findViewById(R.id.orderMapActive);

                // JavaScript and DOM storage are needed by the local map page; geolocation and
                // wide viewport let it size and locate itself like a mobile page.
                WebSettings webSettings = orderMapActive.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setGeolocationEnabled(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setDefaultTextEncodingName("utf-8");

                // Создаем AlertDialog:
                final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();


                // The dialog is created once per view and reused by each load error, so repeated
                // errors show the same dialog with updated text.
                orderMapActive.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Метод вызывается по окончании загрузки страницы
                        super.onPageFinished(view, url);
                        pageLoaded = true;
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        pageLoadError = true;
                        // Returns the WebView to the previous page after a failed load, then
                        // reports the error both as a toast and in the dialog.
                        view.goBack();
                        Toast.makeText(getActivity(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
                        alertDialog.setTitle("Error");
                        alertDialog.setMessage(description);
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        // Returning true keeps the WebView from navigating to any link the page
                        // tries to open, so the map page stays loaded.
                        return true;
                    }
                });

                // Подключаем к WebView Java-объект, указав его имя для использования в JavaScript:
                orderMapActive.addJavascriptInterface(new JavaScriptInterface(getContext()), "AndroidFunction");

                // Загрузка страницы с картами

                orderMapActive.loadUrl("file:///android_asset/index.html");


                // Hides only the map overlay; the card underneath stays as it is.
                Button buttonMapBack = view.findViewById(R.id.mapButtonBack);
                buttonMapBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view_OrderMapBack) {
                        MAP_OPENED = false;
                        viewOrderMapActive.setVisibility(View.GONE);

                    }
                });

                final LinearLayout order_map = view.findViewById(R.id.layout_order_map_a);
                order_map.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Marks the map open before drawing, so a reload by WebViewLoadMap knows
                        // to show the map again.
                        MAP_OPENED = true;
                        ShowYaMap();
                    }
                });


                final LinearLayout order_navi = view.findViewById(R.id.layout_order_navi_a);
                order_navi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Builds a navigator search deep link with the client address as the query
                        // text; appendQueryParameter encodes spaces and other characters.
                        Uri uri = Uri.parse("yandexnavi://map_search")
                                .buildUpon()
                                .appendQueryParameter("text", currentOrder.adress_for_map)
                                .build();

                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
                        mapIntent.setPackage("ru.yandex.yandexnavi");
                        PackageManager packageManager = getActivity().getPackageManager();
                        // Checks for an activity that handles the link in the navigator package
                        // before starting it, since startActivity would throw if none existed.
                        List activities = packageManager.queryIntentActivities(mapIntent, 0);

                        boolean isIntentSafe = activities.size() > 0;
                        if (isIntentSafe) {
                            startActivity(mapIntent);
                        } else {
                            try {
                                // Without the navigator, opens its store page; if no store app
                                // handles market links, falls back to the web page of the store.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.yandex.yandexnavi")));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.yandex.yandexnavi")));
                            }
                        }


                    }
                });


            }


            // Goes back to the list by hiding this card rather than removing it, so the fragment
            // found by the "ORDER_CARD" tag keeps its state.
            Button buttonBack = view.findViewById(R.id.buttonBack);

            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Fragment navHost = fragmentManager.findFragmentById(R.id.nav_host_fragment);
                    // Фрагмент текущей карточки заказа
                    Fragment orderCard = getActivity().getSupportFragmentManager().findFragmentByTag("ORDER_CARD");

                    FragmentTransaction ft = fragmentManager.beginTransaction();

                    // Shows the navigation host only if it is hidden, then hides this card, in one
                    // transaction.
                    if (navHost != null && !navHost.isVisible()) ft.show(navHost);
                    if (orderCard != null) ft.hide(orderCard);
                    ft.commit();

                    BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
                    navView.setVisibility(View.VISIBLE);
                    // Restores the bottom navigation and the orders map layout that this card hid
                    // when its view was created.
                    MainScreen.layout_orders_map.setVisibility(View.VISIBLE);
                }
            });

        }

        // Height in dp is pixels divided by density; for example 1000 px at density 2.0 gives 500
        // dp, which selects the compact layout below.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        float height = (displayMetrics.heightPixels / displayMetrics.density);
        // On screens under 600 dp tall, button bars and text are made smaller so the card fits.
        if (height < 600) {

            final float scale = getContext().getResources().getDisplayMetrics().density;
            // At density 2.0, 40 dp becomes (int)(80 + 0.5) = 80 px for the top button bars, and
            // 55 dp becomes 110 px for the map and navigator bar.
            int pixels = (int) (40 * scale + 0.5f);
            LinearLayout map_top_buttons_layout = view.findViewById(R.id.linearLayout_MapTopButtons);
            LinearLayout nav_map_layout = view.findViewById(R.id.linearLayout_order_mapnavi_a);
            LinearLayout top_buttons_layout = view.findViewById(R.id.linearLayout_TopButtons);

            map_top_buttons_layout.getLayoutParams().height = pixels;
            top_buttons_layout.getLayoutParams().height = pixels;

            pixels = (int) (55 * scale + 0.5f);
            nav_map_layout.getLayoutParams().height = pixels;

            ((TextView) view.findViewById(R.id.order_adress_a)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            ((TextView) view.findViewById(R.id.buttonBack)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            ((TextView) view.findViewById(R.id.buttonComplete)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            ((TextView) view.findViewById(R.id.mapButtonBack)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }

        Switch route_filial_switch_sw = view.findViewById(R.id.map_route_filial_switch);
        // Without the shared preferences object the switch falls back to false and changes are
        // kept only in memory.
        if (FirstScreen.mSettings != null)
            route_filial_switch = FirstScreen.mSettings.getBoolean("route_filial_switch", false);

        if (route_filial_switch) route_filial_switch_sw.setChecked(true);
        else route_filial_switch_sw.setChecked(false);

        // Each toggle updates the field and the saved preference, then redraws the route so the
        // branch stop is added or removed at once.
        route_filial_switch_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    route_filial_switch = true;
                    if (FirstScreen.mSettings != null) {
                        SharedPreferences.Editor editor = FirstScreen.mSettings.edit();
                        editor.putBoolean("route_filial_switch", true);
                        editor.apply();
                    }

                } else {
                    route_filial_switch = false;
                    if (FirstScreen.mSettings != null) {
                        SharedPreferences.Editor editor = FirstScreen.mSettings.edit();
                        editor.putBoolean("route_filial_switch", false);
                        editor.apply();
                    }
                }

                // Маршрут строится только при известной геолокации
                if (MyFirebaseMessagingService.MyLocation != null) ShowYaMapRoute();

            }
        });


        // Completion always goes through the confirmation dialog in completeOrder.
        Button buttonComplete = view.findViewById(R.id.buttonComplete);

        buttonComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                completeOrder();

            }
        });

        // Hides the orders map layout while the card is shown; the back button makes it visible
        // again.
        MainScreen.layout_orders_map.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        // Registers both receivers each time the card becomes active, pairing with onPause.
        registerReceiver(getContext(), getActivity());

        regMyReceiver();

        super.onResume();
    }

    @Override
    public void onPause() {
        // Removes the location receiver and the connectivity receiver so neither fires while the
        // card is paused.
        unregisterReceiver(getContext());

        unregMyReceiver(getContext());

        super.onPause();
    }

    /**
     * Resets the flag before unregistering so the next regMyReceiver call creates and registers a
     * fresh receiver.
     */
    public static void unregMyReceiver(Context context) {
        ACTIVECARD_NETWORK_RECEIVER_REGISTERED = false;
        context.unregisterReceiver(receiver);
    }


    /**
     * Shows the map overlay and draws on it: a route when a location is known, otherwise the
     * delivery point alone plus a waiting message. Until the page has loaded it reschedules itself
     * every 300 ms, stopping once a page error is recorded.
     */
    void ShowYaMap() {

        // With no location and AmountTry below 1, it retries in 500 ms and increments the counter;
        // every other call resets the counter to 1 and goes on to draw.
        if ((MyFirebaseMessagingService.MyLocation == null) && AmountTry < 1) {


            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ShowYaMap();
                }

            }, 500);

            AmountTry = AmountTry + 1;
            return;
        } else AmountTry = 1;


        // The overlay is shown only after the page has loaded, because the script functions called
        // below exist only in the loaded page.
        if (pageLoaded) {
            viewOrderMapActive.setVisibility(View.VISIBLE);

            if (MyFirebaseMessagingService.MyLocation != null) {
                ShowYaMapRoute();
                MAP_ORDER_WAITING = false;
            } else {
                // JSONObject.quote turns the address into an escaped, double-quoted string, so
                // quotes or backslashes in it cannot break the script. The route switch and
                // duration are hidden because there is no route to describe.
                orderMapActive.evaluateJavascript(("setPointOnMap(" + JSONObject.quote(currentOrder.adress_for_map) + ")"), null);
                Switch route_filial_switch_sw = getView().findViewById(R.id.map_route_filial_switch);
                route_filial_switch_sw.setVisibility(View.INVISIBLE);
                TextView distance = getView().findViewById(R.id.map_route_distance);
                distance.setGravity(Gravity.CENTER_HORIZONTAL);
                distance.setText("Нет геолокации, ожидаю геолокацию");
                TextView duration = getView().findViewById(R.id.map_route_duration);
                duration.setVisibility(View.INVISIBLE);
                MAP_ORDER_WAITING = true;
            }
        } else {
            // Polls for the page to finish loading; a recorded load error ends the polling.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!pageLoadError) ShowYaMap();
                }

            }, 300);
        }

    }

    /**
     * Asks the page to draw a route from the current location to the client, through the branch
     * address when the switch is on, then restores the route widgets hidden by the no-location
     * view. Callers must ensure MyFirebaseMessagingService.MyLocation is not null.
     */
    void ShowYaMapRoute() {
        if (route_filial_switch) {
            // Latitude and longitude are sent as one quoted string, for example "55.75, 37.61", as
            // the first point of the array passed to setRoute.
            orderMapActive.evaluateJavascript(("setRoute([" + JSONObject.quote(MyFirebaseMessagingService.MyLocation.getLatitude() + ", " + MyFirebaseMessagingService.MyLocation.getLongitude())
                    + ", " + JSONObject.quote(currentOrder.adress_filial)
                    + ", " + JSONObject.quote(currentOrder.adress_for_map) + "])"), null);
        } else {
            // A "javascript:" URL also runs the script in the loaded page; both branches pass the
            // same start point and differ only in the branch stop.
            orderMapActive.loadUrl("javascript:setRoute([" + JSONObject.quote(MyFirebaseMessagingService.MyLocation.getLatitude() + ", " + MyFirebaseMessagingService.MyLocation.getLongitude())
                    + ", " + JSONObject.quote(currentOrder.adress_for_map) + "])");
        }

        Switch route_filial_switch_sw = getView().findViewById(R.id.map_route_filial_switch);
        route_filial_switch_sw.setVisibility(View.VISIBLE);
        TextView distance = getView().findViewById(R.id.map_route_distance);
        // Resets the labels to their prefixes; fillRouteData fills in the values once the page
        // reports the route.
        distance.setGravity(Gravity.START);
        distance.setText("Расстояние: ");
        TextView duration = getView().findViewById(R.id.map_route_duration);
        duration.setVisibility(View.VISIBLE);
        duration.setText("Время в пути: ");

        // Clears the waiting state so later location broadcasts do not redraw the route.
        MAP_ORDER_WAITING = false;
    }


    // Если соединения нет, ставим флаг, чтобы загрузить карту при его появлении

    void WebViewLoadMap(){

        // Offline, it only records that a load is pending; the connectivity receiver calls this
        // method again when a connection appears.
        if (!FirstScreen.hasConnection(getContext())){
            needLoadMap = 1;
        }
        else{
            needLoadMap = 0;
            // Reloads the map page and, if the map was open, redraws it 500 ms later; ShowYaMap
            // then keeps polling until the new page reports it has loaded.
            Runnable r = new Runnable() {
                public void run() {

                    orderMapActive.loadUrl("file:///android_asset/index.html");
                    if (MAP_OPENED) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                ShowYaMap();
                            }

                        }, 500);
                    }

                }
            };

            // This method is reached from the JavaScript bridge and from a broadcast receiver, so
            // the WebView work is sent to the UI thread.
            requireActivity().runOnUiThread(r);
        }

    }

   // Заполнение данных по расстоянию и времени в пути

    void fillRouteData(String duration, String distance){

        // Adds the page's distance and duration text after the fixed prefixes, for example
        // "Расстояние: " followed by "12 km".
        Runnable r_route = new Runnable() {
            public void run() {


                ((TextView) getView().findViewById(R.id.map_route_distance)).setText("Расстояние: " + distance);
                ((TextView) getView().findViewById(R.id.map_route_duration)).setText("Время в пути: " + duration);

            }
        };

        // Methods of the JavaScript bridge run on a WebView background thread, so the views are
        // updated through the UI thread.
        requireActivity().runOnUiThread(r_route);
    }

    // Класс-обёртка для предоставления JavaScript доступа к коду, работающему на языке Java.

    public class JavaScriptInterface {

        /**
         * Context captured when the view was created, used only for toasts.
         */
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        // Note: Метод должен быть публичным с аннотацией @JavascriptInterface

        @JavascriptInterface
        // Вывод всплывающего сообщения
        public void showToast(String toast) {
            // Lets the map page show short messages to the courier.
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        // Вывод данных по расстоянию и времени в пути до адреса
        public void finishLoadRoute(String duration, String distance) {
            // Called by the page once a route is built, passing the duration and distance strings
            // to show.
            fillRouteData(duration, distance);
        }


        @JavascriptInterface
        // Тестовый вызов из JavaScript, ничего не делает
        public void testT(String test) {
        }

        @JavascriptInterface
        // Загрузка карт в WebView
        public void webViewLoadMap() {
            // Lets the page ask for itself to be reloaded, going through the same offline check as
            // the connectivity receiver.
            WebViewLoadMap();
        }


    }



    /**
     * Keeps the activity for later use and creates the location receiver once, reusing it on later
     * resumes.
     */
    public void registerReceiver(Context context, Activity activity) {
        mActivity = activity;
        if (myReceiver == null) myReceiver = new MyReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(myReceiver,
                new IntentFilter("com.galvofen.couriers.broadcast"));
    }

    public void unregisterReceiver(Context context) {
        // Unregisters the same receiver instance that registerReceiver created.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(myReceiver);
    }


   public void completeOrder(){

        // Asks for confirmation because completion cannot be undone; only the positive button
        // sends the request.
        final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle("Заказ доставлен ?");
        alert.setMessage("Отменить действие будет невозможно");
        alert.setCancelable(true);

        // Подтвердить действие
       alert.setPositiveButton(R.string.podtverdit, new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
               // Sends the request and closes the dialog at once; the result arrives later in the
               // Volley listeners.
               completeOrderRequest(getContext());
               dialog.dismiss();
           }
       });

        // Отмена действия, закрываем диалоговое окно
        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        //Создаем AlertDialog
        AlertDialog alertDialog = alert.create();
        //и отображаем его
        alertDialog.show();
    }

/**
 * The order of steps is fixed. Status and colour are set first, then the order moves to the
 * completed list and is removed from the active list. Both lists are written to files
 * only after that, then the adapters are refreshed.
 */
void completeOrderSuccess(){

    // Marks the shared order object itself as completed, so every list that holds it sees the new
    // status and colour.
    currentOrder.status = FirstScreen.STATUS_COMPLETED;
    currentOrder.status_color = FirstScreen.STATUS_COMPLETED_COLOR;
    MainScreen.ORDERS_COMPLETED.add(currentOrder);
    // Removed as the object: live updates may have moved it in ORDERS_ACTIVE since the card opened.
    MainScreen.ORDERS_ACTIVE.remove(currentOrder);

    try {

        // Deletes the old file before rewriting it; both files are written from the lists'
        // toString output with writeUTF.
        getContext().deleteFile("ordersActive.dat");
        FileOutputStream fOut = getContext().openFileOutput("ordersActive.dat", Context.MODE_PRIVATE);
        ObjectOutputStream os = new ObjectOutputStream(fOut);
        // writeUTF accepts at most 65535 encoded bytes and throws beyond that; the catch below
        // then only logs, and the lists in memory keep their changes.
        os.writeUTF(MainScreen.ORDERS_ACTIVE.toString());
        os.close();

        fOut = getContext().openFileOutput("ordersCompleted.dat", Context.MODE_PRIVATE);
        os = new ObjectOutputStream(fOut);
        os.writeUTF(MainScreen.ORDERS_COMPLETED.toString());
        os.close();

    } catch (Exception e) {
        e.printStackTrace();

    }

    // Adapters are static and may be null when their list screen was never created; a non-null
    // adapter is refreshed.
    if (OrdersActiveFragment.adapter!=null) OrdersActiveFragment.adapter.notifyDataSetChanged();
    if (OrdersCompletedFragment.adapter!=null) OrdersCompletedFragment.adapter.notifyDataSetChanged();

    // Posts the menu switch to run after the current UI work. Free orders are chosen when some
    // exist, no active order is left and free orders are permitted; otherwise active orders if any
    // remain, else completed orders.
    new Handler().postDelayed(new Runnable() {
        public void run() {

            if (MainScreen.ORDERS_FREE.size() > 0 && MainScreen.ORDERS_ACTIVE.size() == 0 && FirstScreen.PERMISSION_FREE_ORDERS == 1)
                MainScreen.navView.setSelectedItemId(R.id.menu_orders_free);
            else if (MainScreen.ORDERS_ACTIVE.size() > 0) MainScreen.navView.setSelectedItemId(R.id.menu_orders_active);
            else MainScreen.navView.setSelectedItemId(R.id.menu_orders_completed);

            MainScreen.layout_orders_map.setVisibility(View.VISIBLE);
        }

    }, 0);

}

void completeOrderRequest(Context context){

    // The request is sent only while the selected menu item is still "orders_active", which
    // onCreate sets when the card is created.
    if (FirstScreen.SELECTED_MENU_ITEM.equals("orders_active")) {

        RequestQueue queue = Utils.getRequestQueue(context);
        final Map<String, String> params = new HashMap<String, String>();
        params.put("sender", "mobile_app_android");
        params.put("token", MainScreen.TOKEN_ID);
        params.put("method", "order_completed");
        // The order is identified to the server by its id; the token identifies the courier
        // session.
        params.put("order_id", currentOrder.id);

        final String url = "https://shop.example/apinternal/";

        Response.Listener listener = new Response.Listener < String > () {
            @Override
            public void onResponse(String response) {
                try {
                    // The response must be JSON with a "result" field; "success" completes the
                    // order locally, "error" shows the error, and any other value or unparsable
                    // body only hides the wait indicator.
                    JSONObject jObj = new JSONObject(response);
                    String result = jObj.getString("result");
                    if (result.equals("success")) completeOrderSuccess();
                    else if (result.equals("error")) {
                        try {
                            String error = jObj.getString("error");

                            // A "wrongToken" error clears the saved token in memory and in
                            // preferences and opens the first screen, so the courier has to sign
                            // in again.
                            if (error.equals("wrongToken")) {
                                MainScreen.TOKEN_ID = "";
                                if (FirstScreen.mSettings != null) {
                                    SharedPreferences.Editor editor = FirstScreen.mSettings.edit();
                                    editor.putString("token", "");
                                    editor.apply();
                                }
                                Intent intent = new Intent(getContext(), FirstScreen.class);
                                getContext().startActivity(intent);
                            }

                            // The server's error text is shown for every error, including after
                            // the first screen was opened for a wrong token.
                            final Snackbar snackbar = Snackbar.make((getView()), error, Snackbar.LENGTH_SHORT);
                            snackbar.setAction("Ок", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    snackbar.dismiss();
                                }
                            });
                            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                            textView.setLines(2);
                            snackbar.show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after every successful HTTP response, whatever the result field held.
                MainScreen.hideWait();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // A network or HTTP error only hides the wait indicator; the order stays active
                // and nothing is shown to the courier.
                MainScreen.hideWait();
            }
        };

        // getParams makes Volley send the map as form fields in the POST body.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        // Without a connection, a snackbar asks the courier to check the network and the wait
        // indicator is hidden before the request is queued.
        if (!FirstScreen.hasConnection(getContext())){

            final Snackbar snackbar = Snackbar.make((getView()), "Проверьте соединение с интернетом", Snackbar.LENGTH_SHORT);
            snackbar.setAction("Ок", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });

            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setLines(2);
            snackbar.show();
            MainScreen.hideWait();

            // The request is queued in both branches, so its listeners still run when Volley
            // finishes or fails.
            queue.add(stringRequest);
        }
            else {
            queue.add(stringRequest);

            }


    }
}

void regMyReceiver(){

    // Registers at most one connectivity receiver at a time across all cards, using the static
    // flag and field.
    if (!ACTIVECARD_NETWORK_RECEIVER_REGISTERED) {
        IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION);

        // On a connectivity change it reloads the map only when a connection exists and an earlier
        // load was skipped offline.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if (BROADCAST_ACTION.equals(action)) {
                    // hasConnection is given the activity, so this receiver relies on the fragment
                    // still being attached when the broadcast arrives.
                    if (FirstScreen.hasConnection(getActivity())) {
                        if (needLoadMap == 1) {
                            WebViewLoadMap();
                        }
                    }
                }
            }
        };

        // Registered on the context rather than the local broadcast manager, because the
        // connectivity action is a system broadcast.
        getContext().registerReceiver(receiver, intentFilter);
        ACTIVECARD_NETWORK_RECEIVER_REGISTERED = true;
    }
}


}
