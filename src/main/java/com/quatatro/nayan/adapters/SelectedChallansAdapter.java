/*
 * Shows the challans picked so far as rows titled with description and code, and lets callers drop
 * one by id. The adapter keeps the same list object the caller passed in, so removing through it
 * changes the caller's list too.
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

public class SelectedChallansAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Challan> selectedChallans;

    public SelectedChallansAdapter(Context context, ArrayList<Challan> selectedChallans) {
        this.context = context;
        this.selectedChallans = selectedChallans;
    }

    @Override
    public int getCount() {
        return selectedChallans.size();
    }

    @Override
    public Object getItem(int position) {
        return selectedChallans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Challan challan = (Challan) getItem(position);

        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_challan_selected, null);
        }

        TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
        // The title joins description and code with a comma, so description Signal jump with code
        // 12 reads Signal jump, 12.
        tvTitle.setText(challan.description + ", " + challan.code);

        return convertView;
    }

    public void remove(Challan challan)
    {
        // Entries match by id rather than by object identity, and the loop stops at the first
        // match, so only one entry goes even if an id appears twice; with no match the list is
        // left unchanged.
        for(int i = 0;i < selectedChallans.size();i ++)
        {
            if(selectedChallans.get(i).id.equals(challan.id))
            {
                selectedChallans.remove(i);
                break;
            }
        }
    }
}
