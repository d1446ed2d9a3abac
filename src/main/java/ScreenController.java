/**
 * Runs a set of static menu screens and mission or tutorial overlays whose state lives in static
 * fields of Game. Each frame, updateCurrentScreen handles input and renderCurrentScreen draws,
 * both switching on Game.screenState. setScreenState changes that state, clears focus and runs the
 * setup for the new screen; startGame has to run before the menu screens because it builds the
 * touch arrays and layout rectangles that the drag and draw code reads. For tutorials,
 * findActiveMission maps the current quest object to a mission number and Game.tutorialStep holds
 * the step. setStep and advanceTurn move that step, handleGameTouch and handleAutoAdvance guide it
 * each frame, and checkTutorialTrigger tells whether an event ends it. The class also builds
 * id-to-row indexes for the building, animal and decoration tables, keeps a featured animal for
 * about a day, and rolls weighted reward indexes.
 */
public final class ScreenController {
    private static void initSpriteSlots() {
        // Slot i gets x from column 2 and y from column 3 of layout group 29. Slots 4-7 reuse
        // elements 18, 19, 20 and 17, so both halves of the eight slots hang off the same four
        // anchors, rotated by one.
        if (Game.slotPositions == null) {
            Game.slotPositions = new int[8][2];
            Game.slotPositions[0][0] = Layout.getElementValue(29, 17, 2);
            Game.slotPositions[0][1] = Layout.getElementValue(29, 17, 3);
            Game.slotPositions[1][0] = Layout.getElementValue(29, 18, 2);
            Game.slotPositions[1][1] = Layout.getElementValue(29, 18, 3);
            Game.slotPositions[2][0] = Layout.getElementValue(29, 19, 2);
            Game.slotPositions[2][1] = Layout.getElementValue(29, 19, 3);
            Game.slotPositions[3][0] = Layout.getElementValue(29, 20, 2);
            Game.slotPositions[3][1] = Layout.getElementValue(29, 20, 3);
            Game.slotPositions[4][0] = Layout.getElementValue(29, 18, 2);
            Game.slotPositions[4][1] = Layout.getElementValue(29, 18, 3);
            Game.slotPositions[5][0] = Layout.getElementValue(29, 19, 2);
            Game.slotPositions[5][1] = Layout.getElementValue(29, 19, 3);
            Game.slotPositions[6][0] = Layout.getElementValue(29, 20, 2);
            Game.slotPositions[6][1] = Layout.getElementValue(29, 20, 3);
            Game.slotPositions[7][0] = Layout.getElementValue(29, 17, 2);
            Game.slotPositions[7][1] = Layout.getElementValue(29, 17, 3);
        }
        if (Game.slotAnimations == null) {
            // Animation indexes repeat 0-3, so slot i and slot i+4 always play the same animation.
            Game.slotAnimations = new int[8];
            Game.slotAnimations[0] = 0;
            Game.slotAnimations[1] = 1;
            Game.slotAnimations[2] = 2;
            Game.slotAnimations[3] = 3;
            Game.slotAnimations[4] = 0;
            Game.slotAnimations[5] = 1;
            Game.slotAnimations[6] = 2;
            Game.slotAnimations[7] = 3;
        }
        // Sprites are built only while the array is null; clearSpriteCache nulls it, so the next
        // call rebuilds all eight from spriteData[145] with the animations above.
        if (Game.slotSprites == null) {
            Game.slotSprites = new GameSprite[8];
            for (int i = 0; i < 8; i++) {
                Game.slotSprites[i] = new GameSprite();
                Game.slotSprites[i].setData(Game.spriteData[145]);
                Game.slotSprites[i].setAnimation(Game.slotAnimations[i], -1);
            }
        }
        // All eight sprites get the same frame delta, so both groups animate in step.
        int delta = Platform.frameDelta;
        // The first group is drawn 155 left and 50 above its anchor. For an anchor at (400,300),
        // slot 0 appears at (245,250) and slot 4 at (370,250).
        for (int i = 0; i < 4; i++) {
            Game.slotSprites[i].setPosition(Game.slotPositions[i][0] - 155, Game.slotPositions[i][1] - 50);
            Game.slotSprites[i].update(delta);
            Game.slotSprites[i].paint();
        }
        for (int i = 4; i < 8; i++) {
            Game.slotSprites[i].setPosition(Game.slotPositions[i][0] - 30, Game.slotPositions[i][1] - 50);
            Game.slotSprites[i].update(delta);
            Game.slotSprites[i].paint();
        }
    }

    /**
     * Slot 0 reads action type and target from missionTable columns 13 and 19, slot 1 from columns
     * 14 and 20. Any other slot keeps both at -1 and ends in the default branch, which calls
     * showTargetAt(-1).
     */
    public static void onSlotAction(int slot) {
        int current = QuestManager.getCurrentObject();
        int state = QuestManager.getObjectStateAt(current);
        int actionType = -1;
        int targetId = -1;
        if (slot == 0) {
            actionType = Game.missionTable[current][13];
            targetId = Game.missionTable[current][19];
        } else if (slot == 1) {
            actionType = Game.missionTable[current][14];
            targetId = Game.missionTable[current][20];
        }
        // The promotion from state 1 to 2 happens before the tutorial check below, so it takes
        // effect even when the action itself is dropped.
        if (1 == state) {
            QuestManager.setObjectState(current, 2);
        }
        // While the current object belongs to a tutorial mission, the action is not performed. The
        // tutorial goes back to step 0 and the scene returns to state 0 instead.
        if (findActiveMission() != -1) {
            resetActiveStep();
            Scene.changeState(0);
            return;
        }
        switch (actionType) {
            case 1:
            case 6:
            case 17:
            case 20:
            case 21:
                Game.focusedObject = ActorRegistry.findActor(targetId);
                // Type 17 with no target scans item range 1 for the first actor whose usage count
                // is 2 or 3. If none qualifies, focusedObject keeps the lookup result for the last
                // row scanned, which can be non-null.
                if (actionType == 17 && targetId == -1) {
                    for (int row = ItemRanges.firstRow[1]; row <= ItemRanges.lastRow[1]; row++) {
                        int id = Game.itemTable[row][0];
                        Game.focusedObject = ActorRegistry.findActor(id);
                        if (Game.focusedObject != null && Profile.getUsage(id) < 4 && Profile.getUsage(id) >= 2) {
                            break;
                        }
                    }
                }
                // A found actor, for any type but 1, is shown by scrolling over 700 to the centre
                // of its bounds; centerCameraOn then centres the view on its top-centre point.
                if (null != Game.focusedObject && actionType != 1) {
                    Scene.changeState(0);
                    int[] rect = new int[4];
                    Game.focusedObject.getBounds(rect);
                    Layout.scrollTo(700, (rect[2] + rect[0]) / 2, (rect[3] + rect[1]) / 2);
                    centerCameraOn(Game.focusedObject);
                    return;
                }
                // With no actor found, or for type 1, every type but 1 first tries to consume
                // stock for the target and stops if that succeeds. Otherwise it falls through to
                // using and selecting the item, as type 25 does.
                if (actionType != 1 && GameFlow.tryConsumeStock(targetId)) {
                    return;
                }
                Hud.useItemOn(targetId);
                Hud.selectItem(targetId);
                return;
            case 2:
                handleTapOnObject();
                return;
            case 5:
                GameFlow.tryConsumeStock(targetId);
                return;
            case 10:
                Scene.changeState(16);
                return;
            case 11:
            case 12:
            case 13:
            case 15:
            case 23:
                // These five action types share one response: scene state 0, then HUD action (8,
                // 46, -1).
                Scene.changeState(0);
                Hud.dispatchAction(8, 46, -1);
                return;
            case 19:
                // Type 19 with no target goes to Game.handleEmptyTarget instead of tryUseSlot.
                if (-1 == targetId) {
                    Game.handleEmptyTarget();
                    return;
                }
                GameFlow.tryUseSlot(targetId);
                return;
            case 25:
                // Type 25 with no target opens scene state 2 on HUD page 2; with a target it uses
                // and selects the item.
                if (targetId == -1) {
                    Scene.changeState(2);
                    Hud.setPageIndex(2);
                    return;
                }
                Hud.useItemOn(targetId);
                Hud.selectItem(targetId);
                return;
            default:
                // Types with no case of their own, including -1 from an unknown slot, focus the
                // target's actor if there is one, and otherwise use the item.
                showTargetAt(targetId);
                return;
        }
    }

    /**
     * Draws screen state 0: the exit dialog while it is open, otherwise buttons 0-19 of group 41
     * with the focused one highlighted. handleStartInput reads the same button range.
     */
    private static void updateMainMenu() {
        if (Game.exitDialogOpen) {
            drawTutorialOverlay();
            return;
        }
        Game.drawButtons(Platform.graphics, 41, 0, 19, Game.focusedButton, true);
    }

    public static void playFlagSound(boolean flag) {
        if (flag) {
            Game.playSound(46, 1);
        } else {
            Game.playSound(47, 1);
        }
    }

    /**
     * Forbids certain building and variant pairs: 15 with 9, 11 or 17; 16 with 10 or 12; 28 with
     * 3; 36 with 1; and 30 with 3, 7 or 11. Every other pair is allowed, so (16,12) gives false
     * and (16,3) gives true.
     */
    public static boolean isPlaceAllowed(int buildingId, int variant) {
        if (buildingId == 15) {
            if (variant == 17 || variant == 9 || variant == 11) {
                return false;
            }
        } else if (buildingId == 16) {
            if (variant == 12 || variant == 10) {
                return false;
            }
        } else if (buildingId == 28) {
            if (variant == 3) {
                return false;
            }
        } else if (buildingId == 36 && variant == 1) {
            return false;
        }
        // Building 30 is checked outside the else-if chain, but since the ids differ the result is
        // the same as one more branch.
        if (buildingId == 30 && (variant == 3 || variant == 7 || variant == 11)) {
            return false;
        }
        return true;
    }

    /**
     * Input side of the screen dispatch, which has to match renderCurrentScreen. States 2 and 6
     * share the sound settings handler, and states 8-10 share handleOptionsInput, which scrolls
     * whichever panel screenState selects. States 1 and 5, and -1 set by resetToTitle, take no
     * input.
     */
    public static void updateCurrentScreen() {
        switch (Game.screenState) {
            case 0:
                handleStartInput();
                return;
            case 1:
                return;
            case 2:
                handleSoundSettings();
                return;
            case 3:
                handleMainMenuInput();
                return;
            case 4:
                handleSettingsInput();
                return;
            case 5:
                return;
            case 6:
                handleSoundSettings();
                return;
            case 7:
                handleOptionsToggle();
                return;
            case 8:
                handleOptionsInput();
                return;
            case 9:
                handleOptionsInput();
                return;
            case 10:
                handleOptionsInput();
                return;
            default:
                return;
        }
    }

    /**
     * Screen state 4 draws on a full black fill. renderCurrentScreen skips refreshPanel for this
     * state only. The text is the messageText that initMessageBox built when the state was
     * entered.
     */
    private static void drawIntroScreen() {
        Platform.setColor(0, 0, 0);
        Platform.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
        Game.drawText(Platform.graphics, Game.messageText, 57, 1);
        Game.drawButton(57, 0, Game.focusedButton == 0, false);
    }

    private static void showBanner() {
        Hud.drawGridRegion(65, 0, 4, 0, 0, -1, -1);
    }

    /**
     * A slider shows its stored volume only while that channel is enabled; otherwise it reads 0,
     * so drawSoundVolumes draws an empty bar. The stored volumes are not changed.
     */
    private static void restoreVolumes() {
        if (Game.soundEnabled) {
            Game.soundSlider = Game.soundVolume;
        } else {
            Game.soundSlider = 0;
        }
        if (Game.musicEnabled) {
            Game.musicSlider = Game.musicVolume;
        } else {
            Game.musicSlider = 0;
        }
    }

    private static void drawWindowFrame() {
        Hud.drawGridRegion(66, 0, 2, 0, 0, -1, -1);
    }

    /**
     * Draws screen state 7. Each toggle shows element 5 or 7 (10 or 12) depending on its flag, and
     * is highlighted if either id has focus, because handleOptionsToggle treats each pair as one
     * button. The label is string 27 when the option is on and 28 when it is off.
     */
    private static void drawOptionsScreen() {
        Game.drawLayoutElement(44, 0);
        Game.drawButton(44, 13, Game.focusedButton == 13, false);
        MenuWidgets.drawRange(Platform.graphics, 44, 1, 1);
        MenuWidgets.drawRange(Platform.graphics, 44, 3, 4);
        if (Game.optionOneEnabled) {
            Game.drawButton(44, 5, Game.focusedButton == 5 || Game.focusedButton == 7, false);
        } else {
            Game.drawButton(44, 7, Game.focusedButton == 5 || Game.focusedButton == 7, false);
        }
        Game.drawText(Platform.graphics, Game.optionOneEnabled ? Game.getString(27) : Game.getString(28), 44, 6);
        MenuWidgets.drawRange(Platform.graphics, 44, 8, 9);
        if (Game.optionTwoEnabled) {
            Game.drawButton(44, 10, Game.focusedButton == 10 || Game.focusedButton == 12, false);
        } else {
            Game.drawButton(44, 12, Game.focusedButton == 10 || Game.focusedButton == 12, false);
        }
        Game.drawText(Platform.graphics, Game.optionTwoEnabled ? Game.getString(27) : Game.getString(28), 44, 11);
    }

    /**
     * Computes base + index * step. With base 10, step 20, limit 50 and restart 0, index 3 gives
     * 70, which is past 50, so the result is 0 + 20 = 20. The overshoot is folded only once, so a
     * value that still passes the limit after the fold is returned as is.
     */
    public static int wrapCoordinate(int index) {
        int value = Game.wrapBase + index * Game.wrapStep;
        // values past the limit continue from the restart point
        if (value > Game.wrapLimit) {
            value = Game.wrapRestart + (value - Game.wrapLimit);
        }
        return value;
    }

    /**
     * Handles screen state 3. Back, or releasing button 2 of group 42, returns to state 0.
     * Releasing buttons 1, 3 or 5 of group 45 opens scroll panel state 8, 9 or 10.
     */
    private static void handleMainMenuInput() {
        if (Game.backPressed) {
            GameFlow.playSound(65);
            setScreenState(0);
            return;
        }
        Game.hitButton = MenuWidgets.getPressedButton(45, 1, 6);
        if (Game.hitButton != -1) {
            Game.focusedButton = Game.hitButton;
        } else if (MenuWidgets.isButtonPressed(42, 2)) {
            Game.focusedButton = 2;
            Game.hitButton = 2;
            if (Game.isPointerReleased()) {
                GameFlow.playSound(65);
                setScreenState(0);
                return;
            }
        } else {
            Game.focusedButton = -1;
        }
        // Focus is set above on every frame, so a button highlights while held, and the action
        // fires only on release.
        if (Game.hitButton != -1 && Game.isPointerReleased()) {
            Game.log("cGame.Pointer_IsReleased()");
            switch (Game.hitButton) {
                case 1:
                    GameFlow.playSound(83);
                    setScreenState(8);
                    return;
                case 3:
                    GameFlow.playSound(83);
                    setScreenState(9);
                    return;
                case 5:
                    GameFlow.playSound(83);
                    setScreenState(10);
                    return;
                default:
                    return;
            }
        }
    }

    private static void drawStatusBar() {
        Hud.drawCellGroup(49, 0, 2, 0, 0, -1);
    }

    /**
     * Plays sound 79 and moves the current object from state 3 to 4; any other state is left as it
     * is.
     */
    public static void initMission() {
        Game.log("Mission_init");
        GameFlow.playSound(79);
        if (QuestManager.getObjectStateAt(QuestManager.getCurrentObject()) == 3) {
            QuestManager.setObjectState(QuestManager.getCurrentObject(), 4);
        }
    }

    /**
     * Handles screen state 0. While the exit dialog is open, all input goes to handleDialogInput
     * instead.
     */
    private static void handleStartInput() {
        if (Game.exitDialogOpen) {
            handleDialogInput();
            return;
        }
        Game.hitButton = MenuWidgets.getPressedButton(41, 0, 19);
        // Back overrides whatever was hit and acts as button 2: save options and leave to the
        // title state -1.
        if (Game.backPressed) {
            Game.hitButton = 2;
        }
        Game.focusedButton = Game.hitButton;
        // Back fires at once, while a touched button fires only on pointer release.
        if (Game.hitButton != -1 && (Game.isPointerReleased() || Game.backPressed)) {
            switch (Game.hitButton) {
                case 2:
                    Game.playSound(65, 1);
                    QuestManager.saveOptions();
                    resetToTitle();
                    return;
                case 3:
                    Game.playSound(83, 1);
                    // A null or empty link does nothing, and an exception from openUrl ends the
                    // handler quietly.
                    String text = Platform.getLinkUrl();
                    if (text != null && !text.equals("")) {
                        try {
                            Platform.openUrl(text);
                            break;
                        } catch (Exception ex) {
                            return;
                        }
                    }
                    return;
                case 6:
                    Game.playSound(83, 1);
                    setScreenState(2);
                    return;
                case 9:
                    Game.playSound(83, 1);
                    setScreenState(3);
                    return;
                case 12:
                    Game.playSound(83, 1);
                    setScreenState(4);
                    return;
                case 15:
                    Game.playSound(83, 1);
                    // Once this flag is set, later frames send input to handleDialogInput and
                    // drawing to drawTutorialOverlay.
                    Game.exitDialogOpen = true;
                    break;
                case 17:
                    Services.openExtraScreen();
                    return;
                case 19:
                    ExtraMenu.open();
                    return;
            }
        }
    }

    /**
     * Draws screen state 9: frame buttons 0-3 of group 52, then elements 0-18 of group 54, clipped
     * to the scroll viewport and shifted down by panelOneScrollY.
     */
    private static void drawScrollPanelOne() {
        Game.drawButtons(Platform.graphics, 52, 0, 3, Game.focusedButton, true);
        Platform.setClip(Game.scrollViewport[0], Game.scrollViewport[1], Game.scrollViewport[2], Game.scrollViewport[3]);
        for (int i = 0; i <= 18; i++) {
            // Column 0 of each layout row gives the element type: 3 is text, drawn while its
            // shifted top is between -30 and the screen height; 2 is an image, drawn while its
            // shifted top is between 0 and the screen height.
            short[] row = Game.layoutElements[54][i];
            short type = row[0];
            if (type == 3) {
                short top = row[3];
                if (top + Game.panelOneScrollY < Platform.getHeight() && top + Game.panelOneScrollY > -30) {
                    if (i == 2) {
                        Game.drawTextAt(Platform.graphics, Game.getString(257), 54, i, 0, Game.panelOneScrollY);
                    } else {
                        Game.drawTextAt(Platform.graphics, null, 54, i, 0, Game.panelOneScrollY);
                    }
                }
            } else if (type == 2) {
                short top = row[3];
                if (top + Game.panelOneScrollY < Platform.getHeight() && top + Game.panelOneScrollY > 0) {
                    // The listed images are drawn inside platform effect 18 with value 75; the
                    // rest are drawn plainly.
                    if (i == 6 || i == 9 || i == 30 || i == 18 || i == 24 || i == 27) {
                        Platform.beginEffect(18);
                        Platform.setEffect(18, 1, 75);
                        Layout.drawElementAt(Platform.graphics, 54, i, false, 0, Game.panelOneScrollY);
                        Platform.endEffect(18);
                    } else {
                        Layout.drawElementAt(Platform.graphics, 54, i, false, 0, Game.panelOneScrollY);
                    }
                }
            }
        }
        // The full-screen clip is restored before the scrollbar, so the thumb is not cut off by
        // the viewport.
        Platform.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
        // The scroll is at most 0, and the range is negative when content is taller than the
        // viewport, so the thumb offset comes out positive. For scroll -100, bar height 200 and
        // range -400, the offset is 50. The range has to be nonzero here.
        int offset = Game.panelOneScrollY * Game.scrollbarHeight / Game.panelOneScrollRange;
        Game.drawLayoutElement(52, 7);
        Game.drawElementOffset(52, 8, 0, offset);
    }

    public static void setOptionFlags(boolean flag) {
        if (flag) {
            Game.optionOneEnabled = true;
            Game.optionTwoEnabled = true;
        } else {
            Game.optionOneEnabled = false;
            Game.optionTwoEnabled = false;
        }
    }

    /**
     * A paused game also makes rollRewardIndex return 6.
     */
    public static void setPaused(boolean paused) {
        Game.paused = paused;
    }

    /**
     * Ignored while the menu or a profile message is showing. Otherwise it moves to the next step
     * and clears the cursor offsets and stepTarget as setStep does, but leaves tutorialHighlight
     * and stepReady alone.
     */
    public static void advanceTurn() {
        if (Game.menuActive || Profile.messageActive) {
            return;
        }
        Game.tutorialStep++;
        Game.cursorOffsetX = 0;
        Game.cursorOffsetY = 0;
        Game.stepTarget = -1;
    }

    /**
     * Used for object states 1 and 2. Two slots are drawn when missionTable column 14, the slot 1
     * action type in onSlotAction, is set, and one slot otherwise. The backdrop is drawn last, on
     * top of all slot parts.
     */
    private static void drawSelectionView() {
        drawLoadingHud();
        int current = QuestManager.getCurrentObject();
        int count = 0;
        if (Game.missionTable[current][14] != -1) {
            count = 2;
        } else {
            count = 1;
        }
        for (int i = 0; i < count; i++) {
            drawSlotTop(i);
            drawSlotLeft(i);
            drawSlotRight(i);
            drawSlotMiddle(i);
        }
        drawBackdrop();
    }

    /**
     * Every slot-part drawer shifts slot 0 by -32 and slot 1 by 39 when there are two slots, and
     * uses 0 when there is only one.
     */
    private static void drawSlotTop(int slot) {
        int offset = 0;
        int current = QuestManager.getCurrentObject();
        if (Game.missionTable[current][14] != -1) {
            if (slot == 0) {
                offset = -32;
            } else if (slot == 1) {
                offset = 39;
            }
        }
        // When slot 0's target matches the id in decoration row 30 or row 38, highlightMode
        // becomes 2 or 1; otherwise highlightMode is left as it was.
        if (Game.missionTable[current][19] == Game.decorationTable[30][0]) {
            Game.highlightMode = 2;
        } else if (Game.missionTable[current][19] == Game.decorationTable[38][0]) {
            Game.highlightMode = 1;
        }
        Hud.drawGridRegion(50, 0, 5, 0, offset, slot, -1);
    }

    /**
     * Finds the first HUD slot that is both visible and ready, switches to scene state 0, and
     * moves the view to that slot's grid cell. If no slot qualifies, nothing changes; each slot
     * tested is logged.
     */
    private static void handleTapOnObject() {
        for (int i = 0; i < Game.slotStates.length; i++) {
            Game.log(i + "==" + Game.slotStates[i] + "::" + Hud.isSlotReady(i));
            boolean hit = Hud.isSlotVisible(i) && Hud.isSlotReady(i);
            if (hit) {
                Scene.changeState(0);
                int column = Hud.getSlotColumn(i);
                int row = Hud.getSlotRow(i);
                // transformPoint turns the slot's column and row into view coordinates in
                // tempPoint; the scroll and the centring then both use that point.
                Scene.transformPoint(Game.tempPoint, column, row, 14, 7);
                Layout.scrollTo(700, Game.tempPoint[0], Game.tempPoint[1]);
                Game.centerViewOn(Game.tempPoint[0], Game.tempPoint[1]);
                return;
            }
        }
    }

    /**
     * Draws screen state 10. It follows drawScrollPanelOne but uses group 55, elements 0-15 and
     * panelTwoScrollY.
     */
    private static void drawScrollPanelTwo() {
        Game.drawButtons(Platform.graphics, 52, 0, 3, Game.focusedButton, true);
        Platform.setClip(Game.scrollViewport[0], Game.scrollViewport[1], Game.scrollViewport[2], Game.scrollViewport[3]);
        for (int i = 0; i <= 15; i++) {
            short[] row = Game.layoutElements[55][i];
            short type = row[0];
            if (type == 3) {
                short top = row[3];
                if (top + Game.panelTwoScrollY < Platform.getHeight() && top + Game.panelTwoScrollY > -30) {
                    if (i == 2) {
                        // Text elements 2 and 5 swap between string pairs (84/85 and 87/88) on
                        // alternateText; all other text uses the text stored in the layout.
                        if (Game.alternateText) {
                            Game.drawTextAt(Platform.graphics, Game.getString(85), 55, i, 0, Game.panelTwoScrollY);
                        } else {
                            Game.drawTextAt(Platform.graphics, Game.getString(84), 55, i, 0, Game.panelTwoScrollY);
                        }
                    } else if (i == 5) {
                        if (Game.alternateText) {
                            Game.drawTextAt(Platform.graphics, Game.getString(88), 55, i, 0, Game.panelTwoScrollY);
                        } else {
                            Game.drawTextAt(Platform.graphics, Game.getString(87), 55, i, 0, Game.panelTwoScrollY);
                        }
                    } else {
                        Game.drawTextAt(Platform.graphics, null, 55, i, 0, Game.panelTwoScrollY);
                    }
                }
            } else if (type == 2) {
                short top = row[3];
                if (top + Game.panelTwoScrollY < Platform.getHeight() && top + Game.panelTwoScrollY > 0) {
                    Platform.beginEffect(18);
                    Platform.setEffect(18, 1, 75);
                    Layout.drawElementAt(Platform.graphics, 55, i, false, 0, Game.panelTwoScrollY);
                    Platform.endEffect(18);
                }
            }
        }
        Platform.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
        int offset = Game.panelTwoScrollY * Game.scrollbarHeight / Game.panelTwoScrollRange;
        Game.drawLayoutElement(52, 7);
        Game.drawElementOffset(52, 8, 0, offset);
    }

    /**
     * Used for object state 0. The floating label sits at the right edge of element 48/2, halfway
     * down it, and only while GameFlow is running.
     */
    private static void drawMapHud() {
        drawHeader();
        Hud.drawGridRegion(48, 0, 3, 0, 0, -1, -1);
        if (GameFlow.isRunning()) {
            Layout.getElementRect(Game.tempRect, 48, 2, false);
            GameFlow.drawFloatingLabel(Game.tempRect[2], (Game.tempRect[1] + Game.tempRect[3]) / 2, 2);
        }
        drawBackdrop();
    }

    /**
     * True only when no dialog is open, a tutorial mission is active, a step is set, and the step
     * is one of: mission 1 at 2, 4 or 5; mission 5 at 2; mission 8 at 2 or 3.
     */
    public static boolean isActionReady() {
        int mission = findActiveMission();
        if (Game.dialogState == 0 && mission != -1 && !isCurrentStep(-1)) {
            switch (mission) {
                case 1:
                    if (isCurrentStep(2)) {
                        return true;
                    }
                    if (isCurrentStep(4)) {
                        return true;
                    }
                    if (isCurrentStep(5)) {
                        return true;
                    }
                    return false;
                case 5:
                    if (isCurrentStep(2)) {
                        return true;
                    }
                    return false;
                case 8:
                    if (isCurrentStep(2)) {
                        return true;
                    }
                    if (isCurrentStep(3)) {
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Stats are read after resetStats. Stat 4 at 1 or more gives rank 0; otherwise stat 2 at 5 or
     * more gives 1; anything else gives 2. For example, stat 4 at 0 and stat 2 at 7 gives rank 1.
     */
    public static int computeRank() {
        Profile.resetStats();
        int stat4 = Profile.getStat(4);
        int stat2 = Profile.getStat(2);
        if (stat4 >= 1) {
            return 0;
        }
        if (stat2 >= 5) {
            return 1;
        }
        return 2;
    }

    /**
     * Stopping sprites is wrapped so that a failure there does not prevent the flag, the reset or
     * the quit. Platform.quit runs last.
     */
    public static void exitGame() {
        try {
            GameSprite.stopAll();
        } catch (Exception ex) {
        }
        // The game is reset only while GameFlow is not running.
        QuestManager.setFlag(255);
        if (!GameFlow.isRunning()) {
            QuestManager.resetGame();
        }
        Platform.quit();
    }

    /**
     * True when every entry is null, and also for a zero-length inventory.
     */
    public static boolean isInventoryEmpty() {
        for (int i = 0; i < Game.inventory.length; i++) {
            if (Game.inventory[i] != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws cell group 50, elements 0-3, for one slot, using the slot offset rule from
     * drawSlotTop.
     */
    private static void drawSlotBottom(int slot) {
        int offset = 0;
        int current = QuestManager.getCurrentObject();
        if (Game.missionTable[current][14] != -1) {
            if (slot == 0) {
                offset = -32;
            } else if (slot == 1) {
                offset = 39;
            }
        }
        Hud.drawCellGroup(50, 0, 3, 0, offset, slot);
    }

    /**
     * Restores the profile message that startGame saved, and sets screen state -1, which both
     * screen dispatchers handle as doing nothing.
     */
    public static void resetToTitle() {
        Game.menuActive = false;
        ItemStore.syncAchievement45();
        Profile.restoreMessage();
        Game.screenState = -1;
    }

    /**
     * Maps each animal id modulo 2000 to its table row. The first pass sizes the index to the
     * larger of the table length and the largest key plus one; the array then gets one extra slot
     * on top of that.
     */
    static void buildAnimalIndex() {
        int length = Game.animalTable.length;
        for (int i = 0; i < Game.animalTable.length; i++) {
            int id = Game.animalTable[i][0] % 2000;
            if (id >= length) {
                length = id + 1;
            }
        }
        // Keys never seen stay 0, so getAnimalRow returns row 0 for them. When two rows share a
        // key, the later row wins.
        Game.animalIndex = new int[length + 1];
        for (int i = 0; i < Game.animalTable.length; i++) {
            int id = Game.animalTable[i][0] % 2000;
            // Negative ids give negative remainders in Java; such rows are logged and left out of
            // the index.
            if (id >= 0 && id < Game.animalIndex.length) {
                Game.animalIndex[id] = i;
            } else {
                Game.log(" Error Id in animal array: id = " + Game.animalTable[i][0] + " row = " + i);
            }
        }
    }

    /**
     * Handles screen state 4. Back or button 0 of group 57 leaves to state 0; button 0 also stops
     * sound 11 first. Drag input runs every frame to scroll the message.
     */
    private static void handleSettingsInput() {
        if (Game.backPressed) {
            GameFlow.playSound(65);
            GameFlow.releaseTouchTrue();
            setScreenState(0);
            return;
        }
        // When no hit is pending, slot 11 is started with tryStartSlot(11, 1). The first time, if
        // delayMusicStart is set, the flag is cleared and the thread sleeps for half a second
        // before the start.
        if (!GameFlow.hasPendingHit(true)) {
            if (Game.delayMusicStart) {
                Game.delayMusicStart = false;
                try {
                    // The sleep blocks the calling thread for 500 ms; an interruption is ignored.
                    Thread.sleep(500L);
                } catch (Exception ex) {
                }
            }
            GameFlow.tryStartSlot(11, 1);
        }
        Game.hitButton = MenuWidgets.getPressedButton(57, 0, 1);
        Game.focusedButton = Game.hitButton;
        if (Game.hitButton != -1 && Game.isPointerReleased()) {
            switch (Game.hitButton) {
                case 0:
                    Game.stopSound(11);
                    GameFlow.playSound(65);
                    setScreenState(0);
                    break;
            }
        }
        handleDragInput();
    }

    /**
     * Selection fields are cleared even when there is no current object. States 0, 1-2 and 3-4
     * each draw their own view; state 1 or 2 also runs the tutorial step check. Other states draw
     * nothing here, while updateMissionView sends the scene to state 0 for them.
     */
    public static void updateCurrentMission() {
        Game.selectedRow = -1;
        Game.selectedColumn = -1;
        Game.selectedItem = -1;
        int current = QuestManager.getCurrentObject();
        if (-1 == current) {
            return;
        }
        int state = QuestManager.getObjectStateAt(current);
        switch (state) {
            case 0:
                showAlertPanel();
                return;
            case 1:
            case 2:
                drawMissionSlots();
                QuestManager.checkTutorialStep();
                return;
            case 3:
            case 4:
                drawPauseScreen();
                return;
        }
    }

    /**
     * A placement whose quest index points at an object still in state 0 keeps its marker as it
     * is. Otherwise, every task whose state value passes through as 0 and whose mission id lies in
     * the window for this placement type calls setQuestMarker, in ascending task order.
     */
    public static void markAvailableQuests(Placement placement) {
        if (!placement.hasQuests()) {
            return;
        }
        int target = placement.questIndex;
        if (target != -1) {
            int state = QuestManager.getObjectStateAt(target);
            if (state == 0) {
                return;
            }
        }
        int id = placement.getTypeId();
        // Type ids from 7000 up pick windows of 10000 mission ids each. Type 7003 gives a start of
        // 30000, so mission ids from 30001 to 39999 match.
        int rangeStart = (id - 7000) * 10000;
        for (int i = 0; Game.taskStates != null && i < Game.taskStates.length; i++) {
            int value = Profile.passIntAlt(Game.taskStates[i][0]);
            // Task index i is also used as the missionTable row, so the two tables have to line up
            // row for row.
            if (value == 0 && isWithinWindow(rangeStart, Game.missionTable[i][0])) {
                placement.setQuestMarker(true, i);
            }
        }
    }

    /**
     * Content height is the top plus the height of element 57/1. The text is string 165 with the
     * token "{%0}" replaced by messageArgument, then laid out into that element.
     */
    private static void initMessageBox() {
        Game.messageContentHeight = Layout.getElementValue(57, 1, 3) + Layout.getElementValue(57, 1, 6);
        Game.messageScrollY = 0;
        Game.messageText = Layout.replaceToken(Game.getString(165), "{%0}", Game.messageArgument);
        Layout.layoutText(57, 1, 16);
    }

    /**
     * The rectangle is x, y, width, height, and all four edges count as inside. For
     * (10,20,100,30), the point (110,50) is inside and (111,50) is not.
     */
    private static boolean isInsideRect(int x, int y, int[] rect) {
        if (x < rect[0]) {
            return false;
        }
        if (x > rect[0] + rect[2]) {
            return false;
        }
        if (y < rect[1]) {
            return false;
        }
        if (y > rect[1] + rect[3]) {
            return false;
        }
        return true;
    }

    /**
     * Returns "/9" for every type, since the only case sets the same value as the default.
     */
    public static String getResourcePath(int type) {
        String path = "/9";
        switch (type) {
            case 0:
                path = "/9";
                break;
        }
        return path;
    }

    /**
     * Says whether an event (type, id, extra) completes the current step of the active tutorial
     * mission. Missions 2, 3 and 7 never match, and neither does having no mission. Several steps
     * check for (8,55) at step 0 and (8,46) at step 1.
     */
    public static boolean checkTutorialTrigger(int type, int id, int extra) {
        int mission = findActiveMission();
        switch (mission) {
            case 0:
                if (isCurrentStep(0) && type == 8 && id == 55) {
                    return true;
                }
                if (isCurrentStep(1) && type == 8 && id == 45) {
                    return true;
                }
                return false;
            case 1:
                if (isCurrentStep(0) && type == 8 && id == 55) {
                    return true;
                }
                if (isCurrentStep(1) && type == 8 && id == 46) {
                    Game.stepFlag = true;
                    return true;
                }
                // extra has to equal stepTarget. setStep and advanceTurn reset stepTarget to -1,
                // so it has to be set again between steps.
                if (isCurrentStep(2) && type == 24 && id == 0 && extra == Game.stepTarget) {
                    return true;
                }
                if (isCurrentStep(3) && type == 27 && id == 17 && extra == Game.stepTarget) {
                    return true;
                }
                if (isCurrentStep(4) && type == 24 && id == 0 && extra == Game.stepTarget) {
                    return true;
                }
                if (isCurrentStep(5) && type == 24 && id == 14) {
                    return true;
                }
                if (isCurrentStep(6) && type == 5 && id == 9) {
                    return true;
                }
                return false;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                if (isCurrentStep(0) && type == 8 && id == 55) {
                    return true;
                }
                if (isCurrentStep(1) && type == 8 && id == 46) {
                    return true;
                }
                return false;
            case 5:
                if (isCurrentStep(0) && type == 8 && id == 55) {
                    return true;
                }
                if (isCurrentStep(1) && type == 8 && id == 46) {
                    return true;
                }
                if (isCurrentStep(2) && type == 24 && id == 0 && extra == Game.stepTarget) {
                    return true;
                }
                if (isCurrentStep(3) && type == 26 && id == 27) {
                    return true;
                }
                return false;
            case 6:
                if (isCurrentStep(0) && type == 8 && id == 55) {
                    return true;
                }
                if (isCurrentStep(1) && type == 8 && id == 43) {
                    // Besides matching, this step also fixes forcedItemId and uses and selects the
                    // slot 0 target of mission row 65.
                    Game.forcedItemId = 24913;
                    int item = Game.missionTable[65][19];
                    Hud.useItemOn(item);
                    Hud.selectItem(item);
                    return true;
                }
                return false;
            case 8:
                if (isCurrentStep(0) && type == 8 && id == 55) {
                    return true;
                }
                if (isCurrentStep(1) && type == 8 && id == 46) {
                    return true;
                }
                if (isCurrentStep(2) && type == 24 && id == 0 && extra == Game.stepTarget) {
                    return true;
                }
                if (isCurrentStep(3) && type == 24 && id == 14) {
                    return true;
                }
                // Step 4 matches any event with id -1 and records the time. Step 5 then matches
                // only once at least one second has passed: a stamp of 120 matches at 121 and not
                // at 120. A stamp of 0 counts as not set.
                if (isCurrentStep(4) && id == -1) {
                    Game.stepStartTime = GameFlow.getTimeSeconds();
                    return true;
                }
                if (isCurrentStep(5) && id == -1) {
                    if (Game.stepStartTime > 0 && GameFlow.getTimeSeconds() - Game.stepStartTime >= 1) {
                        return true;
                    }
                    return false;
                }
                return false;
            case 9:
                // Mission 9 step 0 passes whenever uiMode is 13, whatever the event.
                if (Game.uiMode == 13 && isCurrentStep(0)) {
                    return true;
                }
                if (isCurrentStep(1) && type == 15 && id == 21) {
                    return true;
                }
                if (Game.uiMode == 2 && isCurrentStep(2) && type == 12 && id == 10) {
                    return true;
                }
                return false;
            case 10:
                if (isCurrentStep(0) && type == 8 && id == 55) {
                    return true;
                }
                if (isCurrentStep(1) && type == 8 && id == 46) {
                    return true;
                }
                if (isCurrentStep(2) && type == 24 && id == 30) {
                    return true;
                }
                return false;
            case 11:
                if (isCurrentStep(0) && type == 8 && id == 55) {
                    return true;
                }
                if (isCurrentStep(1) && type == 8 && id == 46) {
                    return true;
                }
                if (isCurrentStep(2) && type == 24 && id == 16) {
                    return true;
                }
                return false;
        }
        return false;
    }

    /**
     * Skips drawing in any frame where back is pressed.
     */
    private static void showAlertPanel() {
        if (Game.backPressed) {
            return;
        }
        Hud.drawCellGroup(48, 0, 3, 0, 0, -1);
    }

    private static void drawBackdrop() {
        Hud.drawGridRegion(47, 2, 2, 0, 0, -1, -1);
    }

    public static int getCurrentStep() {
        return Game.tutorialStep;
    }

    /**
     * Draws only when a help target is set, the scene is in map view and GameFlow is not running.
     * The target's coordinates are converted with Scene.toLocalX and toLocalY; clearHelpTarget
     * removes it.
     */
    public static void updateHelpArrow() {
        if (null == Game.helpTarget) {
            return;
        }
        if (!Scene.isMapView()) {
            return;
        }
        if (!GameFlow.isRunning()) {
            GameFlow.drawFloatingLabel(Scene.toLocalX(Game.helpTarget[0]), Scene.toLocalY(Game.helpTarget[1]), 1);
        }
    }

    private static void refreshPanel() {
        Scene.runStateActions();
    }

    /**
     * Names come from column 12 of the building row. getBuildingRow returns -1 only for a key past
     * the end of the index, so unknown ids in range resolve through row 0.
     */
    public static String getBuildingName(int id) {
        int row = getBuildingRow(id);
        if (row >= 0) {
            return Game.getString(Game.buildingTable[row][12]);
        }
        return null;
    }

    /**
     * Frame bounds are measured at the draw position and passed with the bounds' width and height
     * to Hud.computeTextWidth. A result of 100 draws the frame unscaled; any other value is passed
     * to drawFrameScaled.
     */
    public static void drawClippedItem(Drawable drawable, int x, int y, int frame, int[] bounds) {
        int[] clip = new int[4];
        drawable.getFrameBounds(clip, x, y, frame, 0);
        int width = Hud.computeTextWidth(bounds[2], bounds[3], clip);
        if (width != 100) {
            drawable.drawFrameScaled(Platform.graphics, x, y, frame, 0, width);
        } else {
            drawable.drawFrame(Platform.graphics, x, y, frame, 0);
        }
    }

    /**
     * Goes back to step 0 through setStep, which also clears the cursor offsets and stepTarget.
     */
    public static void resetActiveStep() {
        setStep(0);
    }

    /**
     * Names come from column 15 of the animal row; unknown ids behave as in getBuildingName.
     */
    public static String getAnimalName(int id) {
        int row = getAnimalRow(id);
        if (row >= 0) {
            return Game.getString(Game.animalTable[row][15]);
        }
        return null;
    }

    /**
     * Task states are written through Profile.passInt and read through passIntAlt. Each task that
     * reads as 3 is written back as 1.
     */
    public static void refreshExpiredTasks() {
        for (int i = 0; Game.taskStates != null && i < Game.taskStates.length; i++) {
            int value = Profile.passIntAlt(Game.taskStates[i][0]);
            if (value == 3) {
                Game.taskStates[i][0] = Profile.passInt(1);
            }
        }
    }

    /**
     * Draws the exit dialog: buttons 38-43 of group 56 and string 3360. handleDialogInput reads
     * the same range.
     */
    private static void drawTutorialOverlay() {
        if (Game.exitDialogOpen) {
            Game.drawButtons(Platform.graphics, 56, 38, 43, Game.focusedButton, true);
            Game.drawText(Platform.graphics, Game.getString(3360), 56, 39);
        }
    }

    // Dragging scrolls the active panel; releasing starts a fling that is played out afterwards.
    private static void handleDragInput() {
        int touchX = Platform.getPointerX();
        int touchY = Platform.getPointerY();
        // On press both points are set to the touch, so the first drag delta is measured from
        // where the finger went down.
        if (Platform.isPointerPressed()) {
            Game.previousTouch[0] = touchX;
            Game.previousTouch[1] = touchY;
            Game.currentTouch[0] = touchX;
            Game.currentTouch[1] = touchY;
            return;
        }
        // Each drag applies the last vertical delta to the current screen's scroll, keeps it if it
        // stays in bounds, and restores the old value if not.
        if (Platform.isPointerDragged()) {
            Game.previousTouch[0] = Game.currentTouch[0];
            Game.previousTouch[1] = Game.currentTouch[1];
            Game.currentTouch[0] = touchX;
            Game.currentTouch[1] = touchY;
            switch (Game.screenState) {
                case 4: {
                    int previous = Game.messageScrollY;
                    Game.messageScrollY += Game.currentTouch[1] - Game.previousTouch[1];
                    // The message screen scrolls only while its content height is at least the
                    // screen height minus 10 and the scroll is at most 0, so a short message
                    // cannot scroll at all.
                    if (Game.messageContentHeight >= Platform.getHeight() - 10 && Game.messageScrollY <= 0) {
                        break;
                    }
                    Game.messageScrollY = previous;
                    break;
                }
                case 8: {
                    int previous = Game.basicScrollY;
                    Game.basicScrollY += Game.currentTouch[1] - Game.previousTouch[1];
                    // For the panels, the content bottom (content height plus scroll) must stay at
                    // or below scrollViewport[0] + scrollViewport[3] - 10, and the scroll at most
                    // 0. With 20 + 300 - 10 = 310 and content 500, the scroll can go from 0 down
                    // to -190.
                    if (Game.basicContentHeight + Game.basicScrollY >= Game.scrollViewport[0] + Game.scrollViewport[3] - 10 && Game.basicScrollY <= 0) {
                        break;
                    }
                    Game.log("OPTION_BASIC");
                    Game.basicScrollY = previous;
                    break;
                }
                case 9: {
                    int previous = Game.panelOneScrollY;
                    Game.panelOneScrollY += Game.currentTouch[1] - Game.previousTouch[1];
                    if (Game.panelOneContentHeight + Game.panelOneScrollY >= Game.scrollViewport[0] + Game.scrollViewport[3] - 10 && Game.panelOneScrollY <= 0) {
                        break;
                    }
                    Game.panelOneScrollY = previous;
                    break;
                }
                case 10: {
                    int previous = Game.panelTwoScrollY;
                    Game.panelTwoScrollY += Game.currentTouch[1] - Game.previousTouch[1];
                    if (Game.panelTwoContentHeight + Game.panelTwoScrollY >= Game.scrollViewport[0] + Game.scrollViewport[3] - 10 && Game.panelTwoScrollY <= 0) {
                        break;
                    }
                    Game.panelTwoScrollY = previous;
                    break;
                }
            }
            Game.log("optionBasicInfoOffY = " + Game.basicScrollY);
            return;
        }
        // A release after no vertical movement starts no fling.
        if (Platform.isPointerReleased()) {
            if (Game.currentTouch[1] == Game.previousTouch[1]) {
                return;
            }
            switch (Game.screenState) {
                case 4:
                    // The target is twice the last delta beyond the current scroll, and the speed
                    // is a tenth of that distance. Scroll -40 with a delta of -12 gives target -64
                    // and speed 24/10 = 2.
                    Game.messageScrollTarget = Game.messageScrollY + (Game.currentTouch[1] - Game.previousTouch[1]) * 2;
                    Game.messageScrollSpeed = Platform.abs(Game.messageScrollTarget - Game.messageScrollY) / 10;
                    Game.messageFlinging = true;
                    return;
                case 8:
                    Game.basicScrollTarget = Game.basicScrollY + (Game.currentTouch[1] - Game.previousTouch[1]) * 2;
                    Game.basicScrollSpeed = Platform.abs(Game.basicScrollTarget - Game.basicScrollY) / 10;
                    Game.basicFlinging = true;
                    return;
                case 9:
                    Game.panelOneScrollTarget = Game.panelOneScrollY + (Game.currentTouch[1] - Game.previousTouch[1]) * 2;
                    Game.panelOneScrollSpeed = Platform.abs(Game.panelOneScrollTarget - Game.panelOneScrollY) / 10;
                    Game.panelOneFlinging = true;
                    return;
                case 10:
                    Game.panelTwoScrollTarget = Game.panelTwoScrollY + (Game.currentTouch[1] - Game.previousTouch[1]) * 2;
                    Game.panelTwoScrollSpeed = Platform.abs(Game.panelTwoScrollTarget - Game.panelTwoScrollY) / 10;
                    Game.panelTwoFlinging = true;
                    return;
            }
            return;
        }
        // With no pointer event this frame, an active fling moves one speed step toward its target
        // and stops once it reaches or passes it. A step that would leave the bounds is undone.
        switch (Game.screenState) {
            case 4:
                if (Game.messageFlinging) {
                    int previous = Game.messageScrollY;
                    if (Game.messageScrollY > Game.messageScrollTarget) {
                        Game.messageScrollY -= Game.messageScrollSpeed;
                        if (Game.messageScrollY <= Game.messageScrollTarget) {
                            Game.messageFlinging = false;
                        }
                    } else {
                        Game.messageScrollY += Game.messageScrollSpeed;
                        if (Game.messageScrollY >= Game.messageScrollTarget) {
                            Game.messageFlinging = false;
                        }
                    }
                    if (Game.messageContentHeight >= Platform.getHeight() - 10 && Game.messageScrollY <= 0) {
                        break;
                    }
                    Game.messageScrollY = previous;
                    break;
                }
                break;
            case 8:
                if (Game.basicFlinging) {
                    int previous = Game.basicScrollY;
                    if (Game.basicScrollY > Game.basicScrollTarget) {
                        Game.basicScrollY -= Game.basicScrollSpeed;
                        if (Game.basicScrollY <= Game.basicScrollTarget) {
                            Game.basicFlinging = false;
                        }
                    } else {
                        Game.basicScrollY += Game.basicScrollSpeed;
                        if (Game.basicScrollY >= Game.basicScrollTarget) {
                            Game.basicFlinging = false;
                        }
                    }
                    // On screen 8, leaving the bounds also ends the fling.
                    if (Game.basicContentHeight + Game.basicScrollY < Game.scrollViewport[0] + Game.scrollViewport[3] - 10 || Game.basicScrollY > 0) {
                        Game.basicScrollY = previous;
                        Game.basicFlinging = false;
                        return;
                    }
                    return;
                }
                break;
            case 9:
                if (Game.panelOneFlinging) {
                    int previous = Game.panelOneScrollY;
                    if (Game.panelOneScrollY > Game.panelOneScrollTarget) {
                        Game.panelOneScrollY -= Game.panelOneScrollSpeed;
                        if (Game.panelOneScrollY <= Game.panelOneScrollTarget) {
                            Game.panelOneFlinging = false;
                        }
                    } else {
                        Game.panelOneScrollY += Game.panelOneScrollSpeed;
                        if (Game.panelOneScrollY >= Game.panelOneScrollTarget) {
                            Game.panelOneFlinging = false;
                        }
                    }
                    // Here the old scroll is restored but the flinging flag is left as the step
                    // set it.
                    if (Game.panelOneContentHeight + Game.panelOneScrollY < Game.scrollViewport[0] + Game.scrollViewport[3] - 10 || Game.panelOneScrollY > 0) {
                        Game.panelOneScrollY = previous;
                        return;
                    }
                    return;
                }
                break;
            case 10:
                if (Game.panelTwoFlinging) {
                    int previous = Game.panelTwoScrollY;
                    if (Game.panelTwoScrollY > Game.panelTwoScrollTarget) {
                        Game.panelTwoScrollY -= Game.panelTwoScrollSpeed;
                        if (Game.panelTwoScrollY <= Game.panelTwoScrollTarget) {
                            Game.panelTwoFlinging = false;
                        }
                    } else {
                        Game.panelTwoScrollY += Game.panelTwoScrollSpeed;
                        if (Game.panelTwoScrollY >= Game.panelTwoScrollTarget) {
                            Game.panelTwoFlinging = false;
                        }
                    }
                    if (Game.panelTwoContentHeight + Game.panelTwoScrollY < Game.scrollViewport[0] + Game.scrollViewport[3] - 10 || Game.panelTwoScrollY > 0) {
                        Game.panelTwoScrollY = previous;
                        return;
                    }
                    return;
                }
                break;
        }
    }

    /**
     * Drawn only when the slot has an upgrade; it uses elements 6-7 of group 50 with the slot
     * offset rule from drawSlotTop.
     */
    private static void drawSlotMiddle(int slot) {
        if (!QuestManager.hasUpgrade(slot)) {
            return;
        }
        int offset = 0;
        int current = QuestManager.getCurrentObject();
        if (Game.missionTable[current][14] != -1) {
            if (slot == 0) {
                offset = -32;
            } else if (slot == 1) {
                offset = 39;
            }
        }
        Hud.drawGridRegion(50, 6, 7, 0, offset, slot, -1);
    }

    /**
     * Returns the index among the first 12 rows of tutorialMissions whose id equals the current
     * object's mission id, or -1 when there is none or no current object. The switches on mission
     * number use this index.
     */
    public static int findActiveMission() {
        int current = QuestManager.getCurrentObject();
        if (-1 == current) {
            return -1;
        }
        int id = Game.missionTable[current][0];
        for (int i = 0; i < 12; i++) {
            if (Game.tutorialMissions[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Both ends are excluded: with a start of 30000, 30000 and 40000 fail and 30001 passes.
     */
    private static boolean isWithinWindow(int start, int value) {
        if (value > start && value < start + 10000) {
            return true;
        }
        return false;
    }

    private static void handleDialogInput() {
        // After confirming, the timer adds frame deltas until it passes 1000, then exits. From 0
        // with 50 per frame, the 22nd call exits.
        if (Game.exitConfirmed) {
            if (Game.exitTimer > 1000) {
                exitGame();
            } else {
                Game.exitTimer += Platform.frameDelta;
            }
        }
        // Back closes the dialog even after confirming. handleStartInput calls this only while the
        // dialog is open, so closing it also stops the exit countdown.
        if (Game.backPressed) {
            GameFlow.playSound(65);
            Game.exitDialogOpen = false;
            return;
        }
        if (Game.exitDialogOpen) {
            Game.hitButton = MenuWidgets.getPressedButton(56, 38, 43);
            if (Game.backPressed) {
                Game.hitButton = 4;
            }
            Game.focusedButton = Game.hitButton;
            if (Game.hitButton != -1) {
                if (Game.isPointerReleased() || Game.backPressed) {
                    // Button 40 confirms exit and button 42 cancels; other ids do nothing on
                    // release.
                    switch (Game.hitButton) {
                        case 40:
                            GameFlow.playSound(72);
                            Game.exitConfirmed = true;
                            return;
                        case 42:
                            GameFlow.playSound(65);
                            Game.exitDialogOpen = false;
                            return;
                        default:
                            return;
                    }
                }
                if (Game.isPointerTapped()) {
                    switch (Game.hitButton) {
                        case 2:
                            return;
                    }
                }
            }
        }
    }

    private static void drawPauseScreen() {
        drawPauseOverlay();
    }

    /**
     * When bonus row 2 reads above 0, the region grows from elements 4-9 to 4-12, and layout
     * variant 17 shifts it 100 left.
     */
    private static void drawMissionPanel() {
        int size = 9;
        int offset = 0;
        if (Profile.passIntAlt(Game.bonusTable[2][0]) > 0) {
            size = 12;
            if (Game.layoutVariant == 17) {
                offset = -100;
            }
        }
        Hud.drawGridRegion(66, 4, size, offset, 0, -1, -1);
    }

    public static void clearScore() {
        Profile.showMessage(0, 4121);
    }

    /**
     * Handles screen state 7. Back and button 13 save and return to state 2. Button pairs 5/7 and
     * 10/12 flip one option each and save at once.
     */
    private static void handleOptionsToggle() {
        if (Game.backPressed) {
            GameFlow.playSound(65);
            QuestManager.saveOptions();
            setScreenState(2);
            return;
        }
        Game.hitButton = MenuWidgets.getPressedButton(44, 1, 13);
        Game.focusedButton = Game.hitButton;
        if (Game.hitButton != -1 && Game.isPointerReleased()) {
            switch (Game.hitButton) {
                case 5:
                case 7:
                    GameFlow.playSound(72);
                    Game.optionOneEnabled = !Game.optionOneEnabled;
                    QuestManager.saveOptions();
                    return;
                case 10:
                case 12:
                    GameFlow.playSound(72);
                    Game.optionTwoEnabled = !Game.optionTwoEnabled;
                    QuestManager.saveOptions();
                    break;
                case 13:
                    GameFlow.playSound(65);
                    QuestManager.saveOptions();
                    setScreenState(2);
                    return;
            }
        }
    }

    /**
     * tempRect is used as left, top, right, bottom corners. With no cursor offsets, side picks an
     * anchor: 0 bottom centre, 1 top centre plus 1, 2 right middle, 3 left edge plus 36 at the
     * middle. For (100,200,180,240) and side 2 that is (180,220).
     */
    public static void placeCursor(int x, int y, int side) {
        Layout.getElementRect(Game.tempRect, x, y, false);
        int dx = 0;
        int dy = 0;
        if (Game.cursorOffsetX == 0 && Game.cursorOffsetY == 0) {
            switch (side) {
                case 0:
                    dx = (Game.tempRect[0] + Game.tempRect[2]) / 2;
                    dy = Game.tempRect[3];
                    break;
                case 1:
                    dx = (Game.tempRect[0] + Game.tempRect[2]) / 2 + 1;
                    dy = Game.tempRect[1];
                    break;
                case 2:
                    dx = Game.tempRect[2];
                    dy = (Game.tempRect[1] + Game.tempRect[3]) / 2;
                    break;
                case 3:
                    dx = Game.tempRect[0] + 36;
                    dy = (Game.tempRect[1] + Game.tempRect[3]) / 2;
                    break;
            }
        } else {
            // With offsets set, the anchor is half the rectangle's size in the side's direction,
            // added to the offsets, instead of a point on the rectangle.
            switch (side) {
                case 0:
                    dy = (Game.tempRect[3] - Game.tempRect[1]) / 2;
                    break;
                case 1:
                    dy = -(Game.tempRect[3] - Game.tempRect[1]) / 2;
                    break;
                case 2:
                    dx = (Game.tempRect[2] - Game.tempRect[0]) / 2;
                    break;
                case 3:
                    dx = -(Game.tempRect[2] - Game.tempRect[0]) / 2;
                    break;
            }
        }
        GameFlow.drawFloatingLabel(dx + Game.cursorOffsetX, dy + Game.cursorOffsetY, side);
    }

    /**
     * Centres the view on the horizontal middle of the actor's bounds and their top edge. A null
     * actor is ignored.
     */
    private static void centerCameraOn(VillageObject obj) {
        if (null == obj) {
            return;
        }
        int[] rect = new int[4];
        obj.getBounds(rect);
        Game.centerViewOn((rect[2] + rect[0]) / 2, rect[1]);
    }

    /**
     * Drawn only when the slot has an upgrade; cell group 50, elements 6-7, with the shared slot
     * offset.
     */
    private static void drawSlotBottomAlt(int slot) {
        if (!QuestManager.hasUpgrade(slot)) {
            return;
        }
        int offset = 0;
        int current = QuestManager.getCurrentObject();
        if (Game.missionTable[current][14] != -1) {
            if (slot == 0) {
                offset = -32;
            } else if (slot == 1) {
                offset = 39;
            }
        }
        Hud.drawCellGroup(50, 6, 7, 0, offset, slot);
    }

    /**
     * Goes on only for a placement holding a quest whose object is still in state 0. It clears the
     * marker, selects the quest, moves GameFlow on if it is in state 10, and opens scene state 12.
     */
    public static void acceptQuest(Placement placement) {
        int target = placement.questIndex;
        if (target == -1) {
            return;
        }
        int state = QuestManager.getObjectStateAt(target);
        if (state != 0) {
            return;
        }
        placement.setQuestMarker(false, -1);
        QuestManager.selectObject(target);
        Game.log("Mis_AcceptTask index=" + target);
        if (GameFlow.isStateEquals(10)) {
            GameFlow.advanceStateAndReset();
        }
        Scene.changeState(12);
    }

    private static void drawHeader() {
        Hud.drawGridRegion(47, 0, 1, 0, 0, -1, -1);
    }

    /**
     * Draws screen state 8 from group 53, elements 0-43, shifted by basicScrollY. Images 9, 19 and
     * 28 go through effect 18 with value 50.
     */
    private static void drawTaskListView() {
        Game.drawButtons(Platform.graphics, 52, 0, 3, Game.focusedButton, true);
        Platform.setClip(Game.scrollViewport[0], Game.scrollViewport[1], Game.scrollViewport[2], Game.scrollViewport[3]);
        for (int i = 0; i <= 43; i++) {
            short[] row = Game.layoutElements[53][i];
            short type = row[0];
            if (type == 3) {
                short top = row[3];
                if (top + Game.basicScrollY < Platform.getHeight() && top + Game.basicScrollY > -30) {
                    Game.drawTextAt(Platform.graphics, null, 53, i, 0, Game.basicScrollY);
                }
            } else if (type == 2) {
                short top = row[3];
                if (top + Game.basicScrollY < Platform.getHeight() && top + Game.basicScrollY > 0) {
                    if (i == 9 || i == 19 || i == 28) {
                        Platform.beginEffect(18);
                        Platform.setEffect(18, 1, 50);
                        Layout.drawElementAt(Platform.graphics, 53, i, false, 0, Game.basicScrollY);
                        Platform.endEffect(18);
                    } else {
                        Layout.drawElementAt(Platform.graphics, 53, i, false, 0, Game.basicScrollY);
                    }
                }
            }
        }
        Platform.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
        // Thumb offset, worked the same way as in drawScrollPanelOne but with basicScrollRange.
        int offset = 1 * Game.basicScrollY * Game.scrollbarHeight / Game.basicScrollRange;
        Game.drawLayoutElement(52, 7);
        Game.drawElementOffset(52, 8, 0, offset);
    }

    /**
     * Focus is cleared on every change. State 4 builds the message, states 2 and 6 load the
     * sliders from the stored volumes, and states 8-10 recompute all three panels and reset their
     * scrolls. Other states need no setup.
     */
    private static void setScreenState(int state) {
        Game.screenState = state;
        Game.focusedButton = -1;
        switch (Game.screenState) {
            case 4:
                initMessageBox();
                return;
            case 2:
            case 6:
                restoreVolumes();
                return;
            case 8:
            case 9:
            case 10:
                initSliderPositions();
                return;
        }
    }

    /**
     * Same scheme as buildAnimalIndex with keys modulo 4000, but the array is sized exactly,
     * without the extra slot.
     */
    static void buildDecorationIndex() {
        int length = Game.decorationTable.length;
        for (int i = 0; i < Game.decorationTable.length; i++) {
            int id = Game.decorationTable[i][0] % 4000;
            if (id >= length) {
                length = id + 1;
            }
        }
        Game.decorationIndex = new int[length];
        for (int i = 0; i < Game.decorationTable.length; i++) {
            int id = Game.decorationTable[i][0] % 4000;
            if (id >= 0 && id < Game.decorationIndex.length) {
                Game.decorationIndex[id] = i;
            } else {
                Game.log(" Error Id in decoration array: id = " + Game.decorationTable[i][0] + " row = " + i);
            }
        }
    }

    static void clearHelpTarget() {
        Game.helpTarget = null;
    }

    /**
     * Keeps or replaces the featured animal. A current one (id above 0) is looked up, its display
     * fields are copied, and it is dropped (set to -1) if the player's level is too low or the
     * animal is owned, used or in a pen. Otherwise its frame is loaded.
     */
    public static void updateActiveTask() {
        if (Game.featuredAnimalId > 0) {
            int i = 0;
            while (i < Game.animalTable.length) {
                if (Game.animalTable[i][0] != Game.featuredAnimalId) {
                    i++;
                } else {
                    Game.featuredNameId = Game.animalTable[i][15];
                    Game.featuredSpriteId = Game.animalTable[i][12];
                    Game.featuredValue = Game.animalTable[i][13];
                    Game.featuredFrame = Game.animalTable[i][17];
                    int index = i;
                    int required = Game.animalTable[i][1];
                    if (required > Profile.getPlayerLevel()) {
                        Game.featuredAnimalId = -1;
                    }
                    if (Game.ownedAnimals != null) {
                        for (int k = 0; k < Game.ownedAnimals.length; k++) {
                            if (Game.ownedAnimals[k][0] == Game.animalTable[index][0]) {
                                Game.featuredAnimalId = -1;
                            }
                        }
                    }
                    if (Profile.usageCounts != null && index < Profile.usageCounts.length && Profile.usageCounts[index] > 0) {
                        Game.featuredAnimalId = -1;
                    }
                    for (int k = 0; k < Game.pens.length; k++) {
                        // Pen column 4 is compared with featuredAnimalId, which the checks above
                        // may already have set to -1.
                        if (Game.pens[k][4] == Game.featuredAnimalId) {
                            Game.featuredAnimalId = -1;
                        }
                    }
                    if (Game.featuredAnimalId > 0) {
                        Game.spriteData[Game.featuredSpriteId].loadFrame(Game.featuredFrame);
                    }
                    break;
                }
            }
            // An animal that is still featured, or an id not found in the table, is kept while the
            // server time is less than 86400000 past featuredSince. The row 36 animal resets
            // featuredSince on every call, so it never expires this way.
            if (Game.featuredAnimalId != -1) {
                long serverTime = Services.getServerTime();
                if (Game.featuredAnimalId == Game.animalTable[36][0]) {
                    Game.featuredSince = serverTime;
                }
                if (serverTime < Game.featuredSince + 86400000L) {
                    return;
                }
            }
        }
        // A new pick starts at a random row, or at row 36 when featuredSince is still 0, and walks
        // the table cyclically.
        int candidate = 0;
        candidate = Platform.randomInt(0, Game.animalTable.length);
        if (Game.featuredSince == 0) {
            candidate = 36;
        }
        int attempts = 0;
        // attempts runs from 0 to the table length, so length + 1 candidates are tried and the
        // starting row is tried twice. If none is eligible, the featured fields are left as they
        // were.
        while (attempts <= Game.animalTable.length) {
            boolean eligible = true;
            int need = Game.animalTable[candidate][1];
            if (need > Profile.getPlayerLevel()) {
                eligible = false;
            }
            if (Game.ownedAnimals != null) {
                for (int k = 0; k < Game.ownedAnimals.length; k++) {
                    if (Game.ownedAnimals[k][0] == Game.animalTable[candidate][0]) {
                        eligible = false;
                    }
                }
            }
            if (Profile.usageCounts != null && candidate < Profile.usageCounts.length && Profile.usageCounts[candidate] > 0) {
                eligible = false;
            }
            for (int k = 0; k < Game.pens.length; k++) {
                if (Game.pens[k][4] == Game.animalTable[candidate][0]) {
                    eligible = false;
                }
            }
            if (eligible == true) {
                Game.featuredAnimalId = Game.animalTable[candidate][0];
                Game.featuredSince = Services.getServerTime();
                Game.featuredNameId = Game.animalTable[candidate][15];
                Game.featuredSpriteId = Game.animalTable[candidate][12];
                Game.featuredValue = Game.animalTable[candidate][13];
                Game.featuredFrame = Game.animalTable[candidate][17];
                Game.spriteData[Game.featuredSpriteId].loadFrame(Game.featuredFrame);
                return;
            }
            attempts++;
            candidate++;
            if (candidate >= Game.animalTable.length) {
                candidate = 0;
            }
        }
    }

    /**
     * -1 means no tutorial step is active; setStep(-1) and clearStep set that.
     */
    public static boolean isCurrentStep(int step) {
        if (Game.tutorialStep == step) {
            return true;
        }
        return false;
    }

    public static void clearStep() {
        setStep(-1);
    }

    /**
     * Keys are id modulo 3000. Keys past the end give -1, and keys in range that were never mapped
     * give row 0.
     */
    public static int getBuildingRow(int id) {
        int index = id % 3000;
        if (index < Game.buildingIndex.length) {
            return Game.buildingIndex[index];
        }
        return -1;
    }

    /**
     * Per-frame tutorial guide. It does nothing while the menu or a message shows, and acts only
     * on an active tutorial mission whose object is in state 2. Most steps draw a pointer at a
     * layout element with placeCursor and show a hint through applyAction.
     */
    static void handleGameTouch() {
        if (Game.menuActive || Profile.messageActive) {
            return;
        }
        // Without a step or a current object, the tutorial starts fresh at step 0 on object 0, but
        // only when a quest can start.
        if (isCurrentStep(-1) || -1 == QuestManager.getCurrentObject()) {
            if (!QuestManager.canStartQuest()) {
                return;
            }
            resetActiveStep();
            QuestManager.selectObject(0);
        }
        int mission = findActiveMission();
        if (-1 == mission) {
            return;
        }
        if (2 != QuestManager.getObjectStateAt(QuestManager.getCurrentObject())) {
            return;
        }
        switch (mission) {
            case 0:
                if (isCurrentStep(0)) {
                    placeCursor(8, 55, 1);
                    applyAction(mission, 3);
                    return;
                } else if (isCurrentStep(1)) {
                    placeCursor(8, 45, 3);
                    applyAction(mission, 1);
                    return;
                } else if (isCurrentStep(2)) {
                    // Mission 0 step 2 consumes stock of the slot 0 target and moves on at once,
                    // without waiting for a trigger.
                    int item = Game.missionTable[QuestManager.getCurrentObject()][19];
                    GameFlow.tryConsumeStock(item);
                    advanceTurn();
                    return;
                } else {
                    return;
                }
            case 1:
                // When skipping ahead is allowed and panel 8 is open, mission 1 jumps forward to
                // step 4 from any earlier step.
                if (Game.skipAheadAllowed && Layout.isPanelOpen(8) && getCurrentStep() < 4) {
                    setStep(4);
                }
                if (isCurrentStep(0)) {
                    placeCursor(8, 55, 1);
                    applyAction(mission, 3);
                    return;
                } else if (isCurrentStep(1)) {
                    placeCursor(8, 46, 3);
                    applyAction(mission, 3);
                    return;
                } else if (isCurrentStep(2) && Game.panelMode != 7) {
                    placeCursor(24, 0, 2);
                    applyAction(mission, 3);
                    return;
                } else if (isCurrentStep(3)) {
                    placeCursor(27, 17, 2);
                    return;
                } else if (isCurrentStep(4)) {
                    placeCursor(24, 0, 2);
                    applyAction(mission, 3);
                    return;
                } else if (isCurrentStep(5)) {
                    placeCursor(24, 14, 2);
                    applyAction(mission, 3);
                    return;
                } else if (isCurrentStep(6) && Layout.isPanelOpen(7) && !Scene.isMapView()) {
                    GameFlow.drawFloatingLabel(Game.hintX, Game.hintY - 25, 1);
                    Game.showHint(mission, 1, 0, 0);
                    return;
                } else {
                    return;
                }
            case 2:
                if (isCurrentStep(0)) {
                    handleTapOnObject();
                    Game.showHint(mission, 3, 0, -50);
                    return;
                }
                return;
            case 3:
                if (isCurrentStep(0) && QuestManager.canStartQuest()) {
                    placeCursor(8, 28, 2);
                    return;
                } else if (isCurrentStep(1)) {
                    applyAction(mission, 1);
                    return;
                } else {
                    return;
                }
            case 4:
                if (isCurrentStep(0)) {
                    placeCursor(8, 55, 1);
                    applyAction(mission, 3);
                    return;
                } else if (isCurrentStep(1)) {
                    placeCursor(8, 46, 3);
                    applyAction(mission, 3);
                    return;
                } else if (isCurrentStep(2) && Game.panelMode != 7) {
                    applyAction(mission, 3);
                    return;
                } else {
                    return;
                }
            case 5:
                if (isCurrentStep(0)) {
                    placeCursor(8, 55, 1);
                    applyAction(mission, 3);
                    return;
                } else if (isCurrentStep(1)) {
                    placeCursor(8, 46, 3);
                    applyAction(mission, 3);
                    return;
                } else if (isCurrentStep(2) && Game.panelMode != 7) {
                    placeCursor(24, 0, 2);
                    applyAction(mission, 1);
                    return;
                } else if (isCurrentStep(3)) {
                    if (Game.stepReady) {
                        placeCursor(26, 27, 2);
                        applyAction(mission, 3);
                        return;
                    }
                    return;
                } else if (isCurrentStep(4)) {
                    applyAction(mission, 3);
                    return;
                } else {
                    return;
                }
            case 6:
                if (isCurrentStep(0)) {
                    placeCursor(8, 55, 1);
                    applyAction(mission, 3);
                    return;
                } else if (isCurrentStep(1)) {
                    placeCursor(8, 43, 3);
                    Game.showHint(mission, 1, 0, 0);
                    return;
                } else {
                    return;
                }
            case 7:
                if (isCurrentStep(0) || isCurrentStep(1)) {
                    if (Scene.isMapView() && Game.uiMode == 0) {
                        applyAction(mission, 3);
                        return;
                    }
                    return;
                }
                if (isCurrentStep(2)) {
                    // Mission 7 step 2 points at the actor for item row 146 and focuses the camera
                    // once; cameraFocused, which handleAutoAdvance clears on leaving step 1,
                    // guards the single focus.
                    VillageObject obj = ActorRegistry.findActor(Game.itemTable[146][0]);
                    if (obj == null) {
                        return;
                    }
                    obj.getCornerA(Game.tempRect);
                    GameFlow.drawFloatingLabel(Scene.toLocalX(Game.tempRect[0]), Scene.toLocalY(Game.tempRect[1]) - Game.tileHeight / 2, 1);
                    if (!Game.cameraFocused) {
                        Layout.focusOn(Game.tempRect[0], Game.tempRect[1]);
                        Game.cameraFocused = !Game.cameraFocused;
                        return;
                    }
                    return;
                }
                return;
            case 8:
                if (isCurrentStep(0)) {
                    placeCursor(8, 55, 3);
                    return;
                } else if (isCurrentStep(1)) {
                    placeCursor(8, 46, 3);
                    return;
                } else if (isCurrentStep(2) && Game.panelMode != 7) {
                    placeCursor(24, 0, 2);
                    return;
                } else if (isCurrentStep(3)) {
                    placeCursor(24, 14, 2);
                    return;
                } else if (isCurrentStep(4) || isCurrentStep(5)) {
                    applyAction(mission, 1);
                    return;
                } else if (isCurrentStep(6)) {
                    Game.focusedObject = ActorRegistry.findActor(Game.buildingTable[22][0]);
                    if (null != Game.focusedObject) {
                        int[] rect = new int[4];
                        Game.focusedObject.getBounds(rect);
                        Layout.scrollTo(700, (rect[2] + rect[0]) / 2, (rect[3] + rect[1]) / 2);
                        centerCameraOn(Game.focusedObject);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 9:
                if (isCurrentStep(0)) {
                    // Mission 9 step 0 looks in item range 1 for the first id with at least one
                    // actor and no stock. If none exists, the tutorial ends.
                    int row = ItemRanges.firstRow[1];
                    int id = Game.itemTable[row][0];
                    while (Actors.countActorsOfId(id) <= 0 || GameFlow.getStockCount(id) > 0) {
                        row++;
                        if (row > ItemRanges.lastRow[1]) {
                            clearStep();
                            return;
                        }
                        id = Game.itemTable[row][0];
                    }
                    if (Game.uiMode == 0) {
                        VillageObject obj = ActorRegistry.findActor(id);
                        if (obj == null) {
                            return;
                        }
                        obj.getCornerA(Game.tempRect);
                        GameFlow.drawFloatingLabel(Scene.toLocalX(Game.tempRect[0]), Scene.toLocalY(Game.tempRect[1]) - Game.tileHeight / 2, 1);
                        if (!Game.cameraFocused) {
                            Layout.focusOn(Game.tempRect[0], Game.tempRect[1]);
                            Game.cameraFocused = !Game.cameraFocused;
                            applyAction(mission, 1);
                            return;
                        }
                        applyAction(mission, 1);
                        return;
                    }
                    return;
                } else if (isCurrentStep(1)) {
                    // Step 1 labels the right edge of element 15/12 and clears the selection, only
                    // while uiMode is 13.
                    if (Game.uiMode == 13) {
                        Layout.getElementRect(Game.tempRect, 15, 12, false);
                        GameFlow.drawFloatingLabel(Game.tempRect[2], (Game.tempRect[1] + Game.tempRect[3]) / 2, 2);
                        GameFlow.clearSelection();
                        return;
                    }
                    return;
                } else if (isCurrentStep(2) && Game.uiMode == 2) {
                    placeCursor(12, 10, 3);
                    Game.scrollTab(Hud.currentTab(), 0);
                    Game.showHint(mission, 1, 0, 50);
                    return;
                } else {
                    return;
                }
            case 10:
                // Mission 10 ends its guidance as soon as it is reached.
                clearStep();
                return;
            case 11:
                if (isCurrentStep(0)) {
                    placeCursor(8, 55, 1);
                    applyAction(mission, 3);
                    return;
                } else if (isCurrentStep(1)) {
                    placeCursor(8, 46, 3);
                    applyAction(mission, 3);
                    return;
                } else if (isCurrentStep(2) && Game.panelMode != 7) {
                    placeCursor(24, 16, 0);
                    applyAction(mission, 1);
                    return;
                } else if (isCurrentStep(3)) {
                    applyAction(mission, 3);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Drawing side of the screen dispatch, mirroring updateCurrentScreen. Scene state actions run
     * before drawing on every screen except 4, which paints over the whole screen.
     */
    public static void renderCurrentScreen() {
        if (Game.screenState != 4) {
            refreshPanel();
        }
        switch (Game.screenState) {
            case 0:
                updateMainMenu();
                return;
            case 1:
                return;
            case 2:
                drawSoundVolumes();
                return;
            case 3:
                drawSoundMenu();
                return;
            case 4:
                drawIntroScreen();
                return;
            case 5:
                return;
            case 6:
                drawSoundVolumes();
                return;
            case 7:
                drawOptionsScreen();
                return;
            case 8:
                drawTaskListView();
                return;
            case 9:
                drawScrollPanelOne();
                return;
            case 10:
                drawScrollPanelTwo();
                return;
            default:
                return;
        }
    }

    /**
     * Runs once, guarded by sceneryInitialized. Setting column 2, the x used elsewhere for these
     * elements, to twice the screen width moves an element off screen.
     */
    private static void initScenery() {
        if (Game.sceneryInitialized) {
            return;
        }
        if (!ExtraMenu.isShortcutEnabled()) {
            Layout.setElementValue(41, 19, 2, Platform.getWidth() * 2);
        }
        // When the row is disabled, elements 17-19 of group 41 are hidden and elements 3-14 move
        // down by half of frame 20's height in sprite 18. The once-only guard keeps that shift
        // from adding up.
        int half = Game.spriteData[18].getFrameHeight(20) >> 1;
        if (!ExtraMenu.isRowEnabled()) {
            Layout.setElementValue(41, 17, 2, Platform.getWidth() * 2);
            Layout.setElementValue(41, 18, 2, Platform.getWidth() * 2);
            Layout.setElementValue(41, 19, 2, Platform.getWidth() * 2);
            for (int i = 3; i <= 14; i++) {
                Game.layoutValues[41][i][3] += half;
            }
        }
        Game.sceneryInitialized = true;
    }

    /**
     * Runs on entering screen state 8, 9 or 10. Its content heights replace those from
     * loadLayoutRects; panel one uses element 17 here rather than 29.
     */
    private static void initSliderPositions() {
        Game.basicContentHeight = Layout.getElementValue(53, 42, 3) + Layout.getElementValue(53, 42, 6);
        Game.panelOneContentHeight = Layout.getElementValue(54, 17, 3) + Layout.getElementValue(54, 17, 6);
        Game.panelTwoContentHeight = Layout.getElementValue(55, 14, 3) + Layout.getElementValue(55, 14, 6);
        // Range is the viewport limit minus content height, which is negative when content is
        // taller. With limit 310 and content 500, the range is -190, the lowest allowed scroll.
        Game.basicScrollRange = Game.scrollViewport[0] + Game.scrollViewport[3] - 10 - Game.basicContentHeight;
        Game.panelOneScrollRange = Game.scrollViewport[0] + Game.scrollViewport[3] - 10 - Game.panelOneContentHeight;
        Game.panelTwoScrollRange = Game.scrollViewport[0] + Game.scrollViewport[3] - 10 - Game.panelTwoContentHeight;
        Game.basicScrollY = 0;
        Game.basicScrollTarget = 0;
        Game.basicFlinging = false;
        Game.panelOneScrollY = 0;
        Game.panelOneScrollTarget = 0;
        Game.panelOneFlinging = false;
        Game.panelTwoScrollY = 0;
        Game.panelTwoScrollTarget = 0;
        Game.panelTwoFlinging = false;
    }

    /**
     * Clears the selected object and releases touch, then opens the menu unless it is already
     * active.
     */
    public static void startGameSession() {
        QuestManager.selectObject(-1);
        GameFlow.releaseTouchTrue();
        if (Game.menuActive) {
            return;
        }
        startGame();
    }

    /**
     * Shows the hint for a mission action with zero offsets.
     */
    private static void applyAction(int mission, int action) {
        Game.showHint(mission, action, 0, 0);
    }

    /**
     * Hides elements 3-5 of group 41 by moving them off screen when the MIDlet property
     * URL-SUPPORT is absent, "0" or empty.
     */
    private static void drawSupportButtons() {
        String appProperty = Platform.midlet.getAppProperty("URL-SUPPORT");
        if (appProperty == null || Platform.midlet.getAppProperty("URL-SUPPORT").equals("0") || Platform.midlet.getAppProperty("URL-SUPPORT").equals("")) {
            Layout.setElementValue(41, 3, 2, Platform.getWidth() * 2);
            Layout.setElementValue(41, 4, 2, Platform.getWidth() * 2);
            Layout.setElementValue(41, 5, 2, Platform.getWidth() * 2);
        }
    }

    /**
     * Layout variant 17 shifts header elements 3-3 of group 66 by 370 in x.
     */
    private static void drawHeaderB() {
        int offset = 0;
        if (Game.layoutVariant == 17) {
            offset = 370;
        }
        Hud.drawGridRegion(66, 3, 3, offset, 0, -1, -1);
    }

    /**
     * An actor found for the id is scrolled to and centred as in onSlotAction, after a switch to
     * scene state 0. Otherwise the id is used and selected as an item.
     */
    private static void showTargetAt(int id) {
        Game.focusedObject = ActorRegistry.findActor(id);
        if (null != Game.focusedObject) {
            Scene.changeState(0);
            int[] rect = new int[4];
            Game.focusedObject.getBounds(rect);
            Layout.scrollTo(700, (rect[2] + rect[0]) / 2, (rect[3] + rect[1]) / 2);
            centerCameraOn(Game.focusedObject);
            return;
        }
        Hud.useItemOn(id);
        Hud.selectItem(id);
    }

    /**
     * Does nothing while a completed mission is still recorded. Tasks are scanned in order, and
     * the first accepted one (state 2) whose resource counts meet their limits moves to state 3
     * and is recorded, so at most one completes per call.
     */
    public static void autoSelectBuilding() {
        if (Game.completedMission != -1) {
            return;
        }
        for (int i = 0; i < Game.taskStates.length; i++) {
            int state = QuestManager.getObjectStateAt(i);
            if (state == 2) {
                int limitA = Game.missionTable[i][16];
                int limitB = Game.missionTable[i][17];
                int countA = QuestManager.computeResourceCount(0, i);
                int countB = QuestManager.computeResourceCount(1, i);
                // A limit of -1 means no requirement: limitA 5 with countA 5, and limitB -1,
                // completes.
                if ((-1 == limitA || limitA <= countA) && (-1 == limitB || limitB <= countB)) {
                    QuestManager.setObjectState(i, 3);
                    Game.completedMission = i;
                    return;
                }
            }
        }
    }

    /**
     * Names come from column 13 of the decoration row; unknown ids behave as in getBuildingName.
     */
    public static String getDecorationName(int id) {
        int row = getDecorationRow(id);
        if (row >= 0) {
            return Game.getString(Game.decorationTable[row][13]);
        }
        return null;
    }

    public static int getDecorationRow(int id) {
        int index = id % 4000;
        if (index < Game.decorationIndex.length) {
            return Game.decorationIndex[index];
        }
        return -1;
    }

    /**
     * Order sets the layering: the frame first, then header B, with the mission panel on top.
     */
    private static void drawTopLayers() {
        drawWindowFrame();
        drawHeaderB();
        drawMissionPanel();
    }

    /**
     * Handles screen states 8-10. Back or button 2 returns to state 3, the menu that opened them.
     */
    private static void handleOptionsInput() {
        if (Game.backPressed) {
            GameFlow.playSound(65);
            setScreenState(3);
            return;
        }
        Game.hitButton = MenuWidgets.getPressedButton(52, 0, 5);
        Game.focusedButton = Game.hitButton;
        if (Game.hitButton != -1 && Game.isPointerReleased()) {
            switch (Game.hitButton) {
                case 2:
                    GameFlow.playSound(65);
                    setScreenState(3);
                    break;
            }
        }
        // Drag and flings are processed only while the pointer is inside the viewport, so a fling
        // does not advance while the pointer rests outside it.
        if (isInsideRect(Platform.getPointerX(), Platform.getPointerY(), Game.scrollViewport)) {
            handleDragInput();
        }
    }

    /**
     * Drawn only when the slot is at its limit; element 8 of group 50, with the shared slot
     * offset.
     */
    private static void drawSlotLeft(int slot) {
        if (!QuestManager.isAtLimit(slot)) {
            return;
        }
        int current = QuestManager.getCurrentObject();
        int offset = 0;
        if (Game.missionTable[current][14] != -1) {
            if (slot == 0) {
                offset = -32;
            } else if (slot == 1) {
                offset = 39;
            }
        }
        Hud.drawGridRegion(50, 8, 8, 0, offset, slot, -1);
    }

    /**
     * Used for object states 3 and 4. The slot sprites are painted last, above the banner and top
     * layers.
     */
    private static void drawMissionLayers() {
        showBanner();
        drawTopLayers();
        initSpriteSlots();
    }

    /**
     * Same scheme as buildAnimalIndex with keys modulo 3000 and an exactly sized array.
     */
    static void buildBuildingIndex() {
        int length = Game.buildingTable.length;
        for (int i = 0; i < Game.buildingTable.length; i++) {
            int id = Game.buildingTable[i][0] % 3000;
            if (id >= length) {
                length = id + 1;
            }
        }
        Game.buildingIndex = new int[length];
        for (int i = 0; i < Game.buildingTable.length; i++) {
            int id = Game.buildingTable[i][0] % 3000;
            if (id >= 0 && id < Game.buildingIndex.length) {
                Game.buildingIndex[id] = i;
            } else {
                Game.log(" Error Id in building array: id = " + Game.buildingTable[i][0] + " row = " + i);
            }
        }
    }

    /**
     * Drawn only when the slot's action can be used; elements 9-12 of group 50, with the shared
     * slot offset.
     */
    private static void drawSlotRight(int slot) {
        if (!QuestManager.canUseAction(slot)) {
            return;
        }
        int current = QuestManager.getCurrentObject();
        int offset = 0;
        if (Game.missionTable[current][14] != -1) {
            if (slot == 0) {
                offset = -32;
            } else if (slot == 1) {
                offset = 39;
            }
        }
        Hud.drawGridRegion(50, 9, 12, 0, offset, slot, -1);
    }

    /**
     * Saves the profile message for resetToTitle, marks the menu active and resets sliders, touch
     * arrays, scrolls and the exit dialog before loading layout and hiding elements.
     */
    public static void startGame() {
        Profile.saveMessage();
        Game.menuActive = true;
        // Set directly rather than through setScreenState, which has no setup for state 0 anyway.
        Game.screenState = 0;
        Game.focusedButton = -1;
        Game.musicSlider = 0;
        Game.soundSlider = 0;
        Game.previousTouch = new int[2];
        Game.currentTouch = new int[2];
        Game.basicScrollY = 0;
        Game.panelOneScrollY = 0;
        Game.panelTwoScrollY = 0;
        Game.messageScrollY = 0;
        Game.exitDialogOpen = false;
        // Has to run before any drag or panel drawing, since it creates scrollViewport and the
        // slider rectangles the first time.
        loadLayoutRects();
        GameFlow.releaseTouchTrue();
        GameFlow.notifyItem(45);
        GameFlow.playSound(79);
        drawSupportButtons();
        initBackground();
        initScenery();
    }

    /**
     * The next initSpriteSlots call rebuilds all eight sprites.
     */
    public static void clearSpriteCache() {
        Game.slotSprites = null;
    }

    /**
     * Each rectangle takes x, y, width and height from columns 2, 3, 5 and 6 of one element. The
     * arrays are created once and refilled on every call, so existing references stay valid.
     */
    private static void loadLayoutRects() {
        if (Game.soundSliderRect == null) {
            Game.soundSliderRect = new int[4];
        }
        Game.soundSliderRect[0] = Layout.getElementValue(51, 7, 2);
        Game.soundSliderRect[1] = Layout.getElementValue(51, 7, 3);
        Game.soundSliderRect[2] = Layout.getElementValue(51, 7, 5);
        Game.soundSliderRect[3] = Layout.getElementValue(51, 7, 6);
        if (Game.musicSliderRect == null) {
            Game.musicSliderRect = new int[4];
        }
        Game.musicSliderRect[0] = Layout.getElementValue(51, 14, 2);
        Game.musicSliderRect[1] = Layout.getElementValue(51, 14, 3);
        Game.musicSliderRect[2] = Layout.getElementValue(51, 14, 5);
        Game.musicSliderRect[3] = Layout.getElementValue(51, 14, 6);
        if (Game.optionsRect == null) {
            Game.optionsRect = new int[4];
        }
        Game.optionsRect[0] = Layout.getElementValue(44, 2, 2);
        Game.optionsRect[1] = Layout.getElementValue(44, 2, 3);
        Game.optionsRect[2] = Layout.getElementValue(44, 2, 5);
        Game.optionsRect[3] = Layout.getElementValue(44, 2, 6);
        if (Game.scrollViewport == null) {
            Game.scrollViewport = new int[4];
        }
        Game.scrollViewport[0] = Layout.getElementValue(52, 6, 2);
        Game.scrollViewport[1] = Layout.getElementValue(52, 6, 3);
        Game.scrollViewport[2] = Layout.getElementValue(52, 6, 5);
        Game.scrollViewport[3] = Layout.getElementValue(52, 6, 6);
        Game.basicContentHeight = Layout.getElementValue(53, 42, 3) + Layout.getElementValue(53, 42, 6);
        Game.panelOneContentHeight = Layout.getElementValue(54, 29, 3) + Layout.getElementValue(54, 29, 6);
        Game.panelTwoContentHeight = Layout.getElementValue(55, 14, 3) + Layout.getElementValue(55, 14, 6);
        Game.messageContentHeight = Layout.getElementValue(57, 1, 3) + Layout.getElementValue(57, 1, 6);
        if (Game.scrollbarRect == null) {
            Game.scrollbarRect = new int[4];
        }
        Game.scrollbarRect[0] = Layout.getElementValue(52, 9, 2);
        Game.scrollbarRect[1] = Layout.getElementValue(52, 9, 3);
        Game.scrollbarRect[2] = Layout.getElementValue(52, 9, 5);
        Game.scrollbarRect[3] = Layout.getElementValue(52, 9, 6);
        // The thumb offsets in the panel drawers scale by this height.
        Game.scrollbarHeight = Game.scrollbarRect[3];
    }

    /**
     * Header, status elements 0-2 of group 49, then the backdrop on top.
     */
    private static void drawLoadingHud() {
        drawHeader();
        Hud.drawGridRegion(49, 0, 2, 0, 0, -1, -1);
        drawBackdrop();
    }

    /**
     * Every call clears the cursor offsets and stepTarget; -1 also clears the highlight and
     * stepReady, ending the tutorial.
     */
    public static void setStep(int step) {
        Game.tutorialStep = step;
        if (step == -1) {
            Game.tutorialHighlight = -1;
            Game.stepReady = false;
        }
        Game.cursorOffsetX = 0;
        Game.cursorOffsetY = 0;
        Game.stepTarget = -1;
    }

    /**
     * Draws screen state 3. The back button 42/2 is drawn on its own, as handleMainMenuInput tests
     * it on its own.
     */
    private static void drawSoundMenu() {
        Game.drawLayoutElement(42, 0);
        Game.drawButtons(Platform.graphics, 45, 0, 6, Game.focusedButton, true);
        Game.drawButton(42, 2, Game.focusedButton == 2, false);
    }

    /**
     * Picks the mission view by object state: 0 map HUD, 1-2 selection, 3-4 mission layers.
     * Nothing is drawn without a current object.
     */
    public static void updateMissionView() {
        int current = QuestManager.getCurrentObject();
        if (-1 == current) {
            return;
        }
        int state = QuestManager.getObjectStateAt(current);
        switch (state) {
            case 0:
                drawMapHud();
                return;
            case 1:
            case 2:
                drawSelectionView();
                return;
            case 3:
            case 4:
                drawMissionLayers();
                return;
            // Any other state sends the scene back to state 0.
            default:
                Scene.changeState(0);
                return;
        }
    }

    public static boolean isDemoMode() {
        return false;
    }

    /**
     * Keys are id modulo 2000; lookups behave as in getBuildingRow.
     */
    public static int getAnimalRow(int id) {
        int index = id % 2000;
        if (index < Game.animalIndex.length) {
            return Game.animalIndex[index];
        }
        return -1;
    }

    /**
     * Moves tutorial missions 2 and 7 forward each frame without waiting for an event. It needs a
     * set step and an active mission whose object is in state 2.
     */
    static void handleAutoAdvance() {
        if (Game.menuActive) {
            return;
        }
        if (isCurrentStep(-1) || -1 == QuestManager.getCurrentObject()) {
            return;
        }
        int mission = findActiveMission();
        if (-1 == mission) {
            return;
        }
        if (2 != QuestManager.getObjectStateAt(QuestManager.getCurrentObject())) {
            return;
        }
        // Skipped only when back is pressed while GameFlow is not running and uiMode is not 12.
        if (GameFlow.isRunning() || !Game.backPressed || Game.uiMode == 12) {
            if (QuestManager.getObjectStateAt(QuestManager.getCurrentObject()) >= 3) {
                clearStep();
                return;
            }
            // When either slot is at its limit, being in map view ends the tutorial.
            if (QuestManager.isAtLimit(0) || QuestManager.isAtLimit(1)) {
                if (Scene.isMapView()) {
                    clearStep();
                    return;
                }
            }
            switch (mission) {
                // Mission 2 step 0 advances once the layout is idle, the scene is in map view and
                // uiMode is 0; any other step ends guidance.
                case 2:
                    if (isCurrentStep(0)) {
                        if (Layout.isIdle() && Scene.isMapView() && Game.uiMode == 0) {
                            advanceTurn();
                            return;
                        }
                        return;
                    }
                    clearStep();
                    return;
                case 3:
                    return;
                // Mission 7 moves past steps 0 and 1 under the same idle, map-view and uiMode 0
                // conditions. Leaving step 1 clears cameraFocused for step 2, and later steps end
                // once the map view or uiMode 0 is lost.
                case 7:
                    if (isCurrentStep(0)) {
                        if (Layout.isIdle() && Scene.isMapView() && Game.uiMode == 0) {
                            advanceTurn();
                            return;
                        }
                        return;
                    } else if (isCurrentStep(1)) {
                        if (Layout.isIdle()) {
                            if (Layout.isIdle() && Scene.isMapView() && Game.uiMode == 0) {
                                Game.cameraFocused = false;
                                advanceTurn();
                                return;
                            }
                            clearStep();
                            return;
                        }
                        return;
                    } else if (Scene.isMapView() && Game.uiMode == 0) {
                        return;
                    } else {
                        clearStep();
                        return;
                    }
            }
        }
    }

    /**
     * Handles screen states 2 and 6. Back or button 15 saves and returns to state 0. Buttons 6 and
     * 13 switch sound and music, and dragging on an enabled slider sets its volume.
     */
    private static void handleSoundSettings() {
        if (Game.backPressed) {
            GameFlow.playSound(65);
            QuestManager.saveOptions();
            setScreenState(0);
            GameFlow.releaseTouchTrue();
            return;
        }
        Game.hitButton = MenuWidgets.getPressedButton(51, 1, 16);
        if (Game.hitButton != -1) {
            Game.focusedButton = Game.hitButton;
        } else if (MenuWidgets.isButtonPressed(51, 15)) {
            Game.focusedButton = 15;
            Game.hitButton = 15;
        } else {
            Game.focusedButton = -1;
        }
        if (Game.hitButton != -1 && Game.isPointerReleased()) {
            switch (Game.hitButton) {
                case 6:
                    // Turning sound off only zeroes its slider. Turning it on stops sound 11 and
                    // plays 72 as feedback.
                    Game.soundEnabled = !Game.soundEnabled;
                    if (!Game.soundEnabled) {
                        Game.soundSlider = 0;
                    } else {
                        Game.stopSound(11);
                        GameFlow.playSound(72);
                        Game.soundSlider = Game.soundVolume;
                    }
                    QuestManager.saveOptions();
                    break;
                case 13:
                    Game.musicEnabled = !Game.musicEnabled;
                    if (!Game.musicEnabled) {
                        Game.musicSlider = 0;
                        GameFlow.releaseTouchTrue();
                    } else {
                        Game.log("play music");
                        GameFlow.tryStartSlot(11, 1);
                        Game.musicSlider = Game.musicVolume;
                    }
                    QuestManager.saveOptions();
                    break;
                case 15:
                    GameFlow.releaseTouchTrue();
                    GameFlow.playSound(65);
                    QuestManager.saveOptions();
                    setScreenState(0);
                    break;
            }
        }
        // While held, dragging updates the volume each frame but only marks it changed; saving
        // waits for release.
        if (Game.isPointerDown()) {
            int touchX = Platform.getPointerX();
            int touchY = Platform.getPointerY();
            if (Game.soundEnabled && isInsideRect(touchX, touchY, Game.soundSliderRect)) {
                Game.log("touch sound true");
                // The position maps linearly to 0-100 across the slider, inclusive at both ends.
                // With x 50, width 200 and a touch at 150, the volume is 50.
                Game.soundSlider = (touchX - Game.soundSliderRect[0]) * 100 / Game.soundSliderRect[2];
                if (Game.soundVolume != Game.soundSlider) {
                    Game.soundVolumeChanged = true;
                    Game.soundVolume = Game.soundSlider;
                }
            }
            if (Game.musicEnabled && isInsideRect(touchX, touchY, Game.musicSliderRect)) {
                Game.log("touch music true");
                Game.musicSlider = (touchX - Game.musicSliderRect[0]) * 100 / Game.musicSliderRect[2];
                if (Game.musicVolume != Game.musicSlider) {
                    Game.musicVolumeChanged = true;
                    Game.musicVolume = Game.musicSlider;
                }
                // The new music volume is applied live through GameSprite.setVolume only while
                // item 11 is owned; failures are ignored, and the looked-up id is only logged.
                if (ItemStore.isItemOwned(11)) {
                    Game.log("is playing");
                    Game.log("set volume:" + Game.musicVolume);
                    int id = ItemStore.lookupIdForKey(11);
                    Game.log("id = " + id);
                    try {
                        GameSprite.setVolume(Game.musicVolume);
                    } catch (Exception ex) {
                    }
                }
            }
        }
        // On release each changed channel plays sound 79 and saves once, clearing its changed
        // flag.
        if (Game.isPointerReleased()) {
            if (Game.soundEnabled && Game.soundVolumeChanged) {
                Game.soundVolumeChanged = false;
                GameFlow.playSound(79);
                QuestManager.saveOptions();
            }
            if (Game.musicEnabled && Game.musicVolumeChanged) {
                GameFlow.playSound(79);
                Game.musicVolumeChanged = false;
                QuestManager.saveOptions();
            }
        }
    }

    /**
     * Returns -1 and logs when the reward id is outside rewardTypes or the level is outside
     * levelRewards. Level is stat 0 minus 1, so level 1 reads row 0.
     */
    public static int getRewardAmount(int rewardId) {
        if (rewardId < 0 || rewardId >= Game.rewardTypes.length) {
            Game.log("[ERROR!!!] : rewardId invalid " + rewardId);
            return -1;
        }
        int level = Profile.getStat(0) - 1;
        if (level < 0 || level >= Game.levelRewards.length) {
            Game.log("[ERROR!!!] : level invalid " + (level + 1));
            return -1;
        }
        int amount = 1;
        // Reward type 11 uses column 1, 41 column 2 and 42 column 3. Type 34 gives 1, 43 gives 10
        // and 44 gives 100. Type 45 and all others give three times column 3: level 3 with
        // levelRewards[2][3] = 20 gives 60.
        switch (Game.rewardTypes[rewardId]) {
            case 11:
                amount = Game.levelRewards[level][1];
                break;
            case 34:
                amount = 1;
                break;
            case 41:
                amount = Game.levelRewards[level][2];
                break;
            case 42:
                amount = Game.levelRewards[level][3];
                break;
            case 43:
                amount = 10;
                break;
            case 44:
                amount = 100;
                break;
            case 45:
                amount = Game.levelRewards[level][3] * 3;
                break;
            default:
                amount = Game.levelRewards[level][3] * 3;
                break;
        }
        return amount;
    }

    /**
     * Not drawn while GameFlow runs, when the slot's action cannot be used, or when its remaining
     * count is negative; a count of 0 still draws.
     */
    private static void drawSlotSideB(int slot) {
        if (GameFlow.isRunning()) {
            return;
        }
        if (!QuestManager.canUseAction(slot)) {
            return;
        }
        int current = QuestManager.getCurrentObject();
        int count = 0;
        count = QuestManager.getRemainingCount(slot);
        if (count < 0) {
            return;
        }
        int offset = 0;
        if (Game.missionTable[current][14] != -1) {
            if (slot == 0) {
                offset = -32;
            } else if (slot == 1) {
                offset = 39;
            }
        }
        Hud.drawCellGroup(50, 9, 11, 0, offset, slot);
    }

    private static void drawPauseOverlay() {
        Hud.drawCellGroup(65, 3, 3, 0, 0, -1);
    }

    private static void drawSoundVolumes() {
        Game.drawLayoutElement(51, 0);
        MenuWidgets.drawRange(Platform.graphics, 51, 1, 2);
        // The filled width is the slider width times the slider value over 100: 200 and 35 give
        // 70. The track is drawn, the bar is clipped to that width, and the knob is shifted by it.
        int soundWidth = Game.soundSliderRect[2] * Game.soundSlider / 100;
        Game.drawElementPlain(51, 4);
        Platform.setClip(Game.soundSliderRect[0], Game.soundSliderRect[1], soundWidth, Game.soundSliderRect[3]);
        Game.drawLayoutElement(51, 3);
        Platform.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
        Layout.drawElementAt(Platform.graphics, 51, 5, false, soundWidth, 0);
        MenuWidgets.drawRange(Platform.graphics, 51, 8, 9);
        int musicWidth = Game.musicSliderRect[2] * Game.musicSlider / 100;
        Game.drawElementPlain(51, 11);
        Platform.setClip(Game.musicSliderRect[0], Game.musicSliderRect[1], musicWidth, Game.musicSliderRect[3]);
        Game.drawLayoutElement(51, 10);
        Platform.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
        Layout.drawElementAt(Platform.graphics, 51, 12, false, musicWidth, 0);
        Game.drawButton(51, 15, Game.focusedButton == 15, false);
        Game.drawButton(51, 6, !Game.soundEnabled, false);
        Game.drawButton(51, 13, !Game.musicEnabled, false);
        MenuWidgets.drawRange(Platform.graphics, 51, 16, 16);
    }

    /**
     * Hides elements 7 and 8 of group 43 by moving their x off screen.
     */
    private static void initBackground() {
        Layout.setElementValue(43, 7, 2, Platform.getWidth() * 2);
        Layout.setElementValue(43, 8, 2, Platform.getWidth() * 2);
    }

    /**
     * Used for object states 1 and 2 from updateCurrentMission; the slot count follows the same
     * column 14 rule as drawSelectionView.
     */
    private static void drawMissionSlots() {
        drawStatusBar();
        int current = QuestManager.getCurrentObject();
        int count = 0;
        if (Game.missionTable[current][14] != -1) {
            count = 2;
        } else {
            count = 1;
        }
        for (int i = 0; i < count; i++) {
            drawSlotBottom(i);
            drawSlotBottomAlt(i);
            drawSlotSideB(i);
        }
    }

    /**
     * Returns 6 while paused or while the featured animal is the one in row 36; otherwise it draws
     * a reward index weighted by score tier.
     */
    public static int rollRewardIndex() {
        if (Game.paused || Game.featuredAnimalId == Game.animalTable[36][0]) {
            return 6;
        }
        // Score is the value read from scoreUnits times 100 plus the remainder. The tier bounds
        // 500, 1000, 5000 and 10000 are inclusive, so a score of 500 is tier 0 and 501 is tier 1.
        int score = Profile.passIntAlt(Game.scoreUnits) * 100 + Game.scoreRemainder;
        int tier = 0;
        if (score <= 500) {
            tier = 0;
        } else if (score <= 1000) {
            tier = 1;
        } else if (score <= 5000) {
            tier = 2;
        } else if (score <= 10000) {
            tier = 3;
        } else {
            tier = 4;
        }
        // The remainder lies between -99 and 99, so its absolute value gives a roll from 0 to 99.
        int roll = Platform.abs(Platform.nextRandom() % 100);
        int sum = 0;
        // weights of the tier are summed until they reach the roll
        for (int i = 1; i < Game.rewardWeights[0].length; i++) {
            sum += Game.rewardWeights[tier][i];
            if (sum >= roll) {
                return i - 1;
            }
        }
        return 0;
    }
}
