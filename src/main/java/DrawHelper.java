/**
 * Helpers over Actor's shared state: placing an actor, issuing spawn ids from Actor.spawnCounter,
 * mapping slots to offsets, feeding stats from bucket 5 and finding a level in
 * Game.levelThresholds.
 */
public final class DrawHelper {
	public static void placeActor(int id, int x, int y, int flags) {
		Actor.placeAt(id, x, y, flags, false);
	}

	// Wraps back to 1 before overflowing.
	public static int nextId() {
		if (Actor.spawnCounter >= Integer.MAX_VALUE) {
			Actor.spawnCounter = 0;
		}
		Actor.spawnCounter++;
		return Actor.spawnCounter;
	}

	public static int slotOffset(int slot) {
		// Slot 1 maps to 0, slot 2 to 2 and slot 3 to 4; slot 0 gives -2.
		return 0 + ((slot - 1) * 2);
	}

	public static void drawVisibleActors() {
		// Only bucket 5 is scanned; each actor there that isKindSeven accepts and isBonusActive
		// rejects passes data[1] and data[0] to GameUi.addToStat.
		for (Actor actor = Actor.bucketHeads[5]; actor != null; actor = actor.nextInBucket) {
			if (actor.isKindSeven() && !actor.isBonusActive()) {
				GameUi.addToStat(actor.data[1], actor.data[0]);
			}
		}
	}

	public static void resetIds() {
		Actor.spawnCounter = 0;
	}

	// Highest of the 25 levels whose threshold the value reaches.
	public static int levelForValue(int value) {
		// Scanning from level 24 down makes the first threshold met the highest; a value below
		// level 0's threshold also returns 0.
		for (int level = 24; level >= 0; level--) {
			if (value >= Game.levelThresholds[level][1]) {
				return level;
			}
		}
		return 0;
	}
}
