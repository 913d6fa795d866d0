/*
 * Binds each device record to a row with name, activation date, IMEI, address, a status label
 * built from speed and fix age, and signal and car icons. While binding, it also writes a marker
 * drawable id onto the record in modelList, chosen by category and status, and the row's status
 * image then shows it. filter narrows modelList in place by name, drawing from the snapshot taken
 * at construction. A tap reaches the listener as the bound position with action 0, and the
 * listener must be set first because it is called without a null check.
 */
package com.rallato.rallato.Adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallato.rallato.Model.GEO.GeoDeviceListActivityModel;
import com.rallato.rallato.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class GeoDeviceListViewActivityAdapter extends RecyclerView.Adapter<GeoDeviceListViewActivityAdapter.ViewHolder> {

    LayoutInflater inflater;
    Activity context;
    List<GeoDeviceListActivityModel> modelList;
    List<GeoDeviceListActivityModel> myDeviceList;
    OnClickListener onClickListener;
    private ProgressDialog progress;
    String type = "", selected = "", name = "";

    public void setOnItemClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public interface OnClickListener {
        void onClick(int position, int action);
    }

    public GeoDeviceListViewActivityAdapter(Activity context, List<GeoDeviceListActivityModel> modelList) {
        this.context = context;
        this.modelList = modelList;
        this.myDeviceList = new ArrayList<>();
        myDeviceList.addAll(modelList);
        progress = new ProgressDialog(context);
        inflater = LayoutInflater.from(this.context);
    }

    @NonNull
    @Override
    public GeoDeviceListViewActivityAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.geo_device_list_activity_item, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull GeoDeviceListViewActivityAdapter.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        GeoDeviceListActivityModel device = modelList.get(position);

        // knots to km/h
        double speed = device.getSpeed() * 1.852;

        Date now = new Date();
        Date fixTime = device.getFixTime();
        long duration = now.getTime() - fixTime.getTime();
        int hours, minutes, seconds, days;
        days = (int) (duration / (1000L * 60 * 60 * 24));
        hours = (int) ((duration - (1000L * 60 * 60 * 24 * days)) / (1000L * 60 * 60));
        minutes = (int) (duration - (1000L * 60 * 60 * 24 * days) - (1000L * 60 * 60 * hours)) / (1000 * 60);
        seconds = (int) (duration / 1000) % 60;
        // The status below uses the whole age in minutes; the split above is only for the text.
        long ageMinutes = duration / (1000 * 60);
        String Sday = Long.toString(days);
        String Shour = Long.toString(hours);
        String Smin = Long.toString(minutes);
        String Ssec = Long.toString(seconds);
        String s = "";
        // Shows hours and below when under a day, minutes and seconds when under an hour, and all
        // fields otherwise; 3,725,000 ms gives "1hr 2min 5sec ".
        if (days == 0 && hours != 0) {
            s = Shour + "hr " + Smin + "min " + Ssec + "sec ";
        } else if (days == 0 && hours == 0) {
            s = Smin + "min " + Ssec + "sec ";
        } else {
            s = Sday + "days " + Shour + "hr " + Smin + "min " + Ssec + "sec ";
        }
        String statusText = "";
        // Each branch sets the label and stores on the record a drawable id looked up by the name
        // "marker_<category>_<state>". For example category "bus", online, with a fresh fix at 3.7
        // km/h gives "marker_bus_online". getIdentifier returns 0 when no drawable has that name.
        Resources resources = context.getResources();
        // The label tests match exact lowercase "online" and "unknown", so "Online" gets the
        // offline label and the _offline marker. Only the moving case uses _online, and the static
        // and unknown cases use _static.
        if (Objects.equals(device.getStatus(), "online") && speed < 3.0) {
            statusText = context.getResources().getString(R.string.static_txt) + " " + s;
            modelList.get(position).setImageId(resources.getIdentifier("marker_" + modelList.get(position).getCategory() + "_static", "drawable", context.getPackageName()));
        } else if (Objects.equals(device.getStatus(), "online") && ageMinutes >= 1) {
            statusText = context.getResources().getString(R.string.static_txt) + " " + s;
            modelList.get(position).setImageId(resources.getIdentifier("marker_" + modelList.get(position).getCategory() + "_static", "drawable", context.getPackageName()));
        } else if (Objects.equals(device.getStatus(), "online") && ageMinutes < 1) {
            statusText = context.getResources().getString(R.string.moving) + " " + String.format("%.1f", speed) + " KM/H";
            modelList.get(position).setImageId(resources.getIdentifier("marker_" + modelList.get(position).getCategory() + "_online", "drawable", context.getPackageName()));
        } else if (Objects.equals(device.getStatus(), "unknown")) {
            statusText = context.getResources().getString(R.string.unknown) + " " + s;
            modelList.get(position).setImageId(resources.getIdentifier("marker_" + modelList.get(position).getCategory() + "_static", "drawable", context.getPackageName()));
        } else {
            statusText = context.getResources().getString(R.string.offline) + " " + s;
            modelList.get(position).setImageId(resources.getIdentifier("marker_" + modelList.get(position).getCategory() + "_offline", "drawable", context.getPackageName()));
        }

        holder.name.setText(device.getName());
        holder.textActivationDate.setText("Activation Date :- " + device.getActivationdate());
        holder.textIMEI.setText("IMEI :- " + device.getUniqueId());
        holder.address.setText(device.getAddress());
        // Must come after the branch above: device is the same object as modelList.get(position),
        // and its image id was just set there.
        holder.status.setImageResource(device.getImageId());
        holder.viewStatus.setText(statusText);

        // The signal icon needs online status (any case) and a speed above 3 km/h, so an online
        // device standing still shows the signal as off.
        if (device.getStatus().equalsIgnoreCase("Online") && speed > 3.0) {
            holder.ivSignal.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_signal_on));
        } else {
            holder.ivSignal.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_signal_off));
        }

        // The car icon ignores status and applies the 3.0 threshold to the unconverted getSpeed
        // value.
        if (device.getSpeed() > 3.0) {
            holder.ivCar.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_car_on));
        } else {
            holder.ivCar.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_car_off));
        }

        holder.llData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        TextView name, address, textIMEI, viewStatus, textActivationDate;
        ImageView status, ivSignal, ivKey, ivCar;
        LinearLayout llData;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.textDeviceName);
            status = itemView.findViewById(R.id.statusImage);
            address = itemView.findViewById(R.id.viewAddress);
            viewStatus = itemView.findViewById(R.id.viewStatus);
            textIMEI = itemView.findViewById(R.id.textIMEI);
            textActivationDate = itemView.findViewById(R.id.textActivationDate);
            llData = itemView.findViewById(R.id.llData);
            ivKey = itemView.findViewById(R.id.ivKey);
            ivSignal = itemView.findViewById(R.id.ivSignal);
            ivCar = itemView.findViewById(R.id.ivCar);
        }
    }

    /**
     * The text is not stored, so nothing here applies it again. Empty text restores the snapshot;
     * otherwise names containing the text, ignoring case, are kept in snapshot order. Both lists
     * hold the same record objects, so records filtered out keep the marker id written at their
     * last bind.
     */
    public void filter(String text) {
        text = text.toLowerCase(Locale.getDefault());
        modelList.clear();
        if (text.length() == 0) {
            modelList.addAll(myDeviceList);
        } else {
            for (GeoDeviceListActivityModel dl : myDeviceList) {
                if (dl.getName().toLowerCase(Locale.getDefault()).contains(text)) {
                    modelList.add(dl);
                }
            }
        }
        notifyDataSetChanged();
    }
}
