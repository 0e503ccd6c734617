package com.razorpay;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

/**
 * Stand-in for the Razorpay checkout (a billing service, not rebuilt). It takes no payment and
 * answers unpaid: open reports onPaymentError to the activity it was given. No network.
 */
public class Checkout {

    public static final int PAYMENT_CANCELED = 0;

    private int image;

    public static void preload(Context context) {
    }

    public void setImage(int image) {
        this.image = image;
    }

    public void open(Activity activity, JSONObject options) {
        ((PaymentResultListener) activity).onPaymentError(PAYMENT_CANCELED, "Payment not completed");
    }
}
