/*
 * Stand-in for the BlackBerry application object. It keeps the listeners that the canvas
 * registers and the foreground flag; the phone's event dispatch is not rebuilt, so key and
 * pointer input reach the game through the MIDP canvas callbacks instead.
 */
package net.rim.device.api.system;

import java.util.Vector;

public class Application {

	private static final Application application = new Application();

	private final Vector listeners = new Vector();
	private boolean foreground = true;

	public static Application getApplication() {
		return application;
	}

	public void addKeyListener(KeyListener listener) {
		listeners.addElement(listener);
	}

	public void addTrackwheelListener(TrackwheelListener listener) {
		listeners.addElement(listener);
	}

	public void addSystemListener(SystemListener listener) {
		listeners.addElement(listener);
	}

	public void addGlobalEventListener(GlobalEventListener listener) {
		listeners.addElement(listener);
	}

	public boolean isForeground() {
		return foreground;
	}

	/** Sends the application to the background, as a long press of the back key does. */
	public void requestBackground() {
		foreground = false;
	}
}
