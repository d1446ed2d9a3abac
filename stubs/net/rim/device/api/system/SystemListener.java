/* Stand-in for the BlackBerry system listener interface (power and battery events). */
package net.rim.device.api.system;

public interface SystemListener {
	void batteryGood();

	void batteryLow();

	void batteryStatusChange(int status);

	void powerOff();

	void powerUp();
}
