/**
 * Runs the village world on shared static state in IceAgeCanvas: each frame renderFrame advances
 * the game logic and updateFrame draws the result, and each switches on IceAgeCanvas.currentState.
 * A state change is requested through changeState, which only sets pendingState; the next
 * renderFrame applies it through exitState and initState before any other logic runs. The tile map
 * is a skewed grid whose origin and two axis vectors sit in mapInfo (filled by loadMapHeader), and
 * the tile and screen conversions and the physics byte map depend on it. Two actor lists are kept:
 * drawList holds the actors found visible, sorted by yOrder, and updateList holds the actors
 * stepped every frame. The load methods advance loadStepProgress through an open resource pack,
 * and several of them do one entry per call so a loading screen can call them repeatedly.
 */
public final class GameWorld {

    /**
     * Screen x of the tile's left corner plus half the tile width in mapInfo[8]; with axis vectors
     * (32,16) and (32,-16) the width is 64, so 32 is added.
     */
    public static final int tileCenterX(int tileX, int tileY) {
        return tileToScreenX(tileX, tileY) + (getTileWidth() >> 1);
    }

    private static void applyPendingState() {
        // A request for the state that is already current is dropped without running exit or init
        // code.
        if (IceAgeCanvas.pendingState == IceAgeCanvas.currentState) {
            IceAgeCanvas.pendingState = -1;
            return;
        }
        if (IceAgeCanvas.pendingState == -1) {
            return;
        }
        // At this point pendingState is neither -1 nor currentState, so the block below always
        // runs. exitState sees the old state, and pendingState is cleared before initState so that
        // initState may itself call changeState and queue a further state.
        if (IceAgeCanvas.pendingState != IceAgeCanvas.currentState) {
            exitState(IceAgeCanvas.currentState);
            IceAgeCanvas.returnState = IceAgeCanvas.currentState;
            IceAgeCanvas.currentState = IceAgeCanvas.pendingState;
            IceAgeCanvas.pendingState = -1;
            initState(IceAgeCanvas.currentState);
            // Input and controller flags are cleared so a key or touch from the old state does not
            // act in the new one; redrawRequested makes updateLayerScroll invalidate every tile
            // layer on the next gameplay frame.
            Platform.resetInput();
            GameController.resetFlags();
            IceAgeCanvas.redrawRequested = true;
        }
        // Reached only after a completed transition, so the group of the new state is loaded once
        // per change.
        ShopMenu.loadGroup(IceAgeCanvas.currentState);
    }

    /**
     * The view offset is subtracted only when tile layers exist (spriteSlotCount > 0); offsetX is
     * copied from cameraX in updateLayerScroll. With offsetX 120, world x 200 becomes 80.
     */
    public static int worldToViewX(int x) {
        if (IceAgeCanvas.spriteSlotCount > 0) {
            return x - IceAgeCanvas.offsetX;
        }
        return x;
    }

    /**
     * Appends a copy of the four values of rect ([left, top, right, bottom]) with its type; rect
     * itself is not kept. Row arrays left from earlier frames are reused, since resetClipRects
     * only resets the count.
     */
    public static void addClipRect(int type, int[] rect) {
        if (IceAgeCanvas.clipRects == null) {
            resetClipRects();
        }
        // Grows the row table by 30: with 30 rows and clipCount 30 the new table has 60 rows, rows
        // 0 to 29 are moved over and row 30 is made below.
        if (IceAgeCanvas.clipCount >= IceAgeCanvas.clipRects.length) {
            IceAgeCanvas.clipCount = IceAgeCanvas.clipRects.length;
            int[][] expanded = new int[30 + IceAgeCanvas.clipRects.length][];
            for (int i = 0; i < IceAgeCanvas.clipRects.length; i++) {
                expanded[i] = IceAgeCanvas.clipRects[i];
                // The old table's slots are nulled after moving, so each row array is held only by
                // the new table.
                IceAgeCanvas.clipRects[i] = null;
            }
            IceAgeCanvas.clipRects = expanded;
        }
        // A row is allocated only the first time its slot is used.
        if (IceAgeCanvas.clipRects[IceAgeCanvas.clipCount] == null) {
            IceAgeCanvas.clipRects[IceAgeCanvas.clipCount] = new int[4];
        }
        IceAgeCanvas.clipRects[IceAgeCanvas.clipCount][0] = rect[0];
        IceAgeCanvas.clipRects[IceAgeCanvas.clipCount][1] = rect[1];
        IceAgeCanvas.clipRects[IceAgeCanvas.clipCount][2] = rect[2];
        IceAgeCanvas.clipRects[IceAgeCanvas.clipCount][3] = rect[3];
        if (IceAgeCanvas.clipTypes == null || IceAgeCanvas.clipCount >= IceAgeCanvas.clipTypes.length) {
            // The kind of each rect is kept beside it and grows with clipRects.
            int[] types = new int[IceAgeCanvas.clipRects.length];
            if (IceAgeCanvas.clipTypes != null) {
                System.arraycopy(IceAgeCanvas.clipTypes, 0, types, 0, IceAgeCanvas.clipTypes.length);
            }
            IceAgeCanvas.clipTypes = types;
        }
        IceAgeCanvas.clipTypes[IceAgeCanvas.clipCount] = type;
        // The count goes up only after both the rect and its type are stored, so the entry at
        // clipCount-1 is complete.
        IceAgeCanvas.clipCount++;
    }

    /**
     * In-place quicksort of actors[lo..hi] by ascending yOrder, with the pivot taken from the
     * middle slot. Example with yOrders [5,2,8]: pivot 2, slots 0 and 1 swap to give [2,5,8], then
     * the call on 1..2 leaves it unchanged. The null checks let the scans step over empty slots,
     * though sortPendingActors compacts the list before calling.
     */
    private static void quickSortActors(VillageObject[] actors, int lo, int hi) {
        int i = lo;
        int j = hi;
        int pivot = actors[(lo + hi) >> 1].yOrder;
        while (true) {
            while (actors[i] == null || (i < hi && actors[i].yOrder < pivot)) {
                i++;
            }
            while (actors[j] == null || (j > lo && actors[j].yOrder > pivot)) {
                j--;
            }
            if (i <= j) {
                VillageObject tmp = actors[i];
                actors[i] = actors[j];
                actors[j] = tmp;
                i++;
                j--;
            }
            if (i >= j) {
                break;
            }
        }
        if (lo < j) {
            quickSortActors(actors, lo, j);
        }
        if (hi > i) {
            quickSortActors(actors, i, hi);
        }
    }

    /**
     * Returns the physics byte of the tile, or -1 with a log line when the tile is off the map,
     * because tileToIndex then returns -1 and isValidIndex rejects it.
     */
    public static byte getPhysics(int col, int row) {
        int idx = tileToIndex(col, row);
        if (isValidIndex(idx)) {
            return IceAgeCanvas.physicsMap[idx];
        }
        IceAgeCanvas.logMessage(" Wrong index to get physics data");
        return -1;
    }

    /**
     * Every actor in cells 0 to 4 is handed to addLayerActor before any overlay is drawn, so all
     * overlays come after all layer actors. Actors in cells 5 to 7 are not handed over here.
     */
    private static void refreshLayers() {
        updateLayerActors(0);
        updateLayerActors(1);
        updateLayerActors(2);
        updateLayerActors(3);
        updateLayerActors(4);
        dispatchLayerEvents(0);
        dispatchLayerEvents(1);
        dispatchLayerEvents(2);
        dispatchLayerEvents(3);
        dispatchLayerEvents(4);
    }

    /**
     * Loads at most one sprite per call. The pack is opened only when progress is 0, so the whole
     * step must run before another pack is opened. Example: with spritesToLoad [4,9,12] and sprite
     * 4 already present, the first call opens the pack, skips entry 0, loads sprite 9 and stops at
     * progress 2; the second call loads sprite 12, reaches 3 and closes the pack.
     */
    public static void loadNextSprite() {
        if (0 == IceAgeCanvas.loadStepProgress) {
            Platform.openResource("/7");
        }
        // loadStepTotals holds the end index of this step in spritesToLoad, not a count of
        // sprites.
        int limit = IceAgeCanvas.loadStepTotals[IceAgeCanvas.loadStepIndex];
        // Sprites that are already in memory are skipped without any read.
        while (IceAgeCanvas.loadStepProgress < limit) {
            if (IceAgeCanvas.sprites[IceAgeCanvas.spritesToLoad[IceAgeCanvas.loadStepProgress]] == null) {
                break;
            }
            IceAgeCanvas.loadStepProgress++;
        }
        if (IceAgeCanvas.loadStepProgress < limit) {
            if (IceAgeCanvas.sprites[IceAgeCanvas.spritesToLoad[IceAgeCanvas.loadStepProgress]] == null) {
                IceAgeCanvas.logMessage(new StringBuffer().append(" Loading sprite ").append(IceAgeCanvas.spritesToLoad[IceAgeCanvas.loadStepProgress]).append(" ...").toString());
                if (!ShopMenu.containsKeyC(IceAgeCanvas.spritesToLoad[IceAgeCanvas.loadStepProgress])) {
                    byte[] buf = Platform.readResource(IceAgeCanvas.spritesToLoad[IceAgeCanvas.loadStepProgress]);
                    IceAgeCanvas.sprites[IceAgeCanvas.spritesToLoad[IceAgeCanvas.loadStepProgress]] = new Drawable();
                    IceAgeCanvas.sprites[IceAgeCanvas.spritesToLoad[IceAgeCanvas.loadStepProgress]].load(buf, 0);
                    // A sprite that decodes to no frames is released and its slot set back to
                    // null; progress still moves on, so it is not retried in this step.
                    if (IceAgeCanvas.sprites[IceAgeCanvas.spritesToLoad[IceAgeCanvas.loadStepProgress]].getFrameCount() == 0) {
                        IceAgeCanvas.sprites[IceAgeCanvas.spritesToLoad[IceAgeCanvas.loadStepProgress]].release();
                        IceAgeCanvas.sprites[IceAgeCanvas.spritesToLoad[IceAgeCanvas.loadStepProgress]] = null;
                    }
                    // Sprite ids 23, 19 and 21 get bit 2 in spriteFlags when they are loaded.
                    if (IceAgeCanvas.spritesToLoad[IceAgeCanvas.loadStepProgress] == 23
                            || IceAgeCanvas.spritesToLoad[IceAgeCanvas.loadStepProgress] == 19
                            || IceAgeCanvas.spritesToLoad[IceAgeCanvas.loadStepProgress] == 21) {
                        IceAgeCanvas.spriteFlags[IceAgeCanvas.spritesToLoad[IceAgeCanvas.loadStepProgress]] |= 2;
                    }
                    // LoadManager is told of each sprite id as soon as it is read, even one whose
                    // slot was just nulled for having no frames.
                    LoadManager.updateActor(IceAgeCanvas.spritesToLoad[IceAgeCanvas.loadStepProgress]);
                } else {
                    IceAgeCanvas.logMessage(new StringBuffer().append("ffffffffffffffffffffffffaaaaaaaaafffffffffffff==").append(IceAgeCanvas.spritesToLoad[IceAgeCanvas.loadStepProgress]).toString());
                    // Ids that containsKeyC lists are skipped. This call ends early
                    // without checking for the end of the phase, and the next call closes it.
                    IceAgeCanvas.loadStepProgress++;
                    return;
                }
            }
            IceAgeCanvas.loadStepProgress++;
        }
        // The pack closes only when the end index is hit exactly.
        if (IceAgeCanvas.loadStepProgress == limit) {
            Platform.closeResource();
        }
    }

    /**
     * Clears flags 128, 256 and 512 on the root menu and hands focus back to it, refreshing the
     * current menu first if it is highlighted. It runs on leaving state 0 and at the end of every
     * renderFrame that reaches the state logic.
     */
    public static void switchMenuPanel() {
        if (IceAgeCanvas.rootMenu != null) {
            IceAgeCanvas.rootMenu.clearFlag(128);
            IceAgeCanvas.rootMenu.clearFlag(256);
            IceAgeCanvas.rootMenu.clearFlag(512);
        }
        if (IceAgeCanvas.currentMenu != null && IceAgeCanvas.currentMenu != IceAgeCanvas.rootMenu) {
            if (IceAgeCanvas.currentMenu.isHighlighted()) {
                IceAgeCanvas.currentMenu.refresh();
            }
            IceAgeCanvas.currentMenu = IceAgeCanvas.rootMenu;
        }
    }

    private static void sortPendingActors() {
        // Nothing is done unless an add or a visibility change has marked the list dirty since the
        // last sort.
        if (!IceAgeCanvas.drawListDirty || IceAgeCanvas.drawList == null) {
            return;
        }
        IceAgeCanvas.drawListDirty = false;
        // The nulls left by removeFromUpdateQueue are squeezed out first, so quickSortActors sees
        // a dense run of drawCount actors.
        compactPendingActors();
        if (IceAgeCanvas.drawCount > 1) {
            quickSortActors(IceAgeCanvas.drawList, 0, IceAgeCanvas.drawCount - 1);
        }
    }

    /**
     * Takes the object out of drawList, not updateList, by nulling every slot that holds it.
     * drawCount does not change; the hole stays until compactPendingActors runs in the next sort.
     */
    public static void removeFromUpdateQueue(VillageObject obj) {
        if (obj == null) {
            return;
        }
        for (int i = 0; i < IceAgeCanvas.drawCount; i++) {
            if (IceAgeCanvas.drawList[i] != null && IceAgeCanvas.drawList[i] == obj) {
                IceAgeCanvas.drawList[i] = null;
            }
        }
    }

    /**
     * Draws one frame: world layers and actors for the current state, then screens drawn on top of
     * it. While suspended, only VillageSave.endFrame runs.
     */
    public static void updateFrame() {
        if (IceAgeCanvas.suspended) {
            VillageSave.endFrame();
            return;
        }
        // View bounds are worked out only once tile layers are ready and sprite (0,0) exists.
        if (IceAgeCanvas.spritesReady && Sprite.findSprite(0, 0) != null) {
            computeViewBounds();
        }
        // The clip list starts empty each frame, so addClipRect calls made while drawing collect
        // only this frame's rects.
        resetClipRects();
        boolean drawWorld = true;
        // The overlay screen replaces the world, and so does a finished sub screen.
        if (IceAgeCanvas.overlayShown) {
            MissionController.renderScreen();
            drawWorld = false;
        }
        if (GameScreen.subActive && GameScreen.subDone) {
            drawWorld = false;
        }
        if (drawWorld) {
            // States 9, 19 and 20 draw no world here.
            switch (IceAgeCanvas.currentState) {
                // State 0 draws the village only once sprite (0,0) exists; state 3 draws it
                // without that check.
                case 0:
                    if (Sprite.findSprite(0, 0) != null) {
                        updateCurrentState();
                    }
                    break;
                case 1:
                    GameScreen.drawRowScene();
                    break;
                case 2:
                    MapController.drawAllLayers();
                    GameScreen.drawFx(true);
                    break;
                case 3:
                    updateCurrentState();
                    break;
                case 4:
                    GameController3.drawScene();
                    GameScreen.drawFx(true);
                    break;
                case 5:
                    MissionController.renderScreen();
                    break;
                case 6:
                    GameScreen.drawScene();
                    GameScreen.drawFx(true);
                    break;
                case 7:
                    // The village stands behind the animal's screen while its slot waits.
                    updateCurrentState();
                    GameScreen.drawFx(true);
                    break;
                case 8:
                    GameScreen.drawObjectMenu();
                    break;
                case 10:
                    GameController3.showHomeScreen();
                    break;
                case 11:
                    GameController3.renderMenu();
                    break;
                case 12:
                    MissionController.renderMissionPanel();
                    break;
                case 13:
                    updateCurrentState();
                    break;
                case 14:
                    updateCurrentState();
                    VillageSave.renderStage();
                    break;
                case 15:
                    updateCurrentState();
                    break;
                case 16:
                    VillageSave.runInitSequence();
                    break;
                case 17:
                    GameController3.enterMainScreen();
                    break;
                case 18:
                    updateCurrentState();
                    VillageSave.renderState();
                    VillageSave.updateMainState();
                    ShopMenu.updatePlayerMove();
                    ShopMenu.drawOverlay();
                    break;
            }
        }
        // checkIntroComplete runs in every state except 12, even when the world was not drawn this
        // frame.
        if (IceAgeCanvas.currentState != 12) {
            MissionController.checkIntroComplete();
        }
        if (GameController3.isPaused() && !IceAgeCanvas.overlayShown) {
            IceAgeCanvas.requestPause = false;
            GameController3.updateMenuState();
        }
        if (IceAgeCanvas.pauseRequested && !IceAgeCanvas.overlayShown) {
            if (GameController3.isPaused()) {
                GameController3.updateEventPanel();
            } else {
                if (!IceAgeCanvas.setupDone) {
                    GameController3.redrawEvents();
                } else {
                    GameController3.updateEventPanel();
                }
            }
        }
        // sceneDrawn is set by updateCurrentState, so this overlay appears only after the village
        // scene has been drawn.
        if (IceAgeCanvas.currentState == 0 && IceAgeCanvas.sceneDrawn) {
            ShopMenu.drawOverlay();
        }
        // The sub screen and then the mode screen are drawn last so they sit on top of everything
        // else.
        if (GameScreen.subActive) {
            GameScreen.drawSub();
        }
        if (GameScreen.isModeActive && !GameController.isLocked()) {
            GameScreen.drawMode();
        }
    }

    /**
     * Advances one frame of logic. The pending state is applied first, so the rest of the frame
     * runs in the new state. Then at most one handler takes the frame, in the order mode screen,
     * sub screen, overlay, current state; the timed event flags after that are updated in every
     * case.
     */
    public static void renderFrame() {
        if (IceAgeCanvas.suspended) {
            VillageSave.resetTargetsAndStart();
            return;
        }
        applyPendingState();
        // Scroll, interaction and cursor are allowed again every frame; steps below, including
        // updateGameplay, only ever turn them off.
        IceAgeCanvas.allowScroll = true;
        IceAgeCanvas.allowInteraction = true;
        IceAgeCanvas.allowCursor = true;
        boolean consumed = false;
        if (GameScreen.isModeActive) {
            consumed = true;
            GameScreen.updateMode();
        }
        if (!consumed && GameScreen.subActive) {
            consumed = true;
            GameScreen.updateSub();
        }
        if (!consumed && IceAgeCanvas.overlayShown) {
            MissionController.renderCurrentScreen();
            consumed = true;
        }
        if (!consumed) {
            updateHud();
            // A pause request still waiting for setup freezes scroll, interaction and cursor for
            // this frame.
            if (IceAgeCanvas.pauseRequested && IceAgeCanvas.setupPending) {
                IceAgeCanvas.allowScroll = false;
                IceAgeCanvas.allowInteraction = false;
                IceAgeCanvas.allowCursor = false;
            }
            resetSelection();
            GameScreen.updateFx();
            switch (IceAgeCanvas.currentState) {
                case 0:
                    // While a pause request waits for setup and the game is not paused, the state
                    // 0 logic is skipped entirely.
                    if (IceAgeCanvas.pauseRequested && !GameController3.isPaused() && !IceAgeCanvas.setupDone) {
                        break;
                    }
                    if (!GameController3.isPaused()
                            && (MissionController.isTurnState(-1) || -1 == MissionController.getCurrentMissionIndex())
                            && !IceAgeCanvas.inputLocked) {
                        // An expired event timer moves to state 14 and returns at once, so this
                        // frame skips the checks below and the event flag updates at the end.
                        if (VillageSave.checkEventTimer()) {
                            changeState(14);
                            return;
                        }
                        VillageSave.updateSnowTimer();
                    }
                    // initBonusSlotCount runs once, the first time state 0 is reached.
                    if (!IceAgeCanvas.menuInitDone) {
                        IceAgeCanvas.menuInitDone = true;
                        GameController2.initBonusSlotCount();
                    }
                    if (!GameController3.isPaused() || !GameController3.isStage(1)) {
                        updateGameplay();
                        GameScreen.tickMessages();
                    }
                    ShopMenu.updatePlayerMove();
                    // The reload waits until no sub screen is open, the village is at base level,
                    // no state change is queued and the message queue is empty.
                    if (IceAgeCanvas.needsReload && !GameScreen.subActive && isAtBaseLevel() && IceAgeCanvas.pendingState == -1 && GameScreen.messageQueue.itemCount <= 0) {
                        ShopMenu.loadArrayById(26, 2);
                        MissionController.updateMissionStates();
                        // Each actor value whose key gives sameValueAlt below 0 or above 2 is
                        // dropped: results 3 and -1 null the entry, while 2 keeps it.
                        for (int i = 0; IceAgeCanvas.actorKeys != null && i < IceAgeCanvas.actorKeys.length; i++) {
                            int sa = GameScreen.sameValueAlt(IceAgeCanvas.actorKeys[i][0]);
                            if (sa >= 3 || sa < 0) {
                                IceAgeCanvas.actorValues[i] = null;
                            }
                        }
                        MissionController.autoAcceptTask();
                        // Cleared after the reload so it runs once per entry to state 0, which
                        // sets the flag in initState.
                        IceAgeCanvas.needsReload = false;
                    }
                    break;
                case 1:
                    GameScreen.updateRowScene();
                    break;
                case 2:
                    MapController.updateLevelFrame();
                    break;
                case 3:
                    updateGameplay();
                    if (!GameController3.isPaused() || !GameController3.isStage(1)) {
                        GameScreen.tickMessages();
                    }
                    break;
                case 4:
                    GameController3.refreshSceneState();
                    break;
                case 5:
                    MissionController.renderCurrentScreen();
                    break;
                case 6:
                    GameScreen.updateScene();
                    break;
                case 7:
                    // The slots run on while the animal's screen is open; back returns to the
                    // village's plain view.
                    GameScreen.tickSlots();
                    if (IceAgeCanvas.backRequested) {
                        changeState(0);
                    }
                    break;
                case 8:
                    GameScreen.updateObjectMenu();
                    break;
                case 10:
                    GameController3.handleKeyInput();
                    break;
                case 11:
                    GameController3.updateMoveCursor();
                    break;
                case 12:
                    MissionController.updateCurrentMission();
                    break;
                case 13:
                    updateGameplay();
                    GameScreen.tickSlots();
                    break;
                case 14:
                    updateGameplay();
                    VillageSave.updateVillageScene();
                    break;
                case 15:
                    updateGameplay();
                    break;
                case 16:
                    VillageSave.resetMenuState();
                    break;
                case 17:
                    GameController3.clearSelection();
                    break;
                case 18:
                    updateGameplay();
                    break;
            }
            // These checks run for every state whose logic ran this frame, after the state switch.
            GameController2.checkMenuToggle();
            if (GameController3.isPaused() && !IceAgeCanvas.overlayShown) {
                GameController3.processGameState();
            }
            MissionController.handleAutoAdvance();
            switchMenuPanel();
        }
        // Dismissed mode and sub screens are torn down after the frame's updates, so their last
        // update still ran.
        if (GameScreen.isModeDismissed) {
            GameScreen.clearMode();
        }
        if (GameScreen.subSetup) {
            GameScreen.clearSub();
        }
        long offset = VillageSave.currentTimeOffset();
        // Sets event flags 4, 8, 16 and 32 once the time since the last event exceeds 25000 plus
        // eventInterval, and only at base level. Example: lastEventTime 100000 and eventInterval
        // 5000 fire once the offset passes 130000, which then becomes the new lastEventTime.
        if (offset > IceAgeCanvas.lastEventTime + (25000 + IceAgeCanvas.eventInterval) && isAtBaseLevel()) {
            IceAgeCanvas.lastEventTime = offset;
            VillageSave.setFlag(16);
            VillageSave.setFlag(32);
            VillageSave.setFlag(8);
            VillageSave.setFlag(4);
        }
        // Runs after the setting above, so in a paused frame the four flags end cleared.
        if (GameController3.isPaused()) {
            VillageSave.setFlagClear(4);
            VillageSave.setFlagClear(8);
            VillageSave.setFlagClear(16);
            VillageSave.setFlagClear(32);
        }
        // Sets flag 32 on every third frame counter value and counts down; a timer of 2 sets it
        // three times (at 2, 1 and 0) before it stops at -1.
        if (IceAgeCanvas.pendingTimer >= 0) {
            if (Platform.frameCounter % 3 == 0) {
                VillageSave.setFlag(32);
                IceAgeCanvas.pendingTimer--;
            }
        }
        // Away from base level flag 32 is cleared even if the timer just set it.
        if (!isAtBaseLevel()) {
            VillageSave.setFlagClear(32);
        }
        if (!IceAgeCanvas.saveEnabled) {
            VillageSave.clearGameData();
        }
    }

    /**
     * Runs the village's gameplay for one frame: camera, input, actor steps, then layer scroll,
     * view bounds and the visible actor list, in that order.
     */
    public static void updateGameplay() {
        // While setup is active with a setup present, the first frame only clears setupActive and
        // skips all gameplay.
        if (IceAgeCanvas.hasSetup && IceAgeCanvas.setupActive) {
            IceAgeCanvas.setupActive = false;
            return;
        }
        // The camera moves first, so the layer scroll and visibility tests later in this frame use
        // its new position.
        updateCamera();
        MapController.resetFlagsIfReady();
        VillageSave.updateBonusPanel();
        if (IceAgeCanvas.currentState == 15) {
            IceAgeCanvas.allowScroll = false;
            IceAgeCanvas.allowInteraction = false;
        }
        if (IceAgeCanvas.setupActive) {
            IceAgeCanvas.allowScroll = false;
            IceAgeCanvas.allowInteraction = false;
        }
        int keyCode;
        // Key codes 11 and 5 end setup, queue message 83 and skip the rest of the frame.
        if (IceAgeCanvas.setupActive && (11 == (keyCode = Platform.getLastKey()) || 5 == keyCode)) {
            IceAgeCanvas.setupActive = false;
            GameController3.queueMessage(83);
            return;
        }
        // Touch dragging is tracked only while scrolling is allowed and no mode screen is up;
        // otherwise touchHeld is forced false.
        if (IceAgeCanvas.allowScroll && !GameScreen.isModeActive) {
            IceAgeCanvas.touchHeld = MapController.tickModeState();
        } else {
            IceAgeCanvas.touchHeld = false;
        }
        // A release while dragging sets pinching, which keeps the tap handling below from running;
        // setup also ends.
        if (IceAgeCanvas.touchHeld && Platform.isPointerReleased()) {
            IceAgeCanvas.pinching = true;
            if (IceAgeCanvas.setupActive) {
                IceAgeCanvas.setupActive = false;
            }
        }
        // Taps and cursor placement are handled only when nothing is dragging, pinching or
        // cancelled and no mode screen is up.
        if (IceAgeCanvas.allowInteraction && !IceAgeCanvas.touchHeld && !IceAgeCanvas.pinching && !GameScreen.isModeActive && !IceAgeCanvas.cancelFlag) {
            MapController.updateCursorWorldPos();
            MapController.updateInteraction();
        }
        if (IceAgeCanvas.currentState == 18 || IceAgeCanvas.currentState == 20) {
            IceAgeCanvas.allowCursor = false;
        }
        if (IceAgeCanvas.allowCursor) {
            MapController.updateCursorMovement();
        }
        // Update list actors are stepped after input, so they see this frame's taps.
        updateFrameAnim();
        GameScreen.updateSnow();
        GameScreen.tickWeather();
        switch (IceAgeCanvas.currentState) {
            case 15:
                // Stays in state 15 only while the modal target is a building whose new worker is still
                // joining (isWorking). Otherwise it returns to state 0 and drops the target.
                if (IceAgeCanvas.modalTarget != null && IceAgeCanvas.modalTarget.isBuilding() && IceAgeCanvas.modalTarget.isWorking()) {
                    break;
                }
                if (IceAgeCanvas.pendingState == -1) {
                    changeState(0);
                }
                IceAgeCanvas.modalTarget = null;
                break;
            case 0:
                GameScreen.tickSlots();
                if (isAtBaseLevel() && !GameController3.isPaused() && !IceAgeCanvas.inputLocked) {
                    // A pause request with a positive timer span goes to state 11 and takes
                    // precedence over the collection check below.
                    if (IceAgeCanvas.requestPause && IceAgeCanvas.timerEnd - IceAgeCanvas.timerStart > 0 && IceAgeCanvas.pendingState == -1) {
                        changeState(11);
                    } else {
                        // A completed collection, with the village not busy (lockedFlag), upgrades
                        // a slot, clears collectionCompleted, queues message 71 and moves to state
                        // 17.
                        if (!IceAgeCanvas.lockedFlag && IceAgeCanvas.collectionCompleted && IceAgeCanvas.pendingState == -1) {
                            GameController3.applySlotUpgrade();
                            IceAgeCanvas.collectionCompleted = !IceAgeCanvas.collectionCompleted;
                            GameController3.queueMessage(71);
                            changeState(17);
                        }
                    }
                }
                break;
            case 3:
                GameController2.refreshPath();
                break;
        }
        // Must come before updateVisibleActors, which reads the offsetChanged flag that
        // updateLayerScroll sets.
        updateLayerScroll();
        updateBackground();
        updateVisibleActors();
        MapController.resetFlagsIfPressed();
        if (isAtBaseLevel()) {
            GameController3.updateScrollAnim();
        }
        MissionController.showSlotPendingAll();
        // The task panel's sprites are made again from the loaded sprite on their next draw.
        MissionController.clearSpriteSlots();
    }

    /**
     * Writes into out[0..1] the screen point offX and offY half steps along the two tile axes from
     * the tile's corner. With axes (32,16) and (32,-16), offX 1 and offY 0 give (16,8) and offX 1
     * and offY 1 give (32,0), each added to the corner from tileToScreenX/Y.
     */
    public static final void tileOffsetToScreen(int[] out, int col, int row, int offX, int offY) {
        out[0] = (IceAgeCanvas.mapInfo[4] * offX + IceAgeCanvas.mapInfo[6] * offY) >> 1;
        out[1] = (IceAgeCanvas.mapInfo[5] * offX + IceAgeCanvas.mapInfo[7] * offY) >> 1;
        out[0] += tileToScreenX(col, row);
        out[1] += tileToScreenY(col, row);
    }

    /**
     * Returns the largest of the tile's distances to the four map edges, that is the farthest
     * edge. On a 10 by 8 map, tile (2,3) gives 2, 7, 3 and 4, so 7.
     */
    public static int getMaxEdgeDistance(int col, int row) {
        int maxDist = Platform.absValue(col - 0);
        int d2 = Platform.absValue(IceAgeCanvas.mapInfo[2] - 1 - col);
        if (d2 > maxDist) {
            maxDist = d2;
        }
        d2 = Platform.absValue(row - 0);
        if (d2 > maxDist) {
            maxDist = d2;
        }
        d2 = Platform.absValue(IceAgeCanvas.mapInfo[3] - 1 - row);
        if (d2 > maxDist) {
            maxDist = d2;
        }
        return maxDist;
    }

    /**
     * Marks every sound slot as wanted or not in one go; loadFlaggedSprites later loads the wanted
     * ones and loadDeferredSprites unloads the others.
     */
    public static void applySettings(boolean visible) {
        GameScreen.fillBooleans(IceAgeCanvas.spriteLoaded, visible);
    }

    /**
     * Set by loadMapHeader as mapInfo[4] + mapInfo[6], the sum of the x parts of both tile axes.
     */
    public static final int getTileWidth() {
        return IceAgeCanvas.mapInfo[8];
    }

    /**
     * Drops drawList (not updateList); a later add rebuilds it with allocDrawList through
     * growDrawList.
     */
    public static void clearUpdateQueue() {
        IceAgeCanvas.drawList = null;
        IceAgeCanvas.drawCount = 0;
        IceAgeCanvas.drawListDirty = false;
    }

    /**
     * Drops updateList; addToDrawList rebuilds it through growUpdateQueue.
     */
    public static void clearDrawList() {
        IceAgeCanvas.updateList = null;
        IceAgeCanvas.updateCount = 0;
    }

    /**
     * Rects are [left, top, right, bottom] and the test is strict, so rects that only touch do not
     * count: [0,0,10,10] and [10,0,20,10] fail on 10 > 10. A null rect never intersects.
     */
    private static boolean rectsIntersect(int[] a, int[] b) {
        if (a == null || b == null) {
            return false;
        }
        if (a[0] < b[2] && a[1] < b[3] && a[2] > b[0] && a[3] > b[1]) {
            return true;
        }
        return false;
    }

    /**
     * Takes the object out of updateList by nulling its slots; updateFrameAnim skips nulls and
     * growUpdateQueue squeezes them out.
     */
    public static void removeFromDrawList(VillageObject obj) {
        if (obj == null) {
            return;
        }
        for (int i = 0; i < IceAgeCanvas.updateCount; i++) {
            if (IceAgeCanvas.updateList[i] != null && IceAgeCanvas.updateList[i] == obj) {
                IceAgeCanvas.updateList[i] = null;
            }
        }
    }

    /**
     * Clears the mask bits of the tile; a tile off the map is ignored without a log.
     */
    public static void clearPhysicsFlags(int col, int row, int mask) {
        int idx = tileToIndex(col, row);
        if (isValidIndex(idx)) {
            IceAgeCanvas.physicsMap[idx] &= ~mask;
        }
    }

    public static int getMapWidth() {
        return IceAgeCanvas.mapInfo[2];
    }

    /**
     * Makes a list extra slots longer and copies over only non-null entries, so updateCount is
     * recomputed. Example: 100 slots holding 3 nulls become 200 slots with updateCount 97.
     */
    private static void growUpdateQueue(int extra) {
        if (IceAgeCanvas.updateList == null) {
            allocUpdateQueue();
            return;
        }
        VillageObject[] old = IceAgeCanvas.updateList;
        IceAgeCanvas.updateList = new VillageObject[old.length + extra];
        IceAgeCanvas.updateCount = 0;
        for (int i = 0; i < old.length; i++) {
            if (old[i] != null) {
                IceAgeCanvas.updateList[IceAgeCanvas.updateCount++] = old[i];
            }
        }
    }

    /**
     * Same as growUpdateQueue for drawList: a full 80-slot list with 5 holes becomes 160 slots
     * with drawCount 75.
     */
    private static void growDrawList(int extra) {
        if (IceAgeCanvas.drawList == null) {
            allocDrawList();
            return;
        }
        VillageObject[] old = IceAgeCanvas.drawList;
        IceAgeCanvas.drawList = new VillageObject[old.length + extra];
        IceAgeCanvas.drawCount = 0;
        for (int i = 0; i < old.length; i++) {
            if (old[i] != null) {
                IceAgeCanvas.drawList[IceAgeCanvas.drawCount++] = old[i];
            }
        }
    }

    /**
     * Empties the clip list and shrinks a grown table back to 30 rows, keeping the first 30 row
     * arrays for reuse. clipTypes is not shrunk; addClipRect grows it only when it is shorter, so
     * a longer array causes no harm.
     */
    private static void resetClipRects() {
        IceAgeCanvas.clipCount = 0;
        if (IceAgeCanvas.clipRects == null) {
            IceAgeCanvas.clipRects = new int[30][];
            return;
        }
        if (IceAgeCanvas.clipRects.length > 30) {
            int[][] trimmed = new int[30][];
            for (int i = 0; i < 30; i++) {
                trimmed[i] = IceAgeCanvas.clipRects[i];
                IceAgeCanvas.clipRects[i] = null;
            }
            IceAgeCanvas.clipRects = trimmed;
        }
    }

    public static void updateWorldActors() {
        // Village phases 1 and 3 restore saved screen state before the actors are placed.
        if (getCurrentPhase() == 1 || getCurrentPhase() == 3) {
            GameScreen.loadState(IceAgeCanvas.savedState);
        }
        // Both ways open groups, which rewrites tiles of the big layer.
        MapController.initLayerData();
        // A fresh map opens its visible groups; a restored village applies its saved disabled
        // flags instead.
        if (!IceAgeCanvas.isVillageLoad) {
            MapController.expandVisibleGroups();
        } else {
            VillageSave.loadDisabledFlags(IceAgeCanvas.villageData);
        }
        MapController.clearPointList();
        ActorIterator.resetIter();
        // A quarter of the tile width (64 gives 16) is added to each actor's x before picking its
        // tile, so the sample point sits inside the tile rather than on its corner.
        int halfTileW = getTileWidth() >> 2;
        while (!ActorIterator.isIterEnd()) {
            // Slot 7 of the iterator is skipped as a whole.
            if (ActorIterator.getIterIndex() == 7) {
                ActorIterator.nextSlot();
                continue;
            }
            boolean destroyActor = false;
            VillageObject obj;
            if ((obj = ActorIterator.findNext(-1)) == null) {
                continue;
            }
            // Only buildings, fields and kind four actors are put on the grid; other actors pass
            // through untouched.
            if (obj.isBuilding() || obj.isField() || obj.isKindFour()) {
                int col = worldToTileX(obj.posX + halfTileW, obj.posY);
                int row = worldToTileY(obj.posX + halfTileW, obj.posY);
                obj.setTileCoords(col, row);
                // On a restored village, canCapture decides whether an actor placed from the map
                // file is deleted.
                if (isInsideMap(col, row)) {
                    if (IceAgeCanvas.isVillageLoad) {
                        destroyActor = VillageSave.canCapture(obj);
                    }
                    if (!destroyActor) {
                        obj.updatePosition();
                        obj.applyPhysicsMask();
                    } else {
                        IceAgeCanvas.logMessage("Delete one actor...");
                    }
                } else {
                    // An actor off the map is marked with flags 32 and 262144 and unregistered,
                    // but still gets its depth updated.
                    obj.setFlag(32);
                    obj.setRegistered(false);
                    obj.setFlag(262144);
                }
                if (!destroyActor) {
                    obj.updateDepth();
                } else {
                    obj.destroy();
                }
            }
        }
        // Saved village objects are loaded after the map actors are placed, so the saved ones are
        // added on top of the map's.
        if (IceAgeCanvas.isVillageLoad) {
            VillageSave.loadVillageObjects(IceAgeCanvas.villageData);
        }
        PhysicsMask.attach(null);
        GameScreen.updateGroupThree();
    }

    /**
     * Loads the whole step in one call, six pack entries per tile layer slot, with the phase taken
     * from progress mod 6. Example: progress 8 is phase 2 of slot 1, so its bytes go to
     * spriteDataA[1]. The slot index moves on only after phase 5.
     */
    public static void loadResourceBatch() {
        if (0 == IceAgeCanvas.loadStepProgress) {
            Platform.openResource("/6");
            IceAgeCanvas.spriteSlotCount = 0;
        }
        while (IceAgeCanvas.loadStepProgress < IceAgeCanvas.loadStepTotals[IceAgeCanvas.loadStepIndex]) {
            int phase = IceAgeCanvas.loadStepProgress % 6;
            if (phase == 2) {
                IceAgeCanvas.spriteDataA[IceAgeCanvas.spriteSlotCount] = Platform.readResource(IceAgeCanvas.tileMapsToLoad[IceAgeCanvas.loadStepProgress]);
            } else if (phase == 3) {
                byte[] b = Platform.readResource(IceAgeCanvas.tileMapsToLoad[IceAgeCanvas.loadStepProgress]);
                // Only the first two bytes of the entry are kept, as bytes 0 and 2 of the slot's
                // four-byte info.
                IceAgeCanvas.spriteInfo[IceAgeCanvas.spriteSlotCount][0] = b[0];
                IceAgeCanvas.spriteInfo[IceAgeCanvas.spriteSlotCount][2] = b[1];
            } else if (phase == 4) {
                // nothing is read for this phase
            } else if (phase == 0) {
                byte[] buf = Platform.readResource(IceAgeCanvas.tileMapsToLoad[IceAgeCanvas.loadStepProgress]);
                IceAgeCanvas.spriteObjects[IceAgeCanvas.spriteSlotCount] = new Drawable();
                IceAgeCanvas.spriteObjects[IceAgeCanvas.spriteSlotCount].load(buf, 0);
                LoadManager.resetSprite(IceAgeCanvas.spriteObjects[IceAgeCanvas.spriteSlotCount], false);
            } else if (phase == 1) {
                // Phase 1 always writes spriteObjects[1], whatever the slot, after LoadManager has
                // released the sprites it has not flagged.
                IceAgeCanvas.loadedFlag = false;
                LoadManager.releaseUnflagged();
                IceAgeCanvas.spriteObjects[1] = new Drawable();
                byte[] buf = Platform.readResource(IceAgeCanvas.tileMapsToLoad[IceAgeCanvas.loadStepProgress]);
                IceAgeCanvas.spriteObjects[1].load(buf, 0);
                LoadManager.resetSprite(IceAgeCanvas.spriteObjects[1], true);
            } else if (phase == 5) {
                // A negative id means the slot has no extra data, and spriteExtra stays null.
                if (IceAgeCanvas.tileMapsToLoad[IceAgeCanvas.loadStepProgress] >= 0) {
                    IceAgeCanvas.spriteExtra[IceAgeCanvas.spriteSlotCount] = Platform.readResource(IceAgeCanvas.tileMapsToLoad[IceAgeCanvas.loadStepProgress]);
                }
            }
            IceAgeCanvas.loadStepProgress++;
            if (phase == 5) {
                IceAgeCanvas.spriteSlotCount++;
            }
        }
        if (IceAgeCanvas.loadStepProgress == IceAgeCanvas.loadStepTotals[IceAgeCanvas.loadStepIndex]) {
            Platform.closeResource();
        }
    }

    /**
     * Inverts tileToScreenX/Y. With origin (0,0) and axes (32,16) and (32,-16), screen (64,32)
     * gives (256/32 + 128/16) >> 3 = 2, matching tileToScreenX(2,0) = 64. Integer division rounds
     * toward zero, so points left of or above the origin snap toward tile 0.
     */
    public static final int worldToTileX(int screenX, int screenY) {
        int mx = screenX - IceAgeCanvas.mapInfo[0];
        int my = screenY - IceAgeCanvas.mapInfo[1];
        return ((mx << 2) / IceAgeCanvas.mapInfo[4] + (my << 2) / IceAgeCanvas.mapInfo[5]) >> 3;
    }

    public static void setupLevel() {
        // The level being entered becomes the base level that isAtBaseLevel checks when
        // isDualLevel is not 1.
        IceAgeCanvas.baseLevel = IceAgeCanvas.curLevel;
        GameScreen.initFx();
        GameController2.initMoveState();
        // The task cache (308 rows of 6) is built only once and kept across levels.
        if (IceAgeCanvas.taskCache == null) {
            IceAgeCanvas.taskCache = new int[308][6];
            ShopMenu.updateTaskCache();
        }
        // Actor values with a sameValueAlt result outside 0..2 are dropped. When paused, entries
        // whose first value is 10001 are kept whatever that result is.
        if (!GameController3.isPaused()) {
            for (int i = 0; IceAgeCanvas.actorKeys != null && i < IceAgeCanvas.actorKeys.length; i++) {
                int sa = GameScreen.sameValueAlt(IceAgeCanvas.actorKeys[i][0]);
                if (sa >= 3 || sa < 0) {
                    IceAgeCanvas.actorValues[i] = null;
                }
            }
        } else {
            for (int i = 0; IceAgeCanvas.actorKeys != null && i < IceAgeCanvas.actorKeys.length; i++) {
                if (IceAgeCanvas.actorValues[i][0] != 10001) {
                    int sa = GameScreen.sameValueAlt(IceAgeCanvas.actorKeys[i][0]);
                    if (sa >= 3 || sa < 0) {
                        IceAgeCanvas.actorValues[i] = null;
                    }
                }
            }
        }
        // Away from base level the start view is fixed by phase: (2676,273) below phase 4,
        // otherwise (1222,171). At base level it comes from the map's 203 record, or 0 after
        // resetGame.
        if (!isAtBaseLevel()) {
            if (getCurrentPhase() < 4) {
                IceAgeCanvas.viewWidth = 2676;
                IceAgeCanvas.viewHeight = 273;
            } else {
                IceAgeCanvas.viewWidth = 1222;
                IceAgeCanvas.viewHeight = 171;
            }
        }
        GameController.setViewPosition(IceAgeCanvas.viewWidth, IceAgeCanvas.viewHeight);
        GameController3.loadLayoutMetrics();
        MissionController.resetReadyTasks();
        MapController.initLayoutMetrics();
        if (!GameController3.isPaused()) {
            GameController3.checkDailyReward();
        }
        GameScreen.messageDelay = 2;
        GameScreen.initLevel();
        if (isAtBaseLevel()) {
            GameScreen.spawnInitialItems();
        }
        if (!isAtBaseLevel()) {
            updateDailyState();
            GameController3.scheduleTrigger(11, 1);
        }
        GameScreen.stopSnow();
        // In the paused stage 0 intro the view starts at (4000,18) and scrolls to the start view
        // over 1200 units; updateCamera holds the camera until stormTimer falls to 800.
        GameController.setPaused(true);
        if (GameController3.isPaused() && GameController3.isStage(0)) {
            IceAgeCanvas.stormTimer = 1200;
            GameController.setViewPosition(4000, 18);
            GameController.startScroll(1200, IceAgeCanvas.viewWidth, IceAgeCanvas.viewHeight);
        }
        if (!GameController.isLocked() && IceAgeCanvas.awaitingPurchase) {
            IceAgeCanvas.awaitingPurchase = false;
            ShopMenu.checkPurchase();
        }
        // Clearing suspended lets renderFrame and updateFrame run in full from the next frame.
        IceAgeCanvas.suspended = false;
        if (MissionController.getCurrentMissionIndex() == 1 && MissionController.isTurnState(6) && GameController.isScreen(7) && !isAtBaseLevel()) {
            GameController.centerOnPoint(700, IceAgeCanvas.anchorX, IceAgeCanvas.anchorY + 0);
        }
        ShopMenu.loadGroup(0);
    }

    /**
     * With tile layers, the bounds start as (0,0,-1,-1) and Sprite.drawTiles fills them in;
     * without layers they cover the whole screen.
     */
    private static void computeViewBounds() {
        if (IceAgeCanvas.spriteSlotCount > 0) {
            IceAgeCanvas.scrollBounds[0] = 0;
            IceAgeCanvas.scrollBounds[1] = 0;
            IceAgeCanvas.scrollBounds[2] = -1;
            IceAgeCanvas.scrollBounds[3] = -1;
            Sprite.drawTiles(IceAgeCanvas.scrollBounds);
        } else {
            IceAgeCanvas.scrollBounds[0] = 0;
            IceAgeCanvas.scrollBounds[1] = 0;
            IceAgeCanvas.scrollBounds[2] = Platform.getScreenWidth();
            IceAgeCanvas.scrollBounds[3] = Platform.getScreenHeight();
        }
    }

    /**
     * Empties drawList in place, keeping the array, and clears the dirty flag since there is
     * nothing left to sort.
     */
    private static void clearPendingActors() {
        for (int i = 0; i < IceAgeCanvas.drawCount; i++) {
            IceAgeCanvas.drawList[i] = null;
        }
        IceAgeCanvas.drawCount = 0;
        IceAgeCanvas.drawListDirty = false;
    }

    public static int getMapPixelHeight() {
        return IceAgeCanvas.mapPixelHeight;
    }

    /**
     * spriteSlotCount is read by the release loop before it is zeroed, so the order here matters.
     * The per-slot arrays are then replaced with five empty slots and the layer drawables are
     * released.
     */
    public static void resetSprites() {
        for (int i = 0; i < IceAgeCanvas.spriteSlotCount; i++) {
            Sprite.releaseSprite(i);
        }
        IceAgeCanvas.spriteSlotCount = 0;
        IceAgeCanvas.spriteDataA = new byte[5][];
        IceAgeCanvas.spriteInfo = new byte[5][4];
        IceAgeCanvas.spriteExtra = new byte[5][];
        releaseSprites();
    }

    /**
     * Draws the village scene: background, tile layers, layer actors and their overlays, snow,
     * effects, then per-state overlays, the highlight and the mission panel, so later steps paint
     * over earlier ones.
     */
    public static void updateCurrentState() {
        MapController.drawBackground();
        if (IceAgeCanvas.spritesReady) {
            releaseLayers();
        }
        updateSpriteLayers();
        // The cell marker appears only in state 0, and only when the display is ready or the
        // platform is not the suspended kind.
        if (IceAgeCanvas.currentState == 0 && (Platform.isDisplayReady() || !Platform.isSuspendedPlatform())) {
            GameScreen.drawCellMarker(IceAgeCanvas.cellIndex);
        }
        if (IceAgeCanvas.currentState == 1 && GameScreen.sceneId == 1) {
            GameScreen.drawSpriteEntry();
        }
        refreshLayers();
        GameScreen.drawSnow();
        GameScreen.drawFx(false);
        switch (IceAgeCanvas.currentState) {
            case 0:
                if (isAtBaseLevel()) {
                    GameController2.drawOverlays();
                } else {
                    GameController2.drawStoreMenu();
                }
                break;
            case 1:
                GameController2.drawOverlays();
                break;
            case 3:
                GameController2.updateActorDisplay();
                break;
            case 13:
                KungfuFishGame.drawMainScreen();
                GameController2.drawOverlays();
                break;
            case 14:
            case 15:
                GameController2.drawOverlays();
                break;
            case 18:
                GameController2.drawOverlays();
                break;
        }
        MissionController.drawHighlight();
        VillageSave.endMinigame();
        GameController3.drawMissionPanel();
        // Read by updateFrame to allow the state 0 overlay.
        IceAgeCanvas.sceneDrawn = true;
    }

    /**
     * Gives fresh 80-slot draw and 100-slot update lists and forces a full visibility pass. The
     * start view is zeroed so the map's 203 record or setupLevel can set it.
     */
    public static void resetGame() {
        GameScreen.clearRects();
        allocDrawList();
        setFullRefresh(true);
        allocUpdateQueue();
        MapController.resetPointList();
        IceAgeCanvas.viewWidth = 0;
        IceAgeCanvas.viewHeight = 0;
    }

    public static int getMapPixelWidth() {
        return IceAgeCanvas.mapPixelWidth;
    }

    /**
     * Adds, in draw list order and so by ascending yOrder, each actor whose cellIndex equals the
     * layer.
     */
    private static void updateLayerActors(int layer) {
        for (int i = 0; i < IceAgeCanvas.drawCount; i++) {
            if (IceAgeCanvas.drawList[i] != null && IceAgeCanvas.drawList[i].cellIndex == layer) {
                IceAgeCanvas.addLayerActor(IceAgeCanvas.drawList[i]);
            }
        }
    }

    private static void updateSpriteLayers() {
        drawBackground2();
    }

    /**
     * Steps each non-null update list entry once; holes left by removeFromDrawList are skipped.
     */
    private static void updateFrameAnim() {
        if (IceAgeCanvas.updateList != null) {
            for (int i = 0; i < IceAgeCanvas.updateCount; i++) {
                if (IceAgeCanvas.updateList[i] != null) {
                    IceAgeCanvas.updateList[i].updateByType();
                }
            }
        }
    }

    /**
     * View bounds in map pixels: with layers, sprite values 9 and 10 times the tile size give the
     * corner, for example 3 and 2 with 16 by 16 tiles give (48,32), and layer 0's size is added
     * for the far corner. Without layers they are the screen.
     */
    private static void updateBackground() {
        if (IceAgeCanvas.spriteSlotCount > 0) {
            int frameX = Sprite.getSpriteValue(0, 9);
            int frameY = Sprite.getSpriteValue(0, 10);
            IceAgeCanvas.viewBounds[0] = frameX * IceAgeCanvas.spriteW;
            IceAgeCanvas.viewBounds[1] = frameY * IceAgeCanvas.spriteH;
            IceAgeCanvas.viewBounds[2] = IceAgeCanvas.viewBounds[0] + Sprite.getSpriteW(0);
            IceAgeCanvas.viewBounds[3] = IceAgeCanvas.viewBounds[1] + Sprite.getSpriteH(0);
        } else {
            IceAgeCanvas.viewBounds[0] = 0;
            IceAgeCanvas.viewBounds[1] = 0;
            IceAgeCanvas.viewBounds[2] = Platform.getScreenWidth();
            IceAgeCanvas.viewBounds[3] = Platform.getScreenHeight();
        }
    }

    /**
     * Unloads each sound that is loaded but no longer wanted; a failure is logged and the loop
     * goes on to the next slot.
     */
    public static void loadDeferredSprites() {
        for (int i = 0; i < IceAgeCanvas.spriteLoaded.length; i++) {
            if (!IceAgeCanvas.spriteLoaded[i] && Sprite.hasSound(i)) {
                try {
                    Sprite.unloadSound(i);
                } catch (Exception ex) {
                    GameController.logError(ex);
                }
            }
        }
    }

    private static void drawBackground2() {
        Sprite.paintLayer(Platform.graphics, 0, 0, -1);
    }

    public static boolean isAtBaseLevel() {
        // With isDualLevel 1 the current level decides, otherwise the stored base level; with
        // isDualLevel 0, baseLevel 0 and curLevel 3 the result is true.
        if (IceAgeCanvas.isDualLevel == 1) {
            if (IceAgeCanvas.curLevel == 0) {
                return true;
            }
        } else if (IceAgeCanvas.baseLevel == 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads the map's object records from one pack entry. Each record is a count byte N followed
     * by N little-endian 16-bit values, and the first value is the record type. Example: bytes 3,
     * 201, 0, 10, 0, 20, 0 give {201, 10, 20}, which becomes a map point.
     */
    public static void loadMapObjects(int res) {
        Platform.openResource("/5");
        byte[] rs = Platform.readResource(res);
        Platform.closeResource();
        if (rs != null && rs.length > 0) {
            int pos = 0;
            while (pos < rs.length) {
                short[] values = new short[rs[pos++]];
                for (int i = 0; i < values.length; i++) {
                    // The high byte keeps its sign, so values range over signed shorts.
                    values[i] = (short)((rs[pos++] & 255) + (rs[pos++] << 8));
                }
                // Record types not listed here are read and skipped.
                switch (values[0]) {
                case 1:
                case 2:
                case 4:
                case 9:
                    ActorFactory.createFromTemplate(values[0], values);
                    break;
                case 6:
                    VillageObject.createFromData(values[0], values[6], values);
                    break;
                case 10:
                    ActorFactory.createFromTemplate(values[0], values);
                    break;
                case 200:
                    // A header record needs at least 10 values, since loadMapHeader reads
                    // values[2] to values[9].
                    loadMapHeader(values);
                    break;
                case 201:
                    MapController.addPoint(values);
                    break;
                case 203:
                    // 25000 marks the initial view position instead of an actor
                    if (values[4] != 25000) {
                        ActorFactory.createFromTemplate(values[0], values);
                    } else {
                        IceAgeCanvas.viewWidth = values[2];
                        IceAgeCanvas.viewHeight = values[3];
                    }
                    break;
                }
            }
        }
    }

    /**
     * Same as worldToViewX on the vertical axis, using offsetY.
     */
    public static int worldToViewY(int y) {
        if (IceAgeCanvas.spriteSlotCount > 0) {
            return y - IceAgeCanvas.offsetY;
        }
        return y;
    }

    /**
     * Scroll x of tile layer index as the layer reports it; updateLayerScroll compares layer 0's
     * value before and after moving it.
     */
    public static int getLayerScrollX(int index) {
        return Sprite.getSpriteX(index);
    }

    /**
     * Rebuilds drawList from the actors in cells 0 to 7. After a camera move or a full refresh
     * every actor is tested and the list is rebuilt from empty; otherwise only actors flagged 4
     * are tested again and added or removed one by one. Flag 1 marks an actor that was visible at
     * its last test, and flag 2 is set when it was visible before this test.
     */
    private static void updateVisibleActors() {
        boolean dirty = IceAgeCanvas.offsetChanged || IceAgeCanvas.fullRefresh;
        IceAgeCanvas.fullRefresh = false;
        // set again for each actor; an actor with no bounds counts as not visible
        boolean visible = false;
        if (dirty) {
            clearPendingActors();
            for (int layer = 0; layer < 8; layer++) {
                VillageObject actor = VillageObject.cellHeads[layer];
                do {
                    if (actor == null) {
                        break;
                    }
                    actor.clearFlag(4);
                    if (actor.hasFlag(1)) {
                        actor.setFlag(2);
                    }
                    visible = false;
                    if (actor.getBoundsInto(IceAgeCanvas.scratchBounds)) {
                        // Kinds 1 and 2 are always tested with true as the second argument; other
                        // kinds pass isSpecialBuilding.
                        if (actor.kind != 2 && actor.kind != 1) {
                            visible = GameController.isRectVisible(IceAgeCanvas.scratchBounds, actor.isSpecialBuilding());
                        } else {
                            visible = GameController.isRectVisible(IceAgeCanvas.scratchBounds, true);
                        }
                    }
                    if (visible) {
                        addToUpdateQueue(actor);
                        actor.setFlag(1);
                    } else {
                        actor.clearFlag(1);
                        // Only the full pass clears flag 2 on an actor found hidden; the partial
                        // pass below leaves it.
                        actor.clearFlag(2);
                    }
                    actor = actor.nextInCell;
                } while (true);
            }
        } else {
            for (int layer = 0; layer < 8; layer++) {
                VillageObject actor = VillageObject.cellHeads[layer];
                do {
                    if (actor == null) {
                        break;
                    }
                    if (!actor.hasFlag(4)) {
                        actor = actor.nextInCell;
                        continue;
                    }
                    actor.clearFlag(4);
                    boolean wasVisible;
                    if (wasVisible = actor.hasFlag(1)) {
                        actor.setFlag(2);
                    }
                    visible = false;
                    if (actor.getBoundsInto(IceAgeCanvas.scratchBounds)) {
                        if (actor.kind != 2 && actor.kind != 1) {
                            visible = GameController.isRectVisible(IceAgeCanvas.scratchBounds, actor.isSpecialBuilding());
                        } else {
                            visible = GameController.isRectVisible(IceAgeCanvas.scratchBounds, true);
                        }
                    }
                    if (visible) {
                        // Any visible actor that is tested again marks the list for sorting, since
                        // its yOrder may have changed.
                        IceAgeCanvas.drawListDirty = true;
                        if (!wasVisible) {
                            addToUpdateQueue(actor);
                        }
                        actor.setFlag(1);
                    } else {
                        if (wasVisible) {
                            removeFromUpdateQueue(actor);
                        }
                        actor.clearFlag(1);
                    }
                    actor = actor.nextInCell;
                } while (true);
            }
        }
        // Sorts only if something above or in addToUpdateQueue marked the list dirty.
        sortPendingActors();
    }

    public static void allocDrawList() {
        IceAgeCanvas.drawList = new VillageObject[80];
        IceAgeCanvas.drawCount = 0;
        IceAgeCanvas.drawListDirty = false;
    }

    /**
     * Decodes one text entry per call into textTable at the same index as its resource id; the
     * pack must already be open, and it closes when the step's end index is reached.
     */
    public static void loadTextBatch() {
        if (IceAgeCanvas.loadIndex < IceAgeCanvas.loadSteps[IceAgeCanvas.loadStep]) {
            byte[] buf = Platform.readResource(IceAgeCanvas.loadIndex);
            IceAgeCanvas.textTable[IceAgeCanvas.loadIndex] = Platform.decodeString(buf, 0, buf.length);
            IceAgeCanvas.loadIndex++;
        }
        if (IceAgeCanvas.loadIndex == IceAgeCanvas.loadSteps[IceAgeCanvas.loadStep]) {
            Platform.closeResource();
        }
    }

    /**
     * True forces updateVisibleActors to retest every actor on its next run, which then clears the
     * flag.
     */
    public static void setFullRefresh(boolean fullRefresh) {
        IceAgeCanvas.fullRefresh = fullRefresh;
    }

    /**
     * Runs the entry work of the new state after currentState has been set. onStateInit then runs
     * for every state, including ones with no case here.
     */
    private static void initState(int state) {
        IceAgeCanvas.logMessage(new StringBuffer().append("village -- init state : ").append(state).toString());
        switch (state) {
            case -1:
                // Entering -1 clears the cell index and logs an error.
                IceAgeCanvas.cellIndex = -1;
                IceAgeCanvas.logMessage(new StringBuffer().append("error state in Kingdom_StateInit() ").append(state).toString());
                break;
            case 0:
                GameScreen.messageDelay = 2;
                // Makes the state 0 branch of renderFrame reload tasks and actor values once its
                // conditions hold.
                IceAgeCanvas.needsReload = true;
                if (isAtBaseLevel()) {
                    GameController3.initHomeState();
                }
                break;
            case 1:
                MissionController.cancelTurn();
                GameScreen.initRows();
                break;
            case 2:
                GameScreen.resetStats();
                MapController.startLevel();
                break;
            case 3:
                GameController2.moveCurrentActor();
                break;
            case 4:
                GameController3.refreshBoardView();
                break;
            case 5:
                MissionController.startMission();
                break;
            case 6:
                MissionController.cancelTurn();
                GameScreen.resetStats();
                GameScreen.initScene();
                MapController.initSceneCursor();
                break;
            case 7:
                MissionController.cancelTurn();
                GameScreen.resetStats();
                break;
            case 8:
                GameController3.queueMessage(76);
                GameScreen.drawSidePanel();
                break;
            case 10:
                GameController3.resetTurnState();
                break;
            case 11:
                GameController3.startNewRound();
                break;
            case 12:
                MissionController.initMission();
                break;
            case 14:
                VillageSave.startNewGame();
                break;
            case 18:
                VillageSave.resetGameState();
                break;
            default:
                break;
        }
        GameController2.onStateInit();
    }

    /**
     * True only for 0 <= col < width and 0 <= row < height in tiles.
     */
    public static boolean isInsideMap(int col, int row) {
        if (col >= 0 && col < IceAgeCanvas.mapInfo[2] && row >= 0 && row < IceAgeCanvas.mapInfo[3]) {
            return true;
        }
        return false;
    }

    /**
     * One byte per tile, indexed col + row * width as in tileToIndex, each starting at 1; it must
     * run after loadMapHeader has set the map size.
     */
    private static void initPhysicsMap() {
        int size = IceAgeCanvas.mapInfo[2] * IceAgeCanvas.mapInfo[3];
        IceAgeCanvas.physicsMap = new byte[size];
        for (int i = 0; i < size; i++) {
            IceAgeCanvas.physicsMap[i] = 1;
        }
    }

    /**
     * Screen x of the tile's corner: col steps along the first axis, row along the second, from
     * origin mapInfo[0]. With axes (32,16) and (32,-16), tile (2,0) is at x 64 and tile (0,2) is
     * also at x 64.
     */
    public static final int tileToScreenX(int col, int row) {
        return col * IceAgeCanvas.mapInfo[4] + row * IceAgeCanvas.mapInfo[6] + IceAgeCanvas.mapInfo[0];
    }

    /**
     * Draws obj again inside the clip rects it overlaps, in world coordinates. Rects of type 51 or
     * 4 count, and every rect counts when obj is kind 4. Example: bounds [0,0,50,50] with clips
     * [10,10,30,30] and [40,40,60,60] give overlaps [10,10,30,30] and [40,40,50,50], whose union
     * [10,10,50,50] is larger than the first, so it is added as a new clip rect and the object is
     * drawn once inside it.
     */
    public static void redrawInClipRects(VillageObject obj, int[] bounds) {
        if (obj != null && IceAgeCanvas.clipCount > 0) {
            if (bounds == null) {
                return;
            }
            boolean found = false;
            boolean grown = false;
            for (int i = 0; i < IceAgeCanvas.clipCount; i++) {
                int[] clip;
                if ((clip = IceAgeCanvas.clipRects[i]) != null
                        && (IceAgeCanvas.clipTypes[i] == 51 || obj.kind == 4 || IceAgeCanvas.clipTypes[i] == 4)
                        && rectsIntersect(bounds, clip)) {
                    int left = bounds[0];
                    int top = bounds[1];
                    int right = bounds[2];
                    int bottom = bounds[3];
                    if (bounds[0] < clip[0]) {
                        left = clip[0];
                    }
                    if (bounds[1] < clip[1]) {
                        top = clip[1];
                    }
                    if (bounds[2] > clip[2]) {
                        right = clip[2];
                    }
                    if (bounds[3] > clip[3]) {
                        bottom = clip[3];
                    }
                    if (found) {
                        if (IceAgeCanvas.clipUnion[0] > left) {
                            IceAgeCanvas.clipUnion[0] = left;
                            grown = true;
                        }
                        if (IceAgeCanvas.clipUnion[1] > top) {
                            IceAgeCanvas.clipUnion[1] = top;
                            grown = true;
                        }
                        if (IceAgeCanvas.clipUnion[2] < right) {
                            IceAgeCanvas.clipUnion[2] = right;
                            grown = true;
                        }
                        if (IceAgeCanvas.clipUnion[3] < bottom) {
                            IceAgeCanvas.clipUnion[3] = bottom;
                            grown = true;
                        }
                    } else {
                        found = true;
                        IceAgeCanvas.clipUnion[0] = left;
                        IceAgeCanvas.clipUnion[1] = top;
                        IceAgeCanvas.clipUnion[2] = right;
                        IceAgeCanvas.clipUnion[3] = bottom;
                    }
                }
            }
            if (found) {
                if (grown) {
                    addClipRect(obj.kind, IceAgeCanvas.clipUnion);
                }
                // clipUnion is in world coordinates, so the view offset is subtracted to place the
                // clip on screen; the full-screen clip is set back after drawing.
                Platform.setClip(IceAgeCanvas.clipUnion[0] - IceAgeCanvas.offsetX, IceAgeCanvas.clipUnion[1] - IceAgeCanvas.offsetY,
                        IceAgeCanvas.clipUnion[2] - IceAgeCanvas.clipUnion[0], IceAgeCanvas.clipUnion[3] - IceAgeCanvas.clipUnion[1]);
                obj.draw(false);
                Platform.setClip(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
            }
        }
    }

    /**
     * Same value as tileToScreenY.
     */
    public static final int tileBaseY(int col, int row) {
        return tileToScreenY(col, row);
    }

    /**
     * Moves the next timed event earlier so it fires no later than now plus delay, and never later
     * than it was. Example: interval 5000 and last event 100000 (next after 130000), now 110000
     * and delay 10000 give deadline 120000, so lastEventTime becomes 90000 and the next event
     * falls after 120000.
     */
    public static void limitEventDelay(long delay) {
        long deadline = VillageSave.currentTimeOffset() + delay;
        if (IceAgeCanvas.lastEventTime + (25000 + IceAgeCanvas.eventInterval) > deadline) {
            IceAgeCanvas.lastEventTime = deadline - (25000 + IceAgeCanvas.eventInterval);
        }
    }

    private static void updateLayerScroll() {
        // The layers are scrolled to the camera; worldToViewX/Y and the objects read it as the view offset.
        IceAgeCanvas.offsetX = IceAgeCanvas.cameraX;
        IceAgeCanvas.offsetY = IceAgeCanvas.cameraY;
        // Layer 0's position before and after moving tells whether the camera really moved, since
        // a layer may clamp its scroll.
        int oldX = Sprite.getSpriteX(0);
        int oldY = Sprite.getSpriteY(0);
        for (int i = 0; i < IceAgeCanvas.spriteSlotCount; i++) {
            Sprite.setLayerPosition(i, IceAgeCanvas.offsetX, IceAgeCanvas.offsetY);
        }
        int newX = Sprite.getSpriteX(0);
        int newY = Sprite.getSpriteY(0);
        IceAgeCanvas.offsetChanged = oldX != newX || oldY != newY;
        boolean invalidated = false;
        // A redraw request, or 6 or more dirty rects, invalidates every layer, and the dirty rects
        // are then skipped because the full redraw covers them.
        if (IceAgeCanvas.redrawRequested || GameScreen.rectCount >= 6) {
            invalidated = true;
            IceAgeCanvas.redrawRequested = false;
            for (int i = 0; i < IceAgeCanvas.spriteSlotCount; i++) {
                Sprite.invalidateLayer(i);
            }
        }
        for (int i = 0; i < IceAgeCanvas.spriteSlotCount; i++) {
            Sprite.updateLayer(i);
        }
        // Dirty rects are dropped every frame once layers are ready, whether or not they were
        // drawn.
        if (IceAgeCanvas.spritesReady) {
            if (!invalidated) {
                GameScreen.mergeAndDrawRects();
            }
            GameScreen.clearRects();
        }
    }

    /**
     * Layers first, then the physics map sized from mapInfo, then the group flags; loadMapHeader
     * must have run before this.
     */
    public static void initMap() {
        initLayers(true);
        initPhysicsMap();
        MapController.initGroupFlags();
    }

    /**
     * Runs the exit work of the old state before currentState changes, so pendingState still holds
     * the next state.
     */
    private static void exitState(int state) {
        IceAgeCanvas.logMessage(new StringBuffer().append("village -- exit state : ").append(state).toString());
        switch (state) {
            case -1:
                IceAgeCanvas.logMessage(new StringBuffer().append("error state in Kingdom_StateExit() ").append(state).toString());
                return;
            case 0:
                switchMenuPanel();
                return;
            case 1:
                IceAgeCanvas.cellIndex = -1;
                return;
            case 2:
                MapController.resetTurnStateAll();
                return;
            case 3:
                // Leaving state 3 for state 12 keeps the actor display; any other target closes
                // it.
                if (IceAgeCanvas.pendingState != 12) {
                    GameController2.exitActorDisplay();
                    return;
                }
                break;
            case 4:
                GameController3.exitStageScreen();
                return;
            case 5:
                MissionController.resetMissionStateAndSelect();
                return;
            case 6:
                GameScreen.hideMenuDialog();
                return;
            case 8:
                GameScreen.exitObject();
                return;
            case 10:
                return;
            case 11:
                GameController3.resetRoundCounters();
                return;
            case 12:
                // Leaving state 12 clears the current mission.
                MissionController.setCurrentMission(-1);
                break;
            case 13:
                KungfuFishGame.resetTurnState();
                // Pairs with changeState(13), which leaves the village scene when the minigame is
                // requested.
                GameController2.enterGameScene();
                return;
            case 14:
                VillageSave.cleanupScene();
                return;
            case 16:
                VillageSave.exitInitSequence();
                return;
            case 17:
                return;
            case 18:
                VillageSave.restoreAfterLoad();
                return;
            default:
                break;
        }
    }

    /**
     * Steps the element animations of layouts 0, 1, 2 and 4 once per drawn frame, as
     * LoadManager.update does for layout 4 on the loading screen; layout 3 is left alone. (Not
     * Sprite's tile layers: Sprite keeps a single one.)
     */
    private static void releaseLayers() {
        if (IceAgeCanvas.drawList == null) {
            return;
        }
        LoadManager.initLayer(0);
        LoadManager.initLayer(1);
        LoadManager.initLayer(2);
        LoadManager.initLayer(4);
    }

    /**
     * Empties the five layer slots, giving each a fresh four-byte info array; the arrays
     * themselves are kept.
     */
    public static void resetSpriteSlots() {
        for (int i = 0; i < 5; i++) {
            IceAgeCanvas.spriteDataA[i] = null;
            IceAgeCanvas.spriteInfo[i] = new byte[4];
            IceAgeCanvas.spriteExtra[i] = null;
            IceAgeCanvas.spriteObjects[i] = null;
        }
    }

    /**
     * Scroll y of tile layer index as the layer reports it.
     */
    public static int getLayerScrollY(int index) {
        return Sprite.getSpriteY(index);
    }

    /**
     * Sets spritesReady in every case, but builds layers only when spriteSlotCount > 0. The tile
     * size comes from the first module of slot 0's drawable, or its border when it has no modules.
     * A slot is set up only when it has both data and info, and the map pixel size is taken from
     * layer 0.
     */
    public static void initLayers(boolean visible) {
        IceAgeCanvas.spritesReady = visible;
        if (IceAgeCanvas.spriteSlotCount > 0) {
            if (IceAgeCanvas.spriteObjects[0].getModuleCount() > 0) {
                IceAgeCanvas.spriteW = IceAgeCanvas.spriteObjects[0].getModuleWidth(0);
                IceAgeCanvas.spriteH = IceAgeCanvas.spriteObjects[0].getModuleHeight(0);
            } else {
                IceAgeCanvas.spriteW = IceAgeCanvas.spriteObjects[0].borderRight(0);
                IceAgeCanvas.spriteH = IceAgeCanvas.spriteObjects[0].borderBottom(0);
            }
            Sprite.initViewport(Platform.getScreenWidth(), Platform.getScreenHeight(), IceAgeCanvas.spriteW, IceAgeCanvas.spriteH);
            for (int i = 0; i < IceAgeCanvas.spriteSlotCount; i++) {
                if (null != IceAgeCanvas.spriteDataA[i] && null != IceAgeCanvas.spriteInfo && IceAgeCanvas.spriteInfo[i] != null) {
                    Sprite.setupLayer(i, IceAgeCanvas.spriteInfo[i], IceAgeCanvas.spriteDataA[i], IceAgeCanvas.spriteObjects[i]);
                    if (IceAgeCanvas.spriteExtra[i] != null) {
                        Sprite.setLayerData(i, IceAgeCanvas.spriteExtra[i]);
                    }
                }
            }
            MapController.updateLimits();
            IceAgeCanvas.mapPixelWidth = Sprite.getLayerWidth(0) - 0;
            IceAgeCanvas.mapPixelHeight = Sprite.getLayerHeight(0);
            IceAgeCanvas.scrollOffsetX = 0;
            IceAgeCanvas.scrollOffsetY = 0;
        }
    }

    /**
     * The level that isAtBaseLevel checks decides the phase: curLevel when isDualLevel is 1,
     * otherwise baseLevel.
     */
    public static int getCurrentPhase() {
        if (IceAgeCanvas.isDualLevel == 1) {
            return IceAgeCanvas.getLevelPhase(IceAgeCanvas.curLevel);
        }
        return IceAgeCanvas.getLevelPhase(IceAgeCanvas.baseLevel);
    }

    /**
     * Bounds check against the physics map; tileToIndex's -1 for an off-map tile fails here.
     */
    public static boolean isValidIndex(int index) {
        if (index >= 0 && index < IceAgeCanvas.physicsMap.length) {
            return true;
        }
        return false;
    }

    /**
     * Appends to updateList, growing it by 100 when full. There is no duplicate check, so an
     * object added twice is stepped twice per frame.
     */
    public static void addToDrawList(VillageObject obj) {
        if (IceAgeCanvas.updateList == null || IceAgeCanvas.updateCount >= IceAgeCanvas.updateList.length) {
            growUpdateQueue(100);
        }
        IceAgeCanvas.updateList[IceAgeCanvas.updateCount++] = obj;
    }

    private static void addToUpdateQueue(VillageObject obj) {
        // Objects whose template containsKeyC lists are left out of the draw list. Away from base
        // level, template 135 is always kept.
        if (IceAgeCanvas.baseLevel == 0 && ShopMenu.containsKeyC(obj.templateId)) {
            return;
        }
        if (IceAgeCanvas.baseLevel != 0 && obj.templateId != 135 && ShopMenu.containsKeyC(obj.templateId)) {
            return;
        }
        // The list grows by 80 when full, and dirty makes the next sortPendingActors reorder by
        // yOrder.
        if (IceAgeCanvas.drawList == null || IceAgeCanvas.drawCount >= IceAgeCanvas.drawList.length) {
            growDrawList(80);
        }
        IceAgeCanvas.drawList[IceAgeCanvas.drawCount++] = obj;
        IceAgeCanvas.drawListDirty = true;
    }

    public static void allocUpdateQueue() {
        IceAgeCanvas.updateList = new VillageObject[100];
        IceAgeCanvas.updateCount = 0;
    }

    /**
     * Sets value 11 by phase: 1 for phase 4, -1 above 4 and for phases 1 and 2, unchanged for 0
     * and 3. Placement opens when at least one day has passed since savedTimes[2].
     */
    private static void updateDailyState() {
        if (getCurrentPhase() >= 4) {
            if (getCurrentPhase() == 4) {
                IceAgeCanvas.setValue(11, 1);
            } else {
                IceAgeCanvas.setValue(11, -1);
            }
        } else if (getCurrentPhase() >= 1 && getCurrentPhase() <= 2) {
            IceAgeCanvas.setValue(11, -1);
        }
        // one day in milliseconds
        if (VillageSave.currentTimeOffset() - IceAgeCanvas.savedTimes[2] >= 86400000L) {
            GameScreen.openPlacement(true);
        } else {
            GameScreen.openPlacement(false);
        }
        IceAgeCanvas.dailyData = null;
    }

    /**
     * Queues a state for the next renderFrame. Only the first request wins until it is applied:
     * changeState(14) then changeState(0) in one frame logs and ignores the second, and state 14
     * is entered. -1 cancels the queued state.
     */
    public static void changeState(int state) {
        if (state == -1) {
            IceAgeCanvas.pendingState = -1;
        } else if (IceAgeCanvas.pendingState == -1) {
            IceAgeCanvas.pendingState = state;
            // Requests for states 13, 12 and 9 do their setup at request time, before the exit of
            // the current state.
            if (IceAgeCanvas.pendingState == 13) {
                GameController2.exitGameScene();
            }
            if (IceAgeCanvas.pendingState == 12) {
                GameController2.prepareMission();
                GameController2.resetMissionList();
            }
            if (IceAgeCanvas.pendingState == 9) {
                IceAgeCanvas.eventShown = false;
            }
        } else {
            IceAgeCanvas.logMessage(" can not change state to next ");
        }
        // Runs even when the request is refused.
        MissionController.clearPendingItem();
    }

    /**
     * Releases every layer drawable and leaves five empty slots.
     */
    private static void releaseSprites() {
        if (IceAgeCanvas.spriteObjects != null) {
            for (int i = 0; i < IceAgeCanvas.spriteObjects.length; i++) {
                if (IceAgeCanvas.spriteObjects[i] != null) {
                    IceAgeCanvas.spriteObjects[i].release();
                }
            }
        }
        IceAgeCanvas.spriteObjects = new Drawable[5];
    }

    /**
     * Screen y of the tile's corner; with axes (32,16) and (32,-16), tile (2,0) is at y 32 and
     * tile (0,2) at y -32.
     */
    public static final int tileToScreenY(int col, int row) {
        return col * IceAgeCanvas.mapInfo[5] + row * IceAgeCanvas.mapInfo[7] + IceAgeCanvas.mapInfo[1];
    }

    public static int tileToIndex(int col, int row) {
        // Row-major index: on a map 10 tiles wide, tile (3,2) is 3 + 2*10 = 23; any tile off the
        // map gives -1.
        if (col >= 0 && col < IceAgeCanvas.mapInfo[2] && row >= 0 && row < IceAgeCanvas.mapInfo[3]) {
            return col + row * IceAgeCanvas.mapInfo[2];
        }
        return -1;
    }

    /**
     * True when any bit of mask is set on the tile. A tile off the map reports true for every
     * mask.
     */
    public static boolean hasPhysicsFlag(int col, int row, int mask) {
        int idx = tileToIndex(col, row);
        if (isValidIndex(idx)) {
            if ((IceAgeCanvas.physicsMap[idx] & mask) != 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Clears the selected tile and slot, then runs one event update chosen in the order setup
     * done, paused, otherwise.
     */
    public static void resetSelection() {
        IceAgeCanvas.selectedCol = -1;
        IceAgeCanvas.selectedRow = -1;
        IceAgeCanvas.selectedSlot = -1;
        if (IceAgeCanvas.pauseRequested) {
            if (IceAgeCanvas.setupDone) {
                GameController3.updateSetupEvents();
                return;
            }
            if (GameController3.isPaused()) {
                GameController3.updatePausedEvents();
                return;
            }
            GameController3.updateEvents();
        }
    }

    public static void resetToVillage() {
        // Loading ends before the state request, so state 0 is queued for the next renderFrame.
        IceAgeCanvas.setLoading(false);
        changeState(0);
    }

    /**
     * values[0] is the record type (200) and values[1] is not read. The origin comes from
     * values[2..3], the map size in tiles from values[4..5], and the two axis vectors from
     * values[6..9]. Example axes (32,16) and (32,-16) give mapInfo[8] = 64 and mapInfo[9] = -32.
     */
    private static void loadMapHeader(short[] values) {
        IceAgeCanvas.mapInfo = new short[10];
        IceAgeCanvas.mapInfo[0] = values[2];
        IceAgeCanvas.mapInfo[1] = values[3];
        IceAgeCanvas.mapInfo[2] = values[4];
        IceAgeCanvas.mapInfo[3] = values[5];
        IceAgeCanvas.mapInfo[4] = values[6];
        IceAgeCanvas.mapInfo[5] = values[7];
        IceAgeCanvas.mapInfo[6] = values[8];
        IceAgeCanvas.mapInfo[7] = values[9];
        IceAgeCanvas.mapInfo[8] = (short) (IceAgeCanvas.mapInfo[4] + IceAgeCanvas.mapInfo[6]);
        IceAgeCanvas.mapInfo[9] = (short) (-IceAgeCanvas.mapInfo[5] + IceAgeCanvas.mapInfo[7]);
    }

    /**
     * With the example axes, screen (64,32) gives (256/32 + 128/-16) >> 3 = 0 and screen (64,-32)
     * gives (8 + 8) >> 3 = 2, matching tiles (2,0) and (0,2).
     */
    public static final int worldToTileY(int screenX, int screenY) {
        int mx = screenX - IceAgeCanvas.mapInfo[0];
        int my = screenY - IceAgeCanvas.mapInfo[1];
        return ((mx << 2) / IceAgeCanvas.mapInfo[6] + (my << 2) / IceAgeCanvas.mapInfo[7]) >> 3;
    }

    /**
     * Moves the non-null entries to the front in their order and sets drawCount to their number;
     * slots past the new count keep stale references but lie outside drawCount.
     */
    private static void compactPendingActors() {
        int count = 0;
        for (int i = 0; i < IceAgeCanvas.drawCount; i++) {
            if (IceAgeCanvas.drawList[i] != null) {
                IceAgeCanvas.drawList[count] = IceAgeCanvas.drawList[i];
                count++;
            }
        }
        IceAgeCanvas.drawCount = count;
    }

    /**
     * Overlays are drawn only at base level, and never for actors flagged 16 or for special
     * buildings.
     */
    private static void dispatchLayerEvents(int layer) {
        for (int i = 0; i < IceAgeCanvas.drawCount; i++) {
            if (IceAgeCanvas.drawList[i] != null && IceAgeCanvas.drawList[i].cellIndex == layer
                    && !IceAgeCanvas.drawList[i].hasFlag(16) && !IceAgeCanvas.drawList[i].isSpecialBuilding() && isAtBaseLevel()) {
                IceAgeCanvas.drawList[i].drawOverlay();
            }
        }
    }

    public static int getMapHeight() {
        return IceAgeCanvas.mapInfo[3];
    }

    private static void updateHud() {
        GameScreen.syncStats();
    }

    public static void loadFlaggedSprites() {
        Platform.openResource("/0");
        // Each of the 92 load parameters is 1.
        int[] spriteParams = new int[92];
        GameScreen.fillArray(spriteParams, 1);
        // Loads each sound that is wanted but not yet loaded; a failed load is logged and the loop
        // goes on.
        for (int i = 0; i < IceAgeCanvas.spriteLoaded.length; i++) {
            if (IceAgeCanvas.spriteLoaded[i] && !Sprite.hasSound(i)) {
                try {
                    Sprite.loadSprite("/2", i, spriteParams[i]);
                } catch (Exception ex) {
                    GameController.logError(ex);
                }
            }
        }
        GameController2.initKeyBindings();
    }

    /**
     * In the paused stage 0 intro the camera is held while stormTimer is above 800, counting down
     * by frameDelta and stopping at 800. A second countdown runs whenever no transition is on, so
     * one frame can take two steps: 830 with delta 50 goes to 800, then 750.
     */
    private static void updateCamera() {
        boolean scrollCamera = true;
        boolean introStage = GameController3.isPaused() && GameController3.isStage(0);
        if (introStage && IceAgeCanvas.stormTimer > 800) {
            scrollCamera = false;
            IceAgeCanvas.stormTimer -= Platform.frameDelta;
            if (IceAgeCanvas.stormTimer < 800) {
                IceAgeCanvas.stormTimer = 800;
            }
        }
        if (scrollCamera) {
            GameController.updateScroll();
        }
        // The camera is clamped every frame, even while scrolling is held.
        GameController.clampCamera();
        if (Platform.isSuspendedPlatform()) {
            GameController.setScrollInertia(false);
        }
        if (introStage && !GameController.isTransitioning()) {
            IceAgeCanvas.stormTimer -= Platform.frameDelta;
            // onStormTimerEnd is called on each intro frame on which the timer is at or below
            // zero.
            if (IceAgeCanvas.stormTimer <= 0) {
                GameController3.onStormTimerEnd();
            }
        }
    }

    public static void setFlags(int[] indices, boolean value) {
        // Writes the same value to each listed flag index, in list order.
        for (int i = 0; i < indices.length; i++) {
            IceAgeCanvas.setFlag(indices[i], value);
        }
    }

    /**
     * Village type 0 is the player's own village; every other type (friend, event villages)
     * belongs to a neighbour.
     */
    public static boolean isVisitingNeighbor() {
        return getCurrentPhase() != 0;
    }

    /**
     * Reads back the objects record of the player's own village; the actor pass (initActors) then
     * rebuilds the village from it instead of the map file. Its map record fills the worker counts
     * and the production slots that the load has made anew. A visited village has no such records.
     */
    public static void loadVillage() {
        // Cleared first so a visited village never keeps the previous village's record.
        IceAgeCanvas.villageData = null;
        if (!isVisitingNeighbor()) {
            IceAgeCanvas.villageData = Platform.loadRecord("iceagevillagef6", "Pursuit");
            VillageSave.loadMapRecord();
        }
        // isVillageLoad makes updateWorldActors restore the saved objects instead of opening
        // groups from the map.
        IceAgeCanvas.isVillageLoad = VillageSave.isValidRecord(IceAgeCanvas.villageData);
        if (!IceAgeCanvas.isVillageLoad) {
            IceAgeCanvas.villageData = null;
        }
    }

    /**
     * Load step 16 of the village: fresh draw and update lists, no dirty rects, no map points and
     * no start view before the map objects are read; the village is busy until it is set up.
     */
    public static void prepareActors() {
        resetGame();
        // While set, the collection upgrade in updateGameplay's state 0 branch does not run.
        IceAgeCanvas.lockedFlag = true;
    }

    /**
     * Load step 0 of the village: tile layers from the loaded tile maps, the physics map and the
     * cursor.
     */
    public static void initVillageMap() {
        initMap();
    }

    /**
     * Load step 1 of the village: places the loaded actors on the map (or restores them from the
     * save), then sets the level up around them.
     */
    public static void initActors() {
        updateWorldActors();
        setupLevel();
    }

    /**
     * Load step 12: frees the sound slots no longer wanted, then loads the flagged ones.
     */
    public static void loadSounds() {
        loadDeferredSprites();
        loadFlaggedSprites();
    }

    /**
     * State 9 reload: the old actor lists are dropped before placeActors makes new ones.
     */
    public static void resetActors() {
        clearUpdateQueue();
        clearDrawList();
    }

    /**
     * Marks the village busy (true) while it is being set up again.
     */
    public static void setActorsReady(boolean busy) {
        // True holds back the collection upgrade in updateGameplay; false lets it run.
        IceAgeCanvas.lockedFlag = busy;
    }

    /**
     * State 9 reload: new, empty draw and update lists for the actors placed anew.
     */
    public static void placeActors() {
        // Lists start at 80 draw slots and 100 update slots.
        allocDrawList();
        allocUpdateQueue();
    }

    /**
     * Load step 6: one image of the open pack per call, entry n of the pack at progress n, into
     * IceAgeCanvas.images; the pack closes after the step's last entry.
     */
    public static void loadNextImage() {
        int total = IceAgeCanvas.loadStepTotals[IceAgeCanvas.loadStepIndex];
        // A shorter images array is replaced, which drops every image already in it.
        if (IceAgeCanvas.images == null || IceAgeCanvas.images.length < total) {
            IceAgeCanvas.images = new javax.microedition.lcdui.Image[total];
        }
        if (IceAgeCanvas.loadStepProgress < total) {
            byte[] buf = Platform.readResource(IceAgeCanvas.loadStepProgress);
            // An empty read leaves the slot null, and progress still moves on.
            if (buf != null) {
                IceAgeCanvas.images[IceAgeCanvas.loadStepProgress] = javax.microedition.lcdui.Image.createImage(buf, 0, buf.length);
            }
            IceAgeCanvas.loadStepProgress++;
        }
        if (IceAgeCanvas.loadStepProgress == total) {
            Platform.closeResource();
        }
    }

// A village (world) position on the screen: the camera's top-left (IceAgeCanvas.cameraX / cameraY, set by
// GameController.setViewPosition) is screen 0.
	public static int toScreenX(int x) {
		return x - IceAgeCanvas.cameraX;
	}
	public static int toScreenY(int y) {
		// Like toScreenX; unlike worldToViewY, it subtracts the camera whether or not tile layers
		// are loaded.
		return y - IceAgeCanvas.cameraY;
	}

    /**
     * Back to the player's own village, from the neighbours' map or a visited village: the village
     * type goes back to 0 (setupLevel takes curLevel as the level) and the own village is loaded.
     */
    public static void goBack() {
        // curLevel is cleared before the state change so isAtBaseLevel, with isDualLevel 1, and
        // the later setupLevel both see level 0.
        IceAgeCanvas.curLevel = 0;
        IceAgeCanvas.setState(7, true, true);
    }
}
