/*
 * Opens each of ten screens with TestSupport.extras() and opens its side menu through the action
 * bar icon. It checks the player's name, points and place shown there, then clicks every menu
 * option and compares the started activity with SCREENS. Expected screens are looked up by the
 * enum value each adapter row returns, so the order of menu rows does not affect the result.
 */
package com.lorratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lorratro.domain.SlidingMenuOptionCode;

import java.util.EnumMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The side menu of every screen shows the player and opens each option's screen. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuJobTest {

	/**
	 * Maps each option code to the activity it must start. An option missing here gives a null
	 * expected class, and the test fails at getName.
	 */
	private static final Map<SlidingMenuOptionCode, Class<?>> SCREENS = new EnumMap<>(SlidingMenuOptionCode.class);

	static {
		SCREENS.put(SlidingMenuOptionCode.MAIN_ACTIVITY, MainActivity.class);
		SCREENS.put(SlidingMenuOptionCode.RANKING, RankingMainActivity.class);
		SCREENS.put(SlidingMenuOptionCode.NEW_CHALLENGE, NewChallengeActivity.class);
		SCREENS.put(SlidingMenuOptionCode.HISTORY, HistoryActivity.class);
		SCREENS.put(SlidingMenuOptionCode.PROFILE, UserProfileActivity.class);
		SCREENS.put(SlidingMenuOptionCode.LOGOUT, LoginActivity.class);
	}

	@Rule
	public final TestRule server = TestSupport.server();

	@Test
	public void everyOptionOfEveryScreenOpensItsScreenAndLogOutClearsTheTask() throws Exception {
		TestSupport.logIn("carla");
		Class<?>[] screens = {MainActivity.class, NewChallengeActivity.class, SearchUsersActivity.class,
				AskQuestionActivity.class, AnswerQuestionActivity.class, HistoryActivity.class, GameQuestionsActivity.class,
				QuestionDetailActivity.class, RankingMainActivity.class, UserProfileActivity.class};
		for (Class<?> screen : screens) {
			@SuppressWarnings("unchecked")
			Activity activity = Robolectric.buildActivity((Class<Activity>) screen, TestSupport.extras()).setup().get();
			// The menu's container is the list's parent, and the icon click makes it visible.
			View menu = (View) activity.findViewById(R.id.sliding_menu_list).getParent();
			activity.findViewById(R.id.actionbar_icon).performClick();
			assertEquals(screen.getName(), View.VISIBLE, menu.getVisibility());
			assertEquals("carla", TestSupport.text(activity, R.id.slidingMenuUser));
			assertEquals("45 pts.", TestSupport.text(activity, R.id.slidingMenuPts));
			assertEquals("Montevideo - Uruguay", TestSupport.text(activity, R.id.slidingMenuCity));

			ListView options = (ListView) activity.findViewById(R.id.sliding_menu_list);
			for (int i = 0; i < options.getAdapter().getCount(); i++) {
				options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
				// getNextStartedActivity consumes the intent, so each iteration reads only the one
				// its own click started.
				Intent started = shadowOf(activity).getNextStartedActivity();
				Class<?> expected = SCREENS.get(options.getAdapter().getItem(i));
				assertEquals(screen.getSimpleName() + " option " + i, expected.getName(), started.getComponent().getClassName());
				// Logging out must clear the task with FLAG_ACTIVITY_CLEAR_TASK and finish the
				// current screen.
				if (expected == LoginActivity.class) {
					assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
					assertTrue(activity.isFinishing());
				}
			}
		}
	}
}
