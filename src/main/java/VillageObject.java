/**
 * A single object in the village: buildings, fields, decorations, bonus pickups, effects and
 * other village entities.
 *
 * Objects are kept in per-bucket doubly-linked lists, are obtained through allocate(), can be
 * written to and read from a save buffer, and handle their own update, drawing and hit tests.
 */
public class VillageObject {

    // Heads and tails of the per-bucket linked lists (8 buckets)
    public static VillageObject[] cellHeads = new VillageObject[8];
    /**
     * unlink() moves the tail back to the previous object when the last one leaves, so once a
     * bucket's only object is unlinked, both its head and its tail are null.
     */
    public static VillageObject[] cellTails = new VillageObject[8];

    // Linked list navigation
    public VillageObject nextInCell;
    /**
     * This is null for the first object of a bucket. In that case unlink() moves cellHeads to the
     * next object instead of patching a neighbour.
     */
    public VillageObject prevInCell;
    /**
     * This is the bucket whose head and tail unlink() must update. reset() puts it back to -1
     * without touching the list, so unlink() has to run first for an object that is still linked.
     */
    public int cellIndex = -1;

    // Core object properties
    int kind;           // Object kind; selects init, update and draw behaviour
    /**
     * Compared against the first column of rows in IceAgeCanvas.buildingTable and decorationTable,
     * and passed to KungfuFishGame lookups, to find the table row that drives costs, durations and
     * rewards.
     */
    int templateId;     // Template id of this object
    /**
     * setPosition() changes these only on a real move and then recomputes yOrder. The bonus flight
     * and tick()'s restart write them directly, which skips that step.
     */
    int posX, posY;     // World position
    /**
     * updateDepth() builds this as posY shifted left 10 bits plus posX. A larger Y therefore sorts
     * later, and X only breaks ties while it stays within 0 to 1023. Some objects instead get a
     * running id from nextIdValue() or IdGenerator.
     */
    int yOrder;         // Y-order for depth sorting
    /**
     * This is a cache filled by refreshRenderPosition() from posX/posY through GameWorld. It must
     * be refreshed after the object or the view moves, before drawing or icon hit tests. Bonus
     * flight writes it directly.
     */
    int renderX, renderY; // Screen coordinates for rendering (cached)
    /**
     * This is the top-left tile of the footprint. containsTile() and intersectsRect() treat the
     * footprint as tileX to tileX+widthTiles-1 by tileY to tileY+heightTiles-1.
     */
    int tileY, tileX;   // Village tile coordinates
    /**
     * Zero or less means no footprint: the corner getters then use a single tile step, and
     * setPhysicsMask() marks nothing. flip() swaps the two values.
     */
    int widthTiles, heightTiles; // Object dimensions in tiles
    /**
     * Bits used here: 1 update queue, 4 moved, 8 draw list, 16, 32 hidden, 64 busy icon, 128
     * highlighted, 256 tapped, 512 ready, 1024 per-module hit test, 2048 no hit or bounds, 4096
     * bar running, 8192 turned, 16384 being moved, 65536 icon 7, 131072 large footprint, 262144
     * blocked, 524288 highlight request.
     */
    int flags;          // Bitfield of object state flags
    /**
     * The meaning depends on kind. For kinds 1 and 2, state 1 waits for getDuration() and state 2
     * runs the collect bar; state 3 (kind 1 only) runs a second bar. Bonuses use 0 to 4 for their
     * flight, snow counts taps, and kind 10000 uses 0 to 5 for its collect cycle.
     */
    int state;          // Current object state
    /**
     * The init methods set this and getCategory() returns it. It is separate from the bucket
     * number that createFromData() and readState() pass to ActorLinker.linkActor().
     */
    int category;       // Object category
    /**
     * Kind 1 uses 22 entries: [0] worker drawable, [1] level, [2] active slot, [3] owned, [4]
     * phase, [5] working, [6] ready, [7] countdown, [8..15] four slot points, [16..19] slot mirror
     * flags, [20] stock and [21] idle timer in ms.
     */
    int[] data;         // Object-specific data (layout depends on kind)
    /**
     * In state 1 of kinds 1 and 2 this holds a start time from VillageSave.currentTimeOffset().
     * While a bar, bonus flight or tick() runs, it holds milliseconds added from
     * Platform.frameDelta, so its meaning follows state and flags.
     */
    long timer;         // Drawable or effect timer
    /**
     * This indexes IceAgeCanvas.sprites through getAnim(). For kind 1, setAnimIndex() derives it
     * from IceAgeCanvas.animTable.
     */
    int animId;         // Drawable index
    /**
     * A value of -1 means no static frame. renderWithCull() then draws the main sprite, and
     * getBoundsInto() returns false when there is also no sprite.
     */
    int frameIndex;     // Drawable frame used when there is no main sprite
    /**
     * renderWithCull() selects this palette on the shared Drawable only for the duration of a
     * draw. Worker sprites copy it as their paletteIndex.
     */
    int spriteOffset;   // Drawable variant used when drawing

    // Sprite management
    Sprite mainSprite;          // Primary visual representation
    /**
     * For kind 1 there are five entries: 0 to 3 are workers placed at the slot points, and 4 is an
     * overlay drawn at the active slot. Entries stay null until a worker or phase needs them.
     */
    Sprite[] slotSprites;       // Sub-slot sprites (worker positions)
    /**
     * computeHeaderPosition() allocates and fills this. drawProgressBar(), drawStatusIcon(),
     * hitTestBuildArea(), updateEffect() and drawEffect() read it, so it must have been computed
     * first.
     */
    int[] labelPosition;            // Offset of status icons above the object

    public static VillageObject[] pool = new VillageObject[30];
    public static int poolSize;
    /**
     * advanceIterator() uses this as the index of the bucket that selected belongs to. It moves
     * forward whenever a bucket runs out.
     */
    public static int poolFree;
    /**
     * This is the current object of the walk in advanceIterator(). It is null once no later bucket
     * holds objects.
     */
    public static VillageObject selected;
    /**
     * flip() sets this and setPlacement() consumes it, reporting mission event 21 once and
     * clearing it.
     */
    public static boolean dirty;

    public static int[] templateTable = new int[601];

    // Temporary working storage
    static int[] hitPoints = new int[4];      // Hit test polygon
    /**
     * These buffers are static and shared by all objects. A value is only valid until the next hit
     * test, header computation or corner query overwrites it.
     */
    static int[] scratchPoints = new int[4];        // Scratch buffer for point calculations
    static int[] scratchPosition = new int[2];      // Scratch position buffer

    static int nextId;  // Last id handed out by IdGenerator.nextIdA()
    static int objectCount;  // Last id handed out by nextIdValue()
    static int maxObjects = 100000;

    // Allocated by initStatics()
    public static VillageObject[] allObjects;
    public static int[][] positionTable;

    /**
     * Step interval of tick(). The accumulated frame time must exceed 25 ms before a step, and
     * each step takes 25 ms off the total.
     */
    private static final long CooldownPeriod = 25L;


    // Resets all fields to their defaults
    public final void reset() {
        // Reset linked list pointers
        nextInCell = null;
        // Only this object's own pointers are cleared here. Its bucket neighbours and cellHeads
        // still point to it, so an object that is still linked needs unlink() first, as destroy()
        // does.
        prevInCell = null;
        cellIndex = -1;

        // Reset core properties
        kind = 0;
        templateId = 0;
        posX = 0;
        posY = 0;
        tileX = 0;
        tileY = 0;
        widthTiles = 0;
        heightTiles = 0;
        yOrder = 0;
        renderX = 0;
        renderY = 0;

        flags = 0;
        state = 0;
        category = 0;
        spriteOffset = 0;
        data = null;

        // Release sprites
        if (mainSprite != null) {
            // Each sprite this object owns is reset before the reference is dropped, so a pooled
            // object does not carry an old animation into its next use.
            mainSprite.reset();
        }
        mainSprite = null;

        if (slotSprites != null) {
            for (int i = 0; i < slotSprites.length; i++) {
                if (slotSprites[i] != null) {
                    slotSprites[i].reset();
                }
            }
        }
        slotSprites = null;

        animId = 0;
        frameIndex = 0;
        timer = 0L;
        labelPosition = null;
    }

    // Unlinks this object from its bucket list
    public final void unlink() {
        // Only objects with cellIndex 0 to 7 are unlinked. -1 marks an object that is in no
        // list, so a second call does nothing. The bucket's head or tail moves when this object is
        // first or last.
        if (cellIndex >= 0 && cellIndex < 8) {
            // Fix previous pointer
            if (prevInCell != null) {
                prevInCell.nextInCell = nextInCell;
            } else {
                cellHeads[cellIndex] = nextInCell;
            }

            // Fix next pointer
            if (nextInCell != null) {
                nextInCell.prevInCell = prevInCell;
            } else {
                cellTails[cellIndex] = prevInCell;
            }

            // Clear links
            cellIndex = -1;
            // After the neighbours are patched, cellIndex -1 makes any further unlink() call a
            // no-op.
            nextInCell = null;
            prevInCell = null;
        }
    }

    // Finds the first object with the given template id in a bucket
    public static VillageObject findInCell(int templateId, int bucket) {
        // A linear walk from the bucket head that returns the first match in list order. It
        // returns null when the bucket is empty or holds no such template. bucket must be 0 to 7.
        VillageObject obj = cellHeads[bucket];
        while (obj != null && obj.templateId != templateId) {
            obj = obj.nextInCell;
        }
        return obj;
    }

    // Advances the iterator, moving on to the next non-empty bucket when needed
    static void advanceIterator() {
        // selected must be non-null on entry. When no later bucket has objects, selected
        // stays null, which ends the walk.
        selected = selected.nextInCell;
        if (selected == null) {
            // The search starts at the bucket after the exhausted one. Once poolFree reaches 8 the
            // loop does not run and selected stays null.
            poolFree++;
            // Find next non-empty bucket
            for (int i = poolFree; i < cellHeads.length; i++) {
                if (cellHeads[i] != null) {
                    poolFree = i;
                    selected = cellHeads[i];
                    break;
                }
            }
        }
    }

    public static VillageObject create(int key) {
        VillageObject obj = null;
        // A negative kind means the key has no known class. The method then returns null without
        // creating anything or touching ActorStats.
        int kind = ActorFactory.templateClass(key);
        if (kind >= 0) {
            obj = create(kind, key);
        } else {
            obj = null;
        }
        return obj;
    }

    public static VillageObject create(int kind, int templateId) {
        return createFromData(kind, templateId, null);
    }

    /**
     * Kinds 5 and 51 are built by Roamer and not linked here. Every other kind takes a pooled
     * object, is initialised by kind and is linked into a bucket. Unknown kinds are linked in
     * bucket 2 with no init.
     */
    public static VillageObject createFromData(int kind, int templateId, short[] params) {
        VillageObject obj = null;
        ActorStats.incrementStat(kind);
        // ActorStats has already been incremented above for every kind, including the Roamer
        // kinds.
        if (kind == 5 || kind == 51) {
            obj = Roamer.createWithType(kind, templateId);
        } else {
            obj = allocate();
            int category = 2; // list bucket
            switch (kind) {
                case 1:
                    obj.initBuilding(templateId, params);
                    break;
                case 2:
                    obj.initField(templateId, params);
                    break;
                case 4:
                    obj.initHarvest(templateId, params);
                    category = 3;
                    break;
                // loadFromShorts() and initFromShorts() read the kind from params[0], so params
                // must be non-null for kinds 6 and 10.
                case 6:
                    obj.loadFromShorts(params);
                    category = 1;
                    break;
                // Kinds 7 and 9 are only linked here. Bonus pickups set up through spawn() use
                // allocate() and initBonus() instead.
                case 7:
                    category = 5;
                    break;
                case 9:
                    category = 1;
                    break;
                case 10:
                    obj.initFromShorts(params);
                    category = 0;
                    break;
                case 203:
                    obj.initTemplate(templateId, params);
                    category = 7;
                    break;
                default:
                    break;
            }
            // The bucket chosen by the switch is used only for linking. It is not stored in the
            // object's category field.
            ActorLinker.linkActor(obj, category);
        }
        return obj;
    }

    public static VillageObject allocate() {
        // A recycled object from ObjectPool is returned without any init or linking. The caller's
        // init method must set every field its kind uses.
        VillageObject obj = ObjectPool.obtain();
        if (obj == null) {
            obj = new VillageObject();
        }
        // The serial advances whether the object was recycled or newly built.
        ActorStats.nextSerial();
        return obj;
    }

    /// Recalculate screen coordinates (renderX/renderY) from world position.
    final void refreshRenderPosition() {
        // Both values depend on the current view, so they are recomputed on each call rather than
        // kept from an earlier frame.
        renderX = GameWorld.worldToViewX(posX);
        renderY = GameWorld.worldToViewY(posY);
    }

    public final void setPosition(int x, int y) {
        // Only a real change calls onMoved(). Repeating the same point neither re-sorts the object
        // nor sets flag 4.
        if (this.posX != x || this.posY != y) {
            this.posX = x;
            this.posY = y;
            onMoved();
        }
    }

    public final void setTileCoords(int tx, int ty) {
        // posX/posY are left unchanged. updatePosition() or syncTileFromPos() must follow to bring
        // the world point in line with the tile.
        this.tileX = tx;
        this.tileY = ty;
    }

    public final void updatePosition() {
        // Uses the tile's world point; syncTileFromPos below uses the tile's corner point
        // instead.
        setPosition(GameWorld.tileToScreenX(tileX, tileY), GameWorld.tileToScreenY(tileX, tileY));
    }

    public final void syncTileFromPos() {
        setPosition(GameWorld.tileCenterX(tileX, tileY), GameWorld.tileBaseY(tileX, tileY));
    }

    public final void onMoved() {
        // Depth is recomputed from the new point so draw order follows the move. Nothing in this
        // class clears flag 4 again.
        updateDepth();
        setFlag(4);
    }

    public final int getTileX() {
        return tileX;
    }

    public final int getTileY() {
        return tileY;
    }

    public final int getX() {
        return posX;
    }

    public final int getY() {
        return posY;
    }

    public final int getWidth() {
        return widthTiles;
    }

    public final int getHeight() {
        return heightTiles;
    }

    public final void setSize(int tilesX, int tilesY) {
        // Neither yOrder nor the tile marks are recomputed. Callers run updateDepth() and the mask
        // methods themselves.
        widthTiles = tilesX;
        heightTiles = tilesY;
    }

    public final void getPosition(int[] ref) {
        ref[0] = posX;
        ref[1] = posY;
    }

    public final void getCornerA(int[] ref) {
        // Adds half of widthTiles steps along the X tile vector (mapInfo[4], mapInfo[5]) plus half
        // of heightTiles steps along the Y vector (mapInfo[6], mapInfo[7]). Example: a 4 by 4
        // footprint with vectors (32,16) and (-32,16) gives posX+0, posY+64.
        int tilesX = widthTiles;
        int tilesY = heightTiles;
        // Only the size that is zero or negative is taken as 1 here. The other corner getters fall
        // back to one step on both axes when either size is missing.
        if (tilesX <= 0) tilesX = 1;
        if (tilesY <= 0) tilesY = 1;
        ref[0] = (IceAgeCanvas.mapInfo[4] * tilesX + IceAgeCanvas.mapInfo[6] * tilesY) >> 1;
        ref[1] = (IceAgeCanvas.mapInfo[5] * tilesX + IceAgeCanvas.mapInfo[7] * tilesY) >> 1;
        ref[0] += posX;
        ref[1] += posY;
    }

    public final void getCornerB(int[] ref) {
        // This is the far end of the Y edge: posX/posY plus heightTiles steps of (mapInfo[6],
        // mapInfo[7]).
        ref[0] = posX;
        ref[1] = posY;
        if (widthTiles <= 0 || heightTiles <= 0) {
            ref[0] += IceAgeCanvas.mapInfo[6];
            ref[1] += IceAgeCanvas.mapInfo[7];
        } else {
            ref[0] += IceAgeCanvas.mapInfo[6] * heightTiles;
            ref[1] += IceAgeCanvas.mapInfo[7] * heightTiles;
        }
    }

    public final void getCornerC(int[] ref) {
        // This is the far end of the X edge: posX/posY plus widthTiles steps of (mapInfo[4],
        // mapInfo[5]).
        ref[0] = posX;
        ref[1] = posY;
        if (widthTiles <= 0 || heightTiles <= 0) {
            ref[0] += IceAgeCanvas.mapInfo[4];
            ref[1] += IceAgeCanvas.mapInfo[5];
        } else {
            ref[0] += IceAgeCanvas.mapInfo[4] * widthTiles;
            ref[1] += IceAgeCanvas.mapInfo[5] * widthTiles;
        }
    }

    public final void getCornerD(int[] ref) {
        // This is the corner opposite posX/posY, the sum of both edges. Example with the vectors
        // above: a 2 by 3 footprint gives (64-96, 32+48) = (-32, 80).
        ref[0] = posX;
        ref[1] = posY;
        if (widthTiles <= 0 || heightTiles <= 0) {
            ref[0] += IceAgeCanvas.mapInfo[4] + IceAgeCanvas.mapInfo[6];
            ref[1] += IceAgeCanvas.mapInfo[5] + IceAgeCanvas.mapInfo[7];
        } else {
            ref[0] += IceAgeCanvas.mapInfo[4] * widthTiles + IceAgeCanvas.mapInfo[6] * heightTiles;
            ref[1] += IceAgeCanvas.mapInfo[5] * widthTiles + IceAgeCanvas.mapInfo[7] * heightTiles;
        }
    }

    public final Drawable getAnim() {
        // animId must be a valid index into IceAgeCanvas.sprites.
        return IceAgeCanvas.sprites[animId];
    }

    // Flags -----------------------------

    public final void setFlag(int bits) {
        flags |= bits;
    }

    public final void clearFlag(int bits) {
        flags &= ~bits;
    }

    public final boolean hasFlag(int bit) {
        return (flags & bit) != 0;
    }

    public final boolean isBusy() {
        return hasFlag(64);
    }

    public final boolean isFlipped() {
        return hasFlag(8192);
    }

    public final void flip() {
        // The sizes are swapped before the flag toggles, so a 2 by 3 footprint becomes 3 by 2.
        // Neither yOrder nor the tile marks change here; readState() calls updateDepth() after
        // flip().
        int temp = widthTiles;
        widthTiles = heightTiles;
        heightTiles = temp;
        // This ends up true only when the object is turned by this call. Animation 1 is then used
        // instead of 0.
        boolean flipped = false;
        if (hasFlag(8192)) {
            clearFlag(8192);
        } else {
            flipped = true;
            setFlag(8192);
        }
        int anim;
        if (isBuilding()) {
            if (mainSprite != null) {
                // The icon offset, slot points and slot mirror flags are rebuilt from the new
                // animation before refreshSlots(). refreshSlots() reads the flags that
                // setSlotOffsets() has just written.
                anim = flipped ? 1 : 0;
                mainSprite.setAnim(anim, -1);
                computeHeaderPosition();
                computeSlotPositions(anim);
                setSlotOffsets(anim);
                refreshSlots();
            }
        } else if (isField()) {
            if (mainSprite != null) {
                anim = flipped ? 1 : 0;
                if (isTemplate22()) {
                    // Template 22 fields take their base animation from column 3 of the vehicle
                    // row stored in data[1], and use the next animation when turned.
                    int vehicles = data[1];
                    anim = IdGenerator.slotOffset(IceAgeCanvas.vehicleTable[vehicles][3]);
                    if (flipped) {
                        anim++;
                    }
                }
                mainSprite.setAnim(anim, -1);
                if (isTemplate22()) {
                    // keepAssigned true reuses the stored point indices, so each worker keeps its
                    // spot but takes that spot's position in the new animation.
                    assignWorkers(true);
                }
            }
        } else if (isKindFour() && !PhysicsMask.isAttached(this)) {
            if (mainSprite != null) {
                anim = flipped ? 1 : 0;
                mainSprite.setAnim(anim, -1);
            } else {
                frameIndex = flipped ? 2 : 1;
            }
        }

        // The flip is recorded for setPlacement(), which reports it as mission event 21.
        dirty = true;
    }

    public final boolean isVisible() {
        // Flag 32 is set by initTemplate(), initFromShorts() and the bonus flight. initSnow() and
        // initEffect() clear it.
        return !hasFlag(32);
    }

    public final boolean isBlocked() {
        return hasFlag(262144);
    }

    public final boolean isInteractable() {
        return hasFlag(1024);
    }

    public final boolean isTimerRunning() {
        return hasFlag(4096);
    }

    public final void removeFromListA() {
        // Flag 1 records membership of GameWorld's update queue, so GameWorld is only asked to
        // remove objects that are actually in the queue.
        if (hasFlag(1)) {
            clearFlag(1);
            GameWorld.removeFromUpdateQueue(this);
        }
    }

    public final void removeFromListB() {
        // Flag 8 mirrors draw-list membership, the same bit that setRegistered() maintains.
        if (hasFlag(8)) {
            clearFlag(8);
            GameWorld.removeFromDrawList(this);
        }
    }

    public final void destroy() {
        // The object leaves the update queue, the draw list and its bucket before it may be
        // reused. Objects where isKindFive() or isKindTen() holds (kinds 5, 51 and 10000) are not
        // passed to ObjectPool.
        removeFromListA();
        removeFromListB();
        unlink();
        if (!isKindFive() && !isKindTen()) {
            ObjectPool.recycle(this);
        }
        // This mirrors ActorStats.incrementStat(kind) in createFromData().
        ActorStats.decrementStat(kind);
    }

    // Sorting depth for isometric rendering
    public final void setYOrder(int order) {
        yOrder = order;
    }

    final void updateDepth() {
        // Square footprints use the plain key (posY << 10) + posX. Kinds 51, 10000 and 5 add half
        // of mapInfo[9] rows and half of mapInfo[8]. For other shapes the width test runs first;
        // shapes where neither side divides the other also use the plain key.
        if (heightTiles != widthTiles) {
            if (widthTiles % heightTiles == 0) {
                // Example with mapInfo[8] = 32 and mapInfo[9] = 16: a 4 by 2 object at (100, 200)
                // gets 204800 + 100 - (16 << 10) + 4*32*2 = 188772.
                yOrder = (posY << 10) + posX - (heightTiles * IceAgeCanvas.mapInfo[9] / 2 << 10) + widthTiles * IceAgeCanvas.mapInfo[8] * 2;
                return;
            }
            if (heightTiles % widthTiles == 0) {
                // A footprint taller than it is wide by a whole multiple gets half a row of
                // mapInfo[9], plus width times mapInfo[8], plus 1.
                yOrder = (posY << 10) + posX + (IceAgeCanvas.mapInfo[9] / 2 << 10) + widthTiles * IceAgeCanvas.mapInfo[8] + 1;
                return;
            }
            yOrder = (posY << 10) + posX;
        } else {
            yOrder = (posY << 10) + posX;
            if (isKindTen() || isKindFive()) {
                yOrder += (IceAgeCanvas.mapInfo[9] / 2 << 10) + IceAgeCanvas.mapInfo[8] / 2;
            }
        }
    }

    // -----------------------------

    public final int writeState(byte[] buf, int idx) {
        // While the selected object is being moved in game mode 3, the tile its move started from is
        // saved instead of its current one, as the move is not committed yet (flag 16384, which the
        // drop clears while the frame still runs in mode 3).
        boolean useSelectedTile = IceAgeCanvas.moveActor == this && hasFlag(16384) && IceAgeCanvas.currentState == 3;
        // The record is kind, templateId, tile X, tile Y, state and flags as ints at offsets 0 to
        // 20. Kinds 1 and 2 add an 8-byte timer at 24. The return value is 32 for those, 24 for
        // kind 4 and 0 for other kinds.
        int size = 0;
        // Platform.writeInt's return value is used as the next write index, which is what lets the
        // calls nest.
        idx = Platform.writeInt(buf, Platform.writeInt(buf, idx, kind), templateId);
        idx = useSelectedTile ? Platform.writeInt(buf, Platform.writeInt(buf, idx, IceAgeCanvas.moveStartX), IceAgeCanvas.moveStartY) : Platform.writeInt(buf, Platform.writeInt(buf, idx, tileX), tileY);
        idx = Platform.writeInt(buf, Platform.writeInt(buf, idx, state), flags);
        switch (kind) {
            case 1:
                size = 32;
                Platform.writeLong(buf, idx, timer);
                break;
            case 2:
                size = 32;
                Platform.writeLong(buf, idx, timer);
                break;
            case 4:
                size = 24;
                break;
        }
        return size;
    }

    /**
     * Reads the layout writeState() writes, then re-runs the kind's init with null params, so
     * table-driven fields come from the current templates. The saved flags are not copied
     * wholesale; only bits 64, 4096 and 8192 are replayed.
     */
    public final int readState(byte[] buf, int idx) {
        int size;
        kind = Platform.readInt(buf, idx + 0);
        templateId = Platform.readInt(buf, idx + 4);
        tileX = Platform.readInt(buf, idx + 8);
        tileY = Platform.readInt(buf, idx + 12);

        int savedState = Platform.readInt(buf, idx + 16);

        int flags2 = Platform.readInt(buf, idx + 20);

        int category = 2;
        switch (kind) {
            case 1:
                initBuilding(templateId, null);
                // Worker sprites are rebuilt from GameScreen's count for the template before the
                // saved state and timer are applied.
                initPlacement();
                setStateValue(savedState);
                // The saved start time or bar progress is restored exactly, because posX/posY and
                // the timer are not derived from the tile.
                timer = Platform.readLong(buf, idx + 24);
                // The world point is derived from the saved tile, since posX/posY are not part of
                // the record.
                updatePosition();

                // Apply flags
                if ((flags2 & 64) != 0) setFlag(64);
                if ((flags2 & 4096) != 0) setFlag(4096);
                // Turning goes through flip(), so the footprint, animation and slots are turned as
                // well, not just the bit.
                if ((flags2 & 8192) != 0) flip();
                // Depth is recomputed after flip() because flip swaps the sizes the depth formula
                // uses.
                updateDepth();
                size = 32;
                break;

            case 2:
                initField(templateId, null);
                setStateValue(savedState);
                // This overwrites the current time that initField() stored, so a state 1 field
                // keeps counting from its saved start.
                timer = Platform.readLong(buf, idx + 24);
                updatePosition();

                // Apply flags
                if ((flags2 & 64) != 0) setFlag(64);
                if ((flags2 & 4096) != 0) setFlag(4096);
                if ((flags2 & 8192) != 0) flip();
                updateDepth();
                size = 32;
                break;

            case 4:
                initHarvest(templateId, null);
                updatePosition();

                // Apply flags
                if ((flags2 & 8192) != 0) flip();
                updateDepth();
                category = 3;
                size = 24;
                break;

            default:
                // Unknown kinds still get a physics mask and are linked into bucket 2. The
                // returned size of 24 matches the fixed part of the record.
                ActorStats.log("Not know template in  rms_exec_loadVillageObj() ");
                size = 24;
                break;
        }

        // Tiles are marked only now that the footprint and its possibly turned size are final.
        applyPhysicsMask();
        ActorLinker.linkActor(this, category);
        return size;
    }

    public final void setRegistered(boolean registered) {
        // Flag 8 keeps GameWorld from receiving the same object twice on the draw list, or a
        // removal for an object it does not hold.
        if (registered) {
            if (hasFlag(8)) return;
            setFlag(8);
            GameWorld.addToDrawList(this);
        } else {
            if (!hasFlag(8)) return;
            clearFlag(8);
            GameWorld.removeFromDrawList(this);
        }
    }

    public final int getTemplateId() {
        return templateId;
    }

    public final boolean hasState(int s) {
        return state == s;
    }

    public final int getCategory() {
        return category;
    }

    public final void setStateValue(int s) {
        state = s;
    }

    public final boolean isClear() {
        // Only the top-left tile is checked for physics bit 1, whatever the size of the footprint.
        return !GameWorld.hasPhysicsFlag(tileX, tileY, 1);
    }

    // Counts the objects of the given kind; kinds 2 and 4 only count special, unoccupied ones
    public static int countByKind(int kind) {
        int count = 0;

        for (int bucket = 0; bucket < 8; bucket++) {
            VillageObject obj = cellHeads[bucket];
            while (obj != null) {
                // Kind 2 counts only fields of item category 2, and kind 4 only decorations of
                // item category 3, each only when its tile lacks bit 1.
                if (obj.kind == kind) {
                    if (kind == 2) {
                        if (obj.isTypeA() && obj.isClear()) {
                            count++;
                        }
                    } else if (kind == 4) {
                        if (obj.isTypeB() && obj.isClear()) {
                            count++;
                        }
                    } else {
                        count++;
                    }
                }
                obj = obj.nextInCell;
            }
        }

        // The selected object is not counted in game mode 3
        if (IceAgeCanvas.currentState == 3 && IceAgeCanvas.moveActor != null) {
            if (IceAgeCanvas.moveActor.kind == kind) {
                count--;
            }
        }

        return count;
    }

    // Bounds ------------------

    public final boolean drawSprite(int[] dimensions, Sprite sprite, int xOffset, int yOffset) {
        // Nothing is drawn here. The method writes the rectangle of the sprite's current frame,
        // placed at the object point plus the offset, into dimensions. It returns false and leaves
        // dimensions unchanged when there is no sprite or no animation.
        if (sprite == null || sprite.animation < 0) {
            return false;
        }
        sprite.sprite.getRect(
                dimensions,
                sprite.animation,
                sprite.frame,
                posX + xOffset,
                posY + yOffset,
                sprite.transform
        );
        return true;
    }

    // alias
    public final boolean containsPoint(int x, int y) {
        // Same as hitTest() with the icon area of a busy object counted.
        return hitTest(x, y, true);
    }

    // Tests whether the point hits this object
    public final boolean hitTest(int x, int y, boolean includeBuildingArea) {
        if (!isVisible()) return false;

        boolean hit = false;

        // The icon above a busy object (flag 64) counts as part of it. This check runs before the
        // flag 2048 test, so such an object can still be tapped through its icon.
        if (includeBuildingArea && isBusy()) {
            boolean inBuildArea = hitTestBuildArea();
            if (inBuildArea) return true;
        }

        if (hasFlag(2048)) return false;

        Drawable anim = getAnim();
        int animIndex = this.frameIndex;
        int yOff = 0;
        int xOff = 0;
        int stride = 0;
        // Kinds 7 and 11 always test their static frame even when a main sprite exists; snow gets
        // one after its first tap.
        boolean hasSprite = mainSprite != null && mainSprite.animation >= 0;

        if (isKindSeven() || isKindEleven()) {
            hasSprite = false;
        }

        if (hasSprite) {
            // With a live sprite, the playing frame, its flags and the animation's offset are
            // used, so the test matches what is drawn.
            anim = mainSprite.sprite;
            animIndex = mainSprite.currentValue();
            stride = anim.getAFrameFlags(
                    mainSprite.animation,
                    mainSprite.frame,
                    mainSprite.transform
            );
            xOff = anim.getAnimFrameOffsetX(mainSprite.animation, mainSprite.frame);
            yOff = anim.getAnimFrameOffsetY(mainSprite.animation, mainSprite.frame);
        }

        if (animIndex >= 0) {
            // Interactable objects (flag 1024) are tested against each module of the frame, which
            // follows the drawn shape. Others are tested against the whole frame rectangle.
            if (isInteractable()) {
                hit = hitTestAnim(anim, x, y, animIndex, stride, xOff, yOff);
            } else {
                getAnim().getRect(
                        hitPoints,
                        animIndex,
                        posX + xOff,
                        posY + yOff,
                        stride
                );
                hit = (hitPoints != null && IceAgeCanvas.contains(x, y, hitPoints));
            }
        }

        if (!hit && isBuilding()) {
            hit = false;
        }

        return hit;
    }

    // Tests the point against every hit area of the frame
    public final boolean hitTestAnim(Drawable anim, int x, int y,
                               int animIndex, int stride, int xOff, int yOff) {
        // The loop stops at the first module containing the point. A frame with no modules never
        // hits.
        int vertexCount = anim.getFrameModuleCount(animIndex);
        for (int i = 0; i < vertexCount; i++) {
            anim.getFModuleRect(scratchPoints, animIndex, i,
                    posX + xOff, posY + yOff, stride);
            if (IceAgeCanvas.contains(x, y, scratchPoints)) {
                return true;
            }
        }
        return false;
    }

    // Writes the bounds of this object into result.
    // Returns true if bounds were computed.
    public final boolean getBoundsInto(int[] result) {
        // Flag 2048 objects report no bounds. Objects with a main sprite, other than kind 11
        // (0xB), use the sprite's playing frame; the rest use the static frame at posX/posY. The
        // method returns false when neither applies.
        if (hasFlag(2048)) {
            return false;
        }

        boolean ok = false;

        if (mainSprite != null && kind != 0xB) {
            ok = drawSprite(result, mainSprite, 0, 0);
        } else if (frameIndex >= 0) {
            Drawable anim = getAnim();
            if (anim != null) {
                anim.getRect(result, frameIndex, posX, posY, 0);
                ok = true;
            }
        }

        return ok;
    }

    // Writes the bounds of the sprite at the given offset.
    // Returns false if the sprite has no action.
    public static boolean getAnimBounds(int[] dimensions, Sprite sprite, int xOffset, int yOffset, int z) {
        // Unlike drawSprite(), the offsets here are absolute and not added to posX/posY. sprite
        // must not be null.
        if (sprite.animation < 0) {
            return false;
        }

        sprite.sprite.getRect(dimensions,
                sprite.animation,
                xOffset,
                yOffset,
                z,
                sprite.transform
        );

        return true;
    }

    // True for a kind 4 object with a frame, or a kind 6 object
    public final boolean isSpecialBuilding() {
        return (kind == 4 && frameIndex > -1)
                || kind == 6;
    }

    public final void markSelected() {
        // Flag 256 is cleared at the end of updateByType(), so a mark set before an update is seen
        // by that update only.
        setFlag(256);
    }

    public final void notifyRemoved() {
        GameScreen.addRectFromObject(this);
    }

    public final boolean isHighlighted() {
        return hasFlag(128);
    }

    public final boolean needsRefresh() {
        return hasFlag(524288);
    }

    public final boolean isReady() {
        return hasFlag(512);
    }

    // Per-frame update dispatch by kind

    void updateByType() {
        // Kinds not listed, such as 6 and 203, do nothing per frame. The flag clears below still
        // run for them.
        switch (kind) {
            case 1:
                updateBuilding();
                break;
            case 2:
                updateField();
                break;
            case 4:
                updateHarvest();
                break;
            case 7:
                updateBonus();
                break;
            case 10:
                updateProjectile();
                break;
            case 11:
                updateSnow();
                break;
            case 600:
                updateTimerAlias();
                break;
            case 10000:
                updateEffect();
                break;
            default:
                break;
        }
        // The tap and ready marks last for exactly one update, so a single tap cannot trigger the
        // same action on later frames.
        clearFlag(512);
        clearFlag(256);
    }

    // Advances both mainSprite and slotSprites
    final void updateOwnedSlots(int deltaTime) {
        // A sprite with a negative animation is idle and is not advanced.
        if (mainSprite != null && mainSprite.animation >= 0) {
            mainSprite.updateFrame(deltaTime);
        }
        if (slotSprites != null) {
            for (int i = 0; i < slotSprites.length; i++) {
                if (slotSprites[i] != null && slotSprites[i].animation >= 0) {
                    slotSprites[i].updateFrame(deltaTime);
                }
            }
        }
    }

    // Drawing dispatch by kind

    public void draw(boolean cull) {
        // cull is passed on to the kind's draw method. Kinds 11, 600 and 10000 ignore it.
        switch (kind) {
            case 1:
                updateBuilding(cull);
                break;
            case 2:
                updatePlant(cull);
                break;
            case 4:
                updateHarvest(cull);
                break;
            case 6:
                updateAlias(cull);
                break;
            case 7:
                drawBonus(cull);
                break;
            case 10:
                updateProjectileAlias(cull);
                break;
            case 11:
                drawSnow();
                break;
            case 600:
                updateRoad();
                break;
            case 10000:
                drawEffect();
                break;
            default:
                break;
        }
    }

    private void updateBuilding(boolean cull) {
        // The footprint highlight is drawn first, so the building appears on top of it.
        drawSpecial();
        boolean highlighted = false;
        if (isHighlighted()) {
            // Highlighted buildings (flag 128) are drawn inside Platform.beginScale(12).
            // endScale(12) below closes the pass after the slots are drawn.
            Platform.beginScale(12);
            Platform.applyScale(12, 1, 187);
            highlighted = true;
        }
        updateSlotsVisual(cull);
        if (highlighted) {
            Platform.endScale(12);
        }
    }

    private void updatePlant(boolean cull) {
        drawSpecial();
        updateNotDirty(cull);
        if (isTemplate22()) {
            drawWorkers();
        }
    }

    private void updateHarvest(boolean cull) {
        // A kind 4 object attached through PhysicsMask draws its highlight after its body, so the
        // highlight ends up on top of it instead of underneath.
        if (!PhysicsMask.isAttached(this)) {
            drawSpecial();
            updateNotDirty(cull);
        } else {
            updateNotDirty(cull);
            drawSpecial();
        }
    }

    // Moves a sprite to (x, y) and draws it.
    static void setAnimOrigin(Sprite sprite, int x, int y) {
        if (sprite == null || sprite.animation < 0) {
            return;
        }

        sprite.setPosition(x, y);
        sprite.update();
    }

    final void updateNotDirty(boolean cull) {
        renderWithCull(cull);
    }

    final void renderWithCull(boolean cull) {
        // With cull, the object is drawn in world coordinates through Sprite.drawSprites: the
        // static frame, or for kinds 1 and 2 the first frame of the main sprite's animation,
        // turned when flipped. Without cull, it is drawn at its screen position.
        if (cull) {
            if (frameIndex >= 0) {
                Drawable anim = getAnim();
                // The Drawable is shared through IceAgeCanvas.sprites, so the variant is set only
                // for this draw and then restored.
                int prevStride = anim.currentPalette;
                anim.setPalette(spriteOffset);
                Sprite.drawSprites(anim, frameIndex, posX, posY, 0);
                anim.setPalette(prevStride);
            } else if (kind == 2 || kind == 1) {
                Drawable anim = getAnim();
                // This path reads mainSprite, so kinds 1 and 2 must have a main sprite whenever
                // frameIndex is negative.
                int frame = anim.getArgument(mainSprite.animation, 0);
                int xOff = anim.getAnimFrameOffsetX(mainSprite.animation, 0);
                int yOff = anim.getAnimFrameOffsetY(mainSprite.animation, 0);
                int flipInt = isFlipped() ? 1 : 0;
                Sprite.drawSprites(anim, frame,
                        posX + xOff, posY + yOff, flipInt);
            }
        } else {
            refreshRenderPosition();

            if (mainSprite != null) {
                setAnimOrigin(mainSprite, renderX, renderY);
            } else if (frameIndex >= 0) {
                Drawable anim = getAnim();
                int prevStride = anim.currentPalette;
                anim.setPalette(spriteOffset);
                anim.drawFrame(
                        Platform.graphics,
                        frameIndex,
                        renderX,
                        renderY,
                        0
                );
                anim.setPalette(prevStride);
            }
        }
    }

    // Draws the footprint highlight once when a refresh is pending
    public final void drawSpecial() {
        if (!needsRefresh()) {
            return;
        }
        // Nothing is drawn in game mode 3. The request flag stays set, so the highlight appears
        // once the mode ends.
        if (IceAgeCanvas.currentState == 3) {
            return;
        }

        // The frame is stored in the shared IceAgeCanvas.highlightFrame, which the draw call right
        // after reads.
        setKindFromPair(getWidth(), getHeight());

        IceAgeCanvas.sprites[14].drawFrame(
                Platform.graphics,
                IceAgeCanvas.highlightFrame,
                GameWorld.worldToViewX(posX),
                GameWorld.worldToViewY(posY),
                0
        );

        // The request is cleared after one draw. refresh() raises it again when needed.
        clearFlag(524288);
    }

    // Picks the highlight frame for a footprint of the given size
    public static void setKindFromPair(int width, int height) {
        // Examples: 1 by 1 gets 42, 3 by 2 gets 45 and 4 by 4 gets 50. Sizes with no case, such as
        // 2 by 5 or any width above 4, leave frame 0.
        int frame = 0;
        switch (width) {
            case 1:
                if (height == 2) {
                    frame = 51;
                } else if (height == 3) {
                    frame = 55;
                } else {
                    frame = 42;
                }
                break;
            case 2:
                if (height == 1) {
                    frame = 43;
                } else if (height == 2) {
                    frame = 44;
                } else if (height == 3) {
                    frame = 46;
                } else if (height == 4) {
                    frame = 52;
                }
                break;
            case 3:
                if (height == 1) {
                    frame = 54;
                } else if (height == 2) {
                    frame = 45;
                } else if (height == 3) {
                    frame = 47;
                } else if (height == 4) {
                    frame = 49;
                }
                break;
            case 4:
                if (height == 2) {
                    frame = 53;
                } else if (height == 3) {
                    frame = 48;
                } else if (height == 4) {
                    frame = 50;
                }
                break;
        }

        IceAgeCanvas.highlightFrame = frame;
    }

    // Draws the progress bar while the timer runs, otherwise the status icon when busy
    public final void drawOverlay() {
        // The bar takes priority: a busy object whose bar runs shows only the bar, not its status
        // icon.
        if (isTimerRunning()) {
            IceAgeCanvas.overlayPending = true;
            drawProgressBar();
        } else if (isBusy()) {
            computeIconState();
        }
    }

    /**
     * Computes the offset for drawing icons above this object.
     * For kind 1 objects it is raised above the highest slot position.
     */
    public final void computeHeaderPosition() {
        if (labelPosition == null) {
            labelPosition = new int[2];
        }

        // Get base sprite animation bounds
        int animIndex = frameIndex;
        int animFlags = 0;
        int xOff = 0;
        int yOff = 0;
        Drawable anim = getAnim();

        if (mainSprite != null) {
            anim = mainSprite.sprite;
            // The first frame of the current animation is measured rather than the playing frame,
            // so the offset stays the same while the sprite animates.
            animIndex = anim.getArgument(mainSprite.animation, 0);
            animFlags = mainSprite.sprite.getAFrameFlags(
                    mainSprite.animation,
                    mainSprite.frame,
                    mainSprite.transform
            );
            xOff = anim.getAnimFrameOffsetX(mainSprite.animation, 0);
            yOff = anim.getAnimFrameOffsetY(mainSprite.animation, 0);
        }

        if (animIndex >= 0) {
            // The offset is relative to the object point: X is the middle of the frame rectangle
            // and Y its top. Kinds 51 and 10000 are centred at 0 instead.
            anim.getRect(scratchPoints, animIndex, xOff, yOff, animFlags);
            labelPosition[0] = (scratchPoints[0] + scratchPoints[2]) >> 1;

            if (isKindTen()) {
                labelPosition[0] = 0;
            }

            labelPosition[1] = scratchPoints[1];

            // Extra adjustment for small objects
            if (scratchPoints[3] - scratchPoints[1] < 50) {
                // Frames less than 50 px tall get their icon 15 px higher.
                labelPosition[1] -= 15;
            }
        }

        // For buildings the label must also clear the workers. Their cap is the highest slot point
        // plus the top of the worker animation's bounds, minus 10, clamped at -130. Example: slot
        // Ys -40, -60, -20 and -30 with a worker top of -50 give -120.
        if (isBuilding()) {
            // Find highest slot position among all slots
            int highestY = getSlotY(0);

            for (int i = 1; i < 4; i++) {
                int slotY = getSlotY(i);
                if (slotY < highestY) {
                    highestY = slotY;
                }
            }

            anim = IceAgeCanvas.sprites[getSlotIndex()];
            // This takes the bounds of animation 2, frame 0, of the worker drawable at the origin.
            // Only the top, scratchPoints[1], is used.
            anim.getRect(scratchPoints, 2, 0, 0, 0, 0);
            highestY += scratchPoints[1];

            highestY -= 10;
            if (highestY < -130) {
                highestY = -130;
            }

            if (labelPosition[1] > highestY) {
                labelPosition[1] = highestY;
            }
        }
    }

    public final void computeIconState() {
        // Buildings get code 1 in state 3, or 2 or 3 when owned and in phase 1 or 2. Template 21
        // fields get 5, and template 22 fields get 6 only while visiting. Other objects get 7 when
        // flag 65536 is set. Everything else gets 0.
        int icon = 0;
        if (isBuilding()) {
            if (hasState(3)) {
                icon = 1;
            }
            if (isOwned()) {
                if (data[4] == 1) {
                    icon = 2;
                } else if (data[4] == 2) {
                    icon = 3;
                }
            }
        } else if (isTemplate21()) {
            icon = 5;
        } else if (isTemplate22()) {
            if (GameWorld.isVisitingNeighbor()) {
                icon = 6;
            } else {
                icon = 0;
            }
        } else if (hasFlag(65536)) {
            icon = 7;
        }

        drawStatusIcon(icon);
    }

    public final void drawStatusIcon(int flag) {
        // In game mode 18, only icon codes 0 and 1 are drawn.
        if (IceAgeCanvas.currentState == 18) {
            if (!(flag == 0 || flag == 1)) {
                return;
            }
        }

        refreshRenderPosition();

        // transform() leaves the screen offset in IceAgeCanvas.transformedX/Y. These shared fields
        // are read immediately, before any other transform call.
        IceAgeCanvas.transform(
                labelPosition[0],
                labelPosition[1]
        );

        int x = renderX + IceAgeCanvas.transformedX;
        int y = renderY + IceAgeCanvas.transformedY + 0;

        int firstIcon = -1;
        int secondIcon = -1;

        // Each code selects up to two frames of sprite set 5, drawn at the same point, and -1
        // skips a layer. Code 3 has only a first layer and code 6 only a second. Code 4 and
        // unknown codes draw nothing.
        switch (flag) {
            case 0:
                firstIcon = 0;
                secondIcon = 1;
                break;
            case 1:
                firstIcon = 0;
                secondIcon = 2;
                break;
            case 2:
                firstIcon = 0;
                secondIcon = 6;
                break;
            case 3:
                firstIcon = 7;
                break;
            case 5:
                firstIcon = 3;
                secondIcon = 4;
                break;
            case 6:
                secondIcon = 5;
                break;
            case 7:
                int placementKey = -1;
                // The cast relies on objects for which isKindFive() or isKindTen() is true being
                // Roamer instances. Only offered missions still in state 0 get this icon.
                if (isKindFive() || isKindTen()) {
                    Roamer placement = (Roamer) this;
                    placementKey = placement.selectedSlot;
                } else {
                    return;
                }

                if (placementKey == -1) {
                    return;
                }

                int param = MissionController.getMissionState(placementKey);
                if (param != 0) {
                    return;
                }

                firstIcon = 9;
                secondIcon = 10;
                break;
            default:
                break;
        }

        if (firstIcon >= 0) {
            GameController.drawSprite(
                    Platform.graphics,
                    5,
                    firstIcon,
                    false,
                    x,
                    y
            );
        }

        if (secondIcon >= 0) {
            // Frame 10 is drawn through MapController.drawLayer with the roamer's selected slot as
            // an argument. Other second layers are plain frames.
            if (secondIcon == 10) {
                int key = -1;
                if (isKindFive() || isKindTen()) {
                    Roamer placement = (Roamer) this;
                    key = placement.selectedSlot;
                }
                if (key == -1) {
                    return;
                }
                MapController.drawLayer(
                        5,
                        10,
                        10,
                        x,
                        y,
                        key,
                        -1
                );
            } else if (secondIcon == 5) {
                GameController.drawSprite(
                        Platform.graphics,
                        5,
                        secondIcon,
                        false,
                        x,
                        y
                );
            } else {
                GameController.drawSprite(
                        Platform.graphics,
                        5,
                        secondIcon,
                        false,
                        x,
                        y
                );
            }
        }

        // During stage 10, the first build target shows a popup placed above the icon by the
        // height of frame 9's rectangle.
        if (GameController3.isStage(10) && templateId == IceAgeCanvas.buildTargets[0][0]) {
            LoadManager.getRect(IceAgeCanvas.pointerBounds, 5, 9);
            GameController3.showPopupAt(
                    x,
                    y - (IceAgeCanvas.pointerBounds[3] - IceAgeCanvas.pointerBounds[1]),
                    1
            );
        }
    }

    /**
     * percent is the bar timer over getOneSecond(), capped at 100. Example: timer 250 gives
     * 250*100/1000 = 25. Values above the int range are divided by total/100 instead of multiplied
     * first.
     */
    public final void drawProgressBar() {
        refreshRenderPosition();

        IceAgeCanvas.transform(
                labelPosition[0],
                labelPosition[1]
        );

        int x = renderX + IceAgeCanvas.transformedX;
        int y = renderY + IceAgeCanvas.transformedY;

        int percent = 0;
        long elapsed = getElapsed();
        long total = getOneSecond();

        if (elapsed >= total) {
            percent = 100;
        } else if (elapsed > 2147483647) {
            percent = (int) (elapsed / (total / 100L));
        } else {
            percent = (int) ((elapsed * 100L) / total);
        }

        GameScreen.drawUpgradeIcon(
                6,
                0,
                1,
                x,
                y,
                percent
        );
    }

    /**
     * The status icon is hit-tested at the label point. Kinds 51 and 10000 use frame 9 of sprite
     * set 5 and all others frame 0. Any result other than -1 counts as a hit.
     */
    public final boolean hitTestBuildArea() {
        refreshRenderPosition();

        IceAgeCanvas.transform(
                labelPosition[0],
                labelPosition[1]
        );

        int x = renderX + IceAgeCanvas.transformedX;
        int y = renderY + IceAgeCanvas.transformedY;

        int size = isKindTen() ? 9 : 0;
        return IceAgeCanvas.hitIcon(5, size, size, x, y) != -1;
    }

    public final long getRemainingTime() {
        // The result is never negative: from start plus duration onward it is 0. Example: start
        // 1000, duration 60000 and now 31000 give 30000.
        long duration = getDuration();
        long start = getStartTime();
        long now = VillageSave.currentTimeOffset();

        if (start + duration <= now) {
            return 0L;
        }
        return (start + duration) - now;
    }

    public final void setStartTime(long time) {
        timer = time;
    }

    public final long getStartTime() {
        return timer;
    }

    public final void resetTimer() {
        // Buildings and fields return to state 1 with their start time set to now. Other kinds are
        // left unchanged.
        if (isBuilding()) {
            setStateValue(1);
            timer = VillageSave.currentTimeOffset();
        } else if (isField()) {
            setStateValue(1);
            timer = VillageSave.currentTimeOffset();
        }
    }

    public final long getDuration() {
        long duration = 0L;
        if (isBuilding()) {
            // Table values are multiplied by 6000, so they count tenths of a minute. Example: 50
            // gives 50*60*1000/10 = 300000 ms.
            int row = KungfuFishGame.findAnimalIndex(templateId);
            duration = IceAgeCanvas.animalTable[row][9] * 60 * 1000 / 10;
        } else if (isField()) {
            int row = KungfuFishGame.findBuildingIndex(templateId);
            duration = IceAgeCanvas.buildingTable[row][8] * 60 * 1000 / 10;
        }
        return duration;
    }

    public final int getRewardAmount() {
        // Buildings take animalTable column 10 times (100+stock)/10 times the level factor, over
        // 1000. Example: 50, stock 20 and factor 125 give 600*125/1000 = 75. Template 22 reads the
        // vehicle table, template 21 ignores stock, and other fields scale column 9 by
        // (100+stock)%.
        int reward = 0;
        int bonus = getStock();
        if (isBuilding()) {
            int row = KungfuFishGame.findAnimalIndex(templateId);
            int levelFactor = getLevelFactor();
            reward = (((IceAgeCanvas.animalTable[row][10] * (100 + bonus)) / 10) * levelFactor) / 1000;
        } else if (isField()) {
            if (isTemplate22()) {
                int vehicleType = data[1];
                reward = IceAgeCanvas.vehicleTable[vehicleType][2];
            } else {
                int row = KungfuFishGame.findBuildingIndex(templateId);
                if (isTemplate21()) {
                    reward = IceAgeCanvas.buildingTable[row][9];
                } else {
                    reward = (IceAgeCanvas.buildingTable[row][9] * (100 + bonus)) / 100;
                }
            }
        }
        return reward;
    }

    public final long getElapsed() {
        return timer;
    }

    /**
     * This is the length of the collect bar: in state 2 the timer counts up to this many ms while
     * flag 4096 is set. getOneSecondAlt() serves the state 3 bar.
     */
    public static long getOneSecond() {
        return 1000L;
    }

    public static long getOneSecondAlt() {
        return 1000L;
    }

    public final int getAttribute() {
        // Fields read buildingTable column 7 and kind 4 reads decorationTable column 7. Other
        // kinds return 0.
        int attribute = 0;
        if (isField()) {
            int row = KungfuFishGame.findBuildingIndex(templateId);
            attribute = IceAgeCanvas.buildingTable[row][7];
        } else if (isKindFour()) {
            int row = KungfuFishGame.findDecorationIndex(templateId);
            attribute = IceAgeCanvas.decorationTable[row][7];
        }
        return attribute;
    }

    // Pays the cost when add is true, otherwise only checks that it can be paid
    public final boolean applyCost(boolean add) {
        boolean success = false;
        int attribute = 0;
        int cost1 = -1;
        int cost2 = -1;
        int cost3 = -1;

        if (isBuilding()) {
            int row = KungfuFishGame.findAnimalIndex(templateId);
            cost1 = IceAgeCanvas.animalTable[row][3];
            cost2 = IceAgeCanvas.animalTable[row][4];
            cost3 = IceAgeCanvas.animalTable[row][16];
        } else if (isField()) {
            int row = KungfuFishGame.findBuildingIndex(templateId);
            cost1 = IceAgeCanvas.buildingTable[row][5];
            cost2 = IceAgeCanvas.buildingTable[row][6];
        } else if (isKindFour()) {
            int row = KungfuFishGame.findDecorationIndex(templateId);
            cost1 = IceAgeCanvas.decorationTable[row][5];
            cost2 = IceAgeCanvas.decorationTable[row][6];
            cost3 = IceAgeCanvas.decorationTable[row][9];
        }

        // Only one currency applies. Stat 5 is used when cost3 is positive, otherwise stat 3 when
        // cost1 is positive, otherwise stat 2 with cost2. With add false the stats are only
        // checked through hasStat(). Fields never set cost3.
        if (cost3 > 0) {
            success = add ? GameScreen.addStat(5, -cost3) : GameScreen.hasStat(5, cost3);
        } else if (cost1 > 0) {
            success = add ? GameScreen.addStat(3, -cost1) : GameScreen.hasStat(3, cost1);
        } else {
            success = add ? GameScreen.addStat(2, -cost2) : GameScreen.hasStat(2, cost2);
        }

        return success;
    }

    public final void checkSize() {
        // Footprints of three or more tiles, such as 1 by 3 or 2 by 2, get flag 131072. A 1 by 2
        // footprint does not.
        if (widthTiles * heightTiles >= 3) {
            setFlag(131072);
        }
    }

    public final void resetStock() {
        // Stock is kept in data[20] for buildings and data[0] for fields. Other kinds are ignored.
        if (isBuilding()) {
            data[20] = 0;
        } else if (isField()) {
            data[0] = 0;
        }
    }

    public final void addStock(int v) {
        if (isBuilding()) {
            data[20] += v;
        } else if (isField()) {
            data[0] += v;
        }
    }

    public final int getStock() {
        if (isBuilding()) {
            return data[20];
        } else if (isField()) {
            return data[0];
        } else if (isKindFour()) {
            return getBaseRate();
        }
        return 0;
    }

    public final boolean isBuilding() {
        return kind == 1;
    }

    public final boolean isField() {
        return kind == 2;
    }

    public final boolean isTypeA() {
        // countByKind() counts only these fields for kind 2, and only the decorations that
        // isTypeB() accepts for kind 4.
        return kind == 2 && IceAgeCanvas.getItemCategory(templateId) == 2;
    }

    public final boolean isTypeB() {
        return kind == 4 && IceAgeCanvas.getItemCategory(templateId) == 3;
    }

    public final boolean isSpecialAny() {
        return isSpecialA() || isTemplate21();
    }

    public final boolean isSpecialA() {
        // These three checks compare against fixed rows 20, 21 and 22 of buildingTable's first
        // column, not against the row found by lookup.
        return IceAgeCanvas.buildingTable[20][0] == templateId;
    }

    public final boolean isTemplate22() {
        return IceAgeCanvas.buildingTable[22][0] == templateId;
    }

    public final boolean isTemplate21() {
        return IceAgeCanvas.buildingTable[21][0] == templateId;
    }

    public final boolean isKindSeven() {
        return kind == 7;
    }

    public final boolean isKindFour() {
        return kind == 4;
    }

    public static boolean isSpecialId(int v) {
        return (v == IceAgeCanvas.decorationTable[0][0]);
    }

    public final boolean isKindFive() {
        return kind == 5;
    }

    public final boolean isKindTen() {
        // Returns true for kinds 51 (0x33) and 10000 (0x2710).
        return kind == 0x33 || kind == 0x2710;
    }

    public final boolean isKindEleven() {
        return kind == 0xB;
    }

    public final void applyPhysicsMask() {
        // PhysicsMask supplies the mask for the kind and template. A mask of 0 means the object
        // marks no tiles.
        setPhysicsMask(getMaskValue());
    }

    public final void setPhysicsMask(int mask) {
        // The whole footprint is marked. An object without a footprint is logged and left
        // unmarked.
        if (mask == 0) {
            return;
        }

        if (widthTiles <= 0 || heightTiles <= 0) {
            ActorStats.log("not tile count is <= 0 in SetPhysicsMask( int mask ) ");
            return;
        }

        IceAgeCanvas.markTiles(tileX, tileY, widthTiles, heightTiles, mask);
    }

    public final void applyTileMask() {
        applyTileMaskAt(tileX, tileY);
    }

    public final void applyTileMaskAt(int x, int y) {
        setTileMask(x, y, getMaskValue());
    }

    public final void setTileMask(int x, int y, int mask) {
        // This undoes setPhysicsMask(). (x, y) need not be the current tile, so the marks of a
        // former position can be cleared. Without a footprint, the bits are cleared from that
        // single tile.
        if (mask == 0) {
            return;
        }

        if (widthTiles <= 0 || heightTiles <= 0) {
            GameWorld.clearPhysicsFlags(x, y, mask);
        } else {
            IceAgeCanvas.unmarkTiles(x, y, widthTiles, heightTiles, mask);
        }
    }

    public final int getMaskValue() {
        return PhysicsMask.physicsMask(kind, templateId);
    }

    public final void setPlacement(int action) {
        // Action 1 pays the cost and starts the timers. Action 2 consumes an item through
        // GameController3 instead of paying. Any other action only reports clicks (event 20) and a
        // pending flip (event 21).
        GameController3.queueMessage(80);

        if (action == 1) {
            if (isBuilding()) {
                initPlacement();
                applyCost(true);
                resetTimer();
            } else if (isField()) {
                resetTimer();
                applyCost(true);

                if (isTemplate21()) {
                    // A start time of 0 makes the elapsed time in updateField() equal to the
                    // current offset itself.
                    setStartTime(0);
                }
            } else if (isKindFour()) {
                applyCost(true);
            }

            IceAgeCanvas.checkMissionFinish(1, templateId);
            return;
        }

        if (action == 2) {
            GameController3.consumeItem(templateId);

            if (isBuilding()) {
                initPlacement();
                resetTimer();
            } else if (isField()) {
                resetTimer();
            }

            IceAgeCanvas.checkMissionFinish(5, templateId);
            return;
        }

        if (IceAgeCanvas.notifyClicks) {
            IceAgeCanvas.checkMissionFinish(20, templateId);
        }

        if (dirty) {
            dirty = false;
            IceAgeCanvas.checkMissionFinish(21, templateId);
        }
    }

    public final boolean intersectsRect(int selX, int selY, int selWidth, int selHeight) {
        // Ranges are inclusive, so touching edges do not count. Example: an object at x 3 with
        // width 2 covers 3 to 4, a selection from 5 with width 1 covers only 5, and 4 < 5 gives
        // false.
        if (tileX + widthTiles - 1 < selX) {
            return false;
        }

        if (tileX > selX + selWidth - 1) {
            return false;
        }

        if (tileY + heightTiles - 1 < selY) {
            return false;
        }

        if (tileY > selY + selHeight - 1) {
            return false;
        }

        return true;
    }

    public final boolean containsTile(int tx, int ty) {
        // An object with zero width or height contains no tile.
        return widthTiles > 0 && heightTiles > 0
                && tx >= tileX && tx < tileX + widthTiles
                && ty >= tileY && ty < tileY + heightTiles;
    }

    // Initializes a kind 1 object
    public final void initBuilding(int templateId, short[] extra) {
        category = 2;
        this.templateId = templateId;
        kind = 1;
        state = 0;
        spriteOffset = 0;
        frameIndex = -1;
        // Every building footprint is set to 4 by 4 tiles here, whatever the template.
        widthTiles = 4;
        heightTiles = 4;
        data = new int[22];

        int numSlots = 1;

        if (extra != null) {
            // params[2] and params[3] give the world point, params[7] the state and params[8] the
            // worker count, capped at 4. A state of 1 restarts the wait from now.
            posX = extra[2];
            posY = extra[3];
            state = extra[7];
            numSlots = extra[8];

            if (state == 1) {
                timer = VillageSave.currentTimeOffset();
            }
        }

        if (numSlots > 4) {
            numSlots = 4;
        }

        // An owned flag of false and phase -1 mean that no action is pending on the building.
        setOwnedFlag(false);
        data[4] = -1;
        setRegistered(true);
        checkSize();

        int index = KungfuFishGame.findAnimalIndex(this.templateId);

        // In the player's own village the stored level wins; else the template's.
        int level = -1;
        if (!GameWorld.isVisitingNeighbor()) {
            level = GameScreen.getLimit(this.templateId);
        }
        // In a visited village, or when the stored level is negative, column 14 of the template
        // is used.
        if (level >= 0) {
            // setAnimIndex() also creates the main sprite, which computeSlotPositions() below
            // needs.
            setAnimIndex(level);
        } else {
            setAnimIndex(IceAgeCanvas.animalTable[index][14]);
        }
        data[0] = IceAgeCanvas.animalTable[index][12];

        spriteOffset = IceAgeCanvas.animalTable[index][17];
        // Five sprite slots: four workers and the overlay in slot 4.
        slotSprites = new Sprite[5];

        // The idle timer starts anywhere between 0 and 31000 ms. updateBuilding() counts it up and
        // reacts at 31000.
        data[21] = Platform.randomRange(0, 31000);

        // Slot points and mirror flags come from the current main animation, so they must be read
        // after setAnimIndex().
        computeSlotPositions(mainSprite.animation);
        setSlotOffsets(mainSprite.animation);

        for (int i = 0; i < numSlots; i++) {
            addSlotSprite(i);
        }

        computeHeaderPosition();
    }

    public final void initPlacement() {
        // This is GameScreen's worker count for the template.
        int worker = GameScreen.getCount(templateId);

        // In a visited village a building with no usage counts as having one worker, so the
        // first-placement branch only runs in the player's own village.
        if (GameWorld.isVisitingNeighbor() && worker <= 0) worker = 1;
        if (worker > 0) {
            int i = 1;
            // Sprite 0 was created by initBuilding() whenever it was given at least one worker, so
            // only slots 1 to count-1 are added here.
            for (; i < worker; ++i) addSlotSprite(i);

            if (GameScreen.isTargetBusy(templateId)) {
                // When GameScreen marks the target busy, the active slot is set to the worker
                // count and the building is flagged as owned.
                setSlotIndex(worker);
                setOwnedFlag(true);
            }
        }
        else {
            // First placement: register one worker
            GameScreen.setCount(templateId, 1);
            // The first worker starts its appearance: working and ready set, a 600 ms countdown,
            // and the view centred on the footprint centre from getCornerA().
            setSlotIndex(0);
            setWorking(true);
            setReady(true);
            setTimerValue(600);

            getCornerA(scratchPosition);
            GameController.centerOnPoint(150, scratchPosition[0], scratchPosition[1]);
        }
    }

    public final int getSlotIndex() {
        // data[0] holds the IceAgeCanvas.sprites index of the worker drawable. addSlotSprite() and
        // computeHeaderPosition() use it that way.
        return data[0];
    }

    public final void addSlotSprite(int i) {
        // Slots outside 0 to 3 are ignored, so slot 4 is reserved for the overlay.
        if (i < 0 || i >= 4) {
            return;
        }

        int animIndex = getSlotIndex();

        if (slotSprites[i + 0] == null) {
            slotSprites[i + 0] = new Sprite();
        }

        slotSprites[i + 0].setSequence(IceAgeCanvas.sprites[animIndex]);
        slotSprites[i + 0].paletteIndex = spriteOffset;

        // Slots 0 and 1 loop animation 2 and slots 2 and 3 loop animation 0. Their one-shot acts
        // are 3 and 1 respectively.
        int anim = 2;
        if (i >= 2) {
            anim = 0;
        }

        slotSprites[i + 0].setAnim(anim, -1);
        slotSprites[i + 0].randomizeItem();
        updateSlotAnim(i);
    }

    public final void setAnimIndex(int i) {
        // The level is stored in data[1] and looked up in animTable column 0. Column 1 of that row
        // gives the drawable, on which the main sprite is rebuilt.
        data[1] = i;

        int row = GameScreen.findRowIndex(IceAgeCanvas.animTable, 0, data[1]);
        animId = IceAgeCanvas.animTable[row][1];

        refreshMainSprite();
    }

    public final void refreshMainSprite() {
        if (mainSprite == null) {
            mainSprite = new Sprite();
        }

        mainSprite.setSequence(IceAgeCanvas.sprites[animId]);
        // The turned animation 1 is kept when the object is flipped.
        mainSprite.setAnim(isFlipped() ? 1 : 0, -1);
    }

    /**
     * The point of slot i is data[8+2i], data[9+2i], relative to the object point. It goes through
     * IceAgeCanvas.transform() before drawing.
     */
    public final int getSlotX(int i) { return data[8 + i * 2]; }
    public final int getSlotY(int i) { return data[9 + i * 2]; }

    public final void setSlotOffsets(int anim) {
        // The module flags of modules 0 to 3 in the first frame of the animation are copied into
        // data[16] to data[19]. A non-zero value mirrors that worker.
        if (animId >= 0) {
            Drawable anim2 = IceAgeCanvas.sprites[animId];
            int frame = anim2.getArgument(anim, 0);

            for (int i = 0; i < 4; i++) {
                data[16 + i] = anim2.getFModuleFlags(frame, i);
            }
        }
    }

    public final void updateSlotAnim(int slot) {
        // Transform 2 draws the worker mirrored and 0 plain. The building's own flip inverts the
        // choice.
        boolean slotFlipped = data[slot + 16] != 0;

        // If the object itself is flipped, also flip the worker.
        if (isFlipped()) {
            slotFlipped = !slotFlipped;
        }

        if (slotFlipped) {
            slotSprites[slot + 0].setTransform(2);
        } else {
            slotSprites[slot + 0].setTransform(0);
        }
    }

    public final void refreshSlots() {
        // The loop stops at GameScreen's worker count or at the first missing sprite, so only
        // leading workers are refreshed.
        int usage = GameScreen.getCount(templateId);

        for (int i = 0; i < 4; i++) {
            if (i >= usage) {
                break;
            }

            if (slotSprites[i + 0] == null) {
                break;
            }

            updateSlotAnim(i);
        }
    }

    public final void computeSlotPositions(int anim) {
        // Module positions in the animation's first frame become the slot points. If the frame is
        // drawn mirrored (state bit 1 for X, bit 2 for Y), the point is negated, then the
        // animation offset is added. Example: (10,-20), X mirrored, offset (5,0) gives (-5,-20).
        if (animId >= 0) {
            Drawable anim2 = IceAgeCanvas.sprites[animId];
            int frame = anim2.getArgument(anim, 0);
            int flags = anim2.getState(anim, 0);
            int xOff = anim2.getAnimFrameOffsetX(anim, 0);
            int yOff = anim2.getAnimFrameOffsetY(anim, 0);

            // mirror slot, shift the position too
            for (int i = 0; i <= 4; i++) {
                data[8 + i * 2] = anim2.getFModuleX(frame, i); // x
                data[9 + i * 2] = anim2.getFModuleY(frame, i); // y

                if ((flags & 1) != 0) {
                    data[8 + i * 2] = 0 - data[8 + i * 2];
                }
                if ((flags & 2) != 0) {
                    data[9 + i * 2] = 0 - data[9 + i * 2];
                }

                data[8 + i * 2] += xOff;
                data[9 + i * 2] += yOff;
            }
        }
    }

    public final void setSlotIndex(int index) {
        data[2] = index;
    }

    public final void setSlotSprite(int type) {
        // The slot 4 overlay plays drawable 17 once, with animation 7 for type 1 and 2 otherwise.
        // updateBuilding() passes the active slot, so only slot 1 gets animation 7.
        if (slotSprites[4] == null) {
            slotSprites[4] = new Sprite();
        }

        if (type == 1) {
            slotSprites[4].setSequence(IceAgeCanvas.sprites[17]);
            slotSprites[4].setAnim(7, 1);
        } else {
            slotSprites[4].setSequence(IceAgeCanvas.sprites[17]);
            slotSprites[4].setAnim(2, 1);
        }
    }

    public final void setOwnedFlag(boolean value) {
        data[3] = value ? 1 : 0;
    }

    public final boolean isOwned() {
        return data[3] == 1;
    }

    public static int oppositeSide(int index) {
        return index < 2 ? 2 : 0;
    }

    /**
     * These are the one-shot acts used by the appearance step: 3 for slots 0 and 1, 1 for slots 2
     * and 3. updateBuilding() returns them to their loops when done.
     */
    public static int slotTypeA(int index) {
        return index < 2 ? 3 : 1;
    }

    public final void maybeAutoStart() {
        // After more than 6000 ms idle, a worker act is tried, but not while an appearance
        // sequence runs.
        if (data[21] > 6000 && !isWorking() && !isReady2()) {
            tryPlaceWorker();
        }
    }

    // Plays the one-shot action on a random worker slot (slot 0 if that slot is unusable).
    public final boolean tryPlaceWorker() {
        boolean triggered = false;

        int usage = GameScreen.getCount(templateId);

        if (usage > 0) {
            int slot = Platform.randomRange(0, usage);
            // If the picked sprite is missing or uses a different drawable than slot 0, slot 0
            // plays the act instead.
            if (slotSprites[slot + 0] == null) {
                slot = 0;
            }
            if (slotSprites[slot + 0].sprite != slotSprites[0].sprite) {
                slot = 0;
            }
            if (slotSprites[slot + 0] != null) {
                if (slot < 2) {
                    slotSprites[slot + 0].setAnim(3, 1);
                    triggered = true;
                } else {
                    slotSprites[slot + 0].setAnim(1, 1);
                    triggered = true;
                }
            }
        }

        if (triggered) {
            // A successful act resets the idle timer to between 0 and 2000 ms, so at least about
            // 4000 ms pass before maybeAutoStart() tries again.
            data[21] = Platform.randomRange(0, 2000);
        }

        return triggered;
    }

    public final boolean isWorking() {
        // Appearance sequence state: data[5] working, data[6] ready and data[7] a countdown in ms.
        // updateBuilding() plays the sequence while both are 1.
        return data[5] == 1;
    }

    public final void setWorking(boolean working) {
        data[5] = working ? 1 : 0;
    }

    public final boolean isReady2() {
        return data[6] == 1;
    }

    public final void setReady(boolean ready) {
        data[6] = ready ? 1 : 0;
    }

    public final void setTimerValue(int i) {
        data[7] = i;
    }

    public final int getTimerValue() {
        return data[7];
    }

    public final void addWorker(int slot) {
        // This starts the appearance of a worker at slot. Slots 4 and above are ignored.
        if (slot < 4) {
            setSlotIndex(slot);
            addSlotSprite(slot);
            setReady(true);
            setWorking(true);
            setTimerValue(600);
        }
    }

    public final void setPhase(int phase) {
        // Phase -1 clears the owned action and hides the active worker and the overlay. Phase 0
        // swaps the active worker to drawable 15 and shows drawable 16 on slot 4. Phase 1 does the
        // same but hides the overlay, and phase 2 only records itself in data[4].
        switch (phase) {
            case -1:
                if (isOwned()) {
                    int slot = data[2];

                    if (slotSprites[slot + 0] != null) {
                        slotSprites[slot + 0].setAnim(-1, 1);
                    }

                    if (slotSprites[4] != null) {
                        slotSprites[4].setAnim(-1, 1);
                    }

                    setOwnedFlag(false);
                }
                data[4] = -1;
                break;

            case 0:
                int slot = data[2];
                if (slot >= 0 && slot < 4) {
                    if (slotSprites[slot + 0] == null) {
                        slotSprites[slot + 0] = new Sprite();
                    }
                    slotSprites[slot + 0].setSequence(IceAgeCanvas.sprites[15]);
                    slotSprites[slot + 0].paletteIndex = spriteOffset;
                    slotSprites[slot + 0].setAnim(0, -1);
                }

                if (slotSprites[4] == null) {
                    slotSprites[4] = new Sprite();
                }
                slotSprites[4].setSequence(IceAgeCanvas.sprites[16]);
                slotSprites[4].setAnim(0, -1);

                setOwnedFlag(true);
                data[4] = 0;
                break;

            case 1:
                slot = data[2];

                if (slot >= 0 && slot < 4) {
                    if (slotSprites[slot + 0] == null) {
                        slotSprites[slot + 0] = new Sprite();
                    }
                    slotSprites[slot + 0].setSequence(IceAgeCanvas.sprites[15]);
                    slotSprites[slot + 0].paletteIndex = spriteOffset;
                    slotSprites[slot + 0].setAnim(0, -1);
                }

                if (slotSprites[4] != null) {
                    slotSprites[4].setAnim(-1, 1);
                }

                setOwnedFlag(true);
                data[4] = 1;
                break;

            case 2:
                setOwnedFlag(true);
                data[4] = 2;
                break;
        }
    }

    public final void collectSlot() {
        // Nothing happens unless GameScreen has a slot aimed at this template.
        int slotIndex = GameScreen.findSlotByTarget(templateId);
        if (slotIndex >= 0) {
            finishCollect(slotIndex);
        }
    }

    public final void finishCollect(int slotIndex) {
        // The worker count is raised first, so addWorker() places the new worker at slot count-1.
        // Example: from 2 workers the count becomes 3 and slot 2 appears.
        GameScreen.incrementCount(templateId);

        int usage = GameScreen.getCount(templateId);

        clearFlag(64);
        setPhase(-1);

        if (slotSprites[4] != null) {
            slotSprites[4].setAnim(-1, 1);
        }

        addWorker(usage - 1);

        GameScreen.resetSlot(slotIndex);
    }

    public final int getUpgradeCost() {
        // animalTable column 11 is scaled by getLevelFactor() percent. Example: 80 with three
        // workers gives 80*150/100 = 120.
        int index = KungfuFishGame.findAnimalIndex(templateId);
        int level = getLevelFactor();
        return (IceAgeCanvas.animalTable[index][11] * level) / 100;
    }

    public final int getLevelFactor() {
        // 100 for one worker plus 25 per extra worker, and 200 from four workers up: 1 gives 100,
        // 2 gives 125, 3 gives 150. A count of 0 gives 75.
        int usage = GameScreen.getCount(templateId);
        boolean isOverflow = usage >= 4;

        if (isOverflow) {
            return 200;
        } else {
            return 100 + (usage - 1) * 25;
        }
    }

    // Per-frame update of a kind 1 object
    public final void updateBuilding() {
        updateOwnedSlots(Platform.frameDelta);

        boolean iAlreadyHasColAnim = false;

        // While owned, the phase follows GameScreen's slot state: 2, 3 and 4 map to phases 0, 1
        // and 2, set only on a change. In phases 1 and 2 the icon shows, and a tap switches the
        // game state to 7 or 6.
        if (isOwned()) {
            int slotIndex = GameScreen.findSlotByTarget(templateId);
            if (slotIndex >= 0) {
                int status = GameScreen.getSlotState(slotIndex);
                if (status == 2 && data[4] != 0) {
                    setPhase(0);
                } else if (status == 3 && data[4] != 1) {
                    setPhase(1);
                } else if (status == 4 && data[4] != 2) {
                    setPhase(2);
                }
                switch (data[4]) {
                    case 1:
                        setFlag(64);
                        iAlreadyHasColAnim = true;
                        if (isReady()) {
                            IceAgeCanvas.pendingBuilding = this;
                            GameController3.queueMessage(83);
                            GameWorld.changeState(7);
                        }
                        break;
                    case 2:
                        setFlag(64);
                        iAlreadyHasColAnim = true;
                        if (isReady()) {
                            GameController3.queueMessage(83);
                            GameWorld.changeState(6);
                        }
                        break;
                }
            }
        }

        long oneSecond;
        switch (state) {
            case 1:
                // While GameController3 is paused, the start time keeps moving to now, so no
                // waiting time passes.
                if (GameController3.isPaused()) {
                    timer = VillageSave.currentTimeOffset();
                }

                final long duration = getDuration();
                final long elapsed = VillageSave.currentTimeOffset() - timer;
                if (elapsed >= duration) {
                    timer = 0;
                    setStateValue(2);
                }
                // A tap during the wait plays the template's sound, starts KungfuFishGame's turn
                // and may trigger a worker act, except during an appearance sequence or a phase 1
                // or 2 action.
                if (isReady() && !isWorking() && !iAlreadyHasColAnim) {
                    notifyBuildingDone();
                    KungfuFishGame.startTurn(this);
                    maybeAutoStart();
                }
                break;
            case 2:

                // The collect bar counts frame ms up to 1000. It then moves to state 3 and spawns
                // a 15001 pickup worth getRewardAmount() at the footprint centre.
                if (isTimerRunning()) {
                    oneSecond = getOneSecond();
                    if (timer < oneSecond) {
                        timer += Platform.frameDelta;
                    }
                    if (timer >= oneSecond) {
                        timer = 0;
                        clearFlag(4096);

                        setStateValue(3);

                        int value = getRewardAmount();
                        getCornerA(scratchPosition);

                        IceAgeCanvas.rewardSoundPending = true;
                        IdGenerator.placeActor(15001, value, scratchPosition[0], scratchPosition[1]);

                        int row;
                        // Drops roll against animalTable column 19 as a chance out of 100, with
                        // column 20 as the type, unless noBonusDrops is set. forceBonusDrops makes
                        // it a certain type 1 drop. A negative type never drops.
                        if ((!IceAgeCanvas.noBonusDrops || IceAgeCanvas.forceBonusDrops) && (row = KungfuFishGame.findAnimalIndex(templateId)) >= 0) {
                            int chance = 0;
                            int extraType = 0;
                            if (!IceAgeCanvas.noBonusDrops) {
                                chance = IceAgeCanvas.animalTable[row][19];
                                extraType = IceAgeCanvas.animalTable[row][20];
                            }
                            if (IceAgeCanvas.forceBonusDrops) {
                                chance = 100;
                                extraType = 1;
                            }
                            if (extraType >= 0 && Platform.randomRange(0, 100) < chance) {
                                GameController3.queueMessage(88);
                                IdGenerator.placeActor(15002, extraType, scratchPosition[0], scratchPosition[1]);
                            }
                        }

                        // Message 77 is queued here only if the pending flag was not cleared while
                        // the pickups were placed.
                        if (IceAgeCanvas.rewardSoundPending) {
                            GameController3.queueMessage(77);
                            IceAgeCanvas.rewardSoundPending = false;
                        }

                        IceAgeCanvas.checkMissionFinish(3, templateId);
                    }
                }
                else {
                    // Without a running bar, an idle building shows its icon (flag 64). A tap
                    // starts the bar and hides the icon.
                    if (!isWorking()) {
                        setFlag(64);
                        if (isReady() && !iAlreadyHasColAnim) {
                            timer = 0;
                            setFlag(4096);
                            clearFlag(64);
                            GameController3.queueMessage(68);
                        }
                    }
                }

                break;
            case 3:
                // The second bar ends with a 15003 pickup worth getUpgradeCost(). resetTimer()
                // then sends the building back to state 1.
                if (isTimerRunning()) {
                    oneSecond = getOneSecondAlt();
                    if (timer < oneSecond) {
                        timer += Platform.frameDelta;
                    }

                    if (timer >= oneSecond) {
                        timer = 0;
                        clearFlag(4096);

                        int cost = getUpgradeCost();
                        getCornerA(scratchPosition);
                        IdGenerator.placeActor(15003, cost, scratchPosition[0], scratchPosition[1]);

                        IceAgeCanvas.checkMissionFinish(4, templateId);
                        resetTimer();
                    }
                } else {
                    if (!isWorking() && !iAlreadyHasColAnim) {
                        setFlag(64);

                        if (isReady()) {
                            timer = 0;
                            setFlag(4096);
                            clearFlag(64);
                            GameController3.queueMessage(69);
                        }
                    }
                }
                break;
        }

        // Only the leading workers up to GameScreen's count are checked. The walk stops at the
        // first missing sprite.
        final int usage = GameScreen.getCount(templateId);
        int i = 0;
        while (i < 4) {
            if (i >= usage || slotSprites[i + 0] == null) {
                break;
            }
            // Return finished one-shot actions to their looping action
            if (i < 2) {
                if (slotSprites[i + 0].animation == 3 && slotSprites[i + 0].isDone()) {
                    slotSprites[i + 0].setAnim(2, -1);
                }
            } else if (slotSprites[i + 0].animation == 1 && slotSprites[i + 0].isDone()) {
                slotSprites[i + 0].setAnim(0, -1);
            }

            i++;
        }

        // The idle timer stops growing once it passes 31000.
        if (data[21] <= 31000) {
            data[21] += Platform.frameDelta;
        }

        // The appearance sequence first runs the countdown. Then the active worker, and for odd
        // slots the one before it, play their one-shot act while the overlay starts. When the
        // overlay finishes, the sequence stops and the worker-count events are reported.
        if (isWorking() && isReady2()) {
            data[21] = 0;

            int slot = data[2];
            // The active slot is clamped to 0 to 3 before it indexes a worker sprite.
            if (slot < 0) {
                slot = 0;
            }
            if (slot >= 4) {
                slot = 3;
            }

            int timeLeft;
            if ((timeLeft = getTimerValue()) > 0) {
                setTimerValue(timeLeft - Platform.frameDelta);
            } else if (slotSprites[4] != null && slotSprites[4].animation >= 0) {
                if (slotSprites[4].isDone()) {
                    if (GameController3.isPaused()) {
                        int helperId = IceAgeCanvas.helperTable[0][0];
                        // While GameController3 is paused, stage 7 always advances. Stage 5
                        // advances only once the helper template in helperTable[0][0] has an actor
                        // and a positive count.
                        if (GameController3.isStage(7)) {
                            GameController3.advanceStage();
                        } else if (GameController3.isStage(5) && ActorStats.countActors(helperId) > 0 && GameScreen.getCount(helperId) > 0) {
                            GameController3.advanceStage();
                        }
                    }

                    slotSprites[4].setAnim(-1, 1);
                    setReady(false);
                    setWorking(false);

                    int index = GameScreen.getCount(templateId);

                    // Reaching 2, 3 or 4 workers reports different mission events. Reaching 4 also
                    // opens the object, switches to state 8 and sets save flags 8 and 16.
                    if (index == 2) {
                        IceAgeCanvas.checkMissionFinish(1, templateId);
                    } else if (index == 3) {
                        IceAgeCanvas.checkMissionFinish(17, templateId);
                    } else if (index == 4) {
                        IceAgeCanvas.checkMissionFinish(17, templateId);
                        IceAgeCanvas.checkMissionFinish(6, templateId);
                        GameScreen.enterObject(this);
                        GameWorld.changeState(8);
                        VillageSave.setFlag(8);
                        VillageSave.setFlag(16);
                    }
                }

            } else {
                int ydir = slotTypeA(slot);
                slotSprites[0 + slot].setAnim(ydir, 1);

                if (slot % 2 > 0) {
                    slotSprites[0 + slot - 1].setAnim(ydir, 1);
                }

                setSlotSprite(slot);
                // Message 63 is queued only when the sequence runs on slot 0.
                if (slot == 0)
                    GameController3.queueMessage(63);
            }
        }

        if (data[21] < 31000)
            return;

        // Past 31000 ms idle, each update has a 20 in 100 chance to try a worker act. Otherwise
        // the timer drops to 6000, so it has to climb again before the next roll.
        if (Platform.randomRange(0, 100) < 20) {
            tryPlaceWorker();
        } else {
            data[21] = 6000;
        }
    }

    // Positions and draws the main sprite and the slot sprites
    public final void updateSlotsVisual(boolean cull) {
        // With cull, only the body is drawn. Otherwise the main sprite is placed at the screen
        // point, then workers 0 to 3 at their transformed slot points. The overlay follows the
        // active slot during an appearance sequence or while owned, and is never drawn while flag
        // 16384 is set.
        if (cull) {
            updateNotDirty(true);
            return;
        }

        refreshRenderPosition();

        mainSprite.setPosition(renderX, renderY);
        mainSprite.update();

        if (slotSprites == null || hasFlag(16384)) {
            return;
        }

        int i = 0;

        while (i < slotSprites.length) {
            if (slotSprites[i] == null || slotSprites[i].animation < 0) {
                i++;
                continue;
            }

            if (i >= 0 && i <= 3) {
                IceAgeCanvas.transform(getSlotX(i - 0), getSlotY(i - 0));

                int px = renderX + IceAgeCanvas.transformedX;
                int py = renderY + IceAgeCanvas.transformedY;

                slotSprites[i].setPosition(px, py);
                slotSprites[i].update();
            } else if (i == 4) {
                if (isWorking()) {
                    if (isReady2()) {
                        int px, py;
                        int curSlot = data[2];

                        if (curSlot == 1) {
                            // Between the first two slots
                            IceAgeCanvas.transform(
                                    getSlotX(0) + getSlotX(1) >> 1,
                                    getSlotY(0) + getSlotY(1) >> 1);
                            px = renderX + IceAgeCanvas.transformedX;
                            py = renderY + IceAgeCanvas.transformedY;
                        } else {
                            IceAgeCanvas.transform(getSlotX(curSlot + 0), getSlotY(curSlot + 0));
                            px = renderX + IceAgeCanvas.transformedX;
                            py = renderY + IceAgeCanvas.transformedY;
                        }

                        slotSprites[i].setPosition(px, py);
                        slotSprites[i].update();
                    }
                } else if (isOwned()) {
                    int target = data[2];
                    IceAgeCanvas.transform(getSlotX(target + 0), getSlotY(target + 0));

                    int px = renderX + IceAgeCanvas.transformedX;
                    int py = renderY + IceAgeCanvas.transformedY;

                    slotSprites[i].setPosition(px, py);
                    slotSprites[i].update();
                }
            }

            i++;
        }
    }

    // Plays the sound that belongs to this object's animal table row
    public final void notifyBuildingDone() {
        // The sound depends on the template's row in animalTable, not on its id. Rows not listed,
        // or a template with no row, play nothing.
        int sound = -1;

        int row = KungfuFishGame.findAnimalIndex(templateId);
        if (row >= 0) {
            switch (row) {
                case 0:
                case 10:
                case 15:
                case 18:
                case 36:
                case 62:
                    sound = 31;
                    break;
                case 1:
                case 14:
                case 16:
                case 39:
                case 52:
                case 60:
                    sound = 16;
                    break;
                case 2:
                case 47:
                case 50:
                    sound = 18;
                    break;
                case 3:
                case 37:
                case 56:
                    sound = 26;
                    break;
                case 4:
                case 22:
                case 35:
                case 42:
                case 61:
                    sound = 20;
                    break;
                case 5:
                case 12:
                case 30:
                case 41:
                case 43:
                case 63:
                case 64:
                    sound = 15;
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
                    sound = 19;
                    break;
                case 7:
                case 27:
                case 69:
                    sound = 34;
                    break;
                case 8:
                    sound = 18;
                    break;
                case 9:
                case 20:
                    sound = 22;
                    break;
                case 11:
                case 21:
                case 40:
                    sound = 13;
                    break;
                case 13:
                case 38:
                case 46:
                case 57:
                    sound = 12;
                    break;
                case 19:
                    sound = 28;
                    break;
                case 23:
                    sound = 25;
                    break;
                case 24:
                case 49:
                case 59:
                    sound = 27;
                    break;
                case 25:
                case 28:
                    sound = 29;
                    break;
                case 32:
                case 44:
                    sound = 21;
                    break;
                case 33:
                    sound = 24;
                    break;
                case 45:
                case 75:
                    sound = 14;
                    break;
                case 48:
                case 58:
                case 74:
                    sound = 17;
                    break;
                case 53:
                    sound = 30;
                    break;
                case 55:
                    sound = 32;
                    break;
                case 65:
                case 67:
                case 68:
                case 70:
                case 71:
                    sound = 13;
                    break;
                case 72:
                    sound = 23;
                    break;
                case 73:
                    sound = 33;
                    break;
            }
        }

        if (sound != -1) {
            IceAgeCanvas.playSound(sound, 1);
        }
    }

    // Initializes a kind 4 object
    public final void initHarvest(int templateId, short[] extra) {
        category = 2;
        this.templateId = templateId;
        kind = 4;
        spriteOffset = 0;

        int row = KungfuFishGame.findDecorationIndex(templateId);
        // decorationTable column 2 gives the width and column 1 the height.
        widthTiles = IceAgeCanvas.decorationTable[row][2];
        heightTiles = IceAgeCanvas.decorationTable[row][1];

        spriteOffset = IceAgeCanvas.decorationTable[row][16];
        int animIndex;
        boolean hasExtra = false;

        if (extra != null) {
            // params[2] and params[3] give the world point, and params[4] replaces column 11 as
            // the drawable.
            posX = extra[2];
            posY = extra[3];
            hasExtra = true;
        }

        checkSize();

        if (hasExtra == false) {
            animIndex = IceAgeCanvas.decorationTable[row][11];
        } else {
            animIndex = extra[4];
        }

        animId = animIndex;

        // Only templates with column 14 at most 0 get static frame 1 and leave the draw list.
        // Column 10 above 0 sets category 1.
        boolean iCanUpdateName = (IceAgeCanvas.decorationTable[row][14] <= 0);
        boolean iCanChangeSlot = (IceAgeCanvas.decorationTable[row][10] <= 0);

        // This category field is not the list bucket; createFromData links kind 4 into bucket 3.
        if (!iCanChangeSlot) {
            category = 1;
        }

        if (!iCanUpdateName) {
            return;
        }

        frameIndex = 1;
        setRegistered(false);
    }

    public final int getBaseRate() {
        // decorationTable column 8, which getStock() reports for kind 4.
        int row = KungfuFishGame.findDecorationIndex(templateId);
        return IceAgeCanvas.decorationTable[row][8];
    }

    // Per-frame update of a kind 4 object
    public final void updateHarvest() {
        // Kind 4 has no timed states; only its sprites advance.
        updateOwnedSlots(Platform.frameDelta);
    }

    // Initializes a kind 2 object
    public final void initField(int templateId, short[] extra) {
        category = 2;
        this.templateId = templateId;
        // Template 21 fields get category 1.
        if (this.templateId == IceAgeCanvas.buildingTable[21][0]) {
            category = 1;
        }

        kind = 2;
        frameIndex = -1;
        // The timer starts at now even in state 0. readState() overwrites it with the saved value.
        timer = VillageSave.currentTimeOffset();
        // Plain fields keep only the stock in data[0]. Template 22 replaces the array with 22
        // entries: [1] vehicle row, [2..11] worker points, [12..16] chosen point indices or -1,
        // and [17..20] a random value per worker that drawWorkers() compares with 1.
        data = new int[1];

        int startAction = 0;

        if (extra != null) {
            posX = extra[2];
            posY = extra[3];
            state = extra[7];

            if (state == 1) {
                timer = VillageSave.currentTimeOffset();
            }
        }

        if (isTemplate22()) {
            // The vehicle row comes from progressValue through IdGenerator.levelForValue(), and
            // the start animation from that row's column 3.
            int vehicleType = IdGenerator.levelForValue(IceAgeCanvas.progressValue);

            startAction = IdGenerator.slotOffset(IceAgeCanvas.vehicleTable[vehicleType][3]);
            data = new int[22];
            data[1] = vehicleType;

            for (int i = 12; i <= 16; i++) {
                data[i] = -1;
            }

            for (int i = 17; i < 21; i++) {
                data[i] = Platform.randomRange(0, 2);
            }
        }

        int row = KungfuFishGame.findBuildingIndex(templateId);
        if (row >= 0) {
            animId = IceAgeCanvas.buildingTable[row][10];
            widthTiles = IceAgeCanvas.buildingTable[row][2];
            heightTiles = IceAgeCanvas.buildingTable[row][1];
        }

        checkSize();

        // A negative drawable or start animation leaves the field with no main sprite. It is then
        // logged and not added to the draw list.
        if (animId >= 0 && startAction >= 0) {
            mainSprite = new Sprite(IceAgeCanvas.sprites[animId], 0, 0);
            mainSprite.setAnim(startAction, -1);
            mainSprite.randomizeItem();

            setRegistered(true);
        } else {
            ActorStats.log(" anim is < 0 in  fun_init( int type,  short[] params) ");
        }

        computeHeaderPosition();

        if (isTemplate22()) {
            // A new field shuffles fresh worker points (keepAssigned false).
            assignWorkers(false);
        }
    }

    // Sets up the worker positions from the animation's points;
    // keepAssigned reuses the stored point indices instead of shuffling new ones.
    public final void assignWorkers(boolean keepAssigned) {
        int index = mainSprite.animation;
        Drawable anim = getAnim();

        if (index >= 0 && anim != null) {
            int area[] = null;
            // The first frame of the current animation supplies the candidate points as x,y pairs.
            // The method does nothing when there are none.
            if ((area = anim.getAnimFramePoints(index, 0, null, 0, -1)) != null) {
                int pointCount = area.length / 2;

                if (keepAssigned) {
                    // A stored index outside the new point list leaves that worker at its old
                    // position.
                    for (int i = 0; i < 5; i++) {
                        int pos = data[i + 12];
                        if (pos < 0 || pos >= pointCount) {
                            continue;
                        }

                        data[2 + i * 2] = area[pos * 2];
                        data[3 + i * 2] = area[pos * 2 + 1];
                    }

                    return;
                }

                int index2[] = new int[pointCount];

                for (int i = 0; i < pointCount; i++) {
                    index2[i] = i;
                }

                // Each position swaps with a random one. The first five entries of the shuffled
                // list are taken, so every worker gets a distinct point; with fewer than five
                // points the rest stay -1.
                for (int i = 0; i < pointCount; i++) {
                    int idx = Platform.randomRange(0, pointCount);

                    if (idx != i) {
                        int tmp = index2[i];
                        index2[i] = index2[idx];
                        index2[idx] = tmp;
                    }
                }

                for (int i = 12; i <= 16; i++) {
                    data[i] = -1;
                }

                for (int i = 0; i < 5 && i < pointCount; i++) {
                    int pos = index2[i];
                    if (pos < 0) {
                        continue;
                    }

                    data[2 + i * 2] = area[pos * 2];
                    data[3 + i * 2] = area[pos * 2 + 1];
                    data[12 + i] = pos;
                }
            }
        }
    }

    public final void drawWorkers() {
        int index = data[1];
        // vehicleTable column 3 gives the worker count, which picks a frame pair: 1 uses 217/218,
        // 2 uses 219/220, up to 5 with 225/226. With five workers, every even worker uses 227/228.
        // A value of 1 in data[17+i] picks the first frame of the pair.
        int workerCount = IceAgeCanvas.vehicleTable[index][3];
        int s1 = 217;
        int s2 = 218;

        switch (workerCount) {
            case 2:
                s1 = 219;
                s2 = 220;
                break;
            case 3:
                s1 = 221;
                s2 = 222;
                break;
            case 4:
                s1 = 223;
                s2 = 224;
                break;
            case 5:
                s1 = 225;
                s2 = 226;
                break;
        }

        for (int i = 0; i < workerCount; i++) {
            if (data[i + 12] == -1) {
                continue;
            }

            boolean back = data[17 + i] == 1;
            int id = back ? s1 : s2;

            if (workerCount >= 5) {
                if (i % 2 == 0) {
                    id = back ? 227 : 228;
                }
            }

            // Points are added directly to renderX/renderY, without IceAgeCanvas.transform(),
            // unlike building slot points.
            int x = renderX + data[i * 2 + 2];
            int y = renderY + data[i * 2 + 3];

            int flip = isFlipped() ? 1 : 0;
            getAnim().drawFrame(
                    Platform.graphics,
                    id,
                    x,
                    y,
                    flip
            );
        }
    }

    // Per-frame update of a kind 2 object
    public final void updateField() {
        updateOwnedSlots(Platform.frameDelta);

        switch (state) {
            case 0:
                return;

            case 1:
                // The same pause rule as buildings applies: the start time follows now.
                if (GameController3.isPaused()) {
                    timer = VillageSave.currentTimeOffset();
                }

                final long duration = getDuration();
                final long elapsed = VillageSave.currentTimeOffset() - timer;
                if (elapsed >= duration) {
                    timer = 0;
                    setStateValue(2);
                }
                // A tap during the wait only starts KungfuFishGame's turn. The timing above has
                // already run for this update.
                if (isReady()) {
                    KungfuFishGame.startTurn(this);
                    return;
                }
                break;
            case 2:
                if (isTimerRunning()) {
                    long oneSecond = getOneSecond();
                    if (timer < oneSecond) {
                        timer += Platform.frameDelta;
                    }
                    // The bar ends after 1000 ms, or at once when socialTreeReady is set. The bar
                    // then stops and the reward point is the footprint centre.
                    if (timer >= oneSecond || IceAgeCanvas.socialTreeReady) {
                        IceAgeCanvas.logMessage("============  GUI_FUNBUILDING_STATE_COMPLETE  , m_bSocial_Hyrax_Tree_OK = "
                                + (IceAgeCanvas.socialTreeReady ? "true" : "false"));
                        timer = 0;
                        clearFlag(4096);
                        getCornerA(scratchPosition);

                        if (isTemplate22() && GameWorld.isVisitingNeighbor()) {
                            // Visiting, template 22 fields wait for socialTreeReady. The bar is
                            // already stopped, so a later tap restarts it. Once ready, the field
                            // returns to state 0 instead of restarting its stage.
                            if (!IceAgeCanvas.socialTreeReady) {
                                return;
                            }
                            int mode = GameWorld.getCurrentPhase();
                            setStateValue(0);
                            IceAgeCanvas.socialTimers[3] = VillageSave.currentTimeOffset();
                            // Phase 4 and above save the social timers. Above 4, the neighbour
                            // timer row phase-5 is set randomRange(2, 19) hours ahead. Example:
                            // phase 6 sets IceAgeCanvas.timers[1][3].
                            if (mode >= 4) {
                                GameScreen.saveNeighbor(IceAgeCanvas.socialTimers, IceAgeCanvas.socialSaveKey, true);
                                if (mode > 4) {
                                    int hours = Platform.randomRange(2, 19);
                                    IceAgeCanvas.timers[mode - 4 - 1][3] = IceAgeCanvas.socialTimers[3] + hours * 60 * 60 * 1000;
                                }
                            } else {
                                IceAgeCanvas.logMessage("============  GUI_FUNBUILDING_STATE_COMPLETE  , Social_Save_Neighbor_Timer  ====   ");
                                GameScreen.saveNeighbor(IceAgeCanvas.socialTimers, IceAgeCanvas.socialSaveKey, true);
                            }
                            IceAgeCanvas.checkMissionFinish(28, 1);
                            spawn(15005, 1, scratchPosition[0], scratchPosition[1], false);
                            break;
                        }

                        // Plain fields restart their wait before the reward. Template 21 gives a
                        // 15004 pickup with its fixed reward and skips drops and the sound check.
                        resetTimer();
                        int reward = getRewardAmount();
                        if (isTemplate21()) {
                            spawn(15004, reward, scratchPosition[0], scratchPosition[1], false);
                            break;
                        }

                        IceAgeCanvas.rewardSoundPending = true;
                        spawn(15001, reward, scratchPosition[0], scratchPosition[1], true);

                        int row;
                        // Drops for fields roll against buildingTable column 13 as a chance, with
                        // column 14 as the type, under the same noBonusDrops and forceBonusDrops
                        // rules as buildings.
                        if ((!IceAgeCanvas.noBonusDrops || IceAgeCanvas.forceBonusDrops) && (row = KungfuFishGame.findBuildingIndex(templateId)) >= 0) {
                            int chance = 0;
                            int extraType = 0;
                            if (!IceAgeCanvas.noBonusDrops) {
                                chance = IceAgeCanvas.buildingTable[row][13];
                                extraType = IceAgeCanvas.buildingTable[row][14];
                            }
                            if (IceAgeCanvas.forceBonusDrops) {
                                chance = 100;
                                extraType = 1;
                            }
                            if (extraType >= 0 && Platform.randomRange(0, 100) < chance) {
                                GameController3.queueMessage(88);
                                IdGenerator.placeActor(15002, extraType, scratchPosition[0], scratchPosition[1]);
                            }
                        }

                        if (IceAgeCanvas.rewardSoundPending) {
                            GameController3.queueMessage(77);
                            IceAgeCanvas.rewardSoundPending = false;
                        }

                        IceAgeCanvas.checkMissionFinish(3, templateId);
                    }
                    return;
                }

                // Without a running bar the field shows its icon, and a tap starts the bar.
                // Template 22 fields outside phase 0 first apply social rules. Phases 1 and 3 need
                // GameScreen enabled and fewer than 5 actions while the limit is active. Other
                // phases set socialTreeReady, so the bar ends on the next update.
                setFlag(64);
                if (isReady()) {
                    int mode = GameWorld.getCurrentPhase();
                    if (isTemplate22() && mode != 0) {
                        if (mode != 1 && mode != 3) {
                            IceAgeCanvas.socialTreeReady = true;
                        } else {
                            if (GameScreen.isDisabled()) {
                                return;
                            }
                            if (IceAgeCanvas.limitActive && IceAgeCanvas.actionCount >= 5) {
                                GameScreen.showMessage(0, 16432);
                                return;
                            }
                            IceAgeCanvas.logMessage("===============     cModule.Social_SendMsg(SOCIAL_MSG_TYPE_TREE  ");
                            IceAgeCanvas.socialTimers[3] = VillageSave.currentTimeOffset();
                            GameScreen.saveNeighbor(IceAgeCanvas.socialTimers, IceAgeCanvas.socialSaveKey, true);
                            IceAgeCanvas.socialTreeReady = false;
                        }
                    }
                    timer = 0;
                    setFlag(4096);
                    clearFlag(64);
                    GameController3.queueMessage(68);
                }
                break;
            default:
                break;
        }
    }

    // Initializes a kind 203 object
    public final void initTemplate(int templateId, short extra[]) {
        kind = 203;
        this.templateId = templateId;

        if (extra != null) {
            posX = extra[2];
            posY = extra[3];
        }

        // Kind 203 objects are hidden (flag 32) and get flag 16. No footprint, drawable or sprite
        // is set here.
        setFlag(32);
        setFlag(16);
    }

    // Initializes a kind 7 bonus pickup
    public final void initBonus(int type, int value, int x, int y) {
        kind = 7;
        category = 3;
        this.templateId = type;
        state = 0;
        this.timer = 0L;
        posX = x;
        posY = y;
        setRegistered(true);
        tileX = 0;
        tileY = 0;
        widthTiles = 0;
        heightTiles = 0;
        animId = 11;
        // data[0] holds the value and data[1] the stat id for GameScreen.addStat(). data[2] is the
        // direction, [3] and [4] the speeds, [5] the ground Y, [6..9] the flight start and target,
        // and [12] a random 0 to 360.
        data = new int[13];
        data[0] = value;
        data[12] = Platform.randomRange(0, 360);
        setBonusPosition(y);
        // 15001 uses frames 11, 12 and 13 for values up to 1000, up to 2000 and above. 15003 uses
        // 17, 18 and 19, split at 10 and 100. 15004 switches to drawable 168.
        switch (templateId) {
            case 15001:
                frameIndex = 11;
                data[1] = 3;
                if (value > 2000) {
                    frameIndex = 13;
                } else if (value > 1000) {
                    frameIndex = 12;
                }
                break;
            case 15002:
                frameIndex = 34;
                data[1] = 2;
                break;
            case 15003:
                frameIndex = 17;
                data[1] = 1;
                if (value > 100) {
                    frameIndex = 19;
                } else if (value > 10) {
                    frameIndex = 18;
                }
                break;
            case 15004:
                animId = 168;
                frameIndex = 30;
                data[1] = 4;
                break;
            case 15005:
                frameIndex = 51;
                data[1] = 5;
                break;
        }

    }

    public final void setBonusPosition(int targetY) {
        // The launch uses a speed of 220 split by the cos and sin of Platform.toAngle() in 16.16
        // fixed point. Y is negated so the pickup starts upward, and the side is a 50/50 roll.
        // Example: cos 0.5 and sin 0.866 give speeds 110 and -190.
        int iRanDirection = Platform.randomRange(52, 75);
        data[5] = targetY;                  // Target Y
        data[3] = 220 * Platform.cos( Platform.toAngle( iRanDirection ) ) >> 16;        // Speed X
        data[4] = 220 * Platform.sin( Platform.toAngle( iRanDirection ) ) >> 16;        // Speed Y
        data[4] = -data[4];              // Start moving up
        data[5] = targetY;                  // Target Y
        if( Platform.randomRange( 0, 100 ) < 50 )
        {
            data[2] = 2; // Move to the left
        }
        else
        {
            data[2] = 3; // Move to the right
        }
    }

    /// Creates a bonus pickup of the given type and amount at the given position.
    public static void spawn(int typeName, int totalAmount, int posX, int posY, boolean isPlace ) {
        // Message 77 is queued for pickups that are not collected at once, unless a reward sound
        // is already pending. With isPlace, the stat is credited immediately and the pickup flies
        // to its icon.
        if( !isPlace && !IceAgeCanvas.rewardSoundPending )
        {
            GameController3.queueMessage( 77 );
        }

        VillageObject objBonus = allocate();

        objBonus.initBonus( typeName, totalAmount, posX, posY );
        objBonus.setFlag( 4 );
        // Depth comes from IdGenerator.nextIdA() rather than from position.
        objBonus.setYOrder( IdGenerator.nextIdA() );
        ActorLinker.linkActor( objBonus, 5 );

        if( isPlace )
        {
            // Collect right away
            objBonus.finishBonus();
        }

        GameWorld.limitEventDelay( 5000L );
    }

    public final boolean isBonusActive() {
        // States 3 and 4 are the flight to the icon and the wait for its effects to end.
        return state == 3 || state == 4;
    }

    public final void moveBonus() {
        // Each call moves a tenth of the speed (100/1000) and then adds 60 to the Y speed. The
        // step is per update, not per ms. Example: speeds (110, -190) move 11 px sideways and 19
        // px up, and the next Y speed is -130.
        int x = posX;
        int y = posY + 100 * data[4] / 1000;
        int stepX = 100 * data[3] / 1000;
        boolean side = data[2] == 2; // Moving to the left
        if( side )
        {
            x -= stepX;
        }
        else
        {
            x += stepX;
        }

        posX = x;
        posY = y;
        // Gravity
        data[4] += 60;
    }

    public final void getBonusOffsets(int[] dst) {
        // The flight target is read from GameController tile values for each type's icon. Types
        // 15004 and 15005 fly to (0, 1).
        switch( templateId )
        {
            case 15001:
                dst[ 0 ] = GameController.getTileValue( 8, 6, 2 );
                dst[ 1 ] = GameController.getTileValue( 8, 6, 3 );
                break;
            case 15002:
                dst[ 0 ] = GameController.getTileValue( 8, 3, 2 );
                dst[ 1 ] = GameController.getTileValue( 8, 3, 3 );
                break;
            case 15003:
                dst[ 0 ] = GameController.getTileValue( 8, 23, 2 );
                dst[ 1 ] = GameController.getTileValue( 8, 23, 3 );
                break;
            default:
                dst[ 0 ] = 0;
                dst[ 1 ] = 1;
                break;
        }
    }

    /**
     * The pickup is hidden (flag 32), its screen point is stored as the flight start and the icon
     * as the target, and the timer restarts for the 500 ms flight.
     */
    public final void startBonus() {
        if( templateId == 15001 || templateId == 15004 )
        {
            GameController3.queueMessage( 70 );
        }
        else if( templateId == 15003 || templateId == 15005 )
        {
            GameController3.queueMessage( 86 );
        }
        setFlag( 32 );
        timer = 0L;
        refreshRenderPosition();
        data[ 6 ] = renderX;
        data[ 7 ] = renderY;
        getBonusOffsets( scratchPosition );
        data[ 8 ] = scratchPosition[ 0 ];
        data[ 9 ] = scratchPosition[ 1 ];
    }

    public final void finishBonus() {
        // The stat is credited here, before the flight starts. The flight only shows the pickup
        // travelling to the icon.
        GameScreen.addStat( data[ 1 ], data[ 0 ] );
        GameScreen.addFx( data[ 1 ], data[ 0 ], posX, posY, false );
        // Start the flight from the current screen position to the target icon
        startBonus();
        setStateValue( 3 );
        GameWorld.limitEventDelay( 3000L );
    }

    /// Writes the position between the start (data[6], data[7]) and target (data[8], data[9]) after currentTime ms of a 500 ms flight, with a sine offset on x.
    public final void interpolateBonus(int[] arr, long currentTime) {
        // The straight-line part is linear over 500 ms. Example: at 250 ms from (100, 300) to (20,
        // 10) it gives (60, 155), to which the sine term is added on x.
        int bounce = 200 * Platform.sin( Platform.toAngle( (int) ( currentTime * 180L / 500L ) ) ) >> 16;
        int xlength = data[8] - data[6];
        int ylength = data[9] - data[7];

        arr[0] = (int)(currentTime * xlength / 500L) + data[ 6 ] + bounce;
        arr[1] = (int)(currentTime * ylength / 500L) + data[ 7 ];
    }

    // Per-frame update of a kind 7 bonus pickup
    public final void updateBonus() {
        switch( state )
        {
            case 0:
                moveBonus();
                // Landing counts only while falling (positive Y speed) at or below the ground Y.
                boolean iSuccess = data[ 4 ] > 0 && posY >= data[ 5 ]; // Target Y reached
                if( iSuccess )
                {
                    // Bounce once
                    data[ 3 ] = 60;
                    // The bounce is slower than the launch, and the second landing moves the
                    // pickup to state 2 on the ground.
                    data[ 4 ] = -120;
                    setStateValue( 1 );
                }

                if( isReady() )
                {
                    finishBonus();
                }
                return;
            case 1:
                moveBonus();
                iSuccess = data[ 4 ] > 0 && posY >= data[ 5 ]; // Target Y reached
                if( iSuccess )
                {
                    setStateValue( 2 );
                }

                if( isReady() )
                {
                    finishBonus();
                }
                break;
            // Waiting on the ground
            case 2:
                // On the ground the pickup waits 2000 ms and then collects itself. A tap collects
                // it earlier.
                if( timer > 2000L )
                {
                    finishBonus();
                }
                else
                {
                    EffectManager.updateEffects( this, Platform.frameDelta );
                    timer += Platform.frameDelta;
                    if( isReady() )
                    {
                        finishBonus();
                    }
                }
                break;
            // Flying to the target point over 500 ms
            case 3:
                int iMoveTime = Platform.frameDelta;
                timer += iMoveTime;
                interpolateBonus( scratchPosition, timer );
                renderX = scratchPosition[ 0 ];
                renderY = scratchPosition[ 1 ];
                // posX/posY are derived back from the screen point through the view offset, so
                // effects and depth follow the flight.
                posX = renderX + IceAgeCanvas.offsetX;
                posY = renderY + IceAgeCanvas.offsetY;
                EffectManager.updateEffects( this, Platform.frameDelta );
                // Once 500 ms have passed, the pickup is hidden and waits for its effects in state
                // 4.
                boolean iFinished = timer >= 500L;
                if( iFinished )
                {
                    EffectManager.updateEffects( this, Platform.frameDelta );
                    setFlag( 32 );
                    setStateValue( 4 );
                }
                break;
            // Wait until the effects finish
            case 4:
                boolean alive = EffectManager.updateEffects(this, Platform.frameDelta);
                if (!alive) {
                    destroy();
                }
                return;
        }

    }

    // Draws a kind 7 bonus pickup
    public final void drawBonus(boolean cull) {
        // In state 3 the pickup draws at its screen position refreshed from posX/posY. State 4
        // draws only effects, and other states draw the normal frame.
        IceAgeCanvas.overlayPending = true;
        switch( state )
        {
            case 3:
                refreshRenderPosition();
                getAnim().drawFrame(
                        Platform.graphics,
                        frameIndex,
                        renderX,
                        renderY,
                        0
                );
                break;
            case 4:
                break;
            default:
                renderWithCull( cull );
                break;
        }
        if( state == 2 || state == 3 || state == 4 )
        {
            EffectManager.drawEffects(this);
        }
    }

    public static void initStatics() {
        allObjects = new VillageObject[600];
        positionTable = new int[600][6];
    }

    // Initializes a kind 6 object from its parameters
    public final void loadFromShorts(short[] extra) {
        // params[0] gives the kind, [2] and [3] the point, [4] the drawable, [5] the frame and [6]
        // the template. yOrder comes from nextIdValue(), so these objects draw in creation order
        // unless moved.
        kind = extra[0];
        category = 0;
        templateId = extra[6];
        yOrder = nextIdValue();
        posX = extra[2];
        posY = extra[3];
        animId = extra[4];
        frameIndex = extra[5];
    }

    public final void updateAlias(boolean cull) {
        updateNotDirty(cull);
    }

    // Initializes a kind 10 object from its parameters
    public final void initFromShorts(short[] extra) {
        // params[0] gives the kind, [2] and [3] the point, [4] the drawable, [5] the frame, [6]
        // the start animation (negative means none) and [7] the template. The object is hidden by
        // flag 32, and only objects with an animation join the draw list.
        kind = extra[0];
        category = 0;
        templateId = extra[7];
        posX = extra[2];
        posY = extra[3];
        yOrder = nextIdValue();
        animId = extra[4];
        short action = extra[6];
        this.frameIndex = extra[5];

        setFlag(32);

        if (action >= 0) {
            mainSprite = new Sprite(IceAgeCanvas.sprites[animId], 0, 0);
            mainSprite.setAnim(action, -1);
            setRegistered(true);
        }
    }

    public final void updateProjectile() {
        if (mainSprite != null) {
            mainSprite.updateFrame(Platform.frameDelta);
        }
    }

    public final void updateProjectileAlias(boolean cull) {
        updateNotDirty(cull);
    }

    public static int nextIdValue() {
        // This is a pre-increment, so the first value returned after 0 is 1. Nothing in this class
        // resets the counter.
        return ++objectCount;
    }

    public final boolean isTargetTemplate() {
        // Only template 24000 is restarted or removed by tick() at the map edge.
        return templateId == 24000;
    }

    // Draws a kind 600 object
    public final void updateRoad() {
        // Kind 600 is drawn only while IceAgeCanvas.drawAmbient is set.
        if (!IceAgeCanvas.drawAmbient) {
            return;
        }
        if (frameIndex >= 0) {
            refreshRenderPosition();
            getAnim().drawFrame(
                    Platform.graphics,
                    frameIndex,
                    renderX,
                    renderY,
                    0
            );
        }
    }

    public final void updateTimerAlias() {
        tickAlias();
    }

    public final void tickAlias() {
        tick();
    }

    // Moves the object 4 px to the right every 25 ms
    public final void tick() {
        // At most one 4 px step is taken per call, even after a long frame, and the rest carries
        // over. Example: a 30 ms frame gives 30 > 25, one step, and 5 ms kept.
        timer += Platform.frameDelta;
        if ( timer <= CooldownPeriod ) return;
        timer -= CooldownPeriod;

        int oldX = posX;
        int oldY = posY;
        setPosition(posX + 4, posY);
        if (oldX != posX || oldY != posY) {
            if (isTargetTemplate()) {
                // boundY holds the map pixel width. Objects are handled once they are more than 30
                // px past it.
                final int boundY = GameWorld.getMapPixelWidth();
                if (posX > boundY + 30) {
                    // Past the bound: 10% chance to restart at a random position, otherwise removed
                    if (Platform.randomRange(0, 100) < 10) {
                        final int boundX = GameWorld.getMapPixelHeight();
                        // The restart point has X in the left quarter of the width and Y between
                        // one eighth and seven eighths of boundX, the map height.
                        posX = Platform.randomRange(0, boundY >> 2);
                        posY = Platform.randomRange(boundX >> 3, boundX - (boundX >> 3));
                        timer = 0L;
                    } else {
                        destroy();
                    }
                }
            }
        }
    }

    // Initializes a kind 11 snow object on a free 2x2 tile area picked at random. Returns false
    // when no area was picked; SnowSpawner then destroys the object instead of linking it.
    public final boolean initSnow() {
        category = 2;
        kind = 11;
        // 15% start in state 0, 50% in state 1 and the rest in state 2.
        int stateRoll = Platform.randomRange(0, 101);
        state = stateRoll < 15 ? 0 : (stateRoll < 65 ? 1 : 2);
        widthTiles = 2;
        heightTiles = 2;
        animId = 148;
        boolean validSpot = false;
        int w = IceAgeCanvas.mapInfo[2];
        int h = IceAgeCanvas.mapInfo[3];
        // Rows and columns are walked from a random start and wrap around. A free area is taken
        // with a 2 in 11 chance, so the walk goes on past some free areas.
        int startRow = Platform.randomRange(0, w + 1);
        for (int row = 0; row < w; row++) {
            if (startRow >= w) {
                startRow = 0;
            }
            int startCol = Platform.randomRange(0, h + 1);
            for (int col = 0; col < h; col++) {
                if (startCol >= h) {
                    startCol = 0;
                }
                // All four tiles of the 2 by 2 area must have none of the 0x4f physics bits set.
                if ((GameWorld.getPhysics(startRow, startCol) & 0x4f) == 0
                        && (GameWorld.getPhysics(startRow + 1, startCol) & 0x4f) == 0
                        && (GameWorld.getPhysics(startRow, startCol + 1) & 0x4f) == 0
                        && (GameWorld.getPhysics(startRow + 1, startCol + 1) & 0x4f) == 0) {
                    if (Platform.randomRange(0, 11) < 2) {
                        tileX = startRow;
                        tileY = startCol;
                        updatePosition();
                        // Bit 64 lies inside the 0x4f test above, so later snow skips these tiles.
                        // updateSnow() clears the same bit.
                        setPhysicsMask(64);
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
        // Only a placed snow object joins the draw list and becomes visible.
        if (validSpot) {
            setRegistered(true);
            clearFlag(32);
            clearFlag(16);
        }
        return validSpot;
    }

    // Per-frame update of a kind 11 snow object. Each tap drops a reward and moves it one state
    // on; once state 3 has played out, its tiles are freed and it is destroyed.
    public final void updateSnow() {
        // A tap in state 0 or 1 spawns a collected 15001 pickup of 1. In state 2, a roll below 5
        // gives a 15004 pickup, 10 and above gives gold, and 5 to 9 gives a 15002 drop.
        // forceBonusDrops always gives the drop.
        if (isReady()) {
            IceAgeCanvas.triggerHint(9);
            refreshRenderPosition();
            if (mainSprite == null) {
                mainSprite = new Sprite(IceAgeCanvas.sprites[animId], renderX, renderY);
            }
            if (state == 2) {
                mainSprite.setAnim(3, 1);
                int roll;
                if ((roll = Platform.randomRange(0, 101)) < 5 && !IceAgeCanvas.forceBonusDrops) {
                    spawn(15004, 1, posX, posY, false);
                    IceAgeCanvas.playSound(68, 1);
                } else if (roll >= 10 && !IceAgeCanvas.forceBonusDrops) {
                    // Gold is four times the player level, scaled by 90%, 130% or 150%.
                    int level = GameScreen.getGold();
                    int percent;
                    if (level <= 11) {
                        percent = 90;
                    } else if (level <= 35) {
                        percent = 130;
                    } else {
                        percent = 150;
                    }
                    // Example: 20 gives (20*4)*130/100 = 104.
                    int gold = (level << 2) * percent / 100;
                    spawn(15001, gold, posX, posY, true);
                    IceAgeCanvas.playSound(70, 1);
                } else {
                    GameController3.queueMessage(88);
                    spawn(15002, 1, posX, posY, false);
                }
                state++;
            } else if (state != 3) {
                spawn(15001, 1, posX, posY, true);
                IceAgeCanvas.playSound(70, 1);
                mainSprite.setAnim(4, 1);
                state++;
            }
        }
        if (mainSprite != null) {
            mainSprite.setPosition(renderX, renderY);
            mainSprite.updateFrame(Platform.frameDelta);
        }
        if (state == 3 && mainSprite != null && mainSprite.isDone()) {
            // Tile bit 64 and the snow count are released together, just before the object is
            // destroyed.
            setTileMask(tileX, tileY, 64);
            IceAgeCanvas.snowCount--;
            ActorStats.log(new StringBuffer().append("snowCount = ").append(IceAgeCanvas.snowCount).toString());
            destroy();
        }
    }

    // Draws a kind 11 snow object: frame 0, 1 or 2 by state, nothing in state 3, and the tap
    // animation over it while one runs.
    private void drawSnow() {
        refreshRenderPosition();
        switch (state) {
            case 0:
                frameIndex = 0;
                break;
            case 1:
                frameIndex = 1;
                break;
            case 2:
                frameIndex = 2;
                break;
            case 3:
                frameIndex = -1;
                break;
            default:
                frameIndex = -1;
                ActorStats.log("ERROR!!! Snow_GetFrame m_state invalid :" + state);
                break;
        }
        if (state != 3) {
            getAnim().drawFrame(Platform.graphics, frameIndex, renderX, renderY, 0);
        }
        if (mainSprite != null) {
            mainSprite.update();
        }
    }

    // Initializes a kind 10000 object
    public final void initEffect( boolean isLoad) {
        // With isLoad, the sprite is created at once on animation 3. Otherwise updateEffect()
        // creates it on collect. The object is visible and drawn right away.
        category = 2;
        templateId = 10000;
        kind = 10000;
        timer = VillageSave.currentTimeOffset();
        state = 0;

        animId = 135;

        if ( isLoad ) {
            mainSprite = new Sprite(IceAgeCanvas.sprites[animId], 0, 0);
            mainSprite.setAnim( 3, -1 );
            mainSprite.randomizeItem();
        }

        setRegistered(true);
        clearFlag( 16 );
        clearFlag( 32 );
    }

    // Per-frame update of a kind 10000 object
    public final void updateEffect() {
        long now;
        // State 0 becomes 1 once 10000 ms have passed since init. In state 1 the object can also
        // be collected by hitting its icon, frame 9 of set 5.
        if ( state == 0 && (now = VillageSave.currentTimeOffset()) - timer >= 10000L ) {
            state = 1;
        }

        refreshRenderPosition();
        boolean collect = isReady();
        if (state == 1) {
            IceAgeCanvas.transform(labelPosition[0], labelPosition[1]);

            final int cx = renderX + IceAgeCanvas.transformedX;
            final int cy = renderY + IceAgeCanvas.transformedY;

            int hitTile = IceAgeCanvas.hitIcon( 5, 9, 9, cx, cy );
            collect = collect || hitTile != -1;
        }
        // Only states 0 and 1 can collect: state 0 moves to 2 and state 1 to 3.
        if (state != 1 && state != 0) {
            collect = false;
        }
        if (collect) {

            int mode;
            // Phases 1 and 3 apply the same checks as fields: GameScreen must be enabled, and
            // fewer than 5 actions while the limit is active.
            if ((mode = GameWorld.getCurrentPhase()) == 1 || mode == 3) {
                if (GameScreen.isDisabled()) {
                    return;
                }

                if (IceAgeCanvas.limitActive && IceAgeCanvas.actionCount >= 5) {
                    GameScreen.showMessage(0, 16432);
                    return;
                }
            }
            if ( mode == 4 ) {
                IceAgeCanvas.checkMissionFinish( 13, 1 );
            }
            IceAgeCanvas.checkMissionFinish( 13, 2 );

            if ( mainSprite == null ) {
                mainSprite = new Sprite(getAnim(), renderX, renderY);
            }

            if ( state == 0 ) {
                state = 2;
            } else if ( state == 1 ) {
                state = 3;
            }

            if ( mainSprite != null ) {
                mainSprite.setAnim(2, 1);
            }

            frameIndex = -1;
            IceAgeCanvas.socialTimers[2] = VillageSave.currentTimeOffset();

            GameScreen.saveNeighbor(IceAgeCanvas.socialTimers, IceAgeCanvas.socialSaveKey, true);

            // At most one action is counted while actionCounted stays set.
            if (IceAgeCanvas.limitActive && !IceAgeCanvas.actionCounted) {
                IceAgeCanvas.actionCount++;
                IceAgeCanvas.actionCounted = true;
            }

            IceAgeCanvas.playSound(85, 1);

            if ( MissionController.matchesInputEvent( 5, 9, -1) ) {
                MissionController.advanceTurn();
            } else {
                MissionController.cancelTurn();
            }
        }

        if ( mainSprite != null )
        {
            IceAgeCanvas.effectX = renderX;
            IceAgeCanvas.effectY = renderY;

            mainSprite.setPosition(renderX, renderY);

            mainSprite.updateFrame(Platform.frameDelta);

            // When the collect animation ends, state 2 pays rewardBase*100 plus half of that to
            // stat 3 (rewardBase 3 gives 450). State 3 pays rewardBase*100, and state 4 pays 1 to
            // stat 2. State 5 and a null sprite end the cycle.
            if( mainSprite.isDone())
            {
                if (state == 2) {
                    int price = IceAgeCanvas.rewardBase * 100;
                    int price2 = IceAgeCanvas.rewardBase * 100 / 2;
                    IceAgeCanvas.messageText = IceAgeCanvas.getText(15372);
                    IceAgeCanvas.messageText = GameController.replaceFirst( IceAgeCanvas.messageText, "{%0}", MapController.formatNumber( price ) );
                    IceAgeCanvas.messageText = GameController.replaceFirst( IceAgeCanvas.messageText, "{%1}", MapController.formatNumber( price2 ) );
                    GameScreen.addStat( 3, price + price2 );
                    VillageSave.setFlag( 16 );
                } else if (state == 3) {
                    int price = IceAgeCanvas.rewardBase * 100;

                    IceAgeCanvas.messageText = IceAgeCanvas.getText(15371);
                    IceAgeCanvas.messageText = GameController.replaceFirst( IceAgeCanvas.messageText, "{%0}", MapController.formatNumber( price ) );
                    GameScreen.addStat( 3, price );
                    VillageSave.setFlag( 16 );
                } else if (state == 4) {
                    IceAgeCanvas.messageText = IceAgeCanvas.getText(15373);
                    IceAgeCanvas.messageText = GameController.replaceFirst( IceAgeCanvas.messageText, "{%0}", MapController.formatNumber( 1 ) );
                    GameScreen.addStat( 2, 1 );
                    VillageSave.setFlag( 16 );
                }

                state = 5;
                mainSprite = null;
            }
        }
    }

    // Draws a kind 10000 object
    public final void drawEffect()
    {
        refreshRenderPosition();
        // The sprite is drawn inside scale pass 18. While mission 1 is in turn state 6, the icon
        // point is also published as the pointer target.
        Platform.beginScale(18);
        Platform.applyScale( 18, 1, 40 );
        if(mainSprite != null) {
            mainSprite.update();
        }
        IceAgeCanvas.transform( labelPosition[ 0 ], labelPosition[ 1 ] );
        final int cx = renderX + IceAgeCanvas.transformedX;
        final int cy = renderY + IceAgeCanvas.transformedY;
        if ( MissionController.findActiveMissionIndex() == 1 && MissionController.isTurnState(6)) {
            IceAgeCanvas.pointerX = cx;
            IceAgeCanvas.pointerY = cy;
        }
        Platform.endScale(18);
        // The two-layer icon is shown only in state 1, while the object waits for a tap.
        if (state == 1) {
            GameController.setTileValue( 5, 10, 5, 9 );
            GameController.setTileValue( 5, 10, 7, 36 );
            GameController.drawSprite( Platform.graphics, 5, 9, false, cx, cy );
            GameController.drawSprite( Platform.graphics, 5, 10, false, cx, cy );
        }
    }

    // ----- highlight, animation, move and activity -----

    /**
     * Asks for the footprint highlight (flag 524288, needsRefresh: drawSpecial draws it once and
     * clears it; MapController sets the same flag on the object under the cursor).
     */
    public final void refresh() {
        setFlag(524288);
    }

    /**
     * Restarts the main sprite and the worker sprites from the first frame of their current
     * animation (an object picked up, put back or set down by the move).
     */
    public final void resetAnimation() {
        if (mainSprite != null && mainSprite.animation >= 0) {
            mainSprite.setItemIndex(0);
            mainSprite.update();
        }
        if (slotSprites != null) {
            for (int i = 0; i < slotSprites.length; i++) {
                if (slotSprites[i] != null && slotSprites[i].animation >= 0) {
                    slotSprites[i].setItemIndex(0);
                    slotSprites[i].update();
                }
            }
        }
    }

    /**
     * After a move is finished: the screen position and the
     * offset of the icons above the object follow its new tile.
     */
    public final void updateBounds() {
        refreshRenderPosition();
        if (mainSprite != null || getAnim() != null) {
            computeHeaderPosition();
        }
    }

    /**
     * An object that cannot be turned while it is moved: its sprite has no second (turned)
     * animation, which flip() would show (the move menu then hides its extra buttons).
     */
    public final boolean isFixed() {
        Drawable anim = mainSprite != null ? mainSprite.sprite : getAnim();
        return anim == null || anim.getAnimationCount() < 2;
    }

    /**
     * A daily-timer object (GameController2's third timer) whose state 5 waits for the player:
     * ready shows its icon (flag 64, isBusy: "while waiting for a tap, flag 64 shows the icon"),
     * not ready hides it.
     */
    public final void markReady(boolean ready) {
        if (ready) {
            setFlag(64);
        } else {
            clearFlag(64);
        }
    }

    /** The object is hovered (flag 128, set by MapController) or tapped this update (flag 256). */
    public final boolean isActive() {
        return hasFlag(128) || hasFlag(256);
    }

    /** Drops the hover and the tap (the activity passes to another object). */
    public final void deactivate() {
        clearFlag(128);
        clearFlag(256);
    }
}
