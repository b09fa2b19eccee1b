/*
 * Checks Geo in four areas: route distance read from a directions answer served by the local site,
 * straight-line distance between points, GeoLocation's text form and back, and name lookup through
 * the geocoder. The Geocoder is shadowed by ShadowNamedGeocoder, which answers any name with the
 * static list a test puts in sFound, so the results do not depend on the device.
 */
package lt.drabeto.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

import lt.drabeto.flirtas.LocalSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeoTest.ShadowNamedGeocoder.class)
public class GeoTest {

	/** The device's geocoder, answering a name with the addresses a test gives. */
	@Implements(Geocoder.class)
	public static class ShadowNamedGeocoder {
		/**
		 * Each test sets this before calling getCoordinates, and all shadow instances share it.
		 */
		static List<Address> sFound;

		@Implementation
		protected List<Address> getFromLocationName(String locationName, int maxResults) {
			// Returns at most maxResults addresses, in the order the test gave them.
			return sFound.subList(0, Math.min(maxResults, sFound.size()));
		}
	}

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

		// Only the first leg of the first route counts; the 5 of the other leg and the 7 of the
		// other route are ignored.
		assertEquals(102500, Geo.getRouteDistance(mVilnius, mKaunas));
		// Origin and destination are each sent as "latitude,longitude".
		assertEquals("54.687,25.28", LocalSite.requests.get(0).form().get("origin"));
		assertEquals("54.898,23.904", LocalSite.requests.get(0).form().get("destination"));
	}

	@Test
	public void noRouteGivesMinusOne() {
		LocalSite.answer(DIRECTIONS, 200, "{\"routes\":[],\"status\":\"ZERO_RESULTS\"}");

		// An empty routes list gives -1 rather than an exception.
		assertEquals(-1, Geo.getRouteDistance(mVilnius, mKaunas));
	}

	@Test
	public void distanceBetweenTwoCitiesNearbyPointsAndOnePoint() {
		// The two city points are about 91.2 km apart, checked to within 100 m.
		assertEquals(91220, Geo.getDistance(54.6872f, 25.2797f, 54.8985f, 23.9036f), 100);
		// The points differ by 0.0001 degree of latitude, and the 0.5 tolerance absorbs the float
		// rounding of the inputs.
		assertEquals(11.4, Geo.getDistance(54.6872f, 25.2797f, 54.6873f, 25.2797f), 0.5);
		assertEquals(0, Geo.getDistance(35.1f, 151.3f, 35.1f, 151.3f), 0);
	}

	@Test
	public void locationTextRoundTrips() {
		Geo.GeoLocation back = Geo.GeoLocation.valueOf(mVilnius.toString());
		assertEquals("Vilnius", back.name);
		assertEquals(54.687, back.latitude, 0);
		assertEquals(25.28, back.longitude, 0);
		// A location made without a name reads back with a null name; text with empty fields gives
		// an empty name, and empty text gives no location at all.
		assertNull(Geo.GeoLocation.valueOf(new Geo.GeoLocation(1, 2).toString()).name);
		assertEquals("", Geo.GeoLocation.valueOf("Vilnius;;north").name);
		assertNull(Geo.GeoLocation.valueOf(""));
	}

	@Test
	public void coordinatesOfAnAddressInTheCountryOnly() {
		ShadowNamedGeocoder.sFound = List.of(address("LT", 54.687));
		assertEquals(54.687, Geo.getCoordinates(RuntimeEnvironment.getApplication(), "lt", "Vilnius").latitude, 0);

		// With another country's address first, the result is null even though an address with
		// code LT follows, so only the first geocoder result is checked; "lt" still matches "LT",
		// so case is ignored.
		ShadowNamedGeocoder.sFound = List.of(address("LV", 56.95), address("LT", 54.687));
		assertNull(Geo.getCoordinates(RuntimeEnvironment.getApplication(), "lt", "Vilnius"));
	}

	/**
	 * Builds a geocoder result with longitude fixed at 25; only the country code and latitude vary
	 * between tests.
	 */
	private static Address address(String countryCode, double latitude) {
		Address address = new Address(Locale.US);
		address.setCountryCode(countryCode);
		address.setLatitude(latitude);
		address.setLongitude(25);
		return address;
	}
}
