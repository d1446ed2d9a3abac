public final class GameLoader extends GameState {

    /** Advances the sprite sequence by one step of its phase state machine. */
    public static void releaseUnusedArrays() {
        // This is the frame delta that scales every advance and move below.
        int numColors = GameCanvas.frameDelta;
        switch (GameState.phase) {
            case 0: // Create the two sprites on sheet 136 and place the front one
                GameState.backSprite = new DataStore();
                GameState.backSprite.setSprite(GameState.spriteSheets[136]);
                GameState.backSprite.setAnimation(9, -1);
                GameState.frontSprite = new DataStore();
                GameState.frontSprite.setSprite(GameState.spriteSheets[136]);
                if (GameState.facingRight) {
                    GameState.frontSprite.setAnimation(8, -1);
                    GameState.frontSprite.x = 60;
                    GameState.frontSprite.y = GameCanvas.getHeight() / 2;
                } else {
                    GameState.frontSprite.setAnimation(10, -1);
                    GameState.frontSprite.x = GameCanvas.getWidth() - 60;
                    GameState.frontSprite.y = GameCanvas.getHeight() / 2;
                }

                // eventFlagU is touched only when snow is on. Phase 6 restores it under the same
                // condition.
                if (GameState.isSnowEnabled) {
                    GameState.eventFlagU = false;
                }
                GameState.eventFlagV = false;
                GameState.phase++;
                break;
            // Phases 1 and 2 each wait one frame before input is read.
            case 1:
                GameState.phase++;
                break;
            case 2:
                GameState.phase++;
                break;
            case 3: // Process input, animate the sprites and check the end conditions
                int keyCode = GameCanvas.getKeyCode();

                // In sub-phase 2 keys 11 or 5 finish the sequence. Before that, key 10 facing
                // right or 12 facing left starts the reset.
                if (GameState.subPhase == 2) {
                    if (keyCode == 11 || keyCode == 5) {
                        GameState.finished = true;
                    }
                } else {
                    if (keyCode == 10 && GameState.facingRight) {
                        GameState.resetPending = true;
                        GameState.checkFinishCallbacks(14, -1);
                    } else if (keyCode == 12 && !GameState.facingRight) {
                        GameState.resetPending = true;
                        GameState.checkFinishCallbacks(14, -1);
                    }
                }

                // Clearing thrownSprite here leaves the sub-phase 2 branch below with no sprite,
                // so the target is drawn from the centre position set next.
                if (GameState.resetPending) {
                    // Switch to sub-phase 2 with the target pinned to the screen centre
                    GameState.subPhase = 2;
                    GameState.thrownSprite = null;
                    GameState.resetPending = false;
                    GameState.targetX = GameCanvas.getWidth() / 2;
                    GameState.targetY = GameCanvas.getHeight() / 2;
                }

                switch (GameState.subPhase) {
                    case 0:
                        // Sub-phase 0 ends phase 3 through showHint once the thrown sprite is
                        // done, but only when snow is off.
                        if (GameState.thrownSprite != null && GameState.thrownSprite.isDone()) {
                            if (GameState.isSnowEnabled) {
                                GameState.showHint = false;
                            } else {
                                GameState.showHint = true;
                            }
                        }
                        break;
                    case 2:
                        // Move the target and turn its vertical direction once it rises high enough
                        if (GameState.velocityX == 0) {
                            GameState.velocityX =
                                    0 < GameCanvas.getWidth() / 2
                                            ? 5
                                            : -5;
                        }
                        // Speeds are scaled by the frame delta over 100 with integer division.
                        // With velocityX 5 and a delta of 40 the target moves 2; any delta under
                        // 20 moves it 0 that frame.
                        GameState.targetX += (GameState.velocityX * numColors) / 100;
                        GameState.targetY += (GameState.velocityY * numColors) / 100;
                        // Screen y grows downward, so a negative velocityY rises. It turns back
                        // once the target is more than 150 above the bottom edge, and only while
                        // still rising, so it turns once.
                        if (GameState.targetY < GameCanvas.getHeight() - 150 && GameState.velocityY < 0) {
                            GameState.velocityY = -GameState.velocityY;
                        }
                        // A target more than 50 below the bottom edge counts as missed.
                        if (GameState.targetY > GameCanvas.getHeight() + 50) {
                            GameState.missed = true;
                        }
                        break;
                    default:
                        break;
                }

                int nCellW = numColors;
                switch (GameState.phase) {
                    case 2:
                        // Create the arc sprite on first frame, then advance its animation
                        if (GameState.arcSprite == null) {
                            GameState.arcSprite = new DataStore(GameState.spriteSheets[135], GameState.startX, GameState.startY);
                            if (GameState.facingRight) {
                                GameState.arcSprite.setAnimation(1, 1);
                            } else {
                                GameState.arcSprite.setAnimation(0, 1);
                            }
                            GameState.tryDispatchEvent(50, 1);
                        }
                        if (!GameState.arcSprite.isDone()) {
                            GameState.arcSprite.advance(numColors);
                        }
                        break;
                    case 3:
                        if (GameState.isSnowEnabled && GameState.shadowSprite == null) {
                            GameState.shadowSprite = new DataStore(GameState.spriteSheets[136], 0, GameState.groundY - 50);
                            GameState.shadowSprite.setAnimation(3, -1);
                        }

                        if (GameState.thrownSprite == null) {
                            switch (GameState.subPhase) {
                                case 0:
                                    GameState.thrownSprite = new DataStore(GameState.spriteSheets[135], GameState.startX, GameState.startY);
                                    // With snow on the thrown sprite gets -1 as its second
                                    // animation argument, otherwise 1, and this decides whether
                                    // showHint can fire above.
                                    if (GameState.facingRight) {
                                        if (GameState.isSnowEnabled) {
                                            GameState.thrownSprite.setAnimation(1, -1);
                                        } else {
                                            GameState.thrownSprite.setAnimation(1, 1);
                                        }
                                    } else {
                                        if (GameState.isSnowEnabled) {
                                            GameState.thrownSprite.setAnimation(0, -1);
                                        } else {
                                            GameState.thrownSprite.setAnimation(0, 1);
                                        }
                                    }
                                    GameState.tryDispatchEvent(50, 1);
                                    break;
                                case 1:
                                    GameState.thrownSprite =
                                            new DataStore(GameState.spriteSheets[135], 0, GameState.groundY);
                                    int n = GameCanvas.randomInt(0, 4);
                                    if (n == 1) {
                                        GameState.thrownSprite.setAnimation(3, 1);
                                    } else if (n == 2) {
                                        GameState.thrownSprite.setAnimation(4, 1);
                                    } else {
                                        GameState.thrownSprite.setAnimation(5, 1);
                                    }
                                    break;
                                case 2:
                                    // Sub-phase 2 keeps thrownSprite null, so this branch runs
                                    // every frame. The target sprite is built once, while event 53
                                    // is dispatched on every frame.
                                    GameState.thrownSprite = null;
                                    if (GameState.targetSprite == null) {
                                        GameState.targetSprite =
                                                new DataStore(GameState.spriteSheets[135], GameState.targetX, GameState.targetY);
                                        GameState.targetSprite.setAnimation(6, -1);
                                        GameState.tryDispatchEvent(52, 1);
                                    }
                                    GameState.tryDispatchEvent(53, 1);
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (GameState.thrownSprite != null) {
                            GameState.thrownSprite.advance(numColors);
                        }

                        if (GameState.frontSprite != null) {
                            GameState.frontSprite.advance(numColors);
                        }

                        if (GameState.backSprite != null) {
                            GameState.backSprite.advance(numColors);
                        }

                        if (GameState.targetSprite != null) {
                            GameState.targetSprite.x = GameState.targetX;
                            GameState.targetSprite.y = GameState.targetY;
                            GameState.targetSprite.advance(nCellW);
                        }

                        // The shadow sits 50 above the target while one exists, otherwise 50 above
                        // the ground at the left edge.
                        if (GameState.shadowSprite != null) {
                            if (GameState.targetSprite != null) {
                                GameState.shadowSprite.x = GameState.targetX;
                                GameState.shadowSprite.y = GameState.targetY - 50;
                            } else {
                                GameState.shadowSprite.x = 0;
                                GameState.shadowSprite.y = GameState.groundY - 50;
                            }
                            GameState.shadowSprite.advance(nCellW);
                        }

                        break;
                    default:
                        break;
                }

                // All three end checks jump to phase 4, so isNightTime keeps the last one set: if
                // finished and missed are both true, it ends false.
                if (GameState.finished) {
                    GameState.phase = 4;
                    scaleByLevel();
                    Unit.spawnEffect(15001, scaleByLevel(), GameState.targetX + GameState.cursorLimit,
                            GameState.targetY + GameState.cursorY, true);
                    GameState.isNightTime = true;
                    GameState.adjustTimeOffset(2000L);
                }
                if (GameState.missed) {
                    GameState.phase = 4;
                    GameState.isNightTime = false;
                }
                if (GameState.showHint) {
                    GameState.phase = 4;
                    GameState.isNightTime = false;
                    return;
                }
                break;
            // Phases 4 and 5 each take one frame before the cleanup in phase 6.
            case 4:
                GameState.phase++;
                break;
            case 5:
                GameState.phase = 6;
                break;
            // Clear isSnowEnabled only after the eventFlagU check above; clearing it first would
            // leave eventFlagU false after a snow run, because case 0 cleared it.
            case 6:
                if (GameState.isSnowEnabled) {
                    GameState.eventFlagU = true;
                }
                GameState.eventFlagV = true;
                GameState.isSnowEnabled = false;
                GameState.dirty3 = false;
                GameState.setState(0);
                break;
            default:
                break;
        }
    }

    /** Whether the given cell matches the pending selection, with special cases for column 21. */
    public static boolean drawStepItem(int col, int row, int mouse2) {
        // A negative mouse2 matches any touch id at the pending cell.
        boolean isTouched = GameState.pendingTouchX == col && GameState.pendingTouchY == row
                && (GameState.pendingTouchId == mouse2 || mouse2 < 0);
        if (!isTouched) {
            switch (col) {
                // In column 21, row 9 matches when actionType is 1 and row 7 when it is 0, even
                // with no pending touch.
                case 21:
                    if (row == 9 && GameState.actionType == 1) {
                        isTouched = true;
                    } else if (row == 7 && GameState.actionType == 0) {
                        isTouched = true;
                    }
                    break;
                default:
                    break;
            }
        }

        return isTouched;
    }

    /** Whether the given value is one of the event codes. */
    public static boolean isCellVisible(int i) {
        // An empty eventCodes array gives false.
        for (int j = 0; j < GameState.eventCodes.length; j++) {
            if (GameState.eventCodes[j] == i) {
                return true;
            }
        }
        return false;
    }

    /** Pick a selectable cell in the given column range and act on it when confirmed or touched. */
    public static void selectTarget(int targetX, int startY, int endY, int type, int mouse) {
        // If any bound is -1 the search is skipped, but the confirm step below still runs on
        // whatever selection is pending.
        if (targetX != -1 && startY != -1 && endY != -1) {
            // The first selectable row in range wins and stops the scan.
            for (int i = startY; i <= endY; i++) {
                if (getType(targetX, i) == 1 && hasFlag(targetX, i)) {

                    boolean canSelect = (LevelProgress.resetLevel() || GameCanvas.hasPendingInput())
                            && !GameCanvas.isAutoPlay();
                    if (canSelect && GameState.isPointerOnTile(targetX, i, 0, type)) {
                        GameState.pendingTouchX = targetX;
                        GameState.pendingTouchY = i;
                        GameState.pendingTouchId = mouse;
                        break;
                    }
                } else if (targetX == 60 && i == 21) {
                    boolean canSelect = (LevelProgress.resetLevel() || GameCanvas.hasPendingInput())
                            && !GameCanvas.isAutoPlay();
                    if (canSelect && GameState.isAreaVisibleShifted(targetX, i, type)) {
                        GameState.pendingTouchX = targetX;
                        GameState.pendingTouchY = i;
                        GameState.pendingTouchId = mouse;
                        break;
                    }
                }
            }

            // The backward search runs only while no row is pending, so a row already pending from
            // before is kept.
            if (GameState.pendingTouchY == -1) {
                GameState.pendingTouchY = GameState.findCellBackward(targetX, startY, endY, type);
                if (GameState.pendingTouchY != -1) {
                    GameState.pendingTouchX = targetX;
                    GameState.pendingTouchId = mouse;
                }
            }
        }

        // Execute action on touch release or keyboard confirm
        boolean shouldAct = false;
        int nKeyCode = GameCanvas.getKeyCode();
        if (nKeyCode == 11 || nKeyCode == 5) {
            shouldAct = true;
        }

        // A negative mouse accepts a pending selection even when its touch id is -1.
        if (shouldAct && GameState.pendingTouchX != -1 && GameState.pendingTouchY != -1
                && (GameState.pendingTouchId != -1 || mouse < 0)) {
            // In game state 12 the check and phase change are skipped, but the selection is still
            // applied.
            if (GameState.gameState != 12) {
                if (checkCondition(GameState.pendingTouchX, GameState.pendingTouchY, GameState.pendingTouchId)) {
                    advancePhase();
                } else {
                    setPhase2(-1);
                }
            }
            LevelProgress.applySelection(GameState.pendingTouchX, GameState.pendingTouchY, GameState.pendingTouchId);
        } else if (GameState.pointerActive && GameCanvas.isTouchHeld()) {
            if (GameState.pendingTouchX != -1 && GameState.pendingTouchY != -1
                    && (GameState.pendingTouchId != -1 || mouse < 0)) {
                if (GameState.gameState != 12) {
                    if (checkCondition(GameState.pendingTouchX, GameState.pendingTouchY, GameState.pendingTouchId)) {
                        advancePhase();
                    } else {
                        setPhase2(-1);
                    }
                }
                LevelProgress.applySelection(GameState.pendingTouchX, GameState.pendingTouchY, GameState.pendingTouchId);
            }
        }
    }

    /** Last level-table row whose first four columns contain the given value, or -1 if none. */
    public static int markSeen(int value) {
        int result = -1;
        for (int i = 0; i < GameState.levelTable.length; i++) {
            for (int j = 0; j <= 3; j++) {
                // This break leaves only the column loop, so later rows overwrite the result. A
                // value in rows 2 and 5 gives 5. Column 4 is never searched.
                if (value == GameState.levelTable[i][j]) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    /** Recompute the state of each grid cell from the level table and unlock the last column when a row is full. */
    public static void updateCellStates() {
        int level;
        for (int i = 0; i < 22; i++) {
            boolean blocked = false;
            for (int j = 0; j <= 3; j++) {
                int val;
                int idx = LevelProgress.getRankBonus(val = GameState.levelTable[i][j]);
                int unlockSlot = LevelProgress.findTableRow(val, 100);
                level = 0;
                int itemFlag = -1;
                if (val >= 0) {
                    if (idx == 2) {
                        itemFlag = CellState.levelOf(val);
                    }
                }

                switch (idx) {
                    case 1:
                        break;
                    case 2:
                        level = GameState.mapLayerA[unlockSlot][1];
                        break;
                    case 3:
                        level = GameState.itemTable[unlockSlot][3];
                        break;
                }

                // A cell starts at state 1 and drops to 0 if its level is above the threshold. A
                // type 3 value with a unit count above zero is forced to 5 whatever the level.
                if (itemFlag <= 0) {
                    GameState.buildingGrid[i][j] = CellState.makeCell(1);

                    if (level > CellState.threshold(0)) {
                        GameState.buildingGrid[i][j] = CellState.makeCell(0);
                    } else {
                        // A level of -1 keeps state 1 only when some row's column 4 holds the same
                        // value at state 5. Negative values always drop to 0.
                        if (level == -1) {
                            // Stays available only if some row's last column holds this value at state 5
                            boolean allowed = false;
                            if (val >= 0) {
                                for (int k = 0; k < 22; k++) {
                                    if ((GameState.levelTable[k][4] == val)
                                            && (CellState.cellLevel(GameState.buildingGrid[k][4])) == 5) {
                                        allowed = true;
                                        break;
                                    }
                                }
                            }
                            if (!allowed) {
                                GameState.buildingGrid[i][j] = CellState.makeCell(0);
                            }
                        }
                    }
                    if (idx == 3) {
                        if (Unit.countOf(val) > 0) {
                            GameState.buildingGrid[i][j] = CellState.makeCell(5);
                        }
                    }
                } else {
                    // States here only go up: itemFlag 1 lifts a cell to at least 2, 2 to 3, 3 to
                    // 4 and 4 to 5. Only the lift to 2 marks the row blocked.
                    int cellState = CellState.cellLevel(GameState.buildingGrid[i][j]);
                    if (itemFlag == 1 && cellState < 2) {
                        GameState.buildingGrid[i][j] = CellState.makeCell(2);
                        blocked = true;
                    } else if (itemFlag == 2 && cellState < 3) {
                        GameState.buildingGrid[i][j] = CellState.makeCell(3);
                    } else if (itemFlag == 3 && cellState < 4) {
                        GameState.buildingGrid[i][j] = CellState.makeCell(4);
                    } else if (itemFlag == 4 && cellState < 5) {
                        GameState.buildingGrid[i][j] = CellState.makeCell(5);
                    }
                }
            }

            // The start time is stored once per row, in whole seconds, and only while buffer[i] is
            // not positive and column 5 is at state 0 or below.
            if (blocked && CellState.cellLevel(GameState.buildingGrid[i][5]) <= 0 && GameState.buffer[i] <= 0) {
                GameState.logMessage("coll_start" + blocked + ",i=" + i);

                // Remember the start time in seconds
                GameState.buffer[i] = (int) (System.currentTimeMillis() / 1000);
            }

            // Once trapToggle is set, later rows in this pass skip the unlock check, so this pass
            // unlocks at most one row.
            if (!GameState.trapToggle) {
                if (CellState.cellLevel(GameState.buildingGrid[i][4]) < 5) {
                    // If markRowSeen returns -1 the loop does not run and the row counts as
                    // unlocked.
                    int largeBoundary = markRowSeen(i);
                    boolean unlocked = true;
                    for (int j = 0; j < largeBoundary; j++) {
                        if (CellState.cellLevel(GameState.buildingGrid[i][j]) < 5) {
                            unlocked = false;
                        }
                    }
                    if (unlocked) {
                        GameState.notifyAction(19);
                        GameState.trapToggle = true;
                        GameState.mapIndex = i;
                        GameState.buildingGrid[i][4] = CellState.makeCell(5);
                    }
                }
            }

        }
    }

    // Number of used level-table columns in the given row, or -1
    public static int markRowSeen(int j) {
        // Rows outside 0..21 give -1.
        if ((j >= 0) && (j < 22)) {
        } else {
            return -1;
        }
        // The scan runs from column 3 down, so gaps count. Row [5, 7, -1, -1] gives 2, and [5, -1,
        // 7, -1] gives 3.
        if (GameState.levelTable[j][3] >= 0) {
            return 4;
        } else if (GameState.levelTable[j][2] >= 0) {
            return 3;
        } else if (GameState.levelTable[j][1] >= 0) {
            return 2;
        } else if (GameState.levelTable[j][0] >= 0) {
            return 1;
        }
        return -1;
    }

}
