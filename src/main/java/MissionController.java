/**
 * Runs the mission lifecycle and the pause menu, keeping all state in IceAgeCanvas static fields.
 * Mission state is stored encoded in taskStates[i][0]: updateMissionStates unlocks -1 to 0,
 * handleMissionButton moves 1 to 2, tryApplyAction counts progress, showSlotPendingAll moves
 * finished missions to 3 where runMissionActions pays rewards, and initMission moves 3 to 4.
 * Missions listed in tutorialTaskArray follow a guided step sequence held in turnState, driven by
 * checkIntroComplete, matchesInputEvent and handleAutoAdvance. startMission opens the menu,
 * renderCurrentScreen reads its input and renderScreen draws it per screenId, and
 * resetMissionStateAndSelect closes it.
 */
public final class MissionController {

	/**
	 * Rows of IceAgeCanvas.itemTable per shop tab (0..5, MapController.switchTab): tab t holds rows
	 * slotRangeStart[t] to slotRangeEnd[t], both inclusive. The values go with the item table of
	 * the data packs. MapController reads the same ranges.
	 */
	public static final int[] slotRangeStart = {0, 0, 89, 43, 111, 111};
	/**
	 * An end lower than its start makes a tab empty: tab 0 (0 to -1) and tab 4 (111 to 110) give a
	 * loop from start to end no rows at all, while tab 1 covers rows 0 to 42.
	 */
	public static final int[] slotRangeEnd = {-1, 42, 110, 88, 110, 114};

	/**
	 * Pages a list by three elements per key press: keys 12 or 4 go forward, keys 3 or 10 go back,
	 * and pageStart is then clamped to 0..(pageCount - 1) * 3. Message 90 is queued only when the
	 * move lands inside that range. Example with pageCount 5: pageStart 9 goes forward to 12,
	 * still within 12, so the message plays; a second press gives 15, no message, and the clamp
	 * puts it back to 12.
	 */
	private static void scrollPage() {
		int keyAction = Platform.getLastKey();
        // 0 means no paging key this frame, 1 forward and 2 back; only a real move triggers the
        // setCellFlags call below.
        int direction = 0;
        if (keyAction == 12 || keyAction == 4) {
            IceAgeCanvas.pageStart += 3;
            if (IceAgeCanvas.pageStart <= (IceAgeCanvas.pageCount - 1) * 3) {
                GameController3.queueMessage(90);
            }
            direction = 1;
        } else if (keyAction == 3 || keyAction == 10) {
            IceAgeCanvas.pageStart -= 3;
            if (IceAgeCanvas.pageStart >= 0) {
                GameController3.queueMessage(90);
            }
            direction = 2;
        }
        // The clamp comes after the message check, so a press at either end leaves pageStart
        // unchanged and stays silent.
        if (IceAgeCanvas.pageStart < 0) {
            IceAgeCanvas.pageStart = 0;
        }

        if (IceAgeCanvas.pageStart > (IceAgeCanvas.pageCount - 1) * 3) {
            IceAgeCanvas.pageStart = (IceAgeCanvas.pageCount - 1) * 3;
        }

        // pageCount tells the screens apart: initScrollBounds sets 13 for screen 8 (layer 55) and
        // 5 for screen 10 (layer 57), while drawPageList sets 6, so screen 9 never reaches either
        // branch. After a forward move the element just before the new page is flagged, after a
        // back move the element at pageStart + 5.
        if (IceAgeCanvas.pageCount == 13) {
            if (direction == 1) {
                LoadManager.setCellFlags(55, IceAgeCanvas.pageStart - 1, -5, 2, 15);
            } else if (direction == 2) {
                LoadManager.setCellFlags(55, IceAgeCanvas.pageStart + 5, -5, 2, 15);
            }
        } else if (IceAgeCanvas.pageCount == 5) {
            if (direction == 1) {
                LoadManager.setCellFlags(57, IceAgeCanvas.pageStart - 1, -5, 2, 15);
            } else if (direction == 2) {
                LoadManager.setCellFlags(57, IceAgeCanvas.pageStart + 5, -5, 2, 15);
            }
        }

	}

	/**
	 * Builds the eight animated sprites for the finished-mission panel on first use and then moves
	 * and animates them every call. Positions, ids and sprites are each created only while their
	 * array is null; clearSpriteSlots nulls only slotSprites, so the next call rebuilds the
	 * sprites but keeps the positions and ids already read.
	 */
	private static void initSpriteSlots() {
		// Positions come from fields 2 and 3 of layer 31 elements 18 to 21; slots 4 to 7 reuse
		// those elements in the order 19, 20, 21, 18.
		if (null == IceAgeCanvas.slotPositions) {
			IceAgeCanvas.slotPositions = new int[8][2];
			IceAgeCanvas.slotPositions[0][0] = GameController.getTileValue(31, 18, 2);
			IceAgeCanvas.slotPositions[0][1] = GameController.getTileValue(31, 18, 3);
			IceAgeCanvas.slotPositions[1][0] = GameController.getTileValue(31, 19, 2);
			IceAgeCanvas.slotPositions[1][1] = GameController.getTileValue(31, 19, 3);
			IceAgeCanvas.slotPositions[2][0] = GameController.getTileValue(31, 20, 2);
			IceAgeCanvas.slotPositions[2][1] = GameController.getTileValue(31, 20, 3);
			IceAgeCanvas.slotPositions[3][0] = GameController.getTileValue(31, 21, 2);
			IceAgeCanvas.slotPositions[3][1] = GameController.getTileValue(31, 21, 3);
			IceAgeCanvas.slotPositions[4][0] = GameController.getTileValue(31, 19, 2);
			IceAgeCanvas.slotPositions[4][1] = GameController.getTileValue(31, 19, 3);
			IceAgeCanvas.slotPositions[5][0] = GameController.getTileValue(31, 20, 2);
			IceAgeCanvas.slotPositions[5][1] = GameController.getTileValue(31, 20, 3);
			IceAgeCanvas.slotPositions[6][0] = GameController.getTileValue(31, 21, 2);
			IceAgeCanvas.slotPositions[6][1] = GameController.getTileValue(31, 21, 3);
			IceAgeCanvas.slotPositions[7][0] = GameController.getTileValue(31, 18, 2);
			IceAgeCanvas.slotPositions[7][1] = GameController.getTileValue(31, 18, 3);
		}

		// Slots 4 to 7 repeat the animation ids 0 to 3 of slots 0 to 3, so each animation appears
		// twice, once in each group.
		if (null == IceAgeCanvas.slotSpriteIds) {
			IceAgeCanvas.slotSpriteIds = new int[8];
			IceAgeCanvas.slotSpriteIds[0] = 0;
			IceAgeCanvas.slotSpriteIds[1] = 1;
			IceAgeCanvas.slotSpriteIds[2] = 2;
			IceAgeCanvas.slotSpriteIds[3] = 3;
			IceAgeCanvas.slotSpriteIds[4] = 0;
			IceAgeCanvas.slotSpriteIds[5] = 1;
			IceAgeCanvas.slotSpriteIds[6] = 2;
			IceAgeCanvas.slotSpriteIds[7] = 3;
		}

		// Every slot plays sequence sprites[145] and picks its animation by slotSpriteIds, so the
		// id table has to exist before this block runs, which the order of the three blocks above
		// ensures.
		if (null == IceAgeCanvas.slotSprites) {
			IceAgeCanvas.slotSprites = new Sprite[8];

			for (int i = 0; i < 8; ++i) {
				IceAgeCanvas.slotSprites[i] = new Sprite();
				IceAgeCanvas.slotSprites[i].setSequence(IceAgeCanvas.sprites[145]);
				IceAgeCanvas.slotSprites[i].setAnim(IceAgeCanvas.slotSpriteIds[i], -1);
			}
		}

        // The same frame delta advances all eight sprites, keeping both groups in step.
        int frameTime = Platform.frameDelta;

		int i;
		// Slots 0 to 3 are shifted 155 left and slots 4 to 7 only 30 left, both 50 up, so two
		// groups of four are drawn side by side from the same layout positions.
		for (i = 0; i < 4; ++i) {
			IceAgeCanvas.slotSprites[i].setPosition(IceAgeCanvas.slotPositions[i][0] - 155, IceAgeCanvas.slotPositions[i][1] - 50);
			IceAgeCanvas.slotSprites[i].updateFrame(frameTime);
			IceAgeCanvas.slotSprites[i].update();
		}

		for (i = 4; i < 8; ++i) {
			IceAgeCanvas.slotSprites[i].setPosition(IceAgeCanvas.slotPositions[i][0] - 30, IceAgeCanvas.slotPositions[i][1] - 50);
			IceAgeCanvas.slotSprites[i].updateFrame(frameTime);
			IceAgeCanvas.slotSprites[i].update();
		}

	}

	/**
	 * Pays a completed mission's rewards once. taskStates[m][3] holds the claimed flag in encoded
	 * form; it is set to 1 at the end, so a second call, for example after resetReadyTasks moved
	 * the mission from 3 back to 1 and it completes again, returns at once and pays nothing.
	 */
	private static void runMissionActions(int missionIndex) {
		if (1 == GameScreen.sameValueAlt(IceAgeCanvas.taskStates[missionIndex][3])) {
			return;
		}
		// setCurrentMission rebuilds slotEntries from fields 9 to 12, and the loop below reads
		// that table, so this call has to come first.
		setCurrentMission(missionIndex);
		// Releases the lock of the mission's group, index id / 10000 - 1 (id 30012 gives index 2),
		// so updateMissionStates may offer the next mission of the same group.
		IceAgeCanvas.groupLocked[IceAgeCanvas.taskArray[missionIndex][0] / 10000 - 1] = false;
		// Kind 0 entries are collected rather than paid inside the loop; if several existed, only
		// the last one found would be added to stat 1.
		int firstReward = 0;

		// Each entry pairs an encoded amount with an encoded kind from setCurrentMission: kind 0
		// adds to stat 1, kind 1 to stat 3, kind 2 to stat 2, and kind 3 adds an item and sets
		// save flag 4. Entries with amount 0 or less are skipped, which covers the padding rows.
		for (int entry = 0; entry < IceAgeCanvas.slotEntries.length; ++entry) {
			if (GameScreen.sameValueAlt(IceAgeCanvas.slotEntries[entry][0]) > 0) {
				if (0 == GameScreen.sameValueAlt(IceAgeCanvas.slotEntries[entry][1])) {
					firstReward = GameScreen.sameValueAlt(IceAgeCanvas.slotEntries[entry][0]);
				} else if (1 == GameScreen.sameValueAlt(IceAgeCanvas.slotEntries[entry][1])) {
					GameScreen.addStat(3, GameScreen.sameValueAlt(IceAgeCanvas.slotEntries[entry][0]));
				} else if (2 == GameScreen.sameValueAlt(IceAgeCanvas.slotEntries[entry][1])) {
					GameScreen.addStat(2, GameScreen.sameValueAlt(IceAgeCanvas.slotEntries[entry][0]));
				} else if (3 == GameScreen.sameValueAlt(IceAgeCanvas.slotEntries[entry][1])) {
					GameController3.addItem(GameScreen.sameValueAlt(IceAgeCanvas.slotEntries[entry][0]));
					VillageSave.setFlag(4);
				}
			}
		}

		if (firstReward > 0) {
			GameScreen.addStat(1, firstReward);
		}

		// The claimed flag is stored encoded, matching how it is read at the top; flags 8 and 16
		// are then set for VillageSave.
		IceAgeCanvas.taskStates[missionIndex][3] = GameScreen.sameValue(1);
		VillageSave.setFlag(8);
		VillageSave.setFlag(16);
	}

	/**
	 * Runs the action behind objective button 0 or 1 of the current mission: slot 0 reads action
	 * field 13 and target field 19, slot 1 reads fields 14 and 20. Any other slot keeps both at -1
	 * and ends in the default branch with drawEntryByKind(-1). Pressing a button on a mission in
	 * state 1 is what makes it active (state 2).
	 */
	public static void handleMissionButton(int slot) {
		int currentMission = getCurrentMissionIndex();
		int oldState = getMissionState(currentMission);
		int actionType = -1;
		int target = -1;
		if (slot == 0) {
			actionType = IceAgeCanvas.taskArray[currentMission][13];
			target = IceAgeCanvas.taskArray[currentMission][19];
		} else if (slot == 1) {
			actionType = IceAgeCanvas.taskArray[currentMission][14];
			target = IceAgeCanvas.taskArray[currentMission][20];
		}

		// Only state 1 is moved forward; setMissionState would reject any other jump to 2 anyway.
		if (1 == oldState) {
			setMissionState(currentMission, 2);
		}

		// A mission listed in tutorialTaskArray starts its guided turn sequence instead of running
		// the action.
		if (findActiveMissionIndex() != -1) {
			startTurn();
			GameWorld.changeState(0);
		} else {
			switch (actionType) {
			case 1:
			case 6:
			case 17:
			case 20:
			case 21:
				// For these action types the target is first looked up as a placed actor; the
				// camera then goes to it instead of opening the map item.
				IceAgeCanvas.foundActor = ActorLinker.findActor(target);
				// Action 17 without a target searches tab 1 of the item table (rows 0 to 42) for
				// the first item that has an actor and a count of 2 or 3. If no row passes,
				// foundActor keeps whatever the lookup for row 42 returned.
				if (17 == actionType && -1 == target) {
					for (int index = slotRangeStart[1]; index <= slotRangeEnd[1]; ++index) {
						short slotId = IceAgeCanvas.itemTable[index][0];
						IceAgeCanvas.foundActor = ActorLinker.findActor(slotId);
						if (IceAgeCanvas.foundActor != null && GameScreen.getCount(slotId) < 4 && GameScreen.getCount(slotId) >= 2) {
							break;
						}
					}
				}

				// Action 1 never centers on an actor even when one is found; for the others a
				// found actor closes the panel (state 0), centers the view on the middle of its
				// bounds with 700 as the first argument, then scrolls the camera to its top
				// center.
				if (null != IceAgeCanvas.foundActor && 1 != actionType) {
					GameWorld.changeState(0);
					int[] rect = new int[4];
					IceAgeCanvas.foundActor.getBoundsInto(rect);
					GameController.centerOnPoint(700, (rect[2] + rect[0]) / 2, (rect[3] + rect[1]) / 2);
					centerOnTarget(IceAgeCanvas.foundActor);
				} else if (1 == actionType || !GameController3.useItem(target)) {
					MapController.activateItem(target);
					MapController.setPendingSelection(target);
				}
				break;
			case 2:
				activateFirstReadySlot();
				break;
			case 5:
				GameController3.useItem(target);
				break;
			// Action 10 switches the world straight to state 16 and ignores the target.
			case 10:
				GameWorld.changeState(16);
				break;
			// These action types all close the panel and run action 38 of layer 8 with no slot,
			// whatever the target.
			case 11:
			case 12:
			case 13:
			case 15:
			case 23:
				GameWorld.changeState(0);
				MapController.executeAction(8, 38, -1);
				break;
			// With no target the result of hasUnlockableItem is not used here; only the call
			// itself takes effect.
			case 19:
				if (-1 == target) {
					IceAgeCanvas.hasUnlockableItem();
				} else {
					GameController3.activateSlot(target);
				}
				break;
			// With no target action 25 opens state 2 on shop tab 2, which per slotRangeStart
			// covers item rows 89 to 110; a given target opens and preselects that item instead.
			case 25:
				if (target == -1) {
					GameWorld.changeState(2);
					MapController.switchTab(2);
				} else {
					MapController.activateItem(target);
					MapController.setPendingSelection(target);
				}
				break;
			default:
				drawEntryByKind(target);
			}
		}

	}



	/**
	 * Draws the main menu buttons (layer 43, elements 0 to 25), or only the quit overlay while it
	 * is open so the two never overlap.
	 */
	private static void renderMenuFrame() {
		if (IceAgeCanvas.overlayActive) {
			drawHelpOverlay();
		} else {
			IceAgeCanvas.drawButtonRange(Platform.graphics, 43, 0, 25, IceAgeCanvas.hoverButton, true);
		}

	}

	/**
	 * Scans every mission row once per call: missions whose id ShopMenu reports are set to state 4
	 * outright, group locks are rebuilt from missions in states 0 to 3, and locked missions (-1)
	 * are offered (0) when the player meets every condition. The continue statements skip to the
	 * next mission as soon as one prerequisite is still open.
	 */
	public static void updateMissionStates() {
		for (int i = 0; i < IceAgeCanvas.taskStates.length; ++i) {
			if (IceAgeCanvas.taskArray[i] != null) {
				if (ShopMenu.containsCode(IceAgeCanvas.taskArray[i][0])) {
					IceAgeCanvas.taskStates[i][0] = 4;
				} else {
					// A group counts as busy while any of its missions is in states 0 to 3, so
					// normally a group offers one mission at a time.
					if (!IceAgeCanvas.groupLocked[IceAgeCanvas.taskArray[i][0] / 10000 - 1]
							&& GameScreen.sameValueAlt(IceAgeCanvas.taskStates[i][0]) >= 0 && GameScreen.sameValueAlt(IceAgeCanvas.taskStates[i][0]) < 4) {
						IceAgeCanvas.groupLocked[IceAgeCanvas.taskArray[i][0] / 10000 - 1] = true;
					}

					if (GameScreen.sameValueAlt(IceAgeCanvas.taskStates[i][0]) == -1) {
						// Stat 0 is compared with both limits. Example: stat 12, field 1 = 10 and
						// field 2 = -1 passes; field 1 = 60 passes whatever the stat, since any
						// first limit above 50 is accepted.
						int playerValue = GameScreen.getStat(0);
						int firstLimit = getMissionField(i, 1);
						if (-1 == firstLimit || playerValue >= firstLimit || firstLimit > 50) {
							int secondLimit = getMissionField(i, 2);
							// hasNoTimer always returns false, so the last test reduces to field
							// 32 being non-zero; field 33 at 0 or more lets a mission open even
							// while its group is busy.
							if ((-1 == secondLimit || playerValue >= secondLimit)
									&& (!IceAgeCanvas.groupLocked[IceAgeCanvas.taskArray[i][0] / 10000 - 1] || IceAgeCanvas.taskArray[i][33] >= 0)
									&& (hasNoTimer() || 0 != IceAgeCanvas.taskArray[i][32])) {
								// prerequisites marked as skipped are followed to their own prerequisite
								int prerequisite = getMissionField(i, 3);
								// The loop walks the prerequisite chain through field 3 until it
								// reaches an id ShopMenu does not report, so a skipped mission
								// hands its requirement on to its own prerequisite.
								if (ShopMenu.containsCode(prerequisite)) {
									for (; ShopMenu.containsCode(prerequisite); prerequisite = getMissionField(findMissionIndex(prerequisite), 3)) {
									}
								}

								// A prerequisite whose field 32 is 0 is looked through: the chain
								// of field 3 is followed past every mission with field 32 at 0,
								// and the first one with another value must be in state 4.
								// getTaskExtra returns -1 for an unknown id, so reaching -1 ends
								// the walk and then nothing further is required. A prerequisite
								// with a non-zero field 32 must itself be in state 4.
								if (-1 != prerequisite) {
									int status = getMissionStatus(prerequisite);
									if (0 == getTaskExtra(prerequisite)) {
										if (!hasNoTimer()) {
											int next;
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

								// The second prerequisite follows the same rules through field 4
								// instead of field 3.
								int secondPrerequisite = getMissionField(i, 4);
								if (ShopMenu.containsCode(secondPrerequisite)) {
									for (; ShopMenu.containsCode(secondPrerequisite); secondPrerequisite = getMissionField(findMissionIndex(secondPrerequisite), 4)) {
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

								// Locks the group before offering, so later rows of the same group
								// in this pass see it as busy.
								IceAgeCanvas.groupLocked[IceAgeCanvas.taskArray[i][0] / 10000 - 1] = true;
								int missionId = getMissionField(i, 0);
								// Unlocking the mission listed in tutorialTaskArray[3] sets
								// bonusClaimed, which canAdvanceMission needs, and saves progress at
								// once.
								if (missionId == IceAgeCanvas.tutorialTaskArray[3][0]) {
									IceAgeCanvas.encodedBonus = GameScreen.sameValue(6);
									IceAgeCanvas.bonusClaimed = true;
									VillageSave.saveCampaignRecord();
								}

								// setMissionState only accepts 0 when the stored state is -1,
								// which this branch has already checked.
								setMissionState(i, 0);
								// A unit for the mission is spawned only while screen 7 is shown
								// at the base level.
								if (GameController.isScreen(7) && GameWorld.isAtBaseLevel()) {
									GameScreen.spawnByType(missionId);
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Returns false for a fixed set of (first, second) pairs and true for everything else. The
	 * blocked pairs are 16 with 18, 10 or 12; 17 with 13 or 11; 30 with 3; 38 with 1; and 32 with
	 * 3, 7 or 11. Example: (17, 11) gives false and (17, 12) gives true.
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
	 * Routes input for the pause menu by screenId; renderScreen draws the same screens separately.
	 * Screens 1 and 5 take no input, 2 and 6 share the sound handler, 8 to 10 share the paging
	 * handler, and any other id, such as the -1 set on close, does nothing.
	 */
	public static void renderCurrentScreen() {
		switch (IceAgeCanvas.screenId) {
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

	/**
	 * Draws the result text screen (screen 4) over a second translucent fill on top of the one
	 * beginFrame already drew. Field 15 of layout 59 element 2 is set from the keys held: 6 while
	 * key 2 or 14 is down, 1 while key 1 or 8 is down, otherwise 2. The header text was built by
	 * initOptionLayout when the screen opened.
	 */
	private static void drawResultScreen() {
		beginFrame();
		Platform.setColor(-1358954496);
		Platform.fillRect(Platform.graphics, 0, 0, Platform.getScreenWidth(),
				Platform.getScreenHeight());
		if (!Platform.isKeyDown(2) && !Platform.isKeyDown(14)) {
			if (!Platform.isKeyDown(1) && !Platform.isKeyDown(8)) {
				IceAgeCanvas.layouts[59][2][15] = 2;
			} else {
				IceAgeCanvas.layouts[59][2][15] = 1;
			}
		} else {
			IceAgeCanvas.layouts[59][2][15] = 6;
		}

		IceAgeCanvas.drawLabel(Platform.graphics, IceAgeCanvas.headerText, 59, 2);
		IceAgeCanvas.drawButton(Platform.graphics, 59, 0, 0 == IceAgeCanvas.hoverButton, false);
		GameController.drawSprite(Platform.graphics, 59, 1, false, 0, 0);
	}

	private static void showMainPanel() {
		MapController.drawLayer(67, 0, 4, 0, 0, -1, -1);
	}

	/**
	 * Makes sure the sound screen's two-item list {1, 9} is in place and derives both volumes from
	 * the on/off flags: on gives the stored maximum, off gives 0. startMission sets both volumes
	 * to 0, so this call restores them when screens 2 or 6 open and when the menu closes.
	 */
	private static void updateVolumeLevels() {
		if (IceAgeCanvas.items[0] != 1 || IceAgeCanvas.itemCount != 2) {
			// The list is rebuilt only when its first item or its size differs, so the cursor
			// keeps its place between frames.
			ShopMenu.setItemList(0, new int[] { 1, 9 }, 2, 0);
			IceAgeCanvas.selectedItem = IceAgeCanvas.items[IceAgeCanvas.selectedIndex];
		}

		if (IceAgeCanvas.soundEnabled) {
			IceAgeCanvas.effectVolume = IceAgeCanvas.sfxMax;
		} else {
			IceAgeCanvas.effectVolume = 0;
		}

		if (IceAgeCanvas.musicEnabled) {
			IceAgeCanvas.musicVolume = IceAgeCanvas.musicMax;
		} else {
			IceAgeCanvas.musicVolume = 0;
		}

	}

	private static void showSummaryPanel() {
		MapController.drawLayer(68, 0, 2, 0, 0, -1, -1);
	}

	/**
	 * Draws the two toggles of screen 7. Each toggle shows button 5 (first) or 10 (second) when on
	 * and 7 or 12 when off, highlighted when either of its pair is hovered, with text 27 when on
	 * and 28 when off. handleToggleInput accepts the same pairs of ids.
	 */
	private static void drawOptionsMenu() {
		GameController.drawSprite(Platform.graphics, 46, 0, false, 0, 0);
		IceAgeCanvas.drawButton(Platform.graphics, 46, 13, 13 == IceAgeCanvas.hoverButton, false);
		LoadManager.drawSprite(Platform.graphics, 46, 1, 1);
		LoadManager.drawSprite(Platform.graphics, 46, 3, 4);
		if (IceAgeCanvas.firstOption) {
			IceAgeCanvas.drawButton(Platform.graphics, 46, 5, 5 == IceAgeCanvas.hoverButton || 7 == IceAgeCanvas.hoverButton, false);
		} else {
			IceAgeCanvas.drawButton(Platform.graphics, 46, 7, 5 == IceAgeCanvas.hoverButton || 7 == IceAgeCanvas.hoverButton, false);
		}

		IceAgeCanvas.drawLabel(Platform.graphics, IceAgeCanvas.firstOption ? IceAgeCanvas.getText(27) : IceAgeCanvas.getText(28), 46, 6);
		LoadManager.drawSprite(Platform.graphics, 46, 8, 9);
		if (IceAgeCanvas.secondOption) {
			IceAgeCanvas.drawButton(Platform.graphics, 46, 10, 10 == IceAgeCanvas.hoverButton || 12 == IceAgeCanvas.hoverButton, false);
		} else {
			IceAgeCanvas.drawButton(Platform.graphics, 46, 12, 10 == IceAgeCanvas.hoverButton || 12 == IceAgeCanvas.hoverButton, false);
		}

		IceAgeCanvas.drawLabel(Platform.graphics, IceAgeCanvas.secondOption ? IceAgeCanvas.getText(27) : IceAgeCanvas.getText(28), 46, 11);
	}

	/**
	 * pageStart is reset every frame here, so lists opened from this screen start on page 1.
	 * Touching element 2 of layer 44 acts as back.
	 */
	private static void handleStartInput() {
		// Key 19 leaves for the main menu; confirm keys 11 or 5 open screen 8 for item 1, screen 9
		// for item 3 with its page reset to 0, and screen 10 for item 5. These items come from
		// setDefaultSelection.
		int keyAction;
		if ((keyAction = Platform.getLastKey()) == 19) {
			GameController3.queueMessage(65);
			setScreen(0);
		} else {
			ShopMenu.moveCursor();
			IceAgeCanvas.selectedItem = IceAgeCanvas.items[IceAgeCanvas.selectedIndex];
			IceAgeCanvas.pageStart = 0;
			if (IceAgeCanvas.selectedItem != -1) {
				IceAgeCanvas.hoverButton = IceAgeCanvas.selectedItem;
			} else if (LoadManager.isTouched(44, 2)) {
				IceAgeCanvas.hoverButton = 2;
				IceAgeCanvas.selectedItem = 2;
				if (Platform.isPointerReleased()) {
					GameController3.queueMessage(65);
					setScreen(0);
					return;
				}
			} else {
				IceAgeCanvas.hoverButton = -1;
			}

			if (IceAgeCanvas.selectedItem != -1 && (keyAction == 11 || keyAction == 5)) {
				IceAgeCanvas.logMessage("cGame.Pointer_IsReleased()");
				switch (IceAgeCanvas.selectedItem) {
				case 1:
					GameController3.queueMessage(83);
					setScreen(8);
					break;
				case 3:
					GameController3.queueMessage(83);
					IceAgeCanvas.pageIndex = 0;
					setScreen(9);
					break;
				case 5:
					GameController3.queueMessage(83);
					setScreen(10);
				}
			}

		}
	}

	/**
	 * Tells whether an objective can still take a command: never while paused or when the slot is
	 * already full. Otherwise the slot's progress must be below its limit (field 16 or 17) and its
	 * reward (field 28 or 29) above 0. Example: limit 5, progress 3, reward 20 gives true. Any
	 * slot other than 0 or 1 is not usable, and debugFreeze makes the answer true regardless.
	 */
	static boolean canUseSlot(int slot) {
		if (!GameController3.isPaused() && !isSlotFull(slot)) {
			int missionIndex = getCurrentMissionIndex();
			int usable = 0;
			int value = computeSlotValue(slot, -1);
			int reward;
			if (0 == slot) {
				reward = IceAgeCanvas.taskArray[missionIndex][28];
				if (value < IceAgeCanvas.taskArray[missionIndex][16] && reward > 0) {
					usable = 1;
				}
			} else if (1 == slot) {
				reward = IceAgeCanvas.taskArray[missionIndex][29];
				if (value < IceAgeCanvas.taskArray[missionIndex][17] && reward > 0) {
					usable = 1;
				}
			}

			if (0 == usable && !IceAgeCanvas.debugFreeze) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	private static void showLoadoutPanel() {
		MapController.dispatchAction(51, 0, 4, 0, 0, -1);
	}

	/**
	 * Returns field 32 of the mission with this id, or -1 when the id is unknown. The prerequisite
	 * walks in updateMissionStates rely on that -1 to stop, since they loop only while the value
	 * is 0.
	 */
	private static int getTaskExtra(int missionId) {
		int index;
		if ((index = findMissionIndex(missionId)) >= 0 && index < 308) {
			return IceAgeCanvas.taskArray[index][32];
		} else {
			return -1;
		}
	}

	/**
	 * Sets up the finished-mission panel: moves state 3 to 4, then sizes the list to the objective
	 * count (2 when field 14 holds a second objective, otherwise 1). turnState is written
	 * directly, so unlike cancelTurn it leaves turnPending, lastEventId, stepReady and
	 * pendingTarget as they were.
	 */
	public static void initMission() {
		IceAgeCanvas.logMessage("Mission_init");
		GameController3.queueMessage(79);
		if (3 == getMissionState(getCurrentMissionIndex())) {
			setMissionState(getCurrentMissionIndex(), 4);
		}

		IceAgeCanvas.layoutMode = -1;
		int missionIndex = getCurrentMissionIndex();
		if (IceAgeCanvas.taskArray[missionIndex][14] != -1) {
			IceAgeCanvas.layoutMode = 2;
		} else {
			IceAgeCanvas.layoutMode = 1;
		}

		IceAgeCanvas.initList(0, 0, IceAgeCanvas.layoutMode, IceAgeCanvas.layoutMode, 0);
		IceAgeCanvas.turnState = -1;
	}

	/**
	 * The list is rebuilt whenever its first item is not 5. Item 5 is marked done when the
	 * URL-SUPPORT property is missing, "0" or empty, and item 22 when the feature panel is unsupported.
	 */
	private static void handleMainMenuInput() {
		// The overlay swaps in its own two-item list, so once it closes this check rebuilds the
		// main list on the next frame.
		if (IceAgeCanvas.items[0] != 5 && !IceAgeCanvas.overlayActive) {
			ShopMenu.setItemList(0, new int[] { 5, 8, 11, 14, 22, 20 }, 6, 0);
			if (Platform.midlet.getAppProperty("URL-SUPPORT") == null
					|| Platform.midlet.getAppProperty("URL-SUPPORT").equals("0")
					|| Platform.midlet.getAppProperty("URL-SUPPORT").equals("")) {
				ShopMenu.markItemDone(5, true);
			}

			if (!Platform.isFeatureSupported()) {
				ShopMenu.markItemDone(22, true);
			}
		}

		int keyAction = Platform.getLastKey();
		if (IceAgeCanvas.overlayActive) {
			handleConfirmInput();
		} else {
			// Key 19 switches the world back to state 0 but does not return, so the rest of the
			// menu input is still handled this frame.
			if (keyAction == 19) {
				GameController3.queueMessage(65);
				GameWorld.changeState(0);
			}

			ShopMenu.moveCursor();
			IceAgeCanvas.selectedItem = IceAgeCanvas.items[IceAgeCanvas.selectedIndex];
			// Key 17 opens the feature panel directly, without a list selection.
			if (Platform.isFeatureVisible() && keyAction == 17) {
				Platform.openFeature();
			}

			IceAgeCanvas.hoverButton = IceAgeCanvas.selectedItem;
			if (IceAgeCanvas.selectedItem != -1 && (keyAction == 11 || keyAction == 5)) {
				switch (IceAgeCanvas.selectedItem) {
				case 3:
					IceAgeCanvas.playSound(65, 1);
					VillageSave.saveOptionRecord();
					// Saving options before resetMissionStateAndSelect keeps the stored record in
					// line with the volumes that call restores.
					resetMissionStateAndSelect();
					break;
				case 5:
					IceAgeCanvas.playSound(83, 1);
					String url;
					// The support address is opened only when one is set; any exception from the
					// platform is swallowed so the menu stays up.
					if ((url = Platform.getSupportUrl()) != null && !url.equals("")) {
						try {
							Platform.openUrl(url);
						} catch (Exception ignored) {
							;
						}
					}
					break;
				case 8:
					IceAgeCanvas.playSound(83, 1);
					setScreen(2);
					break;
				case 11:
					IceAgeCanvas.playSound(83, 1);
					setScreen(3);
					break;
				case 14:
					IceAgeCanvas.playSound(83, 1);
					setScreen(4);
					// Entering screen 4 also sets flags on layout 59 element 2, the element
					// initOptionLayout uses for the result text.
					LoadManager.setCellFlags(59, 2, 0, 2, 30);
					break;
				case 20:
					IceAgeCanvas.playSound(83, 1);
					IceAgeCanvas.overlayActive = true;
					break;
				case 22:
					ShopMenu.checkPending();
					break;
				case 24:
					Platform.openFeature();
					break;
				default:
					break;
				}
			}

		}
	}

	/**
	 * Draws screen 9, a six-page list paged by pageIndex (0 to 5) rather than by pageStart. Keys
	 * 10 or 3 step back and keys 12 or 4 step forward, stopping at the ends. For the shown page,
	 * values are copied into elements 1 to 3 of layer 56 from the element three further on per
	 * page: for pageIndex 2 the sources are elements 12, 10 and 11.
	 */
	private static void drawPageList() {
		IceAgeCanvas.drawButtonRange(Platform.graphics, 54, 0, 4, IceAgeCanvas.hoverButton, true);
		Platform.setClip(IceAgeCanvas.clipRect[0], IceAgeCanvas.clipRect[1], IceAgeCanvas.clipRect[2], IceAgeCanvas.clipRect[3]);
		// Setting pageCount to 6 also keeps scrollPage, which runs for this screen too, from
		// matching its 13 or 5 page cases.
		IceAgeCanvas.pageCount = 6;
		int keyAction = Platform.getLastKey();
		if (10 == keyAction || 3 == keyAction) {
			IceAgeCanvas.pageIndex = 0 == IceAgeCanvas.pageIndex ? IceAgeCanvas.pageIndex : IceAgeCanvas.pageIndex - 1;
		}

		if (12 == keyAction || 4 == keyAction) {
			IceAgeCanvas.pageIndex = 5 == IceAgeCanvas.pageIndex ? IceAgeCanvas.pageIndex : IceAgeCanvas.pageIndex + 1;
		}

		IceAgeCanvas.drawLabel(Platform.graphics, "" + (IceAgeCanvas.pageIndex + 1) + "/" + 6, 56, 34);
		// The first page shows only the back arrow sprite 7, the last only sprite 8, and the
		// middle pages both.
		if (IceAgeCanvas.pageIndex == 0) {
			GameController.drawSprite(Platform.graphics, 54, 7, false, 0, 0);
		} else if (IceAgeCanvas.pageIndex == 5) {
			GameController.drawSprite(Platform.graphics, 54, 8, false, 0, 0);
		} else {
			GameController.drawSprite(Platform.graphics, 54, 7, false, 0, 0);
			GameController.drawSprite(Platform.graphics, 54, 8, false, 0, 0);
		}

		GameController.setTileValue(56, 3, 5,
				GameController.getTileValue(56, 3 + (IceAgeCanvas.pageIndex + 1) * 3, 5));
		GameController.setTileValue(56, 3, 7,
				GameController.getTileValue(56, 3 + (IceAgeCanvas.pageIndex + 1) * 3, 7));
		GameController.setTileValue(56, 1, 11,
				GameController.getTileValue(56, 1 + (IceAgeCanvas.pageIndex + 1) * 3, 11));
		// On page 0 element 2 gets the fixed value 257 instead of a copy.
		if (IceAgeCanvas.pageIndex == 0) {
			GameController.setTileValue(56, 2, 11, 257);
		} else {
			GameController.setTileValue(56, 2, 11,
					GameController.getTileValue(56, 2 + (IceAgeCanvas.pageIndex + 1) * 3, 11));
		}

		for (int element = 0; element <= 3; ++element) {
			short kind;
			short top;
			if ((kind = IceAgeCanvas.layouts[56][element][0]) == 3) {
				top = IceAgeCanvas.layouts[56][element][3];
				// Text is drawn while its top, shifted by the scroll offset, lies between -30 and
				// the screen height; sprites below need a top above 0 instead, so a sprite is
				// dropped as soon as it reaches the top edge.
				if (top + IceAgeCanvas.pagedInfoScrollY < Platform.getScreenHeight() && top + IceAgeCanvas.pagedInfoScrollY > -30) {
					if (element == 5) {
						IceAgeCanvas.drawText(Platform.graphics, IceAgeCanvas.getText(257), 56, element, 0,
								IceAgeCanvas.pagedInfoScrollY);
					} else {
						IceAgeCanvas.drawText(Platform.graphics, null, 56, element, 0, IceAgeCanvas.pagedInfoScrollY);
					}
				}
			} else if (kind == 2) {
				top = IceAgeCanvas.layouts[56][element][3];
				if (top + IceAgeCanvas.pagedInfoScrollY < Platform.getScreenHeight() && top + IceAgeCanvas.pagedInfoScrollY > 0) {
					if (9 != element && 12 != element && 33 != element && 21 != element && 27 != element
							&& 30 != element) {
						GameController.drawSprite(Platform.graphics, 56, element, false, 0,
								IceAgeCanvas.pagedInfoScrollY);
					} else {
						Platform.beginScale(18);
						Platform.applyScale(18, 1, 75);
						GameController.drawSprite(Platform.graphics, 56, element, false, 0,
								IceAgeCanvas.pagedInfoScrollY);
						Platform.endScale(18);
					}
				}
			}
		}

		Platform.setClip(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
		// The scrollbar knob moves in proportion to the scroll: pagedInfoRange is negative when
		// the content is taller than the view and the scroll offset is 0 or less, so the quotient
		// is 0 or more. Example: scroll -50, scaleValue 100, range -200 gives an offset of 25.
		int barOffset = IceAgeCanvas.pagedInfoScrollY * IceAgeCanvas.scaleValue / IceAgeCanvas.pagedInfoRange;
		GameController.drawSprite(Platform.graphics, 54, 10, false, 0, 0);
		GameController.drawSprite(Platform.graphics, 54, 11, false, 0, barOffset);
	}

	/**
	 * Sets both option toggles to the same value.
	 */
	public static void setToggleFlags(boolean enabled) {
		if (enabled) {
			IceAgeCanvas.firstOption = true;
			IceAgeCanvas.secondOption = true;
		} else {
			IceAgeCanvas.firstOption = false;
			IceAgeCanvas.secondOption = false;
		}

	}

	/**
	 * Moves the guided sequence one step on. Ignored while the pause menu is open or GameScreen's
	 * mode is active. It clears the same popup offsets and pendingTarget as setTurnState but keeps
	 * lastEventId and stepReady.
	 */
	public static void advanceTurn() {
		if (!IceAgeCanvas.missionPaused && !GameScreen.isModeActive) {
			IceAgeCanvas.turnPending = true;
			++IceAgeCanvas.turnState;
			IceAgeCanvas.popupOffsetX = 0;
			IceAgeCanvas.popupOffsetY = 0;
			IceAgeCanvas.pendingTarget = -1;
		}

	}

	/**
	 * Draws the active-mission panel: base panels, then per objective its info, a graphic only
	 * when full, a command label only when usable, and option info only for the selected slot,
	 * with the closing panels drawn last on top.
	 */
	private static void drawMissionMenu() {
		showBasePanelsAlt();
		int missionIndex = getCurrentMissionIndex();
		int slotCount;
		if (IceAgeCanvas.taskArray[missionIndex][14] != -1) {
			slotCount = 2;
		} else {
			slotCount = 1;
		}

		for (int slot = 0; slot < slotCount; ++slot) {
			drawEntryInfo(slot);
			drawSlotGraphic(slot);
			drawSlotLabel(slot);
			if (IceAgeCanvas.selectedIndex == slot) {
				showSlotInfo(slot);
			}
		}

		showBasePanels();
	}

	/**
	 * Draws one objective row. With two objectives, slot 0 is shifted 27 up and slot 1 53 down; a
	 * single objective stays at offset 0. The same offsets are used by showSlotInfo,
	 * drawSlotGraphic, drawSlotLabel and prepareSlotCommand.
	 */
	private static void drawEntryInfo(int slot) {
		int offsetY = 0;
		int missionIndex = getCurrentMissionIndex();
		if (IceAgeCanvas.taskArray[missionIndex][14] != -1) {
			if (slot == 0) {
				offsetY = -27;
			} else if (slot == 1) {
				offsetY = 53;
			}
		}

		// cursorMode depends only on the first target (field 19), whatever slot is drawn, and is
		// left unchanged when that target matches neither decoration row.
		if (IceAgeCanvas.taskArray[missionIndex][19] == IceAgeCanvas.decorationTable[30][0]) {
			IceAgeCanvas.cursorMode = 2;
		} else if (IceAgeCanvas.taskArray[missionIndex][19] == IceAgeCanvas.decorationTable[38][0]) {
			IceAgeCanvas.cursorMode = 1;
		}

		MapController.drawLayer(52, 0, 6, 0, offsetY, slot, -1);
	}

	/**
	 * Finds the first index whose group is collapsed and whose item is unavailable, closes the
	 * panel and moves the camera to that cell. The index is turned into a cell, then into screen
	 * coordinates with a 14, 7 offset; later matches are ignored because the method returns after
	 * the first.
	 */
	private static void activateFirstReadySlot() {
        for (int index = 0; index < IceAgeCanvas.slotsReady.length; ++index) {
            IceAgeCanvas.logMessage(index + "==" + IceAgeCanvas.slotsReady[index] + "::" + MapController.isItemUnavailable(index));
            if (MapController.isGroupCollapsed(index) && MapController.isItemUnavailable(index)) {
                GameWorld.changeState(0);
                int cellX = MapController.indexToX(index);
                int cellY = MapController.indexToRow(index);
                GameWorld.tileOffsetToScreen(IceAgeCanvas.tmpPos, cellX, cellY, 14, 7);
                GameController.centerOnPoint(700, IceAgeCanvas.tmpPos[0], IceAgeCanvas.tmpPos[1]);
                IceAgeCanvas.scrollCameraTo(IceAgeCanvas.tmpPos[0], IceAgeCanvas.tmpPos[1]);
                return;
            }
        }

	}

	private static void drawScrollList() {
		IceAgeCanvas.drawButtonRange(Platform.graphics, 54, 0, 4, IceAgeCanvas.hoverButton, true);
		Platform.setClip(IceAgeCanvas.clipRect[0], IceAgeCanvas.clipRect[1], IceAgeCanvas.clipRect[2], IceAgeCanvas.clipRect[3]);

		// Shows the three elements after pageStart. Each one is shifted by anchorTop -
		// elementTop onto the top of its visible row (rows 1 and 2 for text, row 3 for sprites). A
		// text element in the third position keeps its own place.
		for (int element = IceAgeCanvas.pageStart + 1; element <= IceAgeCanvas.pageStart + 3; ++element) {
			IceAgeCanvas.drawLabel(Platform.graphics, IceAgeCanvas.getText(45), 57, 0);
			short kind;
			short elementTop = 0;
			short anchorTop = 0;
			if ((kind = IceAgeCanvas.layouts[57][element][0]) == 3) {
				if (element != IceAgeCanvas.pageStart + 1) {
					if (element == IceAgeCanvas.pageStart + 2) {
						elementTop = IceAgeCanvas.layouts[57][element][3];
						anchorTop = IceAgeCanvas.layouts[57][2][3];
					}
				} else {
					elementTop = IceAgeCanvas.layouts[57][element][3];
					anchorTop = IceAgeCanvas.layouts[57][1][3];
				}
			} else if (kind == 2) {
				elementTop = IceAgeCanvas.layouts[57][element][3];
				anchorTop = IceAgeCanvas.layouts[57][3][3];
			}

			// Elements 2 and 5 take their text from the table, choosing the alternative entry when
			// altTexts is set; other text elements use the text stored in the layout.
			if (kind == 3) {
				if (element == 2) {
					if (IceAgeCanvas.altTexts) {
						IceAgeCanvas.drawText(Platform.graphics, IceAgeCanvas.getText(85), 57, element, 0, anchorTop - elementTop);
					} else {
						IceAgeCanvas.drawText(Platform.graphics, IceAgeCanvas.getText(84), 57, element, 0, anchorTop - elementTop);
					}
				} else if (element == 5) {
					if (IceAgeCanvas.altTexts) {
						IceAgeCanvas.drawText(Platform.graphics, IceAgeCanvas.getText(88), 57, element, 0, anchorTop - elementTop);
					} else {
						IceAgeCanvas.drawText(Platform.graphics, IceAgeCanvas.getText(87), 57, element, 0, anchorTop - elementTop);
					}
				} else {
					IceAgeCanvas.drawText(Platform.graphics, null, 57, element, 0, anchorTop - elementTop);
				}
			} else if (kind == 2) {
				GameController.drawSprite(Platform.graphics, 57, element, false, 0, anchorTop - elementTop);
			}

			// The page number is pageStart / 3 + 1, so offset 6 shows page 3.
			String pageText = IceAgeCanvas.pageStart / 3 + 1 + " / " + IceAgeCanvas.pageCount;
			// The title, page label and arrows are drawn inside the loop, so they are drawn three
			// times per frame at the same place.
			IceAgeCanvas.drawLabel(Platform.graphics, pageText, 57, 16);
			if (IceAgeCanvas.pageStart / 3 + 1 == 1) {
				GameController.drawSprite(Platform.graphics, 54, 7, false, 0, 0);
			} else if (IceAgeCanvas.pageStart / 3 + 1 == IceAgeCanvas.pageCount) {
				GameController.drawSprite(Platform.graphics, 54, 8, false, 0, 0);
			} else {
				GameController.drawSprite(Platform.graphics, 54, 7, false, 0, 0);
				GameController.drawSprite(Platform.graphics, 54, 8, false, 0, 0);
			}
		}

		Platform.setClip(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
		// The scrollbar for this screen follows extraInfoScrollY and extraInfoRange, the values
		// handleScrollDrag moves on screen 10.
		int barOffset = IceAgeCanvas.extraInfoScrollY * IceAgeCanvas.scaleValue / IceAgeCanvas.extraInfoRange;
		GameController.drawSprite(Platform.graphics, 54, 10, false, 0, 0);
		GameController.drawSprite(Platform.graphics, 54, 11, false, 0, barOffset);
	}

	/**
	 * Draws the panel for a mission in state 0. While paused, a popup is placed at the right edge
	 * and vertical middle of layer 50 element 3.
	 */
	private static void drawSpecialPanel() {
		showMissionBasePanel();
		MapController.drawLayer(50, 0, 4, 0, 0, -1, -1);
		if (GameController3.isPaused()) {
			GameController.applyArrayOffset(IceAgeCanvas.cursorRect, 50, 3, false);
			GameController3.showPopupAt(IceAgeCanvas.cursorRect[2], (IceAgeCanvas.cursorRect[1] + IceAgeCanvas.cursorRect[3]) / 2, 2);
		}

		showBasePanels();
	}

	/**
	 * Tells whether the guided step waits on a player action: false while any popup shows, with no
	 * guided mission or no running turn. True only for mission 1 steps 2, 4 and 5, mission 5 step
	 * 2 and mission 8 steps 2 and 3.
	 */
	public static boolean hasPendingAction() {
		int activeIndex = findActiveMissionIndex();
		if (0 != IceAgeCanvas.popupCount || -1 == activeIndex || isTurnState(-1)) {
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
	 * Moves a mission to a new state only one step forward, or to 3 from any state. Example:
	 * stored 1 and new 2 is accepted, stored 1 and new 4 is ignored. Reaching 3 queues message {1,
	 * missionIndex} and pays rewards through runMissionActions, which itself refuses to pay twice.
	 */
	public static void setMissionState(int missionIndex, int state) {
		if (state - 1 != GameScreen.sameValueAlt(IceAgeCanvas.taskStates[missionIndex][0]) && state != 3) {
			return;
		}

		IceAgeCanvas.taskStates[missionIndex][0] = GameScreen.sameValue(state);
		VillageSave.setFlag(8);
		IceAgeCanvas.logMessage("Mis_SetState index:" + missionIndex + ";state=" + state);
		if (state == 3) {
			GameScreen.enqueueMessage(new int[] { 1, missionIndex });
			runMissionActions(missionIndex);
		}

	}

	/**
	 * Shuts the game down: stops sound while ignoring any exception, sets save flag 255, clears
	 * game data unless paused, then quits. handleConfirmInput calls it once the exit delay has
	 * passed.
	 */
	public static void releaseResources() {
		try {
			Sprite.stopAllChannels();
		} catch (Exception ignored) {
			;
		}

		VillageSave.setFlag(255);
		if (!GameController3.isPaused()) {
			VillageSave.clearGameData();
		}

		Platform.quit();
	}

	/**
	 * Registers layer 52 element 0 for the selected objective as the active target and runs it on
	 * confirm keys 11 or 5. The slot argument is not read; selectedIndex is used throughout.
	 */
	private static void prepareSlotSelect(int slot) {
        IceAgeCanvas.activeLayout = 52;
        IceAgeCanvas.activeElement = 0;
        IceAgeCanvas.activeSlot = IceAgeCanvas.selectedIndex;
        int keyAction;
        if ((keyAction = Platform.getLastKey()) == 11 || keyAction == 5) {
            MapController.executeAction(52, 0, IceAgeCanvas.selectedIndex);
        }
	}

	/**
	 * Closes the pause menu: unpauses, restores the volumes from the sound flags, restores the
	 * mode saved by startMission, and sets screenId to -1 so neither renderCurrentScreen nor
	 * renderScreen does anything more.
	 */
	public static void resetMissionStateAndSelect() {
		IceAgeCanvas.missionPaused = false;
		updateVolumeLevels();
		GameController2.checkMenuToggle();
		GameScreen.restoreMode();
		IceAgeCanvas.screenId = -1;
	}

	/**
	 * Handles screen 4, the scrolling result text. Key 19 returns to the main menu; otherwise
	 * trigger 11 is scheduled while no download is pending, item 0 on confirm stops sound 11 and
	 * returns, and handleScrollDrag moves resultScrollY.
	 */
	private static void handleLoadoutInput() {
		if (IceAgeCanvas.items[0] != 8) {
			ShopMenu.setItemList(0, new int[] { 5, 8, 11, 14, 22, 20 }, 6, 0);
			if (Platform.midlet.getAppProperty("URL-SUPPORT") == null
					|| Platform.midlet.getAppProperty("URL-SUPPORT").equals("0")
					|| Platform.midlet.getAppProperty("URL-SUPPORT").equals("")) {
				ShopMenu.markItemDone(5, true);
			}

			if (!Platform.isFeatureSupported()) {
				ShopMenu.markItemDone(22, true);
			}
		}

		int keyAction;
		if ((keyAction = Platform.getLastKey()) == 19) {
			GameController3.queueMessage(65);
			GameController2.resetSelectionAll();
			setScreen(0);
		} else {
			if (!GameController3.hasPendingDownload(true)) {
				GameController3.scheduleTrigger(11, 1);
			}

			ShopMenu.moveCursor();
			IceAgeCanvas.selectedItem = IceAgeCanvas.items[IceAgeCanvas.selectedIndex];
			IceAgeCanvas.hoverButton = IceAgeCanvas.selectedItem;
			if (IceAgeCanvas.selectedItem != -1 && (keyAction == 11 || keyAction == 5)) {
				switch (IceAgeCanvas.selectedItem) {
				case 0:
					GameController3.stopSoundById(11);
					GameController3.queueMessage(65);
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
	 * Per-frame input for the mission panel, paired with renderMissionPanel, which draws the same
	 * states. The active layout, element and slot are cleared first so that only the prepare calls
	 * of this frame can set them again.
	 */
	public static void updateCurrentMission() {
		IceAgeCanvas.activeLayout = -1;
		IceAgeCanvas.activeElement = -1;
		IceAgeCanvas.activeSlot = -1;
		// The list is rebuilt when its size no longer matches layoutMode, which initMission set to
		// the objective count.
		if (IceAgeCanvas.layoutMode != IceAgeCanvas.itemCount) {
			IceAgeCanvas.initList(0, 0, IceAgeCanvas.layoutMode, IceAgeCanvas.layoutMode, 0);
		}

		int missionIndex = getCurrentMissionIndex();
		if (-1 == missionIndex) {
			return;
		}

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
	 * Marks a unit as offering missions. Only units whose isKindTen is true take part, and a unit
	 * already offering a mission still in state 0 keeps it. setSelected is called for every
	 * mission in state 0 within the unit's id block, in index order.
	 */
	public static void offerTasks(Roamer unit) {
		if (!unit.isKindTen()) {
			return;
		}

		int selectedSlot;
		if ((selectedSlot = unit.selectedSlot) != -1 && getMissionState(selectedSlot) == 0) {
			return;
		}

		// missions offered by a unit template share one block of 10000 mission ids
		int idBase = (unit.getTemplateId() - 7000) * 10000;

		// Example: template 7003 gives base 30000, so ids 30001 to 39999 qualify; isInRange
		// excludes both 30000 and 40000.
		for (int index = 0; IceAgeCanvas.taskStates != null && index < IceAgeCanvas.taskStates.length; ++index) {
			if (GameScreen.sameValueAlt(IceAgeCanvas.taskStates[index][0]) == 0 && isInRange(idBase, IceAgeCanvas.taskArray[index][0])) {
				unit.setSelected(true, index);
			}
		}

	}

	/**
	 * Prepares screen 4: the text height is the sum of fields 3 and 6 of layout 59 element 2, the
	 * scroll starts at 0, and text 165 gets "{%0}" replaced by argValue.
	 */
	private static void initOptionLayout() {
		IceAgeCanvas.resultHeight = GameController.getTileValue(59, 2, 3) + GameController.getTileValue(59, 2, 6);
		IceAgeCanvas.resultScrollY = 0;
		IceAgeCanvas.headerText = GameController.replaceFirst(IceAgeCanvas.getText(165), "{%0}", IceAgeCanvas.argValue);
		IceAgeCanvas.layouts[59][2][16] = 0;
	}

	/**
	 * Returns "/9" for every code; case 0 falls through to the default return.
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
	 * guided mission. Steps that check target accept only IceAgeCanvas.pendingTarget.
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

			// Mission 1 step 1 also sets skipRequested alongside the match.
			if (isTurnState(1) && layer == 8 && element == 38) {
				IceAgeCanvas.skipRequested = true;
				return true;
			}

			if (isTurnState(2) && layer == 26 && element == 0 && target == IceAgeCanvas.pendingTarget) {
				return true;
			}

			if (isTurnState(3) && layer == 29 && element == 17 && target == IceAgeCanvas.pendingTarget) {
				return true;
			}

			if (isTurnState(4) && layer == 26 && element == 0 && target == IceAgeCanvas.pendingTarget) {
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

            if (isTurnState(2) && layer == 26 && element == 0 && target == IceAgeCanvas.pendingTarget) {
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

			// Mission 6 step 1 also stores a key code and opens and preselects the item named by
			// field 19 of mission row 65.
			if (isTurnState(1) && layer == 8 && element == 35) {
				IceAgeCanvas.keyCode = 24913;
				int item;
				MapController.activateItem(item = IceAgeCanvas.taskArray[65][19]);
				MapController.setPendingSelection(item);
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

			if (isTurnState(2) && layer == 26 && element == 0 && target == IceAgeCanvas.pendingTarget) {
				return true;
			}

			if (isTurnState(3) && layer == 26 && element == 14) {
				return true;
			}

			// Step 4 records the start time. Step 5 matches only after at least one second has
			// passed since then, and never while stepStartTime is 0 or less.
			if (isTurnState(4) && element == -1) {
				IceAgeCanvas.stepStartTime = GameController3.currentTimeSeconds();
				return true;
			}

			if (isTurnState(5) && element == -1) {
				if (IceAgeCanvas.stepStartTime > 0 && GameController3.currentTimeSeconds() - IceAgeCanvas.stepStartTime >= 1) {
					return true;
				}

				return false;
			}
			break;
		case 9:
            // Mission 9 matches on the village state as well: step 0 needs state 13 and ignores
            // layer and element, and step 2 needs state 2.
            if (IceAgeCanvas.currentState == 13 && isTurnState(0)) {
                return true;
            }

            if (isTurnState(1) && layer == 16 && element == 22) {
                return true;
            }

            if (IceAgeCanvas.currentState == 2 && isTurnState(2) && layer == 12 && element == 10) {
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

	/**
	 * For a mission in state 0, confirm keys 11 or 5 run action 3 of layer 50.
	 */
	private static void handleScreen50Tail() {
		int keyAction;
		if ((keyAction = Platform.getLastKey()) == 11 || keyAction == 5) {
			MapController.executeAction(50, 3, -1);
		}

	}

	private static void showBasePanels() {
		MapController.drawLayer(49, 2, 2, 0, 0, -1, -1);
	}

	public static int getTurnState() {
		return IceAgeCanvas.turnState;
	}

	/**
	 * Shows a popup over mapTarget, converted from world to view coordinates, while at the base
	 * level and not paused; clearPendingItem removes the target by setting it to null.
	 */
	public static void drawHighlight() {
		if (null != IceAgeCanvas.mapTarget && GameWorld.isAtBaseLevel()) {
			if (!GameController3.isPaused()) {
				int viewX = GameWorld.worldToViewX(IceAgeCanvas.mapTarget[0]);
				int viewY = GameWorld.worldToViewY(IceAgeCanvas.mapTarget[1]);
				GameController3.showPopupAt(viewX, viewY, 1);
			}

		}
	}

	public static void setScreenFromInput(int screen) {
		IceAgeCanvas.setScreenState(screen, -1);
	}

	/**
	 * Starts every menu frame: the world advances only while the menu is not paused, so an open
	 * menu freezes play, then the whole screen is filled with a translucent colour.
	 */
	private static void beginFrame() {
		if (!IceAgeCanvas.missionPaused) {
			GameWorld.updateCurrentState();
		}

		Platform.setColor(1996488704);
		Platform.fillRect(Platform.graphics, 0, 0, Platform.getScreenWidth(),
				Platform.getScreenHeight());
	}

	/**
	 * Tells whether the objective's option is enabled: field 30 for slot 0, field 31 for slot 1,
	 * each enabled only when equal to 1. Slot 0 is still checked while paused, slot 1 is not; a
	 * full slot or a mission index past the table returns false.
	 */
	public static boolean setTurnStateAndCheck(int slot) {
		boolean enabled = false;
		if (GameController3.isPaused() && slot != 0) {
			return false;
		} else if (isSlotFull(slot)) {
			return false;
		} else {
			int missionIndex = getCurrentMissionIndex();
			if (IceAgeCanvas.taskArray == null || missionIndex >= IceAgeCanvas.taskArray.length) {
				return false;
			}

			if (0 == slot) {
				if (IceAgeCanvas.taskArray[missionIndex][30] == 1) {
					enabled = true;
				}
			} else if (1 == slot && IceAgeCanvas.taskArray[missionIndex][31] == 1) {
				enabled = true;
			}

			return enabled;
		}
	}

	/**
	 * Stores the current mission and compacts its reward fields 9 to 12 into slotEntries,
	 * recording the field offset as the kind. Example: fields 9 = -1, 10 = 50, 11 = -1, 12 = 7
	 * give rows {50, 1}, {7, 3} and an empty third row. An index outside 0..307, such as the -1
	 * from resetAndReload, leaves all three rows empty.
	 */
	public static void setCurrentMission(int missionIndex) {
		IceAgeCanvas.currentMission = missionIndex;
		IceAgeCanvas.slotEntries = new int[3][2];
		int count = 0;
		int field;
		if (missionIndex >= 0 && missionIndex < 308) {
			for (field = 9; field <= 12; ++field) {
				if (IceAgeCanvas.taskArray[missionIndex][field] != -1) {
					IceAgeCanvas.slotEntries[count][0] = GameScreen.sameValue(IceAgeCanvas.taskArray[missionIndex][field]);
					IceAgeCanvas.slotEntries[count][1] = GameScreen.sameValue(field - 9);
					++count;
				}
			}
		}

		// Unused cells are set to the stored form of 0, so every cell is written through
		// GameScreen.sameValue.
		for (field = 0; field < 3; ++field) {
			if (0 == IceAgeCanvas.slotEntries[field][0]) {
				IceAgeCanvas.slotEntries[field][0] = GameScreen.sameValue(0);
			}

			if (0 == IceAgeCanvas.slotEntries[field][1]) {
				IceAgeCanvas.slotEntries[field][1] = GameScreen.sameValue(0);
			}
		}

	}

	public static void startTurn() {
		setTurnState(0);
	}

	/**
	 * Moves every mission in state 3 back to 1, writing the state directly, which setMissionState
	 * would not allow. The reward flag in field 3 is untouched, so completing such a mission again
	 * pays nothing.
	 */
	public static void resetReadyTasks() {
		for (int index = 0; IceAgeCanvas.taskStates != null && index < IceAgeCanvas.taskStates.length; ++index) {
			if (GameScreen.sameValueAlt(IceAgeCanvas.taskStates[index][0]) == 3) {
				IceAgeCanvas.taskStates[index][0] = GameScreen.sameValue(1);
			}
		}

	}

	/**
	 * Opens the first mission in state 0, checked in the order 0, 2, 1, 3, 4, 5, as
	 * setCurrentMission plus world state 12, and starts its guided turn when tutorialTaskArray
	 * lists it. Nothing happens while a dialog is open, a guided turn of the current mission is
	 * running, or GameScreen's sub-state is active; one mission at most is opened per call.
	 */
	public static void autoAcceptTask() {
		if (IceAgeCanvas.activeDialog != -1) {
			return;
		}

		if (findActiveMissionIndex() != -1) {
			if (-1 != getTurnState()) {
				return;
			}
		}

		if (GameScreen.subActive) {
			return;
		}

		if (GameScreen.sameValueAlt(IceAgeCanvas.taskStates[0][0]) == 0) {
			setCurrentMission(0);
			GameWorld.changeState(12);
			GameController2.clearMoveWait();
			GameController2.cancelPendingMove();
			if (findActiveMissionIndex() != -1) {
				startTurn();
			}

		} else {
			if (GameScreen.sameValueAlt(IceAgeCanvas.taskStates[2][0]) == 0) {
				setCurrentMission(2);
				GameWorld.changeState(12);
				GameController2.clearMoveWait();
				GameController2.cancelPendingMove();
				if (findActiveMissionIndex() != -1) {
					startTurn();
				}

			} else {
				if (GameScreen.sameValueAlt(IceAgeCanvas.taskStates[1][0]) == 0) {
					setCurrentMission(1);
					GameWorld.changeState(12);
					GameController2.clearMoveWait();
					GameController2.cancelPendingMove();
					if (findActiveMissionIndex() != -1) {
						startTurn();
					}

				} else {
					if (GameScreen.sameValueAlt(IceAgeCanvas.taskStates[3][0]) == 0) {
						setCurrentMission(3);
						GameWorld.changeState(12);
						GameController2.clearMoveWait();
						GameController2.cancelPendingMove();
						if (findActiveMissionIndex() != -1) {
							startTurn();
						}

					} else {
						if (GameScreen.sameValueAlt(IceAgeCanvas.taskStates[4][0]) == 0) {
							setCurrentMission(4);
							GameWorld.changeState(12);
							GameController2.clearMoveWait();
							GameController2.cancelPendingMove();
							if (findActiveMissionIndex() != -1) {
								startTurn();
							}

						} else {
							if (GameScreen.sameValueAlt(IceAgeCanvas.taskStates[5][0]) == 0) {
								setCurrentMission(5);
								GameWorld.changeState(12);
								GameController2.clearMoveWait();
								GameController2.cancelPendingMove();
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
		if (IceAgeCanvas.overlayActive) {
			IceAgeCanvas.drawButtonRange(Platform.graphics, 58, 45, 51, IceAgeCanvas.hoverButton, true);
			IceAgeCanvas.drawLabel(Platform.graphics, IceAgeCanvas.getText(3360), 58, 46);
		}

	}

	/**
	 * Scrolls screens 4 and 8 to 10 by drag and fling. On press both touch points take the
	 * pointer; on drag touchPos takes the previous point and touchPosPrev the new one, so their
	 * difference is the movement since the last frame. A step that would push the content below
	 * the limit or scroll it above 0 is reverted.
	 */
	private static void handleScrollDrag() {
		int pointerX = Platform.pointerX;
		int pointerY = Platform.pointerY;
		if (Platform.isPointerPressed()) {
			IceAgeCanvas.touchPos[0] = pointerX;
			IceAgeCanvas.touchPos[1] = pointerY;
			IceAgeCanvas.touchPosPrev[0] = pointerX;
			IceAgeCanvas.touchPosPrev[1] = pointerY;
		} else if (Platform.isPointerDragged()) {
			IceAgeCanvas.touchPos[0] = IceAgeCanvas.touchPosPrev[0];
			IceAgeCanvas.touchPos[1] = IceAgeCanvas.touchPosPrev[1];
			IceAgeCanvas.touchPosPrev[0] = pointerX;
			IceAgeCanvas.touchPosPrev[1] = pointerY;
			int oldY;
			switch (IceAgeCanvas.screenId) {
			case 4:
				oldY = IceAgeCanvas.resultScrollY;
				IceAgeCanvas.resultScrollY += IceAgeCanvas.touchPosPrev[1] - IceAgeCanvas.touchPos[1];
				// Screen 4 compares its height with the screen height, so text shorter than the
				// screen minus 10 never scrolls; screens 8 to 10 compare against clipRect[0] +
				// clipRect[3] - 10.
				if (IceAgeCanvas.resultHeight < Platform.getScreenHeight() - 10 || IceAgeCanvas.resultScrollY > 0) {
					IceAgeCanvas.resultScrollY = oldY;
				}
				break;
			case 8:
				oldY = IceAgeCanvas.basicInfoScrollY;
				IceAgeCanvas.basicInfoScrollY += IceAgeCanvas.touchPosPrev[1] - IceAgeCanvas.touchPos[1];
				if (IceAgeCanvas.basicInfoHeight + IceAgeCanvas.basicInfoScrollY < IceAgeCanvas.clipRect[0] + IceAgeCanvas.clipRect[3] - 10 || IceAgeCanvas.basicInfoScrollY > 0) {
					IceAgeCanvas.logMessage("OPTION_BASIC");
					IceAgeCanvas.basicInfoScrollY = oldY;
				}
				break;
			case 9:
				oldY = IceAgeCanvas.pagedInfoScrollY;
				IceAgeCanvas.pagedInfoScrollY += IceAgeCanvas.touchPosPrev[1] - IceAgeCanvas.touchPos[1];
				if (IceAgeCanvas.pagedInfoHeight + IceAgeCanvas.pagedInfoScrollY < IceAgeCanvas.clipRect[0] + IceAgeCanvas.clipRect[3] - 10 || IceAgeCanvas.pagedInfoScrollY > 0) {
					IceAgeCanvas.pagedInfoScrollY = oldY;
				}
				break;
			case 10:
				oldY = IceAgeCanvas.extraInfoScrollY;
				IceAgeCanvas.extraInfoScrollY += IceAgeCanvas.touchPosPrev[1] - IceAgeCanvas.touchPos[1];
				if (IceAgeCanvas.extraInfoHeight + IceAgeCanvas.extraInfoScrollY < IceAgeCanvas.clipRect[0] + IceAgeCanvas.clipRect[3] - 10 || IceAgeCanvas.extraInfoScrollY > 0) {
					IceAgeCanvas.extraInfoScrollY = oldY;
				}
			}

			IceAgeCanvas.logMessage("optionBasicInfoOffY = " + IceAgeCanvas.basicInfoScrollY);
		} else if (Platform.isPointerReleased()) {
			// a release after a drag starts a fling of twice the last drag distance
			if (IceAgeCanvas.touchPosPrev[1] != IceAgeCanvas.touchPos[1]) {
				// Example: a last drag step of -12 gives a target 24 beyond the current offset and
				// a speed of 24 / 10 = 2 per frame, so the fling runs about 12 frames.
				switch (IceAgeCanvas.screenId) {
				case 4:
					IceAgeCanvas.resultTargetY = IceAgeCanvas.resultScrollY + (IceAgeCanvas.touchPosPrev[1] - IceAgeCanvas.touchPos[1]) * 2;
					IceAgeCanvas.resultSpeed = Platform.absValue(IceAgeCanvas.resultTargetY - IceAgeCanvas.resultScrollY) / 10;
					IceAgeCanvas.resultFlinging = true;
					return;
				case 8:
					IceAgeCanvas.basicInfoTargetY = IceAgeCanvas.basicInfoScrollY + (IceAgeCanvas.touchPosPrev[1] - IceAgeCanvas.touchPos[1]) * 2;
					IceAgeCanvas.basicInfoSpeed = Platform.absValue(IceAgeCanvas.basicInfoTargetY - IceAgeCanvas.basicInfoScrollY) / 10;
					IceAgeCanvas.basicInfoFlinging = true;
					return;
				case 9:
					IceAgeCanvas.pagedInfoTargetY = IceAgeCanvas.pagedInfoScrollY + (IceAgeCanvas.touchPosPrev[1] - IceAgeCanvas.touchPos[1]) * 2;
					IceAgeCanvas.pagedInfoSpeed = Platform.absValue(IceAgeCanvas.pagedInfoTargetY - IceAgeCanvas.pagedInfoScrollY) / 10;
					IceAgeCanvas.pagedInfoFlinging = true;
					return;
				case 10:
					IceAgeCanvas.extraInfoTargetY = IceAgeCanvas.extraInfoScrollY + (IceAgeCanvas.touchPosPrev[1] - IceAgeCanvas.touchPos[1]) * 2;
					IceAgeCanvas.extraInfoSpeed = Platform.absValue(IceAgeCanvas.extraInfoTargetY - IceAgeCanvas.extraInfoScrollY) / 10;
					IceAgeCanvas.extraInfoFlinging = true;
					return;
				default:
					return;
				}
			}
		} else {
			// With no pointer event, a running fling steps by its speed toward the target and
			// stops once it reaches or passes it; a step out of bounds is reverted. Only screen 8
			// also ends the fling when that happens, so the others keep trying on later frames.
			int oldY;
			switch (IceAgeCanvas.screenId) {
			case 4:
				if (IceAgeCanvas.resultFlinging) {
					oldY = IceAgeCanvas.resultScrollY;
					if (IceAgeCanvas.resultScrollY > IceAgeCanvas.resultTargetY) {
						IceAgeCanvas.resultScrollY -= IceAgeCanvas.resultSpeed;
						if (IceAgeCanvas.resultScrollY <= IceAgeCanvas.resultTargetY) {
							IceAgeCanvas.resultFlinging = false;
						}
					} else {
						IceAgeCanvas.resultScrollY += IceAgeCanvas.resultSpeed;
						if (IceAgeCanvas.resultScrollY >= IceAgeCanvas.resultTargetY) {
							IceAgeCanvas.resultFlinging = false;
						}
					}

					if (IceAgeCanvas.resultHeight < Platform.getScreenHeight() - 10 || IceAgeCanvas.resultScrollY > 0) {
						IceAgeCanvas.resultScrollY = oldY;
					}
				}
				break;
			case 8:
				if (IceAgeCanvas.basicInfoFlinging) {
					oldY = IceAgeCanvas.basicInfoScrollY;
					if (IceAgeCanvas.basicInfoScrollY > IceAgeCanvas.basicInfoTargetY) {
						IceAgeCanvas.basicInfoScrollY -= IceAgeCanvas.basicInfoSpeed;
						if (IceAgeCanvas.basicInfoScrollY <= IceAgeCanvas.basicInfoTargetY) {
							IceAgeCanvas.basicInfoFlinging = false;
						}
					} else {
						IceAgeCanvas.basicInfoScrollY += IceAgeCanvas.basicInfoSpeed;
						if (IceAgeCanvas.basicInfoScrollY >= IceAgeCanvas.basicInfoTargetY) {
							IceAgeCanvas.basicInfoFlinging = false;
						}
					}

					if (IceAgeCanvas.basicInfoHeight + IceAgeCanvas.basicInfoScrollY < IceAgeCanvas.clipRect[0] + IceAgeCanvas.clipRect[3] - 10 || IceAgeCanvas.basicInfoScrollY > 0) {
						IceAgeCanvas.basicInfoScrollY = oldY;
						IceAgeCanvas.basicInfoFlinging = false;
					}
				}
				break;
			case 9:
				if (IceAgeCanvas.pagedInfoFlinging) {
					oldY = IceAgeCanvas.pagedInfoScrollY;
					if (IceAgeCanvas.pagedInfoScrollY > IceAgeCanvas.pagedInfoTargetY) {
						IceAgeCanvas.pagedInfoScrollY -= IceAgeCanvas.pagedInfoSpeed;
						if (IceAgeCanvas.pagedInfoScrollY <= IceAgeCanvas.pagedInfoTargetY) {
							IceAgeCanvas.pagedInfoFlinging = false;
						}
					} else {
						IceAgeCanvas.pagedInfoScrollY += IceAgeCanvas.pagedInfoSpeed;
						if (IceAgeCanvas.pagedInfoScrollY >= IceAgeCanvas.pagedInfoTargetY) {
							IceAgeCanvas.pagedInfoFlinging = false;
						}
					}

					if (IceAgeCanvas.pagedInfoHeight + IceAgeCanvas.pagedInfoScrollY < IceAgeCanvas.clipRect[0] + IceAgeCanvas.clipRect[3] - 10 || IceAgeCanvas.pagedInfoScrollY > 0) {
						IceAgeCanvas.pagedInfoScrollY = oldY;
					}
				}
				break;
			case 10:
				if (IceAgeCanvas.extraInfoFlinging) {
					oldY = IceAgeCanvas.extraInfoScrollY;
					if (IceAgeCanvas.extraInfoScrollY > IceAgeCanvas.extraInfoTargetY) {
						IceAgeCanvas.extraInfoScrollY -= IceAgeCanvas.extraInfoSpeed;
						if (IceAgeCanvas.extraInfoScrollY <= IceAgeCanvas.extraInfoTargetY) {
							IceAgeCanvas.extraInfoFlinging = false;
						}
					} else {
						IceAgeCanvas.extraInfoScrollY += IceAgeCanvas.extraInfoSpeed;
						if (IceAgeCanvas.extraInfoScrollY >= IceAgeCanvas.extraInfoTargetY) {
							IceAgeCanvas.extraInfoFlinging = false;
						}
					}

					if (IceAgeCanvas.extraInfoHeight + IceAgeCanvas.extraInfoScrollY < IceAgeCanvas.clipRect[0] + IceAgeCanvas.clipRect[3] - 10 || IceAgeCanvas.extraInfoScrollY > 0) {
						IceAgeCanvas.extraInfoScrollY = oldY;
					}
				}
			}
		}
	}

	/**
	 * Counts progress for one objective of a mission. Action types that isSelectableAction reports
	 * count only while the mission is in state 2, and the trigger must fit the type as
	 * matchesTrigger decides. primary picks counter 1, otherwise counter 2, of VillageSave.
	 * Example for type 5: expected 40 and actual 40 add 1, expected -1 adds 1 for any actual,
	 * actual 41 adds nothing.
	 */
	static void tryApplyAction(int missionIndex, boolean primary, int actionType, int trigger, int expected, int actual) {
		int state = GameScreen.sameValueAlt(IceAgeCanvas.taskStates[missionIndex][0]);
		if (IceAgeCanvas.isSelectableAction(actionType) && (state < 2 || state >= 3)) {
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
			if (actual != expected && -1 != expected) {
				break;
			}
			VillageSave.addLevelValue(missionIndex, primary ? 1 : 2, 1);
			return;
		case 3:
		case 20:
		case 21:
		case 29:
			// A mismatch with an expected code below -1 tests the actor behind actual: -4000,
			// -3000 and -2000 each check one actor kind, any other code counts nothing, and a
			// missing actor counts nothing.
			if (actual != expected && -1 != expected) {
				// negative codes below -1 test the kind of the actor instead of its id
				if (expected < -1) {
					VillageObject actor = ActorLinker.findActor(actual);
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
						VillageSave.addLevelValue(missionIndex, primary ? 1 : 2, 1);
					}
					return;
				}
				break;
			}
			VillageSave.addLevelValue(missionIndex, primary ? 1 : 2, 1);
			return;
		// Type 8 with a matching value: 1 adds 1, 2 sets the counter to statIndex, 3 adds
		// statIndex.
		case 8:
			if (actual == expected) {
				if (actual == 1) {
					VillageSave.addLevelValue(missionIndex, primary ? 1 : 2, 1);
					return;
				}

				if (actual == 2) {
					VillageSave.setLevelStat(missionIndex, primary ? 1 : 2, GameScreen.sameValueAlt(IceAgeCanvas.statIndex));
					return;
				}

				if (actual == 3) {
					VillageSave.addLevelValue(missionIndex, primary ? 1 : 2, GameScreen.sameValueAlt(IceAgeCanvas.statIndex));
					return;
				}
			}
			break;
		// Type 10 sets the counter to a stat rank: expected 1 to 5 map to ranks 0, 1, 3, 2, 4, the
		// same mapping computeSlotValue uses for its live value.
		case 10:
			if (actual == expected) {
				if (expected == 1) {
					VillageSave.setLevelStat(missionIndex, primary ? 1 : 2, VillageSave.computeStatRank(0));
					return;
				}

				if (expected == 2) {
					VillageSave.setLevelStat(missionIndex, primary ? 1 : 2, VillageSave.computeStatRank(1));
					return;
				}

				if (expected == 3) {
					VillageSave.setLevelStat(missionIndex, primary ? 1 : 2, VillageSave.computeStatRank(3));
					return;
				}

				if (expected == 4) {
					VillageSave.setLevelStat(missionIndex, primary ? 1 : 2, VillageSave.computeStatRank(2));
					return;
				}

				if (expected == 5) {
					VillageSave.setLevelStat(missionIndex, primary ? 1 : 2, VillageSave.computeStatRank(4));
					return;
				}
			}
			break;
		// Types 16 and 22 store the reported value itself, and type 24 adds it, rather than
		// counting events.
		case 16:
		case 22:
			VillageSave.setLevelStat(missionIndex, primary ? 1 : 2, actual);
			return;
		case 24:
			VillageSave.addLevelValue(missionIndex, primary ? 1 : 2, actual);
			return;
		// Type 25 counts templates of class 2 that match the expected id or any with -1; type 26
		// counts every template of class 4.
		case 25:
			if (2 == ActorFactory.templateClass(actual) && (actual == expected || -1 == expected)) {
				VillageSave.addLevelValue(missionIndex, primary ? 1 : 2, 1);
				return;
			}
			break;
		case 26:
			if (4 == ActorFactory.templateClass(actual)) {
				VillageSave.addLevelValue(missionIndex, primary ? 1 : 2, 1);
				return;
			}
			break;
		// Type 27: matching values 1 or 2 add 1, and 3 sets the counter to bonusValue.
		case 27:
			if (actual == expected) {
				if (expected == 1) {
					VillageSave.addLevelValue(missionIndex, primary ? 1 : 2, 1);
					return;
				}

				if (expected == 2) {
					VillageSave.addLevelValue(missionIndex, primary ? 1 : 2, 1);
					return;
				}

				if (expected == 3) {
					VillageSave.setLevelStat(missionIndex, primary ? 1 : 2, IceAgeCanvas.bonusValue);
					return;
				}
			}
			break;
		case 28:
		case 30:
		case 31:
			VillageSave.addLevelValue(missionIndex, primary ? 1 : 2, 1);
			return;
		default:
			VillageSave.addLevelValue(missionIndex, primary ? 1 : 2, 1);
			break;
		}
	}

	/**
	 * Draws option elements 7 to 8 of layer 52 for one objective, only when setTurnStateAndCheck
	 * allows it.
	 */
	private static void showSlotInfo(int slot) {
		if (!setTurnStateAndCheck(slot)) {
			return;
		}
		int offsetY = 0;
		int missionIndex = getCurrentMissionIndex();
		if (IceAgeCanvas.taskArray[missionIndex][14] != -1) {
			if (slot == 0) {
				offsetY = -27;
			} else if (slot == 1) {
				offsetY = 53;
			}
		}

		MapController.drawLayer(52, 7, 8, 0, offsetY, slot, -1);
	}

	/**
	 * Returns the row (0..11) of tutorialTaskArray holding the current mission's id, or -1 when no
	 * mission is current or it is not listed. tutorialTaskArray needs at least 12 rows.
	 */
	public static int findActiveMissionIndex() {
		int index;
		if (-1 == (index = getCurrentMissionIndex())) {
			return -1;
		} else {
			int missionId = IceAgeCanvas.taskArray[index][0];

			for (index = 0; index < 12; ++index) {
				if (IceAgeCanvas.tutorialTaskArray[index][0] == missionId) {
					return index;
				}
			}

			return -1;
		}
	}

	/**
	 * True only strictly inside the block: with base 30000, 30000 gives false, 30001 and 39999
	 * give true, 40000 gives false.
	 */
	private static boolean isInRange(int base, int value) {
		if (value > base && value < base + 10000) {
			return true;
		}
		return false;
	}

	/**
	 * Drives the quit confirmation overlay with its own list {50, 47}. Item 47 sets exitRequested;
	 * from then on each call adds the frame delta to exitTimer and quits once it passes 1000.
	 * Example: 50 per frame reaches 1050 after 21 frames and quits on the next call. Item 50 or
	 * backRequested closes the overlay.
	 */
	private static void handleConfirmInput() {
		int keyAction = Platform.getLastKey();
		if (IceAgeCanvas.items[0] != 50 || IceAgeCanvas.itemCount != 2) {
			ShopMenu.setItemList(0, new int[] { 50, 47 }, 2, 1);
		}

		IceAgeCanvas.selectedItem = IceAgeCanvas.items[IceAgeCanvas.selectedIndex];
		if (IceAgeCanvas.exitRequested) {
			if (IceAgeCanvas.exitTimer > 1000) {
				releaseResources();
			} else {
				IceAgeCanvas.exitTimer += Platform.frameDelta;
			}
		}

		if (IceAgeCanvas.backRequested) {
			GameController3.queueMessage(65);
			IceAgeCanvas.overlayActive = false;
		} else if (IceAgeCanvas.overlayActive) {
			if (ShopMenu.moveCursor()) {
				IceAgeCanvas.selectedItem = IceAgeCanvas.items[IceAgeCanvas.selectedIndex];
			}

			IceAgeCanvas.hoverButton = IceAgeCanvas.selectedItem;
			if (IceAgeCanvas.selectedItem != -1) {
				if (keyAction == 11 || keyAction == 5) {
					switch (IceAgeCanvas.selectedItem) {
					case 47:
						GameController3.queueMessage(72);
						IceAgeCanvas.exitRequested = true;
						return;
					case 50:
						GameController3.queueMessage(65);
						IceAgeCanvas.overlayActive = false;
					}
				} else if (Platform.isPointerDown()) {
					switch (IceAgeCanvas.selectedItem) {
					case 2:
						return;
					default:
						;
					}
				}
			}

		}
	}

	/**
	 * Both finished-mission states only wait for confirm keys 11 or 5, which run action 3 of layer
	 * 67.
	 */
	private static void handleEndInput() {
		handleQuitInput();
	}

	/**
	 * The detail draws elements 4 to 9 of layer 68, or up to 12 when a third reward entry has an
	 * amount above 0.
	 */
	private static void showSummaryDetail() {
		int lastElement = 9;
		if (0 < GameScreen.sameValueAlt(IceAgeCanvas.slotEntries[2][0])) {
			lastElement = 12;
		}

		MapController.drawLayer(68, 4, lastElement, 0, 0, -1, -1);
	}

	private static int getMissionField(int missionIndex, int field) {
		return IceAgeCanvas.taskArray[missionIndex][field];
	}

	/**
	 * Screen 7 is touch only: the touched cell among elements 1 to 13 of layer 46 is the
	 * selection, and a release toggles and saves an option or, for 13, saves and returns to screen
	 * 2. Back input also saves before leaving.
	 */
	private static void handleToggleInput() {
		if (IceAgeCanvas.backRequested) {
			GameController3.queueMessage(65);
			VillageSave.saveOptionRecord();
			setScreen(2);
		} else {
			IceAgeCanvas.selectedItem = LoadManager.findTouchedCell(46, 1, 13);
			IceAgeCanvas.hoverButton = IceAgeCanvas.selectedItem;
			if (IceAgeCanvas.selectedItem != -1 && Platform.isPointerReleased()) {
				switch (IceAgeCanvas.selectedItem) {
				case 5:
				case 7:
					GameController3.queueMessage(72);
					IceAgeCanvas.firstOption = !IceAgeCanvas.firstOption;
					VillageSave.saveOptionRecord();
					break;
				case 10:
				case 12:
					GameController3.queueMessage(72);
					IceAgeCanvas.secondOption = !IceAgeCanvas.secondOption;
					VillageSave.saveOptionRecord();
					break;
				case 13:
					GameController3.queueMessage(65);
					VillageSave.saveOptionRecord();
					setScreen(2);
					break;
				default:
					break;
				}
			}

		}
	}

	/**
	 * Puts the guide popup next to a layout element. The element rectangle is read as left, top,
	 * right, bottom. Without offsets the point is absolute: direction 0 bottom centre, 1 top
	 * centre plus 1, 2 right middle, 3 left minus 18 at the middle. With offsets the point is half
	 * a width or height relative to them. Example: rect (10, 20, 50, 60), direction 2 gives (50,
	 * 40); with offsets (100, 80) it gives (120, 80).
	 */
	public static void moveCursorToRect(int layer, int element, int direction) {
		IceAgeCanvas.cellSub = element;
		GameController.applyArrayOffset(IceAgeCanvas.cursorRect, layer, element, false);
		int pointX = 0;
		int pointY = 0;
		if (0 == IceAgeCanvas.popupOffsetX && 0 == IceAgeCanvas.popupOffsetY) {
			switch (direction) {
			case 0:
				pointX = (IceAgeCanvas.cursorRect[0] + IceAgeCanvas.cursorRect[2]) / 2;
				pointY = IceAgeCanvas.cursorRect[3];
				break;
			case 1:
				pointX = (IceAgeCanvas.cursorRect[0] + IceAgeCanvas.cursorRect[2]) / 2;
				pointX += 1;
				pointY = IceAgeCanvas.cursorRect[1];
				break;
			case 2:
				pointX = IceAgeCanvas.cursorRect[2];
				pointY = (IceAgeCanvas.cursorRect[1] + IceAgeCanvas.cursorRect[3]) / 2;
				break;
			case 3:
				pointX = IceAgeCanvas.cursorRect[0] - 18;
				pointY = (IceAgeCanvas.cursorRect[1] + IceAgeCanvas.cursorRect[3]) / 2;
			}
		} else {
			switch (direction) {
			case 0:
				pointY = (IceAgeCanvas.cursorRect[3] - IceAgeCanvas.cursorRect[1]) / 2;
				break;
			case 1:
				pointY = -(IceAgeCanvas.cursorRect[3] - IceAgeCanvas.cursorRect[1]) / 2;
				break;
			case 2:
				pointX = (IceAgeCanvas.cursorRect[2] - IceAgeCanvas.cursorRect[0]) / 2;
				break;
			case 3:
				pointX = -(IceAgeCanvas.cursorRect[2] - IceAgeCanvas.cursorRect[0]) / 2;
			}
		}

		GameController3.showPopupAt(pointX + IceAgeCanvas.popupOffsetX, pointY + IceAgeCanvas.popupOffsetY, direction);
	}

	/**
	 * Scrolls the camera to the top centre of the actor's bounds; a null actor does nothing.
	 */
	private static void centerOnTarget(VillageObject actor) {
		if (null == actor) {
			return;
		} else {
			int[] bounds = new int[4];
			actor.getBoundsInto(bounds);
			IceAgeCanvas.scrollCameraTo((bounds[2] + bounds[0]) / 2, bounds[1]);
		}
	}

	/**
	 * Registers option element 7 for the selected objective when the option is enabled; confirm
	 * keys 11 or 5 place the dialog at 240, 155 and run it.
	 */
	private static void prepareSlotOption(int slot) {
		if (!setTurnStateAndCheck(slot)) {
			return;
		}
		IceAgeCanvas.activeLayout = 52;
		IceAgeCanvas.activeElement = 7;
		IceAgeCanvas.activeSlot = IceAgeCanvas.selectedIndex;
		int keyAction;
		if ((keyAction = Platform.getLastKey()) == 11 || keyAction == 5) {
			IceAgeCanvas.dialogX = 240;
			IceAgeCanvas.dialogY = 155;
			MapController.executeAction(52, 7, IceAgeCanvas.selectedIndex);
		}

	}

	/**
	 * Returns the decoded state of a mission row, or -1 for any index outside 0..307.
	 */
	public static int getMissionState(int missionIndex) {
		if (missionIndex >= 0 && missionIndex < 308) {
			return GameScreen.sameValueAlt(IceAgeCanvas.taskStates[missionIndex][0]);
		} else {
			return -1;
		}
	}

	/**
	 * Accepts the mission a unit offers: only when the unit has one selected and it is still in
	 * state 0. The unit is cleared, the mission becomes current, stage 10 is advanced if active,
	 * and the world switches to state 12.
	 */
	public static void offerTask(Roamer unit) {
		int selectedSlot;
		if ((selectedSlot = unit.selectedSlot) == -1) {
			return;
		} else if (getMissionState(selectedSlot) != 0) {
			return;
		} else {
			unit.setSelected(false, -1);
			setCurrentMission(selectedSlot);
			IceAgeCanvas.logMessage("Mis_AcceptTask index=" + selectedSlot);
			if (GameController3.isStage(10)) {
				GameController3.advanceStage();
			}

			GameWorld.changeState(12);
		}
	}

	/**
	 * Creates 308 mission rows of five encoded fields: field 0 holds -1, the locked state, and
	 * fields 1 to 4 hold 0 for both counters and the reward flag.
	 */
	public static void initTaskStates() {
		if (IceAgeCanvas.altTexts) {
			;
		}

		IceAgeCanvas.taskStates = new int[308][5];
		int count = IceAgeCanvas.taskStates.length;

		for (int index = 0; index < count; ++index) {
			IceAgeCanvas.taskStates[index][0] = GameScreen.sameValue(-1);

			for (int field = 0; field < 5; ++field) {
				if (field != 0) {
					IceAgeCanvas.taskStates[index][field] = GameScreen.sameValue(0);
				}
			}
		}

	}

	private static void showMissionBasePanel() {
		MapController.drawLayer(49, 0, 1, 0, 0, -1, -1);
	}

	/**
	 * Draws screen 8 the same way as drawScrollList but from layer 55: elements 22 and 23 get
	 * their text id in field 11 first, the second one chosen by altTexts, and element 9 is drawn
	 * at scale 50. The scrollbar follows basicInfoScrollY.
	 */
	private static void drawRewardList() {
		IceAgeCanvas.drawButtonRange(Platform.graphics, 54, 0, 4, IceAgeCanvas.hoverButton, true);
		Platform.setClip(IceAgeCanvas.clipRect[0], IceAgeCanvas.clipRect[1], IceAgeCanvas.clipRect[2], IceAgeCanvas.clipRect[3]);

		for (int element = IceAgeCanvas.pageStart + 1; element <= IceAgeCanvas.pageStart + 3; ++element) {
			IceAgeCanvas.drawLabel(Platform.graphics, IceAgeCanvas.getText(43), 55, 0);
			short kind;
			short elementTop = 0;
			short anchorTop = 0;
			if ((kind = IceAgeCanvas.layouts[55][element][0]) == 3) {
				if (element != IceAgeCanvas.pageStart + 1) {
					if (element == IceAgeCanvas.pageStart + 2) {
						elementTop = IceAgeCanvas.layouts[55][element][3];
						anchorTop = IceAgeCanvas.layouts[55][2][3];
					}
				} else {
					elementTop = IceAgeCanvas.layouts[55][element][3];
					anchorTop = IceAgeCanvas.layouts[55][1][3];
				}
			} else if (kind == 2) {
				elementTop = IceAgeCanvas.layouts[55][element][3];
				anchorTop = IceAgeCanvas.layouts[55][3][3];
			}

			if (kind == 3) {
				if (element != 22) {
					if (element == 23) {
						if (IceAgeCanvas.altTexts) {
							GameController.setTileValue(55, element, 11, 267);
						} else {
							GameController.setTileValue(55, element, 11, 271);
						}
					}
				} else {
					GameController.setTileValue(55, element, 11, 266);
				}

				IceAgeCanvas.drawText(Platform.graphics, null, 55, element, 0, anchorTop - elementTop);
			} else if (kind == 2) {
				if (element == 9) {
					Platform.beginScale(18);
					Platform.applyScale(18, 1, 50);
					GameController.drawSprite(Platform.graphics, 55, element, false, 0, anchorTop - elementTop);
					Platform.endScale(18);
				} else {
					GameController.drawSprite(Platform.graphics, 55, element, false, 0, anchorTop - elementTop);
				}
			}

			String pageText = IceAgeCanvas.pageStart / 3 + 1 + " / " + IceAgeCanvas.pageCount;
			IceAgeCanvas.drawLabel(Platform.graphics, pageText, 55, 43);
			if (IceAgeCanvas.pageStart / 3 + 1 == 1) {
				GameController.drawSprite(Platform.graphics, 54, 7, false, 0, 0);
			} else if (IceAgeCanvas.pageStart / 3 + 1 == IceAgeCanvas.pageCount) {
				GameController.drawSprite(Platform.graphics, 54, 8, false, 0, 0);
			} else {
				GameController.drawSprite(Platform.graphics, 54, 7, false, 0, 0);
				GameController.drawSprite(Platform.graphics, 54, 8, false, 0, 0);
			}
		}

		Platform.setClip(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
		int barOffset = 1 * IceAgeCanvas.basicInfoScrollY * IceAgeCanvas.scaleValue / IceAgeCanvas.basicInfoRange;
		GameController.drawSprite(Platform.graphics, 54, 10, false, 0, 0);
		GameController.drawSprite(Platform.graphics, 54, 11, false, 0, barOffset);
	}

	/**
	 * Switches the menu screen and clears the hover. Entry setup runs only here: screens 2 and 6
	 * restore volumes, 3 sets its list, 4 lays out the result text, and 8 to 10 reset scrolling
	 * and page counts.
	 */
	private static void setScreen(int screen) {
		IceAgeCanvas.screenId = screen;
		IceAgeCanvas.hoverButton = -1;
		switch (IceAgeCanvas.screenId) {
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
	 * Types 25 and 26 react to trigger 1; every other type reacts only to a trigger equal to
	 * itself.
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
		IceAgeCanvas.mapTarget = null;
	}

	public static boolean isTurnState(int state) {
		if (IceAgeCanvas.turnState == state) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Ending the turn also clears lastEventId and stepReady, which advanceTurn keeps.
	 */
	public static void cancelTurn() {
		setTurnState(-1);
	}

	/**
	 * Places the guide cursor and menus for the current guided step. With no turn or no mission it
	 * starts mission 0's turn, but only when canAdvanceMission holds. The step work runs only for
	 * a listed mission in state 2; each mission checks its steps in order and acts on the first
	 * that matches.
	 */
	static void checkIntroComplete() {
		if (!IceAgeCanvas.missionPaused && !GameScreen.isModeActive) {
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
					IceAgeCanvas.queueMenu(activeIndex, 3, -10, 0);
				} else if (isTurnState(2)) {
					// Mission 0 step 2 uses the mission's first target item and moves on without
					// waiting for input.
					GameController3.useItem(IceAgeCanvas.taskArray[getCurrentMissionIndex()][19]);
					advanceTurn();
				}
				break;
			case 1:
				// While quickAdvance is set on screen 8, mission 1 jumps straight to step 4 from
				// any earlier step.
				if (IceAgeCanvas.quickAdvance && GameController.isScreen(8) && getTurnState() < 4) {
					setTurnState(4);
				}

				if (isTurnState(0)) {
					moveCursorToRect(8, 40, 1);
					queueMenuAt(activeIndex, 3);
				} else if (isTurnState(1)) {
					moveCursorToRect(8, 38, 3);
					queueMenuAt(activeIndex, 3);
				} else if (isTurnState(2) && IceAgeCanvas.busyStage != 7) {
					moveCursorToRect(26, 0, 2);
					if (IceAgeCanvas.turnPending || IceAgeCanvas.popupCount != 0) {
						queueMenuAt(activeIndex, 3);
					}
				} else if (isTurnState(3)) {
					moveCursorToRect(29, 17, 2);
				} else if (isTurnState(4)) {
					moveCursorToRect(26, 0, 2);
					if (IceAgeCanvas.turnPending || IceAgeCanvas.popupCount != 0) {
						queueMenuAt(activeIndex, 3);
					}
				} else if (isTurnState(5)) {
					moveCursorToRect(26, 14, 2);
					if (IceAgeCanvas.turnPending || IceAgeCanvas.popupCount != 0) {
						queueMenuAt(activeIndex, 3);
					}
				} else if (isTurnState(6) && GameController.isScreen(7) && !GameWorld.isAtBaseLevel()) {
					GameController3.showPopupAt(IceAgeCanvas.menuX, IceAgeCanvas.menuY - 25, 1);
					IceAgeCanvas.queueMenu(activeIndex, 1, 0, 0);
				}

				// Sprite 30 of layer 26 is drawn at every step of mission 1, including steps with
				// no cursor.
				GameController.drawSprite(Platform.graphics, 26, 30, false, 0, 0);
				break;
			case 2:
				if (isTurnState(0)) {
					activateFirstReadySlot();
					IceAgeCanvas.queueMenu(activeIndex, 3, 0, -50);
				}
				break;
			case 3:
				if (isTurnState(0) && canAdvanceMission()) {
					moveCursorToRect(8, 20, 2);
					IceAgeCanvas.turnPending = true;
				} else if (isTurnState(1)) {
					if (IceAgeCanvas.currentState == 18 && !IceAgeCanvas.turnPending) {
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
				} else if (isTurnState(2) && IceAgeCanvas.busyStage != 7 && (IceAgeCanvas.turnPending || IceAgeCanvas.popupCount != 0)) {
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
				} else if (isTurnState(2) && IceAgeCanvas.busyStage != 7) {
					moveCursorToRect(26, 0, 2);
					queueMenuAt(activeIndex, 1);
				} else if (isTurnState(3)) {
					if (IceAgeCanvas.stepReady) {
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
					IceAgeCanvas.queueMenu(activeIndex, 1, 0, 0);
				}
				break;
			case 7:
				if ((isTurnState(0) || isTurnState(1)) && GameWorld.isAtBaseLevel() && IceAgeCanvas.currentState == 0) {
					queueMenuAt(activeIndex, 3);
				}
				break;
			case 8:
				if (isTurnState(0)) {
					moveCursorToRect(8, 40, 3);
				} else if (isTurnState(1)) {
					moveCursorToRect(8, 38, 3);
				} else if (isTurnState(2) && IceAgeCanvas.busyStage != 7) {
					moveCursorToRect(26, 0, 2);
				} else if (isTurnState(3)) {
					moveCursorToRect(26, 14, 2);
				} else if (isTurnState(4) || isTurnState(5)) {
					queueMenuAt(activeIndex, 1);
				} else if (isTurnState(6)) {
					IceAgeCanvas.foundActor = ActorLinker.findActor(IceAgeCanvas.buildingTable[22][0]);
					if (null != IceAgeCanvas.foundActor) {
						int[] bounds = new int[4];
						IceAgeCanvas.foundActor.getBoundsInto(bounds);
						GameController.centerOnPoint(700, (bounds[2] + bounds[0]) / 2, (bounds[3] + bounds[1]) / 2);
						centerOnTarget(IceAgeCanvas.foundActor);
					}
				}
				break;
			case 9:
				if (isTurnState(0)) {
					// Mission 9 step 0 looks for the first tab-1 item with at least one actor and
					// item level 0, and cancels the turn when rows 0 to 42 hold none. Example: row
					// 0 has no actor, row 1 has an actor at level 1, row 2 has one at level 0, so
					// row 2 is picked.
					int index = slotRangeStart[1];
					short slotId;

					for (slotId = IceAgeCanvas.itemTable[index][0]; ActorStats.countActors(slotId) <= 0 || GameController3.getItemLevel(slotId) > 0; slotId = IceAgeCanvas.itemTable[index][0]) {
						++index;
						if (index > slotRangeEnd[1]) {
							cancelTurn();
							return;
						}
					}

					if (IceAgeCanvas.currentState == 0) {
						VillageObject actor;
						if ((actor = ActorLinker.findActor(slotId)) == null) {
							return;
						}

						actor.getCornerA(IceAgeCanvas.cursorRect);
						GameController3.showPopupAt(GameWorld.worldToViewX(IceAgeCanvas.cursorRect[0]), GameWorld.worldToViewY(IceAgeCanvas.cursorRect[1]) - IceAgeCanvas.labelHeight / 2, 1);
						// The camera centres on the actor only once; cameraLocked stays set until
						// mission 7 clears it or another step changes it.
						if (!IceAgeCanvas.cameraLocked) {
							GameController.centerOn(IceAgeCanvas.cursorRect[0], IceAgeCanvas.cursorRect[1]);
							IceAgeCanvas.cameraLocked = !IceAgeCanvas.cameraLocked;
						}

						queueMenuAt(activeIndex, 1);
					}
				} else if (isTurnState(1)) {
					if (IceAgeCanvas.currentState == 13) {
						GameController.applyArrayOffset(IceAgeCanvas.cursorRect, 16, 13, false);
						GameController3.showPopupAt(IceAgeCanvas.cursorRect[2], (IceAgeCanvas.cursorRect[1] + IceAgeCanvas.cursorRect[3]) / 2, 2);
						GameController3.resetSelectionState();
					}
				} else if (isTurnState(2) && IceAgeCanvas.currentState == 2) {
					moveCursorToRect(12, 10, 3);
					IceAgeCanvas.highlightCell(MapController.getCurrentTab(), 0);
					if (IceAgeCanvas.turnPending || !IceAgeCanvas.hasQueuedAction) {
						IceAgeCanvas.queueMenu(activeIndex, 1, 0, 50);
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
				} else if (isTurnState(2) && IceAgeCanvas.busyStage != 7) {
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
	 * Sets introShown once, when guided mission 3 is current and mission 0 is in state 1;
	 * canAdvanceMission needs this flag.
	 */
	private static void checkAutoCompleteTail() {
		if (findActiveMissionIndex() == 3 && 1 == GameScreen.sameValueAlt(IceAgeCanvas.taskStates[0][0]) && !IceAgeCanvas.introShown) {
			IceAgeCanvas.introShown = true;
			GameController2.clearMoveWait();
			GameController2.cancelPendingMove();
		}

	}

	/**
	 * Needs village state 0 plus the intro, guide-done and tasks flags.
	 */
	public static boolean canAdvanceMission() {
		if (0 == IceAgeCanvas.currentState) {
			if (IceAgeCanvas.introShown && IceAgeCanvas.tutorialDone && IceAgeCanvas.bonusClaimed) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Linear search for the row holding a mission id, skipping null rows; -1 when absent.
	 */
	private static int findMissionIndex(int missionId) {
		for (int index = 0; index < IceAgeCanvas.taskArray.length; ++index) {
			if (IceAgeCanvas.taskArray[index] != null && IceAgeCanvas.taskArray[index][0] == missionId) {
				return index;
			}
		}

		return -1;
	}

	/**
	 * Draws the pause menu after beginFrame; screens 1 and 5 draw nothing but the background, and
	 * screenId -1 draws only that.
	 */
	public static void renderScreen() {
		beginFrame();
		switch (IceAgeCanvas.screenId) {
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
	 * Runs once per run, guarded by layoutDone. Without the visible feature, buttons 24 and 25 of
	 * layer 43 get field 2 set to twice the screen width; without feature support, buttons 22 to
	 * 24 are treated the same and elements 5 to 16 have field 3 moved by half of sprite 18's
	 * border width.
	 */
	private static void initLayoutOnce() {
		if (IceAgeCanvas.layoutDone) {
			return;
		} else {
			if (!Platform.isFeatureVisible()) {
				GameController.setTileValue(43, 24, 2, Platform.getScreenWidth() * 2);
				GameController.setTileValue(43, 25, 2, Platform.getScreenWidth() * 2);
			}

			int halfWidth = IceAgeCanvas.sprites[18].borderRight(20) >> 1;
			if (!Platform.isFeatureSupported()) {
				GameController.setTileValue(43, 22, 2, Platform.getScreenWidth() * 2);
				GameController.setTileValue(43, 23, 2, Platform.getScreenWidth() * 2);
				GameController.setTileValue(43, 24, 2, Platform.getScreenWidth() * 2);

				for (int element = 5; element <= 16; ++element) {
					IceAgeCanvas.layouts[43][element][3] += halfWidth;
				}
			}

			IceAgeCanvas.layoutDone = true;
		}
	}

	/**
	 * Resets all three scroll lists to the top and computes each limit as clipRect[0] +
	 * clipRect[3] - 10 minus the content height. Example: 20 + 260 - 10 = 270 against a height of
	 * 600 gives -330. pagedInfoHeight is taken from element 20 here, while loadLayoutConstants
	 * reads element 32.
	 */
	private static void initScrollBounds() {
		IceAgeCanvas.basicInfoHeight = GameController.getTileValue(55, 5, 3) + GameController.getTileValue(55, 5, 6);
		IceAgeCanvas.pagedInfoHeight = GameController.getTileValue(56, 20, 3) + GameController.getTileValue(56, 20, 6);
		IceAgeCanvas.extraInfoHeight = GameController.getTileValue(57, 14, 3) + GameController.getTileValue(57, 14, 6);
		IceAgeCanvas.basicInfoRange = IceAgeCanvas.clipRect[0] + IceAgeCanvas.clipRect[3] - 10 - IceAgeCanvas.basicInfoHeight;
		IceAgeCanvas.pagedInfoRange = IceAgeCanvas.clipRect[0] + IceAgeCanvas.clipRect[3] - 10 - IceAgeCanvas.pagedInfoHeight;
		IceAgeCanvas.extraInfoRange = IceAgeCanvas.clipRect[0] + IceAgeCanvas.clipRect[3] - 10 - IceAgeCanvas.extraInfoHeight;
		IceAgeCanvas.basicInfoScrollY = 0;
		IceAgeCanvas.basicInfoTargetY = 0;
		IceAgeCanvas.basicInfoFlinging = false;
		IceAgeCanvas.pagedInfoScrollY = 0;
		IceAgeCanvas.pagedInfoTargetY = 0;
		IceAgeCanvas.pagedInfoFlinging = false;
		IceAgeCanvas.extraInfoScrollY = 0;
		IceAgeCanvas.extraInfoTargetY = 0;
		IceAgeCanvas.extraInfoFlinging = false;
		// scrollPage limits pageStart to (pageCount - 1) * 3 using these counts: 13 pages give
		// a limit of 36, 5 pages give 12.
		if (IceAgeCanvas.screenId == 8) {
			IceAgeCanvas.pageCount = 13;
		} else if (IceAgeCanvas.screenId == 10) {
			IceAgeCanvas.pageCount = 5;
		}

	}

	/**
	 * Returns an objective's progress. Kinds 10, 16, 22, 25 and 26 read a live value, kinds
	 * without a case use the stored counter, and the larger of live and stored wins. Example: kind
	 * 25 with target -1 counts 3 matching actors against a stored 5 and returns 5. A
	 * missionOverride of -1 means the current mission; with no current mission the result is -1.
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
				kind = IceAgeCanvas.taskArray[missionIndex][13];
				target = IceAgeCanvas.taskArray[missionIndex][19];
				limit = IceAgeCanvas.taskArray[missionIndex][16];
				stored = GameScreen.sameValueAlt(IceAgeCanvas.taskStates[missionIndex][1]);
			} else {
				kind = IceAgeCanvas.taskArray[missionIndex][14];
				target = IceAgeCanvas.taskArray[missionIndex][20];
				limit = IceAgeCanvas.taskArray[missionIndex][17];
				stored = GameScreen.sameValueAlt(IceAgeCanvas.taskStates[missionIndex][2]);
			}

			switch (kind) {
			case 10:
				if (target == 1) {
					value = VillageSave.computeStatRank(0);
				} else if (target == 2) {
					value = VillageSave.computeStatRank(1);
				} else if (target == 3) {
					value = VillageSave.computeStatRank(3);
				} else if (target == 4) {
					value = VillageSave.computeStatRank(2);
				} else if (target == 5) {
					value = VillageSave.computeStatRank(4);
				}
				break;
			case 16:
				value = GameScreen.getStat(3);
				break;
			case 22:
				value = GameScreen.getStat(0);
				break;
			case 25:
				if (-1 != target) {
					value = ActorStats.countActors(target);
				} else {
					value = ActorStats.countMatching(2);
				}
				break;
			case 26:
				if (-1 != target) {
					value = ActorStats.countActors(target);
				} else {
					value = ActorStats.countMatching(4);
				}
				break;
			default:
				value = stored;
			}

			if (stored > value) {
				value = stored;
			}

			// The value is capped at the limit only when MapController.typeOf(target) is 2. Other targets
			// may report more than the limit.
			if (2 == MapController.typeOf(target) && value > limit) {
				value = limit;
			}

			return value;
		}
	}

	/**
	 * Clears the current mission, which empties slotEntries, and reopens the menu unless it is
	 * already open.
	 */
	public static void resetAndReload() {
		setCurrentMission(-1);
        GameController2.resetSelectionAll();
		if (!IceAgeCanvas.missionPaused) {
			startMission();
		}

	}

	private static void queueMenuAt(int menu, int mode) {
		IceAgeCanvas.queueMenu(menu, mode, 0, 0);
	}

	/**
	 * Gives the three support-address buttons of layer 43 a field 2 value of twice the screen
	 * width when the URL-SUPPORT property is missing, "0" or empty.
	 */
	private static void hideUnsupportedButtons() {
		String urlSupport = Platform.midlet.getAppProperty("URL-SUPPORT");
		if (urlSupport == null || Platform.midlet.getAppProperty("URL-SUPPORT").equals("0")
				|| Platform.midlet.getAppProperty("URL-SUPPORT").equals("")) {
			GameController.setTileValue(43, 5, 2, Platform.getScreenWidth() * 2);
			GameController.setTileValue(43, 6, 2, Platform.getScreenWidth() * 2);
			GameController.setTileValue(43, 7, 2, Platform.getScreenWidth() * 2);
		}

	}

	private static void showSummaryAlt() {
		MapController.drawLayer(68, 3, 3, 0, 0, -1, -1);
	}

	/**
	 * Sends the camera to the target's actor when it has one, otherwise opens and preselects the
	 * map item.
	 */
	private static void drawEntryByKind(int target) {
		IceAgeCanvas.foundActor = ActorLinker.findActor(target);
		if (null != IceAgeCanvas.foundActor) {
			GameWorld.changeState(0);
			int[] rect = new int[4];
			IceAgeCanvas.foundActor.getBoundsInto(rect);
			GameController.centerOnPoint(700, (rect[2] + rect[0]) / 2, (rect[3] + rect[1]) / 2);
			centerOnTarget(IceAgeCanvas.foundActor);
		} else {
			MapController.activateItem(target);
			MapController.setPendingSelection(target);
		}

	}

	/**
	 * Completes at most one mission per call: the first in state 2 whose limits are met, where -1
	 * means no limit, goes to state 3 and is stored in pendingMission. Example: limits 5 and -1
	 * with progress 5 complete whatever the second value. Nothing is checked while pendingMission
	 * is set.
	 */
	public static void showSlotPendingAll() {
		if (-1 != IceAgeCanvas.pendingMission) {
			return;
		} else {

			for (int index = 0; index < IceAgeCanvas.taskStates.length; ++index) {
				if (getMissionState(index) == 2) {
					int firstLimit = IceAgeCanvas.taskArray[index][16];
					int secondLimit = IceAgeCanvas.taskArray[index][17];
					int firstValue = computeSlotValue(0, index);
					int secondValue = computeSlotValue(1, index);
					if ((-1 == firstLimit || firstLimit <= firstValue) && (-1 == secondLimit || secondLimit <= secondValue)) {
						setMissionState(index, 3);
						IceAgeCanvas.pendingMission = index;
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

	/**
	 * Screens 8 to 10 return to screen 3 on key 19 or on item 2 with confirm; hoverButton copies
	 * selectedItem, which this method does not update, and scrollPage handles paging.
	 */
	private static void handleMenuNavInput() {
		int keyAction;
		if ((keyAction = Platform.getLastKey()) == 19) {
			GameController3.queueMessage(65);
			setScreen(3);
			return;
		}

		IceAgeCanvas.hoverButton = IceAgeCanvas.selectedItem;
		if (IceAgeCanvas.selectedItem != -1 && (keyAction == 11 || keyAction == 5)) {
			switch (IceAgeCanvas.selectedItem) {
			case 2:
				GameController3.queueMessage(65);
				setScreen(3);
				break;
			default:
				break;
			}
		}

		scrollPage();
	}

	/**
	 * The full-objective graphic, element 9 of layer 52, is drawn only once the slot has reached
	 * its limit.
	 */
	private static void drawSlotGraphic(int slot) {
		if (!isSlotFull(slot)) {
			return;
		}
		int missionIndex = getCurrentMissionIndex();
		int offsetY = 0;
		if (IceAgeCanvas.taskArray[missionIndex][14] != -1) {
			if (slot == 0) {
				offsetY = -27;
			} else if (slot == 1) {
				offsetY = 53;
			}
		}

		MapController.drawLayer(52, 9, 9, 0, offsetY, slot, -1);
	}

	private static void showMissionBasePanelAll() {
		showMainPanel();
		showSummaryPanels();
		initSpriteSlots();
	}

	/**
	 * Text 265 is drawn only for the selected objective, while elements 10 to 13 are drawn for
	 * every usable one.
	 */
	private static void drawSlotLabel(int slot) {
		if (!canUseSlot(slot)) {
			return;
		}
		int missionIndex = getCurrentMissionIndex();
		int offsetY = 0;
		if (IceAgeCanvas.taskArray[missionIndex][14] != -1) {
			if (slot == 0) {
				offsetY = -27;
			} else if (slot == 1) {
				offsetY = 53;
			}
		}

		String label = IceAgeCanvas.getText(265);
		if (slot == IceAgeCanvas.selectedIndex) {
			IceAgeCanvas.drawLabel(Platform.graphics, label, 52, 14);
		}

		MapController.drawLayer(52, 10, 13, 0, offsetY, slot, -1);
	}

	/**
	 * True for states 1 to 4; unknown ids and missions in states -1 or 0 give false.
	 */
	public static boolean hasMissionStarted(int missionId) {
		if (getMissionStatus(missionId) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Gives layout 45 elements 7 and 8 a field 2 value of twice the screen width.
	 */
	private static void showMissionFrames() {
		GameController.setTileValue(45, 7, 2, Platform.getScreenWidth() * 2);
		GameController.setTileValue(45, 8, 2, Platform.getScreenWidth() * 2);
	}

	/**
	 * Pauses play, saves the player mode (restored in resetMissionStateAndSelect) and mutes both
	 * volumes while the menu is open. Layout constants are loaded before buttons
	 * are hidden.
	 */
	public static void startMission() {
		GameScreen.saveMode();
		IceAgeCanvas.missionPaused = true;
		IceAgeCanvas.screenId = 0;
		IceAgeCanvas.hoverButton = -1;
		IceAgeCanvas.musicVolume = 0;
		IceAgeCanvas.effectVolume = 0;
		// Touch points start fresh so a drag from before the menu opened cannot leak into its
		// scrolling.
		IceAgeCanvas.touchPos = new int[2];
		IceAgeCanvas.touchPosPrev = new int[2];
		IceAgeCanvas.basicInfoScrollY = 0;
		IceAgeCanvas.pagedInfoScrollY = 0;
		IceAgeCanvas.extraInfoScrollY = 0;
		IceAgeCanvas.resultScrollY = 0;
		IceAgeCanvas.overlayActive = false;
		loadLayoutConstants();
        GameController2.resetSelectionAll();
		GameController2.releaseKey(45);
		GameController3.queueMessage(79);
		// Builds the main list here as well, so the first frame already has it;
		// handleMainMenuInput applies the same marks when it rebuilds.
		ShopMenu.setItemList(0, new int[] { 5, 8, 11, 14, 22, 20 }, 6, 0);
		if (Platform.midlet.getAppProperty("URL-SUPPORT") == null
				|| Platform.midlet.getAppProperty("URL-SUPPORT").equals("0")
				|| Platform.midlet.getAppProperty("URL-SUPPORT").equals("")) {
			ShopMenu.markItemDone(5, true);
		}

		if (!Platform.isFeatureSupported()) {
			ShopMenu.markItemDone(22, true);
		}

		// These three calls need the layout values in place, so they follow loadLayoutConstants.
		hideUnsupportedButtons();
		showMissionFrames();
		initLayoutOnce();
	}

	public static void clearSpriteSlots() {
		IceAgeCanvas.slotSprites = null;
	}

	public static int getCurrentMissionIndex() {
		return IceAgeCanvas.currentMission;
	}

	/**
	 * An objective is full only when its limit is above 0 and its progress has reached it.
	 * Example: limit 5 with progress 5 is full; a limit of -1 or 0 is never full.
	 */
	public static boolean isSlotFull(int slot) {
		int missionIndex = getCurrentMissionIndex();
		boolean full = false;
		int limit = -1;
		if (0 == slot) {
			limit = IceAgeCanvas.taskArray[missionIndex][16];
		} else if (1 == slot) {
			limit = IceAgeCanvas.taskArray[missionIndex][17];
		}

		int value = computeSlotValue(slot, -1);
		if (limit > 0 && value >= limit) {
			full = true;
		}

		return full;
	}

	/**
	 * Reads the menu rectangles from fields 2, 3, 5 and 6 of their layout elements, reusing the
	 * arrays once created. scaleValue takes the scrollbar's fourth value, the size the scroll
	 * offsets are scaled onto.
	 */
	private static void loadLayoutConstants() {
		if (null == IceAgeCanvas.sfxBarRect) {
			IceAgeCanvas.sfxBarRect = new int[4];
		}

		IceAgeCanvas.sfxBarRect[0] = GameController.getTileValue(53, 8, 2);
		IceAgeCanvas.sfxBarRect[1] = GameController.getTileValue(53, 8, 3);
		IceAgeCanvas.sfxBarRect[2] = GameController.getTileValue(53, 8, 5);
		IceAgeCanvas.sfxBarRect[3] = GameController.getTileValue(53, 8, 6);
		if (null == IceAgeCanvas.musicBarRect) {
			IceAgeCanvas.musicBarRect = new int[4];
		}

		IceAgeCanvas.musicBarRect[0] = GameController.getTileValue(53, 16, 2);
		IceAgeCanvas.musicBarRect[1] = GameController.getTileValue(53, 16, 3);
		IceAgeCanvas.musicBarRect[2] = GameController.getTileValue(53, 16, 5);
		IceAgeCanvas.musicBarRect[3] = GameController.getTileValue(53, 16, 6);
		if (null == IceAgeCanvas.toggleRect) {
			IceAgeCanvas.toggleRect = new int[4];
		}

		IceAgeCanvas.toggleRect[0] = GameController.getTileValue(46, 2, 2);
		IceAgeCanvas.toggleRect[1] = GameController.getTileValue(46, 2, 3);
		IceAgeCanvas.toggleRect[2] = GameController.getTileValue(46, 2, 5);
		IceAgeCanvas.toggleRect[3] = GameController.getTileValue(46, 2, 6);
		if (null == IceAgeCanvas.clipRect) {
			IceAgeCanvas.clipRect = new int[4];
		}

		IceAgeCanvas.clipRect[0] = GameController.getTileValue(54, 9, 2);
		IceAgeCanvas.clipRect[1] = GameController.getTileValue(54, 9, 3);
		IceAgeCanvas.clipRect[2] = GameController.getTileValue(54, 9, 5);
		IceAgeCanvas.clipRect[3] = GameController.getTileValue(54, 9, 6);
		IceAgeCanvas.basicInfoHeight = GameController.getTileValue(55, 5, 3) + GameController.getTileValue(55, 5, 6);
		IceAgeCanvas.pagedInfoHeight = GameController.getTileValue(56, 32, 3) + GameController.getTileValue(56, 32, 6);
		IceAgeCanvas.extraInfoHeight = GameController.getTileValue(57, 14, 3) + GameController.getTileValue(57, 14, 6);
		IceAgeCanvas.resultHeight = GameController.getTileValue(59, 2, 3) + GameController.getTileValue(59, 2, 6);
		if (null == IceAgeCanvas.scrollbarRect) {
			IceAgeCanvas.scrollbarRect = new int[4];
		}

		IceAgeCanvas.scrollbarRect[0] = GameController.getTileValue(54, 12, 2);
		IceAgeCanvas.scrollbarRect[1] = GameController.getTileValue(54, 12, 3);
		IceAgeCanvas.scrollbarRect[2] = GameController.getTileValue(54, 12, 5);
		IceAgeCanvas.scrollbarRect[3] = GameController.getTileValue(54, 12, 6);
		IceAgeCanvas.scaleValue = IceAgeCanvas.scrollbarRect[3];
	}

	/**
	 * The start screen lists items 1, 3 and 5 and puts the cursor on the first.
	 */
	private static void setDefaultSelection() {
		ShopMenu.setItemList(0, new int[] { 1, 3, 5 }, 2, 0);
		IceAgeCanvas.selectedIndex = 0;
	}

	private static void showBasePanelsAlt() {
		showMissionBasePanel();
		MapController.drawLayer(51, 0, 4, 0, 0, -1, -1);
		showBasePanels();
	}

	/**
	 * Every step change marks the turn pending and clears popup offsets and pendingTarget; only -1
	 * also clears lastEventId and stepReady.
	 */
	public static void setTurnState(int state) {
		IceAgeCanvas.turnPending = true;
		IceAgeCanvas.turnState = state;
		if (state == -1) {
			IceAgeCanvas.lastEventId = -1;
			IceAgeCanvas.stepReady = false;
		}

		IceAgeCanvas.popupOffsetX = 0;
		IceAgeCanvas.popupOffsetY = 0;
		IceAgeCanvas.pendingTarget = -1;
	}

	/**
	 * Draws screen 3: the backdrop, buttons 0 to 6 of layer 47 and buttons 2 and 3 of layer 44,
	 * each highlighted when hovered.
	 */
	private static void drawOptionsCheckboxes() {
		GameController.drawSprite(Platform.graphics, 44, 0, false, 0, 0);
		IceAgeCanvas.drawButtonRange(Platform.graphics, 47, 0, 6, IceAgeCanvas.hoverButton, true);
		IceAgeCanvas.drawButton(Platform.graphics, 44, 2, IceAgeCanvas.hoverButton == 2, false);
		IceAgeCanvas.drawButton(Platform.graphics, 44, 3, IceAgeCanvas.hoverButton == 3, false);
	}

	/**
	 * Draws the panel that matches the current mission's state; any state outside 0 to 4 sends the
	 * world back to state 0.
	 */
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
				GameWorld.changeState(0);
			}

		}
	}

	/**
	 * Returns the reward still open for an objective, scaled down by progress and kept within
	 * 0..maxReward. Example: reward 100, limit 4, progress 1 gives 100 - 1 * 100 / 4 = 75;
	 * progress 4 gives 0. Slot 0 uses computeSlotValue, slot 1 only the stored counter.
	 */
	public static int getSlotProgress(int slot) {
		int current;
		int maxReward = 0;
		int limit = 0;
		int missionIndex = getCurrentMissionIndex();
		if (slot == 0) {
			current = computeSlotValue(slot, -1);
			maxReward = IceAgeCanvas.taskArray[missionIndex][28];
			limit = IceAgeCanvas.taskArray[missionIndex][16];
		} else {
			current = GameScreen.sameValueAlt(IceAgeCanvas.taskStates[missionIndex][2]);
			maxReward = IceAgeCanvas.taskArray[missionIndex][29];
			limit = IceAgeCanvas.taskArray[missionIndex][17];
		}

		int remaining = maxReward - current * maxReward / limit;
		if (remaining < 0) {
			remaining = 0;
		} else if (remaining > maxReward) {
			remaining = maxReward;
		}

		if (IceAgeCanvas.debugFreeze && remaining == -1) {
			remaining = 0;
		}

		return remaining;
	}

	/**
	 * Always false, so every timer test in updateMissionStates takes its false branch.
	 */
	public static boolean hasNoTimer() {
		return false;
	}

	/**
	 * False both for unknown ids and for missions still locked at -1, since getMissionStatus
	 * returns -1 for both.
	 */
	public static boolean hasState(int missionId) {
		if (getMissionStatus(missionId) != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Cancels the guided turn on back input (unless not restricted is false or the state is 12),
	 * and when an objective is already full while the map is shown.
	 */
	static void handleAutoAdvance() {
		if (IceAgeCanvas.missionPaused) {
			return;
		}

		// Only a running turn of a listed mission in state 2 is checked further.
		if (!isTurnState(-1) && -1 != getCurrentMissionIndex()) {
			int activeIndex;
			if (-1 == (activeIndex = findActiveMissionIndex())) {
				return;
			}

			if (2 != getMissionState(getCurrentMissionIndex())) {
				return;
			}

			if (!GameController3.isPaused() && IceAgeCanvas.backRequested && IceAgeCanvas.currentState != 12) {
				GameController3.queueMessage(65);
				cancelTurn();
				return;
			}

			if (getMissionState(getCurrentMissionIndex()) >= 3) {
				cancelTurn();
				return;
			}

			// A full objective ends the guided turn only while the map is shown at the base level.
			if (isSlotFull(0) || isSlotFull(1)) {
				if (GameWorld.isAtBaseLevel()) {
					cancelTurn();
					return;
				}
			}

			switch (activeIndex) {
			// Mission 2 advances from step 0 only when layout is idle, the map is shown and
			// the village state is 0. Any later step cancels the turn.
			case 2:
				if (isTurnState(0)) {
					if (GameController.isReady() && GameWorld.isAtBaseLevel() && IceAgeCanvas.currentState == 0) {
						advanceTurn();
					}
				} else {
					cancelTurn();
				}
				break;
			case 3:
				break;
			// Mission 7 step 0 advances once layout is ready on the map in village state 0. Step
			// 1, once ready, advances and releases the camera lock under the same conditions and
			// cancels otherwise. Any later step cancels as soon as the map or state 0 is left.
			case 7:
				if (isTurnState(0)) {
					if (GameController.isReady() && GameWorld.isAtBaseLevel() && IceAgeCanvas.currentState == 0) {
						advanceTurn();
						return;
					}
				} else if (isTurnState(1)) {
					if (GameController.isReady()) {
						if (GameController.isReady() && GameWorld.isAtBaseLevel() && IceAgeCanvas.currentState == 0) {
							IceAgeCanvas.cameraLocked = false;
							advanceTurn();
						} else {
							cancelTurn();
						}
					}
				} else {
					if (GameWorld.isAtBaseLevel() && IceAgeCanvas.currentState == 0) {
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

	/**
	 * Looks up a mission by id and returns its decoded state, or -1 when the id is unknown.
	 */
	public static int getMissionStatus(int missionId) {
		int index;
		if ((index = findMissionIndex(missionId)) >= 0 && index < 308) {
			return GameScreen.sameValueAlt(IceAgeCanvas.taskStates[index][0]);
		} else {
			return -1;
		}
	}

	/**
	 * Handles screens 2 and 6 with the list {1, 9}: item 1 toggles sound, item 9 toggles music,
	 * and item 17, reachable by touching layer 53 element 17, returns to the main menu. Each
	 * toggle saves the option record at once.
	 */
	private static void handleMusicToggleInput() {
		int keyAction;
		if ((keyAction = Platform.getLastKey()) == 19) {
			GameController3.queueMessage(65);
			VillageSave.saveOptionRecord();
			setScreen(0);
			GameController2.resetSelectionAll();
		} else {
			if (ShopMenu.moveCursor()) {
				IceAgeCanvas.selectedItem = IceAgeCanvas.items[IceAgeCanvas.selectedIndex];
			}

			if (IceAgeCanvas.selectedItem != -1) {
				IceAgeCanvas.hoverButton = IceAgeCanvas.selectedItem;
			} else if (LoadManager.isTouched(53, 17)) {
				IceAgeCanvas.hoverButton = 17;
				IceAgeCanvas.selectedItem = 17;
			} else {
				IceAgeCanvas.hoverButton = -1;
			}

			if (IceAgeCanvas.selectedItem != -1 && (keyAction == 11 || keyAction == 5)) {
				switch (IceAgeCanvas.selectedItem) {
				case 1:
					IceAgeCanvas.soundEnabled = !IceAgeCanvas.soundEnabled;
					// Turning sound off stops all channels; turning it on stops sound 11 first and
					// plays message 72 as a sample.
					if (!IceAgeCanvas.soundEnabled) {
						IceAgeCanvas.effectVolume = 0;
						Sprite.stopAllChannels();
					} else {
						GameController3.stopSoundById(11);
						GameController3.queueMessage(72);
						IceAgeCanvas.effectVolume = IceAgeCanvas.sfxMax;
					}

					VillageSave.saveOptionRecord();
					break;
				case 9:
					IceAgeCanvas.musicEnabled = !IceAgeCanvas.musicEnabled;
					if (!IceAgeCanvas.musicEnabled) {
						IceAgeCanvas.musicVolume = 0;
                        GameController2.resetSelectionAll();
						GameController2.releaseKey(45);
					} else {
						IceAgeCanvas.logMessage("play music");
						GameController3.scheduleTrigger(11, 1);
						IceAgeCanvas.musicVolume = IceAgeCanvas.musicMax;
					}

					VillageSave.saveOptionRecord();
					break;
				case 17:
					GameController2.resetSelectionAll();
					GameController3.queueMessage(65);
					VillageSave.saveOptionRecord();
					setScreen(0);
				}
			}

		}
	}

	/**
	 * Registers command elements 10 to 12 of layer 52 for the selected objective when it is usable
	 * and not paused; key 6 runs element 10.
	 */
	private static void prepareSlotCommand(int slot) {
		if (GameController3.isPaused()) {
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
		if (IceAgeCanvas.taskArray[missionIndex][14] != -1) {
			if (slot == 0) {
				offsetY = -27;
			} else if (slot == 1) {
				offsetY = 53;
			}
		}

		MapController.dispatchAction(52, 10, 12, 0, offsetY, slot);
		IceAgeCanvas.activeLayout = 52;
		IceAgeCanvas.activeElement = 10;
		IceAgeCanvas.activeSlot = IceAgeCanvas.selectedIndex;
        if (Platform.getLastKey() == 6) {
            MapController.executeAction(52, 10, IceAgeCanvas.selectedIndex);
        }

	}

	private static void handleQuitInput() {
		int keyAction;
		if ((keyAction = Platform.getLastKey()) == 11 || keyAction == 5) {
			MapController.executeAction(67, 3, -1);
		}

	}

	/**
	 * Draws screen 2 or 6 with volume bars: each bar's fill is clipped to width times volume / 100
	 * and the knob is shifted by that width. Example: bar width 120 at volume 50 gives 60. Buttons
	 * 7 and 15 show as highlighted while their channel is off.
	 */
	private static void drawSettingsScreen() {
		GameController.drawSprite(Platform.graphics, 53, 0, false, 0, 0);
		LoadManager.drawSprite(Platform.graphics, 53, 1, 3);
		int sfxWidth = IceAgeCanvas.sfxBarRect[2] * IceAgeCanvas.effectVolume / 100;
		GameController.drawSprite(Platform.graphics, 53, 5, false, 0, 0);
		Platform.setClip(IceAgeCanvas.sfxBarRect[0], IceAgeCanvas.sfxBarRect[1], sfxWidth, IceAgeCanvas.sfxBarRect[3]);
		GameController.drawSprite(Platform.graphics, 53, 4, false, 0, 0);
		Platform.setClip(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
		GameController.drawSprite(Platform.graphics, 53, 6, false, sfxWidth, 0);
		LoadManager.drawSprite(Platform.graphics, 53, 9, 11);
		int musicWidth = IceAgeCanvas.musicBarRect[2] * IceAgeCanvas.musicVolume / 100;
		GameController.drawSprite(Platform.graphics, 53, 13, false, 0, 0);
		Platform.setClip(IceAgeCanvas.musicBarRect[0], IceAgeCanvas.musicBarRect[1], musicWidth, IceAgeCanvas.musicBarRect[3]);
		GameController.drawSprite(Platform.graphics, 53, 12, false, 0, 0);
		Platform.setClip(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
		GameController.drawSprite(Platform.graphics, 53, 14, false, musicWidth, 0);
		IceAgeCanvas.drawButton(Platform.graphics, 53, 17, IceAgeCanvas.hoverButton == 17, false);
		IceAgeCanvas.drawButton(Platform.graphics, 53, 18, IceAgeCanvas.hoverButton == 18, false);
		IceAgeCanvas.drawButton(Platform.graphics, 53, 17, IceAgeCanvas.hoverButton == 17, false);
		IceAgeCanvas.drawButton(Platform.graphics, 53, 7, !IceAgeCanvas.soundEnabled, false);
		IceAgeCanvas.drawButton(Platform.graphics, 53, 15, !IceAgeCanvas.musicEnabled, false);
		LoadManager.drawSprite(Platform.graphics, 53, 19, 19);
	}

	/**
	 * Per-frame input for the active-mission panel. With two objectives the cursor moves freely
	 * only while both are open; with one full it is pinned to the other. The three prepare calls
	 * run in order and each may overwrite the active element, so the last one that passes its
	 * checks decides what is active.
	 */
	public static void prepareMissionTurn() {
		showLoadoutPanel();
		int slotCount;
		if (IceAgeCanvas.taskArray[getCurrentMissionIndex()][14] != -1) {
			slotCount = 2;
		} else {
			slotCount = 1;
		}

		if (slotCount != 1 && !GameController3.isPaused()) {
			if (!isSlotFull(0)) {
				if (!isSlotFull(1)) {
					ShopMenu.moveCursor();
				} else {
					IceAgeCanvas.selectedIndex = 0;
				}
			} else if (!isSlotFull(1)) {
				IceAgeCanvas.selectedIndex = 1;
			}
		}

		// Key 19 runs action 0 of layer 51, the same layer showLoadoutPanel dispatches.
		if (Platform.getLastKey() == 19) {
			MapController.executeAction(51, 0, -1);
		}


		prepareSlotSelect(IceAgeCanvas.selectedIndex);
		prepareSlotOption(IceAgeCanvas.selectedIndex);
		prepareSlotCommand(IceAgeCanvas.selectedIndex);
	}
}
