package com.raltatia.datacollection.measurements.cellular;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.utils.DeviceUtils;

/**
 * Reads the phone's last known location, the freshest of its providers, without asking for a
 * new fix.
 */
public class LocationMeasurement implements Measurement {

    private LocationData locationData;

    @Override
    public void start(MeasurementRequest request) {
        Location latest = null;
        // Without permission no provider is asked, and the result holds no location, so it shows
        // LACKS_RECENT_LOCATION.
        if (DeviceUtils.hasLocationPermission()) {
            LocationManager manager = (LocationManager) App.context.getSystemService(Context.LOCATION_SERVICE);
            // true asks for enabled providers only.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // Keeps the newest fix by its time; on a tie, the first one found stays.
                if (location != null && (latest == null || location.getTime() > latest.getTime())) {
                    latest = location;
                }
            }
        }
        // The fix's age is measured against the request's time, not now.
        locationData = new LocationData(latest, request.getTimestamp());
    }

    @Override
    public MeasurementResult getResult() {
        return locationData;
    }

    @Override
    public MeasurementType getMeasurementType() {
        return MeasurementType.LOCATION;
    }

    @Override
    public int getInterval() {
        // Last-known reads return at once, so there is nothing to wait for.
        return 0;
    }
}
