public final class ShopMenu {

    /**
     * Fetches only while productId is null or empty. It tries indices 0 to 18 for the current
     * currency and keeps the first non-empty id. If none is found, productId holds whatever the
     * last attempt returned.
     */
    private static void loadProductId() {
        if (GameCanvas.productId == null || GameCanvas.productId.equals("")) {
            String prefix = GameCanvas.coinCurrency ? "Coin" : "Cash";
            for (int i = 0; i < 19; i++) {
                GameCanvas.productId = Platform.getProductId(i, prefix);
                if (GameCanvas.productId != null && !GameCanvas.productId.equals("")) {
                    return;
                }
            }
        }
    }

    public static void setState(int state) {
        // shopState is stored first. States 2, 7 and 10 also set up their own data.
        GameCanvas.shopState = state;
        switch (state) {
            case 2:
                GameCanvas.returnToCart = true;
                return;
            case 7:
                loadProductIds();
                break;
            case 10:
                GameCanvas.codeInput = "";
                return;
            default:
                break;
        }
    }

    /**
     * Returns "INT:" followed by gold - 1 + 20659, capped at 20708. Gold 1 gives "INT:20659", gold
     * 0 gives "INT:20658", and gold 50 or above gives "INT:20708".
     */
    public static String getIntToken() {
        int d = GameController.getGold() - 1 + 20659;
        if (d > 20708)
            d = 20708;
        return new StringBuffer().append("INT:").append(d).toString();
    }

    /**
     * Moves the overlay cursor in steps of 15 while a direction key is held. When the cursor can't
     * move further, cursorAtEdge is set and edgeDeltaX/edgeDeltaY give the step in the blocked
     * direction. Both are cleared at the start of every call. Does nothing while the overlay is
     * hidden.
     */
    public static void updatePlayerMove() {
        if (!GameCanvas.overlayVisible) {
            return;
        }

        GameCanvas.cursorAtEdge = false;
        GameCanvas.edgeDeltaX = 0;
        GameCanvas.edgeDeltaY = 0;
        int d;
        // -1 is in the excluded list, so nothing is released when no key is held.
        if ((d = Platform.getHeldKey()) != 8
                && d != 10
                && d != 12
                && d != 14
                && d != 1
                && d != 3
                && d != 4
                && d != 2
                && d != 9
                && d != 13
                && d != 15
                && d != 7
                && d != -1
                && (Platform.isKeyDown(8) || Platform.isKeyDown(1) || Platform.isKeyDown(14) || Platform.isKeyDown(2)
                        || Platform.isKeyDown(10) || Platform.isKeyDown(3) || Platform.isKeyDown(12)
                        || Platform.isKeyDown(4) || Platform.isKeyDown(7) || Platform.isKeyDown(9)
                        || Platform.isKeyDown(13) || Platform.isKeyDown(15))) {
            // The held key no longer matches the keys reported down
            Platform.releaseKeys();
        }

        // up
        if (Platform.isKeyDown(8) || Platform.isKeyDown(1)) {
            // Up refuses to move within 15 of cursorMinY. With cursorMinY 40, y 54 reports the
            // edge and y 55 moves to 40.
            if (GameCanvas.cursorY < GameCanvas.cursorMinY + 15) {
                GameCanvas.edgeDeltaX = 0;
                GameCanvas.edgeDeltaY = -15;
                GameCanvas.cursorAtEdge = true;
                return;
            }
            GameCanvas.cursorY -= 15;
            return;
        }
        // down
        if (Platform.isKeyDown(14) || Platform.isKeyDown(2)) {
            // Down keeps 32 extra below the cursor. With cursorMaxY 320, y 274 reports the edge
            // and y 273 moves to 288.
            if (GameCanvas.cursorY > GameCanvas.cursorMaxY - 15 - 32) {
                GameCanvas.edgeDeltaX = 0;
                GameCanvas.edgeDeltaY = 15;
                GameCanvas.cursorAtEdge = true;
                return;
            }
            GameCanvas.cursorY += 15;
            return;
        }
        // left
        if (Platform.isKeyDown(10) || Platform.isKeyDown(3)) {
            // Left and right step first and clamp afterwards, so the cursor lands exactly on
            // cursorMinX or cursorMaxX.
            GameCanvas.cursorX -= 15;
            if (GameCanvas.cursorX <= GameCanvas.cursorMinX) {
                GameCanvas.cursorX = GameCanvas.cursorMinX;
                GameCanvas.edgeDeltaX = -15;
                GameCanvas.edgeDeltaY = 0;
                GameCanvas.cursorAtEdge = true;
            }
            return;
        }
        // right
        if (Platform.isKeyDown(12) || Platform.isKeyDown(4)) {
            GameCanvas.cursorX += 15;
            if (GameCanvas.cursorX >= GameCanvas.cursorMaxX) {
                GameCanvas.cursorX = GameCanvas.cursorMaxX;
                GameCanvas.edgeDeltaX = 15;
                GameCanvas.edgeDeltaY = 0;
                GameCanvas.cursorAtEdge = true;
            }
            return;
        }

        if (Platform.isKeyDown(7)) {
            // up left direction
            if (GameCanvas.cursorX <= 15 || GameCanvas.cursorY < 15 + GameCanvas.cursorMinY) {
                GameCanvas.edgeDeltaX = -15;
                GameCanvas.edgeDeltaY = -15;
                GameCanvas.cursorAtEdge = true;
            }
            // Diagonals can flag the edge and still move along an axis that has room. Here x steps
            // only from 15 upward, and y only from cursorMinY + 47 upward.
            GameCanvas.cursorX -= GameCanvas.cursorX < 15 ? 0 : 15;
            GameCanvas.cursorY -= GameCanvas.cursorY < 47 + GameCanvas.cursorMinY ? 0 : 15;
            if (GameCanvas.cursorX <= GameCanvas.cursorMinX) {
                GameCanvas.cursorX = GameCanvas.cursorMinX;
            }
        } else if (Platform.isKeyDown(9)) {
            // up right direction
            if (GameCanvas.cursorX > -GameCanvas.cursorAreaWidth - 15
                    || GameCanvas.cursorY < 15 + GameCanvas.cursorMinY) {
                GameCanvas.edgeDeltaX = 15;
                GameCanvas.edgeDeltaY = -15;
                GameCanvas.cursorAtEdge = true;
            }
            GameCanvas.cursorX += GameCanvas.cursorX > GameCanvas.cursorAreaWidth - 15 ? 0 : 15;
            GameCanvas.cursorY -= GameCanvas.cursorY < 47 + GameCanvas.cursorMinY ? 0 : 15;
            if (GameCanvas.cursorX >= GameCanvas.cursorMaxX) {
                GameCanvas.cursorX = GameCanvas.cursorMaxX;
            }
        } else if (Platform.isKeyDown(13)) {
            // down left direction
            if (GameCanvas.cursorX <= 20 || GameCanvas.cursorY > GameCanvas.cursorMaxY - 20) {
                GameCanvas.edgeDeltaX = -15;
                GameCanvas.edgeDeltaY = 15;
                GameCanvas.cursorAtEdge = true;
            }
            // Down-left uses a margin of 20. x steps only from 20 upward, and y only while it is
            // at most cursorMaxY - 20.
            GameCanvas.cursorX -= GameCanvas.cursorX < 20 ? 0 : 15;
            GameCanvas.cursorY += GameCanvas.cursorY > GameCanvas.cursorMaxY - 20 ? 0 : 15;
            if (GameCanvas.cursorX <= GameCanvas.cursorMinX) {
                GameCanvas.cursorX = GameCanvas.cursorMinX;
            }
        } else if (Platform.isKeyDown(15)) {
            // down right direction
            if (GameCanvas.cursorX >= GameCanvas.cursorAreaWidth - 20
                    || GameCanvas.cursorY > GameCanvas.cursorMaxY - 20) {
                GameCanvas.edgeDeltaX = 15;
                GameCanvas.edgeDeltaY = 15;
                GameCanvas.cursorAtEdge = true;
            }
            GameCanvas.cursorX += GameCanvas.cursorX > GameCanvas.cursorAreaWidth - 20 ? 0 : 15;
            GameCanvas.cursorY += GameCanvas.cursorY > GameCanvas.cursorMaxY - 20 ? 0 : 15;
            if (GameCanvas.cursorX >= GameCanvas.cursorMaxX) {
                GameCanvas.cursorX = GameCanvas.cursorMaxX;
            }
        }
    }

    /**
     * Credits a completed purchase. Coins go to stat 3 and cash to stat 2, the same stats
     * drawShopButtons shows as the balance. The message names the reward items when any parse to a
     * named item, and uses the amount-only text otherwise. An exception from the amount lookup
     * onward is logged and skips the HUD refresh.
     */
    private static void redeemBuy() {
        GameCanvas.logMessage(" IAP_redeemBuy() : " + Platform.purchaseInfo);
        boolean isCoin = Platform.getPurchasedCurrency().equals("Coin");
        // The reward list is read once and used both for the message and for granting.
        String[] l = Platform.getRewardItems();
        String item = buildItemNames(l);
        try {
            int amount = (int) Platform.getPurchasedAmount();
            if (isCoin) {
                GameController.addStat(3, amount);
                GameController.resetStat(3);
                GameCanvas.pendingMessage = (item != null) ? UiHelper
                        .replaceFirst(
                                UiHelper.replaceFirst(GameCanvas.getText(3378), "{%0}",
                                        TextUtil.formatNumber(amount)),
                                "{%1}", item)
                        : UiHelper.replaceFirst(GameCanvas.getText(3420), "{%0}",
                                TextUtil.formatNumber(amount));
                GameController.showMessage(8, 3420);
            } else {
                GameController.addStat(2, amount);
                GameController.resetStat(2);
                GameCanvas.pendingMessage = (item != null) ? UiHelper
                        .replaceFirst(
                                UiHelper.replaceFirst(GameCanvas.getText(3422), "{%0}",
                                        TextUtil.formatNumber(amount)),
                                "{%1}", item)
                        : UiHelper.replaceFirst(GameCanvas.getText(3421), "{%0}",
                                TextUtil.formatNumber(amount));
                GameController.showMessage(8, 3421);
            }
            GameHud.updateCurrency();
            GameHud.updateLabels();
            // The inventory is refreshed only if at least one item was granted.
            if (grantOfflineItems(l)) {
                GameHud.updateInventory();
            }
        } catch (Exception e) {
            UiHelper.logError(e);
        }
    }

    private static void startRequest() {
        Platform.startTimedRequest(Platform.getRequestKey(GameCanvas.requestTarget), 30L, 45000L);
    }

    /**
     * Vertical keys toggle between the menu's two options.
     */
    private static void updateMainMenu() {
        int j = Platform.getLastKey();
        if (j == 8 || j == 14 || j == 2 || j == 1) {
            GameCanvas.codeOptionSelected = !GameCanvas.codeOptionSelected;
            GameLogic.queueMessage(90);
        }
        GameCanvas.focusedCell = UiRenderer.isInside(77, 0, 8);
        GameCanvas.focusedTile = 77;
        if (GameCanvas.cardPayment && GameCanvas.focusedCell == 5) {
            GameCanvas.focusedCell = -1;
        }
        if (GameCanvas.confirmPressed) {
            GameCanvas.focusedCell = 2;
            GameCanvas.focusedTile = 77;
        }

        int queuedMessage = -1;
        // Focus then always ends as 7 or 5, following codeOptionSelected.
        if (GameCanvas.codeOptionSelected) {
            GameCanvas.focusedCell = 7;
            GameCanvas.focusedTile = 77;
        } else {
            GameCanvas.focusedCell = 5;
            GameCanvas.focusedTile = 77;
        }
        if (j == 19) {
            queuedMessage = 65;
            returnToMainMenu();
        }
        if (j == 5 || j == 11) {
            if (GameCanvas.codeOptionSelected) {
                setState(10);
            } else {
                // The other option saves and then ends the MIDlet through notifyDestroyed.
                GameHud.saveGame();
                Platform.midlet.notifyDestroyed();
            }
        }
        if (queuedMessage != -1) {
            GameLogic.queueMessage(queuedMessage);
        }
    }

    /**
     * A non-null array is kept as it is; only null triggers a load.
     */
    public static void setArrayData(short[][] data, int index) {
        if (data == null) {
            GameCanvas.loadedShortArray = (short[][]) Platform.readPackArray(index);
            return;
        }
        GameCanvas.loadedShortArray = data;
        GameCanvas.logMessage(" Array data already loaded " + index);
    }

    /**
     * Keypad entry of a five-digit code. Keys 6 to 15 type digits 0 to 9, 61 deletes, 5 submits,
     * and 19 goes back. codeInput must be non-null here; setState(10) sets it to "".
     */
    private static void handleCodeInput() {
        GameCanvas.focusedCell = UiRenderer.findFreeCell(78, 0, 45);
        GameCanvas.focusedTile = 78;

        // The submit button stays inactive until five digits are entered
        if (GameCanvas.focusedCell == 5 && GameCanvas.codeInput.length() < 5) {
            GameCanvas.focusedCell = -1;
        }

        int queuedMessage = -1;
        int j = Platform.getLastKey();
        if (j == 5 && GameCanvas.codeInput.length() == 5) {
            // Integer.valueOf drops leading zeros, so "00123" is redeemed as 123. Five digits
            // cannot overflow an int.
            if (Platform.redeemCode(Integer.valueOf(GameCanvas.codeInput).intValue())) {
                GameCanvas.codeInput = "";
                queuedMessage = 72;
                setState(0);
            } else {
                GameController.showMessage(8, 3408);
            }
            // The input is cleared whether or not the code was accepted.
            GameCanvas.codeInput = "";
        } else if (j == 19) {
            queuedMessage = 65;
            if (GameCanvas.returnToCart) {
                setState(9);
            } else {
                returnToMainMenu();
            }
        } else if (j == 61) {
            // Deleting the only remaining digit clears the input without a sound. Longer input
            // loses its last digit and plays one.
            if (GameCanvas.codeInput.length() > 1) {
                GameCanvas.codeInput = GameCanvas.codeInput.substring(0, GameCanvas.codeInput.length() - 1);
                queuedMessage = 83;
            } else {
                GameCanvas.codeInput = "";
            }
        } else if (j == 16) {
            queuedMessage = 83;
            // Status 7 only shows a message. With card payment the retry runs after the scheduled
            // delay; otherwise it runs at once.
            if (GameCanvas.storeStatus == 7) {
                GameController.showMessage(2, 3368);
            } else if (GameCanvas.cardPayment) {
                scheduleAction(2);
            } else {
                requestRetry();
            }
        } else if (GameCanvas.codeInput.length() < 5) {
            // Digits are ignored once five are entered.
            int d = -1;
            switch (j) {
                case 6:
                    d = 0;
                    break;
                case 7:
                    d = 1;
                    break;
                case 8:
                    d = 2;
                    break;
                case 9:
                    d = 3;
                    break;
                case 10:
                    d = 4;
                    break;
                case 11:
                    d = 5;
                    break;
                case 12:
                    d = 6;
                    break;
                case 13:
                    d = 7;
                    break;
                case 14:
                    d = 8;
                    break;
                case 15:
                    d = 9;
                    break;
                default:
                    break;
            }
            if (d != -1) {
                queuedMessage = 83;
                if (GameCanvas.codeInput.length() < 5) {
                    GameCanvas.codeInput += d;
                }
            }
        }
        if (queuedMessage != -1) {
            GameLogic.queueMessage(queuedMessage);
        }
    }

    public static boolean containsCode(int code) {
        for (int i = 0; i < GameCanvas.hiddenCodes.length; i++) {
            if (GameCanvas.hiddenCodes[i] == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only while GameController.isPaused, after switching to screen 5.
     */
    public static boolean checkPending() {
        GameCanvas.pendingScreen = -1;
        if (GameController.isPaused) {
            GameCanvas.pendingScreen = 2;
            UiHelper.setScreen(5);
        }
        if (GameCanvas.pendingScreen != -1) {
            return true;
        }
        return false;
    }

    private static void updateState() {
        // An active mode takes all updates
        if (GameController.isModeActive()) {
            GameController.updateMode();
            if (GameController.isModeDismissed) {
                GameController.clearMode();
            }
            return;
        }

        // Run a scheduled action once its delay has passed
        if (GameCanvas.scheduledAction != -1) {
            // Counts down by frameTime. The action runs on the first call that finds the delay at
            // or below zero: 500 at 100 per call counts down for five calls and runs on the sixth.
            // Each action runs once and is then cleared.
            if (GameCanvas.scheduleDelay > 0L) {
                GameCanvas.scheduleDelay -= (long) GameCanvas.frameTime;
                return;
            }
            if (GameCanvas.scheduledAction == 1) {
                saveRecord(GameCanvas.selectedTier);
            } else if (GameCanvas.scheduledAction == 2) {
                requestRetry();
            }
            GameCanvas.scheduledAction = -1;
            return;
        }

        switch (GameCanvas.shopState) {
            case 0:
                handlePurchaseResult();
                return;
            case 1:
            case 2:
                drawTitle();
                handlePurchaseResult();
                return;
            case 5:
                handleTierInput();
                return;
            case 7:
                updateConfirm();
                return;
            case 8:
                return;
            case 9:
                updateMainMenu();
                return;
            case 10:
                handleCodeInput();
                return;
            case 11:
                Platform.getPurchaseState();
                // With no completed purchase and nothing pending, the shop goes to state 0.
                // Otherwise the completion flag is cleared and the shop closes.
                if (!GameCanvas.purchaseCompleted && GameCanvas.pendingAmount <= 0) {
                    setState(0);
                    break;
                }
                GameCanvas.purchaseCompleted = false;
                returnToMainMenu();
                return;
            case 19:
                return;
            default:
                break;
        }
    }

    /**
     * rect is shared: the item height is read from tile 73 before rect is overwritten with the
     * list bounds for the clip. At most two items are drawn from listTop, spaced itemHeight + 10
     * apart, e.g. y 0 and 50 for height 40.
     */
    private static void drawScrollArea() {
        UiHelper.applyArrayOffset(GameCanvas.rect, 73, 0, false);
        int itemHeight = GameCanvas.rect[3] - GameCanvas.rect[1];
        UiRenderer.getRect(GameCanvas.rect, 72, 5);
        Platform.setClip(GameCanvas.rect[0], GameCanvas.rect[1], GameCanvas.rect[2] - GameCanvas.rect[0],
                GameCanvas.rect[3] - GameCanvas.rect[1]);

        int end = Math.min(GameCanvas.tierCount, 2);
        for (int i = 0; i < end; i++) {
            GameCanvas.drawListItem(i + GameCanvas.listTop, 0, (itemHeight + 10) * i);
        }
        TextUtil.drawFullScreen();
    }

    /**
     * extendedTasks is sized once, counting tasks whose column 16 or 17 exceeds 30000. Later calls
     * keep that size.
     */
    public static void updateTaskCache() {
        if (GameCanvas.extendedTasks == null) {
            int count = 0;
            for (int i = 0; i < GameCanvas.tasks.length; i++) {
                if (GameCanvas.tasks[i][16] > 30000
                        || GameCanvas.tasks[i][17] > 30000) {
                    ++count;
                }
            }
            GameCanvas.extendedTasks = new int[count][3];
        }

        // taskCache rows must already exist for tasks not in hiddenCodes. A task in hiddenCodes
        // has its row set to null.
        for (int i = 0; i < GameCanvas.tasks.length; i++) {
            if (containsCode(GameCanvas.tasks[i][0])) {
                GameCanvas.taskCache[i] = null;
                continue;
            }

            int rowCol = GameCanvas.tasks[i][13];
            int offset = GameCanvas.tasks[i][14];
            int startTime = GameCanvas.tasks[i][16];
            int endTime = GameCanvas.tasks[i][17];
            int initialXp = GameCanvas.tasks[i][19];
            int initialCoins = GameCanvas.tasks[i][20];

            GameCanvas.taskCache[i][0] = rowCol;
            GameCanvas.taskCache[i][1] = offset;
            GameCanvas.taskCache[i][2] = startTime;
            GameCanvas.taskCache[i][3] = endTime;
            GameCanvas.taskCache[i][4] = initialXp;
            GameCanvas.taskCache[i][5] = initialCoins;
        }
    }

    /**
     * codeInput ends up null, so the keypad (state 10) must be entered through setState(10), which
     * sets it to "".
     */
    private static void resetState() {
        // clear mem
        GameCanvas.pendingMessage = null;
        GameCanvas.shopState = 0;
        GameCanvas.tierNames = null;
        GameCanvas.tierIndices = null;
        GameCanvas.tierCount = 0;
        GameCanvas.tierPrices = null;
        GameCanvas.tierLabels = null;
        GameCanvas.productId = null;
        GameCanvas.codeInput = null;
        GameCanvas.pendingAmount = 0;
        GameCanvas.purchaseCompleted = false;
        GameCanvas.retryPending = false;
        GameCanvas.tierButtonFrames = null;
        GameCanvas.tierBackgroundFrames = null;
        GameCanvas.tierAltButtonFrames = null;
        GameCanvas.tierAltBackgroundFrames = null;
    }

    /**
     * The page size is columns times rows, e.g. 4 * 3 = 12. Cursor and offset return to the first
     * page.
     */
    static void initScrollGrid(int cellCount, int columnCount,
            int rowCount) {
        GameCanvas.gridCellCount = cellCount;
        GameCanvas.gridOffset = 0;
        GameCanvas.gridCursor = 0;
        GameCanvas.gridColumns = columnCount;
        GameCanvas.gridRows = rowCount;
        GameCanvas.gridPageSize = GameCanvas.gridColumns * GameCanvas.gridRows;
    }

    private static void drawShopScreen() {
        // Scroll area
        if (GameCanvas.tierCount > 0) {
            drawScrollArea();
        }
        int amount = GameCanvas.pendingAmount;
        // The pending amount shows only when balanceInCoins matches the selected currency.
        if (amount > 0 && GameCanvas.balanceInCoins == GameCanvas.coinCurrency) {
            String msg = GameCanvas.replaceToken(
                    GameCanvas.getText(GameCanvas.coinCurrency ? 3439 : 3438), "{%0}", amount);
            GameCanvas.drawText(Platform.graphics, msg, 72, 6);
        }
        GameCanvas.drawButton(74, 0, GameCanvas.focusedTile == 74 && GameCanvas.focusedCell == 0,
                false);
        if (GameCanvas.storeStatus == 16) {
            GameCanvas.drawText(Platform.graphics, GameCanvas.getText(3489), 74, 1);
        } else {
            GameCanvas.drawText(Platform.graphics, GameCanvas.getText(270), 74, 1);
        }
        if (GameCanvas.storeStatus == 4) {
            GameCanvas.drawText(Platform.graphics, GameCanvas.getText(3472), 74, 2);
        }
    }

    /**
     * Acts only while screen 13 is showing, and switches the currency back to cash. The menu bar
     * check always runs.
     */
    public static void returnToMainMenu() {
        if (UiHelper.isScreen(13)) {
            GameController.restoreMode();
            GameCanvas.coinCurrency = false;
            resetState();
            UiHelper.restoreScreen();
            // When the previous screen was 7 and shopOpenCount is 1, row 6 is preselected and the
            // list holds entries 6 and 12.
            if (GameCanvas.previousScreen == 7 && GameCanvas.shopOpenCount == 1) {
                GameController.selectedRow = 6;
                setItemList(0, new int[] {
                        6,
                        12
                }, 2, 1);
            }
        }

        MenuBar.checkMenuToggle();
    }

    private static void paintState() {
        // Draw soft key backgrounds before mode !
        drawShopButtons();

        // The background clear is skipped while a mode is active. The mode is drawn last, over the
        // state's own screen.
        boolean isModeActive = GameController.isModeActive();
        switch (GameCanvas.shopState) {
            case 1:
                if (!isModeActive) {
                    UiRenderer.clearScreen(0x77000000);
                }
                drawMessage(GameCanvas.shopState);
                break;
            case 2:
                if (!isModeActive) {
                    UiRenderer.clearScreen(0x77000000);
                }
                drawMessage(GameCanvas.shopState);
                break;
            case 5:
                drawShopScreen();
                break;
            case 7:
                if (!isModeActive) {
                    UiRenderer.clearScreen(0x77000000);
                }
                drawConfirmScreen();
                break;
            case 9:
                if (!isModeActive) {
                    UiRenderer.clearScreen(0x77000000);
                }
                drawMenu();
                break;
            case 10:
                if (!isModeActive) {
                    UiRenderer.clearScreen(0x77000000);
                }
                drawKeypad();
                break;
            default:
                break;
        }

        if (GameController.isModeActive()) {
            GameController.drawMode();
        }
    }

    private static void drawTitle() {
        GameCanvas.drawFrameAnim(58, 32);
    }

    /**
     * itemFlags start as copies of the item ids, so an id containing all bits of disabledFlag
     * begins disabled. items and itemFlags must hold aitem.length entries. The selection resets to
     * the first entry.
     */
    static void setItemList(int aoffset, int[] aitem, int asize,
            int amode) {
        GameCanvas.itemCount = aitem.length;
        GameCanvas.listMode = amode;
        for (int i = 0; i < GameCanvas.itemCount; i++) {
            GameCanvas.items[i] = aitem[i];
            GameCanvas.itemFlags[i] = aitem[i];
        }
        setPageSize(asize);
    }

    public static void loadSprite(int index) {
        byte[] bt = Platform.readResource(index);
        GameCanvas.sprites[index] = new Sprite2();
        GameCanvas.sprites[index].load(bt, 0);
        UiRenderer.updateActor(index);
    }

    /**
     * Moves the selection by one entry: vertical keys in listMode 0, horizontal keys in listMode
     * 1. It wraps at both ends and skips entries whose itemFlags contain all bits of disabledFlag.
     * At least one entry must be enabled, otherwise the do-while never ends. Returns true whenever
     * a move key was pressed, even if the selection ends where it started.
     */
    static boolean moveCursor() {
        boolean handled = false;
        int j = Platform.getLastKey();
        int startPos = GameCanvas.selectedIndex;
        // Check up, skipping disabled entries
        if ((j == 1 || j == 8) && GameCanvas.listMode == 0
                || (j == 3 || j == 10) && GameCanvas.listMode == 1) {
            do {
                GameCanvas.selectedIndex--;

                if (GameCanvas.selectedIndex < GameCanvas.listTop) {
                    GameCanvas.listTop--;
                }
                if (GameCanvas.selectedIndex < 0) {
                    // With 5 items and page size 2, moving up from 0 selects 4 and sets listTop to
                    // 3. A list shorter than a page keeps listTop at 0.
                    GameCanvas.selectedIndex = GameCanvas.itemCount - 1;
                    GameCanvas.listTop = (0 > GameCanvas.itemCount - GameCanvas.pageSize) ? 0
                            : GameCanvas.itemCount
                                    - GameCanvas.pageSize;
                }
            } while ((GameCanvas.itemFlags[GameCanvas.selectedIndex] & GameCanvas.disabledFlag) == GameCanvas.disabledFlag);
            handled = true;
        }
        // Check down, skipping disabled entries
        if ((j == 2 || j == 14) && GameCanvas.listMode == 0
                || (j == 4 || j == 12) && GameCanvas.listMode == 1) {
            do {
                GameCanvas.selectedIndex++;
                if (GameCanvas.selectedIndex > GameCanvas.listTop + GameCanvas.pageSize - 1) {
                    GameCanvas.listTop++;
                }
                // Moving down from the last item wraps to 0 with listTop back at 0.
                if (GameCanvas.selectedIndex == GameCanvas.itemCount) {
                    GameCanvas.selectedIndex = 0;
                    GameCanvas.listTop = 0;
                }
            } while ((GameCanvas.itemFlags[GameCanvas.selectedIndex] & GameCanvas.disabledFlag) == GameCanvas.disabledFlag);
            handled = true;
        }
        if (startPos != GameCanvas.selectedIndex) {
            GameLogic.queueMessage(90);
        }
        return handled;
    }

    public static void setActive(boolean show) {
        GameCanvas.openShop(show, false);
    }

    public static void saveRecordAt(int w) {
        if (w == 0) {
            return;
        }
        if (w == 1) {
            updateState();
            return;
        }
        if (w == 2) {
            paintState();
        }
    }

    /**
     * cursorArea 0 is the currency selector and 1 is the list. Horizontal keys in either area
     * toggle the currency and reload the tiers. In the list they also send the cursor back to the
     * selector, as up does on the first list item.
     */
    private static void handleTierInput() {
        // With no tiers, this only shows message 3319, on every call.
        if (GameCanvas.tierCount <= 0) {
            GameController.showMessage(8, 3319);
            return;
        }
        if (GameCanvas.redeemPending) {
            GameCanvas.redeemPending = false;
        }
        int j = Platform.getLastKey();
        if (GameCanvas.cursorArea == 0) {// cursor on currency selection
            if (j == 10 || j == 12 || j == 3 || j == 4) {// user changes currency
                GameCanvas.coinCurrency = !GameCanvas.coinCurrency;
                GameLogic.queueMessage(83);
                loadTiers();
            }
            if (j == 14 || j == 2) {// enter the list
                GameCanvas.cursorArea = 1;
            }
        } else {// cursor on list
            if ((j == 8 || j == 1) && GameCanvas.selectedIndex == 0) {
                GameCanvas.cursorArea = 0;
            } else {
                moveCursor();
                if (j == 10 || j == 12 || j == 3 || j == 4) {// user changes currency
                    GameCanvas.cursorArea = 0;
                    GameCanvas.coinCurrency = !GameCanvas.coinCurrency;
                    GameLogic.queueMessage(83);
                    loadTiers();
                }
            }
        }

        updateListScreen();
    }

    /**
     * Skipped while paused. The shop opens in coin mode only for the exact currency "Coin".
     */
    public static void checkPurchase() {
        if (!GameLogic.isPaused()) {
            GameCanvas.purchaseCompleted = false;
            if (Platform.getPurchaseState() == 2 || Platform.hasPendingPurchase()) {
                String prefix = Platform.getPurchasedCurrency();
                GameCanvas.purchaseCompleted = true;
                setActive(prefix != null && prefix.equals("Coin"));
            }
        }
    }

    private static void saveRecord(int index) {
        String prefix = (GameCanvas.coinCurrency ? "Coin" : "Cash");
        Platform.store.purchase(index, prefix);
        setState(2);
    }

    /**
     * keyMap holds (from, to) pairs. The first match wins, unmapped keys come back unchanged, and
     * the length must be even.
     */
    public static int mapKey(int k) {
        for (int i = 0; i < GameCanvas.keyMap.length; i += 2) {
            if (k == GameCanvas.keyMap[i]) {
                return GameCanvas.keyMap[i + 1];
            }
        }
        return k;
    }

    /**
     * tierTable rows may differ in length. After a row change the column is clamped to the new
     * row, so column 2 moving into a one-entry row becomes 0. Row and column never leave the
     * table. selectedTile changes only when a direction key was pressed.
     */
    static boolean moveTierSelection() {
        int j = Platform.getLastKey();
        boolean ret = false;
        if (j == 2 || j == 14) { // down
            GameCanvas.tierRow++;
            if (GameCanvas.tierRow > GameCanvas.tierTable.length - 1) {
                GameCanvas.tierRow--;
            }
            GameCanvas.tierColumn = Platform.min(GameCanvas.tierColumn, GameCanvas.tierTable[GameCanvas.tierRow].length - 1);
            ret = true;
        } else if (j == 1 || j == 8) { // up
            GameCanvas.tierRow--;
            if (GameCanvas.tierRow < 0) {
                GameCanvas.tierRow = 0;
            }
            GameCanvas.tierColumn = Platform.min(GameCanvas.tierColumn, GameCanvas.tierTable[GameCanvas.tierRow].length - 1);
            ret = true;
        } else if (j == 3 || j == 10) { // left
            GameCanvas.tierColumn--;
            if (GameCanvas.tierColumn < 0) {
                GameCanvas.tierColumn = 0;
            }
            ret = true;
        } else if (j == 4 || j == 12) { // right
            GameCanvas.tierColumn++;
            if (GameCanvas.tierColumn > GameCanvas.tierTable[GameCanvas.tierRow].length - 1) {
                GameCanvas.tierColumn--;
            }
            ret = true;
        }
        if (ret) {
            GameCanvas.selectedTile = GameCanvas.tierTable[GameCanvas.tierRow][GameCanvas.tierColumn];
        }
        return ret;
    }

    /**
     * With card payment the purchase runs after the scheduled delay and buys selectedTier rather
     * than index.
     */
    public static void handleSave(int index) {
        if (GameCanvas.cardPayment) {
            scheduleAction(1);
        } else {
            saveRecord(index);
        }
    }

    /**
     * Rebuilds every tier table for the selected currency. tierNames, tierLabels, tierPrices and
     * tierSavings are indexed by the platform's tier number and keep null or 0 at blank tiers.
     * tierIndices lists only the non-blank tier numbers in order, tierCount of them, and the
     * on-screen list maps through it.
     */
    private static void loadTiers() {
        GameCanvas.tierNames = new String[Platform
                .getTierCount((GameCanvas.coinCurrency ? "Coin"
                        : "Cash"))];
        GameCanvas.tierLabels = new String[Platform
                .getTierCount(GameCanvas.coinCurrency ? "Coin"
                        : "Cash")];
        GameCanvas.tierSavings = new long[Platform
                .getTierCount(GameCanvas.coinCurrency ? "Coin"
                        : "Cash")];
        GameCanvas.tierPrices = new long[Platform
                .getTierCount(GameCanvas.coinCurrency ? "Coin"
                        : "Cash")];
        GameCanvas.storeStatus = Platform.getStoreStatus();
        GameCanvas.tierIndices = new int[Platform
                .getTierCount(GameCanvas.coinCurrency ? "Coin"
                        : "Cash")];
        GameCanvas.tierCount = 0;
        GameCanvas.cardPayment = false;

        String prefix = (GameCanvas.coinCurrency ? "Coin" : "Cash");
        for (int i = 0; i < Platform
                .getTierCount(GameCanvas.coinCurrency ? "Coin" : "Cash"); i++) {
            String cellName = Platform.getTierName(i,
                    prefix);
            // A null or blank name leaves that tier out of the list.
            if (cellName == null ? true : cellName.trim().equals("")) {
                continue;
            }
            GameCanvas.tierNames[i] = cellName;

            GameCanvas.tierIndices[GameCanvas.tierCount++] = i;
            int tier = Platform.getTierLevel(i,
                    (GameCanvas.coinCurrency ? "Coin" : "Cash"));
            GameCanvas.logMessage("[IAP] tier of " + i + " is " + tier);
            // Label text ids run from a per-currency base, so tier level 1 uses the base id itself
            // and level 3 uses base + 2.
            GameCanvas.tierLabels[i] = GameCanvas.getText((GameCanvas.coinCurrency ? 3326
                    : 3320) + tier - 1);
            GameCanvas.tierPrices[i] = Platform.getTierPrice(i,
                    (GameCanvas.coinCurrency ? "Coin" : "Cash"));
            if (GameCanvas.tierCount > 1) { // more than one tier
                int be = GameCanvas.tierIndices[0];
                // Each later tier is compared with the first listed one by level ratio, in integer
                // arithmetic. First tier level 1 at price 100, this tier level 5 at price 450:
                // percent = 500, proportional price = 100 * 500 / 100 = 500, saving = 450 - 500 =
                // -50. The first listed tier keeps saving 0, and its level must not be 0.
                long percent = 100 * Platform.getTierLevel(i, prefix)
                        / Platform.getTierLevel(be, prefix);
                GameCanvas.tierSavings[i] = GameCanvas.tierPrices[i] - ((GameCanvas.tierPrices[be] * percent) / 100L);
            }
        }
        // The old selection is kept in savedSelection before initList resets the list.
        GameCanvas.savedSelection = GameCanvas.selectedIndex;
        GameCanvas.initList(0, 0, GameCanvas.tierCount, 2, 0);
        GameCanvas.focusedTile = -1;
        GameCanvas.focusedCell = -1;
        GameCanvas.touchedRow = -1;
        GameCanvas.scrollY = 0;
        GameCanvas.scrollSpeed = 0;
        GameCanvas.firstVisible = 0;
        GameCanvas.lastVisible = 0;
        if (GameCanvas.cardPayment) {
            UiHelper.setTileValue(74, 0, 14, 0);
            UiHelper.setTileValue(74, 1, 13, 0);
        }

        if (GameCanvas.storeStatus == 16) {
            UiHelper.setTileValue(74, 1, 11, 3471);
        }
        GameCanvas.tierButtonFrames = new int[Platform
                .getTierCount(GameCanvas.coinCurrency ? "Coin" : "Cash")];
        GameCanvas.tierBackgroundFrames = new int[Platform
                .getTierCount(GameCanvas.coinCurrency ? "Coin" : "Cash")];
        Platform.getTierCount(GameCanvas.coinCurrency ? "Coin" : "Cash");
        Platform.getTierCount(GameCanvas.coinCurrency ? "Coin" : "Cash");
        GameCanvas.tierAltButtonFrames = new int[Platform
                .getTierCount(GameCanvas.coinCurrency ? "Coin" : "Cash")];
        GameCanvas.tierAltBackgroundFrames = new int[Platform
                .getTierCount(GameCanvas.coinCurrency ? "Coin" : "Cash")];
        // Every tier gets the same frame values, read from cells 5 and 11 of tile set 73.
        for (int i = 0; i < Platform.getTierCount(GameCanvas.coinCurrency ? "Coin" : "Cash"); i++) {
            GameCanvas.tierButtonFrames[i] = UiHelper.getRawTileValue(73, 5, 14);
            GameCanvas.tierBackgroundFrames[i] = UiHelper.getRawTileValue(73, 5, 16);
            GameCanvas.tierAltButtonFrames[i] = UiHelper.getRawTileValue(73, 11, 14);
            GameCanvas.tierAltBackgroundFrames[i] = UiHelper.getRawTileValue(73, 11, 16);
        }
    }

    public static boolean containsKeyC(int key) {
        for (int i = 0; i < GameCanvas.keyGroupC.length; i++) {
            if (key == GameCanvas.keyGroupC[i]) {
                return true;
            }
        }
        return false;
    }

    public static void scheduleAction(int identifier) {
        GameCanvas.scheduledAction = identifier;
        // The delay is counted down by frameTime in updateState.
        GameCanvas.scheduleDelay = 500L;
    }

    /**
     * Maps the platform purchase state to a shop state. The error cases -5, 3 and 11 move to state
     * 12. updateState has no branch for that state, and this method leaves it unchanged.
     */
    private static void handlePurchaseResult() {
        switch (Platform.getPurchaseState()) {
            case -5:
            case 3: {
                int error = Platform.absValue(Platform.getErrorCode());
                GameCanvas.logMessage("[IAP] !!!!!!!! Error code (abs): " + error);
                // Codes 1 to errorMessages.length - 1 select entries 0 to length - 2. Code 0 and
                // larger codes fall back to text 3412. The absolute value is taken first, so -3
                // and 3 show the same text.
                if (error > 0 && error < GameCanvas.errorMessages.length) {
                    GameController.showMessage(8, GameCanvas.errorMessages[error - 1]);
                } else {
                    GameController.showMessage(8, 3412);
                }
                setState(12);
                return;
            }
            case 0:
                startRequest();
                return;
            case 1:
                if (GameCanvas.shopState != 2) {
                    setState(2);
                    return;
                }
                break;
            case 2: {
                if (GameCanvas.retryPending) {// tier refresh after a failed redeem
                    GameCanvas.retryPending = false;
                    setState(10);
                    return;
                }
                GameCanvas.storeStatus = Platform.getStoreStatus();
                String pref = Platform.getPaymentMethod();
                // Card payment is recognised only by the exact method string "cc_2d".
                GameCanvas.cardPayment = pref != null && pref.equals("cc_2d");
                if (GameCanvas.returnToCart) {
                    setState(9);
                    break;
                }
                setState(10);
                return;
            }
            case 6:
            case 10: { // Tiers returned
                loadTiers();
                // switch currency if the current one has no tiers
                if (GameCanvas.balanceInCoins && GameCanvas.pendingAmount == 0 && GameCanvas.coinCurrency
                        && GameCanvas.tierCount == 0) {
                    GameCanvas.coinCurrency = false;
                    loadTiers();
                } else if (!GameCanvas.balanceInCoins && GameCanvas.pendingAmount == 0 && !GameCanvas.coinCurrency
                        && GameCanvas.tierCount == 0) {
                    GameCanvas.coinCurrency = true;
                    loadTiers();
                }
                // A purchase still pending skips the tier list and opens the shop menu (state 9).
                if (Platform.hasPendingPurchase()) {
                    String pref = Platform.getPaymentMethod();
                    GameCanvas.cardPayment = pref != null && pref.equals("cc_2d");
                    setState(9);
                    break;
                }
                setState(5);
                return;
            }
            case 7: // Purchase complete
                redeemBuy();
                // After crediting, every dirty flag is set (255) and the game is saved before
                // state 11 checks the completion.
                GameHud.setDirtyFlags(255);
                GameHud.saveGame();
                setState(11);
                break;
            case 8: {
                int error = Platform.absValue(Platform.getErrorCode());
                GameCanvas.logMessage("[IAP] !!!!!!!! Error code (abs): " + error);
                if (error > 0 && error < GameCanvas.errorMessages.length) {
                    GameController.showMessage(8, GameCanvas.errorMessages[error - 1]);
                } else {
                    GameController.showMessage(8, 3412);
                }
                setState(10);
                return;
            }
            case 9:
                if (GameCanvas.shopState != 1) {
                    setState(1);
                    return;
                }
                break;
            case 11: {
                // Here the raw code is compared, not its absolute value.
                if (Platform.getErrorCode() == -7) {
                    GameController.showMessage(8, 3319);
                } else {
                    GameController.showMessage(8, 3376);
                }
                setState(12);
                return;
            }
            case 12:
                return;
            default:
                break;
        }
    }

    public static void initKeyMap() {
        Platform.bindKey(false, 65, 33);
        Platform.bindKey(false, 67, 35);
        Platform.bindKey(false, 68, 36);
        Platform.bindKey(false, 69, 37);
        Platform.bindKey(false, 70, 38);
        Platform.bindKey(false, 71, 39);
        Platform.bindKey(false, 72, 40);
        Platform.bindKey(false, 73, 41);
        Platform.bindKey(false, 74, 42);
        Platform.bindKey(false, 75, 43);
        Platform.bindKey(false, 76, 44);
        Platform.bindKey(false, 77, 45);
        Platform.bindKey(false, 78, 46);
        Platform.bindKey(false, 79, 47);
        Platform.bindKey(false, 80, 48);
        Platform.bindKey(false, 81, 49);
        Platform.bindKey(false, 83, 51);
        Platform.bindKey(false, 86, 54);
        Platform.bindKey(false, 87, 55);
        Platform.bindKey(false, 88, 56);
        Platform.bindKey(false, 90, 58);
        Platform.bindKey(false, 84, 52);
        Platform.bindKey(false, 66, 34);
        Platform.bindKey(false, 89, 57);
        Platform.bindKey(false, 85, 53);
        Platform.bindKey(false, 32, 59);
        // Source 8 maps to 61, which handleCodeInput treats as delete.
        Platform.bindKey(false, 8, 61);
        Platform.bindKey(false, 10, 60);

        // This block binds 97 to 122 to the same targets as 65 to 90 above, each source being 32
        // higher.
        Platform.bindKey(false, 97, 33);
        Platform.bindKey(false, 99, 35);
        Platform.bindKey(false, 100, 36);
        Platform.bindKey(false, 101, 37);
        Platform.bindKey(false, 102, 38);
        Platform.bindKey(false, 103, 39);
        Platform.bindKey(false, 104, 40);
        Platform.bindKey(false, 105, 41);
        Platform.bindKey(false, 106, 42);
        Platform.bindKey(false, 107, 43);
        Platform.bindKey(false, 108, 44);
        Platform.bindKey(false, 109, 45);
        Platform.bindKey(false, 110, 46);
        Platform.bindKey(false, 111, 47);
        Platform.bindKey(false, 112, 48);
        Platform.bindKey(false, 113, 49);
        Platform.bindKey(false, 115, 51);
        Platform.bindKey(false, 118, 54);
        Platform.bindKey(false, 119, 55);
        Platform.bindKey(false, 120, 56);
        Platform.bindKey(false, 122, 58);
        Platform.bindKey(false, 116, 52);
        Platform.bindKey(false, 98, 34);
        Platform.bindKey(false, 121, 57);
        Platform.bindKey(false, 117, 53);

        // Source 48 maps to 6, which handleCodeInput reads as digit 0. Several sources bound above
        // are bound again here to 6 to 17; which binding applies depends on bindKey.
        Platform.bindKey(false, 48, 6);
        Platform.bindKey(false, 119, 7);
        Platform.bindKey(false, 101, 8);
        Platform.bindKey(false, 114, 9);
        Platform.bindKey(false, 115, 10);
        Platform.bindKey(false, 100, 11);
        Platform.bindKey(false, 102, 12);
        Platform.bindKey(false, 122, 13);
        Platform.bindKey(false, 120, 14);
        Platform.bindKey(false, 99, 15);
        Platform.bindKey(false, 113, 17);
        Platform.bindKey(false, 97, 16);
        Platform.bindKey(false, 87, 7);
        Platform.bindKey(false, 69, 8);
        Platform.bindKey(false, 82, 9);
        Platform.bindKey(false, 83, 10);
        Platform.bindKey(false, 68, 11);
        Platform.bindKey(false, 70, 12);
        Platform.bindKey(false, 90, 13);
        Platform.bindKey(false, 88, 14);
        Platform.bindKey(false, 67, 15);
        Platform.bindKey(false, 81, 17);
        Platform.bindKey(false, 65, 16);

        Platform.bindKey(false, 60, 60);
    }

    /**
     * gridCursor is a position inside the visible page (0 to gridPageSize - 1), and gridOffset is
     * the index of the page's first cell, so the selected cell is gridOffset + gridCursor. Left
     * and right can turn pages; up and down never change gridOffset. A sound is queued only when
     * gridCursor changes.
     */
    static void moveGridCursor() {
        int j = Platform.getLastKey();
        int start = GameCanvas.gridCursor;
        // up
        if ((j == 1 || j == 8)
                && GameCanvas.gridCursor - GameCanvas.gridColumns >= 0) {
            GameCanvas.gridCursor -= GameCanvas.gridColumns;
        }
        // down
        if (j == 2 || j == 14) {
            // Down moves one row only if that cell exists in the list and is still on the current
            // page.
            if (GameCanvas.gridOffset + GameCanvas.gridCursor + GameCanvas.gridColumns < GameCanvas.gridCellCount
                    && GameCanvas.gridCursor + GameCanvas.gridColumns < GameCanvas.gridPageSize) {
                GameCanvas.gridCursor += GameCanvas.gridColumns;

            } else if (GameCanvas.gridCursor == GameCanvas.gridColumns - 1
                    && GameCanvas.gridOffset + GameCanvas.gridCursor < GameCanvas.gridCellCount - 1) {
                // From the last column of the first row, down jumps to the start of the second row
                // when another cell follows.
                GameCanvas.gridCursor = GameCanvas.gridColumns;
            }
        }
        // right
        if (j == 4 || j == 12) {
            if (GameCanvas.gridCursor % GameCanvas.gridColumns == GameCanvas.gridColumns - 1) {// at the right edge of the row
                if (GameCanvas.gridOffset + GameCanvas.gridPageSize < GameCanvas.gridCellCount) { // not reach the end
                    GameCanvas.gridCursor++;
                    GameCanvas.gridOffset += GameCanvas.gridPageSize;
                    // Lands on the same row of the next page. With 4 columns and 3 rows (page 12),
                    // cursor 3 becomes 4, then (4 + 4 * 2) % 12 = 0. Cursor 7 becomes 8, then 16 %
                    // 12 = 4. Cursor 11 gives 20 % 12 = 8.
                    GameCanvas.gridCursor = (GameCanvas.gridCursor + GameCanvas.gridColumns
                            * (GameCanvas.gridPageSize / GameCanvas.gridColumns - 1))
                            % GameCanvas.gridPageSize;
                    // A short last page may not reach that cell, so the cursor falls back to the
                    // page's first cell.
                    if (GameCanvas.gridOffset + GameCanvas.gridCursor >= GameCanvas.gridCellCount) { // reach the end
                        GameCanvas.gridCursor = 0;
                    }
                } else if (GameCanvas.gridOffset + GameCanvas.gridPageSize > GameCanvas.gridCellCount
                        && GameCanvas.gridOffset + GameCanvas.gridCursor < GameCanvas.gridCellCount - 1) { // last page, but not end of list
                    // On the last, partly filled page the cursor wraps from the row's last column
                    // into the next row, as long as a cell remains after it.
                    GameCanvas.gridCursor++;
                }
            } else { // not at the right edge of the row
                GameCanvas.gridCursor++;
                if (GameCanvas.gridOffset + GameCanvas.gridCursor >= GameCanvas.gridCellCount) { // past the end of list
                    GameCanvas.gridCursor--;
                }
            }

        }
        // left
        if (j == 3 || j == 10) {
            // On the first page, a left press at a row start leaves the cursor where it is.
            if (GameCanvas.gridCursor % GameCanvas.gridColumns == 0) { // at the left edge of the row
                if (GameCanvas.gridOffset >= GameCanvas.gridPageSize) {// shift the grid to the previous page
                    GameCanvas.gridCursor--;
                    // Mirror of the right-hand page turn: lands on the last column of the same row
                    // of the previous page. With 4 columns and page 12, cursor 0 gives (-1 - 8 +
                    // 12) % 12 = 3, cursor 4 gives 7 and cursor 8 gives 11. Adding gridPageSize
                    // keeps the left operand of % non-negative.
                    GameCanvas.gridCursor = (GameCanvas.gridCursor - GameCanvas.gridColumns
                            * (GameCanvas.gridPageSize / GameCanvas.gridColumns - 1)
                            + GameCanvas.gridPageSize)
                            % GameCanvas.gridPageSize;
                    GameCanvas.gridOffset -= GameCanvas.gridPageSize;
                }
            } else {
                GameCanvas.gridCursor--;
            }
            if (GameCanvas.gridCursor < 0) {
                GameCanvas.gridCursor = 0;
            }
        }
        if (start != GameCanvas.gridCursor) {
            GameLogic.queueMessage(90);
        }
    }

    public static void resetSelection() {
        GameCanvas.selectedTile = -1;
        if (!GameCanvas.menuSuspended) {
            MenuBar.checkMenuToggle();
        }
    }

    /**
     * Entries that are null, not integers, or negative are skipped. A repeated id is granted each
     * time it appears.
     */
    private static boolean grantOfflineItems(String[] l) {
        boolean getItem = false;
        if (l != null) {
            GameCanvas.logMessage(" reward offline items : ");
            for (int i = 0; i < l.length; i++) {
                GameCanvas.logMessage("" + l[i]);
                int id = -1;
                if (l[i] != null) {
                    try {
                        id = Integer.valueOf(l[i]).intValue();
                    } catch (Exception e) {
                        UiHelper.logError(e);
                    }
                }
                if (id >= 0) {
                    GameLogic.addItem(id);
                    getItem = true;
                }
            }
        }
        return getItem;
    }

    private static void drawConfirmScreen() {
        GameCanvas.drawMapCell(75, 0);
        String msg = GameCanvas.getText(GameCanvas.checkingPayment ? 3432 : 3390);
        if (GameCanvas.storeStatus == 16) {
            msg = GameCanvas.getText(GameCanvas.checkingPayment ? 3432 : 3471);
        }
        GameCanvas.drawText(Platform.graphics, msg, 75, 2);
        GameCanvas.drawButton(75, 3, GameCanvas.focusedTile == 75 && GameCanvas.focusedCell == 3, false);
        GameCanvas.drawCellIcon(75, 4);
        GameCanvas.drawText(Platform.graphics, UiHelper.toDisplayText(GameCanvas.productId), 75, 6);
    }

    public static void setCoinFlag(boolean show) {
        GameCanvas.overlayVisible = show;
    }

    public static boolean containsKeyB(int key) {
        for (int i = 0; i < GameCanvas.keyGroupB.length; i++) {
            if (key == GameCanvas.keyGroupB[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same parsing as grantOfflineItems, without logging. Names are joined with " +", so two items
     * read "A +B". Returns null when no entry has a name.
     */
    private static String buildItemNames(String[] l) {
        String ret = null;
        if (l != null) {
            for (int i = 0; i < l.length; i++) {
                int id = -1;
                if (l[i] != null) {
                    try {
                        id = Integer.valueOf(l[i]).intValue();
                    } catch (Exception e) {
                    }
                }
                if (id >= 0) {
                    String name = TextUtil.buildDescription(12,
                            6, id);
                    if (name != null && !name.equals("")) {
                        if (ret == null) {
                            ret = name;
                        } else {
                            ret += " +";
                            ret += name;
                        }
                    }
                }
            }
        }
        return ret;
    }

    public static void requestRetry() {
        // retryPending makes the next purchase state 2 return to the keypad instead of the usual
        // routing.
        GameCanvas.retryPending = true;
        setState(2);
        Platform.refreshTiers();
    }

    static void setPageSize(int amount) {
        GameCanvas.listTop = 0;
        GameCanvas.pageSize = amount;
        GameCanvas.selectedIndex = 0;
        if (GameCanvas.selectedIndex > GameCanvas.itemCount) {
            GameCanvas.selectedIndex = 0;
        }
        if (GameCanvas.selectedIndex > GameCanvas.pageSize - 1) {
            GameCanvas.listTop = GameCanvas.selectedIndex - (GameCanvas.pageSize - 1);
        }
    }

    // shop main menu
    private static void drawMenu() {
        // With card payment, cells 3 to 6 are skipped, so the buy button (cell 5) isn't drawn.
        // updateMainMenu also drops focus from cell 5 in that case.
        if (GameCanvas.cardPayment) {
            GameCanvas.drawCellRange(Platform.graphics,
                    77, 0, 2,
                    GameCanvas.focusedCell, true);

            GameCanvas.drawText(Platform.graphics, GameCanvas.getText(3437),
                    77, 4);
            GameCanvas.drawCellRange(Platform.graphics,
                    77, 7, 8,
                    GameCanvas.focusedCell, true);
            return;
        }
        GameCanvas.drawCellRange(Platform.graphics,
                77, 0, 8,
                GameCanvas.focusedCell, true);
    }

    /**
     * Returns true only on fire (5 or 11). Cell 5 buys selectedTier; cell 7 opens the confirm
     * screen with checkingPayment set.
     */
    public static boolean updateMenu() {
        int j = Platform.getLastKey();
        if (j == 8 || j == 14 || j == 2 || j == 1) {
            GameCanvas.codeOptionSelected = !GameCanvas.codeOptionSelected;
            GameLogic.queueMessage(90);
        }

        boolean isInsideAnyCell = false;

        GameCanvas.focusedCell = UiRenderer.isInside(77, 0, 8);
        GameCanvas.focusedTile = 77;
        if (GameCanvas.confirmPressed) {
            GameCanvas.focusedCell = 2;
        }
        if (GameCanvas.codeOptionSelected) {
            GameCanvas.focusedCell = 7;
        } else {
            GameCanvas.focusedCell = 5;
        }
        if (j == 19) {
            GameLogic.queueMessage(65);
            GameController.clearMode();
        }

        int queuedMessage = -1;
        if (j == 5 || j == 11) { // fire / joypad button press
            isInsideAnyCell = true;
            queuedMessage = 83;
            switch (GameCanvas.focusedCell) {
                case 2:
                    queuedMessage = 65;
                    break;
                case 5:
                    handleSave(GameCanvas.selectedTier);
                    break;
                case 7:
                    GameCanvas.checkingPayment = true;
                    setState(7);
                    break;
                default:
                    break;
            }
            GameCanvas.focusedCell = -1;
        }

        if (queuedMessage != -1) {
            GameLogic.queueMessage(queuedMessage);
        }
        return isInsideAnyCell;
    }

    private static void drawMessage(int mode) {
        GameCanvas.drawMapCell(58, 27);
        String msg = null;
        if (mode == 1) {
            msg = GameCanvas.getText(3340);
        } else {
            msg = GameCanvas.getText(3414);
        }
        GameCanvas.drawText(Platform.graphics, msg,
                58, 28);

        GameCanvas.drawMapCell(58, 32);
    }

    private static void drawKeypad() {
        // Cells 12, 14, 16, 18 and 20 show the first to fifth digits entered.
        int len = GameCanvas.codeInput.length();
        for (int i = 0; i < 46; i++) {
            short type = GameCanvas.tileData[78][i][0];
            if (type == 3) {
                String val = null;
                switch (i) {
                    case 4:
                        val = GameCanvas.getText(269);
                        break;
                    case 12:
                        if (len > 0) {
                            val = GameCanvas.codeInput.substring(0, 1);
                        }
                        break;
                    case 14:
                        if (len > 1) {
                            val = GameCanvas.codeInput.substring(1, 2);
                        }
                        break;
                    case 16:
                        if (len > 2) {
                            val = GameCanvas.codeInput.substring(2, 3);
                        }
                        break;
                    case 18:
                        if (len > 3) {
                            val = GameCanvas.codeInput.substring(3, 4);
                        }
                        break;
                    case 20:
                        if (len > 4) {
                            val = GameCanvas.codeInput.substring(4, 5);
                        }
                        break;
                    default:
                        break;
                }
                if (i == 44) { // delete button
                    val = "DEL";
                }
                GameCanvas.drawTextCell(Platform.graphics, val, 78, i, false);
            } else if (type == 2) {
                GameCanvas.drawMapCell(78, i);
            } else if (type == 1) {
                boolean disabled = (i == 5 && len < 5); // submit button disabled
                boolean highlighted = (78 == GameCanvas.focusedTile && i == GameCanvas.focusedCell);
                // Keys held down highlight their keypad buttons too
                if ((Platform.isKeyDown(7) && i == 23 || Platform.isKeyDown(8) && i == 25
                        || Platform.isKeyDown(9) && i == 27 || Platform.isKeyDown(10) && i == 29
                        || Platform.isKeyDown(11) && i == 31 || Platform.isKeyDown(12) && i == 33
                        || Platform.isKeyDown(13) && i == 35 || Platform.isKeyDown(14) && i == 37
                        || Platform.isKeyDown(15) && i == 39 || Platform.isKeyDown(16) && i == 41
                        || Platform.isKeyDown(61) && i == 43 || Platform.isKeyDown(6) && i == 21)
                        && len < 5) {
                    highlighted = true;
                }
                GameCanvas.drawControl(Platform.graphics, 78, i, highlighted, disabled);
            }
        }
    }

    /**
     * Group 2 opens the resource on its first load, keeps it open through the two -1 loads, and
     * closes it on the last. Group 1 opens and closes around a single load. Group 0 only drops
     * scoreTable.
     */
    public static void loadGroup(int identifier) {
        switch (identifier) {
            case 0: {
                GameController.scoreTable = null;
                return;
            }
            case 1: {
                loadArrayById(6, 2);
                break;
            }
            case 2: {
                loadArrayById(2, 0);
                loadArrayById(9, -1);
                loadArrayById(17, -1);
                loadArrayById(10, 1);
                return;
            }
            default:
                break;
        }
    }

    /**
     * The table must have at least one row with at least one entry.
     */
    static void setTierTable(int[][] table) {
        GameCanvas.tierTable = table;
        GameCanvas.tierColumn = 0;
        GameCanvas.tierRow = 0;
        GameCanvas.selectedTile = table[GameCanvas.tierRow][GameCanvas.tierColumn];
    }

    public static boolean containsKeyD(int key) {
        for (int i = 0; i < GameCanvas.keyGroupD.length; i++) {
            if (key == GameCanvas.keyGroupD[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every entry with this id has its flags replaced by disabledFlag alone. With moveSelection,
     * the selection steps forward past disabled entries, taking at most itemCount steps.
     */
    static void markItemDone(int item, boolean moveSelection) {
        int count = 0;
        for (int j = 0; j < GameCanvas.itemCount; j++) {
            if (GameCanvas.items[j] == item) {
                GameCanvas.itemFlags[j] = GameCanvas.disabledFlag;
                if (moveSelection) {
                    count = 1;
                }
            }
        }

        if (count != 0) {
            for (int j = 0; j < GameCanvas.itemCount; j++) {
                if ((GameCanvas.itemFlags[GameCanvas.selectedIndex] & GameCanvas.disabledFlag) == GameCanvas.disabledFlag) {
                    GameCanvas.selectedIndex++;
                    if (GameCanvas.selectedIndex == GameCanvas.itemCount - 1) {
                        GameCanvas.selectedIndex = 0;
                    }
                }
            }
        }
    }

    /**
     * Touch and key handling for the tier list. scrollY is never positive: 0 shows the first item
     * at the top, and more negative values scroll further down. Always returns false.
     */
    private static boolean updateListScreen() {
        int j = Platform.getLastKey();

        int listNum = (GameCanvas.tierCount > 0) ? GameCanvas.tierCount
                : 0;

        int oldY = GameCanvas.scrollY;

        boolean selectionIsInsideBounds = false;
        boolean moving = false;
        boolean showArrows = false;
        UiHelper.applyArrayOffset(GameCanvas.rect, 73, 0, false);
        int itemTop = GameCanvas.rect[1];
        int itemHeight = GameCanvas.rect[3] - GameCanvas.rect[1];
        // Items are 10 apart, so 5 items 40 high span 5 * 40 + 4 * 10 = 240.
        int totalHeight = itemHeight
                * listNum + 10 * (listNum - 1);
        UiRenderer.getRect(GameCanvas.rect, 72, 5);
        int h = GameCanvas.rect[1];
        int boundsHeight = GameCanvas.rect[3] - GameCanvas.rect[1];
        // With bounds 120 high and items 40 high, 120 / 50 = 2 items fit. Arrows and dragging are
        // enabled only when fewer items fit than the list holds.
        int visibleCount = boundsHeight
                / (itemHeight + 10);
        if (visibleCount < listNum) {
            showArrows = true;
        }

        boolean pressed = UiHelper.isBusy();
        GameCanvas.focusedCell = -1;
        if (pressed || GameCanvas.confirmPressed) {
            GameCanvas.focusedCell = UiRenderer.findFreeCell(72, 2, 2);
            GameCanvas.focusedTile = 72;
            if (GameCanvas.confirmPressed) {
                GameCanvas.focusedCell = 2;
                GameCanvas.focusedTile = 72;
            }
            if (GameCanvas.focusedCell == -1) {
                GameCanvas.focusedCell = UiRenderer.findFreeCell(74, 0, 0);
                GameCanvas.focusedTile = 74;
            }
            if (GameCanvas.focusedCell == -1 && UiRenderer.isCellVisible(72, 5)) {
                selectionIsInsideBounds = true;
            }
        }
        // Touch inside the list
        if (selectionIsInsideBounds) {
            GameCanvas.focusedCell = -1;
            // Rows count from the top of the bounds, corrected by scrollY. A row outside the list
            // falls back to row 0.
            GameCanvas.touchedRow = (Platform.pointerY - h - GameCanvas.scrollY)
                    / (itemHeight + 10);
            if (GameCanvas.touchedRow < 0) {
                GameCanvas.touchedRow = 0;
            } else if (GameCanvas.touchedRow >= listNum) {
                GameCanvas.touchedRow = 0;
            }
            if (Platform.isPointerDragged() && showArrows) {
                moving = true;
            }
            // During a drag, a cell is focused only while the pointer stays within radius 3.
            if ((!moving || UiHelper.isWithinRadius(3)) && GameCanvas.touchedRow >= 0) {
                GameCanvas.focusedCell = GameCanvas.findCellAt(73, 9, 9, 0,
                        GameCanvas.scrollY + GameCanvas.touchedRow * (10 + itemHeight));
                GameCanvas.focusedTile = 73;
            }
        }
        if (showArrows && moving) {
            int delta = UiHelper.getScrollRange();
            GameCanvas.scrollY += delta;
            GameCanvas.scrollSpeed = delta;
        }

        if (GameCanvas.scrollY > 0) { // Already at the top of the scrollable area
            GameCanvas.scrollY = 0;
            GameCanvas.scrollSpeed = 0;
        }
        if (showArrows && !selectionIsInsideBounds) {
            // keep scrolling with decaying speed
            GameCanvas.scrollSpeed = GameCanvas.scrollSpeed * 4 / 5;
            GameCanvas.scrollY += GameCanvas.scrollSpeed;
        }
        // Bottom clamp. With h equal to itemTop, 240 total and 120 bounds, scrollY stops at -125.
        if (showArrows && -GameCanvas.scrollY + h - itemTop > totalHeight - boundsHeight + 5) {
            GameCanvas.scrollY = h - itemTop - totalHeight + boundsHeight - 5;
            GameCanvas.scrollSpeed = 0;
        }

        if (oldY != GameCanvas.scrollY) {
            // The visible range is recomputed only when scrollY changed this call.
            GameCanvas.firstVisible = (h - itemTop - GameCanvas.scrollY)
                    / (itemHeight + 10);
            GameCanvas.lastVisible = (h + boundsHeight - itemTop - GameCanvas.scrollY)
                    / (itemHeight + 10);
            if (GameCanvas.firstVisible < 0) {
                GameCanvas.firstVisible = 0;
            }
            if (GameCanvas.lastVisible >= listNum) {
                GameCanvas.lastVisible = listNum - 1;
            }
        }

        int queuedMessage = -1;
        if (j == 19) {
            queuedMessage = 65;
            returnToMainMenu();
        }
        if (j == 6) {
            GameCanvas.checkingPayment = false;
            queuedMessage = 83;
            UiRenderer.setCellFlags(75, 6, 0, 1, 30);
            setState(7);
        }
        if ((j == 5 || j == 11) && GameCanvas.cursorArea == 1) { // Pay selected from list
            // The request starts first. The list position is then mapped through tierIndices to
            // the platform's tier number before buying.
            startRequest();
            GameCanvas.selectedTier = GameCanvas.tierIndices[GameCanvas.selectedIndex];
            startPurchaseFlow(GameCanvas.selectedTier);
            queuedMessage = 67;
            GameCanvas.redeemPending = true;
        }
        if (queuedMessage != -1) {
            GameLogic.queueMessage(queuedMessage);
        }

        return false;
    }

    public static void drawTierDetail() {
        GameCanvas.drawMapCell(77, 0);
        GameCanvas.drawCellIcon(77, 3);

        GameCanvas.drawButton(77, 2, GameCanvas.focusedTile == 77 && GameCanvas.focusedCell == 2, false);
        GameCanvas.drawButton(77, 5, GameCanvas.focusedTile == 77 && GameCanvas.focusedCell == 5, false);
        GameCanvas.drawButton(77, 7, GameCanvas.focusedTile == 77 && GameCanvas.focusedCell == 7, false);

        GameCanvas.drawText(Platform.graphics, GameCanvas.getText(3377),
                77, 6);

        String msg = GameCanvas.replaceToken(
                UiHelper.replaceFirst(
                        GameCanvas.getText(3362),
                        "{%0}",
                        UiHelper.toDisplayText(
                                GameCanvas.tierNames[GameCanvas.selectedTier])),
                "{%1}", 1);

        GameCanvas.drawText(Platform.graphics, msg,
                77, 4);
        GameCanvas.drawText(Platform.graphics, GameCanvas.getText(3432),
                77, 8);
    }

    /**
     * Back comes from a pointer release on cell 3, confirmPressed or key 19, and each returns to
     * the tier list. Leaving while checkingPayment is set clears it and shows message 3362.
     */
    private static void updateConfirm() {
        GameCanvas.focusedCell = UiRenderer.findFreeCell(75, 3, 3);
        GameCanvas.focusedTile = 75;

        int j = Platform.getLastKey();
        if (GameCanvas.confirmPressed || j == 19) {
            GameCanvas.focusedCell = 3;
            GameCanvas.focusedTile = 75;
        }
        if ((Platform.isPointerReleased() || GameCanvas.confirmPressed || j == 19)
                && GameCanvas.focusedCell != -1 && GameCanvas.focusedCell == 3) {
            // go back to the tier list
            setState(5);
            if (GameCanvas.checkingPayment) {
                GameCanvas.checkingPayment = false;
                GameController.showMessage(7, 3362);
            }
            GameLogic.queueMessage(65);
        }

        if (Platform.isKeyDown(2) || Platform.isKeyDown(14)) {
            GameCanvas.tileData[75][6][15] = 4;
        } else if (Platform.isKeyDown(1) || Platform.isKeyDown(8)) {
            GameCanvas.tileData[75][6][15] = 1;
        } else {
            GameCanvas.tileData[75][6][15] = 1;
        }
    }

    private static void drawShopButtons() {
        if (GameCanvas.shopState == 5) {
            UiHelper.toggleTileFlag(72, 14, true);
            UiHelper.toggleTileFlag(72, 15, true);
        } else {
            UiHelper.toggleTileFlag(72, 14, false);
            UiHelper.toggleTileFlag(72, 15, false);
        }

        if (GameCanvas.cursorArea == 0) { // cursor on currency selection
            UiHelper.toggleTileFlag(72, 4, true);
            UiHelper.toggleTileFlag(72, 3, false);
        } else if (GameCanvas.cursorArea == 1) {// cursor on list
            UiHelper.toggleTileFlag(72, 4, false);
            UiHelper.toggleTileFlag(72, 3, true);
        }

        // Main buttons
        for (int i = 0; i < 19; i++) {
            short type = GameCanvas.tileData[72][i][0];
            if (type == 3) {
                String val = null;
                if (i == 1) {
                    val = GameCanvas.getText(GameCanvas.coinCurrency ? 3302 : 3303);
                } else if (i == 8) {
                    val = TextUtil.formatNumber(GameController.getStat(GameCanvas.coinCurrency ? 3 : 2));
                }
                GameCanvas.drawTextOffset(GameCanvas.graphics,
                        val, 72, i, 0, 0);

            } else if (type == 2) {
                // labels shown only for one of the currencies
                switch (i) {
                    case 10:
                        if (!GameCanvas.coinCurrency) {
                            continue;
                        }
                        break;
                    case 13:
                        if (GameCanvas.coinCurrency) {
                            continue;
                        }
                        break;
                    case 17:
                        if (!GameCanvas.coinCurrency) {
                            continue;
                        }
                        break;
                    case 18:
                        if (GameCanvas.coinCurrency) {
                            continue;
                        }
                        break;
                    default:
                        break;
                }
                UiHelper.drawSprite(GameCanvas.graphics, 72, i, false,
                        0, 0);
            } else if (type == 1) {
                boolean h = (GameCanvas.focusedTile == 72
                        && i == GameCanvas.focusedCell);
                UiRenderer.drawCell(GameCanvas.graphics,
                        72, i, h, false, 0, 0);
            }
        }
    }

    /**
     * Refused while a purchase is pending. selectedTier is set before any dialog, so a later
     * confirm buys this tier. An unlisted store status buys directly after the scheduled delay.
     */
    private static void startPurchaseFlow(int id) {
        if ((Platform.getPurchaseState() == 2) ||
                Platform.hasPendingPurchase()) {
            GameController.showMessage(2, 3371);
            return;
        }

        GameCanvas.selectedTier = id;
        switch (GameCanvas.storeStatus) {
            case 2:
            case 5:
                GameController.setModeWithParam(7, 3362, 3462, 3463, 3464);
                return;
            case 3:
                GameController.setModeWithParam(2, 3369, 3462, 3463, 3464);
                return;
            case 4:
                GameController.showModeArgs(10,
                        new int[] {
                                3363,
                                3364,
                                3365
                        });
                return;
            case 6:
                if (Platform.getTierType(id, (GameCanvas.coinCurrency ? "Coin"
                        : "Cash")) == 1) {
                    GameController.setModeWithParam(2, 3367, 3462, 3463, 3464);
                    return;
                }
                GameController.setModeWithParam(2, 3366, 3462, 3463, 3464);
                return;
            case 7:
            case 8:
            case 9:
            case 12:
            case 15:
                GameController.setModeWithParam(2, 3413, 3462, 3463, 3464);
                return;
            case 10:
            case 14:
                GameController.setModeWithParam(2, 3476, 3462, 3466, 3465);
                return;
            case 11:
                GameController.setModeWithParam(2, 3477, 3462, 3467, 3468);
                return;
            case 13:
                GameController.setModeWithParam(2, 3413, 3462, 3469, 3470);
                return;
            case 16:
                GameController.setModeWithParam(2, 3475, 3462, 3463, 3464);
                return;
            default:
                scheduleAction(1);
                return;
        }
    }

    public static void drawOverlay() {
        if (!GameCanvas.overlayVisible) {
            return;
        }
        // The clip is widened to the full screen first, so an earlier clip can't cut the cursor
        // off.
        Platform.setClip(0, 0, Platform.getScreenWidth(),
                Platform.getScreenHeight());
        GameCanvas.sprites[205].drawFrame(
                Platform.graphics, 0, GameCanvas.cursorX, GameCanvas.cursorY, 0);
    }

    public static void checkPushNotification() {
        String push = Platform.midlet.getAppProperty(
                "Has-Push-Notification");
        // Only the exact value "1" leaves cells 3 and 4 of tile set 45 unchanged. A missing
        // property gets the same override as any other value.
        if (push == null) {
            UiHelper.setTileValue(45, 3,
                    2, Platform.getScreenWidth() * 2);
            UiHelper.setTileValue(45, 4,
                    2, Platform.getScreenWidth() * 2);
        } else if (!push.equals("1")) { // Push not supported
            UiHelper.setTileValue(45, 3,
                    2, Platform.getScreenWidth() * 2);
            UiHelper.setTileValue(45, 4,
                    2, Platform.getScreenWidth() * 2);
        }
    }

    private static void loadProductIds() {
        loadProductId();
    }

    /**
     * eoffset brackets resource "/8": 0 opens it before the load, 1 closes it after, 2 does both,
     * and any other value does neither. A batch therefore opens on its first load and closes on
     * its last. Each load leaves its result in loadedArray or loadedShortArray, which is copied
     * into its field at once, before the next load overwrites it.
     */
    public static void loadArrayById(int narray, int eoffset) {
        if (eoffset == 0 || eoffset == 2) {
            Platform.openResource("/8");
        }
        switch (narray) {
            case 0: {
                UiRenderer.loadArrayData(GameCanvas.animalData, GameCanvas.alternateResources ? 0 : 29);
                GameCanvas.animalData = GameCanvas.loadedArray;
                WorldIndex.buildAnimalIndex();
                break;
            }
            case 1: {
                UiRenderer.loadArrayData(GameCanvas.buildingData, GameCanvas.alternateResources ? 1 : 30);
                GameCanvas.buildingData = GameCanvas.loadedArray;
                WorldIndex.buildBuildingIndex();
                break;
            }
            case 2: {
                UiRenderer.loadArrayData(GameCanvas.resourceArray2, 2);
                GameCanvas.resourceArray2 = GameCanvas.loadedArray;
                break;
            }
            case 3: {
                UiRenderer.loadArrayData(GameCanvas.resourceArray3, 3);
                GameCanvas.resourceArray3 = GameCanvas.loadedArray;
                break;
            }
            case 4: {
                UiRenderer.loadArrayData(GameCanvas.resourceArray4, 4);
                GameCanvas.resourceArray4 = GameCanvas.loadedArray;
                break;
            }
            case 5: {
                UiRenderer.loadArrayData(GameCanvas.decorationData, GameCanvas.alternateResources ? 5 : 31);
                GameCanvas.decorationData = GameCanvas.loadedArray;
                WorldIndex.buildDecorationIndex();
                break;
            }
            case 6: {
                UiRenderer.loadArrayData(GameController.scoreTable, GameCanvas.alternateResources ? 6 : 32);
                GameController.scoreTable = GameCanvas.loadedArray;
                break;
            }
            case 7: {
                UiRenderer.loadArrayData(GameCanvas.resourceArray7, GameCanvas.alternateResources ? 7 : 33);
                GameCanvas.resourceArray7 = GameCanvas.loadedArray;
                break;
            }
            case 8: {
                UiRenderer.loadArrayData(GameCanvas.resourceArray8, 8);
                GameCanvas.resourceArray8 = GameCanvas.loadedArray;
                break;
            }
            case 9: {
                UiRenderer.loadArrayData(GameCanvas.resourceArray9, 9);
                GameCanvas.resourceArray9 = GameCanvas.loadedArray;
                break;
            }
            case 10: {
                UiRenderer.loadArrayData(GameCanvas.resourceArray10, GameCanvas.alternateResources ? 10 : 34);
                GameCanvas.resourceArray10 = GameCanvas.loadedArray;
                break;
            }
            case 11: {
                UiRenderer.loadArrayData(GameCanvas.resourceArray11, 11);
                GameCanvas.resourceArray11 = GameCanvas.loadedArray;
                break;
            }
            case 12: {
                UiRenderer.loadArrayData(GameCanvas.resourceArray12, 12);
                GameCanvas.resourceArray12 = GameCanvas.loadedArray;
                break;
            }
            case 13: {
                UiRenderer.loadArrayData(GameCanvas.resourceArray13, 13);
                GameCanvas.resourceArray13 = GameCanvas.loadedArray;
                break;
            }
            case 14: {
                UiRenderer.loadArrayData(GameCanvas.resourceArray14, GameCanvas.alternateResources ? 14 : 35);
                GameCanvas.resourceArray14 = GameCanvas.loadedArray;
                break;
            }
            case 15: {
                break;
            }
            case 16: {
                UiRenderer.loadArrayData(GameController.levelTable, 16);
                GameController.levelTable = GameCanvas.loadedArray;
                break;
            }
            case 17: {
                UiRenderer.loadArrayData(GameCanvas.resourceArray17, 17);
                GameCanvas.resourceArray17 = GameCanvas.loadedArray;
                break;
            }
            case 18: {
                UiRenderer.loadArrayData(GameCanvas.resourceArray18, 18);
                GameCanvas.resourceArray18 = GameCanvas.loadedArray;
                break;
            }
            case 19: {
                setArrayData(GameCanvas.resourceArray19, 19);
                GameCanvas.resourceArray19 = GameCanvas.loadedShortArray;
                break;
            }
            case 20: {
                setArrayData(GameCanvas.resourceArray20, 20);
                GameCanvas.resourceArray20 = GameCanvas.loadedShortArray;
                break;
            }
            case 21: {
                UiRenderer.loadArrayData(GameCanvas.resourceArray21, 21);
                GameCanvas.resourceArray21 = GameCanvas.loadedArray;
                break;
            }
            case 26: {
                GameCanvas.logMessage("load task array");
                // tasks is nulled before the call, so loadArrayData receives null rather than the
                // previous table.
                GameCanvas.tasks = null;
                UiRenderer.loadArrayData(GameCanvas.tasks, GameCanvas.alternateResources
                        ? 26
                        : 37);
                GameCanvas.tasks = GameCanvas.loadedArray;
                break;
            }
            case 28: {
                GameCanvas.logMessage("load task tuto array");
                UiRenderer.loadArrayData(GameCanvas.tutorialTasks, 28);
                GameCanvas.tutorialTasks = GameCanvas.loadedArray;
                break;
            }
            default: {
                GameCanvas.logMessage("Not define load methor in loading_loadArray () ");
                break;
            }
        }
        if (eoffset == 1 || eoffset == 2) {
            Platform.closeResource();
        }
    }

}
