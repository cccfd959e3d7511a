/*
 * Binds a list of orders to list_order cards in a RecyclerView. Each ViewHolder constructor resets
 * the adapter's shared date format and today's midnight, and onBindViewHolder uses them to label
 * dates as today, tomorrow or yesterday. Binding also shows the ruble sign, shortens the preorder
 * label on short screens, tints the status icon and hides empty addresses. Taps go to an optional
 * OnItemClickListener with the tapped adapter position. The holder's onClick builds a confirmation
 * dialog whose OK button can move an order into MainScreen.ORDERS_ACTIVE.
 */
package com.galvofen.couriers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RVAdapter  extends RecyclerView.Adapter<RVAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so removals made here show up in the caller's list. Changes
     * the caller makes must be followed by a notify call on this adapter.
     */
    List<OrdersElement> orders;
    /**
     * Written by every ViewHolder construction and read by every bind, so all rows bound after a
     * new holder is created use that holder's idea of today.
     */
    DateFormat dateFormat;
    Date currentDate;

    public RVAdapter(List<OrdersElement> orders){
        this.orders = orders;
    }

    // Define the listener interface
    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }
    // Define listener member variable
    private OnItemClickListener listener;
    // Define the method that allows the parent activity or fragment to define the listener
    public void setOnItemClickListener(OnItemClickListener listener) {
        // May be null or replaced at any time. The click handler reads it on each tap, so while it
        // is null, taps are ignored.
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself. The parent is still
        // passed so that the layout's params are resolved.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_order, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The order date must be non-null and should use the "dd.MM.yyyy" form. Text that does not
        // parse leaves orderDate null, and the raw string is shown. dateFormat and currentDate are
        // set only in the ViewHolder constructor, which onCreateViewHolder runs before any bind.
        String date = orders.get(position).date;

        Date orderDate = null;
        try {
            orderDate = dateFormat.parse(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (orderDate != null) {
            // Both dates are local midnights, so the gap is a whole number of days, give or take
            // the hour of a daylight-saving change, which the rounding absorbs. Yesterday gives
            // 86400 s → 1 → "Вчера", and tomorrow gives −86400 → −1 → "Завтра". Any other gap
            // keeps the original date text. The seconds fit an int for about ±68 years.
            int difference = (int) (( currentDate.getTime() - orderDate.getTime() ) / 1000);
            difference = Math.round(difference / 86400f);
            if (difference == 0) date = "Сегодня";
            if (difference == -1) date = "Завтра";
            if (difference == 1) date = "Вчера";
        }

        holder.order_time.setText(orders.get(position).time);
        holder.order_date.setText(date);
        holder.order_number.setText(orders.get(position).number);
        String valuta = orders.get(position).valuta;
        // Only the exact text "Руб." becomes the ruble sign; any other currency text is shown
        // unchanged. A null valuta throws here.
        if (orders.get(position).valuta.equals("Руб.")) valuta = "₽";
        holder.order_valuta.setText(valuta);
        holder.order_price.setText(orders.get(position).total);
        holder.order_status.setText(orders.get(position).status);
        // String concatenation turns a null filial or point_sale into the text "null".
        holder.order_point_sale.setText(orders.get(position).filial +" - "+
                orders.get(position).point_sale);
        holder.order_adress.setText(orders.get(position).adress);
        holder.order_paytype.setText(orders.get(position).paytype);

        Display display = Utils.mActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        float density  = outMetrics.density;
        // This is the screen height in dp, read through the static Utils.mActivity on every bind.
        // For example, 1280 px at density 2.0 gives 640 dp and keeps the full label, while 1024 px
        // gives 512 dp and the short one.
        float dpHeight = outMetrics.heightPixels / density;

        // на маленьких экранах метка предзаказа сокращается
        if (dpHeight < 600)  holder.order_predzakaz.setText("П");
        // Visibility is set in both branches because holders are recycled; otherwise a label
        // hidden for one order would stay hidden for the next. Only "1" marks a preorder, and a
        // null value throws.
        if (orders.get(position).predzakaz.equals("1")) {
            holder.order_predzakaz.setVisibility(View.VISIBLE);
        } else {
            holder.order_predzakaz.setVisibility(View.GONE);
        }
        // From API 22 on, a tint recolors the icon's existing background drawable; older versions
        // replace the background with a flat color. Color.parseColor throws
        // IllegalArgumentException for text it cannot parse, such as an empty string.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            holder.order_status_icon.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(orders.get(position).status_color)));
        } else {
            holder.order_status_icon.setBackgroundColor(Color.parseColor(orders.get(position).status_color));
        }
        // пустой адрес скрываем
        if (orders.get(position).adress.equals("")) {
            holder.order_adress.setVisibility(View.GONE);
        } else {
            holder.order_adress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener  {
        CardView cv;
        TextView order_time;
        TextView order_date;
        TextView order_number;
        TextView order_valuta;
        TextView order_price;
        TextView order_status;
        TextView order_point_sale;
        LinearLayout order_status_icon;
        TextView order_adress;
        TextView order_paytype;
        TextView order_predzakaz;
        private Context context;
        ViewHolder(View itemView) {
            super(itemView);
            // текущая дата без времени
            currentDate = new Date();
            dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            String dateText = dateFormat.format(currentDate);
            try {
                currentDate = dateFormat.parse(dateText);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            cv = itemView.findViewById(R.id.cv);
            order_time =  itemView.findViewById(R.id.order_time);
            order_date =  itemView.findViewById(R.id.order_date);
            order_number =  itemView.findViewById(R.id.order_number);
            order_valuta =  itemView.findViewById(R.id.order_valuta);
            order_price =  itemView.findViewById(R.id.order_price);
            order_status =  itemView.findViewById(R.id.order_status);
            order_point_sale =  itemView.findViewById(R.id.order_point_sale);
            order_status_icon =  itemView.findViewById(R.id.order_status_icon);
            order_adress = itemView.findViewById(R.id.order_adress);
            order_paytype = itemView.findViewById(R.id.order_paytype);
            order_predzakaz = itemView.findViewById(R.id.order_predzakaz);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The position is looked up at tap time rather than captured at bind, so
                        // it stays correct after items move. While an item is being removed or
                        // awaits layout it is NO_POSITION, and the tap is dropped.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(itemView, position);
                        }
                    }
                }
            });
        }

        /**
         * Builds a non-cancelable confirmation for the order at the current position. The order
         * object is captured when the dialog is built, and that object is the one OK adds to
         * ORDERS_ACTIVE.
         */
        @Override
        public void onClick(View view) {

            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                final OrdersElement order = orders.get(position);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());
                alertDialogBuilder.setTitle("Подтверждение");
                alertDialogBuilder.setMessage("Взять заказ ?");
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK moves the order only while the free-orders menu is selected. The
                        // order is added to the active list and removed from this one at the
                        // position read when the dialog was built. Then every row is redrawn and
                        // the menu switches to active orders. In any other menu, OK only closes
                        // the dialog.
                        if (FirstScreen.SELECTED_MENU_ITEM.equals("orders_free")) {
                            MainScreen.ORDERS_ACTIVE.add(order);
                            orders.remove(position);
                            notifyDataSetChanged();
                            MainScreen.menuSetPoint(R.id.menu_orders_active);
                        }
                        dialog.dismiss();
                    }
                });
                alertDialogBuilder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
            }
        }
    }
}
