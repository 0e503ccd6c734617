package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Paytm payment gateway (a billing service, not rebuilt). It takes no payment
 * and answers unpaid: the transaction is reported through the callback as failed. No network.
 */
public class PaytmPGService {

    private PaytmOrder order;

    public static PaytmPGService getProductionService() {
        return new PaytmPGService();
    }

    public void initialize(PaytmOrder order, Object clientCertificate) {
        this.order = order;
    }

    public void startPaymentTransaction(Context context, boolean hideHeader, boolean sendAllChecksumResponseParamsToPG, PaytmPaymentTransactionCallback callback) {
        Bundle response = new Bundle();
        response.putString("ORDERID", order.params.get("ORDER_ID"));
        response.putString("TXNAMOUNT", order.params.get("TXN_AMOUNT"));
        response.putString("STATUS", "TXN_FAILURE");
        response.putString("RESPMSG", "Payment not completed");
        callback.onTransactionResponse(response);
    }
}
