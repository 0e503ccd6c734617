/*
 * Binds the caller's Item list to store rows. Each row's minus and plus buttons edit that Item's
 * quantity in place and then call notifyDataSetChanged, so the whole list rebinds and the new
 * count appears. The edits land in the caller's own list objects.
 */
package com.quatatro.nayan.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatro.nayan.R;
import com.quatatro.nayan.models.Item;

import java.util.ArrayList;

/**
 * One row per product, whose − and + change that Item's quantity in the caller's list, never
 * below 0.
 */
public class StoreAdapter extends BaseAdapter {

    /**
     * Held by reference and never copied, so quantity changes made here are seen by whoever built
     * the list.
     */
    private ArrayList<Item> items;
    private Context context;

    public StoreAdapter(ArrayList<Item> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Item item = items.get(position);
        // A recycled row is rebound completely below, click listeners included, so a reused view
        // never keeps acting on an earlier Item.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_store_item, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.ivItem)).setImageResource(item.image);
        ((TextView) convertView.findViewById(R.id.tvName)).setText(item.name);
        ((TextView) convertView.findViewById(R.id.tvPrice)).setText("₹ " + item.price);
        ((TextView) convertView.findViewById(R.id.tvQuantity)).setText(item.quantity);
        // Each listener captures the final Item for this position, not the row view, so a row that
        // is later reused gets new listeners bound to its new Item.
        convertView.findViewById(R.id.tvMinus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeQuantity(item, -1);
            }
        });
        convertView.findViewById(R.id.tvPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeQuantity(item, 1);
            }
        });
        return convertView;
    }

    private void changeQuantity(Item item, int change) {
        // quantity must parse as an int or parseInt throws. For example, "0" with -1 gives max(0,
        // -1) = 0 and stays "0", and "2" with +1 gives "3".
        item.quantity = String.valueOf(Math.max(0, Integer.parseInt(item.quantity) + change));
        notifyDataSetChanged();
    }
}
