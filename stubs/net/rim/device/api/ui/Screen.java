/* Stand-in for a BlackBerry screen: the emulator shows one screen, which always has the focus. */
package net.rim.device.api.ui;

public class Screen {

	public boolean isFocus() {
		return true;
	}
}
