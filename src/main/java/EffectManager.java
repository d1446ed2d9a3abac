/**
 * Runs short-lived sprite effects tied to owner objects, kept in two arrays indexed by the same
 * slot: VillageObject.allObjects holds the owner and VillageObject.positionTable the record {x, y,
 * map-coordinate flag, animation, remaining time, time scale}. updateEffects is called per tick
 * with the elapsed time; it counts each owner's records down, frees spent ones and, in states 2
 * and 3, adds new ones through spawnEffect into the first free slot. drawEffects turns each
 * record's remaining time into a frame of sprite 145 and draws it. clearEffects drops both arrays,
 * after which drawEffects returns early.
 */
public final class EffectManager {
	public static void drawEffects(VillageObject actor) {
		if (VillageObject.allObjects == null || actor == null) {
			return;
		}
		for (int slot = 0; slot < VillageObject.allObjects.length; slot++) {
			// A slot whose record array is null is skipped.
			if (VillageObject.allObjects[slot] == actor && VillageObject.positionTable[slot] != null) {
				int x = VillageObject.positionTable[slot][0];
				int y = VillageObject.positionTable[slot][1];
				// flag 1: position is in map coordinates
				if (VillageObject.positionTable[slot][2] == 1) {
					// Records flagged 1 are converted through GameWorld on every draw; records
					// flagged 0 are drawn at their stored coordinates.
					x = GameWorld.worldToViewX(x);
					y = GameWorld.worldToViewY(y);
				}
				int animation = VillageObject.positionTable[slot][3];
				// (remaining << 8) / effect[5] rescales remaining time onto the animation's total
				// frame time: with duration 1200 and total 600, effect[5] is 512, so 600 left
				// gives 300, half the animation. Counting back from the last frame then shows
				// frame 0 at full time and later frames as time runs out.
				int frame = findIndexByWidth((VillageObject.positionTable[slot][4] << 8) / VillageObject.positionTable[slot][5], 145, animation);
				IceAgeCanvas.sprites[145].draw(Platform.graphics, animation, frame, x, y, 0);
			}
		}
	}

	public static void resetEffects() {
		// Only VillageObject.nextId is reset; the slot arrays are left as they are.
		VillageObject.nextId = 0;
	}

	private static int findFreeSlot() {
		// Returns the lowest free slot, or -1 when every slot is taken, in which case spawnEffect
		// adds nothing.
		for (int slot = 0; slot < VillageObject.allObjects.length; slot++) {
			if (VillageObject.allObjects[slot] == null) {
				return slot;
			}
		}
		return -1;
	}

	public static boolean updateEffects(VillageObject actor, int elapsed) {
		if (actor == null) {
			return false;
		}
		boolean found = false;
		int active = 0;
		for (int slot = 0; slot < VillageObject.allObjects.length; slot++) {
			if (VillageObject.allObjects[slot] == actor) {
				// A record whose remaining time went negative on an earlier update is freed here;
				// its int array stays in positionTable for spawnEffect to reuse.
				if (VillageObject.positionTable[slot][4] < 0) {
					VillageObject.positionTable[slot][4] = 0;
					VillageObject.allObjects[slot] = null;
				} else {
					// active counts only this owner's live records, and found reports whether any
					// existed before new spawns.
					active++;
					found = true;
					if (VillageObject.positionTable[slot][4] >= 0) {
						VillageObject.positionTable[slot][4] -= elapsed;
					}
					// Owners in state 3 or 4 add 3 to the y of each of their effects per update.
					if (actor.state == 3 || actor.state == 4) {
						VillageObject.positionTable[slot][1] += 3;
					}
				}
			}
		}
		// State 2 keeps at most 3 effects, adding one each time the data[10] timer, which
		// spawnEffect resets to 200, runs out.
		if (actor.state == 2) {
			actor.data[10] -= elapsed;
			if (actor.data[10] <= 0 && active < 3) {
				spawnEffect(actor);
			}
		} else if (actor.state == 3) {
			actor.data[10] -= elapsed;
			// State 3 adds up to 5 effects in one update when its timer runs out, stopping at 60
			// live ones; with 57 live it adds 3.
			if (actor.data[10] <= 0 && active < 60) {
				int remaining = 5;
				for (; remaining-- > 0 && active < 60; active++) {
					spawnEffect(actor);
				}
			}
		}
		return found;
	}

	private static void spawnEffect(VillageObject actor) {
		int slot;
		// With no free slot nothing changes, data[10] stays run out and the owner tries again on
		// the next update.
		if ((slot = findFreeSlot()) >= 0) {
			if (actor.state == 2) {
				actor.data[10] = 200;
			} else {
				actor.data[10] = 1;
			}
			// index cycles 0, 1, 2 through data[11] and picks the angle, or in state 3 the longer
			// duration.
			int index = actor.data[11]++ % 3;
			int[] effect = null;
			// A freed slot keeps its old record array, which is overwritten rather than allocating
			// a new one.
			if (VillageObject.positionTable[slot] != null) {
				effect = VillageObject.positionTable[slot];
			}
			if (effect == null) {
				effect = new int[6];
			}
			int x = actor.posX;
			int y = actor.posY;
			boolean mapCoordinates = true;
			int duration = 1200;
			int animation = 0;
			int angle;
			// State 3 uses a random angle from 180 to 360 around the owner's bonus path position,
			// sampled up to one frame delta earlier through the shared scratchPosition array,
			// stores view coordinates, and lasts 200, or 600 for every third effect.
			if (actor.state == 3) {
				angle = Platform.randomRange(180, 360);
				int timeOffset = Platform.randomRange(0, Platform.frameDelta);
				actor.interpolateBonus(VillageObject.scratchPosition, actor.timer - timeOffset);
				x = VillageObject.scratchPosition[0];
				y = VillageObject.scratchPosition[1];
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
			// * binds before >>, so the trig value is treated as 16.16 fixed point. If cos returns
			// 65536, offsetX is 26.
			int offsetX = 26 * Platform.cos(Platform.toAngle(angle)) >> 16;
			// Both offsets put the effect 26 units from its centre; a sine of 32768 gives offsetY
			// 13.
			int offsetY = 26 * Platform.sin(Platform.toAngle(angle)) >> 16;
			effect[0] = x + offsetX;
			effect[1] = y + offsetY;
			effect[2] = mapCoordinates ? 1 : 0;
			effect[3] = animation;
			effect[4] = duration;
			int totalWidth = getTotalWidth(145, animation);
			effect[5] = (effect[4] << 8) / totalWidth;
			VillageObject.positionTable[slot] = effect;
			// Writing the owner last is what takes the slot out of findFreeSlot's reach.
			VillageObject.allObjects[slot] = actor;
		}
	}

	public static void clearEffects() {
		VillageObject.allObjects = null;
		VillageObject.positionTable = (int[][]) null;
	}

	// Sum of the frame durations of animation pal in sprite resID.
	private static int getTotalWidth(int resID, int pal) {
		int totalW = 0;
		int n = IceAgeCanvas.sprites[resID].getFrameCount(pal);
		for (int i = 0; i < n; ++i) {
			totalW += IceAgeCanvas.sprites[resID].getNextFrame(pal, i);
		}
		return totalW;
	}

	// Subtracts frame durations from the last frame backward and returns the frame where the
	// budget runs out; n - 1 when it never does.
	private static int findIndexByWidth(int width, int resID, int pal) {
		int n = IceAgeCanvas.sprites[resID].getFrameCount(pal);
		for (int i = n - 1; i >= 0; --i) {
			width -= IceAgeCanvas.sprites[resID].getNextFrame(pal, i);
			if (width <= 0) {
				return i;
			}
		}
		return n - 1;
	}
}
