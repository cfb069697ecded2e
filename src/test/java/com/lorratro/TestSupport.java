package com.lorratro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lorratro.domain.User;

import com.lorratro.server.GameServer;
import com.lorratro.utils.PreferencesUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in game server on backend.url's port, logs players in, waits for the app. */
final class TestSupport {

	static final String BACKEND = System.getProperty("backend.url");

	private static GameServer running;

	/**
	 * A fresh stand-in for each test, unless -Dbackend.external=true says that one is already
	 * running there.
	 */
	static TestRule server() {
		return new ExternalResource() {
			private GameServer server;

			@Override
			protected void before() throws Exception {
				if (!Boolean.getBoolean("backend.external")) {
					running = server = new GameServer(URI.create(BACKEND).getPort(), Paths.get(GameServer.DEFAULT_SEED));
				}
			}

			@Override
			protected void after() {
				if (server != null) {
					server.stop();
				}
			}
		};
	}

	/** The extras that the app's screens read, for a game of ana's against beto. */
	static Intent extras() {
		return new Intent().putExtra("GAME_ID", 1).putExtra("OPPONENT", new User(2, "beto"))
				.putExtra("QUESTION_ID", 1).putExtra("QUESTION", "Color del cielo").putExtra("QUESTION_USER", "beto")
				.putExtra("CORRECT", "Azul").putExtra("INCORRECT1", "Rojo").putExtra("INCORRECT2", "Verde")
				.putExtra("INCORRECT3", "Negro").putExtra("SEARCH_USERS", "be");
	}

	/** Stores a seeded player's data as the login screen does. */
	static PreferencesUtil logIn(String name) throws Exception {
		JSONObject me = call("api/user/userloginA", "name", name, "password", name + "123");
		PreferencesUtil prefs = PreferencesUtil.getInstance(RuntimeEnvironment.getApplication());
		prefs.setValue("LOGGED_USERID", me.getString("iduser"));
		prefs.setValue("LOGGED_USER", name);
		prefs.setValue("LOGGED_USERPASS", name + "123");
		prefs.setValue("LOGGED_USERPTS", me.getString("pts"));
		prefs.setValue("LOGGED_USERCITY", me.getString("city"));
		prefs.setValue("LOGGED_USERCOUNTRY", me.getString("country"));
		prefs.setValue("NUM_GAMES", me.getString("num_games"));
		return prefs;
	}

	/** A request to the stand-in as the given player (name + "123" is each seeded password). */
	static JSONObject as(String name, String path, String... fields) throws Exception {
		String[] all = new String[fields.length + 4];
		all[0] = "name";
		all[1] = name;
		all[2] = "password";
		all[3] = name + "123";
		System.arraycopy(fields, 0, all, 4, fields.length);
		return call(path, all);
	}

	static JSONObject call(String path, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i > 0 ? "&" : "").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(BACKEND + path + "/format/json").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Plays game 1 between ana (who made it) and beto over HTTP: five rounds in which each asks
	 * "Color del cielo N" (right answer Azul); beto always answers wrong, ana as given, and ana's
	 * last answer is left out when finish is false.
	 */
	static void playGame(boolean anaRight, boolean finish) throws Exception {
		as("ana", "api/game/newgame", "iduser", "1", "idopponent", "2");
		for (int round = 1; round <= 5; round++) {
			for (String asker : new String[] {"ana", "beto"}) {
				as(asker, "api/game/newquestion", "idGame", "1", "idUser", asker.equals("ana") ? "1" : "2",
						"text", "Color del cielo " + round, "correct", "Azul", "incorrect1", "Rojo", "incorrect2", "Verde", "incorrect3", "Negro");
				String answerer = asker.equals("ana") ? "beto" : "ana";
				if (finish || round < 5 || answerer.equals("beto")) {
					as(answerer, "api/game/answerquestion", "iduser", answerer.equals("ana") ? "1" : "2", "idgame", "1",
							"idquestion", String.valueOf(2 * round - (asker.equals("ana") ? 1 : 0)),
							"answer", answerer.equals("ana") && anaRight ? "Azul" : "Rojo");
				}
			}
		}
	}

	/** Runs the steps while the stand-in holds back every answer: a request waits on its lock. */
	static void withAnswersHeld(Runnable steps) {
		synchronized (running) {
			steps.run();
		}
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Waits for the activity that the screen starts once its AsyncTasks have answered. */
	static Intent waitForStart(Activity screen) throws InterruptedException {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Runs the main looper until the condition holds (the app's AsyncTasks have answered). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for the app");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
