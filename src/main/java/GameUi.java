/**
 * Runs the in-game screens and their bookkeeping through static state and static methods.
 * Instances serve only as small growable object lists, used for the nearby-building list, the
 * floating-text list and the level-up event queue. Update methods write the static fields that the
 * matching draw methods read. Production slots move through numbered states driven by server time,
 * and each stat keeps an actual amount that its shown value steps toward. Level-ups become queued
 * events that open a reward screen one at a time, and all messages share one set of message fields
 * with a single saved copy.
 */
public final class GameUi implements Ranges {
   /**
    * Backing array of the list. The slot at index itemCount can still hold a stale reference after
    * removeAt.
    */
   public Object[] items;
   /**
    * Number of used slots at the front of items; every list method treats only indices below it as
    * live.
    */
   public int itemCount;
   /**
    * Filled by Gfx.measureElement in drawProgressBar with the fill element's bounds. Elements 0
    * and 1 place the clip's left and top, and element 3 minus element 1 gives its height.
    */
   public static int[] gaugeRect = new int[4];
   /**
    * Holds the clip saved before the progress bar's fill is drawn, so it can be put back
    * afterwards.
    */
   public static int[] savedClip = new int[4];
   public static int tintColor = 1998696835;
   public static boolean syncPending;
   public static boolean giftPending;
   public static boolean actionDone;
   /**
    * Number of rectangles queued for redraw. addRect caps it at 6, the length of each rect array.
    */
   public static int rectCount;
   public static int[] rectLeft;
   public static int[] rectTop;
   public static int[] rectRight;
   public static int[] rectBottom;
   /**
    * Per queued rectangle; false once flushRects has merged it into an earlier rectangle that
    * overlaps it.
    */
   public static boolean[] rectActive;
   /**
    * Buildings and fields near the target chosen by collectNearby; drawNearby labels each of them.
    */
   public static GameUi nearbyList;
   // free map cells, each packed as x * 10000 + y
   public static int[] freeCells;
   public static int freeCellCount;
   // per slot: [0] state, [1] target template id
   public static int[][] slotState;
   /**
    * Server time at which each slot entered its current timed state, 2 or 3.
    */
   public static long[] slotTime;
   /**
    * Use count per animal-table row. countStatus treats 4 or more as ready and 2 or 3 as pending.
    */
   public static int[] usageCounts;
   /**
    * Level per animal-table row that overrides the table's column 14; -1 means no override is set.
    */
   public static int[] levelOverrides;
   public static int readyCount;
   public static int pendingCount;
   public static int selectedIndex;
   public static boolean promptActive;
   public static boolean selectionActive;
   public static int lastChoice;
   public static int selectionMode;
   /**
    * Shown value of each of the 6 stats; applyLevelChange steps it toward statTargets.
    */
   public static int[] statValues;
   /**
    * Actual amount of each stat. addToStat and hasAtLeast work on this array, not on statValues.
    */
   public static int[] statTargets;
   /**
    * One row per level: column 1 is the experience cost and column 3 a text id for the level-up
    * screen.
    */
   public static int[][] levelTable;
   /**
    * Experience needed to pass the current level; it is refreshed as levels are gained.
    */
   public static int levelCost;
   public static int levelTimer;
   public static int menuResult;
   /**
    * Runs parallel to entryIds: 0 marks an animal-table row, 1 a decor-table row and 2 the special
    * table. It holds at most 10 entries.
    */
   public static int[] entryKinds;
   public static int[] entryIds;
   public static int entryCount;
   public static GameSprite[] effectSprites;
   // per particle: [0] alive, [1] frame timer, [2] resource, [3] animation, [4] frame, [5] x, [6] y, [7] vx, [8] vy
   public static int[][] particles;
   public static int spawnTimer;
   /**
    * List of int[7] floating-text entries. Expired entries are set to null and their slots are
    * reused.
    */
   public static GameUi floatList;
   /**
    * True while any floating text may still be alive. updateFloats and drawFloats do nothing while
    * it is false.
    */
   public static boolean floatDirty;
   public static VillageObject focusItem;
   public static int focusId;
   public static int menuChoice;
   /**
    * Four x/y pairs, one per part of the focus item, taken from its data[8..15] after action 0 is
    * applied.
    */
   public static int[] focusOffsets;
   public static int dialogChoice;
   public static int previousType;
   public static int messageType;
   public static int messageParam;
   public static int messageId;
   /**
    * Text ids for a dialog's optional extra labels. A value of -1 means no text is looked up for
    * that label.
    */
   public static int messageIdA;
   public static int messageIdB;
   public static String messageText;
   public static int[] messageArgs;
   public static boolean messageActive;
   public static boolean messageHandled;
   public static boolean redirectGift;
   public static int savedType;
   public static int savedId;
   public static int[] savedArgs;
   public static boolean hasSaved;
   public static boolean savedHandled;
   /**
    * Queue of int[] events. Each has its kind in element 0, and updateEventQueue starts them one
    * at a time.
    */
   public static GameUi eventQueue;
   /**
    * Number of calls to wait after starting an event before the next one may start.
    */
   public static int eventDelay;
   public static int pendingAmount;
   public static int eventKind;
   /**
    * Event array currently on screen; for kind 0, element 1 holds the new level.
    */
   public static int[] eventData;
   public static boolean eventStarted;
   public static boolean eventActive;
   public static boolean eventWaiting;
   public static int[] scratchRect = new int[4];
   /**
    * Land prices, one row per purchase step. Column 0 is tracked when a plot is bought, column 1
    * is the stat-3 price and column 2 the stat-2 price.
    */
   public static int[][] buyTable;
   /**
    * Animation played over a purchased plot. Its x and y keep map-screen coordinates, not
    * camera-relative ones.
    */
   public static GameSprite floatingIcon;
   /**
    * 0 while the purchase dialog takes input, 1 while the purchase animation plays.
    */
   public static int buyPhase;
   public static int buyChoice;
   public static int buyIndex;
   public static boolean iconPending;
   public static long elapsedTime;
   public static long lastTime;

   /**
    * Replaces the backing array with an empty one of the given capacity, dropping any current
    * items.
    */
   private void allocate(int capacity) {
      this.items = new Object[capacity];
      this.itemCount = 0;
   }

   private void resetSize() {
      this.itemCount = 0;
   }

   /**
    * Copies the live items into an array larger by extra. If no array exists yet, it allocates one
    * of size extra instead.
    */
   private void grow(int extra) {
      if (this.items == null) {
         this.allocate(extra);
      } else {
         Object[] temp = new Object[this.items.length + extra];

         for(int i = 0; i < this.itemCount; ++i) {
            temp[i] = this.items[i];
         }

         this.items = temp;
      }
   }

   /**
    * Appends obj, allocating or enlarging by increase when there is no room. Callers pass 8, 10 or
    * 15, so there is always space after growth.
    */
   private void add(Object obj, int increase) {
      if (this.items == null) {
         this.allocate(increase);
      } else if (this.itemCount >= this.items.length) {
         this.grow(increase);
      }

      this.items[this.itemCount++] = obj;
   }

   /**
    * Writes only inside the live range. An index at or past itemCount is ignored rather than
    * extending the list.
    */
   private void setAt(Object obj, int index) {
      if (this.itemCount > index) {
         this.items[index] = obj;
      }

   }

   /**
    * Returns the first slot cleared to null, or -1 if there is none; addFloatText reuses this slot
    * before it appends.
    */
   private int indexOfNull() {
      for(int i = 0; i < this.itemCount; ++i) {
         if (this.items[i] == null) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Shifts later items down by one, keeping their order. The last live reference stays in the
    * array just past the new count.
    */
   private void removeAt(int index) {
      for(int i = index; i < this.itemCount - 1; ++i) {
         this.items[i] = this.items[i + 1];
      }

      --this.itemCount;
   }

   /**
    * Drops the array entirely; capacity and get fail until allocate runs again.
    */
   private void release() {
      this.items = null;
      this.itemCount = 0;
   }

   /**
    * Requires an allocated array.
    */
   private int capacity() {
      return this.items.length;
   }

   private Object get(int index) {
      return this.items[index];
   }

   /**
    * Sets every element to value. A null array is left as it is.
    */
   public static void fillInts(int[] arr, int value) {
      if (arr == null) {
         return;
      }

      for(int i = 0; i < arr.length; ++i) {
         arr[i] = value;
      }

   }

   public static void fillBools(boolean[] arr, boolean value) {
      if (arr == null) {
         return;
      }

      for(int i = 0; i < arr.length; ++i) {
         arr[i] = value;
      }

   }

   /**
    * Returns a new array holding the old values followed by increase zeros. An increase of zero or
    * less returns the same array, and a null array gives a fresh array of length increase.
    */
   public static int[] growArray(int[] arr, int increase) {
      if (increase <= 0) {
         return arr;
      } else if (arr == null) {
         int[] arr2;
         return arr2 = new int[increase];
      } else {
         int[] src = arr;
         int[] arr2 = new int[arr.length + increase];

         for(int i = 0; i < src.length; ++i) {
            arr2[i] = src[i];
         }

         return arr2;
      }
   }

   /**
    * Searches all rows for the first whose element col equals value. table must not be null,
    * because its length is read before findRow checks for null.
    */
   public static int indexOfRow(int[][] table, int col, int value) {
      int end = table.length - 1;
      return findRow(table, 0, end, col, value);
   }

   /**
    * Scans rows start to end inclusive, skipping null rows. For example, with rows {5,…} and
    * {7,…}, col 0 and value 7, it returns 1; no match gives -1.
    */
   private static int findRow(int[][] table, int start, int end, int col, int value) {
      if (table != null) {
         for(int i = start; i <= end; ++i) {
            if (table[i] != null) {
               int element = table[i][col];
               if (element == value) {
                  return i;
               }
            }
         }
      }

      return -1;
   }

   /**
    * Returns x unchanged; setStat and setStatLimit store every value through it.
    */
   public static int passInt(int x) {
      return passIntImpl(x);
   }

   private static int passIntImpl(int x) {
      int copy = x;
      return x;
   }

   /**
    * Returns x unchanged; getStat and getStatLimit read every value through it.
    */
   public static int passIntAlt(int x) {
      return passIntAltImpl(x);
   }

   private static int passIntAltImpl(int x) {
      int copy = x;
      return x;
   }


   /**
    * Step 0 does nothing. Step 1 shows one of prompts 23–25, picked by which game modes are on;
    * under autoTest it shows 26. Step 2 paints prompt 0 and polls it, and once it reports done,
    * runs the after-prompt and achievement sync. Step 3 clears giftPending. actionDone holds the
    * latest result of Prompt.show.
    */
   public static void onStep(int step) {
      if (step == 0) {
         return;
      } else if (step == 1) {
         if (GameState.autoTest) {
            actionDone = Prompt.show(26);
            return;
         }

         // Mode pairs are checked in the order 3/10, 4/12, 5/11. The first pair with either mode
         // on picks prompt 23, 24 or 25; with none on, nothing is shown.
         if (!GameState.hasMode(3) && !GameState.hasMode(10)) {
            if (!GameState.hasMode(4) && !GameState.hasMode(12)) {
               if (!GameState.hasMode(5) && !GameState.hasMode(11)) {
                  return;
               }

               actionDone = Prompt.show(25);
               return;
            }

            actionDone = Prompt.show(24);
            return;
         }

         actionDone = Prompt.show(23);
      } else if (step == 2) {
         Prompt.paint(GameState.graphics);
         actionDone = Prompt.show(0);
         if (actionDone) {
            Gfx.afterPrompt();
            GameFlow.syncAchievement45();
            return;
         }
      } else if (step == 3) {
         giftPending = false;
      }

   }


   /**
    * Posts text 252 when no gift is pending and the prompt is available; otherwise it sends a
    * pending gift if one exists. In every case it then resets actionDone, refreshes the stage and
    * starts music 45.
    */
   public static void endTurn() {
      if (!giftPending && Prompt.isAvailable()) {
         int slot;
         if ((slot = defaultSlot()) < 0) {
            slot = 0;
         }

         Prompt.post(GameState.getText(252), slot);
      } else if (giftPending && Prompt.hasPending()) {
         Prompt.sendPending();
      }

      actionDone = false;
      StageScreen.refresh();
      StageScreen.playMusic(45);
   }

   private static int defaultSlot() {
      return 0;
   }


   /**
    * Makes room for 6 redraw rectangles. addRect calls this lazily when the arrays are missing.
    */
   public static void initRects() {
      rectLeft = new int[6];
      rectTop = new int[6];
      rectRight = new int[6];
      rectBottom = new int[6];
      rectActive = new boolean[6];
      rectCount = 0;
   }

   public static void resetRects() {
      rectCount = 0;
   }

   /**
    * After this, the next addRect allocates the arrays again.
    */
   public static void freeRects() {
      rectLeft = null;
      rectTop = null;
      rectRight = null;
      rectBottom = null;
      rectActive = null;
      rectCount = 0;
   }

   /**
    * Queues the screen area of the item's current frame. Items without an animation, or with frame
    * -1, add nothing.
    */
   public static void addItemRect(VillageObject item) {
      Drawable anim;
      int frame;
      if ((anim = item.getAnim()) != null && (frame = item.frameIndex) != -1) {
         addRectFromFrame(anim, frame, item.posX, item.posY);
      }
   }


   /**
    * Frame offsets are relative to the item's position. A frame at (4, -10) of size 20 × 30, drawn
    * at (100, 200), queues left 104, top 190, right 124 and bottom 220.
    */
   private static void addRectFromFrame(Drawable anim, int frame, int offX, int offY) {
      if (anim != null && frame >= 0) {
         offX += anim.getFrameX(frame);
         offY += anim.getFrameY(frame);
         int maxX = offX + anim.getFrameWidth(frame);
         int maxY = offY + anim.getFrameHeight(frame);
         addRect(offX, offY, maxX, maxY);
      }
   }

   /**
    * Rectangles past the sixth are dropped, so flushRects does not redraw those areas.
    */
   private static void addRect(int l, int t, int r, int b) {
      if (rectActive == null) {
         initRects();
      }

      if (rectCount >= 6) {
         return;
      } else {
         rectLeft[rectCount] = l;
         rectTop[rectCount] = t;
         rectRight[rectCount] = r;
         rectBottom[rectCount] = b;
         rectActive[rectCount] = true;
         ++rectCount;
      }
   }

   /**
    * Each still-active rectangle absorbs every later active rectangle that overlaps it into one
    * bounding box, and those are marked inactive. The box is then invalidated on every layer as x,
    * y, width and height. The box grows in one pass over later rectangles only. rectCount is not
    * reset here; resetRects does that.
    */
   public static void flushRects() {
      try {
         for(int i = 0; i < rectCount; ++i) {
            if (rectActive[i]) {
               int l1 = rectLeft[i];
               int t1 = rectTop[i];
               int r1 = rectRight[i];
               int b1 = rectBottom[i];

               for(int j = i + 1; j < rectCount; ++j) {
                  if (rectActive[j]) {
                     int l2 = rectLeft[j];
                     int t2 = rectTop[j];
                     int r2 = rectRight[j];
                     int b2 = rectBottom[j];
                     if (GameState.rectsOverlap(l1, t1, r1, b1, l2, t2, r2, b2)) {
                        if (l2 < l1) {
                           l1 = l2;
                        }

                        if (t2 < t1) {
                           t1 = t2;
                        }

                        if (r2 > r1) {
                           r1 = r2;
                        }

                        if (b2 > b1) {
                           b1 = b2;
                        }

                        rectActive[j] = false;
                     }
                  }
               }

               // Only boxes with positive width and height reach the layers.
               if (r1 > l1 && b1 > t1) {
                  for(int layer = 0; layer < GameState.layerCount; ++layer) {
                     GameSprite.invalidate(layer, l1, t1, r1 - l1, b1 - t1);
                  }
               }
            }
         }
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Splits milliseconds into hours, minutes and seconds, each padded to two digits. Hours are not
    * wrapped: 3725000 ms gives "01:02:05" and 360000000 ms gives "100:00:00".
    */
   public static String formatDuration(long ms) {
      String str = "";
      int hh = (int)(ms / 1000L / 60L / 60L);
      int mm = (int)(ms / 1000L / 60L % 60L);
      int ss = (int)(ms / 1000L % 60L);
      if (hh < 10) {
         str = new StringBuffer().append(str).append("0").append(hh).append(":").toString();
      } else {
         str = new StringBuffer().append(str).append(hh).append(":").toString();
      }

      if (mm < 10) {
         str = new StringBuffer().append(str).append("0").append(mm).append(":").toString();
      } else {
         str = new StringBuffer().append(str).append(mm).append(":").toString();
      }

      if (ss < 10) {
         str = new StringBuffer().append(str).append("0").append(ss).toString();
      } else {
         str = new StringBuffer().append(str).append(ss).toString();
      }

      return str;
   }

   /**
    * Clears the counter of every building or field in actor bucket 2, so that refreshBoundItems
    * can add the contributions again.
    */
   private static void tickActive() {
      VillageObject item = ActorFactory.getActor(2);

      while(item != null) {
         if (item.isField() || item.isBuilding()) {
            item.resetCounter();
         }

         item = item.nextInBucket;
      }

   }

   /**
    * Rebuilds all counters from scratch. After the reset, each unlocked, unoccupied actor in
    * bucket 3 adds its harvest value to every building or field overlapping its range.
    */
   public static void refreshBoundItems() {
      tickActive();
      VillageObject item = ActorFactory.getActor(3);

      while(item != null) {
         if (!item.isLocked() && item.isUnoccupied()) {
            applyCollision(item, true);
         }

         item = item.nextInBucket;
      }

   }

   /**
    * Recomputes one building or field: it resets the counter, then sums the harvest value of every
    * unlocked, unoccupied bucket-3 actor whose range overlaps it. Other kinds of target are
    * ignored.
    */
   public static void collideWith(VillageObject target) {
      if (target != null) {
         if (target.isBuilding() || target.isField()) {
            target.resetCounter();
            VillageObject item = ActorFactory.getActor(3);

            while(item != null) {
               // The range is the actor's footprint grown by 3 tiles on every side. An actor at
               // tile (10, 10) of size 2 × 2 covers an area from (7, 7) of size 8 × 8.
               if (!item.isLocked() && item.isUnoccupied() && target.overlaps(item.tileX - 3, item.tileY - 3, item.widthTiles + 6, item.heightTiles + 6)) {
                  target.addCounter(item.getHarvestValue());
               }

               item = item.nextInBucket;
            }

         }
      }
   }

   /**
    * Adds the actor's harvest value to every building or field overlapping its range, or subtracts
    * it when add is false. A call with true followed by one with false on an unchanged actor
    * leaves the counters as they were.
    */
   public static void applyCollision(VillageObject actor, boolean add) {
      int value = actor.getHarvestValue();
      if (!add) {
         value = -value;
      }

      int startX = actor.tileX - 3;
      int startY = actor.tileY - 3;
      int w = actor.widthTiles + 6;
      int h = actor.heightTiles + 6;
      VillageObject item = VillageObject.bucketHeads[2];

      while(item != null) {
         if ((item.isBuilding() || item.isField()) && item.overlaps(startX, startY, w, h)) {
            item.addCounter(value);
         }

         item = item.nextInBucket;
      }

   }

   /**
    * Fills text 3216's "{%0}" with the item's counter and draws it at the label position plus the
    * render position. refreshRenderPosition runs first so renderX and renderY are current.
    */
   private static void drawCoinLabel(VillageObject item) {
      if (item == null) {
         return;
      }

      int value = item.getCounterValue();
      item.refreshRenderPosition();
      int x = item.labelPosition[0] + item.renderX;
      int y = item.labelPosition[1] + item.renderY;
      String label = Gfx.replaceToken(GameState.getText(3216), "{%0}", GameScreenController.formatNumber(value));
      GameState.drawText(GameState.graphics, label, 7, 0, x, y);
   }

   public static void initHitList() {
      nearbyList = new GameUi();
      nearbyList.allocate(10);
   }


   public static void releaseHitList() {
      if (nearbyList != null) {
         nearbyList.release();
         nearbyList = null;
      }

   }


   /**
    * Fills nearbyList with buildings and fields that overlap the target's range, its footprint
    * grown by 3 tiles on each side. Items for which isTemplate21 or isTemplate22 is true are left
    * out. The list is reused: resetSize keeps its array.
    */
   public static void collectNearby(VillageObject target) {
      int startX = target.tileX - 3;
      int startY = target.tileY - 3;
      int w = target.widthTiles + 6;
      int h = target.heightTiles + 6;
      if (nearbyList == null) {
         initHitList();
      }

      nearbyList.resetSize();
      VillageObject item = VillageObject.bucketHeads[2];

      while(item != null) {
         if ((item.isBuilding() || item.isField()) && item.overlaps(startX, startY, w, h) && !item.isTemplate21() && !item.isTemplate22()) {
            nearbyList.add(item, 10);
         }

         item = item.nextInBucket;
      }

   }


   /**
    * nearbyList must already exist, so collectNearby or initHitList has to run before this.
    */
   public static void drawNearby() {
      int size = nearbyList.itemCount;

      for(int i = 0; i < size; ++i) {
         VillageObject t = (VillageObject)nearbyList.get(i);
         drawCoinLabel(t);
      }

   }

   private static void clearFreeCells() {
      freeCellCount = 0;
      freeCells = null;
   }


   /**
    * Records every map cell without tile flag 79 as x * 10000 + y; cell (12, 7) is stored as
    * 120007 and decoded with / 10000 and % 10000. The array is sized for the whole map, so it
    * cannot overflow. The packing depends on y staying below 10000.
    */
   private static void fillFreeCells() {
      freeCells = new int[GameLoop.getMapWidth() * GameLoop.getMapHeight()];
      freeCellCount = 0;

      for(int y = 0; y < GameLoop.getMapHeight(); ++y) {
         for(int x = 0; x < GameLoop.getMapWidth(); ++x) {
            if (!GameLoop.hasTileFlag(x, y, 79)) {
               freeCells[freeCellCount++] = x * 10000 + y;
            }
         }
      }

   }


   /**
    * Removes in constant time by moving the last entry into the gap, so entry order is not kept.
    */
   private static void removeFreeCell(int index) {
      freeCells[index] = freeCells[freeCellCount - 1];
      --freeCellCount;
   }

   /**
    * Builds the free-cell list once and spawns the eight main rows. A row with a requirement in
    * column 4 spawns only when Mission knows that requirement. It then keeps spawning the two
    * extra rows while budget from countCollapsedNodes and free cells both remain and an extra row
    * passes its level check. The list is cleared at the end.
    */
   public static void fillSlots() {
      fillFreeCells();
      int v = GameScreenController.countCollapsedNodes();
      int remaining = v;

      for(int i = 0; i < 8; ++i) {
         boolean canSpawn = true;
         int skill;
         if ((skill = GameState.spawnRows[i][4]) >= 0) {
            canSpawn = Mission.isKnownObject(skill);
         }

         if (canSpawn && freeCellCount > 0) {
            spawnItem(GameState.spawnRows[i][0]);
            --remaining;
         }
      }

      int level = getPlayerLevel();

      while(true) {
         if (remaining > 0 && freeCellCount > 0) {
            boolean spawned = false;

            for(int i = 0; i < 2; ++i) {
               if (freeCellCount > 0 && level >= GameState.spawnRows[i][4]) {
                  spawnItem(GameState.extraSpawnRows[i][0]);
                  --remaining;
                  spawned = true;
               }
            }

            // When neither extra row could spawn, control falls through to the cleanup, so
            // leftover budget cannot keep the loop running.
            if (spawned) {
               continue;
            }
         }

         clearFreeCells();
         return;
      }
   }

   private static VillageObject spawnItem(int templateId) {
      return spawnAt(templateId, false);
   }

   /**
    * Picks a random free cell, creates the template there and removes that cell from the list.
    * With borrowFree it builds and discards its own list; without it, it uses and shrinks the list
    * the caller built with fillFreeCells. Returns null when no cell is free.
    */
   private static VillageObject spawnAt(int templateId, boolean borrowFree) {
      if (borrowFree) {
         fillFreeCells();
      }

      if (freeCellCount <= 0) {
         if (borrowFree) {
            clearFreeCells();
         }
         return null;
      }

      int idx = GameState.random(0, freeCellCount);
      int x = freeCells[idx] / 10000;
      int y = freeCells[idx] % 10000;
      Placement obj = Placement.create(templateId);
      // In the tutorial, the first main spawn row is placed 3 tiles left of and 5 tiles below the
      // actor from row 75 of the actor table, not on the random cell. The random cell is still
      // removed.
      if (StageScreen.isTutorial() && templateId == GameState.spawnRows[0][0]) {
         VillageObject ref = ActorCursor.findActor(GameState.actorTable[75][0]);
         obj.setTile(ref.getX() - 3, ref.getY() + 5);
      } else {
         obj.setTile(x, y);
      }

      obj.placeOnMap();
      removeFreeCell(idx);
      if (borrowFree) {
         clearFreeCells();
      }

      return obj;
   }


   /**
    * For each main spawn row whose column 4 equals missionId, spawns its template when
    * VillageObject.at with argument 4 finds none. Each spawn builds a fresh free-cell list.
    */
   public static void spawnMissing(int missionId) {
      for(int i = 0; i < 8; ++i) {
         if (GameState.spawnRows[i][4] == missionId) {
            VillageObject item;
            if ((item = VillageObject.at(GameState.spawnRows[i][0], 4)) == null) {
               spawnAt(GameState.spawnRows[i][0], true);
            }
         }
      }

   }

   /**
    * Moves an existing object to a random free cell and resets its growth. With borrowFree the
    * list is built and thrown away here. Otherwise the caller's list is used and the chosen cell
    * removed, so later calls pick other cells. Nothing moves when no cell is free.
    */
   public static void placeOne(Placement existing, boolean borrowFree) {
      if (borrowFree) {
         fillFreeCells();
      }

      if (freeCellCount > 0) {
         int idx = GameState.random(0, freeCellCount);
         int x = freeCells[idx] / 10000;
         int y = freeCells[idx] % 10000;
         existing.setTile(x, y);
         existing.placeOnMap();
         existing.resetGrowth();
         if (!borrowFree) {
            removeFreeCell(idx);
         }
      }

      if (borrowFree) {
         clearFreeCells();
      }

   }

   /**
    * Rebuilds the free-cell list on every call. borrowFree only goes to the spawner and, when
    * false, sets the new object's status to 5. The placed actor and its screen position are stored
    * in GameState.
    */
   public static void placeSpecial(boolean borrowFree) {
      fillFreeCells();
      if (freeCellCount > 0) {
         VillageObject obj = ActorSpawner.spawnActor(borrowFree);
         int idx = GameState.random(0, freeCellCount);
         obj.setTile(freeCells[idx] / 10000, freeCells[idx] % 10000);
         obj.placeOnMap();
         obj.updateState();
         if (!borrowFree) {
            obj.status = 5;
         }

         GameState.specialX = obj.getScreenX();
         GameState.specialY = obj.getScreenY();
         GameState.specialActor = obj;
      }

      clearFreeCells();
   }

   /**
    * Moves every placeable or kind-five actor that overlaps the given area to a random free cell.
    * All moves draw from one shared list, so no two actors land on the same cell.
    */
   public static void placeInRect(int x1, int y1, int x2, int y2) {
      fillFreeCells();
      Placement p = null;
      ActorCursor.resetCursor();

      while(!ActorCursor.isEmpty()) {
         VillageObject item;
         if ((item = ActorQuery.nextActorOfId(-1)) != null) {
            if (item.isPlaceable() || item.isKindFive()) {
               if (item.overlaps(x1, y1, x2, y2)) {
                  placeOne(p = (Placement)item, false);
               }
            }
         }
      }

      clearFreeCells();
   }

   /**
    * Three slots all start with target -1; slot 0 starts in state 1 and the others in state 0.
    * State 2 waits for the time in animal column 5, state 3 for the time in column 7, and state 4
    * follows when that ends.
    */
   public static void initSlots() {
      slotState = new int[3][2];
      slotTime = new long[3];
      markSlotReady(0);

      for(int i = 0; i < 3; ++i) {
         slotState[i][1] = -1;
      }

   }

   /**
    * Puts the slot back in state 1 with no target.
    */
   public static void setSlotIdle(int slot) {
      slotState[slot][0] = 1;
      slotState[slot][1] = -1;
   }

   public static int getSlotState(int slot) {
      return slotState[slot][0];
   }

   /**
    * Entering state 1 also clears the target; every other state keeps it.
    */
   private static void setSlotState(int slot, int state) {
      slotState[slot][0] = state;
      if (state == 1) {
         slotState[slot][1] = -1;
      }

   }

   private static int getSlotTarget(int slot) {
      return slotState[slot][1];
   }

   /**
    * Returns the first slot whose target matches, whatever its state, or -1.
    */
   public static int findSlotByTarget(int targetId) {
      for(int i = 0; i < 3; ++i) {
         if (slotState[i][1] == targetId) {
            return i;
         }
      }

      return -1;
   }

   private static void markSlotReady(int slot) {
      slotState[slot][0] = 1;
   }

   /**
    * Returns the first slot in state 0; drawMenu uses it to choose between two hint texts.
    */
   private static int findFreeSlot() {
      for(int i = 0; i < 3; ++i) {
         if (slotState[i][0] == 0) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Returns the first slot in state 1, or -1 when none is; startSlotTimer ignores that -1.
    */
   public static int findReadySlot() {
      for(int i = 0; i < 3; ++i) {
         if (slotState[i][0] == 1) {
            return i;
         }
      }

      return -1;
   }

   /**
    * True when a slot holds the target in state 2, 3 or 4. States 0 and 1 never count.
    */
   public static boolean isTargetBusy(int targetId) {
      for(int i = 0; i < 3; ++i) {
         if (slotState[i][1] == targetId && (slotState[i][0] == 2 || slotState[i][0] == 3 || slotState[i][0] == 4)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Puts the slot into state 2 for the target, starting at the current server time. A negative
    * slot is ignored.
    */
   public static void startSlotTimer(int slot, int targetId) {
      if (slot < 0) {
         return;
      }

      slotState[slot][0] = 2;
      slotState[slot][1] = targetId;
      slotTime[slot] = IapScreenController.getServerTime();
   }

   /**
    * Same as startSlotTimer, but for state 3.
    */
   private static void startSlotCooldown(int slot, int targetId) {
      if (slot < 0) {
         return;
      }

      slotState[slot][0] = 3;
      slotState[slot][1] = targetId;
      slotTime[slot] = IapScreenController.getServerTime();
   }


   /**
    * Remaining time is start + duration − now, floored at 0, with the duration taken from column 5
    * in units of 6000 ms. A column value of 5 gives 30000 ms, so 12000 ms after the start 18000 ms
    * remain. Returns -1 when the slot has no target. In the tutorial it reports the full duration,
    * so a state-2 slot finishes there only when that duration is 0.
    */
   public static long getRemainingTime(int slot) {
      if (slotState[slot][1] != -1) {
         long total = getBuildTime(slotState[slot][1]);
         long now = IapScreenController.getServerTime();
         long rem = slotTime[slot] + total - now;
         if (StageScreen.isTutorial()) {
            rem = total;
         }

         if (rem < 0L) {
            rem = 0L;
         }

         return rem;
      } else {
         return -1L;
      }
   }

   /**
    * Same calculation using column 7. Here the tutorial override comes after the floor, which
    * gives the same result.
    */
   private static long getRemainingCooldown(int slot) {
      if (slotState[slot][1] != -1) {
         long total = getUpgradeTime(slotState[slot][1]);
         long now = IapScreenController.getServerTime();
         long rem;
         if ((rem = slotTime[slot] + total - now) < 0L) {
            rem = 0L;
         }

         if (StageScreen.isTutorial()) {
            rem = total;
         }

         return rem;
      } else {
         return -1L;
      }
   }

   /**
    * Runs only while the game loop is running. A state-2 slot whose full duration has passed moves
    * to state 3, and startSlotCooldown restarts its clock. A state-3 slot whose remaining time
    * reaches 0 moves to state 4 and plays sound 64.
    */
   public static void updateSlotTimers() {
      if (!GameLoop.isRunning()) {
         return;
      }

      long now = IapScreenController.getServerTime();

      for(int i = 0; i < slotState.length; ++i) {
         int state;
         if ((state = getSlotState(i)) == 2) {
            long total = getBuildTime(slotState[i][1]);
            if (now - slotTime[i] > total) {
               slotTime[i] = now - slotTime[i] - total;
               slotState[i][0] = 3;
               startSlotCooldown(i, slotState[i][1]);
            }
         } else if (state == 3) {
            long cooldown;
            if ((cooldown = getRemainingCooldown(i)) == 0L) {
               StageScreen.playSound(64);
               setSlotState(i, 4);
            }
         }
      }

   }

   /**
    * One entry per animal-table row, 76 in all. Overrides start at -1, so getLevel falls back to
    * the table.
    */
   public static void initUsage() {
      usageCounts = new int[76];
      levelOverrides = new int[76];
      fillInts(levelOverrides, -1);
   }


   /**
    * Converts table column 5 with t × 60 × 1000 / 10, i.e. in units of 6000 ms; a value of 25
    * becomes 150000 ms.
    */
   private static long getBuildTime(int targetId) {
      int template = Tutorial.getAnimalRow(targetId);
      long t = GameState.animalTable[template][5];
      return t * 60L * 1000L / 10L;
   }

   /**
    * Converts column 7 the same way as getBuildTime: a value of 10 becomes 60000 ms.
    */
   private static long getUpgradeTime(int targetId) {
      int template = Tutorial.getAnimalRow(targetId);
      long t = GameState.animalTable[template][7];
      return t * 60L * 1000L / 10L;
   }

   /**
    * Counts are kept per animal-table row, found through Tutorial.getAnimalRow, not per target id.
    */
   public static void incrementUsage(int targetId) {
      int template = Tutorial.getAnimalRow(targetId);
      ++usageCounts[template];
   }

   public static void setUsage(int targetId, int value) {
      int template = Tutorial.getAnimalRow(targetId);
      usageCounts[template] = value;
   }

   public static int getUsage(int targetId) {
      int template = Tutorial.getAnimalRow(targetId);
      return usageCounts[template];
   }

   /**
    * A stored override of 0 or more wins; otherwise the level comes from column 14.
    */
   public static int getLevel(int targetId) {
      int template = Tutorial.getAnimalRow(targetId);
      int level;
      if ((level = levelOverrides[template]) < 0) {
         level = GameState.animalTable[template][14];
      }

      return level;
   }

   private static void setLevelOverride(int targetId, int level) {
      int template = Tutorial.getAnimalRow(targetId);
      levelOverrides[template] = level;
   }

   /**
    * Draws nothing for a negative percent and only the background for 0. Otherwise the fill
    * element is clipped to that percent of its measured width: a width of 80 at 25 percent gives a
    * 20-pixel clip. The previous clip is saved and restored around the fill.
    */
   public static void drawProgressBar(int screen, int backElement, int fillElement, int x, int y, int percent) {
      if (percent < 0) {
         return;
      }

      if (percent == 0) {
         Gfx.drawElement(GameState.graphics, screen, backElement, false, x, y);
         return;
      }

      int w;
      int fill = (w = Gfx.measureElement(gaugeRect, screen, fillElement)) * percent / 100;
      Gfx.drawElement(GameState.graphics, screen, backElement, false, x, y);
      DrawUtil.saveClip(GameState.graphics, savedClip);
      Canvas.clipRect(gaugeRect[0] + x, gaugeRect[1] + y, fill, gaugeRect[3] - gaugeRect[1]);
      Gfx.drawElement(GameState.graphics, screen, fillElement, false, x, y);
      DrawUtil.restoreClip(GameState.graphics, savedClip);
   }

   /**
    * Recounts ready and pending entries and closes any open slot confirmation dialog.
    */
   public static void resetState() {
      countStatus();
      selectionActive = false;
      selectionMode = -1;
   }


   /**
    * Shows the prompt overlay and switches the game loop to state 6; updateMenu clears
    * promptActive once confirm is pressed.
    */
   public static void enterPrompt() {
      promptActive = true;
      GameLoop.setState(6);
   }


   public static void exitPrompt() {
      promptActive = false;
   }

   /**
    * Scans column 0 of GameState.pendingAnimals for templateId. A null or empty table gives false.
    */
   public static boolean hasEntry(int templateId) {
      boolean found = false;
      if (GameState.pendingAnimals != null && GameState.pendingAnimals.length > 0) {
         for(int i = 0; i < GameState.pendingAnimals.length; ++i) {
            if (GameState.pendingAnimals[i][0] == templateId) {
               found = true;
               break;
            }
         }
      }

      return found;
   }

   /**
    * Checks each animal row: 4 or more uses count as ready. 2 or 3 uses count as pending only when
    * the animal is not in pendingAnimals and no slot is busy with it. Fewer than 2 uses count as
    * neither.
    */
   private static void countStatus() {
      readyCount = 0;
      pendingCount = 0;

      for(int i = 0; i < usageCounts.length; ++i) {
         if (usageCounts[i] >= 4) {
            ++readyCount;
         } else if (usageCounts[i] >= 2 && !hasEntry(GameState.animalTable[i][0]) && !isTargetBusy(GameState.animalTable[i][0])) {
            ++pendingCount;
         }
      }

   }

   /**
    * Handles input on the slot screen. The prompt overlay and the confirmation dialog each take
    * all input while open. Otherwise back button 17 and the three slot buttons 11 are hit-tested,
    * and a confirmed press acts on the slot's state. Slot timers advance afterwards on every path.
    * Returns whether a button has focus.
    */
   public static boolean updateMenu() {
      countStatus();
      boolean result = false;
      if (promptActive) {
         if (GameState.isConfirmPressed() || GameState.autoTest) {
            promptActive = false;
         }
      } else if (selectionActive) {
         handleConfirm();
      } else {
         selectedIndex = -1;
         GameState.focusedButton = DrawUtil.pickButton(31, 17, 17);
         if (GameState.autoTest) {
            GameState.focusedButton = 17;
         }

         if (GameState.focusedButton == -1) {
            // Each slot's button 11 sits 105 pixels right of the previous one, so the layout is
            // tested at offsets 0, 105 and 210. selectedIndex keeps the slot that was hit.
            for(int i = 0; i < 3; ++i) {
               selectedIndex = i;
               GameState.focusedButton = GameState.hitButton(31, 11, 11, i * 105, 0);
               if (GameState.focusedButton != -1) {
                  break;
               }
            }
         }

         result = GameState.focusedButton != -1;
         if (GameState.focusedButton != -1 && (GameState.isConfirmPressed() || GameState.autoTest)) {
            // In the tutorial only the slot buttons respond.
            if (StageScreen.isTutorial() && GameState.focusedButton != 11) {
               return false;
            }

            // s is the sound for the press: 83 by default, 65 for back and for the
            // not-enough-pending message.
            int s = 83;
            switch (GameState.focusedButton) {
               case 11:
                  int state = getSlotState(selectedIndex);
                  if (StageScreen.isTutorial() && state == 0) {
                     StageScreen.playSound(65);
                     return false;
                  }

                  switch (state) {
                     // State 0 opens the payment dialog in mode 0, and state 1 opens tab 1 when
                     // any animal is pending. State 2 opens mode 1, which pays to move the slot to
                     // state 3. State 3 jumps to the slot's actor, or shows a message when it is
                     // missing. State 4 opens mode 2.
                     case 0:
                        selectionMode = 0;
                        selectionActive = true;
                        break;
                     case 1:
                        if (pendingCount > 0) {
                           GameState.selectMode = true;
                           GameScreenController.selectTab(1);
                           GameLoop.setState(2);
                        } else {
                           s = 65;
                           showMessage(0, 3236);
                        }
                        break;
                     case 2:
                        selectionMode = 1;
                        selectionActive = true;
                        break;
                     case 3:
                        VillageObject item;
                        if ((item = VillageObject.at(getSlotTarget(selectedIndex), 2)) != null) {
                           GameState.selectedActor = item;
                           GameLoop.setState(7);
                        } else {
                           showMessage(8, 3436);
                        }
                        break;
                     case 4:
                        selectionMode = 2;
                        selectionActive = true;
                        break;
                     default:
                        break;
                  }
                  break;
               case 17:
                  s = 65;
                  // Back returns to the previous state only when that was state 4 with sub-state
                  // 1; otherwise it goes to state 0.
                  if (GameState.previousState == 4 && GameState.previousSubState == 1) {
                     GameLoop.setState(GameState.previousState);
                  } else {
                     GameLoop.setState(0);
                  }
                  break;
               default:
                  break;
            }

            if (s >= 0) {
               StageScreen.playSound(s);
            }

            GameState.focusedButton = -1;
         }
      }

      // Repeats the state-2 and state-3 moves of updateSlotTimers without the game-loop check.
      // getRemainingTime counts the exact end moment as finished, while updateSlotTimers needs the
      // time to be strictly past it.
      for(int i = 0; i < slotState.length; ++i) {
         int state;
         if ((state = getSlotState(i)) == 2) {
            if (getRemainingTime(i) <= 0L) {
               StageScreen.playSound(64);
               setSlotState(i, 3);
               startSlotCooldown(i, slotState[i][1]);
            }
         } else if (state == 3 && getRemainingCooldown(i) <= 0L) {
            StageScreen.playSound(64);
            setSlotState(i, 4);
         }
      }

      return result;
   }


   /**
    * Draws layout 31 except elements 9–12, which drawSlot draws for each slot with a 105-pixel
    * shift. Text elements 5 and 6 show readyCount and pendingCount. The confirmation dialog,
    * tutorial pointer and prompt hint are drawn on top.
    */
   public static void drawMenu() {
      int i;
      short[] def;
      short type;
      for(i = 0; i < 18; ++i) {
         if (i < 9 || i > 12) {
            // Column 0 of an element's definition picks how it is drawn: 3 as text, 2 as a
            // graphic, 1 as a button. Every layout loop in this class uses the same scheme.
            if ((type = (def = GameState.layouts[31][i])[0]) == 3) {
               String str = null;
               switch (i) {
                  case 5:
                     str = GameState.replaceNumber(Gfx.getElementText(31, i), "{%0}", readyCount);
                     break;
                  case 6:
                     str = GameState.replaceNumber(Gfx.getElementText(31, i), "{%0}", pendingCount);
                     break;
                  default:
                     break;
               }

               GameState.drawText(GameState.graphics, str, 31, i, 0, 0);
            } else if (type == 2) {
               int focus = 0;
               Gfx.drawElement(GameState.graphics, 31, i, false, 0, 0);
            } else if (type == 1) {
               int focus = 0;
               DrawUtil.drawButton(GameState.graphics, 31, i, GameState.focusedButton == i, false, 0, 0);
            }
         }
      }

      for(i = 0; i < 3; ++i) {
         drawSlot(i);
      }

      if (selectionActive) {
         drawConfirm();
      }

      if (StageScreen.isTutorial() && !selectionActive) {
         Gfx.getElementBounds(GameState.boundsRect, 31, 11, false);
         StageScreen.drawPointer(GameState.boundsRect[2], (GameState.boundsRect[1] + GameState.boundsRect[3]) / 2, 2);
      }

      if (promptActive) {
         DrawUtil.fillScreen(1996488704);
         int freeSlot;
         // Hint 3227 is shown while any slot is still in state 0, hint 3228 otherwise.
         if ((freeSlot = findFreeSlot()) >= 0) {
            StageScreen.drawHint(1, 3, 3227, 20, 50);
         } else {
            StageScreen.drawHint(1, 3, 3228, 20, 50);
         }
      }

   }

   /**
    * Draws layout elements 9–14 for one slot, shifted 105 pixels per slot. Element 12 is the state
    * caption and 13 the remaining time in states 2 and 3. Element 14 is the target animal's name
    * in states 2–4, and element 10's frame parameter follows the state.
    */
   private static void drawSlot(int slot) {
      int state = getSlotState(slot);
      int offX = slot * 105;

      short type;
      for(int i = 9; i <= 14; ++i) {
         short[] def;
         if ((type = (def = GameState.layouts[31][i])[0]) == 3) {
            String str = null;
            int target;
            switch (i) {
               case 12:
                  if (state == 0) {
                     str = GameState.getText(3223);
                  } else if (state == 1) {
                     str = GameState.getText(3222);
                  } else if (state == 2) {
                     str = GameState.getText(3225);
                  } else if (state == 3) {
                     str = GameState.getText(3224);
                  } else if (state == 4) {
                     str = GameState.getText(3226);
                  }
                  break;
               case 13:
                  if (state == 2) {
                     long time;
                     String t = formatDuration(time = getRemainingTime(slot));
                     // For languages 1, 2, 3, 15 and 16 the label comes before the time; every
                     // other language puts the time first.
                     if (GameState.language != 16 && GameState.language != 3 && GameState.language != 2 && GameState.language != 15 && GameState.language != 1) {
                        str = new StringBuffer().append(t).append(" ").append(GameState.getText(3233)).toString();
                     } else {
                        str = new StringBuffer().append(GameState.getText(3233)).append(" ").append(t).toString();
                     }
                  } else if (state == 3) {
                     long time;
                     // Sound 64 plays on every draw while the remaining time reads 0, until an
                     // update moves the slot to state 4.
                     if ((time = getRemainingCooldown(slot)) == 0L) {
                        StageScreen.playSound(64);
                     }

                     String t = formatDuration(time);
                     if (GameState.language != 16 && GameState.language != 3 && GameState.language != 2 && GameState.language != 15 && GameState.language != 1) {
                        str = new StringBuffer().append(t).append(" ").append(GameState.getText(3232)).toString();
                     } else {
                        str = new StringBuffer().append(GameState.getText(3232)).append(" ").append(t).toString();
                     }
                  } else {
                     continue;
                  }
                  break;
               case 14:
                  if (state != 2 && state != 3 && state != 4) {
                     continue;
                  }

                  target = getSlotTarget(slot);

                  for(int j = 0; j < GameState.animalTable.length; ++j) {
                     if (GameState.animalTable[j][0] == target) {
                        str = GameState.getText(GameState.animalTable[j][15]);
                        break;
                     }
                  }
                  break;
               default:
                  break;
            }

            GameState.drawText(GameState.graphics, str, 31, i, offX, 0);
         } else if (type == 2) {
            int focus = 0;
            if (i == 10) {
               if (state == 2) {
                  Gfx.setElementParam(31, i, 7, 37);
               } else if (state == 3) {
                  Gfx.setElementParam(31, i, 7, 36);
               } else if (state == 4) {
                  Gfx.setElementParam(31, i, 7, 35);
               } else {
                  Gfx.setElementParam(31, i, 7, 34);
               }
            } else if (i == 9 && state == 0) {
               Gfx.drawElement(GameState.graphics, 31, 15, false, offX, 0);
               continue;
            }

            Gfx.drawElement(GameState.graphics, 31, i, false, offX, 0);
         } else if (type == 1) {
            boolean focus = selectedIndex == slot && GameState.focusedButton == 11 || GameState.focusedButton == 16;
            if (state == 0) {
               DrawUtil.drawButton(GameState.graphics, 31, 16, focus, false, offX, 0);
            } else {
               DrawUtil.drawButton(GameState.graphics, 31, 11, focus, false, offX, 0);
            }
         }
      }

   }

   /**
    * Handles the confirmation dialog for selectionMode 0–3: button 2 confirms and button 4
    * cancels. Confirming in modes 0–2 takes getSelectionCost from stat 2; when that fails, it asks
    * for the missing amount and plays sound 74. Mode 0 moves the slot to state 1, modes 1 and 2
    * start state 3, and mode 3 empties the slot and resets its actor.
    */
   private static void handleConfirm() {
      if (selectionActive) {
         switch (selectionMode) {
            case 0:
            case 1:
            case 2:
            case 3:
               GameState.focusedButton = DrawUtil.pickButton(56, 2, 4);
               break;
            default:
               break;
         }

         if (GameState.autoTest) {
            GameState.focusedButton = 4;
         }

         lastChoice = GameState.focusedButton;
         if (GameState.focusedButton != -1 && (GameState.isConfirmPressed() || GameState.autoTest)) {
            switch (GameState.focusedButton) {
               case 2:
                  int m = 72;
                  if (selectionMode == 0) {
                     int requirement = getSelectionCost();
                     if (!addToStat(2, -requirement)) {
                        // requireStat uses its first argument only as the message type for stat 5,
                        // so the 2 here has no effect for stat 2.
                        requireStat(2, 2, requirement);
                        m = 74;
                     } else {
                        m = 67;
                        setSlotState(selectedIndex, 1);
                     }
                  } else if (selectionMode == 1) {
                     int requirement = getSelectionCost();
                     if (!addToStat(2, -requirement)) {
                        requireStat(2, 2, requirement);
                        m = 74;
                     } else {
                        m = 67;
                        setSlotState(selectedIndex, 3);
                        startSlotCooldown(selectedIndex, slotState[selectedIndex][1]);
                        Mission.setFlag(16);
                        Mission.refreshScreen();
                     }
                  } else if (selectionMode == 2) {
                     int requirement = getSelectionCost();
                     if (!addToStat(2, -requirement)) {
                        requireStat(2, 2, requirement);
                        m = 74;
                     } else {
                        m = 67;
                        StageScreen.playSound(62);
                        setSlotState(selectedIndex, 3);
                        startSlotCooldown(selectedIndex, slotState[selectedIndex][1]);
                     }
                  } else if (selectionMode == 3) {
                     StageScreen.playSound(61);
                     VillageObject item = ActorCursor.findActor(slotState[selectedIndex][1]);
                     setSlotState(selectedIndex, 1);
                     if (item != null) {
                        item.clearFlag(64);
                        item.setPhase(-1);
                     }
                  }

                  selectionActive = false;
                  if (m >= 0) {
                     StageScreen.playSound(m);
                  }
                  return;
               case 4:
                  StageScreen.playSound(65);
                  // In the tutorial, cancel only plays its sound and leaves the dialog open.
                  if (StageScreen.isTutorial()) {
                     return;
                  }

                  // Cancelling in mode 2 does not close the dialog; it switches to mode 3, which
                  // shows text 3229 and needs a second confirm to empty the slot.
                  if (selectionMode == 2) {
                     selectionMode = 3;
                     return;
                  }

                  selectionActive = false;
                  break;
               default:
                  break;
            }
         }
      }

   }

   /**
    * Mode 0 costs 29 for slot 1 and 99 for the other slots. Mode 1 uses column 6 and mode 2 column
    * 8 of the target's animal row. Other modes, or a target that is not found, give -1.
    */
   private static int getSelectionCost() {
      int req = -1;
      switch (selectionMode) {
         case 0:
            if (selectedIndex == 1) {
               req = 29;
            } else {
               req = 99;
            }
            break;
         case 1:
            int id = getSlotTarget(selectedIndex);

            for(int i = 0; i < GameState.animalTable.length; ++i) {
               if (GameState.animalTable[i][0] == id) {
                  req = GameState.animalTable[i][6];
                  break;
               }
            }

            return req;
         case 2:
            int id2 = getSlotTarget(selectedIndex);

            for(int i = 0; i < GameState.animalTable.length; ++i) {
               if (GameState.animalTable[i][0] == id2) {
                  req = GameState.animalTable[i][8];
                  break;
               }
            }
            break;
         default:
            break;
      }

      return req;
   }


   /**
    * Dims the screen, draws dialog 56 and one text per mode; modes 0–2 fill in the formatted cost.
    */
   private static void drawConfirm() {
      drawBackground();
      GameState.drawDialogFrame(Canvas.graphics, 56, 0, 5, lastChoice, true);
      String str;
      switch (selectionMode) {
         case 0:
            str = Gfx.replaceToken(GameState.getText(3242), "{%0}", GameScreenController.formatNumber(getSelectionCost()));
            GameState.drawLabel(Canvas.graphics, str, 56, 1);
            break;
         case 1:
            str = Gfx.replaceToken(GameState.getText(3240), "{%0}", GameScreenController.formatNumber(getSelectionCost()));
            GameState.drawLabel(Canvas.graphics, str, 56, 1);
            if (StageScreen.isTutorial()) {
               Gfx.getElementBounds(GameState.boundsRect, 56, 2, false);
               StageScreen.drawPointer(GameState.boundsRect[2], (GameState.boundsRect[1] + GameState.boundsRect[3]) / 2, 2);
            }
            break;
         case 2:
            str = Gfx.replaceToken(GameState.getText(3239), "{%0}", GameScreenController.formatNumber(getSelectionCost()));
            GameState.drawLabel(Canvas.graphics, str, 56, 1);
            break;
         case 3:
            str = GameState.getText(3229);
            GameState.drawLabel(Canvas.graphics, str, 56, 1);
            break;
         default:
            break;
      }

   }

   /**
    * Each stat starts with its shown and actual values equal to Ranges.startValues.
    */
   public static void initStats() {
      statValues = new int[6];
      statTargets = new int[6];

      for(int i = 0; i < 6; ++i) {
         setStat(i, Ranges.startValues[i]);
         statTargets[i] = statValues[i];
      }

   }

   /**
    * Reads the shown value. Index 0 is the player level, as getPlayerLevel shows.
    */
   public static int getStat(int kind) {
      int v;
      int result = passIntAlt(v = statValues[kind]);
      return result;
   }

   public static int getPlayerLevel() {
      return getStat(0);
   }

   /**
    * Reads the actual amount, which addToStat changes.
    */
   private static int getStatLimit(int kind) {
      int v;
      int result = passIntAlt(v = statTargets[kind]);
      return result;
   }

   public static void setStat(int kind, int value) {
      int stored = passInt(value);
      statValues[kind] = stored;
   }

   public static void setStatLimit(int kind, int value) {
      int stored = passInt(value);
      statTargets[kind] = stored;
   }

   /**
    * Changes a stat's actual amount. A gain is capped at 999999999 for stat 3, 9999999 for stat 2
    * and Integer.MAX_VALUE otherwise, and returns true. A loss larger than the balance changes
    * nothing and returns false. Stat 1 gains are dropped at level 50; below it they run level
    * processing and reset the level timer.
    */
   public static boolean addToStat(int kind, int value) {
      int delta = value;
      // At level 50, experience gains are accepted but not recorded.
      if (kind == 1 && getStat(0) == 50) {
         return true;
      } else {
         if (value > 0) {
            int current = getStatLimit(kind);
            int naturalMax = Integer.MAX_VALUE;
            if (kind == 3) {
               naturalMax = 999999999;
            } else if (kind == 2) {
               naturalMax = 9999999;
            }

            // Comparing against max − current keeps current + value from overflowing. For stat 2
            // at 9999990 plus 20, the test fails and the amount becomes 9999999.
            if (value < naturalMax - current) {
               setStatLimit(kind, value + current);
            } else {
               setStatLimit(kind, naturalMax);
            }

            if (kind == 1) {
               applyLevelChange(kind);
               resetTimerValue();
            }

            if (kind == 3) {
               GameState.trackEvent(16, getStat(3));
               GameState.trackEvent(24, delta);
            }

            if (kind == 5) {
               GameState.trackEvent(23, delta);
            }

            return true;
         } else if (value < 0) {
            int current = getStatLimit(kind);
            // With a balance of 50, a value of -60 fails since -60 < -50 and changes nothing,
            // while -50 leaves 0.
            if (value < -current) {
               return false;
            } else {
               setStatLimit(kind, value + current);
               return true;
            }
         } else {
            return true;
         }
      }
   }

   /**
    * Compares the actual amount, not the shown one.
    */
   public static boolean hasAtLeast(int kind, int value) {
      int current;
      boolean result = (current = getStatLimit(kind)) >= value;
      return result;
   }


   /**
    * Moves stats 2–5 one step closer wherever the shown value differs from the actual one. Stats 0
    * and 1 are left to addToStat. Repeated calls make the shown values reach the actual ones.
    */
   public static void applyStatChanges() {
      if (statTargets != null) {
         if (statValues != null) {
            for(int i = 0; i < 6; ++i) {
               if (i != 1 && i != 0 && statTargets[i] != statValues[i]) {
                  applyLevelChange(i);
               }
            }

         }
      }
   }

   /**
    * Snaps every shown value to its actual amount at once.
    */
   public static void resetStats() {
      for(int i = 0; i < 6; ++i) {
         statValues[i] = statTargets[i];
      }

   }

   public static void resetStat(int kind) {
      statValues[kind] = statTargets[kind];
   }

   /**
    * For stat 1, turns stored experience into levels. For stats 2–5, moves the shown value one
    * step toward the actual amount. Equal values do nothing.
    */
   private static void applyLevelChange(int kind) {
      int current = getStat(kind);
      int target = getStatLimit(kind);
      if (current == target) {
         return;
      }

      int diff = GameState.abs(target - current);
      switch (kind) {
         case 1: {
            int lv;
            if ((lv = getStat(0)) >= 50) {
               return;
            }

            // If the cost is 100 at level 3 and 120 at level 4, experience 250 becomes 150 at
            // level 4 and then 30 at level 5. One level-up event is queued per level gained.
            levelCost = getLevelCost(lv);
            int exp = target;
            boolean leveledUp = false;

            while(exp >= levelCost) {
               exp -= levelCost;
               ++lv;
               leveledUp = true;
               queueLevelUp(lv);
               // Reaching level 50 ends the loop and sets experience to the cost of level 49, so
               // the bar shows full.
               if (lv >= 50) {
                  levelCost = getLevelCost(lv - 1);
                  exp = levelCost;
                  setStat(1, levelCost);
                  setStatLimit(1, levelCost);
                  break;
               }

               levelCost = getLevelCost(lv);
            }

            if (leveledUp) {
               setStat(0, lv);
               setStatLimit(0, lv);
               GameState.trackEvent(22, lv);
               long now = IapScreenController.now();
               if (GameState.lastLevelUpTime <= 0L) {
                  GameState.log(new StringBuffer().append("s_game_launchTime level up 1====").append(GameState.launchTime).toString());
                  GameState.sessionTime += now - GameState.launchTime;
                  GameState.totalTime += now - GameState.launchTime;
               } else if (GameState.lastLevelUpTime <= GameState.launchTime) {
                  GameState.log(new StringBuffer().append("s_game_launchTime level up 2====").append(GameState.launchTime).toString());
                  GameState.sessionTime += now - GameState.launchTime;
                  GameState.totalTime += now - GameState.launchTime;
               } else {
                  GameState.sessionTime += now - GameState.lastLevelUpTime;
                  GameState.totalTime += now - GameState.lastLevelUpTime;
               }

               GameState.sessionTime = 0L;
               GameState.totalTime = 0L;
               GameState.lastLevelUpTime = now;
            }

            setStat(1, exp);
            setStatLimit(1, exp);
            break;
         }
         case 2:
         case 3:
         case 4:
         case 5: {
            // step by the largest power of ten below the difference
            int step = 1;

            // A difference of 345 gives a step of 100, 11 gives 10, and 10 or less gives 1. A gap
            // of 345 closes in 12 calls: three steps of 100, four of 10 and five of 1.
            for(int p = 10; diff > p; p *= 10) {
               step = p;
            }

            if (target < current) {
               step = -step;
            }

            setStat(kind, current + step);
            return;
         }
         default:
            break;
      }
   }

   /**
    * levelTimer starts at -1. resetTimerValue sets it to 3000 on experience gains, and reduceTimer
    * counts it down.
    */
   public static void initLevelCost() {
      levelTimer = -1;
      levelCost = getLevelCost(getPlayerLevel());
   }

   /**
    * Levels of 50 or more read row 49, so the table needs at least 50 rows.
    */
   public static int getLevelCost(int level) {
      int x = level - 0;
      if ((x += 0) >= 50) {
         x = 49;
      }

      return levelTable[x][1];
   }


   public static void reduceTimer(int amount) {
      levelTimer -= amount;
   }

   private static void resetTimerValue() {
      levelTimer = 3000;
   }


   /**
    * Each level gained becomes its own {0, level} event, so a jump of two levels shows two reward
    * screens in turn.
    */
   private static void queueLevelUp(int level) {
      int[] evt;
      addEvent(evt = new int[]{0, level});
      Mission.setFlag(16);
   }


   /**
    * Collects up to 10 entries whose column equals the given value: animal column 1, decor column
    * 3, and column 3 of special row 0. It then creates the effect sprites and centres layout 38's
    * elements on the screen.
    */
   private static void buildEntries(int rarity) {
      entryCount = 0;
      int[][] animals = GameState.animalTable;

      int i;
      for(i = 0; i < animals.length; ++i) {
         if (animals[i][1] == rarity) {
            addEntry(0, i);
         }
      }

      int[][] decor = GameState.decorTable;

      for(i = 0; i < decor.length; ++i) {
         if (decor[i][3] == rarity) {
            addEntry(1, i);
         }
      }

      int[][] special;
      if ((special = GameState.specialTable)[0][3] == rarity) {
         addEntry(2, 0);
      }

      initSprites();
      Gfx.setElementParam(38, 4, 14, 0);
      Gfx.setElementParam(38, 5, 13, 0);
      i = GameState.getScreenWidth() >> 1;
      Gfx.setElementParam(38, 2, 2, i);
      Gfx.setElementParam(38, 3, 2, i - (DrawUtil.getElementWidth(38, 3) >> 1));
      Gfx.setElementParam(38, 2, 7, 0);
      Gfx.setElementParam(38, 2, 9, 1);
   }

   private static void clearEntries() {
      entryKinds = null;
      entryIds = null;
      entryCount = 0;
      clearSprites();
   }

   /**
    * The arrays are created on first use with room for 10; later entries are dropped.
    */
   private static void addEntry(int kind, int rowId) {
      if (entryKinds == null) {
         entryKinds = new int[10];
         entryIds = new int[10];
         entryCount = 0;
      }

      if (entryCount < 10) {
         entryKinds[entryCount] = kind;
         entryIds[entryCount] = rowId;
         ++entryCount;
      }

   }


   /**
    * Handles the level-up screen. Button 2 closes it with a sound, and the close-request flag
    * closes it without one. Closing stores the stage state, marks the event waiting, drops the
    * entries and sprites, and resumes the game screen. eventActive stays set.
    */
   private static boolean handleMenuClick() {
      updateSprites();
      menuResult = GameState.hitButton(38, 0, 10, 0, 0);
      if (GameState.autoTest) {
         menuResult = 2;
      }

      if (menuResult == 4) {
         menuResult = -1;
      }

      boolean result = menuResult != -1;
      if (menuResult != -1 && (GameState.isConfirmPressed() || GameState.autoTest)) {
         int m = 83;
         switch (menuResult) {
            case 2:
               m = 72;
               GameState.savedScreen = StageScreen.getCurrentState();
               markEventWaiting();
               clearEntries();
               GameScreenController.resume();
               break;
            default:
               break;
         }

         if (menuResult == 2 || menuResult == 4) {
            // Closing does not clear eventData, so the level in element 1 is still readable and is
            // kept as pendingAmount.
            pendingAmount = eventData[1];
            StageScreen.resumeMusic();
         }

         if (m >= 0) {
            StageScreen.playSound(m);
         }
      }

      if (GameState.closeRequested) {
         GameState.savedScreen = StageScreen.getCurrentState();
         markEventWaiting();
         clearEntries();
         GameScreenController.resume();
      }

      return result;
   }

   /**
    * Element 6 shows the text from levelTable row level − 1, element 10 shows the level number,
    * and element 8 lays the entries out in a centred row.
    */
   private static void drawEntries() {
      int i;
      short[] def;
      short type;
      for(i = 0; i < 11; ++i) {
         if ((type = (def = GameState.layouts[38][i])[0]) == 3) {
            String str = null;
            switch (i) {
               case 6:
                  int level = eventData[1] - 1 + 0;
                  str = GameState.getText(levelTable[level][3]);
                  break;
               case 7:
                  if (entryCount <= 0) {
                     continue;
                  }
                  break;
               case 10:
                  str = GameState.replaceNumber(Gfx.getElementText(38, i), "{%0}", eventData[1]);
                  break;
               default:
                  break;
            }

            GameState.drawText(GameState.graphics, str, 38, i, 0, 0);
         } else if (type == 2) {
            int focus = 0;
            switch (i) {
               case 8:
                  int totalW;
                  int sx;
                  if (entryCount > 0) {
                     // Entries are 54 pixels wide with 20-pixel gaps, 74 apart. For 3 entries the
                     // row is 202 wide and starts at -74, giving x values of -74, 0 and 74.
                     totalW = 54 * entryCount + 20 * (entryCount - 1);
                     sx = -(totalW >> 1) + 27;

                     for(int j = 0; j < entryCount; ++j) {
                        drawEntry(entryKinds[j], entryIds[j], 0 + sx + j * 74, 0, 54, 54);
                     }
                  }
                  break;
               case 9:
                  break;
               default:
                  Gfx.drawElement(GameState.graphics, 38, i, false, 0, 0);
                  break;
            }
         } else if (type == 1) {
            boolean focus = menuResult == i;
            DrawUtil.drawButton(GameState.graphics, 38, i, focus, false, 0, 0);
         }
      }

      drawSprites();
   }

   /**
    * Animal icons use the palette from column 17, and the animation's own palette is put back
    * afterwards. Frame element 8 is drawn first, then element 9 scaled down to fit w × h.
    */
   private static void drawEntry(int typeId, int index, int x, int y, int w, int h) {
      int res = -1;
      int pal = 0;
      int savedPalette = -1;
      if (typeId == 0) {
         res = GameState.animalTable[index][12];
         pal = GameState.animalTable[index][13];
         int paletteOverride = GameState.animalTable[index][17];
         savedPalette = GameState.animations[res].palette;
         GameState.animations[res].setPalette(paletteOverride);
      } else if (typeId == 1) {
         res = GameState.decorTable[index][10];
         pal = GameState.decorTable[index][11];
      } else if (typeId == 2) {
         res = GameState.specialTable[index][1];
         pal = GameState.specialTable[index][2];
      }

      if (res >= 0 && pal >= 0) {
         Gfx.setElementParam(38, 9, 5, res);
         Gfx.setElementParam(38, 9, 7, pal);
         Gfx.drawElement(GameState.graphics, 38, 8, false, x, y);
         Gfx.getElementBounds(GameState.tempRect, 38, 9, false);
         int scale;
         drawSized(scale = calcItemScale(w, h, GameState.tempRect) + 0, 38, 9, x + 0, y, true);
      }

      if (savedPalette >= 0) {
         GameState.animations[res].setPalette(savedPalette);
      }

   }

   /**
    * Creates five effect sprites from animation 145 at random positions and room for 120
    * particles.
    */
   private static void initSprites() {
      effectSprites = new GameSprite[5];

      for(int i = 0; i < effectSprites.length; ++i) {
         effectSprites[i] = new GameSprite(GameState.animations[145], 0, 0);
         placeSprite(effectSprites[i]);
         effectSprites[i].start();
      }

      particles = new int[120][9];
      spawnTimer = 0;
   }

   private static void clearSprites() {
      effectSprites = null;
      particles = (int[][])null;
   }

   /**
    * Finished effect sprites restart at new positions. Each live particle moves by velocity × 20 /
    * 1000 per call, so a velocity of -150 moves it 3 pixels. Its frame advances when its timer
    * passes the frame duration × 40. Particles above -70, or more than 70 pixels past either side,
    * are freed. Once spawnTimer passes 80, new particles are tried.
    */
   private static void updateSprites() {
      if (effectSprites != null) {
         for(int i = 0; i < effectSprites.length; ++i) {
            if (effectSprites[i] != null && effectSprites[i].currentAction >= 0) {
               if (effectSprites[i].isFinished()) {
                  placeSprite(effectSprites[i]);
               } else {
                  effectSprites[i].update(GameState.frameDelta);
               }
            }
         }
      }

      int activeCount = 0;

      int i;
      int res;
      for(i = 0; i < particles.length; ++i) {
         if (particles[i] != null && particles[i][0] == 1) {
            int x = particles[i][5];
            int y;
            if ((y = particles[i][6]) >= -70 && x >= -70 && x <= GameState.getScreenWidth() + 70) {
               int vx = particles[i][7];
               int vy = particles[i][8];
               particles[i][5] += vx * 20 / 1000;
               particles[i][6] += vy * 20 / 1000;
               ++activeCount;
               res = particles[i][2];
               int animIndex = particles[i][3];
               int frameCount;
               if ((frameCount = GameState.animations[res].getFrameCount(animIndex)) > 1) {
                  particles[i][1] += GameState.frameDelta;
                  int frame = particles[i][4];
                  int duration = GameState.animations[res].getFrameDuration(animIndex, frame % frameCount) * 40;
                  if (particles[i][1] > duration) {
                     particles[i][4] = (frame + 1) % frameCount;
                     particles[i][1] -= duration;
                  }
               }
            } else {
               particles[i][0] = 0;
            }
         }
      }

      if (spawnTimer > 80) {
         i = GameState.random(1, 4);

         while(i-- > 0 && activeCount < 120) {
            boolean ok;
            if (ok = spawnParticle()) {
               ++activeCount;
               // spawnTimer resets only after a successful spawn; when nothing spawns it keeps its
               // value and spawning is tried again on the next call.
               spawnTimer = 0;
            }
         }
      } else {
         spawnTimer += GameState.frameDelta;
      }

   }

   /**
    * Returns false when all 120 slots are alive. One random roll below 45, below 68, or otherwise
    * picks the resource, 145 or 166, and its animation range. Then a direction and a starting side
    * are chosen.
    */
   private static boolean spawnParticle() {
      int slot = -1;

      // the last free slot is used
      for(int i = 0; i < particles.length; ++i) {
         if (particles[i] == null || particles[i][0] == 0) {
            slot = i;
         }
      }

      if (slot >= 0) {
         int[] pt;
         if ((pt = particles[slot]) == null) {
            pt = new int[9];
         }

         int res = 166;
         int anim = GameState.random(0, 3);
         int appearRate;
         if ((appearRate = GameState.random(0, 100)) < 45) {
            res = 145;
            anim = GameState.random(7, 14);
         } else if (appearRate < 68) {
            anim = GameState.random(3, 5);
         }

         int dir = GameState.random(68, 86);
         boolean mirror = GameState.random(0, 100) < 50;
         // Unmirrored particles use the angle reflected to 180 − dir and start the same distance
         // from the right edge instead of the left, so the two groups are mirror images.
         if (!mirror) {
            dir = 180 - dir;
         }

         int spd = 200;
         int vx = spd * GameState.cos(GameState.toAngleIndex(dir)) >> 8;
         int vy = -spd * GameState.sin(GameState.toAngleIndex(dir)) >> 8;
         vy = vy - GameState.random(0, 6);
         int stx = GameState.random(10, GameState.getScreenWidth() >> 3);
         int sty = GameState.getScreenHeight() + 10;
         if (!mirror) {
            stx = GameState.getScreenWidth() - stx;
         }

         pt[0] = 1;
         pt[1] = 0;
         pt[2] = res;
         pt[3] = anim;
         pt[4] = 0;
         pt[5] = stx;
         pt[6] = sty;
         pt[7] = vx;
         pt[8] = vy;
         particles[slot] = pt;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Draws the live effect sprites, then every live particle with its resource, animation, frame
    * and position.
    */
   private static void drawSprites() {
      if (effectSprites != null) {
         for(int i = 0; i < effectSprites.length; ++i) {
            if (effectSprites[i] != null && effectSprites[i].currentAction >= 0) {
               effectSprites[i].draw();
            }
         }
      }

      if (particles != null) {
         for(int i = 0; i < particles.length; ++i) {
            int res;
            if (particles[i] != null && particles[i][0] == 1 && (res = particles[i][2]) >= 0) {
               GameState.animations[res].drawFrame(GameState.graphics, particles[i][3], particles[i][4], particles[i][5], particles[i][6], 0);
            }
         }
      }

   }

   /**
    * Positions fall within the middle half of the width and between an eighth and three quarters
    * of the height.
    */
   private static void placeSprite(GameSprite spr) {
      spr.setAnimation(GameState.random(0, 6), 1);
      spr.setPosition(GameState.random(GameState.getScreenWidth() >> 2, (GameState.getScreenWidth() >> 2) * 3), GameState.random(GameState.getScreenHeight() >> 3, (GameState.getScreenHeight() >> 2) * 3));
   }

   /**
    * Reserves 15 slots; addFloatText grows the list by 15 when no slot is free.
    */
   public static void initFloatList() {
      floatList = new GameUi();
      floatList.allocate(15);
      floatDirty = false;
   }

   public static void releaseFloatList() {
      floatList.release();
      floatList = null;
      floatDirty = false;
   }

   // entry: [0] age, [1] resource, [2] icon, [3] amount, [4] x, [5] y, [6] screen-space flag
   public static void addFloatText(int kind, int delta, int x, int y, boolean isScreen) {
      // A null slot left by an expired entry is reused before the list grows.
      int free = floatList.indexOfNull();
      int[] element = new int[7];
      element[0] = 0;
      element[2] = 0;
      element[1] = 11;
      // The kind picks the resource and icon; unknown kinds keep resource 11 with icon 0.
      switch (kind) {
         case 1:
            element[1] = 11;
            element[2] = 38;
            break;
         case 2:
            element[1] = 11;
            element[2] = 32;
            break;
         case 3:
            element[1] = 11;
            element[2] = 10;
            break;
         case 4:
            element[1] = 168;
            element[2] = 29;
            break;
         case 5:
            element[1] = 11;
            element[2] = 27;
            break;
         default:
            break;
      }

      element[3] = delta;
      element[4] = x;
      element[5] = y;
      element[6] = isScreen ? 1 : 0;
      if (free >= 0) {
         floatList.setAt(element, free);
      } else {
         floatList.add(element, 15);
      }

      floatDirty = true;
   }

   /**
    * Ages every entry by one and nulls those that reach 30. floatDirty ends false once no entries
    * remain, which stops later updates and draws until a new entry is added.
    */
   public static void updateFloats() {
      if (floatDirty && floatList != null) {
         int total = floatList.itemCount;
         floatDirty = false;

         for(int i = 0; i < total; ++i) {
            int[] o = (int[])floatList.get(i);
            if (o != null) {
               floatDirty = true;
               advanceFloat(o);
               if (o[0] >= 30) {
                  floatList.setAt((Object)null, i);
               }
            }
         }

      }
   }

   /**
    * The y coordinate drops only on odd ages, so an entry rises 15 pixels over its 30 updates.
    */
   private static void advanceFloat(int[] fe) {
      if (fe != null) {
         if (fe[0] < 30) {
            ++fe[0];
            if (fe[0] % 2 != 0) {
               --fe[5];
            }

         }
      }
   }

   /**
    * With screenPhase true it draws entries marked as screen-space; with false it draws map
    * entries, which drawFloatText shifts by the camera.
    */
   public static void drawFloats(boolean screenPhase) {
      if (floatDirty && floatList != null) {
         int total = floatList.itemCount;

         for(int i = 0; i < total; ++i) {
            int[] fe = (int[])floatList.get(i);
            if (fe != null) {
               if (screenPhase && fe[6] == 1) {
                  drawFloatText(fe);
               } else if (!screenPhase && fe[6] != 1) {
                  drawFloatText(fe);
               }
            }
         }

      }
   }

   /**
    * Icon and number are drawn at the same point. Positive amounts get a "+" in front; zero and
    * negative amounts are drawn as formatted.
    */
   private static void drawFloatText(int[] fe) {
      if (fe != null) {
         if (fe[0] < 30) {
            int x = fe[4];
            int y = fe[5];
            if (fe[6] != 1) {
               x -= GameState.cameraX;
               y -= GameState.cameraY;
            }

            Gfx.setElementParam(36, 0, 5, fe[1]);
            Gfx.setElementParam(36, 0, 7, fe[2]);
            Gfx.drawElement(GameState.graphics, 36, 0, false, x, y);
            String v = GameScreenController.formatNumber(fe[3]);
            if (fe[3] > 0) {
               v = GameScreenController.concat("+", v);
            }

            GameState.drawText(GameState.graphics, v, 36, 1, x, y);
         }
      }
   }

   /**
    * Centres layout 37's element 8 on the screen, and element 9 on that centre using half its
    * width.
    */
   public static void layoutSprites() {
      Gfx.setElementParam(37, 6, 14, 0);
      Gfx.setElementParam(37, 7, 13, 0);
      int sx = GameState.getScreenWidth() >> 1;
      Gfx.setElementParam(37, 8, 2, sx);
      Gfx.setElementParam(37, 8, 7, 0);
      Gfx.setElementParam(37, 8, 9, 1);
      Gfx.setElementParam(37, 9, 2, sx - (DrawUtil.getElementWidth(37, 9) >> 1));
   }

   /**
    * Stores the item shown on the info screen.
    */
   public static void setFocusItem(VillageObject t) {
      focusId = t.getTemplateId();
      focusItem = t;
      focusOffsets = new int[8];

      int i;
      for(i = 8; i <= 15; ++i) {
         focusOffsets[i - 8] = focusItem.data[i];
      }

      // applyAction(0) overwrites data[8..15] with the offsets for action 0.
      focusItem.applyAction(0);

      // keep the offsets of the new action and restore the item's own ones
      for(i = 8; i <= 15; ++i) {
         int tmp = focusOffsets[i - 8];
         focusOffsets[i - 8] = focusItem.data[i];
         focusItem.data[i] = tmp;
      }

   }

   public static void clearFocus() {
      focusId = -1;
      focusItem = null;
      focusOffsets = null;
   }


   /**
    * Button 8 closes the info screen with sound 72; any other confirmed button plays 83. autoTest
    * closes it at once.
    */
   public static void handleFocusClick() {
      menuChoice = GameState.hitButton(37, 0, 9, 0, 0);
      if (GameState.autoTest) {
         GameLoop.setState(0);
         StageScreen.playSound(72);
      }

      if (menuChoice != -1 && (GameState.isConfirmPressed() || GameState.autoTest)) {
         int m = 83;
         switch (menuChoice) {
            case 8:
               m = 72;
               GameLoop.setState(0);
               break;
            default:
               break;
         }

         StageScreen.playSound(m);
      }

      if (GameState.closeRequested) {
         GameLoop.setState(0);
      }

   }


   /**
    * Element 3 names the animal. Element 4 fills "{%0}" with getSlotX() × column 10 / 100 and
    * "{%1}" with column 9 × 6000 ms shown as a time. Element 5 draws the item itself.
    */
   public static void drawFocus() {
      int id = Tutorial.getAnimalRow(focusId);

      for(int i = 0; i < 10; ++i) {
         short[] def;
         short type;
         if ((type = (def = GameState.layouts[37][i])[0]) == 3) {
            String str = null;
            switch (i) {
               case 3:
                  str = Gfx.replaceToken(Gfx.getElementText(37, i), "{%0}", GameState.getText(GameState.animalTable[id][15]));
                  break;
               case 4:
                  long duration = GameState.animalTable[id][9];
                  str = Gfx.replaceToken(Gfx.getElementText(37, i), "{%0}", GameScreenController.formatNumber(focusItem.getSlotX() * GameState.animalTable[id][10] / 100));
                  str = Gfx.replaceToken(str, "{%1}", GameScreenController.formatTime(duration * 6000L));
                  break;
               default:
                  break;
            }

            GameState.drawText(GameState.graphics, str, 37, i, 0, 0);
         } else if (type == 2) {
            int focus = 0;
            if (i == 5) {
               drawFocusItem();
            } else {
               Gfx.drawElement(GameState.graphics, 37, i, false, 0, 0);
            }
         } else if (type == 1) {
            boolean focus = menuChoice == i;
            DrawUtil.drawButton(GameState.graphics, 37, i, focus, false, 0, 0);
         }
      }

   }

   /**
    * Draws frame 0 of the body, then up to four parts at the focus offsets, each with the item's
    * palette for the moment it is drawn. Parts 0 and 1 use animation 2 and parts 2 and 3 use
    * animation 0.
    */
   private static void drawFocusItem() {
      if (focusItem == null) {
         return;
      }

      short ax = Gfx.getElementParam(37, 5, 2);
      int ay = Gfx.getElementParam(37, 5, 3);
      int tmid;
      // Row 35 is moved down 38 pixels. Other items move down 25 pixels when frame 0 of animation
      // 2 is taller than 85 pixels.
      if ((tmid = Tutorial.getAnimalRow(focusItem.getTemplateId())) == 35) {
         ay += 38;
      } else {
         focusItem.parts[0].anim.getFrameRect(GameState.tempRect, 2, 0, 0, 0, 0);
         int h;
         if ((h = GameState.tempRect[3] - GameState.tempRect[1]) > 85) {
            ay += 25;
         }
      }

      focusItem.getAnim().drawFrame(GameState.graphics, 0, 0, ax, ay, 0);
      int offset = focusItem.paletteIndex;

      for(int i = 0; i < 4; ++i) {
         GameSprite decor;
         if ((decor = focusItem.parts[0 + i]) != null) {
            int p = decor.anim.palette;
            decor.anim.setPalette(offset);
            decor.anim.drawFrame(GameState.graphics, i < 2 ? 2 : 0, 0, ax + focusOffsets[i * 2], ay + focusOffsets[1 + i * 2], 0);
            decor.anim.setPalette(p);
         }
      }

   }

   private static void clearFlags() {
      GameState.socialFlags = 0;
   }


   /**
    * Shows a message without arguments and plays sound 57.
    */
   public static void showMessage(int type, int textId) {
      showMessageInternal(type, textId, (int[])null, true);
   }

   /**
    * Passes text id -1, so only message types that read their ids from args show anything useful.
    */
   public static void showMessageArgsDefault(int type, int[] args) {
      showMessageArgs(type, -1, args);
   }


   public static void showMessageArgs(int type, int textId, int[] args) {
      showMessageInternal(type, textId, args, true);
   }

   private static void showMessageInternal(int type, int textId, int[] args, boolean playSfx) {
      setMessage(type, textId, args, -1, -1, playSfx);
   }

   /**
    * The text fills "{%0}" when the message is drawn; clearMessage resets it.
    */
   private static void showMessageText(int type, int textId, String text) {
      messageText = text;
      showMessageInternal(type, textId, (int[])null, true);
   }

   /**
    * Replaces the current message; leaving type 5 clears socialFlags. Types 0, 1, 2, 5, 8, 9 and
    * 12 store textId, and type 6 only blocks dialogs. Type 10 takes its param, text id and extra
    * id from args[0..2], so args needs at least three values. Other types keep the previous
    * messageId.
    */
   public static void setMessage(int type, int textId, int[] args, int extra1, int extra2, boolean playSfx) {
      if (playSfx) {
         StageScreen.playSound(57);
      }

      if (type != 5 && previousType == 5) {
         clearFlags();
      }

      messageType = type;
      previousType = type;
      messageArgs = args;
      messageIdA = extra1;
      messageIdB = extra2;
      messageActive = true;
      messageHandled = false;
      dialogChoice = -1;
      switch (type) {
         case 0:
         case 1:
         case 2:
         case 5:
         case 8:
         case 9:
         case 12:
            messageId = textId;
            return;
         case 6:
            GameState.dialogAllowed = false;
            return;
         case 10:
            messageParam = args[0];
            messageId = args[1];
            messageIdA = args[2];
            break;
         default:
            break;
      }

   }

   /**
    * messageParam is set after setMessage, which fills it only for type 10.
    */
   public static void setMessageWithSubtype(int type, int textId, int subtype, int extra1, int extra2) {
      setMessage(type, textId, (int[])null, extra1, extra2, true);
      messageParam = subtype;
   }

   /**
    * Also resets two parameters of element 15 in layout 56.
    */
   public static void clearMessage() {
      messageType = -1;
      messageActive = false;
      messageHandled = false;
      messageArgs = null;
      messageIdA = -1;
      messageIdB = -1;
      messageText = null;
      dialogChoice = -1;
      messageParam = -1;
      Gfx.resetElementParam(56, 15, 16);
      Gfx.resetElementParam(56, 15, 14);
   }

   public static boolean isMessageActive() {
      return messageActive;
   }

   private static void markMessageHandled() {
      messageHandled = true;
   }

   /**
    * Keeps the type, id, args and handled flag of an active message, then clears it. Extra ids,
    * param and text are not kept.
    */
   public static void saveMessage() {
      if (messageActive) {
         hasSaved = true;
         savedType = messageType;
         savedId = messageId;
         savedArgs = messageArgs;
         savedHandled = messageHandled;
      }

      clearMessage();
   }

   /**
    * Restores only the saved fields, and only when something was saved; the saved copy is cleared
    * either way.
    */
   public static void restoreMessage() {
      if (hasSaved) {
         messageActive = true;
         messageType = savedType;
         messageId = savedId;
         messageArgs = savedArgs;
         messageHandled = savedHandled;
      }

      clearSavedMessage();
   }

   private static void clearSavedMessage() {
      hasSaved = false;
      savedType = 0;
      savedId = 0;
      savedArgs = null;
      savedHandled = false;
   }


   private static void drawBackground() {
      Canvas.setFillMode(0);
      Canvas.setColor(1996488704);
      Canvas.fillRect(Canvas.graphics, 0, 0, Canvas.getWidth(), Canvas.getHeight());
   }

   /**
    * Button dialogs go to handleMessageAction. Type 7 is driven by
    * IapScreenController.updateDialog and is marked handled when that reports done. Other types
    * take no input here.
    */
   public static boolean handleMessageInput() {
      boolean result = false;
      switch (messageType) {
         case 0:
         case 1:
         case 2:
         case 8:
         case 9:
         case 10:
         case 12:
            result = handleMessageAction();
            break;
         case 7:
            boolean done;
            if (done = IapScreenController.updateDialog()) {
               markMessageHandled();
            }
            break;
         default:
            break;
      }

      return result;
   }

   /**
    * Dims the screen, then draws either the button dialog or the type-7 dialog.
    */
   public static void drawMessage() {
      drawBackground();
      switch (messageType) {
         case 0:
         case 1:
         case 2:
         case 5:
         case 8:
         case 9:
         case 10:
         case 12:
            drawMessageText();
            return;
         case 7:
            IapScreenController.paintDialog();
            break;
         default:
            break;
      }

   }

   /**
    * Each message type owns a range of layout-56 elements, for example 23–26 for type 0 and 50–53
    * for type 12. The picked button decides the outcome. On a confirmed press the accept or cancel
    * sound plays, the text id selects follow-up actions, and the message is marked handled unless
    * a follow-up replaced it.
    */
   private static boolean handleMessageAction() {
      boolean result = false;
      int first = 0;
      int last = 5;
      if (messageType == 8) {
         first = 6;
         last = 9;
      } else if (messageType == 2) {
         first = 10;
         last = 15;
         if (messageParam == 3462) {
            last = 16;
         }
      } else if (messageType == 0) {
         first = 23;
         last = 26;
      } else if (messageType == 9) {
         first = 17;
         last = 22;
      } else if (messageType == 10) {
         first = 44;
         last = 49;
      } else if (messageType == 12) {
         first = 50;
         last = 53;
      }

      dialogChoice = DrawUtil.pickButton(56, first, last);
      if (dialogChoice != -1 || GameState.autoTest) {
         result = true;
         if (GameState.isConfirmPressed() || GameState.autoTest) {
            // buttons that confirm the dialog
            boolean accepted = dialogChoice == 11 || dialogChoice == 2 || dialogChoice == 25 || dialogChoice == 8 || dialogChoice == 18 || dialogChoice == 46 || dialogChoice == 52;
            // Under autoTest the picked button is ignored; only types 0, 8 and 12 count as
            // accepted.
            if (GameState.autoTest) {
               accepted = messageType == 0 || messageType == 8 || messageType == 12;
            }

            if (accepted) {
               if (messageId != 3086) {
                  StageScreen.playSound(72);
               }
            } else {
               StageScreen.playSound(65);
            }

            // Cases that open another message set close to false, so the new message is not marked
            // handled straight away.
            boolean close = true;
            switch (messageType) {
               case 0:
               case 8:
               case 12:
                  switch (messageId) {
                     case 3175:
                        if (GameState.soundEnabled || GameState.musicEnabled) {
                           GameState.applySetting(8, true, true);
                        }

                        if (!GameState.settingChanged) {
                           GameState.settingChanged = true;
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
                        IapScreenController.refreshShop();
                        break;
                     case 3412:
                     case 3453:
                     case 3478:
                     case 3481:
                     case 3482:
                     case 3485:
                        if (GameState.skipIapReturn) {
                           GameState.skipIapReturn = false;
                           break;
                        }

                        IapScreenController.openTab(5);
                        break;
                     case 3429:
                        // With redirectGift set, the message is replaced by type 5 with text 31.
                        if (redirectGift) {
                           showMessage(5, 31);
                           close = false;
                           break;
                        }

                        close = true;
                        break;
                     case 4121:
                        if (GameState.entryPoint == 3 && !GameFlow.isUnlocked(8)) {
                           StageScreen.showTip(8, 0);
                        }
                        break;
                     case 16398:
                        GameState.closeRequested = true;
                        break;
                     case 16435:
                        GameFlow.openSocial(2);
                        break;
                     case 16436:
                        if (GameState.menuSource == 7) {
                           GameLoop.setState(0);
                           break;
                        }

                        GameFlow.openSocial(2);
                        break;
                     case 16438:
                        Tutorial.advance();
                        break;
                     default:
                        break;
                  }
                  break;
               case 1:
               case 2:
               case 9:
               case 10:
                  switch (messageId) {
                     case 3086:
                        if (accepted) {
                           StageScreen.playSound(84);
                           GameFlow.startSync();
                        }
                        break;
                     case 3087:
                        if (accepted) {
                           GameState.openShop(false, true);
                        }
                        break;
                     case 3088:
                        if (accepted) {
                           GameState.openShop(true, true);
                        }
                        break;
                     case 3344:
                     case 3410:
                        if (accepted) {
                           GameState.pendingScreen = 8;
                           GameState.pendingTab = 46;
                           GameState.pendingItem = -1;
                           GameLoop.setState(0);
                           GameScreenController.openScreen(GameState.pendingScreen, GameState.pendingTab, GameState.pendingItem);
                        }
                        break;
                     case 3345:
                        if (accepted) {
                           GameFlow.openSocial(1);
                        }
                        break;
                     case 3346:
                        if (accepted) {
                           GameLoop.setState(0);
                           GameScreenController.openScreen(8, 46, -1);
                        }
                        break;
                     case 3358:
                        if (accepted) {
                           if (GameState.editActor != null) {
                              // args: new level, then cost in stat 3, stat 2 or stat 5
                              int level = messageArgs[0];
                              int costA = messageArgs[1];
                              int costB = messageArgs[2];
                              int costC = messageArgs[3];
                              // Only the first positive cost is charged, checked in the order stat
                              // 3, stat 2, stat 5.
                              if (costA > 0) {
                                 addToStat(3, -costA);
                              } else if (costB > 0) {
                                 addToStat(2, -costB);
                              } else if (costC > 0) {
                                 addToStat(5, -costC);
                              }

                              // The override makes getLevel return the new level for this
                              // template's animal row, while setLevel updates this actor.
                              setLevelOverride(GameState.editActor.getTemplateId(), level);
                              GameState.editActor.setLevel(level);
                              GameState.editActor.updateState();
                              GameState.editActor.applyAction(GameState.editActor.mainSprite.currentAction);
                              GameState.editActor.restoreAction(GameState.editActor.mainSprite.currentAction);
                              GameState.editActor.getCenter(GameState.tempPoint);
                              Gfx.spawnEffect(200, GameState.tempPoint[0], GameState.tempPoint[1]);
                              GameState.trackEvent(29, GameState.editActor.objectId);
                              Mission.setFlag(16);
                           }

                           GameLoop.setState(0);
                        }
                        break;
                     case 3360:
                        if (accepted) {
                           Tutorial.advance();
                        }
                        break;
                     case 3364:
                     case 3366:
                     case 3367:
                     case 3413:
                     case 3475:
                     case 3476:
                     case 3477:
                        if (accepted) {
                           IapScreenController.purchase(GameState.iapIndex);
                        }
                        break;
                     case 3368:
                     case 3374:
                        if (accepted) {
                           if (GameState.iapFromPack) {
                              IapScreenController.openPack(2);
                           } else {
                              IapScreenController.startPurchase();
                           }
                        }
                        break;
                     case 3369:
                        if (accepted) {
                           IapScreenController.purchase(GameState.iapIndex);
                        }
                        break;
                     case 3371:
                        if (accepted) {
                           IapScreenController.openTab(10);
                        }
                        break;
                     case 3411:
                        if (accepted) {
                           Canvas.resetView();
                           IapScreenController.openTab(0);
                           if (GameState.iapPurchased || GameState.iapPending > 0) {
                              IapScreenController.refreshShop();
                           }
                        }
                        break;
                     case 3447:
                        if (accepted) {
                           // collectSocialGifts shows a result message and returns false, so that
                           // message is not marked handled.
                           close = collectSocialGifts();
                        }
                        break;
                     case 15381:
                        if (accepted) {
                           showMessage(3, 0);
                           close = false;
                        }
                        break;
                     case 16425:
                        if (accepted) {
                           dismissAll();
                           close = false;
                        }
                        break;
                     case 17452:
                        if (accepted) {
                           Tutorial.setEnabled(true);
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               default:
                  break;
            }

            if (close) {
               result = true;
               markMessageHandled();
            }
         }
      }

      return result;
   }

   /**
    * Uses the same element ranges as handleMessageAction, plus 23–27 for type 5, where elements 25
    * and 26 are skipped. Main text elements show messageId with placeholders filled per id, then
    * messageText if set. Other elements show messageIdA, messageIdB or messageParam when that
    * value is not -1.
    */
   private static void drawMessageText() {
      int first = 0;
      int last = 5;
      if (messageType == 8) {
         first = 6;
         last = 9;
      } else if (messageType == 2) {
         first = 10;
         last = 15;
         if (messageParam == 3462) {
            last = 16;
         }
      } else if (messageType == 0) {
         first = 23;
         last = 26;
      } else if (messageType == 5) {
         first = 23;
         last = 27;
      } else if (messageType == 9) {
         first = 17;
         last = 22;
      } else if (messageType == 10) {
         first = 44;
         last = 49;
      } else if (messageType == 12) {
         first = 50;
         last = 53;
      }

      for(int i = first; i <= last; ++i) {
         if (messageType != 5 || i != 25 && i != 26) {
            short[] def;
            short type;
            if ((type = (def = GameState.layouts[56][i])[0]) == 3) {
               String str = null;
               switch (i) {
                  case 1:
                  case 7:
                  case 15:
                  case 22:
                  case 24:
                  case 45:
                  case 51:
                     str = GameState.getText(messageId);
                     switch (messageId) {
                        case 3086:
                           str = Gfx.replaceToken(str, "{%0}", GameScreenController.formatNumber(messageArgs[0]));
                           break;
                        case 3087:
                        case 3088:
                        case 3346:
                           str = Gfx.replaceToken(str, "{%0}", GameScreenController.formatNumber(messageArgs[0]));
                           break;
                        case 3364:
                           str = Gfx.replaceToken(str, "{X}", Gfx.formatPrice(GameState.iapPrices[GameState.iapIndex]));
                           break;
                        case 3366:
                        case 3367:
                        case 3413:
                        case 3475:
                        case 3476:
                        case 3477: {
                           str = Gfx.replaceToken(str, "{%0}", Gfx.formatPrice(GameState.iapPrices[GameState.iapIndex]));
                           if (GameState.iapType != 9 && GameState.iapType != 13) {
                              if (GameState.iapType == 12) {
                                 String note = GameState.getText(3473);
                                 str = new StringBuffer().append(str).append(" ").append(note).toString();
                                 break;
                              }

                              if (GameState.iapType == 11) {
                                 String amount = String.valueOf(GameState.iapAmounts[GameState.iapIndex]);
                                 // Type 11 fills "{%1}" with the amount and a currency word chosen
                                 // by iapIsCoin.
                                 String currency = GameState.iapIsCoin ? "Coin" : "Cash";
                                 str = Gfx.replaceToken(str, "{%1}", new StringBuffer().append(amount).append(" ").append(currency).toString());
                              }
                              break;
                           }

                           String note = GameState.getText(3370);
                           str = new StringBuffer().append(str).append(" ").append(note).toString();
                           break;
                        }
                        case 3369:
                           str = Gfx.replaceToken(str, "{%0}", Gfx.formatPrice(GameState.iapPrices[GameState.iapIndex]));
                           break;
                        case 3420:
                        case 3421:
                           str = GameState.iapMessage;
                           break;
                        case 3450:
                        case 3451:
                           str = Gfx.replaceToken(str, "{%0}", Gfx.replaceToken(GameState.getText(messageArgs[0]), "{%0}", GameScreenController.formatNumber(messageArgs[1])));
                           break;
                        default:
                           break;
                     }

                     if (messageText != null) {
                        str = Gfx.replaceToken(str, "{%0}", messageText);
                     }
                     break;
                  case 3:
                  case 9:
                  case 12:
                  case 19:
                  case 26:
                  case 47:
                  case 53:
                     if (messageIdA != -1) {
                        str = GameState.getText(messageIdA);
                     }
                     break;
                  case 5:
                  case 14:
                  case 21:
                     if (messageIdB != -1) {
                        str = GameState.getText(messageIdB);
                     }
                     break;
                  case 16:
                     if (messageParam != -1) {
                        str = GameState.getText(messageParam);
                     }
                     break;
                  case 48:
                     if (messageParam != -1) {
                        str = GameState.getText(messageParam);
                     }
                     break;
                  default:
                     break;
               }

               GameState.drawLabel(GameState.graphics, str, 56, i);
            } else if (type == 2) {
               Gfx.drawElement(GameState.graphics, 56, i, false, 0, 0);
            } else if (type == 1) {
               GameState.drawDialogButton(GameState.graphics, 56, i, dialogChoice == i, false);
            }
         }
      }

      // At tutorial step 9 with flag 3, the pointer targets dialog element 2.
      if (Tutorial.getStep() == 9 && Tutorial.hasFlag(3)) {
         Tutorial.pointAt(56, 2, 2);
      }

   }

   /**
    * Capacity is 8, and the queue grows by 8 when full.
    */
   public static void initEventQueue() {
      eventQueue = new GameUi();
      eventQueue.allocate(8);
      eventDelay = 0;
   }

   public static void addEvent(int[] evt) {
      eventQueue.add(evt, 8);
   }


   /**
    * Starts at most one event per call, and only while no message or event is active and no popup
    * is pending on screen 7. After an event starts, the next two calls only count eventDelay down,
    * so events start at least three calls apart. An empty queue that has grown is cut back to 8
    * slots.
    */
   public static void updateEventQueue() {
      if (messageActive || eventActive) {
         return;
      }

      if (Gfx.isScreenOpen(7) && GameState.pendingPopup != -1) {
         return;
      }

      if (eventDelay <= 0) {
         int size;
         if ((size = eventQueue.itemCount) <= 0) {
            if (eventQueue.capacity() > 8) {
               eventQueue.allocate(8);
            }

            return;
         }

         int[] evt;
         if ((evt = (int[])eventQueue.get(0)) != null) {
            startEvent(evt[0], evt);
         }

         // The head is removed even when it is null, so a null entry is skipped.
         eventQueue.removeAt(0);
         eventDelay = 2;
      } else {
         --eventDelay;
      }

   }

   /**
    * Kind 0 opens the level-up screen for the level in evt[1] and stays active. Kind 1 selects
    * object evt[1], switches to state 12 and ends at once, so the queue can move on.
    */
   private static void startEvent(int type, int[] evt) {
      eventKind = type;
      eventData = evt;
      eventStarted = false;
      eventActive = true;
      eventWaiting = false;
      switch (type) {
         case 0:
            StageScreen.playSound(78);
            buildEntries(evt[1]);
            eventStarted = true;
            return;
         case 1:
            StageScreen.playSound(81);
            Mission.selectObject(evt[1]);
            GameLoop.setState(12);
            clearEvent();
            break;
         default:
            break;
      }

   }

   private static void markEventWaiting() {
      eventWaiting = true;
   }


   /**
    * Frees the queue to start the next event.
    */
   public static void clearEvent() {
      eventKind = -1;
      eventData = null;
      eventActive = false;
      eventWaiting = false;
   }


   public static void updateMenuEvent() {
      switch (eventKind) {
         case 0:
            handleMenuClick();
            break;
         default:
            break;
      }
   }

   public static void drawMenuEvent() {
      switch (eventKind) {
         case 0:
            drawEntries();
            break;
         default:
            break;
      }
   }

   /**
    * Pushes transform 18 set to index; every call must be paired with endPaint.
    */
   public static void drawIconOffset(int index) {
      Canvas.pushTransform(18);
      Canvas.setTransform(18, 1, index);
   }

   public static void endPaint() {
      Canvas.popTransform(18);
   }


   /**
    * Reads rect as left, top, right, bottom, so it must hold four values.
    */
   public static int calcItemScale(int desiredW, int desiredH, int[] rect) {
      if (rect == null || rect.length < 4) {
         GameState.log("Error itemRect in Pfx_CalcGfxItemScale( int DesW, int DesH, int[] itemRect ) ");
      }

      int w = rect[2] - rect[0];
      int h = rect[3] - rect[1];
      return calcScale(desiredW, desiredH, w, h);
   }

   /**
    * Returns a percentage that shrinks the source to fit but never enlarges it. 108 × 72 into 54 ×
    * 54 gives the smaller of 50 and 75, i.e. 50, while 40 × 40 gives 100. Non-positive source
    * sizes give 100, and the result is at least 1.
    */
   public static int calcScale(int desiredW, int desiredH, int srcW, int srcH) {
      int scale;
      int len;
      if (srcW <= 0 || srcH <= 0) {
         return 100;
      } else {
         scale = 100;
         if (srcW > desiredW) {
            scale = desiredW * 100 / srcW;
         }

         if (srcH > desiredH && (len = desiredH * 100 / srcH) < scale) {
            scale = len;
         }

         if (scale <= 0) {
            scale = 1;
         }

         return scale;
      }
   }


   /**
    * Measures the element into scratchRect with computeElementRect, then draws it scaled to fit.
    */
   public static void drawScaled(int desiredW, int desiredH, int screen, int element, int x, int y, boolean record) {
      int[] rect = scratchRect;
      GameState.computeElementRect(rect, screen, element, 0, 0);
      int scale = calcItemScale(desiredW, desiredH, rect);
      drawSized(scale, screen, element, x, y, record);
   }

   public static void drawAt(int scale, int screen, int element, boolean record) {
      drawSized(scale, screen, element, 0, 0, record);
   }

   /**
    * At any scale other than 100, the draw is wrapped in a push and pop of transform 18. With
    * record set, the animation named by the element's parameter 5 is loaded first if needed.
    */
   public static void drawSized(int scale, int screen, int element, int x, int y, boolean record) {
      if (scale != 100) {
         int idx = 18;
         Canvas.pushTransform(idx);
         Canvas.setTransform(idx, 1, scale);
      }

      if (record) {
         addItemRectAt(screen, element);
      }

      Gfx.drawElement(GameState.graphics, screen, element, false, x, y);
      if (scale != 100) {
         int idx = 18;
         Canvas.popTransform(idx);
      }

   }

   private static void addItemRectAt(int screen, int element) {
      ensureSpriteLoaded(Gfx.getElementParam(screen, element, 5));
   }

   /**
    * Skips negative indices and empty animation entries.
    */
   private static void ensureSpriteLoaded(int start) {
      if (start >= 0) {
         if (GameState.animations[start] != null) {
            if (!GameState.animations[start].isLoaded()) {
               GameState.animations[start].load();
            }

         }
      }
   }

   /**
    * Starts animation 109 at the current plot's anchor, converted through toScreen. iconPending
    * makes updateBuy play its sound only once.
    */
   private static void startBuyAnimation() {
      buyPhase = 1;
      floatingIcon = new GameSprite(GameState.animations[109], 0, 0);
      floatingIcon.setAnimation(0, 1);
      int tile = GameScreenController.getPlotTile(GameState.currentPlot);
      int frame = GameScreenController.getPlotFrame(GameState.currentPlot);
      int ax = GameLoop.getAnchorX(tile, frame);
      int ay = GameLoop.getAnchorY(tile, frame);
      GameState.toScreen(ax, ay);
      floatingIcon.x = GameState.screenX;
      floatingIcon.y = GameState.screenY;
      iconPending = true;
   }


   /**
    * x and y keep map-screen coordinates. The sprite is moved by the camera and a (22, -16) offset
    * only while drawing, then put back.
    */
   public static void drawFloatingIcon() {
      if (floatingIcon != null) {
         int ax = floatingIcon.x;
         int ay = floatingIcon.y;
         int sx = ax - GameState.cameraX;
         int sy = ay - GameState.cameraY;
         floatingIcon.setPosition(sx + 22, sy - 16);
         floatingIcon.draw();
         floatingIcon.setPosition(ax, ay);
      }

   }

   /**
    * The buyTable row is the number of unlocked plots minus 2, but at least 0; with 5 unlocked
    * plots, row 3 is used.
    */
   public static void initBuyList() {
      buyPhase = 0;
      buyChoice = -1;
      int total = 0;

      for(int i = 0; i < GameState.plotLocked.length; ++i) {
         if (!GameState.plotLocked[i]) {
            ++total;
         }
      }

      buyIndex = total - 2;
      if (buyIndex < 0) {
         buyIndex = 0;
      }

   }

   /**
    * Button 2 cancels and returns to state 0, button 5 pays with stat 2, and button 11 pays with
    * stat 3. Under autoTest it cancels.
    */
   public static boolean handleBuyClick() {
      buyChoice = GameState.hitButton(39, 0, 15, 0, 0);
      if (GameState.autoTest) {
         buyChoice = 2;
      }

      boolean result = buyChoice != -1;
      if ((GameState.isConfirmPressed() || GameState.autoTest) && buyChoice != -1) {
         switch (buyChoice) {
            case 2:
               StageScreen.playSound(65);
               GameScreenController.cancelBuy();
               GameLoop.setState(0);
               break;
            case 5:
               buyItem(2);
               break;
            case 11:
               buyItem(1);
               break;
            default:
               break;
         }
      }

      return result;
   }


   /**
    * A price of 0 or less is free. Slot 1 charges stat 3 and slot 2 charges stat 2. When the
    * balance is short, requireStat offers the shop or a message and sound 74 plays. On success the
    * plot's lock flag is cleared and the animation starts.
    */
   private static void buyItem(int slot) {
      int cost = 0;
      boolean ok = false;
      int sound = 83;
      if ((cost = buyTable[buyIndex][slot]) <= 0) {
         ok = true;
      } else if (slot == 1) {
         if (!(ok = addToStat(3, -cost))) {
            requireStat(2, 3, cost);
         } else {
            sound = 67;
         }
      } else if (slot == 2) {
         if (!(ok = addToStat(2, -cost))) {
            requireStat(2, 2, cost);
         } else {
            sound = 67;
         }
      }

      if (ok) {
         GameState.plotLocked[GameState.currentPlot] = false;
         startBuyAnimation();
      } else {
         sound = 74;
      }

      if (sound >= 0) {
         StageScreen.playSound(sound);
      }

   }


   /**
    * Text elements 7 and 13 show the stat-2 and stat-3 prices and stay empty when the item is
    * free.
    */
   private static void drawBuyEntries() {
      for(int i = 0; i < 16; ++i) {
         short[] def;
         short type;
         if ((type = (def = GameState.layouts[39][i])[0]) == 3) {
            String str = null;
            if (i == 7) {
               int cost;
               if ((cost = buyTable[buyIndex][2]) > 0) {
                  str = GameScreenController.formatNumber(cost);
               }
            } else if (i == 13) {
               int cost;
               if ((cost = buyTable[buyIndex][1]) > 0) {
                  str = GameScreenController.formatNumber(cost);
               }
            }

            GameState.drawText(GameState.graphics, str, 39, i, 0, 0);
         } else if (type == 2) {
            int focus = 0;
            Gfx.drawElement(GameState.graphics, 39, i, false, 0, 0);
         } else if (type == 1) {
            boolean focus = buyChoice == i;
            DrawUtil.drawButton(GameState.graphics, 39, i, focus, false, 0, 0);
         }
      }

   }

   /**
    * Runs when the animation ends. It unlocks the plot, recomputes every building and field
    * counter, marks the map dirty, returns to state 0 and tracks column 0 of the row. currentPlot
    * is reset last because unlockPlot still reads it.
    */
   private static void finishBuy() {
      GameScreenController.unlockPlot(GameState.currentPlot);
      refreshBoundItems();
      GameState.mapDirty = true;
      GameLoop.setState(0);
      GameState.trackEvent(2, buyTable[buyIndex][0]);
      GameState.currentPlot = -1;
   }

   /**
    * Phase 0 handles the buttons. Phase 1 runs the game loop and the icon, plays sound 51 when the
    * icon reaches frame 5, and finishes the purchase once the icon's animation ends.
    */
   public static void updateBuy() {
      if (buyPhase == 0) {
         handleBuyClick();
      } else if (buyPhase == 1) {
         GameLoop.update();
         if (floatingIcon != null) {
            floatingIcon.update(GameState.frameDelta);
            if (iconPending && floatingIcon.getFrame() >= 5) {
               StageScreen.playSound(51);
               iconPending = false;
            }

            if (floatingIcon.isFinished()) {
               floatingIcon = null;
               finishBuy();
            }
         }
      }

   }

   public static void drawBuy() {
      if (buyPhase == 0) {
         drawBuyEntries();
      } else if (buyPhase == 1) {
         GameLoop.paint();
      }

   }

   /**
    * Draws module 30 of animation 14 over a plot only when the index is in range and that plot is
    * locked.
    */
   public static void drawBuyItem(int index) {
      if (index >= 0 && index < GameState.plotLocked.length && GameState.plotLocked[index]) {
         int tile = GameScreenController.getPlotTile(index);
         int frame = GameScreenController.getPlotFrame(index);
         GameState.toScreen(GameLoop.getAnchorX(tile, frame), GameLoop.getAnchorY(tile, frame));
         int rx = GameState.screenX - GameState.cameraX;
         int ry = GameState.screenY - GameState.cameraY;
         GameState.animations[14].drawModule(GameState.graphics, 30, rx + 0, ry - 0, 0);
      }

   }

   /**
    * Sums the frame durations of animation pal in resource resID.
    */
   public static int getTotalWidth(int resID, int pal) {
      int totalW = 0;
      int n = GameState.animations[resID].getFrameCount(pal);

      for(int i = 0; i < n; ++i) {
         totalW += GameState.animations[resID].getFrameDuration(pal, i);
      }

      return totalW;
   }


   /**
    * Walks frames from the last one backward, subtracting each duration until the width is used
    * up. Durations 3, 4, 5 with width 7 give 7 − 5 = 2, then 2 − 4 < 0, so index 1. A width beyond
    * the total returns n − 1.
    */
   public static int findIndexByWidth(int width, int resID, int pal) {
      int n = GameState.animations[resID].getFrameCount(pal);

      for(int i = n - 1; i >= 0; --i) {
         width -= GameState.animations[resID].getFrameDuration(pal, i);
         if (width <= 0) {
            return i;
         }
      }

      return n - 1;
   }

   /**
    * Each giftTimers row holds four due times, where 0 means none. Due entries are cleared and
    * counted. Column 3 also adds a visitor when the object of decor row 22 exists, and is dropped
    * uncounted when it does not. Any counted entry sets mission flag 16.
    */
   public static void updateGiftTimers() {
      long srvTime = IapScreenController.getServerTime();
      int fired = 0;

      for(int i = 0; GameState.giftTimers != null && i < GameState.giftTimers.length; ++i) {
         for(int j = 0; j < 4; ++j) {
            if (GameState.giftTimers[i][j] != 0L && srvTime >= GameState.giftTimers[i][j]) {
               if (j == 3) {
                  VillageObject item = VillageObject.at(GameState.decorTable[22][0], 2);
                  if (item == null) {
                     GameState.giftTimers[i][j] = 0L;
                     continue;
                  }

                  ++GameState.visitorCount;
                  GameState.visitorShown = GameState.visitorCount;
                  if (GameLoop.isRunning()) {
                     GameState.visitorSaved = GameState.visitorShown;
                  }
               }

               ++fired;
               GameState.giftTimers[i][j] = 0L;
            }
         }
      }

      if (fired > 0) {
         Mission.setFlag(16);
      }

   }

   /**
    * Handles each neighbour whose column-1 time is at least 24 hours (86400000 ms) old. It stores
    * the current time, schedules that neighbour's gift timer Canvas.random(2, 19) hours ahead, and
    * saves the string back. Shows message 3194 when anything changed, 16433 otherwise.
    */
   private static boolean collectSocialGifts() {
      GameState.log("===========  Social_Gift_All  ==============");
      boolean modified = false;

      for(int i = 0; GameFlow.isConnected() && i < GameState.neighborTimers.length; ++i) {
         long[] data = parseLongs(GameState.neighborTimers[i]);
         if (IapScreenController.getServerTime() - data[1] >= 86400000L) {
            data[1] = IapScreenController.getServerTime();
            int delta = Canvas.random(2, 19);
            GameState.giftTimers[i][1] = data[1] + delta * 60 * 60 * 1000;
            saveNeighborData(data, i + GameState.neighborBase, false);
            modified = true;
         }
      }

      if (modified) {
         GameState.log("===========  fake npc  ==============");
         Mission.setFlag(16);
         showMessage(0, 3194);
      } else {
         showMessage(0, 16433);
      }

      return false;
   }


   /**
    * Works only for neighbour kinds above 4, which map to row kind − 5 of neighborTimers and
    * giftTimers; it reads the timer string when data is null. Once 24 hours have passed, it
    * refreshes column 1, schedules a gift 2–19 hours ahead, saves, and shows message 3159 with the
    * neighbour's name.
    */
   public static long[] getNeighborData(int npc, long[] data) {
      int npcIndex = GameState.getNeighborKind(npc);
      if ((npcIndex == 1 || npcIndex == 3) && isDisabled()) {
         return data;
      } else {
         if (data == null && npcIndex > 4) {
            data = parseLongs(GameState.neighborTimers[npcIndex - 4 - 1]);
         }

         long last = data[1];
         if (IapScreenController.getServerTime() - last >= 86400000L && npcIndex > 4) {
            data[1] = IapScreenController.getServerTime();
            long now = data[1];
            int delta = Canvas.random(2, 19);
            GameState.giftTimers[npcIndex - 4 - 1][1] = now + delta * 60 * 60 * 1000;
            saveNeighborData(data, npc, true);
            showMessageText(0, 3159, GameState.getText(3285 + npcIndex - 4 - 1));
         }

         return data;
      }
   }

   /**
    * True only for neighbour kinds above 4 whose given column is at least 24 hours old.
    */
   private static boolean isNeighborReady(int npc, int field) {
      boolean result = false;
      int npcIndex = GameState.getNeighborKind(npc);
      if (npcIndex > 4) {
         long[] data = parseLongs(GameState.neighborTimers[npcIndex - 4 - 1]);
         long lastTime = data[field];
         if (IapScreenController.getServerTime() - lastTime >= 86400000L) {
            result = true;
         }
      }

      return result;
   }

   public static boolean canClaim(int npc) {
      return isNeighborReady(npc, 1);
   }

   /**
    * Clears social flags and the gift count, setting mission flag 16 when the count was not 0.
    * Then sets bit 4096 when messages remain.
    */
   private static void dismissAll() {
      GameState.socialFlags = 0;
      if (GameState.giftCount != 0) {
         GameState.giftCount = 0;
         Mission.setFlag(16);
      }

      if (GameState.messageCount != 0) {
         GameState.log("=======  Social_Dismiss_All add msg ============= ");
         GameState.socialFlags |= 4096;
      }

   }

   /**
    * Writes the first four values as "a,b,c,d,", each followed by a comma, which is the format
    * parseLongs reads. Kind 4 goes to playerTimer, kinds above 4 to neighborTimers, and kind 1 to
    * the friend list under the player id. flag sets mission flag 16 for the first two.
    */
   public static void saveNeighborData(long[] data, int npc, boolean flag) {
      String value = "";
      String key = GameState.playerId;
      new StringBuffer().append(key).append("neighbor_timer").toString();

      for(int i = 0; i <= 3; ++i) {
         value = new StringBuffer().append(value).append(data[i]).append(",").toString();
      }

      int npcIndex = GameState.getNeighborKind(npc);
      if (npcIndex == 4) {
         GameState.playerTimer = value;
         if (flag) {
            Mission.setFlag(16);
         }
      } else if (npcIndex > 4) {
         GameState.neighborTimers[npcIndex - 4 - 1] = value;
         if (flag) {
            Mission.setFlag(16);
         }
      } else if (npcIndex == 1) {
         saveFriendTimer(key, value, flag);
         GameState.log(new StringBuffer().append("==========    Seshat_PutData going to save    =============").append(value).toString());
      }

   }

   /**
    * Reads four longs, each ended by a comma: "1,2,3,4," gives {1, 2, 3, 4}. A null string gives
    * four zeros.
    */
   public static long[] parseLongs(String src) {
      long[] data = new long[4];
      int end = -1;

      for(int i = 0; src != null && i <= 3; ++i) {
         int start = end + 1;
         end = src.indexOf(",", start);
         data[i] = Long.parseLong(src.substring(start, end));
      }

      return data;
   }

   /**
    * friendTimers alternates id and value. Returns the index of the value that follows a matching
    * id, or -1.
    */
   public static int findFriendIndex(String localID) {
      if (localID != null) {
         if (GameState.friendTimers != null) {
            if (GameState.friendTimers.length > 1) {
               for(int i = 0; i < GameState.friendTimers.length; i += 2) {
                  if (GameState.friendTimers[i] != null && GameState.friendTimers[i].equals(localID)) {
                     return i + 1;
                  }
               }
            }
         }
      }

      return -1;
   }

   /**
    * Updates the matching friend's value, or puts a new id/value pair at the front. With bIsSave,
    * the whole list is joined as "id|value|" pairs and logged.
    */
   private static void saveFriendTimer(String localID, String value, boolean bIsSave) {
      GameState.log("==========    Social_Save_Friends_Timer    =============");
      int index;
      if ((index = findFriendIndex(localID)) != -1) {
         GameState.log(new StringBuffer().append("==========    Found index    =============").append(index).toString());
         GameState.friendTimers[index] = value;
      } else {
         GameState.log("==========    not find index    =============");
         int newLen = 0;
         String[] tmp = null;
         if (GameState.friendTimers == null) {
            newLen = 2;
         } else {
            newLen = GameState.friendTimers.length + 2;
         }

         tmp = new String[newLen];
         tmp[0] = localID;
         tmp[1] = value;
         if (GameState.friendTimers != null) {
            System.arraycopy(GameState.friendTimers, 0, tmp, 2, GameState.friendTimers.length);
         }

         GameState.friendTimers = tmp;
      }

      if (bIsSave) {
         String s = "";

         for(int i = 0; i < GameState.friendTimers.length; i += 2) {
            s = new StringBuffer().append(s).append(GameState.friendTimers[i]).toString();
            s = new StringBuffer().append(s).append("|").toString();
            s = new StringBuffer().append(s).append(GameState.friendTimers[i + 1]).toString();
            s = new StringBuffer().append(s).append("|").toString();
         }

         GameState.log(new StringBuffer().append("==========    Seshat_PutData going to save    =============").append(s).toString());
      }

   }

   public static int zeroValue() {
      return 0;
   }

   public static int minusOne() {
      return -1;
   }

   public static boolean isDisabled() {
      return false;
   }

   /**
    * Rejects blocks that Mission does not accept. Otherwise it skips 12 bytes, reads usage counts
    * and level overrides, skips 4 bytes, then reads slot states and slot times. This order and the
    * array sizes fix the block's layout.
    */
   public static boolean loadState(byte[] block) {
      boolean valid;
      if (!(valid = Mission.isValidRecord(block))) {
         return false;
      } else {
         int pos = 0;
         pos += 12;
         pos = Mission.readInts(usageCounts, 1, block, pos);
         pos = Mission.readInts(levelOverrides, 1, block, pos);
         pos += 4;
         pos = Mission.readIntTable(slotState, 2, block, pos);
         Mission.readLongs(slotTime, 1, block, pos);
         return true;
      }
   }

   /**
    * Does nothing when the shown stat already covers value. Otherwise the shortfall is computed
    * (needing 100 with 60 gives 40). For stat 2 or 3 it opens the shop for that amount when
    * available, else shows message 249 or 248. For stat 5 it shows message 3346 with mission as
    * its type.
    */
   public static void requireStat(int mission, int type, int value) {
      if (getStat(type) >= value) {
         return;
      }

      int lack = value - getStat(type);
      int[] args = new int[]{lack};
      if (type == 2) {
         if (GameState.shopAvailable) {
            GameState.openShopForAmount(false, false, lack);
         } else {
            showMessageArgs(0, 249, args);
         }
      } else if (type == 3) {
         if (GameState.shopAvailable) {
            GameState.openShopForAmount(true, false, lack);
         } else {
            showMessageArgs(0, 248, args);
         }
      } else if (type == 5) {
         showMessageArgs(mission, 3346, args);
      }
   }

   public GameUi() {
   }
}
