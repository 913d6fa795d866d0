/*
 * Binds maintenance entries to RecyclerView rows. Each row shows the entry's name, an optional
 * type line, and its start and period values as a km range. The more icon on each row reports taps
 * to the listener from setOnItemClickListener, with the row position and action 0. The list passed
 * in is held by reference and drives the row count.
 */
package com.rallato.rallato.Adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallato.rallato.Model.Maintenance.MaintenanceList;
import com.rallato.rallato.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MaintenanceListViewAdapter extends RecyclerView.Adapter<MaintenanceListViewAdapter.ViewHolder> {
    LayoutInflater inflater;
    Context context;
    List<MaintenanceList> modelList;
    List<MaintenanceList> myDeviceList;
    private ProgressDialog progress;

    OnClickListener onClickListener;

    /**
     * Can be left unset. The tap handler skips the call when no listener is set.
     */
    public void setOnItemClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public MaintenanceListViewAdapter(Context context, List<MaintenanceList> modelList) {
        this.context = context;
        this.modelList = modelList;
        myDeviceList = new ArrayList<MaintenanceList>();
        this.myDeviceList.addAll(modelList);

        this.inflater = LayoutInflater.from(this.context);

        progress = new ProgressDialog(context);
    }

    public interface OnClickListener {
        void onClick(int position, int action);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.raw_maintenance_list, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MaintenanceList currentItem = modelList.get(position);

        holder.name.setText(currentItem.getName());
        // getType must not be null. An empty type hides the description with GONE, so the row
        // collapses around it.
        if (currentItem.getType().equalsIgnoreCase("")) {
            holder.tvDesc.setVisibility(View.GONE);
        } else {
            holder.tvDesc.setText(currentItem.getType());
            holder.tvDesc.setVisibility(View.VISIBLE);
        }
        Double ds = Double.valueOf(currentItem.getStart());
        Double dp = Double.valueOf(currentItem.getPeriod());
        // Both values are divided by 1000 to show km. For example, 2500 and 10000 become 2.5 and
        // 10.0.
        ds = ds / 1000;
        dp = dp / 1000;
        // "##.00" forces two decimals but no leading zero. 2.5 and 10.0 print as "2.50km to
        // 10.00km", while 0.25 would print as ".25km".
        holder.tvStart.setText(new DecimalFormat("##.00").format(ds) + "km to " + new DecimalFormat("##.00").format(dp) + "km");

        holder.ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    // Uses the position captured when this row was bound, and always sends action
                    // 0.
                    onClickListener.onClick(position, 0);
                }
            }
        });
    }

    @Override
    public long getItemId(int position) {
        return modelList.indexOf(position);
    }

    /**
     * Caches the row's child views once per created row, so rebinding needs no lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView tvStart;
        ImageView ivMore;
        LinearLayout llData;
        TextView tvDesc;

        public ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tvName);
            tvStart = view.findViewById(R.id.tvStart);
            ivMore = view.findViewById(R.id.ivMore);
            tvDesc = view.findViewById(R.id.tvDesc);

            llData = view.findViewById(R.id.llData);
        }
    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }
}
