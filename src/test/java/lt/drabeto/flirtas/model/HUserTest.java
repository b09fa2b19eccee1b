/*
 * Runs HUser.LoadUserPhotoTask against LocalSite. The site first answers the photo request with an
 * address, then that address serves the bytes, which are saved in the app's storage as
 * photo_123.jpg. Each test logs in first, and since AsyncTasks run in line, idling the main looper
 * finishes the load.
 */
package lt.drabeto.flirtas.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import lt.drabeto.flirtas.BuildConst;
import lt.drabeto.flirtas.HotVibes;
import lt.drabeto.flirtas.LocalSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The logged-in user's photo: asked from the site, downloaded once. */
@RunWith(RobolectricTestRunner.class)
public class HUserTest {

	private final HotVibes mApp = (HotVibes) RuntimeEnvironment.getApplication();
	private String mPhotoPath;
	private Bitmap mLoaded;
	private byte[] mPhoto;

	@Before
	public void setUp() throws Exception {
		LocalSite.start();
		// A card whose path, like a device's, has no '_' (the local photo's id follows it)
		ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sdcard"));
		// onCreate runs again once the new card directory is in place, and only then is
		// HotVibes.FILE_STORAGE read.
		mApp.onCreate();
		mPhotoPath = HotVibes.FILE_STORAGE + "photo_123.jpg";
		LocalSite.mountCard();
		mPhoto = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_stat_main.png"));
		// The address has a query after the path; LocalSite matches on the path only, so the next
		// answer serves the photo, and the saved file is expected as photo_123.jpg.
		LocalSite.answer("/files/get_photo/w50h50", 200, "/p/123_ab.jpg?456");
		LocalSite.answer("/p/123_ab.jpg", 200, mPhoto);
		mApp.login(5, "Jonas", false);
	}

	@After
	public void tearDown() {
		LocalSite.stop();
	}

	@Test
	public void photoIsDownloadedAndSaved() throws Exception {
		load(false);

		assertArrayEquals(mPhoto, Files.readAllBytes(Paths.get(mPhotoPath)));
		assertEquals(mPhotoPath, mApp.getLoggedInUser().getPhotoThumb());
		assertEquals(mPhotoPath, mApp.getPrefs().getString(BuildConst.PREFS_USER_PHOTO, null));
		assertNotNull(mLoaded);
	}

	@Test
	public void samePhotoOnDiskIsNotDownloadedAgain() {
		// The user's thumb path already names photo_123.jpg and that file is deleted; with force
		// true, the site is still asked for the address once, but the photo itself is not fetched.
		mApp.getLoggedInUser().setThumbPath(mPhotoPath);
		new File(mPhotoPath).delete();

		load(true);

		assertEquals(1, LocalSite.requestsFor("/files/get_photo/w50h50").size());
		assertTrue(LocalSite.requestsFor("/p/123_ab.jpg").isEmpty());
	}

	private void load(boolean force) {
		new HUser.LoadUserPhotoTask(mApp, force) {
			@Override
			public void onPhotoLoaded(Bitmap photo) {
				mLoaded = photo;
			}
		}.execute();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
