/**
 * Runs the item list screen and part of the map screen. It builds and draws a three-column item
 * list with a tab strip and side panels, turns pointer and back-key input into panel/button
 * actions, and keeps a grid of map nodes that are opened one at a time to retile the ground. All
 * state sits in static GameState fields, so methods pass results through fields that later calls
 * read: lookupCost leaves cellKind, handleButtons leaves the pressed panel/button/index triple,
 * and the visible-range methods leave firstIndex and lastIndex. rebuildLayout fills the lists and
 * geometry first, enterPlayState then handles input and drawShopScreen paints. performAction is
 * the single dispatch point for a button and clears the pressed triple when it finishes normally.
 */
public final class GameScreenController {

    /**
     * Paints one upgrade-list unit. The body drawable is column 1 of the levelTable row that
     * slotIndexMap gives for this list slot. Four accessory parts from the player's accessory
     * drawable are laid over it, tinted with the player's tint. Nothing is drawn when that
     * drawable index is zero or not below the drawables array length.
     */
    private static void drawUnitSprite(int unitIndex, int baseX, int baseY) {
        int levelRow = GameState.slotIndexMap[unitIndex];
        int drawIdx;
        if ((drawIdx = GameState.levelTable[levelRow][1]) > 0 && drawIdx < GameState.drawables.length) {
            boolean flipped = false;
            int frameSet = 0;
            // A flipped player selects frame set 1 instead of 0 and also inverts every part's
            // mirror flag below.
            if (GameState.player.isFlipped()) {
                flipped = true;
                frameSet = 1;
            }
            int frame = GameState.drawables[drawIdx].frameOf(frameSet, 0);
            int spriteFlags = GameState.drawables[drawIdx].flagsOf(frameSet, 0);
            int offX = GameState.drawables[drawIdx].offsetXOf(frameSet, 0);
            int offY = GameState.drawables[drawIdx].offsetYOf(frameSet, 0);
            int tint = GameState.player.tint;
            int accessoryIdx = GameState.player.accessoryId();
            // The accessory palette is saved because each part is painted with the tint and the
            // saved palette is put back right after, so the shared drawable ends with its old
            // palette.
            int oldPalette = GameState.drawables[accessoryIdx].palette;
            boolean mirrored = GameState.drawables[drawIdx].partFlip(frame, 0) != 0;
            if (flipped) {
                mirrored = !mirrored;
            }
            // The bounds of part slot 0 size the whole figure: getBounds writes them into
            // GameState.rect, which feeds the scale below.
            int partSlot = VillageObject.partSlot(0);
            GameState.drawables[accessoryIdx].getBounds(GameState.rect, partSlot, 0, 0, 0, mirrored ? 1 : 0);
            int scale;
            // scaleToFit turns those bounds into a percentage that fits a 90 by 95 box, and the
            // result is held to 32..65. A fit of 80 becomes 65 and a fit of 20 becomes 32.
            if ((scale = GameUi.scaleToFit(90, 95, GameState.rect[2] - GameState.rect[0],
                    GameState.rect[3] - GameState.rect[1])) > 65) {
                scale = 65;
            } else if (scale < 32) {
                scale = 32;
            }
            GameUi.setPaintColor(scale);
            // Shifts a unit left by half its width in tiles, scaled. With scale 50, a tile span of
            // 32 and a width of 3 tiles, 3 >> 1 is 1 and the shift is -50 * 32 * 1 / 100 = -16.
            int shift = -scale * GameLoop.getTileSpanX() * (GameState.player.getWidthTiles() >> 1) / 100;
            // Row 12 of the level table is placed 25 down instead of 15.
            int offY2 = 15;
            if (levelRow == 12) {
                offY2 = 25;
            }
            GameState.drawables[drawIdx].paint(GameCanvas.graphics, frameSet, 0, baseX + shift, baseY + offY2,
                    GameState.drawables[drawIdx].flagsOf(0, 0));
            // Each of the four part positions comes from the body frame. Sprite flag bits 0 and 1
            // mirror them horizontally and vertically before they are scaled.
            for (int partIdx = 0; partIdx < 4; partIdx++) {
                int partX = GameState.drawables[drawIdx].partXOf(frame, partIdx);
                int partY = GameState.drawables[drawIdx].partYOf(frame, partIdx);
                boolean partMirrored = GameState.drawables[drawIdx].partFlip(frame, partIdx) != 0;
                if (flipped) {
                    partMirrored = !partMirrored;
                }
                if ((spriteFlags & 1) != 0) {
                    partX = 0 - partX;
                }
                if ((spriteFlags & 2) != 0) {
                    partY = 0 - partY;
                }
                // Part offsets scale by the same percentage as the figure, so partX 40 at scale 50
                // gives 20.
                int scaledX = partX * scale / 100;
                int scaledY = partY * scale / 100;
                int slotFrame = VillageObject.partSlot(partIdx);
                int sprX = scaledX + (baseX + shift + offX * scale / 100);
                int sprY = scaledY + (baseY + offY2 + offY * scale / 100);
                // The tint applies only while this one part is painted. Restoring the saved
                // palette right after leaves the accessory drawable unchanged once the loop ends.
                GameState.drawables[accessoryIdx].setPalette(tint);
                GameState.drawables[accessoryIdx].paint(GameCanvas.graphics, slotFrame, 0, sprX, sprY,
                        partMirrored ? 1 : 0);
                GameState.drawables[accessoryIdx].setPalette(oldPalette);
            }
            // Pairs with setPaintColor. Both run only on the drawing path inside the drawIdx
            // check.
            GameUi.endPaint();
        }
    }

    /**
     * Draws buttons 0 to 2 of panel 9 with no offset and no list index.
     */
    private static void initTurnPanel() {
        drawPanelRange(9, 0, 2, 0, 0, -1, -1);
    }

    /**
     * Opens one map node. Out-of-range indexes and nodes whose entry is already false are ignored,
     * so each node is retiled at most once. The entry is cleared before retiling, and
     * isNodeExpanded, countCollapsedNodes and canPlace read it afterwards.
     */
    public static void expandNode(int nodeIdx) {
        if (nodeIdx < 0 || nodeIdx >= GameState.nodeExpanded.length) {
            return;
        }
        if (!GameState.nodeExpanded[nodeIdx]) {
            return;
        }
        GameState.log(new StringBuffer().append("expand : ").append(nodeIdx).toString());
        GameState.nodeExpanded[nodeIdx] = false;
        expandNodeRange(nodeIdx);
    }

    /**
     * Out-of-range indexes report true, the same as an unopened node, so canPlaceAt refuses any
     * corner that falls off the node grid.
     */
    public static boolean isNodeExpanded(int nodeIdx) {
        if (nodeIdx < 0 || nodeIdx >= GameState.nodeExpanded.length) {
            return true;
        }
        return GameState.nodeExpanded[nodeIdx];
    }

    /**
     * Opens every node that a stored path point falls in. Each point is moved right by half a tile
     * span before being turned into tile coordinates. Points outside the grid give -1, which
     * expandNode ignores.
     */
    static void refreshVisibleNodes() {
        int halfTileX = GameLoop.getTileSpanX() >> 1;
        for (int pathIdx = 0; pathIdx < GameState.pathCount; pathIdx++) {
            int nodeIdx = tileIndexAt(
                    GameLoop.screenToTileX(GameState.pathX[pathIdx] + halfTileX, GameState.pathY[pathIdx]),
                    GameLoop.worldToTileY(GameState.pathX[pathIdx] + halfTileX, GameState.pathY[pathIdx]));
            expandNode(nodeIdx);
        }
    }

    /**
     * -1 means no node cell is pending; on release, handlePointerInput opens screen 1 only for a
     * non-negative hoverIndex.
     */
    public static void clearSelectedIndex() {
        GameState.hoverIndex = -1;
    }

    /**
     * Starts a fresh path with room for 10 points; appendPoint grows both arrays by 10 whenever
     * they fill.
     */
    static void resetNodeBuffers() {
        GameState.pathCount = 0;
        GameState.pathX = new int[10];
        GameState.pathY = new int[10];
    }

    /**
     * Refreshes the actors of every layer 0..4 first and only then collects layer by layer, so all
     * refreshes finish before any collect runs.
     */
    public static void expandAllLevels() {
        for (int bucket = 0; bucket <= 4; bucket++) {
            expandBucket(bucket);
        }
        for (int layer = 0; layer <= 4; layer++) {
            collectReady(layer);
        }
    }

    /**
     * Resets the list to its first page. Two rows of three give indexes 0..5, cut down to the
     * tab's item count, and for tab 1 also to listSize. For example, 4 items give lastIndex 3, and
     * an empty tab gives -1, so no cell is drawn.
     */
    private static void computeVisibleRange() {
        GameState.visibleRows = 2;
        GameState.firstIndex = 0;
        GameState.lastIndex = GameState.firstIndex + ((GameState.visibleRows * 3) - 1);
        if (GameState.lastIndex >= GameState.categoryCounts[currentTab()]) {
            GameState.lastIndex = GameState.categoryCounts[currentTab()] - 1;
        }
        if (currentTab() == 1 && GameState.lastIndex >= GameState.listSize) {
            GameState.lastIndex = GameState.listSize - 1;
        }
        // When the pointer is released on the first page with no header rows, the scroll position
        // snaps back to the top.
        if (GameCanvas.isReleased() && GameState.firstIndex == 0 && GameState.pageCounts[currentTab()] <= 0) {
            GameState.scrollOffset = 0;
        }
    }

    /**
     * Runs button input for panel 9, buttons 0..2, with no list index; nothing is drawn here.
     */
    private static void renderFirstPage() {
        handleButtons(9, 0, 2, 0, 0, -1);
    }

    /**
     * Decides which of the 19 cell elements drawCell paints for list slot listIdx by filling a
     * fresh flagSlots array; element 0 is never set, and drawCell starts at 1. The item id comes
     * from the same per-tab source that drawCell and performAction use: dataIds for tab 0, listIds
     * for tab 1, the itemTable range for the rest.
     */
    private static void buildFlagsForUnit(int listIdx) {
        int itemId;
        if (currentTab() == 0) {
            if (GameState.dataCount <= 0) {
                return;
            }
            itemId = GameState.dataIds[listIdx];
        } else if (currentTab() == 1) {
            itemId = GameState.listIds[listIdx];
        } else {
            itemId = GameState.itemTable[ScreenController.tabFirst[currentTab()] + listIdx][0];
        }
        int category = idToCategory(itemId);
        // Called for its side effect: lookupCost leaves the item's currency kind in cellKind,
        // which picks element 11, 12 or 13 below.
        lookupCost(itemId);
        GameState.flagSlots = new boolean[19];
        GameState.flagSlots[5] = true;
        GameState.flagSlots[6] = true;
        // Category 9 gets elements 16 and 17 even for disabled slots, because this runs before the
        // disabled check.
        if (category == 9) {
            GameState.flagSlots[16] = true;
            GameState.flagSlots[17] = true;
        }
        // A disabled slot shows only elements 1..3 besides 5 and 6 (and 16, 17 for category 9). It
        // returns before any price or buy element is set.
        if (GameState.slotDisabled[listIdx]) {
            GameState.flagSlots[1] = true;
            GameState.flagSlots[2] = true;
            GameState.flagSlots[3] = true;
            return;
        }
        GameState.flagSlots[4] = true;
        GameState.flagSlots[10] = true;
        GameState.flagSlots[14] = true;
        switch (category) {
            case 2:
                GameState.flagSlots[7] = true;
                GameState.flagSlots[8] = true;
                // cellKind 5 shows element 13, kind 2 shows 12, and any other kind shows 11; the
                // category 4 and 5 cases repeat this choice.
                if (GameState.cellKind == 5) {
                    GameState.flagSlots[13] = true;
                } else if (GameState.cellKind == 2) {
                    GameState.flagSlots[12] = true;
                } else {
                    GameState.flagSlots[11] = true;
                }
                break;
            case 3:
                if (GameState.getItemType(itemId) == 2) {
                    GameState.flagSlots[7] = true;
                    GameState.flagSlots[8] = true;
                }
                if (GameState.cellKind == 2) {
                    GameState.flagSlots[12] = true;
                } else {
                    GameState.flagSlots[11] = true;
                }
                // When the item in itemTable row 141 already has an actor on the map, its price
                // element 11 and element 14 are swapped for element 15.
                if (itemId == GameState.itemTable[141][0] && CounterTable.countActorsOfId(itemId) > 0) {
                    GameState.flagSlots[11] = false;
                    GameState.flagSlots[14] = false;
                    GameState.flagSlots[15] = true;
                }
                break;
            case 4:
                GameState.flagSlots[9] = true;
                if (GameState.cellKind == 5) {
                    GameState.flagSlots[13] = true;
                } else if (GameState.cellKind == 2) {
                    GameState.flagSlots[12] = true;
                } else {
                    GameState.flagSlots[11] = true;
                }
                break;
            case 5:
                GameState.flagSlots[7] = false;
                GameState.flagSlots[8] = false;
                if (GameState.cellKind == 5) {
                    GameState.flagSlots[13] = true;
                } else if (GameState.cellKind == 2) {
                    GameState.flagSlots[12] = true;
                } else {
                    GameState.flagSlots[11] = true;
                }
                // The slot holding the player's current level (selectedSlot, set by
                // rebuildVisibleList) drops elements 8 and 10..13 and shows element 18 instead.
                if (GameState.selectedSlot == listIdx) {
                    GameState.flagSlots[8] = false;
                    GameState.flagSlots[13] = false;
                    GameState.flagSlots[12] = false;
                    GameState.flagSlots[11] = false;
                    GameState.flagSlots[10] = false;
                    GameState.flagSlots[18] = true;
                }
                break;
            case 9:
                if (GameState.cellKind == 2) {
                    GameState.flagSlots[12] = true;
                } else {
                    GameState.flagSlots[11] = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Computes scrollMin, the most negative scrollOffset allowed; 0 means the list cannot scroll.
     * Tab 1 counts listSize instead of categoryCounts. Header rows from pageCounts lower how many
     * items fit without scrolling: with no header, up to 3 items fit.
     */
    public static void updateScrollLimit(int tab) {
        int count = GameState.categoryCounts[tab];
        if (currentTab() == 1) {
            count = GameState.listSize;
        }
        boolean fullRows = count % 3 == 0;
        if (count <= 3 * (1 - GameState.pageCounts[currentTab()])) {
            GameState.scrollMin = 0;
        } else {
            if (fullRows) {
                GameState.visibleRows = count / 3;
            } else {
                GameState.visibleRows = (count / 3) + 1;
            }
            // Otherwise the list is ceil(count / 3) rows of cellHeight + 5 plus the header. Count
            // 7, cellHeight 60, scrollMax 150 and no header give 3 rows and 150 - 195 = -45.
            GameState.scrollMin = GameState.scrollMax - GameState.visibleRows * (5 + GameState.cellHeight)
                    - GameState.pageCounts[currentTab()] * GameState.cellStep;
        }
        // A list shorter than the viewport would give a positive limit. It is held at 0, so
        // scrolling never moves content below the top.
        if (GameState.scrollMin > 0) {
            GameState.scrollMin = 0;
        }
    }

    /**
     * Turns a terrain tile kind into a 4-bit mask, ORs in the edge bits that drawTileRows passes
     * for a tile's position, and maps the combined mask back to a tile kind. Kinds missing from
     * the first table are returned unchanged. Kind 4 (mask 0) with edge 6 gives mask 6 and kind 2.
     * Kind 0 (mask 5) with edge 6 gives 7, which the second table lacks, so the default 9 is
     * returned.
     */
    private static int mapTileVariant(int terrainType, int edgeMask) {
        int value;
        switch (terrainType) {
            case 0: value = 5; break;
            case 1: value = 9; break;
            case 2: value = 6; break;
            case 3: value = 10; break;
            case 4: value = 0; break;
            case 9: value = 15; break;
            default: return terrainType;
        }
        value |= edgeMask;
        int replacement = 9;
        switch (value) {
            case 0: replacement = 4; break;
            case 5: replacement = 0; break;
            case 6: replacement = 2; break;
            case 9: replacement = 1; break;
            case 10: replacement = 3; break;
            case 15: replacement = 9; break;
            default: break;
        }
        return replacement;
    }

    /**
     * Clips drawing to one layout cell, using its properties 2 and 3 as the clip origin and 5 and
     * 6 as the width and height; resetViewport undoes it.
     */
    public static void drawRectFromCell(int graphicsId, int cellIndex) {
        GameCanvas.setClip(Gfx.getProp(graphicsId, cellIndex, 2),
                Gfx.getProp(graphicsId, cellIndex, 3),
                Gfx.getProp(graphicsId, cellIndex, 5),
                Gfx.getProp(graphicsId, cellIndex, 6));
    }

    /**
     * Records one path point from elements 2 and 3 of the short array. A null or full buffer is
     * grown by 10 slots first, so the null arrays left by clearNodeBuffers are valid input.
     */
    static void appendPoint(short[] point) {
        if (GameState.pathX == null || GameState.pathCount >= GameState.pathX.length) {
            GameState.pathX = GameUi.growArray(GameState.pathX, 10);
            GameState.pathY = GameUi.growArray(GameState.pathY, 10);
        }
        GameState.pathX[GameState.pathCount] = point[2];
        GameState.pathY[GameState.pathCount] = point[3];
        GameState.pathCount++;
    }

    /**
     * Retiling is the only work done when a node opens.
     */
    public static void expandNodeRange(int nodeIdx) {
        drawTileRows(nodeIdx);
    }

    /**
     * Formats a millisecond span as at most two units out of days, hours, minutes and seconds.
     * Each unit is the number, a space and a localised unit word, with one text used for a count
     * of exactly 1 and another otherwise. Negative input counts as zero.
     */
    public static String formatDuration(long millis) {
        if (millis < 0L) {
            millis = 0L;
        }
        String formatted = "";
        // 86400000 ms is a day, and each smaller unit comes from the remainder of the next larger
        // one. For example, 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second, and prints
        // only the day and the hour.
        int days = (int) (millis / 86400000L);
        int hours = (int) (millis % 86400000L / 3600000L);
        int minutes = (int) (millis % 3600000L / 60000L);
        int seconds = (int) (millis % 60000L / 1000L);
        int parts = 0;
        if (days > 0) {
            String unit;
            if (days == 1) {
                unit = GameState.getText(1027);
            } else {
                unit = GameState.getText(1026);
            }
            formatted = new StringBuffer().append(formatted).append(concat3(new StringBuffer().append(days).append("").toString(), " ", unit)).toString();
            parts++;
        }
        // Once a larger unit is written, a zero hour still counts as a part. So a span of 1 day
        // and 5 minutes prints only the day.
        if (hours > 0) {
            if (parts > 0) {
                formatted = new StringBuffer().append(formatted).append(" ").toString();
            }
            if (parts > 0 && GameState.language == 17) {
                String unit;
                if (hours == 1) {
                    unit = GameState.getText(1025);
                } else {
                    unit = GameState.getText(1024);
                }
                formatted = new StringBuffer().append(formatted).append(concat3(new StringBuffer().append(hours).append("").toString(), " ", unit)).toString();
            } else {
                String unit;
                if (hours == 1) {
                    unit = GameState.getText(1025);
                } else {
                    unit = GameState.getText(1024);
                }
                formatted = new StringBuffer().append(formatted).append(concat3(new StringBuffer().append(hours).append("").toString(), " ", unit)).toString();
            }
            parts++;
        } else if (parts > 0) {
            parts++;
        }
        // Minutes are written only while fewer than two parts have been used.
        if (parts < 2 && minutes > 0) {
            if (parts > 0) {
                formatted = new StringBuffer().append(formatted).append(" ").toString();
            }
            if (parts > 0 && GameState.language == 17) {
                String unit;
                if (minutes == 1) {
                    unit = GameState.getText(1029);
                } else {
                    unit = GameState.getText(1028);
                }
                formatted = new StringBuffer().append(formatted).append(concat3(new StringBuffer().append(minutes).append("").toString(), " ", unit)).toString();
            } else {
                String unit;
                if (minutes == 1) {
                    unit = GameState.getText(1029);
                } else {
                    unit = GameState.getText(1028);
                }
                formatted = new StringBuffer().append(formatted).append(concat3(new StringBuffer().append(minutes).append("").toString(), " ", unit)).toString();
            }
            parts++;
        } else if (parts > 0) {
            parts++;
        }
        // With two parts already used, or no seconds, seconds are skipped. An all-zero span still
        // prints 0 with the seconds word for counts other than 1, so the result is never empty.
        if (parts >= 2 || seconds <= 0) {
            if (parts == 0) {
                if (seconds == 1) {
                    formatted = new StringBuffer().append(formatted).append(concat3(new StringBuffer().append(seconds).append("").toString(), " ", GameState.getText(1038))).toString();
                } else {
                    formatted = new StringBuffer().append(formatted).append(concat3(new StringBuffer().append(seconds).append("").toString(), " ", GameState.getText(1037))).toString();
                }
            }
        } else {
            if (parts > 0) {
                formatted = new StringBuffer().append(formatted).append(" ").toString();
            }
            if (parts > 0 && GameState.language == 17) {
                String unit;
                if (seconds == 1) {
                    unit = GameState.getText(1038);
                } else {
                    unit = GameState.getText(1037);
                }
                formatted = new StringBuffer().append(formatted).append(concat3(new StringBuffer().append(seconds).append("").toString(), " ", unit)).toString();
            } else {
                String unit;
                if (seconds == 1) {
                    unit = GameState.getText(1038);
                } else {
                    unit = GameState.getText(1037);
                }
                formatted = new StringBuffer().append(formatted).append(concat3(new StringBuffer().append(seconds).append("").toString(), " ", unit)).toString();
            }
        }
        return formatted;
    }

    /**
     * Marks eight panel/element pairs, each of them an icon element whose sprite setCursorTarget
     * picks per item. drawPanelRange and drawCell wrap exactly these icons in canvas transform 18
     * when iconScale is not 100.
     */
    public static boolean hasSpecialPrompt(int graphicsId, int cellIndex) {
        boolean hasPrompt = false;
        switch (graphicsId) {
            case 5:
                if (cellIndex == 10) {
                    hasPrompt = true;
                }
                break;
            case 8:
                if (cellIndex == 36) {
                    hasPrompt = true;
                }
                break;
            case 12:
                if (cellIndex == 6) {
                    hasPrompt = true;
                }
                break;
            case 20:
                if (cellIndex == 3) {
                    hasPrompt = true;
                }
                break;
            case 21:
                if (cellIndex == 7) {
                    hasPrompt = true;
                }
                break;
            case 23:
                if (cellIndex == 3) {
                    hasPrompt = true;
                }
                break;
            case 33:
                if (cellIndex == 2) {
                    hasPrompt = true;
                }
                break;
            case 50:
                if (cellIndex == 1) {
                    hasPrompt = true;
                }
                break;
            default:
                break;
        }
        return hasPrompt;
    }

    /**
     * Derives the vertical tab-strip geometry from the tab button rectangles of panel 11. edges
     * holds each button's vertical centre. columnEdges[col] is the centre of button col + 1, and
     * columnCenters[col] is the midpoint between buttons col and col + 1. tabButtons therefore
     * needs at least one more entry than columnEdges. updateTabScroll and selectTab position tabs
     * by these centres, and handleTabTap compares the pointer's y with the edges.
     */
    private static void computeColumnBounds() {
        int[] edges = new int[ScreenController.tabButtons.length];
        for (int idx = 0; idx < ScreenController.tabButtons.length; idx++) {
            Gfx.getButtonRect(GameState.rectBuf, 11, ScreenController.tabButtons[idx], false);
            edges[idx] = (GameState.rectBuf[1] + GameState.rectBuf[3]) / 2;
        }
        for (int col = 0; col < GameState.columnEdges.length; col++) {
            GameState.columnEdges[col] = edges[col + 1];
            GameState.columnCenters[col] = (edges[col] + edges[col + 1]) / 2;
        }
    }

    /**
     * Returns an item's position within its own tab, the value that highlightItem stores. Type 1
     * items are searched in listIds after rebuilding it, which replaces listIds and listSize as a
     * side effect. Types 2..5 count from the tab's first itemTable row, so row tabFirst + 4 gives
     * 4. Other types and misses give -1.
     */
    public static int findIndexOf(int id) {
        int kind = GameState.getItemType(id);
        if (kind == 1) {
            rebuildVisibleList();
            for (int idx = 0; idx < GameState.listIds.length; idx++) {
                if (GameState.listIds[idx] == id) {
                    return idx;
                }
            }
            return -1;
        }
        if (kind > 1 && kind <= 5) {
            for (int idx = ScreenController.tabFirst[kind]; idx <= ScreenController.tabLast[kind]; idx++) {
                if (GameState.itemTable[idx][0] == id) {
                    return idx - ScreenController.tabFirst[kind];
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Joins two strings in the order and spacing the current language uses. A left part of "%"
     * goes first only for language 11, so "%" and "50" give "%50" there and "50%" elsewhere. For
     * any other left part, language 2 puts a space between, language 17 swaps the order, and all
     * others join directly.
     */
    public static String joinLocalized(String left, String right) {
        String result;
        if (left == "%" || left.equals("%")) {
            if (GameState.language == 11) {
                result = new StringBuffer().append(left).append("").append(right).toString();
            } else {
                result = new StringBuffer().append(right).append("").append(left).toString();
            }
        } else if (GameState.language == 2) {
            result = new StringBuffer().append(left).append(" ").append(right).toString();
        } else if (GameState.language == 17) {
            result = new StringBuffer().append(right).append(left).toString();
        } else {
            result = new StringBuffer().append(left).append("").append(right).toString();
        }
        return result;
    }

    /**
     * Clears the local flag before UiHelper closes the dialog.
     */
    public static void resetDialogState() {
        GameState.dialogOpen = false;
        UiHelper.closeDialog();
    }

    /**
     * Counts entries that are false, that is the nodes already opened by expandNode.
     */
    public static int countCollapsedNodes() {
        int count = 0;
        for (int idx = 0; idx < GameState.nodeExpanded.length; idx++) {
            if (!GameState.nodeExpanded[idx]) {
                count++;
            }
        }
        return count;
    }

    /**
     * First tile column of a node. The grid has screenDims[2] / 14 nodes per row, each 14 tiles
     * wide, so with 56 tiles (4 nodes per row) node 10 starts at column (10 % 4) * 14 = 28.
     */
    public static int columnOffset(int idx) {
        return (idx % (GameState.screenDims[2] / 14)) * 14;
    }

    /**
     * Builds the text for one cell element of list panel 12. Any other panel, element, or item
     * without a record returns the empty string. The record row comes from findRecordField with
     * field 100, and the column read depends on the item's category.
     */
    public static String describeItemEffect(int tabId, int effectIdx, int id) {
        String effect = "";
        int category = idToCategory(id);
        int recordIndex = findRecordField(id, 100);
        if (recordIndex < 0) {
            return effect;
        }
        switch (tabId) {
            case 12:
                switch (effectIdx) {
                    // Element 3 shows the unlock requirement. requiredLevel starts at 0, so a
                    // category without a column here shows the level text with 0. A record value
                    // of -1 lets the unlock kind choose the text instead.
                    case 3: {
                        int requiredLevel = 0;
                        int unlockKind = 0;
                        switch (category) {
                            case 2:
                                requiredLevel = GameState.recordsA[recordIndex][1];
                                unlockKind = GameState.recordsA[recordIndex][2];
                                break;
                            case 3:
                                requiredLevel = GameState.recordsB[recordIndex][3];
                                unlockKind = GameState.recordsB[recordIndex][4];
                                break;
                            case 9:
                                requiredLevel = GameState.recordsE[recordIndex][3];
                                unlockKind = GameState.recordsE[recordIndex][4];
                                break;
                            default:
                                break;
                        }
                        // Property 7 of this element and of panel 23 element 4 is set to 1 first;
                        // unlock kind 3 then sets the panel 23 one back to 0.
                        Gfx.setProp(tabId, effectIdx, 7, 1);
                        Gfx.setProp(23, 4, 7, 1);
                        if (requiredLevel != -1) {
                            effect = GameState.replaceToken(GameState.getText(2050), "{X}", requiredLevel);
                        } else if (unlockKind == 3) {
                            Gfx.setProp(tabId, effectIdx, 7, 1);
                            Gfx.setProp(23, 4, 7, 0);
                            effect = GameState.getText(2053);
                        } else if (unlockKind == 5) {
                            effect = GameState.getText(2055);
                        } else if (unlockKind == 6) {
                            effect = "Time Limit";
                        }
                        // The two items in itemTable rows 141 and 146 replace whatever text was
                        // chosen. The row 146 item does so only when it is in the dialog list or
                        // already on the map.
                        if (id == GameState.itemTable[141][0]) {
                            effect = GameState.getText(2054);
                        } else if (id == GameState.itemTable[146][0]
                                && (containsDialogItem(id) || CounterTable.countActorsOfId(id) > 0)) {
                            effect = GameState.getText(2054);
                        }
                        break;
                    }
                    case 5:
                        switch (category) {
                            case 2:
                                effect = GameState.getText(GameState.recordsA[recordIndex][15]);
                                break;
                            case 3:
                                effect = GameState.getText(GameState.recordsB[recordIndex][12]);
                                break;
                            case 4:
                                effect = GameState.getText(GameState.recordsC[recordIndex][13]);
                                break;
                            case 5:
                                effect = GameState.getText(GameState.levelTable[recordIndex][2]);
                                break;
                            case 9:
                                effect = GameState.getText(GameState.recordsE[recordIndex][6]);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 8: {
                        int preparationTime = 0;
                        switch (category) {
                            case 2:
                                if (GameState.replaceMode) {
                                    preparationTime = GameState.recordsA[recordIndex][5];
                                } else {
                                    preparationTime = GameState.recordsA[recordIndex][9];
                                }
                                break;
                            case 3:
                                preparationTime = GameState.recordsB[recordIndex][8];
                                break;
                            default:
                                break;
                        }
                        // Stored times count units of 6000 ms, so a value of 10 becomes 60000 ms
                        // and formats as one minute. Category 2 reads column 5 in replace mode and
                        // column 9 otherwise.
                        effect = formatDuration(preparationTime * 6000);
                        break;
                    }
                    case 9: {
                        int capacity = 0;
                        switch (category) {
                            case 4:
                                capacity = GameState.recordsC[recordIndex][8];
                                break;
                            default:
                                break;
                        }
                        // Only category 4 has a capacity; a zero or negative value leaves the text
                        // empty.
                        if (capacity > 0) {
                            effect = GameState.replaceToken(GameState.getText(2049), "{%0}", capacity);
                        }
                        break;
                    }
                    case 14:
                        // Formats the price that lookupCost picks. lookupCost also overwrites
                        // cellKind as it does so.
                        effect = formatNumber(lookupCost(id));
                        break;
                    case 17:
                        effect = new StringBuffer().append("").append(findRecordField(id, 7)).toString();
                        break;
                    case 18:
                        effect = GameState.getText(260);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return effect;
    }

    /**
     * Switches to screen 2 and opens the shop at the item's type and its position in the tab.
     * Nothing happens unless findListPosition returns 0..146.
     */
    public static void useItemOn(int itemId) {
        int listPosition = findListPosition(itemId);
        int type = GameState.getItemType(itemId);
        if (listPosition >= 0 && listPosition < 147) {
            int tabIndex = findIndexOf(itemId);
            GameLoop.setScreen(2);
            GameState.openShopAt(type, tabIndex);
        }
    }

    // Picks the corner piece for a tile from which diagonal neighbours are open
    private static int resolveSpriteKind(int tx, int ty, int kind, boolean checkUpLeft, boolean checkUpRight,
            boolean checkDownLeft, boolean checkDownRight) {
        // Only kind 9 is resolved. Each enabled diagonal is read from map layer 0 and counts as
        // open when its kind is in that direction's set. Some neighbour kinds are rewritten on the
        // way: for example, an up-left 8 becomes 9 and an up-left 10 becomes 7. setTile takes
        // pixel positions, hence the multiplication by cellW and cellH.
        if (kind == 9) {
            boolean upLeft = false;
            boolean upRight = false;
            boolean downLeft = false;
            boolean downRight = false;
            if (checkUpLeft) {
                int tile = GameSprite.getTileKind(0, tx - 1, ty - 1);
                int variant = GameSprite.getTileVariant(0, tx - 1, ty - 1);
                upLeft = tile == 4 || tile == 1 || tile == 3 || tile == 0;
                if (tile == 8) {
                    GameSprite.setTile(0, (tx - 1) * GameState.cellW, (ty - 1) * GameState.cellH, 9, variant);
                } else if (tile == 10) {
                    GameSprite.setTile(0, (tx - 1) * GameState.cellW, (ty - 1) * GameState.cellH, 7, variant);
                }
            }
            if (checkUpRight) {
                int tile = GameSprite.getTileKind(0, tx + 1, ty - 1);
                int variant = GameSprite.getTileVariant(0, tx + 1, ty - 1);
                upRight = tile == 4 || tile == 3 || tile == 2 || tile == 1;
                if (tile == 6) {
                    GameSprite.setTile(0, (tx + 1) * GameState.cellW, (ty - 1) * GameState.cellH, 9, variant);
                }
            }
            if (checkDownLeft) {
                int tile = GameSprite.getTileKind(0, tx - 1, ty + 1);
                int variant = GameSprite.getTileVariant(0, tx - 1, ty + 1);
                downLeft = tile == 4 || tile == 0 || tile == 2 || tile == 1;
                if (tile == 5) {
                    GameSprite.setTile(0, (tx - 1) * GameState.cellW, (ty + 1) * GameState.cellH, 9, variant);
                }
            }
            if (checkDownRight) {
                int tile = GameSprite.getTileKind(0, tx + 1, ty + 1);
                int variant = GameSprite.getTileVariant(0, tx + 1, ty + 1);
                downRight = tile == 4 || tile == 2 || tile == 0 || tile == 3;
                if (tile == 7) {
                    GameSprite.setTile(0, (tx + 1) * GameState.cellW, (ty + 1) * GameState.cellH, 9, variant);
                } else if (tile == 10) {
                    GameSprite.setTile(0, (tx + 1) * GameState.cellW, (ty + 1) * GameState.cellH, 8, variant);
                }
            }
            // The priority order matters. Up-left with down-right gives 10, then up-left alone
            // gives 7, down-left 6, down-right 8 and up-right 5. With no open diagonal the kind
            // stays 9.
            if (upLeft && downRight) {
                kind = 10;
            } else if (upLeft) {
                kind = 7;
            } else if (downLeft) {
                kind = 6;
            } else if (downRight) {
                kind = 8;
            } else if (upRight) {
                kind = 5;
            }
        }
        return kind;
    }

    /**
     * Returns the node next to node in one of eight directions on the grid of screenDims[2] / 14
     * columns and screenDims[3] / 7 rows, or -1 when the step would leave the grid. Directions
     * 4..7 are up, right, left and down; 0..3 are the diagonals up-right, down-left, up-left and
     * down-right. With 4 columns, node 5 goes up to 1 and up-right to 2.
     */
    private static int neighborIndex(int node, int direction) {
        int result = -1;
        int cols = GameState.screenDims[2] / 14;
        int rows = GameState.screenDims[3] / 7;
        switch (direction) {
            case 0:
                if (node >= cols && (node + 1) % cols != 0) {
                    result = node - cols + 1;
                }
                break;
            case 1:
                if (node % cols > 0 && (node + 1) / cols < rows) {
                    result = node + cols - 1;
                }
                break;
            case 2:
                if (node >= cols && node % cols > 0) {
                    result = node - cols - 1;
                }
                break;
            case 3:
                if ((node + 1) % cols != 0 && (node + 1) / cols < rows) {
                    result = node + cols + 1;
                }
                break;
            case 4:
                if (node / cols > 0) {
                    result = node - cols;
                }
                break;
            case 5:
                if (node % cols + 1 < cols) {
                    result = node + 1;
                }
                break;
            case 6:
                if (node % cols > 0) {
                    result = node - 1;
                }
                break;
            case 7:
                if (node / cols + 1 < rows) {
                    result = node + cols;
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Finds the actor under the cursor. Every pass scans from the highest actor index down, so a
     * later actor wins over an earlier one at the same point. Outside main mode only actors with
     * item id 10000, or ready ones, are tested, either by point or by touch.
     */
    private static VillageObject pickHoveredElement() {
        if (!GameLoop.isMainMode()) {
            for (int i = GameState.actorCount - 1; i >= 0; i--) {
                if (GameState.actors[i] != null && GameState.actors[i].getItemId() == 10000
                        || GameState.actors[i] != null && GameState.actors[i].isReady()) {
                    boolean hit;
                    if (!(hit = GameState.actors[i].containsPoint(GameState.cursorX, GameState.cursorY))) {
                        hit = GameState.actors[i].isTouched();
                    }
                    if (hit) {
                        return GameState.actors[i];
                    }
                }
            }
            return null;
        }
        // Main mode checks in a fixed priority. Layer 4 by point comes first, then any touched
        // movable actor while no quest can start, layer 3 by point, selectable layer 2 by point,
        // visible layer 1 or 2 actors covering the cursor tile, and then finer per-layer tests.
        // Reordering these loops changes which actor a tap picks when several overlap.
        for (int i = GameState.actorCount - 1; i >= 0; i--) {
            if (GameState.actors[i] != null && GameState.actors[i].layer == 4
                    && GameState.actors[i].containsPoint(GameState.cursorX, GameState.cursorY)) {
                return GameState.actors[i];
            }
        }
        for (int i = GameState.actorCount - 1; i >= 0; i--) {
            if (GameState.actors[i] != null && GameState.actors[i].isMovable() && GameState.actors[i].isTouched()
                    && !Mission.canStartQuest()) {
                return GameState.actors[i];
            }
        }
        for (int i = GameState.actorCount - 1; i >= 0; i--) {
            if (GameState.actors[i] != null && GameState.actors[i].layer == 3
                    && GameState.actors[i].containsPoint(GameState.cursorX, GameState.cursorY)) {
                return GameState.actors[i];
            }
        }
        for (int i = GameState.actorCount - 1; i >= 0; i--) {
            if (GameState.actors[i] != null && GameState.actors[i].layer == 2 && GameState.actors[i].isSelectable()
                    && GameState.actors[i].containsPoint(GameState.cursorX, GameState.cursorY)) {
                return GameState.actors[i];
            }
        }
        for (int i = GameState.actorCount - 1; i >= 0; i--) {
            if (GameState.actors[i] != null && (GameState.actors[i].layer == 2 || GameState.actors[i].layer == 1)
                    && GameState.actors[i].isVisible()
                    && GameState.actors[i].coversTile(GameState.tileX, GameState.tileY)) {
                return GameState.actors[i];
            }
        }
        for (int i = GameState.actorCount - 1; i >= 0; i--) {
            if (GameState.actors[i] != null && GameState.actors[i].layer == 2 && !GameState.actors[i].hasFlag(131072)) {
                // Actors that are unfinished or not idle get the precise hit test; complete, idle
                // ones get the plain one.
                boolean precise = !GameState.actors[i].isComplete() || !GameState.actors[i].isIdle();
                if (GameState.actors[i].isVisible()
                        && GameState.actors[i].hitTest(GameState.cursorX, GameState.cursorY, precise)) {
                    return GameState.actors[i];
                }
            }
        }
        for (int i = GameState.actorCount - 1; i >= 0; i--) {
            if (GameState.actors[i] != null && GameState.actors[i].layer == 1 && !GameState.actors[i].hasFlag(131072)
                    && GameState.actors[i].isVisible()
                    && GameState.actors[i].containsPoint(GameState.cursorX, GameState.cursorY)) {
                return GameState.actors[i];
            }
        }
        for (int i = GameState.actorCount - 1; i >= 0; i--) {
            if (GameState.actors[i] != null && GameState.actors[i].layer == 0
                    && GameState.actors[i].containsPoint(GameState.cursorX, GameState.cursorY)) {
                return GameState.actors[i];
            }
        }
        return null;
    }

    public static void updateUi() {
        UiHelper.update();
    }

    /**
     * Runs the update for the current screen mode and returns whether that update handled the
     * frame. Main mode skips its update while the map is being dragged or input is locked, and
     * loading runs only while loadState is 0.
     */
    public static boolean updateScreen() {
        boolean handled = false;
        switch (GameState.screenMode) {
            case 0:
                if (GameLoop.isMainMode()) {
                    if (!GameState.mapDragging && !GameState.inputLocked) {
                        handled = GameFlow.updateMain();
                        break;
                    }
                    handled = false;
                    break;
                }
                handled = GameFlow.updateVisit();
                break;
            case 1:
                if (GameUi.loadState == 0) {
                    handled = GameUi.updateLoading();
                }
                break;
            case 3:
                handled = GameFlow.updateEdit();
                break;
            case 13:
                // Screen 13 returns to screen 0 unless a popup with data is held down, the
                // tutorial is active, or a screen change is pending.
                KungfuFishGame.update();
                handled = true;
                if (GameState.popupActive && GameState.popupData != null && !GameCanvas.isReleased()
                        || UiHelper.isTutorialActive() || GameState.pendingScreen != -1) {
                    break;
                }
                GameLoop.setScreen(0);
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Sizes the node grid from the map size at 14 by 7 tiles per node and marks every node
     * unopened (true). A 56 by 28 tile map gives 4 * 4 = 16 nodes; a negative product becomes 1.
     */
    public static void initNodeGrid() {
        int count;
        if ((count = GameState.screenDims[2] / 14 * (GameState.screenDims[3] / 7)) < 0) {
            count = 1;
        }
        GameState.nodeExpanded = new boolean[count];
        for (int idx = 0; idx < GameState.nodeExpanded.length; idx++) {
            GameState.nodeExpanded[idx] = true;
        }
    }

    /**
     * Draws one list cell at its row and column, painting only the elements that buildFlagsForUnit
     * flagged. Layout type 1 is a button, 2 an icon, 3 text from describeItemEffect and 4 a shape.
     */
    private static void drawCell(int listIdx) {
        if (currentTab() == 0 && GameState.dataCount <= 0) {
            return;
        }
        buildFlagsForUnit(listIdx);
        int itemId;
        if (currentTab() == 0) {
            itemId = GameState.dataIds[listIdx];
        } else if (currentTab() == 1) {
            itemId = GameState.listIds[listIdx];
        } else {
            itemId = GameState.itemTable[ScreenController.tabFirst[currentTab()] + listIdx][0];
        }
        // Three cells per row: index 7 is column 1, row 2, so x is cellWidth and y is 2 *
        // (cellHeight + 5) plus the header shift and scrollOffset.
        int x = listIdx % 3 * (GameState.cellWidth + 0);
        int y = listIdx / 3 * (GameState.cellHeight + 5) + GameState.pageCounts[currentTab()] * GameState.cellStep
                + GameState.scrollOffset;
        boolean highlighted = false;
        for (int btn = 1; btn <= 18; btn++) {
            if (GameState.flagSlots[btn]) {
                short[] layout = GameState.layouts[12][btn];
                switch (layout[0]) {
                    case 1:
                        if (GameState.allowHighlight) {
                            highlighted = isActionPending(12, btn, listIdx);
                        }
                        DrawUtil.drawButton(GameCanvas.graphics, 12, btn, highlighted, false, x, y);
                        break;
                    case 2:
                        // In upgrade mode, icon element 6 is replaced by the unit figure drawn at
                        // that element's position.
                        if (GameState.upgradeMode && btn == 6) {
                            drawUnitSprite(listIdx, Gfx.getProp(12, btn, 2) + x + 0, Gfx.getProp(12, btn, 3) + y + 0);
                            break;
                        }
                        // setCursorTarget may lower iconScale. It is reset to 100 first so a scale
                        // left by an earlier cell does not carry over.
                        GameState.iconScale = 100;
                        setCursorTarget(12, btn, itemId);
                        if (hasSpecialPrompt(12, btn) && GameState.iconScale != 100) {
                            GameCanvas.beginTransform(18);
                            GameCanvas.setTransform(18, 1, GameState.iconScale);
                        }
                        GameState.drawImageItem(GameCanvas.graphics, 12, btn, false, x, y, GameState.iconStyle);
                        if (hasSpecialPrompt(12, btn) && GameState.iconScale != 100) {
                            GameCanvas.endTransform(18);
                        }
                        break;
                    case 3: {
                        String text = describeItemEffect(12, btn, itemId);
                        // Element 5 sets property 8 to 0 for disabled slots and to 2 otherwise
                        // before its text is drawn.
                        if (btn == 5) {
                            if (GameState.slotDisabled[listIdx]) {
                                Gfx.setProp(12, btn, 8, 0);
                            } else {
                                Gfx.setProp(12, btn, 8, 2);
                            }
                        }
                        GameState.drawTextItem(GameCanvas.graphics, text, 12, btn, x, y);
                        break;
                    }
                    case 4:
                        GameState.drawShapeItem(GameCanvas.graphics, 12, btn, x, y);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // field 100 returns the record row, 0..n returns that column of the record
    public static int findRecordField(int id, int field) {
        // Scans the table for the id's category (id / 1000) for the row whose column 0 equals the
        // id. Valid columns differ per table: 0..18 for category 2, 0..12 for 3 and 4, 0..5 for 5,
        // and 0..7 for 9. A field outside those ranges other than 100 or 101 gives -1 even when
        // the row exists, and so does an unknown id.
        int result = -1;
        switch (idToCategory(id)) {
            case 2:
                for (int row = 0; row < 76; row++) {
                    if (GameState.recordsA[row][0] == id) {
                        if (field >= 0 && field < 19) {
                            result = GameState.recordsA[row][field];
                        } else if (field == 100) {
                            result = row;
                        } else if (field == 101) {
                            result = row;
                        }
                        break;
                    }
                }
                break;
            case 3:
                for (int row = 0; row < 23; row++) {
                    if (GameState.recordsB[row][0] == id) {
                        if (field >= 0 && field < 13) {
                            result = GameState.recordsB[row][field];
                        } else if (field == 100) {
                            result = row;
                        } else if (field == 101) {
                            result = row;
                        }
                        break;
                    }
                }
                break;
            case 4:
                for (int row = 0; row < 46; row++) {
                    if (GameState.recordsC[row][0] == id) {
                        if (field >= 0 && field < 13) {
                            result = GameState.recordsC[row][field];
                        } else if (field == 100) {
                            result = row;
                        } else if (field == 101) {
                            result = row;
                        }
                        break;
                    }
                }
                break;
            case 5:
                for (int row = 0; row < 13; row++) {
                    if (GameState.levelTable[row][0] == id) {
                        if (field >= 0 && field < 6) {
                            result = GameState.levelTable[row][field];
                        } else if (field == 100) {
                            result = row;
                        } else if (field == 101) {
                            result = row;
                        }
                        break;
                    }
                }
                break;
            case 9:
                for (int row = 0; row < 4; row++) {
                    if (GameState.recordsE[row][0] == id) {
                        if (field >= 0 && field < 8) {
                            result = GameState.recordsE[row][field];
                        } else if (field == 100) {
                            result = row;
                        } else if (field == 101) {
                            result = row;
                        }
                        break;
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Replace mode draws only the tab buttons, and upgrade mode only the upgrade header. Otherwise
     * buttons 0..12 of the tab strip are drawn clipped to cell 0 of panel 11 and moved by
     * tabScrollX as their y offset, so the strip scrolls vertically.
     */
    private static void drawFooterPanel() {
        if (GameState.replaceMode) {
            drawTabButtons();
            return;
        }
        if (GameState.upgradeMode) {
            drawUpgradeHeader();
            return;
        }
        int scrollX = GameState.tabScrollX;
        drawRectFromCell(11, 0);
        drawPanelRange(11, 0, 12, 0, scrollX, -1, -1);
        // The clip is restored before the tab buttons so the strip rectangle does not cut them.
        resetViewport();
        drawTabButtons();
    }

    /**
     * Writes the current time into tabTimestamps for every milestone level equal to the player's
     * level. buildSaleList measures its four-week cycle from entry 2.
     */
    public static void refreshSelectionIndex() {
        int level = GameUi.getStat(0);
        for (int idx = 0; idx < ScreenController.milestoneLevels.length; idx++) {
            if (level == ScreenController.milestoneLevels[idx]) {
                GameState.tabTimestamps[idx] = UiHelper.currentTimeSeconds();
            }
        }
    }

    private static void setCurrentTab(int tab) {
        GameState.currentTabIndex = tab;
    }

    /**
     * Draws buttons first..last of a layout panel, offset by x and y, after resolving the item
     * shown from the panel and index. Panel 20 uses the dialog list; 21, 23 and 67 use the shop
     * table; 12 uses the list item; 5, 8 and 50 use the index itself. index and subIndex also
     * decide which button is drawn highlighted.
     */
    public static void drawPanelRange(int panel, int first, int last, int x, int y, int index, int subIndex) {
        int itemId = -1;
        if (panel != 8 && panel != 5) {
            if (panel == 20 && index >= 0) {
                if (GameState.dialogItems != null) {
                    itemId = GameState.dialogItems[index][0];
                }
            } else if (panel == 21 && index >= 0) {
                itemId = GameState.shopTable[index][4];
            } else if (panel == 23 && index >= 0 && subIndex >= 0) {
                itemId = GameState.shopTable[index][subIndex];
                // Resolving a panel 23 entry marks it seen through UiHelper, so this draw call has
                // a side effect.
                UiHelper.markSeen(index, subIndex);
            } else if (panel == 12 && index >= 0) {
                itemId = GameState.itemTable[ScreenController.tabFirst[currentTab()] + index][0];
                if (currentTab() == 1) {
                    itemId = GameState.listIds[index];
                }
            } else if (panel == 33) {
                // Panel 33 uses index + 1, and index -1 becomes 5. setCursorTarget then reads
                // itemId % 5, which is 0 for 5 and sets no icon.
                if ((itemId = index + 1) <= 0) {
                    itemId += 5;
                }
            } else if (panel == 67) {
                itemId = GameState.shopTable[GameState.shopRow][4];
            } else if (panel == 14) {
                itemId = GameState.selectedItemId;
            } else if (panel == 50) {
                itemId = index;
            }
        } else {
            itemId = index;
        }
        for (int btn = first; btn <= last; btn++) {
            int textShift = 0;
            // Panel 23 skips hidden shop slots, panel 21 hides buttons 6..8 when no item resolved,
            // and panel 68 hides buttons 2 and 3 in offer mode.
            if ((panel != 23 || GameState.shopSlotVisible[btn])
                    && (panel != 21 || itemId >= 0 || btn != 6 && btn != 7 && btn != 8)
                    && (panel != 68 || !GameState.offerMode || btn != 2 && btn != 3)) {
                short[] layout = GameState.layouts[panel][btn];
                switch (layout[0]) {
                    case 1: {
                        boolean highlighted = isActionPending(panel, btn, index);
                        if (panel == 23) {
                            highlighted = isActionPending(panel, btn, subIndex);
                        }
                        // Property 15 equal to 2 marks a disabled button, which is never drawn
                        // highlighted.
                        boolean disabled = Gfx.getProp(panel, btn, 15) == 2;
                        if (disabled) {
                            highlighted = false;
                        }
                        DrawUtil.drawButton(GameCanvas.graphics, panel, btn, highlighted, disabled, x, y);
                        break;
                    }
                    case 2:
                        GameState.iconScale = 100;
                        setCursorTarget(panel, btn, itemId);
                        if (hasSpecialPrompt(panel, btn) && GameState.iconScale != 100) {
                            GameCanvas.beginTransform(18);
                            GameCanvas.setTransform(18, 1, GameState.iconScale);
                        }
                        GameState.drawImageItem(GameCanvas.graphics, panel, btn, false, x, y, GameState.iconStyle);
                        if (hasSpecialPrompt(panel, btn) && GameState.iconScale != 100) {
                            GameCanvas.endTransform(18);
                        }
                        break;
                    case 3: {
                        String text = UiHelper.getButtonText(panel, btn, index, subIndex);
                        // centre the name field while the cursor mark is shown
                        if (panel == 40 && btn == 3 && !GameState.nameEditDone) {
                            int nameWidth = GameState.measureText(panel, btn, GameState.nameInput);
                            int markWidth = GameState.measureText(panel, btn, "_");
                            // The text moves left by half the mark's width, and an odd name width
                            // adds one first. A name 41 wide with a mark 6 wide shifts by 7 >> 1 =
                            // 3.
                            if (nameWidth % 2 > 0) {
                                markWidth++;
                            }
                            textShift = markWidth >> 1;
                        }
                        GameState.drawTextItem(GameCanvas.graphics, text, panel, btn, x - textShift, y);
                        break;
                    }
                    case 4:
                        GameState.drawShapeItem(GameCanvas.graphics, panel, btn, x, y);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void resetCursorSlots() {
        GameState.highlightTab = -1;
        GameState.highlightIndex = -1;
    }

    /**
     * True when a sale list with entries is active or any of tabs 0..5 has a positive badge count.
     */
    public static boolean hasSaleItems() {
        if (GameState.saleItems != null && GameState.saleCount > 0) {
            return true;
        }
        if (GameState.tabBadges != null) {
            for (int tab = 0; tab <= 5; tab++) {
                if (GameState.tabBadges[tab] > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the percentage scale that fits the bounds rectangle into a box of the given width
     * and height. Without a four-value rectangle it is 100, meaning no scaling.
     */
    public static int computeTextWidth(int boxWidth, int boxHeight, int[] bounds) {
        if (bounds != null && bounds.length >= 4) {
            return GameState.fitScale(boxWidth, boxHeight, bounds[2] - bounds[0], bounds[3] - bounds[1]);
        }
        return 100;
    }

    /**
     * Draws the player's title and figure at the top of the upgrade screen, using recordsA columns
     * 15 (text), 12 (sprite), 13 (frame) and 17 (tint). The sprite's palette is switched to the
     * tint only while drawScaled paints it, then put back.
     */
    private static void drawUpgradeHeader() {
        int row = PanelHelper.recordIndexOf(GameState.player.getItemId());
        String title = GameState.getText(GameState.recordsA[row][15]);
        GameState.drawTitle(GameCanvas.graphics, title, 13, 0);
        int spriteIdx = GameState.recordsA[row][12];
        int frame = GameState.recordsA[row][13];
        int tint = GameState.recordsA[row][17];
        Gfx.setProp(13, 1, 5, spriteIdx);
        Gfx.setProp(13, 1, 7, frame);
        AnimSet anim;
        if ((anim = GameState.drawables[spriteIdx]) != null) {
            int oldPalette = anim.palette;
            anim.setPalette(tint);
            GameUi.drawScaled(110, 110, 13, 1, 0, 0, false);
            anim.setPalette(oldPalette);
        }
    }

    /**
     * Clears any stored button press, loads items or packs for the shop mode, refreshes the shop,
     * then runs input for panel 19 buttons 2..6.
     */
    public static void initShopScreen() {
        GameState.pressedPanel = -1;
        GameState.pressedButton = -1;
        GameState.pressedIndex = -1;
        if (GameState.shopMode == 0) {
            UiHelper.loadShopItems();
        } else if (GameState.shopMode == 1) {
            UiHelper.loadShopPacks();
        }
        UiHelper.refreshShop();
        drawFooterBanner();
    }

    /**
     * Refreshes every actor on the given layer, in array order.
     */
    private static void expandBucket(int layer) {
        for (int i = 0; i < GameState.actorCount; i++) {
            if (GameState.actors[i] != null && GameState.actors[i].layer == layer) {
                GameState.refreshActor(GameState.actors[i]);
            }
        }
    }

    /**
     * Ids group by thousands: 2045 is category 2 and 9001 is category 9. Negative ids give -1.
     */
    public static int idToCategory(int id) {
        if (id < 0) {
            return -1;
        }
        return id / 1000;
    }

    /**
     * Clips to the list area, draws the cells firstIndex..lastIndex and the pointer, then restores
     * the full-screen clip.
     */
    private static void drawListPanel() {
        drawRectFromCell(12, 0);
        for (int idx = GameState.firstIndex; idx <= GameState.lastIndex; idx++) {
            drawCell(idx);
        }
        drawSelectionPointer();
        resetViewport();
    }

    /**
     * Returns true when the item's list slot must be disabled; refreshSlotLocks stores the result
     * in slotDisabled. Show-all mode disables nothing.
     */
    private static boolean canShowItem(int id) {
        if (GameState.showAllItems) {
            return false;
        }
        boolean shouldHide = false;
        int category = idToCategory(id);
        int recordIndex = findRecordField(id, 100);
        // A level above the player's disables the slot. Level -1 means another unlock path: the
        // slot stays disabled until the item is unlocked or used, except in replace or upgrade
        // mode.
        int requiredLevel = 0;
        switch (category) {
            case 2:
                requiredLevel = GameState.recordsA[recordIndex][1];
                break;
            case 3:
                requiredLevel = GameState.recordsB[recordIndex][3];
                break;
            case 9:
                requiredLevel = GameState.recordsE[recordIndex][3];
                break;
            default:
                break;
        }
        // Check minimum level requirements
        if (requiredLevel > GameUi.getStat(0)) {
            shouldHide = true;
        } else if (requiredLevel == -1 && !UiHelper.isUnlocked(id)
                && GameUi.getUsage(id) <= 0 && !GameState.replaceMode && !GameState.upgradeMode) {
            shouldHide = true;
        }
        // The row 146 item is disabled once it is in the dialog list or on the map, and the row
        // 141 item once it is in the dialog list.
        if (category == 3) {
            if (id == GameState.itemTable[146][0]) {
                if (containsDialogItem(id) || CounterTable.countActorsOfId(id) > 0) {
                    shouldHide = true;
                }
            } else if (id == GameState.itemTable[141][0] && containsDialogItem(id)) {
                shouldHide = true;
            }
        }
        return shouldHide;
    }

    public static int currentTab() {
        return GameState.currentTabIndex;
    }

    /**
     * Maps tile coordinates to a node index at 14 columns by 7 rows of tiles per node; anything
     * outside the map gives -1. With 4 nodes per row, tile (30, 15) lies in node row 2, column 2,
     * which is node 10.
     */
    private static int tileIndexAt(int x, int y) {
        if (x >= 0 && x < GameState.screenDims[2] && y >= 0 && y < GameState.screenDims[3]) {
            int cols = GameState.screenDims[2] / 14;
            return (y / 7) * cols + (x / 14);
        }
        return -1;
    }

    /**
     * Draws the shop tabs, then closes the shop or the pack shop according to shopMode.
     */
    public static void updateMenuLayout() {
        drawShopTabs();
        if (GameState.shopMode == 0) {
            GameState.closeShop();
            return;
        }
        if (GameState.shopMode == 1) {
            UiHelper.closePackShop();
        }
    }

    /**
     * Stores the item's tab and position; drawSelectionPointer shows the pointer only while that
     * tab is current.
     */
    public static void highlightItem(int id) {
        GameState.highlightTab = GameState.getItemType(id);
        GameState.highlightIndex = findIndexOf(id);
    }

    /**
     * Retiles the ground around an opened node, then clears tile flag 1 over its whole 14 by 7
     * tile block. Starting from the layer cell under the node's first tile, one row up, eight
     * tiles are set. Each keeps its orientation and gets a kind from mapTileVariant with an edge
     * mask for its position, refined by resolveSpriteKind with the diagonals that suit that
     * position.
     */
    private static void drawTileRows(int node) {
        int startCol = columnOffset(node);
        int baseRow = rowStartIndex(node);
        int worldX = GameLoop.tileToWorldX(startCol, baseRow);
        int worldY = GameLoop.tileToWorldY(startCol, baseRow);
        int rx = GameSprite.toColumn(worldX);
        int ry = GameSprite.toRow(worldY) - 1;
        // Two tiles stepping right and up, (rx, ry) and (rx+1, ry-1), take edge mask 6.
        for (int col = 0; col < 2; col++) {
            int tx = rx + col;
            int ty = ry - col;
            int tile = GameSprite.getTileKind(0, tx, ty);
            int orientation = GameSprite.getTileVariant(0, tx, ty);
            int kind = resolveSpriteKind(tx, ty, mapTileVariant(tile, 6), true, true, true, false);
            GameSprite.setTile(0, tx * GameState.cellW, ty * GameState.cellH, kind, orientation);
        }
        // Two tiles one row lower, (rx+1, ry+1) and (rx+2, ry), take edge mask 9.
        for (int col = 0; col < 2; col++) {
            int tx = rx + 1 + col;
            int ty = ry + 1 - col;
            int tile = GameSprite.getTileKind(0, tx, ty);
            int orientation = GameSprite.getTileVariant(0, tx, ty);
            int kind = resolveSpriteKind(tx, ty, mapTileVariant(tile, 9), false, true, true, true);
            GameSprite.setTile(0, tx * GameState.cellW, ty * GameState.cellH, kind, orientation);
        }
        // The end tiles: (rx, ry+1) takes mask 10, and (rx+2, ry-1) below takes mask 5.
        int tx = rx;
        int ty = ry + 1;
        int tile = GameSprite.getTileKind(0, tx, ty);
        int orientation = GameSprite.getTileVariant(0, tx, ty);
        int kind = resolveSpriteKind(tx, ty, mapTileVariant(tile, 10), true, false, false, true);
        GameSprite.setTile(0, tx * GameState.cellW, ty * GameState.cellH, kind, orientation);
        tx = rx + 2;
        ty = ry - 1;
        tile = GameSprite.getTileKind(0, tx, ty);
        orientation = GameSprite.getTileVariant(0, tx, ty);
        kind = resolveSpriteKind(tx, ty, mapTileVariant(tile, 5), true, true, false, true);
        GameSprite.setTile(0, tx * GameState.cellW, ty * GameState.cellH, kind, orientation);
        // The centre tile (rx+1, ry) is set to kind 9 before corner resolution, with only its
        // up-left and down-right diagonals checked.
        tx = rx + 1;
        ty = ry;
        orientation = GameSprite.getTileVariant(0, tx, ty);
        kind = resolveSpriteKind(tx, ty, 9, true, false, false, true);
        GameSprite.setTile(0, tx * GameState.cellW, ty * GameState.cellH, kind, orientation);

        // Flag 1 is cleared on every tile of the node block only after the retiling.
        for (int ddx = startCol; ddx < startCol + 14; ddx++) {
            for (int ddy = baseRow; ddy < baseRow + 7; ddy++) {
                GameLoop.clearTileFlags(ddx, ddy, 1);
            }
        }
    }

    /**
     * True when any dialog row holds the id in column 0; a null or empty list gives false.
     */
    private static boolean containsDialogItem(int id) {
        if (GameState.dialogItems != null && GameState.dialogItems.length > 0) {
            for (int idx = 0; idx < GameState.dialogItems.length; idx++) {
                if (GameState.dialogItems[idx][0] == id) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * A new press cancels pinch, map drag and object hold; clearDragOnRelease does the same on
     * release.
     */
    public static void clearDragOnPress() {
        if (GameCanvas.isPressed()) {
            GameState.pinching = false;
            GameState.mapDragging = false;
            GameState.holdingTarget = false;
        }
    }

    /**
     * In replace mode with replaceNeedsSlot set, returns the position in listIds, or 1 when the id
     * is absent. Otherwise returns the id's itemTable row among the first 147 rows, or -1.
     */
    public static int findListPosition(int id) {
        if (GameState.replaceMode && GameState.replaceNeedsSlot) {
            for (int idx = 0; idx < GameState.listSize; idx++) {
                if (GameState.listIds[idx] == id) {
                    return idx;
                }
            }
            return 1;
        }
        for (int idx = 0; idx < 147; idx++) {
            if (GameState.itemTable[idx][0] == id) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Refills listIds (up to 76 ids) and listSize for tab 1 according to the mode. Replace mode
     * lists recordsA items whose usage count is 2 or 3 and that are neither busy nor already
     * assigned. Upgrade mode lists the levels allowed for the player. Otherwise it lists the tab 1
     * itemTable items used fewer than twice. slotIndexMap is reallocated only in upgrade mode.
     */
    private static void rebuildVisibleList() {
        GameState.listIds = new int[76];
        if (GameState.upgradeMode) {
            GameState.slotIndexMap = new int[GameState.listIds.length];
        }
        GameState.listSize = 0;
        if (GameState.replaceMode) {
            // usageCounts is indexed like the recordsA rows, so entry i belongs to recordsA[i].
            for (int i = 0; i < GameUi.usageCounts.length; i++) {
                if (GameUi.usageCounts[i] >= 2 && GameUi.usageCounts[i] < 4
                        && !GameUi.isTargetBusy(GameState.recordsA[i][0])
                        && !GameUi.hasEntry(GameState.recordsA[i][0])) {
                    GameState.listIds[GameState.listSize++] = GameState.recordsA[i][0];
                }
            }
            return;
        }
        if (GameState.upgradeMode) {
            // Row 0 of layoutTable holds level ids per column. The player's row is their recordsA
            // index plus 1, and a 1 in a column allows that level. slotIndexMap keeps the
            // levelTable row for drawUnitSprite, and selectedSlot marks the player's current level
            // or stays -1 when that level is not listed.
            int playerRow = PanelHelper.recordIndexOf(GameState.player.getItemId()) + 0 + 1;
            int currentLevel = GameUi.getLevel(GameState.player.getItemId());
            GameState.selectedSlot = -1;
            if (GameState.layoutTable != null && playerRow >= 0 && playerRow < GameState.layoutTable.length) {
                for (int col = 0; col < 13; col++) {
                    if (GameState.layoutTable[playerRow][col] == 1) {
                        GameState.listIds[GameState.listSize] = GameState.layoutTable[0][col];
                        GameState.slotIndexMap[GameState.listSize] = GameUi.indexOfRow(GameState.levelTable, 0,
                                GameState.layoutTable[0][col]);
                        if (currentLevel == GameState.listIds[GameState.listSize]) {
                            GameState.selectedSlot = GameState.listSize;
                        }
                        GameState.listSize++;
                    }
                }
            }
            return;
        }
        for (int idx = ScreenController.tabFirst[1]; idx <= ScreenController.tabLast[1]; idx++) {
            if (GameUi.getUsage(GameState.itemTable[idx][0]) < 2) {
                GameState.listIds[GameState.listSize++] = GameState.itemTable[idx][0];
            }
        }
    }

    /**
     * Shop mode 0 draws panel 19 button 1 and mode 1 button 0, then buttons 2..6 are drawn.
     */
    private static void drawShopTabs() {
        if (GameState.shopMode == 0) {
            Gfx.drawPanel(GameCanvas.graphics, 19, 1, false, 0, 0);
        } else if (GameState.shopMode == 1) {
            Gfx.drawPanel(GameCanvas.graphics, 19, 0, false, 0, 0);
        }
        drawPanelRange(19, 2, 6, 0, 0, -1, -1);
    }

    /**
     * Moves the vertical tab strip with the pointer while a drag that started on it lasts, and
     * otherwise snaps to the nearest tab. Tab i rests at tabScrollX = columnCenters[2] -
     * columnCenters[i], so tab 2 rests at 0.
     */
    private static void updateTabScroll() {
        GameState.tabBarPressed = GameState.isInsidePanel(11, 0, 0, 0);
        int distance = 0;
        int minDistance = 1000;
        int page = -1;
        if (GameCanvas.isPressed()) {
            GameState.tabBarDragging = GameState.tabBarPressed;
        }
        if (GameCanvas.isReleased()) {
            GameState.tabBarDragging = false;
        }
        if (GameCanvas.isDragging() && GameState.tabBarDragging) {
            distance = GameCanvas.pointerY - GameCanvas.lastPointerY;
        } else {
            // snap to the nearest tab once the drag ends
            for (int i = 0; i < 6; i++) {
                // An exact match means the strip already rests on a tab, and nothing is selected.
                // Otherwise the closest rest position wins, and selectTab moves the strip exactly
                // onto it, so the next call finds the match.
                if (GameState.tabScrollX == GameState.columnCenters[2] - GameState.columnCenters[i]) {
                    page = -1;
                    break;
                }
                if (GameCanvas.abs(GameState.tabScrollX - (GameState.columnCenters[2] - GameState.columnCenters[i])) < minDistance) {
                    minDistance = GameCanvas.abs(GameState.tabScrollX - (GameState.columnCenters[2] - GameState.columnCenters[i]));
                    page = i;
                }
            }
            if (page >= 0 && page <= 5) {
                selectTab(page);
            }
        }
        // Dragging past the rest position of the first or last tab clamps to it and selects that
        // tab.
        if (distance != 0 && GameState.tabBarDragging) {
            GameState.tabScrollX += distance;
            if (GameState.tabScrollX > GameState.columnCenters[2] - GameState.columnCenters[0]) {
                GameState.tabScrollX = GameState.columnCenters[2] - GameState.columnCenters[0];
                selectTab(0);
                return;
            }
            if (GameState.tabScrollX < GameState.columnCenters[2] - GameState.columnCenters[5]) {
                GameState.tabScrollX = GameState.columnCenters[2] - GameState.columnCenters[5];
                selectTab(5);
            }
        }
    }

    /**
     * Reads the list geometry from panel 12. Property 6 gives scrollMax, the visible height, and
     * property 5 gives listWidth; listBounds holds the top and bottom y. Cell height comes from
     * the frame bounds of element 4's sprite. Cells are a third of the width, and cellStep 1 makes
     * each pageCounts unit shift the list by 1 in y.
     */
    public static void loadLayoutMetrics() {
        GameState.scrollMax = Gfx.getProp(12, 0, 6);
        GameState.listWidth = Gfx.getProp(12, 0, 5);
        GameState.listBounds[0] = Gfx.getProp(12, 0, 3);
        GameState.listBounds[1] = Gfx.getProp(12, 0, 3) + GameState.scrollMax;
        GameState.drawables[Gfx.getProp(12, 4, 5)]
                .getFrameBounds(GameState.rectBuf, Gfx.getProp(12, 4, 7), 0, 0, 0);
        GameState.cellWidth = GameState.listWidth / 3;
        GameState.cellHeight = GameState.rectBuf[3] - GameState.rectBuf[1];
        GameState.cellStep = 1;
    }

    public static void resetViewport() {
        GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
    }

    /**
     * Repaints source inside the area where destRect overlaps matching zones. Each overlap is
     * destRect cut down to the zone, and GameState.rect becomes the bounding box of all of them:
     * destRect (0,0,100,100) and zone (50,20,200,80) give (50,20,100,80). markDirty runs only when
     * a later overlap grew that box. The clip is set in screen coordinates by subtracting the
     * camera, then reset to the full screen.
     */
    public static void selectOverlapping(VillageObject source, int[] destRect) {
        if (source == null || GameState.zoneCount <= 0) {
            return;
        }
        if (destRect == null) {
            return;
        }
        boolean found = false;
        boolean updated = false;
        for (int i = 0; i < GameState.zoneCount; i++) {
            int[] zone = GameState.zoneRects[i];
            if (zone == null) {
                continue;
            }
            // only zones of a matching type are merged
            if (GameState.zoneTypes[i] != 51
                    && source.zone != 4
                    && GameState.zoneTypes[i] != 4) {
                continue;
            }
            if (!GameLoop.rectsIntersect(destRect, zone)) {
                continue;
            }
            int x1 = destRect[0];
            int y1 = destRect[1];
            int x2 = destRect[2];
            int y2 = destRect[3];
            if (destRect[0] < zone[0]) {
                x1 = zone[0];
            }
            if (destRect[1] < zone[1]) {
                y1 = zone[1];
            }
            if (destRect[2] > zone[2]) {
                x2 = zone[2];
            }
            if (destRect[3] > zone[3]) {
                y2 = zone[3];
            }
            if (found) {
                if (GameState.rect[0] > x1) {
                    GameState.rect[0] = x1;
                    updated = true;
                }
                if (GameState.rect[1] > y1) {
                    GameState.rect[1] = y1;
                    updated = true;
                }
                if (GameState.rect[2] < x2) {
                    GameState.rect[2] = x2;
                    updated = true;
                }
                if (GameState.rect[3] < y2) {
                    GameState.rect[3] = y2;
                    updated = true;
                }
            } else {
                found = true;
                GameState.rect[0] = x1;
                GameState.rect[1] = y1;
                GameState.rect[2] = x2;
                GameState.rect[3] = y2;
            }
        }
        if (!found) {
            return;
        }
        if (updated) {
            GameLoop.markDirty(source.zone, GameState.rect);
        }
        int dx = GameState.rect[0] - GameState.cameraX;
        int dy = GameState.rect[1] - GameState.cameraY;
        int w = GameState.rect[2] - GameState.rect[0];
        int h = GameState.rect[3] - GameState.rect[1];
        GameCanvas.setClip(dx, dy, w, h);
        source.paint(false);
        GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
    }

    /**
     * Groups thousands with the current language's separator: a comma for languages 0 and 15, a
     * dot for 1, 3, 5, 11 and 16, a space for 2, 4, 10 and 12, and none otherwise. With a comma,
     * 1234 becomes "1,234".
     */
    public static String formatNumber(int n) {
        String separator = "";
        int kHigh = n / 1000;
        int mHigh = n / 1000000;
        int kLow = n % 1000;
        int mLow = n % 1000000;
        switch (GameState.language) {
            case 0:
            case 15:
                separator = ",";
                break;
            case 1:
            case 3:
            case 5:
            case 11:
            case 16:
                separator = ".";
                break;
            case 2:
            case 4:
            case 10:
            case 12:
                separator = " ";
                break;
            default:
                break;
        }
        String result;
        if (n < 1000) {
            result = new StringBuffer().append("").append(n).toString();
        } else if (n < 1000000) {
            String zeroPrefix;
            int divisorLow;
            // The low three digits are padded: below 10 they get "00" and n % 10, below 100 they
            // get "0" and n % 100. So 1005 gives "1,005" and 1050 gives "1,050".
            if (kLow < 10) {
                zeroPrefix = "00";
                divisorLow = 10;
            } else if (kLow < 100) {
                zeroPrefix = "0";
                divisorLow = 100;
            } else {
                zeroPrefix = "";
                divisorLow = 1000;
            }
            result = new StringBuffer().append("").append(kHigh).append(separator)
                    .append(zeroPrefix).append(n % divisorLow).toString();
        } else {
            // For millions the middle group is padded the same way and formatted by a recursive
            // call, and the last three digits are appended one by one. 1234567 gives "1,234,567".
            String zeroPrefix;
            if (mLow / 1000 < 10) {
                zeroPrefix = "00";
            } else if (mLow / 1000 < 100) {
                zeroPrefix = "0";
            } else {
                zeroPrefix = "";
            }
            result = new StringBuffer().append(mHigh).append(separator)
                    .append(zeroPrefix)
                    .append(formatNumber(mLow / 1000)).append(separator)
                    .append((mLow % 1000) / 100).append("").append((mLow % 100) / 10)
                    .append("").append(mLow % 10).toString();
        }
        // Below 10000, languages 2, 4, 10 and 11 print plain digits, so 5000 stays "5000".
        if (n < 10000
                && (GameState.language == 2 || GameState.language == 4 || GameState.language == 10
                        || GameState.language == 11)) {
            result = new StringBuffer().append("").append(n).toString();
        }
        return result;
    }

    /**
     * Draws buttons 0..14 of side panel 10.
     */
    private static void drawSidePanel() {
        drawPanelRange(10, 0, 14, 0, 0, -1, -1);
    }

    /**
     * Handles press, drag and release on screen 0 and edit screen 3. During the tutorial only
     * certain steps let input through. On each call, hovering sets flag 524288 on the actor under
     * the cursor.
     */
    public static void handlePointerInput() {
        boolean inputAllowed = true;
        if (UiHelper.isTutorialActive()) {
            inputAllowed = false;
            if ((UiHelper.isTutorialStep(6) || UiHelper.isTutorialStep(12) || UiHelper.isTutorialStep(5))
                    && GameState.screenMode == 0) {
                inputAllowed = true;
            } else if (UiHelper.isTutorialStep(5) && GameState.screenMode == 3) {
                inputAllowed = true;
            } else if (UiHelper.isTutorialStep(10) && GameState.screenMode == 0) {
                inputAllowed = true;
            }
        }
        VillageObject hovered;
        if (GameCanvas.isHovering() && (hovered = pickHoveredElement()) != null) {
            hovered.setFlag(524288);
        }
        if (GameCanvas.isPressed() && inputAllowed && !Mission.canStartQuest()) {
            switch (GameState.screenMode) {
                case 0: {
                    if (UiHelper.isTutorialStep(10)) {
                    }
                    VillageObject target = pickHoveredElement();
                    // In tutorial steps 6, 10 and 12, a press on an actor whose type is not the
                    // expected one is ignored.
                    if (UiHelper.isTutorialActive() && target != null
                            && (UiHelper.isTutorialStep(6) && target.typeId != GameState.itemTable[0][0]
                                    || UiHelper.isTutorialStep(10) && target.typeId != GameState.altItemTable[0][0]
                                    || UiHelper.isTutorialStep(12) && target.typeId != GameState.itemTable[0][0])) {
                        break;
                    }
                    boolean validHit = true;
                    // An actor of shape 1 or 2 standing on an invalid tile counts as no hit, so
                    // the press falls through to node selection.
                    if (target != null && (target.getShape() == 1 || target.getShape() == 2)
                            && !GameLoop.isTileValid(target.getTileX(), target.getTileY())) {
                        validHit = false;
                    }
                    if (!validHit) {
                        target = null;
                    }
                    if (target != null) {
                        target.setFlag(128);
                        GameState.hoveredObject = target;
                        break;
                    }
                    if (GameLoop.isMainMode()) {
                        boolean findTarget = true;
                        if (UiHelper.isTutorialActive()) {
                            findTarget = false;
                        }
                        int idx;
                        // A press on empty ground in main mode remembers the node under the cursor
                        // tile when canPlace allows it. On release, canPlace is checked again
                        // before screen 1 opens.
                        if (findTarget && GameLoop.isTileValid(GameState.tileX, GameState.tileY)
                                && (idx = tileIndexAt(GameState.tileX, GameState.tileY)) >= 0 && canPlace(idx)) {
                            GameState.hoverIndex = idx;
                        }
                    }
                    break;
                }
                case 3:
                    if (GameState.focusObject == null) {
                        GameState.hoveredObject = pickHoveredElement();
                        break;
                    }
                    if (GameState.focusObject.containsPoint(GameState.cursorX, GameState.cursorY)) {
                        GameState.hoveredObject = GameState.focusObject;
                        break;
                    }
                    GameState.hoveredObject = null;
                    break;
                default:
                    break;
            }
        }
        // Dragging on screen 0 cancels the press; on screen 3, dragging the focused object starts
        // moving it.
        if (GameCanvas.isDragging() && inputAllowed && !Mission.canStartQuest()) {
            switch (GameState.screenMode) {
                case 0:
                    if (GameState.hoveredObject != null) {
                        GameState.hoveredObject.release();
                        GameState.hoveredObject = null;
                    }
                    GameState.hoverIndex = -1;
                    break;
                case 3:
                    if (GameState.hoveredObject != null && GameState.hoveredObject == GameState.focusObject) {
                        GameState.holdingTarget = true;
                        GameFlow.startMove(GameState.tileX, GameState.tileY, true);
                        GameFlow.beginMove();
                    }
                    break;
                default:
                    break;
            }
        }
        if (GameCanvas.isReleased() && inputAllowed) {
            switch (GameState.screenMode) {
                case 0:
                    // On release, screen 0 opens KungfuFishGame for an actor with a menu and sets
                    // flag 512 on any pressed actor.
                    if (GameState.hoveredObject != null) {
                        if (GameState.hoveredObject.hasMenu()) {
                            KungfuFishGame.openFor(GameState.hoveredObject);
                        }
                        GameState.hoveredObject.setFlag(512);
                    } else if (GameState.hoverIndex >= 0 && canPlace(GameState.hoverIndex)
                            && !UiHelper.isTutorialActive()) {
                        UiHelper.playSound(83);
                        GameLoop.setScreen(1);
                    }
                    GameState.hoveredObject = null;
                    return;
                case 3:
                    if (GameState.holdingTarget) {
                        GameFlow.finishMove();
                    }
                    GameState.holdingTarget = false;
                    GameState.hoveredObject = null;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * While input 3 is held on the tab strip, the first column edge whose y is greater than the
     * pointer's picks a step from tabSteps. selectTab then moves that many tabs from the current
     * one, clamped to 0..5.
     */
    private static void handleTabTap() {
        GameState.tabBarPressed = GameState.isInsidePanel(11, 0, 0, 0);
        int targetTab = -1;
        if (GameCanvas.isPressed()) {
            GameState.tabBarDragging = GameState.tabBarPressed;
        }
        if (Gfx.hasInput(3) && GameState.tabBarDragging) {
            for (int idx = 0; idx < 6; idx++) {
                if (GameCanvas.pointerY < GameState.columnEdges[idx]) {
                    targetTab = idx;
                    break;
                }
            }
            if (targetTab >= 0 && targetTab <= 5) {
                selectTab(currentTab() + ScreenController.tabSteps[targetTab]);
            }
        }
    }

    /**
     * Runs button input for panel 19 buttons 2..6; nothing is drawn here.
     */
    private static void drawFooterBanner() {
        handleButtons(19, 2, 6, 0, 0, -1);
    }

    /**
     * Works out firstIndex and lastIndex, the cells drawn for the current scroll. A positive sum
     * of scroll and header falls back to the first page. Rows are cellHeight + 5 apart; two rows
     * are drawn while the part of a row scrolled out leaves room for them, otherwise three.
     */
    private static void updateVisibleRange() {
        GameState.visibleRows = 2;
        if (GameState.scrollOffset + GameState.pageCounts[currentTab()] * GameState.cellStep > 0) {
            computeVisibleRange();
            return;
        }
        int scrolled = GameCanvas.abs(GameState.scrollOffset + GameState.pageCounts[currentTab()] * GameState.cellStep);
        // With cellHeight 60, scrollMax 100 and 70 scrolled: 70 % 65 = 5 is below 2 * 65 - 100 + 5
        // = 35, so two rows from index 3 are drawn (3..8). 110 scrolled leaves 45, so three rows
        // are drawn, 3..11.
        if (scrolled % (GameState.cellHeight + 5)
                < GameState.visibleRows * (GameState.cellHeight + 5) - GameState.scrollMax + 5) {
            GameState.firstIndex = scrolled / (GameState.cellHeight + 5) * 3;
            GameState.lastIndex = GameState.firstIndex + ((GameState.visibleRows * 3) - 1);
        } else if (scrolled % (GameState.cellHeight + 5) < GameState.cellHeight + 5) {
            GameState.visibleRows = 3;
            GameState.firstIndex = scrolled / (GameState.cellHeight + 5) * 3;
            GameState.lastIndex = GameState.firstIndex + ((GameState.visibleRows * 3) - 1);
        }
        // Both ends are clamped to the tab's count, and for tab 1 also to listSize.
        if (GameState.firstIndex >= GameState.categoryCounts[currentTab()]) {
            GameState.firstIndex = GameState.categoryCounts[currentTab()] - 1;
        }
        if (GameState.lastIndex >= GameState.categoryCounts[currentTab()]) {
            GameState.lastIndex = GameState.categoryCounts[currentTab()] - 1;
        }
        if (currentTab() == 1 && GameState.lastIndex >= GameState.listSize) {
            GameState.lastIndex = GameState.listSize - 1;
        }
    }

    /**
     * Runs button input for elements 4..14 of every visible cell at its position, skipping the
     * selected slot in upgrade mode, then updates scrolling.
     */
    private static void drawVisibleCells() {
        if (currentTab() == 0 && GameState.dataCount <= 0) {
            return;
        }
        for (int i = GameState.firstIndex; i <= GameState.lastIndex; i++) {
            int x = (i % 3) * (GameState.cellWidth + 0);
            int y = (i / 3) * (GameState.cellHeight + 5)
                    + GameState.pageCounts[currentTab()] * GameState.cellStep + GameState.scrollOffset;
            if (!GameState.upgradeMode || GameState.selectedSlot != i) {
                handleButtons(12, 4, 14, x, y, i);
            }
        }
        updateListScroll();
    }

    /**
     * Tears down panels, selections, effects and queues, reloads drawables, and finally makes the
     * home map active. In the tutorial only the tutorial panels and panel 32 are closed.
     */
    public static void resetAllSubsystems() {
        Drawables.releaseAll();
        if (UiHelper.isTutorialActive()) {
            Mission.resetTutorialPanels();
            Mission.closePanel(32);
        } else {
            Mission.closePanel(8);
            Mission.closePanel(4);
            Mission.closePanel(16);
            Mission.closePanel(32);
        }
        Mission.clearAll();
        GameState.pendingSelection = null;
        GameState.selectedObject = null;
        GameState.pendingSelection = null;
        GameState.pendingPath = null;
        GameUi.resetState();
        EffectManager.clearAll();
        GameLoop.clearSelection();
        GameLoop.clearOverlays();
        GameLoop.clearAnimations();
        GameLoop.clearQueue();
        GameUi.clearCache();
        ActorBucket.reset();
        UiHelper.reset();
        UiHelper.clearPending();
        GameState.saveTimer = 0L;
        Gfx.setPaused(false);
        Drawables.reload();
        EffectManager.reset();
        GameState.activeMap = GameState.homeMap;
    }

    /**
     * False only when the neighbour in that direction exists and is opened; a grid edge counts as
     * blocked.
     */
    private static boolean isBlocked(int node, int direction) {
        int neighbor;
        if ((neighbor = neighborIndex(node, direction)) >= 0 && !isNodeExpanded(neighbor)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the item's price and leaves its currency kind in cellKind: the first positive price
     * column wins. A category 2 record with 0 in column 16 and 250 in column 4 costs 250 in kind
     * 2. Kinds 5, 2 and 3 match the elements buildFlagsForUnit shows and the currency purchaseItem
     * charges. cellKind stays -1 for other categories.
     */
    private static int lookupCost(int id) {
        GameState.cellKind = -1;
        int cost = -1;
        int category = idToCategory(id);
        int recordIndex = findRecordField(id, 100);
        switch (category) {
            case 2:
                if (GameState.recordsA[recordIndex][16] > 0) {
                    cost = GameState.recordsA[recordIndex][16];
                    GameState.cellKind = 5;
                } else if (GameState.recordsA[recordIndex][4] > 0) {
                    cost = GameState.recordsA[recordIndex][4];
                    GameState.cellKind = 2;
                } else {
                    cost = GameState.recordsA[recordIndex][3];
                    GameState.cellKind = 3;
                }
                break;
            case 3:
                if (GameState.recordsB[recordIndex][6] > 0) {
                    cost = GameState.recordsB[recordIndex][6];
                    GameState.cellKind = 2;
                } else {
                    cost = GameState.recordsB[recordIndex][5];
                    GameState.cellKind = 3;
                }
                break;
            case 4:
                if (ScreenController.categoryFlags[id / 1000] == 1) {
                    cost = GameState.recordsA[recordIndex][16];
                    GameState.cellKind = 5;
                    break;
                }
                if (GameState.recordsC[recordIndex][9] > 0) {
                    cost = GameState.recordsC[recordIndex][9];
                    GameState.cellKind = 5;
                } else if (GameState.recordsC[recordIndex][6] > 0) {
                    cost = GameState.recordsC[recordIndex][6];
                    GameState.cellKind = 2;
                } else {
                    cost = GameState.recordsC[recordIndex][5];
                    GameState.cellKind = 3;
                }
                break;
            case 5:
                if (GameState.levelTable[recordIndex][5] > 0) {
                    cost = GameState.levelTable[recordIndex][5];
                    GameState.cellKind = 5;
                } else if (GameState.levelTable[recordIndex][4] > 0) {
                    cost = GameState.levelTable[recordIndex][4];
                    GameState.cellKind = 2;
                } else {
                    cost = GameState.levelTable[recordIndex][3];
                    GameState.cellKind = 3;
                }
                break;
            case 9:
                cost = GameState.recordsE[recordIndex][5];
                GameState.cellKind = 2;
                break;
            default:
                break;
        }
        return cost;
    }

    /**
     * Hit-tests buttons first..last of a panel and runs performAction once a press is released. A
     * press stores panel, button and list index in the pressed fields, and the release check reads
     * them. The back key maps each screen to one panel/button pair that is triggered directly.
     */
    public static void handleButtons(int panel, int first, int last, int x, int y, int index) {
        if (panel != -1 && first != -1 && last != -1) {
            for (int btn = first; btn <= last; btn++) {
                if (Gfx.getButtonType(panel, btn) == 1 && DrawUtil.isEnabled(panel, btn)) {
                    // Only enabled buttons of type 1 are tested, and only while the pointer is
                    // held or hovering but not dragging; the first hit wins. Panel 58 button 18
                    // uses the plain panel-area test instead.
                    boolean pointerHeld = (Gfx.hasInput(3) || GameCanvas.isHovering()) && !GameCanvas.isDragging();
                    if (pointerHeld && GameState.isButtonPressed(panel, btn, x, y)) {
                        GameState.pressedPanel = panel;
                        GameState.pressedButton = btn;
                        GameState.pressedIndex = index;
                        break;
                    }
                } else if (panel == 58 && btn == 18) {
                    boolean pointerHeld = (Gfx.hasInput(3) || GameCanvas.isHovering()) && !GameCanvas.isDragging();
                    if (pointerHeld && GameState.isInsidePanel(panel, btn, x, y)) {
                        GameState.pressedPanel = panel;
                        GameState.pressedButton = btn;
                        GameState.pressedIndex = index;
                        break;
                    }
                }
            }
            // When no press is stored, findPressedButton gets a second try over the same range.
            if (GameState.pressedButton == -1) {
                GameState.pressedButton = GameState.findPressedButton(panel, first, last, x, y);
                if (GameState.pressedButton != -1) {
                    GameState.pressedPanel = panel;
                    GameState.pressedIndex = index;
                }
            }
        }
        if (GameState.backPressed) {
            boolean handled = false;
            // With the debug menu open, key 16 zeroes stats 2 and 3 instead of going back.
            if (GameState.debugMenuOpen && GameCanvas.isKeyDown(16)) {
                GameUi.setStat(2, 0);
                GameUi.setStat(3, 0);
                GameUi.setSavedStat(2, 0);
                GameUi.setSavedStat(3, 0);
            } else if (GameState.backPressed) {
                GameState.pressedPanel = -1;
                GameState.pressedButton = -1;
                GameState.pressedIndex = -1;
                if (UiHelper.isTutorialActive() && GameState.screenMode != 12) {
                    UiHelper.playSound(65);
                    UiHelper.skipTutorialStep();
                    return;
                }
                if (GameState.screenMode != 12) {
                    Mission.select(-1);
                }
                // Key code 7 maps each screen to the button its back action stands for. Screen 12
                // chooses by mission state: 0, 1..2, or 3 and above.
                if (GameState.lastKeyCode == 7) {
                    if (GameState.debugMenuOpen) {
                        handled = true;
                        GameState.pressedPanel = 62;
                        GameState.pressedButton = 66;
                        GameState.pressedIndex = -1;
                    } else if (GameState.screenMode == 10) {
                        handled = true;
                        GameState.pressedPanel = 40;
                        GameState.pressedButton = 6;
                        GameState.pressedIndex = -1;
                    } else if (GameState.screenMode == 16) {
                        handled = true;
                        GameState.pressedPanel = 60;
                        GameState.pressedButton = 1;
                        GameState.pressedIndex = -1;
                    } else if (GameState.screenMode == 2) {
                        handled = true;
                        GameState.pressedPanel = 9;
                        GameState.pressedButton = 2;
                        GameState.pressedIndex = -1;
                    } else if (GameState.screenMode == 4) {
                        handled = true;
                        GameState.pressedPanel = 19;
                        GameState.pressedButton = 6;
                        GameState.pressedIndex = -1;
                    } else if (GameState.screenMode == 17) {
                        handled = true;
                        GameState.pressedPanel = 67;
                        GameState.pressedButton = 18;
                        GameState.pressedIndex = index;
                    } else if (GameState.screenMode == 11) {
                        handled = true;
                        if (GameState.expansionPending) {
                            GameState.pressedPanel = 35;
                            GameState.pressedButton = 2;
                            GameState.pressedIndex = -1;
                        } else {
                            GameState.pressedPanel = 34;
                            GameState.pressedButton = 4;
                            GameState.pressedIndex = -1;
                        }
                    } else if (GameState.screenMode == 12 && Mission.getState(Mission.currentMission()) == 0) {
                        handled = true;
                        GameState.pressedPanel = 48;
                        GameState.pressedButton = 2;
                        GameState.pressedIndex = -1;
                    } else if (GameState.screenMode == 12 && Mission.getState(Mission.currentMission()) >= 1
                            && Mission.getState(Mission.currentMission()) <= 2) {
                        handled = true;
                        GameState.pressedPanel = 49;
                        GameState.pressedButton = 0;
                        GameState.pressedIndex = -1;
                    } else {
                        // Any other screen returns to returnScreen without an action, unless
                        // backBlocked is set.
                        if (GameState.screenMode != 12 || Mission.getState(Mission.currentMission()) < 3) {
                            if (GameState.backBlocked) {
                                return;
                            }
                            UiHelper.playSound(65);
                            GameLoop.setScreen(GameState.returnScreen);
                            return;
                        }
                        handled = true;
                        GameState.pressedPanel = 65;
                        GameState.pressedButton = 3;
                        GameState.pressedIndex = -1;
                    }
                }
            }
            // A mapped back action runs at once with its click or confirm sound; screen 12 gets no
            // sound here.
            if (handled && GameState.pressedPanel != -1 && GameState.pressedButton != -1
                    && (GameState.pressedIndex != -1 || index < 0)) {
                if (GameState.screenMode != 12) {
                    if (PanelHelper.isConfirmButton(GameState.pressedPanel, GameState.pressedButton, GameState.pressedIndex)) {
                        PanelHelper.playConfirm();
                    } else {
                        PanelHelper.playClick();
                    }
                }
                performAction(GameState.pressedPanel, GameState.pressedButton, GameState.pressedIndex);
                return;
            }
        }
        // The normal path: a stored press fires on release while buttons are enabled. For calls
        // with a list index, the press must also carry an index.
        if (GameState.buttonsEnabled && GameCanvas.isReleased() && GameState.pressedPanel != -1
                && GameState.pressedButton != -1
                && (GameState.pressedIndex != -1 || index < 0)) {
            if (GameState.screenMode != 12) {
                if (PanelHelper.isConfirmButton(GameState.pressedPanel, GameState.pressedButton, GameState.pressedIndex)) {
                    PanelHelper.playConfirm();
                } else {
                    PanelHelper.playClick();
                }
            }
            performAction(GameState.pressedPanel, GameState.pressedButton, GameState.pressedIndex);
        }
    }

    /**
     * Draws a pointer at the highlighted cell while its tab is shown. Columns 0 and 1 put it at
     * the right edge of element 10's rectangle pointing in direction 2, and column 2 at the left
     * edge pointing in direction 3. y is the row position plus the element's vertical centre.
     */
    private static void drawSelectionPointer() {
        if (GameState.highlightTab == currentTab() && GameState.highlightIndex != -1) {
            Gfx.getButtonRect(GameState.rectBuf, 12, 10, false);
            int x = 0;
            int direction = 0;
            switch (GameState.highlightIndex % 3) {
                case 0:
                case 1:
                    x = (GameState.highlightIndex % 3) * (GameState.cellWidth + 0) + GameState.rectBuf[2];
                    direction = 2;
                    break;
                case 2:
                    x = (GameState.highlightIndex % 3) * (GameState.cellWidth + 0) + GameState.rectBuf[0];
                    direction = 3;
                    break;
                default:
                    break;
            }
            int y = (GameState.highlightIndex / 3) * (GameState.cellHeight + 5)
                    + GameState.pageCounts[currentTab()] * GameState.cellStep
                    + (GameState.rectBuf[1] + GameState.rectBuf[3]) / 2
                    + GameState.scrollOffset;
            UiHelper.drawPointer(x, y, direction);
        }
    }

    /**
     * Handles one round of shop input: panel 9 buttons, side panel, tab strip, then the list. The
     * pressed fields are cleared before the handlers run. In the tutorial it leaves the tutorial
     * shop and resumes the tutorial instead.
     */
    public static void enterPlayState() {
        GameState.allowHighlight = true;
        if (UiHelper.isTutorialActive()) {
            GameFlow.exitTutorialShop();
            GameFlow.resumeTutorial();
            return;
        }
        GameState.pressedPanel = -1;
        GameState.pressedButton = -1;
        GameState.pressedIndex = -1;
        renderFirstPage();
        handleSidePanel();
        handleTabInput();
        handleListButtons();
    }

    /**
     * Prepares the shop before use, and the order matters. Lists and sale counts come first, then
     * tab geometry (selectTab reads columnCenters) and cell metrics, then selectTab. selectTab
     * zeroes scrollOffset, so the offset is saved and put back. Replace and upgrade modes always
     * open on tab 1 at the top.
     */
    public static void rebuildLayout() {
        if (GameState.replaceMode || GameState.upgradeMode) {
            GameState.scrollOffset = 0;
            setCurrentTab(1);
        }
        // Once the item in itemTable row 140 is used at least twice, tab 4 counts tabLast -
        // tabFirst items.
        if (GameUi.getUsage(GameState.itemTable[140][0]) >= 2) {
            GameState.categoryCounts[4] = ScreenController.tabLast[4] - ScreenController.tabFirst[4];
        }
        buildDailyList();
        buildSaleList();
        computeColumnBounds();
        loadLayoutMetrics();
        int savedOffset = GameState.scrollOffset;
        selectTab(currentTab());
        GameState.scrollOffset = savedOffset;
        updateVisibleRange();
        refreshSlotLocks(currentTab());
        if (!GameState.featureEnabled) {
            Gfx.setProp(10, 4, 14, 0);
            Gfx.setProp(10, 8, 14, 0);
        }
        // exitShop adds the time since this moment to shopTotalTime.
        GameState.shopOpenTime = SystemHelper.currentTimeMillis();
    }

    /**
     * Carries out a pressed panel button. For list panels 12, 20 and 23 the item id is resolved
     * from index first. cursor holds the sound id played at the end: 83 unless a case changes it,
     * with -1 meaning silence. The pressed fields are cleared at the end, though the early returns
     * skip both steps.
     */
    public static void performAction(int panel, int button, int index) {
        int itemId = -1;
        int cursor = 83;
        if (index >= 0) {
            if (panel == 12) {
                if (currentTab() == 0) {
                    if (GameState.dataCount <= 0) {
                        return;
                    }
                    itemId = GameState.dataIds[index];
                } else if (currentTab() == 1) {
                    itemId = GameState.listIds[index];
                } else {
                    itemId = GameState.itemTable[ScreenController.tabFirst[currentTab()] + index][0];
                }
            } else if (panel == 20) {
                itemId = GameState.dialogItems[index][0];
            } else if (panel == 23) {
                itemId = GameState.shopTable[GameState.shopCategory][index];
            }
        }
        int categoryId = idToCategory(itemId);
        // The actions label lets panel 58's inner switch leave the outer switch and skip
        // closeHelp.
        actions:
        switch (panel) {
            case 8:
                if (button == 46) {
                    if (!GameState.saving && !GameState.loading && !GameFlow.hasPendingSave()) {
                        GameLoop.setScreen(0);
                        GameState.exitRequested = true;
                        break;
                    }
                    GameState.openDialog(8, true, false);
                }
                break;
            case 9:
                if (button == 2) {
                    cursor = 65;
                    // Back from the list returns to the calling screen only for screen 4 in shop
                    // mode 1, or screen 6; otherwise it goes to screen 0.
                    if (GameState.returnScreen == 4 && GameState.shopMode == 1 || GameState.returnScreen == 6) {
                        GameLoop.setScreen(GameState.returnScreen);
                    } else {
                        GameLoop.setScreen(0);
                    }
                }
                break;
            case 10:
                if (button == 4) {
                    SystemHelper.setOption(true);
                    break;
                }
                if (button == 8) {
                    SystemHelper.setOption(false);
                    break;
                }
                if (button == 12) {
                    GameUi.showMessage(2, 3344);
                }
                break;
            case 12:
                if (button == 10) {
                    // purchaseToggle flips on every tap. A disabled slot, or a list still coasting
                    // (scrollVelocity not 0), does not buy, so a flick of the list is not taken as
                    // a purchase.
                    GameState.purchaseToggle = !GameState.purchaseToggle;
                    if (GameState.slotDisabled[index]) {
                        cursor = -1;
                        break;
                    }
                    cursor = -1;
                    if (GameState.scrollVelocity != 0) {
                        break;
                    }
                    purchaseItem(itemId);
                }
                break;
            case 14:
                if (button == 1) {
                    useItemOn(GameState.selectedItemId);
                    highlightItem(GameState.selectedItemId);
                }
                break;
            case 19:
                switch (button) {
                    case 2:
                        if (GameState.shopMode == 1) {
                            UiHelper.setShopMode(0);
                            GameState.dialogOpen = true;
                        } else {
                            cursor = -1;
                        }
                        break;
                    case 4:
                        if (GameState.shopMode == 0) {
                            UiHelper.setShopMode(1);
                            GameState.dialogOpen = true;
                        } else {
                            cursor = -1;
                        }
                        break;
                    case 6:
                        cursor = 65;
                        if (!GameState.dialogOpen && GameState.returnScreen == 2 && GameState.shopMode == 0) {
                            GameLoop.setScreen(GameState.returnScreen);
                        } else {
                            GameLoop.setScreen(0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                if (button == 5) {
                    if (GameState.dialogBusy != 0) {
                        break;
                    }
                    VillageObject newActor = null;
                    switch (categoryId) {
                        case 2:
                            newActor = VillageObject.create(1, itemId);
                            break;
                        case 3:
                            newActor = VillageObject.create(2, itemId);
                            break;
                        case 4:
                            newActor = VillageObject.create(4, itemId);
                            break;
                        default:
                            break;
                    }
                    // A new actor that cannot be placed shows message 3391 and is destroyed.
                    if (newActor != null && !GameFlow.placeObject(2, newActor)) {
                        GameUi.showMessage(0, 3391);
                        newActor.destroy();
                    }
                }
                break;
            case 23:
                if (button == 0) {
                    cursor = -1;
                    // Shop states are stored encoded. Decoded 1 and 2 jump to the item in the
                    // list; 3 and 4 need a free slot and enter replace mode, or go to screen 6
                    // when the item already has a slot; 0 or 5 and above do nothing. Owned items
                    // skip all of this.
                    if (GameState.shopLocked != 0
                            || GameUi.decode(GameState.shopStates[GameState.shopCategory][index]) <= 0
                            || GameUi.decode(GameState.shopStates[GameState.shopCategory][index]) >= 5) {
                        break;
                    }
                    if (!UiHelper.isOwned(itemId)) {
                        if (GameUi.decode(GameState.shopStates[GameState.shopCategory][index]) < 3) {
                            int selectedId = GameState.shopTable[GameState.shopCategory][index];
                            useItemOn(selectedId);
                            highlightItem(selectedId);
                        } else {
                            if (GameUi.decode(GameState.shopStates[GameState.shopCategory][index]) >= 5) {
                                break;
                            }
                            if (GameUi.findFreeSlot() >= 0 && GameUi.findSlotOf(itemId) == -1) {
                                GameState.replaceMode = true;
                                GameState.replaceNeedsSlot = true;
                                buildSaleList();
                                int selectedId = GameState.shopTable[GameState.shopCategory][index];
                                useItemOn(selectedId);
                                highlightItem(selectedId);
                            } else if (GameUi.findSlotOf(itemId) != -1) {
                                GameLoop.setScreen(6);
                            } else {
                                GameUi.showNoSlot();
                            }
                        }
                    }
                    cursor = 83;
                }
                break;
            case 34:
                if (button == 4) {
                    cursor = 72;
                    GameUi.addCurrency(3, UiHelper.getRewardAmount());
                    GameLoop.setScreen(0);
                }
                break;
            case 35:
                if (button == 2) {
                    GameState.expansionConfirmed = true;
                    break;
                }
                if (button == 4) {
                    int amount = UiHelper.getExpansionCost();
                    if (GameUi.canAfford(2, amount)) {
                        cursor = 67;
                        GameUi.addCurrency(2, -amount);
                        GameState.expansionPending = false;
                        GameState.expansionCount++;
                        break;
                    }
                    cursor = 65;
                    GameUi.showShortfall(1, 2, amount);
                }
                break;
            case 40:
                if (button == 6) {
                    GameLoop.setScreen(0);
                    cursor = 65;
                    break;
                }
                if (button == 4) {
                    cursor = 72;
                    String blank = "";
                    // blank is as many spaces as the name is long, so a name made only of spaces
                    // is refused below.
                    for (int i = 0; i < GameState.nameInput.length(); i++) {
                        blank = new StringBuffer().append(blank).append(" ").toString();
                    }
                    String lowered = GameState.nameInput.toLowerCase();
                    boolean banned = false;
                    // A word counts as found when removing it shortens the lower-cased name by
                    // exactly the word's length, as a single occurrence does: "xabcy" without
                    // "abc" is "xy", and 5 - 3 = 2.
                    for (int i = 0; i < ScreenController.bannedWords.length; i++) {
                        if (Gfx.replaceAll(lowered, ScreenController.bannedWords[i], "").length()
                                == lowered.length() - ScreenController.bannedWords[i].length()) {
                            banned = true;
                            break;
                        }
                    }
                    if (banned) {
                        GameUi.showMessage(0, 3430);
                        break;
                    }
                    if (GameState.nameInput != blank && GameState.nameInput != null
                            && !GameState.nameInput.equals("") && !GameState.nameInput.equals(blank)) {
                        GameState.playerName = GameState.nameInput;
                        GameLoop.setScreen(0);
                        break;
                    }
                    GameUi.showMessage(0, 164);
                    break;
                }
                // Main keyboard: 8 deletes, 12 adds a space, 14 toggles caps and 68 switches
                // keyboards. Buttons at even offsets from 16 are keys whose letter is the text id
                // in property 11 of the next button. Names stop at 9 characters, and a full name
                // plays sound 74.
                if (button >= 8 && button <= 69) {
                    if (button == 8) {
                        if (GameState.nameInput.length() > 0) {
                            GameState.nameInput = GameState.nameInput.substring(0, GameState.nameInput.length() - 1);
                        }
                        break;
                    }
                    if (button == 14) {
                        GameState.capsLock = !GameState.capsLock;
                        break;
                    }
                    if (button == 12) {
                        if (GameState.nameInput.length() < 9) {
                            GameState.nameInput = new StringBuffer().append(GameState.nameInput).append(" ").toString();
                            break;
                        }
                        cursor = 74;
                        break;
                    }
                    if (button == 68) {
                        GameState.altKeyboard = !GameState.altKeyboard;
                        break;
                    }
                    if ((button - 16) % 2 == 0) {
                        String letter = GameState.getText(Gfx.getProp(panel, button + 1, 11));
                        if (GameState.nameInput.length() < 9) {
                            if (GameState.capsLock) {
                                GameState.nameInput = new StringBuffer().append(GameState.nameInput)
                                        .append(letter.toUpperCase()).toString();
                                break;
                            }
                            GameState.nameInput = new StringBuffer().append(GameState.nameInput)
                                    .append(letter.toLowerCase()).toString();
                            break;
                        }
                        cursor = 74;
                    }
                    break;
                }
                // Alternate keyboard: 92 switches back, 96 deletes, 94 adds a space, and buttons
                // at even offsets from 70 add their letter as written, with no case change.
                if (button >= 70 && button <= 143) {
                    if (button == 92) {
                        GameState.altKeyboard = !GameState.altKeyboard;
                        break;
                    }
                    if (button == 96) {
                        if (GameState.nameInput.length() > 0) {
                            GameState.nameInput = GameState.nameInput.substring(0, GameState.nameInput.length() - 1);
                        }
                        break;
                    }
                    if (button == 94) {
                        if (GameState.nameInput.length() < 9) {
                            GameState.nameInput = new StringBuffer().append(GameState.nameInput).append(" ").toString();
                            break;
                        }
                        cursor = 74;
                        break;
                    }
                    if ((button - 70) % 2 == 0) {
                        if (GameState.nameInput.length() < 9) {
                            String letter = GameState.getText(Gfx.getProp(panel, button + 1, 11));
                            GameState.nameInput = new StringBuffer().append(GameState.nameInput).append(letter).toString();
                            break;
                        }
                        cursor = 74;
                    }
                }
                break;
            case 48:
                if (button == 2) {
                    Mission.setState(Mission.currentMission(), 1);
                }
                break;
            case 49: {
                int missionId = Mission.currentMission();
                int missionState = Mission.getState(missionId);
                if (button == 0) {
                    GameState.selectedMission = -1;
                    cursor = 65;
                    if (UiHelper.isTutorialStep(11)) {
                        UiHelper.advanceTutorial();
                    }
                    if (1 == missionState) {
                        Mission.setState(missionId, 2);
                    }
                    if (PanelHelper.getPending() != -1) {
                        PanelHelper.clearPending();
                    }
                    GameLoop.setScreen(0);
                }
                break;
            }
            case 50: {
                cursor = -1;
                int missionId = Mission.currentMission();
                if (button == 6) {
                    GameState.pendingActionId = 24914;
                    if (UiHelper.isTutorialStep(11)) {
                        UiHelper.advanceTutorial();
                    }
                    PanelHelper.openMission(index);
                    cursor = 83;
                    break;
                }
                if (button == 9) {
                    // addCurrency with a negative amount returns whether the payment was made.
                    // Index 0 completes with outcome 1 and column 16, any other index with outcome
                    // 2 and column 17.
                    int skipCost = Mission.getSkipCost(index);
                    if (GameUi.addCurrency(2, -skipCost)) {
                        if (index == 0) {
                            Mission.complete(missionId, 1, GameState.missionTable[missionId][16]);
                        } else {
                            Mission.complete(missionId, 2, GameState.missionTable[missionId][17]);
                        }
                        cursor = 67;
                        break;
                    }
                    GameUi.showShortfall(2, 2, skipCost);
                    cursor = 74;
                }
                break;
            }
            case 58:
                switch (button) {
                    case 18:
                        // Outside tutorial steps 1 and 9, step 2 advances the tutorial; otherwise
                        // a help page before the last moves on. On the last page the plain break
                        // leaves only the inner switch, so closeHelp runs. In steps 1 and 9 the
                        // last page advances the tutorial.
                        if (!UiHelper.isTutorialStep(1) && !UiHelper.isTutorialStep(9)) {
                            if (UiHelper.isTutorialStep(2)) {
                                UiHelper.advanceTutorial();
                                break actions;
                            }
                            if (GameState.helpPages != null && UiHelper.getPageIndex() <= GameState.helpPages.length - 1) {
                                if (UiHelper.getPageIndex() >= GameState.helpPages.length - 1) {
                                    break;
                                }
                                UiHelper.nextPage();
                            }
                            break actions;
                        }
                        if (GameState.helpPages != null && UiHelper.getPageIndex() < GameState.helpPages.length - 1) {
                            UiHelper.nextPage();
                            break actions;
                        }
                        UiHelper.advanceTutorial();
                        break actions;
                    case 19:
                        break;
                    default:
                        break actions;
                }
                UiHelper.closeHelp();
                break;
            case 60:
                if (button == 1) {
                    cursor = 65;
                    GameLoop.setScreen(0);
                }
                break;
            case 62: {
                int amount = 0;
                switch (button) {
                    case 66:
                        cursor = 65;
                        GameState.debugMenuOpen = false;
                        UiHelper.closeDebugMenu();
                        break;
                    case 32:
                    case 35:
                    case 38: {
                        if (button == 32) {
                            GameState.debugToggle = !GameState.debugToggle;
                            amount = 1000;
                        } else if (button == 35) {
                            amount = 10000;
                        } else if (button == 38) {
                            amount = 100;
                        }
                        int total;
                        // Debug increments cap each stat: stat 2 at 9999999, stat 3 at 999999999
                        // and stat 5 at 99999.
                        if ((total = GameUi.getStat(2) + amount) > 9999999) {
                            total = 9999999;
                        }
                        GameUi.setStat(2, total);
                        GameUi.setSavedStat(2, total);
                        GameUi.saveStat(2);
                        break;
                    }
                    case 41:
                    case 44:
                    case 47: {
                        if (button == 41) {
                            amount = 100000;
                        } else if (button == 44) {
                            amount = 1000000;
                        } else if (button == 47) {
                            amount = 10000;
                        }
                        int total;
                        if ((total = GameUi.getStat(3) + amount) > 999999999) {
                            total = 999999999;
                        }
                        GameUi.setStat(3, total);
                        GameUi.setSavedStat(3, total);
                        GameUi.saveStat(3);
                        break;
                    }
                    case 50:
                    case 53: {
                        if (button == 50) {
                            amount = 100;
                        } else if (button == 53) {
                            amount = 10;
                        }
                        int total;
                        if ((total = GameUi.getStat(5) + amount) > 99999) {
                            total = 99999;
                        }
                        GameUi.setStat(5, total);
                        GameUi.setSavedStat(5, total);
                        GameUi.saveStat(5);
                        break;
                    }
                    case 56:
                    case 59:
                        if (button == 56) {
                            amount = 100;
                        } else if (button == 59) {
                            amount = 1000;
                        }
                        GameUi.addCurrency(1, amount);
                        break;
                    case 62:
                        GameUi.setStat(3, 0);
                        GameUi.setSavedStat(3, 0);
                        GameUi.saveStat(3);
                        GameUi.setStat(2, 0);
                        GameUi.setSavedStat(2, 0);
                        GameUi.saveStat(2);
                        break;
                    case 20:
                        // These time offsets add one day, one hour, ten minutes or one minute, in
                        // milliseconds.
                        GameState.timeOffset += 86400000L;
                        break;
                    case 23:
                        GameState.timeOffset += 3600000L;
                        break;
                    case 26:
                        GameState.timeOffset += 600000L;
                        break;
                    case 29:
                        GameState.timeOffset += 60000L;
                        break;
                    case 12:
                        PanelHelper.setDebug(GameState.debugFlag = !GameState.debugFlag);
                        break;
                    case 2:
                        break;
                    case 5:
                        GameState.showAllItems = !GameState.showAllItems;
                        break;
                    case 8: {
                        int level;
                        // Raises the level by one, up to 50, and sets stat 1 to one below the new
                        // level's expForLevel value.
                        if ((level = GameUi.getLevelValue()) >= 50) {
                            return;
                        }
                        level++;
                        GameUi.setStat(0, level);
                        GameUi.setSavedStat(0, level);
                        int levelExp = GameUi.expForLevel(level);
                        GameUi.levelExp = GameUi.expForLevel(level);
                        GameUi.setStat(1, levelExp - 1);
                        GameUi.setSavedStat(1, levelExp - 1);
                        GameState.setProgress(22, level);
                        refreshSelectionIndex();
                        break;
                    }
                    case 18:
                        UiHelper.resetTutorial();
                        break;
                    case 14:
                        GameState.debugOverlay = !GameState.debugOverlay;
                        break;
                    case 10:
                        SystemHelper.debugAction();
                        break;
                    default:
                        break;
                }
                break;
            }
            case 65:
                if (button == 3) {
                    cursor = 72;
                    if (UiHelper.isTutorialStep(12)) {
                        UiHelper.advanceTutorial();
                    }
                    if (GameState.returnScreen == 3) {
                        GameLoop.setScreen(GameState.returnScreen);
                    } else {
                        GameLoop.setScreen(0);
                    }
                    Mission.select(-1);
                    GameState.selectedMission = -1;
                }
                break;
            case 67:
                switch (button) {
                    case 18:
                    case 22:
                        cursor = 72;
                        GameLoop.setScreen(0);
                        UiHelper.closeMissionPanel();
                        break;
                    default:
                        break;
                }
                if (GameState.autoClose) {
                    cursor = 72;
                    GameLoop.setScreen(0);
                    UiHelper.closeMissionPanel();
                }
                break;
            case 77:
                switch (button) {
                    case 1:
                        // Keypad digits sit on odd buttons 1..19, where button 2d + 1 appends
                        // digit d. A digit is appended only while the code is below 10000, so the
                        // code holds at most five digits. 21 clears it, 23 drops the last digit
                        // and 28 applies it.
                        if (GameState.debugCode < 10000) {
                            GameState.debugCode = (GameState.debugCode * 10) + 0;
                        }
                        break;
                    case 3:
                        if (GameState.debugCode < 10000) {
                            GameState.debugCode = (GameState.debugCode * 10) + 1;
                        }
                        break;
                    case 5:
                        if (GameState.debugCode < 10000) {
                            GameState.debugCode = (GameState.debugCode * 10) + 2;
                        }
                        break;
                    case 7:
                        if (GameState.debugCode < 10000) {
                            GameState.debugCode = (GameState.debugCode * 10) + 3;
                        }
                        break;
                    case 9:
                        if (GameState.debugCode < 10000) {
                            GameState.debugCode = (GameState.debugCode * 10) + 4;
                        }
                        break;
                    case 11:
                        if (GameState.debugCode < 10000) {
                            GameState.debugCode = (GameState.debugCode * 10) + 5;
                        }
                        break;
                    case 13:
                        if (GameState.debugCode < 10000) {
                            GameState.debugCode = (GameState.debugCode * 10) + 6;
                        }
                        break;
                    case 15:
                        if (GameState.debugCode < 10000) {
                            GameState.debugCode = (GameState.debugCode * 10) + 7;
                        }
                        break;
                    case 17:
                        if (GameState.debugCode < 10000) {
                            GameState.debugCode = (GameState.debugCode * 10) + 8;
                        }
                        break;
                    case 19:
                        if (GameState.debugCode < 10000) {
                            GameState.debugCode = (GameState.debugCode * 10) + 9;
                        }
                        break;
                    case 21:
                        GameState.debugCode = 0;
                        break;
                    case 23:
                        GameState.debugCode /= 10;
                        break;
                    case 28:
                        GameState.applyCode(GameState.debugCode);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Plays the sound the chosen case left in cursor.
        if (cursor != -1) {
            UiHelper.playSound(cursor);
        }
        GameState.pressedPanel = -1;
        GameState.pressedButton = -1;
        GameState.pressedIndex = -1;
    }

    /**
     * True only when every corner node of the w by h tile area is opened. A 1 by 1 area, or one
     * with a non-positive side, checks only its origin. A corner off the grid reads as unopened
     * through isNodeExpanded, so the area is refused.
     */
    public static boolean canPlaceAt(int x, int y, int w, int h) {
        int i5;
        if (isNodeExpanded(i5 = tileIndexAt(x, y))) {
            return false;
        }
        if (w > 0 && h > 0 && (w != 1 || h != 1)) {
            int i6;
            if (isNodeExpanded(i6 = tileIndexAt(x + w - 1, y))) {
                return false;
            }
            int i7;
            if (isNodeExpanded(i7 = tileIndexAt(x, y + h - 1))) {
                return false;
            }
            int i8;
            if (isNodeExpanded(i8 = tileIndexAt(x + w - 1, y + h - 1))) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Drops the dialog list and fills the 22 by 13 shop states with an encoded 0, a value
     * performAction treats as inactive.
     */
    public static void resetShopStates() {
        GameState.dialogItems = (int[][]) null;
        GameState.shopStates = new int[22][13];
        for (int i = 0; i < 22; i++) {
            for (int j = 0; j < 13; j++) {
                GameState.shopStates[i][j] = GameUi.encode(0);
            }
        }
    }

    /**
     * Chooses the icon sprite and frame for a panel's item-dependent icon element and stores them
     * in iconSet and iconFrame, falling back to applyItemIcon when a table entry is negative. When
     * both are valid they are written to element properties 5 and 7, and iconScale becomes the fit
     * of the element's rectangle into a box: 33 for panels 5, 8 and 50, 60 for 20, 21 and 23, and
     * 69 otherwise. Otherwise iconScale is 100.
     */
    public static void setCursorTarget(int graphicsId, int frameIndex, int itemId) {
        GameState.iconSet = -1;
        GameState.iconFrame = -1;
        switch (graphicsId) {
            case 5:
                if (frameIndex == 10) {
                    // For mission ids below 308: once progress reaches column 16 and column 14 is
                    // set, the icon comes from columns 7 and 8, falling back to the item in column
                    // 20. Otherwise it comes from columns 5 and 6, falling back to column 19.
                    if (itemId >= 0 && itemId < 308) {
                        int required = GameState.missionTable[itemId][16];
                        if (Mission.getProgress(0, itemId) >= required && GameState.missionTable[itemId][14] != -1) {
                            GameState.iconSet = GameState.missionTable[itemId][7];
                            GameState.iconFrame = GameState.missionTable[itemId][8];
                            if (GameState.iconSet < 0 || GameState.iconFrame < 0) {
                                applyItemIcon(GameState.missionTable[itemId][20]);
                            }
                        } else {
                            GameState.iconSet = GameState.missionTable[itemId][5];
                            GameState.iconFrame = GameState.missionTable[itemId][6];
                            if (GameState.iconSet < 0 || GameState.iconFrame < 0) {
                                applyItemIcon(GameState.missionTable[itemId][19]);
                            }
                        }
                    }
                    // iconStyle comes from the column 19 item: 2 for the id in recordsC row 30, 1
                    // for row 38. Any other item leaves iconStyle unchanged.
                    if (GameState.missionTable[itemId][19] == GameState.recordsC[30][0]) {
                        GameState.iconStyle = 2;
                        break;
                    }
                    if (GameState.missionTable[itemId][19] == GameState.recordsC[38][0]) {
                        GameState.iconStyle = 1;
                    }
                }
                break;
            case 8:
                if (frameIndex == 36) {
                    if (itemId >= 0 && itemId < 308) {
                        int required = GameState.missionTable[itemId][16];
                        if (Mission.getProgress(0, itemId) >= required && GameState.missionTable[itemId][14] != -1) {
                            GameState.iconSet = GameState.missionTable[itemId][7];
                            GameState.iconFrame = GameState.missionTable[itemId][8];
                            if (GameState.iconSet < 0 || GameState.iconFrame < 0) {
                                applyItemIcon(GameState.missionTable[itemId][20]);
                            }
                        } else {
                            GameState.iconSet = GameState.missionTable[itemId][5];
                            GameState.iconFrame = GameState.missionTable[itemId][6];
                            if (GameState.iconSet < 0 || GameState.iconFrame < 0) {
                                applyItemIcon(GameState.missionTable[itemId][19]);
                            }
                        }
                    }
                    if (GameState.missionTable[itemId][19] == GameState.recordsC[30][0]) {
                        GameState.iconStyle = 2;
                        break;
                    }
                    if (GameState.missionTable[itemId][19] == GameState.recordsC[38][0]) {
                        GameState.iconStyle = 1;
                    }
                }
                break;
            case 11:
                if (frameIndex == 15) {
                    GameState.iconSet = ScreenController.tabIcons[currentTab()][0];
                    GameState.iconFrame = ScreenController.tabIcons[currentTab()][1];
                }
                break;
            case 12:
                if (frameIndex == 6) {
                    applyItemIcon(itemId);
                }
                break;
            case 20:
                if (frameIndex == 3) {
                    applyItemIcon(itemId);
                }
                break;
            case 21:
                if (frameIndex == 7) {
                    applyItemIcon(itemId);
                }
                break;
            case 23:
                switch (frameIndex) {
                    case 3:
                        applyItemIcon(itemId);
                        break;
                    case 12:
                        // Price icon: lookupCost sets cellKind, and kind 2 picks frame 40 of set
                        // 11, while any other kind picks frame 37.
                        lookupCost(itemId);
                        if (GameState.cellKind == 2) {
                            GameState.iconSet = 11;
                            GameState.iconFrame = 40;
                        } else {
                            GameState.iconSet = 11;
                            GameState.iconFrame = 37;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 33:
                if (frameIndex == 0) {
                    if (GameState.selectedReward != -1) {
                        GameState.iconSet = ScreenController.bonusIcons[GameState.selectedReward][0];
                        GameState.iconFrame = ScreenController.bonusIcons[GameState.selectedReward][1];
                    }
                    break;
                }
                if (frameIndex == 2) {
                    // The reward slot cycles through five values: item 7 gives slot 2 and
                    // rewardIcons[1], and slot 0 sets no icon.
                    int slot = itemId % 5;
                    switch (slot) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            GameState.iconSet = ScreenController.rewardIcons[slot - 1][0];
                            GameState.iconFrame = ScreenController.rewardIcons[slot - 1][1];
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 47: {
                int missionId = Mission.currentMission();
                if (frameIndex == 2) {
                    // Missions group by the ten-thousands of column 0, so 30012 is group 3 and
                    // uses icon row 2.
                    int group = GameState.missionTable[missionId][0] / 10000;
                    GameState.iconSet = ScreenController.missionIcons[group - 1][0];
                    GameState.iconFrame = ScreenController.missionIcons[group - 1][1];
                }
                break;
            }
            case 50:
                if (frameIndex == 1) {
                    if (itemId == 0) {
                        GameState.iconSet = GameState.missionTable[Mission.currentMission()][5];
                        GameState.iconFrame = GameState.missionTable[Mission.currentMission()][6];
                        if (GameState.iconSet >= 0 && GameState.iconFrame >= 0) {
                            break;
                        }
                        applyItemIcon(GameState.missionTable[Mission.currentMission()][19]);
                        break;
                    }
                    GameState.iconSet = GameState.missionTable[Mission.currentMission()][7];
                    GameState.iconFrame = GameState.missionTable[Mission.currentMission()][8];
                    if (GameState.iconSet >= 0 && GameState.iconFrame >= 0) {
                        break;
                    }
                    applyItemIcon(GameState.missionTable[Mission.currentMission()][20]);
                }
                break;
            case 66: {
                int missionId = Mission.currentMission();
                switch (frameIndex) {
                    case 5:
                        // The decoded state of each goal row picks a fixed icon of set 11 for 0, 1
                        // and 2, and the icon of the mission's column 12 item for 3.
                        if (GameUi.decode(GameState.missionGoals[0][1]) == 0) {
                            GameState.iconSet = 11;
                            GameState.iconFrame = 17;
                        } else if (GameUi.decode(GameState.missionGoals[0][1]) == 1) {
                            GameState.iconSet = 11;
                            GameState.iconFrame = 42;
                        } else if (GameUi.decode(GameState.missionGoals[0][1]) == 2) {
                            GameState.iconSet = 11;
                            GameState.iconFrame = 34;
                        } else if (GameUi.decode(GameState.missionGoals[0][1]) == 3) {
                            applyItemIcon(GameState.missionTable[missionId][12]);
                        }
                        break;
                    case 8:
                        if (GameUi.decode(GameState.missionGoals[1][1]) == 0) {
                            GameState.iconSet = 11;
                            GameState.iconFrame = 17;
                        } else if (GameUi.decode(GameState.missionGoals[1][1]) == 1) {
                            GameState.iconSet = 11;
                            GameState.iconFrame = 42;
                        } else if (GameUi.decode(GameState.missionGoals[1][1]) == 2) {
                            GameState.iconSet = 11;
                            GameState.iconFrame = 34;
                        } else if (GameUi.decode(GameState.missionGoals[1][1]) == 3) {
                            applyItemIcon(GameState.missionTable[missionId][12]);
                        }
                        break;
                    case 11:
                        if (GameUi.decode(GameState.missionGoals[2][1]) == 0) {
                            GameState.iconSet = 11;
                            GameState.iconFrame = 17;
                        } else if (GameUi.decode(GameState.missionGoals[2][1]) == 1) {
                            GameState.iconSet = 11;
                            GameState.iconFrame = 42;
                        } else if (GameUi.decode(GameState.missionGoals[2][1]) == 2) {
                            GameState.iconSet = 11;
                            GameState.iconFrame = 34;
                        } else if (GameUi.decode(GameState.missionGoals[2][1]) == 3) {
                            applyItemIcon(GameState.missionTable[missionId][12]);
                        }
                        break;
                    case 2: {
                        int group = GameState.missionTable[missionId][0] / 10000;
                        GameState.iconSet = ScreenController.missionIcons[group - 1][0];
                        GameState.iconFrame = ScreenController.missionIcons[group - 1][1];
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 67:
                if (frameIndex == 16) {
                    applyItemIcon(itemId);
                }
                break;
            case 68:
                if (frameIndex == 1) {
                    // Offer mode shows offer row 0; otherwise the current offerIndex row is shown.
                    if (GameState.offerMode) {
                        GameState.iconSet = GameState.offerTable[0][2];
                        GameState.iconFrame = GameState.offerTable[0][3];
                    } else {
                        GameState.iconSet = GameState.offerTable[GameState.offerIndex][2];
                        GameState.iconFrame = GameState.offerTable[GameState.offerIndex][3];
                    }
                }
                break;
            default:
                break;
        }
        if (GameState.iconSet >= 0 && GameState.iconFrame >= 0) {
            int minTextWidth = 69;
            int maxTextWidth = 69;
            switch (graphicsId) {
                case 5:
                case 8:
                case 50:
                    minTextWidth = 33;
                    maxTextWidth = 33;
                    break;
                case 12:
                    minTextWidth = 69;
                    maxTextWidth = 69;
                    break;
                case 20:
                    minTextWidth = 60;
                    maxTextWidth = 60;
                    break;
                case 21:
                case 23:
                    minTextWidth = 60;
                    maxTextWidth = 60;
                    break;
                default:
                    break;
            }
            Gfx.setProp(graphicsId, frameIndex, 5, GameState.iconSet);
            Gfx.setProp(graphicsId, frameIndex, 7, GameState.iconFrame);
            Gfx.getButtonRect(GameState.rectBuf, graphicsId, frameIndex, false);
            GameState.iconScale = computeTextWidth(minTextWidth, maxTextWidth, GameState.rectBuf);
            return;
        }
        GameState.iconScale = 100;
    }

    /**
     * Scrolls the list vertically by pointer drag and lets it coast. The visible range and scroll
     * limit are refreshed first, so the clamps below use the current scrollMin.
     */
    private static void updateListScroll() {
        updateVisibleRange();
        updateScrollLimit(currentTab());
        GameState.listPressed = GameState.isInsidePanel(12, 0, 0, 0);
        if (GameCanvas.isPressed()) {
            GameState.listDragging = GameState.listPressed;
        }
        // The drag stays active after release while the list still moves, which is what lets it
        // coast.
        if (GameCanvas.isReleased() && GameState.scrollVelocity == 0) {
            GameState.listDragging = false;
        }
        if (GameCanvas.isDragging() && GameState.listDragging) {
            // Highlighting is off while dragging. Every tenth sample stores the horizontal delta
            // and the velocity, and highlighting comes back only while both equal the stored ones.
            GameState.scrollSampleCount++;
            GameState.allowHighlight = false;
            if (GameState.scrollSampleCount >= 10) {
                GameState.lastDragDeltaX = GameCanvas.pointerX - GameCanvas.lastPointerX;
                GameState.lastVelocity = GameState.scrollVelocity;
                GameState.scrollSampleCount = 0;
            }
            if (GameState.lastVelocity == GameState.scrollVelocity
                    && GameState.lastDragDeltaX == GameCanvas.pointerX - GameCanvas.lastPointerX) {
                GameState.allowHighlight = true;
            }
            GameState.scrollVelocity = GameCanvas.pointerY - GameCanvas.lastPointerY;
            // Resting below scrollMin sets a velocity that carries the list back up to the limit.
            if (GameState.scrollVelocity == 0 && GameState.scrollOffset < GameState.scrollMin) {
                GameState.scrollVelocity = GameState.scrollMin - GameState.scrollOffset;
            }
        }
        if (GameState.scrollVelocity != 0 && GameState.listDragging) {
            GameState.scrollOffset += GameState.scrollVelocity;
            // scrollOffset stays within scrollMin..0.
            if (GameState.scrollOffset > 0) {
                GameState.scrollOffset = 0;
            } else if (GameState.scrollOffset < GameState.scrollMin) {
                GameState.scrollOffset = GameState.scrollMin;
            }
        }
        // let the list coast to a stop
        if (GameState.scrollVelocity != 0) {
            // Integer decay by 4/5, so a velocity of 10 goes 8, 6, 4, 3, 2, 1, 0.
            GameState.scrollVelocity = (GameState.scrollVelocity * 4) / 5;
        }
    }

    /**
     * Converts the pointer to world coordinates by adding layer 0's scroll, then to tile
     * coordinates. While the pointer is inactive the last values are kept.
     */
    public static void updateCursorTile() {
        if (Gfx.isPointerActive()) {
            GameState.cursorX = GameCanvas.pointerX + GameSprite.getScrollX(0);
            GameState.cursorY = GameCanvas.pointerY + GameSprite.getScrollY(0);
            GameState.tileX = GameLoop.screenToTileX(GameState.cursorX, GameState.cursorY);
            GameState.tileY = GameLoop.worldToTileY(GameState.cursorX, GameState.cursorY);
        }
    }

    /**
     * Draws in this order: top panel, side panel, tab strip, then the list, which sets and resets
     * its own clip.
     */
    public static void drawShopScreen() {
        initTurnPanel();
        drawSidePanel();
        drawFooterPanel();
        drawListPanel();
    }

    /**
     * Rebuilds slotDisabled, sized to categoryCounts[1], from canShowItem for the tab's items,
     * indexed from the tab's first row. Tab 0 returns before checking anything, so all its slots
     * stay enabled.
     */
    private static void refreshSlotLocks(int tab) {
        GameState.slotDisabled = new boolean[GameState.categoryCounts[1]];
        int start = ScreenController.tabFirst[tab];
        int end = ScreenController.tabLast[tab];
        if (tab == 1) {
            end = GameState.listSize - 1;
        }
        for (int i = start; i <= end; i++) {
            if (tab == 0) {
                return;
            }
            int id = GameState.itemTable[i][0];
            if (tab == 1) {
                id = GameState.listIds[i];
            }
            GameState.slotDisabled[i - ScreenController.tabFirst[tab]] = canShowItem(id);
        }
    }

    /**
     * Draws buttons 14..16, plus 17 and 18 when the current tab has a badge.
     */
    private static void drawTabButtons() {
        int tab = currentTab();
        int lastButton = 16;
        if (GameState.tabBadges != null && GameState.tabBadges[tab] > 0) {
            lastButton = 18;
        }
        drawPanelRange(11, 14, lastButton, 0, 0, -1, -1);
    }

    /**
     * Sets iconSet and iconFrame to the item's own icon, with tab 0's icon as the default. The
     * record columns depend on the category, and category 2 uses frame column 18 in replace mode.
     * Only a complete icon replaces the default, and only then is iconStyle written, as -1 for
     * categories without a style column.
     */
    private static void applyItemIcon(int id) {
        int kind = idToCategory(id);
        int idx = findRecordField(id, 100);
        int iconSet = -1;
        int iconFrame = -1;
        int style = -1;
        GameState.iconSet = ScreenController.tabIcons[0][0];
        GameState.iconFrame = ScreenController.tabIcons[0][1];
        if (kind >= 0 && idx >= 0) {
            switch (kind) {
                case 2:
                    iconSet = GameState.recordsA[idx][12];
                    if (GameState.replaceMode) {
                        iconFrame = GameState.recordsA[idx][18];
                    } else {
                        iconFrame = GameState.recordsA[idx][13];
                    }
                    style = GameState.recordsA[idx][17];
                    break;
                case 3:
                    iconSet = GameState.recordsB[idx][10];
                    iconFrame = GameState.recordsB[idx][11];
                    break;
                case 4:
                    iconSet = GameState.recordsC[idx][11];
                    iconFrame = GameState.recordsC[idx][12];
                    style = GameState.recordsC[idx][16];
                    break;
                case 9:
                    iconSet = GameState.recordsE[idx][1];
                    iconFrame = GameState.recordsE[idx][2];
                    break;
                default:
                    break;
            }
            if (iconSet >= 0 && iconFrame >= 0) {
                GameState.iconSet = iconSet;
                GameState.iconFrame = iconFrame;
                GameState.iconStyle = style;
            }
        }
    }

    /**
     * True when the stored press matches this panel and button, and also the index unless itemId
     * is negative. Panel 19's mode buttons stay lit for the active mode: button 2 in shop mode 0,
     * button 4 in mode 1.
     */
    public static boolean isActionPending(int tab, int item, int itemId) {
        boolean result = GameState.pressedPanel == tab
                && GameState.pressedButton == item
                && (GameState.pressedIndex == itemId || itemId < 0);
        if (result) {
            return true;
        }
        switch (tab) {
            case 19:
                if (item == 4 && GameState.shopMode == 1) {
                    return true;
                }
                if (item == 2 && GameState.shopMode == 0) {
                    return true;
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Unlike resetNodeBuffers, this leaves null arrays, which appendPoint reallocates on first
     * use.
     */
    static void clearNodeBuffers() {
        GameState.pathCount = 0;
        GameState.pathX = null;
        GameState.pathY = null;
    }

    /**
     * Runs button input for side panel 10, buttons 0..12.
     */
    private static void handleSidePanel() {
        handleButtons(10, 0, 12, 0, 0, -1);
    }

    /**
     * True when at least one of the four side neighbours exists and is opened; diagonals do not
     * count. canPlace requires this, so new nodes open only next to opened ones.
     */
    public static boolean isLocked(int listIdx) {
        if (isBlocked(listIdx, 4)
                && isBlocked(listIdx, 5)
                && isBlocked(listIdx, 6)
                && isBlocked(listIdx, 7)) {
            return false;
        }
        return true;
    }

    private static void handleListButtons() {
        drawVisibleCells();
    }

    /**
     * First tile row of a node, at 7 tiles per node row. With 4 nodes per row, node 10 starts at
     * row 2 * 7 = 14.
     */
    public static int rowStartIndex(int index) {
        return (index / (GameState.screenDims[2] / 14)) * 7;
    }

    /**
     * Fills the tab 0 list with three groups: recordsA type 1 items whose level column equals the
     * player's level and that were used fewer than twice, recordsB type 2 items of that level, and
     * one tab 3 item chosen by day. dataIds holds 10 ids.
     */
    private static void buildDailyList() {
        GameState.dataCount = 0;
        GameState.dataIds = new int[10];
        for (int i = 0; i < 76; i++) {
            if (GameState.recordsA[i][1] != GameUi.getStat(0)) {
                continue;
            }
            int candidateId = GameState.recordsA[i][0];
            if (GameState.getItemType(candidateId) != 1) {
                continue;
            }
            if (GameUi.getUsage(candidateId) < 2) {
                GameState.dataIds[GameState.dataCount] = GameState.recordsA[i][0];
                GameState.dataCount++;
            }
        }
        for (int i = 0; i < 23; i++) {
            if (GameState.recordsB[i][3] != GameUi.getStat(0)) {
                continue;
            }
            if (GameState.getItemType(GameState.recordsB[i][0]) != 2) {
                continue;
            }
            GameState.dataIds[GameState.dataCount] = GameState.recordsB[i][0];
            GameState.dataCount++;
        }
        // one rotating item per day
        int dayIndex = UiHelper.currentTimeSeconds() / 86400
                % (ScreenController.tabLast[3] - ScreenController.tabFirst[3] + 1);
        // Days since the epoch, modulo the size of tab 3: with 5 items, 864000 seconds is day 10,
        // which picks the first item.
        if (dayIndex >= 0 && dayIndex <= ScreenController.tabLast[3] - ScreenController.tabFirst[3]) {
            GameState.dataIds[GameState.dataCount] = GameState.itemTable[dayIndex + ScreenController.tabFirst[3]][0];
            GameState.dataCount++;
        }
        GameState.categoryCounts[0] = GameState.dataCount;
    }

    public static String concat3(String a, String b, String c) {
        return new StringBuffer().append(a).append(b).append(c).toString();
    }

    /**
     * Clamps the tab to 0..5 and rebuilds the tab 1 list when needed. It then plays sound 83,
     * moves the strip to the tab's rest position, scrolls the list to the top and recomputes the
     * disabled slots.
     */
    public static void selectTab(int tab) {
        if (tab < 0) {
            tab = 0;
        } else if (tab > 5) {
            tab = 5;
        }
        if (tab == 1) {
            rebuildVisibleList();
        }
        UiHelper.playSound(83);
        setCurrentTab(tab);
        GameState.tabScrollX = GameState.columnCenters[2] - GameState.columnCenters[tab];
        GameState.scrollOffset = 0;
        refreshSlotLocks(tab);
    }

    /**
     * Scrolls the camera with the pointer unless a pinch, zoom, popup, busy UI or object hold is
     * in progress; tutorial step 0 blocks it as well. cameraIdle is true unless a drag moved the
     * camera during this call.
     */
    public static void handleMapDrag() {
        if (!GameState.pinching && !GameState.zooming && !GameState.popupActive && !GameUi.busy
                && !GameState.holdingTarget && !GameState.uiBusy) {
            if (UiHelper.isTutorialActive() && UiHelper.isTutorialStep(0)) {
                return;
            }
            // On the edit screen, input 3 scrolls to the touched world point.
            if (GameState.screenMode == 3 && Gfx.hasInput(3)) {
                GameFlow.scrollTo(GameState.cameraX + GameCanvas.getTouchX(), GameState.cameraY + GameCanvas.getTouchY());
            }
            if (GameState.mapDragging && GameCanvas.isReleased()) {
                Gfx.endDrag(true);
                GameState.mapDragging = false;
            }
            GameState.cameraIdle = true;
            if (GameCanvas.isDragging()) {
                Gfx.updateDrag();
                Gfx.scrollCamera();
                GameState.mapDragging = true;
                Gfx.clampCamera();
                GameState.cameraIdle = false;
            }
        }
    }

    /**
     * Buys an item from the list. lookupCost gives the price and the currency kind that canAfford
     * and addCurrency take. Category 2 items that are already owned are ignored.
     */
    private static void purchaseItem(int id) {
        int category = idToCategory(id);
        if (category == 2 && UiHelper.isOwned(id)) {
            return;
        }
        boolean paid = false;
        int cost = lookupCost(id);
        int currency = GameState.cellKind;
        VillageObject newActor = null;
        boolean openedDialog = false;
        boolean placed = true;

        switch (category) {
            case 2: {
                int usage = GameUi.getUsage(id);
                if (GameUi.canAfford(currency, cost)) {
                    // When replaceNeedsSlot is set, replace mode needs a free slot first. Paying
                    // assigns the item to that slot, leaves replace mode, reactivates any existing
                    // actor at its usage level and opens screen 6.
                    if (GameState.replaceMode) {
                        boolean slotReady = true;
                        if (GameState.replaceNeedsSlot) {
                            GameUi.targetSlot = GameUi.findFreeSlot();
                            if (GameUi.targetSlot < 0) {
                                slotReady = false;
                                GameUi.showNoSlot();
                            }
                        }
                        if (slotReady) {
                            UiHelper.playSound(67);
                            GameUi.addCurrency(currency, -cost);
                            GameUi.assignSlot(GameUi.targetSlot, id);
                            GameState.replaceMode = false;
                            GameState.replaceNeedsSlot = false;
                            VillageObject existing;
                            if ((existing = ActorCursor.findActor(id)) != null) {
                                existing.setLevel(usage);
                                existing.setActive(true);
                            }
                            GameLoop.setScreen(6);
                            Mission.closePanel(16);
                            return;
                        }
                        break;
                    }
                    // A category 2 item already in use upgrades its existing actor in place: pay,
                    // consume one use, upgrade, spawn effect 150 at its centre, return to screen 0
                    // and clear the listed pending action ids.
                    if (usage > 0) {
                        GameUi.addCurrency(currency, -cost);
                        VillageObject existing;
                        if ((existing = ActorCursor.findActor(id)) != null) {
                            UiHelper.playSound(58);
                            GameUi.consumeUsage(id);
                            existing.upgradeTo(usage);
                            existing.getCenter(GameState.centerBuf);
                            Gfx.spawnEffect(150, GameState.centerBuf[0], GameState.centerBuf[1]);
                            GameLoop.setScreen(0);
                            if (GameState.pendingActionId == 24914) {
                                GameState.pendingActionId = -1;
                            } else if (GameState.pendingActionId == 25008) {
                                GameState.pendingActionId = -1;
                            } else if (GameState.pendingActionId == 24916) {
                                GameState.pendingActionId = -1;
                            } else if (GameState.pendingActionId == 24913) {
                                GameState.pendingActionId = -1;
                            }
                        }
                        return;
                    }
                    newActor = VillageObject.create(1, id);
                }
                break;
            }
            case 3:
                // When the row 141 item is already on the map, dialog 11 opens instead of a second
                // one being created.
                if (id == GameState.itemTable[141][0] && CounterTable.countActorsOfId(id) > 0) {
                    GameState.openDialog(11, true, true);
                    openedDialog = true;
                    break;
                }
                newActor = VillageObject.create(2, id);
                break;
            case 4:
                newActor = VillageObject.create(4, id);
                break;
            default:
                break;
        }

        // Affordability is checked again for every category. The sound then reflects an opened
        // dialog, a failed placement or a success, and a shortfall shows the missing amount.
        if (GameUi.canAfford(currency, cost)) {
            paid = true;
            if (openedDialog) {
                UiHelper.playSound(72);
            } else if (newActor != null && !(placed = GameFlow.placeObject(1, newActor))) {
                UiHelper.playSound(65);
            } else {
                UiHelper.playSound(67);
            }
        } else {
            UiHelper.playSound(74);
            GameUi.showShortfall(2, currency, cost);
        }

        if (newActor != null && paid) {
            if (!placed) {
                GameUi.showMessage(0, 3391);
                newActor.destroy();
            }
        } else if (category == 9 && paid) {
            // Category 9 pays directly and adds record field 7 to the encoded bonus counter.
            GameUi.addCurrency(currency, -cost);
            GameState.bonusCounter = GameUi.encode(GameUi.decode(GameState.bonusCounter) + findRecordField(id, 7));
        } else if (category == 5 && paid) {
            // Category 5 asks for confirmation. The price goes into position 3, 2 or 1 of the
            // values array for currency 5, 2 or any other kind, so kind 2 with price 250 gives
            // {id, -1, 250, -1}.
            int[] vals;
            if (currency == 5) {
                vals = new int[]{id, -1, -1, cost};
            } else if (currency == 2) {
                vals = new int[]{id, -1, cost, -1};
            } else {
                vals = new int[]{id, cost, -1, -1};
            }
            GameUi.showConfirm(1, 3358, vals);
        } else if (newActor != null && !paid && category != 5) {
            newActor.destroy();
        }
    }

    public static void clearDragOnRelease() {
        if (GameCanvas.isReleased()) {
            GameState.pinching = false;
            GameState.mapDragging = false;
            GameState.holdingTarget = false;
        }
    }

    /**
     * Collects from the actors of one layer that lack flag 16 and are not locked. In main mode
     * every such actor is collected. Otherwise only complete, ready actors are, and only after
     * 86400000 ms (a day) has passed since timestamps[3].
     */
    private static void collectReady(int layer) {
        for (int i = 0; i < GameState.actorCount; i++) {
            if (GameState.actors[i] != null && GameState.actors[i].layer == layer && !GameState.actors[i].hasFlag(16)
                    && !GameState.actors[i].isLocked()) {
                if (GameLoop.isMainMode()) {
                    GameState.actors[i].collect();
                } else if (GameState.actors[i].isComplete() && GameState.actors[i].isReady()
                        && SystemHelper.currentTimeMillis() - GameState.timestamps[3] >= 86400000L) {
                    GameState.actors[i].collect();
                }
            }
        }
    }

    /**
     * A node can be chosen while it is still unopened and has an opened side neighbour.
     */
    private static boolean canPlace(int cell) {
        return isNodeExpanded(cell) && isLocked(cell);
    }

    /**
     * Fills saleItems with the sale ids used fewer than twice and counts them per type in
     * pageCounts, whose entry 0 then holds the total. pageCounts is reset even when no sale runs.
     * There is no sale in replace or upgrade mode, on screens 4 and 6, during the tutorial, below
     * level 20, or without a start time.
     */
    public static void buildSaleList() {
        GameState.saleCount = 0;
        GameState.saleItems = null;
        GameState.pageCounts = new int[6];
        if (GameState.replaceMode || GameState.upgradeMode) {
            return;
        }
        if (GameState.screenMode == 4 || GameState.screenMode == 6) {
            return;
        }
        int level = GameUi.getStat(0);
        if (UiHelper.isTutorialActive() || level < 20) {
            return;
        }
        if (GameState.tabTimestamps[2] <= 0) {
            return;
        }
        // A start time in the future gives no sale. Below, 3 days after the start is week 0 of the
        // four-week cycle and shows the sale, while 10 days is week 1 and does not.
        if (UiHelper.currentTimeSeconds() - GameState.tabTimestamps[2] < 0) {
            return;
        }
        // the sale runs every fourth week
        if ((UiHelper.currentTimeSeconds() - GameState.tabTimestamps[2]) / 604800 % 4 != 0) {
            return;
        }
        UiHelper.currentTimeSeconds();
        GameState.saleItems = new int[ScreenController.saleItemIds.length];
        for (int i = 0; i < ScreenController.saleItemIds.length; i++) {
            if (GameUi.getUsage(ScreenController.saleItemIds[i]) < 2) {
                GameState.saleItems[GameState.saleCount] = ScreenController.saleItemIds[i];
                GameState.saleCount++;
                int type;
                if ((type = GameState.getItemType(ScreenController.saleItemIds[i])) != -1) {
                    GameState.pageCounts[type]++;
                }
            }
        }
        GameState.pageCounts[0] = GameState.saleCount;
    }

    /**
     * Tabs stay fixed in replace and upgrade mode, so tab taps and scrolling are handled only
     * outside them.
     */
    private static void handleTabInput() {
        if (!GameState.replaceMode && !GameState.upgradeMode) {
            handleTabTap();
            updateTabScroll();
        }
    }

    /**
     * Leaves replace and upgrade modes, drops the list and player, and clears the highlight. The
     * time since rebuildLayout's start is added to shopTotalTime once, because shopOpenTime is
     * then set to -1.
     */
    public static void exitShop() {
        GameState.replaceMode = false;
        GameState.replaceNeedsSlot = false;
        GameState.upgradeMode = false;
        GameState.player = null;
        GameState.listIds = null;
        GameState.listSize = 0;
        GameState.slotIndexMap = null;
        GameState.selectedSlot = -1;
        resetCursorSlots();
        if (GameState.shopOpenTime > 0L) {
            GameState.shopTotalTime += SystemHelper.currentTimeMillis() - GameState.shopOpenTime;
            GameState.shopOpenTime = -1L;
        }
    }
}
