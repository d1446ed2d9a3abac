/**
 * Actor models every object on the village map (buildings, resources, decorations, flying pickups,
 * snow, the wanderer and the timer) as one class whose behaviour is chosen by the numeric type
 * field. Live actors sit in eight static doubly linked buckets, which the shared static iterator
 * walks in bucket order. The spawn methods and load pick the bucket; recycle unlinks an actor and
 * parks up to 30 instances on a free list for allocate to reuse. Each frame tick advances the
 * per-type state machines and then clears the one-frame tap flags 512 and 256, while render and
 * drawIndicator draw from screen coordinates recomputed from the world position. The stats array
 * has a per-type layout, and pickup trail particles live in the static tracked arrays, which
 * initTracker must create before any pickup reaches its resting state.
 */
public class Actor implements InputListener, Listener {

	// Linked-list bucket heads and tails
	public static Actor[] heads = new Actor[8];
	/**
	 * heads holds the first actor of each bucket and tails the last. Both are indexed 0..7 and
	 * must change together, as addToBucket and unlink do. Spawn uses bucket 0 for type 10, 1 for
	 * types 6 and 9, 2 by default, 3 for decorations, 5 for pickups, 6 for the wanderer and 7 for
	 * type 203.
	 */
	private static Actor[] tails = new Actor[8];
	public Actor next;
	private Actor prev;
	/**
	 * A value of -1 means the actor is not linked; unlink ignores any value outside 0..7, so
	 * unlinking an actor twice leaves the lists untouched.
	 */
	public int bucket = -1;
	/**
	 * Shared rectangle buffer for frame bounds. The code reads indices 0 and 2 as the horizontal
	 * edges and 1 and 3 as the vertical edges, and each call overwrites it.
	 */
	private static int[] scratch = new int[4];
	/**
	 * Shared two-element output buffer for readTileCenter and interpolatePos; callers use the
	 * result before the next call overwrites it.
	 */
	private static int[] scratchPos = new int[2];
	/**
	 * Sort key source for flying pickups, raised once per spawn so that a newer pickup sorts after
	 * older ones.
	 */
	private static int spawnCounter;
	/**
	 * Sort key source for type 6 and type 10 actors; resetUid sets it back to 0.
	 */
	private static int uidCounter;
	private static int allocCount = 100000;

	// Identity & position
	int type;           // category: 1=building, 2=resource, 4=tree, 7=flying pickup, 10000=timer
	int kind;           // specific item ID
	int posX, posY;     // world position (pixels)
	int sortKey;        // depth sort value
	int screenX, screenY; // screen position (recomputed each frame)
	int tileY;
	int tileX;          // tile grid position
	int tileW, tileH;   // size in tiles
	/**
	 * Bit meanings as used in this class: 1 registered as a target, 8 in the draw list, 32 ignored
	 * by hit tests, 64 indicator shown, 128 tinted, 512 tapped this frame, 1024 per-rectangle hit
	 * test, 2048 no bounds, 4096 collect progress running, 8192 facing flipped, 16384 slot
	 * animations hidden, 65536 event indicator, 131072 covers three or more tiles.
	 */
	private int flags;

	// State
	int state;          // behavior state
	int layer;          // render priority
	int[] stats;        // type-specific stats array
	/**
	 * Meaning depends on the state. In state 1 it is the game-time stamp when production started;
	 * while flag 4096 is set it counts elapsed ms of the progress bar; for pickups, the wanderer
	 * and snow it accumulates frame time.
	 */
	long stateTime;     // timestamp or elapsed time for timed states

	// Rendering
	int animIndex;      // index into the sprite table
	int frame;          // current frame (-1 = no sprite)
	int variant;        // palette override
	MediaEngine anim;   // primary animation
	MediaEngine[] subAnims; // slot animations (buildings: 4 slots + 1 progress)
	int[] labelOffset;  // offset of the indicator above the actor

	// Free list for recycling
	private static Actor[] freeList = new Actor[30];
	private static int freeCount;

	// Iterator state
	public static int iterBucket;
	private static Actor iterCurrent;
	/**
	 * Set by toggleFacing and consumed by the move branch of setMaskOn, which reports target 21
	 * once per rotation.
	 */
	public static boolean dirty;

	private static int[] hitBounds = new int[4];

	// Trail particles of flying pickups
	private static Actor[] tracked;
	private static int[][] trackedData;

	/** Unlink all actors from every bucket. */
	public static void clearAll() {
		for (int i = 0; i < heads.length; i++) {
			while (heads[i] != null) {
				heads[i].unlink();
			}
		}
	}

	/** Append an actor to the tail of the given bucket. */
	public static void addToBucket(Actor a, int bucket) {
		a.bucket = bucket;
		Actor tail = tails[bucket];
		if (tail == null) {
			tails[bucket] = a;
			heads[bucket] = a;
			a.next = null;
			a.prev = null;
		} else {
			tail.next = a;
			a.prev = tail;
			a.next = null;
			tails[bucket] = a;
		}
	}

	/** Remove this actor from its bucket's linked list. */
	private void unlink() {
		// Actors outside the lists keep bucket -1 from allocate or recycle, so this check turns
		// the call into a no-op for them.
		if (bucket < 0 || bucket >= 8) {
			return;
		}
		// Bypass this actor in both directions; a null neighbour means it was the head or tail, so
		// the bucket end moves instead.
		if (prev != null) {
			prev.next = next;
		} else {
			heads[bucket] = next;
		}
		if (next != null) {
			next.prev = prev;
		} else {
			tails[bucket] = prev;
		}
		bucket = -1;
		next = null;
		prev = null;
	}

	/** Find the first actor matching the given kind across all buckets. */
	public static Actor findById(int kind) {
		Actor a = null;
		for (int i = 0; i < 8; i++) {
			a = findInBucket(kind, i);
			if (a != null) {
				return a;
			}
		}
		return null;
	}

	/** Find the first actor matching the given kind in a specific bucket. */
	public static Actor findInBucket(int kind, int bucket) {
		Actor a = heads[bucket];
		while (a != null) {
			if (a.kind == kind) {
				return a;
			}
			a = a.next;
		}
		return null;
	}

	/** Start iterating from the first non-null bucket. */
	public static void beginIteration() {
		iterBucket = -1;
		iterCurrent = null;
		for (int i = 0; i < heads.length; i++) {
			if (heads[i] != null) {
				iterBucket = i;
				iterCurrent = heads[i];
				return;
			}
		}
	}

	/** True when all buckets have been exhausted. */
	public static final boolean isIterationDone() {
		return iterBucket < 0 || iterBucket >= heads.length || iterCurrent == null;
	}

	/** Move the iterator to the next actor, advancing to subsequent buckets as needed. */
	private static void advanceIteration() {
		// iterCurrent must be non-null here. When the current bucket ends, the loop looks for the
		// next non-empty bucket; if there is none, iterCurrent stays null and the walk is done.
		iterCurrent = iterCurrent.next;
		if (iterCurrent == null) {
			for (int i = ++iterBucket; i < heads.length; i++) {
				if (heads[i] != null) {
					iterBucket = i;
					iterCurrent = heads[i];
					return;
				}
			}
		}
	}

	/** Jump to the first actor in the next non-empty bucket after iterBucket. */
	public static void nextBucket() {
		// Skips the rest of the current bucket. The pre-increment moves past it even when
		// iterCurrent is null.
		iterCurrent = null;
		for (int i = ++iterBucket; i < heads.length; i++) {
			if (heads[i] != null) {
				iterBucket = i;
				iterCurrent = heads[i];
				return;
			}
		}
	}

	/**
	 * Return the next actor whose kind matches kindFilter, or all actors if kindFilter is -1.
	 * Advances the iterator past the returned actor.
	 */
	public static Actor nextMatching(int kindFilter) {
		if (iterBucket < 0 || iterCurrent == null) {
			return null;
		}
		while (iterCurrent != null) {
			Actor a = iterCurrent;
			if (kindFilter == -1 || iterCurrent.kind == kindFilter) {
				advanceIteration();
				return a;
			}
			advanceIteration();
		}
		return null;
	}

	/** Count all actors of the given type, excluding the one being edited. */
	public static int countOfType(int type) {
		int count = 0;
		for (int b = 0; b < 8; b++) {
			Actor a = heads[b];
			while (a != null) {
				if (a.type == type) {
					if (type == 2) {
						if (a.isSpecialResource() && a.isOnFreeTile()) {
							count++;
						}
					} else if (type == 4) {
						if (a.isSpecialTree() && a.isOnFreeTile()) {
							count++;
						}
					} else {
						count++;
					}
				}
				a = a.next;
			}
		}
		// Screen mode 3 is the mode where currentActor is being placed or edited; that actor is
		// already in a bucket, so it is taken off the total.
		if (GameScreen.screenMode == 3 && GameScreen.currentActor != null
				&& GameScreen.currentActor.type == type) {
			count--;
		}
		return count;
	}

	/** Count all actors of the given item kind, excluding the one being edited. */
	public static int countOfKind(int kind) {
		int count = 0;
		for (int b = 0; b < 8; b++) {
			Actor a = heads[b];
			while (a != null) {
				if (a.kind == kind) {
					count++;
				}
				a = a.next;
			}
		}
		if (GameScreen.screenMode == 3 && GameScreen.currentActor != null
				&& GameScreen.currentActor.kind == kind) {
			count--;
		}
		return count;
	}

	/** Get the head actor of a bucket. */
	public static Actor headOfBucket(int bucket) {
		return heads[bucket];
	}

	/**
	 * Factory: create an actor from raw params.
	 * 
	 * @param type    actor type ID
	 * @param params  array of short params with type-specific semantics
	 * @return the created actor
	 */
	public static Actor createFromTemplate(int type, short[] params) {
		short kind;
		switch (type) {
			case 1:
				kind = params[6];
				break;
			case 2:
				kind = params[6];
				break;
			case 4:
				kind = params[7];
				break;
			case 6:
				kind = params[6];
				break;
			case 7:
				kind = params[6];
				break;
			case 9:
				kind = 20001;
				break;
			case 10:
				kind = params[7];
				break;
			case 11:
				kind = params[6];
				break;
			case 203:
				kind = params[4];
				break;
			default:
				GameScreen.log(" template not found in cActor create( int template, short[] params) ");
				return null;
		}
		return spawn(type, kind, params);
	}

	/** Look up the actor type for a given kind ID, or -1 if unknown. */
	public static int typeForId(int kind) {
		if (kind >= 4000 && kind < 5000) {
			return 4; // tree
		}
		if (kind >= 3000 && kind < 4000) {
			return 2; // resource
		}
		if (kind >= 2000 && kind < 3000) {
			return 1; // building
		}
		if (kind >= 6000 && kind < 7000) {
			return 5;
		}
		if (kind >= 7000 && kind < 8000) {
			return 51;
		}
		return -1;
	}

	/** Allocate an actor and look up its type from kind. Returns null if unknown. */
	public static Actor createFromId(int kind) {
		int type = typeForId(kind);
		if (type >= 0) {
			return spawn(type, kind, null);
		}
		return null;
	}

	/** Spawn an actor of the given type/kind with no params. */
	public static Actor spawnEffect(int type, int kind) {
		return spawn(type, kind, null);
	}

	/** Allocate an actor, initialize it by type, and insert it into the correct bucket. */
	public static Actor spawn(int type, int kind, short[] params) {
		// Types 5 and 51 are built by TaskEvent.create and are not allocated from the free list or
		// bucketed here.
		if (type == 5 || type == 51) {
			return TaskEvent.create(type, kind);
		}

		Actor a = allocate();
		// Bucket 2 holds buildings, resources and any type without its own case below.
		int bucket = 2;
		switch (type) {
			case 1:
				a.initFromTemplate(kind, params);
				break;
			case 2:
				a.initBuildingAt(kind, params);
				break;
			case 4:
				bucket = 3;
				a.setupAnimParams(kind, params);
				break;
			case 6:
				bucket = 1;
				// For types 6 and 10 the stored type comes from params[0], not from the type
				// argument, and the position, sprite and frame are copied from params, which must
				// therefore be non-null.
				a.type = params[0];
				a.layer = 0;
				a.kind = params[6];
				a.sortKey = nextUid();
				a.posX = params[2];
				a.posY = params[3];
				a.animIndex = params[4];
				a.frame = params[5];
				break;
			case 7:
				bucket = 5;
				break;
			case 9:
				bucket = 1;
				break;
			case 10:
				bucket = 0;
				a.type = params[0];
				a.layer = 0;
				a.kind = params[7];
				a.posX = params[2];
				a.posY = params[3];
				a.sortKey = nextUid();
				a.animIndex = params[4];
				short frameIdx = params[6];
				a.frame = params[5];
				// Flag 32 makes hitTest return false, so these actors cannot be tapped.
				a.setFlag(32);
				// A negative params[6] leaves the actor with a static frame only; it gets no
				// animation and is not added to the draw list.
				if (frameIdx >= 0) {
					a.anim = new MediaEngine(GameScreen.sprites[a.animIndex], 0, 0);
					a.anim.play(frameIdx, -1);
					a.setSelected(true);
				}
				break;
			case 203:
				bucket = 7;
				a.type = 203;
				a.kind = kind;
				if (params != null) {
					a.posX = params[2];
					a.posY = params[3];
				}
				// Type 203 actors are untappable (32) and also carry flag 16.
				a.setFlag(32);
				a.setFlag(16);
				break;
			default:
				break;
		}
		addToBucket(a, bucket);
		return a;
	}

	/** Allocate a new Actor, recycling from the free list if available. */
	public static Actor allocate() {
		Actor a = null;
		if (freeCount > 0) {
			a = freeList[--freeCount];
			// Clearing the vacated slot keeps the pool from holding a second reference to an actor
			// that is now live.
			freeList[freeCount] = null;
		}
		if (a == null) {
			a = new Actor();
		}
		allocCount++;
		return a;
	}

	/** Recompute the screen position from the world position. */
	final void updateScreenPos() {
		screenX = GameScreen.toScreenX(posX);
		screenY = GameScreen.toScreenY(posY);
	}

	/** Move this actor to a new world position and update its depth sort key. */
	public final void setPosition(int x, int y) {
		if (posX != x || posY != y) {
			posX = x;
			posY = y;
			updateSortKey();
			setFlag(4);
		}
	}

	/** Set the tile grid position. */
	public final void setTile(int x, int y) {
		tileX = x;
		tileY = y;
	}

	/** Snap world position to the tile position. */
	public final void snapToTile() {
		setPosition(GameScreen.tileToWorldX(tileX, tileY), GameScreen.tileToWorldY(tileX, tileY));
	}

	/** Snap world position to the tile edge. */
	public final void snapToTileEdge() {
		setPosition(GameScreen.tileToWorldEdgeX(tileX, tileY), GameScreen.tileToWorldY(tileX, tileY));
	}

	/** Read world position into a 2-element array [x, y]. */
	public final void readPosition(int[] out) {
		out[0] = posX;
		out[1] = posY;
	}

	/** Read the tile-center position into a 2-element array [x, y]. */
	public final void readTileCenter(int[] out) {
		// A zero footprint is treated as one tile. mapInfo[4..5] is the step along the tileW axis
		// and mapInfo[6..7] the step along the tileH axis, so the centre is half of w steps plus h
		// steps. For a 2x2 actor that is exactly one step of each axis.
		int w = tileW > 0 ? tileW : 1;
		int h = tileH > 0 ? tileH : 1;
		out[0] = (GameScreen.mapInfo[4] * w + GameScreen.mapInfo[6] * h) >> 1;
		out[1] = (GameScreen.mapInfo[5] * w + GameScreen.mapInfo[7] * h) >> 1;
		out[0] += posX;
		out[1] += posY;
	}

	/** Read the right-corner tile position into a 2-element array [x, y]. */
	public final void readRightEdge(int[] out) {
		out[0] = posX;
		out[1] = posY;
		if (tileW > 0 && tileH > 0) {
			out[0] += GameScreen.mapInfo[6] * tileH;
			out[1] += GameScreen.mapInfo[7] * tileH;
		} else {
			out[0] += GameScreen.mapInfo[6];
			out[1] += GameScreen.mapInfo[7];
		}
	}

	/** Read the bottom-corner tile position into a 2-element array [x, y]. */
	public final void readBottomEdge(int[] out) {
		out[0] = posX;
		out[1] = posY;
		if (tileW > 0 && tileH > 0) {
			out[0] += GameScreen.mapInfo[4] * tileW;
			out[1] += GameScreen.mapInfo[5] * tileW;
		} else {
			out[0] += GameScreen.mapInfo[4];
			out[1] += GameScreen.mapInfo[5];
		}
	}

	/** Read the far corner (width+height) into a 2-element array [x, y]. */
	public final void readCorner(int[] out) {
		out[0] = posX;
		out[1] = posY;
		if (tileW > 0 && tileH > 0) {
			out[0] += GameScreen.mapInfo[4] * tileW + GameScreen.mapInfo[6] * tileH;
			out[1] += GameScreen.mapInfo[5] * tileW + GameScreen.mapInfo[7] * tileH;
		} else {
			out[0] += GameScreen.mapInfo[4] + GameScreen.mapInfo[6];
			out[1] += GameScreen.mapInfo[5] + GameScreen.mapInfo[7];
		}
	}

	/** Set a bit flag. */
	public final void setFlag(int flag) {
		flags |= flag;
	}

	/** Clear a bit flag. */
	public final void clearFlag(int flag) {
		flags &= ~flag;
	}

	/** Check if a bit flag is set. */
	public final boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	/** Toggle horizontal facing: swap width/height and update animation. */
	public final void toggleFacing() {
		int temp = tileW;
		tileW = tileH;
		tileH = temp;
		int dir = 0;
		if (hasFlag(8192)) {
			clearFlag(8192);
		} else {
			dir = 1;
			setFlag(8192);
		}
		if (isBuilding()) {
			if (anim != null) {
				anim.play(dir != 0 ? 1 : 0, -1);
				updateLabel();

				setAnimPosition(dir);

				setupVisual(dir);

				int levelCount = GameSession.getLevel(kind);
				for (int i = 0; i < 4 && i < levelCount && subAnims[i] != null; i++) {
					updateSlotVisual(i);
				}
			}
		} else if (isResource()) {
			if (anim != null) {
				anim.play(dir != 0 ? 1 : 0, -1);
			}
		} else if (isTree()) {
			if (!isHiddenKind(kind)) {
				if (anim != null) {
					anim.play(dir != 0 ? 1 : 0, -1);
				} else {
					frame = dir != 0 ? 2 : 1;
				}
			}
		}
		dirty = true;
	}

	/** Unregister from targeting system if active. */
	public final void unregister() {
		if (hasFlag(1)) {
			clearFlag(1);
			GameScreen.unregisterTarget(this);
		}
	}

	/** Remove this actor from the scene and return it to the free list for reuse. */
	public final void recycle() {
		unregister();
		if (hasFlag(8)) {
			clearFlag(8);
			GameScreen.removeFromDrawList(this);
		}
		unlink();
		Actor self = this;
		if (!isType5() && !isLarge()) {
			int maxFree = 30;
			Actor actor = self;
			if (actor != null && freeCount < maxFree) {
				actor.next = null;
				actor.prev = null;
				actor.bucket = -1;
				actor.type = 0;
				actor.kind = 0;
				actor.posX = 0;
				actor.posY = 0;
				actor.tileY = 0;
				actor.tileX = 0;
				actor.tileW = 0;
				actor.tileH = 0;
				actor.sortKey = 0;
				actor.screenX = 0;
				actor.screenY = 0;
				actor.flags = 0;
				actor.state = 0;

				actor.layer = 0;

				actor.variant = 0;
				actor.stats = null;
				// Animation engines are reset before their references are dropped.
				if (actor.anim != null) {
					actor.anim.reset();
				}
				actor.anim = null;
				if (actor.subAnims != null) {
					for (int i = 0; i < actor.subAnims.length; i++) {
						if (actor.subAnims[i] != null) {
							actor.subAnims[i].reset();
						}
					}
				}
				actor.subAnims = null;
				actor.animIndex = 0;
				actor.frame = 0;

				actor.stateTime = 0L;
				actor.labelOffset = null;
				int idx = freeCount;
				freeCount++;
				freeList[idx] = actor;
			}
		}
	}

	/** Recalculate depth sort key from world position and tile dimensions. */
	final void updateSortKey() {
		if (tileH != tileW) {
			if (tileW % tileH == 0) {
				sortKey = (posY << 10) + posX - (tileH * GameScreen.mapInfo[9] / 2 << 10)
						+ (tileW * GameScreen.mapInfo[8] << 1);
			} else if (tileH % tileW == 0) {
				sortKey = (posY << 10) + posX + (GameScreen.mapInfo[9] / 2 << 10)
						+ tileW * GameScreen.mapInfo[8] + 1;
			} else {
				sortKey = (posY << 10) + posX;
			}
		} else {
			sortKey = (posY << 10) + posX;
			if (isLarge() || isType5()) {
				sortKey += (GameScreen.mapInfo[9] / 2 << 10) + GameScreen.mapInfo[8] / 2;
			}
		}
	}

	/** Write this actor into a save buffer; returns the record size. */
	public final int save(byte[] data, int offset) {
		boolean editing = false;
		// While an actor is being moved under edit option 7 in screen mode 3, its tentative edit
		// tile is saved instead of its current tile.
		if (GameScreen.currentActor == this && GameScreen.isEditOption(7) && GameScreen.screenMode == 3) {
			editing = true;
		}
		int size = 0;
		int pos = GameBase.writeInt(data, GameBase.writeInt(data, offset, type), kind);
		if (editing) {
			pos = GameBase.writeInt(data, GameBase.writeInt(data, pos, GameScreen.editTileX), GameScreen.editTileY);
		} else {
			pos = GameBase.writeInt(data, GameBase.writeInt(data, pos, tileX), tileY);
		}
		pos = GameBase.writeInt(data, pos, state);
		pos = GameBase.writeInt(data, pos, flags);
		switch (type) {
			case 1:
				size = 32;
				GameBase.writeLong(data, pos, stateTime);
				break;
			case 2:
				size = 32;
				GameBase.writeLong(data, pos, stateTime);
				break;
			case 4:
				size = 24;
				break;
			default:
				break;
		}
		return size;
	}

	/** Read this actor from a save buffer; returns the record size. */
	public final int load(byte[] data, int offset) {
		type = GameBase.readInt(data, offset);
		kind = GameBase.readInt(data, offset + 4);
		tileX = GameBase.readInt(data, offset + 8);
		tileY = GameBase.readInt(data, offset + 12);
		int savedState = GameBase.readInt(data, offset + 16);
		int savedFlags = GameBase.readInt(data, offset + 20);
		int bucket = 2;
		int size;
		switch (type) {
			case 1: {
				long savedTime = GameBase.readLong(data, offset + 24);
				size = 32;
				// initFromTemplate resets state to 0 and creates stats and subAnims, which
				// setupVisualLevel needs. The saved state and time are therefore written back only
				// after both calls.
				initFromTemplate(kind, null);
				setupVisualLevel();
				state = savedState;
				stateTime = savedTime;
				snapToTile();
				if ((savedFlags & 0x40) != 0) {
					setFlag(64);
				}
				if ((savedFlags & 0x1000) != 0) {
					setFlag(4096);
				}
				if ((savedFlags & 0x2000) != 0) {
					toggleFacing();
				}
				updateSortKey();
				break;
			}
			case 2: {
				long savedTime = GameBase.readLong(data, offset + 24);
				size = 32;
				initBuildingAt(kind, null);
				state = savedState;
				stateTime = savedTime;
				snapToTile();
				if ((savedFlags & 0x40) != 0) {
					setFlag(64);
				}
				if ((savedFlags & 0x1000) != 0) {
					setFlag(4096);
				}
				if ((savedFlags & 0x2000) != 0) {
					toggleFacing();
				}
				updateSortKey();
				break;
			}
			case 4:
				bucket = 3;
				size = 24;
				setupAnimParams(kind, null);
				snapToTile();
				if ((savedFlags & 0x2000) != 0) {
					toggleFacing();
				}
				updateSortKey();
				break;
			// Unknown types still reach updatePhysics, but getPhysicsMask returns 0 for them, so
			// no tiles are marked; they are linked into bucket 2.
			default:
				size = 24;
				GameScreen.log("Not know template in  rms_exec_loadVillageObj() ");
				break;
		}
		updatePhysics();
		addToBucket(this, bucket);
		return size;
	}

	/** Add this actor to (or remove it from) the draw list. */
	public final void setSelected(boolean on) {
		if (on) {
			if (!hasFlag(8)) {
				setFlag(8);
				GameScreen.addToDrawList(this);
			}
		} else if (hasFlag(8)) {
			clearFlag(8);
			GameScreen.removeFromDrawList(this);
		}
	}

	public final int getKind() {
		return kind;
	}

	public final int getLayer() {
		return layer;
	}

	/** Put the actor into state 1; the argument is ignored. */
	public final void markStarted(int value) {
		state = 1;
	}

	/** True if the actor's tile has no mask bit 1 set. */
	public final boolean isOnFreeTile() {
		return !GameScreen.hasTileMask(tileX, tileY, 1);
	}

	public final boolean hitTest(int x, int y) {
		return hitTest(x, y, true);
	}

	/** Test whether a world point hits this actor's sprite (or its indicator). */
	public final boolean hitTest(int x, int y, boolean checkIndicator) {
		if (hasFlag(32)) {
			return false;
		}
		if (checkIndicator && hasFlag(64) && isIndicatorTouched()) {
			return true;
		}
		if (hasFlag(2048)) {
			return false;
		}
		boolean hit = false;
		int transform = 0;
		TileMap sheet = GameScreen.sprites[animIndex];
		int frameId = frame;
		int offX = 0;
		int offY = 0;
		boolean animated = anim != null && anim.trackIndex >= 0;
		// Pickups and snow are tested against their static frame even when an animation is
		// attached.
		if (isMoving() || isType11()) {
			animated = false;
		}
		if (animated) {
			sheet = anim.sequence;
			frameId = anim.getFrameId();
			transform = anim.sequence.getTransform(anim.trackIndex, anim.frameIndex, anim.transform);
			offX = sheet.getCellTagX(anim.trackIndex, anim.frameIndex);
			offY = sheet.getCellTagY(anim.trackIndex, anim.frameIndex);
		}
		if (frameId >= 0) {
			if (hasFlag(1024)) {
				// Test each hit rectangle of the frame
				int rectCount = sheet.getRectCount(frameId);
				for (int i = 0; i < rectCount; i++) {
					sheet.getRectAt(scratch, frameId, i, posX + offX, posY + offY, transform);
					if (GameScreen.isInsideRect(x, y, scratch)) {
						hit = true;
						break;
					}
				}
			} else {
				GameScreen.sprites[animIndex].getBounds(hitBounds, frameId, posX + offX, posY + offY, transform);
				hit = hitBounds != null && GameScreen.isInsideRect(x, y, hitBounds);
			}
		}
		if (!hit && isBuilding()) {
			hit = false;
		}
		return hit;
	}

	/** Read the world bounds of the current frame; false if there is none. */
	public final boolean readBounds(int[] out) {
		if (hasFlag(2048)) {
			return false;
		}
		boolean found = false;
		if (anim != null && type != 11) {
			if (anim.trackIndex >= 0) {
				anim.sequence.getFrameBounds(out, anim.trackIndex, anim.frameIndex, posX, posY, anim.transform);
				found = true;
			}
		} else {
			TileMap sheet;
			if (frame >= 0 && (sheet = GameScreen.sprites[animIndex]) != null) {
				sheet.getBounds(out, frame, posX, posY, 0);
				found = true;
			}
		}
		return found;
	}

	/** Read the bounds of an animation's current track at the origin. */
	public static boolean readAnimBounds(int[] out, MediaEngine engine) {
		if (engine.trackIndex >= 0) {
			engine.sequence.getAnimBounds(out, engine.trackIndex, 0, 0, 0, engine.transform);
			return true;
		}
		return false;
	}

	public final boolean hasStaticFrame() {
		return type == 4 && frame >= 0 || type == 6;
	}

	public final void markPressed() {
		setFlag(256);
	}

	public final void select() {
		GameSession.onActorTapped(this);
	}

	public final boolean isHighlighted() {
		return hasFlag(128);
	}

	/** Per-frame update, dispatched by type. */
	void tick() {
		switch (type) {
			case 1: {
				updateTimer(GameBase.frameTime);
				boolean busy = false;
				int jobIndex;
				// Keeps the slot display in step with the job: job states 2, 3 and 4 map to
				// display statuses 0, 1 and 2. A status is set only when it differs, so the slot
				// animations are not restarted every frame.
				if (isWorking() && (jobIndex = GameSession.getJobIndex(kind)) >= 0) {
					int jobState;
					// Keep the slot display in step with the job state
					if ((jobState = GameSession.getJobState(jobIndex)) == 2 && stats[4] != 0) {
						setTimerOn(0);
					} else if (jobState == 3 && stats[4] != 1) {
						setTimerOn(1);
					} else if (jobState == 4 && stats[4] != 2) {
						setTimerOn(2);
					}
					// Statuses 1 and 2 show the indicator and mark the building busy, which blocks
					// the normal tap handling below. A tap on status 1 clears the job, shows an
					// effect at the tile centre, focuses the camera and switches to game state 15;
					// a tap on status 2 switches to game state 6.
					switch (stats[4]) {
						case 1:
							setFlag(64);
							busy = true;
							if (hasFlag(512)) {
								GameScreen.playSound(66);
								GameScreen.cursorPanel = this;
								resetPlayerSlot();
								GameScreen.cursorPanel.readTileCenter(GameScreen.counters);
								GameScreen.showEffect(150, GameScreen.counters[0], GameScreen.counters[1]);
								GameScreen.focusActor(GameScreen.cursorPanel);
								GameScreen.setGameState(15);
							}
							break;
						case 2:
							setFlag(64);
							busy = true;
							if (hasFlag(512)) {
								GameScreen.playSound(83);
								GameScreen.setGameState(6);
							}
							break;
						default:
							break;
					}
				}
				// Building FSM
				switch (state) {
					case 1: {
						// On every frame a menu is open, stateTime is set to the current time.
						// Elapsed time is therefore zero when the menu closes, and the full
						// duration has to pass again.
						if (GameScreen.isInMenu()) {
							stateTime = GameScreen.getGameTime();
						}
						long constructionTime = getDuration();
						if (GameScreen.getGameTime() - stateTime >= constructionTime) {
							stateTime = 0L;
							state = 2;
						}
						// A tap while producing, with no upgrade animation and no busy job, plays
						// a kind-specific sound and opens the actor menu. If the idle counter is
						// above 6000, it also plays a slot animation.
						if (hasFlag(512) && !isCollecting() && !busy) {
							int soundId = -1;
							int itemIdx;
							// Item-table rows map to sound IDs; rows that are not listed play no
							// sound.
							if ((itemIdx = GameScreen.getItemIndex(kind)) >= 0) {
								switch (itemIdx) {
									case 0:
									case 10:
									case 15:
									case 18:
									case 36:
									case 62:
										soundId = 31;
										break;
									case 1:
									case 14:
									case 16:
									case 39:
									case 52:
									case 60:
										soundId = 16;
										break;
									case 2:
									case 47:
									case 50:
										soundId = 18;
										break;
									case 3:
									case 37:
									case 56:
										soundId = 26;
										break;
									case 4:
									case 22:
									case 35:
									case 42:
									case 61:
										soundId = 20;
										break;
									case 5:
									case 12:
									case 30:
									case 41:
									case 43:
									case 63:
									case 64:
										soundId = 15;
										break;
									case 6:
									case 17:
									case 26:
									case 29:
									case 31:
									case 34:
									case 51:
									case 54:
									case 66:
										soundId = 19;
										break;
									case 7:
									case 27:
									case 69:
										soundId = 34;
										break;
									case 8:
										soundId = 18;
										break;
									case 9:
									case 20:
										soundId = 22;
										break;
									case 11:
									case 21:
									case 40:
										soundId = 13;
										break;
									case 13:
									case 38:
									case 46:
									case 57:
										soundId = 12;
										break;
									case 19:
										soundId = 28;
										break;
									case 23:
										soundId = 25;
										break;
									case 24:
									case 49:
									case 59:
										soundId = 27;
										break;
									case 25:
									case 28:
										soundId = 29;
										break;
									case 32:
									case 44:
										soundId = 21;
										break;
									case 33:
										soundId = 24;
										break;
									case 45:
									case 75:
										soundId = 14;
										break;
									case 48:
									case 58:
									case 74:
										soundId = 17;
										break;
									case 53:
										soundId = 30;
										break;
									case 55:
										soundId = 32;
										break;
									case 65:
									case 67:
									case 68:
									case 70:
									case 71:
										soundId = 13;
										break;
									case 72:
										soundId = 23;
										break;
									case 73:
										soundId = 33;
										break;
									default:
										break;
								}
							}
							if (soundId != -1) {
								GameScreen.playSoundEffect(soundId, 1);
							}
							GameScreen.openActorMenu(this);
							if (stats[21] > 6000 && !isCollecting() && !isFinished()) {
								triggerSlot();
							}
						}
						break;
					}
					case 2:
						if (hasFlag(4096)) {
							// Frame time accumulates until it reaches 1000 ms; with 50 ms frames
							// the payout happens on the 20th frame.
							if (stateTime < 1000L) {
								stateTime += GameBase.frameTime;
							}
							if (stateTime >= 1000L) {
								stateTime = 0L;
								clearFlag(4096);
								state = 3;
								// coinSoundPending stops spawnEffectEx from playing its own sound,
								// so coin sound 77 plays exactly once below, after a possible item
								// drop.
								int reward = computeReward();
								readTileCenter(scratchPos);
								GameScreen.coinSoundPending = true;
								spawnEffectEx(15001, reward, scratchPos[0], scratchPos[1]);
								int szx;
								// Chance of an extra item drop
								if ((!GameScreen.dropsDisabled || GameScreen.alwaysDrop)
										&& (szx = GameScreen.getItemIndex(kind)) >= 0) {
									int chance = 0;
									int itemIdx = 0;
									if (!GameScreen.dropsDisabled) {
										// Column 19 holds the drop chance in percent and column 20
										// the item; a negative item disables the drop. alwaysDrop
										// forces 100 percent and item 1. For example, a chance of
										// 30 drops when the roll from random(0, 100) is under 30.
										chance = GameScreen.buildingTable[szx][19];
										itemIdx = GameScreen.buildingTable[szx][20];
									}
									if (GameScreen.alwaysDrop) {
										chance = 100;
										itemIdx = 1;
									}
									if (itemIdx >= 0 && GameBase.random(0, 100) < chance) {
										GameScreen.playSound(88);
										spawnEffectEx(15002, itemIdx, scratchPos[0], scratchPos[1]);
									}
								}
								if (GameScreen.coinSoundPending) {
									GameScreen.playSound(77);
									GameScreen.coinSoundPending = false;
								}
								GameScreen.checkFinishTarget(3, kind);
							}
							break;
						}
						// While ready and no upgrade is playing, the indicator is shown. A tap
						// starts the progress bar and hides the indicator, except while a job
						// keeps the building busy.
						if (!isCollecting()) {
							setFlag(64);
							if (hasFlag(512) && !busy) {
								stateTime = 0L;
								setFlag(4096);
								clearFlag(64);
								GameScreen.playSound(68);
							}
						}
						break;
					case 3:
						if (hasFlag(4096)) {
							if (stateTime < 1000L) {
								stateTime += GameBase.frameTime;
							}
							if (stateTime >= 1000L) {
								stateTime = 0L;
								clearFlag(4096);
								int szx = getHarvestCount();
								readTileCenter(scratchPos);
								spawnEffectEx(15003, szx, scratchPos[0], scratchPos[1]);
								GameScreen.checkFinishTarget(4, kind);
								startTimer();
							}
							break;
						}
						// Same tap handling as the ready state, but it leads to the harvest payout
						// and a restart of production via startTimer.
						if (!isCollecting() && !busy) {
							setFlag(64);
							if (hasFlag(512)) {
								stateTime = 0L;
								setFlag(4096);
								clearFlag(64);
								GameScreen.playSound(69);
							}
						}
						break;
					default:
						break;
				}

				// Return finished slot animations to their idle tracks
				int levelCount = GameSession.getLevel(kind);
				for (int i = 0; i < 4 && i < levelCount && subAnims[i] != null; i++) {
					if (i < 2) {
						if (subAnims[i].trackIndex == 3 && subAnims[i].isFinished()) {
							subAnims[i].play(2, -1);
						}
					} else if (subAnims[i].trackIndex == 1 && subAnims[i].isFinished()) {
						subAnims[i].play(0, -1);
					}
				}
				// stats[21] is an idle counter in ms; it grows until it passes 31000, where the
				// idle roll below takes over.
				if (stats[21] <= 31000) {
					stats[21] += GameBase.frameTime;
				}
				// Upgrade sequence. stats[2] names the slot being built and is clamped to 0..3.
				// stats[7] counts down the delay set by setTimerStage, for example 600 ms. Once
				// the delay has run out, the first pass starts the slot's build animation and the
				// progress animation in subAnims[4]; when that progress animation finishes, the
				// upgrade is completed and reported.
				if (isCollecting() && isFinished()) {
					stats[21] = 0;
					int slot = stats[2];
					if (slot < 0) {
						slot = 0;
					}
					if (slot >= 4) {
						slot = 3;
					}
					int wT = stats[7];
					if (wT > 0) {
						setTimerFlag(wT - GameBase.frameTime);
					} else if (subAnims[4] != null && subAnims[4].trackIndex >= 0) {
						if (subAnims[4].isFinished()) {
							// During the tutorial, finishing an upgrade advances step 7 outright,
							// or step 5 once the first tutorial kind exists and has a level.
							if (GameScreen.isInMenu()) {
								int target = GameScreen.tutorialKinds[0][0];
								if (GameScreen.isTutorialStep(7)) {
									GameScreen.advanceStep();
								} else if (GameScreen.isTutorialStep(5) && countOfKind(target) > 0
										&& GameSession.getLevel(target) > 0) {
									GameScreen.advanceStep();
								}
							}
							subAnims[4].play(-1, 1);
							setFinishedFlag(false);
							setCollectingFlag(false);
							int newLevelCount;
							// Reaching level 2 reports target 1 and level 3 reports target 17.
							// Level 4 reports targets 17 and 6, runs the completion callback and
							// switches to game state 8.
							if ((newLevelCount = GameSession.getLevel(kind)) == 2) {
								GameScreen.checkFinishTarget(1, kind);
							} else if (newLevelCount == 3) {
								GameScreen.checkFinishTarget(17, kind);
							} else if (newLevelCount == 4) {
								GameScreen.checkFinishTarget(17, kind);
								GameScreen.checkFinishTarget(6, kind);
								GameSession.onBuildingComplete(this);
								GameScreen.setGameState(8);
								GameScreen.refreshPanel(8);
								GameScreen.refreshPanel(16);
							}
						}
					} else {
						// Slots 2 and 3 play track 1 and slots 0 and 1 play track 3. An odd slot
						// also animates the slot before it, so the pairs 0/1 and 2/3 move
						// together; for example, slot 3 plays track 1 on slots 3 and 2.
						int ids = slot >= 2 ? 1 : 3;
						subAnims[slot].play(ids, 1);
						if (slot % 2 > 0) {
							subAnims[slot - 1].play(ids, 1);
						}
						setSlotTexture(slot);
						if (slot == 0) {
							GameScreen.playSound(63);
						}
					}
				}
				// Past 31000 ms idle, there is a 20 percent chance per frame of an idle slot
				// animation. triggerSlot then resets the counter to under 2000, and the break
				// leaves the type switch. Otherwise the counter drops to 6000, so the next roll
				// comes about 25 s later.
				if (stats[21] >= 31000) {
					if (GameBase.random(0, 100) < 20) {
						triggerSlot();
						break;
					}
					stats[21] = 6000;
				}
				break;
			}
			case 2:
				updateFun();
				break;
			case 4:
				updateTimer(GameBase.frameTime);
				break;
			case 7:
				updateFlyState();
				break;
			case 10:
				if (anim != null) {
					anim.advance(GameBase.frameTime);
				}
				break;
			case 11:
				tickSnowman();
				break;
			case 600:
				tickWander();
				break;
			case 10000:
				tickTimer();
				break;
			default:
				break;
		}
		clearFlag(512);
		clearFlag(256);
	}

	/** Advance the main and slot animations by the given step. */
	final void updateTimer(int t) {
		if (anim != null && anim.trackIndex >= 0) {
			anim.advance(t);
		}
		if (subAnims != null) {
			for (int i = 0; i < subAnims.length; i++) {
				if (subAnims[i] != null && subAnims[i].trackIndex >= 0) {
					subAnims[i].advance(t);
				}
			}
		}
	}

	/**
	 * Render dispatch, called every frame for each drawn actor.
	 * 
	 * @param ed draw in world coordinates without animation state (true) or animated on screen (false)
	 */
	public void render(boolean ed) {
		switch (type) {
			case 1: {
				updateFlagsTimer();
				boolean flagged = hasFlag(128);
				if (flagged) {
					GameBase.beginTint(12);
					GameBase.tintParams[12][1] = 187;
				}
				if (ed) {
					drawSelf(true);
				} else {
					updateScreenPos();

					// Draw main animation
					anim.offsetX = screenX;
					anim.offsetY = screenY;
					anim.render();

					// Draw slot sub-anims and the progress anim
					if (subAnims != null && !hasFlag(16384)) {
						for (int i = 0; i < subAnims.length; i++) {
							GameSession.getLevel(kind);
							if (subAnims[i] != null && subAnims[i].trackIndex >= 0) {
								if (i >= 0 && i <= 3) {
									GameScreen.setCursor(readSlotX(i), readSlotY(i));
									int drawX = screenX + GameScreen.cursorOffsetX;
									int drawY = screenY + GameScreen.cursorOffsetY;
									subAnims[i].offsetX = drawX;
									subAnims[i].offsetY = drawY;
									subAnims[i].render();
								} else if (i == 4) {
									if (isCollecting()) {
										if (isFinished()) {
											int slot = stats[2];
											if (slot == 1) {
												// For slot 1 the progress animation is centred
												// between slots 0 and 1; for example, slot x values
												// of -20 and 20 place it at 0.
												GameScreen.setCursor(
														(readSlotX(0) + readSlotX(1)) >> 1,
														(readSlotY(0) + readSlotY(1)) >> 1);
											} else {
												GameScreen.setCursor(readSlotX(slot), readSlotY(slot));
											}
											int slotX = screenX + GameScreen.cursorOffsetX;
											int slotY = screenY + GameScreen.cursorOffsetY;
											subAnims[i].offsetX = slotX;
											subAnims[i].offsetY = slotY;
											subAnims[i].render();
										}
									} else if (isWorking()) {
										int slot = stats[2];
										GameScreen.setCursor(readSlotX(slot), readSlotY(slot));
										int slotX = screenX + GameScreen.cursorOffsetX;
										int slotY = screenY + GameScreen.cursorOffsetY;
										subAnims[i].offsetX = slotX;
										subAnims[i].offsetY = slotY;
										subAnims[i].render();
									}
								}
							}
						}
					}
				}
				if (flagged) {
					GameBase.endTint(12);
				}
				return;
			}
			case 2:
				updateFlagsTimer();
				drawSelf(ed);
				return;
			case 4:
				if (isHiddenKind(kind)) {
					drawSelf(ed);
					updateFlagsTimer();
					return;
				}
				updateFlagsTimer();
				drawSelf(ed);
				return;
			case 6:
				drawSelf(ed);
				return;
			case 7:
				// A pickup in flight (state 3) draws its frame directly, a fading pickup (state 4)
				// draws nothing itself, and the others use drawSelf.
				switch (state) {
					case 3:
						updateScreenPos();
						GameScreen.sprites[animIndex].drawCell(GameBase.graphics, frame, screenX, screenY, 0);
						break;
					case 4:
						break;
					default:
						drawSelf(ed);
						break;
				}
				// From the resting state onward, every trail particle owned by this pickup is
				// drawn from sheet 145.
				if (state == 2 || state == 3 || state == 4) {
					if (tracked == null || this == null) {
						return;
					}
					for (int i = 0; i < tracked.length; i++) {
						if (tracked[i] == this && trackedData[i] != null) {
							int drawX = trackedData[i][0];
							int drawY = trackedData[i][1];
							// Particles stored in world coordinates (flag 1) are converted to
							// screen space; flight particles are already stored in screen space.
							if (trackedData[i][2] == 1) {
								drawX = GameScreen.toScreenX(drawX);
								drawY = GameScreen.toScreenY(drawY);
							}
							// Because trackedData[i][5] is duration*256/speed, the ratio equals
							// remaining*speed/duration and falls from the speed value to 0 over
							// the particle's life. For example, a duration of 1200, a speed of 8
							// and 600 ms remaining give 4.
							int subFrame = GameSession.getProgressFrame(
									(trackedData[i][4] << 8) / trackedData[i][5], trackedData[i][3]);
							GameScreen.sprites[145].drawCellBlended(GameBase.graphics, trackedData[i][3],
									subFrame, drawX, drawY, 0);
						}
					}
				}
				return;
			case 9:
				return;
			case 10:
				drawSelf(ed);
				return;
			// States 0 to 2 show frames 0 to 2. State 3 is the melting phase, where only the
			// animation plays until tickSnowman recycles the actor.
			case 11: {
				updateScreenPos();
				int snowFrame;
				switch (state) {
					case 0:
						snowFrame = 0;
						break;
					case 1:
						snowFrame = 1;
						break;
					case 2:
						snowFrame = 2;
						break;
					case 3:
						snowFrame = -1;
						break;
					default:
						snowFrame = -1;
						GameScreen.log("ERROR!!! Snow_GetFrame m_state invalid :" + state);
						break;
				}
				frame = snowFrame;
				if (state != 3) {
					GameScreen.sprites[animIndex].drawCell(GameBase.graphics, frame, screenX, screenY, 0);
				}
				if (anim != null) {
					anim.render();
				}
				return;
			}
			case 600:
				if (GameScreen.showWanderers && frame >= 0) {
					updateScreenPos();
					GameScreen.sprites[animIndex].drawCell(GameBase.graphics, frame, screenX, screenY, 0);
				}
				return;
			// labelOffset must be filled before this runs, because initAt does not set it. In
			// ready state 1 the collect icon is drawn at the indicator point, and the tutorial
			// pointer follows that point during task 6.
			case 10000: {
				updateScreenPos();
				GameBase.beginTint(18);
				GameBase.tintParams[18][1] = 40;
				if (anim != null) {
					anim.render();
				}
				GameScreen.setCursor(labelOffset[0], labelOffset[1]);
				int slotX1 = screenX + GameScreen.cursorOffsetX;
				int slotY1 = screenY + GameScreen.cursorOffsetY;
				if (GameScreen.getCurrentTaskIndex() == 1 && GameScreen.isTaskActive(6)) {
					GameScreen.tutorialPointerX = slotX1;
					GameScreen.tutorialPointerY = slotY1;
				}
				GameBase.endTint(18);
				if (state == 1) {
					GameScreen.configureSprite(5, 10, 5, 9);
					GameScreen.configureSprite(5, 10, 7, 36);
					GameScreen.drawSprite(GameBase.graphics, 5, 9, false, false, slotX1, slotY1);
					GameScreen.drawSpriteAt(GameBase.graphics, 5, 10, false, slotX1, slotY1);
				}
				break;
			}
			default:
				break;
		}
	}

	/** Position and draw an animation if it has an active track. */
	static void setAnimPos(MediaEngine anim, int x, int y) {
		if (anim != null && anim.trackIndex >= 0) {
			anim.offsetX = x;
			anim.offsetY = y;
			anim.render();
		}
	}

	/**
	 * With ed set, the sprite is drawn at the world position with the palette temporarily switched
	 * to variant and then restored. Animated buildings and resources without a static frame draw
	 * the first frame of their current track, mirrored when flag 8192 is set. Without ed, the
	 * animation is preferred over the static frame and drawn at the screen position.
	 */
	private void drawSelf(boolean ed) {
		if (ed) {
			if (frame >= 0) {
				TileMap sm;
				if ((sm = GameScreen.sprites[animIndex]) != null) {
					int palette = sm.getPalette();
					sm.setPalette(variant);
					MediaEngine.drawSprites(sm, frame, posX, posY, 0);
					sm.setPalette(palette);
				}
				return;
			}
			if (type == 2 || type == 1) {
				TileMap sm = GameScreen.sprites[animIndex];
				int trackId = anim.trackIndex;
				int tagX = sm.getCellTagX(trackId, 0);
				int tagY = sm.getCellTagY(trackId, 0);
				int frameId = sm.getAnimFrame(trackId, 0);
				boolean flipX = hasFlag(8192);
				MediaEngine.drawSprites(sm, frameId, posX + tagX, posY + tagY, flipX ? 1 : 0);
				return;
			}
		} else {
			updateScreenPos();
			if (anim != null) {
				setAnimPos(anim, screenX, screenY);
				return;
			}
			if (frame >= 0) {
				TileMap sm = GameScreen.sprites[animIndex];
				int palette = sm.getPalette();
				sm.setPalette(variant);
				sm.drawCell(GameBase.graphics, frame, screenX, screenY, 0);
				sm.setPalette(palette);
			}
		}
	}

	/** Drop flag 524288 once the screen mode is no longer 3. */
	private void updateFlagsTimer() {
		if (hasFlag(524288) && GameScreen.screenMode != 3) {
			clearFlag(524288);
		}
	}

	/** Draw the progress bar or the status indicator above the actor. */
	public final void drawIndicator() {
		if (hasFlag(4096)) {
			updateScreenPos();
			GameScreen.setCursor(labelOffset[0], labelOffset[1]);
			int x = screenX + GameScreen.cursorOffsetX;
			int y = screenY + GameScreen.cursorOffsetY;
			long elapsed;
			int percent;
			if ((elapsed = stateTime) >= 1000L) {
				percent = 100;
			} else if (elapsed > 2147483647L) {
				percent = (int) (elapsed / 10L);
			} else {
				percent = (int) (elapsed * 100L / 1000L);
			}
			GameSession.drawProgressBar(6, 0, 1, x, y, percent);
			return;
		}
		// Icon selection: 0 is the default, 1 ready to harvest, 2 and 3 job statuses 1 and 2, 5
		// the special resource and 7 an event. In screen mode 18 only icons 0 and 1 are drawn.
		if (hasFlag(64)) {
			int icon = 0;
			if (isBuilding()) {
				if (state == 3) {
					icon = 1;
				}
				if (isWorking()) {
					if (stats[4] == 1) {
						icon = 2;
					} else if (stats[4] == 2) {
						icon = 3;
					}
				}
			} else if (isSpecial21()) {
				icon = 5;
			} else if (hasFlag(65536)) {
				icon = 7;
			}
			if (GameScreen.screenMode != 18 || icon == 0 || icon == 1) {
				updateScreenPos();
				GameScreen.setCursor(labelOffset[0], labelOffset[1]);
				int x = screenX + GameScreen.cursorOffsetX;
				int y = screenY + GameScreen.cursorOffsetY;
				int background = -1;
				int symbol = -1;
				// Each icon maps to a background frame and a symbol frame in sheet 5; -1 means
				// that part is skipped. An event icon is drawn only while its event state is 0;
				// otherwise the method returns without drawing.
				switch (icon) {
					case 0:
						background = 0;
						symbol = 1;
						break;
					case 1:
						background = 0;
						symbol = 2;
						break;
					case 2:
						background = 0;
						symbol = 6;
						break;
					case 3:
						background = 7;
						symbol = -1;
						break;
					case 5:
						background = 3;
						symbol = 4;
						break;
					case 6:
						symbol = 5;
						break;
					case 7: {
						int eventId = -1;
						if (isType5() || isLarge()) {
							eventId = ((TaskEvent) this).eventId;
						}
						if (eventId != -1 && GameScreen.getEventState(eventId) == 0) {
							background = 9;
							symbol = 10;
							break;
						}
						return;
					}
					default:
						break;
				}
				if (background >= 0) {
					GameScreen.drawSprite(GameBase.graphics, 5, background, false, false, x, y);
				}
				if (symbol >= 0) {
					if (symbol == 10) {
						int eventId = -1;
						if (isType5() || isLarge()) {
							eventId = ((TaskEvent) this).eventId;
						}
						if (eventId == -1) {
							return;
						}
						GameScreen.drawEventIcon(5, 10, 10, x, y, eventId, -1);
					} else if (symbol == 5) {
						GameScreen.drawSprite(GameBase.graphics, 5, symbol, false, false, x, y);
					} else {
						GameScreen.drawSpriteAt(GameBase.graphics, 5, symbol, false, x, y);
					}
				}
				// During tutorial step 10, a pointer is placed above the indicator of the tutorial
				// event actor, raised by the height of sprite frame 9.
				if (GameScreen.isTutorialStep(10) && kind == GameScreen.tutorialEventKinds[0][0]) {
					GameScreen.getSpriteBounds(GameScreen.spriteBounds, 5, 9);
					GameScreen.drawPointer(x, y - (GameScreen.spriteBounds[3] - GameScreen.spriteBounds[1]), 1);
				}
			}
		}
	}

	/** Recompute the indicator offset from the current frame bounds. */
	public final void updateLabel() {
		if (labelOffset == null) {
			labelOffset = new int[2];
		}
		int frameId = frame;
		int transform = 0;
		int offX = 0;
		int offY = 0;
		TileMap sheet = GameScreen.sprites[animIndex];
		if (anim != null) {
			// Bounds come from the first frame of the current track, so the anchor stays fixed
			// while the animation plays.
			frameId = (sheet = anim.sequence).getAnimFrame(anim.trackIndex, 0);
			transform = anim.sequence.getTransform(anim.trackIndex, anim.frameIndex, anim.transform);
			offX = sheet.getCellTagX(anim.trackIndex, 0);
			offY = sheet.getCellTagY(anim.trackIndex, 0);
		}
		if (frameId >= 0) {
			sheet.getBounds(scratch, frameId, offX, offY, transform);
			labelOffset[0] = scratch[0] + scratch[2] >> 1;
			if (isLarge()) {
				labelOffset[0] = 0;
			}
			labelOffset[1] = scratch[1];
			if (scratch[3] - scratch[1] < 50) {
				labelOffset[1] -= 15;
			}
		}
		// Buildings keep the indicator above their highest slot. The limit is the highest slot y
		// plus the top of frame 2 of the slot sheet, minus 10, and never above -130. For example,
		// a slot at -80 with a top at -30 gives a limit of -120, which replaces an anchor of -100.
		if (isBuilding()) {
			// Keep the indicator above the highest slot
			int top = readSlotY(0);
			for (int i = 1; i < 4; i++) {
				int slotY;
				if ((slotY = readSlotY(i)) < top) {
					top = slotY;
				}
			}
			int spriteId = stats[0];
			if (GameScreen.sprites[spriteId] == null) {
				spriteId = 64;
			}
			GameScreen.sprites[spriteId].getFrameBounds(scratch, 2, 0, 0, 0, 0);
			int limit = top + scratch[1];
			limit -= 10;
			if (limit < -130) {
				limit = -130;
			}
			if (labelOffset[1] > limit) {
				labelOffset[1] = limit;
			}
		}
	}

	/** True if the indicator sprite above this actor is touched. */
	public final boolean isIndicatorTouched() {
		updateScreenPos();
		GameScreen.setCursor(labelOffset[0], labelOffset[1]);
		int x = screenX + GameScreen.cursorOffsetX;
		int y = screenY + GameScreen.cursorOffsetY;
		int sprite = 0;
		if (isLarge()) {
			sprite = 9;
		}
		return GameScreen.hitSprite(5, sprite, sprite, x, y) != -1;
	}

	/** Return remaining time on this actor's timer, or 0 if it has run out. */
	public final long getRemainingTime() {
		long duration = getDuration();
		long start = stateTime;
		long now = GameScreen.getGameTime();
		if (start + duration <= now) {
			return 0L;
		}
		return start + duration - now;
	}

	/** Start the timer by setting state=1 and recording the current time. */
	public final void startTimer() {
		if (isBuilding()) {
			state = 1;

			stateTime = GameScreen.getGameTime();
			return;
		}
		if (isResource()) {
			state = 1;

			stateTime = GameScreen.getGameTime();
		}
	}

	/** Production time in ms for this actor's kind. */
	private long getDuration() {
		if (isBuilding()) {
			int index = GameScreen.getItemIndex(kind);
			return GameScreen.buildingTable[index][9] * 60 * 1000 / 10;
		}
		if (isResource()) {
			int index = GameScreen.getFunIndex(kind);
			return GameScreen.funTable[index][8] * 60 * 1000 / 10;
		}
		return 0L;
	}

	/** Compute the coin reward for a finished production cycle. */
	public final int computeReward() {
		int bonus = getBonus();
		if (isBuilding()) {
			int index = GameScreen.getItemIndex(kind);
			int levelBonus = getBonusValue();
			return GameScreen.buildingTable[index][10] * (bonus + 100) / 10 * levelBonus / 1000;
		}
		if (isResource()) {
			int index = GameScreen.getFunIndex(kind);
			if (isSpecial21()) {
				return GameScreen.funTable[index][9];
			}
			return GameScreen.funTable[index][9] * (bonus + 100) / 100;
		}
		return 0;
	}

	public final int getUnlockValue() {
		int value = 0;
		if (isResource()) {
			int index = GameScreen.getFunIndex(kind);
			value = GameScreen.funTable[index][7];
		} else if (isTree()) {
			int index = GameScreen.getDecorIndex(kind);
			value = GameScreen.decorTable[index][7];
		}
		return value;
	}

	/** Pay (pay=true) or check (pay=false) this actor's price. */
	public final boolean applyCost(boolean pay) {
		int primaryCost = -1;
		int secondaryCost = -1;
		int specialCost = -1;
		if (isBuilding()) {
			int index = GameScreen.getItemIndex(kind);
			primaryCost = GameScreen.buildingTable[index][3];
			secondaryCost = GameScreen.buildingTable[index][4];
			specialCost = GameScreen.buildingTable[index][16];
		} else if (isResource()) {
			int index = GameScreen.getFunIndex(kind);
			primaryCost = GameScreen.funTable[index][5];
			secondaryCost = GameScreen.funTable[index][6];
		} else if (isTree()) {
			int index = GameScreen.getDecorIndex(kind);
			primaryCost = GameScreen.decorTable[index][5];
			secondaryCost = GameScreen.decorTable[index][6];
			specialCost = GameScreen.decorTable[index][9];
		}
		boolean result;
		if (specialCost > 0) {
			if (pay) {
				result = GameSession.addResource(5, -specialCost);
			} else {
				result = GameSession.hasResource(5, specialCost);
			}
		} else if (primaryCost > 0) {
			if (pay) {
				result = GameSession.addResource(3, -primaryCost);
			} else {
				result = GameSession.hasResource(3, primaryCost);
			}
		} else if (pay) {
			result = GameSession.addResource(2, -secondaryCost);
		} else {
			result = GameSession.hasResource(2, secondaryCost);
		}
		return result;
	}

	/** Mark actors covering three or more tiles. */
	private void updateTileFlags() {
		if (tileW * tileH >= 3) {
			setFlag(131072);
		}
	}

	/**
	 * The bonus is stored in stats[20] for buildings and stats[0] for resources. Decorations
	 * derive theirs from column 8 of the decoration table, which these setters do not change.
	 */
	public final void resetBonus() {
		if (isBuilding()) {
			stats[20] = 0;
			return;
		}
		if (isResource()) {
			stats[0] = 0;
		}
	}

	public final void addBonus(int amount) {
		if (isBuilding()) {
			stats[20] += amount;
			return;
		}
		if (isResource()) {
			stats[0] += amount;
		}
	}

	public final int getBonus() {
		if (isBuilding()) {
			return stats[20];
		}
		if (isResource()) {
			return stats[0];
		}
		if (isTree()) {
			return getItemValue();
		}
		return 0;
	}

	/** Check if this actor is a building (type==1). */
	public final boolean isBuilding() {
		return type == 1;
	}

	/** Check if this actor is a resource (type==2). */
	public final boolean isResource() {
		return type == 2;
	}

	/** Check if this is a resource with category 2. */
	public final boolean isSpecialResource() {
		return type == 2 && GameScreen.getCategory(kind) == 2;
	}

	/** Check if this is a tree with category 3. */
	public final boolean isSpecialTree() {
		return type == 4 && GameScreen.getCategory(kind) == 3;
	}

	/** True if the kind is one of the two special resource kinds. */
	public final boolean isSpecialCrop() {
		return isSpecial20() || isSpecial21();
	}

	/** Check if this actor's kind is resource table entry 20. */
	public final boolean isSpecial20() {
		return GameScreen.funTable[20][0] == kind;
	}

	/** Check if this actor's kind is resource table entry 21. */
	public final boolean isSpecial21() {
		return GameScreen.funTable[21][0] == kind;
	}

	/** Check if this is a flying pickup (type==7). */
	private boolean isMoving() {
		return type == 7;
	}

	/** Check if this is a tree type (type==4). */
	public final boolean isTree() {
		return type == 4;
	}

	/** Check if this actor's kind is the first decoration kind. */
	public final boolean isKindZero() {
		return isHiddenKind(kind);
	}

	/** Check if the given kind is the first decoration kind. */
	private static boolean isHiddenKind(int kind) {
		return kind == GameScreen.decorTable[0][0];
	}

	/** Returns true if type is 5. */
	public final boolean isType5() {
		return type == 5;
	}

	/** Returns true if type is 51 or 10000. */
	public final boolean isLarge() {
		return type == 51 || type == 10000;
	}

	/** Returns true if the type is 11. */
	public final boolean isType11() {
		return type == 11;
	}

	/** Set this actor's physics mask on the map. */
	public final void updatePhysics() {
		setPhysicsMask(getPhysicsMask());
	}

	/** Set the given mask on the tiles this actor covers. */
	public final void setPhysicsMask(int mask) {
		// A mask of 0 does nothing, and a zero footprint is only logged, so no tile is marked.
		if (mask == 0) {
			return;
		} else if (tileW > 0 && tileH > 0) {
			GameScreen.setTileMask(tileX, tileY, tileW, tileH, mask);
		} else {
			GameScreen.log("not tile count is <= 0 in SetPhysicsMask( int mask ) ");
		}
	}

	/** Clear this actor's physics mask from the map. */
	public final void updatePhysicsMask() {
		applyPhysicsMask(tileX, tileY, getPhysicsMask());
	}

	/** Clear a mask value on the tiles at the given position. */
	private void applyPhysicsMask(int tx, int ty, int mask) {
		// Unlike setPhysicsMask, a zero footprint still clears the single tile at tx, ty.
		if (mask == 0) {
			return;
		} else if (tileW > 0 && tileH > 0) {
			GameScreen.clearTileMask(tx, ty, tileW, tileH, mask);
		} else {
			GameScreen.clearTileMaskAt(tx, ty, mask);
		}
	}

	/** Compute the physics mask for this actor's type. */
	public final int getPhysicsMask() {
		int type = this.type;
		int data = kind;
		int result = 0;
		switch (type) {
			case 1:
				result = 2;
				break;
			case 2:
				result = 4;
				break;
			case 4:
				if (isHiddenKind(data)) {
					result = 16;
					break;
				}
				int index = GameScreen.getDecorIndex(data);
				boolean inner = GameScreen.decorTable[index][10] > 0;
				if (inner) {
					result = 128;
					break;
				}
				result = 8;
				break;
			default:
				GameScreen.log(" Unknow template in  getPhysicsMask( int template, int type)");
				break;
		}
		return result;
	}

	/** Handle a placement action: 1 = bought, 2 = placed from storage, else moved. */
	public final void setMaskOn(int p) {
		GameScreen.playSound(80);
		if (p == 1) {
			if (isBuilding()) {
				setupVisualLevel();
				applyCost(true);
				startTimer();
			} else if (isResource()) {
				startTimer();
				applyCost(true);
				if (isSpecial21()) {
					stateTime = 0L;
				}
			} else if (isTree()) {
				applyCost(true);
			}
			GameScreen.checkFinishTarget(1, kind);
		} else if (p == 2) {
			GameScreen.removeFromHistory(kind);
			if (isBuilding()) {
				setupVisualLevel();
				startTimer();
			} else if (isResource()) {
				startTimer();
			}
			GameScreen.checkFinishTarget(5, kind);
		} else {
			if (GameScreen.isMoveMode) {
				GameScreen.checkFinishTarget(20, kind);
			}
			if (dirty) {
				dirty = false;
				GameScreen.checkFinishTarget(21, kind);
			}
		}
	}

	/** Check if this actor's tiles overlap the given tile rectangle. */
	public final boolean overlaps(int ox, int oy, int ow, int oh) {
		return tileX + tileW - 1 >= ox && tileX <= ox + ow - 1 && tileY + tileH - 1 >= oy
				&& tileY <= oy + oh - 1;
	}

	/** Test whether a tile lies inside this actor's tiles. */
	public final boolean containsTile(int x, int y) {
		return tileW > 0 && tileH > 0 && x >= tileX && x < tileX + tileW && y >= tileY
				&& y < tileY + tileH;
	}

	/**
	 * True only for a tile inside the map that has bit 0x1 clear and carries mask 16, the mask of
	 * row-0 decorations; tiles off the map count as not connected.
	 */
	private static boolean isWalkable(int x, int y) {
		if (!GameScreen.isInsideMap(x, y)) {
			return false;
		}
		byte b = GameScreen.getTileMask(x, y);
		return (b & 0x1) == 0 && (b & 0x10) != 0;
	}

	/** Initialize a type-1 building from its kind and optional params. */
	private void initFromTemplate(int kind, short[] params) {
		layer = 2;
		this.kind = kind;
		type = 1;
		state = 0;
		variant = 0;
		frame = -1;
		tileW = 4;
		tileH = 4;
		stats = new int[22];
		short levelCount = 1;
		if (params != null) {
			posX = params[2];
			posY = params[3];
			state = params[7];
			levelCount = params[8];
			if (state == 1) {
				stateTime = GameScreen.getGameTime();
			}
		}
		// params[8] sets how many slots are built up front, capped at the four slot animations.
		if (levelCount > 4) {
			levelCount = 4;
		}
		setWorking(false);
		stats[4] = -1;
		setSelected(true);
		updateTileFlags();
		int slotIndex = GameScreen.getItemIndex(kind);
		int animKind = -1;
		// An online skin takes precedence; the table skin in column 14 is used when none is set.
		if (GameScreen.isOnlineMode()) {
			animKind = GameSession.getSkin(this.kind);
		}
		if (animKind < 0) {
			animKind = GameScreen.buildingTable[slotIndex][14];
		}
		setAnimKind(animKind);
		stats[0] = GameScreen.buildingTable[slotIndex][12];
		variant = GameScreen.buildingTable[slotIndex][17];
		subAnims = new MediaEngine[5];
		// Random start for the idle slot animation timer
		stats[21] = GameBase.random(0, 31000);
		// setAnimKind has just played track 0 or 1 according to flag 8192, so the slot data is
		// read from the track that matches the facing.
		setAnimPosition(anim.trackIndex);
		setupVisual(anim.trackIndex);
		for (int i = 0; i < levelCount; i++) {
			initSlotAt(i);
		}
		updateLabel();
	}

	/** Add upgrade levels beyond level 1 for a building. */
	private void setupVisualLevel() {
		int levelCount = GameSession.getLevel(kind);
		if (!GameScreen.isOnlineMode()) {
			if (levelCount <= 0) {
				levelCount = 1;
			}
		}
		if (levelCount > 0) {
			for (int i = 1; i < levelCount; i++) {
				initSlotAt(i);
			}
			if (GameSession.isJobRunning(kind)) {
				stats[2] = levelCount;
				setWorking(true);
			}
			return;
		}
		GameSession.initLevel(kind);
		stats[2] = 0;
		setCollectingFlag(true);
		setFinishedFlag(true);
		setTimerFlag(600);
		readTileCenter(scratchPos);
		GameScreen.showEffect(150, scratchPos[0], scratchPos[1]);
	}

	/** Return the slot sprite index. */
	public final int getStat0() {
		return stats[0];
	}

	/** Initialize a single slot (level) animation for a building. */
	private void initSlotAt(int index) {
		if (index >= 0 && index < 4) {
			int spriteId = stats[0];
			if (GameScreen.sprites[spriteId] == null) {
				if (stats[1] == 5010) {
					spriteId = 108;
				} else {
					spriteId = 64;
				}
			}
			if (subAnims[index] == null) {
				subAnims[index] = new MediaEngine();
			}
			subAnims[index].setSequence(GameScreen.sprites[spriteId]);
			subAnims[index].channelOverride = variant;
			int trackIdx = 2;
			if (index >= 2) {
				trackIdx = 0;
			}
			subAnims[index].play(trackIdx, -1);
			subAnims[index].setTransform();

			updateSlotVisual(index);
		}
	}

	/** Set the building skin and load its animation. */
	public final void setAnimKind(int skin) {
		stats[1] = skin;
		int row = GameSession.findRow(GameScreen.animTable, stats[1]);
		animIndex = GameScreen.animTable[row][1];
		if (anim == null) {
			anim = new MediaEngine();
		}
		anim.setSequence(GameScreen.sprites[animIndex]);
		anim.play(hasFlag(8192) ? 1 : 0, -1);
	}

	/**
	 * Slot i keeps its x at stats[8 + 2i] and its y at the next index; for example, slot 2 uses
	 * stats[12] and stats[13].
	 */
	private int readSlotX(int index) {
		return stats[8 + (index << 1)];
	}

	private int readSlotY(int index) {
		return stats[9 + (index << 1)];
	}

	/** Load the slot flip flags of the given track into stats[16..19]. */
	public final void setupVisual(int track) {
		if (animIndex >= 0) {
			TileMap sheet = GameScreen.sprites[animIndex];
			int frameId = sheet.getAnimFrame(track, 0);
			for (int i = 0; i < 4; i++) {
				stats[i + 16] = sheet.getPointFlag(frameId, i);
			}
		}
	}

	/**
	 * The slot's own flip flag is combined by exclusive or with the facing flag 8192; for example,
	 * a set flag on a flipped building gives transform 0.
	 */
	private void updateSlotVisual(int level) {
		boolean flipV = (stats[level + 16] != 0);
		if (hasFlag(8192)) {
			flipV = !flipV;
		}
		if (flipV) {
			subAnims[level].setTransform(2);
		} else {
			subAnims[level].setTransform(0);
		}
	}

	/** Load the slot positions of the given track into stats[8..17]. */
	public final void setAnimPosition(int track) {
		if (animIndex >= 0) {
			TileMap sheet = GameScreen.sprites[animIndex];
			int frameId = sheet.getAnimFrame(track, 0);
			int trackFlags = sheet.getTrackFlags(track);
			int offX = sheet.getCellTagX(track, 0);
			int offY = sheet.getCellTagY(track, 0);
			for (int i = 0; i <= 4; i++) {
				stats[8 + (i << 1)] = sheet.getPointX(frameId, i);
				stats[9 + (i << 1)] = sheet.getPointY(frameId, i);
				if ((trackFlags & 1) != 0) {
					stats[8 + (i << 1)] = 0 - stats[8 + (i << 1)];
				}
				if ((trackFlags & 2) != 0) {
					stats[9 + (i << 1)] = 0 - stats[9 + (i << 1)];
				}
				stats[8 + (i << 1)] += offX;
				stats[9 + (i << 1)] += offY;
			}
		}
	}

	public final void setStage(int stage) {
		stats[2] = stage;
	}

	/**
	 * The progress animation plays once from sheet 17, using track 6 for slot 1 (centred between
	 * slots 0 and 1) and track 2 otherwise.
	 */
	private void setSlotTexture(int slot) {
		if (subAnims[4] == null) {
			subAnims[4] = new MediaEngine();
		}
		if (slot == 1) {
			subAnims[4].setSequence(GameScreen.sprites[17]);
			subAnims[4].play(6, 1);
			return;
		}
		subAnims[4].setSequence(GameScreen.sprites[17]);
		subAnims[4].play(2, 1);
	}

	public final void setWorking(boolean on) {
		stats[3] = on ? 1 : 0;
	}

	public final boolean isWorking() {
		return stats[3] == 1;
	}

	/**
	 * Edges 0 and 1 give 2 and all others 0.
	 */
	public static int getEdgeOffset(int edge) {
		return edge < 2 ? 2 : 0;
	}

	/** Pick a random slot and play its activation animation. */
	private boolean triggerSlot() {
		boolean ok = false;

		int levCount;
		if ((levCount = GameSession.getLevel(kind)) > 0) {
			int slot = GameBase.random(0, levCount);
			if (subAnims[slot] == null) {
				slot = 0;
			}
			if (subAnims[slot].sequence != subAnims[0].sequence) {
				slot = 0;
			}
			if (subAnims[slot] != null) {
				if (slot < 2) {
					subAnims[slot].play(3, 1);
					ok = true;
				} else {
					subAnims[slot].play(1, 1);
					ok = true;
				}
			}
		}

		if (ok) {
			stats[21] = GameBase.random(0, 2000);
		}
		return ok;
	}

	public final boolean isCollecting() {
		return stats[5] == 1;
	}

	private void setCollectingFlag(boolean collecting) {
		stats[5] = collecting ? 1 : 0;
	}

	public final boolean isFinished() {
		return stats[6] == 1;
	}

	private void setFinishedFlag(boolean finished) {
		stats[6] = finished ? 1 : 0;
	}

	private void setTimerFlag(int time) {
		stats[7] = time;
	}

	/**
	 * Stages 4 and above are ignored. Otherwise the stage slot is created and the upgrade sequence
	 * that tick runs is armed with a 600 ms delay.
	 */
	public final void setTimerStage(int stage) {
		if (stage < 4) {
			stats[2] = stage;
			initSlotAt(stage);
			setFinishedFlag(true);
			setCollectingFlag(true);
			setTimerFlag(600);
		}
	}

	/**
	 * Status -1 stops the job animations of the working slot. Status 0 shows job sheet 15 on the
	 * slot and progress sheet 16. Status 1 keeps the job sheet but stops the progress animation.
	 * Status 2 only records the status. stats[4] always ends up holding the new status.
	 */
	public final void setTimerOn(int status) {
		switch (status) {
			case -1: // deactivate the working slot
				if (isWorking()) {
					int slot = stats[2];
					if (subAnims[slot] != null) {
						subAnims[slot].play(-1, 1);
					}
					if (subAnims[4] != null) {
						subAnims[4].play(-1, 1);
					}
					setWorking(false);
				}
				stats[4] = -1;
				return;
			case 0:
				int sk;
				if ((sk = stats[2]) >= 0 && sk < 4) {
					if (subAnims[sk] == null) {
						subAnims[sk] = new MediaEngine();
					}
					subAnims[sk].setSequence(GameScreen.sprites[15]);
					subAnims[sk].channelOverride = variant;
					subAnims[sk].play(0, -1);
				}
				// Progress sprite
				if (subAnims[4] == null) {
					subAnims[4] = new MediaEngine();
				}
				subAnims[4].setSequence(GameScreen.sprites[16]);
				subAnims[4].play(0, -1);
				setWorking(true);
				stats[4] = 0;
				return;
			case 1:
				if ((sk = stats[2]) >= 0 && sk < 4) {
					if (subAnims[sk] == null) {
						subAnims[sk] = new MediaEngine();
					}
					subAnims[sk].setSequence(GameScreen.sprites[15]);
					subAnims[sk].channelOverride = variant;
					subAnims[sk].play(0, -1);
				}
				if (subAnims[4] != null) {
					subAnims[4].play(-1, 1);
				}
				setWorking(true);
				stats[4] = 1;
				return;
			case 2:
				setWorking(true);
				stats[4] = 2;
				break;
			default:
				break;
		}
	}

	/**
	 * Does nothing when the building has no job. Otherwise it clears the job, hides the indicator,
	 * stops the job display, restarts the build animation of the highest level's slot and finally
	 * frees the job index. With level 0, the stage is -1, so initSlotAt skips it and tick clamps
	 * the slot to 0.
	 */
	public final void resetPlayerSlot() {
		int jobIndex;
		if ((jobIndex = GameSession.getJobIndex(kind)) >= 0) {
			GameSession.clearJob(kind);
			int levelCount = GameSession.getLevel(kind);
			clearFlag(64);
			setTimerOn(-1);
			if (subAnims[4] != null) {
				subAnims[4].play(-1, 1);
			}
			setTimerStage(levelCount - 1);

			GameSession.releaseJob(jobIndex);
		}
	}

	/**
	 * Column 11 scaled by the level percentage; for example, 20 at level 3 (150) gives 30.
	 */
	public final int getHarvestCount() {
		int genIdx = GameScreen.getItemIndex(kind);
		int aux = getBonusValue();
		return GameScreen.buildingTable[genIdx][11] * aux / 100;
	}

	/**
	 * Level 1 gives 100, 2 gives 125, 3 gives 150 and 4 or more gives 200; level 0 gives 75.
	 */
	public final int getBonusValue() {
		int levelCount;
		if ((levelCount = GameSession.getLevel(kind)) >= 4) {
			return 200;
		}
		int i = (levelCount - 1) * 25;
		return 100 + i;
	}

	/** Initialize a type-4 actor from its kind and optional placement params. */
	private void setupAnimParams(int kind, short[] params) {
		layer = 2;
		this.kind = kind;
		type = 4;
		variant = 0;

		int famIndex = GameScreen.getDecorIndex(kind);
		tileW = GameScreen.decorTable[famIndex][2];
		tileH = GameScreen.decorTable[famIndex][1];

		variant = GameScreen.decorTable[famIndex][16];
		boolean hasRealPos = false;
		if (params != null) {
			posX = params[2];
			posY = params[3];
			hasRealPos = true;
		}
		updateTileFlags();

		if (!hasRealPos) {
			animIndex = GameScreen.decorTable[famIndex][11];
		} else {
			animIndex = params[4];
		}

		boolean hasSpecialAnim = GameScreen.decorTable[famIndex][14] > 0;
		boolean flag10 = GameScreen.decorTable[famIndex][10] > 0;
		if (flag10) {
			layer = 1;
		}

		if (hasSpecialAnim) {
			frame = -1;
			anim = new MediaEngine(GameScreen.sprites[animIndex], 0, 0);
			anim.play(0, -1);
			anim.setTransform();
			anim.channelOverride = variant;
			setSelected(true);
		} else {
			frame = 1;
			setSelected(false);
		}
	}

	/** Return the table value of this decoration kind. */
	public final int getItemValue() {
		int i = GameScreen.getDecorIndex(kind);
		return GameScreen.decorTable[i][8];
	}

	/**
	 * Pick the connecting frame of every first-kind decoration from its four neighbours, counting the
	 * given actor as a neighbour.
	 */
	public static void updateTileChain(Actor actor) {
		int targetKind = GameScreen.decorTable[0][0];
		beginIteration();
		while (!isIterationDone()) {
			Actor a = nextMatching(targetKind);
			if (a != null) {
				boolean isSame1 = false;
				boolean isSame2 = false;
				boolean isSame3 = false;
				boolean isSame4 = false;
				if (actor != null) {
					int targetX = actor.tileX;
					int targetY = actor.tileY;
					isSame1 = targetX == a.tileX && targetY == a.tileY - 1;
					isSame2 = targetX == a.tileX + 1 && targetY == a.tileY;
					isSame3 = targetX == a.tileX - 1 && targetY == a.tileY;
					isSame4 = targetX == a.tileX && targetY == a.tileY + 1;
				}
				boolean nb1 = isSame1 || isWalkable(a.tileX, a.tileY - 1);
				boolean nb2 = isSame2 || isWalkable(a.tileX + 1, a.tileY);
				boolean nb3 = isSame3 || isWalkable(a.tileX - 1, a.tileY);
				boolean nb4 = isSame4 || isWalkable(a.tileX, a.tileY + 1);
				if (nb1 && nb2 && nb3 && nb4) {
					a.frame = 0; // all neighbors
				} else if (nb1 && nb2 && nb3) {
					a.frame = 10;
				} else if (nb1 && nb2 && nb4) {
					a.frame = 11;
				} else if (nb1 && nb3 && nb4) {
					a.frame = 8;
				} else if (nb2 && nb3 && nb4) {
					a.frame = 9;
				} else if (nb2 && nb1) {
					a.frame = 13;
				} else if (nb2 && nb4) {
					a.frame = 14;
				} else if (nb2 && nb3) {
					a.frame = 5;
				} else if (nb3 && nb4) {
					a.frame = 12;
				} else if (nb3 && nb1) {
					a.frame = 15;
				} else if (nb4 && nb1) {
					a.frame = 4;
				} else if (nb1) {
					a.frame = 6;
				} else if (nb2) {
					a.frame = 7;
				} else if (nb4) {
					a.frame = 2;
				} else if (nb3) {
					a.frame = 3;
				} else {
					a.frame = 1; // isolated
				}
			}
		}
	}

	/** Initialize a type-2 resource actor. */
	private void initBuildingAt(int slotX, short[] params) {
		layer = 2;
		kind = slotX;
		if (kind == GameScreen.funTable[21][0]) {
			layer = 1;
		}
		type = 2;

		frame = -1;
		stateTime = GameScreen.getGameTime();
		stats = new int[1];
		if (params != null) {
			posX = params[2];
			posY = params[3];

			state = params[7];
			if (state == 1) {
				stateTime = GameScreen.getGameTime();
			}
		}
		int fam;
		if ((fam = GameScreen.getFunIndex(slotX)) >= 0) {
			animIndex = GameScreen.funTable[fam][10];
			tileW = GameScreen.funTable[fam][2];
			tileH = GameScreen.funTable[fam][1];
		}
		updateTileFlags();
		if (animIndex >= 0) {
			anim = new MediaEngine(GameScreen.sprites[animIndex], 0, 0);
			anim.play(0, -1);
			anim.setTransform();
			setSelected(true);
		} else {
			GameScreen.log(" anim is < 0 in  fun_init( int type,  short[] params) ");
		}
		updateLabel();
	}

	/** Type-2 FSM: timer -> ready -> collect. */
	private void updateFun() {
		updateTimer(GameBase.frameTime);
		switch (state) {
			case 0:
				return;
			case 1:
				if (GameScreen.isInMenu()) {
					stateTime = GameScreen.getGameTime();
				}
				long constructionTime = getDuration();
				if (GameScreen.getGameTime() - stateTime >= constructionTime) {
					stateTime = 0L;
					state = 2;
				}
				if (hasFlag(512)) {
					GameScreen.openActorMenu(this);
					return;
				}
				break;
			case 2:
				if (hasFlag(4096)) {
					if (stateTime < 1000L) {
						stateTime += GameBase.frameTime;
					}
					if (stateTime >= 1000L) {
						GameScreen.log(
								"============  GUI_FUNBUILDING_STATE_COMPLETE  , m_bSocial_Hyrax_Tree_OK = "
										+ "false");
						stateTime = 0L;
						clearFlag(4096);
						readTileCenter(scratchPos);
						startTimer();
						int actualCost = computeReward();
						// The special resource pays a kind 15004 pickup that waits on the ground
						// to be collected, and it skips the item drop.
						if (isSpecial21()) {
							spawnEffectEx(15004, actualCost, scratchPos[0], scratchPos[1], false);
							return;
						}

						int szx;

						GameScreen.coinSoundPending = true;
						spawnEffectEx(15001, actualCost, scratchPos[0], scratchPos[1], true);
						// Drop chance and item come from columns 13 and 14 of the resource table,
						// with the same alwaysDrop override as for buildings.
						if ((!GameScreen.dropsDisabled || GameScreen.alwaysDrop)
								&& (szx = GameScreen.getFunIndex(kind)) >= 0) {
							int chance = 0;
							int itemIdx = 0;
							if (!GameScreen.dropsDisabled) {
								chance = GameScreen.funTable[szx][13];
								itemIdx = GameScreen.funTable[szx][14];
							}
							if (GameScreen.alwaysDrop) {
								chance = 100;
								itemIdx = 1;
							}
							if (itemIdx >= 0) {
								if (GameBase.random(0, 100) < chance) {
									GameScreen.playSound(88);
									spawnEffectEx(15002, itemIdx, scratchPos[0], scratchPos[1]);
								}
							}
						}

						if (GameScreen.coinSoundPending) {
							GameScreen.playSound(77);
							GameScreen.coinSoundPending = false;
						}
						GameScreen.checkFinishTarget(3, kind);
					}
					return;
				}
				setFlag(64);
				if (hasFlag(512)) {
					GameScreen.getNeighborState();
					stateTime = 0L;
					setFlag(4096);
					clearFlag(64);
					GameScreen.playSound(68);
				}
				break;
			default:
				break;
		}
	}

	/** Credit the value of every flying pickup that has not started its fly-away. */
	public static void tickTrackers() {
		for (Actor a = heads[5]; a != null; a = a.next) {
			if (a.isMoving()) {
				boolean isSell = (a.state == 3) || (a.state == 4);
				if (!isSell) {
					GameSession.addResource(a.stats[1], a.stats[0]);
				}
			}
		}
	}

	/** Reset the pickup sort counter to 0. */
	public static void resetCounter() {
		spawnCounter = 0;
	}

	public static void spawnEffectEx(int kind, int amount, int x, int y) {
		spawnEffectEx(kind, amount, x, y, false);
	}

	/**
	 * Spawn a flying pickup (coins, items, ...) at the given world position.
	 * 
	 * @param collectNow start the fly-away to the HUD immediately
	 */
	public static void spawnEffectEx(int kind, int amount, int x, int y, boolean collectNow) {
		// Sound 77 plays only for a pickup left on the ground when no coin sound is pending.
		if (!collectNow && !GameScreen.coinSoundPending) {
			GameScreen.playSound(77);
		}

		Actor a = allocate();
		a.type = 7;
		a.layer = 3;
		a.kind = kind;
		a.state = 0;
		a.stateTime = 0L;
		a.posX = x;
		a.posY = y;
		a.setSelected(true);
		a.tileX = 0;
		a.tileY = 0;
		a.tileW = 0;
		a.tileH = 0;
		a.animIndex = 11;
		a.stats = new int[13];
		a.stats[0] = amount;
		a.stats[12] = GameBase.random(0, 360);
		// Random launch angle
		int angle = GameBase.random(52, 75);
		a.stats[5] = y;
		a.stats[3] = 220 * GameBase.sin((angle << 8) / 360) >> 8;
		a.stats[4] = 220 * GameBase.sin(64 - (angle << 8) / 360) >> 8;
		a.stats[4] = -a.stats[4];
		a.stats[5] = y;
		// Random horizontal direction
		if (GameBase.random(0, 100) < 50) {
			a.stats[2] = 2;
		} else {
			a.stats[2] = 3;
		}

		switch (kind) {
			case 15001:
				a.frame = 10;
				a.stats[1] = 3;
				if (amount > 2000) {
					a.frame = 12;
					break;
				}
				if (amount > 1000) {
					a.frame = 11;
				}
				break;
			case 15002:
				a.frame = 26;
				a.stats[1] = 2;
				break;
			case 15003:
				a.frame = 15;
				a.stats[1] = 1;
				if (amount > 100) {
					a.frame = 17;
					break;
				}
				if (amount > 10) {
					a.frame = 16;
				}
				break;
			case 15004:
				a.animIndex = 168;
				a.frame = 30;
				a.stats[1] = 4;
				break;
			case 15005:
				a.frame = 43;
				a.stats[1] = 5;
				break;
			default:
				break;
		}
		a.setFlag(4);
		// Wrapping before the increment keeps the key positive.
		if (spawnCounter >= Integer.MAX_VALUE) {
			spawnCounter = 0;
		}
		a.sortKey = ++spawnCounter;
		addToBucket(a, 5);
		if (collectNow) {
			a.startFlyAway();
		}
		// Keeps the screen awake long enough for the pickup to land and rest.
		GameScreen.keepAwake(5000L);
	}

	/**
	 * Each call moves by a tenth of the speed values and then adds 60 to the vertical speed as
	 * gravity. For example, a vertical speed of -200 moves up 20 px and becomes -140.
	 */
	private void moveAnim() {
		int newY = posY + 100 * stats[4] / 1000;
		int newX = 100 * stats[3] / 1000;

		if (stats[2] == 2) {
			newX = posX - newX;
		} else {
			newX = posX + newX;
		}
		posX = newX;
		posY = newY;
		stats[4] += 60;
	}

	/** Credit the pickup and start its flight to the HUD. */
	private void startFlyAway() {
		GameSession.addResource(stats[1], stats[0]);
		GameSession.showGain(stats[1], stats[0], posX, posY);
		if (kind == 15001 || kind == 15004) {
			GameScreen.playSound(70);
		} else if (kind == 15003 || kind == 15005) {
			GameScreen.playSound(86);
		}
		setFlag(32);
		stateTime = 0L;
		updateScreenPos();
		stats[6] = screenX;
		stats[7] = screenY;
		int[] f = scratchPos;
		switch (kind) {
			case 15001:
				f[0] = GameScreen.hudLayout[8][6][2];
				f[1] = GameScreen.hudLayout[8][6][3];
				break;
			case 15002:
				f[0] = GameScreen.hudLayout[8][3][2];
				f[1] = GameScreen.hudLayout[8][3][3];
				break;
			case 15003:
				f[0] = GameScreen.hudLayout[8][12][2];
				f[1] = GameScreen.hudLayout[8][12][3];
				break;
			default:
				f[0] = 0;
				f[1] = 1;
				break;
		}
		stats[8] = scratchPos[0];
		stats[9] = scratchPos[1];
		state = 3;
		GameScreen.keepAwake(3000L);
	}

	/** Screen position on the flight to the HUD after the given elapsed time. */
	private void interpolatePos(int[] res, long progress) {
		int swirlX = 200 * GameBase.sin(64 - ((int) (progress * 180L / 1200L) << 8) / 360) >> 8;
		int deltaX = stats[8] - stats[6];
		int deltaY = stats[9] - stats[7];
		res[0] = (int) (progress * deltaX / 1200L) + stats[6] + swirlX;
		res[1] = (int) (progress * deltaY / 1200L) + stats[7];
	}

	/** Flying pickup state machine: bounce, rest, fly to HUD, fade trail. */
	private void updateFlyState() {
		boolean destReached;
		switch (state) {
			case 0:
				moveAnim();
				destReached = stats[4] > 0 && posY >= stats[5];
				if (destReached) {
					stats[3] = 60;
					stats[4] = -120;
					state = 1;
				}
				if (hasFlag(512)) {
					startFlyAway();
				}
				return;
			case 1:
				moveAnim();
				destReached = stats[4] > 0 && posY >= stats[5];
				if (destReached) {
					state = 2;
				}
				if (hasFlag(512)) {
					startFlyAway();
				}
				break;
			case 2:
				if (stateTime > 2000L) {
					startFlyAway();
					return;
				}
				assignTracked(this, GameBase.frameTime);
				stateTime += GameBase.frameTime;
				if (hasFlag(512)) {
					startFlyAway();
					return;
				}
				break;
			case 3:
				int timeStep = GameBase.frameTime;
				stateTime += timeStep;
				interpolatePos(scratchPos, stateTime);
				screenX = scratchPos[0];
				screenY = scratchPos[1];
				// The flight is computed in screen space, so the world position is derived back
				// from the camera to keep sorting and drawing consistent.
				posX = GameScreen.getCameraX() + screenX;
				posY = GameScreen.getCameraY() + screenY;
				assignTracked(this, GameBase.frameTime);
				destReached = stateTime >= 1200L;
				if (destReached) {
					assignTracked(this, GameBase.frameTime);
					setFlag(32);
					state = 4;
				}
				return;
			case 4:
				if (!assignTracked(this, GameBase.frameTime)) {
					recycle();
				}
				return;
			default:
				break;
		}
	}

	/** Initialize the tracker arrays. */
	public static void initTracker() {
		tracked = new Actor[600];
		trackedData = new int[600][6];
	}

	/** Release the tracker arrays. */
	public static void clearTracker() {
		tracked = null;
		trackedData = null;
	}

	/** Age the trail particles of a pickup and spawn new ones; false if it has none left. */
	private static boolean assignTracked(Actor actor, int step) {
		if (actor == null) {
			return false;
		}
		boolean found = false;
		int count = 0;
		for (int i = 0; i < tracked.length; i++) {
			if (tracked[i] == actor) {
				if (trackedData[i][4] < 0) {
					trackedData[i][4] = 0;
					tracked[i] = null;
				} else {
					count++;
					found = true;
					if (trackedData[i][4] >= 0) {
						trackedData[i][4] -= step;
					}
					if (actor.state == 3 || actor.state == 4) {
						trackedData[i][1] += 3;
					}
				}
			}
		}
		if (actor.state == 2) {
			actor.stats[10] -= step;
			if (actor.stats[10] <= 0 && count < 3) {
				assignTrackedSlot(actor);
			}
		} else if (actor.state == 3) {
			actor.stats[10] -= step;
			if (actor.stats[10] <= 0 && count < 60) {
				if (count < 60) {
					for (int n = 5; n-- > 0 && count < 60; count++) {
						assignTrackedSlot(actor);
					}
				}
			}
		}
		return found;
	}

	/** Pick a free slot and add a trail particle for the given pickup. */
	private static void assignTrackedSlot(Actor actor) {
		int slot = -1;
		for (int i = 0; i < tracked.length; i++) {
			if (tracked[i] == null) {
				slot = i;
				break;
			}
		}
		if (slot < 0) {
			return;
		}
		if (actor.state == 2) {
			actor.stats[10] = 200;
		} else {
			actor.stats[10] = 1;
		}
		int idx = actor.stats[11]++ % 3;
		int[] sd = null;
		if (trackedData[slot] != null) {
			sd = trackedData[slot];
		}
		if (sd == null) {
			sd = new int[6];
		}
		int spawnX = actor.posX;
		int spawnY = actor.posY;
		boolean screenRel = true;
		int duration = 1200;
		int sellEffect = 0;
		int angle;
		if (actor.state == 3) {
			angle = GameBase.random(180, 360);
			int offset = GameBase.random(0, GameBase.frameTime);
			actor.interpolatePos(scratchPos, actor.stateTime - offset);
			spawnX = scratchPos[0];
			spawnY = scratchPos[1];
			screenRel = false;
			duration = 200;
			if (idx == 0) {
				duration = 600;
			}
			sellEffect = 1;
		} else {
			angle = actor.stats[12] + idx * 360 / 3;
		}
		int sx = 26 * GameBase.sin((angle << 8) / 360) >> 8;
		int sy = 26 * GameBase.sin(64 - (angle << 8) / 360) >> 8;
		int finalX = spawnX + sx;
		int finalY = spawnY + sy;
		// Particle: position, screen-relative flag, track, lifetime, speed
		sd[0] = finalX;
		sd[1] = finalY;
		sd[2] = screenRel ? 1 : 0;
		sd[3] = sellEffect;
		sd[4] = duration;
		int speedDiv = GameSession.getTrackSpeed(sellEffect);
		sd[5] = (sd[4] << 8) / speedDiv;
		trackedData[slot] = sd;
		tracked[slot] = actor;
	}

	/** Reset the UID counter to 0. */
	public static void resetUid() {
		uidCounter = 0;
	}

	/** Generate a unique id used as depth sort key. */
	private static int nextUid() {
		return ++uidCounter;
	}

	/** Create the wandering actor (kind 24000). */
	public static Actor createCabin() {
		Actor a = allocate();
		a.layer = 4;
		a.kind = 24000;
		a.stats = new int[6];
		a.type = 600;
		a.stateTime = 0L;
		a.setSelected(true);
		a.clearFlag(16);
		a.setFlag(32);
		addToBucket(a, 6);
		return a;
	}

	/** Check if this actor is the wandering actor (kind == 24000). */
	public final boolean isPlaceholder() {
		return kind == 24000;
	}

	/** Check if this actor is the wandering actor (kind == 24000). */
	public final boolean isPlaceholderKind() {
		return kind == 24000;
	}

	/** Check if this actor is within screen view. */
	public final boolean isOnScreen() {
		int sx = GameScreen.getCameraX();
		int sy = GameScreen.getCameraY();
		int sw = GameBase.getScreenWidth();
		int sh = GameBase.getScreenHeight();
		int sx2 = sx + sw;
		int sy2 = sy + sh;
		return GameScreen.pointInRect(posX, posY, sx, sy, sx2, sy2);
	}

	/** Place the wandering actor at a random spot on the left half of the screen. */
	public final void randomizePosition() {
		int sw = GameBase.getScreenWidth();
		int sh = GameBase.getScreenHeight();
		if (!isPlaceholderKind()) {
			return;
		}
		int rdm = GameBase.random(0, sw >> 1);
		posX = GameScreen.getCameraX() + rdm;
		rdm = GameBase.random(sh >> 3, sh - (sh >> 3));
		posY = GameScreen.getCameraY() + rdm;
		if (posY < 200) {
			posY = 200;
		}
	}

	/** Move the wandering actor right; past the world edge it restarts or is removed. */
	private void tickWander() {
		int speed = 4;
		int spawnInterval = 25;
		stateTime += GameBase.frameTime;
		if (stateTime <= spawnInterval) {
			return;
		}
		stateTime -= spawnInterval;
		boolean moved;
		int origX = posX;
		int origY = posY;
		setPosition(posX + speed, posY);
		moved = origX != posX || origY != posY;
		if (!moved) {
			return;
		}
		if (!isPlaceholderKind()) {
			return;
		}
		int sw = GameScreen.getWorldWidth();
		if (posX <= sw + 30) {
			return;
		}
		int rnd = GameBase.random(0, 100);
		int chance = 10;
		if (rnd < chance) {
			int sh = GameScreen.getWorldHeight();
			int rdm = GameBase.random(0, sw >> 2);
			posX = rdm;
			rdm = GameBase.random(sh >> 3, sh - (sh >> 3));
			posY = rdm;
			stateTime = 0L;
		} else {
			recycle();
		}
	}

	/** Spawn a new snow actor at a random free 2x2 tile area. */
	public static void spawnSnow() {
		Actor a = allocate();
		a.layer = 2;
		a.type = 11;
		int stateRoll = GameBase.random(0, 101);
		a.state = stateRoll < 15 ? 0 : (stateRoll < 65 ? 1 : 2);
		a.tileW = 2;
		a.tileH = 2;
		a.animIndex = 148;
		boolean validSpot = false;
		int w = GameScreen.mapInfo[2];
		int h = GameScreen.mapInfo[3];
		int startRow = GameBase.random(0, w + 1);
		for (int row = 0; row < w; row++) {
			if (startRow >= w) {
				startRow = 0;
			}
			int startCol = GameBase.random(0, h + 1);
			for (int col = 0; col < h; col++) {
				if (startCol >= h) {
					startCol = 0;
				}
				if ((GameScreen.getTileMask(startRow, startCol) & 0x4f) == 0
						&& (GameScreen.getTileMask(startRow + 1, startCol) & 0x4f) == 0
						&& (GameScreen.getTileMask(startRow, startCol + 1) & 0x4f) == 0
						&& (GameScreen.getTileMask(startRow + 1, startCol + 1) & 0x4f) == 0) {
					if (GameBase.random(0, 11) < 2) {
						a.tileX = startRow;
						a.tileY = startCol;
						a.snapToTile();
						a.setPhysicsMask(64);
						validSpot = true;
						break;
					}
				}
				startCol++;
			}
			if (validSpot) {
				break;
			}
			startRow++;
		}
		if (validSpot) {
			a.setSelected(true);
			a.clearFlag(32);
			a.clearFlag(16);
			a.setFlag(4);
			addToBucket(a, 2);
			GameScreen.snowCount++;
			// The first snow shown while hints are enabled records its position for the hint.
			if (GameScreen.snowHintEnabled && !GameScreen.snowHintShown) {
				GameScreen.snowHintShown = true;
				a.updateScreenPos();
				GameScreen.snowHintX = a.posX;
				GameScreen.snowHintY = a.posY;
				GameScreen.snowHintActor = a;
				GameScreen.log("snowCount = " + GameScreen.snowCount);
			}
		} else {
			a.recycle();
		}
	}

	/** Snow state machine: each tap drops a reward until it melts. */
	private void tickSnowman() {
		if (hasFlag(512)) {
			GameScreen.triggerHint(9);
			updateScreenPos();
			if (anim == null) {
				anim = new MediaEngine(GameScreen.sprites[animIndex], screenX, screenY);
			}
			if (state == 2) {
				if (anim != null) {
					anim.play(3, 1);
				}
				int roll;
				if ((roll = GameBase.random(0, 101)) < 5 && !GameScreen.alwaysDrop) {
					spawnEffectEx(15004, 1, posX, posY, false);
					GameScreen.playSoundEffect(68, 1);
				} else if (roll >= 10 && !GameScreen.alwaysDrop) {
					int level = GameSession.getPlayerLevel();
					int percent;
					if (level <= 11) {
						percent = 90;
					} else if (level <= 35) {
						percent = 130;
					} else {
						percent = 150;
					}
					int gold = (level << 2) * percent / 100;
					spawnEffectEx(15001, gold, posX, posY, true);
					GameScreen.playSoundEffect(70, 1);
					String[] args = {
							"INT:0",
							"INT:0",
							"INT:" + gold,
							"INT:20499",
							"INT:23450",
							"INT:0",
							"INT:0",
							GameScreen.getSessionTag()
					};
					GameScreen.flushReport();
				} else {
					GameScreen.playSound(88);
					spawnEffectEx(15002, 1, posX, posY, false);
					String[] args = {
							"INT:" + (GameSession.getCounter(2) + 1),
							"INT:1",
							"INT:0",
							"INT:20499",
							"INT:23450",
							"INT:0",
							"INT:0",
							GameScreen.getSessionTag()
					};
					GameScreen.flushReport();
				}
				state++;
			} else if (state != 3) {
				spawnEffectEx(15001, 1, posX, posY, true);
				GameScreen.playSoundEffect(70, 1);
				if (anim != null) {
					anim.play(4, 1);
				}
				state++;
			}
		}
		if (anim != null) {
			anim.offsetX = screenX;
			anim.offsetY = screenY;
			anim.advance(GameBase.frameTime);
		}
		if (state == 3 && anim != null && anim.isFinished()) {
			applyPhysicsMask(tileX, tileY, 64);
			GameScreen.snowCount--;
			GameScreen.log("snowCount = " + GameScreen.snowCount);
			recycle();
		}
	}

	/** Store the current screen position as the staging position. */
	public final void recordScreenPos() {
		updateScreenPos();
		GameScreen.stagingX = screenX;
		GameScreen.stagingY = screenY;
	}

	/** Create a timer actor (type 10000) with optional animation. */
	public static Actor createWith(boolean withAnim) {
		Actor a = allocate();
		a.initAt(withAnim);
		addToBucket(a, 2);
		return a;
	}

	/** Initialize a timer actor (type 10000). */
	public final void initAt(boolean animate) {
		layer = 2;
		kind = 10000;
		type = 10000;
		stateTime = GameScreen.getGameTime();
		state = 0;
		animIndex = 135;
		if (animate) {
			anim = new MediaEngine(GameScreen.sprites[animIndex], 0, 0);
			anim.play(3, -1);
			anim.setTransform();
		}
		setSelected(true);
		clearFlag(16);
		clearFlag(32);
	}

	/** Timer actor: becomes collectable after 10 s and pays a reward when tapped. */
	private void tickTimer() {
		if (state == 0 && GameScreen.getGameTime() - stateTime >= 10000L) {
			state = 1;
		}
		updateScreenPos();
		boolean clicked = hasFlag(512);
		if (state == 1) {
			GameScreen.setCursor(labelOffset[0], labelOffset[1]);
			int anchor = GameScreen.hitSprite(5, 9, 9, screenX + GameScreen.cursorOffsetX,
					screenY + GameScreen.cursorOffsetY);
			clicked = clicked || anchor != -1;
		}
		if (state != 1 && state != 0) {
			clicked = false;
		}
		if (clicked) {
			int taskIndex;
			if ((taskIndex = GameScreen.getNeighborState()) == 1 || taskIndex == 3) {
				GameSession.onTimerCollected();
			}
			if (taskIndex == 4) {
				GameScreen.checkFinishTarget(13, 1);
			}
			GameScreen.checkFinishTarget(13, 2);
			if (anim == null) {
				anim = new MediaEngine(GameScreen.sprites[animIndex], screenX, screenY);
			}
			if (state == 0) {
				state = 2;
			} else if (state == 1) {
				state = 3;
			}
			if (anim != null) {
				anim.play(2, 1);
			}
			frame = -1;
			GameScreen.timerData[2] = GameScreen.getGameTime();
			GameSession.saveTimer(GameScreen.timerData, GameScreen.timerStore, true);
			GameScreen.playSoundEffect(85, 1);
			if (GameScreen.isSpriteActive(5, 9, -1)) {
				GameScreen.openRewardScreen();
			} else {
				GameScreen.closeRewardScreen();
			}
		}
		if (anim != null) {
			GameScreen.effectX = screenX;
			GameScreen.effectY = screenY;
			anim.offsetX = screenX;
			anim.offsetY = screenY;
			anim.advance(GameBase.frameTime);
			if (anim.isFinished()) {
				if (state == 2) {
					int amount = GameScreen.rewardMultiplier * 100;
					int bonus = GameScreen.rewardMultiplier * 100 / 2;
					GameScreen.messageText = GameScreen.getText(15372);
					GameScreen.messageText = GameScreen.replace(GameScreen.messageText, "{%0}", GameScreen.formatNumber(amount));
					GameScreen.messageText = GameScreen.replace(GameScreen.messageText, "{%1}", GameScreen.formatNumber(bonus));
					GameSession.addResource(3, amount + bonus);
					GameScreen.refreshPanel(16);
				} else if (state == 3) {
					int amount = GameScreen.rewardMultiplier * 100;
					GameScreen.messageText = GameScreen.getText(15371);
					GameScreen.messageText = GameScreen.replace(GameScreen.messageText, "{%0}", GameScreen.formatNumber(amount));
					GameSession.addResource(3, amount);
					GameScreen.refreshPanel(16);
				} else if (state == 4) {
					GameScreen.messageText = GameScreen.getText(15373);
					GameScreen.messageText = GameScreen.replace(GameScreen.messageText, "{%0}", GameScreen.formatNumber(1));
					GameSession.addResource(2, 1);
					GameScreen.refreshPanel(16);
				}
				state = 5;
				anim = null;
			}
		}
	}
}
