/*
 * Routes schedules to the objects that start and stop watching for device events, and models those
 * events as an enum. A Schedule's type picks the path: PERIODIC is handed, cast to
 * PeriodicSchedule, to the shared PeriodicReceiver. Any other event resolves its receiver class to
 * an instance through initScheduler and calls start or cancel on it. Events are linked in
 * complementary pairs that can share a measurement condition, which isActive consults, and this
 * wiring happens once in the enum's static initializer.
 */
package com.raltatia.datacollection.schedules;

import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.schedules.monitors.BatteryLowReceiver;
import com.raltatia.datacollection.schedules.monitors.BatteryOkayReceiver;
import com.raltatia.datacollection.schedules.monitors.BootReceiver;
import com.raltatia.datacollection.schedules.monitors.CallEndedMonitor;
import com.raltatia.datacollection.schedules.monitors.CallStartedMonitor;
import com.raltatia.datacollection.schedules.monitors.DeviceShutdownMonitor;
import com.raltatia.datacollection.schedules.monitors.HasRecentLocationMonitor;
import com.raltatia.datacollection.schedules.monitors.LacksRecentLocationMonitor;
import com.raltatia.datacollection.schedules.monitors.PowerConnectedReceiver;
import com.raltatia.datacollection.schedules.monitors.PowerDisconnectedReceiver;
import com.raltatia.datacollection.schedules.monitors.ScreenOffMonitor;
import com.raltatia.datacollection.schedules.monitors.ScreenOnMonitor;
import com.raltatia.datacollection.schedules.monitors.SignificantLocationAndTimeChangeMonitor;
import com.raltatia.datacollection.schedules.monitors.SignificantMotionMonitor;
import com.raltatia.datacollection.schedules.monitors.WifiConnectedMonitor;
import com.raltatia.datacollection.schedules.monitors.WifiDisconnectedMonitor;
import com.raltatia.datacollection.schedules.monitors.WifiOffMonitor;
import com.raltatia.datacollection.schedules.monitors.WifiOnMonitor;
import com.raltatia.datacollection.schedules.periodic.PeriodicReceiver;
import com.raltatia.datacollection.utils.Logger;

import java.util.HashSet;
import java.util.Set;

public class Scheduler {

    private static final String TAG = Scheduler.class.getSimpleName();

    public Scheduler() { }

    /**
     * Precondition: a PERIODIC schedule must be a PeriodicSchedule, or the cast throws
     * ClassCastException; one built with new Schedule("PERIODIC") fails here. A schedule whose
     * type was never set throws NullPointerException in the else branch, and EMPTY fails inside
     * its own start because initScheduler rejects a null receiver class.
     */
    public static void start(Schedule schedule) {
        Logger.log(TAG, "starting ", schedule.type);
        if(schedule.type == ScheduleEvent.PERIODIC) {
            PeriodicReceiver.getInstance().startMonitoring((PeriodicSchedule) schedule);
        } else {
            schedule.type.start();
        }
    }
    
    /**
     * Mirrors start: PERIODIC goes to PeriodicReceiver, every other event to its enum constant's
     * cancel.
     */
    public static void cancel(Schedule schedule) {
        Logger.log(TAG, "cancelling ", schedule.type);
        if(schedule.type == ScheduleEvent.PERIODIC) {
            // Same cast precondition as start: anything typed PERIODIC must be a PeriodicSchedule.
            PeriodicReceiver.getInstance().stopMonitoring((PeriodicSchedule) schedule);
        } else {
            schedule.type.cancel();
        }
    }

    /**
     * A special enum containing types which will cause a change in the schedule
     */
    public enum ScheduleEvent implements Schedulable {
        /**
         * EMPTY has no receiver class, so initScheduler throws IllegalArgumentException if it is
         * ever started or cancelled, and isActive treats it as never active.
         */
        EMPTY(null),
        /**
         * No receiver instance is made for PERIODIC: initScheduler leaves scheduler null, and
         * Scheduler routes it straight to PeriodicReceiver.
         */
        PERIODIC(PeriodicReceiver.class),
        /**
         * Gets a fresh no-op object, so starting or cancelling it has no effect. It is never
         * monitorable because NoOpSchedulable does not implement Monitorable.
         */
        REFRESH_BASE_ROUTINES(NoOpSchedulable.class),
        SCREEN_ON(ScreenOnMonitor.class),
        SCREEN_OFF(ScreenOffMonitor.class),
        BATTERY_LOW(BatteryLowReceiver.class),
        BATTERY_OKAY(BatteryOkayReceiver.class),
        WIFI_ON(WifiOnMonitor.class),
        WIFI_OFF(WifiOffMonitor.class),
        WIFI_CONNECTED(WifiConnectedMonitor.class),
        WIFI_DISCONNECTED(WifiDisconnectedMonitor.class),
        CALL_STARTED(CallStartedMonitor.class),
        CALL_ENDED(CallEndedMonitor.class),
        SIGNIFICANT_MOTION(SignificantMotionMonitor.class),
        DEVICE_BOOT(BootReceiver.class),
        DEVICE_SHUTDOWN(DeviceShutdownMonitor.class),
        HAS_RECENT_LOCATION(HasRecentLocationMonitor.class),
        LACKS_RECENT_LOCATION(LacksRecentLocationMonitor.class),
        POWER_CONNECTED(PowerConnectedReceiver.class),
        POWER_DISCONNECTED(PowerDisconnectedReceiver.class),
        SIGNIFICANT_LOCATION_AND_TIME_CHANGE(SignificantLocationAndTimeChangeMonitor.class);


        // Adds a little bit of configurability by allowing us to specify which receiver should
        // schedule which event.
        // They can be null if we don't want to have a scheduler.
        final Class<? extends Schedulable> receiverClass;

        /**
         * Overwritten by initScheduler on each start and cancel; stays null for PERIODIC.
         */
        Schedulable scheduler;

        /**
         * Set only in pairs by setComplement, so the link is symmetric; unpaired events keep null
         * here.
         */
        private ScheduleEvent complement;
        /**
         * The measurement isActive queries; both members of a pair share it when it is set through
         * setCondition after pairing.
         */
        private MeasurementManager.MeasurementClass condition;

        private void setComplement(ScheduleEvent complement) {
            this.complement = complement;
            complement.complement = this;
        }

        /**
         * Order matters: the condition reaches the complement only if the pair is already linked,
         * which is why the static block pairs events before assigning conditions. For example,
         * CALL_ENDED.setCondition(CALL_IN_OUT) also gives CALL_STARTED that condition.
         */
        private void setCondition(MeasurementManager.MeasurementClass condition) {
            this.condition = condition;
            if (this.complement != null) {
                this.complement.condition = condition;
            }
        }

        /**
         * EMPTY, PERIODIC, REFRESH_BASE_ROUTINES, SIGNIFICANT_MOTION and
         * SIGNIFICANT_LOCATION_AND_TIME_CHANGE have no complement and throw here. Precondition:
         * the event must be one of the eight pairs linked in the static block.
         */
        public ScheduleEvent getComplement() {
            if (complement == null) {
                throw new IllegalArgumentException("This event does not have a complement");
            }

            return complement;
        }

        /**
         * The null check comes first so EMPTY is excluded without passing null to
         * isAssignableFrom, which would throw NullPointerException.
         */
        private boolean isMonitorable() {
            return receiverClass != null && Monitorable.class.isAssignableFrom(receiverClass);
        }

        /**
         * Scans every constant and returns a new set on each call, so callers can change it
         * without affecting the enum.
         */
        public static Set<ScheduleEvent> monitorableEvents() {
            Set<ScheduleEvent> eventSet = new HashSet<>();
            for (ScheduleEvent event: values()) {
                if (event.isMonitorable()) {
                    eventSet.add(event);
                }
            }

            return eventSet;
        }

        ScheduleEvent(Class<? extends Schedulable> receiverClass) {
            this.receiverClass = receiverClass;
        }

        static {
            // Runs after all constants exist, so constants can refer to each other here. Eight
            // pairs are linked, and each call sets both directions.
            SCREEN_ON.setComplement(SCREEN_OFF);
            BATTERY_LOW.setComplement(BATTERY_OKAY);
            WIFI_ON.setComplement(WIFI_OFF);
            DEVICE_BOOT.setComplement(DEVICE_SHUTDOWN);
            WIFI_CONNECTED.setComplement(WIFI_DISCONNECTED);
            CALL_STARTED.setComplement(CALL_ENDED);
            POWER_CONNECTED.setComplement(POWER_DISCONNECTED);
            HAS_RECENT_LOCATION.setComplement(LACKS_RECENT_LOCATION);

            // Each condition here also lands on the complement, so SCREEN_OFF, WIFI_OFF,
            // WIFI_DISCONNECTED, POWER_DISCONNECTED, DEVICE_SHUTDOWN, CALL_STARTED and
            // LACKS_RECENT_LOCATION share their partner's measurement. The BATTERY pair and the
            // unpaired events keep no condition.
            SCREEN_ON.setCondition(MeasurementManager.MeasurementClass.SCREEN_ON_OFF);
            WIFI_ON.setCondition(MeasurementManager.MeasurementClass.WIFI_ON_OFF);
            WIFI_CONNECTED.setCondition(MeasurementManager.MeasurementClass.WIFI_CONNECTED);
            POWER_CONNECTED.setCondition(MeasurementManager.MeasurementClass.POWER_ON_OFF);
            DEVICE_BOOT.setCondition(MeasurementManager.MeasurementClass.DEVICE_ON_OFF);
            CALL_ENDED.setCondition(MeasurementManager.MeasurementClass.CALL_IN_OUT);
            HAS_RECENT_LOCATION.setCondition(MeasurementManager.MeasurementClass.CHECK_HAS_RECENT_LOCATION);
        }

        /**
         * Resolves receiverClass by identity and stores the result in scheduler. Most branches use
         * the receiver's getInstance, but the no-op receiver is newly created on each call and
         * PERIODIC is set to null. A null class (EMPTY) falls through to the
         * IllegalArgumentException, and the method returns true whenever it does not throw.
         */
        private boolean initScheduler() {
            if (receiverClass == ScreenOnMonitor.class) {
                scheduler = ScreenOnMonitor.getInstance();
            } else if (receiverClass == ScreenOffMonitor.class) {
                scheduler = ScreenOffMonitor.getInstance();
            } else if (receiverClass == BootReceiver.class) {
                scheduler = BootReceiver.getInstance();
            } else if (receiverClass == DeviceShutdownMonitor.class) {
                scheduler = DeviceShutdownMonitor.getInstance();
            } else if (receiverClass == BatteryLowReceiver.class) {
                scheduler = BatteryLowReceiver.getInstance();
            } else if (receiverClass == BatteryOkayReceiver.class) {
                scheduler = BatteryOkayReceiver.getInstance();
            } else if (receiverClass == WifiOffMonitor.class) {
                scheduler = WifiOffMonitor.getInstance();
            } else if (receiverClass == WifiOnMonitor.class) {
                scheduler = WifiOnMonitor.getInstance();
            } else if (receiverClass == WifiDisconnectedMonitor.class) {
                scheduler = WifiDisconnectedMonitor.getInstance();
            } else if (receiverClass == WifiConnectedMonitor.class) {
                scheduler = WifiConnectedMonitor.getInstance();
            } else if (receiverClass == CallStartedMonitor.class) {
                scheduler = CallStartedMonitor.getInstance();
            } else if (receiverClass == CallEndedMonitor.class) {
                scheduler = CallEndedMonitor.getInstance();
            } else if (receiverClass == SignificantMotionMonitor.class) {
                scheduler = SignificantMotionMonitor.getInstance();
            } else if (receiverClass == PowerConnectedReceiver.class) {
                scheduler = PowerConnectedReceiver.getInstance();
            } else if (receiverClass == PowerDisconnectedReceiver.class) {
                scheduler = PowerDisconnectedReceiver.getInstance();
            } else if (receiverClass == HasRecentLocationMonitor.class) {
                scheduler = HasRecentLocationMonitor.getInstance();
            } else if (receiverClass == SignificantLocationAndTimeChangeMonitor.class) {
                scheduler = SignificantLocationAndTimeChangeMonitor.getInstance();
            } else if (receiverClass == LacksRecentLocationMonitor.class) {
                scheduler = LacksRecentLocationMonitor.getInstance();
            } else if (receiverClass == NoOpSchedulable.class) {
                scheduler = new NoOpSchedulable();
            } else if (receiverClass == PeriodicReceiver.class) {
                scheduler = null;
            } else {
                throw new IllegalArgumentException("Unknown scheduler type");
            }
            return true;
        }

        @Override
        public void start() {
            // Dynamic instantiation depending on the type of receiver available.
            initScheduler();
            // Null only for PERIODIC, whose work goes through PeriodicReceiver in Scheduler.start.
            if (scheduler != null) {
                scheduler.start();
            }
        }

        @Override
        public void cancel() {
            // PERIODIC is skipped because its scheduler is null and calling cancel on it would
            // throw NullPointerException.
            if (this != PERIODIC) {
                // TODO - don't instantiate it again if we can avoid this.
                initScheduler();

                // initScheduler has just reassigned scheduler, so this cancels whatever instance
                // the receiver class resolves to now, not a reference kept from start.
                scheduler.cancel();
            }
        }
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a name that matches no constant and
     * NullPointerException for a null name.
     */
    public static boolean isActive(String event) {
        return isActive(ScheduleEvent.valueOf(event));
    }

    /**
     * A null event, or one with no condition, counts as active and EMPTY never does; otherwise a
     * new request is set on the event's condition measurement, and the event is active only if
     * that request reports this event as its type.
     */
    public static boolean isActive(ScheduleEvent event) {
        // Starts true, so a null event and any event without a condition, such as BATTERY_LOW,
        // report active.
        boolean eventIsActive = true;
        if(event != null) {
            if(event == ScheduleEvent.EMPTY) {
                eventIsActive = false;
            } else if (event.condition != null) {
                MeasurementManager.MeasurementClass m = event.condition;
                // A new request is stored on the shared measurement before its type is read, so
                // each call replaces that measurement's current request. Example:
                // isActive(SCREEN_OFF) queries SCREEN_ON_OFF, inherited from SCREEN_ON, and is
                // active only if the new request's type is SCREEN_OFF.
                m.setRequest(MeasurementRequest.create());
                if(! (m.getRequest().getType() == event)) {
                    eventIsActive = false;
                }
            }
        }
        return eventIsActive;
    }
}
