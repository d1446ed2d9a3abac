/**
 * Runs most of the per-frame game logic through static state and methods; instances of the class
 * serve only as small growable object lists, used for collected sprites, floating number popups
 * and queued rewards. Map population picks random free cells from a packed cell list that each
 * spawn call or round builds, consumes and then discards. Three timed slots move through numbered
 * states that a menu screen shows and sells. Player stats keep an authoritative value and a
 * displayed value that is stepped toward it each frame, and experience gains become level-ups
 * whose reward screens updateQueue plays back one at a time. Dialogs, the unlock screen, snow and
 * neighbor timers each keep their own static fields, so initSlots, initCounters, initStats,
 * createShop and enterMenu must run before the matching update and render calls.
 */
public final class GameEngine implements Tickable {
    /**
     * Backing array of the list; only the first itemCount entries count, and it is null after
     * clearItems until the next addItem.
     */
    private Object[] items;
    /**
     * Number of used entries; collectOverlaps resets it directly and updateQueue decrements it
     * when it pops the head, so it is not only changed through addItem.
     */
    private int itemCount;

    /**
     * Replaces the array with a fresh one and forgets every entry; updateQueue also calls it to
     * shrink a grown queue back to 8 entries once the queue is empty.
     */
    private void allocList(int capacity) {
        items = new Object[capacity];
        itemCount = 0;
    }

    /**
     * Appends obj, creating the array on first use or growing it by capacity entries when full;
     * capacity is the growth step, not a limit, and must be positive or the store below has no
     * room. Example: length 10 with 10 items and capacity 10 gives a new length of 20, the 10 old
     * items are copied, and obj lands at index 10.
     */
    private void addItem(Object obj, int capacity) {
        if (items == null) {
            allocList(capacity);
        } else if (itemCount >= items.length) {
            if (items == null) {
                allocList(capacity);
            } else {
                // Only itemCount entries are copied; when this branch runs itemCount equals the
                // old length, so everything is kept.
                Object[] grown = new Object[items.length + capacity];
                for (int i = 0; i < itemCount; i++) {
                    grown[i] = items[i];
                }
                items = grown;
            }
        }
        // Stores then post-increments, so itemCount always points at the next free index.
        items[itemCount++] = obj;
    }

    /**
     * Overwrites an entry only inside the used range; an index at or past itemCount is silently
     * ignored, so this can never append. pushScene uses it to reuse a null hole and updateScenes
     * to null out an expired popup.
     */
    private void setItem(Object obj, int index) {
        if (itemCount > index) {
            items[index] = obj;
        }
    }

    /**
     * Drops the array entirely; the next addItem allocates a new one of its capacity argument.
     */
    private void clearItems() {
        items = null;
        itemCount = 0;
    }

    public final int getItemCount() {
        return itemCount;
    }

    /**
     * Null arrays are tolerated and left alone; initCounters uses this to mark every counterB
     * entry as unset with -1.
     */
    public static void fillInts(int[] arr, int value) {
        if (arr == null) {
            return;
        }
        for (int i = 0; i < arr.length; i++) {
            arr[i] = value;
        }
    }

    public static void fillBooleans(boolean[] arr, boolean value) {
        if (arr == null) {
            return;
        }
        for (int i = 0; i < arr.length; i++) {
            arr[i] = value;
        }
    }

    /**
     * Returns a new array ten entries longer with the old contents copied to the front and zeros
     * after them; a null input yields a fresh array of length 10. Example: length 3 becomes length
     * 13.
     */
    public static int[] growIntArray(int[] arr, int unused) {
        if (arr == null) {
            int[] created = new int[10];
            return created;
        }
        int[] grown = new int[arr.length + 10];
        for (int i = 0; i < arr.length; i++) {
            grown[i] = arr[i];
        }
        return grown;
    }

    /**
     * Linear search for the first row whose column 0 equals match; null rows are skipped, -1 means
     * no match, and table itself must not be null.
     */
    public static int findRowIndex(int[][] table, int ignored, int match) {
        for (int i = 0; i < table.length; i++) {
            if (table[i] != null && table[i][0] == match) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scratch rectangles for drawProgressBar; being shared statics, they hold valid data only
     * during one call.
     */
    private static int[] tmpRect1 = new int[4];
    private static int[] tmpRect2 = new int[4];

    private static int magicKey = 1998696835;

    /**
     * Returns its argument unchanged, as unmaskKey below also does.
     */
    public static int applyKey(int value) {
        return value;
    }

    public static int unmaskKey(int value) {
        return value;
    }

    /**
     * Set false only by updateHint step 3 in the shown code.
     */
    public static boolean paused;
    public static boolean running;
    /**
     * Holds the result of the last HintBox.showStep call and is cleared by dismissHint.
     */
    public static boolean hasMenu;

    /**
     * Step 0 does nothing; step 1 maps the first matching key to a hint step and returns; step 2
     * draws the hint and advances the tutorial once showStep(0) reports true; step 3 clears
     * running. Any other step value is ignored.
     */
    public static void updateHint(int step) {
        if (step != 0) {
            if (step == 1) {
                // The press of key 19 is edge-triggered and checked first, so it wins over the
                // held-key checks below it; the held pairs are then tried in order 3/10, 4/12,
                // 5/11.
                if (BaseCanvas.wasKeyPressed(19)) {
                    hasMenu = HintBox.showStep(26);
                    return;
                }
                if (BaseCanvas.isKeyDown(3) || BaseCanvas.isKeyDown(10)) {
                    hasMenu = HintBox.showStep(23);
                    return;
                }
                if (BaseCanvas.isKeyDown(4) || BaseCanvas.isKeyDown(12)) {
                    hasMenu = HintBox.showStep(24);
                    return;
                }
                if (BaseCanvas.isKeyDown(5) || BaseCanvas.isKeyDown(11)) {
                    hasMenu = HintBox.showStep(25);
                    return;
                }
            } else if (step == 2) {
                HintBox.draw(BaseCanvas.graphics);
                // The assignment records the result in hasMenu whether or not the branch is taken.
                if (hasMenu = HintBox.showStep(0)) {
                    // endTutorialStep runs before advanceTutorial, so the current step is closed
                    // before the next one starts.
                    GameScreen.endTutorialStep();
                    GameScreen.advanceTutorial();
                    return;
                }
            } else if (step == 3) {
                running = false;
            }
        }
    }

    /**
     * Shows text 252 only when the hint box is open, but always clears hasMenu, closes the
     * tutorial hint and jumps the tutorial to step 45.
     */
    public static void dismissHint() {
        if (HintBox.isOpen()) {
            HintBox.showText(GameScreen.getText(252), 0);
        }
        hasMenu = false;
        GameScreen.closeTutorialHint();
        GameScreen.setTutorialStep(45);
    }

    /**
     * Capacity of the dirty-rectangle table; addSpriteBounds silently drops rectangles past the
     * sixth, so their areas are never marked by mergeDirtyRects.
     */
    public static final int MAX_SLOTS = 6;
    /**
     * Number of filled entries in the parallel bound arrays below.
     */
    public static int spriteCount;
    /**
     * Parallel arrays indexed by entry: right and bottom are computed as left plus width and top
     * plus height.
     */
    private static int[] spriteLeft;
    private static int[] spriteTop;
    private static int[] spriteRight;
    private static int[] spriteBottom;
    /**
     * Cleared for an entry once mergeDirtyRects folds it into an earlier one, so it is marked only
     * once.
     */
    private static boolean[] spriteActive;

    /**
     * List of sprites gathered by collectOverlaps and read back by drawCollected.
     */
    public static GameEngine instance;
    /**
     * Packed free cells, valid only between buildFreeCells and resetFreeCells; freeCellCount
     * counts the live prefix.
     */
    private static int[] freeCells;
    private static int freeCellCount;

    /**
     * Allocates the five tables at MAX_SLOTS length; addSpriteBounds also calls this lazily when
     * the tables are missing.
     */
    public static void initSpriteTables() {
        spriteLeft = new int[MAX_SLOTS];
        spriteTop = new int[MAX_SLOTS];
        spriteRight = new int[MAX_SLOTS];
        spriteBottom = new int[MAX_SLOTS];
        spriteActive = new boolean[MAX_SLOTS];
        spriteCount = 0;
    }

    /**
     * Restarts the table without freeing it; stale entries are harmless because addSpriteBounds
     * rewrites every column, including the active flag, for each new entry.
     */
    public static void resetSpriteCount() {
        spriteCount = 0;
    }

    /**
     * Frees the tables; a later addSpriteBounds re-creates them, so the release can happen between
     * frames.
     */
    public static void releaseSpriteTables() {
        spriteLeft = null;
        spriteTop = null;
        spriteRight = null;
        spriteBottom = null;
        spriteActive = null;
        spriteCount = 0;
    }

    /**
     * Adds the screen rectangle of a sprite's current frame: position plus the frame's offset,
     * extended by its width and height. Example: posX 100, frame x offset -8 and width 16 give
     * left 92 and right 108. A missing shape or negative frame adds nothing.
     */
    public static void addSpriteBounds(Sprite3 sprite) {
        Sprite shape = GameScreen.sprites[sprite.spriteIndex];
        int frame = sprite.frame;
        if (shape == null || frame < 0) {
            return;
        }
        int left = sprite.posX + shape.getFrameX(frame);
        int top = sprite.posY + shape.getFrameY(frame);
        int right = left + shape.getFrameW(frame);
        int bottom = top + shape.getFrameH(frame);
        // Tables are created only after the bounds are known, so a skipped sprite never allocates
        // them.
        if (spriteActive == null) {
            initSpriteTables();
        }
        // A full table keeps its first six rectangles and drops the rest.
        if (spriteCount < MAX_SLOTS) {
            spriteLeft[spriteCount] = left;
            spriteTop[spriteCount] = top;
            spriteRight[spriteCount] = right;
            spriteBottom[spriteCount] = bottom;
            spriteActive[spriteCount] = true;
            spriteCount++;
        }
    }

    /**
     * For each entry still active, absorbs every later active entry that overlaps the growing
     * union and deactivates it, then marks the union on every layer. The pass is single: a later
     * entry that did not overlap when it was checked stays separate even if the union grows to
     * touch it. Example: (0,0,10,10) and (5,5,20,20) merge into (0,0,20,20), marked with width 20
     * and height 20.
     */
    public static void mergeDirtyRects() {
        // Any exception inside the loop is swallowed, which ends the pass and leaves later entries
        // unmarked for this frame.
        try {
            for (int i = 0; i < spriteCount; i++) {
                if (spriteActive[i]) {
                    int left = spriteLeft[i];
                    int top = spriteTop[i];
                    int right = spriteRight[i];
                    int bottom = spriteBottom[i];
                    for (int j = i + 1; j < spriteCount; j++) {
                        if (spriteActive[j]) {
                            int left2 = spriteLeft[j];
                            int top2 = spriteTop[j];
                            int right2 = spriteRight[j];
                            int bottom2 = spriteBottom[j];
                            // The overlap test uses the current union, not the entry's original
                            // rectangle, so absorbed entries widen the area that later entries are
                            // tested against.
                            if (BaseCanvas.rectsOverlap(left, top, right, bottom, left2, top2, right2, bottom2)) {
                                if (left2 < left) left = left2;
                                if (top2 < top) top = top2;
                                if (right2 > right) right = right2;
                                if (bottom2 > bottom) bottom = bottom2;
                                // Deactivating j keeps the outer loop from marking the absorbed
                                // rectangle a second time.
                                spriteActive[j] = false;
                            }
                        }
                    }
                    // Rectangles with no width or height are skipped, so zero-sized frames mark
                    // nothing.
                    if (right > left && bottom > top) {
                        // The same rectangle is marked on each layer from 0 to layerCount - 1.
                        for (int k = 0; k < GameScreen.layerCount; k++) {
                            Sprite2.markRect(k, left, top, right - left, bottom - top);
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Formats milliseconds as HH:MM:SS with zero padding; hours do not wrap at 24 and may take
     * more than two digits. Example: 3,725,000 ms is 3725 s, which gives 1 hour, 2 minutes and 5
     * seconds, so "01:02:05". Integer division truncates toward zero, so anything under 1000 ms,
     * including the -1 returned by getRemainingTime for an empty slot, prints "00:00:00".
     */
    public static String formatTime(long millis) {
        String result = "";
        int hours = (int) ((millis / 1000L) / 60L / 60L);
        int minutes = (int) ((millis / 1000L / 60L) % 60L);
        int seconds = (int) ((millis / 1000L) % 60L);
        if (hours < 10) {
            result += "0" + hours + ":";
        } else {
            result += hours + ":";
        }
        if (minutes < 10) {
            result += "0" + minutes + ":";
        } else {
            result += minutes + ":";
        }
        if (seconds < 10) {
            result += "0" + seconds;
        } else {
            result += seconds;
        }
        return result;
    }

    /**
     * Updates group 2 sprites first, then lets each eligible group 3 sprite push the group 2
     * sprites around it, so the pushes act on already updated positions.
     */
    public static void updateSprites() {
        Sprite3 sprite;
        // Sprites that are neither visible nor moving are not updated.
        for (sprite = Sprite3.firstInGroup(2); sprite != null; sprite = sprite.nextSprite) {
            if (sprite.isVisible() || sprite.isMoving()) {
                sprite.updateSprite();
            }
        }
        for (sprite = Sprite3.firstInGroup(3); sprite != null; sprite = sprite.nextSprite) {
            // Sprites carrying that flag, and inactive ones, never push their neighbors.
            if (!sprite.hasFlag(262144) && sprite.isActive()) {
                moveOverlapping(sprite, true);
            }
        }
    }

    /**
     * Updates one sprite and then moves it by the rank of every eligible group 3 sprite whose
     * padded box it overlaps; several overlaps add up. A null target, or one neither moving nor
     * visible, is left untouched.
     */
    public static void collideWith(Sprite3 target) {
        if (target == null || (!target.isMoving() && !target.isVisible())) {
            return;
        }
        target.updateSprite();
        for (Sprite3 other = Sprite3.firstInGroup(3); other != null; other = other.nextSprite) {
            if (!other.hasFlag(262144) && other.isActive()) {
                // The other sprite's bounds are padded by 3 pixels on each side. Example: bounds
                // (10,10,20,20) are tested as (7,7,26,26).
                if (target.overlaps(other.boundsX - 3, other.boundsY - 3, other.boundsW + 6, other.boundsH + 6)) {
                    target.moveBy(other.getRank());
                }
            }
        }
    }

    /**
     * The reverse of collideWith: every moving or visible group 2 sprite that overlaps the
     * target's padded box is moved by the target's rank, negated when forward is false.
     */
    public static void moveOverlapping(Sprite3 target, boolean forward) {
        int delta = target.getRank();
        if (!forward) {
            delta = -delta;
        }
        // Same 3-pixel padding as collideWith, so pushing and being pushed use the same reach.
        int left = target.boundsX - 3;
        int top = target.boundsY - 3;
        int width = target.boundsW + 6;
        int height = target.boundsH + 6;
        for (Sprite3 sprite = Sprite3.spriteLists[2]; sprite != null; sprite = sprite.nextSprite) {
            if (sprite.isMoving() || sprite.isVisible()) {
                if (sprite.overlaps(left, top, width, height)) {
                    sprite.moveBy(delta);
                }
            }
        }
    }

    /**
     * Replaces any existing instance without clearing it and gives the new list an initial
     * capacity of 10.
     */
    public static void createInstance() {
        instance = new GameEngine();
        instance.allocList(10);
    }

    /**
     * Safe to call twice; the second call finds instance null and does nothing.
     */
    public static void destroyInstance() {
        if (instance != null) {
            instance.clearItems();
            instance = null;
        }
    }

    /**
     * Refills the shared list with group 2 sprites that are moving or visible, overlap the
     * target's padded box, and are neither locked nor hidden. The instance is created on first
     * use.
     */
    public static void collectOverlaps(Sprite3 target) {
        int left = target.boundsX - 3;
        int top = target.boundsY - 3;
        int width = target.boundsW + 6;
        int height = target.boundsH + 6;
        if (instance == null) {
            createInstance();
        }
        // The count is reset instead of calling clearItems, so the array and its capacity are
        // kept; old references past the new count stay until overwritten.
        instance.itemCount = 0;
        for (Sprite3 other = Sprite3.spriteLists[2]; other != null; other = other.nextSprite) {
            if (other.isMoving() || other.isVisible()) {
                if (other.overlaps(left, top, width, height) && !other.isLocked() && !other.isHidden()) {
                    instance.addItem(other, 10);
                }
            }
        }
    }

    /**
     * Draws a cost label at each collected sprite; instance must exist, so collectOverlaps or
     * createInstance has to run first. Null entries are skipped.
     */
    public static void drawCollected() {
        int count = instance.itemCount;
        for (int i = 0; i < count; i++) {
            Sprite3 item = (Sprite3) instance.items[i];
            if (item == null) {
                continue;
            }
            int cost = item.getCost();
            // Bounds are refreshed before anchor is read, so the label follows the sprite's
            // current position.
            item.refreshBounds();
            int x = item.anchor[0] + item.offsetX;
            int y = item.anchor[1] + item.offsetY;
            // Text 3216 is a template whose {%0} receives the formatted cost.
            String text = GameScreen.replaceText(GameScreen.getText(3216), "{%0}", GameScreen.formatNumber(cost));
            GameScreen.drawTextOutlined(BaseCanvas.graphics, text, 6, 0, x, y);
        }
    }

    /**
     * Drops the free list; any spawn helper that reads freeCells after this without rebuilding it
     * fails.
     */
    private static void resetFreeCells() {
        freeCells = null;
        freeCellCount = 0;
    }

    /**
     * Scans the view grid and records every cell where isTileVisible with 79 is false; the array
     * is sized for the worst case of every cell being free. The encoding needs y below 10000: cell
     * x 12, y 7 packs to 120007, and /10000 and %10000 give back 12 and 7.
     */
    private static void buildFreeCells() {
        // Each free cell is stored as x * 10000 + y.
        freeCells = new int[GameScreen.getViewWidth() * GameScreen.getViewHeight()];
        freeCellCount = 0;
        // Cells are collected row by row; the order does not matter because callers pick cells at
        // random.
        for (int y = 0; y < GameScreen.getViewHeight(); y++) {
            for (int x = 0; x < GameScreen.getViewWidth(); x++) {
                if (!GameScreen.isTileVisible(x, y, 79)) {
                    freeCells[freeCellCount++] = x * 10000 + y;
                }
            }
        }
    }

    /**
     * Swap-removes in constant time by moving the last entry into the hole, so order is not kept.
     * Example: [a,b,c,d] with index 1 removed becomes [a,d,c] with a count of 3.
     */
    private static void removeFreeCell(int index) {
        freeCells[index] = freeCells[freeCellCount - 1];
        freeCellCount--;
    }

    /**
     * Builds one free list for the whole round, spawns one sprite for each of the 8 costTable rows
     * whose gate passes, then spends the rest of the spawn budget on rows 0 and 1 of animTable
     * while the level allows, and discards the list at the end. The first pass decrements the
     * budget per spawn, so it can go negative, which skips the second pass.
     */
    public static void runSpawnRound() {
        buildFreeCells();
        int remaining = GameScreen.getSpawnCount();
        for (int lvl = 0; lvl < 8; lvl++) {
            boolean ok = true;
            int task;
            // Column 4 is the gate: a negative value means no gate, otherwise the row spawns only
            // if hasTask reports that task.
            if ((task = GameScreen.costTable[lvl][4]) >= 0) {
                ok = GameScreen.hasTask(task);
            }
            if (ok && freeCellCount > 0) {
                spawnFromPool(GameScreen.costTable[lvl][0], false);
                remaining--;
            }
        }
        // The level is read once, since nothing in the loop changes it.
        int levelStat = getStat(0);
        while (remaining > 0 && freeCellCount > 0) {
            boolean any = false;
            for (int lvl = 0; lvl < 2; lvl++) {
                if (freeCellCount > 0 && levelStat >= GameScreen.costTable[lvl][4]) {
                    spawnFromPool(GameScreen.animTable[lvl][0], false);
                    remaining--;
                    any = true;
                }
            }
            // Stops the loop when neither row passes the level check, which would otherwise repeat
            // forever with the budget unchanged.
            if (!any) break;
        }
        resetFreeCells();
    }

    /**
     * Creates a sprite of the given type on a random free cell, prepares it and consumes that
     * cell. With immediate true it builds and discards its own list; otherwise the caller must
     * already have built one. The cell index comes from randomRange(0, freeCellCount).
     */
    private static Sprite3 spawnFromPool(int type, boolean immediate) {
        if (immediate) {
            buildFreeCells();
        }
        if (freeCellCount <= 0) {
            if (immediate) {
                resetFreeCells();
            }
            return null;
        }
        int slot = BaseCanvas.randomRange(0, freeCellCount);
        int cellX = freeCells[slot] / 10000;
        int cellY = freeCells[slot] % 10000;
        Sprite3 sprite = MapSprite.create(type);
        // During the tutorial the type from costTable[0][0] is placed next to the sprite found for
        // item 65, at its boundsX - 3 and boundsY + 5; the random cell is still consumed.
        if (GameScreen.isTutorial() && type == GameScreen.costTable[0][0]) {
            Sprite3 anchor = Sprite3.findById(GameScreen.itemTable[65][0]);
            sprite.setPos(anchor.boundsX - 3, anchor.boundsY + 5);
        } else {
            sprite.setPos(cellX, cellY);
        }
        sprite.prepare();
        // The cell is removed after positioning so later spawns in the same round cannot land on
        // it.
        removeFreeCell(slot);
        if (immediate) {
            resetFreeCells();
        }
        return sprite;
    }

    /**
     * For each of the 8 rows whose column 4 equals type and whose spawn type has no sprite in
     * group 4 yet, spawns one at once; each such spawn builds and discards its own free list.
     */
    public static void spawnForType(int type) {
        for (int lvl = 0; lvl < 8; lvl++) {
            if (GameScreen.costTable[lvl][4] == type && Sprite3.findInGroup(GameScreen.costTable[lvl][0], 4) == null) {
                spawnFromPool(GameScreen.costTable[lvl][0], true);
            }
        }
    }

    /**
     * Moves an existing sprite to a random free cell, then prepares and restarts it; with no free
     * cell the sprite is left where it is. With immediate false the caller's list is used and the
     * cell is removed so the next actor in the batch gets another one.
     */
    public static void placeActor(MapSprite sprite, boolean immediate) {
        if (immediate) {
            buildFreeCells();
        }
        if (freeCellCount > 0) {
            int slot = BaseCanvas.randomRange(0, freeCellCount);
            sprite.setPos(freeCells[slot] / 10000, freeCells[slot] % 10000);
            sprite.prepare();
            sprite.restart();
            // In immediate mode the list is discarded right after, so the cell is not removed.
            if (!immediate) {
                removeFreeCell(slot);
            }
        }
        if (immediate) {
            resetFreeCells();
        }
    }

    /**
     * Always builds and discards its own list; creates a sprite only when a cell is free and
     * records its position and reference in GameScreen as the last spawn.
     */
    public static void spawnDefault(boolean immediate) {
        buildFreeCells();
        if (freeCellCount > 0) {
            // The immediate flag is passed to Sprite3.create, and also decides the stepTime
            // override below.
            Sprite3 sprite = Sprite3.create(immediate);
            int slot = BaseCanvas.randomRange(0, freeCellCount);
            sprite.setPos(freeCells[slot] / 10000, freeCells[slot] % 10000);
            sprite.prepare();
            sprite.resetState();
            if (!immediate) {
                // Only non-immediate spawns get a stepTime of 5; immediate ones keep whatever
                // resetState left.
                sprite.stepTime = 5;
            }
            GameScreen.lastSpawnX = sprite.posX;
            GameScreen.lastSpawnY = sprite.posY;
            GameScreen.lastSpawned = sprite;
        }
        resetFreeCells();
    }

    /**
     * Moves every interactive or attackable sprite that overlaps the given rectangle to a random
     * free cell. One shared list is used, so no two of them land on the same cell; once the cells
     * run out, the remaining sprites stay where they are.
     */
    public static void spawnAtArea(int x, int y, int w, int h) {
        buildFreeCells();
        Sprite3.resetIterator();
        while (!Sprite3.iteratorDone()) {
            Sprite3 base = Sprite3.nextInIteration(-1);
            // Null results are skipped; the loop ends only when iteratorDone reports true.
            if (base == null) continue;
            if (base.isInteractive() || base.isAttackable()) {
                if (base.overlaps(x, y, w, h)) {
                    // The cast requires every interactive or attackable sprite found here to be a
                    // MapSprite, or it throws ClassCastException.
                    MapSprite sprite = (MapSprite) base;
                    placeActor(sprite, false);
                }
            }
        }
        resetFreeCells();
    }

    /**
     * Three rows of {state, target id}. State 1 is the free state with target -1, states 2 and 3
     * are the timed phases set by startSlot and startSlotTimer, state 4 follows when phase 3 runs
     * out, and state 0 opens menu choice 0 when the slot is activated.
     */
    public static int[][] slotTable;
    /**
     * Start time of each slot's current phase, taken from getCurrentTimeWithOffset.
     */
    public static long[] slotStartTimes;
    /**
     * Indexed by group number (groupOf), 76 entries each; counterB holds -1 until a value is set,
     * and getLevelValue then falls back to the table.
     */
    public static int[] counterA;
    public static int[] counterB;
    /**
     * Recomputed by computeCountsInternal and shown in captions 6 and 7 of the slot screen.
     */
    private static int categoryCount1;
    private static int categoryCount2;
    /**
     * Slot row under the cursor, or -1 before the list branch of updateMenu has run.
     */
    public static int selectedSlot;
    /**
     * Chooses between command 2 (true) and command 4 (false) in the confirmation overlay; the
     * tutorial forces it true.
     */
    public static boolean isWide = true;
    /**
     * While true, the slot screen shows a message overlay and updateMenu only waits for key 11 or
     * 5.
     */
    private static boolean dialogOpen;
    /**
     * True while the confirmation overlay for menuChoice is showing.
     */
    private static boolean menuOpen;
    /**
     * Copy of the command chosen from isWide, also used as the cell variant when drawing the
     * overlay.
     */
    private static int menuState;
    /**
     * Which confirmation is shown: 0, 1 and 2 are paid choices priced by computeCost, and 3
     * releases the slot for free; -1 means none.
     */
    private static int menuChoice;

    /**
     * Must run before any slot method. Slot 0 starts free in state 1, slots 1 and 2 start in state
     * 0, all targets are -1 and all start times are 0.
     */
    public static void initSlots() {
        slotTable = new int[3][2];
        slotStartTimes = new long[3];
        // Only slot 0 is set to state 1; the new array leaves the other two at 0.
        slotTable[0][0] = 1;
        for (int i = 0; i < 3; i++) {
            slotTable[i][1] = -1;
        }
    }

    /**
     * Returns a slot to the free state with no target.
     */
    public static void resetSlot(int i) {
        slotTable[i][0] = 1;
        slotTable[i][1] = -1;
    }

    public static int getSlotState(int i) {
        return slotTable[i][0];
    }

    /**
     * The target is cleared only when returning to state 1, so it survives the whole 2, 3, 4
     * sequence.
     */
    private static void setSlotState(int i, int state) {
        slotTable[i][0] = state;
        if (state == 1) {
            slotTable[i][1] = -1;
        }
    }

    /**
     * First slot whose target equals the argument, or -1.
     */
    public static int findSlotByTarget(int target) {
        for (int i = 0; i < 3; i++) {
            if (slotTable[i][1] == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first slot in state 1, or -1 when none is in that state.
     */
    public static int findActiveSlot() {
        for (int i = 0; i < 3; i++) {
            if (slotTable[i][0] == 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when some slot holds target in phase 2, 3 or 4; computeCountsInternal uses it to leave
     * such items out of categoryCount2.
     */
    public static boolean isSlotBusy(int target) {
        for (int i = 0; i < 3; i++) {
            if (slotTable[i][1] == target &&
                (slotTable[i][0] == 2 || slotTable[i][0] == 3 || slotTable[i][0] == 4)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A negative index is ignored, so a -1 from a slot search can be passed straight in. Sets
     * phase 2 and stamps the start time.
     */
    public static void startSlot(int i, int target) {
        if (i < 0) return;
        slotTable[i][0] = 2;
        slotTable[i][1] = target;
        slotStartTimes[i] = GameScreen.getCurrentTimeWithOffset();
    }

    /**
     * Same as startSlot but enters phase 3.
     */
    private static void startSlotTimer(int i, int target) {
        if (i < 0) return;
        slotTable[i][0] = 3;
        slotTable[i][1] = target;
        slotStartTimes[i] = GameScreen.getCurrentTimeWithOffset();
    }

    /**
     * Phase 2 time left: start plus getDurationMs minus now, clamped at 0, or -1 when the slot has
     * no target. Example: column 5 value 30 gives 30 × 60 × 1000 / 10 = 180,000 ms; 60,000 ms
     * after the start it returns 120,000, shown as "00:02:00".
     */
    public static long getRemainingTime(int i) {
        if (slotTable[i][1] != -1) {
            long duration = getDurationMs(slotTable[i][1]);
            long now = GameScreen.getCurrentTimeWithOffset();
            long left = slotStartTimes[i] + duration - now;
            // In the tutorial the full duration is reported, so the countdown appears frozen and
            // phase 2 never ends through the <= 0 check in updateMenu unless the duration is 0.
            if (GameScreen.isTutorial()) {
                left = duration;
            }
            if (left < 0L) {
                left = 0L;
            }
            return left;
        }
        return -1L;
    }

    /**
     * Phase 3 time left, built like getRemainingTime but from itemTable2 column 7 of the target's
     * group; -1 when there is no target.
     */
    private static long computeRemainingTime(int i) {
        if (slotTable[i][1] != -1) {
            int type = GameScreen.groupOf(slotTable[i][1]);
            long minutes = GameScreen.itemTable2[type][7];
            // Table minutes are scaled to a tenth in milliseconds. Example: a value of 20 gives 20
            // × 60,000 / 10 = 120,000 ms.
            long duration = minutes * 60L * 1000L / 10L;
            long left = (slotStartTimes[i] + duration) - GameScreen.getCurrentTimeWithOffset();
            if (left < 0L) {
                left = 0L;
            }
            if (GameScreen.isTutorial()) {
                left = duration;
            }
            return left;
        }
        return -1L;
    }

    /**
     * Moves slots from phase 2 to 3 when the phase 2 time has passed, and from 3 to 4 when the
     * phase 3 time reaches 0, scheduling event 64 on the second change.
     */
    public static void updateSlots() {
        // Only runs when isFirstVillage is true; updateMenu advances the same timers on its own
        // while the slot screen is open.
        if (!GameScreen.isFirstVillage()) return;
        long now = GameScreen.getCurrentTimeWithOffset();
        for (int i = 0; i < slotTable.length; i++) {
            int state;
            if ((state = slotTable[i][0]) == 2) {
                long duration = getDurationMs(slotTable[i][1]);
                // Strictly greater, so a slot reaches phase 3 only once the elapsed time passes
                // the duration.
                if (now - slotStartTimes[i] > duration) {
                    slotStartTimes[i] = now - slotStartTimes[i] - duration;
                    slotTable[i][0] = 3;
                    // startSlotTimer stamps slotStartTimes with the current time, so phase 3 is
                    // timed from this update.
                    startSlotTimer(i, slotTable[i][1]);
                }
            } else if (state == 3) {
                if (computeRemainingTime(i) == 0L) {
                    GameScreen.scheduleEvent(64);
                    setSlotState(i, 4);
                }
            }
        }
    }

    /**
     * Both arrays cover 76 groups; counterB is filled with -1 so getLevelValue falls back to the
     * table until a value is stored.
     */
    public static void initCounters() {
        counterA = new int[76];
        counterB = new int[76];
        fillInts(counterB, -1);
    }

    /**
     * Phase 2 length of a target: its group's itemTable2 column 5, multiplied by 60,000 and
     * divided by 10, as in the example at getRemainingTime.
     */
    private static long getDurationMs(int slot) {
        int type = GameScreen.groupOf(slot);
        long minutes = GameScreen.itemTable2[type][5];
        return minutes * 60L * 1000L / 10L;
    }

    /**
     * Counts one more item for the target's group; computeCountsInternal groups these counts by
     * thresholds 2 and 4.
     */
    public static void incrementCounter(int slot) {
        int type = GameScreen.groupOf(slot);
        counterA[type]++;
    }

    /**
     * Sets the group's counter to 1.
     */
    public static void setCounter(int slot, int amount) {
        int type = GameScreen.groupOf(slot);
        counterA[type] = 1;
    }

    public static int getCounter(int slot) {
        int type = GameScreen.groupOf(slot);
        return counterA[type];
    }

    /**
     * Returns counterB for the group when it is 0 or more, otherwise itemTable2 column 14; the
     * 3358 dialog writes counterB.
     */
    public static int getLevelValue(int slot) {
        int type = GameScreen.groupOf(slot);
        int value;
        if ((value = counterB[type]) < 0) {
            value = GameScreen.itemTable2[type][14];
        }
        return value;
    }

    /**
     * A negative percent draws nothing and 0 draws only the background cell. Otherwise the
     * background is drawn, the current clip is saved to tmpRect2, the fill cell's rectangle is cut
     * to its left percent of width, the fill cell is drawn, and the clip is restored. Percent is
     * not capped at 100.
     */
    public static void drawProgressBar(int screen, int backCell, int fillCell, int x, int y, int percent) {
        if (percent < 0) {
            return;
        }
        // The zero case returns early, so the fill rectangle is never read for an empty bar.
        if (percent == 0) {
            GameScreen.paintSprite(BaseCanvas.graphics, screen, backCell, false, x, y);
            return;
        }
        // getRectWidth also fills tmpRect1 with the fill cell's rectangle, whose [0], [1] and [3]
        // are used below.
        int fullW = GameScreen.getRectWidth(tmpRect1, screen, fillCell);
        // Example: a fill cell 80 pixels wide at 25 percent gives 80 × 25 / 100 = 20 pixels.
        int newW = fullW * percent / 100;
        GameScreen.paintSprite(BaseCanvas.graphics, screen, backCell, false, x, y);
        // The clip is saved before fillBox changes it and restored after the fill cell is drawn,
        // so later drawing is not cut off.
        GameScreen.saveClip(BaseCanvas.graphics, tmpRect2);
        BaseCanvas.fillBox(BaseCanvas.graphics, tmpRect1[0] + x, tmpRect1[1] + y, newW, tmpRect1[3] - tmpRect1[1], true);
        GameScreen.paintSprite(BaseCanvas.graphics, screen, fillCell, false, x, y);
        GameScreen.restoreClip(BaseCanvas.graphics, tmpRect2);
    }

    /**
     * Prepares the slot screen: resets the cursor, forces isWide on in the tutorial and off
     * elsewhere, recounts the categories, and closes any confirmation.
     */
    public static void setupScreen() {
        GameScreen.setupCursor(0, 0, 3, 3, 1);
        GameScreen.commandIndex = 0;
        if (GameScreen.isTutorial()) {
            isWide = true;
        } else {
            isWide = false;
        }
        // Counts are refreshed before the first render, so captions 6 and 7 are correct from the
        // first frame.
        computeCountsInternal();
        menuOpen = false;
        menuChoice = -1;
    }

    /**
     * Opens the message overlay of the slot screen and switches to game state 6.
     */
    public static void enterMode() {
        dialogOpen = true;
        GameScreen.setGameState(6);
    }

    /**
     * Only clears the overlay flag; the game state is left to the caller.
     */
    public static void exitMode() {
        dialogOpen = false;
    }

    /**
     * True when some blockedRows row starts with slot; a null or empty blockedRows gives false.
     */
    public static boolean hasEntry(int slot) {
        if (GameScreen.blockedRows != null && GameScreen.blockedRows.length > 0) {
            for (int i = 0; i < GameScreen.blockedRows.length; i++) {
                if (GameScreen.blockedRows[i][0] == slot) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A group with counter 4 or more counts toward categoryCount1. One with 2 or 3 counts toward
     * categoryCount2 only if its item is neither blocked nor held by a slot. Example: counters 5,
     * 2 and 1 with the second group free give counts of 1 and 1. counterA must have been created
     * by initCounters.
     */
    private static void computeCountsInternal() {
        categoryCount1 = 0;
        categoryCount2 = 0;
        for (int type = 0; type < counterA.length; type++) {
            // The else-if makes the two counts exclusive: a group at 4 or more is never also
            // counted in categoryCount2.
            if (counterA[type] >= 4) {
                categoryCount1++;
            } else if (counterA[type] >= 2 &&
                !hasEntry(GameScreen.itemTable2[type][0]) &&
                !isSlotBusy(GameScreen.itemTable2[type][0])) {
                categoryCount2++;
            }
        }
    }

    /**
     * Per-frame input of the slot screen with three modes checked in order: the message overlay,
     * the confirmation overlay, then the slot list. Every call ends by advancing slot timers, and
     * the method always returns false.
     */
    public static boolean updateMenu() {
        computeCountsInternal();
        // While the message overlay is open, only key 11 or 5 does anything: it closes the overlay
        // and schedules event 83.
        if (dialogOpen) {
            int key;
            if ((key = BaseCanvas.getLastKey()) == 11 || key == 5) {
                dialogOpen = false;
                GameScreen.scheduleEvent(83);
            }
        } else if (menuOpen) {
            if (menuOpen) {
                int key = BaseCanvas.getLastKey();
                // Outside the tutorial, any of the four keys 10, 12, 3 and 4 flips between the two
                // confirmation buttons and schedules event 90.
                if (!GameScreen.isTutorial() &&
                    (key == 10 || key == 12 || key == 3 || key == 4)) {
                    isWide = !isWide;
                    GameScreen.scheduleEvent(90);
                }
                // The command is rebuilt from isWide every frame, so the flip above takes effect
                // at once.
                if (isWide) {
                    GameScreen.currentCommand = 2;
                } else {
                    GameScreen.currentCommand = 4;
                }
                menuState = GameScreen.currentCommand;
                // Only keys 11 and 5 act on the chosen button.
                if (GameScreen.currentCommand != -1 && (key == 11 || key == 5)) {
                    int cost;
                    switch (GameScreen.currentCommand) {
                        case 2:
                            int sound = 72;
                            // Choice 0 buys the slot: cost 29 for slot 1 and 99 otherwise, paid
                            // from stat 2; success frees the slot into state 1.
                            if (menuChoice == 0) {
                                cost = computeCost();
                                // canAfford with a negative amount debits and returns false
                                // without changing anything when the balance is too low;
                                // ensureMinimum then opens the top-up dialog and sound 74 replaces
                                // the success sound.
                                if (!canAfford(2, -cost)) {
                                    ensureMinimum(2, 2, cost);
                                    sound = 74;
                                } else {
                                    sound = 67;
                                    setSlotState(selectedSlot, 1);
                                }
                            } else if (menuChoice == 1) {
                                // Choice 1 pays itemTable2 column 6 to skip the rest of phase 2,
                                // starts phase 3 at once and saves the game.
                                cost = computeCost();
                                if (!canAfford(2, -cost)) {
                                    ensureMinimum(2, 2, cost);
                                    sound = 74;
                                } else {
                                    sound = 67;
                                    setSlotState(selectedSlot, 3);
                                    startSlotTimer(selectedSlot, slotTable[selectedSlot][1]);
                                    GameScreen.markDirty(16);
                                    GameScreen.saveToStore();
                                }
                            } else if (menuChoice == 2) {
                                // Choice 2 pays column 8 to run phase 3 again on the same target
                                // from a slot in state 4.
                                cost = computeCost();
                                if (!canAfford(2, -cost)) {
                                    ensureMinimum(2, 2, cost);
                                    sound = 74;
                                } else {
                                    sound = 67;
                                    GameScreen.scheduleEvent(62);
                                    setSlotState(selectedSlot, 3);
                                    startSlotTimer(selectedSlot, slotTable[selectedSlot][1]);
                                }
                            } else if (menuChoice == 3) {
                                // Choice 3 frees the slot without cost.
                                GameScreen.scheduleEvent(61);
                                // The target sprite is looked up before setSlotState(…, 1),
                                // because that call clears the slot's target id.
                                Sprite3 target = Sprite3.findById(slotTable[selectedSlot][1]);
                                setSlotState(selectedSlot, 1);
                                if (target != null) {
                                    target.setFlag(64);
                                    target.setTargetId(-1);
                                }
                            }
                            // The overlay closes after any paid choice, whether or not the payment
                            // went through.
                            menuOpen = false;
                            if (sound >= 0) {
                                GameScreen.scheduleEvent(sound);
                            }
                            break;
                        // Command 4 outside the tutorial turns choice 2 into choice 3 and keeps
                        // the overlay open; for other choices it closes. In the tutorial it only
                        // plays sound 65.
                        case 4:
                            GameScreen.scheduleEvent(65);
                            if (!GameScreen.isTutorial()) {
                                if (menuChoice == 2) {
                                    menuChoice = 3;
                                } else {
                                    menuOpen = false;
                                }
                            }
                            break;
                    }
                }
            }
        } else {
            // selectedSlot is cleared and then recomputed from commandIndex every frame.
            selectedSlot = -1;
            GameScreen.currentCommand = GameScreen.pickButton(32, 17, 17);
            // The cursor is reset to the three-row layout whenever another screen left
            // commandCount different from 3.
            if (GameScreen.commandCount != 3) {
                GameScreen.setupCursor(0, 0, 3, 3, 1);
                GameScreen.commandIndex = 0;
            }
            // In the tutorial the cursor never moves, so the selection stays on slot 0.
            if (!GameScreen.isTutorial()) {
                GameScreen.moveListCursor();
            }
            selectedSlot = GameScreen.commandIndex;
            // The command is fixed to 11, the slot-row command, whatever pickButton returned.
            GameScreen.currentCommand = 11;
            if (GameScreen.currentCommand != -1) {
                int key;
                // Outside the tutorial, key 19 leaves the screen for game state 0 with sound 65.
                if ((key = BaseCanvas.getLastKey()) == 19) {
                    if (!GameScreen.isTutorial()) {
                        GameScreen.scheduleEvent(65);
                        GameScreen.setGameState(0);
                    }
                }
                // Keys 11, 5 and 18 activate the selected slot.
                if (key == 11 || key == 5 || key == 18) {
                    if (GameScreen.isTutorial()) {
                        if (GameScreen.currentCommand != 11) {
                            return false;
                        }
                    }
                    int sound = 83;
                    switch (GameScreen.currentCommand) {
                        case 11:
                            int slot = selectedSlot;
                            // Acts on the slot's state: 0, 2 and 4 open confirmation choices 0, 1
                            // and 2; 1 moves to item selection or shows a notice; 3 focuses the
                            // camera on the working sprite.
                            int state = slotTable[slot][0];
                            // In the tutorial a slot in state 0 cannot be activated.
                            if (GameScreen.isTutorial() && state == 0) {
                                return false;
                            }
                            switch (state) {
                                case 0:
                                    menuChoice = 0;
                                    menuOpen = true;
                                    break;
                                case 1:
                                    // With no eligible items, dialog 3236 is shown instead of the
                                    // item selection screen.
                                    if (categoryCount2 <= 0) {
                                        sound = 65;
                                        openDialog(0, 3236, null, true);
                                    } else {
                                        // carryingItem is set before switching to tab 1 and game
                                        // state 2.
                                        GameScreen.carryingItem = true;
                                        GameScreen.setTab(1);
                                        GameScreen.setGameState(2);
                                    }
                                    break;
                                case 2:
                                    menuChoice = 1;
                                    menuOpen = true;
                                    break;
                                case 3:
                                    Sprite3 target;
                                    int slotNow = selectedSlot;
                                    // The target is looked up in group 2; if it is missing, a type
                                    // 8 notice with text 3436 is shown instead.
                                    if ((target = Sprite3.findInGroup(slotTable[slotNow][1], 2)) != null) {
                                        GameScreen.activeUnit = target;
                                        GameScreen.scheduleEvent(66);
                                        GameScreen.activeUnit.activate();
                                        GameScreen.activeUnit.getCenter(GameScreen.colIndex);
                                        // Scrolls to the target's center, which getCenter writes
                                        // into colIndex just before.
                                        GameScreen.smoothScrollTo(150, GameScreen.colIndex[0], GameScreen.colIndex[1]);
                                        GameScreen.setCallback(GameScreen.activeUnit);
                                        GameScreen.setGameState(15);
                                        // startTime uses the wall clock, not the offset clock the
                                        // slot timers use.
                                        GameScreen.startTime = System.currentTimeMillis();
                                    } else {
                                        openDialog(8, 3436, null, true);
                                    }
                                    break;
                                case 4:
                                    menuChoice = 2;
                                    menuOpen = true;
                                    break;
                            }
                            break;
                        case 17:
                            sound = 65;
                            if (GameScreen.actionState == 4 && GameScreen.hoverIndex == 1) {
                                GameScreen.setGameState(GameScreen.actionState);
                            } else {
                                GameScreen.setGameState(0);
                            }
                            break;
                    }
                    if (sound >= 0) {
                        GameScreen.scheduleEvent(sound);
                    }
                    // Clearing the command after a handled press removes the button highlight
                    // until the next frame sets it again.
                    GameScreen.currentCommand = -1;
                }
            }
        }
        // Advances timers here too, without the isFirstVillage check of updateSlots, so slots
        // progress while the screen is open. The <= 0 tests let a zero-length phase pass on the
        // same frame.
        for (int i = 0; i < slotTable.length; i++) {
            int state;
            if ((state = slotTable[i][0]) == 2) {
                // getRemainingTime reports the full duration in the tutorial, so a tutorial slot
                // stays in phase 2 here unless its duration is 0.
                if (getRemainingTime(i) <= 0L) {
                    GameScreen.scheduleEvent(64);
                    setSlotState(i, 3);
                    startSlotTimer(i, slotTable[i][1]);
                }
            } else if (state == 3) {
                if (computeRemainingTime(i) <= 0L) {
                    GameScreen.scheduleEvent(64);
                    setSlotState(i, 4);
                }
            }
        }
        return false;
    }

    /**
     * Draws screen 32: the fixed cells first, skipping 9 to 12, then cells 9 to 14 once per slot
     * with a horizontal offset, then the confirmation overlay, the tutorial pointer and the
     * message overlay. Cell status 2 is a sprite, 1 a button and 3 text.
     */
    public static void renderMenu() {
        for (int index = 0; index < 19; index++) {
            if (index >= 9 && index <= 12) {
                continue;
            }
            short[] cell;
            short status;
            // Column 0 of each cell record holds its status.
            if ((status = (cell = GameScreen.cells[32][index])[0]) != 3) {
                if (status == 2) {
                    GameScreen.paintSprite(BaseCanvas.graphics, 32, index, false, 0, 0);
                } else {
                    if (status == 1) {
                        if (index == 17) {
                            // Button 17 is hidden during the tutorial.
                            if (GameScreen.isTutorial()) continue;
                        }
                        GameScreen.paintSpriteState(BaseCanvas.graphics, 32, index, GameScreen.currentCommand == index, false, 0, 0);
                    }
                }
            } else {
                String text = null;
                switch (index) {
                    case 6:
                        // Captions 6 and 7 receive the two counts from computeCountsInternal.
                        text = GameScreen.replaceTextWithInt(GameScreen.getCaption(32, index), "{%0}", categoryCount1);
                        break;
                    case 7:
                        text = GameScreen.replaceTextWithInt(GameScreen.getCaption(32, index), "{%0}", categoryCount2);
                        break;
                }
                GameScreen.drawTextOutlined(BaseCanvas.graphics, text, 32, index, 0, 0);
            }
        }
        for (int i = 0; i < 3; i++) {
            int slot = i;
            int state = slotTable[i][0];
            // Each slot row is shifted 71 pixels, so slot 2 draws at 142.
            int rowOffset = slot * 71;
            for (int index = 9; index <= 14; index++) {
                short[] cell;
                short status;
                if ((status = (cell = GameScreen.cells[32][index])[0]) != 3) {
                    if (status == 2) {
                        // Before cell 10 is drawn, its tile value in column 7 is set from the slot
                        // state: 37 for 2, 36 for 3, 35 for 4, and 34 for anything else.
                        if (index == 10) {
                            if (state == 2) {
                                GameScreen.setTileValue(32, index, 7, 37);
                            } else if (state == 3) {
                                GameScreen.setTileValue(32, index, 7, 36);
                            } else if (state == 4) {
                                GameScreen.setTileValue(32, index, 7, 35);
                            } else {
                                GameScreen.setTileValue(32, index, 7, 34);
                            }
                        } else if (index == 9 && state == 0) {
                            GameScreen.paintSprite(BaseCanvas.graphics, 32, 15, false, rowOffset, 0);
                            continue;
                        }
                        GameScreen.paintSprite(BaseCanvas.graphics, 32, index, false, rowOffset, 0);
                    } else if (status == 1) {
                        // A row is highlighted when it is the selected slot under command 11, and
                        // every row is highlighted under command 16.
                        boolean selected = (selectedSlot == slot && GameScreen.currentCommand == 11) || (GameScreen.currentCommand == 16);
                        // Slots in state 0 use button cell 16; all others use cell 11.
                        if (state == 0) {
                            GameScreen.paintSpriteState(BaseCanvas.graphics, 32, 16, selected, false, rowOffset, 0);
                        } else {
                            GameScreen.paintSpriteState(BaseCanvas.graphics, 32, 11, selected, false, rowOffset, 0);
                        }
                    }
                } else {
                    String text = null;
                    switch (index) {
                        // Cell 12 shows a status text picked by state.
                        case 12:
                            if (state == 0) {
                                text = GameScreen.getText(3223);
                            } else if (state == 1) {
                                text = GameScreen.getText(3222);
                            } else if (state == 2) {
                                text = GameScreen.getText(3225);
                            } else if (state == 3) {
                                text = GameScreen.getText(3224);
                            } else if (state == 4) {
                                text = GameScreen.getText(3226);
                            }
                            break;
                        case 13:
                            // Cell 13 shows the countdown of the current phase; states other than
                            // 2 and 3 draw nothing there. While phase 3 reads 0, event 64 is
                            // scheduled again every frame it is drawn.
                            if (state == 2) {
                                text = formatTime(getRemainingTime(i));
                            } else if (state == 3) {
                                long remaining;
                                if ((remaining = computeRemainingTime(i)) == 0L) {
                                    GameScreen.scheduleEvent(64);
                                }
                                text = formatTime(remaining);
                            } else {
                                continue;
                            }
                            break;
                        case 14:
                            if (state != 2 && state != 3 && state != 4) {
                                continue;
                            }
                            // Cell 14 names the target: the first itemTable2 row whose column 0
                            // matches gives text id column 15; with no match the text stays null.
                            int target = slotTable[i][1];
                            for (int j = 0; j < GameScreen.itemTable2.length; j++) {
                                if (GameScreen.itemTable2[j][0] == target) {
                                    text = GameScreen.getText(GameScreen.itemTable2[j][15]);
                                    break;
                                }
                            }
                            break;
                    }
                    // animTick holds the slot index only while the countdown text is drawn and is
                    // -1 the rest of the time.
                    if (index == 13) {
                        GameScreen.animTick = i;
                    }
                    GameScreen.drawTextOutlined(BaseCanvas.graphics, text, 32, index, rowOffset, 0);
                    if (index == 13) {
                        GameScreen.animTick = -1;
                    }
                }
            }
        }
        // The overlay variant is rebuilt from isWide here as well, so it matches the button
        // updateMenu will act on.
        if (menuOpen) {
            if (isWide) {
                menuState = 2;
            } else {
                menuState = 4;
            }
            drawDialogFrame();
            // drawCells draws cells 0 to 5 of screen 57 in the variant given by menuState.
            GameScreen.drawCells(BaseCanvas.graphics, 57, 0, 5, menuState, true);
            // Choices 0 to 2 insert the price from computeCost into their text; choice 3 uses
            // fixed text 3229.
            switch (menuChoice) {
                case 0:
                    String text = GameScreen.replaceText(GameScreen.getText(3242), "{%0}", GameScreen.formatNumber(computeCost()));
                    GameScreen.drawText(BaseCanvas.graphics, text, 57, 1);
                    break;
                case 1:
                    text = GameScreen.replaceText(GameScreen.getText(3240), "{%0}", GameScreen.formatNumber(computeCost()));
                    GameScreen.drawText(BaseCanvas.graphics, text, 57, 1);
                    // In the tutorial a pointer is drawn at the right edge of cell 2, halfway
                    // down. Example: bounds top 100 and bottom 140 put it at y 120.
                    if (GameScreen.isTutorial()) {
                        GameScreen.paintTile(GameScreen.bounds, 57, 2, false);
                        GameScreen.drawPointer(GameScreen.bounds[2], (GameScreen.bounds[1] + GameScreen.bounds[3]) / 2, 2);
                    }
                    break;
                case 2:
                    text = GameScreen.replaceText(GameScreen.getText(3239), "{%0}", GameScreen.formatNumber(computeCost()));
                    GameScreen.drawText(BaseCanvas.graphics, text, 57, 1);
                    break;
                case 3:
                    text = GameScreen.getText(3229);
                    GameScreen.drawText(BaseCanvas.graphics, text, 57, 1);
                    break;
            }
        }
        if (GameScreen.isTutorial()) {
            if (!menuOpen) {
                GameScreen.paintTile(GameScreen.bounds, 32, 11, false);
                GameScreen.drawPointer(GameScreen.bounds[2], (GameScreen.bounds[1] + GameScreen.bounds[3]) / 2, 2);
            }
        }
        // The message text depends on whether any slot is still in state 0: 3227 if one is, 3228
        // otherwise.
        if (dialogOpen) {
            GameScreen.dimScreen(0x77000000);
            int found = -1;
            for (int i = 0; i < 3; i++) {
                if (slotTable[i][0] == 0) {
                    found = i;
                    break;
                }
            }
            if (found >= 0) {
                GameScreen.drawMessage(1, 3, 3227, 0, 0);
            } else {
                GameScreen.drawMessage(1, 3, 3228, 0, 0);
            }
            return;
        }
    }

    /**
     * Price of the current confirmation, or -1 for choice 3 or when no itemTable2 row matches the
     * slot's target.
     */
    private static int computeCost() {
        int cost = -1;
        switch (menuChoice) {
            case 0:
                // Only choice 0 depends on which slot is selected: slot 1 costs 29 and the others
                // 99.
                if (selectedSlot == 1) {
                    cost = 29;
                } else {
                    cost = 99;
                }
                break;
            case 1:
                int slot = selectedSlot;
                int target = slotTable[slot][1];
                for (int i = 0; i < GameScreen.itemTable2.length; i++) {
                    if (GameScreen.itemTable2[i][0] == target) {
                        cost = GameScreen.itemTable2[i][6];
                        break;
                    }
                }
                break;
            case 2:
                slot = selectedSlot;
                target = slotTable[slot][1];
                for (int j = 0; j < GameScreen.itemTable2.length; j++) {
                    if (GameScreen.itemTable2[j][0] == target) {
                        cost = GameScreen.itemTable2[j][8];
                        break;
                    }
                }
                break;
        }
        return cost;
    }

    /**
     * Displayed values of the six stats, stepped toward statMaxValues by syncStats and
     * applyLevelUp.
     */
    public static int[] statValues;
    /**
     * Authoritative stat amounts; canAfford credits and debits these, and hasAtLeast reads them.
     */
    public static int[] statMaxValues;
    /**
     * Per-level rows: column 1 is the experience cost and column 3 the level title text id; levels
     * from 50 up read row 49.
     */
    public static int[][] levelTable;
    /**
     * Experience needed for the next level, refreshed by resetLevelTimer and during level-ups.
     */
    public static int nextLevelCost;
    /**
     * Set to 3000 on every experience gain, to -1 by resetLevelTimer, and reduced by
     * reduceLevelTimer.
     */
    public static int levelTimer;

    /**
     * Both arrays start at the defaults, so nothing animates until canAfford changes an
     * authoritative value.
     */
    public static void initStats() {
        statValues = new int[6];
        statMaxValues = new int[6];
        for (int i = 0; i < 6; i++) {
            // setStat writes the displayed value first and the authoritative copy is taken from
            // it, keeping the two equal.
            setStat(i, Tickable.DEFAULT_STATS[i]);
            statMaxValues[i] = statValues[i];
        }
    }

    public static int getStat(int i) {
        return statValues[i];
    }

    public static int getPrimaryStat() {
        return getStat(0);
    }

    /**
     * Private; outside code reads authoritative amounts through hasAtLeast.
     */
    private static int getMaxStat(int i) {
        return statMaxValues[i];
    }

    public static void setStat(int i, int value) {
        statValues[i] = value;
    }

    public static void setMaxStat(int i, int value) {
        statMaxValues[i] = value;
    }

    /**
     * Adds cost to the authoritative amount of stat type: positive credits, negative debits, zero
     * does nothing. It returns false only for a debit larger than the balance, and changes nothing
     * then.
     */
    public static boolean canAfford(int type, int cost) {
        // At level 50, experience (type 1) changes are dropped but still reported as accepted.
        if (type == 1 && getStat(0) == 50) {
            return true;
        }
        // Credits are capped: 999,999,999 for type 3, 9,999,999 for type 2, and Integer.MAX_VALUE
        // for the rest.
        if (cost > 0) {
            int max = getMaxStat(type);
            int limit = Integer.MAX_VALUE;
            if (type == 3) {
                limit = 999999999;
            } else if (type == 2) {
                limit = 9999999;
            }
            // Comparing against limit - max avoids overflowing cost + max. Example: type 2 with
            // 9,999,990 held and a credit of 20: 20 is not below 9, so the value becomes
            // 9,999,999.
            if (cost < limit - max) {
                setMaxStat(type, cost + max);
            } else {
                setMaxStat(type, limit);
            }
            // Experience is turned into levels at once instead of being animated, and levelTimer
            // restarts at 3000.
            if (type == 1) {
                applyLevelUp(type);
                levelTimer = 3000;
            }
            // Credits of types 3 and 5 are also reported through trackEvent, type 3 with both its
            // displayed value and the amount.
            if (type == 3) {
                GameScreen.trackEvent(16, getStat(3));
                GameScreen.trackEvent(24, cost);
            }
            if (type == 5) {
                GameScreen.trackEvent(23, cost);
            }
            return true;
        }
        if (cost < 0) {
            int max = getMaxStat(type);
            // Paying exactly the balance is allowed: a debit of 50 with 50 held leaves 0.
            if (cost < -max) {
                return false;
            }
            setMaxStat(type, cost + max);
            return true;
        }
        return true;
    }

    /**
     * Checks the authoritative amount, not the displayed one.
     */
    public static boolean hasAtLeast(int type, int amount) {
        return getMaxStat(type) >= amount;
    }

    /**
     * One animation step per call for stats 2 to 5 whose displayed value differs; it does nothing
     * before initStats.
     */
    public static void syncStats() {
        if (statMaxValues == null || statValues == null) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            // Stats 0 and 1 are skipped because level-ups set their displayed and authoritative
            // values together.
            if (i == 1 || i == 0) {
                continue;
            }
            if (statMaxValues[i] != statValues[i]) {
                applyLevelUp(i);
            }
        }
    }

    /**
     * Snaps every displayed value to its authoritative amount, ending any counting animation.
     */
    public static void resetStats() {
        for (int i = 0; i < 6; i++) {
            statValues[i] = statMaxValues[i];
        }
    }

    /**
     * Snaps one stat, for callers that want a single counter to jump.
     */
    public static void restoreStat(int type) {
        statValues[type] = statMaxValues[type];
    }

    /**
     * Does nothing when the displayed value already equals the authoritative one. For type 1 it
     * converts the authoritative experience into levels; for types 2 to 5 it moves the displayed
     * value one step toward the target.
     */
    private static void applyLevelUp(int type) {
        int value = getStat(type);
        int max = getMaxStat(type);
        if (value == max) {
            return;
        }
        // Distance still to animate, used only by types 2 to 5.
        int abs = Math.abs(max - value);
        switch (type) {
            case 1:
                int level;
                // Experience is converted only below level 50.
                if ((level = getStat(0)) < 50) {
                    nextLevelCost = levelCost(level);
                    int remaining = max;
                    int gained = 0;
                    // Spends experience one level at a time. Example: level 3 with 270 points,
                    // where level 3 costs 100 and level 4 costs 150: 270 becomes 170 at level 4,
                    // then 20 at level 5, and stops because 20 is below the level 5 cost.
                    while (remaining >= nextLevelCost) {
                        remaining -= nextLevelCost;
                        level++;
                        gained = 1;
                        // Each level gained queues a {0, level} reward entry for updateQueue, so
                        // createShop must have run before.
                        addShopItem(new int[]{0, level});
                        GameScreen.markDirty(16);
                        // Level 50 is the cap, so the loop ends here even if experience remains.
                        if (level >= 50) {
                            nextLevelCost = levelCost(level - 1);
                            remaining = nextLevelCost;
                            setStat(1, nextLevelCost);
                            setMaxStat(1, nextLevelCost);
                            break;
                        }
                        nextLevelCost = levelCost(level);
                    }
                    // Level values and play-time fields are updated only when at least one level
                    // was gained.
                    if (gained != 0) {
                        setStat(0, level);
                        setMaxStat(0, level);
                        GameScreen.trackEvent(22, level);
                        long now = GameScreen.currentTimeMillis();
                        // The reference time for the elapsed play time is elapsedTime when no
                        // level-up was recorded yet or the last one came before it, and
                        // lastLevelUpTime otherwise.
                        if (GameScreen.lastLevelUpTime <= 0L) {
                            GameScreen.log("s_game_launchTime level up 1====" + GameScreen.elapsedTime);
                            GameScreen.levelPlayTime += (now - GameScreen.elapsedTime);
                            GameScreen.reportPlayTime += (now - GameScreen.elapsedTime);
                        } else if (GameScreen.lastLevelUpTime <= GameScreen.elapsedTime) {
                            GameScreen.log("s_game_launchTime level up 2====" + GameScreen.elapsedTime);
                            GameScreen.levelPlayTime += (now - GameScreen.elapsedTime);
                            GameScreen.reportPlayTime += (now - GameScreen.elapsedTime);
                        } else {
                            GameScreen.levelPlayTime += (now - GameScreen.lastLevelUpTime);
                            GameScreen.reportPlayTime += (now - GameScreen.lastLevelUpTime);
                        }
                        GameScreen.levelPlayTime = 0L;
                        GameScreen.reportPlayTime = 0L;
                        // Recorded after the play-time update so the next level-up measures from
                        // this moment.
                        GameScreen.lastLevelUpTime = now;
                    }
                    setStat(1, remaining);
                    setMaxStat(1, remaining);
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                // The step is the largest power of ten strictly below the distance, at least 1, so
                // it never overshoots. Example: shown 120 and target 5000 give a distance of 4880,
                // so the step is 1000 and the shown value becomes 1120; a distance of 10 gives a
                // step of 1, and 11 gives 10.
                int step = 1;
                for (int scale = 10; abs > scale; scale *= 10) {
                    step = scale;
                }
                // Counting down uses the same step size with the sign flipped.
                if (max < value) {
                    step = -step;
                }
                setStat(type, value + step);
                return;
        }
    }

    /**
     * Needs levelTable loaded, since it reads the cost of the current level.
     */
    public static void resetLevelTimer() {
        levelTimer = -1;
        nextLevelCost = levelCost(getStat(0));
    }

    /**
     * Levels at or above 50 read row 49. Example: levelCost(55) returns levelTable[49][1].
     */
    public static int levelCost(int level) {
        int index = level >= 50 ? 49 : level;
        return levelTable[index][1];
    }

    /**
     * Not clamped, so the timer may go below zero.
     */
    public static void reduceLevelTimer(int ms) {
        levelTimer -= ms;
    }

    /**
     * Button under the cursor on the level-up screen (screen 39), or -1.
     */
    private static int selectedTile;
    /**
     * Parallel arrays of up to 10 unlock previews: candidateIds holds the source table (0
     * itemTable2, 1 buildingRows, 2 pathTable) and candidateTimes the row index in that table.
     */
    private static int[] candidateIds;
    private static int[] candidateTimes;
    private static int candidateCount;
    /**
     * Five looping animations on the level-up screen.
     */
    private static Sprite2[] particles;
    /**
     * Thirty records for the confetti: {active, frame timer ms, sprite id, animation, frame index,
     * x, y, x speed, y speed}.
     */
    private static int[][] sprites;
    /**
     * Milliseconds since the last confetti spawn.
     */
    private static int spawnTimer;

    /**
     * Drops the level-up visuals and unloads every loaded sprite resource among the first 206, not
     * only those used by the level-up screen.
     */
    private static void resetNeighbors() {
        candidateIds = null;
        candidateTimes = null;
        candidateCount = 0;
        particles = null;
        sprites = null;
        // Sprites are reloaded on demand later, for example by drawSceneAt when a cell is
        // anchored.
        for (int i = 0; i < 206; i++) {
            if (GameScreen.sprites[i] != null && GameScreen.sprites[i].isLoaded()) {
                GameScreen.sprites[i].unload();
            }
        }
    }

    /**
     * Creates the arrays on first use; entries past the tenth are dropped.
     */
    private static void addCandidate(int type, int slot) {
        if (candidateIds == null) {
            candidateIds = new int[10];
            candidateTimes = new int[10];
            candidateCount = 0;
        }
        // updateQueue resets candidateCount before each level-up, but the arrays are kept and
        // reused.
        if (candidateCount < 10) {
            candidateIds[candidateCount] = type;
            candidateTimes[candidateCount] = slot;
            candidateCount++;
        }
    }

    /**
     * Gives a particle a random frame from randomRange(0, 6) and a random position in the middle
     * band of the screen.
     */
    private static void initParticle(Sprite2 particle) {
        particle.setFrameAndDir(BaseCanvas.randomRange(0, 6), 1);
        // Example for a 240 x 320 canvas: x between 60 and 180, and y between 40 and 240.
        int x = BaseCanvas.randomRange(BaseCanvas.getWidth() >> 2, (BaseCanvas.getWidth() >> 2) * 3);
        int y = BaseCanvas.randomRange(BaseCanvas.getHeight() >> 3, (BaseCanvas.getHeight() >> 2) * 3);
        particle.posX = x;
        particle.posY = y;
    }

    /**
     * List of floating number popups, alive between enterMenu and leaveMenu.
     */
    private static GameEngine sceneStack;
    /**
     * True while any popup is alive; updateScenes and drawScenes do nothing while it is false.
     */
    private static boolean sceneDirty;
    /**
     * Sprite shown in the info screen 38, set by openMenuTarget.
     */
    private static Sprite3 menuTarget;
    /**
     * Slot value of menuTarget, -1 after leaveMenuTarget.
     */
    private static int menuRefValue;
    private static int menuItem;
    /**
     * Part offsets of menuTarget for the preview, in x, y pairs.
     */
    private static int[] menuItemsDummy;

    /**
     * Must run before pushScene, which uses sceneStack without a null check; the list grows by 15.
     */
    public static void enterMenu() {
        sceneStack = new GameEngine();
        sceneStack.allocList(15);
        sceneDirty = false;
    }

    /**
     * Requires enterMenu to have run, since sceneStack is used without a check.
     */
    public static void leaveMenu() {
        sceneStack.clearItems();
        sceneStack = null;
        sceneDirty = false;
    }

    /**
     * Adds a floating number popup, reusing the first null hole that an expired popup left, or
     * appending. Record layout: [0] age in frames, [1] and [2] icon tile values, [3] number, [4]
     * x, [5] y, [6] 1 for screen coordinates or anything else for world coordinates.
     */
    public static void pushScene(int type, int level, int animId, int animGroup, boolean isHist) {
        int i = 0;
        int freeIndex = -1;
        // The search for a hole stops at the first null, so holes are reused lowest first.
        while (i < sceneStack.itemCount) {
            if (sceneStack.items[i] == null) {
                freeIndex = i;
                break;
            }
            i++;
        }
        // New records start at age 0; unknown types keep icon values 11 and 0.
        int[] entry = new int[7];
        entry[0] = 0;
        entry[2] = 0;
        entry[1] = 11;
        // The type only chooses the icon values in columns 1 and 2.
        switch (type) {
            case 1:
                entry[1] = 11;
                entry[2] = 38;
                break;
            case 2:
                entry[1] = 11;
                entry[2] = 32;
                break;
            case 3:
                entry[1] = 11;
                entry[2] = 10;
                break;
            case 4:
                entry[1] = 168;
                entry[2] = 29;
                break;
            case 5:
                entry[1] = 11;
                entry[2] = 27;
                break;
        }
        entry[3] = level;
        entry[4] = animId;
        entry[5] = animGroup;
        // Column 6 is always 0 here, so pushed popups are drawn in world coordinates.
        entry[6] = 0;
        // setItem is used for a hole, since freeIndex is below itemCount; otherwise addItem
        // appends.
        if (freeIndex >= 0) {
            sceneStack.setItem(entry, freeIndex);
        } else {
            sceneStack.addItem(entry, 15);
        }
        // Setting the flag wakes up updateScenes and drawScenes.
        sceneDirty = true;
    }

    /**
     * Ages every live popup by one frame up to 30, moving it up one pixel on every odd age, so 15
     * pixels over its life, and nulls it once it reaches 30. The list is never compacted, so
     * itemCount does not shrink and the nulls become holes for pushScene.
     */
    public static void updateScenes() {
        int i;
        if (sceneDirty && sceneStack != null) {
            int count = sceneStack.itemCount;
            sceneDirty = false;
            i = 0;
            // The flag is cleared first and set again by any live entry, so one more pass runs
            // after the last popup expires.
            while (i < count) {
                int[] entry = (int[]) sceneStack.items[i];
                if (entry != null) {
                    sceneDirty = true;
                    if (entry != null && entry[0] < 30) {
                        entry[0]++;
                        // Example: ages 1, 3 and 5 move y up, while ages 2, 4 and 6 do not.
                        if (entry[0] % 2 != 0) {
                            entry[5]--;
                        }
                    }
                    // A popup that reaches 30 is removed in the same pass that aged it.
                    if (entry[0] >= 30) {
                        sceneStack.setItem(null, i);
                    }
                }
                i++;
            }
        }
    }

    /**
     * Called twice per frame, once per layer; each popup matches exactly one of the two passes
     * through its column 6.
     */
    public static void drawScenes(boolean worldLayer) {
        int i;
        if (sceneDirty && sceneStack != null) {
            int count = sceneStack.itemCount;
            i = 0;
            while (i < count) {
                int[] entry = (int[]) sceneStack.items[i];
                if (entry != null) {
                    // Screen-space popups (column 6 equal to 1) draw in the world-layer pass; all
                    // others draw in the other pass.
                    if (worldLayer && entry[6] == 1) {
                        drawSceneItem(entry);
                    } else if (!worldLayer && entry[6] != 1) {
                        drawSceneItem(entry);
                    }
                }
                i++;
            }
        }
    }

    /**
     * Draws one popup: the icon through cell 0 of screen 37 and the number through cell 1.
     */
    private static void drawSceneItem(int[] entry) {
        if (entry != null && entry[0] < 30) {
            int x = entry[4];
            int y = entry[5];
            // World-space popups subtract the camera offset; screen-space ones use their stored
            // position as it is.
            if (entry[6] != 1) {
                x -= GameScreen.offsetX;
                y -= GameScreen.offsetY;
            }
            // The icon is set through tile values in columns 5 and 7 of the shared cell before
            // painting, so every popup reuses the same cell.
            GameScreen.setTileValue(37, 0, 5, entry[1]);
            GameScreen.setTileValue(37, 0, 7, entry[2]);
            GameScreen.paintSprite(BaseCanvas.graphics, 37, 0, false, x, y);
            String text = GameScreen.formatNumber(entry[3]);
            // Positive numbers get a "+" prefix; zero and negatives are shown as formatted.
            if (entry[3] > 0) {
                text = GameScreen.formatPair("+", text);
            }
            GameScreen.drawTextOutlined(BaseCanvas.graphics, text, 37, 1, x, y);
        }
    }

    /**
     * Lays out screen 38: cell 9 is centered on the screen, and cell 10 is placed so its sprite is
     * centered. Example: a 240-pixel screen and a 100-pixel sprite give 120 - 50 = 70.
     */
    public static void initLayout() {
        GameScreen.setTileValue(38, 7, 14, 0);
        GameScreen.setTileValue(38, 8, 13, 0);
        int centeredX = BaseCanvas.getWidth() >> 1;
        GameScreen.setTileValue(38, 9, 2, centeredX);
        GameScreen.setTileValue(38, 9, 7, 0);
        GameScreen.setTileValue(38, 9, 9, 1);
        // Half of the sprite's width is subtracted so the sprite is centered, not left-aligned, on
        // the middle.
        GameScreen.setTileValue(38, 10, 2, centeredX - (GameScreen.getTileSprite(38, 10) >> 1));
    }

    /**
     * Copies the part offsets that animation 0 would give without changing the target. The values
     * in frameData 8 to 15 are saved, setAnimation(0) is applied, and then the new values are
     * swapped out while the old ones are put back.
     */
    public static void openMenuTarget(Sprite3 target) {
        menuRefValue = target.getSlot();
        menuTarget = target;
        int i;
        menuItemsDummy = new int[8];
        // The first copy saves the values from before setAnimation.
        for (i = 8; i <= 15; i++) {
            menuItemsDummy[i - 8] = menuTarget.frameData[i];
        }
        menuTarget.setAnimation(0);
        // After this swap, menuItemsDummy holds the animation 0 offsets and frameData holds its
        // values from before the call again.
        for (i = 8; i <= 15; i++) {
            int v = menuItemsDummy[i - 8];
            menuItemsDummy[i - 8] = menuTarget.frameData[i];
            menuTarget.frameData[i] = v;
        }
    }

    /**
     * Clears the target fields; renderMenuItems must not run for screen 38 afterward without a new
     * openMenuTarget.
     */
    public static void leaveMenuTarget() {
        menuRefValue = -1;
        menuTarget = null;
        menuItemsDummy = null;
    }

    /**
     * Screen 38 input: any of keys 18, 11 and 5 forces item 9, which returns to game state 0 with
     * sound 72. An exit request returns to state 0 and runs handleExit whatever was pressed.
     */
    public static void updateMenuNav() {
        int key = BaseCanvas.getLastKey();
        menuItem = GameScreen.selectMenuItem(38, 0, 10, 0, 0);
        // The forced item means a press always closes the screen, whatever pickButton highlighted.
        if (key == 18 || key == 11 || key == 5) {
            menuItem = 9;
        }
        // Items other than 9 only play sound 83.
        if (menuItem != -1 && (key == 18 || key == 11 || key == 5)) {
            int sound = 83;
            switch (menuItem) {
                case 9:
                    sound = 72;
                    GameScreen.setGameState(0);
                    break;
            }
            GameScreen.scheduleEvent(sound);
        }
        if (GameScreen.exitRequested) {
            GameScreen.setGameState(0);
            GameScreen.handleExit();
        }
    }

    /**
     * Draws screen 38: cell 6 is a live preview of menuTarget with up to four parts, and text
     * cells 4 and 5 describe its group. The group comes from the slot value saved by
     * openMenuTarget.
     */
    public static void renderMenuItems() {
        int slotIndex = GameScreen.groupOf(menuRefValue);
        for (int index = 0; index < 11; index++) {
            short[] cell;
            short status;
            if ((status = (cell = GameScreen.cells[38][index])[0]) != 3) {
                if (status == 2) {
                    if (index == 6) {
                        if (menuTarget != null) {
                            short xCopy = GameScreen.cells[38][6][2];
                            int yOffset = GameScreen.cells[38][6][3];
                            // Vertical adjustment of the preview: group 35 moves down 11 pixels,
                            // otherwise a first part more than 85 pixels tall moves it down 25.
                            if (GameScreen.groupOf(menuTarget.getSlot()) == 35) {
                                yOffset += 11;
                            } else {
                                menuTarget.particles[0].sprite.getFrameBounds(GameScreen.frameRect, 2, 0, 0, 0, 0);
                                if (GameScreen.frameRect[3] - GameScreen.frameRect[1] > 85) {
                                    yOffset += 25;
                                }
                            }
                            GameScreen.sprites[menuTarget.spriteIndex].draw(BaseCanvas.graphics, 0, 0, xCopy, yOffset, 0);
                            int slotFlag = menuTarget.faceSlot;
                            // Part p draws at the offset pair menuItemsDummy[2p] and [2p + 1].
                            // Example: part 2 uses entries 4 and 5.
                            for (int part = 0; part < 4; part++) {
                                Sprite2 particle;
                                if ((particle = menuTarget.particles[part + 0]) != null) {
                                    int savedAnim = particle.sprite.getAnim();
                                    particle.sprite.setAnim(slotFlag);
                                    // Parts 0 and 1 pass 2 as the first draw argument, and parts 2
                                    // and 3 pass 0.
                                    particle.sprite.draw(BaseCanvas.graphics, part < 2 ? 2 : 0, 0, xCopy + menuItemsDummy[part << 1], yOffset + menuItemsDummy[1 + (part << 1)], 0);
                                    particle.sprite.setAnim(savedAnim);
                                }
                            }
                        }
                    } else {
                        GameScreen.paintSprite(BaseCanvas.graphics, 38, index, false, 0, 0);
                    }
                } else {
                    if (status == 1) {
                        boolean selected = menuItem == index;
                        GameScreen.paintSpriteState(BaseCanvas.graphics, 38, index, selected, false, 0, 0);
                    }
                }
            } else {
                String text = null;
                switch (index) {
                    case 4:
                        // Caption 4 receives the group's item name from itemTable2 column 15.
                        text = GameScreen.replaceText(GameScreen.getCaption(38, index), "{%0}", GameScreen.getText(GameScreen.itemTable2[slotIndex][15]));
                        break;
                    case 5:
                        // Caption 5 receives count × column 10 / 100, and column 9 × 6000 ms as a
                        // duration, which matches the tenth-of-a-minute scaling of getDurationMs.
                        // Example: count 3 and column 10 at 150 give 450 / 100 = 4, and column 9
                        // at 10 gives 60,000 ms.
                        text = GameScreen.replaceText(GameScreen.replaceText(GameScreen.getCaption(38, index), "{%0}", GameScreen.formatNumber(menuTarget.getCount() * GameScreen.itemTable2[slotIndex][10] / 100)), "{%1}", GameScreen.formatDuration(GameScreen.itemTable2[slotIndex][9] * 6000L));
                        break;
                }
                GameScreen.drawTextOutlined(BaseCanvas.graphics, text, 38, index, 0, 0);
            }
        }
    }

    /**
     * In two-button dialogs, true highlights the confirm button; it is set by opening text 3358
     * and cleared by any activation.
     */
    public static boolean flipFlag = false;
    private static int hoverItem;
    /**
     * Type of the previous dialog, used to reset the text field only when leaving type 5.
     */
    private static int lastDialogType;
    /**
     * Current dialog type, -1 when none is open.
     */
    public static int dialogType;
    /**
     * Text id of a third button (cell 16 in type 2 when it equals 3462, or cell 49); -1 hides the
     * text.
     */
    private static int extraId;
    /**
     * Main text id; in type 10 it comes from args[1].
     */
    private static int dialogArg;
    /**
     * argA and argB are the left and right button text ids; -1 keeps the cell's default.
     */
    private static int argA;
    private static int argB;
    /**
     * Inserted into {%0} of the main text; set by fetchTimerData and cleared by resetDialog.
     */
    private static String pendingText;
    private static int[] dialogArgs;
    /**
     * True while a dialog is open; dialogDone turns true when an action closes it, and callers
     * react to that.
     */
    public static boolean isDialogOn;
    public static boolean dialogDone;
    /**
     * One saved dialog for saveDialogState and restoreDialogState; a second save overwrites the
     * first.
     */
    private static int savedDialogType;
    private static int savedDialogArg;
    private static int[] savedDialogArgs;
    private static boolean hasSavedDialog;
    private static boolean savedDialogDone;

    /**
     * Single message of the given type with no arguments or button texts.
     */
    public static void showMessage(int type, int text) {
        openDialog(type, text, null, true);
    }

    /**
     * Always opens type 10; args[0] to args[2] supply the extra id, the text and the left button,
     * so args needs at least three entries.
     */
    public static void showChoiceDialog(int type, int[] args) {
        openDialog(10, -1, args, true);
    }

    /**
     * Like showMessage but with arguments for the text substitutions in renderDialog.
     */
    public static void showDialog(int type, int text, int[] args) {
        openDialog(type, text, args, true);
    }

    /**
     * Forwards with no button captions, and the start sound always plays.
     */
    private static void openDialog(int type, int text, int[] args, boolean playSound) {
        openDialogWithButtons(type, text, args, -1, -1, true);
    }

    /**
     * Opens a dialog: plays event 57 if asked, resets the text field when leaving a type 5 dialog,
     * stores type, arguments and captions, then applies the type's own setup.
     */
    public static void openDialogWithButtons(int type, int text, int[] args, int leftText, int rightText, boolean playSound) {
        if (playSound) {
            GameScreen.scheduleEvent(57);
        }
        // The text field state is cleared only when switching away from type 5, so reopening type
        // 5 keeps what was typed.
        if (type != 5 && lastDialogType == 5) {
            GameScreen.fieldFocused = false;
            GameScreen.fieldEdited = false;
            GameScreen.fieldCursor = 0;
            GameScreen.fieldLength = 0;
            GameScreen.fieldShift = false;
            GameScreen.fieldCaps = false;
            GameScreen.fieldRow = 0;
            GameScreen.fieldColumn = 0;
            GameScreen.fieldTimer = 0;
            GameScreen.fieldRepeat = 0;
            GameScreen.fieldScroll = 0;
            GameScreen.fieldOffset = 0;
        }
        // lastDialogType is updated right after the check above, so the next open compares against
        // this one.
        dialogType = type;
        lastDialogType = type;
        dialogArgs = args;
        argA = leftText;
        argB = rightText;
        isDialogOn = true;
        dialogDone = false;
        hoverItem = -1;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 8:
            case 9:
            case 12:
                dialogArg = text;
                // Text 3358 opens with the confirm button highlighted.
                if (text == 3358) {
                    flipFlag = true;
                }
                break;
            // Type 6 starts an empty text entry.
            case 6:
                GameScreen.textEntry = "";
                GameScreen.textEntryOpen = true;
                GameScreen.textEntryDone = false;
                break;
            case 7:
                GameScreen.menuShown = false;
                break;
            // Type 10 takes its extra id, text and left caption from args, overriding leftText.
            case 10:
                extraId = args[0];
                dialogArg = args[1];
                argA = args[2];
                break;
        }
        // Clears key state so the key that opened the dialog is not read as its answer on the same
        // frame.
        BaseCanvas.resetKeys();
    }

    /**
     * Opens a dialog with a third button; extraId is set after the call, and openDialogWithButtons
     * does not reset it unless the type is 10.
     */
    public static void openDialogWithExtra(int type, int text, int unused, int leftText, int rightText) {
        openDialogWithButtons(type, text, null, leftText, rightText, true);
        extraId = 3462;
    }

    /**
     * Closes any dialog and clears its arguments and captions; dialogArg, lastDialogType and
     * flipFlag are kept. It also shifts cell 15 of screen 57 by -20 and refreshes the game state.
     */
    public static void resetDialog() {
        dialogType = -1;
        isDialogOn = false;
        dialogDone = false;
        dialogArgs = null;
        argA = -1;
        argB = -1;
        pendingText = null;
        hoverItem = -1;
        extraId = -1;
        GameScreen.shiftCell(57, 15, -20);
        GameScreen.refreshState();
    }

    public static boolean isDialogOpen() {
        return isDialogOn;
    }

    /**
     * Saves the open dialog's type, text, arguments and done flag, then always resets. Button
     * captions, extraId and pendingText are not saved, so a restored dialog shows its default
     * button texts.
     */
    public static void saveDialogState() {
        if (isDialogOn) {
            hasSavedDialog = true;
            savedDialogType = dialogType;
            savedDialogArg = dialogArg;
            savedDialogArgs = dialogArgs;
            savedDialogDone = dialogDone;
        }
        resetDialog();
    }

    /**
     * Reopens the saved dialog if there is one and always empties the save slot, so a second
     * restore does nothing.
     */
    public static void restoreDialogState() {
        if (hasSavedDialog) {
            isDialogOn = true;
            dialogType = savedDialogType;
            dialogArg = savedDialogArg;
            dialogArgs = savedDialogArgs;
            dialogDone = savedDialogDone;
        }
        // Clearing the slot here means restore works only once per save.
        hasSavedDialog = false;
        savedDialogType = 0;
        savedDialogArg = 0;
        savedDialogArgs = null;
        savedDialogDone = false;
    }

    /**
     * Darkens the whole canvas behind a dialog or the slot confirmation.
     */
    private static void drawDialogFrame() {
        BaseCanvas.getWidth();
        BaseCanvas.getHeight();
        BaseCanvas.graphics.setColor(0);
        BaseCanvas.setColor(0x77000000);
        BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, BaseCanvas.getWidth(), BaseCanvas.getHeight());
    }

    /**
     * Button dialogs (types 0, 1, 2, 8, 9, 10 and 12) map keys to a highlighted button; keys 5 and
     * 11 run the action for the current text id. Returns true only when this call closed a button
     * dialog. Type 7 sets dialogDone on touch and still returns false.
     */
    public static boolean handleDialogInput() {
        boolean closed = false;
        switch (dialogType) {
            case 0:
            case 1:
            case 2:
            case 8:
            case 9:
            case 10:
            case 12: {
                boolean handled = false;
                int first = 0;
                int last = 5;
                // Button cell ranges per type: 8 uses 6 to 9, 2 uses 10 to 15 (16 with the extra
                // button), 0 uses 23 to 26, 9 uses 17 to 22, 10 uses 45 to 50, 12 uses 51 to 54,
                // and type 1 keeps 0 to 5; renderDialog uses the same ranges.
                if (dialogType == 8) {
                    first = 6;
                    last = 9;
                } else if (dialogType == 2) {
                    first = 10;
                    last = 15;
                    if (extraId == 3462) {
                        last = 16;
                    }
                } else if (dialogType == 0) {
                    first = 23;
                    last = 26;
                } else if (dialogType == 9) {
                    first = 17;
                    last = 22;
                } else if (dialogType == 10) {
                    first = 45;
                    last = 50;
                } else if (dialogType == 12) {
                    first = 51;
                    last = 54;
                }
                // pickButton sets the highlight first; the type rules below may override it.
                hoverItem = GameScreen.pickButton(57, first, last);
                int key = BaseCanvas.getLastKey();
                // Type 8 has one answer: keys 5 and 11 always press button 8.
                if (dialogType == 8) {
                    if (key == 5 || key == 11) {
                        hoverItem = 8;
                    }
                } else if (dialogType == 2 || dialogType == 1 || dialogType == 9) {
                    // Two-button types flip the highlight with any of four keys; the highlighted
                    // cell is rebuilt from flipFlag every frame.
                    if (key == 3 || key == 4 || key == 10 || key == 12) {
                        flipFlag = !flipFlag;
                        GameScreen.scheduleEvent(90);
                    }
                    if (dialogType == 2) {
                        if (flipFlag) {
                            hoverItem = 11;
                        } else {
                            hoverItem = 13;
                        }
                    } else if (dialogType == 1) {
                        if (flipFlag) {
                            hoverItem = 2;
                        } else {
                            hoverItem = 4;
                        }
                    } else if (dialogType == 9) {
                        if (flipFlag) {
                            hoverItem = 18;
                        } else {
                            hoverItem = 20;
                        }
                    }
                    // Answering clears flipFlag so the next two-button dialog starts on the cancel
                    // side, unless it opens with text 3358.
                    if (key == 5 || key == 11) {
                        flipFlag = false;
                    }
                } else if (dialogType == 0) {
                    if (key == 5 || key == 11) {
                        hoverItem = 25;
                    }
                } else if (dialogType == 10) {
                    // Type 10 always highlights 47; key 19 closes it with no action.
                    hoverItem = 47;
                    if (key == 19) {
                        dialogDone = true;
                        GameScreen.scheduleEvent(65);
                    }
                }
                // Actions run only on key 5 or 11 with a button highlighted.
                if (hoverItem != -1 && (key == 5 || key == 11)) {
                    // Confirm buttons are cells 11, 2, 25, 8, 18, 47 and 53. Example: type 1 with
                    // flipFlag false highlights 4, which is a cancel, so sound 65 plays.
                    int isConfirm = hoverItem == 11 || hoverItem == 2 || hoverItem == 25 || hoverItem == 8 || hoverItem == 18 || hoverItem == 47 || hoverItem == 53 ? 1 : 0;
                    if (isConfirm != 0) {
                        // Text 3086 skips the confirm sound because its action plays event 84.
                        if (dialogArg != 3086) {
                            GameScreen.scheduleEvent(72);
                        }
                    } else {
                        GameScreen.scheduleEvent(65);
                    }
                    // Stays true unless a branch keeps the dialog open.
                    boolean close = true;
                    // In the two-button group, break dispatch closes the dialog, while a plain
                    // break out of the inner switch reaches close = false. Example: confirming
                    // 15381 opens a type 3 dialog and leaves this one unfinished.
                    dispatch:
                    switch (dialogType) {
                        case 0:
                        case 8:
                        case 12:
                            // Single-button texts with side effects; all of them close the dialog.
                            switch (dialogArg) {
                                case 3175:
                                    if (!GameScreen.noticeShown) {
                                        GameScreen.noticeShown = true;
                                    }
                                    break;
                                case 3319:
                                case 3376:
                                case 3479:
                                case 3480:
                                case 3483:
                                case 3484:
                                case 3486:
                                case 3487:
                                    GameScreen.closeShop();
                                    break;
                                case 3412:
                                case 3453:
                                case 3478:
                                case 3481:
                                case 3482:
                                case 3485:
                                    // suppressScreen is used up once, in place of switching to
                                    // screen state 5.
                                    if (GameScreen.suppressScreen) {
                                        GameScreen.suppressScreen = false;
                                    } else {
                                        GameScreen.setScreenState(5);
                                    }
                                    break;
                                case 3429:
                                    close = true;
                                    break;
                                case 4121:
                                    // Task 8 is set only at progress step 3 and only if it is not
                                    // done yet.
                                    if (GameScreen.progressStep == 3 && !GameScreen.isTaskDone(8)) {
                                        GameScreen.setTask(8, 0);
                                    }
                                    break;
                                case 16398:
                                    GameScreen.exitRequested = true;
                                    break;
                                case 16435:
                                    GameScreen.setState(2);
                                    break;
                                case 16436:
                                    if (GameScreen.currentState == 7) {
                                        GameScreen.setGameState(0);
                                    } else {
                                        GameScreen.setState(2);
                                    }
                                    break;
                                case 16438:
                                    GameScreen.shutdown();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                        case 2:
                        case 9:
                        case 10:
                            // Two-button texts: the action runs only on confirm, and cancel just
                            // closes.
                            switch (dialogArg) {
                                case 3086:
                                    if (isConfirm != 0) {
                                        GameScreen.scheduleEvent(84);
                                        GameScreen.confirmReset();
                                    }
                                    break dispatch;
                                case 3087:
                                    if (isConfirm != 0) {
                                        GameScreen.openShop(false, true);
                                    }
                                    break dispatch;
                                case 3088:
                                    if (isConfirm != 0) {
                                        GameScreen.openShop(true, true);
                                    }
                                    break dispatch;
                                case 3344:
                                case 3410:
                                    if (isConfirm != 0) {
                                        GameScreen.navGroup = 7;
                                        GameScreen.navIndex = 49;
                                        GameScreen.navParam = -1;
                                        GameScreen.setGameState(0);
                                        GameScreen.navigate(GameScreen.navGroup, GameScreen.navIndex, GameScreen.navParam);
                                    }
                                    break dispatch;
                                case 3345:
                                    if (isConfirm != 0) {
                                        GameScreen.setState(1);
                                    }
                                    break dispatch;
                                case 3346:
                                    if (isConfirm != 0) {
                                        GameScreen.setGameState(0);
                                        GameScreen.navigate(7, 49, -1);
                                    }
                                    break dispatch;
                                case 3358:
                                    if (isConfirm != 0) {
                                        // The purchase is applied only if a map sprite is still
                                        // selected; the game state returns to 0 either way.
                                        if (GameScreen.selectedMapSprite != null) {
                                            int cost0 = dialogArgs[0];
                                            int cost1 = dialogArgs[1];
                                            int cost2 = dialogArgs[2];
                                            int cost3 = dialogArgs[3];
                                            // dialogArgs holds {new count, cost in stat 3, cost in
                                            // stat 2, cost in stat 5}; only the first positive
                                            // cost, in that order, is debited.
                                            if (cost1 > 0) {
                                                canAfford(3, -cost1);
                                            } else if (cost2 > 0) {
                                                canAfford(2, -cost2);
                                            } else if (cost3 > 0) {
                                                canAfford(5, -cost3);
                                            }
                                            int mapId = GameScreen.selectedMapSprite.getSlot();
                                            // The count is stored for the sprite's group so
                                            // getLevelValue returns it from now on.
                                            counterB[GameScreen.groupOf(mapId)] = cost0;
                                            GameScreen.selectedMapSprite.setPurchaseCount(cost0);
                                            GameScreen.selectedMapSprite.resetState();
                                            // The selected particle's index becomes both the
                                            // current and the base animation.
                                            GameScreen.selectedMapSprite.setAnimation(GameScreen.selectedMapSprite.particle.index);
                                            GameScreen.selectedMapSprite.setBaseAnimation(GameScreen.selectedMapSprite.particle.index);
                                            GameScreen.selectedMapSprite.getCenter(GameScreen.colIndex);
                                            GameScreen.smoothScrollTo(200, GameScreen.colIndex[0], GameScreen.colIndex[1]);
                                            GameScreen.trackEvent(29, GameScreen.selectedMapSprite.count);
                                            GameScreen.markDirty(16);
                                        }
                                        GameScreen.setGameState(0);
                                    }
                                    break dispatch;
                                case 3360:
                                    if (isConfirm != 0) {
                                        GameScreen.shutdown();
                                    }
                                    break dispatch;
                                case 3364:
                                case 3366:
                                case 3367:
                                case 3413:
                                case 3475:
                                case 3476:
                                case 3477:
                                    if (isConfirm != 0) {
                                        GameScreen.startPurchase(GameScreen.pageSize);
                                    }
                                    break dispatch;
                                case 3368:
                                case 3374:
                                    if (isConfirm != 0) {
                                        if (GameScreen.isBusy) {
                                            GameScreen.setTimerDelay(2);
                                        } else {
                                            GameScreen.openStore();
                                        }
                                    }
                                    break dispatch;
                                case 3369:
                                    if (isConfirm != 0) {
                                        GameScreen.startPurchase(GameScreen.pageSize);
                                    }
                                    break dispatch;
                                case 3371:
                                    if (isConfirm != 0) {
                                        GameScreen.setScreenState(10);
                                    }
                                    break dispatch;
                                case 3411:
                                    if (isConfirm != 0) {
                                        GameScreen.purchaseConfirmed = true;
                                        BaseCanvas.refresh();
                                        GameScreen.setScreenState(0);
                                        if (GameScreen.canCancel || GameScreen.dropCount > 0) {
                                            GameScreen.closeShop();
                                        }
                                    }
                                    break dispatch;
                                case 3447:
                                    if (isConfirm != 0) {
                                        GameScreen.log("===========  Social_Gift_All  ==============");
                                        boolean isChange = false;
                                        // For every neighbor, while an invitation exists: if the
                                        // last gift is at least 86,400,000 ms (24 × 60 × 60 ×
                                        // 1000) old, it is stamped now, the neighbor's timer in
                                        // column 1 is set 2 to 19 hours ahead, and the data is
                                        // saved without sync.
                                        for (int i = 0; GameScreen.hasInvitation() && i < GameScreen.labels2.length; i++) {
                                            long[] timerData = parseTimerData(GameScreen.labels2[i]);
                                            if (GameScreen.getCurrentTimeWithOffset() - timerData[1] >= 86400000L) {
                                                timerData[1] = GameScreen.getCurrentTimeWithOffset();
                                                int randomHours = BaseCanvas.randomRange(2, 19);
                                                // Example: 5 random hours give now + 5 × 3,600,000 =
                                                // 18,000,000 ms; the int product fits, since 19
                                                // hours is 68,400,000.
                                                GameScreen.neighborStats[i][1] = timerData[1] + randomHours * 60 * 60 * 1000;
                                                // The neighbor index is offset by firstEntryIndex to
                                                // form the status code that saveTimerData expects.
                                                saveTimerData(timerData, i + GameScreen.firstEntryIndex, false);
                                                isChange = true;
                                            }
                                        }
                                        // One sync for the whole batch, then a result message
                                        // (3194 if something changed, 16433 if not).
                                        if (isChange) {
                                            GameScreen.log("===========  fake npc  ==============");
                                            GameScreen.markDirty(16);
                                            openDialog(0, 3194, null, true);
                                        } else {
                                            openDialog(0, 16433, null, true);
                                        }
                                        // The message just opened replaces this dialog, so it must
                                        // not be marked done.
                                        close = false;
                                    }
                                    break dispatch;
                                case 15381:
                                    if (isConfirm != 0) {
                                        // The plain break leaves the inner switch and reaches
                                        // close = false, so the new type 3 dialog stays up.
                                        // Declining clears pendingOffer.
                                        openDialog(3, 0, null, true);
                                        break;
                                    }
                                    GameScreen.pendingOffer = -1;
                                    break dispatch;
                                case 16425:
                                    // Confirming resets fieldScroll, clears a pending notice if
                                    // any, and keeps the dialog open through the plain break.
                                    if (isConfirm != 0) {
                                        GameScreen.fieldScroll = 0;
                                        if (GameScreen.pendingNotice != 0) {
                                            GameScreen.pendingNotice = 0;
                                            GameScreen.onPause();
                                            GameScreen.markDirty(16);
                                        }
                                        break;
                                    }
                                    break dispatch;
                                case 17452:
                                    if (isConfirm != 0) {
                                        GameScreen.lockOptions(true);
                                    }
                                    break dispatch;
                                default:
                                    break dispatch;
                            }
                            // Reached only by the plain breaks above.
                            close = false;
                            break;
                        default:
                            break;
                    }
                    // A closing action marks the dialog done and makes the method return true.
                    if (close) {
                        handled = true;
                        dialogDone = true;
                    }
                }
                closed = handled;
                break;
            }
            // Type 7 closes on touch only; its return value stays false.
            case 7:
                if (GameScreen.isTouchActive()) {
                    dialogDone = true;
                }
                break;
            default:
                break;
        }
        return closed;
    }

    /**
     * Draws the darkened backdrop and then the dialog. Button types draw their cell range: status
     * 2 cells as sprites, status 1 as buttons highlighted when equal to hoverItem, and status 3
     * cells as text. Other types hand drawing to GameScreen.
     */
    public static void renderDialog() {
        short status;
        drawDialogFrame();
        switch (dialogType) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 8:
            case 9:
            case 10:
            case 12:
                int first = 0;
                int last = 5;
                if (dialogType == 8) {
                    first = 6;
                    last = 9;
                } else if (dialogType == 2) {
                    first = 10;
                    last = 15;
                    if (extraId == 3462) {
                        last = 16;
                    }
                } else if (dialogType == 0) {
                    first = 23;
                    last = 26;
                } else if (dialogType == 5) {
                    first = 23;
                    last = 27;
                } else if (dialogType == 9) {
                    first = 17;
                    last = 22;
                } else if (dialogType == 10) {
                    first = 45;
                    last = 50;
                } else if (dialogType == 12) {
                    first = 51;
                    last = 54;
                }
                // Type 5 uses cells 23 to 27 but skips 25 and 26.
                for (int index = first; index <= last; index++) {
                    if (dialogType == 5) {
                        if (index == 25 || index == 26) {
                            continue;
                        }
                    }
                    short[] cell;
                    // Column 0 of each cell gives its status, as on the other screens.
                    if ((status = (cell = GameScreen.cells[57][index])[0]) != 3) {
                        if (status == 2) {
                            GameScreen.paintSprite(BaseCanvas.graphics, 57, index, false, 0, 0);
                        } else {
                            if (status == 1) {
                                GameScreen.paintSpriteVariant(BaseCanvas.graphics, 57, index, hoverItem == index, false);
                            }
                        }
                    } else {
                        String text = null;
                        switch (index) {
                            case 1:
                            case 7:
                            case 15:
                            case 22:
                            case 24:
                            case 46:
                            case 52:
                                // Main text cells of every range get dialogArg's text, with
                                // substitutions that depend on the text id.
                                text = GameScreen.getText(dialogArg);
                                switch (dialogArg) {
                                    case 3086:
                                        // These ids require dialogArgs with at least one entry.
                                        text = GameScreen.replaceText(text, "{%0}", GameScreen.formatNumber(dialogArgs[0]));
                                        break;
                                    case 3087:
                                    case 3088:
                                    case 3346:
                                        text = GameScreen.replaceText(text, "{%0}", GameScreen.formatNumber(dialogArgs[0]));
                                        break;
                                    case 3364:
                                        text = GameScreen.replaceText(text, "{X}", GameScreen.localize(GameScreen.itemNames[GameScreen.pageSize]));
                                        break;
                                    case 3366:
                                    case 3367:
                                    case 3413:
                                    case 3475:
                                    case 3476:
                                    case 3477:
                                        text = GameScreen.replaceText(text, "{%0}", GameScreen.localize(GameScreen.itemNames[GameScreen.pageSize]));
                                        // Purchase kinds 9 and 13 append text 3370, kind 12
                                        // appends 3473, and kind 11 fills {%1} with the price and
                                        // "Coin" or "Cash".
                                        if (GameScreen.purchaseKind == 9 || GameScreen.purchaseKind == 13) {
                                            String p = GameScreen.getText(3370);
                                            text = text + " " + p;
                                        } else if (GameScreen.purchaseKind == 12) {
                                            String p = GameScreen.getText(3473);
                                            text = text + " " + p;
                                        } else if (GameScreen.purchaseKind == 11) {
                                            String price = String.valueOf(GameScreen.itemPrices[GameScreen.pageSize]);
                                            String currency = GameScreen.useCoins ? "Coin" : "Cash";
                                            text = GameScreen.replaceText(text, "{%1}", price + " " + currency);
                                        }
                                        break;
                                    case 3369:
                                        text = GameScreen.replaceText(text, "{%0}", GameScreen.localize(GameScreen.itemNames[GameScreen.pageSize]));
                                        break;
                                    case 3420:
                                    case 3421:
                                        text = GameScreen.statusText;
                                        break;
                                    case 3450:
                                    case 3451:
                                        // Nested: dialogArgs[0] is a text id whose {%0} receives
                                        // dialogArgs[1], and the result fills the outer {%0}.
                                        text = GameScreen.replaceText(text, "{%0}", GameScreen.replaceText(GameScreen.getText(dialogArgs[0]), "{%0}", GameScreen.formatNumber(dialogArgs[1])));
                                        break;
                                }
                                // pendingText is applied after the id-specific substitutions.
                                if (pendingText != null) {
                                    text = GameScreen.replaceText(text, "{%0}", pendingText);
                                }
                                break;
                            case 3:
                            case 9:
                            case 12:
                            case 19:
                            case 26:
                            case 48:
                            case 54:
                                // Left button cells take argA when it is set; otherwise text stays
                                // null.
                                if (argA != -1) {
                                    text = GameScreen.getText(argA);
                                }
                                break;
                            case 5:
                            case 14:
                            case 21:
                                // Right button cells take argB.
                                if (argB != -1) {
                                    text = GameScreen.getText(argB);
                                }
                                break;
                            case 16:
                                // Cells 16 and 49 take the extra button text.
                                if (extraId != -1) {
                                    text = GameScreen.getText(extraId);
                                }
                                break;
                            case 49:
                                if (extraId != -1) {
                                    text = GameScreen.getText(extraId);
                                }
                                break;
                        }
                        GameScreen.drawText(BaseCanvas.graphics, text, 57, index);
                    }
                }
                // Mission 9 at stage 3 moves the hint to cell 2 of screen 57 whenever a button
                // dialog is drawn.
                if (GameScreen.findMissionIndex() == 9) {
                    if (GameScreen.isStage(3)) {
                        GameScreen.setHintPosition(57, 2, 2);
                    }
                }
                break;
            // Types 3, 4, 6 and 7 are drawn entirely by GameScreen.
            case 3:
                GameScreen.countLines();
                break;
            case 4:
                GameScreen.drawShopScreen();
                break;
            case 6:
                GameScreen.onResume2();
                break;
            case 7:
                GameScreen.drawMenu();
                break;
        }
    }

    /**
     * Pending reward entries, each an int[] of {type, value}: type 0 is a level-up with the level,
     * type 1 an unlock with its id.
     */
    public static GameEngine queue;
    /**
     * Frames to wait before the next entry; set to 2 after each pop.
     */
    public static int queueDelay;
    /**
     * Level of the last level-up screen closed with its button.
     */
    public static int lastValue;
    /**
     * Type of the entry being shown, -1 when none; queueData is the entry itself.
     */
    private static int queueType;
    private static int[] queueData;
    /**
     * Set once the level-up screen has been built.
     */
    public static boolean queueBusy;
    /**
     * True while an entry is shown; it blocks updateQueue until clearQueue.
     */
    public static boolean queueActive;
    /**
     * Set when the level-up screen closes.
     */
    public static boolean queueFlag;
    /**
     * Scratch bounds for drawScaledItem.
     */
    private static int[] tmpArr = new int[4];

    /**
     * Must run before the first experience gain, because applyLevelUp queues entries through
     * addShopItem.
     */
    public static void createShop() {
        queue = new GameEngine();
        queue.allocList(8);
        queueDelay = 0;
    }

    /**
     * Appends an entry, growing the list 8 at a time.
     */
    public static void addShopItem(int[] item) {
        queue.addItem(item, 8);
    }

    /**
     * Pops at most one entry per call. It waits while a dialog or entry is showing, while feature
     * 7 is on with an active mission, and while the delay counts down. Type 0 builds the level-up
     * screen; type 1 shows an unlock at once.
     */
    public static void updateQueue() {
        // Checked first so a level-up never opens over a dialog or another reward.
        if (isDialogOn || queueActive) {
            return;
        }
        // A running mission with feature 7 holds the queue without using up the delay.
        if (GameScreen.hasFeature(7) && GameScreen.activeMission != -1) {
            return;
        }
        // The delay counts calls, not milliseconds.
        if (queueDelay > 0) {
            queueDelay--;
            return;
        }
        int count;
        if ((count = queue.itemCount) <= 0) {
            // A grown array is cut back to 8 only when the queue is empty, so no entry is lost.
            if (queue.items.length > 8) {
                queue.allocList(8);
            }
            return;
        }
        int[] entry;
        // A null head is still removed below, with no effect.
        if ((entry = (int[]) queue.items[0]) != null) {
            int type = entry[0];
            queueType = type;
            queueData = entry;
            queueBusy = false;
            queueActive = true;
            queueFlag = false;
            switch (type) {
                case 0:
                    GameScreen.scheduleEvent(78);
                    int level = entry[1];
                    candidateCount = 0;
                    int[][] rows = GameScreen.itemTable2;
                    for (int index = 0; index < rows.length; index++) {
                        // Items of this level that isAllowedA rejects are collected as previews;
                        // buildings and the path row below use their own level columns.
                        if (rows[index][1] == level && !GameScreen.isAllowedA(rows[index][0])) {
                            addCandidate(0, index);
                        }
                    }
                    int[][] buildings = GameScreen.buildingRows;
                    for (int index = 0; index < buildings.length; index++) {
                        if (buildings[index][3] == level && !GameScreen.isAllowedB(buildings[index][0])) {
                            addCandidate(1, index);
                        }
                    }
                    int[][] paths;
                    // Only row 0 of pathTable is checked.
                    if ((paths = GameScreen.pathTable)[0][3] == level) {
                        addCandidate(2, 0);
                    }
                    // Five ambient particles are created from sprite 145 and placed at random.
                    particles = new Sprite2[5];
                    for (int index = 0; index < particles.length; index++) {
                        particles[index] = new Sprite2(GameScreen.sprites[145], 0, 0);
                        initParticle(particles[index]);
                        particles[index].reset();
                    }
                    // The confetti records start empty and are filled by updateActiveQueue.
                    sprites = new int[30][9];
                    spawnTimer = 0;
                    // Lays out screen 39 the same way initLayout lays out screen 38, centering
                    // cells 5 and 4.
                    GameScreen.setTileValue(39, 6, 14, 0);
                    GameScreen.setTileValue(39, 7, 13, 0);
                    int centeredX = BaseCanvas.getWidth() >> 1;
                    GameScreen.setTileValue(39, 5, 2, centeredX);
                    GameScreen.setTileValue(39, 4, 2, centeredX - (GameScreen.getTileSprite(39, 4) >> 1));
                    GameScreen.setTileValue(39, 5, 7, 0);
                    GameScreen.setTileValue(39, 5, 9, 1);
                    queueBusy = true;
                    break;
                case 1:
                    GameScreen.scheduleEvent(81);
                    // An unlock has no screen state of its own: after the unlock is shown,
                    // clearQueue lets the next entry start after the delay.
                    GameScreen.showUnlock(entry[1]);
                    GameScreen.setGameState(12);
                    clearQueue();
                    break;
            }
        }
        // Removes the head by shifting the rest left. Example: [a,b,c] becomes [b,c,c] with a
        // count of 2; the duplicate at the end lies past the count.
        for (int index = 0; index < count - 1; index++) {
            queue.items[index] = queue.items[index + 1];
        }
        queue.itemCount--;
        // Two calls of pause before the next entry can show.
        queueDelay = 2;
    }

    /**
     * Frees the queue; updateQueue resumes on its next call.
     */
    public static void clearQueue() {
        queueType = -1;
        queueData = null;
        queueActive = false;
        queueFlag = false;
    }

    /**
     * Runs the level-up screen each frame: advances particles, moves and spawns confetti, and
     * handles the close button.
     */
    public static void updateActiveQueue() {
        switch (queueType) {
            case 0:
                int key = BaseCanvas.getLastKey();
                if (particles != null) {
                    for (int index = 0; index < particles.length; index++) {
                        Sprite2 particle;
                        // Finished particles restart at a new random place; the others advance by
                        // the frame time.
                        if (particles[index] != null && (particle = particles[index]).index >= 0) {
                            if (particles[index].isFinished()) {
                                initParticle(particles[index]);
                            } else {
                                particles[index].advance(BaseCanvas.frameTime);
                            }
                        }
                    }
                }
                int active = 0;
                // Counts live confetti so spawning stops at 30.
                for (int index = 0; index < sprites.length; index++) {
                    if (sprites[index] != null) {
                        if (sprites[index][0] == 1) {
                            int posX = sprites[index][5];
                            int posY;
                            // A record is freed when it goes more than 70 pixels above the top or
                            // past either side; records start below the screen and move up.
                            if ((posY = sprites[index][6]) < -70 || posX < -70 || posX > BaseCanvas.getWidth() + 70) {
                                sprites[index][0] = 0;
                            } else {
                                int velX = sprites[index][7];
                                int velY = sprites[index][8];
                                // Movement uses a fixed 20 ms step, not the frame time. Example:
                                // an x speed of 150 moves 3 pixels per call, and 40 moves 0
                                // because of truncation.
                                sprites[index][5] += velX * 20 / 1000;
                                sprites[index][6] += velY * 20 / 1000;
                                active++;
                                int spriteId = sprites[index][2];
                                int frame = sprites[index][3];
                                int frameCount;
                                // Animations with more than one frame add up frame time and move
                                // on one frame once the delay passes, keeping the rest of the
                                // time.
                                if ((frameCount = GameScreen.sprites[spriteId].getFrameCount(frame)) > 1) {
                                    sprites[index][1] += BaseCanvas.frameTime;
                                    int frameIndex = sprites[index][4];
                                    // Frame delays are in units of 40 ms. Example: a delay of 3
                                    // gives 120 ms; a timer at 130 advances one frame and keeps
                                    // 10.
                                    int delay = GameScreen.sprites[spriteId].getFrameDelay(frame, frameIndex % frameCount) * 40;
                                    if (sprites[index][1] > delay) {
                                        sprites[index][4] = (frameIndex + 1) % frameCount;
                                        sprites[index][1] -= delay;
                                    }
                                }
                            }
                        }
                    }
                }
                // Spawns come only after 500 ms and in small batches from randomRange(1, 3).
                if (spawnTimer > 500) {
                    int spawnCount = BaseCanvas.randomRange(1, 3);
                    while (spawnCount-- > 0 && active < 30) {
                        int freeIndex = -1;
                        // The loop keeps overwriting freeIndex, so the highest free record is
                        // used.
                        for (int index = 0; index < sprites.length; index++) {
                            if (sprites[index] == null || sprites[index][0] == 0) {
                                freeIndex = index;
                            }
                        }
                        int spawned;
                        if (freeIndex >= 0) {
                            int[] slot;
                            // A record that was never created is allocated here; freed ones are
                            // reused.
                            if ((slot = sprites[freeIndex]) == null) {
                                slot = new int[9];
                            }
                            int spriteId = 166;
                            int frameSel = BaseCanvas.randomRange(0, 3);
                            int roll;
                            // A roll below 45 uses sprite 145 with animations from randomRange(7,
                            // 14), below 68 sprite 166 with randomRange(3, 5), otherwise sprite
                            // 166 with randomRange(0, 3).
                            if ((roll = BaseCanvas.randomRange(0, 100)) < 45) {
                                spriteId = 145;
                                frameSel = BaseCanvas.randomRange(7, 14);
                            } else if (roll < 68) {
                                frameSel = BaseCanvas.randomRange(3, 5);
                            }
                            // The launch angle comes from randomRange(68, 86) degrees and is
                            // mirrored to 180 minus the angle for one side.
                            int angle = BaseCanvas.randomRange(68, 86);
                            int sideFlag;
                            if ((sideFlag = BaseCanvas.randomRange(0, 100) < 50 ? 1 : 0) == 0) {
                                angle = 180 - angle;
                            }
                            // (angle << 8) / 360 turns degrees into steps of a 256-step circle.
                            // Example: 72 degrees gives 18432 / 360 = 51.
                            int velX = 200 * BaseCanvas.sin((angle << 8) / 360) >> 8;
                            int phase = (angle << 8) / 360;
                            int velY;
                            // The y speed is negated so confetti moves up, minus a small random
                            // jitter.
                            int velYNeg = (velY = -200 * BaseCanvas.sin(BaseCanvas.fullCircle - phase) >> 8) - BaseCanvas.randomRange(0, 6);
                            // Confetti starts 10 pixels below the bottom, near the left edge
                            // within an eighth of the width, or mirrored to the right. Example for
                            // width 240: x from 10 to 30, or 210 to 230 after mirroring.
                            int startX = BaseCanvas.randomRange(10, BaseCanvas.getWidth() >> 3);
                            int startY = BaseCanvas.getHeight() + 10;
                            if (sideFlag == 0) {
                                startX = BaseCanvas.getWidth() - startX;
                            }
                            slot[0] = 1;
                            slot[1] = 0;
                            slot[2] = spriteId;
                            slot[3] = frameSel;
                            slot[4] = 0;
                            slot[5] = startX;
                            slot[6] = startY;
                            slot[7] = velX;
                            slot[8] = velYNeg;
                            sprites[freeIndex] = slot;
                            spawned = 1;
                        } else {
                            spawned = 0;
                        }
                        if (spawned != 0) {
                            active++;
                            // The timer resets only after a spawn, so with all 30 records busy it
                            // tries again on the next frame.
                            spawnTimer = 0;
                        }
                    }
                } else {
                    // Time accumulates only while no spawn is due.
                    spawnTimer += BaseCanvas.frameTime;
                }
                // The highlight comes from cells 0 to 12 of screen 39.
                selectedTile = GameScreen.selectMenuItem(39, 0, 12, 0, 0);
                // Keys 11 and 5 always press close button 5, whatever is highlighted.
                if (key == 11 || key == 5) {
                    selectedTile = 5;
                }
                // Cell 6 can never stay selected.
                if (selectedTile == 6) {
                    selectedTile = -1;
                }
                if (selectedTile != -1 && (key == 18 || key == 11 || key == 5)) {
                    int sound = 83;
                    switch (selectedTile) {
                        // Closing stamps animFrame, flags the close, frees the visuals and their
                        // sprites, and closes the level-up screen.
                        case 5:
                            sound = 72;
                            GameScreen.animFrame = GameScreen.nowSeconds();
                            queueFlag = true;
                            resetNeighbors();
                            GameScreen.closeLevelUp();
                            break;
                    }
                    if (selectedTile == 5 || selectedTile == 6) {
                        // The level is recorded before checkLevelUnlocks runs, so that check sees
                        // the level just shown.
                        lastValue = queueData[1];
                        GameScreen.checkLevelUnlocks();
                    }
                    if (sound >= 0) {
                        GameScreen.scheduleEvent(sound);
                    }
                }
                // An exit request closes the screen the same way but does not record lastValue or
                // check unlocks.
                if (GameScreen.exitRequested) {
                    GameScreen.animFrame = GameScreen.nowSeconds();
                    queueFlag = true;
                    resetNeighbors();
                    GameScreen.closeLevelUp();
                    GameScreen.handleExit();
                    break;
                }
                break;
        }
    }

    /**
     * Draws the level-up screen: cell 10 holds a row of previews, cell 11 is drawn only inside
     * cell 10, and text cells 8, 9 and 12 show title and level. Particles and confetti are drawn
     * on top.
     */
    public static void renderActiveQueue() {
        switch (queueType) {
            case 0:
                for (int index = 0; index < 13; index++) {
                    short[] cell;
                    short status;
                    if ((status = (cell = GameScreen.cells[39][index])[0]) != 3) {
                        if (status == 2) {
                            switch (index) {
                                case 10:
                                    // Without candidates, cell 10 draws nothing.
                                    if (candidateCount > 0) {
                                        // Previews are 45 pixels wide with 20-pixel gaps, centered
                                        // on the screen. Example: 3 previews give a total of 175,
                                        // a first x of -87 + 22 = -65, and then 0 and 65.
                                        int total = 45 * candidateCount + 20 * (candidateCount - 1);
                                        int baseStartX = -(total >> 1) + 22;
                                        for (int i = 0; i < candidateCount; i++) {
                                            int candidateType = candidateIds[i];
                                            int rowIdx = candidateTimes[i];
                                            int startX = baseStartX + i * 65;
                                            int spriteIdx = -1;
                                            int slotX = 0;
                                            int savedAnim = -1;
                                            // Item previews temporarily switch their sprite to
                                            // animation column 17 and restore it after drawing.
                                            if (candidateType == 0) {
                                                // Sprite and cell come from columns 12 and 13 for
                                                // items, 10 and 11 for buildings, and 1 and 2 for
                                                // paths.
                                                spriteIdx = GameScreen.itemTable2[rowIdx][12];
                                                slotX = GameScreen.itemTable2[rowIdx][13];
                                                int anim = GameScreen.itemTable2[rowIdx][17];
                                                savedAnim = GameScreen.sprites[spriteIdx].getAnim();
                                                GameScreen.sprites[spriteIdx].setAnim(anim);
                                            } else if (candidateType == 1) {
                                                spriteIdx = GameScreen.buildingRows[rowIdx][10];
                                                slotX = GameScreen.buildingRows[rowIdx][11];
                                            } else if (candidateType == 2) {
                                                spriteIdx = GameScreen.pathTable[rowIdx][1];
                                                slotX = GameScreen.pathTable[rowIdx][2];
                                            }
                                            if (spriteIdx >= 0 && slotX >= 0) {
                                                GameScreen.setTileValue(39, 11, 5, spriteIdx);
                                                GameScreen.setTileValue(39, 11, 7, slotX);
                                                GameScreen.paintSprite(BaseCanvas.graphics, 39, 10, false, startX, 0);
                                                GameScreen.paintTile(GameScreen.frameRect, 39, 11, false);
                                                // The painted bounds of cell 11 are fitted into a 45
                                                // x 45 box before the scaled draw.
                                                drawSceneAt(fitScalePercent(45, 45, GameScreen.frameRect), 39, 11, startX, 0, true);
                                            }
                                            // savedAnim stays -1 for buildings and paths, so only
                                            // item sprites are restored.
                                            if (savedAnim >= 0) {
                                                GameScreen.sprites[spriteIdx].setAnim(savedAnim);
                                            }
                                        }
                                    }
                                    break;
                                case 11:
                                    break;
                                default:
                                    GameScreen.paintSprite(BaseCanvas.graphics, 39, index, false, 0, 0);
                                    break;
                            }
                        } else if (status == 1) {
                            // Buttons are highlighted from selectedTile, which updateActiveQueue
                            // sets.
                            boolean selected = selectedTile == index;
                            GameScreen.paintSpriteState(BaseCanvas.graphics, 39, index, selected, false, 0, 0);
                        }
                    } else {
                        String text = null;
                        switch (index) {
                            case 8:
                                // The title row is the level minus one, so level 1 reads row 0.
                                int slotIndex = queueData[1] - 1;
                                text = GameScreen.getText(levelTable[slotIndex][3]);
                                break;
                            case 9:
                                // Cell 9 is hidden when there is nothing to preview.
                                if (candidateCount <= 0) {
                                    continue;
                                }
                                break;
                            case 12:
                                text = GameScreen.replaceTextWithInt(GameScreen.getCaption(39, index), "{%0}", queueData[1]);
                                break;
                        }
                        GameScreen.drawTextOutlined(BaseCanvas.graphics, text, 39, index, 0, 0);
                    }
                }
                // Particles with a negative index are not drawn.
                if (particles != null) {
                    for (int i = 0; i < particles.length; i++) {
                        Sprite2 particle;
                        if (particles[i] != null && (particle = particles[i]).index >= 0) {
                            particles[i].render();
                        }
                    }
                }
                // Confetti records with state 1 and a valid sprite id are drawn with their
                // animation and frame.
                if (sprites != null) {
                    for (int i = 0; i < sprites.length; i++) {
                        int spriteId;
                        if (sprites[i] != null && sprites[i][0] == 1 && (spriteId = sprites[i][2]) >= 0) {
                            GameScreen.sprites[spriteId].draw(BaseCanvas.graphics, sprites[i][3], sprites[i][4], sprites[i][5], sprites[i][6], 0);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Opens the scaled layer 18 with the given percent; each call must be paired with endScaled.
     */
    public static void beginScaled(int scalePercent) {
        BaseCanvas.beginLayer(18, false);
        BaseCanvas.stateTable[18][1] = scalePercent;
    }

    /**
     * Closes the layer opened by beginScaled.
     */
    public static void endScaled() {
        BaseCanvas.endLayer(18, false);
    }

    /**
     * Reads width as [2] - [0] and height as [3] - [1]; a bad rectangle is only logged, and the
     * call goes on.
     */
    public static int fitScalePercent(int desW, int desH, int[] itemRect) {
        if (itemRect == null || itemRect.length < 4) {
            GameScreen.log("Error itemRect in Pfx_CalcGfxItemScale( int DesW, int DesH, int[] itemRect ) ");
        }
        return calcScaleForSize(desW, desH, itemRect[2] - itemRect[0], itemRect[3] - itemRect[1]);
    }

    /**
     * Returns the largest percent up to 100 at which the item fits in both directions, never
     * enlarging and never below 1; a size of zero or less gives 100.
     */
    public static int calcScaleForSize(int desW, int desH, int curW, int curH) {
        if (curW <= 0 || curH <= 0) {
            return 100;
        }
        int scale = 100;
        if (curW > desW) {
            scale = desW * 100 / curW;
        }
        int scaleH;
        // Example: a 90 x 60 item in a 45 x 45 box gives 50 for width, and height's 75 is not
        // smaller, so 50.
        if (curH > desH && (scaleH = desH * 100 / curH) < scale) {
            scale = scaleH;
        }
        // Very large items would round to 0 (a 1-pixel box for 500 pixels gives 0), so 1 is the
        // minimum.
        if (scale <= 0) {
            scale = 1;
        }
        return scale;
    }

    /**
     * Draws cell 1 of screen 13 fitted into a 56 x 56 box, using that cell's bounds at the origin.
     */
    public static void drawScaledItem(int x, int y, int width, int height, int screen, int cell, boolean anchored) {
        GameScreen.getCellBoundsAt(tmpArr, 13, 1, 0, 0);
        drawSceneAt(fitScalePercent(56, 56, tmpArr), 13, 1, 0, 0, false);
    }

    /**
     * Draws cell index of screen 15 at the given scale, loading its sprite if needed.
     */
    public static void drawItemAt(int scalePercent, int screen, int index, boolean anchored) {
        drawSceneAt(scalePercent, 15, index, 0, 0, true);
    }

    /**
     * Draws a cell at the given scale percent: 100 draws directly, and any other value wraps the
     * draw in layer 18. When anchored, the sprite named by the cell's column 5 is loaded first if
     * it is not loaded.
     */
    public static void drawSceneAt(int scaledType, int type, int index, int x, int y, boolean anchored) {
        // Skipping the layer at 100 percent saves the begin and end calls for unscaled draws.
        if (scaledType != 100) {
            BaseCanvas.beginLayer(18, false);
            BaseCanvas.stateTable[18][1] = scaledType;
        }
        short clipId;
        // A negative column 5 means the cell has no sprite to load.
        if (anchored && (clipId = GameScreen.cells[type][index][5]) >= 0) {
            if (GameScreen.sprites[clipId] != null && !GameScreen.sprites[clipId].isLoaded()) {
                GameScreen.sprites[clipId].load();
            }
        }
        GameScreen.paintSprite(BaseCanvas.graphics, type, index, false, x, y);
        if (scaledType != 100) {
            BaseCanvas.endLayer(18, false);
        }
    }

    /**
     * Rows selected by menuRowCount: column 0 is reported after an unlock, column 1 is the price
     * in stat 3, and column 2 the price in stat 2.
     */
    public static int[][] unlockCosts;
    /**
     * Unlock animation, present only while menuPhase is 1.
     */
    public static Sprite2 activeParticle;

    /**
     * Draws the unlock animation at its world position minus the camera, shifted by 256 and -7,
     * then puts the world position back so updates keep working in world coordinates.
     */
    public static void drawActiveParticle() {
        if (activeParticle != null) {
            int savedX = activeParticle.posX;
            int savedY = activeParticle.posY;
            int dx = savedX - GameScreen.offsetX;
            int dy = savedY - GameScreen.offsetY;
            activeParticle.posX = dx + 256;
            activeParticle.posY = dy - 7;
            activeParticle.render();
            // Restoring the position keeps the shift from adding up frame after frame.
            activeParticle.posX = savedX;
            activeParticle.posY = savedY;
        }
    }

    /**
     * 0 while choosing how to pay on the unlock screen, 1 while the unlock animation plays.
     */
    public static int menuPhase;
    /**
     * Button id chosen on the unlock screen: 2 closes, 6 pays from stat 2, and 12 pays from stat
     * 3.
     */
    public static int menuSelection;
    /**
     * Row of unlockCosts for the next unlock.
     */
    public static int menuRowCount;
    /**
     * True until the animation reaches step 5 and event 51 plays once.
     */
    private static boolean chaseActive;

    /**
     * Picks the price row from the number of false carry flags minus 2, clamped at 0. Example: 5
     * false flags give row 3, while 1 gives 0. The selection starts on button 6, and the list
     * offers buttons 6 and 12.
     */
    public static void openUnlockMenu() {
        menuPhase = 0;
        menuSelection = -1;
        int free = 0;
        for (int index = 0; index < GameScreen.carryFlags.length; index++) {
            if (!GameScreen.carryFlags[index]) {
                free++;
            }
        }
        // The subtraction makes the first two false flags share row 0.
        int row = free - 2;
        if (row < 0) {
            row = 0;
        }
        menuRowCount = row;
        menuSelection = 6;
        // setList is given the two payment buttons, in the order 6 then 12.
        GameScreen.setList(0, new int[]{6, 12}, 2, 1);
    }

    /**
     * Key 19 selects the close button, cursor moves select a listed button, and keys 18, 11, 5 or
     * 19 run the selection. Returns whether a selection exists, which is always true after
     * openUnlockMenu.
     */
    public static boolean updateUnlockMenu() {
        int key;
        // Key 19 both selects close here and triggers it below on the same frame.
        if ((key = BaseCanvas.getLastKey()) == 19) {
            menuSelection = 2;
        }
        // The selection changes only when the cursor moves.
        if (GameScreen.moveListCursor()) {
            menuSelection = GameScreen.commandIds[GameScreen.commandIndex];
        }
        boolean active = menuSelection != -1;
        // Key 19 also counts as activation, so it closes the menu at once.
        if (key == 18 || key == 11 || key == 5 || key == 19) {
            if (menuSelection != -1) {
                switch (menuSelection) {
                    case 2:
                        GameScreen.scheduleEvent(65);
                        GameScreen.closeUnlockMenu();
                        GameScreen.setGameState(0);
                        break;
                    case 6:
                        chooseOption(2);
                        break;
                    case 12:
                        chooseOption(1);
                        break;
                }
            }
        }
        return active;
    }

    /**
     * Pays unlock option 1 from stat 3 or option 2 from stat 2, both from the current row; a price
     * of 0 or less is free. On success the seat is freed and the unlock animation starts there; on
     * failure ensureMinimum opens a top-up and sound 74 plays.
     */
    private static void chooseOption(int option) {
        boolean ok = false;
        int sound = 83;
        int cost;
        // A free price skips both debits.
        if ((cost = unlockCosts[menuRowCount][option]) <= 0) {
            ok = true;
        } else if (option == 1) {
            if (!(ok = canAfford(3, -cost))) {
                ensureMinimum(2, 3, cost);
            } else {
                sound = 67;
            }
        } else if (option == 2) {
            if (!(ok = canAfford(2, -cost))) {
                ensureMinimum(2, 2, cost);
            } else {
                sound = 67;
            }
        }
        if (ok) {
            // The carry flag is cleared at once; clearCarry runs later, when the animation ends.
            GameScreen.carryFlags[GameScreen.selectedIndex2] = false;
            menuPhase = 1;
            activeParticle = new Sprite2(GameScreen.sprites[109], 0, 0);
            activeParticle.setFrameAndDir(0, 1);
            // The seat index is converted to tile coordinates and then to screen coordinates for
            // the animation.
            int x = GameScreen.tileToPixelX(GameScreen.selectedIndex2);
            int y = GameScreen.tileToPixelY(GameScreen.selectedIndex2);
            int screenX = GameScreen.tileToScreenX(x, y);
            int screenY = GameScreen.tileToScreenY(x, y);
            activeParticle.posX = screenX;
            activeParticle.posY = screenY;
            // The camera moves to a point 50 pixels right of and 185 pixels above the animation.
            GameScreen.setPosition(1200, screenX + 50, screenY - 185);
            chaseActive = true;
        } else {
            sound = 74;
        }
        if (sound >= 0) {
            GameScreen.scheduleEvent(sound);
        }
    }

    /**
     * Phase 0 handles the menu. Phase 1 keeps the game updating while the animation plays, then
     * clears the seat, refreshes sprites, returns to state 0 and reports column 0 of the price
     * row.
     */
    public static void updateUnlock() {
        if (menuPhase == 0) {
            updateUnlockMenu();
        } else if (menuPhase == 1) {
            // The game keeps updating in phase 1, so the world does not pause during the
            // animation.
            GameScreen.update();
            if (activeParticle != null) {
                activeParticle.advance(BaseCanvas.frameTime);
                if (chaseActive) {
                    // Event 51 plays once, when the animation reaches step 5.
                    if (activeParticle.getStep() >= 5) {
                        GameScreen.scheduleEvent(51);
                        chaseActive = false;
                    }
                }
                // Once finished, the animation is dropped before cleanup so drawActiveParticle
                // stops drawing it.
                if (activeParticle.isFinished()) {
                    activeParticle = null;
                    GameScreen.clearCarry(GameScreen.selectedIndex2);
                    updateSprites();
                    GameScreen.needsRedraw = true;
                    GameScreen.setGameState(0);
                    // The report reads the same price row the purchase used, since menuRowCount
                    // does not change here.
                    GameScreen.trackEvent(2, unlockCosts[menuRowCount][0]);
                    GameScreen.selectedIndex2 = -1;
                }
            }
        }
    }

    /**
     * Phase 0 draws screen 40 with prices in text cells 8 (stat 2) and 14 (stat 3); a price of 0
     * or less leaves its text null. Phase 1 draws the unlock animation.
     */
    public static void drawUnlockMenu() {
        if (menuPhase == 0) {
            for (int index = 0; index < 17; index++) {
                short[] cell;
                short status;
                if ((status = (cell = GameScreen.cells[40][index])[0]) != 3) {
                    if (status == 2) {
                        GameScreen.paintSprite(BaseCanvas.graphics, 40, index, false, 0, 0);
                    } else {
                        if (status == 1) {
                            boolean selected = menuSelection == index;
                            GameScreen.paintSpriteState(BaseCanvas.graphics, 40, index, selected, false, 0, 0);
                        }
                    }
                } else {
                    String text = null;
                    // Cell 8 shows column 2 and cell 14 shows column 1, matching buttons 6 and 12.
                    if (index == 8) {
                        int value;
                        if ((value = unlockCosts[menuRowCount][2]) > 0) {
                            text = GameScreen.formatNumber(value);
                        }
                    } else if (index == 14) {
                        int value;
                        if ((value = unlockCosts[menuRowCount][1]) > 0) {
                            text = GameScreen.formatNumber(value);
                        }
                    }
                    GameScreen.drawTextOutlined(BaseCanvas.graphics, text, 40, index, 0, 0);
                }
            }
        } else if (menuPhase == 1) {
            GameScreen.drawUnlockAnimation();
        }
    }

    /**
     * Draws a marker over a seat whose carry flag is true; indexes outside carryFlags are ignored.
     */
    public static void drawCarryMarker(int seatIndex) {
        if (seatIndex >= 0) {
            if (seatIndex < GameScreen.carryFlags.length) {
                if (GameScreen.carryFlags[seatIndex]) {
                    int x = GameScreen.tileToPixelX(seatIndex);
                    int y = GameScreen.tileToPixelY(seatIndex);
                    // setAnchor stores the screen position, and anchorX and anchorY are read back
                    // right after it.
                    GameScreen.setAnchor(GameScreen.tileToScreenX(x, y), GameScreen.tileToScreenY(x, y));
                    int dx = GameScreen.anchorX - GameScreen.offsetX;
                    int dy = GameScreen.anchorY - GameScreen.offsetY;
                    GameScreen.sprites[14].drawFrame(BaseCanvas.graphics, 30, dx + 14, dy - 7, 0);
                }
            }
        }
    }

    /**
     * Total of all frame delays of one animation of sprite 145, in the sprite's delay units.
     */
    public static int getAnimationLength(int unusedId, int anim) {
        int sum = 0;
        int count = GameScreen.sprites[145].getFrameCount(anim);
        for (int step = 0; step < count; step++) {
            sum += GameScreen.sprites[145].getFrameDelay(anim, step);
        }
        return sum;
    }

    /**
     * Walks back from the last frame, taking each delay from total, and returns the first frame
     * where total reaches 0 or below, so total acts as time left. Example: delays 2, 3 and 4 with
     * a total of 5 give 1, then -2 at frame 1, so 1; a total of 0 gives the last frame, and totals
     * above the sum also give the last frame.
     */
    public static int frameAtTime(int total, int unusedId, int anim) {
        int count;
        for (int step = (count = GameScreen.sprites[145].getFrameCount(anim)) - 1; step >= 0; step--) {
            // The subtraction changes total, so each step sees what is left after the later
            // frames.
            if ((total -= GameScreen.sprites[145].getFrameDelay(anim, step)) <= 0) {
                return step;
            }
        }
        return count - 1;
    }

    /**
     * True while snow is falling.
     */
    private static boolean snowing;
    /**
     * Up to 60 flakes: {active, kind, x, y, x speed, y speed, y where it stops}; the kind is also
     * the frame drawn.
     */
    private static int[][] snowFlakes;
    /**
     * Before snow, the time toward the next chance; during snow, the time since it started.
     */
    private static int snowTimer;
    private static int snowSpawnTimer;

    /**
     * Tries to start snow: after more than 54,000 ms without snow, a 30 percent roll starts it,
     * and either way the wait starts over. Running snow is handled by updateSnow.
     */
    public static void updateWeather() {
        if (!snowing) {
            // The timer reset at the next line happens whether or not the roll succeeds.
            if (snowTimer > 54000) {
                snowTimer = 0;
                // Starting snow creates an empty flake table; flakes appear in updateSnow.
                if (BaseCanvas.randomRange(0, 100) < 30) {
                    snowTimer = 0;
                    snowSpawnTimer = 0;
                    snowing = true;
                    snowFlakes = new int[60][];
                    GameScreen.log("Weather Snow=======================");
                    return;
                }
            } else {
                snowTimer += BaseCanvas.frameTime;
            }
        }
    }

    /**
     * Ends snow and frees the flakes, so the next chance starts from zero.
     */
    public static void stopSnow() {
        snowSpawnTimer = 0;
        snowing = false;
        snowFlakes = null;
        snowTimer = 0;
        GameScreen.log("End Snow=======================");
    }

    /**
     * For the first 35,000 ms it keeps spawning flakes; after that it only moves the ones left and
     * calls stopSnow when none are active.
     */
    public static void updateSnow() {
        if (!snowing) {
            return;
        }
        // The timer counts snow time since it started, because updateWeather reset it to 0 when
        // the snow began.
        int timeUp = (snowTimer += BaseCanvas.frameTime) > 35000 ? 1 : 0;
        int active = 0;
        for (int i = 0; i < snowFlakes.length; i++) {
            if (snowFlakes[i] != null && snowFlakes[i][0] == 1) {
                int x = snowFlakes[i][2];
                int y;
                // A flake is removed below its stop line or more than 15 pixels past the right
                // edge.
                if ((y = snowFlakes[i][3]) > snowFlakes[i][6] || x > BaseCanvas.getWidth() + 15) {
                    snowFlakes[i][0] = 0;
                } else {
                    // A small random x jitter is added to each move.
                    int dx = snowFlakes[i][4] + BaseCanvas.randomRange(0, 3);
                    int dy = snowFlakes[i][5];
                    // The same fixed 20 ms step as the confetti. Example: an x speed of 100 moves
                    // 2 pixels.
                    snowFlakes[i][2] += dx * 20 / 1000;
                    snowFlakes[i][3] += dy * 20 / 1000;
                    active++;
                }
            }
        }
        // No new flakes after the time is up; the snow ends once the last flake is gone.
        if (timeUp == 0) {
            if (snowSpawnTimer > 80) {
                // Every 80 ms a small batch from randomRange(1, 4) is added, up to 60 active
                // flakes.
                int spawnCount = BaseCanvas.randomRange(1, 4);
                while (spawnCount-- > 0 && active < 60) {
                    int freeIndex = -1;
                    // As with the confetti, the highest free record is reused.
                    for (int j = 0; j < snowFlakes.length; j++) {
                        if (snowFlakes[j] == null || snowFlakes[j][0] == 0) {
                            freeIndex = j;
                        }
                    }
                    int spawned;
                    if (freeIndex >= 0) {
                        int[] flake;
                        if ((flake = snowFlakes[freeIndex]) == null) {
                            flake = new int[7];
                        }
                        int kind = 1;
                        int dxBase = 0;
                        int dyBase = 0;
                        int roll;
                        // A roll below 25 gives kind 0, which slows vertically; below 55 gives
                        // kind 2, which speeds up vertically and falls to the bottom; the rest are
                        // kind 1.
                        if ((roll = BaseCanvas.randomRange(0, 100)) < 25) {
                            kind = 0;
                            dxBase = 1;
                        } else if (roll < 55) {
                            kind = 2;
                            dyBase = 1;
                        }
                        // Angles from randomRange(40, 80) are turned into a 256-step circle the
                        // same way as for the confetti.
                        int angle = BaseCanvas.randomRange(40, 80);
                        int velX = 180 * BaseCanvas.sin((angle << 8) / 360) >> 8;
                        int phase = (angle << 8) / 360;
                        int velY = 180 * BaseCanvas.sin(BaseCanvas.fullCircle - phase) >> 8;
                        int bottom;
                        // Only kind 2 falls to the bottom; the others stop somewhere in the lowest
                        // quarter. Example: height 320 gives a stop line from 240 to 320.
                        int startY = bottom = BaseCanvas.getHeight();
                        if (dyBase != 0) {
                            velY += BaseCanvas.randomRange(0, 10);
                        }
                        if (dxBase != 0) {
                            velY -= BaseCanvas.randomRange(0, 10);
                        }
                        // Flakes that do not fall to the bottom get a random stop line.
                        if (dyBase == 0) {
                            startY = BaseCanvas.randomRange(bottom - (bottom >> 2), bottom);
                        }
                        // Flakes start 50 pixels left of a random x, at y -5.
                        int startX = BaseCanvas.randomRange(0, BaseCanvas.getWidth()) - 50;
                        flake[0] = 1;
                        flake[1] = kind;
                        flake[2] = startX;
                        flake[3] = -5;
                        flake[4] = velX;
                        flake[5] = velY;
                        flake[6] = startY;
                        snowFlakes[freeIndex] = flake;
                        spawned = 1;
                    } else {
                        spawned = 0;
                    }
                    if (spawned != 0) {
                        active++;
                        snowSpawnTimer = 0;
                    }
                }
            } else {
                snowSpawnTimer += BaseCanvas.frameTime;
            }
        } else if (active <= 0) {
            stopSnow();
        }
    }

    /**
     * Draws each active flake from sprite 138, using its kind as the frame.
     */
    public static void drawSnow() {
        if (!snowing) {
            return;
        }
        if (snowFlakes != null) {
            for (int i = 0; i < snowFlakes.length; i++) {
                if (snowFlakes[i] != null && snowFlakes[i][0] == 1) {
                    // The kind doubles as the frame index of sprite 138.
                    GameScreen.sprites[138].drawFrame(BaseCanvas.graphics, snowFlakes[i][1], snowFlakes[i][2], snowFlakes[i][3], 0);
                }
            }
        }
    }

    /**
     * Time toward the next random event.
     */
    private static int weatherTimer;

    /**
     * Every 24,000 ms, with a 50 percent roll, the first ready group 6 candidate that starts an
     * event ends the search; if none does, a new sprite is created to begin one. The timer resets
     * after each try.
     */
    public static void updateRandomEvent() {
        if (weatherTimer < 24000) {
            weatherTimer += BaseCanvas.frameTime;
            return;
        }
        // A failed roll waits another full 24,000 ms.
        if (BaseCanvas.randomRange(0, 100) >= 50) {
            weatherTimer = 0;
            return;
        }
        boolean busy = false;
        Sprite3 sprite;
        // triggerEvent is called only for candidates that report ready.
        for (sprite = Sprite3.firstInGroup(6); sprite != null; sprite = sprite.nextSprite) {
            if (sprite.isEventCandidate()) {
                boolean triggered = false;
                if (sprite.isReady()) {
                    triggered = sprite.triggerEvent();
                }
                if (triggered) {
                    busy = true;
                    break;
                }
            }
        }
        // If no existing sprite took the event, a new one is created for it.
        if (!busy) {
            sprite = Sprite3.newSprite(true);
            sprite.beginEvent();
        }
        // Reset after both outcomes, so there is at most one try per period.
        weatherTimer = 0;
    }

    public static void updateExtras() {}

    /**
     * Each neighbor row has four absolute times, with 0 meaning none; every time that has passed
     * is cleared and counted, and any change triggers one sync.
     */
    public static void updateNeighborTimers() {
        long now = GameScreen.getCurrentTimeWithOffset();
        int changed = 0;
        for (int i = 0; GameScreen.neighborStats != null && i < GameScreen.neighborStats.length; i++) {
            for (int slot = 0; slot < 4; slot++) {
                // Times are compared against the offset clock, the same one used to set them.
                if (GameScreen.neighborStats[i][slot] != 0L && now >= GameScreen.neighborStats[i][slot]) {
                    if (slot == 3) {
                        // Slot 3 counts a visit only when the sprite for buildingRows[22][0]
                        // exists; otherwise it is just cleared without counting as a change.
                        if (Sprite3.findInGroup(GameScreen.buildingRows[22][0], 2) == null) {
                            GameScreen.neighborStats[i][slot] = 0L;
                            continue;
                        }
                        GameScreen.visitCount = ++GameScreen.visitCounter;
                        if (GameScreen.isFirstVillage()) {
                            GameScreen.homeVisitCount = GameScreen.visitCount;
                        }
                    }
                    changed++;
                    GameScreen.neighborStats[i][slot] = 0L;
                }
            }
        }
        // One markDirty call covers every timer cleared in this pass.
        if (changed > 0) {
            GameScreen.markDirty(16);
        }
    }

    /**
     * Status codes above 4 refer to neighbor kind - 5 in labels2 and neighborStats. If the data is
     * at least 24 hours old, it is stamped now, the neighbor's column 1 timer is set 2 to 19 hours
     * ahead, the data is saved with sync, and message 3159 opens with text kind + 3280 as its
     * argument. Example: kind 5 uses labels2[0] and text 3285.
     */
    public static long[] fetchTimerData(int type, long[] cached) {
        int kind = GameScreen.getStatusCode(type);
        // Parsing happens only for neighbor kinds; for other kinds the caller must pass a non-null
        // cached array.
        if (cached == null && kind > 4) {
            cached = parseTimerData(GameScreen.labels2[kind - 4 - 1]);
        }
        long last = cached[1];
        // Only neighbor kinds can trigger the daily refresh.
        if (GameScreen.getCurrentTimeWithOffset() - last >= 86400000L && kind > 4) {
            cached[1] = GameScreen.getCurrentTimeWithOffset();
            long lastNow = cached[1];
            int randomHours = BaseCanvas.randomRange(2, 19);
            // The new next time is an absolute value on the offset clock.
            GameScreen.neighborStats[kind - 4 - 1][1] = lastNow + randomHours * 60 * 60 * 1000;
            saveTimerData(cached, type, true);
            // pendingText fills {%0} of the message about to open.
            pendingText = GameScreen.getText(kind + 3285 - 4 - 1);
            openDialog(0, 3159, null, true);
        }
        return cached;
    }

    /**
     * The same 24-hour test as fetchTimerData with no side effects; codes of 4 or less always give
     * false.
     */
    public static boolean isTimerExpired(int type) {
        int kind = GameScreen.getStatusCode(type);
        boolean expired = false;
        if (kind > 4) {
            long last = parseTimerData(GameScreen.labels2[kind - 4 - 1])[1];
            if (GameScreen.getCurrentTimeWithOffset() - last >= 86400000L) {
                expired = true;
            }
        }
        return expired;
    }

    public static boolean isFeatureOff() {
        return false;
    }

    /**
     * Writes four timers as "a,b,c,d," with a trailing comma, which parseTimerData needs. Example:
     * {0, 1700, 0, 0} becomes "0,1700,0,0,". Code 4 goes to currentInfoText, codes above 4 to
     * labels2[kind - 5], code 1 to the labels store under accountId; other codes store nothing.
     */
    public static void saveTimerData(long[] timers, int type, boolean needSync) {
        int kind;
        String key = GameScreen.accountId;
        String info = "";
        for (int i = 0; i <= 3; i++) {
            // Every value, the last one included, ends with a comma.
            info = info + timers[i] + ",";
        }
        // Sync marks apply only to the code 4 and neighbor branches; code 1 hands needSync on to
        // saveFriendsTimer.
        if ((kind = GameScreen.getStatusCode(type)) == 4) {
            GameScreen.currentInfoText = info;
            if (needSync) {
                GameScreen.markDirty(16);
            }
        } else if (kind > 4) {
            GameScreen.labels2[kind - 4 - 1] = info;
            if (needSync) {
                GameScreen.markDirty(16);
            }
        } else if (kind == 1) {
            saveFriendsTimer(key, info, needSync);
            GameScreen.log("==========    Seshat_PutData going to save    =============" + info);
        }
    }

    /**
     * Reads four comma-terminated longs; a null string gives four zeros. Example: "5,10,0,0,"
     * gives {5, 10, 0, 0}. A value without its comma, or one that is not a number, throws.
     */
    public static long[] parseTimerData(String serialized) {
        long[] timers = new long[4];
        int start = -1;
        for (int i = 0; serialized != null && i <= 3; i++) {
            int from = start + 1;
            // Each search starts right after the previous comma.
            start = serialized.indexOf(",", from);
            timers[i] = Long.parseLong(serialized.substring(from, start));
        }
        return timers;
    }

    /**
     * labels alternates key and value; returns the index of the value for the first matching key,
     * or -1. Example: [k1, v1, k2, v2] with k2 gives 3.
     */
    public static int indexOfString(String target) {
        if (target != null && GameScreen.labels != null) {
            if (GameScreen.labels.length > 1) {
                // Only even positions are compared, so values are never taken for keys.
                for (int i = 0; i < GameScreen.labels.length; i += 2) {
                    if (GameScreen.labels[i] != null && GameScreen.labels[i].equals(target)) {
                        return i + 1;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Replaces the value stored under key, or adds a new pair at the front of labels. With
     * needSync it builds the "key|value|" string of all pairs and logs it.
     */
    private static void saveFriendsTimer(String key, String data, boolean needSync) {
        int idx;
        GameScreen.log("==========    Social_Save_Friends_Timer    =============");
        // An existing key is updated in place, so the array keeps its length.
        if ((idx = indexOfString(key)) != -1) {
            GameScreen.log("==========    Found index    =============" + idx);
            GameScreen.labels[idx] = data;
        } else {
            GameScreen.log("==========    not find index    =============");
            int size;
            if (GameScreen.labels == null) {
                size = 2;
            } else {
                size = GameScreen.labels.length + 2;
            }
            String[] newlabels = new String[size];
            // New pairs go at the front, ahead of the copied old pairs.
            newlabels[0] = key;
            newlabels[1] = data;
            if (GameScreen.labels != null) {
                System.arraycopy(GameScreen.labels, 0, newlabels, 2, GameScreen.labels.length);
            }
            GameScreen.labels = newlabels;
        }
        // Building the string needs labels to hold whole pairs, since it reads i + 1 for every
        // even i.
        if (needSync) {
            String out = "";
            for (int i = 0; i < GameScreen.labels.length; i += 2) {
                out = out + GameScreen.labels[i];
                out = out + "|";
                out = out + GameScreen.labels[i + 1];
                out += "|";
            }

            GameScreen.log("==========    Seshat_PutData going to save    =============" + out);
        }
    }

    public static int getExtraCount() {
        return 0;
    }

    public static int getExtraIndex() {
        return -1;
    }

    public static boolean hasExtra() {
        return false;
    }

    /**
     * Rejects a record that fails isValidRecord, leaving the current state as is. Otherwise it
     * reads counterA from offset 12, counterB after it, skips 4 bytes, then reads slotTable and
     * slotStartTimes. Reads go into the existing arrays, so initCounters and initSlots must have
     * run.
     */
    public static boolean loadState(byte[] data) {
        boolean valid;
        if (!(valid = GameScreen.isValidRecord(data))) {
            return false;
        }
        GameScreen.readVersion(data);
        BaseCanvas.writeAt(data, 8);
        // Each read returns the offset after its data, which chains the sections.
        int offset1 = GameScreen.readInts(counterA, 1, data, 12);
        int offset2 = GameScreen.readInts(counterB, 1, data, offset1);
        BaseCanvas.writeAt(data, offset2);
        // Four bytes are skipped between the counters and the slot table.
        offset2 += 4;
        // The slot table is read as two ints per slot.
        int offset3 = GameScreen.readIntTable(slotTable, 2, data, offset2);
        GameScreen.readLongs(slotStartTimes, 1, data, offset3);
        return true;
    }

    /**
     * When the displayed value of stat is below need, the shortfall is computed and handled. Stat
     * 2 or 3 buys it directly in the tutorial, or opens message 249 or 248; stat 5 opens message
     * 3346 with the given dialog type. Other stats do nothing.
     */
    public static void ensureMinimum(int mode, int stat, int need) {
        if (getStat(stat) >= need) {
            return;
        }
        // Example: need 99 with 40 shown gives a shortfall of 59, passed as the only dialog
        // argument.
        int delta = need - getStat(stat);
        int[] args = new int[]{delta};
        // The check reads the displayed value, while canAfford tests the authoritative one, so a
        // counting animation can change the result.
        if (stat == 2) {
            if (GameScreen.tutorialFlag) {
                GameScreen.buyItem(false, false, delta);
                return;
            }
            openDialog(0, 249, args, true);
            return;
        }
        if (stat == 3) {
            if (GameScreen.tutorialFlag) {
                GameScreen.buyItem(true, false, delta);
                return;
            }
            openDialog(0, 248, args, true);
            return;
        }
        if (stat == 5) {
            openDialog(mode, 3346, args, true);
        }
    }
}
