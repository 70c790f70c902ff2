/*
 * Drives the scrolling history list of speed-test results. The list is one flat `items` list of
 * mixed objects: a time slider at index 0, then date headers and result monitors in input order,
 * or a single "no results" row. `getItemViewType` picks the view type by the object's class. Map
 * mode moves every row after the first date header into `hiddenItems` and shows an overlay view;
 * leaving map mode puts those rows back in their old order. Result rows expand and collapse with
 * an animation and can be renamed, and removing a row deletes its result from the database.
 */
package meteor.test.and.grade.internet.connection.speed.history;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.callbacks.HistoryItemListener;
import meteor.test.and.grade.internet.connection.speed.customviews.Circle;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.customviews.TimeSlider;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.listeners.HistoryListener;
import meteor.test.and.grade.internet.connection.speed.listeners.ItemRemovedListener;
import meteor.test.and.grade.internet.connection.speed.listeners.NameChangeListener;
import meteor.test.and.grade.internet.connection.speed.listeners.PeriodListener;
import meteor.test.and.grade.internet.connection.speed.listeners.ResultListener;
import meteor.test.and.grade.internet.connection.speed.listeners.SeeOnMapListener;
import meteor.test.and.grade.internet.connection.speed.results.ResultMonitor;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.results.performance.PerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.results.performance.Rating;
import meteor.test.and.grade.internet.connection.speed.results.performance.RatingThresholds;
import meteor.test.and.grade.internet.connection.speed.utils.DateUtils;

/**
 * Also acts as the HistoryItemListener, so outside code can call `removeItem` by adapter position.
 */
public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements HistoryItemListener {
    /**
     * Holder of the date row that carries the map/list toggle button, recorded when that row is
     * bound; `toggleMapView` dereferences it, so map toggling depends on that row having been
     * bound first.
     */
    private DateViewHolder toggleHeader = null;
    private SeeOnMapListener seeOnMapListener = null;
    /**
     * True while the map is shown; `buildItems` reads it to send newly built rows to `hiddenItems`
     * instead of the visible list.
     */
    private boolean showingMap = false;
    /**
     * Static, so it is shared by all adapter instances and readable from the static
     * HistoryViewHolder in `toggleNameEditing`; every constructor whose context implements
     * NameChangeListener overwrites it.
     */
    private static NameChangeListener nameChangeListener = null;
    /**
     * Adapter position equals index here: TimeSlider at 0, then DateHeader and ResultMonitor
     * objects, or the inflated no-result TextView.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Rows taken out in map mode, kept in list order; `showItems` pops from the end and inserts at
     * index 2 so that order comes back unchanged.
     */
    private List<Object> hiddenItems = new ArrayList<>();
    private PeriodListener sliderListener = null;
    private ItemRemovedListener itemRemovedListener = null;
    private HistoryListener mapToggleListener = null;
    /**
     * Shown while the map is shown and made invisible in list mode.
     */
    private View overlayView;

    /**
     * Puts the slider first, takes listener roles from the context, then builds the result rows.
     */
    public HistoryAdapter(List<TestResult> results, PeriodListener sliderListener, Context context) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }

        // This TimeSlider object only marks position 0 for `getItemViewType`; the slider on screen
        // is the one inflated in `onCreateViewHolder` and found by TimeSliderViewHolder.
        TimeSlider timeSlider = new TimeSlider(Application.getContext());
        if (timeSlider != null) {
            this.items.add(0, timeSlider);
            this.sliderListener = sliderListener;
        }

        // Each interface is checked separately, so a context that implements several of them fills
        // several roles.
        if (context != null) {
            if (context instanceof NameChangeListener) {
                this.nameChangeListener = ((NameChangeListener) context);
            }
        }

        if (context != null) {
            if (context instanceof ItemRemovedListener) {
                this.itemRemovedListener = ((ItemRemovedListener) context);
            }
        }

        if (context != null) {
            if (context instanceof SeeOnMapListener) {
                this.seeOnMapListener = ((SeeOnMapListener) context);
            }
        }

        buildItems(results);

        // The list holds only the slider when `results` is non-empty but every entry is null,
        // because `buildItems` already adds the no-result row itself for null or empty input.
        if (this.items.size() == 1) {
            addNoResultRow();
        }
    }

    /**
     * A null argument is ignored and the previous overlay is kept; a new overlay starts invisible
     * unless the map is already shown.
     */
    public void setOverlayView(View overlayView) {
        if (overlayView != null) {
            this.overlayView = overlayView;
            if (this.overlayView != null) {
                if (!showingMap) {
                    this.overlayView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * The TextView is inflated with no parent and only marks the position. It is none of the three
     * known classes, so its type is -1; `onCreateViewHolder` inflates its own copy of the layout
     * for that type, and `onBindViewHolder` binds nothing.
     */
    private void addNoResultRow() {
        LayoutInflater inflater = (LayoutInflater) Application.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TextView noResultText = (TextView) inflater.inflate(R.layout.history_no_result_row, null);

        items.add(noResultText);
        // Notified at the last index because the row is appended after whatever rows are already
        // there.
        notifyItemInserted(items.size() - 1);

        // With no results there is nothing for the overlay to show, so it is hidden.
        if (overlayView != null) {
            overlayView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only ResultMonitor rows are acted on; a position holding a header or the no-result row is
     * ignored. The result is deleted by row id, its monitor is stopped, then the row leaves the
     * list.
     */
    @Override
    public void removeItem(int position) {
        // position 0 holds the time slider, position 1 the first date header
        if (position == 0 || position == 1) {
            return;
        }

        Object item = items.get(position);
        if (item instanceof ResultMonitor) {
            ResultMonitor monitor = (ResultMonitor) item;
            TestResult result = monitor.getResult();
            SpeedDatabase.getInstance().deleteById(result.getRowId());
            monitor.stop();
            items.remove(position);
            notifyItemRemoved(position);
            // Example: from [slider, header, monitor], removing position 2 leaves size 2. The
            // orphaned first header at index 1 is removed, and the no-result row is appended in
            // its place.
            if (items.size() == 2) {
                items.remove(1);
                notifyItemRemoved(1);
                addNoResultRow();
            }

            // The listener hears of the removal only after the list and database are updated, and
            // gets the removed result.
            if (itemRemovedListener != null) {
                itemRemovedListener.onResultRemoved(result);
            }
        }

    }

    public void setToggleListener(HistoryListener mapToggleListener) {
        this.mapToggleListener = mapToggleListener;
    }

    /**
     * Starts at 1 because index 0 is the slider. Each monitor is detached from its row holder and
     * stopped, but the rows stay in `items`.
     */
    public void releaseItems() {
        if (this.items != null) {
            int count = this.items.size();

            for (int i = 1; i < count; i++) {
                if (this.items.get(i) instanceof ResultMonitor) {
                    ((ResultMonitor) this.items.get(i)).setListener(null);
                    ((ResultMonitor) this.items.get(i)).stop();
                }
            }
        }
    }

    /**
     * Returns to list mode first: the toggle button reads "show as map" again and the overlay is
     * hidden. This way `buildItems` puts every new row into the visible list.
     */
    public void replaceItems(List<TestResult> results) {
        int totalItems = this.items.size();
        showingMap = false;

        if (this.toggleHeader != null && this.toggleHeader.toggleButton != null) {
            this.toggleHeader.toggleButton.setText(Application.getContext().getResources().getString(R.string.show_as_map));
        }

        if (overlayView != null) {
            overlayView.setVisibility(View.INVISIBLE);
        }

        // everything after the time slider is removed
        for (int i = 1; i < totalItems; i++) {
            if (this.items.get(1) instanceof ResultMonitor) {
                ((ResultMonitor) this.items.get(1)).stop();
            }
            items.remove(1);
            notifyItemRemoved(1);
        }

        buildItems(results);
    }

    /**
     * Appends rows for `results`, or a no-result row if `results` is null or empty. A DateHeader
     * is added whenever a result's date label differs from the previous one, so results for the
     * same day must be adjacent to share a header. Example: labels A, A, B give header A, monitor,
     * monitor, header B, monitor.
     */
    private void buildItems(List<TestResult> results) {
        if (results != null) {
            int totalItems = results.size();
            if (totalItems == 0) {
                addNoResultRow();
            } else {
                String lastLabel = "";
                boolean firstlabel = true;
                // Cleared only on this branch; null or empty input leaves `hiddenItems` as it was.
                hiddenItems.clear();
                for (int i = 0; i < totalItems; i++) {
                    TestResult testResult = results.get(i);
                    if (testResult != null) {
                        ResultMonitor item = new ResultMonitor(testResult);
                        if (item != null) {
                            // A lone result starts with its running flag set, which
                            // HistoryViewHolder uses as "expanded", so it appears opened.
                            if (totalItems == 1) {
                                item.setRunning(true);
                            }

                            String date = DateUtils.getDateLabel(testResult.getTime());
                            if (!date.equals(lastLabel)) {
                                // Only the first header built gets the toggle button, because
                                // `firstlabel` turns false after it.
                                DateHeader dateHeader = new DateHeader(date, firstlabel);

                                // in map mode only the first header (with the toggle button) stays visible
                                if (showingMap && !firstlabel) {
                                    hiddenItems.add(dateHeader);
                                } else {
                                    items.add(dateHeader);
                                    notifyItemInserted(items.size() - 1);
                                }

                                lastLabel = date;
                                firstlabel = false;
                            }

                            // In map mode monitors are kept aside, to be inserted by `showItems`
                            // when the list returns.
                            if (!showingMap) {
                                items.add(item);
                                notifyItemInserted(items.size() - 1);
                            } else {
                                hiddenItems.add(item);
                            }
                        }
                    }
                }

                // Shows the overlay again in map mode once new rows exist; `addNoResultRow` hides
                // it otherwise.
                if (showingMap && overlayView != null) {
                    overlayView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            addNoResultRow();
        }
    }

    /**
     * View type codes: 0 slider, 1 result row, 2 date header, -1 no-result row. Any other code
     * returns null. Rows are inflated against the parent without being attached to it.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 0) {
            View view = LayoutInflater.from(Application.getContext()).inflate(R.layout.history_time_slider_row, parent, false);
            viewHolder = new TimeSliderViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(Application.getContext()).inflate(R.layout.history_row, parent, false);
            viewHolder = new HistoryViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(Application.getContext()).inflate(R.layout.history_date_row, parent, false);
            viewHolder = new DateViewHolder(view);
        } else if (viewType == -1) {
            View view = LayoutInflater.from(Application.getContext()).inflate(R.layout.history_no_result_row, parent, false);
            viewHolder = new NoResultViewHolder(view);
        }

        return viewHolder;
    }

    /**
     * Returns -1 for the no-result TextView and also when `items` is empty. In the empty case
     * `getItemCount` still reports one row, and position 0 is never indexed.
     */
    @Override
    public int getItemViewType(int position) {
        int type = -1;

        if (items != null && !items.isEmpty()) {
            if (items.get(position) instanceof TimeSlider) {
                type = 0;
            } else if (items.get(position) instanceof ResultMonitor) {
                type = 1;
            } else if (items.get(position) instanceof DateHeader) {
                type = 2;
            }
        }

        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);

        // The no-result row has nothing to bind.
        if (type == -1) {
            return;
        }

        if (type == 0) {
            // The slider listener is attached on each bind of the slider row.
            if (this.sliderListener != null) {
                ((TimeSliderViewHolder) holder).slider.setOnTimeSliderValueChange(this.sliderListener);
            }
        } else if (type == 1) {
            HistoryViewHolder historyHolder = (HistoryViewHolder) holder;
            if (historyHolder != null) {
                if (!items.isEmpty()) {
                    ResultMonitor monitor = (ResultMonitor) items.get(position);
                    if (monitor != null) {
                        TestResult result = monitor.getResult();
                        if (result != null) {
                            // `bindItem` fills the row. The map button is set up afterwards, shown
                            // only when at least one coordinate is non-zero.
                            historyHolder.bindItem(monitor);
                            // The button is hidden when the result has no location (both coordinates 0).
                            historyHolder.seeOnMapButton.setVisibility((result.getLatitude() != 0 || result.getLongitude() != 0) ? View.VISIBLE : View.GONE);
                            // The click re-reads the coordinates from the monitor and needs both
                            // the toggle header and a see-on-map listener. `toggleMapView` flips
                            // the mode, which from list mode hides the rows and shows the overlay;
                            // the listener is then told which result to show.
                            historyHolder.seeOnMapButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (toggleHeader != null && seeOnMapListener != null) {
                                        TestResult result = monitor.getResult();
                                        if (result != null) {
                                            if (result.getLatitude() != 0 || result.getLongitude() != 0) {
                                                toggleMapView();
                                                seeOnMapListener.onSeeOnMap(monitor.getResult());
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } else if (type == 2) {
            DateViewHolder dateViewHolder = (DateViewHolder) holder;
            DateHeader header = (DateHeader) items.get(position);
            dateViewHolder.dateText.setText(header.getLabel());
            // Only the first header built carries the toggle button; the other headers hide it.
            dateViewHolder.toggleButton.setVisibility(header.getShowToggle() ? View.VISIBLE : View.GONE);

            if (header.getShowToggle()) {
                // Recorded so `toggleMapView` and `replaceItems` can relabel this button. The
                // click flips the mode first, so the listener receives the new state.
                toggleHeader = dateViewHolder;
                dateViewHolder.toggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleMapView();
                        if (mapToggleListener != null) {
                            mapToggleListener.onMapToggled(showingMap);
                        }
                    }
                });
            }
        }
    }

    /**
     * Flips the mode, relabels the toggle button ("show as list" while the map is shown), then
     * hides or restores the rows. Requires `toggleHeader` to be set.
     */
    private void toggleMapView() {
        showingMap = !showingMap;
        toggleHeader.toggleButton.setText(showingMap ? Application.getContext().getResources().getString(R.string.show_as_list) : Application.getContext().getResources().getString(R.string.show_as_map));
        if (showingMap) {
            hideItems();
        } else {
            showItems();
        }
    }

    /**
     * Reinserts the hidden rows after the first header. Example: with [slider, header1] visible
     * and hidden [h2, m2, m3], m3 goes in at 2, then m2, then h2. The result is [slider, header1,
     * h2, m2, m3].
     */
    private void showItems() {
        if (overlayView != null) {
            overlayView.setVisibility(View.INVISIBLE);
        }

        // Captured before the loop because each pass shrinks `hiddenItems`.
        int count = this.hiddenItems.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                items.add(2, hiddenItems.get(hiddenItems.size() - 1));
                hiddenItems.remove(hiddenItems.size() - 1);
                notifyItemInserted(2);
            }
        }
        hiddenItems.clear();
    }

    /**
     * Fades the overlay in over 300 ms. Every row from index 2 onward is then moved, in order,
     * into a freshly cleared `hiddenItems`. Example: 5 items give 3 passes, each removing index 2.
     */
    private void hideItems() {
        if (overlayView != null) {
            overlayView.setVisibility(View.VISIBLE);
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(300);
            overlayView.startAnimation(anim);
        }
        hiddenItems.clear();

        int count = items.size();

        // the time slider and the first date header stay in the list
        if (count > 2) {
            for (int i = 2; i < count; i++) {
                // Hidden monitors are collapsed, so rows come back closed when the list is
                // restored.
                if (items.get(2) instanceof ResultMonitor) {
                    ((ResultMonitor) items.get(2)).setRunning(false);
                }
                hiddenItems.add(items.get(2));
                items.remove(2);
                notifyItemRemoved(2);
            }
        }
    }

    /**
     * Holds a date label and whether its row shows the map/list toggle button.
     */
    public static class DateHeader {
        private String label;
        private boolean showToggle;

        public DateHeader(String label, boolean showButton) {
            this.label = label;
            this.showToggle = showButton;
        }

        public String getLabel() {
            return label;
        }

        public boolean getShowToggle() {
            return showToggle;
        }
    }

    @Override
    public int getItemCount() {
        // Never below 1, so an empty list still yields one row of type -1.
        return (items == null || items.isEmpty()) ? 1 : items.size();
    }

    /**
     * Row for one ResultMonitor. The monitor's running flag means "expanded" and its refreshing
     * flag means "editing the name". The holder registers itself as the monitor's ResultListener
     * to receive `updateTimeAgo`.
     */
    public static class HistoryViewHolder extends RecyclerView.ViewHolder implements ResultListener {
        private ResultMonitor item;
        public LinearLayout rowLayout = null;
        /**
         * Filled from the expanded-height dimension on the first bind while it is still 0.
         */
        public float expandedHeight = 0;
        public RelativeLayout collapsedLayout = null;
        public TextView timeAgoText = null;
        public ImageView arrowImage = null;
        public Button changeNameButton = null;
        public EditText nameEdit = null;
        public TextView nameText = null;
        public CircularTextView collapsedPerformance = null;
        public LinearLayout expandedLayout = null;
        public CircularTextView downloadPerformance = null;
        public CircularTextView uploadPerformance = null;
        public CircularTextView pingPerformance = null;
        public Circle downloadCircle = null;
        public Circle uploadCircle = null;
        public Circle pingCircle = null;
        public TextView downloadDataText = null;
        public TextView uploadDataText = null;
        public TextView latitudeText = null;
        public TextView longitudeText = null;
        public TextView internalIpText = null;
        public TextView externalIpText = null;
        public Button seeOnMapButton = null;

        public HistoryViewHolder(View rowView) {
            super(rowView);
            this.rowLayout = (LinearLayout) rowView.findViewById(R.id.layoutRow);
            this.nameEdit = (EditText) rowView.findViewById(R.id.etName);
            this.nameText = (TextView) rowView.findViewById(R.id.tvName);
            this.timeAgoText = (TextView) rowView.findViewById(R.id.tvTimeAgo);
            this.collapsedPerformance = (CircularTextView) rowView.findViewById(R.id.ctvPerformance);
            this.expandedLayout = (LinearLayout) rowView.findViewById(R.id.layoutHistoryRowExpanded);
            this.collapsedLayout = (RelativeLayout) rowView.findViewById(R.id.layoutHistoryRowCollapsed);
            this.changeNameButton = (Button) rowView.findViewById(R.id.btChangeName);
            this.arrowImage = (ImageView) rowView.findViewById(R.id.ivArrow);
            this.downloadPerformance = (CircularTextView) rowView.findViewById(R.id.ctvDownload);
            this.downloadCircle = (Circle) rowView.findViewById(R.id.cDownload);
            this.uploadPerformance = (CircularTextView) rowView.findViewById(R.id.ctvUpload);
            this.uploadCircle = (Circle) rowView.findViewById(R.id.cUpload);
            this.pingPerformance = (CircularTextView) rowView.findViewById(R.id.ctvPing);
            this.pingCircle = (Circle) rowView.findViewById(R.id.cPing);
            this.downloadDataText = (TextView) rowView.findViewById(R.id.tvDownloadDataUsed);
            this.uploadDataText = (TextView) rowView.findViewById(R.id.tvUploadDataUsed);
            this.latitudeText = (TextView) rowView.findViewById(R.id.tvLatitude);
            this.longitudeText = (TextView) rowView.findViewById(R.id.tvLongitude);
            this.internalIpText = (TextView) rowView.findViewById(R.id.tvInternalIp);
            this.externalIpText = (TextView) rowView.findViewById(R.id.tvExternalIp);
            this.seeOnMapButton = (Button) rowView.findViewById(R.id.btSeeOnMap);

            configureMaxValues();
        }

        /**
         * Scales the circles from the AWESOME thresholds. Ping's maximum is ten times the max
         * latency; download and upload take the minimum rate / 1000 × 1.5, matching the /1000 in
         * `refreshViews`. Example: a minimum download of 20000 gives a maximum of 30, and a max
         * latency of 50 gives a ping maximum of 500.
         */
        private void configureMaxValues() {
            Context context = Application.getContext();
            RatingThresholds thresholds = PerformanceConfig.getThresholds(context);
            int maxPing = (int) thresholds.getThreshold(Rating.AWESOME).getMaxLatency();
            pingCircle.setMaxValue(10 * maxPing);
            int maxDownload = (int) (thresholds.getThreshold(Rating.AWESOME).getMinDownload() / 1000 * 1.5);
            downloadCircle.setMaxValue(maxDownload);
            int maxUpload = (int) (thresholds.getThreshold(Rating.AWESOME).getMinUpload() / 1000 * 1.5);
            uploadCircle.setMaxValue(maxUpload);
        }

        /**
         * Uses the given view's window token to close the soft keyboard.
         */
        private void hideKeyboard(View view) {
            InputMethodManager imm = (InputMethodManager) Application.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        /**
         * Implicit request, so the system may decline to show the keyboard.
         */
        private void showKeyboard(View view) {
            InputMethodManager imm = (InputMethodManager) Application.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }

        /**
         * Called on every bind. It points the holder at the new monitor, registers for its
         * updates, fills names and summary through `refreshViews`, then reattaches the click
         * handlers.
         */
        public void bindItem(ResultMonitor result) {
            this.item = result;
            this.item.setListener(this);

            if (this.expandedHeight == 0) {
                this.expandedHeight = Application.getContext().getResources().getDimension(R.dimen.history_layout_expanded_height);
            }

            nameEdit.setText(this.item.getResult().getDisplayName());
            nameText.setText(this.item.getResult().getDisplayName());
            timeAgoText.setText(this.item.getSummary());
            refreshViews();

            this.collapsedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard(v);
                    toggleExpanded(HistoryViewHolder.this.item);
                }
            });

            this.changeNameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleNameEditing();
                }
            });

            // The keyboard's Done action behaves like pressing the change-name/save button; other
            // actions are reported as unhandled.
            nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        toggleNameEditing();
                        handled = true;
                    }
                    return handled;
                }
            });
        }

        /**
         * Sets the user-chosen name on the result held in memory. Returns null for a null or empty
         * name, and the caller then skips notifying.
         */
        private TestResult saveName(String name) {
            TestResult result = null;
            if (name != null && !name.isEmpty()) {
                this.item.getResult().setUserChosenName(name);
                result = this.item.getResult();
            }
            return result;
        }

        /**
         * Empty text shows an error and keeps the editor focused. Otherwise it flips the editing
         * flag: entering shows the editor, a "save" label and the keyboard. Leaving saves the
         * name, tells the shared listener, and hides the keyboard.
         */
        private void toggleNameEditing() {
            if (nameEdit != null) {
                String name = nameEdit.getText().toString();
                if (name != null && !name.isEmpty()) {
                    this.item.setRefreshing(!this.item.isRefreshing());
                    nameEdit.setVisibility(this.item.isRefreshing() ? View.VISIBLE : View.GONE);
                    nameText.setVisibility(this.item.isRefreshing() ? View.GONE : View.VISIBLE);
                    // Copied in both directions, so the label matches the editor even when
                    // entering edit mode.
                    nameText.setText(nameEdit.getText().toString());
                    changeNameButton.setText(this.item.isRefreshing() ? Application.getContext().getResources().getString(R.string.save) : Application.getContext().getResources().getString(R.string.change_name));
                    if (!this.item.isRefreshing()) {
                        TestResult result = saveName(name);
                        if (result != null) {
                            if (nameChangeListener != null) {
                                nameChangeListener.onNameChanged(result);
                            }
                        }
                    }

                    if (this.item.isRefreshing()) {
                        nameEdit.requestFocus();
                        showKeyboard(nameEdit);
                    } else {
                        hideKeyboard(nameEdit);
                    }
                } else {
                    nameEdit.requestFocus();
                    nameEdit.setError(Application.getContext().getResources().getString(R.string.please_write_something));
                }
            }
        }

        /**
         * Rebuilds the whole row from the monitor's flags and result. Rates are divided by 1000
         * for the circles; example: a download rate of 15000 shows 15.0.
         */
        private void refreshViews() {
            collapsedPerformance.setPerformance(this.item.getOverallRating());

            nameEdit.setVisibility(this.item.isRefreshing() ? View.VISIBLE : View.GONE);
            nameText.setVisibility(this.item.isRefreshing() ? View.GONE : View.VISIBLE);
            changeNameButton.setText(this.item.isRefreshing() ? Application.getContext().getResources().getString(R.string.save) : Application.getContext().getResources().getString(R.string.change_name));

            this.expandedLayout.setVisibility(this.item.isRunning() ? View.VISIBLE : View.GONE);
            this.changeNameButton.setVisibility(this.item.isRunning() ? View.VISIBLE : View.GONE);
            this.collapsedPerformance.setVisibility(this.item.isRunning() ? View.GONE : View.VISIBLE);

            this.arrowImage.setRotation(this.item.isRunning() ? 180.0f : 0.0f);

            downloadCircle.setLabel(Application.getContext().getResources().getString(R.string.download));
            downloadCircle.setValue((float) this.item.getResult().getDownloadRate() / 1000.0f);
            downloadCircle.setColor(this.item.getDownloadColor());
            downloadPerformance.setPerformance(this.item.getDownloadRating());

            uploadCircle.setLabel(Application.getContext().getResources().getString(R.string.upload));
            uploadCircle.setValue((float) this.item.getResult().getUploadRate() / 1000.0f);
            uploadCircle.setColor(this.item.getUploadColor());
            uploadPerformance.setPerformance(this.item.getUploadRating());

            pingCircle.setLabel(Application.getContext().getResources().getString(R.string.ping));
            pingCircle.setValue(this.item.getResult().getLatency());
            pingCircle.setColor(this.item.getLatencyColor());
            pingPerformance.setPerformance(this.item.getLatencyRating());

            // Byte counts are divided by 1000 and printed with two decimals in the default locale;
            // example: 2500 gives "2.50" followed by the unit string.
            downloadDataText.setText(String.format("%.02f", (float) this.item.getResult().getDownloadBytes() / 1000.0f) + " " + Application.getContext().getResources().getString(R.string.mb));
            uploadDataText.setText(String.format("%.02f", (float) this.item.getResult().getUploadBytes() / 1000.0f) + " " + Application.getContext().getResources().getString(R.string.mb));

            // Concatenating with an empty string turns the coordinate number into text.
            latitudeText.setText("" + this.item.getResult().getLatitude());
            longitudeText.setText("" + this.item.getResult().getLongitude());

            externalIpText.setText(this.item.getResult().getPublicIp());
            internalIpText.setText(this.item.getResult().getWifiIp());
        }

        /**
         * Flips the expanded flag and sets the final height at once, then animates the height from
         * 0 up to the expanded dimension, or back, over 300 ms. The layout is made visible first
         * so a collapse can be seen. When the animation ends, a collapsed layout is hidden and the
         * row redrawn.
         */
        private void toggleExpanded(final ResultMonitor monitor) {
            monitor.setRunning(!monitor.isRunning());
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) expandedLayout.getLayoutParams();
            params.height = monitor.isRunning() ? (int) Application.getContext().getResources().getDimension(R.dimen.history_layout_expanded_height) : 0;
            expandedLayout.setLayoutParams(params);
            expandedLayout.setVisibility(View.VISIBLE);
            changeNameButton.setVisibility(monitor.isRunning() ? View.VISIBLE : View.GONE);
            collapsedPerformance.setVisibility(monitor.isRunning() ? View.GONE : View.VISIBLE);
            arrowImage.setRotation(monitor.isRunning() ? 180.0f : 0.0f);
            ValueAnimator animator = monitor.isRunning() ? ValueAnimator.ofFloat(0, Application.getContext().getResources().getDimension(R.dimen.history_layout_expanded_height)) : ValueAnimator.ofFloat(Application.getContext().getResources().getDimension(R.dimen.history_layout_expanded_height), 0);
            animator.setDuration(300);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The same params object is changed on every frame and reapplied so the layout
                    // re-measures.
                    params.height = ((Float) (animation.getAnimatedValue())).intValue();
                    expandedLayout.setLayoutParams(params);
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    if (!monitor.isRunning()) {
                        expandedLayout.setVisibility(View.GONE);
                    }
                    refreshViews();
                }
            });
            animator.start();

            // leave name editing mode when the row is toggled
            if (monitor.isRefreshing()) {
                // Inside this branch the flag is true, so this sets it to false. Editing ends
                // without `saveName`, and the name label keeps its previous text.
                monitor.setRefreshing(!monitor.isRefreshing() ? true : false);
                nameEdit.setVisibility(monitor.isRefreshing() ? View.VISIBLE : View.GONE);
                nameText.setVisibility(monitor.isRefreshing() ? View.GONE : View.VISIBLE);
                changeNameButton.setText(monitor.isRefreshing() ? Application.getContext().getResources().getString(R.string.save) : Application.getContext().getResources().getString(R.string.change_name));
            }
        }

        /**
         * Fades the label out over 250 ms, swaps the text when that ends, then fades it back in
         * over 250 ms, about half a second in all.
         */
        @Override
        public void updateTimeAgo(final String timeAgo) {
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(250);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    timeAgoText.setText("" + timeAgo);
                    AlphaAnimation secondAnimation = new AlphaAnimation(0.0f, 1.0f);
                    secondAnimation.setDuration(250);
                    timeAgoText.startAnimation(secondAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            timeAgoText.startAnimation(animation);
        }
    }

    public static class DateViewHolder extends RecyclerView.ViewHolder {
        public TextView dateText;
        public Button toggleButton;

        /**
         * Looks up the date label and the map/list toggle button in the inflated row.
         */
        public DateViewHolder(View rowView) {
            super(rowView);
            this.dateText = (TextView) rowView.findViewById(R.id.tvDate);
            this.toggleButton = (Button) rowView.findViewById(R.id.btShowAs);
        }
    }

    /**
     * Carries no fields; the no-result layout has nothing to fill.
     */
    public static class NoResultViewHolder extends RecyclerView.ViewHolder {
        public NoResultViewHolder(View rowView) {
            super(rowView);
        }
    }

    public static class TimeSliderViewHolder extends RecyclerView.ViewHolder {
        public TimeSlider slider;

        /**
         * Finds the TimeSlider inside the inflated row; this is the slider that `onBindViewHolder`
         * wires to the period listener.
         */
        public TimeSliderViewHolder(View sliderView) {
            super(sliderView);
            slider = (TimeSlider) sliderView.findViewById(R.id.timeSlider);
        }
    }
}
