/*
 * Binds a list of tracked devices to RecyclerView rows. Each row shows the device's name, IMEI,
 * activation date and address, plus a status line built from its speed and the age of its last
 * fix. onBindViewHolder works out the status, stores the matching marker drawable ID on the model,
 * then reads it back for the status image. filter rebuilds the shown list from a snapshot taken in
 * the constructor and redraws it. Row taps go to the listener given through
 * setOnItemClickListener.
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

import com.rallato.rallato.Model.Maintenance.MaintenanceDeviceListActivityModel;
import com.rallato.rallato.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class MaintenanceDeviceListViewActivityAdapter extends RecyclerView.Adapter<MaintenanceDeviceListViewActivityAdapter.ViewHolder> {
    private ProgressDialog progress;
    Activity context;
    LayoutInflater inflater;
    /**
     * The rows shown. This is the caller's list itself, not a copy, so the clear and add calls in
     * filter change the caller's list too.
     */
    List<MaintenanceDeviceListActivityModel> modelList;
    /**
     * Snapshot of every item at construction time, and filter's only source. Items added to the
     * caller's list later are dropped the next time filter runs.
     */
    List<MaintenanceDeviceListActivityModel> myDeviceList;

    String type = "";
    String selected = "";
    String name = "";
    OnClickListener onClickListener;

    public interface OnClickListener {
        void onClick(int position, int action);
    }

    public void setOnItemClickListener(MaintenanceDeviceListViewActivityAdapter.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * setOnItemClickListener must be called before any row is tapped, because the row click
     * handler calls the listener without a null check.
     */
    public MaintenanceDeviceListViewActivityAdapter(Activity context, List<MaintenanceDeviceListActivityModel> modelList) {
        this.context = context;
        this.modelList = modelList;
        myDeviceList = new ArrayList<MaintenanceDeviceListActivityModel>();
        this.myDeviceList.addAll(modelList);

        progress = new ProgressDialog(context);
        this.inflater = LayoutInflater.from(this.context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.geo_device_list_activity_item, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MaintenanceDeviceListActivityModel currentItem = modelList.get(position);
        // The factor 1.852 converts knots to km/h, matching the KM/H label. For example, 10
        // becomes 18.52.
        double speed = currentItem.getSpeed() * 1.852;

        Date date = new Date();
        long diff = date.getTime() - currentItem.getFixTime().getTime();
        // Whole minutes since the last fix. The status branches use this to split fresh fixes
        // (under 1) from older ones.
        long ageMinutes = diff / (1000 * 60);
        // The age is split into days, hours, minutes and seconds by peeling off each unit in turn.
        // For a diff of 93,784,000 ms: days is 1 and 7,384,000 ms remain, hours is 2 and 184,000
        // remain, minutes is 3 and 4,000 remain, and seconds is 4.
        int days = (int) (diff / (24 * 60 * 60 * 1000));
        // The 24L forces long arithmetic. In int arithmetic, days times 86,400,000 would overflow
        // from 25 days upward (about 2,160,000,000 ms).
        diff = diff - (days * 24L * 60 * 60 * 1000);
        int hours = (int) (diff / (60 * 60 * 1000));
        diff -= hours * 60 * 60 * 1000;
        int minutes = (int) (diff / (60 * 1000));
        diff -= minutes * 60 * 1000;
        int seconds = (int) (diff / 1000) % 60;

        String d = Long.toString(days);
        String h = Long.toString(hours);
        String m = Long.toString(minutes);
        String s = Long.toString(seconds);
        String ageText;

        // Leading zero units are left out. 0 days and 0 hours give "3min 4sec ". 0 days and 2
        // hours give "2hr 3min 4sec ". Any whole day gives all four units.
        if (days == 0 && hours != 0) {
            ageText = h + "hr " + m + "min " + s + "sec ";
        } else if (days == 0 && hours == 0) {
            ageText = m + "min " + s + "sec ";
        } else {
            ageText = d + "days " + h + "hr " + m + "min " + s + "sec ";
        }

        String status;
        Resources resources = context.getResources();
        // Branch order matters: slow online devices are static first, then online devices whose
        // fix is a minute old or more. Only an online device with a fix under a minute old and
        // speed of at least 3 counts as moving.
        if (Objects.equals(currentItem.getStatus(), "online") && speed < 3) {
            status = context.getResources().getString(R.string.static_txt) + " " + ageText;
            // The marker drawable is looked up by name as "marker_" + category + a state suffix.
            // For example, category "truck" on this branch looks up marker_truck_static.
            // getIdentifier returns 0 if no drawable has that name.
            modelList.get(position).setImageId(resources.getIdentifier("marker_" + modelList.get(position).getCategory() + "_static", "drawable", context.getPackageName()));
        } else if (Objects.equals(currentItem.getStatus(), "online") && ageMinutes >= 1) {
            status = context.getResources().getString(R.string.static_txt) + " " + ageText;
            modelList.get(position).setImageId(resources.getIdentifier("marker_" + modelList.get(position).getCategory() + "_static", "drawable", context.getPackageName()));
        } else if (Objects.equals(currentItem.getStatus(), "online") && ageMinutes < 1) {
            status = context.getResources().getString(R.string.moving) + " " + String.format("%.1f", speed) + " KM/H";
            modelList.get(position).setImageId(resources.getIdentifier("marker_" + modelList.get(position).getCategory() + "_online", "drawable", context.getPackageName()));

        } else if (Objects.equals(currentItem.getStatus(), "unknown")) {
            status = context.getResources().getString(R.string.unknown) + " " + ageText;
            modelList.get(position).setImageId(resources.getIdentifier("marker_" + modelList.get(position).getCategory() + "_static", "drawable", context.getPackageName()));
        } else {
            // This branch catches every status other than "online" and "unknown". That includes
            // null, since Objects.equals does not throw on null.
            status = context.getResources().getString(R.string.offline) + " " + ageText;
            modelList.get(position).setImageId(resources.getIdentifier("marker_" + modelList.get(position).getCategory() + "_offline", "drawable", context.getPackageName()));
        }

        holder.name.setText(currentItem.getName());
        holder.textActivationDate.setText("Activation Date :- " + currentItem.getActivationdate());
        holder.textIMEI.setText("IMEI :- " + currentItem.getUniqueId());
        holder.address.setText(currentItem.getAddress());
        // Shows the drawable ID that the status branch above just stored on the model.
        holder.status.setImageResource(currentItem.getImageId());
        holder.viewStatus.setText(status);

        // This check ignores case, unlike the status branches, and needs speed strictly above 3.
        // At exactly 3 the signal shows off.
        if (currentItem.getStatus().equalsIgnoreCase("Online") && speed > 3) {
            holder.ivSignal.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_signal_on));
        } else {
            holder.ivSignal.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_signal_off));
        }

        // This compares the model's raw speed, not the 1.852-scaled value used above.
        if (currentItem.getSpeed() > 3) {
            holder.ivCar.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_car_on));
        } else {
            holder.ivCar.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_car_off));
        }

        holder.llData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the value captured at bind time, and the action is always 0.
                onClickListener.onClick(position, 0);
            }
        });

    }

    @Override
    public long getItemId(int position) {
        return modelList.indexOf(position);
    }

    /**
     * Holds the row's child views, looked up once when the row is created so rebinding a recycled
     * row skips findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView ivSignal;
        LinearLayout llData;
        ImageView ivKey;
        ImageView ivCar;
        TextView textIMEI;
        TextView textActivationDate;
        TextView address;
        ImageView status;
        TextView viewStatus;

        public ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.textDeviceName);
            status = view.findViewById(R.id.statusImage);
            address = view.findViewById(R.id.viewAddress);
            viewStatus = view.findViewById(R.id.viewStatus);

            textIMEI = view.findViewById(R.id.textIMEI);
            textActivationDate = view.findViewById(R.id.textActivationDate);
            llData = view.findViewById(R.id.llData);
            ivKey = view.findViewById(R.id.ivKey);
            ivSignal = view.findViewById(R.id.ivSignal);
            ivCar = view.findViewById(R.id.ivCar);

        }
    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }

    // Filter Class
    public void filter(String charText) {
        // charText must not be null. Both the query and each name are lowercased with the default
        // locale, so the match ignores case.
        charText = charText.toLowerCase(Locale.getDefault());
        modelList.clear();
        // An empty query restores every item from the snapshot. Otherwise only names containing
        // the query are kept, in snapshot order.
        if (charText.length() == 0) {
            modelList.addAll(myDeviceList);
        } else {
            for (MaintenanceDeviceListActivityModel od : myDeviceList) {
                if (od.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    modelList.add(od);
                }
            }
        }
        // The whole list may have changed, so the adapter redraws every row instead of notifying
        // single items.
        notifyDataSetChanged();
    }
}
