/**
 * Static helpers that work on the shared GameScreen state.
 */
public final class GameLogic extends GameScreen {

    /**
     * Sets up the detail slide for the row whose collection just completed: resetRectPool stores
     * that row in enemyCount, and hasDetail = true makes case 72 of anyBlockedInArea read its
     * texts from cellIds[detailIndex].
     */
    public static void resetPlayState() {
        isSlideOut = true;
        slideReverse = true;
        detailIndex = enemyCount;
        detailOffset = -450;
        slideStartTime = 0;
        hasDetail = true;
    }

    /**
     * Looks for the current event id in the first six rows of eventTable. On the first match it
     * starts the same slide with hasDetail = false, so case 72 of anyBlockedInArea reads from
     * eventTable[detailIndex]. With no match, or no table, nothing changes.
     */
    public static void isInputActive() {
        int currentMapId = Player.currentEventId;
        if (eventTable == null) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            if (eventTable[i][0] == currentMapId) {
                isSlideOut = true;
                slideReverse = true;
                detailIndex = i;
                detailOffset = -450;
                slideStartTime = 0;
                hasDetail = false;
                playSoundId(56, 1);
                return;
            }
        }
    }

    /**
     * Appends an actor to the shared actors array, creating it on first use. When the array is
     * full it is rebuilt 100 slots larger, and only non-null entries are copied. This also packs
     * the array, so actorCount can end up below the old length.
     */
    public static void addActor(Entity actor) {
        if (actors == null || actorCount >= actors.length) {
            if (actors == null) {
                initActors();
            } else {
                Entity[] old = actors;
                actors = new Entity[old.length + 100];
                // actorCount is recounted during the copy so that it matches the packed entries.
                actorCount = 0;
                for (int i = 0; i < old.length; i++) {
                    if (old[i] != null) actors[actorCount++] = old[i];
                }
            }
        }
        actors[actorCount++] = actor;
    }

    public static void initActors() {
        actors = new Entity[100];
        actorCount = 0;
    }

    /**
     * Calls update on each slot below actorCount. Null slots are skipped because removals may
     * leave gaps.
     */
    public static void loadSprites() {
        if (actors != null) {
            for (int i = 0; i < actorCount; i++) {
                if (actors[i] != null) {
                    actors[i].update();
                }
            }
        }
    }

    /**
     * Opens the info panel (game state 13) for a tapped actor. Flags left over from the previous
     * target are cleared first. A clickable but hidden actor returns right after that reset, so no
     * panel, sound or state change happens for it.
     */
    public static void isActorOnTile(Entity actor) {
        resetRound();
        if (actor.isClickable()) {
            if (actor.isHidden()) return;
            isTargetingSpell = true;
            // Read right to left: hideRowsB is the lock state, and hideRowsA is true only for an
            // unlocked actor whose type level is below 4.
            hideRowsA = !(hideRowsB = actor.isLocked()) && Player.getLevel(actor.typeId) < 4;
            // Unfolded: hideRowsC = tile index found && level >= 4 && tier < 21; hasPremium =
            // !hideRowsC && level >= 4; premiumUsed = hasPremium && tier >= 21. Example: level 4,
            // tier 25 gives hideRowsC false and both hasPremium and premiumUsed true. Level 4,
            // tier 10 with a tile index gives only hideRowsC.
            premiumUsed = (hasPremium = !(hideRowsC = getTileIndex(actor.getTileCode()) >= 0 && Player.getLevel(actor.typeId) >= 4 && Player.getTier() < 21) && Player.getLevel(actor.typeId) >= 4) && Player.getTier() >= 21;
        } else if (actor.isInteractive() && !actor.isDone()) {
            isTargetingSpell = true;
        }
        infoTarget = actor;
        dirty3 = true;
        playSoundId(79, 1);
        Entity.focusLocked = false;
        // Step type 9 at step 0 moves on to the next step. Any other tap on an actor resets the
        // step to -1.
        if (getStepType() == 9 && isStep(0)) {
            advanceStep();
        } else {
            setStep(-1);
        }
        setGameState(13);
    }

    /**
     * Clears every panel flag set by isActorOnTile, so each opening starts from a known state.
     */
    public static void resetRound() {
        infoTarget = null;
        dirty3 = false;
        selectedCell = -1;
        hideRowsC = false;
        hideRowsA = false;
        isTargetingSpell = false;
        hideRowsB = false;
        premiumUsed = hasPremium = false;
    }

    /**
     * Maps a unit id to its row in unitStats through the table built by buildAnimalIndex. Only id
     * % 2000 is used, so 2005 and 5 both read slot 5. Ids at or past the table length return -1.
     */
    public static int getAnimalIndex(int id) {
        int idx;
        if ((idx = id % 2000) < animalIndex.length) {
            return animalIndex[idx];
        }
        return -1;
    }

    /**
     * Builds animalIndex, the reverse lookup from id % 2000 to a unitStats row. The first pass
     * sizes the table to at least the row count and past the largest reduced id. Slots with no row
     * stay 0, so they read back the same as row 0. If two rows reduce to the same id, the later
     * row wins.
     */
    public static void buildAnimalIndex() {
        int m = unitStats.length;
        for (int i = 0; i < unitStats.length; i++) {
            int id = unitStats[i][0] % 2000;
            if (id >= m) m = id + 1;
        }
        animalIndex = new int[m + 1];
        int[][] animals = unitStats;

        for (int y = 0; y < unitStats.length; y++) {
            int idx = unitStats[y][0] % 2000;
            if (idx < 0 || idx >= animalIndex.length) {
                // A negative id keeps its sign under %, so it falls outside the table and is
                // logged instead of stored.
                GameScreen.logMessage(" Error Id in animal array: id = " + unitStats[y][0] + " row = " + y);
            } else {
                animalIndex[idx] = y;
            }
        }
    }

    /**
     * The building counterpart of getAnimalIndex. It reduces ids modulo 3000 and returns -1 past
     * the end of buildingIndex.
     */
    public static int setState2(int id) {
        int idx;
        if ((idx = id % 3000) < buildingIndex.length) {
            return buildingIndex[idx];
        }
        return -1;
    }

    /**
     * Builds buildingIndex from buildingTable column 0, in the same way as buildAnimalIndex. Here
     * the table has exactly m slots, enough for the largest reduced id.
     */
    public static void releaseTiles() {
        int m = buildingTable.length;
        for (int i = 0; i < buildingTable.length; i++) {
            int id = buildingTable[i][0] % 3000;
            if (id >= m) m = id + 1;
        }
        buildingIndex = new int[m];
        int[][] buildings = buildingTable;

        for (int y = 0; y < buildingTable.length; y++) {
            int idx = buildingTable[y][0] % 3000;
            if (idx < 0 || idx >= buildingIndex.length) {
                GameScreen.logMessage(" Error Id in building array: id = " + buildingTable[y][0] + " row = " + y);
            } else {
                buildingIndex[idx] = y;
            }
        }
    }

    /**
     * Looks up an itemTable row through cellOwners, using id % 4000. It returns -1 when the
     * reduced id is past the table.
     */
    public static int loadTileLayer(int id) {
        int idx;
        if ((idx = id % 4000) < cellOwners.length) {
            return cellOwners[idx];
        }
        return -1;
    }

    /**
     * Builds cellOwners from itemTable column 0 modulo 4000. Rows whose reduced id would not fit
     * are logged and skipped.
     */
    public static void resetLoadState() {
        int m = itemTable.length;
        for (int i = 0; i < itemTable.length; i++) {
            int id = itemTable[i][0] % 4000;
            if (id >= m) m = id + 1;
        }
        cellOwners = new int[m];
        int[][] deco = itemTable;
        for (int y = 0; y < itemTable.length; y++) {
            int idx = itemTable[y][0] % 4000;
            if (idx < 0 || idx >= cellOwners.length) {
                GameScreen.logMessage(" Error Id in decoration array: id = " + itemTable[y][0] + " row = " + y);
            } else {
                cellOwners[idx] = y;
            }
        }
    }

    /**
     * Draws every item of the sprite's group 0 in order. flush is called only when transform is
     * set. A null sprite is ignored.
     */
    public static void flushBatch(Sprite sprite, boolean transform) {
        if (sprite == null) return;
        int count = sprite.count(0);
        for (int i = 0; i < count; i++) {
            sprite.drawItem(i);
        }
        if (transform) sprite.flush();
    }

    /**
     * Clamps the camera so the screen stays inside the view. X runs from viewMinX to viewMinX +
     * viewWidth - screen width, and Y from 0 to viewHeight - screen height. Example: viewWidth 800
     * and screen width 240 allow cameraX from viewMinX up to viewMinX + 560. The lower X bound is
     * checked first, so when the view is narrower than the screen the upper bound decides.
     */
    public static void runLoadCommands() {
        int i = viewMinX;
        int i2 = (viewMinX + viewWidth) - GameBase.getWidth();
        int i3 = (0 + viewHeight) - GameBase.getHeight();
        if (cameraX < i) {
            cameraX = i;
        } else if (cameraX > i2) {
            cameraX = i2;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > i3) {
            cameraY = i3;
        }
    }

    /**
     * rect is read as {left, top, right, bottom}. The test is an inclusive overlap, so touching
     * edges count as visible. Example: with a 240x320 screen and no views, {230, 0, 300, 10} is
     * visible and {241, 0, 300, 10} is not. With views present, the bounds are either viewBounds
     * or the screen rectangle at the camera position.
     */
    public static boolean isRectVisible(int[] rect, boolean useViewBounds) {
        if (rect == null) return false;
        int left, top, right, bottom;
        if (viewCount > 0) {
            if (useViewBounds) {
                left = viewBounds[0];
                top = viewBounds[1];
                right = viewBounds[2];
                bottom = viewBounds[3];
            } else {
                left = cameraX;
                top = cameraY;
                right = cameraX + GameBase.getWidth();
                bottom = cameraY + GameBase.getHeight();
            }
        } else {
            left = 0;
            top = 0;
            right = GameBase.getWidth();
            bottom = GameBase.getHeight();
        }
        return rect[0] <= right && rect[1] <= bottom && rect[2] >= left && rect[3] >= top;
    }

    /**
     * A step count of zero or less moves the camera at once (with clamping) and clears failed. A
     * positive count moves nothing here: it stores the step count, the current camera as the
     * start, the target in stepCount/currentTier, resets cursorY and sets failed. A target equal
     * to the current camera returns early and leaves failed unchanged.
     */
    public static void scrollCameraTo(int steps, int targetX, int targetY) {
        if (steps <= 0) {
            isSelectable(targetX, targetY);
            failed = false;
            return;
        }
        if (targetX == cameraX && targetY == cameraY) return;
        selectedIndex = steps;
        cursorY = 0;
        startCameraX = cameraX;
        startCameraY = cameraY;
        stepCount = targetX;
        currentTier = targetY;
        failed = true;
    }

    /**
     * Converts a world point into the camera position that centres it on screen, e.g. worldX 500
     * on a 240-wide screen gives 380. For buttonKind 13 the 21-pixel offset is added here only
     * when steps > 0, because the immediate path adds it inside isSelectable. Either way it is
     * applied exactly once.
     */
    public static void scrollCameraToCenter(int steps, int worldX, int worldY) {
        if (buttonKind == 13 && steps > 0) {
            worldY += 21;
        }
        scrollCameraTo(steps, worldX - (GameBase.getWidth() >> 1), worldY - (GameBase.getHeight() >> 1));
    }

    /**
     * Releasing the drag also zeroes anchorY and flingVelocityY, so no leftover motion carries
     * into the next gesture.
     */
    public static void setDragging(boolean val) {
        inTransition = val;
        if (!val) {
            anchorY = flingVelocityY = 0;
        }
    }

    /**
     * Centres the camera on a point immediately, going through animateCell so its buttonKind 6
     * offset still applies.
     */
    public static void drawLabel(int centerX, int centerY) {
        animateCell(centerX - (GameBase.getWidth() >> 1), centerY - (GameBase.getHeight() >> 1));
    }

    /**
     * Every immediate camera move ends here: buttonKind 13 shifts Y down by 21, then the position
     * is clamped to the view.
     */
    private static void isSelectable(int camX, int camY) {
        if (buttonKind == 13) camY += 21;
        cameraX = camX;
        cameraY = camY;
        runLoadCommands();
    }

    /**
     * buttonKind 6 adds 22 to Y. Since buttonKind holds one value at a time, this and the 21 added
     * in isSelectable never stack.
     */
    public static void animateCell(int screenX, int screenY) {
        if (buttonKind == 6) {
            isSelectable(screenX, screenY + 22);
            return;
        }
        isSelectable(screenX, screenY);
    }

    /**
     * Clearing mainAudio makes tickLayer build a new animation for the new mode on its next call.
     * mode changes should go through here so the old mode's sprite does not stay on screen.
     */
    private static void setState2Mode(int newMode) {
        mode = newMode;
        mainAudio = null;
    }

    private static void initVisitedCells() {
        if (isMusic) {
            // Drawn only while isMusic is set; the text comes from lookupText(9227).
            drawTileAt(19, 17);
            drawTextAt(GameBase.graphics, lookupText(9227), 19, 21);
        }
    }

    /**
     * Drops the references to all the minigame animations and clears effects. Unlike
     * prepareLoadBuffers, it calls release on none of them.
     */
    public static void loadSpriteData() {
        firstAudio = mainAudio = null;
        audioB = audioD = null;
        clearEffects();
    }

    /**
     * Reward for a catch, scaled from Player.getStat(0): 90% of level*100 up to level 11, 110% up
     * to 35, and 150% above. Examples: level 10 gives 900, level 20 gives 2200, level 40 gives
     * 6000. Integer division truncates each result.
     */
    private static int addSpawnTile() {
        int cityLevel = Player.getStat(0);
        if (cityLevel <= 11) {
            return ((cityLevel * 100) * 90) / 100;
        }
        if (cityLevel <= 35) {
            return ((cityLevel * 100) * 110) / 100;
        }
        return ((cityLevel * 100) * 150) / 100;
    }

    /**
     * Loads sprite 135 from "/7" and resets every minigame flag and speed. It then reads the spawn
     * rectangles and the flight line from tileData[62], and picks a random entry side and whether
     * to stop. It must run before the initBigLayers/tickLayer sequence, which starts at phase 0
     * and mode 0.
     */
    public static void loadPendingEntries() {
        GameBase.openPath("/7");
        byte[] data = GameBase.readBytes(135);
        sprites[135] = new Sprite();
        sprites[135].load(data);
        loadSprite(135);
        GameBase.flushFrame();

        phase = stopX = fallX = fallY = 0;
        fromLeft = ready = idleDone = wasHit = fellOff = flewAway = willStop = wasCaught = false;
        // fallSpeedY starts negative, so a hit first moves upward before mode 2 flips it.
        fallSpeedY = -10;
        flightSpeed = 75;
        fallSpeedX = 0;

        if (leftSpawnArea == null) leftSpawnArea = new int[4];
        // Columns 2, 3, 5 and 6 of rows 0 and 1 are copied into slots 0-3. Only slots 1 and 3 are
        // read below, as the Y base and the random Y range.
        leftSpawnArea[0] = tileData[62][0][2];
        leftSpawnArea[1] = tileData[62][0][3];
        leftSpawnArea[2] = tileData[62][0][5];
        leftSpawnArea[3] = tileData[62][0][6];
        if (rightSpawnArea == null) rightSpawnArea = new int[4];
        rightSpawnArea[0] = tileData[62][1][2];
        rightSpawnArea[1] = tileData[62][1][3];
        rightSpawnArea[2] = tileData[62][1][5];
        rightSpawnArea[3] = tileData[62][1][6];
        flightY = tileData[62][2][3];

        // nextInt may be negative, but % 2 == 0 still holds for about half the values, and % 3 ==
        // 0 for about a third.
        fromLeft = GameBase.random.nextInt() % 2 == 0;
        willStop = GameBase.random.nextInt() % 3 == 0;
        // With isMusic set the flyer always stops; mode 1 then keeps it idling (see
        // initBigLayers).
        if (isMusic) {
            willStop = true;
        }

        // The flyer starts 100 pixels outside the chosen edge. From the right its speed is negated
        // so it moves left. stopX lies between 100 pixels and half a screen in from the entry
        // edge.
        if (fromLeft) {
            introX = 0;
            introY = leftSpawnArea[1] + GameBase.randomRange(0, leftSpawnArea[3]);
            flightX = -100;
            if (willStop) {
                stopX = GameBase.randomRange(100, GameBase.getWidth() / 2);
            }
        } else {
            introX = GameBase.getWidth();
            introY = rightSpawnArea[1] + GameBase.randomRange(0, rightSpawnArea[3]);
            flightX = GameBase.getWidth() + 100;
            flightSpeed = -flightSpeed;
            if (willStop) {
                stopX = GameBase.getWidth() - GameBase.randomRange(100, GameBase.getWidth() / 2);
            }
        }
        mode = 0;
    }

    /**
     * Releases the minigame animations that exist in phases 2 and 3 and draws the isMusic overlay.
     * Each release is guarded because any animation may not have been created yet. Pending player
     * stats are refreshed at the end, whatever the phase.
     */
    public static void prepareLoadBuffers() {
        switch (phase) {
            case 2:
                initVisitedCells();
                if (firstAudio != null) {
                    firstAudio.release();
                }
                break;
            case 3:
                initVisitedCells();
                if (mainAudio != null) mainAudio.release();
                if (audioB != null) audioB.release();
                if (audioD != null) audioD.release();
                break;
        }
        if (Player.pendingRefresh) {
            Player.refreshStats();
        }
    }

    /**
     * Steps the minigame through phases 0-6 once per frame, using GameBase.frameTime as the time
     * step. Phases 0, 1, 4 and 5 each last one frame. Phase 2 waits for the intro animation, phase
     * 3 is play, and phase 6 restores the menu flags and returns to game state 0.
     */
    public static void initBigLayers() {
        int timeDelta = GameBase.frameTime;
        switch (phase) {
            case 0:
                if (isMusic) autoFinish = false;
                drawMenuFlag = false;
                phase = 1;
                return;
            case 1:
                phase = 2;
                return;
            case 2:
                tickLayer(timeDelta);
                if (ready) {
                    phase = 3;
                    return;
                }
                break;
            case 3:
                // A press checks the pointer against the current frame. getFrameBounds yields
                // corner coordinates, which are turned into width and height before pointInRect.
                // In mode 2 the falling object (audioB) can be caught. Otherwise the flyer
                // (mainAudio) can be hit, using sprite 134 while flying and 135 while idle.
                if (GameBase.isPressed()) {
                    int x = GameBase.pointerX;
                    int y = GameBase.pointerY;
                    if (mode == 2) {
                        int[] cgi = new int[4];
                        sprites[135].getFrameBounds(cgi, audioB.srcX, audioB.srcY, audioB.posX, audioB.posY, 0);
                        cgi[2] = cgi[2] - cgi[0];
                        cgi[3] = cgi[3] - cgi[1];
                        if (GameScreen.pointInRect(x, y, cgi)) {
                            wasCaught = true;
                        }
                    } else if (mainAudio != null) {
                        int[] cgi = new int[4];
                        if (mode == 0) {
                            sprites[134].getFrameBounds(cgi, mainAudio.srcX, mainAudio.srcY, mainAudio.posX, mainAudio.posY, 0);
                        } else {
                            sprites[135].getFrameBounds(cgi, mainAudio.srcX, mainAudio.srcY, mainAudio.posX, mainAudio.posY, 0);
                        }
                        cgi[2] = cgi[2] - cgi[0];
                        cgi[3] = cgi[3] - cgi[1];
                        if (pointInRect(x, y, cgi)) {
                            wasHit = true;
                            checkFinish(14);
                        }
                    }
                }
                // A hit switches to mode 2 and starts the fall from the flyer's position. wasHit
                // is cleared so this happens only once.
                if (wasHit) {
                    setState2Mode(2);
                    wasHit = false;
                    fallX = flightX;
                    fallY = flightY;
                }

                switch(mode) {
                    case 0:
                        if (fromLeft) {
                            // Speed is pixels per 350 ms: with flightSpeed 75 and a 35 ms frame,
                            // flightX moves 75*35/350 = 7 pixels after truncation. On reaching
                            // stopX the speed is negated, so after idling the flyer leaves the way
                            // it came.
                            flightX += (flightSpeed * timeDelta) / 350;
                            if (willStop && flightX >= stopX) {
                                flightX = stopX;
                                flightSpeed = -flightSpeed;
                                setState2Mode(1);
                            }
                        } else {
                            flightX += (flightSpeed * timeDelta) / 350;
                            if (willStop && flightX <= stopX) {
                                flightX = stopX;
                                flightSpeed = -flightSpeed;
                                setState2Mode(1);
                            }
                        }
                        // Beyond 100 pixels past either edge the flyer counts as gone, which ends
                        // the round without a reward.
                        if (flightX > GameBase.getWidth() + 100 || flightX < -100) {
                            flewAway = true;
                        }
                        break;
                    case 1:
                        // After an idle animation ends, isMusic restarts mode 1 to play another
                        // random idle. Otherwise the flyer resumes flying, and willStop is cleared
                        // so it does not stop again.
                        if (idleDone) {
                            if (isMusic) {
                                idleDone = false;
                                setState2Mode(1);
                            } else {
                                setState2Mode(0);
                                willStop = false;
                            }
                        }
                        break;
                    case 2:
                        // The side of the fall is fixed on the first falling frame: 5 (rightward)
                        // on the left half of the screen, -5 on the right half.
                        if (fallSpeedX == 0) {
                            if (flightX < GameBase.getWidth() / 2) {
                                fallSpeedX = 5;
                            } else {
                                fallSpeedX = -5;
                            }
                        }
                        fallX += (fallSpeedX * timeDelta) / 350;
                        fallY += (fallSpeedY * timeDelta) / 350;
                        // The upward speed flips as soon as fallY is above height - 150. From a
                        // start already above that line this happens on the first frame, so the
                        // object then falls straight down.
                        if (fallY < GameBase.getHeight() - 150 && fallSpeedY < 0) {
                            fallSpeedY = -fallSpeedY;
                        }
                        if (fallY > GameBase.getHeight() + 50) {
                            fellOff = true;
                        }
                        break;
                }
                tickLayer(timeDelta);
                // A catch spawns effect 15001 worth addSpawnTile() at the world position (screen
                // plus camera) and sets isAutoSave. fellOff and flewAway end the round without it.
                // They are checked after wasCaught, so either one clears isAutoSave even after a
                // catch in the same frame.
                if (wasCaught) {
                    phase = 4;
                    addSpawnTile();
                    Entity.spawnEffect(15001, addSpawnTile(), fallX + cameraX, fallY + cameraY, true);
                    isAutoSave = true;
                    adjustTickTime(2000L);
                }
                if (fellOff) {
                    phase = 4;
                    isAutoSave = false;
                }
                if (flewAway) {
                    phase = 4;
                    isAutoSave = false;
                    return;
                }
                break;
            case 4:
                phase = 5;
                return;
            case 5:
                phase = 6;
                return;
            case 6:
                // autoFinish is restored only for a music round, which is the only case where
                // phase 0 cleared it.
                if (isMusic) autoFinish = true;
                drawMenuFlag = true;
                isMusic = false;
                resumeFlag = false;
                setGameState(0);
                break;
        }
    }

    /**
     * Creates and advances the minigame animations for the current phase; phases 0 and 1 draw
     * nothing. In phase 2 the intro animation plays once and sets ready when it finishes. In phase
     * 3 mainAudio is rebuilt whenever setState2Mode has cleared it, and every existing animation
     * is moved to the current positions and then updated.
     */
    private static void tickLayer(int timeDelta) {
        switch(phase) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                if (firstAudio == null) {
                    firstAudio = new Audio(sprites[135], introX, introY);
                    if (fromLeft) {
                        firstAudio.setAnim(1, 1);
                    } else {
                        firstAudio.setAnim(0, 1);
                    }
                    playSoundId(50, 1);
                }
                if (firstAudio.isFinished()) {
                    ready = true;
                    return;
                } else {
                    firstAudio.update(timeDelta);
                    return;
                }
            case 3:
                // The isMusic overlay sits 50 pixels above whichever object is active: the falling
                // one when audioB exists, otherwise the flyer.
                if (isMusic && audioD == null) {
                    audioD = new Audio(sprites[136], flightX, flightY - 50);
                    audioD.setAnim(3, -1);
                }
                if (mainAudio == null) {
                    switch (mode) {
                        case 0:
                            mainAudio = new Audio(sprites[134], flightX, flightY);
                            // The flying animation faces the direction of travel: 0 when moving
                            // right, 1 when moving left.
                            if (flightSpeed > 0) {
                                mainAudio.setAnim(0, -1);
                            } else {
                                mainAudio.setAnim(1, -1);
                            }
                            break;
                        case 1:
                            mainAudio = new Audio(sprites[135], flightX, flightY);
                            // Idle animation 3 is chosen when the roll is 1, 4 when it is 2, and 5
                            // for every other roll.
                            int i = GameBase.randomRange(0, 4);
                            if (i == 1) {
                                mainAudio.setAnim(3, 1);
                            } else if (i == 2) {
                                mainAudio.setAnim(4, 1);
                            } else {
                                mainAudio.setAnim(5, 1);
                            }
                            break;
                        case 2:
                            mainAudio = new Audio(sprites[135], flightX, flightY);
                            mainAudio.setAnim(2, 1);
                            if (audioB == null) {
                                audioB = new Audio(sprites[135], fallX, fallY);
                                audioB.setAnim(6, -1);
                                playSoundId(52, 1);
                            }
                            playSoundId(53, 1);
                            break;
                    }
                }
                if (mainAudio != null) {
                    // idleDone is raised when srcX is one of the idle numbers 3-5 and the
                    // animation has finished. initBigLayers reads it to leave or repeat mode 1.
                    if ((mainAudio.srcX == 3 || mainAudio.srcX == 4 || mainAudio.srcX == 5) && mainAudio.isFinished()) {
                        idleDone = true;
                    }
                    mainAudio.posX = flightX;
                    mainAudio.posY = flightY;
                    int i = mainAudio.srcX;
                    mainAudio.update(timeDelta);
                    // While flying, sounds 54 and 55 are started again whenever isCollected
                    // reports them as not running.
                    if (mode == 0) {
                        if (!isCollected(54)) {
                            playSoundId(54, 1);
                        }
                        if (!isCollected(55)) {
                            playSoundId(55, 1);
                        }
                    }
                }
                if (audioB != null) {
                    audioB.posX = fallX;
                    audioB.posY = fallY;
                    audioB.update(timeDelta);
                }
                if (audioD != null) {
                    if (audioB != null) {
                        audioD.posX = fallX;
                        audioD.posY = fallY - 50;
                    } else {
                        audioD.posX = flightX;
                        audioD.posY = flightY - 50;
                    }
                    audioD.update(timeDelta);
                }
                return;
        }
    }

    /**
     * True when the stored selection (listOffset, anchorX, anchorY2) matches the given screen and
     * action. A negative targetX matches any item. Screen 21 also accepts action 4 on tab 1 and
     * action 2 on tab 0, without a stored selection.
     */
    public static boolean findFirstSelectable(int screen, int action, int targetX) {
        boolean handled = listOffset == screen && anchorX == action && (anchorY2 == targetX || targetX < 0);
        if (handled) return true;
        switch (screen) {
            case 21:
                if (action == 4 && eventCount == 1) {
                    handled = true;
                } else if (action == 2 && eventCount == 0) {
                    handled = true;
                }
                break;
        }
        return handled;
    }

    /**
     * Linear membership test of filter in layerIds.
     */
    public static boolean getLayerIndex(int filter) {
        for (int i = 0; i < layerIds.length; i++) {
            if (layerIds[i] == filter) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hit-tests elements action..defaultAction of sourceGroup at (x, y) and stores the first hit
     * in listOffset/anchorX/anchorY2. A hit needs a tap or active touch and no drag. Only elements
     * of tile type 1 with the flag set count, plus element 18 of group 61, which uses offset hit
     * testing. On release with input enabled, the stored selection is passed to handleInput.
     */
    public static void pickTouchTarget(int sourceGroup, int action, int defaultAction, int x, int y, int itemId) {
        boolean hasItem;
        if (sourceGroup != -1 && action != -1 && defaultAction != -1) {
            for (int i = action; i <= defaultAction; i++) {
                int tileId = GameScreen.getTileId(sourceGroup, i);
                if (tileId == 1 && GameScreen.hasTileFlag(sourceGroup, i)) {
                    boolean z = isTapCandidate() || GameBase.isTouchActive();
                    if (!GameBase.isDragged() && z && GameScreen.hitTestAt(sourceGroup, i, x, y)) {
                        hasItem = true;
                    } else {
                        hasItem = false;
                    }
                    if (hasItem) {
                        listOffset = sourceGroup;
                        anchorX = i;
                        anchorY2 = itemId;
                        break;
                    }
                } else {
                    if (sourceGroup == 61 && i == 18) {
                        boolean z2 = isTapCandidate() || GameBase.isTouchActive();
                        if (!GameBase.isDragged() && z2 && GameScreen.hitTestOffset(sourceGroup, i, x, y)) {
                            hasItem = true;
                        } else {
                            hasItem = false;
                        }
                        if (hasItem) {
                            listOffset = sourceGroup;
                            anchorX = i;
                            anchorY2 = itemId;
                            break;
                        }
                    }
                }
            }
            // The fallback search runs only while anchorX is still -1. A selection stored by an
            // earlier call in the same frame is kept.
            if (anchorX == -1) {
                anchorX = GameScreen.findLastSelectableAt(sourceGroup, action, defaultAction, x, y);
                if (anchorX != -1) {
                    listOffset = sourceGroup;
                    anchorY2 = itemId;
                }
            }
        }
        // A negative itemId means the item field does not need to be set. Outside screen state 12,
        // a matching tutorial action advances the step and any other action resets it to -1.
        if (inputEnabled && GameBase.isReleased() && listOffset != -1 && anchorX != -1 && (anchorY2 != -1 || itemId < 0)) {
            if (screenState != 12) {
                if (GameScreen.matchAction(listOffset, anchorX, anchorY2)) {
                    advanceStep();
                } else {
                    setStep(-1);
                }
            }
            GameScreen.handleInput(listOffset, anchorX, anchorY2);
        }
    }

    /**
     * Returns the row of cellIds whose first four columns contain id, or -1. The break leaves only
     * the inner loop, so when several rows match, the last one is returned.
     */
    public static int getTileIndex(int id) {
        int result = -1;
        for (int i = 0; i < cellIds.length; i++) {
            for (int x = 0; x <= 3; x++) {
                if (id == cellIds[i][x]) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Recomputes the status of each of the 22 rows x 4 slots in slotStates from the player's
     * levels, costs and entities. It also starts a row's timer and marks at most one newly
     * completed row per call. Column 4 of a row holds its completion status and column 5 gates the
     * timer.
     */
    public static void resetRectPool() {
        int itemID, type, row, cost, playerlevel;
        boolean allExist;
        boolean loop;
        boolean needPlaySnd;

        for (int y = 0; y < 22; y++) {
            needPlaySnd = false;
            for (int x = 0; x <= 3; x++) {
                itemID = cellIds[y][x];
                type = GameScreen.getCategory(itemID);
                row = GameScreen.findRow(itemID, 100);
                cost = 0;
                playerlevel = -1;
                // Only type-2 ids have a player level. Other types keep -1 and take the
                // locked/unlocked branch below.
                if (itemID >= 0 && type == 2) {
                    playerlevel = Player.getLevel(itemID);
                }

                switch (type) {
                case 2:
                    cost = unitStats[row][1];
                    break;

                case 3:
                    cost = buildingTable[row][3];
                    break;
                }
                // For an item with no level, the status is computed again each call. It is 1 by
                // default, 0 when cost exceeds Player.getStat(0), and 5 for a type-3 item that
                // already has an entity. Example: cost 12 at stat 10 gives 0. A cost of -1 stays 1
                // only if some row's column 4 holds this id and has status level 5.
                if (playerlevel <= 0) {
                    slotStates[y][x] = Player.statusFor(1);
                    if (cost > Player.getStat(0)) {
                        slotStates[y][x] = Player.statusFor(0);
                    } else if (cost == -1) {
                        allExist = false;
                        if (cellIds[y][x] >= 0) {
                            for(int i = 0; i < 22; i++) {
                                if (cellIds[i][4] == cellIds[y][x] && Player.statusLevel(slotStates[i][4]) == 5) {
                                    allExist = true;
                                    break;
                                }
                            }
                        }
                        if (!allExist) {
                            slotStates[y][x] = Player.statusFor(0);
                        }
                    }

                    if (type == 3 && Entity.countOf(itemID) > 0) {
                        slotStates[y][x] = Player.statusFor(5);
                    }
                } else if (playerlevel == 1 && Player.statusLevel(slotStates[y][x]) < 2) {
                    needPlaySnd = true;
                    slotStates[y][x] = Player.statusFor(2);
                } else if (playerlevel == 2 && Player.statusLevel(slotStates[y][x]) < 3) {
                    slotStates[y][x] = Player.statusFor(3);
                } else if (playerlevel == 3 && Player.statusLevel(slotStates[y][x]) < 4) {
                    slotStates[y][x] = Player.statusFor(4);
                } else if (playerlevel == 4 && Player.statusLevel(slotStates[y][x]) < 5) {
                    slotStates[y][x] = Player.statusFor(5);
                }
            }
            // The row timer starts only once: when a slot reaches status 2, column 5 has no status
            // and no time is stored yet. The time is in whole seconds.
            if (needPlaySnd && Player.statusLevel(slotStates[y][5]) <= 0 && lastCollectTimes[y] <= 0) {
                GameScreen.logMessage("coll_start" + needPlaySnd + ",i=" + y);
                lastCollectTimes[y] = (int) (System.currentTimeMillis() / 1000L);
            }

            // Once hasPending is set, no other row in this pass can complete. The completed row is
            // stored in enemyCount, which resetPlayState later uses as the detail row. A row with
            // no ids gets a slot count of -1, the loop body never runs, and the row counts as
            // complete.
            if (!hasPending && Player.statusLevel(slotStates[y][4]) < 5) {
                int  slotCount = getSlotCount(y);
                loop = true;
                for(int s=0; s < slotCount; s++) {
                    if (Player.statusLevel(slotStates[y][s]) < 5) {
                        loop = false;
                    }
                }
                if (loop) {
                    GameScreen.checkFinish(19);
                    hasPending = true;
                    enemyCount = y;
                    slotStates[y][4] = Player.statusFor(5);
                }
            }
        }
    }

    /**
     * Counts slots from the highest of the first four columns holding a non-negative id, assuming
     * the ids fill from the left. Example: ids {5, 7, -1, -1} give 2. A row index outside 0-21, or
     * a row with no id, gives -1.
     */
    public static int getSlotCount(int y) {
         if (y >= 0 && y < 22) {
             if (cellIds[y][3] >= 0) return 4;
             if (cellIds[y][2] >= 0) return 3;
             if (cellIds[y][1] >= 0) return 2;
             if (cellIds[y][0] >= 0) return 1;
        }
        return -1;
    }

    /**
     * Returns the text for element menuAction of screen menuId. posX and posY select a row or slot
     * where the screen needs one, and the empty string means no text. Some cases also update
     * element fields (case 35) or call back into this method with another screen (case 71).
     */
    public static String anyBlockedInArea(int menuId, int menuAction, int posX, int posY) {
        String msg = "";
        int checkId = -1;
        switch (menuId) {
            case 9:
                switch (menuAction) {
                    case 1:
                        if (dragging) {
                            msg =  lookupText(8359);
                        }
                        break;
                }
                break;

            case 10:
                switch (menuAction) {
                    case 3:
                        msg = formatNumber(Player.getStat(3));
                        break;
                    case 7:
                        msg = formatNumber(Player.getStat(2));
                        break;
                    case 11:
                        msg = formatNumber(Player.getStat(5));
                        break;
                }
                break;
                    
            case 11:
                switch (menuAction) {
                    case 16:
                        msg = lookupText(tabOrder[currentMode]);
                        break;
                }
                break;

            case 22:
                // checkId stays -1 when posX is negative or there is no list. Action 4 reads
                // eventRows[posX] without that guard. The count is shown only when it is above 1.
                if (posX >= 0 && eventRows != null) {
                    checkId = eventRows[posX][0];
                }
                switch (menuAction) {
                    case 2:
                        msg = describeField(5, checkId);
                        break;
                    case 4:
                        if (eventRows[posX][1] > 1) {
                            msg = formatPair("x", eventRows[posX][1] + "");
                        }
                        break;
                }
                break;

            case 23:
                if (posX >= 0) {
                    int[][] ids = cellIds;
                }
                switch (menuAction) {
                    case 2:
                        msg = formatPair("x", formatNumber(cellIds[posX][5]));
                        break;
                    case 5:
                        msg = formatPair("x", formatNumber(cellIds[posX][6]));
                        break;
                    case 8:
                        msg = formatPair("x", "1");
                        break;
                }
                break;

            case 24:
                switch (menuAction) {
                    case 2:
                        msg = lookupText(cellIds[posX][7]);
                        break;
                    case 3:
                        msg = lookupText(cellIds[posX][8]);
                        break;
                }
                break;
    
            case 25:
                if (posX >= 0 && posY >= 0) {
                    checkId = cellIds[posX][posY];
                }
                switch (menuAction) {
                    case 2:
                            msg = describeField(5, checkId);
                        break;

                    case 4:
                        msg = describeField(3, checkId);
                        break;
                    case 13:
                        msg = describeField(14, checkId);
                        break;
                }
                break;
            
            case 35:
                switch (menuAction) {
                    case 1:
                        // The label number is the day within the current block of five. A negative
                        // posX is first wrapped by +5. Example with energyLeft 7 and posX 2:
                        // ((7-1)/5)*5 + 3 = 8. With energyLeft 10 and hasTarget, the next block is
                        // used: (10/5)*5 + 3 = 13.
                        if (posX < 0) {
                            posX = posX + 5;
                            msg = new StringBuffer(String.valueOf(lookupText(1042))).append(" ").append(posX + 1).toString();
                        } else if (energyLeft % 5 == 0 && hasTarget) {
                            msg = new StringBuffer(String.valueOf(lookupText(1042))).append(" ").append((energyLeft / 5) * 5 + (posX + 1)).toString();
                        } else {
                            msg = new StringBuffer(String.valueOf(lookupText(1042))).append(" ").append(((energyLeft - 1) / 5) * 5 + (posX + 1)).toString();
                        }
                        // activeTaskCount is set by setState2Camera for this element and chooses
                        // the value 2, 0 or 1 written to field 8.
                        if (activeTaskCount == 0) {
                            setTileField(menuId, menuAction, 8, 2);
                        } else if (activeTaskCount == 1) {
                            setTileField(menuId, menuAction, 8, 0);
                        } else if (activeTaskCount == 2) {
                            setTileField(menuId, menuAction, 8, 1);
                        }
                        break;
                }
                break;

            case 36:
                switch (menuAction) {
                    case 3:
                        int tmp = refreshDrawQueue();
                        // At currentLevel 17 the number and the "x" are placed in the opposite
                        // order.
                        if (currentLevel == 17) {
                            msg = formatPair(formatNumber(tmp), "x");
                        } else {
                            msg = formatPair("x", formatNumber(tmp));
                        }
                        
                        break;
                }
                break;
                            
            case 37:
                switch (menuAction) {
                    case 1:
                        msg = anyTokenToText(lookupText(3398), "{%0}", energyLeft + 1);
                        break;
                    case 7:
                    case 9:
                        msg = anyTokenToText(lookupText(3399), "{%0}", releaseFocusActors());
                        break;
                }
                break;

            case 42:
                switch (menuAction) {
                    case 3:
                        // With playerNameFlag set, a trailing underscore is appended to the name.
                        if (playerNameFlag) {
                            msg = playerName + "_";
                        } else {
                            msg = playerName;
                        }
                        break;

                    case 11:
                    case 17:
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
                        // These odd actions take their text id from column 11 of the element's
                        // tileData row. The whole text is upper-cased while menuOpen is set,
                        // otherwise lower-cased.
                        msg = lookupText(tileData[menuId][menuAction][11]);
                        if (menuOpen) {
                            msg = msg.toUpperCase();
                        } else {
                            msg = msg.toLowerCase();
                        }
                        break;
                }
                break;

            case 50:
                int tmp2 = currentIndex;
                if (menuAction == 0) {
                    msg = lookupText(taskTable[tmp2][23]);
                } else if (menuAction == 1) {
                    msg = lookupText(taskTable[tmp2][22]);
                }
                break;

            case 51:
                int tmp3 = currentIndex;
                if (menuAction == 1) {
                    msg = lookupText(taskTable[tmp3][23]);
                } else if (menuAction == 2) {
                    if (taskTable[tmp3][24] != -1) {
                        msg = lookupText(taskTable[tmp3][24]);
                    }
                }
                break;

            case 52:
                int tmptextId = -1;
                int tmpValue = -1;
                int tmp4 = currentIndex;
                if (posX == 0) {
                    tmpValue = taskTable[tmp4][16];
                    tmptextId = taskTable[tmp4][25];
                } else if (posX == 1) {
                    tmpValue = taskTable[tmp4][17];
                    tmptextId = taskTable[tmp4][26];
                }
                // Actions 2, 4 and 5 show "current/target". When countLines reports one line, the
                // whole text goes to action 2 and actions 4 and 5 are blank. Otherwise action 2 is
                // blank, action 4 shows "current/" and action 5 shows the target. At currentLevel
                // 17 these become the target and "/current".
                if (menuAction == 2 || menuAction == 5 || menuAction == 4) {

                    msg = joinStrings(formatNumber(computeValue(posX, -1)), "/", formatNumber(tmpValue));

                    if (countLines(menuId, 2, msg) <= 1) {
                        if (menuAction == 5 || menuAction == 4) {
                            msg = "";
                        }
                    } else if (menuAction == 4) {
                        msg = formatNumber(computeValue(posX, -1)) + "/";
                        if (currentLevel == 17) {
                            msg = formatNumber(tmpValue);
                        }
                    } else if (menuAction == 5) {
                        msg = formatNumber(tmpValue);
                        if (currentLevel == 17) {
                            msg = new StringBuffer("/").append(formatNumber(computeValue(posX, -1))).toString();
                        }
                    } else if (menuAction == 2) {
                        msg = "";
                    }
                } else if (menuAction == 3) {
                    msg = lookupText(tmptextId);
                } else if (menuAction == 11) {
                    // The {%0} token in text 11268 is replaced by the formatted remaining count.
                    int countValue = getRemaining(posX);
                    msg = replaceFirst(lookupText(11268), "{%0}", formatNumber(countValue));
                }
                break;

            case 65:
                msg = buildHintText(menuId, menuAction);
                break;
            case 66:
                // Fixed literal labels, one for each action of this screen.
                if (menuAction == 34) {
                    msg = "+1000";
                } else if (menuAction == 37) {
                    msg = "+10000";
                } else if (menuAction == 40) {
                    msg = "+100";
                } else if (menuAction == 43) {
                    msg = "+100000";
                } else if (menuAction == 46) {
                    msg = "+1000000";
                } else if (menuAction == 49) {
                    msg = "+10000";
                } else if (menuAction == 52) {
                    msg = "+100";
                } else if (menuAction == 55) {
                    msg = "+10";
                } else if (menuAction == 57) {
                    msg = "+100";
                } else if (menuAction == 60) {
                    msg = "+1000";
                } else if (menuAction == 65) {
                    msg = "Reset";
                } else if (menuAction == 22) {
                    msg = "+1day";
                } else if (menuAction == 25) {
                    msg = "+1hour";
                } else if (menuAction == 28) {
                    msg = "+10min";
                } else if (menuAction == 31) {
                    msg = "+1min";
                } else if (menuAction == 13) {
                    msg = "Jackpot:Off";
                } else if (menuAction == 17) {
                    msg = "Fake Invite:Off";
                } else if (menuAction == 3) {
                    msg = "Unlock Mis";
                } else if (menuAction == 6) {
                    msg = "Unlock Goods";
                } else if (menuAction == 9) {
                    msg = Player.getStat(0) + ": Lvl.up";
                } else if (menuAction == 19) {
                    msg = "Skip Tutorial";
                } else if (menuAction == 15) {
                    msg = "Skip Quest";
                } else if (menuAction == 11) {
                    msg = "Reset Game";
                }
                break;

            case 70:
                int index = currentIndex;
                if (menuAction == 0) {
                    msg = lookupText(taskTable[index][23]);
                } else if (menuAction == 6) {
                    // Each choice row shows the task's field 12 text when its status level is 3,
                    // otherwise the status level of its first column as a number.
                    if (Player.statusLevel(choiceTable[0][1]) == 3) {
                        msg = describeField(5, taskTable[index][12]);
                    } else {
                        msg = formatNumber(Player.statusLevel(choiceTable[0][0]));
                    }
                } else if (menuAction == 9) {
                    if (Player.statusLevel(choiceTable[1][1]) == 3) {
                        msg = describeField(5, taskTable[index][12]);
                    } else {
                        msg = formatNumber(Player.statusLevel(choiceTable[1][0]));
                    }
                } else if (menuAction == 12) {
                    if (Player.statusLevel(choiceTable[2][1]) == 3) {
                        msg = describeField(5, taskTable[index][12]);
                    } else {
                        msg = formatNumber(Player.statusLevel(choiceTable[2][0]));
                    }
                } else if (menuAction == 1) {
                    msg = lookupText(taskTable[index][27]);
                }
                break;

            case 71:
                switch (menuAction) {
                    case 2:
                    case 3:
                        // Row texts come from enemyCount, the row completed last in resetRectPool.
                        // Actions 11, 14 and 17 reuse the screen 23 texts for that row.
                        msg = replaceFirst(lookupText(3254), "{%0}", lookupText(cellIds[enemyCount][7]));
                        break;
                    case 11:
                        msg = anyBlockedInArea(23, 2, enemyCount, posY);
                        break;
                    case 14:
                        msg = anyBlockedInArea(23, 5, enemyCount, posY);
                        break;
                    case 17:
                        msg = anyBlockedInArea(23, 8, enemyCount, posY);
                        break;
                }
                break;
    
            case 72:
                switch (menuAction) {
                    case 2:
                    case 3:
                        // hasDetail, set by resetPlayState or isInputActive, chooses whether the
                        // detail texts come from a cellIds row or an eventTable row.
                        if (hasDetail) {
                            msg = "";
                        } else {
                            if (menuAction == 3) {
                                msg = "" + eventTable[detailIndex][0];
                            }
                        }
                        break;
                    case 5:
                        if (hasDetail) {
                            msg = lookupText(cellIds[detailIndex][9]);
                        } else {
                            msg = lookupText(eventTable[detailIndex][1]);
                        }
                        break;
                    case 6:
                        if (hasDetail) {
                            msg = lookupText(cellIds[detailIndex][10]);
                        } else {
                            msg = lookupText(eventTable[detailIndex][4]);
                        }
                        break;
                }
                break;

            case 81:
                if (menuAction == 26) {
                    msg = "Please input unlock mission id!";
                } else if (menuAction == 27) {
                    msg = "" + enteredNumber;
                }
                break;
        }
        return msg;
    }

    /**
     * Switches the list tab and resets both scroll offsets and the first visible index. It then
     * recomputes the scroll limit and the visible range, in that order, through hideMenuPanel.
     */
    public static void animateRow(int eventId) {
        eventCount = eventId;
        baseX = coins = elapsed = 0;
        updateLatch();
        hideMenuPanel();
    }

    /**
     * Adds one to the count of id in eventRows, whose rows are {id, count}. A new id is placed at
     * row 0 with count 1 and the older rows move down one. The table grows by 10 rows only when
     * its last row is in use; otherwise that last row is dropped. Negative ids are ignored.
     */
    public static void addItem(int id) {
        if (id < 0) return;

        int idx = -1;
        if (eventRows == null || eventRows.length <= 0) {
            eventRows = new int[10][2];
        }
        int[][] tmp = new int[eventRows.length][2];
        // idx is written before the match test of the next row. It reaches length-1 only when no
        // row matched, which is what sends a new id to the insert path.
        for (int i = 0; i < eventRows.length; i++) {
            if (eventRows[i][0] == id) {
                eventRows[i][1] = eventRows[i][1] + 1;
                break;
            }
            idx = i;
        }
        if (idx != -1 && idx == eventRows.length - 1) {
            for (int i = 0; i < eventRows.length; i++) {
                setRow(tmp, i, eventRows[i][0], eventRows[i][1]);
            }

            boolean expand = false;
            if (eventRows[eventRows.length - 1][0] >= 0 && eventRows[eventRows.length - 1][1] > 0) {
                expand = true;
            }
            if (expand) {
                eventRows = new int[tmp.length + 10][2];
            }

            setRow(eventRows, 0, id, 1);
            // Old row i moves to row i+1. Without growth the loop stops before copying the last
            // old row, which would not fit.
            for (int i = 0; i < tmp.length; i++) {
                if (expand || i != tmp.length - 1) {
                    setRow(eventRows, i + 1, tmp[i][0], tmp[i][1]);
                } else {
                    break;
                }
            }
        }
        GameScreen.refreshList(4);
    }

    /**
     * Removes one from the count of itemId. A row whose count is 1 or less is deleted by moving
     * the later rows up and zeroing the last one. Returns whether anything changed, so false means
     * the id was not found.
     */
    public static boolean removeItem(int itemId) {
        int idx = -1;
        boolean modified = false;
        if (eventRows != null && eventRows.length > 0) {
            for (int i = 0; i < eventRows.length; i++) {
                if (eventRows[i][0] == itemId) {
                    if (eventRows[i][1] > 1) {
                        eventRows[i][1] = eventRows[i][1] - 1;
                        modified = true;
                        break;
                    } else {
                        idx = i;
                        break;
                    }
                }
            }

            if (idx != -1 && idx < eventRows.length) {
                for (int i = idx; i < eventRows.length - 1; i++) {
                    setRow(eventRows, i, eventRows[i + 1][0], eventRows[i+1][1]);
                }
                setRow(eventRows, eventRows.length - 1, 0, 0);
                modified = true;
            }

            return modified;
        }
        return false;
    }

    private static void setRow(int[][] arrays, int idx, int id, int value) {
        arrays[idx][0] = id;
        arrays[idx][1] = value;
    }


    /**
     * Returns the stored count for itemId. A missing id, a missing table or a negative count all
     * give 0.
     */
    public static int getItemCount(int itemId) {
        if (eventRows != null && eventRows.length > 0) {
            for (int i = 0; i < eventRows.length; i++) {
                if (eventRows[i][0] == itemId) {
                    if (eventRows[i][1] >= 0) {
                        return eventRows[i][1];
                    } else {
                        return 0;
                    }
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * True only when itemId has a row with a positive count.
     */
    public static boolean isFixedId(int itemId) {
        boolean isShortId = false;
        if (eventRows == null) {
            return false;
        }
        int idx = -1;
        for (int i = 0; i < eventRows.length; i++) {
            if (itemId == eventRows[i][0] && eventRows[i][1] > 0) {
                idx = i;
                break;
            }
        }
        if (idx != -1) {
            isShortId = true;
        }
        return isShortId;
    }

    /**
     * Marks the focused slot, but only while the list on tab focusIndex is shown. The slot sits on
     * a three-column grid: focusSlot % 3 gives the column and focusSlot / 3 the row. Positions
     * come from bounds2 after the drawRect(bounds2, 22, 5) call, and the row position includes the
     * coins scroll offset.
     */
    public static void initPhysicsGrid() {
        if (focusIndex >= 0 && focusSlot >= 0) {

            if (GameScreen.eventCount == focusIndex) {
                drawRect(bounds2, 22, 5);
                GameScreen.playEffect(bounds2[2] + ((focusSlot % 3) * (GameScreen.colWidth + 10)), (bounds2[1] + bounds2[3]) / 2 + ((focusSlot / 3) * (GameScreen.cursorCell + 10)) + coins, 2);
            }
        }
    }

    /**
     * Recomputes mapOrigin, the most negative scroll offset for the current tab. It is clamped so
     * it is never above 0.
     */
    private static void updateLatch() {
        int tmpId1 = 0;
        switch (eventCount) {
            case 0:
                tmpId1 = 0;
                if (eventRows != null && eventRows.length > 0) {
                    // Counts leading used rows and stops at the first empty one. This relies on
                    // addItem and removeItem keeping the used rows packed at the front.
                    for (int j = 0; j < eventRows.length; j++) {
                        if (eventRows[j][0] >= 0 && eventRows[j][1] > 0) {
                            tmpId1++;
                        } else {
                            break;
                        }
                    }
                }
                itemCount = tmpId1;

                boolean divisible = false;
                if (itemCount % 3 == 0) {
                    divisible = true;
                }
                // Items form rows of three, each 10 + cursorCell tall. Example: 7 items with
                // cursorCell 50 make 3 rows, giving mapOrigin = cursorY2 - 180. Three items or
                // fewer never scroll.
                if (itemCount <= 3) {
                    mapOrigin = 0;
                } else {
                    if (divisible) {
                        mapOrigin = cursorY2 - (itemCount / 3) * (10 + GameScreen.cursorCell);
                    } else {
                        mapOrigin = cursorY2 - (itemCount / 3 + 1) * (10 + GameScreen.cursorCell);
                    }
                }
                break;
            case 1:
                // Tab 1 pages are bonusCount - 7 wide, and eight pages follow from mapOrigin2.
                mapOrigin = mapOrigin2 - 8 * (bonusCount - 7);
                break;
        }
        if (mapOrigin > 0) {
            mapOrigin = 0;
        }
    }

    /**
     * Works out from the current scroll offset which entries are visible, first refreshing
     * mapOrigin. On tab 1, bonusCount must differ from 7 or the divisions by the page width throw
     * ArithmeticException.
     */
    public static void hideMenuPanel() {
        updateLatch();

        switch (eventCount) {
            case 0:
                cursorSlot = 2;
                // coins is the negative vertical scroll. Example with cursorCell 50, coins -130,
                // listViewHeight 300 and cursorSlot 2: elapsed = (130/60)*3 = 6 and bonus = 6 + (5
                // + 2)*3 - 1 = 26, capped at itemCount - 1. The two extra rows keep partly visible
                // rows hit-testable.
                elapsed = (-coins / (cursorCell + 10)) * 3;
                if (elapsed < 0) {
                        elapsed = 0;
                }
                bonus = elapsed + (listViewHeight / (cursorCell + 10) + cursorSlot) * 3 - 1;
                if (bonus >= itemCount) {
                        bonus = itemCount - 1;
                }
                break;
            case 1:
                if (baseX <= 0) {
                    elapsed = Math.abs(baseX) / (bonusCount - 7);
                    if (elapsed < 0) {
                        elapsed = 0;
                    }
                    bonus = elapsed + mapOrigin2 / (bonusCount - 7);
                    if (bonus >= 8) {
                        bonus = 7;
                    }
    
                    // The page under baseX is rounded to the nearest page. Less than or exactly
                    // half a page past a boundary keeps the page to the left; more selects the
                    // next one. cacheB beyond bonus is then pulled back to bonus.
                    if (Math.abs(baseX) % (bonusCount - 7) <= (bonusCount - 7) / 2) {
                        setMenuId(elapsed);
                    } else if (Math.abs(baseX) % (bonusCount - 7) > (bonusCount - 7) / 2) {
                        setMenuId(elapsed + 1);
                    }
    
                    if (cacheB > bonus) {
                        setMenuId(bonus);
                    }
                }
                break;
        }
        if (mapOrigin > 0) {
            mapOrigin = 0;
        }
    }

    /**
     * Runs the horizontal pager. It hit-tests the slots of page cacheB and follows drags on
     * element 24/1 into baseX. When released, it eases baseX toward the nearest page edge and
     * clamps it between mapOrigin and 0.
     */
    public static void updateActors() {
        int i;
        slotCount = getSlotCount(cacheB);
        for (int g = 0; g < slotCount; g++) {
            i = g;
            int tmpSlotAllCount = bonusCount;
            int tmpEventId = baseX;
            // Slot i is centred at (2i+1)/(2*slotCount) of the width bonusCount - 16, shifted by
            // half of eventCount2 and by the page offset. Example: width 200 with 4 slots gives
            // 25, 75, 125, 175 before the shift.
            int slotX = (bonusCount - 16) * ((i << 1) + 1) / (slotCount << 1) - eventCount2 / 2 + cacheB * (bonusCount - 7) + baseX;
            // Slots are hit-tested only while isVisible is set, that is, after the pager has
            // settled on a page.
            if(isVisible) pickTouchTarget(25, 0, 0, slotX, 0, i);
        }

        cashMode = hitTestOffset(24, 1, 0, 0);
        if (GameBase.isPressed()) {
            inGameFlag = cashMode;
            int tmpPara = GameBase.pointerX;
        }

        if (GameBase.isReleased() && busyFlag == 0) {
            inGameFlag = false;
        }

        // While dragging, busyFlag holds the pointer distance from the drag start and is added to
        // baseX each frame.
        if (GameBase.isDragged() && inGameFlag) {
            busyFlag = GameBase.pointerX - GameBase.dragStartX;
        } else if (busyFlag == 0) {
            if (baseX > 0) {
                baseX = 0;
            } else if (Math.abs(baseX) % (bonusCount - 7) <= (bonusCount - 7) / 2) {
                int tmpTarget = -(Math.abs(baseX) / (bonusCount - 7)) * (bonusCount - 7);
                baseX += (tmpTarget - baseX) / 5;
                if((tmpTarget - baseX) / 5 == 0) {
                    isVisible = true;
                } else {
                    isVisible = false;
                }
            } else if (Math.abs(baseX) % (bonusCount - 7) > (bonusCount - 7) / 2) {
                int tmpTarget = -(Math.abs(baseX) / (bonusCount - 7) + 1) * (bonusCount - 7);
                baseX += (tmpTarget - baseX) / 5;
                if((tmpTarget - baseX) / 5 == 0) {
                    isVisible = true;
                } else {
                    isVisible = false;
                }
            } else if (baseX < mapOrigin) {
                baseX = mapOrigin;
            }
        }

        if (busyFlag != 0 && inGameFlag) {
            isVisible = false;
            baseX += busyFlag;
            if (baseX > 0) {
                baseX = 0;
            } else if (baseX < mapOrigin) {
                baseX = mapOrigin;
            }
        }
        // The drag value decays to 4/5 each frame, e.g. 20, 16, 12, 9, 7, 5, 4, 3, 2, 1, 0, giving
        // a short glide after release. Any remaining glide keeps the slots from being hit-tested.
        if (busyFlag != 0) {
            busyFlag = (busyFlag * 4) / 5;
        }
        if (busyFlag != 0) isVisible = false;
    }

    /**
     * The vertical counterpart of updateActors for tab 0. Visible items elapsed..bonus are
     * hit-tested at their grid cells. Drags on element 22/0 move coins, which is clamped between
     * mapOrigin and 0, and the drag value decays to 4/5 each frame.
     */
    public static void updateViewport() {
        for (int i = elapsed; i <= bonus; i++) {
            pickTouchTarget(22, 1,  6, (i % 3) * (GameScreen.colWidth + 10),  (i / 3) * (GameScreen.cursorCell + 10) + coins, i);
        }

        hasBonus = hitTestOffset(22, 0, 0, 0);

        if (GameBase.isPressed()) {
            confirmed = hasBonus;
        }
        if (GameBase.isReleased() && actionLock == 0) {
            confirmed = false;
        }

        if (GameBase.isDragged() && confirmed) {
            actionLock = GameBase.pointerY - GameBase.dragStartY;
        }

        if (actionLock != 0 && confirmed) {
            coins += actionLock;
            if (coins > 0) {
                coins = 0;
            } else if (coins < mapOrigin) {
                coins = mapOrigin;
            }
        }

        if (actionLock != 0) {
            actionLock = (actionLock * 4) / 5;
        }
    }

    /**
     * Example: energyLeft 25 gives 25/10 + 2 = 4.
     */
    public static int releaseFocusActors() {
        return (energyLeft / 10) + 2;
    }

    /**
     * Reads the reward from rewardTable at row level - 1 and column energy. Level is capped at 50
     * and energy at 60, so level 72 with energy 75 reads [49][60]. The table is loaded on demand
     * and set to null again before returning, so every call loads it anew. A level or energy of 0
     * or less returns 0.
     */
    public static int refreshDrawQueue() {
        if (rewardTable == null) {
            GameScreen.loadArrayById(4, 2);
        }
        int cityLevel = Player.getStat(0);
        int value = 0;
        if (rewardTable != null && cityLevel > 0 && energyLeft > 0) {
            int level = cityLevel;
            int energy = energyLeft;
            if (cityLevel > 50) {
                level = 50;
            }
            if (energy >= 61) {
                energy = 60;
            }
            value = rewardTable[level - 1][energy];
        }
        if (rewardTable != null) {
            rewardTable = null;
        }
        return value;
    }

    /**
     * Game time in whole seconds.
     */
    public static int updateFrame2() {
        return (int) (GameScreen.getGameTime() / 1000L);
    }

    /**
     * Runs at most once per day, with days taken as game seconds / 86400. A day at or before
     * cursorY3 returns at once. Otherwise energyLeft starts from clickRow and is then adjusted
     * against animStep. A gap of exactly one day adds 1. A longer gap sets energyLeft to 1 when
     * animStep is 0, or sets hasTarget otherwise. Example: animStep 100 and day 101 give clickRow
     * + 1.
     */
    public static void resetState() {
        if (cursorY3 >= updateFrame2() / 86400) {
            return;
        }
        animDelay = updateFrame2() / 86400;
        energyLeft = clickRow;
        if (animDelay > animStep) {
            if (animDelay - animStep > 1) {
                if (animStep == 0) {
                    energyLeft = 1;
                } else {
                    hasTarget = true;
                }
            } else {
                energyLeft = energyLeft + 1;
            }
            canInteract = true;

        }
    }

    /**
     * Draws element 3 of screen 35 at x = (moveStep + 1) * elementId - scrollDir, the same
     * position setState2Camera uses.
     */
    public static void scrollStep(int elementId) {
        drawElements(35, 3, 3, (moveStep + 1) * elementId - scrollDir, 0, elementId, -1);
    }

    /**
     * dirty2 is cleared before rendering, so a render request made during renderWorld is kept for
     * the next call.
     */
    public static void findSpriteAt() {
        if (dirty2) {
            dirty2 = false;
            GameScreen.renderWorld();
        }
    }

    /**
     * Sets activeTaskCount (0, 1 or 2), which anyBlockedInArea case 35 writes into field 8 of this
     * element, then draws element 0. tmp2 is the element's day in the current block of five;
     * values of 0 or less wrap by +5. Example with energyLeft 7 (7 % 5 = 2): day 1 gives 0, day 2
     * gives 1, days 3-4 give 2, and days above 5 always give 2.
     */
    public static void setState2Camera(int elementId) {
        int tmp = (moveStep + 1) * elementId - scrollDir;
        activeTaskCount = -1;
        int tmp2 = elementId + 1;
        if (tmp2 <= 0) {
            tmp2 += 5;
        }
        if (tmp2 > 5) {
            activeTaskCount = 2;
        } else if (tmp2 == 5) {
            activeTaskCount = 2;
            if (energyLeft % 5 == 0) {
                activeTaskCount = 1;
            }
        } else {
            if (energyLeft % 5 == 0) {
                activeTaskCount = 0;
                if (tmp2 == 5) {
                    activeTaskCount = 1;
                }
            } else {
                activeTaskCount = 2;
                if (tmp2 < energyLeft % 5) {
                    activeTaskCount = 0;
                } else if (tmp2 == energyLeft % 5) {
                    activeTaskCount = 1;
                }
            }

            if ((energyLeft % 5 == 0) && hasTarget) {
                activeTaskCount = 2;
            }
        }

        int bx = activeTaskCount;
        drawElements(35, 0, 2, tmp, 0, elementId, -1);
    }
}
