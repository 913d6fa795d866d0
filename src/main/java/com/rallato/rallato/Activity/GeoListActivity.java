/*
 * Shows the geofences returned by the web service in a vertical RecyclerView whose adapter wraps
 * geoLists directly, so each change to that list is followed by notifyDataSetChanged. Loading
 * appends to the list, which is why a reload clears it first. The static refresh flag is set from
 * the edit screen: onCreate resets it before its own load, and onResume reloads only when it has
 * been set again. The adapter's click callback asks for confirmation, then deletes on the server
 * before removing the row. The menu opens the create and device-attach screens.
 */
package com.rallato.rallato.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallato.rallato.APIService.WebService;
import com.rallato.rallato.APIService.WebServiceCallback;
import com.rallato.rallato.Adapter.GeoListViewAdapter;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.Model.GEO.GeoList;
import com.rallato.rallato.R;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class GeoListActivity extends AppCompatActivity {
    Context context;
    RecyclerView listView;
    /**
     * Shared with the adapter built in setDataToRecyclerView. Only its contents change and it is
     * never reassigned, so the adapter always sees the current list.
     */
    List<GeoList> geoLists=new ArrayList<>();
    GeoListViewAdapter geoListViewAdapter;
    private ProgressDialog progress;
    /**
     * Static, so GeoEditActivity can set it without a reference to this screen. The value stays
     * set until this screen resets it.
     */
    public static boolean refresh=false;
    public AlertDialog.Builder builder;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.geo_list, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_list);
        context=this;
        // One dialog is shared by loading and deleting; both cancelProgress and direct dismiss
        // calls close it.
        progress = new ProgressDialog(context);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        builder = new AlertDialog.Builder(context);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Geofence Management");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        listView=findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        listView.setFocusable(false);

        // Must come before setOnItemClickListener, because this call creates the adapter that the
        // listener is set on.
        setDataToRecyclerView();
        geoListViewAdapter.setOnItemClickListener(new GeoListViewAdapter.OnClickListener() {
            @Override
            public void onClick(final int position, final int id) {

                // The item itself is kept, as the list may change before the answer comes.
                final GeoList geo = geoLists.get(position);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                builder.setTitle("Confirm");
                builder.setMessage("Are you sure to want to delete "+geo.getName());
                builder.setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        progress.setMessage(context.getResources().getString(R.string.app_loading));
                        progress.setCancelable(true);
                        progress.show();
                        final MainApplication application = (MainApplication) getApplication();
                        application.getServiceAsync(new MainApplication.GetServiceCallback() {
                            @Override
                            public void onServiceReady(OkHttpClient okHttpClient, Retrofit retrofit, WebService api) {

                                // The item's string id must parse as a long, or this line throws
                                // before any request is sent.
                                api.deleteGeoFence(Long.parseLong(geo.getId())).enqueue(new WebServiceCallback<ResponseBody>(context) {
                                    @Override
                                    public void onSuccess(Response<ResponseBody> response) {
                                        progress.dismiss();
                                        // The row is removed only after the server confirms, as the
                                        // item itself, wherever it now is.
                                        geoLists.remove(geo);
                                        geoListViewAdapter.notifyDataSetChanged();
                                        Toast.makeText(application,"Successfully deleted", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        super.onFailure(call, t);
                                        progress.dismiss();
                                        Toast.makeText(application,"Fail", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            @Override
                            public boolean onFailure() {
                                progress.dismiss();
                                return false;
                            }
                        });

                        // The confirm dialog closes at once, and from here the progress dialog
                        // covers the request.
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


                android.app.AlertDialog d = builder.create();
                d.show();
            }
        });


        // This load covers a change flagged before the screen opened; onResume must not repeat it.
        refresh = false;
        GetGeoList();




    }
    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first matters because GetGeoList appends; without it, every fence would appear
        // twice.
        if (refresh){
            refresh = false;
            geoLists.clear();
            GetGeoList();
        }

    }

    /**
     * Shows the dialog, asks the application for the service, and appends the response to
     * geoLists. It does not clear the list itself.
     */
    public void GetGeoList() {
        progress.show();
        final MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient okHttpClient, Retrofit retrofit, WebService api) {
                api.getGeofences().enqueue(new WebServiceCallback<List<GeoList>>(context) {
                    @Override
                    public void onSuccess(Response<List<GeoList>> response) {
                        // A missing body closes the dialog and leaves the list as it was.
                        if (response.body() != null) {
                            cancelProgress();
                            progress.dismiss();
                            geoLists.addAll(response.body());
                            geoListViewAdapter.notifyDataSetChanged();
                            // Checked after appending, so the toast shows only when the whole list
                            // is empty.
                            if (geoLists.size()==0){
                                Toast.makeText(application,"No Any GeoFence Created",Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            cancelProgress();
                        }
                    }
                    @Override
                    public void onFailure(Call<List<GeoList>> call, Throwable t) {
                        super.onFailure(call, t);
                        cancelProgress();
                    }
                });
            }

            @Override
            public boolean onFailure() {
                // Reached when the service cannot be obtained; the list is left unchanged.
                cancelProgress();
                return false;
            }
        });
    }

    private void cancelProgress() {
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }

    private void setDataToRecyclerView() {
        geoListViewAdapter = new GeoListViewAdapter(context, geoLists);

        listView.setAdapter(geoListViewAdapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back here, then still falls into the switch below, whose default passes the item
        // to the superclass.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        switch (item.getItemId()) {
            case R.id.create:
                // The list is not reloaded on return from this screen unless something has set
                // refresh.
                context.startActivity(new Intent(context, GeoCreateActivity.class));
                return true;
            case R.id.attach:
                context.startActivity(new Intent(context, GeoDevicesActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
