/*
 * Holds one delivery order as public string fields plus a JSON array of positions, all set in one
 * step by the constructor. toString renders every field as a JSON object, with the positions
 * nested as an array rather than as text. Java serialization writes the string fields by default
 * and then carries the positions as JSON text. writeObject and readObject must therefore keep the
 * same order: default fields first, then exactly one string or null.
 */
package com.galvofen.couriers;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersElement implements Serializable {
    public String time,
            date,
            timestamp,
            number,
            status,
            status_color,
            total,
            valuta,
            filial,
            point_sale,
            adress,
            adress_for_map,
            adress_filial,
            paytype,
            id,
            predzakaz,
            client_name,
            client_phone,
            change,
            bond,
            note,
            status_int,
            coords,
            sotrudnik,
            delvar;
    /**
     * Held by reference: later changes made through the same array show up here and in toString.
     * JSONArray is not Serializable, so writeObject and readObject carry it as its JSON text.
     */
    public transient JSONArray Positions;

    /**
     * Takes 26 positional arguments, 25 strings and then the positions, and stores each one as
     * given with no checks. Callers must pass them in this exact order, because swapping two
     * strings still compiles.
     */
    public OrdersElement(String time, String date, String timestamp, String number, String status, String status_color, String total,
                         String valuta, String filial, String point_sale, String adress,  String adress_for_map,String adress_filial,
                         String paytype, String id, String predzakaz, String client_name, String client_phone, String change,
                         String bond, String note, String status_int, String coords, String sotrudnik, String delvar, JSONArray Positions) {
        this.time = time;
        this.date = date;
        this.timestamp = timestamp;
        this.number = number;
        this.status = status;
        this.status_color = status_color;
        this.total = total;
        this.valuta = valuta;
        this.filial = filial;
        this.point_sale = point_sale;
        this.adress = adress;
        this.adress_for_map = adress_for_map;
        this.adress_filial =  adress_filial;
        this.paytype = paytype;
        this.id = id;
        this.predzakaz = predzakaz;
        this.client_name = client_name;
        this.client_phone = client_phone;
        this.change = change;
        this.bond = bond;
        this.note = note;
        this.status_int = status_int;
        this.coords = coords;
        this.sotrudnik = sotrudnik;
        this.delvar = delvar;
        this.Positions = Positions;
    }

    @Override
    public String toString() {
        // org.json removes a key when put is given a null value, so a field left null is missing
        // from the output rather than written as null.
        JSONObject newJSONObject = new JSONObject();
        try {
            newJSONObject.put("time", time);
            newJSONObject.put("date", date);
            newJSONObject.put("timestamp", timestamp);
            newJSONObject.put("number", number);
            newJSONObject.put("status", status);
            newJSONObject.put("status_color", status_color);
            newJSONObject.put("total", total);
            newJSONObject.put("valuta", valuta);
            newJSONObject.put("filial", filial);
            newJSONObject.put("point_sale", point_sale);
            newJSONObject.put("adress", adress);
            newJSONObject.put("adress_for_map", adress_for_map);
            newJSONObject.put("adress_filial", adress_filial);
            newJSONObject.put("paytype", paytype);
            newJSONObject.put("id", id);
            newJSONObject.put("predzakaz", predzakaz);
            newJSONObject.put("client_name", client_name);
            newJSONObject.put("client_phone", client_phone);
            newJSONObject.put("change", change);
            newJSONObject.put("bond", bond);
            newJSONObject.put("note", note);
            newJSONObject.put("status_int", status_int);
            newJSONObject.put("coords", coords);
            newJSONObject.put("sotrudnik", sotrudnik);
            newJSONObject.put("delvar", delvar);
            newJSONObject.put("Positions", Positions);
        } catch (JSONException e) {
            // A failure here is only printed. The object built so far is still returned, so the
            // text can lack the keys after the failing one.
            e.printStackTrace();
        }
        // String.valueOf calls the object's toString, which yields compact JSON text.
        return String.valueOf(newJSONObject);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes the 25 non-transient strings. The transient Positions is skipped here and
        // appended as the next object.
        out.defaultWriteObject();
        // A null array is written as a null object, so readObject can tell it apart from an empty
        // array, which is written as the text "[]".
        out.writeObject(Positions == null ? null : Positions.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Reads the one object written after the defaults; the cast matches the String that
        // writeObject stores.
        String positions = (String) in.readObject();
        try {
            // Stored text that is not a valid JSON array is reported as InvalidObjectException, so
            // the read fails instead of yielding an order with broken positions.
            Positions = positions == null ? null : new JSONArray(positions);
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }

}
