/*
 * Robolectric tests of starting a challenge as ana, against the per-test server. They cover the
 * suggested players on NewChallengeActivity, the search field's checks and the extra it passes to
 * SearchUsersActivity, the ranking and Facebook buttons, and picking a player from the search
 * results. A pick creates a game and opens AskQuestionActivity with GAME_ID and OPPONENT;
 * waitForAsk waits for that start and checks its target.
 */
package com.lorratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorratro.domain.User;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A new challenge from the suggested players or a search. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeJobTest {

	@Rule
	public final TestRule server = TestSupport.server();

	@Before
	public void startServer() throws Exception {
		// Every test here runs as the logged-in player ana.
		TestSupport.logIn("ana");
	}

	/** Waits for the game that the tap created and returns the AskQuestionActivity intent. */
	static Intent waitForAsk(android.app.Activity a) throws InterruptedException {
		// Waits because the game is created on the server before AskQuestionActivity is started.
		Intent started = TestSupport.waitForStart(a);
		assertEquals(AskQuestionActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	@Test
	public void suggestedPlayerTapCreatesAGameAndOpensAskQuestion() throws Exception {
		// A one-element array lets the lambda below hand out the activity it builds.
		NewChallengeActivity[] opened = new NewChallengeActivity[1];
		// a tap before the suggestions have come does nothing
		TestSupport.withAnswersHeld(() -> {
			opened[0] = Robolectric.buildActivity(NewChallengeActivity.class).setup().get();
			// Built and tapped while the server's answers are held back, so no suggestion has
			// arrived yet.
			opened[0].findViewById(R.id.suggested1).performClick();
		});
		NewChallengeActivity challenge = opened[0];
		assertNull(shadowOf(challenge).getNextStartedActivity());
		// Waits for the third suggestion's name, which shows that all three suggestions are filled
		// in.
		TestSupport.waitFor(() -> TestSupport.text(challenge, R.id.suggested3Name).length() > 0);
		assertEquals("beto", TestSupport.text(challenge, R.id.suggested1Name));
		assertEquals("Montevideo - Uruguay", TestSupport.text(challenge, R.id.suggested1City));
		assertEquals("80 pts. 0 desafíos", TestSupport.text(challenge, R.id.suggested1Pts));
		assertEquals("carla", TestSupport.text(challenge, R.id.suggested2Name));
		assertEquals("diego", TestSupport.text(challenge, R.id.suggested3Name));

		challenge.findViewById(R.id.suggested3).performClick();
		Intent ask = waitForAsk(challenge);
		assertEquals(1, ask.getIntExtra("GAME_ID", 0));
		assertEquals("diego", ((User) ask.getParcelableExtra("OPPONENT")).getUsername());
		// The OPPONENT extra carries diego's server id, 4, along with his name.
		assertEquals(4, ((User) ask.getParcelableExtra("OPPONENT")).getUserId());
	}

	@Test
	public void searchOpensSearchUsersButNotForEmptyTextOrMyOwnName() throws Exception {
		NewChallengeActivity challenge = Robolectric.buildActivity(NewChallengeActivity.class).setup().get();
		EditText search = (EditText) challenge.findViewById(R.id.newChallengeSearch);

		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// An empty search gives this toast; searching for the player's own name gives the next
		// one, and neither starts an activity.
		assertEquals("Ingresa el nombre de usuario con el que deseas iniciar un desafío", ShadowToast.getTextOfLatestToast());
		search.setText("ana");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("No puedes iniciar un desafío contra ti mismo", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(challenge).getNextStartedActivity());

		search.setText("e");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent searchIntent = shadowOf(challenge).getNextStartedActivity();
		assertEquals(SearchUsersActivity.class.getName(), searchIntent.getComponent().getClassName());
		// The typed text is passed as the SEARCH_USERS extra.
		assertEquals("e", searchIntent.getStringExtra("SEARCH_USERS"));

		challenge.findViewById(R.id.earnRankingPoints).performClick();
		assertEquals(RankingMainActivity.class.getName(), shadowOf(challenge).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shareWithoutAFacebookSessionStartsFacebookLogIn() throws Exception {
		NewChallengeActivity challenge = Robolectric.buildActivity(NewChallengeActivity.class).setup().get();
		challenge.findViewById(R.id.shareFacebook).performClick();
		Intent started = shadowOf(challenge).getNextStartedActivity();
		assertEquals(com.facebook.LoginActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void searchListsMatchingPlayersButMeAndATapCreatesAGame() throws Exception {
		// The search text "a" also matches ana, but the list holds only carla and elena, so the
		// logged-in player is left out.
		Intent intent = new Intent().putExtra("SEARCH_USERS", "a");
		SearchUsersActivity search = Robolectric.buildActivity(SearchUsersActivity.class, intent).setup().get();
		ListView list = (ListView) search.findViewById(R.id.searchUsersList);
		TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("carla", ((User) list.getAdapter().getItem(0)).getUsername());
		assertEquals("elena", ((User) list.getAdapter().getItem(1)).getUsername());
		// Building row 1 directly checks that the adapter puts the player's name into its view.
		TextView name = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.searchUserName);
		assertEquals("elena", name.getText().toString());

		// Taps row 1 (elena), passing position 1 and id 5; this creates a new game.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 5);
		Intent ask = waitForAsk(search);
		assertEquals("elena", ((User) ask.getParcelableExtra("OPPONENT")).getUsername());
		assertTrue(ask.getIntExtra("GAME_ID", 0) > 0);
	}
}
