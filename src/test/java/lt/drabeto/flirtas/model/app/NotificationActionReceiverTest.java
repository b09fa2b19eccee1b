/*
 * Sends the mark-as-read broadcast to the app's manifest receiver while a notification is posted
 * under id 0. With a user id, the receiver posts it to /messages/mark_as_read and cancels that
 * notification; without one, nothing is sent or cancelled.
 */
package lt.drabeto.flirtas.model.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import lt.drabeto.flirtas.BuildConst;
import lt.drabeto.flirtas.Const;
import lt.drabeto.flirtas.HotVibes;
import lt.drabeto.flirtas.LocalSite;
import lt.drabeto.flirtas.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notification's mark-as-read action, broadcast to the receiver of the manifest. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionReceiverTest {

	private final HotVibes mApp = (HotVibes) RuntimeEnvironment.getApplication();
	private NotificationManager mNotifications;

	@Before
	public void setUp() throws Exception {
		LocalSite.start();
		LocalSite.answer("/messages/mark_as_read", 200, "");
		mNotifications = mApp.getSystemService(NotificationManager.class);
		// The notification is posted under id 0, the same id that the broadcast carries in
		// NOTIFICATION_ID.
		mNotifications.notify(0, new Notification.Builder(mApp).setSmallIcon(R.drawable.ic_stat_main).build());
	}

	@After
	public void tearDown() {
		LocalSite.stop();
	}

	@Test
	public void markAsReadPostsAndCancelsNotification() {
		markAsRead(new Intent(BuildConst.BROADCAST_ACTION_MARK_AS_READ)
				.putExtra(Const.NOTIFICATION_ACTION_REPLY_USER_ID, 42)
				.putExtra(Const.NOTIFICATION_ID, 0));

		LocalSite.Request request = LocalSite.requestsFor("/messages/mark_as_read").get(0);
		assertEquals("POST", request.method);
		// The form is read from the POST body, where the int extra 42 arrives as the text 42 under
		// userID.
		assertEquals("42", request.form().get("userID"));
		assertNull(shadowOf(mNotifications).getNotification(0));
	}

	@Test
	public void noUserIdLeavesEverything() {
		markAsRead(new Intent(BuildConst.BROADCAST_ACTION_MARK_AS_READ).putExtra(Const.NOTIFICATION_ID, 0));

		// No request of any kind reached LocalSite, and the notification is still posted.
		assertTrue(LocalSite.requests.isEmpty());
		assertNotNull(shadowOf(mNotifications).getNotification(0));
	}

	private void markAsRead(Intent intent) {
		// setPackage sends the broadcast only to this app, and idling the main looper runs the
		// receiver before the asserts.
		mApp.sendBroadcast(intent.setPackage(mApp.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
