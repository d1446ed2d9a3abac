/* Stand-in for the BlackBerry UI application: the emulator shows one screen, always active. */
package net.rim.device.api.ui;

import net.rim.device.api.system.Application;

public class UiApplication extends Application {

	private static final UiApplication uiApplication = new UiApplication();
	private final Screen activeScreen = new Screen();

	public static UiApplication getUiApplication() {
		return uiApplication;
	}

	public Screen getActiveScreen() {
		return activeScreen;
	}
}
