/*
 * Logs players in through LoginActivity by typing into the name and password fields and clicking
 * the button. It then checks what PreferencesUtil stored and which activities were started. A
 * seeded player's first login starts the tutorial and then main, while a later login starts only
 * main. An empty field or a wrong password leaves the screen open with a toast and stores nothing.
 */
package com.lorratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.lorratro.utils.PreferencesUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The launcher logs a player in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

	@Rule
	public final TestRule server = TestSupport.server();

	/**
	 * Builds a fresh activity for every attempt and returns without waiting. Callers wait on
	 * isFinishing or on the toast count, depending on the outcome they expect.
	 */
	private LoginActivity submit(String name, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.loginName)).setText(name);
		((EditText) login.findViewById(R.id.loginPassword)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
		return login;
	}

	@Test
	public void seededPlayerLogsInAndSeesTheTutorialOnlyTheFirstTime() throws Exception {
		LoginActivity login = submit("diego", "diego123");
		// The activity finishes only after the asynchronous answer, so waiting here orders the
		// preference reads after the values are stored.
		TestSupport.waitFor(login::isFinishing);

		PreferencesUtil prefs = PreferencesUtil.getInstance(login);
		// Every value is stored as a string, such as id "4" and points "150". NUM_GAMES is "0"
		// because this player has no games yet.
		assertEquals("4", prefs.getValue("LOGGED_USERID"));
		assertEquals("diego", prefs.getValue("LOGGED_USER"));
		assertEquals("diego123", prefs.getValue("LOGGED_USERPASS"));
		assertEquals("150", prefs.getValue("LOGGED_USERPTS"));
		assertEquals("Buenos Aires", prefs.getValue("LOGGED_USERCITY"));
		assertEquals("Argentina", prefs.getValue("LOGGED_USERCOUNTRY"));
		assertEquals("0", prefs.getValue("NUM_GAMES"));
		// Started intents are read in the order they were started: tutorial first, then main.
		assertEquals(TutorialActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		LoginActivity again = submit("diego", "diego123");
		TestSupport.waitFor(again::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		// A null here confirms the second login started nothing besides main, so no tutorial.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void emptyFieldOrWrongPasswordKeepsThePlayerOnTheLoginScreen() throws Exception {
		LoginActivity empty = submit("diego", "");
		assertEquals("Ingresa tu usuario y contraseña", ShadowToast.getTextOfLatestToast());
		// The empty-field toast is shown at once. The sleep and one waitFor pass give any late
		// asynchronous result a chance to show a toast, and the count staying at 1 shows none did.
		Thread.sleep(200);
		TestSupport.waitFor(() -> true);
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(empty.isFinishing());

		LoginActivity wrong = submit("diego", "nope");
		// The wrong-password message comes from the asynchronous answer, so the test waits for it
		// as the second toast.
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
		assertFalse(wrong.isFinishing());
		assertNull(shadowOf(wrong).getNextStartedActivity());
		assertTrue(PreferencesUtil.getInstance(wrong).getValue("LOGGED_USER") == null);
	}
}
