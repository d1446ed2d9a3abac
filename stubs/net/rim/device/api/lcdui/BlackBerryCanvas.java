/*
 * Stand-in for the BlackBerry API's canvas: on the phone it is a MIDP Canvas with extra device
 * hooks; here it is a plain MIDP Canvas, so the emulator delivers paint, key and pointer events.
 */
package net.rim.device.api.lcdui;

import javax.microedition.lcdui.Canvas;

public abstract class BlackBerryCanvas extends Canvas {
}
