public final class GameLoader extends GameState {

    /** Activate the popup at its default slot. */
    public static void swapActiveUnit() {
        isPopupActive = true;
        isPopupTransition = true;
        activeSlot = defaultPopupSlot;
        // The popup starts at a vertical offset of -550 and slides into place from there.
        slideOffsetY = -550;
        slideStartX = 0;
        // This popup slides from the left, unlike the map-matched popup.
        menuLeftSlide = true;
    }

    /** Activate the popup whose entry matches the active map. */
    private static void selectMatchingMenu() {
        int target = Hud.activeMap;
        if (mapLayerN == null) {
            return;
        }
        // Only the first 6 rows are scanned, so mapLayerN needs at least 6. The first match wins,
        // and without a match the popup state is left untouched.
        for (int i = 0; i < 6; i++) {
            if (mapLayerN[i][0] == target) {
                isPopupActive = true;
                isPopupTransition = true;
                activeSlot = i;
                slideOffsetY = -550;
                slideStartX = 0;
                menuLeftSlide = false;
                // The event fires only when a matching entry opened the popup.
                tryDispatchEvent(56, 1);
                return;
            }
        }
    }

    // ── Animal / Entity storage ──

    public static void addEntry(Unit s) {
        // When the list is full, it grows by 100 and drops null holes while keeping order. For
        // example, 100 slots with 3 nulls become a 200-slot list with actorCount 97 before the new
        // entry is added.
        if (actorList == null || actorCount >= actorList.length) {
            if (actorList == null) {
                initEntries();
            } else {
                Unit[] old = actorList;
                actorList = new Unit[old.length + 100];
                actorCount = 0;
                for (int i = 0; i < old.length; i++) {
                    if (old[i] != null) {
                        actorList[actorCount++] = old[i];
                    }
                }
            }
        }
        actorList[actorCount++] = s;
    }

    private static void initEntries() {
        actorList = new Unit[100];
        actorCount = 0;
    }

    // ── Popup panel ──

    public static void runFrame() {
        if (!menuOpen) {
            return;
        }
        boolean isEnemy = focusedWidget.isEnemy();
        boolean isBusy = focusedWidget.isReady();
        int unitIdx = 0;
        if (focusedWidget.isPlayer()) {
            unitIdx = handleEvent(focusedWidget.slotIndex);
        } else if (focusedWidget.isEnemy()) {
            unitIdx = getTileGroup(focusedWidget.slotIndex);
        } else if (focusedWidget.isIdle()) {
            unitIdx = getTileIndex(focusedWidget.slotIndex);
        }

        if (menuRich) {
            boolean isPlayer = focusedWidget.isPlayer();
            boolean hasBonus = isPlayer && Hud.getSlotCount(focusedWidget.slotIndex) > 1;
            // Row ranges follow the setupScreen flags. Rows 24-29 are for players only, 13-18 need
            // menuLocked, 19-21 need menuMaxed, 22-23 need the type or day restriction, 30-32 need
            // isReady, and 33-38 are never drawn here.
            for (int i = 0; i < 39; i++) {
                if (!isPlayer && i >= 24 && i <= 29) {
                    continue;
                }
                if (!menuLocked && i >= 13 && i <= 18) {
                    continue;
                }
                if (!menuMaxed && i >= 19 && i <= 21) {
                    continue;
                }
                if (!menuTypeRestricted && !menuDayLocked && i >= 22 && i <= 23) {
                    continue;
                }
                if (i >= 33 && i <= 38) {
                    continue;
                }
                if (!isBusy && i >= 30 && i <= 32) {
                    continue;
                }
                // Column 0 holds the element kind: 3 is text, 2 is a tile, 1 is a selectable
                // option and 4 is an overlay.
                short element = tileMaps[16][i][0];
                if (element == 3) {
                    String s;
                    long t;
                    int id;
                    String s2 = null;

                    switch (i) {
                        case 10:
                            s2 = MenuScreens.paintStaticUnits(focusedWidget.getTypeId());
                            break;

                        case 12: {
                            t = focusedWidget.getTimeLeft();
                            // A time left of 0 or less shows fixed text instead of a formatted
                            // time.
                            if (t <= 0L) {
                                s2 = lookupText(3217);
                            } else {
                                s2 = Hud.formatTime(t);
                            }
                            break;
                        }

                        case 14:
                            if (hasBonus) {
                                s2 = lookupText(3204);
                            } else {
                                s2 = lookupText(3203);
                            }
                            break;

                        case 18:
                            // The first positive column among 3, 16 and 4 names the unit shown.
                            // Rows 15-17 draw an icon only for the columns that are positive.
                            if (mapLayerA[unitIdx][3] > 0) {
                                id = mapLayerA[unitIdx][3];
                            } else if (mapLayerA[unitIdx][16] > 0) {
                                id = mapLayerA[unitIdx][16];
                            } else {
                                id = mapLayerA[unitIdx][4];
                            }
                            s2 = MenuScreens.paintStaticUnits(id);
                            break;

                        case 20: {
                            s2 = lookupText(3209);
                            int ti = Hud.findSlotIndex(focusedWidget.slotIndex);
                            if (ti >= 0) {
                                int typeVal = Hud.getSlotKind(ti);
                                if (typeVal == 3) {
                                    s2 = lookupText(3208);
                                } else if (typeVal == 4) {
                                    s2 = lookupText(3210);
                                }
                            }
                            break;
                        }

                        case 21: {
                            int ti = Hud.findSlotIndex(focusedWidget.slotIndex);
                            if (ti >= 0) {
                                int timerVal = Hud.getSlotKind(ti);
                                if (timerVal == 2) {
                                    s2 = Hud.formatTime(Hud.getSlotValue(ti));
                                } else {
                                    // Other slot kinds show nothing in this row
                                    continue;
                                }
                            }
                            break;
                        }

                        case 23:
                            if (menuDayLocked) {
                                s2 = lookupText(8359);
                            } else {
                                s2 = lookupText(3205);
                            }
                            break;

                        case 28:
                            s2 = null;
                            int actId1 = handleEvent(focusedWidget.getId());
                            // A negative index from handleEvent leaves the row text null.
                            if (actId1 >= 0) {
                                s2 = lookupText(mapLayerA[actId1][15]);
                            }
                            break;

                        case 31:
                            if (focusedWidget.isBusy()) {
                                s2 = lookupText(3213);
                            } else {
                                s2 = lookupText(3212);
                            }
                            break;

                        case 32:
                        case 37:
                            s2 = getLabel(focusedWidget.getId());
                            break;

                        case 36: {
                            int stateIdx = focusedWidget.values[1];
                            s2 = Integer.toString(mapLayerO[stateIdx][0]);
                            break;
                        }

                        case 38:
                            s = MenuScreens.paintStaticUnits(busy);
                            // This builds text of the form "busy / 0", using the same unit
                            // formatting on both sides.
                            s2 = new StringBuffer().append(s).append(" / ").toString();
                            s2 = new StringBuffer().append(s2).append(MenuScreens.paintStaticUnits(0)).toString();
                            break;

                        default:
                            break;
                    }
                    drawTextOutlined(GameCanvas.graphics, s2, 16, i, 0, 0);
                } else if (element == 2) {
                    boolean hidden = false;
                    // Rows 24-27 stand for slots 0-3. For example, with a slot count of 2, rows 26
                    // and 27 are drawn hidden.
                    if (i >= 24 && i <= 27) {
                        if ((i - 24) >= Hud.getSlotCount(focusedWidget.slotIndex)) {
                            hidden = true;
                        }
                    } else if (i == 9) {
                        if (isEnemy && focusedWidget.hasBonus()) {
                            // setField writes into tileMaps, so both branches must set fields 5
                            // and 7 on every frame; otherwise the last written pair would stick.
                            setField(16, i, 5, 168);
                            setField(16, i, 7, 29);
                        } else {
                            setField(16, i, 5, 11);
                            setField(16, i, 7, 10);
                        }
                    } else if (i == 15) {
                        if (mapLayerA[unitIdx][3] <= 0) {
                            continue;
                        }
                    } else if (i == 16) {
                        if (mapLayerA[unitIdx][16] <= 0) {
                            continue;
                        }
                    } else if (i == 17) {
                        if (mapLayerA[unitIdx][4] <= 0) {
                            continue;
                        }
                    } else if (i == 29) {
                        setField(16, i, 5, mapLayerA[unitIdx][12]);
                        Hud.getSlotCount(focusedWidget.slotIndex);
                        setField(16, i, 7, mapLayerA[unitIdx][13]);

                        // The focused unit's sprite sheet is shared, so its frame is switched to
                        // the unit's own frame only around this draw and restored afterwards;
                        // otherwise every later user of the sheet would draw the unit's frame.
                        loadElementRect(dirtyRect, 16, i);
                        int facingIn = Hud.layoutCells(40, 40, dirtyRect);
                        int savedFrame;
                        short imgIdx = 0;
                        savedFrame = 0;

                        if (isPlayer) {
                            imgIdx = tileMaps[16][i][5];
                            savedFrame = spriteSheets[imgIdx].getFrame();
                            spriteSheets[imgIdx].setFrame(focusedWidget.frame);
                        }

                        Hud.drawLayout(facingIn, i);

                        if (isPlayer) {
                            spriteSheets[imgIdx].setFrame(savedFrame);
                        }
                        continue;
                    } else if (i == 33) {
                        continue;
                    } else if (i == 34) {
                        Hud.renderSlot(16, 33, 34, 0, 0, (busy) * 100 / 0);
                        continue;
                    }
                    drawTile(GameCanvas.graphics, 16, i, hidden, 0, 0);
                } else if (element == 1) {
                    boolean disabled = true;
                    boolean hidden = false;
                    switch (i) {
                        case 22:
                            // When day-locked but not day-restricted, option 22 is drawn hidden
                            // and never highlighted.
                            if (menuDayLocked && !menuDayRestricted) {
                                disabled = false;
                                hidden = true;
                            }
                            break;
                    }
                    // Option 1 is not offered in demo mode.
                    if (i == 1 && demoMode) {
                        continue;
                    }
                    drawTileVariant(GameCanvas.graphics, 16, i, i == menuChoice && disabled, hidden, 0, 0);
                } else if (element == 4) {
                    drawCellOverlay(GameCanvas.graphics, 16, i, 0, 0);
                }
            }
        } else {
            for (int i = 0; i < 15; i++) {
                // In the short panel, rows 11-14 appear only for enemies and row 10 only for idle
                // units.
                if (!isEnemy && i >= 11 && i <= 14) {
                    continue;
                }
                if (!focusedWidget.isIdle() && i == 10) {
                    continue;
                }
                short element = tileMaps[17][i][0];
                if (element == 3) {
                    String s = null;
                    switch (i) {
                        case 1:
                            if (isEnemy) {
                                s = getLabel(focusedWidget.getId());
                            } else {
                                int idx = getTileIndex(focusedWidget.getId());
                                if (idx >= 0) {
                                    s = lookupText(mapLayerC[idx][13]);
                                }
                            }
                            break;

                        case 11:
                            long t = focusedWidget.getTimeLeft();
                            if (t <= 0L) {
                                s = lookupText(3217);
                            } else {
                                s = Hud.formatTime(t);
                            }
                            break;

                        case 10:
                            int count = focusedWidget.getCount();
                            s = replaceWithNumber(lookupText(3216), "{%0}", count);
                            break;

                        case 13:
                            s = MenuScreens.paintStaticUnits(focusedWidget.getTypeId());
                            break;
                    }
                    drawTextOutlined(GameCanvas.graphics, s, 17, i, 0, 0);
                } else if (element == 2) {
                    drawTile(GameCanvas.graphics, 17, i, false, 0, 0);
                } else if (element == 1) {
                    drawTileVariant(GameCanvas.graphics, 17, i, i == menuChoice, false, 0, 0);
                } else if (element == 4) {
                    drawCellOverlay(GameCanvas.graphics, 17, i, 0, 0);
                }
            }
        }
    }

    /**
     * resetLevel runs first so that flags left from a previously focused unit never carry over,
     * including on the early return for a locked view.
     */
    public static void setupScreen(Unit focus) {
        resetLevel();
        if (focus.isPlayer()) {
            if (focus.isLockedView()) {
                return;
            }
            menuRich = true;
            menuMaxed = focus.isLocked();
            // With fewer than 4 slots the menu is locked unless maxed. From 4 slots on, either the
            // type restriction applies (swap target found and day below 21) or the day lock
            // applies, and the day lock becomes restricted from day 21.
            menuLocked = !menuMaxed && Hud.getSlotCount(focus.slotIndex) < 4;
            menuTypeRestricted = swapTo(focus.getId()) >= 0 && Hud.getSlotCount(focus.slotIndex) >= 4 && Hud.getDay() < 21;
            menuDayLocked = !menuTypeRestricted && Hud.getSlotCount(focus.slotIndex) >= 4;
            menuDayRestricted = menuDayLocked && Hud.getDay() >= 21;
        } else if (focus.isReady() && !focus.isBusy()) {
            menuRich = true;
        }
        focusedWidget = focus;
        menuOpen = true;
        tryDispatchEvent(79, 1);
        Unit.pendingSelect = false;
        if (findCurrentSlot() != 9 || !isPhase(0)) {
            setPhase2(-1);
        } else {
            advancePhase();
        }
        setState(13);
        // Populate actionTable with menu commands based on unit type
        if (menuRich) {
            if (menuLocked) {
                loadQueue(new int[]{13, 3, 6}, 3, 0);
            } else if (menuTypeRestricted || menuDayLocked) {
                loadQueue(new int[]{22, 3, 6}, 3, 0);
            } else if (menuMaxed) {
                loadQueue(new int[]{19, 3, 6}, 3, 0);
            } else if (focusedWidget.isEnemy()) {
                loadQueue(new int[]{30, 3, 6}, 3, 0);
            }

            menuChoice = GameState.actionTable[actionIndex];
            return;
        }
        loadQueue(new int[]{4, 7}, 2, 0);
        menuChoice = GameState.actionTable[actionIndex];
    }

    public static void resetLevel() {
        menuOpen = false;
        focusedWidget = null;
        menuChoice = -1;
        menuTypeRestricted = false;
        menuDayRestricted = false;
        menuRich = false;
        menuLocked = false;
        menuMaxed = false;
        menuDayLocked = false;
    }

    /** Extract 0-based unit index from value. */
    public static int handleEvent(int id) {
        // Only the remainder modulo 2000 is used, so ids 2005 and 5 share a slot. A remainder past
        // the table yields -1.
        int idx = id % 2000;
        if (idx < animalIndex.length) {
            return animalIndex[idx];
        }
        return -1;
    }

    /**
     * This must run before handleEvent lookups. Slots with no row read as 0, and when two rows
     * share a remainder, the later row wins.
     */
    public static void findUnitAtTouch() {
        int maxIdx = GameState.mapLayerA.length;
        for (int i = 0; i < GameState.mapLayerA.length; i++) {
            int idx = GameState.mapLayerA[i][0] % 2000;
            if (idx >= maxIdx) {
                maxIdx = idx + 1;
            }
        }
        animalIndex = new int[maxIdx + 1];
        int[][] data = GameState.mapLayerA;
        for (int i = 0; i < GameState.mapLayerA.length; i++) {
            int idx = GameState.mapLayerA[i][0] % 2000;
            if (idx >= 0 && idx < animalIndex.length) {
                animalIndex[idx] = i;
            } else {
                logMessage(new StringBuffer().append(" Error Id in animal array: id = ").append(GameState.mapLayerA[i][0]).append(" row = ").append(i).toString());
            }
        }
    }

    /** Extract 0-based building index from value. Result mod 3000. */
    public static int getTileGroup(int id) {
        // Only the remainder modulo 3000 is used. A remainder past the table yields -1.
        int idx = id % 3000;
        if (idx < buildingIndex.length) {
            return buildingIndex[idx];
        }
        return -1;
    }

    /**
     * This builds the table read by getTileGroup, sized from the largest remainder found. The
     * later of two rows with equal remainders wins.
     */
    public static void getFacing() {
        int maxIdx = GameState.itemTable.length;
        for (int i = 0; i < GameState.itemTable.length; i++) {
            int idx = GameState.itemTable[i][0] % 3000;
            if (idx >= maxIdx) {
                maxIdx = idx + 1;
            }
        }
        buildingIndex = new int[maxIdx];
        int[][] data = GameState.itemTable;
        for (int i = 0; i < GameState.itemTable.length; i++) {
            int idx = GameState.itemTable[i][0] % 3000;
            if (idx >= 0 && idx < buildingIndex.length) {
                buildingIndex[idx] = i;
            } else {
                logMessage(new StringBuffer().append(" Error Id in building array: id = ").append(GameState.itemTable[i][0]).append(" row = ").append(i).toString());
            }
        }
    }

    /** Extract 0-based decoration index from value. Result mod 4000. */
    public static int getTileIndex(int id) {
        // Only the remainder modulo 4000 is used. A remainder past the table yields -1.
        int idx = id % 4000;
        if (idx < slotIds.length) {
            return slotIds[idx];
        }
        return -1;
    }

    /**
     * This builds the table read by getTileIndex. Unset slots read as row 0.
     */
    public static void runCurrentStep() {
        int maxIdx = mapLayerC.length;
        for (int i = 0; i < mapLayerC.length; i++) {
            int idx = mapLayerC[i][0] % 4000;
            if (idx >= maxIdx) {
                maxIdx = idx + 1;
            }
        }
        slotIds = new int[maxIdx];
        int[][] data = mapLayerC;
        for (int i = 0; i < mapLayerC.length; i++) {
            int idx = mapLayerC[i][0] % 4000;
            if (idx >= 0 && idx < slotIds.length) {
                slotIds[idx] = i;
            } else {
                logMessage(new StringBuffer().append(" Error Id in decoration array: id = ").append(mapLayerC[i][0]).append(" row = ").append(i).toString());
            }
        }
    }

    public static void releaseItems(Sprite sprite, boolean clear) {
        if (sprite == null) {
            return;
        }
        int count = sprite.getCount(0);
        for (int i = 0; i < count; i++) {
            sprite.removeAt(i);
        }
        if (clear) {
            sprite.clear();
        }
    }

    public static void checkStepExit() {
        // This clamps the view offset to 0..map size minus screen size. When the map is smaller
        // than the screen, the upper clamp runs last and leaves a negative offset.
        int maxX = 0 + mapWidth - GameCanvas.getWidth();
        int maxY = 0 + mapHeight - GameCanvas.getHeight();
        if (cursorLimit < 0) {
            cursorLimit = 0;
        }
        if (cursorLimit > maxX) {
            cursorLimit = maxX;
        }
        if (cursorY < 0) {
            cursorY = 0;
        }
        if (cursorY > maxY) {
            cursorY = maxY;
        }
    }

    public static boolean setSeenFlags(int[] rect, boolean findMode) {
        if (rect == null) {
            return false;
        }

        // Calculate query boundary
        int left, top, right, bottom;
        // With counter at 0 the query area is the screen at the map origin. Otherwise findMode
        // selects the bounds stored in levelScores instead of the current view.
        if (counter > 0) {
            if (findMode) {
                left = levelScores[0];
                top = levelScores[1];
                right = levelScores[2];
                bottom = levelScores[3];
            } else {
                left = cursorLimit;
                top = cursorY;
                right = cursorLimit + GameCanvas.getWidth();
                bottom = cursorY + GameCanvas.getHeight();
            }
        } else {
            left = 0;
            top = 0;
            right = GameCanvas.getWidth();
            bottom = GameCanvas.getHeight();
        }

        // AABB collision
        if (rect[0] <= right && rect[1] <= bottom
                && rect[2] >= left && rect[3] >= top) {
            return true;
        } else {
            return false;
        }
    }

    private static void scrollTo(int duration, int targetX, int targetY) {
        // A non-positive duration jumps at once and cancels any scroll in progress.
        if (duration <= 0) {
            setScroll(targetX, targetY);
            scrollActive = false;
            return;
        }
        // Asking for the current position does not restart or cancel a scroll already running.
        if (targetX == cursorLimit && targetY == cursorY) {
            return;
        }
        scrollDuration = duration;
        scrollElapsed = 0;
        scrollStartX = cursorLimit;
        scrollStartY = cursorY;
        scrollTargetX = targetX;
        scrollTargetY = targetY;
        scrollActive = true;
    }

    public static void updateScrollBounds(int targetX, int targetY) {
        scrollTo(1200, targetX, targetY);
    }

    public static void writeTileLayer(int duration, int mapX, int mapY) {
        // This centres the target on screen. For example, on a 240x320 screen the map point
        // (500,400) scrolls to offset (380,240).
        int hw = GameCanvas.getWidth() >> 1;
        int hh = GameCanvas.getHeight() >> 1;
        scrollTo(duration, mapX - hw, mapY - hh);
    }

    public static void centerAt(int mapX, int mapY) {
        int hw = GameCanvas.getWidth() >> 1;
        int hh = GameCanvas.getHeight() >> 1;
        setScrollAdjusted(mapX - hw, mapY - hh);
    }

    private static void setScroll(int px, int py) {
        cursorLimit = px;
        cursorY = py;
        checkStepExit();
    }

    public static void setScrollAdjusted(int px, int py) {
        // In step 6 the view sits 37 lower than the requested position.
        if (currentStep == 6) {
            setScroll(px, py + 37);
        } else {
            setScroll(px, py);
        }
    }

    private static void showTip() {
        if (isSnowEnabled) {
            drawTileAt(19, 17);
            drawTextAt(GameCanvas.graphics, lookupText(9227), 19, 21);
        }
    }

    public static void isPendingReady() {
        // These references are dropped before saveMiniGame runs.
        hintTexts = null;
        cloudSprite = null;
        demoMapA = null;
        demoMapB = null;
        demoMapC = null;
        demoMapD = null;
        saveMiniGame();
    }

    private static int scaleByLevel() {
        int level = Hud.getLevelNumber(0);
        if (level <= 11) {
            // The multiply-then-divide is exact, so this is level*90, *110 or *150 by band. For
            // example, level 10 gives 900, level 20 gives 2200 and level 40 gives 6000.
            return ((level * 100) * 90) / 100;
        }
        if (level <= 35) {
            return ((level * 100) * 110) / 100;
        }
        return ((level * 100) * 150) / 100;
    }

    public static void updateBuildings() {
        // The resource must be opened before the asset is read and released only after the sprite
        // slot is refreshed.
        GameCanvas.openResource("/7");
        byte[] data = GameCanvas.loadAsset(135);
        spriteSheets[135] = new Sprite();
        spriteSheets[135].load(data);
        MenuScreens.refreshItemSlot(135);
        GameCanvas.releaseAll();

        animState = 0;
        hintBaseX = 0;
        hintBaseY = 0;
        snowFlagE = false;
        snowFlagB = false;
        snowFlagD = false;
        hintRunning = false;
        hintRunning2 = false;
        hintOffset = -10;
        hintPhase = 0;

        // These arrays are allocated once and refilled from tileMaps on every call.
        if (animFrames == null) {
            animFrames = new int[4];
        }
        animFrames[0] = tileMaps[61][0][2];
        animFrames[1] = tileMaps[61][0][3];
        animFrames[2] = tileMaps[61][0][5];
        animFrames[3] = tileMaps[61][0][6];

        if (animDelays == null) {
            animDelays = new int[4];
        }
        animDelays[0] = tileMaps[61][1][2];
        animDelays[1] = tileMaps[61][1][3];
        animDelays[2] = tileMaps[61][1][5];
        animDelays[3] = tileMaps[61][1][6];
        hintDelay = tileMaps[61][2][3];

        // nextInt()%2 is 0 for even values of either sign, so the left and right starts are about
        // equally likely. The start is vertically centred either way.
        snowFlagE = GameCanvas.random.nextInt() % 2 == 0;
        if (snowFlagE) {
            snowOffsetX = 0;
            snowOffsetY = GameCanvas.getHeight() / 2;
        } else {
            snowOffsetX = GameCanvas.getWidth();
            snowOffsetY = GameCanvas.getHeight() / 2;
        }

        animTick = 0;
    }

    public static void updateFall() {
        switch (animState) {
            case 2:
                showTip();
                if (demoMapA != null) {
                    demoMapA.render();
                }
                break;
            case 3:
                showTip();
                if (demoMapB != null) {
                    demoMapB.render();
                    if (demoMapC == null) {
                        // Hint text shows only while no demoMapC is set.
                        hintTexts.render();
                    }
                }

                if (demoMapC != null) {
                    DataStore s = cloudSprite;
                    // The cloud is placed 40 above the hint base and drawn before demoMapC, so it
                    // sits beneath it. demoMapC being set implies cloudSprite is set.
                    s.posX = hintBaseX;
                    s.posY = hintBaseY - 40;
                    cloudSprite.render();
                    demoMapC.render();
                }
                break;
        }
        // The HUD refresh runs after either state draws, and also when neither does.
        if (Hud.needsRefresh) {
            Hud.refresh();
        }
    }
}
