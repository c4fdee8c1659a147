// Stand-in for Baidu location SDK's LocationClient (com.baidu.location, not served; the real one
// needs its native library and Baidu's server). start() reports the device's last known position
// from Android's LocationManager once (no province or city: those come from Baidu's reverse
// geocoding); with no permission or no known position the fix has neither.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private boolean started;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
        BDLocation fix = new BDLocation();
        Location last = lastKnown();
        if (last != null) {
            fix.setLatitude(last.getLatitude());
            fix.setLongitude(last.getLongitude());
        }
        // Listeners get the fix synchronously inside start(), once; Baidu's client instead
        // delivers fixes later through its location service.
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(fix);
        }
    }

    public void stop() {
        started = false;
    }

    private Location lastKnown() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) return location;
            }
        } catch (SecurityException e) {
            return null;
        }
        return null;
    }
}
