/*
 * Takes a one-off snapshot of the display. On start it asks the power service whether the screen
 * is on and the keyguard service whether input is locked, then stores both flags and the request's
 * name in a new ScreenState, which getResult returns. The ScreenState setters also copy the flags
 * into that class's shared instance.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;

public class ScreenOnOffMeasurement implements Measurement {

    private static final String tag = ScreenOnOffMeasurement.class.getSimpleName();
    private ScreenState screenState;

    @Override
    public void start(MeasurementRequest request) {
        screenState = new ScreenState();
        PowerManager powerManager = (PowerManager) App.context.getSystemService(Context.POWER_SERVICE);
        // Before API 20 (KITKAT_WATCH) only isScreenOn exists, so the check uses it there and uses
        // isInteractive on later versions.
        boolean screenOn = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isScreenOn() : powerManager.isInteractive();
        screenState.setName(request.getName());
        screenState.setScreenOn(screenOn);
        KeyguardManager keyguardManager = (KeyguardManager) App.context.getSystemService(Context.KEYGUARD_SERVICE);
        screenState.setScreenLocked(keyguardManager.inKeyguardRestrictedInputMode());
    }

    @Override
    public MeasurementResult getResult() {
        // Returns null until start has run on this object.
        return screenState;
    }

    @Override
    public MeasurementType getMeasurementType() {
        return MeasurementType.SCREEN_ON_OFF;
    }

    @Override
    public int getInterval() {
        return 0;
    }
}
