/*
 * Exercises the history tab of MainActivity under Robolectric against results put into the speed
 * database. StoredResults.store saves each result, which is then named through
 * SpeedDatabase.updateName. openHistory switches the pager to page 1 and idles the looper so the
 * RecyclerView has bound its rows. The helpers read rows by name and gather texts from the list
 * and from the map container. onMap also gathers texts from hidden views, so marker names can be
 * checked while the map is invisible. The tests cover grouping under date headers, the time-period
 * slider, renaming and removal, and the list and map toggle.
 */
package meteor.test.and.grade.internet.connection.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.history.HistoryAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The history tab with results stored in the speed database, and its map.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * One day in milliseconds, used to age stored results.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Page 1 of the pager is the history tab. Idling afterwards lets the list bind before a test
     * reads it.
     */
    private static MainActivity openHistory() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static RecyclerView list(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.historyList);
    }

    /**
     * Visible texts only: anything not VISIBLE is skipped along with all of its children.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts, false);
        return texts;
    }

    /** What the map would show, also while it is hidden. */
    private static String onMap(MainActivity main) {
        List<String> texts = new ArrayList<>();
        collect(main.findViewById(R.id.mapContainer), texts, true);
        return texts.toString();
    }

    /**
     * When hidden is false, a view that is not VISIBLE cuts off its whole subtree. Button and
     * EditText are TextViews, so their texts are collected too.
     */
    private static void collect(View view, List<String> texts, boolean hidden) {
        if (!hidden && view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, hidden);
            }
        }
    }

    /** The row of the result with this name, or null. */
    private static HistoryAdapter.HistoryViewHolder row(MainActivity main, String name) {
        // Only rows currently attached as children are searched, so a row that is not laid out
        // reads as null just like a missing one.
        RecyclerView list = list(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof HistoryAdapter.HistoryViewHolder
                    && name.equals(((HistoryAdapter.HistoryViewHolder) holder).nameText.getText().toString())) {
                return (HistoryAdapter.HistoryViewHolder) holder;
            }
        }
        return null;
    }

    private static void name(long id, String name) {
        // updateName takes an int, so the long id from store is narrowed.
        SpeedDatabase.getInstance().updateName((int) id, name);
    }

    @Test
    public void resultsAreListedUnderTheirDates() {
        long now = System.currentTimeMillis();
        // Paris is three days old and Berlin one minute old.
        name(StoredResults.store(now - 3 * DAY, 48.85, 2.35, 40, 9000, 900), "Paris");
        name(StoredResults.store(now - 60000, 52.52, 13.40, 30, 20000, 2000), "Berlin");
        MainActivity main = openHistory();
        List<String> shown = texts(list(main));
        int today = shown.indexOf(main.getString(R.string.today));
        // The Today header must come before Berlin, and Berlin before the older Paris, so newer
        // results are listed first.
        assertTrue(shown.toString(), today >= 0);
        assertTrue(shown.indexOf("Berlin") > today);
        assertTrue(shown.indexOf("Paris") > shown.indexOf("Berlin"));
        // Berlin's 60000 ms age shows as "1 min ago".
        assertTrue(shown.contains("1 min ago"));
    }

    /** The user taps the slider at its left end (today) or its right end (a year). */
    private static void pickPeriod(MainActivity main, boolean today) {
        // The period slider is the view holder at adapter position 0, above the result rows.
        View slider = ((HistoryAdapter.TimeSliderViewHolder) list(main).findViewHolderForAdapterPosition(0)).slider;
        long now = SystemClock.uptimeMillis();
        // Touching 1 px inside either end keeps the touch on the slider itself.
        float x = today ? 1 : slider.getWidth() - 1;
        // A down and an up 10 ms apart at the same point make a tap, and idling afterwards lets
        // the list rebuild.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPeriodWithoutResultsShowsTheNoResultRow() {
        name(StoredResults.store(System.currentTimeMillis() - 3 * DAY, 48.85, 2.35, 40, 9000, 900), "Paris");
        MainActivity main = openHistory();
        assertNotNull(row(main, "Paris"));
        // Under today the three-day-old Paris is left out and the no-results row shows. Picking a
        // year brings Paris back.
        pickPeriod(main, true);
        assertTrue(texts(list(main)).contains(main.getString(R.string.no_results_in_period)));
        assertNull(row(main, "Paris"));
        pickPeriod(main, false);
        assertNotNull(row(main, "Paris"));
    }

    @Test
    public void renamingAndRemovingReachTheDatabase() {
        long id = StoredResults.store(System.currentTimeMillis() - 60000, 52.52, 13.40, 30, 20000, 2000);
        name(id, "Berlin");
        name(StoredResults.store(System.currentTimeMillis() - 30000, 48.85, 2.35, 40, 9000, 900), "Paris");
        MainActivity main = openHistory();
        HistoryAdapter.HistoryViewHolder berlin = row(main, "Berlin");
        // Tapping the collapsed layout expands the row, and the first change-name tap opens the
        // name for editing.
        berlin.collapsedLayout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        berlin.changeNameButton.performClick();
        EditText edit = berlin.nameEdit;
        edit.setText("");
        // Confirming an empty name sets an error on the field instead of saving.
        berlin.changeNameButton.performClick();
        assertEquals(main.getString(R.string.please_write_something), edit.getError().toString());
        edit.setText("Home office");
        berlin.changeNameButton.performClick();
        // The new name is read back from the database by id, not from the row.
        assertEquals("Home office", SpeedDatabase.getInstance().getById(id).getDisplayName());
        // The host keeps the map's marker names in step.
        assertTrue(onMap(main).contains("Home office"));

        // A swipe removes the row: from the list, the database and the map.
        HistoryAdapter adapter = (HistoryAdapter) list(main).getAdapter();
        // removeItem is called with the row's adapter position, the same step a swipe takes.
        adapter.removeItem(list(main).getChildAdapterPosition(row(main, "Home office").itemView));
        shadowOf(Looper.getMainLooper()).idle();
        // After removal the id no longer resolves in the database, the row is gone and the map no
        // longer names it.
        assertNull(SpeedDatabase.getInstance().getById(id));
        assertNull(row(main, "Home office"));
        assertTrue(!onMap(main).contains("Home office"));
    }

    @Test
    public void theMapShowsTheResultsAndOneResultOnIt() {
        name(StoredResults.store(System.currentTimeMillis() - 60000, 52.52, 13.40, 30, 20000, 2000), "Berlin");
        name(StoredResults.store(System.currentTimeMillis() - 30000, 0, 5, 40, 9000, 900), "Gulf");
        MainActivity main = openHistory();
        View map = main.findViewById(R.id.mapContainer);
        // The map starts hidden behind the list, and the show-as button inside the list toggles it
        // and its own label.
        assertEquals(View.INVISIBLE, map.getVisibility());
        Button showAs = (Button) list(main).findViewById(R.id.btShowAs);
        showAs.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(main.getString(R.string.show_as_list), showAs.getText().toString());
        // Map markers read as the name followed by latitude and longitude to four decimals.
        assertTrue(onMap(main), onMap(main).contains("Berlin at 52.5200, 13.4000"));
        assertTrue(onMap(main).contains("Gulf at 0.0000, 5.0000"));
        showAs.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, map.getVisibility());

        // A result at latitude 0 still has a location: it can be seen on the map.
        HistoryAdapter.HistoryViewHolder gulf = row(main, "Gulf");
        // Its see-on-map button shows the map and places the camera on that result at zoom 15.
        assertEquals(View.VISIBLE, gulf.seeOnMapButton.getVisibility());
        gulf.seeOnMapButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, map.getVisibility());
        assertTrue(onMap(main).contains("Camera on 0.0000, 5.0000, zoom 15"));
    }
}
