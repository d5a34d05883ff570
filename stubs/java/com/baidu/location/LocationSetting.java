// Part of the Baidu location SDK stand-in (com.baidu.location): the position this device reports.
// It is read from the system property "stub.location", else from the SharedPreferences file
// "stub_location" key "location", as "latitude,longitude[,address]"; without a setting, the last
// fix Android's own LocationManager knows (with no address) is used.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationSetting {

    public static final String PROPERTY = "stub.location";
    public static final String PREFS = "stub_location";
    public static final String KEY = "location";

    /** The setting's fix, or the system's last known one, or a fix of type TypeCriteriaException. */
    public static BDLocation read(Context context) {
        BDLocation loc = new BDLocation();
        String value = System.getProperty(PROPERTY);
        if ((value == null || value.length() == 0) && context != null) {
            value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        }
        if (value != null && value.length() > 0) {
            String[] parts = value.split(",", 3);
            try {
                loc.setLatitude(Double.parseDouble(parts[0].trim()));
                loc.setLongitude(Double.parseDouble(parts[1].trim()));
                loc.setRadius(40);
                if (parts.length > 2 && parts[2].trim().length() > 0) {
                    loc.setAddrStr(parts[2].trim());
                    loc.setLocationDescribe(parts[2].trim());
                }
                loc.setLocType(BDLocation.TypeNetWorkLocation);
                return loc;
            } catch (RuntimeException e) {
                loc.setLocType(BDLocation.TypeCriteriaException);
            }
        }
        Location last = lastKnown(context);
        if (last != null) {
            loc.setLatitude(last.getLatitude());
            loc.setLongitude(last.getLongitude());
            loc.setRadius(last.getAccuracy());
            loc.setSpeed(last.getSpeed());
            loc.setLocType(LocationManager.GPS_PROVIDER.equals(last.getProvider())
                    ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
        }
        return loc;
    }

    /** The setting's address, or null. */
    public static String address(Context context) {
        return read(context).getAddrStr();
    }

    private static Location lastKnown(Context context) {
        if (context == null) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }
}
