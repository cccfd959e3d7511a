/*
 * Shows one completed order as a card: onCreateView reads the order at the "POSITION" argument
 * from MainScreen.ORDERS_COMPLETED, fills text fields and a positions table built row by row, and
 * sets up a WebView that loads a local map page. Opening the map goes through ShowYaMap, which
 * waits for the page to finish loading. It then either draws a route through ShowYaMapRoute or
 * marks only the address and sets MAP_ORDER_WAITING until a location broadcast arrives. The page
 * reports route distance and duration, or asks for a reload, through JavaScriptInterface. onResume
 * registers a local location receiver and a connectivity receiver, and onPause unregisters both;
 * the connectivity receiver retries a map load that was deferred while offline.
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
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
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

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.galvofen.couriers.FirstScreen;
import com.galvofen.couriers.MainScreen;
import com.galvofen.couriers.MyFirebaseMessagingService;
import com.galvofen.couriers.OrdersElement;
import com.galvofen.couriers.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields below are shared by every instance, so the static map views always refer to
 * the card whose onCreateView ran most recently.
 */
public class OrderCompletedCard extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * The order being shown; it is assigned only when the completed list is non-empty, and the
     * click handlers read it later.
     */
    OrdersElement currentOrder;
    int position;
    public static LinearLayout viewOrderMapCompleted;
    public static WebView orderMapCompleted;
    /**
     * Set by onPageFinished; ShowYaMap polls it every 300 ms before touching the map page.
     */
    Boolean pageLoaded = false;
    /**
     * Set by onReceivedError; once true, ShowYaMap stops polling for the page to load.
     */
    Boolean pageLoadError = false;
    /**
     * Chooses the route shape: true routes through the office address, false goes straight from
     * the current location; restored from and saved to the "route_filial_switch" preference.
     */
    Boolean route_filial_switch = false;

    /**
     * True while the map shows only the address marker because no location was known; MyReceiver
     * calls ShowYaMap again only while this is set.
     */
    public static Boolean MAP_ORDER_WAITING = false;
    /**
     * True after the user opens the map overlay and false after its back button; WebViewLoadMap
     * reopens the map after a reload only while this is true.
     */
    public static Boolean MAP_OPENED = false;
    /**
     * Ensures that regMyReceiver registers a single connectivity receiver across all cards;
     * unregMyReceiver clears it so the next onResume registers again.
     */
    static Boolean ACTIVECARD_NETWORK_RECEIVER_REGISTERED = false;
    /**
     * 1 when WebViewLoadMap found no connection, telling the connectivity receiver to retry the
     * load once the network returns; 0 otherwise.
     */
    static int needLoadMap = 0;
    private static BroadcastReceiver receiver;
    /**
     * Attempt counter for the location wait in ShowYaMap; it is reset to 1 whenever that wait
     * ends.
     */
    public int AmountTry = 1;

    public OrderCompletedCard() {}

    /**
     * The two strings are stored under the param keys and copied back in onCreate; the "POSITION"
     * value that onCreateView reads is not set here.
     */
    public static OrderCompletedCard newInstance(String param1, String param2) {
        OrderCompletedCard fragment = new OrderCompletedCard();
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
        // Must be set before onCreateView, which compares this value against the back-navigation
        // history.
        FirstScreen.SELECTED_MENU_ITEM = "orders_completed";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // добавляем текущий Fragment в список возврата по кнопке Back
        if (MainScreen.Backpressed != 1) {
            // The screen is added only when the entry at SelectedMenuItemIndex is a different
            // screen, so reopening the card does not stack duplicates; an empty history always
            // gets the entry. Nothing is recorded while Backpressed is 1.
            if (MainScreen.SelectedMenuItemForBack.size() > 0) {
                if (!MainScreen.SelectedMenuItemForBack.get(MainScreen.SelectedMenuItemIndex).equals(FirstScreen.SELECTED_MENU_ITEM)) {
                    MainScreen.SelectedMenuItemIndex++;
                    MainScreen.SelectedMenuItemForBack.add(FirstScreen.SELECTED_MENU_ITEM);
                }
            } else {
                MainScreen.SelectedMenuItemIndex++;
                MainScreen.SelectedMenuItemForBack.add(FirstScreen.SELECTED_MENU_ITEM);
            }
        }

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.order_completed_card, container, false);
        Bundle mArgs = getArguments();
        if (mArgs != null) {
            // Bundle.getInt returns 0 when the key is absent, so a missing position shows the
            // first order; the size check below covers only an empty list, and a position at or
            // past its end makes get throw.
            position = mArgs.getInt("POSITION");
                if (MainScreen.ORDERS_COMPLETED.size() > 0) {

                    currentOrder = MainScreen.ORDERS_COMPLETED.get(position);

                    ((TextView)view.findViewById(R.id.order_time_a)).setText(currentOrder.time);
                    ((TextView)view.findViewById(R.id.order_date_a)).setText(currentOrder.date);
                    ((TextView)view.findViewById(R.id.order_number_a)).setText(currentOrder.number);
                    TextView predzakaz = view.findViewById(R.id.order_predzakaz_a);
                    // Only the value "1" reveals the label; any other value keeps the visibility
                    // set in the layout.
                    if (currentOrder.predzakaz.equals("1")) predzakaz.setVisibility(View.VISIBLE);

                    LinearLayout order_status_icon = view.findViewById(R.id.order_status_icon_a);
                    // Above LOLLIPOP the color tints the existing background shape; older versions
                    // replace the background with a flat color. status_color must be a string
                    // Color.parseColor accepts, such as "#RRGGBB", or it throws.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
                        order_status_icon.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(currentOrder.status_color)));
                    } else {
                        order_status_icon.setBackgroundColor(Color.parseColor(currentOrder.status_color));
                    }
                    ((TextView)view.findViewById(R.id.order_status_a)).setText(currentOrder.status);
                    ((TextView)view.findViewById(R.id.order_point_sale_a)).setText(currentOrder.filial + " - " + currentOrder.point_sale);
                    TextView order_adress_a = view.findViewById(R.id.order_adress_a);
                    order_adress_a.setText(currentOrder.adress);
                    // An empty address hides the line entirely, so no blank row is left in the
                    // card.
                    if(currentOrder.adress.equals("")) {
                        order_adress_a.setVisibility(View.GONE);
                    } else {
                        order_adress_a.setVisibility(View.VISIBLE);
                    }
                    ((TextView)view.findViewById(R.id.order_price_a)).setText(currentOrder.total);
                    TextView order_valuta_text = view.findViewById(R.id.order_valuta_a);
                    String valuta = currentOrder.valuta;
                    // The currency text "Руб." is shown as the ruble sign; any other currency text
                    // is shown unchanged.
                    order_valuta_text.setText(currentOrder.valuta.equals("Руб.") ? "₽" : valuta);
                    ((TextView)view.findViewById(R.id.order_client_name_a)).setText(currentOrder.client_name);
                    ImageButton callButton = view.findViewById(R.id.order_client_call_a);
                    // With no phone the call button is hidden and gets no listener.
                    if (currentOrder.client_phone.equals("")) {
                        callButton.setVisibility(View.GONE);
                    } else {
                        callButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // ACTION_DIAL only opens the dialer with the number filled in, so
                                // the user still confirms the call and no call permission is
                                // needed.
                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                callIntent.setData(Uri.parse("tel:" + currentOrder.client_phone));
                                startActivity(callIntent);
                            }
                        });
                    }
                    ((TextView)view.findViewById(R.id.order_paytype_a)).setText(currentOrder.paytype);
                    TextView order_sdacha_a = view.findViewById(R.id.order_sdacha_a);
                    TextView order_change_a = view.findViewById(R.id.order_change_a);
                    TextView order_bond_a = view.findViewById(R.id.order_bond_a);
                    // Empty or "0" change hides the label, the amount and the bond together; the
                    // bond appears in parentheses only when there is change and the bond is
                    // neither empty nor "0". Example: change "500" and bond "1500" display "500"
                    // and "(1500)".
                    if (currentOrder.change.equals("") || currentOrder.change.equals("0")) {
                        order_sdacha_a.setVisibility(View.GONE);
                        order_change_a.setVisibility(View.GONE);
                        order_bond_a.setVisibility(View.GONE);
                    } else {
                        order_sdacha_a.setVisibility(View.VISIBLE);
                        order_change_a.setVisibility(View.VISIBLE);
                        order_change_a.setText(currentOrder.change);
                        if (currentOrder.bond.equals("") || currentOrder.bond.equals("0")) {
                            order_bond_a.setVisibility(View.GONE);
                        } else {
                            order_bond_a.setText("("+ currentOrder.bond + ")");
                            order_bond_a.setVisibility(View.VISIBLE);
                        }
                    }
                    TextView order_comment_a = view.findViewById(R.id.order_comment_a);
                    if (currentOrder.note.equals("")) {
                        order_comment_a.setVisibility(View.GONE);
                    } else {
                        order_comment_a.setText(currentOrder.note);
                        order_comment_a.setVisibility(View.VISIBLE);
                    }

                    Context context = view.getContext();
                    float scale = getResources().getDisplayMetrics().density;
                    // Converts 5 dp to pixels with rounding: at density 2.0 this is 5*2+0.5 =
                    // 10.5, which truncates to 10 px; at density 1.5 it gives 8 px.
                    int dpAsPixels = (int) (5 * scale + 0.5f);

                    TableLayout order_positions_table_a = view.findViewById(R.id.order_positions_table_a);

                    try {
                        // Each JSON object in Positions becomes one row with name, quantity and
                        // price columns; a JSONException, for example from a missing key, ends the
                        // loop and keeps the rows already added.
                        for (int i = 0; i < currentOrder.Positions.length(); i++) {
                            TableRow tr = new TableRow(context);
                            tr.setLayoutParams(new TableRow.LayoutParams(
                                    TableRow.LayoutParams.MATCH_PARENT,
                                    TableRow.LayoutParams.WRAP_CONTENT, 10f));
                            tr.setPadding(0, 0, 0, 0);
                            // This call overrides the previous one, leaving right padding of 2×5
                            // dp and bottom padding of 5 dp (20 px and 10 px at density 2.0).
                            tr.setPadding(0, 0, dpAsPixels * 2, dpAsPixels);

                            TextView textTovar = new TextView(context);
                            // A width of 0 with weights 6, 2 and 2 splits the row width 60/20/20
                            // between the name, quantity and price columns.
                            textTovar.setLayoutParams(new TableRow.LayoutParams(
                                    0,
                                    TableRow.LayoutParams.MATCH_PARENT,
                                    6f));
                            textTovar.setWidth(6000);
                            textTovar.setTextSize(16);
                            textTovar.setText("" + currentOrder.Positions.getJSONObject(i).getString("product_name"));
                            textTovar.setGravity(Gravity.START);
                            tr.addView(textTovar);

                            TextView kolColumn = new TextView(context);
                            kolColumn.setLayoutParams(new TableRow.LayoutParams(
                                    0,
                                    TableRow.LayoutParams.MATCH_PARENT,
                                    2f));
                            kolColumn.setWidth(2000);
                            kolColumn.setTextSize(16);
                            kolColumn.setText("" + currentOrder.Positions.getJSONObject(i).getString("product_kol"));
                            kolColumn.setGravity(Gravity.CENTER_HORIZONTAL);
                            tr.addView(kolColumn);

                            TextView priceColumn = new TextView(context);
                            priceColumn.setLayoutParams(new TableRow.LayoutParams(
                                    0,
                                    TableRow.LayoutParams.MATCH_PARENT,
                                    2f));
                            priceColumn.setWidth(2000);
                            priceColumn.setTextSize(16);
                            priceColumn.setText("" + currentOrder.Positions.getJSONObject(i).getString("product_price"));
                            priceColumn.setGravity(Gravity.END);
                            tr.addView(priceColumn);

                            order_positions_table_a.addView(tr);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Kept in static fields so that the map callbacks and the other methods here
                    // reach the map views of the most recently built card.
                    viewOrderMapCompleted = view.findViewById(R.id.viewOrderMapActive);
                    orderMapCompleted = view.findViewById(R.id.orderMapActive);
                    WebSettings webSettings = orderMapCompleted.getSettings();
                    // JavaScript must be on because the page's setRoute and setPointOnMap
                    // functions are called from Java, and the page calls back through
                    // AndroidFunction.
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setDomStorageEnabled(true);
                    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                    webSettings.setLoadWithOverviewMode(true);
                    webSettings.setGeolocationEnabled(true);
                    webSettings.setUseWideViewPort(true);
                    webSettings.setDefaultTextEncodingName("utf-8");

                    // A single dialog is created here and reused for every load error of this
                    // WebView.
                    final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();

                    orderMapCompleted.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                            // Returning true cancels every navigation the page starts, so the
                            // WebView stays on the local map page.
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
                            // Setting this flag stops ShowYaMap's 300 ms polling; the error
                            // description is shown both as a toast and in the reused dialog.
                            pageLoadError = true;
                            view.goBack();
                            Toast.makeText(getActivity(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
                            alertDialog.setTitle("Error");
                            alertDialog.setMessage(description);
                            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            });
                            alertDialog.show();
                        }
                    });
                    // The page sees this object as window.AndroidFunction; only methods annotated
                    // with @JavascriptInterface are callable from the page.
                    orderMapCompleted.addJavascriptInterface(new JavaScriptInterface(getContext()), "AndroidFunction");
                    // Loaded when the view is created so the page is usually ready by the time the
                    // user opens the map.
                    orderMapCompleted.loadUrl("file:///android_asset/index.html");

                    Button buttonMapBack = view.findViewById(R.id.mapButtonBack);
                    buttonMapBack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing MAP_OPENED keeps a later reconnect reload in WebViewLoadMap
                            // from reopening the overlay.
                            MAP_OPENED = false;
                            viewOrderMapCompleted.setVisibility(View.GONE);
                        }
                    });

                    LinearLayout layoutOrderMap = view.findViewById(R.id.layout_order_map_a);
                    layoutOrderMap.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Set before ShowYaMap so that a reload triggered during the wait also
                            // reopens the map.
                            MAP_OPENED = true;
                            ShowYaMap();
                        }
                    });

                    LinearLayout layoutOrderNavi = view.findViewById(R.id.layout_order_navi_a);
                    layoutOrderNavi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // appendQueryParameter URL-encodes the address, so spaces and commas
                            // in it are passed safely as the search text.
                            Uri navigationUri = Uri.parse("yandexnavi://map_search").buildUpon()
                                    .appendQueryParameter("text", currentOrder.adress_for_map)
                                    .build();
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, navigationUri);
                            mapIntent.setPackage("ru.yandex.yandexnavi");
                            // When no app handles the navigator link, the store listing opens
                            // instead, and the web listing is used if no app accepts the market:
                            // scheme either.
                            boolean resolved =  getActivity().getPackageManager().queryIntentActivities(mapIntent, 0).size() > 0;
                            if (resolved) {
                                startActivity(mapIntent);
                            } else {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=ru.yandex.yandexnavi")));
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.yandex.yandexnavi")));
                                }
                            }
                        }
                    });
                }

                // кнопка возврата в основной фрагмент (список ордеров)
                Button buttonBack = view.findViewById(R.id.buttonBack);
                // This listener is attached even when the order list is empty. It shows the
                // navigation host if it is hidden, hides the fragment tagged "ORDER_CARD", and
                // restores the bottom bar and the orders map that onCreateView hid.
                buttonBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Fragment navHost = fragmentManager.findFragmentById(R.id.nav_host_fragment);
                        Fragment orderCard = fragmentManager.findFragmentByTag("ORDER_CARD");
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        if (navHost != null && !navHost.isVisible()) transaction.show(navHost);
                        if (orderCard != null) transaction.hide(orderCard);
                        transaction.commit();
                        BottomNavigationView bottomBar = getActivity().findViewById(R.id.nav_view);
                        bottomBar.setVisibility(View.VISIBLE);
                        MainScreen.layout_orders_map.setVisibility(View.VISIBLE);
                    }
                });
            }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Screen height in dp; for example, 1024 px at density 2.0 is 512 dp and gets the compact
        // sizes below, while 1280 px is 640 dp and keeps the layout sizes.
        double dpHeight = metrics.heightPixels / metrics.density;
        if (dpHeight < 600) {
            // переводим dp в пиксели
            final float scale = getContext().getResources().getDisplayMetrics().density;
            // At density 2.0, 40 dp becomes 80 px and 55 dp becomes 110 px.
            int pixels_40 = (int) (40 * scale + 0.5f);
            int pixels_55 = (int) (55 * scale + 0.5f);

            // получаем указатель на слои в layout
            LinearLayout linearLayout_MapTopButtons = view.findViewById(R.id.linearLayout_MapTopButtons);
            LinearLayout linearLayout_navi = view.findViewById(R.id.linearLayout_order_mapnavi_a);
            LinearLayout linearLayout_TopButtons = view.findViewById(R.id.linearLayout_TopButtons);

            // устанавливаем высоту для панели кнопок
            linearLayout_MapTopButtons.getLayoutParams().height = pixels_40;
            linearLayout_TopButtons.getLayoutParams().height = pixels_40;

            // устанавливаем высоту для панели маршрута
            linearLayout_navi.getLayoutParams().height = pixels_55;

            // уменьшаем размер всего текста на этой панели
            TextView order_adress_text = view.findViewById(R.id.order_adress_a);
            order_adress_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            TextView buttonBack = view.findViewById(R.id.buttonBack);
            buttonBack.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            TextView buttonComplete = view.findViewById(R.id.buttonComplete);
            buttonComplete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            TextView mapButtonBack = view.findViewById(R.id.mapButtonBack);
            mapButtonBack.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }

        // переключатель на кнопке роутинга "Офис - заказ" или "Текущее положение - заказ"
        Switch route_filial_switch_button = view.findViewById(R.id.map_route_filial_switch);
        // Without FirstScreen.mSettings the field keeps its default false, which routes from the
        // current location.
        if (FirstScreen.mSettings != null) route_filial_switch = FirstScreen.mSettings.getBoolean("route_filial_switch", false);
        // The saved state is applied before the listener is attached, so restoring it does not
        // save the preference again or call ShowYaMapRoute.
        if (route_filial_switch) {
            route_filial_switch_button.setChecked(true);
        } else {
            route_filial_switch_button.setChecked(false);
        }
        route_filial_switch_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply writes the preference asynchronously; the field is updated first so the
                // route drawn below uses the new choice.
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
                // ShowYaMapRoute reads MyFirebaseMessagingService.MyLocation without a check of
                // its own, so redrawing here expects a known location.
                ShowYaMapRoute();
            }
        });

        // The orders map stays hidden while the card is shown; the card's back button makes it
        // visible again.
        MainScreen.layout_orders_map.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        // Registration here is paired with the unregistration in onPause, so both receivers act
        // only while the card is resumed.
        registerReceiver(getContext(), getActivity());
        regMyReceiver();
        super.onResume();
    }

    @Override
    public void onPause() {
        unregisterReceiver(getContext());
        unregMyReceiver(getContext());
        super.onPause();
    }

    /**
     * Static because the connectivity receiver is shared; clearing the flag first lets the next
     * regMyReceiver register a new receiver.
     */
    public static void unregMyReceiver(Context context) {
        ACTIVECARD_NETWORK_RECEIVER_REGISTERED = false;
        context.unregisterReceiver(receiver);
    }

    void ShowYaMap() {
        // While there is no location and AmountTry is below 1, the map check is retried after 500
        // ms and the attempt is counted; any other case ends the wait and resets the counter.
        if (MyFirebaseMessagingService.MyLocation == null && AmountTry < 1) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                public void run() {
                    ShowYaMap();
                }
            }, 500);
            AmountTry++;
        }
        else {
            AmountTry = 1;
            // Nothing is shown until the page has loaded. With a location the route is drawn;
            // without one, only the address is marked, the route switch and duration are hidden,
            // and MAP_ORDER_WAITING lets MyReceiver redraw once a location arrives.
            if (pageLoaded) {
                viewOrderMapCompleted.setVisibility(View.VISIBLE);
                if (MyFirebaseMessagingService.MyLocation != null) {
                    ShowYaMapRoute();
                    MAP_ORDER_WAITING = false;
                } else {
                    // JSONObject.quote wraps the address in double quotes and escapes it, so it
                    // arrives in the page as one JavaScript string literal.
                    orderMapCompleted.evaluateJavascript("setPointOnMap(" + JSONObject.quote(currentOrder.adress_for_map) + ")", null);
                    ((Switch) getView().findViewById(R.id.map_route_filial_switch)).setVisibility(View.INVISIBLE);
                    TextView map_route_distance = getView().findViewById(R.id.map_route_distance);
                    map_route_distance.setGravity(Gravity.CENTER_HORIZONTAL);
                    map_route_distance.setText("Нет геолокации, ожидаю геолокацию");
                    TextView map_route_duration = getView().findViewById(R.id.map_route_duration);
                    map_route_duration.setVisibility(View.INVISIBLE);
                    MAP_ORDER_WAITING = true;
                }
            } else {
                // Polls every 300 ms until onPageFinished sets pageLoaded, and stops as soon as a
                // load error has been recorded.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        if (!pageLoadError) ShowYaMap();
                    }
                }, 300);
            }
        }
    }

    void ShowYaMapRoute() {
        // Both calls pass the current position as one "lat, lng" string in single quotes. The
        // office route sends [position, office address, order address]; the other sends [position,
        // order address]. Example: latitude 55.75 and longitude 37.61 give setRoute(['55.75,
        // 37.61', "order address"]).
        if (route_filial_switch) orderMapCompleted.evaluateJavascript("setRoute(['" + MyFirebaseMessagingService.MyLocation.getLatitude() + ", " + MyFirebaseMessagingService.MyLocation.getLongitude() + "'," + " " + JSONObject.quote(currentOrder.adress_filial) + ", " + JSONObject.quote(currentOrder.adress_for_map) + "])", null); // route by office
        else orderMapCompleted.loadUrl("javascript:setRoute(['" + MyFirebaseMessagingService.MyLocation.getLatitude() + ", " + MyFirebaseMessagingService.MyLocation.getLongitude() + "'," + " " + JSONObject.quote(currentOrder.adress_for_map) + "])"); // route by MyLocation
        ((Switch) getView().findViewById(R.id.map_route_filial_switch)).setVisibility(View.VISIBLE);
        TextView map_route_distance = getView().findViewById(R.id.map_route_distance);
        map_route_distance.setGravity(Gravity.START);
        // The labels are reset to their bare prefixes here; fillRouteData appends the values once
        // the page reports the finished route.
        map_route_distance.setText("Расстояние: ");
        TextView map_route_duration = getView().findViewById(R.id.map_route_duration);
        map_route_duration.setVisibility(View.VISIBLE);
        map_route_duration.setText("Время в пути: ");
        MAP_ORDER_WAITING = false;
    }

    // реализация интерфейса для передачи данных ЯваСкрипт <-> Ява
    public class JavaScriptInterface {
        /**
         * Holds the context given in onCreateView; showToast uses it to show messages.
         */
        Context mContext;
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface public void testT (String result) {

        }

        /**
         * WebView calls these methods on its own background thread, which is why fillRouteData and
         * WebViewLoadMap hand their view work to the UI thread.
         */
        @JavascriptInterface
        public void finishLoadRoute(String duration_out, String distance_out) {
            fillRouteData(duration_out, distance_out);
        }

        @JavascriptInterface
        public void webViewLoadMap() {
            WebViewLoadMap();
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offline, the method only records needLoadMap so that the connectivity receiver calls it
     * again later. Online, it reloads the local page on the UI thread and, if the map overlay is
     * open, calls ShowYaMap after 500 ms to show the map again.
     */
    void WebViewLoadMap() {
        if (!FirstScreen.hasConnection(getContext())) {
            needLoadMap = 1;
        } else {
            needLoadMap = 0;
            Runnable myRunnable = new Runnable() {
                public void run() {
                    // загрузка локального файла из папки assets
                    orderMapCompleted.loadUrl("file:///android_asset/index.html");
                    if (MAP_OPENED) {
                        Handler ya_map_handler = new Handler();
                        ya_map_handler.postDelayed(new Runnable() {
                            public void run() {
                                ShowYaMap();
                            }
                        }, 500);
                    }
                }
            };
            // requireActivity throws IllegalStateException if the fragment is no longer attached
            // when the page or the network receiver calls in.
            requireActivity().runOnUiThread(myRunnable);
        }
    }

    /**
     * Called from the page through finishLoadRoute; for example, a distance of "12 km" is shown as
     * "Расстояние: 12 km" next to the duration label.
     */
    void fillRouteData(String duration_out, String distance_out) {
        Runnable myRunnable = new Runnable() {
            public void run() {
                ((TextView) getView().findViewById(R.id.map_route_distance)).setText("Расстояние: " + distance_out);
                ((TextView) getView().findViewById(R.id.map_route_duration)).setText("Время в пути: " + duration_out);
            }
        };
        requireActivity().runOnUiThread(myRunnable);
    }

    /**
     * Handles the local broadcast "com.galvofen.couriers.broadcast"; a location extra redraws the
     * map only while the card is still waiting for a location, and other broadcasts are ignored.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra("com.galvofen.couriers.location");
            if (location != null && MAP_ORDER_WAITING) {
                ShowYaMap();
            }
        }
    }

    /**
     * The positive button only shows MainScreen's wait indicator and closes the dialog; the dialog
     * can also be dismissed with back or an outside tap, just like the negative button.
     */
    public void completeOrder() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle("Заказ доставлен ?");
        dialog.setMessage("Отменить действие будет невозможно");
        dialog.setCancelable(true);
        dialog.setPositiveButton(R.string.podtverdit,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // логика на кнопку "подтвердить" - показываем ожидание и закрываем диалог
                        MainScreen.showWait();
                        dialog.dismiss();
                    }
                });
        dialog.setNegativeButton("Отмена",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // логика на кнопку "отмена" - закрываем диалог
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * Each card creates its own MyReceiver on first registration, so broadcasts reach the card
     * that registered it.
     */
    MyReceiver myReceiver;
    /**
     * Stored on each onResume by registerReceiver.
     */
    public Activity mActivity;

    /**
     * The receiver is created once and reused, so the unregisterReceiver call in onPause removes
     * exactly the instance registered here.
     */
    public void registerReceiver(Context context, Activity mActivity) {
        this.mActivity = mActivity;
        if (myReceiver == null) {
            myReceiver = new MyReceiver();
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(
                myReceiver,
                new IntentFilter("com.galvofen.couriers.broadcast"));
    }

    public void unregisterReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(myReceiver);
    }

    /**
     * The system broadcast sent when network connectivity changes.
     */
    final String BROADCAST_ACTION = ConnectivityManager.CONNECTIVITY_ACTION;

    /**
     * The flag is static, so the first card to resume registers the receiver; it captures that
     * card, so network changes call that card's WebViewLoadMap, and only while a load is pending
     * and a connection is present.
     */
    void regMyReceiver() {
        if (!ACTIVECARD_NETWORK_RECEIVER_REGISTERED) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (BROADCAST_ACTION.equals(intent.getAction()) && FirstScreen.hasConnection(getActivity()) && needLoadMap == 1) {
                        WebViewLoadMap();
                    }
                }
            };
            // Registered with the context, not LocalBroadcastManager, because connectivity changes
            // come from the system rather than from the app.
            getContext().registerReceiver(receiver, intentFilter);
            ACTIVECARD_NETWORK_RECEIVER_REGISTERED = true;
        }
    }

}
