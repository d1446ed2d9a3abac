/**
 * Reads and steps per-index counters in Actor.sinTable, hands out serials from Actor.tickCap and
 * forwards log text to Game.log.
 */
public final class CounterTable {
	public static int getCounter(int i) {
		return Actor.sinTable[i];
	}

	public static int nextSerial() {
		// Pre-increments, so with tickCap at 0 the first serial is 1.
		Actor.tickCap++;
		return Actor.tickCap;
	}

	public static void decrementCounter(int i) {
		Actor.sinTable[i]--;
	}

	public static void incrementCounter(int i) {
		Actor.sinTable[i]++;
	}

	public static void log(String message) {
		Game.log(message);
	}
}
