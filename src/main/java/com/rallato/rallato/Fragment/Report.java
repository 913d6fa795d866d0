/*
 * Builds the report screen: the user picks a report type, a device and a time window, and the
 * button opens a report activity with the device id and the window's start and end as UTC
 * timestamps. On creation a progress dialog is shown while GetDevices fetches the device map and
 * then calls GetPositions. GetPositions turns each last position of a known device into a row,
 * fills the device spinner and dismisses the dialog. The window lives in public static strings:
 * startFrom and endTo are what the intents carry, while start, end and the two pick fields hold
 * the local dates and times that the pickers combine. The period radio group rewrites these for
 * Today, Yesterday or a custom range, and its listener is also where the date and time picker
 * listeners get attached.
 */
package com.rallato.rallato.Fragment;

import android.app.DatePickerDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import com.rallato.rallato.APIService.WebService;
import com.rallato.rallato.APIService.WebServiceCallback;
import com.rallato.rallato.Activity.ReportActivity;
import com.rallato.rallato.Activity.StopReport;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.Model.DeviceList;
import com.rallato.rallato.Model.Position;
import com.rallato.rallato.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class Report extends Fragment {
    /**
     * Intent extra key under which every report intent carries the selected device id as a string.
     */
    public static final String EXTRA_DEVICE_ID = "deviceId";
    Map<Long, DeviceList> rowsById = new HashMap<>();
    /**
     * Filled by GetDevices and keyed by device id; GetPositions drops positions whose device is
     * absent and reads name, status, category and other fields from it.
     */
    private Map<Long, DeviceList> devices = new HashMap<>();
    /**
     * Rows appended in the same order as deviceName, so a device spinner position indexes both
     * lists.
     */
    List<DeviceList> deviceList = new ArrayList<>();
    private RadioGroup selectPeriod;
    private RadioButton selectedButton;
    public TableLayout tableVisible;
    private Spinner selectedReport;
    private Spinner selectDevice;
    private Button startDate, endDate, startTime, endTime, getButton;
    public  FragmentTransaction fragmentTransaction;
    private ProgressDialog progress;
    public Date pickedStartDate, pickedEndDate;
    /**
     * start and end hold the local day as text; in the custom range they are a bare "dd-MM-yyyy"
     * date, which the time listeners extend with the picked hour.
     */
    public static String start ="";
    public static String end = "";
    /**
     * UTC "yyyy-MM-dd'T'HH:mm:ss'Z'" text; these two are the only window values the get button
     * sends, and a picker sets them to null when its text fails to parse.
     */
    public static String startFrom = "";
    public static String endTo = "";
    /**
     * Display texts for the default window; the Today branch puts them back on the buttons.
     */
    public static String startDisDate = "";
    public static String startDisTime ="";
    public static String endDisDate = "";
    public static String endDisTime= "";
    /**
     * Empty until a time is picked, then "dd-MM-yyyy H:m:00". The date listeners test for
     * emptiness to choose between whole-day and timed parsing.
     */
    public static String pickStartTime ="";
    public static String pickEndTime ="";
    /**
     * Decimal text of the chosen device's id, set by the device spinner; empty until the spinner
     * reports a selection.
     */
    public static String selectedDeviceId ="";
    /**
     * Text of the selected report spinner item, matched by the get button's switch.
     */
    public static String reportType = "";
    String selectedDeviceName = "";
    Context context;
    /**
     * Spinner labels, one per kept position, kept parallel to deviceList.
     */
    List<String> deviceName = new ArrayList<>();



    /**
     * Inflates the layout, starts the device load and sets the default window to the current local
     * day, then wires the period, spinner and button listeners. The progress dialog is shown
     * before GetDevices so that filling the device spinner in GetPositions is what closes it.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_report, container, false);
        // GetPositions later builds the spinner adapter from this context.
        context=getActivity();
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();
        // Retrofit's enqueue answers asynchronously, so selectDevice is assigned below before
        // GetPositions uses it.
        GetDevices();
        startDate = v.findViewById(R.id.startDate);
        endDate = v.findViewById(R.id.txtEndDate);
        startTime = v.findViewById(R.id.startTime);
        endTime = v.findViewById(R.id.endTimetxt);
        getButton = v.findViewById(R.id.button1);
        selectPeriod = v.findViewById(R.id.radioGroup1);
        tableVisible = v.findViewById(R.id.dateLayout);
        selectedReport = v.findViewById(R.id.selectReport);
        selectDevice = v.findViewById(R.id.selectDevice);
        final Date currentTime = new Date();
        TimeZone gmtZone = TimeZone.getTimeZone("UTC");
        // The pattern's "12:00:00" has no letters, so it prints literally: the date followed by a
        // fixed "12:00:00".
        final SimpleDateFormat dateAt12Format = new SimpleDateFormat("dd-MM-yyyy 12:00:00", Locale.getDefault());
        // The current day's local midnight in a UTC+2 zone formats here as the previous day at
        // "T22:00:00Z".
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        utcFormat.setTimeZone(gmtZone);


        final SimpleDateFormat date = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        // Every character of this pattern is literal, so it prints "12:00:00" whatever time it is
        // given.
        final SimpleDateFormat time = new SimpleDateFormat("12:00:00", Locale.getDefault());

        // These assign the static fields, before the local Calendar below takes the name start.
        start = dateAt12Format.format(currentTime) + " AM";
        end = dateAt12Format.format(currentTime);

        // From here the name start means this Calendar and hides the static String field, which is
        // why the fields are reached through Report.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.HOUR, 0);
        // HOUR_OF_DAY is set last, so the calendar sits at local midnight; milliseconds stay, but
        // the UTC pattern has no field for them.
        start.set(Calendar.HOUR_OF_DAY, 0);
        Report.startFrom = utcFormat.format(start.getTime());

        // The same calendar moves one day on, so endTo is the next local midnight and the window
        // covers the whole current day.
        start.add(Calendar.DATE, +1);
        Report.endTo = utcFormat.format(start.getTime());

        startDisDate = date.format(currentTime);
        // With the literal time pattern this is always "12:00:00AM", and the end text is
        // "12:00:00PM".
        startDisTime = time.format(currentTime)+"AM";
        endDisDate = date.format(currentTime);
        endDisTime = time.format(currentTime) + "PM";
        startDate.setText(startDisDate);
        startTime.setText(startDisTime);
        endDate.setText(endDisDate);
        endTime.setText(endDisTime);



           // Same view as tableVisible, held in a final local so the radio listener can use it.
           final TableLayout dateLayout = v.findViewById(R.id.dateLayout);
         selectPeriod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
         {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The branches below match the checked button's label text, so any label other than
            // "Today" or "Yesterday" takes the custom branch.
            selectedButton = v.findViewById(selectPeriod.getCheckedRadioButtonId());
            if (selectedButton.getText().equals("Today")){
                dateLayout.setVisibility(View.GONE);

                Calendar st = Calendar.getInstance();
                st.set(Calendar.SECOND, 0);
                st.set(Calendar.MINUTE, 0);
                st.set(Calendar.HOUR, 0);
                st.set(Calendar.HOUR_OF_DAY, 0);
                // Both start and end use the same date, with " AM" and " PM" added; startFrom and
                // endTo span local midnight to the next local midnight.
                Report.start = dateAt12Format.format(st.getTime()) + " AM";
                Report.startFrom = utcFormat.format(st.getTime());

                Report.end = dateAt12Format.format(st.getTime()) + " PM";
                st.add(Calendar.DATE, +1);
                Report.endTo = utcFormat.format(st.getTime());

                startDate.setText(startDisDate);
                startTime.setText(startDisTime);
                endDate.setText(endDisDate);
                endTime.setText(endDisTime);
                // Today and Yesterday give the four buttons one background colour, and the custom
                // branch gives them another.
                startDate.setBackgroundColor(Color.parseColor("#7D7D7D"));
                startTime.setBackgroundColor(Color.parseColor("#7D7D7D"));
                endDate.setBackgroundColor(Color.parseColor("#7D7D7D"));
                endTime.setBackgroundColor(Color.parseColor("#7D7D7D"));

            }
            else if (selectedButton.getText().equals("Yesterday")){
                dateLayout.setVisibility(View.GONE);

                Calendar st = Calendar.getInstance();
                st.set(Calendar.SECOND, 0);
                st.set(Calendar.MINUTE, 0);
                st.set(Calendar.HOUR, 0);
                st.set(Calendar.HOUR_OF_DAY, 0);
                // Stepping back one day before formatting makes the window run from yesterday's
                // local midnight to today's local midnight.
                st.add(Calendar.DATE, -1);
                Report.start = dateAt12Format.format(st.getTime()) + " AM";
                Report.startFrom = utcFormat.format(st.getTime());

                // After this step st is at today's midnight again, so endTo closes the window at
                // the start of today.
                st.add(Calendar.DATE, +1);
                Report.endTo = utcFormat.format(st.getTime());
                Report.end = dateAt12Format.format(st.getTime());

                        Log.e("Start", startFrom);
                        Log.e("End", endTo);
                String startdateText = date.format(st.getTime());
                String starttimeText = time.format(currentTime) + "AM";
                String enddateText = date.format(st.getTime());
                String endtimeText = time.format(currentTime) + "PM";

                startDate.setText(startdateText);
                startTime.setText(starttimeText);
                endDate.setText(enddateText);
                endTime.setText(endtimeText);
                startDate.setBackgroundColor(Color.parseColor("#7D7D7D"));
                startTime.setBackgroundColor(Color.parseColor("#7D7D7D"));
                endDate.setBackgroundColor(Color.parseColor("#7D7D7D"));
                endTime.setBackgroundColor(Color.parseColor("#7D7D7D"));

            }
            else {
                // In the custom branch the date table is shown and the window is reset to today
                // until the pickers change it.
                dateLayout.setVisibility(View.VISIBLE);
                startDate.setText(R.string.date);
                endDate.setText(R.string.date);
                startTime.setText(R.string.time);
                endTime.setText(R.string.time);

                Calendar st = Calendar.getInstance();
                st.set(Calendar.SECOND, 0);
                st.set(Calendar.MINUTE, 0);
                st.set(Calendar.HOUR, 0);
                st.set(Calendar.HOUR_OF_DAY, 0);
                // Today's bare date, so a time picked before any date applies to today.
                Report.start = date.format(st.getTime());
                Report.startFrom = utcFormat.format(st.getTime());
                // Clearing both picked times makes the next date pick use the whole-day rule until
                // a time is picked again.
                pickStartTime = pickEndTime = "";

                Report.end = date.format(st.getTime());
                st.add(Calendar.DATE, +1);
                Report.endTo = utcFormat.format(st.getTime());

                // "hh" is the 12-hour field and there is no AM/PM marker, so 15:07 shows as
                // "03:07".
                SimpleDateFormat pickTime = new SimpleDateFormat("hh:mm", Locale.getDefault());
                String ptime = pickTime.format(currentTime);

                // The start date button gets today's text again, while the end date button keeps
                // the resource text set above.
                startDate.setText(startDisDate);
                startTime.setText(ptime);


                startDate.setBackgroundColor(Color.parseColor("#007aa5"));
                startTime.setBackgroundColor(Color.parseColor("#007aa5"));
                endDate.setBackgroundColor(Color.parseColor("#007aa5"));
                endTime.setBackgroundColor(Color.parseColor("#007aa5"));

                startDate.setEnabled(true);
                startTime.setEnabled(true);
                endDate.setEnabled(true);
                endTime.setEnabled(true);

                    }

             // A new calendar is made on each period change. It is shared by both date listeners
             // and both date dialogs, so after an end date is picked the start dialog opens on
             // that same date.
             final Calendar myCalendar = Calendar.getInstance();
             // Picks the window's start day. startFrom becomes local midnight of that day, or that
             // day at the picked time when a start time already exists.
             final DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            String format="dd-MM-yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            String beginDate =sdf.format(myCalendar.getTime());
            // pickedStartDate keeps the time of day the calendar had when it was made; startFrom
            // is built from the text instead.
            pickedStartDate = myCalendar.getTime();
            // Report.start becomes plain "dd-MM-yyyy" here. The time listener appends the picked
            // hour to it; a time already picked moves to this date.
            Report.start = sdf.format(myCalendar.getTime());
            if (!pickStartTime.isEmpty())
                pickStartTime = Report.start + pickStartTime.substring(pickStartTime.indexOf(' '));
            startDate.setText(R.string.date);
            startDate.setText(beginDate);
            // The picked date alone starts the window at its local midnight, written in UTC.
            SimpleDateFormat strToDate = new SimpleDateFormat(pickStartTime.isEmpty() ? "dd-MM-yyyy" : "dd-MM-yyyy HH:mm:ss", Locale.getDefault());
            SimpleDateFormat dateToStr = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            dateToStr.setTimeZone(TimeZone.getTimeZone("GMT"));
            String date = null;
            try {
                // The text is read in the device's zone and written in GMT; a ParseException is
                // caught with no action, leaving date null.
                date = dateToStr.format(strToDate.parse(pickStartTime.isEmpty() ? Report.start : pickStartTime));
            } catch (ParseException e) {
            }
           startFrom = date;

        }
    };
                // Adds the picked hour and minute to the start day held in Report.start, then
                // converts the result to UTC.
                TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            // Neither field is zero-padded, so 9:05 shows as "9:5".
            startTime.setText(hourOfDay + ":" + minute);
            // Example: Report.start "dd-MM-yyyy" (the picked date, else today's) plus 9 and 5 gives
            // "dd-MM-yyyy 9:5:00". That string is then parsed by the 24-hour pattern below.
            pickStartTime =(Report.start + " "+hourOfDay+":"+minute+":00");
            SimpleDateFormat strToDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
          SimpleDateFormat dateToStr = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            dateToStr.setTimeZone(TimeZone.getTimeZone("GMT"));
             String date = null;
            try {
                // Parsed as local time and printed in GMT: 9:05 in a UTC+2 zone gives "T07:05:00Z"
                // on the same day.
                date = dateToStr.format(strToDate.parse(pickStartTime));
            } catch (ParseException e) {
            }
    startFrom = date;
        }
    };
                startTime.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog opens at 11:12 in 12-hour mode; the listener still receives hourOfDay
            // from 0 to 23.
            new TimePickerDialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar), startTimeListener, 11, 12, false).show();
        }
    });

              // Picks the window's end day; it writes the shared myCalendar, so both date dialogs
              // open on this day afterwards.
              DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            String format="dd-MM-yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            // The end date overwrites the static end, which the end-time listener combines with
            // the picked hour; an hour already picked moves to this date.
            end = sdf.format(myCalendar.getTime());
            if (!pickEndTime.isEmpty())
                pickEndTime = end + pickEndTime.substring(pickEndTime.indexOf(' '));
            // Like pickedStartDate, this carries the calendar's creation time of day.
            pickedEndDate = myCalendar.getTime();
            endDate.setText(end);
            // The picked date alone ends the window at the next local midnight, as Today does.
            SimpleDateFormat strToDate = new SimpleDateFormat(pickEndTime.isEmpty() ? "dd-MM-yyyy" : "dd-MM-yyyy HH:mm:ss", Locale.getDefault());
            SimpleDateFormat dateToStr = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            dateToStr.setTimeZone(TimeZone.getTimeZone("GMT"));
            String date = null;
            try {
                Calendar endDay = Calendar.getInstance();
                // With no end time, day D parses to D at 00:00 and the add moves it to D+1 at
                // 00:00; with 17:30 picked, the add is zero and endTo is D at 17:30 local time,
                // written in UTC.
                endDay.setTime(strToDate.parse(pickEndTime.isEmpty() ? end : pickEndTime));
                endDay.add(Calendar.DATE, pickEndTime.isEmpty() ? +1 : 0);
                date = dateToStr.format(endDay.getTime());

            } catch (ParseException e) {
            }
            // A parse failure leaves date null, so endTo becomes null.
            endTo = date;
        }
    };
                // If no end date was picked, end still holds today's bare date from the custom
                // branch, so the picked hour applies to today.
                TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            endTime.setText(hourOfDay + ":" + minute);
            // This mirrors the start-time listener.
            pickEndTime =(end + " "+hourOfDay+":"+minute+":00");
            SimpleDateFormat strToDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
            SimpleDateFormat dateToStr = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            dateToStr.setTimeZone(TimeZone.getTimeZone("GMT"));
            String date = null;
            try {
                date = dateToStr.format(strToDate.parse(pickEndTime));
            } catch (ParseException e) {
            }
            // A later end date pick re-dates pickEndTime and recomputes endTo from it.
            endTo = date;
        }
    };
                endTime.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new TimePickerDialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar), endTimeListener, 11, 12, false).show();
        }
    });
                startDate.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // DatePickerDialog and Calendar both count months from 0, so the month passes through
            // unchanged in both directions.
            new DatePickerDialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar), startDateListener, myCalendar
                    .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).show();
        }
    });

                endDate.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new DatePickerDialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar), endDateListener, myCalendar
                    .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).show();
        }
    });

        }
    });

    // The item's text is stored as it is; the get button only acts on five exact texts.
    selectedReport.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            reportType =  parent.getSelectedItem().toString(); //this is your selected item
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    });

        selectDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // position is used as an index into deviceList, filled in the order of the names.
                selectedDeviceId = String.valueOf((deviceList.get(position).getId()));
                // Name and id come from the same row, so the name sent with the intent always
                // matches the id.
                selectedDeviceName =  deviceList.get(position).getName();
                Log.e("d_ID = ",selectedDeviceId);
                Log.e("d_name = ",selectedDeviceName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The listener field is initialised when the fragment is built, so it is set before this
        // line runs.
        getButton.setOnClickListener(onClickListener);

        return v;


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A dialog still shown would leak with the window, and a later answer's dismiss throws.
        progress.dismiss();
    }

    /**
     * Starts the activity for the chosen report type, passing the device id and the UTC window; a
     * reportType matching no case, including the initial empty string, starts nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (reportType) {
                case "Trips":
                    Intent tripsIntent = new Intent(getActivity(), ReportActivity.class);
                    tripsIntent.putExtra(EXTRA_DEVICE_ID, selectedDeviceId);
                    // startFrom and endTo are sent as they are, so either may be null after a
                    // failed parse.
                    tripsIntent.putExtra("start",startFrom);
                    tripsIntent.putExtra("end",endTo);
                    tripsIntent.putExtra("type","Trips");
                    tripsIntent.putExtra("DeviceName",selectedDeviceName);
                    startActivity(tripsIntent);
                    break;
                // Stops opens StopReport and sends only the device id and the window, without the
                // type and DeviceName extras the other cases add.
                case "Stops":
                    Intent stopsIntent = new Intent(getActivity(), StopReport.class);
                    stopsIntent.putExtra(EXTRA_DEVICE_ID, selectedDeviceId);
                    stopsIntent.putExtra("start",startFrom);
                    stopsIntent.putExtra("end",endTo);
                    startActivity(stopsIntent);
                    break;
                case "Route":
                    Intent routeIntent = new Intent(getActivity(), ReportActivity.class);
                    routeIntent.putExtra(EXTRA_DEVICE_ID, selectedDeviceId);
                    routeIntent.putExtra("start",startFrom);
                    routeIntent.putExtra("end",endTo);
                    routeIntent.putExtra("type","Route");
                    routeIntent.putExtra("DeviceName",selectedDeviceName);
                    startActivity(routeIntent);
                    break;

                case "Summary":
                    Intent summaryIntent = new Intent(getActivity(), ReportActivity.class);
                    summaryIntent.putExtra(EXTRA_DEVICE_ID, selectedDeviceId);
                    summaryIntent.putExtra("start",startFrom);
                    summaryIntent.putExtra("end",endTo);
                    summaryIntent.putExtra("type","Summary");
                    summaryIntent.putExtra("DeviceName",selectedDeviceName);
                    startActivity(summaryIntent);
                    break;
                case "Events":
                    Intent eventsIntent = new Intent(getActivity(), ReportActivity.class);
                    eventsIntent.putExtra(EXTRA_DEVICE_ID, selectedDeviceId);
                    eventsIntent.putExtra("start",startFrom);
                    eventsIntent.putExtra("end",endTo);
                    eventsIntent.putExtra("type","Events");
                    eventsIntent.putExtra("DeviceName",selectedDeviceName);
                    startActivity(eventsIntent);
                    break;
            }
        }
    };

    /**
     * Loads the device list into devices and then chains to GetPositions. Position rows need the
     * map to be filled first, so GetPositions is called only from this success path.
     */
    public void GetDevices() {
        ((MainApplication) Objects.requireNonNull(getActivity()).getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getDevicesList().enqueue(new WebServiceCallback<List<DeviceList>>(getActivity()) {
                    @Override
                    public void onSuccess(@NonNull Response<List<DeviceList>> response) {
                        if (response.body() != null) {
                            for (DeviceList device : response.body()) {
                                if (device != null) {
                                    // The map is keyed by id, so a repeated id keeps the last
                                    // device received; null entries are skipped.
                                    devices.put(device.getId(), device);
                                }
                            }
                        }
                        // Called even when the body is null, so the spinner is still built and the
                        // progress dialog closed, with no rows.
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
     * Builds one row per position of a known device, merging the device's fields with the
     * position's speed, fix time and address. It chooses a marker icon and then fills the device
     * spinner.
     */
    public void GetPositions() {
        ((MainApplication) Objects.requireNonNull(getActivity()).getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getLastPositions().enqueue(new WebServiceCallback<List<Position>>(getActivity()) {
                    @Override
                    public void onSuccess(@NonNull Response<List<Position>> response) {
                        if (response.body() != null) {
                            for (Position position : response.body()) {
                                // A position of a device that is not in devices is skipped, so
                                // requireNonNull below always finds its device.
                                long device_id =  position.getDeviceId();
                                if (devices.get(device_id) == null) continue;
                                DeviceList deviceRow = new DeviceList();
                                // 1.852 is the km/h per knot factor, so a position speed of 2
                                // gives 3.704 km/h, which is not below 3.
                                double speedKmh =position.getSpeed()*1.852;
                                long diff;
                                Date date=new Date();
                                Date fixTime = position.getFixTime();
                                // This is the position's age in milliseconds.
                                diff=date.getTime()-fixTime.getTime();
                                // The whole age in minutes decides the status below.
                                long ageMinutes = diff / (1000 * 60);
                                // getResources needs the fragment attached; when it is not, the
                                // row gets no image id but is still added below.
                                if (isAdded()) {
                                    Resources r = getResources();
                                    // Icon order: online devices slower than 3 km/h get the static
                                    // icon. Online devices with a fix a minute old or more also get
                                    // static, and those with a fresher fix get the online icon.
                                    if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online") && speedKmh < 3) {
                                        // The drawable is looked up by name, "marker_" + category
                                        // + "_static"; getIdentifier returns 0 when no drawable
                                        // has that name.
                                        int id = r.getIdentifier("marker_" + Objects.requireNonNull(devices.get(device_id)).getCategory() + "_static", "drawable", getContext().getPackageName());
                                        deviceRow.setImageId(id);
                                    }
                                    else if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online") && ageMinutes >= 1) {
                                        int id = r.getIdentifier("marker_" + Objects.requireNonNull(devices.get(device_id)).getCategory() + "_static", "drawable", getContext().getPackageName());
                                        deviceRow.setImageId(id);
                                    }
                                    else if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online") && ageMinutes < 1) {
                                        int id = r.getIdentifier("marker_" + Objects.requireNonNull(devices.get(device_id)).getCategory() + "_online", "drawable", getContext().getPackageName());
                                        deviceRow.setImageId(id);
                                    }
                                    else if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "unknown")) {
                                        int id = r.getIdentifier("marker_" + Objects.requireNonNull(devices.get(device_id)).getCategory() + "_static", "drawable", getContext().getPackageName());
                                        deviceRow.setImageId(id);
                                    }
                                    else {
                                        int id = r.getIdentifier("marker_" + Objects.requireNonNull(devices.get(device_id)).getCategory() + "_offline", "drawable", getContext().getPackageName());
                                        deviceRow.setImageId(id);
                                    }


                                }
                                // Address, speed and fix time come from the position; name, id,
                                // status, position id and last update come from the device.
                                deviceRow.setAddress(position.getAddress());
                                deviceRow.setName(Objects.requireNonNull(devices.get(device_id)).getName());
                                deviceRow.setId(Objects.requireNonNull(devices.get(device_id)).getId());
                                deviceRow.setStatus(Objects.requireNonNull(devices.get(device_id)).getStatus());
                                deviceRow.setPositionId(Objects.requireNonNull(devices.get(device_id)).getPositionId());
                                deviceRow.setSpeed(position.getSpeed());
                                deviceRow.setFixTime(position.getFixTime());
                                deviceRow.setLastUpdate(Objects.requireNonNull(devices.get(device_id)).getLastUpdate());
                                // rowsById is keyed by device id, so a second position for the
                                // same device replaces the first. deviceName still gets one entry
                                // per position.
                                rowsById.put(position.getDeviceId(), deviceRow);
                                deviceName.add(Objects.requireNonNull(devices.get(device_id)).getName());
                                deviceList.add(deviceRow);
                            }
                        }
                        // Labels follow deviceName's order, which is the order of the rows in
                        // deviceList; a device without a position gets no entry.
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, deviceName);
                        // Drop down layout style - list view with radio button
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        selectDevice.setAdapter(adapter);
                        // This is the dismiss that matches the show in onCreateView.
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


}
