/*
 * Binds an RVAdapter over four orders in a plain activity and checks each card against one row of
 * the cases table. Orders come from order(id), a fixed template with only the fields under test
 * changed. day(offset) gives dates relative to the current day, so the today, yesterday and
 * tomorrow labels hold on any day the tests run.
 */
package com.galvofen.couriers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The h1200dp height lets all four cards be laid out; findViewHolderForAdapterPosition returns
 * null for an item that is not laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RVAdapterTest {

    /** Each card of a list shows the order's fields by the adapter's rules. */
    @Test
    public void cardShowsOrderFields() {
        // Only "Руб." turns into ₽, while "руб" and "USD" pass through unchanged, and a date
        // outside yesterday to tomorrow is shown as written.
        String[][] cases = {
            // date, valuta, adress, predzakaz, status colour -> date label, valuta shown
            {day(0), "Руб.", "ул. Гагарина, 15", "1", "#2E7D32", "Сегодня", "₽"},
            {day(-1), "USD", "", "0", "#1565C0", "Вчера", "USD"},
            {day(1), "Руб.", "ул. Арбат, 20", "0", "#616161", "Завтра", "₽"},
            {"01.01.2020", "руб", "ул. Садовая, 3", "1", "#C62828", "01.01.2020", "руб"},
        };
        List<OrdersElement> orders = new ArrayList<>();
        for (String[] c : cases) {
            // Ids run from 1 to 4 by the list size, and the number equals the id, which the card's
            // number text is checked against.
            OrdersElement order = order(String.valueOf(orders.size() + 1));
            order.date = c[0];
            order.valuta = c[1];
            order.adress = c[2];
            order.predzakaz = c[3];
            order.status_color = c[4];
            orders.add(order);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.mActivity = activity;
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RVAdapter(orders));
        activity.setContentView(list);
        // Idling the main looper runs the layout pass that binds the cards.
        shadowOf(Looper.getMainLooper()).idle();

        for (int i = 0; i < cases.length; i++) {
            View card = list.findViewHolderForAdapterPosition(i).itemView;
            String[] c = cases[i];
            assertEquals(c[5], text(card, R.id.order_date));
            assertEquals(c[6], text(card, R.id.order_valuta));
            // The fields shared by all cases come from the template: time, number, price, status,
            // point of sale shown as "place - kitchen", pay type; only the number and address
            // differ between cards.
            assertEquals("12:00|" + (i + 1) + "|890|Новый|Центральный - Кухня 1|Наличные|" + c[2],
                    String.join("|", text(card, R.id.order_time), text(card, R.id.order_number),
                            text(card, R.id.order_price), text(card, R.id.order_status),
                            text(card, R.id.order_point_sale), text(card, R.id.order_paytype),
                            text(card, R.id.order_adress)));
            // An empty address hides its row, and a predzakaz of "1" shows the pre-order mark.
            assertEquals(c[2].isEmpty() ? View.GONE : View.VISIBLE, card.findViewById(R.id.order_adress).getVisibility());
            assertEquals(c[3].equals("1") ? View.VISIBLE : View.GONE, card.findViewById(R.id.order_predzakaz).getVisibility());
            // The status icon's background tint must be the parsed status colour.
            assertEquals(Color.parseColor(c[4]),
                    card.findViewById(R.id.order_status_icon).getBackgroundTintList().getDefaultColor());
        }
    }

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        // dd.MM.yyyy in the default time zone, the same pattern as the fixed date case.
        return new SimpleDateFormat("dd.MM.yyyy").format(calendar.getTime());
    }

    /** An order with its number equal to its id; tests change the fields they look at. */
    static OrdersElement order(String id) {
        // The coordinates and map address here are what MainScreenTest expects in the map points
        // of an order whose fields are left unchanged.
        return new OrdersElement("12:00", day(0), "1765962000", id, "Новый", "#2E7D32", "890", "Руб.",
                "Центральный", "Кухня 1", "ул. Гагарина, 15", "Москва, ул. Гагарина, 15", "ул. Ленина, 1",
                "Наличные", id, "0", "Мария", "+79001112233", "0", "", "", "1", "55.752004,37.617734", "", "2",
                new JSONArray());
    }
}
