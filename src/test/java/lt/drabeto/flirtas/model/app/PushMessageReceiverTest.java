/*
 * Sends GCM data messages to the app's manifest receiver and checks the result. A new message
 * gives a notification with reply, mark-as-read and open actions and a downloaded thumbnail.
 * Another recipient, a repeated id or an unknown type gives nothing, and so does Home showing the
 * messages page. Each test starts LocalSite, marks the app paused and logs in user 5.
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
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import lt.drabeto.flirtas.BuildConst;
import lt.drabeto.flirtas.Const;
import lt.drabeto.flirtas.HotVibes;
import lt.drabeto.flirtas.LocalSite;
import lt.drabeto.flirtas.ui.activity.DialogReply;
import lt.drabeto.flirtas.ui.activity.Home;
import lt.drabeto.lib.util.MD5;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** GCM data messages, broadcast to the receiver of the manifest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushMessageReceiverTest {

	private static final String THUMB = "https://www.dating.example/thumbs/42.png";
	/**
	 * Each call to message takes the next id, so an id repeats only when the same Intent is pushed
	 * again.
	 */
	private static int sMessageId = 100;
	private final HotVibes mApp = (HotVibes) RuntimeEnvironment.getApplication();
	private NotificationManager mNotifications;

	@Before
	public void setUp() throws Exception {
		LocalSite.start();
		// Paused is the state in which a new message becomes a notification; the last test
		// switches it by resuming and pausing Home.
		PushMessageReceiver.setAppIsPaused(true);
		mNotifications = mApp.getSystemService(NotificationManager.class);
		mApp.login(5, "Jonas", false);
	}

	@After
	public void tearDown() {
		LocalSite.stop();
	}

	@Test
	public void newMessageShowsNotificationWithReplyMarkAsReadAndThumb() throws Exception {
		byte[] thumb = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_stat_main.png"));
		LocalSite.answer("/thumbs/42.png", 200, thumb);

		push(message("newMessage", "5").putExtra("thumb", THUMB));

		Notification shown = mNotifications.getActiveNotifications()[0].getNotification();
		assertEquals("Ona", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Labas", shown.extras.getString(Notification.EXTRA_TEXT));
		// actions[0] opens DialogReply with the sender's id, name and text, and actions[1]
		// broadcasts mark-as-read for the same id.
		Intent reply = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
		assertEquals(DialogReply.class.getName(), reply.getComponent().getClassName());
		assertEquals(42, reply.getIntExtra(Const.NOTIFICATION_ACTION_REPLY_USER_ID, 0));
		assertEquals("Ona", reply.getStringExtra(Const.NOTIFICATION_ACTION_REPLY_USER_NAME));
		assertEquals("Labas", reply.getStringExtra(Const.NOTIFICATION_ACTION_REPLY_USER_MESSAGE));
		Intent markAsRead = shadowOf(shown.actions[1].actionIntent).getSavedIntent();
		assertEquals(BuildConst.BROADCAST_ACTION_MARK_AS_READ, markAsRead.getAction());
		assertEquals(42, markAsRead.getIntExtra(Const.NOTIFICATION_ACTION_REPLY_USER_ID, 0));
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(Home.class.getName(), tap.getComponent().getClassName());
		assertEquals("/messages/get_list/42.html", tap.getStringExtra("url"));
		// A shown message is also announced once by a broadcast with the action
		// BROADCAST_GOT_NEW_MESSAGE.
		assertEquals(1, newMessageBroadcasts());
		// The thumbnail is cached in FILE_THUMBS under the MD5 of its full address plus .png.
		assertTrue(new File(HotVibes.FILE_THUMBS + MD5.encode(THUMB) + ".png").exists());
		assertNotNull(shown.getLargeIcon());
	}

	@Test
	public void otherRecipientRepeatedIdAndUnknownTypeShowNothing() {
		LocalSite.answer("/settings/invalidate_gcm_regid", 200, "");
		// A message for 6 while 5 is logged in shows nothing, and the app posts once to
		// invalidate_gcm_regid.
		push(message("newMessage", "6"));
		assertEquals(1, LocalSite.requestsFor("/settings/invalidate_gcm_regid").size());

		Intent message = message("newMessage", "5");
		// The same Intent, so the same id, is pushed twice; cancelling in between shows that the
		// second push posts nothing new.
		push(message);
		mNotifications.cancelAll();
		push(message);
		assertEquals(0, mNotifications.getActiveNotifications().length);

		push(message("newSomething", "5"));
		assertEquals(0, mNotifications.getActiveNotifications().length);
		// Of the four pushes, only the first message for 5 was announced.
		assertEquals(1, newMessageBroadcasts());
	}

	@Test
	public void openMessagesPageHidesNotificationUntilHomePauses() {
		ActivityController<Home> home = Robolectric.buildActivity(Home.class,
				new Intent(mApp, Home.class).putExtra("url", "/messages/get_list/42.html")).setup();
		ViewGroup content = home.get().findViewById(android.R.id.content);
		WebView web = (WebView) content.getChildAt(0);
		// onPageStarted is called by hand so that WebFragment records the messages page as its
		// current URL.
		shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);

		push(message("newMessage", "5"));
		// With Home resumed on that conversation's page, the message is broadcast but not shown as
		// a notification.
		assertEquals(0, mNotifications.getActiveNotifications().length);
		assertEquals(1, newMessageBroadcasts());

		// Pausing Home marks the app paused again, so the next message is shown even though the
		// page is the same.
		home.pause();
		push(message("newMessage", "5"));
		assertEquals(1, mNotifications.getActiveNotifications().length);
	}

	private static Intent message(String type, String to) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("type", type).putExtra("to", to).putExtra("id", String.valueOf(sMessageId++))
				.putExtra("title", "Ona").putExtra("text", "Labas").putExtra("userId", "42")
				.putExtra("url", "/messages/get_list/42.html");
	}

	private void push(Intent message) {
		mApp.sendBroadcast(message.setPackage(mApp.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int newMessageBroadcasts() {
		int count = 0;
		for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
			if (BuildConst.BROADCAST_GOT_NEW_MESSAGE.equals(sent.getAction())) count++;
		}
		return count;
	}
}
