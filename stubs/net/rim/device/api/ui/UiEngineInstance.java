/* Stand-in for the BlackBerry UI engine: the orientations a screen accepts. */
package net.rim.device.api.ui;

public interface UiEngineInstance {
	void setAcceptableDirections(int directions);
}
