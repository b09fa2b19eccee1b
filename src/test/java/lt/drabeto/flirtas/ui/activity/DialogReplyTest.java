/*
 * Opens DialogReply the way the notification's reply action does, types text, presses send and
 * checks the request to /messages/send. A 200 cancels the notification and finishes the dialog. A
 * 401 logs the user out and finishes it. A 500 shows the error body and the input again. Blank
 * text sends nothing. Notification 3 is posted and user 5 logged in before each test.
 */
package lt.drabeto.flirtas.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;

import lt.drabeto.flirtas.Const;
import lt.drabeto.flirtas.HotVibes;
import lt.drabeto.flirtas.LocalSite;
import lt.drabeto.flirtas.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The reply dialog that the notification's reply action opens. */
@RunWith(RobolectricTestRunner.class)
public class DialogReplyTest {

	private final HotVibes mApp = (HotVibes) RuntimeEnvironment.getApplication();
	private NotificationManager mNotifications;

	@Before
	public void setUp() throws Exception {
		LocalSite.start();
		mNotifications = mApp.getSystemService(NotificationManager.class);
		mNotifications.notify(3, new Notification.Builder(mApp).setSmallIcon(R.drawable.ic_stat_main).build());
		mApp.login(5, "Jonas", false);
	}

	@After
	public void tearDown() {
		LocalSite.stop();
	}

	@Test
	public void sentReplyCancelsNotificationAndFinishes() {
		CookieManager.getInstance().setCookie(Const.URL, "session=abc");
		LocalSite.answer("/messages/send", 200, "");

		// The spaces around the text are trimmed before sending, as the message field shows.
		DialogReply dialog = reply(" Labas ");

		LocalSite.Request request = LocalSite.requestsFor("/messages/send").get(0);
		assertEquals("POST", request.method);
		assertEquals("42", request.form().get("userID"));
		assertEquals("Labas", request.form().get("message"));
		// The request carries the cookies stored for Const.URL, so the reply goes out in the same
		// session.
		assertTrue(request.headers.getFirst("Cookie").contains("session=abc"));
		// Notification 3 is the one named by the intent's NOTIFICATION_ID extra.
		assertNull(shadowOf(mNotifications).getNotification(3));
		assertEquals(mApp.getString(R.string.label_msg_sent), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void unauthorizedLogsOut() {
		LocalSite.answer("/messages/send", 401, "");

		DialogReply dialog = reply("Labas");

		assertFalse(mApp.isUserLoggedIn());
		assertEquals(mApp.getString(R.string.error_kicked_out), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void serverErrorShowsItsBodyAndTheInputAgain() {
		LocalSite.answer("/messages/send", 500, "Too many messages");

		DialogReply dialog = reply("Labas");

		assertEquals("Too many messages", ShadowToast.getTextOfLatestToast());
		// After the error the progress view is gone and the input container is back, while the
		// dialog stays open and the notification stays posted.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_reply_container).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.dialog_reply_progress).getVisibility());
		assertFalse(dialog.isFinishing());
		assertNotNull(shadowOf(mNotifications).getNotification(3));
	}

	@Test
	public void blankTextSendsNothing() {
		// Text of only spaces counts as blank: a toast asks for text and no request reaches
		// LocalSite.
		reply("   ");

		assertEquals(mApp.getString(R.string.error_enter_some_text_first), ShadowToast.getTextOfLatestToast());
		assertTrue(LocalSite.requests.isEmpty());
	}

	private DialogReply reply(String text) {
		Intent intent = new Intent(mApp, DialogReply.class)
				.putExtra(Const.NOTIFICATION_ACTION_REPLY_USER_ID, 42)
				.putExtra(Const.NOTIFICATION_ACTION_REPLY_USER_NAME, "Ona")
				.putExtra(Const.NOTIFICATION_ACTION_REPLY_USER_MESSAGE, "Sveikas")
				.putExtra(Const.NOTIFICATION_ID, 3);
		// setup() takes the activity through create, start and resume, so its views exist before
		// the text is set.
		DialogReply dialog = Robolectric.buildActivity(DialogReply.class, intent).setup().get();
		((EditText) dialog.findViewById(R.id.dialog_reply_edit)).setText(text);
		dialog.findViewById(R.id.dialog_reply_send).performClick();
		// Idling the main looper lets the send task, run in line by LocalSite's executor, deliver
		// its result before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}
}
