/*
 * Shows the logged-in user's city ranking as a list and lets them challenge another player in it.
 * onCreateView builds the list, attaches a row-click handler and starts CityRankingTask. That task
 * posts the stored name, password and city, fills userList and imageUrls in step, saves the user's
 * own position on the hosting RankingMainActivity, and installs CityRankingAdapter. Confirming a
 * challenge on another player's row runs NewGameTask, which posts the credentials plus the
 * opponent id. On a "success" status it opens AskQuestionActivity; onDestroy cancels whichever
 * tasks exist.
 */
package com.lorratro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lorratro.conf.Constants;
import com.lorratro.domain.User;
import com.lorratro.ui.adapters.CityRankingAdapter;
import com.lorratro.utils.HttpUtils;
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

public class CityRankingActivity extends Fragment{
	
	SlidingMenu menu;
	private ListView cityRankingList;
	private ListView rankingList;
	/**
	 * Parallel to imageUrls: entry i of each list describes the same ranking row, and both are
	 * appended in one loop in server order.
	 */
	private List<User> userList;
	private List<String> imageUrls;
	private PreferencesUtil prefs;
	/**
	 * Kept so onDestroy can cancel the load and dismiss its dialog.
	 */
	private CityRankingTask cityRankingTask;
	/**
	 * Stays null until the first challenge is confirmed; each confirmation replaces it, so
	 * onDestroy reaches only the latest one.
	 */
	private NewGameTask newGameTask;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		

		View rootView = inflater.inflate(
                R.layout.activity_cityranking, container, false);
		
		userList = new LinkedList<User>();
		imageUrls =  new LinkedList<String>();
		cityRankingList = (ListView) rootView.findViewById(R.id.cityRankingList);
        prefs = PreferencesUtil.getInstance(getActivity());
        
        //Add the on item click listener
        cityRankingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id){
				
				// The list position maps straight into userList because the adapter is built from
				// this same list in the same order.
				final User selectedUser = userList.get(position);
				// The player is matched by username against the stored login name; if that value
				// is null, equals returns false and every row offers a challenge.
				String loggedUser = prefs.getValue("LOGGED_USER");
				
				//If the user is not him/herself
				if(!selectedUser.getUsername().equals(loggedUser)){
					new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Nuevo desafío")
					.setMessage("¿Deseas iniciar un desafío con " + selectedUser.getUsername() + "?")
					.setPositiveButton("Si", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	// A new task is built for each confirmation because an AsyncTask
				        	// instance can run only once.
				        	newGameTask = new NewGameTask();
				        	newGameTask.execute(selectedUser);
				        }
					})
					.setNegativeButton("No",null)
					.show();
				}
				
			}
		});
		
		// Starts only after the click listener is set; the result is applied on the UI thread in
		// onPostExecute.
		cityRankingTask = new CityRankingTask();
		cityRankingTask.execute();
		return rootView;
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A request still running when the screen goes stops and leaves no dialog on a dead window
		if (cityRankingTask != null) {
			cityRankingTask.cancel(true);
			cityRankingTask.dialog.dismiss();
		}
		if (newGameTask != null) {
			newGameTask.cancel(true);
			newGameTask.dialog.dismiss();
		}
	}
	
	/** CityRankingTask
	 * 	Retrieves the city ranking of a specific user and the next positions
	 */
	private class CityRankingTask extends AsyncTask<Void, Long, JSONObject>{
		
		/**
		 * Built when the task object is created, so the task must be constructed while the
		 * fragment is attached to an activity.
		 */
		ProgressDialog dialog = new ProgressDialog(getActivity());
		/**
		 * Filled in onPreExecute on the UI thread before doInBackground sends it.
		 */
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			
			try {
				//Make the HTTP Request
				HttpResponse httpResponse = HttpUtils.postRequest(Constants.CITY_RANKING, parameters);
				if(httpResponse!=null){
					String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());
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

			// Non-cancelable, so the user cannot dismiss the spinner while the request runs.
			dialog.setCancelable(false);
			dialog.setMessage("Cargando ranking...");
			dialog.show();
			
			String loggedUser = prefs.getValue("LOGGED_USER");
			String loggedUserPass = prefs.getValue("LOGGED_USERPASS");
			String loggedUserCity = prefs.getValue("LOGGED_USERCITY");
			
			BasicNameValuePair paramName = new BasicNameValuePair("name",loggedUser);
			BasicNameValuePair paramPass = new BasicNameValuePair("password",loggedUserPass);
			BasicNameValuePair paramCity = new BasicNameValuePair("city",loggedUserCity);
			
			parameters.add(paramName);
			parameters.add(paramPass);
			parameters.add(paramCity);
		}
		
		@Override
		protected void onPostExecute(JSONObject jsonRanking){
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			
			try {
				// A null activity means the fragment was detached before the reply arrived;
				// nothing is shown in that case.
				if(jsonRanking!=null && getActivity()!=null){
					//Retrieves the "users" JSONArray object
					JSONArray result = jsonRanking.getJSONArray("users");
					//Retrieve the "my_position" value
					int myRankingPosition = jsonRanking.getInt("my_position");
					// The host activity must be a RankingMainActivity for this cast to succeed;
					// the user's own position is stored there.
					RankingMainActivity rma = (RankingMainActivity) getActivity();
					rma.myCityRankingPosition = myRankingPosition;
					
					// A "users" array of three objects appends three User entries and three image
					// URLs, in the same order.
					for (int i=0 ; i<result.length() ; i++) {
						
						//Retrieve the JSONObject that contains the ranking position
						JSONObject jsonRankingPos = result.getJSONObject(i);
						
						int userId = jsonRankingPos.getInt("iduser");
						String name = jsonRankingPos.getString("name");
						String mail = jsonRankingPos.getString("email");
						String city = jsonRankingPos.getString("city");
						int points = jsonRankingPos.getInt("pts");
						// The position is kept as a string and passed to User as received.
						String pos = jsonRankingPos.getString("pos");
						String status = jsonRankingPos.getString("status");
						
						User user = new User(userId, name, mail, city, status, points, pos);
						userList.add(user);
						
						// For example, a user named "ana" gets IMAGE_URL followed by "ana.jpg".
						String userImageUrl  = Constants.IMAGE_URL+name+".jpg";
						imageUrls.add(userImageUrl);
					}
					
					//Adds the CityRankingAdapter
					cityRankingList.setAdapter(new CityRankingAdapter(userList, imageUrls, getActivity(), myRankingPosition));
				}
				else if(getActivity()!=null)
					Toast.makeText(getActivity(), "Lo sentimos, hubo un error inesperado. Intentelo nuevamente", Toast.LENGTH_LONG).show();
				
			} catch (JSONException e) {
				// A missing key stops the loop, and setAdapter is never reached. Rows parsed
				// before the error stay in the lists but are not displayed.
				e.printStackTrace();
			}
		}
		
	}
	
	/** NewGameTask
	 *  Starts a new game with the selected user
	 */
	private class NewGameTask extends AsyncTask<User, Long, JSONObject>{
		
		ProgressDialog dialog = new ProgressDialog(getActivity());
		/**
		 * Holds iduser, name and password, which are added in onPreExecute, and then idopponent,
		 * which is appended in doInBackground: four pairs in all.
		 */
		List<NameValuePair> newGameParameters = new ArrayList<NameValuePair>();
		User opponent = null;
		
		@Override
		protected JSONObject doInBackground(User... param) {
			// Stored in a field so onPostExecute can pass the opponent on in the intent.
			opponent = param[0];
			int opponentId = opponent.getUserId();
			BasicNameValuePair paramOpponent = new BasicNameValuePair("idopponent",String.valueOf(opponentId));
			newGameParameters.add(paramOpponent);
			
			try {
				//Make the HTTP Request
				HttpResponse httpResponse = HttpUtils.postRequest(Constants.NEW_GAME_SERVICE, newGameParameters);
				// Only an HTTP 200 reply is parsed; any other reply is logged and yields null.
				if(httpResponse!=null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());
					return new JSONObject(sJsonResponse);
				}
				Log.d("RankingActivity", "Search Users => " + httpResponse.getStatusLine().getStatusCode());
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
			
			BasicNameValuePair paramId = new BasicNameValuePair("iduser",sUserId);
			BasicNameValuePair paramName = new BasicNameValuePair("name",loggedUser);
			BasicNameValuePair paramPass = new BasicNameValuePair("password",loggedUserPassword);
			
			newGameParameters.add(paramId);
			newGameParameters.add(paramName);
			newGameParameters.add(paramPass);
			
		}
		
		@Override
		protected void onPostExecute(JSONObject result){
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			
			if(result != null){
				try {
					// For example, {"status":"success","game":42} opens AskQuestionActivity with
					// GAME_ID 42. Any other status shows the error toast.
					boolean gameOk = result.getString("status").equals("success");
					if(gameOk){
						int gameId = result.getInt("game");
						Intent intent = new Intent(getActivity(),AskQuestionActivity.class);
						// The opponent goes into the intent as an extra, so User must be
						// Serializable or Parcelable for putExtra to accept it.
						intent.putExtra("OPPONENT", opponent);
						intent.putExtra("GAME_ID", gameId);
						startActivity(intent);
					}
					else
						Toast.makeText(getActivity(), "Lo sentimos, hubo un error inesperado. Intentelo nuevamente", Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), "Lo sentimos, hubo un error inesperado. Intentelo nuevamente", Toast.LENGTH_LONG).show();
				}
			}
			else
				Toast.makeText(getActivity(), "Lo sentimos, hubo un error inesperado. Intentelo nuevamente", Toast.LENGTH_LONG).show();
		}
	}
}
