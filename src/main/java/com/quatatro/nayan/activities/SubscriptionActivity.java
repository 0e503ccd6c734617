/*
 * Lets the user choose a subscription amount and a number of days, pay through Paytm or Razorpay,
 * and then records the subscription on the server. Typing in etAmount recomputes the cashback text
 * and resets the day picker's range. A valid tap on subscribe stores strAmount and strDays and
 * opens a gateway chooser. Paytm fetches an order from the server, runs the transaction, then asks
 * the server for its status. Razorpay opens Checkout and reports back through onPaymentSuccess or
 * onPaymentError before a server check. Both success paths end in syncUserSubscription, and all
 * four requests share one progress dialog.
 */
package com.quatatro.nayan.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.quatatro.nayan.App;
import com.quatatro.nayan.AppSession;
import com.quatatro.nayan.R;
import com.quatatro.nayan.models.PaytmPayload;
import com.quatatro.nayan.utils.AppUtils;
import com.quatatro.nayan.webservice.ServiceResponse;
import com.quatatro.nayan.webservice.VolleySingleton;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;
import com.shawnlin.numberpicker.NumberPicker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity is both Razorpay's result listener and the click listener for the four quick-add
 * buttons.
 */
public class SubscriptionActivity extends AppCompatActivity
        implements PaymentResultListener, View.OnClickListener {

    private AppSession appSession;
    /**
     * Every network call shows this spinner only if it is hidden, and every response or error
     * dismisses it only if it is showing, so chained calls reuse one dialog.
     */
    private ProgressDialog pdLoading;
    private TextView tvSubscribe, tvReturnAmount, tvAddMoney1, tvAddMoney2, tvAddMoney3, tvAddMoney4;
    private EditText etAmount;
    private NumberPicker numberPicker;
    /**
     * Captured only when a subscribe tap passes validation and read later by syncUserSubscription,
     * so they must be set before any payment starts.
     */
    private String strAmount, strDays;
    /**
     * Holds whichever dialog was built last, the gateway chooser or the inactive notice; click
     * handlers dismiss through this field, so they act on the most recent one.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Block screenshots and set as full-screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set the content view
        setContentView(R.layout.activity_subscription);

        // Initialize AppSession
        appSession = new AppSession(this);

        // Initialize the loading progress dialog
        pdLoading = new ProgressDialog(this);
        pdLoading.setMessage("Please wait....");
        pdLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdLoading.setIndeterminate(true);

        // Preload Razorpay
        Checkout.preload(getApplicationContext());

        // Find all references
        tvSubscribe = (TextView) findViewById(R.id.tvSubscribe);
        tvReturnAmount = (TextView) findViewById(R.id.tvReturnAmount);
        tvAddMoney1 = (TextView) findViewById(R.id.tvAddMoney1);
        tvAddMoney2 = (TextView) findViewById(R.id.tvAddMoney2);
        tvAddMoney3 = (TextView) findViewById(R.id.tvAddMoney3);
        tvAddMoney4 = (TextView) findViewById(R.id.tvAddMoney4);
        etAmount = (EditText) findViewById(R.id.etAmount);
        numberPicker = (NumberPicker) findViewById(R.id.numberPicker);

        // All four buttons route to the activity's onClick, which tells them apart by view id.
        tvAddMoney1.setOnClickListener(this);
        tvAddMoney2.setOnClickListener(this);
        tvAddMoney3.setOnClickListener(this);
        tvAddMoney4.setOnClickListener(this);

        // Handle subscription
        tvSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field only shows a toast; no gateway is offered.
                if(!TextUtils.isEmpty(etAmount.getText())) {
                    int amount = Integer.parseInt(etAmount.getText().toString());
                    // Out-of-range amounts are clamped in the field instead of going on, so the
                    // user must tap again; the setText also fires the text watcher, which updates
                    // cashback and picker.
                    if(amount < 49) {
                        AppUtils.showToast("Minimum subscription amount should be of \u20B949", SubscriptionActivity.this);
                        etAmount.setText("49");
                    } else if(amount > 1000) {
                        AppUtils.showToast("Maximum subscription amount should be of \u20B91000", SubscriptionActivity.this);
                        etAmount.setText("1000");
                    } else {
                        strAmount = String.valueOf(amount);
                        // The picker's current value is taken here, within the range
                        // setNumberPickerValues last set for this amount.
                        strDays = String.valueOf(numberPicker.getValue());
                        choosePaymentGateway(String.valueOf(amount));
                    }
                } else {
                    AppUtils.showToast("Please enter subscription amount", SubscriptionActivity.this);
                }
            }
        });

        // Calculate return amount
        etAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Empty text leaves amount at 0, which gives zero cashback and a picker fixed at
                // 0.
                int amount = 0;
                int returnAmount = 0;
                if(charSequence.length() > 0) {
                    amount = Integer.parseInt(charSequence.toString());
                }
                if(amount >= 49) {
                    // Cashback is 1.5 times the amount, truncated to int: 99 gives 148.5, shown as
                    // 148; any amount below 49 shows 0.
                    returnAmount = (int) (amount * 1.5F);
                }
                tvReturnAmount.setText("get cashback upto \u20B9 " + String.valueOf(returnAmount));
                // Update number picker
                setNumberPickerValues(amount);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    /**
     * POSTs the amount and user id as form fields so the server can build a Paytm order. The JSON
     * reply is parsed into PaytmPayload and handed to startPaytmPayment. A network error dismisses
     * the spinner and toasts Volley's message.
     */
    private void generatePaytmCheckSum(final String amount) {

        // Show the dialog if it's not already showing
        if(!pdLoading.isShowing()) {
            pdLoading.show();
        }

        // Initialize the queue
        RequestQueue queue = VolleySingleton.getInstance(this).getRequestQueue();

        // Generate URL
        String url = "https://company.example/api/payment/processPayment";

        // Server request
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Dismiss the dialog if showing
                        if(pdLoading.isShowing()) {
                            pdLoading.dismiss();
                        }

                        // Log
                        Log.e("RESPONSE::::", response);

                        // Convert to payload object
                        Gson gson = new Gson();
                        PaytmPayload payload = gson.fromJson(response, PaytmPayload.class);

                        // Launch Paytm
                        startPaytmPayment(payload);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Dismiss the dialog if showing
                if(pdLoading.isShowing()) {
                    pdLoading.dismiss();
                }

                AppUtils.showToast(volleyError.getLocalizedMessage(), SubscriptionActivity.this);

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("userId", appSession.getUserId());
                params.put("txnAmount", amount);
                params.put("paymentType", "app_subscription");
                params.put("challanId", "0");
                params.put("isApp", "1");
                return params;
            }
        };

        // Set retry policy
        request.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add request to queue
        queue.add(request);

    }

    /**
     * Copies each payload field into the order map under the same key and starts a transaction on
     * Paytm's production service.
     */
    private void startPaytmPayment(final PaytmPayload payload) {

        // Getting the production Paytm service
        PaytmPGService service = PaytmPGService.getProductionService();

        //creating a hashmap and adding all the values required
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("REQUEST_TYPE", payload.REQUEST_TYPE);
        paramMap.put("MID", payload.MID);
        paramMap.put("ORDER_ID", payload.ORDER_ID);
        paramMap.put("CUST_ID", payload.CUST_ID);
        paramMap.put("TXN_AMOUNT", payload.TXN_AMOUNT);
        paramMap.put("CHANNEL_ID", payload.CHANNEL_ID);
        paramMap.put("INDUSTRY_TYPE_ID", payload.INDUSTRY_TYPE_ID);
        paramMap.put("WEBSITE", payload.WEBSITE);
        paramMap.put("MOBILE_NO", payload.MOBILE_NO);
        paramMap.put("CALLBACK_URL", payload.CALLBACK_URL);
        paramMap.put("CHECKSUMHASH", payload.CHECKSUMHASH);

        //creating a Paytm order object using the hashmap
        PaytmOrder order = new PaytmOrder(paramMap);

        //intializing the paytm service
        service.initialize(order, null);

        //finally starting the payment transaction
        service.startPaymentTransaction(this, true, true, new PaytmPaymentTransactionCallback() {
            @Override
            public void onTransactionResponse(Bundle inResponse) {
                // Log
                Log.e("PAYTM::::", inResponse.toString());
                // Update transaction status
                updatePaytmTransactionStatus(payload);
            }

            @Override
            public void networkNotAvailable() {
                Log.e("PAYTM::::", "No network");
            }

            @Override
            public void clientAuthenticationFailed(String inErrorMessage) {
                Log.e("PAYTM::::", inErrorMessage);
            }

            @Override
            public void someUIErrorOccurred(String inErrorMessage) {
                Log.e("PAYTM::::", inErrorMessage);
            }

            @Override
            public void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl) {
                Log.e("PAYTM::::", inErrorMessage);
            }

            @Override
            public void onBackPressedCancelTransaction() {
                Log.e("PAYTM::::", "Cancelled");
            }

            @Override
            public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
                Log.e("PAYTM::::", inErrorMessage);
            }
        });

    }

    /**
     * Asks the server once for the order's status, using ORDER_ID and CUST_ID from the same
     * payload. A status of "success" inside responseMsg goes on to syncUserSubscription. Any other
     * status, or a reply that is not of that shape, shows the failure toast.
     */
    private void updatePaytmTransactionStatus(final PaytmPayload payload) {

        // Show the dialog if it's not already showing
        if(!pdLoading.isShowing()) {
            pdLoading.show();
        }

        // Initialize the queue
        RequestQueue queue = VolleySingleton.getInstance(this).getRequestQueue();

        // Generate URL
        String url = "https://company.example/api/payment/paymentStatus?orderId=" +
                payload.ORDER_ID + "&userId=" + payload.CUST_ID + "&paymentType=" +
                "challan" + "&challanId=" + "1234";

        // Server request
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Dismiss the dialog if showing
                        if(pdLoading.isShowing()) {
                            pdLoading.dismiss();
                        }

                        // Log
                        Log.e("RESPONSE::::", response);

                        // Convert to json
                        try {
                            // A missing responseMsg or status key throws JSONException, which ends
                            // in the catch block and shows the same failure toast.
                            JSONObject object = new JSONObject(response);
                            JSONObject jsonPayload = object.getJSONObject("responseMsg");
                            String status = jsonPayload.getString("status");
                            if(status.equals("success")) {
                                syncUserSubscription();
                            } else {
                                AppUtils.showToast("Payment failed, please try again later. " +
                                        "Any amount deducted from your account will get refunded " +
                                        "within 4 - 7 days", SubscriptionActivity.this);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.showToast("Payment failed, please try again later. " +
                                    "Any amount deducted from your account will get refunded " +
                                    "within 4 - 7 days", SubscriptionActivity.this);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Dismiss the dialog if showing
                if(pdLoading.isShowing()) {
                    pdLoading.dismiss();
                }

                AppUtils.showToast(volleyError.getLocalizedMessage(), SubscriptionActivity.this);

            }
        });

        // Set retry policy
        request.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add request to queue
        queue.add(request);

    }

    /**
     * Shown after a successful sync. The dialog is non-cancelable, so the back key cannot close
     * it. Its OK button is the only way out: it dismisses the dialog and then calls onBackPressed
     * to leave the screen.
     */
    private void showInactiveDialog() {
        // Generate the view
        View popupView = getLayoutInflater().inflate(R.layout.layout_message_inactive, null);

        // Find reference
        TextView tvOK = (TextView) popupView.findViewById(R.id.tvOK);
        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                onBackPressed();
            }
        });

        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set the view to builder
        builder.setView(popupView);

        // Set properties
        builder.setCancelable(false);

        // Create and show the dialog
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Maps the amount to a day range and default. Below 49 gives 0 only. From 49 to 98 gives 7 to
     * 14, default 14. From 99 to 198 gives 14 to 30, default 30. At 199 and above, the range is 30
     * to 60, default 30. For example, 150 gives 14 to 30 starting at 30. The lower-bound checks in
     * the else-if branches are already implied, so every int hits exactly one branch.
     */
    private void setNumberPickerValues(int amount) {
        if(amount < 49) {
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(0);
            numberPicker.setValue(0);
        } else if(amount >= 49 && amount < 99) {
            numberPicker.setMinValue(7);
            numberPicker.setMaxValue(14);
            numberPicker.setValue(14);
        } else if(amount >= 99 && amount < 199) {
            numberPicker.setMinValue(14);
            numberPicker.setMaxValue(30);
            numberPicker.setValue(30);
        } else if(amount >= 199) {
            numberPicker.setMinValue(30);
            numberPicker.setMaxValue(60);
            numberPicker.setValue(30);
        }
        // With wrapping off, scrolling past the maximum does not jump back to the minimum.
        numberPicker.setWrapSelectorWheel(false);
    }

    /**
     * Records the subscription by POSTing userId, strAmount and strDays. An errorCode of "0"
     * counts as success, shows a toast and then the inactive notice. A null or any other errorCode
     * shows the failure toast.
     */
    private void syncUserSubscription() {

        // Show the dialog if it's not already showing
        if(!pdLoading.isShowing()) {
            pdLoading.show();
        }

        // Initialize the queue
        RequestQueue queue = VolleySingleton.getInstance(this).getRequestQueue();

        // Generate URL
        String url = "https://company.example:8443/VairdoServer/rest/service/setUserSubscription";

        // Server request
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Dismiss the dialog if showing
                        if(pdLoading.isShowing()) {
                            pdLoading.dismiss();
                        }

                        // Log
                        Log.e("RESPONSE::::", response);

                        // Convert to response object
                        Gson gson = new Gson();
                        ServiceResponse serviceResponse = gson.fromJson(response, ServiceResponse.class);
                        if(serviceResponse.errorCode != null && serviceResponse.errorCode.equals("0")) {
                            AppUtils.showToast("Payment successful", SubscriptionActivity.this);
                            showInactiveDialog();
                        } else {
                            AppUtils.showToast("Payment failed, please try again later. " +
                                    "Any amount deducted from your account will get refunded " +
                                    "within 4 - 7 days", SubscriptionActivity.this);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Dismiss the dialog if showing
                if(pdLoading.isShowing()) {
                    pdLoading.dismiss();
                }

                AppUtils.showToast(volleyError.getLocalizedMessage(), SubscriptionActivity.this);

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("userId", appSession.getUserId());
                params.put("amount", strAmount);
                params.put("days", strDays);
                return params;
            }
        };

        // Set retry policy
        request.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add request to queue
        queue.add(request);

    }

    /**
     * Routes by session state. With no email it opens LoginActivity. With an email and a user type
     * it hands off to moveToDriverSpecialist. With an email but no type it opens
     * SelectionActivity. Every branch ends this activity.
     */
    private void proceedToNextActivity() {
        if(appSession.getEmail() != null) {
            if(appSession.getUserType() != null) {
                moveToDriverSpecialist();
            } else {
                startActivity(new Intent(this, SelectionActivity.class));
                finish();
            }
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    /**
     * "driver" opens DriverActivity and null opens SelectionActivity. "specialist" first resets
     * the start time and challan count on App, then opens MainActivity.
     */
    private void moveToDriverSpecialist() {
        if(appSession.getUserType() != null) {
            if(appSession.getUserType().equals("driver")) {
                startActivity(new Intent(this, DriverActivity.class));
            } else if(appSession.getUserType().equals("specialist")) {
                // Update start time
                App.getInstance().setStartTime(System.currentTimeMillis());
                // Update challan count
                App.getInstance().initializeChallanCount();
                // Open main activity
                startActivity(new Intent(this, MainActivity.class));
            }
        } else {
            startActivity(new Intent(this, SelectionActivity.class));
        }
        // Runs in every branch, so an unrecognised user type starts nothing and simply closes this
        // screen.
        finish();
    }

    /**
     * Shows a chooser in which each option dismisses the dialog through alertDialog and starts its
     * gateway with the same amount string. The dialog keeps the builder's default cancelable
     * setting, so backing out of it abandons the payment.
     */
    private void choosePaymentGateway(final String amount) {

        // Generate the view
        View popupView = getLayoutInflater().inflate(R.layout.layout_choose_pg, null);

        // Find reference
        TextView tvPaytm = (TextView) popupView.findViewById(R.id.tvPaytm);
        TextView tvRazorpay = (TextView) popupView.findViewById(R.id.tvRazorpay);
        tvPaytm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                generatePaytmCheckSum(amount);
            }
        });
        tvRazorpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // For example, 149 is sent to Razorpay as 14900.
                startRazorpayPayment(Integer.parseInt(amount) * 100);// Amount is converted in paise
            }
        });

        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set the view to builder
        builder.setView(popupView);

        // Create and show the dialog
        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentID) {
        updateRazorpayTransactionStatus(razorpayPaymentID);
    }

    @Override
    public void onPaymentError(int i, String s) {
        AppUtils.showToast("Payment failed, please try again later. " +
                        "Any amount deducted from your account will get refunded " +
                        "within 4 - 7 days", this);
    }

    /**
     * Opens Razorpay Checkout with the amount in paise and the currency fixed to INR. The outcome
     * arrives later through onPaymentSuccess or onPaymentError, because this activity is the
     * listener. A failure to build the options or open Checkout is only logged.
     */
    private void startRazorpayPayment(int amount) {

        final Activity activity = this;

        final Checkout checkout = new Checkout();
        checkout.setImage(R.drawable.nayan_logo);

        try {
            JSONObject options = new JSONObject();
            options.put("name", "Example Company");
            options.put("description", "Order #123456");
            options.put("currency", "INR");
            options.put("amount", amount);
            checkout.open(activity, options);

        } catch(Exception e) {
            Log.e("ERROR::::", "Error in starting Razorpay Checkout", e);
        }

    }

    /**
     * Sends the payment ID, user id and payment type to the server as URL path segments. The reply
     * is read the same way as the Paytm status check. On "success" it toasts and then calls
     * syncUserSubscription.
     */
    private void updateRazorpayTransactionStatus(String paymentID) {

        // Show the dialog if it's not already showing
        if(!pdLoading.isShowing()) {
            pdLoading.show();
        }

        // Initialize the queue
        RequestQueue queue = VolleySingleton.getInstance(this).getRequestQueue();

        // Generate URL
        String url = "https://company.example/api/payment/updateTransaction/"
                + paymentID + "/" + appSession.getUserId() + "/" + "app_subscription" + "/" + "0";

        // Server request
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Dismiss the dialog if showing
                        if(pdLoading.isShowing()) {
                            pdLoading.dismiss();
                        }

                        // Log
                        Log.e("RESPONSE::::", response);

                        // Convert to json
                        try {
                            JSONObject object = new JSONObject(response);
                            JSONObject jsonPayload = object.getJSONObject("responseMsg");
                            String status = jsonPayload.getString("status");
                            if(status.equals("success")) {
                                AppUtils.showToast("Payment successful", SubscriptionActivity.this);
                                syncUserSubscription();
                            } else {
                                AppUtils.showToast("Payment failed, please try again later. " +
                                        "Any amount deducted from your account will get refunded " +
                                        "within 4 - 7 days", SubscriptionActivity.this);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.showToast("Payment failed, please try again later. " +
                                    "Any amount deducted from your account will get refunded " +
                                    "within 4 - 7 days", SubscriptionActivity.this);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Dismiss the dialog if showing
                if(pdLoading.isShowing()) {
                    pdLoading.dismiss();
                }

                AppUtils.showToast(volleyError.getLocalizedMessage(), SubscriptionActivity.this);

            }
        });

        // Set retry policy
        request.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add request to queue
        queue.add(request);

    }

    @Override
    public void onClick(View view) {
        // Ids other than the four quick-add buttons are ignored.
        switch (view.getId()) {
            case R.id.tvAddMoney1:
                addAmount(50);
                break;
            case R.id.tvAddMoney2:
                addAmount(100);
                break;
            case R.id.tvAddMoney3:
                addAmount(500);
                break;
            case R.id.tvAddMoney4:
                addAmount(1000);
                break;
        }
    }

    /**
     * Adds to the current amount and caps the sum at 1000, treating an empty field as 0. For
     * example, 800 plus 500 gives 1000. Setting the text fires the watcher, which refreshes
     * cashback and the picker.
     */
    private void addAmount(int amount) {
        int currentAmount = 0;
        if (!TextUtils.isEmpty(etAmount.getText().toString().trim())) {
            currentAmount = Integer.parseInt(etAmount.getText().toString().trim());
        }
        currentAmount = currentAmount + amount;
        if(currentAmount > 1000) {
            currentAmount = 1000;
        }
        etAmount.setText(String.valueOf(currentAmount));
    }

}
