/*
 * Tests the app's start-up under Robolectric. It covers the Application's onCreate, which makes
 * the storage folders, restores a saved user, reports a stored install referrer once and sets
 * debug logging from the build. It also covers the Home activity opened by the launcher or by a
 * push. Tests call onCreate again themselves to act out a later start with preferences they
 * prepared.
 */
package lt.drabeto.flirtas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import lt.drabeto.flirtas.model.HUser;
import lt.drabeto.flirtas.ui.activity.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, as Android does it: the Application named in the manifest, then Home from the
 * launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final HotVibes mApp = (HotVibes) RuntimeEnvironment.getApplication();

	@Test
	public void startMakesStorageAndRestoresUser() {
		// Robolectric has already run onCreate once, so both storage folders exist, each with a
		// .nomedia file.
		assertTrue(new File(HotVibes.FILE_STORAGE, ".nomedia").exists());
		assertTrue(new File(HotVibes.FILE_THUMBS, ".nomedia").exists());
		assertFalse(mApp.isUserLoggedIn());

		// What an earlier login and the ReferralReceiver left for the next start
		mApp.getPrefs().edit()
			.putInt(BuildConst.PREFS_USER_ID, 7)
			.putString(BuildConst.PREFS_USER_NAME, "Ona")
			.putBoolean(BuildConst.PREFS_USER_VIP, true)
			.putString(BuildConst.PREFS_USER_PHOTO, "/photos/photo_3.jpg")
			.commit();
		// Running onCreate again stands for the next start, which reads the user back from these
		// preferences.
		mApp.onCreate();

		HUser user = mApp.getLoggedInUser();
		assertEquals(7, user.getId());
		assertEquals("Ona", user.getNickName());
		assertTrue(user.isVip());
		assertEquals("/photos/photo_3.jpg", user.getPhotoThumb());
	}

	@Test
	public void installReferrerIsTrackedAndReportedOnceAtTheNextStart() {
		// setPackage sends the broadcast only to this app's manifest receiver, and idling the main
		// looper delivers it.
		mApp.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(mApp.getPackageName())
				.putExtra("referrer", "utm_source=belvovik&utm_campaign=spring"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("utm_source=belvovik&utm_campaign=spring", mApp.getPrefs().getString(Const.PREFS_INSTALL_REFERRER, null));
		String hit = ShadowLog.getLogsForTag("Tracker").get(0).msg;
		assertTrue(hit, hit.contains("hitType=screenview, utm_source=belvovik, utm_campaign=spring"));

		// The first restart reports the conversion once and deletes the stored referrer, so the
		// second restart has nothing to report and the log count stays at 1.
		mApp.onCreate();
		assertEquals(1, ShadowLog.getLogsForTag("BelvovikConversionTracker").size());
		assertFalse(mApp.getPrefs().contains(Const.PREFS_INSTALL_REFERRER));
		mApp.onCreate();
		assertEquals(1, ShadowLog.getLogsForTag("BelvovikConversionTracker").size());
	}

	@Test
	public void startSetsTheDebugLogFromTheBuild() {
		// The flag starts opposite to the build's value, so the assert shows that onCreate set it
		// from BuildConst.FORCE_ENABLE_LOG.
		lt.drabeto.lib.debug.Log.setLogDebugEnabled(!BuildConst.FORCE_ENABLE_LOG);
		mApp.onCreate();
		lt.drabeto.lib.debug.Log.d("probe");
		assertEquals(BuildConst.FORCE_ENABLE_LOG, !ShadowLog.getLogsForTag("Debug").isEmpty());
	}

	@Test
	public void launcherOpensHomeOnTheSite() {
		Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		assertEquals(Const.URL, loadedUrl(Robolectric.buildActivity(Home.class, launch).setup().get()));
	}

	@Test
	public void homeLoadsPushedUrl() {
		// The url does not start with http, so Home treats it as relative and puts Const.URL in
		// front of it.
		Intent push = new Intent(mApp, Home.class).putExtra("url", "/messages/get_list/42.html");
		assertEquals(Const.URL + "/messages/get_list/42.html",
				loadedUrl(Robolectric.buildActivity(Home.class, push).setup().get()));
	}

	private static String loadedUrl(Home home) {
		// Home adds the WebFragment's WebView as the content view's child, and the test reads it
		// at index 0.
		ViewGroup content = home.findViewById(android.R.id.content);
		return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
	}
}
