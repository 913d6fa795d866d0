/*
 * Shows one device's maintenance entries, each with an attached flag, and sends an attach or
 * detach request when a row's control is used. onCreate reads the device id from the intent and
 * binds the RecyclerView to the row list. It then starts a two-step load: attached entries first,
 * then all entries, which are merged into rows whose flag is the string "true" or "false". Row
 * clicks go to AssignMaintenanceAPI for action 0 and to RemoveMaintenanceAPI otherwise. One
 * ProgressDialog is shared by every network call and is closed through cancelProgress.
 */
package com.rallato.rallato.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.rallato.rallato.APIService.WebService;
import com.rallato.rallato.APIService.WebServiceCallback;
import com.rallato.rallato.Adapter.MaintenanceDeviceMaintenanceListViewAdapter;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.Model.Maintenance.MaintenanceDeviceAttachList;
import com.rallato.rallato.Model.Maintenance.MaintenanceDeviceMaintenanceList;
import com.rallato.rallato.Model.Maintenance.MaintenanceDeviceMaintenanceListTp;
import com.rallato.rallato.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Lists maintenance entries for one device and lets each be attached to or detached from it; the
 * row state lives in maintenanceListstp, which the adapter shares.
 */
public class MaintenanceDeviceMaintenanceListActivity extends AppCompatActivity {

    /**
     * Set to this in onCreate and used for the dialogs, the layout manager, the adapter and each
     * WebServiceCallback.
     */
    Context context;
    /**
     * One dialog for all requests. It is cancelable, so the user can close it while a call is
     * still running; the callbacks still run and later close it again through cancelProgress.
     */
    private ProgressDialog progress;
    public AlertDialog.Builder builder;
    RecyclerView listView;
     /**
      * Parsed once in onCreate and used as the toolbar title and in every request body or path.
      */
     Long device_id;
    List<MaintenanceDeviceMaintenanceListTp> maintenanceListstp = new ArrayList<>();
    /**
     * Raw entries from the second request. They are kept only so the merge loop can build rows
     * from them.
     */
    List<MaintenanceDeviceMaintenanceList> maintenanceLists = new ArrayList<>();
    /**
     * Attached entries from the first request. The merge loop reads only their ids.
     */
    List<MaintenanceDeviceAttachList> deviceAttachedLists = new ArrayList<>();
    /**
     * Created in setDataToRecyclerView. Its click listener reports the row position, the
     * maintenance id and an action code.
     */
    MaintenanceDeviceMaintenanceListViewAdapter maintenanceListViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance_device_maintenance_list);
        context = this;

        progress = new ProgressDialog(context);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        builder = new AlertDialog.Builder(context);
        // requireNonNull throws if the "deviceId" extra is absent, and parseLong throws on
        // non-numeric text. For example, "42" gives 42L and the toolbar title "42".
        device_id = Long.parseLong(Objects.requireNonNull(getIntent().getStringExtra("deviceId")));
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(String.valueOf(device_id));
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar just passed to setSupportActionBar, so these
        // calls have a bar to act on.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        listView = findViewById(R.id.listView);
        // The RecyclerView's own size does not depend on how many rows the adapter holds, so it
        // skips re-measuring on data changes.
        listView.setHasFixedSize(true);

        LinearLayoutManager manager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        listView.setLayoutManager(manager);
        listView.setFocusable(false);
        // Must run before the click listener is set below, because maintenanceListViewAdapter is null
        // until this creates it.
        setDataToRecyclerView();

        maintenanceListViewAdapter.setOnItemClickListener(new MaintenanceDeviceMaintenanceListViewAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int Id, int action) {
                // Action 0 attaches. Any other value, for example 1, detaches the entry from the
                // device.
                if (action == 0) {
                    AssignMaintenanceAPI(device_id, Id, position, action);
                } else {
                    RemoveMaintenanceAPI(device_id, Id, position, action);
                }
            }
        });
          // Loads attached entries first; GetMaintenanceList is started only from its success path, so the
          // attach flags are known when rows are built.
          GetAttachMaintenanceList();
    }

    /**
     * Action 0 from the adapter lands here. Only the row at position is updated, and only after a
     * successful response; a failed call rebinds the rows, so the switch shows the row's state.
     */
    public void AssignMaintenanceAPI(final Long device_id, final int maintenance_id, final int position, int action) {
        // getServiceAsync hands the WebService over through a callback, so the dialog only appears
        // once a service is ready.
        MainApplication application = (MainApplication) this.getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {

            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                progress.show();
                JsonObject jsonObject = new JsonObject();
                // The body is JSON text such as {"deviceId":42,"maintenanceId":7}, sent with a
                // text/plain media type.
                jsonObject.addProperty("deviceId", device_id);
                jsonObject.addProperty("maintenanceId", maintenance_id);
                Log.e("aa",String.valueOf(jsonObject));
                service.assignMaintenance(RequestBody.create(MediaType.parse("text/plain"), jsonObject.toString()))
                        .enqueue(new Callback<RequestBody>() {

                            @Override
                            public void onResponse(Call<RequestBody> call, Response<RequestBody> response) {
                                // isSuccessful is true only for HTTP 2xx. Only then does the
                                // stored flag change to "true".
                                if (response.isSuccessful()) {
                                    maintenanceListstp.get(position).setAttach("true");
                                    maintenanceListViewAdapter.notifyDataSetChanged();
                                    cancelProgress();

                                } else {
                                    maintenanceListViewAdapter.notifyDataSetChanged();
                                    cancelProgress();
                                }
                            }

                            @Override
                            public void onFailure(Call<RequestBody> call, Throwable t) {
                                maintenanceListViewAdapter.notifyDataSetChanged();
                                cancelProgress();

                                // getMessage may return null, which Log.e does not accept.
                                Log.e("error :- ", String.valueOf(t.getMessage()));
                            }
                        });
            }

            // Runs when no service could be obtained. The dialog has not been shown by this method
            // at that point, so cancelProgress closes it only if another load left it up.
            @Override
            public boolean onFailure() {
                cancelProgress();
                return false;
            }
        });
    }

    /**
     * Mirrors AssignMaintenanceAPI for every action other than 0. It sends the same JSON body to
     * removePermission, reads a ResponseBody, and sets the row's flag to "false" only on a 2xx
     * response.
     */
    public void RemoveMaintenanceAPI(final Long device_id, final int maintenance_id, final int position, int action) {
        MainApplication application = (MainApplication) this.getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {

            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                progress.show();
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("deviceId", device_id);
                jsonObject.addProperty("maintenanceId", maintenance_id);
                Log.e("aa",String.valueOf(jsonObject));
                service.removePermission(RequestBody.create(MediaType.parse("text/plain"), jsonObject.toString()))
                        .enqueue(new Callback<ResponseBody>() {

                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (response.isSuccessful()) {
                                    // Position is the index captured at click time. maintenanceListstp
                                    // only grows while the screen is open, so that index still
                                    // points to the same row.
                                    maintenanceListstp.get(position).setAttach("false");
                                    maintenanceListViewAdapter.notifyDataSetChanged();
                                    cancelProgress();
                                } else {
                                    maintenanceListViewAdapter.notifyDataSetChanged();
                                    cancelProgress();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                maintenanceListViewAdapter.notifyDataSetChanged();
                                cancelProgress();
                                Log.e("error :- ", String.valueOf(t.getMessage()));
                            }
                        });
            }

            @Override
            public boolean onFailure() {

                // Closes the dialog when no service could be obtained. No request is made, so the
                // row's flag is unchanged.
                cancelProgress();
                return false;
            }
        });
    }

        /**
         * First step of the load chain. The dialog shown here stays up through GetMaintenanceList and is
         * closed there, or on any null body or failure.
         */
        private void GetAttachMaintenanceList() {
            progress.show();
            MainApplication application = (MainApplication) this.getApplication();
            application.getServiceAsync(new MainApplication.GetServiceCallback() {

                @Override
                public void onServiceReady(OkHttpClient client, Retrofit retrofit, final WebService service) {
                    service.getDeviceAttachedMaintenance(device_id)
                            .enqueue(new WebServiceCallback<List<MaintenanceDeviceAttachList>>(context) {
                                @Override
                                public void onSuccess(Response<List<MaintenanceDeviceAttachList>> response) {

                                    if (response.body() != null) {
                                        // addAll appends, so ids from any earlier call would stay
                                        // in the list.
                                        deviceAttachedLists.addAll(response.body());
                                         // GetMaintenanceList calls progress.show again. The
                                         // dialog is already showing, so it simply stays up.
                                         GetMaintenanceList();

                                    } else {
                                        cancelProgress();
                                    }
                                }

                                @Override
                                public void onFailure(Call<List<MaintenanceDeviceAttachList>> call, Throwable t) {
                                    super.onFailure(call, t);
                                    cancelProgress();
                                }
                            });
                }
                @Override
                public boolean onFailure() {
                    cancelProgress();

                    return false;
                }
            });
        }


    /**
     * Only calls super, so the load chain runs once per onCreate and is not repeated when the
     * screen returns to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Second step: fetches every maintenance entry and marks each as attached if its id matches
     * any id in deviceAttachedLists.
     */
    public void GetMaintenanceList() {
        progress.show();
        MainApplication application = (MainApplication) this.getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {

            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, final WebService service) {
                // Unlike the first step, this request takes no device id. The device-specific part
                // comes only from matching against deviceAttachedLists.
                service.getDeviceGetMaintenance()
                        .enqueue(new WebServiceCallback<List<MaintenanceDeviceMaintenanceList>>(context) {
                            @Override
                            public void onSuccess(Response<List<MaintenanceDeviceMaintenanceList>> response) {

                                if (response.body() != null) {
                                    // The dialog is closed as soon as a non-null body arrives,
                                    // before the rows are built.
                                    cancelProgress();
                                    progress.dismiss();
                                    maintenanceLists.addAll(response.body());
                                    // Loops over all of maintenanceLists, not only the entries just added,
                                    // so a second call would add every earlier row to maintenanceListstp
                                    // again.
                                    for (int i = 0; i < maintenanceLists.size(); i++) {

                                        // Each row copies id, type, attributes, name, period and
                                        // start from its entry, then gets an attach flag.
                                        MaintenanceDeviceMaintenanceListTp listtp = new MaintenanceDeviceMaintenanceListTp();
                                        listtp.setId(maintenanceLists.get(i).getId());
                                        listtp.setType(maintenanceLists.get(i).getType());
                                        listtp.setAttributes(maintenanceLists.get(i).getAttributes());
                                        listtp.setName(maintenanceLists.get(i).getName());
                                        listtp.setPeriod(maintenanceLists.get(i).getPeriod());
                                        listtp.setStart(maintenanceLists.get(i).getStart());
                                        // Defaults to "false", so an entry with no matching
                                        // attached id stays detached.
                                        listtp.setAttach("false");

                                        // Worked case: attached ids ["A1"] and entries "a1" and
                                        // "b2" give the row for a1 the value "true", because case
                                        // is ignored, and the row for b2 "false".
                                        if (deviceAttachedLists.size()>0) {
                                            for (int j = 0; j < deviceAttachedLists.size(); j++) {
                                                // Ids are compared without regard to case. A null id
                                                // from the attached list would throw here; a null id
                                                // in maintenanceLists just fails the match. Several matches
                                                // still give a single "true".
                                                if (deviceAttachedLists.get(j).getId().equalsIgnoreCase(maintenanceLists.get(i).getId())) {
                                                    listtp.setAttach("true");
                                                    // Logs both ids on each match, which shows the
                                                    // differing case when the ignore-case comparison is
                                                    // what matched them.
                                                    Log.e("aID",deviceAttachedLists.get(j).getId());
                                                    Log.e("bID",maintenanceLists.get(i).getId());
                                                }
                                            }
                                        }else {
                                              listtp.setAttach("false");
                                        }
                                        maintenanceListstp.add(listtp);
                                    }
                                    // maintenanceListstp is the same list passed to the adapter, so
                                    // appending and then notifying is enough to refresh the view.
                                    maintenanceListViewAdapter.notifyDataSetChanged();
                                } else {
                                    // With a null body the dialog closes and no rows are added, so
                                    // the list stays empty.
                                    cancelProgress();
                                }
                            }

                            @Override
                            public void onFailure(Call<List<MaintenanceDeviceMaintenanceList>> call, Throwable t) {
                                super.onFailure(call, t);
                                cancelProgress();
                            }
                        });
            }

            @Override
            public boolean onFailure() {

                cancelProgress();
                return false;
            }
        });
    }

  /**
   * The isShowing guard lets every success, failure and service-failure path call this without
   * checking whether the dialog was ever shown.
   */
  private void cancelProgress() {
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }
    /**
     * Passes maintenanceListstp itself to the adapter. Rows appended to it, or flags changed in
     * it, appear after notifyDataSetChanged.
     */
    private void setDataToRecyclerView() {
        maintenanceListViewAdapter = new MaintenanceDeviceMaintenanceListViewAdapter(context, maintenanceListstp);
        listView.setAdapter(maintenanceListViewAdapter);
    }
    //onClick toolbar option
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow calls finish and then runs the default back handling. Returning true
        // marks the item as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //onClick phone back button
    @Override
    public void onBackPressed() {
        // Only defers to the default behaviour, which closes this screen. The up arrow in
        // onOptionsItemSelected also ends up here.
        super.onBackPressed();
    }
}
