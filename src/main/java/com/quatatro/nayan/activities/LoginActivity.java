/*
 * Takes an email and password, posts them to the login endpoint through the shared Volley queue,
 * and on success stores the returned user fields in AppSession before moving on to SplashActivity.
 * A blocking progress dialog stays up for the whole request. Both the response path and the error
 * path dismiss it, and Volley delivers both on the main thread, so they may touch views directly.
 */
package com.quatatro.nayan.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.quatatro.nayan.AppSession;
import com.quatatro.nayan.R;
import com.quatatro.nayan.utils.AppUtils;
import com.quatatro.nayan.webservice.RequestURL;
import com.quatatro.nayan.webservice.ServiceResponse;
import com.quatatro.nayan.webservice.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in with email and password. The returned user is stored and the app goes on from the
 * launcher.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText etEmail, etPassword;
    private ProgressDialog pdLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);
        pdLoading = new ProgressDialog(this);
        pdLoading.setMessage("Please wait....");
        // Because the dialog is not cancelable, the user cannot dismiss it and send a second
        // sign-in while one is pending.
        pdLoading.setCancelable(false);
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is trimmed but the password is taken as typed, so spaces in it count.
                String email = etEmail.getText().toString().trim();
                String password = etPassword.getText().toString();
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                    AppUtils.showToast("Please enter email and password", LoginActivity.this);
                } else {
                    login(email, password);
                }
            }
        });
    }

    private void login(final String email, final String password) {
        pdLoading.show();
        StringRequest request = new StringRequest(Request.Method.POST, RequestURL.LOGIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pdLoading.dismiss();
                ServiceResponse serviceResponse = new Gson().fromJson(response, ServiceResponse.class);
                // Putting "0" first keeps a null errorCode from throwing; any other value, null
                // included, shows errorMessage.
                if ("0".equals(serviceResponse.errorCode)) {
                    LinkedTreeMap user = (LinkedTreeMap) serviceResponse.responseObject;
                    // Fields missing from the user map come through as null.
                    new AppSession(LoginActivity.this).setSession((String) user.get("userId"), (String) user.get("userName"),
                            (String) user.get("cityMapping"), (String) user.get("offenceMapping"), (String) user.get("email"),
                            (String) user.get("mobile"), (String) user.get("address"));
                    startActivity(new Intent(LoginActivity.this, SplashActivity.class));
                    // finish removes sign-in from the back stack, so pressing back on the next
                    // screen does not return here.
                    finish();
                } else {
                    AppUtils.showToast(serviceResponse.errorMessage, LoginActivity.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pdLoading.dismiss();
                AppUtils.showToast("Sign-in failed, please check your internet connection", LoginActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("password", password);
                return params;
            }
        };
        // The request runs on Volley's own threads, so login returns at once.
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }
}
