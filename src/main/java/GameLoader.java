/*
 * Gathers static game routines that read and write the shared fields inherited from GameState, so
 * callers run them in a fixed order rather than through objects. The unit popup is opened by
 * setupScreen, which sets the menu flags and fills the action queue; runFrame then draws it from
 * those fields each frame until resetLevel closes it. Loading runs through processLoadSteps2,
 * which does one slice of the step named in cellOffsets per call and moves pathCount on when
 * sizeLimit reaches that step's count in cellStates. The id-to-row tables built there
 * (animalIndex, buildingIndex, slotIds) must exist before handleEvent, getTileGroup or
 * getTileIndex are used. Other groups cover camera clamping and tweening, a sprite minigame phase
 * machine, the chest item list, task states and rewards, grid cell reveal, the store screens and
 * actor placement.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, and extending GameState lets fields and helpers such as tileMaps,
 * lookupText, setState and tryDispatchEvent be used without qualification.
 */
public final class GameLoader extends GameState {

    /** Activate the popup at its default slot. */
    public static void swapActiveUnit() {
        // Raises both popup flags so the popup opens with a transition at defaultPopupSlot.
        // selectMatchingMenu sets the same fields but takes the slot from mapLayerN, clears
        // menuLeftSlide and sends event 56.
        isPopupActive = true;
        isPopupTransition = true;
        activeSlot = defaultPopupSlot;
        // The slide starts at -550 on Y and 0 on X, the same start values selectMatchingMenu uses.
        slideOffsetY = -550;
        slideStartX = 0;
        menuLeftSlide = true;
    }

    /** Activate the popup whose entry matches the active map. */
    private static void selectMatchingMenu() {
        // The target is read before the null check; with no mapLayerN loaded the popup is left
        // untouched.
        int target = Hud.activeMap;
        if (mapLayerN == null) {
            return;
        }
        // Only rows 0-5 of mapLayerN are searched and the first row whose column 0 equals the
        // active map wins. With no match no field changes and no event is sent.
        for (int i = 0; i < 6; i++) {
            if (mapLayerN[i][0] == target) {
                isPopupActive = true;
                isPopupTransition = true;
                activeSlot = i;
                slideOffsetY = -550;
                slideStartX = 0;
                menuLeftSlide = false;
                // Event 56 is sent only on this path, not from swapActiveUnit.
                tryDispatchEvent(56, 1);
                return;
            }
        }
    }

    // ── Animal / Entity storage ──

    public static void addEntry(Unit s) {
        // The list is rebuilt only when it is missing or full; otherwise the unit simply goes into
        // slot actorCount.
        if (actorList == null || actorCount >= actorList.length) {
            if (actorList == null) {
                // First use allocates 100 empty slots with actorCount 0.
                initEntries();
            } else {
                // A full list is copied into one 100 slots larger while skipping null slots, so
                // actorCount is recounted to the number of live units. Example: 100 slots of which
                // 3 are null give a 200-slot array with actorCount 97, and the new unit lands at
                // index 97.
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
        // Stores the unit and advances the count; actorCount is always the next free index.
        actorList[actorCount++] = s;
    }

    /**
     * Replaces any existing list with a new 100-slot array and drops the references to earlier
     * units.
     */
    private static void initEntries() {
        actorList = new Unit[100];
        actorCount = 0;
    }

    // ── Popup panel ──

    public static void runFrame() {
        // Draws the unit popup for focusedWidget. It does nothing until setupScreen has set
        // menuOpen and focusedWidget, and resetLevel switches it off again.
        if (!menuOpen) {
            return;
        }
        // Both flags are read once per frame. isBusy holds focusedWidget.isReady() and gates rows
        // 30-32 of the rich layout.
        boolean isEnemy = focusedWidget.isEnemy();
        boolean isBusy = focusedWidget.isReady();
        // unitIdx is the row found through the id table matching the unit kind: handleEvent for
        // players (id mod 2000), getTileGroup for enemies (mod 3000), getTileIndex for idle units
        // (mod 4000). It stays 0 for any other kind. Later rows read mapLayerA with this row
        // whichever table produced it.
        int unitIdx = 0;
        if (focusedWidget.isPlayer()) {
            unitIdx = handleEvent(focusedWidget.slotIndex);
        } else if (focusedWidget.isEnemy()) {
            unitIdx = getTileGroup(focusedWidget.slotIndex);
        } else if (focusedWidget.isIdle()) {
            unitIdx = getTileIndex(focusedWidget.slotIndex);
        }

        // menuRich selects the 39-element layout 16; otherwise the 15-element layout 17 in the
        // else branch is drawn.
        if (menuRich) {
            boolean isPlayer = focusedWidget.isPlayer();
            // hasBonus holds only for players whose HUD slot has more than one entry; it picks the
            // text of row 14.
            boolean hasBonus = isPlayer && Hud.getSlotCount(focusedWidget.slotIndex) > 1;
            for (int i = 0; i < 39; i++) {
                // Rows 24-29 are drawn only for players.
                if (!isPlayer && i >= 24 && i <= 29) {
                    continue;
                }
                // The skip groups match flags set by setupScreen: rows 13-18 need menuLocked, rows
                // 19-21 need menuMaxed, rows 22-23 need menuTypeRestricted or menuDayLocked.
                if (!menuLocked && i >= 13 && i <= 18) {
                    continue;
                }
                if (!menuMaxed && i >= 19 && i <= 21) {
                    continue;
                }
                if (!menuTypeRestricted && !menuDayLocked && i >= 22 && i <= 23) {
                    continue;
                }
                // Rows 33-38 are never drawn in this layout.
                if (i >= 33 && i <= 38) {
                    continue;
                }
                // Rows 30-32 show only while isBusy (focusedWidget.isReady()) is true.
                if (!isBusy && i >= 30 && i <= 32) {
                    continue;
                }
                // Column 0 of each layout cell gives its kind: 3 is drawn as text, 2 as a tile, 1
                // as a button variant and 4 as an overlay.
                short element = tileMaps[16][i][0];
                if (element == 3) {
                    String s;
                    long t;
                    int id;
                    // Rows with no case below keep s2 at null, and that null is what
                    // drawTextOutlined receives.
                    String s2 = null;

                    switch (i) {
                        case 10:
                            // Row 10 shows the unit's type id formatted by
                            // MenuScreens.paintStaticUnits.
                            s2 = MenuScreens.paintStaticUnits(focusedWidget.getTypeId());
                            break;

                        case 12: {
                            // A remaining time of zero or less shows text 3217 instead of a
                            // formatted time.
                            t = focusedWidget.getTimeLeft();
                            if (t <= 0L) {
                                s2 = lookupText(3217);
                            } else {
                                s2 = Hud.formatTime(t);
                            }
                            break;
                        }

                        case 14:
                            // Text 3204 when the HUD slot has more than one entry, else 3203.
                            if (hasBonus) {
                                s2 = lookupText(3204);
                            } else {
                                s2 = lookupText(3203);
                            }
                            break;

                        case 18:
                            // Takes the first positive value among mapLayerA columns 3, 16 and 4
                            // for this unit. Rows 15, 16 and 17 further down are shown by the same
                            // three column tests, so the icon rows match the name chosen here.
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
                            // Defaults to text 3209 and switches to 3208 or 3210 when the HUD slot
                            // kind is 3 or 4. If findSlotIndex returns -1 the default stays.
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
                            // Only slot kind 2 shows its value as a time. Any other kind reaches
                            // continue, which applies to the enclosing for loop and skips drawing
                            // row 21 altogether; a missing slot (index -1) leaves s2 null and the
                            // row is drawn empty.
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
                            // Day-locked menus show text 8359, the others 3205.
                            if (menuDayLocked) {
                                s2 = lookupText(8359);
                            } else {
                                s2 = lookupText(3205);
                            }
                            break;

                        case 28:
                            s2 = null;
                            // Looks the unit's id up again through handleEvent and shows the text
                            // id in column 15 of that mapLayerA row; a negative row leaves s2
                            // null.
                            int actId1 = handleEvent(focusedWidget.getId());
                            if (actId1 >= 0) {
                                s2 = lookupText(mapLayerA[actId1][15]);
                            }
                            break;

                        case 31:
                            // Text 3213 while focusedWidget.isBusy(), else 3212.
                            if (focusedWidget.isBusy()) {
                                s2 = lookupText(3213);
                            } else {
                                s2 = lookupText(3212);
                            }
                            break;

                        case 32:
                        case 37:
                            // The label comes from itemTable column 12 of the row getLabel finds
                            // for the unit's id.
                            s2 = getLabel(focusedWidget.getId());
                            break;

                        case 36: {
                            int stateIdx = focusedWidget.values[1];
                            s2 = Integer.toString(mapLayerO[stateIdx][0]);
                            break;
                        }

                        case 38:
                            s = MenuScreens.paintStaticUnits(busy);
                            s2 = new StringBuffer().append(s).append(" / ").toString();
                            s2 = new StringBuffer().append(s2).append(MenuScreens.paintStaticUnits(0)).toString();
                            break;

                        default:
                            break;
                    }
                    // Text cells are drawn at their layout position with zero offset.
                    drawTextOutlined(GameCanvas.graphics, s2, 16, i, 0, 0);
                } else if (element == 2) {
                    // hidden is handed to drawTile; only rows 24-27 can set it.
                    boolean hidden = false;
                    if (i >= 24 && i <= 27) {
                        // Rows 24-27 stand for HUD slot entries. With 2 entries, rows 24 and 25
                        // draw normally and rows 26 and 27 are drawn hidden.
                        if ((i - 24) >= Hud.getSlotCount(focusedWidget.slotIndex)) {
                            hidden = true;
                        }
                    } else if (i == 9) {
                        // Row 9 rewrites fields 5 and 7 of its cell every frame: 168 and 29 for
                        // enemies with a bonus, 11 and 10 otherwise, so the choice made for an
                        // earlier unit never carries over.
                        if (isEnemy && focusedWidget.hasBonus()) {
                            setField(16, i, 5, 168);
                            setField(16, i, 7, 29);
                        } else {
                            setField(16, i, 5, 11);
                            setField(16, i, 7, 10);
                        }
                    } else if (i == 15) {
                        // Rows 15-17 are skipped unless their mapLayerA column (3, 16, 4) is
                        // positive, mirroring the id choice in text row 18.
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
                        // Row 29 copies mapLayerA columns 12 and 13 into fields 5 and 7 of its
                        // cell, then draws through the Hud layout instead of drawTile.
                        setField(16, i, 5, mapLayerA[unitIdx][12]);
                        Hud.getSlotCount(focusedWidget.slotIndex);
                        setField(16, i, 7, mapLayerA[unitIdx][13]);

                        // dirtyRect receives the cell rectangle, and the value layoutCells returns
                        // for it is what drawLayout draws.
                        loadElementRect(dirtyRect, 16, i);
                        int facingIn = Hud.layoutCells(40, 40, dirtyRect);
                        int savedFrame;
                        short imgIdx = 0;
                        savedFrame = 0;

                        // Field 5 is read back as a sprite sheet index. For players the sheet's
                        // frame is switched to focusedWidget.frame for this draw only.
                        if (isPlayer) {
                            imgIdx = tileMaps[16][i][5];
                            savedFrame = spriteSheets[imgIdx].getFrame();
                            spriteSheets[imgIdx].setFrame(focusedWidget.frame);
                        }

                        Hud.drawLayout(facingIn, i);

                        // The saved frame is put back because a sprite sheet is shared by every
                        // user of that index.
                        if (isPlayer) {
                            spriteSheets[imgIdx].setFrame(savedFrame);
                        }
                        // continue skips the generic drawTile call at the bottom, which would
                        // otherwise draw row 29 a second time.
                        continue;
                    } else if (i == 33) {
                        continue;
                    } else if (i == 34) {
                        Hud.renderSlot(16, 33, 34, 0, 0, (busy) * 100 / 0);
                        continue;
                    }
                    drawTile(GameCanvas.graphics, 16, i, hidden, 0, 0);
                } else if (element == 1) {
                    // disabled takes part in the highlight test, so a row whose disabled is false
                    // is never drawn as selected.
                    boolean disabled = true;
                    boolean hidden = false;
                    switch (i) {
                        case 22:
                            // Row 22 loses its highlight and is drawn hidden when the menu is
                            // day-locked but not day-restricted.
                            if (menuDayLocked && !menuDayRestricted) {
                                disabled = false;
                                hidden = true;
                            }
                            break;
                    }
                    // Row 1 is not drawn in demo mode.
                    if (i == 1 && demoMode) {
                        continue;
                    }
                    // The highlighted button is the row equal to menuChoice, which setupScreen
                    // takes from the action queue.
                    drawTileVariant(GameCanvas.graphics, 16, i, i == menuChoice && disabled, hidden, 0, 0);
                } else if (element == 4) {
                    // Kind 4 cells are drawn as overlays with no state.
                    drawCellOverlay(GameCanvas.graphics, 16, i, 0, 0);
                }
            }
        } else {
            // Compact layout 17 for units that did not get the rich menu.
            for (int i = 0; i < 15; i++) {
                // Rows 11-14 appear only for enemies and row 10 only for idle units.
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
                            // Enemies take their label from itemTable. Other units look up the
                            // text id in column 13 of their mapLayerC row; an id missing from that
                            // table leaves s null.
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
                            // Same rule as row 12 of the rich layout: zero or less shows text
                            // 3217.
                            long t = focusedWidget.getTimeLeft();
                            if (t <= 0L) {
                                s = lookupText(3217);
                            } else {
                                s = Hud.formatTime(t);
                            }
                            break;

                        case 10:
                            // Puts the unit's count into the {%0} marker of text 3216.
                            int count = focusedWidget.getCount();
                            s = replaceWithNumber(lookupText(3216), "{%0}", count);
                            break;

                        case 13:
                            // Row 13 shows the formatted type id.
                            s = MenuScreens.paintStaticUnits(focusedWidget.getTypeId());
                            break;
                    }
                    drawTextOutlined(GameCanvas.graphics, s, 17, i, 0, 0);
                } else if (element == 2) {
                    drawTile(GameCanvas.graphics, 17, i, false, 0, 0);
                } else if (element == 1) {
                    // Buttons highlight when their row equals menuChoice.
                    drawTileVariant(GameCanvas.graphics, 17, i, i == menuChoice, false, 0, 0);
                } else if (element == 4) {
                    drawCellOverlay(GameCanvas.graphics, 17, i, 0, 0);
                }
            }
        }
    }

    /**
     * Opens the popup for focus: clears old flags, derives the rich-menu flags from the unit and
     * its HUD slot, records the selection, syncs the task step, sets state 13 and fills the action
     * queue. runFrame then draws from these fields.
     */
    public static void setupScreen(Unit focus) {
        // Clearing first means a player with a locked view returns below with the popup closed and
        // every flag false.
        resetLevel();
        if (focus.isPlayer()) {
            if (focus.isLockedView()) {
                return;
            }
            menuRich = true;
            // Flag rules for players, with n the HUD slot count: menuMaxed copies
            // focus.isLocked(); menuLocked needs not maxed and n < 4; menuTypeRestricted needs
            // swapTo(id) >= 0, n >= 4 and day < 21; menuDayLocked needs not type-restricted and n
            // >= 4; menuDayRestricted adds day >= 21. Example: n 4, swapTo -1, day 25 give
            // type-restricted false, day-locked true, day-restricted true.
            menuMaxed = focus.isLocked();
            menuLocked = !menuMaxed && Hud.getSlotCount(focus.slotIndex) < 4;
            menuTypeRestricted = swapTo(focus.getId()) >= 0 && Hud.getSlotCount(focus.slotIndex) >= 4 && Hud.getDay() < 21;
            menuDayLocked = !menuTypeRestricted && Hud.getSlotCount(focus.slotIndex) >= 4;
            menuDayRestricted = menuDayLocked && Hud.getDay() >= 21;
        } else if (focus.isReady() && !focus.isBusy()) {
            menuRich = true;
        }
        focusedWidget = focus;
        menuOpen = true;
        // Event 79 is sent and Unit.pendingSelect cleared on every open.
        tryDispatchEvent(79, 1);
        Unit.pendingSelect = false;
        // When the current step slot is 9 and its phase is 0, opening the popup advances the step
        // to its next phase; in every other case the step is reset to -1.
        if (findCurrentSlot() != 9 || !isPhase(0)) {
            setPhase2(-1);
        } else {
            advancePhase();
        }
        // State 13 is set after the phase handling, so the step check above runs against the state
        // from before the popup opened.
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

            // menuChoice is the row at the current queue position and is the one runFrame
            // highlights.
            menuChoice = GameState.actionTable[actionIndex];
            return;
        }
        // Plain menus offer rows 4 and 7 of layout 17.
        loadQueue(new int[]{4, 7}, 2, 0);
        menuChoice = GameState.actionTable[actionIndex];
    }

    /**
     * Closes the popup and clears every flag setupScreen derives, so the next open starts from
     * false on all of them.
     */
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
        int idx = id % 2000;
        if (idx < animalIndex.length) {
            return animalIndex[idx];
        }
        return -1;
    }

    /**
     * Builds animalIndex so handleEvent can map an id to its mapLayerA row in one lookup; it has
     * to run again whenever mapLayerA changes.
     */
    public static void findUnitAtTouch() {
        // The table is at least as long as mapLayerA and grows to fit the largest remainder.
        // Example: 3 rows with ids 2001, 2007 and 2002 raise maxIdx from 3 to 8, and the array
        // gets one extra slot, 9 entries.
        int maxIdx = GameState.mapLayerA.length;
        for (int i = 0; i < GameState.mapLayerA.length; i++) {
            int idx = GameState.mapLayerA[i][0] % 2000;
            if (idx >= maxIdx) {
                maxIdx = idx + 1;
            }
        }
        animalIndex = new int[maxIdx + 1];
        int[][] data = GameState.mapLayerA;
        // Each row stores its index at its remainder; when two ids share a remainder the later row
        // wins.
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
        int idx = id % 3000;
        if (idx < buildingIndex.length) {
            return buildingIndex[idx];
        }
        return -1;
    }

    /**
     * Builds buildingIndex over itemTable using id modulo 3000. Unlike findUnitAtTouch the array
     * gets no extra slot: ids 3001 and 3004 in a 2-row table give size 5.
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
        // Later rows overwrite earlier ones sharing a remainder; negative remainders are logged
        // and skipped.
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
        // slotIds comes from runCurrentStep and follows the same rule: unfilled gives 0, past the
        // end gives -1.
        int idx = id % 4000;
        if (idx < slotIds.length) {
            return slotIds[idx];
        }
        return -1;
    }

    /**
     * Builds slotIds over mapLayerC using id modulo 4000, sized to the larger of the row count and
     * the largest remainder plus one; processLoadSteps calls it in its case 5.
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

    /**
     * Null sprites are ignored. The count is read once before the loop, removeAt is called for
     * indices 0 to count - 1, and when clear is true sprite.clear() runs afterwards.
     */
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
        // Clamps the camera origin (cursorLimit for x, cursorY for y) to the range 0 to map size
        // minus screen size on each axis.
        int maxX = 0 + mapWidth - GameCanvas.getWidth();
        int maxY = 0 + mapHeight - GameCanvas.getHeight();
        if (cursorLimit < 0) {
            cursorLimit = 0;
        }
        // The upper clamp runs after the lower one, so when the map is smaller than the screen the
        // result ends negative. Example: mapWidth 200 on a 240-wide screen gives maxX -40, and
        // cursorLimit ends at -40 even after being raised to 0.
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

    /**
     * Tests whether rect, given as left, top, right, bottom, overlaps a view box; a null rect
     * returns false.
     */
    public static boolean setSeenFlags(int[] rect, boolean findMode) {
        if (rect == null) {
            return false;
        }

        // Calculate query boundary
        int left, top, right, bottom;
        // counter counts the layer groups read by loadStepResources, so with no map loaded the box
        // is the bare screen at 0,0.
        if (counter > 0) {
            // findMode tests against the box stored in levelScores[0..3]; otherwise the box is the
            // screen placed at the camera origin.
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
            // Edges are inclusive, so a rect that only touches the box still overlaps. Example:
            // box 0..240 and rect 240..260 on x count as overlapping.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts a camera tween from the current origin to targetX, targetY lasting duration. Zero or
     * negative duration jumps at once through setScroll, which also clamps, and stops any tween.
     */
    private static void scrollTo(int duration, int targetX, int targetY) {
        if (duration <= 0) {
            setScroll(targetX, targetY);
            scrollActive = false;
            return;
        }
        // A target equal to the current origin returns without touching the tween fields, so a
        // tween already running keeps going.
        if (targetX == cursorLimit && targetY == cursorY) {
            return;
        }
        // Records start, target and length for the tween with scrollElapsed at 0; scrollActive
        // marks it as running.
        scrollDuration = duration;
        scrollElapsed = 0;
        scrollStartX = cursorLimit;
        scrollStartY = cursorY;
        scrollTargetX = targetX;
        scrollTargetY = targetY;
        scrollActive = true;
    }

    public static void updateScrollBounds(int targetX, int targetY) {
        // Tweens the top-left origin straight to the target over a duration of 1200.
        scrollTo(1200, targetX, targetY);
    }

    public static void writeTileLayer(int duration, int mapX, int mapY) {
        // Turns a map point into the origin that centres it. Example: a 240x320 screen gives half
        // sizes 120 and 160, so point (500, 400) becomes origin (380, 240).
        int hw = GameCanvas.getWidth() >> 1;
        int hh = GameCanvas.getHeight() >> 1;
        scrollTo(duration, mapX - hw, mapY - hh);
    }

    public static void centerAt(int mapX, int mapY) {
        int hw = GameCanvas.getWidth() >> 1;
        int hh = GameCanvas.getHeight() >> 1;
        // Same centring as writeTileLayer but immediate, and through the step-6 offset of
        // setScrollAdjusted.
        setScrollAdjusted(mapX - hw, mapY - hh);
    }

    private static void setScroll(int px, int py) {
        cursorLimit = px;
        cursorY = py;
        // Assigns then clamps, so callers may pass any value.
        checkStepExit();
    }

    public static void setScrollAdjusted(int px, int py) {
        // During step 6 the y origin is moved 37 pixels further before clamping.
        if (currentStep == 6) {
            setScroll(px, py + 37);
        } else {
            setScroll(px, py);
        }
    }

    private static void showTip() {
        // Draws tile 17 and text 9227 at cell 21 of layout 19, only while isSnowEnabled.
        if (isSnowEnabled) {
            drawTileAt(19, 17);
            drawTextAt(GameCanvas.graphics, lookupText(9227), 19, 21);
        }
    }

    public static void isPendingReady() {
        // Drops the minigame sprites and demo maps before saveMiniGame runs; updateFall checks the
        // demo maps for null before drawing them.
        arrowSprite = null;
        cloudSprite = null;
        demoMapA = null;
        demoMapB = null;
        demoMapC = null;
        demoMapD = null;
        saveMiniGame();
    }

    private static int scaleByLevel() {
        // Reward scale from the level: level times 90 up to level 11, times 110 up to 35, times
        // 150 beyond. Example: level 10 gives 900, level 20 gives 2200, level 40 gives 6000.
        int level = Hud.getLevelNumber(0);
        if (level <= 11) {
            // (level * 100) * pct / 100 equals level * pct exactly, since the factor 100 divides
            // out with no remainder.
            return ((level * 100) * 90) / 100;
        }
        if (level <= 35) {
            return ((level * 100) * 110) / 100;
        }
        return ((level * 100) * 150) / 100;
    }

    public static void updateBuildings() {
        // Loads sprite sheet 135 from resource group /7 and releases the group again before any
        // state is reset.
        GameCanvas.openResource("/7");
        byte[] data = GameCanvas.loadAsset(135);
        spriteSheets[135] = new Sprite();
        spriteSheets[135].load(data);
        MenuScreens.refreshItemSlot(135);
        GameCanvas.releaseAll();

        // Resets the overlay flags and the hint tween before the timing tables are refilled.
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

        if (animFrames == null) {
            animFrames = new int[4];
        }
        // Copies fields 2, 3, 5 and 6 of layout 61 row 0 (the x, y, width and height fields that
        // fillBounds2 reads) into animFrames, and the same fields of row 1 into animDelays. Both
        // arrays are allocated once and reused on later runs.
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
        // hintDelay is the y field of row 2.
        hintDelay = tileMaps[61][2][3];

        // nextInt can be negative, so % 2 yields -1, 0 or 1 and only even values pass. Even starts
        // at the left edge at mid height, anything else at the right edge.
        snowFlagE = GameCanvas.random.nextInt() % 2 == 0;
        if (snowFlagE) {
            snowOffsetX = 0;
            snowOffsetY = GameCanvas.getHeight() / 2;
        } else {
            snowOffsetX = GameCanvas.getWidth();
            snowOffsetY = GameCanvas.getHeight() / 2;
        }

        // animTick restarts at 0 for the new run.
        animTick = 0;
    }

    public static void updateFall() {
        // animState 2 shows the tip and demoMapA; state 3 shows the tip, demoMapB, the arrow while
        // demoMapC is null, and the cloud over demoMapC when that is set. Other states draw
        // nothing here.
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
                        // The arrow shows only while no demoMapC is set.
                        arrowSprite.render();
                    }
                }

                if (demoMapC != null) {
                    DataStore s = cloudSprite;
                    // The cloud is placed 40 pixels above the hint base before it is drawn, and
                    // demoMapC is drawn on top of it.
                    s.posX = hintBaseX;
                    s.posY = hintBaseY - 40;
                    cloudSprite.render();
                    demoMapC.render();
                }
                break;
        }
        // The HUD refresh runs after the overlay whatever animState is.
        if (Hud.needsRefresh) {
            Hud.refresh();
        }
    }

    /** Advances the sprite sequence by one step of its phase state machine. */
    public static void releaseUnusedArrays() {
        // frameDelta is the per-frame time step; it scales every sprite advance and the target's
        // velocity below.
        int numColors = GameCanvas.frameDelta;
        switch (GameState.phase) {
            case 0: // Create the two sprites on sheet 136 and place the front one
                // backSprite loops animation 9. frontSprite uses animation 8 at x 60 when facing
                // right or 10 at screen width minus 60 when not, both at mid height.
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

                // The event flags are lowered while the sequence runs; phase 6 raises them again.
                if (GameState.isSnowEnabled) {
                    GameState.eventFlagU = false;
                }
                GameState.eventFlagV = false;
                GameState.phase++;
                break;
            // Phases 1 and 2 each pass a single frame before the main phase 3.
            case 1:
                GameState.phase++;
                break;
            case 2:
                GameState.phase++;
                break;
            case 3: // Process input, animate the sprites and check the end conditions
                int keyCode = GameCanvas.getKeyCode();

                // In sub-phase 2 the confirm keys 11 and 5 end the run. Before that, key 10 while
                // facing right or key 12 while facing left requests sub-phase 2 through
                // resetPending and sends callback event 14.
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

                if (GameState.resetPending) {
                    // Switch to sub-phase 2 with the target pinned to the screen centre
                    GameState.subPhase = 2;
                    // The thrown sprite is dropped so the sub-phase 2 branch below builds the
                    // target sprite in its place.
                    GameState.thrownSprite = null;
                    GameState.resetPending = false;
                    GameState.targetX = GameCanvas.getWidth() / 2;
                    GameState.targetY = GameCanvas.getHeight() / 2;
                }

                switch (GameState.subPhase) {
                    case 0:
                        // Once the thrown sprite finishes its animation, showHint is set when snow
                        // is off and cleared when snow is on; a true showHint ends the phase at
                        // the bottom.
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
                            // For any screen at least 2 pixels wide the test 0 < width / 2 holds,
                            // so a zero velocityX becomes 5.
                            GameState.velocityX =
                                    0 < GameCanvas.getWidth() / 2
                                            ? 5
                                            : -5;
                        }
                        // Velocity is scaled by frameDelta / 100 with integer truncation. Example:
                        // velocityX 5 with frameDelta 40 moves 2 pixels, while frameDelta 10 gives
                        // 50 / 100 = 0 and no movement.
                        GameState.targetX += (GameState.velocityX * numColors) / 100;
                        GameState.targetY += (GameState.velocityY * numColors) / 100;
                        if (GameState.targetY < GameCanvas.getHeight() - 150 && GameState.velocityY < 0) {
                            GameState.velocityY = -GameState.velocityY;
                        }
                        // Falling 50 pixels below the screen marks a miss.
                        if (GameState.targetY > GameCanvas.getHeight() + 50) {
                            GameState.missed = true;
                        }
                        break;
                    default:
                        break;
                }

                // nCellW is the same frame delta, used for the target and shadow sprites.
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
                        // With snow enabled a shadow sprite is created once, 50 pixels above
                        // ground, looping animation 3.
                        if (GameState.isSnowEnabled && GameState.shadowSprite == null) {
                            GameState.shadowSprite = new DataStore(GameState.spriteSheets[136], 0, GameState.groundY - 50);
                            GameState.shadowSprite.setAnimation(3, -1);
                        }

                        // A new thrown sprite is built whenever the slot is empty; its kind
                        // depends on the sub-phase.
                        if (GameState.thrownSprite == null) {
                            switch (GameState.subPhase) {
                                case 0:
                                    GameState.thrownSprite = new DataStore(GameState.spriteSheets[135], GameState.startX, GameState.startY);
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
            case 4:
                GameState.phase++;
                break;
            case 5:
                GameState.phase = 6;
                break;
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
        boolean isTouched = GameState.pendingTouchX == col && GameState.pendingTouchY == row
                && (GameState.pendingTouchId == mouse2 || mouse2 < 0);
        if (!isTouched) {
            switch (col) {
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
        for (int j = 0; j < GameState.eventCodes.length; j++) {
            if (GameState.eventCodes[j] == i) {
                return true;
            }
        }
        return false;
    }

    /** Pick a selectable cell in the given column range and act on it when confirmed or touched. */
    public static void selectTarget(int targetX, int startY, int endY, int type, int mouse) {
        if (targetX != -1 && startY != -1 && endY != -1) {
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

        if (shouldAct && GameState.pendingTouchX != -1 && GameState.pendingTouchY != -1
                && (GameState.pendingTouchId != -1 || mouse < 0)) {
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

                if (itemFlag <= 0) {
                    GameState.buildingGrid[i][j] = CellState.makeCell(1);

                    if (level > CellState.threshold(0)) {
                        GameState.buildingGrid[i][j] = CellState.makeCell(0);
                    } else {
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

            if (blocked && CellState.cellLevel(GameState.buildingGrid[i][5]) <= 0 && GameState.buffer[i] <= 0) {
                GameState.logMessage("coll_start" + blocked + ",i=" + i);

                // Remember the start time in seconds
                GameState.buffer[i] = (int) (System.currentTimeMillis() / 1000);
            }

            if (!GameState.trapToggle) {
                if (CellState.cellLevel(GameState.buildingGrid[i][4]) < 5) {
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
        if ((j >= 0) && (j < 22)) {
        } else {
            return -1;
        }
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


    public static String getMenuText(int screen, int element, int index, int column) {
        String text = "";
        int value = -1;
        switch (screen) {
            case 9:
                switch (element) {
                    case 3:
                        if (GameState.forcedAction) {
                            text = GameState.lookupText(8359);
                        }
                        break;
                }
                break;
            case 10:
                switch (element) {
                    case 3:
                        text = MenuScreens.paintStaticUnits(Hud.getHudValue(3));
                        break;
                    case 7:
                        text = MenuScreens.paintStaticUnits(Hud.getHudValue(2));
                        break;
                    case 12:
                        text = MenuScreens.paintStaticUnits(Hud.getHudValue(5));
                }
                break;
            case 11:
                switch (element) {
                    case 25:
                        text = GameState.lookupText(GameState.stateOrder[GameState.defaultTab]);
                }
                break;
            case 22:
                if (index >= 0 && GameState.chestItems != null) {
                    value = GameState.chestItems[index][0];
                }

                switch (element) {
                    case 3:
                        text = MenuScreens.getItemDescription(6, value);
                        break;
                    case 5:
                        if (GameState.chestItems[index][1] > 1) {
                            text = MenuScreens.joinWithSeparator("x", GameState.chestItems[index][1] + "");
                        }
                }
                break;
            case 23:
                if (index >= 0) {
                    int[][] levels = GameState.levelTable;
                }

                switch (element) {
                    case 5:
                        text = MenuScreens.joinWithSeparator("x", MenuScreens.paintStaticUnits(GameState.levelTable[index][5]));
                        break;
                    case 8:
                        text = MenuScreens.joinWithSeparator("x", MenuScreens.paintStaticUnits(GameState.levelTable[index][6]));
                        break;
                    case 11:
                        text = MenuScreens.joinWithSeparator("x", "1");
                }
                break;
            case 24:
                switch (element) {
                    case 3:
                        text = GameState.lookupText(GameState.levelTable[index][7]);
                        break;
                    case 4:
                        text = GameState.lookupText(GameState.levelTable[index][8]);
                }
                break;
            case 25:
                if (index >= 0 && column >= 0) {
                    value = GameState.levelTable[index][column];
                }

                switch (element) {
                    case 2:
                        text = MenuScreens.getItemDescription(6, value);
                        break;
                    case 4:
                        text = MenuScreens.getItemDescription(4, value);
                        break;
                    case 13:
                        text = MenuScreens.getItemDescription(14, value);
                }
                break;
            case 35:
                if (element == 1) {
                    if (index < 0) {
                        ++index;
                        index += 4;
                        text = GameState.lookupText(1042) + " " + (index + 1);
                    } else if (GameState.rank % 5 == 0 && GameState.isMultiPlayer) {
                        text = GameState.lookupText(1042) + " " + ((GameState.rank / 5 * 5) + (index + 1));
                    } else {
                        text = GameState.lookupText(1042) + " " + (((GameState.rank - 1) / 5 * 5) + (index + 1));
                    }
                    if (GameState.menuPhase == 0) {
                        setField(screen, element, 8, 2);
                    } else if (GameState.menuPhase == 1) {
                        setField(screen, element, 8, 0);
                    } else if (GameState.menuPhase == 2) {
                        setField(screen, element, 8, 1);
                    }
                }
                break;
            case 36:
                if (element == 3) {
                    int stored = fetchStoredValue();
                    if (GameState.currentSlot == 17) {
                        text = MenuScreens.joinWithSeparator(MenuScreens.paintStaticUnits(stored), "x");
                    } else {
                        text = MenuScreens.joinWithSeparator("x", MenuScreens.paintStaticUnits(stored));
                    }
                }
                break;
            case 37:
                if (element == 1) {
                    text = GameState.replaceWithNumber(GameState.lookupText(3398), "{%0}", GameState.rank + 1);
                } else if (element == 7 || element == 9) {
                    text = GameState.replaceWithNumber(GameState.lookupText(3399), "{%0}", getPageCount());
                }
                break;
            case 42:
                switch (element) {
                    case 3:
                        if (GameState.showCaret) {
                            text = GameState.pendingTitle + "_";
                        } else {
                            text = GameState.pendingTitle;
                        }
                        break;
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
                        text = GameState.lookupText(
                                GameState.tileMaps[(screen)][(element)][11]);
                        if (GameState.showIntro) {
                            text = text.toUpperCase();
                        } else {
                            text = text.toLowerCase();
                        }
                }
                break;
            case 50: {
                int actor = GameState.activeIndex;
                if (element == 0) {
                    text = GameState.lookupText(
                            GameState.actorStats[actor][23]);
                } else if (element == 1) {
                    text = GameState.lookupText(
                            GameState.actorStats[actor][22]);
                }
                break;
            }
            case 51: {
                int actor = GameState.activeIndex;
                if (element == 1) {
                    text = GameState.lookupText(
                            GameState.actorStats[actor][23]);
                } else if (element == 2) {
                    if (GameState.actorStats[actor][24] != -1) {
                        text = GameState.lookupText(
                                GameState.actorStats[actor][24]);
                    }
                }
                break;
            }
            case 52: {
                int limit = -1;
                int labelId = -1;
                int actor = GameState.activeIndex;
                if (index == 0) {
                    limit = GameState.actorStats[actor][16];
                    labelId = GameState.actorStats[actor][25];
                } else if (index == 1) {
                    limit = GameState.actorStats[actor][17];
                    labelId = GameState.actorStats[actor][26];
                }
                if (element == 3 || element == 6 || element == 5) {
                    text = MenuScreens
                            .concat3(MenuScreens.paintStaticUnits(computeLimit(index, -1)),
                                    "/", MenuScreens.paintStaticUnits(limit));
                    if (countLines(screen, 3, text) > 1) {
                        if (element == 5) {
                            text = MenuScreens
                                    .paintStaticUnits(computeLimit(index, -1));
                            if (GameState.currentSlot == 17) {
                                text = MenuScreens.paintStaticUnits(limit);
                            }
                        } else if (element == 6) {
                            text = "/" + MenuScreens
                                    .paintStaticUnits(limit);
                            if (GameState.currentSlot == 17) {
                                text = "/" + MenuScreens.paintStaticUnits(
                                        computeLimit(index, -1));
                            }
                        } else if (element == 3) {
                            text = "";
                        }
                    } else if (element == 6 || element == 5) {
                        text = "";
                    }
                } else if (element == 4) {
                    text = GameState.lookupText(labelId);
                } else if (element == 12) {
                    index = computeRemaining(index);
                    text = GameState.replaceSubstring(GameState.lookupText(11268), "{%0}",
                            MenuScreens.paintStaticUnits(index));
                }
                break;
            }
            case 63:
                text = GameState.buildStatusText(screen, element);
                break;
            case 64:
                if (element == 34) {
                    text = "+1000";
                } else if (element == 37) {
                    text = "+10000";
                } else if (element == 40) {
                    text = "+100";
                } else if (element == 43) {
                    text = "+100000";
                } else if (element == 46) {
                    text = "+1000000";
                } else if (element == 49) {
                    text = "+10000";
                } else if (element == 52) {
                    text = "+100";
                } else if (element == 55) {
                    text = "+10";
                } else if (element == 57) {
                    text = "+100";
                } else if (element == 60) {
                    text = "+1000";
                } else if (element == 65) {
                    text = "Reset";
                } else if (element == 22) {
                    text = "+1day";
                } else if (element == 25) {
                    text = "+1hour";
                } else if (element == 28) {
                    text = "+10min";
                } else if (element == 31) {
                    text = "+1min";
                } else if (element == 13) {
                    text = "Jackpot:Off";
                } else if (element == 17) {
                    text = "Fake Invite:Off";
                } else if (element == 3) {
                    text = "Unlock Mis";
                } else if (element == 6) {
                    text = "Unlock Goods";
                } else if (element == 9) {
                    text = Hud.getHudValue(0) + ": Lvl.up";
                } else if (element == 19) {
                    text = "Skip Tutorial";
                } else if (element == 15) {
                    text = "Skip Quest";
                } else if (element == 11) {
                    text = "Reset Game";
                }
                break;
            case 68: {
                int actor = GameState.activeIndex;
                if (element == 0) {
                    text = GameState.lookupText(
                            GameState.actorStats[actor][23]);
                } else if (element == 6) {
                    if (Hud.getHudCount(GameState.statTable[0][1]) == 3) {
                        text = MenuScreens.getItemDescription(6,
                                GameState.actorStats[actor][12]);
                    } else {
                        text = MenuScreens.paintStaticUnits(
                                Hud.getHudCount(GameState.statTable[0][0]));
                    }
                } else if (element == 9) {
                    if (Hud.getHudCount(GameState.statTable[1][1]) == 3) {
                        text = MenuScreens.getItemDescription(6,
                                GameState.actorStats[actor][12]);
                    } else {
                        text = MenuScreens.paintStaticUnits(
                                Hud.getHudCount(GameState.statTable[1][0]));
                    }
                } else if (element == 12) {
                    if (Hud.getHudCount(GameState.statTable[2][1]) == 3) {
                        text = MenuScreens.getItemDescription(6,
                                GameState.actorStats[actor][12]);
                    } else {
                        text = MenuScreens.paintStaticUnits(
                                Hud.getHudCount(GameState.statTable[2][0]));
                    }
                } else if (element == 1) {
                    text = GameState.lookupText(
                            GameState.actorStats[actor][27]);
                }
                break;
            }
            case 69:
                switch (element) {
                    case 2:
                    case 3:
                        text = GameState.replaceSubstring(GameState.lookupText(3254), "{%0}",
                                GameState.lookupText(
                                        GameState.levelTable[GameState.selectedLevel][7]));
                        break;
                    case 11:
                        text = getMenuText(23, 5, GameState.selectedLevel, column);
                        break;
                    case 14:
                        text = getMenuText(23, 8, GameState.selectedLevel, column);
                        break;
                    case 17:
                        text = getMenuText(23, 11, GameState.selectedLevel, column);
                }
                break;
            case 70:
                switch (element) {
                    case 2:
                    case 3:
                        if (GameState.isWideMode) {
                            text = "";
                        } else if (element == 3) {
                            text = "" + GameState.mapLayerN[GameState.popupIndex][0];
                        }
                        break;
                    case 5:
                        if (GameState.isWideMode) {
                            text = GameState.lookupText(
                                    GameState.levelTable[GameState.popupIndex][9]);
                        } else {
                            text = GameState.lookupText(
                                    GameState.mapLayerN[GameState.popupIndex][1]);
                        }
                        break;
                    case 6:
                        if (GameState.isWideMode) {
                            text = GameState.lookupText(
                                    GameState.levelTable[GameState.popupIndex][10]);
                        } else {
                            text = GameState.lookupText(
                                    GameState.mapLayerN[GameState.popupIndex][4]);
                        }
                }
                break;
            case 79:
                if (element == 26) {
                    text = "Please input unlock mission id!";
                } else if (element == 27) {
                    text = "" + GameState.unlockId;
                }
        }

        return text;
    }

    public static void tickUnitsOfLayer(int type) {
        GameState.actionType = type;
        GameState.pendingRefund = 0;
        GameState.actionTimer = 0;
        GameState.scrollOffset = 0;
        computeScrollLimit();
        updateScroll();
    }

    public static void drawUnitsOfLayer(int itemId) {
        if (itemId < 0) {
            return;
        }
        int lastChecked = -1;
        int slot;
        if (GameState.chestItems == null || GameState.chestItems.length <= 0) {
            GameState.chestItems = new int[10][2];
        }

        int[][] copy = new int[GameState.chestItems.length][2];

        for (slot = 0; slot < GameState.chestItems.length; ++slot) {
            if (GameState.chestItems[slot][0] == itemId) {
                ++GameState.chestItems[slot][1];
                break;
            }

            lastChecked = slot;
        }

        // Not found: insert the new item at the front, shifting the others down
        if (lastChecked != -1 && lastChecked == GameState.chestItems.length - 1) {
            for (slot = 0; slot < GameState.chestItems.length; ++slot) {
                setSlot(copy, slot, GameState.chestItems[slot][0], GameState.chestItems[slot][1]);
            }

            boolean full = GameState.chestItems[GameState.chestItems.length - 1][0] >= 0
                    && GameState.chestItems[GameState.chestItems.length - 1][1] > 0;
            if (full) {
                GameState.chestItems = new int[copy.length + 10][2];
            }

            setSlot(GameState.chestItems, 0, itemId, 1);

            for (int i = 0; i < copy.length && (full || i != copy.length - 1); ++i) {
                setSlot(GameState.chestItems, i + 1, copy[i][0], copy[i][1]);
            }
        }

        MenuScreens.markRowSeen(4);
    }

    public static boolean removeChestItem(int itemId) {
        int emptied = -1;
        boolean changed = false;
        if (GameState.chestItems != null && GameState.chestItems.length > 0) {
            for (int slot = 0; slot < GameState.chestItems.length; ++slot) {
                if (GameState.chestItems[slot][0] == itemId) {
                    if (GameState.chestItems[slot][1] > 1) {
                        --GameState.chestItems[slot][1];
                        changed = true;
                    } else {
                        emptied = slot;
                    }
                    break;
                }
            }

            if (emptied != -1 && emptied < GameState.chestItems.length) {
                for (int slot = emptied; slot < GameState.chestItems.length - 1; ++slot) {
                    setSlot(GameState.chestItems, slot, GameState.chestItems[slot + 1][0], GameState.chestItems[slot + 1][1]);
                }

                setSlot(GameState.chestItems, GameState.chestItems.length - 1, 0, 0);
                changed = true;
            }

            return changed;
        } else {
            return false;
        }
    }

    private static void setSlot(int[][] table, int slot, int id, int count) {
        table[slot][0] = id;
        table[slot][1] = count;
    }

    public static int updateWorld(int itemId) {
        if (GameState.chestItems != null && GameState.chestItems.length > 0) {
            for (int slot = 0; slot < GameState.chestItems.length; ++slot) {
                if (GameState.chestItems[slot][0] == itemId) {
                    if (GameState.chestItems[slot][1] >= 0) {
                        return GameState.chestItems[slot][1];
                    }

                    return 0;
                }
            }

            return 0;
        } else {
            return 0;
        }
    }

    public static boolean updateQueueWindow(int itemId) {
        boolean found = false;
        if (GameState.chestItems == null) {
            return false;
        }
        int foundSlot = -1;
        for (int slot = 0; slot < GameState.chestItems.length; ++slot) {
            if (itemId == GameState.chestItems[slot][0] && GameState.chestItems[slot][1] > 0) {
                foundSlot = slot;
                break;
            }
        }

        if (foundSlot != -1) {
            found = true;
        }

        return found;
    }

    public static void drawCursor() {
        if (GameState.activeTab >= 0 && GameState.activeTabIndex >= 0) {
            if (GameState.actionType == GameState.activeTab && GameState.activeTabIndex - GameState.activeTabIndex % 3 == GameState.firstVisible) {
                GameState.fillBounds(GameState.boundsBuffer, 22, 6);
                decodeLevelData(
                        GameState.boundsBuffer[2] +
                                GameState.activeTabIndex % 3 * (GameState.cellPixelH - 3) - 10,
                        (GameState.boundsBuffer[1] + GameState.boundsBuffer[3]) / 2 +
                                GameState.cursorOffset / 3 * (GameState.cellPixelW - 3) +
                                GameState.actionTimer,
                        2
                );
            }
        }
    }

    private static void computeScrollLimit() {
        int count;
        switch (GameState.actionType) {
            case 0:
                count = 0;
                if (GameState.chestItems != null && GameState.chestItems.length > 0) {
                    for (int slot = 0; slot < GameState.chestItems.length; ++slot) {
                        if (GameState.chestItems[slot][0] >= 0 && GameState.chestItems[slot][1] > 0) {
                            ++count;
                        } else {
                            slot = GameState.chestItems.length;
                        }
                    }
                }

                GameState.defaultMenu = count;
                boolean fullRows = GameState.defaultMenu % 3 == 0;
                if (GameState.defaultMenu <= 3) {
                    GameState.scrollMin = 0;
                } else if (fullRows) {
                    GameState.scrollMin = GameState.barHeight - GameState.defaultMenu / 3
                            * (10 + GameState.cellPixelW);
                } else {
                    GameState.scrollMin = GameState.barHeight - (GameState.defaultMenu / 3 + 1)
                            * (10 + GameState.cellPixelW);
                }
                break;
            case 1:
                GameState.scrollMin = GameState.panelStride - 8 * (-10 + GameState.buttonWidth);
        }

        if (GameState.scrollMin > 0) {
            GameState.scrollMin = 0;
        }
    }

    private static void updateScroll() {
        computeScrollLimit();
        switch (GameState.actionType) {
            case 0:
                GameState.visibleRows = 2;
                GameState.scrollOffset = -GameState.actionTimer
                        / (GameState.cellPixelW + 10) * 3;
                if (GameState.scrollOffset < 0) {
                    GameState.scrollOffset = 0;
                }

                if (GameState.scrollOffset
                        + (GameState.barWidth / (GameState.cellPixelW + 10) + GameState.visibleRows) * 3
                        - 1 >= GameState.defaultMenu) {
                    int itemCount = GameState.defaultMenu;
                }
                break;
            default:
                break;
        }

        if (GameState.scrollMin > 0) {
            GameState.scrollMin = 0;
        }
    }

    public static void updateMenu() {
        if (GameState.actionType == 0) {
            if (GameState.hoverTabIndex != -1) {
                GameState.isClosing = false;
                GameState.setGrid(GameState.defaultMenu, 3);
                GameState.actionStage = 1;
                GameState.cursorOffset = GameState.hoverTabIndex % 3;
                GameState.firstVisible = GameState.hoverTabIndex - GameState.cursorOffset;
            }

            GameState.hoverTabIndex = -1;
        }

        GameState.pendingTouchX = -1;
        GameState.pendingTouchY = -1;
        GameState.pendingTouchId = -1;
        if (GameState.actionType == 0) {
            if (GameState.actionStage == 1) {
                int key;
                if (((key = GameCanvas.getKeyState()) == 1 || key == 8)
                        && (GameState.cursorOffset == 0 || GameState.cursorOffset == 1 || GameState.cursorOffset == 2)) {
                    GameState.actionStage = 0;
                    GameState.tryDispatchEvent(90, 1);
                }

                GameState.moveCursorHorizontal();
            }

            int key = GameCanvas.getKeyState();
            if (GameState.actionStage == 1 && (key == 11 || key == 5 || key == 18)) {
                int slot = GameState.cursorOffset + GameState.firstVisible;
                int confirmed = 0;
                int confirmKey;
                if ((confirmKey = GameCanvas.getKeyState()) == 11 || confirmKey == 5 || confirmKey == 18) {
                    confirmed = 1;
                }

                if (confirmed != 0 && slot != -1) {
                    if (GameState.gameState != 12) {
                        if (checkCondition(22, 6, slot)) {
                            advancePhase();
                        } else {
                            setPhase2(-1);
                        }
                    }

                    MenuScreens.drawStepItem(22, 6, slot);
                }
            }

            GameState.pressedNow = GameState
                    .isAreaVisibleShifted(22, 0, 0);
            if (GameCanvas.isPointerDown()) {
                GameState.dragActive = GameState.pressedNow;
            }

            if (GameCanvas.isPointerUp() && GameState.dragDelta == 0) {
                GameState.dragActive = false;
            }

            if (GameCanvas.isPointerDragged() && GameState.dragActive) {
                GameState.dragDelta = GameCanvas.pointerY - GameCanvas.prevPointerY;
            }

            if (GameState.dragDelta != 0 && GameState.dragActive) {
                GameState.actionTimer += GameState.dragDelta;
                if (GameState.actionTimer > 0) {
                    GameState.actionTimer = 0;
                } else if (GameState.actionTimer < GameState.scrollMin) {
                    GameState.actionTimer = GameState.scrollMin;
                }
            }

            // Slow the drag momentum down
            if (GameState.dragDelta != 0) {
                GameState.dragDelta = (GameState.dragDelta << 2) / 5;
            }
        } else if (GameState.actionType == 1) {
            int key = GameCanvas.getKeyState();
            if (GameState.actionStage == 2 && !GameState.isBusy2 && (key == 11 || key == 5 || key == 18)) {
                int first = GameState.firstVisible;
                MenuScreens.drawStepItem(25, 0, GameState.cursorOffset);
            }

            if (!GameState.isBusy2) {
                int navKey = GameCanvas.getKeyState();
                if (GameState.actionStage == 1) {
                    if (navKey != 1 && navKey != 8) {
                        if (navKey != 2 && navKey != 14) {
                            GameState.moveCursorVertical();
                            if (GameState.actionIndex != GameState.hoverCount) {
                                GameState.hoverCount = GameState.actionIndex;
                                int size = gridSizeFor(GameState.actionIndex);
                                GameState.setGrid(size, size);
                            }
                        } else {
                            GameState.actionStage = 2;
                            int size = gridSizeFor(GameState.actionIndex);
                            GameState.setGrid(size, size);
                            GameCanvas.clearKeys();
                            GameState.tryDispatchEvent(90, 1);
                        }
                    } else {
                        GameState.actionStage = 0;
                        GameState.tryDispatchEvent(90, 1);
                    }
                } else if (GameState.actionStage == 2) {
                    if ((navKey == 1 || navKey == 8) && GameState.cursorOffset < GameState.gridWidth) {
                        GameState.actionStage = 1;
                        GameState.tryDispatchEvent(90, 1);
                    }

                    GameState.moveCursorHorizontal();
                }
            }
        }

        updateScroll();
        int key = GameCanvas.getKeyState();
        if (!GameState.isBusy2) {
            if (key == 19) {
                GameState.tryDispatchEvent(65, 1);
                MenuScreens.drawStepItem(21, 14, 14);
            }

            if (GameState.actionType == 1 && GameState.actionStage == 1 && key == 6) {
                GameState.isBusy2 = !GameState.isBusy2;
                GameState.tryDispatchEvent(83, 1);
            }
        } else if (key == 11 || key == 5) {
            GameState.isBusy2 = !GameState.isBusy2;
            GameState.tryDispatchEvent(72, 1);
        }

        if (GameState.actionStage == 0) {
            if (key == 2 || key == 14) {
                if (GameState.actionType != 0
                        || GameState.gridTotal != 0) {
                    GameState.actionStage = 1;
                    GameState.tryDispatchEvent(90, 1);
                }

                GameCanvas.clearKeys();
            }

            if (key == 12 || key == 10 || key == 3 || key == 4) {
                if (GameState.isClosing = !GameState.isClosing) {
                    MenuScreens.drawStepItem(21, 9, 9);
                } else {
                    MenuScreens.drawStepItem(21, 7, 9);
                }

                if (GameState.actionType == 1) {
                    GameState.actionIndex = 0;
                    GameState.hoverCount = 0;
                    int size = gridSizeFor(GameState.actionIndex);
                    GameState.setGrid(size, size);
                }
            }

            if (GameState.actionType == 0) {
                GameState.setGrid(GameState.defaultMenu, 3);
                return;
            }
            if (GameState.actionType == 1) {
                GameState.pixelToCellX(8, 8, 1);
            }
        }
    }

    public static int getPageCount() {
        return GameState.rank / 10 + 2;
    }

    public static int fetchStoredValue() {
        if (GameState.mapLayerE == null) {
            GameState.loadArray(4, 2);
        }

        int level = Hud.getHudValue(0);
        int result = 0;
        if (GameState.mapLayerE != null && level > 0 && GameState.rank > 0) {
            int row = level;
            int day = GameState.rank;
            if (level > 50) {
                row = 50;
            }

            if (day >= 61) {
                day = 60;
            }

            result = GameState.mapLayerE[row - 1][day];
        }

        // The table is only kept while it is read
        if (GameState.mapLayerE != null) {
            GameState.mapLayerE = null;
        }

        return result;
    }

    public static int getServerTime() {
        return (int) ((System.currentTimeMillis() + GameState.timeOffset) / 1000L);
    }

    public static void updateDay() {
        if (GameState.dayNumber < getServerTime() / 86400) {
            GameState.nextRank = getServerTime() / 86400;
            GameState.rank = GameState.prevRank;
            if (GameState.nextRank > GameState.prevRankMode) {
                if (GameState.nextRank - GameState.prevRankMode > 1) {
                    if (GameState.prevRankMode == 0) {
                        GameState.rank = 1;
                    } else {
                        GameState.isMultiPlayer = true;
                    }
                } else {
                    ++GameState.rank;
                }

                GameState.isWinterMode = true;
            }
        }
    }

    public static void loadPhaseAction(int page) {
        drawMenuElement(35, 3, 3, (GameState.coinsPerStep - 2) * page - GameState.rankTimer, 0, page, -1);
    }

    public static void clearPending() {
        if (GameState.isTutorialShown) {
            GameState.isTutorialShown = false;
            GameState.renderWorld();
        }

        GameState.bgmPlaying = false;
    }

    public static void updatePageState(int page) {
        int offset = (GameState.coinsPerStep - 2) * page - GameState.rankTimer;
        GameState.menuPhase = -1;
        int day = page + 1;
        if (day <= 0) {
            day += 5;
        }

        if (day > 5) {
            GameState.menuPhase = 2;
        } else if (day == 5) {
            GameState.menuPhase = 2;
            if (GameState.rank % 5 == 0) {
                GameState.menuPhase = 1;
            }
        } else {
            if (GameState.rank % 5 == 0) {
                GameState.menuPhase = 0;
                if (day == 5) {
                    GameState.menuPhase = 1;
                }
            } else {
                GameState.menuPhase = 2;
                if (day < GameState.rank % 5) {
                    GameState.menuPhase = 0;
                } else if (day == GameState.rank % 5) {
                    GameState.menuPhase = 1;
                }
            }

            if (GameState.rank % 5 == 0 && GameState.isMultiPlayer) {
                GameState.menuPhase = 2;
            }
        }

        int phase = GameState.menuPhase;
        drawMenuElement(35, 0, 2, offset, 0, page, -1);
    }
    public static void handleKeyInput() {
        GameState.pendingTouchX = -1;
        GameState.pendingTouchY = -1;
        GameState.pendingTouchId = -1;
        if (GameState.isMultiPlayer) {
            if (GameState.actionTable[0] != 2) {
                int[] queue = {2, 4};
                GameState.actionIndex = 0;
                GameState.loadQueue(queue, 2, 1);
            }
            if (GameState.retreatFlag) {
                if (GameState.rankTimer > (-GameState.goodsCapacity) && GameState.rank >= 5) {
                    GameState.rankTimer -= 10;
                    return;
                } else {
                    GameState.retreatFlag = !GameState.retreatFlag;
                    GameState.rank = 1;
                    GameState.isMultiPlayer = false;
                    return;
                }
            }
            int key = GameCanvas.getLastKey();
            GameState.moveCursorVertical();
            GameState.pendingTouchX = 37;
            GameState.pendingTouchY = GameState.actionTable[GameState.actionIndex];
            if (key == 11 || key == 5) {
                MenuScreen.drawStepItem(37, GameState.actionTable[GameState.actionIndex], -1);
                return;
            }
            return;
        }
        if (GameState.rank % 5 != 0) {
            GameState.isNightMode = true;
        }
        if (GameState.isNightMode) {
            int key2 = GameCanvas.getLastKey();
            if (key2 == 5 || key2 == 18) {
                MenuScreen.drawStepItem(36, 4, -1);
            }
        }
        if (GameState.isNightMode || (getServerTime() - GameState.timeLimit) < 3) {
            return;
        }
        if (GameState.rankTimer < GameState.goodsCapacity) {
            GameState.rankTimer += 10;
            return;
        }
        GameState.isNightMode = !GameState.isNightMode;
    }

    public static void resetSelection() {
        if (!GameState.hasPending) {
            GameState.clearPendingFor(11);
        }
        GameState.bonusTable = null;
        GameState.isBannerShown = false;
        GameState.shownHints = 0;
        GameState.hasPending = false;
        GameState.hintVisible = true;
        GameState.hasMultiHints = false;
        GameState.pauseOn = true;
    }

    public static void setQueue(int[] queue) {
        GameState.hasPending = false;
        GameState.hintVisible = true;
        if (GameState.bonusTable == null) {
            GameState.isBannerShown = true;
            GameState.bonusTable = queue;
        }
        if (GameState.bonusTable.length > 1) {
            GameState.hasMultiHints = true;
            if (GameState.hasPendingAction() && GameState.hintY != 11) {
                GameState.clearPendingFor(GameState.hintY);
            }
            if (!isKeyPressed(11) && GameState.pauseOn) {
                MenuScreen.activate(11);
                GameState.pauseOn = false;
            }
        }
    }

    public static void reset() {
        resetSelection();
        selectMatchingMenu();
    }

    public static void collectLevelEntries() {
        if (GameState.demoMode) {
            return;
        }
        int layer = LevelState.layerIndex;
        int[] found = new int[15];
        int count = 0;
        // entries are sorted by layer, so stop once past the current one
        for (int cell = 0; cell < 123; cell++) {
            if (GameState.cellFlags2[cell][3] == layer) {
                found[count] = cell;
                count++;
            }
            if (GameState.cellFlags2[cell][3] > layer) {
                break;
            }
        }
        if (count > 0) {
            int[] exact = new int[count];
            for (int cell = 0; cell < count; cell++) {
                exact[cell] = found[cell];
            }
            setQueue(exact);
        } else {
            selectMatchingMenu();
        }
    }

    public static void drawHint(int group, int index, int action, int x, int y) {
        boolean isDefaultAction;
        int fontStyle;
        int offX;
        int offY;
        if (GameState.pendingAction != action) {
            GameState.pendingAction = action;
            GameState.tryDispatchEvent(57, 1);
        }

        if (countLines(60, TileLayout.tileIds[2][index - 1], GameState.lookupText(action)) > 1 || GameState.currentSlot == 1 && action == 10242) {
            isDefaultAction = action == 20656 || action == 3402;
        } else {
            isDefaultAction = true;
        }

        if (isDefaultAction) {
            fontStyle = 0;
            offX = TileLayout.offsetsX[fontStyle][index - 1];
            offY = TileLayout.offsetsY[fontStyle][index - 1];
        } else if (countLines(60, TileLayout.tileIds[3][index - 1], GameState.lookupText(action)) > 1 && (GameState.currentSlot != 1 || action != 10242)) {
            fontStyle = 2;
            offX = TileLayout.offsetsX[fontStyle][index - 1];
            offY = TileLayout.offsetsY[fontStyle][index - 1];
        } else {
            fontStyle = 1;
            offX = TileLayout.offsetsX[fontStyle][index - 1];
            offY = TileLayout.offsetsY[fontStyle][index - 1];
        }
        setField(60, TileLayout.tileIds[0][index - 1], 5, TileLayout.groupFrames[group - 1][0]);
        setField(60, TileLayout.tileIds[0][index - 1], 7, TileLayout.groupFrames[group - 1][index]);
        if (!GameState.isStep(6)) {
            GameState.isStep(10);
        }
        GameState.drawTile(GameCanvas.screenGraphics, 60, TileLayout.tileIds[0][index - 1], false, x, y);
        setField(60, TileLayout.tileIds[1][index - 1], 5, TileLayout.variantFrames[fontStyle][0]);
        setField(60, TileLayout.tileIds[1][index - 1], 7, TileLayout.variantFrames[fontStyle][index]);
        if (0 == TileLayout.tileIds[1][index - 1] || 7 == TileLayout.tileIds[1][index - 1]) {
            y -= 10;
        }
        GameState.drawTile(GameCanvas.screenGraphics, 60, TileLayout.tileIds[1][index - 1], false, x, y);
        if (GameState.hintPanel == null || GameState.currentStep == 9 || (GameState.isBannerShown && !GameState.demoMode && !GameState.hasPending) || GameState.currentState == 8 || action == 9245 || (GameState.gameState == 2 && GameState.forcedAction)) {
            GameState.drawTile(GameCanvas.screenGraphics, 60, TileLayout.tileIds[5][index - 1], false, x + offX, y + offY);
        }
        GameState.drawTileById(GameCanvas.screenGraphics, GameState.lookupText(action), 60, TileLayout.tileIds[fontStyle + 2][index - 1], x, y);
    }

    public static void drawCurrent() {
        if (GameState.bonusTable == null) {
            return;
        }
        int x = 0;
        int y = 0;
        int action = -1;
        if (GameState.demoMode) {
            if (GameState.isStep(4) || GameState.isStep(3)) {
                y = 0;
            } else if (GameState.isStep(6)) {
                y = 65;
            } else if (GameState.isStep(10)) {
                y = 65;
            }
        }
        if (GameState.hasPending) {
            action = GameState.bonusTable[0];
            GameState.selectedIndex = GameState.bonusTable[1];
            GameState.lastSelectedIndex = GameState.bonusTable[2];
            x = GameState.bonusTable[3];
            y = GameState.bonusTable[4];
        } else if (GameState.shownHints < GameState.bonusTable.length) {
            GameState.selectedIndex = GameState.cellFlags2[GameState.bonusTable[GameState.shownHints]][0];
            GameState.lastSelectedIndex = GameState.cellFlags2[GameState.bonusTable[GameState.shownHints]][2];
            action = GameState.cellFlags2[GameState.bonusTable[GameState.shownHints]][1];
        }
        int x2 = x + 5;
        if (GameState.selectedIndex > 0 && GameState.selectedIndex <= TileLayout.groupFrames.length) {
            drawHint(GameState.selectedIndex, GameState.lastSelectedIndex, action, x2, y);
        }
        if (GameState.bonusTable.length > 1 && !GameState.hasPending) {
            renderMenuItems(60, 22, 23, 0, 0, -1, -1);
        }
    }

    public static void advance() {
        GameState.shownHints++;
    }

    public static void finishSelection() {
        if (GameState.bonusTable.length > 1) {
            if (GameCanvas.getLastKey() == 19) {
                MenuScreen.drawStepItem(60, 22, -1);
                MenuScreen.drawStepItem(60, 21, -1);
            }
            isKeyPressed(11);
        }
    }

    public static void expandAvailable() {
        for (int i = 0; i < GameState.doneFlags.length; i++) {
            if (!(i == 2 || i == 8 || i == 14 || i == 20 || i == 26 || i == 32 || i == 38 || i == 39 || i == 40 || i == 41)) {
                GameState.logMessage(new StringBuffer().append(i).append("==").append(GameState.doneFlags[i]).append("::").append(hasFreeSide(i)).toString());
                if (isLocked(i)) {
                    GameState.setState(0);
                    int tileX = indexToX(i);
                    int tileY = indexToY(i);
                    int[] iArr = GameState.lifeCounts;
                    iArr[0] = ((GameState.damageTable[4] * 14) + (GameState.damageTable[6] * 7)) >> 1;
                    iArr[1] = ((GameState.damageTable[5] * 14) + (GameState.damageTable[7] * 7)) >> 1;
                    iArr[0] = iArr[0] + GameState.cellToPixelX(tileX, tileY);
                    iArr[1] = iArr[1] + GameState.cellToPixelY(tileX, tileY);
                    writeTileLayer(700, GameState.lifeCounts[0], GameState.lifeCounts[1]);
                    GameState.setCenter(GameState.lifeCounts[0], GameState.lifeCounts[1]);
                    return;
                }
            }
        }
    }

    public static boolean isLocked(int index) {
        if (!isCellBlocked(index) || !hasFreeSide(index)) {
            return false;
        }
        return true;
    }

    // Joins a tile of type 9 with its diagonal neighbours, adjusting them as needed.
    private static int resolveTile(int col, int row, int value, boolean left, boolean right, boolean up, boolean down) {
        int tile = value;
        if (tile == 9) {
            boolean flag1 = false;
            if (left) {
                int i4 = col - 1;
                int i5 = row - 1;
                int t = GameState.getTile(0, i4, i5);
                int neighborData2 = GameState.getTile(1, i4, i5);
                if (t == 4 || t == 1 || t == 3 || t == 0) {
                    flag1 = true;
                }
                if (t == 8) {
                    GameState.setTile(i4 * 140, i5 * 70, 9, neighborData2);
                } else if (t == 10) {
                    GameState.setTile(i4 * 140, i5 * 70, 7, neighborData2);
                }
            }
            boolean flag2 = false;
            if (right) {
                int i6 = col + 1;
                int i7 = row - 1;
                int t2 = GameState.getTile(0, i6, i7);
                int neighborData3 = GameState.getTile(1, i6, i7);
                if (t2 == 4 || t2 == 3 || t2 == 2 || t2 == 1) {
                    flag2 = true;
                }
                if (t2 == 6) {
                    GameState.setTile(i6 * 140, i7 * 70, 9, neighborData3);
                }
            }
            boolean flag3 = false;
            if (up) {
                int i8 = col - 1;
                int i9 = row + 1;
                int t3 = GameState.getTile(0, i8, i9);
                int neighborData4 = GameState.getTile(1, i8, i9);
                if (t3 == 4 || t3 == 0 || t3 == 2 || t3 == 1) {
                    flag3 = true;
                }
                if (t3 == 5) {
                    GameState.setTile(i8 * 140, i9 * 70, 9, neighborData4);
                }
            }
            boolean flag4 = false;
            if (down) {
                int i10 = col + 1;
                int i11 = row + 1;
                int t4 = GameState.getTile(0, i10, i11);
                int neighborData5 = GameState.getTile(1, i10, i11);
                if (t4 == 4 || t4 == 2 || t4 == 0 || t4 == 3) {
                    flag4 = true;
                }
                if (t4 == 7) {
                    GameState.setTile(i10 * 140, i11 * 70, 9, neighborData5);
                } else if (t4 == 10) {
                    GameState.setTile(i10 * 140, i11 * 70, 8, neighborData5);
                }
            }
            if (!flag1 || !flag4) {
                if (flag1) {
                    tile = 7;
                } else if (flag3) {
                    tile = 6;
                } else if (flag4) {
                    tile = 8;
                } else if (flag2) {
                    tile = 5;
                }
            } else {
                tile = 10;
            }
        }
        return tile;
    }

    public static int toIndex(int px, int py) {
        if (px < 0 || px >= GameState.damageTable[2] || py < 0 || py >= GameState.damageTable[3]) {
            return -1;
        }
        int perRow = GameState.damageTable[2] / 14;
        return ((py / 7) * perRow) + (px / 14);
    }

    public static int indexToX(int index) {
        return (index % (GameState.damageTable[2] / 14)) * 14;
    }

    public static int indexToY(int index) {
        return (index / (GameState.damageTable[2] / 14)) * 7;
    }

    public static int countFree() {
        int count = 0;
        for (int i = 0; i < GameState.doneFlags.length; i++) {
            if (!GameState.doneFlags[i]) {
                count++;
            }
        }
        return count;
    }

    // Converts a basic tile type to a bit mask, ORs in the given state bits and maps the result back.
    private static int mapTileBits(int basic, int state) {
        int mask;
        switch (basic) {
            case 0:
                mask = 5;
                break;
            case 1:
                mask = 9;
                break;
            case 2:
                mask = 6;
                break;
            case 3:
                mask = 10;
                break;
            case 4:
                mask = 0;
                break;
            case 9:
                mask = 15;
                break;
            default:
                return basic;
        }
        switch (mask | state) {
            case 0:
                return 4;
            case 5:
                return 0;
            case 6:
                return 2;
            case 9:
                return 1;
            case 10:
                return 3;
            case 15:
                return 9;
            default:
                return 9;
        }
    }

    public static boolean isAreaFree(int left, int top, int width, int height) {
        if (isCellBlocked(toIndex(left, top))) {
            return false;
        }
        if (width <= 0 || height <= 0 || (width == 1 && height == 1)) {
            return true;
        }
        if (isCellBlocked(toIndex((left + width) - 1, top))) {
            return false;
        }
        if (isCellBlocked(toIndex(left, (top + height) - 1))) {
            return false;
        }
        if (isCellBlocked(toIndex((left + width) - 1, (top + height) - 1))) {
            return false;
        }
        return true;
    }

    private static boolean isCellBlocked(int index) {
        if (index < 0 || index >= GameState.doneFlags.length) {
            return true;
        }
        return GameState.doneFlags[index];
    }

    private static boolean hasFreeSide(int index) {
        if (isNeighborBlocked(index, 4) && isNeighborBlocked(index, 5) && isNeighborBlocked(index, 6) && isNeighborBlocked(index, 7)) {
            return false;
        }
        return true;
    }

    // Directions 0-3 are diagonals, 4-7 are up, right, left and down.
    private static boolean isNeighborBlocked(int index, int direction) {
        int neighbor = -1;
        int cols = GameState.damageTable[2] / 14;
        int rows = GameState.damageTable[3] / 7;
        switch (direction) {
            case 0:
                if (index >= cols && (index + 1) % cols != 0) {
                    neighbor = (index - cols) + 1;
                }
                break;
            case 1:
                if (index % cols > 0 && (index + 1) / cols < rows) {
                    neighbor = (index + cols) - 1;
                }
                break;
            case 2:
                if (index >= cols && index % cols > 0) {
                    neighbor = (index - cols) - 1;
                }
                break;
            case 3:
                if ((index + 1) % cols != 0 && (index + 1) / cols < rows) {
                    neighbor = index + cols + 1;
                }
                break;
            case 4:
                if (index / cols > 0) {
                    neighbor = index - cols;
                }
                break;
            case 5:
                if ((index % cols) + 1 < cols) {
                    neighbor = index + 1;
                }
                break;
            case 6:
                if (index % cols > 0) {
                    neighbor = index - 1;
                }
                break;
            case 7:
                if (index / cols + 1 < rows) {
                    neighbor = index + cols;
                }
                break;
            default:
                break;
        }
        if (neighbor >= 0 && !isCellBlocked(neighbor)) {
            return false;
        }
        return true;
    }

    public static void resetFocus() {
        GameState.hoverTile = -1;
    }

    public static void expandCell(int index) {
        if (index < 0 || index >= GameState.doneFlags.length) {
            return;
        }
        if (!GameState.doneFlags[index]) {
            return;
        }
        GameState.logMessage(new StringBuffer().append("expand : ").append(index).toString());
        GameState.doneFlags[index] = false;
        revealCell(index);
    }

    // Rebuilds the border tiles around the cell and clears the flags of its area.
    public static void revealCell(int index) {
        int tileX = indexToX(index);
        int tileY = indexToY(index);
        int pixelX = GameState.cellToPixelX(tileX, tileY);
        int pixelY = GameState.cellToPixelY(tileX, tileY);
        int baseX = GameState.tileXOf(pixelX);
        int baseY = GameState.tileYOf(pixelY) - 1;
        for (int n1 = 0; n1 < 2; n1++) {
            int col = baseX + n1;
            int row = baseY - n1;
            int t = GameState.getTile(0, col, row);
            int n2 = GameState.getTile(1, col, row);
            GameState.setTile(col * 140, row * 70, resolveTile(col, row, mapTileBits(t, 6), true, true, true, false), n2);
        }
        for (int n3 = 0; n3 < 2; n3++) {
            int col2 = baseX + 1 + n3;
            int row2 = (baseY + 1) - n3;
            int t2 = GameState.getTile(0, col2, row2);
            int n4 = GameState.getTile(1, col2, row2);
            GameState.setTile(col2 * 140, row2 * 70, resolveTile(col2, row2, mapTileBits(t2, 9), false, true, true, true), n4);
        }
        int col3 = baseX;
        int row3 = baseY + 1;
        int t3 = GameState.getTile(0, col3, row3);
        int n5 = GameState.getTile(1, col3, row3);
        GameState.setTile(col3 * 140, row3 * 70, resolveTile(col3, row3, mapTileBits(t3, 10), true, false, false, true), n5);
        int col4 = baseX + 2;
        int row4 = baseY - 1;
        int t4 = GameState.getTile(0, col4, row4);
        int n6 = GameState.getTile(1, col4, row4);
        GameState.setTile(col4 * 140, row4 * 70, resolveTile(col4, row4, mapTileBits(t4, 5), true, true, false, true), n6);
        int col5 = baseX + 1;
        int row5 = baseY;
        int n7 = GameState.getTile(1, col5, row5);
        GameState.setTile(col5 * 140, row5 * 70, resolveTile(col5, row5, 9, true, false, false, true), n7);
        for (int i8 = tileX; i8 < tileX + 14; i8++) {
            for (int j = tileY; j < tileY + 7; j++) {
                GameState.clearCellFlags(i8, j, 1);
            }
        }
    }

    public static void stub() {
    }

    public static void releaseSprites() {
        if (GameState.bonusTimes != null) {
            for (int i = 0; i < GameState.bonusTimes.length; i++) {
                if (GameState.spriteSheets[GameState.bonusTimes[i]] != null) {
                    int id = GameState.bonusTimes[i];
                    if (!(GameState.dirtyLayers != null && GameState.dirtyLayers[id])) {
                        GameState.spriteSheets[GameState.bonusTimes[i]].release();
                        GameState.spriteSheets[GameState.bonusTimes[i]].destroy();
                        GameState.spriteSheets[GameState.bonusTimes[i]] = null;
                    }
                }
            }
        }
    }

    private static String getLabel(int index) {
        int row = getTileGroup(index);
        if (row >= 0) {
            return GameState.lookupText(GameState.itemTable[row][12]);
        }
        return null;
    }

    public static void applyMode(boolean isPvp, int mode) {
        GameState.cellLocked = new boolean[94];
        switch (mode) {
            case 7:
                LevelState.fillFlags(GameState.cellLocked, true);
                GameState.showInfo(InfoItems.itemA);
                if (!isPvp) {
                    GameState.showInfo(InfoItems.itemC);
                    return;
                }
                return;
            case 8:
                LevelState.fillFlags(GameState.cellLocked, true);
                GameState.showInfo(InfoItems.itemA);
                GameState.showInfo(InfoItems.itemB);
                GameState.showInfo(InfoItems.itemC);
                GameState.showInfo(InfoItems.itemD);
                return;
            case 11:
                LevelState.fillFlags(GameState.cellLocked, true);
                GameState.showInfo(InfoItems.itemB);
                GameState.showInfo(InfoItems.itemD);
                return;
            default:
                return;
        }
    }

    public static void fillBounds2(int[] out, int layer, int index) {
        short[] cell = GameState.tileMaps[layer][index];
        out[0] = cell[2];
        out[1] = cell[3];
        out[2] = out[0] + cell[5];
        out[3] = out[1] + cell[6];
    }

    public static int findCurrentSlot() {
        int i = GameState.activeIndex;
        if (-1 == i) {
            return -1;
        }
        int id = GameState.actorStats[i][0];
        for (int i2 = 0; i2 < 12; i2++) {
            if (GameState.stepTable[i2][0] == id) {
                return i2;
            }
        }
        return -1;
    }

    public static int findKeyForValue(int value) {
        byte[][] table = GameState.levelData;
        for (int i = 0; i < table.length; i++) {
            if (table[i][1] == value) {
                return table[i][0];
            }
        }
        return -1;
    }

    public static int findValueInTable(int key, byte[][] table) {
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == key) {
                return table[i][1];
            }
        }
        return -1;
    }

    public static int getCategory(int data) {
        switch (data) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 45:
                return 1;
            case 11:
                return 0;
            case 51:
            case 85:
                return 5;
            case 56:
            case 71:
            case 73:
            case 76:
            case 78:
            case 81:
                return 2;
            default:
                return 10;
        }
    }

    // Number of pages the text needs when wrapped into the cell's box.
    private static int countLines(int layer, int index, String override) {
        short[] cell = GameState.tileMaps[layer][index];
        String text = override;
        if (text == null && cell[11] >= 0) {
            text = GameState.lookupText(cell[11]);
        }
        if (text == null || text.length() == 0) {
            return 0;
        }
        short w = cell[5];
        short h = cell[6];
        int style = GameState.tileMaps[layer][index][7];
        if (style == 3) {
            GameState.currentFont = null;
        } else if (style == 2) {
            GameState.currentFont = GameState.fontNormal;
        } else if (style == 0) {
            GameState.currentFont = GameState.fontSmall;
        } else if (style == 1) {
            GameState.currentFont = GameState.fontBold;
        }
        short[] res = GameState.currentFont.wrap(text, w);
        int fh = GameState.currentFont.getAscent() + GameState.currentFont.getDescent();
        int n = h / fh;
        if (n <= 0) {
            n = 1;
        }
        return ((res[0] + n) - 1) / n;
    }

    public static int getWidth2(int layer, int index) {
        return GameState.tileMaps[layer][index][5];
    }

    public static void packBits(short[] a, int i, int j) {
        int v1 = a[i];
        int v2 = a[j];
        if (v1 >= 0) {
            if (v2 > 0) {
                v1 += v2 << 12;
            }
            a[j] = 0;
            a[i] = (short) v1;
        }
    }

    public static void saveClip(Graphics g, int[] out) {
        out[0] = g.getClipX();
        out[1] = g.getClipY();
        out[2] = g.getClipWidth();
        out[3] = g.getClipHeight();
    }

    static int getCell(int layer, int index, int field) {
        return GameState.tileMaps[layer][index][field];
    }

    public static int getType(int layer, int index) {
        return GameState.tileMaps[layer][index][0];
    }

    public static String getText(int layer, int index) {
        String s = "";
        short[] cell = GameState.tileMaps[layer][index];
        if (cell[11] >= 0) {
            s = GameState.lookupText(cell[11]);
        }
        return s;
    }

    public static boolean hasFlag(int layer, int index) {
        return (GameState.tileMaps[layer][index][14] & 1) != 0;
    }

    static void onHide() {
    }

    public static void restoreClip(Graphics g, int[] clip) {
        GameCanvas.setClip(g, clip[0], clip[1], clip[2], clip[3]);
    }

    private static void setFlag(int index, boolean on) {
        short type = GameState.tileMaps[72][index][0];
        if (type == 3) {
            if (on) {
                setField(72, index, 13, 1);
            } else {
                setField(72, index, 13, 0);
            }
        } else if (type == 2) {
            short flags = GameState.tileMaps[72][index][12];
            if (on) {
                setField(72, index, 12, flags | 2);
            } else {
                setField(72, index, 12, flags & -3);
            }
        } else if (type == 1) {
            short flags2 = GameState.tileMaps[72][index][14];
            if (on) {
                setField(72, index, 14, flags2 | 2);
            } else {
                setField(72, index, 14, flags2 & -3);
            }
        }
    }

    public static boolean drawClipped(Graphics g, int[] clip, int i, int j, int k, int l) {
        int left = clip[0] > i ? clip[0] : i;
        int right = clip[0] + clip[2] < i + k ? clip[0] + clip[2] : i + k;
        int top = clip[1] > j ? clip[1] : j;
        int bottom = clip[1] + clip[3] < j + l ? clip[1] + clip[3] : j + l;
        if (left > right || top > bottom) {
            return false;
        }
        int height = bottom - top;
        GameCanvas.setClip(g, left, top, right - left, height);
        return true;
    }

    public static void setField(int layer, int index, int field, int value) {
        GameState.tileMaps[layer][index][field] = (short) value;
    }
    public static void buildConfirmMenu() { 
        drawTileAt('M', 0);
        drawTileFlipped('M', 2, hoverScreen == 77 && hoverIndex == 2);
        drawTileFlipped('M', 4, hoverScreen == 77 && hoverIndex == 4);
        drawTileFlipped('M', 6, hoverScreen == 77 && hoverIndex == 6);
                
        drawTextAt(GameCanvas.gfx, lookupText(3377), 'M', 5);
                
        String s = lookupText(3362);
        s = replaceSubstring(s, "{%0}", achievementNames[selectedIndex]);
        s = replaceWithNumber(s, "{%1}", 1);
        drawTextAt(GameCanvas.gfx, s, 'M', 3);

        drawTextAt(GameCanvas.gfx, lookupText(3432), 'M', 7);
    }

    private static void buildCodeEntryMenu() {
        int codeLen = lastMessage2.length();

        for (int i = 0; i < 46; i++) {
            short cellType = tileMaps[78][i][0];
            if (cellType == 3) {
                String str = null;
                switch(i) {
                    case 4: {
                        lookupText(267);
                        str = replaceSubstring(lookupText(267), "{%0%}", "DEL");
                        break;
                    }
                    case 12: {
                        if (codeLen > 0) {
                            str = lastMessage2.substring(0, 1);
                        }
                        break;
                    }
                    case 14: {
                        if (codeLen > 1) {
                            str = lastMessage2.substring(1, 2);
                        }
                        break;
                    }
                    case 16: {
                        if (codeLen > 2) {
                            str = lastMessage2.substring(2, 3);
                        }
                        break;
                    }
                    case 18: {
                        if (codeLen > 3) {
                            str = lastMessage2.substring(3, 4);
                        }
                        break;
                    }
                    case 20: {
                        if (codeLen > 4) {
                            str = lastMessage2.substring(4, 5);
                        }
                        break;
                    }
                }
                if (i == 44) {
                    str = "DEL";
                }
                drawTextOutlined(GameCanvas.gfx, str, 'N', i, 0, 0);
            } else if (cellType == 2) {
                drawTileAt('N', i);
            } else if (cellType == 1) {
                boolean keyPressed = false;

                if (i == 5 && codeLen < 5) { 
                    keyPressed = true;
                }

                boolean btnHover = (78 == hoverScreen && i == hoverIndex);

                if (((GameCanvas.isUnlocked(7) && i == 23) ||
                   (GameCanvas.isUnlocked(8) && i == 25) ||
                   (GameCanvas.isUnlocked(9) && i == 27) ||
                   (GameCanvas.isUnlocked(10) && i == 29) ||
                   (GameCanvas.isUnlocked(11) && i == 31) ||
                   (GameCanvas.isUnlocked(12) && i == 33) ||
                   (GameCanvas.isUnlocked(13) && i == 35) ||
                   (GameCanvas.isUnlocked(14) && i == 37) ||
                   (GameCanvas.isUnlocked(15) && i == 39) ||
                   (GameCanvas.isUnlocked(16) && i == 41) ||
                   (GameCanvas.isUnlocked(61) && i == 43) ||
                   (GameCanvas.isUnlocked(6) && i == 21)
                    ) && codeLen < 5) 
                {
                    btnHover = true;
                }
                drawTileVariantAt(GameCanvas.gfx, 'N', i, btnHover, keyPressed);
            }
        }
    }

    private static void showRedeemHint(int p2) { 
        drawTileAt(':', 23);
        String s;
        if (p2 == 1)
            s = lookupText(3340);
        else
            s = lookupText(3414);
        drawTextAt(GameCanvas.gfx, s, ':', 24);
        drawTileAt(':', 27);
    }

    public static void chooseItem(int target) { 
        if (isCcMode) {
            showTimedNotice(1);
            return;
        }
        startPurchase(target);
    }

    public static void startPurchase(int tier) { 
        String type = useCoin ? "Coin" : "Cash"; 
        GameCanvas.setSlotValue(tier, type);
        setPhase(2);
    }

    public static void finishPurchaseFlow() { 
        purchaseStarted = true;
        setPhase(2);
        GameCanvas.resetPurchase();
    }

    public static void showTimedNotice(int code) { 
        noticeCode = code;
        noticeTime = 500;
    }

    public static void resetShop() { 
        if (isState(13)) {
            Hud.clearHud();
            useCoin = false;
            phase2 = 0;

            lastMessage = null;
            achievementNames = null;
            soundIds = null;
            validTierCount = 0;

            achievementTimes = null;
            hintTexts = null;
            coinLabel = null;
            lastMessage2 = null;
            targetLevel = 0;
            isRewardQueued = false;
            purchaseStarted = false;

            slotX1 = null;
            slotY1 = null;
            slotX2 = null;
            slotY2 = null;
            restoreScreen();
            if (currentState == 7 && gameState == 1) {
                Hud.hudMode = 6;
                loadQueue(new int[] {6, 12}, 2, 1);
            }
            GameCanvas.resetCanvas();

            dialogStep = 0;
            while (dialogStep >= 0 && dialogStep < 4) {
                updateLoadPhase(gameState);
            }
        }
        Painter.updateSwitchState();
    }

    public static void loadTiers() {
        achievementNames = new String[IapClient.getTierCount(useCoin ? "Coin" : "Cash")];
        hintTexts = new String[IapClient.getTierCount(useCoin ? "Coin" : "Cash")];
        hintTimes = new long[IapClient.getTierCount(useCoin ? "Coin" : "Cash")];
        achievementTimes = new long[IapClient.getTierCount(useCoin ? "Coin" : "Cash")];
        storeVariant = IapClient.getStoreVariant();
        
        soundIds = new int[IapClient.getTierCount(useCoin ? "Coin" : "Cash")];

        validTierCount = 0;
        isCcMode = false;
        
        String currencyType, uiName, uiDesc;
        int tier, achTier;
        currencyType = useCoin ? "Coin" : "Cash";
        for (int i = 0; i < IapClient.getTierCount(useCoin ? "Coin" : "Cash"); i++) {
            uiDesc = IapClient.getTierName(IapClient.getTierId(i, currencyType));
            if(uiDesc != null && !uiDesc.trim().equals(""))
            { 
                achievementNames[i] = uiDesc;
                soundIds[validTierCount++] = i;
                tier = IapClient.getTierId(i, useCoin ? "Coin" : "Cash");
                logMessage("[IAP] tier of " + i + " is " + tier);
                uiName = lookupText(useCoin ? (3326 + tier - 1) : (3320 + tier - 1));
                hintTexts[i] = uiName;
                achievementTimes[i] = IapClient.getTierPrice(IapClient.getTierId(i, useCoin ? "Coin" : "Cash"), useCoin ? "Coin" : "Cash");
                if (validTierCount > 1) {
                    achTier = soundIds[0];
                    // price difference to the first listed tier, scaled by the ratio of their tier ids
                    tier = (100 * IapClient.getTierId(i, currencyType) / IapClient.getTierId(achTier, currencyType));

                    hintTimes[i] = achievementTimes[i] - (achievementTimes[achTier] * tier / 100);                        
                }                
            }
        }

        hoverCount = actionIndex;

        resetQueue(validTierCount, 2, 0);
        hoverScreen = -1;
        hoverIndex = -1;
        hoverItem = -1;
        scrollOffsetA = 0;
        scrollOffsetB = 0;
        scrollOffsetC = 0;
        scrollOffsetD = 0;

        if (isCcMode) {
            setField('J', 0, 14, 0);
            setField('J', 1, 13, 0);
        }

        if (storeVariant == 16) {
            setField('J', 1, 11, 3471);
        }

        slotX1 = new int[IapClient.getTierCount(useCoin ? "Coin" : "Cash")];
        slotY1 = new int[IapClient.getTierCount(useCoin ? "Coin" : "Cash")];
        IapClient.getTierCount(useCoin ? "Coin" : "Cash");
        IapClient.getTierCount(useCoin ? "Coin" : "Cash");
        slotX2 = new int[IapClient.getTierCount(useCoin ? "Coin" : "Cash")];
        slotY2 = new int[IapClient.getTierCount(useCoin ? "Coin" : "Cash")];

        for (int i = 0; i < IapClient.getTierCount(useCoin ? "Coin" : "Cash"); i++) {
            slotX1[i] = getCell('I', 5, 14);
            slotY1[i] = getCell('I', 5, 16);
            slotX2[i] = getCell('I', 11, 14);
            slotY2[i] = getCell('I', 11, 16);
        }
    }

    public static void buildShopMenu() {
        String text;
        if (dialogStep >= 0 && dialogStep < 4) {
            updateLoadPhase(98);
            return;
        }

        if (phase2 == 5) {
            setFlag(13, true);
            setFlag(14, true);
        } else {
            setFlag(13, false);
            setFlag(14, false);
        }

        for (int i = 0; i < 18; i++) {
            short cellType = tileMaps[72][i][0];
            if (cellType == 3) {
                text = null;
                switch (i) {
                    case 1: {
                        text = lookupText(useCoin ? 3302 : 3303);
                        break;
                    }
                    case 7: {
                        int index = Hud.hudIndexOf(useCoin ? 3 : 2);
                        int msgIndex = 0;
                        text = Painter.paintStaticUnits(index);
                    }
                }
                drawTextOutlined(GameCanvas.gfx, text, 'H', i, 0, 0);
            } else if (cellType == 2) {
                boolean draw;
                switch(i) {
                    case 9: {
                        draw = useCoin;
                        break;
                    }
                    case 12: {
                        draw = !useCoin;
                        break;
                    }
                    case 16: {
                        draw = useCoin;
                        break;
                    }
                    case 17: {
                        draw = !useCoin;
                        break;
                    }
                    default: {
                        draw = true;
                    }
                }
                if (draw) drawTileAtOffset(GameCanvas.gfx, 'H', i, false, 0, 0);
            } else if (cellType == 1) {
                boolean btnHover = (72 == hoverScreen && i == hoverIndex);
                drawTileVariantOffset(GameCanvas.gfx, 'H', i, btnHover, false, 0, 0);
            }
        }

        Hud.isHudDirty();
        switch (phase2) {
        case 1: {
            showRedeemHint(phase2);
            break;
        }
        case 2: {
            showRedeemHint(phase2);
            break;
        }
        case 5: {
            if (validTierCount > 0) {
                fillBounds(dirtyRect, 73, 0);
                int h = dirtyRect[3] - dirtyRect[1];

                fillBounds2(dirtyRect, 72, 4);
                int x0 = dirtyRect[0];
                int y0 = dirtyRect[1];
                int width = dirtyRect[2] - dirtyRect[0];
                int height = dirtyRect[3] - dirtyRect[1];
                GameCanvas.clipRegion(GameCanvas.gfx, x0, y0, width, height);
                int count = Math.min(validTierCount, 2);
                for (int r = 0; r < count; r++) {
                    int rowIndex = r + queueScroll;
                    int ty = r * (h + 3);
                    int level = soundIds[rowIndex];
                    String k = useCoin ? "Coin" : "Cash";
                    setField(73, 5, 14, slotX1[rowIndex]);
                    setField(73, 5, 16, slotY1[rowIndex]);
                    setField(73, 11, 14, slotX2[rowIndex]);
                    setField(73, 11, 16, slotY2[rowIndex]);
                    for (int cc = 0; cc < 19; cc++) {
                        short ct = tileMaps[73][cc][0];
                        if (ct == 3) {
                            text = null;
                            String str2;
                            switch(cc) {
                                case 4:
                                    text = hintTexts[level];
                                    break;
                                case 5: {
                                    String q2 = Painter.paintStaticUnits((int)achievementTimes[level]);
                                    if (useCoin) {
                                        text = q2 + " " + lookupText(83);
                                    } else {
                                        text = q2 + " " + lookupText(86);
                                    }
                                    break;
                                }
                                case 10: {
                                    text = achievementNames[level];
                                    str2 = "";
                                    switch(storeVariant) {
                                    case 2:
                                    case 4:
                                    case 5: {
                                        str2 = lookupText(3419);
                                        break;
                                    }
                                    case 6: {
                                        str2 = lookupText(3373);
                                        int num = GameCanvas.getTierLevel(level, useCoin ? "Coin" : "Cash");
                                        if (num == 1) {
                                            num = 2;
                                        } else {
                                            num = 1;
                                        }
                                        str2 = replaceWithNumber(str2, "{%0}", num);
                                        break;
                                    }
                                    case 9:
                                    case 13: {
                                        str2 = lookupText(3370);
                                        break;
                                    }
                                    case 12: {
                                        str2 = lookupText(3473);
                                        break;
                                    }
                                    case 16: {
                                        str2 = lookupText(3474);
                                        break;
                                    }
                                    }
                                    text = text + " " + str2;
                                    break;
                                }
                            }
                            drawTextOutlined(GameCanvas.gfx, text, 73, cc, 0, ty);
                        } else if (ct == 2) {
                            boolean b;
                            switch (cc) {
                            case 1: {
                                b = rowIndex != actionIndex || scratchInts == 0;
                                break;
                            }
                            case 3: {
                                int iapId = IapClient.getTierId(level, k) - 1;
                                if (useCoin) {
                                    setField(73, cc, 5, StoreTables.coinPriceTable[iapId]);
                                    setField(73, cc, 7, StoreTables.coinAmountTable[iapId]);
                                } else {
                                    setField(73, cc, 5, StoreTables.cashPriceTable[iapId]);
                                    setField(73, cc, 7, StoreTables.cashAmountTable[iapId]);
                                }
                                fillBounds(dirtyRect, 73, cc);
                                Hud.drawHudItem(Hud.hudRect(0x55, 0x55, dirtyRect), 73, cc, 0, ty, false);
                                b = true;
                                break;
                            }
                            default: {
                                b = false;
                            }
                            }
                            if (!b) drawTileAtOffset(GameCanvas.gfx, 'I', cc, false, 0, ty);
                        } else if (ct == 1) {
                            boolean select2 = (rowIndex == hoverItem && 73 == hoverScreen && cc == hoverIndex);
                            drawTileVariantOffset(GameCanvas.gfx, 'I', cc, select2, false, 0, ty);
                        }
                    }

                    slotX1[rowIndex] = tileMaps[73][5][14];
                    slotY1[rowIndex] = tileMaps[73][5][16];
                    slotX2[rowIndex] = tileMaps[73][11][14];
                    slotY2[rowIndex] = tileMaps[73][11][16];
                }
                Painter.getFacing();
            }

            if (targetLevel > 0 && enabled == useCoin) {
                String s2 = lookupText(useCoin ? 3439 : 3438);
                s2 = replaceWithNumber(s2, "{%0}", targetLevel);
                drawTextAt(GameCanvas.gfx, s2, 'H', 5);
            }
            drawTileFlipped('J', 0, 0 == hoverIndex && 74 == hoverScreen);
            
            if (storeVariant==16) {
                drawTextAt(GameCanvas.gfx, lookupText(3489), 'J', 1);
            } else {
                drawTextAt(GameCanvas.gfx, lookupText(268), 'J', 1);
            }
            if (storeVariant == 4) {
                drawTextAt(GameCanvas.gfx, lookupText(3472), 'J', 2);
            }
            break;
        }
        case 7: {
            drawTileAt('K', 0);
            text = lookupText(busy2 ? 3432 : 3390);
            if (storeVariant==16) {
                text = lookupText(busy2 ? 3432 : 3471);
            }
            drawTextAt(GameCanvas.gfx, text, 'K', 2);
            drawTileFlipped('K', 3, 3 == hoverIndex && 75 == hoverScreen);
            drawTextAt(GameCanvas.gfx, coinLabel, 'K', 5);
            break;
        }
        case 9: {
            if (isCcMode) {
                drawTilesWithHighlight(GameCanvas.gfx, 'M', 0, 2, hoverIndex, true);
                
                drawTextAt(GameCanvas.gfx, lookupText(3437), 'M', 3);
                
                drawTilesWithHighlight(GameCanvas.gfx, 'M', 6, 7, hoverIndex, true);
            } else {
                drawTilesWithHighlight(GameCanvas.gfx, 'M', 0, 7, hoverIndex, true);
            }
            break;
        }
        case 10: {
            buildCodeEntryMenu();
            break;
        }
        }
        if (Hud.isHudDirty()) {
            Hud.flushHud();
        }
    }

    public static boolean handleMenuInput() {
        int action = GameCanvas.getKeyCode();
        
        if (action == 8 || action == 14 || action == 2 || action == 1) {
            active = !active;
            tryDispatchEvent(90, 1);
        }
        
        boolean returnVal = false;
        hoverIndex = findCellForward('M', 0, 7);
        hoverScreen = 77;
        
        if (active) {
            hoverIndex = 6;
        } else {
            hoverIndex = 4;
        }

        if (action == 19) {
            tryDispatchEvent(65, 1);
            Hud.resetHudTimer();
        }

        int clickCode = -1;
        if (action == 5 || action == 11) {
            returnVal = true;
            clickCode = 83;
            switch (hoverIndex) {
            case 2: {
                clickCode = 65;
                break;
            }
            case 4: {
                chooseItem(selectedIndex);
                break;
            }
            case 6: {
                busy2 = true;
                setPhase(7);
                break;
            }
            }
            hoverIndex = -1;
        }

        if (clickCode != -1) {
            tryDispatchEvent(clickCode, 1);
        }
        
        return returnVal;
    }

    public static void sendMessage() { 
        String name;
        name = GameCanvas.getSlotName(currentSlot);
        IapClient.setPendingSku(name);
    }

    public static  void handleStoreEvent() {
        int resultCode = IapClient.getResultCode();
        int b;

        switch (resultCode) {
        case -5:
        case 3: {
            b = IapClient.getErrorCode();
            b = Math.abs(b);
            logMessage("[IAP] !!!!!!!! Error code (abs): " + b);
            if (b > 0 && b < effectIds.length) {
                Hud.showHudMessage(8, effectIds[b - 1]);
            } else {
                Hud.showHudMessage(8, 3412);
            }
            setPhase(12);
            break;
        }

        case 0: {
            sendMessage();
            break;
        }

        case 1: {
            if (phase2 != 2) {
                setPhase(2);
            }
            break;
        }

        case 2: {
            if (purchaseStarted) {
                purchaseStarted = false;
                setPhase(10);
            } else {
                storeVariant = IapClient.getStoreVariant();
                String skuName = IapClient.getSkuName();
                isCcMode = skuName != null && skuName.equals("cc_2d");
                if (pendingDialog) {
                    setPhase(9);
                } else {
                    setPhase(10);
                }
            }
            break;
        }

        case 6:
        case 10: {
            loadTiers();
            if (enabled && targetLevel == 0 && useCoin && validTierCount == 0) {
                useCoin = false;
                loadTiers();
            } else if (!enabled && targetLevel == 0 && !useCoin && validTierCount == 0) {
                useCoin = true;
                loadTiers();
            }
            if (IapClient.isPurchaseReady()) {
                String skuName = IapClient.getSkuName();
                isCcMode = skuName != null && skuName.equals("cc_2d");
                setPhase(9);
            } else {
                setPhase(5);
            }
            break;
        }

        case 7: {
            logMessage(" IAP_redeemBuy() : " + GameCanvas.lastErrorText);
            b = IapClient.getCurrency().equals("Coin") ? 1 : 0;
            try {
                int priceVal = (int)IapClient.getPriceValue();
                if (b != 0) {
                    Hud.setHudValue(3, priceVal);
                    Hud.setHudState(3);
                    lastMessage = replaceSubstring(lookupText(3420), "{%0}", Painter.paintStaticUnits(priceVal));
                    Hud.showHudMessage(8, 3420);
                } else {
                    Hud.setHudValue(2, priceVal);
                    Hud.setHudState(2);
                    lastMessage = replaceSubstring(lookupText(3421), "{%0}", Painter.paintStaticUnits(priceVal));
                    Hud.showHudMessage(8, 3421);
                }
                saveVillageData();
                saveOptions();
            } catch(Exception e) {
                logException(e);
            }
            setPhase(11);
            break;
        }

        case 8: {
            b = IapClient.getErrorCode();
            b = Math.abs(b);
            logMessage("[IAP] !!!!!!!! Error code (abs): " + b);
            if (b > 0 && b < effectIds.length) {
                Hud.showHudMessage(8, effectIds[b - 1]);
            } else {
                Hud.showHudMessage(8, 3412);
            }
            setPhase(10);
            break;
        }

        case 9: {
            if (phase2 != 1) {
                setPhase(1);
            }
            break;
        }

        case 11: {
            resultCode = IapClient.getErrorCode();
            if (resultCode == -7) {
                Hud.showHudMessage(8, 3319);
            } else {
                Hud.showHudMessage(8, 3376);
            }
            setPhase(12);
            break;
        }

        case 12: {
            break;
        }
        }
    }

    static void initLaunchState() { 
        currentState = 0;
        menuAction = -1;
        inputLocked = false;
        menuEnabled = true;
        iconAnimX = -1;
        startTime = System.currentTimeMillis();
        logMessage("s_game_launchTime====" + startTime);

        for (int r = 0; r < 22; r++) {
            for (int c = 0; c < 13; c++) {
                buildingGrid[r][c] = Hud.createCell(0);
            }
        }
    }

    public static boolean isState(int state) {
        return currentState == state;
    }

    public static boolean isDigitKey(int i) {
        return i >= 0 && i <= 11;
    }

    public static void pushRecord(int[] tileState) {
        if (objectTable == null) {
            resetRecords();
        }
        if (objectCount >= objectTable.length) {
            objectCount = objectTable.length;
            int[][] tmpTable = new int[30 + objectTable.length][];
            for (int i = 0; i < objectTable.length; i++) {
                tmpTable[i] = objectTable[i];
                objectTable[i] = null;
            }
            objectTable = tmpTable;
        }
        if (objectTable[objectCount] == null) {
            objectTable[objectCount] = new int[4];
        }
        objectTable[objectCount][0] = tileState[0];
        objectTable[objectCount][1] = tileState[1];
        objectTable[objectCount][2] = tileState[2];
        objectTable[objectCount][3] = tileState[3];
        objectCount++;
    }

    public static int getMapWidth() {
        return damageTable[2];
    }

    public static int getMapHeight() {
        return damageTable[3];
    }

    public static boolean isInBounds(int x, int y) {
        return x >= 0 && x < damageTable[2] && y >= 0 && y < damageTable[3];
    }

    public static void resetRecords() {
        objectCount = 0;
        if (objectTable == null) {
            objectTable = new int[30][];
        } else if (objectTable.length > 30) {
            int[][] tmpTable = new int[30][];
            for (int i = 0; i < 30; i++) {
                tmpTable[i] = objectTable[i];
                objectTable[i] = null;
            }
            objectTable = tmpTable;
        }
    }

    public static boolean isKeyPressed(int value) {
        if (effectsEnabled) {
            int keyCode = findKeyForValue(value);
            if (keyCode < 0) {
                return false;
            }
            for (int h = 0; h <= 0; h++) {
                try {
                    if (!Records.isRecordOpen(0)) continue;
                    if (Records.currentRecordId() == keyCode) {
                        return true;
                    }
                }
                catch (Exception e) {
                }
            }
        }
        return false;
    }

    private static boolean isConditionMet() {
        return GameCanvas.isLoading();
    }

    public static boolean isReady() {
        return GameCanvas.isLoading() || GameCanvas.hasError();
    }

    public static void drawMenuItems(int menuId, int item, int lastItem, int x, int y, int index, int subIndex)
    {
        int value = -1;
        if(menuId != 8 && menuId != 5)
        {
            if(menuId == 22 && index >= 0)
            {
                if(shopItemIds != null)
                    value = shopItemIds[index][0];
            } else
            if(menuId == 23 && index >= 0)
                value = itemsEarnedIndex[index][4];
            else
            if(menuId == 25 && index >= 0 && subIndex >= 0)
            {
                value = itemsEarnedIndex[index][subIndex];
                menuFlags = new boolean[15];
                if(listCursor + listScroll == subIndex && listMode == 2)
                    menuFlags[0] = true;
                else
                {
                    menuFlags[0] = false;
                    menuFlags[1] = true;
                }
                menuFlags[2] = true;
                menuFlags[3] = true;
                if(Hud.getItemCategory(itemSlots[index][subIndex]) == 0)
                    menuFlags[4] = true;
                else
                if(Hud.getItemCategory(itemSlots[index][subIndex]) > 0 && Hud.getItemCategory(itemSlots[index][subIndex]) <= 4)
                {
                    menuFlags[12] = true;
                    menuFlags[13] = true;
                    menuFlags[8] = true;
                    if(Hud.getItemCategory(itemSlots[index][subIndex]) == 1)
                    {
                        menuFlags[5] = true;
                        menuFlags[6] = true;
                        menuFlags[7] = true;
                    } else
                    if(Hud.getItemCategory(itemSlots[index][subIndex]) == 2)
                    {
                        menuFlags[9] = true;
                        menuFlags[6] = true;
                        menuFlags[7] = true;
                    } else
                    if(Hud.getItemCategory(itemSlots[index][subIndex]) == 3)
                    {
                        menuFlags[9] = true;
                        menuFlags[10] = true;
                        menuFlags[7] = true;
                    } else
                    if(Hud.getItemCategory(itemSlots[index][subIndex]) == 4)
                    {
                        menuFlags[9] = true;
                        menuFlags[10] = true;
                        menuFlags[11] = true;
                    }
                } else
                if(Hud.getItemCategory(itemSlots[index][subIndex]) == 5)
                    menuFlags[14] = true;
            } else
            if(menuId == 12 && index >= 0)
            {
                value = itemState4[MenuTables.tabOffsets[menuTab] + index][0];
                if(menuTab == 1)
                    value = tabItemIds[index];
            } else
            if(menuId == 35)
            {
                value = index + 1;
                if(value <= 0)
                    value += 5;
            } else
            if(menuId == 69)
                value = itemsEarnedIndex[currentItemRow][4];
            else
            if(menuId == 15)
                value = 0;
            else
            if(menuId == 52)
                value = index;
        } else
        {
            value = index;
        }
        for(; item <= lastItem; item++)
        {
            int offset = 0;
            if((menuId != 25 || menuFlags[item]) && (menuId != 23 || value >= 0 || item != 9 && item != 10 && item != 11)
                    && (menuId != 70 || !hideOptions || item != 2 && item != 3))
            {
                short layout[] = menuLayout[menuId][item];
                // the first layout entry selects how the entry is drawn
                short kind = layout[0];
                switch(kind)
                {
                case 1:
                {
                    boolean checked = isOptionEnabled(menuId, item, index);
                    if(menuId == 25)
                        checked = isOptionEnabled(menuId, item, subIndex);
                    if(menuId == 21 && item == 13 && (listMode == 0 || listMode == 1 && listSubMode == 1
                            || listSubMode == 1 && (Hud.getItemCategory(itemSlots[currentRow][listCursor]) == 5 || Hud.getItemCategory(itemSlots[currentRow][listCursor]) == 0))
                            || menuId == 21 && (listScroll == 0 && item == 11 || listScroll + listVisibleRows >= listSize && item == 12) || menuId == 9
                            && item == 2 && (tradeMode == 0 || itemLocked[listScroll + listCursor] || hasPendingSelection && pendingSelection == listCursor + listScroll)
                            || menuId == 9 && item == 2 && availableCount <= 0 && currentRow == 0)
                        break;
                    boolean disabled = menuLayout[menuId][item][15] == 2;
                    if(disabled)
                        checked = false;
                    drawCheckbox(GameCanvas.graphics, menuId, item, checked, disabled, x, y);
                    break;
                }

                case 2:
                    if(menuId == 52 && index != currentRow && item == 1 || menuId == 11 && item == 16 && tradeMode == 1
                            || menuId == 9 && (listScroll == 0 && item == 4 || listScroll + listVisibleRows >= listSize && item == 5)
                            || menuId == 24 && item == 1 && (listMode != 1 || listSubMode != 1)
                            || menuId == 9 && item == 6 && (listSize < 4 || hasPendingSelection))
                        break;
                    buttonIcon = 100;
                    MenuLogic.prepareButton(menuId, item, value);
                    if((menuId != 8 || item != 39) && (menuId != 5 || item != 10) && (menuId != 52 || item != 2) && MenuLogic.hasIcon(menuId, item)
                            && buttonIcon != 100)
                    {
                        GameCanvas.lockImage(18);
                        int icon = buttonIcon;
                        GameCanvas.imageParams[18][1] = icon;
                    }
                    drawButton(GameCanvas.graphics, menuId, item, false, x, y, buttonFrame);
                    if(menuId == 9 && item == 6 && listSize > 4 && !hasPendingSelection)
                    {
                        short barX = menuLayout[9][6][2];
                        short barY = menuLayout[9][6][3];
                        GameCanvas.graphics.setColor(16777215);
                        int thumbX = barX + 140 * listScroll / (listSize - (listSize % listVisibleRows > 0 ? listSize % listVisibleRows : listVisibleRows));
                        GameCanvas.drawScrollThumb(GameCanvas.graphics, thumbX, barY - 2 + 1, 15, 5);
                    }
                    if(MenuLogic.hasIcon(menuId, item) && buttonIcon != 100)
                        GameCanvas.unlockImage(18);
                    break;

                case 3:
                {
                    String text = getMenuText(menuId, item, index, subIndex);
                    if(menuId == 42 && item == 3 && !textConfirmed)
                    {
                        int textWidth = measureText(menuId, item, inputText);
                        int cursorWidth = measureText(menuId, item, "_");
                        if(textWidth % 2 > 0)
                            cursorWidth++;
                        offset = cursorWidth >> 1;
                    }
                    if(menuId == 25 && subIndex == listCursor + listScroll && listMode == 2)
                        setItemStyle(menuId, item, 8, 2);
                    else
                    if(menuId == 25)
                        setItemStyle(menuId, item, 8, 0);
                    if(menuId == 42 && item == 6)
                        setItemStyle(menuId, item, 11, 270);
                    drawMenuText(GameCanvas.graphics, text, menuId, item, x - offset, y);
                    break;
                }

                case 4:
                    drawMenuImage(GameCanvas.graphics, menuId, item, x, y);
                    break;

                default:
                    break;
                }
            }
        }
    }

    public static void updateTimedTasks()
    {
        if(demoMode || paused)
            return;
        if(gameState == 17)
            return;
        if(currentState != 7)
            return;
        switch(gameState)
        {
        case 0:
        case 3:
        case 9:
        case 13:
        case 17:
        {
            int freeIndex = -1;
            for(int j = 0; j < demoAnimShown.length; j++)
                if(!demoAnimShown[j])
                {
                    freeIndex = j;
                    break;
                }

            if(freeIndex == -1)
                demoAnimShown = new boolean[7];
            if(demoLastScreen != GameCanvas.chevronVerticalAlign
                    && (int)((System.currentTimeMillis() + timeFixForReactivate) / 1000L) - (int)(demoStartTime / 1000L) > 30)
            {
                int anim;
                for(anim = GameCanvas.randomInt(0, 7); demoAnimShown[anim]; anim = GameCanvas.randomInt(0, 7)) {}
                clearPendingQueue();
                MenuLogic.playDemoAnim(anim);
                demoAnimShown[anim] = true;
            }
            return;
        }

        default:
            return;
        }
    }

    public static int readByteArray(Object obj, byte buf[], int offset)
    {
        byte b[] = (byte[])obj;
        for(int i = 0; i < b.length; i++)
        {
            b[i] = buf[offset];
            offset++;
        }

        return offset;
    }

    public static int readIntArray(Object obj, int nType, byte buf[], int offset)
    {
        if(nType == 1)
        {
            int is[] = (int[])obj;
            for(int i = 0; i < is.length; i++)
            {
                is[i] = GameCanvas.readInt(buf, offset);
                offset += 4;
            }

        } else
        if(nType == 2)
        {
            int ii[][] = (int[][])obj;
            for(int i = 0; i < ii.length; i++)
            {
                for(int j = 0; j < ii[0].length; j++)
                {
                    ii[i][j] = GameCanvas.readInt(buf, offset);
                    offset += 4;
                }

            }

        }
        return offset;
    }

    public static int readLongArray(Object obj, byte buf[], int offset)
    {
        long l[] = (long[])obj;
        for(int i = 0; i < l.length; i++)
        {
            l[i] = GameCanvas.readLong(buf, offset);
            offset += 8;
        }

        return offset;
    }

    public static void loadDataSets()
    {
        GameCanvas.loadSection("/3");
        byte buf[] = GameCanvas.readBlock(2);
        imageCache = new Sprite();
        imageCache.load(buf);
        buf = GameCanvas.readBlock(1);
        cursorSprite = new Sprite();
        cursorSprite.load(buf);
        imageCache = cursorSprite;
        buf = GameCanvas.readBlock(0);
        backLayer = new Sprite();
        backLayer.load(buf);
        int Strings[] = (int[])GameCanvas.readObject(3);
        imageCache.setLayout(Strings);
        cursorSprite.linkTo(imageCache);
        backLayer.linkTo(imageCache);
        cellValues = Strings;
        GameCanvas.finishLoad();
        imageCache.setAnimation(1);
        cursorSprite.setAnimation(1);
        backLayer.setAnimation(1);
        imageCache.rewind();
        cursorSprite.rewind();
        backLayer.rewind();
        fontNormal = imageCache;
        fontBold = cursorSprite;
        currentFont = fontSmall = backLayer;
    }

    public static void resetLoadState()
    {
        itemPowState = null;
        pendingLayers = null;
        cellIndex = null;
        animFrame = 0;
        isDirty = false;
        cellOffsets = new int[20];
        cellStates = new int[20];
        focusIndex = 0;
        pathCount = 0;
        sizeLimit = 0;
        loadedBytes = 0;
        hoverIndex = 0;
        gridCells = null;
        gridData = null;
    }

    public static void setArrayData(int arr1[][], int n)
    {
        if(arr1 == null)
        {
            gridCells = (int[][])GameCanvas.readObject(n);
            return;
        }
        gridCells = arr1;
        logMessage(" Array data already loaded " + n);
    }

    private static void processLoadSteps()
    {
        int cellStep = cellStates[pathCount];
        if(sizeLimit == 0)
            GameCanvas.loadSection("/8");
        for(int dataIndex = 0; dataIndex < 6; dataIndex++)
        {
            for(; sizeLimit < cellStep && itemPowState[sizeLimit] < 0; sizeLimit++);
            if(sizeLimit >= cellStep)
                break;
            switch(itemPowState[sizeLimit])
            {
            case 0: // '\0'
                setArrayData(itemState6, dataIsLoaded2 ? 0 : 29);
                itemState6 = gridCells;
                findUnitAtTouch();
                for(int i = 0; i < itemState6.length; i++)
                    if(!containsIdA(itemState6[i][0]))
                        itemState6[i][1] = 99;

                break;

            case 1: // '\001'
                setArrayData(safeButtonState, dataIsLoaded2 ? 1 : 30);
                safeButtonState = gridCells;
                getFacing();
                break;

            case 2: // '\002'
                setArrayData(creditsData, 2);
                creditsData = gridCells;
                break;

            case 3: // '\003'
                setArrayData(itemsEarnedIndex, 3);
                itemsEarnedIndex = gridCells;
                break;

            case 4: // '\004'
                if(hintX != 7)
                {
                    setArrayData(itemsPrice, 4);
                    itemsPrice = gridCells;
                }
                itemsPrice = (int[][])null;
                break;

            case 7: // '\007'
                if(hintX != 7)
                {
                    setArrayData(itemsContent, dataIsLoaded2 ? 7 : 33);
                    itemsContent = gridCells;
                }
                itemsContent = (int[][])null;
                break;

            case 5: // '\005'
                setArrayData(itemState2, dataIsLoaded2 ? 5 : 31);
                itemState2 = gridCells;
                runCurrentStep();
                break;

            case 12: // '\f'
                if(hintX != 7)
                {
                    setArrayData(itemsCriteria, 12);
                    itemsCriteria = gridCells;
                }
                itemsCriteria = (int[][])null;
                break;

            case 6: // '\006'
                setArrayData(Hud.itemState7, dataIsLoaded2 ? 6 : 32);
                Hud.itemState7 = gridCells;
                break;

            case 10: // '\n'
                setArrayData(actorInventory, dataIsLoaded2 ? 10 : 34);
                actorInventory = gridCells;
                break;

            case 8: // '\b'
                setArrayData(itemsState1, 8);
                itemsState1 = gridCells;
                break;

            case 9: // '\t'
                setArrayData(itemsEarned, 9);
                itemsEarned = gridCells;
                break;

            case 14: // '\016'
                if(hintX != 7)
                {
                    setArrayData(itemState1, dataIsLoaded2 ? 14 : 35);
                    itemState1 = gridCells;
                }
                itemState1 = (int[][])null;
                break;

            case 16: // '\020'
                setArrayData(Hud.actorDurability, 16);
                Hud.actorDurability = gridCells;
                break;

            case 17: // '\021'
                setArrayData(actorStats, 17);
                actorStats = gridCells;
                break;

            case 18: // '\022'
                setArrayData(actorSkills, 18);
                actorSkills = gridCells;
                break;

            case 11: // '\013'
                setArrayData(itemState3, 11);
                itemState3 = gridCells;
                break;

            case 21: // '\025'
                setArrayData(itemState5, 21);
                itemState5 = gridCells;
                break;

            case 13: // '\r'
                if(hintX != 7)
                {
                    setArrayData(itemsArmor, 13);
                    itemsArmor = gridCells;
                }
                itemsArmor = (int[][])null;
                break;

            case 19: // '\023'
                setTable(itemState4, 19);
                itemState4 = gridData;
                break;

            case 20: // '\024'
                setTable(itemState5a, 20);
                itemState5a = gridData;
                break;

            case 28: // '\034'
                logMessage("load task tuto array");
                setArrayData(actorAttack, 28);
                actorAttack = gridCells;
                break;

            case 26: // '\032'
                logMessage("load task array");
                if(actorPersonality != null)
                    actorPersonality = (int[][])null;
                setArrayData(actorPersonality, dataIsLoaded2 ? 26 : 37);
                actorPersonality = gridCells;
                linkTasks();
                break;

            case 15: // '\017'
                break;

            default:
                logMessage("Not define load methor in loading_loadArray () ");
                break;
            }
            sizeLimit++;
        }

        if(sizeLimit >= cellStep)
            GameCanvas.finishLoad();
    }

    public static void initGameState()
    {
        GameCanvas.loadResource("/0");
        Hud.initArray(new int[94], 1);
        DataStore.ready = false;
        for(int slotIndex = 0; slotIndex < gameSlotStates.length; slotIndex++)
            if(gameSlotStates[slotIndex] && !DataStore.hasRecord(slotIndex))
                try
                {
                    DataStore.loadRecord("/2", slotIndex);
                }
                catch(Exception obj)
                {
                    logException(obj);
                }

        gameData = Info.defaultLevel;
        queueSlots = new int[1];
        queuePriority = new int[1];
        highScores = new long[1];
        for(int i = 0; i <= 0; i++)
        {
            queueSlots[0] = -1;
            queuePriority[0] = 0;
            highScores[0] = 0L;
        }

    }

    private static void loadStepResources()
    {
        if(sizeLimit == 0)
        {
            GameCanvas.loadSection("/6");
            counter = 0;
        }
        boolean flag = sizeLimit < cellStates[pathCount];
        while(flag) 
        {
            // every resource group spans six consecutive steps
            int nLimit = sizeLimit % 6;
            switch(nLimit)
            {
            case 2: // '\002'
                buffList[counter] = GameCanvas.readBlock(cellIndex[sizeLimit]);
                break;

            case 3: // '\003'
                byte sBuf[] = GameCanvas.readBlock(cellIndex[sizeLimit]);
                zonesStats[counter][0] = sBuf[0];
                zonesStats[counter][2] = sBuf[1];
                break;

            case 0: // '\0'
                byte buf1[] = GameCanvas.readBlock(cellIndex[sizeLimit]);
                layers[counter] = new Sprite();
                layers[counter].load(buf1);
                layers[counter].setAnimation(0);
                break;

            case 1: // '\001'
                appActive = false;
                releaseSprites();
                layers[1] = new Sprite();
                byte buf[] = GameCanvas.readBlock(cellIndex[sizeLimit]);
                layers[1].load(buf);
                releaseItems(layers[1], true);
                break;

            case 5: // '\005'
                if(cellIndex[sizeLimit] >= 0)
                    tileDataC[counter] = GameCanvas.readBlock(cellIndex[sizeLimit]);
                break;

            case 4: // '\004'
                break;
            }
            sizeLimit++;
            if(nLimit == 5)
                counter++;
            flag = sizeLimit < cellStates[pathCount];
        }
        if(sizeLimit == cellStates[pathCount])
            GameCanvas.finishLoad();
    }

    public static void setAllFlagsTrue()
    {
        for(int i = 0; i < dirtyLayers.length; i++)
            dirtyLayers[i] = true;

    }

    public static void openDefaultMenu()
    {
        drawTileAtFrame(4, 5, 0);
    }

    public static void addLoadStep(int item, int zone)
    {
        int newItem = -1;
        for(int pathIndex = 0; pathIndex < focusIndex; pathIndex++)
            if(cellOffsets[pathIndex] == item)
                newItem = pathIndex;

        if(newItem >= 0)
        {
            cellOffsets[newItem] = item;
            cellStates[newItem] = zone;
        } else
        {
            if(focusIndex >= cellOffsets.length)
                logMessage("Too many load step in list");
            cellOffsets[focusIndex] = item;
            cellStates[focusIndex] = zone;
            focusIndex++;
        }
    }

    public static void unloadModules()
    {
        for(int slotIndex = 0; slotIndex < gameSlotStates.length; slotIndex++)
            if(!gameSlotStates[slotIndex] && DataStore.hasRecord(slotIndex))
                try
                {
                    DataStore.deleteRecord(slotIndex);
                }
                catch(Exception ex)
                {
                    logException(ex);
                }

    }
      private static void drawTopMenu()
      {
               int i3 = 0;
               int j = countPlacedActors();

                int extH = GameState.tileMaps[8][40][3] - 5;
            GameCanvas.fillRect(GameCanvas.screenGraphics, 0, 0, GameCanvas.getScreenWidth(), extH);

             // vertical offset of the actor rows; fewer rows are shifted down by whole row heights
             int bfBar1Y = GameState.phaseTimer * GameCanvas.getScreenHeight() / GameState.levelCount
                     + (5 - countPlacedActors()) * GameState.barHeight2;
                  if (GameState.phaseTimer != 6) {

                      GameState.drawElementAt(8, 37, bfBar1Y);

                        for(int tb =  0; GameState.actorTable != null && tb < GameState.actorTable.length; tb++)
                        {
                         int L = Hud.getActorKind(GameState.actorTable[tb][0]);
                          if(L<= 3 && L >= 0)
                            {
                                  if (i3 >= countPlacedActors()) {
                                      break;
                                  }
                                  if (38 == GameState.menuOption && GameState.focusIndex3 == i3 )
                                  {
                                       int hx = GameState.tileMaps[8][39][2];
                                     int hy = GameState.tileMaps[8][39][3] + bfBar1Y + i3 * GameState.barHeight2;
                                 GameState.spriteSheets[9].draw(GameCanvas.screenGraphics, 61, hx, hy, 0);
                                 }
                                  renderMenuItems(8, 39, 39, 0, bfBar1Y + i3 * GameState.barHeight2, tb, -1);
                               i3++;
                            }
                       }
                  }

                  MenuScreens.getFacing();

               for (int l = 40; l <= 43; l++) {
            // items 42 and 43 are only shown in phase 2 while actors are placed
            if (GameState.phase == 2 && j != 0 || l != 43 && l != 42) {
                      short tType;
            if ((tType = GameState.tileMaps[8][l][0]) == 3) {
                      String s = null;
                       if(l == 43 ){
                         if(j > 0 ){
                         s = j + "";
                         }
                      }
                       GameState.drawTextOutlined(GameCanvas.screenGraphics, s, 8, l, 0, 0);
            }
                else if (tType == 2) {
                      GameState.drawTile(GameCanvas.screenGraphics, 8, l, false, 0, 0);
                  }
            else if (tType == 1)
                  {
                  boolean flag1 = l == GameState.menuOption;
                  if (l == 40) {
                      if (flag1) {
                          GameState.logMessage((new StringBuilder()).append("=================   k_Main_ui_task  s_iPressedMenu   == ").append(GameState.menuOption).toString());
                      }
                  }
                   GameState.drawTileVariant(GameCanvas.screenGraphics, 8, l, flag1, false, 0, 0);
                 }
            }
            }
      }

      private static void drawToolsMenu()
      {
               int bfToolsMaxId = 58;

               if(!isVillageReady() && !GameState.canPause)
                   bfToolsMaxId = 59;
              for (int i = 45; i <= bfToolsMaxId; i++) {
             int bfToolsSpacing;
                     if(i!=57 && i!= 58) {
                         if (i == 56 && (GameState.chestBuffer == null || GameState.chestTotal <= 0))
                             continue;
                        bfToolsSpacing = GameState.barSize * GameCanvas.getScreenHeight() / GameState.levelCount;
                        int extH = GameState.tileMaps[8][45][3] - 10;
                        GameCanvas.fillRect(GameCanvas.screenGraphics, 0, 0, GameCanvas.getScreenWidth(), extH);
                     } else {
                        MenuScreens.getFacing();
                        bfToolsSpacing = 0;
                     }

                short tType;
                   if ((tType = GameState.tileMaps[8][i][0]) == 3) {
                       GameState.drawTextOutlined(GameCanvas.screenGraphics, null, 8, i, 0, bfToolsSpacing);
                    } else if (tType == 2) {
                       GameState.drawTile(GameCanvas.screenGraphics, 8, i, false, 0, bfToolsSpacing);
                    } else if (tType == 1) {
                        boolean flag = i == GameState.menuOption;
                        if (i == 40) {
                            if (flag) {
                                GameState.logMessage((new StringBuilder()).append("=================   k_Main_ui_tools  s_iPressedMenu   == ").append(GameState.menuOption).toString());
                            }
                        }

                        if( i == GameState.actionTable[GameState.actionIndex] && GameState.sliderMax == 3 )
                        {
                            int dx = GameState.tileMaps[8][i][2];
                            int dy = GameState.tileMaps[8][i][3];

                     GameState.spriteSheets[9].draw(GameCanvas.screenGraphics, 60, dx ,dy + bfToolsSpacing  , 0);
                       }

                    GameState.drawTileVariant(GameCanvas.screenGraphics, 8, i, false, false, 0, bfToolsSpacing);
                 }

             }
            MenuScreens.getFacing();
      }

      public static void updateMissionUi()
      {

        if (GameState.finished) return;
                if(GameState.eventFlagU)
                {
           int unlocked = (( GameState.getRankLevel(0) << 1 )- 1);
             if (unlocked < 0)
                        unlocked = 0;
                    unlocked += 8;
                    for(int i = 0; i <= 36; i++) {

               if (((i == 9) || (i == 11) || i == 13 || i == 15 || i == 17) && i > unlocked)
                    continue;

                if ((i == 34 ) || ( i == 35) || ( i == 36))
                    continue;
                   if((i == 26 || i == 27 || i == 28 ) && !GameState.extraItemsVisible)
                        continue;

                    short tType;
                 if ((tType = GameState.tileMaps[8][i][0]) == 3)
                {
                    String v = null;
                    switch (i)
                    {
                        case 2:
                            v = MenuScreens.formatNumber(Hud.getStatValue(2));
                            break;
                        case 5:
                            v = MenuScreens.formatNumber(Hud.getStatValue(3));
                            break;
                        case 23:
                            v = Integer.toString(Hud.getStatValue(0));
                            break;
                        case 24:
                            if (Hud.currentValue > 0)
                                 Hud.applyHudItem(GameCanvas.hudItemKey);
                            if (Hud.currentValue > 0 )
                            {
                                  v = MenuScreens.joinWithSeparator("%", Integer.toString( Hud.getStatValue(1) * 100 / Hud.maxValue) );
                                  GameState.drawTextOutlined(GameCanvas.screenGraphics, v, 8, i, 0,  0);
                            }
                            continue;
                    case 33:
                  v = Hud.getActorKind(GameState.lastChoice) + "";
                  break;
                        case 36	:
                                v = ""+0;
                                 break;
                default:
                break;
                    }

                    if (i == 19) {
                             setField(8, i, 7,  1);

                            String s = GameState.gameTitle;
                            int nbLines = countLines(8, i, s);
                        if (nbLines > 1) {
                                setField(8, i, 7,  0);

                               nbLines = countLines(8, i, s);
                            if (nbLines > 1) {
                                GameState.solidDrawEnabled = true;
                                        GameState.drawTextOutlined(GameCanvas.screenGraphics,  s,  8, i, 0,  0 );
                               GameState.solidDrawEnabled = false;
                            } else {
                                GameState.drawTextOutlined(GameCanvas.screenGraphics,   s,  8, i, 0,  0);
                                }
                        }else{
                            GameState.drawTextOutlined(GameCanvas.screenGraphics,   s,  8, i, 0,  0);
                        }
                    } else {
                            GameState.drawTextOutlined(GameCanvas.screenGraphics, v, 8, i, 0, 0);
                        }
                   }
                 else if (tType == 2){
                    switch(i)
                    {
                    case 20:
                               break;
                    case 21:
                             Hud.setHudSlot(8, 20, 21, 0, 0, Hud.getStatValue(1) * 100 / Hud.maxValue);
                         break;
                    default:
                            GameState.drawTile(GameCanvas.screenGraphics, 8, i, false, 0, 0);
                            break;
                    }
                  }
                  else if (tType == 1)
                {
                if(i== 29 && GameState.demoMode)
                        continue;
                boolean flag = i == GameState.menuOption;
                if (i == 40)
                {  if (flag)
                    {  GameState.logMessage((new StringBuilder()).append("=================   k_Main_ui_Mission  s_iPressedMenu   == ").append(GameState.menuOption).toString());
                     }
                    }
                int id = 0;
                if( i == 18 && flag)
                    id = 2;
                GameState.drawTileVariant(GameCanvas.screenGraphics, 8, i, flag, false, 0, id);
                }
                }
           }

           if(GameState.eventFlagV && (GameState.bonusTable == null || GameState.pendingAction == 9216 || GameState.pendingAction == 9217))
           {
       if (GameState.pendingAction != 9216 && GameState.pendingAction != 9217)
                 drawTopMenu();

                         drawToolsMenu();

          MenuScreens.getFacing();
   }
         if(GameState.showScore)
          {
    if (GameState.scoreHidden) {
        GameState.showScore = false;
         return;
      }
    drawTileAt(1, 3,  9245,  0, 50);
  }

      }

   public static int countPlacedActors() {
       int currentcount = 0;
            for(int tb =  0; GameState.actorTable != null && tb < GameState.actorTable.length; tb++)
            {
                 int L = Hud.getActorKind(GameState.actorTable[tb][0]);
          if(L<= 3 && L >= 0)
                currentcount++;
           }
      if(currentcount > 5)
        currentcount = 5;
        return currentcount;
  }

public static void resetMenuStateA()
{
  if (GameState.phase == 3 || GameState.phase == 1)
   {
    if (GameState.phase == 3)
      GameState.phaseTimer = 0;
    GameState.phase = 0;
   }
}
public static void resetMenuStateB()
{
  if (GameState.sliderMax == 3 || GameState.sliderMax == 1)
   {
    if (GameState.sliderMax == 3)
      GameState.barSize = 0;
    GameState.sliderMax = 0;
    GameState.tryDispatchEvent(82, 1);
   }
}

public static void processLoadSteps2() {
  GameState.updateLayerAnimations(4);
  if (!GameState.isDirty) {
  try {
    if (GameState.pathCount < GameState.cellOffsets.length) {
      int j = GameState.sizeLimit;
      int i = GameState.cellOffsets[GameState.pathCount];
      switch (i) {

        case 0: // '\0'
          GameState.logMessage("Init game map");
          if (GameState.hintX == 7) {
            GameState.initCellFlags();
          }else {
                refreshLayout();
                GameState.cursorLimit = 0;
                GameState.cursorY = 0;
                GameState.cheatEnabled = false;
            }
           GameState.sizeLimit++;
          break;

        case 1: // '\001'
          GameState.logMessage("Init game actors");
          if (GameState.hintX == 7) {
            GameState.runTurn();
          }
          GameState.sizeLimit++;
          break;

        case 2: // '\002'
          GameState.logMessage("read rms");
          boolean pendingReady = MenuScreens.isPendingReady();
          boolean stepExit = MenuScreens.checkStepExit();
          if (pendingReady && stepExit && !GameState.demoMode) {

            boolean valid;
            if (!(valid = MenuScreens.isValidRecord(GameState.compressedData = GameCanvas.loadRecord("iceagevillagef2", "Pursuit")))) {
                  GameState.logMessage("Loading RMS chest... !hasRecord" + !valid);
            } else {
              int offset = readIntArray(GameState.chestCounts, 1, GameState.compressedData, 8);
              offset = readIntArray(GameState.buildingGrid, 2, GameState.compressedData, offset);
              int count;
              if ((count = GameCanvas.readCount(GameState.compressedData, offset)) > 0) {
                offset += 4;
                readIntArray(GameState.chestItems = new int[count][2], 2, GameState.compressedData, offset);
              }
              GameState.compressedData = null;
            }
            if (!(valid = MenuScreens.isValidRecord(GameState.compressedData = GameCanvas.loadRecord("iceagevillagef3", "Pursuit")))) {
                  GameState.logMessage("Loading RMS chest... !hasRecord" + !valid);
            } else {
              readIntArray(GameState.actorTable, 2, GameState.compressedData, 8);
              GameState.compressedData = null;
            }
            if (!(valid = MenuScreens.isValidRecord(GameState.compressedData = GameCanvas.loadRecord("iceagevillagef5", "Pursuit")))) {
                  GameState.logMessage("Loading RMS chest... !hasRecord" + !valid);
            } else {
              int l4 = MenuScreens.readRecordSection(0, GameState.compressedData, 8);
              int i5 = MenuScreens.readRecordSection(1, GameState.compressedData, l4);
              int i3 = MenuScreens.readRecordSection(2, GameState.compressedData, i5);
              int k3 = MenuScreens.readRecordSection(3, GameState.compressedData, i3);
              int j5 = MenuScreens.readRecordSection(4, GameState.compressedData, k3);
              int i6 = MenuScreens.readRecordSection(5, GameState.compressedData, j5);
              int j6 = MenuScreens.readRecordSection(6, GameState.compressedData, i6);
              int k6 = MenuScreens.readRecordSection(7, GameState.compressedData, j6);
              int l6 = MenuScreens.readRecordSection(8, GameState.compressedData, k6);
              int i7 = MenuScreens.readRecordSection(9, GameState.compressedData, l6);
              MenuScreens.readRecordSection(10, GameState.compressedData, i7);
              GameState.compressedData = null;
            }
            MenuScreens.runCurrentStep();
            if (valid = MenuScreens.isValidRecord(GameState.compressedData = GameCanvas.loadRecord("iceagevillagef4", "Pursuit"))) {
              GameState.isNightTime = readBoolean(GameState.compressedData, 8);
              GameState.isSnowEnabled = readBoolean(GameState.compressedData, 9);
              GameState.isHudActive = readBoolean(GameState.compressedData, 26);
              GameState.lastChoice = Hud.lookupChoice(GameCanvas.readCount(GameState.compressedData, 27));
              GameState.hasSpecialItem = readBoolean(GameState.compressedData, 31);
              GameState.compressedData = null;
            } else {
                  GameState.logMessage("Loading RMS chest... !hasRecord" + !valid);
              MenuScreens.updateFall();
            }
          }
          else
          {
            MenuScreens.updateFall();
          }
          if(GameState.anonymousName == null)
            {
                try{

                    GameState.anonymousName =  GameState.gameTitle;
                    GameState.anonymousPass =  GameState.gameTitle;

                }
                catch(Exception ex)
                {
                    GameState.logMessage("==========   loading_loadRms  ==========  CreateAnonymousName error");

                    GameState.anonymousName =  GameState.gameTitle ;
                    GameState.anonymousPass = GameState.gameTitle;

                    GameState.logException(ex);
                }

                GameState.logMessage("==========   loading_loadRms  ==========  s_Anonymous_Name = " + GameState.anonymousName);
                GameState.logMessage("==========   loading_loadRms  ==========  s_Anonymous_Pass = " + (GameState.anonymousPass != null ? "***" : null));
            }
          GameState.sizeLimit++;
          break;

        case 3: // '\003'
          GameState.logMessage("Begin Space frame");
          GameState.sizeLimit++;
          break;

        case 4: // '\004'
          GameState.logMessage("Load array");
          processLoadSteps();
          break;

        case 5: // '\005'
          GameState.logMessage("Load Sprite");

           int sl5 = 0;
          // up to three sprites per call
          for (int k5 = 0; k5 < 3; k5++) {
            if (GameState.sizeLimit < GameState.cellStates[GameState.pathCount]) {
              if (GameState.sizeLimit == 0) {
                GameCanvas.beginResource("/7");
              }
              for (sl5 = GameState.cellStates[GameState.pathCount]; GameState.sizeLimit < sl5 && GameState.spriteSheets[GameState.pendingLayers[GameState.sizeLimit]] != null; GameState.sizeLimit++)
                ;
              if (GameState.sizeLimit < sl5) {
                if (GameState.spriteSheets[1] != null && GameState.pendingLayers[GameState.sizeLimit] >= 170) {
                  GameState.spriteSheets[1].dispose();
                  GameState.spriteSheets[1] = null;
                }
                if (GameState.spriteSheets[GameState.pendingLayers[GameState.sizeLimit]] == null) {
                  GameState.logMessage((new StringBuilder()).append(" Loading sprite ").append(GameState.pendingLayers[GameState.sizeLimit]).append(" ...").toString());
                  if (GameState.containsIdC(GameState.pendingLayers[GameState.sizeLimit])) {
                    GameState.logMessage((new StringBuilder()).append("ffffffffffffffffffffffffaaaaaaaaafffffffffffff==").append(GameState.pendingLayers[GameState.sizeLimit]).toString());
                    GameState.sizeLimit++;
                    continue;
                  }
                    if (GameState.mapLayerA == null || !GameState.isCandidateSprite(GameState.pendingLayers[GameState.sizeLimit])) {
                      byte abyte2[] = GameCanvas.loadBytes(GameState.pendingLayers[GameState.sizeLimit]);
                      GameState.spriteSheets[GameState.pendingLayers[GameState.sizeLimit]] = new Sprite();
                      GameState.spriteSheets[GameState.pendingLayers[GameState.sizeLimit]].load(abyte2);
                      if (GameState.hasCellFlag(GameState.pendingLayers[GameState.sizeLimit])) {
                        releaseItems(GameState.spriteSheets[GameState.pendingLayers[GameState.sizeLimit]], true);
                      } else {
                        MenuScreens.refreshItemSlot(GameState.pendingLayers[GameState.sizeLimit]);
                      }
                    }
                    else if (GameState.containsIdB(GameState.pendingLayers[GameState.sizeLimit])) {
                      byte abyte3[] = GameCanvas.loadBytes(GameState.pendingLayers[GameState.sizeLimit]);
                      GameState.spriteSheets[GameState.pendingLayers[GameState.sizeLimit]] = new Sprite();
                      GameState.spriteSheets[GameState.pendingLayers[GameState.sizeLimit]].load(abyte3);
                      if (GameState.hasCellFlag(GameState.pendingLayers[GameState.sizeLimit])) {
                        releaseItems(GameState.spriteSheets[GameState.pendingLayers[GameState.sizeLimit]], true);
                      } else {
                        MenuScreens.refreshItemSlot(GameState.pendingLayers[GameState.sizeLimit]);
                      }
                    }
                }
                GameState.sizeLimit++;
              }
              if (GameState.sizeLimit == sl5) {
                GameCanvas.endResource();
              }
            }
          }
          break;

        case 6: // '\006'
          GameState.logMessage("Load image");
          if (GameState.sizeLimit < GameState.cellStates[GameState.pathCount]) {
            byte abyte4[] = GameCanvas.loadBytes(GameState.sizeLimit);
            // The image table is made at the step's first image, one entry for each of its images.
            if (GameState.sizeLimit == 0) {
              GameState.images = new ImageHolder[GameState.cellStates[GameState.pathCount]];
            }
            GameState.images[GameState.sizeLimit] = new ImageHolder(Image.createImage(abyte4, 0, abyte4.length));
            GameState.sizeLimit++;
          }
          if (GameState.sizeLimit == GameState.cellStates[GameState.pathCount]) {
            GameCanvas.endResource();
          }
          break;

        case 7: // '\007'
          GameState.logMessage("Load tile map");
          if(GameState.itemsCounted){
            loadStepResources();
          }else{
            loadStepResources();
          }
          break;

        case 8: // '\b'
          GameState.logMessage("Load actor data");

            GameState.isFullVersion();

            byte actorData[] = null;
            int pos = 0;

                GameCanvas.beginResource("/5");
                actorData = GameCanvas.loadBytes(0);
                GameCanvas.endResource();
                if (actorData != null && actorData.length > 0) {
                            // each record: a length byte followed by that many little-endian shorts
                            while(pos < actorData.length) {
                                     short[][] data = new short[1][];

                            data[0] = new short[actorData[pos++]];

                            for (int z = 0; z < data[0].length; ++z) {
                            data[0][z] = (short)((actorData[pos++] & 255) + (actorData[pos++] << 8));
                        }

                        switch (data[0][0]) {

                            case 1:
                            case 2:
                            case 4:
                                Unit.applyActorData(data[0][0], data[0]);
                                break;
                            case 6:
                                    short id = data[0][6];
                                Unit.applyActorData(data[0][0], id, data[0]);
                                break;
                            case 9:
                                Unit.applyActorData(data[0][0], data[0]);
                                break;
                            case 10:
                                Unit.applyActorData(data[0][0], data[0]);
                                break;

                            case 200:
                                short[] ds = data[0];
                               GameState.damageTable = new short[10];
                                 GameState.damageTable[0] = ds[2];
                                 GameState.damageTable[1] = ds[3];
                                 GameState.damageTable[2] = ds[4];
                                 GameState.damageTable[3] = ds[5];
                                 GameState.damageTable[4] = ds[6];
                                 GameState.damageTable[5] = ds[7];
                                 GameState.damageTable[6] = ds[8];
                                 GameState.damageTable[7] = ds[9];
                                 GameState.damageTable[8] = (short)(
                                      GameState.damageTable[4] +
                                     GameState.damageTable[6]);
                               GameState.damageTable[9] = (short)(-GameState.damageTable[5] +
                                     GameState.damageTable[7]);
                                  break;

                            case 201:
                                short[] ds2 = data[0];
                                if (GameState.cameraX4 == null || GameState.pendingCount
                                      >= GameState.cameraX4.length)
                                {
                                      GameState.cameraX4 = Hud.growArray(
                                          GameState.cameraX4);
                                         GameState.cameraY3 = Hud.growArray(
                                          GameState.cameraY3);
                                   }
                               GameState.cameraX4[GameState.pendingCount] = ds2[2];
                               GameState.cameraY3[GameState.pendingCount] = ds2[3];
                                GameState.pendingCount++;
                               break;

                case 203:

                 if(data[0][4] == 25000)
                {
                     short ss1[] = data[0];
                       GameState.mouseX = ss1[2];
                      GameState.mouseY = ss1[3];
                  }
                else
              Unit.applyActorData(data[0][0], data[0]);

                break;

                default :
                break;
                        }
                    }
                }
                GameState.sizeLimit++;
            break;
        case 9: // '\t'
          GameState.logMessage("End Space Frame");
          GameState.sizeLimit++;
          break;

        case 10: // '\n'
          GameState.logMessage("Load font");
          loadDataSets();
          GameState.sizeLimit++;
          break;

        case 11: // '\013'
          GameState.logMessage("Load text");
          GameState.sizeLimit++;
          break;

        case 12: // '\f'
          GameState.logMessage("Load sound");
          initGameState();
          GameState.sizeLimit++;
          break;

        case 13: // '\r'
          GameState.logMessage("Load gui");
          GameState.sizeLimit++;
          break;

        case 14: // '\016'
          GameState.logMessage("Read JAD Params");
          GameState.sizeLimit++;
          break;

        case 16: // '\020'
          GameState.logMessage("Init before load actor");
          if (GameState.hintX == 7) {
            Hud.resetHud();
            MenuScreens.resetAudioState();
            GameState.isBusy = true;

               initEntries();
            GameState.pendingCount = 0;
            GameState.cameraX4 = new int[10];
            GameState.cameraY3 = new int[10];
            GameState.mouseX   = 0;
            GameState.mouseY   = 0;
          } else if (GameState.hintX == 9) {
            Hud.resetHud();
              MenuScreens.resetAudioState();
               GameState.isBusy = true;
            initEntries();

          }
          GameState.sizeLimit++;
          break;

        case 17: // '\021'
          GameState.logMessage("load module mapping...");
          GameState.sizeLimit++;
          break;
        case 18: // '\022'
          boolean flag2 = false;

            if(GameState.getDifficultyLevel() == 0 || GameState.getDifficultyLevel() >= 4 ){
            flag2 = true;
          }

          if (flag2) {
            GameState.logMessage("==========  map data reday,  goint to load timer =============");
            GameState.pendingTimer = -1;
            if (GameState.getDifficultyLevel() == 0 ) {
                GameState.busy = GameState.itemCount  ;
            }
            else
                GameState.busy = 0;
            if (GameState.getDifficultyLevel() >=4) {

                if (GameState.getDifficultyLevel() == 4 )
                      GameState.timerValues = Hud.parseTimers(GameState.scoreText);
                 else{
                    int optIdx = GameState.getDifficultyLevel() - 4 - 1;
                    GameState.timerValues = Hud.parseTimers(GameState.messageLines[optIdx]);
              }
            } else if (GameState.getDifficultyLevel() == 1 ) {
              GameState.logMessage("==========  Village_GetVillageType() == VILLAGE_TYPE_FRIEND =============");

              if (GameState.optionLabels != null) {
                int itemIndex = -1;

                      if( (itemIndex = Hud.findOptionIndex((String) null)) != -1)
                         GameState.timerValues = Hud.parseTimers(GameState.optionLabels[itemIndex]);

                       else
                         GameState.timerValues = new long[4];

                  }
                  else {
                GameState.timerValues = new long[4];
                  }
                 }
              else if (GameState.timerValues == null) {
              GameState.timerValues = new long[4];
            }
            GameState.logMessage("==========  load timer finish =============");
            GameState.pendingTimer = -1;

           GameState.isFullVersion() ;
          GameState.sizeLimit++;
          break;
          } else {
              long timeOffset = GameState.timeOffset;
          }
          break;
           default:
          GameState.logMessage((new StringBuilder()).append("Loading_LoadStep: Unknown loading step ").append(GameState.pathCount).append("!").toString());
          break;
      }
      GameState.loadedBytes += GameState.sizeLimit - j;
      if (GameState.sizeLimit >= GameState.cellStates[GameState.pathCount]) {
        if (GameState.pathCount + 1 < GameState.focusIndex) {
          GameState.pathCount++;
          GameState.sizeLimit = 0;
        } else {
          GameState.isDirty = true;
        }
      }
    }
    if (GameState.sizeLimit >= GameState.cellStates[GameState.pathCount] && (GameState.tileMaps[22] == null || GameState.tileMaps[12] == null || GameState.tileMaps[24] == null
        || GameState.tileMaps[25] == null)) {
      GameCanvas.beginResource("/4");
      if (GameState.tileMaps[22] == null) {
        GameState.loadTiles(22);
      }
      if (GameState.tileMaps[12] == null) {
        GameState.loadTiles(12);
      }
      if (GameState.tileMaps[24] == null) {
        GameState.loadTiles(24);
      }
      if (GameState.tileMaps[25] == null) {
        GameState.loadTiles(25);
      }
      GameCanvas.endResource();
    }
  } catch (Exception exception) {
    GameState.logMessage("Exception during loading at step " + GameState.pathCount);
    GameState.logException(exception);
  }
  }
  if (GameState.isDirty) {
    GameState.isFullVersion();
    if (GameState.hintX == 7 && !GameState.sessionStarted) {
      GameState.sessionId++;
      GameState.saveOptions();
      GameState.sessionStarted = true;
    }
    if (GameState.isSkipping) {
      GameState.clearMenuPending();
      int ai[] = {
          GameState.spriteSheets[11].getFrameX(52), GameState.spriteSheets[11].getFrameY(52), GameState.spriteSheets[11].getFrameX(53), GameState.spriteSheets[11].getFrameY(53),
          GameState.spriteSheets[11].getFrameX(54), GameState.spriteSheets[11].getFrameY(54), GameState.spriteSheets[11].getFrameX(55), GameState.spriteSheets[11].getFrameY(55),
          GameState.spriteSheets[168].getFrameX(0x42), GameState.spriteSheets[168].getFrameY(0x42)
      };

             GameState.fontBold.applyLayout(GameState.charSet, ai);
    }
    GameState.setMode(GameState.hintX, false,false);
    GameState.awaitingReset = true;
  }
}

      public static boolean isVillageReady() {
        boolean flag = false;
        flag = (Hud.getLevelValue() >= 6 && getStateById(40001) > 0);
    if (flag && getStateById(40001) == 4)
        GameState.canPause = true;
        return flag;
      }

    // ---- methods ----
    public static void updateTimer() {
        if (GameState.sliderMax == 1) {
            GameState.barSize--;
            if (GameState.barSize <= 0) {
                GameState.sliderMax = 3;
            }
        } else if (GameState.sliderMax == 0) {
            GameState.barSize++;
            if (GameState.barSize >= GameState.levelCount) {
                GameState.sliderMax = 2;
            }
        }
    }

    public static void setEvFlag() {
        GameState.eventFlagV = true;
    }

    public static void setEuFlag() {
        GameState.eventFlagU = true;
    }

    public static int getTableValue13() {
        return DataStore.mapInfo[0][13];
    }

    public static int getCounter() {
        return DataStore.currentCount();
    }

    public static int offsetX(int x) {
        return GameState.counter > 0 ? x - GameState.cursorLimit : x;
    }

    public static int offsetY(int y) {
        return GameState.counter > 0 ? y - GameState.cursorY : y;
    }

    public static void refreshLayout() {
        GameState.hasBackdrop = true;
        if (GameState.counter > 0) {
            if (GameState.layers[0].pointCount() > 0) {
                GameState.scrollX = GameState.layers[0].pointX(0);
                GameState.scrollY = GameState.layers[0].pointY(0);
            } else {
                GameState.scrollX = GameState.layers[0].originX(0);
                GameState.scrollY = GameState.layers[0].originY(0);
            }
            DataStore.setViewport(GameCanvas.viewWidth(), GameCanvas.viewHeight(), GameState.scrollX, GameState.scrollY);
            for (int i = 0; i < GameState.counter; i++) {
                if (null == GameState.soundBanks[i] || GameState.spriteBanks == null || GameState.spriteBanks[i] == null) {
                    continue;
                }
                DataStore.loadLayer(i, GameState.spriteBanks[i], GameState.soundBanks[i], GameState.layers[i]);
                if (GameState.tileDataC[i] != null) {
                    DataStore.loadLayerTiles(i, GameState.tileDataC[i]);
                }
            }
            GameState.initTileGrid();
            GameState.mapWidth = DataStore.mapInfo[0][5];
            GameState.mapHeight = DataStore.mapInfo[0][6];
        }
    }

    public static boolean readBoolean(byte[] bytes, int offset) {
        return bytes[offset] == 1;
    }

    public static int writeBoolean(byte[] bytes, int offset, boolean value) {
        bytes[offset] = (byte) (value ? 1 : 0);
        return offset + 1;
    }

    /// 接受任务task
    public static void acceptTask(Task task) {
        int findex;
        if ((findex = task.taskIndex) == -1) {
            return;
        }
        if (getState(findex) != 0) {
            return;
        }

        /// 取消标记
        task.setMark(false, -1);

        /// 装载任务
        loadTask(findex);

        GameState.logMessage("Mis_AcceptTask index=" + findex);
        if (GameState.isStep(10)) {
            GameState.advanceStep();
        }

        GameState.setState(12);
    }

    /// 在任务表的指定位置上累加数值
    private static void addValue(int type, int index, int value) {
        if (value == 0) {
            return;
        }
        /// 增加
        int cur = Hud.decode(GameState.actorTable[type][index]);
        cur += value;
        GameState.actorTable[type][index] = Hud.encode(cur);
        MenuScreens.markRowSeen(8);
        refreshBuffer(index);
    }

    /// 检查是否达到上限
    public static boolean isLimitReached(int type) {
        int max = -1;
        boolean ret = false;
        int index = GameState.activeIndex;
        switch (type) {
            case 0: {
                max = GameState.actorStats[index][16];
            }
            break;
            case 1: {
                max = GameState.actorStats[index][17];
            }
            break;
        }

        int limit = computeLimit(type, -1);

        /// 是否到达上限
        if (max > 0 && limit >= max) {
            ret = true;
        }
        return ret;
    }

    /// 当前插槽是否可用
    public static boolean isSlotUnlocked(int type) {
        if (GameState.demoMode && 0 != type) {
            return false;
        }
        if (isLimitReached(type)) {
            return false;
        }

        boolean ok = false;
        int index = GameState.activeIndex;
        if (GameState.actorStats == null || index >= GameState.actorStats.length) {
            return false;
        }
        switch (type) {
            case 0: {
                if (GameState.actorStats[index][30] == 1) {
                    ok = true;
                }
            }
            break;
            case 1: {
                if (GameState.actorStats[index][31] == 1) {
                    ok = true;
                }
            }
            break;
        }
        return ok;
    }

    /// 是否还有可提升的余量
    public static boolean hasPendingSlot(int type) {
        boolean ok = false;

        /// 演示模式下不可用
        if (GameState.demoMode) {
            return false;
        }
        /// 已经达到上限
        if (isLimitReached(type)) {
            return false;
        }

        int index = GameState.activeIndex;
        int max = 0;

        int limit = computeLimit(type, -1);
        switch (type) {
            case 0: {
                int remaining = GameState.actorStats[index][28];
                int extra = GameState.actorStats[index][16];
                if (limit < extra && remaining > 0) {
                    ok = true;
                }
            }
            break;
            case 1: {
                int remaining = GameState.actorStats[index][29];
                int extra = GameState.actorStats[index][17];
                if (limit < extra && remaining > 0) {
                    ok = true;
                }
            }
            break;
        }
        if (!ok && !GameState.hasBonus) {
            return false;
        }
        return true;
    }

    /// 根据事件更新任务数值
    public static void applyTrigger(int type, boolean isNormal, int eventCode, int category, int growType, int expectedValue) {
        /// 是否只在任务进行中(状态2)时生效
        boolean restricted = false;
        switch (eventCode) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 19: {
                restricted = false;
            }
            break;
            default: {
                restricted = true;
            }
            break;
        }
        int state = Hud.decode(GameState.actorTable[type][0]);
        if (restricted && !(2 <= state && state < 3)) {
            return;
        }

        /// 事件类型是否匹配
        boolean ok = false;
        if (25 == eventCode || 26 == eventCode) {
            ok = (1 == category);
        } else {
            ok = (eventCode == category);
        }
        if (!ok) {
            return;
        }

        switch (eventCode) {
            case 20:
            case 21:
            case 29:
            case 3: {
                if (expectedValue == growType || -1 == growType) {
                    addValue(type, isNormal ? 1 : 2, 1);
                } else {
                    /// 按单位分类匹配
                    if (growType < -1) {
                        Unit u;
                        if (null == (u = Unit.findById(expectedValue))) {
                            break;
                        }
                        boolean fit = false;
                        switch (growType) {
                            case -2000: {
                                fit = u.isTierTwo();
                            }
                            break;
                            case -3000: {
                                fit = u.isTierThree();
                            }
                            break;
                            case -4000: {
                                fit = u.isTierFour();
                            }
                            break;
                        }
                        if (fit) {
                            addValue(type, isNormal ? 1 : 2, 1);
                        }
                    }
                }
            }
            break;
            /// 设置为给定值
            case 22:
            case 16: {
                setValue(type, isNormal ? 1 : 2, expectedValue);
            }
            break;
            /// 累加给定值
            case 24: {
                addValue(type, isNormal ? 1 : 2, expectedValue);
            }
            break;
            /// 匹配时+1
            case 18:
            case 23:
            case 19:
            case 17:
            case 15:
            case 14:
            case 13:
            case 12:
            case 11:
            case 9:
            case 7:
            case 6:
            case 5:
            case 4:
            case 2:
            case 1: {
                if (expectedValue == growType || -1 == growType) {
                    addValue(type, isNormal ? 1 : 2, 1);
                }
            }
            break;
            /// 直接+1
            case 28:
            case 30:
            case 31: {
                addValue(type, isNormal ? 1 : 2, 1);
            }
            break;
            case 10: {
                if (expectedValue == growType) {
                    if (growType == 1) {
                        setValue(type, isNormal ? 1 : 2, GameState.getRecord(0));
                    } else if (growType == 2) {
                        setValue(type, isNormal ? 1 : 2, GameState.getRecord(1));
                    } else if (growType == 3) {
                        setValue(type, isNormal ? 1 : 2, GameState.getRecord(3));
                    } else if (growType == 4) {
                        setValue(type, isNormal ? 1 : 2, GameState.getRecord(2));
                    } else if (growType == 5) {
                        setValue(type, isNormal ? 1 : 2, GameState.getRecord(4));
                    }
                }
            }
            break;
            case 25: {
                if (2 == Unit.typeOf(expectedValue) && (expectedValue == growType || -1 == growType)) {
                    addValue(type, isNormal ? 1 : 2, 1);
                }
            }
            break;
            case 26: {
                if (4 == Unit.typeOf(expectedValue)) {
                    addValue(type, isNormal ? 1 : 2, 1);
                }
            }
            break;
            case 27: {
                if (expectedValue == growType) {
                    if (growType == 1) {
                        addValue(type, isNormal ? 1 : 2, 1);
                    } else if (growType == 2) {
                        addValue(type, isNormal ? 1 : 2, 1);
                    } else if (growType == 3) {
                        setValue(type, isNormal ? 1 : 2, 0);
                    }
                }
            }
            break;
            default: {
                addValue(type, isNormal ? 1 : 2, 1);
            }
            break;
        }
    }

    /// 装载第一个状态为0的任务
    public static void advanceFirstReady() {
        if (GameState.pendingMode != -1) {
            return;
        }
        if (findCurrentSlot() != -1 && GameState.maxX != -1) {
            return;
        }
        if (Hud.busy) {
            return;
        }

        if (0 == Hud.decode(GameState.actorTable[0][0])) {
            /// 装载任务信息
            loadTask(0);
            GameState.setState(12);
            resetMenuStateA();
            resetMenuStateB();

            if (findCurrentSlot() != -1) {
                setPhase2(0);
            }
            return;
        }
        if (0 == Hud.decode(GameState.actorTable[2][0])) {
            loadTask(2);
            GameState.setState(12);
            resetMenuStateA();
            resetMenuStateB();

            if (findCurrentSlot() != -1) {
                setPhase2(0);
            }
            return;
        }
        if (0 == Hud.decode(GameState.actorTable[1][0])) {
            loadTask(1);
            GameState.setState(12);
            resetMenuStateA();
            resetMenuStateB();

            if (findCurrentSlot() != -1) {
                setPhase2(0);
            }
            return;
        }
        if (0 == Hud.decode(GameState.actorTable[3][0])) {
            loadTask(3);
            GameState.setState(12);
            resetMenuStateA();
            resetMenuStateB();

            if (findCurrentSlot() != -1) {
                setPhase2(0);
            }
            return;
        }
        if (0 == Hud.decode(GameState.actorTable[4][0])) {
            loadTask(4);
            GameState.setState(12);
            resetMenuStateA();
            resetMenuStateB();

            if (findCurrentSlot() != -1) {
                setPhase2(0);
            }
            return;
        }
        if (0 == Hud.decode(GameState.actorTable[5][0])) {
            loadTask(5);
            GameState.setState(12);
            resetMenuStateA();
            resetMenuStateB();

            if (findCurrentSlot() != -1) {
                setPhase2(0);
            }
            return;
        }
    }

    /// 游戏通关条件
    public static boolean isFinishReady() {
        if (GameState.gameState == 0) {
            if (GameState.eventFlagY && GameState.eventFlagU && GameState.hasSpecialItem) {
                return true;
            }
            return false;
        }
        return false;
    }

    /// 计算当前值(受上限约束)
    public static int computeLimit(int type, int index) {
        int index2 = (-1 == index) ? GameState.activeIndex : index;
        if (-1 == index2) {
            return -1;
        }
        int typeValue = 0;
        int param = 0;
        int extra = 0;
        int limit = 0;
        if (type == 0) {
            typeValue = GameState.actorStats[index2][13];
            param = GameState.actorStats[index2][19];
            extra = GameState.actorStats[index2][16];
            limit = Hud.decode(GameState.actorTable[index2][1]);
        } else {
            typeValue = GameState.actorStats[index2][14];
            param = GameState.actorStats[index2][20];
            extra = GameState.actorStats[index2][17];
            limit = Hud.decode(GameState.actorTable[index2][2]);
        }

        int maxValue = -1;
        switch (typeValue) {
            case 22: {
                maxValue = Hud.getStat(0);
            }
            break;
            case 16: {
                maxValue = Hud.getStat(3);
            }
            break;
            case 10: {
                if (param == 1) {
                    maxValue = GameState.getRecord(0);
                } else if (param == 2) {
                    maxValue = GameState.getRecord(1);
                } else if (param == 3) {
                    maxValue = GameState.getRecord(3);
                } else if (param == 4) {
                    maxValue = GameState.getRecord(2);
                } else if (param == 5) {
                    maxValue = GameState.getRecord(4);
                }
            }
            break;
            case 25: {
                if (-1 != param) {
                    maxValue = Unit.levelOf(param);
                } else {
                    maxValue = Unit.maxLevelOfType(2);
                }
            }
            break;
            case 26: {
                if (-1 != param) {
                    maxValue = Unit.levelOf(param);
                } else {
                    maxValue = Unit.maxLevelOfType(4);
                }
            }
            break;
            default:
                maxValue = limit;
                break;
        }
        /// 不低于已记录的值
        if (limit > maxValue) {
            maxValue = limit;
        }

        /// 固定的上限
        if (MenuScreens.capMode(param) == 2) {
            if (maxValue > extra) {
                maxValue = extra;
            }
        }
        return maxValue;
    }

    /// 当前任务索引
    public static int getCurrentIndex() {
        return GameState.activeIndex;
    }

    /// 计算剩余值
    public static int computeRemaining(int type) {
        int remaining = 0;
        int index = GameState.activeIndex;
        int current = 0;
        int remain = 0;
        int limit = 0;
        if (type == 0) {
            current = computeLimit(type, -1);
            remain = GameState.actorStats[index][28];
            limit = GameState.actorStats[index][16];
        } else {
            current = Hud.decode(GameState.actorTable[index][2]);
            remain = GameState.actorStats[index][29];
            limit = GameState.actorStats[index][17];
        }
        /// 计算剩余
        remaining = remain - current * remain / limit;
        /// 限制剩余
        if (remaining < 0) {
            remaining = 0;
        } else if (remaining > remain) {
            remaining = remain;
        }

        if (GameState.hasBonus) {
            if (-1 == remaining) {
                remaining = 0;
            }
        }
        return remaining;
    }

    /// 根据任务id定位任务索引
    public static int findIndexById(int id) {
        for (int i = 0; i < GameState.actorStats.length; i++) {
            if (GameState.actorStats[i] != null && GameState.actorStats[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    /// 根据任务索引读取状态
    public static int getState(int index) {
        if (index < 0 || index >= 308) {
            return -1;
        }
        return Hud.decode(GameState.actorTable[index][0]);
    }

    /// 任务id是否有效
    public static boolean hasState(int id) {
        boolean ok = false;
        if (getStateById(id) != -1) {
            ok = true;
        }
        return ok;
    }

    /// 根据任务id读取状态
    public static int getStateById(int id) {
        int index = -1;
        if ((index = findIndexById(id)) < 0) {
            return -1;
        }
        if (index < 0 || index >= 308) {
            return -1;
        }
        return Hud.decode(GameState.actorTable[index][0]);
    }

    /// 任务分组ID
    public static int getGroupId(int id) {
        int index = -1;
        if ((index = findIndexById(id)) < 0) {
            return -1;
        }
        if (index < 0 || index >= 308) {
            return -1;
        }
        return GameState.actorStats[index][32];
    }

    /// 完成任务并发放奖励
    private static void completeTask(int index) {
        /// 已经领取
        if (1 == Hud.decode(GameState.actorTable[index][3])) {
            return;
        }
        /// 装载任务
        loadTask(index);

        int state = GameState.actorStats[index][0];
        int pid = state / 10000;
        int id = pid - 1;
        GameState.groupFlags[id] = false;

        {
            int gold = 0; // 类型0的奖励, 循环结束后统一发放
            for (int i = 0; i < GameState.statTable.length; i++) {
                if (Hud.decode(GameState.statTable[i][0]) <= 0) {
                    continue;
                }

                if (0 == Hud.decode(GameState.statTable[i][1])) {
                    gold = Hud.decode(GameState.statTable[i][0]);
                } else if (1 == Hud.decode(GameState.statTable[i][1])) {
                    Hud.addReward(3, Hud.decode(GameState.statTable[i][0]));
                    int point = Hud.decode(GameState.statTable[i][0]);
                } else if (2 == Hud.decode(GameState.statTable[i][1])) {
                    Hud.addReward(2, Hud.decode(GameState.statTable[i][0]));
                    int point = Hud.decode(GameState.statTable[i][0]);
                } else if (3 == Hud.decode(GameState.statTable[i][1])) {
                    drawUnitsOfLayer(Hud.decode(GameState.statTable[i][0]));
                    MenuScreens.markRowSeen(4);
                }
            }
            if (gold > 0) {
                Hud.addReward(1, gold);
            }
        }

        /// 1:已领取奖励
        GameState.actorTable[index][3] = Hud.encode(1);
        MenuScreens.markRowSeen(8);
        MenuScreens.markRowSeen(16);
    }

    /// 装载任务信息
    public static void loadTask(int index) {
        int activeIndex = index;
        GameState.activeIndex = index;
        GameState.statTable = new int[3][2];

        int index2 = 0;
        if (activeIndex >= 0 && activeIndex < 308) {
            for (int i = 9; i <= 12; i++) {
                if (GameState.actorStats[index][i] == -1) {
                    continue;
                }

                GameState.statTable[index2][0] = Hud.encode(GameState.actorStats[index][i]);
                GameState.statTable[index2][1] = Hud.encode(i - 9);
                index2++;
            }
        }

        /// 补缺
        for (int i = 0; i < 3; i++) {
            if (GameState.statTable[i][0] == 0) {
                GameState.statTable[i][0] = Hud.encode(0);
            }
            if (GameState.statTable[i][1] == 0) {
                GameState.statTable[i][1] = Hud.encode(0);
            }
        }
    }

    /// 更新任务状态
    public static void setState(int index, int state) {
        int cur = Hud.decode(GameState.actorTable[index][0]);
        /// 只允许进入下一个状态, 或直接设为3
        int next = cur + 1;
        if (next != state && state != 3) {
            return;
        }

        /// 更新状态
        GameState.actorTable[index][0] = Hud.encode(state);
        MenuScreens.markRowSeen(8);

        GameState.logMessage("Mis_SetState index:" + index + ";state=" + state);

        if (state == 3) {
            Hud.recordEvent(new int[]
            {
                1, index
            });
            /// 完成任务后获得相应的奖励
            completeTask(index);
        }
    }

    /// 更新任务值(仅当新值更大时写入)
    public static void setValue(int index, int type, int value) {
        int limit = computeLimit(0, -1);

        if (type == 1) {
            limit = computeLimit(0, -1);
        } else if (type == 2) {
            limit = computeLimit(1, -1);
        }
        if (limit >= value) {
            return;
        }

        GameState.actorTable[index][type] = Hud.encode(value);
        MenuScreens.markRowSeen(8);

        refreshBuffer(type);
    }

    /// 当前任务步骤的条件是否满足
    public static boolean checkCondition(int eventCode, int taskId, int phase) {
        int type; // 当前任务步骤
        switch ((type = findCurrentSlot())) {
            case 1: {
                if (isPhase(0) && eventCode == 8 && taskId == 57) {
                    return true;
                }
                if (isPhase(1) && eventCode == 8 && taskId == 49) {
                    return true;
                }
                if (isPhase(2) && eventCode == 26 && taskId == 0 && phase == GameState.focusIndex4) {
                    return true;
                }
                if (isPhase(3) && eventCode == 29 && taskId == 17 && phase == GameState.focusIndex4) {
                    return true;
                }
                if (isPhase(4) && eventCode == 26 && taskId == 0 && phase == GameState.focusIndex4) {
                    return true;
                }
                if (isPhase(5) && eventCode == 26 && taskId == 14) {
                    return true;
                }
                if (isPhase(6) && eventCode == 5 && taskId == 9) {
                    return true;
                }
            }
            break;
            case 0: {
                if (isPhase(0) && eventCode == 8 && taskId == 57) {
                    return true;
                }
                if (isPhase(1) && eventCode == 8 && taskId == 48) {
                    return true;
                }
            }
            break;
            case 4: {
                if (isPhase(0) && eventCode == 8 && taskId == 57) {
                    return true;
                }
                if (isPhase(1) && eventCode == 8 && taskId == 49) {
                    return true;
                }
            }
            break;
            case 5: {
                if (isPhase(0) && eventCode == 8 && taskId == 57) {
                    return true;
                }
                if (isPhase(1) && eventCode == 8 && taskId == 49) {
                    return true;
                }
                if (isPhase(2) && eventCode == 26 && taskId == 0 && phase == GameState.focusIndex4) {
                    return true;
                }
                if (isPhase(3) && eventCode == 28 && taskId == 30) {
                    return true;
                }
            }
            break;
            case 6: {
                if (isPhase(0) && eventCode == 8 && taskId == 57) {
                    return true;
                }
                if (isPhase(1) && eventCode == 8 && taskId == 46) {
                    GameState.linkedTaskId = 24913;
                    int index = GameState.actorStats[65][19];
                    GameState.enterLevelByIndex(index);
                    MenuScreens.isLocked(index);
                    return true;
                }
            }
            break;
            case 8: {
                if (isPhase(0) && eventCode == 8 && taskId == 57) {
                    return true;
                }
                if (isPhase(1) && eventCode == 8 && taskId == 49) {
                    return true;
                }
                if (isPhase(2) && eventCode == 26 && taskId == 0 && phase == GameState.focusIndex4) {
                    return true;
                }
                if (isPhase(3) && eventCode == 26 && taskId == 14) {
                    return true;
                }
                /// 记录时间
                if (isPhase(4) && taskId == -1) {
                    GameState.markTime = getServerTime();
                    return true;
                }
                /// 时间已超过记录值
                if (isPhase(5) && taskId == -1) {
                    if (GameState.markTime > 0) {
                        if (getServerTime() - GameState.markTime > 0) {
                            return true;
                        }
                    }
                    return false;
                }
            }
            break;
            case 9: {
                if (13 == GameState.gameState && isPhase(0)) {
                    return true;
                }
                if (isPhase(1) && eventCode == 16 && taskId == 22) {
                    return true;
                }
                if (2 == GameState.gameState && isPhase(2) && eventCode == 12 && taskId == 10) {
                    return true;
                }
            }
            break;
            case 10: {
                if (isPhase(0) && eventCode == 8 && taskId == 57) {
                    return true;
                }
                if (isPhase(1) && eventCode == 8 && taskId == 49) {
                    return true;
                }
                if (isPhase(2) && eventCode == 26 && taskId == 31) {
                    return true;
                }
            }
            break;
            case 11: {
                if (isPhase(0) && eventCode == 8 && taskId == 57) {
                    return true;
                }
                if (isPhase(1) && eventCode == 8 && taskId == 49) {
                    return true;
                }
                if (isPhase(2) && eventCode == 26 && taskId == 16) {
                    return true;
                }
            }
            break;
        }
        return false;
    }

    /// 当前阶段
    public static boolean isPhase(int phase) {
        boolean ok = false;
        if (GameState.maxX == phase) {
            return true;
        }
        return ok;
    }

    /// 重置任务为初始阶段
    public static void resetTask() {
        setPhase2(-1);
    }

    /// 进行下一步
    public static void advancePhase() {
        if (GameState.hintShown || Hud.textOpen) {
            return;
        }

        GameState.hasItem = true;

        GameState.maxX++;
        GameState.phaseCounter = 0;
        GameState.phaseTimer = 0;
        /// 当前步骤索引
        GameState.focusIndex4 = -1;
    }

    public static void triggerEventA() {
        renderMenuItems(49, 2, 2, false, false, true, true);
    }

    public static void triggerEventB() {
        renderMenuItems(49, 0, 1, false, false, true, true);
    }

    /// 标记该任务对象id范围内状态为0的任务
    public static void markTasksInRange(Task task) {
        if (!task.isReady()) {
            return;
        }

        int findex = -1;
        if ((findex = task.taskIndex) != -1 && getState(findex) == 0) {
            return;
        }

        int start = (task.getId() - 7000) * 10000;
        boolean contains = false;
        for (int i = 0; (GameState.actorTable != null) && (i < GameState.actorTable.length); i++) {
            if (0 != Hud.decode(GameState.actorTable[i][0])) {
                continue;
            }

            int id = GameState.actorStats[i][0];

            contains = false;
            if (id > start && id < start + 10000) {
                contains = true;
            }

            if (contains) {
                task.setMark(true, i);
            }
        }
    }

    private static void refreshBuffer(int type) {
        if (1 == type) {
            int[][] value = GameState.alarmTable;
        } else {
            int[][] value = GameState.alarmTable;
        }
    }

    public static void setPhase2(int phase) {
        GameState.hasItem = true;

        GameState.maxX = phase;
        if (-1 == phase) {
            GameState.pendingAction = -1;
        }
        GameState.phaseCounter = 0;
        GameState.phaseTimer = 0;
        /// 当前步骤索引
        GameState.focusIndex4 = -1;
    }

    /// 更新当前任务步骤
    public static void updateTask() {
        if (GameState.hintShown) {
            return;
        }

        /// 没有任务
        if (isPhase(-1) || -1 == GameState.activeIndex) {
            return;
        }

        int type; // 当前任务步骤
        type = findCurrentSlot();
        if (-1 == type) {
            return;
        }

        /// 只处理进行中的任务
        if (2 != getState(GameState.activeIndex)) {
            return;
        }

        boolean bDemo = GameState.demoMode;
        if (getState(GameState.activeIndex) >= 3) {
            setPhase2(-1);
        } else if (isLimitReached(0) || isLimitReached(1)) {
            GameState.isFullVersion();
            setPhase2(-1);
        } else {
            switch (type) {
                case 3: {
                }
                break;
                case 7: {
                    if (isPhase(0)) {
                        if (isConditionMet()) {
                            GameState.isFullVersion();
                            if (GameState.gameState == 0) {
                                advancePhase();
                            }
                        }
                    } else if (isPhase(1)) {
                        if (isConditionMet()) {
                            if (isConditionMet()) {
                                GameState.isFullVersion();
                                if (GameState.gameState == 0) {
                                    GameState.cursorMoved = false;
                                    advancePhase();
                                } else {
                                    setPhase2(-1);
                                }
                            } else {
                                setPhase2(-1);
                            }
                        }
                    } else {
                        GameState.isFullVersion();
                        if (GameState.gameState != 0) {
                            setPhase2(-1);
                        }
                    }
                }
                break;
                case 2: {
                    if (isPhase(0)) {
                        if (isConditionMet()) {
                            GameState.isFullVersion();
                            if (GameState.gameState == 0) {
                                advancePhase();
                            }
                        }
                    } else {
                        setPhase2(-1);
                    }
                }
                break;
                default: {
                }
                break;
            }
        }
    }
   public static void processTurnCommands(){
      pendingTouchX=pendingTouchY=pendingTouchId=-1;
      if(tileLayerActorCount!=actorCount) resetQueue(tileLayerActorCount,tileLayerActorCount,0);
      int i;
      if((i=activeIndex)==-1) return;
      switch(getState(i)){
         case 0x00:
         if((i=GameCanvas.getPressedKey())==0x0b||i==0x05) MenuScreens.drawStepItem(0x32/*50*/,2,-1);
         return;
         case 0x01:
         case 0x02:
            selectTarget(0x33/*51*/,0,2,0,-1);
            if(actorTable[activeIndex][0x0e/*14*/]!=-1) i=2;
            else i=1;
            if(i!=1){
               if(!demoMode){
                  if(!hasStamina(0)){
                     if(!hasStamina(1)) moveCursorVertical();
                     else actionIndex=0;
                    }
                  else if(!hasStamina(1)) actionIndex=1;
                 }
              }
            if(GameCanvas.getPressedKey()==0x13) MenuScreens.drawStepItem(0x33/*51*/,0,-1);
            pendingTouchX=0x34/*52*/;pendingTouchY=0;pendingTouchId=actionIndex;
            if((i=GameCanvas.getPressedKey())==11||i==5) MenuScreens.drawStepItem(0x34/*52*/,0,actionIndex);
            if(hasDetails(actionIndex)){pendingTouchX=0x34/*52*/;pendingTouchY=0x07;pendingTouchId=actionIndex;
               if((i=GameCanvas.getPressedKey())==11||i==5){centerX=0x96/*150*/;centerY=0x91/*145*/;MenuScreens.drawStepItem(0x34/*52*/,7,actionIndex);}
              }
            i=actionIndex;
            if(!demoMode && hasPendingSlot(i)){
               int current=activeIndex;
               if(quantityRemaining(i)>=0){
                  int j=0;
                  if(actorTable[current][0x0e/*14*/]!=-1){
                     if(i==0) j=-22;
                     else if(i==1) j=27;
                    }
                  selectTarget(0x34/*52*/,10,12,j,i);
                  pendingTouchX=0x34/*52*/;pendingTouchY=0x0a;pendingTouchId=actionIndex;
                  if(GameCanvas.getPressedKey()==0x06) MenuScreens.drawStepItem(0x34/*52*/,0x0a,actionIndex);
                 }
              }
            if(findCurrentSlot()==3 && Hud.getStatus(slotTable[0][0])==1 && !tipShown){tipShown=true;resetMenuStateA();resetMenuStateB();}
         return;
         case 0x03:
         case 0x04:
         if((i=GameCanvas.getPressedKey())==0x0b||i==0x05) MenuScreens.drawStepItem(0x43/*67*/,0x03,-1);
         return;
         default:
         break;
     }
     }
   public static void refreshSelectedActor(){
      if(selectedUnit==null){logMessage(" actor s_move_curObj is null ");return ;}
      /**remember where the selection started**/
      startRow=selectedUnit.tileX;
      startCol=selectedUnit.tileY;
      startFlag=selectedUnit.hasFlag(8192);
      selectedUnit.setFlag(16);
      selectedUnit.setFlag(16384);
      if(modeFlag==0){selectedUnit.resetAnimation();selectedUnit.setAnimation(32);selectedUnit.updateFrame();}
      if(selectedUnit.showsInHud()){Hud.refresh();Hud.showUnit(selectedUnit);}
      if(selectedUnit.isLinked()) Unit.setLinkedUnit(selectedUnit);
      updateActorIcon((groundFlag=isActorOnScreen(selectedUnit)),selectedUnit.tileWidth,selectedUnit.tileHeight);
      if(selectedUnit.showsInHud()){
         focusIconB=getFrameIndex(selectedUnit.tileWidth,selectedUnit.tileHeight,0x0002);
        }
      /**place the focus marker above the actor's bounds**/
      focusX=focusY=0x0000;int i=selectedUnit.frameIndex;
      if(selectedUnit.attachment!=null && selectedUnit.attachment.frame>=0) Unit.getAttachmentBounds(dirtyRect,selectedUnit.attachment);
      else if(i>=0){spriteSheets[selectedUnit.sheetIndex].getFrameBounds(dirtyRect,i,0,0,0x00);}
      focusX=dirtyRect[0]+dirtyRect[0+2]>>1;focusY=dirtyRect[1]-20;
      if(dirtyRect[3]-dirtyRect[1]<70) focusY-=0x19/*25*/;else focusY-=5;
      canJump=true;
      if(selectedUnit.isLocked() || selectedUnit.isFixed()) canJump=false;
      actorMoved=false;
     }
   /*keeps the selected actor inside the visible area*/
   public static void scrollViewToActor(){
      if(selectedUnit==null) return;
      int cx=cameraX2,cy=cameraY2,i;
      selectedUnit.getLeft(lifeCounts);
      i=cameraX2;   if(lifeCounts[0]<i+10)                    cx=lifeCounts[0]-10;
       else{selectedUnit.getRight(lifeCounts);if(lifeCounts[0]>i+GameCanvas.screenWidth()-10)cx=lifeCounts[0]+10-GameCanvas.screenWidth();}
      selectedUnit.getTop(lifeCounts);
      i=cameraY2;   if(lifeCounts[1]<i+40)           cy=lifeCounts[1]-40;
       else{selectedUnit.getBottom(lifeCounts);if(lifeCounts[1]>i+GameCanvas.screenHeight()-10)cy=lifeCounts[1]+10-GameCanvas.screenHeight();}
      if(cx!=cameraX2 ||cy!=cameraY2) scrollSmooth(600,cx,cy);
     }
   public static boolean tryMoveActor(Unit s_actor,int newInState){
      boolean move;
      if(s_actor==null) return  false;
      s_actor.getType();
      Unit sprRport;
      if((sprRport=Unit.spawn((s_actor).getType()))==null) return false;
      if(s_actor.hasFlag(0x2000)==true) sprRport.stopFloating();
      int s_actorColNum=s_actor.tileX;
      int s_actorRowNum=s_actor.tileY;
      int s_actorNumCol=s_actor.tileWidth;
      int s_actorNumRow=s_actor.tileHeight;
      /**find same-type neighbours on each side**/
      Unit binderA=null;
      Unit binderB=null;
      Unit binderC=null;
      Unit binderD=null;
      for(Unit s_tmp=Unit.firstInGroup(s_actor.groupId);s_tmp!=null;s_tmp=s_tmp.next){
         if(s_tmp==s_actor) continue ;
         if(s_tmp.getType()!=(s_actor.getType())) continue;
         if(s_tmp.tileX==s_actorColNum && s_tmp.tileY==(s_actorRowNum-s_actorNumRow)) binderA=s_tmp;
 else if(s_tmp.tileX==s_actorColNum && s_tmp.tileY==(s_actorRowNum+s_actorNumRow)) binderC=s_tmp;
 else if(s_tmp.tileX==s_actorColNum-s_actorNumCol && s_tmp.tileY==s_actorRowNum) binderB=s_tmp;
 else if(s_tmp.tileX==s_actorColNum+s_actorNumCol && s_tmp.tileY==s_actorRowNum) binderD=s_tmp;
        }
      boolean canSet_down,canSet_right,canSet_left,canSet_up;
      canSet_up=binderC==null && !hasFlagInArea(s_actorColNum,s_actorRowNum+s_actorNumRow,s_actorNumCol,s_actorNumRow);
      canSet_down=binderA==null && !hasFlagInArea(s_actorColNum,s_actorRowNum-s_actorNumRow,s_actorNumCol,s_actorNumRow);
      canSet_right=binderB==null && !hasFlagInArea(s_actorColNum-s_actorNumCol,s_actorRowNum,s_actorNumCol,s_actorNumRow);
      canSet_left=binderD==null && !hasFlagInArea(s_actorColNum+s_actorNumCol,s_actorRowNum,s_actorNumCol,s_actorNumRow);
      move=canSet_up || canSet_down || canSet_left || canSet_right;
      /**prefer the side opposite an existing neighbour**/
      if(binderA!=null && canSet_up) s_actorRowNum+=s_actorNumRow;
      else if(binderC!=null && canSet_down) s_actorRowNum-=s_actorNumRow;
      else if(binderD!=null && canSet_right) s_actorColNum-=s_actorNumCol;
      else if(binderB!=null && canSet_left) s_actorColNum+=s_actorNumCol;
      else if(canSet_right) s_actorColNum-=s_actorNumCol;
      else if(canSet_left) s_actorColNum+=s_actorNumCol;
      else if(canSet_up) s_actorRowNum+=s_actorNumRow;
      else if(canSet_down) s_actorRowNum-=s_actorNumRow;
      if(move){sprRport.setTilePosition(s_actorColNum,s_actorRowNum);sprRport.updatePosition();}
 else {
         if(sprRport.hasFlag(0x2000)==true) sprRport.stopFloating();
         /**otherwise look for a free area around the screen centre**/
         int x=cameraX2;
         int y=cameraY2;
         int w=GameCanvas.screenWidth();
         int h=GameCanvas.screenHeight();
         x=x+(w>>0x1);
         y=y+(h>>0x1);
         s_actorColNum=tileColumnAt(x,y);
         s_actorRowNum=tileRowAt(x,y);
         if(findEmptyArea(lifeCounts,s_actorColNum,s_actorRowNum,sprRport.tileWidth,sprRport.tileHeight))
         {sprRport.setTilePosition(lifeCounts[0],lifeCounts[1]);sprRport.updatePosition();move=true;}
        }
      if(move){
         moveActorToTile(sprRport,newInState);
         refreshSelectedActor();
        }
      return move;
     }

   public static int getFrameIndex(int iw,int ih,int direction){
      int iid=0x0000,eid=0x0000;
      switch(iw){
         case 1:
                if(ih==0x02) {iid=32;eid=20;}
          else if(ih==0x03) {iid=40;eid=23;}
          else {iid=0;eid=18;}
          break;
         case 2:
                if(ih==1) {iid=2;eid=19;}
          else if(ih==2) {iid=4;eid=21;}
          else if(ih==0x03) {iid=8;eid=25;}
          else if(ih==0x04) {iid=34;}
          break;
         case 3:
                if(ih==1) {iid=38;eid=24;}
          else if(ih==2) {iid=6;eid=22;}
          else if(ih==0x03) {iid=10;eid=26;}
          else if(ih==0x04) {iid=14;eid=28;}
          break;
         case 4:
                if(ih==2) {iid=36;}
          else if(ih==3) {iid=12;eid=27;}
          else if(ih==4) {iid=16;eid=29;}
          break;
         default:break;
      }
      switch(direction){
         default:break;
         case 0x01:iid++;break;
         case 0x02:iid=eid;break;
        }
      return iid;
     }
   
    private static boolean isActorOnScreen(Unit s_actor){
          if(hasFlagInArea(s_actor.tileX,s_actor.tileY,s_actor.tileWidth,s_actor.tileHeight)) return true;
          return false;
       }
    public static void moveSelectedActor(int x_col,int y_row,boolean isUpdate){
       if(selectedUnit==null) return ;
       if(isUpdate && (selectedUnit.tileHeight)>0x01) y_row=y_row-(selectedUnit.tileHeight)+0x01;
       if(selectedUnit.tileX==x_col && selectedUnit.tileY==y_row) return;
       if(!(selectedUnit==null?false:isAreaFree(x_col,y_row,selectedUnit.tileWidth,selectedUnit.tileHeight)))return;
       if(selectedUnit.showsInHud()){
          selectedUnit.saveState();
          Hud.setUnitActive(selectedUnit,false);
         }
       selectedUnit.setTilePosition(x_col,y_row);
       selectedUnit.updatePosition();actorMoved=true;
       if(selectedUnit.showsInHud()){
          Hud.setUnitActive(selectedUnit,true);
          Hud.showUnit(selectedUnit);
         }
       if(selectedUnit.isLinked()) Unit.setLinkedUnit(selectedUnit);
       updateActorState();
      }
   public static boolean placeActorOnEmptyTile(int newInState, Unit actor) {
      if(actor==null) return false;
      boolean isset=true;
      if(actor.tileWidth<=0 || actor.tileHeight<=0){Unit _actor=actor;actor.tileWidth=_actor.tileHeight=2;}
      int _x=viewX+(GameCanvas.screenWidth()>>1);
      int _y=viewY+(GameCanvas.screenHeight()>>1);
      int _row=tileColumnAt(_x,_y);
      _y=tileRowAt(_x,_y);
      boolean can=findEmptyArea(lifeCounts,_row,_y,actor.tileWidth,actor.tileHeight);
      if(demoMode && isStep(5)){
         can=true;
         Unit s=Unit.byId(spriteTable[23][0]);
         lifeCounts[0]=s.tileX-(0x03)-actor.tileWidth+1;
         lifeCounts[1]=s.tileY+s.tileHeight-actor.tileHeight+1;
      }
      if(can){actor.setTilePosition(lifeCounts[0],lifeCounts[1]);actor.updatePosition();}
      else{isset=false;logMessage("!! None empty tiles to set actors in Move_SetActorOnEmptyTile( cActor actor ) ");}
      if(isset){
         moveActorToTile(actor,newInState);
         setState(0x03);
         return true;
        }return false;
     }
   private static void moveActorToTile(Unit actor,int isUpdate){
     if((actor).showsInHud()&&(isUpdate==2||(isUpdate==1))) Hud.setUnitActive(actor,true);
     actor.getCenter(lifeCounts);
     writeTileLayer(300,lifeCounts[0],lifeCounts[1]-(0x0032/*50*/));
     setSelectedActor(isUpdate,actor);
    }

   /**clears the selection mark from the area where the selection started**/
   public static void drawActorSelection(){
      /*width and height are swapped when flag 0x2000 changed since the selection started*/
      if(selectedUnit.hasFlag(0x2000)!=startFlag){
         clearCellFlagsArea(startRow,startCol,selectedUnit.tileHeight,selectedUnit.tileWidth,0x20);
         return;
        }
      clearCellFlagsArea(startRow,startCol,selectedUnit.tileWidth,selectedUnit.tileHeight,0x20);
     }
   
   public static void resetSelectionState(){
      focusIconA=focusIconB=0x0000;
      if(selectedUnit!=null) selectedUnit.clearFlag(0x0010);
      modeFlag=0;startFlag=false;groundFlag=false;
      startRow=0;startCol=0;canJump=false;actorMoved=false;musicOn=false;
     }public static void clearActorSelection(){
      if(selectedUnit!=null){
         if(selectedUnit.showsInHud()){Hud.setUnitActive(selectedUnit,false);Hud.clearUnit();}
         boolean cng=selectedUnit.isLinked();
         Hud.postEvent(3,selectedUnit.getId());
         drawActorSelection();
         selectedUnit.release();selectedUnit=null;resetSelectionState();
         setState(0);
         MenuScreens.clearFlags(0x0010);
         MenuScreens.clearFlags(0x0020);
         if(cng) Unit.setLinkedUnit((Unit)null);
        }
     }
   
   public static void setSelectedActor(int modeFlag,Unit actor){
       GameState.modeFlag=modeFlag;selectedUnit=actor;
       musicOn=true;}

   public static void updateActorIcon(boolean isConfirm,int num_x,int num_y){if(isConfirm) focusIconA=getFrameIndex(num_x,num_y,0x01);else focusIconA=getFrameIndex(num_x,num_y,0x00);}
   public static void updateActorState(){
      if(selectedUnit!=null){
         boolean onLand=isActorOnScreen(selectedUnit);
         if(groundFlag!=onLand){groundFlag=onLand;updateActorIcon(onLand,selectedUnit.tileWidth,selectedUnit.tileHeight);}
         if(groundFlag) setField(0x12,0x0d,0x0e,0x0000);
         else setField(0x12,0x0d,0x0e,0x03);
        }
     }

    public static void handleNameInput(){
       pendingTouchX=-1;pendingTouchY=-1;pendingTouchId=-1;
       /*cursor blink*/
       if((++coinDelta %20)>=10) cursorVisible=true;
       else cursorVisible=false;int i;
       if((i=GameCanvas.getPressedKey())==0x13) MenuScreens.drawStepItem(0x2a/*42*/,7,-1);
       if((i)==0x12) MenuScreens.drawStepItem(0x2a/*42*/,0x0004,-1);
       if((i)==0x3d&&(pendingTitle.length()>0)) MenuScreens.drawStepItem(0x2a/*42*/,0x000a,-1);
       if((i)==0x3b) MenuScreens.drawStepItem(0x2a/*42*/,0x000e,-1);
       if((i)==0x14) MenuScreens.drawStepItem(0x2a/*42*/,0x0010,-1);
       /*which letter key was pressed*/
       int pos=-1;
       for(int k=0;k<keyOrder.length;k++) if((i)==keyOrder[k]){pos=k;break;}
       if(pos==-1) return;
       long time=System.currentTimeMillis()-lastKeyTime;
       int len=pendingTitle.length();
       boolean init=false;
       if(pendingTitle.length()>9) return;
       else{
          String str=pendingTitle;
          if((i)!=titleCount && pendingTitle.length()<9){
                titleIndex=0;
                pendingTitle=pendingTitle+(GameState.showIntro?letterKeys[pos][titleIndex]:letterKeys[pos][titleIndex].toLowerCase());
                init=true;}
          else if((i)==titleCount){/*same key again: cycle through its letters*/
              if(time<1000 && pendingTitle.length()>0){
                  titleIndex=++titleIndex%letterKeys[pos].length;
                  pendingTitle=str.substring(0,str.length()-1);
                  pendingTitle=pendingTitle+(GameState.showIntro?letterKeys[pos][titleIndex]:letterKeys[pos][titleIndex].toLowerCase());
                  init=true;}
              else if(pendingTitle.length()<9){
                  titleIndex=0;
                  pendingTitle=pendingTitle+(GameState.showIntro?letterKeys[pos][titleIndex]:letterKeys[pos][titleIndex].toLowerCase());
                  init=true;}
             }
          if(init) notifyEvent(0x53);
          else notifyEvent(0x4a);
         }
       if(len>=9&&!(time<1000&&len==9&&(i)==titleCount)) return;
       lastKeyTime=System.currentTimeMillis();
       titleCount=(i);
      }

    public static void onLoginStatus(int code,String id){}
    public static void onPostedStatus(int code,String id){}
    public static void onInvitedStatus(int code,String id){}
    public static void setReadyFlags(){hintsOn=tutorialOn=true;}
    public static void enterScreenState(int mask){bestRound=mask;selectedOption=-1;
        switch(bestRound){
         case 0x0006:applyBonuses();return;
         case 0x0002:applyBonuses();return;
         case 0x0008:
         case 0x0009:
         case 0x000a:
          listHeightA=tileMaps[55][38][3]+tileMaps[55][38][6];
          listHeightB=tileMaps[56][20][3]+tileMaps[56][20][6];
          listHeightC=tileMaps[57][14][3]+tileMaps[57][14][6];
          scrollLimitA=listArea[0]+listArea[3]-10-listHeightA;
          scrollLimitB=listArea[0]+listArea[3]-10-listHeightB;
          scrollLimitC=listArea[0]+listArea[3]-10-listHeightC;
          scrollOffsetA=scrollSpeedA=scrollOffsetB=scrollSpeedB=scrollOffsetC=scrollSpeedC=0;
          scrollingA=scrollingB=scrollingC=false;
          if(bestRound==0x0008 ) screenParam=0x000b;
          else if(bestRound==0x000a) screenParam=0x0003;
          return;
         case 0x0004:
          helpHeight=tileMaps[59][1][3]+tileMaps[59][1][6];
          helpScroll=0;statusText=replaceToken(getText(165),"{%0}",appVersion);
          tileMaps[59][1][16]=0x0000;return;
         case 0x0003:loadGroups(new int[]{1, 5},2,0);
          actionIndex=0x0000;break;
         default:break;
      }
     }
    public static void ensureInitialized(){
       if(!hintShown) renderWorld();
      }
    public static void resetGame(){menuClosed=true;
    menuTimer=0;hintShown=false;MenuScreens.resetMenus();
    Hud.reset();
    bestRound=-1;
     }
    public static String getLabelSuffix(int state){
       String str="/9";
       switch(state){
          case 0:str="/9";break;
          default:break;
         }
       return str;}
 
    private static void applyBonuses(){
        if(actionTable[0]!=1 || actorCount!=2) {loadGroups(new int[]{0x01, 0x09}, 2, 0);currentAction=actionTable[actionIndex];}
        if(queueEnabled) visibleHeight=maxHeight;else visibleHeight=0;
        if(widthEnabled) visibleWidth=maxWidth;else visibleWidth=0;
       }
    
    /***
     * Initializes the screen layout data from the tile maps and hides the
     * menu items that the platform does not support.
     */
    public static void initLevelData(){
        Hud.init();
        hintShown=true;bestRound=0x00;selectedOption=-1;visibleWidth=0;visibleHeight=0;
        touchStart=new int[2];touchEnd=new int[2];
        scrollOffsetA=scrollOffsetB=scrollOffsetC=helpScroll=0;
        networkReady=false;
            if(buttonAreaA==null)buttonAreaA=new int[4];buttonAreaA[0]=tileMaps[53][8][2];buttonAreaA[1]=tileMaps[53][8][3];
        buttonAreaA[2]=tileMaps[53][8][5];buttonAreaA[3]=tileMaps[53][8][6];
            if(buttonAreaB==null)buttonAreaB=new int[4];buttonAreaB[0]=tileMaps[53][16][2];buttonAreaB[1]=tileMaps[53][16][3];
        buttonAreaB[2]=tileMaps[53][16][5];buttonAreaB[3]=tileMaps[53][16][6];
        if(titleArea==null)titleArea=new int[4];titleArea[0]=tileMaps[46][2][2];titleArea[1]=tileMaps[46][2][3];
        titleArea[2]=tileMaps[46][2][5];titleArea[3]=tileMaps[46][2][6];
        if(listArea==null)listArea=new int[4];listArea[0]=tileMaps[54][9][2];listArea[1]=tileMaps[54][9][3];
        listArea[2]=tileMaps[54][9][5];listArea[3]=tileMaps[54][9][6];
        listHeightA=tileMaps[55][38][3]+tileMaps[55][38][6];
        listHeightB=tileMaps[56][32][3]+tileMaps[56][32][6];
        listHeightC=tileMaps[57][14][3]+tileMaps[57][14][6];
        helpHeight=tileMaps[59][1][3]+tileMaps[59][1][6];
        if(helpArea==null) helpArea=new int[4];
        helpArea[0]=tileMaps[54][12][2];helpArea[1]=tileMaps[54][12][3];
        helpArea[2]=tileMaps[54][12][5];helpArea[3]=tileMaps[54][12][6];
        helpAreaHeight=helpArea[3];
        clearPendingQueue();
        clearPendingFor(0x2d/*45*/);
        tryDispatchEvent(6+73,1);
        loadGroups(new int[]{0x05, 0x08, 0x0b, 0x0e, 0x16, 0x14},6,0);
        if(GameCanvas.midlet.getAppProperty("URL-SUPPORT")==null||GameCanvas.midlet.getAppProperty("URL-SUPPORT").equals("0")||GameCanvas.midlet.getAppProperty("URL-SUPPORT").equals("")) markQueue(5);
        if(!Capabilities.isAvailable())markQueue(22);
        if(GameCanvas.midlet.getAppProperty("URL-SUPPORT")==null||GameCanvas.midlet.getAppProperty("URL-SUPPORT").equals("0")||GameCanvas.midlet.getAppProperty("URL-SUPPORT").equals("")){setField(0x2b,5,0x02,GameCanvas.screenWidth()<<1);setField(0x2b,6,0x02,GameCanvas.screenWidth()<<1);setField(0x2b,7,0x02,GameCanvas.screenWidth()<<1);}
        setField(0x2d,7,0x02,GameCanvas.screenWidth()<<1);
        setField(0x2d,8,0x02,GameCanvas.screenWidth()<<1);
        setField(0x2b,24,0x02,GameCanvas.screenWidth()<<1);
        if(!Capabilities.isExtendedAvailable()){setField(0x2b,24,0x02,GameCanvas.screenWidth()<<1);setField(0x2b,25,0x02,GameCanvas.screenWidth()<<1);}
        int air=spriteSheets[0x12/*18*/].getFrameWidth(0x14/*20*/)>>1;
        if(!Capabilities.isAvailable()){setField(0x2b,22,0x02,GameCanvas.screenWidth()<<1);setField(0x2b,23,0x02,GameCanvas.screenWidth()<<1);setField(0x2b,24,0x02,GameCanvas.screenWidth()<<1);
            for(int pos=0x05;pos<=0x10;pos++){tileMaps[0x002b][pos][0x03]+=air;}
         }
     }

    /***
     * Closes the data store, clears all menu flags, releases the world when
     * not in demo mode and resets the canvas state.
     */
    public static void cleanup() {
        try {
            DataStore.close();
        } catch (Exception e) {
        }        
        MenuScreens.clearFlags(0x00FF);
        if(!demoMode) releaseWorld();
        GameCanvas.currentState=-1;
       }
}
