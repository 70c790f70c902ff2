package meteor.test.and.grade.internet.connection.speed.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.history.HistoryAdapter;
import meteor.test.and.grade.internet.connection.speed.listeners.HistoryListener;
import meteor.test.and.grade.internet.connection.speed.listeners.PeriodListener;
import meteor.test.and.grade.internet.connection.speed.listeners.ProgressListener;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.util.SpeedFormatter;

/**
 * The history tab: the stored results since the period picked on the slider, under their dates;
 * a swipe removes a row. Its map shows where the results were measured, one marker each.
 */
public class HistoryFragment extends Fragment implements PeriodListener, HistoryListener, ProgressListener {

    private HistoryAdapter adapter;
    private CustomMapFragment mapFragment;
    /**
     * The slider position indexes Period.values(), so the slider's max must match the number of
     * periods.
     */
    private SpeedFormatter.Period period = SpeedFormatter.Period.YEAR;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        RecyclerView list = (RecyclerView) rootView.findViewById(R.id.historyList);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The list is filled once here; reload and the slider replace its items later.
        adapter = new HistoryAdapter(SpeedDatabase.getInstance().getSince(period), this, getActivity());
        adapter.setToggleListener(this);
        adapter.setOverlayView(rootView.findViewById(R.id.mapContainer));
        list.setAdapter(adapter);
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
                // Only the rows of results can be swiped away.
                return holder instanceof HistoryAdapter.HistoryViewHolder ? super.getSwipeDirs(recyclerView, holder) : 0;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                adapter.removeItem(holder.getAdapterPosition());
            }
        }).attachToRecyclerView(list);

        mapFragment = new CustomMapFragment();
        mapFragment.setHost(this);
        mapFragment.setTouchListener(new CustomMapFragment.TouchListener() {
            @Override
            public void onTouch() {
                // A touch on the map pans it, rather than swiping between the tabs.
                rootView.getParent().requestDisallowInterceptTouchEvent(true);
            }
        });
        // replace rather than add, so a recreated view does not stack a second map.
        getChildFragmentManager().beginTransaction().replace(R.id.mapContainer, mapFragment).commit();
        return rootView;
    }

    /** The period slider: lists the results since the picked period. */
    @Override
    public void onTimeSliderValueChange(int value) {
        // A value outside the range of Period.values() throws an ArrayIndexOutOfBoundsException.
        period = SpeedFormatter.Period.values()[value];
        reload();
    }

    /** Lists the stored results again, e.g. after a new test. */
    public void reload() {
        // Before onCreateView there is no adapter, and reload does nothing.
        if (adapter != null) {
            adapter.replaceItems(SpeedDatabase.getInstance().getSince(period));
            showOnMap(null);
        }
    }

    @Override
    public void onMapToggled(boolean showingMap) {
        // Markers are only redrawn when the map is being shown.
        if (showingMap) {
            showOnMap(null);
        }
    }

    /**
     * Puts a marker on the map for each listed result with a location, named as in the list, and
     * centres the map on the given result, or else on the newest one with a location.
     */
    public void showOnMap(final TestResult focus) {
        // null after onMapDestroyed; showOnMap then does nothing.
        if (mapFragment == null) {
            return;
        }
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // Clearing first means repeated calls do not pile up duplicate markers.
                map.clear();
                TestResult center = focus;
                // Queries the database again, with the period current when the map is ready.
                for (TestResult result : SpeedDatabase.getInstance().getSince(period)) {
                    // 0,0 counts as having no location, so a result measured exactly there gets no
                    // marker.
                    if (result.getLatitude() != 0 || result.getLongitude() != 0) {
                        map.addMarker(new MarkerOptions()
                                .position(new LatLng(result.getLatitude(), result.getLongitude()))
                                .title(result.getDisplayName()));
                        // Without a focus, the map centres on the first result with a location in
                        // getSince's order.
                        if (center == null) {
                            center = result;
                        }
                    }
                }
                if (center != null) {
                    // Zoom 15 for a chosen result and 10 for the default; a focus at 0,0 is
                    // centred as given.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(center.getLatitude(), center.getLongitude()), focus != null ? 15f : 10f));
                }
            }
        });
    }

    @Override
    public void onMapDestroyed() {
        mapFragment = null;
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // Items are released before the view is torn down.
            adapter.releaseItems();
        }
        super.onDestroyView();
    }
}
