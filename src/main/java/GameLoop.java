/**
 * Runs one screen-state machine for a tile-based game and holds the helpers it needs. runFrame is
 * the per-frame update and updateState the per-frame draw. A changeState request is stored in
 * GameState.pendingState and only takes effect at the start of the next runFrame, when
 * applyPendingState calls exitState on the old state and initState on the new one. Tile/world
 * conversions all read the ten-entry GameState.layoutParams array built from a level record by
 * setLayoutParams, and a per-tile byte map in GameState.physicsData shares that width/height. Two
 * growable object lists are kept: the active list ticked each frame, and the pending list that
 * updateScene fills with objects whose bounds pass Gfx.touchesRect and then sorts by sortKey.
 */
public final class GameLoop {
    /**
     * Returns the x of a tile's horizontal centre by adding half the tile span to the tile's world
     * x. Example: layoutParams[0]=100, [4]=16, [6]=16, tile (2,1): tileToWorldX = 2*16 + 1*16 +
     * 100 = 148, span 32 >> 1 = 16, result 164.
     */
    public static final int centerScreenX(int tileX, int tileY) {
        return tileToWorldX(tileX, tileY) + (getTileSpanX() >> 1);
    }

    /**
     * Applies at most one queued state change. Asking for the state already current just drops the
     * request, -1 means nothing is queued, and any other value runs the full exit/enter sequence.
     */
    private static void applyPendingState() {
        if (GameState.pendingState == GameState.currentState) {
            GameState.pendingState = -1;
        } else if (GameState.pendingState == -1) {
            // nothing pending
        } else if (GameState.pendingState != GameState.currentState) {
            // exitState runs while currentState still holds the old state and pendingState still
            // holds the new one; exitState for state 3 reads pendingState to decide whether to
            // call GameFlow.exitActorView.
            exitState(GameState.currentState);
            // previousState must be captured before currentState is overwritten on the next line.
            GameState.previousState = GameState.currentState;
            GameState.currentState = GameState.pendingState;
            // Cleared before initState, because changeState only accepts a new request while
            // pendingState is -1, so a state's init code can queue a follow-up transition.
            GameState.pendingState = -1;
            initState(GameState.currentState);
            Canvas.onStateChanged();
            Gfx.reset();
            // Forces updateCamera to rebuild every sprite layer's frame on the next logic update
            // after a transition.
            GameState.spritesDirty = true;
        }
    }

    /**
     * Converts to layer-local coordinates only when sprite layers are loaded (spriteCount > 0).
     * With no layers, the value is returned unchanged. Example: scrollX 40, x 100 gives 60.
     */
    public static int toLocalX(int x) {
        return (GameState.spriteCount > 0) ? (x - GameState.scrollX) : x;
    }

    /**
     * Appends one row of four ints plus its id at index rowCount. values must hold at least four
     * entries. Rows are cleared only by resetting rowCount, so inner int[4] arrays from earlier
     * frames are reused instead of reallocated.
     */
    public static void appendEntry(int rowId, int[] values) {
        if (GameState.rowBuffer == null) {
            resetRowBuffer();
        }
        if (GameState.rowCount >= GameState.rowBuffer.length) {
            GameState.rowCount = GameState.rowBuffer.length;
            // Grows by 30 slots when full, moving the existing row arrays over and nulling the old
            // array's references.
            int[][] grown = new int[GameState.rowBuffer.length + 30][];
            for (int i = 0; i < GameState.rowBuffer.length; i++) {
                grown[i] = GameState.rowBuffer[i];
                GameState.rowBuffer[i] = null;
            }
            GameState.rowBuffer = grown;
        }
        // A slot keeps its int[4] from earlier frames, since resetRowBuffer only zeroes the count,
        // so allocation happens only the first time a slot is used.
        if (GameState.rowBuffer[GameState.rowCount] == null) {
            GameState.rowBuffer[GameState.rowCount] = new int[4];
        }
        GameState.rowBuffer[GameState.rowCount][0] = values[0];
        GameState.rowBuffer[GameState.rowCount][1] = values[1];
        GameState.rowBuffer[GameState.rowCount][2] = values[2];
        GameState.rowBuffer[GameState.rowCount][3] = values[3];
        GameState.rowValues[GameState.rowCount] = rowId;
        GameState.rowCount = GameState.rowCount + 1;
    }


    /**
     * Sorts objs[left..right] (both inclusive) in ascending sortKey by a Hoare-style partition
     * around the middle element's key, then recurses on both sides. The pivot is read without a
     * null check, so callers pass a compacted range. Example keys [5,1,3]: pivot 1, swap slots 0/1
     * to get [1,5,3], recurse on 1..2 with pivot 5, swap to get [1,3,5].
     */
    private static void sortByType(VillageObject[] objs, int left, int right) {
        int i = left;
        int j = right;
        int midKey = objs[(i + j) >> 1].sortKey;
        while (true) {
            // Stops the left scan on a non-null element whose key is at least the pivot, or on
            // reaching right. Null slots and smaller keys make i advance at the bottom of the
            // loop.
            if (objs[i] != null && (i >= right || objs[i].sortKey >= midKey)) {
                // Moves j down past null slots and past keys greater than the pivot, but never
                // below left for non-null entries.
                for (; objs[j] == null || j > left && objs[j].sortKey > midKey; j--) {
                }
                if (i <= j) {
                    VillageObject tmp = objs[i];
                    objs[i] = objs[j];
                    objs[j] = tmp;
                    i++;
                    j--;
                }
                // Once the indices cross, each side that still holds more than one element is
                // sorted recursively. Ranges of one element or fewer end the recursion.
                if (i >= j) {
                    if (left < j) {
                        sortByType(objs, left, j);
                    }
                    if (right > i) {
                        sortByType(objs, i, right);
                    }
                    return;
                }
                continue;
            }
            i++;
        }
    }

    /**
     * Reads the physics byte for a tile. tileToIndex yields -1 off the map, which isValidIndex
     * rejects, so off-map reads log a message and return -1 instead of throwing.
     */
    public static byte getPhysicsData(int x, int y) {
        int idx = tileToIndex(x, y);
        if (isValidIndex(idx)) {
            return GameState.physicsData[idx];
        }
        GameState.log(" Wrong index to get physics data");
        return -1;
    }

    /**
     * Loads at most one missing sprite per call so loading can be spread over frames.
     * GameState.loadPos is the shared cursor into spriteIds for the current group and must be 0 at
     * the start of a group. The load section opens on the first call and closes when the cursor
     * reaches the group count.
     */
    public static void loadNextSprite() {
        if (0 == GameState.loadPos) {
            Canvas.beginLoad("/7");
        }
        int count = GameState.loadCounts[GameState.loadGroup];
        // Skips entries whose slot is already filled, so sprites shared between groups or loaded
        // earlier are not read twice.
        while (GameState.loadPos < count && GameState.spriteSlots[GameState.spriteIds[GameState.loadPos]] != null) {
            GameState.loadPos++;
        }
        if (GameState.loadPos < count) {
            if (GameState.spriteSlots[GameState.spriteIds[GameState.loadPos]] == null) {
                GameState.log(new StringBuffer().append(" Loading sprite ").append(GameState.spriteIds[GameState.loadPos]).append(" ...").toString());
                byte[] sprData = Canvas.readResource(GameState.spriteIds[GameState.loadPos]);
                GameState.spriteSlots[GameState.spriteIds[GameState.loadPos]] = new Drawable();
                GameState.spriteSlots[GameState.spriteIds[GameState.loadPos]].load(sprData, 0);
                // Sprite ids listed in specialIds get prepare() right after loading, unless they
                // already report ready.
                for (int i = 0; i < GameState.specialIds.length; i++) {
                    if (GameState.spriteIds[GameState.loadPos] == GameState.specialIds[i] && GameState.spriteSlots[GameState.spriteIds[GameState.loadPos]] != null && !GameState.spriteSlots[GameState.spriteIds[GameState.loadPos]].isReady()) {
                        GameState.spriteSlots[GameState.spriteIds[GameState.loadPos]].prepare();
                    }
                }
                DrawUtil.markLoaded(GameState.spriteIds[GameState.loadPos]);
            }
            // Advances the cursor even when nothing was loaded, so each call makes progress.
            GameState.loadPos++;
        }
        if (GameState.loadPos == count) {
            Canvas.endLoad();
        }
    }

    /**
     * Clears bits 128, 256 and 512 on the actor menu object. If helpTarget points to a different
     * object, it marks that object selected when it is highlighted, then points helpTarget back at
     * the actor menu. Runs at the end of every handled runFrame and when state 0 is exited.
     */
    private static void releaseCurrentPanel() {
        if (GameState.actorMenu != null) {
            GameState.actorMenu.clearFlag(128);
            GameState.actorMenu.clearFlag(256);
            GameState.actorMenu.clearFlag(512);
        }
        if (GameState.helpTarget != null && GameState.helpTarget != GameState.actorMenu) {
            if (GameState.helpTarget.isHighlighted()) {
                GameState.helpTarget.markSelected();
            }
            GameState.helpTarget = GameState.actorMenu;
        }
    }


    /**
     * Re-sorts the pending list only when something marked it dirty. It first removes the null
     * holes left by removeFromPendingList, so the pivot lookup in sortByType never meets a null
     * slot. Lists of zero or one element are left as they are.
     */
    private static void sortPendingActors() {
        if (GameState.pendingDirty && GameState.pendingList != null) {
            GameState.pendingDirty = false;
            compactPendingList();
            if (GameState.pendingCount > 1) {
                sortByType(GameState.pendingList, 0, GameState.pendingCount - 1);
            }
        }
    }


    /**
     * Nulls every slot that holds the target, compared by identity, without changing pendingCount.
     * The holes remain until compactPendingList or growPendingArray squeezes them out. A null
     * target is ignored.
     */
    public static void removeFromPendingList(VillageObject target) {
        if (target == null) {
            return;
        }
        for (int i = 0; i < GameState.pendingCount; i++) {
            if (GameState.pendingList[i] != null && GameState.pendingList[i] == target) {
                GameState.pendingList[i] = null;
            }
        }
    }


    /**
     * Draw half of the frame. It resets the per-frame row buffer, draws the current state unless a
     * menu or running event takes over the screen, then draws overlays in a fixed back-to-front
     * order, ending with the message box.
     */
    public static void updateState() {
        if (GameState.spritesReady) {
            updateViewBounds();
        }
        // Rows appended by appendEntry during the previous frame are discarded here, so each frame
        // starts with rowCount 0.
        resetRowBuffer();
        boolean draw = true;
        // An open menu draws its own screen and suppresses the state's drawing for this frame.
        if (GameState.menuOpen) {
            ScreenController.renderCurrentScreen();
            draw = false;
        }
        if (GameUi.eventActive && GameUi.eventStarted) {
            draw = false;
        }
        if (draw) {
            // States 9 and any unlisted value draw nothing here. States 0, 3, 13, 14, 15 and 18
            // all draw the world through runStateActions, and some add their own layers on top.
            switch (GameState.currentState) {
                case 0:
                    runStateActions();
                    break;
                case 1:
                    GameUi.drawBuy();
                    break;
                case 2:
                    GameScreenController.runFrameSetup();
                    GameUi.setCameraActive(true);
                    break;
                case 3:
                    runStateActions();
                    break;
                case 4:
                    GameScreenController.updateMenuLayout();
                    GameUi.setCameraActive(true);
                    break;
                case 5:
                    ScreenController.renderCurrentScreen();
                    break;
                case 6:
                    GameUi.drawMenu();
                    GameUi.setCameraActive(true);
                    break;
                case 7:
                    KungfuFishGame.renderFrame();
                    GameUi.setCameraActive(true);
                    break;
                case 8:
                    GameUi.drawFocus();
                    break;
                case 10:
                    StageScreen.showMainMenu();
                    break;
                case 11:
                    StageScreen.drawBoardFrame();
                    break;
                case 12:
                    ScreenController.updateMissionView();
                    break;
                case 13:
                    runStateActions();
                    break;
                case 14:
                    runStateActions();
                    Mission.renderScene();
                    break;
                case 15:
                    runStateActions();
                    break;
                case 16:
                    IapScreenController.drawAllRows();
                    break;
                case 17:
                    StageScreen.refreshPanels();
                    break;
                case 18:
                    runStateActions();
                    Mission.renderLevelEnd();
                    Mission.renderLevelEndOverlay();
                    break;
                default:
                    break;
            }
        }
        // Every state except 12 gets the shared touch handling.
        if (GameState.currentState != 12) {
            ScreenController.handleGameTouch();
        }
        // Drawing the state panel also clears resultShown each frame while the stage runs, which
        // keeps updateFrameLogic in state 0 from switching to state 11.
        if (StageScreen.isRunning() && !GameState.menuOpen) {
            GameState.resultShown = false;
            StageScreen.drawStatePanel();
        }
        if (GameState.isScripted && !GameState.menuOpen) {
            if (StageScreen.isRunning() || GameState.isFinished) {
                StageScreen.drawSelection();
            } else {
                StageScreen.redrawSelection();
            }
        }
        if (GameUi.eventActive) {
            GameUi.drawMenuEvent();
        }
        // The message box is drawn last, so it covers everything else, but only while Gfx reports
        // it is not busy.
        if (GameUi.messageActive && !Gfx.isBusy()) {
            GameUi.drawMessage();
        }
    }


    /**
     * Update half of the frame. Input goes to only one consumer, in priority order: message box,
     * then menu event, then open menu, then the current state's logic. Housekeeping for flags, the
     * periodic timestamp check and the game reset follow regardless.
     */
    public static void runFrame() {
        // Applied first, so every update and draw in this frame sees the new state and its init
        // has already run.
        applyPendingState();
        boolean updateAllowed = true;
        // All three permission flags are reopened every frame. The scripted-skip check and
        // updateFrameLogic may then turn them off again before they are consulted.
        GameState.updateAllowed = updateAllowed;
        GameState.drawAllowed = updateAllowed;
        GameState.renderAllowed = updateAllowed;
        boolean handled = false;
        if (GameUi.messageActive) {
            handled = true;
            GameUi.handleMessageInput();
        }
        if (!handled && GameUi.eventActive) {
            handled = true;
            GameUi.updateMenuEvent();
        }
        if (!handled && GameState.menuOpen) {
            ScreenController.updateCurrentScreen();
            handled = true;
        }
        if (!handled) {
            updateInputs();
            if (GameState.isScripted && GameState.skipRequested) {
                GameState.updateAllowed = false;
                GameState.drawAllowed = false;
                GameState.renderAllowed = false;
            }
            resetStateFlags();
            GameUi.updateFloats();
            switch (GameState.currentState) {
                case 0:
                    // In scripted mode, state 0's logic runs only while the stage is running or
                    // the script has finished. Otherwise the frame does nothing for this state.
                    if (!GameState.isScripted || StageScreen.isRunning() || GameState.isFinished) {
                        // The event timer is checked only when idle: the stage is not running, no
                        // mission step or object is active, and actions are not blocked.
                        if (!StageScreen.isRunning() && (ScreenController.isCurrentStep(-1) || -1 == Mission.getCurrentObject()) && !GameState.blockAction) {
                            if (Mission.checkEventTimer()) {
                                // Returning here skips the rest of runFrame for this frame,
                                // including releaseCurrentPanel, message/event clearing, the
                                // timestamp refresh and resetGame.
                                changeState(14);
                                return;
                            }
                            Mission.updateSnowTimer();
                        }
                        // One-time latch, so GameFlow.initStats runs on the first state-0 frame
                        // that reaches this point.
                        if (!GameState.statsInitialized) {
                            GameState.statsInitialized = true;
                            GameFlow.initStats();
                        }
                        // While the stage is running in its state 1, world logic and the event
                        // queue are frozen.
                        if (!StageScreen.isRunning() || !StageScreen.isStateEquals(1)) {
                            updateFrameLogic();
                            GameUi.updateEventQueue();
                        }
                        // The deferred tutorial start set by initState(0) fires once, only in main
                        // mode with no event shown, no state change queued and an empty event
                        // queue.
                        if (GameState.tutorialPending && !GameUi.eventActive && isMainMode() && GameState.pendingState == -1 && GameUi.eventQueue.itemCount <= 0) {
                            Mission.updateObjects();
                            Mission.checkStartLevel();
                            GameState.tutorialPending = false;
                        }
                        break;
                    } else {
                        break;
                    }
                case 1:
                    GameUi.updateBuy();
                    break;
                case 2:
                    GameScreenController.enterPlayState();
                    break;
                case 3:
                    updateFrameLogic();
                    if (StageScreen.isRunning() && StageScreen.isStateEquals(1)) {
                        break;
                    }
                    GameUi.updateEventQueue();
                    break;
                case 4:
                    GameScreenController.updateRenderState();
                    break;
                case 5:
                    ScreenController.updateCurrentScreen();
                    break;
                case 6:
                    GameUi.updateMenu();
                    break;
                case 7:
                    GameUi.updateSlotTimers();
                    KungfuFishGame.tickBreedState();
                    break;
                case 8:
                    GameUi.handleFocusClick();
                    break;
                case 10:
                    StageScreen.tickFrame();
                    break;
                case 11:
                    StageScreen.resetAndScroll();
                    break;
                case 12:
                    ScreenController.updateCurrentMission();
                    break;
                case 13:
                    updateFrameLogic();
                    GameUi.updateSlotTimers();
                    break;
                case 14:
                    updateFrameLogic();
                    Mission.updateTransition();
                    break;
                case 15:
                    updateFrameLogic();
                    break;
                case 16:
                    IapScreenController.resetLayoutAndRefresh();
                    break;
                case 17:
                    StageScreen.updateFlashAnim();
                    break;
                case 18:
                    updateFrameLogic();
                    break;
                default:
                    break;
            }
            GameFlow.updateFlow();
            if (StageScreen.isRunning()) {
                if (!GameState.menuOpen) {
                    StageScreen.handleStateAction();
                }
            }
            ScreenController.handleAutoAdvance();
            releaseCurrentPanel();
        }
        // Message and event flags set while handling input are acted on here, after the state
        // logic, so this frame's handlers still saw them.
        if (GameUi.messageHandled) {
            GameUi.clearMessage();
        }
        if (GameUi.eventWaiting) {
            GameUi.clearEvent();
        }
        // Periodic refresh: once server time passes lastTimestamp + 25000 + timeWindow in main
        // mode, flags 4, 8, 16 and 32 are raised and the clock restarts. Example: lastTimestamp
        // 100000, timeWindow 5000 fires when now exceeds 130000.
        long now = IapScreenController.getServerTime();
        if (now > GameState.lastTimestamp + (25000 + GameState.timeWindow) && isMainMode()) {
            GameState.lastTimestamp = now;
            Mission.setFlag(16);
            Mission.setFlag(32);
            Mission.setFlag(8);
            Mission.setFlag(4);
        }
        // While the stage runs these flags are cleared again in the same frame, so the refresh
        // above has no lasting effect then.
        if (StageScreen.isRunning()) {
            Mission.clearFlag(4);
            Mission.clearFlag(8);
            Mission.clearFlag(16);
            Mission.clearFlag(32);
        }
        // Outside main mode flag 32 is cleared every frame, including any value left from an
        // earlier refresh.
        if (!isMainMode()) {
            Mission.clearFlag(32);
        }
        if (!GameState.gameStarted) {
            Mission.resetGame();
        }
    }

    /**
     * Shared world update used by states 0, 3, 13, 14, 15 and 18. On the first frame with goFlag
     * set, it only consumes goFlag and does nothing else.
     */
    public static void updateFrameLogic() {
        if (GameState.isFirstFrame && GameState.goFlag) {
            GameState.goFlag = false;
        } else {
            updateTimers();
            GameScreenController.resetFlagsIfReady();
            Mission.updateTutorialOverlay();
            // State 15 runs world logic with updates and drawing switched off.
            if (GameState.currentState == 15) {
                GameState.updateAllowed = false;
                GameState.drawAllowed = false;
            }
            if (GameState.goFlag) {
                GameState.updateAllowed = false;
                GameState.drawAllowed = false;
            }
            // While goFlag is set and a key or touch is still held, the rest of the update is
            // skipped and goFlag is dropped. The skip happens only while goFlag is set.
            if (!GameState.goFlag || !Canvas.isKeyHeld() && !Canvas.isTouchHeld()) {
                if (GameState.updateAllowed && !GameUi.messageActive) {
                    // Input counts as blocked only when updates are allowed and no message is up.
                    // Otherwise the block is lifted for this frame.
                    GameState.inputBlocked = GameScreenController.hasPendingAction();
                } else {
                    GameState.inputBlocked = false;
                }
                // A tap during a pending action latches inputLocked and cancels goFlag.
                // inputLocked is not cleared in this method.
                if (GameState.inputBlocked && Canvas.isTapped()) {
                    GameState.inputLocked = true;
                    if (GameState.goFlag) {
                        GameState.goFlag = false;
                    }
                }
                // Footer and lower banner need drawing allowed and every kind of input block,
                // message and tutorial lock to be off.
                if (GameState.drawAllowed && !GameState.inputBlocked && !GameState.inputLocked && !GameUi.messageActive && !GameState.lockedTutorial) {
                    GameScreenController.drawFooterPanel();
                    GameScreenController.drawLowerBanner();
                }
                // States 18 and 20 hide the top panel for the rest of the frame.
                if (GameState.currentState == 18 || GameState.currentState == 20) {
                    GameState.renderAllowed = false;
                }
                if (GameState.renderAllowed) {
                    GameScreenController.drawTopPanel();
                }
                // Actors tick before the state-specific checks below and before the camera and
                // scene updates, so those steps see this frame's actor positions.
                updateActors();
                switch (GameState.currentState) {
                    case 0:
                        GameUi.updateSlotTimers();
                        if (isMainMode() && !StageScreen.isRunning() && !GameState.blockAction) {
                            // A shown result with resultCount above resultMin and no queued state
                            // change moves to state 11. Otherwise, when not busy with nothing
                            // queued and toggleFlag set, the reward is applied once, because
                            // toggleFlag is flipped to false before entering state 17.
                            if (!GameState.resultShown || GameState.resultCount - GameState.resultMin <= 0 || GameState.pendingState != -1) {
                                if (!GameState.isBusy && GameState.toggleFlag && GameState.pendingState == -1) {
                                    StageScreen.applyMissionReward();
                                    GameState.toggleFlag = !GameState.toggleFlag;
                                    StageScreen.playSound(71);
                                    changeState(17);
                                }
                            } else {
                                changeState(11);
                            }
                        }
                        break;
                    case 3:
                        GameFlow.updateActorView();
                        break;
                    case 15:
                        // State 15 ends as soon as pendingMenu is gone or stops reporting ready
                        // and working. pendingMenu is dropped even if another state change is
                        // already queued and state 0 is therefore not requested.
                        if (GameState.pendingMenu == null || !GameState.pendingMenu.isReady2() || !GameState.pendingMenu.isWorking()) {
                            if (GameState.pendingState == -1) {
                                changeState(0);
                            }
                            GameState.pendingMenu = null;
                        }
                        break;
                }
                // The camera runs first because it sets layoutChanged, which updateScene reads to
                // choose between a full and an incremental rescan. viewRect also needs the layer
                // scroll values the camera just updated.
                updateCamera();
                updateViewRect();
                updateScene();
                GameScreenController.updateAfterScene();
                if (isMainMode()) {
                    StageScreen.updateMainMode();
                }
                ScreenController.clearSpriteCache();
            } else {
                GameState.goFlag = false;
            }
        }
    }

    /**
     * Writes into out[0] and out[1] a tile's world origin plus half of (baseWorldX, baseWorldY)
     * mapped through the tile basis vectors. out needs at least two entries. Example: [4]=16,
     * [6]=-16, [5]=8, [7]=8, base (2,2): x offset (32-32)>>1 = 0, y offset (16+16)>>1 = 16.
     */
    public static final void transformPoint(int[] out, int tileX, int tileY, int baseWorldX, int baseWorldY) {
        out[0] = (GameState.layoutParams[4] * baseWorldX + GameState.layoutParams[6] * baseWorldY) >> 1;
        out[1] = (GameState.layoutParams[5] * baseWorldX + GameState.layoutParams[7] * baseWorldY) >> 1;
        out[0] += tileToWorldX(tileX, tileY);
        out[1] += tileToWorldY(tileX, tileY);
    }

    /**
     * Returns the largest distance from the tile to any of the four map edges, measured along one
     * axis at a time. Example: a 10x6 map at tile (2,1) gives distances 2, 7, 1 and 4, so the
     * result is 7.
     */
    public static int maxEdgeDistance(int tileX, int tileY) {
        int best = Canvas.absValue(tileX - 0);
        int dist = Canvas.absValue(GameState.layoutParams[2] - 1 - tileX);
        if (dist > best) {
            best = dist;
        }
        dist = Canvas.absValue(tileY - 0);
        if (dist > best) {
            best = dist;
        }
        dist = Canvas.absValue(GameState.layoutParams[3] - 1 - tileY);
        if (dist > best) {
            best = dist;
        }
        return best;
    }

    /**
     * Passes the shared loadedFlags array and the value to GameUi.fillBools. releaseUnusedSprites
     * and saveSpriteStates read loadedFlags to decide which sprites to unload or load.
     */
    public static void applyInputLock(boolean locked) {
        GameUi.fillBools(GameState.loadedFlags, locked);
    }

    /**
     * layoutParams[8] is the sum of the two x basis components, precomputed in setLayoutParams.
     */
    public static final int getTileSpanX() {
        return GameState.layoutParams[8];
    }

    /**
     * Drops the pending list entirely. The next addPendingActor rebuilds it through
     * growPendingArray, which calls createPendingList when the array is null.
     */
    public static void releasePendingList() {
        GameState.pendingList = null;
        GameState.pendingCount = 0;
        GameState.pendingDirty = false;
    }

    /**
     * As with the pending list, addActiveActor recreates the array on the next insert.
     */
    public static void clearActiveActors() {
        GameState.actorList = null;
        GameState.actorListCount = 0;
    }

    /**
     * Rectangles are [left, top, right, bottom] and the comparisons are strict, so rectangles that
     * only share an edge do not overlap. Example: [0,0,10,10] and [10,0,20,10] fail on 10 > 10.
     * Either argument null gives false.
     */
    public static boolean rectsOverlap(int[] first, int[] second) {
        if (first != null && second != null) {
            return first[0] < second[2] && first[1] < second[3] && first[2] > second[0] && first[3] > second[1];
        }
        return false;
    }

    /**
     * Nulls matching slots by identity and leaves actorListCount unchanged. updateActors skips the
     * holes and growActiveArray squeezes them out.
     */
    public static void removeActiveActor(VillageObject target) {
        if (target == null) {
            return;
        }
        for (int i = 0; i < GameState.actorListCount; i++) {
            if (GameState.actorList[i] != null && GameState.actorList[i] == target) {
                GameState.actorList[i] = null;
            }
        }
    }

    /**
     * Clears the mask bits in a tile's physics byte. Tiles off the map are silently ignored.
     */
    public static void clearTileFlag(int x, int y, int mask) {
        int idx = tileToIndex(x, y);
        if (isValidIndex(idx)) {
            GameState.physicsData[idx] &= ~mask;
        }
    }

    public static int getMapWidth() {
        return GameState.layoutParams[2];
    }

    /**
     * Reallocates the active list extra slots larger and copies the non-null entries to the front
     * in order, so actorListCount becomes the number of live actors and holes from
     * removeActiveActor disappear.
     */
    private static void growActiveArray(int extra) {
        if (GameState.actorList == null) {
            createActiveList();
        } else {
            VillageObject[] old = GameState.actorList;
            GameState.actorList = new VillageObject[old.length + extra];
            GameState.actorListCount = 0;
            for (int i = 0; i < old.length; i++) {
                if (old[i] != null) {
                    GameState.actorList[GameState.actorListCount++] = old[i];
                }
            }
        }
    }

    /**
     * Same compaction-and-grow as growActiveArray, applied to the pending list. Order is kept, but
     * pendingDirty is left for the caller to set.
     */
    private static void growPendingArray(int extra) {
        if (GameState.pendingList == null) {
            createPendingList();
        } else {
            VillageObject[] old = GameState.pendingList;
            GameState.pendingList = new VillageObject[old.length + extra];
            GameState.pendingCount = 0;
            for (int i = 0; i < old.length; i++) {
                if (old[i] != null) {
                    GameState.pendingList[GameState.pendingCount++] = old[i];
                }
            }
        }
    }


    /**
     * Sets rowCount to 0 and shrinks a grown buffer back to 30 slots, keeping the first 30 inner
     * arrays for reuse and nulling them in the old array.
     */
    private static void resetRowBuffer() {
        GameState.rowCount = 0;
        if (GameState.rowBuffer == null) {
            GameState.rowBuffer = new int[30][];
        } else if (GameState.rowBuffer.length > 30) {
            int[][] shrunk = new int[30][];
            for (int i = 0; i < 30; i++) {
                shrunk[i] = GameState.rowBuffer[i];
                GameState.rowBuffer[i] = null;
            }
            GameState.rowBuffer = shrunk;
        }
    }


    /**
     * Places every actor returned by the actor cursor onto the tile grid after a level load.
     * Buildings, fields and kind-four objects get a tile computed from their position shifted
     * right by a quarter tile span. Objects inside the map snap to that tile and stamp the physics
     * map. Objects outside it are flagged and unregistered. In village-load mode, collectible
     * objects are destroyed and saved village objects are loaded afterwards.
     */
    public static void runActorLoop() {
        if (getLevelType() == 1 || getLevelType() == 3) {
            GameUi.fillTable(GameState.startCounters);
        }
        if (!GameState.useVillageLoad) {
            GameScreenController.refreshVisibleNodes();
        } else {
            Mission.readDisabledIds(GameState.villageData);
        }
        GameScreenController.clearPageCache();
        ActorCursor.resetCursor();
        int quarterSpan = getTileSpanX() >> 2;
        while (!ActorCursor.isEmpty()) {
            // Cursor entries at index 7 are stepped over without being processed.
            if (ActorQuery.getCursorIndex() == 7) {
                ActorQuery.advanceCursor();
            } else {
                VillageObject cursor = ActorQuery.nextActorOfId(-1);
                boolean skip = false;
                if (cursor != null && (cursor.isBuilding() || cursor.isField() || cursor.isKindFour())) {
                    int px = screenToTileX(cursor.posX + quarterSpan, cursor.posY);
                    int py = worldToTileY(cursor.posX + quarterSpan, cursor.posY);
                    cursor.setTile(px, py);
                    // isInMapBoundsRaw checks the computed tile against layoutParams[2] and [3].
                    // Off-map objects get flags 32 and 262144 but still have their depth updated
                    // below.
                    if (isInMapBoundsRaw(px, py)) {
                        if (GameState.useVillageLoad) {
                            skip = Mission.isCollectible(cursor);
                        }
                        if (!skip) {
                            cursor.updatePositionFromTile();
                            cursor.applyPhysicsMask();
                        } else {
                            GameState.log("Delete one actor...");
                        }
                    } else {
                        cursor.setFlag(32);
                        cursor.setRegistered(false);
                        cursor.setFlag(262144);
                    }
                    if (!skip) {
                        cursor.updateDepth();
                    } else {
                        cursor.destroy();
                    }
                }
            }
        }
        if (GameState.useVillageLoad) {
            Mission.loadVillageObjects(GameState.villageData);
        }
        // Tile links and bound items are refreshed only after every object has its final tile.
        PhysicsHelper.updateTileLinks(null);
        GameUi.refreshBoundItems();
    }

    /**
     * Reads one sprite layer from every five consecutive resources in extraIds, loading the whole
     * group in a single call. Phase 0 creates the drawable, 1 the image, 2 two bounds bytes into
     * slots 0 and 2, 3 the rects, and 4 optional extras (a negative id skips it). Example: loadPos
     * 0..4 fills layer 0 and 5..9 fills layer 1. spriteCount counts completed layers and is reset
     * only when loadPos starts at 0.
     */
    public static void loadSpriteBatch() {
        if (0 == GameState.loadPos) {
            Canvas.beginLoad("/6");
            GameState.spriteCount = 0;
        }
        for (; GameState.loadPos < GameState.loadCounts[GameState.loadGroup]; GameState.loadPos++) {
            int phase = GameState.loadPos % 5;
            if (phase == 1) {
                GameState.spriteImages[GameState.spriteCount] = Canvas.readResource(GameState.extraIds[GameState.loadPos]);
            } else if (phase == 2) {
                byte[] pair = Canvas.readResource(GameState.extraIds[GameState.loadPos]);
                GameState.spriteBounds[GameState.spriteCount][0] = pair[0];
                GameState.spriteBounds[GameState.spriteCount][2] = pair[1];
            } else if (phase == 3) {
                GameState.spriteRects[GameState.spriteCount] = Canvas.readResource(GameState.extraIds[GameState.loadPos]);
            } else if (phase == 0) {
                byte[] data = Canvas.readResource(GameState.extraIds[GameState.loadPos]);
                GameState.spriteDrawables[GameState.spriteCount] = new Drawable();
                GameState.spriteDrawables[GameState.spriteCount].load(data, 0);
                DrawUtil.prepareDrawable(GameState.spriteDrawables[GameState.spriteCount], false);
            } else if (phase == 4 && GameState.extraIds[GameState.loadPos] >= 0) {
                GameState.spriteExtras[GameState.spriteCount] = Canvas.readResource(GameState.extraIds[GameState.loadPos]);
            }
            // The layer index advances after phase 4 even when the extras id was negative, so
            // layers stay aligned to groups of five.
            if (phase == 4) {
                GameState.spriteCount++;
            }
        }
        if (GameState.loadPos == GameState.loadCounts[GameState.loadGroup]) {
            Canvas.endLoad();
        }
    }

    /**
     * Inverts tileToWorldX/Y for tile x using layoutParams[4] and [5]. The world point is scaled
     * by 4, divided per axis, summed and shifted right by 3. Example: origin (100,50), [4]=16,
     * [5]=8, point (116,74): 64/16 + 96/8 = 16, 16 >> 3 = 2. Integer division truncates toward
     * zero before the shift.
     */
    public static final int screenToTileX(int sx, int sy) {
        sx -= GameState.layoutParams[0];
        sy -= GameState.layoutParams[1];
        int tx = ((sx << 2) / GameState.layoutParams[4] + (sy << 2) / GameState.layoutParams[5]) >> 3;
        return tx;
    }

    /**
     * Loads up to six data tables per call. Each id in arrayIds selects a table, and negative ids
     * are skipped without using up one of the six. A table that is already non-null is kept (see
     * appendArrayIfMissing). altIds picks the alternate loader id for some tables. The load
     * section closes once loadPos has passed every id in the group.
     */
    public static void loadArrayBatch() {
        int total = GameState.loadCounts[GameState.loadGroup];
        if (GameState.loadPos == 0) {
            Canvas.beginLoad("/8");
        }
        for (int count = 0; count < 6; count++) {
            while (GameState.loadPos < total && GameState.arrayIds[GameState.loadPos] < 0) {
                GameState.loadPos++;
            }
            if (GameState.loadPos >= total) {
                break;
            }

            // Id 15 consumes its slot without loading anything. Unknown ids are logged and
            // skipped, so the cursor always moves forward.
            switch (GameState.arrayIds[GameState.loadPos]) {
                case 0:
                    appendArrayIfMissing(GameState.grassTable, GameState.altIds ? 0 : 29);
                    GameState.grassTable = GameState.tempTable;
                    ScreenController.initGrassData();
                    break;
                case 1:
                    appendArrayIfMissing(GameState.animalTable, GameState.altIds ? 1 : 30);
                    GameState.animalTable = GameState.tempTable;
                    ScreenController.initAnimalData();
                    break;
                case 2:
                    appendArrayIfMissing(GameState.cropTable, 2);
                    GameState.cropTable = GameState.tempTable;
                    break;
                case 3:
                    appendArrayIfMissing(GameState.tileTable, 3);
                    GameState.tileTable = GameState.tempTable;
                    break;
                case 4:
                    appendArrayIfMissing(GameState.npcTable, 4);
                    GameState.npcTable = GameState.tempTable;
                    break;
                case 5:
                    appendArrayIfMissing(GameState.decoTable, GameState.altIds ? 5 : 31);
                    GameState.decoTable = GameState.tempTable;
                    ScreenController.initDecoData();
                    break;
                case 6:
                    appendArrayIfMissing(GameUi.buyTable, GameState.altIds ? 6 : 32);
                    GameUi.buyTable = GameState.tempTable;
                    break;
                case 7:
                    appendArrayIfMissing(GameState.fenceTable, GameState.altIds ? 7 : 33);
                    GameState.fenceTable = GameState.tempTable;
                    break;
                case 8:
                    appendArrayIfMissing(GameState.shelfTable, 8);
                    GameState.shelfTable = GameState.tempTable;
                    break;
                case 9:
                    appendArrayIfMissing(GameState.pathTable, 9);
                    GameState.pathTable = GameState.tempTable;
                    break;
                case 10:
                    appendArrayIfMissing(GameState.roofTable, GameState.altIds ? 10 : 34);
                    GameState.roofTable = GameState.tempTable;
                    break;
                case 11:
                    appendArrayIfMissing(GameState.wallTable, 11);
                    GameState.wallTable = GameState.tempTable;
                    break;
                case 12:
                    appendArrayIfMissing(GameState.doorTable, 12);
                    GameState.doorTable = GameState.tempTable;
                    break;
                case 13:
                    appendArrayIfMissing(GameState.windowTable, 13);
                    GameState.windowTable = GameState.tempTable;
                    break;
                case 14:
                    appendArrayIfMissing(GameState.signTable, GameState.altIds ? 14 : 35);
                    GameState.signTable = GameState.tempTable;
                    break;
                case 15:
                    break;
                case 16:
                    appendArrayIfMissing(GameUi.levelTable, 16);
                    GameUi.levelTable = GameState.tempTable;
                    break;
                case 17:
                    appendArrayIfMissing(GameState.bonusTable, 17);
                    GameState.bonusTable = GameState.tempTable;
                    break;
                case 18:
                    appendArrayIfMissing(GameState.itemTable, 18);
                    GameState.itemTable = GameState.tempTable;
                    break;
                case 19:
                    appendArrayIfMissing(GameState.questTable, 19);
                    GameState.questTable = GameState.tempTable;
                    break;
                case 20:
                    appendArrayIfMissing(GameState.stepTable, 20);
                    GameState.stepTable = GameState.tempTable;
                    break;
                case 21:
                    appendArrayIfMissing(GameState.textTable, 21);
                    GameState.textTable = GameState.tempTable;
                    break;
                case 26:
                    GameState.log("load task array");
                    appendArrayIfMissing(GameState.taskTable, GameState.altIds ? 26 : 37);
                    GameState.taskTable = GameState.tempTable;
                    break;
                case 28:
                    GameState.log("load task tuto array");
                    appendArrayIfMissing(GameState.tutorialTable, 28);
                    GameState.tutorialTable = GameState.tempTable;
                    break;
                default:
                    GameState.log("Not define load methor in loading_loadArray () ");
                    break;
            }
            GameState.loadPos++;
        }
        if (GameState.loadPos >= total) {
            Canvas.endLoad();
        }
    }

    /**
     * Builds a level's runtime state in a fixed order: the stage value is copied, floats and level
     * flow are initialised, the layout position is chosen, Gfx and screen metrics are set, stats
     * are reset, objects are reset, and finally the camera intro and mission focus are applied.
     */
    public static void setupLevel() {
        GameState.levelStage = GameState.levelStageAlt;
        GameUi.initFloatList();
        GameFlow.initLevel();
        // Outside main mode, the layout position read from the level is replaced with one of two
        // fixed positions chosen by level type.
        if (!isMainMode()) {
            if (getLevelType() < 4) {
                GameState.layoutX = 2676;
                GameState.layoutY = 273;
            } else {
                GameState.layoutX = 1222;
                GameState.layoutY = 171;
            }
        }
        Gfx.setParams(GameState.layoutX, GameState.layoutY);
        StageScreen.loadLayoutMetrics();
        ScreenController.refreshExpiredTasks();
        GameScreenController.loadLayoutMetrics();
        if (!StageScreen.isRunning()) {
            StageScreen.updateDayCounter();
        }
        GameUi.eventDelay = 2;
        GameUi.resetLevelStats();
        if (isMainMode()) {
            GameUi.initMainMode();
        }
        if (!isMainMode()) {
            initStageStats();
            StageScreen.setCounter(11, 1);
        }
        VillageObject.resetAll();
        Gfx.setEnabled(true);
        // While the stage is running in its state 0, freezeTimer is set to 1200 and the view moves
        // to the layout position. updateTimers then counts freezeTimer down and calls
        // StageScreen.onFreezeEnd when it reaches zero.
        if (StageScreen.isRunning() && StageScreen.isStateEquals(0)) {
            GameState.freezeTimer = 1200;
            Gfx.setParams(4000, 18);
            Gfx.moveTo(1200, GameState.layoutX, GameState.layoutY);
        }
        // needsFirstCheck makes the purchase-availability check run only once, on the first setup
        // where Gfx is idle.
        if (!Gfx.isBusy() && GameState.needsFirstCheck) {
            GameState.needsFirstCheck = false;
            IapScreenController.checkPurchaseAvailable();
        }
        GameState.markerFlag = false;
        if (ScreenController.findActiveMission() == 1 && ScreenController.isCurrentStep(6)) {
            if (Gfx.hasFlag(7) && !isMainMode()) {
                Gfx.focusOn(700, GameState.focusX, GameState.focusY + 0);
            }
        } else if (ScreenController.findActiveMission() == 8 && ScreenController.isCurrentStep(4) && Gfx.hasFlag(7) && !isMainMode()) {
            // Focuses the view on the centre of the actor named by questTable[146][0], taking the
            // midpoint of its bounds. Example: rect [40,20,80,60] gives focus point (60,40).
            GameState.focusObject = ActorCursor.findActor(GameState.questTable[146][0]);
            int[] rect = new int[4];
            GameState.focusObject.getBounds(rect);
            Gfx.focusOn(700, (rect[2] + rect[0]) / 2, (rect[3] + rect[1]) / 2);
        }
    }

    /**
     * With sprite layers loaded, it passes bounds 0,0,-1,-1 to layer 0. Otherwise the bounds cover
     * the whole screen.
     */
    private static void updateViewBounds() {
        if (GameState.spriteCount > 0) {
            GameState.tileBounds[0] = 0;
            GameState.tileBounds[1] = 0;
            GameState.tileBounds[2] = -1;
            GameState.tileBounds[3] = -1;
            GameSprite.setViewBounds(0, GameState.tileBounds);
        } else {
            GameState.tileBounds[0] = 0;
            GameState.tileBounds[1] = 0;
            GameState.tileBounds[2] = Canvas.screenWidth();
            GameState.tileBounds[3] = Canvas.screenHeight();
        }
    }

    /**
     * Empties the pending list but keeps its array, nulling only the slots in use.
     */
    private static void resetPendingList() {
        for (int i = 0; i < GameState.pendingCount; i++) {
            GameState.pendingList[i] = null;
        }
        GameState.pendingCount = 0;
        GameState.pendingDirty = false;
    }


    /**
     * Returns the row count of sprite layer 0 that setCameraActive recorded.
     */
    public static int getTileSpanY() {
        return GameState.spriteTotalRows;
    }

    /**
     * Releases every loaded layer, drops all per-layer arrays to fresh five-slot ones and releases
     * drawables. After this, spriteCount is 0 and the coordinate helpers treat positions as screen
     * coordinates.
     */
    public static void resetSpriteSlots() {
        for (int i = 0; i < GameState.spriteCount; i++) {
            GameSprite.releaseLayer(i);
        }
        GameState.spriteCount = 0;
        GameState.spriteImages = new byte[5][];
        GameState.spriteBounds = new byte[5][4];
        GameState.spriteRects = new byte[5][];
        GameState.spriteExtras = new byte[5][];
        releaseDrawables();
    }

    /**
     * Draws the world scene for the world states. Sprite layers go first, the state-specific world
     * or HUD goes on top, and support buttons, mission overlay and confirm panel go last.
     */
    public static void runStateActions() {
        if (GameState.spritesReady) {
            releaseSpriteHolders();
        }
        renderScene();
        // The buy item for startupState is drawn in state 0 while a key is held or sound is off.
        if (GameState.currentState == 0 && (Canvas.isKeyHeld() || !Canvas.isSoundOn())) {
            GameUi.drawBuyItem(GameState.startupState);
        }
        if (GameState.currentState == 1 && GameUi.buyPhase == 1) {
            GameUi.drawIcon();
        }
        // Called on every draw, and the camera is marked inactive before the per-state world
        // drawing.
        GameScreenController.expandAllLevels();
        GameUi.setCameraActive(false);
        switch (GameState.currentState) {
            case 0:
                if (isMainMode()) {
                    GameFlow.drawWorld();
                } else if (!GameState.hideHud && !GameState.isBlocked) {
                    GameFlow.drawHud();
                }
                break;
            case 1:
                GameFlow.drawWorld();
                break;
            case 3:
                GameFlow.drawActorView();
                break;
            case 13:
                KungfuFishGame.drawMenuItems();
                GameFlow.drawWorld();
                break;
            case 14:
                GameFlow.drawWorld();
                break;
            case 15:
                GameFlow.drawWorld();
                break;
            case 18:
                GameFlow.drawWorld();
                break;
        }
        ScreenController.drawSupportButtons();
        Mission.drawOverlay();
        StageScreen.drawConfirmPanel();
    }

    /**
     * Allocates fresh pending and active lists and sets the force-refresh flag, so the first
     * updateScene does a full rescan. The layout position starts at (0,0) until a level record
     * sets it.
     */
    public static void initRectsAndLevel() {
        GameUi.initRects();
        createPendingList();
        setRefreshFlag(true);
        createActiveList();
        GameScreenController.allocateVisibilityFlags();
        GameState.layoutX = 0;
        GameState.layoutY = 0;
    }

    /**
     * Returns the frame count of sprite layer 0 that setCameraActive recorded.
     */
    public static int getBoundX() {
        return GameState.spriteTotalFrames;
    }

    private static void renderScene() {
        renderLayers();
    }

    /**
     * Ticks every live actor up to actorListCount. Slots nulled by removeActiveActor or
     * initStageStats are skipped.
     */
    private static void updateActors() {
        if (GameState.actorList != null) {
            for (int i = 0; i < GameState.actorListCount; i++) {
                if (GameState.actorList[i] != null) {
                    GameState.actorList[i].tick();
                }
            }
        }
    }

    /**
     * With layers loaded, the view origin is layer 0's tile column and row times the tile size,
     * and the width and height come from the layer. Example: column 3, tile width 24 gives x 72.
     * Without layers, the view is the full screen.
     */
    private static void updateViewRect() {
        if (GameState.spriteCount > 0) {
            int col = GameSprite.getLayerParam(0, 9);
            int row = GameSprite.getLayerParam(0, 10);
            GameState.viewRect[0] = col * GameState.spriteTileW;
            GameState.viewRect[1] = row * GameState.spriteTileH;
            GameState.viewRect[2] = GameState.viewRect[0] + GameSprite.getViewWidth(0);
            GameState.viewRect[3] = GameState.viewRect[1] + GameSprite.getViewHeight(0);
            return;
        }
        GameState.viewRect[0] = 0;
        GameState.viewRect[1] = 0;
        GameState.viewRect[2] = Canvas.screenWidth();
        GameState.viewRect[3] = Canvas.screenHeight();
    }

    /**
     * Unloads each sprite that is loaded but whose loadedFlags entry is false. An exception is
     * logged per sprite, so one failure does not stop the rest.
     */
    public static void releaseUnusedSprites() {
        for (int i = 0; i < GameState.loadedFlags.length; i++) {
            if (!GameState.loadedFlags[i] && GameSprite.isLoaded(i)) {
                try {
                    GameSprite.unloadSprite(i);
                } catch (Exception ex) {
                    Gfx.logError(ex);
                }
            }
        }
    }

    private static void renderLayers() {
        GameSprite.drawLayers(Canvas.graphics, 0, 0, -1);
    }

    /**
     * Main mode means stage index 0. altMode 1 reads levelStageAlt instead of levelStage, and
     * setupLevel copies one into the other so both agree after setup.
     */
    public static boolean isMainMode() {
        if (GameState.altMode == 1) {
            return GameState.levelStageAlt == 0;
        }
        return GameState.levelStage == 0;
    }

    /**
     * Reads a level resource as a sequence of records and dispatches on the record type in
     * entry[0]. Types 1, 2, 4, 9, 10 and most 203 records create level objects. Type 6 spawns a
     * village object whose kind is entry[6]. 200 sets the coordinate layout, 201 adds a layer
     * entry, and unknown types are skipped. Each short is an unsigned low byte plus the signed
     * high byte shifted left by 8. Example: bytes 0x34, 0x12 give 0x1234 = 4660.
     */
    public static void loadLevel(int resId) {
        Canvas.beginLoad("/5");
        byte[] data = Canvas.readResource(resId);
        Canvas.endLoad();
        if (data != null && data.length > 0) {
            int pos = 0;
            while (pos < data.length) {
                // each record: a length byte followed by that many little-endian shorts
                byte len = data[pos++];
                short[] entry = new short[len];
                for (int i = 0; i < len; i++) {
                    entry[i] = (short) ((data[pos++] & 0xff) + (data[pos++] << 8));
                }
                switch (entry[0]) {
                    case 1:
                    case 2:
                    case 4:
                        LevelObject.create(entry[0], entry);
                        continue;
                    case 6: {
                        short kind = entry[6];
                        VillageObject.spawn(entry[0], kind, entry);
                        continue;
                    }
                    case 9:
                        LevelObject.create(entry[0], entry);
                        continue;
                    case 10:
                        LevelObject.create(entry[0], entry);
                        continue;
                    case 200:
                        setLayoutParams(entry);
                        continue;
                    case 201:
                        GameScreenController.loadLayerEntry(entry);
                        continue;
                    case 203:
                        // A 203 record with entry[4] equal to 25000 sets the layout position
                        // instead of creating an object.
                        if (entry[4] == 25000) {
                            GameState.layoutX = entry[2];
                            GameState.layoutY = entry[3];
                            continue;
                        }
                        LevelObject.create(entry[0], entry);
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    public static int toLocalY(int y) {
        return (GameState.spriteCount > 0) ? (y - GameState.scrollY) : y;
    }

    public static int getLayerWidth(int id) {
        return GameSprite.getWidth(id);
    }

    /**
     * Keeps the pending list equal to the set of objects whose bounds pass Gfx.touchesRect. Flag 1
     * marks membership, flag 2 marks an object that was a member before its latest check, and flag
     * 4 requests a recheck. A changed layout or forced refresh rebuilds the list from all eight
     * buckets. Otherwise only objects with flag 4 are rechecked and added or removed individually.
     */
    private static void updateScene() {
        // The force-refresh request is consumed here, so setRefreshFlag(true) triggers exactly one
        // full rescan.
        int flags = (!GameState.layoutChanged && !GameState.forceRefresh) ? 0 : 1;
        GameState.forceRefresh = false;
        boolean touchHit = false;
        if (flags != 0) {
            resetPendingList();
            for (int bucket = 0; bucket < 8; bucket++) {
                for (VillageObject obj = VillageObject.bucketHeads[bucket]; obj != null; obj = obj.nextInBucket) {
                    obj.clearFlag(4);
                    boolean pending = obj.hasFlag(1);
                    if (pending) {
                        obj.setFlag(2);
                    }
                    touchHit = false;
                    boolean rectValid = obj.getBounds(GameState.touchRect);
                    if (rectValid) {
                        // Kinds 1 and 2 always pass true as the second argument to touchesRect.
                        // Other kinds pass isHarvestable().
                        if (obj.kind != 2 && obj.kind != 1) {
                            touchHit = Gfx.touchesRect(GameState.touchRect, obj.isHarvestable());
                        } else {
                            touchHit = Gfx.touchesRect(GameState.touchRect, true);
                        }
                    }
                    if (touchHit) {
                        addPendingActor(obj);
                        obj.setFlag(1);
                    } else {
                        obj.clearFlag(1);
                        obj.clearFlag(2);
                    }
                }
            }
        } else {
            for (int bucket = 0; bucket < 8; bucket++) {
                VillageObject obj = VillageObject.bucketHeads[bucket];
                while (obj != null) {
                    if (!obj.hasFlag(4)) {
                        obj = obj.nextInBucket;
                    } else {
                        obj.clearFlag(4);
                        boolean pending = obj.hasFlag(1);
                        if (pending) {
                            obj.setFlag(2);
                        }
                        touchHit = false;
                        boolean rectValid = obj.getBounds(GameState.touchRect);
                        if (rectValid) {
                            if (obj.kind != 2 && obj.kind != 1) {
                                touchHit = Gfx.touchesRect(GameState.touchRect, obj.isHarvestable());
                            } else {
                                touchHit = Gfx.touchesRect(GameState.touchRect, true);
                            }
                        }
                        if (touchHit) {
                            // Set on every hit, not just on new additions, so members whose bounds
                            // were rechecked are re-sorted by the call at the end.
                            GameState.pendingDirty = true;
                            if (!pending) {
                                addPendingActor(obj);
                            }
                            obj.setFlag(1);
                        } else {
                            // Only objects that were members are searched for, which avoids a scan
                            // of the list for objects that were never in it.
                            if (pending) {
                                removeFromPendingList(obj);
                            }
                            obj.clearFlag(1);
                        }
                        obj = obj.nextInBucket;
                    }
                }
            }
        }
        sortPendingActors();
    }

    /**
     * Starts the pending list with 80 slots. addPendingActor grows it by 80 when full.
     */
    public static void createPendingList() {
        GameState.pendingList = new VillageObject[80];
        GameState.pendingCount = 0;
        GameState.pendingDirty = false;
    }

    /**
     * Loads saved data unless skipLoad is set. The header and options are both read first, and if
     * either fails, or the stage is running, defaults are restored instead of loading terrain,
     * object states, chest, map and flags in that order. A missing account name falls back to
     * defaultName for both name and password, and the password is logged only as asterisks.
     */
    public static void loadAccountData() {
        if (GameState.skipLoad) {
            return;
        }
        boolean headerOk = Mission.checkHeader();
        boolean optionsOk = Mission.loadGameOptions();
        if (!headerOk || !optionsOk || StageScreen.isRunning()) {
            Mission.resetStateDefaults();
        } else {
            Mission.loadTerrain();
            Mission.loadObjectStates();
            Mission.loadRecordChest();
            Mission.loadMapData();
            Mission.loadGameFlags();
        }
        if (GameState.accountName == null) {
            try {
                GameState.accountName = GameState.defaultName;
                GameState.accountPass = GameState.defaultName;
            } catch (Exception e) {
                GameState.log("==========   loading_loadRms  ==========  CreateAnonymousName error");
                GameState.accountName = GameState.defaultName;
                GameState.accountPass = GameState.defaultName;
                Gfx.logError(e);
                e.printStackTrace();
            }
            GameState.log(new StringBuffer().append("==========   loading_loadRms  ==========  s_Anonymous_Name = ").append(GameState.accountName).toString());
            GameState.log(new StringBuffer().append("==========   loading_loadRms  ==========  s_Anonymous_Pass = ").append("***").toString());
        }
    }

    /**
     * Decodes one data entry per call, using loadPos as both the resource id and the target index,
     * and closes the load section once the group count is reached.
     */
    public static void loadDataEntries() {
        if (GameState.loadPos < GameState.loadCounts[GameState.loadGroup]) {
            byte[] data = Canvas.readResource(GameState.loadPos);
            GameState.dataEntries[GameState.loadPos] = Canvas.decodeAt(data, 0, data.length);
            GameState.loadPos++;
        }
        if (GameState.loadPos == GameState.loadCounts[GameState.loadGroup]) {
            Canvas.endLoad();
        }
    }

    /**
     * Read and reset by the next updateScene, where true forces a full rescan of every bucket.
     */
    public static void setRefreshFlag(boolean refresh) {
        GameState.forceRefresh = refresh;
    }

    /**
     * Runs one-time setup for the state being entered. States 9, 13, 15, 16 and 17 have no case,
     * so for them only GameFlow.onStateEntered runs, which every state reaches last.
     */
    private static void initState(int state) {
        GameState.log(new StringBuffer().append("village -- init state : ").append(state).toString());
        switch (state) {
            case -1:
                GameState.startupState = -1;
                GameState.log(new StringBuffer().append("error state in Kingdom_StateInit() ").append(state).toString());
                break;
            case 0:
                GameUi.eventDelay = 2;
                // Arms the deferred tutorial start, which runFrame performs once conditions in
                // state 0 allow it.
                GameState.tutorialPending = true;
                if (isMainMode()) {
                    StageScreen.enterMainMode();
                }
                break;
            case 1:
                ScreenController.clearStep();
                GameUi.initBuy();
                break;
            case 2:
                GameUi.resetStats();
                GameScreenController.rebuildLayout();
                break;
            case 3:
                GameFlow.enterActorView();
                break;
            case 4:
                GameScreenController.flushPendingInput();
                break;
            case 5:
                ScreenController.enterScreen();
                break;
            case 6:
                ScreenController.clearStep();
                GameUi.resetStats();
                GameUi.resetState();
                GameScreenController.refreshShopList();
                break;
            case 7:
                ScreenController.clearStep();
                GameUi.resetStats();
                KungfuFishGame.resetGame();
                break;
            case 8:
                StageScreen.playSound(76);
                GameUi.layoutSprites();
                break;
            case 10:
                StageScreen.enterMenu();
                break;
            case 11:
                StageScreen.enterBoard();
                break;
            case 12:
                ScreenController.enterMission();
                break;
            case 14:
                Mission.initState();
                break;
            case 18:
                Mission.resetState();
                break;
        }
        GameFlow.onStateEntered();
    }


    /**
     * True when the tile lies inside the layoutParams[2] by layoutParams[3] grid.
     */
    public static boolean isInMapBoundsRaw(int x, int y) {
        return (x >= 0 && x < GameState.layoutParams[2] && y >= 0 && y < GameState.layoutParams[3]) ? true : false;
    }


    /**
     * Allocates one physics byte per tile, width times height, indexed as x + y * width by
     * tileToIndex, and starts every byte at 1. layoutParams must already be set from the level.
     */
    private static void createPhysicsMap() {
        int total = GameState.layoutParams[2] * GameState.layoutParams[3];
        GameState.physicsData = new byte[total];
        for (int i = 0; i < total; i++) {
            GameState.physicsData[i] = 1;
        }
    }


    /**
     * Linear tile-to-world map for x: x times layoutParams[4], plus y times layoutParams[6], plus
     * the x origin. Example: [0]=100, [4]=16, [6]=-16, tile (2,1) gives 116.
     */
    public static final int tileToWorldX(int x, int y) {
        int temp = x * GameState.layoutParams[4] + y * GameState.layoutParams[6];
        return temp + GameState.layoutParams[0];
    }

    public static final int tileToScreenY(int x, int y) {
        return tileToWorldY(x, y);
    }


    /**
     * Brings the next periodic flag refresh in runFrame forward so it fires no later than delta
     * after now. Example: window 30000, lastTimestamp 100000, now 110000, delta 2000: the target
     * is 112000. Since 130000 > 112000, lastTimestamp becomes 82000, so the refresh fires once
     * time passes 112000. A refresh already due sooner is left as it is.
     */
    public static void advanceTimer(long delta) {
        delta += IapScreenController.getServerTime();
        if (GameState.lastTimestamp + (25000 + GameState.timeWindow) > delta) {
            GameState.lastTimestamp = delta - (25000 + GameState.timeWindow);
        }
    }

    /**
     * Applies the current scroll to every layer and compares layer 0's size before and after,
     * storing the result in layoutChanged for updateScene. After a state change, or once
     * GameUi.rectCount reaches 6, every layer's frame is rebuilt and the partial rect flush is
     * skipped.
     */
    private static void updateCamera() {
        int oldW = GameSprite.getWidth(0);
        int oldH = GameSprite.getHeight(0);
        for (int i = 0; i < GameState.spriteCount; i++) {
            GameSprite.updateSpriteOffset(i, GameState.scrollX, GameState.scrollY);
        }
        int newW = GameSprite.getWidth(0);
        int newH = GameSprite.getHeight(0);
        GameState.layoutChanged = (oldW != newW) || (oldH != newH);
        boolean rebuild = false;
        if (GameState.spritesDirty || GameUi.rectCount >= 6) {
            rebuild = true;
            GameState.spritesDirty = false;
            for (int i = 0; i < GameState.spriteCount; i++) {
                GameSprite.rebuildFrame(i);
            }
        }
        for (int i = 0; i < GameState.spriteCount; i++) {
            GameSprite.updateAnim(i);
        }
        // Pending rects are flushed only when no full rebuild happened, and are reset either way
        // while the camera is active.
        if (GameState.spritesReady) {
            if (!rebuild) {
                GameUi.flushRects();
            }
            GameUi.resetRects();
        }
    }

    /**
     * Configures the camera layers, then builds the physics map and tile data. layoutParams must
     * already be loaded.
     */
    public static void initPhysics() {
        setCameraActive(true);
        createPhysicsMap();
        GameScreenController.initTileData();
    }

    /**
     * Runs the cleanup for the state being left. When state 3 is left for state 12,
     * GameFlow.exitActorView is not called.
     */
    private static void exitState(int state) {
        GameState.log(new StringBuffer().append("village -- exit state : ").append(state).toString());
        switch (state) {
            case -1:
                GameState.log(new StringBuffer().append("error state in Kingdom_StateExit() ").append(state).toString());
                break;
            case 0:
                releaseCurrentPanel();
                break;
            case 1:
                GameState.startupState = -1;
                break;
            case 2:
                GameScreenController.resetTransientState();
                break;
            case 3:
                if (GameState.pendingState != 12) {
                    GameFlow.exitActorView();
                }
                break;
            case 4:
                GameScreenController.resetDialogState();
                break;
            case 5:
                ScreenController.resetToTitle();
                break;
            case 6:
                GameUi.exitPrompt();
                break;
            case 7:
                KungfuFishGame.releaseResources();
                break;
            case 8:
                GameUi.clearFocus();
                break;
            case 10:
                break;
            case 11:
                StageScreen.saveProgress();
                break;
            case 12:
                ScreenController.closeMissionView();
                break;
            case 13:
                KungfuFishGame.clearActiveTarget();
                GameFlow.setWorldVisible(true);
                break;
            case 14:
                Mission.resetAndSave();
                break;
            case 16:
                IapScreenController.resetCounters();
                break;
            case 17:
                break;
            case 18:
                Mission.restartLevel();
                break;
        }
    }


    /**
     * Releases sprites 0, 1, 2 and 4 through GameState, but only after the pending list exists.
     */
    private static void releaseSpriteHolders() {
        if (GameState.pendingList == null) {
            return;
        }
        GameState.releaseSprite(0);
        GameState.releaseSprite(1);
        GameState.releaseSprite(2);
        GameState.releaseSprite(4);
    }

    /**
     * Clears the five per-layer slots in place. Bounds get fresh four-byte arrays, and drawables
     * are nulled without calling release on them.
     */
    public static void resetSpriteArrays() {
        for (int i = 0; i < 5; i++) {
            GameState.spriteImages[i] = null;
            GameState.spriteBounds[i] = new byte[4];
            GameState.spriteRects[i] = null;
            GameState.spriteExtras[i] = null;
            GameState.spriteDrawables[i] = null;
        }
    }

    public static int getLayerHeight(int id) {
        return GameSprite.getHeight(id);
    }

    /**
     * Records the camera-ready flag and, when layers are loaded, sets them up for the screen. The
     * tile size comes from layer 0's drawable: origin of frame 0 when it has frames, else its
     * bounds. Only layers with image, bounds and rects present are initialised, with 0 or -1
     * passed depending on ready. Layer 0's frame and row counts are stored for getBoundX and
     * getTileSpanY, and the layer cursor goes back to (0,0).
     */
    public static void setCameraActive(boolean ready) {
        GameState.spritesReady = ready;
        if (GameState.spriteCount > 0) {
            if (GameState.spriteDrawables[0].getFrameCount() > 0) {
                GameState.spriteTileW = GameState.spriteDrawables[0].getOriginX(0);
                GameState.spriteTileH = GameState.spriteDrawables[0].getOriginY(0);
            } else {
                GameState.spriteTileW = GameState.spriteDrawables[0].getBoundW(0);
                GameState.spriteTileH = GameState.spriteDrawables[0].getBoundH(0);
            }
            GameSprite.setViewport(Canvas.screenWidth(), Canvas.screenHeight(), GameState.spriteTileW, GameState.spriteTileH);
            for (int i = 0; i < GameState.spriteCount; i++) {
                if ((null != GameState.spriteImages[i]) && (null != GameState.spriteBounds && GameState.spriteBounds[i] != null) && (GameState.spriteRects[i] != null)) {
                    GameSprite.initLayer(i, GameState.spriteBounds[i], GameState.spriteImages[i], GameState.spriteRects[i], GameState.spriteDrawables[i], ready ? 0 : -1, 16, 2, 2);
                    if (GameState.spriteExtras[i] != null) {
                        GameSprite.setLayerData(i, GameState.spriteExtras[i]);
                    }
                }
            }
            GameState.spriteTotalFrames = GameSprite.getFrameCount(0) - 0;
            GameState.spriteTotalRows = GameSprite.getRowCount(0);
            GameState.spriteCursorX = 0;
            GameState.spriteCursorY = 0;
        }
    }


    /**
     * Returns its result through GameState.tempTable, which the caller copies into the target
     * field. Loading happens only when the existing table is null, so repeated load passes reuse
     * tables already in memory.
     */
    private static void appendArrayIfMissing(int[][] existing, int resLoaderId) {
        if (existing == null) {
            GameState.tempTable = (int[][]) Canvas.loadArray(resLoaderId);
        } else {
            GameState.tempTable = existing;
            GameState.log(new StringBuffer().append(" Array data already loaded ").append(resLoaderId).toString());
        }
    }

    /**
     * Maps the active stage value to a level type through GameState.getStageIndex. altMode picks
     * the same field that isMainMode uses.
     */
    public static int getLevelType() {
        if (GameState.altMode == 1) {
            return GameState.getStageIndex(GameState.levelStageAlt);
        }
        return GameState.getStageIndex(GameState.levelStage);
    }

    /**
     * Accepts only indexes inside physicsData, so the -1 returned by tileToIndex for off-map tiles
     * fails this check.
     */
    public static boolean isValidIndex(int idx) {
        return (idx >= 0 && idx < GameState.physicsData.length) ? true : false;
    }

    /**
     * Grows the list by 100 slots when it is full or missing. Growth also compacts away null
     * holes, so the new actor lands right after the live ones.
     */
    public static void addActiveActor(VillageObject obj) {
        if (GameState.actorList == null || GameState.actorListCount >= GameState.actorList.length) {
            growActiveArray(100);
        }
        GameState.actorList[GameState.actorListCount++] = obj;
    }

    /**
     * Grows by 80 slots when needed, appends, and marks the list dirty so the next
     * sortPendingActors orders it.
     */
    private static void addPendingActor(VillageObject obj) {
        if (GameState.pendingList == null || GameState.pendingCount >= GameState.pendingList.length) {
            growPendingArray(80);
        }
        GameState.pendingList[GameState.pendingCount++] = obj;
        GameState.pendingDirty = true;
    }

    public static void createActiveList() {
        GameState.actorList = new VillageObject[100];
        GameState.actorListCount = 0;
    }

    /**
     * Sets stat 11 from the level type: 1 for type 4, -1 for types above 4 or types 1 and 2, and
     * unchanged for 0 and 3. It places the special item when lastTimes[2] is at least 86400000
     * behind server time. Template-22 actors set activeSprite and their state value.
     */
    private static void initStageStats() {
        if (getLevelType() >= 4) {
            if (getLevelType() == 4) {
                GameState.setStatValue(11, 1);
            } else {
                GameState.setStatValue(11, -1);
            }
        } else if (getLevelType() >= 1 && getLevelType() <= 2) {
            GameState.setStatValue(11, -1);
        }

        if (IapScreenController.getServerTime() - GameState.lastTimes[2] >= 86400000) {
            GameUi.placeSpecial(true);
        } else {
            GameUi.placeSpecial(false);
        }

        GameState.activeSprite = null;
        if (GameState.actorList != null) {
            for (int i = 0; i < GameState.actorListCount; i++) {
                if (GameState.actorList[i] != null && GameState.actorList[i].isTemplate22()) {
                    // In type-4 levels with lastTimes[3] still 0 and no positive count for 60100,
                    // the actor is removed from the list, which leaves activeSprite null for that
                    // entry.
                    if (getLevelType() == 4 && GameState.lastTimes[3] == 0 && !Mission.hasPositiveCount(60100)) {
                        GameState.actorList[i] = null;
                    }
                    GameState.activeSprite = GameState.actorList[i];
                    if (GameState.activeSprite != null) {
                        // A scale level below 20 is raised to 50 whenever an active sprite is
                        // found.
                        if (GameState.scaleLevel < 20) {
                            GameState.scaleLevel = 50;
                        }
                        if (IapScreenController.getServerTime() - GameState.lastTimes[3] >= 86400000) {
                            GameState.actorList[i].setStateValue(2);
                        } else {
                            GameState.actorList[i].setStateValue(0);
                        }
                    }
                }
            }
        }
    }


    /**
     * Queues a state change for the next runFrame. Only the first request is kept, and later
     * requests are logged and dropped until applyPendingState consumes it. Passing -1 cancels a
     * queued request. Some targets act immediately at request time: 13 hides the world, 12 opens
     * and resets the mission view, and 9 clears popupShown.
     */
    public static void changeState(int state) {
        if (state == -1) {
            GameState.pendingState = -1;
        } else if (GameState.pendingState == -1) {
            GameState.pendingState = state;
            if (GameState.pendingState == 13) {
                GameFlow.setWorldVisible(false);
            }
            if (GameState.pendingState == 12) {
                GameFlow.openMissionView();
                GameFlow.resetMissionView();
            }
            if (GameState.pendingState == 9) {
                GameState.popupShown = false;
            }
        } else {
            GameState.log(" can not change state to next ");
        }

        // Called for every request, including rejected and cancelled ones.
        ScreenController.onStateRequested();
    }

    /**
     * Calls release on every drawable still held and replaces the array with five empty slots.
     */
    private static void releaseDrawables() {
        if (GameState.spriteDrawables != null) {
            for (int i = 0; i < GameState.spriteDrawables.length; i++) {
                if (GameState.spriteDrawables[i] != null) {
                    GameState.spriteDrawables[i].release();
                }
            }
        }
        GameState.spriteDrawables = new Drawable[5];
    }

    /**
     * Linear tile-to-world map for y: x times layoutParams[5], plus y times layoutParams[7], plus
     * the y origin. Example: [1]=50, [5]=8, [7]=8, tile (2,1) gives 74.
     */
    public static final int tileToWorldY(int x, int y) {
        int temp = x * GameState.layoutParams[5] + y * GameState.layoutParams[7];
        return temp + GameState.layoutParams[1];
    }

    /**
     * Row-major index, or -1 when the tile is off the map. Example: width 10, tile (3,2) gives 3 +
     * 2*10 = 23.
     */
    public static int tileToIndex(int x, int y) {
        return (x >= 0 && x < GameState.layoutParams[2] && y >= 0 && y < GameState.layoutParams[3]) ? x + y * GameState.layoutParams[2] : -1;
    }

    /**
     * True when any mask bit is set in the tile's byte. Tiles off the map always report true, so
     * callers treat the outside as having every flag. Example: a fresh map byte of 1 with mask 1
     * gives true.
     */
    public static boolean hasTileFlag(int x, int y, int mask) {
        int idx = tileToIndex(x, y);
        if (isValidIndex(idx)) {
            return (GameState.physicsData[idx] & mask) != 0 ? true : false;
        }
        return true;
    }

    /**
     * Hover position and index are cleared at the start of each frame's state logic. In scripted
     * mode, the stage also resets according to whether it is finished, running or idle.
     */
    public static void resetStateFlags() {
        GameState.hoverX = -1;
        GameState.hoverY = -1;
        GameState.hoverIndex = -1;
        if (GameState.isScripted) {
            if (GameState.isFinished) {
                StageScreen.resetFinishedState();
            } else if (StageScreen.isRunning()) {
                StageScreen.resetRunningState();
            } else {
                StageScreen.resetIdleState();
            }
        }
    }

    /**
     * Sets currentState directly, so no exitState or initState runs and pendingState is not
     * touched.
     */
    public static void resetToStart() {
        GameState.setRunning(false);
        GameState.currentState = 0;
    }


    /**
     * Builds the ten layout values from a type-200 record, starting at entry[2]. Slots 0-1 are the
     * world origin, 2-3 the map width and height, 4-5 the world x and y per tile step in x, and
     * 6-7 the same per tile step in y. Slot 8 is [4]+[6] and slot 9 is [7]-[5], both cast to
     * short. Example: [4]=16, [6]=16, [5]=-8, [7]=8 gives [8]=32, [9]=16.
     */
    private static void setLayoutParams(short[] values) {
        GameState.layoutParams = new short[10];
        GameState.layoutParams[0] = values[2];
        GameState.layoutParams[1] = values[3];
        GameState.layoutParams[2] = values[4];
        GameState.layoutParams[3] = values[5];
        GameState.layoutParams[4] = values[6];
        GameState.layoutParams[5] = values[7];
        GameState.layoutParams[6] = values[8];
        GameState.layoutParams[7] = values[9];
        GameState.layoutParams[8] = (short) (GameState.layoutParams[4] + GameState.layoutParams[6]);
        GameState.layoutParams[9] = (short) (-GameState.layoutParams[5] + GameState.layoutParams[7]);
    }

    /**
     * Inverse of the tile map for tile y, using layoutParams[6] and [7] the same way screenToTileX
     * uses [4] and [5]. Example: origin (100,50), [6]=-16, [7]=8, point (116,74): 64/-16 + 96/8 =
     * 8, 8 >> 3 = 1.
     */
    public static final int worldToTileY(int worldX, int worldY) {
        worldX -= GameState.layoutParams[0];
        worldY -= GameState.layoutParams[1];
        int ty = (worldX << 2) / GameState.layoutParams[6] + (worldY << 2) / GameState.layoutParams[7];
        return ty >> 3;
    }

    /**
     * Shifts live entries toward the front in their original order and sets pendingCount to their
     * number. The slots past the new count are not cleared.
     */
    private static void compactPendingList() {
        int write = 0;
        for (int read = 0; read < GameState.pendingCount; read++) {
            if (GameState.pendingList[read] != null) {
                GameState.pendingList[write++] = GameState.pendingList[read];
            }
        }
        GameState.pendingCount = write;
    }

    public static int getMapHeight() {
        return GameState.layoutParams[3];
    }

    private static void updateInputs() {
        GameUi.clearSpriteState();
    }

    /**
     * Loads each sprite marked in loadedFlags that is not loaded yet, passing the parameter
     * GameFlow.fillIds stored at that sprite's index. spriteParams has 106 entries, so loadedFlags
     * indexes must stay below 106. Failures are logged per sprite, and the views are refreshed at
     * the end.
     */
    public static void saveSpriteStates() {
        Canvas.beginSection("/0");
        int[] spriteParams = new int[106];
        GameFlow.fillIds(spriteParams);
        for (int i = 0; i < GameState.loadedFlags.length; i++) {
            if (GameState.loadedFlags[i] && !GameSprite.isLoaded(i)) {
                try {
                    GameSprite.loadSprite("/2", i, spriteParams[i]);
                } catch (Exception ex) {
                    Gfx.logError(ex);
                }
            }
        }
        GameFlow.updateViews();
    }

    /**
     * While the stage is running in its state 0 and freezeTimer is above 800, Gfx.update is
     * skipped and the timer counts down by frameDelta, stopping at 800. Afterwards, whenever Gfx's
     * timer is not running, the countdown continues and onFreezeEnd is called on every frame where
     * the timer is at or below 0. Example: from 1200 with frameDelta 50 it takes 8 frames to reach
     * 800. Both decrements can apply in the same frame.
     */
    private static void updateTimers() {
        boolean advanceTimer = true;
        boolean scriptedBlock = StageScreen.isRunning() && StageScreen.isStateEquals(0);
        if (scriptedBlock && GameState.freezeTimer > 800) {
            advanceTimer = false;
            GameState.freezeTimer -= Canvas.frameDelta;
            if (GameState.freezeTimer < 800) {
                GameState.freezeTimer = 800;
            }
        }
        if (advanceTimer) {
            Gfx.update();
        }
        Gfx.updateLimits();
        // With sound on, the Gfx timer is switched off on every frame.
        if (Canvas.isSoundOn()) {
            Gfx.setTimerEnabled(false);
        }
        if (scriptedBlock && !Gfx.isTimerRunning()) {
            GameState.freezeTimer -= Canvas.frameDelta;
            if (GameState.freezeTimer <= 0) {
                StageScreen.onFreezeEnd();
            }
        }
    }

    /**
     * Sets the same flag value on every object id in the array through GameState.setObjectFlag.
     */
    public static void setAllFlags(int[] ids, boolean flag) {
        for (int i = 0; i < ids.length; i++) {
            GameState.setObjectFlag(ids[i], flag);
        }
    }
}
