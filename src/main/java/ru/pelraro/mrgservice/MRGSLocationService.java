/*
 * Keeps the device's last GPS position as string user defaults and, while the app is resumed,
 * receives GPS updates through one listener on the main looper. The singleton is created lazily
 * under the class lock. The LocationManager is fetched only if MRGService's _locations flag is set
 * at that moment; otherwise onResume and onPause do nothing. Each update goes to MRGSDevice first,
 * then is stored for getLastLocation.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class MRGSLocationService {

    /**
     * 10 × 1000 × 60 = 600000 ms is the minimum time between updates.
     */
    int updateTime = 10*1000*60; // 10 min, in ms
    int updateDistance = 100; // m

    private static MRGSLocationService _instance = null;
    private LocationManager _locationManager = null;

    private final String LATITUDE = "location latitude";
    private final String LONGITUDE = "location longitude";

    public static synchronized MRGSLocationService instance() {
        if (_instance == null) {
            _instance = new MRGSLocationService();
            // The _locations flag is read once, here. Turning it on later has no effect on an
            // instance that already exists.
            _instance.initialization();
        }

        return _instance;
    }

    private void initialization() {
        // start location services
        if (MRGService.instance()._locations) {
            _locationManager = (LocationManager)MRGService.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    public Location getLastLocation() {
        // Always returns a fresh Location built from storage. With nothing stored, both
        // coordinates parse from "0" and give 0.0, 0.0.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(MRGS.getUserDefaults(LATITUDE, "0")));
        location.setLongitude(Double.parseDouble(MRGS.getUserDefaults(LONGITUDE, "0")));

        return location;
    }

    void saveLastLocation(Location location) {
        MRGSDevice.instance().locationManagerUpdate(location);
        // Coordinates are stored as decimal strings and parsed back with Double.parseDouble in
        // getLastLocation.
        MRGS.setUserDefaults(LATITUDE, "" + location.getLatitude());
        MRGS.setUserDefaults(LONGITUDE, "" + location.getLongitude());
    }

    /**
     * A single listener instance is kept so that removeUpdates in onPause cancels the same
     * registration made in onResume.
     */
    private final LocationListener _locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            saveLastLocation(location);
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
    };

    /**
     * Requests updates every updateTime ms or updateDistance m while the app is active.
     */
    void onResume() {
        if (_locationManager != null) {
            try {
                _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateTime, updateDistance,
                        _locationListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                MRGSLog.error("MRGSLocationService can not request location updates", e);
            }
        }
    }

    void onPause() {
        if (_locationManager != null) {
            _locationManager.removeUpdates(_locationListener);
        }
    }
}
