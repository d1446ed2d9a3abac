/*
 * Stand-in for the MMAPI MIDI control, which MicroEmulator does not ship. Only the member that
 * the program calls. No player here hands one out, so the program's null checks skip the call.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {

	/** Sends one short MIDI message (status byte and two data bytes) to the synthesizer. */
	void shortMidiEvent(int type, int data1, int data2);
}
