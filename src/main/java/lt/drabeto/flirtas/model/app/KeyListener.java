/*
 * One callback that takes a key code with its KeyEvent and returns a boolean.
 */
package lt.drabeto.flirtas.model.app;

import android.view.KeyEvent;

public interface KeyListener {
	public boolean onKeyDown(int keyCode, KeyEvent event);
}
