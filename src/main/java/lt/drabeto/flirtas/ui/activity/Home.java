package lt.drabeto.flirtas.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import lt.drabeto.flirtas.Const;
import lt.drabeto.flirtas.model.app.PushMessageReceiver;
import lt.drabeto.flirtas.ui.fragment.WebFragment;

/**
 * The launcher activity: shows the site in a WebFragment, at the pushed "url" extra if there is one.
 */
public class Home extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			String url = getIntent().getStringExtra("url");
			if (url == null) {
				url = Const.URL;
			} else if (!url.startsWith("http")) { // relative path
				url = Const.URL + url;
			}
			getFragmentManager().beginTransaction()
				.add(android.R.id.content, WebFragment.newInstance(url))
				.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		PushMessageReceiver.setAppIsPaused(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PushMessageReceiver.setAppIsPaused(true);
	}
}
