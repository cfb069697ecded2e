/*
 * Shows the logged-in user's challenge feed in a list, with a banner ad, an interstitial ad and a
 * left sliding menu for navigation and logout. On each resume the lists are cleared and
 * PendingAskTask fetches pending games. When it finishes, it starts GetActivityTask, which fetches
 * games and alerts and merges all three sources into userQuestions and userImages. Those two lists
 * stay parallel, with one image URL per question at the same index, and they back
 * MainActivityAdapter. Choosing logout sets closedSession, so the next resume sends the user to
 * LoginActivity.
 */
package com.lorratro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityBase;
import com.lorratro.conf.Constants;
import com.lorratro.domain.Question;
import com.lorratro.domain.SlidingMenuOptionCode;
import com.lorratro.domain.User;
import com.lorratro.ui.adapters.MainActivityAdapter;
import com.lorratro.ui.adapters.SlidingMenuAdapter;
import com.lorratro.utils.HttpUtils;
import com.lorratro.utils.ImageUtils;
import com.lorratro.utils.PreferencesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SherlockActivity implements SlidingActivityBase {

	private ListView activityList;
	private PreferencesUtil prefs;
	/**
	 * Rows shown by the feed list; emptied on each resume and filled only by GetActivityTask's
	 * merge.
	 */
	private List<Question> userQuestions;
	/**
	 * Image URL for the row of userQuestions at the same index, so both lists must always grow
	 * together.
	 */
	private List<String> userImages;
    /**
     * Pending games from PendingAskTask, read by GetActivityTask's merge; pendingAskImages holds
     * their image URLs at matching indices.
     */
    private List<Question> pendingAskQuestions;
    private List<String> pendingAskImages;
	private TextView emptyTxt;
	private AdView adView;
	private InterstitialAd interstitial;
	/**
	 * Set by the sliding menu's logout option; while true, onResume leaves for the login screen
	 * instead of loading the feed.
	 */
	private boolean closedSession;
	/**
	 * Kept so onDestroy can cancel a load still running; getActivityTask is only assigned once
	 * PendingAskTask finishes.
	 */
	private PendingAskTask pendingAskTask;
	private GetActivityTask getActivityTask;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.activity_myactivity);

	  // The custom action bar layout replaces the default title, so the title text and icon are
	  // set on its views just below.
	  getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	  getSupportActionBar().setCustomView(R.layout.layout_actionbar);
	  
	  getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	  getSupportActionBar().setDisplayUseLogoEnabled(false);
	  
	  TextView abTitle = (TextView)findViewById(R.id.actionbar_text);
	  abTitle.setText(getTitle());
	  
	  ImageView abImage = (ImageView)findViewById(R.id.actionbar_icon);
	  // The action bar icon opens and closes the sliding menu; menu is assigned at the end of
	  // onCreate, before any click can arrive.
	  abImage.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			menu.toggle();
		}
	});

	  emptyTxt = (TextView) findViewById(R.id.empty_list_view2);
	  activityList = (ListView) findViewById(R.id.activityList2);
	  
	  prefs = PreferencesUtil.getInstance(this);
	  
	  // These lists are created once and reused: onResume clears them rather than replacing them,
	  // so both tasks and each new adapter work on the same objects.
	  userQuestions = new LinkedList<Question>();
	  pendingAskQuestions = new LinkedList<Question>();
	  
	  userImages = new LinkedList<String>();
	  pendingAskImages = new LinkedList<String>();
	  
	  // The banner is added to adLayout and requested at once; it is paused, resumed and destroyed
	  // in the lifecycle methods below.
	  adView = new AdView(this);
	  adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
	  adView.setAdSize(AdSize.BANNER);
	  LinearLayout layout = (LinearLayout)findViewById(R.id.adLayout);
	  layout.addView(adView);
	  AdRequest adRequest = new AdRequest.Builder().build();
	  adView.loadAd(adRequest);
	  
	  // The interstitial is loaded ahead of time, so it can be ready when the user logs out from
	  // the sliding menu.
	  interstitial = new InterstitialAd(this);
	  interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
	  AdRequest intAdRequest = new AdRequest.Builder().build();
	  interstitial.loadAd(intAdRequest);
	  
	  // Builds the sliding menu now; getSlidingMenu reads prefs, so prefs must be set before this
	  // call.
	  menu = getSlidingMenu();
	}
	
	/**
	 * Created lazily by getSlidingMenu and shared by the icon click listener and the Home button.
	 */
	SlidingMenu menu;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Analytics screen tracking starts here and stops in onStop, so the two calls stay paired.
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The banner pauses here and resumes in onResume only while the session is open.
		adView.pause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		adView.destroy();
		// A load still running when the screen goes stops and leaves no dialog on a dead window
		if (pendingAskTask != null) {
			pendingAskTask.cancel(true);
			pendingAskTask.dialog.dismiss();
		}
		if (getActivityTask != null) {
			getActivityTask.cancel(true);
			getActivityTask.dialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (!closedSession) {
			adView.resume();
			
			// All four lists are emptied first because onResume runs again each time this screen
			// returns, and the merge only appends; without this, rows would repeat.
			userQuestions.clear();
			userImages.clear();
			pendingAskImages.clear();
			pendingAskQuestions.clear();
			
			// An adapter over the now-empty lists blanks the feed while the tasks load.
			activityList.setAdapter(new MainActivityAdapter(userQuestions, userImages,this));
			
			// Only PendingAskTask is started here; it starts GetActivityTask itself, so the
			// pending lists are full before the merge reads them.
			pendingAskTask = new PendingAskTask();
		    pendingAskTask.execute();
		}
		else {
			// Session was closed from the sliding menu: go back to the login screen
			Intent logoutIntent = new Intent(this, LoginActivity.class);
	    	// CLEAR_TASK with CLEAR_TOP drops this task's back stack, so Back from the login
	    	// screen cannot return here.
	    	logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(logoutIntent);
			finish();
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home toggles the sliding menu; the new-challenge item opens NewChallengeActivity and
        // finishes this screen.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
            	getSlidingMenu().toggle();
                return true;	
            
            // After starting NewChallengeActivity, control leaves the switch and reaches the
            // superclass call below.
            case R.id.new_challenge_button: {
            	Intent newChallengeIntent = new Intent(this, NewChallengeActivity.class);
	        	startActivity(newChallengeIntent);
	        	finish();
            }
        }
        
        return super.onOptionsItemSelected(item);
    }

	/** Loads the user's challenge activity and merges in the pending questions */
	private class GetActivityTask extends AsyncTask<Void, Long, JSONObject>
	{
		/**
		 * Non-cancelable while shown; it is a field so onDestroy can dismiss it if the activity
		 * goes first.
		 */
		ProgressDialog dialog = new ProgressDialog(MainActivity.this);
		/**
		 * Filled in onPreExecute on the UI thread, before doInBackground posts it.
		 */
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			// User data
			HttpResponse response = HttpUtils.postRequest(Constants.MY_ACTIVITY_SERVICE, parameters);
			// Returns the parsed reply, or null when no response arrives or reading or parsing
			// fails; onPostExecute shows an error toast for null.
			if (response != null)
			{
				try {
					String sJsonResponse = EntityUtils.toString(response.getEntity());
					return new JSONObject(sJsonResponse);
				}
				catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setCancelable(false);
			dialog.setMessage("Actualizando actividad...");
			dialog.show();

			// The stored id, name and password are posted as iduser, name and password.
			String sLoggedUserId = prefs.getValue("LOGGED_USERID");
			String loggedUser = prefs.getValue("LOGGED_USER");
			String loggedUserPass = prefs.getValue("LOGGED_USERPASS");

			BasicNameValuePair param0 = new BasicNameValuePair("iduser", sLoggedUserId);
			BasicNameValuePair param1 = new BasicNameValuePair("name", loggedUser);
			BasicNameValuePair param2 = new BasicNameValuePair("password", loggedUserPass);

			parameters.add(param0);
			parameters.add(param1);
			parameters.add(param2);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (dialog.isShowing())
				dialog.dismiss();
			try {
				if(result != null){
					// Both "games" and "alerts" are required; a missing key throws JSONException,
					// which the outer catch logs, leaving the list unchanged.
					JSONArray jsonGames = result.getJSONArray("games");
					JSONArray jsonAlerts = result.getJSONArray("alerts");
					
					// The loop runs to the longest of the three sources so none is cut short; for
					// example, 3 games, 1 alert and 2 pending give iLength 3.
					int iLength = Math.max(jsonAlerts.length(), jsonGames.length());
					
					iLength = Math.max(iLength, pendingAskQuestions.size());
					
					// Each pass adds at most one game, one alert and one pending row in that
					// order, so the sources interleave; with the counts above the rows come out
					// g0, a0, p0, g1, p1, g2.
					for(int i = 0; i < iLength; i++){

						if(i < jsonGames.length()){
							
							JSONObject jsonObject = jsonGames.getJSONObject(i);
							String status = jsonObject.getString("status");
							// Answered games are skipped, so the feed holds only open games.
							if(!"answered".equals(status)){

								String username = jsonObject.getString("name");
								int userId = jsonObject.getInt("id_user");
								User user = new User(userId, username);

								int gameId = jsonObject.getInt("idgame");
								int questionId = jsonObject.getInt("idquestion");
								String questionText = jsonObject.getString("text");
								String correctAnswer = jsonObject.getString("correct_answer");
								String incorrectAnswer1 = jsonObject.getString("incorrect1");
								String incorrectAnswer2 = jsonObject.getString("incorrect2");
								String incorrectAnswer3 = jsonObject.getString("incorrect3");
								// Games carry an empty message and false; alerts below carry their
								// msg and true.
								Question question = new Question(questionId, gameId, questionText, correctAnswer, incorrectAnswer1, incorrectAnswer2, incorrectAnswer3, user, "", false);

								// When the row's name is the logged user, num_preg_opp is used;
								// otherwise num_preg_usu.
								if(username.equals(prefs.getValue("LOGGED_USER"))){
									int questionNumber = jsonObject.getInt("num_preg_opp");
									question.setQuestionNumber(questionNumber);
								}
								else{
									int questionNumber = jsonObject.getInt("num_preg_usu");
									question.setQuestionNumber(questionNumber);
								}

								userQuestions.add(question);

								// The avatar URL is IMAGE_URL plus the username plus ".jpg", added
								// at the same time as its question to keep both lists aligned.
								String userImageUrl = Constants.IMAGE_URL + username + ".jpg";
								userImages.add(userImageUrl);
								
							}	
						}
									
						if(i < jsonAlerts.length()){

							JSONObject jsonObject = jsonAlerts.getJSONObject(i);
							String status = jsonObject.getString("status");
							String msg = jsonObject.getString("msg");
							if(!"answered".equals(status)){

								String username = jsonObject.getString("name");
								int userId = jsonObject.getInt("id_user");
								User user = new User(userId, username);

								int gameId = jsonObject.getInt("idgame");
								int questionId = jsonObject.getInt("idquestion");
								String questionText = jsonObject.getString("text");
								String correctAnswer = jsonObject.getString("correct_answer");
								String incorrectAnswer1 = jsonObject.getString("incorrect1");
								String incorrectAnswer2 = jsonObject.getString("incorrect2");
								String incorrectAnswer3 = jsonObject.getString("incorrect3");
								Question question = new Question(questionId, gameId, questionText, correctAnswer, incorrectAnswer1, incorrectAnswer2, incorrectAnswer3, user, msg, true);
								question.setQuestionNumber(123);

								if(username.equals(prefs.getValue("LOGGED_USER"))){
									int questionNumber = jsonObject.getInt("num_preg_opp");
									question.setQuestionNumber(questionNumber);
								}
								else{
									int questionNumber = jsonObject.getInt("num_preg_usu");
									question.setQuestionNumber(questionNumber);
								}

								userQuestions.add(question);

								String userImageUrl = Constants.IMAGE_URL + username + ".jpg";
								userImages.add(userImageUrl);
							}
						}
						
						// Pending rows come with their own image URLs from pendingAskImages, read
						// at the same index.
						if(i < pendingAskQuestions.size()){
							Question question = pendingAskQuestions.get(i);
							String userImageUrl = pendingAskImages.get(i);
							userQuestions.add(question);
							userImages.add(userImageUrl);
						}
						
					}
					
					// A new adapter is set so the list shows the merged rows.
					activityList.setAdapter(new MainActivityAdapter(userQuestions, userImages, MainActivity.this));
					
					// The empty-list text shows only when no source produced a row.
					if (userQuestions.size() == 0)
						emptyTxt.setVisibility(View.VISIBLE);
					else
						emptyTxt.setVisibility(View.GONE);
				}
				else
					Toast.makeText(MainActivity.this, "Lo sentimos, hubo un error inesperado. Intentelo nuevamente", Toast.LENGTH_LONG).show();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/** Loads the pending questions, then starts GetActivityTask */
	private class PendingAskTask extends AsyncTask<Void, Long, JSONObject>
	{
		/**
		 * Set by doInBackground and read by onPostExecute; the returned object is an empty one
		 * that onPostExecute ignores.
		 */
		JSONObject jsonData;
		ProgressDialog dialog = new ProgressDialog(MainActivity.this);
		List<NameValuePair> pendingAskParameters = new ArrayList<NameValuePair>();

		@Override
		protected JSONObject doInBackground(Void... arg0) {

			// Same credentials as GetActivityTask, here added on the background thread.
			String loggedUserId = prefs.getValue("LOGGED_USERID");
			String loggedUser = prefs.getValue("LOGGED_USER");
			String loggedUserPassword = prefs.getValue("LOGGED_USERPASS");

			BasicNameValuePair param0 = new BasicNameValuePair("iduser", loggedUserId);
			BasicNameValuePair param1 = new BasicNameValuePair("name", loggedUser);
			BasicNameValuePair param2 = new BasicNameValuePair("password", loggedUserPassword);

			pendingAskParameters.add(param0);
			pendingAskParameters.add(param1);
			pendingAskParameters.add(param2);

			try {
				// If no response arrives or anything throws, jsonData stays null and no pending
				// rows are added.
				HttpResponse httpResponse = HttpUtils.postRequest(Constants.PENDING_ASK_SERVICE, pendingAskParameters);
				if (httpResponse != null)
				{
					String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());
					jsonData = new JSONObject(sJsonResponse);
				} 
			} catch (Exception e) {
				Log.d("MainActivity", "ERRROR => " + e.getMessage());
				e.printStackTrace();
			}

			// Always returns an empty object; the data travels through jsonData instead.
			return new JSONObject();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setCancelable(false);
			dialog.setMessage("Cargando Historial de desafíos...");
			dialog.show();
		}

		@Override
		protected void onPostExecute(JSONObject ignored) {
			if (dialog.isShowing())
				dialog.dismiss();

			if (jsonData != null) {
				try {
					JSONArray result = jsonData.getJSONArray("games"); 
					String loggedUser = prefs.getValue("LOGGED_USER");
					for (int i = 0; i < result.length(); i++) {
						JSONObject jsonObject = result.getJSONObject(i);
						// Only games where the logged user is either side are kept, and the other
						// side becomes the row's user.
						if(jsonObject.getString("name").equals(loggedUser) || jsonObject.getString("opponent").equals(loggedUser)){
							String username;
							int questionNumber;
							// Example: name "ana" is the logged user and opponent is "luis", so
							// the row shows luis with num_preg_opp; if luis were logged in, it
							// would show ana with num_preg_usu.
							if(jsonObject.getString("name").equals(loggedUser)){
								username = jsonObject.getString("opponent");
								questionNumber = jsonObject.getInt("num_preg_opp");
							}
							else{
								username = jsonObject.getString("name");
								questionNumber = jsonObject.getInt("num_preg_usu");
							}

							// Id 0 because the reply gives only the opponent's name here.
							User user = new User(0, username);

							int gameId = jsonObject.getInt("idgame");
							Question question = new Question(gameId, user);
							question.setPending(true);
							question.setQuestionNumber(questionNumber);
							pendingAskQuestions.add(question);

							String userImageUrl = Constants.IMAGE_URL + username + ".jpg";
							pendingAskImages.add(userImageUrl);
						}	
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}


			// Started whether or not the pending load succeeded, so the feed still loads without
			// pending games.
			getActivityTask = new GetActivityTask();
			getActivityTask.execute();
		}
	}
	
	/**
	 * The SlidingActivityBase methods below are left empty; the menu is built and attached in
	 * getSlidingMenu and toggled through the SlidingMenu object.
	 */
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
        // Built once; later calls return the same menu.
        if (menu == null) {
        	menu = new SlidingMenu(this);
        	menu.setMode(SlidingMenu.LEFT);
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			menu.setShadowWidthRes(R.dimen.shadow_width);
			menu.setShadowDrawable(R.drawable.shadow);
			menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			menu.setFadeDegree(0.35f);
			// Attaching with SLIDING_CONTENT slides only the content, and setMenu inflates the
			// layout whose views are looked up next.
			menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);	
			menu.setMenu(R.layout.sample);
			
			ListView lv = (ListView) menu.findViewById(R.id.sliding_menu_list);			
			TextView userTv = (TextView) menu.findViewById(R.id.slidingMenuUser);
			TextView ptsTv = (TextView) menu.findViewById(R.id.slidingMenuPts);
			TextView cityTv = (TextView) menu.findViewById(R.id.slidingMenuCity);
			
			// The switch in the click listener maps list positions 0 to 4 to this order, so
			// reordering this array means changing the switch too.
			SlidingMenuOptionCode[] listItems = new SlidingMenuOptionCode[] {SlidingMenuOptionCode.RANKING,
																			 SlidingMenuOptionCode.NEW_CHALLENGE,
																			 SlidingMenuOptionCode.HISTORY,
																			 SlidingMenuOptionCode.PROFILE,
																			 SlidingMenuOptionCode.LOGOUT};
			lv.setAdapter(new SlidingMenuAdapter(listItems, this));

			userTv.setText(prefs.getValue("LOGGED_USER"));
			// The menu header shows the name, points and city and country from prefs.
			ptsTv.setText(prefs.getValue("LOGGED_USERPTS") + " pts.");
			cityTv.setText(prefs.getValue("LOGGED_USERCITY") + " - " + prefs.getValue("LOGGED_USERCOUNTRY"));	
			
			ImageView userIv = (ImageView)menu.findViewById(R.id.slidingMenuUserImg);
	        // The stored profile image replaces the default only when it loads.
	        Bitmap userImage = ImageUtils.getImageBitmap(this, "user_image.png");
	        if (userImage != null)
	        	userIv.setImageBitmap(userImage);

	        userIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 Intent profileIntent = new Intent(MainActivity.this, UserProfileActivity.class);
		             startActivity(profileIntent);
		             finish();
				}
	        });
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each option except logout starts its screen and finishes this one; position
                    // 0 is ranking, 1 new challenge, 2 history and 3 profile.
                    switch (position) {
                    case 1:
						Intent intent = new Intent(MainActivity.this, NewChallengeActivity.class);
						startActivity(intent);
						finish();
                    	break;
                    case 0:
                    	Intent rankingIntent = new Intent(MainActivity.this, RankingMainActivity.class);
                    	startActivity(rankingIntent);
                    	finish();
                    	break;
                    case 2:
                    	Intent historyIntent = new Intent(MainActivity.this, HistoryActivity.class);
                    	startActivity(historyIntent);
                    	finish();
                    	break;
                    case 3:
                    	Intent profileIntent = new Intent(MainActivity.this, UserProfileActivity.class);
                    	startActivity(profileIntent);
                    	finish();
                    	break;
                    case 4: 
                    	// Logout closes any active Facebook session and clears its token.
                    	Session session = Session.getActiveSession();
                    	if (session != null) {
                    		session.closeAndClearTokenInformation();
                    	}
                    	// Set before the ad is shown, so the resume after the ad closes runs the
                    	// logout branch.
                    	closedSession = true;
                    	// If the ad is shown, onResume performs the logout afterwards
                    	if (interstitial.isLoaded()) {
            	    	    interstitial.show();
            	    	}
            	    	else {
            	    		Intent logoutIntent = new Intent(MainActivity.this, LoginActivity.class);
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.mainactivity_actionbar_menu, menu);
		// The first item of the inflated menu gets the new-challenge icon.
		menu.getItem(0).setIcon(R.drawable.nuevodesafio_icon);	
		return super.onCreateOptionsMenu(menu);
	}
	
}
