/*
 * Shows one quiz question with its four answers, fetched from a remote service for the question id
 * passed in the launching intent, together with the asking user's picture and a left sliding
 * navigation menu. onCreate wires the views and the image loader, reads the intent extras, starts
 * loading an interstitial ad, builds the menu through getSlidingMenu, then runs
 * QuestionDetailTask. That task adds the question id and the stored login name and password to its
 * parameter list on the UI thread, posts them in the background, and fills the text views in
 * onPostExecute. Choosing logout sets closedSession, which onResume reads to send the user to the
 * login screen when this activity next resumes.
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

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionDetailActivity extends SherlockActivity implements SlidingActivityBase {
	
	private PreferencesUtil prefs;
	private int gameId;
	private int questionId;
	/**
	 * Set only by the logout menu entry; when an interstitial is shown instead of navigating at
	 * once, onResume completes the logout once this activity comes back to the front.
	 */
	private boolean closedSession;
	private TextView answerQuestion;
	private TextView answer1;
	private TextView answer2;
	private TextView answer3;
	private TextView answer4;
	private ImageView userImage;
	private boolean correctAnswer;
	private User opponent;
	private InterstitialAd interstitial;
	private QuestionDetailTask detailTask;
	SlidingMenu menu;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Fades an image in only the first time its URI loads in this process; later loads of the same
	 * URI appear without animation.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questiondetail);
		//ActionBar
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.layout_actionbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);    
		TextView abTitle = (TextView) findViewById(R.id.actionbar_text);
		abTitle.setText(getTitle());
		ImageView abImage = (ImageView) findViewById(R.id.actionbar_icon);
		// The handler reads the menu field at click time; getSlidingMenu assigns it further down
		// in onCreate, before any click can arrive.
		abImage.setOnClickListener(new View.OnClickListener() { 
			@Override
			   public void onClick(View v) { menu.toggle(); } 
			});
		
		prefs = PreferencesUtil.getInstance(this);
		answerQuestion = (TextView) findViewById(R.id.answerQuestion);
		answer1 = (TextView) findViewById(R.id.answer1);
		answer2 = (TextView) findViewById(R.id.answer2);
		answer3 = (TextView) findViewById(R.id.answer3);
		answer4 = (TextView) findViewById(R.id.answer4);
		userImage = (ImageView) findViewById(R.id.answerImage);	
		
		imageLoader = ImageLoader.getInstance();
		// The shared singleton loader must be initialised before displayImage below uses it.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));	
		// A placeholder shows while loading, results are cached in memory and on disc, stretched
		// to the view and drawn with corners rounded by 5 pixels.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.fotoperfil_desafio).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		                                    .cacheOnDisc(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(5)).build();
		
		Bundle extras = getIntent().getExtras();
		// getInt and getBoolean return 0 and false when a key is absent, so a missing id is sent
		// to the service as 0.
		questionId = extras.getInt("QUESTION_ID");
		String questionUser = extras.getString("QUESTION_USER");
		correctAnswer = extras.getBoolean("CORRECT_ANSWER");
		
		// The picture URL is built from the user name: for user "ana" it is Constants.IMAGE_URL
		// followed by "ana.jpg".
		String userImageUrl = Constants.IMAGE_URL+questionUser+".jpg";
		imageLoader.displayImage(userImageUrl, userImage, options, animateFirstListener);
		
		// Loading starts now so the ad may be ready when logout is chosen; the logout branch
		// checks isLoaded before showing it.
		interstitial = new InterstitialAd(this);
		  interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
		  AdRequest intAdRequest = new AdRequest.Builder().build();
		  interstitial.loadAd(intAdRequest);

		// The first call builds and attaches the menu and stores it in menu; later calls return
		// the same instance.
		menu = getSlidingMenu();
		// Kept in a field so onDestroy can cancel it and reach its dialog.
		detailTask = new QuestionDetailTask();
		detailTask.execute();
	}
	
	/**
	 * Returns the parsed JSON array, or null on any non-200 status or exception; onPostExecute
	 * turns null into an error toast.
	 */
	private class QuestionDetailTask extends AsyncTask<Void, Long, JSONArray> {
		
		ProgressDialog dialog = new ProgressDialog(QuestionDetailActivity.this);
		List<NameValuePair> questionDetailParameters = new ArrayList<NameValuePair>();

		@Override
		protected JSONArray doInBackground(Void... params) {
		        try {
		            HttpResponse httpResponse = HttpUtils.postRequest(Constants.QUESTION_DETAIL_SERVICE, questionDetailParameters);
		            String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());
					// The body is read before the status check, so a non-200 reply is consumed and
					// then discarded.
					if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					{
						return new JSONArray(sJsonResponse);
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		    return null;
		}
		
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            // The non-cancelable dialog blocks the screen until onPostExecute or onDestroy
            // dismisses it.
            dialog.setCancelable(false);
            dialog.setMessage("Cargando pregunta...");
            dialog.show();
            
            // These parameters are built on the UI thread; AsyncTask runs onPreExecute to
            // completion before doInBackground reads the list, so no locking is needed.
            String loggedUser = prefs.getValue("LOGGED_USER");
			String loggedUserPassword = prefs.getValue("LOGGED_USERPASS");

			BasicNameValuePair questionIdParam = new BasicNameValuePair("idquestion",String.valueOf(questionId));
			BasicNameValuePair nameParam = new BasicNameValuePair("name",loggedUser);
			BasicNameValuePair passwordParam = new BasicNameValuePair("password",loggedUserPassword);
			questionDetailParameters.add(questionIdParam);
			questionDetailParameters.add(nameParam);
			questionDetailParameters.add(passwordParam);
        }
		
        @Override
		protected void onPostExecute(JSONArray result) {
            // Guards against dismissing a dialog that is no longer showing.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if(result!=null)
            {
		        try {
			        // Every element overwrites the same five views, so with several objects only
			        // the last stays visible; an empty array leaves the layout text unchanged.
			        for (int i = 0; i < result.length(); i++) 
			        {
			        	JSONObject jsonobject = result.getJSONObject(i);
			        	String questionText = jsonobject.getString("text");
			        	String answer1Text = jsonobject.getString("correct_answer");
			        	String answer2Text = jsonobject.getString("incorrect1");
			        	String answer3Text = jsonobject.getString("incorrect2");
			        	String answer4Text = jsonobject.getString("incorrect3");
			        	answerQuestion.setText(questionText);
			        	// The correct answer always lands in answer1 and the three incorrect ones
			        	// in answer2 to answer4, in fixed order.
			        	answer1.setText(answer1Text);
			        	answer2.setText(answer2Text);
			        	answer3.setText(answer3Text);
			        	answer4.setText(answer4Text);
			        }
		        } catch (JSONException e) {
					e.printStackTrace();
				}
		    }
		    else
		    	Toast.makeText(QuestionDetailActivity.this, "Lo sentimos, hubo un error inesperado. Intentelo nuevamente", Toast.LENGTH_LONG).show();
		}
	}
	
    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so analytics record each visible period of this
        // screen.
        EasyTracker.getInstance(this).activityStart(this);
    }


    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A request still running when the screen goes stops and leaves no dialog on a dead window
		detailTask.cancel(true);
		detailTask.dialog.dismiss();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// CLEAR_TASK empties the whole task, so back from the login screen cannot return here;
		// finish ends this instance as well.
		if(closedSession==true)
		{
			Intent intent = new Intent(this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
			Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();	
		}
	}	
	
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static, so the record is shared by every instance and survives activity recreation; it
		 * grows by one entry per distinct URI.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A failed load delivers no bitmap and is not recorded, so a later successful load
			// still fades in.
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
	 * These SlidingActivityBase methods do nothing; the menu is driven directly through the
	 * SlidingMenu object returned by getSlidingMenu.
	 */
	@Override
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) 
	{}
	
	@Override
	public void setBehindContentView(View view) 
	{}

	@Override
	public void setBehindContentView(int layoutResID) 
	{}

	@Override
	public void toggle() 
	{}

	@Override
	public void showContent() 
	{}

	@Override
	public void showMenu() 
	{}

	@Override
	public void showSecondaryMenu() 
	{}

	@Override
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) 
	{}

	@Override
	public SlidingMenu getSlidingMenu() 
	{
		// Lazy construction: repeated calls from onCreate and the home button reuse one menu
		// instead of attaching another.
		if (menu==null)
		{
			menu = new SlidingMenu(this);
			menu.setMode(SlidingMenu.LEFT);
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			menu.setShadowWidthRes(R.dimen.shadow_width);
			menu.setShadowDrawable(R.drawable.shadow);
			menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			menu.setFadeDegree(0.35f);
			// SLIDING_CONTENT slides only the content area, leaving the action bar in place.
			menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
			menu.setMenu(R.layout.sample);
			
			ListView lv = (ListView)menu.findViewById(R.id.sliding_menu_list);
			
			// The order here must match the switch in onItemClick: position 0 is main, 1 ranking,
			// 2 new challenge, 3 history, 4 profile and 5 logout.
			SlidingMenuOptionCode[] listItems = {SlidingMenuOptionCode.MAIN_ACTIVITY, SlidingMenuOptionCode.RANKING, SlidingMenuOptionCode.NEW_CHALLENGE, SlidingMenuOptionCode.HISTORY, SlidingMenuOptionCode.PROFILE, SlidingMenuOptionCode.LOGOUT};
			SlidingMenuAdapter adapter = new SlidingMenuAdapter(listItems, this);
			lv.setAdapter(adapter);
		 
			TextView userTv = (TextView)menu.findViewById(R.id.slidingMenuUser);
			TextView ptsTv = (TextView)menu.findViewById(R.id.slidingMenuPts);
			TextView cityTv = (TextView)menu.findViewById(R.id.slidingMenuCity);
			
			userTv.setText(prefs.getValue("LOGGED_USER"));
			// A stored value of "120" displays as "120 pts.".
			ptsTv.setText(prefs.getValue("LOGGED_USERPTS")+" pts.");
			cityTv.setText(prefs.getValue("LOGGED_USERCITY")+" - "+prefs.getValue("LOGGED_USERCOUNTRY"));	
			ImageView userIv = (ImageView)menu.findViewById(R.id.slidingMenuUserImg);
			
			// When no saved picture exists the call yields null and the layout's default image
			// stays.
			Bitmap userImage = ImageUtils.getImageBitmap(this, "user_image.png");
			if(userImage!=null)
			{
				userIv.setImageBitmap(userImage);	
			}
			
			userIv.setOnClickListener(new View.OnClickListener() 
			  {
			    @Override
			    public void onClick(View v) {
			    	Intent intent = new Intent(QuestionDetailActivity.this, UserProfileActivity.class);
					startActivity(intent);
			    }
			  });		
	
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			  @Override
			  public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
			  {
				switch(position)
				{
					case 0:
						Intent myActivityIntent = new Intent(QuestionDetailActivity.this, MainActivity.class);
						startActivity(myActivityIntent);
						break;
					case 1:
						Intent rankingIntent = new Intent(QuestionDetailActivity.this, RankingMainActivity.class);
						startActivity(rankingIntent);
						break;				
					case 2:
						Intent intent = new Intent(QuestionDetailActivity.this, NewChallengeActivity.class);
						startActivity(intent);
						break;
					case 3:
						Intent historyIntent = new Intent(QuestionDetailActivity.this, HistoryActivity.class);
						startActivity(historyIntent);
						break;
					case 4:
						Intent profileIntent = new Intent(QuestionDetailActivity.this, UserProfileActivity.class);
						startActivity(profileIntent);
						break;
					case 5:
					    // Any active Facebook session is closed and its token cleared before
					    // leaving.
					    Session session = Session.getActiveSession();
						if (session!=null)
							session.closeAndClearTokenInformation();
						closedSession = true;
						// If the ad is ready it is shown and navigation is left to onResume
						// through closedSession; otherwise the login screen opens immediately.
						if (interstitial.isLoaded()) 
					    {
					    	interstitial.show();
					    }
					    else
					    {
							Intent logoutIntent = new Intent(QuestionDetailActivity.this, LoginActivity.class);
							logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
							Intent.FLAG_ACTIVITY_CLEAR_TASK);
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
	public boolean onOptionsItemSelected(MenuItem item) 
	{	
		boolean retVal = true;
		
		switch (item.getItemId()) 
		{
			case android.R.id.home:
	            // Going through getSlidingMenu ensures the menu exists before toggling.
	            getSlidingMenu().toggle();
			break;
			default:
			// Items other than home fall through to the superclass, whose return value is passed
			// on.
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}
}
