/*
 * Binds a list of Route report items to rows built from rout_list_item. getView inflates a row
 * only when none is offered for reuse, keeps its six TextViews in a holder stored as the view's
 * tag, and refills them on every call. Each row shows speed, address, server time and coordinates,
 * and shows ignition only when the item's attributes hold an "ignition" key. The attributes field
 * is replaced on every bind, so it always holds the map of the row drawn last.
 */
package com.rallato.rallato.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallato.rallato.Model.Report.Route;
import com.rallato.rallato.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RoutReportAdapter extends BaseAdapter {


    private List myList;
    private LayoutInflater inflater;
    /**
     * Shared by all rows rather than kept per row: each getView call overwrites it with the
     * current item's map before reading it.
     */
    Map<String, Object> attributes = new HashMap<>();
    private Context context;


    public RoutReportAdapter(Context context, List myList) {
        this.myList = myList;
        this.context = context;
        inflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        return myList.size();
    }

    @Override
    public Object getItem(int position) {
        return myList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first equal element, so equal items share an id; with equal items at
        // positions 0 and 3, position 3 gets id 0.
        return myList.indexOf(getItem(position));

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RoutReportAdapter.MyViewHolder holder;
        View view = convertView;
        if (view == null) {
            // this a new view we inflate the new layout
            view = inflater.inflate(R.layout.rout_list_item, parent, false);
            holder = new RoutReportAdapter.MyViewHolder(view);
            view.setTag(holder);
        } else {
            // recycling view
            holder = (RoutReportAdapter.MyViewHolder) view.getTag();
        }

        Route item = (Route) getItem(position);
        if (item != null) {

            attributes = item.getAttributes();
            if(attributes.containsKey("ignition"))
            {
                holder.ignition.setText("Ignition :- "+ attributes.get("ignition").toString());
                holder.ignition.setVisibility(View.VISIBLE);
            }
            else {

                // Hiding it here matters because a recycled row may still show the ignition text
                // of the item it held before.
                holder.ignition.setVisibility(View.GONE);
            }
            // English symbols: the text is read back by parseDouble, which wants a decimal point.
            DecimalFormat df = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
            // The value is rounded to at most two decimals and then printed as a double, so 7.126
            // becomes "7.13" and 3.0 becomes "3" and then "3.0".
            String speed = String.valueOf(Double.parseDouble(df.format(item.getSpeed())));

            holder.speed.setText("Speed :- "+speed);

            // hh and a give a 12-hour clock with an AM/PM marker, formatted with the device's
            // default locale.
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
            Date serverTime = item.getServerTime();

            holder.address.setText("Address :- "+ item.getAddress());
            holder.Time.setText("Time :- "+formatter.format(serverTime));
            holder.latitude.setText("Latitude :- "+String.valueOf(item.getLatitude()));
            holder.longitude.setText("Longitude :- "+String.valueOf(item.getLongitude()));


        }

        return view;
    }

    /**
     * Holds the looked-up TextViews so recycled rows skip findViewById; it is stored through
     * setTag and read back through getTag.
     */
    private static class MyViewHolder {
        TextView address, Time,ignition,speed,latitude,longitude;

        MyViewHolder(View v) {
            address = v.findViewById(R.id.viewAddress);
            Time = v.findViewById(R.id.viewTime);
            ignition = v.findViewById(R.id.viewIgnition);
            speed = v.findViewById(R.id.viewSpeed);
            latitude = v.findViewById(R.id.viewLat);
            longitude = v.findViewById(R.id.viewLong);

        }
    }

}
