/*
 * Runs an in-app purchase screen whose behaviour is keyed on GameState.state, which setState
 * changes along with each state's entry side effects. runPhase is called once per frame, with mode
 * 1 to update and mode 2 to draw. updateState gives an active message first claim on the frame,
 * then any delayed action queued by scheduleAction, and only then the per-state handler.
 * handleServiceResult polls the status from Canvas.getState() and moves the screen between the
 * tier list, purchase menu, code entry, result and error states, building the tier arrays
 * (resetCounters) or crediting a purchase (redeemPurchase) on the way. The rank helpers
 * (computeRank, getAdjustedRank, rankByThreshold) turn stat counts into 0..5 ranks that the layout
 * 61 row drawers and getMenuText use, and all shared data lives in static GameState fields.
 */
import javax.microedition.lcdui.Display;

public final class IapScreenController {

    /**
     * Does nothing if a name is already set. Otherwise it tries label indices 0 to 8 for the
     * active service ("Coin" or "Cash") and keeps the first non-empty one. If all nine are empty,
     * currencyName keeps whatever the last call returned, which may be null or "".
     */
    private static void loadCurrencyName() {
        if (GameState.currencyName == null || GameState.currencyName.equals("")) {
            String serviceName = GameState.isCoinMode ? "Coin" : "Cash";
            for (int i = 0; i < 9; i++) {
                GameState.currencyName = Canvas.getCurrencyLabel(i, serviceName);
                if (GameState.currencyName != null && !GameState.currencyName.equals("")) break;
            }
        }
    }

    /**
     * Stores the state, then runs that state's entry work. State 2 sets flagA, and sendPurchase
     * and restartPurchaseFlow both enter 2, so after either one the code-entry back button and a
     * service state 2 route to state 9. State 7 reloads the currency name, and state 10 clears the
     * typed code. Any other value only changes the state.
     */
    public static void setState(int state) {
        GameState.state = state;
        switch (GameState.state) {
            case 2:
                GameState.flagA = true;
                break;
            case 7:
                resetCurrencyAndRefresh();
                break;
            case 10:
                // resetShopState leaves codeEntry null, and handleCodeEntryInput and drawCodeEntry
                // call length() on it. Every path into state 10 goes through here, so the string
                // is "" before either of them runs.
                GameState.codeEntry = "";
                break;
        }
    }

    /**
     * Server-based time: the Canvas server clock shifted by the stored timeOffset. now() returns
     * the device wall clock instead.
     */
    public static long getServerTime() {
        return Canvas.getServerClock() + GameState.timeOffset;
    }

    /**
     * Called from handleServiceResult when the service reports 7, just before the screen moves to
     * state 11. A "Coin" purchase credits stat 3 and any other kind credits stat 2, the same stats
     * drawAllRows shows as the balance. The message text names the amount, plus the offline item
     * list when there is one. Any exception while crediting or saving is logged and swallowed, so
     * the caller still reaches state 11.
     */
    private static void redeemPurchase() {
        GameState.logLine(" IAP_redeemBuy() : " + Canvas.purchaseLog);
        String currencyKind;
        boolean isCoin = (currencyKind = Canvas.getCurrencyKind()).equals("Coin");
        String[] offlineItems = Canvas.getOfflineItems();
        // A null result means no usable item names, and the templates below branch on that null.
        String itemListText = buildItemList(offlineItems);
        try {
            int amount = (int) Canvas.getAmount();
            if (isCoin) {
                GameUi.addToStat(3, amount);
                GameUi.resetStat(3);
                // Example: amount 500 with offline items whose texts are A and B fills 3378 with
                // the formatted 500 and "A +B". With no item text, 3420 gets only the amount.
                GameState.message = itemListText != null ? Gfx.replaceText(Gfx.replaceText(GameState.getString(3378), "{%0}", GameScreenController.formatNumber(amount)), "{%1}", itemListText) : Gfx.replaceText(GameState.getString(3420), "{%0}", GameScreenController.formatNumber(amount));
                GameUi.showMessage(8, 3420);
            } else {
                GameUi.addToStat(2, amount);
                GameUi.resetStat(2);
                GameState.message = itemListText != null ? Gfx.replaceText(Gfx.replaceText(GameState.getString(3422), "{%0}", GameScreenController.formatNumber(amount)), "{%1}", itemListText) : Gfx.replaceText(GameState.getString(3421), "{%0}", GameScreenController.formatNumber(amount));
                GameUi.showMessage(8, 3421);
            }
            // Missions and options are saved after every credit. The terrain save below depends on
            // the offline items.
            Mission.saveAll();
            Mission.saveOptions();
            boolean saveAll;
            // rewardOfflineItems runs even with a null list (it then returns false), and terrain
            // is saved only when at least one item id was released.
            if (saveAll = rewardOfflineItems(offlineItems)) Mission.saveTerrain();
        } catch (Exception e) {
            Gfx.logException(e);
        }
    }

    /**
     * Schedules work on the service URL for GameState.selected. It is called on every poll that
     * sees service state 0, and when a tier row's buy button is pressed.
     */
    private static void startNetworkTask() {
        String url;
        Canvas.scheduleAction(url = Canvas.getServiceUrl(GameState.selected), 30L, 45000L);
    }

    /**
     * State 9 input on layout 75, buttons 0..7, read on press. Input is acted on only while
     * Canvas.isActive() or in debug mode, where button 2 (exit) is forced. Button 2 exits with
     * sound 65, 4 notifies the midlet it is paused and clears the current displayable, and 6 opens
     * code entry. Any other hit still plays sound 83.
     */
    private static void handlePurchaseMenuInput() {
        GameState.cursorCommand = DrawUtil.pickPressedButton(75, 0, 7);
        GameState.cursorMenu = 75;
        // With flagF set (service kind "cc_2d"), drawTierMenu does not draw button 4, so a press
        // on it is also dropped here.
        if (GameState.flagF && GameState.cursorCommand == 4) GameState.cursorCommand = -1;
        if (GameState.debugMode) {
            GameState.cursorCommand = 2;
            GameState.cursorMenu = 75;
        }
        int soundId = -1;
        if ((Canvas.isActive() || GameState.debugMode) && GameState.cursorCommand != -1) {
            soundId = 83;
            switch (GameState.cursorCommand) {
                case 2:
                    soundId = 65;
                    exitToMainMenu();
                    break;
                case 4:
                    Canvas.midlet.notifyPaused();
                    Display.getDisplay(Canvas.midlet).setCurrent(null);
                    break;
                case 6:
                    setState(10);
                    break;
            }
            GameState.cursorCommand = -1;
        }
        if (soundId != -1) StageScreen.playSound(soundId);
    }

    /**
     * State 10 input on layout 76, elements 0..43, read on release. Digits build a code of at most
     * five characters. Element 4 submits it, 40 clears it, 42 deletes one digit, and 2, 6 and 8
     * leave the screen, restart the flow or show a hint.
     */
    private static void handleCodeEntryInput() {
        GameState.cursorCommand = DrawUtil.pickReleasedButton(76, 0, 43);
        GameState.cursorMenu = 76;
        // Submit is refused below five digits, matching drawCodeEntry, which draws element 4
        // disabled in that case.
        if (GameState.cursorCommand == 4 && GameState.codeEntry.length() < 5) GameState.cursorCommand = -1;
        if (GameState.debugMode) {
            GameState.cursorCommand = 2;
            GameState.cursorMenu = 76;
        }
        int soundId = -1;
        if ((Canvas.isActive() || GameState.debugMode) && GameState.cursorCommand != -1) {
            soundId = 83;
            switch (GameState.cursorCommand) {
                case 2:
                    soundId = 65;
                    // flagA is set whenever state 2 was entered, so the back button then returns
                    // to the state 9 menu instead of closing the shop.
                    if (GameState.flagA) setState(9);
                    else exitToMainMenu();
                    break;
                case 4:
                    int code;
                    // The default branch appends only digits 0-9 and stops at five, and submit
                    // needs five, so the parse always sees exactly five digits, e.g. "01234" gives
                    // 1234. On success the screen goes to state 0, where the service is polled
                    // again. On failure message 3408 is shown.
                    if (Canvas.redeemCode(code = Integer.valueOf(GameState.codeEntry))) {
                        GameState.codeEntry = "";
                        soundId = 72;
                        setState(0);
                    } else {
                        GameUi.showMessage(8, 3408);
                    }
                    // The code is cleared on both outcomes, so a rejected code has to be typed
                    // again.
                    GameState.codeEntry = "";
                    break;
                case 6:
                    // Tier type 7 shows 3368 and does not restart. Otherwise a cc_2d service
                    // (flagF) restarts 500 units later through pending action 2, and any other
                    // service restarts at once.
                    if (GameState.tierType == 7) {
                        GameUi.showMessage(2, 3368);
                        break;
                    }
                    if (GameState.flagF) scheduleAction(2);
                    else restartPurchaseFlow();
                    break;
                case 8:
                    GameUi.showMessage(2, 3411);
                    break;
                case 40:
                    GameState.codeEntry = "";
                    break;
                case 42:
                    // Drops the last digit, e.g. "123" becomes "12". One digit or none leaves "".
                    if (GameState.codeEntry.length() > 1) GameState.codeEntry = GameState.codeEntry.substring(0, GameState.codeEntry.length() - 1);
                    else GameState.codeEntry = "";
                    break;
                default:
                    soundId = 83;
                    if (GameState.codeEntry.length() < 5) {
                        // digit keys are laid out on every second element starting at 20
                        int digit = 0;
                        // Example: element 26 gives (26 - 20) / 2 = 3, so "3" is appended. Element
                        // 27 also gives 3 because of integer division. Elements from 40 up give 10
                        // or more and are rejected.
                        if ((digit = (GameState.cursorCommand - 20) / 2) >= 0 && digit <= 9) GameState.codeEntry = GameState.codeEntry.toString() + digit;
                    } else {
                        // A full five-digit code plays sound 74 instead of appending.
                        soundId = 74;
                    }
                    break;
            }
            GameState.cursorCommand = -1;
        }
        if (soundId != -1) StageScreen.playSound(soundId);
    }

    /**
     * Linear search of ownedItems. It returns false for an empty array.
     */
    public static boolean containsItem(int itemId) {
        for (int i = 0; i < GameState.ownedItems.length; i++) {
            if (GameState.ownedItems[i] == itemId) return true;
        }
        return false;
    }

    /**
     * Clears pendingResult, then sets it to 2 and opens screen 5 only when GameUi.reserveFlag is
     * set. The return value is true exactly in that case.
     */
    public static boolean hasPendingOfflineReward() {
        GameState.pendingResult = -1;
        boolean offlineState;
        if (offlineState = GameUi.reserveFlag) {
            GameState.pendingResult = 2;
            Gfx.openScreen(5);
        }
        if (GameState.pendingResult != -1) return true;
        return false;
    }

    /**
     * Order matters here. While a message is up it takes all input and nothing else runs. A queued
     * action then counts down. Example: after scheduleAction(1) with frameDelta 16, the delay runs
     * 500, 484 … 4, then -12 on the 32nd frame, and the purchase is sent on the 33rd. Only after
     * that does the per-state handler run.
     */
    private static void updateState() {
        if (GameUi.isMessageActive()) {
            GameUi.handleMessageInput();
            if (GameUi.messageHandled) GameUi.clearMessage();
        } else if (GameState.pendingAction != -1) {
            if (GameState.pendingDelay > 0L) GameState.pendingDelay -= GameState.frameDelta;
            else {
                if (GameState.pendingAction == 1) sendPurchase(GameState.selectedTier);
                else if (GameState.pendingAction == 2) restartPurchaseFlow();
                // Action values other than 1 and 2 are simply cleared.
                GameState.pendingAction = -1;
            }
        } else {
            switch (GameState.state) {
                case 0:
                    handleServiceResult();
                    break;
                case 1:
                case 2:
                    // States 1 and 2 are waiting states. They hide the info panel and keep polling
                    // the service for its next status.
                    hideInfoPanel();
                    handleServiceResult();
                    break;
                case 3:
                case 4:
                case 6:
                default:
                    break;
                case 5:
                    confirmSelection();
                    break;
                case 7:
                    updateConfirmMenu();
                    break;
                case 8:
                    break;
                case 9:
                    handlePurchaseMenuInput();
                    break;
                case 10:
                    handleCodeEntryInput();
                    break;
                case 11:
                    Canvas.getState();
                    // State 11 follows a redeem. It returns to state 0 only if
                    // checkPurchaseAvailable did not set flagB and no wait count remains;
                    // otherwise it clears flagB and leaves the shop.
                    if (!GameState.flagB && GameState.waitCount <= 0) {
                        setState(0);
                    } else {
                        GameState.flagB = false;
                        exitToMainMenu();
                    }
            }
        }
    }

    /**
     * Kind 0 uses the block of layout 61 starting at element 2. The third argument is 6 plus a
     * rank of 0..5, so it ranges from 6 to 11.
     */
    private static void drawItemRowOne() {
        GameScreenController.drawLayout(61, 2, 6 + computeRank(0), 0, 0, -1, -1);
    }

    /**
     * Row height comes from layout 71 element 0, and drawing is clipped to the list area, layout
     * 70 element 3. Each tier row is placed at scrollY + (h + 10) * i. Example: h 40 and scrollY
     * -30 put rows at -30, 20 and 70.
     */
    private static void drawTitle() {
        Gfx.getElementRect(GameState.rectBuf, 71, 0, false);
        int h = GameState.rectBuf[3] - GameState.rectBuf[1];
        DrawUtil.getElementBounds(GameState.rectBuf, 70, 3);
        Canvas.setClip(GameState.rectBuf[0], GameState.rectBuf[1], GameState.rectBuf[2] - GameState.rectBuf[0], GameState.rectBuf[3] - GameState.rectBuf[1]);
        int rowCount = GameState.tierCount;
        for (int i = 0; i < rowCount; i++) {
            GameState.setAt(i, 0, GameState.scrollY + (h + 10) * i);
        }
        GameScreenController.resetViewport();
    }

    private static void drawItemRowFour() {
        GameScreenController.drawLayout(61, 12, 16 + computeRank(3), 0, 0, -1, -1);
    }

    /**
     * Returns the shop to state 0 with empty tier data. codeEntry becomes null here, so state 10
     * must be re-entered through setState before it is used.
     */
    private static void resetShopState() {
        GameState.message = null;
        GameState.state = 0;
        GameState.tierNames = null;
        GameState.tierIndices = null;
        GameState.tierCount = 0;
        GameState.tierPrices = null;
        GameState.tierLabels = null;
        GameState.currencyName = null;
        GameState.codeEntry = null;
        GameState.waitCount = 0;
        GameState.flagB = false;
        GameState.pendingFlag = false;
        GameState.layoutR = null;
        GameState.layoutS = null;
        GameState.layoutT = null;
        GameState.layoutU = null;
    }

    /**
     * All five candidate values are computed on every call. That includes walking the actor bucket
     * in countOwnedItems, even when kind 0 or an unknown kind simply returns 0. computeRank calls
     * this twice per kind.
     */
    private static int getStatValue(int kind) {
        int value = 0;
        int collapsedCount = GameScreenController.countCollapsedNodes();
        int counterOne = ActorQuery.getCounterValue(1);
        int counterTwo = ActorQuery.getCounterValue(2) + countOwnedItems();
        int stat5 = GameUi.getStat(5);
        switch (kind) {
            case 0:
                break;
            case 3:
                value = counterTwo;
                break;
            case 1:
                value = counterOne;
                break;
            case 2:
                value = stat5;
                break;
            case 4:
                value = collapsedCount;
        }
        return value;
    }

    /**
     * State 5 drawing. The tier rows are drawn when there are any, and the wait text fills {%0} of
     * 3439 (coin) or 3438 (cash) while waitCount is positive. Button 0 of layout 72 is highlighted
     * while it is the touched command, and tier type 4 adds string 3472.
     */
    private static void drawStatusPanel() {
        if (GameState.tierCount > 0) drawTitle();
        if (GameState.waitCount > 0) {
            String template;
            String msg = GameState.replaceToken(template = GameState.getString(GameState.isCoinMode ? 3439 : 3438), "{%0}", GameState.waitCount);
            GameState.drawText(Canvas.graphics, msg, 70, 4);
        }
        GameState.setVisible(72, 0, GameState.cursorMenu == 72 && GameState.cursorCommand == 0, false);
        DrawUtil.drawElement(72, 1);
        if (GameState.tierType == 4) GameState.drawText(Canvas.graphics, GameState.getString(3472), 72, 2);
    }

    static void resetLayoutAndRefresh() {
        resetLayout();
    }

    /**
     * Checks kinds 0 to 4 and returns the first one with the lowest rank. A tie keeps the earlier
     * kind because of the strict <. Example: ranks 3,1,4,1,2 give kind 1. Every rank is at most 5,
     * so kind 0 always beats the starting 6.
     */
    private static int findLowestRankIndex() {
        int minRank = 6;
        int job = 0;
        for (int i = 0; i <= 4; i++) {
            int rank;
            if ((rank = computeRank(i)) < minRank) {
                minRank = rank;
                job = i;
            }
        }
        return job;
    }

    /**
     * Only row 61 produces text. Column 0 fills {%0} of the weakest kind's template
     * (menuIds[k][1]) with how far that kind is from its next rank, and column 1 gives its plain
     * label menuIds[k][0]. Any other row or column gives "". The ranks are computed before the row
     * is checked.
     */
    public static String getMenuText(int row, int column) {
        String result = "";
        int lowestIndex;
        int totalElapsed = getAdjustedRank(lowestIndex = findLowestRankIndex());
        switch (row) {
            case 61:
                if (column == 0) {
                    if (lowestIndex >= 0 && lowestIndex <= 4) {
                        String template;
                        result = GameState.replaceToken(template = GameState.getString(GameState.menuIds[lowestIndex][1]), "{%0}", totalElapsed);
                    }
                } else if (column == 1 && lowestIndex >= 0 && lowestIndex <= 4) {
                    result = GameState.getString(GameState.menuIds[lowestIndex][0]);
                }
        }
        return result;
    }

    /**
     * The shop teardown runs only while screen 13 is open. It restores the saved message, drops
     * coin mode, resets all shop fields and closes the screen. The achievement sync runs either
     * way.
     */
    public static void exitToMainMenu() {
        if (Gfx.isScreenOpen(13)) {
            GameUi.restoreMessage();
            GameState.isCoinMode = false;
            resetShopState();
            Gfx.closeScreen();
        }
        GameFlow.syncAchievement45();
    }

    /**
     * The layout 70 frame is drawn every frame, then the overlay for the current state. The
     * dimming fill is skipped while a message is active. Any message is drawn last so it sits
     * above everything.
     */
    private static void drawCurrentMenu() {
        drawAllRows();
        boolean messageActive = GameUi.isMessageActive();
        switch (GameState.state) {
            case 0:
            case 3:
            case 4:
            case 6:
            default:
                break;
            case 1:
            case 2:
                if (!messageActive) DrawUtil.fillScreen(1996488704);
                drawCurrencyPrompt(GameState.state);
                break;
            case 5:
                drawStatusPanel();
                break;
            case 7:
                if (!messageActive) DrawUtil.fillScreen(1996488704);
                drawConfirmMenu();
                break;
            case 9:
                if (!messageActive) DrawUtil.fillScreen(1996488704);
                drawTierMenu();
                break;
            case 10:
                if (!messageActive) DrawUtil.fillScreen(1996488704);
                drawCodeEntry();
        }
        if (GameUi.isMessageActive()) GameUi.drawMessage();
    }

    private static void drawFooter() {
        GameScreenController.drawLayout(60, 0, 15, 0, 0, -1, -1);
    }

    /**
     * Clears element 27 of layout 56 each frame in states 1 and 2, the same slot
     * drawCurrencyPrompt clears when drawing.
     */
    private static void hideInfoPanel() {
        GameState.hide(56, 27);
    }

    public static void setTarget(VillageObject obj) {
        GameState.target = obj;
    }

    /**
     * The flag's second argument is always false here. checkPurchaseAvailable passes true only for
     * a "Coin" service.
     */
    public static void setCurrencyFlag(boolean isCoin) {
        GameState.setFlag(isCoin, false);
    }

    // mode 1 updates the screen, mode 2 draws it
    public static void runPhase(int mode) {
        // Mode 0, and any value other than 1 or 2, does no work.
        if (mode == 0) return;
        if (mode == 1) updateState();
        else if (mode == 2) drawCurrentMenu();
    }

    /**
     * State 5 update. With no tiers it shows 3319 and skips list input. The message then holds the
     * frame, and the check repeats once it closes.
     */
    private static void confirmSelection() {
        if (GameState.tierCount <= 0) {
            GameUi.showMessage(8, 3319);
            return;
        }
        if (GameState.autoAdvance) GameState.autoAdvance = false;
        updateScrollPosition();
    }

    /**
     * Does nothing while the stage is running. Otherwise flagB is cleared, then set again only
     * when the service is in state 2 or ready, and in that case the coin flag follows whether the
     * kind is "Coin". A set flagB later makes state 11 leave the shop.
     */
    public static void checkPurchaseAvailable() {
        if (!StageScreen.isRunning()) {
            GameState.flagB = false;
            boolean ready = Canvas.getState() == 2 || Canvas.isReady();
            if (ready) {
                String serviceName = Canvas.getCurrencyKind();
                GameState.flagB = true;
                setCurrencyFlag(serviceName != null && serviceName.equals("Coin"));
            }
        }
    }

    /**
     * Buys on the current service and moves to state 2, which also sets flagA. Polling then waits
     * for the service's answer.
     */
    private static void sendPurchase(int tierIndex) {
        String serviceName = GameState.isCoinMode ? "Coin" : "Cash";
        Canvas.purchaseSink.buy(tierIndex, serviceName);
        setState(2);
    }

    /**
     * Each kind compares a value with a base plus rising offsets, and the rank is the first index
     * whose limit the value does not pass, so it ranges 0..5. A value beyond the last limit leaves
     * 0.
     */
    public static int computeRank(int kind) {
        int rank = 0;
        int value = 0;
        int value2 = getStatValue(kind);
        int stat5 = getStatValue(4);
        int stat0 = GameUi.getStat(0);
        switch (kind) {
            case 0:
                // Averages the other four ranks, scaled by 10. Example: ranks 2,3,1,4 give 10 * 10
                // / 4 = 25, which first fits under 34, so rank 3. The maximum, 20 * 10 / 4 = 50,
                // passes 49 and gives rank 5.
                int avgLevel = (computeRank(1) + computeRank(2) + computeRank(3) + computeRank(4)) * 10 / 4;
                int[] levelThresholds = {0, 9, 19, 34, 49, 100000000};
                for (int i = 0; i < levelThresholds.length; i++) {
                    if (avgLevel <= levelThresholds[i]) {
                        rank = i;
                        break;
                    }
                }
                break;
            case 1:
                int counterHalf = stat0 / 2;
                // Rounds stat0 / 2 up, e.g. 7 gives 4. Example: stat0 20 gives base 10, and a
                // value of 5 passes limits 0 and 4 but fits under 7, so rank 2.
                if (stat0 % 2 != 0) counterHalf = stat0 / 2 + 1;
                int[] modifiers = {-10, -6, -3, 2, 7, 100000000};
                for (int i = 0; i < modifiers.length; i++) {
                    if (value2 <= counterHalf + modifiers[i]) {
                        rank = i;
                        break;
                    }
                }
                break;
            case 2:
                rank = rankByThreshold(stat0, value2);
                break;
            case 3:
                // stat5 here is getStatValue(4), the collapsed node count, not GameUi stat 5. It
                // is rounded up after halving.
                int statHalf = stat5 / 2;
                if (stat5 % 2 != 0) statHalf = stat5 / 2 + 1;
                int[] modifiers2 = {-8, -5, -2, 0, 3, 100000000};
                for (int i = 0; i < modifiers2.length; i++) {
                    if (value2 <= statHalf + modifiers2[i]) {
                        rank = i;
                        break;
                    }
                }
                break;
            case 4:
                int statQuarter = stat0 / 4;
                // Rounds stat0 / 4 up. Example: stat0 10 gives 3, so the limits are -3, -1, 1, 3
                // and 5, and a value of 2 gives rank 3.
                if (stat0 % 4 != 0) statQuarter = stat0 / 4 + 1;
                int[] modifiers3 = {-6, -4, -2, 0, 2, 100000000};
                for (int i = 0; i < modifiers3.length; i++) {
                    if (value2 <= statQuarter + modifiers3[i]) {
                        rank = i;
                        break;
                    }
                }
        }
        return rank;
    }

    /**
     * The delayed cc_2d path ignores tierIndex. Action 1 later sends GameState.selectedTier, so
     * callers pass that same field.
     */
    public static void requestPurchase(int tierIndex) {
        if (GameState.flagF) scheduleAction(1);
        else sendPurchase(tierIndex);
    }

    /**
     * Rebuilds the tier tables for the active service. The per-tier arrays are indexed by the
     * service's tier index. tierIndices lists only tiers with non-blank names, packed from 0, and
     * tierCount counts them. Example: names "A", " ", "C" give tierIndices 0,2 and tierCount 2,
     * and tierNames[1] stays null. flagF is cleared here and only set again by the caller.
     */
    private static void resetCounters() {
        GameState.tierNames = new String[Canvas.count(GameState.isCoinMode ? "Coin" : "Cash")];
        GameState.tierLabels = new String[Canvas.count(GameState.isCoinMode ? "Coin" : "Cash")];
        GameState.tierBonus = new long[Canvas.count(GameState.isCoinMode ? "Coin" : "Cash")];
        GameState.tierPrices = new long[Canvas.count(GameState.isCoinMode ? "Coin" : "Cash")];
        GameState.tierType = Canvas.getTierType();
        GameState.tierIndices = new int[Canvas.count(GameState.isCoinMode ? "Coin" : "Cash")];
        GameState.tierCount = 0;
        GameState.flagF = false;
        String serviceName = GameState.isCoinMode ? "Coin" : "Cash";
        for (int i = 0; i < Canvas.count(GameState.isCoinMode ? "Coin" : "Cash"); i++) {
            String name;
            if ((name = Canvas.getTierName(i, serviceName)) != null && !name.trim().equals("")) {
                GameState.tierNames[i] = name;
                GameState.tierIndices[GameState.tierCount++] = i;
                int tierRank = Canvas.getTierRank(i, GameState.isCoinMode ? "Coin" : "Cash");
                GameState.logLine("[IAP] tier of " + i + " is " + tierRank);
                int labelBase;
                // The label is chosen by rank from a run of strings starting at 3326 (coin) or
                // 3320 (cash). Rank 1 maps to the base id.
                int stringIndex = (labelBase = GameState.isCoinMode ? 3326 : 3320) + tierRank - 1;
                GameState.tierLabels[i] = GameState.getString(stringIndex);
                GameState.tierPrices[i] = Canvas.getPrice(i, GameState.isCoinMode ? "Coin" : "Cash");
                if (GameState.tierCount > 1) {
                    // bonus against the first tier's price, scaled by the rank ratio
                    int firstTier = GameState.tierIndices[0];
                    // Example: the first tier has rank 1 and price 100, and this tier has rank 5
                    // and price 550. The ratio is 500, so the bonus is 550 - 100 * 500 / 100 = 50.
                    long ratio = 100 * Canvas.getTierRank(i, serviceName) / Canvas.getTierRank(firstTier, serviceName);
                    GameState.tierBonus[i] = GameState.tierPrices[i] - GameState.tierPrices[firstTier] * ratio / 100L;
                }
            }
        }
        GameState.cursorMenu = -1;
        GameState.cursorCommand = -1;
        GameState.cursorIndex = -1;
        GameState.scrollY = 0;
        GameState.scrollVel = 0;
        GameState.firstVisible = 0;
        GameState.lastVisible = 0;
        if (GameState.flagF) {
            Gfx.setElementProperty(72, 0, 14, 0);
            Gfx.setElementProperty(72, 1, 13, 0);
        } else {
            Gfx.resetElementProperty(72, 0, 14);
            Gfx.resetElementProperty(72, 1, 13);
        }
        // 3471 is the same id drawConfirmMenu shows as text for tier type 16.
        if (GameState.tierType == 16) Gfx.setElementProperty(72, 1, 11, 3471);
        GameState.layoutR = new int[Canvas.count(GameState.isCoinMode ? "Coin" : "Cash")];
        GameState.layoutS = new int[Canvas.count(GameState.isCoinMode ? "Coin" : "Cash")];
        Canvas.count(GameState.isCoinMode ? "Coin" : "Cash");
        Canvas.count(GameState.isCoinMode ? "Coin" : "Cash");
        GameState.layoutT = new int[Canvas.count(GameState.isCoinMode ? "Coin" : "Cash")];
        GameState.layoutU = new int[Canvas.count(GameState.isCoinMode ? "Coin" : "Cash")];
        // Every slot starts with the same property values of layout 71 elements 4 and 8.
        for (int i = 0; i < Canvas.count(GameState.isCoinMode ? "Coin" : "Cash"); i++) {
            GameState.layoutR[i] = Gfx.getElementProperty(71, 4, 14);
            GameState.layoutS[i] = Gfx.getElementProperty(71, 4, 16);
            GameState.layoutT[i] = Gfx.getElementProperty(71, 8, 14);
            GameState.layoutU[i] = Gfx.getElementProperty(71, 8, 16);
        }
    }

    /**
     * The action runs from updateState once the 500 delay has counted down. A second call before
     * then replaces the action and restarts the delay.
     */
    public static void scheduleAction(int action) {
        GameState.pendingAction = action;
        GameState.pendingDelay = 500L;
    }

    /**
     * Reacts to the latest service status.
     */
    private static void handleServiceResult() {
        int state;
        switch (state = Canvas.getState()) {
            case -5:
            case 3: {
                int errorCode = Canvas.getErrorCode(Canvas.getResultCode());
                GameState.logLine("[IAP] !!!!!!!! Error code (abs): " + errorCode);
                // The error table is read at errorCode - 1, so only codes from 1 to length - 1
                // pick an entry, e.g. 3 gives errorCodes[2]. Zero, negative or larger codes show
                // 3412. After the error the screen parks in state 12, which updateState leaves
                // idle.
                if (errorCode > 0 && errorCode < GameState.errorCodes.length) {
                    GameUi.showMessage(8, GameState.errorCodes[errorCode - 1]);
                } else {
                    GameUi.showMessage(8, 3412);
                }
                setState(12);
                break;
            }
            case 0:
                startNetworkTask();
                break;
            case 1:
                // The status may stay 1 over many polls. Entering state 2 only once avoids
                // re-running setState's entry work on each frame.
                if (GameState.state != 2) {
                    setState(2);
                }
                break;
            case 2: {
                // pendingFlag comes from restartPurchaseFlow, and it sends the next state 2 status
                // straight to code entry before the tier type and flagF are refreshed.
                if (GameState.pendingFlag) {
                    GameState.pendingFlag = false;
                    setState(10);
                    break;
                }
                GameState.tierType = Canvas.getTierType();
                String serviceKind;
                boolean isCc2d = (serviceKind = Canvas.getServiceKind()) != null && serviceKind.equals("cc_2d");
                GameState.flagF = isCc2d;
                if (GameState.flagA) {
                    setState(9);
                    break;
                }
                setState(10);
                break;
            }
            case 6:
            case 10: {
                // The tier tables are rebuilt first. A ready service then goes to the state 9 menu
                // with flagF re-derived, and any other goes to the state 5 tier list.
                resetCounters();
                boolean ready;
                if (ready = Canvas.isReady()) {
                    String serviceKind;
                    boolean isCc2d = (serviceKind = Canvas.getServiceKind()) != null && serviceKind.equals("cc_2d");
                    GameState.flagF = isCc2d;
                    setState(9);
                    break;
                }
                setState(5);
                break;
            }
            case 7:
                redeemPurchase();
                setState(11);
                break;
            case 8: {
                int errorCode = Canvas.getErrorCode(Canvas.getResultCode());
                GameState.logLine("[IAP] !!!!!!!! Error code (abs): " + errorCode);
                if (errorCode > 0 && errorCode < GameState.errorCodes.length) {
                    GameUi.showMessage(8, GameState.errorCodes[errorCode - 1]);
                } else {
                    GameUi.showMessage(8, 3412);
                }
                // Unlike the -5/3 errors above, this error returns to code entry so another code
                // can be tried.
                setState(10);
                break;
            }
            case 9:
                if (GameState.state != 1) {
                    setState(1);
                }
                break;
            case 11: {
                int resultCode;
                // Result code -7 reuses 3319, the same message confirmSelection shows when there
                // are no tiers.
                if ((resultCode = Canvas.getResultCode()) == -7) {
                    GameUi.showMessage(8, 3319);
                } else {
                    GameUi.showMessage(8, 3376);
                }
                setState(12);
                break;
            }
            case 12:
                break;
            default:
                break;
        }
    }

    /**
     * Device wall clock in milliseconds, without the server offset that getServerTime adds.
     */
    public static long now() {
        long currentTimeMillis;
        return currentTimeMillis = System.currentTimeMillis();
    }

    public static void resetCooldown() {
        GameState.activeSlot = -1;
        // The achievement sync is skipped while loading. The slot is cleared either way.
        if (!GameState.isLoading) GameFlow.syncAchievement45();
    }

    /**
     * Each entry that parses to an id of 0 or more is released. Null entries, unparsable text
     * (logged) and negative ids are skipped. Example: "4", "x", null, "-1" releases only 4 and
     * returns true.
     */
    private static boolean rewardOfflineItems(String[] offlineItems) {
        boolean hasOffline = false;
        if (offlineItems != null) {
            GameState.logLine(" reward offline items : ");
            for (int i = 0; i < offlineItems.length; i++) {
                GameState.logLine("" + offlineItems[i]);
                int itemId = -1;
                if (offlineItems[i] != null) try {
                    itemId = Integer.valueOf(offlineItems[i]);
                } catch (Exception e) {
                    Gfx.logException(e);
                }
                if (itemId >= 0) {
                    StageScreen.releaseSlot(itemId);
                    hasOffline = true;
                }
            }
        }
        return hasOffline;
    }

    private static void drawConfirmMenu() {
        GameState.clearRow(73, 0);
        // flagX is set when the confirm screen is opened from button 6 in
        // checkPushNotificationFlag, and cleared when it is opened from layout 72 button 0. It
        // selects 3432; otherwise 3390 is used, or 3471 for tier type 16.
        String msg = GameState.getString(GameState.flagX ? 3432 : 3390);
        if (GameState.tierType == 16) msg = GameState.getString(GameState.flagX ? 3432 : 3471);
        GameState.drawText(Canvas.graphics, msg, 73, 2);
        GameState.setVisible(73, 3, GameState.cursorMenu == 73 && GameState.cursorCommand == 3, false);
        GameState.drawText(Canvas.graphics, Gfx.formatText(GameState.currencyName), 73, 5);
    }

    private static void drawItemRowTwo() {
        GameScreenController.drawLayout(61, 22, 26 + computeRank(1), 0, 0, -1, -1);
    }

    static void shutdownShop() {
        ActorBucket.clearAll();
        Mission.deleteAllRecords();
        GameState.flagK = false;
        Gfx.reset();
    }

    /**
     * Joins the texts of the parsable ids with " +", e.g. A, B, C gives "A +B +C". It returns null
     * when the list is null or nothing maps to text, which tells redeemPurchase to use the
     * amount-only template. Parse failures are ignored silently here; rewardOfflineItems logs
     * them.
     */
    private static String buildItemList(String[] items) {
        String itemList = null;
        if (items != null) for (int i = 0; i < items.length; i++) {
            int itemId = -1;
            if (items[i] != null) try {
                itemId = Integer.valueOf(items[i]);
            } catch (Exception e) {
            }
            String itemText;
            if (itemId >= 0 && (itemText = GameScreenController.getText(12, 5, itemId)) != null && !itemText.equals("")) if (itemList == null) itemList = itemText;
            else {
                String itemList2 = itemList.toString();
                itemList = itemList2 + " +";
                itemList = itemList + itemText;
            }
        }
        return itemList;
    }

    public static void restartPurchaseFlow() {
        // The flag makes the next service state 2 open code entry instead of the menu. Entering
        // state 2 keeps polling in place while the refresh runs.
        GameState.pendingFlag = true;
        setState(2);
        Canvas.requestRefresh();
    }

    private static void drawTierMenu() {
        // With flagF, the text 3437 at element 3 takes the place of buttons 3 to 5, which is why
        // button 4 is ignored in handlePurchaseMenuInput.
        if (GameState.flagF) {
            GameState.drawButtonRange(Canvas.graphics, 75, 0, 2, GameState.cursorCommand, true);
            GameState.drawText(Canvas.graphics, GameState.getString(3437), 75, 3);
            GameState.drawButtonRange(Canvas.graphics, 75, 6, 7, GameState.cursorCommand, true);
        } else GameState.drawButtonRange(Canvas.graphics, 75, 0, 7, GameState.cursorCommand, true);
    }

    /**
     * Reads presses on layout 75 buttons 0 to 7 like handlePurchaseMenuInput, but with different
     * actions. Button 2 only plays sound 65, 4 requests a purchase of selectedTier without the
     * flagF block, and 6 opens the confirm screen in its flagX form. It returns true when an
     * active press was handled.
     */
    public static boolean checkPushNotificationFlag() {
        boolean matched = false;
        GameState.cursorCommand = DrawUtil.pickPressedButton(75, 0, 7);
        GameState.cursorMenu = 75;
        if (GameState.debugMode) GameState.cursorCommand = 2;
        int soundId = -1;
        if ((GameState.debugMode || Canvas.isActive()) && GameState.cursorCommand != -1) {
            matched = true;
            soundId = 83;
            switch (GameState.cursorCommand) {
                case 2:
                    soundId = 65;
                    break;
                case 4:
                    requestPurchase(GameState.selectedTier);
                    break;
                case 6:
                    GameState.flagX = true;
                    setState(7);
                    break;
            }
            GameState.cursorCommand = -1;
        }
        if (soundId != -1) StageScreen.playSound(soundId);
        return matched;
    }

    /**
     * States 1 and 2 share this prompt: 3340 for state 1, otherwise 3414. It is drawn between two
     * cleared rows.
     */
    private static void drawCurrencyPrompt(int state) {
        GameState.clearRow(56, 23);
        String msg;
        if (state == 1) msg = GameState.getString(3340);
        else msg = GameState.getString(3414);
        GameState.drawText(Canvas.graphics, msg, 56, 24);
        GameState.clearRow(56, 27);
    }

    /**
     * Walks the 44 elements of layout 76 and draws each by the kind in its first short: 3 text, 2
     * cleared, 1 button. Text elements 11, 13, 15, 17 and 19 show code digits 1 to 5, e.g. "42"
     * puts "4" at 11 and "2" at 13. Every other text element, and empty positions, get null.
     * codeEntry must be non-null.
     */
    private static void drawCodeEntry() {
        int codeLen = GameState.codeEntry.length();
        for (int i = 0; i < 44; i++) {
            short[] row;
            short kind;
            if ((kind = (row = GameState.layouts[76][i])[0]) == 3) {
                String codeChar = null;
                switch (i) {
                    case 11:
                        if (codeLen > 0) codeChar = GameState.codeEntry.substring(0, 1);
                        break;
                    case 13:
                        if (codeLen > 1) codeChar = GameState.codeEntry.substring(1, 2);
                        break;
                    case 15:
                        if (codeLen > 2) codeChar = GameState.codeEntry.substring(2, 3);
                        break;
                    case 17:
                        if (codeLen > 3) codeChar = GameState.codeEntry.substring(3, 4);
                        break;
                    case 19:
                        if (codeLen > 4) codeChar = GameState.codeEntry.substring(4, 5);
                }
                GameState.drawText(Canvas.graphics, codeChar, 76, i, false);
            } else if (kind == 2) {
                GameState.clearRow(76, i);
            } else if (kind == 1) {
                boolean disabled = false;
                // Drawn disabled until five digits are typed, the same limit handleCodeEntryInput
                // uses for submit.
                if (i == 4 && codeLen < 5) disabled = true;
                boolean selected = 76 == GameState.cursorMenu && i == GameState.cursorCommand;
                GameState.drawButton(Canvas.graphics, 76, i, selected, disabled);
            }
        }
    }

    /**
     * Clears the focused layout, element and command, and releases the layout 60 range that
     * drawFooter draws.
     */
    private static void resetLayout() {
        GameState.focusLayout = -1;
        GameState.focusElement = -1;
        GameState.focusCommand = -1;
        GameScreenController.releaseLayout(60, 0, 15, 0, 0, -1);
    }

    public static void resetLayoutDefaults() {
        GameState.setCount(10, 1);
        GameState.setCount(10, 2);
        GameState.setCount(10, 3);
        GameState.setCount(10, 4);
        GameState.setCount(10, 5);
    }

    /**
     * Returns the first index whose limit base + offset the value does not pass. Example: base 50
     * and value 35 pass 20 and 30 but fit under 40, so level 2.
     */
    public static int rankByThreshold(int baseRank, int rank) {
        int level = 0;
        int base = baseRank;
        int[] levels = {-30, -20, -10, 10, 20, 100000000};
        for (int i = 0; i < levels.length; i++) {
            if (rank <= base + levels[i]) {
                level = i;
                break;
            }
        }
        return level;
    }

    private static void drawItemRowFive() {
        GameScreenController.drawLayout(61, 42, 46 + computeRank(4), 0, 0, -1, -1);
    }

    private static void drawTitleRowOne() {
        GameScreenController.drawLayout(61, 0, 1, 0, 0, -1, -1);
    }

    private static void drawItemRowThree() {
        GameScreenController.drawLayout(61, 32, 36 + computeRank(2), 0, 0, -1, -1);
    }

    /**
     * State 5 list input and scrolling. Rows are rowHeight + 10 apart, and the list scrolls only
     * when fewer whole rows fit than there are tiers. A touch is tried in order on exit (70/2),
     * confirm (72/0), then the list area. It always returns false.
     */
    private static boolean updateScrollPosition() {
        int rowCount = GameState.tierCount > 0 ? GameState.tierCount : 0;
        int previousScroll = GameState.scrollY;
        boolean listTouched = false;
        boolean dragging = false;
        boolean scrollable = false;
        Gfx.getElementRect(GameState.rectBuf, 71, 0, false);
        int rowTop = GameState.rectBuf[1];
        int rowHeight;
        // Example: five rows of height 40 give 200 + 4 * 10 = 240. With no rows the result is -10.
        int totalHeight = (rowHeight = GameState.rectBuf[3] - GameState.rectBuf[1]) * rowCount + 10 * (rowCount - 1);
        DrawUtil.getElementBounds(GameState.rectBuf, 70, 3);
        int viewTop = GameState.rectBuf[1];
        int viewHeight;
        // Example: view height 180 and row height 40 give 180 / 50 = 3 whole rows, so five tiers
        // can scroll.
        int visibleRows = (viewHeight = GameState.rectBuf[3] - GameState.rectBuf[1]) / (rowHeight + 10);
        if (visibleRows < rowCount) {
            scrollable = true;
        }
        boolean pressed = Gfx.isPointerDown();
        GameState.cursorCommand = -1;
        if (pressed || GameState.debugMode) {
            GameState.cursorCommand = DrawUtil.pickReleasedButton(70, 2, 2);
            GameState.cursorMenu = 70;
            if (GameState.debugMode) {
                GameState.cursorCommand = 2;
                GameState.cursorMenu = 70;
            }
            if (GameState.cursorCommand == -1) {
                GameState.cursorCommand = DrawUtil.pickReleasedButton(72, 0, 0);
                GameState.cursorMenu = 72;
            }
            if (GameState.cursorCommand == -1 && DrawUtil.isElementTouched(70, 3)) listTouched = true;
        }
        if (listTouched) {
            GameState.cursorCommand = -1;
            // Maps the touch to a row. Example: getScrollHeight() 130, viewTop 50 and scrollY -20
            // give 100 / 50 = row 2. A row past the end falls back to 0, not to the last row.
            GameState.cursorIndex = (Canvas.getScrollHeight() - viewTop - GameState.scrollY) / (rowHeight + 10);
            if (GameState.cursorIndex < 0) GameState.cursorIndex = 0;
            else if (GameState.cursorIndex >= rowCount) {
                GameState.cursorIndex = 0;
            }
            if (Canvas.isDragging() && scrollable) dragging = true;
            // The row's buy button (71/6) is hit-tested at that row's offset. This happens when
            // the list is not being dragged, or once the drag has passed 3.
            if (!dragging || Gfx.hasDragExceeded(3)) if (GameState.cursorIndex >= 0) {
                GameState.cursorCommand = GameState.pickButtonAt(71, 6, 6, 0, GameState.scrollY + GameState.cursorIndex * (10 + rowHeight));
                GameState.cursorMenu = 71;
            }
        }
        if (scrollable && dragging) {
            int delta = Gfx.getDragDelta();
            GameState.scrollY += delta;
            GameState.scrollVel = delta;
        }
        // The list can never be pulled below its top, so scrollY stays at or under 0.
        if (GameState.scrollY > 0) {
            GameState.scrollY = 0;
            GameState.scrollVel = 0;
        }
        // keep scrolling with decaying velocity after release
        if (scrollable && !listTouched) {
            // The velocity keeps 4/5 of itself each frame, truncated. Example: 20, 16, 12, 9, 7,
            // then down to 0.
            GameState.scrollVel = GameState.scrollVel * 4 / 5;
            GameState.scrollY += GameState.scrollVel;
        }
        // Bottom clamp with a 5 margin. Example: viewTop and rowTop both 100, totalHeight 240 and
        // viewHeight 180 stop scrolling at scrollY -65.
        if (scrollable && -GameState.scrollY + viewTop - rowTop > totalHeight - viewHeight + 5) {
            GameState.scrollY = viewTop - rowTop - totalHeight + viewHeight - 5;
            GameState.scrollVel = 0;
        }
        if (previousScroll != GameState.scrollY) {
            // Recomputed only when scrolling changed. Example: scrollY -65 gives first 65 / 50 = 1
            // and last (180 + 65) / 50 = 4, capped at rowCount - 1.
            GameState.firstVisible = (viewTop - rowTop - GameState.scrollY) / (rowHeight + 10);
            GameState.lastVisible = (viewTop + viewHeight - rowTop - GameState.scrollY) / (rowHeight + 10);
            if (GameState.firstVisible < 0) GameState.firstVisible = 0;
            if (GameState.lastVisible >= rowCount) GameState.lastVisible = rowCount - 1;
        }
        int selectSound = -1;
        if (GameState.cursorCommand != -1 && (GameState.debugMode || Canvas.isActive())) {
            selectSound = 83;
            switch (GameState.cursorMenu) {
                case 70:
                    if (GameState.cursorCommand == 2) {
                        selectSound = 65;
                        exitToMainMenu();
                    }
                    break;
                case 71:
                    if (GameState.cursorCommand == 6) {
                        startNetworkTask();
                        // cursorIndex counts visible rows, and tierIndices turns it into the
                        // service tier index that the other tier arrays use.
                        GameState.selectedTier = GameState.tierIndices[GameState.cursorIndex];
                        startTierPurchase(GameState.selectedTier);
                        selectSound = 67;
                        GameState.autoAdvance = true;
                    }
                    break;
                case 72:
                    if (GameState.cursorCommand == 0) {
                        GameState.flagX = false;
                        setState(7);
                    }
                    break;
            }
            GameState.cursorCommand = -1;
        }
        if (selectSound != -1) StageScreen.playSound(selectSound);
        return false;
    }

    /**
     * Returns how far the kind's value is from its next rank: the limit of the current rank plus
     * 1, minus the value. Example: kind 1 with stat0 20 and value 5 is rank 2, so 10 - 3 + 1 - 5 =
     * 3, and a value of 8 would reach rank 3. Rank 5 and kind 0 leave the limit at 0, giving minus
     * the value. getMenuText shows this number.
     */
    private static int getAdjustedRank(int kind) {
        int result = 0;
        int baseRank = 0;
        int currentRank = computeRank(kind);
        int collapsedCount = GameScreenController.countCollapsedNodes();
        int stat0 = GameUi.getStat(0);
        switch (kind) {
            case 1:
                int base1 = stat0 / 2;
                if (stat0 % 2 != 0) base1 = stat0 / 2 + 1;
                int[] bounds = {-10, -6, -3, 2, 7, 100000000};
                if (currentRank < 5) result = base1 + bounds[currentRank] + 1;
                break;
            case 2:
                int base2 = stat0;
                int[] bounds2 = {-30, -20, -10, 10, 20, 100000000};
                if (currentRank < 5) result = base2 + bounds2[currentRank] + 1;
                break;
            case 3:
                int base3 = collapsedCount / 2;
                if (collapsedCount % 2 != 0) base3 = collapsedCount / 2 + 1;
                int[] bounds3 = {-8, -5, -2, 0, 3, 100000000};
                if (currentRank < 5) result = base3 + bounds3[currentRank] + 1;
                break;
            case 4:
                int base4 = stat0 / 4;
                if (stat0 % 4 != 0) base4 = stat0 / 4 + 1;
                int[] bounds4 = {-6, -4, -2, 0, 2, 100000000};
                if (currentRank < 5) result = base4 + bounds4[currentRank] + 1;
        }
        int statValue = getStatValue(kind);
        int adjusted;
        return adjusted = result - statValue;
    }

    /**
     * Fills layout 75 for the selected tier, inserting its name into 3362 with {%1} set to 1.
     * selectedTier comes from tierIndices, so its tierNames entry is the non-blank name stored for
     * it.
     */
    public static void drawMainMenuItems() {
        GameState.clearRow(75, 0);
        GameState.setVisible(75, 2, GameState.cursorMenu == 75 && GameState.cursorCommand == 2, false);
        GameState.setVisible(75, 4, GameState.cursorMenu == 75 && GameState.cursorCommand == 4, false);
        GameState.setVisible(75, 6, GameState.cursorMenu == 75 && GameState.cursorCommand == 6, false);
        String msg = GameState.getString(3377);
        GameState.drawText(Canvas.graphics, msg, 75, 5);
        String template;
        msg = Gfx.replaceText(template = GameState.getString(3362), "{%0}", Gfx.formatText(GameState.tierNames[GameState.selectedTier]));
        String msg2 = GameState.replaceToken(msg, "{%1}", 1);
        GameState.drawText(Canvas.graphics, msg2, 75, 3);
        GameState.drawText(Canvas.graphics, GameState.getString(3432), 75, 7);
    }

    /**
     * State 7 accepts only button 3 (released), which returns to the state 5 list. When the
     * confirm screen was opened with flagX, the 3362 message follows.
     */
    private static void updateConfirmMenu() {
        GameState.cursorCommand = DrawUtil.pickReleasedButton(73, 3, 3);
        GameState.cursorMenu = 73;
        if (GameState.debugMode) {
            GameState.cursorCommand = 3;
            GameState.cursorMenu = 73;
        }
        if ((Canvas.isActive() || GameState.debugMode) && GameState.cursorCommand != -1 && GameState.cursorCommand == 3) {
            setState(5);
            if (GameState.flagX) {
                GameState.flagX = false;
                GameUi.showMessage(7, 3362);
            }
            StageScreen.playSound(65);
        }
    }

    /**
     * Draws the nine layout 70 elements by kind. Text element 1 holds the title (3302 coin, 3303
     * cash) and element 6 the balance of stat 3 or 2. Image 7 is hidden in cash mode and image 8
     * in coin mode.
     */
    private static void drawAllRows() {
        for (int i = 0; i < 9; i++) {
            short[] row;
            short kind;
            if ((kind = (row = GameState.layouts[70][i])[0]) == 3) {
                String text = null;
                if (i == 1) {
                    int titleKey = (GameState.isCoinMode ? 3302 : 3303);
                    text = GameState.getString(titleKey);
                } else if (i == 6) {
                    int stat = (GameState.isCoinMode ? 3 : 2);
                    int statVal = GameUi.getStat(stat);
                    text = GameScreenController.formatNumber(statVal);
                }
                GameState.drawText(GameState.graphics, text, 70, i, 0, 0);
            } else if (kind == 2) {
                if (i == 7 && !GameState.isCoinMode || i == 8 && GameState.isCoinMode) continue;
                Gfx.drawImageElement(GameState.graphics, 70, i, false, 0, 0);
            } else if (kind == 1) {
                boolean selected = GameState.cursorMenu == 70 && i == GameState.cursorCommand;
                DrawUtil.drawButton(GameState.graphics, 70, i, selected, false, 0, 0);
            }
        }
    }

    private static void startTierPurchase(int tierIndex) {
        // Proceeds only while the service is neither in state 2 nor ready; otherwise it shows
        // 3371. The default tier type queues a delayed purchase, and the listed types show their
        // own message with button strings.
        if (Canvas.getState() != 2 && !Canvas.isReady()) {
            GameState.selectedTier = tierIndex;
            switch (GameState.tierType) {
                default:
                    scheduleAction(1);
                    break;
                case 2:
                case 5:
                    GameUi.showMessageDefault(7, 3362, 3462, 3463, 3464);
                    break;
                case 3:
                    GameUi.showMessageDefault(2, 3369, 3462, 3463, 3464);
                    break;
                case 4:
                    GameUi.showMessageArgs(10, new int[]{3363, 3364, 3365});
                    break;
                case 6:
                    int priceKind;
                    // Price kind 1 selects 3367 and any other value selects 3366.
                    if ((priceKind = Canvas.getTierPriceKind(tierIndex, GameState.isCoinMode ? "Coin" : "Cash")) == 1) {
                        GameUi.showMessageDefault(2, 3367, 3462, 3463, 3464);
                    } else {
                        GameUi.showMessageDefault(2, 3366, 3462, 3463, 3464);
                    }
                    break;
                case 7:
                case 8:
                case 9:
                case 12:
                case 15:
                    GameUi.showMessageDefault(2, 3413, 3462, 3463, 3464);
                    break;
                case 10:
                case 14:
                    GameUi.showMessageDefault(2, 3476, 3462, 3466, 3465);
                    break;
                case 11:
                    GameUi.showMessageDefault(2, 3477, 3462, 3467, 3468);
                    break;
                case 13:
                    GameUi.showMessageDefault(2, 3413, 3462, 3469, 3470);
                    break;
                case 16:
                    GameUi.showMessageDefault(2, 3475, 3462, 3463, 3464);
                    break;
            }
        } else {
            GameUi.showMessage(2, 3371);
        }
    }

    public static void checkPushNotification() {
        String appProperty;
        // Reads the application property "Has-Push-Notification". When it is absent or not exactly
        // "1", property 2 of layout 43 elements 3 and 4 is set to twice the unit size. A value of
        // "1" leaves them unchanged.
        if ((appProperty = Canvas.midlet.getAppProperty("Has-Push-Notification")) == null) {
            Gfx.setElementProperty(43, 3, 2, Canvas.getUnitSize() * 2);
            Gfx.setElementProperty(43, 4, 2, Canvas.getUnitSize() * 2);
            return;
        }
        if (!appProperty.equals("1")) {
            Gfx.setElementProperty(43, 3, 2, Canvas.getUnitSize() * 2);
            Gfx.setElementProperty(43, 4, 2, Canvas.getUnitSize() * 2);
        }
    }

    /**
     * State 7 entry: loads the currency name shown on the confirm screen and resets two properties
     * of the element that displays it.
     */
    private static void resetCurrencyAndRefresh() {
        loadCurrencyName();
        Gfx.resetElementProperty(73, 5, 16);
        Gfx.resetElementProperty(73, 5, 14);
    }

    /**
     * Counts distinct decoration rows among bucket 3 actors that are kind four and unoccupied,
     * walking the list through nextInBucket. Duplicates count once. Example: rows 2, 2 and 5 give
     * 2. The flag array is created once, sized to the templates, and cleared on each call. Rows
     * outside its range are ignored.
     */
    private static int countOwnedItems() {
        if (GameState.ownedDecorationRows == null) GameState.ownedDecorationRows = new boolean[GameState.decorationTemplates.length];
        GameUi.fillBools(GameState.ownedDecorationRows, false);
        VillageObject item = ActorFactory.getActor(3);
        while (item != null) {
            int decoId;
            int row;
            if (item.isKindFour() && item.isUnoccupied() && (row = ScreenController.getDecorationRow(decoId = item.getTemplateId())) >= 0 && row < GameState.ownedDecorationRows.length) {
                GameState.ownedDecorationRows[row] = true;
            }
            item = item.nextInBucket;
        }
        int itemCount = 0;
        for (int i = 0; i < GameState.ownedDecorationRows.length; i++) {
            if (GameState.ownedDecorationRows[i]) ++itemCount;
        }
        return itemCount;
    }

    /**
     * Each kind has its own block of layout 61: kind 0 from 2, kind 3 from 12, kind 1 from 22,
     * kind 2 from 32 and kind 4 from 42. Row four is drawn before row three.
     */
    static void drawAllRowsAndTitles() {
        drawFooter();
        drawTitleRowOne();
        drawItemRowOne();
        drawItemRowTwo();
        drawItemRowFour();
        drawItemRowThree();
        drawItemRowFive();
    }
}
