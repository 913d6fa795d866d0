/*
 * Binds each item to a row with its name, an optional description and an overflow icon that opens
 * a popup menu. Edit starts GeoEditActivity with the item's fields as extras. Delete is passed to
 * the listener as the bound position with action 0, and this adapter leaves removing the item from
 * modelList to that listener.
 */
package com.rallato.rallato.Adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallato.rallato.Activity.GeoEditActivity;
import com.rallato.rallato.Model.GEO.GeoList;
import com.rallato.rallato.R;

import java.util.ArrayList;
import java.util.List;

public class GeoListViewAdapter extends RecyclerView.Adapter<GeoListViewAdapter.ViewHolder> {

    LayoutInflater inflater;
    List<GeoList> modelList;
    List<GeoList> myDeviceList;
    Context context;
    OnClickListener onClickListener;
    private ProgressDialog progress;

    public void setOnItemClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public interface OnClickListener {
        void onClick(int position, int action);
    }

    public GeoListViewAdapter(Context context, List<GeoList> modelList) {
        this.context = context;
        this.modelList = modelList;
        this.myDeviceList = new ArrayList<>();
        myDeviceList.addAll(modelList);
        inflater = LayoutInflater.from(this.context);
        progress = new ProgressDialog(context);
    }

    @NonNull
    @Override
    public GeoListViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.raw_geo_list, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull GeoListViewAdapter.ViewHolder holder, int position) {
        GeoList device = modelList.get(position);
        holder.name.setText(device.getName());
        // An empty description hides the text view. The else branch shows it again, because a
        // recycled row may have been hidden by an earlier bind.
        if (device.getDescription().equalsIgnoreCase("")) {
            holder.tvDesc.setVisibility(View.GONE);
        } else {
            holder.tvDesc.setText(device.getDescription());
            holder.tvDesc.setVisibility(View.VISIBLE);
        }

        holder.ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is built anew on each tap, anchored to the overflow icon and filled
                // from the geo menu resource.
                PopupMenu popup = new PopupMenu(context, holder.ivMore);
                popup.inflate(R.menu.geo);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        // Returns true for edit and delete so that the menu treats them as
                        // handled; any other item returns false.
                        if (id == R.id.edit) {
                            // The edit screen gets the item's fields under the keys "Id", "name",
                            // "area", "description" and "calendarId", with "type" set to "old".
                            Intent intent = new Intent(context, GeoEditActivity.class);
                            intent.putExtra("Id", device.getId());
                            intent.putExtra("type", "old");
                            intent.putExtra("name", device.getName());
                            intent.putExtra("area", device.getArea());
                            intent.putExtra("description", device.getDescription());
                            intent.putExtra("calendarId", device.getCalendarId());
                            context.startActivity(intent);
                            return true;
                        } else if (id == R.id.delete) {
                            // Delete only reports the choice; with no listener set it does
                            // nothing.
                            if (onClickListener != null) {
                                onClickListener.onClick(position, 0);
                            }
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                popup.show();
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
        ImageView ivMore;
        LinearLayout llData;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tvName);
            ivMore = itemView.findViewById(R.id.ivMore);
            tvDesc = itemView.findViewById(R.id.tvDesc);
            llData = itemView.findViewById(R.id.llData);
        }
    }
}
