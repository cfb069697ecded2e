/*
 * Shows the logged-in user's ranking screen. It has a header with the name, points, city and photo
 * read from stored preferences, and two option labels that switch a ranking fragment between a
 * general tab and a city tab. It also holds AdMob banner and interstitial ads and a left sliding
 * menu for navigation. onCreate builds everything in order, setting prefs before getSlidingMenu()
 * runs because the menu reads the same preference keys. The label click handlers and
 * changeActiveTab() recolor the same GradientDrawable backgrounds and pass the tab index to the
 * fragment, while the logout item sets closedSession, which onResume() checks to redirect to the
 * login screen.
 */
package com.lorratro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityBase;
import com.lorratro.domain.SlidingMenuOptionCode;
import com.lorratro.ui.adapters.SlidingMenuAdapter;
import com.lorratro.ui.adapters.TabsPagerAdapter;
import com.lorratro.utils.ImageUtils;
import com.lorratro.utils.PreferencesUtil;

/**
 * Implements SlidingActivityBase but builds and attaches its SlidingMenu itself in
 * getSlidingMenu(); the interface's other methods have empty bodies here, so menu actions must go
 * through the SlidingMenu object.
 */
public class RankingMainActivity extends SherlockFragmentActivity implements SlidingActivityBase {
	
    // Declare Variables
	
	private ViewPager viewPager;
    private TabsPagerAdapter mAdapter;
    private ActionBar actionBar;
    private TextView generalRankingOption;
    private TextView cityRankingOption;
    private Fragment rankingFragment;
    private TextView myRankingPositionTxt;
    private TextView usrRankingName;
    private TextView usrRankingPts;
    private TextView usrRankingCity;
    /**
     * Created lazily by getSlidingMenu() and assigned at the end of onCreate; the action bar icon
     * listener dereferences it only when clicked, after onCreate has finished.
     */
    SlidingMenu menu;
    /**
     * Shown by changeActiveTab(); this class never assigns these public fields, so they read 0
     * unless set from outside the class.
     */
    public int myGeneralRankingPosition;
    public int myCityRankingPosition;
    private InterstitialAd interstitial;
    private AdView adView;
    private PreferencesUtil prefs;
    /**
     * Set when the logout item is chosen; onResume() reads it to leave this screen once the
     * interstitial shown at logout is dismissed.
     */
    private boolean closedSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking_main);
        
        // Replaces the default title with layout_actionbar, whose actionbar_text and
        // actionbar_icon views are looked up just below.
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
				// Calls the SlidingMenu's own toggle, not this activity's toggle(), whose body is
				// empty.
				menu.toggle();
			}
		});
        
        prefs = PreferencesUtil.getInstance(this);
        
        // Initilization
        
        String userCity = prefs.getValue("LOGGED_USERCITY");
        
        String[] tabTitles = {"Ranking general", userCity.toUpperCase()};
        
        generalRankingOption = (TextView)findViewById(R.id.generalRankingOpt);
        cityRankingOption = (TextView)findViewById(R.id.cityRankingOpt);
        myRankingPositionTxt = (TextView)findViewById(R.id.usrRankingPos);
        usrRankingPts = (TextView)findViewById(R.id.usrRankingPts);
        usrRankingCity = (TextView)findViewById(R.id.usrRankingCity);
        usrRankingName = (TextView)findViewById(R.id.usrRankingName);
        
        usrRankingName.setText(prefs.getValue("LOGGED_USER"));
        // Preference values are strings, so a stored "120" shows as "120 pts." and the city label
        // joins city and country with " - ".
        usrRankingPts.setText(prefs.getValue("LOGGED_USERPTS")+" pts.");
        usrRankingCity.setText(prefs.getValue("LOGGED_USERCITY")+" - "+prefs.getValue("LOGGED_USERCOUNTRY"));
        
        // Antes de setear el background se lo amolda dependiendo de las versiones.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB) {
        	// SDK_INT > HONEYCOMB (11) means API 12 and up get these shapes. API 11 and below get the _issue
        	// variants.
        	generalRankingOption.setBackgroundResource(R.drawable.shape_ranking_selector_left);
        	cityRankingOption.setBackgroundResource(R.drawable.shape_ranking_selector_right);
        }
        else {
        	generalRankingOption.setBackgroundResource(R.drawable.shape_ranking_selector_left_issue);
        	cityRankingOption.setBackgroundResource(R.drawable.shape_ranking_selector_right_issue);
        }
        
        // The cast needs the backgrounds set just above to be shape drawables; filling the general
        // label with #0088ae and white text marks it as the selected option at start.
        GradientDrawable generalRankingOptionBg = (GradientDrawable)generalRankingOption.getBackground();
        generalRankingOptionBg.setColor(Color.parseColor("#0088ae"));
        generalRankingOption.setTextColor(Color.WHITE);
        GradientDrawable cityRankingOptionBg = (GradientDrawable)cityRankingOption.getBackground();
        cityRankingOptionBg.setColor(Color.WHITE);
        
		ImageView rankingUserImage = (ImageView)findViewById(R.id.usrRankingImg);
		
		// Falls back to the bundled profile drawable when no saved user_image.png bitmap comes
		// back.
		Bitmap userImage = ImageUtils.getImageBitmap(this, "user_image.png");
		
		if (userImage != null) {
			rankingUserImage.setImageBitmap(userImage);
		}
		else {
			rankingUserImage.setImageResource(R.drawable.fotoperfil_desafio);
		}
        
        // En caso de tener datos de usuario se muestra la ciudad, sino un texto por defecto.
		if ( (userCity != null) && (userCity.length() > 0) ) {
			cityRankingOption.setText(userCity);
		}
		else {
			cityRankingOption.setText("Ciudad");
		}
        
        // Initializing Variables
        actionBar = getSupportActionBar();
        // Lets the home/up icon deliver android.R.id.home to onOptionsItemSelected, which opens or
        // closes the menu.
        actionBar.setHomeButtonEnabled(true);
         
        /** Defining Tab Listener */
        final TabPagerFragment tabPagerFragment = (TabPagerFragment) this.getSupportFragmentManager().findFragmentById(R.id.rankingListFragment);

        // Both label listeners swap the fill and text colors between the two options and pass
        // index 0 or 1 to the fragment found under rankingListFragment; unlike changeActiveTab(),
        // they leave the position text unchanged.
        generalRankingOption.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GradientDrawable generalRankingOptionBg = (GradientDrawable)generalRankingOption.getBackground();
		        generalRankingOptionBg.setColor(Color.parseColor("#0088ae"));
		        GradientDrawable cityRankingOptionBg = (GradientDrawable)cityRankingOption.getBackground();
		        cityRankingOptionBg.setColor(Color.WHITE);
		        generalRankingOption.setTextColor(Color.WHITE);
		        cityRankingOption.setTextColor(Color.parseColor("#0088ae"));
		        
		        tabPagerFragment.changeCurrentTab(0);
			}
		});
        
        cityRankingOption.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GradientDrawable generalRankingOptionBg = (GradientDrawable)generalRankingOption.getBackground();
		        generalRankingOptionBg.setColor(Color.WHITE);
		        GradientDrawable cityRankingOptionBg = (GradientDrawable)cityRankingOption.getBackground();
		        cityRankingOptionBg.setColor(Color.parseColor("#0088ae"));
		        generalRankingOption.setTextColor(Color.parseColor("#0088ae"));
		        cityRankingOption.setTextColor(Color.WHITE);
		        
		        tabPagerFragment.changeCurrentTab(1);
			}
		});
        
        /*
         * Admob.
         */
        	    
	    adView = new AdView( this );
	    // set your ad unit id
	    adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
	    adView.setAdSize( AdSize.BANNER );
	    
	    // Loaded during onCreate so it may be ready by the time logout is chosen; the logout
	    // handler shows it only if isLoaded() is true.
	    interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        
        // 	Create an ad request.
		AdRequest intAdRequest = new AdRequest.Builder().build();
		// Begin loading your interstitial.
		interstitial.loadAd(intAdRequest);
	    
	    // Layout that holds the banner.
	  	LinearLayout layout = (LinearLayout) findViewById( R.id.adLayout );
	  	// add the adView to it
	  	layout.addView( adView );
	  	// create an ad request
	  	AdRequest adRequest = new AdRequest.Builder().build();
	  	// start loading the ad
	  	adView.loadAd( adRequest );

        // Built here, after prefs is assigned, because getSlidingMenu() reads user data from it;
        // later calls return this same instance.
        menu = getSlidingMenu();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // activityStart here and activityStop in onStop are paired so analytics records each
        // period the screen is visible.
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
		// adView is created in onCreate, so it exists whenever pause, resume and destroy are
		// forwarded to it.
		adView.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adView.destroy();
	}

    @Override
	protected void onResume() {
		super.onResume();
		adView.resume();
		// Reached when the interstitial shown at logout closes and this activity returns to the
		// front; CLEAR_TASK with CLEAR_TOP leaves the login screen alone in the task, so Back
		// cannot return here.
		if (closedSession) {
			Intent logoutIntent = new Intent(this, LoginActivity.class);
    		logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
    				  Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		this.startActivity(logoutIntent);
    		this.finish();
		}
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
		// Only the first call builds and attaches the menu; onCreate, the icon listener and the
		// home button all rely on getting the same object.
		if (menu == null) {
			menu = new SlidingMenu(this);
	        menu.setMode(SlidingMenu.LEFT);
	        // se setea el touch para que se pueda abrir/cerrar el menu desde toda la pantalla
	        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	        menu.setShadowWidthRes(R.dimen.shadow_width);
	        menu.setShadowDrawable(R.drawable.shadow);
	        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
	        menu.setFadeDegree(0.35f);
	        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
	        menu.setMenu(R.layout.sample);
	        ListView lv = (ListView)menu.findViewById(R.id.sliding_menu_list);
	        // The order of this array fixes the list positions; onItemClick below maps positions 0
	        // to 4 to these same entries, so both must change together.
	        SlidingMenuOptionCode[] listItems = {SlidingMenuOptionCode.MAIN_ACTIVITY, 
	        										SlidingMenuOptionCode.NEW_CHALLENGE, 
	        										SlidingMenuOptionCode.HISTORY, 
	        										SlidingMenuOptionCode.PROFILE,
	        										SlidingMenuOptionCode.LOGOUT};
	        lv.setAdapter(new SlidingMenuAdapter(listItems, this));
	        
	        // info
	        
	        TextView userTv = (TextView)menu.findViewById(R.id.slidingMenuUser);
	        TextView ptsTv = (TextView)menu.findViewById(R.id.slidingMenuPts);
	        TextView cityTv = (TextView)menu.findViewById(R.id.slidingMenuCity);
	        
	        // Shows the same preference values as the screen header, read once when the menu is
	        // built, so later changes to them are not reflected here.
	        userTv.setText(prefs.getValue("LOGGED_USER"));
	        ptsTv.setText(prefs.getValue("LOGGED_USERPTS")+" pts.");
	        cityTv.setText(prefs.getValue("LOGGED_USERCITY")+" - "+prefs.getValue("LOGGED_USERCOUNTRY"));
	        
			ImageView userIv = (ImageView) menu.findViewById(R.id.slidingMenuUserImg);
			
			// Unlike the header, no fallback image is set when the bitmap is null, so the layout's
			// own image stays.
			Bitmap userImage = ImageUtils.getImageBitmap(this, "user_image.png");
			
			if (userImage != null) {
				userIv.setImageBitmap(userImage);
			}
			
			// Al cliquear en la foto te lleva al perfil.
			userIv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent profileIntent = new Intent(RankingMainActivity.this, UserProfileActivity.class);
	        		RankingMainActivity.this.startActivity(profileIntent);	
				}
			});

	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Positions 0 to 3 open their screen on top of this one without finishing it;
					// only logout ends this activity.
					switch (position) {
					case 0:
						Intent myActivityIntent = new Intent(RankingMainActivity.this, MainActivity.class);
		        		RankingMainActivity.this.startActivity(myActivityIntent);
						break;
					case 1:
						Intent intent = new Intent(RankingMainActivity.this, NewChallengeActivity.class);
		        		RankingMainActivity.this.startActivity(intent);
						break;
					case 2:
						Intent historyIntent = new Intent(RankingMainActivity.this, HistoryActivity.class);
		        		RankingMainActivity.this.startActivity(historyIntent);
						break;
					case 3:
						Intent profileIntent = new Intent(RankingMainActivity.this, UserProfileActivity.class);
		        		RankingMainActivity.this.startActivity(profileIntent);
						break;	
					case 4:
						
						// Clears the cached Facebook token before leaving so the login screen does
						// not find a still-open session.
						Session session = Session.getActiveSession();
						if (session != null) {
							// Closing active session.
							session.closeAndClearTokenInformation();
						}
						
						// Set before the ad is shown so onResume() can finish the logout after the
						// ad closes.
						closedSession = true;
						
						// When the ad is shown, the redirect waits for onResume(); otherwise the
						// same login redirect runs right away.
						if (interstitial.isLoaded()) {
							interstitial.show();
						}
						else {
							Intent logoutIntent = new Intent(RankingMainActivity.this, LoginActivity.class);
				    		logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				    				  Intent.FLAG_ACTIVITY_CLEAR_TASK);
				    		RankingMainActivity.this.startActivity(logoutIntent);
				    		RankingMainActivity.this.finish();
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
        // Home toggles the menu through getSlidingMenu(), which returns the instance made in
        // onCreate.
        switch (item.getItemId()) {
        case android.R.id.home:
        	// Al cliquear en el boton home se muestra más info del usuario (pts/satus/etc)
        	getSlidingMenu().toggle();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }

    }
	
    /**
     * Recolors the labels as their click handlers do, moves the fragment to the tab and also shows
     * the stored position, e.g. tab 1 with myCityRankingPosition 7 sets the text to "7"; any value
     * other than 0 or 1 changes nothing.
     */
    public void changeActiveTab(int tab) {
    	// Looked up again on each call instead of reusing the fragment captured in onCreate, and
    	// cast to TabPagerFragment before any tab change is passed to it.
    	final TabPagerFragment tabPagerFragment = (TabPagerFragment) this.getSupportFragmentManager().findFragmentById(R.id.rankingListFragment);
    	
    	switch (tab) {
		case 0:
			GradientDrawable generalRankingOptionBg = (GradientDrawable)generalRankingOption.getBackground();
	        generalRankingOptionBg.setColor(Color.parseColor("#0088ae"));
	        GradientDrawable cityRankingOptionBg = (GradientDrawable)cityRankingOption.getBackground();
	        cityRankingOptionBg.setColor(Color.WHITE);
	        generalRankingOption.setTextColor(Color.WHITE);
	        cityRankingOption.setTextColor(Color.parseColor("#0088ae"));
	        
	        tabPagerFragment.changeCurrentTab(0);
	        Log.d("RankingMai", "General Ranking Post => " + this.myGeneralRankingPosition);
	        myRankingPositionTxt.setText(String.valueOf(this.myGeneralRankingPosition));
			break;
		case 1:
			GradientDrawable generalRankingOptionBg1 = (GradientDrawable)generalRankingOption.getBackground();
	        generalRankingOptionBg1.setColor(Color.WHITE);
	        GradientDrawable cityRankingOptionBg1 = (GradientDrawable)cityRankingOption.getBackground();
	        cityRankingOptionBg1.setColor(Color.parseColor("#0088ae"));
	        generalRankingOption.setTextColor(Color.parseColor("#0088ae"));
	        cityRankingOption.setTextColor(Color.WHITE);
	        
	        tabPagerFragment.changeCurrentTab(1);
	        Log.d("RankingMai", "City Ranking Post => " + this.myCityRankingPosition);
	        myRankingPositionTxt.setText(String.valueOf(this.myCityRankingPosition));
			break;
	
		default:
			break;
		}
    }
	
}
