/*
 * Shows a dialog that sends a command to one device. It asks the server for the command types the
 * device supports, lists them in a spinner under localized names, and posts the chosen one. Each
 * spinner row carries its raw type as a view tag, which both the selection listener and the send
 * handler read. Selecting the 'custom' type reveals a text field whose contents are sent as the
 * command data. A successful send clears that field and shows a toast.
 */
package com.rallato.rallato.Dialog;

import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rallato.rallato.APIService.WebServiceCallback;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.Model.Command;
import com.rallato.rallato.Model.CommandType;
import com.rallato.rallato.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class SendDeviceCommand extends DialogFragment {

    /**
     * Argument key for the device id, passed as a decimal string; Long.parseLong throws if the
     * value is missing or not a number.
     */
    public static final String EXTRA_DEVICE_ID = "deviceID";
    private Spinner commandsSpinner;
    private View sendButton;
    private EditText customCommand;
    
    /**
     * Maps server type keys to string resources; a type missing from the map is shown by its raw
     * key.
     */
    private static Map<String, Integer> i10nMapping = new HashMap<String, Integer>();

    static {
        i10nMapping.put("alarmArm", R.string.command_alarm_arm);
        i10nMapping.put("alarmDisarm", R.string.command_alarm_disarm);
        i10nMapping.put("engineStop", R.string.command_engine_stop);
        i10nMapping.put("engineResume", R.string.command_engine_resume);
        i10nMapping.put("positionPeriodic", R.string.command_position_periodic);
        i10nMapping.put("custom", R.string.custom);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_send_device_command, container, false);
        commandsSpinner = rootView.findViewById(R.id.commands);
        sendButton = rootView.findViewById(R.id.button_send);
        customCommand = rootView.findViewById(R.id.custom_command);
        final long deviceId = Long.parseLong(getArguments().getString(EXTRA_DEVICE_ID));

        MainApplication application = (MainApplication) getActivity().getApplication();
        // The request is asynchronous, so the spinner stays empty and nothing can be sent until
        // the type list arrives; a list that arrives after the dialog has closed is let go.
        application.getService().getCommandTypes(deviceId).enqueue(new WebServiceCallback<List<CommandType>>(getActivity()) {
            @Override
            public void onSuccess(Response<List<CommandType>> response) {
                if (!isAdded()) {
                    return;
                }
                List<CommandTypeDataHolder> commandsList = new ArrayList<>();
                List<CommandType> commandsTypes = response.body();
                // Each type keeps its raw key for sending and a display name for the spinner, in
                // the order the server returned them.
                for (CommandType commandType : commandsTypes) {
                     String name = getI10nString(commandType.getType());
                     commandsList.add(new CommandTypeDataHolder(commandType.getType(), name));
                }
                commandsSpinner.setAdapter(new CommandTypeAdapter(commandsList));
            }
        });

        commandsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The tag is the raw type set by CommandTypeAdapter.getView, so 'custom' is
                // matched on the server key rather than on the translated label.
                View selectedView = commandsSpinner.getSelectedView();
                String commandType = (String) selectedView.getTag();
                if (commandType.equals("custom")) {
                    customCommand.setVisibility(View.VISIBLE);
                } else {
                    customCommand.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new Command is built on each tap, carrying the device id parsed from the
                // arguments.
                final Command command = new Command();
                command.setDeviceId(deviceId);
                View selectedView = commandsSpinner.getSelectedView();
                // Nothing to send while the spinner has no type to show.
                if (selectedView == null) {
                    return;
                }
                String commandType = (String) selectedView.getTag();
                // Only the custom type carries text, stored under the key 'data'; other types send
                // just the device id and the type.
                if (commandType.equals("custom")) {
                    command.set("data", customCommand.getText().toString());
                }
                command.setType(commandType);


                MainApplication application = (MainApplication) getActivity().getApplication();
                application.getService().sendCommand(command).enqueue(new WebServiceCallback<Command>(getActivity()) {
                    @Override
                    public void onSuccess(Response<Command> response) {
                        // The text field is cleared only after the server accepts the command; the
                        // toast shows even when the dialog has closed meanwhile.
                        customCommand.setText(null);
                        // Uses the application context, so the toast does not depend on the
                        // fragment's activity.
                        Toast.makeText(application, R.string.command_sent, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        return rootView;

    }

    /**
     * Looks the key up in i10nMapping and returns the resource text. An unmapped key, or a
     * resource that cannot be found (logged as a warning), returns the key itself: 'engineStop'
     * gives the command_engine_stop text, while 'someType' comes back unchanged.
     */
    private String getI10nString(String key) {
        String res = key;
        Integer resId = i10nMapping.get(key);
        if (resId != null) {
            try {
                res = getActivity().getResources().getText(resId).toString();
            } catch (Resources.NotFoundException e) {
                Log.w(SendDeviceCommand.class.getSimpleName(), e);
            }
        }

        return res;
    }

    /**
     * getView tags each row with its raw type, which the spinner's selected view then exposes.
     * Dropdown rows are drawn by the base class from toString and carry no tag.
     */
    class CommandTypeAdapter extends ArrayAdapter<CommandTypeDataHolder> {
        CommandTypeAdapter(List<CommandTypeDataHolder> commandsTypes) {
            super(getActivity(), R.layout.support_simple_spinner_dropdown_item, android.R.id.text1, commandsTypes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            CommandTypeDataHolder commandType = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(commandType.name);
            view.setTag(commandType.type);
            return view;
        }
    }

    /**
     * toString returns the display name, which ArrayAdapter uses wherever it draws an item itself.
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

}
