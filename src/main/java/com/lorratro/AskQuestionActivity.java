/*
 * Screen where the logged-in player sends a quiz question with one correct and three incorrect
 * answers to an opponent in a game. The question can be typed by the player or fetched at random
 * from the server. onCreate reads the game id and opponent from the starting intent, fills the
 * opponent header and starts UserInfoTask to load the opponent's stats. The send button runs
 * AskQuestionTask, which checks the fields, posts them with the stored login and closes the screen
 * on a "success" status. The random button runs RandomQuestionTask, which hands the first fetched
 * question to AskRandomQuestion to post the same way. Each task's dialog is shared with onDestroy,
 * which cancels whatever is still running.
 */
package com.lorratro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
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

/**
 * Implements SlidingActivityBase itself but only getSlidingMenu does work; the menu is built once
 * and driven through the SlidingMenu object.
 */
public class AskQuestionActivity extends SherlockActivity implements SlidingActivityBase{

	private EditText question;
	private EditText rightAnswer;
	private EditText incorrect1;
	private EditText incorrect2;
	private EditText incorrect3;
	private Button askRandomQuestion;
	private Button sendQuestion;
	private PreferencesUtil prefs;
	private int gameId;
	private String gameType;
	private String fromActivity;
	private User opponentUser;
	private TextView opponent;
	private TextView opponentPoints;
	private ImageView opponentImage;
	private TextView opponentCity;
	private TextView opponentPts;
	private LinearLayout opponentDataLayout;
	private TextView askOpponentGames;
	
	/**
	 * A process-wide singleton; the same instance is returned to every screen that asks for it.
	 */
	private ImageLoader imageLoader; // Used to download and process remote images
	private DisplayImageOptions options; // It contains options that control how image is loaded/displayed
	/**
	 * One listener is shared by every image load on this screen, so the first-display bookkeeping
	 * is common to them all.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	/**
	 * Filled by getSlidingMenu and read by the action bar icon's click handler, so it must be set
	 * before that icon can be tapped.
	 */
	SlidingMenu menu;
	/**
	 * Each task field holds only the latest run, so onDestroy can cancel it and dismiss its
	 * dialog.
	 */
	private AskQuestionTask askQuestionTask;
	private RandomQuestionTask randomQuestionTask;
	private AskRandomQuestion askRandomQuestionTask;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_askquestion);
		
		// setDisplayOptions replaces every display flag with this single value, so any flag wanted
		// afterwards, such as home-as-up, has to be set after this call.
		getSupportActionBar().setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM); //Change the Title displayed in Action Bar
		getSupportActionBar().setCustomView(R.layout.layout_actionbar);

		//Adding Home button to ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false); 

		// The custom action bar view has its own title, so the activity title is copied into it by
		// hand.
		TextView abTitle = (TextView) findViewById(R.id.actionbar_text);
		abTitle.setText(getTitle());
		
		ImageView abImage = (ImageView) findViewById(R.id.actionbar_icon);
		// Opens or closes the sliding menu; menu is assigned at the end of onCreate, so it is set
		// before any tap can reach this handler.
		abImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				menu.toggle();
			}
		});
		
		this.prefs = PreferencesUtil.getInstance(this);
		
		//Image fetching and options for rounded Corners
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// The placeholder shows while the opponent photo loads, and the photo is cached in memory
		// and on disk and drawn with 5 px rounded corners.
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.fotoperfil_desafio)
			.cacheInMemory(true)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(5))
			.build();
		
		this.question = (EditText) findViewById(R.id.askQuestion2);
		this.rightAnswer = (EditText) findViewById(R.id.askRightAnswer);
		this.incorrect1 = (EditText) findViewById(R.id.askIncorrect1);
		this.incorrect2 = (EditText) findViewById(R.id.askIncorrect2);
		this.incorrect3 = (EditText) findViewById(R.id.askIncorrect32);
		this.askRandomQuestion = (Button) findViewById(R.id.askRandomQuestion);
		this.sendQuestion = (Button) findViewById(R.id.askBtn);
		
		this.opponent = (TextView) findViewById(R.id.askOpponent);
		this.opponentPoints = (TextView) findViewById(R.id.askOpponentPoints);
		this.opponentImage = (ImageView) findViewById(R.id.askOpponentImg);
		this.opponentCity = (TextView) findViewById(R.id.askOpponentCity);
		this.opponentPts = (TextView) findViewById(R.id.askOpponentPts);
		this.askOpponentGames = (TextView) findViewById(R.id.askOpponentGames);
		
		
		
		// The starting intent must carry extras with GAME_ID and an OPPONENT parcelable; getInt
		// yields 0 when GAME_ID is absent.
		Bundle extras = getIntent().getExtras();
		this.gameId = extras.getInt("GAME_ID");
		this.opponentUser = extras.getParcelable("OPPONENT");
		this.opponentDataLayout = (LinearLayout) findViewById(R.id.askQuestionOponentDataLay);
		
		// Only the username is known at this point; city, points and game count come later from
		// UserInfoTask.
		this.opponent.setText(this.opponentUser.getUsername());
		
		//Setting variable background according to DEVICE SDK version
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			this.opponentDataLayout.setBackgroundResource(R.drawable.shape_myactivityleft);
		} else {
			this.opponentDataLayout.setBackgroundResource(R.drawable.shape_myactivityleft_issue);
		}
		
		
		// Runs in parallel with the image load below; both only update the opponent header.
		UserInfoTask userInfoTask = new UserInfoTask();
		userInfoTask.execute();
		
		// The photo URL is the username plus ".jpg" appended to IMAGE_URL, e.g. user "player1"
		// gives IMAGE_URL + "player1.jpg".
		String imageUrl = Constants.IMAGE_URL+opponentUser.getUsername()+".jpg";
		imageLoader.displayImage(imageUrl, opponentImage, options, animateFirstListener);
		
		sendQuestion.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// An AsyncTask can be executed only once, so every click builds a fresh task and
				// overwrites the field.
				askQuestionTask = new AskQuestionTask();
				askQuestionTask.execute();
			}
		});
		
		askRandomQuestion.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				randomQuestionTask = new RandomQuestionTask();
				randomQuestionTask.execute();
			}
		});
		
		// The first call builds the menu, attaches it to this activity and caches it in menu.
		menu=getSlidingMenu();
		
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  // Paired with activityStop in onStop so the analytics library sees when this screen is
	  // visible.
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
		if (askQuestionTask != null) {
			// cancel(true) also means onPostExecute will not run, so no toast or finish() follows
			// once the screen is gone.
			askQuestionTask.cancel(true);
			askQuestionTask.dialog.dismiss();
		}
		if (randomQuestionTask != null) {
			randomQuestionTask.cancel(true);
			randomQuestionTask.dialog.dismiss();
		}
		if (askRandomQuestionTask != null) {
			askRandomQuestionTask.cancel(true);
			askRandomQuestionTask.dialog.dismiss();
		}
	}
	
	/**
	 * Posts the typed question; the result is the parsed JSON reply, or null for a non-200 status,
	 * no response or any exception.
	 */
	private class AskQuestionTask extends AsyncTask<Void, Long, JSONObject> {

		/**
		 * Created with the activity as context when the task object is built, which happens on the
		 * UI thread in the click handler.
		 */
		ProgressDialog dialog = new ProgressDialog(AskQuestionActivity.this);;
		/**
		 * Filled on the UI thread in onPreExecute and only read in doInBackground, so it holds
		 * nothing when validation cancels the task.
		 */
		List<NameValuePair> askQuestionParameters = new ArrayList<NameValuePair>();
		
		@Override
		protected JSONObject doInBackground(Void... arg0) {
			try{
				HttpResponse httpResponse = HttpUtils.postRequest(Constants.ASK_QUESTION_SERVICE,askQuestionParameters);
				
				// Only a 200 reply is parsed. Any other status falls through to the null result,
				// which onPostExecute reports with the generic error toast.
				if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());
					Log.d("AskQuestionActivity","RESPONSE => "+sJsonResponse);
										
					return new JSONObject(sJsonResponse);
				}else{
					// If httpResponse is null, reading its status here throws, and the catch below
					// also ends in a null result.
					Log.d("SearchUsers","Search Users => "+httpResponse.getStatusLine().getStatusCode());
				}
				
				
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Login name, password and user id stored in preferences go with every question post.
			String sUserId = prefs.getValue("LOGGED_USERID");
			String loggedUser = prefs.getValue("LOGGED_USER");
			String loggedUserPassword = prefs.getValue("LOGGED_USERPASS");
			
			// All five fields must be non-empty; toString on editable text gives "" rather than
			// null for an empty box, so the length checks decide.
			if ( question.getText().toString() != null && question.getText().toString().length() > 0
					&& rightAnswer.getText().toString() != null && rightAnswer.getText().toString().length() > 0
					&& incorrect1.getText().toString() != null && incorrect1.getText().toString().length() > 0
					&& incorrect2.getText().toString() != null && incorrect2.getText().toString().length() > 0
					&& incorrect3.getText().toString() != null && incorrect3.getText().toString().length() > 0) {
				
				// A non-cancelable dialog keeps the user from sending again while the request
				// runs.
				dialog.setCancelable(false);
				dialog.setMessage("Enviando pregunta...");
				dialog.show();
				
				// Form keys and order match those built by AskRandomQuestion, since both post to
				// ASK_QUESTION_SERVICE; gameId is sent as its decimal string.
				BasicNameValuePair nameBasicNameValuePair = new BasicNameValuePair("name", loggedUser);
				BasicNameValuePair passwordBasicNameValuePair = new BasicNameValuePair("password", loggedUserPassword);
				BasicNameValuePair idGameBasicNameValuePair = new BasicNameValuePair("idGame", String.valueOf(gameId));
				BasicNameValuePair idUserBasicNameValuePair = new BasicNameValuePair("idUser", sUserId);
				BasicNameValuePair textUserBasicNameValuePair = new BasicNameValuePair("text", question.getText().toString());
				BasicNameValuePair correctUserBasicNameValuePair = new BasicNameValuePair("correct", rightAnswer.getText().toString());
				BasicNameValuePair incorrect1UserBasicNameValuePair = new BasicNameValuePair("incorrect1", incorrect1.getText().toString());
				BasicNameValuePair incorrect2UserBasicNameValuePair = new BasicNameValuePair("incorrect2", incorrect2.getText().toString());
				BasicNameValuePair incorrect3UserBasicNameValuePair = new BasicNameValuePair("incorrect3", incorrect3.getText().toString());
				
				askQuestionParameters.add(nameBasicNameValuePair);
				askQuestionParameters.add(passwordBasicNameValuePair);
				askQuestionParameters.add(idGameBasicNameValuePair);
				askQuestionParameters.add(idUserBasicNameValuePair);
				askQuestionParameters.add(textUserBasicNameValuePair);
				askQuestionParameters.add(correctUserBasicNameValuePair);
				askQuestionParameters.add(incorrect1UserBasicNameValuePair);
				askQuestionParameters.add(incorrect2UserBasicNameValuePair);
				askQuestionParameters.add(incorrect3UserBasicNameValuePair);
				
			}else {
				// The message names the first missing part in the order question, correct answer,
				// incorrect answers. For example, a filled question with an empty correct answer
				// shows the correct-answer message, even if incorrect answers are also missing.
				if (( question.getText() != null ) && (question.getText().length() != 0)) {
					if(( rightAnswer.getText() != null ) && (rightAnswer.getText().length() != 0))						
						Toast.makeText(AskQuestionActivity.this, "Debes ingresar las 3 RESPUESTAS INCORRECTAS para iniciar el desafío", Toast.LENGTH_LONG).show();
					else
						Toast.makeText(AskQuestionActivity.this, "Ingresa la RESPUESTA CORRECTA para iniciar el desafío", Toast.LENGTH_LONG).show();
				}else 
					Toast.makeText(AskQuestionActivity.this, "Ingresa la PREGUNTA para iniciar el desafío", Toast.LENGTH_LONG).show();
				// Nothing is sent until every field is filled
				cancel(true);
				
			}
		}

		/**
		 * Reads "status" from the reply; a reply without that key throws JSONException, which is
		 * only printed, so the user sees no message.
		 */
		@Override
		protected void onPostExecute(JSONObject result) {

			// Guarded because the dialog is shown only when validation passed.
			if(dialog.isShowing())
			    dialog.dismiss();
			
			if(result != null){
				
				try {
					boolean questionOk = result.getString("status").equals("success") ? true : false;
					if (questionOk) {
						Toast.makeText(AskQuestionActivity.this, "Pregunta enviada!", Toast.LENGTH_LONG).show();
						// The fields are cleared and the screen is closed only on "success"; any
						// other status keeps the typed text so the user can retry.
						question.setText("");
						rightAnswer.setText("");
						incorrect1.setText("");
						incorrect2.setText("");
						incorrect3.setText("");
						finish();
					}else {
						Toast.makeText(AskQuestionActivity.this, "Lo sentimos, hubo un error inesperado. Intentelo nuevamente", Toast.LENGTH_LONG).show();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}else {
				Toast.makeText(AskQuestionActivity.this, "Lo sentimos, hubo un error inesperado. Intentelo nuevamente", Toast.LENGTH_LONG).show();
			}
			
		}
		
	}
	
	
	/**
	 * Fetches random questions as a JSON array with a GET that sends no parameters; null stands
	 * for a non-200 status or any failure.
	 */
	private class RandomQuestionTask extends AsyncTask<Void, Long, JSONArray> {
		ProgressDialog dialog = new ProgressDialog(AskQuestionActivity.this);
		
		@Override
		protected JSONArray doInBackground(Void... arg0) {
			try{
				HttpResponse httpResponse = HttpUtils.getRequest(Constants.RANDOM_QUESTION_SERVICE, new ArrayList<NameValuePair>());
				
				if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());
										
					return new JSONArray(sJsonResponse);
				}
								
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setCancelable(false);
			dialog.setMessage("Cargando pregunta aleatoria...");
			// This dialog covers only the fetch; AskRandomQuestion shows its own dialog for the
			// post that follows.
			dialog.show();
			
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			
			if(dialog.isShowing())
			    dialog.dismiss();
			
			if(result != null){
				
				JSONObject jsonRandomQuestion;
				
				try {
					// Only the first array element is used; an empty array makes getJSONObject(0)
					// throw, which is only printed, so nothing is sent and no toast appears.
					jsonRandomQuestion = result.getJSONObject(0);
					
					String randomQuestion = jsonRandomQuestion.getString("text");
					// The server reply uses "correct_answer", while the post uses the key
					// "correct".
					String randomCorrectAnswer = jsonRandomQuestion.getString("correct_answer");
					String randomIncorrect1 = jsonRandomQuestion.getString("incorrect1");
					String randomIncorrect2 = jsonRandomQuestion.getString("incorrect2");
					String randomIncorrect3 = jsonRandomQuestion.getString("incorrect3");
					
					// The fetched question is posted straight away without being put into the edit
					// fields; the five strings go in the order AskRandomQuestion reads by index.
					askRandomQuestionTask = new AskRandomQuestion();
					askRandomQuestionTask.execute(randomQuestion,randomCorrectAnswer,randomIncorrect1,randomIncorrect2,randomIncorrect3);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}else {
				Toast.makeText(AskQuestionActivity.this, "Lo sentimos, hubo un error inesperado. Intentelo nuevamente", Toast.LENGTH_LONG).show();
			}
			
		}
		
	}
	
	/**
	 * Posts an already fetched question; unlike AskQuestionTask it builds its parameters in
	 * doInBackground from the strings passed to execute.
	 */
	private class AskRandomQuestion extends AsyncTask<String, Long, JSONObject> {

		ProgressDialog dialog = new ProgressDialog(AskQuestionActivity.this);;
		List<NameValuePair> askQuestionParameters = new ArrayList<NameValuePair>();
		/**
		 * Inside this class these String fields shadow the activity's EditText fields of the same
		 * names, so question here is the passed text, not the input box.
		 */
		String question;
		String correct;
		String incorrect1;
		String incorrect2;
		String incorrect3;
		
		@Override
		protected JSONObject doInBackground(String... args) {
			
			// Read outside the try block by position: text, correct, incorrect1, incorrect2,
			// incorrect3. The only caller passes exactly five.
			question = args[0];
			correct = args[1];
			incorrect1 = args[2];
			incorrect2 = args[3];
			incorrect3 = args[4];
			
			// Preferences are read here on the background thread, not in onPreExecute as in
			// AskQuestionTask.
			String sUserId = prefs.getValue("LOGGED_USERID");
			String loggedUser = prefs.getValue("LOGGED_USER");
			String loggedUserPassword = prefs.getValue("LOGGED_USERPASS");
			
			BasicNameValuePair nameBasicNameValuePair = new BasicNameValuePair("name", loggedUser);
			BasicNameValuePair passwordBasicNameValuePair = new BasicNameValuePair("password", loggedUserPassword);
			BasicNameValuePair idGameBasicNameValuePair = new BasicNameValuePair("idGame", String.valueOf(gameId));
			BasicNameValuePair idUserBasicNameValuePair = new BasicNameValuePair("idUser",sUserId);
			BasicNameValuePair textUserBasicNameValuePair = new BasicNameValuePair("text", question);
			BasicNameValuePair correctUserBasicNameValuePair = new BasicNameValuePair("correct", correct);
			BasicNameValuePair incorrect1UserBasicNameValuePair = new BasicNameValuePair("incorrect1", incorrect1);
			BasicNameValuePair incorrect2UserBasicNameValuePair = new BasicNameValuePair("incorrect2", incorrect2);
			BasicNameValuePair incorrect3UserBasicNameValuePair = new BasicNameValuePair("incorrect3", incorrect3);
			
			askQuestionParameters.add(nameBasicNameValuePair);
			askQuestionParameters.add(passwordBasicNameValuePair);
			askQuestionParameters.add(idGameBasicNameValuePair);
			askQuestionParameters.add(idUserBasicNameValuePair);
			askQuestionParameters.add(textUserBasicNameValuePair);
			askQuestionParameters.add(correctUserBasicNameValuePair);
			askQuestionParameters.add(incorrect1UserBasicNameValuePair);
			askQuestionParameters.add(incorrect2UserBasicNameValuePair);
			askQuestionParameters.add(incorrect3UserBasicNameValuePair);
			
			
			
			try{
				// Same endpoint and form keys as AskQuestionTask, so the server sees the two sends
				// the same way.
				HttpResponse httpResponse = HttpUtils.postRequest(Constants.ASK_QUESTION_SERVICE,askQuestionParameters);
				
				if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());
					Log.d("AskQuestionActivity","RESPONSE => "+sJsonResponse);
										
					return new JSONObject(sJsonResponse);
				}else{
					Log.d("SearchUsers","Search Users => "+httpResponse.getStatusLine().getStatusCode());
				}
				
				
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setCancelable(false);
			dialog.setMessage("Enviando pregunta...");
			dialog.show();
				
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			if(dialog.isShowing())
			    dialog.dismiss();
			
			if(result != null){
				
				try {
					// On "success" the screen closes with a toast naming the opponent; a reply
					// without "status" throws and is only printed.
					boolean questionOk = result.getString("status").equals("success") ? true : false;
					if (questionOk) {
						Toast.makeText(AskQuestionActivity.this, "Hemos enviado tu pregunta a "+opponentUser.getUsername(), Toast.LENGTH_LONG).show();
						finish();
					}else {
						Toast.makeText(AskQuestionActivity.this, "Lo sentimos, hubo un error inesperado. Intentelo nuevamente", Toast.LENGTH_LONG).show();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}else {
				Toast.makeText(AskQuestionActivity.this, "Lo sentimos, hubo un error inesperado. Intentelo nuevamente", Toast.LENGTH_LONG).show();
			}
			
		}
		
	}
	
	
	/**
	 * Fades an image in only the first time its URI finishes loading. Repeat loads of the same
	 * URI, for example from cache, appear at once.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so the set of seen URIs is shared by all instances in the
		 * process and safe for loader callbacks from any thread; it only grows.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// A linear contains over the list; a URI is recorded only after a non-null bitmap
				// was shown, so failed loads will fade in on a later success.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
	/**
	 * Loads the opponent's profile with the logged-in user's credentials and fills the city,
	 * points and games lines of the header.
	 */
	private class UserInfoTask extends AsyncTask<Void, Long, JSONObject> {

		List<NameValuePair> userInfoParameters = new ArrayList<NameValuePair>();

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			try{
				HttpResponse httpResponse = HttpUtils.postRequest(Constants.PROFILE_SERVICE,userInfoParameters);
				// The body is read before the status is checked, so a non-200 body is read and
				// then dropped; a null response throws and is caught, giving null.
				String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());
				

				if (httpResponse != null
						&& httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return new JSONObject(sJsonResponse);
				}
			}catch(Exception e){
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			String loggedUser = prefs.getValue("LOGGED_USER");
			String loggedUserPassword = prefs.getValue("LOGGED_USERPASS");
			
			// The profile looked up is the opponent's, identified by their numeric id, while name
			// and password are the logged-in user's.
			BasicNameValuePair iduserBasicNameValuePair = new BasicNameValuePair("iduser", String.valueOf(opponentUser.getUserId()));
			BasicNameValuePair nameBasicNameValuePair = new BasicNameValuePair("name", loggedUser);
			BasicNameValuePair passwordBasicNameValuePair = new BasicNameValuePair("password", loggedUserPassword);
			
			userInfoParameters.add(iduserBasicNameValuePair);
			userInfoParameters.add(nameBasicNameValuePair);
			userInfoParameters.add(passwordBasicNameValuePair);
			
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			try {
				
				// On a null result or a non-"success" status the header keeps its layout defaults
				// and no message is shown.
				if(result != null){
					boolean dataLoadSuccess = result.getString("status").equals("success") ? true : false;
					if(dataLoadSuccess){
						// The value is unused, but a missing "name" key throws here and skips
						// every update below.
						result.getString("name");
						String oppPoints = result.getString("pts");
						String oppCity = result.getString("city");
						String oppCountry = result.getString("country");
						String oppGames = result.getString("num_games");
						
						opponentUser.setCity(oppCity);
						// pts must be an integer string, e.g. "120" becomes 120 on the user object
						// and "120 pts." on screen.
						opponentUser.setPoints(Integer.valueOf(oppPoints));
						
						// City and country are joined with a dash, e.g. "Lima" and "Peru" give
						// "Lima - Peru".
						opponentCity.setText(oppCity + " - " + oppCountry);
						opponentPts.setText(oppPoints + " pts.");
						askOpponentGames.setText(oppGames + " Desafíos");
						
						
					}
					
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		};

	}

	/** CREACION DE SLIDING MENU*/

	
	@Override
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
		
	}

	/**
	 * These content-view methods are left empty; the menu layout is set on the SlidingMenu itself
	 * inside getSlidingMenu.
	 */
	@Override
	public void setBehindContentView(View view) {
		
	}

	@Override
	public void setBehindContentView(int layoutResID) {
		
	}

	/**
	 * Builds the menu only on the first call and caches it in menu, so later calls, such as from
	 * the home button, return the same attached instance.
	 */
	@Override
	public SlidingMenu getSlidingMenu() {

		if(menu == null){
			// configure the SlidingMenu
			menu = new SlidingMenu(this);
			menu.setMode(SlidingMenu.LEFT);
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			menu.setShadowWidthRes(R.dimen.shadow_width);
			menu.setShadowDrawable(R.drawable.shadow);
			menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			menu.setFadeDegree(0.35f);
			// SLIDING_CONTENT makes the content area slide while the action bar stays in place.
			menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);	
		    menu.setMenu(R.layout.sample);
		    
		    ListView lv = (ListView)menu.findViewById(R.id.sliding_menu_list);
		    TextView userTv = (TextView) menu.findViewById(R.id.slidingMenuUser);
		    TextView ptsTv = (TextView) menu.findViewById(R.id.slidingMenuPts);
		    TextView cityTv = (TextView) menu.findViewById(R.id.slidingMenuCity);
		    
		    // The array order fixes list positions 0 to 4, which the switch in onItemClick below
		    // relies on.
		    SlidingMenuOptionCode[] listItems = {SlidingMenuOptionCode.MAIN_ACTIVITY, SlidingMenuOptionCode.RANKING, SlidingMenuOptionCode.NEW_CHALLENGE, SlidingMenuOptionCode.PROFILE, SlidingMenuOptionCode.HISTORY};
		    lv.setAdapter(new SlidingMenuAdapter(listItems,this));
		    
		    // The header shows the logged-in user from preferences, e.g. stored points "120"
		    // appear as "120 pts.".
		    userTv.setText(prefs.getValue("LOGGED_USER"));
		    ptsTv.setText(prefs.getValue("LOGGED_USERPTS") + " pts.");
		    cityTv.setText(prefs.getValue("LOGGED_USERCITY") + " - " + prefs.getValue("LOGGED_USERCOUNTRY"));
		    
		    
		    ImageView userIv = (ImageView) menu.findViewById(R.id.slidingMenuUserImg);
		    // Uses the locally stored "user_image.png"; when it cannot be loaded the layout's
		    // default image stays.
		    Bitmap userImage = ImageUtils.getImageBitmap(AskQuestionActivity.this, "user_image.png");
		    if(userImage != null)
		    	userIv.setImageBitmap(userImage);
		    
		    userIv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent profileIntent = new Intent(AskQuestionActivity.this, UserProfileActivity.class);
					AskQuestionActivity.this.startActivity(profileIntent);
				}
			});
		    
		    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		       @Override
		       public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		           
		    	   // Each position opens its screen on top of this one without finishing it;
		    	   // positions outside 0 to 4 do nothing.
		    	   switch (position) {
		           
		          case 0: //Main screen
		         	   Intent mainActivityIntent = new Intent(AskQuestionActivity.this, MainActivity.class);
		        	   startActivity(mainActivityIntent);
		                   break;
		           case 1: //Ranking
		        	   	Intent rankingIntent = new Intent(AskQuestionActivity.this, RankingMainActivity.class);
		        	    startActivity(rankingIntent);
		                   break;
		           case 2: //New Challenge
		         	   Intent intent = new Intent(AskQuestionActivity.this, NewChallengeActivity.class);
		        	   startActivity(intent);
			                break;
			        case 3: //Profile
			        	Intent profileIntent = new Intent(AskQuestionActivity.this, UserProfileActivity.class);
			      	    startActivity(profileIntent);
			              break;
			        case 4: //History
			        	Intent historyIntent = new Intent(AskQuestionActivity.this, HistoryActivity.class);
			          	startActivity(historyIntent);
					    break;
		       	default:
					    break;
		         }
		      }
		       
		    });
		}
	    
		return menu;
	}

	/**
	 * Left empty; menu toggling goes through menu.toggle() or getSlidingMenu().toggle() on the
	 * SlidingMenu object.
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
	
	/**
	 * The home button opens or closes the sliding menu instead of navigating up; every other item
	 * is left to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	getSlidingMenu().toggle();
	        handled = true;
	        break;

	    default:
	        handled = super.onOptionsItemSelected(item);
	    }

	    return handled;
	}
}
