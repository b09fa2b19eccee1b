package lt.drabeto.flirtas.model.app;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import lt.drabeto.flirtas.BuildConst;
import lt.drabeto.flirtas.Const;
import lt.drabeto.flirtas.HotVibes;
import lt.drabeto.flirtas.R;
import lt.drabeto.flirtas.ui.activity.DialogReply;
import lt.drabeto.flirtas.ui.activity.Home;
import lt.drabeto.flirtas.ui.fragment.WebFragment;
import lt.drabeto.lib.debug.Log;
import lt.drabeto.lib.util.MD5;
import lt.drabeto.lib.util.VFileUtils;

/**
 * Turns GCM data messages into notifications; other message types are ignored.
 */
public class PushMessageReceiver extends BroadcastReceiver {

	/**
	 * Names must equal the pushed "type" string; ordinals serve as notification ids, so reordering
	 * changes them.
	 */
	public static enum NotificationType {
		newMessage,
		newQuickieYes,
		newQuickieMatch,
	}

	/**
	 * Set by setAppIsPaused; while false, new-message notifications for the open messages page are
	 * dropped.
	 */
	private static boolean sAppIsPaused;
	private SharedPreferences mPrefs;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mPrefs == null) {
			mPrefs = context.getSharedPreferences(BuildConst.PREFS_KEY, Context.MODE_PRIVATE);
		}
		Log.d("=== received notification..");
		// This is apparently how you receive the extras that had been set from the server..
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String messageType = gcm.getMessageType(intent);
		if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {
			Bundle data = intent.getExtras();
			Log.d("--> data: " + data);

			// Check if the message was intended for the current logged in user only
			// (to avoid having to logout for changing accounts)
			int currUserId = mPrefs.getInt(BuildConst.PREFS_USER_ID, -1),
					// Messages without the 'to' key are not bound to a specific user
					recipientId = (data.getString(Const.GCM_NOTIFICATION_RECIPIENT) == null?
							0 : Integer.valueOf(data.getString(Const.GCM_NOTIFICATION_RECIPIENT)));
			// With no stored user id, currUserId is -1 and every targeted message is dropped.
			if (recipientId != 0 && (currUserId != recipientId)) {
				Log.d("This push notification was not intended for this user.."
						+ " currUserId[" + currUserId + "]"
						+ " recipientId[" + recipientId + "]");

				// Invalidate the GCM registration token, so the server MUST update it when we login
				// with the correct account
				HotVibes.invalidateGCMRegId(context);
				return;
			}

			// A device registered more than once would otherwise show the same message twice
			try {
				// A missing or non-numeric id is only logged; the message is still shown.
				int messageId = Integer.valueOf(data.getString(Const.GCM_NOTIFICATION_ID));
				if (HotVibes.hasMessageAlreadyBeenReceived(messageId)) {
					Log.d("Will not parse this push message, because it was already displayed before"
							+ " (server must have multiple different registration_ids of this device)");
					return;
				}
			} catch(Exception e) {
				Log.d("Failed to compare messageId: ", e);
			}

			NotificationType notificationType;
			try {
				// An unknown or absent type ends handling with no notification.
				notificationType = NotificationType.valueOf(data.getString(Const.GCM_NOTIFICATION_TYPE));
			} catch (Exception e) {
				Log.d("Unknown notificationType: [" + data.getString(Const.GCM_NOTIFICATION_TYPE) + "]");
				return;
			}

			Log.d("notification: type[" + notificationType + "] data[" + data.toString() + "]");

			final Intent nIntent = new Intent(context, Home.class);
			// The tap intent uses request code 0 with FLAG_UPDATE_CURRENT, so one shared intent
			// carries the type and url of the latest push.
			nIntent.putExtra("type", notificationType.ordinal());
			if (data.containsKey(Const.GCM_NOTIFICATION_URL)) {
				nIntent.putExtra("url", data.getString(Const.GCM_NOTIFICATION_URL));
			}

			// Prepare everything for a notification..
			final NotificationManagerCompat nManager = NotificationManagerCompat.from(context);
			// Lights: 2000 ms on, 5000 ms off.
			final NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context)
				.setAutoCancel(true) // automatically removes the notification when the user
				                     // taps it
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE) // default sound and vibration
				.setLights(Color.YELLOW, 2000, 5000)
				.setSmallIcon(R.drawable.ic_stat_main);

			final String nTitle = data.getString(Const.GCM_NOTIFICATION_TITLE);
			if (nTitle != null) {
				nBuilder.setContentTitle(nTitle);
			}

			final String nText = data.getString(Const.GCM_NOTIFICATION_TEXT);
			if (nText != null) {
				nBuilder.setContentText(nText);
			}

			// Depending on the notification type, enable additional features
			switch (notificationType) {
				case newMessage:
					// The broadcast goes out before the check below, so the app hears of messages
					// even when no notification is shown.
					Log.d("send BROADCAST_GOT_NEW_MESSAGE..");
					// Let the rest of the app know that a new message has arrived
					context.sendBroadcast(new Intent(BuildConst.BROADCAST_GOT_NEW_MESSAGE)
						.putExtra("userId", data.getString(Const.GCM_NOTIFICATION_USERID)));

					// The reply intent uses request code 1 with FLAG_UPDATE_CURRENT, so its extras
					// hold the latest sender. Both actions carry the ordinal as NOTIFICATION_ID,
					// matching the id given to notify so the notification can be cancelled.
					int userId = Integer.valueOf(data.getString(Const.GCM_NOTIFICATION_USERID));
					// Matches e.g. ".../messages.html" or, for userId 42,
					// ".../messages/get_list/42.html".
					final String currUrl = WebFragment.getCurrentUrl();
					Log.d("newMessage: currUrl[" + currUrl + "] userId[" + userId + "] userName[" + nTitle + "] context[" + context + "] context[" + context + "]");

					// Skip the notification while the app is showing the messages or this dialog
					if (!sAppIsPaused && currUrl != null
							&& currUrl.matches(".*/messages(?:/get_list/" + data.getString(Const.GCM_NOTIFICATION_USERID) + ")?.html$"))
					{
						Log.d("newMessage: do not display the notification");
						return;
					}

					// Customize the notification text
					nBuilder.setTicker(nTitle + ": " + nText);

					// Add a notification action to reply to this message..
					nBuilder.addAction(android.R.drawable.ic_menu_send,
							context.getResources().getString(R.string.label_reply),
							PendingIntent.getActivity(context, 1, new Intent(context, DialogReply.class)
									.putExtra(Const.NOTIFICATION_ID, notificationType.ordinal())
									.putExtra(Const.NOTIFICATION_ACTION_REPLY_USER_ID, userId)
									.putExtra(Const.NOTIFICATION_ACTION_REPLY_USER_NAME, nTitle)
									.putExtra(Const.NOTIFICATION_ACTION_REPLY_USER_MESSAGE, nText),
							PendingIntent.FLAG_UPDATE_CURRENT));

					// Add a notification action to mark this dialogue as read..
					nBuilder.addAction(android.R.drawable.ic_menu_view,
							context.getResources().getString(R.string.label_mark_as_read),
							PendingIntent.getBroadcast(context, 1,
									new Intent(BuildConst.BROADCAST_ACTION_MARK_AS_READ)
										.putExtra(Const.NOTIFICATION_ID, notificationType.ordinal())
										.putExtra(Const.NOTIFICATION_ACTION_REPLY_USER_ID, userId),
								134217730));

					// Show the notification with a high priority
					nBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

					break;

				// These types get no extras and show only the common notification.
				case newQuickieYes:
					break;
				case newQuickieMatch:
					break;

			}

			// Use the big text style
			NotificationCompat.Style nStyle = new NotificationCompat.BigTextStyle().bigText(nText);
			// Thumbs are cached under the MD5 of their URL.
			final String nThumb = data.getString(Const.GCM_NOTIFICATION_THUMB);
			if (nThumb != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// Download the image for showing it on the pull-down part of the notification..
					final String thumbPath = HotVibes.FILE_THUMBS + MD5.encode(nThumb) + ".png";

					// With a cached thumb the icon is set now; otherwise the notification shows
					// without it and is re-posted with the same id after download, replacing it.
					Bitmap thumb = BitmapFactory.decodeFile(thumbPath);
					if (thumb == null) {
						// Download the thumb and add it to the builder for the second time when
						// it's ready
						Log.d("will download a thumb..");
						new VFileUtils.FileDownloadTask(nThumb, thumbPath, new VFileUtils.FileDownloadListener() {
							@Override
							public void onDownloadFinished(DownloadResult result) {
								Log.d("* downloadedFile: result[" + result + "] remotePath[" + nThumb + "]");
								if (result != DownloadResult.OK) {
									Log.d("Thumb download failed: result[" + result + "] path[" + thumbPath + "] remoteUrl[" + nThumb + "]");
								} else {
									final Bitmap thumb = BitmapFactory.decodeFile(thumbPath);
									if (thumb != null) {
										nBuilder.setLargeIcon(thumb);
										nManager.notify(notificationType.ordinal(), nBuilder.build());
									}
								}
							}
						}).execute();
					} else {
						Log.d("thumb is already downloaded");
						nBuilder.setLargeIcon(thumb);
					}
				}
			}
			// The download callback reuses this builder, so whatever it holds when the callback
			// runs is re-posted.
			nBuilder.setStyle(nStyle);

			// Set the intent which will be opened when the user taps on this messages (set
			// autocancel to actually create the notification bar icon and automatically
			// remove it from the status bar after it has been tapped, which is what we want)
			nBuilder.setContentIntent(
					PendingIntent.getActivity(context, 0, nIntent,
						PendingIntent.FLAG_UPDATE_CURRENT));

			// Now we display the notification
			nManager.notify(notificationType.ordinal(), nBuilder.build());

			setResultCode(Activity.RESULT_OK);
		}
	}

	public static void setAppIsPaused(boolean paused) {
		sAppIsPaused = paused;
	}
}
