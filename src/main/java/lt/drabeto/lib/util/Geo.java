package lt.drabeto.lib.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

import lt.drabeto.lib.debug.Log;
import lt.drabeto.lib.network.api.ApiRequest;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Geo
{
	/**
	 * Calculates distance from P1(lat1,lng1) to P2(lat2,lng2)
	 *
	 * @param lat1 Latitude of point 1
	 * @param lng1 Longitude of point 1
	 * @param lat2 Latitude of point 2
	 * @param lng2 Longitude of point 2
	 *
	 * @return Distance in meters
	 */
	public static double getDistance(float lat1, float lng1, float lat2, float lng2)
	{
		// Converts degrees to radians; 57.294 is close to 180/π.
		float pi_a1            = lat1 / 57.294003F;
		float pi_b1            = lng1 / 57.294003F;
		float pi_a2            = lat2 / 57.294003F;
		float pi_b2            = lng2 / 57.294003F;
		// These two terms expand cos(b1 − b2) in the spherical law of cosines. The result is
		// multiplied by an Earth radius of 6,366 km.
		// They are doubles: a float sum near 1 moves in steps of about 2 km.
		double cosPiA1CosPiB1  = Math.cos(pi_a1) * Math.cos(pi_b1) * Math.cos(pi_a2) * Math.cos(pi_b2);
		double cosPiA1SinPiB1  = Math.cos(pi_a1) * Math.sin(pi_b1) * Math.cos(pi_a2) * Math.sin(pi_b2);
		double sinPiA1SinPiA2 = (Math.sin(pi_a1) * Math.sin(pi_a2));

		// Rounding can put the sum of one point with itself just over 1, where acos is NaN.
		return 6.366E06 * Math.acos(Math.min(1, cosPiA1CosPiB1 + cosPiA1SinPiB1 + sinPiA1SinPiA2));

	}

	/**
	 * Get Route distance
	 *
	 * @param from From
	 * @param to   To
	 *
	 * @return Distance in meters, -1 on error
	 */
	public static int getRouteDistance(GeoLocation from, GeoLocation to)
	{
		// Stays -1 on any failure: network, parsing, or a response with no routes.
		int distance = -1;

		try {
			String response = new ApiRequest("http://maps.googleapis.com/maps/api/directions/json")
					.addRequestParam("origin", Double.toString(from.latitude) + "," + Double.toString(from.longitude))
					.addRequestParam("destination", Double.toString(to.latitude) + "," + Double.toString(to.longitude))
					.addRequestParam("mode", "driving").addRequestParam("sensor", "true").execute().getResponseBody();
			JSONTokener jsonTokener = new JSONTokener(response);
			JSONObject json = ((JSONObject) jsonTokener.nextValue());
			// Reads distance.value in meters from the first leg of the first route.
			distance = json.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONObject(
					"distance").getInt("value");
		} catch (Exception e) {
			Log.d("Exception occurred while trying to get route distance:", e);
		}

		return distance;
	}

	public static GeoLocation getCoordinates(Context context, String countryCode, String address)
	{
		try {
			Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
			// At most one result is requested, so a country mismatch returns null rather than
			// trying another match.
			List<Address> addressResults = geoCoder.getFromLocationName(address, 1);
			for (Address addr : addressResults) {
				if (!addr.getCountryCode().equalsIgnoreCase(countryCode)) {
					continue;
				}
				Log.d("Got coordinates for address[" + address + "]: locationName[" + addr.getAddressLine(0)
						+ "] countryCode[" + addr.getCountryCode() + "] countryName[" + addr.getCountryName()
						+ "] adminArea[" + addr.getAdminArea() + "] latitude[" + addr.getLatitude() + "] longitude["
						+ addr.getLongitude() + "]");
				return new GeoLocation(addr.getLatitude(), addr.getLongitude()); // <-- returns first found
			}
		} catch (Exception e) {
			Log.d("Exception occurred while trying to get cordinates of an address (" + address + ")", e);
		}
		return null;
	}

	public static class GeoLocation
	{
		public final  double latitude;
		public final  double longitude;
		public final  String name;
		private final static String DELIMITER = ";;";

		public GeoLocation(double latitude, double longitude, String name)
		{
			this.latitude  = latitude;
			this.longitude = longitude;
			this.name      = name;
		}

		public GeoLocation(double latitude, double longitude)
		{
			this(latitude, longitude, null);
		}

		public GeoLocation(String name)
		{
			this(0, 0, name);
		}

		@Override
		public String toString()
		{
			// Format is "name;;lat;;lng". A null name is written as "null", which valueOf maps
			// back to null.
			return name + DELIMITER + latitude + DELIMITER + longitude;
		}

		public static GeoLocation valueOf(String textValue)
		{
			GeoLocation geoLocation = null;
			// Null or empty input gives null. Malformed input gives an empty-named location at
			// 0,0.
			if (textValue != null && textValue.length() >= 1) {
				final String[] args = textValue.split(DELIMITER);
				try {
					final String name = args[0];
					geoLocation = new GeoLocation(
							Double.valueOf(args[1]),
							Double.valueOf(args[2]),
							name.equalsIgnoreCase("null") || name.length() < 1 ? null : name
					                             );
				} catch (Exception e) {
					geoLocation = new GeoLocation("");
				}
			}
			return geoLocation;
		}
	}
}
