/*
 * Shows the users matching a search text passed in the launching intent, lets the player pick one
 * as an opponent, and hosts a left sliding menu plus banner and interstitial ads. onCreate binds
 * the list to the shared userList and imageUrls lists, then runs SearchUsersTask, which posts the
 * text with the stored credentials and, back on the UI thread, appends matching users and their
 * image URLs to both lists in step. Tapping a row runs NewGameTask for that user; a success reply
 * opens AskQuestionActivity with the opponent and game id. Logging out from the menu sets
 * closedSession so that onResume sends the user to LoginActivity, and onDestroy cancels any
 * running task and closes its dialog.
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
import com.lorratro.domain.SlidingMenuOptionCode;
import com.lorratro.domain.User;
import com.lorratro.ui.adapters.SearchUsersAdapter;
import com.lorratro.ui.adapters.SlidingMenuAdapter;
import com.lorratro.utils.HttpUtils;
import com.lorratro.utils.ImageUtils;
import com.lorratro.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchUsersActivity extends SherlockActivity implements SlidingActivityBase {
	
	/**
	 * Its rows come from userList and imageUrls through SearchUsersAdapter, so a row position
	 * indexes both lists.
	 */
	private ListView searchUsersList;
	private List<User> userList;
	private List<String> imageUrls;
	private PreferencesUtil prefs;
	private AdView adView;
	/**
	 * Set only by the logout menu entry; onResume checks it to leave for the login screen once an
	 * interstitial shown at logout is closed.
	 */
	private boolean closedSession;
	private SearchUsersTask searchUsersTask;
	private NewGameTask newGameTask;
	private InterstitialAd interstitial;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_searchusers);
		
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.layout_actionbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		
		TextView abTitle = (TextView) findViewById(R.id.actionbar_text);
		abTitle.setText(getTitle());
		ImageView abImage = (ImageView) findViewById(R.id.actionbar_icon);
		abImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The menu field is assigned at the end of onCreate, and clicks can only arrive
				// after onCreate returns, so the field is set by the time this runs.
				menu.toggle();
			}
		});
		
		searchUsersList = (ListView) findViewById(R.id.searchUsersList);
		userList = new LinkedList<User>();
		prefs = PreferencesUtil.getInstance(this);
		
		// Get image urls to display
		imageUrls = new LinkedList<String>();
		// The adapter is given these very list objects, which stay empty until SearchUsersTask
		// appends to them.
		searchUsersList.setAdapter(new SearchUsersAdapter(userList, imageUrls, this));
		
		// Set click listener
		searchUsersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				// Position maps straight into userList because users and image URLs are added in
				// the same order with nothing skipped between them.
				User opponentUser = userList.get(position);
				newGameTask = new NewGameTask();
				newGameTask.execute(opponentUser);
			}
		});
		
		Intent intent = getIntent();
		// The launching intent must carry an extras bundle with a SEARCH_USERS string; that text
		// is what SearchUsersTask sends as the search query.
		String searchUsersTxt = intent.getExtras().getString("SEARCH_USERS");
		
		// AdMob
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_UNIT_ID");
		adView.setAdSize(AdSize.BANNER);
		
		// AdMob Interstitial
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_UNIT_ID");
		AdRequest intAdRequest = new AdRequest.Builder().build();
		// The interstitial is loaded now so it may be ready if the user logs out; the logout entry
		// falls back to direct navigation when it isn't.
		interstitial.loadAd(intAdRequest);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
		layout.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		// Must run after prefs is set, since building the menu reads the logged user's name,
		// points and city from preferences.
		menu = getSlidingMenu();
		searchUsersTask = new SearchUsersTask();
		searchUsersTask.execute(searchUsersTxt);
	}
	
	@Override
	public void onStart() {
		super.onStart();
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
		// The banner's pause, resume and destroy calls follow the activity lifecycle so the ad
		// stops work while the screen is hidden or gone.
		adView.pause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		adView.destroy();
		// A request still running when the screen goes stops and leaves no dialog on a dead window
		if (searchUsersTask != null) {
			searchUsersTask.cancel(true);
			searchUsersTask.dialog.dismiss();
		}
		if (newGameTask != null) {
			newGameTask.cancel(true);
			newGameTask.dialog.dismiss();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();
		if(closedSession) {
			Intent logoutIntent = new Intent(SearchUsersActivity.this, LoginActivity.class);
			// CLEAR_TASK together with CLEAR_TOP starts the login screen in a fresh task, so Back
			// cannot return to screens of the logged-out user.
			logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(logoutIntent);
			finish();
		}
	}
	
	/*************************** INTERFACE METHODS***************************/

	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
		
	}

	/**
	 * This method and the other empty interface methods here do nothing; the menu is built and
	 * controlled only through getSlidingMenu and the object it returns.
	 */
	public void setBehindContentView(int layoutResID) {
		
	}

	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
		
	}

	/**
	 * Null until the first getSlidingMenu call, which builds it once and keeps it for every later
	 * call.
	 */
	SlidingMenu menu;
	
	public void setBehindContentView(View view) {
		
	}

	public SlidingMenu getSlidingMenu() {
		// Lazy creation means configuration, attachment and listener setup happen exactly once,
		// however many times the menu is requested.
		if(menu == null) {
			menu = new SlidingMenu(this);
			menu.setMode(SlidingMenu.LEFT);
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			menu.setShadowWidthRes(R.dimen.shadow_width);
			menu.setShadowDrawable(R.drawable.shadow);
			menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			menu.setFadeDegree(0.35f);
			menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
			menu.setMenu(R.layout.sample);
			
			ListView lv = (ListView) menu.findViewById(R.id.sliding_menu_list);
			// The click switch below picks the action by position, so it assumes the list shows
			// these entries in this order: 0 main, 1 ranking, 2 history, 3 profile, 4 logout.
			SlidingMenuOptionCode[] listItems = {
					SlidingMenuOptionCode.MAIN_ACTIVITY, 
					SlidingMenuOptionCode.RANKING, 
					SlidingMenuOptionCode.HISTORY, 
					SlidingMenuOptionCode.PROFILE, 
					SlidingMenuOptionCode.LOGOUT
			};
			
			lv.setAdapter(new SlidingMenuAdapter(listItems, this));
			
			TextView userTv = (TextView) menu.findViewById(R.id.slidingMenuUser);
			TextView ptsTv = (TextView) menu.findViewById(R.id.slidingMenuPts);
			TextView cityTv = (TextView) menu.findViewById(R.id.slidingMenuCity);
			
			userTv.setText(prefs.getValue("LOGGED_USER"));
			// Points stored as "120" show as "120 pts."; the city line joins city and country with
			// a dash.
			ptsTv.setText(prefs.getValue("LOGGED_USERPTS") + " pts.");
			cityTv.setText(prefs.getValue("LOGGED_USERCITY") + " - " + prefs.getValue("LOGGED_USERCOUNTRY"));
			
			ImageView userIv = (ImageView) menu.findViewById(R.id.slidingMenuUserImg);
			Bitmap userImage = ImageUtils.getImageBitmap(this, "user_image.png");
			// When no saved image is found, the layout's default picture stays in place.
			if(userImage != null) {
				userIv.setImageBitmap(userImage);
			}
			
			userIv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent profileIntent = new Intent(SearchUsersActivity.this, UserProfileActivity.class);
					startActivity(profileIntent);
				}
			});
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								
					switch(position) {
						case (0):
							Intent myActivityIntent = new Intent(SearchUsersActivity.this, MainActivity.class);
							startActivity(myActivityIntent);
							// Only this entry closes the current screen; ranking, history and
							// profile open on top so Back returns here.
							finish();
							break;
						case (1):
							Intent rankingIntent = new Intent(SearchUsersActivity.this, RankingMainActivity.class);
							startActivity(rankingIntent);
							break;
						case (2):
							Intent historyIntent = new Intent(SearchUsersActivity.this, HistoryActivity.class);
							startActivity(historyIntent);
							break;
						case (3):
							Intent profileIntent = new Intent(SearchUsersActivity.this, UserProfileActivity.class);
							startActivity(profileIntent);
							break;
						case (4):
							// Logout clears the Facebook session and its token before leaving,
							// whichever path is then taken.
							Session session = Session.getActiveSession();
							if (session != null) {
								session.closeAndClearTokenInformation();
							}
							// Set before the ad is shown: showing the interstitial covers this
							// screen, and when the ad closes onResume sees the flag and opens the
							// login screen.
							closedSession = true;
							if(interstitial.isLoaded()) {
								interstitial.show();
							} else {
								Intent logoutIntent = new Intent(SearchUsersActivity.this, LoginActivity.class);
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

	public void toggle() {
		
	}

	public void showContent() {
		
	}

	public void showMenu() {
		
	}

	public void showSecondaryMenu() {
		
	}
	
	/*************************** END INTERFACE METHODS***************************/
	
	/**
	 * Handle the action bar item clicks here. The Home button
	 * toggles the sliding menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Goes through getSlidingMenu instead of the empty toggle method above, which
				// would do nothing.
				getSlidingMenu().toggle();
				ret = true;
				break;
		
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}
	
	/**
	 * Class handling the AsyncTask for searching users in the web service
	 *
	 */
	private class SearchUsersTask extends AsyncTask<String, Long, JSONArray> {
		
		/**
		 * Created along with the task on the UI thread; onDestroy also reaches this field to
		 * dismiss it.
		 */
		ProgressDialog dialog = new ProgressDialog(SearchUsersActivity.this);
		List<NameValuePair> searchUsersParameters = new ArrayList<NameValuePair>();
		private boolean userAuthorized = false;

		@Override
		protected JSONArray doInBackground(String... params) {
			
			String searchTxt = params[0];
			String loggedUser = prefs.getValue("LOGGED_USER");
			String loggedUserPassword = prefs.getValue("LOGGED_USERPASS");
			
			BasicNameValuePair param1 = new BasicNameValuePair("text", searchTxt);
			BasicNameValuePair param2 = new BasicNameValuePair("name", loggedUser);
			BasicNameValuePair param3 = new BasicNameValuePair("password", loggedUserPassword);
			
			searchUsersParameters.add(param1);
			searchUsersParameters.add(param2);
			searchUsersParameters.add(param3);
			
			try {				
				// A null response or any exception, such as a body that is not a JSON array, ends
				// in null, which onPostExecute turns into an error toast; the HTTP status is not
				// checked here.
				HttpResponse httpResponse = HttpUtils.postRequest(Constants.SEARCH_USERS_SERVICE, searchUsersParameters);
				if(httpResponse != null) {
					String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());
					Log.d("SearchUsers", "Response => " + sJsonResponse);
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
			dialog.setMessage("Buscando usuarios...");
			dialog.show();
		}
		
		@Override
		protected void onPostExecute(JSONArray result) {
			
			// Dismissed first so the dialog closes on both the success and the error path.
			if(dialog.isShowing()) {
				dialog.dismiss();
			}
			
			if(result != null) {
				
				String sLoggedUserId = prefs.getValue("LOGGED_USERID");
				// The logged user's own id is read so that the searcher is left out of the
				// results.
				int loggedUserId = Integer.parseInt(sLoggedUserId);
				
				for(int i = 0; i < result.length(); i++) {
					// Each array element is parsed on its own; an element missing a field throws
					// before anything is added, so it is skipped whole and userList and imageUrls
					// keep equal lengths.
					try {
						JSONObject jsonUser = result.getJSONObject(i);
						int userId = jsonUser.getInt("iduser");
						if(userId != loggedUserId) {
							String name = jsonUser.getString("name");
							String mail = jsonUser.getString("email");
							String city = jsonUser.getString("city");
							String status = jsonUser.getString("status");
							int points = jsonUser.getInt("pts");
							int games = jsonUser.getInt("num_games");
							User user = new User(userId, name, mail, city, status, points, "1");
							user.setGames(games);
							userList.add(user);
							
							// Add user image url
							String userImageUrl = Constants.IMAGE_URL + name + ".jpg";
							imageUrls.add(userImageUrl);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Setting a new adapter over the filled lists makes the list redraw with the added
				// rows.
				searchUsersList.setAdapter(new SearchUsersAdapter(userList, imageUrls, SearchUsersActivity.this));
			} else {
				Toast.makeText(SearchUsersActivity.this, "Lo sentimos, hubo un error inesperado. Intentelo nuevamente", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Class helper responsible for initializing a new game
	 *
	 */
	private class NewGameTask extends AsyncTask<User, Long, JSONObject> {
		
		ProgressDialog dialog = new ProgressDialog(SearchUsersActivity.this);
		/**
		 * Filled in two stages: onPreExecute on the UI thread adds iduser, name and password, then
		 * doInBackground appends idopponent, giving four parameters in that order.
		 */
		List<NameValuePair> newGameParameters = new ArrayList<NameValuePair>();
		/**
		 * Kept on the task so onPostExecute can pass the chosen opponent to the game screen.
		 */
		User opponent = null;

		@Override
		protected JSONObject doInBackground(User... params) {
			opponent = params[0];
			int opponentId = opponent.getUserId();
			
			BasicNameValuePair param1 = new BasicNameValuePair("idopponent", String.valueOf(opponentId));
			newGameParameters.add(param1);
			
			try {				
				HttpResponse httpResponse = HttpUtils.postRequest(Constants.NEW_GAME_SERVICE, newGameParameters);
				// Only an HTTP 200 reply is parsed; any other status leads to a null result and an
				// error toast.
				if(httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());
					return new JSONObject(sJsonResponse);
				} else {
					Log.d("SearchUsers", "Search Users => " + httpResponse.getStatusLine().getStatusCode());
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
			dialog.setMessage("Iniciando juego...");
			dialog.show();
			
			String sUserId = prefs.getValue("LOGGED_USERID");
			String loggedUser = prefs.getValue("LOGGED_USER");
			String loggedUserPassword = prefs.getValue("LOGGED_USERPASS");
			
			BasicNameValuePair param1 = new BasicNameValuePair("iduser", sUserId);
			BasicNameValuePair param2 = new BasicNameValuePair("name", loggedUser);
			BasicNameValuePair param3 = new BasicNameValuePair("password", loggedUserPassword);
			
			newGameParameters.add(param1);
			newGameParameters.add(param2);
			newGameParameters.add(param3);
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			
			if(dialog.isShowing()) {
				dialog.dismiss();
			}
			
			if(result != null) {
				try {
					// A reply counts as success only when status equals "success"; a missing
					// status or game field throws JSONException and shows the same error toast.
					boolean gameOk = result.getString("status").equals("success");
					
					if(gameOk) {
						int gameId = result.getInt("game");
						Intent intent = new Intent(SearchUsersActivity.this, AskQuestionActivity.class);
						intent.putExtra("OPPONENT", opponent);
						intent.putExtra("GAME_ID", gameId);
						startActivity(intent);
					} else {
						Toast.makeText(SearchUsersActivity.this, "Lo sentimos, hubo un error inesperado. Intentelo nuevamente", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(SearchUsersActivity.this, "Lo sentimos, hubo un error inesperado. Intentelo nuevamente", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(SearchUsersActivity.this, "Lo sentimos, hubo un error inesperado. Intentelo nuevamente", Toast.LENGTH_LONG).show();
			}
		}
	}
}
