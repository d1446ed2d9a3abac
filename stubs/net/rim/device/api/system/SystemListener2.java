/* Stand-in for the BlackBerry second system listener interface (backlight, USB, cradle events). */
package net.rim.device.api.system;

public interface SystemListener2 extends SystemListener {
	void backlightStateChange(boolean on);

	void cradleMismatch(boolean mismatch);

	void fastReset();

	void powerOffRequested(int reason);

	void usbConnectionStateChange(int state);
}
