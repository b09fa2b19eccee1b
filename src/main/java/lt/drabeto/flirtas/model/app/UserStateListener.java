/*
 * Callback pair: it receives the user on login and no arguments on logout.
 */
package lt.drabeto.flirtas.model.app;

import lt.drabeto.flirtas.model.HUser;

public interface UserStateListener {
	public void onUserLoggedIn(HUser user);
	public void onUserLoggedOut();
}
