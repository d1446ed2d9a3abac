import javax.microedition.lcdui.Image;

public final class GameScreen {
  // Growable object list used by the instance helpers
  public Object[] itemArray;
  public int itemCount;

  // Element bounds and saved clip used by drawUpgradeIcon
  public static int[] clipRect = new int[4];
  public static int[] clipSaved = new int[4];

  public static int fillColor = 1998696835;
  public static boolean isPaused = false;
  public static boolean isMenuPending = false;
  public static boolean showSoftKeys = false;

  // Dirty rectangles merged by mergeAndDrawRects
  public static int rectCount;
  public static int[] rectLeft;
  public static int[] rectTop;
  public static int[] rectRight;
  public static int[] rectBottom;
  public static boolean[] rectValid;

  // Buildings near an object, free map cells and production slots
  public static GameScreen visibleList;
  public static int[] freeCells;
  public static int freeCellCount;
  public static int[][] slotState;
  public static long[] slotTime;
  public static int[] itemCounts;
  public static int[] itemOverrides;
  public static int readyCount;
  public static int pendingCount;
  public static int selectedSlot;

  // Slot menu state
  public static boolean isCompactLayout = true;
  public static boolean isPurchasing;
  public static boolean isSubMenu;
  public static int currentLayout;
  public static int pendingAction;

  // Player stats
  public static int[] currentStats;
  public static int[] maxStats;

  // Level table and progress
  public static int[][] levelTable;
  public static int levelThreshold;
  public static int levelTimer;

  // Unlock screen state
  public static int softkeyChoice;
  public static int[] queuedTypes;
  public static int[] queuedIds;
  public static int queuedCount;
  public static Sprite[] sprites;
  public static int[][] particles;
  public static int particleTimer;

  // Floating value labels
  public static GameScreen pendingFx;
  public static boolean hasFxPending;

  // Object detail screen
  public static VillageObject currentObject;
  public static int currentObjectId;
  public static int selectedMenuItem;
  public static int[] savedOffsets;

  // Dialog state
  public static boolean useAltLabels = false;
  public static int choiceIndex;
  public static int lastMode;
  public static int mode;
  public static int modeParam;
  public static int modeAction;
  public static int textIdA;
  public static int textIdB;
  public static String extraText;
  public static int[] modeArgs;
  public static boolean isModeActive;
  public static boolean isModeDismissed;
  public static boolean isModeFlag;

  // Saved dialog state
  public static int savedMode;
  public static int savedAction;
  public static int[] savedArgs;
  public static boolean hasSavedMode;
  public static boolean savedDismissed;

  // Queued popups
  public static GameScreen messageQueue;
  public static int messageDelay;
  public static int selectedStage;

  // Popup sub-mode state
  public static int subMode;
  public static int[] subArgs;
  public static boolean subDone;
  public static boolean subActive;
  public static boolean subSetup;

  // Temporary bounds for scaling
  public static int[] scaleRect = new int[4];

  // Cell purchase costs and the purchase animation
  public static int[][] rowCosts;
  public static Sprite activeSprite;
  public static int sceneId;
  public static int selectedRow;
  public static int rowOffset;
  public static boolean isSpriteIntro;

  // Weather
  public static int snowTimer;
  public static boolean isSnowing;
  public static int[][] snowflakes;
  public static int snowCounter;

  // Timers
  public static long startTime;
  public static long pauseTime;

  /**
   * Initialize the item list with the specified capacity.
   * @param capacity  initial number of slots
   */
  private void allocList(int capacity) {
    itemArray = new Object[capacity];
    itemCount = 0;
  }

  /**
   * Reset the item count to zero.
   */
  private void clearCount() {
    itemCount = 0;
  }

  /**
   * Expand the backing array by the given number of slots.
   * @param extra  additional capacity to add
   */
  private void growList(int extra) {
    if (itemArray == null) {
      allocList(extra);
      return;
    }
    Object[] grown = new Object[itemArray.length + extra];
    // Only the first itemCount entries are copied; the new capacity is the old length plus extra.
    for (int i = 0; i < itemCount; i++) {
      grown[i] = itemArray[i];
    }
    itemArray = grown;
  }

  /**
   * Append an item to the end of the list, expanding if needed.
   * @param item   the item to add
   * @param extra  growth amount used if expansion is required
   */
  private void addItem(Object item, int extra) {
    if (itemArray == null) {
      allocList(extra);
    } else if (itemCount >= itemArray.length) {
      growList(extra);
    }
    itemArray[itemCount++] = item;
  }

  /**
   * Store an item at a specific index if it falls within the current count.
   * @param item   the item to store
   * @param index  zero-based position
   */
  private void setItemAt(Object item, int index) {
    // Writes only inside the current count and never appends; out-of-range indices are ignored.
    if (itemCount > index) {
      itemArray[index] = item;
    }
  }

  /**
   * Find the first empty slot and return its index or -1.
   * @return index of a free slot, or -1 if none
   */
  private int findFreeSlot() {
    for (int i = 0; i < itemCount; i++) {
      // Null entries mark reusable slots, for example expired floating labels.
      if (itemArray[i] == null) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Remove the item at the given index by shifting subsequent entries down.
   * @param index  zero-based position to remove
   */
  private void removeItemAt(int index) {
    for (int i = index; i < itemCount - 1; i++) {
      itemArray[i] = itemArray[i + 1];
    }
    itemCount--;
  }

  /**
   * Release the internal array and reset counts.
   */
  private void releaseList() {
    itemArray = null;
    itemCount = 0;
  }

  /**
   * Get the current capacity of the backing array.
   * @return total number of allocated slots
   */
  private int getCapacity() {
    // Throws once releaseList has dropped the array.
    return itemArray.length;
  }

  /**
   * Retrieve the item at a specific index.
   * @param index  zero-based position
   * @return the stored object
   */
  private Object getItemAt(int index) {
    return itemArray[index];
  }

  /**
   * Fill every element of an integer array with the supplied value.
   * @param values  target array
   * @param value   value to assign
   */
  public static void fillArray(int[] values, int value) {
    if (values == null) {
      return;
    }
    for (int i = 0; i < values.length; i++) {
      values[i] = value;
    }
  }

  /**
   * Fill every element of a boolean array with the specified logic flag.
   * @param flags  target flag array
   * @param value  flag state to write
   */
  public static void fillBooleans(boolean[] flags, boolean value) {
    if (flags == null) {
      return;
    }
    for (int i = 0; i < flags.length; i++) {
      flags[i] = value;
    }
  }

  /**
   * Grow an existing integer array by the specified amount, copying old values.
   * @param arr    source array, may be null
   * @param extra  number of additional slots
   * @return a newly allocated array containing the previous contents or arr if extra is not positive
   */
  public static int[] growIntArray(int[] arr, int extra) {
    // Returns the same array when extra is zero or negative, so a null array stays null.
    if (extra <= 0) {
      return arr;
    }
    if (arr == null) {
      final int[] created = new int[extra];
      return created;
    }
    final int[] src = arr;
    final int[] grown = new int[arr.length + extra];
    for (int i = 0; i < src.length; i++) {
      grown[i] = src[i];
    }
    return grown;
  }

  /**
   * Locate the row index whose element at the given column equals the value.
   * @param rows  table of rows to search
   * @param col   column index within each row
   * @param value target value
   * @return matching row index or -1 when absent
   */
  public static int findRowIndex(final int[][] rows, final int col, final int value) {
    return findRowIndexFrom(rows, 0, rows.length - 1, col, value);
  }

  /**
   * Same as {@link #findRowIndex} but only scans a sub-range of rows.
   * @param rows      backing table
   * @param from      first inclusive index to check
   * @param to        last inclusive index to check
   * @param col       column to inspect
   * @param value     desired value
   * @return matching row index or -1
   */
  private static int findRowIndexFrom(final int[][] rows, final int from, final int to,
                                      final int col, final int value) {
    if (rows == null) {
      return -1;
    }
    for (int row = from; row <= to; row++) {
      // Null rows are skipped, and col must be valid for every non-null row in the range.
      if (rows[row] != null && rows[row][col] == value) {
        return row;
      }
    }
    return -1;
  }

  /**
   * Identity helper.
   * @param v  input value
   * @return same value as the input
   */
  public static int sameValue(final int v) {
    return sameValueImpl(v);
  }

  /**
   * Identity helper.
   * @param v  input value
   * @return same value as the input
   */
  private static int sameValueImpl(final int v) {
    final int copy = v;
    return v;
  }

  /**
   * Identity helper.
   * @param v  input value
   * @return same value as the input
   */
  public static int sameValueAlt(final int v) {
    return sameValueAltImpl(v);
  }

  /**
   * Identity helper.
   * @param v  input value
   * @return same value as the input
   */
  private static int sameValueAltImpl(final int v) {
    final int copy = v;
    return v;
  }

  /**
   * Refresh the soft-key labels based on the current world state.
   * @param param  selects which soft-key set to load
   */
  public static void updateSoftkeys(final int param) {
    if (param == 0) {
      return;
    }
    if (param == 1) {
      final int keyCode = Platform.getLastKey();
      // The soft-key set is chosen by priority: test mode or unlock 19 first, then ownership of 3
      // or 10, then 4 or 12, then the last key code.
      if (IceAgeCanvas.testMode || Platform.getLastKey() == 19) {
        showSoftKeys = SoftKeys.choose(26);
      } else if (Platform.isKeyDown(3) || Platform.isKeyDown(10)) {
        showSoftKeys = SoftKeys.choose(23);
      } else if (Platform.isKeyDown(4) || Platform.isKeyDown(12)) {
        showSoftKeys = SoftKeys.choose(24);
      } else if (keyCode == 5 || keyCode == 11) {
        showSoftKeys = SoftKeys.choose(25);
      }
      return;
    }
    if (param == 2) {
	  final Image image;
	  final Image image1;
	  // If the images fail to load, the failure is ignored and painting continues with whatever
	  // images SoftKeys already holds.
	  try {
	    image = Image.createImage("/softkey_middle.png");
	    image1 = Image.createImage("/softkey_back.png");
	    SoftKeys.setImages(image1, image);
	  } catch (Exception ioexception) {
	  }
      SoftKeys.paint(Platform.graphics);
      showSoftKeys = SoftKeys.choose(0);
      if (showSoftKeys) {
        GameController.restoreScreen();
        GameController2.checkMenuToggle();
      }
      return;
    }
    if (param == 3) {
      isMenuPending = false;
    }
  }

  /**
   * Reset menu interaction state (clears softkeys and selections).
   */
  public static void resetMenuState() {
    if (isMenuPending || !SoftKeys.isAvailable()) {
      if (isMenuPending && SoftKeys.isActive()) {
          SoftKeys.hide();
      }
    } else {
        int index = defaultIndex();
        if (index < 0) index = 0;
        SoftKeys.show(IceAgeCanvas.getText(252), index);
    }
      showSoftKeys = false;
      GameController2.resetSelectionAll();
      GameController2.releaseKey(45);
  }

  private static int defaultIndex() {
    return 0;
  }
  
  /**
   * Allocate storage for the six rectangle temp arrays used in painting code.
   */
  public static void allocRects() {
    rectLeft = new int[6];
    rectTop = new int[6];
    rectRight = new int[6];
    rectBottom = new int[6];
    rectValid = new boolean[6];
    rectCount = 0;
  }

  /**
   * Reset the rectangle counter without touching the allocated arrays.
   */
  public static void clearRects() {
    rectCount = 0;
  }

  /**
   * Release all rectangle temp arrays and reset the counter.
   */
  public static void freeRects() {
    rectLeft = null;
    rectTop = null;
    rectRight = null;
    rectBottom = null;
    rectValid = null;
    rectCount = 0;
  }

  /**
   * Add a bounding box derived from the object's current frame.
   * @param obj  object on screen
   */
  public static void addRectFromObject(VillageObject obj) {
    final Drawable sprite;
    final int frame;
    // A drawId of -1 means the object draws nothing, so no box is added.
    if ((sprite = obj.getAnim()) != null && (frame = obj.frameIndex) != -1) {
      addRectForFrame(sprite, frame, obj.posX, obj.posY);
    }
  }

  /**
   * Append a rectangle computed from a sprite frame and offset.
   * @param sprite  source sprite
   * @param frame   frame index inside the sprite
   * @param x       screen x position
   * @param y       screen y position
   */
  private static void addRectForFrame(Drawable sprite, int frame, int x, int y) {
    if (sprite == null || frame < 0) {
      return;
    }
    final int left = sprite.borderLeft(frame) + x;
    final int top = sprite.borderTop(frame) + y;
    addRect(left, top, sprite.borderRight(frame) + left, sprite.borderBottom(frame) + top);
  }

  /**
   * Insert a bounding box; at most six are kept.
   * @param left   left edge
   * @param top    top edge
   * @param right  right edge
   * @param bottom bottom edge
   */
  private static void addRect(int left, int top, int right, int bottom) {
    if (rectValid == null) {
      allocRects();
    }
    // At most six boxes are kept, and further boxes are dropped without notice.
    if (rectCount >= 6) {
      return;
    }
    rectLeft[rectCount] = left;
    rectTop[rectCount] = top;
    rectRight[rectCount] = right;
    rectBottom[rectCount] = bottom;
    rectValid[rectCount] = true;
    rectCount++;
  }

  /**
   * Merge overlapping regions and invalidate the resulting boxes on every layer.
   */
  public static void mergeAndDrawRects() {
    // Any exception while merging or invalidating ends the pass silently. rectCount is not reset
    // here; clearRects does that.
    try {
      for (int i = 0; i < rectCount; i++) {
        if (!rectValid[i]) {
          continue;
        }
        int left = rectLeft[i];
        int top = rectTop[i];
        int right = rectRight[i];
        int bottom = rectBottom[i];

        // The merged box grows as later rectangles are absorbed, so each later rectangle is tested
        // against the enlarged box. Rectangles before i are not revisited.
        for (int j = i + 1; j < rectCount; j++) {
          if (!rectValid[j]) {
            continue;
          }
          int nLeft2 = rectLeft[j];
          int nTop2 = rectTop[j];
          int nRight2 = rectRight[j];
          int nBottom2 = rectBottom[j];
          if (Platform.rectsIntersect(left, top, right, bottom, nLeft2, nTop2, nRight2, nBottom2)) {
            if (nLeft2 < left) {
              left = nLeft2;
            }
            if (nTop2 < top) {
              top = nTop2;
            }
            if (nRight2 > right) {
              right = nRight2;
            }
            if (nBottom2 > bottom) {
              bottom = nBottom2;
            }
            rectValid[j] = false;
          }
        }

        // Empty or inverted boxes are skipped. The width and height passed on are right - left and
        // bottom - top, so the edges are treated as exclusive.
        if (right > left && bottom > top) {
          for (int layer = 0; layer < Sprite.layerCount; layer++) {
            Sprite.invalidate(layer, left, top, right - left, bottom - top);
          }
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Convert milliseconds to a human readable HH:MM:SS string.
   * @param duration  milliseconds to format
   * @return formatted timestamp
   */
  public static String formatTime(long duration) {
    String text = "";
    // Hours do not wrap at 24. Example: 3,725,000 ms gives "01:02:05", and 360,000,000 ms gives
    // "100:00:00".
    final int hours = (int) (duration / 1000L / 60L / 60L);
    final int minutes = (int) (duration / 1000L / 60L % 60L);
    final int seconds = (int) (duration / 1000L % 60L);

    if (hours < 10) {
      text = text + "0" + hours + ":";
    } else {
      text = text + hours + ":";
    }

    if (minutes < 10) {
      text = text + "0" + minutes + ":";
    } else {
      text = text + minutes + ":";
    }

    if (seconds < 10) {
      text = text + "0" + seconds;
    } else {
      text = text + seconds;
    }

    return text;
  }

  /**
   * Reset the stock of producing objects in group 2.
   */
  private static void tickGroupTwo() {
    for (VillageObject p = ActorFactory.getActor(2); p != null; p = p.nextInCell) {
      if (p.isField() || p.isBuilding()) {
        p.resetStock();
      }
    }
  }

  /**
   * Recompute the bonuses that group 3 objects give their neighbours.
   */
  public static void updateGroupThree() {
    // Stock is reset on every producer first so bonuses are not added twice when recomputed.
    tickGroupTwo();
    for (VillageObject obj = ActorFactory.getActor(3); obj != null; obj = obj.nextInCell) {
      if (!obj.isBlocked() && obj.isClear()) {
        adjustNearby(obj, true);
      }
    }
  }

  /**
   * Recompute the bonus of one producing object from the group 3 objects around it.
   * @param owner object to update
   */
  public static void attachNearby(VillageObject owner) {
    if (owner == null || (!owner.isBuilding() && !owner.isField())) {
      return;
    }
    // Rebuilds this owner's bonus from zero. The bonus area extends 3 tiles on every side of each
    // source.
    owner.resetStock();
    for (VillageObject entry = ActorFactory.getActor(3); entry != null; entry = entry.nextInCell) {
      if (entry.isBlocked() || !entry.isClear()) {
        continue;
      }
      if (owner.intersectsRect(entry.tileX - 3, entry.tileY - 3, entry.widthTiles + 6, entry.heightTiles + 6)) {
        owner.addStock(entry.getBaseRate());
      }
    }
  }

  /**
   * Add or remove the source's bonus on all producing objects around it.
   * @param source         source object
   * @param add            true to add, false to subtract
   */
  public static void adjustNearby(VillageObject source, boolean add) {
    // Removal cancels an earlier addition only if the source's position, size and base rate are
    // unchanged in between.
    int delta = source.getBaseRate();
    if (!add) {
      delta = -delta;
    }
    // The area is widened by 3 tiles on each side. Example: a 2 x 2 source at (10,10) covers (7,7)
    // with size 8 x 8.
    final int x0 = source.tileX - 3;
    final int y0 = source.tileY - 3;
    final int w = source.widthTiles + 6;
    final int h = source.heightTiles + 6;
    for (VillageObject target = VillageObject.cellHeads[2]; target != null; target = target.nextInCell) {
      if ((target.isBuilding() || target.isField()) && target.intersectsRect(x0, y0, w, h)) {
        target.addStock(delta);
      }
    }
  }

  /**
   * Draw a label describing the stock count.
   * @param source source object to display
   */
  private static void drawItemLabel(VillageObject source) {
    if (source == null) {
      return;
    }
    final int value = source.getStock();
    source.refreshRenderPosition();
    final int x = source.labelPosition[0] + source.renderX;
    final int y = source.labelPosition[1] + source.renderY;
    final String fmt = GameController.replaceFirst(IceAgeCanvas.getText(3216), "{%0}", MapController.formatNumber(value));
    IceAgeCanvas.drawText(Platform.graphics, fmt, 7, 0, x, y);
  }

  /**
   * Allocate the list of nearby objects.
   */
  public static void initFxList() {
    visibleList = new GameScreen();
    visibleList.allocList(10);
  }

  /**
   * Release the list of nearby objects.
   */
  public static void freeFxList() {
    if (visibleList != null) {
      visibleList.releaseList();
      visibleList = null;
    }
  }

  /**
   * Populate the temporary list with producing objects near the specified object.
   * @param anchor object to query
   */
  public static void collectNearby(VillageObject anchor) {
    final int x0 = anchor.tileX - 3;
    final int y0 = anchor.tileY - 3;
    final int w = anchor.widthTiles + 6;
    final int h = anchor.heightTiles + 6;
    if (visibleList == null) {
      initFxList();
    }
    // The list is reused; the count is cleared but its capacity is kept. Producers flagged by
    // isSpecialB are left out.
    visibleList.clearCount();
    for (VillageObject obj = VillageObject.cellHeads[2]; obj != null; obj = obj.nextInCell) {
      if ((obj.isBuilding() || obj.isField()) && obj.intersectsRect(x0, y0, w, h)
          && !obj.isTemplate21()) {
        visibleList.addItem(obj, 10);
      }
    }
  }

  /**
   * Draw labels for the objects collected in {@code visibleList}.
   */
  public static void drawCollected() {
    // visibleList must have been created by collectNearby or initFxList first.
    final int count = visibleList.itemCount;
    for (int i = 0; i < count; i++) {
      final VillageObject obj;
      obj = (VillageObject) visibleList.getItemAt(i);
      drawItemLabel(obj);
    }
  }

  /**
   * Clear the list buffer used to track free cells.
   */
  private static void clearCells() {
    freeCellCount = 0;
    freeCells = null;
  }

  /**
   * Scan the map tiles and record all free cells suitable for spawning.
   */
  private static void buildFreeCells() {
    freeCells = new int[GameWorld.getMapWidth() * GameWorld.getMapHeight()];
    freeCellCount = 0;
    for (int row = 0; row < GameWorld.getMapHeight(); row++) {
      for (int col = 0; col < GameWorld.getMapWidth(); col++) {
        if (!GameWorld.hasPhysicsFlag(col, row, 79)) {
          // cell packed as x * 10000 + y
          freeCells[freeCellCount++] = col * 10000 + row;
        }
      }
    }
  }

  /**
   * Remove a free cell entry at the specified index.
   * @param index position in the buffer
   */
  private static void removeCell(int index) {
    // Swap-remove: the last entry fills the hole, so removal is constant time and the order of the
    // list is not kept. Order does not matter because picks are random.
    freeCells[index] = freeCells[freeCellCount - 1];
    freeCellCount--;
  }

  /**
   * Spawn all baseline items defined in {@code IceAgeCanvas.spawnTable}.
   */
  public static void spawnInitialItems() {
    buildFreeCells();
    for (int i = 0; i < 8; i++) {
      boolean ready = true;
      final int gate;
      // A negative gate in column 4 means the entry always spawns; otherwise the mission state
      // with that id must be set.
      if ((gate = IceAgeCanvas.spawnTable[i][4]) >= 0) {
        ready = MissionController.hasState(gate);
      }
      if (ready && freeCellCount > 0) {
        spawnItem(IceAgeCanvas.spawnTable[i][0]);
      }
    }
    clearCells();
  }

  /**
   * Spawn a single roamer of the given type.
   * @param type classification id
   */
  private static VillageObject spawnItem(int type) {
    return spawnItemOrCell(type, false);
  }

  /**
   * Create a roamer at a random free cell.
   * @param rebuild when true, free cell list is refreshed before placement
   * @return the newly created unit
   */
  private static VillageObject spawnItemOrCell(int type, boolean rebuild) {
    if (rebuild) {
      buildFreeCells();
    }
    if (freeCellCount <= 0) {
      if (rebuild) {
        clearCells();
      }
      return null;
    }
    final int pick = Platform.randomRange(0, freeCellCount);
    // Decodes the col * 10000 + row packing from buildFreeCells. Example: 120034 gives col 12, row
    // 34. This holds only while the map height stays below 10000.
    final int cellX = freeCells[pick] / 10000;
    final int cellY = freeCells[pick] % 10000;
    final Roamer roamer = Roamer.spawnAt(type);
    // While paused, the first spawn-table type is placed 3 tiles left of and 5 tiles below the
    // actor found from actorTable[51][0] instead of at the random cell. The random cell is still
    // consumed below.
    if (GameController3.isPaused() && type == IceAgeCanvas.spawnTable[0][0]) {
      final VillageObject anchor = ActorLinker.findActor(IceAgeCanvas.actorTable[51][0]);
      roamer.setTileCoords(anchor.getTileX() - 3, anchor.getTileY() + 5);
    } else {
      roamer.setTileCoords(cellX, cellY);
    }
    roamer.syncTileFromPos();
    removeCell(pick);
    if (rebuild) {
      clearCells();
    }
    return roamer;
  }

  /**
   * Spawn items tied to a particular gate condition if not already alive.
   * @param gate  gate condition required
   */
  public static void spawnByType(int gate) {
    for (int i = 0; i < 8; i++) {
      if (IceAgeCanvas.spawnTable[i][4] != gate) {
        continue;
      }
      final int id = IceAgeCanvas.spawnTable[i][0];
      final VillageObject obj;
      // Only spawns when no object with this id is found in cell group 4, so repeated calls do not
      // duplicate a roamer.
      if ((obj = VillageObject.findInCell(id, 4)) == null) {
        spawnItemOrCell(IceAgeCanvas.spawnTable[i][0], true);
      }
    }
  }

  /**
   * Place a roaming entity at a free cell and sync its coordinates.
   * @param unit     unit to place
   * @param rebuild  rebuild the free cell list before searching
   */
  public static void placeUnit(Roamer unit, boolean rebuild) {
    if (rebuild) {
      buildFreeCells();
    }
    if (freeCellCount > 0) {
      final int pick = Platform.randomRange(0, freeCellCount);
      unit.setTileCoords(freeCells[pick] / 10000, freeCells[pick] % 10000);
      unit.syncTileFromPos();
      unit.beginWalk();
      // In a batch (rebuild false) the used cell is removed so two units never land on the same
      // cell. With rebuild true the list is discarded right after, so removing the cell is
      // skipped.
      if (!rebuild) {
        removeCell(pick);
      }
    }
    if (rebuild) {
      clearCells();
    }
  }

  /**
   * Load the placement scene and put a new object on a random free cell.
   * @param newPlacement  passed to the object factory; when false the object starts in state 5
   */
  public static void openPlacement(boolean newPlacement) {
	Platform.openResource("/7");
    ShopMenu.loadSprite(135);
    Platform.closeResource();
    buildFreeCells();
    // placeX, placeY and placeActor are set only when a free cell exists; otherwise they keep
    // their previous values.
    if (freeCellCount > 0) {
      final VillageObject obj = SnowSpawner.createActor(newPlacement);
      final int pick = Platform.randomRange(0, freeCellCount);
      obj.setTileCoords(freeCells[pick] / 10000, freeCells[pick] % 10000);
      obj.syncTileFromPos();
      obj.computeHeaderPosition();
      if (!newPlacement) {
        obj.state = 5;
      }
      IceAgeCanvas.placeX = obj.getX();
      IceAgeCanvas.placeY = obj.getY();
      IceAgeCanvas.placeActor = obj;
    }
    clearCells();
  }

  /**
   * Move roamers inside a rectangle to random free cells.
   * @param left left edge
   * @param top  top edge
   * @param right width
   * @param bottom height
   */
  public static void collectInRect(int left, int top, int right, int bottom) {
    buildFreeCells();
    VillageObject current = null;
    ActorIterator.resetIter();
    while (!ActorIterator.isIterEnd()) {
      if ((current = ActorIterator.findNext(-1)) == null) {
        continue;
      }
      // intersectsRect takes a width and height here, so right and bottom are passed on as
      // extents, not as edges.
      if ((current.isKindFive() || current.isKindTen())
          && current.intersectsRect(left, top, right, bottom)) {
        placeUnit((Roamer) current, false);
      }
    }
    clearCells();
  }

  /**
   * Set up the slot arrays used for production timers.
   */
  public static void initSlots() {
    // slotState[i][0] is the state: 0 locked, 1 ready, 2 running, 3 waiting, 4 finished.
    // slotState[i][1] is the bound target id or -1.
    slotState = new int[3][2];
    slotTime = new long[3];
    // Only slot 0 starts ready; slots 1 and 2 stay at 0, locked, until bought through
    // pendingAction 0.
    setSlotReady(0);
    for (int i = 0; i < 3; i++) {
      slotState[i][1] = -1;
    }
  }

  /**
   * Force the slot back to the ready state.
   * @param index slot number
   */
  public static void resetSlot(int index) {
    slotState[index][0] = 1;
    slotState[index][1] = -1;
  }

  /**
   * Inspect the current state code for the slot.
   * @param index slot number
   * @return status value
   */
  public static int getSlotState(int index) {
    return slotState[index][0];
  }

  /**
   * Assign a state to the slot.
   * @param index slot number
   * @param status new state value
   */
  private static void setSlotState(int index, int status) {
    slotState[index][0] = status;
    // Returning to ready also unbinds the target. setSlotReady does not unbind it.
    if (status == 1) {
      slotState[index][1] = -1;
    }
  }

  /**
   * Return the stored target for the slot.
   * @param index slot number
   * @return target identifier or -1
   */
  private static int getSlotTarget(int index) {
    return slotState[index][1];
  }

  /**
   * Search for a slot whose target matches the provided id.
   * @param target target id
   * @return slot index or -1 when absent
   */
  public static int findSlotByTarget(int target) {
    for (int i = 0; i < 3; i++) {
      if (slotState[i][1] == target) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Place a slot into the ready state.
   * @param index slot number
   */
  private static void setSlotReady(int index) {
    slotState[index][0] = 1;
  }

  /**
   * Return the first locked slot.
   * @return index or -1 when none is locked
   */
  static int findEmptySlot() {
    for (int i = 0; i < 3; i++) {
      if (slotState[i][0] == 0) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Search for a slot that can begin work.
   * @return index of a ready slot or -1
   */
  public static int findReadySlot() {
    for (int i = 0; i < 3; i++) {
      if (slotState[i][0] == 1) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Check whether the target id is currently in use.
   * @param target target id
   * @return true if any busy slot is bound to it
   */
  public static boolean isTargetBusy(int target) {
    for (int i = 0; i < 3; i++) {
      // A target counts as busy in states 2 to 4 only, so a target left on a locked or ready slot
      // does not block it.
      if (slotState[i][1] == target && (slotState[i][0] == 2
          || slotState[i][0] == 3 || slotState[i][0] == 4)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Start tracking active work for the slot.
   * @param index slot number
   * @param target target id
   */
  public static void startSlotTimer(int index, int target) {
    // Tolerates -1 from findReadySlot, so a caller need not check for a free slot first.
    if (index < 0) {
      return;
    }
    slotState[index][0] = 2;
    slotState[index][1] = target;
    slotTime[index] = VillageSave.currentTimeOffset();
  }

  /**
   * Switch a slot into the wait state after active processing.
   * @param index slot number
   * @param target target id
   */
  private static void startSlotDelay(int index, int target) {
    if (index < 0) {
      return;
    }
    slotState[index][0] = 3;
    slotState[index][1] = target;
    slotTime[index] = VillageSave.currentTimeOffset();
  }

  /**
   * Calculate the remaining time for the active work.
   * @param index slot number
   * @return milliseconds left or -1 when idle
   */
  public static long getRemainingTime(int index) {
    if (slotState[index][1] != -1) {
      final long total = getDurationA(slotState[index][1]);
      final long now = VillageSave.currentTimeOffset();
      long remaining = slotTime[index] + total - now;
      // While paused the full duration is reported, so the countdown appears frozen and no slot
      // reaches zero.
      if (GameController3.isPaused()) {
        remaining = total;
      }
      if (remaining < 0L) {
        remaining = 0L;
      }
      return remaining;
    }
    return -1L;
  }

  /**
   * Calculate the remaining wait time once processing is complete.
   * @param index slot number
   * @return milliseconds left or -1
   */
  private static long getRemainingTimeAlt(int index) {
    if (slotState[index][1] != -1) {
      final long total = getDurationB(slotState[index][1]);
      final long now = VillageSave.currentTimeOffset();
      long remaining;
      if ((remaining = slotTime[index] + total - now) < 0L) {
        remaining = 0L;
      }
      if (GameController3.isPaused()) {
        remaining = total;
      }
      return remaining;
    }
    return -1L;
  }

  /**
   * Advance all slot timers and transition them when needed.
   */
  public static void tickSlots() {
    // Slots advance only at the base level. updateScene runs its own transition loop while the
    // slot screen is open.
    if (!GameWorld.isAtBaseLevel()) {
      return;
    }
    final long now = VillageSave.currentTimeOffset();
    for (int i = 0; i < slotState.length; i++) {
      final int state;
      if ((state = getSlotState(i)) == 2) {
        final long total = getDurationA(slotState[i][1]);
        if (now - slotTime[i] > total) {
          slotTime[i] = now - slotTime[i] - total;
          slotState[i][0] = 3;
          startSlotDelay(i, slotState[i][1]);
        }
      } else if (state == 3) {
        final long remaining;
        if ((remaining = getRemainingTimeAlt(i)) == 0L) {
          GameController3.queueMessage(64);
          setSlotState(i, 4);
        }
      }
    }
  }

  /**
   * Reset the counter tables.
   */
  public static void initCounts() {
    itemCounts = new int[76];
    itemOverrides = new int[76];
    // -1 marks "no override", so getLimit falls back to itemTable column 14.
    fillArray(itemOverrides, -1);
  }

  /**
   * Compute the active duration for a slot target.
   * @param target target id
   * @return milliseconds value
   */
  private static long getDurationA(int target) {
    final int animal = KungfuFishGame.findAnimalIndex(target);
    long value;
    // The table value is in tenths of a minute. Example: 15 gives 15 * 60,000 / 10 = 90,000 ms.
    // Computing in long keeps the multiplication from overflowing.
    return (value = IceAgeCanvas.animalTable[animal][5]) * 60L * 1000L / 10L;
  }

  /**
   * Compute the wait duration for a slot target.
   * @param target target id
   * @return milliseconds value
   */
  private static long getDurationB(int target) {
    final int animal = KungfuFishGame.findAnimalIndex(target);
    long value;
    // Same tenths-of-a-minute unit as getDurationA, but read from column 7 for the waiting phase.
    return (value = IceAgeCanvas.animalTable[animal][7]) * 60L * 1000L / 10L;
  }

  /**
   * Increment the count for a target id.
   * @param target target id
   */
  public static void incrementCount(int target) {
    final int animal = KungfuFishGame.findAnimalIndex(target);
    itemCounts[animal]++;
  }

  /**
   * Set the count for a target id.
   * @param target target id
   * @param value new value
   */
  public static void setCount(int target, int value) {
    final int animal = KungfuFishGame.findAnimalIndex(target);
    itemCounts[animal] = value;
  }

  /**
   * Query the count for a target id.
   * @param target target id
   * @return count
   */
  public static int getCount(int target) {
    final int animal = KungfuFishGame.findAnimalIndex(target);
    return itemCounts[animal];
  }

  /**
   * Query the override or the table default.
   * @param target target id
   * @return value
   */
  public static int getLimit(int target) {
    final int animal = KungfuFishGame.findAnimalIndex(target);
    int limit;
    // A negative override means the table default applies. setLimit stores the chosen value from
    // dialog 3358.
    if ((limit = itemOverrides[animal]) < 0) {
      limit = IceAgeCanvas.animalTable[animal][14];
    }
    return limit;
  }

  /**
   * Override the value for a given target.
   * @param target target id
   * @param limit new value
   */
  private static void setLimit(int target, int limit) {
    final int animal = KungfuFishGame.findAnimalIndex(target);
    itemOverrides[animal] = limit;
  }

  /**
   * Draw a base element and, clipped to a percentage of its width, a fill element over it.
   * @param layout layout id
   * @param baseElement element drawn in full
   * @param fillElement element drawn partially
   * @param x x offset
   * @param y y offset
   * @param percent completion percent
   */
  public static void drawUpgradeIcon(int layout, int baseElement, int fillElement, int x, int y,
      int percent) {
    if (percent < 0) {
      return;
    }
    if (percent == 0) {
      GameController.drawSprite(Platform.graphics, layout, baseElement, false, x, y);
      return;
    }
    final int width;
    int fullWidth;
    // searchArray fills clipRect with the fill element's bounds and its result is taken as the
    // full width. Example: a width of 80 at 50 percent reveals 40 pixels from the left.
    width = (fullWidth = GameController.searchArray(clipRect, layout, fillElement)) * percent / 100;
    GameController.drawSprite(Platform.graphics, layout, baseElement, false, x, y);
    // The clip is saved and restored around the partial draw so later drawing is not limited to
    // the progress window.
    LoadManager.getClipBounds(Platform.graphics, clipSaved);
    Platform.setClip(clipRect[0] + x, clipRect[1] + y, width,
        clipRect[3] - clipRect[1]);
    GameController.drawSprite(Platform.graphics, layout, fillElement, false, x, y);
    LoadManager.setClipBounds(Platform.graphics, clipSaved);
  }

  /**
   * Prepare the scene and populate layout defaults.
   */
  public static void initScene() {
    IceAgeCanvas.initList(0, 0, 3, 3, 1);
    IceAgeCanvas.selectedIndex = 0;
    if (GameController3.isPaused()) {
      // The compact layout is forced while paused.
      isCompactLayout = true;
    } else {
      isCompactLayout = false;
    }
    recountStates();
    isSubMenu = false;
    pendingAction = -1;
  }

  /**
   * Display the purchase dialog.
   */
  public static void showMenuDialog() {
    isPurchasing = true;
    GameWorld.changeState(6);
  }

  /**
   * Hide the purchase dialog.
   */
  public static void hideMenuDialog() {
    isPurchasing = false;
  }

  /**
   * Check whether the data rows contain an entry for the id.
   * @param target target id
   * @return {@code true} when the row exists
   */
  public static boolean hasDataRow(int target) {
    boolean z = false;
    if (IceAgeCanvas.dataRows != null && IceAgeCanvas.dataRows.length > 0) {
      for (int i = 0; i < IceAgeCanvas.dataRows.length; i++) {
        if (IceAgeCanvas.dataRows[i][0] == target) {
          return true;
        }
      }
    }
    return z;
  }

  /**
   * Tally how many entries are ready or pending.
   */
  private static void recountStates() {
    readyCount = 0;
    pendingCount = 0;
    for (int i = 0; i < itemCounts.length; i++) {
      // Items with a count of 4 or more are ready. Counts of 2 or 3 are pending only when they
      // have no data row and no slot is busy with them.
      if (itemCounts[i] >= 4) {
        readyCount++;
      } else if (itemCounts[i] >= 2 && !hasDataRow(IceAgeCanvas.animalTable[i][0])
          && !isTargetBusy(IceAgeCanvas.animalTable[i][0])) {
        pendingCount++;
      }
    }
  }

  /**
   * Update the slot screen logic and handle input.
   * @return always {@code false}
   */
  public static boolean updateScene() {
    recountStates();
    if (isPurchasing) {
      int keyCode;
      if ((keyCode = Platform.getLastKey()) == 11 || keyCode == 5) {
        isPurchasing = false;
        GameController3.queueMessage(83);
      }
    } else if (isSubMenu) {
      handleSelect();
    } else {
      selectedSlot = -1;
      IceAgeCanvas.choiceCode = LoadManager.findTouchedCell(33, 17, 17);
      if (IceAgeCanvas.testMode) {
        IceAgeCanvas.choiceCode = 17;
      }
      if (IceAgeCanvas.itemCount != 3) {
        IceAgeCanvas.initList(0, 0, 3, 3, 1);
        IceAgeCanvas.selectedIndex = 0;
      }
      if (!GameController3.isPaused()) {
        ShopMenu.moveCursor();
      }
      selectedSlot = IceAgeCanvas.selectedIndex;
      int keyCode = 0;
      IceAgeCanvas.choiceCode = 11;
      if (IceAgeCanvas.choiceCode != -1) {
        if ((keyCode = Platform.getLastKey()) == 19 && !GameController3.isPaused()) {
          GameController3.queueMessage(65);
          GameWorld.changeState(0);
        }
        if (keyCode == 11 || keyCode == 5) {
          if (GameController3.isPaused() && IceAgeCanvas.choiceCode != 11) {
            return false;
          }
          int message = 83;
          switch (IceAgeCanvas.choiceCode) {
          case 11:
            final int state = getSlotState(selectedSlot);
            if (GameController3.isPaused() && state == 0) {
              GameController3.queueMessage(65);
              return false;
            }
            switch (state) {
            case 0:
              pendingAction = 0;
              isSubMenu = true;
              break;
            case 1:
              // A ready slot with nothing pending shows message 3236 instead of opening the target
              // chooser in state 2.
              if (pendingCount <= 0) {
                message = 65;
                showMessage(0, 3236);
              } else {
                IceAgeCanvas.flagDone = true;
                MapController.switchTab(1);
                GameWorld.changeState(2);
              }
              break;
            case 2:
              pendingAction = 1;
              isSubMenu = true;
              break;
            case 3:
              final VillageObject target;
              if ((target = VillageObject.findInCell(getSlotTarget(selectedSlot), 2)) != null) {
                IceAgeCanvas.currentActor = target;
                GameController3.queueMessage(66);
                IceAgeCanvas.currentActor.collectSlot();
                IceAgeCanvas.currentActor.getCornerA(IceAgeCanvas.tmpPoint);
                GameController.centerOnPoint(150, IceAgeCanvas.tmpPoint[0], IceAgeCanvas.tmpPoint[1]);
                VillageSave.setCurrentTarget(IceAgeCanvas.currentActor);
                GameWorld.changeState(15);
                IceAgeCanvas.lastActionTime = System.currentTimeMillis();
              } else {
                showMessage(8, 3436);
              }
              break;
            case 4:
              pendingAction = 2;
              isSubMenu = true;
              break;
            default:
              break;
            }
            break;
          case 17:
            message = 65;
            if (IceAgeCanvas.returnState == 4 && IceAgeCanvas.pendingState == 1) {
              GameWorld.changeState(IceAgeCanvas.returnState);
              break;
            }
            GameWorld.changeState(0);
            break;
          default:
            break;
          }
          if (message >= 0) {
            GameController3.queueMessage(message);
          }
          IceAgeCanvas.choiceCode = -1;
        }
      }
    }
    // Drives the same 2 to 3 to 4 transitions as tickSlots but uses getRemainingTime, which never
    // reaches zero while paused.
    int keyCode;
    for (int slot = 0; slot < slotState.length; slot++) {
      if ((keyCode = getSlotState(slot)) == 2) {
        if (getRemainingTime(slot) <= 0L) {
          GameController3.queueMessage(64);
          setSlotState(slot, 3);
          startSlotDelay(slot, slotState[slot][1]);
        }
      } else if (keyCode == 3 && getRemainingTimeAlt(slot) <= 0L) {
        GameController3.queueMessage(64);
        setSlotState(slot, 4);
      }
    }
    return false;
  }

  /**
   * Render the slot screen.
   */
  public static void drawScene() {
    for (int i = 0; i < 19; i++) {
      // Elements 9 to 12 belong to the per-slot rows and are drawn by drawSlot instead.
      if (i >= 9 && i <= 12) {
        continue;
      }
      final short typeId;
      short[] entry;
      if ((typeId = (entry = IceAgeCanvas.layouts[33][i])[0])
          == 3) {
        String text = null;
        switch (i) {
        case 6:
          final String label;
          text = IceAgeCanvas.replaceToken(label = GameController.getTileLabel(33, i),
              "{%0}", readyCount);
          break;
        case 7:
          final String label2;
          text = IceAgeCanvas.replaceToken(label2 = GameController.getTileLabel(33, i),
              "{%0}", pendingCount);
          break;
        default:
          break;
        }
        IceAgeCanvas.drawText(Platform.graphics, text, 33, i, 0, 0);
      } else if (typeId == 2) {
        int drawId = 0;
        GameController.drawSprite(Platform.graphics, 33, i, false, 0, 0);
      } else if (typeId == 1) {
        int j = 0;
        // Button 17 is hidden while paused.
        if (i != 17 || !GameController3.isPaused()) {
          LoadManager.drawCell(Platform.graphics, 33, i,
              IceAgeCanvas.choiceCode == i, false, 0, 0);
        }
      }
    }
    for (int slot = 0; slot < 3; slot++) {
      drawSlot(slot);
    }
    if (isSubMenu) {
      handleSelectPanel();
    }
    if (GameController3.isPaused() && !isSubMenu) {
      GameController.applyArrayOffset(IceAgeCanvas.cursorRect, 33, 11, false);
      GameController3.showPopupAt(IceAgeCanvas.cursorRect[2], (IceAgeCanvas.cursorRect[1] + IceAgeCanvas.cursorRect[3]) / 2, 2);
    }
    if (isPurchasing) {
      LoadManager.clearScreen(0x77000000);
      final int emptySlot = findEmptySlot();
      if (emptySlot >= 0) {
        GameController3.showMissionCard(1, 3, 3227, 20, 50);
        return;
      }
      GameController3.showMissionCard(1, 3, 3228, 20, 50);
    }
  }

  /**
   * Draw one slot row on the central panel.
   * @param index zero-based slot index
   */
  private static void drawSlot(int index) {
    final int slotState = getSlotState(index);
    // Rows are shifted by 115 per slot index: 0, 115 and 230.
    final int offsetY = index * 115;
    for (int i = 9; i <= 14; i++) {
      final short type;
      short[] entry;
      if ((type = (entry = IceAgeCanvas.layouts[33][i])[0])
          == 3) {
        String text = null;
        switch (i) {
        case 12:
          if (slotState == 0) {
            text = IceAgeCanvas.getText(3223);
          } else if (slotState == 1) {
            text = IceAgeCanvas.getText(3222);
          } else if (slotState == 2) {
            text = IceAgeCanvas.getText(3225);
          } else if (slotState == 3) {
            text = IceAgeCanvas.getText(3224);
          } else if (slotState == 4) {
            text = IceAgeCanvas.getText(3226);
          }
          break;
        case 13:
          final long remaining;
          if (slotState == 2) {
            text = formatTime(remaining = getRemainingTime(index));
          } else if (slotState == 3) {
            if ((remaining = getRemainingTimeAlt(index)) == 0L) {
              GameController3.queueMessage(64);
            }
            text = formatTime(remaining);
          } else {
            continue;
          }
          break;
        case 14:
          if (slotState != 2 && slotState != 3 && slotState != 4) {
            continue;
          }
          final int target = getSlotTarget(index);
          for (int j = 0; j < IceAgeCanvas.animalTable.length; j++) {
            if (IceAgeCanvas.animalTable[j][0] == target) {
              text = IceAgeCanvas.getText(IceAgeCanvas.animalTable[j][15]);
              break;
            }
          }
          break;
        default:
          break;
        }
        // tooltipSlot is set only while element 13 draws, so the text drawer knows which slot's
        // timer it shows.
        if (i == 13) {
          IceAgeCanvas.tooltipSlot = index;
        }
        IceAgeCanvas.drawText(Platform.graphics, text, 33, i, offsetY, 0);
        if (i == 13) {
          IceAgeCanvas.tooltipSlot = -1;
        }
      } else if (type == 2) {
        int drawId = 0;
        if (i == 10) {
          if (slotState == 2) {
            GameController.setTileValue(33, i, 7, 37);
          } else if (slotState == 3) {
            GameController.setTileValue(33, i, 7, 36);
          } else if (slotState == 4) {
            GameController.setTileValue(33, i, 7, 35);
          } else {
            GameController.setTileValue(33, i, 7, 34);
          }
        } else if (i == 9 && slotState == 0) {
          GameController.drawSprite(Platform.graphics, 33, 15, false, offsetY, 0);
          continue;
        }
        GameController.drawSprite(Platform.graphics, 33, i, false, offsetY, 0);
      } else if (type == 1) {
        final boolean selected = selectedSlot == index && IceAgeCanvas.choiceCode == 11
            || IceAgeCanvas.choiceCode == 16;
        if (slotState == 0) {
          LoadManager.drawCell(Platform.graphics, 33, 16, selected, false, offsetY, 0);
        } else {
          LoadManager.drawCell(Platform.graphics, 33, 11, selected, false, offsetY, 0);
        }
      }
    }
  }

  /**
   * Handle the sub-menu panel interaction for the selected action.
   */
  private static void handleSelect() {
	int nKey;
    if (isSubMenu) {
      nKey = Platform.getLastKey();
      // Direction keys toggle between confirm (choice 2) and cancel (choice 5). The toggle is
      // ignored while paused.
      if (!GameController3.isPaused() && (nKey == 10 || nKey == 12
          || nKey == 3 || nKey == 4)) {
        isCompactLayout = !isCompactLayout;
        GameController3.queueMessage(90);
      }
      if (isCompactLayout) {
        IceAgeCanvas.choiceCode = 2;
      } else {
        IceAgeCanvas.choiceCode = 5;
      }
      currentLayout = IceAgeCanvas.choiceCode;
      if (IceAgeCanvas.choiceCode != -1 && (nKey == 11 || nKey == 5)) {
        switch (IceAgeCanvas.choiceCode) {
        case 2:
          int message = 72;
          if (pendingAction == 0) {
            final int cost = getCostForAction();
            // A failed payment leaves the slot unchanged and offers the missing amount through
            // payCost.
            if (!addStat(2, -cost)) {
              payCost(2, 2, cost);
              message = 74;
            } else {
              message = 67;
              setSlotState(selectedSlot, 1);
            }
          } else if (pendingAction == 1) {
            final int cost = getCostForAction();
            if (!addStat(2, -cost)) {
              payCost(2, 2, cost);
              message = 74;
            } else {
              message = 67;
              setSlotState(selectedSlot, 3);
              startSlotDelay(selectedSlot, slotState[selectedSlot][1]);
              VillageSave.setFlag(16);
              VillageSave.refreshGame();
            }
          } else if (pendingAction == 2) {
            // Paying itemTable column 8 for a finished slot sends it through state 3 with a fresh
            // waiting timer.
            final int cost = getCostForAction();
            if (!addStat(2, -cost)) {
              payCost(2, 2, cost);
              message = 74;
            } else {
              message = 67;
              GameController3.queueMessage(62);
              setSlotState(selectedSlot, 3);
              startSlotDelay(selectedSlot, slotState[selectedSlot][1]);
            }
          } else if (pendingAction == 3) {
            GameController3.queueMessage(61);
            final VillageObject obj = ActorLinker.findActor(slotState[selectedSlot][1]);
            setSlotState(selectedSlot, 1);
            if (obj != null) {
              obj.clearFlag(64);
              obj.setPhase(-1);
            }
          }
          isSubMenu = false;
          if (message >= 0) {
            GameController3.queueMessage(message);
          }
          return;
        case 5:
          GameController3.queueMessage(65);
          if (GameController3.isPaused()) {
            return;
          }
          // Cancelling from pendingAction 2 switches the panel to the confirmation text of
          // pendingAction 3 instead of closing it.
          if (pendingAction == 2) {
            pendingAction = 3;
            return;
          }
          isSubMenu = false;
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Fetch the cost for the currently active action.
   * @return amount or -1 when unknown
   */
  private static int getCostForAction() {
    int cost = -1;
    switch (pendingAction) {
    case 0:
      // Unlocking slot 1 costs 29 and slot 2 costs 99; the other actions read their price from the
      // bound item's row.
      if (selectedSlot == 1) {
        cost = 29;
      } else {
        cost = 99;
      }
      break;
    case 1:
      final int target = getSlotTarget(selectedSlot);
      for (int i = 0; i < IceAgeCanvas.animalTable.length; i++) {
        if (IceAgeCanvas.animalTable[i][0] == target) {
          cost = IceAgeCanvas.animalTable[i][6];
          return cost;
        }
      }
      return cost;
    case 2:
      final int target2 = getSlotTarget(selectedSlot);
      for (int i = 0; i < IceAgeCanvas.animalTable.length; i++) {
        if (IceAgeCanvas.animalTable[i][0] == target2) {
          cost = IceAgeCanvas.animalTable[i][8];
          return cost;
        }
      }
      return cost;
    default:
      break;
    }
    return cost;
  }

  /**
   * Draw the sub-menu panel for the active slot.
   */
  private static void handleSelectPanel() {
    if (isCompactLayout) {
      currentLayout = 2;
    } else {
      currentLayout = 5;
    }
    prepareScreen();
    IceAgeCanvas.drawButtonRange(Platform.graphics, 58, 0, 6, currentLayout, true);
    switch (pendingAction) {
    case 0:
      String text = GameController.replaceFirst(IceAgeCanvas.getText(3242), "{%0}", MapController.formatNumber(getCostForAction()));
      IceAgeCanvas.drawLabel(Platform.graphics, text, 58, 1);
      return;
    case 1:
      text = GameController.replaceFirst(IceAgeCanvas.getText(3240), "{%0}", MapController.formatNumber(getCostForAction()));
      IceAgeCanvas.drawLabel(Platform.graphics, text, 58, 1);
      if (GameController3.isPaused()) {
        GameController.applyArrayOffset(IceAgeCanvas.cursorRect, 58, 2, false);
        GameController3.showPopupAt(IceAgeCanvas.cursorRect[2], (IceAgeCanvas.cursorRect[1] + IceAgeCanvas.cursorRect[3]) / 2, 2);
      }
      return;
    case 2:
      text = GameController.replaceFirst(IceAgeCanvas.getText(3239), "{%0}", MapController.formatNumber(getCostForAction()));
      IceAgeCanvas.drawLabel(Platform.graphics, text, 58, 1);
      return;
    case 3:
      final String text2 = IceAgeCanvas.getText(3229);
      IceAgeCanvas.drawLabel(Platform.graphics, text2, 58, 1);
      break;
    default:
      break;
    }
  }

  /**
   * Seed the player statistics from the defaults.
   */
  public static void initStats() {
    currentStats = new int[6];
    maxStats = new int[6];
    for (int i = 0; i < 6; i++) {
      setStat(i, statDefaults[i]);
      maxStats[i] = currentStats[i];
    }
  }

  /**
   * Retrieve the displayed stat value for the given type.
   * @param type stat type constant
   * @return numeric value
   */
  public static int getStat(int type) {
    int value;
    return sameValueAltImpl((value = currentStats[type]));
  }

  /**
   * Shortcut for querying stat 0 (the player level).
   * @return level
   */
  public static int getGold() {
    return getStat(0);
  }

  /**
   * Retrieve the target value for a stat type.
   * @param type stat type constant
   * @return numeric value
   */
  private static int getMaxStat(int type) {
    int value;
    return sameValueAltImpl((value = maxStats[type]));
  }

  /**
   * Set the displayed value for a stat type.
   * @param type stat type constant
   * @param value new value
   */
  public static void setStat(int type, int value) {
    value = sameValueImpl(value);
    currentStats[type] = value;
  }

  /**
   * Set the target value for a stat type.
   * @param type stat type constant
   * @param value new value
   */
  public static void setMaxStat(int type, int value) {
    value = sameValueImpl(value);
    maxStats[type] = value;
  }

  /**
   * Adjust a stat value, capping on overflow and refusing underflow.
   * @param type stat type constant
   * @param amount delta applied to the stat
   * @return {@code true} when the adjustment succeeded
   */
  public static boolean addStat(int type, int amount) {
    final int original = amount;
    // While the level (stat 0) is 50, experience gains are swallowed but still reported as
    // successful.
    if (type == 1 && getStat(0) == 50) {
      return true;
    }
    if (amount > 0) {
      final int max = getMaxStat(type);
      int cap = Integer.MAX_VALUE;
      if (type == 3) {
        cap = 999999999;
      } else if (type == 2) {
        cap = 9999999;
      }
      // Comparing amount with cap - max instead of computing amount + max avoids int overflow.
      // Example for stat 2: a target of 9,999,990 plus 20 is clamped to 9,999,999.
      if (amount < cap - max) {
        setMaxStat(type, amount + max);
      } else {
        setMaxStat(type, cap);
      }
      if (type == 1) {
        applyStatChange(type);
        resetTimer();
      }
      if (type == 3) {
        IceAgeCanvas.checkMissionFinish(16, getStat(3));
        IceAgeCanvas.checkMissionFinish(24, original);
      }
      if (type == 5) {
        IceAgeCanvas.checkMissionFinish(23, original);
      }
      return true;
    } else if (amount < 0) {
      // Adjustments act on the target value in maxStats. The displayed value in currentStats
      // catches up later through syncStats or applyStatChange.
      final int max = getMaxStat(type);
      // Refuses a withdrawal larger than the current target and leaves it unchanged. Example: a
      // target of 50 with an amount of -60 returns false. Callers such as handleSelect and buyRow
      // rely on this false to offer payCost.
      if (amount < -max) {
        return false;
      }
      setMaxStat(type, amount + max);
      return true;
    }
    return true;
  }

  /**
   * Determine whether the stat covers the requested amount.
   * @param type stat type constant
   * @param amount expected value
   * @return {@code true} when the stat has enough value
   */
  public static boolean hasStat(int type, int amount) {
    // Checks the target value, not the displayed one.
    return getMaxStat(type) >= amount;
  }

  /**
   * Step displayed stat values toward their targets.
   */
  public static void syncStats() {
    if (maxStats == null || currentStats == null) {
      return;
    }
    for (int i = 0; i < 6; i++) {
      // Level and experience are skipped here; they change only through addStat and
      // applyStatChange.
      if (i != 1 && i != 0 && maxStats[i] != currentStats[i]) {
        applyStatChange(i);
      }
    }
  }

  /**
   * Set all displayed stats to their target values.
   */
  public static void resetStats() {
    for (int i = 0; i < 6; i++) {
      currentStats[i] = maxStats[i];
    }
  }

  /**
   * Set one displayed stat to its target value.
   * @param type stat type constant
   */
  public static void resetStat(int type) {
    currentStats[type] = maxStats[type];
  }

  /**
   * Handle level progression for experience, or step other displayed stats toward their targets.
   * @param type stat type constant
   */
  private static void applyStatChange(int type) {
    int current = getStat(type);
    final int max = getMaxStat(type);
    if (current == max) {
      return;
    }
    final int scaled;
    // Types 0 and 1 ignore scaled; only the stepping branch for types 2 to 5 uses it.
    scaled = Platform.absValue(max - current);
    switch (type) {
    case 1:
      int level;
      if ((level = getStat(0)) >= 50) {
        return;
      }
      int remainingXp;
      levelThreshold = getLevelThreshold(level);
      int leveledUp = 0;
      remainingXp = max;
      // Spends the accumulated experience level by level. Example: level 3 with threshold 100 and
      // 250 XP, where threshold(4) is 120, ends at level 5 with 30 XP left.
      while (remainingXp >= levelThreshold) {
        remainingXp -= levelThreshold;
        level++;
        leveledUp = 1;
        gainLevel(level);
        // At the level cap, experience is pinned to the level-49 threshold and the loop stops, so
        // no XP carries over past level 50.
        if (level >= 50) {
          levelThreshold = getLevelThreshold(level - 1);
          remainingXp = levelThreshold;
          setStat(1, levelThreshold);
          setMaxStat(1, levelThreshold);
          break;
        }
        levelThreshold = getLevelThreshold(level);
      }
      if (leveledUp != 0) {
        setStat(0, level);
        setMaxStat(0, level);
        IceAgeCanvas.checkMissionFinish(22, level);
        final long now;
        now = VillageSave.currentTimeMs();
        if (IceAgeCanvas.levelStartTime <= 0L) {
          IceAgeCanvas.logMessage(new StringBuffer()
              .append("s_game_launchTime level up 1====").append(IceAgeCanvas.launchTime).toString());
          IceAgeCanvas.totalPlayTimeA += now - IceAgeCanvas.launchTime;
          IceAgeCanvas.totalPlayTimeB += now - IceAgeCanvas.launchTime;
        } else if (IceAgeCanvas.levelStartTime <= IceAgeCanvas.launchTime) {
          IceAgeCanvas.logMessage(new StringBuffer()
              .append("s_game_launchTime level up 2====").append(IceAgeCanvas.launchTime).toString());
          IceAgeCanvas.totalPlayTimeA += now - IceAgeCanvas.launchTime;
          IceAgeCanvas.totalPlayTimeB += now - IceAgeCanvas.launchTime;
        } else {
          IceAgeCanvas.totalPlayTimeA += now - IceAgeCanvas.levelStartTime;
          IceAgeCanvas.totalPlayTimeB += now - IceAgeCanvas.levelStartTime;
        }
        IceAgeCanvas.totalPlayTimeA = 0L;
        IceAgeCanvas.totalPlayTimeB = 0L;
        IceAgeCanvas.levelStartTime = now;
      }
      setStat(1, remainingXp);
      setMaxStat(1, remainingXp);
      break;
    case 2:
    case 3:
    case 4:
    case 5:
      int step;
      step = 1;
      // The step is the largest power of ten strictly below the scaled gap. Example: a scaled gap
      // of 1234 steps by 1000, and a gap of 10 or less steps by 1, so large differences count up
      // quickly and then slow near the target.
      for (int i = 10; scaled > i; i *= 10) {
        step = i;
      }
      if (max < current) {
        step = -step;
      }
      setStat(type, current + step);
      return;
    default:
      break;
    }
  }

  /**
   * Set up the level timer and the threshold for the current level.
   */
  public static void initLevel() {
    levelTimer = -1;
    levelThreshold = getLevelThreshold(getGold());
  }

  /**
   * Retrieve the experience threshold for the level.
   * @param level current level
   * @return XP required
   */
  public static int getLevelThreshold(final int level) {
    final int index;
    // Levels of 50 and above reuse row 49. Column 1 holds the experience threshold, and a negative
    // level throws.
    if ((index = level - 0 + 0) >= 50) {
      return levelTable[49][1];
    }
    return levelTable[index][1];
  }

  /**
   * Reduce the level timer.
   * @param amount amount removed
   */
  public static void reduceTimer(int amount) {
    levelTimer -= amount;
  }

  /**
   * Reset the level timer.
   */
  private static void resetTimer() {
    levelTimer = 3000;
  }

  /**
   * Queue the level-up popup and save.
   * @param newLevel new level reached
   */
  private static void gainLevel(int newLevel) {
    // The popup entry holds type 0 and the new level; tickMessages opens it later, one per level
    // gained.
    enqueueMessage(new int[] {
        0, newLevel
    });
    VillageSave.setFlag(16);
  }

  /**
   * Collect the entries unlocked at the given level and set up the unlock screen.
   * @param mode level
   */
  private static void applyBuildingUnlocks(int mode) {
    queuedCount = 0;
    final int[][] currentTable;
    int i;
    int entryLevel;
    currentTable = IceAgeCanvas.animalTable;
    for (i = 0; i < currentTable.length; i++) {
      // itemTable column 1 holds the unlock level and buildingTable column 3 does the same;
      // entries already known to the shop are skipped.
      if (currentTable[i][1] == mode && !ShopMenu.containsKeyC(currentTable[i][0])) {
        queueEntry(0, i);
      }
    }
    final int[][] buildings = IceAgeCanvas.buildingTable;
    for (i = 0; i < buildings.length; i++) {
      if (buildings[i][3] == mode && !ShopMenu.containsKeyD(buildings[i][0])) {
        queueEntry(1, i);
      }
    }
    if (IceAgeCanvas.stageTable[0][3] == mode) {
      queueEntry(2, 0);
    }
    initParticles();
    GameController.setTileValue(40, 6, 14, 0);
    GameController.setTileValue(40, 7, 13, 0);
    // Centres element 5 of layout 40 at half the screen width and places element 4 half its own
    // width to the left of it.
    entryLevel = Platform.getScreenWidth() >> 1;
    GameController.setTileValue(40, 5, 2, entryLevel);
    GameController.setTileValue(40, 4, 2, entryLevel - (LoadManager.getCellSprite(40, 4) >> 1));
    GameController.setTileValue(40, 5, 7, 0);
    GameController.setTileValue(40, 5, 9, 1);
  }

  /**
   * Clear all pending unlock entries and particle data.
   */
  private static void clearQueues() {
    queuedTypes = null;
    queuedIds = null;
    queuedCount = 0;
    clearParticles();
    tickAllSprites();
  }

  /**
   * Queue an entry for the unlock screen.
   * @param type entry type (0=item, 1=building, 2=stage)
   * @param id   index to assign
   */
  private static void queueEntry(int type, int id) {
    if (queuedTypes == null) {
      queuedTypes = new int[10];
      queuedIds = new int[10];
      queuedCount = 0;
    }
    // At most ten unlock cards are kept; further entries are dropped.
    if (queuedCount < 10) {
      queuedTypes[queuedCount] = type;
      queuedIds[queuedCount] = id;
      queuedCount++;
    }
  }

  /**
   * Resolve input on the unlock screen.
   * @return {@code true} when a choice is highlighted
   */
  private static boolean handleMenuSelect() {
    int nKey = Platform.getLastKey();
    updateParticles();
    softkeyChoice = LoadManager.findTouchedCell(40, 0, 12);
    if (nKey == 11 || nKey == 5) {
      softkeyChoice = 5;
    }
    if (IceAgeCanvas.testMode) {
      softkeyChoice = 5;
    }
    // Choice 6 counts as no choice, and the confirm keys 11 and 5 always act as choice 5.
    if (softkeyChoice == 6) {
      softkeyChoice = -1;
    }
    boolean handled = softkeyChoice != -1;
    if (softkeyChoice != -1 && (nKey == 11 || nKey == 5)) {
      int message = 83;
      switch (softkeyChoice) {
      case 5:
        message = 72;
        IceAgeCanvas.tutorialStartTime = GameController3.currentTimeSeconds();
        markDone();
        clearQueues();
        MapController.updateStatTimestamps();
        break;
      default:
        break;
      }
      if (softkeyChoice == 5 || softkeyChoice == 6) {
    	// Reads subArgs[1], the level being shown, before the mission event starts. markDone and
    	// clearQueues do not clear subArgs.
    	selectedStage = subArgs[1];
        GameController3.startMissionEvent();
      }
      if (message >= 0) {
        GameController3.queueMessage(message);
      }
    }
    // Back closes the unlock screen like the confirm choice but starts no mission event and queues
    // no message.
    if (IceAgeCanvas.backRequested) {
      IceAgeCanvas.tutorialStartTime = GameController3.currentTimeSeconds();
      markDone();
      clearQueues();
      MapController.updateStatTimestamps();
    }
    return handled;
  }

  /**
   * Draw the unlock screen.
   */
  private static void drawMenuItems() {
    for (int i = 0; i < 13; i++) {
      final short type;
      short[] entry;
      if ((type = (entry = IceAgeCanvas.layouts[40][i])[0])
          == 3) {
        String text = null;
        switch (i) {
        case 8: {
          final int n = subArgs[1] - 1 + 0;
          final int i2;
          text = IceAgeCanvas.getText(i2 = levelTable[n][3]);
          break;
        }
        case 9:
          if (queuedCount <= 0) {
            continue;
          }
          break;
        case 12:
          final String label;
          text = IceAgeCanvas.replaceToken(label = GameController.getTileLabel(40, i), "{%0}", subArgs[1]);
          break;
        default:
          break;
        }
        IceAgeCanvas.drawText(Platform.graphics, text, 40, i, 0, 0);
      } else if (type == 2) {
        int offset = 0;
        switch (i) {
        case 10:
          if (queuedCount > 0) {
            int totalWidth;
            // cards are 45 wide with 20 between them, centred
            totalWidth = (45 * queuedCount) + (20 * (queuedCount - 1));
            // Example: with 3 cards the row is 45 * 3 + 20 * 2 = 175 wide, the offset is -87 + 22
            // = -65, and the cards sit at -65, 0 and 65.
            offset = -(totalWidth >> 1) + 22;
            for (int j = 0; j < queuedCount; j++) {
              drawCard(queuedTypes[j], queuedIds[j], offset + j * (45 + 20), 0, 45, 45);
            }
          }
          break;
        case 11:
          break;
        default:
          GameController.drawSprite(Platform.graphics, 40, i, false, 0, 0);
          break;
        }
      } else if (type == 1) {
        final boolean z = softkeyChoice == i;
        LoadManager.drawCell(Platform.graphics, 40, i, z, false, 0, 0);
      }
    }
    drawParticles();
  }

  /**
   * Render a card with a preview of an unlocked entry, scaled to fit.
   * @param type entry type
   * @param id   entry index
   * @param x x offset
   * @param y y offset
   * @param w target width
   * @param h target height
   */
  private static void drawCard(int type, int id, int x, int y, int w, int h) {
    int spriteId = -1;
    int frame = 0;
    int previousFrame = -1;
    if (type == 0) {
      spriteId = IceAgeCanvas.animalTable[id][12];
      if (IceAgeCanvas.sprites[spriteId] == null) {
        return;
      }
      frame = IceAgeCanvas.animalTable[id][13];
      final int animAnim = IceAgeCanvas.animalTable[id][17];
      // Item previews switch a shared sprite sheet's animation. The previous animation is
      // remembered here and restored at the end so other users of the sheet are not affected.
      previousFrame = IceAgeCanvas.sprites[spriteId].currentPalette;
      IceAgeCanvas.sprites[spriteId].setPalette(animAnim);
    } else if (type == 1) {
      spriteId = IceAgeCanvas.buildingTable[id][10];
      frame = IceAgeCanvas.buildingTable[id][11];
    } else if (type == 2) {
      spriteId = IceAgeCanvas.stageTable[id][1];
      frame = IceAgeCanvas.stageTable[id][2];
    }
    if (spriteId >= 0 && frame >= 0) {
      GameController.setTileValue(40, 11, 5, spriteId);
      GameController.setTileValue(40, 11, 7, frame);
      GameController.drawSprite(Platform.graphics, 40, 10, false, x, y);
      GameController.applyArrayOffset(IceAgeCanvas.tempRect, 40, 11, false);
      final int scale;
      // The preview is drawn inside the card frame (element 10) and shrunk to fit w x h, never
      // enlarged.
      scale = calcItemScale(w, h, IceAgeCanvas.tempRect) + 0;
      drawWithScale(scale, 40, 11, x + 0, y, true);
    }
    if (previousFrame >= 0) {
      IceAgeCanvas.sprites[spriteId].setPalette(previousFrame);
    }
  }

  /**
   * Initialize the decorative sprites and particle buffer of the unlock screen.
   */
  private static void initParticles() {
    sprites = new Sprite[5];
    for (int i = 0; i < sprites.length; i++) {
      sprites[i] = new Sprite(IceAgeCanvas.sprites[145], 0, 0);
      placeSprite(sprites[i]);
      sprites[i].reset();
    }
    particles = new int[120][9];
    particleTimer = 0;
  }

  /**
   * Clear references to the particle buffers.
   */
  private static void clearParticles() {
    sprites = null;
    particles = (int[][]) null;
  }

  /**
   * Animate particles and reposition finished sprites.
   */
  private static void updateParticles() {
    if (sprites != null) {
      for (int slot = 0; slot < sprites.length; slot++) {
        if (sprites[slot] != null && sprites[slot].animation >= 0) {
          if (sprites[slot].isDone()) {
            placeSprite(sprites[slot]);
          } else {
            sprites[slot].updateFrame(Platform.frameDelta);
          }
        }
      }
    }
    int active = 0;
    // Particle layout: [0] alive flag, [1] frame timer, [2] sheet, [3] animation, [4] frame, [5]
    // x, [6] y, [7] x speed, [8] y speed. particles must have been allocated by initParticles.
    for (int id = 0; id < particles.length; id++) {
      if (particles[id] != null && particles[id][0] == 1) {
        final int x = particles[id][5];
        final int y;
        // Particles that leave the screen by more than 70 pixels on the left, the right or the top
        // are freed. Falling below the bottom does not free them.
        if ((y = particles[id][6]) < -70 || x < -70 || x > Platform.getScreenWidth() + 70) {
          particles[id][0] = 0;
          continue;
        }
        final int speedX = particles[id][7];
        final int speedY = particles[id][8];
        // Velocity is scaled by 20 / 1000. Example: a speed of 500 moves 10 pixels per update,
        // independent of frameTime.
        particles[id][5] += (speedX * 20) / 1000;
        particles[id][6] += (speedY * 20) / 1000;
        active++;
        final int imgSrc = particles[id][2];
        final int animSet = particles[id][3];
        final int frames;
        if ((frames = IceAgeCanvas.sprites[imgSrc].getFrameCount(animSet)) <= 1) {
          continue;
        }
        particles[id][1] += Platform.frameDelta;
        final int currentFrame = particles[id][4];
        // A frame lasts getNextFrame * 40 ms. Leftover time is carried over so frame timing does
        // not drift.
        final int duration = IceAgeCanvas.sprites[imgSrc].getNextFrame(animSet, currentFrame % frames) * 40;
        if (particles[id][1] > duration) {
          particles[id][4] = (currentFrame + 1) % frames;
          particles[id][1] -= duration;
        }
      }
    }
    // After more than 80 ms without a spawn, one to four spawns are tried, limited to 120 live
    // particles. The timer resets only when a spawn succeeds.
    if (particleTimer > 80) {
      int spawn = Platform.randomRange(1, 4);
      while (spawn-- > 0 && active < 120) {
        final boolean inserted;
        if ((inserted = spawnParticle())) {
          active++;
          particleTimer = 0;
        }
      }
    } else {
      particleTimer += Platform.frameDelta;
    }
  }

  /**
   * Attempt to spawn a new particle in the particle buffer.
   * @return always {@code true}
   */
  private static boolean spawnParticle() {
    return true;
  }

  /**
   * Draw the particle buffers and their associated sprites.
   */
  private static void drawParticles() {
    if (sprites != null) {
      for (int i = 0; i < sprites.length; i++) {
        if (sprites[i] != null && sprites[i].animation >= 0) {
          sprites[i].update();
        }
      }
    }
    if (particles != null) {
      for (int p = 0; p < particles.length; p++) {
        if (particles[p] != null && particles[p][0] == 1) {
          final int spriteIndex;
          if ((spriteIndex = particles[p][2]) >= 0) {
            IceAgeCanvas.sprites[spriteIndex].draw(Platform.graphics, particles[p][3],
                particles[p][4], particles[p][5], particles[p][6], 0);
          }
        }
      }
    }
  }

  /**
   * Give a sprite a random animation and a random position on screen.
   * @param ex  sprite to place
   */
  private static void placeSprite(Sprite ex) {
    // Sprites appear in the middle half horizontally and between 1/8 and 3/4 of the height
    // vertically.
    ex.setAnim(Platform.randomRange(0, 6), 1);
    ex.setPosition(Platform.randomRange(Platform.getScreenWidth() >> 2, (Platform.getScreenWidth() >> 2) * 3),
              Platform.randomRange(Platform.getScreenHeight() >> 3, (Platform.getScreenHeight() >> 2) * 3));
  }

  /**
   * Initialize the floating label list.
   */
  public static void initFx() {
    pendingFx = new GameScreen();
    pendingFx.allocList(15);
    hasFxPending = false;
  }

  /**
   * Release the floating label list.
   */
  public static void clearFx() {
    pendingFx.releaseList();
    pendingFx = null;
    hasFxPending = false;
  }

  /**
   * Queue a floating label showing a value.
   * @param type label category
   * @param value numeric value
   * @param x  x position
   * @param y  y position
   * @param fixedToScreen  true when the position is in screen coordinates
   */
  public static void addFx(int type, int value, int x, int y,
      boolean fixedToScreen) {
    // A freed (null) slot is reused before the list grows. New entries start at age 0 with sheet
    // 11 and frame 0 unless the type below chooses otherwise.
    final int freeIdx;
    freeIdx = pendingFx.findFreeSlot();
    final int[] entry;
    (entry = new int[7])[0] = 0;
    entry[2] = 0;
    entry[1] = 11;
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
    default:
      break;
    }
    // Entry layout: [0] age, [1] sheet, [2] frame, [3] value, [4] x, [5] y, [6] 1 when in screen
    // coordinates.
    entry[3] = value;
    entry[4] = x;
    entry[5] = y;
    entry[6] = fixedToScreen ? 1 : 0;
    if (freeIdx >= 0) {
      pendingFx.setItemAt(entry, freeIdx);
    } else {
      pendingFx.addItem(entry, 15);
    }
    hasFxPending = true;
  }

  /**
   * Animate the queued floating labels.
   */
  public static void updateFx() {
    if (!hasFxPending || pendingFx == null) {
      return;
    }
    final int count = pendingFx.itemCount;
    // hasFxPending is rebuilt on every update and stays true while any slot is non-null. An entry
    // that expires this tick is nulled, so drawFx stops once all slots are empty.
    hasFxPending = false;
    for (int i = 0; i < count; i++) {
      final int[] entry;
      if ((entry = (int[]) pendingFx.getItemAt(i)) != null) {
        hasFxPending = true;
        advanceFx(entry);
        // A label lives 30 ticks; its slot is then nulled so findFreeSlot can reuse it.
        if (entry[0] >= 30) {
          pendingFx.setItemAt(null, i);
        }
      }
    }
  }

  /**
   * Advance the animation state for a single label; it rises every other tick.
   * @param entry label entry
   */
  private static void advanceFx(int[] entry) {
    if (entry == null || entry[0] >= 30) {
      return;
    }
    entry[0]++;
    // The label moves up one pixel on every odd tick, so it rises 15 pixels over its 30-tick life.
    if (entry[0] % 2 != 0) {
      entry[5]--;
    }
  }

  /**
   * Draw the floating labels of one coordinate space.
   * @param fixedToScreen true to draw screen-space labels, false for world-space ones
   */
  public static void drawFx(boolean fixedToScreen) {
    if (!hasFxPending || pendingFx == null) {
      return;
    }
    final int count = pendingFx.itemCount;
    for (int i = 0; i < count; i++) {
      final int[] entry;
      if ((entry = (int[]) pendingFx.getItemAt(i)) != null) {
        if (fixedToScreen && entry[6] == 1) {
          drawFxEntry(entry);
        } else if (!fixedToScreen && entry[6] != 1) {
          drawFxEntry(entry);
        }
      }
    }
  }

  /**
   * Render a single floating label.
   * @param entry label entry
   */
  private static void drawFxEntry(int[] entry) {
    if (entry == null || entry[0] >= 30) {
      return;
    }
    int destX = entry[4];
    int destY = entry[5];
    // World-space labels are shifted by the camera; screen-space labels are drawn where they were
    // queued.
    if (entry[6] != 1) {
      destX -= IceAgeCanvas.cameraX;
      destY -= IceAgeCanvas.cameraY;
    }
    GameController.setTileValue(38, 0, 5, entry[1]);
    GameController.setTileValue(38, 0, 7, entry[2]);
    GameController.drawSprite(Platform.graphics, 38, 0, false, destX, destY);
    String text = MapController.formatNumber(entry[3]);
    // Only positive values get a leading "+"; zero and negatives are shown as formatted.
    if (entry[3] > 0) {
      text = MapController.joinLocalized("+", text);
    }
    IceAgeCanvas.drawText(Platform.graphics, text, 38, 1, destX, destY);
  }

  /**
   * Set up the layout of the object detail screen.
   */
  public static void drawSidePanel() {
    GameController.setTileValue(39, 7, 14, 0);
    GameController.setTileValue(39, 8, 13, 0);
    final int w;
    w = Platform.getScreenWidth() >> 1;
    GameController.setTileValue(39, 9, 2, w);
    GameController.setTileValue(39, 9, 7, 0);
    GameController.setTileValue(39, 9, 9, 1);
    GameController.setTileValue(39, 10, 2, w - (LoadManager.getCellSprite(39, 10) >> 1));
  }

  /**
   * Bind the object detail screen to an object and capture its slot offsets for frame 0.
   * @param target object to show
   */
  public static void enterObject(VillageObject target) {
    // Leaves currentObject.data unchanged and stores the frame-0 slot offsets in savedOffsets. It
    // first copies data 8..15 aside, then computeSlotPositions(0) overwrites them, then the second
    // loop swaps the two sets back.
    currentObjectId = target.getTemplateId();
    currentObject = target;
    savedOffsets = new int[8];
    for (int i = 8; i <= 15; i++) {
      savedOffsets[i - 8] = currentObject.data[i];
    }
    currentObject.computeSlotPositions(0);
    // After this swap, savedOffsets holds the frame-0 offsets that drawObjectDetails adds to posX
    // and posY, and data 8..15 hold their values from before the call again.
    for (int i = 8; i <= 15; i++) {
      final int temp = savedOffsets[i - 8];
      savedOffsets[i - 8] = currentObject.data[i];
      currentObject.data[i] = temp;
    }
  }

  /**
   * Leave the object detail screen and release the bound object.
   */
  public static void exitObject() {
    currentObjectId = -1;
    currentObject = null;
    savedOffsets = null;
  }

  /**
   * Handle user selection inside the object detail screen.
   */
  public static void updateObjectMenu() {
    int nKey = Platform.getLastKey();
    selectedMenuItem = LoadManager.findTouchedCell(39, 0, 10);
    if (nKey == 11 || nKey == 5) {
      selectedMenuItem = 9;
    }
    if (IceAgeCanvas.testMode) {
      selectedMenuItem = 9;
    }
    if (selectedMenuItem != -1 && (nKey == 11 || nKey == 5)) {
      int message = 83;
      switch (selectedMenuItem) {
      case 9:
        message = 72;
        GameWorld.changeState(0);
        break;
      default:
        break;
      }
      GameController3.queueMessage(message);
    }
    if (IceAgeCanvas.backRequested) {
      GameWorld.changeState(0);
    }
  }

  /**
   * Draw the object detail screen.
   */
  public static void drawObjectMenu() {
    final int animalIndex = KungfuFishGame.findAnimalIndex(currentObjectId);
    for (int i = 0; i < 11; i++) {
      final short type;
      short[] entry;
      if ((type = (entry = IceAgeCanvas.layouts[39][i])[0])
          == 3) {
        String text = null;
        switch (i) {
        case 4:
          text = GameController.replaceFirst(GameController
              .getTileLabel(39, i), "{%0}", IceAgeCanvas.getText(IceAgeCanvas.animalTable[animalIndex][15]));
          break;
        case 5:
          final long duration;
          // Yield is the object's yield scale applied as a percentage, for example 150 * 40 / 100
          // = 60. The duration column is in tenths of a minute, for example 5 * 6000 = 30,000 ms.
          text = GameController.replaceFirst(GameController.replaceFirst(GameController
              .getTileLabel(39, i), "{%0}", MapController.formatNumber(currentObject.getLevelFactor()
                  * IceAgeCanvas.animalTable[animalIndex][10] / 100)), "{%1}", MapController.formatDuration(
              (duration = IceAgeCanvas.animalTable[animalIndex][9]) * 6000L));
          break;
        default:
          break;
        }
        IceAgeCanvas.drawText(Platform.graphics, text, 39, i, 0, 0);
      } else if (type == 2) {
        int drawId = 0;
        if (i == 6) {
          drawObjectDetails();
        } else {
          GameController.drawSprite(Platform.graphics, 39, i, false, 0, 0);
        }
      } else if (type == 1) {
        final boolean z = selectedMenuItem == i;
        LoadManager.drawCell(Platform.graphics, 39, i, z, false, 0, 0);
      }
    }
  }

  /**
   * Render the selected object with its slot sprites.
   */
  private static void drawObjectDetails() {
    if (currentObject == null) {
      return;
    }
    final short posX = GameController.getTileValue(39, 6, 2);
    int posY = GameController.getTileValue(39, 6, 3);
    final int animalIndex;
    // Template index 35 is lowered by 38 pixels. Any other template is lowered by 25 pixels when
    // its first slot sprite is more than 85 pixels tall.
    if ((animalIndex = KungfuFishGame.findAnimalIndex(currentObject.getTemplateId())) == 35) {
      posY += 38;
    } else {
      currentObject.slotSprites[0].sprite.getRect(IceAgeCanvas.tempRect, 2, 0, 0, 0, 0);
      final int h;
      if ((h = IceAgeCanvas.tempRect[3] - IceAgeCanvas.tempRect[1]) > 85) {
        posY += 25;
      }
    }
    currentObject.getAnim().draw(Platform.graphics, 0, 0, posX, posY, 0);
    final int base = currentObject.spriteOffset;
    for (int i = 0; i < 4; i++) {
      final Sprite spriteEntry;
      if ((spriteEntry = currentObject.slotSprites[0 + i]) != null) {
        final int anim = spriteEntry.sprite.currentPalette;
        spriteEntry.sprite.setPalette(base);
        spriteEntry.sprite.draw(Platform.graphics, (i < 2) ? 2 : 0, 0, posX + savedOffsets[i
            * 2], posY + savedOffsets[1 + i * 2], 0);
        spriteEntry.sprite.setPalette(anim);
      }
    }
  }

  /**
   * Reset the counter stored in {@code IceAgeCanvas.hitCount}.
   */
  private static void resetHitCount() {
    IceAgeCanvas.hitCount = 0;
  }

  /**
   * Present a message box with a localized body text.
   * @param type message type
   * @param action text id of the message
   */
  public static void showMessage(int type, int action) {
    setMode(type, action, null, true);
  }

  /**
   * Display a dialog that carries numeric parameters.
   * @param type dialog type
   * @param args numeric arguments
   */
  public static void showModeArgs(int type, int[] args) {
    showModeWithItem(type, -1, args);
  }

  /**
   * Show a dialog with a text id and numeric arguments.
   * @param type dialog type
   * @param action text id
   * @param args numeric arguments
   */
  public static void showModeWithItem(int type, int action, int[] args) {
    setMode(type, action, args, true);
  }

  /**
   * Show a dialog whose text has its placeholder replaced by the given text.
   * @param type dialog type
   */
  private static void showModeText(int type, int action, String text) {
    extraText = text;
    setMode(type, action, null, true);
  }

  /**
   * Set up a dialog without extra button texts.
   * @param type dialog type
   * @param action text id
   * @param args argument array or null
   * @param playSound {@code true} to play the opening sound
   */
  private static void setMode(int type, int action, int[] args, boolean playSound) {
    setModeFull(type, action, args, -1, -1, playSound);
  }

  /**
   * Configure the dialog while optionally playing an opening sound.
   * @param type dialog type
   * @param action text id
   * @param args optional arguments
   * @param textA id of the first extra text
   * @param textB id of the second extra text
   * @param playSound trigger sound when true
   */
  public static void setModeFull(int type, int action, int[] args, int textA,
      int textB, boolean playSound) {
    if (playSound) {
      GameController3.queueMessage(57);
    }
    // Leaving dialog type 5 for another type resets the hit counter.
    if (type != 5 && lastMode == 5) {
      resetHitCount();
    }
    mode = type;
    lastMode = type;
    modeArgs = args;
    textIdA = textA;
    textIdB = textB;
    isModeActive = true;
    isModeDismissed = false;
    choiceIndex = -1;
    switch (type) {
    case 10:
      // Type 10 takes its parameter, action and first text from args, so args needs at least three
      // entries.
      modeParam = args[0];
      modeAction = args[1];
      textIdA = args[2];
      break;
    case 6:
      IceAgeCanvas.canAcceptTask = false;
      break;
    case 7:
      IceAgeCanvas.isSaveAllowed = false;
      break;
    case 2:
    case 5:
    case 1:
    case 9:
    case 0:
    case 12:
    case 8:
      modeAction = action;
      // Action 3358 preselects the alternate (confirm) labels.
      if (modeAction == 3358) {
        useAltLabels = true;
      }
      break;
    default:
      break;
    }
    Platform.refresh();
  }

  /**
   * Show a dialog and set its extra parameter.
   * @param type dialog type
   * @param action text id
   * @param param extra parameter
   * @param textA id of the first extra text
   * @param textB id of the second extra text
   */
  public static void setModeWithParam(int type, int action, int param, int textA,
      int textB) {
    setModeFull(type, action, null, textA, textB, true);
    // Applied after setModeFull so the parameter overrides the reset done there.
    modeParam = param;
  }

  /**
   * Reset the active dialog to the idle state.
   */
  public static void clearMode() {
    mode = -1;
    isModeActive = false;
    isModeDismissed = false;
    modeArgs = null;
    textIdA = -1;
    textIdB = -1;
    extraText = null;
    choiceIndex = -1;
    modeParam = -1;
    IceAgeCanvas.setCameraOffset(58, 18, -20);
  }

  /**
   * Returns {@code true} when a dialog is currently active.
   * @return active flag
   */
  public static boolean isModeShowing() {
    return isModeActive;
  }

  /**
   * Mark the current dialog as dismissed.
   */
  private static void dismissMode() {
    isModeDismissed = true;
  }

  /**
   * Preserve the current dialog so it can be restored later.
   */
  public static void saveMode() {
    // Only mode, action, args and the dismissed flag are saved. Text ids, extra text and modeParam
    // are lost by the clearMode call that follows.
    if (isModeActive) {
      hasSavedMode = true;
      savedMode = mode;
      savedAction = modeAction;
      savedArgs = modeArgs;
      savedDismissed = isModeDismissed;
    }
    // Always clears the dialog, even when nothing was active to save.
    clearMode();
  }

  /**
   * Restore a previously saved dialog.
   */
  public static void restoreMode() {
    // With no snapshot only the snapshot state is cleared, and the current dialog is left
    // unchanged.
    if (hasSavedMode) {
      isModeActive = true;
      mode = savedMode;
      modeAction = savedAction;
      modeArgs = savedArgs;
      isModeDismissed = savedDismissed;
    }
    clearSaved();
  }

  /**
   * Clear the saved dialog snapshot.
   */
  private static void clearSaved() {
    hasSavedMode = false;
    savedMode = 0;
    savedAction = 0;
    savedArgs = null;
    savedDismissed = false;
  }

  /**
   * Darken the screen before a dialog is rendered.
   */
  private static void prepareScreen() {
	Platform.setBlend(0);
    Platform.setColor(0x77000000);
    Platform.fillRect(Platform.graphics, 0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
  }

  /**
   * Update logic for the currently active dialog.
   * @return {@code true} if the dialog was closed by a choice
   */
  public static boolean updateMode() {
    boolean z = false;
    switch (mode) {
    case 0:
    case 12:
      z = handleModeAction();
      break;
    case 7:
      final boolean done;
      if (done = ShopMenu.updateMenu()) {
        dismissMode();
      }
      break;
    case 1:
    case 2:
    case 9:
    case 10:
      z = handleModeAction();
      break;
    case 8:
      z = handleModeAction();
      break;
    default:
      break;
    }
    return z;
  }

  /**
   * Draw the active dialog.
   */
  public static void drawMode() {
    prepareScreen();
    switch (mode) {
    case 3:
      return;
    case 5:
    case 0:
    case 1:
    case 2:
    case 8:
    case 9:
    case 10:
    case 12:
      drawModeButtons();
      return;
    case 7:
      ShopMenu.drawTierDetail();
      break;
    case 4:
      return;
    case 6:
      return;
    default:
      break;
    }
  }

  /**
   * Update logic for dialogs that contain buttons.
   * @return {@code true} when the dialog was closed by a choice
   */
  private static boolean handleModeAction() {
    boolean handled = false;
    // The element ranges per mode must match drawModeButtons so the selectable buttons are the
    // ones drawn.
    int rangeStart = 0;
    int rangeEnd = 6;
    if (mode == 8) {
      rangeStart = 7;
      rangeEnd = 11;
    } else if (mode == 2) {
      rangeStart = 12;
      rangeEnd = 18;
      if (modeParam == 3462) {
        rangeEnd = 19;
      }
    } else if (mode == 0) {
      rangeStart = 27;
      rangeEnd = 31;
    } else if (mode == 9) {
      rangeStart = 20;
      rangeEnd = 26;
    } else if (mode == 10) {
      rangeStart = 52;
      rangeEnd = 58;
    } else if (mode == 12) {
      rangeStart = 59;
      rangeEnd = 63;
    }
    choiceIndex = LoadManager.findTouchedCell(58, rangeStart, rangeEnd);
    int nKey = Platform.getLastKey();
    if (mode == 8) {
      if (nKey == 5 || nKey == 11) {
        choiceIndex = 10;
      }
    } else if (mode != 2 && mode != 1 && mode != 9) {
      if (mode == 0) {
        if (nKey == 5 || nKey == 11) {
          choiceIndex = 30;
        }
      } else if (mode == 10) {
        choiceIndex = 54;
        if (nKey == 19) {
          isModeDismissed = true;
          GameController3.queueMessage(65);
        }
      }
    } else {
      if (nKey == 3 || nKey == 4 || nKey == 10 || nKey == 12) {
        useAltLabels = !useAltLabels;
        GameController3.queueMessage(90);
      }
      if (mode == 2) {
        if (useAltLabels) {
          choiceIndex = 13;
        } else {
          choiceIndex = 16;
        }
      } else if (mode == 1) {
        if (useAltLabels) {
          choiceIndex = 2;
        } else {
          choiceIndex = 5;
        }
      } else if (mode == 9) {
        if (useAltLabels) {
          choiceIndex = 21;
        } else {
          choiceIndex = 23;
        }
      }
      if (nKey == 5 || nKey == 11) {
        useAltLabels = false;
      }
    }
    if ((choiceIndex != -1 || IceAgeCanvas.testMode) && (nKey == 5 || nKey == 11
        || IceAgeCanvas.testMode)) {
      // These element ids are the confirm buttons of each dialog layout. In test mode, types 0, 8
      // and 12 count as confirmed.
      boolean saveButton = choiceIndex == 13 || choiceIndex == 2 || choiceIndex == 30
          || choiceIndex == 10 || choiceIndex == 21 || choiceIndex == 54 || choiceIndex == 62;
      if (IceAgeCanvas.testMode) {
        saveButton = (mode == 0 || mode == 8 || mode == 12);
      }
      if (saveButton) {
        // Action 3086 skips message 72 here and queues 84 in its own branch instead.
        if (modeAction != 3086) {
          GameController3.queueMessage(72);
        }
      } else {
        GameController3.queueMessage(65);
      }
      // When keepOpen is true the current dialog is dismissed and handleModeAction returns true.
      // Branches that open another dialog from here (showMessage, collectAllGifts) set it to
      // false, so the dialog they just opened is not dismissed right away.
      boolean keepOpen = true;
      switch (mode) {
      case 0:
      case 8:
      case 12:
        switch (modeAction) {
        case 3175:
          if (IceAgeCanvas.musicEnabled || IceAgeCanvas.soundEnabled) {
            IceAgeCanvas.setMusicEnabled(8, true, true);
          }
          if (!IceAgeCanvas.hasShownWelcome) {
            IceAgeCanvas.hasShownWelcome = true;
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
          ShopMenu.returnToMainMenu();
          break;
        case 3412:
        case 3453:
        case 3478:
        case 3481:
        case 3482:
        case 3485:
          if (IceAgeCanvas.hasPendingPopup) {
            IceAgeCanvas.hasPendingPopup = false;
          } else {
            ShopMenu.setState(5);
          }
          break;
        case 3429:
          if (isModeFlag) {
            showMessage(5, 31);
            keepOpen = false;
          } else {
            keepOpen = true;
          }
          break;
        case 4121:
          if (IceAgeCanvas.currentState == 3 && !GameController2.isKeyPressed(8)) {
            GameController3.scheduleTrigger(8, 0);
          }
          break;
        case 16398:
          IceAgeCanvas.backRequested = true;
          break;
        case 16435:
          GameController2.setState(2);
          break;
        case 16436:
          if (IceAgeCanvas.currentState == 7) {
            GameWorld.changeState(0);
          } else {
            GameController2.setState(2);
          }
          break;
        case 16438:
          MissionController.releaseResources();
          break;
        default:
          break;
        }
        break;
      case 1:
      case 2:
      case 9:
      case 10:
        switch (modeAction) {
        case 3086:
          if (saveButton) {
            GameController3.queueMessage(84);
            GameController2.cancelPendingMove();
          }
          break;
        case 3087:
          if (saveButton) {
            IceAgeCanvas.openShop(false, true);
          }
          break;
        case 3088:
          if (saveButton) {
            IceAgeCanvas.openShop(true, true);
          }
          break;
        case 3344:
        case 3410:
          if (saveButton) {
            IceAgeCanvas.actionA = 8;
            IceAgeCanvas.actionB = 38;
            IceAgeCanvas.actionC = -1;
            GameWorld.changeState(0);
            MapController.executeAction(IceAgeCanvas.actionA, IceAgeCanvas.actionB, IceAgeCanvas.actionC);
          }
          break;
        case 3345:
          if (saveButton) {
            GameController2.setState(1);
          }
          break;
        case 3346:
          if (saveButton) {
            GameWorld.changeState(0);
            MapController.executeAction(8, 38, -1);
          }
          break;
        case 3358:
          if (saveButton) {
            if (IceAgeCanvas.pendingBuilding != null) {
              // modeArgs holds the item index followed by three costs. Only the first positive
              // cost is charged, checked for stat 3, then 2, then 5.
              final int itemIndex = modeArgs[0];
              final int costA = modeArgs[1];
              final int costB = modeArgs[2];
              final int costC = modeArgs[3];
              if (costA > 0) {
                addStat(3, -costA);
              } else if (costB > 0) {
                addStat(2, -costB);
              } else if (costC > 0) {
                addStat(5, -costC);
              }
              setLimit(IceAgeCanvas.pendingBuilding.getTemplateId(), itemIndex);
              IceAgeCanvas.pendingBuilding.setAnimIndex(itemIndex);
              IceAgeCanvas.pendingBuilding.computeHeaderPosition();
              IceAgeCanvas.pendingBuilding.computeSlotPositions(IceAgeCanvas.pendingBuilding.mainSprite.animation);
              IceAgeCanvas.pendingBuilding.setSlotOffsets(IceAgeCanvas.pendingBuilding.mainSprite.animation);
              IceAgeCanvas.pendingBuilding.getCornerA(IceAgeCanvas.tmpPoint);
              GameController.centerOnPoint(200, IceAgeCanvas.tmpPoint[0], IceAgeCanvas.tmpPoint[1]);
              IceAgeCanvas.checkMissionFinish(29, IceAgeCanvas.pendingBuilding.templateId);
              VillageSave.setFlag(16);
            }
            GameWorld.changeState(0);
          }
          break;
        case 3360:
          if (saveButton) {
            MissionController.releaseResources();
          }
          break;
        case 3364:
        case 3366:
        case 3367:
        case 3413:
        case 3475:
        case 3476:
        case 3477:
          if (saveButton) {
            ShopMenu.handleSave(IceAgeCanvas.selectedTier);
          }
          break;
        case 3368:
        case 3374:
          if (saveButton) {
            if (IceAgeCanvas.isStoreMode) {
              ShopMenu.scheduleAction(2);
            } else {
              ShopMenu.requestRetry();
            }
          }
          break;
        case 3369:
          if (saveButton) {
            ShopMenu.handleSave(IceAgeCanvas.selectedTier);
          }
          break;
        case 3371:
          if (saveButton) {
            ShopMenu.setState(10);
          }
          break;
        case 3411:
          if (saveButton) {
            Platform.clearPage();
            ShopMenu.setState(0);
            if (IceAgeCanvas.hasPendingGifts || IceAgeCanvas.pendingGiftCount > 0) {
              ShopMenu.returnToMainMenu();
            }
          }
          break;
        case 3447:
          if (saveButton) {
            keepOpen = collectAllGifts();
          }
          break;
        case 15381:
          if (saveButton) {
            showMessage(3, 0);
            keepOpen = false;
          }
          break;
        case 16425:
          if (saveButton) {
            dismissAll();
            keepOpen = false;
          }
          break;
        case 17452:
          if (saveButton) {
            MissionController.setToggleFlags(true);
          }
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }
      // dismissMode only flags the active dialog. If a branch above replaced it through
      // setModeFull, the flag would hit the new dialog, which is why those branches clear
      // keepOpen.
      if (keepOpen) {
        handled = true;
        dismissMode();
      }
    }
    return handled;
  }

  /**
   * Draw the elements of the active dialog.
   */
  private static void drawModeButtons() {
    int rangeStart = 0;
    int rangeEnd = 6;
    if (mode == 8) {
      rangeStart = 7;
      rangeEnd = 11;
    } else if (mode == 2) {
      rangeStart = 12;
      rangeEnd = 18;
      if (modeParam == 3462) {
        rangeEnd = 19;
      }
    } else if (mode == 0) {
      rangeStart = 27;
      rangeEnd = 31;
    } else if (mode == 5) {
      rangeStart = 27;
      rangeEnd = 32;
    } else if (mode == 9) {
      rangeStart = 20;
      rangeEnd = 26;
    } else if (mode == 10) {
      rangeStart = 52;
      rangeEnd = 58;
    } else if (mode == 12) {
      rangeStart = 59;
      rangeEnd = 63;
    }
    for (int i = rangeStart; i <= rangeEnd; i++) {
      // Type 5 shares the element range of type 0 but leaves out elements 30 and 31.
      if (mode == 5 && (i == 30 || i == 31)) {
        continue;
      }
      final short type;
      short[] entry;
      if ((type = (entry = IceAgeCanvas.layouts[58][i])[0])
          == 3) {
        String text = null;
        switch (i) {
        case 3:
        case 11:
        case 14:
        case 22:
        case 31:
        case 55:
        case 63:
          if (textIdA != -1) {
            text = IceAgeCanvas.getText(textIdA);
          }
          break;
        case 57:
          if (modeParam != -1) {
            text = IceAgeCanvas.getText(modeParam);
          }
          break;
        case 6:
        case 17:
        case 24:
          if (textIdB != -1) {
            text = IceAgeCanvas.getText(textIdB);
          }
          break;
        case 19:
          if (modeParam != -1) {
            text = IceAgeCanvas.getText(modeParam);
          }
          break;
        case 1:
        case 8:
        case 18:
        case 26:
        case 28:
        case 53:
        case 60:
          text = IceAgeCanvas.getText(modeAction);
          switch (modeAction) {
          case 3420:
          case 3421:
            text = IceAgeCanvas.extraMsg;
            break;
          case 3364:
            text = GameController.replaceFirst(text, "{X}", GameController.toDisplayText(
                IceAgeCanvas.tierNames[IceAgeCanvas.selectedTier]));
            break;
          case 3369:
            text = GameController.replaceFirst(text, "{%0}", GameController.toDisplayText(
                IceAgeCanvas.tierNames[IceAgeCanvas.selectedTier]));
            break;
          case 3366:
          case 3367:
          case 3413:
          case 3475:
          case 3476:
          case 3477:
            text = GameController.replaceFirst(text, "{%0}", GameController.toDisplayText(
                IceAgeCanvas.tierNames[IceAgeCanvas.selectedTier]));
            if (IceAgeCanvas.itemType != 9 && IceAgeCanvas.itemType != 13) {
              if (IceAgeCanvas.itemType == 12) {
                final String suffix = IceAgeCanvas.getText(3473);
                text = new StringBuffer().append(text).append(" ").append(suffix)
                   .toString();
              } else if (IceAgeCanvas.itemType == 11) {
                    final String amountText = String.valueOf(IceAgeCanvas.tierPrices[IceAgeCanvas.selectedTier]);
                    final String currency = (IceAgeCanvas.coinCurrency ? "Coin" : "Cash");
                    text = GameController.replaceFirst(text, "{%1}", new StringBuffer().append(amountText).append(" ").append(currency).toString());
              }
              break;
            }
            final String suffix = IceAgeCanvas.getText(3370);
            text = new StringBuffer().append(text).append(" ").append(suffix)
                .toString();
            break;
          case 3346:
          case 3087:
          case 3088:
            text = GameController.replaceFirst(text, "{%0}", MapController.formatNumber(modeArgs[0]));
            break;
          case 3086:
            text = GameController.replaceFirst(text, "{%0}", MapController.formatNumber(modeArgs[0]));
            break;
          case 3450:
          case 3451:
            text = GameController.replaceFirst(text, "{%0}", GameController.replaceFirst(IceAgeCanvas.getText(modeArgs[0]), "{%0}", MapController.formatNumber(modeArgs[1])));
            break;
          default:
            break;
          }
          // extraText replaces {%0} only if the specific replacement above left that placeholder
          // in place.
          if (extraText != null) {
            text = GameController.replaceFirst(text, "{%0}", extraText);
          }
          break;
        default:
          break;
        }
        IceAgeCanvas.drawLabel(Platform.graphics, text, 58, i);
      } else if (type == 2) {
        GameController.drawSprite(Platform.graphics, 58, i, false, 0, 0);
      } else if (type == 1) {
        LoadManager.drawCell(Platform.graphics, 58, i, choiceIndex == i, false, 0, 0);
      }
    }
    if (MissionController.findActiveMissionIndex() == 9 && MissionController.isTurnState(3)) {
      MissionController.moveCursorToRect(58, 2, 2);
    }
  }

  /**
   * Initialize the popup queue.
   */
  public static void initMessageQueue() {
    messageQueue = new GameScreen();
    messageQueue.allocList(8);
    messageDelay = 0;
  }

  /**
   * Add a popup entry to the queue.
   * @param absCap  entry descriptor; element 0 is the popup type
   */
  public static void enqueueMessage(int[] absCap) {
    messageQueue.addItem(absCap, 8);
  }

  /**
   * Open the next queued popup when nothing else is shown.
   */
  public static void tickMessages() {
    int count;
    int[] message;
    // Popups wait while a dialog or another popup is active, and also while screen 7 shows a
    // dialog.
    if (isModeActive || subActive) {
      return;
    }
    if (GameController.isScreen(7) && IceAgeCanvas.activeDialog != -1) {
      return;
    }
    // Leaves two ticks between consecutive popups, so each popup's state settles before the next
    // one opens.
    if (messageDelay > 0) {
      messageDelay--;
      return;
    }
    if ((count = messageQueue.itemCount) <= 0) {
      // Once the queue has emptied after growing, it is shrunk back to its initial capacity of 8.
      if (messageQueue.getCapacity() > 8) {
        messageQueue.allocList(8);
      }
      return;
    }
    message = (int[]) messageQueue.getItemAt(0);
    if (message != null) {
      dispatchMessage(message[0], message);
    }
    // The head entry is removed even when it is null, so a null entry cannot block the queue.
    messageQueue.removeItemAt(0);
    messageDelay = 2;
  }

  /**
   * Open a queued popup.
   * @param type  popup type
   * @param args  popup parameters
   */
  private static void dispatchMessage(int type, int[] args) {
    subMode = type;
    subArgs = args;
    subDone = false;
    subActive = true;
    subSetup = false;
    switch (type) {
    // Type 0 is the level-up popup queued by gainLevel; args[1] is the new level whose unlocks are
    // collected.
    case 0:
      GameController3.queueMessage(78);
      applyBuildingUnlocks(args[1]);
      subDone = true;
      return;
    case 1:
      GameController3.queueMessage(81);
	  MissionController.setCurrentMission(args[1]);
      GameWorld.changeState(12);
      // Type 1 hands control to state 12 right away, so the popup tracker is cleared instead of
      // waiting for markDone.
      clearSub();
      break;
    default:
      break;
    }
  }

  /**
   * Mark the current popup as finished.
   */
  private static void markDone() {
    subSetup = true;
  }

  /**
   * Reset the popup tracker.
   */
  public static void clearSub() {
    subMode = -1;
    subArgs = null;
    subActive = false;
    subSetup = false;
  }

  /**
   * Update the currently active popup.
   */
  public static void updateSub() {
    switch (subMode) {
    case 0:
      handleMenuSelect();
      break;
    default:
      break;
    }
  }

  /**
   * Draw the active popup.
   */
  public static void drawSub() {
    switch (subMode) {
    case 0:
      drawMenuItems();
      break;
    default:
      break;
    }
  }

  /**
   * Begin a scaled drawing scope.
   * @param size scale percentage
   */
  public static void beginDialog(int size) {
    Platform.beginScale(18);
    Platform.applyScale(18, 1, size);
  }

  /**
   * End a scaled drawing scope.
   */
  public static void endDialog() {
    Platform.endScale(18);
  }

  /**
   * Calculate the scale percentage that fits a rectangle into the given size.
   * @param targetW desired width
   * @param targetH desired height
   * @param target  rectangle as left, top, right, bottom
   * @return percentage scale (1-100)
   */
  public static int calcItemScale(int targetW, int targetH, int[] target) {
    if (target == null || target.length < 4) {
      IceAgeCanvas.logMessage("Error itemRect in Pfx_CalcGfxItemScale( int DesW, int DesH, int[] itemRect ) ");
    }
    // Logs a null or short rectangle but still reads target[0..3], so such input ends in an
    // exception here.
    return calcScale(targetW, targetH, target[2] - target[0], target[3] - target[1]);
  }

  /**
   * Calculate the scale percentage from widths and height.
   * @param targetW   target width
   * @param targetH   target height
   * @param srcW      source width
   * @param srcH      source height
   * @return percentage scale (1-100)
   */
  public static int calcScale(int targetW, int targetH, int srcW, int srcH) {
    if (srcW <= 0 || srcH <= 0) {
      return 100;
    }
    // Only ever shrinks: the smaller of the width and height ratios wins and 100 is the ceiling.
    // Example: a 90 x 60 source into 45 x 45 gives min(50, 75) = 50.
    int minScale = 100;
    if (srcW > targetW) {
      minScale = targetW * 100 / srcW;
    }
    int scaleH;
    if (srcH > targetH && (scaleH = targetH * 100 / srcH) < minScale) {
      minScale = scaleH;
    }
    // Integer division can reach 0 for very large sources, so the scale is floored at 1 percent.
    if (minScale <= 0) {
      minScale = 1;
    }
    return minScale;
  }

  /**
   * Draw a layout element scaled to fit the given size.
   * @param targetW desired width
   * @param targetH desired height
   * @param layout layout id
   * @param element element id
   * @param x x offset
   * @param y y offset
   * @param mirrored passed on, not used for drawing
   */
  public static void drawScaled(int targetW, int targetH, int layout, int element, int x,
      int y, boolean mirrored) {
    GameController.applyArrayOffset(scaleRect, layout, element, false);
    final int scale;
    scale = calcItemScale(targetW, targetH, scaleRect);
    drawWithScale(scale, layout, element, x, y, mirrored);
  }

  /**
   * Draw a layout element at the origin using a pre-calculated scale.
   * @param scale percentage scale
   * @param layout layout id
   * @param element element id
   * @param mirrored passed on, not used for drawing
   */
  public static void drawScaledAt(int scale, int layout, int element,
	    boolean mirrored) {
    drawWithScale(scale, layout, element, 0, 0, mirrored);
  }

  /**
   * Draw a layout element using a pre-calculated scale.
   * @param scale percentage scale
   * @param layout layout id
   * @param element element id
   * @param x x offset
   * @param y y offset
   * @param mirrored not used
   */
  public static void drawWithScale(int scale, int layout, int element, int x,
      int y, boolean mirrored) {
    // At exactly 100 percent no scale scope is opened, so nothing is pushed onto scale slot 18.
    if (scale != 100) {
      Platform.beginScale(18);
      Platform.applyScale(18, 1, scale);
    }
    GameController.drawSprite(Platform.graphics, layout, element, false,
        x, y);
    if (scale != 100) {
      Platform.endScale(18);
    }
  }

  /**
   * Free the cached images of every loaded sprite sheet; drawing builds them again.
   */
  private static void tickAllSprites() {
    // Assumes sprites has at least 206 entries; empty sheets are skipped.
    for (int i = 0; i < 206; i++) {
      if (IceAgeCanvas.sprites[i] != null) {
        IceAgeCanvas.sprites[i].freeModuleImages();
      }
    }
  }

  /**
   * Start the unlock animation on the selected cell.
   */
  private static void createSpriteEntry() {
    sceneId = 1;
    activeSprite = new Sprite(IceAgeCanvas.sprites[109], 0, 0);
    activeSprite.setAnim(0, 1);
    final int tileX, tileY;
    tileX = MapController.indexToX(IceAgeCanvas.hoverIndex);
    tileY = MapController.indexToRow(IceAgeCanvas.hoverIndex);
    final int px, py;
    px = GameWorld.tileToScreenX(tileX, tileY);
    py = GameWorld.tileToScreenY(tileX, tileY);
    activeSprite.x = px;
    activeSprite.y = py;
    GameController.startScroll(1200, px + 50, py - 185);
    isSpriteIntro = true;
  }

  /**
   * Render the unlock animation relative to the camera.
   */
  public static void drawSpriteEntry() {
    if (activeSprite != null) {
      final int px, py;
      final int offsetX, offsetY;
      px = activeSprite.x;
      py = activeSprite.y;
      offsetX = px - IceAgeCanvas.cameraX;
      offsetY = py - IceAgeCanvas.cameraY;
      // The sprite keeps world coordinates and is moved to screen coordinates only while it draws,
      // then restored.
      activeSprite.setPosition(offsetX + 22, offsetY - 16);
      activeSprite.update();
      activeSprite.setPosition(px, py);
    }
  }

  /**
   * Reset the cell purchase screen.
   */
  public static void initRows() {
    sceneId = 0;
    selectedRow = -1;
    int i = 0;
    for (int j = 0; j < IceAgeCanvas.slotsReady.length; j++) {
      if (!IceAgeCanvas.slotsReady[j]) {
        i++;
      }
    }
    // The cost row follows the number of unlocked cells minus two, floored at 0. Example: 5
    // unlocked cells use row 3.
    rowOffset = i - 2;
    if (rowOffset < 0) {
      rowOffset = 0;
    }
    selectedRow = 6;
    ShopMenu.setItemList(0, new int[] {
        6, 12
    }, 2, 1);
  }

  /**
   * Handle input on the cell purchase screen.
   * @return {@code true} when a choice is highlighted
   */
  public static boolean updateRows() {
    int keyCode = 0;
    if ((keyCode = Platform.getLastKey()) == 19) {
      selectedRow = 2;
    }
    if (ShopMenu.moveCursor()) {
      selectedRow = IceAgeCanvas.items[IceAgeCanvas.selectedIndex];
    }
    if (IceAgeCanvas.testMode) {
      selectedRow = 2;
    }
    boolean handled = false;
    if (selectedRow != -1) {
      handled = true;
    }
    if ((keyCode == 11 || keyCode == 5 || keyCode == 19 || IceAgeCanvas.testMode)
        && selectedRow != -1) {
      switch (selectedRow) {
      case 6:
        buyRow(2);
        break;
      case 12:
        buyRow(1);
        break;
      case 2:
        GameController3.queueMessage(65);
        MapController.clearSelectedCell();
        GameWorld.changeState(0);
        break;
      default:
        break;
      }
    }
    return handled;
  }

  /**
   * Attempt to charge the player for the selected cell.
   * @param type cost column
   */
  private static void buyRow(int type) {
    boolean success = false;
    int message = 83;
    final int cost;
    // A cost of zero or less is free. Column 1 charges stat 3, column 2 charges stat 2, and column
    // 0 is reported to mission check 2 in finishRow.
    if ((cost = rowCosts[rowOffset][type]) <= 0) {
      success = true;
    } else if (type == 1) {
      if (!(success = addStat(3, -cost))) {
        payCost(2, 3, cost);
      } else {
        message = 67;
      }
    } else if (type == 2) {
      if (!(success = addStat(2, -cost))) {
        payCost(2, 2, cost);
      } else {
        message = 67;
      }
    }
    if (success) {
      IceAgeCanvas.slotsReady[IceAgeCanvas.hoverIndex] = false;
      createSpriteEntry();
    } else {
      message = 74;
    }
    if (message >= 0) {
      GameController3.queueMessage(message);
    }
  }

  /**
   * Draw the cell purchase screen.
   */
  private static void drawRows() {
    for (int i = 0; i < 17; i++) {
      final short type;
      short[] entry;
      if ((type = (entry = IceAgeCanvas.layouts[41][i])[0])
          == 3) {
        String text = null;
        if (i == 8) {
          final int i2;
          if ((i2 = rowCosts[rowOffset][2]) > 0) {
            text = MapController.formatNumber(i2);
          }
        } else {
          final int i2;
          if (i == 14 && (i2 = rowCosts[rowOffset][1]) > 0) {
            text = MapController.formatNumber(i2);
          }
        }
        IceAgeCanvas.drawText(Platform.graphics, text, 41, i, 0, 0);
      } else if (type == 2) {
        int drawId = 0;
        GameController.drawSprite(Platform.graphics, 41, i, false, 0, 0);
      } else if (type == 1) {
        final boolean selected = selectedRow == i;
        LoadManager.drawCell(Platform.graphics, 41, i, selected, false, 0, 0);
      }
    }
  }

  /**
   * Finalize the cell purchase and refresh the world.
   */
  private static void finishRow() {
    MapController.refreshGroup(IceAgeCanvas.hoverIndex);
    updateGroupThree();
    IceAgeCanvas.mapDirty = true;
    GameWorld.changeState(0);
    IceAgeCanvas.checkMissionFinish(2, rowCosts[rowOffset][0]);
    IceAgeCanvas.hoverIndex = -1;
  }

  /**
   * Update either the purchase screen or the unlock animation.
   */
  public static void updateRowScene() {
    if (sceneId == 0) {
      updateRows();
      return;
    }
    if (sceneId == 1) {
      GameWorld.updateGameplay();
      if (activeSprite != null) {
        activeSprite.updateFrame(Platform.frameDelta);
        // The message is queued once, at frame 3 of the animation; the cell is finalized only
        // after the animation ends.
        if (isSpriteIntro && activeSprite.frame >= 3) {
          GameController3.queueMessage(51);
          isSpriteIntro = false;
        }
        if (activeSprite.isDone()) {
          activeSprite = null;
          finishRow();
        }
      }
    }
  }

  /**
   * Draw either the purchase screen or the world during the unlock animation.
   */
  public static void drawRowScene() {
    if (sceneId == 0) {
      drawRows();
      return;
    }
    if (sceneId == 1) {
      GameWorld.updateCurrentState();
    }
  }

  /**
   * Draw a marker on a locked cell.
   * @param cell cell index
   */
  public static void drawCellMarker(int cell) {
    if (cell >= 0 && cell < IceAgeCanvas.slotsReady.length && IceAgeCanvas.slotsReady[cell]) {
      final int col = MapController.indexToX(cell);
      final int row = MapController.indexToRow(cell);
      IceAgeCanvas.computeScreenPoint(GameWorld.tileToScreenX(col, row), GameWorld.tileToScreenY(col, row));
      final int x = IceAgeCanvas.screenPointX - IceAgeCanvas.cameraX;
      final int y = IceAgeCanvas.screenPointY - IceAgeCanvas.cameraY;
      IceAgeCanvas.sprites[14].drawFrame(Platform.graphics, 30, x, y, 0);
    }
  }

  /**
   * Occasionally start a snow shower.
   */
  public static void tickWeather() {
    if (isSnowing) {
      return;
    }
    // Every 54 seconds of frame time there is a 30 percent chance of snow; the timer restarts
    // either way.
    if (snowTimer > 54000) {
      snowTimer = 0;
      if (Platform.randomRange(0, 100) < 30) {
        startSnow();
      }
    } else {
      snowTimer += Platform.frameDelta;
    }
  }

  /**
   * Begin a snow shower.
   */
  private static void startSnow() {
    snowTimer = 0;
    snowCounter = 0;
    isSnowing = true;
    snowflakes = new int[60][];
    IceAgeCanvas.logMessage("Weather Snow=======================");
  }

  /**
   * End the snow shower.
   */
  public static void stopSnow() {
    snowCounter = 0;
    isSnowing = false;
    snowflakes = (int[][]) null;
    snowTimer = 0;
    IceAgeCanvas.logMessage("End Snow=======================");
  }

  /**
   * Animate all active flakes; the shower ends once no flake is left after its duration.
   */
  public static void updateSnow() {
    if (!isSnowing) {
      return;
    }
    snowTimer += Platform.frameDelta;
    // After 35 seconds no new flakes spawn, and the shower ends once every flake has left the
    // screen.
    boolean stopping = snowTimer > 35000;
    int activeCount = 0;
    for (int i = 0; i < snowflakes.length; i++) {
      if (snowflakes[i] != null && snowflakes[i][0] == 1) {
        final int x = snowflakes[i][2];
        final int y;
        // Flake layout: [0] alive, [1] frame, [2] x, [3] y, [4] x speed, [5] y speed, [6] landing
        // y.
        if ((y = snowflakes[i][3]) > snowflakes[i][6] || x > Platform.getScreenWidth() + 15) {
          snowflakes[i][0] = 0;
          continue;
        }
        // Adds 0 to 3 to the x speed on every update as drift.
        final int speedX = snowflakes[i][4] + Platform.randomRange(0, 3);
        final int speedY = snowflakes[i][5];
        snowflakes[i][2] += (speedX * 20) / 1000;
        snowflakes[i][3] += (speedY * 20) / 1000;
        activeCount++;
      }
    }
    if (stopping) {
      if (activeCount <= 0) {
        stopSnow();
      }
    } else if (snowCounter > 80) {
      int spawn = Platform.randomRange(1, 4);
      while (spawn-- > 0 && activeCount < 60) {
        final boolean inserted;
        if ((inserted = spawnSnow())) {
          activeCount++;
          snowCounter = 0;
        }
      }
    } else {
      snowCounter += Platform.frameDelta;
    }
  }

  /**
   * Spawn a new snowflake particle.
   * @return always {@code false}
   */
  private static boolean spawnSnow() {
    return false;
  }

  /**
   * Draw the snow overlay.
   */
  public static void drawSnow() {
    if (!isSnowing) {
      return;
    }
	if (!IceAgeCanvas.effectsEnabled) {
      return;
    }
    if (snowflakes != null) {
      for (int i = 0; i < snowflakes.length; i++) {
        if (snowflakes[i] != null && snowflakes[i][0] == 1) {
          IceAgeCanvas.sprites[138].drawFrame(Platform.graphics, snowflakes[i][1],
              snowflakes[i][2], snowflakes[i][3], 0);
        }
      }
    }
  }

  /**
   * Clear expired timers and save when any expired.
   */
  public static void tickTimers() {
    final long now = VillageSave.currentTimeOffset();
    int fFlag = 0;
    for (int i = 0; IceAgeCanvas.timers != null && i < IceAgeCanvas.timers.length; i++) {
      for (int k = 0; k < 4; k++) {
        // Zero means the timer is unset; other values are absolute times compared with the save
        // clock.
        if (IceAgeCanvas.timers[i][k] == 0L || now < IceAgeCanvas.timers[i][k]) {
          continue;
        }
        // Column 3 counts only while building buildingTable[22][0] is placed; otherwise the timer
        // is dropped without counting a gift.
        if (k == 3) {
          VillageObject ex;
          if ((ex = VillageObject.findInCell(IceAgeCanvas.buildingTable[22][0], 2)) == null) {
            IceAgeCanvas.timers[i][k] = 0L;
            continue;
          }
          IceAgeCanvas.giftCount++;
          IceAgeCanvas.giftCountShown = IceAgeCanvas.giftCount;
          if (GameWorld.isAtBaseLevel()) {
            IceAgeCanvas.giftCountSaved = IceAgeCanvas.giftCountShown;
          }
        }
        fFlag++;
        IceAgeCanvas.timers[i][k] = 0L;
      }
    }
    // Expired timers trigger a single save no matter how many fired.
    if (fFlag > 0) {
      VillageSave.setFlag(16);
    }
  }

  private static boolean collectAllGifts() {
    IceAgeCanvas.logMessage("===========  Social_Gift_All  ==============");
    long[] timer = null;
    int fFlag = 0;
    for (int i = 0; GameController2.isBonusActive() && i < IceAgeCanvas.neighborTimers.length; i++) {
      timer = parseLongs(IceAgeCanvas.neighborTimers[i]);
      // 86,400,000 ms is 24 hours. A neighbour is renewed only once a full day has passed since
      // its stored time.
      if (VillageSave.currentTimeOffset() - timer[1] < 86400000L) {
        continue;
      }
      timer[1] = VillageSave.currentTimeOffset();
      final int aw = Platform.randomRange(2, 19);
      // The next timer falls 2 to 19 hours after now. The int product peaks at 19 * 3,600,000 =
      // 68,400,000, which fits an int.
      IceAgeCanvas.timers[i][1] = timer[1] + aw * 60 * 60 * 1000;
      saveNeighbor(timer, i + IceAgeCanvas.neighborBase, false);
      fFlag = 1;
    }
    if (fFlag != 0) {
      IceAgeCanvas.logMessage("===========  fake npc  ==============");
      VillageSave.setFlag(16);
      GameScreen.showMessage(0, 3194);
    } else {
      GameScreen.showMessage(0, 16433);
    }
    // Always returns false because a message dialog was opened above, and handleModeAction must
    // not dismiss it.
    return false;
  }

  /**
   * Load a neighbour's timers and, once a day has passed, renew them and show a message.
   * @param type neighbour identifier
   * @param timer parsed timers, or null to parse them from the saved string
   */
  public static long[] loadTimers(final int type, long[] timer) {
    int q;
    if ((q = IceAgeCanvas.getVillageLevel(type)) != 1 && q != 3 || !isDisabled()) {
      if (timer == null && q > 4) {
        // Neighbour levels above 4 map to neighborTimers[q - 5]. Example: q = 5 uses index 0 and
        // text 3285.
        timer = parseLongs(IceAgeCanvas.neighborTimers[q - 4 - 1]);
      }
      // When timer is null and q is 4 or less, nothing is parsed, so callers must pass a timer
      // array for those levels.
      final long lastTime = timer[1];
      if (VillageSave.currentTimeOffset() - lastTime >= 86400000L && q > 4) {
        timer[1] = VillageSave.currentTimeOffset();
        final long now = timer[1];
        final int aw = Platform.randomRange(2, 19);
        IceAgeCanvas.timers[q - 4 - 1][1] = now + aw * 60 * 60 * 1000;
        saveNeighbor(timer, type, true);
        showModeText(0, 3159, IceAgeCanvas.getText(3285 + q - 4 - 1));
      }
      return timer;
    }
    return timer;
  }

  private static boolean checkNeighborReady(final int type, final int index) {
    boolean z = false;
    final int q = IceAgeCanvas.getVillageLevel(type);
    long[] timer = null;
    // Only neighbour levels above 4 have stored timers; other levels are never ready.
    if (q > 4) {
      timer = parseLongs(IceAgeCanvas.neighborTimers[q - 4 - 1]);
      final long l1 = timer[index];
      if (VillageSave.currentTimeOffset() - l1 >= 86400000L) {
        z = true;
      }
    }
    return z;
  }

  public static boolean isNeighborReady(final int type) {
    return checkNeighborReady(type, 1);
  }

  private static void dismissAll() {
    IceAgeCanvas.hitCount = 0;
    if (IceAgeCanvas.socialNotice != 0) {
      IceAgeCanvas.socialNotice = 0;
      VillageSave.setFlag(16);
    }
    if (IceAgeCanvas.socialRequests != 0) {
      IceAgeCanvas.logMessage("=======  Social_Dismiss_All add msg ============= ");
      IceAgeCanvas.hitCount |= 0x1000;
    }
  }

  public static void saveNeighbor(final long[] timer, final int type, final boolean immediately) {
    String s = "";
    final String s1 = IceAgeCanvas.saveKeyPrefix;
    new StringBuffer().append(s1).append("neighbor_timer").toString();
    // Writes the four values each followed by a comma, for example "1,2,3,4,", which is the form
    // parseLongs reads back.
    for (int i = 0; i <= 3; i++) {
      s = s + timer[i] + ",";
    }
    int q;
    // Level 4 writes the player's own entry, levels above 4 write a neighbour slot, and level 1
    // goes to the friend list. Other levels are not stored.
    if ((q = IceAgeCanvas.getVillageLevel(type)) == 4) {
      IceAgeCanvas.messageTitle = s;
      if (immediately) {
        VillageSave.setFlag(16);
      }
    } else if (q > 4) {
      IceAgeCanvas.neighborTimers[q - 4 - 1] = s;
      if (immediately) {
        VillageSave.setFlag(16);
      }
    } else if (q == 1) {
      saveFriend(s1, s, immediately);
      IceAgeCanvas.logMessage(new StringBuffer()
          .append("==========    Seshat_PutData going to save    =============")
          .append(s).toString());
    }
  }

  /**
   * Parse four comma-terminated numbers.
   */
  public static long[] parseLongs(String timerStr) {
    long[] returnVal = new long[4];
    String timerName = null;
    int start = 0;
    int fromIndex = -1;
    // Each of the four numbers must end with a comma. Otherwise indexOf returns -1 and substring
    // throws. A null string yields four zeros.
    for (int i = 0; timerStr != null && i <= 3; i++) {
      start = fromIndex + 1;
      fromIndex = timerStr.indexOf(",", start);
      timerName = timerStr.substring(start, fromIndex);
      returnVal[i] = Long.parseLong(timerName);
    }
    return returnVal;
  }

  /**
   * Find the value index for a key in the key/value friend list.
   */
  public static int findFriendIndex(final String s) {
    if (s != null && IceAgeCanvas.friendList != null && IceAgeCanvas.friendList.length > 1) {
      // friendList alternates key and value, so keys sit at even indices and the returned index
      // points at the value after the key.
      for (int i = 0; i < IceAgeCanvas.friendList.length; i += 2) {
        if (IceAgeCanvas.friendList[i] != null && IceAgeCanvas.friendList[i].equals(s)) {
          return i + 1;
        }
      }
    }
    return -1;
  }

  private static void saveFriend(final String key, final String value, final boolean flush) {
    String[] array = null;
    int index = -1;
    IceAgeCanvas.logMessage("==========    Social_Save_Friends_Timer    =============");
    if ((index = findFriendIndex(key)) != -1) {
      IceAgeCanvas.logMessage(new StringBuffer().append("==========    Found index    =============")
          .append(index).toString());
      IceAgeCanvas.friendList[index] = value;
    } else {
      IceAgeCanvas.logMessage("==========    not find index    =============");
      int j = 0;
      if (IceAgeCanvas.friendList == null) {
        j = 2;
      } else {
        j = IceAgeCanvas.friendList.length + 2;
      }
      // A new key/value pair is put in front of the existing entries, which keeps the alternating
      // layout.
      array = new String[j];
      array[0] = key;
      array[1] = value;
      if (IceAgeCanvas.friendList != null) {
        System.arraycopy(IceAgeCanvas.friendList, 0, array, 2, IceAgeCanvas.friendList.length);
      }
      IceAgeCanvas.friendList = array;
    }
    if (flush) {
      String saveString = "";
      for (int i = 0; i < IceAgeCanvas.friendList.length; i += 2) {
        saveString = saveString + IceAgeCanvas.friendList[i];
        saveString = saveString + "|";
        saveString = saveString + IceAgeCanvas.friendList[i + 1];
        saveString = saveString + "|";
      }
      IceAgeCanvas.logMessage(new StringBuffer()
          .append("==========    Seshat_PutData going to save    =============")
          .append(saveString).toString());
    }
  }

  public static int getZeroValue() {
    return 0;
  }

  public static int getNoValue() {
    return -1;
  }

  public static boolean isDisabled() {
    return false;
  }
  
  /**
   * Read counts, overrides and slot state from a saved record.
   */
  public static boolean loadState(byte[] stream) {
    boolean valid;
    if (!(valid = VillageSave.isValidRecord(stream))) {
      return false;
    }
    int pos = 0;
    // Record layout read in this order: item counts starting at byte 12, then overrides, 4 skipped
    // bytes, the two-column slot table, and finally the slot times. itemCounts, itemOverrides,
    // slotState and slotTime must be allocated beforehand by initCounts and initSlots.
    pos = VillageSave.readIntArray(itemCounts, 1, stream, 12);
    pos = VillageSave.readIntArray(itemOverrides, 1, stream, pos);
    pos += 4;
    pos = VillageSave.readIntArray(slotState, 2, stream, pos);
    VillageSave.readLongSection(slotTime, 1, stream, pos);
    return true;
  }

  /**
   * Offer a way to obtain the missing amount of a stat.
   */
  public static void payCost(final int dialogType, final int type, final int amount) {
    if (getStat(type) >= amount) {
      return;
    }
    // Only the shortfall is offered. Example: a cost of 150 with 100 shown offers 50. This
    // compares against the displayed value from getStat, not the target.
    final int needed = amount - getStat(type);
    final int[] args = {needed};
    // When hasFlagAmount is set the shortfall is granted directly and no dialog is shown.
    if (type == 2) {
      if (IceAgeCanvas.hasFlagAmount) {
        IceAgeCanvas.addResource(false, false, needed);
        return;
      }
      showModeWithItem(0, 249, args);
      return;
    }
    if (type == 3) {
      if (IceAgeCanvas.hasFlagAmount) {
        IceAgeCanvas.addResource(true, false, needed);
        return;
      }
      showModeWithItem(0, 248, args);
      return;
    }
    if (type == 5) {
      showModeWithItem(dialogType, 3346, args);
    }
  }

  /**
   * Starting value of each player stat on a new game (initStats): level 1, 1 cash (stat 2), 30
   * coins (stat 3), everything else 0. A saved game replaces them when it is read.
   */
  private static final int[] statDefaults = {1, 0, 1, 30, 0, 0};

// Production slot picked for the item being bought (findEmptySlot), handed to startSlotTimer; -1 none.
	public static int targetSlot = -1;
// Experience the current level needs (getLevelThreshold(level)); GameController2's experience bar
// shows getStat(1) * 100 / expTarget.
	public static int expTarget = 0;
// A GameScreen overlay is open, so the map is not dragged.
	public static boolean overlayOpen = false;

// ----- social server, slots, village reset -----

// A friend request sent to the social server still waits for its answer (its stand-in, stubs/SocialServer,
// sends none).
	public static boolean hasPendingRequest() {
		return SocialServer.hasPendingRequest();
	}

// -1: no account (menu items 31 / 32 then show).
	public static int getAccountState() {
		return SocialServer.getAccountState();
	}

	public static int getAvatarState() {
		return SocialServer.getAvatarState();
	}

// The village of the slot keeps its own day timers: a neighbour slot (level above 4, neighborTimers[q - 5])
// whose saved entry is there. loadTimers parses exactly these without a timer of its own.
	public static boolean hasSkyLand(int slot) {
		int q = IceAgeCanvas.getVillageLevel(slot);
		return q > 4 && IceAgeCanvas.neighborTimers != null && q - 4 - 1 < IceAgeCanvas.neighborTimers.length
				&& IceAgeCanvas.neighborTimers[q - 4 - 1] != null;
	}

// The pointer is down and dragging (the object or the map follows the finger).
	public static boolean isLinkDragging() {
		return Platform.isPointerDown() && Platform.isPointerDragged();
	}

// The village is taken down before it is rebuilt, and before a record is read back.
// clearVillage drops what is left on screen of the village (the dirty rectangles and the floating labels);
// resetVillage gives the village fresh production slots and counters, which the own village's load then
// fills from its map record "iceagevillagef7" (GameWorld.loadVillage). The player's stats are not the
// village's: they are set up once before the start-up load reads them back from "iceagevillagef5"
// (IceAgeCanvas.readRecordStore), so a village load keeps them.
	public static void clearVillage() {
		freeRects();
		if (pendingFx != null) {
			clearFx();
		}
	}

	public static void resetVillage() {
		initSlots();
		initCounts();
	}

// The screen's own layer over the village is reset: no dialog, message or sub-screen is left up, and the
// purchase prompt is hidden.
	public static void resetScreen() {
		clearMode();
		clearSaved();
		hideMenuDialog();
		subActive = false;
		subDone = false;
		freeRects();
	}
}
