package meteor.test.and.grade.internet.connection.speed.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.Circle;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.ResourceLookup;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.results.performance.AppPerformance;
import meteor.test.and.grade.internet.connection.speed.results.performance.PerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.results.performance.Rating;
import meteor.test.and.grade.internet.connection.speed.results.performance.RatingThresholds;
import meteor.test.and.grade.internet.connection.speed.results.performance.Threshold;

/**
 * Fragment that holds the relevant test results for a chosen application profile.
 */
public class AppPerformanceFragment extends Fragment {

    private static final String TAG = AppPerformanceFragment.class.getSimpleName();

    private TestResult result   = null;

    private AppPerformance performanceCalculator = null;

    private int position = -1;

    private Circle downloadCircle = null;

    private Circle pingCircle = null;

    private Circle uploadCircle = null;

    /**
     * Returns a <code>AppPerformanceFragment</code> pre-loaded with data about the given
     * test.
     *
     * @param test       Relevant test with the connection performance data
     * @param calculator Object that can turn test data into a 0 to 3 score
     * @param position   Position of this profile among others, for example <code>0</code> for the
     *                   first, <code>1</code> for the second item, etc.
     */
    public static AppPerformanceFragment newInstance(TestResult test, AppPerformance calculator,
                                                     int position) {

        // Data is passed through a setter rather than arguments, so it is not restored if the
        // system recreates the fragment; result then becomes the latest stored result and the
        // calculator stays null.
        AppPerformanceFragment appPerformanceFragment = new AppPerformanceFragment();
        appPerformanceFragment.setResultData(test, calculator, position);

        return appPerformanceFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = null;
        rootView = inflater.inflate(R.layout.fragment_app_performance, container, false);

        // If no test result was given, use the latest result available.
        if (result == null) {
            result = SpeedDatabase.getInstance().getLatest();
        }

        // A null calculator or result, or a missing view, lands in the catch below; the card is
        // then left partly filled rather than crashing.
        try {
            ((TextView) rootView.findViewById(R.id.tvName)).setText(performanceCalculator.getName());

            Rating rating = performanceCalculator.rate(result);
            TextView tvExpectedPerformance = (TextView) rootView.findViewById(R.id.tvExpected_performance_value);

            // Rating values run from 0 (best) to 3 (worst); anything outside that range is shown
            // as poor.
            switch (rating.getValue()) {
                case 0: tvExpectedPerformance.setText(getContext().getResources().getString(R.string.result_awesome)); break;
                case 1: tvExpectedPerformance.setText(getContext().getResources().getString(R.string.result_very_good)); break;
                case 2: tvExpectedPerformance.setText(getContext().getResources().getString(R.string.result_good)); break;
                case 3: tvExpectedPerformance.setText(getContext().getResources().getString(R.string.result_poor)); break;
                default: tvExpectedPerformance.setText(getContext().getResources().getString(R.string.result_poor)); break;
            }

            // Add the correct icon to the card
            setAppLogo(rootView);

            // Tint the overview panel to match the rating
            tintOverviewBackground(rootView, rating);
        } catch (NullPointerException npe) {
            Logger.logException(TAG, "NPE in onCreateView", npe);
        }

        // bindCircles reads the rates from result, so it must run after the fallback above.
        bindCircles(rootView);

        setTransitionNames(rootView);

        return rootView;
    }

    /**
     * Colors the overview panel to match the rating of the app performance overall,
     * then fills in the ratings of the single activities.
     *
     * @param rootView       The view that is part of this fragments hierarchy
     * @param overallRating  The rating of the app performance based on the criteria
     */
    private void tintOverviewBackground(View rootView, Rating overallRating) {

        // The overview always defaults to the rating color
        GradientDrawable bg =
                (GradientDrawable) rootView.findViewById(R.id.vPerformance_overview_bg).
                        getBackground();
        bg.setColorFilter(ContextCompat.getColor(getContext(), overallRating.getColorResId()),
                PorterDuff.Mode.SRC_ATOP);

        populateActivities(rootView);

    }

    /**
     * Adds the icon for the application we are rating to the View.
     *
     * @param rootView The top-level visual element to attach the element to
     */
    private void setAppLogo(View rootView) {

        int iconRes = performanceCalculator.getIconResId(getContext());

        ImageView ivAppLogo = (ImageView) rootView.findViewById(R.id.ivAppLogo);
        ivAppLogo.setImageResource(iconRes);

    }

    /**
     * Fills the activity grid with the rating of each activity of this application profile.
     *
     * @param rootView Top-level view that holds the activity grid
     */
    private void populateActivities(View rootView) {

        final Map<AppPerformance.ActivityRequirement, Rating> ratings =
                this.performanceCalculator.rateActivities(this.result);
        GridLayout glActivities = (GridLayout) rootView.findViewById(R.id.glActivity_performance);

        // With zero or one activity the grid uses a single column; otherwise two columns.
        int columnCount = (ratings.keySet().size() > 1 ? 2 : 1);
        glActivities.setColumnCount(columnCount);

        // Rounds up so an odd count gets its own row, e.g. 5 activities give (5 + 1) / 2 = 3 rows.
        // With no activities this is 0, but the loop below then adds nothing, so the divisions by
        // rowCount never run.
        final int rowCount = ((ratings.keySet().size() + 1 ) / 2);
        glActivities.setRowCount(rowCount);

        // Deferred until after layout so getWidth and getHeight of the grid return measured sizes;
        // called directly from onCreateView they would still be 0.
        glActivities.post(new Runnable() {

            @Override
            public void run() {

                LayoutInflater inflater = LayoutInflater.from(getContext());

                for (AppPerformance.ActivityRequirement requirement : ratings.keySet()) {

                    LinearLayout linearLayout =
                            (LinearLayout) inflater.inflate(R.layout.app_performance_single_activity, null);

                    CircularTextView ctvPerformance = (CircularTextView) linearLayout.findViewById(R.id.ctvPerformance);
                    ctvPerformance.setPerformance(ratings.get(requirement));
                    ctvPerformance.setStyle(true);

                    TextView tvActivityName = (TextView) linearLayout.findViewById(R.id.tvActivity_name);
                    int actRes = ResourceLookup.getResourceId(
                            requirement.getKey().toLowerCase(Locale.US), String.class,
                            getContext()
                    );

                    // A result below 1 means no string resource matches the lowercased key, so the
                    // raw key is shown instead.
                    if (actRes < 1) {
                        tvActivityName.setText(requirement.getKey());
                    } else {
                        tvActivityName.setText(actRes);
                    }

                    glActivities.addView(linearLayout);

                    // Resize the view so it takes the correct proportion of the available space
                    GridLayout.LayoutParams lp = (GridLayout.LayoutParams) linearLayout.getLayoutParams();
                    // Each cell gets an equal share of the grid, e.g. a 600 px wide grid with 2
                    // columns gives 300 px cells.
                    lp.width = glActivities.getWidth() / columnCount;
                    lp.height = glActivities.getHeight() / rowCount;
                    linearLayout.setLayoutParams(lp);
                    linearLayout.invalidate();
                }

            }
        });

    }

    /**
     * Sets the result and calculator shown in the fragment.
     *
     * @param testResult         Result of a speed test executed on the device
     * @param performanceCalculator Object to turn result data into a 0 to 3 score, where 0 is best and 3 is worst
     * @param position              A numeric position among other occurrences of this fragment
     */
    public void setResultData(TestResult testResult, AppPerformance performanceCalculator, 
                              int position) {

        this.result = testResult;
        this.performanceCalculator = performanceCalculator;
        this.position = position;

    }

    /**
     * Sets the visual limits (maximum values), labels, colors and values for the download,
     * upload and ping circles.
     *
     * @param containerView The visual element that contains the circles
     */
    private void bindCircles(View containerView) {

        if (containerView != null) {
            // Initialize the number display of download, upload and ping on top of the circles
            CircularTextView ctvDownload = (CircularTextView) containerView.findViewById(R.id.ctvDownload);
            CircularTextView ctvUpload = (CircularTextView)containerView.findViewById(R.id.ctvUpload);
            CircularTextView ctvPing = (CircularTextView)containerView.findViewById(R.id.ctvPing);

            // Get the circle visual elements
            this.downloadCircle = (Circle)containerView.findViewById(R.id.cDownload);
            this.uploadCircle = (Circle)containerView.findViewById(R.id.cUpload);
            this.pingCircle = (Circle)containerView.findViewById(R.id.cPing);

            RatingThresholds thresholds = PerformanceConfig.getThresholds(getContext());

            // Set the max values of the circles to match the top of the scale
            setMaxValues(thresholds);

            // Set the circle labels
            this.downloadCircle.setLabel(getString(R.string.download));
            this.uploadCircle.setLabel(getString(R.string.upload));
            this.pingCircle.setLabel(getString(R.string.ping));
           
            // Download
            Rating downloadRating = thresholds.ratingFor(this.result.getDownloadRate(), Threshold.Metric.DOWNLOAD);
            ctvDownload.setPerformance(downloadRating);
            this.downloadCircle.setColor(ContextCompat.getColor(containerView.getContext(), downloadRating.getColorResId()));

            // Upload
            Rating uploadRating = thresholds.ratingFor(this.result.getUploadRate(), Threshold.Metric.UPLOAD);
            ctvUpload.setPerformance(uploadRating);
            this.uploadCircle.setColor(ContextCompat.getColor(containerView.getContext(), uploadRating.getColorResId()));

            // Latency
            Rating latencyRating = thresholds.ratingFor(this.result.getLatency(), Threshold.Metric.LATENCY);
            ctvPing.setPerformance(latencyRating);
            this.pingCircle.setColor(ContextCompat.getColor(containerView.getContext(), latencyRating.getColorResId()));

            // Update the values
            this.downloadCircle.setValue(this.result.getDownloadRate() / 1000f);
            this.uploadCircle.setValue(this.result.getUploadRate() / 1000f);
            this.pingCircle.setValue(this.result.getLatency());
        }

    }

    /**
     * Sets the max values for the download, upload and ping circles, to match the top end of the upper rating
     *
     * @param thresholds Relevant thresholds for download, upload and ping
     */
    private void setMaxValues(RatingThresholds thresholds) {

        // The ping circle spans ten times the best latency limit, e.g. 50 ms gives a maximum of
        // 500.
        int maxMs = (int)(thresholds.getThreshold(Rating.AWESOME).getMaxLatency());
        pingCircle.setMaxValue(maxMs * 10);

        // The division by 1000L is integer division before the 1.5 factor, e.g. 10500 becomes 10,
        // then 15; a minimum below 1000 gives a maximum of 0.
        int maxDownMbps = (int)((thresholds.getThreshold(
                Rating.AWESOME).getMinDownload() / 1000L) * 1.5);
        downloadCircle.setMaxValue(maxDownMbps);

        int maxUpMbps = (int)((thresholds.getThreshold(
                Rating.AWESOME).getMinUpload() / 1000L) * 1.5);
        uploadCircle.setMaxValue(maxUpMbps);

    }

    /**
     * Set the transition names of the app logo and name
     * @param view The view from which to find the child elements to set transition names for
     */
    public void setTransitionNames(View view) {
        // Transition names exist only from API 21 on; the position suffix keeps the names unique
        // across cards, e.g. "Icon_0" and "Icon_1".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ImageView ivAppLogo = (ImageView) view.findViewById(R.id.ivAppLogo);
            ivAppLogo.setTransitionName("Icon_" + this.position);

            TextView tvName = (TextView) view.findViewById(R.id.tvName);
            tvName.setTransitionName("Name_" + this.position);
        }
    }

}
