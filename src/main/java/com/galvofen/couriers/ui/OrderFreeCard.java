/*
 * Shows one free delivery order as a full-screen card. onCreateView reads the order at the passed
 * POSITION from MainScreen.ORDERS_FREE, fills its fields and a product table, and wires buttons
 * for calling the client, opening an external navigator, showing an in-app map and taking the
 * order. The map is a local HTML page in a WebView; the page calls back through the
 * AndroidFunction bridge with route distance and time, or with a request to reload. ShowYaMap
 * waits until that page has loaded, then draws a route, or a single point with a waiting message
 * when location or network is missing. Taking an order asks for confirmation and posts an
 * order_take request; on success the order moves to ORDERS_ACTIVE, both lists are saved, and this
 * card is swapped for an OrderActiveCard.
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
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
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
import com.galvofen.couriers.ui.orders_free.OrdersFreeFragment;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment shown under the tag ORDER_CARD. Several of its fields are static, so every card
 * instance shares them and they outlive any one card.
 */
public class OrderFreeCard extends Fragment {
    // the fragment initialization parameters

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    public Activity mActivity;
    /**
     * Static: each new card overwrites it in onCreateView, so map calls from any instance reach
     * the WebView of the card created last.
     */
    public static WebView orderMap;
    /**
     * Overlay that holds the map and its back button; ShowYaMap makes it visible and mapButtonBack
     * hides it.
     */
    public static LinearLayout viewOrderMap;
    /**
     * Set only when ORDERS_FREE is non-empty. The map, navigator and take-order paths read its
     * addresses and id.
     */
    OrdersElement currentOrder;
    /**
     * Retry counter for ShowYaMap's location wait; reset to 1 whenever ShowYaMap gets past that
     * wait.
     */
    int AmountTry = 1;
    /**
     * Set by the WebView client when the asset page finishes loading. ShowYaMap re-polls every 300
     * ms until this is true.
     */
    Boolean pageLoaded = false;
    /**
     * Set when the page fails to load; once true, it ends ShowYaMap's polling loop.
     */
    Boolean pageLoadError = false;
    MyReceiver myReceiver;
    /**
     * Index into MainScreen.ORDERS_FREE, taken from the POSITION argument.
     */
    int currentPositionOrder;
    /**
     * Whether the route passes through the branch address. It is loaded from, and saved to, the
     * settings key route_filial_switch.
     */
    Boolean route_filial_switch = false;
    /**
     * 1 means a map reload was skipped for lack of network and should run when the connectivity
     * receiver sees a connection; WebViewLoadMap sets it back to 0 when it reloads.
     */
    static int needLoadMap;

    /**
     * True while the map shows only the order point and waits for a location broadcast to redraw
     * it with a route.
     */
    static Boolean MAP_ORDER_WAITING = false;
    /**
     * Set by ShowYaMap when a location is known but there is no network connection.
     */
    static Boolean MAP_ORDER_WAITING_INET = false;
    /**
     * True while the map overlay is open; only then does WebViewLoadMap re-run ShowYaMap after a
     * reload.
     */
    static Boolean MAP_OPENED = false;
    /**
     * Guards regMyReceiver so that one connectivity receiver at a time is registered across all
     * cards; unregMyReceiver clears it.
     */
    static Boolean FREECARD_NETWORK_RECEIVER_REGISTERED = false;

    /**
     * Set when a take request is started without a network connection.
     */
    static Boolean TAKE_ORDER_LATER = false;

    /**
     * System connectivity-change action; the network receiver matches incoming intents against it.
     */
    final String BROADCAST_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";


    public OrderFreeCard() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment OrderFreeCard.
     */
    public static OrderFreeCard newInstance(String param1, String param2) {
        OrderFreeCard fragment = new OrderFreeCard();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Marks the free-orders section as current. Both the back-history code in onCreateView and
        // the guard in takeOrderRequest read this value.
        FirstScreen.SELECTED_MENU_ITEM = "orders_free";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //если нажатие кнопки  "назад" нет, то добавить вкладку в массив MainScreen.SelectedMenuItemForBack
        if (MainScreen.Backpressed != 1) {
            // Appends orders_free to the back history unless the entry at the current index
            // already is orders_free, so reopening the card adds no duplicate.
            // SelectedMenuItemIndex moves forward with each appended entry. When a back press is
            // in progress (Backpressed == 1), nothing is appended.
            if (MainScreen.SelectedMenuItemForBack.size() > 0) {
                if (!MainScreen.SelectedMenuItemForBack.get(MainScreen.SelectedMenuItemIndex).equals(FirstScreen.SELECTED_MENU_ITEM)) {
                    MainScreen.SelectedMenuItemIndex = MainScreen.SelectedMenuItemIndex + 1;
                    MainScreen.SelectedMenuItemForBack.add(FirstScreen.SELECTED_MENU_ITEM);
                }
            } else {
                MainScreen.SelectedMenuItemIndex = MainScreen.SelectedMenuItemIndex + 1;
                MainScreen.SelectedMenuItemForBack.add(FirstScreen.SELECTED_MENU_ITEM);
            }
        }
        View root = inflater.inflate(R.layout.order_free_card, container, false);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Bundle.getInt yields 0 when the key is absent.
            currentPositionOrder = bundle.getInt("POSITION");

            // With an empty list, no order is bound, no field is filled and the order-specific
            // listeners are not attached; currentOrder stays null.
            if (MainScreen.ORDERS_FREE.size() > 0) {
                OrdersElement order = MainScreen.ORDERS_FREE.get(currentPositionOrder);
                currentOrder = order;
                ((TextView) root.findViewById(R.id.order_time2)).setText(order.time);
                ((TextView) root.findViewById(R.id.order_date2)).setText(order.date);
                ((TextView) root.findViewById(R.id.order_number2)).setText(order.number);

                TextView orderPredzakaz = root.findViewById(R.id.order_predzakaz2);

                // The order_predzakaz2 view is shown only when predzakaz equals "1"; otherwise it
                // keeps the visibility set in the layout.
                if (order.predzakaz.equals("1")) {
                    orderPredzakaz.setVisibility(View.VISIBLE);
                }

                LinearLayout view_status_icon = root.findViewById(R.id.order_status_icon2);
                // Uses a background tint on API levels above 21 and a plain background color
                // otherwise. Color.parseColor throws IllegalArgumentException for text it cannot
                // read as a color.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    view_status_icon.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(order.status_color)));
                } else {
                    view_status_icon.setBackgroundColor(Color.parseColor(order.status_color));
                }

                view_status_icon.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(order.status_color)));

                ((TextView) root.findViewById(R.id.order_status2)).setText(order.status);

                ((TextView) root.findViewById(R.id.order_point_sale2)).setText(order.filial + " - " + order.point_sale);

                TextView TextOrderAdress = root.findViewById(R.id.order_adress2);
                TextOrderAdress.setText(order.adress);
                // An empty address hides the line entirely instead of leaving a blank row.
                if (order.adress.equals("")) {
                    TextOrderAdress.setVisibility(View.GONE);
                } else {
                    TextOrderAdress.setVisibility(View.VISIBLE);
                }

                ((TextView) root.findViewById(R.id.order_price2)).setText(order.total);
                TextView orderValuta = root.findViewById(R.id.order_valuta2);
                String myValuta;
                myValuta = order.valuta;
                // The currency text "Руб." is shown as the ruble sign; any other value is shown as
                // given.
                if (order.valuta.equals("Руб.")) {
                    myValuta = "₽";
                }
                orderValuta.setText(myValuta);
                ((TextView) root.findViewById(R.id.order_client_name)).setText(order.client_name);

                ImageButton order_client_call = root.findViewById(R.id.order_client_call);

                // With no phone number the call button is hidden. Otherwise a tap opens the dialer
                // with tel:<phone> filled in; ACTION_DIAL does not place the call by itself.
                if (order.client_phone.equals("")) {
                    order_client_call.setVisibility(View.GONE);
                } else {
                    order_client_call.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            String myphone = "tel:" + order.client_phone;
                            intent.setData(Uri.parse(myphone));
                            startActivity(intent);
                        }
                    });
                }


                ((TextView) root.findViewById(R.id.order_paytype2)).setText(order.paytype);


                TextView TextOrderSdacha = root.findViewById(R.id.order_sdacha);
                TextView TextOrderChangeZone = root.findViewById(R.id.order_change);
                TextView TextOrderBond = root.findViewById(R.id.order_bond);


                // The change block appears only when the change value is non-empty and not "0".
                // The comparison is on text, so "0.00" would still show. The bond appears in
                // parentheses only when it is also non-empty and not "0": change "1000" with bond
                // "5000" shows "1000" and "(5000)".
                if (order.change.equals("") || order.change.equals("0")) {
                    TextOrderSdacha.setVisibility(View.GONE);
                    TextOrderChangeZone.setVisibility(View.GONE);
                    TextOrderBond.setVisibility(View.GONE);
                } else {
                    TextOrderSdacha.setVisibility(View.VISIBLE);
                    TextOrderChangeZone.setVisibility(View.VISIBLE);

                    TextOrderChangeZone.setText(order.change);

                    if (order.bond.equals("") || order.bond.equals("0")) {
                        TextOrderBond.setVisibility(View.GONE);
                    } else {
                        TextOrderBond.setText("(" + order.bond + ")");
                        TextOrderBond.setVisibility(View.VISIBLE);
                    }
                }
                TextView TextOrderComment = root.findViewById(R.id.order_comment);
                // An empty note hides the comment view.
                if (order.note.equals("")) {
                    TextOrderComment.setVisibility(View.GONE);
                } else {
                    TextOrderComment.setText(order.note);
                    TextOrderComment.setVisibility(View.VISIBLE);
                }

                Context mContext = root.getContext();

                // Converts 5 dp to pixels, rounded to the nearest: at density 2.0, 5 × 2.0 + 0.5 =
                // 10.5, cast to 10 px.
                float dpValue = 5;
                float density = getResources().getDisplayMetrics().density;
                int paddingPx = (int) (dpValue * density + 0.5f);

                TextView tv;
                TableRow tr;
                TableLayout oPositionsTable = root.findViewById(R.id.order_positions_table);

                try {
                    // One row per product, with name, quantity and price columns weighted 6:2:2. A
                    // missing key or an entry that is not an object throws JSONException, which
                    // ends the loop; rows already added stay in the table.
                    for (int i = 0; i < order.Positions.length(); i++) {
                        tr = new TableRow(mContext);
                        tr.setLayoutParams(new TableRow.LayoutParams(
                                TableRow.LayoutParams.MATCH_PARENT,
                                TableRow.LayoutParams.WRAP_CONTENT,
                                10f));
                        tr.setPadding(0, 0, 0, 0);
                        // Sets the right padding to twice the bottom padding, replacing the zero
                        // padding set on the line above.
                        tr.setPadding(0, 0, 2 * paddingPx, paddingPx);

                        tv = new TextView(mContext);
                        tv.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 6f));
                        tv.setWidth(6000);
                        tv.setTextSize(16);
                        tv.setText("" + order.Positions.getJSONObject(i).getString("product_name"));
                        tv.setGravity(Gravity.LEFT);
                        tr.addView(tv);
                        tv = new TextView(mContext);
                        tv.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 2f));
                        tv.setWidth(2000);
                        tv.setTextSize(16);
                        tv.setText("" + order.Positions.getJSONObject(i).getString("product_kol"));
                        tv.setGravity(Gravity.CENTER_HORIZONTAL);
                        tr.addView(tv);
                        tv = new TextView(mContext);
                        tv.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 2f));
                        tv.setWidth(2000);
                        tv.setTextSize(16);
                        tv.setText("" + order.Positions.getJSONObject(i).getString("product_price"));
                        tv.setGravity(Gravity.RIGHT);
                        tr.addView(tv);
                        oPositionsTable.addView(tr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                viewOrderMap = root.findViewById(R.id.viewOrderMap);
                orderMap = root.findViewById(R.id.orderMap);
                // The asset page needs JavaScript and DOM storage: it draws the map and calls back
                // through AndroidFunction.
                WebSettings webViewSetting = orderMap.getSettings();
                webViewSetting.setJavaScriptEnabled(true);
                webViewSetting.setDomStorageEnabled(true);
                webViewSetting.setJavaScriptCanOpenWindowsAutomatically(true);
                webViewSetting.setLoadWithOverviewMode(true);
                webViewSetting.setGeolocationEnabled(true);
                webViewSetting.setUseWideViewPort(true);
                webViewSetting.setDefaultTextEncodingName("utf-8");

                // A single dialog, reused for every load error the client reports.
                final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                orderMap.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning true cancels every navigation the page tries to start, so the
                        // WebView stays on the asset page.
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        pageLoaded = true;
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        Toast.makeText(getActivity(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
                        String title = "Error";

                        // Ends ShowYaMap's 300 ms polling, steps back in history, then shows the
                        // error dialog; its OK button only closes it.
                        pageLoadError = true;
                        view.goBack();
                        alertDialog.setTitle(title);
                        alertDialog.setMessage(description);
                        alertDialog.setButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        alertDialog.show();

                    }

                });
                // The page reaches the bridge methods as window.AndroidFunction. The bridge is an
                // inner class, so its calls act on this card.
                orderMap.addJavascriptInterface(new OrderFreeCard.JavaScriptInterface(getContext()), "AndroidFunction");
                // Initial load; pageLoaded becomes true when it finishes.
                orderMap.loadUrl("file:///android_asset/index.html");

                Button mapButtonBack = root.findViewById(R.id.mapButtonBack);

                mapButtonBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closing the overlay clears MAP_OPENED, so a later map reload does not
                        // reopen it.
                        MAP_OPENED = false;
                        viewOrderMap.setVisibility(View.GONE);
                    }
                });

                LinearLayout layout_order_map = root.findViewById(R.id.layout_order_map);

                layout_order_map.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // MAP_OPENED is set before ShowYaMap so that a reload through
                        // WebViewLoadMap re-shows the map.
                        MAP_OPENED = true;
                        ShowYaMap();
                    }
                });

                LinearLayout layout_order_navi = root.findViewById(R.id.layout_order_navi);
                layout_order_navi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Builds a map_search deep link with the order's map address as the text
                        // parameter, and limits the intent to the navigator's package so no other
                        // app handles it.
                        Uri uri = Uri.parse("yandexnavi://map_search").buildUpon()
                                .appendQueryParameter("text", currentOrder.adress_for_map)
                                .build();
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setPackage("ru.yandex.yandexnavi");
                        // Если приложение не установлено, открыть страницу в магазине
                        List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(intent, 0);
                        // queryIntentActivities returns an empty list when the package is not
                        // installed. In that case the store app's details page is tried; if no app
                        // handles the market: link, the web store page is opened instead.
                        boolean isIntentSafe = activities.size() > 0;
                        if (isIntentSafe) {
                            startActivity(intent);
                        } else {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=ru.yandex.yandexnavi")));
                            } catch (ActivityNotFoundException exception) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=ru.yandex.yandexnavi")));
                            }
                        }
                    }
                });
            }

            Button buttonBack = root.findViewById(R.id.buttonBack);
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Returns to the order list by hiding this card rather than removing it. It
                    // shows the navigation host again if it is hidden, and restores the bottom
                    // navigation and the orders-map layout that onCreateView hid.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Fragment navHost = fragmentManager.findFragmentById(R.id.nav_host_fragment);
                    Fragment orderCard = fragmentManager.findFragmentByTag("ORDER_CARD");

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    if (navHost != null && (!navHost.isVisible())) {
                        fragmentTransaction.show(navHost);
                    }
                    if (orderCard != null) {
                        fragmentTransaction.hide(orderCard);
                    }
                    fragmentTransaction.commit();

                    BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
                    navView.setVisibility(View.VISIBLE);
                    MainScreen.layout_orders_map.setVisibility(View.VISIBLE);
                }
            });
        }

        // определить высоту экрана в dp
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Screen height in dp: 1280 px at density 2.0 gives 640 dp, which is above the 600
        // threshold, so the compact sizes below are not applied.
        float dpHeight = outMetrics.heightPixels / outMetrics.density;

        // если высота меньше 600 то изменить размер текста и кнопок на ней
        if (dpHeight < 600) {
            float density = getContext().getResources().getDisplayMetrics().density;
            // Button rows become 40 dp and the map/navigator row 55 dp, rounded like paddingPx: at
            // density 3.0 they become 120 and 165 px.
            int buttonsHeight = (int) (40 * density + 0.5f);
            int mapNaviHeight = (int) (55 * density + 0.5f);

            LinearLayout layout_button_top = root.findViewById(R.id.linearLayout_MapTopButtons);
            LinearLayout layout_button_order = root.findViewById(R.id.linearLayout_order_mapnavi);
            LinearLayout layout_button_orders = root.findViewById(R.id.linearLayout_TopButtons);
            layout_button_top.getLayoutParams().height = buttonsHeight;
            layout_button_orders.getLayoutParams().height = buttonsHeight;
            layout_button_order.getLayoutParams().height = mapNaviHeight;


            TextView textView = root.findViewById(R.id.order_adress2);
            // Shrinks the address text and the three buttons' text to 14 sp on short screens.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView = root.findViewById(R.id.buttonBack);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView = root.findViewById(R.id.buttonTake);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView = root.findViewById(R.id.mapButtonBack);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }

        Switch swtch = root.findViewById(R.id.map_route_filial_switch);
        if (FirstScreen.mSettings != null) {
            // The value defaults to false when the key is absent; if mSettings is null, the field
            // keeps its initial false.
            route_filial_switch = FirstScreen.mSettings.getBoolean("route_filial_switch", false);
        }
        if (route_filial_switch) {
            swtch.setChecked(true);
        } else {
            swtch.setChecked(false);
        }
        // Each toggle saves the choice asynchronously with apply() and redraws the route at once
        // through ShowYaMapRoute, which reads MyFirebaseMessagingService.MyLocation directly.
        swtch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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
                ShowYaMapRoute();
            }
        });

        Button buttonTake = root.findViewById(R.id.buttonTake);

        buttonTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request goes out only after the confirmation dialog in takeOrder.
                takeOrder();
            }
        });

        // Hidden while the card is shown; buttonBack makes it visible again.
        MainScreen.layout_orders_map.setVisibility(View.GONE);

        return root;
    }

    @Override
    public void onResume() {
        // Both receivers are registered on every resume and dropped on every pause, so they are
        // live only while the card is in the foreground.
        registerMyReceiver(getContext(), getActivity());

        regMyReceiver();
        super.onResume();
    }

    @Override
    public void onPause() {
        unregisterMyReceiver(getContext());
        unregMyReceiver(getContext());
        super.onPause();
    }

    /**
     * Static so that it can drop the shared receiver from any context. unregisterReceiver throws
     * IllegalArgumentException when the receiver is not registered on that context; the exception
     * is caught and logged. The flag is cleared in every case, so the next regMyReceiver call
     * registers a fresh receiver.
     */
    public static void unregMyReceiver(Context context) {
        // the network receiver is registered on the context, not on LocalBroadcastManager
        if (FREECARD_NETWORK_RECEIVER_REGISTERED && receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        FREECARD_NETWORK_RECEIVER_REGISTERED = false;
    }

    /**
     * Shared connectivity receiver created by regMyReceiver. Its anonymous class holds the card
     * that created it, and its calls act on that card.
     */
    private static BroadcastReceiver receiver;

    /**
     * Shows the map overlay. It first polls every 300 ms until pageLoaded is set, and stops
     * polling once pageLoadError is set. With a location and a network, it draws a route. With a
     * location but no network, it shows a waiting message. Without a location, it puts only the
     * order point on the map and sets MAP_ORDER_WAITING, so MyReceiver calls back here when a
     * location arrives.
     */
    void ShowYaMap() {
        if (MyFirebaseMessagingService.MyLocation == null && AmountTry < 1) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ShowYaMap();
                }
            }, 500);
            AmountTry = AmountTry + 1;
            return;
        }
        // Resets the location-wait counter once past the wait.
        AmountTry = 1;
        if (pageLoaded) {
            viewOrderMap.setVisibility(View.VISIBLE);

            if (MyFirebaseMessagingService.MyLocation != null) {
                if (FirstScreen.hasConnection(getActivity())) {
                    ShowYaMapRoute();
                    MAP_ORDER_WAITING = false;
                } else { // show map without road route

                    // Offline: hides the branch switch and the duration, and centers a status
                    // message in the distance label.
                    Switch swtch = getView().findViewById(R.id.map_route_filial_switch);
                    swtch.setVisibility(View.INVISIBLE);

                    TextView distance = getView().findViewById(R.id.map_route_distance);
                    distance.setGravity(Gravity.CENTER_HORIZONTAL);
                    distance.setText("Нет сети, ожидаю соединения");

                    TextView duration = getView().findViewById(R.id.map_route_duration);
                    duration.setVisibility(View.INVISIBLE);

                    MAP_ORDER_WAITING_INET = true;
                }
            } else {// add point order

                // JSONObject.quote turns the address into a quoted JavaScript string with quotes
                // and backslashes escaped, so the text cannot end the call early.
                String addpoint = "setPointOnMap(" + JSONObject.quote(currentOrder.adress_for_map) + ")";
                orderMap.evaluateJavascript(addpoint, null);

                Switch swtch = getView().findViewById(R.id.map_route_filial_switch);
                swtch.setVisibility(View.INVISIBLE);

                TextView distance = getView().findViewById(R.id.map_route_distance);
                distance.setGravity(Gravity.CENTER_HORIZONTAL);
                distance.setText("Нет геолокации, ожидаю геолокацию");

                TextView duration = getView().findViewById(R.id.map_route_duration);
                duration.setVisibility(View.INVISIBLE);

                // MyReceiver checks this flag before calling ShowYaMap again.
                MAP_ORDER_WAITING = true;

            }
        } else {
            // The page is still loading: try again in 300 ms, unless a load error has been
            // recorded by then.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!pageLoadError) {
                        ShowYaMap();
                    }
                }
            }, 300);
        }

    }


    /**
     * Expects MyFirebaseMessagingService.MyLocation to be set, since it reads latitude and
     * longitude directly. It passes setRoute an array of JavaScript strings: the current position,
     * then the branch address when the switch is on, then the order's map address. The labels are
     * reset to bare captions until the page reports figures through finishLoadRoute.
     */
    void ShowYaMapRoute() {
        // Formats the position as "lat, lon": latitude 10.5 and longitude 20.25 give "10.5,
        // 20.25".
        String myPoint = MyFirebaseMessagingService.MyLocation.getLatitude() + ", " + MyFirebaseMessagingService.MyLocation.getLongitude();
        if (route_filial_switch) {
            orderMap.evaluateJavascript("setRoute([" + JSONObject.quote(myPoint) + ", " +
                    JSONObject.quote(currentOrder.adress_filial) + ", " + JSONObject.quote(currentOrder.adress_for_map) + "])", null);
        } else {
            // A javascript: URL passed to loadUrl runs the script in the current page, like
            // evaluateJavascript above, but discards any result.
            orderMap.loadUrl("javascript:setRoute([" + JSONObject.quote(myPoint) + ", " + JSONObject.quote(currentOrder.adress_for_map) + "])");
        }

        Switch swtch = getView().findViewById(R.id.map_route_filial_switch);
        swtch.setVisibility(View.VISIBLE);

        TextView distance = getView().findViewById(R.id.map_route_distance);
        distance.setGravity(Gravity.START);
        distance.setText("Расстояние: ");

        TextView duration = getView().findViewById(R.id.map_route_duration);
        duration.setVisibility(View.VISIBLE);
        duration.setText("Время в пути: ");
        MAP_ORDER_WAITING = false;

    }

    // Реагируем на обновление геолокации, чтобы показать маршрут на карте
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Acts only on broadcasts that carry a location extra, and only while the map is
            // waiting for one; other broadcasts are ignored.
            Location CurrentLocation = intent.getParcelableExtra("com.galvofen.couriers.location");
            if (CurrentLocation != null && MAP_ORDER_WAITING) {
                ShowYaMap();
            }

        }
    }


    /**
     * Each card creates its own receiver once. As an inner class it is bound to this card, so
     * broadcasts call ShowYaMap on the card that registered it.
     */
    public void registerMyReceiver(Context context, Activity activity) {
        mActivity = activity;

        if (myReceiver == null) {
            myReceiver = new MyReceiver();
        }
        // Registered on LocalBroadcastManager, so only in-process broadcasts sent through it with
        // the action com.galvofen.couriers.broadcast reach this receiver.
        LocalBroadcastManager
                .getInstance(context)
                .registerReceiver(
                        myReceiver,
                        new IntentFilter("com.galvofen.couriers.broadcast")
                );
    }

    public void unregisterMyReceiver(Context context) {
        // Counterpart of registerMyReceiver; called from onPause.
        LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(myReceiver);
    }

    public class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void testT(String input) {
        }

        @JavascriptInterface
        public void finishLoadRoute(String duration, String distance) {
            // Called by the page once a route has been computed; both strings are shown as given.
            fillRouteData(duration, distance);
        }

        @JavascriptInterface
        public void webViewLoadMap() {
            // Called by the page to ask for the map page to be reloaded.
            WebViewLoadMap();
        }

        @JavascriptInterface
        public void showToast(String status) {
            // Shows any text the page sends as a short toast.
            Toast.makeText(mContext, status, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reloads the asset page on the UI thread. Without a network connection it only sets
     * needLoadMap to 1, so the connectivity receiver can reload later. When the overlay is open,
     * ShowYaMap runs again 500 ms after the reload starts, to redraw the point or the route.
     */
    void WebViewLoadMap() {
        if (!FirstScreen.hasConnection(getActivity())) {
            needLoadMap = 1;
            return;
        }
        needLoadMap = 0;

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                orderMap.loadUrl("file:///android_asset/index.html");
                if (MAP_OPENED) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ShowYaMap();
                        }
                    }, 500);
                }
            }
        };
        // Needed because the bridge calls this off the UI thread, and WebView methods must run on
        // the thread that created the WebView.
        requireActivity().runOnUiThread(myRunnable);
    }

    /**
     * Writes the route figures from the page into the distance and duration labels, after the same
     * captions that ShowYaMapRoute resets them to.
     */
    void fillRouteData(String duration, String distance) {
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                TextView distanceView = getView().findViewById(R.id.map_route_distance);
                distanceView.setText("Расстояние: " + distance);
                TextView durationView = getView().findViewById(R.id.map_route_duration);
                durationView.setText("Время в пути: " + duration);
            }
        };
        // Marshalled to the UI thread for the same reason as in WebViewLoadMap: the bridge calls
        // this from a background thread.
        requireActivity().runOnUiThread(myRunnable);
    }

    /**
     * Confirmation dialog whose message says the action cannot be undone; only the positive button
     * sends the request, and the dialog can also be cancelled by tapping outside it.
     */
    void takeOrder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Взять заказ ?");
        builder.setMessage("Отменить действие будет невозможно");
        builder.setCancelable(true);


        builder.setPositiveButton(R.string.podtverdit,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        takeOrderRequest(getContext());
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton("Отмена",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Order of steps matters: mark active, append to ORDERS_ACTIVE, then remove this order from
     * ORDERS_FREE, wherever live updates have moved it since the card opened. Both lists are then
     * written as their toString() text.
     */
    void takeOrderSuccess() {
        currentOrder.status = FirstScreen.STATUS_ACTIVE;
        currentOrder.status_color = FirstScreen.STATUS_ACTIVE_COLOR;

        MainScreen.ORDERS_ACTIVE.add(currentOrder);

        // List.remove(Object) removes the first element equal to currentOrder, so it finds the
        // order even if its position has changed; if nothing matches, the list is unchanged.
        MainScreen.ORDERS_FREE.remove(currentOrder);

        try {
            // Each list is saved as a single writeUTF string of List.toString(). writeUTF throws
            // UTFDataFormatException above 65535 encoded bytes; any exception here is only logged.
            // openFileOutput in MODE_PRIVATE truncates an existing file, so ordersActive.dat is
            // overwritten too.
            getContext().deleteFile("ordersFree.dat");
            FileOutputStream fosFree = getContext().openFileOutput("ordersFree.dat", Context.MODE_PRIVATE);
            ObjectOutputStream oosFree = new ObjectOutputStream(fosFree);
            oosFree.writeUTF(MainScreen.ORDERS_FREE.toString());
            oosFree.close();

            FileOutputStream fosActive = getContext().openFileOutput("ordersActive.dat", Context.MODE_PRIVATE);
            ObjectOutputStream oosActive = new ObjectOutputStream(fosActive);
            oosActive.writeUTF(MainScreen.ORDERS_ACTIVE.toString());
            oosActive.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Refreshes whichever list adapters exist so both tabs show the move.
        if (OrdersFreeFragment.adapter != null)
            OrdersFreeFragment.adapter.notifyDataSetChanged();
        if (OrdersActiveFragment.adapter != null)
            OrdersActiveFragment.adapter.notifyDataSetChanged();

        // Position of the order just appended: if ORDERS_ACTIVE held three orders before, it is 3.
        // This value is passed to OrderActiveCard as POSITION.
        int newPositionOrder = MainScreen.ORDERS_ACTIVE.lastIndexOf(currentOrder);

        final Handler handler = new Handler();
        // A zero delay posts the swap to the main queue, so it runs after the current callback
        // returns. The swap removes this card by its tag, adds an OrderActiveCard under the same
        // ORDER_CARD tag into frgmCont, and keeps the navigation host and bottom navigation
        // hidden.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Fragment navHost = fragmentManager.findFragmentById(R.id.nav_host_fragment);
                Fragment orderCard = fragmentManager.findFragmentByTag("ORDER_CARD");
                if (orderCard != null) {
                    fragmentManager
                            .beginTransaction()
                            .remove(orderCard)
                            .commit();
                }

                Fragment fragment = new OrderActiveCard();
                Bundle bundle = new Bundle();
                bundle.putInt("POSITION", newPositionOrder);
                fragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(navHost);
                fragmentTransaction.add(R.id.frgmCont, fragment, "ORDER_CARD");
                fragmentTransaction.commit();


                BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
                navView.setVisibility(View.GONE);

            }
        }, 0);
    }


    /**
     * Posts the order_take request as form fields with the session token and the order id. It does
     * nothing unless the free-orders section is current.
     */
    void takeOrderRequest(Context context) {

        if (!FirstScreen.SELECTED_MENU_ITEM.equals("orders_free")) return;

        RequestQueue queue = Utils.getRequestQueue(context);

        final Map<String, String> params = new HashMap<String, String>();// Request parameters
        params.put("sender", "mobile_app_android");
        params.put("token", MainScreen.TOKEN_ID);
        params.put("method", "order_take");
        params.put("order_id", currentOrder.id);


        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://shop.example/apinternal/",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("ORDERS", response);
                        // The reply is JSON with a result field. "success" moves the order to the
                        // active list; "error" carries a text that is shown in a two-line
                        // snackbar. A wrongToken error also clears the token in memory and in
                        // settings, and starts FirstScreen.
                        try {
                            JSONObject jsonData = new JSONObject(response);
                            String result = jsonData.getString("result");
                            if (result.equals("success")) {
                                takeOrderSuccess();
                            } else if (result.equals("error")) {
                                try {
                                    String error = jsonData.getString("error");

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
                                    final Snackbar snackbar = Snackbar.make(getView(), error, Snackbar.LENGTH_SHORT);
                                    snackbar.setAction("Ок", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            snackbar.dismiss();
                                        }
                                    });
                                    TextView textTV = snackbar.getView().findViewById(R.id.snackbar_text);
                                    textTV.setLines(2);
                                    snackbar.show();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached after both parsed and unparsable replies, so the wait indicator
                        // is hidden for every response; the error listener does the same for
                        // network failures.
                        MainScreen.hideWait();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MainScreen.hideWait();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        // если нет сети
        if (!FirstScreen.hasConnection(getContext())) {
            // Records that the take was attempted without a connection, then shows a two-line
            // snackbar and hides the wait indicator.
            TAKE_ORDER_LATER = true;
            final Snackbar snackbar2 = Snackbar.make(getView(), "Проверьте соединение с интернетом", Snackbar.LENGTH_SHORT);
            snackbar2.setAction("Ок", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar2.dismiss();
                }
            });
            TextView textTV = snackbar2.getView().findViewById(R.id.snackbar_text);
            textTV.setLines(2);
            snackbar2.show();
            MainScreen.hideWait();
        }
        // The request is queued in both cases; Volley runs it in the background and calls the
        // listeners on the main thread.
        queue.add(postRequest);

    }

    /**
     * Creates and registers the connectivity receiver only when none is registered; because the
     * flag is static, a second card finds the first card's receiver in place. The receiver reloads
     * the map only when a connection is present and a reload is pending (needLoadMap == 1).
     */
    void regMyReceiver() {
        if (!FREECARD_NETWORK_RECEIVER_REGISTERED) {
            IntentFilter filter = new IntentFilter(BROADCAST_ACTION);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (BROADCAST_ACTION.equals(action)) {
                        if (FirstScreen.hasConnection(getActivity()) && (needLoadMap == 1)) {
                            WebViewLoadMap();
                        }
                    }
                }
            };
            // Registered on the context rather than on LocalBroadcastManager, because connectivity
            // changes are broadcast by the system.
            getContext().registerReceiver(receiver, filter);
            FREECARD_NETWORK_RECEIVER_REGISTERED = true;
        }
    }


}
