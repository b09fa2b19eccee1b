/*
 * Shows a reply dialog for a notification and posts the typed reply to the server's
 * message-sending endpoint. It reads the target user id, name and original message from the
 * launching intent. The send handler swaps the input container for a progress view and runs the
 * request on an AsyncTask. onPostExecute then picks one of three outcomes by response code. On 200
 * it cancels the notification and closes; on 401 it logs out and closes; on anything else it shows
 * an error and restores the input.
 */
package lt.drabeto.flirtas.ui.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;

import lt.drabeto.flirtas.Const;
import lt.drabeto.flirtas.HotVibes;
import lt.drabeto.flirtas.R;
import lt.drabeto.flirtas.model.api.HApiRequest;
import lt.drabeto.lib.debug.Log;
import lt.drabeto.lib.network.api.ApiRequest;
import lt.drabeto.lib.network.api.ApiResponse;

public class DialogReply extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d("DialogReply: onCreate");
        super.onCreate(savedInstanceState);

        // A missing extra yields -1, so an absent or non-positive id returns here before any
        // layout or send handler is set up.
        final int userId = getIntent().getIntExtra(Const.NOTIFICATION_ACTION_REPLY_USER_ID, -1);
        if(userId <= 0) {
            Log.d("/!\\ ERROR: DialogReply was not shown because of missing NOTIFICATION_ACTION_REPLY_USER_ID parameter.");
            return;
        }

        final String title = getIntent().getStringExtra(Const.NOTIFICATION_ACTION_REPLY_USER_NAME);
        if(title != null) {
            Log.d("/!\\ ERROR: DialogReply was not shown because of missing NOTIFICATION_ACTION_REPLY_USER_NAME parameter.");
            setTitle(title);
        }

        setContentView(R.layout.dialog_reply);

        final String text = getIntent().getStringExtra(Const.NOTIFICATION_ACTION_REPLY_USER_MESSAGE);
        if(text != null) {
            ((TextView) findViewById(R.id.dialog_reply_text)).setText(text);
        }

        findViewById(R.id.dialog_reply_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Trimming makes a reply of only spaces count as empty, so it is refused with a
                // toast instead of being sent.
                final String message = ((EditText) findViewById(R.id.dialog_reply_edit)).getText().toString().trim();
                if(message.isEmpty()) {
                    Toast.makeText(DialogReply.this, getString(R.string.error_enter_some_text_first), Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("about to send a reply: userId[" + userId + "] msg[" + message + "]");
                    // Hiding the container also hides the send button, so a second tap cannot
                    // start another request while one is running.
                    findViewById(R.id.dialog_reply_container).setVisibility(View.GONE);
                    findViewById(R.id.dialog_reply_progress).setVisibility(View.VISIBLE);
                    new AsyncTask<Void, Void, ApiResponse>() {
                        @Override
                        protected ApiResponse doInBackground(Void... nothing) {
                            // Runs off the main thread; the int user id is sent as its decimal
                            // string, so 42 goes out as "42".
                            return new HApiRequest(Const.URL + "/messages/send")
                                    .setCallMethod(ApiRequest.ApiRequestMethod.POST)
                                    .addRequestParam("userID", userId)
                                    .addRequestParam("message", message)
                                    .execute();
                        }

                        @Override
                        protected void onPostExecute(final ApiResponse response) {
                            // The null checks guard every branch, since the task may hand back no
                            // response at all.
                            if(response != null && response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                NotificationManagerCompat nManager = NotificationManagerCompat.from(getApplicationContext());
                                // The notification id comes from the same intent and falls back to
                                // 0 when absent.
                                nManager.cancel(getIntent().getIntExtra(Const.NOTIFICATION_ID, 0));

                                Toast.makeText(DialogReply.this, getString(R.string.label_msg_sent), Toast.LENGTH_SHORT).show();
                                finish();
                            } else if(response != null && response.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                ((HotVibes) getApplication()).logout();
                                Toast.makeText(DialogReply.this, getString(R.string.error_kicked_out), Toast.LENGTH_LONG).show();

                                finish();
                            } else {
                                // A failure that carries no body, such as a timeout, falls back to
                                // the generic error text. Showing the container again leaves the
                                // typed reply in place, so the user can retry.
                                Toast.makeText(DialogReply.this, response != null && response.getResponseBody() != null ? response.getResponseBody() : getString(R.string.error_something_went_wrong), Toast.LENGTH_LONG).show();
                                findViewById(R.id.dialog_reply_progress).setVisibility(View.GONE);
                                findViewById(R.id.dialog_reply_container).setVisibility(View.VISIBLE);
                            }
                        }
                    }.execute();
                }
            }
        });
    }

}
