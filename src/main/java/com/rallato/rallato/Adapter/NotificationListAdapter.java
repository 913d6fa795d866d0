/*
 * Binds notification types to RecyclerView rows, each with a switch for its "always" setting.
 * Toggling a switch first writes "true" or "false" into that item's model, then tells the listener
 * from setOnItemClickListener. The listener can therefore read the new state from the list item at
 * the reported position.
 */
package com.rallato.rallato.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallato.rallato.Model.NotificationList;
import com.rallato.rallato.R;

import java.util.List;

public class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.ViewHolder> {
    LayoutInflater inflater;
    Context context;
    List<NotificationList> modelList;

    OnClickListener onClickListener;

    public void setOnItemClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public NotificationListAdapter(Context context, List<NotificationList> modelList) {
        this.context = context;
        // The list is held by reference, so the model updates made by the switches land in the
        // caller's list.
        this.modelList = modelList;

        this.inflater = LayoutInflater.from(this.context);
    }

    public interface OnClickListener {
        void onClick(int position, int action);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_list, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        NotificationList currentItem = modelList.get(position);

        // The row's label is the notification's type text.
        holder.name.setText(currentItem.getType());
        // A recycled holder's old listener must not fire for the previous item.
        holder.SwitchBtn.setOnCheckedChangeListener(null);
        // getAlways must not be null. Only "true", in any case, turns the switch on.
        if (currentItem.getAlways().equalsIgnoreCase("true")) {
            holder.SwitchBtn.setChecked(true);
        } else {
            holder.SwitchBtn.setChecked(false);
        }
        holder.SwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {  //enable
                    // The model is updated before the listener runs, so the listener sees the new
                    // value.
                    currentItem.setAlways("true");
                } else {    //disable
                    currentItem.setAlways("false");
                }
                if (onClickListener != null) {
                    // Action is always 0. The on/off state is carried in the model, not in the
                    // callback arguments.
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
     * Caches the label and switch for a row, so recycled rows are rebound without new lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        Switch SwitchBtn;

        public ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.Name);

            SwitchBtn = view.findViewById(R.id.SwitchBtn);
        }
    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }
}
