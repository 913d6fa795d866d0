/*
 * Shows all geofences for one device as a list, marking which are already attached to it, and lets
 * the user attach or detach one by tapping its row. onCreate reads the device id, builds the
 * adapter over geoListstp and starts GetAttachGeoList, which stores the device's attached
 * geofences and then chains into GetGeoList, which fetches every geofence and merges the two lists
 * by id into row objects. A row click goes to AssignGeoFenceAPI or RemoveGeoFenceAPI, which post
 * the device and geofence ids and, on success, flip that row's attach flag in place. One progress
 * dialog is shared by all requests and is closed through cancelProgress.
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
import com.rallato.rallato.Adapter.GeoDeviceGeoListViewAdapter;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.Model.GEO.GeoDeviceAttachedList;
import com.rallato.rallato.Model.GEO.GeoDeviceGeoList;
import com.rallato.rallato.Model.GEO.GeoDeviceGeoListTp;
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
 * Every network call goes through MainApplication.getServiceAsync, so the requests run only once
 * the application supplies a ready WebService.
 */
public class GeoDeviceGeoListActivity extends AppCompatActivity {

    /**
     * Cancelable, so the user can close it with back while a request is still running.
     */
    private ProgressDialog progress;
    RecyclerView listView;

    /**
     * Row data for the adapter; the adapter is given this same list, so changing it and calling
     * notifyDataSetChanged updates the screen, and click positions index into it.
     */
    List<GeoDeviceGeoListTp> geoListstp = new ArrayList<>();
    GeoDeviceGeoListViewAdapter geoListViewAdapter;

    public AlertDialog.Builder builder;
    Context context;
    /**
     * Parsed once from the intent and used for the toolbar title and every request.
     */
    Long device_id;
    /**
     * Raw results of the two loads; both only ever grow by addAll.
     */
    List<GeoDeviceGeoList> geoLists = new ArrayList<>();
    List<GeoDeviceAttachedList> geoDeviceAttachedLists = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_device_geo_list);

        context = this;

        progress = new ProgressDialog(context);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        builder = new AlertDialog.Builder(this);

        // Throws NullPointerException if the "deviceId" extra is missing and NumberFormatException
        // if it is not a whole number.
        device_id = Long.parseLong(Objects.requireNonNull(getIntent().getStringExtra("deviceId")));

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(String.valueOf(device_id));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        listView = findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        listView.setFocusable(false);

        // Must run before the listener is set below, because the adapter is only created here.
        setDataToRecyclerView();
        geoListViewAdapter.setOnItemClickListener(new GeoDeviceGeoListViewAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int geoId, int state) {
                // A state of 0 sends an assign request; any other value sends a remove request.
                if (state == 0) {
                    AssignGeoFenceAPI(device_id, geoId, position, state);
                } else {
                    RemoveGeoFenceAPI(device_id, geoId, position, state);
                }
            }
        });
        // Starts the two-step load; the list stays empty until both steps succeed.
        GetAttachGeoList();
    }

    /**
     * position must be a valid index into geoListstp when the response arrives, since the success
     * branch writes to that row.
     */
    public void AssignGeoFenceAPI(Long device_id, int geo_id, final int position, final int state) {
        ((MainApplication)getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                progress.show();
                JsonObject gsonObject = new JsonObject();
                gsonObject.addProperty("deviceId", device_id);
                gsonObject.addProperty("geofenceId", geo_id);

                Log.e("aa", gsonObject.toString());
                // The JSON is sent as a text/plain string, for example
                // {"deviceId":42,"geofenceId":7} for device 42 and geofence 7.
                final Call<RequestBody> call = webService.assignGeo(RequestBody.create(MediaType.parse("text/plain"), gsonObject.toString()));
                call.enqueue(new Callback<RequestBody>() {
                    @Override
                    public void onResponse(Call<RequestBody> call, Response<RequestBody> response) {
                        if (response.isSuccessful()) {
                            // The row's flag changes only on a successful response; an error
                            // response just closes the dialog and leaves the row as it was.
                            geoListstp.get(position).setAttach("true");
                            geoListViewAdapter.notifyDataSetChanged();
                            cancelProgress();
                        } else {
                            cancelProgress();
                        }
                    }

                    @Override
                    public void onFailure(Call<RequestBody> call, Throwable t) {
                        cancelProgress();
                        Log.e("error :- ", String.valueOf(t.getMessage()));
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
     * Mirrors AssignGeoFenceAPI with the same body shape, but calls removePermission and sets the
     * row's flag to "false" on success.
     */
    public void RemoveGeoFenceAPI(Long device_id, int geo_id, final int position, final int state) {
        ((MainApplication)getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                progress.show();
                JsonObject gsonObject = new JsonObject();
                gsonObject.addProperty("deviceId", device_id);
                gsonObject.addProperty("geofenceId", geo_id);

                Log.e("aa", gsonObject.toString());
                final Call<ResponseBody> call = webService.removePermission(RequestBody.create(MediaType.parse("text/plain"), gsonObject.toString()));
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            geoListstp.get(position).setAttach("false");
                            geoListViewAdapter.notifyDataSetChanged();
                            cancelProgress();
                        } else {
                            cancelProgress();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        cancelProgress();
                        Log.e("error :- ", String.valueOf(t.getMessage()));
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
     * First of the two chained loads: the device's attached geofences must be stored before
     * GetGeoList merges against them.
     */
    private void GetAttachGeoList() {
        // Shown before the service is ready, unlike the assign and remove calls, which show it
        // inside onServiceReady.
        progress.show();
        ((MainApplication)getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                final Call<List<GeoDeviceAttachedList>> call = webService.getDeviceAttachedGeofences(device_id);
                call.enqueue(new WebServiceCallback<List<GeoDeviceAttachedList>>(context) {
                    @Override
                    public void onSuccess(Response<List<GeoDeviceAttachedList>> response) {
                        if (response.body() != null) {
                            // Appends rather than replaces, so running this load twice would
                            // duplicate the attached entries.
                            geoDeviceAttachedLists.addAll(response.body());
                            // GetGeoList is only reached with a non-null body; a null body ends
                            // the chain with no rows shown.
                            GetGeoList();
                        } else {
                            cancelProgress();
                        }
                    }

                    @Override
                    public void onFailure(Call<List<GeoDeviceAttachedList>> call, Throwable t) {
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
     * Only defers to the superclass, so coming back to this screen does not reload the list.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    public void GetGeoList() {
        // Shows the dialog again even though it may still be open from GetAttachGeoList; show on a
        // dialog that is already showing keeps it open.
        progress.show();
        ((MainApplication)getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                final Call<List<GeoDeviceGeoList>> call = webService.getDeviceGetGeofences();
                call.enqueue(new WebServiceCallback<List<GeoDeviceGeoList>>(context) {
                    @Override
                    public void onSuccess(Response<List<GeoDeviceGeoList>> response) {
                        if(response.body() != null){
                            // The dialog is closed before the rows are built.
                            cancelProgress();
                            progress.dismiss();
                            geoLists.addAll(response.body());

                            // Builds one row per geofence by copying its fields, with attach
                            // starting as "false".
                            for (int i = 0; i < geoLists.size(); i++) {
                                GeoDeviceGeoListTp geoListTp = new GeoDeviceGeoListTp();
                                geoListTp.setId(geoLists.get(i).getId());
                                geoListTp.setArea(geoLists.get(i).getArea());
                                geoListTp.setAttributes(geoLists.get(i).getAttributes());
                                geoListTp.setCalendarId(geoLists.get(i).getCalendarId());
                                geoListTp.setDescription(geoLists.get(i).getDescription());
                                geoListTp.setName(geoLists.get(i).getName());
                                geoListTp.setAttach("false");

                                if (geoDeviceAttachedLists.size() > 0) {
                                    for (int j = 0; j < geoDeviceAttachedLists.size(); j++) {
                                        // Ids are compared as strings ignoring case; with attached
                                        // ids "3" and "9" and all ids "1" and "3", row "1" stays
                                        // "false" and row "3" becomes "true".
                                        if (geoDeviceAttachedLists.get(j).getId().equalsIgnoreCase(geoLists.get(i).getId())) {
                                            geoListTp.setAttach("true");
                                            Log.e("aID",geoDeviceAttachedLists.get(j).getId());
                                            Log.e("bID",geoLists.get(i).getId());
                                        }
                                    }
                                } else {
                                    geoListTp.setAttach("false");
                                }
                                geoListstp.add(geoListTp);
                            }
                            // A single refresh after all rows are added, instead of one per row.
                            geoListViewAdapter.notifyDataSetChanged();
                        } else {
                            cancelProgress();
                        }
                    }

                    @Override
                    public void onFailure(Call<List<GeoDeviceGeoList>> call, Throwable t) {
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
     * Checking isShowing lets every callback call this freely, even when the dialog is already
     * closed.
     */
    private void cancelProgress() {
        if (progress.isShowing())
            progress.dismiss();
    }

    /**
     * Hands the adapter the live geoListstp reference, which is what makes the in-place updates in
     * the callbacks appear on screen.
     */
    private void setDataToRecyclerView() {
        geoListViewAdapter = new GeoDeviceGeoListViewAdapter(context, geoListstp);
        listView.setAdapter(geoListViewAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar Up arrow closes this screen.
        if (id == android.R.id.home) {
            // app icon in action bar clicked
            finish();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds nothing to the default back behavior.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
