/**
 * Runs a timed key-matching fishing minigame, together with the action menu for a selected village
 * object and the id-to-row indexes for three data tables. The minigame is a state machine on
 * IceAgeCanvas.gameState, driven through runStateAction: initGame resets the per-round fields,
 * tickGame advances through setup (1), cast (2), play (3), ending (4), reward roulette (5) and
 * quit (6), and drawCurrentState renders whichever state is current. All shared state lives in
 * static IceAgeCanvas fields, so initGame must run before the first tick or draw. During play,
 * each fishWaves row describes one fish from spawn to landing: updateFishWaves moves it,
 * handleFishInput strikes it when its key is pressed, and updateFishPlayer turns hits and landings
 * into score, combos and lost lives. The menu side is opened by startTurn, read by
 * processPlayerAction and drawMainScreen, and closed by resetTurnState.
 */
public final class KungfuFishGame {

  /**
   * Runs for state action 3. It first drops the minigame's sprite references through
   * clearGameObjects and then persists the campaign record through VillageSave.
   */
  private static void leaveGame() {
    clearGameObjects();
    VillageSave.saveCampaignRecord();
  }

  /**
   * Chooses between two sound ids by the flag and plays either one with the same second argument.
   * strikeAt passes true for some strike positions and false for others.
   */
  private static void playFishSound(boolean loop) {
    if (loop) {
      IceAgeCanvas.playSound(46, 1);
    } else {
      IceAgeCanvas.playSound(47, 1);
    }
  }

  /**
   * Gives the x position of roulette icon idx. Icons sit scrollSpan apart starting at scrollStart,
   * and a position past scrollEnd is folded back to start from scrollWrapStart. Example with
   * scrollStart 100, span 50, scrollEnd 300 and scrollWrapStart -50: idx 5 gives 350, which is 50
   * past the end and so becomes -50 + 50 = 0.
   */
  private static int wrapScrollX(int idx) {
    int val = IceAgeCanvas.scrollStart + idx * IceAgeCanvas.scrollSpan;
    // wrap the reward strip around once it passes the end
    if (val > IceAgeCanvas.scrollEnd) {
      // The overshoot past scrollEnd is kept, so spacing stays one scrollSpan across the seam.
      // With the bounds set in updateResult, scrollEnd minus scrollWrapStart is seven spans, one
      // per icon in rewardIds.
      val = IceAgeCanvas.scrollWrapStart + (val - IceAgeCanvas.scrollEnd);
    }
    return val;
  }

  /**
   * Draws the info strip shown with the result buttons. It shows an icon with the amount for
   * roulette slot 2 and a second icon with the fixed text "100". It then shows either the current
   * reward animal, fitted into animalRect by drawBarAt, with its name, or a fallback icon with the
   * amount for slot 6. The positions come from menuPos, menuPos2 and iconPos, which loadGameConfig
   * fills.
   */
  private static void drawSelectedInfo() {
    IceAgeCanvas.sprites[11].drawFrameAnchored(Platform.graphics, 42, IceAgeCanvas.menuPos[0],
        IceAgeCanvas.menuPos[1], 0, 0);
    IceAgeCanvas.drawText(Platform.graphics, MapController.formatNumber(getRewardAmount(2)),
        32, 28);
    IceAgeCanvas.sprites[11].drawFrameAnchored(Platform.graphics, 44, IceAgeCanvas.menuPos2[0],
        IceAgeCanvas.menuPos2[1], 0, 0);
    IceAgeCanvas.drawText(Platform.graphics, "100", 32, 32);
    // selectRewardAnimal sets rewardAnimalId to -1 when no animal qualifies, so a non-positive id
    // selects the fallback icon and amount.
    if (IceAgeCanvas.rewardAnimalId > 0) {
      drawBarAt(IceAgeCanvas.sprites[IceAgeCanvas.rewardAnimalSprite], IceAgeCanvas.rewardAnimalFrame,
          IceAgeCanvas.iconPos[0], IceAgeCanvas.iconPos[1] + 0, IceAgeCanvas.animalRect);
      IceAgeCanvas.drawText(Platform.graphics, IceAgeCanvas.getText(IceAgeCanvas.rewardAnimalName), 32, 30);
    } else {
      IceAgeCanvas.sprites[11].drawFrameAnchored(Platform.graphics, 45, IceAgeCanvas.iconPos[0],
          IceAgeCanvas.iconPos[1], 0, 0);
      IceAgeCanvas.drawText(Platform.graphics, new StringBuffer().append(getRewardAmount(6)).append("")
          .toString(), 32, 30);
    }
  }

  /**
   * When enabled, rollReward skips the weighted draw and returns slot 6.
   */
  public static void setAutoPlay(boolean enabled) {
    IceAgeCanvas.autoPlay = enabled;
  }

  /**
   * Accumulates frame time since the last catch. updateFishPlayer resets comboTimer to 0 on each
   * catch, so a gap longer than 4500 ms breaks the combo. Example: after a catch, 50 ms ticks
   * reach 4550 on the 91st tick, which zeroes both the timer and comboCount.
   */
  private static void advanceComboTimer(int ft) {
    IceAgeCanvas.comboTimer += ft;
    if (IceAgeCanvas.comboTimer > 4500) {
      IceAgeCanvas.comboTimer = 0;
      IceAgeCanvas.comboCount = 0;
    }
  }

  /**
   * Ranks the player from two stat counters after resetStats refreshes them: rank 0 if stat 4 is
   * at least 1, otherwise rank 1 if stat 2 is at least 5, otherwise rank 2. handleSetupAction and
   * handleResultState use the rank to decide how a paid start or retry is charged, and the info
   * and result panels use it to pick the price sprite.
   */
  private static int computePlayerRank() {
    GameScreen.resetStats();
    int firstCount = GameScreen.getStat(4);
    int secondCount = GameScreen.getStat(2);
    if (firstCount >= 1) {
      return 0;
    }
    if (secondCount >= 5) {
      return 1;
    }
    return 2;
  }

  /**
   * Returns true when every fish slot is free. After time runs out, tickGame waits for this so
   * that fish still in the air land before state 4 begins.
   */
  private static boolean areFishPlayersEmpty() {
    for (int i = 0; i < IceAgeCanvas.fishPlayers.length; i++) {
      if (IceAgeCanvas.fishPlayers[i] != null) {
        return false;
      }
    }
    return true;
  }

  /**
   * Pre-generates the fish schedule for one round into fishWaves, one row per fish with nine
   * columns: 0 spawn time in ms, 1 kind, 2 status, 3 and 4 position, 5 and 6 velocity, 7 fish slot
   * (filled in by updateFishWaves), 8 the key code the player must press. The rows form two
   * batches. The first batch has numFishRows fish spread over 20000 ms, and the second has
   * numFishRows + 4 fish over the next 20000 ms, so the second half of the 40-second round is
   * denser.
   */
  private static void initFishWaves() {
    // Size of the first batch. The second batch is four rows larger.
    int numFishRows = Platform.randomRange(7, 9);
    int totalWaves = numFishRows;
    // The loop body runs only for i = 1, adding the second batch. Example: 8 first-batch rows give
    // 8 + 12 = 20 rows in all.
    for (int i = 1; i < 2; i++) {
      totalWaves += numFishRows + 4;
    }
    IceAgeCanvas.fishWaves = new int[totalWaves][9];
    // waveIndexCheck is the last row of the current batch and waveScaleFactor is that batch's
    // size. When row passes waveIndexCheck, the next batch starts with four more rows and a
    // shorter interval. Example with 8: rows 0 to 7 use 20000 / 8 = 2500 ms, and rows 8 to 19 use
    // 20000 / 12 = 1666 ms.
    int waveIndexCheck = numFishRows - 1;
    int waveScaleFactor = numFishRows;
    int fishInterval = 20000 / waveScaleFactor;
    int startTimeOffset = 0;
    for (int row = 0; row < totalWaves; row++) {
      if (row > waveIndexCheck) {
        waveScaleFactor += 4;
        waveIndexCheck += waveScaleFactor;
        fishInterval = 20000 / waveScaleFactor;
        IceAgeCanvas.logMessage(
            new StringBuffer().append("fishInterval = ").append(fishInterval).toString());
      }
      for (int col = 0; col < 9; col++) {
        switch (col) {
          case 0:
            // A spawn time is the running offset plus one interval, jittered by up to a quarter
            // interval either way. With a 2500 ms interval, the first fish falls between 1875 and
            // 3125 ms. The offset itself advances by exactly one interval, so the jitter does not
            // accumulate. elapsedMs starts at -2000, so on the round clock each spawn comes two
            // seconds after its value here.
            IceAgeCanvas.fishWaves[row][0] = startTimeOffset
                + (fishInterval + Platform.randomRange(-fishInterval / 4, fishInterval / 4));
            IceAgeCanvas.logMessage(
                new StringBuffer().append("kungfuFishWaveData[").append(row)
                    .append("][KUNGFU_FISH_ACTIVE_TIME] = ").append(IceAgeCanvas.fishWaves[row][0]).toString());
            startTimeOffset += fishInterval;
            break;
          case 1:
            // A remainder of 1 (one draw in five) makes a kind 0 fish, but only from row 6 on; the
            // first six rows and the other four remainders give kind 1. In updateFishPlayer, kind
            // 1 fish score when hit and cost a life when they land unhit, while kind 0 fish cost a
            // life when hit.
            int probFish = Platform.absValue(Platform.nextRandom() % 5);
            if (probFish == 1) {
              IceAgeCanvas.fishWaves[row][1] = 0;
              if (row < 6) {
                IceAgeCanvas.fishWaves[row][1] = 1;
              }
            } else {
              IceAgeCanvas.fishWaves[row][1] = 1;
            }
            break;
          case 2:
            // Status starts at 0 (waiting). updateFishWaves sets 1 on spawn, handleFishInput sets
            // 2 on a hit, and updateFishPlayer sets 3 when the fish is finished.
            IceAgeCanvas.fishWaves[row][2] = 0;
            break;
          case 3:
            // A coin flip picks one of the two spawn rectangles from loadGameConfig. The position
            // is a random point inside it, capped at waterLevel so the fish does not start below
            // the line at which updateFishPlayer removes it.
            int whichBranch = Platform.absValue(Platform.nextRandom() % 2);
            int[] spawnAreaRect;
            if (whichBranch == 1) {
              spawnAreaRect = IceAgeCanvas.catchRectA;
            } else {
              spawnAreaRect = IceAgeCanvas.catchRectB;
            }
            IceAgeCanvas.fishWaves[row][3] = spawnAreaRect[0]
                + Platform.randomRange(0, spawnAreaRect[2]);
            IceAgeCanvas.fishWaves[row][4] = spawnAreaRect[1]
                + Platform.randomRange(0, spawnAreaRect[3]);
            if (IceAgeCanvas.fishWaves[row][4] > IceAgeCanvas.waterLevel) {
              IceAgeCanvas.fishWaves[row][4] = IceAgeCanvas.waterLevel;
            }
            // Fish from rectangle A move right with vx 29 to 34, and fish from rectangle B move
            // left with the negated value. vy starts upward at about -45, and updateFishWaves adds
            // gravity to it each tick.
            if (whichBranch == 1) {
              IceAgeCanvas.fishWaves[row][5] = Platform.randomRange(29, 34);
            } else {
              IceAgeCanvas.fishWaves[row][5] = -Platform.randomRange(29, 34);
            }
            IceAgeCanvas.fishWaves[row][6] = Platform.randomRange(-45, -44);
            break;
          // Column 8 is the key for this fish. It is bumped upward, wrapping past 15 back to 7,
          // until it differs from the key of each of the previous six rows. There are nine values
          // from 7 to 15 and at most six are taken, so the bumping loop ends.
          case 8:
            int newKey = Platform.randomRange(7, 16);
            boolean duplicated = true;
            while (duplicated) {
              boolean colliding = false;
              // Looks back at no more than six earlier rows and stops at row 0, so the first rows
              // compare against fewer keys.
              for (int k = row - 1; k >= 0 && k >= row - 6; k--) {
                if (IceAgeCanvas.fishWaves[k][8] == newKey) {
                  colliding = true;
                  break;
                }
              }
              if (colliding) {
                newKey++;
                if (newKey > 15) {
                  newKey = 7;
                }
              } else {
                duplicated = false;
              }
            }
            IceAgeCanvas.fishWaves[row][8] = newKey;
            IceAgeCanvas.logMessage(
                new StringBuffer().append(" KeyValue = ").append(newKey).toString());
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Called from drawCurrentState to show the sprites of the current gameState: the four drops in
   * setup, the hook and bobber while casting, the cursor, fish and effects in play, and the fish
   * plus hook in the ending. Animation frames are advanced separately, by updateFrame in
   * updateGameState.
   */
  private static void drawStateObjects() {
    switch (IceAgeCanvas.gameState) {
      case 0:
        break;
      case 1:
        if (IceAgeCanvas.dropSprites != null) {
          for (int i = 0; i < 4; i++) {
            IceAgeCanvas.dropSprites[i].update();
          }
        }
        break;
      case 2:
        if (IceAgeCanvas.hookSprite != null) {
          IceAgeCanvas.hookSprite.update();
        }
        if (IceAgeCanvas.hookBobber != null) {
          IceAgeCanvas.hookBobber.update();
        }
        break;
      case 3:
        if (IceAgeCanvas.cursorSprite != null) {
          IceAgeCanvas.cursorSprite.update();
        }
        // fishPlayers and fishPlayerSprites share slot indexes. updateFishWaves fills both for a
        // new fish and removeFishPlayer clears both, so the companion sprite is present whenever
        // the fish is.
        for (int i = 0; i < IceAgeCanvas.fishPlayers.length; i++) {
          if (IceAgeCanvas.fishPlayers[i] != null) {
            IceAgeCanvas.fishPlayers[i].update();
            IceAgeCanvas.fishPlayerSprites[i].update();
          }
        }
        for (int i = 0; i < IceAgeCanvas.effectSprites.length; i++) {
          if (IceAgeCanvas.effectSprites[i] != null) {
            IceAgeCanvas.effectSprites[i].update();
          }
        }
        break;
      case 4:
        for (int i = 0; i < IceAgeCanvas.fishPlayers.length; i++) {
          if (IceAgeCanvas.fishPlayers[i] != null) {
            IceAgeCanvas.fishPlayers[i].update();
            IceAgeCanvas.fishPlayerSprites[i].update();
          }
        }
        // After a time-out (endReason 0) the cursor stays visible. After the last life is lost,
        // only the fish and the hook animation are shown.
        if (IceAgeCanvas.endReason == 0) {
          if (IceAgeCanvas.cursorSprite != null) {
            IceAgeCanvas.cursorSprite.update();
          }
        }
        if (IceAgeCanvas.hookSprite != null) {
          IceAgeCanvas.hookSprite.update();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Builds a lookup from template id to animalTable row. Ids are reduced modulo 2000, and the
   * array is sized to hold the largest reduced id, so findAnimalIndex can index it directly.
   * Example: row 3 with id 2015 stores 3 at index 15. If two ids reduce to the same value, the
   * later row overwrites the earlier one. Slots with no matching id stay 0.
   */
  static void buildAnimalIndex() {
    int maxIdx = IceAgeCanvas.animalTable.length;
    for (int i = 0; i < IceAgeCanvas.animalTable.length; i++) {
      int rawId = IceAgeCanvas.animalTable[i][0];
      int absId = rawId % 2000;
      if (absId >= maxIdx) {
        maxIdx = absId + 1;
      }
    }
    IceAgeCanvas.animalIndex = new int[maxIdx + 1];
    for (int i = 0; i < IceAgeCanvas.animalTable.length; i++) {
      int rawId = IceAgeCanvas.animalTable[i][0];
      int absId = rawId % 2000;
      // In Java a negative raw id gives a negative remainder, so such ids land in the else branch
      // and are logged rather than stored.
      if (absId >= 0 && absId < IceAgeCanvas.animalIndex.length) {
        IceAgeCanvas.animalIndex[absId] = i;
      } else {
        IceAgeCanvas.logMessage(
            new StringBuffer().append(" Error Id in animal array: id = ").append(IceAgeCanvas.animalTable[i][0])
                .append(" row = ").append(i).toString());
      }
    }
  }

  /**
   * Draws the in-play HUD from map 27 cells: the time left, the catch count, and the life icons.
   * The counters are stored through GameScreen.sameValue and read back with sameValueAlt. A
   * negative value is clamped to 0 first, and the clamp is written back into the stored field.
   */
  private static void drawHud() {
    if (GameScreen.sameValueAlt(IceAgeCanvas.timeLeft) < 0) {
      IceAgeCanvas.timeLeft = GameScreen.sameValue(0);
    }
    if (GameScreen.sameValueAlt(IceAgeCanvas.fishLeft) < 0) {
      IceAgeCanvas.fishLeft = GameScreen.sameValue(0);
    }
    String timeDisplay = new StringBuffer().append(GameScreen.sameValueAlt(IceAgeCanvas.timeLeft)).append("").toString();
    IceAgeCanvas.drawMapCell(27, 1);
    // Hides the time text while it still equals the starting 40000, which initGame stores before
    // updateTimeLeft first converts the value to seconds.
    if (!"40000".equals(timeDisplay)) {
      IceAgeCanvas.drawText(Platform.graphics, timeDisplay, 27, 2);
    }
    String catchDisplay = new StringBuffer().append(GameScreen.sameValueAlt(IceAgeCanvas.catchCount)).append("")
        .toString();
    IceAgeCanvas.drawMapCell(27, 3);
    IceAgeCanvas.drawText(Platform.graphics, catchDisplay, 27, 4);
    IceAgeCanvas.drawMapCell(27, 5);
    IceAgeCanvas.drawMapCell(27, 6);
    IceAgeCanvas.drawMapCell(27, 8);
    IceAgeCanvas.drawMapCell(27, 10);
    // Draws one life icon per remaining life, in cells 11, 9 and 7 for lives 1 to 3; these are the
    // same cells loadGameConfig reads as lifeIconPos. i = 0 draws nothing, and lives above 3 add
    // nothing.
    for (int i = 0; i <= GameScreen.sameValueAlt(IceAgeCanvas.fishLeft); i++) {
      switch (i) {
        case 1:
          IceAgeCanvas.drawMapCell(27, 11);
          break;
        case 2:
          IceAgeCanvas.drawMapCell(27, 9);
          break;
        case 3:
          IceAgeCanvas.drawMapCell(27, 7);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Handles input for the menu that startTurn opens on a village object and returns whether an
   * action is highlighted. With hasSelection, the menu offers the building and special actions 1,
   * 3, 6, 13, 19, 22 and 30; otherwise it offers 2, 4 and 7. Keys 11 and 5 confirm. Key 19 selects
   * action 1 or 2 and confirms too, though in the first branch only when not paused. If gameActive
   * is false, nothing is read and false is returned.
   */
  public static boolean processPlayerAction() {
    if (!IceAgeCanvas.gameActive) {
      return false;
    }
    int action = Platform.getLastKey();
    boolean isActionDone;
    if (IceAgeCanvas.hasSelection) {
      // While GameController3 reports paused, the cursor cannot move and only action 13 may
      // execute.
      if (!GameController3.isPaused()) {
        if (ShopMenu.moveCursor()) {
          IceAgeCanvas.selectedAction = IceAgeCanvas.items[IceAgeCanvas.selectedIndex];
        }
        if (action == 19) {
          IceAgeCanvas.selectedAction = 1;
        }
      }
      isActionDone = IceAgeCanvas.selectedAction != -1;
      boolean canExecute = true;
      if (GameController3.isPaused() && IceAgeCanvas.selectedAction != 13) {
        canExecute = false;
      }
      if ((action == 11 || action == 5 || action == 19 && !GameController3.isPaused()) && canExecute) {
        // flat is the message id queued after the action. Each case may replace the default value
        // 83.
        int flat = 83;
        switch (IceAgeCanvas.selectedAction) {
          case 1:
            flat = 65;
            resetTurnState();
            break;
          case 3:
            GameController2.selectActor(0, IceAgeCanvas.selectedObj);
            GameWorld.changeState(3);
            resetTurnState();
            break;
          case 6:
            flat = 59;
            GameController3.addItem(IceAgeCanvas.selectedObj.templateId);
            IceAgeCanvas.selectedObj.applyTileMask();
            IceAgeCanvas.selectedObj.destroy();
            resetTurnState();
            VillageSave.setFlag(4);
            VillageSave.setFlag(32);
            break;
          // Action 13 charges the first cost column of the object's animalTable row that is
          // positive: column 3 paid in stat 3, else column 16 paid in stat 5, else column 4 paid
          // in stat 2. Example: a row with column 3 = 0 and column 16 = 200 checks hasStat(5,
          // 200).
          case 13: {
            int idx = findAnimalIndex(IceAgeCanvas.selectedObj.templateId);
            int a1;
            int a2;
            if (IceAgeCanvas.animalTable[idx][3] > 0) {
              a1 = 3;
              a2 = 3;
            } else if (IceAgeCanvas.animalTable[idx][16] > 0) {
              a1 = 16;
              a2 = 5;
            } else {
              a1 = 4;
              a2 = 2;
            }
            int value = IceAgeCanvas.animalTable[idx][a1];
            boolean isAllow = GameScreen.hasStat(a2, value);
            // When the player cannot pay, payCost is called with the same stat and amount, and
            // message 74 replaces the default.
            if (!isAllow) {
              GameScreen.payCost(2, a2, value);
              flat = 74;
            }
            if (isAllow) {
              boolean clearItem = true;
              int currentCount = GameScreen.getCount(IceAgeCanvas.selectedObj.templateId);
              // When this template is already counted more than once, the action starts a slot
              // timer instead of adding the copy directly. With no ready slot, the menu dialog
              // opens, clearItem turns false and the cost is not deducted.
              if (currentCount > 1) {
                int slotIdx = GameScreen.findReadySlot();
                if (slotIdx >= 0) {
                  GameScreen.startSlotTimer(slotIdx, IceAgeCanvas.selectedObj.templateId);
                  IceAgeCanvas.selectedObj.setSlotIndex(currentCount);
                  IceAgeCanvas.selectedObj.setOwnedFlag(true);
                  GameWorld.changeState(6);
                  VillageSave.setFlag(16);
                  flat = 67;
                } else {
                  clearItem = false;
                  GameScreen.showMenuDialog();
                  flat = 74;
                }
              } else {
                // On the first copy, the count is raised, addWorker receives the count from before
                // the increment, and the object becomes the current save target before world state
                // 15.
                GameController3.queueMessage(58);
                GameScreen.incrementCount(IceAgeCanvas.selectedObj.templateId);
                IceAgeCanvas.selectedObj.addWorker(currentCount);
                VillageSave.setCurrentTarget(IceAgeCanvas.selectedObj);
                GameWorld.changeState(15);
              }
              // The cost is subtracted only when the action went through, which keeps the
              // deduction in step with hasStat above.
              if (clearItem) {
                GameScreen.addStat(a2, -value);
              }
              resetTurnState();
            }
            // While paused, a confirmed action 13 advances the controller counter and returns to
            // world state 0, whether or not payment succeeded.
            if (GameController3.isPaused() && canExecute) {
              GameController3.incrementCounter();
              GameWorld.changeState(0);
            }
            break;
          }
          case 19:
            GameWorld.changeState(6);
            resetTurnState();
            break;
          // Action 22 has three outcomes. In capture mode with maxedOut (gold of at least 40, per
          // startTurn), the object becomes a pending move in world state 2. In capture mode
          // without maxedOut, a popup is shown and input is reset. Outside capture mode, the
          // template's slot is activated.
          case 22: {
            if (IceAgeCanvas.captureMode) {
              if (IceAgeCanvas.maxedOut) {
                GameWorld.changeState(2);
                IceAgeCanvas.pendingMove = true;
                IceAgeCanvas.pendingMoveObj = IceAgeCanvas.selectedObj;
                break;
              }
              IceAgeCanvas.showPopup(3402, 1, 3, 50, 40);
              Platform.resetInput();
              resetTurnState();
              break;
            }
            GameController3.activateSlot(IceAgeCanvas.selectedObj.getTemplateId());
            break;
          }
          case 30:
            if (IceAgeCanvas.selectedObj.isSpecialA()) {
              IceAgeCanvas.setOption(14, false);
              MissionController.setScreenFromInput(7);
            } else if (IceAgeCanvas.selectedObj.isTemplate21()) {
              IceAgeCanvas.setState(11, true, true, false);
            }
            resetTurnState();
            break;
          default:
            break;
        }
        // Mission bookkeeping: the turn advances only when the executed action matches mission
        // input event 16; otherwise it is cancelled.
        if (MissionController.matchesInputEvent(16, IceAgeCanvas.selectedAction, -1)) {
          MissionController.advanceTurn();
        } else {
          MissionController.cancelTurn();
        }
        if (flat >= 0) {
          GameController3.queueMessage(flat);
        }
      }
    } else {
      if (ShopMenu.moveCursor()) {
        IceAgeCanvas.selectedAction = IceAgeCanvas.items[IceAgeCanvas.selectedIndex];
      }
      if (action == 19) {
        IceAgeCanvas.selectedAction = 2;
      }
      // autoFish forces action 2 on each call, overriding any cursor move made just above.
      if (IceAgeCanvas.autoFish) {
        IceAgeCanvas.selectedAction = 2;
      }
      isActionDone = IceAgeCanvas.selectedAction != -1;
      if (action == 11 || action == 5 || action == 19) {
        int flat = 83;
        switch (IceAgeCanvas.selectedAction) {
          case 2:
            flat = 65;
            resetTurnState();
            break;
          case 4:
            GameController2.selectActor(0, IceAgeCanvas.selectedObj);
            GameWorld.changeState(3);
            resetTurnState();
            break;
          case 7:
            flat = 59;
            // Roamers go through GameScreen.placeUnit before being added back as an item and
            // destroyed.
            if (IceAgeCanvas.selectedObj.isKindFive() || IceAgeCanvas.selectedObj.isKindTen()) {
              GameScreen.placeUnit((Roamer) IceAgeCanvas.selectedObj, false);
            }
            GameController3.addItem(IceAgeCanvas.selectedObj.templateId);
            IceAgeCanvas.selectedObj.applyTileMask();
            IceAgeCanvas.selectedObj.destroy();
            resetTurnState();
            VillageSave.setFlag(4);
            VillageSave.setFlag(32);
            break;
          default:
            break;
        }
        if (flat >= 0) {
          GameController3.queueMessage(flat);
        }
      }
    }
    return isActionDone;
  }

  /**
   * Formats milliseconds as MM:SS with zero padding. Minutes are not capped at 59. Example:
   * 3725000 ms gives 62 minutes and 5 seconds, so "62:05".
   */
  private static String formatDuration(long ms) {
    int min = (int) (ms / 60000L);
    int sec = (int) ((ms - min * 60000) / 1000L);
    String minStr = (min < 10) ? "0" + min : "" + min;
    String secStr = (sec < 10) ? "0" + sec : "" + sec;
    return minStr + ":" + secStr;
  }

  /**
   * Looks up id in friendEntries, where each entry is "id_seconds" with the second at which the
   * cooldown started. Returns the seconds left of an 86400-second window, or 0 once the window has
   * passed or when the id is not listed; only the first matching entry counts. Example: a start of
   * 1000 and a current time of 50000 give 86400 - 49000 = 37400.
   */
  public static long getCooldownSeconds(String id) {
    for (int i = 0; i < IceAgeCanvas.friendCount; i++) {
      String data = IceAgeCanvas.friendEntries[i];
      // Each entry must contain an underscore. Otherwise indexOf returns -1, and substring(0, -1)
      // throws StringIndexOutOfBoundsException.
      int indexUnder = data.indexOf("_");
      String idNeedCheck = data.substring(0, indexUnder);
      String cooldownStr = data.substring(indexUnder + 1);
      long cooldownTime = Long.parseLong(cooldownStr);
      long timeOut = 86400;
      // currentTimeOffset is divided by 1000 so that it compares in seconds with the stored start.
      long currentTime = VillageSave.currentTimeOffset() / 1000;
      if (idNeedCheck.equals(id)) {
        if ((currentTime - cooldownTime) < timeOut) {
          return timeOut - (currentTime - cooldownTime);
        } else {
          return 0;
        }
      }
    }
    return 0;
  }

  /**
   * Looks up the name text for a building template from column 12 of its buildingTable row.
   * Returns null when findBuildingIndex gives -1.
   */
  private static String getBuildingText(int templateId) {
    int idx = findBuildingIndex(templateId);
    if (idx >= 0) {
      return IceAgeCanvas.getText(IceAgeCanvas.buildingTable[idx][12]);
    }
    return null;
  }

  /**
   * Draws the action panel for the object chosen in startTurn: layout 16, with 39 cells, when
   * hasSelection is set, and otherwise layout 17, with 15 cells. The first value of each cell is
   * its type: 3 text, 2 sprite, 1 button, 4 icon. Groups of cells are skipped according to the
   * flags startTurn set, so only the relevant sections show. If gameActive is false, nothing is
   * drawn.
   */
  public static void drawMainScreen() {
    if (!IceAgeCanvas.gameActive) {
      return;
    }
    boolean isResource = IceAgeCanvas.selectedObj.isField();
    boolean isSpecialObject = IceAgeCanvas.selectedObj.isSpecialAny();
    // idx is the table row for the object's kind: buildings are looked up in animalTable, fields
    // in buildingTable, and kind-four objects in decorationTable. For any other kind it stays 0,
    // so layout-16 cells that read animalTable[idx] use row 0.
    int idx = 0;
    if (IceAgeCanvas.selectedObj.isBuilding()) {
      idx = findAnimalIndex(IceAgeCanvas.selectedObj.templateId);
    } else if (IceAgeCanvas.selectedObj.isField()) {
      idx = findBuildingIndex(IceAgeCanvas.selectedObj.templateId);
    } else if (IceAgeCanvas.selectedObj.isKindFour()) {
      idx = findDecorationIndex(IceAgeCanvas.selectedObj.templateId);
    }
    if (IceAgeCanvas.hasSelection) {
      boolean isBuilding = IceAgeCanvas.selectedObj.isBuilding();
      boolean isUpgrade = isBuilding && GameScreen.getCount(IceAgeCanvas.selectedObj.templateId) > 1;
      // Cell groups: 24 to 29 need a building, 13 to 18 need lockA, 19 to 21 need isFarm, 22 and
      // 23 need lockB or captureMode, 33 to 38 need lockC, and 30 to 32 need a special object.
      for (int i = 0; i < 39; i++) {
        if (!isBuilding && i >= 24 && i <= 29) {
          continue;
        }
        if (!IceAgeCanvas.lockA && i >= 13 && i <= 18) {
          continue;
        }
        if (!IceAgeCanvas.isFarm && i >= 19 && i <= 21) {
          continue;
        }
        if (!IceAgeCanvas.lockB && !IceAgeCanvas.captureMode && i >= 22 && i <= 23) {
          continue;
        }
        if (!IceAgeCanvas.lockC && i >= 33 && i <= 38) {
          continue;
        }
        if (!isSpecialObject && i >= 30 && i <= 32) {
          continue;
        }
        short[] row = IceAgeCanvas.layouts[16][i];
        short cellType = row[0];
        if (cellType == 3) {
          String drawText = null;
          switch (i) {
            case 10:
              drawText = MapController.formatNumber(IceAgeCanvas.selectedObj.getRewardAmount());
              break;
            // A remaining time of zero or less shows a fixed text instead of a formatted time.
            case 12: {
              long time = IceAgeCanvas.selectedObj.getRemainingTime();
              if (time <= 0L) {
                drawText = IceAgeCanvas.getText(3217);
              } else {
                drawText = GameScreen.formatTime(time);
              }
              break;
            }
            case 14:
              if (isUpgrade) {
                drawText = IceAgeCanvas.getText(3204);
              } else {
                drawText = IceAgeCanvas.getText(3203);
              }
              break;
            // Shows the same cost column that processPlayerAction charges for action 13: column 3,
            // else 16, else 4.
            case 18: {
              int value;
              if (IceAgeCanvas.animalTable[idx][3] > 0) {
                value = IceAgeCanvas.animalTable[idx][3];
              } else if (IceAgeCanvas.animalTable[idx][16] > 0) {
                value = IceAgeCanvas.animalTable[idx][16];
              } else {
                value = IceAgeCanvas.animalTable[idx][4];
              }
              drawText = MapController.formatNumber(value);
              break;
            }
            // The default text is replaced when the slot that targets this template is in status 3
            // or 4.
            case 20: {
              drawText = IceAgeCanvas.getText(3209);
              int slotIdx = GameScreen.findSlotByTarget(IceAgeCanvas.selectedObj.templateId);
              if (slotIdx >= 0) {
                int status = GameScreen.getSlotState(slotIdx);
                if (status == 3) {
                  drawText = IceAgeCanvas.getText(3208);
                } else if (status == 4) {
                  drawText = IceAgeCanvas.getText(3210);
                }
              }
              break;
            }
            // The slot countdown is drawn only while the slot is in status 2. Any other status
            // skips the cell, and when no slot exists, drawTextAt receives null text.
            case 21: {
              int slotIdx = GameScreen.findSlotByTarget(IceAgeCanvas.selectedObj.templateId);
              if (slotIdx >= 0) {
                int status = GameScreen.getSlotState(slotIdx);
                if (status == 2) {
                  long time = GameScreen.getRemainingTime(slotIdx);
                  drawText = GameScreen.formatTime(time);
                  break;
                }
                // This continue belongs to the enclosing for loop, so drawTextAt is skipped for
                // this cell.
                continue;
              }
              break;
            }
            case 23:
              if (IceAgeCanvas.captureMode) {
                drawText = IceAgeCanvas.getText(8359);
              } else {
                drawText = IceAgeCanvas.getText(3205);
              }
              break;
            case 28:
              drawText = getAnimalName(IceAgeCanvas.selectedObj.getTemplateId());
              break;
            case 31:
              if (IceAgeCanvas.selectedObj.isSpecialA()) {
                drawText = IceAgeCanvas.getText(3213);
              } else {
                drawText = IceAgeCanvas.getText(3212);
              }
              break;
            case 32:
            case 37:
              drawText = getBuildingText(IceAgeCanvas.selectedObj.getTemplateId());
              break;
            case 36: {
              // Reads the template id from data[1] and the level from column 0 of that animalInfo
              // row.
              int templateId = IceAgeCanvas.selectedObj.data[1];
              int level = IceAgeCanvas.animalInfo[templateId][0];
              drawText = Integer.toString(level);
              break;
            }
            case 38:
              drawText = MapController.formatNumber(IceAgeCanvas.rewardCount);
              drawText = drawText + " / ";
              drawText = drawText + MapController.formatNumber(IceAgeCanvas.rewardTotal);
              break;
            default:
              break;
          }
          IceAgeCanvas.drawTextAt(Platform.graphics, drawText, 16, i, 0, 0);
        } else if (cellType == 2) {
          boolean isDisabled = false;
          // Cells 24 to 27 stand for one owned copy each. Index i - 24 at or above the template
          // count is drawn disabled. Example: a count of 2 disables cells 26 and 27.
          if (i >= 24 && i <= 27) {
            int farmIndex = i - 24;
            if (farmIndex >= GameScreen.getCount(IceAgeCanvas.selectedObj.templateId)) {
              isDisabled = true;
            }
          } else {
            switch (i) {
              // Rewrites values 5 and 7 of cell 9 in layout 16 before the generic draw, so the
              // sprite shown depends on whether the object is a resource with template 21.
              case 9:
                if (isResource && IceAgeCanvas.selectedObj.isTemplate21()) {
                  GameController.setTileValue(16, i, 5, 168);
                  GameController.setTileValue(16, i, 7, 29);
                } else {
                  GameController.setTileValue(16, i, 5, 11);
                  GameController.setTileValue(16, i, 7, 10);
                }
                break;
              // Cells 15 to 17 appear only when their cost column (3, 16 or 4 respectively) is
              // positive.
              case 15:
                if (IceAgeCanvas.animalTable[idx][3] <= 0) {
                  continue;
                }
                break;
              case 16:
                if (IceAgeCanvas.animalTable[idx][16] <= 0) {
                  continue;
                }
                break;
              case 17:
                if (IceAgeCanvas.animalTable[idx][4] <= 0) {
                  continue;
                }
                break;
              // Draws the building's own sprite from columns 12 and 13 of its row, at 75 percent
              // of the scale that fits it into a 40 by 40 box; for example, a fit of 80 becomes
              // 60. For buildings, the shared sprite's palette is switched to the object's
              // spriteOffset and restored afterwards, so other users of that sprite keep their
              // palette. The continue skips the generic drawSprite.
              case 29: {
                GameController.setTileValue(16, i, 5, IceAgeCanvas.animalTable[idx][12]);
                GameController.setTileValue(16, i, 7, IceAgeCanvas.animalTable[idx][13]);
                int width = 40;
                int height = 40;
                GameController.applyArrayOffset(IceAgeCanvas.scratchRect, 16, i, false);
                int percent = GameScreen.calcItemScale(width, height, IceAgeCanvas.scratchRect);
                int oldFrame = 0;
                int oldPause = 0;
                if (isBuilding) {
                  oldFrame = GameController.getTileValue(16, i, 5);
                  oldPause = IceAgeCanvas.sprites[oldFrame].currentPalette;
                  IceAgeCanvas.sprites[oldFrame].setPalette(IceAgeCanvas.selectedObj.spriteOffset);
                }
                percent = percent * 75 / 100;
                GameScreen.drawScaledAt(percent, 16, i, true);
                if (isBuilding) {
                  IceAgeCanvas.sprites[oldFrame].setPalette(oldPause);
                }
                continue;
              }
              // Cell 33 is passed to drawUpgradeIcon together with cell 34, so both skip the
              // generic draw.
              case 33:
                continue;
              case 34:
                // The progress percent is rewardCount * 100 / rewardTotal. Example: 30 of 120
                // gives 25.
                GameScreen.drawUpgradeIcon(16, 33, 34, 0, 0, IceAgeCanvas.rewardCount * 100 / IceAgeCanvas.rewardTotal);
                continue;
              default:
                break;
            }
          }
          GameController.drawSprite(Platform.graphics, 16, i, isDisabled, 0, 0);
        } else if (cellType == 1) {
          boolean focusCheck = true;
          boolean isDisabled = false;
          switch (i) {
            case 22:
              // In capture mode without maxedOut, cell 22 is drawn disabled and cannot show focus.
              if (IceAgeCanvas.captureMode && !IceAgeCanvas.maxedOut) {
                focusCheck = false;
                isDisabled = true;
              }
              break;
            default:
              break;
          }
          // Cell 1 is hidden while paused, in line with processPlayerAction letting only action 13
          // run then.
          if (i == 1 && GameController3.isPaused()) {
            continue;
          }
          LoadManager.drawCell(Platform.graphics, 16, i, i == IceAgeCanvas.selectedAction && focusCheck, isDisabled, 0, 0);
        } else if (cellType == 4) {
          IceAgeCanvas.drawIcon(Platform.graphics, 16, i, 0, 0);
        }
      }
      return;
    }
    // Layout 17 is used for objects that have no selection menu. Cells 11 to 14 are drawn only for
    // fields, and cell 10 only for kind-four objects.
    for (int i = 0; i < 15; i++) {
      if (!isResource && i >= 11 && i <= 14) {
        continue;
      }
      if (!IceAgeCanvas.selectedObj.isKindFour() && i == 10) {
        continue;
      }
      short[] row = IceAgeCanvas.layouts[17][i];
      short cellType = row[0];
      if (cellType == 3) {
        String drawText = null;
        switch (i) {
          // The title comes from buildingTable for fields and from decorationTable for other
          // objects.
          case 1:
            if (isResource) {
              drawText = getBuildingText(IceAgeCanvas.selectedObj.getTemplateId());
            } else {
              drawText = getDecorationName(IceAgeCanvas.selectedObj.getTemplateId());
            }
            break;
          case 10: {
            int base = IceAgeCanvas.selectedObj.getBaseRate();
            // Replaces the "{%0}" token in text 3216 with the object's base rate.
            drawText = IceAgeCanvas.replaceToken(IceAgeCanvas.getText(3216), "{%0}", base);
            break;
          }
          case 11: {
            long time = IceAgeCanvas.selectedObj.getRemainingTime();
            if (time <= 0L) {
              drawText = IceAgeCanvas.getText(3217);
            } else {
              drawText = GameScreen.formatTime(time);
            }
            break;
          }
          case 13:
            drawText = MapController.formatNumber(IceAgeCanvas.selectedObj.getRewardAmount());
            break;
          default:
            break;
        }
        IceAgeCanvas.drawTextAt(Platform.graphics, drawText, 17, i, 0, 0);
      } else if (cellType == 2) {
        GameController.drawSprite(Platform.graphics, 17, i, false, 0, 0);
      } else if (cellType == 1) {
        LoadManager.drawCell(Platform.graphics, 17, i, i == IceAgeCanvas.selectedAction, false, 0, 0);
      } else if (cellType == 4) {
        IceAgeCanvas.drawIcon(Platform.graphics, 17, i, 0, 0);
      }
    }
  }

  /**
   * Draws a sprite frame fitted to the size of mapRect. getRect measures the frame at x, y, and
   * rectScale turns mapRect's width and height into a percent. A percent of exactly 100 takes the
   * plain draw; any other value takes the scaled draw.
   */
  private static void drawBarAt(Drawable sprite, int frame, int x, int y, int[] mapRect) {
    int[] rect = new int[4];
    sprite.getRect(rect, frame, x, y, 0);
    int scaleValue = MapController.rectScale(mapRect[2], mapRect[3], rect);
    if (scaleValue != 100) {
      sprite.drawFrameScaled(Platform.graphics, frame, x, y, 0, scaleValue);
    } else {
      sprite.drawFrame(Platform.graphics, frame, x, y, 0);
    }
  }

  /**
   * Nulls each element in place rather than replacing the array, so the caller's array reference
   * stays valid.
   */
  private static void clearArray(Sprite[] array) {
    for (int i = 0; i < array.length; i++) {
      array[i] = null;
    }
  }

  /**
   * Result-screen menu for a free round or after the reward is shown. The list is set to the
   * single item 16 unless it already holds only item 13. Key 19 quits through pendingQuit. Keys 11
   * or 5 on item 16 pay for a retry according to rankLevel and set retryRequest to 2, which
   * tickGame state 5 turns into a fresh round; item 13 quits.
   */
  private static void handleResultState() {
    int lastKey = Platform.getLastKey();
    if (IceAgeCanvas.items[0] != 13 || IceAgeCanvas.itemCount != 1) {
      ShopMenu.setItemList(0, new int[] {16}, 1, 1);
    }
    IceAgeCanvas.pendingKey = IceAgeCanvas.items[IceAgeCanvas.selectedIndex];
    // Key 19 quits at once, before any cursor handling.
    if (lastKey == 19) {
      GameController3.queueMessage(65);
      IceAgeCanvas.pendingQuit = 2;
      return;
    }
    if (ShopMenu.moveCursor()) {
      IceAgeCanvas.pendingKey = IceAgeCanvas.items[IceAgeCanvas.selectedIndex];
    }
    IceAgeCanvas.selectedKeyCode = IceAgeCanvas.pendingKey;
    if (IceAgeCanvas.pendingKey != -1 && (lastKey == 11 || lastKey == 5)) {
      switch (IceAgeCanvas.pendingKey) {
        case 13:
          IceAgeCanvas.pendingQuit = 2;
          break;
        case 16:
          // Rank 0 spends one unit of stat 4, and rank 1 spends five of stat 2 without checking
          // the result. Rank 2 tries the same and, if addStat reports failure, calls payCost,
          // queues message 74 and stays on the screen.
          if (IceAgeCanvas.rankLevel == 0) {
            GameScreen.addStat(4, -1);
          } else if (IceAgeCanvas.rankLevel == 1) {
            GameScreen.addStat(2, -5);
          } else {
            boolean result = GameScreen.addStat(2, -5);
            if (!result) {
              GameScreen.payCost(1, 2, 5);
              GameController3.queueMessage(74);
              return;
            }
          }
          IceAgeCanvas.retryRequest = 2;
          // Rank 1 plays its own sound and returns. The other successful paths fall through to the
          // shared sound after the switch.
          if (IceAgeCanvas.rankLevel == 1) {
            IceAgeCanvas.playSound(67, 1);
            return;
          }
          break;
        default:
          return;
      }
      IceAgeCanvas.playSound(72, 1);
    }
  }

  /**
   * Draws state 5 in one of three modes. A free round shows the result buttons and info at once.
   * Once an animal has been won and the countdown has reached 0, it shows the animal card from
   * layout 65. Otherwise it shows the roulette strip clipped to menuRect and, once rewardShown is
   * set, the won value and the buttons. The stats block at the end is skipped only while the
   * animal card is up.
   */
  private static void drawRewardPanel() {
    IceAgeCanvas.drawMapCell(30, 0);
    IceAgeCanvas.drawMapCell(30, 1);
    IceAgeCanvas.drawMapCell(30, 2);
    LoadManager.drawSprite(Platform.graphics, 32, 0, 12);
    IceAgeCanvas.drawMapCell(32, 19);
    if (IceAgeCanvas.freeRound) {
      IceAgeCanvas.drawMapCell(32, 20);
      LoadManager.drawSprite(Platform.graphics, 32, 34, 35);
      IceAgeCanvas.drawButtonRange(Platform.graphics, 32, 13, 16, IceAgeCanvas.selectedKeyCode, true);
      if (IceAgeCanvas.rankLevel == 0) {
        LoadManager.drawSprite(Platform.graphics, 32, 17, 17);
      } else {
        LoadManager.drawSprite(Platform.graphics, 32, 18, 18);
      }
      LoadManager.drawSprite(Platform.graphics, 32, 27, 33);
      drawSelectedInfo();
    } else if (IceAgeCanvas.showAnimalReward && IceAgeCanvas.countdown == 0) {
      IceAgeCanvas.drawButtonRange(Platform.graphics, 65, 0, 5, IceAgeCanvas.selectedKeyCode, true);
      IceAgeCanvas.drawButtonRange(Platform.graphics, 65, 7, 12, IceAgeCanvas.selectedKeyCode, true);
      IceAgeCanvas.drawText(Platform.graphics, IceAgeCanvas.getText(IceAgeCanvas.shownAnimalName),
          65, 8);
      drawBarAt(IceAgeCanvas.sprites[IceAgeCanvas.shownAnimalSprite], IceAgeCanvas.shownAnimalFrame,
          IceAgeCanvas.animalPos[0], IceAgeCanvas.animalPos[1], IceAgeCanvas.animalRect);
      if (!IceAgeCanvas.altLayout) {
        IceAgeCanvas.drawText(Platform.graphics, IceAgeCanvas.getText(4143), 65, 13);
      } else {
        IceAgeCanvas.drawText(Platform.graphics, IceAgeCanvas.getText(4143), 65, 13);
      }
    } else {
      Platform.setClip(Platform.graphics, IceAgeCanvas.menuRect[0],
          IceAgeCanvas.menuRect[1], IceAgeCanvas.menuRect[2], IceAgeCanvas.menuRect[3]);
      // Seven icons are placed by wrapScrollX. Slot 6 is the animal captured at roulette start in
      // the shownAnimal fields, or the fallback icon when there was none.
      for (int i = 0; i < 7; i++) {
        int value = wrapScrollX(i);
        if (i == 6) {
          if (IceAgeCanvas.shownAnimalId > 0) {
            drawBarAt(IceAgeCanvas.sprites[IceAgeCanvas.shownAnimalSprite], IceAgeCanvas.shownAnimalFrame, value,
                IceAgeCanvas.scrollY + 0, IceAgeCanvas.animalRect);
          } else {
            IceAgeCanvas.sprites[11].drawFrameAnchored(Platform.graphics, 45, value, IceAgeCanvas.scrollY, 0, 0);
          }
        } else {
          IceAgeCanvas.sprites[11].drawFrameAnchored(Platform.graphics, IceAgeCanvas.rewardIds[i], value, IceAgeCanvas.scrollY, 0, 0);
        }
      }
      // Restores the full-screen clip so later drawing is not cut to the strip.
      Platform.setClip(Platform.graphics, 0, 0, Platform.getScreenWidth(),
          Platform.getScreenHeight());
      LoadManager.drawSprite(Platform.graphics, 32, 20, 22);
      if (IceAgeCanvas.rewardShown) {
        String value = null;
        // Slot 6 shows the animal's name when one was on the strip; every other slot shows its
        // formatted amount from getRewardAmount.
        if (IceAgeCanvas.scrollTarget == 6) {
          if (IceAgeCanvas.shownAnimalId > 0) {
            value = IceAgeCanvas.getText(IceAgeCanvas.shownAnimalName);
          } else {
            value = MapController.formatNumber(getRewardAmount(IceAgeCanvas.scrollTarget));
          }
        } else {
          value = MapController.formatNumber(getRewardAmount(IceAgeCanvas.scrollTarget));
        }
        IceAgeCanvas.drawText(Platform.graphics, value, 32, 22);
        // While an animal reward is pending, the buttons wait for the countdown to run out.
        if (!IceAgeCanvas.showAnimalReward || IceAgeCanvas.countdown <= 0) {
          IceAgeCanvas.drawButtonRange(Platform.graphics, 32, 13, 16, IceAgeCanvas.selectedKeyCode, true);
          if (IceAgeCanvas.rankLevel == 0) {
            LoadManager.drawSprite(Platform.graphics, 32, 17, 17);
          } else {
            LoadManager.drawSprite(Platform.graphics, 32, 18, 18);
          }
          LoadManager.drawSprite(Platform.graphics, 32, 26, 33);
          drawSelectedInfo();
        }
      }
    }
    // Draws the stat 4 count, the catches, the best combo and the score. screenMode 17 moves the
    // last three into other cells of layout 32.
    if (!IceAgeCanvas.showAnimalReward || IceAgeCanvas.countdown != 0) {
      GameScreen.resetStats();
      int value1 = GameScreen.getStat(4);
      String firstStats = "x" + value1;
      IceAgeCanvas.drawText(Platform.graphics, firstStats, 30, 3);
      String secondStats = "" + GameScreen.sameValueAlt(IceAgeCanvas.catchCount);
      String thirdStats = "" + GameScreen.sameValueAlt(IceAgeCanvas.bestCombo);
      String fourthStats = MapController.formatNumber(GameScreen.sameValueAlt(IceAgeCanvas.resultScore));
      if (IceAgeCanvas.screenMode == 17) {
        IceAgeCanvas.drawText(Platform.graphics, secondStats, 32, 3);
        IceAgeCanvas.drawText(Platform.graphics, thirdStats, 32, 7);
        IceAgeCanvas.drawText(Platform.graphics, fourthStats, 32, 11);
      } else {
        IceAgeCanvas.drawText(Platform.graphics, secondStats, 32, 2);
        IceAgeCanvas.drawText(Platform.graphics, thirdStats, 32, 6);
        IceAgeCanvas.drawText(Platform.graphics, fourthStats, 32, 10);
      }
    }
  }

  /**
   * Opens the action menu for a village object and sets the flags that drawMainScreen and
   * processPlayerAction read. resetTurnState runs first, so no flag from a previous object
   * survives. For a building that is not working, with template count c and gold g: lockA when it
   * is not owned and c < 4; lockB when it has a slot, c >= 4 and g < 40; captureMode when lockB is
   * false and c >= 4; maxedOut when captureMode holds and g >= 40. Example: unowned, c = 5, a slot
   * found, g = 30 sets only lockB.
   */
  public static void startTurn(VillageObject obj) {
    resetTurnState();
    if (obj.isBuilding()) {
      // A working building returns with the turn state just reset, so gameActive stays false and
      // no menu responds.
      if (obj.isWorking()) {
        return;
      }
      IceAgeCanvas.hasSelection = true;
      IceAgeCanvas.isFarm = obj.isOwned();
      IceAgeCanvas.lockA = !IceAgeCanvas.isFarm
          && GameScreen.getCount(obj.templateId) < 4;
      int i = GameController3.findSlotIndex(obj.getTemplateId());
      IceAgeCanvas.lockB = i >= 0 && GameScreen.getCount(obj.templateId) >= 4
          && GameScreen.getGold() < 40;
      IceAgeCanvas.captureMode = !IceAgeCanvas.lockB
          && GameScreen.getCount(obj.templateId) >= 4;
      IceAgeCanvas.maxedOut = IceAgeCanvas.captureMode && GameScreen.getGold() >= 40;
    } else if (obj.isSpecialAny() && !obj.isSpecialA()) {
      IceAgeCanvas.hasSelection = true;
    }
    IceAgeCanvas.selectedObj = obj;
    IceAgeCanvas.gameActive = true;
    GameController3.queueMessage(79);
    VillageObject.dirty = false;
    // Mission 9 at turn state 0 advances when the menu opens; in any other case the pending
    // mission turn is cancelled.
    if (MissionController.findActiveMissionIndex() == 9
        && MissionController.isTurnState(0)) {
      MissionController.advanceTurn();
    } else {
      MissionController.cancelTurn();
    }
    GameWorld.changeState(13);
    // The first menu item follows the flags: 13 for lockA, 22 for lockB or captureMode, 19 for an
    // owned object, 30 for a field; each is followed by 3 and 6. When none of these applies,
    // setItemList is not called here.
    if (IceAgeCanvas.hasSelection) {
      if (IceAgeCanvas.lockA) {
        ShopMenu.setItemList(0, new int[] {13, 3, 6}, 3, 0);
      } else if (!IceAgeCanvas.lockB && !IceAgeCanvas.captureMode) {
        if (IceAgeCanvas.isFarm) {
          ShopMenu.setItemList(0, new int[] {19, 3, 6}, 3, 0);
        } else if (IceAgeCanvas.selectedObj.isField()) {
          ShopMenu.setItemList(0, new int[] {30, 3, 6}, 3, 0);
        }
      } else {
        ShopMenu.setItemList(0, new int[] {22, 3, 6}, 3, 0);
      }
      IceAgeCanvas.selectedAction = IceAgeCanvas.items[IceAgeCanvas.selectedIndex];
      return;
    }
    // Objects without a selection menu get actions 4 and 7.
    ShopMenu.setItemList(0, new int[] {4, 7}, 2, 0);
    IceAgeCanvas.selectedAction = IceAgeCanvas.items[IceAgeCanvas.selectedIndex];
  }

  /**
   * Looks up a decoration's name text from column 13 of its decorationTable row. Returns null when
   * findDecorationIndex gives -1.
   */
  private static String getDecorationName(int templateId) {
    int idx = findDecorationIndex(templateId);
    if (idx >= 0) {
      return IceAgeCanvas.getText(IceAgeCanvas.decorationTable[idx][13]);
    }
    return null;
  }

  /**
   * Places an effect in the first free effectSprites slot. Types 0 to 2 use animations 2, 3 and 4
   * of sprite 20. Type 3 uses animation 1 of sprite 167, which updateEffectSprites treats as a
   * life loss when it ends. When all ten slots are busy, the call does nothing for any type.
   */
  private static void spawnEffect(int effectType, int ex, int ey) {
    for (int i = 0; i < IceAgeCanvas.effectSprites.length; i++) {
      if (IceAgeCanvas.effectSprites[i] == null) {
        switch (effectType) {
          case 0:
            IceAgeCanvas.effectSprites[i] = new Sprite(IceAgeCanvas.sprites[20], ex, ey);
            IceAgeCanvas.effectSprites[i].setAnim(2, 1);
            // The popup shows comboCount, which updateFishPlayer has already incremented for this
            // catch.
            addScorePopup(IceAgeCanvas.comboCount, ex, ey);
            return;
          case 1:
            IceAgeCanvas.effectSprites[i] = new Sprite(IceAgeCanvas.sprites[20], ex, ey);
            IceAgeCanvas.effectSprites[i].setAnim(3, 1);
            return;
          case 2:
            IceAgeCanvas.effectSprites[i] = new Sprite(IceAgeCanvas.sprites[20], ex, ey);
            IceAgeCanvas.effectSprites[i].setAnim(4, 1);
            return;
          case 3:
            IceAgeCanvas.effectSprites[i] = new Sprite(IceAgeCanvas.sprites[167], ex, ey);
            IceAgeCanvas.effectSprites[i].setAnim(1, 1);
            return;
          default:
            return;
        }
      }
    }
  }

  /**
   * Keeps only the entries whose cooldown started less than 86400 seconds ago. Survivors are
   * packed to the front of a new array of the old length, and friendCount becomes the number kept.
   * Entries use the same "id_seconds" format and underscore rule as in getCooldownSeconds.
   */
  public static void pruneRecentEntries() {
    String[] newEntries = new String[IceAgeCanvas.friendCount];
    int write = 0;
    for (int i = 0; i < IceAgeCanvas.friendCount; i++) {
      String data = IceAgeCanvas.friendEntries[i];
      int indexUnder = data.indexOf("_");
      String cooldownStr = data.substring(indexUnder + 1);
      long cooldownTime = Long.parseLong(cooldownStr);
      long timeOut = 86400;
      long currentTime = VillageSave.currentTimeOffset() / 1000;
      if ((currentTime - cooldownTime) < timeOut) {
        newEntries[write++] = data;
      }
    }
    IceAgeCanvas.friendCount = write;
    IceAgeCanvas.friendEntries = newEntries;
  }

  /**
   * Fills the seven roulette slots with frame ids of sprite 11, which getRewardAmount maps to
   * amounts. Slot 6 gets the reward animal's frame, or frame 45 when no animal is set.
   * selectRewardAnimal runs first so that rewardAnimalId and its frame are current.
   */
  private static void initRewardIds() {
    if (IceAgeCanvas.rewardIds == null) {
      IceAgeCanvas.rewardIds = new int[7];
    }
    selectRewardAnimal();
    IceAgeCanvas.rewardIds[0] = 11;
    IceAgeCanvas.rewardIds[1] = 41;
    IceAgeCanvas.rewardIds[2] = 42;
    IceAgeCanvas.rewardIds[3] = 34;
    IceAgeCanvas.rewardIds[4] = 43;
    IceAgeCanvas.rewardIds[5] = 44;
    if (IceAgeCanvas.rewardAnimalId > 0) {
      IceAgeCanvas.rewardIds[6] = IceAgeCanvas.rewardAnimalFrame;
    } else {
      IceAgeCanvas.rewardIds[6] = 45;
    }
  }

  public static void openHelp() {
    GameScreen.showMessage(0, 4121);
  }

  /**
   * Fills rect with a 120 by 100 box centered on the point. Example: (200, 150) gives x from 140
   * to 260 and y from 100 to 200.
   */
  private static void setHitRect(int actorX, int actorY, int[] rect) {
    rect[0] = actorX - 60;
    rect[1] = actorY - 50;
    rect[2] = 120;
    rect[3] = 100;
  }

  public static Object getPendingDialog() {
    return null;
  }

  /**
   * Setup-screen menu with items 13 (paid start) and 10 (free start); the list is reset unless it
   * already matches exactly. Key 19 exits to canvas state 9. Keys 11 or 5 act on the highlighted
   * item by setting freeStart or paidStart to 2, which tickGame state 1 picks up. The paid start
   * uses the same rank-based payment as handleResultState, and it also clears the key when payment
   * fails.
   */
  private static void handleSetupAction() {
    int lastKey = Platform.getLastKey();
    if (IceAgeCanvas.items[0] != 13 || IceAgeCanvas.itemCount != 2) {
      ShopMenu.setItemList(0, new int[] {13, 10}, 2, 1);
    }
    IceAgeCanvas.pendingKey = IceAgeCanvas.items[IceAgeCanvas.selectedIndex];
    if (lastKey == 19) {
      GameController3.queueMessage(65);
      IceAgeCanvas.setState(9, true, true);
      return;
    }
    if (ShopMenu.moveCursor()) {
      IceAgeCanvas.pendingKey = IceAgeCanvas.items[IceAgeCanvas.selectedIndex];
    }
    IceAgeCanvas.selectedKeyCode = IceAgeCanvas.pendingKey;
    if (IceAgeCanvas.pendingKey != -1 && (lastKey == 11 || lastKey == 5)) {
      switch (IceAgeCanvas.pendingKey) {
        case 1:
          IceAgeCanvas.setupQuit = 2;
          IceAgeCanvas.playSound(65, 1);
          return;
        case 10:
          // Both start paths report mission 8 step 1 and set save flag 8 before handing over to
          // tickGame.
          IceAgeCanvas.checkMissionFinish(8, 1);
          VillageSave.setFlag(8);
          IceAgeCanvas.freeStart = 2;
          break;
        case 13:
          if (IceAgeCanvas.rankLevel == 0) {
            GameScreen.addStat(4, -1);
          } else if (IceAgeCanvas.rankLevel == 1) {
            GameScreen.addStat(2, -5);
          } else {
            boolean result = GameScreen.addStat(2, -5);
            if (!result) {
              GameScreen.payCost(1, 2, 5);
              GameController3.queueMessage(74);
              Platform.clearKey();
              return;
            }
          }
          IceAgeCanvas.checkMissionFinish(8, 1);
          VillageSave.setFlag(8);
          IceAgeCanvas.paidStart = 2;
          if (IceAgeCanvas.rankLevel == 1) {
            IceAgeCanvas.playSound(67, 1);
            return;
          }
          break;
        default:
          return;
      }
      IceAgeCanvas.playSound(72, 1);
    }
  }

  /**
   * Per-frame update for the swipe trail and the scroll offset. It runs in the cast state once
   * flagB is set, and throughout play.
   */
  private static void advanceWaterTime(int ft) {
    updateWaterRipples(ft);
    IceAgeCanvas.scrollOffset += ft;
  }

  private static void drawBackground() {
    IceAgeCanvas.drawMapCell(27, 0);
  }

  /**
   * Inclusive on all four edges. Example: r = {10, 20, 30, 40} accepts x from 10 to 40 and y from
   * 20 to 60.
   */
  public static boolean isPointInRect(int x, int y, int[] r) {
    if (x < r[0]) {
      return false;
    }
    if (x > r[0] + r[2]) {
      return false;
    }
    if (y < r[1]) {
      return false;
    }
    if (y > r[1] + r[3]) {
      return false;
    }
    return true;
  }

  /**
   * Advances each active effect and frees its slot once the animation reports done.
   */
  private static void updateEffectSprites(int frameDelta) {
    for (int i = 0; i < IceAgeCanvas.effectSprites.length; i++) {
      if (IceAgeCanvas.effectSprites[i] != null) {
        IceAgeCanvas.effectSprites[i].updateFrame(frameDelta);
        if (IceAgeCanvas.effectSprites[i].isDone()) {
          // a finished "life lost" effect takes one life away
          if (IceAgeCanvas.effectSprites[i].sprite == IceAgeCanvas.sprites[167]
              && IceAgeCanvas.effectSprites[i].animation == 1) {
            // The life counter drops only when the effect ends, so the HUD icon disappears after
            // the animation rather than at the moment of the hit.
            IceAgeCanvas.fishLeft =
                GameScreen.sameValue(GameScreen.sameValueAlt(IceAgeCanvas.fishLeft) - 1);
          }
          IceAgeCanvas.effectSprites[i] = null;
        }
      }
    }
  }

  /**
   * Each popup row is {remaining ms, value, x, y}. The first row with a non-positive time is
   * reused and given 800 ms. When all ten rows are busy, the popup is dropped.
   */
  private static void addScorePopup(int type, int x, int y) {
    for (int i = 0; i < IceAgeCanvas.popups.length; i++) {
      if (IceAgeCanvas.popups[i][0] <= 0) {
        IceAgeCanvas.popups[i][0] = 800;
        IceAgeCanvas.popups[i][1] = type;
        IceAgeCanvas.popups[i][2] = x;
        IceAgeCanvas.popups[i][3] = y;
        return;
      }
    }
  }

  /**
   * Uses the same scheme as buildAnimalIndex, with ids taken modulo 4000 and the array sized to
   * the largest reduced id plus one. findDecorationIndex reads it.
   */
  static void buildDecorationIndex() {
    int maxIdx = IceAgeCanvas.decorationTable.length;
    for (int i = 0; i < IceAgeCanvas.decorationTable.length; i++) {
      int rawId = IceAgeCanvas.decorationTable[i][0];
      int absId = rawId % 4000;
      if (absId >= maxIdx) {
        maxIdx = absId + 1;
      }
    }
    IceAgeCanvas.decoIndex = new int[maxIdx];
    for (int i = 0; i < IceAgeCanvas.decorationTable.length; i++) {
      int rawId = IceAgeCanvas.decorationTable[i][0];
      int absId = rawId % 4000;
      if (absId >= 0 && absId < IceAgeCanvas.decoIndex.length) {
        IceAgeCanvas.decoIndex[absId] = i;
      } else {
        IceAgeCanvas.logMessage(
            new StringBuffer().append(" Error Id in decoration array: id = ").append(IceAgeCanvas.decorationTable[i][0])
                .append(" row = ").append(i).toString());
      }
    }
  }

  /**
   * Returns false when the row's id appears in blockedIds. selectRewardAnimal keeps drawing random
   * rows until this holds.
   */
  private static boolean isAnimalAvailable(int row) {
    int animalId = IceAgeCanvas.animalTable[row][0];
    for (int i = 0; i < IceAgeCanvas.blockedIds.length; i++) {
      if (animalId == IceAgeCanvas.blockedIds[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Action values other than 0 to 3 fall through the switch and do nothing.
   */
  public static void runStateAction(int action) {
    switch (action) {
      case 0:
        initGame();
        break;
      case 1:
        tickGame();
        break;
      case 2:
        drawCurrentState();
        break;
      case 3:
        leaveGame();
        break;
    }
  }

  /**
   * Each frame, spawns every waiting wave whose time has come, moves the waves that are flying or
   * hit, and then advances the round clock unless it is frozen. Velocities are in pixels per 250
   * ms: with vx 32 and dt 50, x grows by 6 after integer division, and vy gains 8 * 50 / 250 = 1
   * per frame as gravity.
   */
  private static void updateFishWaves(int dt) {
    for (int i = 0; i < IceAgeCanvas.fishWaves.length; i++) {
      if (IceAgeCanvas.fishWaves[i][2] == 0 && IceAgeCanvas.elapsedMs >= IceAgeCanvas.fishWaves[i][0]) {
        IceAgeCanvas.fishWaves[i][2] = 1;
        // A due wave is marked status 1 and gets the splash effect even when no fish slot is free.
        // In that case column 7 holds -1 and no sprites are created.
        IceAgeCanvas.fishWaves[i][7] =
            spawnFishPlayer(IceAgeCanvas.fishWaves[i][1], IceAgeCanvas.fishWaves[i][5],
                IceAgeCanvas.fishWaves[i][3], IceAgeCanvas.fishWaves[i][4]);
        spawnEffect(1, IceAgeCanvas.fishWaves[i][3], IceAgeCanvas.fishWaves[i][4]);
        if (IceAgeCanvas.fishWaves[i][7] != -1) {
          // fishSlot maps a fish slot back to its wave row.
          IceAgeCanvas.fishSlot[IceAgeCanvas.fishWaves[i][7]] = i;
          IceAgeCanvas.fishPlayerSprites[IceAgeCanvas.fishWaves[i][7]] = new Sprite(
              IceAgeCanvas.sprites[136],
              IceAgeCanvas.fishWaves[i][3] - 40,
              IceAgeCanvas.fishWaves[i][4] - 40);
          // The key label animation is 4 + (key - 6), so key 7 gives animation 5 and key 15 gives
          // animation 13.
          IceAgeCanvas.fishPlayerSprites[IceAgeCanvas.fishWaves[i][7]]
              .setAnim(4 + (IceAgeCanvas.fishWaves[i][8] - 6), -1);
        }
      }
      if (IceAgeCanvas.fishWaves[i][2] == 1 || IceAgeCanvas.fishWaves[i][2] == 2) {
        // A hit kind 0 fish stays where it was struck, since handleFishInput zeroed its velocity.
        // The self-assignments leave its position as it is.
        if (IceAgeCanvas.fishWaves[i][1] == 0 && IceAgeCanvas.fishWaves[i][2] == 2) {
          IceAgeCanvas.fishWaves[i][3] = IceAgeCanvas.fishWaves[i][3];
          IceAgeCanvas.fishWaves[i][4] = IceAgeCanvas.fishWaves[i][4];
        } else {
          IceAgeCanvas.fishWaves[i][3] += IceAgeCanvas.fishWaves[i][5] * dt / 250;
          IceAgeCanvas.fishWaves[i][4] += IceAgeCanvas.fishWaves[i][6] * dt / 250;
          IceAgeCanvas.fishWaves[i][6] += 8 * dt / 250;
        }
        // The new position goes to updateFishPlayer, which may end the wave with status 3 and free
        // its slot.
        updateFishPlayer(IceAgeCanvas.fishWaves[i][7], IceAgeCanvas.fishWaves[i][3],
            IceAgeCanvas.fishWaves[i][4], dt, i);
        IceAgeCanvas.logMessage(
            new StringBuffer().append("****************FISH ******************** ").append(i).toString());
        IceAgeCanvas.logMessage(new StringBuffer().append("x = ").append(IceAgeCanvas.fishWaves[i][3])
            .append(" fish i ").append(i).toString());
        IceAgeCanvas.logMessage(new StringBuffer().append("y = ").append(IceAgeCanvas.fishWaves[i][4])
            .append(" fish i ").append(i).toString());
        IceAgeCanvas.logMessage(new StringBuffer().append("vx = ").append(IceAgeCanvas.fishWaves[i][5])
            .append(" fish i ").append(i).toString());
        IceAgeCanvas.logMessage(new StringBuffer().append("vy = ").append(IceAgeCanvas.fishWaves[i][6])
            .append(" fish i ").append(i).toString());
      }
    }
    // tickGame sets timerFrozen when the round ends, so fish still flying keep moving while the
    // clock stops.
    if (!IceAgeCanvas.timerFrozen) {
      IceAgeCanvas.elapsedMs += dt;
    }
  }

  /**
   * Sets drop animation indexes 0 to 3, one per drop sprite. updateGameState reads them when it
   * creates the drops in setup.
   */
  private static void initIndexArray() {
    if (IceAgeCanvas.dropIdx == null) {
      IceAgeCanvas.dropIdx = new int[4];
    }
    IceAgeCanvas.dropIdx[0] = 0;
    IceAgeCanvas.dropIdx[1] = 1;
    IceAgeCanvas.dropIdx[2] = 2;
    IceAgeCanvas.dropIdx[3] = 3;
  }

  /**
   * Keeps or replaces the daily reward animal. A current positive id is checked again: its display
   * fields are refreshed, and it becomes -1 if its column 1 exceeds getGold or it is already
   * placed, owned in itemCounts, or listed in orderTable. A surviving animal is kept for 24 hours
   * from rewardAnimalTime. Otherwise a random unblocked row is drawn, and rows are scanned
   * forward, wrapping, for one that passes the same checks plus GameController3.hasItem.
   */
  private static void selectRewardAnimal() {
    if (IceAgeCanvas.rewardAnimalId > 0) {
      int i = 0;
      while (i < IceAgeCanvas.animalTable.length) {
        if (IceAgeCanvas.animalTable[i][0] != IceAgeCanvas.rewardAnimalId) {
          i++;
          continue;
        }
        IceAgeCanvas.rewardAnimalName = IceAgeCanvas.animalTable[i][15];
        IceAgeCanvas.rewardAnimalSprite = IceAgeCanvas.animalTable[i][12];
        IceAgeCanvas.rewardAnimalFrame = IceAgeCanvas.animalTable[i][13];
        IceAgeCanvas.rewardAnimalLayer = IceAgeCanvas.animalTable[i][17];
        int row = i;
        if (IceAgeCanvas.animalTable[i][1] > GameScreen.getGold()) {
          IceAgeCanvas.rewardAnimalId = -1;
        }
        if (IceAgeCanvas.placedAnimals != null) {
          for (int k = 0; k < IceAgeCanvas.placedAnimals.length; k++) {
            if (IceAgeCanvas.placedAnimals[k][0] == IceAgeCanvas.animalTable[row][0]) {
              IceAgeCanvas.rewardAnimalId = -1;
            }
          }
        }
        if (GameScreen.itemCounts != null && row < GameScreen.itemCounts.length
            && GameScreen.itemCounts[row] > 0) {
          IceAgeCanvas.rewardAnimalId = -1;
        }
        for (int k = 0; k < IceAgeCanvas.orderTable.length; k++) {
          if (IceAgeCanvas.orderTable[k][4] == IceAgeCanvas.rewardAnimalId) {
            IceAgeCanvas.rewardAnimalId = -1;
          }
        }
        if (IceAgeCanvas.rewardAnimalId > 0) {
          IceAgeCanvas.sprites[IceAgeCanvas.rewardAnimalSprite].setPalette(IceAgeCanvas.rewardAnimalLayer);
        }
        break;
      }
      if (IceAgeCanvas.rewardAnimalId != -1) {
        long now = VillageSave.currentTimeOffset();
        // When the animal is row 36's, its time is reset to now on each call, so it stays until it
        // is won or fails a check.
        if (IceAgeCanvas.rewardAnimalId == IceAgeCanvas.animalTable[36][0]) {
          IceAgeCanvas.rewardAnimalTime = now;
        }
        // keep the current reward animal for a day
        if (now < IceAgeCanvas.rewardAnimalTime + 86400000L) {
          return;
        }
      }
    }
    int row;
    // Draws a random row not in blockedIds. The loop body is empty, and the condition repeats the
    // draw until isAnimalAvailable accepts.
    while (!isAnimalAvailable(row = Platform.randomRange(0, IceAgeCanvas.animalTable.length))) {
    }
    // With no timestamp yet (the first selection), the scan starts at row 36 instead of the random
    // row.
    if (IceAgeCanvas.rewardAnimalTime == 0L) {
      row = 36;
    }
    int tries = 0;
    // tries counts up to animalTable.length inclusive, so every row is tested at least once. When
    // none passes, rewardAnimalId keeps whatever value it had on entry to the scan.
    while (tries <= IceAgeCanvas.animalTable.length) {
      boolean available = true;
      if (IceAgeCanvas.animalTable[row][1] > GameScreen.getGold()) {
        available = false;
      }
      if (IceAgeCanvas.placedAnimals != null) {
        for (int k = 0; k < IceAgeCanvas.placedAnimals.length; k++) {
          if (IceAgeCanvas.placedAnimals[k][0] == IceAgeCanvas.animalTable[row][0]) {
            available = false;
          }
        }
      }
      if (GameScreen.itemCounts != null && row < GameScreen.itemCounts.length
          && GameScreen.itemCounts[row] > 0) {
        available = false;
      }
      for (int k = 0; k < IceAgeCanvas.orderTable.length; k++) {
        if (IceAgeCanvas.orderTable[k][4] == IceAgeCanvas.animalTable[row][0]) {
          available = false;
        }
      }
      if (GameController3.hasItem(IceAgeCanvas.animalTable[row][0])) {
        available = false;
      }
      if (available) {
        IceAgeCanvas.rewardAnimalId = IceAgeCanvas.animalTable[row][0];
        IceAgeCanvas.rewardAnimalTime = VillageSave.currentTimeOffset();
        IceAgeCanvas.rewardAnimalName = IceAgeCanvas.animalTable[row][15];
        IceAgeCanvas.rewardAnimalSprite = IceAgeCanvas.animalTable[row][12];
        IceAgeCanvas.rewardAnimalFrame = IceAgeCanvas.animalTable[row][13];
        IceAgeCanvas.rewardAnimalLayer = IceAgeCanvas.animalTable[row][17];
        // Applies the animal's palette to its shared sprite so that drawBarAt shows the right
        // colors.
        if (IceAgeCanvas.sprites[IceAgeCanvas.rewardAnimalSprite] != null) {
          IceAgeCanvas.sprites[IceAgeCanvas.rewardAnimalSprite].setPalette(IceAgeCanvas.rewardAnimalLayer);
        }
        return;
      }
      tries++;
      row++;
      if (row >= IceAgeCanvas.animalTable.length) {
        row = 0;
      }
    }
  }

  /**
   * Maps a building template id to its buildingTable row through buildingIndex, reducing the id
   * modulo 3000. A reduced id beyond the index gives -1. Example: 3012 reads buildingIndex[12].
   */
  public static int findBuildingIndex(int templateId) {
    int idx = templateId % 3000;
    if (idx < IceAgeCanvas.buildingIndex.length) {
      return IceAgeCanvas.buildingIndex[idx];
    }
    return -1;
  }

  public static boolean hasDropsFinished() {
    return false;
  }

  /**
   * Counts down each active popup's time. A popup is free again once its time is at or below 0.
   */
  private static void tickPopups(int dt) {
    for (int i = 0; i < IceAgeCanvas.popups.length; i++) {
      if (IceAgeCanvas.popups[i][0] > 0) {
        IceAgeCanvas.popups[i][0] -= dt;
      }
    }
  }

  /**
   * Draws each active popup: value 1 shows a fixed text, and larger values show "x" followed by
   * the number. Example: a combo of 3 shows "x3".
   */
  private static void drawScorePopups() {
    for (int i = 0; i < IceAgeCanvas.popups.length; i++) {
      if (IceAgeCanvas.popups[i][0] > 0) {
        String s;
        if (IceAgeCanvas.popups[i][1] == 1) {
          s = IceAgeCanvas.getText(4110);
        } else {
          s = new StringBuffer().append("x").append(IceAgeCanvas.popups[i][1]).toString();
        }
        IceAgeCanvas.sprites[20].drawFrameAnchored(Platform.graphics, 18, IceAgeCanvas.popups[i][2], IceAgeCanvas.popups[i][3], 0, 0);
        // The text offset depends on the screen width, with one offset for screens 854 pixels wide
        // and another for all others.
        if (IceAgeCanvas.screenWidth == 854) {
          IceAgeCanvas.drawTextAt(Platform.graphics, s, 27, 4, IceAgeCanvas.popups[i][2] - 107,
              IceAgeCanvas.popups[i][3] - 26);
        } else {
          IceAgeCanvas.drawTextAt(Platform.graphics, s, 27, 4, IceAgeCanvas.popups[i][2] - 69,
              IceAgeCanvas.popups[i][3] - 26);
        }
      }
    }
  }

  /**
   * Seconds left in the 40000 ms round, truncated. elapsedMs 12500 gives 27, and the -2000 ms
   * lead-in reads 42. The value reaches 0 once elapsedMs passes 39000, which already ends the
   * round in tickGame.
   */
  private static void updateTimeLeft() {
    IceAgeCanvas.timeLeft = GameScreen.sameValue((40000 - IceAgeCanvas.elapsedMs) / 1000);
  }

  /**
   * Compares the last key with the key of each flying fish. Every match is struck, so one key
   * press can hit several flying fish that share a key. A hit sets status 2 and vy to -20. A kind
   * 1 fish is flung toward the side of the screen it is on, with a speed of its absolute vx plus
   * 20; a kind 0 fish is stopped.
   */
  private static void handleFishInput() {
    int[] rect = new int[4];
    for (int i = 0; i < IceAgeCanvas.fishWaves.length; i++) {
      if (IceAgeCanvas.fishWaves[i][2] == 1) {
        setHitRect(IceAgeCanvas.fishWaves[i][3], IceAgeCanvas.fishWaves[i][4], rect);
        int lastKey = Platform.getLastKey();
        if (lastKey == IceAgeCanvas.fishWaves[i][8]) {
          strikeAt(IceAgeCanvas.fishWaves[i][3], IceAgeCanvas.fishWaves[i][4], IceAgeCanvas.fishWaves[i][1]);
          IceAgeCanvas.fishWaves[i][2] = 2;
          IceAgeCanvas.fishWaves[i][6] = -20;
          if (IceAgeCanvas.fishWaves[i][1] == 1) {
            if (IceAgeCanvas.fishWaves[i][3] > Platform.getScreenWidth() / 2) {
              IceAgeCanvas.fishWaves[i][5] = Platform.absValue(IceAgeCanvas.fishWaves[i][5]) + 20;
            } else {
              IceAgeCanvas.fishWaves[i][5] = -Platform.absValue(IceAgeCanvas.fishWaves[i][5]) - 20;
            }
          } else {
            IceAgeCanvas.fishWaves[i][5] = 0;
            IceAgeCanvas.fishWaves[i][6] = 0;
          }
        }
      }
    }
  }

  /**
   * Advances the sprite animations of the current gameState and creates each sprite on its first
   * use: the drops in setup, the hook and then the bobber while casting, the cursor, fish and
   * effects in play, and the hook's ending animation. frameDelta equals the passed step.
   */
  private static void updateGameState(int stepPx) {
    int i;
    int frameDelta = stepPx * 1;
    switch (IceAgeCanvas.gameState) {
      case 0:
        break;
      case 1:
        if (IceAgeCanvas.dropSprites == null) {
          IceAgeCanvas.dropSprites = new Sprite[4];
          for (i = 0; i < 4; i++) {
            IceAgeCanvas.dropSprites[i] = new Sprite(IceAgeCanvas.sprites[145],
                IceAgeCanvas.dropPos[i][0], IceAgeCanvas.dropPos[i][1]);
            IceAgeCanvas.dropSprites[i].setAnim(IceAgeCanvas.dropIdx[i], -1);
          }
        }
        for (i = 0; i < 4; i++) {
          IceAgeCanvas.dropSprites[i].updateFrame(frameDelta);
        }
        break;
      case 2:
        if (IceAgeCanvas.hookSprite == null) {
          IceAgeCanvas.hookSprite = new Sprite(IceAgeCanvas.sprites[167],
              IceAgeCanvas.spawnX, IceAgeCanvas.spawnY);
          // Creating the hook also blocks the calling thread for one second before the selection
          // reset and the trigger run.
          IceAgeCanvas.hookSprite.setAnim(3, 1);
          try {
            Thread.sleep(1000L);
          } catch (Exception exception) {
          }
          GameController2.resetSelectionAll();
          GameController3.scheduleTrigger(7, 1);
        }
        // Once the cast animation reports done, flagB is raised for tickGame state 2 and the
        // bobber is created.
        if (IceAgeCanvas.hookSprite != null && IceAgeCanvas.hookSprite.isDone()) {
          IceAgeCanvas.flagB = true;
          if (IceAgeCanvas.hookBobber == null) {
            IceAgeCanvas.hookBobber = new Sprite(IceAgeCanvas.sprites[136],
                IceAgeCanvas.spawnX, IceAgeCanvas.spawnY);
            IceAgeCanvas.hookBobber.setAnim(9, -1);
          }
        }
        if (IceAgeCanvas.hookSprite != null) {
          IceAgeCanvas.hookSprite.updateFrame(frameDelta);
          // Inside frames 24 to 45, a sound plays once, guarded by musicPending, unless
          // GameController2 reports id 7. Outside that window, another sound plays while
          // currentValue is 43, unless it reports id 39.
          if (IceAgeCanvas.hookSprite.frame >= 24
              && IceAgeCanvas.hookSprite.frame <= 45) {
            if (!GameController2.isKeyPressed(7)) {
              if (IceAgeCanvas.musicPending) {
                IceAgeCanvas.playSound(40, 1);
              }
              IceAgeCanvas.musicPending = false;
            }
          } else if (IceAgeCanvas.hookSprite.currentValue() == 43
              && !GameController2.isKeyPressed(39)) {
            IceAgeCanvas.playSound(39, 1);
          }
        }
        if (IceAgeCanvas.hookBobber != null) {
          IceAgeCanvas.hookBobber.updateFrame(frameDelta);
        }
        break;
      case 3:
        // Play drops the cast hook; state 4 creates a new one for the ending.
        IceAgeCanvas.hookSprite = null;
        updateLureSprite(frameDelta);
        updateFishWaves(frameDelta);
        updateEffectSprites(frameDelta);
        break;
      case 4:
        updateFishWaves(frameDelta);
        updateEffectSprites(frameDelta);
        if (IceAgeCanvas.hookSprite == null) {
          IceAgeCanvas.hookSprite = new Sprite(IceAgeCanvas.sprites[167],
              IceAgeCanvas.spawnX, IceAgeCanvas.spawnY);
        }
        // A time-out (endReason 0) and the loss of all lives play different hook animations (26
        // and 20) and schedule different triggers. Checking the current animation id makes setAnim
        // and the trigger happen only once.
        if (IceAgeCanvas.endReason == 0) {
          updateLureSprite(frameDelta);
          if (IceAgeCanvas.hookSprite.animation != 26) {
            IceAgeCanvas.hookSprite.setAnim(26, 1);
            GameController2.resetSelectionAll();
            GameController3.scheduleTrigger(10, 1);
            IceAgeCanvas.playSound(42, 1);
          }
        } else if (IceAgeCanvas.hookSprite.animation != 20) {
          IceAgeCanvas.hookSprite.setAnim(20, 1);
          GameController2.resetSelectionAll();
          GameController3.scheduleTrigger(9, 1);
        }
        // flagC is checked before this frame's updateFrame. The frame after the animation reports
        // done therefore sets it, and tickGame moves to state 5 in that same frame.
        if (IceAgeCanvas.hookSprite.isDone()) {
          IceAgeCanvas.flagC = true;
        }
        IceAgeCanvas.hookSprite.updateFrame(frameDelta);
        // Both sound windows share musicPending. Whichever window is reached first plays its
        // sound, and the other is skipped until tickGame sets the flag again.
        if (IceAgeCanvas.hookSprite.frame >= 19 && IceAgeCanvas.hookSprite.frame <= 50
            && IceAgeCanvas.endReason != 0 && !GameController3.hasPendingDownload(true)) {
          if (IceAgeCanvas.musicPending) {
            IceAgeCanvas.playSound(40, 1);
          }
          IceAgeCanvas.musicPending = false;
        }
        if (IceAgeCanvas.hookSprite.frame >= 11 && IceAgeCanvas.hookSprite.frame <= 31
            && !GameController3.hasPendingDownload(true)) {
          if (IceAgeCanvas.musicPending) {
            IceAgeCanvas.playSound(41, 1);
          }
          IceAgeCanvas.musicPending = false;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Takes the first free fish slot and returns its index, or -1 when all ten are used. The
   * animation follows kind and direction: kind 0 uses 19 when moving left and 18 when moving
   * right, and kind 1 uses 24 and 16.
   */
  private static int spawnFishPlayer(int direction, int vx, int x, int y) {
    for (int i = 0; i < IceAgeCanvas.fishPlayers.length; i++) {
      if (IceAgeCanvas.fishPlayers[i] == null) {
        IceAgeCanvas.fishPlayers[i] =
            new Sprite(IceAgeCanvas.sprites[167], x, y);
        if (direction == 0) {
          if (vx < 0) {
            IceAgeCanvas.fishPlayers[i].setAnim(19, -1);
          } else {
            IceAgeCanvas.fishPlayers[i].setAnim(18, -1);
          }
        } else if (vx < 0) {
          IceAgeCanvas.fishPlayers[i].setAnim(24, -1);
        } else {
          IceAgeCanvas.fishPlayers[i].setAnim(16, -1);
        }
        return i;
      }
    }
    IceAgeCanvas.logMessage("ERROR!!! can not find fish player");
    return -1;
  }

  /**
   * Clears all menu state. With gameActive false, processPlayerAction and drawMainScreen return at
   * once until startTurn opens a new object.
   */
  public static void resetTurnState() {
    IceAgeCanvas.gameActive = false;
    IceAgeCanvas.selectedObj = null;
    IceAgeCanvas.selectedAction = -1;
    IceAgeCanvas.lockB = false;
    IceAgeCanvas.lockA = false;
    IceAgeCanvas.hasSelection = false;
    IceAgeCanvas.isFarm = false;
    IceAgeCanvas.captureMode = false;
    IceAgeCanvas.maxedOut = false;
    IceAgeCanvas.lockC = false;
    IceAgeCanvas.rewardTotal = 0;
  }

  /**
   * Keeps the swipe trail in a 16-slot ring: trailHead is the slot just before the oldest live
   * point and trailTail is the newest point. Each frame ages the live points and moves the head
   * past any point older than 200 ms. Then, when trailEnabled is set, each touch of type 2 that
   * lies more than 1 pixel from the newest point is appended.
   */
  private static void updateWaterRipples(int dt) {
    if (IceAgeCanvas.trailHead != IceAgeCanvas.trailTail) {
      int slot = (IceAgeCanvas.trailHead + 1) % 16;
      while (true) {
        if (IceAgeCanvas.trailAges[slot] > 200) {
          IceAgeCanvas.trailHead = slot;
        } else {
          IceAgeCanvas.trailAges[slot] += dt;
        }
        if (slot == IceAgeCanvas.trailTail) {
          break;
        }
        slot = (slot + 1) % 16;
      }
    }
    if (IceAgeCanvas.trailEnabled) {
      for (int i = 0; i < IceAgeCanvas.touchCount; i++) {
        if (IceAgeCanvas.touchPoints[i][0] != 2) {
          continue;
        }
        int px = IceAgeCanvas.touchPoints[i][1];
        int py = IceAgeCanvas.touchPoints[i][2];
        int a = Platform.sqrt(squaredDistance(IceAgeCanvas.trailPoints[IceAgeCanvas.trailTail][0],
            IceAgeCanvas.trailPoints[IceAgeCanvas.trailTail][1], px, py));
        // A touch within 1 pixel of the newest point ends the method, so later touches in the list
        // are not looked at this frame.
        if (a <= 1) return;

        // Advances the tail, and if it catches the head, discards the oldest point. Example: head
        // 3 and tail 2 give tail 3, so the head moves to 4.
        IceAgeCanvas.trailTail = (IceAgeCanvas.trailTail + 1) % 16;
        if (IceAgeCanvas.trailTail == IceAgeCanvas.trailHead) {
          IceAgeCanvas.trailHead = (IceAgeCanvas.trailHead + 1) % 16;
        }
        IceAgeCanvas.trailPoints[IceAgeCanvas.trailTail][0] = px;
        IceAgeCanvas.trailPoints[IceAgeCanvas.trailTail][1] = py;
        IceAgeCanvas.trailAges[IceAgeCanvas.trailTail] = 0;
      }
    }
  }

  /**
   * On the first call, creates the cursor with animation 21 and schedules trigger 8. Once that
   * animation is done, switches to animation 5 with count -1 at hookX, hookY.
   */
  private static void updateLureSprite(int dt) {
    if (IceAgeCanvas.cursorSprite == null) {
      IceAgeCanvas.cursorSprite =
          new Sprite(IceAgeCanvas.sprites[167], IceAgeCanvas.spawnX, IceAgeCanvas.spawnY);
      IceAgeCanvas.cursorSprite.setAnim(21, 1);
      GameController3.scheduleTrigger(8, 0);
    }
    if (IceAgeCanvas.cursorSprite.animation != 5 && IceAgeCanvas.cursorSprite.isDone()) {
      IceAgeCanvas.cursorSprite.setAnim(5, -1);
      IceAgeCanvas.cursorSprite.setPosition(IceAgeCanvas.hookX, IceAgeCanvas.hookY);
    }
    IceAgeCanvas.cursorSprite.updateFrame(dt);
  }

  /**
   * Looks up an animal's name text from column 15 of its animalTable row. Returns null when
   * findAnimalIndex gives -1.
   */
  private static String getAnimalName(int templateId) {
    int idx = findAnimalIndex(templateId);
    if (idx >= 0) {
      return IceAgeCanvas.getText(IceAgeCanvas.animalTable[idx][15]);
    }
    return null;
  }

  /**
   * Maps a decoration template id to its row through decoIndex, reducing the id modulo 4000. A
   * reduced id beyond the index gives -1.
   */
  public static int findDecorationIndex(int templateId) {
    int idx = templateId % 4000;
    if (idx < IceAgeCanvas.decoIndex.length) {
      return IceAgeCanvas.decoIndex[idx];
    }
    return -1;
  }

  /**
   * Reads every screen position the minigame uses from layout maps 27, 31, 32 and 65. Values 2 and
   * 3 of a cell are used as x and y; for rectangle fields, values 5 and 6 are used as width and
   * height, as isPointInRect and initFishWaves read them. Each array is allocated once and
   * refilled on each initGame.
   */
  private static void loadGameConfig() {
    IceAgeCanvas.spawnX = GameController.getTileValue(27, 18, 2);
    IceAgeCanvas.spawnY = GameController.getTileValue(27, 18, 3);
    IceAgeCanvas.hookX = GameController.getTileValue(27, 12, 2);
    IceAgeCanvas.hookY = GameController.getTileValue(27, 12, 3);
    IceAgeCanvas.waterLevel = GameController.getTileValue(27, 15, 3);
    if (IceAgeCanvas.catchRectA == null) {
      IceAgeCanvas.catchRectA = new int[4];
    }
    IceAgeCanvas.catchRectA[0] = GameController.getTileValue(27, 13, 2);
    IceAgeCanvas.catchRectA[1] = GameController.getTileValue(27, 13, 3);
    IceAgeCanvas.catchRectA[2] = GameController.getTileValue(27, 13, 5);
    IceAgeCanvas.catchRectA[3] = GameController.getTileValue(27, 13, 6);
    if (IceAgeCanvas.catchRectB == null) {
      IceAgeCanvas.catchRectB = new int[4];
    }
    IceAgeCanvas.catchRectB[0] = GameController.getTileValue(27, 14, 2);
    IceAgeCanvas.catchRectB[1] = GameController.getTileValue(27, 14, 3);
    IceAgeCanvas.catchRectB[2] = GameController.getTileValue(27, 14, 5);
    IceAgeCanvas.catchRectB[3] = GameController.getTileValue(27, 14, 6);
    if (IceAgeCanvas.catchRectC == null) {
      IceAgeCanvas.catchRectC = new int[4];
    }
    IceAgeCanvas.catchRectC[0] = GameController.getTileValue(27, 17, 2);
    IceAgeCanvas.catchRectC[1] = GameController.getTileValue(27, 17, 3);
    IceAgeCanvas.catchRectC[2] = GameController.getTileValue(27, 17, 5);
    IceAgeCanvas.catchRectC[3] = GameController.getTileValue(27, 17, 6);
    if (IceAgeCanvas.lifeIconPos == null) {
      IceAgeCanvas.lifeIconPos = new int[3][2];
    }
    // Life icon positions use the same cells and order as drawHud: cells 11, 9 and 7 for lives 1
    // to 3.
    IceAgeCanvas.lifeIconPos[0][0] = GameController.getTileValue(27, 11, 2);
    IceAgeCanvas.lifeIconPos[0][1] = GameController.getTileValue(27, 11, 3);
    IceAgeCanvas.lifeIconPos[1][0] = GameController.getTileValue(27, 9, 2);
    IceAgeCanvas.lifeIconPos[1][1] = GameController.getTileValue(27, 9, 3);
    IceAgeCanvas.lifeIconPos[2][0] = GameController.getTileValue(27, 7, 2);
    IceAgeCanvas.lifeIconPos[2][1] = GameController.getTileValue(27, 7, 3);
    if (IceAgeCanvas.zoneA == null) {
      IceAgeCanvas.zoneA = new int[4];
    }
    IceAgeCanvas.zoneA[0] = GameController.getTileValue(27, 19, 2);
    IceAgeCanvas.zoneA[1] = GameController.getTileValue(27, 19, 3);
    IceAgeCanvas.zoneA[2] = GameController.getTileValue(27, 19, 5);
    IceAgeCanvas.zoneA[3] = GameController.getTileValue(27, 19, 6);
    if (IceAgeCanvas.zoneB == null) {
      IceAgeCanvas.zoneB = new int[4];
    }
    IceAgeCanvas.zoneB[0] = GameController.getTileValue(27, 20, 2);
    IceAgeCanvas.zoneB[1] = GameController.getTileValue(27, 20, 3);
    IceAgeCanvas.zoneB[2] = GameController.getTileValue(27, 20, 5);
    IceAgeCanvas.zoneB[3] = GameController.getTileValue(27, 20, 6);
    if (IceAgeCanvas.zoneC == null) {
      IceAgeCanvas.zoneC = new int[4];
    }
    IceAgeCanvas.zoneC[0] = GameController.getTileValue(27, 21, 2);
    IceAgeCanvas.zoneC[1] = GameController.getTileValue(27, 21, 3);
    IceAgeCanvas.zoneC[2] = GameController.getTileValue(27, 21, 5);
    IceAgeCanvas.zoneC[3] = GameController.getTileValue(27, 21, 6);
    if (IceAgeCanvas.zoneD == null) {
      IceAgeCanvas.zoneD = new int[4];
    }
    IceAgeCanvas.zoneD[0] = GameController.getTileValue(27, 22, 2);
    IceAgeCanvas.zoneD[1] = GameController.getTileValue(27, 22, 3);
    IceAgeCanvas.zoneD[2] = GameController.getTileValue(27, 22, 5);
    IceAgeCanvas.zoneD[3] = GameController.getTileValue(27, 22, 6);
    if (IceAgeCanvas.zoneE == null) {
      IceAgeCanvas.zoneE = new int[4];
    }
    IceAgeCanvas.zoneE[0] = GameController.getTileValue(27, 23, 2);
    IceAgeCanvas.zoneE[1] = GameController.getTileValue(27, 23, 3);
    IceAgeCanvas.zoneE[2] = GameController.getTileValue(27, 23, 5);
    IceAgeCanvas.zoneE[3] = GameController.getTileValue(27, 23, 6);
    IceAgeCanvas.scrollStart = GameController.getTileValue(32, 24, 2);
    IceAgeCanvas.scrollY = GameController.getTileValue(32, 24, 3);
    IceAgeCanvas.markerX = GameController.getTileValue(32, 23, 2);
    // scrollSpan is the x distance from cell 24 to cell 23, which is the spacing of the roulette
    // icons. markerX, the x of cell 23, is where rouletteStep 2 stops the target icon.
    IceAgeCanvas.scrollSpan = GameController.getTileValue(32, 23, 2) - IceAgeCanvas.scrollStart;
    if (IceAgeCanvas.menuRect == null) {
      IceAgeCanvas.menuRect = new int[4];
    }
    IceAgeCanvas.menuRect[0] = GameController.getTileValue(32, 25, 2);
    IceAgeCanvas.menuRect[1] = GameController.getTileValue(32, 25, 3);
    IceAgeCanvas.menuRect[2] = GameController.getTileValue(32, 25, 5);
    IceAgeCanvas.menuRect[3] = GameController.getTileValue(32, 25, 6);
    if (IceAgeCanvas.menuPos == null) {
      IceAgeCanvas.menuPos = new int[2];
    }
    IceAgeCanvas.menuPos[0] = GameController.getTileValue(32, 27, 2);
    IceAgeCanvas.menuPos[1] = GameController.getTileValue(32, 27, 3);
    if (IceAgeCanvas.menuPos2 == null) {
      IceAgeCanvas.menuPos2 = new int[2];
    }
    IceAgeCanvas.menuPos2[0] = GameController.getTileValue(32, 31, 2);
    IceAgeCanvas.menuPos2[1] = GameController.getTileValue(32, 31, 3);
    if (IceAgeCanvas.iconPos == null) {
      IceAgeCanvas.iconPos = new int[2];
    }
    IceAgeCanvas.iconPos[0] = GameController.getTileValue(32, 29, 2);
    IceAgeCanvas.iconPos[1] = GameController.getTileValue(32, 29, 3);
    if (IceAgeCanvas.bannerPos == null) {
      IceAgeCanvas.bannerPos = new int[2];
    }
    IceAgeCanvas.bannerPos[0] = GameController.getTileValue(31, 8, 2);
    IceAgeCanvas.bannerPos[1] = GameController.getTileValue(31, 8, 3);
    if (IceAgeCanvas.dropPos == null) {
      IceAgeCanvas.dropPos = new int[4][2];
    }
    IceAgeCanvas.dropPos[0][0] = GameController.getTileValue(31, 18, 2);
    IceAgeCanvas.dropPos[0][1] = GameController.getTileValue(31, 18, 3);
    IceAgeCanvas.dropPos[1][0] = GameController.getTileValue(31, 19, 2);
    IceAgeCanvas.dropPos[1][1] = GameController.getTileValue(31, 19, 3);
    IceAgeCanvas.dropPos[2][0] = GameController.getTileValue(31, 20, 2);
    IceAgeCanvas.dropPos[2][1] = GameController.getTileValue(31, 20, 3);
    IceAgeCanvas.dropPos[3][0] = GameController.getTileValue(31, 21, 2);
    IceAgeCanvas.dropPos[3][1] = GameController.getTileValue(31, 21, 3);
    if (IceAgeCanvas.animalPos == null) {
      IceAgeCanvas.animalPos = new int[2];
    }
    IceAgeCanvas.animalPos[0] = GameController.getTileValue(65, 6, 2);
    IceAgeCanvas.animalPos[1] = GameController.getTileValue(65, 6, 3);
    if (IceAgeCanvas.animalRect == null) {
      IceAgeCanvas.animalRect = new int[4];
    }
    IceAgeCanvas.animalRect[0] = GameController.getTileValue(31, 22, 2);
    IceAgeCanvas.animalRect[1] = GameController.getTileValue(31, 22, 3);
    IceAgeCanvas.animalRect[2] = GameController.getTileValue(31, 22, 5);
    IceAgeCanvas.animalRect[3] = GameController.getTileValue(31, 22, 6);
  }

  /**
   * Uses the same scheme as buildAnimalIndex, with ids taken modulo 3000 and the array sized to
   * the largest reduced id plus one. findBuildingIndex reads it.
   */
  static void buildBuildingIndex() {
    int maxIdx = IceAgeCanvas.buildingTable.length;
    for (int i = 0; i < IceAgeCanvas.buildingTable.length; i++) {
      int rawId = IceAgeCanvas.buildingTable[i][0];
      int absId = rawId % 3000;
      if (absId >= maxIdx) {
        maxIdx = absId + 1;
      }
    }
    IceAgeCanvas.buildingIndex = new int[maxIdx];
    for (int i = 0; i < IceAgeCanvas.buildingTable.length; i++) {
      int rawId = IceAgeCanvas.buildingTable[i][0];
      int absId = rawId % 3000;
      if (absId >= 0 && absId < IceAgeCanvas.buildingIndex.length) {
        IceAgeCanvas.buildingIndex[absId] = i;
      } else {
        IceAgeCanvas.logMessage(
            new StringBuffer().append(" Error Id in building array: id = ").append(IceAgeCanvas.buildingTable[i][0])
                .append(" row = ").append(i).toString());
      }
    }
  }

  /**
   * Draws the setup screen (states 0 and 1) from layout 31. It shows the buttons, the reward
   * animal or a fallback amount, the stat 4 count and a price sprite that depends on the rank.
   * During the last hour before the animal expires, it also shows a countdown. Example: 23.5 hours
   * after rewardAnimalTime, formatDuration shows "30:00".
   */
  private static void drawInfoPanel() {
    IceAgeCanvas.drawMapCell(30, 0);
    IceAgeCanvas.drawMapCell(30, 1);
    IceAgeCanvas.drawMapCell(30, 2);
    IceAgeCanvas.drawButtonRange(Platform.graphics, 31, 0, 7, IceAgeCanvas.selectedKeyCode, true);
    if (IceAgeCanvas.rewardAnimalId > 0) {
      drawBarAt(IceAgeCanvas.sprites[IceAgeCanvas.rewardAnimalSprite], IceAgeCanvas.rewardAnimalFrame,
          IceAgeCanvas.bannerPos[0], IceAgeCanvas.bannerPos[1], IceAgeCanvas.animalRect);
      IceAgeCanvas.drawText(Platform.graphics, IceAgeCanvas.getText(IceAgeCanvas.rewardAnimalName), 31, 9);
    } else {
      IceAgeCanvas.sprites[11].drawFrameAnchored(Platform.graphics, 45, IceAgeCanvas.bannerPos[0],
          IceAgeCanvas.bannerPos[1], 0, 0);
      IceAgeCanvas.drawText(Platform.graphics,
          new StringBuffer().append(IceAgeCanvas.levelTable[GameScreen.getGold() - 1][3] * 3).append("")
              .toString(),
          31, 9);
    }
    IceAgeCanvas.drawButtonRange(Platform.graphics, 31, 10, 13, IceAgeCanvas.selectedKeyCode, true);
    GameScreen.resetStats();
    int value = GameScreen.getStat(4);
    String s = "x" + value;
    IceAgeCanvas.drawText(Platform.graphics, s, 30, 3);
    if (IceAgeCanvas.rankLevel == 0) {
      LoadManager.drawSprite(Platform.graphics, 31, 14, 14);
    } else {
      LoadManager.drawSprite(Platform.graphics, 31, 15, 15);
    }
    if (IceAgeCanvas.rewardAnimalId > 0) {
      long now = VillageSave.currentTimeOffset();
      if (now > IceAgeCanvas.rewardAnimalTime + 82800000L) {
        IceAgeCanvas.drawMapCell(31, 16);
        String d = formatDuration(IceAgeCanvas.rewardAnimalTime + 86400000L - now);
        IceAgeCanvas.drawText(Platform.graphics, d, 31, 17);
      }
    }
  }

  /**
   * Applies one wave's outcome to its fish slot. For a hit kind 1 fish, it switches to a flying
   * animation and scores once: catchCount + 1, comboCount + 1, a combo effect, and
   * comboTable[comboCount - 1][1] added to comboScore, using the last row when the combo exceeds
   * the table. For a hit kind 0 fish, it swaps in a burst sprite and sends a life-loss effect to
   * the next life icon. A fish that falls below waterLevel ends its wave.
   */
  private static void updateFishPlayer(int slot, int x, int y, int dt, int wave) {
    int frameDelta = dt * 1;
    if (slot >= 0 && slot < IceAgeCanvas.fishPlayers.length) {
      if (IceAgeCanvas.fishPlayers[slot] != null) {
        if (IceAgeCanvas.fishWaves[wave][2] == 2) {
          if (IceAgeCanvas.fishWaves[wave][1] == 1) {
            // Testing for animations 17 and 25 makes the scoring run once per hit, even though
            // status 2 stays set on later frames.
            if (IceAgeCanvas.fishPlayers[slot].animation != 17 && IceAgeCanvas.fishPlayers[slot].animation != 25) {
              if (IceAgeCanvas.fishWaves[wave][5] > 0) {
                IceAgeCanvas.fishPlayers[slot].setAnim(25, -1);
              } else {
                IceAgeCanvas.fishPlayers[slot].setAnim(17, -1);
              }
              IceAgeCanvas.catchCount =
                  GameScreen.sameValue(GameScreen.sameValueAlt(IceAgeCanvas.catchCount) + 1);
              IceAgeCanvas.comboCount++;
              spawnEffect(0, IceAgeCanvas.fishWaves[wave][3], IceAgeCanvas.fishWaves[wave][4]);
              if (IceAgeCanvas.comboCount - 1 >= 0) {
                // Example: with a five-row comboTable, a seventh catch in a row adds row 4's
                // value.
                if (IceAgeCanvas.comboCount - 1 < IceAgeCanvas.comboTable.length) {
                  IceAgeCanvas.comboScore += IceAgeCanvas.comboTable[IceAgeCanvas.comboCount - 1][1];
                } else {
                  IceAgeCanvas.comboScore += IceAgeCanvas.comboTable[IceAgeCanvas.comboTable.length - 1][1];
                }
              }
              IceAgeCanvas.logMessage(
                  new StringBuffer().append("kungfuComboScore = ").append(IceAgeCanvas.comboScore).toString());
              IceAgeCanvas.comboTimer = 0;
              if (IceAgeCanvas.comboCount > GameScreen.sameValueAlt(IceAgeCanvas.bestCombo)) {
                IceAgeCanvas.bestCombo = GameScreen.sameValue(IceAgeCanvas.comboCount);
              }
            }
          } else {
            // The burst sprite's animation 1 marks that the loss has been applied. When it
            // finishes, the wave ends and both slot sprites are freed.
            if (IceAgeCanvas.fishPlayers[slot].animation != 1) {
              IceAgeCanvas.fishPlayers[slot] = new Sprite(IceAgeCanvas.sprites[20], x, y);
              IceAgeCanvas.fishPlayers[slot].setAnim(1, 1);
              // fishLeftIdx points one past the next life icon to remove. It drops at once, while
              // fishLeft drops only when the effect ends, so losses close together target
              // different icons.
              if (IceAgeCanvas.fishLeftIdx - 1 >= 0
                  && IceAgeCanvas.fishLeftIdx - 1 < IceAgeCanvas.lifeIconPos.length) {
                spawnEffect(3, IceAgeCanvas.lifeIconPos[IceAgeCanvas.fishLeftIdx - 1][0],
                    IceAgeCanvas.lifeIconPos[IceAgeCanvas.fishLeftIdx - 1][1]);
                IceAgeCanvas.fishLeftIdx--;
                IceAgeCanvas.comboCount = 0;
              }
            }
            if (IceAgeCanvas.fishPlayers[slot].animation == 1 && IceAgeCanvas.fishPlayers[slot].isDone()) {
              IceAgeCanvas.fishWaves[wave][2] = 3;
              removeFishPlayer(slot);
            }
          }
        }
        // A fall below waterLevel ends the wave whether or not the fish was hit; only an unhit
        // kind 1 fish (status 1) costs a life.
        if (IceAgeCanvas.fishWaves[wave][4] > IceAgeCanvas.waterLevel) {
          if (IceAgeCanvas.fishWaves[wave][1] == 1 && IceAgeCanvas.fishWaves[wave][2] == 1
              && IceAgeCanvas.fishLeftIdx - 1 >= 0
              && IceAgeCanvas.fishLeftIdx - 1 < IceAgeCanvas.lifeIconPos.length) {
            spawnEffect(3, IceAgeCanvas.lifeIconPos[IceAgeCanvas.fishLeftIdx - 1][0],
                IceAgeCanvas.lifeIconPos[IceAgeCanvas.fishLeftIdx - 1][1]);
            IceAgeCanvas.fishLeftIdx--;
          }
          IceAgeCanvas.fishWaves[wave][2] = 3;
          removeFishPlayer(IceAgeCanvas.fishWaves[wave][7]);
          spawnEffect(2, IceAgeCanvas.fishWaves[wave][3], IceAgeCanvas.fishWaves[wave][4]);
        }
        // The slot may have been freed just above, so the sprite pair moves only while it is still
        // present. The key label sits 40 px toward the side the fish is moving to and 38 px above
        // it.
        if (IceAgeCanvas.fishPlayers[slot] != null) {
          IceAgeCanvas.fishPlayers[slot].setPosition(x, y);
          IceAgeCanvas.fishPlayers[slot].updateFrame(frameDelta);
          if (IceAgeCanvas.fishWaves[wave][5] < 0) {
            IceAgeCanvas.fishPlayerSprites[slot].setPosition(x - 40, y - 38);
          } else {
            IceAgeCanvas.fishPlayerSprites[slot].setPosition(x + 40, y - 38);
          }
          IceAgeCanvas.fishPlayerSprites[slot].updateFrame(frameDelta);
          return;
        }
      }
      return;
    }
    IceAgeCanvas.logMessage("ERROR!!! :[kungfu_updateFishPlayer]: playerId out of index");
  }

  /**
   * Draws the live trail as connected segments, each drawn twice: once as a wide line and once as
   * a line half as wide on top. count is the number of points after the head in ring order; for
   * example, head 14 and tail 2 give 16 - 14 + 2 = 4. With fewer than 2 points, nothing is drawn.
   */
  private static void drawWaterPath() {
    int count = IceAgeCanvas.trailTail >= IceAgeCanvas.trailHead
        ? IceAgeCanvas.trailTail - IceAgeCanvas.trailHead
        : 16 - IceAgeCanvas.trailHead + IceAgeCanvas.trailTail;
    if (count < 2) {
      return;
    }
    int next;
    for (int i = (IceAgeCanvas.trailHead + 1) % 16; i != IceAgeCanvas.trailTail; i = next) {
      next = (i + 1) % 16;
      int pos = next >= IceAgeCanvas.trailHead ? next - IceAgeCanvas.trailHead : 16 - IceAgeCanvas.trailHead + next;
      // the trail is widest in its middle
      int width = (count / 2 - Platform.absValue(count / 2 - pos)) * 7 / (count / 2);
      LoadManager.drawThickLine(width + width, IceAgeCanvas.trailPoints[i][0], IceAgeCanvas.trailPoints[i][1],
          IceAgeCanvas.trailPoints[next][0], IceAgeCanvas.trailPoints[next][1], 1603915007);
      LoadManager.drawThickLine(width, IceAgeCanvas.trailPoints[i][0], IceAgeCanvas.trailPoints[i][1],
          IceAgeCanvas.trailPoints[next][0], IceAgeCanvas.trailPoints[next][1], 1610612735);
    }
  }

  /**
   * Resets every per-round value. It runs on state action 0 and again in tickGame state 5 on a
   * retry, which then goes straight to casting. The calls at the end are ordered: initRewardIds
   * picks the animal first, and loadGameConfig must fill catchRectA, catchRectB and waterLevel
   * before initFishWaves reads them.
   */
  private static void initGame() {
    IceAgeCanvas.freeRound = false;
    IceAgeCanvas.gameState = 0;
    IceAgeCanvas.catchCount = GameScreen.sameValue(0);
    IceAgeCanvas.timeLeft = GameScreen.sameValue(40000);
    IceAgeCanvas.fishLeft = GameScreen.sameValue(3);
    IceAgeCanvas.fishLeftIdx = GameScreen.sameValueAlt(IceAgeCanvas.fishLeft);
    IceAgeCanvas.bestCombo = GameScreen.sameValue(0);
    IceAgeCanvas.comboCount = 0;
    IceAgeCanvas.resultScore = GameScreen.sameValue(0);
    IceAgeCanvas.comboScore = 0;
    IceAgeCanvas.trailPoints = new int[16][2];
    IceAgeCanvas.trailAges = new int[16];
    IceAgeCanvas.trailTail = 0;
    IceAgeCanvas.trailHead = 0;
    IceAgeCanvas.scrollOffset = 0;
    IceAgeCanvas.trailEnabled = false;
    IceAgeCanvas.flagB = false;
    IceAgeCanvas.flagC = false;
    // The round clock starts 2000 ms before zero, which delays every spawn time and the countdown
    // by a lead-in.
    IceAgeCanvas.elapsedMs = -2000;
    IceAgeCanvas.timerFrozen = false;
    // Allocates ten slots each for fish, their key label sprites, effects and popups.
    IceAgeCanvas.fishPlayers = new Sprite[10];
    IceAgeCanvas.fishSlot = new int[10];
    IceAgeCanvas.fishPlayerSprites = new Sprite[10];
    IceAgeCanvas.effectSprites = new Sprite[10];
    IceAgeCanvas.popups = new int[10][4];
    IceAgeCanvas.freeStart = 0;
    IceAgeCanvas.paidStart = 0;
    IceAgeCanvas.setupQuit = 0;
    IceAgeCanvas.retryRequest = 0;
    IceAgeCanvas.pendingQuit = 0;
    IceAgeCanvas.rouletteStep = 0;
    IceAgeCanvas.rewardShown = false;
    IceAgeCanvas.scrollSpeed = 0;
    IceAgeCanvas.scrollEnd = 0;
    IceAgeCanvas.scrollPhase = 0;
    IceAgeCanvas.scrollTarget = -1;
    IceAgeCanvas.rankLevel = computePlayerRank();
    IceAgeCanvas.selectedKeyCode = -1;
    IceAgeCanvas.showAnimalReward = false;
    // The countdown gives 800 ms after the reward is shown before the animal card or the buttons
    // respond.
    IceAgeCanvas.countdown = 800;
    IceAgeCanvas.playing = false;
    IceAgeCanvas.elapsedTicks = 0;
    IceAgeCanvas.hintShown = true;
    initIndexArray();
    initRewardIds();
    loadGameConfig();
    initFishWaves();
    // Lets the first sound window in updateGameState play once.
    IceAgeCanvas.musicPending = true;
  }

  /**
   * Maps an animal template id to its row through animalIndex, reducing the id modulo 2000. A
   * reduced id beyond the index gives -1.
   */
  public static int findAnimalIndex(int templateId) {
    int idx = templateId % 2000;
    if (idx < IceAgeCanvas.animalIndex.length) {
      return IceAgeCanvas.animalIndex[idx];
    }
    return -1;
  }

  /**
   * States 0 and 1 show the setup panel. States 2 to 4 draw map cell 27,0 as the background, and
   * state 3 adds the HUD, popups and trail. State 5 draws the reward panel. A GameScreen mode
   * overlay is drawn last, on top of any state.
   */
  private static void drawCurrentState() {
    switch (IceAgeCanvas.gameState) {
      case 0:
      case 1:
        drawInfoPanel();
        drawStateObjects();
        break;
      case 2:
        drawBackground();
        drawStateObjects();
        drawWaterPath();
        break;
      case 3:
        drawBackground();
        drawHud();
        drawStateObjects();
        drawScorePopups();
        drawWaterPath();
        break;
      case 4:
        drawBackground();
        drawStateObjects();
        break;
      case 5:
        drawRewardPanel();
        break;
      default:
        break;
    }
    if (GameScreen.isModeActive) {
      GameScreen.drawMode();
    }
  }

  /**
   * Gives the amount for roulette slot i from the frame id stored in rewardIds and the player
   * level (stat 0). Frames 11, 41 and 42 read levelTable columns 1, 2 and 3 of row level - 1;
   * frames 34, 43 and 44 are fixed at 1, 10 and 100; any other frame, the animal frame included,
   * gives column 3 times 3. Returns -1 and logs for a slot outside 0 to 6 or a level outside the
   * table.
   */
  private static int getRewardAmount(int i) {
    if (i >= 0 && i < IceAgeCanvas.rewardIds.length) {
      int level = GameScreen.getStat(0);
      if (level - 1 >= 0 && level - 1 < IceAgeCanvas.levelTable.length) {
        switch (IceAgeCanvas.rewardIds[i]) {
          case 11:
            return IceAgeCanvas.levelTable[level - 1][1];
          case 34:
            return 1;
          case 41:
            return IceAgeCanvas.levelTable[level - 1][2];
          case 42:
            return IceAgeCanvas.levelTable[level - 1][3];
          case 43:
            return 10;
          case 44:
            return 100;
          case 45:
            return IceAgeCanvas.levelTable[level - 1][3] * 3;
          default:
            return IceAgeCanvas.levelTable[level - 1][3] * 3;
        }
      } else {
        IceAgeCanvas.logMessage("[ERROR!!!] : level invalid " + level);
        return -1;
      }
    } else {
      IceAgeCanvas.logMessage("[ERROR!!!] : rewardId invalid " + i);
      return -1;
    }
  }

  /**
   * Frees both sprites of a slot. Out-of-range slots such as -1 are ignored.
   */
  private static void removeFishPlayer(int slot) {
    if (slot >= 0 && slot < IceAgeCanvas.fishPlayers.length) {
      IceAgeCanvas.fishPlayers[slot] = null;
      IceAgeCanvas.fishPlayerSprites[slot] = null;
    }
  }

  /**
   * Moves the cursor to the struck fish and picks a strike animation from the fish's position. The
   * first of zones A to E that contains the point wins. Outside all zones, the choice depends on
   * the quadrant formed by hookY and the screen's horizontal center. Each choice also picks one of
   * playFishSound's two sounds.
   */
  private static void strikeAt(int x, int y, int fishType) {
    IceAgeCanvas.cursorSprite.setPosition(x, y);
    if (isPointInRect(x, y, IceAgeCanvas.zoneA)) {
      IceAgeCanvas.cursorSprite.setAnim(9, 1);
      playFishSound(false);
      return;
    }
    if (isPointInRect(x, y, IceAgeCanvas.zoneB)) {
      IceAgeCanvas.cursorSprite.setAnim(10, 1);
      playFishSound(false);
      return;
    }
    if (isPointInRect(x, y, IceAgeCanvas.zoneC)) {
      IceAgeCanvas.cursorSprite.setAnim(11, 1);
      playFishSound(false);
      return;
    }
    if (isPointInRect(x, y, IceAgeCanvas.zoneD)) {
      IceAgeCanvas.cursorSprite.setAnim(7, 1);
      playFishSound(true);
      return;
    }
    if (isPointInRect(x, y, IceAgeCanvas.zoneE)) {
      IceAgeCanvas.cursorSprite.setAnim(13, 1);
      playFishSound(true);
      return;
    }
    // Example: a point outside every zone, above hookY and left of center, gives animation 6.
    if (y < IceAgeCanvas.hookY) {
      if (x < Platform.getScreenWidth() / 2) {
        IceAgeCanvas.cursorSprite.setAnim(6, 1);
        playFishSound(true);
        return;
      }
      IceAgeCanvas.cursorSprite.setAnim(12, 1);
      playFishSound(false);
      return;
    }
    if (x < Platform.getScreenWidth() / 2) {
      IceAgeCanvas.cursorSprite.setAnim(8, 1);
      playFishSound(true);
      return;
    }
    IceAgeCanvas.cursorSprite.setAnim(14, 1);
    playFishSound(true);
  }

  /**
   * Runs one frame of the minigame. While a GameScreen mode is showing, it takes the whole frame.
   * Otherwise: state 0 moves to 1; state 1 runs setup until it quits (6) or starts (2, with a free
   * start setting freeRound); state 2 waits for the cast and a confirm key; state 3 plays until
   * time or lives run out; state 4 plays the ending and computes the score; state 5 runs the
   * roulette and handles retry or quit; state 6 hands back canvas state 9.
   */
  private static void tickGame() {
    if (GameScreen.isModeShowing()) {
      GameScreen.updateMode();
      if (GameScreen.isModeDismissed) {
        GameScreen.clearMode();
      }
      return;
    }
    int dt = Platform.frameDelta;
    switch (IceAgeCanvas.gameState) {
      case 0:
        IceAgeCanvas.gameState = 1;
        break;
      case 1:
        handleSetupAction();
        updateGameState(dt);
        if (GameScreen.isModeActive) {
          GameScreen.updateMode();
          if (GameScreen.isModeDismissed) {
            GameScreen.clearMode();
          }
        }
        if (IceAgeCanvas.setupQuit == 2) {
          IceAgeCanvas.gameState = 6;
          IceAgeCanvas.setupQuit = 0;
          break;
        }
        if (IceAgeCanvas.freeStart == 2) {
          IceAgeCanvas.gameState = 2;
          IceAgeCanvas.freeRound = true;
          IceAgeCanvas.freeStart = 0;
          break;
        }
        if (IceAgeCanvas.paidStart == 2) {
          IceAgeCanvas.gameState = 2;
          IceAgeCanvas.paidStart = 0;
        }
        break;
      case 2:
        IceAgeCanvas.playing = true;
        updateGameState(dt);
        if (IceAgeCanvas.flagB) {
          advanceWaterTime(dt);
          int lastKey = Platform.getLastKey();
          // Keys other than 11 and 5 keep the game waiting in the cast state.
          if (lastKey != 11 && lastKey != 5) {
            break;
          }
          IceAgeCanvas.playSound(46, 1);
          IceAgeCanvas.gameState = 3;
          // Running state 3's update in the same frame starts the cursor and the fish clock
          // without a one-frame gap.
          updateGameState(dt);
        }
        break;
      case 3:
        // Within a play frame, the trail, animations, fish and clock move before the keys are
        // read, so input is matched against fish that have already moved this frame.
        IceAgeCanvas.elapsedTicks += dt;
        advanceWaterTime(dt);
        updateGameState(dt);
        tickPopups(dt);
        updateTimeLeft();
        advanceComboTimer(dt);
        handleFishInput();
        // On a time-out the clock stops, but state 4 waits until every flying fish has landed.
        // Losing the last life ends the round at once, and in the same frame it overrides
        // endReason to 1.
        if (GameScreen.sameValueAlt(IceAgeCanvas.timeLeft) <= 0) {
          IceAgeCanvas.endReason = 0;
          IceAgeCanvas.timerFrozen = true;
          if (areFishPlayersEmpty()) {
            IceAgeCanvas.gameState = 4;
            IceAgeCanvas.playing = false;
            IceAgeCanvas.musicPending = true;
          }
        }
        if (GameScreen.sameValueAlt(IceAgeCanvas.fishLeft) <= 0) {
          IceAgeCanvas.endReason = 1;
          IceAgeCanvas.timerFrozen = true;
          IceAgeCanvas.gameState = 4;
          IceAgeCanvas.playing = false;
          IceAgeCanvas.musicPending = true;
        }
        break;
      case 4:
        updateGameState(dt);
        if (IceAgeCanvas.flagC) {
          IceAgeCanvas.gameState = 5;
          // Score is catches * 100 + comboScore; for example, 12 catches and 450 combo points give
          // 1650. bestScore keeps the highest score across rounds.
          IceAgeCanvas.resultScore = GameScreen.sameValue(
              GameScreen.sameValueAlt(IceAgeCanvas.catchCount) * 100 + IceAgeCanvas.comboScore);
          if (GameScreen.sameValueAlt(IceAgeCanvas.resultScore) > IceAgeCanvas.bestScore) {
            IceAgeCanvas.bestScore = GameScreen.sameValueAlt(IceAgeCanvas.resultScore);
          }
          IceAgeCanvas.checkMissionFinish(8, 2);
          IceAgeCanvas.checkMissionFinish(8, 3);
          VillageSave.setFlag(8);
          // Calling updateResult right away sets up the roulette in this same frame.
          updateResult(dt);
        }
        break;
      case 5:
        updateResult(dt);
        // A retry rebuilds everything and starts again from casting, skipping the setup screen.
        if (IceAgeCanvas.retryRequest == 2) {
          IceAgeCanvas.retryRequest = 0;
          clearGameObjects();
          initGame();
          IceAgeCanvas.gameState = 2;
          IceAgeCanvas.checkMissionFinish(8, 1);
          VillageSave.setFlag(8);
          break;
        }
        if (IceAgeCanvas.pendingQuit == 2) {
          IceAgeCanvas.gameState = 6;
          IceAgeCanvas.pendingQuit = 0;
          IceAgeCanvas.logMessage("KUNGFU_GAME_STATE_QUIT");
        }
        break;
      case 6:
        IceAgeCanvas.setState(9, true, true);
        break;
      default:
        break;
    }
    // At the end of each frame that a showing mode did not take, save flag 32 is cleared, flags 4,
    // 8 and 16 are also cleared while paused, and the thread sleeps 50 ms.
    VillageSave.setFlagClear(32);
    if (GameController3.isPaused()) {
      VillageSave.setFlagClear(4);
      VillageSave.setFlagClear(8);
      VillageSave.setFlagClear(16);
    }
    VillageSave.clearGameData();
    try {
      Thread.sleep(50L);
    } catch (Exception e1) {
    }
  }

  /**
   * Drops the sprite references. The three slot arrays are emptied in place and fishSlot is
   * released. It is called on leaving and before a retry's initGame.
   */
  private static void clearGameObjects() {
    IceAgeCanvas.cursorSprite = null;
    IceAgeCanvas.hookSprite = null;
    IceAgeCanvas.hookBobber = null;
    IceAgeCanvas.dropSprites = null;
    IceAgeCanvas.fishSlot = null;
    clearArray(IceAgeCanvas.fishPlayers);
    clearArray(IceAgeCanvas.effectSprites);
    clearArray(IceAgeCanvas.fishPlayerSprites);
  }

  /**
   * Runs the reward state's logic. In a free round only the retry or quit menu runs. Otherwise
   * rouletteStep goes 0 (setup), 1 (spin with falling speed), 2 (crawl until the target reaches
   * markerX), 3 (payout). After rewardShown, the countdown must run out before the menu responds,
   * and a won animal shows its card with the single item 9 until it is dismissed.
   */
  private static void updateResult(int dt) {
    int lastKey = Platform.getLastKey();
    if ((IceAgeCanvas.items[0] != 9 || IceAgeCanvas.listMode != 1) && IceAgeCanvas.showAnimalReward) {
      ShopMenu.setItemList(0, new int[] {9}, 1, 1);
    }
    IceAgeCanvas.pendingKey = IceAgeCanvas.items[IceAgeCanvas.selectedIndex];
    // The rank is recomputed on every call, since payments in handleResultState change the stats
    // it reads.
    IceAgeCanvas.rankLevel = computePlayerRank();
    if (IceAgeCanvas.freeRound) {
      handleResultState();
      return;
    }
    // The animal card is dismissed at once by autoFish, and otherwise by confirming item 9 or by
    // backRequested.
    if (IceAgeCanvas.showAnimalReward && IceAgeCanvas.countdown == 0) {
      if (IceAgeCanvas.countdown > 0) {
        return;
      }
      if (IceAgeCanvas.autoFish) {
        GameController3.queueMessage(65);
        IceAgeCanvas.showAnimalReward = false;
        return;
      }
      if (ShopMenu.moveCursor()) {
        IceAgeCanvas.pendingKey = IceAgeCanvas.items[IceAgeCanvas.selectedIndex];
      }
      IceAgeCanvas.selectedKeyCode = IceAgeCanvas.pendingKey;
      if (IceAgeCanvas.pendingKey != -1 && (lastKey == 11 || lastKey == 5)) {
        switch (IceAgeCanvas.pendingKey) {
          case 9:
            IceAgeCanvas.showAnimalReward = false;
            IceAgeCanvas.playSound(72, 1);
            break;
          default:
            break;
        }
      }
      if (IceAgeCanvas.backRequested) {
        IceAgeCanvas.showAnimalReward = false;
      }
    } else {
      if (IceAgeCanvas.rewardShown) {
        // The countdown runs only after the reward is shown. When it first drops below 0, it is
        // clamped and one sound plays, guarded by hintShown. Every payout except an animal clears
        // hintShown, so only the animal path plays this sound.
        IceAgeCanvas.countdown -= dt;
        if (IceAgeCanvas.countdown < 0) {
          IceAgeCanvas.countdown = 0;
          if (IceAgeCanvas.hintShown) {
            IceAgeCanvas.playSound(36, 1);
            IceAgeCanvas.hintShown = false;
          }
        }
        if (IceAgeCanvas.showAnimalReward && IceAgeCanvas.countdown > 0) {
          return;
        }
        handleResultState();
        return;
      }
      switch (IceAgeCanvas.rouletteStep) {
        case 0:
          // A speed of 120 moves 120 * dt / 250 px per frame, which is 24 px at dt 50. The strip
          // bounds are fixed from the scrollStart in effect at this moment.
          IceAgeCanvas.scrollSpeed = 120;
          IceAgeCanvas.scrollEnd = IceAgeCanvas.scrollStart + 4 * IceAgeCanvas.scrollSpan;
          IceAgeCanvas.scrollWrapStart = IceAgeCanvas.scrollStart - 3 * IceAgeCanvas.scrollSpan;
          // The target is rolled before the spin. The animal display is copied into the
          // shownAnimal fields so the strip keeps showing this animal after the payout picks a new
          // one.
          IceAgeCanvas.scrollTarget = rollReward();
          IceAgeCanvas.rouletteStep = 1;
          IceAgeCanvas.shownAnimalId = IceAgeCanvas.rewardAnimalId;
          IceAgeCanvas.shownAnimalSprite = IceAgeCanvas.rewardAnimalSprite;
          IceAgeCanvas.shownAnimalFrame = IceAgeCanvas.rewardAnimalFrame;
          IceAgeCanvas.shownAnimalName = IceAgeCanvas.rewardAnimalName;
          return;
        case 1:
          IceAgeCanvas.scrollStart += IceAgeCanvas.scrollSpeed * dt / 250;
          IceAgeCanvas.scrollPhase += IceAgeCanvas.scrollSpeed * dt / 250;
          if (IceAgeCanvas.scrollPhase >= IceAgeCanvas.scrollSpan) {
            IceAgeCanvas.scrollPhase = 0;
          }
          if (IceAgeCanvas.scrollStart > IceAgeCanvas.scrollEnd) {
            IceAgeCanvas.scrollStart = IceAgeCanvas.scrollWrapStart;
          }
          // Speed falls by 1 per frame, whatever dt is, so the spin lasts 106 frames (120 down to
          // 14) before the crawl starts.
          IceAgeCanvas.scrollSpeed--;
          if (IceAgeCanvas.scrollSpeed < 15) {
            IceAgeCanvas.scrollSpeed = 15;
            IceAgeCanvas.rouletteStep = 2;
            return;
          }
          break;
        case 2: {
          // before and after give the target icon's x on each side of this frame's move, so the
          // code can tell when the icon reaches or passes markerX.
          int before = wrapScrollX(IceAgeCanvas.scrollTarget);
          IceAgeCanvas.scrollStart += IceAgeCanvas.scrollSpeed * dt / 250;
          IceAgeCanvas.scrollPhase += IceAgeCanvas.scrollSpeed * dt / 250;
          if (IceAgeCanvas.scrollPhase >= IceAgeCanvas.scrollSpan) {
            IceAgeCanvas.scrollPhase = 0;
          }
          if (IceAgeCanvas.scrollStart > IceAgeCanvas.scrollEnd) {
            IceAgeCanvas.scrollStart = IceAgeCanvas.scrollWrapStart;
          }
          int after = wrapScrollX(IceAgeCanvas.scrollTarget);
          if (after == IceAgeCanvas.markerX) {
            IceAgeCanvas.rouletteStep = 3;
            break;
          }
          // stop exactly on the marker when the target passes it
          if (before < IceAgeCanvas.markerX && after > IceAgeCanvas.markerX) {
            IceAgeCanvas.scrollStart += IceAgeCanvas.markerX - before;
            IceAgeCanvas.rouletteStep = 3;
          }
          return;
        }
        case 3: {
          IceAgeCanvas.rewardShown = true;
          // Pays out by slot. Slots 0 to 2, and slot 6 with no animal, add the amount to stat 3,
          // and slots 3 to 5 add it to stat 2. Slot 6 with an animal adds the animal as an item,
          // saves, picks the next animal and opens the animal card by placing layout 65 cells.
          if (IceAgeCanvas.scrollTarget != 0 && IceAgeCanvas.scrollTarget != 1 && IceAgeCanvas.scrollTarget != 2) {
            if (IceAgeCanvas.scrollTarget == 6) {
              if (IceAgeCanvas.rewardAnimalId > 0) {
                GameController3.addItem(IceAgeCanvas.rewardAnimalId);
                VillageSave.saveAllRecords();
                IceAgeCanvas.rewardAnimalId = -1;
                selectRewardAnimal();
                IceAgeCanvas.showAnimalReward = true;
                // Centers cells 9 and 10 horizontally and moves cells 11 and 12 to twice the
                // screen width, off screen.
                GameController.setTileValue(65, 9, 2, Platform.getScreenWidth() / 2);
                GameController.setTileValue(65, 9, 7, 0);
                GameController.setTileValue(65, 9, 9, 1);
                GameController.setTileValue(65, 10, 2,
                    Platform.getScreenWidth() / 2 - GameController.getTileValue(65, 10, 5) / 2);
                GameController.setTileValue(65, 11, 2, Platform.getScreenWidth() * 2);
                GameController.setTileValue(65, 12, 2, Platform.getScreenWidth() * 2);
              } else {
                GameScreen.addStat(3, getRewardAmount(IceAgeCanvas.scrollTarget));
                getRewardAmount(IceAgeCanvas.scrollTarget);
                IceAgeCanvas.hintShown = false;
                IceAgeCanvas.playSound(35, 1);
              }
            } else {
              getRewardAmount(IceAgeCanvas.scrollTarget);
              GameScreen.addStat(2, getRewardAmount(IceAgeCanvas.scrollTarget));
              getRewardAmount(IceAgeCanvas.scrollTarget);
              IceAgeCanvas.hintShown = false;
              IceAgeCanvas.playSound(35, 1);
            }
          } else {
            GameScreen.addStat(3, getRewardAmount(IceAgeCanvas.scrollTarget));
            getRewardAmount(IceAgeCanvas.scrollTarget);
            IceAgeCanvas.hintShown = false;
            IceAgeCanvas.playSound(35, 1);
          }
          // Every payout ends with a save, including after the animal branch's own save.
          VillageSave.saveAllRecords();
          return;
        }
        default:
          return;
      }
    }
  }

  public static boolean isActive() {
    return IceAgeCanvas.gameActive;
  }

  /**
   * Picks the roulette slot. Autoplay, or a reward animal equal to row 36's, gives slot 6.
   * Otherwise the score sets a tier, split at 500, 1000, 5000 and 10000, and a roll from 0 to 99
   * walks rewardChanceTable[tier] from column 1, returning one less than the first column whose
   * running sum reaches the roll. Example: columns 1 and 2 of 40 and 30 with a roll of 55 give 40,
   * then 70, so slot 1. When no sum reaches the roll, slot 0.
   */
  private static int rollReward() {
    if (!IceAgeCanvas.autoPlay && IceAgeCanvas.rewardAnimalId != IceAgeCanvas.animalTable[36][0]) {
      int score = GameScreen.sameValueAlt(IceAgeCanvas.catchCount) * 100 + IceAgeCanvas.comboScore;
      int tier;
      if (score <= 500) {
        tier = 0;
      } else if (score <= 1000) {
        tier = 1;
      } else if (score <= 5000) {
        tier = 2;
      } else if (score <= 10000) {
        tier = 3;
      } else {
        tier = 4;
      }
      int roll = Platform.absValue(Platform.nextRandom() % 100);
      int sum = 0;
      for (int i = 1; i < IceAgeCanvas.rewardChanceTable[0].length; i++) {
        if ((sum += IceAgeCanvas.rewardChanceTable[tier][i]) >= roll) {
          return i - 1;
        }
      }
      return 0;
    }
    return 6;
  }

  /**
   * Squared Euclidean distance; taking absolute values does not change the squares.
   * updateWaterRipples takes Platform.sqrt of the result. Example: (0, 0) and (3, 4) give 25.
   */
  public static int squaredDistance(int x1, int y1, int x2, int y2) {
    int dx = Platform.absValue(x1 - x2);
    int dy = Platform.absValue(y1 - y2);
    return dx * dx + dy * dy;
  }
}
