/*
 * Runs the Application under Robolectric, with LocalSite started before each test and stopped
 * after it. It checks login and logout: the stored preferences, the cookies and the listeners told
 * of each change. It also checks that logout posts the stored GCM registration id to the site and
 * deletes it only when the site answers 200.
 */
package lt.drabeto.flirtas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import lt.drabeto.flirtas.model.HUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Application's login state. */
@RunWith(RobolectricTestRunner.class)
public class HotVibesTest {

	private final HotVibes mApp = (HotVibes) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		LocalSite.start();
	}

	@After
	public void tearDown() {
		LocalSite.stop();
	}

	@Test
	public void loginAndLogoutSaveClearAndTellListeners() {
		List<String> heard = new ArrayList<>();
		mApp.addUserLoginStateListener(listener("always", heard));
		// Registered with true, this listener hears the first login, but the asserts expect it not
		// to hear the logout.
		mApp.addUserLoginStateListener(listener("once", heard), true);
		CookieManager.getInstance().setCookie(Const.URL, "session=abc");

		mApp.login(5, "Jonas", true);
		// A second login while a user is logged in tells no listener and keeps the first user's id
		// and name.
		mApp.login(6, "Petras", false);
		assertEquals(List.of("always in", "once in"), heard);
		assertEquals(5, mApp.getPrefs().getInt(BuildConst.PREFS_USER_ID, 0));
		assertEquals("Jonas", mApp.getLoggedInUser().getNickName());

		mApp.logout();
		assertEquals(List.of("always in", "once in", "always out"), heard);
		assertFalse(mApp.isUserLoggedIn());
		assertFalse(mApp.getPrefs().contains(BuildConst.PREFS_USER_ID));
		assertFalse(mApp.getPrefs().contains(BuildConst.PREFS_USER_NAME));
		// Logout also clears the cookies for Const.URL, so the stored session is gone.
		assertNull(CookieManager.getInstance().getCookie(Const.URL));
	}

	@Test
	public void logoutInvalidatesRegistrationIdRemovedOnlyOn200() {
		// First the site refuses with 503, so the id must stay stored; the request is still a POST
		// that carries the id in its registrationId field.
		LocalSite.answer("/settings/invalidate_gcm_regid", 503, "");
		assertFalse(logoutWithRegistrationId("reg-1"));
		assertEquals("reg-1", LocalSite.requests.get(0).form().get("registrationId"));
		assertEquals("POST", LocalSite.requests.get(0).method);

		LocalSite.answer("/settings/invalidate_gcm_regid", 200, "");
		assertTrue(logoutWithRegistrationId("reg-1"));
	}

	private HUser.LoginStateListener listener(final String name, final List<String> heard) {
		return new HUser.LoginStateListener(mApp) {
			@Override
			protected void onUserLoggedIn() {
				heard.add(name + " in");
			}

			@Override
			protected void onUserLoggedOut() {
				heard.add(name + " out");
			}
		};
	}

	/** Whether the stored id is gone after the logout. */
	private boolean logoutWithRegistrationId(String regId) {
		// commit() writes the preference at once, so the logout that follows finds the id.
		mApp.getPrefs().edit().putString(BuildConst.PREFS_GCM_REGID, regId).commit();
		mApp.login(5, "Jonas", false);
		mApp.logout();
		return !mApp.getPrefs().contains(BuildConst.PREFS_GCM_REGID);
	}
}
