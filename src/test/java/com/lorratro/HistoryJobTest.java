/*
 * Drives the history, game-questions, question-detail and my-games screens under Robolectric,
 * after TestSupport calls have shaped the backend and logged a player in. The first test follows a
 * player's path. It clicks the first history row, builds GameQuestionsActivity from the intent
 * that click started, then clicks a question row and builds QuestionDetailActivity from that
 * intent. Each screen therefore gets exactly the extras the previous one sent. Lists fill
 * asynchronously, so waitForList polls before any adapter is read.
 */
package com.lorratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lorratro.domain.Game;
import com.lorratro.domain.Question;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** History, a game's questions, a question's detail and my games. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {

	/**
	 * The rule from TestSupport.server() wraps every test here, so the TestSupport calls in each
	 * test body run inside it.
	 */
	@Rule
	public final TestRule server = TestSupport.server();

	/**
	 * Returns only once the adapter is set and has at least one row, because reading getCount
	 * earlier could hit a null adapter. A list that stays empty never meets this condition, so the
	 * empty history is checked through emptyTxt visibility instead.
	 */
	static ListView waitForList(Activity activity, int id) throws InterruptedException {
		ListView list = (ListView) activity.findViewById(id);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	@Test
	public void historyListsFinishedGamesAndLeadsToTheQuestionsAndTheirDetail() throws Exception {
		// playGame(true, true) produces the finished game that history shows. The newgame call
		// after it adds an open game, which history leaves out (count 1) while my games counts it
		// (count 2 further down).
		TestSupport.playGame(true, true);
		TestSupport.as("beto", "api/game/newgame", "iduser", "2", "idopponent", "3");
		TestSupport.logIn("beto");

		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ListView games = waitForList(history, R.id.historyListView);
		assertEquals(1, games.getAdapter().getCount());
		Game game = (Game) games.getAdapter().getItem(0);
		assertEquals("beto", game.getUser());
		assertEquals("ana", game.getOpponent());
		assertEquals("ana", game.getStatus());
		// The date is expected in dd/MM/yy form for today, so the game must be recorded during
		// this run.
		assertEquals(new SimpleDateFormat("dd/MM/yy").format(new Date()), game.getDate());
		assertEquals("Desafíos completados", TestSupport.text(history, R.id.completedGamesTxt));
		assertEquals("1 en total", TestSupport.text(history, R.id.completedGamesCountTxt));
		assertEquals(View.GONE, history.findViewById(R.id.emptyTxt).getVisibility());

		// The click passes position 0 and id 1, and the started intent must carry GAME_ID 1 for
		// that game.
		games.performItemClick(games.getAdapter().getView(0, null, games), 0, 1);
		Intent questionsIntent = shadowOf(history).getNextStartedActivity();
		assertEquals(GameQuestionsActivity.class.getName(), questionsIntent.getComponent().getClassName());
		assertEquals(1, questionsIntent.getIntExtra("GAME_ID", 0));

		GameQuestionsActivity questions = Robolectric.buildActivity(GameQuestionsActivity.class, questionsIntent).setup().get();
		ListView list = waitForList(questions, R.id.gameQuestionsListView);
		// A finished game has 10 questions, and the askers alternate: row 0 is "ana" asking "beto"
		// (answered wrong), row 1 the reverse (answered right).
		assertEquals(10, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("ana preguntó a beto", TestSupport.text(first, R.id.questionUsers));
		assertEquals("Respondió mal", TestSupport.text(first, R.id.questionResult));
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("beto preguntó a ana", TestSupport.text(second, R.id.questionUsers));
		assertEquals("Respondió bien", TestSupport.text(second, R.id.questionResult));

		list.performItemClick(second, 1, 2);
		Intent detailIntent = shadowOf(questions).getNextStartedActivity();
		assertEquals(QuestionDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
		// QUESTION_ID is compared with the adapter's own item rather than a literal, so the check
		// holds however question ids are numbered. QUESTION_USER carries the asker of row 1.
		assertEquals(((Question) list.getAdapter().getItem(1)).getQuestionId(), detailIntent.getIntExtra("QUESTION_ID", 0));
		assertEquals("beto", detailIntent.getStringExtra("QUESTION_USER"));

		QuestionDetailActivity detail = Robolectric.buildActivity(QuestionDetailActivity.class, detailIntent).setup().get();
		// The detail fills in after its request answers, so this waits for the fourth answer's
		// text before reading any field.
		TestSupport.waitFor(() -> TestSupport.text(detail, R.id.answer4).length() > 0);
		assertEquals("Color del cielo 1", TestSupport.text(detail, R.id.answerQuestion));
		assertEquals("Azul", TestSupport.text(detail, R.id.answer1));
		assertEquals("Rojo", TestSupport.text(detail, R.id.answer2));
		assertEquals("Verde", TestSupport.text(detail, R.id.answer3));
		assertEquals("Negro", TestSupport.text(detail, R.id.answer4));

		MyGamesActivity myGames = Robolectric.buildActivity(MyGamesActivity.class).setup().get();
		ListView mine = waitForList(myGames, R.id.myGamesListView);
		// Two rows: the finished game plus the open one created at the start. The first row's
		// status names the winner.
		assertEquals(2, mine.getAdapter().getCount());
		assertEquals("Ganador: ana", TestSupport.text(mine.getAdapter().getView(0, null, mine), R.id.gameStatus));
	}

	/** Each screen that loads as it opens, closed (or turned) before its answer comes. */
	@Test
	public void closingAScreenWhileItLoadsLeavesNoDialog() throws Exception {
		TestSupport.logIn("ana");
		// Every screen is started with TestSupport.extras(), so screens that read ids from their
		// intent, such as the detail and game-questions screens, can open.
		for (Class<? extends Activity> screen : Arrays.asList(QuestionDetailActivity.class, GameQuestionsActivity.class,
				HistoryActivity.class, MyGamesActivity.class, UserProfileActivity.class, SearchUsersActivity.class, RankingMainActivity.class)) {
			// While answers are held, setup() leaves the loading dialog showing. Destroying the
			// activity must dismiss it, or the dialog would outlive its screen.
			TestSupport.withAnswersHeld(() -> {
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, TestSupport.extras()).setup();
				Dialog loading = ShadowDialog.getLatestDialog();
				assertTrue(screen.getName(), loading.isShowing());
				controller.pause().stop().destroy();
				assertFalse(screen.getName(), loading.isShowing());
			});
		}
	}

	@Test
	public void noFinishedGameShowsTheEmptyText() throws Exception {
		// Only an open game exists, so history has nothing finished to list.
		TestSupport.as("ana", "api/game/newgame", "iduser", "1", "idopponent", "2");
		TestSupport.logIn("ana");
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		// Waits for the empty text, then checks that the "n en total" count is hidden rather than
		// showing zero.
		TestSupport.waitFor(() -> history.findViewById(R.id.emptyTxt).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, history.findViewById(R.id.completedGamesCountTxt).getVisibility());
	}
}
