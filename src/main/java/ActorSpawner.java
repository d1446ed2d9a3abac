/**
 * Allocates an actor, sets up its effect from the flag and files it in bucket 2.
 */
public final class ActorSpawner {
	public static Actor spawnActor(boolean effectFlag) {
		Actor actor = Actor.allocate();
		actor.initEffect(effectFlag);
		ActorBucket.addToBucket(actor, 2);
		return actor;
	}
}
