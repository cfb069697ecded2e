/*
 * Tests RankingMainActivity for the logged-in player "ana". It covers the general and city lists,
 * the option texts that move the ViewPager, and starting a challenge from a row. openRankings
 * builds the screen before each test and waits until both lists have adapters. challenge clicks a
 * row, accepts the confirmation dialog through its positive button, and waits for the activity
 * that acceptance starts.
 */
package com.lorratro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.lorratro.domain.User;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The general and city rankings, and a challenge from each. */
@RunWith(RobolectricTestRunner.class)
public class RankingJobTest {

	@Rule
	public final TestRule server = TestSupport.server();

	/**
	 * Set by openRankings before each test and shared by the helpers below.
	 */
	private RankingMainActivity ranking;
	private ListView general;
	private ListView city;

	@Before
	public void openRankings() throws Exception {
		TestSupport.logIn("ana");
		ranking = Robolectric.buildActivity(RankingMainActivity.class).setup().get();
		general = (ListView) ranking.findViewById(R.id.rankingList);
		city = (ListView) ranking.findViewById(R.id.cityRankingList);
		TestSupport.waitFor(() -> general.getAdapter() != null && city.getAdapter() != null);
	}

	private static String name(ListView list, int position) {
		return ((User) list.getAdapter().getItem(position)).getUsername();
	}

	private Intent challenge(ListView list, int position) throws InterruptedException {
		// The row's position is also passed as its id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// The click has just opened this dialog, so it is the latest alert dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return TestSupport.waitForStart(ranking);
	}

	@Test
	public void bothPagesRankThePlayersAndTheOptionsSwitchPage() throws Exception {
		// The general list has 5 players, with "diego" first and "ana" second, which is why her
		// position text reads "2". The city list keeps only her city's 3 players, and she leads
		// it.
		assertEquals(5, general.getAdapter().getCount());
		assertEquals("diego", name(general, 0));
		assertEquals("ana", name(general, 1));
		assertEquals(3, city.getAdapter().getCount());
		assertEquals("ana", name(city, 0));
		assertEquals("2", TestSupport.text(ranking, R.id.usrRankingPos));
		assertEquals("Montevideo", TestSupport.text(ranking, R.id.cityRankingOpt));

		ViewPager pager = (ViewPager) ranking.findViewById(R.id.rankingPager);
		// The city option moves the pager to page 1, and the general option moves it back to 0.
		ranking.findViewById(R.id.cityRankingOpt).performClick();
		assertEquals(1, pager.getCurrentItem());
		ranking.findViewById(R.id.generalRankingOpt).performClick();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void closingTheScreenBeforeTheRankingsComeIsNoCrash() throws Exception {
		ActivityController<RankingMainActivity> closed = Robolectric.buildActivity(RankingMainActivity.class);
		// The controller is built outside the lambda so it can still be read afterwards. Holding
		// answers makes destroy happen before the rankings arrive.
		TestSupport.withAnswersHeld(() -> closed.setup().pause().stop().destroy());
		// The sleep plus idling the main looper lets any late answer reach the destroyed activity.
		// Both positions staying at their int default of 0 shows the answer was not applied.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, closed.get().myGeneralRankingPosition);
		assertEquals(0, closed.get().myCityRankingPosition);
	}

	@Test
	public void generalChallengeSendsARandomQuestionAndOpensMainButNotAgainstMyself() throws Exception {
		// Row 1 is the player herself, so the click only shows this toast and opens no dialog.
		general.performItemClick(general.getAdapter().getView(1, null, general), 1, 1);
		assertEquals("No puedes iniciar un desafío contra ti mismo", ShadowToast.getTextOfLatestToast());

		// Challenging row 0 from the general list opens main and sends a question. The other
		// player's myactivity then lists exactly 1 game.
		Intent main = challenge(general, 0);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("Hemos enviado tu pregunta a diego", ShadowToast.getTextOfLatestToast());
		assertEquals(1, TestSupport.as("diego", "api/user/myactivity", "iduser", "4").getJSONArray("games").length());
	}

	@Test
	public void cityChallengeOpensAskQuestion() throws Exception {
		// Row 1 of the city list opens AskQuestionActivity, with the chosen player as a parcelable
		// User and GAME_ID 1.
		Intent ask = challenge(city, 1);
		assertEquals(AskQuestionActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals("beto", ((User) ask.getParcelableExtra("OPPONENT")).getUsername());
		assertEquals(1, ask.getIntExtra("GAME_ID", 0));
	}
}
