/*
 * Shows the logged-in user's past challenges, fetched from a remote history service, with a left
 * sliding navigation menu plus banner and interstitial ads. onCreate builds the views and creates
 * the sliding menu through getSlidingMenu. It then starts HistoryTask, which posts the stored user
 * id, name and password, parses the JSON array reply into Game objects in the shared games list,
 * and sets the list adapter. Tapping a row opens that game's questions by its id. Logging out from
 * the menu closes the session and sets closedSession, then either shows the interstitial, after
 * which onResume sends the user to the login screen, or goes to login at once.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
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
import com.lorratro.domain.Game;
import com.lorratro.domain.SlidingMenuOptionCode;
import com.lorratro.ui.adapters.MyGamesAdapter;
import com.lorratro.ui.adapters.SlidingMenuAdapter;
import com.lorratro.utils.HttpUtils;
import com.lorratro.utils.ImageUtils;
import com.lorratro.utils.PreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SlidingActivityBase itself instead of extending a sliding activity, so the menu is
 * built and attached by hand in getSlidingMenu.
 */
public class HistoryActivity extends SherlockActivity implements SlidingActivityBase {

	private PreferencesUtil prefs;
	private TextView emptyTxt;
	private TextView completedGamesTxt;
	private TextView completedGamesCountTxt;
	private ListView historyListView;
	/**
	 * Filled only by HistoryTask.onPostExecute and read by both the list adapter and the row click
	 * listener; row positions match its indexes because the adapter is given this same list.
	 */
	private List<Game> games;

	private AdView adView;
	private InterstitialAd interstitial;
	/**
	 * Package-private; assigned in onCreate from getSlidingMenu, which builds the menu on its
	 * first call.
	 */
	SlidingMenu menu;
	
	/**
	 * Set by the logout option and checked in onResume, so the redirect to login happens once this
	 * screen resumes after the interstitial is closed.
	 */
	private boolean closedSession;
	/**
	 * Kept so onDestroy can cancel it and dismiss its dialog.
	 */
	private HistoryTask historyTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);

		// Only the custom view is displayed, so the title is written into the custom layout's text
		// view below rather than shown by the action bar.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.layout_actionbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		
		emptyTxt = (TextView) findViewById(R.id.emptyTxt);
		completedGamesTxt = (TextView) findViewById(R.id.completedGamesTxt);
		completedGamesCountTxt = (TextView) findViewById(R.id.completedGamesCountTxt);
		
		TextView abTitle = (TextView) findViewById(R.id.actionbar_text);
	    abTitle.setText(getTitle());
	    ImageView abImage = (ImageView) findViewById(R.id.actionbar_icon);
	    
	    // The icon in the custom action bar layout opens and closes the sliding menu; menu is
	    // assigned later in onCreate, before any click can arrive.
	    abImage.setOnClickListener(new View.OnClickListener() {
	
	    	@Override
	    	public void onClick(View v) {
	    		menu.toggle();
	    	}
	    });

		// Utilities
		games = new LinkedList<Game>();
		prefs = PreferencesUtil.getInstance(this);
		historyListView = (ListView) findViewById(R.id.historyListView);

		
		// List onItemClick listener
		historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				
				// Position indexes games directly, which holds because the adapter set in
				// onPostExecute is built from this list.
				int idGame = games.get(position).getGameId();
				
				Intent intent = new Intent(HistoryActivity.this, GameQuestionsActivity.class);
				// The game id is passed under the GAME_ID extra key for GameQuestionsActivity to
				// read.
				intent.putExtra("GAME_ID", idGame);
				startActivity(intent);
			}
		});

		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.BANNER);

		// The banner is added in code into the adLayout container of activity_history.
		LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		// Loaded now so it may be ready by the time the user logs out; if it has not finished
		// loading then, logout skips it and goes straight to login.
		interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
		
		// Create ad request.
		AdRequest intAdRequest = new AdRequest.Builder().build();
		
		// Begin loading your interstitial.
		interstitial.loadAd(intAdRequest);
        
		// Must run after setContentView, because attachToActivity wraps the content that is
		// already set.
		menu = getSlidingMenu();

		// An AsyncTask runs only once, so reloading the history would need a new HistoryTask.
		historyTask = new HistoryTask();
		historyTask.execute();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Pairs with activityStop in onStop so the analytics tracker records this screen's visible
		// span.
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
		// The banner is paused and resumed with the activity and destroyed in onDestroy.
		adView.pause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		adView.destroy();
		// A request still running when the screen goes stops and leaves no dialog on a dead window
		historyTask.cancel(true);
		historyTask.dialog.dismiss();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();
		
		// If the session was closed from the menu, go back to the login screen
        if(closedSession){
            Intent logoutIntent = new Intent(this, LoginActivity.class);
            logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
            					  Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(logoutIntent);
            finish();
        }
	}

	/**
	 * Behind content is set directly on the SlidingMenu in getSlidingMenu, so these interface
	 * methods do nothing.
	 */
	@Override
	public void setBehindContentView(View v, ViewGroup.LayoutParams params) { }

	@Override
	public void setBehindContentView(View v) { }

	@Override
	public void setBehindContentView(int resId) { }

	@Override
	public SlidingMenu getSlidingMenu() {
		// Builds and wires the menu on the first call only; later calls return the same instance.
		if (menu == null) {
			// configure the SlidingMenu
			menu = new SlidingMenu(this);
			menu.setMode(SlidingMenu.LEFT);
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			menu.setShadowWidthRes(R.dimen.shadow_width);
			menu.setShadowDrawable(R.drawable.shadow);
			menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			// The fade amount applied to the behind view while it slides, on a 0 to 1 scale.
			menu.setFadeDegree(0.35f);
			menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
			menu.setMenu(R.layout.sample);

			// Injecting adapter
			ListView lv = (ListView) menu.findViewById(R.id.sliding_menu_list);
			
			TextView userTv = (TextView) menu.findViewById(R.id.slidingMenuUser);
			TextView ptsTv  = (TextView) menu.findViewById(R.id.slidingMenuPts);
			TextView cityTv = (TextView) menu.findViewById(R.id.slidingMenuCity);
			
			// The order matters: the click switch below relies on these positions, from 0 for the
			// main screen to 4 for logout.
			SlidingMenuOptionCode[] listItems = new SlidingMenuOptionCode[]{
					SlidingMenuOptionCode.MAIN_ACTIVITY,
					SlidingMenuOptionCode.RANKING,
					SlidingMenuOptionCode.NEW_CHALLENGE,
					SlidingMenuOptionCode.PROFILE,
					SlidingMenuOptionCode.LOGOUT
			};

			lv.setAdapter(new SlidingMenuAdapter(listItems, this));
			// Adding user info
			userTv.setText(prefs.getValue("LOGGED_USER"));
			// These values come from preferences saved at login and are shown as read, with a
			// points suffix and a city and country separator.
			ptsTv.setText(prefs.getValue("LOGGED_USERPTS")+" pts.");
			cityTv.setText(prefs.getValue("LOGGED_USERCITY")+" - "+prefs.getValue("LOGGED_USERCOUNTRY"));
			
			// Sliding Menu image view
			ImageView userIv = (ImageView) menu.findViewById(R.id.slidingMenuUserImg);
			// Loads a stored avatar file; when it returns null the layout's default image stays.
			Bitmap userImage = ImageUtils.getImageBitmap(this, "user_image.png");
			if(userImage != null) {
				userIv.setImageBitmap(userImage);
			}
			userIv.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					Intent profileIntent = new Intent(HistoryActivity.this, UserProfileActivity.class);
					startActivity(profileIntent);
				}
			});

			// Sliding menu options onItemClick listener
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						final int position, long id) {

					switch (position) {
					case 0:
						Intent mainActivityIntent = new Intent(HistoryActivity.this, MainActivity.class);
						startActivity(mainActivityIntent);
						break;
						
					case 1:
						Intent rankingIntent = new Intent(HistoryActivity.this, RankingMainActivity.class);
						startActivity(rankingIntent);
						break;
						
					case 2:
						Intent intent = new Intent(HistoryActivity.this, NewChallengeActivity.class);
						startActivity(intent);
						break;

					case 3:
						Intent profileIntent = new Intent(HistoryActivity.this, UserProfileActivity.class);
						startActivity(profileIntent);
						break;
						
					case 4:
						// Logout - close session
						Session session = Session.getActiveSession();
						if(session != null){
							session.closeAndClearTokenInformation();
						}
						closedSession = true;
						if(interstitial.isLoaded()){
							interstitial.show();
						}else{
							Intent logoutIntent = new Intent(HistoryActivity.this, LoginActivity.class);
				            logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				            					  Intent.FLAG_ACTIVITY_CLEAR_TASK);
				            startActivity(logoutIntent);
				            finish();
						}
						break;

					default:
						break;
					}
				}
			});
		}
		return menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// The home button toggles the sliding menu instead of navigating up.
			case android.R.id.home:
				this.getSlidingMenu().toggle();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	/**
	 * Toggling and showing are done through the menu field itself, so these interface methods do
	 * nothing.
	 */
	@Override
	public void toggle() { }

	@Override
	public void showContent() { }

	@Override
	public void showMenu() { }

	@Override
	public void showSecondaryMenu() { }

	@Override
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) { }
	
	
	/**
	 * Asynchronous Task to load the logged user's challenge history
	 * 
	 */
	private class HistoryTask extends AsyncTask<Void, Long, JSONArray> {

		ProgressDialog dialog;
		List<NameValuePair> historyParameters;

		HistoryTask() {
			// Created with the task so that onDestroy can always call dismiss on it.
			this.dialog = new ProgressDialog(HistoryActivity.this);
			this.historyParameters = new ArrayList<NameValuePair>();
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			
			// Read from preferences saved at login and sent as the form parameters iduser, name
			// and password.
			String loggedUserId = prefs.getValue("LOGGED_USERID");
			String loggedUser = prefs.getValue("LOGGED_USER");
			String loggedUserPassword = prefs.getValue("LOGGED_USERPASS");
			
			NameValuePair idUserParam = new BasicNameValuePair("iduser", loggedUserId);
			NameValuePair loggedUserParam = new BasicNameValuePair("name", loggedUser);
			NameValuePair userPasswordParam = new BasicNameValuePair("password", loggedUserPassword);
			
			historyParameters.add(idUserParam);
			historyParameters.add(loggedUserParam);
			historyParameters.add(userPasswordParam);

			HttpResponse httpResponse;

			try {
				// A null response or any exception, including malformed JSON, falls through to
				// return null, which onPostExecute reports with an error toast.
				httpResponse = HttpUtils.postRequest(Constants.HISTORY_SERVICE, historyParameters);

				if (httpResponse != null) {

					String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());

					// "null" means no history; a failed request returns null
					return (!sJsonResponse.equals("null")) ? new JSONArray(sJsonResponse) : new JSONArray();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be cancelled, so the user waits for the request; it is dismissed
			// in onPostExecute or onDestroy.
			this.dialog.setCancelable(false);
			this.dialog.setMessage("Cargando Historial de desafíos...");
			this.dialog.show();
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
			// Null means the request failed; an empty array means there is no history and leads to
			// the empty-state message below.
			if(result != null) {
				
				String loggedUsername = prefs.getValue("LOGGED_USER");
				
				// Server dates in year-month-day form with 24-hour time are reformatted to
				// day/month/two-digit-year for display.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yy");
				for(int index = 0; index < result.length(); index++) {
					try {
						
						JSONObject jsonGame = result.getJSONObject(index);
						
						int gameId = jsonGame.getInt("idgame");
						String gameUser = jsonGame.getString("name");
						String gameOpponent = jsonGame.getString("opponent");
						String gameStatus = jsonGame.getString("winner");
						String sDate = jsonGame.getString("date");
						
						// A date parse failure skips only this game, and a missing JSON field
						// skips it through the outer catch; in both cases the loop goes on to the
						// next row.
						try {
							Date date= sdf.parse(sDate);
							String gameDate = sdf2.format(date);
							
							String gameOpponentSwap = gameOpponent;
							
							// Keep the logged user as the game user
							if(gameOpponent.equals(loggedUsername)){
								gameOpponent = gameUser;
								gameUser = gameOpponentSwap;
							}
							
							Game game = new Game(gameId, gameDate, gameUser, gameOpponent, gameStatus);

							games.add(game);
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The adapter is set even when every row was skipped, in which case games is empty
				// and the empty text is shown below.
				historyListView.setAdapter(new MyGamesAdapter(games, HistoryActivity.this));
			} else {
				Toast.makeText(HistoryActivity.this, "Lo sentimos, hubo un error inesperado. Intentelo nuevamente", Toast.LENGTH_LONG).show();
				// Returning here keeps a failed request from being shown as an empty history.
				return;
			}
			
			// If there is no user history
			if(games.size() == 0){
				emptyTxt.setVisibility(View.VISIBLE);
				completedGamesTxt.setVisibility(View.GONE);
				completedGamesCountTxt.setVisibility(View.GONE);
			}else{
				emptyTxt.setVisibility(View.GONE);
				completedGamesTxt.setText("Desafíos completados");
				// For example, three parsed games show a count of "3 en total".
				completedGamesCountTxt.setText(games.size()+" en total");
				completedGamesTxt.setVisibility(View.VISIBLE);
				completedGamesCountTxt.setVisibility(View.VISIBLE);
			}
		}
	}
}
