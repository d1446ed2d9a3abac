/**
 * Keeps most session-wide game state in static fields, and its instances act as growable object
 * lists whose first itemCount slots are live. Those lists back the command queue, the floating
 * number popups and a scratch set of nearby actors. Static routines merge dirty rectangles and
 * spread area bonuses between actors. Others drop actors onto random free map cells, run three
 * timed production slots with their confirm dialog, open and stack message screens, and drive the
 * level-up reward screen from queued commands. Six counters animate from a shown value toward a
 * target. setupSlotStates, initLevels, initValues, initCmdQueue and startSession2 must run before
 * the methods that index their arrays.
 */
public final class GameSession implements GameInput, Listener {
  /**
   * Backing store. It is null until allocate runs, and only indexes below itemCount hold live
   * entries; the rest are stale or null.
   */
  private Object[] items;
  private int itemCount;

  /**
   * Replaces the array outright, so every entry is dropped. appendItem later uses the same
   * capacity as its growth step.
   */
  private void allocate(int capacity) {
    items = new Object[capacity];
    itemCount = 0;
  }

  /**
   * Appends at itemCount, creating the array on first use and growing it by capacity slots when it
   * is full. Example: capacity 8 with a full 8-slot array gives a 16-slot copy, and the item lands
   * at index 8.
   */
  private void appendItem(Object item, int capacity) {
    if (items == null) {
      allocate(capacity);
    } else if (itemCount >= items.length) {
      int cap = capacity;
      GameSession self = this;
      if (items == null) {
        self.allocate(cap);
      } else {
        Object[] grown = new Object[self.items.length + cap];
        for (int i = 0; i < self.itemCount; i++) {
          grown[i] = self.items[i];
        }
        self.items = grown;
      }
    }
    items[itemCount++] = item;
  }

  /**
   * Overwrites a live entry only. An index at or past itemCount is ignored rather than extending
   * the list, so callers add entries through appendItem. The index must not be negative.
   */
  private void setItemAt(Object item, int index) {
    if (itemCount > index) {
      items[index] = item;
    }
  }

  /**
   * Drops the array; a later appendItem rebuilds it at its capacity argument.
   */
  private void clearItems() {
    items = null;
    itemCount = 0;
  }

  public final int size() {
    return itemCount;
  }

  /**
   * A null array is left alone; otherwise every element becomes value.
   */
  public static void fillInts(int[] values, int value) {
    if (values == null) {
      return;
    }
    for (int i = 0; i < values.length; i++) {
      values[i] = value;
    }
  }

  public static void fillBools(boolean[] flags, boolean value) {
    if (flags == null) {
      return;
    }
    for (int i = 0; i < flags.length; i++) {
      flags[i] = value;
    }
  }

  /**
   * Returns a copy ten elements longer with the old values at the front, or a fresh ten-element
   * array for null. Example: length 4 gives length 14, with indexes 4 to 13 zero.
   */
  public static int[] growIntArray(int[] values) {
    if (values == null) {
      return new int[10];
    }
    int[] source = values;
    int[] grown = new int[values.length + 10];
    for (int i = 0; i < source.length; i++) {
      grown[i] = source[i];
    }
    return grown;
  }

  /**
   * Linear scan that returns the first row whose column 0 equals key. Null rows are skipped, and a
   * null table or no match gives -1. Each non-null row must hold at least one element.
   */
  public static int findRowByKey(int[][] rows, int key) {
    int last = rows == null ? -1 : rows.length - 1;
    int wanted = key;
    int end = last;
    int[][] source = rows;
    if (rows != null) {
      for (int i = 0; i <= end; i++) {
        if (source[i] != null && source[i][0] == wanted) {
          return i;
        }
      }
    }
    return -1;
  }

  public static int mixSeed(int value) {
    int seed = GameSession.seed;
    return value;
  }

  public static int unmixSeed(int value) {
    int seed = GameSession.seed;
    return value;
  }

  /**
   * Mode 1 checks three pairs of keys in order and hands the first pressed pair's choice (23, 24
   * or 25) to InputHandler.select, storing its answer in isBusy. Mode 2 renders the handler and,
   * once choice 0 is selected, confirms the dialog and closes the menu. Mode 0 and any other value
   * do nothing.
   */
  public static void setupPanel(int mode) {
    if (mode != 0) {
      if (mode == 1) {
        if (GameBase.isKeyPressed(3) || GameBase.isKeyPressed(10)) {
          isBusy = InputHandler.select(23);
          return;
        }
        if (GameBase.isKeyPressed(4) || GameBase.isKeyPressed(12)) {
          isBusy = InputHandler.select(24);
          return;
        }
        if (GameBase.isKeyPressed(5) || GameBase.isKeyPressed(11)) {
          isBusy = InputHandler.select(25);
          return;
        }
      } else if (mode == 2) {
        InputHandler.render(GameBase.graphics);
        // The assignment inside the condition means isBusy also records a false result.
        if (isBusy = InputHandler.select(0)) {
          GameScreen.confirmDialog();
          GameScreen.refreshLayout();
          GameScreen.menuOpen = false;
          return;
        }
      }
    }
  }

  /**
   * When the handler is open, it is reopened with text 252. In either case the busy flag is
   * cleared and the menu and HUD are restored.
   */
  public static void handleInput() {
    if (InputHandler.isOpen()) {
      int language = GameScreen.language;
      InputHandler.open(GameScreen.text(252));
    }
    isBusy = false;
    GameScreen.resetMenu();
    GameScreen.restoreHud();
  }

  public static boolean isPaused;
  public static boolean isLocked;
  public static boolean isBusy;
  /**
   * Number of recorded rectangles. The five arrays below are parallel, six entries each, indexed
   * 0..rectCount-1, and hold left, top, right, bottom and a still-to-merge flag.
   */
  public static int rectCount;
  private static int[] rectLeft;
  private static int[] rectTop;
  private static int[] rectRight;
  private static int[] rectBottom;
  private static boolean[] rectValid;

  public static void initRects() {
    rectLeft = new int[6];
    rectTop = new int[6];
    rectRight = new int[6];
    rectBottom = new int[6];
    rectValid = new boolean[6];
    rectCount = 0;
  }

  /**
   * Forgets the recorded rectangles but keeps the arrays for the next frame. Stale flags past
   * rectCount are not read, because flushRects stops at rectCount and addRectFor sets the flag of
   * each entry it writes.
   */
  public static void resetRectCount() {
    rectCount = 0;
  }

  /**
   * Frees the arrays; addRectFor recreates them through initRects when it next needs them.
   */
  public static void releaseRects() {
    rectLeft = null;
    rectTop = null;
    rectRight = null;
    rectBottom = null;
    rectValid = null;
    rectCount = 0;
  }

  /**
   * Records the screen box covered by the actor's current sprite frame: the tile map's frame
   * offsets are added to the actor position, and the frame width and height extend it. Actors with
   * no sprite or with frame -1 are skipped, and only the first six boxes since the last reset are
   * kept. Example: an actor at (100, 50) with frame offset (-8, -20) and size 16x24 records left
   * 92, top 30, right 108, bottom 54.
   */
  public static void addRectFor(Actor actor) {
    TileMap tileMap;
    int frame;
    if ((tileMap = GameScreen.sprites[actor.spriteId]) != null && (frame = actor.frame) != -1) {
      int originX = actor.x;
      int originY = actor.y;
      int baseX = originX;
      int index = frame;
      TileMap map = tileMap;
      // Any other negative frame index is rejected here too.
      if (tileMap == null || index < 0) {
        return;
      }
      int left = map.getFrameX(index) + baseX;
      int top = map.getFrameY(index) + originY;
      int right = map.getFrameWidth(index) + left;
      int bottom = map.getFrameHeight(index) + top;
      int r = right;
      int b = top;
      int l = left;
      // The arrays are created lazily so that rectangles can be added after releaseRects.
      if (rectValid == null) {
        initRects();
      }
      if (rectCount < 6) {
        rectLeft[rectCount] = l;
        rectTop[rectCount] = b;
        rectRight[rectCount] = r;
        rectBottom[rectCount] = bottom;
        rectValid[rectCount] = true;
        rectCount++;
      }
    }
  }

  /**
   * Greedy merge: each still-flagged box grows by absorbing every later flagged box that
   * intersects its running union, and absorbed boxes are unflagged so they are not flushed again.
   * Each union is then invalidated on all layers as x, y, width, height. Example: A (0,0,10,10), B
   * (5,5,20,20), C (30,30,40,40). A absorbs B, giving the invalidations (0,0,20,20) and
   * (30,30,10,10).
   */
  public static void flushRects() {
    try {
      for (int i = 0; i < rectCount; i++) {
        if (rectValid[i]) {
          int left = rectLeft[i];
          int top = rectTop[i];
          int right = rectRight[i];
          int bottom = rectBottom[i];
          // A later box is tested against the union grown so far, so a chain of overlaps merges. A
          // box passed over before the union reached it is not revisited and is flushed on its
          // own.
          for (int j = i + 1; j < rectCount; j++) {
            if (rectValid[j]) {
              int left2 = rectLeft[j];
              int top2 = rectTop[j];
              int right2 = rectRight[j];
              int bottom2 = rectBottom[j];
              if (GameBase.intersects(left, top, right, bottom, left2, top2, right2, bottom2)) {
                if (left2 < left) {
                  left = left2;
                }
                if (top2 < top) {
                  top = top2;
                }
                if (right2 > right) {
                  right = right2;
                }
                if (bottom2 > bottom) {
                  bottom = bottom2;
                }
                rectValid[j] = false;
              }
            }
          }
          // Empty or inverted boxes are skipped, so no zero-size invalidation is issued.
          if (right > left && bottom > top) {
            for (int j = 0; j < GameScreen.layerCount; j++) {
              MediaEngine.invalidate(j, left, top, right - left, bottom - top);
            }
          }
        }
      }
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Builds HH:MM:SS with each field zero-padded to two digits. Hours are not wrapped, so 100 hours
   * or more gives three digits. Example: 3725000 ms is 1 h 2 min 5 s, giving "01:02:05". Expects a
   * non-negative duration.
   */
  public static String formatTime(long millis) {
    String text = "";
    int hours = (int) (millis / 1000L / 60L / 60L);
    int minutes = (int) (millis / 1000L / 60L % 60L);
    int seconds = (int) (millis / 1000L % 60L);
    String hoursText;
    if (hours < 10) {
      hoursText = new StringBuffer().append(text).append("0").append(hours).append(":").toString();
    } else {
      hoursText = new StringBuffer().append(text).append(hours).append(":").toString();
    }
    String minutesText;
    if (minutes < 10) {
      minutesText = new StringBuffer().append(hoursText).append("0").append(minutes).append(":").toString();
    } else {
      minutesText = new StringBuffer().append(hoursText).append(minutes).append(":").toString();
    }
    String secondsText;
    if (seconds < 10) {
      secondsText = new StringBuffer().append(minutesText).append("0").append(seconds).toString();
    } else {
      secondsText = new StringBuffer().append(minutesText).append(seconds).toString();
    }
    return secondsText;
  }

  /**
   * Recomputes every plot and tree bonus. All plots and trees in bucket 2 are reset first, then
   * each placed bucket-3 actor without flag 262144 adds its stat time to those near it through
   * applyEffect. Resetting before adding keeps bonuses from accumulating across calls.
   */
  public static void refreshEntities() {
    for (Actor actor = Actor.headOfBucket(2); actor != null; actor = actor.next) {
      if (actor.isTree() || actor.isPlot()) {
        actor.resetBonus();
      }
    }
    for (Actor actor = Actor.headOfBucket(3); actor != null; actor = actor.next) {
      if (!actor.hasFlag(262144) && actor.isPlaced()) {
        applyEffect(actor, true);
      }
    }
  }

  /**
   * Rebuilds one plot or tree's bonus: reset it, then add the stat time of each placed bucket-3
   * actor lacking flag 262144 whose footprint, padded by three tiles, overlaps it. Null and other
   * actor kinds are ignored.
   */
  public static void applyHitTo(Actor actor) {
    if (actor != null && (actor.isPlot() || actor.isTree())) {
      actor.resetBonus();
      for (Actor other = Actor.headOfBucket(3); other != null; other = other.next) {
        // The padding is three tiles on each side. A 2x2 footprint at (10,10) becomes the area at
        // (7,7) with size 8x8, covering tiles 7 to 14.
        if (!other.hasFlag(262144) && other.isPlaced() && actor.overlaps(other.tileX - 3, other.tileY - 3, other.tileW + 6, other.tileH + 6)) {
          actor.addTime(other.getStatTime());
        }
      }
    }
  }

  /**
   * Adds the actor's stat time to each plot or tree overlapping the actor's footprint padded by
   * three tiles, or subtracts it when increase is false. Placing and removing an actor can
   * therefore be applied as matching pairs.
   */
  public static void applyEffect(Actor actor, boolean increase) {
    int amount = actor.getStatTime();
    if (!increase) {
      amount = -amount;
    }
    int left = actor.tileX - 3;
    int top = actor.tileY - 3;
    // Despite their names, these two hold width and height, each padded by six tiles, which
    // matches how overlaps is called in applyHitTo.
    int right = actor.tileW + 6;
    int bottom = actor.tileH + 6;
    for (Actor other = Actor.buckets[2]; other != null; other = other.next) {
      if ((other.isPlot() || other.isTree()) && other.overlaps(left, top, right, bottom)) {
        other.addTime(amount);
      }
    }
  }

  /**
   * Shared scratch list of actors, filled by collectNear and read by drawCollected. It is created
   * on demand with capacity and growth step 10.
   */
  public static GameSession instance;

  public static void createInstance() {
    (instance = new GameSession()).allocate(10);
  }

  /**
   * Drops the list contents and the instance; collectNear recreates it when next called.
   */
  public static void destroyInstance() {
    if (instance != null) {
      instance.clearItems();
      instance = null;
    }
  }

  /**
   * Refills the scratch list with each non-busy plot or tree within three tiles of the actor's
   * footprint. The count is zeroed rather than the array freed, so the array is reused across
   * calls.
   */
  public static void collectNear(Actor actor) {
    int left = actor.tileX - 3;
    int top = actor.tileY - 3;
    int right = actor.tileW + 6;
    int bottom = actor.tileH + 6;
    if (instance == null) {
      createInstance();
    }
    instance.itemCount = 0;
    for (Actor other = Actor.buckets[2]; other != null; other = other.next) {
      if ((other.isPlot() || other.isTree()) && other.overlaps(left, top, right, bottom) && !other.isBusy()) {
        instance.appendItem(other, 10);
      }
    }
  }

  /**
   * For each collected actor, calls collect for its value and updates its label. It then draws
   * text 3216, with {%0} replaced by the formatted value, at the label position offset by the
   * actor's screen position. Must follow collectNear, which makes sure instance exists.
   */
  public static void drawCollected() {
    int count = instance.itemCount;
    for (int i = 0; i < count; i++) {
      Actor actor;
      if ((actor = (Actor) instance.items[i]) != null) {
        int value = actor.collect();
        actor.updateLabel();
        int x = actor.labelPos[0] + actor.screenX;
        int y = actor.labelPos[1] + actor.screenY;
        String text = GameScreen.replace(GameScreen.text(3216), "{%0}", GameScreen.formatNumber(value));
        GameScreen.drawTextAt(GameBase.graphics, text, 7, 0, x, y);
      }
    }
  }

  // Free map cells, each packed as x * 10000 + y.
  private static int[] slotList;
  /**
   * Entries below slotCount are the cells still free; removeSlot keeps them packed at the front.
   */
  private static int slotCount;

  /**
   * Frees the list. Callers pair each buildSlotList with this once their picks are done.
   */
  private static void resetSlots() {
    slotCount = 0;
    slotList = null;
  }

  /**
   * The list is sized to the whole map, so it cannot overflow. Cells are scanned row by row, and
   * each one not blocked under mask 79 is packed. Decoding divides by 10000 for x and takes the
   * remainder for y, which is exact while the map is under 10000 cells high. Example: (12, 7)
   * packs to 120007.
   */
  private static void buildSlotList() {
    slotList = new int[GameScreen.mapWidth() * GameScreen.mapHeight()];
    slotCount = 0;
    for (int y = 0; y < GameScreen.mapHeight(); y++) {
      for (int x = 0; x < GameScreen.mapWidth(); x++) {
        if (!GameScreen.isBlocked(x, y, 79)) {
          slotList[slotCount++] = x * 10000 + y;
        }
      }
    }
  }

  /**
   * Fills the hole with the last entry instead of shifting, so removal takes constant time. The
   * order changes, which random picking does not mind.
   */
  private static void removeSlot(int index) {
    slotList[index] = slotList[slotCount - 1];
    slotCount--;
  }

  /**
   * Places the session's spawns from one shared free-cell list, so no two land on the same cell.
   * First, each of the eight spawn rules places one actor when its column-4 entry is negative or
   * unlocked. Then passes over the first two rules place an extra-rule actor for each rule whose
   * column-4 value is at most valueCurrent[0]. This repeats until the spawnCount budget or the
   * cells run out, or a pass places nothing.
   */
  public static void pickSlots() {
    buildSlotList();
    int remaining = GameScreen.spawnCount();
    for (int i = 0; i < 8; i++) {
      boolean ready = true;
      int cell;
      if ((cell = GameScreen.spawnRules[i][4]) >= 0) {
        ready = GameScreen.isUnlocked(cell);
      }
      if (ready && slotCount > 0) {
        takeSlot(GameScreen.spawnRules[i][0], false);
        remaining--;
      }
    }
    int threshold = valueCurrent[0];
    while (remaining > 0 && slotCount > 0) {
      int taken = 0;
      for (int j = 0; j < 2; j++) {
        if (threshold >= GameScreen.spawnRules[j][4] && slotCount > 0) {
          takeSlot(GameScreen.extraRules[j][0], false);
          remaining--;
          taken = 1;
        }
      }
      if (taken == 0) {
        break;
      }
    }
    resetSlots();
  }

  /**
   * With create true the call stands alone: it builds its own free-cell list and frees it before
   * returning. With create false it draws from a list the caller built and removes the used cell,
   * so later picks differ. When no cell is free it returns null and creates nothing.
   */
  private static Actor takeSlot(int kind, boolean create) {
    if (create) {
      buildSlotList();
    }
    if (slotCount <= 0) {
      if (create) {
        resetSlots();
      }
      return null;
    }
    int pick = GameBase.random(0, slotCount);
    int px = slotList[pick] / 10000;
    int py = slotList[pick] % 10000;
    Actor actor = TaskEvent.create(kind);
    // In the tutorial, the first rule's kind goes three tiles left of and five below the actor
    // named by objectTable[51][0] instead of the random cell. The random cell is still removed
    // from the list.
    if (GameScreen.isTutorial() && kind == GameScreen.spawnRules[0][0]) {
      Actor anchor = Actor.findById(GameScreen.objectTable[51][0]);
      actor.setTile(anchor.tileX - 3, anchor.tileY + 5);
    } else {
      actor.setTile(px, py);
    }
    actor.place();
    removeSlot(pick);
    if (create) {
      resetSlots();
    }
    return actor;
  }

  /**
   * Spawns one actor for each rule keyed to this kind whose actor type has no instance in bucket
   * 4. Each spawn builds and frees its own list.
   */
  public static void spawnFor(int kind) {
    for (int i = 0; i < 8; i++) {
      if (GameScreen.spawnRules[i][4] == kind && Actor.findInBucket(GameScreen.spawnRules[i][0], 4) == null) {
        takeSlot(GameScreen.spawnRules[i][0], true);
      }
    }
  }

  /**
   * Moves an existing task onto a random free cell, places it and starts it. With a shared list
   * (create false) the cell is removed, so a batch of tasks gets distinct cells. With create true
   * the list belongs to this call and is discarded. Does nothing when no cell is free.
   */
  public static void placeSlot(TaskEvent task, boolean create) {
    if (create) {
      buildSlotList();
    }
    if (slotCount > 0) {
      int pick = GameBase.random(0, slotCount);
      task.setTile(slotList[pick] / 10000, slotList[pick] % 10000);
      task.place();
      task.startTask();
      if (!create) {
        removeSlot(pick);
      }
    }
    if (create) {
      resetSlots();
    }
  }

  /**
   * Creates a walker on a random free cell and refreshes it, then records its pixel position and
   * reference as the marker. With create false its state is set to 5. The list is built and freed
   * within the call, so nothing is placed when no cell is free.
   */
  public static void placeAt(boolean create) {
    buildSlotList();
    if (slotCount > 0) {
      Actor actor = Actor.createWalker(create);
      int pick = GameBase.random(0, slotCount);
      actor.setTile(slotList[pick] / 10000, slotList[pick] % 10000);
      actor.place();
      actor.refresh();
      if (!create) {
        actor.state = 5;
      }
      GameScreen.markerX = actor.x;
      GameScreen.markerY = actor.y;
      GameScreen.markerActor = actor;
    }
    resetSlots();
  }

  /**
   * Builds one free-cell list and walks every actor. Each visitor or wanderer overlapping the
   * given area is moved to a distinct free cell through placeSlot. Such actors must be TaskEvent
   * instances, as the cast requires.
   */
  public static void applyAreaEffect(int left, int top, int right, int bottom) {
    buildSlotList();
    Object placeholder = null;
    Actor.beginIteration();
    while (!Actor.isIterationDone()) {
      Actor actor;
      if ((actor = Actor.nextActor(-1)) != null && (actor.isVisitor() || actor.isWanderer()) && actor.overlaps(left, top, right, bottom)) {
        placeSlot((TaskEvent) actor, false);
      }
    }
    resetSlots();
  }

  // Per slot: [0] state, [1] item id (-1 when empty).
  public static int[][] slotState;
  /**
   * Per slot, the game time at which its current timed phase began.
   */
  public static long[] slotTimers;

  /**
   * Creates three slots: slot 0 starts in state 1, the others in state 0, and none holds an item.
   * Transitions seen in this class: 0 to 1 when bought, 1 to 2 when an item starts, 2 to 3 when
   * the first timer ends or is paid off, 3 to 4 when the second ends, and 4 back to 3 or 1 through
   * the dialog.
   */
  public static void setupSlotStates() {
    slotState = new int[3][2];
    slotTimers = new long[3];
    slotState[0][0] = 1;
    for (int i = 0; i < 3; i++) {
      slotState[i][1] = -1;
    }
  }

  /**
   * Returns the slot to state 1 with no item.
   */
  public static void resetSlot(int slot) {
    slotState[slot][0] = 1;
    slotState[slot][1] = -1;
  }

  public static int getState(int slot) {
    return slotState[slot][0];
  }

  /**
   * Entering state 1 clears the item id. Other states keep it, so the timers and labels can still
   * look it up.
   */
  private static void setState(int slot, int state) {
    slotState[slot][0] = state;
    if (state == 1) {
      slotState[slot][1] = -1;
    }
  }

  /**
   * Returns the first slot holding this item id, or -1. Passing -1 finds the first slot with no
   * item.
   */
  public static int findSlotByValue(int value) {
    for (int i = 0; i < 3; i++) {
      if (slotState[i][1] == value) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the first slot still in state 0, or -1. drawSlotScreen uses it to choose the popup
   * message.
   */
  private static int findFreeSlot() {
    for (int i = 0; i < 3; i++) {
      if (slotState[i][0] == 0) {
        return i;
      }
    }
    return -1;
  }

  public static int findReadySlot() {
    for (int i = 0; i < 3; i++) {
      if (slotState[i][0] == 1) {
        return i;
      }
    }
    return -1;
  }

  /**
   * True when a slot holds the item in state 2, 3 or 4. countUpgrades uses this to keep the item
   * out of the upgradable count.
   */
  public static boolean hasActiveSlot(int value) {
    for (int i = 0; i < 3; i++) {
      if (slotState[i][1] == value && (slotState[i][0] == 2 || slotState[i][0] == 3 || slotState[i][0] == 4)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A negative slot is ignored, so the -1 that findReadySlot returns when no slot is ready can be
   * passed straight in. Otherwise sets state 2, stores the item and stamps the current game time
   * as the phase start.
   */
  public static void startSlot(int slot, int value) {
    if (slot < 0) {
      return;
    }
    slotState[slot][0] = 2;
    slotState[slot][1] = value;
    slotTimers[slot] = GameScreen.getGameTime();
  }

  /**
   * Same as startSlot but for state 3; it restarts the clock for the second phase.
   */
  private static void startTimedSlot(int slot, int value) {
    if (slot < 0) {
      return;
    }
    slotState[slot][0] = 3;
    slotState[slot][1] = value;
    slotTimers[slot] = GameScreen.getGameTime();
  }

  /**
   * Time left in the first phase: the phase start plus the item's column-5 duration, minus now,
   * floored at 0. Returns -1 when the slot holds no item. In the tutorial the full duration is
   * reported, so the first phase does not run out there unless its duration is zero. Example:
   * column value 30 gives 30*60000/10 = 180000 ms; started at 100000 with now at 200000, 80000 ms
   * remain.
   */
  public static long remainingTime(int slot) {
    if (slotState[slot][1] != -1) {
      long duration = durationOf(slotState[slot][1]);
      long now = GameScreen.getGameTime();
      long remaining = slotTimers[slot] + duration - now;
      if (GameScreen.isTutorial()) {
        remaining = duration;
      }
      if (remaining < 0L) {
        remaining = 0L;
      }
      return remaining;
    }
    return -1L;
  }

  /**
   * Same calculation for the second phase, using the item's column-7 duration. The tutorial
   * override again reports the full duration.
   */
  private static long remainingTimeAt(int slot) {
    if (slotState[slot][1] != -1) {
      int index = GameScreen.itemIndex(slotState[slot][1]);
      long duration = GameScreen.itemTable[index][7] * 60L * 1000L / 10L;
      long now = GameScreen.getGameTime();
      long remaining;
      if ((remaining = slotTimers[slot] + duration - now) < 0L) {
        remaining = 0L;
      }
      if (GameScreen.isTutorial()) {
        remaining = duration;
      }
      return remaining;
    }
    return -1L;
  }

  /**
   * Advances slot timers outside the slot screen, on the home map only. A finished first phase
   * moves to state 3, and startTimedSlot restarts its clock at now. A second phase that reaches
   * zero plays sound 64 and moves to state 4.
   */
  public static void updateSlots() {
    if (!GameScreen.isHomeMap()) {
      return;
    }
    long now = GameScreen.getGameTime();
    for (int i = 0; i < slotState.length; i++) {
      int state;
      if ((state = slotState[i][0]) == 2) {
        long duration = durationOf(slotState[i][1]);
        if (now - slotTimers[i] > duration) {
          slotTimers[i] = now - slotTimers[i] - duration;
          slotState[i][0] = 3;
          startTimedSlot(i, slotState[i][1]);
        }
      } else if (state == 3 && remainingTimeAt(i) == 0L) {
        GameScreen.playSound(64);
        setState(i, 4);
      }
    }
  }
  /**
   * Both arrays hold 76 entries and are indexed by GameScreen.itemIndex of an item id. An override
   * of -1 means none, which falls back to item table column 14.
   */
  public static int[] levelCounts;
  public static int[] overrides;

  public static void initLevels() {
    levelCounts = new int[76];
    fillInts(overrides = new int[76], -1);
  }

  /**
   * Takes an item id, despite the parameter name. Returns its column-5 value, in tenths of a
   * minute, as milliseconds; for example, 15 gives 90000.
   */
  private static long durationOf(int slot) {
    int index = GameScreen.itemIndex(slot);
    return GameScreen.itemTable[index][5] * 60L * 1000L / 10L;
  }

  public static void incrementLevel(int slot) {
    int index = GameScreen.itemIndex(slot);
    levelCounts[index]++;
  }

  /**
   * Sets the count to 1, not 0.
   */
  public static void resetLevel(int slot) {
    int index = GameScreen.itemIndex(slot);
    levelCounts[index] = 1;
  }

  public static int getLevel(int slot) {
    int index = GameScreen.itemIndex(slot);
    return levelCounts[index];
  }

  /**
   * Returns the stored override for the item, or its column-14 default when the override is
   * negative.
   */
  public static int getOverride(int slot) {
    int index = GameScreen.itemIndex(slot);
    int value;
    if ((value = overrides[index]) < 0) {
      value = GameScreen.itemTable[index][14];
    }
    return value;
  }
  /**
   * Scratch arrays for recordEntry: the measured item rectangle and the saved clip.
   */
  private static int[] gaugeRect = new int[4];
  private static int[] gaugeBuffer = new int[4];
  private static int seed = 1998696835;

  /**
   * Draws a partly filled gauge at offset (b, c). A negative percentage d draws nothing, and 0
   * draws only the background item value. Otherwise it draws the background, a bar d percent as
   * wide as item a, and item a on top, saving and restoring the clip around the fill and the top
   * item. Example: if item a measures 80 pixels wide and d is 25, the bar is 20 pixels wide and as
   * tall as the measured rectangle.
   */
  public static void recordEntry(int kind, int value, int a, int b, int c, int d) {
    if (d < 0) {
      return;
    }
    if (d == 0) {
      GameScreen.drawItem(GameBase.graphics, kind, value, false, b, c);
      return;
    }
    int amount = GameScreen.measureItem(gaugeRect, kind, a) * d / 100;
    GameScreen.drawItem(GameBase.graphics, kind, value, false, b, c);
    GameScreen.saveClip(GameBase.graphics, gaugeBuffer);
    int x = gaugeRect[0] + b;
    int y = gaugeRect[1] + c;
    int h = gaugeRect[3] - gaugeRect[1];
    GameBase.fillRect(GameBase.graphics, x, y, amount, h);
    GameScreen.drawItem(GameBase.graphics, kind, a, false, b, c);
    GameScreen.restoreClip(GameBase.graphics, gaugeBuffer);
  }

  /**
   * Refreshes the upgrade counts and closes any open slot confirm dialog.
   */
  public static void clearAll() {
    countUpgrades();
    awaitingInput = false;
    inputMode = -1;
  }

  /**
   * Queue of pending commands as int arrays, plus the number of pump calls to wait before the next
   * command is taken.
   */
  public static GameSession cmdQueue;
  public static int cmdDelay;
  public static int activeSlotId;
  /**
   * The command now being shown: its type (-1 after clearQueue) and the array it came from.
   */
  private static int pendingType;
  private static int[] pendingData;
  private static int maxedCount;
  private static int upgradableCount;
  /**
   * The slot whose button was hit last on the slot screen, or -1. Confirm actions apply to it.
   */
  public static int selectedSlot;
  private static boolean popupVisible;
  private static boolean awaitingInput;
  private static int confirmHover;
  /**
   * Which confirm dialog is up. 0 buys the slot, 1 pays to move into the second phase, 2 pays to
   * run the second phase again, and 3 frees the slot.
   */
  private static int inputMode;

  /**
   * Shows the intro popup over the slot screen and switches the game to state 6. The next tap in
   * updateSlotScreen dismisses it.
   */
  public static void startSession() {
    popupVisible = true;
    GameScreen.setState(6);
  }

  public static void endSession() {
    popupVisible = false;
  }

  /**
   * True when any queued item row has this kind in column 0. A null or empty queue gives false.
   */
  public static boolean isQueued(int kind) {
    boolean found = false;
    if (GameScreen.queuedItems != null && GameScreen.queuedItems.length > 0) {
      for (int i = 0; i < GameScreen.queuedItems.length; i++) {
        if (GameScreen.queuedItems[i][0] == kind) {
          return true;
        }
      }
      return found;
    }
    found = false;
    return found;
  }

  /**
   * maxedCount counts items at level 4 or higher. upgradableCount counts items at level 2 or 3
   * that are neither queued nor running in a slot. Items below level 2 count toward neither.
   */
  private static void countUpgrades() {
    maxedCount = 0;
    upgradableCount = 0;
    for (int i = 0; i < levelCounts.length; i++) {
      if (levelCounts[i] >= 4) {
        maxedCount++;
      } else if (levelCounts[i] >= 2 && !isQueued(GameScreen.itemTable[i][0]) && !hasActiveSlot(GameScreen.itemTable[i][0])) {
        upgradableCount++;
      }
    }
  }

  /**
   * Handles one frame of slot-screen input in one of three modes, checked in order: the intro
   * popup, where a tap closes it; the confirm dialog; and the main screen, with its close button
   * and three slot buttons. Afterwards it advances every slot's timers whatever the mode. Returns
   * true only when something on the main screen is hovered.
   */
  public static boolean updateSlotScreen() {
    countUpgrades();
    boolean hovered = false;
    if (popupVisible) {
      if (GameBase.isTapped()) {
        popupVisible = false;
      }
    } else if (awaitingInput) {
      if (awaitingInput) {
        switch (inputMode) {
        case 0:
        case 1:
        case 2:
        case 3:
          // Dialog hit-testing is limited to items 2 to 4 of layout 58, so only its confirm (2)
          // and cancel (4) buttons react.
          GameScreen.hoverIndex = GameScreen.hitTestRange(58, 2, 4);
          break;
        default:
          break;
        }
        confirmHover = GameScreen.hoverIndex;
        if (GameScreen.hoverIndex != -1 && GameBase.isTapped()) {
          switch (GameScreen.hoverIndex) {
          // The paying modes charge value 2. When tryAdd refuses because the balance is short,
          // addToValue opens a store or message for the shortfall and sound 74 plays. On success
          // sound 67 plays and the state changes.
          case 2: {
            int sound = 72;
            if (inputMode == 0) {
              int cost = confirmCost();
              if (!tryAdd(2, -cost)) {
                addToValue(2, 2, cost);
                sound = 74;
              } else {
                sound = 67;
                // Mode 0 buys the slot, moving it from state 0 to 1. Cost example: slot 1 costs
                // 29, any other slot 99.
                setState(selectedSlot, 1);
              }
            } else if (inputMode == 1) {
              int cost = confirmCost();
              if (!tryAdd(2, -cost)) {
                addToValue(2, 2, cost);
                sound = 74;
              } else {
                sound = 67;
                // Mode 1 ends the first phase early, starts the second at now and saves.
                setState(selectedSlot, 3);
                startTimedSlot(selectedSlot, slotState[selectedSlot][1]);
                GameScreen.requestSave(16);
                GameScreen.refreshSlots();
              }
            } else if (inputMode == 2) {
              int cost = confirmCost();
              if (!tryAdd(2, -cost)) {
                addToValue(2, 2, cost);
                sound = 74;
              } else {
                sound = 67;
                GameScreen.playSound(62);
                // Mode 2 restarts the second phase from state 4.
                setState(selectedSlot, 3);
                startTimedSlot(selectedSlot, slotState[selectedSlot][1]);
              }
            } else if (inputMode == 3) {
              // Mode 3 empties the slot. If the actor whose id the slot held still exists, its
              // flag 64 is cleared and its timer set to -1.
              GameScreen.playSound(61);
              Actor actor = Actor.findById(slotState[selectedSlot][1]);
              setState(selectedSlot, 1);
              if (actor != null) {
                actor.clearFlag(64);
                actor.setTimer(-1);
              }
            }
            // The dialog closes after a confirm whether or not the payment went through.
            awaitingInput = false;
            if (sound >= 0) {
              GameScreen.playSound(sound);
            }
            break;
          }
          // Cancel plays sound 65. In the tutorial the dialog stays open; outside it, cancelling
          // mode 2 switches to the mode-3 dialog instead of closing.
          case 4:
            GameScreen.playSound(65);
            if (!GameScreen.isTutorial()) {
              if (inputMode == 2) {
                inputMode = 3;
                break;
              }
              awaitingInput = false;
            }
            break;
          default:
            break;
          }
        }
      }
    } else {
      // Hit-tests the close button (item 17) first, then item 11 in each slot column, shifted by
      // 95 pixels per column. selectedSlot ends at the column that hit, or -1 when the close
      // button hit. When nothing hit it ends at 2, because the loop leaves it at its last value.
      selectedSlot = -1;
      if ((GameScreen.hoverIndex = GameScreen.hitTestRange(33, 17, 17)) == -1) {
        for (int i = 0; i < 3; i++) {
          selectedSlot = i;
          if ((GameScreen.hoverIndex = GameScreen.hitTestAt(33, 11, 11, i * 95, 0)) != -1) {
            break;
          }
        }
      }
      hovered = GameScreen.hoverIndex != -1;
      if (GameScreen.hoverIndex != -1 && GameBase.isTapped()) {
        // The tutorial accepts only slot buttons; any other tap returns false and does nothing.
        if (GameScreen.isTutorial() && GameScreen.hoverIndex != 11) {
          return false;
        }
        int sound = 83;
        switch (GameScreen.hoverIndex) {
        case 11: {
          int slot = selectedSlot;
          int state = slotState[slot][0];
          if (GameScreen.isTutorial() && state == 0) {
            GameScreen.playSound(65);
            return false;
          }
          // Per state: 0 opens the buy dialog. 1 starts item picking in state 2 when something is
          // upgradable, else shows message 3236. 2 opens the mode-1 dialog. 3 focuses the camera
          // on the slot's actor in bucket 2, or shows message 3436 when it is missing. 4 opens the
          // mode-2 dialog.
          switch (state) {
          case 0:
            inputMode = 0;
            awaitingInput = true;
            break;
          case 1:
            if (upgradableCount <= 0) {
              sound = 65;
              openMessage(0, 3236, null);
              break;
            }
            GameScreen.pickMode = true;
            GameScreen.setSelectMode(1);
            GameScreen.setState(2);
            break;
          case 2:
            inputMode = 1;
            awaitingInput = true;
            break;
          case 3: {
            int index = selectedSlot;
            Actor actor;
            if ((actor = Actor.findInBucket(slotState[index][1], 2)) != null) {
              GameScreen.targetActor = actor;
              GameScreen.playSound(66);
              GameScreen.targetActor.select();
              GameScreen.targetActor.getCenter(GameScreen.tmpPoint);
              GameScreen.spawnEffect(150, GameScreen.tmpPoint[0], GameScreen.tmpPoint[1]);
              GameScreen.focusOn(GameScreen.targetActor);
              GameScreen.setState(15);
              break;
            }
            openMessage(8, 3436, null);
            break;
          }
          case 4:
            inputMode = 2;
            awaitingInput = true;
            break;
          default:
            break;
          }
          break;
        }
        // Closing returns to state 4 when that was the previous state and returnFlag is 1;
        // otherwise it goes to state 0.
        case 17:
          sound = 65;
          if (GameScreen.previousState == 4 && GameScreen.returnFlag == 1) {
            GameScreen.setState(GameScreen.previousState);
            break;
          }
          GameScreen.setState(0);
          break;
        default:
          break;
        }
        if (sound >= 0) {
          GameScreen.playSound(sound);
        }
        // Clears the hover so the tap is not handled again from a stale index.
        GameScreen.hoverIndex = -1;
      }
    }
    // Same phase advance as updateSlots, but it uses remainingTime for the first phase and runs on
    // any map, so timers keep moving while this screen is open. Both phase changes play sound 64.
    for (int i = 0; i < slotState.length; i++) {
      int state;
      if ((state = slotState[i][0]) == 2) {
        if (remainingTime(i) <= 0L) {
          GameScreen.playSound(64);
          setState(i, 3);
          startTimedSlot(i, slotState[i][1]);
        }
      } else if (state == 3 && remainingTimeAt(i) <= 0L) {
        GameScreen.playSound(64);
        setState(i, 4);
      }
    }
    return hovered;
  }

  /**
   * Draws layout 33 in two passes. The first draws the shared items except 9 to 12 at the origin.
   * The second draws items 9 to 14 once per slot at a 95-pixel column offset, choosing texts,
   * frames and buttons by the slot's state. The confirm dialog, tutorial arrow and intro popup go
   * on top.
   */
  public static void drawSlotScreen() {
    for (int i = 0; i < 18; i++) {
      if (i < 9 || i > 12) {
        short type;
        if ((type = GameScreen.layouts[33][i][0]) == 3) {
          String text = null;
          switch (i) {
          case 6:
            // Text items 6 and 7 show maxedCount and upgradableCount as of the last countUpgrades.
            text = GameScreen.replaceFirstInt(GameScreen.itemText(33, i), "{%0}", maxedCount);
            break;
          case 7:
            text = GameScreen.replaceFirstInt(GameScreen.itemText(33, i), "{%0}", upgradableCount);
            break;
          default:
            break;
          }
          GameScreen.drawTextAt(GameBase.graphics, text, 33, i, 0, 0);
        } else if (type == 2) {
          GameScreen.drawItem(GameBase.graphics, 33, i, false, 0, 0);
        } else if (type == 1) {
          GameScreen.drawButton(GameBase.graphics, 33, i, GameScreen.hoverIndex == i, false, 0, 0);
        }
      }
    }
    for (int i = 0; i < 3; i++) {
      int slot = i;
      int state = slotState[i][0];
      int offsetX = slot * 95;
      for (int item = 9; item <= 14; item++) {
        short type;
        if ((type = GameScreen.layouts[33][item][0]) == 3) {
          String text = null;
          switch (item) {
          case 12:
            if (state == 0) {
              text = GameScreen.text(3223);
              break;
            }
            if (state == 1) {
              text = GameScreen.text(3222);
              break;
            }
            if (state == 2) {
              text = GameScreen.text(3225);
              break;
            }
            if (state == 3) {
              text = GameScreen.text(3224);
              break;
            }
            if (state == 4) {
              text = GameScreen.text(3226);
            }
            break;
          // Shows the remaining time for states 2 and 3. For the five listed language codes the
          // label goes before the time; for all others it goes after. Other states skip this item.
          case 13:
            if (state == 2) {
              String time = formatTime(remainingTime(slot));
              if (GameScreen.language != 16 && GameScreen.language != 3 && GameScreen.language != 2 && GameScreen.language != 15 && GameScreen.language != 1) {
                text = new StringBuffer().append(time).append(" ").append(GameScreen.text(3233)).toString();
                break;
              }
              text = new StringBuffer().append(GameScreen.text(3233)).append(" ").append(time).toString();
              break;
            }
            if (state == 3) {
              long remaining;
              // The alert sound also plays from here while a second-phase slot sits at zero before
              // updateSlotScreen moves it on.
              if ((remaining = remainingTimeAt(slot)) == 0L) {
                GameScreen.playSound(64);
              }
              String time = formatTime(remaining);
              if (GameScreen.language != 16 && GameScreen.language != 3 && GameScreen.language != 2 && GameScreen.language != 15 && GameScreen.language != 1) {
                text = new StringBuffer().append(time).append(" ").append(GameScreen.text(3232)).toString();
                break;
              }
              text = new StringBuffer().append(GameScreen.text(3232)).append(" ").append(time).toString();
              break;
            }
            continue;
          // Looks up the item's name text through table column 15 for states 2 to 4. An id missing
          // from the table leaves the text null.
          case 14: {
            if (state != 2 && state != 3 && state != 4) {
              continue;
            }
            int id = slotState[slot][1];
            for (int j = 0; j < GameScreen.itemTable.length; j++) {
              if (GameScreen.itemTable[j][0] == id) {
                text = GameScreen.text(GameScreen.itemTable[j][15]);
                break;
              }
            }
            break;
          }
          default:
            break;
          }
          GameScreen.drawTextAt(GameBase.graphics, text, 33, item, offsetX, 0);
        } else if (type == 2) {
          // Item 10's frame (property 7) follows the state: 37, 36 and 35 for states 2, 3 and 4,
          // and 34 otherwise.
          if (item == 10) {
            if (state == 2) {
              GameScreen.setItemProp(33, item, 7, 37);
            } else if (state == 3) {
              GameScreen.setItemProp(33, item, 7, 36);
            } else if (state == 4) {
              GameScreen.setItemProp(33, item, 7, 35);
            } else {
              GameScreen.setItemProp(33, item, 7, 34);
            }
          } else if (item == 9 && state == 0) {
            GameScreen.drawItem(GameBase.graphics, 33, 15, false, offsetX, 0);
            continue;
          }
          GameScreen.drawItem(GameBase.graphics, 33, item, false, offsetX, 0);
        } else if (type == 1) {
          // && binds tighter than ||, so hover index 16 marks the button selected in every column,
          // while index 11 marks only the selected slot's button.
          boolean selected = selectedSlot == slot && GameScreen.hoverIndex == 11 || GameScreen.hoverIndex == 16;
          if (state == 0) {
            GameScreen.drawButton(GameBase.graphics, 33, 16, selected, false, offsetX, 0);
          } else {
            GameScreen.drawButton(GameBase.graphics, 33, 11, selected, false, offsetX, 0);
          }
        }
      }
    }
    // The dialog text uses the same confirmCost value that confirming charges, so the shown price
    // matches the charge.
    if (awaitingInput) {
      drawOverlay();
      GameScreen.drawMenuFrame(GameBase.graphics, 58, 0, 5, confirmHover, true);
      switch (inputMode) {
      case 0: {
        String text = GameScreen.replace(GameScreen.text(3242), "{%0}", GameScreen.formatNumber(confirmCost()));
        GameScreen.drawLabel(GameBase.graphics, text, 58, 1);
        break;
      }
      case 1: {
        String text = GameScreen.replace(GameScreen.text(3240), "{%0}", GameScreen.formatNumber(confirmCost()));
        GameScreen.drawLabel(GameBase.graphics, text, 58, 1);
        if (GameScreen.isTutorial()) {
          GameScreen.getItemRect(GameScreen.hintRect, 58, 2);
          GameScreen.drawArrow(GameScreen.hintRect[2], (GameScreen.hintRect[1] + GameScreen.hintRect[3]) / 2, 2);
        }
        break;
      }
      case 2: {
        String text = GameScreen.replace(GameScreen.text(3239), "{%0}", GameScreen.formatNumber(confirmCost()));
        GameScreen.drawLabel(GameBase.graphics, text, 58, 1);
        break;
      }
      case 3: {
        String text = GameScreen.text(3229);
        GameScreen.drawLabel(GameBase.graphics, text, 58, 1);
        break;
      }
      default:
        break;
      }
    }
    if (GameScreen.isTutorial() && !awaitingInput) {
      GameScreen.getItemRect(GameScreen.hintRect, 33, 11);
      GameScreen.drawArrow(GameScreen.hintRect[2], (GameScreen.hintRect[1] + GameScreen.hintRect[3]) / 2, 2);
    }
    // The popup text depends on whether any slot is still unbought.
    if (popupVisible) {
      GameScreen.drawDim();
      if (findFreeSlot() >= 0) {
        GameScreen.drawMessage(1, 3, 3227, 20, 50);
        return;
      }
      GameScreen.drawMessage(1, 3, 3228, 20, 50);
    }
  }

  /**
   * Returns the price for the current dialog. Mode 0 costs 29 for slot 1 and 99 for other slots.
   * Mode 1 uses the item's column 6 and mode 2 its column 8. Mode 3, or an item id missing from
   * the table, gives -1.
   */
  private static int confirmCost() {
    int cost = -1;
    switch (inputMode) {
    case 0:
      if (selectedSlot == 1) {
        cost = 29;
        break;
      }
      cost = 99;
      break;
    case 1: {
      int slot = selectedSlot;
      int id = slotState[slot][1];
      for (int i = 0; i < GameScreen.itemTable.length; i++) {
        if (GameScreen.itemTable[i][0] == id) {
          cost = GameScreen.itemTable[i][6];
          return cost;
        }
      }
      return cost;
    }
    case 2: {
      int slot = selectedSlot;
      int id = slotState[slot][1];
      for (int i = 0; i < GameScreen.itemTable.length; i++) {
        if (GameScreen.itemTable[i][0] == id) {
          cost = GameScreen.itemTable[i][8];
          return cost;
        }
      }
      return cost;
    }
    default:
      break;
    }
    return cost;
  }

  public static boolean needsRedraw = false;
  private static int lastSlot;
  private static int currentScreen;
  private static int screenType;
  private static int screenArg;
  private static int screenArg2;
  private static int screenArgA;
  private static int screenArgB;
  private static int panelSelection;

  /**
   * Records the actor as the panel's subject and captures its stage-0 layer offsets. Offsets 8 to
   * 15 are copied, setStage(0) runs, and the swap loop stores the resulting values in playerSavedZ
   * while writing the copied ones back. The actor's offsets end as they started, and drawPanel
   * reads playerSavedZ as x, y pairs, one per layer.
   */
  public static void swapPlayerSlots(Actor actor) {
    playerId = actor.getTypeId();
    GameSession.playerEntity = actor;
    playerSavedZ = new int[8];
    for (int i = 8; i <= 15; i++) {
      playerSavedZ[i - 8] = GameSession.playerEntity.offsets[i];
    }
    GameSession.playerEntity.setStage(0);
    for (int i = 8; i <= 15; i++) {
      int saved = playerSavedZ[i - 8];
      playerSavedZ[i - 8] = GameSession.playerEntity.offsets[i];
      GameSession.playerEntity.offsets[i] = saved;
    }
  }

  public static void clearPlayer() {
    playerId = -1;
    playerEntity = null;
    playerSavedZ = null;
  }

  /**
   * Hit-tests panel items 0 to 9. A tap on item 8 closes the panel with sound 72; any other item
   * only plays 83. A pending exit request also closes the panel and runs the back handler.
   */
  public static void handleInput2() {
    if ((panelSelection = GameScreen.hitTestAt(39, 0, 9, 0, 0)) != -1 && GameBase.isTapped()) {
      int code = 83;
      switch (panelSelection) {
      case 8:
        code = 72;
        GameScreen.setState(0);
        break;
      default:
        break;
      }
      GameScreen.playSound(code);
    }
    if (GameScreen.exitRequested) {
      GameScreen.setState(0);
      GameScreen.handleBack();
    }
  }

  /**
   * After setupPanelLayout sets needsRedraw, paints the background and a translucent screen-wide
   * fill once. It then draws layout 39 for the actor stored by swapPlayerSlots. Text 4 shows the
   * yield scaled by item column 10 as a percentage, and column 9 times 6000 ms; for example, 5
   * gives 30000 ms.
   */
  public static void drawPanel() {
    if (needsRedraw) {
      needsRedraw = false;
      GameScreen.drawBackground();
      GameBase.setFillColor(-1358954496);
      GameBase.fillAlphaRect(GameBase.graphics, 0, 0, GameBase.screenWidth(), GameBase.screenHeight());
    }
    int index = GameScreen.itemIndex(playerId);
    for (int i = 0; i < 10; i++) {
      short type;
      if ((type = GameScreen.layouts[39][i][0]) == 3) {
        String text = null;
        switch (i) {
        case 3:
          text = GameScreen.replace(GameScreen.itemText(39, i), "{%0}", GameScreen.text(GameScreen.itemTable[index][15]));
          break;
        case 4:
          text = GameScreen.replace(GameScreen.replace(GameScreen.itemText(39, i), "{%0}", GameScreen.formatNumber(GameSession.playerEntity.getYield() * GameScreen.itemTable[index][10] / 100)), "{%1}", GameScreen.formatDuration(GameScreen.itemTable[index][9] * 6000L));
          break;
        default:
          break;
        }
        GameScreen.drawTextAt(GameBase.graphics, text, 39, i, 0, 0);
      } else if (type == 2) {
        if (i == 5) {
          if (GameSession.playerEntity != null) {
            int animIndex = GameSession.playerEntity.spriteId;
            int x = GameScreen.layoutData[39][5][2];
            int y = GameScreen.layoutData[39][5][3];
            int kind;
            // Position tweaks by item index: index 35 moves down 38. Otherwise a frame taller than
            // 50 pixels moves down 13 and right 3, and indexes 67, 71 and 14 move down a further
            // 8.
            if ((kind = GameScreen.itemIndex(GameSession.playerEntity.getTypeId())) == 35) {
              y += 38;
            } else {
              GameSession.playerEntity.layers[0].sprite.getFrameRect(GameScreen.rect, 2, 0, 0, 0, 0);
              if (GameScreen.rect[3] - GameScreen.rect[1] > 50) {
                y += 13;
                if (kind == 67 || kind == 71 || kind == 14) {
                  y += 8;
                }
                x += 3;
              }
            }
            Actor player = GameSession.playerEntity;
            GameScreen.sprites[player.spriteId].drawFrame(GameBase.graphics, 0, 0, x, y, 0);
            int variant = GameSession.playerEntity.palette;
            // Draws up to four layers with the actor's palette applied, putting each sprite's own
            // palette back afterwards. Layers 0 and 1 use animation 2 and the others animation 0,
            // each offset by its pair from playerSavedZ.
            for (int j = 0; j < 4; j++) {
              MediaEngine media;
              if ((media = GameSession.playerEntity.layers[j]) != null) {
                int savedKind = media.sprite.getPalette();
                media.sprite.setPalette(variant);
                media.sprite.drawFrame(GameBase.graphics, j < 2 ? 2 : 0, 0, x + playerSavedZ[j << 1], y + playerSavedZ[1 + (j << 1)], 0);
                media.sprite.setPalette(savedKind);
              }
            }
          }
        } else {
          GameScreen.drawItem(GameBase.graphics, 39, i, false, 0, 0);
        }
      } else if (type == 1) {
        boolean selected = panelSelection == i;
        GameScreen.drawButton(GameBase.graphics, 39, i, selected, false, 0, 0);
      }
    }
  }

  public static void showMessage(int kind, int value) {
    openMessage(kind, value, null);
  }

  /**
   * Opens a type-10 screen, which reads its three text ids from args[0], args[1] and args[2].
   */
  public static void showMessageArr(int[] args) {
    openMessage(10, -1, args);
  }

  public static void showMessageWithArgs(int kind, int[] args) {
    openMessage(1, kind, args);
  }

  /**
   * Every message helper goes through openScreen with both extra text ids at -1.
   */
  private static void openMessage(int kind, int value, int[] args) {
    openScreen(kind, value, args, -1, -1);
  }

  /**
   * Opens a message screen of the given type, stores params and the two extra text ids, and marks
   * it open and not dirty. Leaving a type-5 screen for another type first clears the drag, touch
   * and bounds fields. Type 6 blanks the URL and sets the paused flag, and type 10 needs params to
   * hold three text ids. Only type 10 sets screenArg here, so other types keep whatever was left
   * in it.
   */
  public static void openScreen(int type, int arg, int[] params, int arg2, int arg3) {
    GameScreen.playSound(57);
    if (type != 5 && currentScreen == 5) {
      GameScreen.isMoving = false;
      GameScreen.busy = false;
      GameScreen.dragX = 0;
      GameScreen.dragY = 0;
      GameScreen.enabled = false;
      GameScreen.touchActive = false;
      GameScreen.bestA = 0;
      GameScreen.bestB = 0;
      GameScreen.minX = 0;
      GameScreen.minY = 0;
      GameScreen.maxX = 0;
      GameScreen.maxY = 0;
    }
    GameSession.screenType = type;
    currentScreen = type;
    GameSession.screenParams = params;
    GameSession.screenArgA = arg2;
    GameSession.screenArgB = arg3;
    screenOpen = true;
    screenDirty = false;
    lastSlot = -1;
    switch (type) {
    case 0:
    case 1:
    case 2:
    case 5:
    case 8:
    case 9:
    case 12:
      GameSession.screenArg2 = arg;
      return;
    case 6:
      GameScreen.currentUrl = "";
      GameScreen.pausedFlag = true;
      GameScreen.hasTarget = false;
      return;
    case 10:
      screenArg = params[0];
      GameSession.screenArg2 = params[1];
      GameSession.screenArgA = params[2];
      break;
    default:
      break;
    }
  }

  /**
   * Opens like openScreen, then sets screenArg to 3462. handleCommand2 and drawFrame test that
   * value to extend a type-2 screen to item 16, which shows it as its text id.
   */
  public static void openScreenWithArgs(int type, int arg, int arg2, int arg3) {
    openScreen(type, arg, null, arg2, arg3);
    screenArg = 3462;
  }

  /**
   * Closes the current screen and clears its arguments. currentScreen is left as is, so the next
   * openScreen still knows whether a type-5 screen came before.
   */
  public static void resetScreen() {
    screenType = -1;
    screenOpen = false;
    screenDirty = false;
    screenParams = null;
    screenArgA = -1;
    screenArgB = -1;
    overlayText = null;
    lastSlot = -1;
    screenArg = -1;
    GameScreen.resetItemProp(58, 15, 16);
    GameScreen.resetItemProp(58, 15, 14);
  }
  private static int[] screenParams;
  public static boolean screenOpen;
  public static boolean screenDirty;
  private static int savedScreen;
  private static int savedArg;
  private static int[] savedParams;
  private static boolean hasSaved;
  private static boolean savedDirty;
  private static String overlayText;

  public static boolean isScreenOpen() {
    return screenOpen;
  }

  /**
   * Saves the open screen's type, main text id, params and dirty flag, then closes it. The extra
   * text ids, screenArg and overlayText are not saved. If no screen is open, any earlier snapshot
   * is kept.
   */
  public static void pushScreen() {
    if (screenOpen) {
      hasSaved = true;
      savedScreen = screenType;
      savedArg = screenArg2;
      savedParams = screenParams;
      savedDirty = screenDirty;
    }
    resetScreen();
  }

  /**
   * Restores the snapshot when one exists and clears it either way. The restored screen comes back
   * with its extra text ids at -1 and no overlay text, as resetScreen left them.
   */
  public static void popScreen() {
    if (hasSaved) {
      screenOpen = true;
      screenType = savedScreen;
      screenArg2 = savedArg;
      screenParams = savedParams;
      screenDirty = savedDirty;
    }
    hasSaved = false;
    savedScreen = 0;
    savedArg = 0;
    savedParams = null;
    savedDirty = false;
  }

  /**
   * Dims the whole screen with a translucent fill; it is drawn beneath dialogs.
   */
  private static void drawOverlay() {
    GameBase.screenWidth();
    GameBase.screenHeight();
    GameBase.graphics.setColor(0);
    GameBase.setFillColor(1996488704);
    GameBase.fillAlphaRect(GameBase.graphics, 0, 0, GameBase.screenWidth(), GameBase.screenHeight());
  }

  /**
   * Handles one frame of input for the open message screen. Each type hit-tests its own range in
   * layout 58: 0..5 by default and for type 1, 6..9 for type 8, 10..15 for type 2 (16 with
   * screenArg 3462), 23..26 for 0, 17..22 for 9, 45..50 for 10 and 51..54 for 12. Returns true
   * while an item is hovered or a tap was handled. Type 7 defers to the popup.
   */
  public static boolean handleCommand2() {
    boolean result = false;
    switch (screenType) {
    case 0:
    case 1:
    case 2:
    case 8:
    case 9:
    case 10:
    case 12:
      result = false;
      int start = 0;
      int end = 5;
      if (screenType == 8) {
        start = 6;
        end = 9;
      } else if (screenType == 2) {
        start = 10;
        end = 15;
        if (screenArg == 3462) {
          end = 16;
        }
      } else if (screenType == 0) {
        start = 23;
        end = 26;
      } else if (screenType == 9) {
        start = 17;
        end = 22;
      } else if (screenType == 10) {
        start = 45;
        end = 50;
      } else if (screenType == 12) {
        start = 51;
        end = 54;
      }
      if ((lastSlot = GameScreen.hitTestRange(58, start, end)) != -1) {
        result = true;
        if (GameBase.isTapped()) {
          int isCommand;
          // isCommand is 1 for items 2, 8, 11, 18, 25, 47 and 53, the only items that trigger the
          // actions below for types 1, 2, 9 and 10. Those taps play sound 72 (nothing for text
          // 3086); other taps play 65.
          if ((isCommand = lastSlot != 11 && lastSlot != 2 && lastSlot != 25 && lastSlot != 8 && lastSlot != 18 && lastSlot != 47 && lastSlot != 53 ? 0 : 1) != 0) {
            if (screenArg2 != 3086) {
              GameScreen.playSound(72);
            }
          } else {
            GameScreen.playSound(65);
          }
          int handled = 1;
          dispatch:
          switch (screenType) {
          case 0:
          case 8:
          case 12:
            // Types 0, 8 and 12 act on the text id whichever item was tapped.
            switch (screenArg2) {
            case 3319:
            case 3376:
            case 3479:
            case 3480:
            case 3483:
            case 3484:
            case 3486:
            case 3487:
              GameScreen.resetSession();
              break;
            case 3175:
              if (!GameScreen.fastMode) {
                GameScreen.fastMode = true;
              }
              break;
            case 3412:
            case 3453:
            case 3478:
            case 3481:
            case 3482:
            case 3485:
              if (GameScreen.dirtyFlag) {
                GameScreen.dirtyFlag = false;
              } else {
                GameScreen.openPage(5);
              }
              break;
            case 3429:
              handled = 1;
              break;
            case 4121:
              if (GameScreen.cellTotalCount == 3 && !GameScreen.isStepDone(8)) {
                GameScreen.setStep(8, 0);
              }
              break;
            case 16398:
              GameScreen.exitRequested = true;
              break;
            case 16435:
              GameScreen.openSocial(2);
              break;
            case 16436:
              if (GameScreen.currentState == 7) {
                GameScreen.setState(0);
              }
              else {
                GameScreen.openSocial(2);
              }
              break;
            case 16438:
              GameScreen.reloadGame();
              break;
            default:
              break;
            }
            break;
          case 1:
          case 2:
          case 9:
          case 10:
            // These types act only for isCommand items. break dispatch keeps handled at 1, so the
            // screen is marked dirty. The plain breaks in cases 15381 and 16425 leave only the
            // inner switch and reach handled = 0 instead.
            switch (screenArg2) {
            case 3086:
              if (isCommand != 0) {
                GameScreen.playSound(84);
                GameScreen.confirmPurchase();
              }
              break dispatch;
            case 3087:
              if (isCommand != 0) {
                GameScreen.openStore(false, true);
              }
              break dispatch;
            case 3088:
              if (isCommand != 0) {
                GameScreen.openStore(true, true);
              }
              break dispatch;
            case 3344:
            case 3410:
              if (isCommand != 0) {
                GameScreen.activeSlot = 8;
                GameScreen.focusY = 35;
                GameScreen.cameraLimit = -1;
                GameScreen.setState(0);
                GameScreen.openShop(GameScreen.activeSlot, GameScreen.focusY, GameScreen.cameraLimit);
              }
              break dispatch;
            case 3345:
              if (isCommand != 0) {
                GameScreen.openSocial(1);
              }
              break dispatch;
            case 3346:
              if (isCommand != 0) {
                GameScreen.setState(0);
                GameScreen.openShop(8, 35, -1);
              }
              break dispatch;
            case 3358:
              if (isCommand != 0) {
                if (GameScreen.selectedActor != null) {
                  // params[0] is the variant to apply, and params[1] to params[3] are prices in
                  // values 3, 2 and 5; only the first positive price is charged. The variant is
                  // also stored as the override for the item type, so getOverride returns it.
                  int v0 = screenParams[0];
                  int v1 = screenParams[1];
                  int v2 = screenParams[2];
                  int v3 = screenParams[3];
                  if (v1 > 0) {
                    tryAdd(3, -v1);
                  } else if (v2 > 0) {
                    tryAdd(2, -v2);
                  } else if (v3 > 0) {
                    tryAdd(5, -v3);
                  }
                  int m = GameScreen.selectedActor.getTypeId();
                  int value = v0;
                  int slot = GameScreen.itemIndex(m);
                  overrides[slot] = value;
                  GameScreen.selectedActor.setVariant(v0);
                  GameScreen.selectedActor.refresh();
                  GameScreen.selectedActor.setStage(GameScreen.selectedActor.data.stage);
                  GameScreen.selectedActor.setGrowth(GameScreen.selectedActor.data.stage);
                  GameScreen.selectedActor.getCenter(GameScreen.tmpPoint);
                  GameScreen.spawnEffect(200, GameScreen.tmpPoint[0], GameScreen.tmpPoint[1]);
                  GameScreen.trackStat(29, GameScreen.selectedActor.typeId);
                  GameScreen.requestSave(16);
                }
                GameScreen.setState(0);
              }
              break dispatch;
            case 3360:
              if (isCommand != 0) {
                GameScreen.reloadGame();
              }
              break dispatch;
            case 3364:
            case 3366:
            case 3367:
            case 3413:
            case 3475:
            case 3476:
            case 3477:
              if (isCommand != 0) {
                GameScreen.buyProduct(GameScreen.cooldown);
              }
              break dispatch;
            case 3368:
            case 3374:
              if (isCommand != 0) {
                if (GameScreen.storeAvailable) {
                  GameScreen.showStore(2);
                } else {
                  GameScreen.openStoreList();
                }
              }
              break dispatch;
            case 3369:
              if (isCommand != 0) {
                GameScreen.buyProduct(GameScreen.cooldown);
              }
              break dispatch;
            case 3371:
              if (isCommand != 0) {
                GameScreen.openPage(10);
              }
              break dispatch;
            case 3411:
              if (isCommand != 0) {
                GameScreen.debugMode = true;
                GameBase gameBase = GameBase.instance;
                GameBase.suspend();
                GameScreen.openPage(0);
                if (GameScreen.complete || GameScreen.bidAmount > 0) {
                  GameScreen.resetSession();
                }
              }
              break dispatch;
            // Handles each neighbor whose timer[1] is 24 h (86400000 ms) or more in the past. It
            // restamps the neighbor, schedules its second expiry a random number of hours ahead
            // from GameBase.random(2, 19), and writes the timer back without saving. One save
            // follows if any changed. The hour arithmetic stays in int range: 19 hours is 68400000
            // ms.
            case 3447:
              if (isCommand != 0) {
                GameScreen.log("===========  Social_Gift_All  ==============");
                int found = 0;
                Object placeholder = null;
                for (int i = 0; GameScreen.hasNeighbors() && i < GameScreen.labels.length; i++) {
                  long[] timer = parseTimer(GameScreen.labels[i]);
                  if (GameScreen.getGameTime() - timer[1] >= 86400000L) {
                    timer[1] = GameScreen.getGameTime();
                    int hours = GameBase.random(2, 19);
                    GameScreen.expiryTimes[i][1] = timer[1] + hours * 60 * 60 * 1000;
                    putTimerData(timer, i + GameScreen.neighborBase, false);
                    found = 1;
                  }
                }
                if (found != 0) {
                  GameScreen.log("===========  fake npc  ==============");
                  GameScreen.requestSave(16);
                  openMessage(0, 3194, null);
                } else {
                  openMessage(0, 16433, null);
                }
                // handled 0 leaves screenDirty unset after the follow-up message opens.
                handled = 0;
              }
              break dispatch;
            case 15381:
              if (isCommand != 0) {
                openMessage(3, 0, null);
                break;
              }
              // A tap on any other item resets retries.
              GameScreen.retries = -1;
              break dispatch;
            case 16425:
              if (isCommand != 0) {
                GameScreen.maxX = 0;
                if (GameScreen.fakeMsgLength != 0) {
                  GameScreen.fakeMsgLength = 0;
                  GameScreen.refreshNotifications();
                  GameScreen.requestSave(16);
                }
                break;
              }
              break dispatch;
            case 17452:
              if (isCommand != 0) {
                GameScreen.openFeedback();
              }
              break dispatch;
            default:
              break dispatch;
            }
            handled = 0;
            break;
          default:
            break;
          }
          if (handled != 0) {
            result = true;
            screenDirty = true;
          }
        }
      }
      break;
    case 7:
      if (GameScreen.updatePopup()) {
        screenDirty = true;
      }
      break;
    default:
      break;
    }
    return result;
  }

  /**
   * Dims the screen, then draws the open message screen. Types 0, 1, 2, 8, 9, 10 and 12 draw the
   * same layout-58 ranges as handleCommand2, and type 5 draws 23..27 without items 25 and 26.
   * Types 3, 4, 6 and 7 hand off to their own drawing.
   */
  public static void drawFrame() {
    drawOverlay();
    switch (screenType) {
    case 0:
    case 1:
    case 2:
    case 5:
    case 8:
    case 9:
    case 10:
    case 12:
      int start = 0;
      int end = 5;
      if (screenType == 8) {
        start = 6;
        end = 9;
      } else if (screenType == 2) {
        start = 10;
        end = 15;
        if (screenArg == 3462) {
          end = 16;
        }
      } else if (screenType == 0) {
        start = 23;
        end = 26;
      } else if (screenType == 5) {
        start = 23;
        end = 27;
      } else if (screenType == 9) {
        start = 17;
        end = 22;
      } else if (screenType == 10) {
        start = 45;
        end = 50;
      } else if (screenType == 12) {
        start = 51;
        end = 54;
      }
      for (; start <= end; start++) {
        if (screenType == 5 && (start == 25 || start == 26)) {
          continue;
        }
        short type;
        if ((type = GameScreen.layouts[58][start][0]) == 3) {
          String text = null;
          // Main label items take their text from screenArg2. Depending on the text id they fill
          // {%0}, {%1} or {X} from params, the product list or the banner. overlayText then fills
          // any {%0} still left.
          switch (start) {
          case 1:
          case 7:
          case 15:
          case 22:
          case 24:
          case 46:
          case 52:
            text = GameScreen.text(screenArg2);
            switch (screenArg2) {
            case 3086:
              text = GameScreen.replace(text, "{%0}", GameScreen.formatNumber(screenParams[0]));
              break;
            case 3087:
            case 3088:
            case 3346:
              text = GameScreen.replace(text, "{%0}", GameScreen.formatNumber(screenParams[0]));
              break;
            case 3364:
              text = GameScreen.replace(text, "{X}", GameScreen.productName(GameScreen.labels2[GameScreen.cooldown]));
              break;
            case 3366:
            case 3367:
            case 3413:
            case 3475:
            case 3476:
            case 3477:
              text = GameScreen.replace(text, "{%0}", GameScreen.productName(GameScreen.labels2[GameScreen.cooldown]));
              if (GameScreen.productType == 9 || GameScreen.productType == 13) {
                String suffix = GameScreen.text(3370);
                text = new StringBuffer().append(text).append(" ").append(suffix).toString();
              } else if (GameScreen.productType == 12) {
                String suffix = GameScreen.text(3473);
                text = new StringBuffer().append(text).append(" ").append(suffix).toString();
              } else if (GameScreen.productType == 11) {
                String amount = String.valueOf(GameScreen.productPrices[GameScreen.cooldown]);
                String currency = GameScreen.isCoinCurrency ? "Coin" : "Cash";
                text = GameScreen.replace(text, "{%1}", new StringBuffer().append(amount).append(" ").append(currency).toString());
              }
              break;
            case 3369:
              text = GameScreen.replace(text, "{%0}", GameScreen.productName(GameScreen.labels2[GameScreen.cooldown]));
              break;
            case 3420:
            case 3421:
              text = GameScreen.bannerText;
              break;
            case 3450:
            case 3451:
              text = GameScreen.replace(text, "{%0}", GameScreen.replace(GameScreen.text(screenParams[0]), "{%0}", GameScreen.formatNumber(screenParams[1])));
              break;
            default:
              break;
            }
            if (overlayText != null) {
              text = GameScreen.replace(text, "{%0}", overlayText);
            }
            break;
          case 3:
          case 9:
          case 12:
          case 19:
          case 26:
          case 48:
          case 54:
            // Secondary labels show screenArgA, screenArgB or screenArg when set; -1 leaves the
            // text null.
            if (screenArgA != -1) {
              text = GameScreen.text(screenArgA);
            }
            break;
          case 5:
          case 14:
          case 21:
            if (screenArgB != -1) {
              text = GameScreen.text(screenArgB);
            }
            break;
          case 16:
            if (screenArg != -1) {
              text = GameScreen.text(screenArg);
            }
            break;
          case 49:
            if (screenArg != -1) {
              text = GameScreen.text(screenArg);
            }
            break;
          default:
            break;
          }
          GameScreen.drawLabel(GameBase.graphics, text, 58, start);
        } else if (type == 2) {
          GameScreen.drawItem(GameBase.graphics, 58, start, false, 0, 0);
        } else if (type == 1) {
          GameScreen.drawMenuButton(GameBase.graphics, 58, start, lastSlot == start, false);
        }
      }
      if (GameScreen.tutorialStep() == 9 && GameScreen.hasFlag(3)) {
        GameScreen.drawHint(58, 2, 2);
      }
      return;
    case 3:
      GameScreen.drawNotice();
      return;
    case 4:
      GameScreen.drawPrompt();
      return;
    case 6:
      GameScreen.drawTextInput();
      return;
    case 7:
      GameScreen.drawPopup();
      break;
    default:
      break;
    }
  }

  /**
   * Creates the command queue with capacity and growth step 8, ready to pump at once.
   */
  public static void initCmdQueue() {
    (cmdQueue = new GameSession()).allocate(8);
    cmdDelay = 0;
  }

  /**
   * Each command is an int array holding [0] type and [1] argument, such as {0, level} from the
   * level-up loop in applyValue.
   */
  public static void enqueueItem(int[] item) {
    cmdQueue.appendItem(item, 8);
  }

  /**
   * pendingBusy blocks the pump while a command's screen runs. pendingDone and pendingFlagB report
   * the progress of a type-0 reward.
   */
  public static boolean pendingFlagB;
  public static boolean pendingBusy;
  public static boolean pendingDone;

  /**
   * Starts at most one queued command per call. It runs only when no message screen is open,
   * nothing is pending, and the game is not in state 7 with gameState other than -1. After a
   * command starts, the pump skips the next two calls. An empty queue whose array grew past 8
   * shrinks back to 8.
   */
  public static void pumpQueue() {
    if (!screenOpen && !pendingBusy) {
      if (GameScreen.isState(7) && GameScreen.gameState != -1) {
        return;
      }
      if (cmdDelay <= 0) {
        if (GameSession.cmdQueue.itemCount > 0) {
          int[] command;
          if ((command = (int[]) GameSession.cmdQueue.items[0]) != null) {
            int type = command[0];
            int[] commandCopy = command;
            int kind = type;
            pendingType = type;
            pendingData = commandCopy;
            pendingFlagB = false;
            pendingBusy = true;
            pendingDone = false;
            // Type 0 opens the level reward. It collects up to ten newly available items,
            // buildings and the first decor entry for this level, starts five animated sprites and
            // an empty 120-row particle table, and positions layout 40's items 2 and 3 around the
            // screen center. Type 1 sets the level-up target, switches to state 12 and clears
            // pending at once. Other types leave pendingBusy set until clearQueue runs.
            switch (kind) {
            case 0:
              GameScreen.playSound(78);
              int value = commandCopy[1];
              msgCount = 0;
              int[][] costs = GameScreen.itemTable;
              for (int i = 0; i < costs.length; i++) {
                // An item qualifies when its column 1 equals the level and it is not owned. A
                // building qualifies when its column 3 equals the level and it is not owned.
                if (costs[i][1] == value && !GameScreen.isItemOwned(costs[i][0])) {
                  initSlots(0, i);
                }
              }
              int[][] buildings = GameScreen.buildingTable;
              for (int i = 0; i < buildings.length; i++) {
                if (buildings[i][3] == value && !GameScreen.isBuildingOwned(buildings[i][0])) {
                  initSlots(1, i);
                }
              }
              if (GameScreen.decorTable[0][3] == value) {
                initSlots(2, 0);
              }
              gaugeSprites = new MediaEngine[5];
              for (int i = 0; i < gaugeSprites.length; i++) {
                gaugeSprites[i] = new MediaEngine(GameScreen.sprites[145], 0, 0);
                randomizePosition(gaugeSprites[i]);
                gaugeSprites[i].start();
              }
              spawnTable = new int[120][9];
              spawnTimer = 0;
              GameScreen.setItemProp(40, 4, 14, 0);
              GameScreen.setItemProp(40, 5, 13, 0);
              int centerX = GameBase.screenWidth() >> 1;
              GameScreen.setItemProp(40, 2, 2, centerX);
              GameScreen.setItemProp(40, 3, 2, centerX - (GameScreen.getSpriteId(40, 3) >> 1));
              GameScreen.setItemProp(40, 2, 7, 0);
              GameScreen.setItemProp(40, 2, 9, 1);
              pendingFlagB = true;
              break;
            case 1:
              GameScreen.playSound(81);
              GameScreen.setLevelUpTarget(commandCopy[1]);
              GameScreen.setState(12);
              clearQueue();
              break;
            default:
              break;
            }
          }
          // Removes the head by shifting the rest down one place, so the order is kept.
          GameSession queue = GameSession.cmdQueue;
          for (int i = 0; i < queue.itemCount - 1; i++) {
            queue.items[i] = queue.items[i + 1];
          }
          queue.itemCount--;
          cmdDelay = 2;
          return;
        }
        if (GameSession.cmdQueue.items.length > 8) {
          GameSession.cmdQueue.allocate(8);
        }
        return;
      }
      cmdDelay--;
      return;
    }
  }

  /**
   * Releases the pump so the next queued command can start.
   */
  public static void clearQueue() {
    pendingType = -1;
    pendingData = null;
    pendingBusy = false;
    pendingDone = false;
  }

  /**
   * The hovered item of the reward screen, or -1 for none.
   */
  private static int screenDirty2;
  private static MediaEngine[] gaugeSprites;
  /**
   * Particle rows: [0] active, [1] frame timer, [2] sprite, [3] animation, [4] frame, [5] x, [6]
   * y, [7] dx, [8] dy.
   */
  private static int[][] spawnTable;
  private static int spawnTimer;
  private static GameSession eventQueue;
  private static boolean eventPending;
  /**
   * Reward icon list filled by initSlots: the kind (0 item, 1 building, 2 decor) and the table
   * row, up to ten entries.
   */
  private static int[] msgIds;
  private static int[] msgArgs;
  private static int msgCount;

  /**
   * Runs the type-0 reward screen each frame. It animates the gauge sprites, moves, animates and
   * spawns particles, and handles the screen's buttons and exit.
   */
  public static void updateCurrent() {
    switch (pendingType) {
    case 0:
      if (gaugeSprites != null) {
        for (int i = 0; i < gaugeSprites.length; i++) {
          if (gaugeSprites[i] != null && gaugeSprites[i].animId >= 0) {
            // A finished sprite is moved and restarted rather than removed, so all five keep
            // playing.
            if (gaugeSprites[i].isFinished()) {
              randomizePosition(gaugeSprites[i]);
            } else {
              gaugeSprites[i].update(GameBase.frameTime);
            }
          }
        }
      }
      int active = 0;
      for (int i = 0; i < spawnTable.length; i++) {
        if (spawnTable[i] != null && spawnTable[i][0] == 1) {
          int x = spawnTable[i][5];
          // A particle stays active until it rises above y -70 or drifts more than 70 pixels past
          // either side. Its row is then freed for reuse.
          if (spawnTable[i][6] >= -70 && x >= -70 && x <= GameBase.screenWidth() + 70) {
            int dx = spawnTable[i][7];
            int dy = spawnTable[i][8];
            // Velocity is scaled by 20/1000 per update; for example, dx 150 moves 3 pixels.
            spawnTable[i][5] += dx * 20 / 1000;
            spawnTable[i][6] += dy * 20 / 1000;
            active++;
            int frameA = spawnTable[i][2];
            int frameB = spawnTable[i][3];
            int span;
            // Multi-frame animations accumulate frame time and advance one frame each time it
            // exceeds the frame's duration times 40. The excess carries forward.
            if ((span = GameScreen.sprites[frameA].frameCount(frameB)) > 1) {
              spawnTable[i][1] += GameBase.frameTime;
              int frame = spawnTable[i][4];
              int duration = GameScreen.sprites[frameA].frameDuration(frameB, frame % span) * 40;
              if (spawnTable[i][1] > duration) {
                spawnTable[i][4] = (frame + 1) % span;
                spawnTable[i][1] -= duration;
              }
            }
          } else {
            spawnTable[i][0] = 0;
          }
        }
      }
      // Once more than 80 units of frame time have built up, one to three particles spawn, each
      // into the highest-indexed free row, while fewer than 120 are active.
      if (spawnTimer > 80) {
        int count = GameBase.random(1, 4);
        while (count-- > 0 && active < 120) {
          int free = -1;
          for (int i = 0; i < spawnTable.length; i++) {
            if (spawnTable[i] == null || spawnTable[i][0] == 0) {
              free = i;
            }
          }
          int spawned;
          if (free >= 0) {
            int[] slot;
            if ((slot = spawnTable[free]) == null) {
              slot = new int[9];
            }
            // A roll below 45 picks sprite 145 with frames from 7. A roll of 45 to 67 picks sprite
            // 166 with frames from 3. Higher rolls pick sprite 166 with frames from 0.
            int sprite = 166;
            int frame = GameBase.random(0, 3);
            int roll;
            if ((roll = GameBase.random(0, 100)) < 45) {
              sprite = 145;
              frame = GameBase.random(7, 14);
            } else if (roll < 68) {
              frame = GameBase.random(3, 5);
            }
            // The launch angle is in degrees and is mirrored to 180 minus itself for particles
            // starting at the right. Shifting left by 8 and dividing by 360 converts it to 256ths
            // of a turn; for example, 80 degrees gives 56.
            int angle = GameBase.random(68, 86);
            int side;
            if ((side = GameBase.random(0, 100) < 50 ? 1 : 0) == 0) {
              angle = 180 - angle;
            }
            // Angles are in 256ths of a full turn; velocities are 8.8 fixed point.
            int dx = 200 * GameBase.sin((angle << 8) / 360) >> 8;
            int dy = (-200 * GameBase.sin(64 - (angle << 8) / 360) >> 8) - GameBase.random(0, 6);
            // The particle starts within an eighth of the screen width from the left edge, or the
            // same distance from the right edge for side 0, just below the bottom.
            int x = GameBase.random(10, GameBase.screenWidth() >> 3);
            int y = GameBase.screenHeight() + 10;
            if (side == 0) {
              x = GameBase.screenWidth() - x;
            }
            slot[0] = 1;
            slot[1] = 0;
            slot[2] = sprite;
            slot[3] = frame;
            slot[4] = 0;
            slot[5] = x;
            slot[6] = y;
            slot[7] = dx;
            slot[8] = dy;
            spawnTable[free] = slot;
            spawned = 1;
          } else {
            spawned = 0;
          }
          if (spawned != 0) {
            active++;
            spawnTimer = 0;
          }
        }
      } else {
        spawnTimer += GameBase.frameTime;
      }
      // Item 4 is not treated as hoverable.
      if ((screenDirty2 = GameScreen.hitTestAt(40, 0, 10, 0, 0)) == 4) {
        screenDirty2 = -1;
      }
      int selected = screenDirty2;
      if (screenDirty2 != -1 && GameBase.isTapped()) {
        int code = 83;
        switch (screenDirty2) {
        // Item 2 finishes the reward. It stamps the key time, sets pendingDone, frees the icon and
        // particle data, and opens the level reward for the level in pendingData[1].
        case 2:
          code = 72;
          GameScreen.lastKeyTime = GameScreen.uptime();
          pendingDone = true;
          resetSeparator();
          GameScreen.finishReward();
          break;
        default:
          break;
        }
        if (screenDirty2 == 2 || screenDirty2 == 4) {
          activeSlotId = pendingData[1];
          GameScreen.openLevelReward();
        }
        if (code >= 0) {
          GameScreen.playSound(code);
        }
      }
      // An exit request finishes the reward the same way and then runs the back handler.
      if (GameScreen.exitRequested) {
        GameScreen.lastKeyTime = GameScreen.uptime();
        pendingDone = true;
        resetSeparator();
        GameScreen.finishReward();
        GameScreen.handleBack();
      }
      break;
    default:
      break;
    }
  }

  /**
   * Draws the type-0 reward screen: layout 40 texts for the level name and number, an icon row and
   * buttons, with the gauge sprites and particles on top.
   */
  public static void drawCurrent() {
    switch (pendingType) {
    case 0:
      for (int i = 0; i < 11; i++) {
        short type;
        if ((type = GameScreen.layouts[40][i][0]) == 3) {
          String text = null;
          switch (i) {
          case 6:
            // Level names come from levelTable row level-1, column 3.
            int index = pendingData[1] - 1;
            text = GameScreen.text(levelTable[index][3]);
            break;
          case 7:
            if (msgCount > 0) {
              break;
            }
            continue;
          case 10:
            text = GameScreen.replaceFirstInt(GameScreen.itemText(40, i), "{%0}", pendingData[1]);
            break;
          default:
            break;
          }
          GameScreen.drawTextAt(GameBase.graphics, text, 40, i, 0, 0);
        } else if (type == 2) {
          switch (i) {
          case 8:
            if (msgCount > 0) {
              // Icons are 46 pixels wide with 20-pixel gaps, centered around 0. Example: three
              // icons span 46*3+20*2 = 178, so startX is -89+23 = -66, and the icons sit at -66, 0
              // and 66.
              int startX = -(46 * msgCount + 20 * (msgCount - 1) >> 1) + 23;
              for (int j = 0; j < msgCount; j++) {
                int kindA = msgIds[j];
                int valueA = msgArgs[j];
                int x = startX + j * 66;
                int value = valueA;
                int kind = kindA;
                int sprite = -1;
                int frame = 0;
                int savedFrame = -1;
                // Kind 0 uses item table columns 12 and 13, with the palette from column 17
                // applied only for this draw. Kind 1 uses building columns 10 and 11, and kind 2
                // decor columns 1 and 2. Items whose sprite slot is empty are skipped.
                if (kind == 0) {
                  sprite = GameScreen.itemTable[value][12];
                  if (GameScreen.sprites[sprite] == null) {
                    continue;
                  }
                  frame = GameScreen.itemTable[value][13];
                  int oldOrigin = GameScreen.itemTable[value][17];
                  savedFrame = GameScreen.sprites[sprite].getPalette();
                  GameScreen.sprites[sprite].setPalette(oldOrigin);
                } else if (kind == 1) {
                  sprite = GameScreen.buildingTable[value][10];
                  frame = GameScreen.buildingTable[value][11];
                } else if (kind == 2) {
                  sprite = GameScreen.decorTable[value][1];
                  frame = GameScreen.decorTable[value][2];
                }
                if (sprite >= 0 && frame >= 0) {
                  GameScreen.setItemProp(40, 9, 5, sprite);
                  GameScreen.setItemProp(40, 9, 7, frame);
                  GameScreen.drawItem(GameBase.graphics, 40, 8, false, x, 0);
                  GameScreen.getItemRect(GameScreen.rect, 40, 9);
                  // The icon is scaled down to fit a 46x46 box; see calcScale.
                  drawSprite(calcScaleForRect(46, 46, GameScreen.rect), 40, 9, x + 3, 0, true);
                }
                if (savedFrame >= 0) {
                  GameScreen.sprites[sprite].setPalette(savedFrame);
                }
              }
            }
            break;
          case 9:
            break;
          default:
            GameScreen.drawItem(GameBase.graphics, 40, i, false, 0, 0);
            break;
          }
        } else if (type == 1) {
          boolean selected = screenDirty2 == i;
          GameScreen.drawButton(GameBase.graphics, 40, i, selected, false, 0, 0);
        }
      }
      if (gaugeSprites != null) {
        for (int i = 0; i < gaugeSprites.length; i++) {
          if (gaugeSprites[i] != null && gaugeSprites[i].animId >= 0) {
            gaugeSprites[i].draw();
          }
        }
      }
      if (spawnTable != null) {
        for (int i = 0; i < spawnTable.length; i++) {
          int frameIndex;
          if (spawnTable[i] != null && spawnTable[i][0] == 1 && (frameIndex = spawnTable[i][2]) >= 0) {
            GameScreen.sprites[frameIndex].drawFrame(GameBase.graphics, spawnTable[i][3], spawnTable[i][4], spawnTable[i][5], spawnTable[i][6], 0);
          }
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * Adds a (kind, table row) pair to the reward icon list, allocating the list on first use.
   * Entries beyond ten are dropped.
   */
  private static void initSlots(int id, int value) {
    if (msgIds == null) {
      msgIds = new int[10];
      msgArgs = new int[10];
      msgCount = 0;
    }
    if (msgCount < 10) {
      msgIds[msgCount] = id;
      msgArgs[msgCount] = value;
      msgCount++;
    }
  }

  /**
   * Restarts the sprite on a random animation and places it in the middle of the screen. x falls
   * between a quarter and three quarters of the width, and y between an eighth and three quarters
   * of the height.
   */
  private static void randomizePosition(MediaEngine media) {
    media.setAnim(GameBase.random(0, 6), 1);
    int x = GameBase.random(GameBase.screenWidth() >> 2, (GameBase.screenWidth() >> 2) * 3);
    int y = GameBase.random(GameBase.screenHeight() >> 3, (GameBase.screenHeight() >> 2) * 3);
    MediaEngine media1 = media;
    media.x = x;
    media1.y = y;
  }

  /**
   * Creates the event popup list with capacity and growth step 15. queueMessage needs it to exist.
   */
  public static void startSession2() {
    (eventQueue = new GameSession()).allocate(15);
    eventPending = false;
  }

  /**
   * After this, queueMessage needs startSession2 again; tickEvents and drawEvents check for null.
   */
  public static void endSession2() {
    eventQueue.clearItems();
    eventQueue = null;
    eventPending = false;
  }

  /**
   * Pushes GameBase state 18 and sets its second entry, the same slot drawSprite uses for its
   * scale. resetSnowTimer pops it, so the two calls must be paired.
   */
  public static void setSnowTimer(int value) {
    GameBase.pushState(18);
    GameBase.states[18][1] = value;
  }

  public static void resetSnowTimer() {
    GameBase.popState(18);
  }

  /**
   * Adds a rising number popup at (x, y). The first null hole in the live range is reused;
   * otherwise the list grows. kind picks the sprite and frame, and an unknown kind keeps sprite
   * 11, frame 0. The screen-space flag is set to 0 here, so these popups are drawn in world space.
   */
  public static void queueMessage(int kind, int value, int x, int y) {
    GameSession queue = GameSession.eventQueue;
    int index = 0;
    int freeIndex;
    while (true) {
      if (index >= queue.itemCount) {
        freeIndex = -1;
        break;
      }
      if (queue.items[index] == null) {
        freeIndex = index;
        break;
      }
      index++;
    }
    int slot = freeIndex;
    // Entry: [0] age, [1] sprite, [2] frame, [3] value, [4] x, [5] y, [6] screen-space flag.
    int[] entry;
    (entry = new int[7])[0] = 0;
    entry[2] = 0;
    entry[1] = 11;
    switch (kind) {
    case 1:
      entry[1] = 11;
      entry[2] = 30;
      break;
    case 2:
      entry[1] = 11;
      entry[2] = 24;
      break;
    case 3:
      entry[1] = 11;
      entry[2] = 9;
      break;
    case 4:
      entry[1] = 168;
      entry[2] = 29;
      break;
    case 5:
      entry[1] = 11;
      entry[2] = 19;
      break;
    default:
      break;
    }
    entry[3] = value;
    entry[4] = x;
    entry[5] = y;
    entry[6] = 0;
    if (slot >= 0) {
      GameSession.eventQueue.setItemAt(entry, slot);
    } else {
      GameSession.eventQueue.appendItem((Object) entry, 15);
    }
    eventPending = true;
  }

  /**
   * Ages each live entry by one per call, up to 30, moving it up one pixel on odd ages, so it
   * rises 15 pixels over its life. At age 30 its slot is nulled for reuse. eventPending ends false
   * once no entries remain, which stops further work until queueMessage sets it.
   */
  public static void tickEvents() {
    if (eventPending && GameSession.eventQueue != null) {
      GameSession queue = GameSession.eventQueue;
      Object placeholder = null;
      int count = queue.itemCount;
      eventPending = false;
      for (int i = 0; i < count; i++) {
        int[] entry;
        if ((entry = (int[]) GameSession.eventQueue.items[i]) != null) {
          eventPending = true;
          int[] entryCopy = entry;
          if (entry != null && entryCopy[0] < 30) {
            entryCopy[0]++;
            if (entryCopy[0] % 2 != 0) {
              entryCopy[5]--;
            }
          }
          if (entry[0] >= 30) {
            GameSession.eventQueue.setItemAt(null, i);
          }
        }
      }
    }
  }

  /**
   * With isHome true, draws only screen-space entries (flag 1); with false, only world-space ones.
   * Each entry is therefore drawn in exactly one of the two passes.
   */
  public static void drawEvents(boolean isHome) {
    if (eventPending && GameSession.eventQueue != null) {
      GameSession queue = GameSession.eventQueue;
      Object placeholder = null;
      int count = queue.itemCount;
      for (int i = 0; i < count; i++) {
        int[] entry;
        if ((entry = (int[]) GameSession.eventQueue.items[i]) != null) {
          if (isHome && entry[6] == 1) {
            drawEvent(entry);
          } else {
            if (!isHome && entry[6] != 1) {
              drawEvent(entry);
            }
          }
        }
      }
    }
  }

  /**
   * World-space entries are shifted by the camera. The icon sprite and frame are set on layout 38
   * item 0 before drawing, and positive values get a "+" prefix.
   */
  private static void drawEvent(int[] entry) {
    if (entry != null && entry[0] < 30) {
      int x = entry[4];
      int y = entry[5];
      if (entry[6] != 1) {
        x -= GameScreen.cameraX;
        y -= GameScreen.cameraY;
      }
      GameScreen.setItemProp(38, 0, 5, entry[1]);
      GameScreen.setItemProp(38, 0, 7, entry[2]);
      GameScreen.drawItem(GameBase.graphics, 38, 0, false, x, y);
      String text = GameScreen.formatNumber(entry[3]);
      if (entry[3] > 0) {
        text = GameScreen.concat("+", text);
      }
      GameScreen.drawTextAt(GameBase.graphics, text, 38, 1, x, y);
    }
  }

  /**
   * Requests a one-time background repaint in drawPanel and positions items 8 and 9 around the
   * horizontal screen center.
   */
  public static void setupPanelLayout() {
    needsRedraw = true;
    GameScreen.setItemProp(39, 6, 14, 0);
    GameScreen.setItemProp(39, 7, 13, 0);
    int centerX = GameBase.screenWidth() >> 1;
    GameScreen.setItemProp(39, 8, 2, centerX);
    GameScreen.setItemProp(39, 8, 7, 0);
    GameScreen.setItemProp(39, 8, 9, 1);
    GameScreen.setItemProp(39, 9, 2, centerX - (GameScreen.getSpriteId(39, 9) >> 1));
  }
  private static int playerId;
  private static Actor playerEntity;
  private static int[] playerSavedZ;

  /**
   * rect is [left, top, right, bottom]; its width and height feed calcScale.
   */
  public static int calcScaleForRect(int desW, int desH, int[] rect) {
    if (rect == null || rect.length < 4) {
      GameScreen.log("Error itemRect in Pfx_CalcGfxItemScale( int DesW, int DesH, int[] itemRect ) ");
    }
    return calcScale(desW, desH, rect[2] - rect[0], rect[3] - rect[1]);
  }

  /**
   * Returns a percentage scale that fits a source box into a target box, keeping the aspect ratio
   * and never enlarging. It is 100 when the source already fits, else the smaller of the two
   * ratios, and at least 1. Example: 92x46 into 46x46 gives 50. A zero or negative source size
   * gives 100.
   */
  public static int calcScale(int desW, int desH, int srcW, int srcH) {
    if (srcW > 0 && srcH > 0) {
      int scale = 100;
      if (srcW > desW) {
        scale = desW * 100 / srcW;
      }
      int scaleH;
      if (srcH > desH && (scaleH = desH * 100 / srcH) < scale) {
        scale = scaleH;
      }
      if (scale <= 0) {
        scale = 1;
      }
      return scale;
    }
    return 100;
  }
  private static int[] rowBuffer = new int[4];

  public static void drawSlotBar() {
    GameScreen.getSpriteRect(rowBuffer, 14, 1);
    drawSprite(calcScaleForRect(55, 55, rowBuffer), 14, 1, 0, 0, false);
  }

  public static void drawIcon(int scale, int kind) {
    drawSprite(scale, 16, kind, 0, 0, true);
  }

  /**
   * A scale other than 100 is pushed into GameBase state 18 and popped after drawing, keeping
   * pushes and pops balanced. With flag set, the sprite named in layout data column 5 is loaded
   * first when it is not yet loaded.
   */
  public static void drawSprite(int scale, int page, int index, int x, int y, boolean flag) {
    if (scale != 100) {
      GameBase.pushState(18);
      GameBase.states[18][1] = scale;
    }
    short type;
    if (flag && (type = GameScreen.layoutData[page][index][5]) >= 0 && GameScreen.sprites[type] != null && !GameScreen.sprites[type].isLoaded()) {
      GameScreen.sprites[type].load();
    }
    GameScreen.drawItem(GameBase.graphics, page, index, false, x, y);
    if (scale != 100) {
      GameBase.popState(18);
    }
  }
  /**
   * Rows are indexed by itemCountLimit: [0] the stat id tracked on purchase, [1] the price in
   * value 3, [2] the price in value 2.
   */
  public static int[][] menuTable;
  public static MediaEngine activeSprite;
  public static int activeState;
  private static int selectedItem;
  public static int itemCountLimit;

  /**
   * Draws activeSprite at its camera-relative position by shifting its x and y for the draw, then
   * restores its world coordinates.
   */
  public static void randomizeHero() {
    if (GameSession.activeSprite != null) {
      int offsetX = GameSession.activeSprite.x;
      int offsetY = GameSession.activeSprite.y;
      int dx = offsetX - GameScreen.cameraX;
      int dy = offsetY - GameScreen.cameraY;
      MediaEngine media = GameSession.activeSprite;
      int y = dy;
      int x = dx;
      MediaEngine media2 = media;
      media.x = x;
      media2.y = y;
      GameSession.activeSprite.draw();
      MediaEngine media3;
      (media3 = GameSession.activeSprite).x = offsetX;
      media3.y = offsetY;
    }
  }

  /**
   * Returns the screen to input mode and picks the menuTable row: the number of expansions flagged
   * false, minus 2, not below 0. Example: five false flags select row 3.
   */
  public static void resetSelectionState() {
    activeState = 0;
    selectedItem = -1;
    int count = 0;
    for (int i = 0; i < GameScreen.expansions.length; i++) {
      if (!GameScreen.expansions[i]) {
        count++;
      }
    }
    if ((itemCountLimit = count - 2) < 0) {
      itemCountLimit = 0;
    }
  }

  /**
   * Item 5 buys with value 2, item 11 with value 3, and item 2 closes the screen. Returns whether
   * any item is hovered.
   */
  public static boolean handleSelection() {
    boolean result = (selectedItem = GameScreen.hitTestAt(41, 0, 15, 0, 0)) != -1;
    if (GameBase.isTapped() && selectedItem != -1) {
      switch (selectedItem) {
      case 5:
        buyItem(2);
        break;
      case 11:
        buyItem(1);
        break;
      case 2:
        GameScreen.playSound(65);
        GameScreen.closeExpansion();
        GameScreen.setState(0);
        break;
      default:
        break;
      }
    }
    return result;
  }

  /**
   * A price of 0 or less makes the purchase free. kind 1 charges value 3 and kind 2 value 2. A
   * short balance opens the store or a message for the shortfall and plays sound 74. A purchase
   * clears the expansion's flag, starts sprite 109's animation on its cell and switches to state
   * 1.
   */
  private static void buyItem(int kind) {
    boolean ok = false;
    int code = 83;
    int cost;
    if ((cost = menuTable[itemCountLimit][kind]) <= 0) {
      ok = true;
    }
    else if (kind == 1) {
      if (!(ok = tryAdd(3, -cost))) {
        addToValue(2, 3, cost);
      }
      else {
        code = 67;
      }
    }
    else if (kind == 2) {
      if (!(ok = tryAdd(2, -cost))) {
        addToValue(2, 2, cost);
      }
      else {
        code = 67;
      }
    }
    if (ok) {
      GameScreen.expansions[GameScreen.acceptedTask] = false;
      activeState = 1;
      (activeSprite = new MediaEngine(GameScreen.sprites[109], 0, 0)).setAnim(0, 1);
      int cellX = GameScreen.expansionX(GameScreen.acceptedTask);
      int cellY = GameScreen.expansionY(GameScreen.acceptedTask);
      int px = GameScreen.cellToX(cellX, cellY);
      int py = GameScreen.cellToY(cellX, cellY);
      activeSprite.x = px;
      activeSprite.y = py;
      spriteActive = true;
    } else {
      code = 74;
    }
    if (code >= 0) {
      GameScreen.playSound(code);
    }
  }

  /**
   * State 0 handles the purchase input. State 1 plays the purchase animation, sounding once when
   * it reaches frame 5. When the animation ends, it unlocks the expansion, recomputes bonuses
   * because the map changed, tracks the stat and returns to state 0.
   */
  public static void updateState() {
    if (activeState == 0) {
      handleSelection();
      return;
    }
    if (activeState == 1) {
      GameScreen.updateMap();
      if (activeSprite != null) {
        activeSprite.update(GameBase.frameTime);
        if (spriteActive && activeSprite.getFrameIndex() >= 5) {
          GameScreen.playSound(51);
          spriteActive = false;
        }
        if (activeSprite.isFinished()) {
          activeSprite = null;
          GameScreen.unlockExpansion(GameScreen.acceptedTask);
          refreshEntities();
          GameScreen.mapChanged = true;
          GameScreen.setState(0);
          GameScreen.trackStat(2, menuTable[itemCountLimit][0]);
          GameScreen.acceptedTask = -1;
        }
      }
    }
  }

  private static boolean spriteActive;

  /**
   * In state 0, draws layout 41 with the two prices as text items 7 and 13, left blank when 0 or
   * less. State 1 draws only the background.
   */
  public static void initRows() {
    if (activeState == 0) {
      for (int i = 0; i < 16; i++) {
        short type;
        if ((type = GameScreen.layouts[41][i][0]) == 3) {
          String text = null;
          if (i == 7) {
            int value;
            if ((value = menuTable[itemCountLimit][2]) > 0) {
              text = GameScreen.formatNumber(value);
            }
          } else {
            int value;
            if (i == 13 && (value = menuTable[itemCountLimit][1]) > 0) {
              text = GameScreen.formatNumber(value);
            }
          }
          GameScreen.drawTextAt(GameBase.graphics, text, 41, i, 0, 0);
        } else if (type == 2) {
          GameScreen.drawItem(GameBase.graphics, 41, i, false, 0, 0);
        } else if (type == 1) {
          boolean selected = selectedItem == i;
          GameScreen.drawButton(GameBase.graphics, 41, i, selected, false, 0, 0);
        }
      }
      return;
    }
    if (activeState == 1) {
      GameScreen.drawBackground();
    }
  }

  /**
   * Draws animation 30 of sprite 14 on a still-flagged expansion's cell, shifted by the camera.
   * Out-of-range indexes draw nothing.
   */
  public static void drawCellMarker(int index) {
    if (index >= 0 && index < GameScreen.expansions.length && GameScreen.expansions[index]) {
      int cellX = GameScreen.expansionX(index);
      int cellY = GameScreen.expansionY(index);
      GameScreen.setMarker(GameScreen.cellToX(cellX, cellY), GameScreen.cellToY(cellX, cellY));
      int x = GameScreen.markerScreenX - GameScreen.cameraX;
      int y = GameScreen.markerScreenY - GameScreen.cameraY;
      GameScreen.sprites[14].drawAnim(GameBase.graphics, 30, x, y, 0);
    }
  }

  /**
   * Total duration of all frames in animation index of sprite 145.
   */
  public static int sumFrameDurations(int index) {
    int sum = 0;
    int count = GameScreen.sprites[145].frameCount(index);
    for (int i = 0; i < count; i++) {
      sum += GameScreen.sprites[145].frameDuration(index, i);
    }
    return sum;
  }

  /**
   * Walks sprite 145's frames backwards from the last, subtracting each duration from value, and
   * returns the first index where value drops to 0 or below. A value of 0 or less, or one beyond
   * the total, gives the last index. Example: durations 2, 3, 4 and value 5: 5-4 = 1, then 1-3 =
   * -2, so frame 1.
   */
  public static int frameAtTime(int value, int row) {
    int count;
    for (int i = (count = GameScreen.sprites[145].frameCount(row)) - 1; i >= 0; i--) {
      if ((value -= GameScreen.sprites[145].frameDuration(row, i)) <= 0) {
        return i;
      }
    }
    return count - 1;
  }
  private static int snowTimer;
  private static boolean snowing;
  private static int[][] snowflakes;
  private static int snowSpawnTimer;

  /**
   * While it is not snowing, counts frame time. Each time the count passes 54000, it rolls a 30
   * percent chance to start snow with 60 empty flake rows; the count restarts either way.
   */
  public static void updateWeather() {
    if (!snowing) {
      if (snowTimer > 54000) {
        snowTimer = 0;
        if (GameBase.random(0, 100) < 30) {
          snowTimer = 0;
          snowSpawnTimer = 0;
          snowing = true;
          snowflakes = new int[60][];
          GameScreen.log("Weather Snow=======================");
          return;
        }
      } else {
        snowTimer += GameBase.frameTime;
      }
    }
  }

  /**
   * Clears the weather state so that updateWeather starts counting toward the next roll.
   */
  public static void stopWeather() {
    snowSpawnTimer = 0;
    snowing = false;
    snowflakes = null;
    snowTimer = 0;
    GameScreen.log("End Snow=======================");
  }

  /**
   * While snowing, snowTimer counts up again. After 35000 no more flakes spawn, and once none
   * remain active the snow stops. Flake rows: [0] active, [1] animation, [2] x, [3] y, [4] x
   * speed, [5] y speed, [6] the y limit it falls to.
   */
  public static void updateSnow() {
    if (!snowing) {
      return;
    }
    int wrapped = (snowTimer += GameBase.frameTime) > 35000 ? 1 : 0;
    int active = 0;
    for (int i = 0; i < GameSession.snowflakes.length; i++) {
      if (GameSession.snowflakes[i] != null && GameSession.snowflakes[i][0] == 1) {
        int y = GameSession.snowflakes[i][2];
        // A flake retires once it passes its y limit or moves more than 15 pixels past the right
        // edge. Its x speed gets random jitter on each update.
        if (GameSession.snowflakes[i][3] <= GameSession.snowflakes[i][6] && y <= GameBase.screenWidth() + 15) {
          int drift = GameSession.snowflakes[i][4] + GameBase.random(0, 3);
          int vy = GameSession.snowflakes[i][5];
          GameSession.snowflakes[i][2] += drift * 20 / 1000;
          GameSession.snowflakes[i][3] += vy * 20 / 1000;
          active++;
        }
        else {
          GameSession.snowflakes[i][0] = 0;
        }
      }
    }
    if (wrapped == 0) {
      if (snowSpawnTimer > 80) {
        int count = GameBase.random(1, 4);
        while (count-- > 0 && active < 60) {
          for (int i = 0; i < GameSession.snowflakes.length; i++) {
            if (GameSession.snowflakes[i] != null) {
              int[][] flakes = GameSession.snowflakes;
            }
          }
        }
        return;
      }
      snowSpawnTimer += GameBase.frameTime;
      return;
    }
    if (active <= 0) {
      stopWeather();
    }
  }

  /**
   * Draws only while snowing and while GameScreen.isPaused is true.
   */
  public static void drawSnow() {
    if (!snowing) {
      return;
    }
    if (!GameScreen.isPaused) {
      return;
    }
    if (snowflakes != null) {
      for (int i = 0; i < snowflakes.length; i++) {
        if (snowflakes[i] != null && snowflakes[i][0] == 1) {
          GameScreen.sprites[138].drawAnim(GameBase.graphics, snowflakes[i][1], snowflakes[i][2], snowflakes[i][3], 0);
        }
      }
    }
  }
  private static int spawnTimer2;

  /**
   * Every 24000 units of frame time, with a 50 percent chance, tries to send an idle bucket-6
   * actor wandering. When none succeeds, a new visitor is spawned and enters. The count restarts
   * after every roll.
   */
  public static void updateSpawn() {
    if (spawnTimer2 < 24000) {
      spawnTimer2 += GameBase.frameTime;
      return;
    }
    if (GameBase.random(0, 100) < 50) {
      int found = 0;
      for (Actor actor = Actor.headOfBucket(6); actor != null; actor = actor.next) {
        if (actor.isIdle()) {
          boolean ready = false;
          if (actor.canWander()) {
            ready = actor.tryWander();
          }
          if (ready) {
            found = 1;
            break;
          }
        }
      }
      if (found == 0) {
        Actor.spawnVisitor().enter();
      }
    }
    spawnTimer2 = 0;
  }

  public static void onIdle() {
  }

  /**
   * Clears each neighbor timer that is set and due, counting it, and saves once if any were
   * counted. Column 3 also needs an actor of building 22's type in bucket 2; without one the timer
   * is cleared but not counted. A counted column-3 timer increments GameScreen.kind into
   * dialogTimer, which is copied to scrollOffset on the home map.
   */
  public static void checkNeighborTimers() {
    long now = GameScreen.getGameTime();
    int changed = 0;
    for (int i = 0; GameScreen.expiryTimes != null && i < GameScreen.expiryTimes.length; i++) {
      for (int j = 0; j < 4; j++) {
        if (GameScreen.expiryTimes[i][j] != 0L && now >= GameScreen.expiryTimes[i][j]) {
          if (j == 0) {
            String[] labels = GameInput.messages;
          }
          if (j == 1) {
            String[] labels = GameInput.messages;
          }
          if (j == 3) {
            if (Actor.findInBucket(GameScreen.buildingTable[22][0], 2) == null) {
              GameScreen.expiryTimes[i][j] = 0L;
              continue;
            }
            String[] labels = GameInput.messages;
            GameScreen.dialogTimer = ++GameScreen.kind;
            if (GameScreen.isHomeMap()) {
              GameScreen.scrollOffset = GameScreen.dialogTimer;
            }
          }
          changed++;
          GameScreen.expiryTimes[i][j] = 0L;
        }
      }
    }
    if (changed > 0) {
      GameScreen.requestSave(16);
    }
  }

  /**
   * For neighbor types above 4 the timer comes from labels[type-5] when not passed in; for other
   * types callers must pass one. When 24 hours (86400000 ms) have passed since timer[1], it
   * restamps the timer, schedules the next expiry, saves, and shows message 3159 with the
   * neighbor's text as the overlay.
   */
  public static long[] parseTimer2(int index, long[] timer) {
    int w = GameScreen.friendType(index);
    if (timer == null && w > 4) {
      timer = parseTimer(GameScreen.labels[w - 4 - 1]);
    }
    long last = timer[1];
    if (GameScreen.getGameTime() - last >= 86400000L && w > 4) {
      timer[1] = GameScreen.getGameTime();
      long stamp = timer[1];
      int hours = GameBase.random(2, 19);
      GameScreen.expiryTimes[w - 4 - 1][1] = stamp + hours * 60 * 60 * 1000;
      putTimerData(timer, index, true);
      overlayText = GameScreen.text(w + 3285 - 4 - 1);
      openMessage(0, 3159, null);
    }
    return timer;
  }

  /**
   * True when a neighbor of type above 4 got its last stamp 24 hours or more ago.
   */
  public static boolean isTimerReady(int index) {
    boolean ready = false;
    int w;
    if ((w = GameScreen.friendType(index)) > 4) {
      long last = parseTimer(GameScreen.labels[w - 4 - 1])[1];
      if (GameScreen.getGameTime() - last >= 86400000L) {
        ready = true;
      }
    }
    return ready;
  }

  public static boolean isDisabled() {
    return false;
  }

  /**
   * Serializes the four longs as comma-terminated fields, the form parseTimer reads; for example,
   * {1, 2, 3, 4} gives "1,2,3,4,". Type 4 stores the text in counters2, types above 4 in
   * labels[type-5], and type 1 through saveFriends. Other types store nothing.
   */
  public static void putTimerData(long[] timer, int index, boolean save) {
    String text = "";
    if (index != -1 && index >= GameScreen.neighborStart) {
      int friendCount = GameScreen.friendCount;
    }
    new StringBuffer().append((String) null).append("neighbor_timer");
    for (int i = 0; i <= 3; i++) {
      text = new StringBuffer().append(text).append(timer[i]).append(",").toString();
    }
    int w;
    if ((w = GameScreen.friendType(index)) == 4) {
      GameScreen.counters2 = text;
      if (save) {
        GameScreen.requestSave(16);
        return;
      }
    } else if (w > 4) {
      GameScreen.labels[w - 4 - 1] = text;
      if (save) {
        GameScreen.requestSave(16);
        return;
      }
    } else {
      if (w == 1) {
        saveFriends(text, save);
        GameScreen.log(new StringBuffer().append("==========    Seshat_PutData going to save    =============").append(text).toString());
      }
    }
  }

  /**
   * Reads four comma-terminated numbers; null text gives all zeros. Text with fewer than four
   * commas, or with a non-numeric field, throws from substring or Long.parseLong.
   */
  public static long[] parseTimer(String text) {
    long[] timer = new long[4];
    int start = -1;
    for (int i = 0; text != null && i <= 3; i++) {
      int from = start + 1;
      start = text.indexOf(",", from);
      timer[i] = Long.parseLong(text.substring(from, start));
    }
    return timer;
  }

  public static int indexOfKey(String key) {
    return -1;
  }

  /**
   * Prepends a (null, text) pair to menuLabels, which holds keys at even indexes and values at odd
   * ones. With save set, it joins the pairs as "key|value|" for logging; StringBuffer writes a
   * null key as "null".
   */
  private static void saveFriends(String text, boolean save) {
    GameScreen.log("==========    Social_Save_Friends_Timer    =============");
    Object placeholder = null;
    int found = -1;
    if (-1 != -1) {
      GameScreen.log(new StringBuffer().append("==========    Found index    =============").append(found).toString());
      GameScreen.menuLabels[found] = text;
    } else {
      GameScreen.log("==========    not find index    =============");
      int size;
      if (GameScreen.menuLabels == null) {
        size = 2;
      } else {
        size = GameScreen.menuLabels.length + 2;
      }
      String[] labels;
      (labels = new String[size])[0] = null;
      labels[1] = text;
      if (GameScreen.menuLabels != null) {
        System.arraycopy(GameScreen.menuLabels, 0, labels, 2, GameScreen.menuLabels.length);
      }
      GameScreen.menuLabels = labels;
    }
    if (save) {
      String all = "";
      for (int i = 0; i < GameScreen.menuLabels.length; i += 2) {
        String a = new StringBuffer().append(all).append(GameScreen.menuLabels[i]).toString();
        String b = new StringBuffer().append(a).append("|").toString();
        String c = new StringBuffer().append(b).append(GameScreen.menuLabels[i + 1]).toString();
        all = new StringBuffer().append(c).append("|").toString();
      }
      GameScreen.log(new StringBuffer().append("==========    Seshat_PutData going to save    =============").append(all).toString());
    }
  }

  public static boolean isDisabled2() {
    return false;
  }

  /**
   * Starts a save and writes the slot data in a fixed order: level counts, overrides, the
   * two-column slot state table, then slot timers. Each write returns the offset where the next
   * one starts, so any reader must use the same order. Returns false when the save cannot begin.
   */
  public static boolean isPending() {
    if (!GameScreen.beginSave((byte[]) null)) {
      return false;
    }
    GameScreen.beginWrite();
    GameBase.writeInt(null, 8);
    int a1 = GameScreen.writeInts(levelCounts, 1, null, 12);
    int a2 = GameScreen.writeInts(overrides, 1, null, a1);
    GameBase.writeInt(null, a2);
    a2 += 4;
    int a3 = GameScreen.writeIntTable(slotState, 2, null, a2);
    GameScreen.writeLongs(slotTimers, null, a3);
    return true;
  }
  /**
   * Six counters. valueTarget changes at once through tryAdd and is what affordability checks use;
   * valueCurrent is the shown value, which applyValue steps toward the target. Index 0 is the
   * level, capped at 50, and index 1 is progress toward that level's threshold.
   */
  public static int[] valueCurrent;
  public static int[] valueTarget;

  public static void initValues() {
    valueCurrent = new int[6];
    valueTarget = new int[6];
    for (int i = 0; i < 6; i++) {
      int value = GameInput.initialValues[i];
      valueCurrent[i] = value;
      valueTarget[i] = valueCurrent[i];
    }
  }

  public static int getValue(int index) {
    return valueCurrent[index];
  }

  public static int getFirstValue() {
    return valueCurrent[0];
  }

  public static void setValue(int index, int value) {
    valueCurrent[index] = value;
  }

  public static void setTarget(int index, int value) {
    valueTarget[index] = value;
  }

  /**
   * Adds a signed amount to a target. Index 1 is ignored at level 50. Positive amounts saturate at
   * the cap (999999999 for index 3, 9999999 for 2, Integer.MAX_VALUE otherwise), and index 1 is
   * applied at once. A negative amount larger than the target fails and changes nothing. Zero
   * succeeds with no change.
   */
  public static boolean tryAdd(int index, int amount) {
    int original = amount;
    if (index == 1 && valueCurrent[0] == 50) {
      return true;
    }
    if (amount > 0) {
      int current = valueTarget[index];
      int max = Integer.MAX_VALUE;
      if (index == 3) {
        max = 999999999;
      } else if (index == 2) {
        max = 9999999;
      }
      // Written as amount < max - current so the check cannot overflow. For example, index 2 at
      // 9999990 plus 20 fails the check and stores 9999999.
      if (amount < max - current) {
        valueTarget[index] = amount + current;
      } else {
        valueTarget[index] = max;
      }
      if (index == 1) {
        applyValue(index);
        tickTimer = 3000;
      }
      if (index == 3) {
        GameScreen.trackStat(16, valueCurrent[3]);
        GameScreen.trackStat(24, original);
      }
      if (index == 5) {
        GameScreen.trackStat(23, original);
      }
      return true;
    } else {
      if (amount < 0) {
        int current = valueTarget[index];
        if (amount < -current) {
          return false;
        }
        valueTarget[index] = amount + current;
        return true;
      }
    }
    return true;
  }

  /**
   * Checks the target, so charges whose animation is still running already count.
   */
  public static boolean canAfford(int index, int amount) {
    if (valueTarget[index] >= amount) {
      return true;
    }
    return false;
  }

  /**
   * Moves each of counters 2 to 5 one step toward its target per call. Counters 0 and 1 are left
   * out because tryAdd settles them at once.
   */
  public static void syncValues() {
    if (valueTarget != null && valueCurrent != null) {
      for (int i = 0; i < 6; i++) {
        if (i != 1 && i != 0 && valueTarget[i] != valueCurrent[i]) {
          applyValue(i);
        }
      }
    }
  }

  /**
   * Snaps all shown counters to their targets, skipping the animation.
   */
  public static void commitValues() {
    for (int i = 0; i < 6; i++) {
      valueCurrent[i] = valueTarget[i];
    }
  }

  public static void commitValue(int index) {
    valueCurrent[index] = valueTarget[index];
  }

  /**
   * For index 1, turns progress into levels. While the progress target reaches the current level's
   * threshold, the threshold is subtracted, the level rises, and a {0, level} reward command is
   * queued and saved. At level 50, progress is pinned at level 49's threshold. Example: level 3,
   * target 250, thresholds 100, 120 and 150 for levels 3 to 5: two level-ups leave level 5 with
   * progress 30.
   */
  private static void applyValue(int index) {
    int current = valueCurrent[index];
    int target = valueTarget[index];
    if (current == target) {
      return;
    }
    int abs = Math.abs(target - current);
    switch (index) {
    case 1:
      int level;
      if ((level = valueCurrent[0]) < 50) {
        thresholdCurrent = thresholdFor(level);
        int remaining = target;
        int leveled = 0;
        while (remaining >= thresholdCurrent) {
          remaining -= thresholdCurrent;
          level++;
          leveled = 1;
          enqueueItem(new int[] { 0, level });
          GameScreen.requestSave(16);
          if (level < 50) {
            thresholdCurrent = thresholdFor(level);
            continue;
          }
          int threshold = thresholdCurrent = thresholdFor(level - 1);
          valueCurrent[1] = threshold;
          int threshold2 = thresholdCurrent;
          valueTarget[1] = threshold2;
          remaining = threshold2;
          break;
        }
        if (leveled != 0) {
          valueCurrent[0] = level;
          valueTarget[0] = level;
          GameScreen.trackStat(22, level);
          // A level-up adds the wall time since the last level-up into timeStampA and lastTick.
          // When no level-up was recorded, or it predates launch, the time since launch is used
          // instead. Both are then cleared and now is recorded in noTime.
          long now = GameScreen.getWallTime();
          if (GameScreen.noTime <= 0L) {
            GameScreen.log("s_game_launchTime level up 1====" + GameScreen.launchTime);
            GameScreen.timeStampA += now - GameScreen.launchTime;
            GameScreen.lastTick += now - GameScreen.launchTime;
          } else {
            if (GameScreen.noTime <= GameScreen.launchTime) {
              GameScreen.log("s_game_launchTime level up 2====" + GameScreen.launchTime);
              GameScreen.timeStampA += now - GameScreen.launchTime;
              GameScreen.lastTick += now - GameScreen.launchTime;
            } else {
              GameScreen.timeStampA += now - GameScreen.noTime;
              GameScreen.lastTick += now - GameScreen.noTime;
            }
          }
          long timeA = GameScreen.timeStampA;
          long timeB = GameScreen.lastTick;
          GameScreen.timeStampA = 0L;
          GameScreen.lastTick = 0L;
          GameScreen.noTime = now;
        }
        valueCurrent[1] = remaining;
        valueTarget[1] = remaining;
      }
      break;
    case 2:
    case 3:
    case 4:
    case 5:
      // Step the shown value toward the target by the largest power of ten below the gap.
      int step = 1;
      // Example: shown 1234 with target 1500. The gap of 266 steps by 100 to 1334, 166 steps by
      // 100 again to 1434, then 66 steps by 10. A gap of exactly 10 steps by 1, since the loop
      // needs the gap to exceed the magnitude.
      for (int magnitude = 10; abs > magnitude; magnitude *= 10) {
        step = magnitude;
      }
      if (target < current) {
        step = -step;
      }
      valueCurrent[index] = current + step;
      return;
    default:
      break;
    }
  }
  /**
   * One row per level: column 1 is the progress threshold and column 3 the name text id.
   */
  public static int[][] levelTable;
  public static int thresholdCurrent;
  /**
   * Set to 3000 when progress is added, reduced by decreaseTimer, and -1 after resetThreshold.
   */
  public static int tickTimer;

  public static void resetThreshold() {
    tickTimer = -1;
    thresholdCurrent = thresholdFor(valueCurrent[0]);
  }

  /**
   * Levels 50 and above reuse row 49's threshold.
   */
  public static int thresholdFor(int level) {
    int index = level;
    if (level >= 50) {
      index = 49;
    }
    return levelTable[index][1];
  }

  public static void decreaseTimer(int amount) {
    tickTimer -= amount;
  }

  /**
   * Frees the reward screen's icon list, sprites and particles.
   */
  private static void resetSeparator() {
    msgIds = null;
    msgArgs = null;
    msgCount = 0;
    gaugeSprites = null;
    spawnTable = null;
  }

  /**
   * The shortfall is measured against the shown value, required minus valueCurrent[index]; for
   * example, 40 shown and 100 required gives 60. For indexes 2 and 3 it opens the store for that
   * amount when enabled, otherwise messages 249 and 248. Index 5 shows message 3346 with kind as
   * the screen type. A large enough balance does nothing.
   */
  public static void addToValue(int kind, int index, int required) {
    if (valueCurrent[index] >= required) {
      return;
    }
    int missing = required - valueCurrent[index];
    int[] args = {missing};
    if (index == 2) {
      if (GameScreen.storeEnabled) {
        GameScreen.openStoreFor(false, false, missing);
        return;
      }
      openMessage(0, 249, args);
      return;
    }
    if (index == 3) {
      if (GameScreen.storeEnabled) {
        GameScreen.openStoreFor(true, false, missing);
        return;
      }
      openMessage(0, 248, args);
      return;
    }
    if (index == 5) {
      openMessage(kind, 3346, args);
    }
  }
}
