/*
 * Sends a "Billing"/"Purchase" event, labelled with the given amount, to the app's analytics
 * tracker through one lazily created shared instance; the context must belong to the HotVibes
 * application.
 */
package lt.drabeto.flirtas.model;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;

import lt.drabeto.flirtas.HotVibes;

public class HAnalytics {

	private static HAnalytics sInstance;

	public static HAnalytics getInstance() {
		if (sInstance == null) {
			sInstance = new HAnalytics();
		}
		return sInstance;
	}

	private HAnalytics() {}

	public void logPurchase(Context context, String amount) {
		((HotVibes) context.getApplicationContext()).getTracker().send(new HitBuilders.EventBuilder()
				.setCategory("Billing")
				.setAction("Purchase")
				.setLabel(amount)
				.build());
	}
}
