/*
 * Stand-in for the BlackBerry keypad helpers. A BlackBerry key code carries the key's character
 * in its upper 16 bits and the platform status in its lower 16 bits.
 */
package net.rim.device.api.ui;

public final class Keypad {

	private Keypad() {
	}

	/** The key's character from a key code. */
	public static int key(int keycode) {
		return keycode >>> 16;
	}

	/** The character that a key code gives under the given modifier status. */
	public static char map(int keycode, int status) {
		return (char) key(keycode);
	}
}
