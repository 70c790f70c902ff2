package meteor.test.and.grade.internet.connection.speed.listeners;

/**
 * Told of the value that the user picks on a TimeSlider.
 */
public interface PeriodListener {
    /**
     * value is the slider position the user picked.
     */
    void onTimeSliderValueChange(int value);
}
