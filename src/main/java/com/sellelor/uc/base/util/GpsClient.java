/*
 * Tracks the device location through each provider the LocationManager reports as enabled, and
 * returns the most accurate last-known fix on demand. Construction calls resetProvider, which
 * stores the enabled provider list that getLocation reads later and registers one inner listener
 * with each provider. Provider enable or disable events rebuild that list. Each update becomes a
 * call to the optional ILocationListener with the best fix across all providers. close unregisters
 * the inner listener.
 */
package com.sellelor.uc.base.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.sellelor.uc.base.log.LogUtil;

import java.util.List;

public class GpsClient {
    private static final String TAG = GpsClient.class.getSimpleName();

    private Context context;
    private LocationManager locationManager;
    /**
     * Enabled provider names, replaced on each resetProvider call; getLocation loops over this
     * list.
     */
    List<String> providers;

    /**
     * One listener is registered with every provider, so a single removeUpdates call in close
     * drops all registrations.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (status != LocationProvider.AVAILABLE) {
                Log.i(TAG, "onStatusChanged provider: " + provider + " UNAVAILABLE");
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i(TAG, "onProviderEnabled provider: " + provider);
            // Re-reads the enabled providers and registers again, so a newly enabled provider
            // starts sending updates.
            resetProvider();
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i(TAG, "onProviderDisabled provider: " + provider);
            resetProvider();
        }

        @Override
        public void onLocationChanged(Location location) {
            if (listener != null) {
                // The delivered location is not passed on; getLocation compares the last-known
                // fixes of all providers, so the callback gets the most accurate one.
                listener.onLocationChanged(getLocation());
            }
        }
    };

    public interface ILocationListener {
        void onLocationChanged(Location location);
    }

    private ILocationListener listener;

    public GpsClient(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        resetProvider();
    }

    public GpsClient(Context context, ILocationListener listener) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The listener is set before resetProvider, so it is in place before updates are
        // requested.
        this.listener = listener;
        resetProvider();
    }

    public void setListener(ILocationListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the last-known fix with the smallest accuracy radius, so GPS at 8 m beats network at
     * 40 m; it returns null when no provider has a fix.
     */
    public Location getLocation() {
        Location bestLocation = null;
        for (String tmpProvider : providers) {
            Location tmpLocation = null;
            if (tmpProvider != null) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat
                    .checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Without either location permission, a new Location object is returned
                    // instead of null.
                    return new Location("");
                }
                tmpLocation = locationManager.getLastKnownLocation(tmpProvider);
            }
            // While no fix has been found, each provider's result is taken as is, so a null best
            // is replaced by the next provider's value.
            if (bestLocation == null) {
                bestLocation = tmpLocation;
            } else if (tmpLocation != null && (tmpLocation.getAccuracy() < bestLocation.getAccuracy())) {
                bestLocation = tmpLocation;
            }
        }

        return bestLocation;
    }

    private void resetProvider() {
        providers = locationManager.getProviders(true);
        // With no enabled provider, nothing is registered and the method returns after a warning.
        if (providers == null || providers.size() <= 0) {
            LogUtil.w(TAG, "resetProvider -> no location provider");
            return;
        }

        for (String tmpProvider : providers) {
            Log.e(TAG, "use provider: " + tmpProvider);
            if (locationListener != null) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat
                    .checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // If neither permission is granted, registration stops at the first provider,
                    // so no provider gets updates.
                    return;
                }
                // Asks for updates at most every 3000 ms, and only after at least 1 m of movement.
                locationManager.requestLocationUpdates(tmpProvider, 3000, 1, locationListener);
            }
        }
    }

    public void close() {
        locationManager.removeUpdates(locationListener);
    }

}
