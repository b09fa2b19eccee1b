package lt.drabeto.lib.util;

import static org.junit.Assert.assertEquals;

import lt.drabeto.flirtas.LocalSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoTest {

	private static final String DIRECTIONS = "/maps/api/directions/json";
	private final Geo.GeoLocation mVilnius = new Geo.GeoLocation(54.687, 25.28, "Vilnius");
	private final Geo.GeoLocation mKaunas = new Geo.GeoLocation(54.898, 23.904, "Kaunas");

	@Before
	public void setUp() throws Exception {
		LocalSite.start();
	}

	@After
	public void tearDown() {
		LocalSite.stop();
	}

	@Test
	public void routeDistanceIsTheFirstLegOfTheFirstRoute() {
		LocalSite.answer(DIRECTIONS, 200, "{\"routes\":[{\"legs\":[{\"distance\":{\"value\":102500}},"
				+ "{\"distance\":{\"value\":5}}]},{\"legs\":[{\"distance\":{\"value\":7}}]}]}");

		assertEquals(102500, Geo.getRouteDistance(mVilnius, mKaunas));
		assertEquals("54.687,25.28", LocalSite.requests.get(0).form().get("origin"));
		assertEquals("54.898,23.904", LocalSite.requests.get(0).form().get("destination"));
	}

	@Test
	public void noRouteGivesMinusOne() {
		LocalSite.answer(DIRECTIONS, 200, "{\"routes\":[],\"status\":\"ZERO_RESULTS\"}");

		assertEquals(-1, Geo.getRouteDistance(mVilnius, mKaunas));
	}
}
