/*
 * Checks that logPurchase sends an event hit with the amount as its label. Robolectric's ShadowLog
 * records the hits under the Tracker tag, and the test reads the latest one.
 */
package lt.drabeto.flirtas.model;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HAnalyticsTest {

	@Test
	public void purchaseIsSentAsEventWithItsAmount() {
		HAnalytics.getInstance().logPurchase(RuntimeEnvironment.getApplication(), "9.99");

		List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Tracker");
		String hit = hits.get(hits.size() - 1).msg;
		assertTrue(hit, hit.contains("trackingId=UA-00000000-0") && hit.contains("hitType=event"));
		assertTrue(hit, hit.contains("label=9.99"));
	}
}
