package com.razorpay;

/**
 * Stand-in for the Razorpay SDK's result listener (a billing service, not rebuilt).
 */
public interface PaymentResultListener {
    void onPaymentSuccess(String razorpayPaymentID);

    void onPaymentError(int code, String response);
}
