/*
 * Launch logic: one asynchronous Retrofit call to the version endpoint, decoded with Gson, and
 * both its outcomes end in openMenu, which stores the result and replaces this screen with the
 * menu. No content view is set here.
 */
package com.ixritec.imageartlab;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.ixritec.imageartlab.apidemo.APIInterface;
import com.ixritec.imageartlab.models.ApiVersion;
import com.ixritec.imageartlab.utilities.PreferencesUtility;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * First screen. Asks the config server (api_base_url) for the API version and stores it, because
 * ActSelectionMain reads it in onCreate, then opens the menu. When the server can't be reached an
 * empty ApiVersion is stored, so all its flags read false, and the menu opens all the same.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback executor posts to the main looper, so onResponse and onFailure run on the
        // UI thread and may start activities.
        APIInterface apiInterface = new Retrofit.Builder()
                .baseUrl(getString(R.string.api_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(APIInterface.class);
        apiInterface.getApiversion().enqueue(new Callback<ApiVersion>() {
            @Override
            public void onResponse(Call<ApiVersion> call, Response<ApiVersion> response) {
                // Retrofit gives a null body for a non-success status, so such a reply ends in the
                // same empty ApiVersion as a failure.
                openMenu(response.body());
            }

            @Override
            public void onFailure(Call<ApiVersion> call, Throwable t) {
                openMenu(null);
            }
        });
    }

    /**
     * Shared end of both callbacks; null means nothing usable came back.
     */
    private void openMenu(ApiVersion apiVersion) {
        if (isFinishing()) {
            return; // Back left the launcher before the answer came
        }
        PreferencesUtility.getInstance(this).setApiVersion(apiVersion != null ? apiVersion : new ApiVersion());
        startActivity(new Intent(this, ActSelectionMain.class));
        // Finishing removes the splash from the back stack, so Back in the menu does not return
        // here.
        finish();
    }
}
