package meteor.test.and.grade.internet.connection.speed.interfaces;

import meteor.test.and.grade.internet.connection.speed.fragments.SpeedtestFragment;

/**
 * The host of the speed test: the fragment registers itself, so that the host can hand it the
 * mascot's taps and tips.
 */
public interface ResultsListenerHost {
    /**
     * The fragment passes itself, so the host can reach it later.
     */
    void register(SpeedtestFragment fragment);
}
