public final class GameLoader extends GameState
{
    /**
     * Draws entries item to lastItem of menuId at x,y. value is worked out once per call and
     * starts at -1 for menus not listed. Menus 8 and 5 use index directly.
     */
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
                // A fresh array is built for menu 25 on every call, so no flag from an earlier
                // item survives. Entry indexes used for this menu must stay below 15.
                menuFlags = new boolean[15];
                // The row under the cursor in list mode 2 gets entry 0, and every other row gets
                // entry 1.
                if(listCursor + listScroll == subIndex && listMode == 2)
                    menuFlags[0] = true;
                else
                {
                    menuFlags[0] = false;
                    menuFlags[1] = true;
                }
                menuFlags[2] = true;
                menuFlags[3] = true;
                // Category 0 enables entry 4 and category 5 enables entry 14. Categories 1 to 4
                // enable 8, 12 and 13, plus three more: 1 gives 5,6,7; 2 gives 9,6,7; 3 gives
                // 9,10,7; 4 gives 9,10,11.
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
                // The row is offset by the current tab's start. On tab 1 the id comes from
                // tabItemIds instead.
                value = itemState4[MenuTables.tabOffsets[menuTab] + index][0];
                if(menuTab == 1)
                    value = tabItemIds[index];
            } else
            if(menuId == 35)
            {
                // Negative indexes wrap by 5. For example, index -1 gives 0 and then 5, and index
                // -3 gives -2 and then 3.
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
            // Menu 25 draws only the entries switched on in menuFlags. Menu 23 hides entries 9 to
            // 11 while value is negative. Menu 70 hides entries 2 and 3 while hideOptions is set.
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
                    // Menu 25 keys the option state by subIndex rather than by index.
                    if(menuId == 25)
                        checked = isOptionEnabled(menuId, item, subIndex);
                    // Each listed case hides the checkbox. For menu 21, item 11 is hidden at the
                    // top of the list and item 12 at the end. For menu 9, item 2 is hidden when
                    // trading is off, when the row is locked or already pending, or when nothing
                    // is available on row 0.
                    if(menuId == 21 && item == 13 && (listMode == 0 || listMode == 1 && listSubMode == 1
                            || listSubMode == 1 && (Hud.getItemCategory(itemSlots[currentRow][listCursor]) == 5 || Hud.getItemCategory(itemSlots[currentRow][listCursor]) == 0))
                            || menuId == 21 && (listScroll == 0 && item == 11 || listScroll + listVisibleRows >= listSize && item == 12) || menuId == 9
                            && item == 2 && (tradeMode == 0 || itemLocked[listScroll + listCursor] || hasPendingSelection && pendingSelection == listCursor + listScroll)
                            || menuId == 9 && item == 2 && availableCount <= 0 && currentRow == 0)
                        break;
                    // A value of 2 in column 15 marks the entry as disabled, and a disabled
                    // checkbox is always drawn unchecked.
                    boolean disabled = menuLayout[menuId][item][15] == 2;
                    if(disabled)
                        checked = false;
                    drawCheckbox(GameCanvas.graphics, menuId, item, checked, disabled, x, y);
                    break;
                }

                case 2:
                    // Each listed case hides the button. For menu 9, items 4 and 5 are hidden at
                    // the top and end of the list, and item 6 is hidden under 4 entries or while a
                    // selection is pending.
                    if(menuId == 52 && index != currentRow && item == 1 || menuId == 11 && item == 16 && tradeMode == 1
                            || menuId == 9 && (listScroll == 0 && item == 4 || listScroll + listVisibleRows >= listSize && item == 5)
                            || menuId == 24 && item == 1 && (listMode != 1 || listSubMode != 1)
                            || menuId == 9 && item == 6 && (listSize < 4 || hasPendingSelection))
                        break;
                    // 100 means no icon. prepareButton may replace it, and lockImage and
                    // unlockImage only run when it did.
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
                        // Thumb travel is 140 pixels, spread over listSize minus the last page.
                        // The last page is the remainder when rows don't divide evenly, or a full
                        // page when they do. For example, listSize 10, 4 visible rows and
                        // listScroll 4 give 140*4/8 = 70.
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
                        // The text shifts left by half the width of the "_" cursor, rounded up
                        // when the text width is odd. For example, a cursor width of 7 with a text
                        // width of 31 becomes 8, so the shift is 4.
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
        // Timed demo animations run only in state 7, and not while in demo mode or paused.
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

            // Once every demo animation has been shown, the marks are cleared so the cycle starts
            // again.
            if(freeIndex == -1)
                demoAnimShown = new boolean[7];
            // Both times are cut to whole seconds before subtracting, and timeFixForReactivate is
            // added only to the current time. For example, a start of 10500 ms and a now of 41200
            // ms give 41 - 10 = 31, which is over 30, so an animation plays.
            if(demoLastScreen != GameCanvas.chevronVerticalAlign
                    && (int)((System.currentTimeMillis() + timeFixForReactivate) / 1000L) - (int)(demoStartTime / 1000L) > 30)
            {
                int anim;
                // This retry loop only ends because the check above leaves at least one entry of
                // demoAnimShown false.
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

    /**
     * Fills the whole of the byte[] obj from buf, starting at offset, and returns the offset just
     * past the data.
     */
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

    /**
     * nType 1 reads an int[] and nType 2 reads an int[][]. Any other nType reads nothing and
     * returns offset unchanged. Each int takes 4 bytes.
     */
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
                // Every row is read with the length of row 0, so the rows must all be that long.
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
        // Each long takes 8 bytes.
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
        // From here on imageCache refers to the block 1 sprite. The layout, the links and
        // fontNormal below all use that object.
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
        // cellOffsets and cellStates hold up to 20 load steps.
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

    /**
     * With null, table n is read from the open section. Otherwise the given table is kept and only
     * logged. Either way the result is left in gridCells for the caller to copy back.
     */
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
        // At most six tables are loaded per call, and sizeLimit keeps the position between calls.
        // The section is opened only when a path starts at 0 and is finished once the position
        // reaches cellStates[pathCount].
        for(int dataIndex = 0; dataIndex < 6; dataIndex++)
        {
            // Negative entries in itemPowState are skipped without using up one of the six loads
            // allowed per call.
            for(; sizeLimit < cellStep && itemPowState[sizeLimit] < 0; sizeLimit++);
            if(sizeLimit >= cellStep)
                break;
            switch(itemPowState[sizeLimit])
            {
            case 0: // '\0'
                // dataIsLoaded2 selects which table id is read.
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
                // Clearing the table first makes setArrayData read it again instead of keeping the
                // old copy.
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
        // Records are loaded for enabled slots that have none yet. A failing slot is logged and
        // the loop moves on.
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
        // Unlike processLoadSteps, this runs every remaining step in one call.
        while(flag) 
        {
            // every resource group spans six consecutive steps
            int nLimit = sizeLimit % 6;
            // The step's position within its group of six decides what is read. For example,
            // sizeLimit 8 is position 2 of group 1, so it fills buffList[1].
            switch(nLimit)
            {
            case 2: // '\002'
                buffList[counter] = GameCanvas.readBlock(cellIndex[sizeLimit]);
                break;

            case 3: // '\003'
                byte sBuf[] = GameCanvas.readBlock(cellIndex[sizeLimit]);
                // Byte 0 goes to column 0 and byte 1 to column 2; column 1 is left as it was.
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
                // This step always fills layers[1], whatever the current slot.
                layers[1] = new Sprite();
                byte buf[] = GameCanvas.readBlock(cellIndex[sizeLimit]);
                layers[1].load(buf);
                releaseItems(layers[1], true);
                break;

            case 5: // '\005'
                if(cellIndex[sizeLimit] >= 0)
                    tileDataC[counter] = GameCanvas.readBlock(cellIndex[sizeLimit]);
                // A negative cell index means this step reads nothing.
                break;

            case 4: // '\004'
                break;
            }
            sizeLimit++;
            // The slot index moves on only after the sixth step of a group, so all six steps of a
            // group write the same slot.
            if(nLimit == 5)
                counter++;
            flag = sizeLimit < cellStates[pathCount];
        }
        // finishLoad runs only when the position lands exactly on the end.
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
        // If several steps match, the last match wins. The entry is replaced in place rather than
        // added twice.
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
        // Records of disabled slots are deleted. A failing delete is logged and the rest still
        // run.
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
}
