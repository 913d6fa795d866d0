/*
 * Binds a list of DeviceEventTp records to ListView rows, reusing recycled row views through a
 * holder kept in each view's tag. Each row shows a translated label for three known event types
 * and the raw type for any other, plus the server time in a twelve-hour English format.
 */
package com.rallato.rallato.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallato.rallato.Model.Report.DeviceEventTp;
import com.rallato.rallato.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * ListView adapter for event report rows: the event type and its time.
 */
public class EventReportAdapter extends BaseAdapter {
    /**
     * Held by reference rather than copied, so changes to the caller's list show after
     * notifyDataSetChanged.
     */
    private ArrayList<DeviceEventTp> myList;
    private Context context;
    private LayoutInflater inflater;

    public EventReportAdapter(Context context, ArrayList<DeviceEventTp> myList) {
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
        // The row position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyViewHolder holder;
        View view = convertView;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // views are looked up once; recycled rows reuse the holder stored in the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.event_report_list, parent, false);
            holder = new MyViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (MyViewHolder) view.getTag();
        }

        DeviceEventTp item = (DeviceEventTp) getItem(position);
        // Same names as the trip playback markers; other types show as they come.
        String type = item.getType();
        if (type.equals("alarm")) {
            type = context.getString(R.string.alarm);
        } else if (type.equals("ignitionOn")) {
            type = context.getString(R.string.ignition_on);
        } else if (type.equals("ignitionOff")) {
            type = context.getString(R.string.ignition_off);
        }
        // hh together with a gives a twelve-hour clock, so a server time of 14:05:09 prints as
        // 02:05:09 PM; Locale.ENGLISH keeps the AM/PM marker in English whatever the device
        // language.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a", Locale.ENGLISH);

        holder.type.setText(context.getString(R.string.event) + " :- " + type);
        holder.time.setText(context.getString(R.string.time) + " :- " + formatter.format(item.getServerTime()));
        return view;
    }

    private static class MyViewHolder {
        TextView type, time;

        MyViewHolder(View v) {
            type = v.findViewById(R.id.txtEventType);
            time = v.findViewById(R.id.txtEventTime);
        }
    }
}
