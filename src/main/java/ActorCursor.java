public final class ActorCursor {

	// Returns the first matching actor found in any of the 8 buckets.
	public static Actor findActor(int templateId) {
		Actor actor = null;
		// The search stops at the first bucket that yields a match. It returns null if none of
		// buckets 0–7 do.
		for (int bucket = 0; bucket < 8 && (actor = Actor.findInBucket(templateId, bucket)) == null; bucket++) {
		}
		return actor;
	}

	public static final boolean isEmpty() {
		// The cursor is exhausted once its index leaves the bucket array or its iterator is null.
		return Actor.poolIndex < 0 || Actor.poolIndex >= Actor.bucketHeads.length || Actor.poolIterator == null;
	}

	// Points the cursor at the first non-empty bucket.
	public static void resetCursor() {
		Actor.poolIndex = -1;
		Actor.poolIterator = null;
		for (int i = 0; i < Actor.bucketHeads.length; i++) {
			if (Actor.bucketHeads[i] != null) {
				Actor.poolIndex = i;
				Actor.poolIterator = Actor.bucketHeads[i];
				return;
			}
		}
	}
}
