public final class GameLoader extends GameState {

    // ---- methods ----
    public static void updateTimer() {
        // Mode 1 counts barSize down to 0 and then switches to 3. Mode 0 counts up to levelCount
        // and then switches to 2. Other modes leave barSize unchanged.
        if (GameState.sliderMax == 1) {
            GameState.barSize--;
            if (GameState.barSize <= 0) {
                GameState.sliderMax = 3;
            }
        } else if (GameState.sliderMax == 0) {
            GameState.barSize++;
            if (GameState.barSize >= GameState.levelCount) {
                GameState.sliderMax = 2;
            }
        }
    }

    public static void setEvFlag() {
        GameState.eventFlagV = true;
    }

    public static void setEuFlag() {
        GameState.eventFlagU = true;
    }

    public static int getTableValue13() {
        return DataStore.mapInfo[0][13];
    }

    public static int getCounter() {
        return DataStore.currentCount();
    }

    /**
     * Coordinates are shifted only while layers exist (counter > 0).
     */
    public static int offsetX(int x) {
        return GameState.counter > 0 ? x - GameState.cursorLimit : x;
    }

    public static int offsetY(int y) {
        return GameState.counter > 0 ? y - GameState.cursorY : y;
    }

    public static void refreshLayout() {
        GameState.hasBackdrop = true;
        // The scroll comes from the first point of layer 0 if it has any points, otherwise from
        // its origin.
        if (GameState.counter > 0) {
            if (GameState.layers[0].pointCount() > 0) {
                GameState.scrollX = GameState.layers[0].pointX(0);
                GameState.scrollY = GameState.layers[0].pointY(0);
            } else {
                GameState.scrollX = GameState.layers[0].originX(0);
                GameState.scrollY = GameState.layers[0].originY(0);
            }
            DataStore.setViewport(GameCanvas.viewWidth(), GameCanvas.viewHeight(), GameState.scrollX, GameState.scrollY);
            for (int i = 0; i < GameState.counter; i++) {
                // Layers missing a sound or sprite bank are skipped. Tile data is optional.
                if (null == GameState.soundBanks[i] || GameState.spriteBanks == null || GameState.spriteBanks[i] == null) {
                    continue;
                }
                DataStore.loadLayer(i, GameState.spriteBanks[i], GameState.soundBanks[i], GameState.layers[i]);
                if (GameState.tileDataC[i] != null) {
                    DataStore.loadLayerTiles(i, GameState.tileDataC[i]);
                }
            }
            // The map size is read only after every layer is loaded and the grid is built.
            GameState.initTileGrid();
            GameState.mapWidth = DataStore.mapInfo[0][5];
            GameState.mapHeight = DataStore.mapInfo[0][6];
        }
    }

    public static boolean readBoolean(byte[] bytes, int offset) {
        // Only byte value 1 reads as true. Any other byte is false.
        return bytes[offset] == 1;
    }

    public static int writeBoolean(byte[] bytes, int offset, boolean value) {
        bytes[offset] = (byte) (value ? 1 : 0);
        // Returns the next free offset so writes can be chained.
        return offset + 1;
    }

    /// 接受任务task
    public static void acceptTask(Task task) {
        // Only a task with a valid index that is still in state 0 can be accepted.
        int findex;
        if ((findex = task.taskIndex) == -1) {
            return;
        }
        if (getState(findex) != 0) {
            return;
        }

        /// 取消标记
        task.setMark(false, -1);

        /// 装载任务
        loadTask(findex);

        GameState.logMessage("Mis_AcceptTask index=" + findex);
        // Tutorial step 10 moves on when a task is accepted.
        if (GameState.isStep(10)) {
            GameState.advanceStep();
        }

        GameState.setState(12);
    }

    /// 在任务表的指定位置上累加数值
    private static void addValue(int type, int index, int value) {
        // A zero change returns early and leaves row 8 unmarked. Negative values subtract.
        if (value == 0) {
            return;
        }
        /// 增加
        int cur = Hud.decode(GameState.actorTable[type][index]);
        cur += value;
        GameState.actorTable[type][index] = Hud.encode(cur);
        MenuScreens.markRowSeen(8);
        refreshBuffer(index);
    }

    /// 检查是否达到上限
    public static boolean isLimitReached(int type) {
        // A cap of 0 or less means no cap, so the limit is never reached. Types other than 0 and 1
        // keep -1 and always return false.
        int max = -1;
        boolean ret = false;
        int index = GameState.activeIndex;
        switch (type) {
            case 0: {
                max = GameState.actorStats[index][16];
            }
            break;
            case 1: {
                max = GameState.actorStats[index][17];
            }
            break;
        }

        int limit = computeLimit(type, -1);

        /// 是否到达上限
        if (max > 0 && limit >= max) {
            ret = true;
        }
        return ret;
    }

    /// 当前插槽是否可用
    public static boolean isSlotUnlocked(int type) {
        // Demo mode allows only type 0.
        if (GameState.demoMode && 0 != type) {
            return false;
        }
        if (isLimitReached(type)) {
            return false;
        }

        boolean ok = false;
        int index = GameState.activeIndex;
        if (GameState.actorStats == null || index >= GameState.actorStats.length) {
            return false;
        }
        switch (type) {
            case 0: {
                // The unlock flag must be exactly 1.
                if (GameState.actorStats[index][30] == 1) {
                    ok = true;
                }
            }
            break;
            case 1: {
                if (GameState.actorStats[index][31] == 1) {
                    ok = true;
                }
            }
            break;
        }
        return ok;
    }

    /// 是否还有可提升的余量
    public static boolean hasPendingSlot(int type) {
        boolean ok = false;

        /// 演示模式下不可用
        if (GameState.demoMode) {
            return false;
        }
        /// 已经达到上限
        if (isLimitReached(type)) {
            return false;
        }

        int index = GameState.activeIndex;
        int max = 0;

        int limit = computeLimit(type, -1);
        switch (type) {
            case 0: {
                int remaining = GameState.actorStats[index][28];
                int extra = GameState.actorStats[index][16];
                if (limit < extra && remaining > 0) {
                    ok = true;
                }
            }
            break;
            case 1: {
                int remaining = GameState.actorStats[index][29];
                int extra = GameState.actorStats[index][17];
                if (limit < extra && remaining > 0) {
                    ok = true;
                }
            }
            break;
        }
        // hasBonus makes the slot available even without room, but only after the demo and cap
        // checks have passed.
        if (!ok && !GameState.hasBonus) {
            return false;
        }
        return true;
    }

    /// 根据事件更新任务数值
    public static void applyTrigger(int type, boolean isNormal, int eventCode, int category, int growType, int expectedValue) {
        /// 是否只在任务进行中(状态2)时生效
        boolean restricted = false;
        switch (eventCode) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 19: {
                restricted = false;
            }
            break;
            default: {
                restricted = true;
            }
            break;
        }
        int state = Hud.decode(GameState.actorTable[type][0]);
        // The bounds admit only state 2, so restricted events count only while the task is in
        // progress.
        if (restricted && !(2 <= state && state < 3)) {
            return;
        }

        /// 事件类型是否匹配
        boolean ok = false;
        // Codes 25 and 26 are accepted under category 1. Every other code must equal the category
        // exactly.
        if (25 == eventCode || 26 == eventCode) {
            ok = (1 == category);
        } else {
            ok = (eventCode == category);
        }
        if (!ok) {
            return;
        }

        switch (eventCode) {
            case 20:
            case 21:
            case 29:
            case 3: {
                // A growType of -1 matches any expected value. Values below -1 select a unit tier
                // instead (-2000, -3000 or -4000). Any other negative value never counts.
                if (expectedValue == growType || -1 == growType) {
                    addValue(type, isNormal ? 1 : 2, 1);
                } else {
                    /// 按单位分类匹配
                    if (growType < -1) {
                        Unit u;
                        if (null == (u = Unit.findById(expectedValue))) {
                            break;
                        }
                        boolean fit = false;
                        switch (growType) {
                            case -2000: {
                                fit = u.isTierTwo();
                            }
                            break;
                            case -3000: {
                                fit = u.isTierThree();
                            }
                            break;
                            case -4000: {
                                fit = u.isTierFour();
                            }
                            break;
                        }
                        if (fit) {
                            addValue(type, isNormal ? 1 : 2, 1);
                        }
                    }
                }
            }
            break;
            /// 设置为给定值
            case 22:
            case 16: {
                setValue(type, isNormal ? 1 : 2, expectedValue);
            }
            break;
            /// 累加给定值
            case 24: {
                addValue(type, isNormal ? 1 : 2, expectedValue);
            }
            break;
            /// 匹配时+1
            case 18:
            case 23:
            case 19:
            case 17:
            case 15:
            case 14:
            case 13:
            case 12:
            case 11:
            case 9:
            case 7:
            case 6:
            case 5:
            case 4:
            case 2:
            case 1: {
                if (expectedValue == growType || -1 == growType) {
                    addValue(type, isNormal ? 1 : 2, 1);
                }
            }
            break;
            /// 直接+1
            case 28:
            case 30:
            case 31: {
                addValue(type, isNormal ? 1 : 2, 1);
            }
            break;
            case 10: {
                if (expectedValue == growType) {
                    // growType picks a record: 1 and 2 map to records 0 and 1, 3 maps to record 3,
                    // 4 to record 2, and 5 to record 4. computeLimit uses the same mapping for
                    // type 10, and the two must stay in step.
                    if (growType == 1) {
                        setValue(type, isNormal ? 1 : 2, GameState.getRecord(0));
                    } else if (growType == 2) {
                        setValue(type, isNormal ? 1 : 2, GameState.getRecord(1));
                    } else if (growType == 3) {
                        setValue(type, isNormal ? 1 : 2, GameState.getRecord(3));
                    } else if (growType == 4) {
                        setValue(type, isNormal ? 1 : 2, GameState.getRecord(2));
                    } else if (growType == 5) {
                        setValue(type, isNormal ? 1 : 2, GameState.getRecord(4));
                    }
                }
            }
            break;
            case 25: {
                if (2 == Unit.typeOf(expectedValue) && (expectedValue == growType || -1 == growType)) {
                    addValue(type, isNormal ? 1 : 2, 1);
                }
            }
            break;
            case 26: {
                if (4 == Unit.typeOf(expectedValue)) {
                    addValue(type, isNormal ? 1 : 2, 1);
                }
            }
            break;
            case 27: {
                if (expectedValue == growType) {
                    // growTypes 1 and 2 both add one, and 3 resets the value to 0. setValue writes
                    // nothing unless the value exceeds the current one, so the reset takes effect
                    // only when the current value is negative.
                    if (growType == 1) {
                        addValue(type, isNormal ? 1 : 2, 1);
                    } else if (growType == 2) {
                        addValue(type, isNormal ? 1 : 2, 1);
                    } else if (growType == 3) {
                        setValue(type, isNormal ? 1 : 2, 0);
                    }
                }
            }
            break;
            default: {
                // Codes not listed above, such as 8, add one with no value check. Code 19 is
                // listed in the unrestricted group and in the match-then-add group.
                addValue(type, isNormal ? 1 : 2, 1);
            }
            break;
        }
    }

    /// 装载第一个状态为0的任务
    public static void advanceFirstReady() {
        if (GameState.pendingMode != -1) {
            return;
        }
        // Nothing is loaded while a slot's step chain is running, a pending mode is set, or the
        // HUD is busy.
        if (findCurrentSlot() != -1 && GameState.maxX != -1) {
            return;
        }
        if (Hud.busy) {
            return;
        }

        // Tasks are tried in the order 0, 2, 1, 3, 4, 5, and only the first one still in state 0
        // is loaded per call.
        if (0 == Hud.decode(GameState.actorTable[0][0])) {
            /// 装载任务信息
            loadTask(0);
            GameState.setState(12);
            resetMenuStateA();
            resetMenuStateB();

            if (findCurrentSlot() != -1) {
                setPhase2(0);
            }
            return;
        }
        if (0 == Hud.decode(GameState.actorTable[2][0])) {
            loadTask(2);
            GameState.setState(12);
            resetMenuStateA();
            resetMenuStateB();

            if (findCurrentSlot() != -1) {
                setPhase2(0);
            }
            return;
        }
        if (0 == Hud.decode(GameState.actorTable[1][0])) {
            loadTask(1);
            GameState.setState(12);
            resetMenuStateA();
            resetMenuStateB();

            if (findCurrentSlot() != -1) {
                setPhase2(0);
            }
            return;
        }
        if (0 == Hud.decode(GameState.actorTable[3][0])) {
            loadTask(3);
            GameState.setState(12);
            resetMenuStateA();
            resetMenuStateB();

            if (findCurrentSlot() != -1) {
                setPhase2(0);
            }
            return;
        }
        if (0 == Hud.decode(GameState.actorTable[4][0])) {
            loadTask(4);
            GameState.setState(12);
            resetMenuStateA();
            resetMenuStateB();

            if (findCurrentSlot() != -1) {
                setPhase2(0);
            }
            return;
        }
        if (0 == Hud.decode(GameState.actorTable[5][0])) {
            loadTask(5);
            GameState.setState(12);
            resetMenuStateA();
            resetMenuStateB();

            if (findCurrentSlot() != -1) {
                setPhase2(0);
            }
            return;
        }
    }

    /// 游戏通关条件
    public static boolean isFinishReady() {
        // The finish condition holds only in game state 0, when flags Y and U and the special item
        // are all set.
        if (GameState.gameState == 0) {
            if (GameState.eventFlagY && GameState.eventFlagU && GameState.hasSpecialItem) {
                return true;
            }
            return false;
        }
        return false;
    }

    /// 计算当前值(受上限约束)
    public static int computeLimit(int type, int index) {
        // An index of -1 means the active task. If no task is active the result is -1.
        int index2 = (-1 == index) ? GameState.activeIndex : index;
        if (-1 == index2) {
            return -1;
        }
        int typeValue = 0;
        int param = 0;
        int extra = 0;
        int limit = 0;
        // Type 0 reads stat columns 13, 19 and 16 and table column 1. Any other type reads columns
        // 14, 20 and 17 and table column 2.
        if (type == 0) {
            typeValue = GameState.actorStats[index2][13];
            param = GameState.actorStats[index2][19];
            extra = GameState.actorStats[index2][16];
            limit = Hud.decode(GameState.actorTable[index2][1]);
        } else {
            typeValue = GameState.actorStats[index2][14];
            param = GameState.actorStats[index2][20];
            extra = GameState.actorStats[index2][17];
            limit = Hud.decode(GameState.actorTable[index2][2]);
        }

        int maxValue = -1;
        switch (typeValue) {
            case 22: {
                maxValue = Hud.getStat(0);
            }
            break;
            case 16: {
                maxValue = Hud.getStat(3);
            }
            break;
            case 10: {
                if (param == 1) {
                    maxValue = GameState.getRecord(0);
                } else if (param == 2) {
                    maxValue = GameState.getRecord(1);
                } else if (param == 3) {
                    maxValue = GameState.getRecord(3);
                } else if (param == 4) {
                    maxValue = GameState.getRecord(2);
                } else if (param == 5) {
                    maxValue = GameState.getRecord(4);
                }
            }
            break;
            case 25: {
                if (-1 != param) {
                    maxValue = Unit.levelOf(param);
                } else {
                    maxValue = Unit.maxLevelOfType(2);
                }
            }
            break;
            case 26: {
                if (-1 != param) {
                    maxValue = Unit.levelOf(param);
                } else {
                    maxValue = Unit.maxLevelOfType(4);
                }
            }
            break;
            default:
                maxValue = limit;
                break;
        }
        /// 不低于已记录的值
        if (limit > maxValue) {
            maxValue = limit;
        }

        /// 固定的上限
        if (MenuScreens.capMode(param) == 2) {
            if (maxValue > extra) {
                maxValue = extra;
            }
        }
        return maxValue;
    }

    /// 当前任务索引
    public static int getCurrentIndex() {
        return GameState.activeIndex;
    }

    /// 计算剩余值
    public static int computeRemaining(int type) {
        int remaining = 0;
        int index = GameState.activeIndex;
        int current = 0;
        int remain = 0;
        int limit = 0;
        if (type == 0) {
            current = computeLimit(type, -1);
            remain = GameState.actorStats[index][28];
            limit = GameState.actorStats[index][16];
        } else {
            current = Hud.decode(GameState.actorTable[index][2]);
            remain = GameState.actorStats[index][29];
            limit = GameState.actorStats[index][17];
        }
        /// 计算剩余
        remaining = remain - current * remain / limit;
        /// 限制剩余
        if (remaining < 0) {
            remaining = 0;
        } else if (remaining > remain) {
            remaining = remain;
        }

        if (GameState.hasBonus) {
            if (-1 == remaining) {
                remaining = 0;
            }
        }
        return remaining;
    }

    /// 根据任务id定位任务索引
    public static int findIndexById(int id) {
        // Returns the first row with this id and skips null rows. Returns -1 if no row matches.
        for (int i = 0; i < GameState.actorStats.length; i++) {
            if (GameState.actorStats[i] != null && GameState.actorStats[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    /// 根据任务索引读取状态
    public static int getState(int index) {
        // The task table has 308 rows. Any other index reads as -1.
        if (index < 0 || index >= 308) {
            return -1;
        }
        return Hud.decode(GameState.actorTable[index][0]);
    }

    /// 任务id是否有效
    public static boolean hasState(int id) {
        boolean ok = false;
        if (getStateById(id) != -1) {
            ok = true;
        }
        return ok;
    }

    /// 根据任务id读取状态
    public static int getStateById(int id) {
        int index = -1;
        if ((index = findIndexById(id)) < 0) {
            return -1;
        }
        if (index < 0 || index >= 308) {
            return -1;
        }
        return Hud.decode(GameState.actorTable[index][0]);
    }

    /// 任务分组ID
    public static int getGroupId(int id) {
        int index = -1;
        if ((index = findIndexById(id)) < 0) {
            return -1;
        }
        if (index < 0 || index >= 308) {
            return -1;
        }
        return GameState.actorStats[index][32];
    }

    /// 完成任务并发放奖励
    private static void completeTask(int index) {
        /// 已经领取
        if (1 == Hud.decode(GameState.actorTable[index][3])) {
            return;
        }
        /// 装载任务
        loadTask(index);

        int state = GameState.actorStats[index][0];
        // Task ids carry their group in the ten-thousands digit, so 30001 gives pid 3 and clears
        // groupFlags[2]. An id below 10000 gives -1 and throws ArrayIndexOutOfBoundsException.
        int pid = state / 10000;
        int id = pid - 1;
        GameState.groupFlags[id] = false;

        {
            // Only one type-0 entry can exist, because column 9 is loaded once. It is paid through
            // addReward(1, ...) after the other rewards.
            int gold = 0; // 类型0的奖励, 循环结束后统一发放
            for (int i = 0; i < GameState.statTable.length; i++) {
                // Entries with a zero or negative amount, including the empty slots, are skipped.
                if (Hud.decode(GameState.statTable[i][0]) <= 0) {
                    continue;
                }

                if (0 == Hud.decode(GameState.statTable[i][1])) {
                    gold = Hud.decode(GameState.statTable[i][0]);
                } else if (1 == Hud.decode(GameState.statTable[i][1])) {
                    Hud.addReward(3, Hud.decode(GameState.statTable[i][0]));
                    int point = Hud.decode(GameState.statTable[i][0]);
                } else if (2 == Hud.decode(GameState.statTable[i][1])) {
                    Hud.addReward(2, Hud.decode(GameState.statTable[i][0]));
                    int point = Hud.decode(GameState.statTable[i][0]);
                } else if (3 == Hud.decode(GameState.statTable[i][1])) {
                    drawUnitsOfLayer(Hud.decode(GameState.statTable[i][0]));
                    MenuScreens.markRowSeen(4);
                }
            }
            if (gold > 0) {
                Hud.addReward(1, gold);
            }
        }

        /// 1:已领取奖励
        GameState.actorTable[index][3] = Hud.encode(1);
        MenuScreens.markRowSeen(8);
        MenuScreens.markRowSeen(16);
    }

    /// 装载任务信息
    public static void loadTask(int index) {
        int activeIndex = index;
        GameState.activeIndex = index;
        GameState.statTable = new int[3][2];

        int index2 = 0;
        // An out-of-range index still becomes the active index, but it leaves all three reward
        // slots empty.
        if (activeIndex >= 0 && activeIndex < 308) {
            // Reward columns 9 to 12 map to reward types 0 to 3 (column minus 9). Columns holding
            // -1 are skipped. statTable has only three rows, so a fourth set column throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 9; i <= 12; i++) {
                if (GameState.actorStats[index][i] == -1) {
                    continue;
                }

                GameState.statTable[index2][0] = Hud.encode(GameState.actorStats[index][i]);
                GameState.statTable[index2][1] = Hud.encode(i - 9);
                index2++;
            }
        }

        /// 补缺
        for (int i = 0; i < 3; i++) {
            if (GameState.statTable[i][0] == 0) {
                GameState.statTable[i][0] = Hud.encode(0);
            }
            if (GameState.statTable[i][1] == 0) {
                GameState.statTable[i][1] = Hud.encode(0);
            }
        }
    }

    /// 更新任务状态
    public static void setState(int index, int state) {
        int cur = Hud.decode(GameState.actorTable[index][0]);
        /// 只允许进入下一个状态, 或直接设为3
        int next = cur + 1;
        if (next != state && state != 3) {
            return;
        }

        /// 更新状态
        GameState.actorTable[index][0] = Hud.encode(state);
        MenuScreens.markRowSeen(8);

        GameState.logMessage("Mis_SetState index:" + index + ";state=" + state);

        // Reaching state 3 logs event {1, index} before the rewards are granted.
        if (state == 3) {
            Hud.recordEvent(new int[]
            {
                1, index
            });
            /// 完成任务后获得相应的奖励
            completeTask(index);
        }
    }

    /// 更新任务值(仅当新值更大时写入)
    public static void setValue(int index, int type, int value) {
        // The third argument is the column written, where 1 pairs with type 0 and 2 with type 1.
        // The new value is stored only if it exceeds computeLimit for the active task.
        int limit = computeLimit(0, -1);

        if (type == 1) {
            limit = computeLimit(0, -1);
        } else if (type == 2) {
            limit = computeLimit(1, -1);
        }
        if (limit >= value) {
            return;
        }

        GameState.actorTable[index][type] = Hud.encode(value);
        MenuScreens.markRowSeen(8);

        refreshBuffer(type);
    }

    /// 当前任务步骤的条件是否满足
    public static boolean checkCondition(int eventCode, int taskId, int phase) {
        int type; // 当前任务步骤
        switch ((type = findCurrentSlot())) {
            case 1: {
                if (isPhase(0) && eventCode == 8 && taskId == 57) {
                    return true;
                }
                if (isPhase(1) && eventCode == 8 && taskId == 49) {
                    return true;
                }
                if (isPhase(2) && eventCode == 26 && taskId == 0 && phase == GameState.focusIndex4) {
                    return true;
                }
                if (isPhase(3) && eventCode == 29 && taskId == 17 && phase == GameState.focusIndex4) {
                    return true;
                }
                if (isPhase(4) && eventCode == 26 && taskId == 0 && phase == GameState.focusIndex4) {
                    return true;
                }
                if (isPhase(5) && eventCode == 26 && taskId == 14) {
                    return true;
                }
                if (isPhase(6) && eventCode == 5 && taskId == 9) {
                    return true;
                }
            }
            break;
            case 0: {
                if (isPhase(0) && eventCode == 8 && taskId == 57) {
                    return true;
                }
                if (isPhase(1) && eventCode == 8 && taskId == 48) {
                    return true;
                }
            }
            break;
            case 4: {
                if (isPhase(0) && eventCode == 8 && taskId == 57) {
                    return true;
                }
                if (isPhase(1) && eventCode == 8 && taskId == 49) {
                    return true;
                }
            }
            break;
            case 5: {
                if (isPhase(0) && eventCode == 8 && taskId == 57) {
                    return true;
                }
                if (isPhase(1) && eventCode == 8 && taskId == 49) {
                    return true;
                }
                if (isPhase(2) && eventCode == 26 && taskId == 0 && phase == GameState.focusIndex4) {
                    return true;
                }
                if (isPhase(3) && eventCode == 28 && taskId == 30) {
                    return true;
                }
            }
            break;
            case 6: {
                if (isPhase(0) && eventCode == 8 && taskId == 57) {
                    return true;
                }
                // This step has side effects: it links task 24913 and enters the level stored in
                // row 65, column 19.
                if (isPhase(1) && eventCode == 8 && taskId == 46) {
                    GameState.linkedTaskId = 24913;
                    int index = GameState.actorStats[65][19];
                    GameState.enterLevelByIndex(index);
                    MenuScreens.isLocked(index);
                    return true;
                }
            }
            break;
            case 8: {
                if (isPhase(0) && eventCode == 8 && taskId == 57) {
                    return true;
                }
                if (isPhase(1) && eventCode == 8 && taskId == 49) {
                    return true;
                }
                if (isPhase(2) && eventCode == 26 && taskId == 0 && phase == GameState.focusIndex4) {
                    return true;
                }
                if (isPhase(3) && eventCode == 26 && taskId == 14) {
                    return true;
                }
                /// 记录时间
                if (isPhase(4) && taskId == -1) {
                    // Any event with taskId -1 in phase 4 records the server time. Phase 5 passes
                    // only once that time has been set and has since moved forward.
                    GameState.markTime = getServerTime();
                    return true;
                }
                /// 时间已超过记录值
                if (isPhase(5) && taskId == -1) {
                    if (GameState.markTime > 0) {
                        if (getServerTime() - GameState.markTime > 0) {
                            return true;
                        }
                    }
                    return false;
                }
            }
            break;
            case 9: {
                // Phase 0 of slot 9 depends only on game state 13, not on the event.
                if (13 == GameState.gameState && isPhase(0)) {
                    return true;
                }
                if (isPhase(1) && eventCode == 16 && taskId == 22) {
                    return true;
                }
                if (2 == GameState.gameState && isPhase(2) && eventCode == 12 && taskId == 10) {
                    return true;
                }
            }
            break;
            case 10: {
                if (isPhase(0) && eventCode == 8 && taskId == 57) {
                    return true;
                }
                if (isPhase(1) && eventCode == 8 && taskId == 49) {
                    return true;
                }
                if (isPhase(2) && eventCode == 26 && taskId == 31) {
                    return true;
                }
            }
            break;
            case 11: {
                if (isPhase(0) && eventCode == 8 && taskId == 57) {
                    return true;
                }
                if (isPhase(1) && eventCode == 8 && taskId == 49) {
                    return true;
                }
                if (isPhase(2) && eventCode == 26 && taskId == 16) {
                    return true;
                }
            }
            break;
        }
        return false;
    }

    /// 当前阶段
    public static boolean isPhase(int phase) {
        boolean ok = false;
        // The phase is kept in maxX, and -1 means no step chain is running.
        if (GameState.maxX == phase) {
            return true;
        }
        return ok;
    }

    /// 重置任务为初始阶段
    public static void resetTask() {
        setPhase2(-1);
    }

    /// 进行下一步
    public static void advancePhase() {
        // The step is held while a hint or text box is open, so the player cannot skip it.
        if (GameState.hintShown || Hud.textOpen) {
            return;
        }

        GameState.hasItem = true;

        GameState.maxX++;
        GameState.phaseCounter = 0;
        GameState.phaseTimer = 0;
        /// 当前步骤索引
        GameState.focusIndex4 = -1;
    }

    public static void triggerEventA() {
        renderMenuItems(49, 2, 2, false, false, true, true);
    }

    public static void triggerEventB() {
        renderMenuItems(49, 0, 1, false, false, true, true);
    }

    /// 标记该任务对象id范围内状态为0的任务
    public static void markTasksInRange(Task task) {
        // Marking is skipped when the object already holds a task that is still in state 0.
        if (!task.isReady()) {
            return;
        }

        int findex = -1;
        if ((findex = task.taskIndex) != -1 && getState(findex) == 0) {
            return;
        }

        // Object ids from 7000 select a block of 10000 task ids. For id 7003 the block starts at
        // 30000, and only ids 30001 to 39999 are marked, since both bounds are exclusive.
        int start = (task.getId() - 7000) * 10000;
        boolean contains = false;
        for (int i = 0; (GameState.actorTable != null) && (i < GameState.actorTable.length); i++) {
            // Only tasks still in state 0 are marked.
            if (0 != Hud.decode(GameState.actorTable[i][0])) {
                continue;
            }

            int id = GameState.actorStats[i][0];

            contains = false;
            if (id > start && id < start + 10000) {
                contains = true;
            }

            if (contains) {
                task.setMark(true, i);
            }
        }
    }

    private static void refreshBuffer(int type) {
        if (1 == type) {
            int[][] value = GameState.alarmTable;
        } else {
            int[][] value = GameState.alarmTable;
        }
    }

    public static void setPhase2(int phase) {
        GameState.hasItem = true;

        GameState.maxX = phase;
        // Resetting to -1 also drops any pending action.
        if (-1 == phase) {
            GameState.pendingAction = -1;
        }
        GameState.phaseCounter = 0;
        GameState.phaseTimer = 0;
        /// 当前步骤索引
        GameState.focusIndex4 = -1;
    }

    /// 更新当前任务步骤
    public static void updateTask() {
        if (GameState.hintShown) {
            return;
        }

        /// 没有任务
        if (isPhase(-1) || -1 == GameState.activeIndex) {
            return;
        }

        int type; // 当前任务步骤
        type = findCurrentSlot();
        if (-1 == type) {
            return;
        }

        /// 只处理进行中的任务
        if (2 != getState(GameState.activeIndex)) {
            return;
        }

        boolean bDemo = GameState.demoMode;
        if (getState(GameState.activeIndex) >= 3) {
            setPhase2(-1);
        } else if (isLimitReached(0) || isLimitReached(1)) {
            GameState.isFullVersion();
            setPhase2(-1);
        } else {
            switch (type) {
                case 3: {
                }
                break;
                case 7: {
                    // For slot 7, phases 0 and 1 advance only in game state 0. Any later phase
                    // ends the chain as soon as the game state is not 0.
                    if (isPhase(0)) {
                        if (isConditionMet()) {
                            GameState.isFullVersion();
                            if (GameState.gameState == 0) {
                                advancePhase();
                            }
                        }
                    } else if (isPhase(1)) {
                        if (isConditionMet()) {
                            if (isConditionMet()) {
                                GameState.isFullVersion();
                                if (GameState.gameState == 0) {
                                    GameState.cursorMoved = false;
                                    advancePhase();
                                } else {
                                    setPhase2(-1);
                                }
                            } else {
                                setPhase2(-1);
                            }
                        }
                    } else {
                        GameState.isFullVersion();
                        if (GameState.gameState != 0) {
                            setPhase2(-1);
                        }
                    }
                }
                break;
                case 2: {
                    if (isPhase(0)) {
                        if (isConditionMet()) {
                            GameState.isFullVersion();
                            if (GameState.gameState == 0) {
                                advancePhase();
                            }
                        }
                    } else {
                        setPhase2(-1);
                    }
                }
                break;
                default: {
                }
                break;
            }
        }
    }
}
