/**
 * Runs the village screens' per-frame input and drawing: the strip of village slots (currentState
 * 0), the status panel with its scrolling grid (currentState 1), the tools and task menus that
 * slide in from below, the store panel with its one-day timers, and the mode in which an object is
 * moved, turned and put down on the tile map. Every method is static, and the move and menu state
 * they share lives in fields of IceAgeCanvas. updateGame applies a state queued through setState
 * and then routes input by currentState, while updateScene and drawOverlays draw the same screens.
 * A move begins when selectActor or placeActorOnEmptyTile sets moveActor and setupMoveActor
 * records its start tile and flip; handleInput then ends it through moveActorFinish, putActorDown
 * or deselectActor.
 */
public final class GameController2 {
	/**
	 * Queues a state for switchState to apply on the next updateGame; -1 drops whatever is queued.
	 * Only one request can wait: while nextState is not -1 any other value is refused and logged,
	 * so a second request in the same frame is lost. Queuing 3 clears resumeAllowed, and queuing 0
	 * resets the event fields through resetFlags.
	 */
	public static void setState( int stateNew ) {
		if ( stateNew == -1 ) {
			IceAgeCanvas.nextState = -1;
			return;
		}
		if ( IceAgeCanvas.nextState == -1 ) {
			IceAgeCanvas.nextState = stateNew;
			if ( IceAgeCanvas.nextState == 3 ) {
				IceAgeCanvas.resumeAllowed = false;
			}
			if ( IceAgeCanvas.nextState == 0 ) {
				resetFlags();
				// drawMapSlots keeps each slot's name scroll offset in this array by slot
				// position, so it is rebuilt at the current slotCount and every offset starts at
				// zero.
				IceAgeCanvas.slotTextScroll = new short[ IceAgeCanvas.slotCount ];
			}
			if ( IceAgeCanvas.nextState == 2 ) {
				return;
			}

		} else {
			IceAgeCanvas.logMessage( " can not change state to next " );
		}
	}

	/**
	 * True when gold is at least 6 and mission 40001 has a state. Once that mission's status is 4
	 * the bonus also becomes owned and its offer is withdrawn; drawActionMenu and processMenuInput
	 * both call this, so that change can happen while drawing as well as during input.
	 */
	public static boolean checkSpecialKey() {
		boolean ret = false;

		if ( GameScreen.getGold() >= 6 && MissionController.hasState( 40001 ) ) {
			ret = true;
			if ( MissionController.getMissionStatus( 40001 ) == 4 ) {
				IceAgeCanvas.bonusOwned = true;
				IceAgeCanvas.bonusOffer = false;
			}
		}

		return ret;
	}

	/**
	 * Per-frame update of the village menus; returns whether a touch landed on the body of an open
	 * tools or task menu, as processMenuInput reports it.
	 */
	public static boolean updateFrame() {
		// A cancel or resume request while the guide pauses the game only skips the guide step and
		// ends the call early, so no menu input is read in that frame.
		if ( IceAgeCanvas.cancelRequested ||
				IceAgeCanvas.resumeRequested ) {
			if ( GameController3.isPaused() ) {

				GameController3.skipGuide();
				return false;
			} else {
				// With a menu fully open (state 3), cancel starts closing it; resume still lets
				// the mission auto-advance when the game is inactive and subState is not 14, the
				// same rule the else branch applies when no menu is open.
				if ( IceAgeCanvas.toolsMenuState == 3 || IceAgeCanvas.taskMenuState == 3 ) {
					if ( IceAgeCanvas.cancelRequested ) {
						if ( IceAgeCanvas.toolsMenuState == 3 ) {
							cancelPendingMove();
						}
						if ( IceAgeCanvas.taskMenuState == 3 ) {
							clearMoveWait();
						}
					}
					if ( IceAgeCanvas.resumeRequested ) {
						if ( !IceAgeCanvas.gameActive ) {
							if ( IceAgeCanvas.subState != 14 ) {
								MissionController.handleAutoAdvance();
							}
						}
					}
				} else {
					if ( IceAgeCanvas.gameActive == false && IceAgeCanvas.subState != 14 ) {
						MissionController.handleAutoAdvance();
					}
				}
			}
		}

		boolean clicked = processMenuInput();
		drawMenuCore();
		if ( IceAgeCanvas.cheatCode == 3434344 ) {
			VillageSave.debugUnlock();
		}
		return clicked;
	}

	/**
	 * Input for currentState 1, the status panel: key 19 returns to state 0, a confirm key acts on
	 * the grid cells, and drags scroll the grid with a decaying speed. The visible row range is
	 * recomputed only at the end, so the cell loop works on the range left by the previous call.
	 */
	private static void handleMainMenuInput() {
		IceAgeCanvas.pressedMenu = -1;
		// A released key 19 with no turn state leaves straight for state 0 and skips everything
		// below, the scroll update included.
		if ( MissionController.getTurnState() == -1 && Platform.isKeyReleased( 19 ) ) {
			setState( 0 );
			return;
		}

		IceAgeCanvas.selectedSlot = -1;
		int lastKey;
		// Key 19 otherwise marks entry 2 pressed; on pointer release the mission advances if this
		// press is the one it waits for, else the turn state is dropped, unless the guide pauses
		// the game, which ends the call.
		if ( ( lastKey = Platform.getLastKey() ) != -1 && lastKey == 19 ) {
			IceAgeCanvas.pressedMenu = 2;
			if ( Platform.isPointerReleased() ) {
				if ( MissionController.matchesInputEvent( 29, IceAgeCanvas.pressedMenu, IceAgeCanvas.selectedSlot ) ) {
					MissionController.advanceTurn();
				} else {
					if ( GameController3.isPaused() ) {
						return;
					}
					MissionController.setTurnState( -1 );
				}

				GameController3.queueMessage( 65 );
				setState( 0 );
			}
		}
		// At most one cell exists: the bonus offer, when one is open.
		int menuCount = 0;
		if ( IceAgeCanvas.bonusOffer ) {
			menuCount = 1;
		}
		int rowH = GameController.getItemHeight( IceAgeCanvas.tempRect, 29, 11 );
		int colW = GameController.getItemWidth( IceAgeCanvas.tempRect, 29, 11 );
		// Cells sit on a grid four wide, each step being the size of entry 11 plus a 10 pixel gap;
		// drawTileGridOverlay uses the same spacing so hits and drawing line up.
		int cellY = rowH + 10;
		int cellX = colW + 10;
		boolean isTouch = LoadManager.isCellHit( 29, 6 );
		// Cell i lies in column i % 4 and row i / 4; only cells in the visible rows are visited.
		for ( int i = IceAgeCanvas.firstVisibleRow * 4; i < menuCount && i < ( IceAgeCanvas.lastVisibleRow + 1 ) * 4; i++ ) {
			LoadManager.getRect( IceAgeCanvas.tempRect, 29, 11 );
			IceAgeCanvas.isCellPressed( 29, 17, cellX * ( i % 4 ), IceAgeCanvas.listScrollY + cellY * ( i / 4 ) );
			// The confirm key (11 or 5) drives the action: with the offer open state 0 is queued
			// and the bonus marked shown, and without an offer and without a connection message 99
			// is shown instead.
			if ( lastKey == 11 || lastKey == 5 ) {
				IceAgeCanvas.pressedMenu = 17;
				IceAgeCanvas.selectedSlot = 0;
				IceAgeCanvas.pressedMenu = -1;
				if ( MissionController.matchesInputEvent( 29, 17, IceAgeCanvas.selectedSlot ) ) {
					MissionController.advanceTurn();
				} else {
					if ( GameController3.isPaused() ) {
						return;
					}
					MissionController.cancelTurn();
				}
				GameController3.queueMessage( 79 );
				IceAgeCanvas.logMessage( "Friends pressed : " + IceAgeCanvas.selectedSlot );

				if ( IceAgeCanvas.bonusOffer ) {
					setState( 0 );
					IceAgeCanvas.bonusShown = true;
					IceAgeCanvas.bonusOffer = false;
				} else if ( !GameController.isConnected() ) {
					GameScreen.showMessage( 0, 99 );
					return;
				}
			}
		}

		// Content height is one cellY per row: with cellY 70 and one cell, listHeight is 70 and
		// maxScroll is 0, so the grid cannot scroll.
		int listHeight = 0;
		if ( menuCount > 0 ) {
			listHeight = cellY * ( ( menuCount - 1 ) / 4 + 1 );
		}
		// how far the list may scroll upwards
		int maxScroll;
		if ( ( maxScroll = listHeight - cellY ) < 0 ) {
			maxScroll = 0;
		}

		// listScrollY is kept within -maxScroll to 0. A drag while cell 6 of layout 29 is hit sets
		// the speed to the pointer's movement since the last frame; without a drag an out-of-range
		// offset is pulled back to the nearest bound.
		if ( Platform.isPointerDragged() && isTouch ) {
			IceAgeCanvas.scrollVelocity = Platform.pointerY - Platform.lastPointerY;
		} else if ( IceAgeCanvas.listScrollY > 0 ) {
			IceAgeCanvas.listScrollY = 0;
		} else if ( maxScroll >= 0 && IceAgeCanvas.listScrollY + maxScroll < 0 ) {
			IceAgeCanvas.listScrollY = 0 - maxScroll;
		}

		// The speed is applied only while that cell is hit, and shrinks by a fifth each frame with
		// integer division toward zero: 10 becomes 8, 6, 4, 3, 2, 1 and then 0, so it comes to
		// rest.
		if ( 0 != IceAgeCanvas.scrollVelocity ) {
			if ( isTouch ) {
				IceAgeCanvas.listScrollY += IceAgeCanvas.scrollVelocity;
				if ( IceAgeCanvas.listScrollY > 0 ) {
					IceAgeCanvas.listScrollY = 0;
				} else if ( maxScroll >= 0 ) {
					if ( IceAgeCanvas.listScrollY + maxScroll < 0 ) {
						IceAgeCanvas.listScrollY = 0 - maxScroll;
					}
				}
			}

			IceAgeCanvas.scrollVelocity = IceAgeCanvas.scrollVelocity * 4 / 5;
		}

		// Rows come from the content top (entry 11's y), the row step cellY and the viewport
		// height of entry 6: with listScrollY -140 and cellY 70 the first visible row is 140 / 70
		// = 2.
		short posStart = IceAgeCanvas.layouts[ 29 ][ 11 ][ 3 ];
		int rows = 0;
		if ( menuCount > 0 ) {
			rows = ( ( ( menuCount - 1 ) / 4 ) + 1 );
		}
		int[] results = computeVisibleRange( posStart, cellY, IceAgeCanvas.layouts[ 29 ][ 6 ][ 6 ], IceAgeCanvas.listScrollY, rows );
		IceAgeCanvas.firstVisibleRow = results[ 0 ];
		IceAgeCanvas.lastVisibleRow = results[ 1 ];
		// With no cells computeVisibleRange returns -1 for both ends (count - 1), which is raised
		// to 0 here; the cell loops still stop on menuCount.
		if ( IceAgeCanvas.firstVisibleRow < 0 ) {
			IceAgeCanvas.firstVisibleRow = 0;
		}
		if ( IceAgeCanvas.lastVisibleRow < 0 ) {
			IceAgeCanvas.lastVisibleRow = 0;
		}
	}


	/**
	 * Draws the placement marker chosen by updateMoveHighlight under the moved object at its view
	 * position, and for kind-four objects the shadow frame from getSlotIndex variant 2 as well; a
	 * negative frame, as moveActorFinish sets for type 0, draws nothing.
	 */
	private static void drawSelectionHighlight() {
		if ( IceAgeCanvas.moveActor != null ) {
			if ( IceAgeCanvas.moveTileFrame >= 0 ) {
				IceAgeCanvas.sprites[ 14 ].drawFrame( Platform.graphics,
						IceAgeCanvas.moveTileFrame,
						GameWorld.worldToViewX( IceAgeCanvas.moveActor.posX ),
						GameWorld.worldToViewY( IceAgeCanvas.moveActor.posY ),
						0 );
			}

			if ( IceAgeCanvas.moveActor.isKindFour() ) {
				if ( IceAgeCanvas.moveShadowFrame >= 0 ) {
					IceAgeCanvas.sprites[ 14 ].drawFrame
							( Platform.graphics,
								IceAgeCanvas.moveShadowFrame,
								GameWorld.worldToViewX( IceAgeCanvas.moveActor.posX ),
								GameWorld.worldToViewY( IceAgeCanvas.moveActor.posY ),
								0 );
				}
			}
		}
	}

	/**
	 * Turns a scroll offset into the first and last visible row: each end is (edge - rangeStart -
	 * offset) / totalLen, clamped to 0..count-1. With rangeLen 300, offset -140, step 70 and count
	 * 3 the ends are 2 and 440 / 70 = 6, clamped to 2. With count 0 both ends come out -1.
	 */
	private static int[] computeVisibleRange( int rangeStart, int totalLen, int rangeLen, int offset, int count ) {

		int iStart = 0;
		int iEnd = 0;

		int inputStart = rangeStart;
		int inputEnd = rangeStart + rangeLen;

		iStart = calcRowIndex( rangeStart, totalLen, inputStart, offset );
		iEnd = calcRowIndex( rangeStart, totalLen, inputEnd, offset );

		if ( iStart < 0 ) {
			iStart = 0;
		}
		if ( iStart >= count ) {
			iStart = count - 1;
		}

		if ( iEnd < 0 ) {
			iEnd = 0;
		}
		if ( iEnd >= count ) {
			iEnd = count - 1;
		}

		int[] res = new int[ 2 ];
		res[ 0 ] = iStart;
		res[ 1 ] = iEnd;

		return res;
	}

	public static void resetArray( int[] array ) {
		GameScreen.fillArray( array, 1 );
	}

	/**
	 * Input for the store panel (layout 28); returns true when the press was consumed. Key 17 and
	 * an open notice take keys for themselves and end the call early, while the other entries are
	 * checked one after another, so several can fire in one call. At the end the mission advances
	 * when pressedMenu is the entry it waits for, otherwise it drops its turn unless mission 8
	 * sits in turn state 5.
	 */
	public static boolean handleMenuInput() {
		boolean processed = false;
		int lastKeyReleased;
		IceAgeCanvas.pressedMenu = -1;
		// Key 17 leaves the panel, through the map when a return via the map was armed, otherwise
		// to state 8, and the bonus stays visible only when owned. With a notice showing it does
		// nothing, yet the key is still reported as handled.
		if ( Platform.isKeyReleased( 17 ) ) {
			if ( IceAgeCanvas.noticeText == null ) {
				if ( IceAgeCanvas.returnArmed && IceAgeCanvas.returnViaMap ) {
					GameController3.queueMessage( 79 );
					GameWorld.goBack();
					IceAgeCanvas.returnViaMap = false;
					IceAgeCanvas.returnArmed = false;
				}
				else {
					GameController3.queueMessage( 79 );
					IceAgeCanvas.setState( 8, true, false );
				}

				if ( IceAgeCanvas.bonusOwned == false ) {
					IceAgeCanvas.bonusShown = false;
				}
			}
			return true;

		}
		lastKeyReleased = Platform.getLastKey();

		boolean bMarket = false;
		// Start times are read before any key below restarts them, so the one-day checks compare
		// against the values this call began with.
		long countdownTimeA = IceAgeCanvas.timerStarts[ 0 ];
		long countdownTimeB = IceAgeCanvas.timerStarts[ 1 ];
		IceAgeCanvas.pressedMenu = -1;

		if ( lastKeyReleased != -1 ) {
			// An open notice takes every key: a confirm key closes it with sound 72, any other key
			// is swallowed.
			if ( IceAgeCanvas.noticeText != null ) {
				if ( lastKeyReleased == 11 || lastKeyReleased == 5 ) {
					IceAgeCanvas.noticeText = null;
					GameController3.queueMessage( 72 );
				}
				return true;
			}

			if ( LoadManager.isTouched( 28, 13 ) ) {
				IceAgeCanvas.pressedMenu = 13;
				if ( Platform.isPointerReleased() ) {
					GameController3.queueMessage( 79 );
					GameWorld.goBack();
					IceAgeCanvas.returnViaMap = false;
					IceAgeCanvas.returnArmed = false;
					if ( !IceAgeCanvas.bonusOwned ) {
						IceAgeCanvas.bonusShown = false;
					}
				}
				processed = true;
			}

			if ( LoadManager.isTouched( 28, 23 ) ) {
				IceAgeCanvas.pressedMenu = 23;
				if ( Platform.isPointerReleased() ) {
					GameController3.queueMessage( 79 );
					IceAgeCanvas.setState( 8, true, false );
					IceAgeCanvas.returnViaMap = false;
					IceAgeCanvas.returnArmed = false;
				}
				processed = true;
			}

			int stage = GameWorld.getCurrentPhase();
			// Key 16 uses timer A. Phases 1 and 3 stop at a pending request or, in limited mode,
			// once dailyCounter reaches 5. Phase 4 and above count stat 12, restart the timer,
			// show notice 3181 with the player's name and set bMarket so the timers are saved
			// below.
			if ( lastKeyReleased == 16 ) {
				IceAgeCanvas.pressedMenu = 19;
				// a full day must pass before this timer can be used again
				if ( VillageSave.currentTimeOffset() - countdownTimeA >= 86400000L ) {
					GameController3.queueMessage( 79 );
					if ( stage == 1 || stage == 3 ) {
						if ( GameScreen.hasPendingRequest() ) {
							return true;
						}

						if ( IceAgeCanvas.limitedMode && IceAgeCanvas.dailyCounter >= 5 ) {
							GameScreen.showMessage( 0, 16432 );
							return true;
						}
					}
					if ( GameWorld.getCurrentPhase() == 1 ) {
						if ( !GameScreen.hasPendingRequest() ) {
						}
					}
					else if ( GameWorld.getCurrentPhase() == 3 ) {
						if ( !GameScreen.hasPendingRequest() ) {
						}
					}
					else if ( GameWorld.getCurrentPhase() >= 4 ) {
						IceAgeCanvas.addStat( 12, 1 );
						IceAgeCanvas.checkMissionFinish( 5, 1 );
						IceAgeCanvas.timerStarts[ 0 ] = VillageSave.currentTimeOffset();
						bMarket = true;
						IceAgeCanvas.noticeText = IceAgeCanvas.getText( 3181 );
						IceAgeCanvas.noticeText = GameController.replaceFirst( IceAgeCanvas.noticeText, "{%0}", IceAgeCanvas.playerName );
						if ( GameWorld.getCurrentPhase() > 4 ) {
							// From phase 5 on, the timer row of this phase (phase 5 uses row 0)
							// gets a due time pendingTime hours after the start, drawn by
							// randomRange(2, 19): pendingTime 5 gives 5 × 3,600,000 = 18,000,000
							// ms, well inside int range.
							int pendingTime = Platform.randomRange( 2, 19 );
							IceAgeCanvas.timers[ GameWorld.getCurrentPhase() - 4 - 1 ][ 0 ] = IceAgeCanvas.timerStarts[ 0 ] + pendingTime * 60 * 60 * 1000;
						}
					}
				}

				processed = true;
			}

			// Key 6 is refused with false in phase 4 and, in limited mode, in phase 1; otherwise
			// the selected slot's start times are reloaded into timerStarts.
			if ( lastKeyReleased == 6 ) {
				if ( GameWorld.getCurrentPhase() == 4 || GameWorld.getCurrentPhase() == 1 && IceAgeCanvas.limitedMode ) {
					return false;
				}

				IceAgeCanvas.pressedMenu = 18;
				if ( VillageSave.currentTimeOffset() - countdownTimeB >= 86400000L ) {
					GameController3.queueMessage( 79 );
				}
				IceAgeCanvas.timerStarts = GameScreen.loadTimers( IceAgeCanvas.selectedSlot, IceAgeCanvas.timerStarts );
				processed = true;
			}
			if ( GameWorld.getCurrentPhase() < 3 ) {
				if ( LoadManager.isTouched( 28, 34 ) ) {
					IceAgeCanvas.pressedMenu = 34;
					if ( Platform.isPointerReleased() ) {
						GameController3.queueMessage( 79 );
						if ( false == GameScreen.hasPendingRequest() ) {
							GameScreen.showMessage( 6, 0 );
						}
					}

					processed = true;
				}
			}

			// Key 48 steps selectedSlot through slot 1 and the extra slots. With firstExtraSlot 2
			// and extraSlotCount 3: 1 goes to 2, then 3, then 4, then (4 + 1) % 5 = 0, which
			// becomes 1 again. The slot only changes when extra slots exist.
			if ( lastKeyReleased == 48 ) {
				IceAgeCanvas.pressedMenu = 33;
				GameController3.queueMessage( 79 );

				if ( IceAgeCanvas.extraSlotCount > 0 ) {
					if ( IceAgeCanvas.selectedSlot == 1 ) {
						IceAgeCanvas.selectedSlot = IceAgeCanvas.firstExtraSlot;
					}
					else {
						IceAgeCanvas.selectedSlot = ( IceAgeCanvas.selectedSlot + 1 ) % ( IceAgeCanvas.extraSlotCount + IceAgeCanvas.firstExtraSlot );
					}
					if ( IceAgeCanvas.selectedSlot == 0 ) {
						IceAgeCanvas.selectedSlot = 1;
					}
					IceAgeCanvas.openSlotScreen( IceAgeCanvas.selectedSlot, false, false, null, null, null, 0 );

				}
				processed = true;
			}

			// pressedMenu here is the last entry marked above, or -1 when no entry was.
			if ( MissionController.matchesInputEvent( 28, IceAgeCanvas.pressedMenu, -1 ) ) {
				MissionController.advanceTurn();
			} else if ( MissionController.findActiveMissionIndex() != 8 || !MissionController.isTurnState( 5 ) ) {
				MissionController.cancelTurn();
			}
		}

		// Saves the restarted timers for the selected slot; only the phase 4 and above part of the
		// key 16 branch sets bMarket.
		if ( bMarket ) {
			int stage;
			if ( ( stage = GameWorld.getCurrentPhase() ) >= 4 ) {
				GameScreen.saveNeighbor( IceAgeCanvas.timerStarts, IceAgeCanvas.selectedSlot, true );
			} else if ( stage >= 1 && stage <= 2 ) {
				GameScreen.saveNeighbor( IceAgeCanvas.timerStarts, IceAgeCanvas.selectedSlot, true );
			}
		}

		return processed;
	}

	/**
	 * Makes actor the moved object and shows its move menu; it records no start tile, which
	 * setupMoveActor does.
	 */
	public static void selectActor( int iMoveType, VillageObject actor ) {
		IceAgeCanvas.moveType = iMoveType;
		IceAgeCanvas.moveActor = actor;
		IceAgeCanvas.moveMenuVisible = true;
	}

	/**
	 * Prepares moveActor for moving. Its start tile and flip are stored so putActorDown can
	 * restore them and updateActorRect can clear the old footprint. Flags 16 and 16384 mark it
	 * while it moves: resetActorState clears 16, and moveActorFinish or putActorDown clear 16384.
	 * Type 0, the type whose cancel keeps the object, is lifted off the map first.
	 */
	private static void setupMoveActor() {
		if ( IceAgeCanvas.moveActor == null ) {
			IceAgeCanvas.logMessage( " actor s_move_curObj is null " );
			return;
		}

		IceAgeCanvas.moveStartX = IceAgeCanvas.moveActor.getTileX();
		IceAgeCanvas.moveStartY = IceAgeCanvas.moveActor.getTileY();
		IceAgeCanvas.moveStartFlipped = IceAgeCanvas.moveActor.isFlipped();

		IceAgeCanvas.moveActor.setFlag( 16 );
		IceAgeCanvas.moveActor.setFlag( 16384 );

		if ( IceAgeCanvas.moveType == 0 ) {
			IceAgeCanvas.moveActor.applyTileMask();
			IceAgeCanvas.moveActor.setPhysicsMask( 32 );
			IceAgeCanvas.moveActor.resetAnimation();
		}

		if ( IceAgeCanvas.moveActor.isKindFour() ) {
			GameScreen.initFxList();
			GameScreen.collectNearby( IceAgeCanvas.moveActor );
		}

		// An object PhysicsMask holds is passed to attach again, as moveActorTo does after each
		// step.
		if ( PhysicsMask.isAttached( IceAgeCanvas.moveActor ) ) {
			PhysicsMask.attach( IceAgeCanvas.moveActor );
		}

		// Blocked state and marker frame are set here so the first drawn frame already shows
		// whether the start footprint is free.
		IceAgeCanvas.moveBlocked =
			isPlacementBlocked( IceAgeCanvas.moveActor );
		updateMoveHighlight( IceAgeCanvas.moveBlocked, IceAgeCanvas.moveActor.getWidth(), IceAgeCanvas.moveActor.getHeight() );

		if ( IceAgeCanvas.moveActor.isKindFour() ) {
			IceAgeCanvas.moveShadowFrame = getSlotIndex( IceAgeCanvas.moveActor.getWidth(), IceAgeCanvas.moveActor.getHeight(), 2 );
		}

		computeCursorPosition();

		// Buildings and fixed objects hide the extra entry: handleInput then hit-tests from entry
		// 8 instead of 4 and ignores key 16.
		IceAgeCanvas.moveShowExtra = true;
		if ( IceAgeCanvas.moveActor.isBuilding() || IceAgeCanvas.moveActor.isFixed() ) {
			IceAgeCanvas.moveShowExtra = false;
		}

		IceAgeCanvas.moveChanged = false;
	}

	/**
	 * Public start of a move for an object already set by selectActor; without a moveActor it only
	 * logs.
	 */
	public static void moveCurrentActor() {
		setupMoveActor();
	}

	/**
	 * Draws the selected slot's side menu at x, y: entries 9 to 13 of layout 26 when the slot has
	 * a sky land, else 14 and 15. Entry 14's position becomes the hint target during mission 1
	 * turn 5 and mission 8 turn 3. In a layout entry, element 0 picks text (3), sprite (2) or
	 * button (1), and elements 2 and 3 hold its offset.
	 */
	private static void drawSideMenu( int x, int y, boolean hasSub ) {
		int s = 9;
		int e = 13;

		if ( false == hasSub ) {
			s = 14;
			e = 15;
		}

		for ( int i = s; i <= e; i++ ) {

			short[] md = IceAgeCanvas.layouts[ 26 ][ i ];
			if ( MissionController.findActiveMissionIndex() == 1 && MissionController.isTurnState( 5 ) ) {
				if ( i == 14 ) {
					IceAgeCanvas.hintX = md[ 2 ] + x;
					IceAgeCanvas.hintY = md[ 3 ] + y;
				}
			} else if ( MissionController.findActiveMissionIndex() == 8 && MissionController.isTurnState( 3 ) && i == 14 ) {
				IceAgeCanvas.hintX = md[ 2 ] + x;
				IceAgeCanvas.hintY = md[ 3 ] + y;
			}

			switch ( md[ 0 ] ) {
			case 3: {
					IceAgeCanvas.drawTextAt( Platform.graphics, null, 26, i, x, y );
				}
				break;
			case 2: {
					GameController.drawSprite( Platform.graphics, 26, i, false, x, y );
				}
				break;
			case 1: {
					boolean bCan = ( i == IceAgeCanvas.pressedMenu );
					LoadManager.drawCell( Platform.graphics, 26, i, bCan, false, x, y );
				}
				break;
			}
		}
	}


	public static void setMenuVisible( boolean bshow ) {
		IceAgeCanvas.menuVisible = bshow;
	}


	/**
	 * In state 7 the entry mapped from 45 is started through scheduleTrigger whenever isKeyPressed
	 * finds it not playing; in any other state it is stopped if it plays.
	 */
	public static void checkMenuToggle() {
		if ( IceAgeCanvas.state == 7 ) {
			if ( !isKeyPressed( 45 ) ) {
				GameController3.scheduleTrigger( 45, 0 );
				return;
			}

		} else {
			if ( isKeyPressed( 45 ) ) {
				releaseKey( 45 );
			}
		}
	}

	/**
	 * Clears slot state 0 when the sound now playing maps, through soundKeyMap, to keyCode. It
	 * needs soundReady from initInput and ignores negative codes; the loop covers the single
	 * channel initKeyBindings sets up.
	 */
	public static void handleKeyRelease( int keyCode ) {

		if ( IceAgeCanvas.soundReady ) {
			if ( keyCode < 0 ) {
				return;
			}

			int iTmpCode = 0;

			for ( int i = 0; i < 1; i++ ) {
				iTmpCode = Sprite.getCurrentSoundId();
				iTmpCode = findKeyIndexValue( iTmpCode, IceAgeCanvas.soundKeyMap );
				if ( iTmpCode == keyCode ) {
					GameController3.clearSlotState( 0 );
				}
			}

		}

	}

	/**
	 * Advances the background animation by the frame time, then draws frame 0 of sprite sheet 23
	 * at the origin.
	 */
	private static void drawBackground() {
		IceAgeCanvas.backgroundAnim.updateFrame( Platform.frameDelta );
		IceAgeCanvas.backgroundAnim.sprite.getRect( IceAgeCanvas.tempRect, 0, 0, 0, 0 );

		IceAgeCanvas.sprites[ 23 ].drawFrame( Platform.graphics, 0, 0, 0, 0 );
	}


	/**
	 * Picks the marker frame for the object's size: variant 1 (base + 1) when blocked, variant 0
	 * when free, so a 2x2 object gets 5 or 4.
	 */
	private static void updateMoveHighlight( boolean blocked, int width, int height ) {

		if ( blocked ) {
			IceAgeCanvas.moveTileFrame = getSlotIndex( width, height, 1 );
			return;
		}
		IceAgeCanvas.moveTileFrame = getSlotIndex( width, height, 0 );

	}

	/**
	 * Resets both slide menus to closed (state 2) with offsets at menuSlideSteps, a full screen
	 * height down, clears the chosen task row, and shows the menu and the mission panel.
	 */
	public static void initMoveState() {

		IceAgeCanvas.selectedTaskRow = -1;

		IceAgeCanvas.taskMenuState = 2;
		IceAgeCanvas.toolsMenuState = 2;
		IceAgeCanvas.toolsMenuOffset = IceAgeCanvas.menuSlideSteps;
		IceAgeCanvas.taskMenuOffset = IceAgeCanvas.menuSlideSteps;

		setMenuVisible( true );

		setPanelVisible( true );

		// Row height fits five task rows into entry 26 after 2 × 20 pixels: a 340 pixel entry
		// gives (340 - 40) / 5 = 60.
		int iBkMenuCnt = GameController.getItemHeight( new int[ 4 ], 8, 26 );
		IceAgeCanvas.taskRowHeight = ( ( iBkMenuCnt - 2 * 20 ) / 5 );
	}

	/**
	 * Starts a random idle event on the village screen (state 7, listed substates) once more than
	 * 40 whole seconds lie between now and lastIdleTime, and does not repeat one until every entry
	 * of idleEventsUsed has played. Nothing happens during the guide, while paused or while
	 * busyCount is not zero.
	 */
	public static void updateIdleTimer() {
		if ( GameController3.isPaused() || IceAgeCanvas.paused ) {
			return;
		}
		if ( IceAgeCanvas.busyCount != 0 ) {
			return;
		}

		if ( IceAgeCanvas.state == 7 ) {
			switch ( IceAgeCanvas.subState )
			{
			case 0:
			case 3:
			case 9:
			case 13:
			case 17: {

				int gIdx = -1;
				// Looks for any unplayed event; gIdx stays -1 when all were used.
				for ( int i = 0; i < IceAgeCanvas.idleEventsUsed.length; i++ ) {

					if ( false == IceAgeCanvas.idleEventsUsed[ i ] ) {
						gIdx = i;
						break;
					}
				}
				// every idle event was played once: start over
				if ( gIdx == -1 ) {
					IceAgeCanvas.idleEventsUsed =
						new boolean[ 7 ];
				}

				int iTmp;
				// Both times are cut to whole seconds before subtracting: 125,900 and 85,100 ms
				// give 125 - 85 = 40, which is not yet enough. It also requires lastIdleFrame to
				// differ from the current frame counter.
				if ( IceAgeCanvas.lastIdleFrame != Platform.frameCounter
						&& ( iTmp = ( (int) ( VillageSave.currentTimeOffset() / 1000L ) ) - ( (int) ( IceAgeCanvas.lastIdleTime / 1000L ) ) ) > 40 ) {

					// Draws indexes until an unplayed one comes up; after the reset above every
					// entry is free again.
					for ( gIdx = Platform.randomRange( 0, 7 ); IceAgeCanvas.idleEventsUsed[ gIdx ]; gIdx = Platform.randomRange( 0, 7 ) ) {
					}

					resetSelectionAll();
					GameController3.scheduleTrigger( gIdx, 1 );

					IceAgeCanvas.idleEventsUsed[ gIdx ] = true;
				}
			}
			break;

			default:
			break;
			}
		}
	}

	/**
	 * True when the object's current footprint hits any tile bit of mask 223; this sets
	 * moveBlocked, which gates confirming in handleInput.
	 */
	private static boolean isPlacementBlocked( VillageObject actor ) {
		return IceAgeCanvas.isAreaBlocked( actor.getTileX(), actor.getTileY(), actor.getWidth(), actor.getHeight(), 223 );
	}

	/**
	 * Commits the move: restores the object's mask, animation, bounds and depth, sets flag 4 and
	 * clears the moving flag 16384, then finishes by move type. Type 0 ends here. Types 2 and 1
	 * may go on with a fresh copy placed beside it through placeActorAt, which makes the copy the
	 * new moveActor; otherwise the world returns to state 0.
	 */
	private static void moveActorFinish() {
		IceAgeCanvas.moveActor.applyPhysicsMask();
		IceAgeCanvas.moveActor.resetAnimation();
		IceAgeCanvas.moveActor.updateBounds();
		IceAgeCanvas.moveActor.updateDepth();

		IceAgeCanvas.moveActor.setFlag( 4 );
		IceAgeCanvas.moveActor.clearFlag( 16384 );

		// Kind-four objects drop the effect list gathered in setupMoveActor; buildings and fields
		// refresh nearby bonuses instead.
		if ( IceAgeCanvas.moveActor.isKindFour() ) {
			GameScreen.freeFxList();

		} else if ( IceAgeCanvas.moveActor.isBuilding() || IceAgeCanvas.moveActor.isField() ) {
			boolean bBoxChange = false;
			if ( IceAgeCanvas.moveType == 0 ) {
				if ( IceAgeCanvas.moveStartX == IceAgeCanvas.moveActor.getTileX()
						&& IceAgeCanvas.moveStartY == IceAgeCanvas.moveActor.getTileY() ) {
					bBoxChange = true;
				}
			}
			// The bonus of the nearby sources is recomputed unless the move was type 0 and left the footprint
			// unchanged: same tile, and either same orientation or a square shape where turning
			// does not matter.
			if ( ! ( bBoxChange &&
					 (
						 IceAgeCanvas.moveStartFlipped == IceAgeCanvas.moveActor.isFlipped() ||
						 IceAgeCanvas.moveActor.getWidth() == IceAgeCanvas.moveActor.getHeight() )
					 ) ) {
				GameScreen.attachNearby( IceAgeCanvas.moveActor );
			}
		}

		if ( ( IceAgeCanvas.moveActor.getMaskValue() & 0x4f ) != 0 ) {
			GameScreen.collectInRect( IceAgeCanvas.moveActor.getTileX(), IceAgeCanvas.moveActor.getTileY(), IceAgeCanvas.moveActor.getWidth(), IceAgeCanvas.moveActor.getHeight() );
		}

		// Type 0: the old footprint is released and both markers set to -1, so
		// drawSelectionHighlight draws none.
		if ( IceAgeCanvas.moveType == 0 ) {
			updateActorRect();

			IceAgeCanvas.moveActor.setPlacement( 0 );
			IceAgeCanvas.moveTileFrame = -1;
			IceAgeCanvas.moveShadowFrame = -1;

			GameWorld.changeState( 0 );
			VillageSave.setFlag( 16 );
			VillageSave.setFlag( 32 );
			return;
		}

		if ( IceAgeCanvas.moveType == 2 ) {

			updateActorRect();
			IceAgeCanvas.moveActor.setPlacement( 2 );

			// A building that is the only one of its template (count at most 1) opens state 15
			// with it as the target.
			if ( IceAgeCanvas.moveActor.isBuilding() && ActorStats.countActors( IceAgeCanvas.moveActor.getTemplateId() ) <= 1 ) {
				VillageSave.setCurrentTarget( IceAgeCanvas.moveActor );
				GameWorld.changeState( 15 );
			}

			// objTmp keeps the placed object for the copy made below.
			VillageObject objTmp = IceAgeCanvas.moveActor;
			boolean isInPackage = false;
			if ( IceAgeCanvas.moveActor.isKindFour() ) {
				// Column 15 of the object's decoration row equal to 1 is one of the conditions for
				// placing another copy.
				int idx = KungfuFishGame.findDecorationIndex( IceAgeCanvas.moveActor.getTemplateId() );
				isInPackage = IceAgeCanvas.decorationTable[ idx ][ 15 ] == 1;
			}

			resetActorState();
			VillageSave.setFlag( 4 );
			VillageSave.setFlag( 16 );
			VillageSave.setFlag( 32 );

			// place one more copy while there is still stock left
			if ( !( isInPackage && GameController3.getItemLevel( objTmp.getTemplateId() ) > 0 && placeActorAt( objTmp, 2 ) ) ) {
				GameWorld.changeState( 0 );
			}
			return;
		}

		// Type 1: buildings open state 15 and place no copy; other kind-four objects with column
		// 15 set pay their cost through applyCost and, if that succeeds, get a copy placed.
		if ( IceAgeCanvas.moveType == 1 ) {
			boolean bSuccess = false;

			VillageObject objTmp = IceAgeCanvas.moveActor;

			if ( IceAgeCanvas.moveActor.isKindFour() ) {
				int idx = KungfuFishGame.findDecorationIndex( IceAgeCanvas.moveActor.getTemplateId() );
				bSuccess = IceAgeCanvas.decorationTable[ idx ][ 15 ] == 1;
			}

			updateActorRect();
			IceAgeCanvas.moveActor.setPlacement( 1 );
			if ( IceAgeCanvas.moveActor.isBuilding() ) {
				bSuccess = false;

				VillageSave.setCurrentTarget( IceAgeCanvas.moveActor );
				GameWorld.changeState( 15 );
			}

			resetActorState();

			VillageSave.setFlag( 16 );
			VillageSave.setFlag( 32 );

			if ( bSuccess ) {
				bSuccess = objTmp.applyCost( false );
			}

			if ( bSuccess ) {
				bSuccess = placeActorAt( objTmp, 1 );
			}

			if ( !bSuccess ) {
				GameWorld.changeState( 0 );
			}
			return;
		}

		IceAgeCanvas.logMessage( "Unknow move type in Move_PutOnGround() " );
	}

	public static void rollRandom() {
		Platform.randomRange( 1, 3 );
	}

	/**
	 * Starts sliding the task menu closed. From fully open (3) the offset is first reset to 0 so
	 * the slide covers the whole way; from opening (1) it reverses from where it is. Closed or
	 * closing menus are left alone.
	 */
	public static void clearMoveWait() {
		if ( IceAgeCanvas.taskMenuState == 3 || IceAgeCanvas.taskMenuState == 1 ) {
			if ( IceAgeCanvas.taskMenuState == 3 ) {
				IceAgeCanvas.taskMenuOffset = 0;
			}
			IceAgeCanvas.taskMenuState = 0;
		}
	}

	/**
	 * Applies the state queued by setState. A request for the current state is dropped; a real
	 * change resets input and GameController flags, asks for a redraw and closes the side menu.
	 * Either way nextState returns to -1, so setState accepts the next request.
	 */
	public static void switchState() {
		if ( IceAgeCanvas.nextState == IceAgeCanvas.currentState ) {
			IceAgeCanvas.nextState = -1;
			return;
		}
		if ( IceAgeCanvas.nextState == -1 ) {
			return;
		}
		if ( IceAgeCanvas.nextState != IceAgeCanvas.currentState ) {
			IceAgeCanvas.currentState = IceAgeCanvas.nextState;
			IceAgeCanvas.nextState = -1;
			Platform.resetInput();
			GameController.resetFlags();
			IceAgeCanvas.needsRedraw = true;
			IceAgeCanvas.slotMenuOpen = false;
		}
	}

	/**
	 * Input while an object is being moved; returns whether any entry was pressed. For type 0 the
	 * icon row of layout 18 is hit-tested first and keys count only when no icon was hit; a cancel
	 * request overrides both. A pressed entry plays sound 83 unless its case picks another, and -1
	 * plays nothing.
	 */
	public static boolean handleInput() {
		if ( IceAgeCanvas.moveActor == null ) {
			return false;
		}

		if ( IceAgeCanvas.inputLocked ) {
			return false;
		}

		if ( IceAgeCanvas.resumeRequested || IceAgeCanvas.cancelRequested ) {
			if ( GameController3.isPaused() ) {

				GameController3.skipGuide();
				return false;
			}
		}

		IceAgeCanvas.pressedMenu = -1;
		// The hit range starts at entry 4, or 8 when the extra entry is hidden, with the same
		// arguments drawCursor draws.
		if ( IceAgeCanvas.moveType == 0 ) {
			int iRows = 4;
			if ( IceAgeCanvas.moveShowExtra == false ) {
				iRows = 8;
			}
			IceAgeCanvas.pressedMenu = IceAgeCanvas.hitIcon( 18, iRows, 11, 0, 0 );
		}

		int lastKey = Platform.getLastKey();
		if ( IceAgeCanvas.pressedMenu == -1 ) {
			// Key 6 turns (2) unless PhysicsMask holds the object, 16 shows info (4) for type 0
			// with the extra entry, 17 stores the object (8), 11 or 5 confirm (1) and close the
			// tools menu, 19 cancels (3).
			if ( lastKey == 6 ) {
				if ( PhysicsMask.isAttached( IceAgeCanvas.moveActor ) == false ) {
					IceAgeCanvas.pressedMenu = 2;
				}
			}

			if ( lastKey == 16 && IceAgeCanvas.moveShowExtra && IceAgeCanvas.moveType == 0 ) {
				IceAgeCanvas.pressedMenu = 4;
			}

			if ( lastKey == 17 ) {
				IceAgeCanvas.pressedMenu = 8;
			}

			if ( lastKey == 11 || lastKey == 5 ) {
				IceAgeCanvas.pressedMenu = 1;
				ShopMenu.setCoinFlag( true );
				cancelPendingMove();
			}

			if ( lastKey == 19 ) {
				IceAgeCanvas.pressedMenu = 3;
			}
		}

		if ( IceAgeCanvas.cancelRequested ) {
			IceAgeCanvas.pressedMenu = 3;
		}

		boolean bClicked = IceAgeCanvas.pressedMenu != -1;

		if ( IceAgeCanvas.pressedMenu != -1 ) {

			int iSound = 83;

			switch ( IceAgeCanvas.pressedMenu ) {
			// Confirming on a blocked spot keeps the move going and only plays sound 65; a free
			// spot commits it silently and moves the move tutorial on to step 2.
			case 1:
				if ( IceAgeCanvas.moveBlocked == false )
				{
					iSound = -1;

					moveActorFinish();
					if ( IceAgeCanvas.moveTutorialPending ) {
						IceAgeCanvas.moveTutorialStep = 2;
						IceAgeCanvas.moveTutorialPending = false;
					}
					break;
				}
				iSound = 65;
				break;

			case 2:
				if ( PhysicsMask.isAttached( IceAgeCanvas.moveActor ) == false ) {
					moveToward();
				}
				break;

			// Cancel is ignored while the guide pauses the game.
			case 3:
				if ( !GameController3.isPaused() ) {
					iSound = 65;
					putActorDown();
				}
				break;

			// Shows mode 1 with text 3086 for the object's template.
			case 4: {
					iSound = 72;

					int iCid = IceAgeCanvas.moveActor.getTemplateId();
					GameScreen.showModeWithItem( 1, 3086, new int[] { iCid } );
				}
				break;

			// Entry 8 goes through deselectActor, which acts only for move type 0.
			case 8:
				iSound = 59;

				deselectActor();
				break;

			default:
				break;
			}

			IceAgeCanvas.pressedMenu = -1;
			if ( iSound >= 0 ) {
				GameController3.queueMessage( iSound );
			}
		}

		return bClicked;
	}


	/**
	 * Returns column 1 of the first row whose column 0 equals keyIndex, or -1; findKeyForCode
	 * searches the other way. Both columns are bytes, so they hold -128 to 127.
	 */
	public static int findKeyIndexValue( int keyIndex, byte[][] table ) {
		for ( int row = 0; row < table.length; row++ ) {
			if ( table[ row ][ 0 ] == keyIndex ) {
				return table[ row ][ 1 ];
			}
		}
		return -1;
	}


	// turns the actor by 90 degrees
	private static void moveToward() {
		// A square object only flips. A non-square one is shifted so its far x edge stays put: a
		// 3x1 at x 10 covers 10 to 12, and as 1x3 it moves to 10 + 3 - 1 = 12. If that area is
		// taken, findFreeArea with mask 1 may move it to a free spot nearby.
		if ( IceAgeCanvas.moveActor == null ) {
			return;
		}
		int ix = IceAgeCanvas.moveActor.getTileX();
		int iy = IceAgeCanvas.moveActor.getTileY();
		int imx1 = IceAgeCanvas.moveActor.getWidth();
		int imx2 = IceAgeCanvas.moveActor.getHeight();

		// Nearby effects are taken off before turning and put back after, so they follow the new
		// footprint.
		if ( imx1 != imx2 && IceAgeCanvas.moveActor.isKindFour() ) {
			GameScreen.adjustNearby( IceAgeCanvas.moveActor, false );
		}

		IceAgeCanvas.moveActor.flip();

		if ( imx1 != imx2 ) {
			ix += imx1;
			ix -= imx2;

			IceAgeCanvas.moveActor.setTileCoords( ix, iy );
			IceAgeCanvas.moveActor.updatePosition();

			if ( !MapController.isAreaFree( ix, iy, IceAgeCanvas.moveActor.getWidth(), IceAgeCanvas.moveActor.getHeight() ) &&
				IceAgeCanvas.findFreeArea( IceAgeCanvas.tilePos, ix, iy, IceAgeCanvas.moveActor.getWidth(), IceAgeCanvas.moveActor.getHeight(), 1 ) ) {
				IceAgeCanvas.moveActor.setTileCoords( IceAgeCanvas.tilePos[ 0 ], IceAgeCanvas.tilePos[ 1 ] );
				IceAgeCanvas.moveActor.updatePosition();
			}

			if ( IceAgeCanvas.moveActor.isKindFour() )
				GameScreen.adjustNearby( IceAgeCanvas.moveActor, true );
		}

		// Only non-square objects change footprint, so only they refresh the blocked state, marker
		// frame and collected nearby objects.
		if ( IceAgeCanvas.moveActor.getWidth() != IceAgeCanvas.moveActor.getHeight() ) {

			refreshPathState();
			updateMoveHighlight( IceAgeCanvas.moveBlocked, IceAgeCanvas.moveActor.getWidth(), IceAgeCanvas.moveActor.getHeight() );
			if ( IceAgeCanvas.moveActor.isKindFour() ) {
				GameScreen.collectNearby( IceAgeCanvas.moveActor );

				IceAgeCanvas.moveShadowFrame = getSlotIndex( IceAgeCanvas.moveActor.getWidth(), IceAgeCanvas.moveActor.getHeight(), 2 );
			}
		}
	}

	/**
	 * Draws layout 18 from entry 4, or 8 when the extra entry is hidden, up to entry 11, with
	 * pressedMenu shown pressed.
	 */
	private static void drawCursor() {
		int iIdx = 4;

		if ( IceAgeCanvas.moveShowExtra == false ) {
			iIdx = 8;
		}

		IceAgeCanvas.drawButtonRange( Platform.graphics, 18, iIdx, 11,
			IceAgeCanvas.pressedMenu, true, 0, 0 );
	}

	/**
	 * Places the move cursor relative to the object's render position: centred on its sprite
	 * bounds, 40 above the top, and 25 more for sprites shorter than 70, else 5 more. Bounds -30,
	 * -90, 30, 0 give x 0 and y -90 - 40 - 5 = -135. With neither an animation nor a frame,
	 * tempRect keeps what it held.
	 */
	private static void computeCursorPosition() {
		IceAgeCanvas.cursorX = 0;
		IceAgeCanvas.cursorY = 0;

		int iIdx = IceAgeCanvas.moveActor.frameIndex;
		if ( ( IceAgeCanvas.moveActor.mainSprite != null && IceAgeCanvas.moveActor.mainSprite.animation >= 0 ) ) {
			VillageObject.getAnimBounds( IceAgeCanvas.tempRect, IceAgeCanvas.moveActor.mainSprite, 0, 0, 0 );
		} else if ( iIdx >= 0 ) {
			IceAgeCanvas.moveActor.getAnim().getRect( IceAgeCanvas.tempRect, iIdx, 0, 0, 0 );
		}

		IceAgeCanvas.cursorX = ( IceAgeCanvas.tempRect[ 0 ] + IceAgeCanvas.tempRect[ 2 ] ) >> 1;
		IceAgeCanvas.cursorY = IceAgeCanvas.tempRect[ 1 ] - 40;
		if ( IceAgeCanvas.tempRect[ 3 ] - IceAgeCanvas.tempRect[ 1 ] < 70 ) {
			IceAgeCanvas.cursorY -= 25;
		} else {
			IceAgeCanvas.cursorY -= 5;
		}

	}

	// cancels the move and puts the actor back where it started
	private static void putActorDown() {
		// Whether PhysicsMask holds the object is noted first, because types 1 and 2 destroy it
		// below; if it did, the mask is detached at the end.
		boolean bNoSquareCollision = false;
		if ( IceAgeCanvas.moveActor != null ) {

			bNoSquareCollision = PhysicsMask.isAttached( IceAgeCanvas.moveActor );

			// Kind-four nearby effects are moved only for type 0 when the footprint changed, by
			// the same test moveActorFinish uses.
			boolean bBoxChange =
					IceAgeCanvas.moveActor.isKindFour() && ( IceAgeCanvas.moveType == 0 ) &&
					! ( ( IceAgeCanvas.moveStartX == IceAgeCanvas.moveActor.getTileX() && IceAgeCanvas.moveStartY == IceAgeCanvas.moveActor.getTileY() ) &&
						( IceAgeCanvas.moveStartFlipped == IceAgeCanvas.moveActor.isFlipped() || IceAgeCanvas.moveActor.getWidth() == IceAgeCanvas.moveActor.getHeight() ) );

			if ( bBoxChange ) {
				GameScreen.adjustNearby( IceAgeCanvas.moveActor, false );
			}

			// Flip first, then the start tile, so the restored footprint matches the one recorded
			// in setupMoveActor.
			if ( IceAgeCanvas.moveStartFlipped != IceAgeCanvas.moveActor.isFlipped() ) {
				IceAgeCanvas.moveActor.flip();
			}

			IceAgeCanvas.moveActor.setTileCoords( IceAgeCanvas.moveStartX, IceAgeCanvas.moveStartY );
			if ( bBoxChange ) {
				GameScreen.adjustNearby( IceAgeCanvas.moveActor, true );
			}

			if ( IceAgeCanvas.moveActor.isKindFour() ) {
				GameScreen.freeFxList();
			}
		}

		// Type 0 puts the object back into the world as it was; types 1 and 2 release the old
		// footprint, destroy the object and clear moveActor.
		if ( IceAgeCanvas.moveType == 0 ) {
			if ( IceAgeCanvas.moveActor != null ) {
				IceAgeCanvas.moveActor.updatePosition();
				updateActorRect();
				IceAgeCanvas.moveActor.applyPhysicsMask();

				IceAgeCanvas.moveActor.resetAnimation();
				IceAgeCanvas.moveActor.clearFlag( 16384 );
			}
			resetActorState();
		} else if ( IceAgeCanvas.moveType == 2 ) {

			if ( IceAgeCanvas.moveActor != null ) {
				updateActorRect();
				IceAgeCanvas.moveActor.destroy();
				IceAgeCanvas.moveActor = null;
			}
			resetActorState();
		} else if ( IceAgeCanvas.moveType == 1 ) {
			if ( IceAgeCanvas.moveActor != null ) {
				updateActorRect();
				IceAgeCanvas.moveActor.destroy();
				IceAgeCanvas.moveActor = null;
			}

			resetActorState();

		}

		if ( bNoSquareCollision ) {
			PhysicsMask.attach( null );
		}
		GameWorld.changeState( 0 );
	}

	/**
	 * Reverse of findKeyIndexValue: column 0 of the first row whose column 1 equals iKeyCode, or
	 * -1.
	 */
	public static int findKeyForCode( int iKeyCode ) {
		byte[][] mapping = IceAgeCanvas.soundKeyMap;
		for ( int i = 0; i < mapping.length; i++ ) {
			if ( mapping[ i ][ 1 ] == iKeyCode ) {
				return mapping[ i ][ 0 ];
			}
		}
		return -1;
	}

	/**
	 * Draws the slot strip, then, unless the guide pauses the game, entries 16 to 34 of layout 26
	 * (16 to 32 on compact menus). Entries 19 and 31 are skipped, 32 shows only while the strip is
	 * not scrolled left, text 18 shows ticketCount and text 25 stat 5.
	 */
	private static void drawBottomMenu() {
		drawMapSlots();

		if ( GameController3.isPaused() ) {
			return;
		}

		int iBkMenuCnt = 35;
		if ( Platform.isCompactMenu() ) {
			iBkMenuCnt = 33;
		}

		int delta = 0;

		short[][][] array = IceAgeCanvas.layouts;

		for ( int i = 16; i < iBkMenuCnt; i++ ) {

			if ( i < 16 ) {
				delta = IceAgeCanvas.slotScrollX;
			}
			else {
				delta = 0;
			}

			switch ( i ) {
			case 19:
			case 31:
				continue;
			case 14:
			case 15:
				if ( !IceAgeCanvas.slotMenuOpen ) {
					continue;
				}
				break;
			case 32:
				if ( IceAgeCanvas.slotScrollX < 0 ) {
					continue;
				}
				break;
			default:
				break;
			}

			short[] item = array[ 26 ][ i ];
			switch ( item[ 0 ] ) {
			case 3: {
					String msg = null;
					if ( i == 18 ) {
						msg = "" + IceAgeCanvas.ticketCount;
					}

					if ( i == 25 ) {
						msg = "" + GameScreen.getStat( 5 );
					}

					IceAgeCanvas.drawTextAt( Platform.graphics, msg, 26, i, delta, 0 );
				}
				break;
			case 2: {
					GameController.drawSprite( Platform.graphics, 26, i, false, delta, 0 );
				}
				break;
			case 1: {
					boolean bSel = ( i == IceAgeCanvas.pressedMenu );
					LoadManager.drawCell( Platform.graphics, 26, i, bSel, false, delta, 0 );
				}
				break;
			default:
				break;
			}
		}
	}


	/**
	 * Puts a new object on the first free area for mask 223 found from the tile under the screen
	 * centre and starts its move, returning false when none is found. Objects without a size
	 * become 2x2. On success the object goes through finishPlacement and the world enters state 3.
	 */
	public static boolean placeActorOnEmptyTile( int moveType, VillageObject actor ) {
		if ( actor == null ) {
			return false;
		}
		boolean bSuccess = true;

		if ( actor.getWidth() <= 0 || actor.getHeight() <= 0 ) {
			actor.setSize( 2, 2 );
		}

		int sx = Sprite.getSpriteX( 0 ) + ( Platform.getScreenWidth() >> 1 );
		int sy = Sprite.getSpriteY( 0 ) + ( Platform.getScreenHeight() >> 1 );
		int gx = GameWorld.worldToTileX( sx, sy );
		int gy = GameWorld.worldToTileY( sx, sy );

		boolean lpFindTile = findEmptyTile( IceAgeCanvas.tilePos, gx, gy, actor.getWidth(), actor.getHeight() );
		// During guide stage 5 the spot is fixed beside the object in actorTable[51][0]: one at
		// 20,10 with height 2 puts a 2x1 object at 20 - 3 - 2 + 1 = 16 and 10 + 2 - 1 + 1 = 12.
		if ( GameController3.isPaused() && GameController3.isStage( 5 ) ) {
			lpFindTile = true;
			VillageObject phoneBooth = ActorLinker.findActor( IceAgeCanvas.actorTable[ 51 ][ 0 ] );
			IceAgeCanvas.tilePos[ 0 ] = phoneBooth.getTileX() - 3 - actor.getWidth() + 1;
			IceAgeCanvas.tilePos[ 1 ] = phoneBooth.getTileY() + phoneBooth.getHeight() - actor.getHeight() + 1;
		}

		if ( lpFindTile == true ) {
			actor.setTileCoords( IceAgeCanvas.tilePos[ 0 ], IceAgeCanvas.tilePos[ 1 ] );
			actor.updatePosition();
		} else {
			bSuccess = false;
			IceAgeCanvas.logMessage( "!! None empty tiles to set actors in Move_SetActorOnEmptyTile( cActor actor ) " );
		}

		if ( bSuccess != false ) {
			finishPlacement( actor, moveType );
			GameWorld.changeState( 3 );
			return true;
		}

		return false;
	}

	/**
	 * Works out the slot strip: slot 0, slot 1, two tutorial slots and the bonus slots. Bonus
	 * slots count when the bonus is owned or shown; each tutorial slot is dropped unless mission 1
	 * is at turn 2. Outside the tutorial with three bonus slots this gives slotCount 5,
	 * firstExtraSlot 2, extraSlotEnd 5 and extraSlotCount 3, and drawMapSlots shows slots 2 to 4
	 * as bonus entries.
	 */
	private static void resetGameVars() {
		IceAgeCanvas.slotCount = 4;
		IceAgeCanvas.firstExtraSlot = 4;
		IceAgeCanvas.extraSlotEnd = 4;
		IceAgeCanvas.extraSlotCount = 0;

		if ( isBonusActive() ) {
			IceAgeCanvas.slotCount += IceAgeCanvas.bonusSlotCount;
			IceAgeCanvas.extraSlotCount += IceAgeCanvas.bonusSlotCount;
			IceAgeCanvas.extraSlotEnd += IceAgeCanvas.bonusSlotCount;
		}

		IceAgeCanvas.tutorialSlotShown = true;
		IceAgeCanvas.tutorialSlotReserved = true;

		IceAgeCanvas.tutorialSlotShown = false;
		IceAgeCanvas.tutorialSlotReserved = false;

		if ( MissionController.findActiveMissionIndex() == 1 && MissionController.isTurnState( 2 ) ) {
			IceAgeCanvas.tutorialSlotReserved = true;
			IceAgeCanvas.tutorialSlotShown = true;
		}

		if ( IceAgeCanvas.tutorialSlotShown == false ) {
			IceAgeCanvas.slotCount--;
			IceAgeCanvas.firstExtraSlot--;
			IceAgeCanvas.extraSlotEnd--;
		}
		if ( IceAgeCanvas.tutorialSlotReserved == false ) {
			IceAgeCanvas.slotCount--;
			IceAgeCanvas.firstExtraSlot--;
			IceAgeCanvas.extraSlotEnd--;
		}

		// Resized to the new slotCount, which resets every slot's name scroll.
		IceAgeCanvas.slotTextScroll =
			new short[ IceAgeCanvas.slotCount ];

	}

	public static void releaseKey( int iKey ) {
		handleKeyRelease( iKey );
	}

	/**
	 * True when the entry soundKeyMap maps from iHardkey is what Sprite plays now; false when
	 * sound is not ready, the code has no entry or the check throws.
	 */
	public static boolean isKeyPressed( int iHardkey ) {
		if ( IceAgeCanvas.soundReady ) {
			if ( ( iHardkey = findKeyForCode( iHardkey ) ) < 0 ) {
				return false;
			}

			for ( int i = 0; i <= 0; ++i )
				try {
					if ( Sprite.isPlaying() ) {
						if ( Sprite.getCurrentSoundId() == iHardkey ) {
							return true;
						}
					}
				} catch ( Exception e ) {

				}
		}
		return false;
	}

	/**
	 * Draws the screen for currentState (0: background, slot strip and fixed entries; 1: status
	 * panel), then any mode over it and the mission highlight. In state 0 hints are drawn unless a
	 * mode shows or the hint is active during a tutorial step: mission 1 at turn 2, 4 or 5, or
	 * mission 4 at turn 2, with subState not 2.
	 */
	public static void updateScene() {
		switch ( IceAgeCanvas.currentState ) {
		case 0:
			drawBackground();
			drawBottomMenu();
			break;
		case 1:
			drawStatusPanel();
			break;
		default:
			break;
		}

		if ( GameScreen.isModeActive ) {
			GameScreen.drawMode();
		}

		MissionController.drawHighlight();

		if ( IceAgeCanvas.currentState == 0 ) {
			if ( IceAgeCanvas.sceneShown == false ) {
				IceAgeCanvas.sceneShown = true;
			}

			if ( ( !IceAgeCanvas.hintActive
					|| ( MissionController.findActiveMissionIndex() != 1
						|| !MissionController.isTurnState( 2 ) && !MissionController.isTurnState( 4 ) && !MissionController.isTurnState( 5 )
						|| IceAgeCanvas.subState == 2 )
					&& ( MissionController.findActiveMissionIndex() != 4 || !MissionController.isTurnState( 2 ) || IceAgeCanvas.subState == 2 ) )
					&& !GameScreen.isModeActive ) {
				IceAgeCanvas.drawHints();
			}
		}
	}


	/**
	 * With bPress true, stops channel 0 when the playing sound maps to a valid slot; with false,
	 * when it does not. channelSound[0] is then marked empty with -1.
	 */
	private static void toggleKeySlot( boolean bPress ) {
		if ( IceAgeCanvas.soundReady ) {
			for ( int iIdx = 0; iIdx < 1; iIdx++ ) {
				int gKey = Sprite.getCurrentSoundId();

				gKey = findKeyIndexValue( gKey, IceAgeCanvas.soundKeyMap );

				boolean bHeld = GameController3.isValidSlot( gKey );
				if ( bHeld && bPress || bHeld == false && bPress == false ) {
					Sprite.stopChannel( 0 );
					IceAgeCanvas.channelSound[ 0 ] = -1;
				}
			}
		}
	}


	/**
	 * Clears flag 32 on the footprint the actor had when the move started. If it turned since, width
	 * and height are swapped back: a 3x1 actor turned to 1x3 clears a 3x1 area at the start tile.
	 */
	private static void updateActorRect() {
		if ( IceAgeCanvas.moveActor.isFlipped() != IceAgeCanvas.moveStartFlipped ) {
			IceAgeCanvas.unmarkTiles( IceAgeCanvas.moveStartX, IceAgeCanvas.moveStartY, IceAgeCanvas.moveActor.getHeight(), IceAgeCanvas.moveActor.getWidth(), 32 );
			return;
		}

		IceAgeCanvas.unmarkTiles( IceAgeCanvas.moveStartX, IceAgeCanvas.moveStartY, IceAgeCanvas.moveActor.getWidth(), IceAgeCanvas.moveActor.getHeight(), 32 );
	}


	/**
	 * soundKeyMap refers to the same array as TileTables.remapTable, not a copy. A single channel
	 * is set up, which is why the channel loops elsewhere run once.
	 */
	public static void initKeyBindings() {
		IceAgeCanvas.soundKeyMap = TileTables.remapTable;
		IceAgeCanvas.channelSound = new int[ 1 ];
		IceAgeCanvas.channelFrame = new int[ 1 ];
		IceAgeCanvas.channelTime = new long[ 1 ];

		for ( int i = 0; i < 1; i++ ) {
			IceAgeCanvas.channelSound[ 0 ] = -1;
			IceAgeCanvas.channelFrame[ 0 ] = 0;
			IceAgeCanvas.channelTime[ 0 ] = 0L;
		}
	}

	public static void refreshPath() {
		refreshPathState();
	}

	/**
	 * Undoes enterGameScene: scroll inertia off, side menu closed, strip back at its start, the
	 * bonus hidden unless owned, the offer withdrawn and the background animation dropped;
	 * enterGameScene builds a new one.
	 */
	public static void exitGameScene() {
		GameController.setScrollInertia( false );
		IceAgeCanvas.slotMenuOpen = false;

		IceAgeCanvas.slotScrollX = 0;

		if ( IceAgeCanvas.bonusOwned == false ) {
			IceAgeCanvas.bonusShown = false;
		}

		IceAgeCanvas.bonusOffer = false;

		IceAgeCanvas.backgroundAnim = null;
	}


	/**
	 * True when the moved object's footprint would be free at gridx, gridy.
	 */
	private static boolean canMoveTo( int gridx, int gridy ) {
		if ( IceAgeCanvas.moveActor == null ) {
			return false;
		}

		return MapController.isAreaFree( gridx, gridy, IceAgeCanvas.moveActor.getWidth(), IceAgeCanvas.moveActor.getHeight() );

	}

	/**
	 * Maps an item kind to a category: kinds 0 to 10 and 45 give 1, 11 gives 0, 51 and 85 give 5,
	 * 56, 71, 73, 76, 78 and 81 give 2, and any other kind 10.
	 */
	public static int getItemCategory( int iKind ) {
		int id = 10;
		switch ( iKind ) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 45:
			id = 1;
			break;

		case 11:
			id = 0;
			break;

		case 51:
			id = 5;
			break;

		case 56:
		case 71:
		case 73:
		case 76:
		case 78:
		case 81:
			id = 2;
			break;

		case 85:
			id = 5;
			break;

		default:
			break;
		}
		return id;
	}


	public static void resetSelectionAll() {
		toggleKeySlot( true );
	}

	/**
	 * Draws in order: mission panel, then task and tools menus with the clip reset, then the
	 * locked notice card, which closes itself once the game is active.
	 */
	public static void drawOverlays() {

		if ( IceAgeCanvas.hideOverlay ) {
			return;
		}

		if ( IceAgeCanvas.missionPanelVisible ) {
			drawMenuItems();
		}

		if ( IceAgeCanvas.menuVisible ) {
			drawMoveMenu();
			drawActionMenu();
			MapController.resetClip();
		}

		if ( IceAgeCanvas.lockedNoticeVisible ) {

			if ( IceAgeCanvas.gameActive ) {
				IceAgeCanvas.lockedNoticeVisible = false;
				return;
			}

			GameController3.showMissionCard( 1, 3, 9245, 10, 50 );
		}

	}

	/**
	 * Steps the tools menu slide by one frame. States: 1 opening (offset falls to 0, then 3 open),
	 * 0 closing (offset rises to menuSlideSteps, then 2 closed). With menuSlideSteps 6 an opening
	 * from closed takes six frames, and the drawn shift is offset × screen height /
	 * menuSlideSteps.
	 */
	public static void updateToolsMenuSlide() {
		if ( IceAgeCanvas.toolsMenuState == 1 ) {
			IceAgeCanvas.toolsMenuOffset--;
			if ( IceAgeCanvas.toolsMenuOffset <= 0 ) {
				IceAgeCanvas.toolsMenuState = 3;
				return;
			}
		} else if ( IceAgeCanvas.toolsMenuState == 0 ) {
			IceAgeCanvas.toolsMenuOffset++;
			if ( IceAgeCanvas.toolsMenuOffset >= IceAgeCanvas.menuSlideSteps ) {
				IceAgeCanvas.toolsMenuState = 2;
			}
		}
	}

	/**
	 * For move type 0 only: effects are dropped, the template is added through
	 * GameController3.addItem, the old footprint released and the object destroyed, then the world
	 * returns to state 0. Other move types are left as they are.
	 */
	private static void deselectActor() {
		if ( IceAgeCanvas.moveType == 0 && IceAgeCanvas.moveActor != null ) {

			if ( IceAgeCanvas.moveActor.isKindFour() ) {
				GameScreen.adjustNearby( IceAgeCanvas.moveActor, false );
				GameScreen.freeFxList();
			}
			boolean bCan = PhysicsMask.isAttached( IceAgeCanvas.moveActor );
			GameController3.addItem( IceAgeCanvas.moveActor.templateId );
			updateActorRect();
			IceAgeCanvas.moveActor.destroy();
			IceAgeCanvas.moveActor = null;
			resetActorState();
			if ( bCan != false ) {
				PhysicsMask.attach( null );
			}
			VillageSave.setFlag( 4 );
			VillageSave.setFlag( 32 );

			GameWorld.changeState( 0 );
		}
	}

	/**
	 * Draws the buttons floating above the moved object, at its render position plus the offset
	 * from computeCursorPosition minus the position of layout 18 entry 0. Nothing is drawn without
	 * an object, with input locked, or while a link is dragged.
	 */
	private static void drawCursorSprite() {

		if ( IceAgeCanvas.moveActor == null ) {
			return;
		}

		if ( IceAgeCanvas.inputLocked ) {
			return;
		}

		if ( GameScreen.isLinkDragging() ) {
			return;
		}

		IceAgeCanvas.moveActor.refreshRenderPosition();

		int iCursorX = IceAgeCanvas.cursorX + IceAgeCanvas.moveActor.renderX - GameController.getTileValue( 18, 0, 2 );
		int iCursorY = IceAgeCanvas.cursorY + IceAgeCanvas.moveActor.renderY - GameController.getTileValue( 18, 0, 3 );

		// During the guide, cancel (3) is not shown pressed.
		if ( GameController3.isPaused() ) {
			if ( IceAgeCanvas.pressedMenu == 3 ) {
				IceAgeCanvas.pressedMenu = -1;
			}
		}

		// Field 14 of entry 2 switches between 0 and 3 by whether PhysicsMask holds the object, as
		// refreshPathState does for entry 13 by the blocked state.
		if ( PhysicsMask.isAttached( IceAgeCanvas.moveActor ) ) {
			GameController.setTileValue( 18, 2, 14, 0 );
		} else {
			GameController.setTileValue( 18, 2, 14, 3 );
		}

		IceAgeCanvas.drawButtonRange( Platform.graphics, 18, 2, 2, IceAgeCanvas.pressedMenu, false, iCursorX, iCursorY + 0 );

		if ( false == GameController3.isPaused() ) {
			LoadManager.drawCell( Platform.graphics, 18, 12, false, false, 0, 0 );
		}

		LoadManager.drawCell( Platform.graphics, 18, 13, false, false, 0, 0 );

	}


	/**
	 * Row index of a point: (end - start - offset) / step, truncated toward zero. start 100, end
	 * 400, offset -140 and step 70 give (300 + 140) / 70 = 6.
	 */
	private static int calcRowIndex( int start, int step, int end, int offset ) {
		int iTmp = ( end - start ) - offset;
		iTmp = iTmp / step;
		return iTmp;
	}

	/**
	 * Draws the task menu: the list body of layout 8 entry 26 with one row per task whose decoded
	 * state is 0 to 3, at most five, then entries 29 to 32.
	 */
	private static void drawMoveMenu() {
		int idx = 0;

		int iBkMenuCnt = countVisibleSlots();

		// While the slide offset is 0 or 1, drawing is clipped to 5 pixels above entry 29.
		if ( IceAgeCanvas.taskMenuOffset == 1 || IceAgeCanvas.taskMenuOffset == 0 ) {
			int backMenuBarHeight = IceAgeCanvas.layouts[ 8 ][ 29 ][ 3 ] - 5;
			Platform.setClip( 0, 0, Platform.getScreenWidth(), backMenuBarHeight );
		}

		// Shorter lists are pushed down one row height per missing row, so their bottom stays put:
		// offset 0, three tasks and rows of 60 give yOffset 120.
		int yOffset = IceAgeCanvas.taskMenuOffset * Platform.getScreenHeight() / IceAgeCanvas.menuSlideSteps
				+ ( 5 - countVisibleSlots() ) * IceAgeCanvas.taskRowHeight;

		if ( IceAgeCanvas.taskMenuOffset != 6 ) {
			GameController.drawSprite( Platform.graphics, 8, 26, false, 0, yOffset );

			for ( int i = 0; IceAgeCanvas.taskStates != null && i < IceAgeCanvas.taskStates.length; i++ ) {

				int lSelect = GameScreen.sameValueAlt( IceAgeCanvas.taskStates[ i ][ 0 ] );
				boolean bShowAni = lSelect <= 3 && lSelect >= 0;
				if ( !bShowAni ) {
					continue;
				}

				if ( idx >= countVisibleSlots() ) {
					break;
				}

				int backupY = yOffset;
				// The chosen row gets highlight frame 61 while the task menu holds pressedMenu 27.
				if ( 27 == IceAgeCanvas.pressedMenu && IceAgeCanvas.selectedTaskRow == idx ) {

					short ciTmpXOffset = IceAgeCanvas.layouts[ 8 ][ 28 ][ 2 ];
					int ciTmpYOffset = IceAgeCanvas.layouts[ 8 ][ 28 ][ 3 ] + backupY + idx * IceAgeCanvas.taskRowHeight;

					IceAgeCanvas.sprites[ 9 ].drawFrame
							( Platform.graphics,
									61,
									ciTmpXOffset,
									ciTmpYOffset,
									0 );
				}

				MapController.drawLayer( 8, 28, 28, 0, backupY + idx * IceAgeCanvas.taskRowHeight, i, -1 );

				idx++;
			}
		}

		if ( IceAgeCanvas.taskMenuOffset == 1
				 ||
			IceAgeCanvas.taskMenuOffset == 0 ) {
			MapController.resetClip();
		}
		for ( int i = 29; i <= 32; i++ ) {
			// Entries 31 and 32, the task count, show only while the menu is closed and tasks
			// exist.
			if ( !( IceAgeCanvas.taskMenuState == 2 && iBkMenuCnt != 0 ) && ( i == 32 || i == 31 ) ) {
				continue;
			}

			short[] item = IceAgeCanvas.layouts[ 8 ][ i ];

			switch ( item[ 0 ] ) {
			case 3: {
					String msg = null;
					if ( i == 32 && iBkMenuCnt > 0 ) {
						msg = iBkMenuCnt + "";
					}
					IceAgeCanvas.drawTextAt( Platform.graphics, msg, 8, i, 0, 0 );
				}
				break;
			case 2: {
					GameController.drawSprite( Platform.graphics, 8, i, false, 0, 0 );
				}
				break;

			case 1: {

					boolean bSelect = ( i == IceAgeCanvas.pressedMenu );

					if ( i == 29 && bSelect ) {
						IceAgeCanvas.logMessage( "=================   k_Main_ui_task  s_iPressedMenu   == " + IceAgeCanvas.pressedMenu );
					}

					LoadManager.drawCell( Platform.graphics, 8, i, bSelect, false, 0, 0 );
				}
				break;

			}
		}
	}

	public static boolean isBonusActive() {
		if ( IceAgeCanvas.bonusOwned || IceAgeCanvas.bonusShown ) {
			return true;
		}
		return false;
	}

	public static void setPanelVisible( boolean bshow ) {
		IceAgeCanvas.missionPanelVisible = bshow;
	}

	/**
	 * Deletes the moved object for any move type: effects are dropped, mission finish event 3
	 * reports its template, the old footprint is released and the object destroyed. Unlike
	 * deselectActor nothing is added back through addItem.
	 */
	public static void removeCurrentActor() {
		if ( IceAgeCanvas.moveActor != null ) {
			if ( IceAgeCanvas.moveActor.isKindFour() ) {
				GameScreen.adjustNearby( IceAgeCanvas.moveActor, false );
				GameScreen.freeFxList();
			}
			boolean bCan = PhysicsMask.isAttached( IceAgeCanvas.moveActor );
			IceAgeCanvas.checkMissionFinish( 3, IceAgeCanvas.moveActor.getTemplateId() );
			updateActorRect();
			IceAgeCanvas.moveActor.destroy();
			IceAgeCanvas.moveActor = null;
			resetActorState();
			GameWorld.changeState( 0 );
			VillageSave.setFlag( 16 );
			VillageSave.setFlag( 32 );
			if ( bCan ) {
				PhysicsMask.attach( null );
			}
		}
	}

	/**
	 * Draws the tools menu of layout 8: entries 34 to 41 while open or sliding, only 40 and 41
	 * once closed, plus entry 42 when checkSpecialKey fails and the bonus is not owned. Entries 40
	 * and 41 stay in place; the others move with the slide offset and are clipped while sliding.
	 */
	private static void drawActionMenu()
	{
		int s_idx = 34;
		int g_idx = 41;

		if ( !checkSpecialKey() && !IceAgeCanvas.bonusOwned ) {
			g_idx = 42;
		}
		if ( IceAgeCanvas.toolsMenuState == 2 ) {
			s_idx = 40;
		}

		for ( int i = s_idx; i <= g_idx; i++ ) {
			int yCount;
			if ( i != 40 && i != 41 ) {
				yCount = IceAgeCanvas.toolsMenuOffset * Platform.getScreenHeight() / IceAgeCanvas.menuSlideSteps;
				if ( IceAgeCanvas.toolsMenuState == 1 || IceAgeCanvas.toolsMenuState == 0 ) {
					int clipHeight = IceAgeCanvas.layouts[ 8 ][ 34 ][ 3 ] - 10;
					Platform.setClip( 0, 0, Platform.getScreenWidth(), clipHeight );
				}
			} else {
				MapController.resetClip();
				yCount = 0;
			}

			short[] item = IceAgeCanvas.layouts[ 8 ][ i ];

			switch ( item[ 0 ] ) {
			case 3: {
					IceAgeCanvas.drawTextAt( Platform.graphics, null, 8, i, 0, yCount );
				}
				break;
			case 2: {
					GameController.drawSprite( Platform.graphics, 8, i, false, 0, yCount );
				}
				break;
			case 1: {
					boolean isSelect = i == IceAgeCanvas.pressedMenu;

					if ( i == 29 && isSelect ) {
						IceAgeCanvas.logMessage( "=================   k_Main_ui_tools  s_iPressedMenu   == " + IceAgeCanvas.pressedMenu );
					}

					// The selected tool gets star frame 60 while the menu is fully open.
					if ( i == IceAgeCanvas.items[ IceAgeCanvas.selectedIndex ] && IceAgeCanvas.toolsMenuState == 3 ) {
						short star_x = IceAgeCanvas.layouts[ 8 ][ i ][ 2 ];
						short star_y = IceAgeCanvas.layouts[ 8 ][ i ][ 3 ];
						IceAgeCanvas.sprites[ 9 ].drawFrame
								( Platform.graphics, 60, star_x + 0, star_y + yCount, 0 );
					}

					LoadManager.drawCell( Platform.graphics, 8, i, false, false, 0, yCount );
				}
				break;
			}
		}

		if ( IceAgeCanvas.toolsMenuState == 1 || IceAgeCanvas.toolsMenuState == 0 ) {
			MapController.resetClip();
		}
	}

	/**
	 * Counts tasks whose decoded state is 0 to 3, capped at five rows: seven such tasks give 5.
	 */
	private static int countVisibleSlots() {
		int lSelect = 0;
		int idx = 0;
		for ( int i = 0; IceAgeCanvas.taskStates != null && i < IceAgeCanvas.taskStates.length; i++ ) {

			lSelect = GameScreen.sameValueAlt( IceAgeCanvas.taskStates[ i ][ 0 ] );
			boolean bShowAni = lSelect <= 3 && lSelect >= 0;
			if ( bShowAni ) {
				idx++;
			}
		}

		if ( idx > 5 ) {
			return 5;
		}

		return idx;
	}


	/**
	 * Same slide steps as updateToolsMenuSlide, for the task menu.
	 */
	private static void updateTaskMenuSlide() {

		if ( IceAgeCanvas.taskMenuState == 1 ) {
			IceAgeCanvas.taskMenuOffset--;
			if ( IceAgeCanvas.taskMenuOffset <= 0 ) {
				IceAgeCanvas.taskMenuState = 3;
				return;
			}
		} else {
			if ( IceAgeCanvas.taskMenuState == 0 ) {
				IceAgeCanvas.taskMenuOffset++;
				if ( IceAgeCanvas.taskMenuOffset >= IceAgeCanvas.menuSlideSteps ) {
					IceAgeCanvas.taskMenuState = 2;
				}
			}
		}
	}

	// frame of the placement marker for an actor of the given size
	private static int getSlotIndex( int width, int height, int variant ) {
		// Variant 0 gives the base frame, 1 the frame after it, used when blocked, and 2 the
		// shadow frame. A 2x3 object gives 8, 9 and 25. Sizes not listed give 0 and 1, and 2x4 and
		// 4x2 have no shadow frame, so variant 2 returns 0.
		int frame = 0;
		int shadowFrame = 0;
		switch ( width ) {
		case 1:
			if ( height == 2 ) {
				frame = 32;
				shadowFrame = 20;
				break;
			}
			if ( height == 3 ) {
				frame = 40;
				shadowFrame = 23;
				break;
			}
			frame = 0;
			shadowFrame = 18;
			break;
		case 2:
			if ( height == 1 ) {
				frame = 2;
				shadowFrame = 19;
				break;
			}
			if ( height == 2 ) {
				frame = 4;
				shadowFrame = 21;
				break;
			}
			if ( height == 3 ) {
				frame = 8;
				shadowFrame = 25;
				break;
			}
			if ( height == 4 ) {
				frame = 34;
			}
			break;
		case 3:
			if ( height == 1 ) {
				frame = 38;
				shadowFrame = 24;
				break;
			}
			if ( height == 2 ) {
				frame = 6;
				shadowFrame = 22;
				break;
			}
			if ( height == 3 ) {
				frame = 10;
				shadowFrame = 26;
				break;
			}
			if ( height == 4 ) {
				frame = 14;
				shadowFrame = 28;
			}
			break;
		case 4:
			if ( height == 2 ) {
				frame = 36;
				break;
			}
			if ( height == 3 ) {
				frame = 12;
				shadowFrame = 27;
				break;
			}
			if ( height == 4 ) {
				frame = 16;
				shadowFrame = 29;
			}
			break;
		default:
			break;
		}
		switch ( variant ) {
		case 1:
			frame++;
			break;
		case 2:
			frame = shadowFrame;
			break;
		default:
			break;
		}
		return frame;
	}

	/**
	 * Draws store panel entries 0 to 34 of layout 28, skipped while a state change waits. Entries
	 * are filtered by phase, account, notice and the four one-day timers; running timers show
	 * their remaining time and switch their entry pair on, expired ones hide the pair.
	 */
	public static void drawStoreMenu() {
		if ( isStateChanging() ) {
			return;
		}

		for ( int i = 0; i < 35; i++ ) {
			// Entries 31 and 32 show only in limited mode without a linked account and with
			// account state -1, and hide once accountInfo holds an id above zero after its colon.
			if ( !( IceAgeCanvas.limitedMode && !IceAgeCanvas.accountLinked && GameScreen.getAccountState() == -1 )
					&& ( i == 31 || i == 32 ) ) {
				continue;
			}

			if ( IceAgeCanvas.accountInfo != null ) {
				int indexOf = IceAgeCanvas.accountInfo.indexOf( ":" );
				String accountId = IceAgeCanvas.accountInfo.substring( indexOf + 1 );
				if ( Platform.parseId( accountId ) > 0L && ( i == 31 || i == 32 ) ) {
					continue;
				}
			}

			// An entry is kept only if 14 to 18 are outside phases 3 and 4, 10 to 12 have a
			// fourthTimerTarget, 34 is below phase 3, and 26 to 30 have a notice.
			if ( !( ( i < 14 || i > 18 || GameWorld.getCurrentPhase() != 4 && GameWorld.getCurrentPhase() != 3 )
					&& ( i < 10 || i > 12 || IceAgeCanvas.fourthTimerTarget != null )
					&& ( i != 34 || GameWorld.getCurrentPhase() < 3 )
					&& ( IceAgeCanvas.noticeText != null || i < 26 || i > 30 ) ) ) {
				continue;
			}

			String timeA = null;
			String timeB = null;
			String timeC = null;
			String timeD = null;
			if ( IceAgeCanvas.timerStarts != null ) {
				long startA = IceAgeCanvas.timerStarts[ 0 ];
				long startB = IceAgeCanvas.timerStarts[ 1 ];
				long startC = IceAgeCanvas.timerStarts[ 2 ];
				long startD = IceAgeCanvas.timerStarts[ 3 ];

				// each timer runs for one day; show the remaining time while it runs
				if ( VillageSave.currentTimeOffset() - startA < 86400000L ) {
					// A start 86,000,000 ms ago leaves 400,000 ms to show.
					timeA = MapController.formatDuration( 86400000L - ( VillageSave.currentTimeOffset() - startA ) );
					GameController.setTileValue( 28, 19, 7, 11 );
					if ( i == 20 || i == 21 ) {
						GameController.setTileValue( 28, 20, 12, 2 );
						GameController.setTileValue( 28, 21, 13, 1 );
					}
				} else {
					GameController.setTileValue( 28, 19, 7, 10 );
					if ( i == 20 || i == 21 ) {
						GameController.setTileValue( 28, 20, 12, 0 );
						GameController.setTileValue( 28, 21, 13, 0 );
						continue;
					}
				}

				if ( VillageSave.currentTimeOffset() - startB < 86400000L ) {
					VillageSave.currentTimeOffset();
					timeB = MapController.formatDuration( 86400000L - ( VillageSave.currentTimeOffset() - startB ) );
					GameController.setTileValue( 28, 18, 7, 37 );
					if ( i == 15 || i == 16 ) {
						GameController.setTileValue( 28, 15, 12, 2 );
						GameController.setTileValue( 28, 16, 13, 1 );
					}
				} else {
					GameController.setTileValue( 28, 18, 7, 36 );
					if ( i == 15 || i == 16 ) {
						GameController.setTileValue( 28, 15, 12, 0 );
						GameController.setTileValue( 28, 16, 13, 0 );
						continue;
					}
				}

				if ( VillageSave.currentTimeOffset() - startC < 86400000L ) {
					VillageSave.currentTimeOffset();
					timeC = MapController.formatDuration( 86400000L - ( VillageSave.currentTimeOffset() - startC ) );
					GameController.setTileValue( 28, 7, 7, 51 );
					if ( i == 8 || i == 9 ) {
						GameController.setTileValue( 28, 8, 12, 2 );
						GameController.setTileValue( 28, 9, 13, 1 );
					}
				} else {
					GameController.setTileValue( 28, 7, 7, 36 );
					// An expired timer C marks its target ready when the target is in state 5.
					if ( IceAgeCanvas.thirdTimerTarget.state == 5 ) {
						IceAgeCanvas.thirdTimerTarget.markReady( true );
					}
					if ( i == 8 || i == 9 ) {
						GameController.setTileValue( 28, 8, 12, 0 );
						GameController.setTileValue( 28, 9, 13, 0 );
						continue;
					}
				}

				if ( VillageSave.currentTimeOffset() - startD < 86400000L ) {
					VillageSave.currentTimeOffset();
					timeD = MapController.formatDuration( 86400000L - ( VillageSave.currentTimeOffset() - startD ) );
					GameController.setTileValue( 28, 10, 7, 1 );
					if ( i >= 11 && i <= 12 ) {
						GameController.setTileValue( 28, 11, 12, 2 );
						GameController.setTileValue( 28, 12, 13, 1 );
					}
				} else {
					GameController.setTileValue( 28, 10, 7, 0 );
					// An expired timer D moves its target from state 0 to state 2.
					if ( IceAgeCanvas.fourthTimerTarget != null && IceAgeCanvas.fourthTimerTarget.state == 0 ) {
						IceAgeCanvas.fourthTimerTarget.setStateValue( 2 );
					}
					if ( i >= 11 && i <= 12 ) {
						GameController.setTileValue( 28, 11, 12, 0 );
						GameController.setTileValue( 28, 12, 13, 0 );
						continue;
					}
				}
			}

			short[] item = IceAgeCanvas.layouts[ 28 ][ i ];
			short type = item[ 0 ];
			if ( type == 3 ) {
				String msg = null;
				if ( i == 6 ) {
					// Text values are recomputed into the cached fields only while textCacheState
					// is -1; otherwise the cached strings are shown as they are.
					if ( IceAgeCanvas.textCacheState == -1 ) {
						IceAgeCanvas.cachedName = IceAgeCanvas.playerName;
						msg = IceAgeCanvas.cachedName;
					} else {
						msg = IceAgeCanvas.cachedName;
					}
				} else if ( i == 3 ) {
					if ( IceAgeCanvas.textCacheState == -1 ) {
						IceAgeCanvas.cachedLevel = "" + IceAgeCanvas.playerLevel;
						msg = IceAgeCanvas.cachedLevel;
					} else {
						msg = IceAgeCanvas.cachedLevel;
					}
				} else if ( i == 9 ) {
					if ( IceAgeCanvas.textCacheState == -1 ) {
						IceAgeCanvas.cachedTimerC = timeC;
						msg = IceAgeCanvas.cachedTimerC;
					} else {
						msg = IceAgeCanvas.cachedTimerC;
					}
				} else if ( i == 12 ) {
					if ( IceAgeCanvas.textCacheState == -1 ) {
						IceAgeCanvas.cachedTimerD = timeD;
						msg = IceAgeCanvas.cachedTimerD;
					} else {
						msg = IceAgeCanvas.cachedTimerD;
					}
				} else if ( i == 21 ) {
					if ( IceAgeCanvas.textCacheState == -1 ) {
						IceAgeCanvas.cachedTimerA = timeA;
						msg = IceAgeCanvas.cachedTimerA;
					} else {
						msg = IceAgeCanvas.cachedTimerA;
					}
				} else if ( i == 16 ) {
					if ( IceAgeCanvas.textCacheState == -1 ) {
						IceAgeCanvas.cachedTimerB = timeB;
						msg = IceAgeCanvas.cachedTimerB;
					} else {
						msg = IceAgeCanvas.cachedTimerB;
					}
				} else if ( i == 30 ) {
					msg = IceAgeCanvas.noticeText;
				}
				IceAgeCanvas.drawTextAt( Platform.graphics, msg, 28, i, 0, 0 );
			} else if ( type == 2 ) {
				if ( i == 5 && IceAgeCanvas.textCacheState == -1 ) {
					int frame;
					// Level badge frame: 76 plus the level band minus 1, with frame 4 below that
					// range and 5 above 79. Band 2 gives 77, band 0 gives 4 and band 5 gives 5.
					if ( ( frame = 76 + VillageSave.findBandIndex( IceAgeCanvas.playerLevel, IceAgeCanvas.playerExp ) - 1 ) < 76 ) {
						frame = 4;
					} else if ( frame > 79 ) {
						frame = 5;
					}
					IceAgeCanvas.layouts[ 28 ][ 5 ][ 7 ] = (short) frame;
				} else if ( i == 1 && IceAgeCanvas.textCacheState == -1 ) {
					IceAgeCanvas.layouts[ 28 ][ 1 ][ 5 ] = (short) IceAgeCanvas.avatarSprite;
					IceAgeCanvas.layouts[ 28 ][ 1 ][ 7 ] = (short) IceAgeCanvas.avatarFrame;
				}
				if ( i == 1 ) {
					// A platform avatar image is used when there is account info and the avatar
					// state is negative; otherwise the layout sprite is drawn with scale value 40
					// for sheet 9 and 100 for others, 100 being the value calcItemScale returns
					// for no scaling.
					javax.microedition.lcdui.Image avatar = null;
					if ( IceAgeCanvas.accountInfo != null ) {
						int indexOf = IceAgeCanvas.accountInfo.indexOf( ":" );
						IceAgeCanvas.accountInfo.substring( indexOf + 1 );
						if ( GameScreen.getAvatarState() < 0 ) {
							avatar = Platform.getAvatarImage();
						}
					}
					if ( avatar != null ) {
						Platform.drawImage( avatar, item[ 2 ], item[ 3 ], 3 );
					} else {
						int iconSize;
						if ( IceAgeCanvas.avatarSprite == 9 ) {
							iconSize = 40;
						} else {
							iconSize = 100;
						}
						GameScreen.drawWithScale( iconSize, 28, i, 0, 0, true );
					}
				} else {
					GameController.drawSprite( Platform.graphics, 28, i, false, 0, 0 );
				}
			} else if ( type == 1 ) {
				boolean bSel = i == IceAgeCanvas.pressedMenu && !GameScreen.isModeActive && !GameScreen.subActive;
				// Entry 33 is drawn only with extra slots, 5 pixels lower while pressed.
				if ( IceAgeCanvas.extraSlotCount > 0 || i != 33 ) {
					if ( i == 33 && bSel ) {
						LoadManager.drawCell( Platform.graphics, 28, i, bSel, false, 0, 5 );
					} else {
						LoadManager.drawCell( Platform.graphics, 28, i, bSel, false, 0, 0 );
					}
				}
			}
		}
	}

	/**
	 * Finishes putting a new object down: kind-four objects of types 1 and 2 apply their nearby
	 * effects, the camera centres 50 above corner A with duration argument 300, and the object
	 * becomes the moved one.
	 */
	private static void finishPlacement( VillageObject actor, int moveType ) {
		if ( actor.isKindFour() && ( moveType == 2 || moveType == 1 ) ) {
			GameScreen.adjustNearby( actor, true );
		}
		actor.getCornerA( IceAgeCanvas.tilePos );
		GameController.centerOnPoint( 300, IceAgeCanvas.tilePos[ 0 ], IceAgeCanvas.tilePos[ 1 ] - 50 );
		selectActor( moveType, actor );
	}

	/**
	 * Sets up the slot strip: fresh input, scroll inertia on, side menu closed, a new background
	 * animation on sheet 23, and slot counts recomputed, for which initBonusSlotCount must already
	 * have set bonusSlotCount.
	 */
	public static void enterGameScene() {
		Platform.resetInput();
		GameController.setScrollInertia( true );
		IceAgeCanvas.slotMenuOpen = false;
		IceAgeCanvas.backgroundAnim = new Sprite( IceAgeCanvas.sprites[ 23 ], 0, 0 );
		IceAgeCanvas.backgroundAnim.setAnim( 0, -1 );
		resetGameVars();
	}

	/**
	 * Recomputes whether the moved object's footprint is blocked; the marker frame changes only
	 * when that state flips. Field 14 of layout 18 entry 13, drawn by drawCursorSprite, becomes 0
	 * when blocked and 3 when free.
	 */
	public static void refreshPathState() {
		if ( IceAgeCanvas.moveActor == null ) {
			return;
		}
		boolean blocked =
			isPlacementBlocked( IceAgeCanvas.moveActor );
		if ( IceAgeCanvas.moveBlocked != blocked ) {
			IceAgeCanvas.moveBlocked = blocked;
			updateMoveHighlight( IceAgeCanvas.moveBlocked, IceAgeCanvas.moveActor.getWidth(), IceAgeCanvas.moveActor.getHeight() );
		}

		if ( IceAgeCanvas.moveBlocked ) {
			GameController.setTileValue( 18, 13, 14, 0 );
			return;
		}
		GameController.setTileValue( 18, 13, 14, 3 );
	}

	/**
	 * Draws each slot of the strip with parts 0 to 8 of layout 26, fills its texts and icons by
	 * slot kind, records the tutorial hint target, and draws the side menu for the selected slot.
	 * The layout entries are shared, so each slot writes the fields it needs before drawing.
	 */
	private static void drawMapSlots() {
		int selX = 0;
		int selY = 0;
		Drawable slotSheet = IceAgeCanvas.sprites[ 19 ];
		for ( int i = 0; i < IceAgeCanvas.slotCount; i++ ) {
			boolean showDetails = true;
			// stripPositions holds x, y pairs for 16 slots; slot i uses pair i % 16 and each
			// further group of 16 is shifted right by the last x plus 150, so with a last x of
			// 1200 slot 17 sits at pair 1's x plus 1350.
			int iRow = i / 16;
			int iSlot = i % 16;
			int iXPos = IceAgeCanvas.stripPositions[ iSlot * 2 ] + iRow * ( IceAgeCanvas.stripPositions[ IceAgeCanvas.stripPositions.length - 2 ] + 150 ) + IceAgeCanvas.slotScrollX;
			int iYPos = IceAgeCanvas.stripPositions[ iSlot * 2 + 1 ] - 0;
			// Slots more than 200 pixels beyond either screen edge are skipped.
			if ( iXPos < -200 || iXPos > Platform.getScreenWidth() + 200 ) {
				continue;
			}

			slotSheet.drawFrame( Platform.graphics, iSlot, iXPos, iYPos, 0 );
			String name = "";
			String value = null;
			int level = 0;
			// Slot 0 shows the farm name, stat 0 and level stat 2.
			if ( i == 0 ) {
				GameController.setTileValue( 26, 1, 5, -1 );
				GameController.setTileValue( 26, 0, 7, 58 );
				GameController.setTileValue( 26, 0, 9, 59 );
				name = IceAgeCanvas.farmName;
				value = "" + GameScreen.getStat( 0 );
				level = GameScreen.getStat( 2 );
			} else if ( i == 1 ) {
				if ( !IceAgeCanvas.bonusOwned && !IceAgeCanvas.bonusShown ) {
					continue;
				}
				GameController.setTileValue( 26, 1, 5, -1 );
				GameController.setTileValue( 26, 0, 7, 18 );
				GameController.setTileValue( 26, 0, 9, 19 );
				GameController.setTileValue( 26, 4, 11, 15361 );
				value = "50";
				level = 5;
			} else {
				// A reserved tutorial slot 2 is not drawn, the shown tutorial slot (firstExtraSlot
				// - 1) draws parts 0 to 4 only, and slots at or past extraSlotEnd are
				// placeholders.
				if ( IceAgeCanvas.tutorialSlotReserved && i == 2 ) {
					continue;
				}
				if ( IceAgeCanvas.tutorialSlotShown && i == IceAgeCanvas.firstExtraSlot - 1 ) {
					showDetails = false;
					GameController.setTileValue( 26, 1, 5, -1 );
					GameController.setTileValue( 26, 0, 7, 10 );
					GameController.setTileValue( 26, 0, 9, 11 );
					GameController.setTileValue( 26, 4, 11, 15363 );
				} else if ( i >= IceAgeCanvas.extraSlotEnd ) {
					GameController.setTileValue( 26, 1, 5, -1 );
					GameController.setTileValue( 26, 0, 7, 33 );
					GameController.setTileValue( 26, 0, 9, 34 );
				} else {
					// Bonus slot i uses index i - firstExtraSlot into bonusIcons and bonusPrices,
					// and text 3285 plus that index.
					int bonusIdx = i - IceAgeCanvas.firstExtraSlot;
					GameController.setTileValue( 26, 1, 5, 9 );
					GameController.setTileValue( 26, 1, 7, IceAgeCanvas.bonusIcons[ bonusIdx ] );
					GameController.setTileValue( 26, 1, 7, IceAgeCanvas.bonusIcons[ bonusIdx ] );
					GameController.setTileValue( 26, 0, 7, 33 );
					GameController.setTileValue( 26, 0, 9, 34 );
					name = IceAgeCanvas.getText( 3285 + bonusIdx );
					value = "" + IceAgeCanvas.bonusPrices[ bonusIdx ];
					level = 5;
				}
			}
			// selY stays 0 when the selected slot was not drawn, so the side menu shows only with
			// its slot.
			if ( i == IceAgeCanvas.selectedSlot ) {
				selX = iXPos;
				selY = iYPos;
			}
			for ( int part = 0; part <= 8; part++ ) {
				if ( !showDetails && part > 4 ) {
					continue;
				}
				short[] item = IceAgeCanvas.layouts[ 26 ][ part ];
				// remember where the tutorial hint has to point
				if ( MissionController.findActiveMissionIndex() == 1 && MissionController.isTurnState( 2 ) ) {
					if ( i == 3 && part == 0 ) {
						IceAgeCanvas.hintX = item[ 2 ] + iXPos;
						IceAgeCanvas.hintY = item[ 3 ] + iYPos;
						IceAgeCanvas.hintSlot = i;
					}
				} else if ( MissionController.findActiveMissionIndex() == 1 && MissionController.isTurnState( 4 ) ) {
					if ( i == 1 && part == 0 ) {
						IceAgeCanvas.hintX = item[ 2 ] + iXPos;
						IceAgeCanvas.hintY = item[ 3 ] + iYPos;
						IceAgeCanvas.hintSlot = i;
					}
				} else if ( MissionController.findActiveMissionIndex() == 5 && MissionController.isTurnState( 2 ) ) {
					if ( i == 2 && part == 0 ) {
						IceAgeCanvas.hintX = item[ 2 ] + iXPos;
						IceAgeCanvas.hintY = item[ 3 ] + iYPos;
						IceAgeCanvas.hintSlot = i;
					}
				} else if ( MissionController.findActiveMissionIndex() == 8 && MissionController.isTurnState( 2 ) ) {
					if ( i == 1 && part == 0 ) {
						IceAgeCanvas.hintX = item[ 2 ] + iXPos;
						IceAgeCanvas.hintY = item[ 3 ] + iYPos;
						IceAgeCanvas.hintSlot = i;
					}
				} else {
					// Outside these steps the hint target is cleared.
					IceAgeCanvas.hintX = 0;
					IceAgeCanvas.hintY = 0;
					IceAgeCanvas.hintSlot = -1;
				}
				short type = item[ 0 ];
				if ( type == 3 ) {
					String msg = null;
					if ( part == 8 ) {
						msg = value;
					}
					if ( part == 4 ) {
						String label = name;
						// The name's scroll offset passes through item[16]: loaded before drawing
						// and saved after, so each slot keeps its own scroll position though the
						// layout entry is shared.
						item[ 16 ] = IceAgeCanvas.slotTextScroll[ iSlot ];
						IceAgeCanvas.drawTextAt( Platform.graphics, label, 26, part, iXPos, iYPos );
						IceAgeCanvas.slotTextScroll[ iSlot ] = item[ 16 ];
					} else {
						IceAgeCanvas.drawTextAt( Platform.graphics, msg, 26, part, iXPos, iYPos );
					}
				} else if ( type == 2 ) {
					if ( part == 1 ) {
						short sheetIdx = item[ 5 ];
						short frameIdx = item[ 7 ];
						int itemWidth = GameController.getItemWidth( IceAgeCanvas.tempRect, 26, 0 );
						int itemHeight = GameController.getItemHeight( IceAgeCanvas.tempRect, 26, 0 );
						if ( sheetIdx != -1 ) {
							if ( sheetIdx != -1 ) {
								IceAgeCanvas.sprites[ sheetIdx ].getRect( IceAgeCanvas.tempRect, frameIdx, 0, 0, 0 );
							}
							int iconSize;
							// The icon is scaled to fit the size of part 0 unless calcItemScale
							// returns 100.
							if ( ( iconSize = GameScreen.calcItemScale( itemWidth, itemHeight, IceAgeCanvas.tempRect ) ) != 100 ) {
								GameScreen.drawWithScale( iconSize, 26, part, iXPos, iYPos, true );
							} else {
								GameController.drawSprite( Platform.graphics, 26, part, false, iXPos, iYPos );
							}
						} else if ( i >= IceAgeCanvas.extraSlotEnd ) {
							GameController.drawSprite( Platform.graphics, 26, part, false, iXPos, iYPos );
						}
					} else {
						if ( part == 6 ) {
							int frame;
							// Same clamp as in drawStoreMenu: levels 1 to 4 give 76 to 79, so the
							// fixed level 5 gives 5.
							if ( ( frame = 76 + level - 1 ) < 76 ) {
								frame = 4;
							} else if ( frame > 79 ) {
								frame = 5;
							}
							IceAgeCanvas.layouts[ 26 ][ 6 ][ 7 ] = (short) frame;
						}
						GameController.drawSprite( Platform.graphics, 26, part, false, iXPos, iYPos );
					}
				} else if ( type == 1 ) {
					// A button shows pressed only on the slot in hoveredSlot.
					boolean bSel = part == IceAgeCanvas.pressedMenu && IceAgeCanvas.hoveredSlot == i;
					LoadManager.drawCell( Platform.graphics, 26, part, bSel, false, iXPos, iYPos );
				}
			}
		}
		if ( IceAgeCanvas.slotMenuOpen && selY != 0 ) {
			drawSideMenu( selX, selY, GameScreen.hasSkyLand( IceAgeCanvas.selectedSlot ) );
		}
	}

	// places a copy of the same kind next to the given actor
	private static boolean placeActorAt( VillageObject actor, int moveType ) {
		// Neighbours count only if they share the cell list, have the same template and sit
		// exactly one footprint away: for a 2x1 object at 10,5 the left one is at 8,5.
		if ( actor == null ) {
			return false;
		}
		VillageObject copy;
		if ( ( copy = VillageObject.create( actor.getTemplateId() ) ) == null ) {
			return false;
		}
		if ( actor.isFlipped() ) {
			copy.flip();
		}
		int tx = actor.getTileX();
		int ty = actor.getTileY();
		int w = actor.getWidth();
		int h = actor.getHeight();
		VillageObject above = null;
		VillageObject right = null;
		VillageObject left = null;
		VillageObject below = null;
		for ( VillageObject other = VillageObject.cellHeads[ actor.cellIndex ]; other != null; other = other.nextInCell ) {
			if ( other != actor && other.getTemplateId() == actor.getTemplateId() ) {
				if ( other.getTileX() == tx && other.getTileY() == ty - h ) {
					above = other;
				} else if ( other.getTileX() == tx && other.getTileY() == ty + h ) {
					below = other;
				} else if ( other.getTileX() == tx - w && other.getTileY() == ty ) {
					left = other;
				} else if ( other.getTileX() == tx + w && other.getTileY() == ty ) {
					right = other;
				}
			}
		}
		// A side is free when no such neighbour stands there and the area is clear of mask 223.
		boolean freeBelow = below == null && !IceAgeCanvas.isAreaBlocked( tx, ty + h, w, h, 223 );
		boolean freeAbove = above == null && !IceAgeCanvas.isAreaBlocked( tx, ty - h, w, h, 223 );
		boolean freeLeft = left == null && !IceAgeCanvas.isAreaBlocked( tx - w, ty, w, h, 223 );
		boolean freeRight = right == null && !IceAgeCanvas.isAreaBlocked( tx + w, ty, w, h, 223 );
		boolean found = freeBelow || freeAbove || freeLeft || freeRight;
		// prefer continuing an existing row of the same kind
		if ( above != null && freeBelow ) {
			ty += h;
		} else if ( below != null && freeAbove ) {
			ty -= h;
		} else if ( right != null && freeLeft ) {
			tx -= w;
		} else if ( left != null && freeRight ) {
			tx += w;
		} else if ( freeLeft ) {
			tx -= w;
		} else if ( freeRight ) {
			tx += w;
		} else if ( freeBelow ) {
			ty += h;
		} else if ( freeAbove ) {
			ty -= h;
		}
		// found still holds the side test; if no side was free, the copy is unflipped and sent to
		// a free area near the screen centre instead.
		if ( found ) {
			copy.setTileCoords( tx, ty );
			copy.updatePosition();
		} else {
			if ( copy.isFlipped() ) {
				copy.flip();
			}
			int cx = IceAgeCanvas.cameraX + ( Platform.getScreenWidth() >> 1 );
			int cy = IceAgeCanvas.cameraY + ( Platform.getScreenHeight() >> 1 );
			int gx = GameWorld.worldToTileX( cx, cy );
			int gy = GameWorld.worldToTileY( cx, cy );
			if ( findEmptyTile( IceAgeCanvas.tilePos, gx, gy, copy.getWidth(), copy.getHeight() ) ) {
				copy.setTileCoords( IceAgeCanvas.tilePos[ 0 ], IceAgeCanvas.tilePos[ 1 ] );
				copy.updatePosition();
				found = true;
			} else {
				found = false;
			}
		}
		// The copy becomes the moved object and is prepared like any move.
		if ( found ) {
			finishPlacement( copy, moveType );
			setupMoveActor();
		}
		return found;
	}

	// scrolls the camera so the moved actor stays on screen
	public static void scrollToActor() {
		if ( IceAgeCanvas.moveActor == null ) {
			return;
		}
		int camX = IceAgeCanvas.cameraX;
		int camY = IceAgeCanvas.cameraY;
		int[] pos = IceAgeCanvas.tilePos;
		IceAgeCanvas.moveActor.getCornerB( pos );
		int curX = IceAgeCanvas.cameraX;
		int curY = IceAgeCanvas.cameraY;
		// Margins: 60 pixels left and right, 150 above and 50 below. With screen width 320 and
		// camera x 100, a right corner at 400 passes 100 + 320 - 60 = 360, so the camera target
		// becomes 400 + 60 - 320 = 140.
		if ( pos[ 0 ] < curX + 60 ) {
			camX = pos[ 0 ] - 60;
		} else {
			IceAgeCanvas.moveActor.getCornerC( pos );
			if ( pos[ 0 ] > curX + Platform.getScreenWidth() - 60 ) {
				camX = pos[ 0 ] + 60 - Platform.getScreenWidth();
			}
		}
		IceAgeCanvas.moveActor.getPosition( pos );
		if ( pos[ 1 ] < curY + 150 ) {
			camY = pos[ 1 ] - 150;
		} else {
			IceAgeCanvas.moveActor.getCornerD( pos );
			if ( pos[ 1 ] > curY + Platform.getScreenHeight() - 50 ) {
				camY = pos[ 1 ] + 50 - Platform.getScreenHeight();
			}
		}
		// A scroll with argument 600 starts only when a target changed.
		if ( camX != IceAgeCanvas.cameraX || camY != IceAgeCanvas.cameraY ) {
			GameController.startScroll( 600, camX, camY );
		}
	}

	/**
	 * Phases 1 to 3 need all three goals met; phase 0 and phases from 4 count as met.
	 */
	public static boolean isStageGoalMet() {
		return GameWorld.getCurrentPhase() != 0 && GameWorld.getCurrentPhase() < 4
				? IceAgeCanvas.goalFirstMet && IceAgeCanvas.goalSecondMet && IceAgeCanvas.goalThirdMet
				: true;
	}

	/**
	 * One bonus slot per price; resetGameVars reads it.
	 */
	public static void initBonusSlotCount() {
		IceAgeCanvas.bonusSlotCount = IceAgeCanvas.bonusPrices.length;
	}

	/**
	 * Main input of the village menus: the task list, the tools and task menu toggles, the chosen
	 * tool, and keys for the boost, shop and state changes. Returns false at once when neither
	 * panel nor menu is visible, otherwise whether a touch hit the body of an open menu. Slide
	 * steps run at the end, so a toggle starts moving in the same call.
	 */
	private static boolean processMenuInput() {
		boolean touched = false;
		if ( !IceAgeCanvas.missionPanelVisible && !IceAgeCanvas.menuVisible ) {
			return false;
		}
		IceAgeCanvas.pressedMenu = -1;
		handleTaskMenuInput();
		int lastKey = Platform.getLastKey();
		// Menu keys pass only outside the guide or in guide stages 3 and 4, never key 17 during
		// the guide, key 48 during the guide only in stage 3, and not while mission 3 is at turn
		// state 0 with turnPending set.
		if ( ( !GameController3.isPaused() || GameController3.isStage( 3 ) || GameController3.isStage( 4 ) )
				&& ( !GameController3.isPaused() || lastKey != 17 )
				&& ( !GameController3.isPaused() || lastKey != 48 || GameController3.isStage( 3 ) )
				&& ( !MissionController.isTurnState( 0 ) || !IceAgeCanvas.turnPending || MissionController.findActiveMissionIndex() != 3 ) ) {
			// Key 48 toggles the tools menu: it first starts closing the task menu, then closes an
			// open or opening tools menu, or opens a closed or closing one with sound 75. Opening
			// from closed starts at menuSlideSteps; from closing it reverses at the current
			// offset.
			if ( lastKey == 48 ) {
				if ( IceAgeCanvas.taskMenuState == 3 || IceAgeCanvas.taskMenuState == 1 ) {
					clearMoveWait();
				}
				if ( GameController3.isPaused() && GameController3.isStage( 3 ) ) {
					GameController3.advanceStage();
				}
				if ( MissionController.matchesInputEvent( 8, 40, -1 ) ) {
					MissionController.advanceTurn();
				} else {
					MissionController.setTurnState( -1 );
				}
				if ( IceAgeCanvas.toolsMenuState != 2 && IceAgeCanvas.toolsMenuState != 0 ) {
					if ( IceAgeCanvas.toolsMenuState == 3 || IceAgeCanvas.toolsMenuState == 1 ) {
						ShopMenu.setCoinFlag( true );
						cancelPendingMove();
					}
				} else {
					ShopMenu.setCoinFlag( false );
					GameController3.queueMessage( 75 );
					if ( IceAgeCanvas.toolsMenuState == 2 ) {
						IceAgeCanvas.toolsMenuOffset = IceAgeCanvas.menuSlideSteps;
					}
					IceAgeCanvas.toolsMenuState = 1;
				}
			}
			// The tool list 35 to 39 is loaded once, when items does not start with it yet, with
			// the cursor on hintMenu's tool if listed.
			if ( IceAgeCanvas.toolsMenuState == 3 ) {
				if ( IceAgeCanvas.items[ 0 ] != 35 ) {
					int[] toolItems = { 35, 36, 37, 38, 39 };
					IceAgeCanvas.selectedIndex = 0;
					ShopMenu.setItemList( 0, toolItems, 5, 0 );
					for ( int i = 0; i < toolItems.length; i++ ) {
						if ( IceAgeCanvas.hintMenu == toolItems[ i ] ) {
							IceAgeCanvas.selectedIndex = i;
							break;
						}
					}
				}
				if ( IceAgeCanvas.hintTarget == -1 ) {
					IceAgeCanvas.hintMenu = -1;
				}
				if ( !GameController3.isPaused() ) {
					ShopMenu.moveCursor();
				}
				IceAgeCanvas.pressedMenu = IceAgeCanvas.items[ IceAgeCanvas.selectedIndex ];
				if ( lastKey == 11 || lastKey == 5 ) {
					if ( MissionController.matchesInputEvent( 8, IceAgeCanvas.items[ IceAgeCanvas.selectedIndex ], -1 ) ) {
						MissionController.advanceTurn();
					} else {
						MissionController.setTurnState( -1 );
					}
					// Any tool but 38 closes the menu at once; 38 leaves it open while locked (no
					// special key, no owned bonus).
					if ( checkSpecialKey() || IceAgeCanvas.bonusOwned || IceAgeCanvas.items[ IceAgeCanvas.selectedIndex ] != 38 ) {
						IceAgeCanvas.toolsMenuState = 2;
						IceAgeCanvas.toolsMenuOffset = IceAgeCanvas.menuSlideSteps;
						ShopMenu.setCoinFlag( true );
					}
					Platform.resetInput();
					// Tool 35 goes to state 2 (while paused only in guide stage 4, where it
					// advances the guide and activates the object in actorTable[0][0] instead), 36
					// to state 6, 37 to state 4, 38 to state 8 or the locked notice, 39 to state
					// 5.
					if ( IceAgeCanvas.items[ IceAgeCanvas.selectedIndex ] == 35 ) {
						if ( GameController3.isPaused() ) {
							if ( GameController3.isStage( 4 ) ) {
								GameController3.queueMessage( 79 );
								GameController3.advanceStage();
								MapController.activateItem( IceAgeCanvas.actorTable[ 0 ][ 0 ] );
							}
						} else {
							GameController3.queueMessage( 79 );
							GameWorld.changeState( 2 );
						}
					} else if ( IceAgeCanvas.items[ IceAgeCanvas.selectedIndex ] == 36 ) {
						GameController3.queueMessage( 79 );
						GameWorld.changeState( 6 );
					} else if ( IceAgeCanvas.items[ IceAgeCanvas.selectedIndex ] == 37 ) {
						GameController3.queueMessage( 79 );
						GameWorld.changeState( 4 );
					} else if ( IceAgeCanvas.items[ IceAgeCanvas.selectedIndex ] == 38 ) {
						if ( !IceAgeCanvas.bonusOwned && !IceAgeCanvas.bonusShown && !checkSpecialKey() ) {
							GameController3.queueMessage( 65 );
							IceAgeCanvas.lockedNoticeVisible = true;
						} else {
							GameController3.queueMessage( 79 );
							IceAgeCanvas.setState( 8, true, false );
						}
					} else if ( IceAgeCanvas.items[ IceAgeCanvas.selectedIndex ] == 39 ) {
						GameWorld.changeState( 5 );
					}
				}
			}
			// Key 17 toggles the task menu the same way and also closes the tools menu; with no
			// tasks it can only close.
			if ( lastKey == 17 ) {
				if ( IceAgeCanvas.toolsMenuState == 3 || IceAgeCanvas.toolsMenuState == 1 ) {
					cancelPendingMove();
				}
				MissionController.setTurnState( -1 );
				if ( countVisibleSlots() == 0 ) {
					if ( IceAgeCanvas.taskMenuState == 3 || IceAgeCanvas.taskMenuState == 1 ) {
						ShopMenu.setCoinFlag( true );
						if ( IceAgeCanvas.taskMenuState == 3 ) {
							IceAgeCanvas.taskMenuOffset = 0;
						}
						IceAgeCanvas.taskMenuState = 0;
					}
				} else if ( IceAgeCanvas.taskMenuState != 2 && IceAgeCanvas.taskMenuState != 0 ) {
					if ( IceAgeCanvas.taskMenuState == 3 || IceAgeCanvas.taskMenuState == 1 ) {
						ShopMenu.setCoinFlag( true );
						clearMoveWait();
						GameController3.queueMessage( 82 );
					}
				} else {
					ShopMenu.setCoinFlag( false );
					GameController3.queueMessage( 75 );
					if ( IceAgeCanvas.taskMenuState == 2 ) {
						IceAgeCanvas.taskMenuOffset = IceAgeCanvas.menuSlideSteps;
					}
					IceAgeCanvas.taskMenuState = 1;
				}
			}
		}
		// Keys 19 and 18 on the village screen (state 7) go to state 5 outside the guide.
		if ( !GameController3.isPaused() && IceAgeCanvas.state == 7 && ( lastKey == 19 || lastKey == 18 ) ) {
			GameWorld.changeState( 5 );
		}
		// Key 6 uses one boost when boosts are enabled and the task menu is closed or has under
		// five rows: with boosts left and canUseItem it closes both menus at once and enters state
		// 18; with none left it points at the object in actorTable[90][0]. The count is read
		// through sameValueAlt and stored back through sameValue.
		if ( lastKey == 6 && ( IceAgeCanvas.taskMenuState == 2 || countVisibleSlots() < 5 ) && IceAgeCanvas.boostEnabled ) {
			if ( GameScreen.sameValueAlt( IceAgeCanvas.boostItem ) > 0 ) {
				if ( VillageSave.canUseItem() ) {
					IceAgeCanvas.toolsMenuState = 2;
					IceAgeCanvas.toolsMenuOffset = IceAgeCanvas.menuSlideSteps;
					IceAgeCanvas.taskMenuState = 2;
					IceAgeCanvas.taskMenuOffset = IceAgeCanvas.menuSlideSteps;
					ShopMenu.setCoinFlag( true );
					IceAgeCanvas.boostItem = GameScreen.sameValue( GameScreen.sameValueAlt( IceAgeCanvas.boostItem ) - 1 );
					GameWorld.changeState( 18 );
					if ( MissionController.findActiveMissionIndex() == 3 ) {
						MissionController.setTurnState( 1 );
					}
				}
			} else {
				MapController.focusActor( IceAgeCanvas.actorTable[ 90 ][ 0 ] );
				MapController.highlightActor( IceAgeCanvas.actorTable[ 90 ][ 0 ] );
			}
			GameController3.queueMessage( 79 );
		}
		// Key 16 opens the shop, under the same mission 3 rule as the toggles.
		if ( lastKey == 16 && ( !MissionController.isTurnState( 0 ) || !IceAgeCanvas.turnPending || MissionController.findActiveMissionIndex() != 3 ) ) {
			if ( IceAgeCanvas.networkEnabled ) {
				GameController3.queueMessage( 83 );
			}
			ShopMenu.setActive( true );
		}
		// Key 61 goes to state 10 outside the guide.
		if ( lastKey == 61 && !GameController3.isPaused() ) {
			GameController3.queueMessage( 79 );
			MissionController.setTurnState( -1 );
			GameWorld.changeState( 10 );
		}
		updateTaskMenuSlide();
		updateToolsMenuSlide();
		// The returned flag means a touch hit the open tools body (cell 34) or task body (cell
		// 26).
		if ( IceAgeCanvas.toolsMenuState == 3 ) {
			touched = LoadManager.isCellHit( 8, 34 );
		}
		if ( IceAgeCanvas.taskMenuState == 3 ) {
			touched = touched || LoadManager.isCellHit( 8, 26 );
		}
		return touched;
	}

	/**
	 * Clears the move bookkeeping and flag 16 on the moved object but keeps the moveActor
	 * reference; putActorDown for types 1 and 2, deselectActor, removeCurrentActor and
	 * exitActorDisplay set it to null themselves.
	 */
	public static void resetActorState() {
		IceAgeCanvas.moveTileFrame = 0;
		IceAgeCanvas.moveShadowFrame = 0;
		if ( IceAgeCanvas.moveActor != null ) {
			IceAgeCanvas.moveActor.clearFlag( 16 );
		}
		IceAgeCanvas.moveType = 0;
		IceAgeCanvas.moveStartFlipped = false;
		IceAgeCanvas.moveBlocked = false;
		IceAgeCanvas.moveStartX = 0;
		IceAgeCanvas.moveStartY = 0;
		IceAgeCanvas.moveShowExtra = false;
		IceAgeCanvas.moveChanged = false;
		IceAgeCanvas.moveMenuVisible = false;
	}

	/**
	 * Draws the mission panel, entries 0 to 25 of layout 8. Boost entries 20 to 22 need boosts
	 * enabled, ticket entries 23 to 25 need tickets, and 14 to 16 need the network.
	 */
	private static void drawMenuItems() {
		for ( int i = 0; i <= 25; i++ ) {
			if ( i >= 20 && i <= 22 && !IceAgeCanvas.boostEnabled
					|| i >= 23 && i <= 25 && IceAgeCanvas.ticketCount == 0
					|| ( i == 14 || i == 15 || i == 16 ) && !IceAgeCanvas.networkEnabled ) {
				continue;
			}

			short[] item = IceAgeCanvas.layouts[ 8 ][ i ];
			short type = item[ 0 ];
			if ( type == 3 ) {
				String msg = null;
				switch ( i ) {
				case 2:
					msg = MapController.formatNumber( GameScreen.getStat( 2 ) );
					break;
				case 5:
					msg = MapController.formatNumber( GameScreen.getStat( 3 ) );
					break;
				case 12:
					msg = Integer.toString( GameScreen.getStat( 0 ) );
					break;
				case 13: {
						// Text 13 shows the stat 1 percentage only while levelTimer runs, counting
						// it down by the frame time here: stat 1 at 45 of a maximum 60 gives 75%.
						if ( GameScreen.levelTimer > 0 ) {
							GameScreen.reduceTimer( Platform.frameDelta );
						}
						if ( GameScreen.levelTimer <= 0 ) {
							continue;
						}
						String percent = MapController.joinLocalized( "%", Integer.toString( GameScreen.getStat( 1 ) * 100 / GameScreen.maxStats[ 1 ] ) );
						IceAgeCanvas.drawTextAt( Platform.graphics, percent, 8, i, 0, 0 );
						continue;
					}
				case 22:
					msg = GameScreen.sameValueAlt( IceAgeCanvas.boostItem ) + "";
					break;
				case 25:
					msg = "" + IceAgeCanvas.ticketCount;
					break;
				default:
					break;
				}
				if ( i == 8 ) {
					// shrink the farm name until it fits on one line
					GameController.setTileValue( 8, i, 7, 1 );
					String farmName = IceAgeCanvas.farmName;
					// Field 7 is tried at 1 and then at 0; only if the name still takes more than
					// one line is the small font used, switched off again right after drawing.
					if ( LoadManager.countLines( 8, i, farmName ) > 1 ) {
						GameController.setTileValue( 8, i, 7, 0 );
						if ( LoadManager.countLines( 8, i, farmName ) > 1 ) {
							IceAgeCanvas.smallFont = true;
							IceAgeCanvas.drawTextAt( Platform.graphics, farmName, 8, i, 0, 0 );
							IceAgeCanvas.smallFont = false;
						} else {
							IceAgeCanvas.drawTextAt( Platform.graphics, farmName, 8, i, 0, 0 );
						}
					} else {
						IceAgeCanvas.drawTextAt( Platform.graphics, farmName, 8, i, 0, 0 );
					}
				} else {
					IceAgeCanvas.drawTextAt( Platform.graphics, msg, 8, i, 0, 0 );
				}
			} else if ( type == 2 ) {
				switch ( i ) {
				// Entry 9 is drawn by entry 10's upgrade icon call, which takes both entries and
				// the stat 1 percentage.
				case 9:
					break;
				case 10:
					GameScreen.drawUpgradeIcon( 8, 9, 10, 0, 0, GameScreen.getStat( 1 ) * 100 / GameScreen.maxStats[ 1 ] );
					break;
				default:
					GameController.drawSprite( Platform.graphics, 8, i, false, 0, 0 );
					break;
				}
			} else if ( type == 1 && ( i != 17 || !GameController3.isPaused() ) ) {
				if ( i == 18 ) {
					if ( GameController3.isPaused() || Platform.isFeatureHidden() ) {
						continue;
					}
					IceAgeCanvas.resetCell( 8, 18 );
				}
				boolean bSelect = i == IceAgeCanvas.pressedMenu;
				if ( i == 29 && bSelect ) {
					IceAgeCanvas.logMessage( "=================   k_Main_ui_Mission  s_iPressedMenu   == " + IceAgeCanvas.pressedMenu );
				}
				int yOff = 0;
				if ( i == 7 && bSelect ) {
					yOff = 2;
				}
				LoadManager.drawCell( Platform.graphics, 8, i, bSelect, false, 0, yOff );
			}
		}
	}

	/**
	 * Draw order for the moved object: markers under it, the object, kind-four effects, the
	 * floating buttons, and for type 0 with its menu shown the move menu.
	 */
	public static void updateActorDisplay() {

		if ( IceAgeCanvas.moveActor != null ) {

			drawSelectionHighlight();

			IceAgeCanvas.moveActor.draw( false );

			if ( IceAgeCanvas.moveActor.isKindFour() ) {
				if ( GameScreen.visibleList != null ) {
					GameScreen.drawCollected();
				}
			}

			drawCursorSprite();

			if ( IceAgeCanvas.moveType == 0 ) {
				if ( IceAgeCanvas.moveMenuVisible ) {
					drawCursor();
				}
			}

		}
	}


	/**
	 * Per-tick update: clears the hint without a target, applies a queued state, ticks timers and
	 * camera, then runs either a shown mode or the input of currentState, and swaps in the next
	 * active object.
	 */
	public static void updateGame() {

		if ( IceAgeCanvas.hintTarget == -1 ) {
			IceAgeCanvas.hintActive = false;
		}

		switchState();

		GameScreen.tickTimers();

		GameController.updateCamera();

		// The same flag clearing and clearGameData run at the start and again at the end of the
		// tick; during the guide flags 4, 8 and 16 are included.
		VillageSave.setFlagClear( 32 );
		if ( GameController3.isPaused() ) {
			VillageSave.setFlagClear( 4 );
			VillageSave.setFlagClear( 8 );
			VillageSave.setFlagClear( 16 );
		}

		VillageSave.clearGameData();

		// While a mode shows it gets the whole tick: no screen input, no active object swap and no
		// end-of-tick calls.
		if ( GameScreen.isModeActive ) {
			GameScreen.updateMode();

			if ( GameScreen.isModeDismissed ) {
				GameScreen.clearMode();
			}

			return;
		}

		// The welcome notice shows once and cancels the mission turn.
		if ( IceAgeCanvas.showWelcomeNotice ) {
			MissionController.cancelTurn();
			IceAgeCanvas.showWelcomeNotice = false;
			GameScreen.showMessage( 0, 3175 );
		}

		switch ( IceAgeCanvas.currentState ) {
		case 0:
			handleMenuInputAlt();
			break;
		case 1:
			handleMainMenuInput();
			break;
		default:
			break;
		}

		// When nextActiveActor differs, the old one is deactivated if still active and replaced;
		// with activeActor null nothing is swapped in.
		if ( IceAgeCanvas.activeActor != null ) {
			if ( IceAgeCanvas.activeActor != IceAgeCanvas.nextActiveActor ) {

				if ( IceAgeCanvas.activeActor.isActive() ) {
					IceAgeCanvas.activeActor.deactivate();
				}

				IceAgeCanvas.activeActor = IceAgeCanvas.nextActiveActor;
			}
		}

		MissionController.checkIntroComplete();

		VillageSave.setFlagClear( 32 );
		if ( GameController3.isPaused() ) {
			VillageSave.setFlagClear( 4 );
			VillageSave.setFlagClear( 8 );
			VillageSave.setFlagClear( 16 );
		}
		VillageSave.clearGameData();
	}

	/**
	 * Clears the event fields so a new event starts from nothing; setState(0) calls it.
	 */
	public static void resetFlags() {

		IceAgeCanvas.eventStarted = false;

		IceAgeCanvas.eventShown = false;

		IceAgeCanvas.eventRewarded = false;

		IceAgeCanvas.eventClosed = false;

		IceAgeCanvas.goalFirstMet = false;

		IceAgeCanvas.goalSecondMet = false;

		IceAgeCanvas.goalThirdMet = false;

		IceAgeCanvas.eventTarget = null;

		IceAgeCanvas.eventData = null;

		IceAgeCanvas.eventText = null;

		IceAgeCanvas.eventCount = 0;

		IceAgeCanvas.eventProgress = 0;

		IceAgeCanvas.eventGoal = 0;

		IceAgeCanvas.eventTimer = 0;

		IceAgeCanvas.eventStep = 0;

		IceAgeCanvas.eventIndex = -1;
	}


	/**
	 * Reports whether Sprite is playing; an exception is logged and read as false.
	 */
	public static boolean tryIsKeyDown( int iKey ) {
		try {
			return Sprite.isPlaying();
		}
		catch ( Exception e ) {
			GameController.logError( e );
			return false;
		}
	}

	/**
	 * Moves the object so its top-left tile is the tile under world point x, y, unless that tile
	 * has physics flag 1.
	 */
	public static void tapAt( int x, int y ) {

		if ( IceAgeCanvas.moveActor == null ) {
			return;
		}

		int cGX = GameWorld.worldToTileX( x, y );
		int cGY = GameWorld.worldToTileY( x, y );

		boolean canAround = !GameWorld.hasPhysicsFlag( cGX, cGY, 1 );

		if ( canAround == false ) {
			return;
		}

		moveActorTo( cGX, cGY, false );

	}

	private static boolean isStateChanging() {
		if ( IceAgeCanvas.nextState != -1 ) {
			return true;
		}

		return false;
	}

	/**
	 * Input for currentState 0, the slot strip: key 19 backs out, keys 17 and 6 open their
	 * messages, a confirm key picks a slot or its side menu entries, and the strip scrolls by
	 * dragging within bounds.
	 */
	private static void handleMenuInputAlt() {
		IceAgeCanvas.pressedMenu = -1;

		IceAgeCanvas.drawMapCell( 58, 32 );

		if ( Platform.isKeyReleased( 19 ) ) {

			// Key 19 first closes an open side menu, except during mission 1; otherwise it goes
			// back, holding the caller's thread 500 ms after queuing sound 79. During the guide
			// nothing happens.
			if ( IceAgeCanvas.slotMenuOpen && MissionController.findActiveMissionIndex() != 1 ) {
				IceAgeCanvas.slotMenuOpen = false;
				return;
			}

			if ( !GameController3.isPaused() ) {
				GameController3.queueMessage( 79 );

				try {
					Thread.sleep( 500L );
				} catch ( Exception e ) {}
				GameWorld.goBack();
			}

			return;
		}

		IceAgeCanvas.pressedMenu = -1;

		int lastKeyReleased;
		// Key 17 marks entry 21 and opens mode 1 with text 3447 and values 112 and 113.
		if ( ( lastKeyReleased = Platform.getLastKey() ) == 17 ) {
			IceAgeCanvas.pressedMenu = 21;
			if ( MissionController.matchesInputEvent( 26, IceAgeCanvas.pressedMenu, -1 ) ) {
				MissionController.advanceTurn();
			}
			else {
				if ( GameController3.isPaused() ) {
					return;
				}
				MissionController.setTurnState( -1 );
			}

			GameController3.queueMessage( 79 );
			GameScreen.setModeFull( 1, 3447, null, 112, 113, true );
			return;
		}

		// Key 6 shows message 8 with text 3409 when no request is pending.
		if ( lastKeyReleased == 6 ) {
			if ( MissionController.matchesInputEvent( 26, IceAgeCanvas.pressedMenu, -1 ) ) {
				MissionController.advanceTurn();
			} else {
				if ( GameController3.isPaused() ) {
					return;
				}
				MissionController.cancelTurn();
			}

			if ( GameScreen.hasPendingRequest() == false ) {
				GameController3.queueMessage( 79 );
				GameScreen.showMessage( 8, 3409 );
			}
			return;
		}

		// a confirm key while the hint is shown only toggles the hint
		if ( lastKeyReleased != 11 && lastKeyReleased != 5 || !IceAgeCanvas.hintActive
				|| ( MissionController.findActiveMissionIndex() != 1
					|| !MissionController.isTurnState( 2 ) && !MissionController.isTurnState( 4 ) && !MissionController.isTurnState( 5 )
					|| IceAgeCanvas.subState == 2 )
				&& ( MissionController.findActiveMissionIndex() != 4 || !MissionController.isTurnState( 2 ) || IceAgeCanvas.subState == 2 ) ) {

			// The hint toggle at the end takes the confirm key only in the tutorial steps listed
			// in updateScene; any other key or step lands in this branch.
			if ( lastKeyReleased == 11 || lastKeyReleased == 5 ) {
				boolean bSelectDone = false;

				LoadManager.isTouched( 26, 19 );

				// Entry 29 goes back and entry 16 queues state 2; a hit on either ends the call,
				// released or not.
				if ( LoadManager.isTouched( 26, 29 ) ) {
					IceAgeCanvas.pressedMenu = 29;
					if ( Platform.isPointerReleased() ) {
						if ( MissionController.matchesInputEvent( 26, IceAgeCanvas.pressedMenu, -1 ) ) {
							MissionController.advanceTurn();
						} else {
							if ( GameController3.isPaused() ) {
								return;
							}
							MissionController.cancelTurn();
						}

						GameController3.queueMessage( 79 );
						GameWorld.goBack();
					}
					bSelectDone = true;
				}

				if ( LoadManager.isTouched( 26, 16 ) ) {
					IceAgeCanvas.pressedMenu = 16;
					if ( Platform.isPointerReleased() ) {
						if ( MissionController.matchesInputEvent( 26, IceAgeCanvas.pressedMenu, -1 ) ) {
							MissionController.advanceTurn();
						} else {
							if ( GameController3.isPaused() ) {
								return;
							}
							MissionController.cancelTurn();
						}

						GameController3.queueMessage( 79 );
						setState( 2 );
					}
					bSelectDone = true;
				}

				if ( bSelectDone ) {
					return;
				}

				// A slot acts on pointer release or on confirm key 11 or 5.
				boolean bTrigger = Platform.isPointerReleased();

				int iTmpEvent;
				if ( ( iTmpEvent = Platform.getLastKey() ) == 11 || iTmpEvent == 5 ) {
					bTrigger = true;
				}

				for ( int i = 0; !bSelectDone && i < IceAgeCanvas.slotCount; i++ ) {
					int iRow = i / 16;
					int iSolt = i % 16;

					int iXPos = IceAgeCanvas.stripPositions[ iSolt * 2 ]
									+ iRow * ( IceAgeCanvas.stripPositions[ IceAgeCanvas.stripPositions.length - 2 ] + 150 ) + IceAgeCanvas.slotScrollX;
					int iYPos = IceAgeCanvas.stripPositions[ iSolt * 2 + 1 ];

					// Each slot is tested for its ground cell 0, its sky cell 14 (10 when the
					// selected slot has a sky land) and its package cell 12.
					boolean isInGround = IceAgeCanvas.isCellPressed( 26, 0, iXPos, iYPos );
					boolean isInSkyLand = IceAgeCanvas.isCellPressed( 26, 14, iXPos, iYPos );
					boolean isInPackage = IceAgeCanvas.isCellPressed( 26, 12, iXPos, iYPos );

					if ( GameScreen.hasSkyLand( IceAgeCanvas.selectedSlot ) ) {
						isInSkyLand = IceAgeCanvas.isCellPressed( 26, 10, iXPos, iYPos );
					}

					// Slot 1 takes no input without the bonus.
					if ( i == 1 && ( IceAgeCanvas.bonusOwned == false && IceAgeCanvas.bonusShown == false ) ) {
						continue;
					}

					if ( isInGround ) {

						if ( bTrigger ) {
							if ( MissionController.matchesInputEvent( 26, 0, i ) ) {
								MissionController.advanceTurn();
							} else {
								if ( GameController3.isPaused() ) {
									return;
								}
								MissionController.cancelTurn();
							}
						}

						// During the guide a slot shows pressed only on a trigger.
						if ( !GameController3.isPaused() ||
							bTrigger ) {
							IceAgeCanvas.pressedMenu = 0;
							IceAgeCanvas.hoveredSlot = i;
						}

						IceAgeCanvas.logMessage( "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
						if ( bTrigger ) {
							GameController3.queueMessage( 79 );

							IceAgeCanvas.selectedSlot = i;
							// Tapping a new slot opens its side menu and tapping the same slot
							// again toggles it; slot 0 goes back with the menu closed.
							IceAgeCanvas.slotMenuOpen =
								IceAgeCanvas.selectedSlot != IceAgeCanvas.lastSlot ? true : !IceAgeCanvas.slotMenuOpen;

							if ( false == isInGround ) {
								IceAgeCanvas.slotMenuOpen = false;
							}

							IceAgeCanvas.lastSlot = IceAgeCanvas.selectedSlot;

							if ( i == 0 ) {
								GameWorld.goBack();
								IceAgeCanvas.slotMenuOpen = false;
							}

							if ( i == 1 && ( IceAgeCanvas.bonusOwned == false && IceAgeCanvas.bonusShown == false ) ) {
								IceAgeCanvas.slotMenuOpen = false;
							}

							// The shown tutorial slot keeps the menu closed; with a free bonus or
							// an offer it marks the bonus shown and advances the mission.
							if ( IceAgeCanvas.tutorialSlotShown && i == IceAgeCanvas.firstExtraSlot - 1 ) {
								IceAgeCanvas.slotMenuOpen = false;
								if ( IceAgeCanvas.freeBonus || IceAgeCanvas.bonusOffer ) {
									IceAgeCanvas.bonusShown = true;
									MissionController.advanceTurn();
								}
							}
						}
					}

					// With the side menu open a sky hit marks entry 10 or 14; a confirm key opens
					// the selected slot's screen, any other input ends the slot loop.
					if ( isInSkyLand && IceAgeCanvas.slotMenuOpen ) {
						IceAgeCanvas.pressedMenu = 14;
						if ( GameScreen.hasSkyLand( IceAgeCanvas.selectedSlot ) ) {
							IceAgeCanvas.pressedMenu = 10;
						} else {
							IceAgeCanvas.pressedMenu = 14;
						}
						if ( iTmpEvent != 11 && iTmpEvent != 5 ) {
							break;
						}
						if ( MissionController.matchesInputEvent( 26, IceAgeCanvas.pressedMenu, i ) ) {
							MissionController.advanceTurn();
						} else {
							if ( GameController3.isPaused() ) {
								return;
							}
							MissionController.cancelTurn();
						}

						GameController3.queueMessage( 79 );
						IceAgeCanvas.openSlotScreen( IceAgeCanvas.selectedSlot, false, false, null, null, null, 0 );
						break;
					}

					// The package entry needs a sky land and loads the selected slot's timers on a
					// confirm key.
					if ( isInPackage && IceAgeCanvas.slotMenuOpen && GameScreen.hasSkyLand( IceAgeCanvas.selectedSlot ) ) {
						IceAgeCanvas.pressedMenu = 12;
						if ( iTmpEvent != 11 && iTmpEvent != 5 ) {
							break;
						}
						GameController3.queueMessage( 79 );

						GameScreen.loadTimers( IceAgeCanvas.selectedSlot, null );
						break;
					}
				}
			}

			// The strip counts at least four slots; the limit is the x of the pair after the last
			// slot plus 150 per group, minus the screen width. Five slots with pair 5 at x 700 on
			// a 480 screen give 700 + 150 - 480 = 370, so slotScrollX stays within -370 to 0.
			int countBlockNum = IceAgeCanvas.slotCount;
			if ( countBlockNum < 4 ) {
				countBlockNum = 4;
			}

			int blockCol = countBlockNum % ( IceAgeCanvas.stripPositions.length / 2 );
			int limitIdx = countBlockNum / ( IceAgeCanvas.stripPositions.length / 2 );

			// how far the slot strip may scroll to the left
			int iFarmBlockInfo = IceAgeCanvas.stripPositions[ blockCol * 2 ]
					+ IceAgeCanvas.stripPositions[ IceAgeCanvas.stripPositions.length - 2 ] * limitIdx + 150 * ( limitIdx + 1 ) - Platform.getScreenWidth();

			// During mission 1 the strip is pinned at -165 for turn 2 and at 0 for turn 4;
			// otherwise it follows the drag.
			if ( IceAgeCanvas.hintActive && MissionController.findActiveMissionIndex() == 1
					&& MissionController.isTurnState( 2 ) && IceAgeCanvas.subState != 2 ) {
				IceAgeCanvas.slotScrollX = -165;
			} else if ( IceAgeCanvas.hintActive && MissionController.findActiveMissionIndex() == 1
					&& MissionController.isTurnState( 4 ) && IceAgeCanvas.subState != 2 ) {
				IceAgeCanvas.slotScrollX = 0;
			} else {

				IceAgeCanvas.updateDrag();

				if ( IceAgeCanvas.dragging ) {
					IceAgeCanvas.slotScrollX -= IceAgeCanvas.dragDelta;
				}
			}

			// Past the start the strip snaps to 0 and stops; past the end it snaps to
			// -iFarmBlockInfo.
			if ( IceAgeCanvas.slotScrollX > 0 ) {
				IceAgeCanvas.slotScrollX = 0;
				IceAgeCanvas.scrollVelocity = 0;
				return;
			}
			if ( iFarmBlockInfo >= 0 && IceAgeCanvas.slotScrollX + iFarmBlockInfo < 0 ) {
				IceAgeCanvas.slotScrollX = 0 - iFarmBlockInfo;
				IceAgeCanvas.scrollVelocity = 0;
			}
			return;
		}

		IceAgeCanvas.hintActive = !IceAgeCanvas.hintActive;
		GameController3.queueMessage( 83 );
	}

	private static void drawMenuCore() {
		LoadManager.initLayer( 8 );
	}

	/**
	 * Draws the status panel: entries 0 to 5 of layout 29 (5 hidden during a bonus offer, text 4
	 * not drawn here), then the cell grid clipped to entry 6, whose fields 2, 3, 5 and 6 give x,
	 * y, width and height.
	 */
	private static void drawStatusPanel() {
		for ( int i = 0; i <= 5; i++ ) {
			short item[] = IceAgeCanvas.layouts[ 29 ][ i ];
			short type = item[ 0 ];

			if ( i == 5 && IceAgeCanvas.bonusOffer ) {
				continue;
			}

			switch ( type ) {
			case 3: {
					if ( i != 4 ) {
						IceAgeCanvas.drawText( Platform.graphics, null, 29, i );
					}
				}
				break;
			case 2: {
					GameController.drawSprite( Platform.graphics, 29, i, false, 0, 0 );
				}
				break;
			case 1: {
					boolean bSelect = i == IceAgeCanvas.pressedMenu;

					IceAgeCanvas.drawButton( Platform.graphics, 29, i, bSelect, false );
				}
				break;
			}
		}

		Platform.setClip( IceAgeCanvas.layouts[ 29 ][ 6 ][ 2 ], IceAgeCanvas.layouts[ 29 ][ 6 ][ 3 ],
				IceAgeCanvas.layouts[ 29 ][ 6 ][ 5 ], IceAgeCanvas.layouts[ 29 ][ 6 ][ 6 ] );

		drawTileGridOverlay();

		MapController.resetClip();
	}

	/**
	 * Starts closing the tools menu with sound 82, as clearMoveWait does for the task menu.
	 */
	public static void cancelPendingMove() {
		if ( IceAgeCanvas.toolsMenuState == 3 || IceAgeCanvas.toolsMenuState == 1 ) {

			if ( IceAgeCanvas.toolsMenuState == 3 ) {
				IceAgeCanvas.toolsMenuOffset = 0;
			}
			IceAgeCanvas.toolsMenuState = 0;

			GameController3.queueMessage( 82 );

		}

	}

	// opens the task list when it is shown and a row is confirmed
	private static void handleTaskMenuInput() {
		if ( IceAgeCanvas.taskMenuState == 3 ) {
			int idx = 0;
			int visibleCount = countVisibleSlots();
			int lastKey = Platform.getLastKey();
			// The list is rebuilt whenever the visible task count differs or it was scrolled, with
			// the cursor back on row 0.
			if ( IceAgeCanvas.itemCount != visibleCount || IceAgeCanvas.listTop != 0 ) {
				IceAgeCanvas.initList( 0, 0, visibleCount, 5, 0 );
				IceAgeCanvas.selectedIndex = 0;
			}
			if ( !GameController3.isPaused() || !GameController3.isStage( 11 ) ) {
				ShopMenu.moveCursor();
			}
			IceAgeCanvas.pressedMenu = 27;
			IceAgeCanvas.selectedTaskRow = IceAgeCanvas.selectedIndex;
			// A confirm key maps the chosen visible row to its index in taskStates by skipping
			// hidden tasks: with decoded states 5, 1, 2, row 0 is task 1. During the guide outside
			// stage 11 the search does not run and task 0 is set.
			if ( lastKey == 11 || lastKey == 5 ) {
				Platform.resetInput();
				ShopMenu.setCoinFlag( true );
				int taskIdx = 0;
				for ( int i = 0; IceAgeCanvas.taskStates != null && i < IceAgeCanvas.taskStates.length && idx < visibleCount
						&& ( !GameController3.isPaused() || GameController3.isStage( 11 ) ); i++ ) {
					int taskState;
					if ( ( taskState = GameScreen.sameValueAlt( IceAgeCanvas.taskStates[ i ][ 0 ] ) ) <= 3 && taskState >= 0 ) {
						if ( idx == IceAgeCanvas.selectedIndex ) {
							taskIdx = i;
							break;
						}
						idx++;
					}
				}
				MissionController.setCurrentMission( taskIdx );
				GameWorld.changeState( 12 );
				IceAgeCanvas.selectedTaskRow = -1;
				clearMoveWait();
				cancelPendingMove();
			}
		}
	}

	/**
	 * Resets spriteLoaded to 92 fresh flags, then marks key groups for mode 7 (base keys, plus
	 * optional keys when withOptional is false), 8 (all four groups) or 11 (navigation and aux);
	 * other modes only reset the flags.
	 */
	public static void setupKeyGroups( boolean withOptional, int mode ) {
		IceAgeCanvas.spriteLoaded = new boolean[ 92 ];
		switch ( mode ) {
		case 7:
			GameWorld.applySettings( true );
			GameWorld.setFlags( TileTables.baseKeys, false );
			if ( !withOptional ) {
				GameWorld.setFlags( TileTables.optionalKeys, false );
				return;
			}
			break;
		case 8:
			GameWorld.applySettings( true );
			GameWorld.setFlags( TileTables.baseKeys, false );
			GameWorld.setFlags( TileTables.navigationKeys, false );
			GameWorld.setFlags( TileTables.optionalKeys, false );
			GameWorld.setFlags( TileTables.auxKeys, false );
			break;
		case 11:
			GameWorld.applySettings( true );
			GameWorld.setFlags( TileTables.navigationKeys, false );
			GameWorld.setFlags( TileTables.auxKeys, false );
			return;
		default:
			break;
		}
	}

	/**
	 * Opens resource /0, starts Sprite at volume 100 and marks sound ready before loading the mode
	 * 7 groups. An exception before soundReady is set leaves it false, and isKeyPressed,
	 * handleKeyRelease and toggleKeySlot then do nothing.
	 */
	public static void initInput() {
		try {
			Platform.openResource( "/0" );
			Sprite.initialize();
			Sprite.setMaxVolume( 100 );
			IceAgeCanvas.soundReady = true;
			setupKeyGroups( true, 7 );
			GameWorld.loadFlaggedSprites();
			return;
		} catch ( Exception e ) {
			return;
		}
	}


	/**
	 * Free-area search with mask 223; the found tile lands in tmp[0] and tmp[1].
	 */
	private static boolean findEmptyTile( int[] tmp,
	                                     int gx, int gy, int moveWidth, int moveHeight ) {
		return IceAgeCanvas.findFreeArea( tmp, gx, gy, moveWidth, moveHeight, 223 );
	}

	/**
	 * Moves the object to a tile if its footprint is free there. With bPlaceDirect the tile is its
	 * bottom row: height 3 at row 10 puts the top at 8. The same tile or a taken area changes
	 * nothing.
	 */
	public static void moveActorTo( int iGX, int iGY, boolean bPlaceDirect ) {

		if ( IceAgeCanvas.moveActor == null ) {
			return;
		}

		if ( ( bPlaceDirect ) && IceAgeCanvas.moveActor.getHeight() > 1 ) {
			iGY -= IceAgeCanvas.moveActor.getHeight() - 1;
		}

		if ( ( ( IceAgeCanvas.moveActor.getTileX() == iGX ) &&
				( IceAgeCanvas.moveActor.getTileY() == iGY ) ) ) {
			return;
		}

		boolean bCanMove;

		bCanMove = canMoveTo( iGX, iGY );
		if ( !bCanMove ) {
			return;
		}

		// Nearby effects are taken off and put back around the move, and moveChanged records that
		// it moved.
		if ( IceAgeCanvas.moveActor.isKindFour() ) {
			GameScreen.adjustNearby( IceAgeCanvas.moveActor, false );
		}

		IceAgeCanvas.moveActor.setTileCoords( iGX, iGY );
		IceAgeCanvas.moveActor.updatePosition();
		IceAgeCanvas.moveChanged = true;
		if ( IceAgeCanvas.moveActor.isKindFour() ) {
			GameScreen.adjustNearby( IceAgeCanvas.moveActor, true );
			GameScreen.collectNearby( IceAgeCanvas.moveActor );
		}

		if ( PhysicsMask.isAttached( IceAgeCanvas.moveActor ) ) {
			PhysicsMask.attach( IceAgeCanvas.moveActor );
		}

		refreshPathState();
	}


	/**
	 * Draws the status panel grid with the same spacing as handleMainMenuInput; only the bonus
	 * offer cell exists, showing text 15361. Each cell draws entries 11 to 18 of layout 29,
	 * skipping 12 for the offer.
	 */
	private static void drawTileGridOverlay() {

		String text = null;
		int csize = 0;
		if ( IceAgeCanvas.bonusOffer ) {
			csize = 1;
			text = IceAgeCanvas.getText( 15361 );
		}

		short item[];

		int item_dialogue_panelButton_Width = GameController.getItemWidth
				( IceAgeCanvas.tempRect, 29, 11 ) + 10;
		int item_dialogue_panelButton_Height =
				GameController.getItemHeight(
						IceAgeCanvas.tempRect, 29, 11 ) + 10;


		for ( int idx = IceAgeCanvas.firstVisibleRow * 4; idx < csize
				&& idx < ( IceAgeCanvas.lastVisibleRow + 1 ) * 4; idx++ ) {

			int iCx, iCy;

			iCx = item_dialogue_panelButton_Width * ( idx % 4 );
			iCy = IceAgeCanvas.listScrollY + item_dialogue_panelButton_Height * ( idx / 4 );

			for ( int innerIdx = 11; innerIdx <= 18; innerIdx++ ) {

				// Cell 0's entry 17 is the hint target during mission 1 turn 3.
				if ( MissionController.findActiveMissionIndex() == 1 && MissionController.isTurnState( 3 ) && innerIdx == 17 && idx == 0 ) {
					IceAgeCanvas.hintX = iCx;
					IceAgeCanvas.hintY = iCy;
					IceAgeCanvas.hintSlot = idx;
				}
				if ( IceAgeCanvas.bonusOffer && innerIdx == 12 ) {
					continue;
				}

				item = IceAgeCanvas.layouts[ 29 ][ innerIdx ];

				if ( item[ 0 ] == 3 ) {
					String msg = null;

					if ( IceAgeCanvas.bonusOffer && innerIdx == 14 ) {
						msg = text;
					}

					// Text 13 keeps its scroll per cell in remarkScroll.
					if ( innerIdx == 13 && IceAgeCanvas.remarkScroll != null ) {
						IceAgeCanvas.remarkScroll[ idx ] = LoadManager.drawText( msg,
								item[ 2 ] + iCx,
								item[ 3 ] + iCy, 0, 1, 16, 29, innerIdx, IceAgeCanvas.remarkScroll[ idx ] );
					} else {
						IceAgeCanvas.drawTextAt( Platform.graphics, msg, 29, innerIdx, iCx, iCy );
					}
				}
				else if ( item[ 0 ] == 2 ) {
					// Sprite 15 draws frame 48 of sheet 9, for the offer only.
					if ( innerIdx == 15 ) {
						if ( IceAgeCanvas.bonusOffer ) {
							IceAgeCanvas.sprites[ 9 ].drawFrame( Platform.graphics,
								48
								, item[ 2 ] + iCx
								, item[ 3 ] + iCy, 0 );
						}
					}
					else {
						GameController.drawSprite( Platform.graphics, 29, innerIdx, false, iCx, iCy );
					}
				} else if ( item[ 0 ] == 1 ) {
					boolean bSel = innerIdx == IceAgeCanvas.pressedMenu;

					// Button 17 shows pressed only for the selected cell, with field 7 set to 0.
					if ( innerIdx == 17 ) {
						bSel = bSel && IceAgeCanvas.selectedSlot == idx;
						GameController.setTileValue( 29, innerIdx, 7, 0 );
					}

					LoadManager.drawCell( Platform.graphics, 29, innerIdx, bSel, false, iCx, iCy );
				}
			}
		}
	}

// The neighbour's data is needed only for a friend's village (types 1 to 3), whose map and timers come from the
// social service; the player's own village (0) and the event villages (4 and above) load at once. A friend's
// village is ready once the data arrived (pendingNeighborName set by the service) and no request is outstanding.
	public static boolean isNeighborMapReady() {
		int type = GameWorld.getCurrentPhase();
		if (type == 0 || type >= 4) {
			return true;
		}
		return IceAgeCanvas.pendingNeighborName != null && !IceAgeCanvas.waitingForMap && !IceAgeCanvas.waitingForTimer
				&& !IceAgeCanvas.waitingForData;
	}
// Stops IceAgeCanvas.pendingTimer, the countdown that sets save flag 32 every third frame.
	public static void finishNeighborLoad() {
		IceAgeCanvas.pendingTimer = -1;
	}
// Leaving the move: its bookkeeping is cleared (resetActorState clears the moved object's flag 16 too) and the
// object is let go; its move menu closes with it.
	public static void exitActorDisplay() {
		resetActorState();
		IceAgeCanvas.moveActor = null;
	}
// At the end of every GameWorld.initState, as switchState does for this class's own states, nothing of the left
// state's menus carries over: no menu entry stays pressed, the slot's side menu closes and the village is drawn again.
	public static void onStateInit() {
		IceAgeCanvas.pressedMenu = -1;
		IceAgeCanvas.slotMenuOpen = false;
		IceAgeCanvas.needsRedraw = true;
	}
// Before the mission panel: the tools menu closes at once and the key-driven cursor shows again, as a task taken
// from the task menu leaves them (handleTaskMenuInput); the task menu closes at once too and no task row stays
// chosen, so the list opens fresh after the panel.
	public static void prepareMission() {
		IceAgeCanvas.toolsMenuState = 2;
		IceAgeCanvas.toolsMenuOffset = IceAgeCanvas.menuSlideSteps;
		ShopMenu.setCoinFlag( true );
	}

	/**
	 * Unlike clearMoveWait, which slides the task menu closed, this jumps straight to the closed
	 * state, so drawMoveMenu places the list a full screen height down.
	 */
	public static void resetMissionList() {
		IceAgeCanvas.taskMenuState = 2;
		IceAgeCanvas.taskMenuOffset = IceAgeCanvas.menuSlideSteps;
		IceAgeCanvas.selectedTaskRow = -1;
	}
}
