/*
 * Checks MainActivity's activity list for "ana": a question waiting for her answer, an answer to
 * her question, and a game where she must ask. Each row's tap must start the right screen with the
 * right extras. The setup calls rely on game and question ids being given out 1, 2, 3 in creation
 * order, since later calls and assertions use those numbers. openWithRows builds the screen and
 * waits for enough rows, and tap clicks a view inside a row and returns the intent it started.
 */
package com.lorratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lorratro.domain.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity lists what waits for the player, from question_pending and myactivity. */
@RunWith(RobolectricTestRunner.class)
public class RecentActivityJobTest {

	@Rule
	public final TestRule server = TestSupport.server();

	/** Taps a row of the list the way a player does, on its inner layout. */
	static Intent tap(MainActivity main, int position, int layoutId) {
		ListView list = (ListView) main.findViewById(R.id.activityList2);
		View row = list.getAdapter().getView(position, null, list);
		// Only the inner view is clicked, so the ListView's item-click path plays no part.
		row.findViewById(layoutId).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	static MainActivity openWithRows(int rows) throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.activityList2);
		// Waits for at least the given count, so the callers' reads of rows 0 to rows-1 are never
		// past the end.
		TestSupport.waitFor(() -> list.getAdapter().getCount() >= rows);
		return main;
	}

	@Test
	public void listsQuestionForMeAnswerToMyQuestionAndGameWhereIAsk() throws Exception {
		// beto asks ana; ana asks carla, who answers right; ana has a new game with diego
		TestSupport.as("beto", "api/game/newgame", "iduser", "2", "idopponent", "1");
		// Question 1 in game 1 waits for ana. Its correct answer "Azul" later appears as the
		// CORRECT extra.
		TestSupport.as("beto", "api/game/newquestion", "idGame", "1", "idUser", "2", "text", "Color del cielo",
				"correct", "Azul", "incorrect1", "Rojo", "incorrect2", "Verde", "incorrect3", "Negro");
		TestSupport.as("ana", "api/game/newgame", "iduser", "1", "idopponent", "3");
		TestSupport.as("ana", "api/game/newquestion", "idGame", "2", "idUser", "1", "text", "Dos más dos",
				"correct", "Cuatro", "incorrect1", "Tres", "incorrect2", "Cinco", "incorrect3", "Seis");
		// Answering question 2 of game 2 with the correct text gives the row "Ha respondido
		// correcto" and the ANSWER_STATUS "correcto".
		TestSupport.as("carla", "api/game/answerquestion", "iduser", "3", "idgame", "2", "idquestion", "2", "answer", "Cuatro");
		// Game 3 has no question yet, so its row asks the player to ask one.
		TestSupport.as("ana", "api/game/newgame", "iduser", "1", "idopponent", "4");
		TestSupport.logIn("ana");

		MainActivity main = openWithRows(3);
		ListView list = (ListView) main.findViewById(R.id.activityList2);

		View forMe = list.getAdapter().getView(0, null, list);
		assertEquals("beto", TestSupport.text(forMe, R.id.rightInnerName));
		assertEquals("Espera que le respondas...", TestSupport.text(forMe, R.id.rightInnerQuestion));
		assertEquals("la pregunta 1 de 5", TestSupport.text(forMe, R.id.rightInnerQuestionNumber));
		View answered = list.getAdapter().getView(1, null, list);
		assertEquals("carla", TestSupport.text(answered, R.id.leftInnerName));
		assertEquals("Ha respondido correcto", TestSupport.text(answered, R.id.leftInnerQuestion));
		assertEquals("tu pregunta 1 de 5", TestSupport.text(answered, R.id.leftInnerQuestionNumber));
		View toAsk = list.getAdapter().getView(2, null, list);
		assertEquals("diego", TestSupport.text(toAsk, R.id.leftInnerName));
		assertEquals("tu pregunta 1 de 5", TestSupport.text(toAsk, R.id.pendingQuestionNumber));
		assertEquals(View.GONE, main.findViewById(R.id.empty_list_view2).getVisibility());

		Intent answer = tap(main, 0, R.id.rightInnerLayout);
		assertEquals(AnswerQuestionActivity.class.getName(), answer.getComponent().getClassName());
		assertEquals(1, answer.getIntExtra("GAME_ID", 0));
		assertEquals(1, answer.getIntExtra("QUESTION_ID", 0));
		assertEquals("Azul", answer.getStringExtra("CORRECT"));
		assertEquals("beto", ((User) answer.getParcelableExtra("OPPONENT")).getUsername());
		// VIEW is false when opening a question to answer it and true when viewing an opponent's
		// answer.
		assertTrue(!answer.getBooleanExtra("VIEW", true));
		// the list hears that the tap emptied it: the next layout finds no rows
		list.layout(0, 0, list.getWidth(), list.getHeight() + 1);
		assertEquals(0, list.getCount());

		// a tap clears the list as the screen goes away: each tap on a newly opened screen
		Intent view = tap(openWithRows(3), 1, R.id.leftInnerLayout);
		assertEquals(AnswerQuestionActivity.class.getName(), view.getComponent().getClassName());
		// Row 1 opens the same answer screen in view mode, carrying how the opponent answered.
		assertTrue(view.getBooleanExtra("VIEW", false));
		assertEquals("correcto", view.getStringExtra("ANSWER_STATUS"));
		// Row 2 opens AskQuestionActivity for game 3 against "diego".
		Intent ask = tap(openWithRows(3), 2, R.id.leftInnerLayout);
		assertEquals(AskQuestionActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals(3, ask.getIntExtra("GAME_ID", 0));
		assertEquals("diego", ((User) ask.getParcelableExtra("OPPONENT")).getUsername());
	}

	@Test
	public void closingTheScreenWhileItLoadsLeavesNoDialog() throws Exception {
		TestSupport.logIn("ana");
		// A one-element array, because the lambda cannot assign a local variable and the dialog is
		// needed after it.
		Dialog[] loading = new Dialog[1];
		TestSupport.withAnswersHeld(() -> {
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			loading[0] = ShadowDialog.getLatestDialog();
			assertTrue(loading[0].isShowing());
			controller.pause().stop().destroy();
			assertFalse(loading[0].isShowing());
		});
		// After late answers have had time to arrive, the latest dialog is still the dismissed
		// one, so the destroyed screen showed nothing new.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(loading[0], ShadowDialog.getLatestDialog());
	}

	@Test
	public void nothingToShowShowsTheEmptyText() throws Exception {
		// A player with no games or questions, so the list stays empty.
		TestSupport.logIn("elena");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitFor(() -> main.findViewById(R.id.empty_list_view2).getVisibility() == View.VISIBLE);

		// The new-challenge menu action works even with an empty list.
		shadowOf(main).clickMenuItem(R.id.new_challenge_button);
		assertEquals(NewChallengeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
