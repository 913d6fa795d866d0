/*
 * Binds each item to a row showing its name, an optional description and a switch that reflects
 * its attach flag. Switch toggles go to the listener set by setOnItemClickListener. Each report
 * carries the bound position, the item's id parsed as an int, and action 0 when switched on or 1
 * when switched off.
 */
package com.rallato.rallato.Adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallato.rallato.Model.GEO.GeoDeviceGeoListTp;
import com.rallato.rallato.R;

import java.util.ArrayList;
import java.util.List;

public class GeoDeviceGeoListViewAdapter extends RecyclerView.Adapter<GeoDeviceGeoListViewAdapter.ViewHolder> {

    LayoutInflater inflater;
    List<GeoDeviceGeoListTp> modelList;
    List<GeoDeviceGeoListTp> myDeviceList;
    Context context;
    OnClickListener onClickListener;
    private ProgressDialog progress;

    public void setOnItemClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public interface OnClickListener {
        void onClick(int position, int id, int action);
    }

    public GeoDeviceGeoListViewAdapter(Context context, List<GeoDeviceGeoListTp> modelList) {
        this.context = context;
        this.modelList = modelList;
        this.myDeviceList = new ArrayList<>();
        myDeviceList.addAll(modelList);
        inflater = LayoutInflater.from(this.context);
        progress = new ProgressDialog(context);
    }

    @NonNull
    @Override
    public GeoDeviceGeoListViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.raw_geo_list_attach_selection, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull GeoDeviceGeoListViewAdapter.ViewHolder holder, int position) {
        GeoDeviceGeoListTp device = modelList.get(position);
        holder.name.setText(device.getName());
        // An empty description hides the text view. The else branch makes it visible again,
        // because a recycled row may have been hidden by an earlier bind.
        if (device.getDescription().equalsIgnoreCase("")) {
            holder.tvDesc.setVisibility(View.GONE);
        } else {
            holder.tvDesc.setText(device.getDescription());
            holder.tvDesc.setVisibility(View.VISIBLE);
        }

        // The earlier bind's listener is dropped first, so setting a recycled row's state fires
        // nothing.
        holder.SwitchBtn.setOnCheckedChangeListener(null);
        // Only an attach value of "true", in any case, checks the switch; any other value leaves
        // it off.
        if (device.getAttach().equalsIgnoreCase("true")) {
            holder.SwitchBtn.setChecked(true);
        } else {
            holder.SwitchBtn.setChecked(false);
        }
        holder.SwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Runs only for toggles made after binding. The item's attach value is not changed
                // here, and with no listener set the toggle is reported nowhere.
                if (isChecked) {
                    if (onClickListener != null) {
                        // The id must be a decimal integer string; otherwise Integer.parseInt
                        // throws NumberFormatException inside this callback.
                        onClickListener.onClick(position, Integer.parseInt(device.getId()), 0);
                    }
                } else {
                    if (onClickListener != null) {
                        onClickListener.onClick(position, Integer.parseInt(device.getId()), 1);
                    }
                }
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

    /**
     * Holds the row's views, looked up once per inflated row so that every bind reuses them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name, tvDesc;
        LinearLayout llData;
        Switch SwitchBtn;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tvName);
            tvDesc = itemView.findViewById(R.id.tvDesc);
            llData = itemView.findViewById(R.id.llData);
            SwitchBtn = itemView.findViewById(R.id.SwitchBtn);
        }
    }
}
