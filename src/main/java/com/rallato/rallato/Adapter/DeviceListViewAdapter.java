/*
 * Binds each Device to a list row, turning its fix time, speed, distance and status into text and
 * icons, with a share button and a tap action per row. Rows come from modelList. filter rebuilds
 * modelList from the myDeviceList snapshot, and refresh reloads that snapshot from the caller's
 * list before filtering again with the stored query. A tap on a row body reaches the listener as
 * the bound position with action 0, and the share icon opens a send chooser itself. The listener
 * must be set before any row is tapped, because the click handler calls it without a null check.
 */
package com.rallato.rallato.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallato.rallato.Model.Device;
import com.rallato.rallato.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * RecyclerView adapter for the device list. modelList is the shown list and is edited in place by
 * filter; myDeviceList holds the full set taken at construction and on each refresh, and is the
 * source every filter draws from.
 */
public class DeviceListViewAdapter extends RecyclerView.Adapter<DeviceListViewAdapter.ViewHolder> {

    LayoutInflater inflater;
    List<Device> modelList;
    List<Device> myDeviceList;
    /**
     * Last text given to filter, kept as typed rather than lowercased so that refresh can apply it
     * again; empty means no filter.
     */
    String query = "";
    Context context;
    OnClickListener onClickListener;

    public void setOnItemClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Receives row taps; this adapter only ever sends action 0, for a tap on the row body.
     */
    public interface OnClickListener {
        void onClick(int position, int action);
    }

    /**
     * The list passed in is kept by reference, so filter clears and refills the caller's own list.
     * The snapshot copy is taken here and again by refresh.
     */
    public DeviceListViewAdapter(Context context, List<Device> modelList) {
        this.context = context;
        this.modelList = modelList;
        this.myDeviceList = new ArrayList<>();
        myDeviceList.addAll(modelList);
        inflater = LayoutInflater.from(this.context);
    }

    @NonNull
    @Override
    public DeviceListViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull DeviceListViewAdapter.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        Device device = modelList.get(position);

        // knots to km/h
        double speed = device.getSpeed() * 1.852;

        Date now = new Date();
        Date fixTime = device.getFixTime();
        // Age of the last fix in milliseconds. The split below turns it into days, hours, minutes
        // and seconds for the label; for example 90,061,000 ms gives 1 day, 1 hr, 1 min and 1 sec.
        long duration = now.getTime() - fixTime.getTime();
        int hours, minutes, seconds, days;
        days = (int) (duration / (1000L * 60 * 60 * 24));
        hours = (int) ((duration - (1000L * 60 * 60 * 24 * days)) / (1000L * 60 * 60));
        minutes = (int) (duration - (1000L * 60 * 60 * 24 * days) - (1000L * 60 * 60 * hours)) / (1000 * 60);
        seconds = (int) (duration / 1000) % 60;
        // The whole age in minutes, which the status tests below use.
        long ageMinutes = duration / (1000 * 60);
        String Sday = Long.toString(days);
        String Shour = Long.toString(hours);
        String Smin = Long.toString(minutes);
        String Ssec = Long.toString(seconds);
        String s = "";
        // Shows hours and below when under a day, minutes and seconds when under an hour, and all
        // four fields otherwise; an age of 5 min 7 sec gives "5min 7sec ".
        if (days == 0 && hours != 0) {
            s = Shour + "hr " + Smin + "min " + Ssec + "sec ";
        } else if (days == 0 && hours == 0) {
            s = Smin + "min " + Ssec + "sec ";
        } else {
            s = Sday + "days " + Shour + "hr " + Smin + "min " + Ssec + "sec ";
        }
        String statusText = "";
        // Order decides the label: an online device under 3 km/h is static however old the fix; a
        // faster one counts as moving only while its fix is under a minute old.
        if (Objects.equals(device.getStatus(), "online") && speed < 3.0) {
            statusText = context.getResources().getString(R.string.static_txt) + " " + s;
        } else if (Objects.equals(device.getStatus(), "online") && ageMinutes >= 1) {
            statusText = context.getResources().getString(R.string.static_txt) + " " + s;
        } else if (Objects.equals(device.getStatus(), "online") && ageMinutes < 1) {
            // The status tests match exact lowercase "online" and "unknown", so any other value,
            // including "Online", gets the offline label. For example 2 knots is 3.704 km/h, so an
            // online device with a 30-second-old fix shows the moving label with "3.7 KM/H".
            statusText = context.getResources().getString(R.string.moving) + " " + String.format("%.1f", speed) + " KM/H";
        } else if (Objects.equals(device.getStatus(), "unknown")) {
            statusText = context.getResources().getString(R.string.unknown) + " " + s;
        } else {
            statusText = context.getResources().getString(R.string.offline) + " " + s;
        }

        holder.name.setText(device.getName());

        // The value is read as a number, rounded to two places, then divided by 1000 for the km
        // text: "12345.678" becomes 12345.68 and shows as "Odo. 12.35 km".
        double Distance = Double.parseDouble(device.getTotalDistance());
        // The "##.##" pattern formats with a point as decimal separator, whatever the default
        // locale, so that Double.parseDouble reads the result back.
        DecimalFormat df = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));
        double roundedDistance = Double.parseDouble(df.format(Distance));
        String dis = String.format("%.2f", roundedDistance / 1000) + " km";
        holder.textDistance.setText("Odo. " + dis);

        // Speed is shown unconverted, not as the km/h value the status uses, rounded to at most
        // two decimals: 12.3456 shows as "Speed. 12.35" and 10.0 as "Speed. 10.0".
        double itemSpeed = Double.parseDouble(String.valueOf(device.getSpeed()));
        DecimalFormat df1 = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));
        double vl = Double.parseDouble(df1.format(itemSpeed));
        holder.tetxSpeed.setText("Speed. " + vl);
        holder.address.setText(device.getAddress());
        holder.status.setImageResource(device.getImageId());
        holder.viewStatus.setText(statusText);

        // The key shows as on only for a device that is online (any case), has a fix under a
        // minute old and has an ignition value of "true" (any case); every other case shows it
        // off.
        if (device.getStatus().equalsIgnoreCase("Online") && ageMinutes < 1) {
            if (device.getIgnition().equalsIgnoreCase("true")) {
                holder.ivKey.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_ignition_on));
            } else {
                holder.ivKey.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_ignition_off));
            }
        } else {
            holder.ivKey.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_ignition_off));
        }

        if (device.getStatus().equalsIgnoreCase("Online")) {
            holder.ivSignal.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_signal_on));
        } else {
            holder.ivSignal.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_signal_off));
        }

        // Unlike the status label, this test ignores case and applies the 3.0 threshold to the
        // unconverted getSpeed value.
        if (device.getStatus().equalsIgnoreCase("Online") && device.getSpeed() > 3.0 && ageMinutes < 1) {
            holder.ivCar.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_car_on));
        } else {
            holder.ivCar.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_car_off));
        }

        holder.ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a plain-text summary with one field per line, then a blank line and a map
                // query link made from latitude, longitude and name, and offers it through the
                // system chooser.
                String lb = "\n";
                String shareName = "Name :- " + device.getName();
                String shareAddress = "Address :- " + device.getAddress();
                String shareLastUpdate = "Last Update :- " + device.getLastUpdate();
                String shareStatus = "Status :- " + device.getStatus();
                String sharePhone = "Phone :- " + device.getPhone();
                String shareSpeed = "Speed :- " + device.getSpeed();

                String shareUrl = "http://maps.google.com/maps?q=loc:" + device.getLatitude() + "," + device.getLongitude() + " (" + device.getName() + ")";
                String shareBody = shareName + lb + shareAddress + lb + shareLastUpdate + lb + shareStatus + lb + sharePhone + lb + shareSpeed + lb + lb + shareUrl;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "RallaTo");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(sendIntent, "Share on.."));
            }
        });

        holder.llData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured at bind. filter's notifyDataSetChanged rebinds
                // every row, so the position stays in step with modelList after filtering.
                onClickListener.onClick(position, 0);
            }
        });


    }

    @Override
    public long getItemId(int position) {
        return modelList.indexOf(position);
    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name, address, textDistance, tetxSpeed, viewStatus;
        ImageView status, ivSignal, ivKey, ivCar, ivShare;
        LinearLayout llData;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.textDeviceName);
            status = itemView.findViewById(R.id.statusImage);
            address = itemView.findViewById(R.id.viewAddress);
            viewStatus = itemView.findViewById(R.id.viewStatus);
            tetxSpeed = itemView.findViewById(R.id.tetxSpeed);
            textDistance = itemView.findViewById(R.id.textDistance);
            llData = itemView.findViewById(R.id.llData);
            ivKey = itemView.findViewById(R.id.ivKey);
            ivSignal = itemView.findViewById(R.id.ivSignal);
            ivCar = itemView.findViewById(R.id.ivCar);
            ivShare = itemView.findViewById(R.id.ivShare);
        }
    }

    /**
     * Rebuilds modelList in place from the snapshot. Empty text restores every device; otherwise
     * it keeps, in snapshot order, the devices whose name contains the text, ignoring case in the
     * default locale. For example "ab" keeps "Cab 12" and drops "Van 3".
     */
    public void filter(String text) {
        query = text;
        text = text.toLowerCase(Locale.getDefault());
        modelList.clear();
        if (text.length() == 0) {
            modelList.addAll(myDeviceList);
        } else {
            for (Device dl : myDeviceList) {
                if (dl.getName().toLowerCase(Locale.getDefault()).contains(text)) {
                    modelList.add(dl);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Takes the caller's refilled list as the new full set and applies the last query again.
     */
    public void refresh() {
        // Must run after the caller has refilled the list it passed in. Otherwise the rows now
        // shown become the new full set: 2 of 10 shown under "ab" leave a snapshot of 2.
        myDeviceList.clear();
        myDeviceList.addAll(modelList);
        filter(query);
    }

}
