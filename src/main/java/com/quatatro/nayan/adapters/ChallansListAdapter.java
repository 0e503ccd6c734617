/*
 * Feeds a list view with one row per challan, showing its description and its amount after a rupee
 * sign. Positions index straight into the list given to the constructor, so the row count and row
 * content follow that list as it stands whenever the view asks.
 */
package com.quatatro.nayan.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatatro.nayan.R;
import com.quatatro.nayan.models.Challan;

import java.util.ArrayList;

public class ChallansListAdapter extends BaseAdapter {

    private ArrayList<Challan> challans;
    private Context context;

    public ChallansListAdapter(ArrayList<Challan> challans, Context context) {
        this.challans = challans;
        this.context = context;
    }

    @Override
    public int getCount() {
        return challans.size();
    }

    @Override
    public Object getItem(int position) {
        return challans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to a challan only while the list
        // order does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Challan challan = (Challan)getItem(position);
        // A recycled row already holds the inflated layout, so inflation happens only when the
        // list view has no row to hand back.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_challan, null);
        }

        TextView tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
        TextView tvAmount = (TextView) convertView.findViewById(R.id.tvAmount);

        tvDescription.setText(challan.description);
        tvAmount.setText("₹ " + String.valueOf(challan.amount));

        return convertView;
    }
}
