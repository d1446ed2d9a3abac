import javax.microedition.rms.RecordStoreFullException;

public final class Mission
{
    // ==================================================
    // 状态标志
    // ==================================================

    static boolean hasFlag(int flag)
    {
        // True when any bit of flag is set, so a multi-bit mask such as 48 passes if either 16 or
        // 32 is set.
        if ((GameState.dirtyFlags & flag) != 0)
        {
            return true;
        }
        return false;
    }


    // 发放任务奖励，第 3 列为 1 表示已发放
    private static void finishObject(int idx)
    {
        // Column 3 guards against paying twice: setObjectState accepts status 3 again and again,
        // and only the first call gets past this check.
        if (GameUi.passIntAlt(GameState.missionStates[idx][3]) == 1)
        {
            return;
        }

        // selectObject rebuilds GameState.rewardList from columns 9 to 12 of this row and also
        // makes this the current mission, so the loop below reads this mission's rewards.
        selectObject(idx);
        // Mission ids are grouped by their ten-thousands part: id 30005 gives 30005 / 10000 - 1 =
        // 2. Clearing the group here lets updateObjects start another locked mission from the same
        // group.
        GameState.groupActive[GameState.missionTable[idx][0] / 10000 - 1] = false;

        int giveGold = 0;

        // The reward type in column 1 is the source column minus 9 (column 9 gives 0, column 12
        // gives 3), and rows whose amount is 0 or below are skipped.
        for (int n = 0; n < GameState.rewardList.length; n++)
        {
            if (GameUi.passIntAlt(GameState.rewardList[n][0]) > 0)
            {
                if (GameUi.passIntAlt(GameState.rewardList[n][1]) == 0)
                {
                    // Type 0 is held back and added to stat 1 after the loop; since each type
                    // comes from a single column, there is at most one such row.
                    giveGold = GameUi.passIntAlt(GameState.rewardList[n][0]);
                }
                else if (GameUi.passIntAlt(GameState.rewardList[n][1]) == 1)
                {
                    GameUi.addToStat(3, GameUi.passIntAlt(GameState.rewardList[n][0]));
                }
                else if (GameUi.passIntAlt(GameState.rewardList[n][1]) == 2)
                {
                    GameUi.addToStat(2, GameUi.passIntAlt(GameState.rewardList[n][0]));
                }
                else if (GameUi.passIntAlt(GameState.rewardList[n][1]) == 3)
                {
                    // Type 3 goes to Stage.addStock and also raises dirty bit 4, on top of the
                    // bits set at the end.
                    Stage.addStock(GameUi.passIntAlt(GameState.rewardList[n][0]));
                    setFlag(4);
                }
            }
        }

        if (giveGold > 0)
        {
            GameUi.addToStat(1, giveGold);
        }

        // The paid mark is written through passInt like every missionStates value, and dirty bits
        // 8 and 16 are raised.
        GameState.missionStates[idx][3] = GameUi.passInt(1);
        setFlag(8);
        setFlag(16);
    }


    // 检查未开启的任务，满足等级与前置任务条件时开启
    public static void updateObjects()
    {
        // Runs over every mission row in index order. groupActive is filled as the loop goes, so a
        // row only sees groups opened by earlier rows in this pass or left set from before.
        for (int i = 0; i < GameState.missionStates.length; i++)
        {
            // A mission whose id Utils.containsItem reports is forced to state 4 here, without
            // rewards and without any of the checks below.
            if (Utils.containsItem(GameState.missionTable[i][0]))
            {
                GameState.missionStates[i][0] = 4;
            }
            else
            {
                // Any mission in states 0 to 3 keeps its group marked active. That blocks other
                // locked missions of the group further down unless their column 33 is 0 or more.
                if (!GameState.groupActive[GameState.missionTable[i][0] / 10000 - 1] && GameUi.passIntAlt(GameState.missionStates[i][0]) >= 0 && GameUi.passIntAlt(GameState.missionStates[i][0]) < 4)
                {
                    GameState.groupActive[GameState.missionTable[i][0] / 10000 - 1] = true;
                }

                // Only locked rows (-1, the value initObjects gives them) are candidates for
                // unlocking.
                if (GameUi.passIntAlt(GameState.missionStates[i][0]) == -1)
                {
                    int stat = GameUi.getStat(0);
                    int limit = getObjectField(i, 1);

                    // Column 1 is a level floor compared with stat 0. -1 means no floor, and a
                    // value above 50 is passed over as well. For example, stat 12 passes a floor
                    // of 10 and fails a floor of 15.
                    if (-1 == limit || stat >= limit || limit > 50)
                    {
                        // Column 2 is checked the same way but has no above-50 exception.
                        limit = getObjectField(i, 2);

                        // Besides the level bound, the group must be free or the row's column 33
                        // must be 0 or more. Outside demo mode, the row's column 32 must also be
                        // nonzero.
                        if ((-1 == limit || stat >= limit)
                                && (!GameState.groupActive[GameState.missionTable[i][0] / 10000 - 1] || GameState.missionTable[i][33] >= 0)
                                && (Tutorial.isDemoMode() || GameState.missionTable[i][32] != 0))
                        {
                            // Column 3 holds the id of a first prerequisite mission; -1, or an id
                            // that Utils.containsItem reports, means none.
                            int pdata = getObjectField(i, 3);

                            if (Utils.containsItem(pdata))
                            {
                                pdata = -1;
                            }

                            if (-1 != pdata)
                            {
                                int last = getObjectStateById(pdata);
                                int relation = getObjectFlag(pdata);

                                // The prerequisite's own column 32 decides how it is checked:
                                // nonzero means the prerequisite itself must be in state 4, and
                                // the same holds for any prerequisite in demo mode.
                                if (relation == 0)
                                {
                                    if (Tutorial.isDemoMode())
                                    {
                                        if (last != 4)
                                        {
                                            continue;
                                        }
                                    }
                                    else
                                    {
                                        // 沿前置任务链查找第一个标记不为 0 的任务
                                        int k = getObjectField(findObjectIndex(pdata), 3);

                                        while (getObjectFlag(k) == 0)
                                        {
                                            k = getObjectField(findObjectIndex(k), 3);
                                        }

                                        // Only the first flagged ancestor must be in state 4; the
                                        // zero-flag missions passed on the way are not checked.
                                        if (k != -1 && getObjectStateById(k) != 4)
                                        {
                                            continue;
                                        }
                                    }
                                }
                                else if (last != 4)
                                {
                                    continue;
                                }
                            }

                            // Column 4 is a second, independent prerequisite, checked the same
                            // way, with its chain walked through column 4.
                            pdata = getObjectField(i, 4);

                            if (Utils.containsItem(pdata))
                            {
                                pdata = -1;
                            }

                            if (-1 != pdata)
                            {
                                int last = getObjectStateById(pdata);
                                int relation = getObjectFlag(pdata);

                                if (relation == 0)
                                {
                                    if (Tutorial.isDemoMode())
                                    {
                                        if (last != 4)
                                        {
                                            continue;
                                        }
                                    }
                                    else
                                    {
                                        int k = getObjectField(findObjectIndex(pdata), 4);

                                        while (getObjectFlag(k) == 0)
                                        {
                                            k = getObjectField(findObjectIndex(k), 4);
                                        }

                                        if (k != -1 && getObjectStateById(k) != 4)
                                        {
                                            continue;
                                        }
                                    }
                                }
                                else if (last != 4)
                                {
                                    continue;
                                }
                            }

                            // Every check passed. The group is taken before the state changes, so
                            // later rows in this pass see it as active.
                            GameState.groupActive[GameState.missionTable[i][0] / 10000 - 1] = true;

                            int id;

                            // The mission matching specialTable[3][0] also unlocks the special
                            // mode at level 6 and saves the flags record at once.
                            if ((id = getObjectField(i, 0)) == GameState.specialTable[3][0])
                            {
                                GameState.specialLevel = GameUi.passInt(6);
                                GameState.specialUnlocked = true;
                                saveGameFlags();
                            }

                            // The start time is kept as whole seconds in an int, so a Utils.now()
                            // of 5,250 ms is stored as 5.
                            GameState.missionStartTimes[i] = (int) (Utils.now() / 1000L);
                            // setObjectState accepts -1 to 0 because that is exactly one step
                            // forward.
                            setObjectState(i, 0);

                            // When feature 7 is on and the main scene is active,
                            // GameUi.spawnMissing is given the new mission's id.
                            if (App.hasFeature(7) && Scene.isMainMode())
                            {
                                GameUi.spawnMissing(id);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * 加载本地记录。
     */
    static boolean loadRecordChest()
    {
        // Loads the record saveAll writes. A missing or length-mismatched record returns false and
        // leaves every field as it was.
        GameState.recordData = Platform.loadRecord("iceagevillagef5", "Pursuit");

        boolean empty1;

        if (!(empty1 = isValidRecord(GameState.recordData)))
        {
            GameState.log(new StringBuffer().append("Loading RMS chest... !hasRecord").append(!empty1).toString());
            return false;
        }

        // Sections start right after the 8-byte header and must be read in the same order, 0 to
        // 10, that saveAll writes them; each call returns the offset where the next section
        // begins.
        int loadOffset = 8;

        loadOffset = loadSection(0, GameState.recordData, loadOffset);
        loadOffset = loadSection(1, GameState.recordData, loadOffset);
        loadOffset = loadSection(2, GameState.recordData, loadOffset);
        loadOffset = loadSection(3, GameState.recordData, loadOffset);
        loadOffset = loadSection(4, GameState.recordData, loadOffset);
        loadOffset = loadSection(5, GameState.recordData, loadOffset);
        loadOffset = loadSection(6, GameState.recordData, loadOffset);
        loadOffset = loadSection(7, GameState.recordData, loadOffset);
        loadOffset = loadSection(8, GameState.recordData, loadOffset);
        loadOffset = loadSection(9, GameState.recordData, loadOffset);
        loadSection(10, GameState.recordData, loadOffset);

        // The raw buffer is dropped once parsed, because recordData is a shared slot that the
        // other loaders reuse.
        GameState.recordData = null;

        return true;
    }

    /**
     * 读取整数数组（type 1 为一维，2 为二维）。
     */
    public static int readInts(Object arr, int type, byte[] data, int offset)
    {
        // Fills the existing array in place with 4-byte values and returns the offset after the
        // last one, so the array's size, not the data, decides how many values are read. Type 2
        // uses row 0's length for every row, and any other type reads nothing and returns the
        // offset unchanged.
        int offset_0 = offset;
        offset_0 = offset;

        if (type == 1)
        {
            int[] a = (int[]) (int[]) arr;

            for (int i = 0; i < a.length; i++)
            {
                a[i] = Platform.readInt(data, offset_0);
                offset_0 += 4;
            }
        }
        else if (type == 2)
        {
            int[][] a = (int[][]) (int[][]) arr;

            for (int i = 0; i < a.length; i++)
            {
                for (int j = 0; j < a[0].length; j++)
                {
                    a[i][j] = Platform.readInt(data, offset_0);
                    offset_0 += 4;
                }
            }
        }

        return offset_0;
    }

    /**
     * 随机决定入场方向与停顿位置。
     */
    private static void initRandomPath()
    {
        // The entry side is picked by the parity of one Platform.nextRandom() value, and a stop by
        // whether another value divides evenly by 3.
        GameState.runnerFromLeft = Platform.nextRandom() % 2 == 0;
        GameState.runnerStops = Platform.nextRandom() % 3 == 0;

        // While the guide is on, the runner always stops; updateScroll then keeps it pausing until
        // it is tapped.
        if (GameState.chaseGuide)
        {
            GameState.runnerStops = true;
        }

        if (GameState.runnerFromLeft)
        {
            // Entering from the left, the intro plays at the left edge at a height inside
            // leftSpawnArea (its y plus up to its height). The runner starts at -100, which
            // updateScroll does not count as gone, since that needs x below -100.
            GameState.introX = 0;
            GameState.introY = GameState.leftSpawnArea[1] + Platform.randomRange(0, GameState.leftSpawnArea[3]);
            GameState.runnerX = -100;
            if (GameState.runnerStops)
            {
                // The stop point lies between 200 px and mid-screen; on a 640 px screen, for
                // example, it falls between 200 and 320.
                GameState.runnerStopX = Platform.randomRange(200, Platform.screenWidth() / 2);
            }
        }
        else
        {
            // Mirror of the left case. runnerSpeed must already hold its positive start value from
            // initState, because it is negated here to move left.
            GameState.introX = Platform.screenWidth();
            GameState.introY = GameState.rightSpawnArea[1] + Platform.randomRange(0, GameState.rightSpawnArea[3]);
            GameState.runnerX = Platform.screenWidth() + 100;
            GameState.runnerSpeed = -GameState.runnerSpeed;
            if (GameState.runnerStops)
            {
                // Measured back from the right edge, so on a 640 px screen the stop falls between
                // 320 and 440.
                GameState.runnerStopX = Platform.screenWidth() - Platform.randomRange(200, Platform.screenWidth() / 2);
            }
        }

        // Phase 0 is walking, and updateOverlays builds the walking sprite for it.
        GameState.runnerPhase = 0;
    }

    public static void refreshScreen()
    {
        resetGame();
    }

    private static int getObjectFlag(int id)
    {
        // Returns column 32 of the mission with this id, or -1 when the id is not in the table;
        // that -1 is what ends the chain walks in updateObjects.
        int idx;
        if ((idx = findObjectIndex(id)) >= 0 && idx < 308)
        {
            return GameState.missionTable[idx][32];
        }
        return -1;
    }


    /**
     * 判断当前任务的动作是否可以执行。
     */
    public static boolean canUseAction(int action)
    {
        boolean ok = false;

        // Nothing is allowed during a running stage, or once the goal counter has already reached
        // its limit (see isAtLimit).
        if (Stage.isRunning() || isAtLimit(action))
        {
            return false;
        }
        else
        {
            int cur = getCurrentObject();
            int price = 0;
            // Progress on goal action 0 or 1 of the current mission, as computeResourceCount
            // derives it.
            int count = computeResourceCount(action, -1);

            if (action == 0)
            {
                // Goal 0 is open while progress is below column 16 and column 28 is positive; goal
                // 1 uses columns 17 and 29. Any other action leaves ok false.
                int max = GameState.missionTable[cur][28];
                if (count < GameState.missionTable[cur][16] && max > 0)
                {
                    ok = true;
                }
            }
            else if (action == 1)
            {
                int max = GameState.missionTable[cur][29];
                if (count < GameState.missionTable[cur][17] && max > 0)
                {
                    ok = true;
                }
            }

            // GameState.freeActions turns every remaining case into true, even an action other
            // than 0 or 1.
            if (!ok && !GameState.freeActions)
            {
                return false;
            }

            return true;
        }
    }

    // ================================================================
    // 保存系统
    // ================================================================

    /**
     * 读取 ID 列表。
     */
    static void readDisabledIds(byte[] data)
    {
        // Reads the id list saveObjectList writes at offset 16: one count byte, then one byte per
        // id. Each listed id, which saveObjectList found inactive when saving, is set in activeIds
        // and passed to Catalog.activate.
        int offset = 16;
        byte aCount = Platform.readByte(data, 16);
        offset++;

        int i;
        for (i = 0; i < aCount; i++)
        {
            byte id = Platform.readByte(data, offset);
            offset++;
            GameState.activeIds[id] = true;
            Catalog.activate(id);
        }
    }

    static byte[] saveOptions()
    {
        GameState.log("Saving RMS Option... ");
        byte[] data;
        // Fixed 105-byte layout: booleans at 8 and 12 to 18, longs at 19 and 34 to 87, and ints at
        // 30 and 75. Offsets 9 to 11, 27 to 29, 74 and 95 to 104 stay zero.
        writeHeaderPrefix(data = new byte[105]);

        // Byte 8 holds Stage.isRunning(), and loadGameOptions reads it back into
        // GameState.visitMode.
        writeBoolean(data, 8, Stage.isRunning());
        writeBoolean(data, 12, GameState.settingVibrate);
        writeBoolean(data, 13, GameState.settingTips);
        writeBoolean(data, 14, GameState.settingNotify);
        writeBoolean(data, 15, GameState.settingAutoSave);
        writeBoolean(data, 16, GameState.settingEffects);
        // Bytes 17 and 18 and the long at 19 are constants, not values taken from state.
        writeBoolean(data, 17, false);
        writeBoolean(data, 18, true);
        Platform.writeLong(data, 19, 0L);
        Platform.writeInt(data, 30, GameState.playCount);
        Platform.writeLong(data, 34, GameState.firstPlayTime);
        Platform.writeLong(data, 42, GameState.lastPlayTime);
        Platform.writeLong(data, 50, GameState.totalPlayTime);
        Platform.writeLong(data, 58, GameState.lastRewardTime);
        Platform.writeLong(data, 66, GameState.lastShareTime);
        Platform.writeInt(data, 75, GameState.bonusCount);
        Platform.writeLong(data, 79, GameState.bonusStartTime);
        Platform.writeLong(data, 87, GameState.bonusEndTime);

        writeRecord("iceagevillagef1", data, "Pursuit");
        return data;
    }

    static boolean loadGameFlags()
    {
        // Loads the 32-byte record saveGameFlags writes. On failure, the defaults from
        // resetStateDefaults are applied before false is returned.
        GameState.recordData = Platform.loadRecord("iceagevillagef4", "Pursuit");

        boolean empty1;

        if (!(empty1 = isValidRecord(GameState.recordData)))
        {
            GameState.log(new StringBuffer().append("Loading RMS chest... !hasRecord").append(!empty1).toString());

            // 没有数据，重置回默认设置
            resetStateDefaults();
            return false;
        }

        // Offsets mirror saveGameFlags. Byte 9 is read both as chaseGuide and as the first byte of
        // savedTime, matching the writer's layout, and readBoolean treats only the value 1 as
        // true.
        GameState.lastChaseCaught = readBoolean(GameState.recordData, 8);
        GameState.chaseGuide = readBoolean(GameState.recordData, 9);
        GameState.savedTime = Platform.readLong(GameState.recordData, 9);
        GameState.savedLevel = Platform.readInt(GameState.recordData, 17);
        GameState.savedArea = Platform.readInt(GameState.recordData, 21);
        GameState.firstLaunch = readBoolean(GameState.recordData, 25);
        GameState.hintEnabled = readBoolean(GameState.recordData, 26);
        // specialLevel is stored as the value passIntAlt returned at save time and goes back
        // through passInt here, the same pairing used for missionStates.
        GameState.specialLevel = GameUi.passInt(Platform.readInt(GameState.recordData, 27));
        GameState.specialUnlocked = readBoolean(GameState.recordData, 31);
        GameState.recordData = null;

        return true;
    }

    private static void drawMapMarkers()
    {
        // The guide label, string 9227, is drawn only while the chase guide is on.
        if (GameState.chaseGuide)
        {
            GameState.drawLayoutImage(18, 17);
            GameState.drawLayoutString(Platform.graphics, GameState.getString(9227), 18, 21);
        }
    }

    /**
     * 设置任务状态，只允许前进一步或直接完成（状态 3）。
     */
    public static void setObjectState(int objIndex, int status)
    {
        // From state 1, for example, status 2 or 3 is accepted and status 4 is ignored; from -1,
        // only 0 or 3 is accepted. A rejected call changes nothing and sets no flags.
        if (status - 1 != GameUi.passIntAlt(GameState.missionStates[objIndex][0]) && status != 3)
        {
            return;
        }

        GameState.missionStates[objIndex][0] = GameUi.passInt(status);
        setFlag(8);
        GameState.log(new StringBuffer().append("Mis_SetState index:").append(objIndex).append(";state=").append(status).toString());

        // Event {1, objIndex} is queued before finishObject pays the rewards. Status 3 is accepted
        // even when the state is already 3, so the event can repeat, while finishObject's paid
        // mark stops a second payment.
        if (status == 3)
        {
            GameUi.enqueueEvent(new int[]
                    {
                            1, objIndex
                    });
            finishObject(objIndex);
        }
    }

    public static void resetGame()
    {
        GameState.refresh();
    }

    /**
     * 写入存档的一个分段。
     */
    private static int writeSegment(int action, byte[] buf, int start)
    {
        // Writes section action at start and returns the offset after it; saveAll chains these
        // calls so each section begins where the last one ended. A string is a 4-byte length
        // followed by its getBytes() bytes, and a null string or array is written as a lone length
        // 0, which is the form loadSection expects.
        int offset = start;
        offset = start;

        switch (action)
        {
            case 0:
                offset = writeInts(GameUi.statValues, 1, buf, offset);
                break;
            case 1:
                {
                    // treedCount is refreshed from socialBeTreed before writing, so this slot and
                    // section 10's third int hold the same value.
                    GameState.treedCount = GameState.socialBeTreed;
                    offset = Platform.writeInt(buf, offset, GameState.treedCount);

                    if (GameState.playerName != null)
                    {
                        offset = Platform.writeInt(buf, offset, GameState.playerName.getBytes().length);
                        offset = writeBytes(GameState.playerName.getBytes(), 1, buf, offset);
                    }
                    else
                    {
                        offset = Platform.writeInt(buf, offset, 0);
                    }

                    if (GameState.villageName != null)
                    {
                        offset = Platform.writeInt(buf, offset, GameState.villageName.getBytes().length);
                        offset = writeBytes(GameState.villageName.getBytes(), 1, buf, offset);
                    }
                    else
                    {
                        offset = Platform.writeInt(buf, offset, 0);
                    }

                    // The friend list is a count, then a length and the bytes for each name.
                    if (GameState.friendNames != null)
                    {
                        offset = Platform.writeInt(buf, offset, GameState.friendNames.length);

                        int i;
                        for (i = 0; i < GameState.friendNames.length; i++)
                        {
                            offset = Platform.writeInt(buf, offset, GameState.friendNames[i].getBytes().length);
                            offset = writeBytes(GameState.friendNames[i].getBytes(), 1, buf, offset);
                        }
                    }
                    else
                    {
                        offset = Platform.writeInt(buf, offset, 0);
                    }

                    // Friend ids are 8-byte longs after a 4-byte count.
                    if (GameState.friendIds != null)
                    {
                        offset = Platform.writeInt(buf, offset, GameState.friendIds.length);

                        int j;
                        for (j = 0; j < GameState.friendIds.length; j++)
                        {
                            offset = Platform.writeLong(buf, offset, GameState.friendIds[j]);
                        }
                    }
                    else
                    {
                        offset = Platform.writeInt(buf, offset, 0);
                    }
                }
                break;
            case 2:
                {
                    // signature, mirrorTitle and each message in section 8 are written without a
                    // null check, so they must be set before a save.
                    offset = Platform.writeInt(buf, offset, GameState.signature.getBytes().length);
                    offset = writeBytes(GameState.signature.getBytes(), 1, buf, offset);
                }
                break;
            case 3:
                offset = Platform.writeInt(buf, offset, GameState.friendLevel);
                offset = Platform.writeInt(buf, offset, GameState.friendExp);
                offset = Platform.writeInt(buf, offset, GameState.friendRank);
                break;
            case 4:
                {
                    offset = Platform.writeInt(buf, offset, GameState.mirrorTitle.getBytes().length);
                    offset = writeBytes(GameState.mirrorTitle.getBytes(), 1, buf, offset);

                    int k;
                    int l;

                    // Each mirrorTexts slot gets a length (0 when null), so the reader can loop
                    // over the same number of slots. mirrorTimes rows are written as exactly 4
                    // longs each.
                    for (k = 0; k < GameState.mirrorTexts.length; k++)
                    {
                        if (GameState.mirrorTexts[k] != null)
                        {
                            offset = Platform.writeInt(buf, offset, GameState.mirrorTexts[k].getBytes().length);
                            offset = writeBytes(GameState.mirrorTexts[k].getBytes(), 1, buf, offset);
                        }
                        else
                        {
                            offset = Platform.writeInt(buf, offset, 0);
                        }
                    }

                    for (l = 0; l < GameState.mirrorTimes.length; l++)
                    {
                        for (int m = 0; m < 4; m++)
                        {
                            offset = Platform.writeLong(buf, offset, GameState.mirrorTimes[l][m]);
                        }
                    }
                }
                break;
            case 5:
                offset = writeBoolean(buf, offset, GameState.billingFlag);
                break;
            case 6:
                {
                    // Only the message count is stored in this section, not any messages.
                    offset = Platform.writeInt(buf, offset, GameState.fakeMsgCount);

                    if (GameState.fakeMsgCount > 0)
                    {
                        GameState.log("=======================  Save BUFF_TYPE_FAKE_MSG :   save  msg  ");
                    }

                    GameState.log("=======================  Save BUFF_TYPE_FAKE_MSG :   finish  ");
                }
                break;
            case 7:
                offset = writeBoolean(buf, offset, GameState.communityFlag);
                break;
            case 8:
                {
                    // Tools.refreshMessages runs first, and messageCount must not exceed
                    // messages.length, since that many entries are written.
                    Tools.refreshMessages();

                    offset = Platform.writeInt(buf, offset, GameState.messageCount);

                    int k;

                    for (k = 0; k < GameState.messageCount; k++)
                    {
                        offset = Platform.writeInt(buf, offset, GameState.messages[k].getBytes().length);
                        offset = writeBytes(GameState.messages[k].getBytes(), 1, buf, offset);
                    }
                }
                break;
            case 9:
                offset = Platform.writeInt(buf, offset, GameState.communityValue);
                break;
            case 10:
                // Section 10 is the last one, and loadSection also copies its third value into
                // treedCount.
                offset = Platform.writeInt(buf, offset, GameState.socialBeVisit);
                offset = Platform.writeInt(buf, offset, GameState.socialBePraise);
                offset = Platform.writeInt(buf, offset, GameState.socialBeTreed);
                break;
            default:
                break;
        }

        return offset;
    }

    static byte[] saveGameFlags()
    {
        byte[] data;

        // Fixed 32-byte record; loadGameFlags reads the same offsets.
        writeHeaderPrefix(data = new byte[32]);

        writeBoolean(data, 8, GameState.lastChaseCaught);
        writeBoolean(data, 9, GameState.chaseGuide);
        // savedTime 与 chaseGuide 共用偏移 9
        Platform.writeLong(data, 9, GameState.savedTime);
        Platform.writeInt(data, 17, GameState.savedLevel);
        Platform.writeInt(data, 21, GameState.savedArea);
        writeBoolean(data, 25, GameState.firstLaunch);
        writeBoolean(data, 26, GameState.hintEnabled);
        // The raw passIntAlt value of specialLevel is stored, which loadGameFlags feeds back
        // through passInt.
        Platform.writeInt(data, 27, GameUi.passIntAlt(GameState.specialLevel));
        writeBoolean(data, 31, GameState.specialUnlocked);

        writeRecord("iceagevillagef4", data, "Pursuit");
        return data;
    }

    static byte[] saveMapData()
    {
        // The size is the 8-byte header plus a 4-byte id count, 4 bytes per id and per state, a
        // 4-byte cell-row count, 4 bytes per cell and 8 bytes per time. For example, 10 ids, 10
        // states, 5x4 cells and 3 times give 12 + 40 + 40 + 4 + 80 + 24 = 200 bytes.
        int sizeA = 12 + GameUi.mapIds.length * 4;
        int sizeB = sizeA + GameUi.mapStates.length * 4;
        sizeB += 4;

        int sizeC = sizeB + GameUi.mapCells.length * GameUi.mapCells[0].length * 4;
        int sizeInfo = sizeC + GameUi.mapTimes.length * 8;

        byte[] data = new byte[sizeInfo];
        writeHeaderPrefix(data);
        // The id count is written, but loadMapData skips it and reads into arrays already sized,
        // so all four arrays must have the same dimensions on load as on save.
        int offset = Platform.writeInt(data, 8, GameUi.mapIds.length);
        offset = writeInts(GameUi.mapIds, 1, data, offset);
        offset = writeInts(GameUi.mapStates, 1, data, offset);
        offset = Platform.writeInt(data, offset, GameUi.mapCells.length);
        offset = writeInts(GameUi.mapCells, 2, data, offset);
        writeLongs(GameUi.mapTimes, 1, data, offset);

        writeRecord("iceagevillagef7", data, "Pursuit");
        return data;
    }

    static void resetPending()
    {
        // Marks a sync as pending with its counter cleared; clearPending zeroes the same counter.
        GameState.syncPending = true;
        GameState.syncCount = 0;
    }

    static byte[] saveObjectStates()
    {
        // Five ints per mission follow the header, so 308 missions give 8 + 308 * 5 * 4 = 6168
        // bytes. writeInts uses row 0's width, so every row needs 5 columns, as initObjects makes
        // them.
        int sizeA = 8 + GameState.missionStates.length * 5 * 4;

        byte[] data = new byte[sizeA];
        writeHeaderPrefix(data);
        writeInts(GameState.missionStates, 2, data, 8);

        writeRecord("iceagevillagef3", data, "Pursuit");
        return data;
    }

    public static void stopIntro()
    {
        // Draws the hint screen while the hint is both enabled and showing: HUD and world are
        // hidden, stage info 9225 is drawn, and the hint sprite goes on top.
        if (GameState.hintEnabled && GameState.hintShowing)
        {
            Hud.setFlagFs(false);
            Hud.setWorldVisible(false);
            Stage.drawStageInfo(1, 3, 9225, 0, 0);

            if (GameState.hintSprite != null)
            {
                GameState.hintSprite.draw();
            }
        }
    }

    public static void playEvent(int eventId)
    {
        // Forwards the event to GameState.notifyQuest with -1 as the second argument.
        GameState.notifyQuest(eventId, -1);
    }

    /**
     * 检查当前任务是否可以执行升级。
     */
    public static boolean hasUpgrade(int action)
    {
        boolean ok = false;

        // During a running stage, only action 0 may be checked. A value of 1 in column 30 or 31
        // marks the upgrade for action 0 or 1.
        if (Stage.isRunning() && action != 0)
        {
            return false;
        }
        else
        {
            if (isAtLimit(action))
            {
                return false;
            }
            else
            {
                int cur = getCurrentObject();

                if (GameState.missionTable == null || cur >= GameState.missionTable.length)
                {
                    return false;
                }

                if (action == 0)
                {
                    if (GameState.missionTable[cur][30] == 1)
                    {
                        ok = true;
                    }
                }
                else if (action == 1)
                {
                    if (GameState.missionTable[cur][31] == 1)
                    {
                        ok = true;
                    }
                }

                return ok;
            }
        }
    }


    /**
     * 处理收集阶段的触摸：点击收集对象，拖动时滚动画面并记录轨迹。
     */
    private static void handleInput(int delta)
    {
        // The lastPointer values are the previous pointer position, and the movement thresholds
        // below are measured from them.
        int px = Platform.pointerX();
        int py = Platform.pointerY();
        int lx = Platform.lastPointerX();
        int ly = Platform.lastPointerY();
        // dragTime counts the time since the pointer last moved beyond the threshold.
        GameState.dragTime += delta;

        // A fresh press only resets drag tracking; collecting and scrolling happen on later drag
        // frames.
        if (Platform.isPressed())
        {
            GameState.dragStart[0] = px;
            GameState.dragStart[1] = py;
            GameState.dragCurrent[0] = px;
            GameState.dragCurrent[1] = py;
            GameState.dragTime = 0;
            GameState.dragging = false;
            return;
        }

        if (Platform.isDragged())
        {
            // The camera scrolls only while the pointer is outside scrollArea, in the directions
            // moveCameraTo picks.
            if (!Tools.pointInRect(px, py, GameState.scrollArea))
            {
                moveCameraTo(px, py);
            }

            Actor hit;
            // A collectable actor under the pointer is harvested as the finger passes over it.
            if ((hit = findActorAt(px, py)) != null && collectFromActor(hit))
            {
                // A collect within 2000 ms of the previous one extends the combo. comboCount runs
                // 1 to 10, and the collect after 10 wraps it to 1 and raises comboLevel, so 25
                // quick collects from a fresh start give level 2 and count 5.
                if (GameState.comboTimer < 2000)
                {
                    if (GameState.comboCount < 10)
                    {
                        GameState.comboCount++;
                    }
                    else
                    {
                        GameState.comboCount = 1;
                        GameState.comboLevel++;
                    }
                }

                // Every collect restarts the combo window, even one that came too late to extend
                // the combo.
                GameState.comboTimer = 0;
            }

            // A Tools.distance value above 4 from the last pointer position counts as real
            // movement: that segment becomes the drag, and dragging is set, which lets updateTrail
            // add points.
            if (Tools.distance(px, py, lx, ly) > 4)
            {
                GameState.dragTime = 0;
                GameState.dragStart[0] = lx;
                GameState.dragStart[1] = ly;
                GameState.dragCurrent[0] = px;
                GameState.dragCurrent[1] = py;
                GameState.dragging = true;

                if (!Hud.isItemOwned(49))
                {
                    GameState.playSound(49, 1);
                }
            }
            else if (Tools.distance(px, py, GameState.dragCurrent[0], GameState.dragCurrent[1]) > 4)
            {
                // Slow movement that adds up past the threshold from the last drag point also
                // counts, shifting the drag segment forward.
                GameState.dragStart[0] = GameState.dragCurrent[0];
                GameState.dragStart[1] = GameState.dragCurrent[1];
                GameState.dragCurrent[0] = px;
                GameState.dragCurrent[1] = py;
                GameState.dragging = true;
                GameState.dragTime = 0;
            }
            else if (GameState.dragTime > 500)
            {
                // More than 500 ms without movement ends the drag, so the trail stops growing
                // while the finger rests.
                GameState.dragStart[0] = px;
                GameState.dragStart[1] = py;
                GameState.dragCurrent[0] = px;
                GameState.dragCurrent[1] = py;
                GameState.dragTime = 0;
                GameState.dragging = false;
            }
        }

        if (Platform.isReleased())
        {
            GameState.dragging = false;
            GameState.dragTime = 0;
        }

        // The trail is aged and extended every frame, whether or not the pointer is pressed.
        updateTrail(delta);
    }

    public static void updateViews()
    {
        // Draws only in chase steps 2 (intro) and 3 (runner, fleeing sprite and guide). Each
        // sprite may still be null until updateOverlays first builds it.
        switch (GameState.chaseStep)
        {
            case 2:
                drawMapMarkers();
                if (GameState.introSprite != null)
                {
                    GameState.introSprite.draw();
                }
                break;

            case 3:
                drawMapMarkers();
                if (GameState.runnerSprite != null)
                {
                    GameState.runnerSprite.draw();
                }

                if (GameState.fleeSprite != null)
                {
                    GameState.fleeSprite.draw();
                }
                if (GameState.guideSprite != null)
                {
                    GameState.guideSprite.draw();
                }
                break;
            default:
                break;
        }

        // An active GameUi message is drawn on top in every step.
        if (GameUi.messageActive)
        {
            GameUi.drawMessage();
        }
    }

    /**
     * 选择任务并整理奖励列表。
     */
    public static void selectObject(int objIndex)
    {
        // Sets the current mission even for an index outside 0 to 307; in that case rewardList
        // stays all zero.
        GameState.currentMission = objIndex;
        GameState.rewardList = new int[4][2];

        int i1 = 0;
        int i2;

        if (objIndex >= 0 && objIndex < 308)
        {
            // Columns 9 to 12 are packed to the front, skipping -1. For values 100, -1, 5, -1 the
            // list becomes {100, 0}, {5, 2}, and the other rows stay zero. The stored type is the
            // column's offset from 9.
            for (i2 = 9; i2 <= 12; i2++)
            {
                if (GameState.missionTable[objIndex][i2] != -1)
                {
                    GameState.rewardList[i1][0] = GameUi.passInt(GameState.missionTable[objIndex][i2]);
                    GameState.rewardList[i1][1] = GameUi.passInt(i2 - 9);
                    i1++;
                }
            }
        }

        // Rows 0 to 2 whose stored amount or type is a raw 0 are rewritten as passInt(0).
        for (i2 = 0; i2 < 3; i2++)
        {
            if (GameState.rewardList[i2][0] == 0)
            {
                GameState.rewardList[i2][0] = GameUi.passInt(0);
            }
            if (GameState.rewardList[i2][1] == 0)
            {
                GameState.rewardList[i2][1] = GameUi.passInt(0);
            }
        }
    }

    private static void addToField(int objIndex, int field, int delta)
    {
        // A zero delta returns early, so dirty bit 8 is raised only on a real change. The value is
        // read through passIntAlt, added to, and written back through passInt.
        if (0 == delta)
        {
            return;
        }

        int cur = GameUi.passIntAlt(GameState.missionStates[objIndex][field]);
        GameState.missionStates[objIndex][field] = GameUi.passInt(cur + delta);
        setFlag(8);
    }

    /**
     * 更新收集场景。
     */
    public static void updateScene()
    {
        // Steps 0 and 1 each pass one frame, step 2 hides HUD and world, step 3 is the 10-second
        // play period, step 4 shows the result, and steps 5 and 6 restore the HUD and go back to
        // scene state 0. resetState must run before the first frame.
        int delta = Platform.frameTime;

        switch (GameState.collectStep)
        {
            case 0:
                GameState.collectStep = 1;
                break;

            case 1:
                GameState.collectStep = 2;
                break;

            case 2:
                Hud.setFlagFs(false);
                Hud.setWorldVisible(false);
                GameState.collectStep = 3;
                break;

            case 3:
                handleInput(delta);
                GameState.collectTime += delta;
                GameState.comboTimer += delta;

                // After 10000 ms of play, the result step is skipped when no combo level was
                // reached.
                if (GameState.collectTime > 10000)
                {
                    if (GameState.comboLevel == 0)
                    {
                        GameState.collectStep = 5;
                    }
                    else
                    {
                        GameState.playSound(60, 1);

                        GameState.collectStep = 4;
                    }
                }
                break;

            case 4:
                // updateEffects must run before the isFinished check, because it creates
                // resultSprite on the first frame of step 4.
                updateEffects(delta);

                if (GameState.resultSprite.isFinished())
                {
                    // The popup appears once, on the first frame the animation is finished.
                    // resultTime only starts counting after that, so step 5 comes 2000 ms later.
                    if (!GameState.resultShown)
                    {
                        showNumberPopup();
                        GameState.resultShown = true;
                    }
                    else
                    {
                        GameState.resultTime += delta;
                    }
                }

                if (GameState.resultTime > 2000)
                {
                    GameState.collectStep = 5;
                }
                break;

            case 5:
                GameState.collectStep = 6;
                break;

            case 6:
                Hud.setFlagFs(true);
                Hud.setWorldVisible(true);
                Scene.changeState(0);
                break;

            default:
                break;
        }
    }

    /**
     * 按顺序查找第一个未开始的新手任务并打开。
     */
    public static void checkStartLevel()
    {
        // Nothing opens while a dialog is pending, a tutorial mission has an active step, or a
        // GameUi event is running.
        if (GameState.pendingDialog != -1)
        {
            return;
        }

        if (Tutorial.findActiveMission() != -1 && Tutorial.getCurrentStep() != -1)
        {
            return;
        }

        if (GameUi.eventActive)
        {
            return;
        }

        int db;
        // Missions are tried in the order 0, 2, 1, 3, 4, 5. The first one in state 0 is selected
        // and scene state 12 opens, so at most one opens per call.
        if ((db = GameUi.passIntAlt(GameState.missionStates[0][0])) == 0)
        {
            selectObject(0);
            Scene.changeState(12);
            Hud.clearSlideUp();
            Hud.clearMoveUp();
            // When a tutorial mission is active, its step is reset for the newly opened screen.
            if (Tutorial.findActiveMission() != -1)
            {
                Tutorial.resetActiveStep();
            }
            return;
        }
        int db1;
        if ((db1 = GameUi.passIntAlt(GameState.missionStates[2][0])) == 0)
        {
            selectObject(2);
            Scene.changeState(12);
            Hud.clearSlideUp();
            Hud.clearMoveUp();
            if (Tutorial.findActiveMission() != -1)
            {
                Tutorial.resetActiveStep();
            }
            return;
        }
        int db2;
        if ((db2 = GameUi.passIntAlt(GameState.missionStates[1][0])) == 0)
        {
            selectObject(1);
            Scene.changeState(12);
            Hud.clearSlideUp();
            Hud.clearMoveUp();
            if (Tutorial.findActiveMission() != -1)
            {
                Tutorial.resetActiveStep();
            }
            return;
        }
        int db3;
        if ((db3 = GameUi.passIntAlt(GameState.missionStates[3][0])) == 0)
        {
            selectObject(3);
            Scene.changeState(12);
            Hud.clearSlideUp();
            Hud.clearMoveUp();
            if (Tutorial.findActiveMission() != -1)
            {
                Tutorial.resetActiveStep();
            }
            return;
        }
        int db4;
        if ((db4 = GameUi.passIntAlt(GameState.missionStates[4][0])) == 0)
        {
            selectObject(4);
            Scene.changeState(12);
            Hud.clearSlideUp();
            Hud.clearMoveUp();
            if (Tutorial.findActiveMission() != -1)
            {
                Tutorial.resetActiveStep();
            }
            return;
        }
        int db5;
        if ((db5 = GameUi.passIntAlt(GameState.missionStates[5][0])) == 0)
        {
            selectObject(5);
            Scene.changeState(12);
            Hud.clearSlideUp();
            Hud.clearMoveUp();
            if (Tutorial.findActiveMission() != -1)
            {
                Tutorial.resetActiveStep();
            }
            return;
        }
    }

    private static int writeBytes(Object arr, int type, byte[] data, int offset)
    {
        // Byte counterpart of writeInts: copies one byte per element and returns the offset after
        // the last one. Type 2 assumes every row is as long as row 0.
        int offset_0 = offset;
        offset_0 = offset;

        if (type == 1)
        {
            byte[] a = (byte[]) (byte[]) arr;

            for (int i = 0; i < a.length; i++)
            {
                offset_0 = Platform.writeByte(data, offset_0, a[i]);
            }
        }
        else if (type == 2)
        {
            byte[][] a = (byte[][]) (byte[][]) arr;

            for (int i = 0; i < a.length; i++)
            {
                for (int j = 0; j < a[0].length; j++)
                {
                    offset_0 = Platform.writeByte(data, offset_0, a[i][j]);
                }
            }
        }

        return offset_0;
    }

    private static int writeBoolean(byte[] data, int offset, boolean ok)
    {
        // One byte, 1 for true and 0 for false, returning the next offset so it chains like the
        // other writers.
        data[offset] = ok ? (byte) 1 : (byte) 0;
        return offset + 1;
    }

    /**
     * 保存版本号，每位十进制数字占一个字节。
     */
    static byte[] saveVersionHeader()
    {
        GameState.log("Saving RMS Header... ");
        byte[] data = new byte[4];

        // versionNumber 1234 is stored as bytes 1, 2, 3, 4, and higher digits are dropped, so
        // 12345 saves as 2, 3, 4, 5. This record has no length header; checkHeader accepts it by
        // its length of 4.
        byte v0 = (byte) (GameState.versionNumber / 1000 % 10);
        byte v1 = (byte) (GameState.versionNumber / 100 % 10);
        byte v2 = (byte) (GameState.versionNumber / 10 % 10);
        byte v3 = (byte) (GameState.versionNumber % 10);

        Platform.writeByte(data, 0, v0);
        Platform.writeByte(data, 1, v1);
        Platform.writeByte(data, 2, v2);
        Platform.writeByte(data, 3, v3);

        writeRecord("RMSHeader", data, "");

        return data;
    }

    // 绘制拖动轨迹，中段最粗，两端渐细
    private static void drawTrail()
    {
        int count;

        // Live points sit in slots trailStart+1 through trailEnd of the 64-slot ring, and the
        // count wraps: start 60 and end 4 give 64 - 60 + 4 = 8.
        if (GameState.trailEnd >= GameState.trailStart)
        {
            count = GameState.trailEnd - GameState.trailStart;
        }
        else
        {
            count = 64 - GameState.trailStart + GameState.trailEnd;
        }

        // Fewer than two points form no segment. This check also keeps count / 2 at 1 or more for
        // the division below.
        if (count < 2)
        {
            return;
        }

        int i = (GameState.trailStart + 1) % 64;

        while (i != GameState.trailEnd)
        {
            int next = (i + 1) % 64;
            int v;

            // v is the position of the segment's far end, counted from trailStart.
            if (next >= GameState.trailStart)
            {
                v = next - GameState.trailStart;
            }
            else
            {
                v = 64 - GameState.trailStart + next;
            }

            // Width peaks in the middle of the trail. With count 10, v = 5 gives w = 5 and size 5
            // * 8 / 5 = 8, drawn 16 wide, while v = 10 gives w = 0 and width 0.
            int w = count / 2 - Platform.abs(count / 2 - v);
            int size = w * 8 / (count / 2);

            Renderer.drawLine(size + size, GameState.trailPoints[i][0], GameState.trailPoints[i][1], GameState.trailPoints[next][0], GameState.trailPoints[next][1], -26266);
            i = next;
        }
    }


    /**
     * 按任务目标类型累计任务进度。
     */
    static void applyEffect(int objIndex, boolean primary, int field, int destField, int delta, int destValue)
    {
        // Counts into missionStates column 1 when primary is true, otherwise column 2. field
        // selects the case below, and destField must pair with it through matchesType.
        int maybeState = GameUi.passIntAlt(GameState.missionStates[objIndex][0]);

        // Types other than 1, 2, 5, 6, 7 and 19 count only while the mission is in state 2; the
        // listed types count in any state.
        if (isOverlayType(field) && (maybeState < 2 || maybeState >= 3))
        {
            return;
        }

        // For types 25 and 26, destField must be 1; for any other type it must equal field.
        if (!matchesType(field, destField))
        {
            return;
        }

        switch (field)
        {
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
            case 23:
                // These types count one per event when destValue equals delta or delta is -1;
                // otherwise nothing is added.
                if (destValue != delta && -1 != delta)
                {
                    break;
                }

                addToField(objIndex, primary ? 1 : 2, 1);
                return;

            case 3:
            case 20:
            case 21:
            case 29:
                if (destValue != delta && -1 != delta)
                {
                    // A delta below -1 is a category code: -4000, -3000 and -2000 match
                    // decoration, building and crop actors, looked up by destValue. Other codes,
                    // or a missing actor, add nothing.
                    if (delta < -1)
                    {
                        Actor actor = ActorList.findActor(destValue);

                        if (null == actor)
                        {
                            return;
                        }

                        boolean match = false;

                        switch (delta)
                        {
                            case -4000:
                                match = actor.isDecoration();
                                break;

                            case -3000:
                                match = actor.isBuilding();
                                break;

                            case -2000:
                                match = actor.isCrop();
                                break;

                            default:
                                match = false;
                                break;
                        }

                        if (match)
                        {
                            addToField(objIndex, primary ? 1 : 2, 1);
                        }

                        return;
                    }

                    break;
                }

                addToField(objIndex, primary ? 1 : 2, 1);
                return;

            case 8:
                // For type 8 with destValue equal to delta, 1 counts one, 2 raises the counter to
                // productionBonus, and 3 adds productionBonus.
                if (destValue == delta)
                {
                    if (destValue == 1)
                    {
                        addToField(objIndex, primary ? 1 : 2, 1);
                        return;
                    }

                    if (destValue == 2)
                    {
                        raiseObjectValue(objIndex, primary ? 1 : 2, GameUi.passIntAlt(GameState.productionBonus));
                        return;
                    }

                    if (destValue == 3)
                    {
                        addToField(objIndex, primary ? 1 : 2, GameUi.passIntAlt(GameState.productionBonus));
                        return;
                    }
                }

                break;

            case 10:
                // Type 10 raises the counter to a Utils.computeRank value chosen by delta. Deltas
                // 1 to 5 map to ranks 0, 1, 3, 2, 4, the same mapping computeResourceCount uses.
                if (destValue == delta)
                {
                    if (delta == 1)
                    {
                        raiseObjectValue(objIndex, primary ? 1 : 2, Utils.computeRank(0));
                        return;
                    }

                    if (delta == 2)
                    {
                        raiseObjectValue(objIndex, primary ? 1 : 2, Utils.computeRank(1));
                        return;
                    }

                    if (delta == 3)
                    {
                        raiseObjectValue(objIndex, primary ? 1 : 2, Utils.computeRank(3));
                        return;
                    }

                    if (delta == 4)
                    {
                        raiseObjectValue(objIndex, primary ? 1 : 2, Utils.computeRank(2));
                        return;
                    }

                    if (delta == 5)
                    {
                        raiseObjectValue(objIndex, primary ? 1 : 2, Utils.computeRank(4));
                        return;
                    }
                }

                break;

            case 16:
            case 22:
                // Types 16 and 22 take destValue as a new high mark; type 24, below, adds
                // destValue instead.
                raiseObjectValue(objIndex, primary ? 1 : 2, destValue);
                return;

            case 24:
                addToField(objIndex, primary ? 1 : 2, destValue);
                return;

            case 25:
                // Type 25 counts only ids whose ActorTypes.typeForId is 2, and type 26 only kind
                // 4. These are the same kinds computeResourceCount counts with Actor.countByKind.
                if (2 == ActorTypes.typeForId(destValue))
                {
                    if (destValue == delta || -1 == delta)
                    {
                        addToField(objIndex, primary ? 1 : 2, 1);
                        return;
                    }
                }

                break;

            case 26:
                if (4 == ActorTypes.typeForId(destValue))
                {
                    addToField(objIndex, primary ? 1 : 2, 1);
                    return;
                }

                break;

            case 27:
                // For type 27, deltas 1 and 2 count one, and 3 raises the counter to collectScore.
                if (destValue == delta)
                {
                    if (delta == 1)
                    {
                        addToField(objIndex, primary ? 1 : 2, 1);
                        return;
                    }

                    if (delta == 2)
                    {
                        addToField(objIndex, primary ? 1 : 2, 1);
                        return;
                    }

                    if (delta == 3)
                    {
                        raiseObjectValue(objIndex, primary ? 1 : 2, GameState.collectScore);
                        return;
                    }
                }

                break;

            case 28:
            case 30:
            case 31:
                addToField(objIndex, primary ? 1 : 2, 1);
                return;

            default:
                // Any unlisted type counts one per event.
                addToField(objIndex, primary ? 1 : 2, 1);
                break;
        }
    }

    /**
     * 保存村庄对象列表，没有可保存对象时返回 null。
     */
    static byte[] saveObjectList()
    {
        int i2 = 0;

        int bufSize;
        int i3;

        // Counts the activeIds entries that are false; only those ids are written below.
        for (i3 = 0; GameState.activeIds != null && i3 < GameState.activeIds.length; i3++)
        {
            if (!GameState.activeIds[i3])
            {
                i2++;
            }
        }

        // The 17 bytes cover the header, an 8-byte timestamp and the id-count byte; one byte is
        // added per id, plus 4 for the actor count.
        bufSize = 17 + i2 * 1;
        bufSize += 4;

        int saveCount = 0;

        // The first pass marks each collectable actor with flag 32768 and adds its record size: 24
        // bytes for an animal, 32 for a crop or tree. Actor.save must write exactly that many
        // bytes for the buffer to fit, and both passes rely on ActorList yielding the same actors
        // in the same order.
        for (ActorList.beginIteration(); !ActorList.isIterationDone();)
        {
            Actor hit;

            if ((hit = ActorQuery.next(-1)) != null)
            {
                boolean dropped;

                if (dropped = isCollectible(hit))
                {
                    saveCount++;
                    hit.setFlag(32768);

                    if (hit.isAnimal())
                    {
                        bufSize += 24;
                    }
                    else if (hit.isCrop())
                    {
                        bufSize += 32;
                    }
                    else if (hit.isTree())
                    {
                        bufSize += 32;
                    }
                }
                else
                {
                    hit.clearFlag(32768);
                }
            }
        }

        // Returns null without writing when no actor qualifies, so the previous record stays in
        // the store.
        if (saveCount == 0)
        {
            return null;
        }

        byte[] data;

        writeHeaderPrefix(data = new byte[bufSize]);

        // 时间戳（毫秒）
        int offset = Platform.writeLong(data, 8, Utils.getServerTime());

        // The count and the ids are single bytes, so only the low 8 bits of each are kept.
        offset = Platform.writeByte(data, offset, (byte) (i2 & 0xff));

        for (i3 = 0; i3 < GameState.activeIds.length; i3++)
        {
            if (!GameState.activeIds[i3])
            {
                offset = Platform.writeByte(data, offset, (byte) (i3 & 0xff));
            }
        }

        offset = Platform.writeInt(data, offset, saveCount);

        for (ActorList.beginIteration(); !ActorList.isIterationDone();)
        {
            Actor hit;

            // The second pass writes only marked actors and clears each mark as the actor is
            // written.
            if ((hit = ActorQuery.next(-1)) != null && hit.hasFlag(32768))
            {
                hit.clearFlag(32768);
                offset += hit.save(data, offset);
            }
        }

        writeRecord("iceagevillagef6", data, "Pursuit");
        return data;
    }

    public static void clearFlag(int flag)
    {
        GameState.dirtyFlags &= ~flag;
    }

    private static void updateEffects(int delta)
    {
        switch (GameState.collectStep)
        {
            case 0:
                break;

            case 1:
                break;

            case 2:
                break;

            case 3:
                break;

            case 4:
                // The result sprite is created once, centred in resultArea and playing animation 6
                // once; clearEffect or resetState drop it for the next run.
                if (GameState.resultSprite == null)
                {
                    int ax = GameState.resultArea[0] + GameState.resultArea[2] / 2;
                    int ay = GameState.resultArea[1] + GameState.resultArea[3] / 2;

                    GameState.resultSprite = new SpriteAnim(GameState.spriteSets[17], ax, ay);
                    GameState.resultSprite.play(6, 1);
                }

                if (GameState.resultSprite != null)
                {
                    GameState.resultSprite.update(delta);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 更新追逐事件的各个步骤。
     */
    public static void updateTransition()
    {
        int delta = Platform.frameTime;

        // Chase steps: 0 hides the world (and calls Hud.setFlagFs only with the guide on), 1 waits
        // a frame, 2 plays the intro until it ends, 3 runs the chase, 4 and 5 wait a frame each,
        // and 6 restores the HUD, turns the guide off and returns to scene state 0.
        switch (GameState.chaseStep)
        {
            case 0:
                if (GameState.chaseGuide)
                {
                    Hud.setFlagFs(false);
                }

                Hud.setWorldVisible(false);
                GameState.chaseStep = 1;
                break;

            case 1:
                GameState.chaseStep = 2;
                break;

            case 2:
                updateOverlays(delta);

                if (GameState.introFinished)
                {
                    GameState.chaseStep = 3;
                }
                break;

            case 3:
                // Order matters: checkTouchTargets sets the touch flags, updateScroll turns a
                // runner touch into phase 2 and moves the actors, and updateOverlays then builds
                // the sprites for the new phase.
                checkTouchTargets();
                updateScroll(delta);
                updateOverlays(delta);

                // Catching the fleeing sprite awards computeBonus at its position plus the camera
                // offset and delays 2000 ms. The checks below run in the same frame, so if the
                // sprite also leaves the screen then, lastChaseCaught ends up false.
                if (GameState.fleeTouched)
                {
                    GameState.chaseStep = 4;

                    int score = computeBonus();
                    int sx = GameState.fleeX + GameState.cameraX;
                    int sy = GameState.fleeY + GameState.cameraY;

                    Actor.spawnNumber(15001, score, sx, sy, true);
                    GameState.lastChaseCaught = true;
                    Scene.delay(2000L);
                }

                if (GameState.fleeGone)
                {
                    GameState.chaseStep = 4;
                    GameState.lastChaseCaught = false;
                }

                if (GameState.runnerGone)
                {
                    GameState.chaseStep = 4;
                    GameState.lastChaseCaught = false;
                }
                break;

            case 4:
                GameState.chaseStep = 5;
                break;

            case 5:
                GameState.chaseStep = 6;
                break;

            case 6:
                if (GameState.chaseGuide)
                {
                    Hud.setFlagFs(true);
                }

                Hud.setWorldVisible(true);
                // The guide lasts for one chase. It is cleared here and saved with the flags when
                // action 3 calls resetAndSave.
                GameState.chaseGuide = false;
                GameState.chaseGuideActive = false;
                Scene.changeState(0);
                break;

            default:
                break;
        }
    }

    /**
     * 渲染收集场景。
     */
    public static void renderScene()
    {
        // Step 3 draws the combo status, the fade overlay and the trail, in that order; step 4
        // draws the result frame and sprite.
        switch (GameState.collectStep)
        {
            case 0:
                break;

            case 1:
                break;

            case 2:
                break;

            case 3:
                drawStatus();
                drawFade();
                drawTrail();
                break;

            case 4:
                drawStatus2();
                renderEffect();
                break;

            default:
                break;
        }
    }

    private static int getObjectField(int objIndex, int field)
    {
        // Raw read of a missionTable column, with no range check.
        return GameState.missionTable[objIndex][field];
    }


    /**
     * 检查记录是否有效：长度至少 8 字节，且与头部记录的长度一致。
     */
    public static boolean isValidRecord(byte[] data)
    {
        // The first int is the total length that writeHeaderPrefix stores, so a truncated record,
        // or the 1-byte placeholder from deleteAllRecords, fails here.
        if (data == null || data.length < 8 || data.length != Platform.readInt(data, 0))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    private static Actor findActorAt(int x, int y)
    {
        // Searched from the highest index down, so the last matching actor in the array wins. Only
        // visible category-2 actors that contain the point count.
        for (int i = GameState.actorCount - 1; i >= 0; i--)
        {
            int bit;

            if (GameState.actors[i] != null && GameState.actors[i].category == 2 && (bit = GameState.actors[i].isVisible() && GameState.actors[i].containsPoint(x, y) ? 1 : 0) != 0)
            {
                return GameState.actors[i];
            }
        }

        return null;
    }

    private static int writeInts(Object arr, int type, byte[] data, int offset)
    {
        // Writes 4 bytes per element through Platform.writeInt, which returns the next offset.
        // Type 2 uses row 0's width for every row.
        int offset_0 = offset;
        offset_0 = offset;

        if (type == 1)
        {
            int[] a = (int[]) (int[]) arr;

            for (int i = 0; i < a.length; i++)
            {
                offset_0 = Platform.writeInt(data, offset_0, a[i]);
            }
        }
        else if (type == 2)
        {
            int[][] a = (int[][]) (int[][]) arr;

            for (int i = 0; i < a.length; i++)
            {
                for (int j = 0; j < a[0].length; j++)
                {
                    offset_0 = Platform.writeInt(data, offset_0, a[i][j]);
                }
            }
        }

        return offset_0;
    }

    private static boolean readBoolean(byte[] data, int offset)
    {
        // Only a byte of exactly 1 is true; any other value reads as false.
        if (data[offset] == 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * 更新拖动轨迹（64 个点的环形缓冲）。
     */
    private static void updateTrail(int delta)
    {
        int i;

        // Ageing pass over slots trailStart+1 through trailEnd: a point older than 200 ms moves
        // trailStart onto it, dropping that point and all before it, and younger points gain
        // delta.
        if (GameState.trailStart != GameState.trailEnd)
        {
            i = (GameState.trailStart + 1) % 64;

            while (true)
            {
                if (GameState.trailAges[i] > 200)
                {
                    GameState.trailStart = i;
                }
                else
                {
                    GameState.trailAges[i] += delta;
                }

                if (i == GameState.trailEnd)
                {
                    break;
                }

                i = (i + 1) % 64;
            }
        }

        // Points are added only while dragging, one per touch of type 2.
        if (GameState.dragging)
        {
            for (i = 0; i < GameState.touchCount; i++)
            {
                if (GameState.touches[i][0] == 2)
                {
                    int x1 = GameState.touches[i][1];
                    int y1 = GameState.touches[i][2];

                    // A touch no farther than 1 from the newest point (after Platform.sqrt) adds
                    // nothing and ends the method, so any later touches in this frame are skipped.
                    if (Platform.sqrt(Tools.distance(GameState.trailPoints[GameState.trailEnd][0], GameState.trailPoints[GameState.trailEnd][1], x1, y1)) <= 1)
                    {
                        return;
                    }

                    GameState.trailEnd = (GameState.trailEnd + 1) % 64;

                    // When the ring is full, the oldest slot is given up so that start and end
                    // never become equal, which would read as empty. The ring therefore holds at
                    // most 63 live points.
                    if (GameState.trailEnd == GameState.trailStart)
                    {
                        GameState.trailStart = (GameState.trailStart + 1) % 64;
                    }

                    GameState.trailPoints[GameState.trailEnd][0] = x1;
                    GameState.trailPoints[GameState.trailEnd][1] = y1;
                    GameState.trailAges[GameState.trailEnd] = 0;
                }
            }
        }
    }

    /**
     * 检查对象是否可收集。
     */
    static boolean isCollectible(Actor c)
    {
        if (c == null)
        {
            return false;
        }

        // In mode 3, the actor being worked on with tool 1 or 2 is left out.
        if (GameState.gameMode == 3 && c == GameState.selectedActor && (GameState.selectedTool == 2 || GameState.selectedTool == 1))
        {
            return false;
        }

        if (!c.isCrop() && !c.isTree() && !c.isAnimal())
        {
            return false;
        }

        boolean pass;
        int result;

        // result is 0 only when the tile is on the map and not blocked for 1, so the two-part test
        // below amounts to that single condition.
        result = (pass = Scene.isOnMap(c.getTileX(), c.getTileY())) && !Scene.isBlocked(c.getTileX(), c.getTileY(), 1) ? 0 : 1;

        if (pass && result == 0)
        {
            return true;
        }

        return false;
    }

    /**
     * 获取任务状态。
     */
    public static int getObjectStateAt(int objIndex)
    {
        // An index outside 0 to 307 returns -1, the same value a locked mission has.
        if (objIndex >= 0 && objIndex < 308)
        {
            return GameUi.passIntAlt(GameState.missionStates[objIndex][0]);
        }
        else
        {
            return -1;
        }
    }

    private static boolean isOverlayType(int type)
    {
        // Returns false only for 1, 2, 5, 6, 7 and 19; every other value, including unknown ones,
        // returns true.
        switch (type)
        {
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 19:
                break;
            case 3:
            case 4:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            default:
                return true;
        }

        return false;
    }

    private static void drawStatus2()
    {
        Renderer.drawLayoutPart(69, 6);
    }


    /**
     * 初始化任务状态表。
     */
    public static void initObjects()
    {
        if (GameState.debugEnabled)
        {

        }

        // Creates 308 missions with 5 columns. Column 0 starts at -1 (locked) and the other
        // columns at 0, all stored through passInt, and missionStartTimes is reset as well,
        // discarding any earlier progress.
        GameState.missionStates = new int[308][5];
        GameState.missionStartTimes = new int[308];

        for (int i = 0; i < GameState.missionStates.length; i++)
        {
            GameState.missionStates[i][0] = GameUi.passInt(-1);

            for (int j = 0; j < 5; j++)
            {
                if (j != 0)
                {
                    GameState.missionStates[i][j] = GameUi.passInt(0);
                }
            }
        }
    }

    private static void initTables()
    {
        // Each area reads layout 69 columns 2, 3, 5 and 6 as x, y, width and height. The arrays
        // are allocated once and refilled on every resetState.
        if (GameState.scrollArea == null)
        {
            GameState.scrollArea = new int[4];
        }
        GameState.scrollArea[0] = App.layoutValue(69, 0, 2);
        GameState.scrollArea[1] = App.layoutValue(69, 0, 3);
        GameState.scrollArea[2] = App.layoutValue(69, 0, 5);
        GameState.scrollArea[3] = App.layoutValue(69, 0, 6);

        if (GameState.comboBarArea == null)
        {
            GameState.comboBarArea = new int[4];
        }
        GameState.comboBarArea[0] = App.layoutValue(69, 5, 2);
        GameState.comboBarArea[1] = App.layoutValue(69, 5, 3);
        GameState.comboBarArea[2] = App.layoutValue(69, 5, 5);
        GameState.comboBarArea[3] = App.layoutValue(69, 5, 6);

        if (GameState.resultArea == null)
        {
            GameState.resultArea = new int[4];
        }
        GameState.resultArea[0] = App.layoutValue(69, 6, 2);
        GameState.resultArea[1] = App.layoutValue(69, 6, 3);
        GameState.resultArea[2] = App.layoutValue(69, 6, 5);
        GameState.resultArea[3] = App.layoutValue(69, 6, 6);
    }

    /**
     * 保存地形。
     */
    static byte[] saveTerrain()
    {
        // The layout is the header, terrainRow as ints, terrainGrid as ints, then a count and the
        // terrainExtra rows, or a count of 0 when it is null. loadTerrain rebuilds terrainExtra
        // with 2 columns, so its rows must be 2 wide.
        int sizeA = 8 + GameState.terrainRow.length * 4;
        int sizeInfo = sizeA + GameState.terrainGrid.length * GameState.terrainGrid[0].length * 4 + 4;

        if (GameState.terrainExtra != null)
        {
            sizeInfo += GameState.terrainExtra.length * GameState.terrainExtra[0].length * 4;
        }

        byte[] data;

        writeHeaderPrefix(data = new byte[sizeInfo]);
        int offset = 8;
        offset = writeInts(GameState.terrainRow, 1, data, offset);
        offset = writeInts(GameState.terrainGrid, 2, data, offset);

        if (GameState.terrainExtra != null)
        {
            offset = Platform.writeInt(data, offset, GameState.terrainExtra.length);
            offset = writeInts(GameState.terrainExtra, 2, data, offset);
        }
        else
        {
            offset = Platform.writeInt(data, offset, 0);
        }

        writeRecord("iceagevillagef2", data, "Pursuit");
        return data;
    }

    /**
     * 追逐事件入口：0 初始化，1 更新，2 绘制，3 结束并保存。
     */
    public static void updateChase(int action)
    {
        // Any other action value does nothing.
        if (action == 0)
        {
            initState();
        }
        else if (action == 1)
        {
            updateTransition();
        }
        else if (action == 2)
        {
            updateViews();
        }
        else if (action == 3)
        {
            resetAndSave();
        }
    }

    private static int writeLongs(Object arr, int type, byte[] data, int offset)
    {
        // Writes 8 bytes per element; type 2 assumes every row is as long as row 0.
        int offset_0 = offset;
        offset_0 = offset;

        if (type == 1)
        {
            long[] a = (long[]) (long[]) arr;

            for (int i = 0; i < a.length; i++)
            {
                offset_0 = Platform.writeLong(data, offset_0, a[i]);
            }
        }
        else if (type == 2)
        {
            long[][] a = (long[][]) (long[][]) arr;

            for (int i = 0; i < a.length; i++)
            {
                for (int j = 0; j < a[0].length; j++)
                {
                    offset_0 = Platform.writeLong(data, offset_0, a[i][j]);
                }
            }
        }

        return offset_0;
    }

    /**
     * 加载村庄对象。
     */
    static void loadVillageObjects(byte[] data)
    {
        // Skips the header, the 8-byte timestamp, the id-count byte and that many id bytes; with 3
        // ids, offset = 16 + 1 * (3 + 1) = 20. The ids themselves are handled by readDisabledIds.
        int offset = 16 + 1 * (Platform.readByte(data, 16) + 1);
        int len = Platform.readInt(data, offset);
        offset += 4;

        // len only gates entry to the loop, which ends when offset reaches the end of the data.
        // Each entry starts with its kind as an int: kinds 1, 2 and 4 load into a new actor that
        // returns the bytes it used, and any other kind is skipped as 24 bytes.
        while (len > 0 && offset < data.length)
        {
            Actor actor;
            int dataType;
            switch (dataType = Platform.readInt(data, offset + 0))
            {
                case 1:
                    actor = Actor.allocate();
                    offset += actor.load(data, offset);
                    break;
                case 2:
                    actor = Actor.allocate();
                    offset += actor.load(data, offset);
                    break;
                case 4:
                    actor = Actor.allocate();
                    offset += actor.load(data, offset);
                    break;
                default:
                    offset += 24;
                    GameState.log("Not know template in  rms_exec_loadVillageObj() ");
            }
        }
    }

    private static void clearEffect()
    {
        GameState.resultSprite = null;
    }

    /**
     * 当新值大于当前进度时更新任务进度。
     */
    static void raiseObjectValue(int objIndex, int field, int val)
    {
        int a;
        // The comparison uses computeResourceCount for the current mission (getCurrentObject), not
        // for objIndex. Field 1 compares with goal 0, field 2 with goal 1.
        a = computeResourceCount(0, -1);

        if (field == 1)
        {
            a = computeResourceCount(0, -1);
        }
        else if (field == 2)
        {
            a = computeResourceCount(1, -1);
        }

        // Only a larger val is stored: with progress 7, a val of 5 changes nothing and a val of 9
        // stores 9.
        if (a >= val)
        {
            return;
        }

        GameState.missionStates[objIndex][field] = GameUi.passInt(val);
        setFlag(8);
    }

    private static void renderEffect()
    {
        switch (GameState.collectStep)
        {
            case 0:
                break;

            case 1:
                break;

            case 2:
                break;

            case 3:
                break;

            case 4:
                if (GameState.resultSprite != null)
                {
                    GameState.resultSprite.draw();
                }
                break;

            default:
                break;
        }
    }

    private static boolean matchesType(int type, int field)
    {
        // Types 25 and 26 match only field 1; every other type must equal field.
        switch (type)
        {
            case 25:
            case 26:
                if (1 == field)
                {
                    return true;
                }
                break;

            default:
                if (type == field)
                {
                    return true;
                }
        }

        return false;
    }

    private static void showNumberPopup()
    {
        int px = GameState.resultArea[0] + GameState.resultArea[2] / 2;
        int py = GameState.resultArea[1] + GameState.resultArea[3] / 2;

        // The reward is collectScore times comboLevel, taken as a percentage: 500 points at level
        // 3 give 500 * 3 / 100 = 15.
        int reward = GameState.collectScore * GameState.comboLevel / 100;
        int sx = (px + GameState.cameraX) * 100 / 100;
        int sy = (py + GameState.cameraY) * 100 / 100;

        Popups.placeActor(15001, reward, sx, sy);
    }

    private static void clearBubbles()
    {
        GameState.introSprite = null;
        GameState.runnerSprite = null;
        GameState.fleeSprite = null;
        GameState.guideSprite = null;
    }

    // 写入记录头：总长度与版本 1
    private static int writeHeaderPrefix(byte[] data)
    {
        Platform.writeInt(data, 0, data.length);
        Platform.writeInt(data, 4, 1);
        return 8;
    }

    public static void resetState()
    {
        // Must run before each collect scene. It allocates the drag and trail buffers, zeroes the
        // scores and combo, and reloads the layout areas.
        GameState.collectStep = 0;
        GameState.dragStart = new int[2];
        GameState.dragCurrent = new int[2];
        GameState.trailAges = new int[64];
        GameState.trailPoints = new int[64][2];
        GameState.dragging = false;
        GameState.trailStart = 0;
        GameState.trailEnd = 0;
        GameState.collectTime = 0;
        GameState.comboCount = 0;
        GameState.comboTimer = 0;
        GameState.comboLevel = 0;
        GameState.resultTime = 0;
        GameState.collectScore = 0;
        GameState.resultShown = false;
        GameState.resultSprite = null;
        GameState.collectScoreTotal = 0;
        GameState.collectExtraTotal = 0;
        initTables();
    }

    /**
     * 加载地图数据。
     */
    static boolean loadMapData()
    {
        byte[] data;
        boolean valid;

        if (!(valid = isValidRecord(data = Platform.loadRecord("iceagevillagef7", "Pursuit"))))
        {
            GameState.log(new StringBuffer().append("Loading RMS chest... !hasRecord").append(!valid).toString());
            return false;
        }
        else
        {
            // Reading starts at 12 to skip the header and the id count. The arrays keep their
            // sizes, so the record must match them.
            int i2 = readInts(GameUi.mapIds, 1, data, 12);
            int i3 = readInts(GameUi.mapStates, 1, data, i2);
            // 跳过 mapCells 的长度字段
            i3 += 4;

            int i4 = readInts(GameUi.mapCells, 2, data, i3);
            readLongs(GameUi.mapTimes, 1, data, i4);
            GameState.recordData = null;
            return true;
        }
    }

    /**
     * 检查是否存在可收获的对象。
     */
    public static boolean hasActiveActor()
    {
        // Walks the 8 bucket lists looking for the same stages collectFromActor accepts: crop
        // stage 2 or 3, or tree stage 2.
        for (int i = 0; i < 8; i++)
        {
            Actor c;
            for (c = Actor.bucketHeads[i]; c != null; c = c.nextInBucket)
            {
                if (c.isCrop())
                {
                    if (c.stage == 2)
                    {
                        return true;
                    }
                    if (c.stage == 3)
                    {
                        return true;
                    }
                }
                else if (c.isTree() && c.stage == 2)
                {
                    return true;
                }
            }
        }

        return false;
    }

    private static void drawStatus()
    {
        Renderer.drawLayoutFrame(Platform.graphics, 69, 1, 2);
        // The combo bar is clipped to comboCount tenths of its width, so a 200 px bar with count 4
        // shows 80 px. The clip is reset to the full screen afterwards so later drawing is not
        // cut.
        Platform.clipRect(Platform.graphics, GameState.comboBarArea[0], GameState.comboBarArea[1], GameState.comboBarArea[2] * GameState.comboCount / 10, GameState.comboBarArea[3]);
        GameState.drawLayoutImage(69, 3);
        Platform.setClip(0, 0, Platform.screenWidth(), Platform.screenHeight());

        String countText = new StringBuffer().append("x").append(GameState.comboLevel).toString();
        GameState.drawLayoutString(Platform.graphics, countText, 69, 4);
    }


    /**
     * 检查是否点中了逃跑者或追逐者。
     */
    private static void checkTouchTargets()
    {
        if (Platform.isPressed())
        {
            int px = Platform.pointerX();
            int py = Platform.pointerY();

            // Once the runner is fleeing (phase 2), only the fleeing sprite can be tapped.
            if (GameState.runnerPhase == 2)
            {
                int[] r = new int[4];

                GameState.spriteSets[135].getFrameBounds(r, GameState.fleeSprite.animation, GameState.fleeSprite.frame, GameState.fleeSprite.posX, GameState.fleeSprite.posY, 0);
                // Subtracting the first corner turns the bounds into a width and height for
                // Tools.pointInRect, which takes x, y, width and height as scrollArea does.
                r[2] -= r[0];
                r[3] -= r[1];

                if (Tools.pointInRect(px, py, r))
                {
                    GameState.fleeTouched = true;
                }

                return;
            }

            if (GameState.runnerSprite != null)
            {
                int[] r = new int[4];

                // Sprite set 134 is used while walking and 135 otherwise, matching how
                // updateOverlays builds runnerSprite.
                if (GameState.runnerPhase == 0)
                {
                    GameState.spriteSets[134].getFrameBounds(r, GameState.runnerSprite.animation, GameState.runnerSprite.frame, GameState.runnerSprite.posX, GameState.runnerSprite.posY, 0);
                }
                else
                {
                    GameState.spriteSets[135].getFrameBounds(r, GameState.runnerSprite.animation, GameState.runnerSprite.frame, GameState.runnerSprite.posX, GameState.runnerSprite.posY, 0);
                }

                r[2] -= r[0];
                r[3] -= r[1];

                if (Tools.pointInRect(px, py, r))
                {
                    // updateScroll acts on this flag later in the same frame.
                    GameState.runnerTouched = true;
                    playEvent(14);
                }
            }
        }
    }

    /**
     * 按任务 ID 查找索引。
     */
    private static int findObjectIndex(int id)
    {
        // Linear scan over column 0. The first match wins, and -1 means the id is absent.
        for (int i = 0; i < GameState.missionTable.length; i++)
        {
            if (GameState.missionTable[i][0] == id)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * 检查教程步骤。
     */
    public static void checkTutorialStep()
    {
        // Runs once, when tutorial mission 3 is active and mission 0 is in state 1: the
        // intro-shown flag is set, and Hud.clearSlideUp and clearMoveUp run.
        if (Tutorial.findActiveMission() == 3 && GameUi.passIntAlt(GameState.missionStates[0][0]) == 1 && !GameState.chaseIntroShown)
        {
            GameState.chaseIntroShown = true;
            Hud.clearSlideUp();
            Hud.clearMoveUp();
        }
    }

    public static boolean canStartQuest()
    {
        // A quest can start only in mode 0, with the chase intro shown, the tutorial done and the
        // special mode unlocked.
        if (GameState.gameMode == 0)
        {
            if (GameState.chaseIntroShown && GameState.tutorialDone && GameState.specialUnlocked)
            {
                return true;
            }

            return false;
        }
        else
        {
            return false;
        }
    }

    static void deleteAllRecords()
    {
        byte[] data;

        // A 1-byte record fails isValidRecord, so afterwards each loader behaves as if nothing had
        // been saved. The version header record is left as it is.
        data = new byte[1];

        writeRecord("iceagevillagef1", data, "Pursuit");
        writeRecord("iceagevillagef2", data, "Pursuit");
        writeRecord("iceagevillagef3", data, "Pursuit");
        writeRecord("iceagevillagef5", data, "Pursuit");
        writeRecord("iceagevillagef6", data, "Pursuit");
        writeRecord("iceagevillagef4", data, "Pursuit");
        writeRecord("iceagevillagef7", data, "Pursuit");
    }

    // 收集时间超过 5 秒后逐渐叠加淡蓝色遮罩
    private static void drawFade()
    {
        if (GameState.collectTime < 5000)
        {
            return;
        }

        int a;

        // Alpha rises 255 per 5000 ms past the 5-second mark and is capped at 200. At 7500 ms it
        // is 2500 * 255 / 5000 = 127, and it reaches 200 at 8922 ms.
        if ((a = (GameState.collectTime - 5000) * 255 / 5000) > 200)
        {
            a = 200;
        }

        int color;

        // The alpha goes into the top byte, above the fixed colour 0x99ccff.
        Platform.setColor(color = 0x99ccff | a << 24);
        Platform.fillRect(Platform.graphics, 0, 0, Platform.screenWidth(), Platform.screenHeight());
    }

    private static int readBytes(Object arr, int type, byte[] data, int offset)
    {
        // Reads one byte per element into the existing array; loadSection uses it for string
        // bytes.
        int offset_0 = offset;
        offset_0 = offset;

        if (type == 1)
        {
            byte[] a = (byte[]) (byte[]) arr;

            for (int i = 0; i < a.length; i++)
            {
                a[i] = Platform.readByte(data, offset_0);
                offset_0++;
            }
        }
        else if (type == 2)
        {
            byte[][] a = (byte[][]) (byte[][]) arr;

            for (int i = 0; i < a.length; i++)
            {
                for (int j = 0; j < a[0].length; j++)
                {
                    a[i][j] = Platform.readByte(data, offset_0);
                    offset_0++;
                }
            }
        }

        return offset_0;
    }

    // ================================================================
    // 任务进度
    // ================================================================

    public static int computeResourceCount(int action, int objIndex)
    {
        // Goal 0 reads columns 13 (type), 19 (id) and 16 (limit) and counter column 1; any other
        // action reads columns 14, 20 and 17 and counter column 2. An objIndex of -1 means the
        // current mission, and -1 is returned when there is none.
        int result = -1;
        int i1 = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        int i5 = 0;

        int cur;
        if (objIndex == -1)
        {
            cur = getCurrentObject();
        }
        else
        {
            cur = objIndex;
        }

        if (cur == -1)
        {
            return -1;
        }

        int type;
        int id;
        int limit;
        int count;

        if (action == 0)
        {
            type = GameState.missionTable[cur][13];
            id = GameState.missionTable[cur][19];
            limit = GameState.missionTable[cur][16];
            count = GameUi.passIntAlt(GameState.missionStates[cur][1]);
        }
        else
        {
            type = GameState.missionTable[cur][14];
            id = GameState.missionTable[cur][20];
            limit = GameState.missionTable[cur][17];
            count = GameUi.passIntAlt(GameState.missionStates[cur][2]);
        }

        // Some types measure live state instead of the stored counter: ranks for 10, stat 3 for
        // 16, stat 0 for 22, and actor counts for 25 and 26 (one template when id is set, a whole
        // kind when it is -1). All others use the stored counter.
        switch (type)
        {
            case 10:
                if (id == 1)
                {
                    result = Utils.computeRank(0);
                }
                else if (id == 2)
                {
                    result = Utils.computeRank(1);
                }
                else if (id == 3)
                {
                    result = Utils.computeRank(3);
                }
                else if (id == 4)
                {
                    result = Utils.computeRank(2);
                }
                else if (id == 5)
                {
                    result = Utils.computeRank(4);
                }
                break;
            case 16:
                result = GameUi.getStat(3);
                break;
            case 22:
                result = GameUi.getStat(0);
                break;
            case 25:
                if (-1 != id)
                {
                    result = ActorQuery.countOf(id);
                }
                else
                {
                    result = Actor.countByKind(2);
                }
                break;
            case 26:
                if (-1 != id)
                {
                    result = ActorQuery.countOf(id);
                }
                else
                {
                    result = Actor.countByKind(4);
                }
                break;
            default:
                result = count;
                break;
        }

        // The stored counter acts as a floor: a stat 3 of 40 with a counter of 55 gives 55.
        if (count > result)
        {
            result = count;
        }

        // When Catalog.goalType(id) is 2, the result is capped at the limit, so progress 12 with
        // limit 10 gives 10.
        if (Catalog.goalType(id) == 2 && result > limit)
        {
            result = limit;
        }

        return result;
    }

    /**
     * 更新下雪计时器。
     */
    public static void updateSnowTimer()
    {
        // The timer counts down only in the main mode-0 scene, with fewer than 10 snow and no
        // active chase guide. Otherwise it is cleared and starts fresh the next time.
        if (Scene.isMainMode() && GameState.gameMode == 0 && GameState.snowCount < 10 && !GameState.chaseGuideActive)
        {
            long now = Utils.getServerTime();

            if (GameState.nextSnowTime < 0L)
            {
                GameState.nextSnowTime = now;

                // The delay is 5 to 11 minutes from Platform.randomRange; a draw of 7 gives
                // 420,000 ms.
                long millis = Platform.randomRange(5, 11) * 60 * 1000;
                GameState.nextSnowTime += millis;
            }

            // When due, the timer is cleared and only a log line is written; the next call
            // schedules a new delay.
            if (now > GameState.nextSnowTime)
            {
                GameState.nextSnowTime = -1L;
                GameState.log("cActor.Snow_Add()");
            }
        }
        else
        {
            GameState.nextSnowTime = -1L;
        }
    }

    public static void updateTutorialOverlay()
    {
        if (GameState.hintEnabled && GameState.hintShowing)
        {
            // The first frame builds the pointer sprite, looping animation 3, and pans the camera
            // with App.scrollCamera to 200 px above the focus point.
            if (GameState.hintSprite == null)
            {
                GameState.hintSprite = new SpriteAnim(GameState.spriteSets[136], GameState.hintX, GameState.hintY);
                GameState.hintSprite.play(3, -1);

                int ax = GameState.hintFocusX;
                int ay = GameState.hintFocusY - 200;

                App.scrollCamera(500, ax, ay);
            }

            if (GameState.hintSprite != null)
            {
                GameState.hintSprite.update(Platform.frameTime);
                // The sprite is kept 25 px right of and 50 px above the hint point.
                GameState.hintSprite.setPosition(GameState.hintX + 25, GameState.hintY - 50);
            }

            // Any press dismisses the hint for good: hintEnabled is cleared and saved with the
            // flags, so the hint does not return after a restart.
            if (Platform.isPressed())
            {
                GameState.hintEnabled = false;
                GameState.hintShowing = false;
                GameState.hintData = null;
                Hud.setFlagFs(true);
                Hud.setWorldVisible(true);
                saveGameFlags();
                return;
            }
        }
    }

    // 按等级计算抓住逃跑者的奖励
    private static int computeBonus()
    {
        int rank = GameUi.getStat(0);
        int result;
        // Level 10 gives 10 * 100 * 90 / 100 = 900, level 20 gives 2200, and level 40 gives 6000.
        if (rank <= 11)
        {
            result = rank * 100 * 90 / 100;
        }
        else if (rank <= 35)
        {
            result = rank * 100 * 110 / 100;
        }
        else
        {
            result = rank * 100 * 150 / 100;
        }

        return result;
    }

    public static int readLongs(Object arr, int type, byte[] data, int offset)
    {
        // Reads 8 bytes per element into the existing array; type 2 assumes every row is as long
        // as row 0.
        int offset_0 = offset;
        offset_0 = offset;

        if (type == 1)
        {
            long[] a = (long[]) (long[]) arr;

            for (int i = 0; i < a.length; i++)
            {
                a[i] = Platform.readLong(data, offset_0);
                offset_0 += 8;
            }
        }
        else if (type == 2)
        {
            long[][] a = (long[][]) (long[][]) arr;

            for (int i = 0; i < a.length; i++)
            {
                for (int j = 0; j < a[0].length; j++)
                {
                    a[i][j] = Platform.readLong(data, offset_0);
                    offset_0 += 8;
                }
            }
        }

        return offset_0;
    }

    public static void setFlag(int mask)
    {
        GameState.dirtyFlags |= mask;
    }

    public static void restartLevel()
    {
        clearEffect();
        saveGameFlags();

        if (Tutorial.findActiveMission() == 3 && Tutorial.isCurrentStep(1))
        {
            Tutorial.clearStep();
        }

        // Event 27 goes out three times: through playEvent with -1, then through notifyQuest with
        // 1 and with 3.
        playEvent(27);
        GameState.notifyQuest(27, 1);
        GameState.notifyQuest(27, 3);

        if (GameState.chaseIntroShown)
        {
            GameState.chaseIntroShown = false;
        }
    }

    private static void writeRecord(String name, byte[] data, String group)
    {
        // Every failure, including a full store, goes to App.handleError instead of propagating,
        // so callers cannot tell whether the write succeeded and still return their buffer.
        try
        {
            Platform.saveRecord(name, data, group);
        }
        catch (RecordStoreFullException e1)
        {
            App.handleError(e1);
        }
        catch (Exception e1)
        {
            App.handleError(e1);
        }
    }

    static boolean loadTerrain()
    {
        GameState.recordData = Platform.loadRecord("iceagevillagef2", "Pursuit");

        boolean empty1;

        if (!(empty1 = isValidRecord(GameState.recordData)))
        {
            GameState.log(new StringBuffer().append("Loading RMS chest... !hasRecord").append(!empty1).toString());
            return false;
        }
        else
        {
            int off2 = readInts(GameState.terrainRow, 1, GameState.recordData, 8);
            int idx = readInts(GameState.terrainGrid, 2, GameState.recordData, off2);

            int tmp;
            // A positive count means terrainExtra rows follow; they are read as 2 ints each into a
            // new array. With a count of 0, the old terrainExtra is kept.
            if ((tmp = Platform.readInt(GameState.recordData, idx)) > 0)
            {
                idx += 4;
                GameState.terrainExtra = new int[tmp][2];
                idx = readInts(GameState.terrainExtra, 2, GameState.recordData, idx);
            }

            GameState.recordData = null;
            return true;
        }
    }

    private static void initCombatTables()
    {
        // Layout 59 rows 0 and 1 give the left and right spawn areas as x, y, width and height,
        // and row 2 gives the runner's fixed y.
        if (GameState.leftSpawnArea == null)
        {
            GameState.leftSpawnArea = new int[4];
        }
        GameState.leftSpawnArea[0] = App.layoutValue(59, 0, 2);
        GameState.leftSpawnArea[1] = App.layoutValue(59, 0, 3);
        GameState.leftSpawnArea[2] = App.layoutValue(59, 0, 5);
        GameState.leftSpawnArea[3] = App.layoutValue(59, 0, 6);

        if (GameState.rightSpawnArea == null)
        {
            GameState.rightSpawnArea = new int[4];
        }
        GameState.rightSpawnArea[0] = App.layoutValue(59, 1, 2);
        GameState.rightSpawnArea[1] = App.layoutValue(59, 1, 3);
        GameState.rightSpawnArea[2] = App.layoutValue(59, 1, 5);
        GameState.rightSpawnArea[3] = App.layoutValue(59, 1, 6);

        GameState.runnerY = App.layoutValue(59, 2, 3);
    }

    // 估算存档分段所需字节数
    private static int computeSaveSize(int action)
    {
        // Byte estimates per section for saveAll's buffer. Each must be at least what writeSegment
        // writes for the same section, or the write runs past the end of the array. A string
        // counts its getBytes() length plus 4 for the length field.
        int i1 = 0;
        int i2 = 0;
        int i3 = 0;

        switch (action)
        {
            case 0:
                i1 = 0 + GameUi.statValues.length * 4;
                break;

            case 1:
                i1 = 0 + 4;
                i1 += 4;
                if (GameState.playerName != null)
                {
                    i1 = 8 + GameState.playerName.getBytes().length * 1;
                }
                else
                {
                    i1 = i1;
                }

                i1 += 4;
                if (GameState.villageName != null)
                {
                    i1 = i1 + GameState.villageName.getBytes().length * 1;
                }
                else
                {
                    i1 = i1;
                }

                i1 += 4;

                if (GameState.friendNames != null)
                {
                    for (i3 = 0; i3 < GameState.friendNames.length; i3++)
                    {
                        i1 += 4 + GameState.friendNames[i3].getBytes().length * 1;
                    }
                }
                else
                {
                    i1 = i1;
                }

                i1 += 4;

                if (GameState.friendIds != null)
                {
                    i1 = i1 + GameState.friendIds.length * 8;
                }
                else
                {
                    i1 = i1;
                }

                i1 += 4;
                i1 += 4;
                break;

            case 2:
                i1 = 0 + GameState.signature.getBytes().length * 1;
                i1 += 4;
                break;

            case 3:
                i1 = 0;
                i1 += 4;
                i1 += 4;
                i1 += 4;
                break;

            case 4:
                i1 = 0 + GameState.mirrorTitle.getBytes().length * 1;
                i1 += 4;

                for (i3 = 0; i3 < GameState.mirrorTexts.length; i3++)
                {
                    if (GameState.mirrorTexts[i3] != null)
                    {
                        i1 += GameState.mirrorTexts[i3].getBytes().length * 1;
                    }
                    else
                    {
                        i1 = i1;
                    }

                    i1 += 4;
                }

                for (i3 = 0; i3 < GameState.mirrorTimes.length; i3++)
                {
                    for (int i4 = 0; i4 < 4; i4++)
                    {
                        i1 += 8;
                    }
                }
                break;

            case 5:
                i1 = 0 + 1;
                break;

            case 6:
                i1 = 0 + 4;
                break;

            case 7:
                i1 = 0 + 1;
                break;

            case 8:
                i1 = 0;
                i1 += 4;

                for (i2 = 0; i2 < GameState.messageCount; i2++)
                {
                    i1 += 4 + GameState.messages[i2].getBytes().length * 1;
                }
                break;

            case 9:
                i1 = 0 + 4;
                break;

            case 10:
                i1 = 0;
                i1 += 4;
                i1 += 4;
                i1 += 4;
                break;

            default:
                i1 = i1;
                break;
        }

        return i1;
    }

    private static int loadSection(int action, byte[] data, int start)
    {
        // Reads section action from start and returns the offset after it. Each case must consume
        // exactly the bytes writeSegment wrote for that section, or every later section is
        // misread.
        int offset = start;
        offset = start;

        switch (action)
        {
            case 0:
                offset = readInts(GameUi.statValues, 1, data, offset);
                // statBackup gets a copy of the loaded stats and must be at least as long as
                // statValues.
                System.arraycopy(GameUi.statValues, 0, GameUi.statBackup, 0, GameUi.statValues.length);
                break;

            case 1:
                {
                    GameState.treedCount = Platform.readInt(data, offset);
                    GameState.treedCountCache = GameState.treedCount;
                    offset += 4;
                    int length;
                    length = Platform.readInt(data, offset);
                    offset += 4;

                    byte[] temp;

                    // A length of 0 leaves the field as it was. Strings are decoded with the
                    // default charset, the same one getBytes() used when saving.
                    if (length > 0)
                    {
                        offset = readBytes(temp = new byte[length], 1, data, offset);
                        GameState.playerName = new String(temp);
                        GameState.playerName.trim();
                    }

                    length = Platform.readInt(data, offset);
                    offset += 4;

                    if (length > 0)
                    {
                        offset = readBytes(temp = new byte[length], 1, data, offset);
                        GameState.villageName = new String(temp);
                        GameState.villageName.trim();
                    }

                    length = Platform.readInt(data, offset);
                    offset += 4;

                    if (length > 0)
                    {
                        GameState.friendNames = new String[length];

                        int k;
                        for (k = 0; k < length; k++)
                        {
                            int len2 = Platform.readInt(data, offset);
                            offset += 4;
                            offset = readBytes(temp = new byte[len2], 1, data, offset);
                            GameState.friendNames[k] = new String(temp);
                            GameState.friendNames[k].trim();
                        }
                    }

                    length = Platform.readInt(data, offset);
                    offset += 4;

                    if (length > 0)
                    {
                        GameState.friendIds = new long[length];

                        int l;
                        for (l = 0; l < length; l++)
                        {
                            GameState.friendIds[l] = Platform.readLong(data, offset);
                            offset += 8;
                        }
                    }
                }
                break;

            case 2:
                {
                    int length;
                    length = Platform.readInt(data, offset);
                    offset += 4;

                    byte[] temp;

                    if (length > 0)
                    {
                        offset = readBytes(temp = new byte[length], 1, data, offset);
                        GameState.signature = new String(temp);
                        GameState.signature.trim();
                    }
                }
                break;

            case 3:
                GameState.friendLevel = Platform.readInt(data, offset);
                offset += 4;
                GameState.friendExp = Platform.readInt(data, offset);
                offset += 4;
                GameState.friendRank = Platform.readInt(data, offset);
                offset += 4;
                break;

            case 4:
                {
                    int length;
                    length = Platform.readInt(data, offset);
                    offset += 4;

                    byte[] temp;

                    if (length > 0)
                    {
                        offset = readBytes(temp = new byte[length], 1, data, offset);
                        GameState.mirrorTitle = new String(temp);
                    }
                    int k;

                    for (k = 0; k < GameState.mirrorTexts.length; k++)
                    {
                        length = Platform.readInt(data, offset);
                        offset += 4;

                        // An empty slot keeps whatever it already held.
                        if (length != 0)
                        {
                            offset = readBytes(temp = new byte[length], 1, data, offset);
                            GameState.mirrorTexts[k] = new String(temp);
                        }
                    }

                    for (k = 0; k < GameState.mirrorTimes.length; k++)
                    {
                        for (int j = 0; j < 4; j++)
                        {
                            GameState.mirrorTimes[k][j] = Platform.readLong(data, offset);
                            offset += 8;
                        }
                    }
                }
                break;

            case 5:
                GameState.billingFlag = readBoolean(data, offset);
                offset++;
                break;

            case 6:
                {
                    int length = Platform.readInt(data, offset);
                    GameState.log(new StringBuffer().append("=======================  load BUFF_TYPE_FAKE_MSG :   length =   ").append(length).toString());

                    offset += 4;

                    if (length > 0)
                    {
                        GameState.log(new StringBuffer().append("=======================  load BUFF_TYPE_FAKE_MSG :   length =   ").append(length).toString());
                        GameState.fakeMsgCount = length;
                    }
                }
                break;

            case 7:
                GameState.communityFlag = readBoolean(data, offset);
                offset++;
                break;

            case 8:

                // Sections 8 to 10 are skipped when the record ends before them, leaving those
                // fields unchanged.
                if (data.length <= offset)
                {
                    break;
                }
                else
                {
                    GameState.messageCount = Platform.readInt(data, offset);
                    offset += 4;

                    if (GameState.messageCount > 0)
                    {
                        GameState.messages = new String[GameState.messageCount];

                        int k;

                        for (k = 0; k < GameState.messageCount; k++)
                        {
                            int length = Platform.readInt(data, offset);
                            offset += 4;
                            byte[] temp2;
                            offset = readBytes(temp2 = new byte[length], 1, data, offset);
                            GameState.messages[k] = new String(temp2);
                            GameState.messages[k].trim();
                        }

                        Tools.refreshMessages();
                    }
                }
                break;

            case 9:
                if (data.length <= offset)
                {
                    break;
                }
                else
                {
                    GameState.communityValue = Platform.readInt(data, offset);
                    offset += 4;
                }
                break;

            case 10:
                if (data.length <= offset)
                {
                    break;
                }
                else
                {
                    GameState.socialBeVisit = Platform.readInt(data, offset);
                    offset += 4;

                    GameState.socialBePraise = Platform.readInt(data, offset);
                    offset += 4;

                    GameState.socialBeTreed = Platform.readInt(data, offset);
                    offset += 4;

                    GameState.log(new StringBuffer().append("==========   RMS_Load   s_Social_Be_Treed = ").append(GameState.socialBeTreed).toString());
                    GameState.log(new StringBuffer().append("==========   RMS_Load   s_Social_Be_praise = ").append(GameState.socialBePraise).toString());
                    GameState.log(new StringBuffer().append("==========   RMS_Load   s_Social_Be_visit = ").append(GameState.socialBeVisit).toString());

                    // treedCount and its cache are taken from socialBeTreed, the same copy
                    // writeSegment makes before saving.
                    GameState.treedCount = GameState.socialBeTreed;
                    GameState.treedCountCache = GameState.treedCount;
                }
                break;

            default:
                break;
        }

        return offset;
    }

    public static void resetAndSave()
    {
        clearBubbles();
        saveGameFlags();
    }

    public static boolean hasPositiveCount(int goalId)
    {
        // True for any state above 0; false for a locked or just-started mission and for an
        // unknown id.
        if (getObjectStateById(goalId) > 0)
        {
            return true;
        }

        return false;
    }

    // ================================================================
    // 追逐事件
    // ================================================================

    public static void initState()
    {
        // Every chase flag and speed is reset before the tables and the random path are set.
        // initRandomPath may negate runnerSpeed, so the 75 must be in place first, and fleeSpeedY
        // starts negative so the fleeing sprite rises first.
        GameState.chaseStep = 0;
        GameState.runnerStopX = 0;
        GameState.fleeX = 0;
        GameState.fleeY = 0;
        GameState.runnerFromLeft = false;
        GameState.introFinished = false;
        GameState.runnerPauseDone = false;
        GameState.runnerTouched = false;
        GameState.fleeGone = false;
        GameState.runnerGone = false;
        GameState.runnerStops = false;
        GameState.fleeTouched = false;
        GameState.fleeSpeedY = -10;
        GameState.runnerSpeed = 75;
        GameState.fleeSpeedX = 0;

        initCombatTables();
        initRandomPath();
    }

    public static int getCurrentObject()
    {
        return GameState.currentMission;
    }

    /**
     * 检查当前任务的进度是否已达到上限。
     */
    public static boolean isAtLimit(int action)
    {
        boolean result = false;
        int objIndex = getCurrentObject();
        // A limit of 0 or less means no limit, and an action other than 0 or 1 leaves the limit at
        // -1, so the result is false.
        int limit = -1;

        if (action == 0)
        {
            limit = GameState.missionTable[objIndex][16];
        }
        else if (action == 1)
        {
            limit = GameState.missionTable[objIndex][17];
        }

        int count = computeResourceCount(action, -1);

        if (limit > 0 && count >= limit)
        {
            result = true;
        }

        return result;
    }


    /**
     * 动作完成后通知任务系统并刷新。
     */
    public static void updateAfterAction()
    {
        // Skipped while missionLocked is set; missionUpdating is true for the duration of the
        // call.
        if (GameState.missionLocked == true)
        {
            return;
        }

        GameState.missionUpdating = true;
        int ob;

        // Runs only outside a running stage and in the main mode.
        if (Stage.isRunning() == false && Scene.isMainMode())
        {
            if (GameUi.floatingIcon != null)
            {
                // While a floating icon exists, quest event 2 receives column 0 of GameUi.buyTable
                // at buyIndex.
                GameState.notifyQuest(2, GameUi.buyTable[GameUi.buyIndex][0]);
            }
            // A type-6 goal whose target id in column 19 has a GameUi.getUsage of 4 is reported as
            // event 6.
            if ((ob = getCurrentObject()) >= 0 && GameState.missionTable[ob][13] == 6 && GameState.missionTable[ob][19] >= 0 && GameUi.getUsage(GameState.missionTable[ob][19]) == 4)
            {
                GameState.notifyQuest(6, GameState.missionTable[ob][19]);
            }

            // 48 raises dirty bits 16 and 32 together.
            setFlag(48);
            resetGame();
        }

        GameState.missionUpdating = false;
    }


    static boolean loadObjectStates()
    {
        GameState.recordData = Platform.loadRecord("iceagevillagef3", "Pursuit");

        boolean empty1;

        if (!(empty1 = isValidRecord(GameState.recordData)))
        {
            GameState.log(new StringBuffer().append("Loading RMS chest... !hasRecord").append(!empty1).toString());
            return false;
        }
        else
        {
            // States are read back into the existing 308x5 array, so initObjects must have run
            // first.
            readInts(GameState.missionStates, 2, GameState.recordData, 8);
            GameState.recordData = null;
            return true;
        }
    }

    static byte[] saveAll()
    {
        // The buffer size is the header plus each section's computeSaveSize, summed in the same 0
        // to 10 order.
        int i1 = 8 + computeSaveSize(0);
        int i2 = i1 + computeSaveSize(1);
        int i3 = i2 + computeSaveSize(2);
        int i4 = i3 + computeSaveSize(3);
        int i5 = i4 + computeSaveSize(4);
        int i6 = i5 + computeSaveSize(5);
        int i7 = i6 + computeSaveSize(6);
        int i8 = i7 + computeSaveSize(7);
        int i9 = i8 + computeSaveSize(8);
        int i10 = i9 + computeSaveSize(9);
        int i11 = i10 + computeSaveSize(10);
        byte[] data;

        writeHeaderPrefix(data = new byte[i11]);
        // The nesting runs innermost first: section 0 is written at offset 8, then each later
        // section at the offset the previous one returned.
        writeSegment(10, data, writeSegment(9, data, writeSegment(8, data, writeSegment(7, data, writeSegment(6, data, writeSegment(5, data, writeSegment(4, data, writeSegment(3, data, writeSegment(2, data, writeSegment(1, data, writeSegment(0, data, 8)))))))))));

        writeRecord("iceagevillagef5", data, "Pursuit");
        return data;
    }

    static void resetStateDefaults()
    {
        // Defaults for a missing flags record: guide and hint on, first launch set, and saved
        // level and area at -1.
        GameState.lastChaseCaught = false;
        GameState.savedTime = 0L;
        GameState.savedLevel = -1;
        GameState.savedArea = -1;
        GameState.firstLaunch = true;
        GameState.chaseGuide = true;
        GameState.hintEnabled = true;
        GameState.specialLevel = GameUi.passInt(0);
        GameState.specialUnlocked = false;
    }

    static boolean checkHeader()
    {
        // A record of any length other than exactly 4 bytes is replaced with the current version,
        // and false is returned. Otherwise the stored digits are rebuilt (1, 2, 3, 4 into 1234)
        // and only logged.
        byte[] data = Platform.loadRecord("RMSHeader", "");

        boolean b;

        b = true;

        if (data == null || data.length != 4)
        {
            b = false;
        }

        if (!b)
        {
            saveVersionHeader();
        }
        else
        {
            byte v0 = Platform.readByte(data, 0);
            byte v1 = Platform.readByte(data, 1);
            byte v2 = Platform.readByte(data, 2);
            byte v3 = Platform.readByte(data, 3);
            int version = v0 * 1000 + v1 * 100 + v2 * 10 + v3;

            GameState.log(new StringBuffer().append("RMS Package Version : ").append(version).toString());
        }

        return b;
    }

    /**
     * 创建并更新追逐事件中的动画。
     */
    private static void updateOverlays(int delta)
    {
        switch (GameState.chaseStep)
        {
            case 0:
                break;

            case 1:
                break;

            case 2:
                // The intro sprite is built on the first frame, facing by side (animation 1 from
                // the left, 0 from the right), and plays once. When it ends, introFinished is set,
                // which moves updateTransition on to step 3.
                if (GameState.introSprite == null)
                {
                    GameState.introSprite = new SpriteAnim(GameState.spriteSets[135], GameState.introX, GameState.introY);

                    if (GameState.runnerFromLeft)
                    {
                        GameState.introSprite.play(1, 1);
                    }
                    else
                    {
                        GameState.introSprite.play(0, 1);
                    }

                    GameState.playSound(50, 1);
                }

                if (GameState.introSprite.isFinished())
                {
                    GameState.introFinished = true;
                }
                else
                {
                    GameState.introSprite.update(delta);
                }
                break;

            case 3:
                if (GameState.chaseGuide && GameState.guideSprite == null)
                {
                    GameState.guideSprite = new SpriteAnim(GameState.spriteSets[136], GameState.runnerX, GameState.runnerY - 150);
                    GameState.guideSprite.play(3, -1);
                }

                // runnerSprite is null right after setPhase, so a fresh sprite for the new phase
                // is built here.
                if (GameState.runnerSprite == null)
                {
                    switch (GameState.runnerPhase)
                    {
                        case 0:
                            GameState.runnerSprite = new SpriteAnim(GameState.spriteSets[134], GameState.runnerX, GameState.runnerY);

                            if (GameState.runnerSpeed > 0)
                            {
                                GameState.runnerSprite.play(0, -1);
                            }
                            else
                            {
                                GameState.runnerSprite.play(1, -1);
                            }
                            break;

                        case 1:
                            GameState.runnerSprite = new SpriteAnim(GameState.spriteSets[135], GameState.runnerX, GameState.runnerY);

                            int r;

                            // A pause picks one of three animations: a draw of 1 gives 3, 2 gives
                            // 4, and anything else gives 5.
                            if ((r = Platform.randomRange(0, 4)) == 1)
                            {
                                GameState.runnerSprite.play(3, 1);
                            }
                            else if (r == 2)
                            {
                                GameState.runnerSprite.play(4, 1);
                            }
                            else
                            {
                                GameState.runnerSprite.play(5, 1);
                            }
                            break;

                        case 2:
                            GameState.runnerSprite = new SpriteAnim(GameState.spriteSets[135], GameState.runnerX, GameState.runnerY);
                            GameState.runnerSprite.play(2, 1);

                            // The fleeing sprite is made once, at the spot where updateScroll
                            // copied the runner's position.
                            if (GameState.fleeSprite == null)
                            {
                                GameState.fleeSprite = new SpriteAnim(GameState.spriteSets[135], GameState.fleeX, GameState.fleeY);
                                GameState.fleeSprite.play(6, -1);
                                GameState.playSound(52, 1);
                            }
                            GameState.playSound(53, 1);
                            break;

                        default:
                            break;
                    }
                }

                if (GameState.runnerSprite != null)
                {
                    // The end of any pause animation sets runnerPauseDone for updateScroll.
                    if ((GameState.runnerSprite.animation == 3 || GameState.runnerSprite.animation == 4 || GameState.runnerSprite.animation == 5) && GameState.runnerSprite.isFinished())
                    {
                        GameState.runnerPauseDone = true;
                    }

                    GameState.runnerSprite.setPosition(GameState.runnerX, GameState.runnerY);

                    if (GameState.runnerSprite.animation == 2)
                    {
                        GameState.runnerSprite.update(delta);
                    }
                    else
                    {
                        GameState.runnerSprite.update(delta * 1);
                    }

                    // Sounds 54 and 55 are requested on every walking frame, except for an id
                    // where Hud.isItemOwned returns true.
                    if (GameState.runnerPhase == 0)
                    {
                        if (!Hud.isItemOwned(54))
                        {
                            GameState.playSound(54, 1);
                        }
                        if (!Hud.isItemOwned(55))
                        {
                            GameState.playSound(55, 1);
                        }
                    }
                }

                if (GameState.fleeSprite != null)
                {
                    GameState.fleeSprite.setPosition(GameState.fleeX, GameState.fleeY);
                    GameState.fleeSprite.update(delta);
                }

                if (GameState.guideSprite != null)
                {
                    // The guide follows the fleeing sprite once it exists; before that, it hovers
                    // above the runner.
                    if (GameState.fleeSprite != null)
                    {
                        GameState.guideSprite.setPosition(GameState.fleeX, GameState.fleeY - 50);
                    }
                    else
                    {
                        GameState.guideSprite.setPosition(GameState.runnerX, GameState.runnerY - 150);
                    }

                    GameState.guideSprite.update(delta);
                }
                break;

            default:
                break;
        }
    }

    static boolean loadGameOptions()
    {
        GameState.recordData = Platform.loadRecord("iceagevillagef1", "Pursuit");

        boolean empty1;

        // A missing record applies resetOptions and returns false. Bytes 9 to 11, 17 to 29 and 74
        // onward are not read here.
        if (!(empty1 = isValidRecord(GameState.recordData)))
        {
            resetOptions();
            return false;
        }
        else
        {
            GameState.visitMode = readBoolean(GameState.recordData, 8);

            GameState.settingVibrate = readBoolean(GameState.recordData, 12);
            GameState.settingTips = readBoolean(GameState.recordData, 13);
            GameState.settingNotify = readBoolean(GameState.recordData, 14);
            GameState.settingAutoSave = readBoolean(GameState.recordData, 15);
            GameState.settingEffects = readBoolean(GameState.recordData, 16);

            GameState.playCount = Platform.readInt(GameState.recordData, 30);

            GameState.firstPlayTime = Platform.readLong(GameState.recordData, 34);
            GameState.lastPlayTime = Platform.readLong(GameState.recordData, 42);
            GameState.totalPlayTime = Platform.readLong(GameState.recordData, 50);
            GameState.lastRewardTime = Platform.readLong(GameState.recordData, 58);
            GameState.lastShareTime = Platform.readLong(GameState.recordData, 66);

            GameState.recordData = null;
            return true;
        }
    }

    private static void setPhase(int idx)
    {
        // Dropping runnerSprite makes updateOverlays build the new phase's sprite on its next run.
        GameState.runnerPhase = idx;
        GameState.runnerSprite = null;
    }

    /**
     * 按当前进度计算剩余数量。
     */
    public static int getRemainingCount(int action)
    {
        // Goal 0 uses computeResourceCount and goal 1 the stored column 2 counter. count is the
        // maximum from column 28 or 29, and limit comes from column 16 or 17; limit must be
        // nonzero, since it is a divisor.
        int remaining = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        int objIndex = getCurrentObject();
        int total;
        int count;
        int limit;

        if (action == 0)
        {
            total = computeResourceCount(action, -1);
            count = GameState.missionTable[objIndex][28];
            limit = GameState.missionTable[objIndex][16];
        }
        else
        {
            total = GameUi.passIntAlt(GameState.missionStates[objIndex][2]);
            count = GameState.missionTable[objIndex][29];
            limit = GameState.missionTable[objIndex][17];
        }

        // Remaining falls in proportion to progress: max 5, limit 10 and progress 4 give 5 - 4 * 5
        // / 10 = 3, which is then clamped into 0 to max.
        remaining = count - total * count / limit;

        if (remaining < 0)
        {
            remaining = 0;
        }
        else if (remaining > count)
        {
            remaining = count;
        }

        if (GameState.freeActions)
        {
            if (remaining == -1)
            {
                remaining = 0;
            }
        }

        return remaining;
    }

    public static void clearFlags()
    {
        GameState.dirtyFlags = 0;
    }

    public static boolean isKnownObject(int templateId)
    {
        // False both for an id not in the table and for a mission still locked at -1.
        if (getObjectStateById(templateId) != -1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean clearPending()
    {
        // Always returns false.
        GameState.syncCount = 0;
        return false;
    }

    private static void resetOptions()
    {
        GameState.soundEnabled = true;
        GameState.musicEnabled = true;
        GameState.soundVolume = 100;
        GameState.musicVolume = 100;
        GameState.settingVibrate = true;
        GameState.settingTips = true;
        GameState.settingNotify = true;
        GameState.settingAutoSave = true;
        GameState.settingEffects = true;
        GameState.playCount = 0;
        GameState.firstPlayTime = 0L;
        GameState.lastPlayTime = 0L;
        GameState.totalPlayTime = 0L;
        GameState.lastRewardTime = 0L;
        GameState.lastShareTime = 0L;
        GameState.bonusStartTime = 0L;
        GameState.bonusEndTime = 0L;
    }

    public static int getObjectStateById(int templateId)
    {
        int objIndex;
        if ((objIndex = findObjectIndex(templateId)) >= 0 && objIndex < 308)
        {
            return GameUi.passIntAlt(GameState.missionStates[objIndex][0]);
        }

        return -1;
    }

    /**
     * 移动逃跑者与追逐者。
     */
    private static void updateScroll(int delta)
    {
        // A tap on the runner switches to phase 2 and starts the fleeing sprite where the runner
        // stood.
        if (GameState.runnerTouched)
        {
            setPhase(2);
            GameState.runnerTouched = false;
            GameState.fleeX = GameState.runnerX;
            GameState.fleeY = GameState.runnerY;
        }

        switch (GameState.runnerPhase)
        {
            case 0:
                if (GameState.runnerFromLeft)
                {
                    // The position advances by speed * delta / 350: speed 75 over a 70 ms frame
                    // moves 15 px.
                    GameState.runnerX += GameState.runnerSpeed * delta / 350;

                    if (GameState.runnerStops && GameState.runnerX >= GameState.runnerStopX)
                    {
                        GameState.runnerX = GameState.runnerStopX;
                        // At the stop point the speed reverses, so the runner later leaves the way
                        // it came, and phase 1 plays a pause.
                        GameState.runnerSpeed = -GameState.runnerSpeed;
                        setPhase(1);
                    }
                }
                else
                {
                    GameState.runnerX += GameState.runnerSpeed * delta / 350;

                    if (GameState.runnerStops && GameState.runnerX <= GameState.runnerStopX)
                    {
                        GameState.runnerX = GameState.runnerStopX;
                        GameState.runnerSpeed = -GameState.runnerSpeed;
                        setPhase(1);
                    }
                }

                // Moving more than 100 px past either edge ends the chase. The start positions sit
                // exactly at -100 and width + 100, so they do not trigger it.
                if (GameState.runnerX > Platform.screenWidth() + 100 || GameState.runnerX < -100)
                {
                    GameState.runnerGone = true;
                }
                break;

            case 1:
                if (GameState.runnerPauseDone)
                {
                    // With the guide on, the runner pauses again and again until tapped. Otherwise
                    // it walks on, and runnerStops is cleared so it does not stop a second time.
                    if (GameState.chaseGuide)
                    {
                        GameState.runnerPauseDone = false;
                        setPhase(1);
                    }
                    else
                    {
                        setPhase(0);
                        GameState.runnerStops = false;
                    }
                }
                break;

            case 2:
                // The direction is set once: a runner in the left half sends the sprite right at
                // 5, otherwise left.
                if (GameState.fleeSpeedX == 0)
                {
                    if (GameState.runnerX < Platform.screenWidth() / 2)
                    {
                        GameState.fleeSpeedX = 5;
                    }
                    else
                    {
                        GameState.fleeSpeedX = -5;
                    }
                }

                GameState.fleeX += GameState.fleeSpeedX * delta / 350;
                GameState.fleeY += GameState.fleeSpeedY * delta / 350;

                // The sprite rises until it is above height - 150 and then falls; once it is below
                // height + 50, the chase ends as missed.
                if (GameState.fleeY < Platform.screenHeight() - 150 && GameState.fleeSpeedY < 0)
                {
                    GameState.fleeSpeedY = -GameState.fleeSpeedY;
                }

                if (GameState.fleeY > Platform.screenHeight() + 50)
                {
                    GameState.fleeGone = true;
                }
                break;

            default:
                break;
        }
    }

    /**
     * 触点靠近滚动区域边缘时移动镜头。
     */
    private static void moveCameraTo(int px, int py)
    {
        // A pointer left of or above scrollArea moves the camera 15 px that way, and one right of
        // or below it moves the camera 15 px the other way; both axes can move in a single call.
        if (px < GameState.scrollArea[0])
        {
            GameState.cameraX -= 15;
            GameState.log("x move");
        }
        else if (px > GameState.scrollArea[0] + GameState.scrollArea[2])
        {
            GameState.cameraX += 15;
            GameState.log("x move");
        }

        if (py < GameState.scrollArea[1])
        {
            GameState.cameraY -= 15;
            GameState.log("y move");
        }
        else if (py > GameState.scrollArea[1] + GameState.scrollArea[3])
        {
            GameState.cameraY += 15;
            GameState.log("y move");
        }

        App.updateCamera();
    }

    private static boolean collectFromActor(Actor c)
    {
        // Crop stage 2 yields score and extra, crop stage 3 extra only, and tree stage 2 score
        // only. Each harvest resets the actor's timer, clears flags 4096 and 64 and reports quest
        // events.
        if (c.isCrop())
        {
            if (c.stage == 2)
            {
                int[] r = new int[2];
                int score = c.getScore();
                int extra = c.getExtra();

                c.getScreenPos(r);
                // Score popup 15001 and extra popup 15003 are placed from the actor's screen
                // position, the extra 30 px to the right.
                Actor.spawnNumber(15001, score, r[0], r[1] + 20, true);
                Actor.spawnNumber(15003, extra, r[0] + 30, r[1], true);
                c.timer = 0L;
                c.clearFlag(4096);
                c.clearFlag(64);
                c.harvest();
                // collectScore feeds the result popup and quest type 27, while the totals are kept
                // separately.
                GameState.collectScore += score;
                GameState.collectScoreTotal += score;
                GameState.collectExtraTotal += extra;
                GameState.notifyQuest(3, c.typeId);
                GameState.notifyQuest(4, c.typeId);
                return true;
            }

            if (c.stage == 3)
            {
                int[] r = new int[2];
                int extra = c.getExtra();

                c.getScreenPos(r);
                Actor.spawnNumber(15003, extra, r[0] + 30, r[1], true);
                c.timer = 0L;
                c.clearFlag(4096);
                c.clearFlag(64);
                c.harvest();
                GameState.collectExtraTotal += extra;
                GameState.notifyQuest(4, c.typeId);
                return true;
            }
        }
        else if (c.isTree() && c.stage == 2)
        {
            int[] r = new int[2];
            int score = c.getScore();

            c.getScreenPos(r);
            Actor.spawnNumber(15001, score, r[0], r[1], true);
            c.timer = 0L;
            c.clearFlag(4096);
            c.harvest();
            c.clearFlag(64);
            GameState.collectScore += score;
            GameState.collectScoreTotal += score;
            GameState.notifyQuest(3, c.typeId);
            GameState.notifyQuest(27, 2);
            return true;
        }

        return false;
    }

    public static boolean checkEventTimer()
    {
        // Schedules the next chase only in main mode 0 with no hint showing; at any other time the
        // timer is cleared so it starts fresh.
        if (Scene.isMainMode() && GameState.gameMode == 0 && !GameState.hintShowing)
        {
            long now = Utils.getServerTime();

            if (GameState.nextChaseTime < 0L)
            {
                GameState.nextChaseTime = now;

                // After a catch the wait is 15 to 21 minutes from Platform.randomRange, after a
                // miss 3 to 6 minutes; a draw of 17 gives 1,020,000 ms.
                if (GameState.lastChaseCaught)
                {
                    GameState.nextChaseTime += (long) (Platform.randomRange(15, 21) * 60 * 1000);
                }
                else
                {
                    GameState.nextChaseTime += (long) (Platform.randomRange(3, 6) * 60 * 1000);
                }
            }

            // Returns true once when due and clears the timer. While the guide is still on,
            // chaseGuideActive is also set, which holds the snow timer off.
            if (now > GameState.nextChaseTime)
            {
                if (GameState.chaseGuide)
                {
                    GameState.chaseGuideActive = true;
                }

                GameState.nextChaseTime = -1L;
                return true;
            }

            return false;
        }
        else
        {
            GameState.nextChaseTime = -1L;
        }

        return false;
    }
}
