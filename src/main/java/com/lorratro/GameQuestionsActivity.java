/*
 * Lists the questions of one game, and each row opens that question's detail screen. onCreate sets
 * up a custom action bar whose icon toggles the sliding menu, reads GAME_ID from the intent, loads
 * an interstitial ad, builds the menu and starts GameQuestionsTask. The task posts the stored
 * credentials and the game id. It then rewrites each returned question's sender and receiver from
 * the logged user's point of view before showing GameQuestionsAdapter. The menu's logout row
 * closes any Facebook session and sets sessionClosed, then either shows the ad or goes to login.
 * The next onResume completes the logout.
 */
package com.lorratro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityBase;
import com.lorratro.conf.Constants;
import com.lorratro.domain.Question;
import com.lorratro.domain.SlidingMenuOptionCode;
import com.lorratro.domain.User;
import com.lorratro.ui.adapters.GameQuestionsAdapter;
import com.lorratro.ui.adapters.SlidingMenuAdapter;
import com.lorratro.utils.HttpUtils;
import com.lorratro.utils.ImageUtils;
import com.lorratro.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameQuestionsActivity extends SherlockActivity implements SlidingActivityBase {
	
	/**
	 * Created on first use by getSlidingMenu; the action-bar icon listener also reads it.
	 */
	SlidingMenu menu;
	private PreferencesUtil prefs;
	private ListView gameQuestionsListView;
	private List<Question> gameQuestions;
	private InterstitialAd interstitial;
	/**
	 * Stays 0 when the intent carries no extras.
	 */
	private int gameId;
	/**
	 * Set only by the menu's logout row; onResume checks it.
	 */
	private boolean sessionClosed;
	private GameQuestionsTask gameQuestionsTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gamequestions);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.layout_actionbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		
		TextView abTitle = (TextView) findViewById(R.id.actionbar_text);
		// The custom action-bar view shows the activity's own title.
		abTitle.setText(GameQuestionsActivity.this.getTitle());
		ImageView abImage = (ImageView) findViewById(R.id.actionbar_icon);
         
		abImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the field directly; it is assigned later in onCreate, which finishes before
				// any click can be delivered.
				menu.toggle();
			}
		});
		
		gameQuestions = new LinkedList<Question>();
        prefs = PreferencesUtil.getInstance(this);
        Bundle extras = getIntent().getExtras(); 
        if(extras !=null){
        	// Bundle.getInt returns 0 when the key is missing.
        	gameId = extras.getInt("GAME_ID");
        } 
        
		gameQuestionsListView = (ListView) findViewById(R.id.gameQuestionsListView);
       
        //Add the on item click listener
        gameQuestionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				
				// The position indexes gameQuestions because the adapter is built from this same
				// list in the same order.
				int questionId = gameQuestions.get(position).getQuestionId();
				
				Intent questionDetailIntent = new Intent(GameQuestionsActivity.this, QuestionDetailActivity.class);
				questionDetailIntent.putExtra("QUESTION_ID", questionId);
				// Passes the sender's username, so after the rewrite in onPostExecute this may be
				// either player.
				questionDetailIntent.putExtra("QUESTION_USER", gameQuestions.get(position).getFromUser().getUsername());
				startActivity(questionDetailIntent);
			}
		});
        
        //Load the interstitial ad
        interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		AdRequest intAdRequest = new AdRequest.Builder().build();
		interstitial.loadAd(intAdRequest);
		
		// Must come after prefs is set, because building the menu reads the stored user name,
		// points and city.
		menu = getSlidingMenu();
		
		// Started last, once the list and the menu exist for onPostExecute to use.
		gameQuestionsTask = new GameQuestionsTask();
		gameQuestionsTask.execute();
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop()
	{
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);    
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A request still running when the screen goes stops and leaves no dialog on a dead window
		gameQuestionsTask.cancel(true);
		gameQuestionsTask.dialog.dismiss();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// True only after a logout that showed the ad; returning here sends the user to login. The
		// flags clear the task, so Back cannot come back to this screen.
		if(sessionClosed){
			Intent logoutIntent = new Intent(GameQuestionsActivity.this, LoginActivity.class); 	
			logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(logoutIntent);
			finish();
		}
	}

	/**
	 * Empty: the menu gets its layout from setMenu in getSlidingMenu instead of from these
	 * setters.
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
		// Built lazily: the first call configures and attaches the menu, and later calls return
		// the same instance.
		if (menu == null) {
			menu = new SlidingMenu(this);
			menu.setMode(SlidingMenu.LEFT);
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			menu.setShadowWidthRes(R.dimen.shadow_width);
			menu.setShadowDrawable(R.drawable.shadow);
			menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			menu.setFadeDegree(0.35f);
			// SLIDING_CONTENT attaches the menu so that only the content area slides.
			menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
			menu.setMenu(R.layout.sample);
			
			ListView lv = (ListView)menu.findViewById(R.id.sliding_menu_list);
			// The order of this array must match the switch cases 0 to 5 in the row-click listener
			// below.
			SlidingMenuOptionCode[] listItems = {SlidingMenuOptionCode.MAIN_ACTIVITY, SlidingMenuOptionCode.RANKING, SlidingMenuOptionCode.NEW_CHALLENGE, SlidingMenuOptionCode.HISTORY, SlidingMenuOptionCode.PROFILE, SlidingMenuOptionCode.LOGOUT};
			
			SlidingMenuAdapter mAdapter = new SlidingMenuAdapter(listItems, GameQuestionsActivity.this);
			lv.setAdapter(mAdapter);
			
			TextView userTv = (TextView) menu.findViewById(R.id.slidingMenuUser);
			TextView ptsTv = (TextView) menu.findViewById(R.id.slidingMenuPts);
			TextView cityTv = (TextView) menu.findViewById(R.id.slidingMenuCity);
			
			userTv.setText(prefs.getValue("LOGGED_USER"));
			// For example, a stored value of "120" shows as "120 pts.".
			ptsTv.setText(prefs.getValue("LOGGED_USERPTS")+" pts.");
			cityTv.setText(prefs.getValue("LOGGED_USERCITY")+" - "+prefs.getValue("LOGGED_USERCOUNTRY"));
			
			//Build the user Image
			ImageView userIv = (ImageView) menu.findViewById(R.id.slidingMenuUserImg);
			// If no stored image is found (null), the view keeps the drawable from the layout.
			Bitmap userImage = ImageUtils.getImageBitmap(this, "user_image.png");
			if(userImage != null){
				userIv.setImageBitmap(userImage);
			}
			userIv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent profileIntent = new Intent(GameQuestionsActivity.this, UserProfileActivity.class);
					startActivity(profileIntent);
				}
			});
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					// The cases mirror listItems: 0 opens the main screen, 1 the ranking and so
					// on, up to 5 for logout.
					switch (position) {
						case 0:
							Intent myActivityIntent = new Intent(GameQuestionsActivity.this, MainActivity.class); 	
							startActivity(myActivityIntent);
							break;
						case 1:
							Intent rankingIntent = new Intent(GameQuestionsActivity.this, RankingMainActivity.class); 	
							startActivity(rankingIntent);
							break;
						case 2:
							Intent intent = new Intent(GameQuestionsActivity.this, NewChallengeActivity.class); 	
							startActivity(intent);
							break;
						case 3:
							Intent historyIntent = new Intent(GameQuestionsActivity.this, HistoryActivity.class); 	
							startActivity(historyIntent);
							break;
						case 4:
							Intent profileIntent = new Intent(GameQuestionsActivity.this, UserProfileActivity.class); 	
							startActivity(profileIntent);
							break;
						case 5:
							//Logs out from facebook (if applies) and from the app
							Session session = Session.getActiveSession();
							if(session!=null){
								session.closeAndClearTokenInformation();
							}
							
							// Set before the ad is shown, so the next onResume, such as after the
							// ad closes, finishes the logout.
							sessionClosed=true;
							// With no ad loaded, the logout happens at once with the same flags
							// that onResume uses.
							if(interstitial.isLoaded()){
								interstitial.show();
							}else{
								Intent logoutIntent = new Intent(GameQuestionsActivity.this, LoginActivity.class); 	
								logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_CLEAR_TASK);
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

	/**
	 * Empty: toggling goes through the menu object directly, as in the icon listener and in
	 * onOptionsItemSelected.
	 */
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch(item.getItemId()){
	        case android.R.id.home:
	        		// The home button opens or closes the sliding menu instead of navigating up.
	        		getSlidingMenu().toggle();
	              break;
	        default:
	              // Items other than home fall through to the base class, and its result is
	              // returned.
	              res = super.onOptionsItemSelected(item);
	              break;
		}
		return res;
	}
	
	
	/** GameQuestionsTask
	 *  Retrieves the user questions and answers from an specific game
	 */
	private class GameQuestionsTask extends AsyncTask<Void, Long, JSONArray>{
		
		ProgressDialog dialog = new ProgressDialog(GameQuestionsActivity.this);
		/**
		 * Filled inside doInBackground, so the preferences are read on the background thread.
		 */
		List<NameValuePair> gameQuestionsParameters = new ArrayList<NameValuePair>();
		
		@Override
		protected JSONArray doInBackground(Void... params) {
			
			//Game questions parameters
			String loggedUserId = prefs.getValue("LOGGED_USERID");
			String loggedUser = prefs.getValue("LOGGED_USER");
			String loggedUserPassword = prefs.getValue("LOGGED_USERPASS");
						
			BasicNameValuePair paramId = new BasicNameValuePair("iduser",loggedUserId);
			BasicNameValuePair paramName = new BasicNameValuePair("name",loggedUser);
			BasicNameValuePair paramPass = new BasicNameValuePair("password",loggedUserPassword);
			BasicNameValuePair paramGameId = new BasicNameValuePair("idgame",String.valueOf(gameId));			

			gameQuestionsParameters.add(paramId);
			gameQuestionsParameters.add(paramName);
			gameQuestionsParameters.add(paramPass);
			gameQuestionsParameters.add(paramGameId);
			
			try {
				//Make the HTTP Request
				HttpResponse httpResponse = HttpUtils.postRequest(Constants.GAME_QUESTIONS_SERVICE, gameQuestionsParameters);
				if(httpResponse!=null){
					String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());
					// The body must be a JSON array; an object or any other body throws, is
					// caught, and yields null.
					return new JSONArray(sJsonResponse);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog.setCancelable(false);
			dialog.setMessage("Cargando Historial de desafíos...");
			dialog.show();
		}
		
		@Override
		protected void onPostExecute(JSONArray result){
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			
			if(result != null){
				String loggedUsername = prefs.getValue("LOGGED_USER");
				// Requires LOGGED_USERID to hold a decimal integer, since it is compared with the
				// ids in each question.
				int loggedUserId = Integer.parseInt(prefs.getValue("LOGGED_USERID"));
				
				for (int i=0 ; i<result.length() ; i++) {
					// The try sits inside the loop, so a malformed item is skipped and the rest
					// still load.
					try {
						JSONObject jsonQuestion = result.getJSONObject(i);
						
						int questionId = jsonQuestion.getInt("id_question");
						String questionText = jsonQuestion.getString("text");
						int opponentId = jsonQuestion.getInt("id_opponent");
						int userId = jsonQuestion.getInt("id_user");
						String questionUser = jsonQuestion.getString("user");
						String questionOpponent = jsonQuestion.getString("opponent");
						
						boolean isCorrect = false;
						// An is_correct of 1 means correct; any other number means incorrect.
						if(jsonQuestion.getInt("is_correct") == 1){
							isCorrect = true;
						}
						
						//Check the opponent
						if(opponentId == loggedUserId){
							opponentId = userId;
							questionOpponent = questionUser;
						}
						
						int turn = jsonQuestion.getInt("turn");
						
						// A turn equal to the logged id makes the logged user the sender. With
						// users 7 and 3, a turn of 7 gives 7 to 3, and a turn of 3 gives 3 to 7.
						if(turn == loggedUserId){
							User fromUser = new User(loggedUserId,loggedUsername);
							User toUser = new User (opponentId,questionOpponent);
							Question question = new Question(questionId, gameId, questionText, fromUser, toUser, isCorrect);
							
							gameQuestions.add(question);
						}else{
							User toUser = new User (loggedUserId,loggedUsername);
							User fromUser = new User(opponentId,questionOpponent);
							Question question = new Question(questionId, gameId, questionText, fromUser, toUser, isCorrect);
							
							gameQuestions.add(question);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Set even when every item failed to parse, which leaves an empty list.
				gameQuestionsListView.setAdapter(new GameQuestionsAdapter(gameQuestions, GameQuestionsActivity.this));
			} else {
				// Reached when the request failed or the body did not parse as a JSON array.
				Toast.makeText(GameQuestionsActivity.this, "Lo sentimos, hubo un error inesperado. Intentelo nuevamente", Toast.LENGTH_LONG).show();
			}
		}
	}
}
