/*
 * Shows the courier's active orders as a swipe-to-refresh list and opens a detail card when an
 * order is tapped. onCreateView first records the screen being left on MainScreen's back stack and
 * saves this screen as the selected menu item. It then binds a new RVAdapter to the shared
 * MainScreen.ORDERS_ACTIVE list and hides any card left open. The adapter and spinner sit in
 * static fields that each onCreateView replaces, so code outside the fragment can reach them, and
 * Update redraws the list from that adapter.
 */
package com.galvofen.couriers.ui.orders_active;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.galvofen.couriers.R;
import com.galvofen.couriers.RVAdapter;
import com.galvofen.couriers.ui.OrderActiveCard;

public class OrdersActiveFragment extends Fragment {

    private OrdersActiveViewModel ordersActiveViewModel;

    RecyclerView ordersList;

    /**
     * Static and reassigned on every onCreateView, so it refers to the adapter of the most
     * recently created view.
     */
    public static RVAdapter adapter;

    public static SwipeRefreshLayout mSwipeRefreshLayout;

    final SwipeRefreshLayout.OnRefreshListener SwipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        private final Runnable stopRefreshing = new Runnable() {
            @Override
            public void run() {
                if(mSwipeRefreshLayout.isRefreshing())
                    mSwipeRefreshLayout.setRefreshing(false);
            }
        };

        @Override
        public void onRefresh() {
            // Shows the spinner, then asks MainScreen to reload the orders, passing the activity's
            // container view.
            mSwipeRefreshLayout.setRefreshing(true);
            MainScreen.sendRequestOrders(getActivity().findViewById(R.id.container));
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted as soon as the list is opened.
        notificationManager.cancelAll();

        ordersActiveViewModel =
                new ViewModelProvider(this).get(OrdersActiveViewModel.class);
        View root = inflater.inflate(R.layout.fragment_orders_active, container, false);

        // Remember the previous menu item for back navigation unless we arrived here via back press
        if(MainScreen.Backpressed != 1) {
            // The check reads SELECTED_MENU_ITEM before it is overwritten below, so it still names
            // the screen being left. An entry is pushed only when that differs from the entry at
            // the current index. Example: with stack [orders_completed] at index 0, leaving
            // orders_completed pushes nothing, while leaving another item pushes it and moves the
            // index to 1.
            if(MainScreen.SelectedMenuItemForBack.size() > 0) {
                if(!MainScreen.SelectedMenuItemForBack.get(MainScreen.SelectedMenuItemIndex).equals(FirstScreen.SELECTED_MENU_ITEM)) {
                    MainScreen.SelectedMenuItemIndex++;
                    MainScreen.SelectedMenuItemForBack.add(FirstScreen.SELECTED_MENU_ITEM);
                }
            } else {
                // An empty stack takes the first entry without any comparison.
                MainScreen.SelectedMenuItemIndex++;
                MainScreen.SelectedMenuItemForBack.add(FirstScreen.SELECTED_MENU_ITEM);
            }
        }
        // Reset so that the next screen change is recorded again unless it also comes from a back
        // press.
        MainScreen.Backpressed = 0;

        // Saved under selectedMenuItem with apply, which writes in the background; the write is
        // skipped while mSettings is still null.
        FirstScreen.SELECTED_MENU_ITEM = "orders_active";
        if(FirstScreen.mSettings != null) {
            SharedPreferences.Editor editor = FirstScreen.mSettings.edit();
            editor.putString("selectedMenuItem", FirstScreen.SELECTED_MENU_ITEM);
            editor.apply();
        }

        BottomNavigationView bottomNav = getActivity().findViewById(R.id.nav_view);
        // Calls setBadge with zero for this screen's item on the bottom navigation.
        MainScreen.setBadge(0, "orders_active", bottomNav);


        ordersList = root.findViewById(R.id.list_orders_active);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        ordersList.setLayoutManager(llm);
        // The adapter wraps the shared MainScreen.ORDERS_ACTIVE list itself, so calling Update
        // after that list changes redraws the rows.
        adapter = new RVAdapter(MainScreen.ORDERS_ACTIVE);
        ordersList.setAdapter(adapter);

        mSwipeRefreshLayout = root.findViewById(R.id.swipe_orders_active);
        mSwipeRefreshLayout.setOnRefreshListener(SwipeRefreshListener);
        mSwipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        adapter.setOnItemClickListener(new RVAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {

                FragmentManager fm = getActivity().getSupportFragmentManager();
                Fragment navHost = fm.findFragmentById(R.id.nav_host_fragment);
                Fragment fragmentCard = fm.findFragmentByTag("ORDER_CARD");

                // Any earlier card is removed in its own transaction, so only the new one carries
                // the ORDER_CARD tag.
                if (fragmentCard != null) {
                    fm.beginTransaction().remove(fragmentCard).commit();
                }

                Fragment fragment = new OrderActiveCard();
                Bundle bundle = new Bundle();
                // The tapped row's adapter position is the card's only argument, stored under
                // POSITION.
                bundle.putInt("POSITION",position);
                fragment.setArguments(bundle);

                FragmentTransaction transaction = fm.beginTransaction();
                // The card is added over frgmCont, and the nav host and bottom menu are only
                // hidden, not removed.
                transaction.hide(navHost);
                transaction.add(R.id.frgmCont, fragment, "ORDER_CARD");
                transaction.commit();

                BottomNavigationView menu = getActivity().findViewById(R.id.nav_view);
                menu.setVisibility(View.GONE);
            }
        });

        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment navHost = fm.findFragmentById(R.id.nav_host_fragment);
        Fragment fragmentCard = fm.findFragmentByTag("ORDER_CARD");

        // If this view is recreated while a card is still showing, the card is hidden and the nav
        // host is shown again so the list is not left covered.
        if (fragmentCard != null) {
            if(fragmentCard.isVisible()) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.hide(fragmentCard);
                if(navHost != null && !navHost.isVisible()) transaction.show(navHost);
                transaction.commit();
            }
        }

        // Undoes the menu hiding done by a card tap.
        if(bottomNav != null) bottomNav.setVisibility(View.VISIBLE);
        // ShowYaMap is called only when MainScreen's map view is already visible.
        if(MainScreen.viewOrdersMap.getVisibility() == View.VISIBLE) MainScreen.ShowYaMap();

        return root;
    }

    public void Update() {
        // Uses the static adapter, so onCreateView must have run at least once.
        adapter.notifyDataSetChanged();
    }

    private void clearData() {
        // Empties the shared list the adapter shows; the adapter is not notified here.
        MainScreen.ORDERS_ACTIVE.clear();
    }
}
