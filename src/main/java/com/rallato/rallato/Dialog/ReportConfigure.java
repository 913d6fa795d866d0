/*
 * Lets the user pick a report type and a time range for one device, then opens the matching report
 * screen with the range as UTC timestamps. onCreateView starts the range at the current local day.
 * The radio-group listener then resets the range to today or yesterday, or enables the four picker
 * buttons for a custom range. The pickers write into static fields: start and end hold local
 * 'dd-MM-yyyy' text, pickStartTime and pickEndTime add the picked time, and startFrom and endTo
 * hold the converted 'yyyy-MM-ddTHH:mm:ssZ' bounds. The get button closes the dialog and passes
 * deviceId, startFrom and endTo, plus a type and device name for all but Stops. Because these
 * fields are static, their values outlive the dialog and are shared by every instance.
 */
package com.rallato.rallato.Dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TimePicker;

import androidx.appcompat.view.ContextThemeWrapper;

import com.rallato.rallato.Activity.ReportActivity;
import com.rallato.rallato.Activity.StopReport;
import com.rallato.rallato.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ReportConfigure extends DialogFragment {
    private Button startDate;
    private Button endDate;
    private Button startTime;
    private Button endTime;
    private Button getButton;
    private Dialog dialog;
    private Spinner selectedReport;

    private RadioGroup selectPeriod;
    private RadioButton selectedButton;
    /**
     * Set by the start and end date listeners to the picked day; the time of day is whatever the
     * shared calendar held when the selection last changed.
     */
    public Date pickedStartDate,pickedEndDate;
    public TableLayout tableVisible;
    /**
     * Local range text. In custom mode it is a bare 'dd-MM-yyyy' date that the time listeners
     * extend; in the other modes it is a date followed by fixed time text.
     */
    public static String start="",end="";
    /**
     * UTC bounds sent as the start and end extras; every branch and picker below rewrites them.
     */
    public static String startFrom="",endTo="";
    /**
     * Display texts computed once in onCreateView from the current moment, and restored on the
     * buttons whenever Today is selected.
     */
    public static String startDisDate="",startDisTime="";
    public static String endDisDate="",endDisTime="";
    /**
     * reportType follows the spinner, while deviceId and deviceName are copied from the fragment
     * arguments.
     */
    public static String reportType="", deviceId="", deviceName="";
    /**
     * Empty until a time is picked; then the full local 'dd-MM-yyyy H:m:00' text with unpadded
     * hour and minute, which a later date pick moves onto the new day.
     */
    public static String pickStartTime="";
    public static String pickEndTime="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.report_configure, container, false);

        dialog=getDialog();
        dialog.setTitle(R.string.select_period);

        startDate = root.findViewById(R.id.startDate);
        endDate        = root.findViewById(R.id.txtEndDate);
        startTime=root.findViewById(R.id.startTime);
        endTime=root.findViewById(R.id.endTimetxt);
        getButton=root.findViewById(R.id.button1);
        selectPeriod=root.findViewById(R.id.radioGroup1);
        tableVisible=root.findViewById(R.id.dateLayout);
        selectedReport = root.findViewById(R.id.selectReport);
        // The fragment must be created with arguments holding 'deviceID' and 'deviceName'; if
        // getArguments() returns null, this call throws NullPointerException.
        deviceId = getArguments().getString("deviceID");
        deviceName = getArguments().getString("deviceName");
        Date d = new Date();
        TimeZone timeZone = TimeZone.getTimeZone("UTC");

        // Digits and colons are not pattern letters, so '12:00:00' is copied as is, and the result
        // is the date followed by ' 12:00:00' whatever the hour.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy 12:00:00", Locale.getDefault());
        // The T and Z are literals, and the UTC zone set next converts local instants. On a UTC+2
        // device, for example, local midnight prints as 22:00:00Z of the previous day.
        SimpleDateFormat fromZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        fromZone.setTimeZone(timeZone);

        SimpleDateFormat formatDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        // Holds no pattern letters, so it always returns '12:00:00' regardless of the date passed
        // in.
        SimpleDateFormat formatTime = new SimpleDateFormat("12:00:00", Locale.getDefault());

        // Only startFrom and endTo reach the report screen; start and end only feed the
        // custom-range pickers.
        start = dateFormat.format(d)+" AM";
        end = dateFormat.format(d);

        // Setting both HOUR and HOUR_OF_DAY to 0, plus minute and second, gives today's local
        // midnight; milliseconds stay, but the UTC format drops them.
        Calendar myCalendar = Calendar.getInstance();
        myCalendar.set(Calendar.HOUR, 0);
        myCalendar.set(Calendar.MINUTE, 0);
        myCalendar.set(Calendar.SECOND, 0);
        myCalendar.set(Calendar.HOUR_OF_DAY, 0);

        // The default range is the whole local day: today's midnight up to the next one, both
        // printed in UTC.
        startFrom = fromZone.format(myCalendar.getTime());
        myCalendar.add(Calendar.DATE, 1);
        endTo = fromZone.format(myCalendar.getTime());

        startDisDate = formatDate.format(d);
        startDisTime = formatTime.format(d)+"AM";
        endDisDate = formatDate.format(d);
        endDisTime = formatTime.format(d)+"PM";

        startDate.setText(startDisDate);
        startTime.setText(startDisTime);
        endDate.setText(endDisDate);
        endTime.setText(endDisTime);

        final TableLayout dateLayout=root.findViewById(R.id.dateLayout);

        // The picker click handlers below are attached only inside this listener. So the four
        // buttons open no picker until the selection first changes, and each change replaces the
        // handlers with new ones.
        selectPeriod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // The branch is chosen by label text: 'Today', 'Yesterday', or anything else,
                // which is treated as a custom range.
                selectedButton = root.findViewById(selectPeriod.getCheckedRadioButtonId());

                if(selectedButton.getText().equals("Today")){
                    dateLayout.setVisibility(View.GONE);

                    // Rebuilds the same range as the initial setup, so switching back to Today
                    // after custom picks restores the whole current day.
                    Calendar myCalendar = Calendar.getInstance();
                    myCalendar.set(Calendar.HOUR, 0);
                    myCalendar.set(Calendar.MINUTE, 0);
                    myCalendar.set(Calendar.SECOND, 0);
                    myCalendar.set(Calendar.HOUR_OF_DAY, 0);

                    start = dateFormat.format(myCalendar.getTime())+" AM";
                    startFrom = fromZone.format(myCalendar.getTime());
                    end = dateFormat.format(myCalendar.getTime())+" PM";

                    myCalendar.add(Calendar.DATE, 1);
                    endTo = fromZone.format(myCalendar.getTime());

                    startDate.setText(startDisDate); startTime.setText(startDisTime);
                    endDate.setText(endDisDate); endTime.setText(endDisTime);

                    startDate.setBackgroundColor(Color.parseColor("#7D7D7D"));
                    startTime.setBackgroundColor(Color.parseColor("#7D7D7D"));
                    endDate.setBackgroundColor(Color.parseColor("#7D7D7D"));
                    endTime.setBackgroundColor(Color.parseColor("#7D7D7D"));
                }
                else if(selectedButton.getText().equals("Yesterday")){
                    dateLayout.setVisibility(View.GONE);

                    Calendar myCalendar = Calendar.getInstance();
                    myCalendar.set(Calendar.HOUR, 0);
                    myCalendar.set(Calendar.MINUTE, 0);
                    myCalendar.set(Calendar.SECOND, 0);
                    myCalendar.set(Calendar.HOUR_OF_DAY, 0);

                    // Stepping back one day before formatting makes the range run from yesterday's
                    // local midnight to today's, after the add below.
                    myCalendar.add(Calendar.DATE, -1);
                    start = dateFormat.format(myCalendar.getTime())+" AM";
                    startFrom = fromZone.format(myCalendar.getTime());

                    myCalendar.add(Calendar.DATE, 1);
                    endTo = fromZone.format(myCalendar.getTime());
                    end = dateFormat.format(myCalendar.getTime());
                    // Writes both computed bounds to the log at error level, under the tags Start
                    // and End.
                    Log.e("Start",startFrom);
                    Log.e("End",endTo);
                    String tempSD = formatDate.format(myCalendar.getTime());
                    String tempST = formatTime.format(d)+"AM";
                    String tempED = formatDate.format(myCalendar.getTime());
                    String tempET = formatTime.format(d)+"PM";

                    startDate.setText(tempSD); startTime.setText(tempST);
                    endDate.setText(tempED); endTime.setText(tempET);

                    startDate.setBackgroundColor(Color.parseColor("#7D7D7D"));
                    startTime.setBackgroundColor(Color.parseColor("#7D7D7D"));
                    endDate.setBackgroundColor(Color.parseColor("#7D7D7D"));
                    endTime.setBackgroundColor(Color.parseColor("#7D7D7D"));
                }
                else {
                    // Custom mode shows the date table, resets all four labels to placeholders,
                    // and then overwrites the start labels below.
                    dateLayout.setVisibility(View.VISIBLE);
                    startDate.setText(R.string.date); endDate.setText(R.string.date);
                    startTime.setText(R.string.time); endTime.setText(R.string.time);

                    Calendar myCalendar = Calendar.getInstance();
                    myCalendar.set(Calendar.HOUR, 0);
                    myCalendar.set(Calendar.MINUTE, 0);
                    myCalendar.set(Calendar.SECOND, 0);
                    myCalendar.set(Calendar.HOUR_OF_DAY, 0);

                    // Today's bare date, so a time picked before any date applies to today.
                    start = formatDate.format(myCalendar.getTime());
                    // Until a picker fires, the range defaults to the current local day, as in
                    // Today.
                    startFrom = fromZone.format(myCalendar.getTime());
                    end = formatDate.format(myCalendar.getTime());
                    // Clearing the picked times stops an earlier custom pick from being moved onto
                    // a newly picked date by the date listeners.
                    pickStartTime = pickEndTime = "";

                    myCalendar.add(Calendar.DATE, 1);
                    endTo = fromZone.format(myCalendar.getTime());

                    // Twelve-hour 'hh:mm' of the moment the dialog was created, without AM or PM;
                    // only the start time label gets it, while the end labels keep their
                    // placeholders.
                    String tempST = new SimpleDateFormat("hh:mm", Locale.getDefault()).format(d);

                    startDate.setText(startDisDate); startTime.setText(tempST);
                    startDate.setBackgroundColor(Color.parseColor("#007aa5"));
                    startTime.setBackgroundColor(Color.parseColor("#007aa5"));
                    endDate.setBackgroundColor(Color.parseColor("#007aa5"));
                    endTime.setBackgroundColor(Color.parseColor("#007aa5"));
                    startDate.setEnabled(true); startTime.setEnabled(true);
                    endDate.setEnabled(true); endTime.setEnabled(true);
                }

                // One calendar is shared by both date listeners and both date dialogs, and a new
                // one is made at each selection change. Picking a start day moves it, so the end
                // dialog then opens on that day, and the reverse also holds.
                final Calendar myCalendar = Calendar.getInstance();

                final DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // Only year, month and day are set, so the calendar keeps the time of day
                        // it had when created.
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                        String temp = sdf.format(myCalendar.getTime());
                        pickedStartDate = myCalendar.getTime();
                        // start is replaced by the bare picked date. The start-time listener
                        // appends the time to it; a time already picked moves to this date.
                        start = sdf.format(myCalendar.getTime());
                        // The text from the first space on, e.g. ' 9:5:00', is appended to the new
                        // date, so 'A 9:5:00' becomes 'B 9:5:00' after picking day B.
                        if (!pickStartTime.isEmpty())
                            pickStartTime = start + pickStartTime.substring(pickStartTime.indexOf(' '));
                        startDate.setText(R.string.date);
                        startDate.setText(temp);
                        // The picked date alone starts the range at its local midnight, in UTC.
                        SimpleDateFormat dateFormat = new SimpleDateFormat(pickStartTime.isEmpty() ? "dd-MM-yyyy" : "dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                        SimpleDateFormat fromZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                        fromZone.setTimeZone(TimeZone.getTimeZone("GMT"));
                        Date parsed = null;
                        try {
                            parsed = dateFormat.parse(pickStartTime.isEmpty() ? start : pickStartTime);
                        } catch (ParseException e) {

                        }
                        // If parsing fails, parsed stays null, format then throws
                        // NullPointerException, and the catch swallows it, so startFrom becomes
                        // null.
                        String utcTime = null;
                        try {
                            // With a date only, local midnight is printed in GMT; on a UTC-5
                            // device, for example, it becomes 05:00:00Z of the same day.
                            utcTime = fromZone.format(parsed);
                        } catch (Exception e1) {
                        }

                        startFrom=utcTime;
                    }

                };

                final TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Hour and minute are not zero-padded, so 9:05 is shown as '9:5'.
                        String temp = hourOfDay + ":" + minute;
                        startTime.setText(temp);
                        // This is built from the bare date in start: the picked one, else today's.
                        // The result looks like "dd-MM-yyyy 9:5:00".
                        pickStartTime = start + " " + hourOfDay + ":" + minute + ":00";

                        // HH:mm:ss also reads the unpadded '9:5:00', because SimpleDateFormat
                        // accepts fewer digits when a non-digit separator follows.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                        SimpleDateFormat fromZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                        TimeZone tz = TimeZone.getTimeZone("GMT");
                        // Converts local time to UTC; on a UTC+5:30 device, for example, picking
                        // 9:05 gives 03:35:00Z of the same day.
                        fromZone.setTimeZone(tz);
                        Date parsed = null;
                        try {
                            parsed = dateFormat.parse(pickStartTime);
                        } catch (ParseException e) {

                        }
                        String utcTime = null;
                        try {
                            utcTime = fromZone.format(parsed);
                        } catch (Exception e1) {

                        }

                        // A failed parse leaves utcTime null here as well, and that null replaces
                        // the previous start bound.
                        startFrom=utcTime;
                    }
                };

                startTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens in 12-hour mode (last argument false) at 11:12, not at the current
                        // or previously picked time.
                        new TimePickerDialog(new ContextThemeWrapper(getActivity(),
                                android.R.style.Theme_Holo_Light_Dialog_NoActionBar), startTimeListener, 11, 12, false).show();
                    }
                });

                final DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // Writes to the same calendar as the start listener, so the next start
                        // dialog opens on this end day.
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                        // end is replaced by the bare picked date, which the end-time listener
                        // then extends with the picked time; a time already picked moves to it.
                        end= sdf.format(myCalendar.getTime());
                        if (!pickEndTime.isEmpty())
                            pickEndTime = end + pickEndTime.substring(pickEndTime.indexOf(' '));
                        pickedEndDate = myCalendar.getTime();
                        endDate.setText(end);

                        // The picked date alone ends the range at the next local midnight, as Today
                        // does.
                        SimpleDateFormat dateFormat = new SimpleDateFormat(pickEndTime.isEmpty() ? "dd-MM-yyyy" : "dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                        SimpleDateFormat fromZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                        fromZone.setTimeZone(TimeZone.getTimeZone("GMT"));
                        // If parsing fails, endDay keeps the current moment, so endTo becomes now
                        // in UTC rather than null.
                        Calendar endDay = Calendar.getInstance();
                        try {
                            endDay.setTime(dateFormat.parse(pickEndTime.isEmpty() ? end : pickEndTime));
                            // With no time picked, one day is added so the whole picked day is
                            // included: picking day D ends the range at local midnight of D+1.
                            // With a time picked, that instant is used as is.
                            endDay.add(Calendar.DATE, pickEndTime.isEmpty() ? 1 : 0);
                        } catch (ParseException e) {

                        }
                        String utcTime = null;
                        try {
                            utcTime = fromZone.format(endDay.getTime());
                        } catch (Exception e1) {

                        }

                        endTo = utcTime;
                    }

                };

                final TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Unpadded like the start label, so 17:03 is shown as '17:3'.
                        String temp = hourOfDay + ":" + minute;
                        endTime.setText(temp);
                        // Relies on end holding a bare date (picked, else today's), just as
                        // pickStartTime relies on start.
                        pickEndTime = end + " " + hourOfDay + ":" + minute + ":00";

                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                        SimpleDateFormat fromZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                        TimeZone tz = TimeZone.getTimeZone("GMT");
                        fromZone.setTimeZone(tz);
                        Date parsed = null;
                        try {
                            // A parse failure leaves parsed null, and the swallowed format
                            // exception then sets endTo to null.
                            parsed = dateFormat.parse(pickEndTime);
                        } catch (ParseException e) {

                        }
                        String utcTime = null;
                        try {
                            utcTime = fromZone.format(parsed);
                        } catch (Exception e1) {

                        }

                        endTo = utcTime;
                    }
                };

                endTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new TimePickerDialog(new ContextThemeWrapper(getActivity(),
                                android.R.style.Theme_Holo_Light_Dialog_NoActionBar),  endTimeListener, 11, 12, false).show();
                    }
                });

                startDate.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens on the shared calendar's day: the current day until a date is
                        // picked, then the last picked start or end date.
                        DatePickerDialog ds = new DatePickerDialog(new ContextThemeWrapper( getActivity(),
                                android.R.style.Theme_Holo_Light_Dialog_NoActionBar), startDateListener, myCalendar
                                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                myCalendar.get(Calendar.DAY_OF_MONTH));
                        ds.show();
                    }
                });

                endDate.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DatePickerDialog ds = new DatePickerDialog(new ContextThemeWrapper(getActivity(),
                                android.R.style.Theme_Holo_Light_Dialog_NoActionBar), endDateListener, myCalendar
                                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                myCalendar.get(Calendar.DAY_OF_MONTH));
                        ds.show();
                    }

                });
            }
        });

        selectedReport.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Stores the item's text, which the launch must match exactly against 'Trips',
                // 'Route', 'Stops', 'Events' or 'Summary'.
                reportType=parent.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The listener is an instance field, so it is created with the fragment and is already set
        // when onCreateView runs.
        getButton.setOnClickListener(onClickListener);

        return root;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dismissing comes first, so the dialog closes even when reportType matches no case
            // and nothing is launched.
            dialog.dismiss();

            switch (reportType) {
                // Trips, Route, Events and Summary all open ReportActivity with the same extras,
                // differing only in the type value.
                case "Trips": {
                    Intent i = new Intent(getActivity(), ReportActivity.class);
                    i.putExtra("deviceId",deviceId);
                    i.putExtra("start",startFrom);
                    i.putExtra("end",endTo);
                    i.putExtra("type","Trips");
                    i.putExtra("DeviceName",deviceName);
                    startActivity(i);
                    break;
                }
                case "Route": {
                    Intent i = new Intent(getActivity(), ReportActivity.class);
                    i.putExtra("deviceId",deviceId);
                    i.putExtra("start",startFrom);
                    i.putExtra("end",endTo);
                    i.putExtra("type","Route");
                    i.putExtra("DeviceName",deviceName);
                    startActivity(i);
                    break;
                }
                case "Stops": {
                    // Stops opens a different screen and sends only the device id and the range,
                    // with no type or DeviceName.
                    Intent i = new Intent(getActivity(), StopReport.class);
                    i.putExtra("deviceId",deviceId);
                    i.putExtra("start",startFrom);
                    i.putExtra("end",endTo);
                    startActivity(i);
                    break;
                }
                case "Events": {
                    Intent i = new Intent(getActivity(), ReportActivity.class);
                    i.putExtra("deviceId",deviceId);
                    i.putExtra("start",startFrom);
                    i.putExtra("end",endTo);
                    i.putExtra("type","Events");
                    i.putExtra("DeviceName",deviceName);
                    startActivity(i);
                    break;
                }
                case "Summary": {
                    Intent i = new Intent(getActivity(), ReportActivity.class);
                    i.putExtra("deviceId",deviceId);
                    i.putExtra("start",startFrom);
                    i.putExtra("end",endTo);
                    i.putExtra("type","Summary");
                    i.putExtra("DeviceName",deviceName);
                    startActivity(i);
                    break;
                }
            }
        }
    };

}
