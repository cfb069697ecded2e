/*
 * Robolectric tests of AnswerQuestionActivity against the test server that TestSupport.server()
 * provides for each test. ask stores a question on the server, and openFromMain logs a player in,
 * taps the first recent-activity row and builds the screen from the intent that tap produced. The
 * tests advance the main looper's clock with idleFor instead of waiting, to check the answer
 * timer. They cover a wrong answer and the move to asking back, the answer that ends a game, a
 * timeout, the timer held while the screen is stopped, and view mode for a player's own answered
 * question.
 */
package com.lorratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorratro.domain.User;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The player answers a question against the timer, or views the answer to his own. */
@RunWith(RobolectricTestRunner.class)
public class AnswerQuestionJobTest {

	/**
	 * answerWith looks for an answer by its text across these four views, so the tests do not
	 * depend on which view holds which answer.
	 */
	private static final int[] ANSWERS = {R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4};

	@Rule
	public final TestRule server = TestSupport.server();

	/**
	 * Only when ana asks is game 1 between ana (1) and beto (2) created first. Any other asker
	 * relies on a game already existing. The question always has Azul as the correct answer and
	 * Rojo, Verde and Negro as the wrong ones.
	 */
	static void ask(String asker, String askerId, String text) throws Exception {
		if (asker.equals("ana")) {
			TestSupport.as("ana", "api/game/newgame", "iduser", "1", "idopponent", "2");
		}
		TestSupport.as(asker, "api/game/newquestion", "idGame", "1", "idUser", askerId, "text", text,
				"correct", "Azul", "incorrect1", "Rojo", "incorrect2", "Verde", "incorrect3", "Negro");
	}

	/** Opens the player's recent activity and taps its first row, as the player does. */
	static AnswerQuestionActivity openFromMain(String player, int layoutId) throws Exception {
		TestSupport.logIn(player);
		// openWithRows(1) waits until one row is listed; the row's layoutId area is then tapped
		// and the Intent it would start is returned.
		Intent intent = RecentActivityJobTest.tap(RecentActivityJobTest.openWithRows(1), 0, layoutId);
		// setup() runs create, start and resume, so the answer timer is already running when the
		// screen is returned.
		return Robolectric.buildActivity(AnswerQuestionActivity.class, intent).setup().get();
	}

	static TextView answerWith(AnswerQuestionActivity screen, String text) {
		for (int id : ANSWERS) {
			TextView answer = (TextView) screen.findViewById(id);
			if (answer.getText().toString().equals(text)) {
				return answer;
			}
		}
		// Fails the test when none of the four views shows the text.
		throw new AssertionError("no answer " + text);
	}

	@Test
	public void answerShowsTheMessageAndColoursAndContinueOpensAsk() throws Exception {
		ask("ana", "1", "Color del cielo");
		// beto answers the question that ana asked, through the row's rightInnerLayout area.
		AnswerQuestionActivity screen = openFromMain("beto", R.id.rightInnerLayout);
		assertEquals("¿Color del cielo?", TestSupport.text(screen, R.id.answerQuestion));
		assertEquals("ana pregunta:", TestSupport.text(screen, R.id.answerQuestionAsk));
		TextView wrong = answerWith(screen, "Rojo");
		TextView right = answerWith(screen, "Azul");

		wrong.performClick();
		View next = screen.findViewById(R.id.anscontinue);
		// The continue button appears only after the answer has been handled, so the toast and
		// colours are checked after this wait.
		TestSupport.waitFor(() -> next.getVisibility() == View.VISIBLE);
		assertEquals("Respuesta incorrecta, la correcta era Azul.", ShadowToast.getTextOfLatestToast());
		assertEquals(Color.RED, ((ColorDrawable) wrong.getBackground()).getColor());
		// The chosen wrong answer turns red and the correct one green.
		assertEquals(Color.GREEN, ((ColorDrawable) right.getBackground()).getColor());

		next.performClick();
		Intent askIntent = shadowOf(screen).getNextStartedActivity();
		assertEquals(AskQuestionActivity.class.getName(), askIntent.getComponent().getClassName());
		// Continue passes the same game id and the asker as OPPONENT, so beto asks ana back in
		// game 1.
		assertEquals(1, askIntent.getIntExtra("GAME_ID", 0));
		assertEquals("ana", ((User) askIntent.getParcelableExtra("OPPONENT")).getUsername());
	}

	@Test
	public void lastAnswerOfTheGameShowsTheFinishedDialog() throws Exception {
		// Prepares a game whose next answer, given by ana, ends it, as the dialog checked below
		// shows.
		TestSupport.playGame(true, false);
		AnswerQuestionActivity screen = openFromMain("ana", R.id.rightInnerLayout);
		answerWith(screen, "Azul").performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Desafío terminado".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		AlertDialog finished = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("¡Respuesta correcta! Ganó ana (5 a 0)", shadowOf(finished).getMessage().toString());
		// The win is visible on the server as ana's points, 135, read back through my_info.
		assertEquals(135, TestSupport.as("ana", "api/user/my_info", "iduser", "1").getInt("pts"));

		// with no ad to show, Aceptar goes on to the recent activity
		finished.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(MainActivity.class.getName(), TestSupport.waitForStart(screen).getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void timeOutSendsErrorAndOpensAsk() throws Exception {
		ask("ana", "1", "Color del cielo");
		AnswerQuestionActivity screen = openFromMain("beto", R.id.rightInnerLayout);
		// Moves the main looper clock 18 seconds ahead, past the answer time limit, without real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
		Intent started = TestSupport.waitForStart(screen);
		assertEquals("Te has quedado sin tiempo! Suerte la próxima", ShadowToast.getTextOfLatestToast());
		assertEquals(AskQuestionActivity.class.getName(), started.getComponent().getClassName());
		// The timeout sends an answer that the server records as wrong, shown as "incorrecto" in
		// ana's alerts.
		assertEquals("incorrecto", TestSupport.as("ana", "api/user/myactivity", "iduser", "1")
				.getJSONArray("alerts").getJSONObject(0).getString("msg"));
	}

	@Test
	public void timerStopsWhileAnotherScreenCoversTheQuestionAndStartsOnReturn() throws Exception {
		ask("ana", "1", "Color del cielo");
		TestSupport.logIn("beto");
		Intent intent = RecentActivityJobTest.tap(RecentActivityJobTest.openWithRows(1), 0, R.id.rightInnerLayout);
		ActivityController<AnswerQuestionActivity> controller = Robolectric.buildActivity(AnswerQuestionActivity.class, intent).setup();
		AnswerQuestionActivity screen = controller.get();
		ListView options = (ListView) screen.findViewById(R.id.sliding_menu_list);
		// Item 1 of the sliding menu opens RankingMainActivity, which covers the question screen.
		options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
		assertEquals(RankingMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
		// While the screen is stopped, 18 seconds pass with nothing started and no alert on the
		// server, so the timer did not fire.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(0, TestSupport.as("ana", "api/user/myactivity", "iduser", "1").getJSONArray("alerts").length());

		// After restart and resume, another 18 seconds lead to AskQuestionActivity, so the timer
		// runs again on return.
		controller.restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
		assertEquals(AskQuestionActivity.class.getName(), TestSupport.waitForStart(screen).getComponent().getClassName());
	}

	@Test
	public void viewModeMarksTheRightAnswerAndRunsNoTimer() throws Exception {
		ask("ana", "1", "Color del cielo");
		TestSupport.as("beto", "api/game/answerquestion", "iduser", "2", "idgame", "1", "idquestion", "1", "answer", "Azul");
		// ana opens her own question through leftInnerLayout after beto answered it correctly.
		AnswerQuestionActivity screen = openFromMain("ana", R.id.leftInnerLayout);
		assertEquals("beto respondió bien", TestSupport.text(screen, R.id.answerQuestionStatus));
		assertEquals(Color.parseColor("#f1dd0a"), answerWith(screen, "Azul").getCurrentTextColor());
		// The right answer is marked in yellow and the progress bar is hidden. The 18 seconds
		// below then produce no toast and no new screen.
		assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
		assertNull(ShadowToast.getLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
