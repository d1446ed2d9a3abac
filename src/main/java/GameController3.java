import javax.microedition.media.control.VolumeControl;

/**
 * Static helpers for the item board, the collection map, the login-streak strip, tutorial stages,
 * event dialogs, banners and sound channels; all state they read and write lives in Globals.
 */
public final class GameController3 {

   private static void drawBoardCells(int index, int pos) {
      // Cells sit on a 3-column grid whose pitch is 3 px less than the cell size, so neighbours
      // overlap by 3 px. pos counts live items from the list start. For pos 5 with listOffset 0:
      // column 2, row 1.
      int x = pos % 3 * (Globals.cellWidth - 3);
      int y = Globals.scrollY + (pos - Globals.listOffset) / 3 * (Globals.cellHeight - 3);
      int id = Globals.items[index][0];

      for(int i = 1; i <= 7; ++i) {
         short[] actorInfo = Globals.actorInfo[22][i];
         switch(actorInfo[0]) {
         case 1:
            boolean focused = Ui.isFocused(22, i, pos);
            Widgets.drawButton(MainCanvas.graphics, 22, i, focused, false, x, y);
            break;
         case 2:
            // the selected cell skips element 2, the other cells skip element 1
            if (Globals.focusMode == 1 && Globals.listOffset + Globals.listCursor == pos ? i == 2 : i == 1) {
               break;
            }

            // actorAlpha is reset before prepareActor, so the fade applies only when prepareActor
            // lowers it for this cell. Begin and end use the same test, so an opened effect is
            // always closed.
            Globals.actorAlpha = 100;
            Ui.prepareActor(22, i, id);
            if (Ui.hasEffect(22, i) && Globals.actorAlpha != 100) {
               MainCanvas.beginEffect(18);
               MainCanvas.setEffectValue(18, 1, Globals.actorAlpha);
            }

            Globals.drawActorWithImage(MainCanvas.graphics, 22, i, false, x, y, Globals.iconImage);
            if (Ui.hasEffect(22, i) && Globals.actorAlpha != 100) {
               MainCanvas.endEffect(18);
            }
            break;
         case 3:
            String text = buildLabelText(22, i, index, -1);
            if (i == 3 || i == 5) {
               if (pos == Globals.listCursor + Globals.listOffset && Globals.focusMode == 1) {
                  LayoutUtil.setProperty(22, i, 8, 2);
               } else {
                  LayoutUtil.setProperty(22, i, 8, 0);
               }
            }

            if (i == 3) {
               if (Globals.focusMode == 1) {
                  Globals.highlightRow = pos - Globals.listOffset;
               } else {
                  Globals.highlightRow = -2;
               }
            }

            Globals.drawActorText(MainCanvas.graphics, text, 22, i, x, y);
            // highlightRow holds only for this one text draw; resetting it to -1 keeps it off
            // later text.
            Globals.highlightRow = -1;
            break;
         case 4:
            Globals.drawActor(MainCanvas.graphics, 22, i, x, y);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Day numbers are whole days of Unix time (seconds / 86400). The body runs only on a day later
    * than lastRewardDay, so at most once per day.
    */
   public static void checkDailyReward() {
      if(Globals.lastRewardDay < currentTimeSeconds() / 86400) {
         Globals.currentDay = currentTimeSeconds() / 86400;
         Globals.loginStreak = Globals.savedStreak;
         // A consecutive day adds 1 to the streak. A gap of two or more days restarts the streak
         // at 1 when no day was saved yet (savedDay 0), and otherwise marks it broken. A day not
         // after savedDay changes nothing and sets no pending reward.
         if(Globals.currentDay > Globals.savedDay) {
            if(Globals.currentDay - Globals.savedDay > 1) {
               if(Globals.savedDay == 0) {
                  Globals.loginStreak = 1;
               } else {
                  Globals.streakBroken = true;
               }
            } else {
               ++Globals.loginStreak;
            }

            Globals.dailyPending = true;
         }

      }
   }

   public static void resetTurnState() {
      Globals.blinkCounter = 0;
      Globals.nameInput = Globals.defaultName;
      Globals.charIndex = 0;
      Globals.lastKey = -1;
   }

   /**
    * Disabling also stops every playing sound.
    */
   public static void setInputEnabled(boolean enable) {
      Globals.soundEnabled = enable;
      Globals.musicEnabled = enable;
      if(!enable) {
         Globals.stopAllSounds();
      }

   }

   public static void processGameState() {
      int keyCode;
      switch(getStageIndex()) {
      case 1:
      case 9:
         keyCode = MainCanvas.getKey();
         if(keyCode == 11 || keyCode == 5) {
            Ui.triggerAction(60, 21, -1);
            return;
         }
         break;
      case 2:
         if(Globals.tutorialStep == 0) {
            advanceStage();
            return;
         }
         break;
      case 3:
         return;
      case 4:
         return;
      case 5:
         short id5 = Globals.tutorialTargets[0][0];
         Ui.focusItem(id5);
         if(Ui.getCurrentCategory() == Globals.getItemCategory(id5) && !Globals.inputLocked) {
            keyCode = MainCanvas.getKey();
            if(keyCode == 11 || keyCode == 5) {
               Ui.triggerAction(12, 10, 0);
            }
         }

         if(Globals.tutorialStep == 3) {
            Ui.setTutorialHighlight(18, 1, 1, 0, 0, 0);
            return;
         }
         break;
      case 6:
         if(Globals.tutorialStep == 13) {
            advanceStage();
            return;
         }
         break;
      case 7:
         short id7 = Globals.tutorialTargets[0][0];
         if(Stock.getCount(id7) > 0 && PlayerStats.getUpgradeLevel(id7) > 1) {
            advanceStage();
            return;
         }

         Ui.setTutorialHighlight(-1, -1, -1, 0, 0, 0);
         return;
      case 8:
         if(Globals.tutorialStartTime == 0 && PlayerStats.getStat(0) == 1) {
            PlayerStats.addStat(1, 3);
         }

         if(PlayerStats.getStat(0) >= 2) {
            Globals.tutorialTime = currentTimeSeconds();
         }

         if(Globals.tutorialStartTime != 0 && Globals.tutorialStartTime != 0) {
            int diff = Globals.tutorialTime - Globals.tutorialStartTime;
            // Advances once tutorialTime is at least 2 seconds past the start time.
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
         if(EventManager.getProgress(10001) >= 4) {
            advanceStage();
         }

         Ui.setTutorialHighlight(-1, -1, -1, 0, 0, 0);
         return;
      case 13:
         if(Globals.tutorialStep == 0) {
            Globals.tutorialDone = true;
            SceneView.setMode(10);
            recordDailyDate();
         }
      }

   }

   private static void sendMenuEvent() {
      Ui.drawPanel(37, 7, 8, 0, 0, -1, -1);
   }

   public static int getStepCount() {
      return Globals.stepIndex;
   }

   /**
    * Must run before updateBoardBounds and any drawing, since those use the cell, tile and slot
    * sizes set here.
    */
   public static void loadLayoutMetrics() {
      Globals.listHeight = LayoutUtil.getProperty(22, 0, 5);
      Globals.listViewHeight = LayoutUtil.getProperty(22, 0, 6);
      Globals.listBounds[0] = LayoutUtil.getProperty(22, 0, 3);
      Globals.listBounds[1] = Globals.listBounds[0] + Globals.listHeight;
      Globals.sprites[18].c(Globals.rect, 42, 0, 0, 0);
      Globals.cellWidth = Globals.rect[2] - Globals.rect[0];
      Globals.cellHeight = Globals.rect[3] - Globals.rect[1];
      Globals.mapHeight = LayoutUtil.getProperty(24, 2, 5);
      Globals.mapBounds[0] = LayoutUtil.getProperty(24, 2, 3);
      Globals.mapBounds[1] = Globals.mapBounds[0] + Globals.mapHeight;
      LayoutUtil.getBounds(Globals.rect, 24, 0, false);
      Globals.tileSize = Globals.rect[2] - Globals.rect[0];
      LayoutUtil.getBounds(Globals.rect, 25, 0, false);
      Globals.slotWidth = Globals.rect[2] - Globals.rect[0];
   }

   private static void showCellInfo(int index) {
      Ui.drawPanel(23, 0, 13, 0, 0, index, -1);
   }

   public static boolean activateSlot(int id) {
      boolean activated = false;
      int index;
      if((index = findSlotIndex(id)) != -1) {
         activated = true;
         Globals.showEntry(1, index);
      }

      return activated;
   }

   /**
    * Number of filled reward columns among 0..3, taken as the highest non-negative column + 1.
    * Returns -1 for an index outside 0..18 or no filled column, so loops bounded by it run zero
    * times.
    */
   private static int getSlotTier(int index) {
      if(index >= 0 && index < 19) {
         if(Globals.collections[index][3] >= 0) {
            return 4;
         }

         if(Globals.collections[index][2] >= 0) {
            return 3;
         }

         if(Globals.collections[index][1] >= 0) {
            return 2;
         }

         if(Globals.collections[index][0] >= 0) {
            return 1;
         }
      }

      return -1;
   }

   /**
    * Returns the first matching row's count. A negative count, a missing item or an empty list all
    * give 0.
    */
   public static int getItemLevel(int id) {
      if(Globals.items != null && Globals.items.length > 0) {
         for(int i = 0; i < Globals.items.length; ++i) {
            if(Globals.items[i][0] == id) {
               return Globals.items[i][1] >= 0?Globals.items[i][1]:0;
            }
         }

         return 0;
      } else {
         return 0;
      }
   }

   public static void resetPendingFlag() {
      if(!isPaused()) {
         return;
      }

      if(Globals.pendingFlag) {
         Globals.pendingFlag = false;
      }

   }

   /**
    * The score table is loaded on demand and dropped at the end of every call, so each call
    * reloads it.
    */
   public static int computeDailyScore() {
      if(Globals.scoreTable == null) {
         MenuCursor.loadTable(4, 2);
      }

      int score = 0;
      int min = PlayerStats.getStat(0);
      if(Globals.scoreTable != null && min > 0 && Globals.loginStreak > 0) {
         // Level is capped at 50 (row stage - 1, so 0..49) and streak at 60, used directly as the
         // column. Level 73 with streak 90 reads scoreTable[49][60]; a level or streak of 0 yields
         // 0.
         int stage = min;
         int turn = Globals.loginStreak;
         if(stage > 50) {
            stage = 50;
         }

         if(turn >= 61) {
            turn = 60;
         }

         score = Globals.scoreTable[stage - 1][turn];
      }

      if(Globals.scoreTable != null) {
         Globals.scoreTable = (int[][])null;
      }

      return score;
   }

   public static void confirmAction() {
      int keyCode = MainCanvas.getKey();
      if(keyCode == 11 || keyCode == 5) {
         resetSelectionState();
      }

   }

   private static void updateScrollLimits() {
      updateBoardBounds();
      int sum;
      switch(Globals.viewMode) {
      case 0:
         Globals.extraRows = 2;
         // scrollY is 0 or negative, so -scrollY is the distance scrolled. Whole rows passed times
         // 3 gives the first visible item. For scrollY -250 and cellHeight 40: 250 / 50 = 5 rows,
         // so visibleStart is 15.
         Globals.visibleStart = -Globals.scrollY / (Globals.cellHeight + 10) * 3;
         if(Globals.visibleStart < 0) {
            Globals.visibleStart = 0;
         }

         // The visible rows are those that fit in listHeight plus extraRows spare rows. For
         // listHeight 300 and cellHeight 40: 6 + 2 = 8 rows, so visibleEnd = 15 + 24 - 1 = 38,
         // clamped to itemCount - 1.
         sum = Globals.listHeight / (Globals.cellHeight + 10) + Globals.extraRows;
         Globals.visibleEnd = Globals.visibleStart + sum * 3 - 1;
         if(Globals.visibleEnd >= Globals.itemCount) {
            Globals.visibleEnd = Globals.itemCount - 1;
         }
         break;
      default:
         break;
      }

      if(Globals.minScrollY > 0) {
         Globals.minScrollY = 0;
      }

   }

   public static void enterMainScreen() {
      showBoardHeader();
      showGoalPanel();
      showOptionsPanel();
   }

   private static void showTitle() {
      Ui.drawPanel(34, 0, 0, 0, 0, -1, -1);
   }

   private static void showOptionsPanel() {
      int id = 18;
      int event = 21;
      if(!EventManager.isOnline()) {
         id = 22;
         event = 23;
      }

      Ui.drawPanel(69, id, event, 0, 0, -1, -1);
   }

   private static void showRowA(int index) {
      int y = (Globals.rowSpacing + 1) * index - Globals.scrollOffset;
      computeRowState(index);
      Ui.drawPanel(35, 0, 2, y, 0, index, -1);
   }

   private static void showRetryPanel() {
      showLockOverlay();
      if(Globals.languageId != 17) {
         sendMenuEvent();
      } else {
         showContinueButton();
      }

   }

   private static void setSelectedIndex(int v) {
      Globals.stepIndex = v;
   }

   private static void drawSlotIcon(int index, int slot, int count, int offsetX) {
      // Centres slot in the slot-th of count equal parts of 454 px. For count 4 and slot 1: 454 *
      // 3 / 8 = 170, minus half of slotWidth.
      offsetX += 454 * (slot * 2 + 1) / (count * 2) - Globals.slotWidth / 2;
      Ui.drawPanel(25, 0, 14, offsetX, 0, index, slot);
   }

   public static void clearSelection() {
      Globals.selectedPanel = -1;
      Globals.selectedElement = -1;
      Globals.selectedArg = -1;
      updateSelectionPrompt();
   }

   public static void updateMenuState() {
      // While restricted, only stages 1 and 9 update.
      if(PlayerStats.restricted && getStageIndex() != 1 && getStageIndex() != 9) {
         return;
      }

      int[] menu;
      switch(getStageIndex()) {
      case 1:
         menu = new int[]{0, 1, 2, 3, 4, 5};
         Globals.needsClear = true;
         flushRenderState();
         if(getStepCount() == 0 && Globals.eventList == null) {
            setupEventMenu(menu);
         }
         break;
      case 2:
         return;
      case 3:
         menu = new int[]{6};
         if(Globals.tutorialStep == 0) {
            if(getStepCount() == 0 && Globals.eventList == null) {
               setupEventMenu(menu);
               setReadyFlag(false);
            }

            LayoutUtil.getBounds(Globals.rect, 8, 40, false);
            showPopupAt((Globals.rect[0] + Globals.rect[2]) / 2 + 1, Globals.rect[1], 1);
         }

         return;
      case 4:
         menu = new int[]{7};
         if(Globals.tutorialStep == 0) {
            if(getStepCount() == 0 && Globals.eventList == null) {
               setupEventMenu(menu);
               setReadyFlag(false);
            }

            LayoutUtil.getBounds(Globals.rect, 8, 35, false);
            showPopupAt(Globals.rect[0] - 18, (Globals.rect[1] + Globals.rect[3]) / 2 + 0, 3);
         }

         return;
      case 5:
         short id = Globals.tutorialTargets[0][0];
         if(Globals.tutorialStep == 2) {
            Ui.highlightItem(id);
         }

         Globals.arrowShown = false;
         break;
      case 6:
         short id6 = Globals.tutorialTargets[0][0];
         menu = new int[]{8};
         if(Globals.tutorialStep == 0) {
            if(getStepCount() == 0 && Globals.eventList == null) {
               setupEventMenu(menu);
               setReadyFlag(false);
            }

            Entity entity = EntityManager.getEntity(id6);
            entity.getBounds(Globals.rect);
            showPopupAt(SceneView.toScreenX(Globals.rect[0]), SceneView.toScreenY(Globals.rect[1]) - Globals.unitHeight / 2, 1);
            if(!Globals.arrowShown) {
               LayoutUtil.spawnEffect(Globals.rect[0], Globals.rect[1] + 35);
               Globals.arrowShown = !Globals.arrowShown;
            }
         }
         break;
      case 7:
         if(Globals.tutorialStep == 13) {
            LayoutUtil.getBounds(Globals.rect, 16, 13, false);
            showPopupAt(Globals.rect[2], (Globals.rect[1] + Globals.rect[3]) / 2, 2);
            resetSelectionState();
            return;
         }
         break;
      case 8:
         return;
      case 9:
         menu = new int[]{9, 10, 11, 12, 13, 14, 15};
         Globals.needsClear = true;
         flushRenderState();
         // Stage 9 keeps feeding its seven entries while the step count is still within the list.
         if(getStepCount() <= menu.length - 1) {
            setupEventMenu(menu);
         }

         Globals.arrowShown = false;
         return;
      case 10:
         if(!Globals.arrowShown) {
            Entity anchorEntity = EntityManager.getEntity(Globals.buildTargets[0][0]);
            anchorEntity.getAnchor(Globals.rect);
            LayoutUtil.spawnEffect(Globals.rect[0] - 0, Globals.rect[1] - -20);
            Globals.arrowShown = !Globals.arrowShown;
            Globals.arrowOffsetX = Globals.rect[0] - Globals.cameraX;
            Globals.arrowOffsetY = Globals.rect[1] - Globals.cameraY;
         }

         menu = new int[]{16};
         if(Globals.tutorialStep == 0 && getStepCount() == 0 && Globals.eventList == null) {
            setupEventMenu(menu);
            setReadyFlag(false);
         }
         break;
      case 11:
         if(Globals.tutorialStep == 0) {
            LayoutUtil.getBounds(Globals.rect, 8, 29, false);
            showPopupAt(Globals.rect[2], Globals.rect[1] - Globals.unitHeight / 2, 2);
         }

         Globals.arrowShown = false;
         return;
      case 12:
         short id12 = Globals.tutorialTargets[0][0];
         if(Globals.tutorialStep == 0 && PlayerStats.getUpgradeLevel(id12) <= 2) {
            Entity targetEntity = EntityManager.getEntity(id12);
            targetEntity.getBounds(Globals.rect);
            if(targetEntity.type == 2 || targetEntity.type == 3) {
               showPopupAt(SceneView.toScreenX(Globals.rect[0]), SceneView.toScreenY(Globals.rect[1]) - 100, 1);
            } else {
               showPopupAt(SceneView.toScreenX(Globals.rect[0]), SceneView.toScreenY(Globals.rect[1]) - 40, 1);
            }

            targetEntity.setState(1);
            if(!Globals.arrowShown) {
               LayoutUtil.spawnEffect(Globals.rect[0], Globals.rect[1]);
               Globals.arrowShown = !Globals.arrowShown;
            }
         }

         if(Globals.tutorialStep == 13) {
            LayoutUtil.getBounds(Globals.rect, 16, 13, false);
            showPopupAt(Globals.rect[2], (Globals.rect[1] + Globals.rect[3]) / 2, 2);
         }
      }

   }

   public static void resetDrag() {
      Globals.pendingSelection = -1;
      Globals.dragging = false;
      resetTargetCell();
   }

   public static void renderMenu() {
      flushRenderState();
      showTitle();
      if(Globals.streakBroken) {
         showRetryPanel();
      } else {
         showStatusBar();
      }

      Ui.beginPanel(34, 1);

      int i;
      for(i = 0; i < 5; ++i) {
         showRowA(i);
      }

      for(i = 0; i < 4; ++i) {
         showRowB(i);
      }

      // Scrolled down, the next block (rows 5..9) is drawn below; scrolled up, the previous block
      // (rows -5..-1) is drawn above. Each row sits at y = (rowSpacing + 1) * index -
      // scrollOffset.
      if(Globals.scrollOffset > 0) {
         for(i = 5; i < 10; ++i) {
            showRowA(i);
         }

         for(i = 5; i < 9; ++i) {
            showRowB(i);
         }
      }

      if(Globals.scrollOffset < 0) {
         for(i = -5; i < 0; ++i) {
            showRowA(i);
         }

         for(i = -5; i < -1; ++i) {
            showRowB(i);
         }
      }

      if(Globals.streakBroken) {
         // With a broken streak, rows from streak % 5 up to 4 get the extra overlay; streak 7
         // overlays rows 2..4.
         for(i = Globals.loginStreak % 5; i < 5; ++i) {
            drawRowC(i);
         }
      }

      Ui.endPanel();
   }

   /**
    * Updates the column states of all 19 collections from player data.
    */
   public static void updateCellStates() {
      for(int idx = 0; idx < 19; ++idx) {
         boolean push5 = false;

         int val;
         for(int col = 0; col <= 3; ++col) {
            val = Globals.collections[idx][col];
            int type = Ui.getIdType(val);
            int amount = Ui.getIdIndex(val, 100);
            int requiredDay = 0;
            int requiredAmount = -1;
            if(val >= 0 && type == 2) {
               requiredAmount = PlayerStats.getUpgradeLevel(val);
            }

            switch(type) {
            case 2:
               requiredDay = Globals.itemTable[amount][1];
               break;
            case 3:
               requiredDay = Globals.buildingTable[amount][3];
               break;
            }

            // Items without an upgrade level are recomputed on every call: 1 by default; 0 when
            // the required level is above stat 0, or when requiredDay is -1 and isSlotDone is
            // false for the item; 5 for a type 3 item that is in stock.
            if(requiredAmount <= 0) {
               Globals.slotStates[idx][col] = PlayerStats.encode(1);
               if(requiredDay > PlayerStats.getStat(0)) {
                  Globals.slotStates[idx][col] = PlayerStats.encode(0);
               } else if(requiredDay == -1 && !isSlotDone(Globals.collections[idx][col])) {
                  Globals.slotStates[idx][col] = PlayerStats.encode(0);
               }

               if(type == 3 && Stock.getCount(val) >= 1) {
                  Globals.slotStates[idx][col] = PlayerStats.encode(5);
               }
            } else if(requiredAmount == 1 && PlayerStats.decode(Globals.slotStates[idx][col]) < 2) {
               Globals.slotStates[idx][col] = PlayerStats.encode(2);
               push5 = true;
            } else if(requiredAmount == 2 && PlayerStats.decode(Globals.slotStates[idx][col]) < 3) {
               Globals.slotStates[idx][col] = PlayerStats.encode(3);
            } else if(requiredAmount == 3 && PlayerStats.decode(Globals.slotStates[idx][col]) < 4) {
               Globals.slotStates[idx][col] = PlayerStats.encode(4);
            } else if(requiredAmount == 4 && PlayerStats.decode(Globals.slotStates[idx][col]) < 5) {
               Globals.slotStates[idx][col] = PlayerStats.encode(5);
            }
         }

         // The first level-1 upgrade records the collection start time once, unless column 5 or
         // the start time is already set.
         if(push5 && PlayerStats.decode(Globals.slotStates[idx][5]) <= 0 && Globals.collectionStartTimes[idx] <= 0) {
            Globals.log("coll_start" + push5 + ",i=" + idx);
            Globals.collectionStartTimes[idx] = (int)(SystemUtil.elapsedMillis() / 1000L);
         }

         // At most one collection completes per call, and none while collectionCompleted is set.
         // Completion needs every tier column at state 5 or more; it unlocks the achievement and
         // marks column 4 with 5.
         if(!Globals.collectionCompleted && PlayerStats.decode(Globals.slotStates[idx][4]) < 5) {
            val = getSlotTier(idx);
            boolean done = true;

            for(int col = 0; col < val; ++col) {
               if(PlayerStats.decode(Globals.slotStates[idx][col]) < 5) {
                  done = false;
               }
            }

            if(done) {
               EventManager.unlockAchievement(19);
               Globals.collectionCompleted = true;
               Globals.completedCollection = idx;
               Globals.slotStates[idx][4] = PlayerStats.encode(5);
            }
         }
      }

   }

   public static void beginScroll() {
      Globals.bannerVisible = true;
      Globals.bannerShowing = true;
      Globals.bannerIndex = Globals.completedCollection;
      Globals.bannerY = -550;
      Globals.bannerTime = 0;
      Globals.bannerIsCollection = true;
   }

   private static void drawCursor() {
      if(Globals.targetView > -1 && Globals.targetIndex > -1) {
         if(Globals.viewMode == Globals.targetView && (Globals.targetIndex - Globals.targetIndex % 4) == Globals.listOffset) {
            LayoutUtil.getBounds(Globals.rect, 22, 6, false);
            showPopupAt(Globals.rect[2] + Globals.targetIndex % 3 * (Globals.cellWidth - 3) - 10, (Globals.rect[1] + Globals.rect[3]) / 2 + Globals.listCursor / 3 * (Globals.cellHeight - 3) + Globals.scrollY, 2);
         }

      }
   }

   private static void handleTurnInput() {
      int keyCode = MainCanvas.getKey();
      if(Globals.focusMode == 2 && !Globals.infoOpen && (keyCode == 11 || keyCode == 5 || keyCode == 18)) {
         sendMoveCommand();
      }

      handleMoveInput();
   }

   public static void setMapType(int type) {
      Globals.viewMode = type;
      Globals.mapScroll = 0;
      Globals.scrollY = 0;
      Globals.visibleStart = 0;
      updateBoardBounds();
      updateScrollLimits();
   }

   public static void refreshBoardView() {
      Globals.infoOpen = false;
      Globals.focusMode = 0;
      Globals.scrollY = 0;
      if(Globals.viewMode == 0) {
         Globals.altTab = false;
         MenuCursor.setGrid(Globals.itemCount, 3, 1);
         if(Globals.pendingSelection != -1) {
            Globals.focusMode = 1;
            // pendingSelection splits into a column and a row start: 7 gives listCursor 1 and
            // listOffset 6.
            Globals.listCursor = Globals.pendingSelection % 3;
            Globals.listOffset = Globals.pendingSelection - Globals.listCursor;
         }

         Globals.pendingSelection = -1;
      } else if(Globals.viewMode == 1) {
         Globals.setListCursor(0, 0, 19, 19, 1);
         if(Globals.openMode == 2) {
            Globals.focusMode = 1;
            Globals.menuCursor = Globals.lastMapIndex;
            Globals.lastMenuCursor = Globals.menuCursor;
         } else if(Globals.mapScroll != 0) {
            Globals.focusMode = 1;
            // mapScroll becomes a tile index: -230 with tileSize 41 gives 230 / 46 = 5.
            Globals.menuCursor = -Globals.mapScroll / (Globals.tileSize + 5);
            Globals.lastMenuCursor = Globals.menuCursor;
            Globals.mapScroll = 0;
         } else {
            Globals.menuCursor = 0;
            Globals.lastMenuCursor = 0;
         }

         int count = getSlotTier(Globals.menuCursor);
         MenuCursor.setGrid(count, count, 1);
      }

      updateCellStates();
   }

   public static void updateEventPanel() {
      if(Globals.eventList == null) {
         return;
      }

      int mid = 0;
      int bid = 0;
      int mfrx = -1;
      // While the tutorial runs, stages 3 and 4 offset the card by 60 on y, and stages 6 and 10 by
      // 105.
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

      // For a custom event, eventList holds five values directly: title text id, speaker, layout,
      // then x and y offsets. Otherwise each entry is an eventTable row chosen by the step count.
      if(Globals.customEvent) {
         mfrx = Globals.eventList[0];
         Globals.eventSpeaker = Globals.eventList[1];
         Globals.eventLayout = Globals.eventList[2];
         mid = Globals.eventList[3];
         bid = Globals.eventList[4];
      } else if(getStepCount() < Globals.eventList.length) {
         Globals.eventSpeaker = Globals.eventTable[Globals.eventList[getStepCount()]][0];
         Globals.eventLayout = Globals.eventTable[Globals.eventList[getStepCount()]][2];
         mfrx = Globals.eventTable[Globals.eventList[getStepCount()]][1];
      }

      // showMissionCard indexes speakerFrames with speaker - 1, so only speakers 1..length are
      // drawn.
      if(Globals.eventSpeaker > 0 && Globals.eventSpeaker <= DialogLayout.speakerFrames.length) {
         showMissionCard(Globals.eventSpeaker, Globals.eventLayout, mfrx, mid, bid);
      }

      if(Globals.eventList.length > 1 && !Globals.customEvent) {
         Ui.drawPanel(60, 22, 23, 0, 0, -1, -1);
      }

   }

   public static String buildLabelText(int actorType, int subId, int arg1, int arg2) {
      String text = "";
      int value = -1;
      switch(actorType) {
      case 9:
         switch(subId) {
         case 4:
            if(Globals.hintActive) {
               text = Globals.getText(8359);
            }
         default:
            break;
         }
         break;
      case 10:
         switch(subId) {
         case 3:
            text = Ui.formatNumber(PlayerStats.getStat(3));
            break;
         case 7:
            text = Ui.formatNumber(PlayerStats.getStat(2));
            break;
         case 12:
            text = Ui.formatNumber(PlayerStats.getStat(5));
         }
         break;
      case 11:
         switch(subId) {
         case 25:
            text = Globals.getText(Globals.categoryNames[Ui.getCurrentCategory()]);
         }
         break;
      case 22:
         if(arg1 >= 0 && Globals.items != null) {
            value = Globals.items[arg1][0];
         }

         switch(subId) {
         case 3:
            text = Ui.getItemText(12, 6, value);
            break;
         case 5:
            // The count label appears only for more than one unit.
            if(Globals.items[arg1][1] > 1) {
               text = Ui.joinText("x", new StringBuffer().append(Globals.items[arg1][1]).append("").toString());
            }
         }
         break;
      case 23:
         switch(subId) {
         case 4:
            text = Ui.joinText("x", Ui.formatNumber(Globals.collections[arg1][5]));
            break;
         case 7:
            text = Ui.joinText("x", Ui.formatNumber(Globals.collections[arg1][6]));
            break;
         case 10:
            text = Ui.joinText("x", "1");
         }
         break;
      case 24:
         switch(subId) {
         case 3:
            text = Globals.getText(Globals.collections[arg1][7]);
            break;
         case 4:
            text = Globals.getText(Globals.collections[arg1][8]);
         }
         break;
      case 25:
         if(arg1 >= 0 && arg2 >= 0) {
            value = Globals.collections[arg1][arg2];
         }

         switch(subId) {
         case 2:
            text = Ui.getItemText(12, 6, value);
            break;
         case 4:
            text = Ui.getItemText(12, 4, value);
            break;
         case 13:
            text = Ui.getItemText(12, 14, value);
         }
         break;
      case 35:
         if(subId == 1) {
            if(arg1 < 0) {
               // Rows -5..-1 are labelled days 1..5 of the previous block.
               arg1 += 5;
               text = new StringBuffer().append(Globals.getText(1042)).append(" ").append(arg1 + 1).toString();
            } else if(Globals.loginStreak % 5 == 0 && Globals.streakBroken) {
               text = new StringBuffer().append(Globals.getText(1042)).append(" ").append(Globals.loginStreak / 5 * 5 + (arg1 + 1)).toString();
            } else {
               text = new StringBuffer().append(Globals.getText(1042)).append(" ").append((Globals.loginStreak - 1) / 5 * 5 + (arg1 + 1)).toString();
            }

            // rowState, as last set by computeRowState, picks property 8: state 0 gives 2, state 1
            // gives 0, state 2 gives 1.
            if(Globals.rowState == 0) {
               LayoutUtil.setProperty(actorType, subId, 8, 2);
            } else if(Globals.rowState == 1) {
               LayoutUtil.setProperty(actorType, subId, 8, 0);
            } else if(Globals.rowState == 2) {
               LayoutUtil.setProperty(actorType, subId, 8, 1);
            }
         }
         break;
      case 36:
         if(subId == 3) {
            int woodNum = computeDailyScore();
            // languageId 17 puts the "x" after the number.
            if(Globals.languageId == 17) {
               text = Ui.joinText(Ui.formatNumber(woodNum), "x");
            } else {
               text = Ui.joinText("x", Ui.formatNumber(woodNum));
            }
         }
         break;
      case 37:
         if(subId == 1) {
            text = Globals.replaceToken(Globals.getText(3398), "{%0}", Globals.loginStreak + 1);
         } else if(subId == 8 || subId == 10) {
            text = Globals.replaceToken(Globals.getText(3399), "{%0}", getBonusLevel());
         }
         break;
      case 42:
         switch(subId) {
         case 3:
            if(Globals.cursorBlink) {
               text = new StringBuffer().append(Globals.nameInput).append("_").toString();
            } else {
               text = Globals.nameInput;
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
            text = Globals.getText(LayoutUtil.getProperty(actorType, subId, 11));
            if(Globals.upperCase) {
               text = text.toUpperCase();
            } else {
               text = text.toLowerCase();
            }
         default:
            break;
         }
         break;
      case 50:
         int iid2 = EventManager.getCurrentEvent();
         if(subId == 0) {
            text = Globals.getText(Globals.eventInfo[iid2][23]);
         } else if(subId == 1) {
            text = Globals.getText(Globals.eventInfo[iid2][22]);
         }
         break;
      case 51:
         int iid3 = EventManager.getCurrentEvent();
         if(subId == 1) {
            text = Globals.getText(Globals.eventInfo[iid3][23]);
         } else if(subId == 4 && Globals.eventInfo[iid3][24] != -1) {
            text = Globals.getText(Globals.eventInfo[iid3][24]);
         }
         break;
      case 52:
         int limit = -1;
         int nameStrId = -1;
         int iid = EventManager.getCurrentEvent();
         if(arg1 == 0) {
            limit = Globals.eventInfo[iid][16];
            nameStrId = Globals.eventInfo[iid][25];
         } else if(arg1 == 1) {
            limit = Globals.eventInfo[iid][17];
            nameStrId = Globals.eventInfo[iid][26];
         }

         // If "collected/limit" fits on one line in element 3, it is shown there and elements 5
         // and 6 stay blank. Otherwise element 3 is blank and the two parts go to elements 5 and
         // 6, swapped when languageId is 17.
         if(subId == 3 || subId == 6 || subId == 5) {
            text = Ui.joinThree(Ui.formatNumber(EventManager.getCollected(arg1, -1)), "/", Ui.formatNumber(limit));
            if(Widgets.countLines(actorType, 3, text) <= 1) {
               if(subId == 6 || subId == 5) {
                  text = "";
               }
            } else if(subId == 5) {
               text = Ui.formatNumber(EventManager.getCollected(arg1, -1));
               if(Globals.languageId == 17) {
                  text = Ui.formatNumber(limit);
               }
            } else if(subId == 6) {
               text = new StringBuffer().append("/").append(Ui.formatNumber(limit)).toString();
               if(Globals.languageId == 17) {
                  text = new StringBuffer().append("/").append(Ui.formatNumber(EventManager.getCollected(arg1, -1))).toString();
               }
            } else if(subId == 3) {
               text = "";
            }
         } else if(subId == 4) {
            text = Globals.getText(nameStrId);
         } else if(subId == 12) {
            int remainTime = EventManager.getRemainingTime(arg1);
            text = LayoutUtil.replaceToken(Globals.getText(11268), "{%0}", Ui.formatNumber(remainTime));
         }
         break;
      case 63:
         text = SystemUtil.getDebugText(actorType, subId);
         break;
      case 64:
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
            if(Globals.jackpotEnabled) {
               text = "Jackpot:On";
            }
         } else if(subId == 16) {
            text = "Fake Invite:Off";
         } else if(subId == 2) {
            text = "Unlock Mis";
         } else if(subId == 5) {
            text = "Unlock Goods";
         } else if(subId == 8) {
            text = new StringBuffer().append(PlayerStats.getStat(0)).append(": Lvl.up").toString();
         } else if(subId == 18) {
            text = "Skip Tutorial";
         } else if(subId == 14) {
            text = "Skip Quest";
         } else if(subId == 10) {
            text = "Reset Game";
         }
         break;
      case 68:
         int iid1 = EventManager.getCurrentEvent();
         if(subId == 0) {
            text = Globals.getText(Globals.eventInfo[iid1][23]);
         } else if(subId == 6) {
            if(PlayerStats.decode(Globals.rewardSlots[0][1]) == 3) {
               text = Ui.getItemText(12, 6, Globals.eventInfo[iid1][12]);
            } else {
               text = Ui.formatNumber(PlayerStats.decode(Globals.rewardSlots[0][0]));
            }
         } else if(subId == 9) {
            if(PlayerStats.decode(Globals.rewardSlots[1][1]) == 3) {
               text = Ui.getItemText(12, 6, Globals.eventInfo[iid1][12]);
            } else {
               text = Ui.formatNumber(PlayerStats.decode(Globals.rewardSlots[1][0]));
            }
         } else if(subId == 12) {
            if(PlayerStats.decode(Globals.rewardSlots[2][1]) == 3) {
               text = Ui.getItemText(12, 6, Globals.eventInfo[iid1][12]);
            } else {
               text = Ui.formatNumber(PlayerStats.decode(Globals.rewardSlots[2][0]));
            }
         } else if(subId == 1) {
            text = Globals.getText(Globals.eventInfo[iid1][27]);
         }
         break;
      case 69:
         switch(subId) {
         case 2:
         case 3:
            text = LayoutUtil.replaceToken(Globals.getText(3254), "{%0}", Globals.getText(Globals.collections[Globals.completedCollection][7]));
            break;
         case 11:
            text = buildLabelText(23, 4, Globals.completedCollection, arg2);
            break;
         case 14:
            text = buildLabelText(23, 7, Globals.completedCollection, arg2);
            break;
         case 17:
            text = buildLabelText(23, 10, Globals.completedCollection, arg2);
         }
         break;
      case 70:
         switch(subId) {
         case 2:
         case 3:
            // Collection banners leave elements 2 and 3 blank; mission banners show the mission id
            // in element 3.
            if(Globals.bannerIsCollection) {
               text = "";
               break;
            }

            if(subId == 3) {
               text = new StringBuffer().append("").append(Globals.unlockMissions[Globals.bannerIndex][0]).toString();
            }
            break;
         case 5:
            if(Globals.bannerIsCollection) {
               text = Globals.getText(Globals.collections[Globals.bannerIndex][9]);
            } else {
               text = Globals.getText(Globals.unlockMissions[Globals.bannerIndex][1]);
            }
            break;
         case 6:
            if(Globals.bannerIsCollection) {
               text = Globals.getText(Globals.collections[Globals.bannerIndex][10]);
            } else {
               text = Globals.getText(Globals.unlockMissions[Globals.bannerIndex][4]);
            }
         }
         break;
      case 79:
         if(subId == 15) {
            text = "Please input unlock mission id!";
         } else if(subId == 16) {
            text = new StringBuffer().append("").append(Globals.debugMissionId).toString();
         }
      }

      return text;
   }

   public static int getStageIndex() {
      return Globals.stageIndex;
   }

   private static void showHud() {
      Ui.drawPanel(42, 1, 9, 0, 0, -1, -1);
   }

   private static void showStatusBar() {
      Ui.drawPanel(36, 0, 5, 0, 0, -1, -1);
   }

   private static void checkUnlockMission() {
      int miId = PlayerStats.currentMission;
      if(Globals.unlockMissions == null) {
         return;
      }

      // There are six unlock missions; the first whose id matches starts the banner above the
      // screen.
      for(int i = 0; i < 6; ++i) {
         if(Globals.unlockMissions[i][0] == miId) {
            Globals.bannerVisible = true;
            Globals.bannerShowing = true;
            Globals.bannerIndex = i;
            Globals.bannerY = -550;
            Globals.bannerTime = 0;
            Globals.bannerIsCollection = false;
            queueMessage(56);
            break;
         }
      }

   }

   private static void showTopBar() {
      Ui.drawPanel(42, 0, 0, 0, 0, -1, -1);
   }

   private static void handleBoardTouch() {
      int keyCode;
      if(Globals.focusMode == 1) {
         keyCode = MainCanvas.getKey();
         // Up keys on the top row (cursor 0..2) leave the grid.
         if((keyCode == 1 || keyCode == 8) && (Globals.listCursor == 0 || Globals.listCursor == 1 || Globals.listCursor == 2)) {
            Globals.focusMode = 0;
            queueMessage(90);
         }

         MenuCursor.updateHorizontal();
      }

      keyCode = MainCanvas.getKey();
      if(Globals.focusMode == 1 && (keyCode == 11 || keyCode == 5)) {
         Ui.openActionMenu(22, 6, Globals.listCursor + Globals.listOffset);
      }

      updateTouchDrag();
   }

   public static int currentTimeSeconds() {
      return (int)(SystemUtil.currentMillis() / 1000L);
   }

   /**
    * The arrow sprite is created once and reused, and an unknown type keeps the previous
    * animation. Each call advances the animation by one frame delta, so call it once per frame.
    */
   public static void showPopupAt(int x, int y, int type) {
      if(Globals.arrowSprite == null) {
         Globals.arrowSprite = new AnimatedSprite();
         Globals.arrowSprite.setSprite(Globals.sprites[136]);
      }

      switch(type) {
      case 0:
         Globals.arrowSprite.setAnimation(0, -1);
         break;
      case 1:
         Globals.arrowSprite.setAnimation(3, -1);
         break;
      case 2:
         Globals.arrowSprite.setAnimation(2, -1);
         break;
      case 3:
         Globals.arrowSprite.setAnimation(1, -1);
      }

      Globals.arrowSprite.setPosition(x, y);
      Globals.arrowSprite.update(MainCanvas.frameDelta);
      Globals.arrowSprite.draw();
   }

   public static void refreshSceneState() {
      if(Globals.viewMode == 0) {
         if(Globals.pendingSelection != -1) {
            Globals.altTab = false;
            MenuCursor.setGrid(Globals.itemCount, 3, 1);
            Globals.focusMode = 1;
            Globals.listCursor = Globals.pendingSelection % 3;
            Globals.listOffset = Globals.pendingSelection - Globals.listCursor;
         }

         Globals.pendingSelection = -1;
      }

      Globals.selectedPanel = -1;
      Globals.selectedElement = -1;
      Globals.selectedArg = -1;
      if(Globals.viewMode == 0) {
         handleBoardTouch();
      } else if(Globals.viewMode == 1) {
         handleTurnInput();
      }

      updateScrollLimits();
      handleFocusInput();
   }

   /**
    * Clears the current event; sound 11 is stopped only for a non-custom event.
    */
   public static void resetSelectionState() {
      if(!Globals.customEvent) {
         Globals.stopSoundById(11);
      }

      Globals.eventList = null;
      Globals.eventStarted = false;
      setSelectedIndex(0);
      Globals.customEvent = false;
      Globals.eventReady = true;
      Globals.eventMultiPage = false;
      Globals.eventSoundPending = true;
   }

   private static void updateAutoScroll() {
      // Only a streak at a multiple of 5 animates: after 3 seconds the strip scrolls 10 px per
      // frame until scrollLimit, and only then is input accepted. Any other streak accepts input
      // at once.
      if(Globals.loginStreak % 5 != 0) {
         Globals.streakShown = true;
      }

      int keyCode;
      if(Globals.streakShown) {
         keyCode = MainCanvas.getKey();
         if(keyCode == 11 || keyCode == 5) {
            Ui.triggerAction(36, 4, -1);
         }
      }

      if(!Globals.streakShown && currentTimeSeconds() - Globals.streakStartTime >= 3) {
         if(Globals.scrollOffset < Globals.scrollLimit) {
            Globals.scrollOffset += 10;
         } else {
            Globals.streakShown = !Globals.streakShown;
         }
      }

   }

   public static boolean hasPendingDownload(boolean missionOnly) {
      if(Globals.soundReady) {
         for(int i = 0; i < 1; ++i) {
            try {
               if(AnimatedSprite.isChannelActive(i)) {
                  int downloadKind = AnimatedSprite.getChannelSound(i);
                  int kind1 = SoundManager.mapSound(downloadKind, Globals.soundBank);
                  boolean download1 = isValidSlot(kind1);
                  // With missionOnly, returns true if channel 0 plays an id in 0..11; without it,
                  // true for any other id. Exceptions count as nothing playing.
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
    * Only the first list is kept. A later call while eventList is set leaves the list as is and
    * only refreshes the flags.
    */
   private static void setupEventMenu(int[] list) {
      Globals.customEvent = false;
      Globals.eventReady = true;
      if(Globals.eventList == null) {
         Globals.eventStarted = true;
         Globals.eventList = list;
      }

      // A multi-page event stops a playing effect other than 11 and starts sound 11 once;
      // resetSelectionState sets eventSoundPending again.
      if(Globals.eventList.length > 1) {
         Globals.eventMultiPage = true;
         if(hasPendingDownload(true) && Globals.currentSound != 11) {
            Globals.stopSoundById(Globals.currentSound);
         }

         if(!SoundManager.isPlaying(11) && Globals.eventSoundPending) {
            scheduleTrigger(11, 1);
            Globals.eventSoundPending = false;
         }
      }

   }

   private static void showGoalPanel() {
      int subId = 17;
      int arg2 = 0;
      if(Globals.collections[Globals.completedCollection][4] < 0) {
         subId = 14;
         arg2 = 50;
      }

      Ui.drawPanel(69, 9, subId, arg2, 0, -1, -1);
   }

   private static void advanceTurn() {
      // The rewind scrolls 10 px per frame towards -scrollLimit while the streak is 5 or more. The
      // streak then restarts at 1 and is no longer broken.
      if(Globals.streakRewinding) {
         if(Globals.scrollOffset > -Globals.scrollLimit && Globals.loginStreak >= 5) {
            Globals.scrollOffset -= 10;
         } else {
            Globals.streakRewinding = !Globals.streakRewinding;
            Globals.loginStreak = 1;
            Globals.streakBroken = false;
         }

      } else {
         int keyCode = MainCanvas.getKey();
         MenuCursor.updateVertical();
         Globals.selectedPanel = 37;
         Globals.selectedElement = Globals.menuOptions[Globals.menuCursor];
         if(keyCode == 11 || keyCode == 5) {
            Ui.triggerAction(37, Globals.menuOptions[Globals.menuCursor], -1);
         }

      }
   }

   private static void drawBoard() {
      Ui.beginPanel(22, 0);
      int rendered = 0;
      // visibleMax is the smaller of listVisible and the number of items left after listOffset.
      int visibleMax = Globals.listCount - Globals.listOffset > Globals.listVisible?Globals.listVisible:Globals.listCount - Globals.listOffset;
      if(Globals.items != null && Globals.items.length > 0) {
         for(int i = 0; i < Globals.items.length; ++i) {
            // Only live rows (id >= 0, count > 0) get a position. Rows before listOffset or past
            // the window still advance the count without drawing, so positions line up with
            // listOffset + listCursor.
            if(Globals.items[i][0] >= 0 && Globals.items[i][1] > 0) {
               if(rendered < Globals.listOffset) {
                  ++rendered;
               } else if(rendered < Globals.listOffset + visibleMax) {
                  drawBoardCells(i, rendered);
                  ++rendered;
               } else {
                  ++rendered;
               }
            }
         }
      }

      drawCursor();
      Ui.endPanel();
   }

   public static void drawScene() {
      drawHeader();
      if(Globals.viewMode == 0) {
         drawBoard();
      } else if(Globals.viewMode == 1) {
         drawMapView();
      }

   }

   private static void showRowB(int index) {
      int y = (Globals.rowSpacing + 1) * index - Globals.scrollOffset;
      Ui.drawPanel(35, 3, 3, y, 0, index, -1);
   }

   private static void showHelpButton() {
      Ui.drawPanel(42, 10, 71, 0, 0, -1, -1);
   }

   /**
    * Moving to the next stage also clears the current event.
    */
   public static void advanceStage() {
      ++Globals.stageIndex;
      resetSelectionState();
   }

   private static void drawTileStack(int index) {
      Ui.drawPanel(24, 0, 4, 0, 0, index, -1);
      int count = getSlotTier(index);

      for(int i = 0; i < count; ++i) {
         drawSlotIcon(index, i, count, 0);
      }

   }

   public static int getBonusLevel() {
      // Streaks 0..9 give 2; a streak of 25 gives 4.
      return Globals.loginStreak / 10 + 2;
   }

   public static void updateMoveCursor() {
      Globals.selectedPanel = -1;
      Globals.selectedElement = -1;
      Globals.selectedArg = -1;
      if(Globals.streakBroken) {
         if(Globals.menuOptions[0] != 3 || Globals.menuMode != 1) {
            int[] dirs = new int[]{3, 5};
            Globals.menuCursor = 0;
            MenuCursor.setOptions(0, dirs, 2, 1);
         }

         advanceTurn();
      } else {
         updateAutoScroll();
      }

   }

   public static void computeMoveFlags(int y, int x) {
      // A fresh array is made on each call, so every flag not set below is false. The flags follow
      // the cell's decoded state: 0, 1..4, or 5.
      Globals.menuFlags = new boolean[15];
      if(Globals.listCursor + Globals.listOffset != x || Globals.focusMode != 2) {
         Globals.menuFlags[0] = false;
         Globals.menuFlags[1] = true;
      } else {
         Globals.menuFlags[0] = true;
      }

      Globals.menuFlags[2] = true;
      Globals.menuFlags[3] = true;
      if(PlayerStats.decode(Globals.slotStates[y][x]) == 0) {
         Globals.menuFlags[4] = true;
      } else if(PlayerStats.decode(Globals.slotStates[y][x]) >= 1 && PlayerStats.decode(Globals.slotStates[y][x]) <= 4) {
         Globals.menuFlags[12] = true;
         Globals.menuFlags[13] = true;
         Globals.menuFlags[8] = true;
         if(PlayerStats.decode(Globals.slotStates[y][x]) == 1) {
            Globals.menuFlags[5] = true;
            Globals.menuFlags[6] = true;
            Globals.menuFlags[7] = true;
         } else if(PlayerStats.decode(Globals.slotStates[y][x]) == 2) {
            Globals.menuFlags[9] = true;
            Globals.menuFlags[6] = true;
            Globals.menuFlags[7] = true;
         } else if(PlayerStats.decode(Globals.slotStates[y][x]) == 3) {
            Globals.menuFlags[9] = true;
            Globals.menuFlags[10] = true;
            Globals.menuFlags[7] = true;
         } else if(PlayerStats.decode(Globals.slotStates[y][x]) == 4) {
            Globals.menuFlags[9] = true;
            Globals.menuFlags[10] = true;
            Globals.menuFlags[11] = true;
         }
      } else if(PlayerStats.decode(Globals.slotStates[y][x]) == 5) {
         Globals.menuFlags[14] = true;
      }

   }

   private static void sendMoveCommand() {
      Ui.triggerAction(25, 0, Globals.listCursor);
   }

   private static void drawHeader() {
      if(Globals.viewMode == 0) {
         LayoutUtil.drawElement(MainCanvas.graphics, 21, 1, false, 0, 0);
      } else if(Globals.viewMode == 1) {
         LayoutUtil.drawElement(MainCanvas.graphics, 21, 0, false, 0, 0);
      }

      LayoutUtil.drawElement(MainCanvas.graphics, 21, 2, false, 0, 0);
      Ui.drawPanel(21, 7, 15, 0, 0, -1, -1);
   }

   public static void incrementCounter() {
      ++Globals.stepIndex;
   }

   private static void showContinueButton() {
      Ui.drawPanel(37, 9, 10, 0, 0, -1, -1);
   }

   public static void confirmEventChoice() {
      acknowledgeChoice();
      int keyCode = MainCanvas.getKey();
      if(keyCode == 11 || keyCode == 5) {
         Ui.triggerAction(60, 21, -1);
      }

   }

   private static void flushRenderState() {
      // The screen is cleared once per needsClear request; redrawRequested is reset on every call.
      if(Globals.needsClear) {
         Globals.needsClear = false;
         SceneView.invalidate();
         int color = -1358954496;
         MainCanvas.setColor(-1358954496);
         MainCanvas.fillRect(MainCanvas.graphics, 0, 0, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
      }

      Globals.redrawRequested = false;
   }

   public static void redrawEvents() {
      Globals.needsClear = true;
      flushRenderState();
      updateEventPanel();
   }

   public static void startNewRound() {
      Globals.scrollOffset = 0;
      Globals.streakStartTime = currentTimeSeconds();
      loadSlotCount();
      Globals.needsClear = true;
      Globals.dailyPending = !Globals.dailyPending;
      queueMessage(73);
      // A round always starts with a streak of at least 1.
      if(Globals.loginStreak < 1) {
         Globals.loginStreak = 1;
      }

   }

   private static void setReadyFlag(boolean v) {
      Globals.eventReady = v;
   }

   private static void updateBoardBounds() {
      switch(Globals.viewMode) {
      case 0:
         int curCount = 0;
         if(Globals.items != null && Globals.items.length > 0) {
            // itemCount counts only the leading run of live rows and stops at the first negative
            // id or count of 0 or less, so live rows are expected to be packed at the front.
            for(int i = 0; i < Globals.items.length && Globals.items[i][0] >= 0; ++i) {
               if(Globals.items[i][1] <= 0) {
                  break;
               }

               ++curCount;
            }
         }

         Globals.itemCount = curCount;
         boolean dzEven = Globals.itemCount % 3 == 0;
         // minScrollY is the negative scroll that brings the last row into view. Rows are
         // itemCount / 3 rounded up, with a 10 px gap. For 7 items: 3 rows, so minScrollY =
         // listViewHeight - 3 * (cellHeight + 10).
         if(Globals.itemCount <= 3) {
            Globals.minScrollY = 0;
         } else if(dzEven) {
            Globals.minScrollY = Globals.listViewHeight - curCount / 3 * (10 + Globals.cellHeight);
         } else {
            Globals.minScrollY = Globals.listViewHeight - (curCount / 3 + 1) * (10 + Globals.cellHeight);
         }
         break;
      case 1:
         // The map always holds 19 tiles with a 5 px gap between them.
         Globals.minScrollY = Globals.mapHeight - 19 * (5 + Globals.tileSize);
      }

      // A list shorter than the view gives a positive value; clamping it to 0 means no scrolling.
      if(Globals.minScrollY > 0) {
         Globals.minScrollY = 0;
      }

   }

   /**
    * True only when some collection has itemId in column 4 and its column-4 state decodes to
    * exactly 5.
    */
   private static boolean isSlotDone(int itemId) {
      if(itemId <= -1) {
         return false;
      } else {
         for(int i = 0; i < 19; ++i) {
            if(Globals.collections[i][4] == itemId && PlayerStats.decode(Globals.slotStates[i][4]) == 5) {
               return true;
            }
         }

         return false;
      }
   }

   private static void showBoardHeader() {
      Ui.drawPanel(69, 0, 8, 0, 0, -1, -1);
   }

   /**
    * Sets and returns rowState for one row of the five-day streak strip. Rows -5..-1 (previous
    * block) and rows 0..4 map to days 1..5; rows 5 and up are always state 2.
    */
   private static int computeRowState(int arg1) {
      Globals.rowState = -1;
      int act1 = arg1 + 1;
      if(act1 <= 0) {
         act1 += 5;
      }

      if(act1 > 5) {
         Globals.rowState = 2;
      } else if(act1 == 5) {
         Globals.rowState = 2;
         if(Globals.loginStreak % 5 == 0) {
            Globals.rowState = 1;
         }
      } else {
         // With the streak at a multiple of 5, days 1..4 are state 0 and day 5 is state 1.
         // Otherwise, with streak 7 (7 % 5 = 2): day 1 is state 0, day 2 is state 1, and days 3..5
         // are state 2.
         if(Globals.loginStreak % 5 == 0) {
            Globals.rowState = 0;
            if(act1 == 5) {
               Globals.rowState = 1;
            }
         } else {
            Globals.rowState = 2;
            if(act1 < Globals.loginStreak % 5) {
               Globals.rowState = 0;
            } else if(act1 == Globals.loginStreak % 5) {
               Globals.rowState = 1;
            }
         }

         // A broken streak at a multiple of 5 shows days 1..4 as state 2.
         if(Globals.loginStreak % 5 == 0 && Globals.streakBroken) {
            Globals.rowState = 2;
         }
      }

      return Globals.rowState;
   }

   private static void showLockOverlay() {
      Ui.drawPanel(37, 0, 6, 0, 0, -1, -1);
   }

   private static void resetFlashState() {
      Globals.bannerSoundPending = true;
      Globals.bannerVisible = false;
      Globals.bannerShowing = false;
      Globals.bannerIndex = -1;
      Globals.bannerY = -550;
      Globals.bannerTime = 0;
   }

   public static void queueMessage(int id) {
      Globals.playSound(id, 1);
   }

   public static void handleKeyInput() {
      Globals.selectedPanel = -1;
      Globals.selectedElement = -1;
      Globals.selectedArg = -1;
      ++Globals.blinkCounter;
      // The cursor blinks on a 20-frame cycle and shows for counts 10..19 of every 20.
      if(Globals.blinkCounter % 20 >= 10) {
         Globals.cursorBlink = true;
      } else {
         Globals.cursorBlink = false;
      }

      int keyCode = MainCanvas.getKey();
      if(keyCode == 19) {
         Ui.triggerAction(42, 7, -1);
      }

      if(keyCode == 60 || keyCode == 5) {
         Ui.triggerAction(42, 4, -1);
      }

      if(keyCode == 61 && Globals.nameInput.length() > 0) {
         Ui.triggerAction(42, 10, -1);
      }

      if(keyCode == 59) {
         Ui.triggerAction(42, 14, -1);
      }

      int keyIndex = -1;

      for(int i = 0; i < Globals.keyCodes.length; ++i) {
         if(keyCode == Globals.keyCodes[i]) {
            keyIndex = i;
            break;
         }
      }

      if(keyIndex != -1) {
         long elapsed = System.currentTimeMillis() - Globals.lastKeyTime;
         int length = Globals.nameInput.length();
         boolean appended = false;
         // The name holds at most 9 characters; a key pressed at 9 adds nothing and plays sound 74
         // instead of 83.
         if(Globals.nameInput.length() <= 9) {
            if(!Globals.symbolMode && Globals.nameInput.length() < 9) {
               Globals.charIndex = 0;
               Globals.nameInput = new StringBuffer().append(Globals.nameInput).append(Globals.upperCase?Globals.keyChars[keyIndex][Globals.charIndex]:Globals.keyChars[keyIndex][Globals.charIndex].toLowerCase()).toString();
               appended = true;
            } else if(Globals.symbolMode && Globals.nameInput.length() < 9) {
               // In symbol mode, the last key in keyCodes uses its first character and every other
               // key its second.
               if(keyIndex == Globals.keyCodes.length - 1) {
                  Globals.charIndex = 0;
               } else {
                  Globals.charIndex = 1;
               }

               Globals.nameInput = new StringBuffer().append(Globals.nameInput).append(Globals.upperCase?Globals.keyChars[keyIndex][Globals.charIndex]:Globals.keyChars[keyIndex][Globals.charIndex].toLowerCase()).toString();
               appended = true;
            }

            if(appended) {
               queueMessage(83);
            } else {
               queueMessage(74);
            }
         }

         // lastKey and lastKeyTime update while the name is short, or at full length only for a
         // repeat of the same key within 1000 ms.
         if(length < 9 || elapsed < 1000L && length == 9 && keyCode == Globals.lastKey) {
            Globals.lastKeyTime = System.currentTimeMillis();
            Globals.lastKey = keyCode;
         }
      }

   }

   private static void updateTouchDrag() {
      Globals.listTouched = Globals.isTouchInside(22, 0, 0, 0);
      if(MainCanvas.isPointerPressed()) {
         Globals.dragActive = Globals.listTouched;
      }

      // Releasing the pointer ends the drag only once velocity has reached 0, so the list keeps
      // gliding after release.
      if(MainCanvas.isPointerReleased() && Globals.scrollVelocity == 0) {
         Globals.dragActive = false;
      }

      if(MainCanvas.isPointerDragged() && Globals.dragActive) {
         // Velocity is the pointer movement since the previous frame.
         Globals.scrollVelocity = MainCanvas.pointerY - MainCanvas.lastPointerY;
      }

      if(Globals.scrollVelocity != 0 && Globals.dragActive) {
         Globals.scrollY += Globals.scrollVelocity;
         // scrollY always stays within minScrollY..0.
         if(Globals.scrollY > 0) {
            Globals.scrollY = 0;
         } else if(Globals.scrollY < Globals.minScrollY) {
            Globals.scrollY = Globals.minScrollY;
         }
      }

      // the scroll speed decays after each frame
      if(Globals.scrollVelocity != 0) {
         // Integer decay reaches 0 in both directions: 25, 20, 16, 12, 9, 7, 5, 4, 3, 2, 1, 0. A
         // velocity of -1 gives -4 / 5, which truncates to 0.
         Globals.scrollVelocity = Globals.scrollVelocity * 4 / 5;
      }

   }

   private static void drawMapView() {
      Globals.lastMapIndex = Globals.menuCursor;
      Ui.beginPanel(24, 2);
      drawTileStack(Globals.menuCursor);
      drawCursor();
      Ui.endPanel();
      if(Globals.infoOpen) {
         int color = 2130706432;
         MainCanvas.setColor(2130706432);
         MainCanvas.fillRect(MainCanvas.graphics, 0, 0, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
         showCellInfo(Globals.menuCursor);
      }

   }

   /**
    * Removes one unit of id from the first matching row. A row with a count of 1 or less is
    * removed entirely: later rows shift up and the last row is zeroed. Returns false when nothing
    * matches or the list is empty.
    */
   public static boolean consumeItem(int id) {
      boolean removed = false;
      int slotId = -1;
      if(Globals.items != null && Globals.items.length > 0) {
         for(int i = 0; i < Globals.items.length; ++i) {
            if(Globals.items[i][0] == id) {
               if(Globals.items[i][1] > 1) {
                  --Globals.items[i][1];
                  removed = true;
               } else {
                  slotId = i;
               }
               break;
            }
         }

         if(slotId != -1 && slotId < Globals.items.length) {
            for(int i = slotId; i < Globals.items.length - 1; ++i) {
               setPair(Globals.items, i, Globals.items[i + 1][0], Globals.items[i + 1][1]);
            }

            int last = Globals.items.length - 1;
            setPair(Globals.items, last, 0, 0);
            removed = true;
         }

         return removed;
      } else {
         return removed;
      }
   }

   /**
    * Stores today's day number as the last reward day, ends the tutorial and saves.
    */
   public static void recordDailyDate() {
      Globals.lastRewardDay = currentTimeSeconds() / 86400;
      Globals.tutorialRunning = false;
      SystemUtil.saveData(255);
   }

   /**
    * Picks the sound channel for tx; only channel 0 is searched. Returns -1 when tx should not
    * play.
    */
   public static int chooseSlot(int tx) {
      for(int i = 0; i <= 0; ++i) {
         if(Globals.channelSound[i] == tx) {
            long now = SystemUtil.currentMillis();
            long diff = now - Globals.channelTime[i];
            // The same sound restarted within 150 ms on an unlocked channel is dropped.
            if(diff >= 0L && diff < 150L && !SoundManager.isChannelLocked(i)) {
               return -1;
            }
         }
      }

      int i;
      for(i = 0; i <= 0; ++i) {
         if(Globals.channelSound[i] < 0) {
            return i;
         }
      }

      for(i = 0; i <= 0; ++i) {
         if(Globals.channelSound[i] >= 0) {
            long now = SystemUtil.currentMillis();
            long diff = now - Globals.channelTime[i];
            // A channel playing for 400 ms or more, or whose timestamp is ahead of the clock, is
            // freed for reuse unless it is locked.
            if((diff >= 400L || diff < 0L) && !SoundManager.isChannelLocked(i)) {
               Globals.channelSound[i] = -1;
               return i;
            }
         }
      }

      for(i = 0; i <= 0; ++i) {
         if(Globals.channelSound[i] < 0) {
            return i;
         }
      }

      int bestPos = 0;
      int highest_wait = SoundManager.getPriority(Globals.channelSound[bestPos]);

      for(i = 0; i <= 0; ++i) {
         int wt = SoundManager.getPriority(Globals.channelSound[i]);
         if(wt > highest_wait) {
            highest_wait = wt;
            bestPos = i;
         } else if(wt == highest_wait && Globals.channelFrame[i] < Globals.channelFrame[bestPos]) {
            bestPos = i;
         }
      }

      // Otherwise the playing sound is replaced only when tx has a smaller getPriority value; an
      // equal value keeps it. Among channels, the larger value wins, or the earlier start frame on
      // a tie.
      if(SoundManager.getPriority(tx) < highest_wait) {
         return bestPos;
      } else {
         return -1;
      }
   }

   private static void handleFocusInput() {
      int keyCode = MainCanvas.getKey();
      if(!Globals.infoOpen) {
         if(keyCode == 19) {
            queueMessage(65);
            Ui.triggerAction(21, 15, 15);
         }

         if(Globals.viewMode == 1 && Globals.focusMode == 1 && keyCode == 6) {
            Globals.infoOpen = !Globals.infoOpen;
            queueMessage(83);
         }
      } else if(keyCode == 11 || keyCode == 5) {
         Globals.infoOpen = !Globals.infoOpen;
         queueMessage(72);
      }

      if(Globals.focusMode == 0) {
         // Grid focus is entered only when there is something to focus; clearKey stops the same
         // press from being handled again this frame.
         if(keyCode == 2 || keyCode == 14) {
            if(Globals.viewMode != 0 || Globals.listCount != 0) {
               Globals.focusMode = 1;
               queueMessage(90);
            }

            MainCanvas.clearKey();
         }

         if(keyCode == 12 || keyCode == 10 || keyCode == 3 || keyCode == 4) {
            Globals.altTab = !Globals.altTab;
            if(Globals.altTab) {
               Ui.triggerAction(21, 9, 9);
            } else {
               Ui.triggerAction(21, 7, 9);
            }

            int count;
            if(Globals.viewMode == 1) {
               Globals.menuCursor = 0;
               Globals.lastMenuCursor = 0;
               count = getSlotTier(Globals.menuCursor);
               MenuCursor.setGrid(count, count, 1);
            }
         }

         if(Globals.viewMode == 0) {
            MenuCursor.setGrid(Globals.itemCount, 3, 1);
         } else if(Globals.viewMode == 1) {
            Globals.setListCursor(0, 0, 19, 19, 1);
         }

      }
   }

   public static void flushStorage() {
      if(!MainCanvas.suspended) {
         AnimatedSprite.releaseAll();
      }

   }

   /**
    * True only while the tutorial runs and the stage matches.
    */
   public static boolean isStage(int id) {
      return isPaused() && getStageIndex() == id;
   }

   /**
    * Starts sound index on slot and records tx, the frame and the time for chooseSlot. Ids 0..11
    * play at effectVolume and all others at musicVolume. Nothing plays when index is not loaded;
    * exceptions are logged.
    */
   public static void sendRequest(int slot, int tx, int index, int prio, int flags) {
      try {
         if(!AnimatedSprite.isLoaded(index)) {
            return;
         }

         clearSlotState(slot);
         if(isValidSlot(tx)) {
            AnimatedSprite.play(slot, index, flags, Globals.effectVolume, prio);
         } else {
            AnimatedSprite.play(slot, index, flags, Globals.musicVolume, prio);
         }

         Globals.channelSound[slot] = tx;
         Globals.channelFrame[slot] = MainCanvas.frameCount;
         Globals.channelTime[slot] = SystemUtil.currentMillis();
      } catch (Exception ex) {
         LayoutUtil.logError(ex);
      }

   }

   public static boolean isPaused() {
      return Globals.tutorialRunning;
   }

   public static void startMissionEvent() {
      if(isPaused()) {
         return;
      }

      int miId = PlayerStats.currentMission;
      int[] mIds = new int[15];
      int count = 0;

      // eventTable must be sorted by column 3 (the mission id): the scan stops at the first larger
      // id, and at most 15 rows per mission fit in mIds.
      for(int i = 0; i < 122; ++i) {
         if(Globals.eventTable[i][3] == miId) {
            mIds[count] = i;
            ++count;
         }

         if(Globals.eventTable[i][3] > miId) {
            break;
         }
      }

      if(count > 0) {
         int[] checks = new int[count];

         for(int ix = 0; ix < checks.length; ++ix) {
            checks[ix] = mIds[ix];
         }

         setupEventMenu(checks);
      } else {
         // With no event for this mission, the unlock banner is tried instead.
         checkUnlockMission();
      }

   }

   public static void drawMissionPanel() {
      if(Globals.bannerIsCollection) {
         // Collection banners index 19 collections; mission banners index 6 unlock missions.
         if(!Globals.bannerVisible || Globals.bannerIndex < 0 || Globals.bannerIndex >= 19) {
            return;
         }
      } else if(!Globals.bannerVisible || Globals.bannerIndex < 0 || Globals.bannerIndex >= 6) {
         return;
      }

      Ui.drawPanel(70, 0, 6, 0 + Globals.bannerY, 0, -1, -1);
      // Sound 56 plays once, as the banner passes -100.
      if(Globals.bannerY >= -100 && Globals.bannerSoundPending) {
         queueMessage(56);
         Globals.bannerSoundPending = false;
      }

   }

   public static void setDefaultTitle() {
      Globals.defaultName = "ICE AGE";
   }

   /**
    * Grants the completed collection's rewards (columns 5 and 6 to stats 3 and 2, plus the item in
    * column 4), marks column 4 with state 6, then saves.
    */
   public static void applySlotUpgrade() {
      int i1 = Globals.collections[Globals.completedCollection][5];
      int i2 = Globals.collections[Globals.completedCollection][6];
      int iBoss = Globals.collections[Globals.completedCollection][4];
      PlayerStats.addStat(3, i1);
      PlayerStats.addStat(2, i2);
      addItem(iBoss);
      Globals.slotStates[Globals.completedCollection][4] = PlayerStats.encode(6);
      SystemUtil.saveData(4);
      SystemUtil.saveData(16);
   }

   private static void setPair(int[][] args, int index, int field0, int field1) {
      args[index][0] = field0;
      args[index][1] = field1;
   }

   /**
    * Empties the item list and sets all 19 x 13 slot states to an encoded 0.
    */
   public static void resetBoardGrid() {
      Globals.items = (int[][])null;
      Globals.slotStates = new int[19][13];

      for(int i = 0; i < 19; ++i) {
         for(int j = 0; j < 13; ++j) {
            Globals.slotStates[i][j] = PlayerStats.encode(0);
         }
      }

   }

   /**
    * currentSound is updated even when nothing plays, whether because the id has no index, sound
    * is off, or no channel is free.
    */
   public static void scheduleTrigger(int type, int delay) {
      Globals.currentSound = type;
      int selectedIndex;
      if((selectedIndex = SoundManager.getSoundIndex(type)) >= 0) {
         if(!Globals.soundEnabled) {
            return;
         }

         int slotIndex;
         if((slotIndex = chooseSlot(type)) >= 0) {
            sendRequest(slotIndex, type, selectedIndex, SoundManager.getPriority(type), delay);
            Globals.lastSoundTime = SystemUtil.currentMillis();
            Globals.lastSoundFrame = MainCanvas.frameCount;
         }
      }

   }

   private static void loadSlotCount() {
      Globals.scrollLimit = LayoutUtil.getProperty(34, 1, 5);
      // rowSpacing is a fifth of scrollLimit, so scrolling by scrollLimit moves about five rows.
      // scrollLimit 400 gives 80 px spacing and a row pitch of 81.
      Globals.rowSpacing = Globals.scrollLimit / 5;
   }

   public static void clearSlotState(int slot) {
      if(Globals.soundReady) {
         AnimatedSprite.stopChannel(slot);
      }

      Globals.channelSound[slot] = -1;
   }

   public static boolean hasItem(int id) {
      boolean exists = false;
      if(Globals.items == null) {
         return false;
      } else {
         int slotId = -1;

         for(int i = 0; i < Globals.items.length; ++i) {
            // Only rows with a positive count count as held.
            if(id == Globals.items[i][0] && Globals.items[i][1] > 0) {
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

   private static void updateSelectionPrompt() {
      int subId = 18;
      if(!EventManager.isOnline()) {
         subId = 22;
      }

      int keyCode = MainCanvas.getKey();
      if(keyCode == 11 || keyCode == 5) {
         Ui.triggerAction(69, subId, -1);
      }

      if(Globals.collectionBannerPending) {
         SceneView.setMode(0);
         beginScroll();
      }

   }

   public static void setTargetCell(int row, int col) {
      Globals.targetView = row;
      Globals.targetIndex = col;
   }

   /**
    * Saves the streak and day so the next checkDailyReward compares against them.
    */
   public static void resetRoundCounters() {
      Globals.savedStreak = Globals.loginStreak;
      Globals.savedDay = Globals.currentDay;
      Globals.streakShown = false;
      SoundManager.setEffectsEnabled(true);
      SoundManager.setMusicEnabled(true);
      if(PlayerStats.getStat(5) > 0) {
         PlayerStats.addStat(5, -1);
      }

      Globals.dailyCounter = 0;
      SystemUtil.saveData(16);
   }

   /**
    * Draws a dialog card: speaker frame, text box, an optional arrow, then the title text. msgId
    * is 1-based. Column msgId - 1 picks element ids and arrow offsets, while speakerFrames and
    * boxFrames use column 0 for property 5 and column msgId for property 7.
    */
   public static void showMissionCard(int repeatCount, int msgId, int titleId, int rowArg, int typeArg) {
      int idx = 0;
      int ox = 0;
      int oy = 0;
      // Sound 57 plays only when the title changes.
      if(Globals.eventTitle != titleId) {
         Globals.eventTitle = titleId;
         queueMessage(57);
      }

      // the first text box the title fits into is used
      if(Widgets.countLines(60, DialogLayout.elementIds[2][msgId - 1], Globals.getText(titleId)) > 1) {
         // idx 2 is also the fallback when the title fits none of the boxes.
         if(Widgets.countLines(60, DialogLayout.elementIds[3][msgId - 1], Globals.getText(titleId)) > 1) {
            idx = 2;
            ox = DialogLayout.arrowOffsetX[2][msgId - 1];
            oy = DialogLayout.arrowOffsetY[2][msgId - 1];
         } else {
            idx = 1;
            ox = DialogLayout.arrowOffsetX[1][msgId - 1];
            oy = DialogLayout.arrowOffsetY[1][msgId - 1];
         }
      } else {
         idx = 0;
         ox = DialogLayout.arrowOffsetX[0][msgId - 1];
         oy = DialogLayout.arrowOffsetY[0][msgId - 1];
      }

      LayoutUtil.setProperty(60, DialogLayout.elementIds[0][msgId - 1], 5, DialogLayout.speakerFrames[repeatCount - 1][0]);
      LayoutUtil.setProperty(60, DialogLayout.elementIds[0][msgId - 1], 7, DialogLayout.speakerFrames[repeatCount - 1][msgId]);
      LayoutUtil.drawElement(MainCanvas.graphics, 60, DialogLayout.elementIds[0][msgId - 1], false, rowArg, typeArg - 0);
      LayoutUtil.setProperty(60, DialogLayout.elementIds[1][msgId - 1], 5, DialogLayout.boxFrames[idx][0]);
      LayoutUtil.setProperty(60, DialogLayout.elementIds[1][msgId - 1], 7, DialogLayout.boxFrames[idx][msgId]);
      LayoutUtil.drawElement(MainCanvas.graphics, 60, DialogLayout.elementIds[1][msgId - 1], false, rowArg, typeArg);
      if(Globals.arrowSprite == null || getStageIndex() == 9 || Globals.eventStarted && !isPaused() && !Globals.customEvent || Globals.loadState == 0 && Globals.screenId == 8 || titleId == 9245 || Globals.tutorialStep == 2 && Globals.hintActive || Globals.tutorialStep == 6) {
         LayoutUtil.drawElement(MainCanvas.graphics, 60, DialogLayout.elementIds[5][msgId - 1], false, rowArg + ox, typeArg + oy);
      }

      Globals.drawActorText(MainCanvas.graphics, Globals.getText(titleId), 60, DialogLayout.elementIds[2 + idx][msgId - 1], rowArg, typeArg);
   }

   public static final void applyVolume() {
      try {
         Globals.volume = Settings.volumeLevel;
         // Any failure here, such as a missing player or a missing VolumeControl, is ignored.
         // VolumeControl levels run from 0 to 100.
         VolumeControl volctl = (VolumeControl)Globals.mediaPlayer.getControl("VolumeControl");
         volctl.setLevel(Globals.volume);
      } catch (Exception ignored) {
      }

   }

   private static void showCreditsButton() {
      Ui.drawPanel(42, 72, 145, 0, 0, -1, -1);
   }

   public static void showHomeScreen() {
      showTopBar();
      showHud();
      if(Globals.showCredits) {
         showCreditsButton();
      } else {
         showHelpButton();
      }

   }

   /**
    * Returns the last collection holding itemId in columns 0..3, since the break leaves only the
    * inner loop; returns -1 when none does.
    */
   public static int findSlotIndex(int itemId) {
      int index = -1;

      for(int i = 0; i < Globals.collections.length; ++i) {
         for(int j = 0; j <= 3; ++j) {
            if(itemId == Globals.collections[i][j]) {
               index = i;
               break;
            }
         }
      }

      return index;
   }

   public static void acknowledgeChoice() {
      if(Globals.eventList.length > 1) {
         int keyCode = MainCanvas.getKey();
         if(keyCode == 48) {
            Ui.triggerAction(60, 22, -1);
            Ui.triggerAction(60, 21, -1);
         }

         SoundManager.isPlaying(11);
      }

   }

   private static void drawRowC(int arg1) {
      int panTy = (Globals.rowSpacing + 1) * arg1 - Globals.scrollOffset;
      Ui.drawPanel(35, 4, 4, panTy, 0, arg1, -1);
   }

   private static void resetTargetCell() {
      Globals.targetView = -1;
      Globals.targetIndex = -1;
   }

   public static void updateScrollAnim() {
      if(Globals.bannerIsCollection) {
         if(!Globals.bannerVisible || Globals.bannerIndex < 0 || Globals.bannerIndex >= 19) {
            return;
         }
      } else if(!Globals.bannerVisible || Globals.bannerIndex < 0 || Globals.bannerIndex >= 6) {
         return;
      }

      // The banner slides in 40 px per frame from -550 and reaches 10 after 14 frames. bannerTime
      // is refreshed while sliding, so the 2-second hold counts from arrival. It then slides out
      // to -550 and resets.
      if(Globals.bannerShowing) {
         if(Globals.bannerY < 0) {
            Globals.bannerY += 40;
            Globals.bannerTime = currentTimeSeconds();
         } else if(currentTimeSeconds() - Globals.bannerTime >= 2) {
            Globals.bannerShowing = false;
         }
      } else if(Globals.bannerY > -550) {
         Globals.bannerY -= 40;
      } else {
         resetFlashState();
      }

   }

   /**
    * Adds one unit of itemId. The first matching row has its count raised; when no row matches,
    * {itemId, 1} is inserted at the front and every row shifts down by one. Negative ids are
    * ignored, and the list is saved in every other case.
    */
   public static void addItem(int itemId) {
      if(itemId < 0) {
         return;
      } else {
         int matchedRow = -1;
         if(Globals.items == null || Globals.items.length <= 0) {
            Globals.items = new int[10][2];
         }

         int[][] copy = new int[Globals.items.length][2];

         int i;
         // matchedRow ends as items.length - 1 only when the loop finishes without a match. A
         // match at row 0 leaves it -1 and a later match leaves it one below the match, so a found
         // item never causes an insertion.
         for(i = 0; i < Globals.items.length; ++i) {
            if(Globals.items[i][0] == itemId) {
               ++Globals.items[i][1];
               break;
            }

            matchedRow = i;
         }

         if(matchedRow != -1 && matchedRow == Globals.items.length - 1) {
            for(i = 0; i < Globals.items.length; ++i) {
               setPair(copy, i, Globals.items[i][0], Globals.items[i][1]);
            }

            // The list counts as full when its last row holds a live entry. It then grows by 10
            // rows: 10 used rows become 20, with the new item first and the old ten in rows 1 to
            // 10.
            boolean full = Globals.items[Globals.items.length - 1][0] >= 0 && Globals.items[Globals.items.length - 1][1] > 0;
            if(full) {
               Globals.items = new int[copy.length + 10][2];
            }

            // the new item goes first, the old ones move down one place
            setPair(Globals.items, 0, itemId, 1);

            for(i = 0; i < copy.length; ++i) {
               // When the list is not full, the last old row is dropped so the length stays the
               // same. That row is not live, since fullness was tested on it.
               if(!full && i == copy.length - 1) {
                  break;
               }

               setPair(Globals.items, i + 1, copy[i][0], copy[i][1]);
            }
         }

         SystemUtil.saveData(4);
      }
   }

   /**
    * index is the first row with itemId and a positive count. hasItem applies the same test, so
    * index is never -1 when applyEntry runs.
    */
   public static boolean useItem(int itemId) {
      boolean success = false;
      if(Globals.items == null) {
         return false;
      } else {
         int index = -1;

         for(int i = 0; i < Globals.items.length; ++i) {
            if(itemId == Globals.items[i][0] && Globals.items[i][1] > 0) {
               index = i;
               break;
            }
         }

         if(hasItem(itemId)) {
            success = true;
            Globals.applyEntry(0, index);
         }

         return success;
      }
   }

   private static void handleMoveInput() {
      if(!Globals.infoOpen) {
         int keyCode = MainCanvas.getKey();
         if(Globals.focusMode == 1) {
            if(keyCode == 1 || keyCode == 8) {
               Globals.focusMode = 0;
               queueMessage(90);
               return;
            }

            int count;
            if(keyCode == 2 || keyCode == 14) {
               Globals.focusMode = 2;
               count = getSlotTier(Globals.menuCursor);
               MenuCursor.setGrid(count, count, 1);
               MainCanvas.clearKey();
               queueMessage(90);
               return;
            }

            MenuCursor.updateVertical();
            if(Globals.menuCursor != Globals.lastMenuCursor) {
               Globals.lastMenuCursor = Globals.menuCursor;
               count = getSlotTier(Globals.menuCursor);
               MenuCursor.setGrid(count, count, 1);
               return;
            }
         } else if(Globals.focusMode == 2) {
            if((keyCode == 1 || keyCode == 8) && Globals.listCursor < Globals.listCursorMax) {
               Globals.focusMode = 1;
               queueMessage(90);
            }

            MenuCursor.updateHorizontal();
         }

      }
   }

   /**
    * Ids 0..11 are treated as effects by sendRequest and hasPendingDownload.
    */
   public static boolean isValidSlot(int tx) {
      return tx >= 0 && tx <= 11;
   }

   public static void resetAndReload() {
      resetSelectionState();
      checkUnlockMission();
   }
}
