/**
 * Static helpers that keep all their state in GameState fields and draw through
 * GameScreenController panel ranges. They cover a four-column stock grid and a 22-row horizontal
 * collection strip, each scrolled by drag, momentum and snapping; a five-cell daily streak strip
 * counted in whole server days; a numbered step machine (tutorialState) whose per-frame
 * drawStatePanel and handleStateAction queue hint bubbles, point an arrow sprite and advance on
 * pressed buttons or met conditions; a sliding banner for rewards and completed collections; and
 * sound on channel 0 with throttling and replacement rules. loadLayoutMetrics and loadStageCounts
 * fill the sizes that the grid, strip and day-cell positions are computed from, so they run before
 * that drawing. buildLabel supplies panel element texts by panel and element number, and several
 * draw paths set shared state such as dayCellState or tmpRect just before the panel that reads it.
 */
public final class StageScreen {
    /**
     * Draws the six elements of grid cell cellIndex for stock entry itemIndex, choosing how from
     * column 0 of layoutData[20][element]: 1 draws with a visibility check, 2 draws the item
     * image, 3 draws a buildLabel text, 4 draws a plain element, and any other value is skipped.
     */
    public static void drawGridCells(int itemIndex, int cellIndex) {
        // Cells run four per row; e.g. cellIndex 6 with cellWidth 50 gives column 2, x = 2 * 72 =
        // 144, and row 1, y = cellHeight + 10 + gridScrollY, the same arithmetic drawCells and
        // drawCursorMarker use.
        int x = cellIndex % 4 * (GameState.cellWidth + 22);
        int y = cellIndex / 4 * (GameState.cellHeight + 10) + GameState.gridScrollY;
        int itemId = GameState.stockItems[itemIndex][0];

        for (int element = 1; element <= 6; element++) {
            switch (GameState.layoutData[20][element][0]) {
                case 1: {
                    boolean visible = GameScreenController.isElementVisible(20, element, cellIndex);
                    DrawUtil.drawElement(Canvas.graphics, 20, element, visible, false, x, y);
                    break;
                }
                case 2:
                    // drawAlpha is reset to 100 before prepareElement so a value left by an
                    // earlier element cannot trigger the alpha layer; prepareElement may change it
                    // for this element.
                    GameState.drawAlpha = 100;
                    GameScreenController.prepareElement(20, element, itemId);
                    // Layer 18 with alpha is used only for tinted elements whose alpha is no
                    // longer 100; endLayer below is guarded by the same test, so the layer is
                    // opened and closed as a pair.
                    if (GameScreenController.isElementTinted(20, element) && GameState.drawAlpha != 100) {
                        Canvas.beginLayer(18);
                        Canvas.setLayerAlpha(18, 1, GameState.drawAlpha);
                    }

                    GameState.drawItemImage(Canvas.graphics, 20, element, false, x, y, GameState.gridImages);
                    if (GameScreenController.isElementTinted(20, element) && GameState.drawAlpha != 100) {
                        Canvas.endLayer(18);
                    }
                    break;
                case 3: {
                    // Column -1 because panel 20 labels only read the stock entry, not a
                    // collection slot.
                    String label = buildLabel(20, element, itemIndex, -1);
                    GameState.drawLabel(Canvas.graphics, label, 20, element, x, y);
                    break;
                }
                case 4:
                    GameState.drawElement(Canvas.graphics, 20, element, x, y);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Advances the daily streak when the server clock has entered a new day since the last claim,
     * with days as whole multiples of 86400 seconds from getTimeSeconds. The streak starts from
     * savedStreak: one day after lastDay adds 1, a larger gap sets streakBroken (or restarts at 1
     * while lastDay is still 0), and either way dailyPending is set. Example: lastDay 100 and
     * today 101 give savedStreak + 1; today 103 keeps the streak and sets streakBroken.
     */
    public static void updateDayCounter() {
        // lastClaimDay is written by markDayStart, so once today is claimed every later call on
        // the same day returns here.
        if (GameState.lastClaimDay >= getTimeSeconds() / 86400) {
            return;
        }

        GameState.currentDay = getTimeSeconds() / 86400;
        GameState.dayStreak = GameState.savedStreak;
        // Today equal to or earlier than lastDay changes nothing beyond restoring dayStreak from
        // savedStreak.
        if (GameState.currentDay > GameState.lastDay) {
            if (GameState.currentDay - GameState.lastDay > 1) {
                if (GameState.lastDay == 0) {
                    GameState.dayStreak = 1;
                } else {
                    GameState.streakBroken = true;
                }
            } else {
                GameState.dayStreak++;
            }

            GameState.dailyPending = true;
        }
    }

    /**
     * Restarts the caret blink cycle and puts defaultInputText back into the input text that
     * buildLabel shows on panel 40 element 3.
     */
    public static void resetSelectionIndex() {
        GameState.blinkTick = 0;
        GameState.inputText = GameState.defaultInputText;
    }

    /**
     * Both sound flags are set together; turning sound off also stops every playing sound through
     * resetHandles, while turning it on starts nothing.
     */
    public static void setActive(boolean enabled) {
        GameState.soundEnabled = enabled;
        GameState.soundSetting = enabled;
        if (!enabled) {
            resetHandles();
        }
    }

    /**
     * Per-frame logic of the step machine: reads tutorialState and either updates a panel range,
     * waits, or calls advanceStateAndReset when the step's condition holds. pressedButton is
     * compared with the value each step expects (0, 3 or 13). States 3, 4, 10 and 11 have no
     * condition here and return at once.
     */
    public static void handleStateAction() {
        switch (getCurrentState()) {
            case 1:
            case 9:
                // States 1 and 9 keep element 18 of panel 58 updated, the same element closeStage
                // updates.
                GameScreenController.updatePanelRange(58, 18, 18, 0, 0, -1);
                return;
            case 2:
                if (GameState.pressedButton == 0) {
                    advanceStateAndReset();
                    return;
                }
                break;
            case 3:
                return;
            case 4:
            case 10:
            case 11:
                return;
            case 5: {
                // The target object id comes from the first row of tutorialTargets, as in
                // drawStatePanel's states 5, 6 and 12.
                int objectId = GameState.tutorialTargets[0][0];
                int objectIndex = GameScreenController.findObjectIndex(objectId);
                // Panel 12 is updated only while the current map is the one holding the target and
                // tutorialShown is still false.
                if (GameScreenController.getCurrentMap() == GameState.getObjectMap(objectId) && !GameState.tutorialShown) {
                    GameScreenController.updatePanelRange(12, 10, 10, 0, 0, objectIndex);
                }

                if (GameState.pressedButton == 3) {
                    GameScreenController.updatePanelRange(17, 1, 1, 0, 0, 0);
                    return;
                }
                break;
            }
            case 6:
                if (GameState.pressedButton == 13) {
                    advanceStateAndReset();
                    return;
                }
                break;
            case 7: {
                int objectId = GameState.tutorialTargets[0][0];
                // Advances once at least one actor with the target id exists and its usage is
                // above 1; otherwise the step only does the -1 panel update and returns.
                if (ActorQuery.countActorsOfId(objectId) > 0 && GameUi.getUsage(objectId) > 1) {
                    advanceStateAndReset();
                    return;
                }

                GameScreenController.updatePanelRange(-1, -1, -1, 0, 0, 0);
                return;
            }
            case 8:
                // While no start time is recorded and stat 0 equals 1, each call adds 3 to stat 1.
                if (GameState.tutorialStartTime == 0 && GameUi.getStat(0) == 1) {
                    GameUi.addToStat(1, 3);
                }

                // tutorialCheckTime follows the clock once stat 0 reaches 2; the step advances
                // when it is at least 2 seconds past a non-zero tutorialStartTime.
                if (GameUi.getStat(0) >= 2) {
                    GameState.tutorialCheckTime = getTimeSeconds();
                }

                if (GameState.tutorialStartTime != 0 && GameState.tutorialStartTime != 0 && GameState.tutorialCheckTime - GameState.tutorialStartTime >= 2) {
                    advanceStateAndReset();
                    return;
                }
                break;
            case 12:
                // Advances when mission object 10001 reports state 4 or higher; the panel update
                // below still runs in the same call.
                if (Mission.getObjectStateById(10001) >= 4) {
                    advanceStateAndReset();
                }

                GameScreenController.updatePanelRange(-1, -1, -1, 0, 0, 0);
                return;
            case 13:
                // Final step: button 0 sets pendingReturn, switches the loop to state 10 and,
                // through markDayStart, ends the tutorial and records today's claim day.
                if (GameState.pressedButton == 0) {
                    GameState.pendingReturn = true;
                    GameLoop.changeState(10);
                    markDayStart();
                }
                break;
            default:
                break;
        }
    }

    private static void showHintPanel() {
        GameScreenController.drawPanelRange(35, 6, 7, 0, 0, -1, -1);
    }

    public static int getStep() {
        return GameState.tutorialStep;
    }

    /**
     * Caches the layout sizes used by the grid and the row strip. drawGridCells, drawCells,
     * updateScrollRange and the row drawing divide by or multiply with these values, so this runs
     * before them. tmpRect is filled as left, top, right, bottom, so a width is [2] - [0] and a
     * height [3] - [1].
     */
    public static void loadLayoutMetrics() {
        GameState.gridViewHeight = Gfx.getElementValue(20, 0, 5);
        GameState.gridAreaHeight = Gfx.getElementValue(20, 0, 6);
        GameState.gridBounds[0] = Gfx.getElementValue(20, 0, 3);
        // gridBounds holds a start value and that start plus the visible height; rowBounds below
        // is the same along x using rowViewWidth.
        GameState.gridBounds[1] = GameState.gridBounds[0] + GameState.gridViewHeight;
        // The cell size is taken from frame 59 of sprite set 18 rather than from a layout element.
        GameState.spriteSets[18].getFrameBounds(GameState.tmpRect, 59, 0, 0, 0);
        GameState.cellWidth = GameState.tmpRect[2] - GameState.tmpRect[0];
        GameState.cellHeight = GameState.tmpRect[3] - GameState.tmpRect[1];
        GameState.rowViewWidth = Gfx.getElementValue(22, 1, 5);
        GameState.rowBounds[0] = Gfx.getElementValue(22, 1, 3);
        GameState.rowBounds[1] = GameState.rowBounds[0] + GameState.rowViewWidth;
        Gfx.getElementRect(GameState.tmpRect, 22, 0, false);
        GameState.rowWidth = GameState.tmpRect[2] - GameState.tmpRect[0];
        Gfx.getElementRect(GameState.tmpRect, 23, 0, false);
        GameState.tileWidth = GameState.tmpRect[2] - GameState.tmpRect[0];
    }

    private static void showHeader(int row) {
        GameScreenController.drawPanelRange(21, 0, 10, 0, 0, row, -1);
    }

    /**
     * Opens dialog 1 for the collection row holding itemId and returns true; returns false,
     * opening nothing, when no row holds it.
     */
    public static boolean tryUseSlot(int itemId) {
        boolean used = false;
        int row;
        if ((row = findSlotIndex(itemId)) != -1) {
            used = true;
            GameState.openDialog(1, row);
        }

        return used;
    }

    /**
     * Number of slots in a collection row, taken as the highest slot index 0 to 3 with a
     * non-negative id plus one, so gaps below it still count. Example: ids {5, -1, 7, -1} give 3.
     * A row outside 0..21 or with all four slots negative gives -1, and callers' slot loops then
     * run zero times.
     */
    private static int getSlotCount(int row) {
        if (row >= 0 && row < 22) {
            if (GameState.collectionData[row][3] >= 0) {
                return 4;
            }

            if (GameState.collectionData[row][2] >= 0) {
                return 3;
            }

            if (GameState.collectionData[row][1] >= 0) {
                return 2;
            }

            if (GameState.collectionData[row][0] >= 0) {
                return 1;
            }
        }

        return -1;
    }

    /**
     * Count of the first stock entry with this id; a negative stored count, a missing id and a
     * missing or empty array all give 0.
     */
    public static int getStockCount(int itemId) {
        if (GameState.stockItems == null || GameState.stockItems.length <= 0) {
            return 0;
        }

        for (int i = 0; i < GameState.stockItems.length; i++) {
            if (GameState.stockItems[i][0] == itemId) {
                if (GameState.stockItems[i][1] >= 0) {
                    return GameState.stockItems[i][1];
                }

                return 0;
            }
        }

        return 0;
    }

    /**
     * Clears skipNextCheck, but only while the tutorial is running.
     */
    public static void checkPendingFlag() {
        if (!isRunning()) {
            return;
        }

        if (GameState.skipNextCheck) {
            GameState.skipNextCheck = false;
        }
    }

    /**
     * Reads levelTable with the level from stat 0 capped at 50 and the streak capped at 60; e.g.
     * level 72 and streak 90 read levelTable[49][60]. Returns 0 when the table is absent, the
     * level is not positive or the streak is 0 or less. Rows are indexed by level - 1 but columns
     * by the streak itself, so each row needs 61 entries.
     */
    public static int lookupLevelValue() {
        int level = GameUi.getStat(0);
        int value = 0;
        if (GameState.levelTable != null && level > 0 && GameState.dayStreak > 0) {
            if (level > 50) {
                level = 50;
            }

            int streak = GameState.dayStreak;
            if (streak >= 61) {
                streak = 60;
            }

            value = GameState.levelTable[level - 1][streak];
        }

        return value;
    }

    /**
     * Drops the hint queue when the pointer is released or a close was requested.
     */
    public static void refreshIfNeeded() {
        if (Canvas.isPointerReleased() || GameState.closeRequested) {
            clearSelection();
        }
    }

    /**
     * Recomputes scroll bounds, then the first and last visible indexes for the list mode: 0 is
     * the four-column stock grid, 1 the 22-row collection strip. drawCells and drawRowsAndCursor
     * draw only firstVisible to lastVisible.
     */
    public static void updateScrollRange() {
        recalcScrollBounds();
        switch (GameState.listMode) {
            case 0:
                GameState.extraRows = 2;
                // Rows scrolled past, times four cells per row. Example: gridScrollY -150 and
                // cellHeight 60 give 150 / 70 = 2 rows, so firstVisible is 8.
                GameState.firstVisible = -GameState.gridScrollY / (GameState.cellHeight + 10) * 4;
                if (GameState.firstVisible < 0) {
                    GameState.firstVisible = 0;
                }

                // Adds the rows that fit in the view plus two extra rows, then clamps to the last
                // stock entry. Continuing with gridViewHeight 200: 8 + (2 + 2) * 4 - 1 = 23, cut
                // to stockCount - 1 when fewer items exist; with no stock lastVisible becomes -1
                // and no cell is drawn.
                GameState.lastVisible = GameState.firstVisible + (GameState.gridViewHeight / (GameState.cellHeight + 10) + GameState.extraRows) * 4 - 1;
                if (GameState.lastVisible >= GameState.stockCount) {
                    GameState.lastVisible = GameState.stockCount - 1;
                }
                break;
            case 1:
                // Only a zero or negative offset picks a row; a positive offset leaves the indexes
                // and selection as they were.
                if (GameState.rowScrollX <= 0) {
                    GameState.firstVisible = Canvas.abs(GameState.rowScrollX) / (GameState.rowWidth + 5);
                    if (GameState.firstVisible < 0) {
                        GameState.firstVisible = 0;
                    }

                    GameState.lastVisible = GameState.firstVisible + GameState.rowViewWidth / (GameState.rowWidth + 5);
                    if (GameState.lastVisible >= 22) {
                        GameState.lastVisible = 21;
                    }

                    // Selects the row whose start is nearer. With rowWidth 95 the step is 100, so
                    // offset -260 has remainder 60, more than half of 100, and row 3 is selected
                    // rather than row 2.
                    if (Canvas.abs(GameState.rowScrollX) % (5 + GameState.rowWidth) <= (5 + GameState.rowWidth) / 2) {
                        setScrollTarget(GameState.firstVisible);
                    } else if (Canvas.abs(GameState.rowScrollX) % (5 + GameState.rowWidth) > (5 + GameState.rowWidth) / 2) {
                        setScrollTarget(GameState.firstVisible + 1);
                    }

                    // Keeps the selection from pointing past the last visible row.
                    if (GameState.selectedRow > GameState.lastVisible) {
                        setScrollTarget(GameState.lastVisible);
                    }
                }
                break;
            default:
                break;
        }

        if (GameState.minScroll > 0) {
            GameState.minScroll = 0;
        }
    }

    /**
     * Draws three parts of panel 67 in order: elements 0 to 8, the reward count elements, then the
     * bottom range chosen by demo mode.
     */
    public static void refreshPanels() {
        showHeaderPanel();
        showCountPanel();
        showStagePanel();
    }

    private static void showEmptyPanel() {
        GameScreenController.drawPanelRange(32, 0, 0, 0, 0, -1, -1);
    }

    /**
     * Demo mode uses elements 18 to 21 of panel 67, otherwise 22 to 23; drawStatusBanner updates
     * the same range.
     */
    private static void showStagePanel() {
        int first = 18;
        int last = 21;
        if (!ScreenController.isDemoMode()) {
            first = 22;
            last = 23;
        }

        GameScreenController.drawPanelRange(67, first, last, 0, 0, -1, -1);
    }

    /**
     * Draws one day cell of the streak strip at index * (dayCellWidth + 1) - dayScrollX.
     * computeTileState runs first because buildLabel panel 33 element 1 reads dayCellState while
     * this panel is drawn.
     */
    private static void drawRowItem(int index) {
        int x = (GameState.dayCellWidth + 1) * index - GameState.dayScrollX;
        computeTileState(index);
        GameScreenController.drawPanelRange(33, 0, 2, x, 0, index, -1);
    }

    /**
     * After the common elements 0 to 5 of panel 35, languageId 17 shows elements 8 to 9 and any
     * other language elements 6 to 7.
     */
    private static void showBonusPanel() {
        showFirstPanel();
        if (GameState.languageId == 17) {
            showAlertPanel();
        } else {
            showHintPanel();
        }
    }

    private static void setStep(int step) {
        GameState.tutorialStep = step;
    }

    /**
     * Centres tile slot of count across the strip row, leaving 16 pixels of the row width out.
     * Example: rowWidth 116, count 4, slot 1 and tileWidth 20 give 100 * 3 / 8 = 37, minus 10, so
     * x + 27.
     */
    private static void drawCellTile(int row, int slot, int count, int x) {
        GameScreenController.drawPanelRange(23, 0, 14, (GameState.rowWidth - 16) * (slot * 2 + 1) / (count * 2) - GameState.tileWidth / 2 + x, 0, row, slot);
    }

    /**
     * Clears the touch indexes, then updates the stage buttons and, when bannerOnClose is set,
     * starts the collection banner.
     */
    public static void resetTouchIndices() {
        GameState.touchedMenu = -1;
        GameState.touchedItem = -1;
        GameState.touchedParam = -1;
        drawStatusBanner();
    }

    /**
     * Per-frame drawing for the step machine: queues the step's hint ids, points the arrow sprite
     * at the screen element or actor to press, and centres the camera once. Nothing is drawn while
     * a dialog is open, except in states 1 and 9. Hints are queued only when the step is 0 and
     * nothing is queued, so drawing every frame does not restart the sequence.
     */
    public static void drawStatePanel() {
        if (GameUi.dialogOpen && getCurrentState() != 1 && getCurrentState() != 9) {
            return;
        }

        switch (getCurrentState()) {
            case 1: {
                int[] hints = new int[]{0, 1, 2, 3, 4, 5};
                // Forcing screenDirty darkens the screen with the overlay each time this state is
                // drawn.
                GameState.screenDirty = true;
                clearScreenIfDirty();
                if (getStep() == 0 && GameState.hintQueue == null) {
                    queueItems(hints);
                    return;
                }
                break;
            }
            case 2:
                return;
            case 3: {
                int[] hints = new int[]{6};
                if (GameState.pressedButton == 0) {
                    if (getStep() == 0 && GameState.hintQueue == null) {
                        queueItems(hints);
                        // paintOk is turned off after queueing here, unlike states 1 and 9, which
                        // keep the true value queueItems sets.
                        setPaintOk(false);
                    }

                    Gfx.getElementRect(GameState.tmpRect, 8, 55, false);
                    // Direction 1 arrow at the horizontal centre of element 55 on panel 8, at its
                    // top edge.
                    drawFloatingLabel((GameState.tmpRect[0] + GameState.tmpRect[2]) / 2 + 1, GameState.tmpRect[1], 1);
                    return;
                }
                break;
            }
            case 4: {
                int[] hints = new int[]{7};
                if (GameState.pressedButton == 0) {
                    if (getStep() == 0 && GameState.hintQueue == null) {
                        queueItems(hints);
                        setPaintOk(false);
                    }

                    Gfx.getElementRect(GameState.tmpRect, 8, 43, false);
                    // 36 pixels in from the element's left edge, vertically centred.
                    drawFloatingLabel(GameState.tmpRect[0] + 36, (GameState.tmpRect[1] + GameState.tmpRect[3]) / 2, 3);
                    return;
                }
                break;
            }
            case 5: {
                int objectId = GameState.tutorialTargets[0][0];
                if (GameState.pressedButton == 2) {
                    GameScreenController.focusObject(objectId);
                }

                // Reset here so the next step that centres the camera does it once again.
                GameState.arrowShown = false;
                return;
            }
            case 6: {
                int objectId = GameState.tutorialTargets[0][0];
                int[] hints = new int[]{8};
                if (GameState.pressedButton == 0) {
                    if (getStep() == 0 && GameState.hintQueue == null) {
                        queueItems(hints);
                        setPaintOk(false);
                    }

                    // Relies on an actor with the target id being present, since the result is
                    // used directly.
                    VillageObject actor = ActorCursor.findActor(objectId);
                    actor.getBounds(GameState.tmpRect);
                    // World bounds are turned into screen coordinates; the arrow sits half a tile
                    // above the actor's top.
                    drawFloatingLabel(GameLoop.toScreenX(GameState.tmpRect[0]), GameLoop.toScreenY(GameState.tmpRect[1]) - GameState.tileHeight / 2, 1);
                    // arrowShown makes the camera centre on the actor once per state instead of
                    // every frame.
                    if (!GameState.arrowShown) {
                        Gfx.centerOn(GameState.tmpRect[0], GameState.tmpRect[1]);
                        GameState.arrowShown = !GameState.arrowShown;
                    }
                    return;
                }
                break;
            }
            case 7:
                if (GameState.pressedButton == 13) {
                    Gfx.getElementRect(GameState.tmpRect, 15, 12, false);
                    drawFloatingLabel(GameState.tmpRect[2], (GameState.tmpRect[1] + GameState.tmpRect[3]) / 2, 2);
                    // Drawing the arrow here also clears the hint queue each frame, so no hint
                    // stays queued while button 13 is pressed.
                    clearSelection();
                    return;
                }
                break;
            case 8:
                return;
            case 9: {
                int[] hints = new int[]{9, 10, 11, 12, 13, 14, 15};
                GameState.screenDirty = true;
                clearScreenIfDirty();
                // Queues hints 9 to 15 while the step is within the seven entries; queueItems
                // keeps an existing queue, so the array is installed only while none is queued.
                if (getStep() <= hints.length - 1) {
                    queueItems(hints);
                }

                GameState.arrowShown = false;
                return;
            }
            case 10: {
                if (!GameState.arrowShown) {
                    // Centres the camera 20 pixels below the base of the first targetObjects
                    // actor, once per state.
                    VillageObject actor = ActorCursor.findActor(GameState.targetObjects[0][0]);
                    actor.getBaseBounds(GameState.tmpRect);
                    Gfx.centerOn(GameState.tmpRect[0], GameState.tmpRect[1] + 20);
                    GameState.arrowShown = !GameState.arrowShown;
                }

                int[] hints = new int[]{16};
                if (GameState.pressedButton == 0 && getStep() == 0 && GameState.hintQueue == null) {
                    queueItems(hints);
                    setPaintOk(false);
                    return;
                }
                break;
            }
            case 11:
                if (GameState.pressedButton == 0) {
                    Gfx.getElementRect(GameState.tmpRect, 8, 37, false);
                    drawFloatingLabel(GameState.tmpRect[2], GameState.tmpRect[1] - GameState.tileHeight / 2, 2);
                }

                GameState.arrowShown = false;
                return;
            case 12: {
                int objectId = GameState.tutorialTargets[0][0];
                if (GameState.pressedButton == 0 && GameUi.getUsage(objectId) <= 2) {
                    VillageObject actor = ActorCursor.findActor(objectId);
                    actor.getBounds(GameState.tmpRect);
                    // Actors of kind 2 or 3 get the arrow 100 pixels above their top instead of
                    // 40.
                    if (actor.kind != 2 && actor.kind != 3) {
                        drawFloatingLabel(GameLoop.toScreenX(GameState.tmpRect[0]), GameLoop.toScreenY(GameState.tmpRect[1]) - 40, 1);
                    } else {
                        drawFloatingLabel(GameLoop.toScreenX(GameState.tmpRect[0]), GameLoop.toScreenY(GameState.tmpRect[1]) - 100, 1);
                    }

                    // The highlight set here is not cleared anywhere in this class.
                    actor.setHighlight(1);
                    if (!GameState.arrowShown) {
                        Gfx.centerOn(GameState.tmpRect[0], GameState.tmpRect[1]);
                        GameState.arrowShown = !GameState.arrowShown;
                    }
                }

                // Button 13 adds a second arrow beside element 12 of panel 15, as state 7 does.
                if (GameState.pressedButton == 13) {
                    Gfx.getElementRect(GameState.tmpRect, 15, 12, false);
                    drawFloatingLabel(GameState.tmpRect[2], (GameState.tmpRect[1] + GameState.tmpRect[3]) / 2, 2);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the streak strip: panel 32, then the broken-streak panels or the top bar, then five
     * day cells and four items between them, clipped by beginPanel and endPanel. While dayScrollX
     * is positive the next five cells (5 to 9) are drawn too, and while it is negative the
     * previous five (-5 to -1), so cells slide in from either side during a scroll.
     */
    public static void drawBoardFrame() {
        clearScreenIfDirty();
        showEmptyPanel();
        if (GameState.streakBroken) {
            showBonusPanel();
        } else {
            showTopBar();
        }

        GameScreenController.beginPanel(32, 1);

        for (int i = 0; i < 5; i++) {
            drawRowItem(i);
        }

        for (int i = 0; i < 4; i++) {
            drawColItem(i);
        }

        if (GameState.dayScrollX > 0) {
            for (int i = 5; i < 10; i++) {
                drawRowItem(i);
            }

            for (int i = 5; i < 9; i++) {
                drawColItem(i);
            }
        }

        if (GameState.dayScrollX < 0) {
            for (int i = -5; i < 0; i++) {
                drawRowItem(i);
            }

            for (int i = -5; i < -1; i++) {
                drawColItem(i);
            }
        }

        // After a broken streak, headers are drawn on cells from dayStreak % 5 up to 4; e.g.
        // streak 7 covers cells 2, 3 and 4.
        if (GameState.streakBroken) {
            for (int i = GameState.dayStreak % 5; i < 5; i++) {
                drawRowHeader(i);
            }
        }

        GameScreenController.endPanel();
    }

    /**
     * Stops channel 0 when it is playing the given track; negative tracks, and sound that is not
     * ready, are ignored.
     */
    public static void notifyItemUse(int track) {
        if (GameState.soundReady) {
            if (track < 0) {
                return;
            }

            for (int i = 0; i < 1; i++) {
                if (GameFlow.findTrack(GameSprite.getChannelSound(0), GameState.soundBank) == track) {
                    releaseSlot(0);
                }
            }
        }
    }

    /**
     * Recomputes the packed state of the four slots in all 22 collection rows, then checks rows
     * for completion. A slot with usage 0 or less gets 1, or 0 when its required level is above
     * stat 0 or is -1 while no completed row rewards the item, or 5 for a type-3 item with at
     * least one actor; usage 1 to 4 raise the state to usage + 1. Column 4 holds the row's own
     * state, and column 5 gates the start time.
     */
    public static void updateTileStates() {
        for (int row = 0; row < 22; row++) {
            boolean started = false;

            for (int slot = 0; slot <= 3; slot++) {
                int itemId = GameState.collectionData[row][slot];
                int itemType = GameScreenController.getItemType(itemId);
                int itemIndex = GameScreenController.getItemIndex(itemId, 100);
                int requiredLevel = 0;
                int usage = -1;
                // Usage is looked up only for type 2 items; every other item keeps -1 and takes
                // the first branch below.
                if (itemId >= 0 && itemType == 2) {
                    usage = GameUi.getUsage(itemId);
                }

                switch (itemType) {
                    case 2:
                        requiredLevel = GameState.buildingInfo[itemIndex][1];
                        break;
                    case 3:
                        requiredLevel = GameState.decorInfo[itemIndex][3];
                        break;
                    default:
                        break;
                }

                if (usage <= 0) {
                    GameState.tileStates[row][slot] = GameUi.packInt(1);
                    if (requiredLevel > GameUi.getStat(0)) {
                        GameState.tileStates[row][slot] = GameUi.packInt(0);
                    } else if (requiredLevel == -1 && !isSlotMaxed(GameState.collectionData[row][slot])) {
                        GameState.tileStates[row][slot] = GameUi.packInt(0);
                    }

                    if (itemType == 3 && ActorQuery.countActorsOfId(itemId) >= 1) {
                        GameState.tileStates[row][slot] = GameUi.packInt(5);
                    }
                } else if (usage == 1 && GameUi.passIntAlt(GameState.tileStates[row][slot]) < 2) {
                    GameState.tileStates[row][slot] = GameUi.packInt(2);
                    // started marks a slot entering state 2 in this pass; it triggers the start
                    // time below.
                    started = true;
                } else if (usage == 2 && GameUi.passIntAlt(GameState.tileStates[row][slot]) < 3) {
                    GameState.tileStates[row][slot] = GameUi.packInt(3);
                } else if (usage == 3 && GameUi.passIntAlt(GameState.tileStates[row][slot]) < 4) {
                    GameState.tileStates[row][slot] = GameUi.packInt(4);
                } else if (usage == 4 && GameUi.passIntAlt(GameState.tileStates[row][slot]) < 5) {
                    GameState.tileStates[row][slot] = GameUi.packInt(5);
                }
            }

            // The start time is stamped in whole seconds, once per row, and only while column 5's
            // state is not positive.
            if (started && GameUi.passIntAlt(GameState.tileStates[row][5]) <= 0 && GameState.collectionStartTimes[row] <= 0) {
                GameState.log("coll_start" + started + ",i=" + row);
                GameState.collectionStartTimes[row] = (int) (IapScreenController.now() / 1000L);
            }

            // At most one completion is reported: collectionComplete stops further checks, and the
            // finished row's column 4 becomes 5 so it is not found again.
            if (!GameState.collectionComplete && GameUi.passIntAlt(GameState.tileStates[row][4]) < 5) {
                int count = getSlotCount(row);
                boolean allDone = true;

                for (int slot = 0; slot < count; slot++) {
                    if (GameUi.passIntAlt(GameState.tileStates[row][slot]) < 5) {
                        allDone = false;
                    }
                }

                // Every slot reached 5: fires mission event 19 and remembers the row for the
                // banner and applyMissionReward.
                if (allDone) {
                    Mission.triggerEvent(19);
                    GameState.collectionComplete = true;
                    GameState.completedCollection = row;
                    GameState.tileStates[row][4] = GameUi.packInt(5);
                }
            }
        }
    }

    /**
     * Starts the banner for the completed collection off screen at -550 with sound 56;
     * updateFlashAnim then slides it in.
     */
    public static void beginCollapse() {
        GameState.bannerVisible = true;
        GameState.bannerOpening = true;
        GameState.bannerIndex = GameState.completedCollection;
        GameState.bannerOffset = -550;
        GameState.bannerShownTime = 0;
        GameState.bannerIsCollection = true;
        playSound(56);
    }

    /**
     * Draws the arrow right of element 5 of panel 20 for the cursor cell, only while both cursor
     * values are set and the cursor belongs to the current list mode; the cell offset uses the
     * four-column arithmetic of drawGridCells.
     */
    public static void drawCursorMarker() {
        if (GameState.cursorMode > -1 && GameState.cursorCell > -1) {
            if (GameState.listMode == GameState.cursorMode) {
                Gfx.getElementRect(GameState.tmpRect, 20, 5, false);
                drawFloatingLabel(GameState.tmpRect[2] + GameState.cursorCell % 4 * (GameState.cellWidth + 22), (GameState.tmpRect[1] + GameState.tmpRect[3]) / 2 + GameState.cursorCell / 4 * (GameState.cellHeight + 10) + GameState.gridScrollY, 2);
            }
        }
    }

    /**
     * slotCount is cached so drawSlotCellLeft can centre each slot, then the strip's drag is
     * updated.
     */
    public static void drawRowSlots() {
        GameState.slotCount = getSlotCount(GameState.selectedRow);

        for (int slot = 0; slot < GameState.slotCount; slot++) {
            drawSlotCellLeft(slot);
        }

        updateRowDrag();
    }

    /**
     * Switching list mode rewinds both scroll offsets and the first visible index before the
     * bounds and range are recomputed.
     */
    public static void setMode(int mode) {
        GameState.listMode = mode;
        GameState.rowScrollX = 0;
        GameState.gridScrollY = 0;
        GameState.firstVisible = 0;
        recalcScrollBounds();
        updateScrollRange();
    }

    /**
     * Draws the active hint through drawStageInfo, plus the panel 58 step buttons when several
     * hints are queued. A custom hint keeps its values in the queue itself as text id, character,
     * position, x and y; otherwise the queue holds hintTable rows, the step picks one, and its
     * columns 0, 1 and 2 give character, text id and position. Past the last step no row is read,
     * textId stays -1 and the previous character and position are reused.
     */
    public static void drawSelection() {
        if (GameState.hintQueue == null) {
            return;
        }

        int x = 0;
        int y = 0;
        int textId = -1;
        // While the tutorial runs, states 3 and 4 place the bubble at y 100, and states 6 and 10
        // at y 160.
        if (isRunning()) {
            if (isStateEquals(4) || isStateEquals(3)) {
                y = 100;
            } else if (isStateEquals(6)) {
                y = 160;
            } else if (isStateEquals(10)) {
                y = 160;
            }
        }

        if (GameState.hintCustom) {
            textId = GameState.hintQueue[0];
            GameState.hintCharacter = GameState.hintQueue[1];
            GameState.hintPosition = GameState.hintQueue[2];
            x = GameState.hintQueue[3];
            y = GameState.hintQueue[4];
        } else if (getStep() < GameState.hintQueue.length) {
            GameState.hintCharacter = GameState.hintTable[GameState.hintQueue[getStep()]][0];
            GameState.hintPosition = GameState.hintTable[GameState.hintQueue[getStep()]][2];
            textId = GameState.hintTable[GameState.hintQueue[getStep()]][1];
        }

        // The character must be 1 to characterFrames.length because drawStageInfo indexes frames
        // with character - 1.
        if (GameState.hintCharacter > 0 && GameState.hintCharacter <= Ranges.characterFrames.length) {
            drawStageInfo(GameState.hintCharacter, GameState.hintPosition, textId, x, y);
        }

        if (GameState.hintQueue.length > 1 && !GameState.hintCustom) {
            GameScreenController.drawPanelRange(58, 19, 20, 0, 0, -1, -1);
        }
    }

    /**
     * Returns the text for element element of panel panel, or an empty string for any pair not
     * handled. index and column select a stock entry, collection row, slot or day cell depending
     * on the panel. Some cases also change element parameters while building the text, so the call
     * belongs to the drawing of that element.
     */
    public static String buildLabel(int panel, int element, int index, int column) {
        String text = "";
        int itemId = -1;
        switch (panel) {
            case 9:
                switch (element) {
                    case 1:
                        if (GameState.debugLabel) {
                            text = GameState.getText(8359);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                switch (element) {
                    case 3:
                        text = GameScreenController.formatNumber(GameUi.getStat(3));
                        break;
                    case 7:
                        text = GameScreenController.formatNumber(GameUi.getStat(2));
                        break;
                    case 11:
                        text = GameScreenController.formatNumber(GameUi.getStat(5));
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (element) {
                    case 16:
                        text = GameState.getText(GameState.mapNameIds[GameScreenController.getCurrentMap()]);
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                // The item id for element 2 comes from the stock entry; it stays -1 with a
                // negative index or no stock.
                if (index >= 0 && GameState.stockItems != null) {
                    itemId = GameState.stockItems[index][0];
                }

                switch (element) {
                    case 2:
                        text = GameScreenController.getItemString(12, 5, itemId);
                        break;
                    case 4:
                        // A count of 1 shows no multiplier; a count of 3 gives "x3".
                        if (GameState.stockItems[index][1] > 1) {
                            text = GameScreenController.concat("x", GameState.stockItems[index][1] + "");
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 21:
                switch (element) {
                    case 2:
                        // Reward amounts come from collection columns 5 and 6; element 8 shows a
                        // single reward item.
                        text = GameScreenController.concat("x", GameScreenController.formatNumber(GameState.collectionData[index][5]));
                        break;
                    case 5:
                        text = GameScreenController.concat("x", GameScreenController.formatNumber(GameState.collectionData[index][6]));
                        break;
                    case 8:
                        text = GameScreenController.concat("x", "1");
                        break;
                    default:
                        break;
                }
                break;
            case 22:
                switch (element) {
                    case 2:
                        text = GameState.getText(GameState.collectionData[index][7]);
                        break;
                    case 3:
                        text = GameState.getText(GameState.collectionData[index][8]);
                        break;
                    default:
                        break;
                }
                break;
            case 23:
                // Slot labels need both a row and a slot column; otherwise itemId stays -1.
                if (index >= 0 && column >= 0) {
                    itemId = GameState.collectionData[index][column];
                }

                switch (element) {
                    case 2:
                        text = GameScreenController.getItemString(12, 5, itemId);
                        break;
                    case 4:
                        text = GameScreenController.getItemString(12, 3, itemId);
                        break;
                    case 13:
                        text = GameScreenController.getItemString(12, 14, itemId);
                        break;
                    default:
                        break;
                }
                break;
            case 33:
                if (element == 1) {
                    // A negative index is a cell of the previous page, shown as days 1 to 5.
                    if (index < 0) {
                        index += 5;
                        text = GameState.getText(1042) + " " + (index + 1);
                    } else if (GameState.dayStreak % 5 == 0 && GameState.streakBroken) {
                        text = GameState.getText(1042) + " " + (GameState.dayStreak / 5 * 5 + (index + 1));
                    } else {
                        text = GameState.getText(1042) + " " + ((GameState.dayStreak - 1) / 5 * 5 + (index + 1));
                    }

                    // Maps dayCellState from computeTileState to parameter 8: 0 becomes 2, 1
                    // becomes 0 and 2 becomes 1; -1 leaves the parameter unchanged.
                    if (GameState.dayCellState == 0) {
                        Gfx.setElementParam(panel, element, 8, 2);
                    } else if (GameState.dayCellState == 1) {
                        Gfx.setElementParam(panel, element, 8, 0);
                    } else if (GameState.dayCellState == 2) {
                        Gfx.setElementParam(panel, element, 8, 1);
                    }
                }
                break;
            case 34:
                if (element == 3) {
                    int value = lookupLevelValue();
                    // languageId 17 puts the multiplier after the number.
                    if (GameState.languageId == 17) {
                        text = GameScreenController.concat(GameScreenController.formatNumber(value), "x");
                    } else {
                        text = GameScreenController.concat("x", GameScreenController.formatNumber(value));
                    }
                }
                break;
            case 35:
                if (element == 1) {
                    // Element 1 shows the next streak day; elements 7 and 9 show getLevelMax, e.g.
                    // streak 25 gives 25 / 10 + 2 = 4.
                    text = GameState.formatText(GameState.getText(3398), "{%0}", GameState.dayStreak + 1);
                }

                if (element == 7 || element == 9) {
                    text = GameState.formatText(GameState.getText(3399), "{%0}", getLevelMax());
                }
                break;
            case 40:
                switch (element) {
                    case 3:
                        // The underscore caret follows caretVisible, which tickFrame switches
                        // every 10 ticks.
                        if (GameState.caretVisible) {
                            text = GameState.inputText + "_";
                        } else {
                            text = GameState.inputText;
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
                    case 65: {
                        // The caption's text id is stored in parameter 11 of the element;
                        // upperCase forces the whole caption to one case.
                        String caption = GameState.getText(Gfx.getElementValue(panel, element, 11));
                        if (GameState.upperCase) {
                            text = caption.toUpperCase();
                        } else {
                            text = caption.toLowerCase();
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 48: {
                int mission = Mission.getCurrentObject();
                if (element == 0) {
                    text = GameState.getText(GameState.missionTable[mission][23]);
                } else if (element == 1) {
                    text = GameState.getText(GameState.missionTable[mission][22]);
                }
                break;
            }
            case 49: {
                int mission = Mission.getCurrentObject();
                if (element == 1) {
                    text = GameState.getText(GameState.missionTable[mission][23]);
                } else if (element == 2 && GameState.missionTable[mission][24] != -1) {
                    text = GameState.getText(GameState.missionTable[mission][24]);
                }
                break;
            }
            case 50: {
                int goal = -1;
                int labelId = -1;
                int mission = Mission.getCurrentObject();
                // Index 0 and 1 are the mission's two goals; any other index leaves goal and
                // labelId at -1.
                if (index == 0) {
                    goal = GameState.missionTable[mission][16];
                    labelId = GameState.missionTable[mission][25];
                } else if (index == 1) {
                    goal = GameState.missionTable[mission][17];
                    labelId = GameState.missionTable[mission][26];
                }

                if (element != 2 && element != 5 && element != 4) {
                    if (element == 3) {
                        text = GameState.getText(labelId);
                    } else if (element == 11) {
                        int remaining = Mission.getRemainingCount(index);
                        text = Gfx.replace(GameState.getText(11268), "{%0}", GameScreenController.formatNumber(remaining));
                    }
                    break;
                }

                // Elements 2, 4 and 5 share the progress text current/goal. If it fits on one line
                // of element 2, element 2 shows it whole and 4 and 5 are blank; otherwise element
                // 2 is blank, 4 shows "current/" and 5 the goal. Under languageId 17 the split
                // swaps: 4 shows the goal and 5 "/current".
                text = GameScreenController.join(GameScreenController.formatNumber(Mission.computeResourceCount(index, -1)), "/", GameScreenController.formatNumber(goal));
                if (DrawUtil.getLineCount(panel, 2, text) <= 1) {
                    // The combined text fits on one line: only the split parts are cleared.
                    if (element == 5 || element == 4) {
                        text = "";
                    }
                } else if (element == 4) {
                    text = GameScreenController.formatNumber(Mission.computeResourceCount(index, -1)) + "/";
                    if (GameState.languageId == 17) {
                        text = GameScreenController.formatNumber(goal);
                    }
                } else if (element == 5) {
                    text = GameScreenController.formatNumber(goal);
                    if (GameState.languageId == 17) {
                        text = "/" + GameScreenController.formatNumber(Mission.computeResourceCount(index, -1));
                    }
                } else if (element == 2) {
                    text = "";
                }
                break;
            }
            case 61:
                text = IapScreenController.getMenuText(panel, element);
                break;
            case 62:
                // Fixed literal captions for panel 62 chosen by element; element 13 follows
                // jackpotEnabled and element 9 prefixes the value of stat 0.
                if (element == 34) {
                    text = "+1000";
                }

                if (element == 37) {
                    text = "+10000";
                }

                if (element == 40) {
                    text = "+100";
                }

                if (element == 43) {
                    text = "+100000";
                }

                if (element == 46) {
                    text = "+1000000";
                }

                if (element == 49) {
                    text = "+10000";
                }

                if (element == 52) {
                    text = "+100";
                }

                if (element == 55) {
                    text = "+10";
                }

                if (element == 57) {
                    text = "+100";
                }

                if (element == 60) {
                    text = "+1000";
                }

                if (element == 65) {
                    text = "Reset";
                }

                if (element == 22) {
                    text = "+1day";
                }

                if (element == 25) {
                    text = "+1hour";
                }

                if (element == 28) {
                    text = "+10min";
                }

                if (element == 31) {
                    text = "+1min";
                }

                if (element == 13) {
                    text = "Jackpot:Off";
                    if (GameState.jackpotEnabled) {
                        text = "Jackpot:On";
                    }
                }

                if (element == 17) {
                    text = "Fake Invite:Off";
                }

                if (element == 3) {
                    text = "Unlock Mis";
                }

                if (element == 6) {
                    text = "Unlock Goods";
                }

                if (element == 9) {
                    text = GameUi.getStat(0) + ": Lvl.up";
                }

                if (element == 19) {
                    text = "Skip Tutorial";
                }

                if (element == 15) {
                    text = "Skip Quest";
                }

                if (element == 11) {
                    text = "Reset Game";
                }
                break;
            case 66: {
                int mission = Mission.getCurrentObject();
                if (element == 0) {
                    text = GameState.getText(GameState.missionTable[mission][23]);
                } else if (element == 6) {
                    // Each of the three goals shows the item name from mission column 12 when its
                    // type field is 3, and its amount for any other type.
                    if (GameUi.passIntAlt(GameState.missionGoals[0][1]) == 3) {
                        text = GameScreenController.getItemString(12, 5, GameState.missionTable[mission][12]);
                    } else {
                        text = GameScreenController.formatNumber(GameUi.passIntAlt(GameState.missionGoals[0][0]));
                    }
                } else if (element == 9) {
                    if (GameUi.passIntAlt(GameState.missionGoals[1][1]) == 3) {
                        text = GameScreenController.getItemString(12, 5, GameState.missionTable[mission][12]);
                    } else {
                        text = GameScreenController.formatNumber(GameUi.passIntAlt(GameState.missionGoals[1][0]));
                    }
                } else if (element == 12) {
                    if (GameUi.passIntAlt(GameState.missionGoals[2][1]) == 3) {
                        text = GameScreenController.getItemString(12, 5, GameState.missionTable[mission][12]);
                    } else {
                        text = GameScreenController.formatNumber(GameUi.passIntAlt(GameState.missionGoals[2][0]));
                    }
                } else if (element == 1) {
                    text = GameState.getText(GameState.missionTable[mission][27]);
                }
                break;
            }
            case 67:
                switch (element) {
                    case 2:
                    case 3:
                        // Elements 11, 14 and 17 reuse the panel 21 reward texts for
                        // completedCollection.
                        text = Gfx.replace(GameState.getText(3254), "{%0}", GameState.getText(GameState.collectionData[GameState.completedCollection][7]));
                        break;
                    case 11:
                        text = buildLabel(21, 2, GameState.completedCollection, column);
                        break;
                    case 14:
                        text = buildLabel(21, 5, GameState.completedCollection, column);
                        break;
                    case 17:
                        text = buildLabel(21, 8, GameState.completedCollection, column);
                        break;
                    default:
                        break;
                }
                break;
            case 68:
                switch (element) {
                    case 2:
                    case 3:
                        // A collection banner has no amount text; a reward banner shows its amount
                        // on element 3 only.
                        if (GameState.bannerIsCollection) {
                            text = "";
                        } else if (element == 3) {
                            text = "" + GameState.rewardTable[GameState.bannerIndex][0];
                        }
                        break;
                    case 5:
                        if (GameState.bannerIsCollection) {
                            text = GameState.getText(GameState.collectionData[GameState.bannerIndex][9]);
                        } else {
                            text = GameState.getText(GameState.rewardTable[GameState.bannerIndex][1]);
                        }
                        break;
                    case 6:
                        if (GameState.bannerIsCollection) {
                            text = GameState.getText(GameState.collectionData[GameState.bannerIndex][10]);
                        } else {
                            text = GameState.getText(GameState.rewardTable[GameState.bannerIndex][4]);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 77:
                if (element == 26) {
                    text = "Please input unlock mission id!";
                } else if (element == 27) {
                    text = "" + GameState.unlockMissionId;
                }
                break;
            default:
                break;
        }

        return text;
    }

    private static int getCurrentState() {
        return GameState.tutorialState;
    }

    private static void showFooterPanel() {
        GameScreenController.drawPanelRange(40, 1, 7, 0, 0, -1, -1);
    }

    private static void showTopBar() {
        GameScreenController.drawPanelRange(34, 0, 5, 0, 0, -1, -1);
    }

    /**
     * Opens the reward banner for the first of the six rewardTable rows whose column 0 equals
     * pendingAmount; with no match or no table nothing happens.
     */
    private static void checkRewardAndShow() {
        int amount = GameUi.pendingAmount;
        if (GameState.rewardTable == null) {
            return;
        }

        for (int i = 0; i < 6; i++) {
            if (GameState.rewardTable[i][0] == amount) {
                GameState.bannerVisible = true;
                GameState.bannerOpening = true;
                GameState.bannerIndex = i;
                GameState.bannerOffset = -550;
                GameState.bannerShownTime = 0;
                GameState.bannerIsCollection = false;
                playSound(56);
                return;
            }
        }
    }

    private static void hideTopBar() {
        GameScreenController.drawPanelRange(40, 0, 0, 0, 0, -1, -1);
    }

    /**
     * Updates the six elements of each visible grid cell at its cell position, then applies drag
     * and momentum to gridScrollY for the next frame.
     */
    public static void drawCells() {
        for (int cell = GameState.firstVisible; cell <= GameState.lastVisible; cell++) {
            GameScreenController.updatePanelRange(20, 1, 6, cell % 4 * (GameState.cellWidth + 22), cell / 4 * (GameState.cellHeight + 10) + GameState.gridScrollY, cell);
        }

        updateDrag();
    }

    /**
     * Server time in whole seconds, cast to int; every day count and second timer in this class
     * uses it.
     */
    public static int getTimeSeconds() {
        return (int) (IapScreenController.getServerTime() / 1000L);
    }

    /**
     * Draws the shared arrow sprite at x, y, creating it from sprite set 136 on first use.
     * direction 0 gives action 0, 1 gives 3, 2 gives 2 and 3 gives 1; any other value keeps the
     * previous action. The sprite is advanced by the frame time on each draw, so it animates only
     * while drawn.
     */
    public static void drawFloatingLabel(int x, int y, int direction) {
        if (GameState.arrowSprite == null) {
            GameState.arrowSprite = new GameSprite();
            GameState.arrowSprite.setSpriteSet(GameState.spriteSets[136]);
        }

        switch (direction) {
            case 0:
                GameState.arrowSprite.setAction(0, -1);
                break;
            case 1:
                GameState.arrowSprite.setAction(3, -1);
                break;
            case 2:
                GameState.arrowSprite.setAction(2, -1);
                break;
            case 3:
                GameState.arrowSprite.setAction(1, -1);
                break;
            default:
                break;
        }

        GameState.arrowSprite.setPosition(x, y);
        GameState.arrowSprite.update(Canvas.frameTime);
        GameState.arrowSprite.draw();
    }

    /**
     * Sound 87 plays only when the selection actually changes, not on every scroll update.
     */
    private static void setScrollTarget(int row) {
        if (GameState.selectedRow != row) {
            GameState.selectedRow = row;
            playSound(87);
        }
    }

    /**
     * Ends the hint sequence: stops track 11 unless the hint was custom, empties the queue,
     * rewinds the step and restores the flags, including hintSoundPending so the next multi-hint
     * queue starts track 11 again.
     */
    public static void clearSelection() {
        if (!GameState.hintCustom) {
            GameState.stopTrack(11);
        }

        GameState.hintQueue = null;
        GameState.hintStarted = false;
        setStep(0);
        GameState.hintCustom = false;
        GameState.paintOk = true;
        GameState.hintMulti = false;
        GameState.hintSoundPending = true;
    }

    /**
     * Scroll for an unbroken streak. A streak that is not a multiple of 5 needs no scroll and is
     * done at once. At a multiple of 5 the strip waits 3 seconds after cycleStartTime, then moves
     * 10 pixels per call up to dayScrollMax to reveal the next page; dayScrollMax 300 takes 30
     * calls. Once done, element 4 of panel 34 is updated.
     */
    private static void updateHoldTimer() {
        if (GameState.dayStreak % 5 != 0) {
            GameState.dayScrollDone = true;
        }

        if (GameState.dayScrollDone) {
            GameScreenController.updatePanelRange(34, 4, 4, 0, 0, -1);
        }

        if (!GameState.dayScrollDone && getTimeSeconds() - GameState.cycleStartTime >= 3) {
            if (GameState.dayScrollX < GameState.dayScrollMax) {
                GameState.dayScrollX += 10;
                return;
            }

            GameState.dayScrollDone = !GameState.dayScrollDone;
        }
    }

    /**
     * True when channel 0 is playing a track of the requested kind: music means tracks 0 to 11 per
     * isValidSlot, anything else counts as an effect. An exception from the sound calls is
     * swallowed and counts as no match.
     */
    public static boolean hasPendingHit(boolean wantMusic) {
        if (GameState.soundReady) {
            for (int i = 0; i < 1; i++) {
                try {
                    if (!GameSprite.isChannelPlaying(0)) {
                        continue;
                    }

                    boolean music = isValidSlot(GameFlow.findTrack(GameSprite.getChannelSound(0), GameState.soundBank));
                    if (music && wantMusic || !music && !wantMusic) {
                        return true;
                    }
                } catch (Exception ignored) {
                }
            }
        }

        return false;
    }

    /**
     * Installs hints only when nothing is queued; an existing queue is kept and the new ids are
     * ignored. For a queue of more than one hint, other music on channel 0 is stopped and track 11
     * is started once, until clearSelection sets hintSoundPending again.
     */
    private static void queueItems(int[] hints) {
        GameState.hintCustom = false;
        GameState.paintOk = true;
        if (GameState.hintQueue == null) {
            GameState.hintStarted = true;
            GameState.hintQueue = hints;
        }

        if (GameState.hintQueue.length > 1) {
            GameState.hintMulti = true;
            if (hasPendingHit(true) && GameState.currentTrack != 11) {
                GameState.stopTrack(GameState.currentTrack);
            }

            if (!GameFlow.isTrackActive(11) && GameState.hintSoundPending) {
                playTrack(11, 1);
                GameState.hintSoundPending = false;
            }
        }
    }

    /**
     * A collection without a reward item (column 4 negative) shows elements 9 to 14 shifted 50
     * pixels right instead of 9 to 17.
     */
    private static void showCountPanel() {
        int last = 17;
        int x = 0;
        if (GameState.collectionData[GameState.completedCollection][4] < 0) {
            last = 14;
            x = 50;
        }

        GameScreenController.drawPanelRange(67, 9, last, x, 0, -1, -1);
    }

    /**
     * Scroll for a broken streak. With resetting set and a streak of 5 or more, the strip moves
     * left 10 pixels per call to -dayScrollMax; a streak under 5 skips the scroll. Then the streak
     * restarts at 1, streakBroken clears and resetting turns off. Without resetting, elements 0 to
     * 5 of panel 35 are updated.
     */
    private static void updateExitTimer() {
        if (GameState.resetting) {
            if (GameState.dayScrollX > -GameState.dayScrollMax && GameState.dayStreak >= 5) {
                GameState.dayScrollX -= 10;
                return;
            }

            GameState.resetting = !GameState.resetting;
            GameState.dayStreak = 1;
            GameState.streakBroken = false;
            return;
        }

        GameScreenController.updatePanelRange(35, 0, 5, 0, 0, -1);
    }

    /**
     * Same x spacing as drawRowItem, drawing element 3 of panel 33.
     */
    private static void drawColItem(int index) {
        GameScreenController.drawPanelRange(33, 3, 3, (GameState.dayCellWidth + 1) * index - GameState.dayScrollX, 0, index, -1);
    }

    private static void showMenuPanel() {
        GameScreenController.drawPanelRange(40, 8, 69, 0, 0, -1, -1);
    }

    /**
     * Moves to the next numbered step and drops the current hints, so the next drawStatePanel
     * queues the new step's ones.
     */
    public static void advanceStateAndReset() {
        GameState.tutorialState++;
        clearSelection();
    }

    /**
     * Row x is its index times rowWidth + 5 plus the strip offset, so a negative rowScrollX moves
     * rows left.
     */
    private static void drawSlotCell(int row) {
        int x = row * (GameState.rowWidth + 5) + GameState.rowScrollX;
        GameScreenController.drawPanelRange(22, 0, 3, x, 0, row, -1);
        int count = getSlotCount(row);

        for (int slot = 0; slot < count; slot++) {
            drawCellTile(row, slot, count, x);
        }
    }

    /**
     * Rises by one every 10 streak days from 2: streaks 0 to 9 give 2, 10 to 19 give 3.
     */
    public static int getLevelMax() {
        return GameState.dayStreak / 10 + 2;
    }

    /**
     * Clears the touch indexes, then runs one step of the broken-streak scroll or the normal
     * scroll.
     */
    public static void resetAndScroll() {
        GameState.touchedMenu = -1;
        GameState.touchedItem = -1;
        GameState.touchedParam = -1;
        if (GameState.streakBroken) {
            updateExitTimer();
            return;
        }

        updateHoldTimer();
    }

    /**
     * Builds a fresh 15-flag set for the tile menu from the slot's state. State 0 sets 1, 2, 3 and
     * 4 and clears 0; states 1 to 4 set 0, 2, 3, 8, 12 and 13 plus a trio (1: 5, 6, 7; 2: 6, 7, 9;
     * 3: 7, 9, 10; 4: 9, 10, 11); state 5 sets 0, 2, 3 and 14. Any other state leaves only 0, 2
     * and 3.
     */
    public static void computeTileFlags(int row, int slot) {
        GameState.tileMenuFlags = new boolean[15];
        GameState.tileMenuFlags[0] = true;
        GameState.tileMenuFlags[2] = true;
        GameState.tileMenuFlags[3] = true;
        if (GameUi.passIntAlt(GameState.tileStates[row][slot]) == 0) {
            GameState.tileMenuFlags[4] = true;
            GameState.tileMenuFlags[0] = false;
            GameState.tileMenuFlags[1] = true;
        } else if (GameUi.passIntAlt(GameState.tileStates[row][slot]) >= 1 && GameUi.passIntAlt(GameState.tileStates[row][slot]) <= 4) {
            GameState.tileMenuFlags[12] = true;
            GameState.tileMenuFlags[13] = true;
            GameState.tileMenuFlags[8] = true;
            if (GameUi.passIntAlt(GameState.tileStates[row][slot]) == 1) {
                GameState.tileMenuFlags[5] = true;
                GameState.tileMenuFlags[6] = true;
                GameState.tileMenuFlags[7] = true;
            } else if (GameUi.passIntAlt(GameState.tileStates[row][slot]) == 2) {
                GameState.tileMenuFlags[9] = true;
                GameState.tileMenuFlags[6] = true;
                GameState.tileMenuFlags[7] = true;
            } else if (GameUi.passIntAlt(GameState.tileStates[row][slot]) == 3) {
                GameState.tileMenuFlags[9] = true;
                GameState.tileMenuFlags[10] = true;
                GameState.tileMenuFlags[7] = true;
            } else if (GameUi.passIntAlt(GameState.tileStates[row][slot]) == 4) {
                GameState.tileMenuFlags[9] = true;
                GameState.tileMenuFlags[10] = true;
                GameState.tileMenuFlags[11] = true;
            }
        } else if (GameUi.passIntAlt(GameState.tileStates[row][slot]) == 5) {
            GameState.tileMenuFlags[14] = true;
        }
    }

    /**
     * Same centring as drawCellTile, but with the cached slotCount and the selected row's
     * position.
     */
    private static void drawSlotCellLeft(int slot) {
        GameScreenController.updatePanelRange(23, 0, 0, (GameState.rowWidth - 16) * (slot * 2 + 1) / (GameState.slotCount * 2) - GameState.tileWidth / 2 + GameState.selectedRow * (GameState.rowWidth + 5) + GameState.rowScrollX, 0, slot);
    }

    public static void incrementStep() {
        GameState.tutorialStep++;
    }

    private static void showAlertPanel() {
        GameScreenController.drawPanelRange(35, 8, 9, 0, 0, -1, -1);
    }

    /**
     * Updates element 18 of panel 58 after stopMultiItemSound, which reads hintQueue's length, so
     * a queue must be present here.
     */
    public static void closeStage() {
        stopMultiItemSound();
        GameScreenController.updatePanelRange(58, 18, 18, 0, 0, -1);
    }

    /**
     * Runs the loop's state actions and darkens the whole screen once per request; clearing
     * screenDirty first keeps later calls in the same frame from repeating it.
     */
    private static void clearScreenIfDirty() {
        if (!GameState.screenDirty) {
            return;
        }

        GameState.screenDirty = false;
        // The actions run before the overlay, so what they draw ends up beneath it.
        GameLoop.runStateActions();
        // Semi-transparent black overlay (0xAF000000).
        Canvas.setColor(-1358954496);
        Canvas.fillRect(Canvas.graphics, 0, 0, Canvas.getWidth(), Canvas.getHeight());
    }

    /**
     * Forces the overlay so the hint is drawn on a freshly darkened screen.
     */
    public static void redrawSelection() {
        GameState.screenDirty = true;
        clearScreenIfDirty();
        drawSelection();
    }

    private static void showLoadingPanel() {
        GameScreenController.updatePanelRange(40, 1, 6, 0, 0, -1);
    }

    /**
     * Starts a new daily view: strip unscrolled, hold timer from now, cell sizes reloaded, overlay
     * requested and sound 73 played. dailyPending is toggled rather than cleared, so a call while
     * it is set clears it. A streak below 1 is raised to 1 so day numbering starts at 1.
     */
    public static void startNewCycle() {
        GameState.dayScrollX = 0;
        GameState.cycleStartTime = getTimeSeconds();
        loadStageCounts();
        GameState.screenDirty = true;
        GameState.dailyPending = !GameState.dailyPending;
        playSound(73);
        if (GameState.dayStreak < 1) {
            GameState.dayStreak = 1;
        }
    }

    private static void setPaintOk(boolean paintOk) {
        GameState.paintOk = paintOk;
    }

    /**
     * minScroll is the most negative allowed scroll offset and is never above 0. Mode 0 counts
     * leading stock entries with an id of 0 or more and a positive count, stopping at the first
     * that fails. Example: 9 items, cellHeight 60 and gridAreaHeight 200 need 3 rows of 70, so
     * minScroll = 200 - 210 = -10; 4 items or fewer give 0. Mode 1 fits all 22 rows of rowWidth +
     * 5.
     */
    private static void recalcScrollBounds() {
        switch (GameState.listMode) {
            case 0: {
                int count = 0;
                if (GameState.stockItems != null && GameState.stockItems.length > 0) {
                    for (int i = 0; i < GameState.stockItems.length && GameState.stockItems[i][0] >= 0 && GameState.stockItems[i][1] > 0; i++) {
                        count++;
                    }
                }

                GameState.stockCount = count;
                boolean fullRows = GameState.stockCount % 4 == 0;
                if (GameState.stockCount <= 4) {
                    GameState.minScroll = 0;
                } else if (fullRows) {
                    GameState.minScroll = GameState.gridAreaHeight - count / 4 * (10 + GameState.cellHeight);
                } else {
                    GameState.minScroll = GameState.gridAreaHeight - (count / 4 + 1) * (10 + GameState.cellHeight);
                }
                break;
            }
            case 1:
                GameState.minScroll = GameState.rowViewWidth - 22 * (5 + GameState.rowWidth);
                break;
            default:
                break;
        }

        if (GameState.minScroll > 0) {
            GameState.minScroll = 0;
        }
    }

    /**
     * True only while a completed row rewards this item and that row's column 4 state is exactly
     * 5; applyMissionReward moves it to 6, after which this returns false again.
     */
    private static boolean isSlotMaxed(int itemId) {
        if (itemId <= -1) {
            return false;
        }

        for (int row = 0; row < 22; row++) {
            if (GameState.collectionData[row][4] == itemId && GameUi.passIntAlt(GameState.tileStates[row][4]) == 5) {
                return true;
            }
        }

        return false;
    }

    public static void notifyItem(int track) {
        notifyItemUse(track);
    }

    private static void showHeaderPanel() {
        GameScreenController.drawPanelRange(67, 0, 8, 0, 0, -1, -1);
    }

    /**
     * Stops channel 0 when its track is of the given kind (music when true) and marks the channel
     * empty.
     */
    private static void releaseSlotsByKind(boolean music) {
        if (GameState.soundReady) {
            for (int i = 0; i < 1; i++) {
                boolean isMusic = isValidSlot(GameFlow.findTrack(GameSprite.getChannelSound(0), GameState.soundBank));
                if (isMusic && music || !isMusic && !music) {
                    GameSprite.stopChannel(0);
                    GameState.channelTracks[0] = -1;
                }
            }
        }
    }

    /**
     * Sets and returns dayCellState for cell index, which buildLabel reads for the cell label.
     * Previous-page cells -5 to -1 map to days 1 to 5, and next-page cells give 2. Within the page
     * a day is compared with dayStreak % 5: earlier days give 0, that day 1, later days 2; streak
     * 7 gives 0, 1, 2, 2, 2. At a multiple of 5, days 1 to 4 give 0 and day 5 gives 1, and a
     * broken streak turns days 1 to 4 into 2.
     */
    private static int computeTileState(int index) {
        GameState.dayCellState = -1;
        int day;
        if ((day = index + 1) <= 0) {
            day += 5;
        }

        if (day > 5) {
            GameState.dayCellState = 2;
        } else if (day == 5) {
            GameState.dayCellState = 2;
            if (GameState.dayStreak % 5 == 0) {
                GameState.dayCellState = 1;
            }
        } else {
            if (GameState.dayStreak % 5 == 0) {
                GameState.dayCellState = 0;
                if (day == 5) {
                    GameState.dayCellState = 1;
                }
            } else {
                GameState.dayCellState = 2;
                if (day < GameState.dayStreak % 5) {
                    GameState.dayCellState = 0;
                } else if (day == GameState.dayStreak % 5) {
                    GameState.dayCellState = 1;
                }
            }

            if (GameState.dayStreak % 5 == 0 && GameState.streakBroken) {
                GameState.dayCellState = 2;
            }
        }

        return GameState.dayCellState;
    }

    private static void showFirstPanel() {
        GameScreenController.drawPanelRange(35, 0, 5, 0, 0, -1, -1);
    }

    /**
     * Hides the banner and parks it at -550 with no index, so confirmPanelAction and
     * updateFlashAnim stop drawing and moving it.
     */
    private static void resetAnimState() {
        GameState.bannerVisible = false;
        GameState.bannerOpening = false;
        GameState.bannerIndex = -1;
        GameState.bannerOffset = -550;
        GameState.bannerShownTime = 0;
    }

    public static void playSound(int soundId) {
        GameState.playEffect(soundId, 1);
    }

    /**
     * Per-frame step of the text input screen: clears the touch indexes, advances the caret blink
     * (visible on ticks 10 to 19 of every 20) and updates the key elements, 70 to 143 of panel 40
     * with altKeyboard and 8 to 69 without it.
     */
    public static void tickFrame() {
        GameState.touchedMenu = -1;
        GameState.touchedItem = -1;
        GameState.touchedParam = -1;
        GameState.blinkTick++;
        if (GameState.blinkTick % 20 >= 10) {
            GameState.caretVisible = true;
        } else {
            GameState.caretVisible = false;
        }

        showLoadingPanel();
        if (GameState.altKeyboard) {
            showAltPanel();
            return;
        }

        showIdlePanel();
    }

    /**
     * Vertical grid drag with momentum. A press inside the grid starts dragging, and release ends
     * it only once the velocity is 0, so a flick keeps scrolling. Each frame the velocity is added
     * to gridScrollY, clamped to minScroll..0, then decays by 4/5 with integer division: 25, 20,
     * 16, 12, 9, 7, 5, 4, 3, 2, 1, 0.
     */
    private static void updateDrag() {
        GameState.gridTouched = GameState.isPointerInPanel(20, 0, 0, 0);
        if (Canvas.isPointerPressed()) {
            GameState.gridDragging = GameState.gridTouched;
        }

        if (Canvas.isPointerReleased() && GameState.gridVelocity == 0) {
            GameState.gridDragging = false;
        }

        if (Canvas.isPointerDragging() && GameState.gridDragging) {
            GameState.gridVelocity = Canvas.pointerY - Canvas.lastPointerY;
        }

        if (GameState.gridVelocity != 0 && GameState.gridDragging) {
            GameState.gridScrollY += GameState.gridVelocity;
            if (GameState.gridScrollY > 0) {
                GameState.gridScrollY = 0;
            } else if (GameState.gridScrollY < GameState.minScroll) {
                GameState.gridScrollY = GameState.minScroll;
            }
        }

        if (GameState.gridVelocity != 0) {
            GameState.gridVelocity = GameState.gridVelocity * 4 / 5;
        }
    }

    /**
     * Draws the selected row's header, then the visible strip rows and the cursor arrow inside
     * panel 22's clip.
     */
    public static void drawRowsAndCursor() {
        showHeader(GameState.selectedRow);
        GameScreenController.beginPanel(22, 1);

        for (int row = GameState.firstVisible; row <= GameState.lastVisible; row++) {
            drawSlotCell(row);
        }

        drawCursorMarker();
        GameScreenController.endPanel();
    }

    /**
     * Takes one unit of itemId from stock. A count above 1 is decremented in place; a count of 1
     * or less removes the entry by shifting later entries left and zeroing the last, so the array
     * keeps its length and filled entries stay at the front. Returns false when the item is absent
     * or there is no stock.
     */
    public static boolean consumeItem(int itemId) {
        int removeIndex = -1;
        boolean changed = false;
        if (GameState.stockItems != null && GameState.stockItems.length > 0) {
            int i = 0;
            while (i < GameState.stockItems.length) {
                if (GameState.stockItems[i][0] != itemId) {
                    i++;
                    continue;
                }

                if (GameState.stockItems[i][1] > 1) {
                    GameState.stockItems[i][1]--;
                    changed = true;
                } else {
                    removeIndex = i;
                }
                break;
            }

            if (removeIndex != -1 && removeIndex < GameState.stockItems.length) {
                for (int j = removeIndex; j < GameState.stockItems.length - 1; j++) {
                    setPair(GameState.stockItems, j, GameState.stockItems[j + 1][0], GameState.stockItems[j + 1][1]);
                }

                setPair(GameState.stockItems, GameState.stockItems.length - 1, 0, 0);
                changed = true;
            }

            return changed;
        }

        return false;
    }

    /**
     * Records today's day number so updateDayCounter does nothing more today, ends the tutorial
     * and sets mission flag 255.
     */
    public static void markDayStart() {
        GameState.lastClaimDay = getTimeSeconds() / 86400;
        GameState.tutorialRunning = false;
        Mission.setFlag(255);
    }

    /**
     * Stops channel 0 when it is playing music.
     */
    public static void releaseTouchTrue() {
        releaseSlotsByKind(true);
    }

    /**
     * Chooses the channel for track, or -1 to skip it; only channel 0 is considered. The same
     * track started under 150 ms ago on an unlocked channel is not restarted; a free channel is
     * used; an unlocked channel busy 400 ms or more, or with a start time ahead of the clock, is
     * taken over. Otherwise the channel is taken only when the new track's priority value is below
     * the playing one's. A different track started 200 ms ago reaches that priority test.
     */
    public static int findFreeSlot(int track) {
        // The same track was started very recently: do not restart it.
        for (int i = 0; i <= 0; i++) {
            long elapsed;
            if (GameState.channelTracks[0] == track && (elapsed = IapScreenController.getServerTime() - GameState.channelStartTimes[0]) >= 0L && elapsed < 150L && !GameState.isChannelLocked(0)) {
                return -1;
            }
        }

        for (int i = 0; i <= 0; i++) {
            if (GameState.channelTracks[0] < 0) {
                return 0;
            }
        }

        for (int i = 0; i <= 0; i++) {
            long elapsed;
            if (GameState.channelTracks[0] >= 0 && ((elapsed = IapScreenController.getServerTime() - GameState.channelStartTimes[0]) >= 400L || elapsed < 0L) && !GameState.isChannelLocked(0)) {
                GameState.channelTracks[0] = -1;
                return 0;
            }
        }

        for (int i = 0; i <= 0; i++) {
            if (GameState.channelTracks[i] < 0) {
                return i;
            }
        }

        int best = 0;
        int bestPriority = GameFlow.getTrackPriority(GameState.channelTracks[0]);
        for (int channel = 0; channel <= 0; channel++) {
            int priority;
            if ((priority = GameFlow.getTrackPriority(GameState.channelTracks[channel])) > bestPriority) {
                best = channel;
                bestPriority = priority;
            } else if (priority == bestPriority && GameState.channelFrames[channel] < GameState.channelFrames[best]) {
                best = channel;
                bestPriority = priority;
            }
        }

        if (GameFlow.getTrackPriority(track) < bestPriority) {
            return best;
        }

        return -1;
    }

    /**
     * Pauses all sprite sound, but only when Canvas.inBackground is false.
     */
    public static void flushIfNotReady() {
        if (!Canvas.inBackground) {
            GameSprite.pauseAll();
        }
    }

    /**
     * True only while the tutorial runs and is at the given state.
     */
    public static boolean isStateEquals(int state) {
        if (isRunning() && getCurrentState() == state) {
            return true;
        }

        return false;
    }

    /**
     * Starts resource on channel and records the track, frame and server start time that
     * findFreeSlot later reads. Does nothing when the resource is not loaded or another start
     * happened within 200 ms of wall-clock time. Tracks 0 to 11 use musicVolume, others
     * effectVolume. Errors are logged rather than thrown.
     */
    public static void tryStartAction(int channel, int track, int resource, int priority, int loop) {
        try {
            if (!GameSprite.isSoundLoaded(resource)) {
                return;
            }

            if (System.currentTimeMillis() - GameState.lastPlayTime <= 200L) {
                return;
            }

            // The throttle time is recorded before playing, so even a start that then fails blocks
            // the next 200 ms.
            GameState.lastPlayTime = System.currentTimeMillis();
            releaseSlot(channel);
            if (isValidSlot(track)) {
                GameSprite.playChannel(channel, resource, loop, GameState.musicVolume, priority);
            } else {
                GameSprite.playChannel(channel, resource, loop, GameState.effectVolume, priority);
            }

            GameState.channelTracks[channel] = track;
            GameState.channelFrames[channel] = Canvas.frameCount;
            GameState.channelStartTimes[channel] = IapScreenController.getServerTime();
        } catch (Exception e) {
            Gfx.logError(e);
        }
    }

    public static boolean isRunning() {
        return GameState.tutorialRunning;
    }

    /**
     * When the tutorial is not running, queues every one of the 122 hintTable rows whose column 3
     * equals pendingAmount. The scan stops at the first larger value, so rows must be in ascending
     * order of column 3, and at most 15 may match. With no match the reward banner check runs
     * instead.
     */
    public static void openMatchingItems() {
        if (isRunning()) {
            return;
        }

        int amount = GameUi.pendingAmount;
        int[] found = new int[15];
        int count = 0;

        for (int i = 0; i < 122; i++) {
            if (GameState.hintTable[i][3] == amount) {
                found[count] = i;
                count++;
            }

            if (GameState.hintTable[i][3] > amount) {
                break;
            }
        }

        if (count > 0) {
            int[] hints = new int[count];
            for (int i = 0; i < count; i++) {
                hints[i] = found[i];
            }

            queueItems(hints);
            return;
        }

        checkRewardAndShow();
    }

    /**
     * Draws the banner at its slide offset; collection banners accept indexes 0 to 21 and reward
     * banners 0 to 5, and nothing is drawn while hidden.
     */
    public static void confirmPanelAction() {
        if (GameState.bannerIsCollection) {
            if (!GameState.bannerVisible || GameState.bannerIndex < 0 || GameState.bannerIndex >= 22) {
                return;
            }
        } else if (!GameState.bannerVisible || GameState.bannerIndex < 0 || GameState.bannerIndex >= 6) {
            return;
        }

        GameScreenController.drawPanelRange(68, 0, 6, GameState.bannerOffset, 0, -1, -1);
    }

    public static void setDefaultTitle() {
        GameState.defaultInputText = "Ice Age";
    }

    /**
     * Pays out the completed collection: column 5 to stat 3, column 6 to stat 2 and the column 4
     * item into stock; column 4's state becomes 6 so the row counts as paid.
     */
    public static void applyMissionReward() {
        int coins = GameState.collectionData[GameState.completedCollection][5];
        int experience = GameState.collectionData[GameState.completedCollection][6];
        int rewardItem = GameState.collectionData[GameState.completedCollection][4];
        GameUi.addToStat(3, coins);
        GameUi.addToStat(2, experience);
        addStock(rewardItem);
        GameState.tileStates[GameState.completedCollection][4] = GameUi.packInt(6);
        Mission.setFlag(4);
        Mission.setFlag(16);
    }

    private static void resetHandles() {
        GameSprite.stopAll();
    }

    private static void setPair(int[][] pairs, int index, int first, int second) {
        pairs[index][0] = first;
        pairs[index][1] = second;
    }

    /**
     * currentTrack is recorded before any check, so queueItems sees the request even when the
     * track has no resource or sound is off and nothing plays. When findFreeSlot gives -1 nothing
     * starts and the track time and frame stay unchanged.
     */
    public static void playTrack(int track, int loop) {
        GameState.currentTrack = track;
        int resource;
        if ((resource = GameFlow.getTrackResource(track)) < 0) {
            return;
        }

        if (!GameState.soundEnabled) {
            return;
        }

        int channel;
        if ((channel = findFreeSlot(track)) >= 0) {
            tryStartAction(channel, track, resource, GameFlow.getTrackPriority(track), loop);
            GameState.lastTrackTime = IapScreenController.getServerTime();
            GameState.lastTrackFrame = Canvas.frameCount;
        }
    }

    /**
     * The strip width from element 1 of panel 32 is both the full scroll distance and, divided by
     * 5, the cell width; drawing the day cells uses both.
     */
    private static void loadStageCounts() {
        GameState.dayScrollMax = Gfx.getElementValue(32, 1, 5);
        GameState.dayCellWidth = GameState.dayScrollMax / 5;
    }

    private static void showIdlePanel() {
        GameScreenController.updatePanelRange(40, 8, 69, 0, 0, -1);
    }

    /**
     * The channel is marked empty even when sound is not ready and nothing is stopped.
     */
    private static void releaseSlot(int channel) {
        if (GameState.soundReady) {
            GameSprite.stopChannel(channel);
        }

        GameState.channelTracks[channel] = -1;
    }

    /**
     * True when any entry holds itemId with a positive count.
     */
    public static boolean hasStock(int itemId) {
        boolean found = false;
        if (GameState.stockItems == null) {
            return false;
        }

        int index = -1;

        for (int i = 0; i < GameState.stockItems.length; i++) {
            if (itemId == GameState.stockItems[i][0] && GameState.stockItems[i][1] > 0) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            found = true;
        }

        return found;
    }

    private static void drawStatusBanner() {
        int first = 18;
        int last = 21;
        if (!ScreenController.isDemoMode()) {
            first = 22;
            last = 23;
        }

        GameScreenController.updatePanelRange(67, first, last, 0, 0, -1);
        // With bannerOnClose set, switches the loop to state 0 and starts the collection banner.
        if (GameState.bannerOnClose) {
            GameLoop.changeState(0);
            beginCollapse();
        }
    }

    public static void setCursor(int mode, int cell) {
        GameState.cursorMode = mode;
        GameState.cursorCell = cell;
    }

    /**
     * Stores today's streak and day as the baseline for the next updateDayCounter, lets the hold
     * scroll run again, marks profile and stats for saving and takes one from stat 5 when it is
     * positive.
     */
    public static void commitDayProgress() {
        GameState.savedStreak = GameState.dayStreak;
        GameState.lastDay = GameState.currentDay;
        GameState.dayScrollDone = false;
        GameFlow.setProfileDirty(true);
        GameFlow.setStatsDirty(true);
        if (GameUi.getStat(5) > 0) {
            GameUi.addToStat(5, -1);
        }

        GameState.bonusCounter = 0;
        Mission.setFlag(16);
    }

    /**
     * Draws a character and a speech bubble at x, y using the hintElements entries for this
     * 1-based position. Sound 57 plays only when the text id changes, so redrawing the same hint
     * each frame is silent. Rows 2, 3 and 4 of hintElements are the text areas of the three bubble
     * sizes, so the label goes to row 2 + bubble.
     */
    public static void drawStageInfo(int character, int position, int textId, int x, int y) {
        if (GameState.hintTextId != textId) {
            GameState.hintTextId = textId;
            playSound(57);
        }

        // Pick the smallest speech bubble the text fits in.
        int bubble;
        if (DrawUtil.getLineCount(58, Ranges.hintElements[2][position - 1], GameState.getText(textId)) <= 1) {
            bubble = 0;
        } else if (DrawUtil.getLineCount(58, Ranges.hintElements[3][position - 1], GameState.getText(textId)) <= 1) {
            bubble = 1;
        } else {
            bubble = 2;
        }

        // Parameters 5 and 7 receive column 0 and the column for this position from
        // characterFrames and bubbleFrames, so one row serves every position.
        Gfx.setElementParam(58, Ranges.hintElements[0][position - 1], 5, Ranges.characterFrames[character - 1][0]);
        Gfx.setElementParam(58, Ranges.hintElements[0][position - 1], 7, Ranges.characterFrames[character - 1][position]);
        Gfx.drawElement(Canvas.graphics, 58, Ranges.hintElements[0][position - 1], false, x, y);
        Gfx.setElementParam(58, Ranges.hintElements[1][position - 1], 5, Ranges.bubbleFrames[bubble][0]);
        Gfx.setElementParam(58, Ranges.hintElements[1][position - 1], 7, Ranges.bubbleFrames[bubble][position]);
        Gfx.drawElement(Canvas.graphics, 58, Ranges.hintElements[1][position - 1], false, x, y);
        GameState.drawLabel(Canvas.graphics, GameState.getText(textId), 58, Ranges.hintElements[2 + bubble][position - 1], x, y);
    }

    private static void showCameraDefault() {
        GameScreenController.drawPanelRange(40, 70, 143, 0, 0, -1, -1);
    }

    /**
     * Hides the top element of panel 40, draws elements 1 to 7, then the key range that matches
     * altKeyboard; tickFrame updates the same ranges.
     */
    public static void showMainMenu() {
        hideTopBar();
        showFooterPanel();
        if (GameState.altKeyboard) {
            showCameraDefault();
            return;
        }

        showMenuPanel();
    }

    /**
     * Returns the last collection row holding itemId in slots 0 to 3, or -1. break leaves only the
     * slot loop, so later rows are still searched and a later match overwrites an earlier one.
     */
    public static int findSlotIndex(int itemId) {
        int found = -1;

        for (int row = 0; row < GameState.collectionData.length; row++) {
            for (int slot = 0; slot <= 3; slot++) {
                if (itemId == GameState.collectionData[row][slot]) {
                    found = row;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Only for queues of more than one hint: updates element 19 of panel 58.
     */
    public static void stopMultiItemSound() {
        if (GameState.hintQueue.length > 1) {
            GameScreenController.updatePanelRange(58, 19, 19, 0, 0, -1);
            GameFlow.isTrackActive(11);
        }
    }

    private static void drawRowHeader(int index) {
        GameScreenController.drawPanelRange(33, 4, 4, (GameState.dayCellWidth + 1) * index - GameState.dayScrollX, 0, index, -1);
    }

    public static void clearCursor() {
        GameState.cursorMode = -1;
        GameState.cursorCell = -1;
    }

    /**
     * Per-frame banner slide. Opening adds 40 to the offset while it is negative, which from -550
     * takes 14 steps and ends at 10, stamping the time on each step; after a 2-second hold it
     * closes by 40 per step and, once at -550 or below, resets the banner. Hidden banners and
     * out-of-range indexes are left untouched.
     */
    public static void updateFlashAnim() {
        if (GameState.bannerIsCollection) {
            if (!GameState.bannerVisible || GameState.bannerIndex < 0 || GameState.bannerIndex >= 22) {
                return;
            }
        } else if (!GameState.bannerVisible || GameState.bannerIndex < 0 || GameState.bannerIndex >= 6) {
            return;
        }

        if (GameState.bannerOpening) {
            if (GameState.bannerOffset < 0) {
                GameState.bannerOffset += 40;
                GameState.bannerShownTime = getTimeSeconds();
            } else if (getTimeSeconds() - GameState.bannerShownTime >= 2) {
                GameState.bannerOpening = false;
            }
        } else if (GameState.bannerOffset > -550) {
            GameState.bannerOffset -= 40;
        } else {
            resetAnimState();
        }
    }

    private static void showAltPanel() {
        GameScreenController.updatePanelRange(40, 70, 143, 0, 0, -1);
    }

    /**
     * Adds one unit of itemId. An existing entry's count grows by one; otherwise the item goes
     * first with count 1 and the old entries shift down one place. The array starts at 10 entries
     * and grows by 10 only when its last entry is occupied; if not, the shift drops that empty
     * last entry. Negative ids are ignored, and any other id sets mission flag 4.
     */
    public static void addStock(int itemId) {
        if (itemId < 0) {
            return;
        }

        int lastChecked = -1;
        if (GameState.stockItems == null || GameState.stockItems.length <= 0) {
            GameState.stockItems = new int[10][2];
        }

        int[][] copy = new int[GameState.stockItems.length][2];

        for (int i = 0; i < GameState.stockItems.length; i++) {
            if (GameState.stockItems[i][0] == itemId) {
                GameState.stockItems[i][1]++;
                break;
            }

            lastChecked = i;
        }

        // Not found: insert the item at the front, growing the array when it is full.
        if (lastChecked != -1 && lastChecked == GameState.stockItems.length - 1) {
            for (int i = 0; i < GameState.stockItems.length; i++) {
                setPair(copy, i, GameState.stockItems[i][0], GameState.stockItems[i][1]);
            }

            boolean full = GameState.stockItems[GameState.stockItems.length - 1][0] >= 0 && GameState.stockItems[GameState.stockItems.length - 1][1] > 0;
            if (full) {
                GameState.stockItems = new int[copy.length + 10][2];
            }

            setPair(GameState.stockItems, 0, itemId, 1);

            // When the array did not grow, copying stops before the last old entry so the shifted
            // entries stay inside the array.
            for (int i = 0; i < copy.length && (full || i != copy.length - 1); i++) {
                setPair(GameState.stockItems, i + 1, copy[i][0], copy[i][1]);
            }
        }

        Mission.setFlag(4);
    }

    /**
     * Takes one unit through GameState.useStock at the first entry with itemId and a positive
     * count; returns false when there is no such entry or no stock.
     */
    public static boolean tryConsumeStock(int itemId) {
        boolean consumed = false;
        if (GameState.stockItems == null) {
            return false;
        }

        int index = -1;

        for (int i = 0; i < GameState.stockItems.length; i++) {
            if (itemId == GameState.stockItems[i][0] && GameState.stockItems[i][1] > 0) {
                index = i;
                break;
            }
        }

        if (hasStock(itemId)) {
            consumed = true;
            GameState.useStock(0, index);
        }

        return consumed;
    }

    /**
     * Horizontal strip drag in the manner of updateDrag but along x, with a snap to a row start
     * when the strip is at rest.
     */
    private static void updateRowDrag() {
        GameState.rowTouched = GameState.isPointerInPanel(22, 1, 0, 0);
        if (Canvas.isPointerPressed()) {
            GameState.rowDragging = GameState.rowTouched;
        }

        if (Canvas.isPointerReleased() && GameState.rowVelocity == 0) {
            GameState.rowDragging = false;
        }

        if (Canvas.isPointerDragging() && GameState.rowDragging) {
            GameState.rowVelocity = Canvas.pointerX - Canvas.lastPointerX;
        } else if (GameState.rowVelocity == 0) {
            // Snap to the nearest row once the drag has settled.
            if (GameState.rowScrollX > 0) {
                GameState.rowScrollX = 0;
            } else if (Canvas.abs(GameState.rowScrollX) % (5 + GameState.rowWidth) <= (5 + GameState.rowWidth) / 2) {
                // A remainder of at most half a step snaps back toward the start of the current
                // row.
                int target = -(Canvas.abs(GameState.rowScrollX) / (5 + GameState.rowWidth)) * (5 + GameState.rowWidth);
                GameState.rowScrollX += (target - GameState.rowScrollX) / 5;
            } else if (Canvas.abs(GameState.rowScrollX) % (5 + GameState.rowWidth) > (5 + GameState.rowWidth) / 2) {
                // Moves one fifth of the way toward the next row start each frame. Example:
                // rowWidth 95 and offset -260 give remainder 60 > 50 and target -300, so the
                // offset becomes -260 + (-40) / 5 = -268.
                int target = -(Canvas.abs(GameState.rowScrollX) / (5 + GameState.rowWidth) + 1) * (5 + GameState.rowWidth);
                GameState.rowScrollX += (target - GameState.rowScrollX) / 5;
            } else if (GameState.rowScrollX < GameState.minScroll) {
                GameState.rowScrollX = GameState.minScroll;
            }
        }

        // Movement applies only while dragging; release keeps dragging set until the velocity
        // reaches 0.
        if (GameState.rowVelocity != 0 && GameState.rowDragging) {
            GameState.rowScrollX += GameState.rowVelocity;
            if (GameState.rowScrollX > 0) {
                GameState.rowScrollX = 0;
            } else if (GameState.rowScrollX < GameState.minScroll) {
                GameState.rowScrollX = GameState.minScroll;
            }
        }

        if (GameState.rowVelocity != 0) {
            GameState.rowVelocity = GameState.rowVelocity * 4 / 5;
        }
    }

    /**
     * Tracks 0 to 11 are treated as music by the sound code; any other number, including -1, as an
     * effect.
     */
    private static boolean isValidSlot(int track) {
        if (track >= 0 && track <= 11) {
            return true;
        }

        return false;
    }

    /**
     * Drops the hint queue, then shows the reward banner if pendingAmount matches a reward row.
     */
    public static void resetAll() {
        clearSelection();
        checkRewardAndShow();
    }
}
