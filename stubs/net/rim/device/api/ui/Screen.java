/* Stand-in for a screen of the phone API: the emulator shows one screen, which always has the focus. */
package net.rim.device.api.ui;

public class Screen {

	public boolean isFocus() {
		return true;
	}
}
