/*
 * Lists the logged-in user's games. onCreate starts MyGamesTask, which posts the stored
 * credentials to the games service on a background thread and parses the reply as a JSON array. It
 * then fills games and binds them to the list through MyGamesAdapter. A progress dialog covers the
 * request, and onDestroy cancels the task and dismisses that dialog.
 */
package com.lorratro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.lorratro.conf.Constants;
import com.lorratro.domain.Game;
import com.lorratro.ui.adapters.MyGamesAdapter;
import com.lorratro.utils.HttpUtils;
import com.lorratro.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGamesActivity extends Activity {
	
	/**
	 * Appended to by the one MyGamesTask run started in onCreate.
	 */
	private List<Game> games;
	private PreferencesUtil prefs;
	private ListView myGamesListView;
	private MyGamesTask myGamesTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mygames);
		
		prefs = PreferencesUtil.getInstance(this);
		myGamesListView = (ListView) findViewById(R.id.myGamesListView);
		games = new ArrayList<Game>();
		
		myGamesTask = new MyGamesTask();
		myGamesTask.execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A request still running when the screen goes stops and leaves no dialog on a dead window
		myGamesTask.cancel(true);
		myGamesTask.dialog.dismiss();
	}
	
	private class MyGamesTask extends AsyncTask<Void, Long, JSONArray>
	{	
		/**
		 * A field so onDestroy can dismiss it if the screen closes during the request.
		 */
		ProgressDialog dialog = new ProgressDialog(MyGamesActivity.this);
		List<NameValuePair> myGamesParameters = new ArrayList<NameValuePair>();
		private boolean userAuthorized = false;

		@Override
		protected JSONArray doInBackground(Void... arg0) {
			
			// The stored id, name and password are posted as iduser, name and password.
			String loggedUserId = prefs.getValue("LOGGED_USERID");
			String loggedUser = prefs.getValue("LOGGED_USER");
			String loggedUserPassword = prefs.getValue("LOGGED_USERPASS");
			
			BasicNameValuePair paramId = new BasicNameValuePair("iduser", loggedUserId);
			BasicNameValuePair paramName = new BasicNameValuePair("name", loggedUser);
			BasicNameValuePair paramPass = new BasicNameValuePair("password", loggedUserPassword);
			
			myGamesParameters.add(paramId);
			myGamesParameters.add(paramName);
			myGamesParameters.add(paramPass);
			
			try {
				// Null comes back when no response arrives or reading or parsing fails, and
				// onPostExecute then shows an error toast.
				HttpResponse httpResponse = HttpUtils.postRequest(Constants.MY_GAMES_SERVICE, myGamesParameters);
				if (httpResponse != null)
				{
					String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());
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
			dialog.setMessage("Cargando juegos...");
			dialog.show();
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			if (dialog.isShowing())
				dialog.dismiss();
			
			if(result != null) {
				// Each entry is parsed in its own try, so a bad entry is skipped and the rest
				// kept; for example, 3 entries with the second lacking "date" give 2 games.
				for(int i = 0; i < result.length(); i++){
					try {
						JSONObject jsonGame =  result.getJSONObject(i);
						int gameId = jsonGame.getInt("idgame");
						String gameDate = jsonGame.getString("date");
						// The opponent name is always this fixed label, not a value read from the
						// reply.
						String opponentName = "OPONENTE";
						String gameUser = jsonGame.getString("name");
						// The game's status text comes from the "winner" field.
						String gameStatus = jsonGame.getString("winner");
						Game game = new Game(gameId,gameDate,gameUser,opponentName,gameStatus);
						games.add(game);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The adapter is set even when every entry failed, giving an empty list rather
				// than a toast.
				myGamesListView.setAdapter(new MyGamesAdapter(games,MyGamesActivity.this));
			} else {
				Toast.makeText(MyGamesActivity.this, "Lo sentimos, hubo un error inesperado. Intentelo nuevamente", Toast.LENGTH_LONG).show();
			}
			
		}
	}	
	
	
	
}
