/*
 * Dialog that lets the signed-in user set a new password. The two fields must match: a watcher on
 * the second field checks while the user types, and the save handler checks again, and both write
 * the shared incorrectPassword flag. On save, the in-memory user from MainApplication gets the new
 * password, and the whole user record is sent as JSON in a PUT to the stored server URL plus
 * "/api/users/" plus the id. Basic auth uses the email and password kept in APP_PREF. An HTTP 200
 * reply clears the stored password and the authenticated flag, removes the service and opens
 * LoginActivity; any other reply or a network failure only shows a toast.
 */
package com.rallato.rallato.Dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rallato.rallato.Activity.LoginActivity;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.Model.User;
import com.rallato.rallato.R;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends DialogFragment {
    /**
     * Set by both the text watcher and the save handler, and read by the save handler to decide
     * whether to send.
     */
    private boolean incorrectPassword = false;
    private Dialog dialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so the asynchronous response callback can dismiss the dialog after the request
        // succeeds.
        dialog = getDialog();
        View root = inflater.inflate(R.layout.change_password, container,false);
        final EditText password1 =  root.findViewById(R.id.new_password);
        final EditText password2 =  root.findViewById(R.id.retype_password);
        final TextView error =  root.findViewById(R.id.TextView_PwdProblem);
        Button save =  root.findViewById(R.id.save_password);
        password2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the second field is watched, so editing the first field afterwards does not
                // refresh the error; this is why the save handler compares again.
                if (password1.getText().toString().equals(password2.getText().toString())) {
                    error.setText("");
                    incorrectPassword = false;
                }else{
                    error.setText(R.string.password_not_same);
                    incorrectPassword = true;
                }
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comparison is repeated here so that a change to the first field after the
                // second was typed is still caught before anything is sent.
                incorrectPassword = !password1.getText().toString().equals(password2.getText().toString());
                error.setText(incorrectPassword ? getString(R.string.password_not_same) : "");
                // An empty new password is not sent either.
                if (password1.getText().length() == 0) {
                    error.setText("Enter a new password");
                    return;
                }
                if(!incorrectPassword){
                    User user = ((MainApplication) Objects.requireNonNull(getActivity()).getApplication()).getSignedInUser();
                    // The cached user object is changed before the server replies, so it keeps the
                    // new password even if the update later fails.
                    user.setPassword(password1.getText().toString());
                    Map<String,Object> attributes = user.getAttributes();
                    JSONObject wrap_attributes = new JSONObject();

                    // Each attribute is copied through JSONObject.wrap so that maps, collections
                    // and arrays become JSON values; a null key throws, and an entry whose put
                    // fails is logged and left out.
                    for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                        String k = entry.getKey();
                        if (k == null) {
                            throw new NullPointerException("key == null");
                        }
                        try {
                            wrap_attributes.put(k, JSONObject.wrap(entry.getValue()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Every user field is sent, not just the password, along with the rebuilt
                    // attributes object.
                    JSONObject data = new JSONObject();
                    try {
                        data.put("id",user.getId());
                        data.put("name",user.getName());
                        data.put("email",user.getEmail());
                        data.put("attributes",wrap_attributes);
                        data.put("login",user.getLogin());
                        data.put("phone",user.getPhone());
                        data.put("readonly",user.getReadonly());
                        data.put("administrator",user.getAdministrator());
                        // With org.json, putting a null value removes the key, so "map" is left
                        // out of the body instead of being sent as null.
                        data.put("map",null);
                        data.put("latitude",user.getLatitude());
                        data.put("longitude",user.getLongitude());
                        data.put("zoom",user.getZoom());
                        data.put("twelveHourFormat",user.getTwelveHourFormat());
                        data.put("coordinateFormat",user.getCoordinateFormat());
                        data.put("disabled",user.isDisabled());
                        data.put("expirationTime",user.getExpirationTime());
                        data.put("deviceLimit",user.getDeviceLimit());
                        data.put("userLimit",user.getUserLimit());
                        data.put("deviceReadonly",user.isDeviceReadonly());
                        data.put("token",user.getToken());
                        data.put("limitCommands",user.isLimitCommands());
                        data.put("poiLayer",user.getPoiLayer());
                        data.put("password",user.getPassword());
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
                    String serverUrl = sharedPreferences.getString("url", null);
                    String endPoint = "/api/users/";
                    String server = serverUrl+endPoint+user.getId();
                    final OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    RequestBody body = RequestBody.create(data.toString(), JSON);
                    // These are the credentials stored before the change, because APP_PREF is only
                    // updated after a 200 reply.
                    String credentials = Credentials.basic(sharedPreferences.getString("email", null), sharedPreferences.getString("password", null));
                    Request request = new Request.Builder().url(server).put(body).header("Authorization", credentials).build();
                    // enqueue returns at once, and the callbacks run on an OkHttp worker thread,
                    // not on the UI thread.
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, final IOException e) {
                            // OkHttp callbacks run off the main thread; toasts need the UI thread
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Only status 200 counts as success; every other code, including other
                            // 2xx codes, goes to the "Password not updated" toast.
                            if(response.code()==200){
                                dialog.dismiss();
                                // Clearing the authenticated flag and the stored password, then
                                // finishing the activity and starting LoginActivity, makes the
                                // user sign in again with the new password.
                                getActivity().getSharedPreferences("APP_PREF",Context.MODE_PRIVATE).edit()
                                        .putBoolean("authenticated", false)
                                        .putString("password",null).apply();
                                ((MainApplication) Objects.requireNonNull(getActivity()).getApplication()).removeService();
                                getActivity().finish();
                                startActivity(new Intent(getActivity(),LoginActivity.class));
                            }else{
                                // Switches to the UI thread because the toast is shown from inside
                                // the network callback.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(),"Password not updated",Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                }

            }
        });
        return root;
    }
}
