/*
 * Shows the server's notification entries in a RecyclerView, plus three sound switches whose
 * states are stored as "Yes"/"No" preference strings. onCreate shows the progress dialog and
 * starts GetNotifications, which asks MainApplication for a WebService, copies each returned entry
 * and rebuilds the adapter. Tapping a row sends that entry back through UpdateNotifications. The
 * switches are set from the stored values first and only then given listeners, so restoring them
 * writes nothing. SwitchBtnSoundOff decides whether the other two switches can be used, and those
 * two are kept mutually exclusive.
 */
package com.rallato.rallato.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallato.rallato.APIService.WebService;
import com.rallato.rallato.APIService.WebServiceCallback;
import com.rallato.rallato.Adapter.NotificationListAdapter;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.Model.NotificationList;
import com.rallato.rallato.Model.UpdateNotification;
import com.rallato.rallato.R;
import com.rallato.rallato.Utils.Utils;
import com.rallato.rallato.preference.AppPersistence;
import com.rallato.rallato.preference.AppPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class NotificationListActivity extends AppCompatActivity {
    /**
     * Rows shown by the adapter; after each load it is rebuilt from notificationsByIndex.values().
     */
    List<NotificationList> notificationLists = new ArrayList<>();
    /**
     * Keyed by a running count 1, 2, 3 from each load's loop; a later load writes to the same keys
     * and replaces the entries stored at those counts, and the map's values then become
     * notificationLists.
     */
    Map<Long, NotificationList> notificationsByIndex = new HashMap<>();
    Context context;
    RecyclerView listView;
    Switch SwitchBtnSoundOff,SwitchBtnDefaultSound,SwitchBtnCustomSound;
    private ProgressDialog progress;
    public AlertDialog.Builder builder;
    NotificationListAdapter notificationListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);

        context=this;
        Toolbar toolbar = findViewById(R.id.about_toolbar);
        toolbar.setTitle("Notification Management");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        listView = findViewById(R.id.listView);
        SwitchBtnSoundOff = findViewById(R.id.SwitchBtnSoundOff);
        SwitchBtnDefaultSound = findViewById(R.id.SwitchBtnDefaultSound);
        SwitchBtnCustomSound = findViewById(R.id.SwitchBtnCustomSound);
        listView.setHasFixedSize(true);
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(linearLayoutManager);
        listView.setFocusable(false);

        progress = new ProgressDialog(context);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);

        builder = new AlertDialog.Builder(context);

        // Shown before the request and dismissed in GetNotifications' onSuccess, or when no
        // service is available.
        progress.show();
        GetNotifications();

        // Any stored value other than "Yes" (ignoring case) leaves the switch unchecked.
        if(Utils.getCustom(context).equalsIgnoreCase("Yes"))
        {
            SwitchBtnCustomSound.setChecked(true);
        }
        else {
            SwitchBtnCustomSound.setChecked(false);

        }
        if(Utils.getDefault(context).equalsIgnoreCase("Yes")) {
            SwitchBtnDefaultSound.setChecked(true);
        }
        else {
            SwitchBtnDefaultSound.setChecked(false);
        }
        // Sound gates the other two switches: when it is not "Yes", both are unchecked and
        // disabled regardless of their own stored values.
        if (Utils.getSound(context).equalsIgnoreCase("Yes"))
        {
            SwitchBtnSoundOff.setChecked(true);
            SwitchBtnCustomSound.setEnabled(true);
            SwitchBtnDefaultSound.setEnabled(true);
        }
        else {
            SwitchBtnSoundOff.setChecked(false);
            SwitchBtnCustomSound.setChecked(false);
            SwitchBtnDefaultSound.setChecked(false);
            SwitchBtnCustomSound.setEnabled(false);
            SwitchBtnDefaultSound.setEnabled(false);
        }

        // Listeners are attached after the setChecked calls above, so restoring the stored states
        // does not write preferences.
        SwitchBtnSoundOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Either way, Default and Custom are stored as "No". Turning it off also unchecks
                // and disables their switches, which fires their listeners and stores "No" for
                // them again.
                if (isChecked)
                {
                    AppPreference.setPreference(context, AppPersistence.keys.Sound, "Yes");
                    AppPreference.setPreference(context, AppPersistence.keys.Default, "No");
                    AppPreference.setPreference(context, AppPersistence.keys.Custom, "No");
                    SwitchBtnCustomSound.setEnabled(true);
                    SwitchBtnDefaultSound.setEnabled(true);
                }
                else {
                    AppPreference.setPreference(context, AppPersistence.keys.Sound, "No");
                    AppPreference.setPreference(context, AppPersistence.keys.Default, "No");
                    AppPreference.setPreference(context, AppPersistence.keys.Custom, "No");
                    SwitchBtnCustomSound.setChecked(false);
                    SwitchBtnDefaultSound.setChecked(false);
                    SwitchBtnCustomSound.setEnabled(false);
                    SwitchBtnDefaultSound.setEnabled(false);
                }
            }
        });
        // Custom and Default are mutually exclusive: checking one unchecks the other, which fires
        // the other's listener with isChecked false and stores "No" for it.
        SwitchBtnCustomSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    AppPreference.setPreference(context, AppPersistence.keys.Default, "No");
                    AppPreference.setPreference(context, AppPersistence.keys.Custom, "Yes");
                    SwitchBtnDefaultSound.setChecked(false);

                } else {
                    // Unchecking only stores "No" for Custom; Default is left as it is.
                    AppPreference.setPreference(context, AppPersistence.keys.Custom, "No");
                }
            }
        });
        SwitchBtnDefaultSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked)
                {
                    AppPreference.setPreference(context, AppPersistence.keys.Default, "Yes");
                    AppPreference.setPreference(context, AppPersistence.keys.Custom, "No");
                    SwitchBtnCustomSound.setChecked(false);
                } else {
                    // Unchecking only stores "No" for Default; Custom is left as it is.
                    AppPreference.setPreference(context, AppPersistence.keys.Default, "No");
                }
            }
        });
    }

    /**
     * Loads notifications, copies their fields into new objects and rebuilds the list and adapter.
     */
    public void GetNotifications() {
        MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, final WebService service) {
                service.getNotificationList().enqueue(new WebServiceCallback<List<NotificationList>>(context) {
                    @Override
                    public void onSuccess(Response<List<NotificationList>> response) {
                        // Dismissed before the body is checked, so a null body still closes the
                        // dialog and leaves the list and adapter unchanged.
                        progress.dismiss();
                        if (response.body() != null) {
                            long key = 0;
                            for (NotificationList received : response.body()) {
                                key += 1;
                                // Only these six setters are called on the copy, so any other
                                // field of the received object is not carried over.
                                NotificationList copy = new NotificationList();
                                copy.setAlways(received.getAlways());
                                copy.setCalendarId(received.getCalendarId());
                                copy.setId(received.getId());
                                copy.setNotificators(received.getNotificators());
                                copy.setType(received.getType());
                                copy.setAttributes(received.getAttributes());
                                notificationsByIndex.put(key, copy);
                            }
                            // Cleared and refilled in place, so the list object handed to the
                            // adapters stays the same one.
                            notificationLists.clear();
                            notificationLists.addAll(notificationsByIndex.values());
                            // A new adapter is made on every load rather than notifying the old
                            // one, and its click listener is attached again there.
                            setDataToRecyclerView();
                        }
                    }

                });
            }

            @Override
            public boolean onFailure() {
                // Called when no service is available; the dialog is closed and false is returned
                // to the caller.
                progress.dismiss();
                return false;
            }
        });
    }
    /**
     * Sends the type, notificators, calendar id, attributes, id and always flag of the entry at
     * position, as notificationLists holds them, to the update endpoint keyed by that id parsed as
     * a long. The entry is read when the service becomes ready, not when the row was tapped.
     * Success and failure both only close the progress dialog.
     */
    public void UpdateNotifications( final int position) {
        MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, final WebService service) {

                UpdateNotification updateNotification= new UpdateNotification();
                updateNotification.setType(notificationLists.get(position).getType());
                updateNotification.setNotificators(notificationLists.get(position).getNotificators());
                updateNotification.setCalendarId(notificationLists.get(position).getCalendarId());
                updateNotification.setAttributes(notificationLists.get(position).getAttributes());
                updateNotification.setId(notificationLists.get(position).getId());
                updateNotification.setAlways(notificationLists.get(position).getAlways());

                service.updateNotification(Long.parseLong(notificationLists.get(position).getId()),updateNotification).enqueue(new WebServiceCallback<ResponseBody>(context) {
                    @Override
                    public void onSuccess(Response<ResponseBody> response) {
                        // The list is not reloaded after an update; the local entry already holds
                        // the values that were sent.
                        progress.dismiss();
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        progress.dismiss();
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

    private void setDataToRecyclerView() {
        notificationListAdapter = new NotificationListAdapter(context, notificationLists);
        listView.setAdapter(notificationListAdapter);
        // Adapter clicks pass the row position; the id argument is not used here.
        notificationListAdapter.setOnItemClickListener(new NotificationListAdapter.OnClickListener() {

            @Override
            public void onClick(int position, int id) {
                updateApiCall(position);
            }
        });
    }
    private void updateApiCall(int position)
    {
        // Each tap gets a new ProgressDialog stored in the field, so the dismiss calls in
        // UpdateNotifications close this one.
        progress = new ProgressDialog(context);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        builder = new AlertDialog.Builder(context);
        progress.show();
        UpdateNotifications(position);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes this activity and marks the item handled.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
