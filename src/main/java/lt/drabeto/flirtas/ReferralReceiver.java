/*
 * Receives the install referrer broadcast. It saves the referrer for HotVibes to handle on a later
 * start and sends the campaign data to analytics at once.
 */
package lt.drabeto.flirtas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ReferralReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Check if Intent contains an Extra named "referrer"
        String referrer = intent.getStringExtra("referrer");

        if (referrer != null) {
            // This must be the same preferences file that HotVibes opens, since HotVibes reads
            // PREFS_INSTALL_REFERRER from it on start.
            SharedPreferences prefs = context.getSharedPreferences(BuildConfig.APPLICATION_ID + ".prefs", Context.MODE_PRIVATE);
            prefs.edit().putString(Const.PREFS_INSTALL_REFERRER, referrer).commit();

            // The cast assumes the application class is HotVibes, and its tracker is set in
            // onCreate.
            Tracker gaTracker = ((HotVibes) context.getApplicationContext()).getTracker();
            gaTracker.setScreenName("");
            // The referrer string is parsed for campaign parameters such as utm_source, which are
            // attached to this screen-view hit.
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(referrer);
            gaTracker.send(builder.build());
        }
    }
}
