/*
 * Stand-in for a BlackBerry touch event: the event code and the position of each touch point
 * (1 is the first finger).
 */
package net.rim.device.api.ui;

public class TouchEvent {

	private final int event;
	private final int[] xs;
	private final int[] ys;

	public TouchEvent(int event, int[] xs, int[] ys) {
		this.event = event;
		this.xs = xs;
		this.ys = ys;
	}

	public int getEvent() {
		return event;
	}

	public int getX(int touch) {
		return touch <= xs.length ? xs[touch - 1] : -1;
	}

	public int getY(int touch) {
		return touch <= ys.length ? ys[touch - 1] : -1;
	}
}
