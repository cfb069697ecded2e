/*
 * Shows the logged-in player's profile, lets them pick a new photo, and offers a left sliding menu
 * for navigation alongside banner and interstitial ads. On creation the activity wires its views,
 * restores the notification checkbox from stored preferences, builds the sliding menu and starts
 * UserProfileTask. That task posts the stored credentials to the profile service and fills in the
 * name, points, city and remote photo. Picking a gallery image goes through onActivityResult,
 * which decodes it, keeps a Base64 JPEG in strImageBase64 and runs UserImageTask; that task caches
 * a 90x90 copy for the menu and then chains UpdateImageTask to upload the Base64 string. The
 * menu's logout entry sets closedSession so that onResume can send the user back to login.
 */
package com.lorratro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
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
import com.lorratro.ui.adapters.SlidingMenuAdapter;
import com.lorratro.utils.HttpUtils;
import com.lorratro.utils.ImageUtils;
import com.lorratro.utils.PreferencesUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends SherlockActivity implements SlidingActivityBase {

	/**
	 * Assigned in onCreate from getSlidingMenu, which builds the menu once; the action bar icon's
	 * click handler relies on this field being set by then.
	 */
	SlidingMenu menu;

	private TextView userNameTxt;
	private TextView userCityTxt;
	private TextView userPointsTxt;
	private TextView userGamesTxt;

	/**
	 * Request code passed to the gallery picker and matched again in onActivityResult.
	 */
	private static final int SELECT_PHOTO = 1;

    /**
     * JPEG bytes of the last picked photo; strImageBase64 holds the same bytes as Base64 text for
     * the upload.
     */
    private byte[] userImageBytes;

	private ImageView userImage;
	/**
	 * Photo inside the sliding menu header, separate from userImage in the profile body; set when
	 * the menu is built and again by UserImageTask.
	 */
	private ImageView userIv;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
    private PreferencesUtil prefs;

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Fades an image in only the first time its URI is displayed in the process. The list is
	 * static and synchronized, so every instance shares it and calls from several loader threads
	 * do not interleave. A null bitmap is never recorded, so a later successful load of the same
	 * URI still fades in.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// The fade lasts 500 ms; the URI is recorded right after, so a second display
					// of the same URI skips the animation.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

    /**
     * Written in onActivityResult before UserImageTask starts and read in
     * UpdateImageTask.onPreExecute, which runs only after UserImageTask finishes, so the upload
     * carries the most recently picked photo.
     */
    private String strImageBase64;
    private AdView adView;
    private InterstitialAd interstitial;

    /**
     * Set by the logout menu entry; onResume reads it to redirect to login instead of resuming the
     * banner.
     */
    private boolean closedSession;
    private UserProfileTask userProfileTask;
    private UpdateImageTask updateImageTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_userprofile);

        adView = new AdView(this);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adView.setAdSize(AdSize.BANNER);
        LinearLayout layout = (LinearLayout)findViewById(R.id.adLayout);
        layout.addView(adView);

        // Initiate a generic request to load it with an ad
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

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

		userNameTxt = (TextView) findViewById(R.id.userProfileName);
		userCityTxt = (TextView) findViewById(R.id.userProfileCity);
		userPointsTxt = (TextView) findViewById(R.id.userProfilePoints);

		userImage = (ImageView) findViewById(R.id.userProfileImage);

		userGamesTxt = (TextView)findViewById(R.id.userProfileGames);

		imageLoader = ImageLoader.getInstance();

		imageLoader.init(ImageLoaderConfiguration.createDefault(this));

		// Stretches the downloaded photo to the view's size, honours EXIF orientation and rounds
		// its corners with a 5-pixel radius, showing a default picture while the download runs.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.fotoperfil_desafio)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(5)).build();

        // prefs must be assigned before getSlidingMenu runs near the end of onCreate, because
        // building the menu reads the stored user name, points and location.
        prefs = PreferencesUtil.getInstance(this);
        String notify = prefs.getValue("NOTIFY");
        CheckBox cb = (CheckBox)findViewById(R.id.notif);
        // onCheckboxClicked stores the flag as the text true or false; a missing value leaves the
        // box unchecked.
        if(notify != null && notify.equalsIgnoreCase("true")){
            cb.setChecked(true);
        }

        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The picked image comes back to onActivityResult under SELECT_PHOTO.
                startActivityForResult(photoPickerIntent, SELECT_PHOTO);
            }
        });

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        AdRequest intAdRequest = new AdRequest.Builder().build();
        interstitial.loadAd(intAdRequest);

		// The first call builds the menu and caches it; later calls return the same object.
		menu = this.getSlidingMenu();

		// Keeping the reference lets onDestroy cancel the request.
		userProfileTask = new UserProfileTask();
		userProfileTask.execute();
	}

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this); //Analytics
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this); //Analytics
    }

    @Override
    protected void onPause() {
        super.onPause();
        adView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adView.destroy();
        // A request still running when the screen goes stops and leaves no dialog on a dead window
        if (userProfileTask != null) {
            userProfileTask.cancel(true);
            userProfileTask.dialog.dismiss();
        }
        if (updateImageTask != null) {
            updateImageTask.cancel(true);
            updateImageTask.dialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a logout from the menu, the interstitial may cover this screen. On coming back,
        // closedSession is true, so the user goes to login with the back stack cleared and this
        // activity finishes.
        if(!closedSession) {
            adView.resume();
        } else {
            Intent logoutIntent = new Intent(UserProfileActivity.this, LoginActivity.class);
            logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(logoutIntent);
            finish();
        }
    }

    /**
     * The SlidingActivityBase methods do nothing here; the menu is driven through the SlidingMenu
     * object from getSlidingMenu, which attaches itself to this activity's content.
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

		switch (item.getItemId()) {
		// The home button toggles the sliding menu rather than navigating up.
		case android.R.id.home:
			getSlidingMenu().toggle();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * Lazily creates the left-side menu, attaches it over the activity content and fills its list
	 * and header, then caches it. Header text comes from values stored at login; for example,
	 * stored points of 120 show as 120 pts.
	 */
	public SlidingMenu getSlidingMenu() {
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

			// populate the ListView
			ListView lv = (ListView) menu.findViewById(R.id.sliding_menu_list);
			// Order matters: the click handler below maps list positions 0 to 4 onto these entries
			// in this order.
			SlidingMenuOptionCode[] listItems = { 
					SlidingMenuOptionCode.MAIN_ACTIVITY,
					SlidingMenuOptionCode.RANKING,
					SlidingMenuOptionCode.NEW_CHALLENGE,
					SlidingMenuOptionCode.HISTORY,
					SlidingMenuOptionCode.LOGOUT };

			lv.setAdapter(new SlidingMenuAdapter(listItems, this));

			TextView userTv = (TextView)menu.findViewById(R.id.slidingMenuUser);
			TextView ptsTv = (TextView)menu.findViewById(R.id.slidingMenuPts);
			TextView cityTv = (TextView)menu.findViewById(R.id.slidingMenuCity);

            userTv.setText(prefs.getValue("LOGGED_USER"));
            ptsTv.setText(prefs.getValue("LOGGED_USERPTS") + " pts.");
            cityTv.setText(prefs.getValue("LOGGED_USERCITY") + " - " + prefs.getValue("LOGGED_USERCOUNTRY"));

			userIv = (ImageView) menu.findViewById(R.id.slidingMenuUserImg);

			// Loads the 90x90 copy saved by UserImageTask; until one has been saved, the layout's
			// default image stays.
			Bitmap userImage = ImageUtils.getImageBitmap(UserProfileActivity.this, "user_image.png");
			if(userImage != null) {
				userIv.setImageBitmap(userImage);
			}

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					switch (position) {
					case 0:
						Intent intent = new Intent(UserProfileActivity.this, MainActivity.class);
						startActivity(intent);
						break;
					case 1:
						Intent rankingIntent = new Intent(UserProfileActivity.this, RankingMainActivity.class);
						startActivity(rankingIntent);
						break;
					case 2:
						Intent newChallengeIntent = new Intent(UserProfileActivity.this, NewChallengeActivity.class);
						startActivity(newChallengeIntent);
						break;
					case 3:
						Intent historyIntent = new Intent(UserProfileActivity.this, HistoryActivity.class);
						startActivity(historyIntent);
						break;
					case 4:
                        // Logout clears the Facebook session tokens if a session is active. It
                        // then either shows the interstitial and leaves the login redirect to
                        // onResume, or redirects at once when no ad has loaded yet.
                        Session session = Session.getActiveSession();
                        if (session != null) {
                            session.closeAndClearTokenInformation();
                        }
                        closedSession = true;
                        if (interstitial.isLoaded()) {
                            interstitial.show();
                        } else {
                            Intent logoutIntent = new Intent(UserProfileActivity.this, LoginActivity.class);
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
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				imageReturnedIntent.getData();

			}

			break;
		case SELECT_PHOTO:
			if (resultCode == RESULT_OK) {
				Uri selectedImage = imageReturnedIntent.getData();
				// Shows the full pick at once; the copy decoded below is subsampled.
				userImage.setImageURI(selectedImage);

                // Convert to base 64
                try {
                    // readBitmap returns null when the URI cannot be opened or decoded; compress
                    // then throws, and the catch below shows the error toast instead of starting
                    // the tasks.
                    Bitmap userBitmap = readBitmap(selectedImage);

    				ByteArrayOutputStream baos = new ByteArrayOutputStream();
    				// Quality 100 re-encodes the image as JPEG whatever format was picked. Base64
    				// turns each 3 bytes into 4 characters, so a 30,000-byte JPEG becomes a
    				// 40,000-character string; NO_WRAP keeps it on one line for the form field.
    				userBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    				userImageBytes = baos.toByteArray();
    				strImageBase64 = Base64.encodeToString(userImageBytes, Base64.NO_WRAP);

                    UserImageTask userImageTask = new UserImageTask();
                    userImageTask.execute(userBitmap);
                } catch (Exception e) {
                	e.printStackTrace();
                	Toast.makeText(UserProfileActivity.this, "Lo sentimos, hubo un error inesperado. Intentelo nuevamente", Toast.LENGTH_LONG).show();
                }
			}
			break;
		}
	}

	/**
	 * Opens the picked URI through the content resolver and decodes it with inSampleSize 5, so the
	 * decoder subsamples and the bitmap is several times smaller on each side than the source.
	 * Decoding happens in the finally block only when the descriptor opened; a missing file is
	 * logged and null is returned.
	 */
	public Bitmap readBitmap(Uri selectedImage) {
		Bitmap bm = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 5;
		AssetFileDescriptor fileDescriptor = null;
		try {
			fileDescriptor = this.getContentResolver()
					.openAssetFileDescriptor(selectedImage, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fileDescriptor != null) {
				try {
					bm = BitmapFactory.decodeFileDescriptor(
							fileDescriptor.getFileDescriptor(), null, options);
					fileDescriptor.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bm;
	}

	/**
	 * Shows the decoded bitmap in the sliding menu, saves a 90x90 copy to user_image.png for later
	 * menu builds, then starts the upload.
	 */
	private class UserImageTask extends AsyncTask<Bitmap, Long, Void> {

		@Override
		protected Void doInBackground(Bitmap... params) {

			Bitmap bitmap = params[0];

            // Views may only be touched on the UI thread
            final Bitmap pickedBitmap = bitmap;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    userIv.setImageBitmap(pickedBitmap);
                }
            });

            if(bitmap != null) {
            	// Passing false skips filtering while scaling, and the picture is squeezed to
            	// 90x90 whatever its aspect ratio; for example, an 800x600 bitmap loses more width
            	// than height.
            	bitmap = Bitmap.createScaledBitmap(bitmap, 90, 90, false);
            	ImageUtils.saveImage(UserProfileActivity.this, bitmap, "user_image.png");
            }

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			// Chained here so the upload starts only after the cached copy is written;
			// onPostExecute runs on the UI thread, which the new task's progress dialog needs.
			updateImageTask = new UpdateImageTask();
			updateImageTask.execute();
		}
	}

	/**
	 * Loads the profile. onPreExecute shows a non-cancelable dialog and builds the form from the
	 * stored id, name and password, doInBackground posts it, and onPostExecute fills the views.
	 */
	private class UserProfileTask extends AsyncTask<Void, Long, JSONObject> {

		ProgressDialog dialog = new ProgressDialog(UserProfileActivity.this);

		/**
		 * Filled per instance in onPreExecute; an AsyncTask runs only once, so pairs never pile up
		 * across requests.
		 */
		List<NameValuePair> userProfileParameters = new ArrayList<NameValuePair>();

		@Override
		protected JSONObject doInBackground(Void... params) {

			try {
				HttpResponse httpResponse = HttpUtils.postRequest(
						Constants.PROFILE_SERVICE,
						userProfileParameters);

				String sJsonResponse = EntityUtils.toString(
						httpResponse.getEntity());

				// Only a 200 reply is parsed. Any other status is logged and the method falls
				// through to null, as does any exception, including a body that is not valid JSON.
				if (httpResponse != null
						&& httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return new JSONObject(sJsonResponse);
				} else {
					Log.d("AnswerQuestion", "Response => " + sJsonResponse);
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
			dialog.setMessage("Cargando perfil...");
			dialog.show();

			String sUserId = prefs.getValue("LOGGED_USERID");
			String loggedUser = prefs.getValue("LOGGED_USER");
			String loggedUserPassword = prefs.getValue("LOGGED_USERPASS");

			BasicNameValuePair idPair = new BasicNameValuePair("iduser", sUserId);
            BasicNameValuePair namePair = new BasicNameValuePair("name", loggedUser);
            BasicNameValuePair passwordPair = new BasicNameValuePair("password", loggedUserPassword);

			userProfileParameters.add(idPair);
			userProfileParameters.add(namePair);
			userProfileParameters.add(passwordPair);

		}

		@Override
		protected void onPostExecute(JSONObject result) {

			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			try {
				// A null result or a status other than success leaves the views as laid out; a
				// missing key throws JSONException, which is logged.
				if (result != null && result.getString("status").equals("success")) {

					String name = result.getString("name");
					String points = result.getString("pts");
					String city = result.getString("city");
					String country = result.getString("country");

					// The photo address is built from the returned name; for example, a name of
					// player1 gives IMAGE_URL followed by player1.jpg.
					String userImageUrl = Constants.IMAGE_URL + name + ".jpg";

					imageLoader.displayImage(userImageUrl, userImage, options,
							animateFirstListener);

					userNameTxt.setText(name);
					userPointsTxt.setText(points + " pts.");
					userCityTxt.setText(city + " - " + country);

					// The game count comes from preferences, not from this response.
					userGamesTxt.setText("Desafíos: " + prefs.getValue("NUM_GAMES"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uploads the new photo. The form carries the stored name and password, plus the Base64 image
	 * when one exists; onPostExecute reports failure with a toast.
	 */
	private class UpdateImageTask extends AsyncTask<Void, Long, JSONObject> {

		List<NameValuePair> updateImageParameters = new ArrayList<NameValuePair>();

		ProgressDialog dialog = new ProgressDialog(UserProfileActivity.this);

		@Override
		protected JSONObject doInBackground(Void... params) {

			try {

				HttpResponse httpResponse = HttpUtils.postRequest(
						Constants.UPDATE_IMAGE_SERVICE,
						updateImageParameters);

				String sJsonResponse = EntityUtils.toString(
						httpResponse.getEntity());

				// Any 200 reply counts as success and yields an empty JSONObject, since the body
				// is not parsed; other statuses and exceptions give null.
				if (httpResponse == null
						|| httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					Log.d("AnswerQuestion", "Response => " + sJsonResponse);
				} else {
					return new JSONObject();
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
			dialog.setMessage("Actualizando imagen...");
			dialog.show();

			String loggedUser = prefs.getValue("LOGGED_USER");
			String loggedUserPassword = prefs.getValue("LOGGED_USERPASS");

            BasicNameValuePair namePair = new BasicNameValuePair("name", loggedUser);
            BasicNameValuePair passwordPair = new BasicNameValuePair("password", loggedUserPassword);
            BasicNameValuePair imagePair = new BasicNameValuePair("image", strImageBase64);

			updateImageParameters.add(namePair);
			updateImageParameters.add(passwordPair);
			// A missing or empty image string sends only the credentials.
			if (strImageBase64 != null && strImageBase64.length() > 0) {
				updateImageParameters.add(imagePair);
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			super.onPostExecute(result);

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// The server answers an upload with no body: null means it failed
			if (result == null) {
				Toast.makeText(UserProfileActivity.this, "Lo sentimos, hubo un error inesperado. Intentelo nuevamente", Toast.LENGTH_LONG).show();
			}
		}
	}
    
    /**
     * Stores the new checkbox state as true or false, the form onCreate reads back to restore the
     * box, and shows a toast with the change.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
        
        if(checked){
        	Toast.makeText(this, "Notificaciones activadas", Toast.LENGTH_LONG).show();
            prefs.setValue("NOTIFY", "true");
        }
        else{
            Toast.makeText(this, "Notificaciones desactivadas", Toast.LENGTH_LONG).show();
            prefs.setValue("NOTIFY", "false");
        }
    }
}
