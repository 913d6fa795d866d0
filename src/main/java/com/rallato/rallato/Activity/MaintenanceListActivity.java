/*
 * Shows the server's maintenance entries in a vertical RecyclerView. Tapping a row deletes that
 * entry after a confirm dialog, and a dialog opened from the options menu creates a new one. Every
 * network step first asks MainApplication for a WebService through getServiceAsync, then enqueues
 * a call. That call's callback changes maintenanceLists, the same list object the adapter holds,
 * and then calls notifyDataSetChanged. The shared ProgressDialog is shown before a request and
 * dismissed on its success and failure paths. Loads append to maintenanceLists, so each reload
 * clears it first, and the static refresh flag lets other screens ask for a reload on the next
 * onResume.
 */
package com.rallato.rallato.Activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallato.rallato.APIService.WebService;
import com.rallato.rallato.APIService.WebServiceCallback;
import com.rallato.rallato.Adapter.MaintenanceListViewAdapter;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.Model.Maintenance.CreateMaintenanceList;
import com.rallato.rallato.Model.Maintenance.MaintenanceList;
import com.rallato.rallato.R;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MaintenanceListActivity extends AppCompatActivity {

    /**
     * Backing list handed to the adapter by reference in setDataToRecyclerView; it is changed in
     * place with addAll, remove and clear and never reassigned, so the adapter keeps seeing the
     * current rows.
     */
    List<MaintenanceList> maintenanceLists = new ArrayList<>();
    Context context;
    RecyclerView listView;
    /**
     * Used by loads and deletes; createMaintenanceDialog replaces it with a new instance before a
     * create, and cancelProgress then acts on whichever instance the field holds at that moment.
     */
    private ProgressDialog progress;
    public AlertDialog.Builder builder;
    MaintenanceListViewAdapter maintenanceListViewAdapter;
    /**
     * Static, so it is one flag for the whole process rather than one per activity instance;
     * onResume reloads when it is true and resets it to false first, so each request causes one
     * reload.
     */
    public static boolean refresh = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.maintenance_list, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance_list);

        context = this;
        progress = new ProgressDialog(context);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);

        builder = new AlertDialog.Builder(context);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Maintenance Management");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        listView = findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(linearLayoutManager);
        listView.setFocusable(false);
        // The adapter is created here, so this call must come before setOnItemClickListener below,
        // which would otherwise call a method on a null field.
        setDataToRecyclerView();
        // Tapping a row opens a confirm dialog: CONFIRM sends a delete by the entry's id and, on
        // success, removes that entry from the list and refreshes the adapter; CANCEL only closes
        // the dialog.
        maintenanceListViewAdapter.setOnItemClickListener(new MaintenanceListViewAdapter.OnClickListener() {

            @Override
            public void onClick(int position, int id) {

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                builder.setTitle("Confirm");
                // The entry is taken when the row is tapped; the dialog and the later network
                // callback use it, not the position, which a reload or another delete can move.
                final MaintenanceList item = maintenanceLists.get(position);
                builder.setMessage("Are you sure to want to delete "+ item.getName());
                builder.setPositiveButton("CONFIRM",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                progress.setMessage(context.getResources().getString(R.string.app_loading));
                                progress.setCancelable(true);
                                progress.show();
                                MainApplication application = (MainApplication) getApplication();
                                application.getServiceAsync(new MainApplication.GetServiceCallback() {
                                    @Override
                                    public void onServiceReady(OkHttpClient client, Retrofit retrofit, final WebService service) {
                                        // The id is held as a string and parsed to a long for the
                                        // request, e.g. "42" becomes 42L.
                                        service.deleteMaintenance(Long.parseLong(item.getId())).enqueue(new WebServiceCallback<ResponseBody>(context) {
                                            @Override
                                            public void onSuccess(Response<ResponseBody> response) {
                                                progress.dismiss();
                                                // Only the local list changes here; the entries are
                                                // not fetched again after a delete.
                                                maintenanceLists.remove(item);
                                                maintenanceListViewAdapter.notifyDataSetChanged();
                                                Toast.makeText(application, "Successfully deleted", Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                // The base callback handles the failure first, then
                                                // the progress dialog is closed and a toast shown.
                                                super.onFailure(call, t);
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

                                // Closes the confirm dialog right away; the request goes on in the
                                // background and its callbacks report the result by toast.
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton("CANCEL",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                android.app.AlertDialog alert = builder.create();
                alert.show();
            }
        });
        // First load; the list is still empty at this point, so appending in GetMaintenanceList
        // gives exactly the server's rows.
        GetMaintenanceList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate; refresh is normally false then, so the first
        // load is not repeated.
        if(refresh){
            refresh = false;
            maintenanceLists.clear();
            GetMaintenanceList();
        } }

    /**
     * Fetches all entries and appends them to maintenanceLists, so callers that reload must clear
     * the list first or rows would appear twice. An empty result shows a toast, and a null body
     * only closes the progress dialog, leaving the list as it was.
     */
    public void GetMaintenanceList() {
        progress.show();
        MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, final WebService service) {
                service.getMaintenance().enqueue(new WebServiceCallback<List<MaintenanceList>>(context) {
                    @Override
                    public void onSuccess(Response<List<MaintenanceList>> response) {

                        if (response.body() != null) {
                            cancelProgress();
                            maintenanceLists.addAll(response.body());
                            maintenanceListViewAdapter.notifyDataSetChanged();
                            if (maintenanceLists.size()==0)
                            {
                                Toast.makeText(application, "No Any Maintenance Created", Toast.LENGTH_SHORT).show();

                            }
                        } else {
                            cancelProgress();
                        }
                    }

                    @Override
                    public void onFailure(Call<List<MaintenanceList>> call, Throwable t) {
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
     * Checks isShowing first so it can be called from any path, including one where the dialog was
     * already closed.
     */
    private void cancelProgress() {
        if (progress.isShowing())
            progress.dismiss();
    }

    private void setDataToRecyclerView() {
        maintenanceListViewAdapter = new MaintenanceListViewAdapter(context, maintenanceLists);
        listView.setAdapter(maintenanceListViewAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id matches no case below, so after onBackPressed it also reaches the default
        // branch.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        switch (item.getItemId()) {
            case R.id.attach:
                // Opens the device-attach screen; this list is reloaded on return only if refresh
                // was set meanwhile.
                context.startActivity(new Intent(context, MaintenanceDevicesActivity.class));
                return true;
            case R.id.create:
                createMaintenanceDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }    }

    /**
     * Builds the create form. Save checks name, start and period in that order and shows a toast
     * only for the first one left empty; the description may be empty. When all three are filled
     * it shows a new progress dialog, starts CreateMaintenanceAPI and closes the form.
     */
    private void createMaintenanceDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.popup_maintenance_create);
        dialog.setTitle("Custom Maintenance Dialog");
        final EditText edtName=dialog.findViewById(R.id.edtName);
        final EditText edtStart=dialog.findViewById(R.id.edtStart);
        final EditText edtPeriod=dialog.findViewById(R.id.edtPeriod);
        final EditText edtDesc=dialog.findViewById(R.id.edtDesc);
        final ImageView ivCancel =dialog.findViewById(R.id.ivCancel);

        final Button save=dialog.findViewById(R.id.save);
        final Button cancel=dialog.findViewById(R.id.cancel);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String StrName=edtName.getText().toString();
                String StrDesc=edtDesc.getText().toString();
                String StrStart=edtStart.getText().toString();
                String StrPeriod=edtPeriod.getText().toString();
                if (StrName.equalsIgnoreCase(""))
                {
                    Toast.makeText(context, "Enter Name", Toast.LENGTH_SHORT).show();
                }
                else if (StrStart.equalsIgnoreCase("")){
                    Toast.makeText(context, "Enter Start", Toast.LENGTH_SHORT).show();
                }else if (StrPeriod.equalsIgnoreCase(""))
                {
                    Toast.makeText(context, "Enter Period", Toast.LENGTH_SHORT).show();
                }
                else {
                    // A fresh ProgressDialog replaces the field, so the later cancelProgress calls
                    // and the reload in GetMaintenanceList work on this instance.
                    progress = new ProgressDialog(context);
                    progress.setMessage(getString(R.string.app_loading));
                    progress.setCancelable(true);
                    progress.show();
                    CreateMaintenanceAPI(StrName,StrDesc,StrStart,StrPeriod);
                    dialog.dismiss();
                }

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });
        dialog.show();

    }
    /**
     * Sends a new maintenance entry. start and period are entered in whole units and multiplied by
     * 1000, e.g. "5" becomes 5000. Unparseable input (letters, or a number beyond int range) sends
     * nothing and shows "Something is wrong"; a product beyond int range is not caught since int
     * multiply wraps.
     */
    public void CreateMaintenanceAPI(final String name, final String desc, final String start, final String period) {
        MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, final WebService service) {
                int startValue,periodValue;
                try {
                     startValue = Integer.parseInt(start) * 1000;
                     periodValue = Integer.parseInt(period) * 1000;
                }catch (Exception e)
                {
                    Toast.makeText(context, "Something is wrong", Toast.LENGTH_SHORT).show();
                    cancelProgress();
                    return;
                }

                CreateMaintenanceList maintenance = new CreateMaintenanceList();
                maintenance.setName(name);
                maintenance.setPeriod(periodValue);
                // The description text is stored as the type.
                maintenance.setType(desc);
                maintenance.setStart(startValue);
                maintenance.setId(-2);

                service.createMaintenance(maintenance).enqueue(new Callback<CreateMaintenanceList>() {
                    @Override
                    public void onResponse(Call<CreateMaintenanceList> call, Response<CreateMaintenanceList> response) {
                        if (response.isSuccessful()) {
                            Toast.makeText(context, "Successfully created", Toast.LENGTH_SHORT).show();
                            // Cleared before reloading because GetMaintenanceList appends; the
                            // progress dialog stays up and is closed by that load's callback.
                            maintenanceLists.clear();
                            GetMaintenanceList();
                        }
                        else {
                            Toast.makeText(context, "Something is wrong", Toast.LENGTH_SHORT).show();
                            cancelProgress();
                        }
                    }

                    @Override
                    public void onFailure(Call<CreateMaintenanceList> call, Throwable t) {
                        cancelProgress();
                        // String.valueOf turns a null message into the text "null" for the log
                        // call.
                        Log.e("error :- ", String.valueOf(t.getMessage()));
                        Toast.makeText(context, "Something is wrong", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public boolean onFailure() {
                Toast.makeText(context, "Something is wrong", Toast.LENGTH_SHORT).show();
                cancelProgress();
                return false;
            }
        });
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
