/*
 * Registers itself for GPS and network location updates, keeps the newest fix it receives, and
 * answers getLocation from that fix or else from the providers' last known fixes. When built from
 * an Activity, it hooks the application's lifecycle callbacks and removes its updates once that
 * exact activity is destroyed. Any other Context gets no such hook.
 */
package com.quatatro.nayan.receivers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Listens to the GPS and network location providers until the activity that made it is
 * destroyed.
 */
public class GPSTracker implements LocationListener {

    /**
     * Order matters: getLocation checks GPS's last known fix before the network's.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    /**
     * Null until the first onLocationChanged call.
     */
    private Location location;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            try {
                // minTime 1000 ms and minDistance 0 ask for an update about once a second whatever
                // the movement. With no Looper argument, updates arrive on the constructing
                // thread's looper, so that thread needs one.
                locationManager.requestLocationUpdates(provider, 1000, 0, this);
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (context instanceof Activity) {
            final Activity owner = (Activity) context;
            owner.getApplication().registerActivityLifecycleCallbacks(new LifecycleEnd() {
                @Override
                public void onActivityDestroyed(Activity activity) {
                    // The callback sees every activity in the app, so it filters for its owner.
                    if (activity != owner) return;
                    locationManager.removeUpdates(GPSTracker.this);
                    // Unregisters itself so the Application no longer holds this callback or,
                    // through it, the tracker.
                    owner.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            });
        }
    }

    /**
     * The newest fix, else the last known one, else null.
     */
    public Location getLocation() {
        // A fix received here is returned as is, without being compared to the last known fixes.
        if (location != null) return location;
        for (String provider : PROVIDERS) {
            try {
                Location last = locationManager.getLastKnownLocation(provider);
                // The first non-null fix in PROVIDERS order wins.
                if (last != null) return last;
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Gives the six other lifecycle callbacks empty bodies, so the anonymous subclass above writes
     * only onActivityDestroyed.
     */
    private abstract static class LifecycleEnd implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityResumed(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
