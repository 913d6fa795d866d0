/*
 * Shows each tracked device as a RecyclerView row with its name, IMEI, activation date, address, a
 * status line built from speed and fix age, and status icons, and lets the user edit, share or
 * open the device. onBindViewHolder picks the status text and marker drawable for each row and
 * writes the chosen image id back into the model. It then wires three actions: an edit dialog, a
 * plain-text share, and a tap on the row body that is forwarded to the registered OnClickListener.
 * The edit dialog sends a device update through the service obtained from MainApplication and
 * copies the accepted values into the local model. filter narrows the shown rows by name against a
 * copy of the list taken at construction, and the adapter-wide fields type, selected, name and
 * speed_limit carry the edit dialog's values from opening through the network callbacks.
 */
package com.rallato.rallato.Adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallato.rallato.APIService.WebService;
import com.rallato.rallato.APIService.WebServiceCallback;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.Model.DeviceListActivityModel;
import com.rallato.rallato.Model.DeviceUpdate;
import com.rallato.rallato.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DeviceListViewActivityAdapter extends RecyclerView.Adapter<DeviceListViewActivityAdapter.ViewHolder> {

    /**
     * The list the adapter displays, which is the caller's own list; filter clears and refills it
     * in place, so the caller sees the change too, and rows index it by position.
     */
    List<DeviceListActivityModel> modelList;
    /**
     * Holds every device given at construction; filter always draws from it, so devices added to
     * modelList afterwards are never matched by filter.
     */
    List<DeviceListActivityModel> myDeviceList;
    Activity context;
    LayoutInflater inflater;
    /**
     * These four fields hold the edit dialog's working values. They belong to the adapter rather
     * than a row, so opening any row's dialog overwrites them, and the save and network callbacks
     * read whatever they hold when they run.
     */
    String type = "";
    String selected = "";
    String name = "";
    String speed_limit = "";
    /**
     * Created once and reused as the spinner for every save.
     */
    private ProgressDialog progress ;
    DeviceListViewActivityAdapter.OnClickListener onClickListener;

    public DeviceListViewActivityAdapter(Activity context, List<DeviceListActivityModel> modelList) {
        this.context = context;
        this.modelList = modelList;
        this.myDeviceList = new ArrayList<>();
        // Only the references are copied, so both lists share the same model objects and an edit
        // to a model shows in both.
        this.myDeviceList.addAll(modelList);
        progress = new ProgressDialog(context);
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * Looks each view up once when a row is inflated, so binding does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView name, address, viewStatus, textIMEI, textActivationDate;
        public ImageView status;
        public LinearLayout llData;
        ImageView ivKey, ivSignal, ivCar, ivShare , ivEdit;

        public ViewHolder(@NonNull View view) {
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
            ivShare = view.findViewById(R.id.ivShare);
            ivEdit = view.findViewById(R.id.ivEdit);
        }
    }

    /**
     * Receives the row position and an action code; this adapter only ever sends 0, from a tap on
     * the row body.
     */
    public interface OnClickListener {
        void onClick(int position,int action);
    }

    /**
     * The row-body click handler calls whatever listener is set here, so set it before rows can be
     * tapped.
     */
    public void setOnItemClickListener(DeviceListViewActivityAdapter.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @androidx.annotation.NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against parent with attachToRoot false gives the row the parent's layout
        // params while leaving RecyclerView to attach it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_activity_item,parent,false);
        return new ViewHolder(view);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(@androidx.annotation.NonNull ViewHolder holder, @SuppressLint("RecyclerView") int position) {

        final DeviceListActivityModel device = modelList.get(position);
        // Scales the model speed by 1.852, the knots-to-km/h factor; this km/h value drives the
        // static and moving tests, the shown speed and the signal icon.
        double speed = device.getSpeed()*1.852;

        Date now = new Date();
        Date fixTime = device.getFixTime();
        // Age of the last fix in milliseconds; a fix time in the future gives a negative value and
        // negative parts below.
        long timeDifference = (now.getTime() - fixTime.getTime());

        // Each unit is the total in that unit minus the whole larger units. Example: 90,061,000 ms
        // gives day 1, hour 25 - 24 = 1, minute 1501 - 1500 = 1 and second 90061 - 90060 = 1.
        long day = (int) TimeUnit.MILLISECONDS.toDays(timeDifference);
        long hour = (int) (TimeUnit.MILLISECONDS.toHours(timeDifference) - TimeUnit.DAYS.toHours((int) TimeUnit.MILLISECONDS.toDays(timeDifference)));
        long minute = (int) (TimeUnit.MILLISECONDS.toMinutes(timeDifference) - TimeUnit.HOURS.toMinutes((int) TimeUnit.MILLISECONDS.toHours(timeDifference)));
        long second = (int) (TimeUnit.MILLISECONDS.toSeconds(timeDifference) - TimeUnit.MINUTES.toSeconds((int) TimeUnit.MILLISECONDS.toMinutes(timeDifference)));
        // The whole age in minutes, which the status tests below use.
        long ageMinutes = timeDifference / (1000 * 60);

        String days = String.valueOf(day);
        String hours = String.valueOf(hour);
        String minutes = String.valueOf(minute);
        String seconds = String.valueOf(second);

        // Leading zero units are dropped: 0 days and 2 hours shows "2hr 5min 3sec ", 0 days and 0
        // hours shows "5min 3sec ", and the example above shows "1days 1hr 1min 1sec ". A nonzero
        // day count with zero hours still prints "0hr".
        String ageText;
        if (day == 0 && hour != 0) {
            ageText = hours + "hr "+minutes + "min "+ seconds+"sec ";
        } else if (day == 0 && hour == 0) {
            ageText = minutes+"min "+ seconds+"sec ";
        } else {
            ageText = days + "days " + hours + "hr " + minutes + "min " + seconds + "sec ";
        }

        Resources res = context.getResources();

        String statustxt = "";
        // Branch order matters. A slow online device counts as static before the age is checked;
        // a faster one counts as moving only while its fix is under a minute old.
        if(Objects.equals(device.getStatus(), "online") && speed<3.0) {
            statustxt = context.getResources().getString(R.string.static_txt)+" "+ageText;
            // The drawable name comes from the category: category "truck" looks up
            // marker_truck_static, and getIdentifier returns 0 when no drawable has that name. The
            // id is stored on the model, and holder.status reads it from there below.
            modelList.get(position).setImageId(res.getIdentifier("marker_" + modelList.get(position).getCategory() + "_static", "drawable", context.getPackageName()));
        }else if(Objects.equals(device.getStatus(), "online") &&  ageMinutes>=1){
            statustxt = context.getResources().getString(R.string.static_txt)+" "+ageText;
            modelList.get(position).setImageId(res.getIdentifier("marker_" + modelList.get(position).getCategory() + "_static", "drawable", context.getPackageName()));
        }else if(Objects.equals(device.getStatus(), "online") &&  ageMinutes<1){
            // Example: an online device at 10 km/h with a fix 30 seconds old has ageMinutes 0, so
            // the text is the moving string followed by "10.0 KM/H"; %.1f follows the default
            // locale, so the decimal mark may be a comma.
            statustxt = context.getResources().getString(R.string.moving)+" "+ String.format("%.1f", speed)+" KM/H";
            modelList.get(position).setImageId(res.getIdentifier("marker_" + modelList.get(position).getCategory() + "_online", "drawable", context.getPackageName()));
        }else if(Objects.equals(device.getStatus(), "unknown")){
            statustxt = context.getResources().getString(R.string.unknown)+" "+ageText;
            modelList.get(position).setImageId(res.getIdentifier("marker_" + modelList.get(position).getCategory() + "_static", "drawable", context.getPackageName()));
        }else{
            statustxt = context.getResources().getString(R.string.offline)+" "+ageText;
            modelList.get(position).setImageId(res.getIdentifier("marker_" + modelList.get(position).getCategory() + "_offline", "drawable", context.getPackageName()));
        }

        holder.name.setText(device.getName());
        holder.textActivationDate.setText("Activation Date :- "+device.getActivationdate());
        holder.textIMEI.setText("IMEI :- "+device.getUniqueId());
        holder.address.setText(device.getAddress());
        // device is the same object as modelList.get(position), so this reads the image id that
        // was just set above.
        holder.status.setImageResource(device.getImageId());
        holder.viewStatus.setText(statustxt);

        // Unlike the branches above, this test ignores case and needs speed above 3.0, so a device
        // at exactly 3.0 km/h falls to the age test above while its signal icon stays off.
        if(device.getStatus().equalsIgnoreCase("Online") && speed>3.0){
            holder.ivSignal.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_signal_on));
        }else {
            holder.ivSignal.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_signal_off));
        }

        // This test uses the unconverted model speed, not km/h: a raw speed of 2.0 is 3.704 km/h,
        // which turns the signal icon on but leaves the car icon off.
        if(device.getSpeed()>3.0){
            holder.ivCar.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_car_on));
        }else {
            holder.ivCar.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_car_off));
        }

        holder.ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every tap reloads the shared fields from this row's device, discarding whatever
                // an earlier dialog left in them.
                type = device.getCategory();
                name = device.getName();
                // position is the row index captured when the row is bound. The update and the
                // local write-back both index modelList with it, so the list must not be filtered
                // or reordered while the request is in flight.
                speed_limit = "";
                // The stored attribute is taken in its string form; a missing key leaves
                // speed_limit empty and the speed field blank.
                if (device.getAttributes().containsKey("speedLimit")) {
                    speed_limit = String.valueOf(device.getAttributes().get("speedLimit"));
                }
                // A null category preselects car. An empty category leaves selected empty, so save
                // refuses with a toast until an icon is tapped.
                if(type == null){
                    selected = "car";
                }else {
                    selected = type;
                }
                // A new dialog is built on each tap, and its views are looked up in
                // popup_device_edit.
                final Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.popup_device_edit);
                dialog.setTitle("Custom Alert Dialog");
                final EditText editText = dialog.findViewById(R.id.editText);
                final EditText editTextSpped = dialog.findViewById(R.id.editTextSpped);
                ImageView car = dialog.findViewById(R.id.ivCar);
                ImageView truck = dialog.findViewById(R.id.ivTruck);
                ImageView tractor = dialog.findViewById(R.id.ivTractor);
                ImageView person = dialog.findViewById(R.id.ivPerson);
                final ImageView motorcycle = dialog.findViewById(R.id.ivMotorcycle);
                final ImageView bus = dialog.findViewById(R.id.bus);
                ImageView ivCancel = dialog.findViewById(R.id.ivCancel);
                Button save = dialog.findViewById(R.id.save);
                Button cancel = dialog.findViewById(R.id.cancel);

                editText.setText(name);
                // The stored limit is converted from mph to km/h for display
                if(!speed_limit.equalsIgnoreCase("")){
                    try {
                        // The cast truncates: a stored 62.1 gives 62.1 / 0.62137 = 99.94, shown as
                        // 99. A stored value that does not parse leaves the field blank.
                        int limit = (int) (Double.parseDouble(speed_limit) / 0.62137);
                        speed_limit = String.valueOf(limit);
                        editTextSpped.setText(String.valueOf(speed_limit));
                    }catch (Exception e){
                        editTextSpped.setText("");
                    }
                }
                // Exactly one icon gets the border_shadow highlight. Matching ignores case, and a
                // null or unrecognised category highlights car.
                if (type  == null) {
                    tractor.setBackground(null);
                    truck.setBackground(null);
                    person.setBackground(null);
                    motorcycle.setBackground(null);
                    bus.setBackground(null);
                    car.setBackground(context.getResources().getDrawable(R.drawable.border_shadow));
                } else {
                    if (type.equalsIgnoreCase("car")) {
                        tractor.setBackground(null);
                        truck.setBackground(null);
                        person.setBackground(null);
                        motorcycle.setBackground(null);
                        bus.setBackground(null);
                        car.setBackground(context.getResources().getDrawable(R.drawable.border_shadow));
                    } else if (type.equalsIgnoreCase("truck")) {
                        tractor.setBackground(null);
                        car.setBackground(null);
                        person.setBackground(null);
                        motorcycle.setBackground(null);
                        bus.setBackground(null);
                        truck.setBackground(context.getResources().getDrawable(R.drawable.border_shadow));
                    } else if (type.equalsIgnoreCase("tractor")) {
                        truck.setBackground(null);
                        car.setBackground(null);
                        person.setBackground(null);
                        motorcycle.setBackground(null);
                        bus.setBackground(null);
                        tractor.setBackground(context.getResources().getDrawable(R.drawable.border_shadow));
                    } else if (type.equalsIgnoreCase("person")) {
                        truck.setBackground(null);
                        car.setBackground(null);
                        tractor.setBackground(null);
                        motorcycle.setBackground(null);
                        bus.setBackground(null);
                        person.setBackground(context.getResources().getDrawable(R.drawable.border_shadow));
                    } else if (type.equalsIgnoreCase("motorcycle")) {
                        truck.setBackground(null);
                        car.setBackground(null);
                        tractor.setBackground(null);
                        person.setBackground(null);
                        bus.setBackground(null);
                        motorcycle.setBackground(context.getResources().getDrawable(R.drawable.border_shadow));
                    } else if (type.equalsIgnoreCase("bus")) {
                        truck.setBackground(null);
                        car.setBackground(null);
                        tractor.setBackground(null);
                        person.setBackground(null);
                        motorcycle.setBackground(null);
                        bus.setBackground(context.getResources().getDrawable(R.drawable.border_shadow));
                    }else {
                        tractor.setBackground(null);
                        truck.setBackground(null);
                        person.setBackground(null);
                        motorcycle.setBackground(null);
                        bus.setBackground(null);
                        car.setBackground(context.getResources().getDrawable(R.drawable.border_shadow));
                    }
                }
                // Each icon tap records its category in selected and moves the highlight to
                // itself, so the highlight shown matches what save sends.
                car.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selected = "car";
                        tractor.setBackground(null);
                        truck.setBackground(null);
                        person.setBackground(null);
                        motorcycle.setBackground(null);
                        bus.setBackground(null);
                        car.setBackground(context.getResources().getDrawable(R.drawable.border_shadow));
                    }
                });

                truck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selected = "truck";
                        tractor.setBackground(null);
                        car.setBackground(null);
                        person.setBackground(null);
                        motorcycle.setBackground(null);
                        bus.setBackground(null);
                        truck.setBackground(context.getResources().getDrawable(R.drawable.border_shadow));
                    }
                });

                tractor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selected = "tractor";
                        truck.setBackground(null);
                        car.setBackground(null);
                        person.setBackground(null);
                        motorcycle.setBackground(null);
                        bus.setBackground(null);
                        tractor.setBackground(context.getResources().getDrawable(R.drawable.border_shadow));
                    }
                });
                person.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selected = "person";
                        truck.setBackground(null);
                        car.setBackground(null);
                        tractor.setBackground(null);
                        motorcycle.setBackground(null);
                        bus.setBackground(null);
                        person.setBackground(context.getResources().getDrawable(R.drawable.border_shadow));
                    }
                });
                motorcycle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selected = "motorcycle";
                        truck.setBackground(null);
                        car.setBackground(null);
                        tractor.setBackground(null);
                        person.setBackground(null);
                        bus.setBackground(null);
                        motorcycle.setBackground(context.getResources().getDrawable(R.drawable.border_shadow));
                    }
                });
                bus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selected = "bus";
                        truck.setBackground(null);
                        car.setBackground(null);
                        tractor.setBackground(null);
                        person.setBackground(null);
                        motorcycle.setBackground(null);
                        bus.setBackground(context.getResources().getDrawable(R.drawable.border_shadow));
                    }
                });

                save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Values are read only at save time; the name is not trimmed, so only an
                        // empty string is rejected.
                        name = editText.getText().toString();
                        speed_limit = editTextSpped.getText().toString();

                        // The entered km/h value is stored in mph
                        Double set_speed_limit = 0.0;
                        if(!speed_limit.equalsIgnoreCase("")){
                            try {
                                // Example: 100 entered becomes 62.137; text that does not parse
                                // leaves 0.0.
                                set_speed_limit = Double.parseDouble(speed_limit)*0.62137;
                            }catch (Exception e){

                            }
                        }

                        // Zero, negative and unparsable limits all become empty, which makes the
                        // update drop speedLimit instead of sending it.
                        if(set_speed_limit>0.0){
                            speed_limit = String.valueOf(set_speed_limit);
                        }else {
                            speed_limit = "";
                        }

                        // car is sent as default; when the dialog is opened again, default is not
                        // a known category, so the fallback branch highlights car.
                        if(selected.equalsIgnoreCase("car")){
                            selected = "default";
                        }
                        if (name.equalsIgnoreCase("")) {
                            Toast.makeText(context, "Enter Vehicle Name", Toast.LENGTH_SHORT).show();
                        }else if(selected.equalsIgnoreCase("")){
                            Toast.makeText(context, "Select Vehicle Type", Toast.LENGTH_SHORT).show();
                        }else {
                            // The dialog closes only once validation passes; after a toast it
                            // stays open with the entered values.
                            dialog.dismiss();
                            progress.setMessage(context.getResources().getString(R.string.app_loading));
                            progress.setCancelable(true);
                            // Being cancelable lets the user close the spinner with back while the
                            // request carries on.
                            progress.show();
                            // The cast requires the activity's application to be MainApplication;
                            // the service arrives later in onServiceReady.
                            MainApplication application = (MainApplication) context.getApplication();
                            application.getServiceAsync(new MainApplication.GetServiceCallback() {
                                @Override
                                public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {

                                    // The device's own attributes are sent, with speedLimit
                                    // replaced, or removed when no limit is set.
                                    Map<String, Object> attributes = new HashMap<>(modelList.get(position).getAttributes());
                                    attributes.remove("speedLimit");
                                     if(!speed_limit.equalsIgnoreCase("")){
                                         attributes.put("speedLimit", speed_limit);
                                     }

                                    // The one-element list only feeds the log line; the call sends
                                    // deviceUpdate on its own.
                                    List<DeviceUpdate> list = new ArrayList<>();
                                    // Fields other than name, category and attributes are copied
                                    // from the current model, so the update carries them
                                    // unchanged.
                                    DeviceUpdate deviceUpdate = new DeviceUpdate();
                                    deviceUpdate.setPhone(modelList.get(position).getPhone());
                                    deviceUpdate.setCategory(selected);
                                    deviceUpdate.setContact(modelList.get(position).getContact());
                                    deviceUpdate.setDisabled(modelList.get(position).getDisabled());
                                    deviceUpdate.setId(modelList.get(position).getId());
                                    deviceUpdate.setUniqueId(modelList.get(position).getUniqueId());
                                    deviceUpdate.setPositionId(modelList.get(position).getPositionId());
                                    deviceUpdate.setGroupId(modelList.get(position).getGroupId());
                                    deviceUpdate.setGeofenceIds(modelList.get(position).getGeofenceIds());
                                    deviceUpdate.setName(name);
                                    deviceUpdate.setLastUpdate(modelList.get(position).getLastUpdate());
                                    deviceUpdate.setModel(modelList.get(position).getModel());
                                    deviceUpdate.setAttributes(attributes);
                                    list.add(deviceUpdate);
                                    Log.e("size", String.valueOf(list.size()));
                                    // enqueue sends asynchronously; the callbacks below read the
                                    // shared name, selected and speed_limit when they run, not
                                    // when save was tapped.
                                    Call<ResponseBody> call = service.updateDevice(modelList.get(position).getId(),deviceUpdate);
                                    call.enqueue(new WebServiceCallback<ResponseBody>(context) {
                                        @Override
                                        public void onSuccess(Response<ResponseBody> response) {
                                            progress.dismiss();
                                            // The server's success is applied locally by position,
                                            // and notifyDataSetChanged rebinds every row so the
                                            // new name and category marker appear.
                                            modelList.get(position).setName(name);
                                            // The local model gets the same attributes that
                                            // were sent, so the list matches what the server was
                                            // told without reloading.
                                            Map<String, Object> attributes = new HashMap<>(modelList.get(position).getAttributes());
                                            attributes.remove("speedLimit");
                                            if(!speed_limit.equalsIgnoreCase("")){
                                                attributes.put("speedLimit", speed_limit);
                                            }
                                            modelList.get(position).setAttributes(attributes);
                                            // The model gets selected exactly as sent, so a device
                                            // saved as car holds default locally too.
                                            modelList.get(position).setCategory(selected);
                                            modelList.get(position).setAttributes(attributes);
                                            notifyDataSetChanged();
                                            Toast.makeText(application, "Successfully updated", Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                                            // The superclass handler runs first, then the spinner
                                            // closes and a short failure toast is shown; the local
                                            // model is left unchanged.
                                            super.onFailure(call, throwable);
                                            progress.dismiss();
                                            Toast.makeText(application, "Fail", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                @Override
                                public boolean onFailure() {
                                    progress.dismiss();
                                    return false;
                                }
                            });

                        }
                    }
                });

                ivCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // The size is set after setContentView, so the dialog spans the screen width and
                // wraps its height.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.show();

            }
        });
        holder.ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values are taken from the bound device at tap time; speed is the raw model
                // value, not the km/h figure shown in the row.
                String share_name = "Name :- "+device.getName();
                String share_address = "Address :- "+device.getAddress();
                String share_last_update = "Last Update :- "+device.getLastUpdate();
                String share_status = "Status :- "+device.getStatus();
                String share_phone = "Phone :- "+device.getPhone();
                String share_speed = "Speed :- "+device.getSpeed();

                // The link puts a pin at the device coordinates, with the name in parentheses as
                // its label.
                String share_url = "http://maps.google.com/maps?q=loc:"+device.getLatitude()+","+device.getLongitude()+" ("+device.getName()+")";

                String shareBody = share_name+"\n"+share_address+"\n"+share_last_update+"\n"+share_status+"\n"+share_phone+"\n"+share_speed+"\n\n"+share_url;

                // Plain-text ACTION_SEND goes through a chooser so the user picks the receiving
                // app; nothing but text is attached.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "RallaTo");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(sharingIntent, "Share on.."));
            }
        });
        holder.llData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the value captured at bind time, so the listener should read it
                // against the list as it was then.
                onClickListener.onClick(position,0);
            }
        });
    }

    @Override
    public long getItemId(int i) {
        return modelList.indexOf(i);
    }

    @Override
    public int getItemCount() {
        // The count follows modelList, so after filter only the matches are counted.
        return modelList.size();
    }

    /**
     * The query and names are lowercased with the default locale and matched as substrings, so
     * "ab" matches "Cab 1"; an empty query restores every device from myDeviceList.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        // The list is rebuilt from scratch on each call, so the rows always appear in
        // myDeviceList's order.
        modelList.clear();
        if (charText.length() == 0) {
            modelList.addAll(myDeviceList);
        }
        else {
            for (DeviceListActivityModel wp : myDeviceList) {
                if (wp.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    modelList.add(wp);
                }
            }
        }
        // A full rebind is used because any subset of rows may have changed.
        notifyDataSetChanged();
    }
}
