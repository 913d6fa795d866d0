/*
 * Binds a list of Stops report items to rows of stop_report_list, reusing recycled row views
 * through a holder kept in the view tag. For each stop it formats the start and end as separate
 * time and date strings, uses a string resource when the address is null, and splits the duration
 * into whole hours and minutes. The duration text goes into the TextView held in the field named
 * distance.
 */
package com.rallato.rallato.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallato.rallato.Model.Report.Stops;
import com.rallato.rallato.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class StopReportAdapter extends BaseAdapter {


    private ArrayList myList;
    private LayoutInflater inflater;
    private Context context;


    public StopReportAdapter(Context context, ArrayList myList) {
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
        // As in the route adapter, equal items resolve to the index of the first one, so the id is
        // not always the position.
        return myList.indexOf(getItem(position));

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MyViewHolder holder;
        View view = convertView;
        if (view == null) {
            // this a new view we inflate the new layout
            view = inflater.inflate(R.layout.stop_report_list, parent, false);
            holder = new MyViewHolder(view);
            view.setTag(holder);
        } else {
            // recycling view
            holder = (MyViewHolder) view.getTag();
        }

        Stops item = (Stops) getItem(position);
        if (item != null) {
            // The English locale keeps the AM/PM marker in English whatever the device language
            // is; the date pattern below does the same.
            SimpleDateFormat df_time = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            String startTime = df_time.format(item.getStartTime());
            String endTime = df_time.format(item.getEndTime());

            SimpleDateFormat df_date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
            String startDate = df_date.format(item.getStartTime());
            String endDate = df_date.format(item.getEndTime());
            // A null address shows the R.string.address text, so the row never shows "null".
            String address = item.getAddress() == null ? context.getString(R.string.address) : item.getAddress();
            long duration = item.getDuration();
            // Duration is read as milliseconds and integer division drops the remainder: 5,400,000
            // ms gives 1hr, then 1,800,000 left over gives 30Min, so the row reads "1hr 30Min";
            // leftover seconds are dropped.
            String totalHours = duration / 3600000 + "hr";
            String totalMinutes = (duration % 3600000) / 60000 + "Min";


            holder.address.setText(address);
            holder.startTime.setText(startTime);
            holder.endTime.setText(endTime);
            holder.startDate.setText(startDate);
            holder.endDate.setText(endDate);
            // The TextView named distance shows the duration label and the hours and minutes.
            holder.distance.setText(context.getString(R.string.duration)+" : "+totalHours+" "+totalMinutes);


        }

        return view;
    }

    private static class MyViewHolder {
        TextView  address , startTime,endTime,distance,startDate,endDate;

        MyViewHolder(View v) {

            address = v.findViewById(R.id.txtAddress);
            startTime = v.findViewById(R.id.txtStartTime);
            endTime = v.findViewById(R.id.txtEndtime);
            distance = v.findViewById(R.id.txtDistance);
            startDate = v.findViewById(R.id.txtStartDate);
            endDate = v.findViewById(R.id.txtEndDate);

        }
    }

}
