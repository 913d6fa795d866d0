/*
 * Bridges Retrofit's callback to a single onSuccess hook. A non-2xx reply is turned into a
 * ServiceException and routed through onFailure, so HTTP errors and transport failures reach the
 * user by the same path. Subclasses can override onFailure to handle both kinds.
 */
package com.rallato.rallato.APIService;

import android.content.Context;
import android.widget.Toast;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Passes successful responses to onSuccess; a non-2xx response or a failed call shows its
 * message in a Toast.
 */
public abstract class WebServiceCallback<T> implements Callback<T> {

    private final Context context;

    public WebServiceCallback(Context context) {
        this.context = context;
    }

    public abstract void onSuccess(Response<T> response);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(response);
        } else {
            // The error body replaces this HTTP reason phrase only when it is present and not
            // empty, so the Toast shows the server's own text whenever it sent some.
            String message = response.message();
            try {
                if (response.errorBody() != null) {
                    String body = response.errorBody().string();
                    if (!body.isEmpty()) {
                        message = body;
                    }
                }
            } catch (IOException e) {
                // Keeps the status message.
            }
            onFailure(call, new ServiceException(message));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Toast.makeText(context, t.getMessage(), Toast.LENGTH_LONG).show();
    }
}
