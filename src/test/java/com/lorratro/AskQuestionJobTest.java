/*
 * Robolectric tests of AskQuestionActivity, opened for game 1 between ana and beto with the same
 * GAME_ID and OPPONENT extras a challenge passes. One test fills the form and sends the question,
 * then checks that beto's recent activity lists it. Another sends a random question fetched from
 * the server. A third checks that each missing field gives its own toast and that nothing is sent.
 */
package com.lorratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorratro.domain.Question;
import com.lorratro.domain.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The player asks his opponent a question of his own or a random one. */
@RunWith(RobolectricTestRunner.class)
public class AskQuestionJobTest {

	@Rule
	public final TestRule server = TestSupport.server();

	private AskQuestionActivity ask;

	@Before
	public void openAskForANewGame() throws Exception {
		// Creates game 1 on the server before the screen opens, since the screen's GAME_ID extra
		// refers to it.
		TestSupport.as("ana", "api/game/newgame", "iduser", "1", "idopponent", "2");
		TestSupport.logIn("ana");
		// The OPPONENT User goes through the Intent as a Parcelable.
		Intent intent = new Intent().putExtra("GAME_ID", 1).putExtra("OPPONENT", new User(2, "beto"));
		ask = Robolectric.buildActivity(AskQuestionActivity.class, intent).setup().get();
	}

	private void type(int id, String text) {
		((EditText) ask.findViewById(id)).setText(text);
	}

	private static JSONObject betosActivity() throws Exception {
		// The first game entry in beto's activity on the server, which holds the question ana
		// sent.
		return TestSupport.as("beto", "api/user/myactivity", "iduser", "2").getJSONArray("games").getJSONObject(0);
	}

	@Test
	public void showsTheOpponentAndSendsTheQuestionHeThenSees() throws Exception {
		// The opponent's details load asynchronously; the points field filling in shows that the
		// load has completed.
		TestSupport.waitFor(() -> ((TextView) ask.findViewById(R.id.askOpponentPts)).length() > 0);
		assertEquals("beto", TestSupport.text(ask, R.id.askOpponent));
		assertEquals("Montevideo - Uruguay", TestSupport.text(ask, R.id.askOpponentCity));
		assertEquals("80 pts.", TestSupport.text(ask, R.id.askOpponentPts));
		assertEquals("1 Desafíos", TestSupport.text(ask, R.id.askOpponentGames));

		type(R.id.askQuestion2, "Color del cielo");
		type(R.id.askRightAnswer, "Azul");
		type(R.id.askIncorrect1, "Rojo");
		type(R.id.askIncorrect2, "Verde");
		type(R.id.askIncorrect32, "Negro");
		ask.findViewById(R.id.askBtn).performClick();
		// The screen finishes itself after the question is sent, so this wait marks the end of the
		// request.
		TestSupport.waitFor(ask::isFinishing);
		assertEquals("Pregunta enviada!", ShadowToast.getTextOfLatestToast());

		TestSupport.logIn("beto");
		MainActivity betosMain = RecentActivityJobTest.openWithRows(1);
		ListView list = (ListView) betosMain.findViewById(R.id.activityList2);
		// The adapter's items are Question objects, so the stored text and asker can be read
		// directly.
		Question question = (Question) list.getAdapter().getItem(0);
		assertEquals("Color del cielo", question.getQuestion());
		assertEquals("ana", question.getFromUser().getUsername());
	}

	@Test
	public void randomQuestionIsFetchedAndSent() throws Exception {
		ask.findViewById(R.id.askRandomQuestion).performClick();
		TestSupport.waitFor(ask::isFinishing);
		assertEquals("Hemos enviado tu pregunta a beto", ShadowToast.getTextOfLatestToast());
		String text = betosActivity().getString("text");
		// The exact random question is not known, so only its opening word is checked; the text is
		// passed as the failure message.
		assertTrue(text, text.startsWith("Cuál") || text.startsWith("Cuántos") || text.startsWith("Qué") || text.startsWith("En qué"));
	}

	@Test
	public void eachMissingFieldGivesItsToastAndNothingIsAsked() throws Exception {
		// Validation runs in order: the question first, then the correct answer, then all three
		// wrong answers. Filling in only one wrong answer still fails.
		ask.findViewById(R.id.askBtn).performClick();
		assertTrue(ShadowToast.showedToast("Ingresa la PREGUNTA para iniciar el desafío"));
		type(R.id.askQuestion2, "Color del cielo");
		ask.findViewById(R.id.askBtn).performClick();
		assertTrue(ShadowToast.showedToast("Ingresa la RESPUESTA CORRECTA para iniciar el desafío"));
		type(R.id.askRightAnswer, "Azul");
		type(R.id.askIncorrect1, "Rojo");
		ask.findViewById(R.id.askBtn).performClick();
		assertTrue(ShadowToast.showedToast("Debes ingresar las 3 RESPUESTAS INCORRECTAS para iniciar el desafío"));
		// no request goes out, so no error follows the field's own message
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, ShadowToast.shownToastCount());
		assertFalse(ask.isFinishing());
		// No game entry reached beto, so no question was stored.
		assertEquals(0, TestSupport.as("beto", "api/user/myactivity", "iduser", "2").getJSONArray("games").length());
	}
}
