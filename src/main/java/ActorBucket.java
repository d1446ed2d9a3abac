/**
 * Keeps actors in eight doubly linked lists whose ends are stored in Actor.bucketHeads and
 * Actor.bucketTails, each actor recording its bucket and its neighbours; addToBucket appends at
 * the tail and clearAll empties buckets 0 through 7.
 */
public final class ActorBucket {
	// Appends the actor at the tail of the bucket's linked list.
	public static void addToBucket(Actor actor, int bucket) {
		actor.bucketIndex = bucket;
		Actor bucketTail = Actor.bucketTails[bucket];
		// An empty bucket takes the actor as both head and tail.
		if (bucketTail == null) {
			Actor.bucketTails[bucket] = actor;
			Actor.bucketHeads[bucket] = actor;
			actor.nextInBucket = null;
			actor.prevInBucket = null;
			return;
		}
		bucketTail.nextInBucket = actor;
		actor.prevInBucket = bucketTail;
		actor.nextInBucket = null;
		Actor.bucketTails[bucket] = actor;
	}

	/**
	 * Loops while the head is non-null, so each unlink call must take the head out of this bucket
	 * for the loop to end.
	 */
	private static void drainBucket(int bucket) {
		while (Actor.bucketHeads[bucket] != null) {
			Actor.bucketHeads[bucket].unlink();
		}
	}

	public static void clearAll() {
		for (int i = 0; i < 8; i++) {
			drainBucket(i);
		}
	}
}
