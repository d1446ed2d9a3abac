public final class MissionController {

	/**
	 * A page is three list elements. Key actions 12 and 4 move forward one page, 3 and 10 move
	 * back. The sound is queued only while the new offset is still in range, so pressing past
	 * either end is silent.
	 */
	private static void scrollPage() {
		int keyAction = MediaManager.getKeyAction();
        int direction = 0;
        if (keyAction == 12 || keyAction == 4) {
            Game.scrollOffset += 3;
            if (Game.scrollOffset <= (Game.pageCount - 1) * 3) {
                GameLogic.queueMessage(90);
            }
            direction = 1;
        } else if (keyAction == 3 || keyAction == 10) {
            Game.scrollOffset -= 3;
            if (Game.scrollOffset >= 0) {
                GameLogic.queueMessage(90);
            }
            direction = 2;
        }
        // The upper clamp runs last, so it decides if the two limits ever cross.
        if (Game.scrollOffset < 0) {
            Game.scrollOffset = 0;
        }

        if (Game.scrollOffset > (Game.pageCount - 1) * 3) {
            Game.scrollOffset = (Game.pageCount - 1) * 3;
        }

        // After a page move, flags are set on one cell beside the newly visible rows: offset - 1
        // when moving forward, offset + 5 when moving back. This happens even when the offset was
        // clamped. Layer 55 belongs to the 13-page list and layer 57 to the 5-page list.
        if (Game.pageCount == 13) {
            if (direction == 1) {
                Widgets.setCellFlags(55, Game.scrollOffset - 1, -5, 2, 15);
            } else if (direction == 2) {
                Widgets.setCellFlags(55, Game.scrollOffset + 5, -5, 2, 15);
            }
        } else if (Game.pageCount == 5) {
            if (direction == 1) {
                Widgets.setCellFlags(57, Game.scrollOffset - 1, -5, 2, 15);
            } else if (direction == 2) {
                Widgets.setCellFlags(57, Game.scrollOffset + 5, -5, 2, 15);
            }
        }

	}

	/**
	 * Each array is built only while null. clearSpriteSlots nulls only slotSprites, so positions
	 * and sprite ids survive and the sprites are rebuilt from them.
	 */
	private static void initSpriteSlots() {
		if (null == Game.slotPositions) {
			Game.slotPositions = new int[8][2];
			Game.slotPositions[0][0] = Layout.getLayoutValue(31, 18, 2);
			Game.slotPositions[0][1] = Layout.getLayoutValue(31, 18, 3);
			Game.slotPositions[1][0] = Layout.getLayoutValue(31, 19, 2);
			Game.slotPositions[1][1] = Layout.getLayoutValue(31, 19, 3);
			Game.slotPositions[2][0] = Layout.getLayoutValue(31, 20, 2);
			Game.slotPositions[2][1] = Layout.getLayoutValue(31, 20, 3);
			Game.slotPositions[3][0] = Layout.getLayoutValue(31, 21, 2);
			Game.slotPositions[3][1] = Layout.getLayoutValue(31, 21, 3);
			// Slots 4..7 reuse layout rows 19, 20, 21, 18 while their sprite ids repeat 0..3. For
			// example, slot 4 shows sprite 0 at the row 19 position.
			Game.slotPositions[4][0] = Layout.getLayoutValue(31, 19, 2);
			Game.slotPositions[4][1] = Layout.getLayoutValue(31, 19, 3);
			Game.slotPositions[5][0] = Layout.getLayoutValue(31, 20, 2);
			Game.slotPositions[5][1] = Layout.getLayoutValue(31, 20, 3);
			Game.slotPositions[6][0] = Layout.getLayoutValue(31, 21, 2);
			Game.slotPositions[6][1] = Layout.getLayoutValue(31, 21, 3);
			Game.slotPositions[7][0] = Layout.getLayoutValue(31, 18, 2);
			Game.slotPositions[7][1] = Layout.getLayoutValue(31, 18, 3);
		}

		if (null == Game.slotSpriteIds) {
			Game.slotSpriteIds = new int[8];
			Game.slotSpriteIds[0] = 0;
			Game.slotSpriteIds[1] = 1;
			Game.slotSpriteIds[2] = 2;
			Game.slotSpriteIds[3] = 3;
			Game.slotSpriteIds[4] = 0;
			Game.slotSpriteIds[5] = 1;
			Game.slotSpriteIds[6] = 2;
			Game.slotSpriteIds[7] = 3;
		}

		if (null == Game.slotSprites) {
			Game.slotSprites = new SpriteAnim[8];

			for (int i = 0; i < 8; ++i) {
				Game.slotSprites[i] = new SpriteAnim();
				Game.slotSprites[i].setImage(Game.imageBank[145]);
				Game.slotSprites[i].setFrame(Game.slotSpriteIds[i], -1);
			}
		}

        int frameTime = MediaManager.frameTime;

		int i;
		// The first four sprites are drawn 155 left of their layout x, the last four 30 left. All
		// are drawn 50 above their layout y.
		for (i = 0; i < 4; ++i) {
			Game.slotSprites[i].setPosition(Game.slotPositions[i][0] - 155, Game.slotPositions[i][1] - 50);
			Game.slotSprites[i].advance(frameTime);
			Game.slotSprites[i].update();
		}

		for (i = 4; i < 8; ++i) {
			Game.slotSprites[i].setPosition(Game.slotPositions[i][0] - 30, Game.slotPositions[i][1] - 50);
			Game.slotSprites[i].advance(frameTime);
			Game.slotSprites[i].update();
		}

	}

	private static void runMissionActions(int missionIndex) {
		// Column 3 of taskStates is set to 1 at the end, so rewards for a mission are paid at most
		// once.
		if (1 == PlayerData.sameValueAlt(Game.taskStates[missionIndex][3])) {
			return;
		}
		setCurrentMission(missionIndex);
		// Completing a mission frees its group (id / 10000 - 1), so the next pass of
		// updateMissionStates can unlock another mission of that group.
		Game.groupLocked[Game.missionTable[missionIndex][0] / 10000 - 1] = false;
		int firstReward = 0;

		// Each entry holds an amount and a kind (reward column minus 9). Kind 0 is held back and
		// paid as stat 1 after the loop, and if several kind-0 entries exist the last one wins.
		// Kinds 1 and 2 add to stats 3 and 2. Kind 3 grants an item. Amounts of 0 or less are
		// skipped.
		for (int entry = 0; entry < Game.slotEntries.length; ++entry) {
			if (PlayerData.sameValueAlt(Game.slotEntries[entry][0]) > 0) {
				if (0 == PlayerData.sameValueAlt(Game.slotEntries[entry][1])) {
					firstReward = PlayerData.sameValueAlt(Game.slotEntries[entry][0]);
				} else if (1 == PlayerData.sameValueAlt(Game.slotEntries[entry][1])) {
					PlayerData.addStat(3, PlayerData.sameValueAlt(Game.slotEntries[entry][0]));
				} else if (2 == PlayerData.sameValueAlt(Game.slotEntries[entry][1])) {
					PlayerData.addStat(2, PlayerData.sameValueAlt(Game.slotEntries[entry][0]));
				} else if (3 == PlayerData.sameValueAlt(Game.slotEntries[entry][1])) {
					GameLogic.grantItem(PlayerData.sameValueAlt(Game.slotEntries[entry][0]));
					Records.setFlag(4);
				}
			}
		}

		if (firstReward > 0) {
			PlayerData.addStat(1, firstReward);
		}

		Game.taskStates[missionIndex][3] = PlayerData.sameValue(1);
		Records.setFlag(8);
		Records.setFlag(16);
	}

	/**
	 * Slot 0 uses columns 13 (action type) and 19 (target); slot 1 uses 14 and 20. Any other slot
	 * leaves both at -1 and ends in drawEntryByKind(-1).
	 */
	public static void handleMissionButton(int slot) {
		int currentMission = getCurrentMissionIndex();
		int oldState = getMissionState(currentMission);
		int actionType = -1;
		int target = -1;
		if (slot == 0) {
			actionType = Game.missionTable[currentMission][13];
			target = Game.missionTable[currentMission][19];
		} else if (slot == 1) {
			actionType = Game.missionTable[currentMission][14];
			target = Game.missionTable[currentMission][20];
		}

		// Pressing a button moves an offered-and-opened mission from state 1 to 2.
		if (1 == oldState) {
			setMissionState(currentMission, 2);
		}

		// A mission listed in slotMissionIds starts its guided turn sequence instead of running
		// the action.
		if (findActiveMissionIndex() != -1) {
			startTurn();
			GameView.changeState(0);
		} else {
			switch (actionType) {
			case 1:
			case 6:
			case 17:
			case 20:
			case 21:
				Game.foundActor = ActorRegistry.findActor(target);
				// With target -1, type 17 picks the first actor in slot range 1 whose count is 2
				// or 3. If none matches, foundActor keeps the lookup result of the last slot
				// tried.
				if (17 == actionType && -1 == target) {
					for (int index = SlotRanges.slotRangeStart[1]; index <= SlotRanges.slotRangeEnd[1]; ++index) {
						short slotId = Game.slotIds[index][0];
						Game.foundActor = ActorRegistry.findActor(slotId);
						if (Game.foundActor != null && PlayerData.getCount(slotId) < 4 && PlayerData.getCount(slotId) >= 2) {
							break;
						}
					}
				}

				// Type 1 always activates the item. Other types focus the camera on a found actor,
				// and otherwise activate the item only if useItem returns false.
				if (null != Game.foundActor && 1 != actionType) {
					GameView.changeState(0);
					int[] rect = new int[4];
					Game.foundActor.getBoundsInto(rect);
					Layout.centerOnPoint(700, (rect[2] + rect[0]) / 2, (rect[3] + rect[1]) / 2);
					centerOnTarget(Game.foundActor);
				} else if (1 == actionType || !GameLogic.useItem(target)) {
					Hud.activateItem(target);
					Hud.setPendingSelection(target);
				}
				break;
			case 2:
				activateFirstReadySlot();
				break;
			case 5:
				GameLogic.useItem(target);
				break;
			case 10:
				GameView.changeState(16);
				break;
			case 11:
			case 12:
			case 13:
			case 15:
			case 23:
				GameView.changeState(0);
				Hud.executeAction(8, 38, -1);
				break;
			case 19:
				if (-1 == target) {
					Game.hasUnlockableItem();
				} else {
					GameLogic.activateSlot(target);
				}
				break;
			case 25:
				if (target == -1) {
					GameView.changeState(2);
					Hud.switchTab(2);
				} else {
					Hud.activateItem(target);
					Hud.setPendingSelection(target);
				}
				break;
			default:
				drawEntryByKind(target);
			}
		}

	}



	private static void renderMenuFrame() {
		if (Game.overlayActive) {
			drawHelpOverlay();
		} else {
			Game.drawMenu(MediaManager.graphics, 43, 0, 25, Game.hoverButton, true);
		}

	}

	/**
	 * Unlocks missions whose state is -1. Rows are visited in index order, and each unlock locks
	 * the mission's group straight away. Later rows of that group in the same pass therefore
	 * unlock only when their column 33 is >= 0. The group of a mission is id / 10000 - 1, so id
	 * 30005 uses groupLocked[2]; ids must be at least 10000.
	 */
	public static void updateMissionStates() {
		for (int i = 0; i < Game.taskStates.length; ++i) {
			if (Game.missionTable[i] != null) {
				if (MenuList.isMissionSkipped(Game.missionTable[i][0])) {
					// A skipped mission is set to 4 here whatever its prerequisites are, so
					// missions that depend on it can go ahead.
					Game.taskStates[i][0] = 4;
				} else {
					// Any mission of a group in state 0..3 keeps that group locked. Only state -1
					// (not yet offered) and 4 leave the group free.
					if (!Game.groupLocked[Game.missionTable[i][0] / 10000 - 1]
							&& PlayerData.sameValueAlt(Game.taskStates[i][0]) >= 0 && PlayerData.sameValueAlt(Game.taskStates[i][0]) < 4) {
						Game.groupLocked[Game.missionTable[i][0] / 10000 - 1] = true;
					}

					if (PlayerData.sameValueAlt(Game.taskStates[i][0]) == -1) {
						int playerValue = PlayerData.getStat(0);
						int firstLimit = getMissionField(i, 1);
						// Column 1 is a minimum for stat 0. -1 means no minimum, and a value above
						// 50 is not checked at all. Column 2 is checked against the same stat but
						// has no 50 cut-off.
						if (-1 == firstLimit || playerValue >= firstLimit || firstLimit > 50) {
							int secondLimit = getMissionField(i, 2);
							// hasNoTimer() returns false, so a mission whose column 32 is 0 is
							// never unlocked by this loop. Such missions only appear as links that
							// the prerequisite walks below pass over.
							if ((-1 == secondLimit || playerValue >= secondLimit)
									&& (!Game.groupLocked[Game.missionTable[i][0] / 10000 - 1] || Game.missionTable[i][33] >= 0)
									&& (hasNoTimer() || 0 != Game.missionTable[i][32])) {
								// prerequisites marked as skipped are followed to their own prerequisite
								int prerequisite = getMissionField(i, 3);
								if (MenuList.isMissionSkipped(prerequisite)) {
									for (; MenuList.isMissionSkipped(prerequisite); prerequisite = getMissionField(findMissionIndex(prerequisite), 3)) {
									}
								}

								// -1 means no prerequisite. Otherwise the prerequisite must be in
								// state 4. If its column 32 is 0, it is passed over and the
								// nearest ancestor through column 3 with a nonzero column 32 must
								// be in state 4 instead. The walk stops on an id that getTaskExtra
								// cannot find, because that returns -1.
								if (-1 != prerequisite) {
									int status = getMissionStatus(prerequisite);
									if (0 == getTaskExtra(prerequisite)) {
										if (!hasNoTimer()) {
											int next;
											// This walk checks the ancestors only. The status read
											// above is not used on this path.
											for (next = getMissionField(findMissionIndex(prerequisite), 3); 0 == getTaskExtra(next); next = getMissionField(findMissionIndex(next), 3)) {
											}

											if (next != -1 && getMissionStatus(next) != 4) {
												continue;
											}
										} else if (status != 4) {
											continue;
										}
									} else if (status != 4) {
										continue;
									}
								}

								// The second prerequisite works like the first, but its skip chain
								// and its walk follow column 4 instead of column 3.
								int secondPrerequisite = getMissionField(i, 4);
								if (MenuList.isMissionSkipped(secondPrerequisite)) {
									for (; MenuList.isMissionSkipped(secondPrerequisite); secondPrerequisite = getMissionField(findMissionIndex(secondPrerequisite), 4)) {
									}
								}

								if (-1 != secondPrerequisite) {
									int status = getMissionStatus(secondPrerequisite);
									if (0 == getTaskExtra(secondPrerequisite)) {
										if (!hasNoTimer()) {
											int next;
											for (next = getMissionField(findMissionIndex(secondPrerequisite), 4); 0 == getTaskExtra(next); next = getMissionField(findMissionIndex(next), 4)) {
											}

											if (next != -1 && getMissionStatus(next) != 4) {
												continue;
											}
										} else if (status != 4) {
											continue;
										}
									} else if (status != 4) {
										continue;
									}
								}

								// The group is locked before the state changes, so no other
								// mission of this group unlocks later in this pass unless its
								// column 33 is >= 0.
								Game.groupLocked[Game.missionTable[i][0] / 10000 - 1] = true;
								int missionId = getMissionField(i, 0);
								// Unlocking the mission listed in slotMissionIds[3] sets
								// tasksFlag, which canAdvanceMission needs, and saves progress at
								// once.
								if (missionId == Game.slotMissionIds[3][0]) {
									Game.savedValue = PlayerData.sameValue(6);
									Game.tasksFlag = true;
									Records.saveProgress();
								}

								// This moves the mission from -1 to 0. setMissionState accepts it
								// because 0 is exactly one step above -1.
								setMissionState(i, 0);
								if (Layout.isFlagSet(7) && GameView.isMapActive()) {
									PlayerData.spawnByType(missionId);
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * False only for (16: 18, 10, 12), (17: 13, 11), (30: 3), (38: 1) and (32: 3, 7, 11). Every
	 * other pair is true.
	 */
	public static boolean isValidPair(int first, int second) {
		if (16 == first) {
			if (second == 18 || second == 10 || second == 12) {
				return false;
			}
		} else if (17 == first) {
			if (second == 13 || second == 11) {
				return false;
			}
		} else if (30 == first) {
			if (second == 3) {
				return false;
			}
		} else if (38 == first && second == 1) {
			return false;
		}

		if (32 == first && (second == 3 || second == 7 || second == 11)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Input dispatch for the option screens. Drawing is done by renderScreen. Screens 1 and 5 take
	 * no input.
	 */
	public static void renderCurrentScreen() {
		switch (Game.screenId) {
		case 0:
			handleMainMenuInput();
			break;
		case 1:
			break;
		case 2:
			handleMusicToggleInput();
			break;
		case 3:
			handleStartInput();
			break;
		case 4:
			handleLoadoutInput();
			break;
		case 5:
			break;
		case 6:
			handleMusicToggleInput();
			break;
		case 7:
			handleToggleInput();
			break;
		case 8:
			handleMenuNavInput();
			break;
		case 9:
			handleMenuNavInput();
			break;
		case 10:
			handleMenuNavInput();
			break;
		default:
			return;
		}

	}

	private static void drawResultScreen() {
		beginFrame();
		MediaManager.setColor(-1358954496);
		MediaManager.fillRect(MediaManager.graphics, 0, 0, MediaManager.getWidth(),
				MediaManager.getHeight());
		// Property 15 of label 2 is chosen from the keys held down (6, 1 or 2) before the label is
		// drawn, so it applies to this frame.
		if (!MediaManager.isKeyDown(2) && !MediaManager.isKeyDown(14)) {
			if (!MediaManager.isKeyDown(1) && !MediaManager.isKeyDown(8)) {
				Game.screenData[59][2][15] = 2;
			} else {
				Game.screenData[59][2][15] = 1;
			}
		} else {
			Game.screenData[59][2][15] = 6;
		}

		Game.drawLabel(MediaManager.graphics, Game.headerText, 59, 2);
		Game.setButtonState(59, 0, 0 == Game.hoverButton, false);
		Game.hideLayer(59, 1);
	}

	private static void showMainPanel() {
		Hud.drawLayer(67, 0, 4, 0, 0, -1, -1);
	}

	/**
	 * Items 1 and 9 are the two toggles handled by handleMusicToggleInput. Volumes follow the
	 * enabled flags because startMission sets both to 0.
	 */
	private static void updateVolumeLevels() {
		if (Game.menuItems[0] != 1 || Game.menuItemCount != 2) {
			MenuList.setItemList(0, new int[] { 1, 9 }, 2, 0);
			Game.selectedItem = Game.menuItems[Game.cursorIndex];
		}

		if (Game.sfxEnabled) {
			Game.sfxVolume = Game.sfxMax;
		} else {
			Game.sfxVolume = 0;
		}

		if (Game.musicEnabled) {
			Game.musicVolume = Game.musicMax;
		} else {
			Game.musicVolume = 0;
		}

	}

	private static void showSummaryPanel() {
		Hud.drawLayer(68, 0, 2, 0, 0, -1, -1);
	}

	/**
	 * Each toggle is drawn as element 5/7 (10/12) depending on its flag. Either id highlights it,
	 * because handleToggleInput treats both ids as one button.
	 */
	private static void drawOptionsMenu() {
		Game.drawElement(46, 0);
		Game.setButtonState(46, 13, 13 == Game.hoverButton, false);
		Widgets.drawSprite(MediaManager.graphics, 46, 1, 1);
		Widgets.drawSprite(MediaManager.graphics, 46, 3, 4);
		if (Game.firstOptionOn) {
			Game.setButtonState(46, 5, 5 == Game.hoverButton || 7 == Game.hoverButton, false);
		} else {
			Game.setButtonState(46, 7, 5 == Game.hoverButton || 7 == Game.hoverButton, false);
		}

		Game.drawLabel(MediaManager.graphics, Game.firstOptionOn ? Game.getText(27) : Game.getText(28), 46, 6);
		Widgets.drawSprite(MediaManager.graphics, 46, 8, 9);
		if (Game.secondOptionOn) {
			Game.setButtonState(46, 10, 10 == Game.hoverButton || 12 == Game.hoverButton, false);
		} else {
			Game.setButtonState(46, 12, 10 == Game.hoverButton || 12 == Game.hoverButton, false);
		}

		Game.drawLabel(MediaManager.graphics, Game.secondOptionOn ? Game.getText(27) : Game.getText(28), 46, 11);
	}

	/**
	 * scrollOffset is reset every frame here, so lists opened from this screen start on page 1.
	 * Touching element 2 of layer 44 acts as back.
	 */
	private static void handleStartInput() {
		int keyAction;
		if ((keyAction = MediaManager.getKeyAction()) == 19) {
			GameLogic.queueMessage(65);
			setScreen(0);
		} else {
			MenuList.moveCursor();
			Game.selectedItem = Game.menuItems[Game.cursorIndex];
			Game.scrollOffset = 0;
			if (Game.selectedItem != -1) {
				Game.hoverButton = Game.selectedItem;
			} else if (Widgets.isTouched(44, 2)) {
				Game.hoverButton = 2;
				Game.selectedItem = 2;
				if (Game.isTapped()) {
					GameLogic.queueMessage(65);
					setScreen(0);
					return;
				}
			} else {
				Game.hoverButton = -1;
			}

			if (Game.selectedItem != -1 && (keyAction == 11 || keyAction == 5)) {
				Game.logMessage("cGame.Pointer_IsReleased()");
				switch (Game.selectedItem) {
				case 1:
					GameLogic.queueMessage(83);
					setScreen(8);
					break;
				case 3:
					GameLogic.queueMessage(83);
					Game.pageIndex = 0;
					setScreen(9);
					break;
				case 5:
					GameLogic.queueMessage(83);
					setScreen(10);
				}
			}

		}
	}

	/**
	 * Requires no restriction, an unfilled slot, progress below the limit and a positive reward
	 * column (28 or 29). debugFreeze skips only the progress and reward test.
	 */
	private static boolean canUseSlot(int slot) {
		if (!GameLogic.isRestricted() && !isSlotFull(slot)) {
			int missionIndex = getCurrentMissionIndex();
			int usable = 0;
			int value = computeSlotValue(slot, -1);
			int reward;
			if (0 == slot) {
				reward = Game.missionTable[missionIndex][28];
				if (value < Game.missionTable[missionIndex][16] && reward > 0) {
					usable = 1;
				}
			} else if (1 == slot) {
				reward = Game.missionTable[missionIndex][29];
				if (value < Game.missionTable[missionIndex][17] && reward > 0) {
					usable = 1;
				}
			}

			if (0 == usable && !Game.debugFreeze) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	private static void showLoadoutPanel() {
		Hud.dispatchAction(51, 0, 4, 0, 0, -1);
	}

	/**
	 * Returns column 32 of the mission, or -1 for an id not in the table.
	 */
	private static int getTaskExtra(int missionId) {
		int index;
		if ((index = findMissionIndex(missionId)) >= 0 && index < 308) {
			return Game.missionTable[index][32];
		} else {
			return -1;
		}
	}

	/**
	 * Opening a completed mission (3) moves it to 4. Layout mode is 2 when a second objective
	 * exists (column 14) and 1 otherwise.
	 */
	public static void initMission() {
		Game.logMessage("Mission_init");
		GameLogic.queueMessage(79);
		if (3 == getMissionState(getCurrentMissionIndex())) {
			setMissionState(getCurrentMissionIndex(), 4);
		}

		Game.layoutMode = -1;
		int missionIndex = getCurrentMissionIndex();
		if (Game.missionTable[missionIndex][14] != -1) {
			Game.layoutMode = 2;
		} else {
			Game.layoutMode = 1;
		}

		Game.setLayer(0, 0, Game.layoutMode, Game.layoutMode, 0);
		// Resets the turn step directly, without the side effects of setTurnState.
		Game.turnState = -1;
	}

	/**
	 * The list is rebuilt whenever its first item is not 5. Item 5 is marked done when the
	 * URL-SUPPORT property is missing, "0" or empty, and item 22 when FeaturePanel is unsupported.
	 */
	private static void handleMainMenuInput() {
		if (Game.menuItems[0] != 5 && !Game.overlayActive) {
			MenuList.setItemList(0, new int[] { 5, 8, 11, 14, 22, 20 }, 6, 0);
			if (MediaManager.midlet.getAppProperty("URL-SUPPORT") == null
					|| MediaManager.midlet.getAppProperty("URL-SUPPORT").equals("0")
					|| MediaManager.midlet.getAppProperty("URL-SUPPORT").equals("")) {
				MenuList.markItemDone(5, true);
			}

			if (!FeaturePanel.isSupported()) {
				MenuList.markItemDone(22, true);
			}
		}

		int keyAction = MediaManager.getKeyAction();
		if (Game.overlayActive) {
			handleConfirmInput();
		} else {
			// Key 19 leaves the view, but the rest of this frame's input is still processed.
			if (keyAction == 19) {
				GameLogic.queueMessage(65);
				GameView.changeState(0);
			}

			MenuList.moveCursor();
			Game.selectedItem = Game.menuItems[Game.cursorIndex];
			if (FeaturePanel.isVisible() && keyAction == 17) {
				FeaturePanel.handleSoftKey();
			}

			Game.hoverButton = Game.selectedItem;
			if (Game.selectedItem != -1 && (keyAction == 11 || keyAction == 5)) {
				switch (Game.selectedItem) {
				case 3:
					Game.playSoundEffect(65, 1);
					Records.saveOptionRecord();
					resetMissionStateAndSelect();
					break;
				case 5:
					Game.playSoundEffect(83, 1);
					String url;
					// Errors from opening the link are ignored, so the menu stays usable.
					if ((url = MediaManager.getClipboardText()) != null && !url.equals("")) {
						try {
							MediaManager.openUrl(url);
						} catch (Exception ignored) {
							;
						}
					}
					break;
				case 8:
					Game.playSoundEffect(83, 1);
					setScreen(2);
					break;
				case 11:
					Game.playSoundEffect(83, 1);
					setScreen(3);
					break;
				case 14:
					Game.playSoundEffect(83, 1);
					setScreen(4);
					Widgets.setCellFlags(59, 2, 0, 2, 30);
					break;
				case 20:
					Game.playSoundEffect(83, 1);
					Game.overlayActive = true;
					break;
				case 22:
					MenuList.checkPending();
					break;
				case 24:
					FeaturePanel.handleSoftKey();
					break;
				default:
					break;
				}
			}

		}
	}

	/**
	 * Six fixed pages with pageIndex clamped to 0..5. Element 7 is drawn on every page except the
	 * last, element 8 on every page except the first.
	 */
	private static void drawPageList() {
		Game.drawMenu(MediaManager.graphics, 54, 0, 4, Game.hoverButton, true);
		MediaManager.setClip(Game.clipRect[0], Game.clipRect[1], Game.clipRect[2], Game.clipRect[3]);
		Game.pageCount = 6;
		int keyAction = MediaManager.getKeyAction();
		if (10 == keyAction || 3 == keyAction) {
			Game.pageIndex = 0 == Game.pageIndex ? Game.pageIndex : Game.pageIndex - 1;
		}

		if (12 == keyAction || 4 == keyAction) {
			Game.pageIndex = 5 == Game.pageIndex ? Game.pageIndex : Game.pageIndex + 1;
		}

		Game.drawLabel(MediaManager.graphics, "" + (Game.pageIndex + 1) + "/" + 6, 56, 34);
		if (Game.pageIndex == 0) {
			Game.drawElement(54, 7);
		} else if (Game.pageIndex == 5) {
			Game.drawElement(54, 8);
		} else {
			Game.drawElement(54, 7);
			Game.drawElement(54, 8);
		}

		// Page p keeps its values at rows r + 3 * (p + 1), which are copied into rows 1..3. For
		// example, page 2 reads rows 10, 11 and 12.
		Layout.setLayoutValue(56, 3, 5,
				Layout.getLayoutValue(56, 3 + (Game.pageIndex + 1) * 3, 5));
		Layout.setLayoutValue(56, 3, 7,
				Layout.getLayoutValue(56, 3 + (Game.pageIndex + 1) * 3, 7));
		Layout.setLayoutValue(56, 1, 11,
				Layout.getLayoutValue(56, 1 + (Game.pageIndex + 1) * 3, 11));
		if (Game.pageIndex == 0) {
			Layout.setLayoutValue(56, 2, 11, 257);
		} else {
			Layout.setLayoutValue(56, 2, 11,
					Layout.getLayoutValue(56, 2 + (Game.pageIndex + 1) * 3, 11));
		}

		for (int element = 0; element <= 3; ++element) {
			short kind;
			short top;
			if ((kind = Game.screenData[56][element][0]) == 3) {
				top = Game.screenData[56][element][3];
				// Text is drawn while its scrolled top lies between -30 and the screen height.
				// Sprites need a top above 0.
				if (top + Game.pagedInfoScrollY < MediaManager.getHeight() && top + Game.pagedInfoScrollY > -30) {
					if (element == 5) {
						Game.drawEntry(MediaManager.graphics, Game.getText(257), 56, element, 0,
								Game.pagedInfoScrollY);
					} else {
						Game.drawEntry(MediaManager.graphics, null, 56, element, 0, Game.pagedInfoScrollY);
					}
				}
			} else if (kind == 2) {
				top = Game.screenData[56][element][3];
				if (top + Game.pagedInfoScrollY < MediaManager.getHeight() && top + Game.pagedInfoScrollY > 0) {
					if (9 != element && 12 != element && 33 != element && 21 != element && 27 != element
							&& 30 != element) {
						Layout.drawSprite(MediaManager.graphics, 56, element, false, 0,
								Game.pagedInfoScrollY);
					} else {
						MediaManager.saveClip(18);
						MediaManager.setFont(18, 1, 75);
						Layout.drawSprite(MediaManager.graphics, 56, element, false, 0,
								Game.pagedInfoScrollY);
						MediaManager.restoreClip(18);
					}
				}
			}
		}

		MediaManager.setClip(0, 0, MediaManager.getWidth(), MediaManager.getHeight());
		// pagedInfoRange must be nonzero. initScrollBounds sets it when screen 9 opens.
		int barOffset = Game.pagedInfoScrollY * Game.scaleValue / Game.pagedInfoRange;
		Game.drawElement(54, 10);
		Game.applyTileGroup(54, 11, 0, barOffset);
	}

	public static void setToggleFlags(boolean enabled) {
		if (enabled) {
			Game.firstOptionOn = true;
			Game.secondOptionOn = true;
		} else {
			Game.firstOptionOn = false;
			Game.secondOptionOn = false;
		}

	}

	/**
	 * Does nothing while the menu is paused or a player mode is active. Unlike setTurnState, it
	 * keeps lastEventId and stepReady.
	 */
	public static void advanceTurn() {
		if (!Game.missionPaused && !PlayerData.isModeActive) {
			Game.turnPending = true;
			++Game.turnState;
			Game.popupOffsetX = 0;
			Game.popupOffsetY = 0;
			Game.pendingTarget = -1;
		}

	}

	private static void drawMissionMenu() {
		showBasePanelsAlt();
		int missionIndex = getCurrentMissionIndex();
		int slotCount;
		if (Game.missionTable[missionIndex][14] != -1) {
			slotCount = 2;
		} else {
			slotCount = 1;
		}

		for (int slot = 0; slot < slotCount; ++slot) {
			drawEntryInfo(slot);
			drawSlotGraphic(slot);
			drawSlotLabel(slot);
			if (Game.cursorIndex == slot) {
				showSlotInfo(slot);
			}
		}

		showBasePanels();
	}

	/**
	 * With two objectives, slot 0 is drawn 27 up and slot 1 53 down. The same offsets are used in
	 * showSlotInfo, drawSlotGraphic, drawSlotLabel and prepareSlotCommand.
	 */
	private static void drawEntryInfo(int slot) {
		int offsetY = 0;
		int missionIndex = getCurrentMissionIndex();
		if (Game.missionTable[missionIndex][14] != -1) {
			if (slot == 0) {
				offsetY = -27;
			} else if (slot == 1) {
				offsetY = 53;
			}
		}

		// cursorMode changes only when column 19 matches one of these two track ids. Otherwise it
		// keeps its previous value.
		if (Game.missionTable[missionIndex][19] == Game.trackIds[30][0]) {
			Game.cursorMode = 2;
		} else if (Game.missionTable[missionIndex][19] == Game.trackIds[38][0]) {
			Game.cursorMode = 1;
		}

		Hud.drawLayer(52, 0, 6, 0, offsetY, slot, -1);
	}

	private static void activateFirstReadySlot() {
        for (int index = 0; index < Game.slotsReady.length; ++index) {
            Game.logMessage(index + "==" + Game.slotsReady[index] + "::" + Hud.isSlotReady(index));
            if (Hud.isSlotUsed(index) && Hud.isSlotReady(index)) {
                GameView.changeState(0);
                int cellX = Hud.slotX(index);
                int cellY = Hud.slotY(index);
                GameView.computeScreenPoint(Game.tmpPos, cellX, cellY, 14, 7);
                Layout.centerOnPoint(700, Game.tmpPos[0], Game.tmpPos[1]);
                Game.scrollCameraTo(Game.tmpPos[0], Game.tmpPos[1]);
                return;
            }
        }

	}

	private static void drawScrollList() {
		Game.drawMenu(MediaManager.graphics, 54, 0, 4, Game.hoverButton, true);
		MediaManager.setClip(Game.clipRect[0], Game.clipRect[1], Game.clipRect[2], Game.clipRect[3]);

		// Shows the three elements after scrollOffset. Each one is shifted by anchorTop -
		// elementTop onto the top of its visible row (rows 1 and 2 for text, row 3 for sprites). A
		// text element in the third position keeps its own place.
		for (int element = Game.scrollOffset + 1; element <= Game.scrollOffset + 3; ++element) {
			Game.drawLabel(MediaManager.graphics, Game.getText(45), 57, 0);
			short kind;
			short elementTop = 0;
			short anchorTop = 0;
			if ((kind = Game.screenData[57][element][0]) == 3) {
				if (element != Game.scrollOffset + 1) {
					if (element == Game.scrollOffset + 2) {
						elementTop = Game.screenData[57][element][3];
						anchorTop = Game.screenData[57][2][3];
					}
				} else {
					elementTop = Game.screenData[57][element][3];
					anchorTop = Game.screenData[57][1][3];
				}
			} else if (kind == 2) {
				elementTop = Game.screenData[57][element][3];
				anchorTop = Game.screenData[57][3][3];
			}

			if (kind == 3) {
				if (element == 2) {
					if (Game.altTexts) {
						Game.drawEntry(MediaManager.graphics, Game.getText(85), 57, element, 0, anchorTop - elementTop);
					} else {
						Game.drawEntry(MediaManager.graphics, Game.getText(84), 57, element, 0, anchorTop - elementTop);
					}
				} else if (element == 5) {
					if (Game.altTexts) {
						Game.drawEntry(MediaManager.graphics, Game.getText(88), 57, element, 0, anchorTop - elementTop);
					} else {
						Game.drawEntry(MediaManager.graphics, Game.getText(87), 57, element, 0, anchorTop - elementTop);
					}
				} else {
					Game.drawEntry(MediaManager.graphics, null, 57, element, 0, anchorTop - elementTop);
				}
			} else if (kind == 2) {
				Layout.drawSprite(MediaManager.graphics, 57, element, false, 0, anchorTop - elementTop);
			}

			// The page number is scrollOffset / 3 + 1, so offset 6 shows page 3.
			String pageText = Game.scrollOffset / 3 + 1 + " / " + Game.pageCount;
			Game.drawLabel(MediaManager.graphics, pageText, 57, 16);
			if (Game.scrollOffset / 3 + 1 == 1) {
				Game.drawElement(54, 7);
			} else if (Game.scrollOffset / 3 + 1 == Game.pageCount) {
				Game.drawElement(54, 8);
			} else {
				Game.drawElement(54, 7);
				Game.drawElement(54, 8);
			}
		}

		MediaManager.setClip(0, 0, MediaManager.getWidth(), MediaManager.getHeight());
		int barOffset = Game.extraInfoScrollY * Game.scaleValue / Game.extraInfoRange;
		Game.drawElement(54, 10);
		Game.applyTileGroup(54, 11, 0, barOffset);
	}

	private static void drawSpecialPanel() {
		showMissionBasePanel();
		Hud.drawLayer(50, 0, 4, 0, 0, -1, -1);
		if (GameLogic.isRestricted()) {
			Layout.applyArrayOffset(Game.cursorRect, 50, 3, false);
			GameLogic.showPopupAt(Game.cursorRect[2], (Game.cursorRect[1] + Game.cursorRect[3]) / 2, 2);
		}

		showBasePanels();
	}

	/**
	 * False while popups are queued, no guided mission is active or the turn is idle. True only
	 * for steps 2, 4, 5 of mission 1, step 2 of mission 5, and steps 2, 3 of mission 8.
	 */
	public static boolean hasPendingAction() {
		int activeIndex = findActiveMissionIndex();
		if (0 != Game.popupCount || -1 == activeIndex || isTurnState(-1)) {
			return false;
		} else {
			switch (activeIndex) {
			case 1:
				if (isTurnState(2)) {
					return true;
				}

				if (isTurnState(4)) {
					return true;
				}

				if (isTurnState(5)) {
					return true;
				}
				break;
			case 5:
				if (isTurnState(2)) {
					return true;
				}
				break;
			case 8:
				if (isTurnState(2)) {
					return true;
				}

				if (isTurnState(3)) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * A state is accepted only one step above the stored one (for example 1 -> 2, or 3 -> 4),
	 * except 3, which is accepted from any state. Any other request, such as 1 -> 4, is dropped
	 * without any record or flag change.
	 */
	public static void setMissionState(int missionIndex, int state) {
		if (state - 1 != PlayerData.sameValueAlt(Game.taskStates[missionIndex][0]) && state != 3) {
			return;
		}

		Game.taskStates[missionIndex][0] = PlayerData.sameValue(state);
		Records.setFlag(8);
		Game.logMessage("Mis_SetState index:" + missionIndex + ";state=" + state);
		// Entering 3 queues the completion message and grants the rewards. runMissionActions
		// guards with taskStates[..][3], so setting 3 again does not pay out twice.
		if (state == 3) {
			PlayerData.enqueueMessage(new int[] { 1, missionIndex });
			runMissionActions(missionIndex);
		}

	}

	/**
	 * Sprite release errors are ignored so that audio shutdown still runs. Game data is cleared
	 * only when not restricted.
	 */
	public static void releaseResources() {
		try {
			SpriteAnim.releaseAll();
		} catch (Exception ignored) {
			;
		}

		Records.setFlag(255);
		if (!GameLogic.isRestricted()) {
			Records.clearGameData();
		}

		MediaManager.shutdownAudio();
	}

	private static void prepareSlotSelect(int slot) {
        Game.activeLayer = 52;
        Game.activeElement = 0;
        Game.activeSlot = Game.cursorIndex;
        int keyAction;
        if ((keyAction = MediaManager.getKeyAction()) == 11 || keyAction == 5) {
            Hud.executeAction(52, 0, Game.cursorIndex);
        }
	}

	/**
	 * Undoes startMission: the pause ends, the mode saved there is restored, and screenId -1
	 * matches no screen.
	 */
	public static void resetMissionStateAndSelect() {
		Game.missionPaused = false;
		Controls.checkMenuToggle();
		PlayerData.restoreMode();
		Game.screenId = -1;
	}

	private static void handleLoadoutInput() {
		if (Game.menuItems[0] != 8) {
			MenuList.setItemList(0, new int[] { 5, 8, 11, 14, 22, 20 }, 6, 0);
			if (MediaManager.midlet.getAppProperty("URL-SUPPORT") == null
					|| MediaManager.midlet.getAppProperty("URL-SUPPORT").equals("0")
					|| MediaManager.midlet.getAppProperty("URL-SUPPORT").equals("")) {
				MenuList.markItemDone(5, true);
			}

			if (!FeaturePanel.isSupported()) {
				MenuList.markItemDone(22, true);
			}
		}

		int keyAction;
		if ((keyAction = MediaManager.getKeyAction()) == 19) {
			GameLogic.queueMessage(65);
			Controls.resetSelectionAll();
			setScreen(0);
		} else {
			if (!GameLogic.hasPendingDownload(true)) {
				GameLogic.scheduleTrigger(11, 1);
			}

			MenuList.moveCursor();
			Game.selectedItem = Game.menuItems[Game.cursorIndex];
			Game.hoverButton = Game.selectedItem;
			if (Game.selectedItem != -1 && (keyAction == 11 || keyAction == 5)) {
				switch (Game.selectedItem) {
				case 0:
					Game.playMusic(11);
					GameLogic.queueMessage(65);
					setScreen(0);
					break;
				default:
					break;
				}
			}

			handleScrollDrag();
		}
	}

	/**
	 * The active target is cleared every frame and set again by the prepare methods of the state
	 * being shown.
	 */
	public static void updateCurrentMission() {
		Game.activeLayer = -1;
		Game.activeElement = -1;
		Game.activeSlot = -1;
		if (Game.layoutMode != Game.menuItemCount) {
			Game.setLayer(0, 0, Game.layoutMode, Game.layoutMode, 0);
		}

		int missionIndex = getCurrentMissionIndex();
		if (-1 == missionIndex) {
			return;
		}

		// State 0 is offered, 1 and 2 in progress, 3 and 4 finished. State -1 and unknown states
		// do nothing here, while renderMissionPanel closes the view for them.
		switch (getMissionState(missionIndex)) {
		case 0:
			handleScreen50Tail();
			break;
		case 1:
		case 2:
			prepareMissionTurn();
			checkAutoCompleteTail();
			break;
		case 3:
        case 4:
            handleEndInput();
            break;
		}

	}

	/**
	 * A unit already holding an offered mission in state 0 is left alone. Otherwise every state-0
	 * mission in its id block is passed to setSelected.
	 */
	public static void offerTasks(Unit unit) {
		if (!unit.isTypeUnit()) {
			return;
		}

		int selectedSlot;
		if ((selectedSlot = unit.selectedSlot) != -1 && getMissionState(selectedSlot) == 0) {
			return;
		}

		// missions offered by a unit template share one block of 10000 mission ids
		int idBase = (unit.getTemplateId() - 7000) * 10000;

		for (int index = 0; Game.taskStates != null && index < Game.taskStates.length; ++index) {
			if (PlayerData.sameValueAlt(Game.taskStates[index][0]) == 0 && isInRange(idBase, Game.missionTable[index][0])) {
				unit.setSelected(true, index);
			}
		}

	}

	private static void initOptionLayout() {
		Game.resultHeight = Layout.getLayoutValue(59, 2, 3) + Layout.getLayoutValue(59, 2, 6);
		Game.resultScrollY = 0;
		Game.headerText = Layout.replaceFirst(Game.getText(165), "{%0}", Game.argValue);
		Game.screenData[59][2][16] = 0;
	}

	/**
	 * Returns "/9" for every code.
	 */
	public static String getCodeSuffix(int code) {
		String suffix = "/9";
		switch (code) {
		case 0:
			suffix = "/9";
		default:
			return suffix;
		}
	}

	/**
	 * Decides whether a UI event (layer, element, target) finishes the current step of the active
	 * guided mission. Steps that check target accept only Game.pendingTarget.
	 */
	public static boolean matchesInputEvent(int layer, int element, int target) {
		switch (findActiveMissionIndex()) {
		case 0:
			if (isTurnState(0) && layer == 8 && element == 40) {
				return true;
			}

			if (isTurnState(1) && layer == 8 && element == 37) {
				return true;
			}
			break;
		case 1:
			if (isTurnState(0) && layer == 8 && element == 40) {
				return true;
			}

			if (isTurnState(1) && layer == 8 && element == 38) {
				// Besides matching, this step requests a skip.
				Game.skipRequested = true;
				return true;
			}

			if (isTurnState(2) && layer == 26 && element == 0 && target == Game.pendingTarget) {
				return true;
			}

			if (isTurnState(3) && layer == 29 && element == 17 && target == Game.pendingTarget) {
				return true;
			}

			if (isTurnState(4) && layer == 26 && element == 0 && target == Game.pendingTarget) {
				return true;
			}

			if (isTurnState(5) && layer == 26 && element == 14) {
				return true;
			}

			if (isTurnState(6) && layer == 5 && element == 9) {
				return true;
			}
			break;
		case 4:
            if (isTurnState(0) && layer == 8 && element == 40) {
                return true;
            }

            if (isTurnState(1) && layer == 8 && element == 38) {
                return true;
            }
            break;
		case 5:
            if (isTurnState(0) && layer == 8 && element == 40) {
                return true;
            }

            if (isTurnState(1) && layer == 8 && element == 38) {
                return true;
            }

            if (isTurnState(2) && layer == 26 && element == 0 && target == Game.pendingTarget) {
                return true;
            }

            if (isTurnState(3) && layer == 28 && element == 31) {
                return true;
            }
            break;
		case 6:
			if (isTurnState(0) && layer == 8 && element == 40) {
				return true;
			}

			if (isTurnState(1) && layer == 8 && element == 35) {
				// Besides matching, this step activates the item from column 19 of mission row 65
				// and marks it pending.
				Game.keyCode = 24913;
				int item;
				Hud.activateItem(item = Game.missionTable[65][19]);
				Hud.setPendingSelection(item);
				return true;
			}
			break;
		case 8:
			if (isTurnState(0) && layer == 8 && element == 40) {
				return true;
			}

			if (isTurnState(1) && layer == 8 && element == 38) {
				return true;
			}

			if (isTurnState(2) && layer == 26 && element == 0 && target == Game.pendingTarget) {
				return true;
			}

			if (isTurnState(3) && layer == 26 && element == 14) {
				return true;
			}

			// Step 4 records the start time. Step 5 matches only after at least one second has
			// passed since then, and never while timerStart is 0 or less.
			if (isTurnState(4) && element == -1) {
				Game.timerStart = GameLogic.currentTimeSeconds();
				return true;
			}

			if (isTurnState(5) && element == -1) {
				if (Game.timerStart > 0 && GameLogic.currentTimeSeconds() - Game.timerStart >= 1) {
					return true;
				}

				return false;
			}
			break;
		case 9:
            if (Game.cursorState == 13 && isTurnState(0)) {
                return true;
            }

            if (isTurnState(1) && layer == 16 && element == 22) {
                return true;
            }

            if (Game.cursorState == 2 && isTurnState(2) && layer == 12 && element == 10) {
                return true;
            }
            break;
		case 10:
            if (isTurnState(0) && layer == 8 && element == 40) {
                return true;
            }

            if (isTurnState(1) && layer == 8 && element == 38) {
                return true;
            }

            if (isTurnState(2) && layer == 26 && element == 33) {
                return true;
            }
            break;
		case 11:
            if (isTurnState(0) && layer == 8 && element == 40) {
                return true;
            }

            if (isTurnState(1) && layer == 8 && element == 38) {
                return true;
            }

            if (isTurnState(2) && layer == 26 && element == 16) {
                return true;
            }
		}

		return false;
	}

	private static void handleScreen50Tail() {
		int keyAction;
		if ((keyAction = MediaManager.getKeyAction()) == 11 || keyAction == 5) {
			Hud.executeAction(50, 3, -1);
		}

	}

	private static void showBasePanels() {
		Hud.drawLayer(49, 2, 2, 0, 0, -1, -1);
	}

	public static int getTurnState() {
		return Game.turnState;
	}

	public static void drawHighlight() {
		if (null != Game.mapTarget && GameView.isMapActive()) {
			if (!GameLogic.isRestricted()) {
				int viewX = GameView.worldToViewX(Game.mapTarget[0]);
				int viewY = GameView.worldToViewY(Game.mapTarget[1]);
				GameLogic.showPopupAt(viewX, viewY, 1);
			}

		}
	}

	public static void setScreenFromInput(int screen) {
		Game.setScreenState(screen, -1);
	}

	/**
	 * Fills the whole screen before each option screen. Screen 4 fills again over this in
	 * drawResultScreen.
	 */
	private static void beginFrame() {
		if (!Game.missionPaused) {
			GameView.resetToStart();
		}

		MediaManager.setColor(1996488704);
		MediaManager.fillRect(MediaManager.graphics, 0, 0, MediaManager.getWidth(),
				MediaManager.getHeight());
	}

	/**
	 * Returns whether column 30 (slot 0) or 31 (slot 1) is 1. It is false when restricted (except
	 * for slot 0), when the slot is full, or when the mission row is outside the table.
	 */
	public static boolean setTurnStateAndCheck(int slot) {
		boolean enabled = false;
		if (GameLogic.isRestricted() && slot != 0) {
			return false;
		} else if (isSlotFull(slot)) {
			return false;
		} else {
			int missionIndex = getCurrentMissionIndex();
			if (Game.missionTable == null || missionIndex >= Game.missionTable.length) {
				return false;
			}

			if (0 == slot) {
				if (Game.missionTable[missionIndex][30] == 1) {
					enabled = true;
				}
			} else if (1 == slot && Game.missionTable[missionIndex][31] == 1) {
				enabled = true;
			}

			return enabled;
		}
	}

	/**
	 * Rebuilds slotEntries from reward columns 9..12, storing each used column as (amount, column
	 * - 9). For example, 9=-1, 10=50, 11=-1, 12=7 gives (50,1) and (7,3). An index outside 0..307,
	 * such as -1, leaves no entries.
	 */
	public static void setCurrentMission(int missionIndex) {
		Game.currentMission = missionIndex;
		Game.slotEntries = new int[3][2];
		int count = 0;
		int field;
		if (missionIndex >= 0 && missionIndex < 308) {
			for (field = 9; field <= 12; ++field) {
				if (Game.missionTable[missionIndex][field] != -1) {
					Game.slotEntries[count][0] = PlayerData.sameValue(Game.missionTable[missionIndex][field]);
					Game.slotEntries[count][1] = PlayerData.sameValue(field - 9);
					++count;
				}
			}
		}

		// Unused cells are set to the stored form of 0, so every cell is written through
		// PlayerData.sameValue.
		for (field = 0; field < 3; ++field) {
			if (0 == Game.slotEntries[field][0]) {
				Game.slotEntries[field][0] = PlayerData.sameValue(0);
			}

			if (0 == Game.slotEntries[field][1]) {
				Game.slotEntries[field][1] = PlayerData.sameValue(0);
			}
		}

	}

	public static void startTurn() {
		setTurnState(0);
	}

	/**
	 * Writes state 1 directly, bypassing setMissionState's one-step rule and its reward handling.
	 */
	public static void resetReadyTasks() {
		for (int index = 0; Game.taskStates != null && index < Game.taskStates.length; ++index) {
			if (PlayerData.sameValueAlt(Game.taskStates[index][0]) == 3) {
				Game.taskStates[index][0] = PlayerData.sameValue(1);
			}
		}

	}

	/**
	 * Accepts the first offered mission (state 0) in the order 0, 2, 1, 3, 4, 5. Nothing happens
	 * while a dialog is open, a guided turn is running, or auto-accept is blocked.
	 */
	public static void autoAcceptTask() {
		if (Game.activeDialog != -1) {
			return;
		}

		if (findActiveMissionIndex() != -1) {
			if (-1 != getTurnState()) {
				return;
			}
		}

		if (PlayerData.autoAcceptBlocked) {
			return;
		}

		if (PlayerData.sameValueAlt(Game.taskStates[0][0]) == 0) {
			setCurrentMission(0);
			GameView.changeState(12);
			Controls.clearMoveWait();
			Controls.cancelPendingMove();
			if (findActiveMissionIndex() != -1) {
				startTurn();
			}

		} else {
			if (PlayerData.sameValueAlt(Game.taskStates[2][0]) == 0) {
				setCurrentMission(2);
				GameView.changeState(12);
				Controls.clearMoveWait();
				Controls.cancelPendingMove();
				if (findActiveMissionIndex() != -1) {
					startTurn();
				}

			} else {
				if (PlayerData.sameValueAlt(Game.taskStates[1][0]) == 0) {
					setCurrentMission(1);
					GameView.changeState(12);
					Controls.clearMoveWait();
					Controls.cancelPendingMove();
					if (findActiveMissionIndex() != -1) {
						startTurn();
					}

				} else {
					if (PlayerData.sameValueAlt(Game.taskStates[3][0]) == 0) {
						setCurrentMission(3);
						GameView.changeState(12);
						Controls.clearMoveWait();
						Controls.cancelPendingMove();
						if (findActiveMissionIndex() != -1) {
							startTurn();
						}

					} else {
						if (PlayerData.sameValueAlt(Game.taskStates[4][0]) == 0) {
							setCurrentMission(4);
							GameView.changeState(12);
							Controls.clearMoveWait();
							Controls.cancelPendingMove();
							if (findActiveMissionIndex() != -1) {
								startTurn();
							}

						} else {
							if (PlayerData.sameValueAlt(Game.taskStates[5][0]) == 0) {
								setCurrentMission(5);
								GameView.changeState(12);
								Controls.clearMoveWait();
								Controls.cancelPendingMove();
								if (findActiveMissionIndex() != -1) {
									startTurn();
								}

							}
						}
					}
				}
			}
		}
	}

	private static void drawHelpOverlay() {
		if (Game.overlayActive) {
			Game.drawMenu(MediaManager.graphics, 58, 45, 51, Game.hoverButton, true);
			Game.drawLabel(MediaManager.graphics, Game.getText(3360), 58, 46);
		}

	}

	private static void handleScrollDrag() {
		int pointerX = MediaManager.getPointerX();
		int pointerY = MediaManager.getPointerY();
		// A press stores the pointer in both touchPos and touchPosPrev. After that, touchPos holds
		// the previous point and touchPosPrev the latest, so their y difference is the last drag
		// step.
		if (MediaManager.isPointerPressed()) {
			Game.touchPos[0] = pointerX;
			Game.touchPos[1] = pointerY;
			Game.touchPosPrev[0] = pointerX;
			Game.touchPosPrev[1] = pointerY;
		} else if (MediaManager.isPointerDragged()) {
			Game.touchPos[0] = Game.touchPosPrev[0];
			Game.touchPos[1] = Game.touchPosPrev[1];
			Game.touchPosPrev[0] = pointerX;
			Game.touchPosPrev[1] = pointerY;
			int oldY;
			switch (Game.screenId) {
			case 4:
				oldY = Game.resultScrollY;
				Game.resultScrollY += Game.touchPosPrev[1] - Game.touchPos[1];
				// A step is undone when content bottom (height + scroll) would rise above
				// clipRect[0] + clipRect[3] - 10, or when scroll would go above 0. This keeps
				// scroll within [range, 0] as computed in initScrollBounds. Screen 4 only tests
				// resultHeight against the screen height, so its scroll stays at 0 or below
				// whatever its height.
				if (Game.resultHeight < MediaManager.getHeight() - 10 || Game.resultScrollY > 0) {
					Game.resultScrollY = oldY;
				}
				break;
			case 8:
				oldY = Game.basicInfoScrollY;
				Game.basicInfoScrollY += Game.touchPosPrev[1] - Game.touchPos[1];
				if (Game.basicInfoHeight + Game.basicInfoScrollY < Game.clipRect[0] + Game.clipRect[3] - 10 || Game.basicInfoScrollY > 0) {
					Game.logMessage("OPTION_BASIC");
					Game.basicInfoScrollY = oldY;
				}
				break;
			case 9:
				oldY = Game.pagedInfoScrollY;
				Game.pagedInfoScrollY += Game.touchPosPrev[1] - Game.touchPos[1];
				if (Game.pagedInfoHeight + Game.pagedInfoScrollY < Game.clipRect[0] + Game.clipRect[3] - 10 || Game.pagedInfoScrollY > 0) {
					Game.pagedInfoScrollY = oldY;
				}
				break;
			case 10:
				oldY = Game.extraInfoScrollY;
				Game.extraInfoScrollY += Game.touchPosPrev[1] - Game.touchPos[1];
				if (Game.extraInfoHeight + Game.extraInfoScrollY < Game.clipRect[0] + Game.clipRect[3] - 10 || Game.extraInfoScrollY > 0) {
					Game.extraInfoScrollY = oldY;
				}
			}

			Game.logMessage("optionBasicInfoOffY = " + Game.basicInfoScrollY);
		} else if (MediaManager.isPointerReleased()) {
			// a release after a drag starts a fling of twice the last drag distance
			if (Game.touchPosPrev[1] != Game.touchPos[1]) {
				switch (Game.screenId) {
				case 4:
					Game.resultTargetY = Game.resultScrollY + (Game.touchPosPrev[1] - Game.touchPos[1]) * 2;
					// The fling speed is one tenth of getDelta of the distance. For example, a
					// last step of -15 aims 30 pixels further and moves by getDelta(-30) / 10 per
					// frame.
					Game.resultSpeed = MediaManager.getDelta(Game.resultTargetY - Game.resultScrollY) / 10;
					Game.resultFlinging = true;
					return;
				case 8:
					Game.basicInfoTargetY = Game.basicInfoScrollY + (Game.touchPosPrev[1] - Game.touchPos[1]) * 2;
					Game.basicInfoSpeed = MediaManager.getDelta(Game.basicInfoTargetY - Game.basicInfoScrollY) / 10;
					Game.basicInfoFlinging = true;
					return;
				case 9:
					Game.pagedInfoTargetY = Game.pagedInfoScrollY + (Game.touchPosPrev[1] - Game.touchPos[1]) * 2;
					Game.pagedInfoSpeed = MediaManager.getDelta(Game.pagedInfoTargetY - Game.pagedInfoScrollY) / 10;
					Game.pagedInfoFlinging = true;
					return;
				case 10:
					Game.extraInfoTargetY = Game.extraInfoScrollY + (Game.touchPosPrev[1] - Game.touchPos[1]) * 2;
					Game.extraInfoSpeed = MediaManager.getDelta(Game.extraInfoTargetY - Game.extraInfoScrollY) / 10;
					Game.extraInfoFlinging = true;
					return;
				default:
					return;
				}
			}
		} else {
			// With no pointer activity, a fling moves one speed step per frame towards its target
			// and stops when it reaches or passes it. A step that breaks the bounds is undone.
			// Only screen 8 also ends the fling there; the others keep trying each frame.
			int oldY;
			switch (Game.screenId) {
			case 4:
				if (Game.resultFlinging) {
					oldY = Game.resultScrollY;
					if (Game.resultScrollY > Game.resultTargetY) {
						Game.resultScrollY -= Game.resultSpeed;
						if (Game.resultScrollY <= Game.resultTargetY) {
							Game.resultFlinging = false;
						}
					} else {
						Game.resultScrollY += Game.resultSpeed;
						if (Game.resultScrollY >= Game.resultTargetY) {
							Game.resultFlinging = false;
						}
					}

					if (Game.resultHeight < MediaManager.getHeight() - 10 || Game.resultScrollY > 0) {
						Game.resultScrollY = oldY;
					}
				}
				break;
			case 8:
				if (Game.basicInfoFlinging) {
					oldY = Game.basicInfoScrollY;
					if (Game.basicInfoScrollY > Game.basicInfoTargetY) {
						Game.basicInfoScrollY -= Game.basicInfoSpeed;
						if (Game.basicInfoScrollY <= Game.basicInfoTargetY) {
							Game.basicInfoFlinging = false;
						}
					} else {
						Game.basicInfoScrollY += Game.basicInfoSpeed;
						if (Game.basicInfoScrollY >= Game.basicInfoTargetY) {
							Game.basicInfoFlinging = false;
						}
					}

					if (Game.basicInfoHeight + Game.basicInfoScrollY < Game.clipRect[0] + Game.clipRect[3] - 10 || Game.basicInfoScrollY > 0) {
						Game.basicInfoScrollY = oldY;
						Game.basicInfoFlinging = false;
					}
				}
				break;
			case 9:
				if (Game.pagedInfoFlinging) {
					oldY = Game.pagedInfoScrollY;
					if (Game.pagedInfoScrollY > Game.pagedInfoTargetY) {
						Game.pagedInfoScrollY -= Game.pagedInfoSpeed;
						if (Game.pagedInfoScrollY <= Game.pagedInfoTargetY) {
							Game.pagedInfoFlinging = false;
						}
					} else {
						Game.pagedInfoScrollY += Game.pagedInfoSpeed;
						if (Game.pagedInfoScrollY >= Game.pagedInfoTargetY) {
							Game.pagedInfoFlinging = false;
						}
					}

					if (Game.pagedInfoHeight + Game.pagedInfoScrollY < Game.clipRect[0] + Game.clipRect[3] - 10 || Game.pagedInfoScrollY > 0) {
						Game.pagedInfoScrollY = oldY;
					}
				}
				break;
			case 10:
				if (Game.extraInfoFlinging) {
					oldY = Game.extraInfoScrollY;
					if (Game.extraInfoScrollY > Game.extraInfoTargetY) {
						Game.extraInfoScrollY -= Game.extraInfoSpeed;
						if (Game.extraInfoScrollY <= Game.extraInfoTargetY) {
							Game.extraInfoFlinging = false;
						}
					} else {
						Game.extraInfoScrollY += Game.extraInfoSpeed;
						if (Game.extraInfoScrollY >= Game.extraInfoTargetY) {
							Game.extraInfoFlinging = false;
						}
					}

					if (Game.extraInfoHeight + Game.extraInfoScrollY < Game.clipRect[0] + Game.clipRect[3] - 10 || Game.extraInfoScrollY > 0) {
						Game.extraInfoScrollY = oldY;
					}
				}
			}
		}
	}

	/**
	 * Records progress for one objective of a mission. primary selects progress column 1,
	 * otherwise column 2. Selectable action types count only while the mission is in state 2.
	 */
	static void tryApplyAction(int missionIndex, boolean primary, int actionType, int trigger, int expected, int actual) {
		int state = PlayerData.sameValueAlt(Game.taskStates[missionIndex][0]);
		if (Game.isSelectableAction(actionType) && (state < 2 || state >= 3)) {
			return;
		}

		if (!matchesTrigger(actionType, trigger)) {
			return;
		}

		switch (actionType) {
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
			// Count-type actions add 1 when the actual id matches expected. Expected -1 accepts
			// any id.
			if (actual != expected && -1 != expected) {
				break;
			}
			Records.addLevelValue(missionIndex, primary ? 1 : 2, 1);
			return;
		case 3:
		case 20:
		case 21:
		case 29:
			if (actual != expected && -1 != expected) {
				// negative codes below -1 test the kind of the actor instead of its id
				if (expected < -1) {
					Actor actor = ActorRegistry.findActor(actual);
					if (null == actor) {
						return;
					}

					boolean matched;
					switch (expected) {
					case -4000:
						matched = actor.isTypeB();
						break;
					case -3000:
						matched = actor.isTypeA();
						break;
					case -2000:
						matched = actor.isBuilding();
						break;
					default:
						matched = false;
						break;
					}

					if (matched) {
						Records.addLevelValue(missionIndex, primary ? 1 : 2, 1);
					}
					return;
				}
				break;
			}
			Records.addLevelValue(missionIndex, primary ? 1 : 2, 1);
			return;
		// Expected selects the mode: 1 adds 1, 2 stores statIndex, 3 adds statIndex. Nothing is
		// recorded unless actual equals expected.
		case 8:
			if (actual == expected) {
				if (actual == 1) {
					Records.addLevelValue(missionIndex, primary ? 1 : 2, 1);
					return;
				}

				if (actual == 2) {
					Records.setLevelStat(missionIndex, primary ? 1 : 2, PlayerData.sameValueAlt(Game.statIndex));
					return;
				}

				if (actual == 3) {
					Records.addLevelValue(missionIndex, primary ? 1 : 2, PlayerData.sameValueAlt(Game.statIndex));
					return;
				}
			}
			break;
		// The expected-to-rank mapping must match case 10 of computeSlotValue.
		case 10:
			if (actual == expected) {
				if (expected == 1) {
					Records.setLevelStat(missionIndex, primary ? 1 : 2, Records.computeStatRank(0));
					return;
				}

				if (expected == 2) {
					Records.setLevelStat(missionIndex, primary ? 1 : 2, Records.computeStatRank(1));
					return;
				}

				if (expected == 3) {
					Records.setLevelStat(missionIndex, primary ? 1 : 2, Records.computeStatRank(3));
					return;
				}

				if (expected == 4) {
					Records.setLevelStat(missionIndex, primary ? 1 : 2, Records.computeStatRank(2));
					return;
				}

				if (expected == 5) {
					Records.setLevelStat(missionIndex, primary ? 1 : 2, Records.computeStatRank(4));
					return;
				}
			}
			break;
		case 16:
		case 22:
			Records.setLevelStat(missionIndex, primary ? 1 : 2, actual);
			return;
		case 24:
			Records.addLevelValue(missionIndex, primary ? 1 : 2, actual);
			return;
		// Counts only templates of class 2. Case 26 below counts any template of class 4 and
		// ignores expected.
		case 25:
			if (2 == Templates.templateClass(actual) && (actual == expected || -1 == expected)) {
				Records.addLevelValue(missionIndex, primary ? 1 : 2, 1);
				return;
			}
			break;
		case 26:
			if (4 == Templates.templateClass(actual)) {
				Records.addLevelValue(missionIndex, primary ? 1 : 2, 1);
				return;
			}
			break;
		case 27:
			if (actual == expected) {
				if (expected == 1) {
					Records.addLevelValue(missionIndex, primary ? 1 : 2, 1);
					return;
				}

				if (expected == 2) {
					Records.addLevelValue(missionIndex, primary ? 1 : 2, 1);
					return;
				}

				if (expected == 3) {
					Records.setLevelStat(missionIndex, primary ? 1 : 2, Game.bonusValue);
					return;
				}
			}
			break;
		case 28:
		case 30:
		case 31:
			Records.addLevelValue(missionIndex, primary ? 1 : 2, 1);
			return;
		default:
			Records.addLevelValue(missionIndex, primary ? 1 : 2, 1);
			break;
		}
	}

	private static void showSlotInfo(int slot) {
		if (!setTurnStateAndCheck(slot)) {
			return;
		}
		int offsetY = 0;
		int missionIndex = getCurrentMissionIndex();
		if (Game.missionTable[missionIndex][14] != -1) {
			if (slot == 0) {
				offsetY = -27;
			} else if (slot == 1) {
				offsetY = 53;
			}
		}

		Hud.drawLayer(52, 7, 8, 0, offsetY, slot, -1);
	}

	/**
	 * Returns the row (0..11) of slotMissionIds holding the current mission's id, or -1 when no
	 * mission is current or it is not listed. slotMissionIds needs at least 12 rows.
	 */
	public static int findActiveMissionIndex() {
		int index;
		if (-1 == (index = getCurrentMissionIndex())) {
			return -1;
		} else {
			int missionId = Game.missionTable[index][0];

			for (index = 0; index < 12; ++index) {
				if (Game.slotMissionIds[index][0] == missionId) {
					return index;
				}
			}

			return -1;
		}
	}

	/**
	 * Both ends are exclusive. For template 7003 the block is 30001..39999, so id 30000 is not
	 * included.
	 */
	private static boolean isInRange(int base, int value) {
		if (value > base && value < base + 10000) {
			return true;
		}
		return false;
	}

	/**
	 * Once exit is requested, frameTime adds up every frame, and resources are released only after
	 * the total passes 1000.
	 */
	private static void handleConfirmInput() {
		int keyAction = MediaManager.getKeyAction();
		if (Game.menuItems[0] != 50 || Game.menuItemCount != 2) {
			MenuList.setItemList(0, new int[] { 50, 47 }, 2, 1);
		}

		Game.selectedItem = Game.menuItems[Game.cursorIndex];
		if (Game.exitRequested) {
			if (Game.exitTimer > 1000) {
				releaseResources();
			} else {
				Game.exitTimer += MediaManager.frameTime;
			}
		}

		if (Game.backRequested) {
			GameLogic.queueMessage(65);
			Game.overlayActive = false;
		} else if (Game.overlayActive) {
			if (MenuList.moveCursor()) {
				Game.selectedItem = Game.menuItems[Game.cursorIndex];
			}

			Game.hoverButton = Game.selectedItem;
			if (Game.selectedItem != -1) {
				if (keyAction == 11 || keyAction == 5) {
					switch (Game.selectedItem) {
					case 47:
						GameLogic.queueMessage(72);
						Game.exitRequested = true;
						return;
					case 50:
						GameLogic.queueMessage(65);
						Game.overlayActive = false;
					}
				} else if (Game.isPressHeld()) {
					switch (Game.selectedItem) {
					case 2:
						return;
					default:
						;
					}
				}
			}

		}
	}

	private static void handleEndInput() {
		handleQuitInput();
	}

	/**
	 * Elements 10..12 are added when the third reward entry has a positive amount.
	 */
	private static void showSummaryDetail() {
		int lastElement = 9;
		if (0 < PlayerData.sameValueAlt(Game.slotEntries[2][0])) {
			lastElement = 12;
		}

		Hud.drawLayer(68, 4, lastElement, 0, 0, -1, -1);
	}

	private static int getMissionField(int missionIndex, int field) {
		return Game.missionTable[missionIndex][field];
	}

	private static void handleToggleInput() {
		if (Game.backRequested) {
			GameLogic.queueMessage(65);
			Records.saveOptionRecord();
			setScreen(2);
		} else {
			// This screen is touch-only. Every toggle is saved at once.
			Game.selectedItem = Widgets.touchedElement(46, 1, 13);
			Game.hoverButton = Game.selectedItem;
			if (Game.selectedItem != -1 && Game.isTapped()) {
				switch (Game.selectedItem) {
				case 5:
				case 7:
					GameLogic.queueMessage(72);
					Game.firstOptionOn = !Game.firstOptionOn;
					Records.saveOptionRecord();
					break;
				case 10:
				case 12:
					GameLogic.queueMessage(72);
					Game.secondOptionOn = !Game.secondOptionOn;
					Records.saveOptionRecord();
					break;
				case 13:
					GameLogic.queueMessage(65);
					Records.saveOptionRecord();
					setScreen(2);
					break;
				default:
					break;
				}
			}

		}
	}

	/**
	 * cursorRect is used as left, top, right, bottom. With no popup offset, the pointer goes to
	 * the bottom middle (0), top middle + 1 (1), right middle (2) or 18 left of the left edge (3).
	 * For example, (100,40,160,80) with direction 2 gives (160,60).
	 */
	public static void moveCursorToRect(int layer, int element, int direction) {
		Game.cellSub = element;
		Layout.applyArrayOffset(Game.cursorRect, layer, element, false);
		int pointX = 0;
		int pointY = 0;
		if (0 == Game.popupOffsetX && 0 == Game.popupOffsetY) {
			switch (direction) {
			case 0:
				pointX = (Game.cursorRect[0] + Game.cursorRect[2]) / 2;
				pointY = Game.cursorRect[3];
				break;
			case 1:
				pointX = (Game.cursorRect[0] + Game.cursorRect[2]) / 2;
				pointX += 1;
				pointY = Game.cursorRect[1];
				break;
			case 2:
				pointX = Game.cursorRect[2];
				pointY = (Game.cursorRect[1] + Game.cursorRect[3]) / 2;
				break;
			case 3:
				pointX = Game.cursorRect[0] - 18;
				pointY = (Game.cursorRect[1] + Game.cursorRect[3]) / 2;
			}
		} else {
			// With a popup offset set, the point is half the rect size from that offset in the
			// given direction.
			switch (direction) {
			case 0:
				pointY = (Game.cursorRect[3] - Game.cursorRect[1]) / 2;
				break;
			case 1:
				pointY = -(Game.cursorRect[3] - Game.cursorRect[1]) / 2;
				break;
			case 2:
				pointX = (Game.cursorRect[2] - Game.cursorRect[0]) / 2;
				break;
			case 3:
				pointX = -(Game.cursorRect[2] - Game.cursorRect[0]) / 2;
			}
		}

		GameLogic.showPopupAt(pointX + Game.popupOffsetX, pointY + Game.popupOffsetY, direction);
	}

	/**
	 * Centers horizontally on the actor and vertically on its top edge.
	 */
	private static void centerOnTarget(Actor actor) {
		if (null == actor) {
			return;
		} else {
			int[] bounds = new int[4];
			actor.getBoundsInto(bounds);
			Game.scrollCameraTo((bounds[2] + bounds[0]) / 2, bounds[1]);
		}
	}

	private static void prepareSlotOption(int slot) {
		if (!setTurnStateAndCheck(slot)) {
			return;
		}
		Game.activeLayer = 52;
		Game.activeElement = 7;
		Game.activeSlot = Game.cursorIndex;
		int keyAction;
		if ((keyAction = MediaManager.getKeyAction()) == 11 || keyAction == 5) {
			Game.dialogX = 240;
			Game.dialogY = 155;
			Hud.executeAction(52, 7, Game.cursorIndex);
		}

	}

	/**
	 * Returns -1 for an index outside 0..307.
	 */
	public static int getMissionState(int missionIndex) {
		if (missionIndex >= 0 && missionIndex < 308) {
			return PlayerData.sameValueAlt(Game.taskStates[missionIndex][0]);
		} else {
			return -1;
		}
	}

	/**
	 * Accepts only while the mission held by the unit is still in state 0. The unit's selection is
	 * cleared before the mission becomes current.
	 */
	public static void offerTask(Unit unit) {
		int selectedSlot;
		if ((selectedSlot = unit.selectedSlot) == -1) {
			return;
		} else if (getMissionState(selectedSlot) != 0) {
			return;
		} else {
			unit.setSelected(false, -1);
			setCurrentMission(selectedSlot);
			Game.logMessage("Mis_AcceptTask index=" + selectedSlot);
			if (GameLogic.isStage(10)) {
				GameLogic.advanceStage();
			}

			GameView.changeState(12);
		}
	}

	/**
	 * All 308 missions start at -1 (not offered) and their other four fields at 0, all written
	 * through sameValue. 308 is the bound used by every index check in this class.
	 */
	public static void initTaskStates() {
		if (Game.altTexts) {
			;
		}

		Game.taskStates = new int[308][5];
		int count = Game.taskStates.length;

		for (int index = 0; index < count; ++index) {
			Game.taskStates[index][0] = PlayerData.sameValue(-1);

			for (int field = 0; field < 5; ++field) {
				if (field != 0) {
					Game.taskStates[index][field] = PlayerData.sameValue(0);
				}
			}
		}

	}

	private static void showMissionBasePanel() {
		Hud.drawLayer(49, 0, 1, 0, 0, -1, -1);
	}

	private static void drawRewardList() {
		Game.drawMenu(MediaManager.graphics, 54, 0, 4, Game.hoverButton, true);
		MediaManager.setClip(Game.clipRect[0], Game.clipRect[1], Game.clipRect[2], Game.clipRect[3]);

		for (int element = Game.scrollOffset + 1; element <= Game.scrollOffset + 3; ++element) {
			Game.drawLabel(MediaManager.graphics, Game.getText(43), 55, 0);
			short kind;
			short elementTop = 0;
			short anchorTop = 0;
			// Paging works as in drawScrollList, but uses layer 55.
			if ((kind = Game.screenData[55][element][0]) == 3) {
				if (element != Game.scrollOffset + 1) {
					if (element == Game.scrollOffset + 2) {
						elementTop = Game.screenData[55][element][3];
						anchorTop = Game.screenData[55][2][3];
					}
				} else {
					elementTop = Game.screenData[55][element][3];
					anchorTop = Game.screenData[55][1][3];
				}
			} else if (kind == 2) {
				elementTop = Game.screenData[55][element][3];
				anchorTop = Game.screenData[55][3][3];
			}

			if (kind == 3) {
				if (element != 22) {
					if (element == 23) {
						if (Game.altTexts) {
							Layout.setLayoutValue(55, element, 11, 267);
						} else {
							Layout.setLayoutValue(55, element, 11, 271);
						}
					}
				} else {
					Layout.setLayoutValue(55, element, 11, 266);
				}

				Game.drawEntry(MediaManager.graphics, null, 55, element, 0, anchorTop - elementTop);
			} else if (kind == 2) {
				if (element == 9) {
					MediaManager.saveClip(18);
					MediaManager.setFont(18, 1, 50);
					Layout.drawSprite(MediaManager.graphics, 55, element, false, 0, anchorTop - elementTop);
					MediaManager.restoreClip(18);
				} else {
					Layout.drawSprite(MediaManager.graphics, 55, element, false, 0, anchorTop - elementTop);
				}
			}

			String pageText = Game.scrollOffset / 3 + 1 + " / " + Game.pageCount;
			Game.drawLabel(MediaManager.graphics, pageText, 55, 43);
			if (Game.scrollOffset / 3 + 1 == 1) {
				Game.drawElement(54, 7);
			} else if (Game.scrollOffset / 3 + 1 == Game.pageCount) {
				Game.drawElement(54, 8);
			} else {
				Game.drawElement(54, 7);
				Game.drawElement(54, 8);
			}
		}

		MediaManager.setClip(0, 0, MediaManager.getWidth(), MediaManager.getHeight());
		int barOffset = 1 * Game.basicInfoScrollY * Game.scaleValue / Game.basicInfoRange;
		Game.drawElement(54, 10);
		Game.applyTileGroup(54, 11, 0, barOffset);
	}

	private static void setScreen(int screen) {
		Game.screenId = screen;
		Game.hoverButton = -1;
		switch (Game.screenId) {
		case 2:
			updateVolumeLevels();
			break;
		case 3:
			setDefaultSelection();
			break;
		case 4:
			initOptionLayout();
			break;
		case 6:
			updateVolumeLevels();
			break;
		case 8:
		case 9:
		case 10:
			initScrollBounds();
			break;
		default:
			break;
		}

	}

	/**
	 * Action types 25 and 26 fire on trigger 1. Every other type needs trigger equal to the type.
	 */
	private static boolean matchesTrigger(int actionType, int trigger) {
		switch (actionType) {
		case 25:
		case 26:
			if (1 == trigger) {
				return true;
			}
			break;
		default:
			if (actionType == trigger) {
				return true;
			}
		}

		return false;
	}

	static void clearPendingItem() {
		Game.mapTarget = null;
	}

	public static boolean isTurnState(int state) {
		if (Game.turnState == state) {
			return true;
		} else {
			return false;
		}
	}

	public static void cancelTurn() {
		setTurnState(-1);
	}

	/**
	 * With the turn idle or no mission set, mission 0's turn starts only once canAdvanceMission
	 * allows it. After that, the pointer and menus are driven for the current step of the active
	 * mission, and only while its state is 2.
	 */
	static void checkIntroComplete() {
		if (!Game.missionPaused && !PlayerData.isModeActive) {
			if (isTurnState(-1) || -1 == getCurrentMissionIndex()) {
				if (!canAdvanceMission()) {
					return;
				}

				startTurn();
				setCurrentMission(0);
			}

			int activeIndex;
			if (-1 == (activeIndex = findActiveMissionIndex())) {
				return;
			}

			if (2 != getMissionState(getCurrentMissionIndex())) {
				return;
			}
			switch (activeIndex) {
			case 0:
				if (isTurnState(0)) {
					moveCursorToRect(8, 40, 1);
					queueMenuAt(activeIndex, 3);
				} else if (isTurnState(1)) {
					moveCursorToRect(8, 37, 3);
					Game.queueMenu(activeIndex, 3, -10, 0);
				} else if (isTurnState(2)) {
					GameLogic.useItem(Game.missionTable[getCurrentMissionIndex()][19]);
					advanceTurn();
				}
				break;
			case 1:
				// With quickAdvance and layout flag 8, mission 1 jumps straight to step 4 from any
				// earlier step.
				if (Game.quickAdvance && Layout.isFlagSet(8) && getTurnState() < 4) {
					setTurnState(4);
				}

				if (isTurnState(0)) {
					moveCursorToRect(8, 40, 1);
					queueMenuAt(activeIndex, 3);
				} else if (isTurnState(1)) {
					moveCursorToRect(8, 38, 3);
					queueMenuAt(activeIndex, 3);
				} else if (isTurnState(2) && Game.busyStage != 7) {
					moveCursorToRect(26, 0, 2);
					if (Game.turnPending || Game.popupCount != 0) {
						queueMenuAt(activeIndex, 3);
					}
				} else if (isTurnState(3)) {
					moveCursorToRect(29, 17, 2);
				} else if (isTurnState(4)) {
					moveCursorToRect(26, 0, 2);
					if (Game.turnPending || Game.popupCount != 0) {
						queueMenuAt(activeIndex, 3);
					}
				} else if (isTurnState(5)) {
					moveCursorToRect(26, 14, 2);
					if (Game.turnPending || Game.popupCount != 0) {
						queueMenuAt(activeIndex, 3);
					}
				} else if (isTurnState(6) && Layout.isFlagSet(7) && !GameView.isMapActive()) {
					GameLogic.showPopupAt(Game.menuX, Game.menuY - 25, 1);
					Game.queueMenu(activeIndex, 1, 0, 0);
				}

				Game.hideLayer(26, 30);
				break;
			case 2:
				if (isTurnState(0)) {
					activateFirstReadySlot();
					Game.queueMenu(activeIndex, 3, 0, -50);
				}
				break;
			case 3:
				if (isTurnState(0) && canAdvanceMission()) {
					moveCursorToRect(8, 20, 2);
					Game.turnPending = true;
				} else if (isTurnState(1)) {
					if (Game.cursorState == 18 && !Game.turnPending) {
						return;
					}

					queueMenuAt(activeIndex, 1);
				}
				break;
			case 4:
				if (isTurnState(0)) {
					moveCursorToRect(8, 40, 1);
					queueMenuAt(activeIndex, 3);
				} else if (isTurnState(1)) {
					moveCursorToRect(8, 38, 3);
					queueMenuAt(activeIndex, 3);
				} else if (isTurnState(2) && Game.busyStage != 7 && (Game.turnPending || Game.popupCount != 0)) {
					queueMenuAt(activeIndex, 3);
				}
				break;
			case 5:
				if (isTurnState(0)) {
					moveCursorToRect(8, 40, 1);
					queueMenuAt(activeIndex, 3);
				} else if (isTurnState(1)) {
					moveCursorToRect(8, 38, 3);
					queueMenuAt(activeIndex, 3);
				} else if (isTurnState(2) && Game.busyStage != 7) {
					moveCursorToRect(26, 0, 2);
					queueMenuAt(activeIndex, 1);
				} else if (isTurnState(3)) {
					if (Game.stepReady) {
						moveCursorToRect(28, 31, 2);
						queueMenuAt(activeIndex, 3);
					}
				} else if (isTurnState(4)) {
					queueMenuAt(activeIndex, 3);
				}
				break;
			case 6:
				if (isTurnState(0)) {
					moveCursorToRect(8, 40, 1);
					queueMenuAt(activeIndex, 3);
				} else if (isTurnState(1)) {
					moveCursorToRect(8, 35, 3);
					Game.queueMenu(activeIndex, 1, 0, 0);
				}
				break;
			case 7:
				if ((isTurnState(0) || isTurnState(1)) && GameView.isMapActive() && Game.cursorState == 0) {
					queueMenuAt(activeIndex, 3);
				}
				break;
			case 8:
				if (isTurnState(0)) {
					moveCursorToRect(8, 40, 3);
				} else if (isTurnState(1)) {
					moveCursorToRect(8, 38, 3);
				} else if (isTurnState(2) && Game.busyStage != 7) {
					moveCursorToRect(26, 0, 2);
				} else if (isTurnState(3)) {
					moveCursorToRect(26, 14, 2);
				} else if (isTurnState(4) || isTurnState(5)) {
					queueMenuAt(activeIndex, 1);
				} else if (isTurnState(6)) {
					Game.foundActor = ActorRegistry.findActor(Game.targetIds[22][0]);
					if (null != Game.foundActor) {
						int[] bounds = new int[4];
						Game.foundActor.getBoundsInto(bounds);
						Layout.centerOnPoint(700, (bounds[2] + bounds[0]) / 2, (bounds[3] + bounds[1]) / 2);
						centerOnTarget(Game.foundActor);
					}
				}
				break;
			case 9:
				if (isTurnState(0)) {
					// Looks for the first id in slot range 1 with at least one actor and item
					// level 0. If the range runs out, the turn is cancelled.
					int index = SlotRanges.slotRangeStart[1];
					short slotId;

					for (slotId = Game.slotIds[index][0]; UnitCounter.countActors(slotId) <= 0 || GameLogic.getItemLevel(slotId) > 0; slotId = Game.slotIds[index][0]) {
						++index;
						if (index > SlotRanges.slotRangeEnd[1]) {
							cancelTurn();
							return;
						}
					}

					if (Game.cursorState == 0) {
						Actor actor;
						if ((actor = ActorRegistry.findActor(slotId)) == null) {
							return;
						}

						actor.computeIsoCenter(Game.cursorRect);
						GameLogic.showPopupAt(GameView.worldToViewX(Game.cursorRect[0]), GameView.worldToViewY(Game.cursorRect[1]) - Game.labelHeight / 2, 1);
						// cameraLocked makes the view center only once. handleAutoAdvance clears
						// it when mission 7 moves past step 1.
						if (!Game.cameraLocked) {
							Layout.centerOn(Game.cursorRect[0], Game.cursorRect[1]);
							Game.cameraLocked = !Game.cameraLocked;
						}

						queueMenuAt(activeIndex, 1);
					}
				} else if (isTurnState(1)) {
					if (Game.cursorState == 13) {
						Layout.applyArrayOffset(Game.cursorRect, 16, 13, false);
						GameLogic.showPopupAt(Game.cursorRect[2], (Game.cursorRect[1] + Game.cursorRect[3]) / 2, 2);
						GameLogic.resetSelectionState();
					}
				} else if (isTurnState(2) && Game.cursorState == 2) {
					moveCursorToRect(12, 10, 3);
					Game.highlightCell(Hud.currentCell(), 0);
					if (Game.turnPending || !Game.hasQueuedAction) {
						Game.queueMenu(activeIndex, 1, 0, 50);
					}
				}
				break;
			case 10:
				cancelTurn();
				break;
			case 11:
				if (isTurnState(0)) {
					moveCursorToRect(8, 40, 1);
					queueMenuAt(activeIndex, 3);
				} else if (isTurnState(1)) {
					moveCursorToRect(8, 38, 3);
					queueMenuAt(activeIndex, 3);
				} else if (isTurnState(2) && Game.busyStage != 7) {
					moveCursorToRect(26, 16, 0);
					queueMenuAt(activeIndex, 1);
				} else if (isTurnState(3)) {
					queueMenuAt(activeIndex, 3);
				}
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Runs once per session, setting introShown, which canAdvanceMission needs.
	 */
	private static void checkAutoCompleteTail() {
		if (findActiveMissionIndex() == 3 && 1 == PlayerData.sameValueAlt(Game.taskStates[0][0]) && !Game.introShown) {
			Game.introShown = true;
			Controls.clearMoveWait();
			Controls.cancelPendingMove();
		}

	}

	/**
	 * Needs cursorState 0 plus the intro, ready and tasks flags.
	 */
	public static boolean canAdvanceMission() {
		if (0 == Game.cursorState) {
			if (Game.introShown && Game.readyFlag && Game.tasksFlag) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Linear search that skips null rows. Returns -1 when the id is absent.
	 */
	private static int findMissionIndex(int missionId) {
		for (int index = 0; index < Game.missionTable.length; ++index) {
			if (Game.missionTable[index] != null && Game.missionTable[index][0] == missionId) {
				return index;
			}
		}

		return -1;
	}

	public static void renderScreen() {
		beginFrame();
		switch (Game.screenId) {
		case 0:
			renderMenuFrame();
			break;
		case 1:
			break;
		case 2:
			drawSettingsScreen();
			break;
		case 3:
			drawOptionsCheckboxes();
			break;
		case 4:
			drawResultScreen();
			break;
		case 5:
			break;
		case 6:
			drawSettingsScreen();
			break;
		case 7:
			drawOptionsMenu();
			break;
		case 8:
			drawRewardList();
			break;
		case 9:
			drawPageList();
			break;
		case 10:
			drawScrollList();
		}

	}

	/**
	 * Runs once. Setting field 2 to twice the screen width puts an element off screen.
	 */
	private static void initLayoutOnce() {
		if (Game.layoutDone) {
			return;
		} else {
			Layout.setLayoutValue(43, 24, 2, MediaManager.getWidth() * 2);
			if (!FeaturePanel.isVisible()) {
				Layout.setLayoutValue(43, 24, 2, MediaManager.getWidth() * 2);
				Layout.setLayoutValue(43, 25, 2, MediaManager.getWidth() * 2);
			}

			int halfWidth = Game.imageBank[18].getFrameWidth(20) >> 1;
			if (!FeaturePanel.isSupported()) {
				Layout.setLayoutValue(43, 22, 2, MediaManager.getWidth() * 2);
				Layout.setLayoutValue(43, 23, 2, MediaManager.getWidth() * 2);
				Layout.setLayoutValue(43, 24, 2, MediaManager.getWidth() * 2);

				// Without feature support, field 3 of elements 5..16 moves by half the width of
				// frame 20 of image 18.
				for (int element = 5; element <= 16; ++element) {
					Game.screenData[43][element][3] += halfWidth;
				}
			}

			Game.layoutDone = true;
		}
	}

	/**
	 * Ranges are clipRect[0] + clipRect[3] - 10 minus content height, where content height is top
	 * + height of the last element. For example, 20 + 300 - 10 - 700 = -390. Scroll stays within
	 * [range, 0], so scroll * scaleValue / range runs from 0 to scaleValue: -195 * 80 / -390 = 40.
	 */
	private static void initScrollBounds() {
		Game.basicInfoHeight = Layout.getLayoutValue(55, 5, 3) + Layout.getLayoutValue(55, 5, 6);
		Game.pagedInfoHeight = Layout.getLayoutValue(56, 20, 3) + Layout.getLayoutValue(56, 20, 6);
		Game.extraInfoHeight = Layout.getLayoutValue(57, 14, 3) + Layout.getLayoutValue(57, 14, 6);
		Game.basicInfoRange = Game.clipRect[0] + Game.clipRect[3] - 10 - Game.basicInfoHeight;
		Game.pagedInfoRange = Game.clipRect[0] + Game.clipRect[3] - 10 - Game.pagedInfoHeight;
		Game.extraInfoRange = Game.clipRect[0] + Game.clipRect[3] - 10 - Game.extraInfoHeight;
		Game.basicInfoScrollY = 0;
		Game.basicInfoTargetY = 0;
		Game.basicInfoFlinging = false;
		Game.pagedInfoScrollY = 0;
		Game.pagedInfoTargetY = 0;
		Game.pagedInfoFlinging = false;
		Game.extraInfoScrollY = 0;
		Game.extraInfoTargetY = 0;
		Game.extraInfoFlinging = false;
		// scrollPage limits scrollOffset to (pageCount - 1) * 3 using these counts: 13 pages give
		// a limit of 36, 5 pages give 12.
		if (Game.screenId == 8) {
			Game.pageCount = 13;
		} else if (Game.screenId == 10) {
			Game.pageCount = 5;
		}

	}

	/**
	 * missionOverride -1 means the current mission. Slot 0 reads columns 13/19/16 and stored
	 * progress taskStates[..][1]. Any other slot reads 14/20/17 and taskStates[..][2].
	 */
	public static int computeSlotValue(int slot, int missionOverride) {
		int value = -1;
		int stored;
		int missionIndex;
		if (missionOverride == -1) {
			missionIndex = getCurrentMissionIndex();
		} else {
			missionIndex = missionOverride;
		}

		if (missionIndex == -1) {
			return -1;
		} else {
			int kind;
			int target;
			int limit;
			if (0 == slot) {
				kind = Game.missionTable[missionIndex][13];
				target = Game.missionTable[missionIndex][19];
				limit = Game.missionTable[missionIndex][16];
				stored = PlayerData.sameValueAlt(Game.taskStates[missionIndex][1]);
			} else {
				kind = Game.missionTable[missionIndex][14];
				target = Game.missionTable[missionIndex][20];
				limit = Game.missionTable[missionIndex][17];
				stored = PlayerData.sameValueAlt(Game.taskStates[missionIndex][2]);
			}

			// Kinds 10, 16, 22, 25 and 26 take a live value from stats, ranks or actor counts.
			// Every other kind uses the stored progress.
			switch (kind) {
			// The target-to-rank mapping (1->0, 2->1, 3->3, 4->2, 5->4) must match case 10 of
			// tryApplyAction.
			case 10:
				if (target == 1) {
					value = Records.computeStatRank(0);
				} else if (target == 2) {
					value = Records.computeStatRank(1);
				} else if (target == 3) {
					value = Records.computeStatRank(3);
				} else if (target == 4) {
					value = Records.computeStatRank(2);
				} else if (target == 5) {
					value = Records.computeStatRank(4);
				}
				break;
			case 16:
				value = PlayerData.getStat(3);
				break;
			case 22:
				value = PlayerData.getStat(0);
				break;
			case 25:
				if (-1 != target) {
					value = UnitCounter.countActors(target);
				} else {
					value = TypeCounter.countMatching(2);
				}
				break;
			case 26:
				if (-1 != target) {
					value = UnitCounter.countActors(target);
				} else {
					value = TypeCounter.countMatching(4);
				}
				break;
			default:
				value = stored;
			}

			// Progress never falls below what was stored. For example, stored 3 with a live count
			// of 2 gives 3.
			if (stored > value) {
				value = stored;
			}

			// The value is capped at the limit only when Hud.typeOf(target) is 2. Other targets
			// may report more than the limit.
			if (2 == Hud.typeOf(target) && value > limit) {
				value = limit;
			}

			return value;
		}
	}

	public static void resetAndReload() {
		setCurrentMission(-1);
        Controls.resetSelectionAll();
		if (!Game.missionPaused) {
			startMission();
		}

	}

	private static void queueMenuAt(int menu, int mode) {
		Game.queueMenu(menu, mode, 0, 0);
	}

	/**
	 * Elements 5..7 of layer 43 are moved off screen when URL-SUPPORT is missing, "0" or empty.
	 */
	private static void hideUnsupportedButtons() {
		String urlSupport = MediaManager.midlet.getAppProperty("URL-SUPPORT");
		if (urlSupport == null || MediaManager.midlet.getAppProperty("URL-SUPPORT").equals("0")
				|| MediaManager.midlet.getAppProperty("URL-SUPPORT").equals("")) {
			Layout.setLayoutValue(43, 5, 2, MediaManager.getWidth() * 2);
			Layout.setLayoutValue(43, 6, 2, MediaManager.getWidth() * 2);
			Layout.setLayoutValue(43, 7, 2, MediaManager.getWidth() * 2);
		}

	}

	private static void showSummaryAlt() {
		Hud.drawLayer(68, 3, 3, 0, 0, -1, -1);
	}

	private static void drawEntryByKind(int target) {
		Game.foundActor = ActorRegistry.findActor(target);
		if (null != Game.foundActor) {
			GameView.changeState(0);
			int[] rect = new int[4];
			Game.foundActor.getBoundsInto(rect);
			Layout.centerOnPoint(700, (rect[2] + rect[0]) / 2, (rect[3] + rect[1]) / 2);
			centerOnTarget(Game.foundActor);
		} else {
			Hud.activateItem(target);
			Hud.setPendingSelection(target);
		}

	}

	/**
	 * At most one mission is completed per call, and none while pendingMission is set. A limit of
	 * -1 counts as met. For example, limits 5 and -1 with progress 5 complete the mission.
	 */
	public static void showSlotPendingAll() {
		if (-1 != Game.pendingMission) {
			return;
		} else {

			for (int index = 0; index < Game.taskStates.length; ++index) {
				if (getMissionState(index) == 2) {
					int firstLimit = Game.missionTable[index][16];
					int secondLimit = Game.missionTable[index][17];
					int firstValue = computeSlotValue(0, index);
					int secondValue = computeSlotValue(1, index);
					if ((-1 == firstLimit || firstLimit <= firstValue) && (-1 == secondLimit || secondLimit <= secondValue)) {
						setMissionState(index, 3);
						Game.pendingMission = index;
						break;
					}
				}
			}

		}
	}

	private static void showSummaryPanels() {
		showSummaryPanel();
		showSummaryAlt();
		showSummaryDetail();
	}

	private static void handleMenuNavInput() {
		int keyAction;
		if ((keyAction = MediaManager.getKeyAction()) == 19) {
			GameLogic.queueMessage(65);
			setScreen(3);
			return;
		}

		Game.hoverButton = Game.selectedItem;
		if (Game.selectedItem != -1 && (keyAction == 11 || keyAction == 5)) {
			switch (Game.selectedItem) {
			case 2:
				GameLogic.queueMessage(65);
				setScreen(3);
				break;
			default:
				break;
			}
		}

		scrollPage();
	}

	private static void drawSlotGraphic(int slot) {
		if (!isSlotFull(slot)) {
			return;
		}
		int missionIndex = getCurrentMissionIndex();
		int offsetY = 0;
		if (Game.missionTable[missionIndex][14] != -1) {
			if (slot == 0) {
				offsetY = -27;
			} else if (slot == 1) {
				offsetY = 53;
			}
		}

		Hud.drawLayer(52, 9, 9, 0, offsetY, slot, -1);
	}

	private static void showMissionBasePanelAll() {
		showMainPanel();
		showSummaryPanels();
		initSpriteSlots();
	}

	private static void drawSlotLabel(int slot) {
		if (!canUseSlot(slot)) {
			return;
		}
		int missionIndex = getCurrentMissionIndex();
		int offsetY = 0;
		if (Game.missionTable[missionIndex][14] != -1) {
			if (slot == 0) {
				offsetY = -27;
			} else if (slot == 1) {
				offsetY = 53;
			}
		}

		String label = Game.getText(265);
		if (slot == Game.cursorIndex) {
			Game.drawLabel(MediaManager.graphics, label, 52, 14);
		}

		Hud.drawLayer(52, 10, 13, 0, offsetY, slot, -1);
	}

	/**
	 * Unknown ids (-1) and offered missions (0) do not count as started.
	 */
	public static boolean hasMissionStarted(int missionId) {
		if (getMissionStatus(missionId) > 0) {
			return true;
		}
		return false;
	}

	private static void showMissionFrames() {
		Layout.setLayoutValue(45, 7, 2, MediaManager.getWidth() * 2);
		Layout.setLayoutValue(45, 8, 2, MediaManager.getWidth() * 2);
	}

	/**
	 * Pauses play, saves the player mode (restored in resetMissionStateAndSelect) and mutes both
	 * volumes until a settings screen restores them. Layout constants are loaded before buttons
	 * are hidden.
	 */
	public static void startMission() {
		PlayerData.saveMode();
		Game.missionPaused = true;
		Game.screenId = 0;
		Game.hoverButton = -1;
		Game.musicVolume = 0;
		Game.sfxVolume = 0;
		Game.touchPos = new int[2];
		Game.touchPosPrev = new int[2];
		Game.basicInfoScrollY = 0;
		Game.pagedInfoScrollY = 0;
		Game.extraInfoScrollY = 0;
		Game.resultScrollY = 0;
		Game.overlayActive = false;
		loadLayoutConstants();
        Controls.resetSelectionAll();
		Controls.releaseKey(45);
		GameLogic.queueMessage(79);
		MenuList.setItemList(0, new int[] { 5, 8, 11, 14, 22, 20 }, 6, 0);
		if (MediaManager.midlet.getAppProperty("URL-SUPPORT") == null
				|| MediaManager.midlet.getAppProperty("URL-SUPPORT").equals("0")
				|| MediaManager.midlet.getAppProperty("URL-SUPPORT").equals("")) {
			MenuList.markItemDone(5, true);
		}

		if (!FeaturePanel.isSupported()) {
			MenuList.markItemDone(22, true);
		}

		hideUnsupportedButtons();
		showMissionFrames();
		initLayoutOnce();
	}

	public static void clearSpriteSlots() {
		Game.slotSprites = null;
	}

	public static int getCurrentMissionIndex() {
		return Game.currentMission;
	}

	/**
	 * A limit of 0 or -1 never counts as full. Slots other than 0 and 1 are never full.
	 */
	public static boolean isSlotFull(int slot) {
		int missionIndex = getCurrentMissionIndex();
		boolean full = false;
		int limit = -1;
		if (0 == slot) {
			limit = Game.missionTable[missionIndex][16];
		} else if (1 == slot) {
			limit = Game.missionTable[missionIndex][17];
		}

		int value = computeSlotValue(slot, -1);
		if (limit > 0 && value >= limit) {
			full = true;
		}

		return full;
	}

	/**
	 * Layout fields 2, 3, 5, 6 are read as x, y, width, height. scaleValue is the scrollbar
	 * height, which is the full travel of the scroll bar. initScrollBounds recomputes the heights
	 * (paged content from element 20) when screens 8-10 open.
	 */
	private static void loadLayoutConstants() {
		if (null == Game.sfxBarRect) {
			Game.sfxBarRect = new int[4];
		}

		Game.sfxBarRect[0] = Layout.getLayoutValue(53, 8, 2);
		Game.sfxBarRect[1] = Layout.getLayoutValue(53, 8, 3);
		Game.sfxBarRect[2] = Layout.getLayoutValue(53, 8, 5);
		Game.sfxBarRect[3] = Layout.getLayoutValue(53, 8, 6);
		if (null == Game.musicBarRect) {
			Game.musicBarRect = new int[4];
		}

		Game.musicBarRect[0] = Layout.getLayoutValue(53, 16, 2);
		Game.musicBarRect[1] = Layout.getLayoutValue(53, 16, 3);
		Game.musicBarRect[2] = Layout.getLayoutValue(53, 16, 5);
		Game.musicBarRect[3] = Layout.getLayoutValue(53, 16, 6);
		if (null == Game.toggleRect) {
			Game.toggleRect = new int[4];
		}

		Game.toggleRect[0] = Layout.getLayoutValue(46, 2, 2);
		Game.toggleRect[1] = Layout.getLayoutValue(46, 2, 3);
		Game.toggleRect[2] = Layout.getLayoutValue(46, 2, 5);
		Game.toggleRect[3] = Layout.getLayoutValue(46, 2, 6);
		if (null == Game.clipRect) {
			Game.clipRect = new int[4];
		}

		Game.clipRect[0] = Layout.getLayoutValue(54, 9, 2);
		Game.clipRect[1] = Layout.getLayoutValue(54, 9, 3);
		Game.clipRect[2] = Layout.getLayoutValue(54, 9, 5);
		Game.clipRect[3] = Layout.getLayoutValue(54, 9, 6);
		Game.basicInfoHeight = Layout.getLayoutValue(55, 5, 3) + Layout.getLayoutValue(55, 5, 6);
		Game.pagedInfoHeight = Layout.getLayoutValue(56, 32, 3) + Layout.getLayoutValue(56, 32, 6);
		Game.extraInfoHeight = Layout.getLayoutValue(57, 14, 3) + Layout.getLayoutValue(57, 14, 6);
		Game.resultHeight = Layout.getLayoutValue(59, 2, 3) + Layout.getLayoutValue(59, 2, 6);
		if (null == Game.scrollbarRect) {
			Game.scrollbarRect = new int[4];
		}

		Game.scrollbarRect[0] = Layout.getLayoutValue(54, 12, 2);
		Game.scrollbarRect[1] = Layout.getLayoutValue(54, 12, 3);
		Game.scrollbarRect[2] = Layout.getLayoutValue(54, 12, 5);
		Game.scrollbarRect[3] = Layout.getLayoutValue(54, 12, 6);
		Game.scaleValue = Game.scrollbarRect[3];
	}

	private static void setDefaultSelection() {
		MenuList.setItemList(0, new int[] { 1, 3, 5 }, 2, 0);
		Game.cursorIndex = 0;
	}

	private static void showBasePanelsAlt() {
		showMissionBasePanel();
		Hud.drawLayer(51, 0, 4, 0, 0, -1, -1);
		showBasePanels();
	}

	/**
	 * Every change marks a turn pending and clears popup offsets and the pending target. Only -1
	 * also clears lastEventId and stepReady.
	 */
	public static void setTurnState(int state) {
		Game.turnPending = true;
		Game.turnState = state;
		if (state == -1) {
			Game.lastEventId = -1;
			Game.stepReady = false;
		}

		Game.popupOffsetX = 0;
		Game.popupOffsetY = 0;
		Game.pendingTarget = -1;
	}

	private static void drawOptionsCheckboxes() {
		Game.drawElement(44, 0);
		Game.drawMenu(MediaManager.graphics, 47, 0, 6, Game.hoverButton, true);
		Game.setButtonState(44, 2, Game.hoverButton == 2, false);
		Game.setButtonState(44, 3, Game.hoverButton == 3, false);
	}

	public static void renderMissionPanel() {
		int missionIndex;
		if (-1 == (missionIndex = getCurrentMissionIndex())) {
			return;
		} else {
			switch (getMissionState(missionIndex)) {
			case 0:
				drawSpecialPanel();
				break;
			case 1:
			case 2:
				drawMissionMenu();
				break;
			case 3:
            case 4:
                showMissionBasePanelAll();
                break;
			default:
				GameView.changeState(0);
			}

		}
	}

	public static int getSlotProgress(int slot) {
		int current;
		int maxReward = 0;
		int limit = 0;
		int missionIndex = getCurrentMissionIndex();
		if (slot == 0) {
			current = computeSlotValue(slot, -1);
			maxReward = Game.missionTable[missionIndex][28];
			limit = Game.missionTable[missionIndex][16];
		} else {
			// Slot 1 reads the stored progress directly, not computeSlotValue, so live counts and
			// the limit cap do not apply to it.
			current = PlayerData.sameValueAlt(Game.taskStates[missionIndex][2]);
			maxReward = Game.missionTable[missionIndex][29];
			limit = Game.missionTable[missionIndex][17];
		}

		// Reward left after progress, using integer division. For example, maxReward 100, limit 8
		// and current 3 give 100 - 300 / 8 = 63. The result is clamped to 0..maxReward, and limit
		// must be nonzero.
		int remaining = maxReward - current * maxReward / limit;
		if (remaining < 0) {
			remaining = 0;
		} else if (remaining > maxReward) {
			remaining = maxReward;
		}

		if (Game.debugFreeze && remaining == -1) {
			remaining = 0;
		}

		return remaining;
	}

	/**
	 * Returns false, so updateMissionStates takes the walk through column 32 and requires column
	 * 32 to be nonzero.
	 */
	public static boolean hasNoTimer() {
		return false;
	}

	public static boolean hasState(int missionId) {
		if (getMissionStatus(missionId) != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Cancels the guided turn on back input (unless not restricted is false or cursorState is 12),
	 * and when an objective is already full while the map is shown.
	 */
	static void handleAutoAdvance() {
		if (Game.missionPaused) {
			return;
		}

		if (!isTurnState(-1) && -1 != getCurrentMissionIndex()) {
			int activeIndex;
			if (-1 == (activeIndex = findActiveMissionIndex())) {
				return;
			}

			if (2 != getMissionState(getCurrentMissionIndex())) {
				return;
			}

			if (!GameLogic.isRestricted() && Game.backRequested && Game.cursorState != 12) {
				GameLogic.queueMessage(65);
				cancelTurn();
				return;
			}

			if (getMissionState(getCurrentMissionIndex()) >= 3) {
				cancelTurn();
				return;
			}

			if (isSlotFull(0) || isSlotFull(1)) {
				if (GameView.isMapActive()) {
					cancelTurn();
					return;
				}
			}

			switch (activeIndex) {
			// Mission 2 advances from step 0 only when layout is idle, the map is shown and
			// cursorState is 0. Any later step cancels the turn.
			case 2:
				if (isTurnState(0)) {
					if (Layout.isIdle() && GameView.isMapActive() && Game.cursorState == 0) {
						advanceTurn();
					}
				} else {
					cancelTurn();
				}
				break;
			case 3:
				break;
			case 7:
				if (isTurnState(0)) {
					if (Layout.isIdle() && GameView.isMapActive() && Game.cursorState == 0) {
						advanceTurn();
						return;
					}
				} else if (isTurnState(1)) {
					if (Layout.isIdle()) {
						if (Layout.isIdle() && GameView.isMapActive() && Game.cursorState == 0) {
							Game.cameraLocked = false;
							advanceTurn();
						} else {
							cancelTurn();
						}
					}
				} else {
					if (GameView.isMapActive() && Game.cursorState == 0) {
						return;
					}

					cancelTurn();
				}
				break;
			default:
				return;
			}
		}
	}

	public static int getMissionStatus(int missionId) {
		int index;
		if ((index = findMissionIndex(missionId)) >= 0 && index < 308) {
			return PlayerData.sameValueAlt(Game.taskStates[index][0]);
		} else {
			return -1;
		}
	}

	private static void handleMusicToggleInput() {
		int keyAction;
		if ((keyAction = MediaManager.getKeyAction()) == 19) {
			GameLogic.queueMessage(65);
			Records.saveOptionRecord();
			setScreen(0);
			Controls.resetSelectionAll();
		} else {
			if (MenuList.moveCursor()) {
				Game.selectedItem = Game.menuItems[Game.cursorIndex];
			}

			if (Game.selectedItem != -1) {
				Game.hoverButton = Game.selectedItem;
			} else if (Widgets.isTouched(53, 17)) {
				Game.hoverButton = 17;
				Game.selectedItem = 17;
			} else {
				Game.hoverButton = -1;
			}

			if (Game.selectedItem != -1 && (keyAction == 11 || keyAction == 5)) {
				switch (Game.selectedItem) {
				case 1:
					Game.sfxEnabled = !Game.sfxEnabled;
					if (!Game.sfxEnabled) {
						Game.sfxVolume = 0;
					} else {
						Game.playMusic(11);
						GameLogic.queueMessage(72);
						Game.sfxVolume = Game.sfxMax;
					}

					Records.saveOptionRecord();
					break;
				case 9:
					Game.musicEnabled = !Game.musicEnabled;
					if (!Game.musicEnabled) {
						Game.musicVolume = 0;
                        Controls.resetSelectionAll();
					} else {
						Game.logMessage("play music");
						GameLogic.scheduleTrigger(11, 1);
						Game.musicVolume = Game.musicMax;
					}

					Records.saveOptionRecord();
					break;
				case 17:
					Controls.resetSelectionAll();
					GameLogic.queueMessage(65);
					Records.saveOptionRecord();
					setScreen(0);
				}
			}

		}
	}

	private static void prepareSlotCommand(int slot) {
		if (GameLogic.isRestricted()) {
			return;
		}

		if (!canUseSlot(slot)) {
			return;
		}

		int missionIndex = getCurrentMissionIndex();
		if (getSlotProgress(slot) < 0) {
			return;
		}

		int offsetY = 0;
		if (Game.missionTable[missionIndex][14] != -1) {
			if (slot == 0) {
				offsetY = -27;
			} else if (slot == 1) {
				offsetY = 53;
			}
		}

		Hud.dispatchAction(52, 10, 12, 0, offsetY, slot);
		Game.activeLayer = 52;
		Game.activeElement = 10;
		Game.activeSlot = Game.cursorIndex;
        // This step runs on key action 6, not on 11 or 5.
        if (MediaManager.getKeyAction() == 6) {
            Hud.executeAction(52, 10, Game.cursorIndex);
        }

	}

	private static void handleQuitInput() {
		int keyAction;
		if ((keyAction = MediaManager.getKeyAction()) == 11 || keyAction == 5) {
			Hud.executeAction(67, 3, -1);
		}

	}

	private static void drawSettingsScreen() {
		Game.drawElement(53, 0);
		Widgets.drawSprite(MediaManager.graphics, 53, 1, 3);
		// Volumes are treated as a percentage of the bar width. For example, width 120 at volume
		// 50 clips the bar to 60, and the handle sprite moves by the same 60.
		int sfxWidth = Game.sfxBarRect[2] * Game.sfxVolume / 100;
		Game.hideLayer(53, 5);
		MediaManager.setClip(Game.sfxBarRect[0], Game.sfxBarRect[1], sfxWidth, Game.sfxBarRect[3]);
		Game.drawElement(53, 4);
		MediaManager.setClip(0, 0, MediaManager.getWidth(), MediaManager.getHeight());
		Layout.drawSprite(MediaManager.graphics, 53, 6, false, sfxWidth, 0);
		Widgets.drawSprite(MediaManager.graphics, 53, 9, 11);
		int musicWidth = Game.musicBarRect[2] * Game.musicVolume / 100;
		Game.hideLayer(53, 13);
		MediaManager.setClip(Game.musicBarRect[0], Game.musicBarRect[1], musicWidth, Game.musicBarRect[3]);
		Game.drawElement(53, 12);
		MediaManager.setClip(0, 0, MediaManager.getWidth(), MediaManager.getHeight());
		Layout.drawSprite(MediaManager.graphics, 53, 14, false, musicWidth, 0);
		Game.setButtonState(53, 17, Game.hoverButton == 17, false);
		Game.setButtonState(53, 18, Game.hoverButton == 18, false);
		Game.setButtonState(53, 17, Game.hoverButton == 17, false);
		Game.setButtonState(53, 7, !Game.sfxEnabled, false);
		Game.setButtonState(53, 15, !Game.musicEnabled, false);
		Widgets.drawSprite(MediaManager.graphics, 53, 19, 19);
	}

	public static void prepareMissionTurn() {
		showLoadoutPanel();
		int slotCount;
		if (Game.missionTable[getCurrentMissionIndex()][14] != -1) {
			slotCount = 2;
		} else {
			slotCount = 1;
		}

		// With two objectives, the cursor is forced onto the slot still open. It moves freely only
		// while both are open, and stays where it was when both are full.
		if (slotCount != 1 && !GameLogic.isRestricted()) {
			if (!isSlotFull(0)) {
				if (!isSlotFull(1)) {
					MenuList.moveCursor();
				} else {
					Game.cursorIndex = 0;
				}
			} else if (!isSlotFull(1)) {
				Game.cursorIndex = 1;
			}
		}

		if (MediaManager.getKeyAction() == 19) {
			Hud.executeAction(51, 0, -1);
		}


		prepareSlotSelect(Game.cursorIndex);
		prepareSlotOption(Game.cursorIndex);
		prepareSlotCommand(Game.cursorIndex);
	}
}
