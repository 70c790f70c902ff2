/*
 * Wraps one AppPerformance with a selected flag that mirrors the shared AppChoiceCache, keyed by
 * the app's name. The flag starts from whether the cache already holds the name. toggle flips the
 * flag and writes it back, and refresh rewrites the cache from the current flag without changing
 * it.
 */
package meteor.test.and.grade.internet.connection.speed.results;

import android.content.Context;

import meteor.test.and.grade.internet.connection.speed.database.AppChoiceCache;
import meteor.test.and.grade.internet.connection.speed.results.performance.AppPerformance;

public class AppItem {

    private AppPerformance app;
    private boolean selected;

    public AppItem(AppPerformance app) {
        this.app = app;
        // The cache is keyed by name alone, so apps with the same name share one selection state.
        selected = AppChoiceCache.getInstance().contains(getName());
    }

    public String getName() {
        return app.getName();
    }

    public int getIconResId(Context context) {
        return app.getIconResId(context);
    }

    public boolean isSelected() {
        return selected;
    }

    public void toggle() {
        selected = !selected;
        applySelection();
    }

    public void refresh() {
        applySelection();
    }

    /** Puts the app in the chosen apps, as a selected item does. */
    public void saveAsChosen() {
        AppChoiceCache.getInstance().add(getName());
    }

    public AppPerformance getApp() {
        return app;
    }

    private void applySelection() {
        if (selected) {
            AppChoiceCache.getInstance().add(getName());
        } else {
            AppChoiceCache.getInstance().remove(getName());
        }
    }
}
