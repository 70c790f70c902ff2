package meteor.test.and.grade.internet.connection.speed.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

import meteor.test.and.grade.internet.connection.speed.listeners.PeriodListener;

/**
 * A slider over discrete positions, 0 to its max (android:max in the layout): the collection
 * frequencies of the settings, the periods of the history. The listener is told of each position
 * that the user picks; a disabled slider takes no picks.
 */
public class TimeSlider extends AppCompatSeekBar {

    public TimeSlider(Context context) {
        super(context);
    }

    public TimeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(int value) {
        // A programmatic change has fromUser false, so it does not reach the listener.
        setProgress(value);
    }

    public void setOnTimeSliderValueChange(final PeriodListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only changes made by the user are reported; a null listener hears nothing.
                if (fromUser && listener != null) {
                    listener.onTimeSliderValueChange(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
