package com.quatatro.nayan.models;

/**
 * The payment server's parameters for a Paytm order, read from its JSON by field name.
 */
public class PaytmPayload {
    public String REQUEST_TYPE, MID, ORDER_ID, CUST_ID, TXN_AMOUNT, CHANNEL_ID, INDUSTRY_TYPE_ID, WEBSITE, MOBILE_NO, CALLBACK_URL, CHECKSUMHASH;
}
