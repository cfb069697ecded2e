/*
 * Shows one quiz question from a challenge game and either lets the user answer it against a
 * countdown or, in view mode, shows how the opponent answered it. onCreate reads the question, the
 * answers and the game data from the launching intent's extras, shuffles the correct answer into
 * one of four slots and, in answer mode, starts a timer and wires up the four answer views. A tap,
 * or the timer running out, stores the chosen text in selectedAnswer and runs AnswerQuestionTask.
 * That task posts the answer off the main thread and then, back on the main thread, marks the
 * result, ends the game or moves on to asking the next question. The flags sessionClosed and
 * showAd let onResume finish the navigation after an interstitial ad closes, and a lazily built
 * sliding menu links to other screens and to logout.
 */
package com.lorratro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityBase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.lorratro.conf.Constants;
import com.lorratro.domain.SlidingMenuOptionCode;
import com.lorratro.domain.User;
import com.lorratro.ui.adapters.SlidingMenuAdapter;
import com.lorratro.utils.HttpUtils;
import com.lorratro.utils.ImageUtils;
import com.lorratro.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own SlidingActivityBase. getSlidingMenu builds and attaches the menu, but the other
 * interface methods have empty bodies, so calling toggle or showMenu on the activity does nothing;
 * menu toggling always goes through the SlidingMenu object itself.
 */
public class AnswerQuestionActivity extends SherlockActivity implements SlidingActivityBase {
    private TextView answerQuestion;
    private TextView answerQuestionStatus;
    private TextView answerQuestionAsk;
    private TextView answer1;
    private TextView answer2;
    private TextView answer3;
    private TextView answer4;
    private LinearLayout answerMainLayout;
    private LinearLayout answerTimeLayout;
    private PreferencesUtil prefs;
    private User opponent;
    private int questionId;
    private int gameId;
    /**
     * Holds the text of the tapped answer, or "ERROR" after a timeout. It stays null until then,
     * which onRestart uses to decide whether to restart the countdown and onPreExecute checks
     * before building the request.
     */
    private String selectedAnswer;
    /**
     * Set by the logout menu item so that onResume sends the user to the login screen once the
     * interstitial ad closes.
     */
    private boolean sessionClosed;
    private ImageView userImage;
    /**
     * Points to the view that holds the correct answer, chosen during the shuffle in onCreate; it
     * is painted green once the server accepts an answer.
     */
    private TextView greenanswer;
    /**
     * Points to the view the user tapped. It stays null on a timeout, and the timeout path never
     * paints it.
     */
    private TextView answered;
    /**
     * Set only after the server reports "answered"; every answer click handler checks it, so
     * nothing more is sent after that.
     */
    private boolean questionAnswered;
    /**
     * Set by the timer's onFinish. It changes the progress dialog's text and makes onPostExecute
     * skip the server result and move straight on.
     */
    private boolean timeOver;
    /**
     * Created only when not in view mode, so onStop and onRestart check it for null before using
     * it.
     */
    CountDownTimer cdt;
    /**
     * True when the screen only reviews an opponent's answer: there is no timer and no click
     * listeners, and the correct answer is highlighted in yellow.
     */
    private boolean viewMode;
    private ProgressBar progressBar;
    private InterstitialAd interstitial;
    /**
     * Set when the user accepts the game-finished dialog so that onResume opens the main screen
     * once the interstitial ad closes.
     */
    private boolean showAd;
    SlidingMenu menu;
    /**
     * Holds the most recently started request; onDestroy cancels it and dismisses its dialog.
     */
    private AnswerQuestionTask answerQuestionTask;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts each new instance with the answers unlocked.
        questionAnswered = false;

        setContentView(R.layout.activity_answerquestion);

        // DISPLAY_SHOW_CUSTOM replaces the default display flags, so only the custom layout set
        // next is shown. Its title TextView is filled by hand from getTitle because the custom
        // view does not follow setTitle, which is why view mode copies the title again after
        // changing it.
        getSupportActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.layout_actionbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        TextView abTitle = (TextView)findViewById(R.id.actionbar_text);
        abTitle.setText(getTitle());

        ImageView abImage = (ImageView)findViewById(R.id.actionbar_icon);
        // The menu field is assigned only at the end of onCreate, and a click can only be
        // delivered after onCreate returns, so menu is set by the time this runs.
        abImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.toggle();
            }
        });

        // All question data arrives in the launching intent: ids, the opponent, the question text,
        // the name used to build the asker's image URL, and the correct answer plus three
        // incorrect ones.
        Bundle extras = getIntent().getExtras();
        questionId = extras.getInt("QUESTION_ID");
        gameId = extras.getInt("GAME_ID");
        opponent = extras.getParcelable("OPPONENT");
        String question = extras.getString("QUESTION");
        String questionUser = extras.getString("QUESTION_USER");
        String correct = extras.getString("CORRECT");
        String incorrect1 = extras.getString("INCORRECT1");
        String incorrect2 = extras.getString("INCORRECT2");
        String incorrect3 = extras.getString("INCORRECT3");

        // VIEW selects review mode; ANSWER_STATUS is read only in that mode.
        viewMode = extras.getBoolean("VIEW");

        String answerStatus = extras.getString("ANSWER_STATUS");
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        if (!viewMode) {
            progressBar.setMax(15);
            progressBar.setProgress(-1);
            // Runs for 17 seconds with one tick per second against a bar of 15 steps.
            // CountDownTimer delivers its first tick right after start, so that tick is skipped
            // and the bar grows by one step on each later tick.
            cdt = new CountDownTimer(17000, 1000) {
                boolean firstTick = true;

                @Override
                public void onTick(long millisUntilFinished) {
                    if (!firstTick) {
                        int prevProgress = progressBar.getProgress();
                        progressBar.setProgress(prevProgress + 1);
                    }
                    firstTick = false;
                }

                @Override
                public void onFinish() {
                    // On timeout all four answers are disabled and "ERROR" is sent as the answer;
                    // because timeOver is set, the server's reply is not examined and the user is
                    // moved on regardless.
                    answer1.setEnabled(false);
                    answer2.setEnabled(false);
                    answer3.setEnabled(false);
                    answer4.setEnabled(false);
                    selectedAnswer = "ERROR";
                    timeOver = true;
                    // Any exception thrown while creating or starting the task is discarded here,
                    // which leaves the screen with its answers disabled.
                    try {
                        answerQuestionTask = new AnswerQuestionTask();
                        answerQuestionTask.execute();
                    } catch (Exception e) {
                    }
                }
            }.start();
        } else {
            // Review mode has no countdown, so the bar is removed from the layout entirely.
            progressBar.setVisibility(View.GONE);
        }

        prefs = PreferencesUtil.getInstance(this);

        // The display options show a placeholder while the image loads, cache it in memory and on
        // disk, and round its corners with radius 5.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.fotoperfil_desafio)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .cacheOnDisc(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(5)).build();

        answerQuestion = (TextView)findViewById(R.id.answerQuestion);
        answer1 = (TextView)findViewById(R.id.answer1);
        answer2 = (TextView)findViewById(R.id.answer2);
        answer3 = (TextView)findViewById(R.id.answer3);
        answer4 = (TextView)findViewById(R.id.answer4);
        userImage = (ImageView)findViewById(R.id.answerImage);

        answerTimeLayout = (LinearLayout)findViewById(R.id.answerTimeLayout);
        answerMainLayout = (LinearLayout)findViewById(R.id.answerMainLayout);

        answerQuestionStatus = (TextView)findViewById(R.id.answerQuestionStatus);
        answerQuestionAsk = (TextView)findViewById(R.id.answerQuestionAsk);

        if (!viewMode) {
            // The background colour is set on the layout's existing GradientDrawable: blue while
            // answering, translucent black while reviewing.
            GradientDrawable answerMainLayoutBg = (GradientDrawable)answerMainLayout.getBackground();
            answerMainLayoutBg.setColor(Color.parseColor("#0088ae"));
            answerQuestionStatus.setVisibility(View.GONE);
            answerQuestionAsk.setText(opponent.getUsername() + " pregunta:");
        } else {
            GradientDrawable answerMainLayoutBg = (GradientDrawable)answerMainLayout.getBackground();
            answerMainLayoutBg.setColor(Color.parseColor("#B3000000"));
            answerQuestionAsk.setText("Pregunta:");
            answerQuestionStatus.setVisibility(View.VISIBLE);
            // Only the exact string "correcto" reports a right answer; any other value shows the
            // opponent as having answered wrongly.
            if (answerStatus.equals("correcto")) {
                answerQuestionStatus.setText(opponent.getUsername() + " respondió bien");
            } else {
                answerQuestionStatus.setText(opponent.getUsername() + " respondió mal");
            }

        }

        // Chooses between two versions of the time panel's background depending on whether the
        // device runs an API level above Honeycomb (11).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            answerTimeLayout.setBackgroundResource(R.drawable.shape_myactivityleft);
        } else {
            answerTimeLayout.setBackgroundResource(R.drawable.shape_myactivityleft_issue);
        }

        if (viewMode) {
            answerTimeLayout.setVisibility(View.GONE);
        } else {
            answerTimeLayout.setVisibility(View.VISIBLE);
        }

        // Wraps the question in Spanish opening and closing question marks.
        answerQuestion.setText("¿" + question + "?");

        // Draws the slot, 1 to 4, for the correct answer, and each case spreads the three
        // incorrect answers over the other slots. For example, if nextInt(4) returns 2 the
        // position is 3, so answer1 shows incorrect2, answer2 incorrect1, answer3 the correct
        // answer and answer4 incorrect3, and greenanswer points to answer3. The draw runs on every
        // onCreate, so the order can differ each time the screen is built.
        Random r = new Random();
        int correctAnswerPosition = r.nextInt(4) + 1;
        switch (correctAnswerPosition) {
            case 1:
                // In review mode the correct answer is marked in yellow as soon as the screen
                // appears.
                if (viewMode) {
                    answer1.setTextColor(Color.parseColor("#f1dd0a"));
                }
                greenanswer = answer1;
                answer1.setText(correct);
                answer2.setText(incorrect1);
                answer3.setText(incorrect2);
                answer4.setText(incorrect3);
                break;
            case 2:
                if (viewMode) {
                    answer2.setTextColor(Color.parseColor("#f1dd0a"));
                }
                greenanswer = answer2;
                answer1.setText(incorrect1);
                answer2.setText(correct);
                answer3.setText(incorrect2);
                answer4.setText(incorrect3);
                break;
            case 3:
                if (viewMode) {
                    answer3.setTextColor(Color.parseColor("#f1dd0a"));
                }
                greenanswer = answer3;
                answer1.setText(incorrect2);
                answer2.setText(incorrect1);
                answer3.setText(correct);
                answer4.setText(incorrect3);
                break;
            case 4:
                if (viewMode) {
                    answer4.setTextColor(Color.parseColor("#f1dd0a"));
                }
                greenanswer = answer4;
                answer1.setText(incorrect3);
                answer2.setText(incorrect1);
                answer3.setText(incorrect2);
                answer4.setText(correct);
                break;
        }

        // The asker's picture URL is built from the QUESTION_USER value plus ".jpg"; the listener
        // fades it in only the first time that URL is shown.
        String userImageUrl = Constants.IMAGE_URL + questionUser + ".jpg";
        imageLoader.displayImage(userImageUrl, userImage, options, animateFirstListener);

        if (viewMode) {
            // HISTORY only decides which title is shown when reviewing; abTitle is refreshed
            // afterwards because the custom action bar view does not follow setTitle.
            boolean fromHistory = extras.getBoolean("HISTORY");

            if (!fromHistory) {
                setTitle("Respuesta a tu pregunta");
            } else {
                setTitle("Respuesta a la pregunta");
            }
            abTitle.setText(getTitle());
        } else {
            // The four click listeners are identical apart from the view they handle. Each sends
            // the visible text of the tapped view, so the server receives the answer text, not its
            // slot. Each also turns the tapped view yellow and the others white, and cancels the
            // timer so that onFinish cannot send a second, timed-out answer.
            answer1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!questionAnswered) {
                        selectedAnswer = answer1.getText().toString();
                        answered = answer1;
                        answer1.setTextColor(Color.parseColor("#f1dd0a"));
                        answer2.setTextColor(Color.WHITE);
                        answer3.setTextColor(Color.WHITE);
                        answer4.setTextColor(Color.WHITE);
                        cdt.cancel();
                        answerQuestionTask = new AnswerQuestionTask();
                        answerQuestionTask.execute();
                    }
                }
            });
            answer2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!questionAnswered) {
                        selectedAnswer = answer2.getText().toString();
                        answered = answer2;
                        answer2.setTextColor(Color.parseColor("#f1dd0a"));
                        answer1.setTextColor(Color.WHITE);
                        answer3.setTextColor(Color.WHITE);
                        answer4.setTextColor(Color.WHITE);
                        cdt.cancel();
                        answerQuestionTask = new AnswerQuestionTask();
                        answerQuestionTask.execute();
                    }
                }
            });
            answer3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!questionAnswered) {
                        selectedAnswer = answer3.getText().toString();
                        answered = answer3;
                        answer3.setTextColor(Color.parseColor("#f1dd0a"));
                        answer2.setTextColor(Color.WHITE);
                        answer1.setTextColor(Color.WHITE);
                        answer4.setTextColor(Color.WHITE);
                        cdt.cancel();
                        answerQuestionTask = new AnswerQuestionTask();
                        answerQuestionTask.execute();
                    }
                }
            });
            answer4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!questionAnswered) {
                        selectedAnswer = answer4.getText().toString();
                        answered = answer4;
                        answer4.setTextColor(Color.parseColor("#f1dd0a"));
                        answer2.setTextColor(Color.WHITE);
                        answer3.setTextColor(Color.WHITE);
                        answer1.setTextColor(Color.WHITE);
                        cdt.cancel();
                        answerQuestionTask = new AnswerQuestionTask();
                        answerQuestionTask.execute();
                    }
                }
            });
        }

        // The interstitial is requested up front so that it may already be loaded when logout or
        // the finished dialog wants it; both places check isLoaded and navigate directly when it
        // is not ready.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest intAdRequest = new AdRequest.Builder().build();
        interstitial.loadAd(intAdRequest);

        // Builds and attaches the sliding menu. This must come after prefs is assigned, because
        // getSlidingMenu reads the logged-in user's name, points and city from it.
        menu = this.getSlidingMenu();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics tracking is started here and stopped in onStop, so each visible period of the
        // screen is reported.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
        // Stopping the timer here means onRestart must start it again. Because
        // CountDownTimer.start restarts the full duration, the user gets all 17 seconds once more
        // and the bar is reset to zero.
        if (cdt != null) {
            cdt.cancel();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The timer stops while another screen covers this one and starts again on return
        if (cdt != null && selectedAnswer == null) {
            progressBar.setProgress(0);
            cdt.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still running when the screen goes stops and leaves no dialog on a dead window
        if (answerQuestionTask != null) {
            answerQuestionTask.cancel(true);
            answerQuestionTask.dialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When an interstitial shown on logout or at game end is closed, this activity comes back
        // to the front and onResume completes the pending navigation. If both flags are set,
        // sessionClosed wins and the user goes to login.
        if (this.sessionClosed) {
            Intent logoutIntent = new Intent(this, LoginActivity.class);
            // CLEAR_TOP together with CLEAR_TASK leaves the login screen as the only one in the
            // task, so back cannot return to this game.
            logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(logoutIntent);
            finish();
        } else if (this.showAd) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {

    }

    @Override
    public void setBehindContentView(View view) {

    }

    @Override
    public void setBehindContentView(int layoutResID) {

    }

    @Override
    public SlidingMenu getSlidingMenu() {
        // The menu is built only on the first call; later calls, such as the one from the home
        // button, return the same instance.
        if (menu == null) {
            menu = new SlidingMenu(this);
            menu.setMode(SlidingMenu.LEFT);
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            menu.setShadowWidthRes(R.dimen.shadow_width);
            menu.setShadowDrawable(R.drawable.shadow);
            menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
            menu.setFadeDegree(0.35f);
            menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
            menu.setMenu(R.layout.sample);

            //Creación del adaptador
            ListView lv = (ListView) menu.findViewById(R.id.sliding_menu_list);
            // The order of this array must match the position numbers in onItemClick below: 0
            // main, 1 ranking, 2 new challenge, 3 history, 4 profile, 5 logout.
            SlidingMenuOptionCode listItems[] = new SlidingMenuOptionCode[] { SlidingMenuOptionCode.MAIN_ACTIVITY, SlidingMenuOptionCode.RANKING, SlidingMenuOptionCode.NEW_CHALLENGE, SlidingMenuOptionCode.HISTORY, SlidingMenuOptionCode.PROFILE, SlidingMenuOptionCode.LOGOUT };
            SlidingMenuAdapter adapter = new SlidingMenuAdapter(listItems, this);

            //asignación del adaptador al listview
            lv.setAdapter(adapter);

            TextView userTv = (TextView)menu.findViewById(R.id.slidingMenuUser);
            TextView ptsTv = (TextView)menu.findViewById(R.id.slidingMenuPts);
            TextView cityTv = (TextView)menu.findViewById(R.id.slidingMenuCity);

            userTv.setText(prefs.getValue("LOGGED_USER"));
            ptsTv.setText(prefs.getValue("LOGGED_USERPTS") + " pts.");
            cityTv.setText(prefs.getValue("LOGGED_USERCITY") + " - " + prefs.getValue("LOGGED_USERCOUNTRY"));
            ImageView userIv = (ImageView)menu.findViewById(R.id.slidingMenuUserImg);
            // This local Bitmap is separate from the ImageView field of the same name. It is read
            // from the saved file "user_image.png", and when the file cannot be read the layout's
            // default image stays.
            Bitmap userImage = ImageUtils.getImageBitmap(this, "user_image.png");
            if (userImage != null) {
                userIv.setImageBitmap(userImage);
            }

            userIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //abrir perfil de usuario
                    Intent profileIntent = new Intent(AnswerQuestionActivity.this, UserProfileActivity.class);
                    startActivity(profileIntent);
                }
            });

            //asignación de los Listeners a cada item que responderán a los clicks.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0:
                            Intent myActivityIntent = new Intent(AnswerQuestionActivity.this, MainActivity.class);
                            startActivity(myActivityIntent);
                            break;
                        case 1:
                            Intent rankingIntent = new Intent(AnswerQuestionActivity.this, RankingMainActivity.class);
                            startActivity(rankingIntent);
                            break;
                        case 2:
                            Intent intent = new Intent(AnswerQuestionActivity.this, NewChallengeActivity.class);
                            startActivity(intent);
                            break;
                        case 3:
                            Intent historyIntent = new Intent(AnswerQuestionActivity.this, HistoryActivity.class);
                            startActivity(historyIntent);
                            break;
                        case 4:
                            Intent profileIntent = new Intent(AnswerQuestionActivity.this, UserProfileActivity.class);
                            startActivity(profileIntent);
                            break;
                        case 5:
                            // Logout closes the active Facebook session and clears its token, if
                            // there is one, then sets sessionClosed before showing the ad so that
                            // onResume can open the login screen when the ad is dismissed.
                            Session session = Session.getActiveSession();
                            if (session != null) {
                                session.closeAndClearTokenInformation();
                            }
                            sessionClosed = true;
                            if (interstitial.isLoaded()) {
                                interstitial.show();
                            } else {
                                Intent logoutIntent = new Intent(AnswerQuestionActivity.this, LoginActivity.class);
                                logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(logoutIntent);
                                finish();
                            }
                            break;
                    }
                }
            });
        }
        return menu;
    }

    @Override
    public void toggle() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button calls toggle on the SlidingMenu itself, because the activity's own
        // toggle has an empty body.
        switch (item.getItemId()) {
            case android.R.id.home:
                getSlidingMenu().toggle();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void showContent() {

    }

    @Override
    public void showMenu() {

    }

    @Override
    public void showSecondaryMenu() {

    }

    @Override
    public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {

    }

    /**
     * Sends the selected answer for this game and question and turns the reply into UI changes.
     * onPreExecute builds the parameters and shows a blocking dialog, doInBackground posts them,
     * and onPostExecute reads the JSON "status" and "message" fields.
     */
    private class AnswerQuestionTask extends AsyncTask<Void, Long, JSONObject> {
        /**
         * Created together with the task on the main thread, and not cancelable, so the user
         * cannot tap another answer while the request is running.
         */
        ProgressDialog dialog = new ProgressDialog(AnswerQuestionActivity.this);
        /**
         * Filled in onPreExecute; it stays empty when no answer text has been set.
         */
        List<NameValuePair> answerQuestionParameters = new ArrayList<NameValuePair>();
        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                HttpResponse httpResponse = HttpUtils.postRequest(Constants.ANSWER_QUESTION_SERVICE, answerQuestionParameters);

                String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());

                // Only an HTTP 200 reply is parsed into JSON. Any other status, or any exception
                // including bad JSON, makes the method return null, which onPostExecute reports as
                // an unexpected error.
                if ((httpResponse != null) && (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)){
                    Log.d("AnswerQuestion", "RESPONSE => " + sJsonResponse);
                    return new JSONObject(sJsonResponse);
                } else {
                    Log.d("AnswerQuestion", "Response => " +  sJsonResponse);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An answer is needed to build the request; if there is none, only a toast asking for
            // a selection is shown and no parameters are added.
            if ((selectedAnswer != null) && (selectedAnswer.length() > 0)) {
                dialog.setCancelable(false);
                if (!timeOver) {
                    dialog.setMessage("Contestando pregunta...");
                } else {
                    dialog.setMessage("Cargando...");
                }
                dialog.show();

                // The stored user id, name and password are sent with every answer together with
                // the game and question ids.
                String sUserId = prefs.getValue("LOGGED_USERID");
                String loggedUser = prefs.getValue("LOGGED_USER");
                String loggedUserPassword = prefs.getValue("LOGGED_USERPASS");

                BasicNameValuePair userId = new BasicNameValuePair("iduser", sUserId);
                BasicNameValuePair userName = new BasicNameValuePair("name", loggedUser);
                BasicNameValuePair password = new BasicNameValuePair("password", loggedUserPassword);
                // The locals gameId and questionId hide the activity fields of the same names, so
                // the fields are reached through AnswerQuestionActivity.this.
                BasicNameValuePair gameId = new BasicNameValuePair("idgame", String.valueOf(AnswerQuestionActivity.this.gameId));
                BasicNameValuePair questionId = new BasicNameValuePair("idquestion", String.valueOf(AnswerQuestionActivity.this.questionId));
                BasicNameValuePair answer = new BasicNameValuePair("answer", AnswerQuestionActivity.this.selectedAnswer);

                answerQuestionParameters.add(userId);
                answerQuestionParameters.add(userName);
                answerQuestionParameters.add(password);
                answerQuestionParameters.add(gameId);
                answerQuestionParameters.add(questionId);
                answerQuestionParameters.add(answer);
            } else {
                Toast.makeText(AnswerQuestionActivity.this, "Seleccione una respuesta para continuar", Toast.LENGTH_LONG).show();
            }
        }
        @Override
        protected void onPostExecute(JSONObject result) {
            // The dialog is dismissed before any branch runs, because each branch may show a toast
            // or another dialog, or leave the screen.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // After a timeout the reply is never read: the user is told time ran out and is sent
            // on to ask the next question.
            if (!timeOver) {
                if (result != null) {
                    try {
                        String status = result.getString("status");
                        String message = result.getString("message");

                        // Only two statuses are handled; any other value leaves the screen as it
                        // is, and a reply missing "status" or "message" throws JSONException,
                        // which is only printed.
                        if (status.equals("answered")) {
                            Toast.makeText(AnswerQuestionActivity.this, message, Toast.LENGTH_LONG).show();
                            questionAnswered = true;
                            // Red is applied first and green second, so when the tapped view is
                            // the correct one it ends up green, and red remains only on a wrong
                            // pick.
                            answered.setBackgroundColor(Color.RED);
                            greenanswer.setBackgroundColor(Color.GREEN);
                            // The continue button carries the opponent and the game id to
                            // AskQuestionActivity and finishes this screen, so it cannot be
                            // returned to.
                            Button btcont = (Button) findViewById(R.id.anscontinue);
                            btcont.setVisibility(View.VISIBLE);
                            btcont.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent askQuestionIntent = new Intent(AnswerQuestionActivity.this, AskQuestionActivity.class);
                                    askQuestionIntent.putExtra("OPPONENT", opponent);
                                    askQuestionIntent.putExtra("GAME_ID", gameId);
                                    startActivity(askQuestionIntent);
                                    finish();
                                }
                            });
                        } else if (status.equals("finished")) {
                            // A finished game shows a dialog that cannot be dismissed except
                            // through its Accept button.
                            AlertDialog.Builder builder = new AlertDialog.Builder(AnswerQuestionActivity.this);
                            builder.setTitle("Desafío terminado")
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // showAd is set before the ad is shown so that
                                            // onResume, which runs when the ad closes, finishes
                                            // the move to the main screen.
                                            showAd = true;
                                            if (interstitial.isLoaded())
                                                interstitial.show();
                                            else {
                                                Intent intent = new Intent(AnswerQuestionActivity.this, MainActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // On a null result questionAnswered stays false and the answers stay enabled,
                    // so tapping an answer again sends a new request, but the countdown has
                    // already been cancelled.
                    Toast.makeText(AnswerQuestionActivity.this, "Lo sentimos, hubo un error inesperado. Intentelo nuevamente", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(AnswerQuestionActivity.this, "Te has quedado sin tiempo! Suerte la próxima", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(AnswerQuestionActivity.this, AskQuestionActivity.class);
                intent.putExtra("OPPONENT", opponent);
                intent.putExtra("GAME_ID", gameId);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Fades an image in the first time its URL finishes loading, and shows it without animation on
     * later loads.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * The list is static, so it remembers URLs across every screen that uses this listener for
         * as long as the process lives; it is synchronized because image callbacks may come from
         * more than one loader call.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // For example, the first load of an asker's picture fades it in over 500 ms and
                // records its URL, and reopening the screen with the same URL shows the cached
                // image without fading.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
