import javax.microedition.lcdui.Graphics;

public final class GameLoader extends GameState {
    public static void handleKeyInput() {
        // Touch targets are reset on every call and set again only by the multiplayer cursor path.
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
                // Retreat counts rankTimer down by 10 per call. It stops once rankTimer reaches
                // -goodsCapacity or rank drops below 5, and then ends retreat, resets rank to 1
                // and leaves multiplayer.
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
        // A rank that is not a multiple of 5 always forces night mode, so the countdown below only
        // runs at ranks 0, 5, 10 and so on.
        if (GameState.rank % 5 != 0) {
            GameState.isNightMode = true;
        }
        if (GameState.isNightMode) {
            int key2 = GameCanvas.getLastKey();
            if (key2 == 5 || key2 == 18) {
                MenuScreen.drawStepItem(36, 4, -1);
            }
        }
        // Waits until at least 3 server time units have passed since timeLimit. After that
        // rankTimer climbs by 10 per call, so a goodsCapacity of 30 takes 3 calls before night
        // mode switches on.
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
        // Must run before hasPending is cleared below, because it depends on the previous pending
        // state.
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
        // Only the first queue is kept. Later calls while a table is set reuse it and ignore the
        // argument.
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
        // Up to 15 entries per layer fit in this buffer.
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
        // The copy trims the buffer to exactly count, because setQueue and drawCurrent read the
        // array length to decide whether several hints exist.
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
        // The event fires only when the action changes, not on every redraw.
        if (GameState.pendingAction != action) {
            GameState.pendingAction = action;
            GameState.tryDispatchEvent(57, 1);
        }

        if (countLines(60, TileLayout.tileIds[2][index - 1], GameState.lookupText(action)) > 1 || GameState.currentSlot == 1 && action == 10242) {
            isDefaultAction = action == 20656 || action == 3402;
        } else {
            isDefaultAction = true;
        }

        // fontStyle 0-2 picks offset and frame rows, and the text is drawn with tile row fontStyle
        // + 2.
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
        // This shift also moves the overlay and the text drawn after it.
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
        // With a pending action, bonusTable is read as one record: action, group, index, x, y.
        // Otherwise it is a list of cellFlags2 rows, and shownHints picks the current one.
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
        // drawHint indexes groupFrames with group - 1, so only groups 1..length are drawn.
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
        // Listed indices are never considered. Only the first locked cell is centred on, and then
        // the loop returns.
        for (int i = 0; i < GameState.doneFlags.length; i++) {
            if (!(i == 2 || i == 8 || i == 14 || i == 20 || i == 26 || i == 32 || i == 38 || i == 39 || i == 40 || i == 41)) {
                GameState.logMessage(new StringBuffer().append(i).append("==").append(GameState.doneFlags[i]).append("::").append(hasFreeSide(i)).toString());
                if (isLocked(i)) {
                    GameState.setState(0);
                    int tileX = indexToX(i);
                    int tileY = indexToY(i);
                    // lifeCounts is reused as scratch space for the target pixel position.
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
        // A cell counts as locked when it is blocked but at least one of its four orthogonal
        // neighbours is open.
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
                    // setTile takes pixel coordinates, 140 per column and 70 per row, and keeps
                    // the neighbour's layer-1 data.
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
            // Seen from the main tile, the up-left and down-right neighbours (flag1 and flag4)
            // together give 10. Otherwise the first flag found, in the order flag1, flag3, flag4,
            // flag2, picks the corner tile. If none is set, the tile stays 9.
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
        // Cells are 14 pixels wide and 7 high. With damageTable[2] = 140 there are 10 per row, so
        // px = 30, py = 15 gives (15/7)*10 + 30/14 = 20 + 2 = 22. Off-grid points give -1, which
        // isCellBlocked treats as blocked.
        int perRow = GameState.damageTable[2] / 14;
        return ((py / 7) * perRow) + (px / 14);
    }

    public static int indexToX(int index) {
        // Inverse of toIndex, snapped to the cell's top-left pixel. With 10 cells per row, index
        // 22 gives x = 2*14 = 28.
        return (index % (GameState.damageTable[2] / 14)) * 14;
    }

    public static int indexToY(int index) {
        // With 10 cells per row, index 22 gives y = (22/10)*7 = 14.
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
        // Only the four corner pixels are tested, and the top-left one is tested even for an empty
        // or one-pixel area. An off-grid corner makes the area not free.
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
        // A neighbour outside the grid leaves neighbor at -1 and counts as blocked. With 10
        // columns, index 15 in direction 0 checks cell 6.
        if (neighbor >= 0 && !isCellBlocked(neighbor)) {
            return false;
        }
        return true;
    }

    public static void resetFocus() {
        GameState.hoverTile = -1;
    }

    public static void expandCell(int index) {
        // Out-of-range or already-open cells are ignored, so repeated calls are harmless.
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
        // Order matters here. resolveTile may rewrite neighbouring tiles, so each later getTile
        // reads the map as changed by the steps before it. The centre tile is forced to 9 last so
        // that it joins whatever its neighbours have become.
        for (int n1 = 0; n1 < 2; n1++) {
            int col = baseX + n1;
            int row = baseY - n1;
            int t = GameState.getTile(0, col, row);
            int n2 = GameState.getTile(1, col, row);
            // Layer-1 data (n2) is read first and written back, so only the layer-0 tile type
            // changes.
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
        // Clears every 14x7 pixel position covered by this cell.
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
                    // Sheets marked in dirtyLayers are kept. Released entries are nulled, so a
                    // second call skips them.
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
        // A negative group from getTileGroup gives null.
        if (row >= 0) {
            return GameState.lookupText(GameState.itemTable[row][12]);
        }
        return null;
    }

    public static void applyMode(boolean isPvp, int mode) {
        // A fresh array is made on every call, so modes other than 7, 8 and 11 leave every cell
        // false.
        GameState.cellLocked = new boolean[94];
        switch (mode) {
            case 7:
                LevelState.fillFlags(GameState.cellLocked, true);
                GameState.showInfo(InfoItems.itemA);
                // Mode 7 shows itemC only outside PvP.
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
        // Fills out with left, top, right and bottom, where right and bottom are exclusive: x 10
        // with width 30 gives right 40.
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
        // Only the first 12 step rows are searched. The first matching row wins, and -1 means no
        // active actor or no match.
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
            // The first matching row wins. Byte values above 127 compare as negative.
            if (table[i][1] == value) {
                return table[i][0];
            }
        }
        return -1;
    }

    public static int findValueInTable(int key, byte[][] table) {
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == key) {
                // A stored -1 cannot be told apart from a missing key.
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
            // Any unlisted value falls into category 10.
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
        // Styles outside 0-3 leave the font that an earlier call left set.
        if (style == 3) {
            GameState.currentFont = null;
        } else if (style == 2) {
            GameState.currentFont = GameState.fontNormal;
        } else if (style == 0) {
            GameState.currentFont = GameState.fontSmall;
        } else if (style == 1) {
            GameState.currentFont = GameState.fontBold;
        }
        // res[0] is the wrapped line count. n is how many lines fit in the box height. The result
        // rounds up: 5 lines with h = 30 and a font height of 12 gives n = 2 and (5+2-1)/2 = 3
        // pages. A box shorter than one line still counts as one line per page.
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

    /**
     * Folds a[j] into the bits above bit 12 of a[i] and zeroes a[j]: a[i] = 5 and a[j] = 3 give 5
     * + 3*4096 = 12293. Nothing changes when a[i] is negative. The short cast keeps only 16 bits,
     * so an a[j] of 8 or more wraps the result negative.
     */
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
        // Returns an empty string, not null, when the cell has no text id.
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
                // & -3 clears only the bit with value 2 and keeps the other flags. Type 3 cells
                // instead store 0 or 1 in field 13.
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
        // Intersects the clip with the rectangle (i, j, k, l). Clip (0,0,100,50) and rectangle
        // (80,40,40,20) give clip 80,40,20,10. Rectangles that only touch still return true, with
        // a zero width or height.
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
        // The value is cut to 16 bits.
        GameState.tileMaps[layer][index][field] = (short) value;
    }
}
