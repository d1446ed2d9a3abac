/**
 * Effects use parallel arrays. allObjects[slot] is the owning actor. positionTable[slot] is {x, y,
 * map flag, remaining ms, animation... see spawnEffect} with index 3 the animation, index 4 the
 * remaining time and index 5 the ticks per width unit.
 */
public final class EffectManager {
	public static void drawEffects(Actor actor) {
		// Effects are cleared by nulling both arrays, and drawing then does nothing.
		if (Actor.allObjects == null || actor == null) {
			return;
		}
		for (int slot = 0; slot < Actor.allObjects.length; slot++) {
			if (Actor.allObjects[slot] == actor && Actor.positionTable[slot] != null) {
				int x = Actor.positionTable[slot][0];
				int y = Actor.positionTable[slot][1];
				// flag 1: position is in map coordinates
				if (Actor.positionTable[slot][2] == 1) {
					x = GameLoop.toLocalX(x);
					y = GameLoop.toLocalY(y);
				}
				int animation = Actor.positionTable[slot][3];
				int frame = GameUi.findIndexByWidth(Game.toTicks(Actor.positionTable[slot][4]) / Actor.positionTable[slot][5], 145, animation);
				Game.sprites[145].drawFrame(Game.graphics, animation, frame, x, y, 0);
			}
		}
	}

	public static void resetEffects() {
		Actor.nextId = 0;
	}

	private static int findFreeSlot() {
		for (int slot = 0; slot < Actor.allObjects.length; slot++) {
			if (Actor.allObjects[slot] == null) {
				return slot;
			}
		}
		return -1;
	}

	/**
	 * A slot whose time has gone below zero is freed on the following update, not on the one that
	 * expires it. The return value tells whether the actor still had a live effect.
	 */
	public static boolean updateEffects(Actor actor, int elapsed) {
		if (actor == null) {
			return false;
		}
		boolean found = false;
		int active = 0;
		for (int slot = 0; slot < Actor.allObjects.length; slot++) {
			if (Actor.allObjects[slot] == actor) {
				if (Actor.positionTable[slot][4] < 0) {
					Actor.positionTable[slot][4] = 0;
					Actor.allObjects[slot] = null;
				} else {
					active++;
					found = true;
					if (Actor.positionTable[slot][4] >= 0) {
						Actor.positionTable[slot][4] -= elapsed;
					}
					if (actor.state == 3 || actor.state == 4) {
						// In states 3 and 4, effects drift down 3 units per update.
						Actor.positionTable[slot][1] += 3;
					}
				}
			}
		}
		if (actor.state == 2) {
			actor.data[10] -= elapsed;
			// State 2 keeps at most 3 effects, spawning one each time the 200 ms timer set in
			// spawnEffect runs out.
			if (actor.data[10] <= 0 && active < 3) {
				spawnEffect(actor);
			}
		} else if (actor.state == 3) {
			actor.data[10] -= elapsed;
			if (actor.data[10] <= 0 && active < 60) {
				int remaining = 5;
				// State 3 spawns up to 5 per update while the total stays under 60.
				for (; remaining-- > 0 && active < 60; active++) {
					spawnEffect(actor);
				}
			}
		}
		return found;
	}

	private static void spawnEffect(Actor actor) {
		int slot;
		// With no free slot, nothing is spawned and the spawn timer is left unchanged.
		if ((slot = findFreeSlot()) >= 0) {
			if (actor.state == 2) {
				actor.data[10] = 200;
			} else {
				actor.data[10] = 1;
			}
			// data[11] cycles index through 0, 1, 2.
			int index = actor.data[11]++ % 3;
			int[] effect = null;
			if (Actor.positionTable[slot] != null) {
				effect = Actor.positionTable[slot];
			}
			// An existing row is reused so repeated spawns do not allocate.
			if (effect == null) {
				effect = new int[6];
			}
			int x = actor.posX;
			int y = actor.posY;
			boolean mapCoordinates = true;
			int duration = 1200;
			int animation = 0;
			int angle;
			if (actor.state == 3) {
				angle = Game.randomRange(180, 360);
				int timeOffset = Game.randomRange(0, Game.maxTimeOffset);
				actor.interpolateBonus(Actor.scratchPosition, actor.timer - timeOffset);
				x = Actor.scratchPosition[0];
				y = Actor.scratchPosition[1];
				mapCoordinates = false;
				duration = 200;
				if (index == 0) {
					duration = 600;
				}
				animation = 1;
			} else {
				// three effects spread evenly around the actor
				angle = actor.data[12] + index * 360 / 3;
			}
			// * binds before >>, so the trig value is treated as scaled by 256. If cos returns
			// 256, offsetX is 26.
			int offsetX = 26 * Game.cos(Game.toAngleIndex(angle)) >> 8;
			int offsetY = 26 * Game.sin(Game.toAngleIndex(angle)) >> 8;
			effect[0] = x + offsetX;
			effect[1] = y + offsetY;
			effect[2] = mapCoordinates ? 1 : 0;
			effect[3] = animation;
			effect[4] = duration;
			int totalWidth = GameUi.getTotalWidth(145, animation);
			// Duration in ticks divided by the animation's total width. drawEffects divides by
			// this value, so it must not be 0.
			effect[5] = Game.toTicks(effect[4]) / totalWidth;
			Actor.positionTable[slot] = effect;
			Actor.allObjects[slot] = actor;
		}
	}

	public static void clearEffects() {
		Actor.allObjects = null;
		Actor.positionTable = (int[][]) null;
	}
}
