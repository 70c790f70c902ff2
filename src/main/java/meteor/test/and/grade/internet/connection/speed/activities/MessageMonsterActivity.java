/*
 * Collects a feedback message or an app rating and hands it to an email app. onCreate reads the
 * launching intent once: a RATING_VALUE extra puts the screen in rating mode, with five star
 * buttons seeded from that value, and otherwise category radio buttons choose the subject. The
 * Done key and the Send button both call submitFeedback, which checks the text, blocks repeat
 * sends through the shared sending flag, builds the subject and body, and passes them to
 * sendEmail. The flag and the progress bar are reset when no email app exists or when the screen
 * resumes.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.settings.AppSettings;
import meteor.test.and.grade.internet.connection.speed.utils.Analytics;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

public class MessageMonsterActivity extends AppCompatActivity {
    private EditText feedbackInput;
    private Button sendButton;
    private TextView titleView;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    private RadioGroup optionsGroup;
    private LinearLayout starsLayout;
    /**
     * Filled only in rating mode, and only then are star listeners bound, so the click handlers
     * that read this array only run once it is set.
     */
    private ImageButton[] starButtons = null;
    /**
     * Atomic so that one getAndSet in submitFeedback both tests and claims the send, whether the
     * keyboard or the button triggered it.
     */
    private AtomicBoolean sending = new AtomicBoolean(false);
    /**
     * Fixed in onCreate from the intent; it decides the subject, the body prefix and whether the
     * app is marked rated.
     */
    private boolean isRating = false;
    /**
     * Number of filled stars: the RATING_VALUE extra at first, then 1 to 5 once a star is tapped.
     */
    private int rating = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_monster);
        toolbar = (Toolbar) findViewById(R.id.toolbarMessageMonsterActivity);
        toolbar.setTitle(R.string.message_monster);
        setSupportActionBar(toolbar);
        // A null action bar here is logged instead of ending onCreate.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Logger.logException("MessageMonsterActivity", e);
        }
        getSupportActionBar().setHomeButtonEnabled(true);
        // The toolbar's up arrow simply closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageMonsterActivity.this.finish();
            }
        });

        titleView = (TextView) findViewById(R.id.titleMessageMonster);
        feedbackInput = (EditText) findViewById(R.id.etFeedback);
        sendButton = (Button) findViewById(R.id.btSendFeedback);
        progressBar = (ProgressBar) findViewById(R.id.pbActivityIndicator);
        optionsGroup = (RadioGroup) findViewById(R.id.rgFeedbackOptions);
        starsLayout = (LinearLayout) findViewById(R.id.layoutStars);

        // Returning true consumes the Done action; any other editor action returns false and keeps
        // its default handling.
        feedbackInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    MessageMonsterActivity.this.submitFeedback();
                    return true;
                }
                return false;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageMonsterActivity.this.submitFeedback();
            }
        });

        // Focusing the send button (e.g. with a D-pad) sends right away
        sendButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.performClick();
                }
            }
        });

        Intent intent = getIntent();
        if (intent.hasExtra("RATING_VALUE")) {
            isRating = true;
            starsLayout.setVisibility(View.VISIBLE);
            titleView.setText(getResources().getString(R.string.message_monster_header_vote));
            // For example, an extra of 3 gives rating 3, so the first three stars start filled.
            rating = intent.getIntExtra("RATING_VALUE", 0);

            // INVISIBLE hides the categories but keeps their space in the layout, unlike GONE.
            optionsGroup.setVisibility(View.INVISIBLE);
            feedbackInput.setHint(getResources().getString(R.string.message_monster_hint_vote));

            starButtons = new ImageButton[5];
            starButtons[0] = (ImageButton) findViewById(R.id.ratingStar1);
            starButtons[1] = (ImageButton) findViewById(R.id.ratingStar2);
            starButtons[2] = (ImageButton) findViewById(R.id.ratingStar3);
            starButtons[3] = (ImageButton) findViewById(R.id.ratingStar4);
            starButtons[4] = (ImageButton) findViewById(R.id.ratingStar5);

            // With rating 3, indices 0 to 2 pass i < 3 and get the filled star, indices 3 and 4
            // stay empty; each button is bound with i + 1, so the first star means 1.
            for (int i = 0; i < starButtons.length; i++) {
                starButtons[i].setImageResource(i < rating ? R.drawable.star_fill : R.drawable.star_empty);
                bindStarButton(starButtons[i], i + 1);
            }
        } else {
            starsLayout.setVisibility(View.GONE);
            titleView.setText(getResources().getString(R.string.message_monster_header));

            // Preselects the idea category, so sending without changing it uses the "idea for
            // feature" subject.
            if (intent.hasExtra("REQUEST_MORE_APPS")) {
                RadioButton ideaRadio = (RadioButton) findViewById(R.id.rbIdea);
                ideaRadio.setChecked(true);
            }
        }

    }

    /**
     * The listener captures starValue. Tapping a new star stores it, logs it and redraws all five;
     * tapping the star that matches the current rating does nothing, not even an analytics event.
     */
    private void bindStarButton(ImageButton starButton, final int starValue) {
        starButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rating != starValue) {
                    rating = starValue;
                    Analytics.INSTANCE.trackEvent("MessageMonsterActivity", "Monster message rate value changed", "Rate", rating);

                    for (int i = 0; i < starButtons.length; i++) {
                        // Tapping the fourth star (starValue 4) fills indices 0 to 3 and empties
                        // index 4.
                        starButtons[i].setImageResource(i < starValue ? R.drawable.star_fill : R.drawable.star_empty);
                    }
                }
            }
        });
    }

    private void submitFeedback() {
        String inputString = feedbackInput.getText().toString();
        // Empty text shows an inline error and returns before the sending flag is touched, so the
        // user can type and try again.
        if (inputString == null || inputString.isEmpty()) {
            feedbackInput.requestFocus();
            feedbackInput.setError(getResources().getString(R.string.please_write_something));
            return;
        }

        // getAndSet returns the old value, so a second tap while a send is open returns here until
        // onPostResume or the no-app branch clears the flag.
        if (sending.getAndSet(true)) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        String emailSubject = "Meteor - feedback";
        // The app is marked rated at this point, before the email app opens. A rating of 4 with
        // text "Great" gives the body "Rating value: 4\nGreat".
        if (isRating) {
            Analytics.INSTANCE.trackEvent("MessageMonsterActivity", "Monster dialog, rate", "User has rated", rating);
            AppSettings.getInstance().markRated();
            emailSubject = "Meteor - rating";
            inputString = "Rating value: " + rating + "\n" + inputString;
        } else {
            // With no radio button checked the id matches no case and the default subject set
            // above stays.
            switch (optionsGroup.getCheckedRadioButtonId()) {
                case R.id.rbBug:
                    emailSubject = "Meteor - bug";
                    break;
                case R.id.rbImprove:
                    emailSubject = "Meteor - improvement";
                    break;
                case R.id.rbIdea:
                    emailSubject = "Meteor - idea for feature";
                    break;
                case R.id.rbHello:
                    emailSubject = "Meteor - feedback";
                    break;
            }
        }
        sendEmail(emailSubject, inputString);
    }

    /**
     * content has already been checked as non-empty by submitFeedback; the data, subject, text and
     * recipient are packed into one SENDTO intent.
     */
    private void sendEmail(String subject, String content) {
        if (content != null && !content.isEmpty()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SENDTO);
            // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle email.
            intent.setData(Uri.parse("mailto:")); // email
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});

            // resolveActivity returns null when no installed app can take the intent, which would
            // otherwise make startActivityForResult throw.
            if (intent.resolveActivity(getPackageManager()) != null) {
                // Request code 100 is what onActivityResult checks for to show the thank-you
                // message.
                startActivityForResult(intent, 100);
            } else {
                Toast.makeText(MessageMonsterActivity.this, getString(R.string.no_email_app_installed), Toast.LENGTH_LONG).show();
                // Nothing left this screen, so Send works again at once.
                sending.set(false);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The thanks are shown for request 100 whatever resultCode the email app returned.
        if (requestCode == 100) {
            // A Snackbar needs a view to attach to; when the root layout is not found a Toast is
            // used instead.
            RelativeLayout layout = ((RelativeLayout) findViewById(R.id.activity_message_monster));
            final String thanks = getString(R.string.thanks_for_feedback);
            if (layout != null) {
                Snackbar.make(layout, thanks, Snackbar.LENGTH_LONG).show();
            } else {
                Toast.makeText(MessageMonsterActivity.this, thanks, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Also runs on the first display, so each time the screen appears or returns it starts with
     * the flag cleared and the bar hidden.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Logger.log("MessageMonsterActivity", "onPostResume()");
        // Returning from the email app allows sending again and hides the progress bar.
        sending.set(false);
        progressBar.setVisibility(View.GONE);
    }
}
