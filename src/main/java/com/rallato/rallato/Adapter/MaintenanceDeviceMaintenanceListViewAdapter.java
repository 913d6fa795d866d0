/*
 * Binds attachable maintenance entries to RecyclerView rows. Each row shows the entry's name, an
 * optional type line, a start-to-period range in km, and a switch for its attached state. The
 * switch is set from the model on each bind, and toggles are passed to the listener from
 * setOnItemClickListener together with the entry's numeric ID. The model's attach value is left
 * unchanged here.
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

import com.rallato.rallato.Model.Maintenance.MaintenanceDeviceMaintenanceListTp;
import com.rallato.rallato.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MaintenanceDeviceMaintenanceListViewAdapter extends RecyclerView.Adapter<MaintenanceDeviceMaintenanceListViewAdapter.ViewHolder> {
    LayoutInflater inflater;
    Context context;
    List<MaintenanceDeviceMaintenanceListTp> modelList;
    List<MaintenanceDeviceMaintenanceListTp> myDeviceList;
    private ProgressDialog progress;

    MaintenanceDeviceMaintenanceListViewAdapter.OnClickListener onClickListener;

    public void setOnItemClickListener(MaintenanceDeviceMaintenanceListViewAdapter.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * The list is kept by reference, so changes the caller makes to it show up once the adapter is
     * notified.
     */
    public MaintenanceDeviceMaintenanceListViewAdapter(Context context, List<MaintenanceDeviceMaintenanceListTp> modelList) {
        this.context = context;
        this.modelList = modelList;
        myDeviceList = new ArrayList<MaintenanceDeviceMaintenanceListTp>();
        this.myDeviceList.addAll(modelList);

        this.inflater = LayoutInflater.from(this.context);

        progress = new ProgressDialog(context);
    }

    /**
     * action is 0 when the switch is turned on (attach) and 1 when it is turned off (detach). id
     * is the entry's ID parsed as an int.
     */
    public interface OnClickListener {
        void onClick(int position, int id, int action);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.raw_maintenance_list_attach_selection, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MaintenanceDeviceMaintenanceListTp currentItem = modelList.get(position);

        holder.name.setText(currentItem.getName());
        // getType must not be null. An empty type hides the description view entirely (GONE), so
        // it takes no space in the row.
        if (currentItem.getType().equalsIgnoreCase("")) {
            holder.tvDesc.setVisibility(View.GONE);
        } else {
            holder.tvDesc.setText(currentItem.getType());
            holder.tvDesc.setVisibility(View.VISIBLE);
        }

        Double ds = Double.valueOf(currentItem.getStart());
        Double dp = Double.valueOf(currentItem.getPeriod());
        // Dividing by 1000 turns the stored values into km, e.g. a start of 15000 becomes 15.0.
        ds = ds / 1000;
        dp = dp / 1000;
        // "##.00" always prints two decimals but no forced integer digit. 15.0 prints as "15.00"
        // and 0.5 prints as ".50", giving for example "15.00km to .50km".
        holder.tvStart.setText(new DecimalFormat("##.00").format(ds) + "km to " + new DecimalFormat("##.00").format(dp) + "km");

        // The earlier bind's listener is dropped first, so setting a recycled row's state fires
        // nothing.
        holder.SwitchBtn.setOnCheckedChangeListener(null);
        // Only the text "true", in any case, checks the switch. Any other value leaves it off.
        if (currentItem.getAttach().equalsIgnoreCase("true")) {
            holder.SwitchBtn.setChecked(true);
        } else {
            holder.SwitchBtn.setChecked(false);
        }
        holder.SwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {  //attach
                    if (onClickListener != null) {
                        // getId must hold a decimal integer, or Integer.parseInt throws when the
                        // switch is toggled.
                        onClickListener.onClick(position, Integer.parseInt(currentItem.getId()), 0);
                    }
                } else {    //detach
                    if (onClickListener != null) {
                        onClickListener.onClick(position, Integer.parseInt(currentItem.getId()), 1);
                    }
                }
            }
        });
    }

    @Override
    public long getItemId(int position) {
        return modelList.indexOf(position);
    }

    /**
     * Caches the row's child views so a recycled row can be rebound without new lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView tvStart;
        LinearLayout llData;
        TextView tvDesc;
        Switch SwitchBtn;

        public ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tvName);
            tvStart = view.findViewById(R.id.tvStart);
            tvDesc = view.findViewById(R.id.tvDesc);
            llData = view.findViewById(R.id.llData);
            SwitchBtn = view.findViewById(R.id.SwitchBtn);
        }
    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }
}
