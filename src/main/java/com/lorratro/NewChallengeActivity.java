/*
 * Lets the logged-in user start a game against another user, either by typing a username to search
 * for or by tapping one of three suggested opponents fetched from the server. It also hosts a left
 * sliding navigation menu, a Facebook request dialog that earns points, and a logout that may show
 * an interstitial ad first. onCreate wires the views, starts SuggestedUsersTask and builds the
 * menu. Each AsyncTask inner class posts form parameters through HttpUtils and acts on the JSON
 * reply on the UI thread. When the Facebook session opens, data flows from onSessionStateChange
 * through UserImageTask to RegisterTask and sometimes UserInfoTask. The logged user's name,
 * password, id, points, city and country live in PreferencesUtil, which most server tasks read.
 */
package com.lorratro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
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

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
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

public class NewChallengeActivity extends SherlockFragmentActivity implements SlidingActivityBase{

	/**
	 * Typing a name here and pressing the keyboard's search action opens SearchUsersActivity; the
	 * listener is set in onCreate.
	 */
	private EditText newChallengeSearch;
	/**
	 * The three suggested* view groups are fixed slots 1 to 3; slot n shows entry n-1 of
	 * suggestedUsers and, when tapped, challenges it.
	 */
	private LinearLayout suggested1;
	private LinearLayout suggested2;
	private LinearLayout suggested3;
	private TextView suggested1Name;
	private TextView suggested2Name;
	private TextView suggested3Name;
	private TextView suggested1City;
	private TextView suggested2City;
	private TextView suggested3City;
	private TextView suggested1Pts;
	private TextView suggested2Pts;
	private TextView suggested3Pts;
	private ImageView suggested1Img;
	private ImageView suggested2Img;
	private ImageView suggested3Img;
	/**
	 * SuggestedUsersTask fills this in reply order. It starts empty, so a tap on a slot before the
	 * reply arrives, or after a failed request, does nothing because of the size checks in the
	 * click listeners.
	 */
	private List<User> suggestedUsers;
	/**
	 * Store for the logged user's name, password, id, points, city and country. The Facebook login
	 * chain writes it, and the server tasks and the sliding menu header read it.
	 */
	private PreferencesUtil prefs;
	private TextView rankingPointsTxt;
	private TextView shareFacebook;
	/**
	 * Loaded in onCreate and shown only on logout, if it has finished loading by then.
	 */
	private InterstitialAd interstitial;
	/**
	 * Built lazily by getSlidingMenu. The action bar icon toggles this object directly, because
	 * the activity's own toggle method is empty.
	 */
	SlidingMenu menu;
	/**
	 * UserImageTask fills this with the JPEG bytes of the Facebook picture; strImageBase64 holds
	 * the same bytes as Base64 without line breaks, for the registration request.
	 */
	private byte[] userImageBytes;
	private String strImageBase64;
	/**
	 * Set when the logout menu entry is chosen. onResume then sends the user to LoginActivity
	 * instead of resuming, which also covers coming back from the interstitial ad.
	 */
	private boolean closedSession;
	/**
	 * Latest game request, kept so onDestroy can cancel it and close its progress dialog; each
	 * slot tap replaces it with a new task.
	 */
	private NewGameTask newGameTask;
	/**
	 * Filled from the Facebook profile in onSessionStateChange and read by
	 * RegisterTask.onPreExecute, so they are set before UserImageTask completes and starts the
	 * registration.
	 */
	String username;
	String userPassword;
	String userMail;
	String userCity;
	String userCountry;
	/**
	 * Server-side id returned by a successful registration, also stored as LOGGED_USERID.
	 */
	private int triviaUserId;
	private AdView adView;
	
	/**
	 * Loader and display options for the suggested users' pictures, both configured in onCreate.
	 */
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	/**
	 * Facebook login button; it is hidden at start when no session is open, and RegisterTask shows
	 * it again.
	 */
	private LoginButton authButton;
	/**
	 * Receives the lifecycle calls forwarded below and delivers session changes to callback.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * One listener shared by all three suggested pictures, so each URL fades in only the first
	 * time it loads.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	/**
	 * True between onResume (when no logout has happened) and onPause.
	 */
	private boolean isResumed = false;
	
	/**
	 * Forwards every Facebook session state change, delivered through uiHelper, to
	 * onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
	/**
	 * Builds the screen in an order the later calls depend on. uiHelper exists before any session
	 * callback, prefs is set before getSlidingMenu reads it for the menu header, and the menu
	 * field is assigned before any tap on the action bar icon can reach menu.toggle().
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_newchallenge);
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		
		authButton = (LoginButton)findViewById(R.id.authButton);
		// Asks for status, email and location read permissions; the email and hometown read in
		// onSessionStateChange come from this login.
		authButton.setReadPermissions("user_status", "email", "user_location");
        
        // With no open session the button is hidden and gets the login artwork; with an open
        // session it gets the logout artwork. Passing zeros clears any compound drawables, so only
        // the background shows.
        if (!Session.getActiveSession().isOpened()){
        	authButton.setVisibility(View.GONE);
        	
        	authButton.setBackgroundResource(R.drawable.ingrsarfcb_btn);        
            authButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
        	authButton.setBackgroundResource(R.drawable.salirfcb_btn);
            authButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        }
		
		// Replaces the standard action bar content with a custom layout whose title and icon are
		// set just below.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.layout_actionbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		
		TextView abTitle = (TextView)findViewById(R.id.actionbar_text);
		abTitle.setText(getTitle());
		
		ImageView abImage = (ImageView)findViewById(R.id.actionbar_icon);
		abImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menu.toggle();								
			}
		});
		
		suggestedUsers = new ArrayList<User>();
		prefs = PreferencesUtil.getInstance(this);
		
		newChallengeSearch = (EditText) findViewById(R.id.newChallengeSearch);
		suggested1 = (LinearLayout) findViewById(R.id.suggested1);
		suggested2 = (LinearLayout) findViewById(R.id.suggested2);
		suggested3= (LinearLayout) findViewById(R.id.suggested3);
		suggested1Name = (TextView) findViewById(R.id.suggested1Name);	
		suggested2Name = (TextView) findViewById(R.id.suggested2Name);
		suggested3Name = (TextView) findViewById(R.id.suggested3Name);
		suggested1City = (TextView) findViewById(R.id.suggested1City);	
		suggested2City = (TextView) findViewById(R.id.suggested2City);
		suggested3City = (TextView) findViewById(R.id.suggested3City);
		suggested1Pts = (TextView) findViewById(R.id.suggested1Pts);	
		suggested2Pts = (TextView) findViewById(R.id.suggested2Pts);
		suggested3Pts = (TextView) findViewById(R.id.suggested3Pts);
		suggested1Img = (ImageView) findViewById(R.id.suggested1Img);	
		suggested2Img = (ImageView) findViewById(R.id.suggested2Img);
		suggested3Img = (ImageView) findViewById(R.id.suggested3Img);
		
		rankingPointsTxt = (TextView) findViewById(R.id.earnRankingPoints);
		shareFacebook = (TextView) findViewById(R.id.shareFacebook);
		
		
		// Only the search IME action is consumed; other actions return false and keep their
		// default handling. An empty entry and the user's own name each show a toast instead of
		// opening the search.
		newChallengeSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			  @Override
			  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			      boolean handled = false;
			      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			    	  
			    	  String searchTxt = newChallengeSearch.getText().toString();
			    	  // A non-empty entry is compared with LOGGED_USER by exact, case-sensitive
			    	  // equality before the search screen opens with it as the SEARCH_USERS extra.
			    	  if (searchTxt != null && searchTxt.length() > 0){
			    		  String loggedUsername = prefs.getValue("LOGGED_USER");
			    		  if (!loggedUsername.equals(searchTxt)){
			    			  Intent intent = new Intent(NewChallengeActivity.this, SearchUsersActivity.class);
			    			  intent.putExtra("SEARCH_USERS", searchTxt);
			    			  startActivity(intent);
			    		  } else {
			    			  Toast.makeText(NewChallengeActivity.this, "No puedes iniciar un desafío contra ti mismo", Toast.LENGTH_LONG).show();

			    		  }
			    	  } else {
			    		  Toast.makeText(NewChallengeActivity.this, "Ingresa el nombre de usuario con el que deseas iniciar un desafío", Toast.LENGTH_LONG).show();
			    	  }
			          handled = true;
			      }
			      return handled;
			  }
			});
		
		// The points text opens the ranking screen.
		rankingPointsTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent rankingPointsIntent = new Intent(NewChallengeActivity.this, RankingMainActivity.class);
				startActivity(rankingPointsIntent);
			}
		});
		
		// With an open session this opens the request dialog, which can earn points. Otherwise it
		// clicks the hidden login button in code, triggering the button's own login handling
		// instead of the dialog.
		shareFacebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session.isOpened()) {
					sendRequestDialog();
				} else {
					authButton.performClick();
				}
			}
		});

		// The loader singleton is initialized with default settings. The options show a
		// placeholder while loading, stretch pictures to the view size and round their corners
		// with radius 5.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.fotoperfil_desafio)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(5))
			.build();
		
		
		// Each slot's guard checks that the list holds at least index+1 users before starting a
		// NewGameTask with that user; for example, slot 3 needs a size of 3 or more.
		suggested1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				if (suggestedUsers.size() <= 0) return;
				User selectedUser = suggestedUsers.get(0);
				newGameTask = new NewGameTask();
				newGameTask.execute(selectedUser);
				
			}
		});
		
		suggested2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				if (suggestedUsers.size() <= 1) return;
				User selectedUser = suggestedUsers.get(1);
				newGameTask = new NewGameTask();
				newGameTask.execute(selectedUser);
				
			}
		});
		
		suggested3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				if (suggestedUsers.size() <= 2) return;
				User selectedUser = suggestedUsers.get(2);
				newGameTask = new NewGameTask();
				newGameTask.execute(selectedUser);
				
			}
		});

		// The interstitial starts loading now so it has time to be ready if the user logs out from
		// the menu.
		interstitial = new InterstitialAd(NewChallengeActivity.this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		AdRequest intAdRequest = new AdRequest.Builder().build();
		interstitial.loadAd(intAdRequest);
		
		// Building the menu here attaches it to the activity; this has to come after prefs is
		// assigned.
		menu = getSlidingMenu();

		// Fetches the server's suggested opponents; the reply fills the three slots.
		SuggestedUsersTask suggestedUsersTask = new SuggestedUsersTask();
		suggestedUsersTask.execute();
		
		

	}

	/**
	 * onStart and onStop report this screen's visibility to the analytics tracker in matching
	 * pairs.
	 */
	@Override
	  public void onStop() {
		    super.onStop();
		    EasyTracker.getInstance(this).activityStop(this);
		  }
	
	 /**
	  * When closedSession is set, the Facebook helper is not resumed. Instead the login screen
	  * starts with CLEAR_TOP and CLEAR_TASK, so this task's screens are removed, and this activity
	  * finishes.
	  */
	 @Override
	 public void onResume() {
	     super.onResume();
	     if (!closedSession){
		     uiHelper.onResume();
		     isResumed = true;
	     } else {
	    	 Intent logoutIntent = new Intent(NewChallengeActivity.this, LoginActivity.class);
			 logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			 startActivity(logoutIntent);
			 finish();
	     }
	 }

	   /**
	    * Keeps the Facebook helper's lifecycle in step and marks the screen as no longer resumed.
	    */
	   @Override
	public void onPause() {
	  super.onPause();
	  uiHelper.onPause();
	  isResumed = false;
	 }

	 /**
	  * Passing the result to uiHelper lets the Facebook login flow complete when the login screen
	  * returns.
	  */
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
	     super.onActivityResult(requestCode, resultCode, data);
	     uiHelper.onActivityResult(requestCode, resultCode, data);
	 }

	 @Override
		public void onDestroy() {
		    super.onDestroy();
		    uiHelper.onDestroy();
		    // A request still running when the screen goes stops and leaves no dialog on a dead window
		    if (newGameTask != null) {
		    	newGameTask.cancel(true);
		    	newGameTask.dialog.dismiss();
		    }
		}

		/**
		 * Saves the Facebook session state so uiHelper.onCreate can restore it from the bundle.
		 */
		@Override
		protected void onSaveInstanceState(Bundle outState) {
		    super.onSaveInstanceState(outState);
		    uiHelper.onSaveInstanceState(outState);
		}
	
	@Override
	public void onStart() {
	    super.onStart();

	    EasyTracker.getInstance(this).activityStart(this);
	}
	   
	/**
	 * The SlidingActivityBase callbacks in this class are empty; the menu is built through
	 * getSlidingMenu and shown through the SlidingMenu object itself.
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

	/**
	 * Builds the menu only on the first call and returns the same instance after that. It slides
	 * from the left, opens with a swipe anywhere on the content, and fades by 0.35. The header
	 * reads name, points, city and country from prefs, so prefs must be set first; if no saved
	 * picture exists, the image view is left unchanged.
	 */
	@Override
	public SlidingMenu getSlidingMenu() {
		if (menu == null){
			 menu = new SlidingMenu(this);
			 menu.setMode(SlidingMenu.LEFT);
			 menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			 menu.setShadowWidthRes(R.dimen.shadow_width);
			 menu.setShadowDrawable(R.drawable.shadow);
			 menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			 menu.setFadeDegree(0.35f);
			 menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
			 menu.setMenu(R.layout.sample);
			 ListView lv = (ListView)menu.findViewById(R.id.sliding_menu_list);
			 // This order must match the positions handled in the item click switch below: 0 main,
			 // 1 ranking, 2 history, 3 profile, 4 logout.
			 SlidingMenuOptionCode[] listItems = new SlidingMenuOptionCode[] {
							SlidingMenuOptionCode.MAIN_ACTIVITY,
							SlidingMenuOptionCode.RANKING,
							SlidingMenuOptionCode.HISTORY,
							SlidingMenuOptionCode.PROFILE,
							SlidingMenuOptionCode.LOGOUT
							};
			 lv.setAdapter(new SlidingMenuAdapter(listItems, this));
			 
			 //Configuro los datos de usuario logueado
			 TextView userTv = (TextView)menu.findViewById(R.id.slidingMenuUser);
			 TextView ptsTv = (TextView)menu.findViewById(R.id.slidingMenuPts);
			 TextView cityTv = (TextView)menu.findViewById(R.id.slidingMenuCity);
			 
			 userTv.setText(prefs.getValue("LOGGED_USER"));
			 // These texts come from prefs when the menu is built. Because the menu is built once,
			 // later point changes from AddPointsTask or UserInfoTask do not show here while this
			 // activity lives.
			 ptsTv.setText(prefs.getValue("LOGGED_USERPTS") + " pts.");
			 cityTv.setText(prefs.getValue("LOGGED_USERCITY") + " - " + prefs.getValue("LOGGED_USERCOUNTRY"));
			 
			 ImageView userIv = (ImageView)menu.findViewById(R.id.slidingMenuUserImg);
			 Bitmap userImage = ImageUtils.getImageBitmap(this, "user_image.png");
			 if (userImage != null){
				 userIv.setImageBitmap(userImage);
			 }
			 
			 userIv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent profileIntent = new Intent(NewChallengeActivity.this, UserProfileActivity.class);
						startActivity(profileIntent);			
					}
				});
			 
			 
			 lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						switch(position){
							case 0://Inicio
								Intent intent = new Intent(NewChallengeActivity.this, MainActivity.class);
								startActivity(intent);
								break;
							case 1://Ranking
								Intent rankingIntent = new Intent(NewChallengeActivity.this, RankingMainActivity.class);
								startActivity(rankingIntent);
								break;
							case 2://Historial
								Intent historyIntent = new Intent(NewChallengeActivity.this, HistoryActivity.class);
								startActivity(historyIntent);
								break;
							case 3://Mi perfil
								Intent profileIntent = new Intent(NewChallengeActivity.this, UserProfileActivity.class);
								startActivity(profileIntent);
								break;
							case 4://Cerrar sesión
								
								// Logout closes the Facebook session and clears its token, then
								// sets closedSession. It either shows the ad, leaving onResume to
								// open the login screen once the ad closes, or goes to the login
								// screen at once.
								Session session = Session.getActiveSession();
						        if (session != null) {
								    session.closeAndClearTokenInformation();
								}
								
								closedSession = true;		
								
								if (interstitial.isLoaded()){
									interstitial.show();
								} else {
									Intent logoutIntent = new Intent(NewChallengeActivity.this, LoginActivity.class);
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
	
	/**
	 * Opens a Facebook requests dialog for the active session with a fixed message and the
	 * frictionless flag. A returned request id means a request was sent: AddPointsTask asks the
	 * server for the bonus, and the toast announces 5 points before the reply arrives. No id means
	 * the dialog closed without sending; an error shows nothing.
	 */
	private void sendRequestDialog() {
        Bundle params = new Bundle();
        params.putString("message", "test");
        params.putString("frictionless", "1");

        WebDialog requestsDialog = (
            new WebDialog.RequestsDialogBuilder(NewChallengeActivity.this,
                Session.getActiveSession(),
                params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values,
                        FacebookException error) {
                        if (error == null) {
                            final String requestId = values.getString("request");
                            if (requestId != null) {
								AddPointsTask addPointsTask = new AddPointsTask();
								addPointsTask.execute();
								Toast.makeText(getApplicationContext(), "Solicitud enviada, se le agregarán 5 puntos!", Toast.LENGTH_SHORT).show();

                            } else {
								Toast.makeText(getApplicationContext(), "Solicitud cancelada ", Toast.LENGTH_SHORT).show();
                            }
                        }   
                    }

                })
                .build();
        requestsDialog.show();
    }
	
	/**
	 * Builds the same requests dialog through the generic builder with the apprequests action, but
	 * adds no points. It shows four different toasts for a user cancellation, any other error, a
	 * sent request and a dialog closed without sending.
	 */
	public void run() {
	    Bundle parameters = new Bundle();
	    parameters.putString("message", "Test");
	    parameters.putString("frictionless", "1");

	    WebDialog.Builder builder = new WebDialog.Builder(this, Session.getActiveSession(), "apprequests",
	        parameters);

	    builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {

	        @Override
	        public void onComplete(Bundle values, FacebookException error) {
	            if (error != null) {
	                if (error instanceof FacebookOperationCanceledException) {
	                    Toast.makeText(NewChallengeActivity.this, "Request cancelled", Toast.LENGTH_SHORT).show();
	                } 
	                else {
	                    Toast.makeText(NewChallengeActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
	                }
	            } 
	            else {
	                String requestId = values.getString("request");
	                if (requestId != null) {
	                    Toast.makeText(NewChallengeActivity.this, "Solicitud enviada!", Toast.LENGTH_SHORT).show();
	                } 
	                else {
	                    Toast.makeText(NewChallengeActivity.this, "Solicitud cancelada", Toast.LENGTH_SHORT).show();
	                }
	            }   
	        }

	    });

	    WebDialog webDialog = builder.build();
	    webDialog.show();
	}

	  /**
	   * The home button toggles the sliding menu; any other item goes to the superclass.
	   */
	  @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean handled = false;
	        switch (item.getItemId()) {
	        case android.R.id.home:
	            getSlidingMenu().toggle();
	            handled = true;
	            break;           
	            
	        }
	        if(!handled){
	            handled = super.onOptionsItemSelected(item);
	        }
	        return handled;
	    }
	  
	  /**
	   * Clears the fragment back stack on every state change. Only when the session is open does
	   * it ask Facebook for the user's profile and start the registration chain: profile values go
	   * to fields and prefs, UserImageTask downloads the picture, and its completion runs
	   * RegisterTask.
	   */
	  private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
		  FragmentManager manager = getSupportFragmentManager();
	        int backStackSize = manager.getBackStackEntryCount();
	        for (int i = 0; i < backStackSize; i++) {
	            manager.popBackStack();
	        }
	        
	        if (state.isOpened()) {
	        	Request request = Request.newMeRequest(session, new Request.GraphUserCallback(){

					@Override
					public void onCompleted(GraphUser user,
							Response response) {
						// Replies that belong to a session that is no longer the active one are
						// ignored.
						if (session == Session.getActiveSession()) {
		                       if (user != null) {
		                    	   try {
		                    		   	String userId = user.getId();
		                    		   	String userPhoto = "http://graph.facebook.com/" + userId + "/picture?type=large";
		                    		   	
		                    		   	userMail = (String) response.getGraphObject().getProperty("email");
		                    		   	username = user.getUsername();		                    		   	
		                    			String firstName = user.getFirstName();
		                    			String lastName = user.getLastName();
		                    			// The password sent to the server is the first name
		                    			// followed by the last name; for example, Ann and Bell
		                    			// give AnnBell.
		                    			userPassword = firstName + lastName;
		                    			
		                    			JSONObject jsonUserData = user.getInnerJSONObject();
		                    			String email = null;
		                    			if (jsonUserData.has("email")){
		                    				email = jsonUserData.getString("email");
		                    			}
		                    			
		                    			userCity = null;
		                    			userCountry = null;
		                    			
		                    			// A hometown such as "Salto, Uruguay" splits into city
		                    			// "Salto" and country " Uruguay", keeping the leading
		                    			// space. With no comma, index 1 throws and the catch below
		                    			// swallows it, so nothing is saved and no image task
		                    			// starts. An empty name leaves both null. With no
		                    			// hometown, a fixed city and country are used and the mail
		                    			// is rebuilt from first and last name.
		                    			if (jsonUserData.has("hometown")){
			                    			String userCityCountry = user.getInnerJSONObject().getJSONObject("hometown").getString("name");
			            					if (userCityCountry != null && userCityCountry.length() > 0){
			            						userCity = userCityCountry.split(",")[0];
			            						userCountry = userCityCountry.split(",")[1];
			            					}   
		                    			} else {
		                    				userCity = "Montevideo";
		            						userCountry = "Uruguay";
		            						userMail = firstName + lastName + "@facebook.com";
		                    			}
		                    			
		            					// City and country are saved only when both are known;
		            					// name and password are saved whenever this point is
		            					// reached.
		            					if (userCity != null && userCountry != null){
		            						prefs.setValue("LOGGED_USERCITY", userCity);
		            						prefs.setValue("LOGGED_USERCOUNTRY", userCountry);
		            					}
		            					prefs.setValue("LOGGED_USER", username);
		            					prefs.setValue("LOGGED_USERPASS", userPassword);
		                    			
		            					// This picture URL contains "facebook", so UserImageTask
		            					// encodes the image to Base64 for registration.
		            					UserImageTask userImageTask = new UserImageTask();
		            					userImageTask.execute(userPhoto);
		                    	   } catch (Exception e){
		                    		   e.printStackTrace();
		                    	   }
		                       }
		                  }
					}
	        		
	        	});

		request.executeAsync();
	        	
	            
	        }
	    }
	  
	  /**
	   * Asks the server to credit the share bonus to the logged user. A success status adds 5 to
	   * the stored points; for example, "12" becomes "17". A non-numeric stored value makes
	   * Integer.valueOf throw, which is caught, and the points stay as they were.
	   */
	  private class AddPointsTask extends AsyncTask<Void, Long, JSONObject> {
			ProgressDialog dialog = new ProgressDialog(NewChallengeActivity.this);
			List<NameValuePair> addPointsParameters = new ArrayList<NameValuePair>();
			
			@Override
			protected JSONObject doInBackground(Void... params) {
				
				try {		
					
					// Only an HTTP 200 reply is parsed; any other status, a null response or a
					// parse error gives null.
					HttpResponse httpResponse = HttpUtils.postRequest(Constants.ADD_POINTS_SERVICE, addPointsParameters);
					if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());
						return new JSONObject(sJsonResponse);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			
			/**
			 * The parameters are read from prefs on the UI thread before the request runs in the
			 * background.
			 */
			@Override
			protected void onPreExecute() {
				super.onPreExecute();		
				String sUserId = prefs.getValue("LOGGED_USERID");
				String loggedUser = prefs.getValue("LOGGED_USER");
				String loggedUserPassword = prefs.getValue("LOGGED_USERPASS");
				
				BasicNameValuePair userPair = new BasicNameValuePair("iduser", sUserId);
				BasicNameValuePair namePair = new BasicNameValuePair("name", loggedUser);
				BasicNameValuePair passPair = new BasicNameValuePair("password", loggedUserPassword);
				
				
				addPointsParameters.add(userPair);
				addPointsParameters.add(namePair);
				addPointsParameters.add(passPair);				
			}
			
			@Override
			protected void onPostExecute(JSONObject result) {
				if (dialog.isShowing()){
					dialog.dismiss();
				}
				try {
					// A reply with no status key throws and is caught, so the points stay
					// unchanged.
					if (result != null && result.getString("status").equals("success")){
						String sPrevPoints = prefs.getValue("LOGGED_USERPTS");
						int prevPoints = Integer.valueOf(sPrevPoints);
						prevPoints += 5;
						prefs.setValue("LOGGED_USERPTS", String.valueOf(prevPoints));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	  }
	
	/**
	 * Posts the logged user's name and password and fills the slots from the users array in the
	 * reply. Unlike the other tasks, it builds its parameters in doInBackground and parses the
	 * body whatever the HTTP status.
	 */
	private class SuggestedUsersTask extends AsyncTask<String, Long, JSONObject> {
		List<NameValuePair> suggestedUsersParameters = new ArrayList<NameValuePair>();
		
		@Override
		protected JSONObject doInBackground(String... params) {
			
			String loggedUser = prefs.getValue("LOGGED_USER");
			String loggedUserPassword = prefs.getValue("LOGGED_USERPASS");
			
			BasicNameValuePair namePair = new BasicNameValuePair("name", loggedUser);
			BasicNameValuePair passPair = new BasicNameValuePair("password", loggedUserPassword);
			
			suggestedUsersParameters.add(namePair);
			suggestedUsersParameters.add(passPair);
			
			try {		
				
				HttpResponse httpResponse = HttpUtils.postRequest(Constants.SUGGESTED_USERS_SERVICE, suggestedUsersParameters);
				if (httpResponse != null){
					String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());
					return new JSONObject(sJsonResponse);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject data) {
		
			try {
				if (data != null){
					
					// Every returned user is added to suggestedUsers in array order, so list index
					// i matches slot i+1. Users after the third stay in the list but get no slot.
					// A missing field throws JSONException and stops the loop, keeping the users
					// added before it.
					JSONArray result = data.getJSONArray("users");
					for (int i = 0; i < result.length(); i++) {
					    JSONObject jsonUser = result.getJSONObject(i);
					    
					    int userId = jsonUser.getInt("iduser");
					    String username = jsonUser.getString("name");
					    String city = jsonUser.getString("city");
					    String country = jsonUser.getString("country");
					    int pts = jsonUser.getInt("pts");
					    int games = jsonUser.getInt("num_games");
					    // Each picture URL is the image base URL followed by the user name and
					    // .jpg.
					    String userImageUrl = Constants.IMAGE_URL + username + ".jpg"; 
					    
					    if (i == 0){
					    	suggested1Name.setText(username);
					    	suggested1City.setText(city + " - " + country);
					    	suggested1Pts.setText(pts + " pts. " + games + " desafíos");
					    	imageLoader.displayImage(userImageUrl, suggested1Img, options, animateFirstListener);
					    } else if (i == 1){
					    	suggested2Name.setText(username);
					    	suggested2City.setText(city + " - " + country);
					    	suggested2Pts.setText(pts + " pts. " + games + " desafíos");
					    	imageLoader.displayImage(userImageUrl, suggested2Img, options, animateFirstListener);
					    } else if (i == 2){
					    	suggested3Name.setText(username);
					    	suggested3City.setText(city + " - " + country);
					    	suggested3Pts.setText(pts + " pts. " + games + " desafíos");
					    	imageLoader.displayImage(userImageUrl, suggested3Img, options, animateFirstListener);
					    }
					    
					    User user = new User(userId, username);
					    user.setCity(city + " - " + country);
					    user.setPoints(pts);
					    user.setGames(games);
					    suggestedUsers.add(user);
					}
				}
								
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Starts a game against the chosen user behind a non-cancelable progress dialog. onPreExecute
	 * adds id, name and password, then doInBackground adds the opponent id, so four parameters are
	 * posted. On a success status AskQuestionActivity opens with the opponent and the new game id;
	 * any other outcome only closes the dialog.
	 */
	private class NewGameTask extends AsyncTask<User, Long, JSONObject> {
		ProgressDialog dialog = new ProgressDialog(NewChallengeActivity.this);
		List<NameValuePair> newGameParameters = new ArrayList<NameValuePair>();
		User opponent = null;
		
		@Override
		protected JSONObject doInBackground(User... params) {
			// Only the first User argument is read; each click listener passes exactly one.
			opponent = params[0];
			int opponentId = opponent.getUserId();
			
			BasicNameValuePair idOpponentPair = new BasicNameValuePair("idopponent", String.valueOf(opponentId));
			newGameParameters.add(idOpponentPair);
					
			 
			try {		
				
				HttpResponse httpResponse = HttpUtils.postRequest(Constants.NEW_GAME_SERVICE, newGameParameters);
				if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());
					return new JSONObject(sJsonResponse);
				} else {
					Log.d("RankingActivity", "Search Users => " + httpResponse.getStatusLine().getStatusCode());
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
			
			BasicNameValuePair userPair = new BasicNameValuePair("iduser", sUserId);
			BasicNameValuePair namePair = new BasicNameValuePair("name", loggedUser);
			BasicNameValuePair passPair = new BasicNameValuePair("password", loggedUserPassword);
			
			
			newGameParameters.add(userPair);
			newGameParameters.add(namePair);
			newGameParameters.add(passPair);
			
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			if (dialog.isShowing())
				dialog.dismiss();
			
			if (result != null){
				try {
					// A success reply without a game key throws JSONException, which is caught, so
					// no screen opens.
					boolean gameOk = result.getString("status").equals("success");
					if (gameOk){
						int gameId = result.getInt("game");
						Intent intent = new Intent(NewChallengeActivity.this, AskQuestionActivity.class);
						intent.putExtra("OPPONENT", opponent);
						intent.putExtra("GAME_ID", gameId);
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			
		}

	}
	
	/**
	 * Fades a loaded picture in over 500 ms only the first time its URI completes. The static
	 * synchronized list of shown URIs lasts for the whole process, so later loads of the same URI,
	 * even in a new instance of this activity, appear without animation.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Registers the Facebook user with the server, using the profile values and picture gathered
	 * before it runs. The facebook parameter is sent as 0, and the image is added only when the
	 * Base64 text is non-empty. onPreExecute always adds the other six parameters, so the size
	 * check in doInBackground lets the request through.
	 */
	private class RegisterTask extends AsyncTask<Void, Long, JSONObject> {
		List<NameValuePair> registerParameters = new ArrayList<NameValuePair>();
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			
			try {		
				
				if (registerParameters.size() > 0){
				
					HttpResponse httpResponse = HttpUtils.postRequest(Constants.REGISTER_FB_SERVICE, registerParameters);
					if (httpResponse != null) {
						String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());
						return new JSONObject(sJsonResponse);
					} 
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
			
			BasicNameValuePair namePair = new BasicNameValuePair("name", username);
			BasicNameValuePair passwordPair = new BasicNameValuePair("password", userPassword);
			BasicNameValuePair cityPair = new BasicNameValuePair("city", userCity);
			BasicNameValuePair mailPair = new BasicNameValuePair("email", userMail);
			BasicNameValuePair countryPair = new BasicNameValuePair("country", userCountry);
			BasicNameValuePair facebookPair = new BasicNameValuePair("facebook", String.valueOf(0));
			BasicNameValuePair imagePair = new BasicNameValuePair("image", strImageBase64);
			
			registerParameters.add(namePair);
			registerParameters.add(passwordPair);
			registerParameters.add(cityPair);
			registerParameters.add(mailPair);
			registerParameters.add(countryPair);
			registerParameters.add(facebookPair);
			if (strImageBase64 != null && strImageBase64.length() > 0){
				registerParameters.add(imagePair);
			}
		}
		
		/**
		 * Success stores the new id and sets points to 0. fb_error means an account without
		 * Facebook already uses this mail, so the session is closed. Any other status leads to
		 * UserInfoTask fetching the stored points. Each of these branches shows the login button;
		 * a null reply leaves it as it was.
		 */
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);			
			if (result != null){
				try {
					
					String status = result.getString("status");
					if (status.equals("success")){
						triviaUserId = result.getInt("iduser");

						prefs.setValue("LOGGED_USERID", String.valueOf(triviaUserId));
						prefs.setValue("LOGGED_USERPTS", "0");
						authButton.setVisibility(View.VISIBLE);
						
					} else if (status.equals("fb_error")) {
						Toast.makeText(NewChallengeActivity.this, "Ya hay una cuenta registrada con este mail sin Facebook", Toast.LENGTH_LONG).show();
						//Clear session to logout user
						Session session = Session.getActiveSession();
						if (session != null) {
						    session.closeAndClearTokenInformation();
						}
						authButton.setVisibility(View.VISIBLE);
					} else {
						UserInfoTask userInfoTask = new UserInfoTask();
						userInfoTask.execute();
						authButton.setVisibility(View.VISIBLE);
					}
										
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	/**
	 * Fetches the logged user's profile and copies its pts value into prefs as the server's
	 * string, replacing the local count.
	 */
	private class UserInfoTask extends AsyncTask<Void, Long, JSONObject> {
		List<NameValuePair> userInfoParameters = new ArrayList<NameValuePair>();
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			
			try {		
				HttpResponse httpResponse = HttpUtils.postRequest(Constants.PROFILE_SERVICE, userInfoParameters);
				String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());
				if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return new JSONObject(sJsonResponse);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
			
			// Identifies the user with the id, name and password saved by the login chain.
			String sUserId = prefs.getValue("LOGGED_USERID");
			String loggedUser = prefs.getValue("LOGGED_USER");
			String loggedUserPassword = prefs.getValue("LOGGED_USERPASS");
			
			BasicNameValuePair userPair = new BasicNameValuePair("iduser", sUserId);
			BasicNameValuePair namePair = new BasicNameValuePair("name", loggedUser);
			BasicNameValuePair passPair = new BasicNameValuePair("password", loggedUserPassword);
			
			
			userInfoParameters.add(userPair);
			userInfoParameters.add(namePair);
			userInfoParameters.add(passPair);
			
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				if (result != null && result.getString("status").equals("success")){
					String points = result.getString("pts");
					prefs.setValue("LOGGED_USERPTS", points);					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}

	}
	
	/**
	 * Downloads the profile picture in the background. For a URL containing "facebook" it
	 * compresses to JPEG at quality 100 and Base64-encodes the result for registration; any other
	 * URL is scaled to 90 by 90 without filtering. The bitmap is saved as user_image.png, the file
	 * the sliding menu header reads, and onPostExecute then starts RegisterTask, whose
	 * onPreExecute sees the encoded picture.
	 */
	private class UserImageTask extends AsyncTask<String, Long, Void> {
		
		@Override
		protected Void doInBackground(String... params) {
			
			// The only caller in this class passes the Graph picture URL built in
			// onSessionStateChange.
			String imageUrl = params[0];
			Bitmap bitmap = ImageUtils.getBitmapFromURL(imageUrl);
			if (bitmap != null){
				if (imageUrl.contains("facebook")){	//Trabajando con la imagen de facebook
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					userImageBytes = stream.toByteArray();
					strImageBase64 = Base64.encodeToString(userImageBytes , Base64.NO_WRAP);
				} else {
					bitmap = Bitmap.createScaledBitmap(bitmap, 90, 90, false);
				}
			}
			ImageUtils.saveImage(NewChallengeActivity.this, bitmap, "user_image.png");
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			RegisterTask registerTask = new RegisterTask();
			registerTask.execute();
			
		}
	}
}
