package com.raltatia.datacollection.schedules.monitors;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.Monitorable;
import com.raltatia.datacollection.schedules.Schedulable;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;
import com.raltatia.datacollection.utils.Logger;

/**
 * Dispatches its event for each location that other apps' requests bring to the passive
 * provider, at most one per minTime and minDistance. Without a location permission it gives no
 * event.
 */
public abstract class LocationMonitor implements LocationListener, Schedulable, Monitorable {

    private static final String TAG = LocationMonitor.class.getSimpleName();

    private final ScheduleEvent event;
    private final long minTime;
    private final float minDistance;

    LocationMonitor(ScheduleEvent event, long minTime, float minDistance) {
        this.event = event;
        this.minTime = minTime;
        this.minDistance = minDistance;
    }

    private static LocationManager getLocationManager() {
        return (LocationManager) App.context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onLocationChanged(Location location) {
        // No intent is passed, so the routine is named after the event.
        RoutineManager.dispatch(event, null);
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

    @Override
    public void start() {
        try {
            // The main looper delivers the callbacks, so dispatch is called on the main thread.
            // The passive provider brings only fixes that other requests produce.
            getLocationManager().requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTime, minDistance, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            // A missing permission is logged, not thrown, and the monitor stays unregistered.
            Logger.logError(TAG, e, "No location permission for ", event);
        }
    }

    @Override
    public void cancel() {
        getLocationManager().removeUpdates(this);
    }
}
