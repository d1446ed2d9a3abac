/*
 * Stand-in for the BlackBerry device information. It names a model whose screen is 480x360
 * (the canvas reads the model from the first digits of the name) and a 5.0 system.
 */
package net.rim.device.api.system;

public final class DeviceInfo {

	private DeviceInfo() {
	}

	public static String getDeviceName() {
		return "8900";
	}

	public static String getSoftwareVersion() {
		return "5.0.0";
	}

	/** The emulated device has no camera key. */
	public static boolean hasCamera() {
		return false;
	}
}
