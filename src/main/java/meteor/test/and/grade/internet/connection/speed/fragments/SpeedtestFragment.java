/*
 * Runs a network speed test on screen and then shows its results beside a horizontal list of apps.
 * A start button slides in a card and, after an 800 ms delay, starts a measurement runner. The
 * runner's stage callbacks are moved onto the UI thread and passed to onStageChanged, which moves
 * the view from ping to download to upload. Each stage stores the current result and stage in
 * fields. Two readers poll those fields: a latency animator during ping, and a self-reposting
 * progressUpdater during the transfer stages. When the test finishes, the result is stored in
 * SpeedDatabase and handed to the host activity. Closing the card or starting again resets every
 * moved view through resetLayout.
 */
package meteor.test.and.grade.internet.connection.speed.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.speed.SpeedTest;
import com.raltatia.datacollection.measurements.speed.SpeedTestFinishedListener;
import com.raltatia.datacollection.measurements.speed.SpeedTestResult;
import com.raltatia.datacollection.measurements.speed.SpeedTestRunner;
import com.raltatia.datacollection.measurements.speed.SpeedTestStageListener;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.AppChooserActivity;
import meteor.test.and.grade.internet.connection.speed.activities.AppPerformanceActivity;
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.adapters.AppListAdapter;
import meteor.test.and.grade.internet.connection.speed.animation.ViewMoveAnimator;
import meteor.test.and.grade.internet.connection.speed.customviews.Circle;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.customviews.Meteor;
import meteor.test.and.grade.internet.connection.speed.customviews.SmoothProgressBar;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.listeners.ReadyListener;
import meteor.test.and.grade.internet.connection.speed.interfaces.ResultsListenerHost;
import meteor.test.and.grade.internet.connection.speed.interfaces.ResultsReceiver;
import meteor.test.and.grade.internet.connection.speed.interfaces.TestStartHost;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterDialogInfo;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterManager;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterTip;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.results.performance.AppPerformance;
import meteor.test.and.grade.internet.connection.speed.results.performance.PerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.results.performance.Rating;
import meteor.test.and.grade.internet.connection.speed.results.performance.RatingThresholds;
import meteor.test.and.grade.internet.connection.speed.results.performance.Threshold;
import meteor.test.and.grade.internet.connection.speed.settings.AppSettings;
import meteor.test.and.grade.internet.connection.speed.utils.Analytics;
import meteor.test.and.grade.internet.connection.speed.utils.DimensionUtils;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

/**
 * The host context must implement ResultsListenerHost, because onCreateView casts to it without a
 * check. ResultsReceiver and TestStartHost are optional: when the host lacks them, their fields
 * stay null and each use is skipped.
 */
public class SpeedtestFragment extends Fragment {
	private final static String TAG = SpeedtestFragment.class.getSimpleName();
	/**
	 * Static, so it is shared by every instance in the process. It is -1 until onTestFinished
	 * stores a result. It is compared with the database's highest id to decide whether tapping an
	 * app may open its details.
	 */
	private static long lastResultId = -1;
	private SpeedTestRunner measurementRunner;
	private SpeedTestResult currentResult;
	private SpeedTest.Stage currentStage;
	/**
	 * Holds the last integer frame from the latency animator that was acted on, so repeated frames
	 * with the same value cause no extra latency work.
	 */
	private int lastLatency;
	/**
	 * Set once by the first global layout pass on the card and 0 before it. All the center and
	 * fraction positions below are computed from it and from containerHeight.
	 */
	private int containerWidth;
	private int containerHeight;
	private RelativeLayout cardLayout;
	private RelativeLayout closeButton;
	private Button startButton;
	private Button startAgainButton;
	private RelativeLayout resultHeader;
	private RelativeLayout appListLayout;
	private TextView headerText;
	private Button addMoreButton;
	private View topShadow;
	/**
	 * The root view's height, used as the off-screen starting Y of the app list. resetLayout puts
	 * the list back here.
	 */
	private int appListY;
	private Circle pingCircle;
	private Circle downloadCircle;
	private Circle uploadCircle;
	private CircularTextView pingLabel;
	private CircularTextView downloadLabel;
	private CircularTextView uploadLabel;
	private Circle animatedPingCircle;
	private Circle animatedDownloadCircle;
	private Circle animatedUploadCircle;
	private Meteor pingMeteor;
	private Meteor downloadMeteor;
	private Meteor uploadMeteor;
	private SmoothProgressBar progressBar;
	private AppListAdapter appAdapter;
	private MonsterDialog monsterDialog = null;
	private View monsterPoint = null;
	/**
	 * True while the card is hidden and the start button is shown. startSpeedTest slides the card
	 * in only when this is true; otherwise it plays animateResultsIn. closeResultsCard sets it
	 * back to true one second after the card leaves.
	 */
	private boolean firstRun = true;
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructs the
	 * fragment. Every delayed UI step and both progress runnables go through it.
	 */
	private Handler handler = new Handler();
	private RecyclerView appRecycler;
	private LinearLayout refreshLayout;
	private RatingThresholds ratingThresholds;
	private Rating currentRating;
	private int currentColor;
	private int poorColor;
	private TextView connectionText;
	private long testStartTime;
	private ValueAnimator latencyAnimator;
	private ObjectAnimator progressAnimator;
	private float bottomMargin;
	private ResultsReceiver resultsReceiver = null;
	private TestStartHost testHost = null;
	private DisplayMetrics displayMetrics = null;
	private float buttonRightMargin;
	/**
	 * True when index 0 of the adapter items is a placeholder. The click handler uses it to map an
	 * adapter position back to an app position.
	 */
	private boolean hasPlaceholder = false;
	/**
	 * Advances READY, STARTED, RUNNING_PING, RUNNING_DOWNLOAD, RUNNING_UPLOAD as each step begins.
	 * FINISHED is set from the runner's finished listener.
	 */
	private MainActivity.TestStatus testStatus = MainActivity.TestStatus.READY;

	/**
	 * Stores the section number in the arguments bundle under the key "object"; fragment arguments
	 * survive re-creation by the framework.
	 */
	public static SpeedtestFragment newInstance(final int sectionNumber) {
		Bundle args = new Bundle();
		args.putInt("object", sectionNumber);
		SpeedtestFragment fragment = new SpeedtestFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.log(TAG, "[map] SpeedtestFragment");
		// The host cast in the next statement throws ClassCastException when the context is not a
		// ResultsListenerHost.
		View rootView = inflater.inflate(
				R.layout.fragment_speedtest,
				container, false);

		((ResultsListenerHost) getContext()).register(this);

		initViews(rootView);

		return rootView;
	}

	/**
	 * Binds every view and wires the click listeners. Positioning that needs the card's size is
	 * deferred to the first layout pass. The method then builds the app list and picks up the
	 * optional host interfaces.
	 */
	private void initViews(final View rootView) {
		// Display metrics are read first because setupAppList sizes monsterPoint and the adapter
		// from widthPixels.
		displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager()
				.getDefaultDisplay()
				.getMetrics(displayMetrics);

		buttonRightMargin = getResources().getDimension(R.dimen.button_right_margin);
		bottomMargin = getContext().getResources().getDimension(R.dimen.margin_bottom);
		startButton = (Button) rootView.findViewById(R.id.btStartTest);
		// The dialog title and message are stored on the view's tag. showStartDialog attaches the
		// monster dialog to this button, in the same way showAppsDialog tags monsterPoint before
		// attaching to it.
		startButton.setTag(new MonsterDialogInfo(
				getString(R.string.monster_dialog_title_speedtest),
				getString(R.string.monster_dialog_message_speedtest)));
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Logger.log(TAG, "Start speedtest");
				startSpeedTest();
			}
		});
		// Restarts the test from the results header through the same entry point as the start
		// button, without logging a message.
		startAgainButton = (Button) rootView.findViewById(R.id.btStartTestAgain);
		startAgainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startSpeedTest();
			}
		});
		appRecycler = (RecyclerView) rootView.findViewById(R.id.recyclerView);
		headerText = (TextView) rootView.findViewById(R.id.tvHeader);
		connectionText = (TextView) rootView.findViewById(R.id.tvConnectionName);
		addMoreButton = (Button) rootView.findViewById(R.id.btAddMore);
		addMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Analytics.INSTANCE.trackEvent(
						"SpeedtestFragment",
						"Clicked add more text button",
						"", -1);
				// Request code 0. onActivityResult ignores the code and rebuilds the list for any
				// result coming back.
				SpeedtestFragment.this.startActivityForResult(
						new Intent(SpeedtestFragment.this.getContext(),
								AppChooserActivity.class), 0x0);
			}
		});
		pingCircle = (Circle) rootView.findViewById(R.id.circlePing);
		downloadCircle = (Circle) rootView.findViewById(R.id.circleDownload);
		uploadCircle = (Circle) rootView.findViewById(R.id.circleUpload);
		pingLabel = (CircularTextView) rootView.findViewById(R.id.labelPing);
		downloadLabel = (CircularTextView) rootView.findViewById(R.id.labelDownload);
		uploadLabel = (CircularTextView) rootView.findViewById(R.id.labelUpload);
		animatedPingCircle = (Circle) rootView.findViewById(R.id.animatedPingCircle);
		animatedDownloadCircle = (Circle) rootView.findViewById(R.id.animatedDownloadCircle);
		animatedUploadCircle = (Circle) rootView.findViewById(R.id.animatedUploadCircle);
		cardLayout = (RelativeLayout) rootView.findViewById(R.id.cardSpeedTest);
		closeButton = (RelativeLayout) rootView.findViewById(R.id.rlButtonCloseCard);
		// Stays disabled until startSpeedTest enables it. showResultsHeader and closeResultsCard
		// disable it again, so the close button only works while a test is running.
		closeButton.setEnabled(false);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				SpeedtestFragment.this.closeResultsCard();
			}
		});
		resultHeader = (RelativeLayout) rootView.findViewById(R.id.layoutResultHeader);
		appListLayout = (RelativeLayout) rootView.findViewById(R.id.rootAppListLayout);
		refreshLayout = (LinearLayout) rootView.findViewById(R.id.layoutRefreshTest);
		// The card's width and height are 0 until layout, so everything that depends on them waits
		// for this listener.
		cardLayout.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The listener removes itself first so the block runs only once. Otherwise
						// every later layout pass would push the card back off-screen and reset
						// the circles.
						cardLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						containerWidth = cardLayout.getWidth();
						containerHeight = cardLayout.getHeight();
						// Moves the card down by its own height so it starts out of view.
						// startSpeedTest animates translationY back to 0.
						cardLayout.setY(containerHeight);
						// Lifts the result header by the app list height passed through dpToPx.
						// resetLayout applies the same offset and showResultsHeader reverses it.
						resultHeader.setY(-DimensionUtils.dpToPx(
								SpeedtestFragment.this.getContext(),
								SpeedtestFragment.this.appListLayout.getHeight()));
						// Places the app list at the root view's bottom edge, which hides it until
						// showResultsHeader slides it up.
						appListY = rootView.getHeight();
						appListLayout.setY(appListY);
						// The delay is 0 if the welcome dialog was already shown and 2000 ms
						// otherwise. The bars therefore return after 1 s or 3 s.
						int delay = AppSettings.getInstance().isShown("pref_monster_dialog_welcome") ? 0 : 2000;
						setBarsVisible(false);
						resetCircles();
						handler.postDelayed(new Runnable() {
							public void run() {
								setBarsVisible(true);
							}
						}, delay + 1000);
					}
				});
		pingMeteor = (Meteor) rootView.findViewById(R.id.pingMeteor);
		downloadMeteor = (Meteor) rootView.findViewById(R.id.downloadMeteor);
		uploadMeteor = (Meteor) rootView.findViewById(R.id.uploadMeteor);
		progressBar = (SmoothProgressBar) rootView.findViewById(R.id.pbSpeedTest);
		topShadow = rootView.findViewById(R.id.vAppPerformanceTopShadow);
		monsterPoint = rootView.findViewById(R.id.pointMonster);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		layoutManager.scrollToPosition(0);
		appRecycler.setLayoutManager(layoutManager);
		// Tells the RecyclerView that item changes will not alter its own size, so it can skip
		// re-measuring when items change.
		appRecycler.setHasFixedSize(true);
		setupAppList();
		appRecycler.setItemAnimator(new DefaultItemAnimator());
		// These interfaces are optional. Each field stays null unless the host implements the
		// interface, and every caller checks for null.
		if (getContext() instanceof ResultsReceiver) {
			resultsReceiver = (ResultsReceiver) getContext();
		}
		if (getContext() instanceof TestStartHost) {
			testHost = (TestStartHost) getContext();
		}
		poorColor = ContextCompat.getColor(getContext(), R.color.speed_color_poor);
		// Thresholds are loaded once per view creation. setMaxValues and every ratingFor call
		// below read them.
		ratingThresholds = PerformanceConfig.getThresholds(getContext());
		setBottomBarVisible(AppSettings.getInstance().isBottomBarEnabled());
	}

	/**
	 * Builds a new item list and a new adapter on each call, replacing the old ones. It is called
	 * from initViews and again after the app chooser returns.
	 */
	private void setupAppList() {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) monsterPoint.getLayoutParams();
		// Makes monsterPoint three of three-and-a-half screen widths. For example, 1080 px gives
		// (1080 / 3.5) * 3 = 925.7, which is truncated to 925.
		layoutParams.width = (int) ((displayMetrics.widthPixels / 3.5f) * 3);
		monsterPoint.setLayoutParams(layoutParams);
		final List<Object> items = new ArrayList<Object>();
		for (AppPerformance app : PerformanceConfig.getSelectedApps(getContext())) {
			items.add(app);
		}
		hasPlaceholder = false;
		// with fewer than six apps the first slot holds a placeholder item
		if (items.size() < 6) {
			// Inserting at index 0 shifts every app by one. For example, 4 apps become 5 items and
			// app i sits at index i + 1. With six or more apps there is no placeholder.
			items.add(0, new Object());
			hasPlaceholder = true;
		}

		appAdapter = new AppListAdapter(items,
				R.layout.fragement_speedtest_app_row,
				getContext(), displayMetrics.widthPixels);
		appRecycler.setAdapter(appAdapter);

		appAdapter.setOnItemClickListener(new AppListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(final View iconView,
			                        final View nameView,
			                        int position) {
				// app details are only available for the latest stored test
				if (lastResultId != SpeedDatabase.getInstance().maxId()) {
					// lastResultId is -1 until onTestFinished stores a result, so details are
					// offered only when the newest stored row came from a test run here.
					Snackbar.make(monsterPoint,
							R.string.no_speed_test_results_in_history, Snackbar.LENGTH_LONG).show();
				} else {
					// The placeholder occupies index 0. The position is shifted down so it matches
					// the app order passed to the detail screen; item stays the index in items.
					int item = position;
					// Example: with a placeholder, tapping position 2 sends extra 1 and reads
					// items[2], the second app. Tapping the placeholder gives -1. The guard below
					// then skips the analytics event, but the detail screen still starts with -1.
					if (hasPlaceholder) {
						position--;
					}
					Intent intent = new Intent(SpeedtestFragment.this.getContext(), AppPerformanceActivity.class);
					intent.putExtra("extra_item_nr", position);
					if (position >= 0 && item < items.size()
							&& items.get(item) instanceof AppPerformance) {
						Analytics.INSTANCE.trackEvent(
								"SpeedtestFragment", "Clicked to view performance",
								((AppPerformance) items.get(item)).getName(),
								position);
					}
					// Shared-element transitions need API 21. The transition names include the
					// position so the icon and name of each row are distinct.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						iconView.setTransitionName("Icon_" + position);
						nameView.setTransitionName("Name_" + position);
						Pair<View, String> icon =
								Pair.create(iconView, iconView.getTransitionName());
						Pair<View, String> name =
								Pair.create(nameView, nameView.getTransitionName());

						ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
								SpeedtestFragment.this.getActivity(), icon, name);

						SpeedtestFragment.this.startActivity(intent, options.toBundle());
					} else {
						SpeedtestFragment.this.startActivity(intent);
					}
				}
			}
		});
		// The plus row inside the list opens the same chooser as the header's add-more button,
		// with the same request code.
		appAdapter.setOnAddMoreListener(new AppListAdapter.OnAddMoreListener() {
			@Override
			public void onAddMore() {
				Analytics.INSTANCE.trackEvent(
						"SpeedtestFragment",
						"Clicked add more + button in list",
						"", -1);
				SpeedtestFragment.this.startActivityForResult(
						new Intent(SpeedtestFragment.this.getContext(),
								AppChooserActivity.class), 0x0);
			}
		});
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The list is rebuilt first so that the refresh state below is applied to the new adapter,
		// not the replaced one.
		setupAppList();
		// RESULT_FIRST_USER from the chooser, or a refresh state that was already visible, keeps
		// the refresh prompt shown. Rebuilding the list alone would otherwise hide it.
		if (resultCode == Activity.RESULT_FIRST_USER
				|| refreshLayout.getVisibility() == View.VISIBLE) {
			refreshLayout.setVisibility(View.VISIBLE);
			appAdapter.showRefreshState();
			appAdapter.updateRefreshState();
		} else {
			appAdapter.hideRefreshState();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stops the running test, ends the progress feedback and resets the layout. It then slides the
	 * card back down over 400 ms. Only after one second do the start button and bars return, so
	 * they appear once the card has left.
	 */
	private void closeResultsCard() {
		// Stops the test through the static SpeedTest call, which needs no runner instance.
		SpeedTest.stop();
		fadeTo(uploadMeteor, 0f);
		progressBar.setAlpha(0f);
		// Removes the self-reposting poller. Without this, it would keep polling the stale stage
		// after the card closes.
		handler.removeCallbacks(progressUpdater);
		if (progressAnimator != null && progressAnimator.isRunning()) {
			// end() jumps the progress animator to its final value instead of leaving the bar
			// partly filled.
			progressAnimator.end();
		}

		resetLayout();
		startAgainButton.setEnabled(true);
		cardLayout.animate()
				.translationY(containerHeight)
				.setDuration(400).start();
		resetCircles();
		handler.postDelayed(new Runnable() {
			public void run() {
				firstRun = true;
				startButton.setVisibility(View.VISIBLE);
				setBarsVisible(true);
				MonsterManager monsterManager = MonsterManager.getInstance();
				if (monsterManager != null) {
					monsterManager.hideMonster();
				}
			}
		}, 1000);
		closeButton.setAlpha(0f);
		closeButton.setEnabled(false);
		setActionBarTitle(getString(R.string.app_name));
	}

	/**
	 * Does nothing until the fragment is attached. It offsets the three decorative circles by
	 * DimensionUtils offsets, animates each to the card's center, and centers the start button.
	 * For example, a 1000×800 card and a 200×100 button give x = 400 and y = 350.
	 */
	private void resetCircles() {
		if (isUiReady()) {
			animatedPingCircle.setAlpha(1f);
			animatedPingCircle.setTranslationX(-DimensionUtils.getOffsetX());
			animatedPingCircle.setTranslationY(-DimensionUtils.getOffsetY());
			animatedDownloadCircle.setAlpha(1f);
			animatedDownloadCircle.setTranslationX(-DimensionUtils.getOffsetX());
			animatedDownloadCircle.setTranslationY(DimensionUtils.getOffsetY());
			animatedUploadCircle.setAlpha(1f);
			animatedUploadCircle.setTranslationX(-DimensionUtils.getOffsetX());
			startButton.setX(containerWidth / 2 - startButton.getWidth() / 2);
			startButton.setY(containerHeight / 2 - startButton.getHeight() / 2);
			animateToCenter(animatedPingCircle);
			animateToCenter(animatedDownloadCircle);
			animateToCenter(animatedUploadCircle);
		}
	}

	/**
	 * The target is the card center minus half the circle's size. Following the (delay, duration)
	 * order that moveCircleUp uses, the move waits 500 ms and then runs for 500 ms.
	 */
	private void animateToCenter(Circle circle) {
		ViewMoveAnimator animator = new ViewMoveAnimator(getContext());
		animator.move(circle,
				containerWidth / 2 - circle.getWidth() / 2,
				containerHeight / 2 - circle.getHeight() / 2,
				500, 500);
	}

	@Override
	public void onDestroyView() {
		// A non-null currentResult means a test ran in this view. The adapter is given the newest
		// stored row before the view goes.
		if (currentResult != null) {
			appAdapter.setLatestResult(SpeedDatabase.getInstance().getLatest());
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// The progress updater reposts itself, so it is removed when the fragment goes.
		handler.removeCallbacks(progressUpdater);
		super.onDestroy();
	}

	private boolean hasPermissions() {
		return true;
	}

	private void showNoPermissionsDialog() {
		new AlertDialog.Builder(getContext(), 0)
				.setTitle("No permissions!")
				.setMessage("Grant permissions to run the test")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
					}
				}).create().show();
	}

	/**
	 * Returns "" when the connectivity service is unavailable, "NONE" when there is no active
	 * network, and otherwise the platform type name, such as "WIFI" or "MOBILE". The value is used
	 * only as the analytics label.
	 */
	private String getNetworkTypeName() {
		ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return "";
		}
		NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
		return activeNetworkInfo == null ? "NONE" : activeNetworkInfo.getTypeName();
	}

	private void startTest() {
		testStatus = MainActivity.TestStatus.STARTED;
		Analytics.INSTANCE.trackEvent(
				"SpeedtestFragment", "Run Speedtest",
				getNetworkTypeName(), -1);
		MeasurementRequest params = new MeasurementRequest("manual",
				MeasurementManager.MeasurementType.SPEED, null, true);

		// The same start time is kept in testStartTime and stamped on the request.
		testStartTime = System.currentTimeMillis();
		params.setTimestamp(testStartTime);

		params.setStageListener(new SpeedTestStageListener() {
			@Override
			public void onStageChanged(final SpeedTestResult result, final SpeedTest.Stage stage) {
				// Stage callbacks can arrive off the main thread, so the work is posted to the UI
				// thread. Once the fragment is detached, getActivity() returns null and the stage
				// is dropped.
				FragmentActivity activity = SpeedtestFragment.this.getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// stuff that updates ui
									if (isUiReady()) {
										// isUiReady is checked again on the UI thread, because the
										// fragment may be removed between posting and running.
										SpeedtestFragment.this.onStageChanged(result, stage);
									}
								}
							});
				}
			}
		});
		measurementRunner = new SpeedTestRunner();
		// FINISHED is recorded even when the UI is gone. onTestFinished then does its own
		// readiness check before touching views or the database.
		measurementRunner.setFinishedListener(new SpeedTestFinishedListener() {
			@Override
			public void onFinished() {
				SpeedtestFragment.this.testStatus = MainActivity.TestStatus.FINISHED;
				SpeedtestFragment.this.onTestFinished();
			}
		});
		// Both listeners are attached to the request and runner before start, so they are in place
		// for the first callback.
		measurementRunner.start(params);
		if (testHost != null) {
			testHost.onTestStarted();
		}
	}

	private void setActionBarTitle(String title) {
		// The host activity must be an AppCompatActivity for this cast. A host without a support
		// action bar simply gets no title.
		ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (bar != null) {
			bar.setTitle(title);
		}
	}

	/**
	 * The circle scales follow the AWESOME thresholds. Latency gets ten times the awesome maximum.
	 * Download and upload get the awesome minimum divided by 1000, which matches the /1000f
	 * applied in animateValue. For example, a minimum of 20000 gives a scale of 20, and a reading
	 * of 15000 shows as 15. Meteors use a maximum of 1, matching resetMeteor's value of 1.
	 */
	private void setMaxValues() {
		if (isUiReady()) {
			int latencyThreshold = (int) ratingThresholds.getThreshold(Rating.AWESOME).getMaxLatency();
			pingMeteor.setMaxValue(1);
			pingCircle.setMaxValue(10 * latencyThreshold);
			int downloadThreshold = (int) (ratingThresholds.getThreshold(Rating.AWESOME).getMinDownload() / 1000);
			downloadMeteor.setMaxValue(1);
			downloadCircle.setMaxValue(downloadThreshold);
			int uploadThreshold = (int) (ratingThresholds.getThreshold(Rating.AWESOME).getMinUpload() / 1000);
			uploadMeteor.setMaxValue(1);
			uploadCircle.setMaxValue(uploadThreshold);
		}
	}

	/**
	 * Reveals the ping circle and label and flies the ping meteor 30 dp right. The progress bar is
	 * made indeterminate and tinted the poor color, and the latency animation takes over the ping
	 * readout.
	 */
	private void startPing() {
		if (isUiReady()) {
			testStatus = MainActivity.TestStatus.RUNNING_PING;
			setActionBarTitle(getString(R.string.testing_ping));

			pingCircle.setAlpha(1f);
			pingLabel.setAlpha(1f);
			pingMeteor.start();
			fadeTo(pingMeteor, 1f, 300);
			pingMeteor
					.animate()
					.translationX(DimensionUtils.dpToPx(getContext(), 30))
					.setDuration(900)
					.setInterpolator(new DecelerateInterpolator())
					.start();
			progressBar.setAlpha(1f);
			progressBar.setColor(poorColor);
			progressBar.setProgress(0);
			progressBar.setIndeterminate(true);
			progressBar.setProgress(2000);
			startLatencyAnimation();
		}
	}

	/**
	 * Has no readiness check of its own; onStageChanged calls it only after isUiReady passed on
	 * the UI thread.
	 */
	private void startDownload() {
		testStatus = MainActivity.TestStatus.RUNNING_DOWNLOAD;
		pingMeteor.stop();
		downloadMeteor.start();
		// The latency animator is cancelled so its remaining frames stop overwriting the ping
		// circle once download begins.
		if (latencyAnimator != null && latencyAnimator.isRunning()) {
			latencyAnimator.cancel();
		}
		if (progressAnimator != null && progressAnimator.isRunning()) {
			progressAnimator.cancel();
		}
		// Moves the ping circle's center to four fifths of the width. For example, width 1000 and
		// circle width 100 give 1000 - 200 - 50 = 750.
		pingCircle.animate().x(containerWidth - containerWidth / 5 - pingCircle.getWidth() / 2)
				.setDuration(500).start();
		pingLabel.animate().x(containerWidth - containerWidth / 5 - pingLabel.getWidth() / 2)
				.setDuration(500).start();
		setActionBarTitle(getString(R.string.testing_download));
		// Starts the roughly once-per-second poller. It reposts itself until showResults,
		// closeResultsCard or onDestroy removes it.
		handler.post(progressUpdater);
		fadeTo(pingMeteor, 0f);
		fadeTo(downloadMeteor, 1f, 300);
		downloadMeteor.animate()
				.translationY(-50)
				.setDuration(900)
				.setInterpolator(new DecelerateInterpolator())
				.start();
		fadeTo(downloadCircle, 1f, 300);
		fadeTo(downloadLabel, 1f, 300);
		// Switches the bar to determinate from 0 so progressStarter can fill it again for this
		// phase.
		progressBar.setIndeterminate(false);
		progressBar.setProgress(0);
		progressBar.setColor(poorColor);
		startProgressAnimation();
	}

	private void startUpload() {
		testStatus = MainActivity.TestStatus.RUNNING_UPLOAD;
		downloadMeteor.stop();
		uploadMeteor.start();
		setActionBarTitle(getString(R.string.testing_upload));
		fadeTo(downloadMeteor, 0f);
		fadeTo(uploadMeteor, 1f, 300);
		uploadMeteor.animate()
				.translationY(0)
				.setDuration(900)
				.setInterpolator(new DecelerateInterpolator())
				.start();
		// Moves the finished download circle's center to one fifth of the width. For example,
		// width 1000 and circle width 100 give 200 - 50 = 150.
		downloadCircle.animate()
				.x(containerWidth / 5 - downloadCircle.getWidth() / 2)
				.setDuration(500).start();
		downloadLabel
				.animate()
				.x(containerWidth / 5 - downloadLabel.getWidth() / 2)
				.setDuration(500)
				.start();
		fadeTo(uploadCircle, 1f, 300);
		fadeTo(uploadLabel, 1f, 300);
		// The download-phase animator is cancelled so that the new one starts from progress 0
		// rather than continuing the old run.
		if (progressAnimator != null && progressAnimator.isRunning()) {
			progressAnimator.cancel();
		}
		progressBar.setColor(poorColor);
		progressBar.setIndeterminate(false);
		progressBar.setProgress(0);
		startProgressAnimation();
	}

	/**
	 * Stores the runner's result, records its id in lastResultId and reads the latest row back for
	 * the adapter and the host. The connection label is updated only when a ResultsReceiver is
	 * present and a row exists.
	 */
	private void onTestFinished() {
		if (isUiReady()) {
			SpeedDatabase db = SpeedDatabase.getInstance();
			lastResultId = db.insert(measurementRunner.getResult());
			TestResult latest = db.getLatest();

			appAdapter.hideRefreshState();
			appAdapter.setLatestResult(latest);
			uploadMeteor.stop();
			if (resultsReceiver != null) {
				resultsReceiver.onResultsReceived(latest);
				if (latest != null) {
					String connname;
					// Connection type 1 gets the Wi-Fi string plus ": " as a prefix. Type 0 and
					// any other value show the display name alone. For example, type 1 with the
					// name "Home" shows the Wi-Fi string followed by ": Home".
					switch (latest.getConnectionType()) {
						case 0:
							connname = "";
							break;
						case 1:
							connname =
									getString(R.string.connection_wifi)
											+ ": ";
							break;
						default:
							connname = "";
							break;
					}
					connname += latest.getDisplayName();
					connectionText.setText(connname);
				}
			}
		}
	}

	/**
	 * Stores the result and stage for the poller and the latency animator, then reacts to the
	 * stage. DL_PREPARING without an error starts the download view. UL_STARTED without an error
	 * starts the upload view. JUST_COMPLETED shows the final upload value and the results. An
	 * error in a stage only fades that phase's meteor, and upload-preparation errors also show a
	 * toast.
	 */
	private void onStageChanged(final SpeedTestResult result, SpeedTest.Stage stage) {
		currentResult = result;
		currentStage = stage;
		switch (stage) {
			case NOT_STARTED:
				Logger.log(TAG, "[speed] NOT_STARTED");
				break;
			case PRE_TEST_RUNNING:
				Logger.log(TAG, "[speed] PRE_TEST_RUNNING");
				break;
			case PING_RUNNING:
				Logger.log(TAG, "[speed] PING_RUNNING");
				if (stage.hasError()) {
					Logger.logError(TAG, "Error in ping");
					fadeTo(pingMeteor, 0f);
				}
				break;
			case DL_PREPARING:
				Logger.log(TAG, "[speed] DL_PREPARING");
				// At DL_PREPARING the ping is over, so the real latency replaces whatever sampled
				// value the animator last showed.
				updateLatency(currentResult.getLatency());
				if (stage.hasError()) {
					fadeTo(downloadMeteor, 0f);
				}
				if (!stage.hasError()) {
					startDownload();
				}
				break;
			case DL_STARTED:
				Logger.log(TAG, "[speed] DL_STARTED");
				updateLatency(currentResult.getLatency());
				break;
			case DL_RUNNING:
				Logger.log(TAG, "[speed] DL_RUNNING");
				if (stage.hasError()) {
					fadeTo(downloadMeteor, 0f);
				}
				break;
			case UL_PREPARING:
				Logger.log(TAG, "[speed] UL_PREPARING");
				// At UL_PREPARING the download is complete, so one final download update is
				// applied before upload begins.
				updateDownloadProgress();
				if (stage.hasError()) {
					Toast.makeText(getContext(), R.string.upload_failed,
							Toast.LENGTH_SHORT)
							.show();
					fadeTo(uploadMeteor, 0f);
				}
				break;
			case UL_STARTED:
				Logger.log(TAG, "[speed] UL_STARTED");
				if (stage.hasError()) {
					fadeTo(uploadMeteor, 0f);
				} else {
					startUpload();
				}
				break;
			case UL_RUNNING:
				Logger.log(TAG, "[speed] UL_RUNNING");
				break;
			case JUST_COMPLETED:
				Logger.log(TAG, "[speed] JUST_COMPLETED");
				// The final upload value is applied before showResults, because showResults
				// removes the poller that would otherwise have applied it.
				updateUploadProgress();
				showResults();
				break;
			case ALREADY_COMPLETED:
				Logger.log(TAG, "[speed] ALREADY_COMPLETED");
				break;
			default:
				break;
		}
	}

	/**
	 * Short fade: 100 ms with no delay.
	 */
	private void fadeTo(View view, float alpha) {
		fadeTo(view, alpha, 100);
	}

	private void fadeTo(View view, float alpha, int duration) {
		fadeTo(view, alpha, duration, 0);
	}

	/**
	 * The view's ViewPropertyAnimator is reused between calls and keeps earlier settings. The
	 * start delay is always set explicitly so a delay from an earlier call does not carry over.
	 */
	private void fadeTo(final View view, final float alpha, final int duration, final int startDelay) {
		view.animate()
				.alpha(alpha)
				.setDuration(duration)
				.setStartDelay(startDelay)
				.start();
	}

	/**
	 * Debounced: any pending start is removed before posting, so several calls within 50 ms create
	 * only one progress animator.
	 */
	private void startProgressAnimation() {
		if (isUiReady()) {
			handler.removeCallbacks(progressStarter);
			handler.postDelayed(progressStarter, 50);
		}
	}

	/**
	 * Computes the download speed if the result does not have it yet. Negative values are clamped
	 * to 0, the circle shows the value divided by 1000, and the raw value is rated to choose one
	 * color for the circle, meteor and bar. For example, -5 shows as 0 and 12345 shows as 12.345.
	 * Exceptions are logged so progressUpdater still reaches its repost after this call.
	 */
	private void updateDownloadProgress() {
		if (isUiReady()) {
			if (!currentResult.isDownloadReady()) {
				currentResult.computeDownload();
				Logger.log(TAG, "speed: "
						+ currentResult.getDownloadSpeed());
			}
			try {
				long download = currentResult.getDownloadSpeed();
				Logger.log(TAG, "[speed] download: " + download);
				download = download < 0 ? 0 : download;
				downloadCircle.animateValue(download / 1000f);
				currentRating = ratingThresholds.ratingFor(download, Threshold.Metric.DOWNLOAD);
				currentColor = ContextCompat.getColor(getContext(), currentRating.getColorResId());
				downloadCircle.animateColor(currentColor);
				downloadLabel.setPerformance(ratingThresholds.ratingFor(download, Threshold.Metric.DOWNLOAD));
				downloadMeteor.animateColor(currentColor);
				progressBar.setColorChangeAnimationDuration(900);
				progressBar.animateColor(currentColor);
			} catch (Exception e) {
				Logger.log(TAG, e);
			}
		}
	}

	/**
	 * Works the same way as updateDownloadProgress, but only Resources.NotFoundException and
	 * NullPointerException are caught and logged.
	 */
	private void updateUploadProgress() {
		if (isUiReady()) {
			if (!currentResult.isUploadReady()) {
				currentResult.computeUpload();
			}
			try {
				long upload = currentResult.getUploadSpeed();

				Logger.log(TAG, "[speed] upload: " + upload);
				upload = upload < 0 ? 0 : upload;
				uploadCircle.animateValue(upload / 1000f);
				currentRating = ratingThresholds.ratingFor(upload, Threshold.Metric.UPLOAD);
				currentColor = ContextCompat.getColor(getContext(), currentRating.getColorResId());
				uploadCircle.animateColor(currentColor);
				uploadLabel.setPerformance(ratingThresholds.ratingFor(upload, Threshold.Metric.UPLOAD));
				uploadMeteor.animateColor(currentColor);
				progressBar.setColorChangeAnimationDuration(900);
				progressBar.animateColor(currentColor);
			} catch (Resources.NotFoundException e) {
				Logger.log(TAG, e);
			} catch (NullPointerException e) {
				Logger.log(TAG, e);
			}
		}
	}

	/**
	 * Uses 30 ms color transitions so the circle, meteor and bar keep up with the fast sampled
	 * values during the ping animation.
	 */
	private void updateLatency(int latency) {
		if (isUiReady()) {
			try {
				pingCircle.animateValue(latency);
				pingCircle.setColorChangeAnimationTime(30);
				currentRating = ratingThresholds.ratingFor(latency, Threshold.Metric.LATENCY);
				currentColor = ContextCompat.getColor(getContext(), currentRating.getColorResId());
				pingCircle.animateColor(currentColor);
				pingLabel.setPerformance(ratingThresholds.ratingFor(latency, Threshold.Metric.LATENCY));
				pingMeteor.setColorAnimationTime(30);
				pingMeteor.animateColor(currentColor);
				progressBar.setColorChangeAnimationDuration(30);
				// During ping the bar is indeterminate, so the indeterminate drawable is tinted
				// instead of the progress color.
				progressBar.getIndeterminateDrawable()
						.setColorFilter(currentColor,
								PorterDuff.Mode.SRC_ATOP);
			} catch (Resources.NotFoundException e) {
				Logger.log(TAG, e);
			} catch (NullPointerException e) {
				Logger.log(TAG, e);
			}
		}
	}

	/**
	 * Ends every running animation and progress path, shows the results header and brings the bars
	 * back. startAgainButton is enabled again so another test can be started from the header.
	 */
	private void showResults() {
		setActionBarTitle(getString(R.string.speed_test_results));
		fadeTo(uploadMeteor, 0f);
		progressBar.setAlpha(0f);
		startAgainButton.setEnabled(true);
		handler.removeCallbacks(progressUpdater);
		if (progressAnimator != null && progressAnimator.isRunning()) {
			progressAnimator.end();
		}
		pingMeteor.stop();
		downloadMeteor.stop();
		uploadMeteor.stop();
		showResultsHeader();
		setBarsVisible(true);
		MonsterManager monsterManager = MonsterManager.getInstance();
		if (monsterManager != null) {
			monsterManager.hideMonster();
		}
	}

	/**
	 * Plays when a test starts again while results are showing. Circles, list and refresh row
	 * slide right by the card width while the header items fade out. Assuming animateMove takes
	 * delay then duration, ping runs at 20 ms for 100 ms, upload at 120 ms for 200 ms, and
	 * download at 220 ms for 300 ms. The list also ends by 520 ms, before the delayed startTest
	 * resets the layout at 800 ms.
	 */
	private void animateResultsIn() {
		ViewMoveAnimator animator = new ViewMoveAnimator(getContext());
		AccelerateDecelerateInterpolator accelerate = new AccelerateDecelerateInterpolator();
		DecelerateInterpolator decelerate = new DecelerateInterpolator();
		int headerDistance = containerWidth;
		int duration = 100;
		int delay = 20;
		int headerTime = 200;
		int headerDuration = 360;
		int headerDelay = delay;
		animator.animateMove(pingCircle,
				headerDistance, pingCircle.getY(),
				delay, duration, null, accelerate);
		animator.animateMove(uploadCircle,
				headerDistance + uploadCircle.getX(), uploadCircle.getY(),
				delay + headerTime / 2, headerTime, null, accelerate);
		animator.animateMove(downloadCircle,
				headerDistance - 10, downloadCircle.getY(),
				delay + 2 * (headerTime / 2), 300, null, decelerate);
		animator.animateMove(appRecycler,
				headerDistance + appRecycler.getX(), appRecycler.getY(),
				delay, duration * 5, null, accelerate);
		animator.animateMove(refreshLayout,
				headerDistance + refreshLayout.getX(), refreshLayout.getY(),
				delay, duration * 5, null, accelerate);
		animator.animateMove(headerText,
				150, headerText.getY(),
				headerDelay, headerDuration, null, decelerate);
		animator.animateMove(addMoreButton,
				containerWidth - addMoreButton.getWidth() / 2, addMoreButton.getY(),
				headerDelay, headerDuration, null, decelerate);
		animator.animateMove(connectionText,
				150, connectionText.getY(),
				headerDelay, headerDuration, null, decelerate);
		animator.animateMove(startAgainButton,
				containerWidth - startAgainButton.getWidth() / 2, startAgainButton.getY(),
				headerDelay, headerDuration, null, decelerate);
		fadeTo(headerText, 0f, headerDuration, headerDelay);
		fadeTo(addMoreButton, 0f, headerDuration, headerDelay);
		fadeTo(topShadow, 0f, headerDuration, headerDelay);
		fadeTo(connectionText, 0f, headerDuration, headerDelay);
		fadeTo(startAgainButton, 0f, headerDuration, headerDelay);
		// The list is dimmed to 0.2 rather than hidden. onMonsterClicked and showMonsterTips treat
		// anything other than alpha 1 as "list not on show".
		fadeTo(appRecycler, 0.2f, duration * 5, headerDelay);
	}

	/**
	 * ofInt with one value takes the bar's current progress as the start. After a reset to 0, the
	 * bar fills to 1000 linearly over 10 s, which is 100 per second.
	 */
	private final Runnable progressStarter = new Runnable() {
		@Override
		public void run() {
			progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 1000);
			progressAnimator.setDuration(10000);
			progressAnimator.setInterpolator(new LinearInterpolator());
			progressAnimator.start();
		}
	};

	/**
	 * Polls about every 1034 ms, updating download during DL_RUNNING and upload during UL_RUNNING
	 * only. It reposts itself in every stage, so only removeCallbacks stops it.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			switch (currentStage) {
				case DL_RUNNING:
					updateDownloadProgress();
					break;
				case UL_RUNNING:
					updateUploadProgress();
					break;
				default:
					// do nothing
			}
			handler.postDelayed(progressUpdater, 1034);
		}
	};

	/**
	 * Public entry point used by both start buttons. The monster appears after 400 ms. The
	 * measurement itself waits 800 ms so the card slide or the results-out animation can finish
	 * first.
	 */
	public void startSpeedTest() {
		if (hasPermissions()) {
			final MonsterManager monsterManager = MonsterManager.getInstance();
			if (monsterManager != null) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						monsterManager.showMonster();
					}
				}, 400);
			}
			setBarsVisible(false);
			startAgainButton.setEnabled(false);
			// The close button stops the test that starts here.
			closeButton.setAlpha(1f);
			// Re-enabling the close button here pairs with its disabling in showResultsHeader and
			// closeResultsCard.
			closeButton.setEnabled(true);

			int animationLength = 800;
			// On the first run the start button and decorative circles are hidden and the card
			// slides up. Later runs start from the results header instead.
			if (firstRun) {
				firstRun = false;
				startButton.setVisibility(View.GONE);
				animatedPingCircle.setAlpha(0f);
				animatedDownloadCircle.setAlpha(0f);
				animatedUploadCircle.setAlpha(0f);

				cardLayout.setVisibility(View.VISIBLE);
				cardLayout.animate()
						.translationY(0)
						.setDuration(animationLength)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(
									final Animator animation) {
								super.onAnimationEnd(animation);
							}
						})
						.start();
			} else {
				animateResultsIn();
			}
			// Order matters here. startTest begins measuring. setMaxValues sets the scales before
			// any value is animated. resetLayout returns every moved view to its start position
			// before startPing reveals the ping view.
			handler.postDelayed(new Runnable() {
				public void run() {
					startTest();
					setMaxValues();
					resetLayout();
					startPing();
				}
			}, animationLength);

		} else {
			showNoPermissionsDialog();
		}
	}

	/**
	 * Keeps the circle's X and moves its Y to the result header's height over 300 ms after the
	 * given delay.
	 */
	private void moveCircleUp(Circle circle, int delay) {
		ViewMoveAnimator animator = new ViewMoveAnimator(getContext());
		int duration = 300;
		animator.move(circle, circle.getX(),
				resultHeader.getHeight(), delay, duration);
	}

	/**
	 * Staggers the circles by 0, 200 and 400 ms (300 * 2 / 3 and 300 * 4 / 3). After 300 ms, the
	 * app list slides up by its own height and fades in while the result header moves down by the
	 * same dp-converted offset it was lifted by.
	 */
	private void showResultsHeader() {
		progressBar.setVisibility(View.GONE);
		int duration = 300;
		moveCircleUp(pingCircle, 0);
		moveCircleUp(uploadCircle, duration * 2 / 3);
		moveCircleUp(downloadCircle, duration * 4 / 3);

		appListLayout.animate()
				.alpha(1f)
				.translationYBy(-appListLayout.getHeight())
				.setDuration(duration)
				.setStartDelay(duration)
				.start();
		fadeTo(pingLabel, 0f, 50);
		fadeTo(downloadLabel, 0f, 50);
		fadeTo(uploadLabel, 0f, 50);

		resultHeader.animate()
				.translationYBy(DimensionUtils.dpToPx(
						getContext(), appListLayout.getHeight()))
				.setDuration(duration)
				.setStartDelay(duration)
				.start();
		closeButton.setAlpha(0f);
		closeButton.setEnabled(false);
	}

	/**
	 * Zeroes, hides and recolors a circle and its label, then places the circle above the label at
	 * the bottom. For example, card 800, circle 100, label 40 and bottomMargin 16 give 800 - 100 -
	 * 40 - 24 = 636. Only the label's X is centered; its Y is left as it was.
	 */
	private void resetCircle(Circle circle,
	                         CircularTextView label) {
		circle.setValue(0);
		circle.setAlpha(0f);
		circle.setX(containerWidth / 2 - circle.getWidth() / 2);
		circle.setY(containerHeight - circle.getHeight() - label.getHeight()
				- bottomMargin * 1.5f);
		circle.setColor(poorColor);
		label.setAlpha(0f);
		label.setX(containerWidth / 2 - label.getWidth() / 2);
		label.setPerformance(Rating.POOR);
	}

	/**
	 * Hides the meteor, sets it to the poor color and value 1, then stops and starts it so its
	 * animation restarts from the beginning.
	 */
	private void resetMeteor(Meteor meteor) {
		meteor.setAlpha(0f);
		meteor.setColor(poorColor);
		meteor.setGradientColor(poorColor);
		meteor.setValue(1);
		meteor.stop();
		meteor.start();
	}

	/**
	 * Undoes every position, alpha and visibility change made by animateResultsIn and
	 * showResultsHeader, and places the three meteors at their entry points. It does nothing once
	 * the fragment is detached.
	 */
	private void resetLayout() {
		if (isUiReady()) {
			setActionBarTitle(getString(R.string.app_name));
			resetCircle(pingCircle, pingLabel);
			resetCircle(downloadCircle, downloadLabel);
			resetCircle(uploadCircle, uploadLabel);
			resetMeteor(pingMeteor);
			// The ping meteor waits at the right edge, a third of the way down, and startPing
			// moves it in. The download meteor waits 300 px above the top and the upload meteor at
			// the bottom.
			pingMeteor.setX(containerWidth);
			pingMeteor.setY(containerHeight / 3);
			resetMeteor(downloadMeteor);
			downloadMeteor.setY(-300f);
			resetMeteor(uploadMeteor);
			uploadMeteor.setY(containerHeight - uploadMeteor.getHeight());
			progressBar.setProgress(0);
			progressBar.setAlpha(0f);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setColor(poorColor);
			resultHeader.setY(-DimensionUtils.dpToPx(
					getContext(), appListLayout.getHeight()));
			connectionText.setX(DimensionUtils.dpToPx(
					getContext(), 20));
			connectionText.setAlpha(1f);
			// The buttons return to the negative right-margin offset; the other header views
			// return to 20 dp from the left.
			startAgainButton.setTranslationX(-buttonRightMargin);
			startAgainButton.setAlpha(1f);
			startAgainButton.setEnabled(true);
			appListLayout.setY(appListY);
			appRecycler.setAlpha(1f);
			appRecycler.setTranslationX(0);
			refreshLayout.setVisibility(View.GONE);
			refreshLayout.setTranslationX(0);
			topShadow.setAlpha(1f);
			headerText.setX(DimensionUtils.dpToPx(
					getContext(), 20));
			headerText.setAlpha(1f);
			addMoreButton.setTranslationX(-buttonRightMargin);
			addMoreButton.setAlpha(1f);
		}
	}

	/**
	 * Steps through the integers 1 to 30 over 2800 ms, about one new value every 93 ms. Each new
	 * value either shows the next value from the sampler or, before the latency has been sampled
	 * and always on the last value 30, computes the real latency, records it in the sampler and
	 * shows it.
	 */
	private void startLatencyAnimation() {
		if (isUiReady()) {
			latencyAnimator = ValueAnimator.ofInt(1, 30);
			final DimensionUtils.Sampler sampler =
					new DimensionUtils.Sampler(0.1f, 0.1f);
			latencyAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				int value = -1;
				int latency = -1;
				long sample = -1;

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					value = (Integer) animation.getAnimatedValue();
					if (value != lastLatency) {
						lastLatency = value;
						// currentResult is null until the first stage callback arrives, so frames
						// before that are skipped.
						if (currentResult != null) {
							if (currentResult.isLatencySampled() && value != 30) {
								sample = sampler.next();
								updateLatency((int) sample);
							} else {
								currentResult.computeLatency();
								latency = currentResult.getLatency();
								sampler.record(latency);
								updateLatency(latency);
							}
						}
					}
				}
			});
			latencyAnimator.setDuration(2800);
			latencyAnimator.setInterpolator(new LinearInterpolator());
			latencyAnimator.start();
		}
	}

	/**
	 * Chooses the dialog from the screen state. If the start button is visible, it shows the start
	 * dialog without a Skip button. If the list is fully opaque, it shows the apps dialog.
	 * Otherwise it sets the shared dialog's primary button to dismiss it.
	 */
	public void onMonsterClicked() {
		if (startButton.getVisibility() == View.VISIBLE) {
			Analytics.INSTANCE.trackEvent(
					"SpeedtestFragment", "Clicked monster",
					"Show test start dialog", -1);
			showStartDialog(true);
		} else if (appRecycler != null && appRecycler.getAlpha() == 1f) {
			Analytics.INSTANCE.trackEvent(
					"SpeedtestFragment", "Clicked monster",
					"Show apps dialog", -1);
			showAppsDialog();
		} else {
			Analytics.INSTANCE.trackEvent(
					"SpeedtestFragment", "Clicked monster",
					"Show general info dialog", -1);
			MonsterDialog dialog = MonsterDialog.getInstance();
			dialog.setPrimaryButton(getString(R.string.got_it),
					new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							MonsterDialog.getInstance().dismiss();
						}
					});
		}
	}

	/**
	 * Waits until the monster is ready. The primary button marks the run-speedtest tip as shown.
	 * When skipHidden is false, a Skip button is added that also turns automatic tips off.
	 */
	private void showStartDialog(final boolean skipHidden) {
		if (isUiReady()) {
			MonsterManager.getInstance()
					.runWhenReady(new ReadyListener() {
						public void onReady() {
							monsterDialog = MonsterDialog.getInstance();
							monsterDialog.setPrimaryButton(getString(R.string.got_it),
									new View.OnClickListener() {
										@Override
										public void onClick(final View v) {
											monsterDialog.dismiss();
											AppSettings.getInstance()
													.markShown("pref_monster_dialog_run_speedtest");
										}
									});
							if (!skipHidden) {
								monsterDialog.setSecondaryButton(getString(R.string.skip),
										new View.OnClickListener() {
											@Override
											public void onClick(final View v) {
												AppSettings.getInstance()
														.markShown("pref_monster_dialog_run_speedtest");
												AppSettings.getInstance()
														.setAutoTips(false);
												Analytics.INSTANCE
														.trackEvent("SpeedtestFragment", "Monster auto tips turned off",
																"Start test dialog", -1);
												monsterDialog.dismiss();
											}
										});
							}

							monsterDialog.attachTo(startButton);
						}
					});
		}
	}

	/**
	 * Waits until the monster is ready, then re-checks the list's alpha, because readiness may
	 * come after the screen has changed. Dismissing marks the apps tip as shown and turns
	 * automatic tips off if they were on.
	 */
	private void showAppsDialog() {
		if (isUiReady()) {
			MonsterManager.getInstance()
					.runWhenReady(new ReadyListener() {
						public void onReady() {
							monsterDialog = MonsterDialog.getInstance();
							monsterDialog.setPrimaryButton(getString(R.string.got_it),
									new View.OnClickListener() {
										@Override
										public void onClick(final View v) {
											monsterDialog.dismiss();
											AppSettings.getInstance()
													.markShown("pref_monster_dialog_apps");
											if (AppSettings.getInstance().isAutoTips()) {
												AppSettings.getInstance()
														.setAutoTips(false);
											}
										}
									});
							if (appRecycler != null && appRecycler.getAlpha() == 1f) {
								monsterPoint.setTag(new MonsterDialogInfo(
										getString(R.string.monster_dialog_app_performance_title),
										getString(R.string.monster_dialog_app_performance_message)));
								monsterDialog.attachTo(monsterPoint,
										new MonsterTip().build());
							}
						}
					});
		}
	}

	private void setBottomBarVisible(boolean visible) {
		FragmentActivity activity = getActivity();
		// Only a MainActivity host has the bars; any other host is left alone.
		if (activity != null && activity instanceof MainActivity) {
			((MainActivity) activity).setBottomBarVisible(visible);
		}
	}

	/**
	 * Toggles the top bar and navigation together. The bottom bar and footer follow only when
	 * their settings enable them.
	 */
	private void setBarsVisible(boolean visible) {
		setTopBarVisible(visible);
		setNavigationVisible(visible);
	}

	private void setTopBarVisible(boolean visible) {
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof MainActivity) {
			((MainActivity) activity).setTopBarVisible(visible);
			if (AppSettings.getInstance().isBottomBarEnabled()) {
				((MainActivity) activity).setBottomBarVisible(visible);
			}
		}
	}

	private void setNavigationVisible(boolean visible) {
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof MainActivity) {
			((MainActivity) activity).setNavigationVisible(visible);
			if (AppSettings.getInstance().isFooterEnabled()) {
				((MainActivity) activity).setFooterVisible(visible);
			}
		}
	}

	/**
	 * Uses the same screen-state checks as onMonsterClicked but respects settings. A tip not yet
	 * shown opens its dialog when automatic tips are on and calls showTips when they are off. A
	 * tip already shown does nothing.
	 */
	public void showMonsterTips() {
		if (startButton.getVisibility() == View.VISIBLE) {
			if (!AppSettings.getInstance().isShown("pref_monster_dialog_run_speedtest")) {
				if (AppSettings.getInstance().isAutoTips()) {
					showStartDialog(false);
				} else {
					MonsterManager.getInstance().showTips();
				}
			}
		} else if (appRecycler != null && appRecycler.getAlpha() == 1f) {
			if (!AppSettings.getInstance().isShown("pref_monster_dialog_apps")) {
				if (AppSettings.getInstance().isAutoTips()) {
					showAppsDialog();
				} else {
					MonsterManager.getInstance().showTips();
				}
			}
		} else {
			MonsterDialog.getInstance()
					.setPrimaryButton(getString(R.string.got_it),
							new View.OnClickListener() {
								@Override
								public void onClick(final View v) {
									MonsterDialog.getInstance().dismiss();
								}
							});
		}
	}

	/**
	 * False once the fragment is detached or being removed. Handler posts, stage callbacks and
	 * dialog readiness can all arrive after that, so UI updates check this first.
	 */
	private boolean isUiReady() {
		return !isRemoving() && isAdded();
	}

}
