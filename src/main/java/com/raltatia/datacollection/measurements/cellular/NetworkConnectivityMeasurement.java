/*
 * Reads the active network's type once per start and stores it in a new NetworkConnectionType,
 * reported as a WIFI_ON_OFF measurement. Without the network-state permission, nothing is set, so
 * the result keeps its -1 type and reports an EMPTY schedule.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;

public class NetworkConnectivityMeasurement implements Measurement
{

    private static final String TAG = NetworkConnectivityMeasurement.class.getSimpleName();
    private NetworkConnectionType result;

    @Override
    public void start(MeasurementRequest measurementRequest)
    {
        result = new NetworkConnectionType();

        // The SDK check short-circuits first because Context.checkSelfPermission exists only from
        // API 23. On 22 and below the permission is not checked at runtime.
        if (Build.VERSION.SDK_INT <= 22 ||
                App.context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) ==
                        PackageManager.PERMISSION_GRANTED) {

            ConnectivityManager cm = (ConnectivityManager) App.context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            // With no active network, -1 is recorded, which setConnectionType treats as
            // disconnected.
            int networkType = -1;
            if (activeNetwork != null) {
                networkType = activeNetwork.getType();
                result.setConnectionType(networkType);
            } else {
                result.setConnectionType(networkType);
            }
        }
    }

    @Override
    public MeasurementResult getResult()
    {
        return result;
    }

    @Override
    public MeasurementType getMeasurementType()
    {
        // This is reported under the same type as WifiStateMeasurement.
        return MeasurementType.WIFI_ON_OFF;
    }

    @Override
    public int getInterval()
    {
        return 0;
    }
}
