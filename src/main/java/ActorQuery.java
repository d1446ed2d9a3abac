/**
 * Reads and moves the bucket cursor held in Actor.poolIndex and Actor.poolIterator, the same state
 * ActorCursor resets, and counts actors by template id across the eight buckets.
 */
public final class ActorQuery {
	public static int getCounterValue(int i) {
		return CounterTable.getCounter(i);
	}

	public static final int getCursorIndex() {
		return Actor.poolIndex;
	}

	// Returns the next actor at the cursor with the given template id, or any actor for -1.
	public static Actor nextActorOfId(int templateId) {
		// A cursor with no current bucket yields null at once.
		if (Actor.poolIndex < 0 || Actor.poolIterator == null) {
			return null;
		}
		// Every checked actor is stepped past, so a match comes back with the cursor already on
		// the next actor and the following call resumes there.
		while (Actor.poolIterator != null) {
			Actor current = Actor.poolIterator;
			if (templateId == -1 || Actor.poolIterator.templateId == templateId) {
				Actor.advanceIterator();
				return current;
			}
			Actor.advanceIterator();
		}
		return null;
	}

	public static void advanceCursor() {
		Actor.poolIterator = null;
		Actor.poolIndex++;
		// When no later bucket holds actors, poolIndex stays one past the old bucket and
		// poolIterator stays null, which isEmpty reports as done.
		for (int i = Actor.poolIndex; i < Actor.bucketHeads.length; i++) {
			if (Actor.bucketHeads[i] != null) {
				Actor.poolIndex = i;
				Actor.poolIterator = Actor.bucketHeads[i];
				return;
			}
		}
	}

	private static int countInBucket(int bucket, int templateId) {
		int count = 0;
		for (Actor actor = Actor.bucketHeads[bucket]; actor != null; actor = actor.nextInBucket) {
			if (actor.templateId == templateId) {
				count++;
			}
		}
		return count;
	}

	public static int countActorsOfId(int templateId) {
		int count = 0;
		for (int bucket = 0; bucket < 8; bucket++) {
			count += countInBucket(bucket, templateId);
		}
		// While gameState is 3 the selected actor is taken out of the total; three matches that
		// include it count as two.
		if (Game.gameState == 3 && Game.selectedActor != null && Game.selectedActor.templateId == templateId) {
			count--;
		}
		return count;
	}
}
