/*
 * Stand-in for the BlackBerry UI engine holder. The emulator's screen does not rotate, so there
 * is no UI engine whose directions could be set: the canvas checks for null and skips it.
 */
package net.rim.device.api.ui;

public final class Ui {

	private Ui() {
	}

	public static UiEngineInstance getUiEngineInstance() {
		return null;
	}
}
