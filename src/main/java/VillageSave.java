/*
 * Saves and restores the village's data as length-headed byte records in the MIDP record store,
 * and steps two short scenes held in IceAgeCanvas state: a visitor that walks in, can be scared
 * off and caught for a reward, and a ten-second sweep minigame that collects ready buildings and
 * fields under the pointer for a combo multiplier. Each save method sizes a byte array, starts it
 * with writeRecordHeader, writes fields at running offsets and passes it to saveRecord; the
 * matching loader checks isValidRecord and reads the same offsets from 8. Scene methods advance
 * visitState or miniState once per frame, and saveFlags bits mark data still to be written.
 */
import javax.microedition.rms.RecordStoreFullException;

public final class VillageSave {
    /**
     * True when any bit of the mask is set in saveFlags, so a multi-bit mask such as 48 passes if
     * either of its bits (16 or 32) is set.
     */
    static boolean hasFlag(int flag) {
        if ((IceAgeCanvas.saveFlags & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Clears the stats-screen selection (-1 in column, row and slot), then either opens the
     * alternate menu and skips the normal input, or handles the tier menu keys and refreshes the
     * menu layer; updateMenuLayer runs only on the second path.
     */
    static void resetTargetsAndStart() {
        IceAgeCanvas.selectedCol = -1;
        IceAgeCanvas.selectedRow = -1;
        IceAgeCanvas.selectedSlot = -1;
        if (IceAgeCanvas.altMenuActive) {
            openAltMenu();
            return;
        }
        handleMenuInput();
        MapController.updateMenuLayer();
    }

    static boolean loadTimerRecord() {
        byte[] d;
        // Reads the sectioned record that saveAllRecords writes under the same key; on a missing,
        // short or length-mismatched record it logs and returns false, leaving every section field
        // at its current value.
        IceAgeCanvas.recordBuffer = d = Platform.loadRecord("iceagevillagef5", "Pursuit");
        boolean hasRecord;
        if (!(hasRecord = isValidRecord(d))) {
            IceAgeCanvas.logMessage("Loading RMS chest... " + "!hasRecord"+!hasRecord);
            return false;
        }
        // Offset 8 skips writeRecordHeader's two ints. Sections are read in the order 0 to 10 that
        // saveAllRecords wrote them, since each one starts where readSectionData left the previous
        // one; reordering these calls would shift every later field.
        int index = 8;
        index = readSectionData(0, IceAgeCanvas.recordBuffer, index);
        index = readSectionData(1, IceAgeCanvas.recordBuffer, index);
        index = readSectionData(2, IceAgeCanvas.recordBuffer, index);
        index = readSectionData(3, IceAgeCanvas.recordBuffer, index);
        index = readSectionData(4, IceAgeCanvas.recordBuffer, index);
        index = readSectionData(5, IceAgeCanvas.recordBuffer, index);
        index = readSectionData(6, IceAgeCanvas.recordBuffer, index);
        index = readSectionData(7, IceAgeCanvas.recordBuffer, index);
        index = readSectionData(8, IceAgeCanvas.recordBuffer, index);
        index = readSectionData(9, IceAgeCanvas.recordBuffer, index);
        readSectionData(10, IceAgeCanvas.recordBuffer, index);
        // recordBuffer only holds the bytes while they are parsed; it is dropped once all sections
        // are read.
        IceAgeCanvas.recordBuffer = null;
        return true;
    }

    /**
     * Fills an existing int[] (length 1) or rectangular int[][] (length 2) in place from four-byte
     * ints starting at offset i, and returns the offset after the last one. The array is never
     * resized, so it must already have the saved size, and every row is read with the first row's
     * width. Any other length value reads nothing and returns i unchanged. Example: a 3-element
     * array read from 12 returns 24.
     */
    public static int readIntArray(Object object, int length, byte[] array, int i) {
        if (length == 1) {
            int[] arrayRef = (int[]) (int[]) object;
            for (int m = 0; m < arrayRef.length; m++) {
                arrayRef[m] = Platform.readInt(array, i);
                i += 4;
            }
        } else if (length == 2) {
            int[][] arrayRef = (int[][]) (int[][]) object;
            for (int m = 0; m < arrayRef.length; m++) {
                for (int n = 0; n < arrayRef[0].length; n++) {
                    arrayRef[m][n] = Platform.readInt(array, i);
                    i += 4;
                }
            }
        }
        return i;
    }

    private static void initViewportPositions() {
        // An even nextRandom value brings the visitor in from the left edge (x 0), any other value
        // from the right edge (x at screen width); both start at mid-screen height. The phase goes
        // back to 0 so the entrance sprite is built next.
        IceAgeCanvas.fromLeft = Platform.nextRandom() % 2 == 0;
        if (IceAgeCanvas.fromLeft) {
            IceAgeCanvas.startX = 0;
            IceAgeCanvas.startY = 0 + Platform.getScreenHeight() / 2;
        } else {
            IceAgeCanvas.startX = Platform.getScreenWidth();
            IceAgeCanvas.startY = 0 + Platform.getScreenHeight() / 2;
        }
        IceAgeCanvas.visitorPhase = 0;
    }

    public static void refreshGame() {
        clearGameData();
    }

    private static void showLastStat() {
        // Draws frame 46 plus the rank of stat 4, so ranks 0 to 5 pick frames 46 to 51.
        MapController.drawLayer(63, 42, 46 + computeStatRank(4), 0, 0, -1, -1);
    }

    /**
     * Reads the slot list that saveObjectsRecord writes: offset 16 is past the 8-byte header and
     * the 8-byte save time, then comes a count byte and one slot index byte per entry. Each listed
     * slot is marked ready and its group expanded.
     */
    static void loadDisabledFlags(byte[] array) {
        int index = 16;
        byte b1 = Platform.readByte(array, index);
        index++;
        for (int i = 0; i < b1; i++) {
            byte b2 = Platform.readByte(array, index);
            index++;
            IceAgeCanvas.slotsReady[b2] = true;
            MapController.expandGroup(b2);
        }
    }

    /**
     * Returns how much stat statIndex must still grow to reach its next rank: the band limit for
     * its current rank, built from the same base and table as computeStatRank, plus one, minus the
     * stat's value. Example for stat 1 with hp 21 and value 5: the base is 11 and the rank 1, so
     * the target is 11 - 6 + 1 = 6 and the result is 1; a value of 6 does fall in rank 2. Stat 0
     * and other indexes leave add at 0 and return minus getStatValue, which is 0 for them.
     */
    private static int computeScoreDelta(int statIndex) {
        int add = 0;
        int statLvCheck = 0;
        int needStatLv = computeStatRank(statIndex);
        int myStrength = MapController.countCollapsedGroups();
        int myHp = GameScreen.getStat(0);
        switch (statIndex) {
            case 1: {
                    // healing is hp halved and rounded up: 21 gives 11, 20 gives 10.
                    int healing = myHp / 2;
                    if (myHp % 2 != 0) {
                        healing = myHp / 2 + 1;
                    }
                    int[] addTmpArr = {-10, -6, -3, 2, 7, 100000000};
                    // At rank 5 there is no higher band, so add stays 0 and the result is the
                    // negative stat value.
                    if (needStatLv < 5) {
                        add = healing + addTmpArr[needStatLv] + 0 + 1;
                    }
                }
                break;
            case 2: {
                    int speed = myHp;
                    int[] addTmpArr = {-30, -20, -10, 10, 20, 100000000};
                    if (needStatLv < 5) {
                        add = speed + addTmpArr[needStatLv] + 0 + 1;
                    }
                }
                break;
            case 3: {
                    // Stat 3's base is half the collapsed-group count, rounded up; computeStatRank
                    // reads the same count through getStatValue(4).
                    statLvCheck = myStrength;
                    int lack = statLvCheck / 2;
                    if (statLvCheck % 2 != 0) {
                        lack = statLvCheck / 2 + 1;
                    }
                    int[] addTmpArr = {-8, -5, -2, 0, 3, 100000000};
                    if (needStatLv < 5) {
                        add = lack + addTmpArr[needStatLv] + 0 + 1;
                    }
                }
                break;
            case 4: {
                    // hp divided by 4, rounded up: 21 gives 6.
                    int atkHp = myHp / 4;
                    if (myHp % 4 != 0) {
                        atkHp = myHp / 4 + 1;
                    }
                    int[] addTmpArr = {-6, -4, -2, 0, 2, 100000000};
                    if (needStatLv < 5) {
                        add = atkHp + addTmpArr[needStatLv] + 0 + 1;
                    }
                }
                break;
            default:
                break;
        }
        return add -= getStatValue(statIndex);
    }

    /**
     * Writes the 105-byte options record. Offsets after the header: the pause state at 8 with four
     * bytes reserved, the five options at 12 to 16, constant bytes 0 and 1 at 17 and 18, a zero
     * long at 19, playCount at 30, the five play and load times at 34 to 73, bonusCount at 75 and
     * the two bonus times at 79 and 87. loadOptionRecord reads the same offsets; bytes 95 to 104
     * stay zero.
     */
    static byte[] saveOptionRecord() {
        IceAgeCanvas.logMessage("Saving RMS Option... ");
        int record_length = 105;
        byte[] record = new byte[record_length];
        int index = writeRecordHeader(record);
        // writeBool returns the next offset, but these calls ignore it; index is moved by hand so
        // the gaps in the layout stay fixed.
        writeBool(record, index, GameController3.isPaused());
        index += 4;
        writeBool(record, index, IceAgeCanvas.firstOption);
        index++;
        writeBool(record, index, IceAgeCanvas.secondOption);
        index++;
        writeBool(record, index, IceAgeCanvas.thirdOption);
        index++;
        writeBool(record, index, IceAgeCanvas.fourthOption);
        index++;
        writeBool(record, index, IceAgeCanvas.fifthOption);
        index++;
        writeBool(record, index, false);
        index++;
        writeBool(record, index, true);
        index++;
        Platform.writeLong(record, index, 0L);
        // 8 for the long plus 3 unused bytes puts playCount at offset 30, where loadOptionRecord
        // expects it after its skip of 13.
        index += 8 + 3;
        Platform.writeInt(record, index, IceAgeCanvas.playCount);
        index += 4;
        Platform.writeLong(record, index, IceAgeCanvas.firstPlayTime);
        index += 8;
        Platform.writeLong(record, index, IceAgeCanvas.lastPlayTime);
        index += 8;
        Platform.writeLong(record, index, IceAgeCanvas.totalPlayTime);
        index += 8;
        Platform.writeLong(record, index, IceAgeCanvas.lastSaveTime);
        index += 8;
        Platform.writeLong(record, index, IceAgeCanvas.lastLoadTime);
        // One unused byte after lastLoadTime puts bonusCount at 75.
        index += 8 + 1;
        Platform.writeInt(record, index, IceAgeCanvas.bonusCount);
        index += 4;
        Platform.writeLong(record, index, IceAgeCanvas.bonusStartTime);
        index += 8;
        Platform.writeLong(record, index, IceAgeCanvas.bonusEndTime);
        index += 8;
        // saveRecord logs and swallows store errors, so the record is returned whether or not it
        // was stored.
        saveRecord("iceagevillagef1", record, "Pursuit");
        return record;
    }

    /**
     * Reads the 32-byte campaign record written by saveCampaignRecord at the same offsets. Without
     * a valid record it logs, restores the first-visit defaults and returns false.
     */
    static boolean loadHeaderRecord() {
        byte[] d;
        IceAgeCanvas.recordBuffer = d = Platform.loadRecord("iceagevillagef4", "Pursuit");
        boolean hasRecord;
        if (!(hasRecord = isValidRecord(d))) {
            IceAgeCanvas.logMessage("Loading RMS chest... " + "!hasRecord"+!hasRecord);
            resetDefaults();
            return false;
        }
        int index = 8;
        IceAgeCanvas.visitorCaught = readFlag(IceAgeCanvas.recordBuffer, index);
        index++;
        IceAgeCanvas.firstVisit = readFlag(IceAgeCanvas.recordBuffer, index);
        // the visit time starts at the same offset as the first-visit flag
        IceAgeCanvas.lastVisitTime = Platform.readLong(IceAgeCanvas.recordBuffer, index);
        index += 8;
        IceAgeCanvas.visitorSlot = Platform.readInt(IceAgeCanvas.recordBuffer, index);
        index += 4;
        IceAgeCanvas.visitorTarget = Platform.readInt(IceAgeCanvas.recordBuffer, index);
        // Four bytes of visitorTarget plus one unused byte: offset 21 becomes 26, as
        // saveCampaignRecord lays it out.
        index += 5;
        IceAgeCanvas.tutorialPending = readFlag(IceAgeCanvas.recordBuffer, index);
        index++;
        int num32 = Platform.readInt(IceAgeCanvas.recordBuffer, index);
        // The stored int is in the form sameValueAlt produces; sameValue turns it back into the
        // in-memory form, mirroring saveCampaignRecord.
        IceAgeCanvas.encodedBonus = GameScreen.sameValue(num32);
        index += 4;
        IceAgeCanvas.bonusClaimed = readFlag(IceAgeCanvas.recordBuffer, index);
        index++;
        IceAgeCanvas.recordBuffer = null;
        return true;
    }

    private static void showPendingDialog() {
        // The dialog cell and text 9227 are drawn only during a first visit.
        if (IceAgeCanvas.firstVisit) {
            IceAgeCanvas.drawMapCell(19, 17);
            IceAgeCanvas.drawText(Platform.graphics, IceAgeCanvas.getText(9227), 19, 21);
        }
    }

    private static void showTopBar() {
        MapController.drawLayer(62, 0, 15, 0, 0, -1, -1);
    }

    /**
     * Returns the first band i where current is at most base plus the table entry, so ranks run 0
     * to 5 and the last entry catches every realistic value. Example: base 40 gives limits 10, 20,
     * 30, 50, 60; current 35 first fits 50, so the rank is 3.
     */
    public static int findBandIndex(int base, int current) {
        int progressIndex = 0;
        int maxProgress = base + 0;
        int[] addTmpArr = {-30, -20, -10, 10, 20, 100000000};
        for (int i = 0; i < addTmpArr.length; i++) {
            if (current <= maxProgress + addTmpArr[i]) {
                progressIndex = i;
                break;
            }
        }
        return progressIndex;
    }

    public static void clearGameData() {
        IceAgeCanvas.loadDisabledFlagsSave();
    }

    /**
     * Writes one section of the sectioned record at offset and returns the offset after it;
     * readSectionData must consume exactly the same bytes in the same order. Strings are stored as
     * a four-byte byte count followed by the getBytes() bytes; an absent string or array writes a
     * count of 0, which the reader skips without touching its field.
     */
    private static int writeSaveSection(int sectionId, byte[] buffer, int offset) {
        int length = 0;
        int index = offset;
        switch (sectionId) {
            case 0:
                index = writeIntArray(GameScreen.maxStats, 1, buffer, index);
                break;
            case 1:
                // socialScore is set from socialBeTreed before it is written, and section 10 on
                // load sets it from socialBeTreed again, so the two stay equal across a save.
                IceAgeCanvas.socialScore = IceAgeCanvas.socialBeTreed;
                index = Platform.writeInt(buffer, index, IceAgeCanvas.socialScore);
                if (IceAgeCanvas.playerName != null) {
                    index = Platform.writeInt(buffer, index, IceAgeCanvas.playerName.getBytes().length);
                    index = writeByteArray(IceAgeCanvas.playerName.getBytes(), 1, buffer, index);
                } else {
                    index = Platform.writeInt(buffer, index, length);
                }
                if (IceAgeCanvas.profileTitle != null) {
                    index = Platform.writeInt(buffer, index, IceAgeCanvas.profileTitle.getBytes().length);
                    index = writeByteArray(IceAgeCanvas.profileTitle.getBytes(), 1, buffer, index);
                } else {
                    index = Platform.writeInt(buffer, index, length);
                }
                // The count is the array length and each entry is written through getBytes, so
                // every element must be non-null here.
                if (IceAgeCanvas.friendNames != null) {
                    index = Platform.writeInt(buffer, index, IceAgeCanvas.friendNames.length);
                    for (int i = 0; i < IceAgeCanvas.friendNames.length; i++) {
                        index = Platform.writeInt(buffer, index, IceAgeCanvas.friendNames[i].getBytes().length);
                        index = writeByteArray(IceAgeCanvas.friendNames[i].getBytes(), 1, buffer, index);
                    }
                } else {
                    index = Platform.writeInt(buffer, index, length);
                }
                if (IceAgeCanvas.friendIds != null) {
                    index = Platform.writeInt(buffer, index, IceAgeCanvas.friendIds.length);
                    for (int i = 0; i < IceAgeCanvas.friendIds.length; i++) {
                        index = Platform.writeLong(buffer, index, IceAgeCanvas.friendIds[i]);
                    }
                } else {
                    index = Platform.writeInt(buffer, index, length);
                }
                break;
            case 2:
                // profileText, and messageTitle in section 4, are written without a null check and
                // must be set before saving.
                index = Platform.writeInt(buffer, index, IceAgeCanvas.profileText.getBytes().length);
                index = writeByteArray(IceAgeCanvas.profileText.getBytes(), 1, buffer, index);
                break;
            case 3:
                index = Platform.writeInt(buffer, index, IceAgeCanvas.savedTotal);
                index = Platform.writeInt(buffer, index, IceAgeCanvas.savedBest);
                index = Platform.writeInt(buffer, index, IceAgeCanvas.savedLevel);
                break;
            case 4:
                index = Platform.writeInt(buffer, index, IceAgeCanvas.messageTitle.getBytes().length);
                index = writeByteArray(IceAgeCanvas.messageTitle.getBytes(), 1, buffer, index);
                for (int i = 0; i < IceAgeCanvas.messageLines.length; i++) {
                    // A null line is written as length 0; readSectionData skips length-0 lines and
                    // leaves that line as it was.
                    if (IceAgeCanvas.messageLines[i] != null) {
                        index = Platform.writeInt(buffer, index, IceAgeCanvas.messageLines[i].getBytes().length);
                        index = writeByteArray(IceAgeCanvas.messageLines[i].getBytes(), 1, buffer, index);
                    } else {
                        index = Platform.writeInt(buffer, index, length);
                    }
                }
                // Each messageTimes row is written as exactly four longs, matching the reader and
                // sizeOfSection.
                for (int i = 0; i < IceAgeCanvas.messageTimes.length; i++) {
                    for (int k = 0; k < 4; k++) {
                        index = Platform.writeLong(buffer, index, IceAgeCanvas.messageTimes[i][k]);
                    }
                }
                break;
            case 5:
                index = writeBool(buffer, index, IceAgeCanvas.messageFlag);
                break;
            case 6:
                index = Platform.writeInt(buffer, index, IceAgeCanvas.fakeMessageCount);
                if (IceAgeCanvas.fakeMessageCount > 0) {
                    IceAgeCanvas.logMessage("=======================  Save BUFF_TYPE_FAKE_MSG :   save  msg  ");
                }
                IceAgeCanvas.logMessage("=======================  Save BUFF_TYPE_FAKE_MSG :   finish  ");
                break;
            case 7:
                index = writeBool(buffer, index, IceAgeCanvas.buffFlag);
                break;
            case 8:
                // Entries are pruned before the count is written, and the loader prunes again
                // after reading them.
                KungfuFishGame.pruneRecentEntries();
                index = Platform.writeInt(buffer, index, IceAgeCanvas.friendCount);
                for (int i = 0; i < IceAgeCanvas.friendCount; i++) {
                    index = Platform.writeInt(buffer, index, IceAgeCanvas.friendEntries[i].getBytes().length);
                    index = writeByteArray(IceAgeCanvas.friendEntries[i].getBytes(), 1, buffer, index);
                }
                break;
            case 9:
                index = Platform.writeInt(buffer, index, IceAgeCanvas.dailyCounter);
                break;
            case 10:
                index = Platform.writeInt(buffer, index, IceAgeCanvas.socialBeVisit);
                index = Platform.writeInt(buffer, index, IceAgeCanvas.socialBePraise);
                index = Platform.writeInt(buffer, index, IceAgeCanvas.socialBeTreed);
                break;
            default:
                break;
        }
        return index;
    }

    /**
     * Writes the 32-byte campaign record, whose offsets fill it exactly: visitorCaught at 8,
     * lastVisitTime spanning 9 to 16, visitorSlot at 17, visitorTarget at 21, one unused byte,
     * tutorialPending at 26, the encoded bonus at 27 and bonusClaimed at 31.
     */
    static byte[] saveCampaignRecord() {
        int record_length = 32;
        byte[] record = new byte[record_length];
        int index = writeRecordHeader(record);
        writeBool(record, index, IceAgeCanvas.visitorCaught);
        index++;
        writeBool(record, index, IceAgeCanvas.firstVisit);
        // the visit time starts at the same offset as the first-visit flag
        Platform.writeLong(record, index, IceAgeCanvas.lastVisitTime);
        index += 8;
        Platform.writeInt(record, index, IceAgeCanvas.visitorSlot);
        index += 4;
        Platform.writeInt(record, index, IceAgeCanvas.visitorTarget);
        index += 5;
        writeBool(record, index, IceAgeCanvas.tutorialPending);
        index++;
        // sameValueAlt gives the stored form; loadHeaderRecord applies sameValue to it on read.
        Platform.writeInt(record, index, GameScreen.sameValueAlt(IceAgeCanvas.encodedBonus));
        index += 4;
        writeBool(record, index, IceAgeCanvas.bonusClaimed);
        index++;
        saveRecord("iceagevillagef4", record, "Pursuit");
        return record;
    }

    static byte[] saveMapRecord() {
        // Size is the 8-byte header, a count int, the two item arrays, a second count int, the
        // slot grid and the eight-byte slot times. Example: 10 item counts, 10 overrides, a 5 by 3
        // grid and 5 times give 8 + 4 + 40 + 40 + 4 + 60 + 40 = 196 bytes.
        int record_length = 8 + 4 + GameScreen.itemCounts.length * 4 + GameScreen.itemOverrides.length * 4 + 4 + GameScreen.slotState.length * GameScreen.slotState[0].length * 4 + GameScreen.slotTime.length * 8;
        byte[] record = new byte[record_length];
        int index = writeRecordHeader(record);
        // The counts are written, but loadMapRecord skips them by offset and reads into arrays of
        // their current size.
        index = Platform.writeInt(record, index, GameScreen.itemCounts.length);
        index = writeIntArray(GameScreen.itemCounts, 1, record, index);
        index = writeIntArray(GameScreen.itemOverrides, 1, record, index);
        index = Platform.writeInt(record, index, GameScreen.slotState.length);
        index = writeIntArray(GameScreen.slotState, 2, record, index);
        index = writeLongArray(GameScreen.slotTime, 1, record, index);
        saveRecord("iceagevillagef7", record, "Pursuit");
        return record;
    }

    private static void showSpeedStat() {
        // Draws frame 16 plus the rank of stat 3, frames 16 to 21.
        MapController.drawLayer(63, 12, 16 + computeStatRank(3), 0, 0, -1, -1);
    }

    /**
     * Marks the level active, resets its timer and installs the nine-row tier table, then points
     * the selection at column 64 and the tier entry for the current tierRow and tierColumn.
     */
    static void initLevelState() {
        IceAgeCanvas.levelActive = true;
        IceAgeCanvas.levelTimer = 0;
        ShopMenu.setTierTable(new int[][]{
            {31, 40},
            {34, 43},
            {11, 1},
            {49, 55},
            {52, 58},
            {19, 22},
            {25, 28},
            {7, 13},
            {9, 15}
        });
        IceAgeCanvas.selectedCol = 64;
        // Reads IceAgeCanvas.tierTable, so tierRow and tierColumn must index inside it.
        IceAgeCanvas.selectedRow = IceAgeCanvas.tierTable[IceAgeCanvas.tierRow][IceAgeCanvas.tierColumn];
    }

    /**
     * Ranks a stat 0 to 5: stats 1 to 4 compare their getStatValue with limits built from a base
     * (hp halved, hp itself, collapsed groups halved, hp quartered) plus a fixed table, taking the
     * first limit the value does not exceed. Example for stat 4 with hp 21 and 3 collapsed groups:
     * the base is 6, the limits 0, 2, 4, 6, 8, so the rank is 2. Stat 0 combines the other four.
     */
    public static int computeStatRank(int statIndex) {
        int lv = 0;
        int addTmp = 0;
        int myStat = getStatValue(statIndex);
        int myStrength = getStatValue(4);
        int myHp = GameScreen.getStat(0);
        switch (statIndex) {
            case 0:
                // The average rank of stats 1 to 4, scaled by 10. Example: ranks 1, 1, 2, 2 sum to
                // 6, giving 60 / 4 = 15, which first fits the limit 19, so stat 0 has rank 2.
                int target = (computeStatRank(1) + computeStatRank(2) + computeStatRank(3) + computeStatRank(4)) * 10 / 4;
                int[] targetLvTmpArr = {0, 9, 19, 34, 49, 100000000};
                for (int i = 0; i < targetLvTmpArr.length; i++) {
                    if (target <= targetLvTmpArr[i]) {
                        lv = i;
                        break;
                    }
                }
                break;
            case 1: {
                    int healing = myHp / 2;
                    if (myHp % 2 != 0) {
                        healing = myHp / 2 + 1;
                    }
                    int[] addTmpArr = {-10, -6, -3, 2, 7, 100000000};
                    for (int i = 0; i < addTmpArr.length; i++) {
                        if (myStat <= healing + addTmpArr[i]) {
                            lv = i;
                            break;
                        }
                    }
                }
                break;
            case 2:
                int speed = myHp;
                // Stat 2 uses hp as its base and the shared band table in findBandIndex.
                lv = findBandIndex(speed, myStat);
                break;
            case 3: {
                    int lack = myStrength / 2;
                    if (myStrength % 2 != 0) {
                        lack = myStrength / 2 + 1;
                    }
                    int[] addTmpArr = {-8, -5, -2, 0, 3, 100000000};
                    for (int i = 0; i < addTmpArr.length; i++) {
                        if (myStat <= lack + addTmpArr[i]) {
                            lv = i;
                            break;
                        }
                    }
                }
                break;
            case 4: {
                    int atkHp = myHp / 4;
                    if (myHp % 4 != 0) {
                        atkHp = myHp / 4 + 1;
                    }
                    int[] addTmpArr = {-6, -4, -2, 0, 2, 100000000};
                    for (int i = 0; i < addTmpArr.length; i++) {
                        if (myStat <= atkHp + addTmpArr[i]) {
                            lv = i;
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return lv;
    }

    /**
     * The size assumes five ints per taskStates row, while writeIntArray writes every row with the
     * first row's width, so the rows must be five wide. loadLevelRecord reads the same grid back
     * from offset 8.
     */
    static byte[] saveVillageRecord() {
        byte[] record = new byte[8 + IceAgeCanvas.taskStates.length * 5 * 4];
        int index = writeRecordHeader(record);
        writeIntArray(IceAgeCanvas.taskStates, 2, record, index);
        saveRecord("iceagevillagef3", record, "Pursuit");
        return record;
    }

    public static void endMinigame() {
        // Only while the tutorial is both pending and showing: hides the panel and menu, shows
        // mission card 9225 and refreshes the tutorial sprite if it exists.
        if (IceAgeCanvas.tutorialPending && IceAgeCanvas.tutorialShowing) {
            GameController2.setPanelVisible(false);
            GameController2.setMenuVisible(false);
            GameController3.showMissionCard(1, 3, 9225, 0, 0);
            if (IceAgeCanvas.tutorialAnim != null) {
                IceAgeCanvas.tutorialAnim.update();
            }
        }
    }

    /**
     * Maps a stat index to its current value: 1 is ActorStats stat 1, 2 is GameScreen stat 5, 3 is
     * ActorStats stat 2 plus the distinct decorations from countTrackedItems, 4 is the
     * collapsed-group count; 0 and other indexes give 0. Every source is read on each call,
     * whichever index is asked for.
     */
    private static int getStatValue(int statIndex) {
        int ret = 0;
        int myStrength = MapController.countCollapsedGroups();
        int tool = ActorStats.getStat(1);
        int trophy = ActorStats.getStat(2);
        int treasure = countTrackedItems();
        int skill = GameScreen.getStat(5);
        switch (statIndex) {
            case 1:
                ret = tool;
                break;
            case 2:
                ret = skill;
                break;
            case 3:
                ret = trophy + treasure;
                break;
            case 4:
                ret = myStrength;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Per-frame pointer tracking for the minigame. A pressed key resets the drag points and input
     * instead. While any of the listed keys is held or the pointer is dragged, the camera scrolls,
     * actors under the pointer are captured and the drag points follow the pointer.
     */
    private static void updateTrackedPosition(int delta) {
        boolean xxx = false;
        int pos_x = Platform.pointerX;
        int pos_y = Platform.pointerY;
        // Any of these twelve keys held counts as sweeping, the same as a drag.
        if (Platform.isKeyDown(8) || Platform.isKeyDown(1) || Platform.isKeyDown(14) || Platform.isKeyDown(2) || Platform.isKeyDown(10) || Platform.isKeyDown(3) || Platform.isKeyDown(12) || Platform.isKeyDown(4) || Platform.isKeyDown(7) || Platform.isKeyDown(9) || Platform.isKeyDown(13) || Platform.isKeyDown(15)) {
            xxx = true;
        }
        // A pointer drag sweeps as a held key does.
        if (Platform.isPointerDragged()) {
            xxx = true;
        }
        // The previous pointer position, compared below to decide whether the pointer moved this
        // frame.
        int lastPosX = Platform.lastPointerX;
        int lastPosY = Platform.lastPointerY;
        // A pressed key ends tracking for this frame: input is disabled and both drag points
        // collapse onto the pointer, so the next sweep starts fresh.
        if (Platform.getLastKey() != -1) {
            IceAgeCanvas.inputEnabled = false;
            IceAgeCanvas.dragStart[0] = pos_x;
            IceAgeCanvas.dragStart[1] = pos_y;
            IceAgeCanvas.dragEnd[0] = pos_x;
            IceAgeCanvas.dragEnd[1] = pos_y;
            IceAgeCanvas.dragTimer = 0;
            return;
        }
        if (xxx) {
            // The camera scrolls only while the pointer is outside catchArea; inside it the view
            // stays put.
            if (!KungfuFishGame.isPointInRect(Platform.pointerX, Platform.pointerY, IceAgeCanvas.catchArea)) {
                scrollCamera(Platform.pointerX, Platform.pointerY);
            }
            // The pointer is in screen coordinates; adding sprite 0's position turns it into the
            // map coordinates findActorAt tests.
            VillageObject cc = findActorAt(pos_x + Sprite.getSpriteX(0), pos_y + Sprite.getSpriteY(0));
            if (cc != null && handleCapture(cc)) {
                // A capture within 2000 ms of the previous one advances the combo: progress counts
                // 1 to 10, and the capture after the tenth wraps it to 1 and raises the
                // multiplier, so from 0 eleven quick captures give multiplier 1. A slower capture
                // only restarts comboTimer.
                if (IceAgeCanvas.comboTimer < 2000) {
                    if (IceAgeCanvas.comboProgress < 10) {
                        IceAgeCanvas.comboProgress++;
                    } else {
                        IceAgeCanvas.comboProgress = 1;
                        IceAgeCanvas.comboMultiplier++;
                    }
                }
                IceAgeCanvas.comboTimer = 0;
            }
            // A move above 4 in squaredDistance since the last frame starts a new segment from the
            // old to the new position; a smaller move that has drifted from dragEnd extends the
            // segment; a pointer that stays put for over 500 ms collapses it onto itself.
            if (KungfuFishGame.squaredDistance(pos_x, pos_y, lastPosX, lastPosY) > 4) {
                IceAgeCanvas.dragTimer = 0;
                IceAgeCanvas.dragStart[0] = lastPosX;
                IceAgeCanvas.dragStart[1] = lastPosY;
                IceAgeCanvas.dragEnd[0] = pos_x;
                IceAgeCanvas.dragEnd[1] = pos_y;
            } else if (KungfuFishGame.squaredDistance(pos_x, pos_y, IceAgeCanvas.dragEnd[0], IceAgeCanvas.dragEnd[1]) > 4) {
                IceAgeCanvas.dragStart[0] = IceAgeCanvas.dragEnd[0];
                IceAgeCanvas.dragStart[1] = IceAgeCanvas.dragEnd[1];
                IceAgeCanvas.dragEnd[0] = pos_x;
                IceAgeCanvas.dragEnd[1] = pos_y;
                IceAgeCanvas.dragTimer = 0;
            } else if (IceAgeCanvas.dragTimer > 500) {
                IceAgeCanvas.dragStart[0] = pos_x;
                IceAgeCanvas.dragStart[1] = pos_y;
                IceAgeCanvas.dragEnd[0] = pos_x;
                IceAgeCanvas.dragEnd[1] = pos_y;
                IceAgeCanvas.dragTimer = 0;
            }
        }
        if (Platform.getLastKey() != -1) {
            IceAgeCanvas.dragTimer = 0;
        }
        IceAgeCanvas.dragTimer += delta;
    }

    public static void renderStage() {
        // Draws the visitor scene for the current visitState: the intro sprite in state 2, and in
        // state 3 the walking visitor with its arrow (hidden once the visitor flees) and the
        // fleeing sprite with the pointer 40 px above it. The mode overlay is drawn last in any
        // state.
        switch (IceAgeCanvas.visitState) {
            case 2:
                showPendingDialog();
                if (IceAgeCanvas.introAnim != null) {
                    IceAgeCanvas.introAnim.update();
                }
                break;
            case 3:
                showPendingDialog();
                if (IceAgeCanvas.visitorAnim != null) {
                    IceAgeCanvas.visitorAnim.update();
                    if (IceAgeCanvas.escapeAnim == null) {
                        IceAgeCanvas.arrowAnim.update();
                    }
                }
                if (IceAgeCanvas.escapeAnim != null) {
                    IceAgeCanvas.pointerAnim.setPosition(IceAgeCanvas.escapeX, IceAgeCanvas.escapeY - 40);
                    IceAgeCanvas.pointerAnim.update();
                    IceAgeCanvas.escapeAnim.update();
                }
                break;
            default:
                break;
        }
        if (GameScreen.isModeActive) {
            GameScreen.drawMode();
        }
    }

    /**
     * Adds value to one taskStates cell: the cell is decoded with sameValueAlt, increased and
     * re-encoded with sameValue, and save flag 8 is set. A value of 0 returns early and leaves the
     * flag alone.
     */
    static void addLevelValue(int level, int reward, int value) {
        if (0 == value) {
            return;
        }
        int num = GameScreen.sameValueAlt(IceAgeCanvas.taskStates[level][reward]);
        num += value;
        IceAgeCanvas.taskStates[level][reward] = GameScreen.sameValue(num);
        setFlag(8);
    }

    /**
     * Steps the minigame once per frame: states 0 and 1 each pass one frame, 2 hides the panel and
     * menu, 3 runs the sweep for 10 seconds, 4 plays the reward, 5 passes a frame and 6 restores
     * the panel, menu and input and asks GameWorld for state 0. miniState is never moved past 6,
     * so state 6 runs again on any later call.
     */
    public static void updateMainState() {
        int delta = Platform.frameDelta;
        switch (IceAgeCanvas.miniState) {
            case 0:
                IceAgeCanvas.miniState = 1;
                return;
            case 1:
                IceAgeCanvas.miniState = 2;
                return;
            case 2:
                GameController2.setPanelVisible(false);
                GameController2.setMenuVisible(false);
                IceAgeCanvas.miniState = 3;
                return;
            case 3:
                updateTrackedPosition(delta);
                IceAgeCanvas.miniElapsed += delta;
                IceAgeCanvas.comboTimer += delta;
                // After 10000 ms of play a multiplier of 0 skips the reward and goes to state 5;
                // otherwise sound 60 plays and the reward state begins.
                if (IceAgeCanvas.miniElapsed > 10000) {
                    if (IceAgeCanvas.comboMultiplier == 0) {
                        IceAgeCanvas.miniState = 5;
                        return;
                    } else {
                        IceAgeCanvas.playSound(60, 1);
                        IceAgeCanvas.miniState = 4;
                        return;
                    }
                }
                break;
            case 4:
                updateBonusTimer(delta);
                // The reward is placed once, on the first frame the animation is done; endTimer
                // counts only the frames after that, so the state ends about 2000 ms later.
                if (IceAgeCanvas.rewardAnim.isDone()) {
                    if (!IceAgeCanvas.rewardGiven) {
                        grantReward();
                        IceAgeCanvas.rewardGiven = true;
                    } else {
                        IceAgeCanvas.endTimer += delta;
                    }
                }
                if (IceAgeCanvas.endTimer > 2000) {
                    IceAgeCanvas.miniState = 5;
                    return;
                }
                break;
            case 5:
                IceAgeCanvas.miniState = 6;
                break;
            case 6:
                GameController2.setPanelVisible(true);
                GameController2.setMenuVisible(true);
                IceAgeCanvas.inputEnabled = true;
                GameWorld.changeState(0);
                break;
            default:
                break;
        }
    }

    /**
     * Finds the first of the 308 taskArray rows whose first column is enemyId and returns its
     * decoded state, first resetting a negative state to 0; returns -1 when no row matches. On
     * either path every taskArray row whose decoded taskStates state is 3 or more, or negative, is
     * set to null.
     */
    public static int findLevelSlot(int enemyId) {
        ShopMenu.loadArrayById(26, 2);
        for (int i = 0; i < 308; i++) {
            if (IceAgeCanvas.taskArray[i][0] != enemyId) {
                continue;
            }
            if (GameScreen.sameValueAlt(IceAgeCanvas.taskStates[i][0]) < 0) {
                IceAgeCanvas.taskStates[i][0] = GameScreen.sameValue(0);
            }
            // Runs after the reset above, so the matched row's state is no longer negative when it
            // is checked here.
            for (int j = 0; IceAgeCanvas.taskStates != null && j < IceAgeCanvas.taskStates.length; j++) {
                int completeId = GameScreen.sameValueAlt(IceAgeCanvas.taskStates[j][0]);
                if (completeId >= 3 || completeId < 0) {
                    IceAgeCanvas.taskArray[j] = null;
                }
            }
            return GameScreen.sameValueAlt(IceAgeCanvas.taskStates[i][0]);
        }
        for (int j = 0; IceAgeCanvas.taskStates != null && j < IceAgeCanvas.taskStates.length; j++) {
            int completeId = GameScreen.sameValueAlt(IceAgeCanvas.taskStates[j][0]);
            if (completeId >= 3 || completeId < 0) {
                IceAgeCanvas.taskArray[j] = null;
            }
        }
        return -1;
    }

    /**
     * Writes a byte[] (length 1) or rectangular byte[][] (length 2) one byte at a time from offset
     * and returns the next offset; other length values write nothing.
     */
    private static int writeByteArray(Object object, int length, byte[] buffer, int offset) {
        int index = offset;
        if (length == 1) {
            byte[] arrayRef = (byte[]) (byte[]) object;
            for (int i = 0; i < arrayRef.length; i++) {
                index = Platform.writeByte(buffer, index, arrayRef[i]);
            }
        } else if (length == 2) {
            byte[][] arrayRef = (byte[][]) (byte[][]) object;
            for (int i = 0; i < arrayRef.length; i++) {
                for (int j = 0; j < arrayRef[0].length; j++) {
                    index = Platform.writeByte(buffer, index, arrayRef[i][j]);
                }
            }
        }
        return index;
    }

    /**
     * Stores 1 for true and 0 for false; readFlag accepts only 1 as true.
     */
    private static int writeBool(byte[] array, int index, boolean b) {
        array[index] = (byte) (b ? 1 : 0);
        return index + 1;
    }

    /**
     * Stores the last four decimal digits of versionNumber, one per byte, under RMSHeader with an
     * empty namespace. Example: 1234 gives bytes 1, 2, 3, 4; 12345 gives 2, 3, 4, 5.
     */
    static byte[] saveVersionHeader() {
        IceAgeCanvas.logMessage("Saving RMS Header... ");
        byte[] d = new byte[4];
        byte header1 = (byte) (IceAgeCanvas.versionNumber / 1000 % 10);
        byte header2 = (byte) (IceAgeCanvas.versionNumber / 100 % 10);
        byte header3 = (byte) (IceAgeCanvas.versionNumber / 10 % 10);
        byte header4 = (byte) (IceAgeCanvas.versionNumber % 10);
        Platform.writeByte(d, 0, header1);
        Platform.writeByte(d, 1, header2);
        Platform.writeByte(d, 2, header3);
        Platform.writeByte(d, 3, header4);
        saveRecord("RMSHeader", d, "");
        return d;
    }

    /**
     * Writes the objects record in two passes over all actors: the first counts the capturable
     * ones, marks each with flag 32768 and adds its size (24 for kind four, 32 for buildings and
     * fields); the second writes only marked actors and clears the mark. Actors that are not
     * capturable lose the mark in the first pass. With no capturable actor nothing is saved and
     * null is returned.
     */
    static byte[] saveObjectsRecord() {
        int disabledCount = 0;
        int disabledCount2 = 0;
        for (int disabledIndex = 0; IceAgeCanvas.slotsReady != null && disabledIndex < IceAgeCanvas.slotsReady.length; disabledIndex++) {
            if (IceAgeCanvas.slotsReady[disabledIndex]) {
                continue;
            }
            disabledCount2++;
        }
        // 17 covers the header, the eight-byte time and the count byte; then one byte per slot
        // that is not ready and the object count int. Example: two such slots, one kind-four
        // object and one building give 17 + 2 + 4 + 24 + 32 = 79 bytes.
        int record_length = 17 + 1 * disabledCount2;
        record_length += 4;
        int obj_count = 0;
        ActorIterator.resetIter();
        VillageObject cc;
        while (!ActorIterator.isIterEnd()) {
            cc = ActorIterator.findNext(-1);
            if (null == cc) {
                continue;
            }
            if (canCapture(cc)) {
                obj_count++;
                cc.setFlag(32768);
                if (cc.isKindFour()) {
                    record_length += 24;
                } else if (cc.isBuilding()) {
                    record_length += 32;
                } else if (cc.isField()) {
                    record_length += 32;
                }
            } else {
                cc.clearFlag(32768);
            }
        }
        if (obj_count == 0) {
            return null;
        }
        byte[] record = new byte[record_length];
        int index = writeRecordHeader(record);
        // The save time from currentTimeOffset fills offsets 8 to 15, which loadDisabledFlags and
        // loadVillageObjects skip by starting at 16.
        index = Platform.writeLong(record, index, currentTimeOffset());
        index = Platform.writeByte(record, index, (byte) (disabledCount2 & 255));
        for (int disabledIndex = 0; disabledIndex < IceAgeCanvas.slotsReady.length; disabledIndex++) {
            if (IceAgeCanvas.slotsReady[disabledIndex]) {
                continue;
            }
            // Only slots that are not ready are listed, each index kept in one byte as index &
            // 255.
            index = Platform.writeByte(record, index, (byte) (disabledIndex & 255));
        }
        index = Platform.writeInt(record, index, obj_count);
        ActorIterator.resetIter();
        while (!ActorIterator.isIterEnd()) {
            cc = ActorIterator.findNext(-1);
            if (null == cc) {
                continue;
            }
            if (cc.hasFlag(32768)) {
                cc.clearFlag(32768);
                // writeState returns the bytes it wrote, so index moves past each object.
                index += cc.writeState(record, index);
            }
        }
        saveRecord("iceagevillagef6", record, "Pursuit");
        return record;
    }

    public static void setFlagClear(int flag) {
        IceAgeCanvas.saveFlags &= ~flag;
    }

    /**
     * Only the reward state acts: it creates the reward sprite once, centred on rewardRect, then
     * advances its animation by delta each frame.
     */
    private static void updateBonusTimer(int delta) {
        switch (IceAgeCanvas.miniState) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                if (IceAgeCanvas.rewardAnim == null) {
                    int x = IceAgeCanvas.rewardRect[0] + IceAgeCanvas.rewardRect[2] / 2;
                    int y = IceAgeCanvas.rewardRect[1] + IceAgeCanvas.rewardRect[3] / 2;
                    IceAgeCanvas.rewardAnim = new Sprite(IceAgeCanvas.sprites[17], x, y);
                    IceAgeCanvas.rewardAnim.setAnim(5, 1);
                }
                if (null != IceAgeCanvas.rewardAnim) {
                    IceAgeCanvas.rewardAnim.updateFrame(delta);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Steps the visitor scene once per frame. State 0 builds the pointer and arrow sprites and
     * hides the menu (and the panel on a first visit); states 1, 2, 4 and 5 each pass one frame;
     * state 3 runs input, movement and sprites and ends on a catch, an escape or the visitor
     * leaving; state 6 restores the panel and menu and returns GameWorld to state 0.
     */
    public static void updateVillageScene() {
        int delta = Platform.frameDelta;
        switch (IceAgeCanvas.visitState) {
            case 0:
                IceAgeCanvas.pointerAnim = new Sprite();
                IceAgeCanvas.pointerAnim.setSequence(IceAgeCanvas.sprites[136]);
                IceAgeCanvas.pointerAnim.setAnim(9, -1);
                IceAgeCanvas.arrowAnim = new Sprite();
                IceAgeCanvas.arrowAnim.setSequence(IceAgeCanvas.sprites[136]);
                if (IceAgeCanvas.fromLeft) {
                    IceAgeCanvas.arrowAnim.setAnim(8, -1);
                    // The arrow sits 60 px in from the edge the visitor enters from, at mid-screen
                    // height.
                    IceAgeCanvas.arrowAnim.setPosition(0 + 60, 0 + Platform.getScreenHeight() / 2);
                } else {
                    IceAgeCanvas.arrowAnim.setAnim(10, -1);
                    IceAgeCanvas.arrowAnim.setPosition(0 + Platform.getScreenWidth() - 60, 0 + Platform.getScreenHeight() / 2);
                }
                if (IceAgeCanvas.firstVisit) {
                    GameController2.setPanelVisible(false);
                }
                GameController2.setMenuVisible(false);
                IceAgeCanvas.visitState = 1;
                return;
            case 1:
                IceAgeCanvas.visitState = 2;
                return;
            case 2:
                IceAgeCanvas.visitState = 3;
                return;
            case 3:
                // Keys and touch run before updateVisitor, so a scare or tap set this frame
                // changes the phase in the same frame.
                checkInputEvents();
                checkTouchTargets();
                updateVisitor(delta);
                updateOverlay(delta);
                // A catch spawns template 15001 with computeRewardAmount at the fleeing sprite's
                // place, moved from screen to map by the camera offset, records the catch for the
                // next visit interval and passes 2000 to limitEventDelay.
                if (IceAgeCanvas.visitorTapped) {
                    IceAgeCanvas.visitState = 4;
                    VillageObject.spawn(15001, computeRewardAmount(), IceAgeCanvas.escapeX + IceAgeCanvas.cameraX, IceAgeCanvas.escapeY + IceAgeCanvas.cameraY, true);
                    IceAgeCanvas.visitorCaught = true;
                    GameWorld.limitEventDelay(2000L);
                }
                // An escape or a departure counts as not caught, which gives checkEventTimer the
                // shorter wait before the next visitor.
                if (IceAgeCanvas.escapeDone) {
                    IceAgeCanvas.visitState = 4;
                    IceAgeCanvas.visitorCaught = false;
                }
                if (IceAgeCanvas.visitorLeft) {
                    IceAgeCanvas.visitState = 4;
                    IceAgeCanvas.visitorCaught = false;
                    return;
                }
                break;
            case 4:
                IceAgeCanvas.visitState = 5;
                return;
            case 5:
                IceAgeCanvas.visitState = 6;
                return;
            case 6:
                // Clearing firstVisit and visitorDue here ends the first-visit handling and lets
                // updateSnowTimer schedule snow again.
                if (IceAgeCanvas.firstVisit) {
                    GameController2.setPanelVisible(true);
                }
                GameController2.setMenuVisible(true);
                IceAgeCanvas.firstVisit = false;
                IceAgeCanvas.visitorDue = false;
                GameWorld.changeState(0);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the index 0 to 4 of the stat with the lowest rank. The start value 6 is above any
     * rank, so index 0 is taken first, and a later stat replaces it only with a strictly lower
     * rank, which keeps the lowest index on ties.
     */
    private static int findCheapestStat() {
        int cheapestLevel = 6;
        int cheapest = 0;
        for (int i = 0; i <= 4; i++) {
            int highLv = computeStatRank(i);
            if (highLv < cheapestLevel) {
                cheapestLevel = highLv;
                cheapest = i;
            }
        }
        return cheapest;
    }

    /**
     * Draws the minigame: the combo panel while playing (state 3), and the loading tab with the
     * reward sprite in state 4.
     */
    public static void renderState() {
        switch (IceAgeCanvas.miniState) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                drawResultPanel();
                break;
            case 4:
                showLoadingTab();
                tickGame();
                break;
            default:
                break;
        }
    }

    /**
     * A record is valid only when it is non-null, holds at least the 8 header bytes and its first
     * int equals its actual length; the length int is read only after the size check passes.
     */
    public static boolean isValidRecord(byte[] record) {
        boolean bRet = false;
        if (null != record && record.length >= 8 && record.length == Platform.readInt(record, 0)) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Scans drawList from the last drawn entry back, so the topmost actor wins; only kind-2
     * entries that are clear and contain the point qualify, otherwise null is returned.
     */
    private static VillageObject findActorAt(int xPixels, int yPixels) {
        for (int i = IceAgeCanvas.drawCount - 1; i >= 0; i--) {
            boolean canCapture = false;
            if (null == IceAgeCanvas.drawList[i] || IceAgeCanvas.drawList[i].kind != 2) {
                continue;
            }
            if (IceAgeCanvas.drawList[i].isClear() && IceAgeCanvas.drawList[i].containsPoint(xPixels, yPixels)) {
                canCapture = true;
            }
            if (canCapture) {
                return IceAgeCanvas.drawList[i];
            }
        }
        return null;
    }

    static void resetMenuState() {
        resetTargetsAndShow();
    }

    public static void setCurrentTarget(VillageObject c) {
        IceAgeCanvas.modalTarget = c;
    }

    /**
     * Writes an int[] or rectangular int[][] as four-byte ints from offset and returns the next
     * offset; rows of a 2D array all use the first row's width, and an empty outer array writes
     * nothing without reading a row.
     */
    private static int writeIntArray(Object object, int length, byte[] buffer, int offset) {
        int index = offset;
        if (length == 1) {
            int[] arrayRef = (int[]) (int[]) object;
            for (int i = 0; i < arrayRef.length; i++) {
                index = Platform.writeInt(buffer, index, arrayRef[i]);
            }
        } else if (length == 2) {
            int[][] arrayRef = (int[][]) (int[][]) object;
            for (int i = 0; i < arrayRef.length; i++) {
                for (int j = 0; j < arrayRef[0].length; j++) {
                    index = Platform.writeInt(buffer, index, arrayRef[i][j]);
                }
            }
        }
        return index;
    }

    private static boolean readFlag(byte[] array, int index) {
        if (array[index] == 1) {
            return true;
        }
        return false;
    }

    /**
     * An actor can be captured or saved only when it is a building, field or kind-four object,
     * lies inside the map on a tile without physics flag 1, and is not the actor being moved and
     * held (holdState 1 or 2) in village state 3. bNeedTile is fixed to true, so both tile checks
     * always apply.
     */
    static boolean canCapture(VillageObject dest) {
        if (null == dest) {
            return false;
        }
        if (3 == IceAgeCanvas.currentState && dest == IceAgeCanvas.moveActor && (IceAgeCanvas.holdState == 2 || IceAgeCanvas.holdState == 1)) {
            return false;
        }
        if (!dest.isBuilding() && !dest.isField() && !dest.isKindFour()) {
            return false;
        }
        boolean bNeedTile = true;
        boolean inRange = false;
        inRange = bNeedTile ? GameWorld.isInsideMap(dest.getTileX(), dest.getTileY()) : true;
        if (bNeedTile && inRange) {
            inRange = !GameWorld.hasPhysicsFlag(dest.getTileX(), dest.getTileY(), 1) ? true : false;
        }
        if (bNeedTile && inRange) {
            return true;
        }
        return false;
    }

    private static void showLoadingTab() {
        LoadManager.drawAt(71, 9);
    }

    /**
     * Draws the stats screen: the top bar, the level info, then the five stat rows, each at a
     * frame picked by that stat's rank.
     */
    static void runInitSequence() {
        showTopBar();
        showLevelInfo();
        showStatZero();
        showStatOne();
        showSpeedStat();
        showStatTwo();
        showLastStat();
    }

    /**
     * Reads the minigame's three rectangles from getRawTileValue(71, row, column) rows 0, 5 and 9,
     * columns 2, 3, 5 and 6 as x, y, width and height; existing arrays are reused.
     * drawResultPanel, scrollCamera and grantReward read them, so resetGameState must run first.
     */
    private static void initLayoutRects() {
        if (IceAgeCanvas.catchArea == null) {
            IceAgeCanvas.catchArea = new int[4];
        }
        IceAgeCanvas.catchArea[0] = GameController.getRawTileValue(71, 0, 2);
        IceAgeCanvas.catchArea[1] = GameController.getRawTileValue(71, 0, 3);
        IceAgeCanvas.catchArea[2] = GameController.getRawTileValue(71, 0, 5);
        IceAgeCanvas.catchArea[3] = GameController.getRawTileValue(71, 0, 6);
        if (IceAgeCanvas.comboBarRect == null) {
            IceAgeCanvas.comboBarRect = new int[4];
        }
        IceAgeCanvas.comboBarRect[0] = GameController.getRawTileValue(71, 5, 2);
        IceAgeCanvas.comboBarRect[1] = GameController.getRawTileValue(71, 5, 3);
        IceAgeCanvas.comboBarRect[2] = GameController.getRawTileValue(71, 5, 5);
        IceAgeCanvas.comboBarRect[3] = GameController.getRawTileValue(71, 5, 6);
        if (IceAgeCanvas.rewardRect == null) {
            IceAgeCanvas.rewardRect = new int[4];
        }
        IceAgeCanvas.rewardRect[0] = GameController.getRawTileValue(71, 9, 2);
        IceAgeCanvas.rewardRect[1] = GameController.getRawTileValue(71, 9, 3);
        IceAgeCanvas.rewardRect[2] = GameController.getRawTileValue(71, 9, 5);
        IceAgeCanvas.rewardRect[3] = GameController.getRawTileValue(71, 9, 6);
    }

    /**
     * Writes the terrain record: the tiles, the tile grid, then a point count and the points, or a
     * count of 0 when terrainPoints is null. Example: 20 tiles, a 10 by 10 grid and 3 points of 2
     * ints give 8 + 80 + 400 + 4 + 24 = 516 bytes.
     */
    static byte[] saveVillageMap() {
        int record_length = 0;
        int index = 0;
        record_length = 8 + IceAgeCanvas.terrainTiles.length * 4;
        record_length = record_length + IceAgeCanvas.terrainGrid.length * IceAgeCanvas.terrainGrid[0].length * 4;
        record_length = record_length + 4;
        if (null != IceAgeCanvas.terrainPoints) {
            record_length = record_length + IceAgeCanvas.terrainPoints.length * IceAgeCanvas.terrainPoints[0].length * 4;
        }
        byte[] record = new byte[record_length];
        index = writeRecordHeader(record);
        index = writeIntArray(IceAgeCanvas.terrainTiles, 1, record, index);
        index = writeIntArray(IceAgeCanvas.terrainGrid, 2, record, index);
        if (null != IceAgeCanvas.terrainPoints) {
            index = Platform.writeInt(record, index, IceAgeCanvas.terrainPoints.length);
            index = writeIntArray(IceAgeCanvas.terrainPoints, 2, record, index);
        } else {
            index = Platform.writeInt(record, index, 0);
        }
        saveRecord("iceagevillagef2", record, "Pursuit");
        return record;
    }

    /**
     * Routes a visit-state event: 0 sets up the scene, 1 updates it, 2 draws it and 3 tears it
     * down; other values do nothing.
     */
    public static void handleVisitState(int eCurrentState) {
        if (eCurrentState == 0) {
            startNewGame();
        } else if (eCurrentState == 1) {
            updateVillageScene();
        } else if (eCurrentState == 2) {
            renderStage();
        } else if (eCurrentState == 3) {
            cleanupScene();
        }
    }

    /**
     * The long counterpart of writeIntArray, eight bytes per value.
     */
    private static int writeLongArray(Object object, int length, byte[] array, int i) {
        if (length == 1) {
            long[] arrayRef = (long[]) (long[]) object;
            for (int m = 0; m < arrayRef.length; m++) {
                i = Platform.writeLong(array, i, arrayRef[m]);
            }
        } else if (length == 2) {
            long[][] arrayRef = (long[][]) (long[][]) object;
            for (int m = 0; m < arrayRef.length; m++) {
                for (int n = 0; n < arrayRef[0].length; n++) {
                    i = Platform.writeLong(array, i, arrayRef[m][n]);
                }
            }
        }
        return i;
    }

    /**
     * Reads objects in saveObjectsRecord's layout: after the slot list at 16 (a count byte plus
     * that many bytes) comes the object count, then objects whose first int is their type.
     * Example: a count byte of 2 moves index from 16 to 19, the object count sits at 19 to 22 and
     * the first object starts at 23.
     */
    static void loadVillageObjects(byte[] data) {
        int index = 16;
        byte i = Platform.readByte(data, index);
        index += 1 * (i + 1);
        int objectCount = Platform.readInt(data, index);
        index += 4;
        // objectCount is not decremented; the loop ends at the end of the buffer
        while (objectCount > 0 && index < data.length) {
            // The type is peeked without moving index; readState reads the whole object, type
            // included, and returns how many bytes it used.
            int objectType = Platform.readInt(data, index + 0);
            switch (objectType) {
                case 1:
                    index += ActorFactory.obtainActor().readState(data, index);
                    break;
                case 2:
                    index += ActorFactory.obtainActor().readState(data, index);
                    break;
                case 3:
                default:
                    // An unknown type is skipped as 24 bytes, the size saveObjectsRecord gives
                    // kind-four objects.
                    index += 24;
                    IceAgeCanvas.logMessage("Not know template in  rms_exec_loadVillageObj() ");
                    break;
                case 4:
                    index += ActorFactory.obtainActor().readState(data, index);
                    break;
            }
        }
    }

    private static void clearMinigameSprite() {
        IceAgeCanvas.rewardAnim = null;
    }

    /**
     * Raw system clock in milliseconds, without the timeOffset that currentTimeOffset adds.
     */
    public static long currentTimeMs() {
        long ttt = 0;
        ttt = System.currentTimeMillis();
        return ttt;
    }

    /**
     * Raises column targetLv of task row target to lv, but only when lv is above the value from
     * computeSlotValue (slot 1 for column 2, slot 0 otherwise); an equal or lower lv writes
     * nothing and sets no flag.
     */
    static void setLevelStat(int target, int targetLv, int lv) {
        int min = MissionController.computeSlotValue(0, -1);
        if (targetLv == 1) {
            min = MissionController.computeSlotValue(0, -1);
        } else if (targetLv == 2) {
            min = MissionController.computeSlotValue(1, -1);
        }
        if (min >= lv) {
            return;
        }
        IceAgeCanvas.taskStates[target][targetLv] = GameScreen.sameValue(lv);
        setFlag(8);
    }

    /**
     * In the reward state, draws the reward sprite once it exists.
     */
    private static void tickGame() {
        switch (IceAgeCanvas.miniState) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                if (IceAgeCanvas.rewardAnim != null) {
                    IceAgeCanvas.rewardAnim.update();
                }
                break;
            default:
                break;
        }
    }

    private static void showLevelInfo() {
        MapController.drawLayer(63, 0, 1, 0, 0, -1, -1);
    }

    /**
     * Draws the banner, then every map layer, then the alternate menu on top when it is active.
     */
    public static void endFrame() {
        showBannerStat();
        MapController.drawAllLayers();
        if (IceAgeCanvas.altMenuActive) {
            showAltMenu();
        }
    }

    /**
     * The reward is miniScore times the multiplier divided by 100, placed at rewardRect's centre
     * moved into map coordinates by the camera. Example: score 500 and multiplier 3 give 15.
     */
    private static void grantReward() {
        int x = IceAgeCanvas.rewardRect[0] + IceAgeCanvas.rewardRect[2] / 2;
        int y = IceAgeCanvas.rewardRect[1] + IceAgeCanvas.rewardRect[3] / 2;
        IdGenerator.placeActor(15001, IceAgeCanvas.miniScore * IceAgeCanvas.comboMultiplier / 100, (x + IceAgeCanvas.cameraX) * 100 / 100, (y + IceAgeCanvas.cameraY) * 100 / 100);
    }

    private static void clearVisitorAnims() {
        IceAgeCanvas.introAnim = null;
        IceAgeCanvas.visitorAnim = null;
        IceAgeCanvas.escapeAnim = null;
        IceAgeCanvas.hintAnim = null;
    }

    private static void showStatZero() {
        MapController.drawLayer(63, 2, 6 + computeStatRank(0), 0, 0, -1, -1);
    }

    private static void showStatOne() {
        MapController.drawLayer(63, 22, 26 + computeStatRank(1), 0, 0, -1, -1);
    }

    // writes the record length and format version, returns the first data offset
    private static int writeRecordHeader(byte[] array) {
        int index = 0;
        // The stored length is the whole array's size, which isValidRecord compares on load; the
        // second int is the constant 1.
        index = Platform.writeInt(array, index, array.length);
        index = Platform.writeInt(array, index, 1);
        return index;
    }

    private static void showAltMenu() {
        MapController.drawLayer(79, 0, 19, 0, 0, -1, -1);
    }

    /**
     * Resets every minigame counter and both drag points and reloads the layout rectangles, so a
     * new run starts at state 0 with no score, combo or reward.
     */
    public static void resetGameState() {
        IceAgeCanvas.miniState = 0;
        IceAgeCanvas.dragStart = new int[2];
        IceAgeCanvas.dragEnd = new int[2];
        IceAgeCanvas.miniElapsed = 0;
        IceAgeCanvas.comboProgress = 0;
        IceAgeCanvas.comboTimer = 0;
        IceAgeCanvas.comboMultiplier = 0;
        IceAgeCanvas.endTimer = 0;
        IceAgeCanvas.miniScore = 0;
        IceAgeCanvas.rewardGiven = false;
        IceAgeCanvas.rewardAnim = null;
        IceAgeCanvas.miniTotalScore = 0;
        IceAgeCanvas.miniTotalItems = 0;
        initLayoutRects();
    }

    /**
     * Reads the map record in saveMapRecord's layout into the existing item, slot and time arrays;
     * on an invalid record it returns false and leaves them unchanged.
     */
    static boolean loadMapRecord() {
        byte[] d = Platform.loadRecord("iceagevillagef7", "Pursuit");
        boolean hasRecord;
        if (!(hasRecord = isValidRecord(d))) {
            IceAgeCanvas.logMessage("Loading RMS chest... " + "!hasRecord"+!hasRecord);
            return false;
        }
        int index = 0;
        int dataLen = 0;
        // Offset 12 skips the header and the item count int.
        index = readIntArray(GameScreen.itemCounts, 1, d, 12);
        // The + 4 skips the slot row count written before the grid.
        index = readIntArray(GameScreen.itemOverrides, 1, d, index) + 4;
        index = readIntArray(GameScreen.slotState, 2, d, index);
        readLongSection(GameScreen.slotTime, 1, d, index);
        IceAgeCanvas.recordBuffer = null;
        return true;
    }

    /**
     * Builds hint text for menu 63 about the lowest-ranked stat: infoType 0 gives its text from
     * column 1 of statTextIds with {%0} replaced by the amount computeScoreDelta says is still
     * missing, infoType 1 the plain text from column 0. Other menu ids and info types give an
     * empty string.
     */
    public static String formatStatText(int statIndex, int infoType) {
        int statLvCheck = findCheapestStat();
        String text = "";
        int add1 = computeScoreDelta(statLvCheck);
        switch (statIndex) {
            case 63:
                if (infoType == 0) {
                    if (statLvCheck >= 0 && statLvCheck <= 4) {
                        String s = IceAgeCanvas.getText(IceAgeCanvas.statTextIds[statLvCheck][1]);
                        text = IceAgeCanvas.replaceToken(s, "{%0}", add1);
                    }
                } else if (infoType == 1) {
                    if (statLvCheck >= 0 && statLvCheck <= 4) {
                        text = IceAgeCanvas.getText(IceAgeCanvas.statTextIds[statLvCheck][0]);
                    }
                }
                break;
            default:
                break;
        }
        return text;
    }

    /**
     * True when any actor in cell lists 0 to 7 is a building in state 2 or 3 or a field in state
     * 2, the same states handleCapture collects from.
     */
    public static boolean hasActiveUnit() {
        for (int templateId = 0; templateId < 8; templateId++) {
            VillageObject cc = VillageObject.cellHeads[templateId];
            while (cc != null) {
                if (cc.isBuilding()) {
                    if (cc.state == 2) {
                        return true;
                    } else if (cc.state == 3) {
                        return true;
                    }
                } else if (cc.isField()) {
                    if (cc.state == 2) {
                        return true;
                    }
                }
                cc = cc.nextInCell;
            }
        }
        return false;
    }

    /**
     * Draws the sweep panel: the combo bar filled in tenths, the multiplier as "x" and a number,
     * and the remaining time while any is left. Example: a bar 200 wide at progress 4 fills 200 *
     * 4 / 10 = 80.
     */
    private static void drawResultPanel() {
        LoadManager.drawSprite(Platform.graphics, 71, 1, 2);
        int percent = 10;
        Platform.fillRect(Platform.graphics, IceAgeCanvas.comboBarRect[0], IceAgeCanvas.comboBarRect[1], IceAgeCanvas.comboBarRect[2] * IceAgeCanvas.comboProgress / percent, IceAgeCanvas.comboBarRect[3]);
        IceAgeCanvas.drawMapCell(71, 3);
        Platform.setClip(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
        String s = "x" + IceAgeCanvas.comboMultiplier;
        IceAgeCanvas.drawText(Platform.graphics, s, 71, 4);
        if (10000 - IceAgeCanvas.miniElapsed > 0) {
            IceAgeCanvas.drawMapCell(71, 6);
            s = GameScreen.formatTime(10000 - IceAgeCanvas.miniElapsed);
            IceAgeCanvas.drawText(Platform.graphics, s, 71, 8);
            IceAgeCanvas.drawMapCell(71, 7);
        }
    }

    /**
     * Key handling for the visitor: while it flees (phase 2) keys 11 and 5 catch it; before that,
     * key 10 for a visitor from the left or key 12 for one from the right scares it and reports
     * mission event 14.
     */
    private static void checkInputEvents() {
        int key = Platform.getLastKey();
        if (IceAgeCanvas.visitorPhase == 2) {
            if (key == 11 || key == 5) {
                IceAgeCanvas.visitorTapped = true;
                return;
            }
        } else if (key == 10 && IceAgeCanvas.fromLeft) {
            IceAgeCanvas.visitorScared = true;
            IceAgeCanvas.checkMissionFinish(14, -1);
            return;
        } else if (key == 12 && !IceAgeCanvas.fromLeft) {
            IceAgeCanvas.visitorScared = true;
            IceAgeCanvas.checkMissionFinish(14, -1);
            return;
        }
    }

    /**
     * The touch side of checkInputEvents: a tap on the visitor scares it off, and once it flees
     * (phase 2) a tap on the fleeing sprite catches it.
     */
    private static void checkTouchTargets() {
        if (Platform.isPointerPressed()) {
            if (IceAgeCanvas.visitorPhase == 2) {
                int[] r = new int[4];
                // getRect fills r with two corners, so width and height are the differences passed
                // to isPointerInRect.
                IceAgeCanvas.sprites[135].getRect(r, IceAgeCanvas.escapeAnim.animation, IceAgeCanvas.escapeAnim.frame, IceAgeCanvas.escapeAnim.x, IceAgeCanvas.escapeAnim.y, 0);
                if (Platform.isPointerInRect(r[0], r[1], r[2] - r[0], r[3] - r[1])) {
                    IceAgeCanvas.visitorTapped = true;
                }
                return;
            }
            if (IceAgeCanvas.visitorAnim != null) {
                int[] r = new int[4];
                IceAgeCanvas.sprites[135].getRect(r, IceAgeCanvas.visitorAnim.animation, IceAgeCanvas.visitorAnim.frame, IceAgeCanvas.visitorAnim.x, IceAgeCanvas.visitorAnim.y, 0);
                if (Platform.isPointerInRect(r[0], r[1], r[2] - r[0], r[3] - r[1])) {
                    IceAgeCanvas.visitorScared = true;
                    IceAgeCanvas.checkMissionFinish(14, -1);
                }
            }
        }
    }

    private static void openAltMenu() {
        MapController.executeAction(79, -1, -1);
    }

    /**
     * Overwrites the seven records with 1 byte each. Under 8 bytes fails isValidRecord, so their
     * loaders take the no-record path until they are saved again.
     */
    private static void touchAllRecords() {
        byte[] tmp = new byte[1];
        // RMSHeader is not among the records touched, so validateHeader still finds its version
        // afterwards.
        saveRecord("iceagevillagef1", tmp, "Pursuit");
        saveRecord("iceagevillagef2", tmp, "Pursuit");
        saveRecord("iceagevillagef3", tmp, "Pursuit");
        saveRecord("iceagevillagef5", tmp, "Pursuit");
        saveRecord("iceagevillagef6", tmp, "Pursuit");
        saveRecord("iceagevillagef4", tmp, "Pursuit");
        saveRecord("iceagevillagef7", tmp, "Pursuit");
    }

    /**
     * The byte counterpart of readIntArray: fills the existing array in place and returns the
     * offset after the last byte.
     */
    private static int readByteArray(Object object, int length, byte[] array, int i) {
        if (length == 1) {
            byte[] arrayRef = (byte[]) (byte[]) object;
            for (int m = 0; m < arrayRef.length; m++) {
                arrayRef[m] = Platform.readByte(array, i);
                i++;
            }
        } else if (length == 2) {
            byte[][] arrayRef = (byte[][]) (byte[][]) object;
            for (int m = 0; m < arrayRef.length; m++) {
                for (int n = 0; n < arrayRef[0].length; n++) {
                    arrayRef[m][n] = Platform.readByte(array, i);
                    i++;
                }
            }
        }
        return i;
    }

    /**
     * Spawns snow at random intervals while the player is at the base level in village state 0
     * with fewer than 10 snow and no visitor due. A nextSnowTime of -1 means nothing is scheduled;
     * leaving those conditions resets it, so the wait starts over later.
     */
    public static void updateSnowTimer() {
        if (GameWorld.isAtBaseLevel() && 0 == IceAgeCanvas.currentState && IceAgeCanvas.snowCount < 10 && !IceAgeCanvas.visitorDue) {
            long now = currentTimeOffset();
            if (IceAgeCanvas.nextSnowTime < 0L) {
                IceAgeCanvas.nextSnowTime = now;
                // A random number of minutes from randomRange(5, 11), in milliseconds: 7 gives
                // 420000.
                long next = Platform.randomRange(5, 11) * 60 * 1000;
                IceAgeCanvas.nextSnowTime += next;
            }
            // Once due, the schedule resets to -1 so the next call picks a new interval.
            if (now > IceAgeCanvas.nextSnowTime) {
                IceAgeCanvas.nextSnowTime = -1L;
                SnowSpawner.spawnSnow();
                IceAgeCanvas.logMessage("cActor.Snow_Add()");
            }
        } else {
            IceAgeCanvas.nextSnowTime = -1L;
        }
    }

    /**
     * Runs the tutorial pointer while the tutorial is pending and showing: the first frame creates
     * the sprite and centres the camera 200 px above the focus point, later frames animate it
     * beside tutorialX and tutorialY. Any key ends the tutorial, restores the panel and menu and
     * saves the campaign record so tutorialPending stays false after a restart.
     */
    public static void updateBonusPanel() {
        if (IceAgeCanvas.tutorialPending && IceAgeCanvas.tutorialShowing) {
            if (IceAgeCanvas.tutorialAnim == null) {
                IceAgeCanvas.tutorialAnim = new Sprite(IceAgeCanvas.sprites[136], IceAgeCanvas.tutorialX, IceAgeCanvas.tutorialY);
                IceAgeCanvas.tutorialAnim.setAnim(3, -1);
                GameController.centerOnPoint(500, IceAgeCanvas.focusX, IceAgeCanvas.focusY - 200);
            }
            if (IceAgeCanvas.tutorialAnim != null) {
                IceAgeCanvas.tutorialAnim.updateFrame(Platform.frameDelta);
                if (IceAgeCanvas.tutorialTarget != null) {
                    IceAgeCanvas.tutorialTarget.refresh();
                }
                IceAgeCanvas.tutorialAnim.setPosition(IceAgeCanvas.tutorialX + 25, IceAgeCanvas.tutorialY - 50);
            }
            if (Platform.getLastKey() != -1) {
                IceAgeCanvas.tutorialPending = false;
                IceAgeCanvas.tutorialShowing = false;
                IceAgeCanvas.tutorialTarget = null;
                GameController2.setPanelVisible(true);
                GameController2.setMenuVisible(true);
                saveCampaignRecord();
            }
        }
    }

    /**
     * The visitor reward is hp times 100, scaled to 90 % for hp up to 11, 110 % up to 35 and 150 %
     * above. Example: hp 20 gives 20 * 100 * 110 / 100 = 2200; hp 11 gives 990.
     */
    private static int computeRewardAmount() {
        int hp = GameScreen.getStat(0);
        int money = 0;
        if (hp <= 11) {
            money = hp * 100 * 90 / 100;
        } else if (hp <= 35) {
            money = hp * 100 * 110 / 100;
        } else {
            money = hp * 100 * 150 / 100;
        }
        return money;
    }

    /**
     * Platform time shifted by timeOffset; the snow and visit timers and the objects record use
     * this clock.
     */
    public static long currentTimeOffset() {
        return Platform.currentTime() + IceAgeCanvas.timeOffset;
    }

    /**
     * The long counterpart of readIntArray: fills the existing array in place, eight bytes per
     * value, and returns the next offset.
     */
    public static int readLongSection(Object object, int length, byte[] array, int i) {
        if (length == 1) {
            long[] arrayRef = (long[]) (long[]) object;
            for (int m = 0; m < arrayRef.length; m++) {
                arrayRef[m] = Platform.readLong(array, i);
                i += 8;
            }
        } else if (length == 2) {
            long[][] arrayRef = (long[][]) (long[][]) object;
            for (int m = 0; m < arrayRef.length; m++) {
                for (int n = 0; n < arrayRef[0].length; n++) {
                    arrayRef[m][n] = Platform.readLong(array, i);
                    i += 8;
                }
            }
        }
        return i;
    }

    /**
     * Sets the mask's bits in saveFlags; setFlagClear removes them and clearFlags drops all of
     * them.
     */
    public static void setFlag(int flag) {
        IceAgeCanvas.saveFlags |= flag;
    }

    private static void showStatTwo() {
        MapController.drawLayer(63, 32, 36 + computeStatRank(2), 0, 0, -1, -1);
    }

    /**
     * After a load, drops the reward sprite and rewrites the campaign record, advances stage 1 of
     * mission 3 when that mission is active, reports mission event 27 with -1, 1 and 3, and clears
     * pendingFinish.
     */
    public static void restoreAfterLoad() {
        clearMinigameSprite();
        saveCampaignRecord();
        if (MissionController.findActiveMissionIndex() == 3 && GameController3.isStage(1)) {
            GameController3.advanceStage();
        }
        IceAgeCanvas.checkMissionFinish(27, -1);
        IceAgeCanvas.checkMissionFinish(27, 1);
        IceAgeCanvas.checkMissionFinish(27, 3);
        if (IceAgeCanvas.pendingFinish) {
            IceAgeCanvas.pendingFinish = false;
        }
    }

    /**
     * Store failures, a full store or any other exception, are logged and swallowed, so a failed
     * save never reaches the caller.
     */
    private static void saveRecord(String recordKey, byte[] data, String namespace) {
        try {
            Platform.saveRecord(recordKey, data, namespace);
            return;
        } catch (RecordStoreFullException ex) {
            GameController.logError(ex);
            return;
        } catch (Exception e2) {
            Exception ex = e2;
            GameController.logError(ex);
            return;
        }
    }

    /**
     * Handles the tier menu: a moved tier selection updates the selected column and row; key 19
     * runs action 65, and keys 5, 11 or 18 run the selected tier entry's action.
     */
    private static void handleMenuInput() {
        MapController.dispatchAction(64, 0, 65, 0, 0, -1);
        if (ShopMenu.moveTierSelection()) {
            IceAgeCanvas.selectedCol = 64;
            IceAgeCanvas.selectedRow = IceAgeCanvas.tierTable[IceAgeCanvas.tierRow][IceAgeCanvas.tierColumn];
        }
        int keyIndex = Platform.getLastKey();
        if (keyIndex == 19) {
            MapController.executeAction(64, 65, -1);
        }
        if (keyIndex == 5 || keyIndex == 11 || keyIndex == 18) {
            MapController.executeAction(64, IceAgeCanvas.tierTable[IceAgeCanvas.tierRow][IceAgeCanvas.tierColumn], -1);
        }
    }

    /**
     * Reads the terrain record in saveVillageMap's layout into the existing tile and grid arrays.
     */
    static boolean loadTerrainRecord() {
        byte[] d;
        IceAgeCanvas.recordBuffer = d = Platform.loadRecord("iceagevillagef2", "Pursuit");
        boolean hasRecord;
        if (!(hasRecord = isValidRecord(d))) {
            IceAgeCanvas.logMessage("Loading RMS chest... " + "!hasRecord"+!hasRecord);
            return false;
        }
        int index = 0;
        index = readIntArray(IceAgeCanvas.terrainTiles, 1, IceAgeCanvas.recordBuffer, 8);
        index = readIntArray(IceAgeCanvas.terrainGrid, 2, IceAgeCanvas.recordBuffer, index);
        int len;
        // Points are reread only for a positive count; terrainPoints is reallocated with 2 ints
        // per point, so saved points must be 2 wide, and a count of 0 leaves terrainPoints as it
        // was.
        if ((len = Platform.readInt(IceAgeCanvas.recordBuffer, index)) > 0) {
            index += 4;
            IceAgeCanvas.terrainPoints = new int[len][2];
            index = readIntArray(IceAgeCanvas.terrainPoints, 2, IceAgeCanvas.recordBuffer, index);
        }
        IceAgeCanvas.recordBuffer = null;
        return true;
    }

    /**
     * Reads the visitor rectangle, the door rectangle and visitorY from getRawTileValue(61, row,
     * column) rows 0, 1 and 2, reusing existing arrays.
     */
    private static void initCounters() {
        if (IceAgeCanvas.visitorRect == null) {
            IceAgeCanvas.visitorRect = new int[4];
        }
        IceAgeCanvas.visitorRect[0] = GameController.getRawTileValue(61, 0, 2);
        IceAgeCanvas.visitorRect[1] = GameController.getRawTileValue(61, 0, 3);
        IceAgeCanvas.visitorRect[2] = GameController.getRawTileValue(61, 0, 5);
        IceAgeCanvas.visitorRect[3] = GameController.getRawTileValue(61, 0, 6);
        if (IceAgeCanvas.doorRect == null) {
            IceAgeCanvas.doorRect = new int[4];
        }
        IceAgeCanvas.doorRect[0] = GameController.getRawTileValue(61, 1, 2);
        IceAgeCanvas.doorRect[1] = GameController.getRawTileValue(61, 1, 3);
        IceAgeCanvas.doorRect[2] = GameController.getRawTileValue(61, 1, 5);
        IceAgeCanvas.doorRect[3] = GameController.getRawTileValue(61, 1, 6);
        IceAgeCanvas.visitorY = GameController.getRawTileValue(61, 2, 3);
    }

    /**
     * Gives the bytes one section needs so saveAllRecords can size its array before writing
     * anything; every string counts a four-byte length plus its getBytes length.
     */
    private static int sizeOfSection(int sectionId) {
        int length = 0;
        switch (sectionId) {
            case 0:
                length = GameScreen.maxStats.length * 4;
                break;
            case 1:
                // Section 1 reserves the social score, each length or count int, and the string
                // and id bytes.
                length += 4;
                length = length + 4;
                if (null != IceAgeCanvas.playerName) {
                    length += IceAgeCanvas.playerName.getBytes().length;
                }
                length += 4;
                if (null != IceAgeCanvas.profileTitle) {
                    length += IceAgeCanvas.profileTitle.getBytes().length;
                }
                length += 4;
                if (null != IceAgeCanvas.friendNames) {
                    for (int i = 0; i < IceAgeCanvas.friendNames.length; i++) {
                        length += 4;
                        length += IceAgeCanvas.friendNames[i].getBytes().length;
                    }
                }
                length += 4;
                if (null != IceAgeCanvas.friendIds) {
                    length += IceAgeCanvas.friendIds.length * 8;
                }
                length += 4;
                length += 4;
                break;
            case 2:
                // Like the writer, sections 2 and 4 take profileText and messageTitle as non-null.
                length = 0 + IceAgeCanvas.profileText.getBytes().length * 1;
                length += 4;
                break;
            case 3:
                length += 12;
                break;
            case 4:
                length = 0 + IceAgeCanvas.messageTitle.getBytes().length * 1;
                length += 4;
                for (int i = 0; i < IceAgeCanvas.messageLines.length; i++) {
                    if (null != IceAgeCanvas.messageLines[i]) {
                        length += IceAgeCanvas.messageLines[i].getBytes().length * 1;
                    }
                    length += 4;
                }
                for (int i = 0; i < IceAgeCanvas.messageTimes.length; i++) {
                    for (int k = 0; k < 4; k++) {
                        length += 8;
                    }
                }
                break;
            case 5:
                length++;
                break;
            case 6:
                length += 4;
                break;
            case 7:
                length++;
                break;
            case 8:
                length += 4;
                for (int i = 0; i < IceAgeCanvas.friendCount; i++) {
                    length += 4;
                    length += IceAgeCanvas.friendEntries[i].getBytes().length;
                }
                break;
            case 9:
                length += 4;
                break;
            case 10:
                length += 12;
                break;
            default:
                break;
        }
        return length;
    }

    /**
     * Reads one section at offset into the IceAgeCanvas fields and returns the offset after it,
     * mirroring writeSaveSection byte for byte. A string or list with a count of 0 or less is
     * skipped, and its field keeps its current value.
     */
    private static int readSectionData(int sectionId, byte[] buffer, int offset) {
        int length = 0;
        int index = offset;
        switch (sectionId) {
            case 0:
                index = readIntArray(GameScreen.maxStats, 1, buffer, index);
                // currentStats starts as a copy of the loaded maxStats.
                System.arraycopy(GameScreen.maxStats, 0, GameScreen.currentStats, 0, GameScreen.maxStats.length);
                break;
            case 1:
                IceAgeCanvas.socialScore = Platform.readInt(buffer, index);
                IceAgeCanvas.socialScoreShown = IceAgeCanvas.socialScore;
                index += 4;
                length = Platform.readInt(buffer, index);
                index += 4;
                if (length > 0) {
                    byte[] b2 = new byte[length];
                    index = readByteArray(b2, 1, buffer, index);
                    IceAgeCanvas.playerName = new String(b2);
                    IceAgeCanvas.playerName.trim();
                }
                length = Platform.readInt(buffer, index);
                index += 4;
                if (length > 0) {
                    byte[] b2 = new byte[length];
                    index = readByteArray(b2, 1, buffer, index);
                    IceAgeCanvas.profileTitle = new String(b2);
                    IceAgeCanvas.profileTitle.trim();
                }
                length = Platform.readInt(buffer, index);
                index += 4;
                if (length > 0) {
                    IceAgeCanvas.friendNames = new String[length];
                    for (int i = 0; i < length; i++) {
                        int len = Platform.readInt(buffer, index);
                        index += 4;
                        byte[] b2 = new byte[len];
                        index = readByteArray(b2, 1, buffer, index);
                        IceAgeCanvas.friendNames[i] = new String(b2);
                        IceAgeCanvas.friendNames[i].trim();
                    }
                }
                length = Platform.readInt(buffer, index);
                index += 4;
                if (length > 0) {
                    IceAgeCanvas.friendIds = new long[length];
                    for (int i = 0; i < length; i++) {
                        IceAgeCanvas.friendIds[i] = Platform.readLong(buffer, index);
                        index += 8;
                    }
                }
                break;
            case 2:
                length = Platform.readInt(buffer, index);
                index += 4;
                if (length > 0) {
                    byte[] b2 = new byte[length];
                    index = readByteArray(b2, 1, buffer, index);
                    IceAgeCanvas.profileText = new String(b2);
                    IceAgeCanvas.profileText.trim();
                }
                break;
            case 3:
                IceAgeCanvas.savedTotal = Platform.readInt(buffer, index);
                index += 4;
                IceAgeCanvas.savedBest = Platform.readInt(buffer, index);
                index += 4;
                IceAgeCanvas.savedLevel = Platform.readInt(buffer, index);
                index += 4;
                break;
            case 4:
                length = Platform.readInt(buffer, index);
                index += 4;
                if (length > 0) {
                    byte[] b2 = new byte[length];
                    index = readByteArray(b2, 1, buffer, index);
                    IceAgeCanvas.messageTitle = new String(b2);
                }
                // Each line's length is read even when it is 0; only a positive length replaces
                // the line.
                for (int i = 0; i < IceAgeCanvas.messageLines.length; i++) {
                    length = Platform.readInt(buffer, index);
                    index += 4;
                    if (length == 0) {
                        continue;
                    }
                    byte[] b2 = new byte[length];
                    index = readByteArray(b2, 1, buffer, index);
                    IceAgeCanvas.messageLines[i] = new String(b2);
                }
                for (int i = 0; i < IceAgeCanvas.messageTimes.length; i++) {
                    for (int k = 0; k < 4; k++) {
                        IceAgeCanvas.messageTimes[i][k] = Platform.readLong(buffer, index);
                        index += 8;
                    }
                }
                break;
            case 5:
                IceAgeCanvas.messageFlag = readFlag(buffer, index);
                index++;
                break;
            case 6:
                length = Platform.readInt(buffer, index);
                IceAgeCanvas.logMessage("=======================  load BUFF_TYPE_FAKE_MSG :   length =   " + length);
                index += 4;
                if (length > 0) {
                    IceAgeCanvas.logMessage("=======================  load BUFF_TYPE_FAKE_MSG :   length =   " + length);
                    IceAgeCanvas.fakeMessageCount = length;
                }
                break;
            case 7:
                IceAgeCanvas.buffFlag = readFlag(buffer, index);
                index++;
                break;
            case 8:
                // Sections 8, 9 and 10 are skipped when the buffer ends before them, so a shorter
                // record keeps the current friend entries, daily counter and social counts.
                if (buffer.length <= index) {
                    break;
                }
                IceAgeCanvas.friendCount = Platform.readInt(buffer, index);
                index += 4;
                if (IceAgeCanvas.friendCount > 0) {
                    IceAgeCanvas.friendEntries = new String[IceAgeCanvas.friendCount];
                    for (int i = 0; i < IceAgeCanvas.friendCount; i++) {
                        int len = Platform.readInt(buffer, index);
                        index += 4;
                        byte[] b2 = new byte[len];
                        index = readByteArray(b2, 1, buffer, index);
                        IceAgeCanvas.friendEntries[i] = new String(b2);
                        IceAgeCanvas.friendEntries[i].trim();
                    }
                    KungfuFishGame.pruneRecentEntries();
                }
                break;
            case 9:
                if (buffer.length <= index) {
                } else {
                    IceAgeCanvas.dailyCounter = Platform.readInt(buffer, index);
                    index += 4;
                }
                break;
            case 10:
                if (buffer.length <= index) {
                } else {
                    IceAgeCanvas.socialBeVisit = Platform.readInt(buffer, index);
                    index += 4;
                    IceAgeCanvas.socialBePraise = Platform.readInt(buffer, index);
                    index += 4;
                    IceAgeCanvas.socialBeTreed = Platform.readInt(buffer, index);
                    index += 4;
                    IceAgeCanvas.logMessage("==========   RMS_Load   s_Social_Be_Treed = " + IceAgeCanvas.socialBeTreed);
                    IceAgeCanvas.logMessage("==========   RMS_Load   s_Social_Be_praise = " + IceAgeCanvas.socialBePraise);
                    IceAgeCanvas.logMessage("==========   RMS_Load   s_Social_Be_visit = " + IceAgeCanvas.socialBeVisit);
                    // The loaded socialBeTreed also becomes the social score and its shown value,
                    // replacing what section 1 set.
                    IceAgeCanvas.socialScore = IceAgeCanvas.socialBeTreed;
                    IceAgeCanvas.socialScoreShown = IceAgeCanvas.socialScore;
                    break;
                }
            default:
                break;
        }
        return index;
    }

    /**
     * Drops the visitor scene sprites and writes the campaign record so the catch result and
     * first-visit state persist.
     */
    public static void cleanupScene() {
        IceAgeCanvas.arrowAnim = null;
        IceAgeCanvas.pointerAnim = null;
        clearVisitorAnims();
        saveCampaignRecord();
    }

    /**
     * Sets up a visitor scene: loads resource "/7" and sprite 135, clears input and every visitor
     * flag, starts the escape speed at -10, then reads the layout and picks the entry side;
     * initViewportPositions overrides the fromLeft reset made here.
     */
    public static void startNewGame() {
        Platform.openResource("/7");
        ShopMenu.loadSprite(135);
        Platform.resetInput();
        IceAgeCanvas.visitState = 0;
        IceAgeCanvas.escapeX = 0;
        IceAgeCanvas.escapeY = 0;
        IceAgeCanvas.fromLeft = false;
        IceAgeCanvas.visitorReady = false;
        IceAgeCanvas.visitorScared = false;
        IceAgeCanvas.escapeDone = false;
        IceAgeCanvas.visitorLeft = false;
        IceAgeCanvas.visitorTapped = false;
        IceAgeCanvas.escapeSpeedY = -10;
        IceAgeCanvas.escapeSpeedX = 0;
        initCounters();
        initViewportPositions();
    }

    /**
     * Per-tick check while not suspended: with the game unpaused at the base level it reports
     * mission event 2 for the active sprite's row cost, and event 6 when the current mission's
     * column 13 is 6 and the item in column 19 has a count of 4, then sets save flags 16 and 32
     * and calls clearGameData. autoSaving is true only during this call.
     */
    public static void tickGameState() {
        if (IceAgeCanvas.suspended) {
            return;
        }
        IceAgeCanvas.autoSaving = true;
        if (!GameController3.isPaused() && GameWorld.isAtBaseLevel()) {
            if (GameScreen.activeSprite != null) {
                IceAgeCanvas.checkMissionFinish(2, GameScreen.rowCosts[GameScreen.rowOffset][0]);
            }
            int loadedPlayerIdx;
            if ((loadedPlayerIdx = MissionController.getCurrentMissionIndex()) >= 0 && IceAgeCanvas.taskArray[loadedPlayerIdx][13] == 6 && IceAgeCanvas.taskArray[loadedPlayerIdx][19] >= 0 && GameScreen.getCount(IceAgeCanvas.taskArray[loadedPlayerIdx][19]) == 4) {
                IceAgeCanvas.checkMissionFinish(6, IceAgeCanvas.taskArray[loadedPlayerIdx][19]);
            }
            setFlag(48);
            clearGameData();
        }
        IceAgeCanvas.autoSaving = false;
    }

    /**
     * Reads the task grid written by saveVillageRecord from offset 8 into the existing taskStates.
     */
    static boolean loadLevelRecord() {
        byte[] d;
        IceAgeCanvas.recordBuffer = d = Platform.loadRecord("iceagevillagef3", "Pursuit");
        boolean hasRecord;
        if (!(hasRecord = isValidRecord(d))) {
            IceAgeCanvas.logMessage("Loading RMS chest... " + "!hasRecord"+!hasRecord);
            return false;
        }
        readIntArray(IceAgeCanvas.taskStates, 2, IceAgeCanvas.recordBuffer, 8);
        IceAgeCanvas.recordBuffer = null;
        return true;
    }

    /**
     * Sizes the record as the header plus every section's sizeOfSection, then writes sections 0 to
     * 10 in the order loadTimerRecord reads them.
     */
    static byte[] saveAllRecords() {
        int index = 0;
        int diskFullBackup = 8 + sizeOfSection(0) + sizeOfSection(1) + sizeOfSection(2) + sizeOfSection(3) + sizeOfSection(4) + sizeOfSection(5) + sizeOfSection(6) + sizeOfSection(7) + sizeOfSection(8) + sizeOfSection(9) + sizeOfSection(10);
        byte[] record = new byte[diskFullBackup];
        index = writeRecordHeader(record);
        index = writeSaveSection(0, record, index);
        index = writeSaveSection(1, record, index);
        index = writeSaveSection(2, record, index);
        index = writeSaveSection(3, record, index);
        index = writeSaveSection(4, record, index);
        index = writeSaveSection(5, record, index);
        index = writeSaveSection(6, record, index);
        index = writeSaveSection(7, record, index);
        index = writeSaveSection(8, record, index);
        index = writeSaveSection(9, record, index);
        index = writeSaveSection(10, record, index);
        saveRecord("iceagevillagef5", record, "Pursuit");
        return record;
    }

    /**
     * First-visit defaults used when no campaign record is found: no catch, no visit time, no
     * visitor slot or target, first visit and tutorial pending, and an encoded bonus of 0.
     */
    static void resetDefaults() {
        IceAgeCanvas.visitorCaught = false;
        IceAgeCanvas.lastVisitTime = 0L;
        IceAgeCanvas.visitorSlot = -1;
        IceAgeCanvas.visitorTarget = -1;
        IceAgeCanvas.firstVisit = true;
        IceAgeCanvas.tutorialPending = true;
        IceAgeCanvas.encodedBonus = GameScreen.sameValue(0);
        IceAgeCanvas.bonusClaimed = false;
    }

    /**
     * Returns whether a four-byte version record existed; if not, writes the current version and
     * returns false. Example: stored bytes 1, 2, 3, 4 are logged as version 1234.
     */
    static boolean validateHeader() {
        byte[] d = Platform.loadRecord("RMSHeader", "");
        boolean hasRecord = true;
        if (d == null || d.length != 4) {
            hasRecord = false;
        }
        if (!hasRecord) {
            saveVersionHeader();
        } else {
            byte version1 = Platform.readByte(d, 0);
            byte version2 = Platform.readByte(d, 1);
            byte version3 = Platform.readByte(d, 2);
            byte version4 = Platform.readByte(d, 3);
            IceAgeCanvas.logMessage("RMS Package Version : " + (version1 * 1000 + version2 * 100 + version3 * 10 + version4));
        }
        return hasRecord;
    }

    /**
     * Drives the scene sprites by delta: state 2 creates and plays the intro once, state 3 builds
     * the visitor sprite for the current phase whenever it is null and advances every sprite that
     * exists.
     */
    private static void updateOverlay(int delta) {
        switch (IceAgeCanvas.visitState) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                if (IceAgeCanvas.introAnim == null) {
                    IceAgeCanvas.introAnim = new Sprite(IceAgeCanvas.sprites[135], IceAgeCanvas.startX, IceAgeCanvas.startY);
                    if (IceAgeCanvas.fromLeft) {
                        IceAgeCanvas.introAnim.setAnim(1, 1);
                    } else {
                        IceAgeCanvas.introAnim.setAnim(0, 1);
                    }
                    IceAgeCanvas.playSound(50, 1);
                }
                // A finished intro is no longer advanced.
                if (IceAgeCanvas.introAnim.isDone()) {
                    return;
                }
                IceAgeCanvas.introAnim.updateFrame(delta);
                break;
            case 3:
                // The hint sprite is created only on a first visit, 150 px above the visitor, and
                // later follows the fleeing sprite 50 px above it.
                if (IceAgeCanvas.firstVisit && IceAgeCanvas.hintAnim == null) {
                    IceAgeCanvas.hintAnim = new Sprite(IceAgeCanvas.sprites[136], IceAgeCanvas.visitorX, IceAgeCanvas.visitorY - 150);
                    IceAgeCanvas.hintAnim.setAnim(3, -1);
                }
                // setVisitorPhase nulls visitorAnim, so the sprite for the new phase is built here
                // on the next frame.
                if (IceAgeCanvas.visitorAnim == null) {
                    switch (IceAgeCanvas.visitorPhase) {
                        case 0:
                            IceAgeCanvas.visitorAnim = new Sprite(IceAgeCanvas.sprites[135], IceAgeCanvas.startX, IceAgeCanvas.startY);
                            if (IceAgeCanvas.fromLeft) {
                                // On a first visit the entrance animation gets -1 instead of 1 as
                                // its second argument, and updateVisitor never marks a first-visit
                                // visitor as left.
                                if (IceAgeCanvas.firstVisit) {
                                    IceAgeCanvas.visitorAnim.setAnim(1, -1);
                                } else {
                                    IceAgeCanvas.visitorAnim.setAnim(1, 1);
                                }
                            } else if (IceAgeCanvas.firstVisit) {
                                IceAgeCanvas.visitorAnim.setAnim(0, -1);
                            } else {
                                IceAgeCanvas.visitorAnim.setAnim(0, 1);
                            }
                            IceAgeCanvas.playSound(50, 1);
                            break;
                        case 1:
                            IceAgeCanvas.visitorAnim = new Sprite(IceAgeCanvas.sprites[135], IceAgeCanvas.visitorX, IceAgeCanvas.visitorY);
                            // randomRange(0, 4): 1 picks animation 3, 2 picks 4 and any other
                            // value 5.
                            int iii = Platform.randomRange(0, 4);
                            if (iii == 1) {
                                IceAgeCanvas.visitorAnim.setAnim(3, 1);
                            } else if (iii == 2) {
                                IceAgeCanvas.visitorAnim.setAnim(4, 1);
                            } else {
                                IceAgeCanvas.visitorAnim.setAnim(5, 1);
                            }
                            break;
                        case 2:
                            // In phase 2 the visitor sprite is replaced by the fleeing sprite,
                            // created once at escapeX and escapeY.
                            IceAgeCanvas.visitorAnim = null;
                            if (IceAgeCanvas.escapeAnim == null) {
                                IceAgeCanvas.escapeAnim = new Sprite(IceAgeCanvas.sprites[135], IceAgeCanvas.escapeX, IceAgeCanvas.escapeY);
                                IceAgeCanvas.escapeAnim.setAnim(6, -1);
                                IceAgeCanvas.playSound(52, 1);
                            }
                            IceAgeCanvas.playSound(53, 1);
                            break;
                        default:
                            break;
                    }
                }
                if (null != IceAgeCanvas.visitorAnim) {
                    IceAgeCanvas.visitorAnim.updateFrame(delta);
                }
                if (null != IceAgeCanvas.arrowAnim) {
                    IceAgeCanvas.arrowAnim.updateFrame(delta);
                }
                if (null != IceAgeCanvas.pointerAnim) {
                    IceAgeCanvas.pointerAnim.updateFrame(delta);
                }
                if (null != IceAgeCanvas.escapeAnim) {
                    IceAgeCanvas.escapeAnim.setPosition(IceAgeCanvas.escapeX, IceAgeCanvas.escapeY);
                    IceAgeCanvas.escapeAnim.updateFrame(delta);
                }
                if (null != IceAgeCanvas.hintAnim) {
                    if (null != IceAgeCanvas.escapeAnim) {
                        IceAgeCanvas.hintAnim.setPosition(IceAgeCanvas.escapeX, IceAgeCanvas.escapeY - 50);
                    } else {
                        IceAgeCanvas.hintAnim.setPosition(IceAgeCanvas.visitorX, IceAgeCanvas.visitorY - 150);
                    }
                    IceAgeCanvas.hintAnim.updateFrame(delta);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the options record at saveOptionRecord's offsets; without a valid record it applies
     * the defaults and returns false.
     */
    static boolean loadOptionRecord() {
        byte[] d;
        IceAgeCanvas.recordBuffer = d = Platform.loadRecord("iceagevillagef1", "Pursuit");
        boolean hasRecord;
        if (!(hasRecord = isValidRecord(d))) {
            setDefaultOptions();
            return false;
        }
        int index = 8;
        // The pause state saved at offset 8 is loaded into tutorialRunning.
        IceAgeCanvas.tutorialRunning = readFlag(IceAgeCanvas.recordBuffer, index);
        index += 4;
        IceAgeCanvas.firstOption = readFlag(IceAgeCanvas.recordBuffer, index);
        index++;
        IceAgeCanvas.secondOption = readFlag(IceAgeCanvas.recordBuffer, index);
        index++;
        IceAgeCanvas.thirdOption = readFlag(IceAgeCanvas.recordBuffer, index);
        index++;
        IceAgeCanvas.fourthOption = readFlag(IceAgeCanvas.recordBuffer, index);
        index++;
        IceAgeCanvas.fifthOption = readFlag(IceAgeCanvas.recordBuffer, index);
        index++;
        // Skips from 17 past the constant bytes, the zero long and three unused bytes to playCount
        // at 30.
        index += 13;
        IceAgeCanvas.playCount = Platform.readInt(IceAgeCanvas.recordBuffer, index);
        index += 4;
        IceAgeCanvas.firstPlayTime = Platform.readLong(IceAgeCanvas.recordBuffer, index);
        index += 8;
        IceAgeCanvas.lastPlayTime = Platform.readLong(IceAgeCanvas.recordBuffer, index);
        index += 8;
        IceAgeCanvas.totalPlayTime = Platform.readLong(IceAgeCanvas.recordBuffer, index);
        index += 8;
        IceAgeCanvas.lastSaveTime = Platform.readLong(IceAgeCanvas.recordBuffer, index);
        index += 8;
        IceAgeCanvas.lastLoadTime = Platform.readLong(IceAgeCanvas.recordBuffer, index);
        index += 8 + 1;
        IceAgeCanvas.recordBuffer = null;
        return true;
    }

    /**
     * Changing phase drops the visitor sprite so updateOverlay builds the sprite of the new phase.
     */
    private static void setVisitorPhase(int diff) {
        IceAgeCanvas.visitorPhase = diff;
        IceAgeCanvas.visitorAnim = null;
    }

    /**
     * After a load: updates every actor, replaces all seven village records with one-byte stubs,
     * clears levelActive and starts the game.
     */
    static void initAfterLoad() {
        ActorUpdater.updateAll();
        touchAllRecords();
        IceAgeCanvas.levelActive = false;
        GameController.initGame();
    }

    public static void clearFlags() {
        IceAgeCanvas.saveFlags = 0;
    }

    /**
     * Clears the selection and dispatches action 15 of layer 62, the layer showTopBar draws.
     */
    private static void resetTargetsAndShow() {
        IceAgeCanvas.selectedCol = -1;
        IceAgeCanvas.selectedRow = -1;
        IceAgeCanvas.selectedSlot = -1;
        MapController.dispatchAction(62, 0, 15, 0, 0, -1);
    }

    /**
     * Option defaults when no options record exists: tutorial running, music and sound on at
     * volume 100, all five options on, and every play and bonus time 0.
     */
    private static void setDefaultOptions() {
        IceAgeCanvas.tutorialRunning = true;
        IceAgeCanvas.musicEnabled = true;
        IceAgeCanvas.soundEnabled = true;
        IceAgeCanvas.musicVolume = 100;
        IceAgeCanvas.effectVolume = 100;
        IceAgeCanvas.firstOption = true;
        IceAgeCanvas.secondOption = true;
        IceAgeCanvas.thirdOption = true;
        IceAgeCanvas.fourthOption = true;
        IceAgeCanvas.fifthOption = true;
        IceAgeCanvas.playCount = 0;
        IceAgeCanvas.firstPlayTime = 0L;
        IceAgeCanvas.lastPlayTime = 0L;
        IceAgeCanvas.totalPlayTime = 0L;
        IceAgeCanvas.lastSaveTime = 0L;
        IceAgeCanvas.lastLoadTime = 0L;
        IceAgeCanvas.bonusStartTime = 0L;
        IceAgeCanvas.bonusEndTime = 0L;
    }

    /**
     * Moves the visitor by phase. A scare from keys or touch switches to phase 2 with the escape
     * starting at screen centre. Phase 0 waits for the entrance sprite to finish and, except on a
     * first visit, marks the visitor as left; phase 2 moves the fleeing sprite until it drops
     * below the screen.
     */
    private static void updateVisitor(int delta) {
        if (IceAgeCanvas.visitorScared) {
            setVisitorPhase(2);
            IceAgeCanvas.visitorScared = false;
            IceAgeCanvas.escapeX = Platform.getScreenWidth() / 2;
            IceAgeCanvas.escapeY = Platform.getScreenHeight() / 2;
        }
        switch (IceAgeCanvas.visitorPhase) {
            case 0:
                if (IceAgeCanvas.visitorAnim == null) {
                    break;
                }
                if (IceAgeCanvas.visitorAnim.isDone()) {
                    if (IceAgeCanvas.firstVisit) {
                        IceAgeCanvas.visitorLeft = false;
                    } else {
                        IceAgeCanvas.visitorLeft = true;
                    }
                    return;
                }
                break;
            case 1:
                if (IceAgeCanvas.visitorReady) {
                    if (IceAgeCanvas.firstVisit) {
                        IceAgeCanvas.visitorReady = false;
                        setVisitorPhase(1);
                    } else {
                        setVisitorPhase(0);
                    }
                    return;
                }
                break;
            case 2:
                // The fleeing sprite heads away from the half of the screen the visitor stood on,
                // 5 per 100 ms.
                if (IceAgeCanvas.escapeSpeedX == 0) {
                    if (IceAgeCanvas.visitorX < Platform.getScreenWidth() / 2) {
                        IceAgeCanvas.escapeSpeedX = 5;
                    } else {
                        IceAgeCanvas.escapeSpeedX = -5;
                    }
                }
                // Speeds are per 100 ms: with delta 50 the sprite moves 2 px sideways and 5 px up.
                IceAgeCanvas.escapeX += IceAgeCanvas.escapeSpeedX * delta / 100;
                IceAgeCanvas.escapeY += IceAgeCanvas.escapeSpeedY * delta / 100;
                // Once the sprite is higher than 150 px above the bottom it falls instead, and it
                // is done past 50 px below the screen. On a 320 px screen it starts at 160,
                // already above 170, so it turns on the first frame and is done below 370.
                if (IceAgeCanvas.escapeY < Platform.getScreenHeight() - 150 && IceAgeCanvas.escapeSpeedY < 0) {
                    IceAgeCanvas.escapeSpeedY = -IceAgeCanvas.escapeSpeedY;
                }
                if (IceAgeCanvas.escapeY > Platform.getScreenHeight() + 50) {
                    IceAgeCanvas.escapeDone = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scrolls the camera 15 px per call when the pointer is beyond a catchArea edge and a key for
     * that side is held: horizontally only while none of keys 1, 2, 14 and 8 is held, vertically
     * only while none of keys 3, 4, 10 and 12 is held. The camera is clamped after either move.
     */
    private static void scrollCamera(int pos_x, int pos_y) {
        if (!Platform.isKeyDown(1) && !Platform.isKeyDown(2) && !Platform.isKeyDown(14) && !Platform.isKeyDown(8)) {
            if (pos_x < IceAgeCanvas.catchArea[0]) {
                if (Platform.isKeyDown(3) || Platform.isKeyDown(10) || Platform.isKeyDown(7) || Platform.isKeyDown(13)) {
                    IceAgeCanvas.cameraX -= 15;
                    IceAgeCanvas.logMessage("x move");
                }
            }
            if (pos_x > IceAgeCanvas.catchArea[0] + IceAgeCanvas.catchArea[2]) {
                if (Platform.isKeyDown(4) || Platform.isKeyDown(12) || Platform.isKeyDown(9) || Platform.isKeyDown(15)) {
                    IceAgeCanvas.cameraX += 15;
                    IceAgeCanvas.logMessage("x move");
                }
            }
        }
        if (Platform.isKeyDown(3) || Platform.isKeyDown(4) || Platform.isKeyDown(10) || Platform.isKeyDown(12)) {
        } else {
            if (pos_y < IceAgeCanvas.catchArea[1]) {
                if (Platform.isKeyDown(1) || Platform.isKeyDown(8) || Platform.isKeyDown(7) || Platform.isKeyDown(9)) {
                    IceAgeCanvas.cameraY -= 15;
                    IceAgeCanvas.logMessage("y move");
                }
            }
            if (pos_y > IceAgeCanvas.catchArea[1] + IceAgeCanvas.catchArea[3]) {
                if (Platform.isKeyDown(2) || Platform.isKeyDown(14) || Platform.isKeyDown(13) || Platform.isKeyDown(15)) {
                    IceAgeCanvas.cameraY += 15;
                    IceAgeCanvas.logMessage("y move");
                }
            }
        }
        GameController.clampCamera();
    }

    private static void showBannerStat() {
        MapController.drawLayer(64, 0, 65, 0, 0, -1, -1);
    }

    /**
     * Collects from a ready actor and reports whether anything was collected: a building in state
     * 2 spawns its reward (15001) and upgrade amount (15003), a building in state 3 only the 15003
     * amount, a field in state 2 only its reward. Each collection resets the actor's timer, clears
     * flags 4096 and 64, adds to the run totals and reports mission events.
     */
    private static boolean handleCapture(VillageObject dest) {
        if (dest.isBuilding()) {
            if (dest.state == 2) {
                int add_score = 0;
                int add_num = 0;
                int[] cc = new int[2];
                add_score += dest.getRewardAmount();
                add_num += dest.getUpgradeCost();
                dest.getPosition(cc);
                VillageObject.spawn(15001, add_score, cc[0], cc[1] + 20, true);
                VillageObject.spawn(15003, add_num, cc[0] + 30, cc[1], true);
                dest.timer = 0L;
                dest.clearFlag(4096);
                dest.clearFlag(64);
                dest.resetTimer();
                IceAgeCanvas.miniScore += add_score;
                IceAgeCanvas.miniTotalScore += add_score;
                IceAgeCanvas.miniTotalItems += add_num;
                IceAgeCanvas.checkMissionFinish(3, dest.templateId);
                IceAgeCanvas.checkMissionFinish(4, dest.templateId);
                return true;
            } else if (dest.state == 3) {
                int add_num = 0;
                int[] cc = new int[2];
                add_num += dest.getUpgradeCost();
                dest.getPosition(cc);
                VillageObject.spawn(15003, add_num, cc[0] + 30, cc[1], true);
                dest.timer = 0L;
                dest.clearFlag(4096);
                dest.clearFlag(64);
                dest.resetTimer();
                IceAgeCanvas.miniTotalItems += add_num;
                IceAgeCanvas.checkMissionFinish(4, dest.templateId);
                return true;
            }
        } else if (dest.isField()) {
            if (dest.state == 2) {
                int add_score = 0;
                int[] cc = new int[2];
                add_score = dest.getRewardAmount();
                dest.getPosition(cc);
                VillageObject.spawn(15001, add_score, cc[0], cc[1], true);
                dest.timer = 0L;
                dest.clearFlag(4096);
                dest.resetTimer();
                dest.clearFlag(64);
                IceAgeCanvas.miniScore += add_score;
                IceAgeCanvas.miniTotalScore += add_score;
                IceAgeCanvas.checkMissionFinish(3, dest.templateId);
                IceAgeCanvas.checkMissionFinish(27, 2);
                return true;
            }
        }
        return false;
    }

    /**
     * Counts distinct decoration templates among clear kind-four objects in cell list 3; two
     * objects of the same template count once. The seen array is allocated once and cleared on
     * every call.
     */
    private static int countTrackedItems() {
        if (IceAgeCanvas.seenDecorations == null) {
            IceAgeCanvas.seenDecorations = new boolean[IceAgeCanvas.decorationTable.length];
        }
        GameScreen.fillBooleans(IceAgeCanvas.seenDecorations, false);
        VillageObject cur_chest = VillageObject.cellHeads[3];
        while (cur_chest != null) {
            if (cur_chest.isKindFour() && cur_chest.isClear()) {
                int sid = cur_chest.getTemplateId();
                int i;
                if ((i = KungfuFishGame.findDecorationIndex(sid)) >= 0 && i < IceAgeCanvas.seenDecorations.length) {
                    IceAgeCanvas.seenDecorations[i] = true;
                }
            }
            cur_chest = cur_chest.nextInCell;
        }
        int count = 0;
        for (int y = 0; y < IceAgeCanvas.seenDecorations.length; y++) {
            if (IceAgeCanvas.seenDecorations[y]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Schedules visitors while at the base level in village state 0 with no tutorial showing; any
     * other state clears the schedule. The wait is randomRange(15, 21) minutes after a catch and
     * randomRange(3, 6) otherwise; when it passes, the schedule resets and true is returned once.
     */
    public static boolean checkEventTimer() {
        if (GameWorld.isAtBaseLevel() && 0 == IceAgeCanvas.currentState && !IceAgeCanvas.tutorialShowing) {
            long now = currentTimeOffset();
            if (IceAgeCanvas.nextVisitTime < 0L) {
                IceAgeCanvas.nextVisitTime = now;
                if (IceAgeCanvas.visitorCaught) {
                    IceAgeCanvas.nextVisitTime += Platform.randomRange(15, 21) * 60 * 1000;
                } else {
                    IceAgeCanvas.nextVisitTime += Platform.randomRange(3, 6) * 60 * 1000;
                }
            }
            if (now > IceAgeCanvas.nextVisitTime) {
                // A due first visit sets visitorDue, which holds off updateSnowTimer until the
                // visit scene ends.
                if (IceAgeCanvas.firstVisit) {
                    IceAgeCanvas.visitorDue = true;
                }
                IceAgeCanvas.nextVisitTime = -1L;
                return true;
            }
        } else {
            IceAgeCanvas.nextVisitTime = -1L;
        }
        return false;
    }

    /**
     * Reports mission event 10 for values 1 to 5.
     */
    public static void clearItemFlags() {
        IceAgeCanvas.checkMissionFinish(10, 1);
        IceAgeCanvas.checkMissionFinish(10, 2);
        IceAgeCanvas.checkMissionFinish(10, 3);
        IceAgeCanvas.checkMissionFinish(10, 4);
        IceAgeCanvas.checkMissionFinish(10, 5);
    }

    // ----- village states, debug code, boost items and visits -----

    /**
     * Leaving village state 16, the stats screen (runInitSequence draws it, resetMenuState takes its
     * input): the menu choice the screen left pending is dropped, and the key that closed it too, so
     * the village does not act on either.
     */
    public static void exitInitSequence() {
        IceAgeCanvas.selectedCol = -1;
        IceAgeCanvas.selectedRow = -1;
        IceAgeCanvas.selectedSlot = -1;
        Platform.resetInput();
    }

    /**
     * The debug code 3434344 was typed (GameController2.updateFrame): the debug menu opens
     * (MapController handles it while debugMenuOpen) and the typed code is cleared.
     */
    public static void debugUnlock() {
        IceAgeCanvas.cheatCode = 0;
        IceAgeCanvas.debugMenuOpen = true;
    }

    /**
     * A boost item may be used now (GameController2, key 6, before it takes one and opens village
     * state 18): not while the guide runs, nor while another village state is already asked for.
     */
    public static boolean canUseItem() {
        return !GameController3.isPaused() && IceAgeCanvas.pendingState == -1 && IceAgeCanvas.currentState != 18;
    }

    /**
     * Once per entry into a visited village (LoadManager.update, then clearGameData writes it): what
     * the visit changes of the player's own data, the campaign record (visits, mission progress: flag
     * 64) and the stats (flag 16), is marked to be saved. The visited village's map and objects are
     * not the player's and are not written.
     */
    public static void saveVillage() {
        setFlag(64);
        setFlag(16);
    }

    /**
     * The objects record read back for a visited village (LoadManager.startLoading: "iceagevillagef6");
     * it is taken when it is a valid record (isValidRecord: header and length), which pursuitLoaded
     * keeps.
     */
    public static boolean loadPursuit(byte[] data) {
        return isValidRecord(data);
    }
}
