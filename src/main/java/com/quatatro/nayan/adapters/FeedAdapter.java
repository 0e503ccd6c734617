/*
 * Renders a JSON array of posted violations as feed rows, each with a status folder icon, status
 * text, rating text and stars, violation id, earning amount and posting date. Each field is read
 * afresh from the JSON object at the row's position, and the row count is the array length.
 */
package com.quatatro.nayan.adapters;

import android.content.Context;
import android.support.v7.widget.AppCompatRatingBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatro.nayan.R;

import org.json.JSONArray;
import org.json.JSONException;

public class FeedAdapter extends BaseAdapter {

    private Context context;
    private JSONArray items;

    public FeedAdapter(Context context, JSONArray items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows handed back for reuse keep their child views, so the layout is inflated only for a
        // fresh row.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_feed_item, null);
        }

        ImageView ivFolder = (ImageView) convertView.findViewById(R.id.ivFolder);
        TextView tvViolationId = (TextView) convertView.findViewById(R.id.tvViolationId);
        TextView tvPostedOn = (TextView) convertView.findViewById(R.id.tvPostedOn);
        TextView tvViolationStatus = (TextView) convertView.findViewById(R.id.tvViolationStatus);
        TextView tvEarningAmount = (TextView) convertView.findViewById(R.id.tvEarningAmount);
        TextView tvRating = (TextView) convertView.findViewById(R.id.tvRating);
        AppCompatRatingBar rbVideo = (AppCompatRatingBar) convertView.findViewById(R.id.rbVideo);

        try {
            // The status string picks one of six folder icons; any other status sets no icon on
            // this row.
            if (items.getJSONObject(position).getString("violationStatus").equals("PENDING")) {
                ivFolder.setImageResource(R.drawable.ic_folder_pending);
            } else if (items.getJSONObject(position).getString("violationStatus").equals("APPROVED")) {
                ivFolder.setImageResource(R.drawable.ic_folder_approved);
            } else if (items.getJSONObject(position).getString("violationStatus").equals("INITIATED")) {
                ivFolder.setImageResource(R.drawable.ic_folder_initiated);
            } else if (items.getJSONObject(position).getString("violationStatus").equals("ERROR")) {
                ivFolder.setImageResource(R.drawable.ic_folder_error);
            } else if (items.getJSONObject(position).getString("violationStatus").equals("VOID")) {
                ivFolder.setImageResource(R.drawable.ic_folder_void);
            } else if (items.getJSONObject(position).getString("violationStatus").equals("REJECTED")) {
                ivFolder.setImageResource(R.drawable.ic_folder_rejected);
            }
            // The status label is set for every status, whether or not it matched an icon above.
            tvViolationStatus.setText("Status: " + items.getJSONObject(position).getString("violationStatus"));
            // getString turns a JSON null into the four letters null, so this text comparison is
            // how an unrated item is recognised and shown as a dash.
            if (items.getJSONObject(position).getString("rating").equals("null")) {
                tvRating.setText("Rating: -");
            } else
                tvRating.setText("Rating: " + items.getJSONObject(position).getString("rating"));
            tvViolationId.setText("Violation ID: " + items.getJSONObject(position).getString("id"));
            tvEarningAmount.setText("Earning Amount: ₹ " + items.getJSONObject(position).getString("earningAmount"));
            tvPostedOn.setText("Posted On: " + items.getJSONObject(position).getString("postedOn"));
            // An unrated item has no number to parse
            if (items.getJSONObject(position).getString("rating").equals("null")) {
                rbVideo.setRating(0);
            } else
                rbVideo.setRating(Float.parseFloat(items.getJSONObject(position).getString("rating")));
        } catch (JSONException e) {
            // A missing key or a non-object entry throws partway through, so fields set before the
            // failure keep their new text and the later ones keep whatever the row held; the row
            // is still returned.
            e.printStackTrace();
        }
        return convertView;
    }
}
