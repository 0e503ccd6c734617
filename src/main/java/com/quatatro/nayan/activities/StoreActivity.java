/*
 * Runs a two-item store screen. It fills a fixed catalogue into a list, sums quantity times price
 * when the buy button is tapped, and lets the user pick Paytm or Razorpay in a dialog. For Paytm,
 * it first posts the order to the backend to get a signed payload, passes that to the Paytm SDK,
 * and after the SDK responds asks the backend for the order status. For Razorpay, it opens
 * checkout with the total in paise, and this activity's PaymentResultListener callbacks send the
 * payment id to the backend. One shared progress dialog is shown before each backend request and
 * dismissed in its response or error handler, and a "success" status closes the activity.
 */
package com.quatatro.nayan.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.quatatro.nayan.AppSession;
import com.quatatro.nayan.R;
import com.quatatro.nayan.adapters.StoreAdapter;
import com.quatatro.nayan.models.Item;
import com.quatatro.nayan.models.PaytmPayload;
import com.quatatro.nayan.utils.AppUtils;
import com.quatatro.nayan.webservice.VolleySingleton;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StoreActivity extends AppCompatActivity implements PaymentResultListener 
{
	/**
	 * Catalogue rows filled by setList and handed to StoreAdapter. The buy handler reads quantity
	 * and price from these same objects, so whatever values they hold when the button is tapped
	 * are what gets charged.
	 */
	private ArrayList<Item> items;
	
	private StoreAdapter storeAdapter;
	
	private ListView lvStore;
	
	private FloatingActionButton fabBuy;
	
	/**
	 * One spinner shared by every network call. The isShowing checks around show and dismiss keep
	 * back-to-back requests from stacking it or dismissing a hidden one.
	 */
	private ProgressDialog pdLoading;
	
	/**
	 * Supplies the user id sent to the backend, as a form field for Paytm and as a URL segment for
	 * Razorpay.
	 */
	private AppSession appSession;
	
	/**
	 * Kept as a field so the chooser's click listeners, created before the dialog is built, can
	 * dismiss it. choosePaymentGateway assigns it before show, so it is set by the time any option
	 * can be tapped.
	 */
	private AlertDialog alertDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// FLAG_SECURE blocks screenshots and hides the window contents from the recent-apps
		// preview while payment details are on screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_store);
		
		appSession = new AppSession(this);
		
		// Loads Razorpay checkout resources early so the first checkout opens without that delay.
		Checkout.preload(getApplicationContext());
		
		pdLoading = new ProgressDialog(this);
		
		pdLoading.setMessage("Please wait....");

		pdLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		pdLoading.setIndeterminate(true);
		
		lvStore = (ListView) findViewById(R.id.lvStore);
		
		fabBuy = (FloatingActionButton) findViewById(R.id.fabBuy);
		
		// Must exist before setList runs, because setList appends to it and binds it to the
		// adapter.
		items = new ArrayList<>();
		
		setList();
		
		fabBuy.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Total in whole rupees. For example, a quantity of 2 at price 199 plus 1 at 29
				// gives 398 + 29 = 427. parseInt throws if either string is not a whole number,
				// which would end the click with an exception.
				int amount = 0;
				
				for (int i = 0; i < items.size(); i++)
				{
					int quantity = Integer.parseInt(items.get(i).quantity);
					
					int price = Integer.parseInt(items.get(i).price);
					
					amount += (quantity * price);
				}
				
				// Zero when every quantity is still "0", as setList leaves them. Only a nonzero
				// total reaches the gateway chooser.
				if(amount == 0)
				{
					AppUtils.showToast("nothing selected", StoreActivity.this);
				}
				
				else
				{
					// Passed on as a decimal string: Paytm sends it unchanged as txnAmount, and
					// the Razorpay path parses it back and multiplies by 100.
					choosePaymentGateway(String.valueOf(amount));
				}
			}
		});
	}
	
	/**
	 * Builds the fixed two-item catalogue, with prices as whole-rupee strings and every quantity
	 * starting at "0", then binds it to the ListView through StoreAdapter. Called once from
	 * onCreate after items is created.
	 */
	private void setList()
	{
		Item item1 = new Item();
		
		item1.id = "1";
		
		item1.name = "Bluetooth Clicker";
		
		item1.image = R.drawable.clicker;
		
		item1.price = "199";
		
		item1.quantity ="0";
		
		items.add(item1);
		
		Item item2 = new Item();
		
		item2.id = "2";
		
		item2.name = "Battery";
		
		item2.image = R.drawable.battery;
		
		item2.price = "29";
		
		item2.quantity = "0";
		
		items.add(item2);
		
		storeAdapter = new StoreAdapter(items, StoreActivity.this);
		
		lvStore.setAdapter(storeAdapter);
	}

	/**
	 * Razorpay calls this with the payment id string. Success is only confirmed once the backend
	 * records it in updateRazorpayTransactionStatus.
	 */
	@Override
	public void onPaymentSuccess(String s)
	{
		updateRazorpayTransactionStatus(s);
	}

	/**
	 * The error code and description are ignored. The user gets a generic failure toast, no
	 * backend call is made, and the activity stays open.
	 */
	@Override
	public void onPaymentError(int i, String s)
	{
		AppUtils.showToast("Payment failed, please try again later. Any amount deducted from your account will get refunded within 4 - 7 days", StoreActivity.this);
	}
	
	/**
	 * Expects the amount already in paise, for example 42700 for a 427-rupee basket. The result
	 * does not come back here: Razorpay later calls onPaymentSuccess or onPaymentError on this
	 * activity.
	 */
	private void startRazorpayPayment(int amount)
	{
		final Checkout checkout = new Checkout();
		
		checkout.setImage(R.drawable.nayan_logo);
		
		// Any exception while building the options or opening checkout is only logged, so the user
		// sees nothing happen after choosing Razorpay.
		try 
        {
            JSONObject options = new JSONObject();
            
            options.put("name", "Sample Store");
            
            options.put("description", "Order #123456");
            
            options.put("currency", "INR");
            
            options.put("amount", amount);
            
            checkout.open(StoreActivity.this, options);
        }
		
        catch(Exception e)
        {
            Log.e("ERROR::::", "Error in starting Razorpay Checkout", e);
        }
	}
	
	/**
	 * First Paytm step. Posts the order as form fields, supplied through the overridden getParams,
	 * to the backend. The backend returns the signed order parameters, which go straight into
	 * startPaytmPayment. The spinner stays up until the response or error arrives.
	 */
	private void generatePaytmCheckSum(final String amount)
	{
		if(!pdLoading.isShowing())
		{
			pdLoading.show();
		}
		
		RequestQueue mRequestQueue = VolleySingleton.getInstance(StoreActivity.this).getRequestQueue();
	
		String url = "https://store.example/api/payment/processPayment";

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
                {
                        @Override
                        public void onResponse(String response)
                        {
                        	if(pdLoading.isShowing())
                        	{
                        		pdLoading.dismiss();
							}
                        	
                       		Log.e("RESPONSE::::", response);
                       		
                       		Gson gson = new Gson();
                       		
                       		// Gson fills PaytmPayload fields whose names match the JSON keys, such
                       		// as MID, ORDER_ID and CHECKSUMHASH. Keys missing from the response
                       		// leave those fields null.
                       		PaytmPayload payload = gson.fromJson(response, PaytmPayload.class);
                       		
                       		startPaytmPayment(payload);
                        }
                }, new Response.ErrorListener() 
                {
                        @Override
                        public void onErrorResponse(VolleyError error) 
                        {
                        	if(pdLoading.isShowing())
                        	{
                        		pdLoading.dismiss();
							}
                        	
                        	AppUtils.showToast(error.getLocalizedMessage(), StoreActivity.this);
                        }
                }) 
                {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError 
                        {
                                Map<String, String> params = new HashMap<>();
                               
                                params.put("userId", appSession.getUserId());
                                
                                params.put("txnAmount", amount);
                                
                                params.put("paymentType", "product");
                                
                                params.put("challanId", "0");
                                
                                params.put("isApp", "1");
                                
                                return params;
                        }
                };
                
                // 25-second timeout with Volley's default retry count and a backoff multiplier of
                // 1.0, so each retry waits the same 25 seconds instead of a growing time.
                strReq.setRetryPolicy(new DefaultRetryPolicy(25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
                
                mRequestQueue.add(strReq);
	}
	
	/**
	 * Copies every field of the server payload, unchanged, into the parameter map the Paytm SDK
	 * expects, together with the server-computed CHECKSUMHASH. The SDK then runs the payment UI
	 * and reports back through the callback object below.
	 */
	private void startPaytmPayment(final PaytmPayload payload)
	{
		// Uses Paytm's production environment, so transactions started here are real charges.
		PaytmPGService paytmPGService = PaytmPGService.getProductionService();
		
		Map<String, String> paramMap = new HashMap<>();
		
		paramMap.put("REQUEST_TYPE", payload.REQUEST_TYPE);
		
		paramMap.put("MID", payload.MID);
	  
		paramMap.put( "ORDER_ID" , payload.ORDER_ID);

		paramMap.put( "CUST_ID" , payload.CUST_ID);

		paramMap.put( "TXN_AMOUNT" , payload.TXN_AMOUNT);

		paramMap.put( "CHANNEL_ID" , payload.CHANNEL_ID);

		paramMap.put( "INDUSTRY_TYPE_ID" , payload.INDUSTRY_TYPE_ID);

		paramMap.put( "WEBSITE" , payload.WEBSITE);

		paramMap.put( "MOBILE_NO" , payload.MOBILE_NO);

		paramMap.put( "CALLBACK_URL" , payload.CALLBACK_URL);

		paramMap.put( "CHECKSUMHASH" , payload.CHECKSUMHASH);

		PaytmOrder paytmOrder = new PaytmOrder(paramMap);
		
		paytmPGService.initialize(paytmOrder, null);
		
		// The result is delivered only through this callback. Only onTransactionResponse continues
		// the flow; every other method just logs.
		paytmPGService.startPaymentTransaction(this, true, true, new PaytmPaymentTransactionCallback() 
		{
			@Override
			public void onTransactionResponse(Bundle inResponse)
			{
				Log.e("PAYTM::::", inResponse.toString());
				
				// Whatever the response bundle contains, the outcome is taken from the backend,
				// queried with this same payload's ORDER_ID and CUST_ID.
				updatePaytmTransactionStatus(payload);
			}
			
			@Override
			public void networkNotAvailable() 
			{
				// Like the other non-response callbacks below, this only writes to the log. The
				// spinner is already dismissed, no toast is shown and the activity stays open.
				Log.e("PAYTM::::", "No network");
			}
			
			@Override
			public void clientAuthenticationFailed(String inErrorMessage)
			{
				Log.e("PAYTM::::", inErrorMessage);
			}
			
			@Override
			public void someUIErrorOccurred(String inErrorMessage) 
			{
				Log.e("PAYTM::::", inErrorMessage);
			}
			
			@Override
			public void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl)
			{
				Log.e("PAYTM::::", inErrorMessage);
			}
			
			@Override
			public void onBackPressedCancelTransaction() 
			{
				Log.e("PAYTM::::", "Cancelled");
			}
			
			@Override
			public void onTransactionCancel(String inErrorMessage, Bundle inResponse)
			{
				Log.e("PAYTM::::", inErrorMessage);
			}
		});
	}
	
	/**
	 * Asks the backend for the final status of a Paytm order with a GET that carries the order and
	 * user ids in the query string. The body is expected to be JSON with a responseMsg object
	 * holding a status string.
	 */
	private void updatePaytmTransactionStatus(PaytmPayload payload)
	{
		if(!pdLoading.isShowing())
		{
			pdLoading.show();
		}
		
		RequestQueue mRequestQueue = VolleySingleton.getInstance(StoreActivity.this).getRequestQueue();
	
		String url = "https://store.example/api/payment/paymentStatus?orderId="+payload.ORDER_ID+"&userId="+payload.CUST_ID+"&paymentType=challan&challanId=1234";

        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
                {
                        @Override
                        public void onResponse(String response)
                        {
                        	if(pdLoading.isShowing())
                        	{
                        		pdLoading.dismiss();
							}
                        	
                       		Log.e("RESPONSE::::", response);
                       		
                       		try
                       		{
                       			// A body that is not JSON, or that lacks responseMsg or status,
                       			// throws here and ends in the catch block with the same failure
                       			// toast as a non-success status.
                       			JSONObject jsonObject = new JSONObject(response);
                       			
                       			JSONObject jsonObject2 = jsonObject.getJSONObject("responseMsg");
                       			
                       			String status = jsonObject2.getString("status");
                       			
                       			// Exact, case-sensitive match: only "success" closes the activity,
                       			// and any other value, such as "pending" or "Success", shows the
                       			// failure message.
                       			if(status.equals("success"))
                       			{
                       				AppUtils.showToast("Payment successful", StoreActivity.this);
                           			
                           			finish();
								}
                       			
                       			else
                       			{
                       				AppUtils.showToast("Payment failed, please try again later. Any amount deducted from your account will get refunded within 4 - 7 days", StoreActivity.this);
								}
							}
                       		
                       		catch(Exception e)
                       		{
                       			e.printStackTrace();
                       			
                       			AppUtils.showToast("Payment failed, please try again later. Any amount deducted from your account will get refunded within 4 - 7 days", StoreActivity.this);
                       		}
                        }
                }, new Response.ErrorListener() 
                {
                        @Override
                        public void onErrorResponse(VolleyError error) 
                        {
                        	if(pdLoading.isShowing())
                        	{
                        		pdLoading.dismiss();
							}
                        	
                        	AppUtils.showToast(error.getLocalizedMessage(), StoreActivity.this);
                        }
                });
                
                strReq.setRetryPolicy(new DefaultRetryPolicy(25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
                
                mRequestQueue.add(strReq);
	}
	
	/**
	 * Posts a raw payment response string as the single form field "data" and judges the reply by
	 * substring. Any body containing "false" anywhere counts as a failure; every other body,
	 * including an empty one, counts as success and closes the activity.
	 */
	private void verifyPayment(final String paymentResponse)
	{
		if(!pdLoading.isShowing())
		{
			pdLoading.show();
		}
		
		RequestQueue mRequestQueue = VolleySingleton.getInstance(StoreActivity.this).getRequestQueue();
	
		String url = "https://store.example/api/payment/verifyTransaction";

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
                {
                        @Override
                        public void onResponse(String response)
                        {
                        	if(pdLoading.isShowing())
                        	{
                        		pdLoading.dismiss();
							}
                        	
                       		Log.e("RESPONSE::::", response);
                       		
                       		if(response.contains("false"))
                       		{
                       			AppUtils.showToast("Payment failed, please try again later. Any amount deducted from your account will get refunded within 4 - 7 days", StoreActivity.this);
                       		}
                       		
                       		else
                       		{
                       			AppUtils.showToast("Payment successful", StoreActivity.this);
                       			
                       			finish();
                       		}
                        }
                }, new Response.ErrorListener() 
                {
                        @Override
                        public void onErrorResponse(VolleyError error) 
                        {
                        	if(pdLoading.isShowing())
                        	{
                        		pdLoading.dismiss();
							}
                        	
                        	AppUtils.showToast(error.getLocalizedMessage(), StoreActivity.this);
                        }
                }) 
                {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError 
                        {
                                Map<String, String> params = new HashMap<>();
                               
                                params.put("data", paymentResponse);
                                
                                return params;
                        }
                };
                
                strReq.setRetryPolicy(new DefaultRetryPolicy(25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
                
                mRequestQueue.add(strReq);
	}
	
	/**
	 * Shows a dialog offering the two gateways. Each option dismisses the dialog before starting
	 * its own flow. Every call inflates a fresh view and replaces alertDialog with the new dialog.
	 */
	private void choosePaymentGateway(final String amount)
	{
		View popupView = getLayoutInflater().inflate(R.layout.layout_choose_pg, null);
		
		TextView tvPaytm = (TextView) popupView.findViewById(R.id.tvPaytm);
		
		TextView tvRazorpay = (TextView) popupView.findViewById(R.id.tvRazorpay);
		
		tvPaytm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDialog.dismiss();
				
				// Paytm receives the rupee total as a string. The backend step in
				// generatePaytmCheckSum must finish before the SDK can start.
				generatePaytmCheckSum(amount);
			}
		});
		
		tvRazorpay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDialog.dismiss();
				
				// Razorpay expects the amount in paise
				startRazorpayPayment(Integer.parseInt(amount) * 100);
			}
		});
		
		// The dialog is created after both listeners exist. The listeners only read alertDialog
		// when tapped, and by then the assignment below has run.
		AlertDialog.Builder builder = new AlertDialog.Builder(StoreActivity.this);
		
		builder.setView(popupView);
		
		alertDialog = builder.create();
		
		alertDialog.show();
	}
	
	/**
	 * Records a Razorpay payment with the backend. The payment id and user id are placed in the
	 * URL path, followed by the fixed segments "product" and "0", and the POST sends no form body.
	 * The reply is parsed the same way as in updatePaytmTransactionStatus.
	 */
	private void updateRazorpayTransactionStatus(String paymentID)
	{
		if(!pdLoading.isShowing())
		{
			pdLoading.show();
		}
		
		RequestQueue mRequestQueue = VolleySingleton.getInstance(StoreActivity.this).getRequestQueue();
	
		String url = "https://store.example/api/payment/updateTransaction/"+paymentID+"/"+appSession.getUserId()+"/product/0";

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
                {
                        @Override
                        public void onResponse(String response)
                        {
                        	if(pdLoading.isShowing())
                        	{
                        		pdLoading.dismiss();
							}
                        	
                       		Log.e("RESPONSE::::", response);
                       		
                       		try
                       		{
                       			JSONObject jsonObject = new JSONObject(response);
                       			
                       			JSONObject jsonObject2 = jsonObject.getJSONObject("responseMsg");
                       			
                       			String status = jsonObject2.getString("status");
                       			
                       			// As in the Paytm status check, only an exact "success" finishes
                       			// the activity. Parse errors and other statuses show the refund
                       			// message.
                       			if(status.equals("success"))
                       			{
                       				AppUtils.showToast("Payment successful", StoreActivity.this);
                           			
                           			finish();
								}
                       			
                       			else
                       			{
                       				AppUtils.showToast("Payment failed, please try again later. Any amount deducted from your account will get refunded within 4 - 7 days", StoreActivity.this);
								}
							}
                       		
                       		catch(Exception e)
                       		{
                       			e.printStackTrace();
                       			
                       			AppUtils.showToast("Payment failed, please try again later. Any amount deducted from your account will get refunded within 4 - 7 days", StoreActivity.this);
                       		}
                        }
                }, new Response.ErrorListener() 
                {
                        @Override
                        public void onErrorResponse(VolleyError error) 
                        {
                        	if(pdLoading.isShowing())
                        	{
                        		pdLoading.dismiss();
							}
                        	
                        	AppUtils.showToast(error.getLocalizedMessage(), StoreActivity.this);
                        }
                });
                
                // Same timeout and retry settings as the other backend calls.
                strReq.setRetryPolicy(new DefaultRetryPolicy(25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
                
                mRequestQueue.add(strReq);
	}
}
