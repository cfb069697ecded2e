package com.lorratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tutorial's pages in turn, or skipped at once. */
@RunWith(RobolectricTestRunner.class)
public class TutorialJobTest {

	@Test
	public void tapsShowEachPageThenCloseAndSkipClosesAtOnce() {
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		ImageView image = (ImageView) tutorial.findViewById(R.id.tutoimg);
		int[] pages = {R.drawable.help02, R.drawable.help03, R.drawable.help04, R.drawable.help05, R.drawable.help06};
		for (int page : pages) {
			image.performClick();
			assertEquals(page, shadowOf(image.getDrawable()).getCreatedFromResId());
			assertFalse(tutorial.isFinishing());
		}
		image.performClick();
		assertTrue(tutorial.isFinishing());

		TutorialActivity skipped = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		skipped.findViewById(R.id.omitir).performClick();
		assertTrue(skipped.isFinishing());
	}
}
