/*
 * Exercises the profile screen for a logged-in player: the data it shows, the notifications
 * checkbox kept in PreferencesUtil, picking a photo, and TriviaImageLoader filling a view with a
 * player's image. Before each test, carla gets a new game and is logged in, which gives her
 * profile "Desafíos: 1". Photo picking goes through Gallery, a ContentProvider registered under
 * the authority "gallery". It returns a file the test wrote from jpeg(), so the activity decodes a
 * real JPEG.
 */
package com.lorratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.lorratro.utils.ImageUtils;
import com.lorratro.utils.PreferencesUtil;
import com.lorratro.utils.TriviaImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The profile, its notifications box and photo, and loading a player's image. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {

	@Rule
	public final TestRule server = TestSupport.server();

	/**
	 * Holds the picked photo file, and JUnit removes it after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void startServer() throws Exception {
		TestSupport.as("carla", "api/game/newgame", "iduser", "3", "idopponent", "1");
		TestSupport.logIn("carla");
	}

	/**
	 * Paints the whole image in the graphics' default colour and encodes it as JPEG. An RGB type
	 * without alpha suits JPEG, which stores no alpha.
	 */
	static byte[] jpeg(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().fillRect(0, 0, width, height);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** The gallery that answers ACTION_PICK: it hands out the picked file's content. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric, not the test, creates the provider instance. The test must
		 * set it before the pick result is delivered.
		 */
		static File picked;

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Any Uri opens this same file read-only, whatever mode is requested.
			return ParcelFileDescriptor.open(picked, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The remaining provider operations return null or 0 and keep no data.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void showsThePlayerAndStoresTheNotificationsChoice() throws Exception {
		UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
		// The profile fills in asynchronously, so the test waits for the name before reading the
		// other fields.
		TestSupport.waitFor(() -> TestSupport.text(profile, R.id.userProfileName).length() > 0);
		assertEquals("carla", TestSupport.text(profile, R.id.userProfileName));
		// Points carry a " pts." suffix, and city and country are joined with " - ".
		assertEquals("45 pts.", TestSupport.text(profile, R.id.userProfilePoints));
		assertEquals("Montevideo - Uruguay", TestSupport.text(profile, R.id.userProfileCity));
		assertEquals("Desafíos: 1", TestSupport.text(profile, R.id.userProfileGames));

		// The first click checks the box, shows the "activadas" toast and stores "true". A new
		// screen reads that back as checked, and a second click stores "false".
		profile.findViewById(R.id.notif).performClick();
		assertEquals("Notificaciones activadas", ShadowToast.getTextOfLatestToast());
		assertEquals("true", PreferencesUtil.getInstance(profile).getValue("NOTIFY"));
		UserProfileActivity again = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.notif)).isChecked());
		again.findViewById(R.id.notif).performClick();
		assertEquals("Notificaciones desactivadas", ShadowToast.getTextOfLatestToast());
		assertEquals("false", PreferencesUtil.getInstance(profile).getValue("NOTIFY"));
	}

	@Test
	public void pickedPhotoIsSavedShownInTheMenuAndServed() throws Exception {
		// The file must exist and hold the JPEG before the pick result makes the activity open it.
		Gallery.picked = folder.newFile("photo.jpg");
		java.nio.file.Files.write(Gallery.picked.toPath(), jpeg(120, 80));
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
		profile.findViewById(R.id.userProfileImage).performClick();
		Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// The returned Uri uses the "gallery" authority, so the activity's read is routed to
		// Gallery.openFile.
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
		// After the upload, the image is served at userimg/<name>.jpg. Polling treats any
		// connection or read failure as not uploaded yet.
		URL served = new URL(TestSupport.BACKEND + "application/userimg/carla.jpg");
		TestSupport.waitFor(() -> {
			try (InputStream in = served.openStream()) {
				return in.read() >= 0;
			} catch (Exception e) {
				return false;
			}
		});
		// The 120x80 source is kept locally as user_image.png, 90 pixels wide.
		Bitmap saved = ImageUtils.getImageBitmap(profile, "user_image.png");
		assertEquals(90, saved.getWidth());

		// MainActivity's side menu shows that same saved image, so it too is 90 pixels wide.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageView menuImage = (ImageView) main.findViewById(R.id.slidingMenuUserImg);
		assertEquals(90, ((BitmapDrawable) menuImage.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void imageLoaderSetsAPlayersImageOnTheView() throws Exception {
		byte[] image = jpeg(64, 48);
		// Uploads a 64x48 JPEG for "beto" as Base64 through newimage, so the URL below has an
		// image to serve.
		TestSupport.as("beto", "api/user/newimage", "image", Base64.getEncoder().encodeToString(image));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageView view = new ImageView(activity);
		TriviaImageLoader.getInstance(activity).displayImage(TestSupport.BACKEND + "application/userimg/beto.jpg", view, new ImageSize(64, 48));
		// The loader sets the drawable asynchronously, so the test polls until the view has one.
		TestSupport.waitFor(() -> view.getDrawable() != null);
		assertNotNull(((BitmapDrawable) view.getDrawable()).getBitmap());
	}
}
