/*
 * Owned items sit in dataRows as pairs of id and count: addItem, consumeItem and useItem change
 * them, and updateBoardBounds, drawBoard and drawBoardCells lay them out three to a row under a
 * drag-scrolled offset. The 19 collections keep per-column states in slotStates, which
 * updateCellStates raises from the item counts; when one completes, the banner slides in. A new
 * day found by checkDailyReward leads to the streak strip (startNewRound, updateMoveCursor,
 * renderMenu). The guide is the counter stageIndex: processGameState tests each frame whether a
 * stage is over, updateMenuState places its cards and arrow, and advanceStage moves on and closes
 * the open card.
 */
import javax.microedition.media.control.VolumeControl;

/**
 * Static helpers for the item board, the collection map, the login-streak strip, tutorial stages,
 * event dialogs, banners and sound channels; all state they read and write lives in IceAgeCanvas.
 */
public final class GameController3 {

   /**
    * Draws one owned item: index is its row in dataRows, pos its place among the counted items as
    * drawBoard numbers them. The cell origin is x = pos%3*(cellWidth-3) and y = tabScrollY +
    * (pos-gridOffset)/3*(cellHeight-3); with pos 7, gridOffset 3, cellWidth 80 and cellHeight 60
    * that gives x 77 and y tabScrollY+57. Elements 1 to 7 of layout 22 are drawn by the kind in
    * their column 0: 1 frame, 2 sprite, 3 text, 4 icon; other kinds draw nothing.
    */
   private static void drawBoardCells(int index, int pos) {
      int x = pos % 3 * (IceAgeCanvas.cellWidth - 3);
      int y = IceAgeCanvas.tabScrollY + (pos - IceAgeCanvas.gridOffset) / 3 * (IceAgeCanvas.cellHeight - 3);
      int id = IceAgeCanvas.dataRows[index][0];

      for(int i = 1; i <= 7; ++i) {
         short[] actorInfo = IceAgeCanvas.layouts[22][i];
         switch(actorInfo[0]) {
         case 1:
            // Whether the frame looks focused is left to MapController for this element and board
            // position.
            boolean focused = MapController.isActionSelected(22, i, pos);
            LoadManager.drawCell(Platform.graphics, 22, i, focused, false, x, y);
            break;
         case 2:
            // the selected cell skips element 2, the other cells skip element 1
            if (IceAgeCanvas.focusMode == 1 && IceAgeCanvas.gridOffset + IceAgeCanvas.gridCursor == pos ? i == 2 : i == 1) {
               break;
            }

            // actorAlpha is put back to 100 before setCursorTarget, so a value other than 100
            // afterwards comes from that call for this item; only then, and only on an element
            // with a special action, is the sprite drawn inside scale/alpha block 18.
            IceAgeCanvas.actorAlpha = 100;
            MapController.setCursorTarget(22, i, id);
            if (MapController.hasSpecialAction(22, i) && IceAgeCanvas.actorAlpha != 100) {
               Platform.beginScale(18);
               Platform.applyScale(18, 1, IceAgeCanvas.actorAlpha);
            }

            IceAgeCanvas.drawSprite(Platform.graphics, 22, i, false, x, y, IceAgeCanvas.buttonFrame);
            // The same test as before the draw decides whether block 18 is closed again.
            if (MapController.hasSpecialAction(22, i) && IceAgeCanvas.actorAlpha != 100) {
               Platform.endScale(18);
            }
            break;
         case 3:
            // The label comes from buildLabelText case 22: element 3 is the item description,
            // element 5 the "x" count shown only when the count is above 1.
            String text = buildLabelText(22, i, index, -1);
            // Field 8 of text elements 3 and 5 is set to 2 on the selected cell and to 0 on every
            // other; the layout entry is shared by all cells, so it must be written before each
            // cell's text.
            if (i == 3 || i == 5) {
               if (pos == IceAgeCanvas.gridCursor + IceAgeCanvas.gridOffset && IceAgeCanvas.focusMode == 1) {
                  GameController.setTileValue(22, i, 8, 2);
               } else {
                  GameController.setTileValue(22, i, 8, 0);
               }
            }

            // hoverCell holds the cell's place on the page (or -2 when the board has no focus)
            // only while element 3 is drawn, and goes back to -1 right after the draw so later
            // texts don't see it.
            if (i == 3) {
               if (IceAgeCanvas.focusMode == 1) {
                  IceAgeCanvas.hoverCell = pos - IceAgeCanvas.gridOffset;
               } else {
                  IceAgeCanvas.hoverCell = -2;
               }
            }

            IceAgeCanvas.drawText(Platform.graphics, text, 22, i, x, y);
            IceAgeCanvas.hoverCell = -1;
            break;
         case 4:
            IceAgeCanvas.drawIcon(Platform.graphics, 22, i, x, y);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Days are whole days of currentTimeSeconds (seconds/86400). Nothing happens until
    * lastRewardDay, set by recordDailyDate, lies before today. The streak then starts from
    * savedStreak: with savedDay 100, today 101 adds one; today 103 marks the streak broken, unless
    * savedDay is still 0, which starts it at 1. dailyPending, which initHomeState turns into the
    * streak screen, is set only when today is past savedDay.
    */
   public static void checkDailyReward() {
      if(IceAgeCanvas.lastRewardDay < currentTimeSeconds() / 86400) {
         IceAgeCanvas.currentDay = currentTimeSeconds() / 86400;
         IceAgeCanvas.loginStreak = IceAgeCanvas.savedStreak;
         if(IceAgeCanvas.currentDay > IceAgeCanvas.savedDay) {
            if(IceAgeCanvas.currentDay - IceAgeCanvas.savedDay > 1) {
               if(IceAgeCanvas.savedDay == 0) {
                  IceAgeCanvas.loginStreak = 1;
               } else {
                  IceAgeCanvas.streakBroken = true;
               }
            } else {
               ++IceAgeCanvas.loginStreak;
            }

            IceAgeCanvas.dailyPending = true;
         }

      }
   }

   /**
    * Prepares the name entry: the blink count restarts, the text goes back to defaultName, and
    * lastKey -1 keeps the first press from counting as a repeat in handleKeyInput.
    */
   public static void resetTurnState() {
      IceAgeCanvas.blinkCounter = 0;
      IceAgeCanvas.nameInput = IceAgeCanvas.defaultName;
      IceAgeCanvas.charIndex = 0;
      IceAgeCanvas.lastKey = -1;
   }

   /**
    * Sound and music are switched together; turning them off also stops every channel at once
    * instead of letting them play out.
    */
   public static void setInputEnabled(boolean enable) {
      IceAgeCanvas.soundEnabled = enable;
      IceAgeCanvas.musicEnabled = enable;
      if(!enable) {
         Sprite.stopAllChannels();
      }

   }

   /**
    * Per-frame logic of the current guide stage. A stage ends through advanceStage, which also
    * closes the open card; stages 3, 4, 10, 11 and numbers without a case do nothing here, and
    * stage 0 ends in onStormTimerEnd.
    */
   public static void processGameState() {
      int keyCode;
      switch(getStageIndex()) {
      case 1:
      case 9:
         // Stages 1 and 9 are plain talk: the fire keys (11 or 5) close the card with action
         // 60/21.
         keyCode = Platform.getLastKey();
         if(keyCode == 11 || keyCode == 5) {
            MapController.executeAction(60, 21, -1);
            return;
         }
         break;
      case 2:
         // Stage 2 waits for the village to be back in state 0.
         if(IceAgeCanvas.currentState == 0) {
            advanceStage();
            return;
         }
         break;
      case 3:
         return;
      case 4:
         return;
      case 5:
         // Stage 5 keeps the guide's item (itemTable[0][0]) as the pending selection each frame. A
         // fire press only counts in village state 2, with the tab of that item's category open
         // and input not locked; clearKey stops the same press from being handled again in this
         // frame.
         short id5 = IceAgeCanvas.itemTable[0][0];
         MapController.setPendingSelection(id5);
         if(IceAgeCanvas.currentState == 2 && MapController.getCurrentTab() == IceAgeCanvas.getItemCategory(id5) && !IceAgeCanvas.inputLocked) {
            keyCode = Platform.getLastKey();
            if(keyCode == 11 || keyCode == 5) {
               MapController.executeAction(12, 10, 0);
               Platform.clearKey();
            }
         }

         // In village state 3 the stage pushes action 18/1 each frame and stops there.
         if(IceAgeCanvas.currentState == 3) {
            MapController.dispatchAction(18, 1, 1, 0, 0, 0);
            return;
         }
         break;
      case 6:
         // Stage 6 ends once the village reaches state 13.
         if(IceAgeCanvas.currentState == 13) {
            advanceStage();
            return;
         }
         break;
      case 7:
         short id7 = IceAgeCanvas.itemTable[0][0];
         // Stage 7 ends when at least one actor of the guide's item exists and GameScreen counts
         // more than one of it; until then dispatchAction runs with -1 targets each frame.
         if(ActorStats.countActors(id7) > 0 && GameScreen.getCount(id7) > 1) {
            advanceStage();
            return;
         }

         MapController.dispatchAction(-1, -1, -1, 0, 0, 0);
         return;
      case 8:
         // Stage 8: while tutorialStartTime is 0 and stat 0 is exactly 1, 3 is added to stat 1 on
         // each pass. From stat 0 of 2 on, tutorialTime follows the clock, and the stage ends once
         // it is 2 or more seconds past tutorialStartTime.
         if(IceAgeCanvas.tutorialStartTime == 0 && GameScreen.getStat(0) == 1) {
            GameScreen.addStat(1, 3);
         }

         if(GameScreen.getStat(0) >= 2) {
            IceAgeCanvas.tutorialTime = currentTimeSeconds();
         }

         if(IceAgeCanvas.tutorialStartTime != 0 && IceAgeCanvas.tutorialStartTime != 0) {
            int diff = IceAgeCanvas.tutorialTime - IceAgeCanvas.tutorialStartTime;
            if(diff >= 2) {
               advanceStage();
               return;
            }
         }
         break;
      default:
         return;
      case 10:
         return;
      case 11:
         return;
      case 12:
         // Stage 12 ends once mission 10001 reaches status 4; dispatchAction still runs in that
         // same frame.
         if(MissionController.getMissionStatus(10001) >= 4) {
            advanceStage();
         }

         MapController.dispatchAction(-1, -1, -1, 0, 0, 0);
         return;
      case 13:
         // The last stage ends in village state 0 with the same steps skipGuide takes: the guide
         // is marked done, the name entry (state 10) opens and recordDailyDate ends the run and
         // saves.
         if(IceAgeCanvas.currentState == 0) {
            IceAgeCanvas.tutorialDone = true;
            GameWorld.changeState(10);
            recordDailyDate();
         }
      }

   }

   /**
    * Draws elements 7 and 8 of layout 37, the button of the retry panel when the language is not
    * 17.
    */
   private static void sendMenuEvent() {
      MapController.drawLayer(37, 7, 8, 0, 0, -1, -1);
   }

   public static int getStepCount() {
      return IceAgeCanvas.stepIndex;
   }

   /**
    * Caches sizes read from the layouts; it must run before updateBoardBounds, updateScrollLimits
    * or refreshBoardView use cellHeight, listViewHeight, collectionMapHeight or tileSize. Each
    * bounds pair is top and top+height. tempRect is shared scratch, so afterwards it holds layout
    * 25's rectangle.
    */
   public static void loadLayoutMetrics() {
      IceAgeCanvas.listHeight = GameController.getTileValue(22, 0, 5);
      IceAgeCanvas.listViewHeight = GameController.getTileValue(22, 0, 6);
      IceAgeCanvas.listBounds[0] = GameController.getTileValue(22, 0, 3);
      IceAgeCanvas.listBounds[1] = IceAgeCanvas.listBounds[0] + IceAgeCanvas.listHeight;
      // The cell size comes from frame 42 of sprite 18, as the difference of the right/left and
      // bottom/top edges.
      IceAgeCanvas.sprites[18].getRect(IceAgeCanvas.tempRect, 42, 0, 0, 0);
      IceAgeCanvas.cellWidth = IceAgeCanvas.tempRect[2] - IceAgeCanvas.tempRect[0];
      IceAgeCanvas.cellHeight = IceAgeCanvas.tempRect[3] - IceAgeCanvas.tempRect[1];
      IceAgeCanvas.collectionMapHeight = GameController.getTileValue(24, 2, 5);
      IceAgeCanvas.mapBounds[0] = GameController.getTileValue(24, 2, 3);
      IceAgeCanvas.mapBounds[1] = IceAgeCanvas.mapBounds[0] + IceAgeCanvas.collectionMapHeight;
      GameController.applyArrayOffset(IceAgeCanvas.tempRect, 24, 0, false);
      IceAgeCanvas.tileSize = IceAgeCanvas.tempRect[2] - IceAgeCanvas.tempRect[0];
      GameController.applyArrayOffset(IceAgeCanvas.tempRect, 25, 0, false);
      IceAgeCanvas.slotWidth = IceAgeCanvas.tempRect[2] - IceAgeCanvas.tempRect[0];
   }

   /**
    * Draws the info panel of layout 23 for collection index over the dimmed map.
    */
   private static void showCellInfo(int index) {
      MapController.drawLayer(23, 0, 13, 0, 0, index, -1);
   }

   /**
    * Opens entry 1 of IceAgeCanvas for the collection that holds id (as findSlotIndex picks it);
    * returns false and opens nothing when none does.
    */
   public static boolean activateSlot(int id) {
      boolean activated = false;
      int index;
      if((index = findSlotIndex(id)) != -1) {
         activated = true;
         IceAgeCanvas.showEntry(1, index);
      }

      return activated;
   }

   /**
    * Number of item columns in use, counted from the highest of columns 0 to 3 that holds an id of
    * 0 or more: a row {5, 9, -1, -1} gives 2. An index outside 0 to 18, or a row with all four
    * below 0, gives -1.
    */
   private static int getSlotTier(int index) {
      if(index >= 0 && index < 19) {
         if(IceAgeCanvas.collections[index][3] >= 0) {
            return 4;
         }

         if(IceAgeCanvas.collections[index][2] >= 0) {
            return 3;
         }

         if(IceAgeCanvas.collections[index][1] >= 0) {
            return 2;
         }

         if(IceAgeCanvas.collections[index][0] >= 0) {
            return 1;
         }
      }

      return -1;
   }

   /**
    * Count held of id from the first row whose id matches; a negative count reads as 0, and a
    * missing item, null or empty dataRows give 0 too.
    */
   public static int getItemLevel(int id) {
      if(IceAgeCanvas.dataRows != null && IceAgeCanvas.dataRows.length > 0) {
         for(int i = 0; i < IceAgeCanvas.dataRows.length; ++i) {
            if(IceAgeCanvas.dataRows[i][0] == id) {
               return IceAgeCanvas.dataRows[i][1] >= 0?IceAgeCanvas.dataRows[i][1]:0;
            }
         }

         return 0;
      } else {
         return 0;
      }
   }

   /**
    * Only while the guide runs is pendingFlag cleared; outside it the flag stays as it is.
    */
   public static void resetPendingFlag() {
      if(!isPaused()) {
         return;
      }

      if(IceAgeCanvas.pendingFlag) {
         IceAgeCanvas.pendingFlag = false;
      }

   }

   /**
    * Daily reward from scoreTable, read on demand (ShopMenu.loadArrayById(4, 2)) and dropped again
    * at the end, so every call reads it anew. The row is stat 0 clamped to 50 (minus one), the
    * column the streak clamped to 60: stat 0 72 and streak 75 read row 49, column 60. A stat 0 or
    * streak of 0 or less, or a table that would not load, gives 0.
    */
   public static int computeDailyScore() {
      if(IceAgeCanvas.scoreTable == null) {
         ShopMenu.loadArrayById(4, 2);
      }

      int score = 0;
      int min = GameScreen.getStat(0);
      if(IceAgeCanvas.scoreTable != null && min > 0 && IceAgeCanvas.loginStreak > 0) {
         int stage = min;
         int turn = IceAgeCanvas.loginStreak;
         if(stage > 50) {
            stage = 50;
         }

         if(turn >= 61) {
            turn = 60;
         }

         score = IceAgeCanvas.scoreTable[stage - 1][turn];
      }

      if(IceAgeCanvas.scoreTable != null) {
         IceAgeCanvas.scoreTable = (int[][])null;
      }

      return score;
   }

   /**
    * The fire keys (11 or 5) close the open card.
    */
   public static void confirmAction() {
      int keyCode = Platform.getLastKey();
      if(keyCode == 11 || keyCode == 5) {
         resetSelectionState();
      }

   }

   /**
    * Works out which board cells are on screen; updateBoardBounds runs first so stockCount and
    * scrollMin are fresh. A row takes cellHeight+10 here: with tabScrollY -130 and cellHeight 50,
    * 130/60 gives 2 rows scrolled past, so visibleStart is 6; with listHeight 300 the page holds 5
    * rows plus extraRows 2, so visibleEnd is 6+21-1 = 26, then clamped to stockCount-1.
    */
   private static void updateScrollLimits() {
      updateBoardBounds();
      int sum;
      switch(IceAgeCanvas.viewMode) {
      case 0:
         IceAgeCanvas.extraRows = 2;
         IceAgeCanvas.visibleStart = -IceAgeCanvas.tabScrollY / (IceAgeCanvas.cellHeight + 10) * 3;
         if(IceAgeCanvas.visibleStart < 0) {
            IceAgeCanvas.visibleStart = 0;
         }

         sum = IceAgeCanvas.listHeight / (IceAgeCanvas.cellHeight + 10) + IceAgeCanvas.extraRows;
         IceAgeCanvas.visibleEnd = IceAgeCanvas.visibleStart + sum * 3 - 1;
         if(IceAgeCanvas.visibleEnd >= IceAgeCanvas.stockCount) {
            IceAgeCanvas.visibleEnd = IceAgeCanvas.stockCount - 1;
         }
         break;
      default:
         break;
      }

      // scrollMin is the lowest tabScrollY, so it may not be above 0; 0 means the list doesn't
      // scroll.
      if(IceAgeCanvas.scrollMin > 0) {
         IceAgeCanvas.scrollMin = 0;
      }

   }

   /**
    * Draws the panel of a finished collection: header, reward goals and the options button.
    */
   public static void enterMainScreen() {
      showBoardHeader();
      showGoalPanel();
      showOptionsPanel();
   }

   private static void showTitle() {
      MapController.drawLayer(34, 0, 0, 0, 0, -1, -1);
   }

   /**
    * The options element and its event depend on the connection: 18/21 when connected, 22/23
    * otherwise.
    */
   private static void showOptionsPanel() {
      int id = 18;
      int event = 21;
      if(!GameController.isConnected()) {
         id = 22;
         event = 23;
      }

      MapController.drawLayer(69, id, event, 0, 0, -1, -1);
   }

   /**
    * Row index of the streak strip is placed at (rowSpacing+1)*index - dayScrollX; computeRowState
    * runs first and leaves rowState for the layout-35 day label that buildLabelText builds.
    */
   private static void showRowA(int index) {
      int y = (IceAgeCanvas.rowSpacing + 1) * index - IceAgeCanvas.dayScrollX;
      computeRowState(index);
      MapController.drawLayer(35, 0, 2, y, 0, index, -1);
   }

   /**
    * Shown instead of the status bar when the streak is broken; language 17 gets the continue
    * button, the others the layout-37 button 7/8.
    */
   private static void showRetryPanel() {
      showLockOverlay();
      if(IceAgeCanvas.language != 17) {
         sendMenuEvent();
      } else {
         showContinueButton();
      }

   }

   private static void setSelectedIndex(int v) {
      IceAgeCanvas.stepIndex = v;
   }

   /**
    * Spreads count icons evenly over a width of 454: slot i is centred at 454*(2i+1)/(2*count).
    * With count 3 and slotWidth 60, the left edges are 45, 197 and 348.
    */
   private static void drawSlotIcon(int index, int slot, int count, int offsetX) {
      offsetX += 454 * (slot * 2 + 1) / (count * 2) - IceAgeCanvas.slotWidth / 2;
      MapController.drawLayer(25, 0, 14, offsetX, 0, index, slot);
   }

   /**
    * Clears the selection, then runs the finished-collection prompt, which reads the fire keys and
    * may start the banner.
    */
   public static void clearSelection() {
      IceAgeCanvas.selectedCol = -1;
      IceAgeCanvas.selectedRow = -1;
      IceAgeCanvas.selectedSlot = -1;
      updateSelectionPrompt();
   }

   /**
    * Per-frame drawing of the current guide stage: card lists are started through setupEventMenu
    * only when step 0 has no list open, and showPopupAt places the pointing arrow. While
    * restricted, only stages 1 and 9 are served.
    */
   public static void updateMenuState() {
      if(IceAgeCanvas.restricted && getStageIndex() != 1 && getStageIndex() != 9) {
         return;
      }

      int[] menu;
      switch(getStageIndex()) {
      case 1:
         // Stage 1 shows cards 0 to 5 of eventTable over a screen darkened once through
         // needsClear.
         menu = new int[]{0, 1, 2, 3, 4, 5};
         IceAgeCanvas.needsClear = true;
         flushRenderState();
         if(getStepCount() == 0 && IceAgeCanvas.eventList == null) {
            setupEventMenu(menu);
         }
         break;
      case 2:
         return;
      case 3:
         menu = new int[]{6};
         if(IceAgeCanvas.currentState == 0) {
            if(getStepCount() == 0 && IceAgeCanvas.eventList == null) {
               setupEventMenu(menu);
               // The card waits until setReadyFlag is set again; resetSelectionState does that
               // when it closes.
               setReadyFlag(false);
            }

            // The arrow points down at the middle of the top edge of layout 8 element 40: edges
            // 100 and 160 give x 131.
            GameController.applyArrayOffset(IceAgeCanvas.tempRect, 8, 40, false);
            showPopupAt((IceAgeCanvas.tempRect[0] + IceAgeCanvas.tempRect[2]) / 2 + 1, IceAgeCanvas.tempRect[1], 1);
         }

         return;
      case 4:
         menu = new int[]{7};
         if(IceAgeCanvas.currentState == 0) {
            if(getStepCount() == 0 && IceAgeCanvas.eventList == null) {
               setupEventMenu(menu);
               setReadyFlag(false);
            }

            GameController.applyArrayOffset(IceAgeCanvas.tempRect, 8, 35, false);
            // Stage 4 puts the arrow 18 pixels left of layout 8 element 35, at its middle height.
            showPopupAt(IceAgeCanvas.tempRect[0] - 18, (IceAgeCanvas.tempRect[1] + IceAgeCanvas.tempRect[3]) / 2 + 0, 3);
         }

         return;
      case 5:
         short id = IceAgeCanvas.itemTable[0][0];
         if(IceAgeCanvas.currentState == 2) {
            MapController.setPendingSelection(id);
         }

         // arrowShown is cleared here so a later stage that centres the camera once does so again.
         IceAgeCanvas.arrowShown = false;
         break;
      case 6:
         short id6 = IceAgeCanvas.itemTable[0][0];
         menu = new int[]{8};
         if(IceAgeCanvas.currentState == 0) {
            if(getStepCount() == 0 && IceAgeCanvas.eventList == null) {
               setupEventMenu(menu);
               setReadyFlag(false);
            }

            // Stage 6 points at the guide item's actor: its world corner is turned into screen
            // space and the arrow sits half a unitHeight above it. The camera is centred on it, 35
            // lower, only the first time, with arrowShown as the guard.
            VillageObject entity = ActorLinker.findActor(id6);
            entity.getBoundsInto(IceAgeCanvas.tempRect);
            showPopupAt(GameWorld.toScreenX(IceAgeCanvas.tempRect[0]), GameWorld.toScreenY(IceAgeCanvas.tempRect[1]) - IceAgeCanvas.unitHeight / 2, 1);
            if(!IceAgeCanvas.arrowShown) {
               GameController.centerOn(IceAgeCanvas.tempRect[0], IceAgeCanvas.tempRect[1] + 35);
               IceAgeCanvas.arrowShown = !IceAgeCanvas.arrowShown;
            }
         }
         break;
      case 7:
         if(IceAgeCanvas.currentState == 13) {
            // In village state 13 the arrow goes to the right edge of layout 16 element 13, and
            // the open card is closed each frame.
            GameController.applyArrayOffset(IceAgeCanvas.tempRect, 16, 13, false);
            showPopupAt(IceAgeCanvas.tempRect[2], (IceAgeCanvas.tempRect[1] + IceAgeCanvas.tempRect[3]) / 2, 2);
            resetSelectionState();
            return;
         }
         break;
      case 8:
         return;
      case 9:
         menu = new int[]{9, 10, 11, 12, 13, 14, 15};
         IceAgeCanvas.needsClear = true;
         flushRenderState();
         // Stage 9 has seven cards; setupEventMenu is called each frame while the step is 6 or
         // lower, and keeps the list it already has.
         if(getStepCount() <= menu.length - 1) {
            setupEventMenu(menu);
         }

         IceAgeCanvas.arrowShown = false;
         return;
      case 10:
         // Stage 10 centres the camera once, 20 pixels below corner A of the first build target,
         // and keeps the arrow's offset from the camera in arrowOffsetX and arrowOffsetY.
         if(!IceAgeCanvas.arrowShown) {
            VillageObject anchorEntity = ActorLinker.findActor(IceAgeCanvas.buildTargets[0][0]);
            anchorEntity.getCornerA(IceAgeCanvas.tempRect);
            GameController.centerOn(IceAgeCanvas.tempRect[0] - 0, IceAgeCanvas.tempRect[1] - -20);
            IceAgeCanvas.arrowShown = !IceAgeCanvas.arrowShown;
            IceAgeCanvas.arrowOffsetX = IceAgeCanvas.tempRect[0] - IceAgeCanvas.cameraX;
            IceAgeCanvas.arrowOffsetY = IceAgeCanvas.tempRect[1] - IceAgeCanvas.cameraY;
         }

         menu = new int[]{16};
         if(IceAgeCanvas.currentState == 0 && getStepCount() == 0 && IceAgeCanvas.eventList == null) {
            setupEventMenu(menu);
            setReadyFlag(false);
         }
         break;
      case 11:
         if(IceAgeCanvas.currentState == 0) {
            GameController.applyArrayOffset(IceAgeCanvas.tempRect, 8, 29, false);
            showPopupAt(IceAgeCanvas.tempRect[2], IceAgeCanvas.tempRect[1] - IceAgeCanvas.unitHeight / 2, 2);
         }

         IceAgeCanvas.arrowShown = false;
         return;
      case 12:
         short id12 = IceAgeCanvas.itemTable[0][0];
         // Stage 12, in state 0 and while two or fewer of the item are counted, points at the
         // item: 100 pixels above for actor kinds 2 and 3, 40 for the others, and sets state value
         // 1 on the actor each frame.
         if(IceAgeCanvas.currentState == 0 && GameScreen.getCount(id12) <= 2) {
            VillageObject targetEntity = ActorLinker.findActor(id12);
            targetEntity.getBoundsInto(IceAgeCanvas.tempRect);
            if(targetEntity.kind == 2 || targetEntity.kind == 3) {
               showPopupAt(GameWorld.toScreenX(IceAgeCanvas.tempRect[0]), GameWorld.toScreenY(IceAgeCanvas.tempRect[1]) - 100, 1);
            } else {
               showPopupAt(GameWorld.toScreenX(IceAgeCanvas.tempRect[0]), GameWorld.toScreenY(IceAgeCanvas.tempRect[1]) - 40, 1);
            }

            targetEntity.setStateValue(1);
            if(!IceAgeCanvas.arrowShown) {
               GameController.centerOn(IceAgeCanvas.tempRect[0], IceAgeCanvas.tempRect[1]);
               IceAgeCanvas.arrowShown = !IceAgeCanvas.arrowShown;
            }
         }

         if(IceAgeCanvas.currentState == 13) {
            GameController.applyArrayOffset(IceAgeCanvas.tempRect, 16, 13, false);
            showPopupAt(IceAgeCanvas.tempRect[2], (IceAgeCanvas.tempRect[1] + IceAgeCanvas.tempRect[3]) / 2, 2);
         }
      }

   }

   /**
    * Drops a pending board cell, a drag and the guide's target cell together.
    */
   public static void resetDrag() {
      IceAgeCanvas.pendingSelection = -1;
      IceAgeCanvas.dragging = false;
      resetTargetCell();
   }

   /**
    * Draws the streak strip: title, the retry panel or status bar, then five day rows A and four
    * rows B between them. Rows 5 to 9 are added while the strip is scrolled forward and -5 to -1
    * while it is scrolled back, so both ends of a scroll have content.
    */
   public static void renderMenu() {
      flushRenderState();
      showTitle();
      if(IceAgeCanvas.streakBroken) {
         showRetryPanel();
      } else {
         showStatusBar();
      }

      MapController.drawRegion(34, 1);

      int i;
      for(i = 0; i < 5; ++i) {
         showRowA(i);
      }

      for(i = 0; i < 4; ++i) {
         showRowB(i);
      }

      if(IceAgeCanvas.dayScrollX > 0) {
         for(i = 5; i < 10; ++i) {
            showRowA(i);
         }

         for(i = 5; i < 9; ++i) {
            showRowB(i);
         }
      }

      if(IceAgeCanvas.dayScrollX < 0) {
         for(i = -5; i < 0; ++i) {
            showRowA(i);
         }

         for(i = -5; i < -1; ++i) {
            showRowB(i);
         }
      }

      // On a broken streak, overlay C covers the days of the current block that were not reached:
      // with streak 7 that is rows 2 to 4.
      if(IceAgeCanvas.streakBroken) {
         for(i = IceAgeCanvas.loginStreak % 5; i < 5; ++i) {
            drawRowC(i);
         }
      }

      MapController.drawFullScreen();
   }

   /**
    * Raises each collection's column states from what is owned. States are stored through
    * GameScreen.sameValue and compared through sameValueAlt: 0 locked, 1 open, 2 to 5 by count
    * held. A column found with count 1 to 4 only moves its state up, never down. Column 4 holds
    * the reward state and column 5 gates the start time.
    */
   public static void updateCellStates() {
      for(int idx = 0; idx < 19; ++idx) {
         boolean push5 = false;

         int val;
         for(int col = 0; col <= 3; ++col) {
            val = IceAgeCanvas.collections[idx][col];
            // type picks the table: 2 reads the required value from animalTable column 1, 3 from
            // buildingTable column 3, indexed by field 100 of the item; any other type requires 0.
            int type = MapController.typeOf(val);
            int amount = MapController.getItemField(val, 100);
            int requiredDay = 0;
            int requiredAmount = -1;
            if(val >= 0 && type == 2) {
               requiredAmount = GameScreen.getCount(val);
            }

            switch(type) {
            case 2:
               requiredDay = IceAgeCanvas.animalTable[amount][1];
               break;
            case 3:
               requiredDay = IceAgeCanvas.buildingTable[amount][3];
               break;
            }

            // Nothing of the item is counted (always for types other than 2): the column opens (1)
            // unless its required value is above stat 0, or is -1 with the item not the finished
            // reward of some collection; a building owned at least once counts as complete (5).
            if(requiredAmount <= 0) {
               IceAgeCanvas.slotStates[idx][col] = GameScreen.sameValue(1);
               if(requiredDay > GameScreen.getStat(0)) {
                  IceAgeCanvas.slotStates[idx][col] = GameScreen.sameValue(0);
               } else if(requiredDay == -1 && !isSlotDone(IceAgeCanvas.collections[idx][col])) {
                  IceAgeCanvas.slotStates[idx][col] = GameScreen.sameValue(0);
               }

               if(type == 3 && ActorStats.countActors(val) >= 1) {
                  IceAgeCanvas.slotStates[idx][col] = GameScreen.sameValue(5);
               }
            } else if(requiredAmount == 1 && GameScreen.sameValueAlt(IceAgeCanvas.slotStates[idx][col]) < 2) {
               IceAgeCanvas.slotStates[idx][col] = GameScreen.sameValue(2);
               push5 = true;
            } else if(requiredAmount == 2 && GameScreen.sameValueAlt(IceAgeCanvas.slotStates[idx][col]) < 3) {
               IceAgeCanvas.slotStates[idx][col] = GameScreen.sameValue(3);
            } else if(requiredAmount == 3 && GameScreen.sameValueAlt(IceAgeCanvas.slotStates[idx][col]) < 4) {
               IceAgeCanvas.slotStates[idx][col] = GameScreen.sameValue(4);
            } else if(requiredAmount == 4 && GameScreen.sameValueAlt(IceAgeCanvas.slotStates[idx][col]) < 5) {
               IceAgeCanvas.slotStates[idx][col] = GameScreen.sameValue(5);
            }
         }

         // The start time, in seconds from Platform.currentTime, is taken only once: when column 5
         // is not yet set and no start was stored.
         if(push5 && GameScreen.sameValueAlt(IceAgeCanvas.slotStates[idx][5]) <= 0 && IceAgeCanvas.collectionStartTimes[idx] <= 0) {
            IceAgeCanvas.logMessage("coll_start" + push5 + ",i=" + idx);
            IceAgeCanvas.collectionStartTimes[idx] = (int)(Platform.currentTime() / 1000L);
         }

         // At most one completion is found until collectionCompleted is cleared elsewhere: every
         // used column at state 5 or more finishes the collection, reports mission check 19, and
         // records it in completedCollection with reward state 5.
         if(!IceAgeCanvas.collectionCompleted && GameScreen.sameValueAlt(IceAgeCanvas.slotStates[idx][4]) < 5) {
            val = getSlotTier(idx);
            boolean done = true;

            for(int col = 0; col < val; ++col) {
               if(GameScreen.sameValueAlt(IceAgeCanvas.slotStates[idx][col]) < 5) {
                  done = false;
               }
            }

            if(done) {
               IceAgeCanvas.checkMissionFinish(19, -1);
               IceAgeCanvas.collectionCompleted = true;
               IceAgeCanvas.completedCollection = idx;
               IceAgeCanvas.slotStates[idx][4] = GameScreen.sameValue(5);
            }
         }
      }

   }

   /**
    * Starts the banner for completedCollection; updateScrollAnim then slides it down from -550.
    */
   public static void beginScroll() {
      IceAgeCanvas.bannerVisible = true;
      IceAgeCanvas.bannerShowing = true;
      IceAgeCanvas.bannerIndex = IceAgeCanvas.completedCollection;
      IceAgeCanvas.bannerY = -550;
      IceAgeCanvas.bannerTime = 0;
      IceAgeCanvas.bannerIsCollection = true;
   }

   /**
    * Points at the guide's target cell when its view is open and its row starts at gridOffset. The
    * arrow sits right of layout 22 element 6, moved by the target's column (targetIndex%3) and the
    * cursor's row (gridCursor/3) in cell steps of size-3.
    */
   private static void drawCursor() {
      if(IceAgeCanvas.targetView > -1 && IceAgeCanvas.targetIndex > -1) {
         if(IceAgeCanvas.viewMode == IceAgeCanvas.targetView && (IceAgeCanvas.targetIndex - IceAgeCanvas.targetIndex % 3) == IceAgeCanvas.gridOffset) {
            GameController.applyArrayOffset(IceAgeCanvas.tempRect, 22, 6, false);
            showPopupAt(IceAgeCanvas.tempRect[2] + IceAgeCanvas.targetIndex % 3 * (IceAgeCanvas.cellWidth - 3) - 10, (IceAgeCanvas.tempRect[1] + IceAgeCanvas.tempRect[3]) / 2 + IceAgeCanvas.gridCursor / 3 * (IceAgeCanvas.cellHeight - 3) + IceAgeCanvas.tabScrollY, 2);
         }

      }
   }

   /**
    * In the map's slot row, fire (11 or 5) or key 18 sends action 25/0 for the slot under the
    * cursor; then the normal cursor handling runs.
    */
   private static void handleTurnInput() {
      int keyCode = Platform.getLastKey();
      if(IceAgeCanvas.focusMode == 2 && !IceAgeCanvas.infoOpen && (keyCode == 11 || keyCode == 5 || keyCode == 18)) {
         sendMoveCommand();
      }

      handleMoveInput();
   }

   /**
    * Switches between board (0) and map (1) and starts both at the top, then recomputes bounds and
    * the visible range for the new view.
    */
   public static void setMapType(int type) {
      IceAgeCanvas.viewMode = type;
      IceAgeCanvas.mapScroll = 0;
      IceAgeCanvas.tabScrollY = 0;
      IceAgeCanvas.visibleStart = 0;
      updateBoardBounds();
      updateScrollLimits();
   }

   /**
    * Set-up of the board screen. Board view: a pending cell is jumped to with gridCursor = sel%3
    * and gridOffset = sel - gridCursor, so sel 7 gives cursor 1 and offset 6. Map view: openMode 2
    * returns to the last shown collection, a map scroll is turned into an index, else the list
    * starts at 0. Collection states are refreshed last.
    */
   public static void refreshBoardView() {
      IceAgeCanvas.infoOpen = false;
      IceAgeCanvas.focusMode = 0;
      IceAgeCanvas.tabScrollY = 0;
      if(IceAgeCanvas.viewMode == 0) {
         IceAgeCanvas.altTab = false;
         ShopMenu.initScrollGrid(IceAgeCanvas.stockCount, 3, 1);
         if(IceAgeCanvas.pendingSelection != -1) {
            IceAgeCanvas.focusMode = 1;
            IceAgeCanvas.gridCursor = IceAgeCanvas.pendingSelection % 3;
            IceAgeCanvas.gridOffset = IceAgeCanvas.pendingSelection - IceAgeCanvas.gridCursor;
         }

         IceAgeCanvas.pendingSelection = -1;
      } else if(IceAgeCanvas.viewMode == 1) {
         IceAgeCanvas.initList(0, 0, 19, 19, 1);
         if(IceAgeCanvas.openMode == 2) {
            IceAgeCanvas.focusMode = 1;
            IceAgeCanvas.selectedIndex = IceAgeCanvas.lastMapIndex;
            IceAgeCanvas.lastMenuCursor = IceAgeCanvas.selectedIndex;
         } else if(IceAgeCanvas.mapScroll != 0) {
            IceAgeCanvas.focusMode = 1;
            // Each collection takes tileSize+5: mapScroll -250 with tileSize 45 selects collection
            // 5.
            IceAgeCanvas.selectedIndex = -IceAgeCanvas.mapScroll / (IceAgeCanvas.tileSize + 5);
            IceAgeCanvas.lastMenuCursor = IceAgeCanvas.selectedIndex;
            IceAgeCanvas.mapScroll = 0;
         } else {
            IceAgeCanvas.selectedIndex = 0;
            IceAgeCanvas.lastMenuCursor = 0;
         }

         // The slot row gets one column per used item column of the chosen collection.
         int count = getSlotTier(IceAgeCanvas.selectedIndex);
         ShopMenu.initScrollGrid(count, count, 1);
      }

      updateCellStates();
   }

   /**
    * Draws the open card, if any. While the guide runs, stages 3 and 4 move the card by 60 and
    * stages 6 and 10 by 105. A custom card takes title, speaker, layout and both offsets straight
    * from eventList; otherwise the current step's eventTable row gives speaker, title and layout,
    * and past the last step nothing is drawn.
    */
   public static void updateEventPanel() {
      if(IceAgeCanvas.eventList == null) {
         return;
      }

      int mid = 0;
      int bid = 0;
      int mfrx = -1;
      if(isPaused()) {
         if(!isStage(4) && !isStage(3)) {
            if(isStage(6)) {
               bid = 105;
            } else if(isStage(10)) {
               bid = 105;
            }
         } else {
            bid = 60;
         }
      }

      if(IceAgeCanvas.customEvent) {
         mfrx = IceAgeCanvas.eventList[0];
         IceAgeCanvas.eventSpeaker = IceAgeCanvas.eventList[1];
         IceAgeCanvas.eventLayout = IceAgeCanvas.eventList[2];
         mid = IceAgeCanvas.eventList[3];
         bid = IceAgeCanvas.eventList[4];
      } else if(getStepCount() < IceAgeCanvas.eventList.length) {
         IceAgeCanvas.eventSpeaker = IceAgeCanvas.eventTable[IceAgeCanvas.eventList[getStepCount()]][0];
         IceAgeCanvas.eventLayout = IceAgeCanvas.eventTable[IceAgeCanvas.eventList[getStepCount()]][2];
         mfrx = IceAgeCanvas.eventTable[IceAgeCanvas.eventList[getStepCount()]][1];
      }

      // Speaker 0 or one beyond hintSpeakerFrames draws no card, as showMissionCard indexes that
      // table with speaker-1.
      if(IceAgeCanvas.eventSpeaker > 0 && IceAgeCanvas.eventSpeaker <= IceAgeCanvas.hintSpeakerFrames.length) {
         showMissionCard(IceAgeCanvas.eventSpeaker, IceAgeCanvas.eventLayout, mfrx, mid, bid);
      }

      // Cards of more than one page also get the page-turn prompt of layout 60.
      if(IceAgeCanvas.eventList.length > 1 && !IceAgeCanvas.customEvent) {
         MapController.drawLayer(60, 22, 23, 0, 0, -1, -1);
      }

   }

   /**
    * Builds the text of a layout element: actorType is the layout, subId the element, arg1 and
    * arg2 rows or columns where a case needs them. Anything not matched gives "".
    */
   public static String buildLabelText(int actorType, int subId, int arg1, int arg2) {
      String text = "";
      int value = -1;
      switch(actorType) {
      case 9:
         switch(subId) {
         case 4:
            if(IceAgeCanvas.hintActive) {
               text = IceAgeCanvas.getText(8359);
            }
         default:
            break;
         }
         break;
      case 10:
         switch(subId) {
         case 3:
            text = MapController.formatNumber(GameScreen.getStat(3));
            break;
         case 7:
            text = MapController.formatNumber(GameScreen.getStat(2));
            break;
         case 12:
            text = MapController.formatNumber(GameScreen.getStat(5));
         }
         break;
      case 11:
         switch(subId) {
         case 25:
            text = IceAgeCanvas.getText(IceAgeCanvas.categoryNames[MapController.getCurrentTab()]);
         }
         break;
      case 22:
         // Board cells: arg1 is the dataRows row; value stays -1 when there is no row.
         if(arg1 >= 0 && IceAgeCanvas.dataRows != null) {
            value = IceAgeCanvas.dataRows[arg1][0];
         }

         switch(subId) {
         case 3:
            text = MapController.buildDescription(12, 6, value);
            break;
         case 5:
            // Element 5 shows "x" with the count only when more than one is held.
            if(IceAgeCanvas.dataRows[arg1][1] > 1) {
               text = MapController.joinLocalized("x", new StringBuffer().append(IceAgeCanvas.dataRows[arg1][1]).append("").toString());
            }
         }
         break;
      case 23:
         switch(subId) {
         case 4:
            // Reward amounts of collection arg1: element 4 shows column 5 and element 7 column 6,
            // the amounts applySlotUpgrade adds to stats 3 and 2.
            text = MapController.joinLocalized("x", MapController.formatNumber(IceAgeCanvas.collections[arg1][5]));
            break;
         case 7:
            text = MapController.joinLocalized("x", MapController.formatNumber(IceAgeCanvas.collections[arg1][6]));
            break;
         case 10:
            text = MapController.joinLocalized("x", "1");
         }
         break;
      case 24:
         switch(subId) {
         case 3:
            text = IceAgeCanvas.getText(IceAgeCanvas.collections[arg1][7]);
            break;
         case 4:
            text = IceAgeCanvas.getText(IceAgeCanvas.collections[arg1][8]);
         }
         break;
      case 25:
         if(arg1 >= 0 && arg2 >= 0) {
            value = IceAgeCanvas.collections[arg1][arg2];
         }

         switch(subId) {
         case 2:
            text = MapController.buildDescription(12, 6, value);
            break;
         case 4:
            text = MapController.buildDescription(12, 4, value);
            break;
         case 13:
            text = MapController.buildDescription(12, 14, value);
         }
         break;
      case 35:
         if(subId == 1) {
            // Day labels of the streak strip: number = block start + arg1 + 1. The block starts at
            // (streak-1)/5*5, so streak 7 and arg1 2 give day 8; a broken streak on a multiple of
            // 5 starts at the streak itself (10 and arg1 0 give day 11). Rows scrolled back (arg1
            // < 0) count from 1: -5 gives day 1.
            if(arg1 < 0) {
               arg1 += 5;
               text = new StringBuffer().append(IceAgeCanvas.getText(1042)).append(" ").append(arg1 + 1).toString();
            } else if(IceAgeCanvas.loginStreak % 5 == 0 && IceAgeCanvas.streakBroken) {
               text = new StringBuffer().append(IceAgeCanvas.getText(1042)).append(" ").append(IceAgeCanvas.loginStreak / 5 * 5 + (arg1 + 1)).toString();
            } else {
               text = new StringBuffer().append(IceAgeCanvas.getText(1042)).append(" ").append((IceAgeCanvas.loginStreak - 1) / 5 * 5 + (arg1 + 1)).toString();
            }

            // rowState, left by computeRowState, sets field 8: past days 0→2, today 1→0, later
            // days 2→1.
            if(IceAgeCanvas.rowState == 0) {
               GameController.setTileValue(actorType, subId, 8, 2);
            } else if(IceAgeCanvas.rowState == 1) {
               GameController.setTileValue(actorType, subId, 8, 0);
            } else if(IceAgeCanvas.rowState == 2) {
               GameController.setTileValue(actorType, subId, 8, 1);
            }
         }
         break;
      case 36:
         if(subId == 3) {
            int woodNum = computeDailyScore();
            // Language 17 puts the number before the "x".
            if(IceAgeCanvas.language == 17) {
               text = MapController.joinLocalized(MapController.formatNumber(woodNum), "x");
            } else {
               text = MapController.joinLocalized("x", MapController.formatNumber(woodNum));
            }
         }
         break;
      case 37:
         if(subId == 1) {
            // Element 1 shows tomorrow's streak; elements 8 and 10 the bonus level.
            text = IceAgeCanvas.replaceToken(IceAgeCanvas.getText(3398), "{%0}", IceAgeCanvas.loginStreak + 1);
         } else if(subId == 8 || subId == 10) {
            text = IceAgeCanvas.replaceToken(IceAgeCanvas.getText(3399), "{%0}", getBonusLevel());
         }
         break;
      case 42:
         switch(subId) {
         case 3:
            // The name line adds "_" in the lit half of the blink and returns at once.
            if(IceAgeCanvas.cursorBlink) {
               text = new StringBuffer().append(IceAgeCanvas.nameInput).append("_").toString();
            } else {
               text = IceAgeCanvas.nameInput;
            }

            return text;
         case 13:
         case 19:
         case 21:
         case 23:
         case 25:
         case 27:
         case 29:
         case 31:
         case 33:
         case 35:
         case 37:
         case 39:
         case 41:
         case 43:
         case 45:
         case 47:
         case 49:
         case 51:
         case 53:
         case 55:
         case 57:
         case 59:
         case 61:
         case 63:
         case 65:
         case 67:
            // The letter keys (13 and the odd elements 19 to 67) take their text id from field 11
            // and show it in the case capsLock sets; the case then ends through default.
            text = IceAgeCanvas.getText(GameController.getTileValue(actorType, subId, 11));
            if(IceAgeCanvas.capsLock) {
               text = text.toUpperCase();
            } else {
               text = text.toLowerCase();
            }
         default:
            break;
         }
         break;
      case 50:
         int iid2 = MissionController.getCurrentMissionIndex();
         if(subId == 0) {
            text = IceAgeCanvas.getText(IceAgeCanvas.taskArray[iid2][23]);
         } else if(subId == 1) {
            text = IceAgeCanvas.getText(IceAgeCanvas.taskArray[iid2][22]);
         }
         break;
      case 51:
         int iid3 = MissionController.getCurrentMissionIndex();
         if(subId == 1) {
            text = IceAgeCanvas.getText(IceAgeCanvas.taskArray[iid3][23]);
         } else if(subId == 4 && IceAgeCanvas.taskArray[iid3][24] != -1) {
            text = IceAgeCanvas.getText(IceAgeCanvas.taskArray[iid3][24]);
         }
         break;
      case 52:
         int limit = -1;
         int nameStrId = -1;
         int iid = MissionController.getCurrentMissionIndex();
         // Mission progress for goal arg1 (0 or 1): limit and name from task columns 16/25 or
         // 17/26. When "count/limit" fits on one line, element 3 keeps it and 5 and 6 are emptied;
         // otherwise element 5 shows the count and 6 "/limit", and element 3 is emptied. Language
         // 17 swaps the two numbers.
         if(arg1 == 0) {
            limit = IceAgeCanvas.taskArray[iid][16];
            nameStrId = IceAgeCanvas.taskArray[iid][25];
         } else if(arg1 == 1) {
            limit = IceAgeCanvas.taskArray[iid][17];
            nameStrId = IceAgeCanvas.taskArray[iid][26];
         }

         if(subId == 3 || subId == 6 || subId == 5) {
            text = MapController.concat3(MapController.formatNumber(MissionController.computeSlotValue(arg1, -1)), "/", MapController.formatNumber(limit));
            if(LoadManager.countLines(actorType, 3, text) <= 1) {
               if(subId == 6 || subId == 5) {
                  text = "";
               }
            } else if(subId == 5) {
               text = MapController.formatNumber(MissionController.computeSlotValue(arg1, -1));
               if(IceAgeCanvas.language == 17) {
                  text = MapController.formatNumber(limit);
               }
            } else if(subId == 6) {
               text = new StringBuffer().append("/").append(MapController.formatNumber(limit)).toString();
               if(IceAgeCanvas.language == 17) {
                  text = new StringBuffer().append("/").append(MapController.formatNumber(MissionController.computeSlotValue(arg1, -1))).toString();
               }
            } else if(subId == 3) {
               text = "";
            }
         } else if(subId == 4) {
            text = IceAgeCanvas.getText(nameStrId);
         } else if(subId == 12) {
            // Element 12 puts the goal's progress into text 11268.
            int remainTime = MissionController.getSlotProgress(arg1);
            text = GameController.replaceFirst(IceAgeCanvas.getText(11268), "{%0}", MapController.formatNumber(remainTime));
         }
         break;
      case 63:
         text = VillageSave.formatStatText(actorType, subId);
         break;
      case 64:
         // Layout 64 carries fixed labels that aren't looked up in the text table.
         if(subId == 33) {
            text = "+1000";
         } else if(subId == 36) {
            text = "+10000";
         } else if(subId == 39) {
            text = "+100";
         } else if(subId == 42) {
            text = "+100000";
         } else if(subId == 45) {
            text = "+1000000";
         } else if(subId == 48) {
            text = "+10000";
         } else if(subId == 51) {
            text = "+100";
         } else if(subId == 54) {
            text = "+10";
         } else if(subId == 56) {
            text = "+100";
         } else if(subId == 59) {
            text = "+1000";
         } else if(subId == 64) {
            text = "Reset";
         } else if(subId == 21) {
            text = "+1day";
         } else if(subId == 24) {
            text = "+1hour";
         } else if(subId == 27) {
            text = "+10min";
         } else if(subId == 30) {
            text = "+1min";
         } else if(subId == 12) {
            text = "Jackpot:Off";
            if(IceAgeCanvas.jackpotEnabled) {
               text = "Jackpot:On";
            }
         } else if(subId == 16) {
            text = "Fake Invite:Off";
         } else if(subId == 2) {
            text = "Unlock Mis";
         } else if(subId == 5) {
            text = "Unlock Goods";
         } else if(subId == 8) {
            text = new StringBuffer().append(GameScreen.getStat(0)).append(": Lvl.up").toString();
         } else if(subId == 18) {
            text = "Skip Tutorial";
         } else if(subId == 14) {
            text = "Skip Quest";
         } else if(subId == 10) {
            text = "Reset Game";
         }
         break;
      case 68:
         int iid1 = MissionController.getCurrentMissionIndex();
         if(subId == 0) {
            text = IceAgeCanvas.getText(IceAgeCanvas.taskArray[iid1][23]);
         } else if(subId == 6) {
            // Goal rows 0, 1 and 2 of layout 68 show the item description when the goal's kind
            // (column 1) is 3, otherwise the amount in column 0.
            if(GameScreen.sameValueAlt(IceAgeCanvas.missionGoals[0][1]) == 3) {
               text = MapController.buildDescription(12, 6, IceAgeCanvas.taskArray[iid1][12]);
            } else {
               text = MapController.formatNumber(GameScreen.sameValueAlt(IceAgeCanvas.missionGoals[0][0]));
            }
         } else if(subId == 9) {
            if(GameScreen.sameValueAlt(IceAgeCanvas.missionGoals[1][1]) == 3) {
               text = MapController.buildDescription(12, 6, IceAgeCanvas.taskArray[iid1][12]);
            } else {
               text = MapController.formatNumber(GameScreen.sameValueAlt(IceAgeCanvas.missionGoals[1][0]));
            }
         } else if(subId == 12) {
            if(GameScreen.sameValueAlt(IceAgeCanvas.missionGoals[2][1]) == 3) {
               text = MapController.buildDescription(12, 6, IceAgeCanvas.taskArray[iid1][12]);
            } else {
               text = MapController.formatNumber(GameScreen.sameValueAlt(IceAgeCanvas.missionGoals[2][0]));
            }
         } else if(subId == 1) {
            text = IceAgeCanvas.getText(IceAgeCanvas.taskArray[iid1][27]);
         }
         break;
      case 69:
         switch(subId) {
         case 2:
         case 3:
            // The finished-collection panel shows that collection's name and its rewards through
            // the layout-23 labels.
            text = GameController.replaceFirst(IceAgeCanvas.getText(3254), "{%0}", IceAgeCanvas.getText(IceAgeCanvas.collections[IceAgeCanvas.completedCollection][7]));
            break;
         case 11:
            text = buildLabelText(23, 4, IceAgeCanvas.completedCollection, arg2);
            break;
         case 14:
            text = buildLabelText(23, 7, IceAgeCanvas.completedCollection, arg2);
            break;
         case 17:
            text = buildLabelText(23, 10, IceAgeCanvas.completedCollection, arg2);
         }
         break;
      case 70:
         switch(subId) {
         case 2:
         case 3:
            // Banner texts: a collection banner leaves elements 2 and 3 empty and takes texts from
            // columns 9 and 10; an unlock banner shows the mission number and the texts of
            // unlockMissions columns 1 and 4.
            if(IceAgeCanvas.bannerIsCollection) {
               text = "";
               break;
            }

            if(subId == 3) {
               text = new StringBuffer().append("").append(IceAgeCanvas.unlockMissions[IceAgeCanvas.bannerIndex][0]).toString();
            }
            break;
         case 5:
            if(IceAgeCanvas.bannerIsCollection) {
               text = IceAgeCanvas.getText(IceAgeCanvas.collections[IceAgeCanvas.bannerIndex][9]);
            } else {
               text = IceAgeCanvas.getText(IceAgeCanvas.unlockMissions[IceAgeCanvas.bannerIndex][1]);
            }
            break;
         case 6:
            if(IceAgeCanvas.bannerIsCollection) {
               text = IceAgeCanvas.getText(IceAgeCanvas.collections[IceAgeCanvas.bannerIndex][10]);
            } else {
               text = IceAgeCanvas.getText(IceAgeCanvas.unlockMissions[IceAgeCanvas.bannerIndex][4]);
            }
         }
         break;
      case 79:
         if(subId == 15) {
            text = "Please input unlock mission id!";
         } else if(subId == 16) {
            text = new StringBuffer().append("").append(IceAgeCanvas.debugMissionId).toString();
         }
      }

      return text;
   }

   public static int getStageIndex() {
      return IceAgeCanvas.stageIndex;
   }

   private static void showHud() {
      MapController.drawLayer(42, 1, 9, 0, 0, -1, -1);
   }

   private static void showStatusBar() {
      MapController.drawLayer(36, 0, 5, 0, 0, -1, -1);
   }

   /**
    * Looks for the current mission in the six rows of unlockMissions; the first match starts the
    * unlock banner with sound 56. Without a match, or before the table exists, nothing happens.
    */
   private static void checkUnlockMission() {
      int miId = IceAgeCanvas.currentMission;
      if(IceAgeCanvas.unlockMissions == null) {
         return;
      }

      for(int i = 0; i < 6; ++i) {
         if(IceAgeCanvas.unlockMissions[i][0] == miId) {
            IceAgeCanvas.bannerVisible = true;
            IceAgeCanvas.bannerShowing = true;
            IceAgeCanvas.bannerIndex = i;
            IceAgeCanvas.bannerY = -550;
            IceAgeCanvas.bannerTime = 0;
            IceAgeCanvas.bannerIsCollection = false;
            queueMessage(56);
            break;
         }
      }

   }

   private static void showTopBar() {
      MapController.drawLayer(42, 0, 0, 0, 0, -1, -1);
   }

   /**
    * Board input: with the grid focused, back or up (keys 1 or 8) on the top row hands focus back
    * to the tabs, the cursor is moved, and fire runs the menu for the cell under the cursor;
    * dragging is handled last in every mode.
    */
   private static void handleBoardTouch() {
      int keyCode;
      if(IceAgeCanvas.focusMode == 1) {
         keyCode = Platform.getLastKey();
         if((keyCode == 1 || keyCode == 8) && (IceAgeCanvas.gridCursor == 0 || IceAgeCanvas.gridCursor == 1 || IceAgeCanvas.gridCursor == 2)) {
            IceAgeCanvas.focusMode = 0;
            queueMessage(90);
         }

         ShopMenu.moveGridCursor();
      }

      keyCode = Platform.getLastKey();
      if(IceAgeCanvas.focusMode == 1 && (keyCode == 11 || keyCode == 5)) {
         MapController.handleMenuKeys(22, 6, IceAgeCanvas.gridCursor + IceAgeCanvas.gridOffset);
      }

      updateTouchDrag();
   }

   /**
    * Clock in seconds from VillageSave's offset time in milliseconds, cut to int; the daily and
    * banner timers all use it.
    */
   public static int currentTimeSeconds() {
      return (int)(VillageSave.currentTimeOffset() / 1000L);
   }

   /**
    * Places the shared arrow; its sprite is made from sprite 136 on first use. Types 0 to 3 pick
    * animations 0, 3, 2 and 1; the callers use 1 for an arrow above a target, 2 for one right of
    * it and 3 for one left of it. The frame advances by frameDelta on each call, so it must be
    * called every frame to animate.
    */
   public static void showPopupAt(int x, int y, int type) {
      if(IceAgeCanvas.arrowSprite == null) {
         IceAgeCanvas.arrowSprite = new Sprite();
         IceAgeCanvas.arrowSprite.setSequence(IceAgeCanvas.sprites[136]);
      }

      switch(type) {
      case 0:
         IceAgeCanvas.arrowSprite.setAnim(0, -1);
         break;
      case 1:
         IceAgeCanvas.arrowSprite.setAnim(3, -1);
         break;
      case 2:
         IceAgeCanvas.arrowSprite.setAnim(2, -1);
         break;
      case 3:
         IceAgeCanvas.arrowSprite.setAnim(1, -1);
      }

      IceAgeCanvas.arrowSprite.setPosition(x, y);
      IceAgeCanvas.arrowSprite.updateFrame(Platform.frameDelta);
      IceAgeCanvas.arrowSprite.update();
   }

   /**
    * Update of the board screen each frame. A pending cell set from elsewhere is jumped to before
    * the input of the open view runs; then the visible range and the tab/info keys are handled.
    */
   public static void refreshSceneState() {
      if(IceAgeCanvas.viewMode == 0) {
         if(IceAgeCanvas.pendingSelection != -1) {
            IceAgeCanvas.altTab = false;
            ShopMenu.initScrollGrid(IceAgeCanvas.stockCount, 3, 1);
            IceAgeCanvas.focusMode = 1;
            IceAgeCanvas.gridCursor = IceAgeCanvas.pendingSelection % 3;
            IceAgeCanvas.gridOffset = IceAgeCanvas.pendingSelection - IceAgeCanvas.gridCursor;
         }

         IceAgeCanvas.pendingSelection = -1;
      }

      IceAgeCanvas.selectedCol = -1;
      IceAgeCanvas.selectedRow = -1;
      IceAgeCanvas.selectedSlot = -1;
      if(IceAgeCanvas.viewMode == 0) {
         handleBoardTouch();
      } else if(IceAgeCanvas.viewMode == 1) {
         handleTurnInput();
      }

      updateScrollLimits();
      handleFocusInput();
   }

   /**
    * Closes the open card: the paging sound 11 stops unless the card was custom, the step goes
    * back to 0, and eventReady and eventSoundPending are set so the next list can start and play
    * again.
    */
   public static void resetSelectionState() {
      if(!IceAgeCanvas.customEvent) {
         stopSoundById(11);
      }

      IceAgeCanvas.eventList = null;
      IceAgeCanvas.eventStarted = false;
      setSelectedIndex(0);
      IceAgeCanvas.customEvent = false;
      IceAgeCanvas.eventReady = true;
      IceAgeCanvas.eventMultiPage = false;
      IceAgeCanvas.eventSoundPending = true;
   }

   /**
    * Before the streak screen can be left: a streak that is not a multiple of 5 is shown at once;
    * on a multiple of 5 the strip waits 3 seconds, then scrolls 10 per frame up to scrollLimit to
    * reveal the next five days. Once shown, layout 36 element 4 is the active button and fire
    * presses it.
    */
   private static void updateAutoScroll() {
      if(IceAgeCanvas.loginStreak % 5 != 0) {
         IceAgeCanvas.streakShown = true;
      }

      int keyCode;
      if(IceAgeCanvas.streakShown) {
         MapController.dispatchAction(36, 4, 4, 0, 0, -1);
         keyCode = Platform.getLastKey();
         if(keyCode == 11 || keyCode == 5) {
            MapController.executeAction(36, 4, -1);
         }
      }

      if(!IceAgeCanvas.streakShown && currentTimeSeconds() - IceAgeCanvas.streakStartTime >= 3) {
         if(IceAgeCanvas.dayScrollX < IceAgeCanvas.scrollLimit) {
            IceAgeCanvas.dayScrollX += 10;
         } else {
            IceAgeCanvas.streakShown = !IceAgeCanvas.streakShown;
         }
      }

   }

   /**
    * True when the sound playing now is an effect (ids 0 to 11) and missionOnly is true, or is not
    * an effect and missionOnly is false; false when nothing plays or the sound system isn't ready.
    * Errors from the player count as false.
    */
   public static boolean hasPendingDownload(boolean missionOnly) {
      if(IceAgeCanvas.soundReady) {
         for(int i = 0; i < 1; ++i) {
            try {
               if(Sprite.isPlaying()) {
                  int downloadKind = Sprite.getCurrentSoundId();
                  int kind1 = GameController2.findKeyIndexValue(downloadKind, IceAgeCanvas.soundKeyMap);
                  boolean download1 = isValidSlot(kind1);
                  if(download1 && missionOnly || !download1 && !missionOnly) {
                     return true;
                  }
               }
            } catch (Exception ignored) {
            }
         }
      }

      return false;
   }

   /**
    * A list already open is kept, so repeated calls from the frame loop don't restart it; only a
    * new list sets eventStarted.
    */
   private static void setupEventMenu(int[] list) {
      IceAgeCanvas.customEvent = false;
      IceAgeCanvas.eventReady = true;
      if(IceAgeCanvas.eventList == null) {
         IceAgeCanvas.eventStarted = true;
         IceAgeCanvas.eventList = list;
      }

      // A card of several pages starts the paging sound 11 once per card: a playing effect other
      // than 11 is stopped first, and eventSoundPending blocks a second start until
      // resetSelectionState.
      if(IceAgeCanvas.eventList.length > 1) {
         IceAgeCanvas.eventMultiPage = true;
         if(hasPendingDownload(true) && IceAgeCanvas.currentSound != 11) {
            stopSoundById(IceAgeCanvas.currentSound);
         }

         if(!isPlaying(11) && IceAgeCanvas.eventSoundPending) {
            scheduleTrigger(11, 1);
            IceAgeCanvas.eventSoundPending = false;
         }
      }

   }

   /**
    * Collections whose reward item (column 4) is below 0 show element 14 moved by 50 instead of
    * element 17.
    */
   private static void showGoalPanel() {
      int subId = 17;
      int arg2 = 0;
      if(IceAgeCanvas.collections[IceAgeCanvas.completedCollection][4] < 0) {
         subId = 14;
         arg2 = 50;
      }

      MapController.drawLayer(69, 9, subId, arg2, 0, -1, -1);
   }

   /**
    * Streak-screen step on a broken streak. While rewinding, the strip scrolls back 10 per frame
    * to -scrollLimit (only for streaks of 5 or more), then the streak restarts at 1 and is no
    * longer broken. Otherwise the two-button list runs and fire presses the chosen layout-37
    * element.
    */
   private static void advanceTurn() {
      if(IceAgeCanvas.streakRewinding) {
         if(IceAgeCanvas.dayScrollX > -IceAgeCanvas.scrollLimit && IceAgeCanvas.loginStreak >= 5) {
            IceAgeCanvas.dayScrollX -= 10;
         } else {
            IceAgeCanvas.streakRewinding = !IceAgeCanvas.streakRewinding;
            IceAgeCanvas.loginStreak = 1;
            IceAgeCanvas.streakBroken = false;
         }

      } else {
         int keyCode = Platform.getLastKey();
         ShopMenu.moveCursor();
         IceAgeCanvas.selectedCol = 37;
         IceAgeCanvas.selectedRow = IceAgeCanvas.items[IceAgeCanvas.selectedIndex];
         if(keyCode == 11 || keyCode == 5) {
            MapController.executeAction(37, IceAgeCanvas.items[IceAgeCanvas.selectedIndex], -1);
         }

      }
   }

   /**
    * Only rows with an id of 0 or more and a count above 0 are counted; the positions before
    * gridOffset are skipped, and at most gridPageSize, or what is left of gridCellCount, are
    * drawn: with 14 cells, offset 12 and page 9, just two.
    */
   private static void drawBoard() {
      MapController.drawRegion(22, 0);
      int rendered = 0;
      int visibleMax = IceAgeCanvas.gridCellCount - IceAgeCanvas.gridOffset > IceAgeCanvas.gridPageSize?IceAgeCanvas.gridPageSize:IceAgeCanvas.gridCellCount - IceAgeCanvas.gridOffset;
      if(IceAgeCanvas.dataRows != null && IceAgeCanvas.dataRows.length > 0) {
         for(int i = 0; i < IceAgeCanvas.dataRows.length; ++i) {
            if(IceAgeCanvas.dataRows[i][0] >= 0 && IceAgeCanvas.dataRows[i][1] > 0) {
               if(rendered < IceAgeCanvas.gridOffset) {
                  ++rendered;
               } else if(rendered < IceAgeCanvas.gridOffset + visibleMax) {
                  drawBoardCells(i, rendered);
                  ++rendered;
               } else {
                  ++rendered;
               }
            }
         }
      }

      drawCursor();
      MapController.drawFullScreen();
   }

   /**
    * Header, then the open view: board for viewMode 0, map for 1.
    */
   public static void drawScene() {
      drawHeader();
      if(IceAgeCanvas.viewMode == 0) {
         drawBoard();
      } else if(IceAgeCanvas.viewMode == 1) {
         drawMapView();
      }

   }

   /**
    * Rows B use the same spacing and scroll as rows A.
    */
   private static void showRowB(int index) {
      int y = (IceAgeCanvas.rowSpacing + 1) * index - IceAgeCanvas.dayScrollX;
      MapController.drawLayer(35, 3, 3, y, 0, index, -1);
   }

   private static void showHelpButton() {
      MapController.drawLayer(42, 10, 71, 0, 0, -1, -1);
   }

   /**
    * The stage counter only goes up; the open card is closed so the next stage can start its own.
    */
   public static void advanceStage() {
      ++IceAgeCanvas.stageIndex;
      resetSelectionState();
   }

   /**
    * Draws collection index and its item icons, one per used column.
    */
   private static void drawTileStack(int index) {
      MapController.drawLayer(24, 0, 4, 0, 0, index, -1);
      int count = getSlotTier(index);

      for(int i = 0; i < count; ++i) {
         drawSlotIcon(index, i, count, 0);
      }

   }

   /**
    * One level per ten days of streak, from 2: streak 25 gives 4.
    */
   public static int getBonusLevel() {
      return IceAgeCanvas.loginStreak / 10 + 2;
   }

   /**
    * Update of the streak screen. A broken streak offers two buttons, layout-37 elements 3 and 5;
    * the list is set only when it isn't already, so the cursor isn't reset every frame.
    */
   public static void updateMoveCursor() {
      IceAgeCanvas.selectedCol = -1;
      IceAgeCanvas.selectedRow = -1;
      IceAgeCanvas.selectedSlot = -1;
      if(IceAgeCanvas.streakBroken) {
         if(IceAgeCanvas.items[0] != 3 || IceAgeCanvas.listMode != 1) {
            int[] dirs = new int[]{3, 5};
            IceAgeCanvas.selectedIndex = 0;
            ShopMenu.setItemList(0, dirs, 2, 1);
         }

         advanceTurn();
      } else {
         updateAutoScroll();
      }

   }

   /**
    * Menu flags for slot x of collection y, made new on each call. Flag 0 marks the slot under the
    * cursor in slot focus, flag 1 every other case. State 0 sets flag 4; states 1 to 4 set 8, 12
    * and 13 plus three flags that move up with the state (1: 5,6,7; 2: 9,6,7; 3: 9,10,7; 4:
    * 9,10,11); state 5 sets 14.
    */
   public static void computeMoveFlags(int y, int x) {
      IceAgeCanvas.menuFlags = new boolean[15];
      if(IceAgeCanvas.gridCursor + IceAgeCanvas.gridOffset != x || IceAgeCanvas.focusMode != 2) {
         IceAgeCanvas.menuFlags[0] = false;
         IceAgeCanvas.menuFlags[1] = true;
      } else {
         IceAgeCanvas.menuFlags[0] = true;
      }

      IceAgeCanvas.menuFlags[2] = true;
      IceAgeCanvas.menuFlags[3] = true;
      if(GameScreen.sameValueAlt(IceAgeCanvas.slotStates[y][x]) == 0) {
         IceAgeCanvas.menuFlags[4] = true;
      } else if(GameScreen.sameValueAlt(IceAgeCanvas.slotStates[y][x]) >= 1 && GameScreen.sameValueAlt(IceAgeCanvas.slotStates[y][x]) <= 4) {
         IceAgeCanvas.menuFlags[12] = true;
         IceAgeCanvas.menuFlags[13] = true;
         IceAgeCanvas.menuFlags[8] = true;
         if(GameScreen.sameValueAlt(IceAgeCanvas.slotStates[y][x]) == 1) {
            IceAgeCanvas.menuFlags[5] = true;
            IceAgeCanvas.menuFlags[6] = true;
            IceAgeCanvas.menuFlags[7] = true;
         } else if(GameScreen.sameValueAlt(IceAgeCanvas.slotStates[y][x]) == 2) {
            IceAgeCanvas.menuFlags[9] = true;
            IceAgeCanvas.menuFlags[6] = true;
            IceAgeCanvas.menuFlags[7] = true;
         } else if(GameScreen.sameValueAlt(IceAgeCanvas.slotStates[y][x]) == 3) {
            IceAgeCanvas.menuFlags[9] = true;
            IceAgeCanvas.menuFlags[10] = true;
            IceAgeCanvas.menuFlags[7] = true;
         } else if(GameScreen.sameValueAlt(IceAgeCanvas.slotStates[y][x]) == 4) {
            IceAgeCanvas.menuFlags[9] = true;
            IceAgeCanvas.menuFlags[10] = true;
            IceAgeCanvas.menuFlags[11] = true;
         }
      } else if(GameScreen.sameValueAlt(IceAgeCanvas.slotStates[y][x]) == 5) {
         IceAgeCanvas.menuFlags[14] = true;
      }

   }

   /**
    * Action 25/0 runs on the slot under the cursor.
    */
   private static void sendMoveCommand() {
      MapController.executeAction(25, 0, IceAgeCanvas.gridCursor);
   }

   /**
    * Background 1 is for the board and 0 for the map; element 2 and the tab strip are drawn for
    * both.
    */
   private static void drawHeader() {
      if(IceAgeCanvas.viewMode == 0) {
         GameController.drawSprite(Platform.graphics, 21, 1, false, 0, 0);
      } else if(IceAgeCanvas.viewMode == 1) {
         GameController.drawSprite(Platform.graphics, 21, 0, false, 0, 0);
      }

      GameController.drawSprite(Platform.graphics, 21, 2, false, 0, 0);
      MapController.drawLayer(21, 7, 15, 0, 0, -1, -1);
   }

   public static void incrementCounter() {
      ++IceAgeCanvas.stepIndex;
   }

   private static void showContinueButton() {
      MapController.drawLayer(37, 9, 10, 0, 0, -1, -1);
   }

   /**
    * Pages turn first; then the fire keys close the card.
    */
   public static void confirmEventChoice() {
      acknowledgeChoice();
      int keyCode = Platform.getLastKey();
      if(keyCode == 11 || keyCode == 5) {
         MapController.executeAction(60, 21, -1);
      }

   }

   /**
    * Once per request (needsClear) the world state is updated and the whole screen covered with
    * the dimming colour before a card is drawn; redrawRequested is always cleared.
    */
   private static void flushRenderState() {
      if(IceAgeCanvas.needsClear) {
         IceAgeCanvas.needsClear = false;
         GameWorld.updateCurrentState();
         int color = -1358954496;
         Platform.setColor(-1358954496);
         Platform.fillRect(Platform.graphics, 0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
      }

      IceAgeCanvas.redrawRequested = false;
   }

   /**
    * Draws the open card on a freshly dimmed screen.
    */
   public static void redrawEvents() {
      IceAgeCanvas.needsClear = true;
      flushRenderState();
      updateEventPanel();
   }

   /**
    * Set-up of the streak screen: the strip starts unscrolled with the 3-second wait from now, and
    * dailyPending is flipped back so initHomeState doesn't open this screen again. A streak of 0
    * shows as 1.
    */
   public static void startNewRound() {
      IceAgeCanvas.dayScrollX = 0;
      IceAgeCanvas.streakStartTime = currentTimeSeconds();
      loadSlotCount();
      IceAgeCanvas.needsClear = true;
      IceAgeCanvas.dailyPending = !IceAgeCanvas.dailyPending;
      queueMessage(73);
      if(IceAgeCanvas.loginStreak < 1) {
         IceAgeCanvas.loginStreak = 1;
      }

   }

   private static void setReadyFlag(boolean v) {
      IceAgeCanvas.eventReady = v;
   }

   /**
    * stockCount counts the leading rows with an id of 0 or more and a count above 0, stopping at
    * the first that fails. scrollMin leaves room for every row at cellHeight+10: 20 items,
    * cellHeight 50 and listViewHeight 300 give 7 rows and -120. The map uses 19 tiles of
    * tileSize+5.
    */
   private static void updateBoardBounds() {
      switch(IceAgeCanvas.viewMode) {
      case 0:
         int curCount = 0;
         if(IceAgeCanvas.dataRows != null && IceAgeCanvas.dataRows.length > 0) {
            for(int i = 0; i < IceAgeCanvas.dataRows.length && IceAgeCanvas.dataRows[i][0] >= 0; ++i) {
               if(IceAgeCanvas.dataRows[i][1] <= 0) {
                  break;
               }

               ++curCount;
            }
         }

         IceAgeCanvas.stockCount = curCount;
         boolean dzEven = IceAgeCanvas.stockCount % 3 == 0;
         if(IceAgeCanvas.stockCount <= 3) {
            IceAgeCanvas.scrollMin = 0;
         } else if(dzEven) {
            IceAgeCanvas.scrollMin = IceAgeCanvas.listViewHeight - curCount / 3 * (10 + IceAgeCanvas.cellHeight);
         } else {
            IceAgeCanvas.scrollMin = IceAgeCanvas.listViewHeight - (curCount / 3 + 1) * (10 + IceAgeCanvas.cellHeight);
         }
         break;
      case 1:
         IceAgeCanvas.scrollMin = IceAgeCanvas.collectionMapHeight - 19 * (5 + IceAgeCanvas.tileSize);
      }

      // A list shorter than the view would give a positive scrollMin; clamped to 0 it doesn't
      // scroll.
      if(IceAgeCanvas.scrollMin > 0) {
         IceAgeCanvas.scrollMin = 0;
      }

   }

   /**
    * True when itemId is the reward of some collection whose reward state is exactly 5 (complete,
    * reward not yet taken); negative ids are never done.
    */
   static boolean isSlotDone(int itemId) {
      if(itemId <= -1) {
         return false;
      } else {
         for(int i = 0; i < 19; ++i) {
            if(IceAgeCanvas.collections[i][4] == itemId && GameScreen.sameValueAlt(IceAgeCanvas.slotStates[i][4]) == 5) {
               return true;
            }
         }

         return false;
      }
   }

   private static void showBoardHeader() {
      MapController.drawLayer(69, 0, 8, 0, 0, -1, -1);
   }

   /**
    * State of day row arg1 for the day label: 0 past, 1 today, 2 later. Rows below 0 count from
    * the previous block (-1 is day 5); rows 5 and on are always later. With streak 7 (7%5 = 2),
    * day 1 is past, 2 today, 3 to 5 later; with streak 10, days 1 to 4 are past and 5 is today,
    * unless the streak is broken, when 1 to 4 become later.
    */
   private static int computeRowState(int arg1) {
      IceAgeCanvas.rowState = -1;
      int act1 = arg1 + 1;
      if(act1 <= 0) {
         act1 += 5;
      }

      if(act1 > 5) {
         IceAgeCanvas.rowState = 2;
      } else if(act1 == 5) {
         IceAgeCanvas.rowState = 2;
         if(IceAgeCanvas.loginStreak % 5 == 0) {
            IceAgeCanvas.rowState = 1;
         }
      } else {
         if(IceAgeCanvas.loginStreak % 5 == 0) {
            IceAgeCanvas.rowState = 0;
            if(act1 == 5) {
               IceAgeCanvas.rowState = 1;
            }
         } else {
            IceAgeCanvas.rowState = 2;
            if(act1 < IceAgeCanvas.loginStreak % 5) {
               IceAgeCanvas.rowState = 0;
            } else if(act1 == IceAgeCanvas.loginStreak % 5) {
               IceAgeCanvas.rowState = 1;
            }
         }

         if(IceAgeCanvas.loginStreak % 5 == 0 && IceAgeCanvas.streakBroken) {
            IceAgeCanvas.rowState = 2;
         }
      }

      return IceAgeCanvas.rowState;
   }

   private static void showLockOverlay() {
      MapController.drawLayer(37, 0, 6, 0, 0, -1, -1);
   }

   /**
    * Hides the banner and puts it back at -550, ready for the next one; its sound may play again.
    */
   private static void resetFlashState() {
      IceAgeCanvas.bannerSoundPending = true;
      IceAgeCanvas.bannerVisible = false;
      IceAgeCanvas.bannerShowing = false;
      IceAgeCanvas.bannerIndex = -1;
      IceAgeCanvas.bannerY = -550;
      IceAgeCanvas.bannerTime = 0;
   }

   /**
    * Plays sound id through IceAgeCanvas.playSound with argument 1.
    */
   public static void queueMessage(int id) {
      IceAgeCanvas.playSound(id, 1);
   }

   /**
    * Name-entry frame: the cursor blinks 10 frames off and 10 on. Keys 19, 60 or 5, 61 (only with
    * text) and 59 run layout-42 actions 7, 4, 10 and 14. A letter key appends a character while
    * the name is shorter than 9: first character of its key, or, on the alternate keyboard, the
    * second (the last key still gives its first). Sound 83 marks an append and 74 a refusal.
    */
   public static void handleKeyInput() {
      IceAgeCanvas.selectedCol = -1;
      IceAgeCanvas.selectedRow = -1;
      IceAgeCanvas.selectedSlot = -1;
      ++IceAgeCanvas.blinkCounter;
      if(IceAgeCanvas.blinkCounter % 20 >= 10) {
         IceAgeCanvas.cursorBlink = true;
      } else {
         IceAgeCanvas.cursorBlink = false;
      }

      int keyCode = Platform.getLastKey();
      if(keyCode == 19) {
         MapController.executeAction(42, 7, -1);
      }

      if(keyCode == 60 || keyCode == 5) {
         MapController.executeAction(42, 4, -1);
      }

      if(keyCode == 61 && IceAgeCanvas.nameInput.length() > 0) {
         MapController.executeAction(42, 10, -1);
      }

      if(keyCode == 59) {
         MapController.executeAction(42, 14, -1);
      }

      int keyIndex = -1;

      for(int i = 0; i < IceAgeCanvas.keyCodes.length; ++i) {
         if(keyCode == IceAgeCanvas.keyCodes[i]) {
            keyIndex = i;
            break;
         }
      }

      if(keyIndex != -1) {
         long elapsed = System.currentTimeMillis() - IceAgeCanvas.lastKeyTime;
         int length = IceAgeCanvas.nameInput.length();
         boolean appended = false;
         if(IceAgeCanvas.nameInput.length() <= 9) {
            if(!IceAgeCanvas.altKeyboard && IceAgeCanvas.nameInput.length() < 9) {
               IceAgeCanvas.charIndex = 0;
               IceAgeCanvas.nameInput = new StringBuffer().append(IceAgeCanvas.nameInput).append(IceAgeCanvas.capsLock?IceAgeCanvas.keyChars[keyIndex][IceAgeCanvas.charIndex]:IceAgeCanvas.keyChars[keyIndex][IceAgeCanvas.charIndex].toLowerCase()).toString();
               appended = true;
            } else if(IceAgeCanvas.altKeyboard && IceAgeCanvas.nameInput.length() < 9) {
               if(keyIndex == IceAgeCanvas.keyCodes.length - 1) {
                  IceAgeCanvas.charIndex = 0;
               } else {
                  IceAgeCanvas.charIndex = 1;
               }

               IceAgeCanvas.nameInput = new StringBuffer().append(IceAgeCanvas.nameInput).append(IceAgeCanvas.capsLock?IceAgeCanvas.keyChars[keyIndex][IceAgeCanvas.charIndex]:IceAgeCanvas.keyChars[keyIndex][IceAgeCanvas.charIndex].toLowerCase()).toString();
               appended = true;
            }

            if(appended) {
               queueMessage(83);
            } else {
               queueMessage(74);
            }
         }

         // The last key and its time are kept while the name is short, and at full length only for
         // the same key pressed again within a second.
         if(length < 9 || elapsed < 1000L && length == 9 && keyCode == IceAgeCanvas.lastKey) {
            IceAgeCanvas.lastKeyTime = System.currentTimeMillis();
            IceAgeCanvas.lastKey = keyCode;
         }
      }

   }

   /**
    * Drag scrolling of the board list: a press inside the panel starts a drag, and a release ends
    * it only once the speed has run out, so the list glides on. The speed is the pointer's last
    * vertical move, and tabScrollY stays between scrollMin and 0.
    */
   private static void updateTouchDrag() {
      IceAgeCanvas.listPressed = IceAgeCanvas.isInsidePanel(22, 0, 0, 0);
      if(Platform.isPointerPressed()) {
         IceAgeCanvas.listDragging = IceAgeCanvas.listPressed;
      }

      if(Platform.isPointerReleased() && IceAgeCanvas.scrollVelocity == 0) {
         IceAgeCanvas.listDragging = false;
      }

      if(Platform.isPointerDragged() && IceAgeCanvas.listDragging) {
         IceAgeCanvas.scrollVelocity = Platform.pointerY - Platform.lastPointerY;
      }

      if(IceAgeCanvas.scrollVelocity != 0 && IceAgeCanvas.listDragging) {
         IceAgeCanvas.tabScrollY += IceAgeCanvas.scrollVelocity;
         if(IceAgeCanvas.tabScrollY > 0) {
            IceAgeCanvas.tabScrollY = 0;
         } else if(IceAgeCanvas.tabScrollY < IceAgeCanvas.scrollMin) {
            IceAgeCanvas.tabScrollY = IceAgeCanvas.scrollMin;
         }
      }

      // the scroll speed decays after each frame
      if(IceAgeCanvas.scrollVelocity != 0) {
         // With integer maths a speed of 20 becomes 16, 12, 9, 7, 5, 4, 3, 2, 1, then 0; negative
         // speeds shrink the same way towards 0.
         IceAgeCanvas.scrollVelocity = IceAgeCanvas.scrollVelocity * 4 / 5;
      }

   }

   private static void drawMapView() {
      // lastMapIndex lets refreshBoardView open the same collection again in openMode 2.
      IceAgeCanvas.lastMapIndex = IceAgeCanvas.selectedIndex;
      MapController.drawRegion(24, 2);
      drawTileStack(IceAgeCanvas.selectedIndex);
      drawCursor();
      MapController.drawFullScreen();
      // The info panel is drawn over a dimmed map while infoOpen.
      if(IceAgeCanvas.infoOpen) {
         int color = 2130706432;
         Platform.setColor(2130706432);
         Platform.fillRect(Platform.graphics, 0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
         showCellInfo(IceAgeCanvas.selectedIndex);
      }

   }

   /**
    * Takes one of id from the first row holding it: above 1 the count drops by 1; at 1 or less the
    * row is removed by moving every later row up and clearing the last. With rows (4,2), (7,1),
    * (9,3), using 7 leaves (4,2), (9,3), (0,0). Returns false when no row holds id.
    */
   public static boolean consumeItem(int id) {
      boolean removed = false;
      int slotId = -1;
      if(IceAgeCanvas.dataRows != null && IceAgeCanvas.dataRows.length > 0) {
         for(int i = 0; i < IceAgeCanvas.dataRows.length; ++i) {
            if(IceAgeCanvas.dataRows[i][0] == id) {
               if(IceAgeCanvas.dataRows[i][1] > 1) {
                  --IceAgeCanvas.dataRows[i][1];
                  removed = true;
               } else {
                  slotId = i;
               }
               break;
            }
         }

         if(slotId != -1 && slotId < IceAgeCanvas.dataRows.length) {
            for(int i = slotId; i < IceAgeCanvas.dataRows.length - 1; ++i) {
               setPair(IceAgeCanvas.dataRows, i, IceAgeCanvas.dataRows[i + 1][0], IceAgeCanvas.dataRows[i + 1][1]);
            }

            int last = IceAgeCanvas.dataRows.length - 1;
            setPair(IceAgeCanvas.dataRows, last, 0, 0);
            removed = true;
         }

         return removed;
      } else {
         return removed;
      }
   }

   /**
    * Marks today as rewarded, so checkDailyReward waits for the next day, ends the guide and saves
    * with flag 255.
    */
   public static void recordDailyDate() {
      IceAgeCanvas.lastRewardDay = currentTimeSeconds() / 86400;
      IceAgeCanvas.tutorialRunning = false;
      VillageSave.setFlag(255);
   }

   /**
    * Picks a channel for track tx, or -1 to skip it; only channel 0 is looked at. A repeat of the
    * same track within 150 ms is dropped unless the channel is locked. A free channel is taken; a
    * busy one is freed after 400 ms, or when the clock went backwards, unless locked. Otherwise
    * the rank from getPriority decides: a tune (0) may take a channel holding an effect (1), an
    * effect never takes one holding a tune.
    */
   public static int chooseSlot(int tx) {
      for(int i = 0; i <= 0; ++i) {
         if(IceAgeCanvas.channelSound[i] == tx) {
            long now = VillageSave.currentTimeOffset();
            long diff = now - IceAgeCanvas.channelTime[i];
            if(diff >= 0L && diff < 150L && !isChannelLocked(i)) {
               return -1;
            }
         }
      }

      int i;
      for(i = 0; i <= 0; ++i) {
         if(IceAgeCanvas.channelSound[i] < 0) {
            return i;
         }
      }

      for(i = 0; i <= 0; ++i) {
         if(IceAgeCanvas.channelSound[i] >= 0) {
            long now = VillageSave.currentTimeOffset();
            long diff = now - IceAgeCanvas.channelTime[i];
            if((diff >= 400L || diff < 0L) && !isChannelLocked(i)) {
               IceAgeCanvas.channelSound[i] = -1;
               return i;
            }
         }
      }

      for(i = 0; i <= 0; ++i) {
         if(IceAgeCanvas.channelSound[i] < 0) {
            return i;
         }
      }

      int bestPos = 0;
      int highest_wait = getPriority(IceAgeCanvas.channelSound[bestPos]);

      for(i = 0; i <= 0; ++i) {
         int wt = getPriority(IceAgeCanvas.channelSound[i]);
         if(wt > highest_wait) {
            highest_wait = wt;
            bestPos = i;
         } else if(wt == highest_wait && IceAgeCanvas.channelFrame[i] < IceAgeCanvas.channelFrame[bestPos]) {
            bestPos = i;
         }
      }

      if(getPriority(tx) < highest_wait) {
         return bestPos;
      } else {
         return -1;
      }
   }

   /**
    * Keys shared by both views. Key 19 runs 21/15/15 with sound 65; in the map's collection list
    * key 6 opens the info panel and fire closes it. Without focus, keys 2 or 14 move into the
    * cells (not on an empty board), and keys 12, 10, 3 or 4 switch views through actions 21/9 and
    * 21/7, the map starting at collection 0. The grid of the open view is set up again each frame
    * without focus.
    */
   private static void handleFocusInput() {
      int keyCode = Platform.getLastKey();
      if(!IceAgeCanvas.infoOpen) {
         if(keyCode == 19) {
            queueMessage(65);
            MapController.executeAction(21, 15, 15);
         }

         if(IceAgeCanvas.viewMode == 1 && IceAgeCanvas.focusMode == 1 && keyCode == 6) {
            IceAgeCanvas.infoOpen = !IceAgeCanvas.infoOpen;
            queueMessage(83);
         }
      } else if(keyCode == 11 || keyCode == 5) {
         IceAgeCanvas.infoOpen = !IceAgeCanvas.infoOpen;
         queueMessage(72);
      }

      if(IceAgeCanvas.focusMode == 0) {
         if(keyCode == 2 || keyCode == 14) {
            if(IceAgeCanvas.viewMode != 0 || IceAgeCanvas.gridCellCount != 0) {
               IceAgeCanvas.focusMode = 1;
               queueMessage(90);
            }

            Platform.clearKey();
         }

         if(keyCode == 12 || keyCode == 10 || keyCode == 3 || keyCode == 4) {
            IceAgeCanvas.altTab = !IceAgeCanvas.altTab;
            if(IceAgeCanvas.altTab) {
               MapController.executeAction(21, 9, 9);
            } else {
               MapController.executeAction(21, 7, 9);
            }

            int count;
            if(IceAgeCanvas.viewMode == 1) {
               IceAgeCanvas.selectedIndex = 0;
               IceAgeCanvas.lastMenuCursor = 0;
               count = getSlotTier(IceAgeCanvas.selectedIndex);
               ShopMenu.initScrollGrid(count, count, 1);
            }
         }

         if(IceAgeCanvas.viewMode == 0) {
            ShopMenu.initScrollGrid(IceAgeCanvas.stockCount, 3, 1);
         } else if(IceAgeCanvas.viewMode == 1) {
            IceAgeCanvas.initList(0, 0, 19, 19, 1);
         }

      }
   }

   /**
    * Every channel stops unless the app is suspended.
    */
   public static void flushStorage() {
      if(!IceAgeCanvas.suspended) {
         Sprite.stopAllChannels();
      }

   }

   /**
    * True only while the guide runs and is at stage id.
    */
   public static boolean isStage(int id) {
      return isPaused() && getStageIndex() == id;
   }

   /**
    * Plays sound index on channel slot: a missing sound is skipped, the channel is stopped first,
    * and effects (0 to 11) use effectVolume while other tracks use musicVolume. channelSound,
    * channelFrame and channelTime then record what plays, for chooseSlot. A failure is logged and
    * leaves no record.
    */
   public static void sendRequest(int slot, int tx, int index, int prio, int flags) {
      try {
         if(!Sprite.hasSound(index)) {
            return;
         }

         clearSlotState(slot);
         if(isValidSlot(tx)) {
            Sprite.queuePlay(slot, index, flags, IceAgeCanvas.effectVolume, prio);
         } else {
            Sprite.queuePlay(slot, index, flags, IceAgeCanvas.musicVolume, prio);
         }

         IceAgeCanvas.channelSound[slot] = tx;
         IceAgeCanvas.channelFrame[slot] = Platform.frameCounter;
         IceAgeCanvas.channelTime[slot] = VillageSave.currentTimeOffset();
      } catch (Exception ex) {
         GameController.logError(ex);
      }

   }

   public static boolean isPaused() {
      return IceAgeCanvas.tutorialRunning;
   }

   /**
    * Outside the guide, opens the cards of the current mission: eventTable rows, with the mission
    * id in column 3, are collected until a larger id is met, so the table is read as sorted by
    * that column, and at most 15 fit. Without cards the unlock banner is checked instead.
    */
   public static void startMissionEvent() {
      if(isPaused()) {
         return;
      }

      int miId = IceAgeCanvas.currentMission;
      int[] mIds = new int[15];
      int count = 0;

      for(int i = 0; i < 122; ++i) {
         if(IceAgeCanvas.eventTable[i][3] == miId) {
            mIds[count] = i;
            ++count;
         }

         if(IceAgeCanvas.eventTable[i][3] > miId) {
            break;
         }
      }

      if(count > 0) {
         int[] checks = new int[count];

         // The list is copied into an array of its exact length, as setupEventMenu and
         // updateEventPanel use its length as the card count.
         for(int ix = 0; ix < checks.length; ++ix) {
            checks[ix] = mIds[ix];
         }

         setupEventMenu(checks);
      } else {
         checkUnlockMission();
      }

   }

   /**
    * The banner index must fit its table: below 19 for collections, below 6 for unlock missions.
    * Sound 56 plays once as the banner comes within 100 of its resting place.
    */
   public static void drawMissionPanel() {
      if(IceAgeCanvas.bannerIsCollection) {
         if(!IceAgeCanvas.bannerVisible || IceAgeCanvas.bannerIndex < 0 || IceAgeCanvas.bannerIndex >= 19) {
            return;
         }
      } else if(!IceAgeCanvas.bannerVisible || IceAgeCanvas.bannerIndex < 0 || IceAgeCanvas.bannerIndex >= 6) {
         return;
      }

      MapController.drawLayer(70, 0, 6, 0 + IceAgeCanvas.bannerY, 0, -1, -1);
      if(IceAgeCanvas.bannerY >= -100 && IceAgeCanvas.bannerSoundPending) {
         queueMessage(56);
         IceAgeCanvas.bannerSoundPending = false;
      }

   }

   public static void setDefaultTitle() {
      IceAgeCanvas.defaultName = "ICE AGE";
   }

   /**
    * Collects the reward of completedCollection: columns 5 and 6 are added to stats 3 and 2, the
    * reward item is added, and state 6 marks it taken, which keeps isSlotDone from seeing it as
    * done; flags 4 and 16 save it.
    */
   public static void applySlotUpgrade() {
      int i1 = IceAgeCanvas.collections[IceAgeCanvas.completedCollection][5];
      int i2 = IceAgeCanvas.collections[IceAgeCanvas.completedCollection][6];
      int iBoss = IceAgeCanvas.collections[IceAgeCanvas.completedCollection][4];
      GameScreen.addStat(3, i1);
      GameScreen.addStat(2, i2);
      addItem(iBoss);
      IceAgeCanvas.slotStates[IceAgeCanvas.completedCollection][4] = GameScreen.sameValue(6);
      VillageSave.setFlag(4);
      VillageSave.setFlag(16);
   }

   private static void setPair(int[][] args, int index, int field0, int field1) {
      args[index][0] = field0;
      args[index][1] = field1;
   }

   /**
    * Empties the item list and sets every state of the 19×13 table to 0.
    */
   public static void resetBoardGrid() {
      IceAgeCanvas.dataRows = (int[][])null;
      IceAgeCanvas.slotStates = new int[19][13];

      for(int i = 0; i < 19; ++i) {
         for(int j = 0; j < 13; ++j) {
            IceAgeCanvas.slotStates[i][j] = GameScreen.sameValue(0);
         }
      }

   }

   /**
    * Plays track type after delay: currentSound is set even when nothing plays. A track with no
    * key, sound turned off, or no channel from chooseSlot plays nothing; a played one stamps
    * lastSoundTime and lastSoundFrame.
    */
   public static void scheduleTrigger(int type, int delay) {
      IceAgeCanvas.currentSound = type;
      int selectedIndex;
      if((selectedIndex = GameController2.findKeyForCode(type)) >= 0) {
         if(!IceAgeCanvas.soundEnabled) {
            return;
         }

         int slotIndex;
         if((slotIndex = chooseSlot(type)) >= 0) {
            sendRequest(slotIndex, type, selectedIndex, getPriority(type), delay);
            IceAgeCanvas.lastSoundTime = VillageSave.currentTimeOffset();
            IceAgeCanvas.lastSoundFrame = Platform.frameCounter;
         }
      }

   }

   /**
    * The strip is five rows wide: scrollLimit 400 gives rowSpacing 80, so row i sits at 81*i -
    * dayScrollX.
    */
   private static void loadSlotCount() {
      IceAgeCanvas.scrollLimit = GameController.getTileValue(34, 1, 5);
      IceAgeCanvas.rowSpacing = IceAgeCanvas.scrollLimit / 5;
   }

   /**
    * The player channel is only stopped when the sound system is ready, but channelSound is always
    * cleared.
    */
   public static void clearSlotState(int slot) {
      if(IceAgeCanvas.soundReady) {
         Sprite.stopChannel(slot);
      }

      IceAgeCanvas.channelSound[slot] = -1;
   }

   /**
    * True when a row holds id with a count above 0; a null list gives false.
    */
   public static boolean hasItem(int id) {
      boolean exists = false;
      if(IceAgeCanvas.dataRows == null) {
         return false;
      } else {
         int slotId = -1;

         for(int i = 0; i < IceAgeCanvas.dataRows.length; ++i) {
            if(id == IceAgeCanvas.dataRows[i][0] && IceAgeCanvas.dataRows[i][1] > 0) {
               slotId = i;
               break;
            }
         }

         if(slotId != -1) {
            exists = true;
         }

         return exists;
      }
   }

   /**
    * Finished-collection panel frame: the options button (18 when connected, 22 otherwise) is
    * active and fire presses it. A pending collection banner sends the village to state 0 and
    * starts the banner.
    */
   private static void updateSelectionPrompt() {
      int subId = 18;
      if(!GameController.isConnected()) {
         subId = 22;
      }

      MapController.dispatchAction(69, subId, subId, 0, 0, -1);
      int keyCode = Platform.getLastKey();
      if(keyCode == 11 || keyCode == 5) {
         MapController.executeAction(69, subId, -1);
      }

      if(IceAgeCanvas.collectionBannerPending) {
         GameWorld.changeState(0);
         beginScroll();
      }

   }

   /**
    * Sets the view and cell that drawCursor points at; resetTargetCell clears it.
    */
   public static void setTargetCell(int row, int col) {
      IceAgeCanvas.targetView = row;
      IceAgeCanvas.targetIndex = col;
   }

   /**
    * Commits today's streak and day, so checkDailyReward compares against them next time, turns
    * effects and music on, takes one from stat 5 while it is positive, and saves with flag 16.
    */
   public static void resetRoundCounters() {
      IceAgeCanvas.savedStreak = IceAgeCanvas.loginStreak;
      IceAgeCanvas.savedDay = IceAgeCanvas.currentDay;
      IceAgeCanvas.streakShown = false;
      IceAgeCanvas.setEffectsEnabled(true);
      IceAgeCanvas.setMusicEnabled(true);
      if(GameScreen.getStat(5) > 0) {
         GameScreen.addStat(5, -1);
      }

      IceAgeCanvas.dailyCounter = 0;
      VillageSave.setFlag(16);
   }

   /**
    * Draws one card: repeatCount is the speaker (1-based), msgId the layout (1-based), titleId the
    * text, rowArg and typeArg the offsets. A new title plays sound 57 once.
    */
   public static void showMissionCard(int repeatCount, int msgId, int titleId, int rowArg, int typeArg) {
      int idx = 0;
      int ox = 0;
      int oy = 0;
      if(IceAgeCanvas.eventTitle != titleId) {
         IceAgeCanvas.eventTitle = titleId;
         queueMessage(57);
      }

      // the first text box the title fits into is used
      if(LoadManager.countLines(60, IceAgeCanvas.hintElements[2][msgId - 1], IceAgeCanvas.getText(titleId)) > 1) {
         if(LoadManager.countLines(60, IceAgeCanvas.hintElements[3][msgId - 1], IceAgeCanvas.getText(titleId)) > 1) {
            idx = 2;
            ox = IceAgeCanvas.hintArrowX[2][msgId - 1];
            oy = IceAgeCanvas.hintArrowY[2][msgId - 1];
         } else {
            idx = 1;
            ox = IceAgeCanvas.hintArrowX[1][msgId - 1];
            oy = IceAgeCanvas.hintArrowY[1][msgId - 1];
         }
      } else {
         idx = 0;
         ox = IceAgeCanvas.hintArrowX[0][msgId - 1];
         oy = IceAgeCanvas.hintArrowY[0][msgId - 1];
      }

      // The speaker's portrait takes sprite field 5 from column 0 of its hintSpeakerFrames row and
      // frame field 7 from the column of the layout.
      GameController.setTileValue(60, IceAgeCanvas.hintElements[0][msgId - 1], 5, IceAgeCanvas.hintSpeakerFrames[repeatCount - 1][0]);
      GameController.setTileValue(60, IceAgeCanvas.hintElements[0][msgId - 1], 7, IceAgeCanvas.hintSpeakerFrames[repeatCount - 1][msgId]);
      GameController.drawSprite(Platform.graphics, 60, IceAgeCanvas.hintElements[0][msgId - 1], false, rowArg, typeArg - 0);
      // The text box chosen above is drawn in the same way from hintBoxFrames.
      GameController.setTileValue(60, IceAgeCanvas.hintElements[1][msgId - 1], 5, IceAgeCanvas.hintBoxFrames[idx][0]);
      GameController.setTileValue(60, IceAgeCanvas.hintElements[1][msgId - 1], 7, IceAgeCanvas.hintBoxFrames[idx][msgId]);
      GameController.drawSprite(Platform.graphics, 60, IceAgeCanvas.hintElements[1][msgId - 1], false, rowArg, typeArg);
      // The arrow at ox, oy of the chosen box is drawn only in some cases, for instance with no
      // arrow sprite made yet, at stage 9, for title 9245 or in village state 6.
      if(IceAgeCanvas.arrowSprite == null || getStageIndex() == 9 || IceAgeCanvas.eventStarted && !isPaused() && !IceAgeCanvas.customEvent || IceAgeCanvas.loadState == 0 && IceAgeCanvas.screenId == 8 || titleId == 9245 || IceAgeCanvas.currentState == 2 && IceAgeCanvas.hintActive || IceAgeCanvas.currentState == 6) {
         GameController.drawSprite(Platform.graphics, 60, IceAgeCanvas.hintElements[5][msgId - 1], false, rowArg + ox, typeArg + oy);
      }

      // The title is drawn into text element 2+idx, the box it fits in.
      IceAgeCanvas.drawText(Platform.graphics, IceAgeCanvas.getText(titleId), 60, IceAgeCanvas.hintElements[2 + idx][msgId - 1], rowArg, typeArg);
   }

   /**
    * Sets the player's top volume from volumeLevel; an error from the player is dropped.
    */
   public static final void applyVolume() {
      try {
         IceAgeCanvas.volume = IceAgeCanvas.volumeLevel;
         Sprite.setMaxVolume(IceAgeCanvas.volume);

      } catch (Exception ignored) {
      }

   }

   private static void showCreditsButton() {
      MapController.drawLayer(42, 72, 145, 0, 0, -1, -1);
   }

   /**
    * Top bar and HUD, then credits or help depending on showCredits.
    */
   public static void showHomeScreen() {
      showTopBar();
      showHud();
      if(IceAgeCanvas.showCredits) {
         showCreditsButton();
      } else {
         showHelpButton();
      }

   }

   /**
    * Collection whose columns 0 to 3 hold itemId. The break leaves only the inner loop, so with
    * several matches the last row wins; -1 when none holds it.
    */
   public static int findSlotIndex(int itemId) {
      int index = -1;

      for(int i = 0; i < IceAgeCanvas.collections.length; ++i) {
         for(int j = 0; j <= 3; ++j) {
            if(itemId == IceAgeCanvas.collections[i][j]) {
               index = i;
               break;
            }
         }
      }

      return index;
   }

   /**
    * Key 48 turns a card of several pages: action 60/22, then 60/21.
    */
   public static void acknowledgeChoice() {
      if(IceAgeCanvas.eventList.length > 1) {
         int keyCode = Platform.getLastKey();
         if(keyCode == 48) {
            MapController.executeAction(60, 22, -1);
            MapController.executeAction(60, 21, -1);
         }

         isPlaying(11);
      }

   }

   /**
    * Overlay C at the same place as row A of the same index.
    */
   private static void drawRowC(int arg1) {
      int panTy = (IceAgeCanvas.rowSpacing + 1) * arg1 - IceAgeCanvas.dayScrollX;
      MapController.drawLayer(35, 4, 4, panTy, 0, arg1, -1);
   }

   private static void resetTargetCell() {
      IceAgeCanvas.targetView = -1;
      IceAgeCanvas.targetIndex = -1;
   }

   /**
    * Banner motion: it slides 40 per frame, from -550 to rest in 14 frames (the last step ends at
    * 10), and bannerTime restarts on each of those frames. After 2 seconds at rest it slides back
    * by 40 until it reaches -550, then resetFlashState hides it.
    */
   public static void updateScrollAnim() {
      if(IceAgeCanvas.bannerIsCollection) {
         if(!IceAgeCanvas.bannerVisible || IceAgeCanvas.bannerIndex < 0 || IceAgeCanvas.bannerIndex >= 19) {
            return;
         }
      } else if(!IceAgeCanvas.bannerVisible || IceAgeCanvas.bannerIndex < 0 || IceAgeCanvas.bannerIndex >= 6) {
         return;
      }

      if(IceAgeCanvas.bannerShowing) {
         if(IceAgeCanvas.bannerY < 0) {
            IceAgeCanvas.bannerY += 40;
            IceAgeCanvas.bannerTime = currentTimeSeconds();
         } else if(currentTimeSeconds() - IceAgeCanvas.bannerTime >= 2) {
            IceAgeCanvas.bannerShowing = false;
         }
      } else if(IceAgeCanvas.bannerY > -550) {
         IceAgeCanvas.bannerY -= 40;
      } else {
         resetFlashState();
      }

   }

   /**
    * Adds one of itemId. A row holding it gains 1. Otherwise the item goes in front with count 1
    * and every row moves down one place; the list grows by 10 when the last row is in use, else
    * the last row falls off. Rows (4,2), (9,3) and eight empty ones, adding 7, give (7,1), (4,2),
    * (9,3) and seven empty ones. Negative ids are ignored; flag 4 saves.
    */
   public static void addItem(int itemId) {
      if(itemId < 0) {
         return;
      } else {
         int matchedRow = -1;
         // A missing list starts with 10 rows.
         if(IceAgeCanvas.dataRows == null || IceAgeCanvas.dataRows.length <= 0) {
            IceAgeCanvas.dataRows = new int[10][2];
         }

         int[][] copy = new int[IceAgeCanvas.dataRows.length][2];

         int i;
         for(i = 0; i < IceAgeCanvas.dataRows.length; ++i) {
            if(IceAgeCanvas.dataRows[i][0] == itemId) {
               ++IceAgeCanvas.dataRows[i][1];
               break;
            }

            matchedRow = i;
         }

         // matchedRow is the last index passed without a match, so it reaches the final index only
         // when no row holds the item.
         if(matchedRow != -1 && matchedRow == IceAgeCanvas.dataRows.length - 1) {
            for(i = 0; i < IceAgeCanvas.dataRows.length; ++i) {
               setPair(copy, i, IceAgeCanvas.dataRows[i][0], IceAgeCanvas.dataRows[i][1]);
            }

            boolean full = IceAgeCanvas.dataRows[IceAgeCanvas.dataRows.length - 1][0] >= 0 && IceAgeCanvas.dataRows[IceAgeCanvas.dataRows.length - 1][1] > 0;
            if(full) {
               IceAgeCanvas.dataRows = new int[copy.length + 10][2];
            }

            // the new item goes first, the old ones move down one place
            setPair(IceAgeCanvas.dataRows, 0, itemId, 1);

            for(i = 0; i < copy.length; ++i) {
               if(!full && i == copy.length - 1) {
                  break;
               }

               setPair(IceAgeCanvas.dataRows, i + 1, copy[i][0], copy[i][1]);
            }
         }

         VillageSave.setFlag(4);
      }
   }

   /**
    * Applies entry 0 of IceAgeCanvas to the first row holding itemId with a count above 0; false
    * when none does or the list is null.
    */
   public static boolean useItem(int itemId) {
      boolean success = false;
      if(IceAgeCanvas.dataRows == null) {
         return false;
      } else {
         int index = -1;

         for(int i = 0; i < IceAgeCanvas.dataRows.length; ++i) {
            if(itemId == IceAgeCanvas.dataRows[i][0] && IceAgeCanvas.dataRows[i][1] > 0) {
               index = i;
               break;
            }
         }

         if(hasItem(itemId)) {
            success = true;
            IceAgeCanvas.applyEntry(0, index);
         }

         return success;
      }
   }

   /**
    * Map input, skipped while the info panel is open. In the collection list, back or up (keys 1
    * or 8) returns to the tabs, and keys 2 or 14 enter the slot row with a grid of that
    * collection's used columns. Moving to another collection rebuilds that grid. In the slot row,
    * back or up on the first row returns to the list.
    */
   private static void handleMoveInput() {
      if(!IceAgeCanvas.infoOpen) {
         int keyCode = Platform.getLastKey();
         if(IceAgeCanvas.focusMode == 1) {
            if(keyCode == 1 || keyCode == 8) {
               IceAgeCanvas.focusMode = 0;
               queueMessage(90);
               return;
            }

            int count;
            if(keyCode == 2 || keyCode == 14) {
               IceAgeCanvas.focusMode = 2;
               count = getSlotTier(IceAgeCanvas.selectedIndex);
               ShopMenu.initScrollGrid(count, count, 1);
               Platform.clearKey();
               queueMessage(90);
               return;
            }

            ShopMenu.moveCursor();
            if(IceAgeCanvas.selectedIndex != IceAgeCanvas.lastMenuCursor) {
               IceAgeCanvas.lastMenuCursor = IceAgeCanvas.selectedIndex;
               count = getSlotTier(IceAgeCanvas.selectedIndex);
               ShopMenu.initScrollGrid(count, count, 1);
               return;
            }
         } else if(IceAgeCanvas.focusMode == 2) {
            if((keyCode == 1 || keyCode == 8) && IceAgeCanvas.gridCursor < IceAgeCanvas.gridColumns) {
               IceAgeCanvas.focusMode = 1;
               queueMessage(90);
            }

            ShopMenu.moveGridCursor();
         }

      }
   }

   /**
    * Ids 0 to 11 are effects; other tracks play at music volume and rank above effects in
    * chooseSlot.
    */
   public static boolean isValidSlot(int tx) {
      return tx >= 0 && tx <= 11;
   }

   /**
    * Closes the open card, then checks whether the current mission starts the unlock banner.
    */
   public static void resetAndReload() {
      resetSelectionState();
      checkUnlockMission();
   }

   /**
    * Smaller values win a channel in chooseSlot. Effects (ids 0..11) give way to every other track,
    * so an effect never cuts a tune; an empty channel (-1) has the lowest rank of all.
    */
   static int getPriority(int track) {
      if(track < 0) {
         return 2;
      }

      return isValidSlot(track) ? 1 : 0;
   }

   /**
    * A channel is locked while it still plays a track that is not an effect; chooseSlot neither
    * drops a repeat on it nor frees it after 400 ms.
    */
   static boolean isChannelLocked(int slot) {
      int track = IceAgeCanvas.channelSound[slot];
      // A tune that has ended no longer locks its channel, even though channelSound still names
      // it.
      return track >= 0 && !isValidSlot(track) && IceAgeCanvas.soundReady && Sprite.isPlaying();
   }

   /**
    * True while the sound player plays track.
    */
   static boolean isPlaying(int track) {
      if(!IceAgeCanvas.soundReady || !Sprite.isPlaying()) {
         return false;
      }

      // The playing sound is matched to a track through soundKeyMap.
      return GameController2.findKeyIndexValue(Sprite.getCurrentSoundId(), IceAgeCanvas.soundKeyMap) == track;
   }

   /**
    * Stops every channel that was started with track.
    */
   static void stopSoundById(int track) {
      for(int i = 0; i <= 0; ++i) {
         if(IceAgeCanvas.channelSound[i] == track) {
            clearSlotState(i);
         }
      }

   }

   // ----- village states, event cards and the guide -----

   /**
    * Village state 0 at the base level: the player is back in the home village. A new day found by
    * checkDailyReward (dailyPending) opens the streak board, village state 11 (startNewRound), once
    * the guide is over.
    */
   public static void initHomeState() {
      // pendingState -1 is required as well, so the streak screen doesn't replace another pending
      // change.
      if(IceAgeCanvas.dailyPending && !isPaused() && IceAgeCanvas.pendingState == -1) {
         GameWorld.changeState(11);
      }
   }

   /**
    * Leaving the board, village state 4 (refreshBoardView its init, refreshSceneState its update):
    * the board's info panel and the view switch (MapController's layout 21 sets dialogOpen) close,
    * and a drag or a pending cell is dropped.
    */
   public static void exitStageScreen() {
      IceAgeCanvas.infoOpen = false;
      IceAgeCanvas.dialogOpen = false;
      resetDrag();
   }

   /**
    * GameWorld.resetSelection, each logic frame of a scripted pause once its set-up is done: the open
    * card is confirmed with the fire keys (confirmAction).
    */
   public static void updateSetupEvents() {
      if(IceAgeCanvas.eventList != null) {
         confirmAction();
      }
   }

   /**
    * The same while the guide runs: the pending guide flag is taken back (resetPendingFlag), and a card of
    * several pages turns with key 48 (acknowledgeChoice).
    */
   public static void updatePausedEvents() {
      resetPendingFlag();
      if(IceAgeCanvas.eventList != null) {
         acknowledgeChoice();
      }
   }

   /**
    * The same otherwise: the card turns its pages and is closed with the fire keys (confirmEventChoice,
    * MapController action 60/21).
    */
   public static void updateEvents() {
      if(IceAgeCanvas.eventList != null) {
         confirmEventChoice();
      }
   }

   /**
    * The intro of the guide (stage 0): the camera held on the storm until stormTimer ran out
    * (GameWorld.updateCamera calls this every frame the timer stays at or below 0). The guide goes
    * on to its next stage, which ends the calls.
    */
   public static void onStormTimerEnd() {
      IceAgeCanvas.stormTimer = 0;
      // isStage also requires the guide to be running, so outside the guide only the timer is
      // zeroed.
      if(isStage(0)) {
         advanceStage();
      }
   }

   /**
    * LoadManager.startLoading: with a request pending, the visited village's record is not read again
    * once the visit was entered and saved (LoadManager sets villageEntered after the first save).
    */
   public static boolean isPursuitActive() {
      return IceAgeCanvas.villageEntered;
   }

   /**
    * A cancel or resume request while the guide runs: the guide is
    * skipped. It ends as its last stage ends it (updateMenuState, stage 13): done, the name entry
    * (village state 10) opens and the day is recorded (recordDailyDate ends the guide and saves); the
    * open card is closed.
    */
   public static void skipGuide() {
      // Outside the guide a skip does nothing.
      if(!isPaused()) {
         return;
      }
      resetSelectionState();
      IceAgeCanvas.tutorialDone = true;
      GameWorld.changeState(10);
      recordDailyDate();
   }
}
