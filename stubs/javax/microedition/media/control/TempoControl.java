/*
 * Stand-in for the MMAPI tempo control, which MicroEmulator does not ship. Only the members that
 * the program calls. No player here hands one out, so the program's null checks skip the calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface TempoControl extends Control {

	/** The current tempo, in milli-beats per minute. */
	int getTempo();

	/** Sets the tempo in milli-beats per minute and returns the tempo actually set. */
	int setTempo(int millitempo);
}
