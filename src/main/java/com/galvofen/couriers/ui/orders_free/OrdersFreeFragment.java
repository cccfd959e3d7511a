/*
 * Shows the free orders held in MainScreen.ORDERS_FREE as a list and lets a swipe refresh it
 * through MainScreen.sendRequestOrders. Each onCreateView records the screen change in
 * MainScreen's back history and in FirstScreen's preferences, cancels notifications, and hides any
 * visible order card so the navigation host and bottom bar show again. Tapping a row swaps in a
 * new OrderFreeCard tagged ORDER_CARD that gets the row position, and hides the navigation host
 * and bottom bar. The static adapter and refresh layout are shared with static callers, so they
 * always point at the most recently created view.
 */
package com.galvofen.couriers.ui.orders_free;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.galvofen.couriers.FirstScreen;
import com.galvofen.couriers.MainScreen;
import com.galvofen.couriers.OrdersElement;
import com.galvofen.couriers.R;
import com.galvofen.couriers.RVAdapter;
import com.galvofen.couriers.ui.OrderFreeCard;

import org.json.JSONArray;

public class OrdersFreeFragment extends Fragment {

    private OrdersFreeViewModel ordersFreeViewModel;
    RecyclerView ordersList;
    /**
     * Static so that addTestOrder() and other static callers can reach the current adapter; every
     * onCreateView replaces it.
     */
    public static RVAdapter adapter;
    private TextView mCatTextView;
    public static SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Clears every notification this app has posted whenever the list is opened.
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        ordersFreeViewModel =
                new ViewModelProvider(this).get(OrdersFreeViewModel.class);
        
        View root = inflater.inflate(R.layout.fragment_orders_free, container, false);

        // Unless this view comes from a back press, the previous menu item is pushed onto the
        // history when it differs from the entry at SelectedMenuItemIndex. For example, history
        // ["orders_free"] at index 0 with previous item "orders_my" becomes
        // ["orders_free","orders_my"] at index 1. An empty history always gets the push.
        if (MainScreen.Backpressed != 1){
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
        // Reset so that the next creation records history again.
        MainScreen.Backpressed = 0;

        // Set only after the history step, so the history receives the item selected before this
        // screen.
        FirstScreen.SELECTED_MENU_ITEM = "orders_free";
        if (FirstScreen.mSettings != null) {
            // Persisted only once the settings object exists; apply writes in the background.
            SharedPreferences.Editor editor = FirstScreen.mSettings.edit();
            editor.putString("selectedMenuItem", FirstScreen.SELECTED_MENU_ITEM);
            editor.apply();
        }

        //Отображение количества заказов в меню
        BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        MainScreen.setBadge(0, "orders_free", navView);

        ordersList = root.findViewById(R.id.list_orders_free);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        ordersList.setLayoutManager(llm);
        // The adapter reads the shared MainScreen.ORDERS_FREE list directly, so changes to that
        // list appear after notifyDataSetChanged.
        adapter = new RVAdapter(MainScreen.ORDERS_FREE);
        ordersList.setAdapter(adapter);

        mSwipeRefreshLayout = root.findViewById(R.id.swipe_orders_free);
        mSwipeRefreshLayout.setOnRefreshListener(SwipeRefreshListener);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        adapter.setOnItemClickListener(new RVAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Fragment nav_host_fragment = fragmentManager.findFragmentById(R.id.nav_host_fragment);
                // An older card is removed first so that only one fragment carries the ORDER_CARD
                // tag.
                Fragment orderCard = fragmentManager.findFragmentByTag("ORDER_CARD");
                if (orderCard != null){
                    fragmentManager.beginTransaction().remove(orderCard).commit();
                }

                orderCard = new OrderFreeCard();
                Bundle args = new Bundle();
                // The tapped row index goes to the card as its POSITION argument.
                args.putInt("POSITION", position);
                orderCard.setArguments(args);
                        FragmentTransaction fragmentTransaction = fragmentManager .beginTransaction();
                // The navigation host is hidden rather than replaced, so this list fragment stays
                // alive under the card.
                fragmentTransaction.hide(nav_host_fragment);
                fragmentTransaction.add(R.id.frgmCont, orderCard, "ORDER_CARD");
                fragmentTransaction.commit();

                BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
                // Stays hidden until the next onCreateView makes it visible again.
                navView.setVisibility(View.GONE);
            }
        });


        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment nav_host_fragment = fragmentManager.findFragmentById(R.id.nav_host_fragment);
        Fragment orderCard = fragmentManager.findFragmentByTag("ORDER_CARD");
        if (orderCard != null && orderCard.isVisible()){ //если фрагмент существует и он отображается

            // Returning to the list with a card still showing: the card is hidden and the
            // navigation host is shown again if it was hidden.
            FragmentTransaction fragmentTransaction = fragmentManager .beginTransaction();
            fragmentTransaction.hide(orderCard);
            if (nav_host_fragment != null && !nav_host_fragment.isVisible()) {
                fragmentTransaction.show(nav_host_fragment);
            }
            fragmentTransaction.commit();
        }

        if (navView != null) {
            navView.setVisibility(View.VISIBLE);
        }

        // ShowYaMap is called again only while the orders map view is visible.
        if (MainScreen.viewOrdersMap.getVisibility() == View.VISIBLE) {
            MainScreen.ShowYaMap();
        }

        return root;
    }


    /**
     * Appends one fixed order to the shared list and refreshes the static adapter, so onCreateView
     * must have run first or adapter is null.
     */
    public static void addTestOrder(Context pContext) {
        MainScreen.ORDERS_FREE.add(new OrdersElement("12:41", "12.01.2021", "",  "2231"
                ,"Произведен","#0000AA","3000","Руб."
                ,"Основной","Основная"
                ,"Город, ул. Примерная, д. 1, под.1, этаж 1, кв. 1","Город, ул. Примерная, д. 1, под.1, этаж 1, кв. 1","Город, ул. Примерная, д. 1, под.1, этаж 1, кв. 1"
                ,"Безнал", "1"
                ,"0","Иван","+70000000000","", "", "", "12"
                , "", "", "2"
                , new JSONArray()));

        adapter.notifyDataSetChanged();
    }

    /**
     * Call after ORDERS_FREE changes so the list redraws.
     */
    public void Update(){
        adapter.notifyDataSetChanged();
    }

    /**
     * Emptying the shared list also empties every adapter bound to it.
     */
    private void clearData() {
        MainScreen.ORDERS_FREE.clear();
    }

    /**
     * Adds two fixed orders without notifying the adapter, so the caller must call Update
     * afterwards.
     */
    private void setInitialData(){

        MainScreen.ORDERS_FREE.add(new OrdersElement("12:33", "12.01.2021", "",  "112"
                ,"В производстве","#AA0000","1122","Руб."
                ,"Основной","Основная"
                ,"Город, ул. Примерная, д. 1, под.1, этаж 1, кв. 1","Город, ул. Примерная, д. 1, под.1, этаж 1, кв. 1","Город, ул. Примерная, д. 1, под.1, этаж 1, кв. 1"
                , "Безнал", "1"
                ,"0","Иван","+70000000000","", "", "", "13"
                , "", "", "2"
                , new JSONArray()));

        MainScreen.ORDERS_FREE.add(new OrdersElement("12:46", "12.01.2021", "",  "221"
                ,"Произведен","#00AA00","3322","Руб."
                ,"Основной","Основная"
                ,"Город, ул. Примерная, д. 1, под.1, этаж 1, кв. 1","Город, ул. Примерная, д. 1, под.1, этаж 1, кв. 1","Город, ул. Примерная, д. 1, под.1, этаж 1, кв. 1"
                , "Наличные", "1"
                ,"1","Иван","+70000000000","", "", "", "12"
                , "", "", "2"
                , new JSONArray()));
    }

    /**
     * Refresh only starts the request and the spinner; stopRefreshing turns the spinner off if it
     * is still on.
     */
    final SwipeRefreshLayout.OnRefreshListener SwipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        private final Runnable stopRefreshing = new Runnable() {
            @Override
            public void run() {
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        };

        @Override
        public void onRefresh() {

            mSwipeRefreshLayout.setRefreshing(true);

            // The request gets the activity's container view.
            MainScreen.sendRequestOrders(getActivity().findViewById(R.id.container));
        }
    };

}
