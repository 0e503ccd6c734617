package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Maps SDK's map (the renderer and its tiles are not served). It keeps its
 * markers, the camera target and zoom and the my-location flag, and describes them as plain text.
 */
public class GoogleMap {

    private final List<Marker> markers = new ArrayList<>();
    private final Runnable onChange;
    private LatLng target;
    private float zoom;
    private boolean myLocationEnabled;

    GoogleMap(Runnable onChange) {
        this.onChange = onChange;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        onChange.run();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, onChange);
        markers.add(marker);
        onChange.run();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        onChange.run();
    }

    String describe() {
        StringBuilder text = new StringBuilder();
        for (Marker marker : markers) text.append(marker).append('\n');
        if (target != null) text.append("Camera ").append(target).append(" zoom ").append(zoom).append('\n');
        if (myLocationEnabled) text.append("My location shown");
        return text.toString().trim();
    }
}
