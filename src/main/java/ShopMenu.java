/**
 * Runs an in-app purchase shop and a five-digit code keypad as a state machine held in
 * IceAgeCanvas.shopState, along with helpers for list, grid and tier cursors, key binding and
 * pack-array loading. saveRecordAt is the per-frame entry point: 1 calls updateState and 2 calls
 * paintState. updateState hands control to an active GameScreen mode first, then to a delayed
 * action set by scheduleAction, and only then to the handler for the current shop state. Most
 * transitions come from handlePurchaseResult, which reads Platform.getPurchaseState and calls
 * setState. The class keeps no state of its own: everything is read and written through static
 * fields of IceAgeCanvas and GameScreen, so the order in which these methods run each frame
 * matters.
 */
public final class ShopMenu {

    /**
     * Queries the platform only when no product id is cached, null or empty. It tries indexes 0 to
     * 18 with the "Coin" or "Cash" prefix taken from coinCurrency and keeps the first non-empty
     * answer. If every index fails, productId holds whatever index 18 returned, which may be null
     * or empty.
     */
    private static void loadProductId() {
        if (IceAgeCanvas.productId == null || IceAgeCanvas.productId.equals("")) {
            String prefix = IceAgeCanvas.coinCurrency ? "Coin" : "Cash";
            for (int i = 0; i < 19; i++) {
                IceAgeCanvas.productId = Platform.getProductId(i, prefix);
                if (IceAgeCanvas.productId != null && !IceAgeCanvas.productId.equals("")) {
                    return;
                }
            }
        }
    }

    /**
     * The new state is stored before the switch runs, so its side effects already see it. State 2
     * sets returnToCart. State 7 caches the product id that drawConfirmScreen shows. State 10 sets
     * codeInput to an empty string. resetState nulls codeInput, and handleCodeInput and drawKeypad
     * call length() on it, so state 10 has to be entered through this method.
     */
    public static void setState(int state) {
        IceAgeCanvas.shopState = state;
        switch (state) {
            case 2:
                IceAgeCanvas.returnToCart = true;
                return;
            case 7:
                loadProductIds();
                break;
            case 10:
                IceAgeCanvas.codeInput = "";
                return;
            default:
                break;
        }
    }

    /**
     * Offsets the gold count and caps it from above only. Gold 1 gives "INT:20659", gold 40 gives
     * "INT:20698", and gold 60 would give 20718, which is clamped to "INT:20708". No lower bound
     * is applied, so zero or negative gold gives values below 20659.
     */
    public static String getIntToken() {
        int d = GameScreen.getGold() - 1 + 20659;
        if (d > 20708)
            d = 20708;
        return new StringBuffer().append("INT:").append(d).toString();
    }

    /**
     * Moves the overlay cursor 15 pixels per call in the direction of the first held key it finds.
     * At a bound it sets cursorAtEdge and edgeDeltaX/edgeDeltaY to the push direction. The
     * straight directions return as soon as one matches, so diagonals are only checked when no
     * straight key is down.
     */
    public static void updatePlayerMove() {
        if (!IceAgeCanvas.overlayVisible) {
            return;
        }

        // The edge outputs are cleared on every call, so they describe only this call's movement
        // and never carry over from an earlier frame.
        IceAgeCanvas.cursorAtEdge = false;
        IceAgeCanvas.edgeDeltaX = 0;
        IceAgeCanvas.edgeDeltaY = 0;
        int d;
        // Returns -1 are excluded along with every direction code. Keys are released only when the
        // held key is some other code while a direction key still reports down.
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
            // Near the top the cursor does not move. Only the push is reported. With cursorMinY 0
            // and cursorY 10, 10 < 15, so edgeDeltaY becomes -15 and cursorY stays 10.
            if (IceAgeCanvas.cursorY < IceAgeCanvas.cursorMinY + 15) {
                IceAgeCanvas.edgeDeltaX = 0;
                IceAgeCanvas.edgeDeltaY = -15;
                IceAgeCanvas.cursorAtEdge = true;
                return;
            }
            IceAgeCanvas.cursorY -= 15;
            return;
        }
        // down
        if (Platform.isKeyDown(14) || Platform.isKeyDown(2)) {
            // The lower limit reserves an extra 32 pixels. With cursorMaxY 300, any cursorY above
            // 253 stops moving and reports a downward push. At 250 the cursor moves to 265 first,
            // and the next press reports the edge.
            if (IceAgeCanvas.cursorY > IceAgeCanvas.cursorMaxY - 15 - 32) {
                IceAgeCanvas.edgeDeltaX = 0;
                IceAgeCanvas.edgeDeltaY = 15;
                IceAgeCanvas.cursorAtEdge = true;
                return;
            }
            IceAgeCanvas.cursorY += 15;
            return;
        }
        // left
        if (Platform.isKeyDown(10) || Platform.isKeyDown(3)) {
            // Unlike up and down, left moves first and then clamps. With cursorMinX 10 and cursorX
            // 20, the step gives 5, which is clamped to 10 and reported as an edge. Landing
            // exactly on the minimum also counts as the edge.
            IceAgeCanvas.cursorX -= 15;
            if (IceAgeCanvas.cursorX <= IceAgeCanvas.cursorMinX) {
                IceAgeCanvas.cursorX = IceAgeCanvas.cursorMinX;
                IceAgeCanvas.edgeDeltaX = -15;
                IceAgeCanvas.edgeDeltaY = 0;
                IceAgeCanvas.cursorAtEdge = true;
            }
            return;
        }
        // right
        if (Platform.isKeyDown(12) || Platform.isKeyDown(4)) {
            // Mirrors the left case. The cursor moves 15, and reaching or passing cursorMaxX
            // clamps it there and reports a rightward push.
            IceAgeCanvas.cursorX += 15;
            if (IceAgeCanvas.cursorX >= IceAgeCanvas.cursorMaxX) {
                IceAgeCanvas.cursorX = IceAgeCanvas.cursorMaxX;
                IceAgeCanvas.edgeDeltaX = 15;
                IceAgeCanvas.edgeDeltaY = 0;
                IceAgeCanvas.cursorAtEdge = true;
            }
            return;
        }

        // The up-left edge test uses a fixed 15-pixel X margin rather than cursorMinX. The Y step
        // uses a 47 + cursorMinY margin, which is wider than the 15 + cursorMinY edge test. With
        // cursorMinY 0 and cursorY 30, no edge is reported and Y does not change.
        if (Platform.isKeyDown(7)) {
            // up left direction
            if (IceAgeCanvas.cursorX <= 15 || IceAgeCanvas.cursorY < 15 + IceAgeCanvas.cursorMinY) {
                IceAgeCanvas.edgeDeltaX = -15;
                IceAgeCanvas.edgeDeltaY = -15;
                IceAgeCanvas.cursorAtEdge = true;
            }
            IceAgeCanvas.cursorX -= IceAgeCanvas.cursorX < 15 ? 0 : 15;
            IceAgeCanvas.cursorY -= IceAgeCanvas.cursorY < 47 + IceAgeCanvas.cursorMinY ? 0 : 15;
            if (IceAgeCanvas.cursorX <= IceAgeCanvas.cursorMinX) {
                IceAgeCanvas.cursorX = IceAgeCanvas.cursorMinX;
            }
        } else if (Platform.isKeyDown(9)) {
            // up right direction
            if (IceAgeCanvas.cursorX > IceAgeCanvas.cursorAreaWidth - 15
                    || IceAgeCanvas.cursorY < 15 + IceAgeCanvas.cursorMinY) {
                IceAgeCanvas.edgeDeltaX = 15;
                IceAgeCanvas.edgeDeltaY = -15;
                IceAgeCanvas.cursorAtEdge = true;
            }
            IceAgeCanvas.cursorX += IceAgeCanvas.cursorX > IceAgeCanvas.cursorAreaWidth - 15 ? 0 : 15;
            IceAgeCanvas.cursorY -= IceAgeCanvas.cursorY < 47 + IceAgeCanvas.cursorMinY ? 0 : 15;
            if (IceAgeCanvas.cursorX >= IceAgeCanvas.cursorMaxX) {
                IceAgeCanvas.cursorX = IceAgeCanvas.cursorMaxX;
            }
        } else if (Platform.isKeyDown(13)) {
            // down left direction
            if (IceAgeCanvas.cursorX <= 20 || IceAgeCanvas.cursorY > IceAgeCanvas.cursorMaxY - 20) {
                IceAgeCanvas.edgeDeltaX = -15;
                IceAgeCanvas.edgeDeltaY = 15;
                IceAgeCanvas.cursorAtEdge = true;
            }
            IceAgeCanvas.cursorX -= IceAgeCanvas.cursorX < 20 ? 0 : 15;
            IceAgeCanvas.cursorY += IceAgeCanvas.cursorY > IceAgeCanvas.cursorMaxY - 20 ? 0 : 15;
            if (IceAgeCanvas.cursorX <= IceAgeCanvas.cursorMinX) {
                IceAgeCanvas.cursorX = IceAgeCanvas.cursorMinX;
            }
        } else if (Platform.isKeyDown(15)) {
            // down right direction
            if (IceAgeCanvas.cursorX >= IceAgeCanvas.cursorAreaWidth - 20
                    || IceAgeCanvas.cursorY > IceAgeCanvas.cursorMaxY - 20) {
                IceAgeCanvas.edgeDeltaX = 15;
                IceAgeCanvas.edgeDeltaY = 15;
                IceAgeCanvas.cursorAtEdge = true;
            }
            IceAgeCanvas.cursorX += IceAgeCanvas.cursorX > IceAgeCanvas.cursorAreaWidth - 20 ? 0 : 15;
            IceAgeCanvas.cursorY += IceAgeCanvas.cursorY > IceAgeCanvas.cursorMaxY - 20 ? 0 : 15;
            if (IceAgeCanvas.cursorX >= IceAgeCanvas.cursorMaxX) {
                IceAgeCanvas.cursorX = IceAgeCanvas.cursorMaxX;
            }
        }
    }

    /**
     * Credits a finished purchase and tells the player. The currency string picks stat 3 (coin) or
     * stat 2 (cash), which drawShopButtons shows as the balance. Reward item names, when there are
     * any, go into the message. After crediting, records are saved, and the village map is saved
     * only if at least one reward item was actually granted.
     */
    private static void redeemBuy() {
        IceAgeCanvas.logMessage(" IAP_redeemBuy() : " + Platform.purchaseInfo);
        boolean isCoin = Platform.getPurchasedCurrency().equals("Coin");
        String[] l = Platform.getRewardItems();
        String item = buildItemNames(l);
        try {
            // The purchased amount is narrowed to int. Any exception from here to the saves is
            // logged, and the remaining steps are skipped, including the record saves.
            int amount = (int) Platform.getPurchasedAmount();
            if (isCoin) {
                GameScreen.addStat(3, amount);
                GameScreen.resetStat(3);
                // With reward items the two-placeholder template gets the formatted amount in {%0}
                // and the joined names in {%1}. Without items, buildItemNames returns null and the
                // one-placeholder template is used. The text is kept in pendingMessage, and
                // message 8 is raised with the plain template id.
                IceAgeCanvas.pendingMessage = (item != null) ? GameController
                        .replaceFirst(
                                GameController.replaceFirst(IceAgeCanvas.getText(3378), "{%0}",
                                        MapController.formatNumber(amount)),
                                "{%1}", item)
                        : GameController.replaceFirst(IceAgeCanvas.getText(3420), "{%0}",
                                MapController.formatNumber(amount));
                GameScreen.showMessage(8, 3420);
            } else {
                GameScreen.addStat(2, amount);
                GameScreen.resetStat(2);
                IceAgeCanvas.pendingMessage = (item != null) ? GameController
                        .replaceFirst(
                                GameController.replaceFirst(IceAgeCanvas.getText(3422), "{%0}",
                                        MapController.formatNumber(amount)),
                                "{%1}", item)
                        : GameController.replaceFirst(IceAgeCanvas.getText(3421), "{%0}",
                                MapController.formatNumber(amount));
                GameScreen.showMessage(8, 3421);
            }
            // Both records are written before any items are granted, so a parse failure while
            // granting never loses the credited amount.
            VillageSave.saveAllRecords();
            VillageSave.saveOptionRecord();
            if (grantOfflineItems(l)) {
                VillageSave.saveVillageMap();
            }
        } catch (Exception e) {
            GameController.logError(e);
        }
    }

    private static void startRequest() {
        // The request is keyed on IceAgeCanvas.requestTarget. It is started again from
        // handlePurchaseResult state 0 and when a tier is chosen in updateListScreen.
        Platform.startTimedRequest(Platform.getRequestKey(IceAgeCanvas.requestTarget), 30L, 45000L);
    }

    /**
     * Drives shop state 9. There are only two choices, so any up or down code flips
     * codeOptionSelected, and a click sound (message 90) is queued.
     */
    private static void updateMainMenu() {
        int j = Platform.getLastKey();
        if (j == 8 || j == 14 || j == 2 || j == 1) {
            IceAgeCanvas.codeOptionSelected = !IceAgeCanvas.codeOptionSelected;
            GameController3.queueMessage(90);
        }
        IceAgeCanvas.focusedCell = LoadManager.isInside(77, 0, 8);
        IceAgeCanvas.focusedTile = 77;
        // With card payment, cell 5 is not a focus target on this screen.
        if (IceAgeCanvas.cardPayment && IceAgeCanvas.focusedCell == 5) {
            IceAgeCanvas.focusedCell = -1;
        }
        if (IceAgeCanvas.confirmPressed) {
            IceAgeCanvas.focusedCell = 2;
            IceAgeCanvas.focusedTile = 77;
        }

        int queuedMessage = -1;
        // Whatever was focused above, the final focus always follows the current choice: cell 7
        // for the code option and cell 5 otherwise. drawMenu highlights from this value.
        if (IceAgeCanvas.codeOptionSelected) {
            IceAgeCanvas.focusedCell = 7;
            IceAgeCanvas.focusedTile = 77;
        } else {
            IceAgeCanvas.focusedCell = 5;
            IceAgeCanvas.focusedTile = 77;
        }
        // Key 19 leaves the shop. The back sound is queued last, after the state change.
        if (j == 19) {
            queuedMessage = 65;
            returnToMainMenu();
        }
        // Confirm keys 5 and 11 open the code keypad (state 10) when the code option is chosen.
        // Otherwise they clear the game data and end the MIDlet through notifyDestroyed.
        if (j == 5 || j == 11) {
            if (IceAgeCanvas.codeOptionSelected) {
                setState(10);
            } else {
                VillageSave.clearGameData();
                Platform.midlet.notifyDestroyed();
            }
        }
        if (queuedMessage != -1) {
            GameController3.queueMessage(queuedMessage);
        }
    }

    /**
     * The result always ends up in IceAgeCanvas.loadedShortArray, and the caller copies it back,
     * as loadArrayById does for ids 19 and 20. A null argument reads the pack entry at index. A
     * non-null one is reused without reading, so an already loaded table is never replaced.
     */
    public static void setArrayData(short[][] data, int index) {
        if (data == null) {
            IceAgeCanvas.loadedShortArray = (short[][]) Platform.readPackArray(index);
            return;
        }
        IceAgeCanvas.loadedShortArray = data;
        IceAgeCanvas.logMessage(" Array data already loaded " + index);
    }

    /**
     * Drives shop state 10, the five-digit code keypad. Touch focus comes from cells 0 to 45 of
     * layout 78, matching the 46 cells drawKeypad draws.
     */
    private static void handleCodeInput() {
        IceAgeCanvas.focusedCell = LoadManager.findTouchedCell(78, 0, 45);
        IceAgeCanvas.focusedTile = 78;

        // The submit button stays inactive until five digits are entered
        if (IceAgeCanvas.focusedCell == 5 && IceAgeCanvas.codeInput.length() < 5) {
            IceAgeCanvas.focusedCell = -1;
        }

        int queuedMessage = -1;
        int j = Platform.getLastKey();
        // A code is sent only when it has exactly five digits. It is parsed as a decimal int, so
        // "01234" is redeemed as 1234. The largest input, 99999, fits easily. Success queues
        // message 72 and returns to state 0, and failure shows message 3408. The input is emptied
        // either way.
        if (j == 5 && IceAgeCanvas.codeInput.length() == 5) {
            if (Platform.redeemCode(Integer.valueOf(IceAgeCanvas.codeInput).intValue())) {
                IceAgeCanvas.codeInput = "";
                queuedMessage = 72;
                setState(0);
            } else {
                GameScreen.showMessage(8, 3408);
            }
            IceAgeCanvas.codeInput = "";
        } else if (j == 19) {
            queuedMessage = 65;
            if (IceAgeCanvas.returnToCart) {
                setState(9);
            } else {
                returnToMainMenu();
            }
        } else if (j == 61) {
            if (IceAgeCanvas.codeInput.length() > 1) {
                IceAgeCanvas.codeInput = IceAgeCanvas.codeInput.substring(0, IceAgeCanvas.codeInput.length() - 1);
                queuedMessage = 83;
            } else {
                IceAgeCanvas.codeInput = "";
            }
        } else if (j == 16) {
            queuedMessage = 83;
            if (IceAgeCanvas.storeStatus == 7) {
                GameScreen.showMessage(2, 3368);
            } else if (IceAgeCanvas.cardPayment) {
                scheduleAction(2);
            } else {
                requestRetry();
            }
        } else if (IceAgeCanvas.codeInput.length() < 5) {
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
                if (IceAgeCanvas.codeInput.length() < 5) {
                    // String concatenation appends the digit's decimal form, so "12" followed by
                    // key 6 becomes "120".
                    IceAgeCanvas.codeInput += d;
                }
            }
        }
        if (queuedMessage != -1) {
            GameController3.queueMessage(queuedMessage);
        }
    }

    public static boolean containsCode(int code) {
        // Linear scan of hiddenCodes. A duplicate entry changes nothing, and an empty array always
        // gives false.
        for (int i = 0; i < IceAgeCanvas.hiddenCodes.length; i++) {
            if (IceAgeCanvas.hiddenCodes[i] == code) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkPending() {
        // The result depends only on GameScreen.isPaused. When paused, pendingScreen is set to 2
        // and screen 5 is entered before true is returned. Otherwise pendingScreen is left at -1.
        IceAgeCanvas.pendingScreen = -1;
        if (GameScreen.isPaused) {
            IceAgeCanvas.pendingScreen = 2;
            GameController.setScreen(5);
        }
        if (IceAgeCanvas.pendingScreen != -1) {
            return true;
        }
        return false;
    }

    private static void updateState() {
        // An active mode takes all updates
        if (GameScreen.isModeActive) {
            GameScreen.updateMode();
            if (GameScreen.isModeDismissed) {
                GameScreen.clearMode();
            }
            return;
        }

        // Run a scheduled action once its delay has passed
        if (IceAgeCanvas.scheduledAction != -1) {
            // The delay is counted down by frameDelta each call. With the 500 set by
            // scheduleAction and a frameDelta of 100, calls one to five bring it to 0 and the
            // action runs on the sixth.
            if (IceAgeCanvas.scheduleDelay > 0L) {
                IceAgeCanvas.scheduleDelay -= (long) Platform.frameDelta;
                return;
            }
            // Action 1 starts the purchase of selectedTier and action 2 refreshes the tiers. The
            // id is cleared afterwards, so each scheduled action runs exactly once.
            if (IceAgeCanvas.scheduledAction == 1) {
                saveRecord(IceAgeCanvas.selectedTier);
            } else if (IceAgeCanvas.scheduledAction == 2) {
                requestRetry();
            }
            IceAgeCanvas.scheduledAction = -1;
            return;
        }

        // States 1 and 2 are waiting screens that keep polling the purchase result. States 8 and
        // 19, and any state without a case (such as 12), do nothing here.
        switch (IceAgeCanvas.shopState) {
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
                // Only the side effect of getPurchaseState is needed here. If no purchase
                // completed and nothing is pending, the shop restarts from state 0. Otherwise the
                // completion flag is cleared and the shop is closed.
                Platform.getPurchaseState();
                if (!IceAgeCanvas.purchaseCompleted && IceAgeCanvas.pendingAmount <= 0) {
                    setState(0);
                    break;
                }
                IceAgeCanvas.purchaseCompleted = false;
                returnToMainMenu();
                return;
            case 19:
                return;
            default:
                break;
        }
    }

    private static void drawScrollArea() {
        // The row height comes from cell 0 of layout 73. Drawing is then clipped to the list
        // bounds in cell 5 of layout 72.
        GameController.applyArrayOffset(IceAgeCanvas.tempRect, 73, 0, false);
        int itemHeight = IceAgeCanvas.tempRect[3] - IceAgeCanvas.tempRect[1];
        LoadManager.getRect(IceAgeCanvas.tempRect, 72, 5);
        Platform.setClip(IceAgeCanvas.tempRect[0], IceAgeCanvas.tempRect[1], IceAgeCanvas.tempRect[2] - IceAgeCanvas.tempRect[0],
                IceAgeCanvas.tempRect[3] - IceAgeCanvas.tempRect[1]);

        // At most two rows are drawn, starting at listTop and spaced itemHeight + 10 apart. With a
        // height of 40, rows are drawn at y 0 and y 50.
        int end = Math.min(IceAgeCanvas.tierCount, 2);
        for (int i = 0; i < end; i++) {
            IceAgeCanvas.drawListItem(i + IceAgeCanvas.listTop, 0, (itemHeight + 10) * i);
        }
        MapController.drawFullScreen();
    }

    public static void updateTaskCache() {
        // extendedTasks is sized only once: one row of three for every task whose column 16 or 17
        // exceeds 30000. This method only allocates the rows and does not fill them.
        if (IceAgeCanvas.extendedTasks == null) {
            int count = 0;
            for (int i = 0; i < IceAgeCanvas.taskArray.length; i++) {
                if (IceAgeCanvas.taskArray[i][16] > 30000
                        || IceAgeCanvas.taskArray[i][17] > 30000) {
                    ++count;
                }
            }
            IceAgeCanvas.extendedTasks = new int[count][3];
        }

        for (int i = 0; i < IceAgeCanvas.taskArray.length; i++) {
            // Tasks whose code appears in hiddenCodes lose their cache row. Every other task
            // copies columns 13, 14, 16, 17, 19 and 20 into cache slots 0 to 5. This requires
            // taskCache[i] to be allocated for every task that is not hidden.
            if (containsCode(IceAgeCanvas.taskArray[i][0])) {
                IceAgeCanvas.taskCache[i] = null;
                continue;
            }

            int rowCol = IceAgeCanvas.taskArray[i][13];
            int offset = IceAgeCanvas.taskArray[i][14];
            int startTime = IceAgeCanvas.taskArray[i][16];
            int endTime = IceAgeCanvas.taskArray[i][17];
            int initialXp = IceAgeCanvas.taskArray[i][19];
            int initialCoins = IceAgeCanvas.taskArray[i][20];

            IceAgeCanvas.taskCache[i][0] = rowCol;
            IceAgeCanvas.taskCache[i][1] = offset;
            IceAgeCanvas.taskCache[i][2] = startTime;
            IceAgeCanvas.taskCache[i][3] = endTime;
            IceAgeCanvas.taskCache[i][4] = initialXp;
            IceAgeCanvas.taskCache[i][5] = initialCoins;
        }
    }

    private static void resetState() {
        // clear mem
        IceAgeCanvas.pendingMessage = null;
        IceAgeCanvas.shopState = 0;
        IceAgeCanvas.tierNames = null;
        IceAgeCanvas.tierIndices = null;
        IceAgeCanvas.tierCount = 0;
        IceAgeCanvas.tierPrices = null;
        IceAgeCanvas.tierLabels = null;
        IceAgeCanvas.productId = null;
        IceAgeCanvas.codeInput = null;
        IceAgeCanvas.pendingAmount = 0;
        IceAgeCanvas.purchaseCompleted = false;
        IceAgeCanvas.retryPending = false;
        IceAgeCanvas.tierButtonFrames = null;
        IceAgeCanvas.tierBackgroundFrames = null;
        IceAgeCanvas.tierAltButtonFrames = null;
        IceAgeCanvas.tierAltBackgroundFrames = null;
    }

    static void initScrollGrid(int cellCount, int columnCount,
            int rowCount) {
        // Starts at the first page with the cursor on cell 0. A page holds columns × rows cells,
        // so 3 columns and 2 rows give a page of 6.
        IceAgeCanvas.gridCellCount = cellCount;
        IceAgeCanvas.gridOffset = 0;
        IceAgeCanvas.gridCursor = 0;
        IceAgeCanvas.gridColumns = columnCount;
        IceAgeCanvas.gridRows = rowCount;
        IceAgeCanvas.gridPageSize = IceAgeCanvas.gridColumns * IceAgeCanvas.gridRows;
    }

    private static void drawShopScreen() {
        // Scroll area
        if (IceAgeCanvas.tierCount > 0) {
            // Without tiers nothing is drawn in the list area. handleTierInput shows message 3319
            // in that case.
            drawScrollArea();
        }
        int amount = IceAgeCanvas.pendingAmount;
        // The pending amount is shown only while the selected currency matches the balance
        // currency: text 3439 for coin, 3438 for cash.
        if (amount > 0 && IceAgeCanvas.balanceInCoins == IceAgeCanvas.coinCurrency) {
            String msg = IceAgeCanvas.replaceToken(
                    IceAgeCanvas.getText(IceAgeCanvas.coinCurrency ? 3439 : 3438), "{%0}", amount);
            IceAgeCanvas.drawText(Platform.graphics, msg, 72, 6);
        }
        IceAgeCanvas.drawButton(Platform.graphics, 74, 0, IceAgeCanvas.focusedTile == 74 && IceAgeCanvas.focusedCell == 0,
                false);
        // Store status 16 swaps the button label, and status 4 adds an extra line below it.
        if (IceAgeCanvas.storeStatus == 16) {
            IceAgeCanvas.drawText(Platform.graphics, IceAgeCanvas.getText(3489), 74, 1);
        } else {
            IceAgeCanvas.drawText(Platform.graphics, IceAgeCanvas.getText(270), 74, 1);
        }
        if (IceAgeCanvas.storeStatus == 4) {
            IceAgeCanvas.drawText(Platform.graphics, IceAgeCanvas.getText(3472), 74, 2);
        }
    }

    public static void returnToMainMenu() {
        // The shop teardown runs only when screen 13 is current. The menu toggle check at the end
        // runs on every call.
        if (GameController.isScreen(13)) {
            GameScreen.restoreMode();
            // Every fresh shop starts with coinCurrency false, which selects the "Cash" prefix.
            IceAgeCanvas.coinCurrency = false;
            resetState();
            GameController.restoreScreen();
            // Returning to screen 7 after the first shop visit sets row 6 and a two-entry list {6,
            // 12} with a page size of 2 and list mode 1. In mode 1, moveCursor reads left and
            // right instead of up and down.
            if (IceAgeCanvas.previousScreen == 7 && IceAgeCanvas.shopOpenCount == 1) {
                GameScreen.selectedRow = 6;
                setItemList(0, new int[] {
                        6,
                        12
                }, 2, 1);
            }
        }

        GameController2.checkMenuToggle();
    }

    private static void paintState() {
        // Draw soft key backgrounds before mode !
        drawShopButtons();

        boolean isModeActive = GameScreen.isModeActive;
        // States 1, 2, 7, 9 and 10 dim the whole screen with the translucent black 0x77000000, but
        // only when no mode is active. The mode is drawn last so it sits on top of every shop
        // screen.
        switch (IceAgeCanvas.shopState) {
            case 1:
                if (!isModeActive) {
                    LoadManager.clearScreen(0x77000000);
                }
                drawMessage(IceAgeCanvas.shopState);
                break;
            case 2:
                if (!isModeActive) {
                    LoadManager.clearScreen(0x77000000);
                }
                drawMessage(IceAgeCanvas.shopState);
                break;
            case 5:
                drawShopScreen();
                break;
            case 7:
                if (!isModeActive) {
                    LoadManager.clearScreen(0x77000000);
                }
                drawConfirmScreen();
                break;
            case 9:
                if (!isModeActive) {
                    LoadManager.clearScreen(0x77000000);
                }
                drawMenu();
                break;
            case 10:
                if (!isModeActive) {
                    LoadManager.clearScreen(0x77000000);
                }
                drawKeypad();
                break;
            default:
                break;
        }

        if (GameScreen.isModeActive) {
            GameScreen.drawMode();
        }
    }

    private static void drawTitle() {
        IceAgeCanvas.drawMapCell(58, 32);
    }

    static void setItemList(int aoffset, int[] aitem, int asize,
            int amode) {
        // Each id is stored both as the item and as its initial flags. markItemDone later replaces
        // a flag with disabledFlag. The items, itemFlags and aitem arrays must be at least
        // aitem.length long.
        IceAgeCanvas.itemCount = aitem.length;
        IceAgeCanvas.listMode = amode;
        for (int i = 0; i < IceAgeCanvas.itemCount; i++) {
            IceAgeCanvas.items[i] = aitem[i];
            IceAgeCanvas.itemFlags[i] = aitem[i];
        }
        // Finally resets the selection and scroll to the top of the new list.
        setPageSize(asize);
    }

    public static void loadSprite(int index) {
        // The sprite slot is replaced with a new Drawable loaded from offset 0 of the resource
        // bytes. LoadManager.updateActor is then called for the same index.
        byte[] bt = Platform.readResource(index);
        IceAgeCanvas.sprites[index] = new Drawable();
        IceAgeCanvas.sprites[index].load(bt, 0);
        LoadManager.updateActor(index);
    }

    static boolean moveCursor() {
        boolean handled = false;
        int j = Platform.getLastKey();
        // List mode 0 moves with up and down codes, and list mode 1 with left and right. Returns
        // true when a direction key was read, even if the selection ended where it started.
        int startPos = IceAgeCanvas.selectedIndex;
        // Check up, skipping disabled entries
        if ((j == 1 || j == 8) && IceAgeCanvas.listMode == 0
                || (j == 3 || j == 10) && IceAgeCanvas.listMode == 1) {
            // The do-while always moves at least one step and keeps moving past entries whose
            // flags contain disabledFlag. At least one entry must be enabled.
            do {
                IceAgeCanvas.selectedIndex--;

                if (IceAgeCanvas.selectedIndex < IceAgeCanvas.listTop) {
                    IceAgeCanvas.listTop--;
                }
                if (IceAgeCanvas.selectedIndex < 0) {
                    // Wrapping above the first entry selects the last one and scrolls so a full
                    // page ends there. With 5 items and a page of 2, listTop becomes 3. If the
                    // list is shorter than a page, listTop is 0.
                    IceAgeCanvas.selectedIndex = IceAgeCanvas.itemCount - 1;
                    IceAgeCanvas.listTop = (0 > IceAgeCanvas.itemCount - IceAgeCanvas.pageSize) ? 0
                            : IceAgeCanvas.itemCount
                                    - IceAgeCanvas.pageSize;
                }
            } while ((IceAgeCanvas.itemFlags[IceAgeCanvas.selectedIndex] & IceAgeCanvas.disabledFlag) == IceAgeCanvas.disabledFlag);
            handled = true;
        }
        // Check down, skipping disabled entries
        if ((j == 2 || j == 14) && IceAgeCanvas.listMode == 0
                || (j == 4 || j == 12) && IceAgeCanvas.listMode == 1) {
            do {
                IceAgeCanvas.selectedIndex++;
                // The list scrolls when the selection passes the last visible row, listTop +
                // pageSize - 1. Moving past the end wraps to the top.
                if (IceAgeCanvas.selectedIndex > IceAgeCanvas.listTop + IceAgeCanvas.pageSize - 1) {
                    IceAgeCanvas.listTop++;
                }
                if (IceAgeCanvas.selectedIndex == IceAgeCanvas.itemCount) {
                    IceAgeCanvas.selectedIndex = 0;
                    IceAgeCanvas.listTop = 0;
                }
            } while ((IceAgeCanvas.itemFlags[IceAgeCanvas.selectedIndex] & IceAgeCanvas.disabledFlag) == IceAgeCanvas.disabledFlag);
            handled = true;
        }
        // The cursor sound plays only when the final index differs. A full wrap back to the start
        // index is silent.
        if (startPos != IceAgeCanvas.selectedIndex) {
            GameController3.queueMessage(90);
        }
        return handled;
    }

    public static void setActive(boolean show) {
        IceAgeCanvas.openShop(show, false);
    }

    public static void saveRecordAt(int w) {
        // 1 updates the shop for this frame and 2 paints it. 0 and any other value do nothing.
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

    private static void handleTierInput() {
        // Drives shop state 5. With no tiers, the message is shown and input is ignored.
        if (IceAgeCanvas.tierCount <= 0) {
            GameScreen.showMessage(8, 3319);
            return;
        }
        if (IceAgeCanvas.redeemPending) {
            IceAgeCanvas.redeemPending = false;
        }
        int j = Platform.getLastKey();
        // cursorArea 0 is the currency selector at the top and 1 is the tier list. drawShopButtons
        // highlights cell 4 or cell 3 of layout 72 to match.
        if (IceAgeCanvas.cursorArea == 0) {// cursor on currency selection
            if (j == 10 || j == 12 || j == 3 || j == 4) {// user changes currency
                // Switching currency reloads the tier arrays for the other prefix, which also
                // resets the list position.
                IceAgeCanvas.coinCurrency = !IceAgeCanvas.coinCurrency;
                GameController3.queueMessage(83);
                loadTiers();
            }
            if (j == 14 || j == 2) {// enter the list
                IceAgeCanvas.cursorArea = 1;
            }
        } else {// cursor on list
            // Up on the first tier leaves the list for the currency selector instead of wrapping
            // to the last tier.
            if ((j == 8 || j == 1) && IceAgeCanvas.selectedIndex == 0) {
                IceAgeCanvas.cursorArea = 0;
            } else {
                moveCursor();
                if (j == 10 || j == 12 || j == 3 || j == 4) {// user changes currency
                    IceAgeCanvas.cursorArea = 0;
                    IceAgeCanvas.coinCurrency = !IceAgeCanvas.coinCurrency;
                    GameController3.queueMessage(83);
                    loadTiers();
                }
            }
        }

        // Runs every call in state 5, including scrolling, touch focus and the confirm and back
        // keys.
        updateListScreen();
    }

    public static void checkPurchase() {
        // Nothing happens while GameController3 is paused. Otherwise the completion flag is
        // recomputed from scratch. The shop opens in coin mode only when the purchased currency is
        // exactly "Coin".
        if (!GameController3.isPaused()) {
            IceAgeCanvas.purchaseCompleted = false;
            if (Platform.getPurchaseState() == 2 || Platform.hasPendingPurchase()) {
                String prefix = Platform.getPurchasedCurrency();
                IceAgeCanvas.purchaseCompleted = true;
                setActive(prefix != null && prefix.equals("Coin"));
            }
        }
    }

    private static void saveRecord(int index) {
        // Starts the store purchase of tier index for the current currency, then waits in state 2.
        // Entering state 2 also sets returnToCart, so a later state-2 result leads back to the
        // shop menu.
        String prefix = (IceAgeCanvas.coinCurrency ? "Coin" : "Cash");
        Platform.store.purchase(index, prefix);
        setState(2);
    }

    /**
     * keyMap holds (from, to) pairs. The first match wins, unmapped keys come back unchanged, and
     * every row must hold two entries.
     */
    public static int mapKey(int k) {
        // Linear scan, so when a key appears in several rows the earliest row decides. For
        // example, rows {5, 11} and {5, 7} map 5 to 11.
        for (int i = 0; i < IceAgeCanvas.keyMap.length; i++) {
            if (k == IceAgeCanvas.keyMap[i][0]) {
                return IceAgeCanvas.keyMap[i][1];
            }
        }
        return k;
    }

    static boolean moveTierSelection() {
        int j = Platform.getLastKey();
        boolean ret = false;
        // Moving between rows clamps the column to the new row's length. Going from column 3 into
        // a row of two entries gives column 1.
        if (j == 2 || j == 14) { // down
            IceAgeCanvas.tierRow++;
            if (IceAgeCanvas.tierRow > IceAgeCanvas.tierTable.length - 1) {
                IceAgeCanvas.tierRow--;
            }
            IceAgeCanvas.tierColumn = Platform.min(IceAgeCanvas.tierColumn, IceAgeCanvas.tierTable[IceAgeCanvas.tierRow].length - 1);
            ret = true;
        } else if (j == 1 || j == 8) { // up
            IceAgeCanvas.tierRow--;
            if (IceAgeCanvas.tierRow < 0) {
                IceAgeCanvas.tierRow = 0;
            }
            IceAgeCanvas.tierColumn = Platform.min(IceAgeCanvas.tierColumn, IceAgeCanvas.tierTable[IceAgeCanvas.tierRow].length - 1);
            ret = true;
        } else if (j == 3 || j == 10) { // left
            // Left and right stop at the ends of the row and never wrap to another row.
            IceAgeCanvas.tierColumn--;
            if (IceAgeCanvas.tierColumn < 0) {
                IceAgeCanvas.tierColumn = 0;
            }
            ret = true;
        } else if (j == 4 || j == 12) { // right
            IceAgeCanvas.tierColumn++;
            if (IceAgeCanvas.tierColumn > IceAgeCanvas.tierTable[IceAgeCanvas.tierRow].length - 1) {
                IceAgeCanvas.tierColumn--;
            }
            ret = true;
        }
        // selectedTile is updated only after a direction key, so other keys keep the current tile.
        if (ret) {
            IceAgeCanvas.selectedTile = IceAgeCanvas.tierTable[IceAgeCanvas.tierRow][IceAgeCanvas.tierColumn];
        }
        return ret;
    }

    public static void handleSave(int index) {
        // Card payment waits 500 before purchasing, through action 1 of updateState. Other payment
        // methods purchase immediately.
        if (IceAgeCanvas.cardPayment) {
            scheduleAction(1);
        } else {
            saveRecord(index);
        }
    }

    private static void loadTiers() {
        // Every tier array is sized by the platform tier count for the current currency. Blank
        // tiers keep null or zero slots, so these arrays are indexed by platform tier index, not
        // by list position.
        IceAgeCanvas.tierNames = new String[Platform
                .getTierCount((IceAgeCanvas.coinCurrency ? "Coin"
                        : "Cash"))];
        IceAgeCanvas.tierLabels = new String[Platform
                .getTierCount(IceAgeCanvas.coinCurrency ? "Coin"
                        : "Cash")];
        IceAgeCanvas.tierSavings = new long[Platform
                .getTierCount(IceAgeCanvas.coinCurrency ? "Coin"
                        : "Cash")];
        IceAgeCanvas.tierPrices = new long[Platform
                .getTierCount(IceAgeCanvas.coinCurrency ? "Coin"
                        : "Cash")];
        IceAgeCanvas.storeStatus = Platform.getStoreStatus();
        IceAgeCanvas.tierIndices = new int[Platform
                .getTierCount(IceAgeCanvas.coinCurrency ? "Coin"
                        : "Cash")];
        // tierCount is rebuilt from zero below.
        IceAgeCanvas.tierCount = 0;
        IceAgeCanvas.cardPayment = false;

        String prefix = (IceAgeCanvas.coinCurrency ? "Coin" : "Cash");
        for (int i = 0; i < Platform
                .getTierCount(IceAgeCanvas.coinCurrency ? "Coin" : "Cash"); i++) {
            String cellName = Platform.getTierName(i,
                    prefix);
            // Names that are null or only whitespace are skipped. They get no entry in
            // tierIndices, which maps list positions to platform indexes. Names "A", " ", "C" give
            // tierIndices {0, 2} and a tierCount of 2.
            if (cellName == null ? true : cellName.trim().equals("")) {
                continue;
            }
            IceAgeCanvas.tierNames[i] = cellName;

            IceAgeCanvas.tierIndices[IceAgeCanvas.tierCount++] = i;
            int tier = Platform.getTierLevel(i,
                    (IceAgeCanvas.coinCurrency ? "Coin" : "Cash"));
            IceAgeCanvas.logMessage("[IAP] tier of " + i + " is " + tier);
            // The label text id is 3326 for coin or 3320 for cash, plus the tier level minus one.
            // A cash tier of level 2 uses text 3321.
            IceAgeCanvas.tierLabels[i] = IceAgeCanvas.getText((IceAgeCanvas.coinCurrency ? 3326
                    : 3320) + tier - 1);
            IceAgeCanvas.tierPrices[i] = Platform.getTierPrice(i,
                    (IceAgeCanvas.coinCurrency ? "Coin" : "Cash"));
            // Savings are measured against the first listed tier, scaled by level. With a base of
            // level 2 and price 100, a level 3 tier gives percent 300/2 = 150 with truncating
            // division. At price 140 its saving is 140 - 100*150/100 = -10. The first listed tier
            // keeps a saving of 0.
            if (IceAgeCanvas.tierCount > 1) { // more than one tier
                int be = IceAgeCanvas.tierIndices[0];
                long percent = 100 * Platform.getTierLevel(i, prefix)
                        / Platform.getTierLevel(be, prefix);
                IceAgeCanvas.tierSavings[i] = IceAgeCanvas.tierPrices[i] - ((IceAgeCanvas.tierPrices[be] * percent) / 100L);
            }
        }
        // The old selection is kept in savedSelection before initList resets the list.
        IceAgeCanvas.savedSelection = IceAgeCanvas.selectedIndex;
        IceAgeCanvas.initList(0, 0, IceAgeCanvas.tierCount, 2, 0);
        IceAgeCanvas.focusedTile = -1;
        IceAgeCanvas.focusedCell = -1;
        IceAgeCanvas.touchedRow = -1;
        IceAgeCanvas.listScrollY = 0;
        IceAgeCanvas.scrollSpeed = 0;
        IceAgeCanvas.firstVisible = 0;
        IceAgeCanvas.lastVisible = 0;
        if (IceAgeCanvas.cardPayment) {
            GameController.setTileValue(74, 0, 14, 0);
            GameController.setTileValue(74, 1, 13, 0);
        }

        // Store status 16 overrides a value of cell 1 in layout 74 to 3471. drawShopScreen uses
        // the same status to pick label 3489.
        if (IceAgeCanvas.storeStatus == 16) {
            GameController.setTileValue(74, 1, 11, 3471);
        }
        IceAgeCanvas.tierButtonFrames = new int[Platform
                .getTierCount(IceAgeCanvas.coinCurrency ? "Coin" : "Cash")];
        IceAgeCanvas.tierBackgroundFrames = new int[Platform
                .getTierCount(IceAgeCanvas.coinCurrency ? "Coin" : "Cash")];
        Platform.getTierCount(IceAgeCanvas.coinCurrency ? "Coin" : "Cash");
        Platform.getTierCount(IceAgeCanvas.coinCurrency ? "Coin" : "Cash");
        IceAgeCanvas.tierAltButtonFrames = new int[Platform
                .getTierCount(IceAgeCanvas.coinCurrency ? "Coin" : "Cash")];
        IceAgeCanvas.tierAltBackgroundFrames = new int[Platform
                .getTierCount(IceAgeCanvas.coinCurrency ? "Coin" : "Cash")];
        // Every tier gets the same frame values, read from cells 5 and 11 of layout 73 at columns
        // 14 and 16.
        for (int i = 0; i < Platform.getTierCount(IceAgeCanvas.coinCurrency ? "Coin" : "Cash"); i++) {
            IceAgeCanvas.tierButtonFrames[i] = GameController.getRawTileValue(73, 5, 14);
            IceAgeCanvas.tierBackgroundFrames[i] = GameController.getRawTileValue(73, 5, 16);
            IceAgeCanvas.tierAltButtonFrames[i] = GameController.getRawTileValue(73, 11, 14);
            IceAgeCanvas.tierAltBackgroundFrames[i] = GameController.getRawTileValue(73, 11, 16);
        }
    }

    public static boolean containsKeyC(int key) {
        // Linear membership test over keyGroupC. An empty group always gives false.
        for (int i = 0; i < IceAgeCanvas.keyGroupC.length; i++) {
            if (key == IceAgeCanvas.keyGroupC[i]) {
                return true;
            }
        }
        return false;
    }

    public static void scheduleAction(int identifier) {
        // Only one action can be pending. A new call replaces the identifier and restarts the 500
        // countdown that updateState runs down by frame time.
        IceAgeCanvas.scheduledAction = identifier;
        IceAgeCanvas.scheduleDelay = 500L;
    }

    private static void handlePurchaseResult() {
        // Called every frame from states 0, 1 and 2, and reacts to the platform purchase state in
        // each call.
        switch (Platform.getPurchaseState()) {
            case -5:
            case 3: {
                // Errors are looked up by absolute code. Codes 1 to errorMessages.length - 1 use
                // entry code - 1, so -2 shows errorMessages[1]. Any other code shows message 3412.
                // The shop then moves to state 12, which has no per-frame handler.
                int error = Platform.absValue(Platform.getErrorCode());
                IceAgeCanvas.logMessage("[IAP] !!!!!!!! Error code (abs): " + error);
                if (error > 0 && error < IceAgeCanvas.errorMessages.length) {
                    GameScreen.showMessage(8, IceAgeCanvas.errorMessages[error - 1]);
                } else {
                    GameScreen.showMessage(8, 3412);
                }
                setState(12);
                return;
            }
            case 0:
                startRequest();
                return;
            case 1:
                // Purchase states 1 and 9 only switch to their waiting screen (2 or 1) once and
                // then keep polling. They do not call setState again every frame.
                if (IceAgeCanvas.shopState != 2) {
                    setState(2);
                    return;
                }
                break;
            case 2: {
                // retryPending, set by requestRetry, sends the result of a keypad refresh back to
                // the keypad before the store status is read.
                if (IceAgeCanvas.retryPending) {// tier refresh after a failed redeem
                    IceAgeCanvas.retryPending = false;
                    setState(10);
                    return;
                }
                IceAgeCanvas.storeStatus = Platform.getStoreStatus();
                String pref = Platform.getPaymentMethod();
                // Only the payment method string "cc_2d" counts as card payment. This turns on the
                // 500 delays in handleSave and handleCodeInput and the shortened menu in drawMenu.
                IceAgeCanvas.cardPayment = pref != null && pref.equals("cc_2d");
                if (IceAgeCanvas.returnToCart) {
                    setState(9);
                    break;
                }
                setState(10);
                return;
            }
            case 6:
            case 10: { // Tiers returned
                // If the current currency has no tiers, nothing is pending, and the balance
                // currency matches the current one, the other currency is loaded once. There is no
                // switch back, so an empty second currency leaves tierCount at 0.
                loadTiers();
                // switch currency if the current one has no tiers
                if (IceAgeCanvas.balanceInCoins && IceAgeCanvas.pendingAmount == 0 && IceAgeCanvas.coinCurrency
                        && IceAgeCanvas.tierCount == 0) {
                    IceAgeCanvas.coinCurrency = false;
                    loadTiers();
                } else if (!IceAgeCanvas.balanceInCoins && IceAgeCanvas.pendingAmount == 0 && !IceAgeCanvas.coinCurrency
                        && IceAgeCanvas.tierCount == 0) {
                    IceAgeCanvas.coinCurrency = true;
                    loadTiers();
                }
                // A purchase still pending at the platform sends the player to the shop menu
                // (state 9) instead of the tier list.
                if (Platform.hasPendingPurchase()) {
                    String pref = Platform.getPaymentMethod();
                    IceAgeCanvas.cardPayment = pref != null && pref.equals("cc_2d");
                    setState(9);
                    break;
                }
                setState(5);
                return;
            }
            case 7: // Purchase complete
                // The purchase is credited and saved first. Flag 255 is then set and game data
                // cleared, and state 11 closes the shop on the next frame.
                redeemBuy();
                VillageSave.setFlag(255);
                VillageSave.clearGameData();
                setState(11);
                break;
            case 8: {
                // Same error lookup as state 3, but the keypad (state 10) is opened afterwards
                // instead of state 12.
                int error = Platform.absValue(Platform.getErrorCode());
                IceAgeCanvas.logMessage("[IAP] !!!!!!!! Error code (abs): " + error);
                if (error > 0 && error < IceAgeCanvas.errorMessages.length) {
                    GameScreen.showMessage(8, IceAgeCanvas.errorMessages[error - 1]);
                } else {
                    GameScreen.showMessage(8, 3412);
                }
                setState(10);
                return;
            }
            case 9:
                if (IceAgeCanvas.shopState != 1) {
                    setState(1);
                    return;
                }
                break;
            case 11: {
                // Error -7 reuses the no-tiers message 3319 that handleTierInput shows, and any
                // other error shows 3376.
                if (Platform.getErrorCode() == -7) {
                    GameScreen.showMessage(8, 3319);
                } else {
                    GameScreen.showMessage(8, 3376);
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
        // Binds source key codes to the game codes the shop reads. Every call passes false first.
        // The third group maps to codes 6 to 15, which handleCodeInput reads as digits 0 to 9, and
        // to 16, its refresh key. Source 8 goes to 61, its delete code. Several sources, such as
        // 119 and 65, appear in two groups with different targets. Which binding applies is up to
        // Platform.bindKey.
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
        Platform.bindKey(false, 82, 50);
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
        Platform.bindKey(false, 8, 61);
        Platform.bindKey(false, 10, 60);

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
        Platform.bindKey(false, 114, 50);
        Platform.bindKey(false, 115, 51);
        Platform.bindKey(false, 118, 54);
        Platform.bindKey(false, 119, 55);
        Platform.bindKey(false, 120, 56);
        Platform.bindKey(false, 122, 58);
        Platform.bindKey(false, 116, 52);
        Platform.bindKey(false, 98, 34);
        Platform.bindKey(false, 121, 57);
        Platform.bindKey(false, 117, 53);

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

    static void moveGridCursor() {
        // gridCursor is the position inside the current page, and gridOffset is the list index of
        // the page's first cell. The absolute cell is gridOffset + gridCursor.
        int j = Platform.getLastKey();
        int start = IceAgeCanvas.gridCursor;
        // up
        if ((j == 1 || j == 8)
                && IceAgeCanvas.gridCursor - IceAgeCanvas.gridColumns >= 0) {
            IceAgeCanvas.gridCursor -= IceAgeCanvas.gridColumns;
        }
        // down
        if (j == 2 || j == 14) {
            // Down moves one row within the page when that cell exists. With 3 columns, 2 rows and
            // 5 cells, cursor 2 cannot go to 5. Because it is the last column, it jumps to 3, the
            // start of the next row.
            if (IceAgeCanvas.gridOffset + IceAgeCanvas.gridCursor + IceAgeCanvas.gridColumns < IceAgeCanvas.gridCellCount
                    && IceAgeCanvas.gridCursor + IceAgeCanvas.gridColumns < IceAgeCanvas.gridPageSize) {
                IceAgeCanvas.gridCursor += IceAgeCanvas.gridColumns;

            } else if (IceAgeCanvas.gridCursor == IceAgeCanvas.gridColumns - 1
                    && IceAgeCanvas.gridOffset + IceAgeCanvas.gridCursor < IceAgeCanvas.gridCellCount - 1) {
                IceAgeCanvas.gridCursor = IceAgeCanvas.gridColumns;
            }
        }
        // right
        if (j == 4 || j == 12) {
            // At the end of a row, right turns to the next page on the same row. With 3 columns
            // and 2 rows, cursor 2 becomes (3 + 3) % 6 = 0 and cursor 5 becomes (6 + 3) % 6 = 3.
            // If that cell is past the list end, the cursor falls back to 0.
            if (IceAgeCanvas.gridCursor % IceAgeCanvas.gridColumns == IceAgeCanvas.gridColumns - 1) {// at the right edge of the row
                if (IceAgeCanvas.gridOffset + IceAgeCanvas.gridPageSize < IceAgeCanvas.gridCellCount) { // not reach the end
                    IceAgeCanvas.gridCursor++;
                    IceAgeCanvas.gridOffset += IceAgeCanvas.gridPageSize;
                    IceAgeCanvas.gridCursor = (IceAgeCanvas.gridCursor + IceAgeCanvas.gridColumns
                            * (IceAgeCanvas.gridPageSize / IceAgeCanvas.gridColumns - 1))
                            % IceAgeCanvas.gridPageSize;
                    if (IceAgeCanvas.gridOffset + IceAgeCanvas.gridCursor >= IceAgeCanvas.gridCellCount) { // reach the end
                        IceAgeCanvas.gridCursor = 0;
                    }
                } else if (IceAgeCanvas.gridOffset + IceAgeCanvas.gridPageSize > IceAgeCanvas.gridCellCount
                        && IceAgeCanvas.gridOffset + IceAgeCanvas.gridCursor < IceAgeCanvas.gridCellCount - 1) { // last page, but not end of list
                    IceAgeCanvas.gridCursor++;
                }
            } else { // not at the right edge of the row
                IceAgeCanvas.gridCursor++;
                if (IceAgeCanvas.gridOffset + IceAgeCanvas.gridCursor >= IceAgeCanvas.gridCellCount) { // past the end of list
                    IceAgeCanvas.gridCursor--;
                }
            }

        }
        // left
        if (j == 3 || j == 10) {
            // At the start of a row, left turns to the previous page on the same row. With 3
            // columns and 2 rows, cursor 0 becomes (-1 - 3 + 6) % 6 = 2, and cursor 3 becomes (2 -
            // 3 + 6) % 6 = 5. On the first page the cursor stays put.
            if (IceAgeCanvas.gridCursor % IceAgeCanvas.gridColumns == 0) { // at the left edge of the row
                if (IceAgeCanvas.gridOffset >= IceAgeCanvas.gridPageSize) {// shift the grid to the previous page
                    IceAgeCanvas.gridCursor--;
                    IceAgeCanvas.gridCursor = (IceAgeCanvas.gridCursor - IceAgeCanvas.gridColumns
                            * (IceAgeCanvas.gridPageSize / IceAgeCanvas.gridColumns - 1)
                            + IceAgeCanvas.gridPageSize)
                            % IceAgeCanvas.gridPageSize;
                    IceAgeCanvas.gridOffset -= IceAgeCanvas.gridPageSize;
                }
            } else {
                IceAgeCanvas.gridCursor--;
            }
            if (IceAgeCanvas.gridCursor < 0) {
                IceAgeCanvas.gridCursor = 0;
            }
        }
        // The cursor sound plays only when the position inside the page changed. A page turn that
        // lands on the same position is silent.
        if (start != IceAgeCanvas.gridCursor) {
            GameController3.queueMessage(90);
        }
    }

    public static void resetSelection() {
        IceAgeCanvas.selectedTile = -1;
        // The selection is always cleared, but the menu toggle is checked only when the menu is
        // not suspended.
        if (!IceAgeCanvas.menuSuspended) {
            GameController2.checkMenuToggle();
        }
    }

    private static boolean grantOfflineItems(String[] l) {
        boolean getItem = false;
        if (l != null) {
            IceAgeCanvas.logMessage(" reward offline items : ");
            // Each entry is parsed as a decimal item id. Null, unparsable and negative entries are
            // skipped, and parse errors are logged. Duplicate ids are added once per occurrence.
            // Returns true only if at least one item was added, and redeemBuy saves the village
            // map in that case.
            for (int i = 0; i < l.length; i++) {
                IceAgeCanvas.logMessage("" + l[i]);
                int id = -1;
                if (l[i] != null) {
                    try {
                        id = Integer.valueOf(l[i]).intValue();
                    } catch (Exception e) {
                        GameController.logError(e);
                    }
                }
                if (id >= 0) {
                    GameController3.addItem(id);
                    getItem = true;
                }
            }
        }
        return getItem;
    }

    private static void drawConfirmScreen() {
        IceAgeCanvas.drawMapCell(75, 0);
        // Text 3432 is shown while checkingPayment is set. Otherwise it is 3390, or 3471 when the
        // store status is 16.
        String msg = IceAgeCanvas.getText(IceAgeCanvas.checkingPayment ? 3432 : 3390);
        if (IceAgeCanvas.storeStatus == 16) {
            msg = IceAgeCanvas.getText(IceAgeCanvas.checkingPayment ? 3432 : 3471);
        }
        IceAgeCanvas.drawText(Platform.graphics, msg, 75, 2);
        IceAgeCanvas.drawButton(Platform.graphics, 75, 3, IceAgeCanvas.focusedTile == 75 && IceAgeCanvas.focusedCell == 3, false);
        IceAgeCanvas.drawMapCell(75, 4);
        // The product id cached when state 7 was entered goes into cell 6.
        IceAgeCanvas.drawText(Platform.graphics, GameController.toDisplayText(IceAgeCanvas.productId), 75, 6);
    }

    public static void setCoinFlag(boolean show) {
        // Shows or hides the cursor overlay. updatePlayerMove and drawOverlay both do nothing
        // while it is hidden.
        IceAgeCanvas.overlayVisible = show;
    }

    public static boolean containsKeyB(int key) {
        // Linear membership test over keyGroupB. An empty group always gives false.
        for (int i = 0; i < IceAgeCanvas.keyGroupB.length; i++) {
            if (key == IceAgeCanvas.keyGroupB[i]) {
                return true;
            }
        }
        return false;
    }

    private static String buildItemNames(String[] l) {
        String ret = null;
        if (l != null) {
            // Parses the reward entries the same way as grantOfflineItems but ignores parse errors
            // without logging. Names are joined with " +" and no space after it, so "Hat" and
            // "Cart" give "Hat +Cart". Null means no name was found, and redeemBuy then uses the
            // template without items.
            for (int i = 0; i < l.length; i++) {
                int id = -1;
                if (l[i] != null) {
                    try {
                        id = Integer.valueOf(l[i]).intValue();
                    } catch (Exception e) {
                    }
                }
                if (id >= 0) {
                    String name = MapController.buildDescription(12,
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
        // retryPending is set before the refresh. When the tiers come back as purchase state 2,
        // handlePurchaseResult returns to the keypad instead of the shop menu.
        IceAgeCanvas.retryPending = true;
        setState(2);
        Platform.refreshTiers();
    }

    static void setPageSize(int amount) {
        // Always resets the selection and scroll to the top. With selectedIndex at 0, the checks
        // that follow leave both values at 0.
        IceAgeCanvas.listTop = 0;
        IceAgeCanvas.pageSize = amount;
        IceAgeCanvas.selectedIndex = 0;
        if (IceAgeCanvas.selectedIndex > IceAgeCanvas.itemCount) {
            IceAgeCanvas.selectedIndex = 0;
        }
        if (IceAgeCanvas.selectedIndex > IceAgeCanvas.pageSize - 1) {
            IceAgeCanvas.listTop = IceAgeCanvas.selectedIndex - (IceAgeCanvas.pageSize - 1);
        }
    }

    // shop main menu
    private static void drawMenu() {
        // Card payment draws only buttons 0 to 2 and 7 to 8, with text 3437 in cell 4 between
        // them. Otherwise the full range 0 to 8 is drawn. Focus comes from the cell chosen in
        // updateMainMenu or updateMenu.
        if (IceAgeCanvas.cardPayment) {
            IceAgeCanvas.drawButtonRange(Platform.graphics,
                    77, 0, 2,
                    IceAgeCanvas.focusedCell, true);

            IceAgeCanvas.drawText(Platform.graphics, IceAgeCanvas.getText(3437),
                    77, 4);
            IceAgeCanvas.drawButtonRange(Platform.graphics,
                    77, 7, 8,
                    IceAgeCanvas.focusedCell, true);
            return;
        }
        IceAgeCanvas.drawButtonRange(Platform.graphics,
                77, 0, 8,
                IceAgeCanvas.focusedCell, true);
    }

    public static boolean updateMenu() {
        // Same two-choice toggle as updateMainMenu, but here confirming acts on the focused cell.
        // Returns true only when a confirm key was pressed.
        int j = Platform.getLastKey();
        if (j == 8 || j == 14 || j == 2 || j == 1) {
            IceAgeCanvas.codeOptionSelected = !IceAgeCanvas.codeOptionSelected;
            GameController3.queueMessage(90);
        }

        boolean isInsideAnyCell = false;

        IceAgeCanvas.focusedCell = LoadManager.isInside(77, 0, 8);
        IceAgeCanvas.focusedTile = 77;
        if (IceAgeCanvas.confirmPressed) {
            IceAgeCanvas.focusedCell = 2;
        }
        // The final focus always follows the toggle: 7 (check payment) or 5 (buy).
        if (IceAgeCanvas.codeOptionSelected) {
            IceAgeCanvas.focusedCell = 7;
        } else {
            IceAgeCanvas.focusedCell = 5;
        }
        // Back only clears the mode. It leaves the shop state unchanged.
        if (j == 19) {
            GameController3.queueMessage(65);
            GameScreen.clearMode();
        }

        int queuedMessage = -1;
        if (j == 5 || j == 11) { // fire / joypad button press
            isInsideAnyCell = true;
            queuedMessage = 83;
            // Cell 5 buys selectedTier through handleSave, which is delayed for card payment. Cell
            // 7 opens the confirm screen in checking mode. The focus is dropped after any confirm.
            switch (IceAgeCanvas.focusedCell) {
                case 2:
                    queuedMessage = 65;
                    break;
                case 5:
                    handleSave(IceAgeCanvas.selectedTier);
                    break;
                case 7:
                    IceAgeCanvas.checkingPayment = true;
                    setState(7);
                    break;
                default:
                    break;
            }
            IceAgeCanvas.focusedCell = -1;
        }

        if (queuedMessage != -1) {
            GameController3.queueMessage(queuedMessage);
        }
        return isInsideAnyCell;
    }

    private static void drawMessage(int mode) {
        IceAgeCanvas.drawMapCell(58, 27);
        String msg = null;
        // Mode 1 shows text 3340 and every other mode shows 3414, between the two frame cells of
        // layout 58.
        if (mode == 1) {
            msg = IceAgeCanvas.getText(3340);
        } else {
            msg = IceAgeCanvas.getText(3414);
        }
        IceAgeCanvas.drawText(Platform.graphics, msg,
                58, 28);

        IceAgeCanvas.drawMapCell(58, 32);
    }

    private static void drawKeypad() {
        // Walks all 46 cells of layout 78 and draws each by its type: 3 text, 2 image, 1 button.
        int len = IceAgeCanvas.codeInput.length();
        for (int i = 0; i < 46; i++) {
            short type = IceAgeCanvas.layouts[78][i][0];
            if (type == 3) {
                String val = null;
                switch (i) {
                    case 4:
                        val = IceAgeCanvas.getText(269);
                        break;
                    // Cells 12, 14, 16, 18 and 20 show digits one to five. With "42", cell 12
                    // shows "4", cell 14 shows "2", and the rest get null.
                    case 12:
                        if (len > 0) {
                            val = IceAgeCanvas.codeInput.substring(0, 1);
                        }
                        break;
                    case 14:
                        if (len > 1) {
                            val = IceAgeCanvas.codeInput.substring(1, 2);
                        }
                        break;
                    case 16:
                        if (len > 2) {
                            val = IceAgeCanvas.codeInput.substring(2, 3);
                        }
                        break;
                    case 18:
                        if (len > 3) {
                            val = IceAgeCanvas.codeInput.substring(3, 4);
                        }
                        break;
                    case 20:
                        if (len > 4) {
                            val = IceAgeCanvas.codeInput.substring(4, 5);
                        }
                        break;
                    default:
                        break;
                }
                if (i == 44) { // delete button
                    val = "DEL";
                }
                IceAgeCanvas.drawText(Platform.graphics, val, 78, i);
            } else if (type == 2) {
                IceAgeCanvas.drawMapCell(78, i);
            } else if (type == 1) {
                // The submit cell is drawn disabled until five digits are entered, the same rule
                // handleCodeInput uses for its focus.
                boolean disabled = (i == 5 && len < 5); // submit button disabled
                boolean highlighted = (78 == IceAgeCanvas.focusedTile && i == IceAgeCanvas.focusedCell);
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
                IceAgeCanvas.drawButton(Platform.graphics, 78, i, highlighted, disabled);
            }
        }
    }

    public static void loadGroup(int identifier) {
        // Group 0 drops rowCosts. Group 1 loads array 6 inside its own open and close. Group 2
        // loads four arrays on one open resource: the first call opens (0), the middle two neither
        // open nor close (-1), and the last closes (1).
        switch (identifier) {
            case 0: {
                GameScreen.rowCosts = null;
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

    static void setTierTable(int[][] table) {
        // Selection restarts at row 0, column 0, so the table's first row must hold at least one
        // entry.
        IceAgeCanvas.tierTable = table;
        IceAgeCanvas.tierColumn = 0;
        IceAgeCanvas.tierRow = 0;
        IceAgeCanvas.selectedTile = table[IceAgeCanvas.tierRow][IceAgeCanvas.tierColumn];
    }

    public static boolean containsKeyD(int key) {
        // Linear membership test over keyGroupD. An empty group always gives false.
        for (int i = 0; i < IceAgeCanvas.keyGroupD.length; i++) {
            if (key == IceAgeCanvas.keyGroupD[i]) {
                return true;
            }
        }
        return false;
    }

    static void markItemDone(int item, boolean moveSelection) {
        int count = 0;
        // Every list entry with this item id gets its flags replaced by disabledFlag, so
        // moveCursor then skips it. The selection is moved only if moveSelection is set and at
        // least one entry matched.
        for (int j = 0; j < IceAgeCanvas.itemCount; j++) {
            if (IceAgeCanvas.items[j] == item) {
                IceAgeCanvas.itemFlags[j] = IceAgeCanvas.disabledFlag;
                if (moveSelection) {
                    count = 1;
                }
            }
        }

        if (count != 0) {
            // Takes at most itemCount steps forward, wrapping at the end, and stops moving once
            // the current entry is enabled. With flags [disabled, enabled, disabled] and selection
            // 0, the selection ends on 1.
            for (int j = 0; j < IceAgeCanvas.itemCount; j++) {
                if ((IceAgeCanvas.itemFlags[IceAgeCanvas.selectedIndex] & IceAgeCanvas.disabledFlag) == IceAgeCanvas.disabledFlag) {
                    IceAgeCanvas.selectedIndex++;
                    if (IceAgeCanvas.selectedIndex == IceAgeCanvas.itemCount) {
                        IceAgeCanvas.selectedIndex = 0;
                    }
                }
            }
        }
    }

    private static boolean updateListScreen() {
        int j = Platform.getLastKey();

        // Builds the list geometry from layout cells. With 3 tiers and a row height of 40,
        // totalHeight is 3*40 + 10*2 = 140. A 120-pixel area fits 120/50 = 2 rows, so arrows and
        // dragging are enabled. Always returns false.
        int listNum = (IceAgeCanvas.tierCount > 0) ? IceAgeCanvas.tierCount
                : 0;

        int oldY = IceAgeCanvas.listScrollY;

        boolean selectionIsInsideBounds = false;
        boolean moving = false;
        boolean showArrows = false;
        GameController.applyArrayOffset(IceAgeCanvas.tempRect, 73, 0, false);
        int itemTop = IceAgeCanvas.tempRect[1];
        int itemHeight = IceAgeCanvas.tempRect[3] - IceAgeCanvas.tempRect[1];
        int totalHeight = itemHeight
                * listNum + 10 * (listNum - 1);
        LoadManager.getRect(IceAgeCanvas.tempRect, 72, 5);
        int h = IceAgeCanvas.tempRect[1];
        int boundsHeight = IceAgeCanvas.tempRect[3] - IceAgeCanvas.tempRect[1];
        int visibleCount = boundsHeight
                / (itemHeight + 10);
        if (visibleCount < listNum) {
            showArrows = true;
        }

        boolean pressed = GameController.isBusy();
        IceAgeCanvas.focusedCell = -1;
        // Touch is checked only while pressed or confirm is held, first on cell 2 of layout 72 and
        // then on cell 0 of layout 74. Only if neither is hit and the list cell is reported
        // visible does the touch count as inside the list.
        if (pressed || IceAgeCanvas.confirmPressed) {
            IceAgeCanvas.focusedCell = LoadManager.findTouchedCell(72, 2, 2);
            IceAgeCanvas.focusedTile = 72;
            if (IceAgeCanvas.confirmPressed) {
                IceAgeCanvas.focusedCell = 2;
                IceAgeCanvas.focusedTile = 72;
            }
            if (IceAgeCanvas.focusedCell == -1) {
                IceAgeCanvas.focusedCell = LoadManager.findTouchedCell(74, 0, 0);
                IceAgeCanvas.focusedTile = 74;
            }
            if (IceAgeCanvas.focusedCell == -1 && LoadManager.isCellVisible(72, 5)) {
                selectionIsInsideBounds = true;
            }
        }
        // Touch inside the list
        if (selectionIsInsideBounds) {
            IceAgeCanvas.focusedCell = -1;
            // The row under the pointer, counting scroll. With pointerY 180, list top 100 and
            // listScrollY -20, the row is 100/50 = 2. Rows outside the list map to row 0.
            IceAgeCanvas.touchedRow = (Platform.pointerY - h - IceAgeCanvas.listScrollY)
                    / (itemHeight + 10);
            if (IceAgeCanvas.touchedRow < 0) {
                IceAgeCanvas.touchedRow = 0;
            } else if (IceAgeCanvas.touchedRow >= listNum) {
                IceAgeCanvas.touchedRow = 0;
            }
            if (Platform.isPointerDragged() && showArrows) {
                moving = true;
            }
            // A drag only selects a row while it stays within the small radius checked by
            // isWithinRadius(3). Longer drags only scroll.
            if ((!moving || GameController.isWithinRadius(3)) && IceAgeCanvas.touchedRow >= 0) {
                IceAgeCanvas.focusedCell = IceAgeCanvas.findCellAt(73, 9, 9, 0,
                        IceAgeCanvas.listScrollY + IceAgeCanvas.touchedRow * (10 + itemHeight));
                IceAgeCanvas.focusedTile = 73;
            }
        }
        if (showArrows && moving) {
            int delta = GameController.getScrollRange();
            IceAgeCanvas.listScrollY += delta;
            IceAgeCanvas.scrollSpeed = delta;
        }

        // listScrollY is never positive, so the list cannot be pulled below its top.
        if (IceAgeCanvas.listScrollY > 0) { // Already at the top of the scrollable area
            IceAgeCanvas.listScrollY = 0;
            IceAgeCanvas.scrollSpeed = 0;
        }
        if (showArrows && !selectionIsInsideBounds) {
            // keep scrolling with decaying speed
            IceAgeCanvas.scrollSpeed = IceAgeCanvas.scrollSpeed * 4 / 5;
            IceAgeCanvas.listScrollY += IceAgeCanvas.scrollSpeed;
        }
        // Scrolling stops 5 pixels past the point where the last row reaches the bottom of the
        // area.
        if (showArrows && -IceAgeCanvas.listScrollY + h - itemTop > totalHeight - boundsHeight + 5) {
            IceAgeCanvas.listScrollY = h - itemTop - totalHeight + boundsHeight - 5;
            IceAgeCanvas.scrollSpeed = 0;
        }

        // First and last visible rows are recomputed only when the scroll position changed, and
        // both are clamped to the list.
        if (oldY != IceAgeCanvas.listScrollY) {
            IceAgeCanvas.firstVisible = (h - itemTop - IceAgeCanvas.listScrollY)
                    / (itemHeight + 10);
            IceAgeCanvas.lastVisible = (h + boundsHeight - itemTop - IceAgeCanvas.listScrollY)
                    / (itemHeight + 10);
            if (IceAgeCanvas.firstVisible < 0) {
                IceAgeCanvas.firstVisible = 0;
            }
            if (IceAgeCanvas.lastVisible >= listNum) {
                IceAgeCanvas.lastVisible = listNum - 1;
            }
        }

        int queuedMessage = -1;
        if (j == 19) {
            queuedMessage = 65;
            returnToMainMenu();
        }
        // Key 6 opens the confirm screen (state 7) in non-checking mode after setting flags on
        // cell 6 of layout 75.
        if (j == 6) {
            IceAgeCanvas.checkingPayment = false;
            queuedMessage = 83;
            LoadManager.setCellFlags(75, 6, 0, 1, 30);
            setState(7);
        }
        // Choosing from the list converts the list position to a platform tier index through
        // tierIndices before starting the purchase. redeemPending is cleared again by the next
        // handleTierInput call.
        if ((j == 5 || j == 11) && IceAgeCanvas.cursorArea == 1) { // Pay selected from list
            startRequest();
            IceAgeCanvas.selectedTier = IceAgeCanvas.tierIndices[IceAgeCanvas.selectedIndex];
            startPurchaseFlow(IceAgeCanvas.selectedTier);
            queuedMessage = 67;
            IceAgeCanvas.redeemPending = true;
        }
        if (queuedMessage != -1) {
            GameController3.queueMessage(queuedMessage);
        }

        return false;
    }

    public static void drawTierDetail() {
        IceAgeCanvas.drawMapCell(77, 0);
        IceAgeCanvas.drawMapCell(77, 3);

        IceAgeCanvas.drawButton(Platform.graphics, 77, 2, IceAgeCanvas.focusedTile == 77 && IceAgeCanvas.focusedCell == 2, false);
        IceAgeCanvas.drawButton(Platform.graphics, 77, 5, IceAgeCanvas.focusedTile == 77 && IceAgeCanvas.focusedCell == 5, false);
        IceAgeCanvas.drawButton(Platform.graphics, 77, 7, IceAgeCanvas.focusedTile == 77 && IceAgeCanvas.focusedCell == 7, false);

        IceAgeCanvas.drawText(Platform.graphics, IceAgeCanvas.getText(3377),
                77, 6);

        // selectedTier is a platform tier index, which is what tierNames is indexed by. {%0} gets
        // the tier name and {%1} is always 1.
        String msg = IceAgeCanvas.replaceToken(
                GameController.replaceFirst(
                        IceAgeCanvas.getText(3362),
                        "{%0}",
                        GameController.toDisplayText(
                                IceAgeCanvas.tierNames[IceAgeCanvas.selectedTier])),
                "{%1}", 1);

        IceAgeCanvas.drawText(Platform.graphics, msg,
                77, 4);
        IceAgeCanvas.drawText(Platform.graphics, IceAgeCanvas.getText(3432),
                77, 8);
    }

    private static void updateConfirm() {
        // Drives shop state 7. The only active control is cell 3 of layout 75. Confirm or key 19
        // focuses it without touch.
        IceAgeCanvas.focusedCell = LoadManager.findTouchedCell(75, 3, 3);
        IceAgeCanvas.focusedTile = 75;

        int j = Platform.getLastKey();
        if (IceAgeCanvas.confirmPressed || j == 19) {
            IceAgeCanvas.focusedCell = 3;
            IceAgeCanvas.focusedTile = 75;
        }
        // The screen closes on pointer release over cell 3, or at once on confirm or key 19. When
        // it was opened for a payment check, mode 7 with message 3362 is shown over the tier list.
        if ((Platform.isPointerReleased() || IceAgeCanvas.confirmPressed || j == 19)
                && IceAgeCanvas.focusedCell != -1 && IceAgeCanvas.focusedCell == 3) {
            // go back to the tier list
            setState(5);
            if (IceAgeCanvas.checkingPayment) {
                IceAgeCanvas.checkingPayment = false;
                GameScreen.showMessage(7, 3362);
            }
            GameController3.queueMessage(65);
        }

        // Column 15 of cell 6 is 4 while a down key is held and 1 otherwise.
        if (Platform.isKeyDown(2) || Platform.isKeyDown(14)) {
            IceAgeCanvas.layouts[75][6][15] = 4;
        } else if (Platform.isKeyDown(1) || Platform.isKeyDown(8)) {
            IceAgeCanvas.layouts[75][6][15] = 1;
        } else {
            IceAgeCanvas.layouts[75][6][15] = 1;
        }
    }

    private static void drawShopButtons() {
        // Cells 14 and 15 of layout 72 are enabled only on the tier list (state 5).
        if (IceAgeCanvas.shopState == 5) {
            GameController.toggleTileFlag(72, 14, true);
            GameController.toggleTileFlag(72, 15, true);
        } else {
            GameController.toggleTileFlag(72, 14, false);
            GameController.toggleTileFlag(72, 15, false);
        }

        if (IceAgeCanvas.cursorArea == 0) { // cursor on currency selection
            GameController.toggleTileFlag(72, 4, true);
            GameController.toggleTileFlag(72, 3, false);
        } else if (IceAgeCanvas.cursorArea == 1) {// cursor on list
            GameController.toggleTileFlag(72, 4, false);
            GameController.toggleTileFlag(72, 3, true);
        }

        // Main buttons
        for (int i = 0; i < 19; i++) {
            short type = IceAgeCanvas.layouts[72][i][0];
            if (type == 3) {
                String val = null;
                // Cell 1 names the current currency (3302 coin, 3303 cash). Cell 8 shows its
                // balance from stat 3 or stat 2, the same stats redeemBuy credits.
                if (i == 1) {
                    val = IceAgeCanvas.getText(IceAgeCanvas.coinCurrency ? 3302 : 3303);
                } else if (i == 8) {
                    val = MapController.formatNumber(GameScreen.getStat(IceAgeCanvas.coinCurrency ? 3 : 2));
                }
                IceAgeCanvas.drawText(Platform.graphics,
                        val, 72, i, 0, 0);

            } else if (type == 2) {
                // labels shown only for one of the currencies
                switch (i) {
                    // Image cells 10 and 17 are drawn only for coin, and cells 13 and 18 only for
                    // cash.
                    case 10:
                        if (!IceAgeCanvas.coinCurrency) {
                            continue;
                        }
                        break;
                    case 13:
                        if (IceAgeCanvas.coinCurrency) {
                            continue;
                        }
                        break;
                    case 17:
                        if (!IceAgeCanvas.coinCurrency) {
                            continue;
                        }
                        break;
                    case 18:
                        if (IceAgeCanvas.coinCurrency) {
                            continue;
                        }
                        break;
                    default:
                        break;
                }
                GameController.drawSprite(Platform.graphics, 72, i, false,
                        0, 0);
            } else if (type == 1) {
                boolean h = (IceAgeCanvas.focusedTile == 72
                        && i == IceAgeCanvas.focusedCell);
                LoadManager.drawCell(Platform.graphics,
                        72, i, h, false, 0, 0);
            }
        }
    }

    private static void startPurchaseFlow(int id) {
        // A new purchase is refused while another is completing or pending at the platform.
        if ((Platform.getPurchaseState() == 2) ||
                Platform.hasPendingPurchase()) {
            GameScreen.showMessage(2, 3371);
            return;
        }

        IceAgeCanvas.selectedTier = id;
        // Each store status opens its own confirmation mode with fixed text ids. Any status
        // without a case skips confirmation and schedules the purchase of selectedTier after the
        // usual 500 delay.
        switch (IceAgeCanvas.storeStatus) {
            case 2:
            case 5:
                GameScreen.setModeWithParam(7, 3362, 3462, 3463, 3464);
                return;
            case 3:
                GameScreen.setModeWithParam(2, 3369, 3462, 3463, 3464);
                return;
            case 4:
                GameScreen.showModeArgs(10,
                        new int[] {
                                3363,
                                3364,
                                3365
                        });
                return;
            case 6:
                // With status 6, tier type 1 gets text 3367 and any other type gets 3366.
                if (Platform.getTierType(id, (IceAgeCanvas.coinCurrency ? "Coin"
                        : "Cash")) == 1) {
                    GameScreen.setModeWithParam(2, 3367, 3462, 3463, 3464);
                    return;
                }
                GameScreen.setModeWithParam(2, 3366, 3462, 3463, 3464);
                return;
            case 7:
            case 8:
            case 9:
            case 12:
            case 15:
                GameScreen.setModeWithParam(2, 3413, 3462, 3463, 3464);
                return;
            case 10:
            case 14:
                GameScreen.setModeWithParam(2, 3476, 3462, 3466, 3465);
                return;
            case 11:
                GameScreen.setModeWithParam(2, 3477, 3462, 3467, 3468);
                return;
            case 13:
                GameScreen.setModeWithParam(2, 3413, 3462, 3469, 3470);
                return;
            case 16:
                GameScreen.setModeWithParam(2, 3475, 3462, 3463, 3464);
                return;
            default:
                scheduleAction(1);
                return;
        }
    }

    public static void drawOverlay() {
        if (!IceAgeCanvas.overlayVisible) {
            return;
        }
        // The clip is reset to the full screen first, because drawScrollArea leaves it narrowed to
        // the list. Frame 0 of sprite 205 is then drawn at the cursor.
        Platform.setClip(0, 0, Platform.getScreenWidth(),
                Platform.getScreenHeight());
        IceAgeCanvas.sprites[205].drawFrame(
                Platform.graphics, 0, IceAgeCanvas.cursorX, IceAgeCanvas.cursorY, 0);
    }

    public static void checkPushNotification() {
        // Reads the MIDlet's "Has-Push-Notification" application property. A missing value, or any
        // value other than "1", writes twice the screen width into column 2 of cells 3 and 4 in
        // layout 45.
        String push = Platform.midlet.getAppProperty(
                "Has-Push-Notification");
        if (push == null) {
            GameController.setTileValue(45, 3,
                    2, Platform.getScreenWidth() * 2);
            GameController.setTileValue(45, 4,
                    2, Platform.getScreenWidth() * 2);
        } else if (!push.equals("1")) { // Push not supported
            GameController.setTileValue(45, 3,
                    2, Platform.getScreenWidth() * 2);
            GameController.setTileValue(45, 4,
                    2, Platform.getScreenWidth() * 2);
        }
    }

    private static void loadProductIds() {
        loadProductId();
    }

    public static void loadArrayById(int narray, int eoffset) {
        // eoffset 0 opens pack "/8" before loading, 1 closes it afterwards, and 2 does both. Any
        // other value does neither, which lets loadGroup batch several loads on one open resource.
        if (eoffset == 0 || eoffset == 2) {
            Platform.openResource("/8");
        }
        // Each case passes the current table and a pack id to LoadManager.loadArrayData and copies
        // IceAgeCanvas.loadedArray back. For several tables, primaryDataSet picks between two pack
        // ids, such as 0 or 29 for animals.
        switch (narray) {
            case 0: {
                LoadManager.loadArrayData(IceAgeCanvas.animalTable, IceAgeCanvas.primaryDataSet ? 0 : 29);
                IceAgeCanvas.animalTable = IceAgeCanvas.loadedArray;
                // The animal, building and decoration tables rebuild their KungfuFishGame index
                // right after loading.
                KungfuFishGame.buildAnimalIndex();
                break;
            }
            case 1: {
                LoadManager.loadArrayData(IceAgeCanvas.buildingTable, IceAgeCanvas.primaryDataSet ? 1 : 30);
                IceAgeCanvas.buildingTable = IceAgeCanvas.loadedArray;
                KungfuFishGame.buildBuildingIndex();
                break;
            }
            case 2: {
                LoadManager.loadArrayData(IceAgeCanvas.animTable, 2);
                IceAgeCanvas.animTable = IceAgeCanvas.loadedArray;
                break;
            }
            case 3: {
                LoadManager.loadArrayData(IceAgeCanvas.dataArray3, 3);
                IceAgeCanvas.dataArray3 = IceAgeCanvas.loadedArray;
                break;
            }
            case 4: {
                LoadManager.loadArrayData(IceAgeCanvas.scoreTable, 4);
                IceAgeCanvas.scoreTable = IceAgeCanvas.loadedArray;
                break;
            }
            case 5: {
                LoadManager.loadArrayData(IceAgeCanvas.decorationTable, IceAgeCanvas.primaryDataSet ? 5 : 31);
                IceAgeCanvas.decorationTable = IceAgeCanvas.loadedArray;
                KungfuFishGame.buildDecorationIndex();
                break;
            }
            case 6: {
                LoadManager.loadArrayData(GameScreen.rowCosts, IceAgeCanvas.primaryDataSet ? 6 : 32);
                GameScreen.rowCosts = IceAgeCanvas.loadedArray;
                break;
            }
            case 7: {
                LoadManager.loadArrayData(IceAgeCanvas.dataArray7, IceAgeCanvas.primaryDataSet ? 7 : 33);
                IceAgeCanvas.dataArray7 = IceAgeCanvas.loadedArray;
                break;
            }
            case 8: {
                LoadManager.loadArrayData(IceAgeCanvas.actorTable, 8);
                IceAgeCanvas.actorTable = IceAgeCanvas.loadedArray;
                break;
            }
            case 9: {
                LoadManager.loadArrayData(IceAgeCanvas.stageTable, 9);
                IceAgeCanvas.stageTable = IceAgeCanvas.loadedArray;
                break;
            }
            case 10: {
                LoadManager.loadArrayData(IceAgeCanvas.collections, IceAgeCanvas.primaryDataSet ? 10 : 34);
                IceAgeCanvas.collections = IceAgeCanvas.loadedArray;
                break;
            }
            case 11: {
                LoadManager.loadArrayData(IceAgeCanvas.helperTable, 11);
                IceAgeCanvas.helperTable = IceAgeCanvas.loadedArray;
                break;
            }
            case 12: {
                LoadManager.loadArrayData(IceAgeCanvas.comboTable, 12);
                IceAgeCanvas.comboTable = IceAgeCanvas.loadedArray;
                break;
            }
            case 13: {
                LoadManager.loadArrayData(IceAgeCanvas.rewardChanceTable, 13);
                IceAgeCanvas.rewardChanceTable = IceAgeCanvas.loadedArray;
                break;
            }
            case 14: {
                LoadManager.loadArrayData(IceAgeCanvas.levelTable, IceAgeCanvas.primaryDataSet ? 14 : 35);
                IceAgeCanvas.levelTable = IceAgeCanvas.loadedArray;
                break;
            }
            // Id 15 loads nothing, while still honouring the open and close flags.
            case 15: {
                break;
            }
            case 16: {
                LoadManager.loadArrayData(GameScreen.levelTable, 16);
                GameScreen.levelTable = IceAgeCanvas.loadedArray;
                break;
            }
            case 17: {
                LoadManager.loadArrayData(IceAgeCanvas.specialData, 17);
                IceAgeCanvas.specialData = IceAgeCanvas.loadedArray;
                break;
            }
            case 18: {
                LoadManager.loadArrayData(IceAgeCanvas.buildTargets, 18);
                IceAgeCanvas.buildTargets = IceAgeCanvas.loadedArray;
                break;
            }
            // Ids 19 and 20 hold short tables and go through setArrayData, which reuses a table
            // that is already loaded.
            case 19: {
                setArrayData(IceAgeCanvas.itemTable, 19);
                IceAgeCanvas.itemTable = IceAgeCanvas.loadedShortArray;
                break;
            }
            case 20: {
                setArrayData(IceAgeCanvas.dataArray20, 20);
                IceAgeCanvas.dataArray20 = IceAgeCanvas.loadedShortArray;
                break;
            }
            case 21: {
                LoadManager.loadArrayData(IceAgeCanvas.eventTable, 21);
                IceAgeCanvas.eventTable = IceAgeCanvas.loadedArray;
                break;
            }
            case 26: {
                IceAgeCanvas.logMessage("load task array");
                // The task array is nulled before loading, so loadArrayData is always given null
                // for it.
                IceAgeCanvas.taskArray = null;
                LoadManager.loadArrayData(IceAgeCanvas.taskArray, IceAgeCanvas.primaryDataSet
                        ? 26
                        : 37);
                IceAgeCanvas.taskArray = IceAgeCanvas.loadedArray;
                break;
            }
            case 28: {
                IceAgeCanvas.logMessage("load task tuto array");
                LoadManager.loadArrayData(IceAgeCanvas.tutorialTaskArray, 28);
                IceAgeCanvas.tutorialTaskArray = IceAgeCanvas.loadedArray;
                break;
            }
            default: {
                IceAgeCanvas.logMessage("Not define load methor in loading_loadArray () ");
                break;
            }
        }
        if (eoffset == 1 || eoffset == 2) {
            Platform.closeResource();
        }
    }

    /**
     * Column 14 of an animal is its default animation (GameScreen.getLimit falls back to it and
     * VillageObject.setAnimIndex looks it up by animTable column 0). The pack stores it as a row of
     * animTable; the row is turned into that row's key. Without the animation table, or for a value
     * outside it, the value is kept as it is (it is then taken as the key itself).
     */
    public static int convertEntry(int entry) {
        // With animTable row 3 keyed 42, convertEntry(3) returns 42. For a table of 10 rows, entry
        // 12 is returned unchanged.
        if (IceAgeCanvas.animTable == null || entry < 0 || entry >= IceAgeCanvas.animTable.length
                || IceAgeCanvas.animTable[entry] == null) {
            return entry;
        }
        return IceAgeCanvas.animTable[entry][0];
    }
}
