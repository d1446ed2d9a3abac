public final class GameLoader extends GameState {
    public static void buildConfirmMenu() { 
        drawTileAt('M', 0);
        drawTileFlipped('M', 2, hoverScreen == 77 && hoverIndex == 2);
        drawTileFlipped('M', 4, hoverScreen == 77 && hoverIndex == 4);
        drawTileFlipped('M', 6, hoverScreen == 77 && hoverIndex == 6);
                
        drawTextAt(GameCanvas.gfx, lookupText(3377), 'M', 5);
                
        String s = lookupText(3362);
        // selectedIndex must point at a named tier, and {%1} is always filled with 1.
        s = replaceSubstring(s, "{%0}", achievementNames[selectedIndex]);
        s = replaceWithNumber(s, "{%1}", 1);
        drawTextAt(GameCanvas.gfx, s, 'M', 3);

        drawTextAt(GameCanvas.gfx, lookupText(3432), 'M', 7);
    }

    private static void buildCodeEntryMenu() {
        // lastMessage2 must be non-null here, because resetShop clears it.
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
                        // Cells 12, 14, 16, 18 and 20 show code characters 0 to 4, each only once
                        // typed. Untyped cells draw a null string.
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
                // Cell 44 always shows DEL, whatever the switch above set.
                if (i == 44) {
                    str = "DEL";
                }
                drawTextOutlined(GameCanvas.gfx, str, 'N', i, 0, 0);
            } else if (cellType == 2) {
                drawTileAt('N', i);
            } else if (cellType == 1) {
                boolean keyPressed = false;

                // Cell 5 is shown pressed while fewer than 5 characters are entered.
                if (i == 5 && codeLen < 5) { 
                    keyPressed = true;
                }

                boolean btnHover = (78 == hoverScreen && i == hoverIndex);

                // A key cell is highlighted only when its unlock is held and the code is not yet 5
                // characters long.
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
        // In cc mode, choosing an item only shows notice 1 and never starts a purchase.
        if (isCcMode) {
            showTimedNotice(1);
            return;
        }
        startPurchase(target);
    }

    public static void startPurchase(int tier) { 
        // "Coin" and "Cash" are the currency keys passed to every store call.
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
            // This is checked after restoreScreen(). Before that call currentState is 13 here, so
            // the branch can run only if that call changes the state.
            if (currentState == 7 && gameState == 1) {
                Hud.hudMode = 6;
                loadQueue(new int[] {6, 12}, 2, 1);
            }
            GameCanvas.resetCanvas();

            dialogStep = 0;
            // This loop ends only when dialogStep leaves the range 0..3, so updateLoadPhase must
            // move it out or the call never returns.
            while (dialogStep >= 0 && dialogStep < 4) {
                updateLoadPhase(gameState);
            }
        }
        // Runs on every call, including when the state is not 13.
        Painter.updateSwitchState();
    }

    public static void loadTiers() {
        // Every array here and the loops below call getTierCount again, so it must return the same
        // value throughout this method or the indexes at 188 and 236 can run past an array.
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
            // Tiers whose name is null or blank are left out of the list.
            if(uiDesc != null && !uiDesc.trim().equals(""))
            { 
                achievementNames[i] = uiDesc;
                // soundIds packs the indices of named tiers at its front, while names, hints and
                // prices stay at the raw index i. Skipped tiers leave null names, and readers must
                // go through soundIds[row] to reach a filled entry.
                soundIds[validTierCount++] = i;
                tier = IapClient.getTierId(i, useCoin ? "Coin" : "Cash");
                logMessage("[IAP] tier of " + i + " is " + tier);
                // Text ids are offset by the 1-based tier id. Tier 1 reads 3326 for coin or 3320
                // for cash, and tier 3 reads 3328 or 3322.
                uiName = lookupText(useCoin ? (3326 + tier - 1) : (3320 + tier - 1));
                hintTexts[i] = uiName;
                achievementTimes[i] = IapClient.getTierPrice(IapClient.getTierId(i, useCoin ? "Coin" : "Cash"), useCoin ? "Coin" : "Cash");
                if (validTierCount > 1) {
                    achTier = soundIds[0];
                    // price difference to the first listed tier, scaled by the ratio of their tier ids
                    tier = (100 * IapClient.getTierId(i, currencyType) / IapClient.getTierId(achTier, currencyType));

                    // Worked example: if the first listed tier has id 2 and price 300, and tier i
                    // has id 5 and price 800, then tier = 100*5/2 = 250 and hintTimes[i] = 800 -
                    // 300*250/100 = 50. Integer division truncates, so ids 3 over 2 give 150 but
                    // ids 2 over 3 give 66. The first valid tier and skipped tiers keep 0.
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
        // While dialogStep is between 0 and 3, a shop frame only advances loading and draws
        // nothing.
        if (dialogStep >= 0 && dialogStep < 4) {
            updateLoadPhase(98);
            return;
        }

        // Flags 13 and 14 are on only in phase 5.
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
                // Cells 9 and 16 appear only for coin, and cells 12 and 17 only for cash.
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
                // At most two tier rows are drawn. queueScroll + 1 must stay below validTierCount
                // so that soundIds[rowIndex] names a listed tier.
                int count = Math.min(validTierCount, 2);
                for (int r = 0; r < count; r++) {
                    int rowIndex = r + queueScroll;
                    // Each row sits one template height plus 3 below the last, so h = 40 puts the
                    // rows at 0 and 43.
                    int ty = r * (h + 3);
                    int level = soundIds[rowIndex];
                    String k = useCoin ? "Coin" : "Cash";
                    // All rows share template 73. Each row's slot values are loaded in before
                    // drawing and read back at 426, so a row keeps its own values across frames.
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
                                        // A tier level of 1 shows 2, and any other level shows 1.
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
                                // Cell 1 is drawn only on the row equal to actionIndex, and only
                                // while scratchInts is nonzero.
                                b = rowIndex != actionIndex || scratchInts == 0;
                                break;
                            }
                            case 3: {
                                // Tier ids are treated as 1-based here, so id 1 reads entry 0 of
                                // the price and amount tables.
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
                                // Cell 3 is drawn as a HUD item above, so the generic tile draw is
                                // skipped for it.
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

            // The target-level text shows only when enabled matches the current currency.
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
        
        // Each of these four keys flips active. The hover index below follows it, with 6 when
        // active and 4 when not.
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
        // Keys 5 and 11 confirm. Every confirm dispatches event 83, except on index 2, which
        // dispatches 65.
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
            // Math.abs(Integer.MIN_VALUE) stays negative and so falls to the default message.
            b = Math.abs(b);
            logMessage("[IAP] !!!!!!!! Error code (abs): " + b);
            // Only codes 1 through effectIds.length-1 pick a table message, read one slot lower.
            // Zero and larger codes show 3412.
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
            // The started flag is consumed once, so the next completion takes the other branch.
            if (purchaseStarted) {
                purchaseStarted = false;
                setPhase(10);
            } else {
                storeVariant = IapClient.getStoreVariant();
                String skuName = IapClient.getSkuName();
                // Only the exact SKU name "cc_2d" turns cc mode on, and a null name leaves it off.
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
            // If the chosen currency offers no tiers and no target level is set, the other
            // currency is tried once. If both are empty, validTierCount stays 0.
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
            // b is 1 for the coin currency and 0 for anything else.
            b = IapClient.getCurrency().equals("Coin") ? 1 : 0;
            try {
                // The cast drops any fractional part. Failures in the award and save steps are
                // logged, and the phase still moves to 11.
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
        // Accepts 0 to 11 inclusive, which is twelve values.
        return i >= 0 && i <= 11;
    }

    public static void pushRecord(int[] tileState) {
        if (objectTable == null) {
            resetRecords();
        }
        // When the table is full it grows by 30 slots. For example, a length of 30 with 30 records
        // gives a new table of 60. Existing row arrays are moved across, not copied.
        if (objectCount >= objectTable.length) {
            objectCount = objectTable.length;
            int[][] tmpTable = new int[30 + objectTable.length][];
            for (int i = 0; i < objectTable.length; i++) {
                tmpTable[i] = objectTable[i];
                objectTable[i] = null;
            }
            objectTable = tmpTable;
        }
        // Row arrays past objectCount are kept and overwritten on reuse. tileState must hold at
        // least 4 values.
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
        // Upper bounds are exclusive, taken from damageTable[2] for width and damageTable[3] for
        // height.
        return x >= 0 && x < damageTable[2] && y >= 0 && y < damageTable[3];
    }

    /**
     * Shrinks any table larger than 30 back to 30 and keeps the first 30 row arrays for reuse. It
     * never grows the table, and it creates one only when none exists.
     */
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
            // A negative key code means no key maps to the value.
            int keyCode = findKeyForValue(value);
            if (keyCode < 0) {
                return false;
            }
            // The body runs exactly once. A closed record or any exception gives false.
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

}
