package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the Maps SDK's map fragment (the renderer is not served). Its view shows each
 * marker's title and position and the camera as plain text; there are no tiles.
 */
public class SupportMapFragment extends Fragment {

    private TextView tvMap;
    private final GoogleMap map = new GoogleMap(new Runnable() {
        @Override
        public void run() {
            if (tvMap != null) tvMap.setText(map.describe());
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tvMap = new TextView(inflater.getContext());
        tvMap.setPadding(16, 16, 16, 16);
        tvMap.setText(map.describe());
        return tvMap;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
