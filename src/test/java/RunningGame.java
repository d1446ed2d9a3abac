import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test run in MicroEmulator without a window, and reads and drives the
 * game's static state. MicroEmulator loads the MIDlet's classes with its own class loader, so the
 * game's classes are reached through that loader.
 */
final class RunningGame {

	private static ClassLoader loader;

	private RunningGame() {
	}

	static synchronized void start() throws Exception {
		if (loader == null) {
			Headless.main(new String[] {"GloftIAPM"});
			loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		}
	}

	static Class type(String name) throws Exception {
		return loader.loadClass(name);
	}

	static Object get(String className, String field) throws Exception {
		Field f = type(className).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(String className, String field, Object value) throws Exception {
		Field f = type(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	static Object call(String className, String method, Class[] types, Object[] args) throws Exception {
		Method m = type(className).getDeclaredMethod(method, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	/** Frames begun since the start (Platform.frameCounter). */
	static int frame() throws Exception {
		return ((Integer) get("Platform", "frameCounter")).intValue();
	}

	/**
	 * Waits until the given number of frames more have begun, at most 5 s. An input is taken by the
	 * first frame that begins after it, so two frames later that frame has run.
	 */
	static void waitFrames(int frames) throws Exception {
		int until = frame() + frames;
		long end = System.currentTimeMillis() + 5000;
		while (frame() < until && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
	}

	/**
	 * A key press and release as the canvas gets them; after each, the frame that takes it and the
	 * next one run.
	 */
	static void press(int keyCode) throws Exception {
		call("Platform", "onKeyPressed", new Class[] {int.class}, new Object[] {new Integer(keyCode)});
		waitFrames(3);
		call("Platform", "onKeyReleased", new Class[] {int.class}, new Object[] {new Integer(keyCode)});
		waitFrames(3);
	}

	/** Holds the key down for the given frames, then lets it go and waits for the frames after. */
	static void hold(int keyCode, int frames) throws Exception {
		call("Platform", "onKeyPressed", new Class[] {int.class}, new Object[] {new Integer(keyCode)});
		waitFrames(frames);
		call("Platform", "onKeyReleased", new Class[] {int.class}, new Object[] {new Integer(keyCode)});
		waitFrames(3);
	}

	/** A tap as the canvas gets it: a pointer press and release at one point, each run as a key's (press). */
	static void tap(int x, int y) throws Exception {
		Class[] types = {int.class, int.class};
		Object[] at = {new Integer(x), new Integer(y)};
		call("Platform", "onPointerPressed", types, at);
		waitFrames(3);
		call("Platform", "onPointerReleased", types, at);
		waitFrames(3);
	}

	/** A drag as the canvas gets it: a press, eight moves and a release, each taken by a frame of its own. */
	static void drag(int x1, int y1, int x2, int y2) throws Exception {
		Class[] types = {int.class, int.class};
		call("Platform", "onPointerPressed", types, new Object[] {new Integer(x1), new Integer(y1)});
		waitFrames(2);
		for (int i = 1; i <= 8; i++) {
			call("Platform", "onPointerDragged", types,
					new Object[] {new Integer(x1 + (x2 - x1) * i / 8), new Integer(y1 + (y2 - y1) * i / 8)});
			waitFrames(2);
		}
		call("Platform", "onPointerReleased", types, new Object[] {new Integer(x2), new Integer(y2)});
		waitFrames(3);
	}

	/**
	 * Whether the game runs five frames without an exception: an exception of a frame is printed
	 * on the error stream.
	 */
	static boolean framesRunWithoutException() throws Exception {
		java.io.PrintStream err = System.err;
		java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
		System.setErr(new java.io.PrintStream(log, true));
		try {
			waitFrames(5);
		} finally {
			System.setErr(err);
		}
		return log.toString().indexOf("Exception") < 0;
	}

	/** Waits until the top-level state is the one given, at most the given time. */
	static boolean waitForState(int state, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (((Integer) get("IceAgeCanvas", "state")).intValue() == state) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** An int field of IceAgeCanvas. */
	static int intOf(String field) throws Exception {
		return ((Integer) get("IceAgeCanvas", field)).intValue();
	}

	/** Waits until the IceAgeCanvas int field holds the value, at most the given time. */
	static boolean waitFor(String field, int want, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (intOf(field) != want && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return intOf(field) == want;
	}
}
