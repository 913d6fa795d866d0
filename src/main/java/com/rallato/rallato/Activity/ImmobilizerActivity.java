/*
 * Lets the user pick a tracked device, a model and an engine command, then sends that command to
 * the server. On creation it shows a progress dialog and chains two async loads: GetDevices fills
 * the devices map by id, then GetPositions joins each last position with its device into
 * deviceRows, fills the device spinner and the parallel deviceList, and calls setModelStaticData to
 * fill the model and command spinners before the dialog is dismissed. Spinner listeners record the
 * chosen positions and device id in fields. The send button reads those fields to build and post
 * one Command, and the screen closes on success.
 */
package com.rallato.rallato.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallato.rallato.APIService.WebService;
import com.rallato.rallato.APIService.WebServiceCallback;
import com.rallato.rallato.Dialog.SendDeviceCommand;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.Model.Command;
import com.rallato.rallato.Model.DeviceList;
import com.rallato.rallato.Model.ModelList;
import com.rallato.rallato.Model.Position;
import com.rallato.rallato.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class ImmobilizerActivity extends AppCompatActivity {

    /**
     * Empty until the device spinner reports a selection; the send button asks for a device while
     * it is empty and otherwise parses it as a long.
     */
    public String selectedDeviceId = "";
    public static final String EXTRA_DEVICE_ID = "deviceId";
    Context context;

    // Insertion order must match deviceName so spinner positions map to the right device
    Map<Long, DeviceList> deviceRows = new LinkedHashMap<>();
    /**
     * Shown at the start of onCreate and dismissed only at the end of a successful position load,
     * after all three spinners have adapters.
     */
    private ProgressDialog progress;
    private  Button sendButton;
    private EditText customCommand;
    /**
     * Devices from the device list request, keyed by id; GetPositions looks up each position's
     * device here, and each requireNonNull there throws if a position's device id has no entry.
     */
    private Map<Long, DeviceList> devices = new HashMap<>();
    private Spinner commandsSpinner;
    /**
     * Rebuilt from deviceRows values after positions load, so index i here is the same device as
     * device spinner position i.
     */
    List<DeviceList> deviceList = new ArrayList<>();
    private Spinner selectModel;
    private Spinner selectDevice;
    List<String> deviceName = new ArrayList<>();
    List<String> modelName = new ArrayList<>();
    String selectedDeviceName = "";
    /**
     * Kept in the same order as modelName, so model spinner position selectedModelPosition indexes
     * straight into this list.
     */
    ArrayList<ModelList> modelList = new ArrayList<>();
    /**
     * Labels of the command spinner in the order resume, stop, custom; the send button chooses what
     * to send by the spinner position.
     */
    List<String> commandList = new ArrayList<>();
    /**
     * Maps command type keys to string resource ids for getI10nString.
     */
    private static Map<String, Integer> i10nMapping = new HashMap<>();
    /**
     * Selected model spinner position; -1 until the model spinner reports a selection.
     */
    int selectedModelPosition = -1;
    /**
     * Selected command spinner position; -1 until set, and it also decides whether the custom text
     * field is shown.
     */
    int selectedCommandPosition = -1;
    static {
        i10nMapping.put("alarmArm", R.string.command_alarm_arm);
        i10nMapping.put("alarmDisarm", R.string.command_alarm_disarm);
        i10nMapping.put("engineStop", R.string.command_engine_stop);
        i10nMapping.put("engineResume", R.string.command_engine_resume);
        i10nMapping.put("positionPeriodic", R.string.command_position_periodic);
        i10nMapping.put("custom", R.string.custom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_immobilizer);
        context = this;
        progress = new ProgressDialog(context);
        progress.setMessage(context.getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();
        // Starts the device load; its callback chain then loads positions, fills the spinners and
        // dismisses the progress dialog.
        GetDevices();
        selectModel = findViewById(R.id.selectModel);
        selectDevice = findViewById(R.id.selectDevice);


        sendButton = findViewById(R.id.button1);
        MainApplication application = ((MainApplication) getApplication());

        commandsSpinner = findViewById(R.id.commands);
        customCommand = findViewById(R.id.custom_command);


        selectModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                 // Only the position is kept; the model entry is looked up when the send button is
                 // clicked.
                 selectedModelPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        selectDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i maps into deviceList because deviceList is built in the same order as
                // the deviceName adapter.
                selectedDeviceId = String.valueOf(deviceList.get(i).getId());
                selectedDeviceName = deviceList.get(i).getName();
                Log.e("d_ID = ", selectedDeviceId);
                Log.e("d_name = ", selectedDeviceName);


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        commandsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                 selectedCommandPosition =position;

                // Position 2 is the custom label, added third in setModelStaticData, so the free
                // text field is visible only for it; positions 0 and 1 send preset model strings.
                if (selectedCommandPosition==0){

                    customCommand.setVisibility(View.GONE);

                }
                else if (selectedCommandPosition==1){

                    customCommand.setVisibility(View.GONE);

                }
                else if (selectedCommandPosition==2){
                    customCommand.setVisibility(View.VISIBLE);

                }else{
                    customCommand.setVisibility(View.GONE);

                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Toast.makeText(application, "Select Device",Toast.LENGTH_SHORT).show();

            }
        });


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedDeviceId.isEmpty()) {
                    Toast.makeText(context, R.string.please_select_device, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Every request uses the custom type and carries the raw device text in data,
                // whether it is typed by the user or taken from the selected model.
                Command command = new Command();
                command.setDeviceId(Long.parseLong(selectedDeviceId));
                command.setType("custom");
                // Reads both positions recorded by the listeners; both must be set, since -1 would
                // fail the list lookups.
                String spinValue = commandList.get(selectedCommandPosition);
                String selectedmodel = modelList.get(selectedModelPosition).getModel();
                // Position 2 is the custom label, whatever the language; it sends the typed text as
                // is.
                if (selectedCommandPosition == 2){
                    String customText = customCommand.getText().toString();
                    Log.e("custom", customText);
                    command.set("data", customText);
                }else{
                    Log.e("spinValue111", selectedmodel+selectedModelPosition);
                    // Scans every model with the selected name; if names repeat, the last match
                    // wins because each match overwrites data, and if none match, data is never
                    // set.
                    for (int i = 0; i<modelList.size(); i++){
                        if(selectedmodel.equalsIgnoreCase(modelList.get(i).getModel())){
                            // Position 1 is the stop label, whatever the language; the resume
                            // label gets the start command.
                            if (selectedCommandPosition == 1){
                                Log.e("stop", spinValue+modelList.get(i).getStopCommand());
                                command.set("data", modelList.get(i).getStopCommand());
                            }else{
                                Log.e("start", spinValue+","+modelList.get(i).getStartCommand());

                                command.set("data", modelList.get(i).getStartCommand());


                            }

                        }
                    }
                }


                ((MainApplication) getApplication()).getService().sendCommand(command).enqueue(new WebServiceCallback<Command>(context) {
                    @Override
                    public void onSuccess(Response<Command> response) {
                        customCommand.setText(null);
                        Toast.makeText(context, R.string.command_sent, Toast.LENGTH_LONG).show();
                        finish();
                    }
                });

            }
        });


        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Send Command");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the localized text for a command type key, or the key itself when it has no mapping
     * or the resource is not found, logging a warning in that case.
     */
    private String getI10nString(String key) {
        Integer resId = i10nMapping.get(key);
        if (resId != null) {
            try {
                return context.getResources().getText(resId).toString();
            } catch (Resources.NotFoundException e) {
                Log.w(SendDeviceCommand.class.getSimpleName(), e);
            }
        }
        return key;
    }

    /**
     * Shows each holder's display name while tagging the row view with its type key, so code
     * reading the view can recover the key.
     */
    class CommandTypeAdapter extends ArrayAdapter<CommandTypeDataHolder> {
        CommandTypeAdapter(List<CommandTypeDataHolder> objects) {
            super(context, R.layout.support_simple_spinner_dropdown_item, android.R.id.text1, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            CommandTypeDataHolder object = getItem(position);
            TextView textView = view.findViewById(android.R.id.text1);
            textView.setText(object.name);
            view.setTag(object.type);

            return view;
        }
    }

    /**
     * Pairs a command type key with its display name; toString returns the name, which is what
     * ArrayAdapter shows by default.
     */
    static class CommandTypeDataHolder {
        private String type;
        private String name;

        public CommandTypeDataHolder(String type, String name) {
            this.type = type;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

    }

    /**
     * Loads all devices into devices by id, skipping null entries, and then always calls
     * GetPositions, even when the body is null, in which case the position step runs against an
     * empty map.
     */
    public void GetDevices() {
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getDevicesList().enqueue(new WebServiceCallback<List<DeviceList>>(context) {
                    @Override
                    public void onSuccess(Response<List<DeviceList>> result) {
                        if (result.body() != null) {
                            for (DeviceList device : result.body()) {
                                if (device != null) {
                                    devices.put(device.getId(), device);
                                }

                            }
                        }
                        GetPositions();

                    }
                });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
    }

    /**
     * Joins each last position with its device to build the rows of the device spinner, then fills
     * the model and command spinners.
     */
    public void GetPositions() {
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getLastPositions().enqueue(new WebServiceCallback<List<Position>>(context) {
                    @Override
                    public void onSuccess(Response<List<Position>> result) {
                        if (result.body() != null) {
                            for (Position position : result.body()) {
                                long value = position.getDeviceId();
                                // A new row per position, shadowing the deviceList field; it takes
                                // address, speed and fix time from the position and the rest from
                                // the matching device.
                                DeviceList deviceList =new DeviceList();
                                Date today = new Date();

                                Date firstDate = position.getFixTime();
                                long ageMillis = today.getTime() - firstDate.getTime();
                                deviceList.setAddress(position.getAddress());
                                deviceList.setName(Objects.requireNonNull(devices.get(value)).getName());
                                deviceList.setId(Objects.requireNonNull(devices.get(value)).getId());
                                deviceList.setStatus(Objects.requireNonNull(devices.get(value)).getStatus());
                                deviceList.setPositionId(Objects.requireNonNull(devices.get(value)).getPositionId());
                                deviceList.setSpeed(position.getSpeed());
                                deviceList.setFixTime(position.getFixTime());
                                deviceList.setLastUpdate(Objects.requireNonNull(devices.get(value)).getLastUpdate());
                                // Keyed by device id, so the one-to-one order with deviceName
                                // holds only while each device has at most one position in the
                                // response.
                                deviceRows.put(position.getDeviceId(), deviceList);
                                deviceName.add(Objects.requireNonNull(devices.get(value)).getName());
                           }
                        }

                        ArrayAdapter<String> deviceAdapter = new ArrayAdapter<>(context,
                                android.R.layout.simple_spinner_item, deviceName);

                        // set simple layout resource file
                        // for each item of spinner
                        deviceAdapter.setDropDownViewResource(
                                android.R.layout.simple_spinner_dropdown_item);

                        // Set the ArrayAdapter (ad) data
                        // on the Spinner which binds data to spinner

                        selectDevice.setAdapter(deviceAdapter);

                        // Clears, then copies the map values in insertion order, so deviceList
                        // lines up with deviceName and the device spinner positions.
                        deviceList.clear();
                        deviceList.addAll(deviceRows.values());
                        setModelStaticData();

                        // Reached only from the success callback, so the dialog stays up while
                        // loads are pending.
                        progress.dismiss();





                    }
                });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
    }

    /**
     * Fills modelList with fixed model entries and their start and stop strings, mirrors the names
     * into modelName for the model spinner, and fills the command spinner; modelName is cleared
     * first but commandList is not, so each call appends three more labels.
     */
    private void setModelStaticData() {
        modelList.clear();
        ModelList vt1 = new ModelList();
        vt1.setModel("VT1");
        vt1.setStartCommand("#6666#OF#");
        vt1.setStopCommand("#6666#CF#");
        modelList.add(vt1);
        ModelList vt2 = new ModelList();
        vt2.setModel("VT2");
        vt2.setStartCommand("RELAY,0#");
        vt2.setStopCommand("RELAY,1#");
        modelList.add(vt2);
        ModelList vt3 = new ModelList();
        vt3.setModel("VT3");
        vt3.setStartCommand("HFYD#");
        vt3.setStopCommand("DYD#");
        modelList.add(vt3);
        ModelList rlocator = new ModelList();
        rlocator.setModel("R-Locator");
        rlocator.setStartCommand("@CLR##OP1,@@<CL><LF>");
        rlocator.setStopCommand("@SET##OP1,@@<CL><LF>");
        modelList.add(rlocator);
        ModelList fm = new ModelList();
        fm.setModel("FM");
        fm.setStartCommand("setdigout 0");
        fm.setStopCommand("setdigout 1");
        modelList.add(fm);
        modelName.clear();
        for (int i = 0; i < modelList.size(); i++) {
            modelName.add(modelList.get(i).getModel());
        }
        ArrayAdapter<String> modelAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, modelName);

        // set simple layout resource file
        // for each item of spinner
        modelAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        // Set the ArrayAdapter (ad) data
        // on the Spinner which binds data to spinner

        selectModel.setAdapter(modelAdapter);
        // Order matters: the command listener and the send button treat position 1 as stop and
        // position 2 as custom.
        commandList.add(context.getResources().getString(R.string.command_engine_resume));
        commandList.add(context.getResources().getString(R.string.command_engine_stop));
        commandList.add(context.getResources().getString(R.string.custom));
        ArrayAdapter<String> commandAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, commandList);
        commandAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        commandsSpinner.setAdapter(commandAdapter);

    }

    /**
     * Loads the model list from a separate fixed server with its own Retrofit instance, replaces
     * modelList with the response and appends the names to modelName without clearing it first.
     */
    private void getModel() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://commands.fleet-server.example")
                .addConverterFactory(JacksonConverterFactory.create())
                .build();
        WebService apiInterface = retrofit.create(WebService.class);
        Call<ArrayList<ModelList>> call = apiInterface.getLastCommandList();
        call.enqueue(new Callback<ArrayList<ModelList>>() {
            @Override
            public void onResponse(Call<ArrayList<ModelList>> call, Response<ArrayList<ModelList>> response) {
                // Requires both a body and a success status before replacing modelList; otherwise
                // the current models stay.
                if (response.body() != null && response.isSuccessful()) {
                    modelList = response.body();
                    for (int i = 0; i < modelList.size(); i++) {
                        modelName.add(modelList.get(i).getModel());
                    }
                    ArrayAdapter<String> modelAdapter = new ArrayAdapter<>(context,
                            android.R.layout.simple_spinner_item, modelName);

                    // set simple layout resource file
                    // for each item of spinner
                    modelAdapter.setDropDownViewResource(
                            android.R.layout.simple_spinner_dropdown_item);

                    // Set the ArrayAdapter (ad) data
                    // on the Spinner which binds data to spinner

                    selectModel.setAdapter(modelAdapter);


                    }

            }

            @Override
            public void onFailure(Call<ArrayList<ModelList>> call, Throwable t) {
                Log.e("aa", t.getMessage());
                Toast.makeText(ImmobilizerActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });


    }
}
