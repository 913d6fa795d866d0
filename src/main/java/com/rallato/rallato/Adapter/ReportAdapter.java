/*
 * Feeds trip records to an AdapterView, one row per trip. Each row shows start and end addresses,
 * times and dates, and a summary of duration, average speed, maximum speed and distance. getView
 * reuses recycled rows through a view holder stored in the row's tag. Every item in the list must
 * be a Trip, because getView casts each item.
 */
package com.rallato.rallato.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallato.rallato.Model.Report.Trip;
import com.rallato.rallato.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ReportAdapter extends BaseAdapter {
    /**
     * A raw ArrayList whose items are cast to Trip in getView. Any other element type throws
     * ClassCastException when its row is drawn.
     */
    private ArrayList myList;
    private Context context;
    private LayoutInflater inflater;

    public ReportAdapter(Context context, ArrayList alist) {
        myList = alist;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return myList.size();
    }

    @Override
    public Object getItem(int i) {
        return myList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Returns the index of the first element equal to the item, so duplicate trips share the
        // ID of the first one.
        return myList.indexOf(getItem(i));
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        MyViewHolder holder;
        View rowView;
        // create a new view of my layout and inflate it in the row
        if (view == null) {
            // The holder is attached as the row's tag, so a recycled row gets its views back
            // without calling findViewById again.
            rowView = inflater.inflate(R.layout.list_view, viewGroup, false);
            holder = new MyViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            rowView = view;
            holder = (MyViewHolder) rowView.getTag();
        }

        // Get the trip at this position
        Trip trip = (Trip) getItem(position);

        // The English locale keeps the AM/PM marker in English whatever the device language, e.g.
        // "02:05 PM".
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

        String startTime = timeFormat.format(trip.getStartTime());
        String endTime = timeFormat.format(trip.getEndTime());

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

        String startDate = dateFormat.format(trip.getStartTime());
        String endDate = dateFormat.format(trip.getEndTime());

        String start, end;

        // A missing address falls back to the app's generic address string, so the row never shows
        // blank or "null".
        if (trip.getStartAddress() == null) {
            start = context.getString(R.string.address);
        } else {
            start = trip.getStartAddress();
        }

        if (trip.getEndAddress() == null) {
            end = context.getString(R.string.address);
        } else {
            end = trip.getEndAddress();
        }

        // The distance is divided by 1000 to show km.
        String distance = trip.getDistance() / 1000 + " Km";

        long timeInMilliseconds = trip.getDuration();

        // Speed is scaled by 1.852 (knots to km/h) and rounded to two decimals by multiplying by
        // 100, rounding and dividing by 100F. For example, 10.5 becomes 19.446, then 1944.6, then
        // 1945, then 19.45.
        String maxSpeed = (Math.round((float) (trip.getMaxSpeed() * 1.852) * 100) / 100F) + " Km/hr";
        String averageSpeed = (Math.round((float) (trip.getAverageSpeed() * 1.852) * 100) / 100F) + " Km/hr";
        // Only whole hours and leftover minutes are shown, and seconds are dropped. For example,
        // 5,430,000 ms gives 1 hour, and the remaining 1,830,000 ms gives 30 minutes, producing
        // "1hr 30Min".
        long hours = timeInMilliseconds / (1000 * 60 * 60);
        long mins = (timeInMilliseconds % (1000 * 60 * 60)) / (1000 * 60);
        String durationText = hours + "hr" + " " + mins + "Min";

        holder.startAddress.setText(start);
        holder.endAddress.setText(end);

        holder.startTime.setText(startTime);
        holder.endTime.setText(endTime);

        holder.startDate.setText(startDate);
        holder.endDate.setText(endDate);

        holder.distance.setText(context.getString(R.string.duration) + " : " + durationText + " - " + context.getString(R.string.avg_speed) + " : " + averageSpeed + " - " + context.getString(R.string.max_speed) + " : " + maxSpeed + " - " + context.getString(R.string.distance) + " : " + distance);

        return rowView;
    }

    /**
     * Holds the seven text views of one row. It is created once per inflated row and reused
     * through the row's tag.
     */
    private static class MyViewHolder {
        TextView startAddress;
        TextView endAddress;
        TextView startTime;
        TextView endTime;
        TextView distance;
        TextView startDate;
        TextView endDate;

        MyViewHolder(View item) {
            startAddress = item.findViewById(R.id.txtStartAddress);
            endAddress = item.findViewById(R.id.txtEndAddress);
            startTime = item.findViewById(R.id.txtStartTime);
            endTime = item.findViewById(R.id.txtEndtime);
            distance = item.findViewById(R.id.txtDistance);
            startDate = item.findViewById(R.id.txtStartDate);
            endDate = item.findViewById(R.id.txtEndDate);
        }
    }
}
