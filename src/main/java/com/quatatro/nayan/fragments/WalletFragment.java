/*
 * When the view is created, posts the user's id to the weekly-details endpoint through Volley. The
 * response array becomes two parallel lists, dates reformatted for display and amounts kept as
 * text, and feeds a two-line list and a summed total. Tapping a day passes that day, the first and
 * last dates, its position and all amounts to the earnings details screen. The two lists are
 * fields shared between the response callback and the click listener, and they are cleared and
 * refilled only after an errorCode of 0.
 */
package com.quatatro.nayan.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quatatro.nayan.AppSession;
import com.quatatro.nayan.R;
import com.quatatro.nayan.activities.UserWeeklyEarningDetailsActivity;
import com.quatatro.nayan.utils.AppUtils;
import com.quatatro.nayan.webservice.RequestURL;
import com.quatatro.nayan.webservice.VolleySingleton;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The current week's earnings, day by day, with the week's total. A day opens its feed.
 */
public class WalletFragment extends Fragment {

    /**
     * days and amounts run in parallel: index i of each describes the same day and the same list
     * row.
     */
    private final ArrayList<String> days = new ArrayList<>();
    private final ArrayList<String> amounts = new ArrayList<>();
    private ListView lvDays;
    private TextView tvWeekTotal;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet, container, false);
        lvDays = (ListView) view.findViewById(R.id.lvDays);
        tvWeekTotal = (TextView) view.findViewById(R.id.tvWeekTotal);
        // Until a response arrives the list has no adapter and no rows, so no click can index the
        // empty lists.
        lvDays.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                Intent intent = new Intent(getActivity(), UserWeeklyEarningDetailsActivity.class);
                intent.putExtra("date", days.get(position));
                intent.putExtra("amount", amounts.get(position));
                // startDate and endDate are the first and last entries in the order the server
                // sent them.
                intent.putExtra("startDate", days.get(0));
                intent.putExtra("endDate", days.get(days.size() - 1));
                intent.putExtra("position", position);
                // Sends the full amounts list; position indexes the tapped day within it.
                intent.putStringArrayListExtra("amounts", amounts);
                startActivity(intent);
            }
        });
        getWeeklyEarnings();
        return view;
    }

    private void getWeeklyEarnings() {
        // Read once before the request is built and captured for getParams.
        final String userId = new AppSession(getActivity()).getUserId();
        StringRequest request = new StringRequest(Request.Method.POST, RequestURL.GET_WEEKLY_DETAILS, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // A non-zero errorCode returns before anything is cleared, so the previous
                    // rows and total stay on screen.
                    if (object.getInt("errorCode") != 0) return;
                    // The server sends yyyy-MM-dd; the earnings screen reads "dd MMM, yyyy".
                    SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd");
                    // Both formats use the device's default locale, so month names follow the
                    // device language.
                    SimpleDateFormat shown = new SimpleDateFormat("dd MMM, yyyy");
                    JSONArray week = object.getJSONArray("responseObject");
                    List<Map<String, String>> rows = new ArrayList<>();
                    // The total is summed as ints. For example, amounts "120" and "80" give "This
                    // week : ₹ 200". A non-integer amount makes parseInt throw into the catch
                    // before the adapter and total are set.
                    int total = 0;
                    // Cleared only after the error check, so an error response keeps the old data.
                    days.clear();
                    amounts.clear();
                    for (int i = 0; i < week.length(); i++) {
                        // Each date is parsed with the server format and reformatted for display.
                        // An unparsable date throws into the catch below.
                        days.add(shown.format(server.parse(week.getJSONObject(i).getString("date"))));
                        amounts.add(week.getJSONObject(i).getString("amount"));
                        total += Integer.parseInt(amounts.get(i));
                        Map<String, String> row = new HashMap<>();
                        row.put("day", days.get(i));
                        row.put("amount", "₹ " + amounts.get(i));
                        rows.add(row);
                    }
                    // simple_list_item_2 puts the date on the first line and the amount, with a
                    // rupee sign, on the second.
                    lvDays.setAdapter(new SimpleAdapter(lvDays.getContext(), rows, android.R.layout.simple_list_item_2,
                            new String[]{"day", "amount"}, new int[]{android.R.id.text1, android.R.id.text2}));
                    tvWeekTotal.setText("This week : ₹ " + total);
                } catch (Exception e) {
                    // Any JSON or parse error is only logged.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The response can arrive after the fragment has detached, when getActivity()
                // returns null, so the toast is skipped then.
                if (getActivity() != null) AppUtils.showToast("Error fetching data, please try again later", getActivity());
            }
        }) {
            // Volley sends these as form fields in the POST body.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userId", userId);
                // userType is always this fixed string, whatever user type the session holds.
                params.put("userType", "Police");
                return params;
            }
        };
        // Uses the shared request queue. The callbacks write to the lvDays and tvWeekTotal of the
        // view this call was made from.
        VolleySingleton.getInstance(getActivity()).getRequestQueue().add(request);
    }
}
