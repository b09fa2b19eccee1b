/*
 * Handles actions tapped on a message notification. It reads the user id from the intent and, for
 * the mark-as-read action, posts that id to the server's mark_as_read endpoint on a background
 * task. It then cancels the notification whose id came with the intent.
 */
package lt.drabeto.flirtas.model.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationManagerCompat;

import lt.drabeto.flirtas.BuildConst;
import lt.drabeto.flirtas.Const;
import lt.drabeto.flirtas.model.api.HApiRequest;
import lt.drabeto.lib.debug.Log;
import lt.drabeto.lib.network.api.ApiRequest;

public class NotificationActionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("NotificationActionReceiver: onReceive: extras[" + intent.getExtras() + "]");
		final int userId = intent.getIntExtra(Const.NOTIFICATION_ACTION_REPLY_USER_ID, -1);
		// An id of zero or below, including the -1 default for a missing extra, stops here and
		// leaves the notification showing.
		if (userId <= 0) {
			Log.d("userId not defined!");
		} else {
			if (intent.getAction().equals(BuildConst.BROADCAST_ACTION_MARK_AS_READ)) {
				// onReceive runs on the main thread, so the network request is made on an
				// AsyncTask.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// Mark this dialog as read
						new HApiRequest(Const.URL + "/messages/mark_as_read")
							.setCallMethod(ApiRequest.ApiRequestMethod.POST)
							.addRequestParam("userID", userId)
							.execute();
						return null;
					}
				}.execute();

			}

			// Close the notification
			NotificationManagerCompat nManager = NotificationManagerCompat.from(context.getApplicationContext());
			// A missing notification id falls back to 0.
			nManager.cancel(intent.getIntExtra(Const.NOTIFICATION_ID, 0));
		}
	}
}
