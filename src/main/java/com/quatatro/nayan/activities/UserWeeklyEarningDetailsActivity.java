/*
 * Shows the reported violations and the earning for one day, with arrows that step the shown day
 * back or forward one calendar day at a time. The launching intent supplies the starting day, the
 * first and last days, the list of amounts and the index into that list. Each arrow click moves
 * the shared position and the date text in tvDate together and then reloads the list through
 * getFeed. getFeed posts the day from tvDate to the server as a Police user type. The returned
 * JSON array is kept in items, so a row click can pass that row's fields to the detail screen.
 */
package com.quatatro.nayan.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quatatro.nayan.AppSession;
import com.quatatro.nayan.R;
import com.quatatro.nayan.adapters.FeedAdapter;
import com.quatatro.nayan.utils.AppUtils;
import com.quatatro.nayan.webservice.VolleySingleton;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserWeeklyEarningDetailsActivity extends AppCompatActivity {

    private TextView tvDate, tvCumulativeEarning;
    private ImageView ivPreviousWeek, ivNextWeek;
    private ListView lvFeed;
    private FeedAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AppSession appSession;
    /**
     * startDate and endDate are compared as text with days formatted by the pattern dd MMM, yyyy,
     * so an arrow is hidden only when they use that same pattern and the device's month names.
     */
    private String date, amount, startDate, endDate, presentDay;
    /**
     * Rows from the last successful response, read by the row click listener; it is null until the
     * first such response arrives.
     */
    private JSONArray items;
    /**
     * Index into amounts for the shown day; the arrows change it by one, in step with the date.
     */
    private int position;
    private ArrayList<String> amounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays,
        // and FLAG_FULLSCREEN hides the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_user_weekly_earning_details);
        appSession = new AppSession(this);
        date = getIntent().getStringExtra("date");
        amount = getIntent().getStringExtra("amount");
        startDate = getIntent().getStringExtra("startDate");
        endDate = getIntent().getStringExtra("endDate");
        // Defaults to 0 when the extra is absent.
        position = getIntent().getIntExtra("position",0);
        amounts = getIntent().getStringArrayListExtra("amounts");
        ivPreviousWeek = (ImageView) findViewById(R.id.ivPreviousWeek);
        ivNextWeek = (ImageView) findViewById(R.id.ivNextWeek);
        lvFeed = (ListView) findViewById(R.id.lvFeed);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvCumulativeEarning = (TextView) findViewById(R.id.tvCumulativeEarning);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        tvDate.setText(date);

        // Parsing and re-formatting puts the intent's date into one pattern before the arrow
        // checks below; if parsing fails, c keeps the current time and today's date is compared
        // instead.
        DateFormat df = new SimpleDateFormat("dd MMM, yyyy");
        Calendar c = Calendar.getInstance();
        presentDay = tvDate.getText().toString();
        try{
            c.setTime(df.parse(presentDay));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String day=df.format(c.getTime());
        Log.e("DATE", "" + day);
        // Hiding with INVISIBLE rather than GONE keeps the arrow's space, so the header layout
        // does not shift.
        if (day.equals(startDate)){
            ivPreviousWeek.setVisibility(View.INVISIBLE);
        }else{
            ivPreviousWeek.setVisibility(View.VISIBLE);
        }
        if (day.equals(endDate)){
            ivNextWeek.setVisibility(View.INVISIBLE);
        }else{
            ivNextWeek.setVisibility(View.VISIBLE);
        }
        getFeed();
        // The shown figure comes from amounts at position, prefixed with the rupee sign, and not
        // from the amount extra.
        tvCumulativeEarning.setText("\u20B9 " + amounts.get(position));
        ivPreviousWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index and the date move together: clicking while position is 3 shows the
                // amount at index 2 and the day before the shown one.
                position--;
                tvCumulativeEarning.setText("\u20B9 " + amounts.get(position));
                DateFormat df = new SimpleDateFormat("dd MMM, yyyy");
                Calendar c = Calendar.getInstance();
                presentDay = tvDate.getText().toString();
                try{
                    c.setTime(df.parse(presentDay));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Calendar.add carries across month and year ends, so the first of a month steps
                // back to the last day of the previous month.
                c.add(Calendar.DATE, -1);
                String day=df.format(c.getTime());
                Log.e("DAT", "" + day);
                // Both arrows are checked again, because stepping back from the last day must show
                // the next arrow again.
                if (day.equals(startDate)){
                    ivPreviousWeek.setVisibility(View.INVISIBLE);
                }else{
                    ivPreviousWeek.setVisibility(View.VISIBLE);
                }
                if (day.equals(endDate)){
                    ivNextWeek.setVisibility(View.INVISIBLE);
                }else{
                    ivNextWeek.setVisibility(View.VISIBLE);
                }
                tvDate.setText(day);
                // Clearing the adapter empties the list on screen while the new day's rows load.
                lvFeed.setAdapter(null);
                getFeed();
            }
        });

        ivNextWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Works like the previous-day listener in reverse: the index and the date both
                // advance by one, then the list reloads.
                position++;
                tvCumulativeEarning.setText("\u20B9 " + amounts.get(position));
                DateFormat df = new SimpleDateFormat("dd MMM, yyyy");
                presentDay = tvDate.getText().toString();
                Calendar c = Calendar.getInstance();
                try {
                    c.setTime(df.parse(presentDay));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                c.add(Calendar.DATE, 1);
                String day = df.format(c.getTime());
                Log.e("DAT", "" + day);
                if (day.equals(endDate)) {
                    ivNextWeek.setVisibility(View.INVISIBLE);
                } else {
                    ivNextWeek.setVisibility(View.VISIBLE);
                }
                if (day.equals(startDate)){
                    ivPreviousWeek.setVisibility(View.INVISIBLE);
                }else{
                    ivPreviousWeek.setVisibility(View.VISIBLE);
                }
                tvDate.setText(day);
                lvFeed.setAdapter(null);
                getFeed();
            }
        });

        // Inside this listener, position is the clicked row, which shadows the day index field.
        lvFeed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Intent intent = new Intent(UserWeeklyEarningDetailsActivity.this, DailyEarningDetailVideoActivity.class);
            try {
                // Each getString throws if its key is missing; the catch below swallows that, and
                // the detail screen still starts with the extras put so far.
                intent.putExtra("id", items.getJSONObject(position).getString("id"));
                intent.putExtra("lat", items.getJSONObject(position).getString("lat"));
                intent.putExtra("lon", items.getJSONObject(position).getString("lon"));
                intent.putExtra("isApproved", items.getJSONObject(position).getString("isApproved"));
                intent.putExtra("postedOn", items.getJSONObject(position).getString("postedOn"));
                intent.putExtra("description", items.getJSONObject(position).getString("violationDescription"));
                intent.putExtra("adminComment", items.getJSONObject(position).getString("adminComment"));
                intent.putExtra("location", items.getJSONObject(position).getString("location"));
                intent.putExtra("status", items.getJSONObject(position).getString("violationStatus"));
                intent.putExtra("videoURL", items.getJSONObject(position).getString("videoURL"));
                // A missing or null "challanDetails" is passed on as an empty string
                JSONArray challans = items.getJSONObject(position).optJSONArray("challanDetails");
                if (challans == null){
                    intent.putExtra("challans", "");
                }else{
                    intent.putExtra("challans", challans.toString());
                }
            }catch (Exception e){
            }
                startActivity(intent);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads the day now shown in tvDate and leaves position as it is.
                getFeed();
            }
        });
    }

    /**
     * Posts the shown day to the server. When errorCode is 0, it replaces items and the list
     * adapter with the returned array.
     */
    private void getFeed() {
        // The spinner is turned off in both the success and error listeners, or here when offline.
        swipeRefreshLayout.setRefreshing(true);
        RequestQueue queue = VolleySingleton.getInstance(this).getRequestQueue();
        StringRequest requestObject = new StringRequest(Request.Method.POST,
                "https://server.example:8443/VairdoServer/rest/service/getDailyViolations",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        swipeRefreshLayout.setRefreshing(false);
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            // A response with no errorCode, or with any other value, changes
                            // nothing further: the spinner is already off, and the list keeps what
                            // it showed, which is empty after an arrow click.
                            if (responseObject.has("errorCode") && responseObject.getInt("errorCode") == 0) {
                                Log.e("RESP", responseObject.toString());
                                // The rows sit under the key responseObject inside the parsed
                                // reply.
                                items = responseObject.getJSONArray("responseObject");
                                adapter = new FeedAdapter(UserWeeklyEarningDetailsActivity.this, items);
                                lvFeed.setAdapter(adapter);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        swipeRefreshLayout.setRefreshing(false);
                        // The toast text is the same for every Volley error, whether it is a
                        // timeout, a server error or a failed connection.
                        AppUtils.showToast("Error fetching data, please try again later", UserWeeklyEarningDetailsActivity.this);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId", appSession.getUserId());
                params.put("userType", "Police");
                // The day in tvDate, written as dd MMM, yyyy, is sent as yyyy-MM-dd; if it fails
                // to parse, the date parameter is left out of the request.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy");
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    params.put("date", sdf1.format(sdf.parse(tvDate.getText().toString())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Log.e("PARAMS", params.toString());
                return params;
            }
        };
        // The timeout starts at 25000 ms, and a backoff multiplier of 1.0 keeps it the same on
        // each of the default number of retries.
        requestObject.setRetryPolicy(new DefaultRetryPolicy(25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        if(AppUtils.isOnline(this)) {
            // A request still out for the day shown before is dropped, so its answer cannot
            // replace this day's list.
            queue.cancelAll(this);
            // The tag is the activity itself, so the cancelAll call on the next fetch finds this
            // request.
            requestObject.setTag(this);
            queue.add(requestObject);
        }
        else {
            // When offline, no request is queued, so the spinner has to be stopped here because
            // neither listener will run.
            swipeRefreshLayout.setRefreshing(false);
            AppUtils.showToast("Error fetching data, please check your internet connection", this);
        }
    }
}
