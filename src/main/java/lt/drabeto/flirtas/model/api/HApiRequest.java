/*
 * Builds API requests that carry the WebView cookies for the site's base URL and, once
 * setUserAgent has been called, a shared User-Agent header; both are read when each request is
 * constructed.
 */
package lt.drabeto.flirtas.model.api;

import android.webkit.CookieManager;

import lt.drabeto.flirtas.Const;
import lt.drabeto.lib.debug.Log;
import lt.drabeto.lib.network.api.ApiRequest;

public class HApiRequest extends ApiRequest {

	private static String sUserAgent;

	public HApiRequest(String url) {
		super(url);

		String cookie = null;
		try {
			cookie = CookieManager.getInstance().getCookie(Const.URL);
		} catch (Exception e) {
			Log.d("Failed to get cookie for our request: ", e);
		}
		if (cookie != null) {
			addHeader("Cookie", cookie);
		}
		if (sUserAgent != null) {
			addHeader("User-Agent", sUserAgent);
		}
	}

	public static void setUserAgent(String userAgent) {
		sUserAgent = userAgent;
	}
}
