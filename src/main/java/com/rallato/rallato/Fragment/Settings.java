/*
 * Builds the settings screen, where most rows start another activity through the host context. The
 * change-password row shows a dialog with the host activity's framework fragment manager. Logging
 * out clears the stored login flag, email and password, then calls removeService on the
 * application and starts the login screen. It also finishes the current activity. The stored email
 * is shown as the user's name.
 */
package com.rallato.rallato.Fragment;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rallato.rallato.Activity.AboutActivity;
import com.rallato.rallato.Activity.DevicesActivity;
import com.rallato.rallato.Activity.GeofenceSettingListActivity;
import com.rallato.rallato.Activity.ImmobilizerActivity;
import com.rallato.rallato.Activity.LoginActivity;
import com.rallato.rallato.Activity.MaintenanceSettingListActivity;
import com.rallato.rallato.Activity.NotificationListActivity;
import com.rallato.rallato.Activity.WebViewActivity;
import com.rallato.rallato.Dialog.ChangePassword;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.R;

import java.util.Objects;

import okhttp3.WebSocket;

public class Settings extends Fragment {
    /**
     * Set to the host activity in onCreateView and used by every click handler to start
     * activities.
     */
    Context context;
    TextView about, moredetail, device, logout, Immobilizer, changepass, tvName;
    TextView notification, geoSetting;
    /**
     * An android.app transaction, taken from the activity's framework fragment manager, which
     * ChangePassword.show is given.
     */
    public FragmentTransaction fragmentTransaction;
    TextView maintenance;

    private WebSocket webSocket;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        context = getActivity();
        about = rootView.findViewById(R.id.about);
        moredetail = rootView.findViewById(R.id.moredetail);
        notification = rootView.findViewById(R.id.notificationsetting);
        geoSetting = rootView.findViewById(R.id.geoSetting);
        maintenance = rootView.findViewById(R.id.maintenance);
        Immobilizer = rootView.findViewById(R.id.Immobilizer);
        device = rootView.findViewById(R.id.device);
        changepass = rootView.findViewById(R.id.changepass);
        tvName = rootView.findViewById(R.id.tvName);
        logout = rootView.findViewById(R.id.logout);

        // Private preferences store, read here for the displayed email and written by the logout
        // handler, which captures this local.
        SharedPreferences preferences = getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);

        // Each navigation row below starts its activity through the stored context, with no
        // extras.
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, AboutActivity.class));
            }
        });

        device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, DevicesActivity.class));
            }
        });

        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, NotificationListActivity.class));
            }
        });

        moredetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, WebViewActivity.class));
            }
        });

        geoSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, GeofenceSettingListActivity.class));
            }
        });

        maintenance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, MaintenanceSettingListActivity.class));
            }
        });

        Immobilizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, ImmobilizerActivity.class));
            }
        });

        changepass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog gets an empty argument bundle.
                Bundle args = new Bundle();
                fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                ChangePassword newFragment = new ChangePassword();
                newFragment.setArguments(args);
                newFragment.show(fragmentTransaction, "Change_Password");
            }
        });
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // apply writes the cleared values asynchronously; the login flag is set to false
                // and the email and password are set to empty strings.
                preferences.edit().putBoolean("authenticated", false).putString("email", "").putString("password", "").apply();
                ((MainApplication) Objects.requireNonNull(getActivity()).getApplication()).removeService();
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                // Finishing the host activity means it does not remain under the login screen.
                getActivity().finish();
            }
        });
        // Falls back to "" when no email is stored; after logout the stored value is itself "".
        tvName.setText(preferences.getString("email", ""));
        return rootView;
    }
}
