package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.cellular.PowerOnOffMeasurement;
import com.raltatia.datacollection.measurements.cellular.DeviceOnOffMeasurement;
import com.raltatia.datacollection.measurements.cellular.LocationMeasurement;
import com.raltatia.datacollection.measurements.cellular.NetworkConnectivityMeasurement;
import com.raltatia.datacollection.measurements.cellular.PhoneCallMeasurement;
import com.raltatia.datacollection.measurements.cellular.ScreenOnOffMeasurement;
import com.raltatia.datacollection.measurements.cellular.WifiStateMeasurement;

/**
 * The kinds of measurement that the library takes.
 */
public class MeasurementManager {

    /**
     * Every kind of measurement; a measurement table is named by its type.
     */
    public enum MeasurementType {
        BATTERY,
        CALL_IN_OUT,
        CALL_PARAMETERS,
        CELL_SCAN,
        CORE,
        CORE_X_SPEED,
        CURRENT_CELL_LOC,
        CURRENT_WIFI,
        DATA_USAGE,
        DEVICE_ON_OFF,
        LOCATION,
        ORIENTATION,
        PERMISSION_MEASUREMENT,
        POWER_ON_OFF,
        PRESSURE,
        PUBLIC_IP,
        SCREEN_ON_OFF,
        SERVICE_STATE,
        SIGNAL_STRENGTH,
        SIGNIFICANT_MOTION,
        SPEED,
        WIFI_ON_OFF,
        WIFI_SCAN
    }

    /**
     * Gives the key that a ContentValuesWriter appends to each column name, e.g. a SIM's suffix.
     */
    public interface ExtraKeyProvider {
        /**
         * The suffix is added after each column name, so several results can share one row.
         */
        String getSuffix();
    }

    /**
     * The measurements that tell which of a pair of schedule events holds now: each runs its
     * measurement, and its result's getSchedule() names the event that it shows.
     */
    public enum MeasurementClass implements Measurement {
        SCREEN_ON_OFF {
            Measurement create() {
                return new ScreenOnOffMeasurement();
            }
        },
        WIFI_ON_OFF {
            Measurement create() {
                return new WifiStateMeasurement();
            }
        },
        WIFI_CONNECTED {
            Measurement create() {
                return new NetworkConnectivityMeasurement();
            }
        },
        POWER_ON_OFF {
            Measurement create() {
                return new PowerOnOffMeasurement();
            }
        },
        DEVICE_ON_OFF {
            Measurement create() {
                return new DeviceOnOffMeasurement();
            }
        },
        CALL_IN_OUT {
            Measurement create() {
                return new PhoneCallMeasurement();
            }
        },
        /**
         * Its measurement reports LOCATION as its type, not this constant's name.
         */
        CHECK_HAS_RECENT_LOCATION {
            Measurement create() {
                return new LocationMeasurement();
            }
        };

        /**
         * One measurement and request per constant, shared by every caller; each start replaces
         * the previous ones.
         */
        private Measurement measurement;
        private MeasurementRequest request;

        abstract Measurement create();

        @Override
        public void start(MeasurementRequest request) {
            // A new measurement for every run, so no result carries over from the previous start.
            measurement = create();
            measurement.start(request);
        }

        @Override
        public MeasurementResult getResult() {
            // Null until this constant has been started once.
            return measurement == null ? null : measurement.getResult();
        }

        @Override
        public MeasurementType getMeasurementType() {
            // Builds a new measurement only to read its type; that measurement is never started.
            return create().getMeasurementType();
        }

        @Override
        public int getInterval() {
            // Same here: a new, unstarted measurement answers.
            return create().getInterval();
        }

        /**
         * Runs the measurement for the request, and records in the request the event that the
         * result shows (null without a result).
         */
        public void setRequest(MeasurementRequest request) {
            this.request = request;
            // The result is read as soon as start returns, without waiting getInterval().
            start(request);
            MeasurementResult result = getResult();
            // The request's event is overwritten, and becomes null when there is no result.
            request.setType(result == null ? null : result.getSchedule());
        }

        public MeasurementRequest getRequest() {
            return request;
        }
    }
}
