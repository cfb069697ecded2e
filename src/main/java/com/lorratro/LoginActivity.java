/*
 * Takes a name and password, posts them to the login service in the background, and on a "success"
 * status stores the returned player fields in the app preferences before opening the main screen.
 * The button's click listener checks that both fields are filled and then starts a new LoginTask.
 * The task shows a progress dialog on the main thread, runs the HTTP POST and JSON parse off it,
 * and handles the result back on the main thread. The tutorial screen opens only on a login where
 * TUTORIAL_SHOWN has not yet been stored.
 */
package com.lorratro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorratro.conf.Constants;
import com.lorratro.utils.HttpUtils;
import com.lorratro.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The start of the app: the player logs in with his name and password.
 */
public class LoginActivity extends Activity {

	private EditText nameTxt;
	private EditText passwordTxt;
	/**
	 * Set in onCreate and read by LoginTask.onPostExecute, which can only run after a click on the
	 * created screen.
	 */
	private PreferencesUtil prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		prefs = PreferencesUtil.getInstance(this);
		nameTxt = (EditText) findViewById(R.id.loginName);
		passwordTxt = (EditText) findViewById(R.id.loginPassword);

		Button loginBtn = (Button) findViewById(R.id.loginButton);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameTxt.getText().toString();
				String password = passwordTxt.getText().toString();
				// Only the length is checked, so a name of a single space counts as filled in and
				// is sent.
				if (name.length() > 0 && password.length() > 0) {
					LoginTask loginTask = new LoginTask();
					// doInBackground reads the name as params[0] and the password as params[1], so
					// this argument order must be kept. A new task is built on each click because
					// an AsyncTask instance can be executed only once.
					loginTask.execute(name, password);
				} else {
					Toast.makeText(LoginActivity.this, "Ingresa tu usuario y contraseña", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * A null result stands for both "no response" and "response could not be read or parsed";
	 * onPostExecute reports both as a connection failure.
	 */
	private class LoginTask extends AsyncTask<String, Long, JSONObject> {

		/**
		 * Built with the activity as its context when the task is constructed, which happens on
		 * the main thread inside the click handler.
		 */
		ProgressDialog dialog = new ProgressDialog(LoginActivity.this);
		/**
		 * Keeps the typed password from doInBackground until onPostExecute, where it is stored;
		 * the server's reply is not read for it.
		 */
		String password;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With setCancelable(false), a back press cannot dismiss the dialog while the request
			// runs; only onPostExecute closes it.
			dialog.setCancelable(false);
			dialog.setMessage("Iniciando sesión...");
			dialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			password = params[1];
			List<NameValuePair> loginParameters = new ArrayList<NameValuePair>();
			loginParameters.add(new BasicNameValuePair("name", params[0]));
			loginParameters.add(new BasicNameValuePair("password", password));
			try {
				// A null response skips the parse and returns null. Any exception (network, bad
				// body, JSON syntax) is caught below and also ends in null.
				HttpResponse httpResponse = HttpUtils.postRequest(Constants.LOGIN_SERVICE, loginParameters);
				if (httpResponse != null) {
					String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());
					return new JSONObject(sJsonResponse);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Checked first so the dialog is closed on every path, including failure.
			if (dialog.isShowing())
				dialog.dismiss();
			if (result == null) {
				Toast.makeText(LoginActivity.this, "No se pudo conectar con el servidor", Toast.LENGTH_LONG).show();
			} else if (!"success".equals(result.optString("status"))) {
				Toast.makeText(LoginActivity.this, "Usuario o contraseña incorrectos", Toast.LENGTH_LONG).show();
			} else {
				// Each field is stored as a string, pts and num_games included. A missing field
				// becomes "" through optString, so getValue later returns "" rather than null for
				// it.
				prefs.setValue("LOGGED_USERID", result.optString("iduser"));
				prefs.setValue("LOGGED_USER", result.optString("name"));
				prefs.setValue("LOGGED_USERPASS", password);
				prefs.setValue("LOGGED_USERPTS", result.optString("pts"));
				prefs.setValue("LOGGED_USERCITY", result.optString("city"));
				prefs.setValue("LOGGED_USERCOUNTRY", result.optString("country"));
				prefs.setValue("NUM_GAMES", result.optString("num_games"));

				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				// MainActivity is started first and the tutorial second, so the tutorial shows
				// above it. finish() then takes the login screen off the back stack.
				if (prefs.getValue("TUTORIAL_SHOWN") == null) {
					prefs.setValue("TUTORIAL_SHOWN", "true");
					startActivity(new Intent(LoginActivity.this, TutorialActivity.class));
				}
				finish();
			}
		}
	}
}
