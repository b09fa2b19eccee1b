package lt.drabeto.flirtas.ui.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import lt.drabeto.flirtas.model.api.HApiRequest;

/**
 * Shows the site in a WebView and keeps the URL of the page shown.
 */
public class WebFragment extends Fragment {

	private static final String ARG_URL = "url";

	private static String sCurrentUrl;

	public static WebFragment newInstance(String url) {
		Bundle args = new Bundle();
		args.putString(ARG_URL, url);
		WebFragment fragment = new WebFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * @return URL of the page shown, or null before any page
	 */
	public static String getCurrentUrl() {
		return sCurrentUrl;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				sCurrentUrl = url;
			}
		});
		// API calls go out with the WebView's user agent
		HApiRequest.setUserAgent(webView.getSettings().getUserAgentString());
		webView.loadUrl(getArguments().getString(ARG_URL));
		return webView;
	}
}
