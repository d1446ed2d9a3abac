public final class GameLoader extends GameState {

    /**
     * Returns the text for one element of a menu screen. Any screen or element not handled here
     * yields the empty string.
     */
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
                    // A negative index is shifted up by 5, so -1 shows as 5 and -5 shows as 1.
                    if (index < 0) {
                        ++index;
                        index += 4;
                        text = GameState.lookupText(1042) + " " + (index + 1);
                    } else if (GameState.rank % 5 == 0 && GameState.isMultiPlayer) {
                        text = GameState.lookupText(1042) + " " + ((GameState.rank / 5 * 5) + (index + 1));
                    } else {
                        text = GameState.lookupText(1042) + " " + (((GameState.rank - 1) / 5 * 5) + (index + 1));
                    }
                    // The phase set by updatePageState picks field 8 of this element: 2 for phase
                    // 0, 0 for phase 1 and 1 for phase 2. Any other phase leaves it unchanged.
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
                    // Slot 17 puts the "x" after the number instead of before it.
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
                    // Only these odd elements carry a text id in column 11 of their tile map
                    // entry. showIntro picks upper case; otherwise the text is lower case.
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
                // The "current/limit" text sits in element 3 when it fits on one line. If
                // countLines reports a wrap, the two numbers split across elements 5 and 6 and
                // element 3 is blanked. Otherwise 5 and 6 are blanked, so each pair never shows
                // twice.
                if (element == 3 || element == 6 || element == 5) {
                    text = MenuScreens
                            .concat3(MenuScreens.paintStaticUnits(computeLimit(index, -1)),
                                    "/", MenuScreens.paintStaticUnits(limit));
                    if (countLines(screen, 3, text) > 1) {
                        if (element == 5) {
                            text = MenuScreens
                                    .paintStaticUnits(computeLimit(index, -1));
                            // Slot 17 swaps which number goes in each half, so the split text
                            // keeps the same order as the joined text in that mode.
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
                    // index is reused here to hold the remaining amount; the original index is not
                    // needed after this point.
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
                        // Elements 11, 14 and 17 reuse screen 23's elements 5, 8 and 11 for the
                        // selected level, so both screens show the same amounts.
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
                        // Wide mode reads from levelTable columns 9 and 10; otherwise it reads
                        // from mapLayerN columns 1 and 4. Elements 2 and 3 are blanked in wide
                        // mode.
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
        // scrollMin must be known before updateScroll clamps against it. updateScroll recomputes
        // it as well.
        computeScrollLimit();
        updateScroll();
    }

    public static void drawUnitsOfLayer(int itemId) {
        if (itemId < 0) {
            return;
        }
        int lastChecked = -1;
        int slot;
        // The chest is created lazily with 10 empty slots; a null or zero-length chest never
        // reaches the search below.
        if (GameState.chestItems == null || GameState.chestItems.length <= 0) {
            GameState.chestItems = new int[10][2];
        }

        // The snapshot is taken before any reallocation, because a growing list replaces
        // chestItems and would otherwise lose the old entries.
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

            // The list counts as full only when its last slot holds a live entry. In that case it
            // grows by 10; for example, 10 slots become 20 so the new item and all ten old ones
            // fit.
            boolean full = GameState.chestItems[GameState.chestItems.length - 1][0] >= 0
                    && GameState.chestItems[GameState.chestItems.length - 1][1] > 0;
            if (full) {
                GameState.chestItems = new int[copy.length + 10][2];
            }

            // New items always go to slot 0, so the list keeps the newest item first.
            setSlot(GameState.chestItems, 0, itemId, 1);

            // When not full, the last copied entry is dropped. It is an empty slot, so the array
            // keeps its length while every live entry moves down by one.
            for (int i = 0; i < copy.length && (full || i != copy.length - 1); ++i) {
                setSlot(GameState.chestItems, i + 1, copy[i][0], copy[i][1]);
            }
        }

        MenuScreens.markRowSeen(4);
    }

    /**
     * Lowers the count of the first matching entry by one. When the count would reach 0, the entry
     * is removed and the entries after it move up, leaving a zeroed last slot. Returns false when
     * nothing matched.
     */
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

    /**
     * Returns the count of the first matching entry. A missing entry, a negative count or a
     * missing chest gives 0.
     */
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

    /**
     * True only for an entry with a positive count; an entry whose count is zero does not count as
     * held.
     */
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
            // The cursor is drawn only when the open list is the active tab and the active entry's
            // group starts at firstVisible. x steps by column from bounds[2], and y starts at the
            // bounds' vertical midpoint and follows the scroll.
            if (GameState.actionType == GameState.activeTab && GameState.activeTabIndex - GameState.activeTabIndex % 4 == GameState.firstVisible) {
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
                    // Counts only the unbroken run of live entries from the front. Setting slot to
                    // the length ends the loop at the first empty slot.
                    for (int slot = 0; slot < GameState.chestItems.length; ++slot) {
                        if (GameState.chestItems[slot][0] >= 0 && GameState.chestItems[slot][1] > 0) {
                            ++count;
                        } else {
                            slot = GameState.chestItems.length;
                        }
                    }
                }

                GameState.defaultMenu = count;
                // Items sit three to a row, so a partial row still takes a full row height. For
                // example, 7 items take 3 rows; with cellPixelW 40 the content height is 3 * 50 =
                // 150.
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

        // scrollMin is the most negative scroll allowed, and it is never above 0. With barHeight
        // 200 and content height 150 the result is 50, which clamps to 0, so no scrolling is
        // possible.
        if (GameState.scrollMin > 0) {
            GameState.scrollMin = 0;
        }
    }

    private static void updateScroll() {
        computeScrollLimit();
        switch (GameState.actionType) {
            case 0:
                GameState.visibleRows = 2;
                // This converts the scroll distance into the index of the first visible item. For
                // example, actionTimer -120 with cellPixelW 40 gives 120 / 50 = 2 rows, which is
                // item 6.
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
            // A tapped cell selects its row and column directly: the column is hoverTabIndex % 3
            // and firstVisible is the start of that row.
            if (GameState.hoverTabIndex != -1) {
                GameState.isClosing = false;
                GameState.setGrid(GameState.defaultMenu, 3);
                GameState.actionStage = 1;
                GameState.cursorOffset = GameState.hoverTabIndex % 3;
                GameState.firstVisible = GameState.hoverTabIndex - GameState.cursorOffset;
            }

            GameState.hoverTabIndex = -1;
        }

        // Pending touch data is cleared every frame, so a touch is handled at most once.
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
                    // In game state 12 the phase is left unchanged, but the item step still runs.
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
            // A drag only starts when the press lands inside area 22. A release with no momentum
            // left ends it at once.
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
                // actionTimer is the vertical scroll position and stays between scrollMin and 0.
                GameState.actionTimer += GameState.dragDelta;
                if (GameState.actionTimer > 0) {
                    GameState.actionTimer = 0;
                } else if (GameState.actionTimer < GameState.scrollMin) {
                    GameState.actionTimer = GameState.scrollMin;
                }
            }

            // Slow the drag momentum down
            if (GameState.dragDelta != 0) {
                // Each frame keeps four fifths of the momentum, truncated toward zero. For
                // example, 10 goes 8, 6, 4, 3, 2, 1, 0, and negative values also stop at 0.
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
                    // Back keys only leave stage 2 while the cursor is in the first row, where
                    // cursorOffset is below gridWidth.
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

            // Key 6 sets the busy flag only from stage 1 of the type 1 list. While busy, all list
            // input above is skipped, and only keys 11 or 5 clear the flag.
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
                // An empty item list cannot be entered. The keys are still cleared so that the
                // same press is not read again this frame.
                if (GameState.actionType != 0
                        || GameState.gridTotal != 0) {
                    GameState.actionStage = 1;
                    GameState.tryDispatchEvent(90, 1);
                }

                GameCanvas.clearKeys();
            }

            if (key == 12 || key == 10 || key == 3 || key == 4) {
                // This is an assignment: it flips isClosing and then branches on the new value.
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
        // For example, rank 0 gives 2 pages and rank 25 gives 4.
        return GameState.rank / 10 + 2;
    }

    public static int fetchStoredValue() {
        if (GameState.mapLayerE == null) {
            GameState.loadArray(4, 2);
        }

        int level = Hud.getHudValue(0);
        int result = 0;
        // Level is capped at 50 and rank at 60, which index row level - 1 and column rank. A level
        // or rank of 0 or less, or a table that failed to load, gives 0.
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
        // The offset is in milliseconds and the result is whole seconds since the epoch, narrowed
        // to int.
        return (int) ((System.currentTimeMillis() + GameState.timeOffset) / 1000L);
    }

    /**
     * Days are whole periods of 86400 seconds of server time. Setting rank back to prevRank first
     * keeps repeated calls within the same day from stacking increments.
     */
    public static void updateDay() {
        if (GameState.dayNumber < getServerTime() / 86400) {
            GameState.nextRank = getServerTime() / 86400;
            GameState.rank = GameState.prevRank;
            if (GameState.nextRank > GameState.prevRankMode) {
                // A gap of more than one day resets rank to 1 only when prevRankMode is 0;
                // otherwise it sets isMultiPlayer and leaves rank at prevRank. A gap of exactly
                // one day adds one.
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
        // The world is redrawn only when the tutorial was actually showing.
        if (GameState.isTutorialShown) {
            GameState.isTutorialShown = false;
            GameState.renderWorld();
        }

        GameState.bgmPlaying = false;
    }

    /**
     * Maps a page to a phase for getMenuText screen 35: 0 gives field value 2, 1 gives 0 and 2
     * gives 1. For example, at rank 7 (7 % 5 = 2), page 0 gives phase 0, page 1 gives phase 1 and
     * page 2 gives phase 2.
     */
    public static void updatePageState(int page) {
        // This is the same screen offset that loadPhaseAction passes for that page, so both draw
        // at the same place.
        int offset = (GameState.coinsPerStep - 2) * page - GameState.rankTimer;
        GameState.menuPhase = -1;
        int day = page + 1;
        // Negative pages wrap by 5, so page -1 becomes day 5 and page -3 becomes day 3.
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
            // When rank is a multiple of 5, every day from 1 to 4 gets phase 0.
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

            // In multiplayer, a rank on a multiple of 5 forces phase 2 for days below 5. This
            // matches getMenuText, which numbers those pages from the next block of five.
            if (GameState.rank % 5 == 0 && GameState.isMultiPlayer) {
                GameState.menuPhase = 2;
            }
        }

        int phase = GameState.menuPhase;
        drawMenuElement(35, 0, 2, offset, 0, page, -1);
    }
}
