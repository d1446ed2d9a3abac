/**
 * Runs a creature that wanders a tile grid one neighbouring tile at a time, playing a walk, idle
 * or hit animation chosen by direction. create and createOfType read sprite, frame offset, shadow
 * and speed from a config table row, register the sprite and leave it in state 0. update is a
 * per-frame state machine: 0 calls restart into idle (1), idle fidgets and then starts walking
 * (2), walking moves in timed steps and turns or stops, and a hit signalled by flag 512 plays
 * state 3 before returning. The static neighbour and direction buffers are scratch shared by all
 * instances, valid only right after the call that fills them.
 */
public final class MapSprite extends MapObject {
	/**
	 * Scratch output of neighborOf, shared by every instance. Callers read it immediately after
	 * the call.
	 */
	private static int neighborCol;
	private static int neighborRow;
	/**
	 * Milliseconds of accumulated frame time per movement step. It stays 80 unless a config row
	 * gives a positive speed value.
	 */
	private int speed = 80;
	/**
	 * Frame time carried between steps. update keeps the remainder so leftover time is not lost.
	 */
	private int speedCounter;
	private int dir;
	private int targetX;
	private int targetY;
	/**
	 * Added to every animation index, so one sheet can hold several sets of nine animations: walk
	 * 0-3, hit 4, idle 5-8.
	 */
	private int bonusFrameOffset;
	/**
	 * How long walking lasts before each step may stop it. It is drawn from 8000 to 12000 ms when
	 * walking starts.
	 */
	private int waitDuration;
	/**
	 * walkStartTime and idleStartTime are compared after a hit to decide whether to resume walking
	 * or idling.
	 */
	private long walkStartTime;
	private long lastTurnTime;
	private long idleStartTime;
	private long hitTime;
	/**
	 * Set by setMode. Nothing in this class reads it.
	 */
	public int mode = -1;
	/**
	 * Directions whose next tile is walkable, and those whose next two tiles are. chooseDirection
	 * fills them, and all instances share them.
	 */
	private static int[] openDirs = new int[4];
	private static int[] wideOpenDirs = new int[4];

	public static final MapSprite create(int spriteType) {
		// Returns null for an unknown type. Otherwise the full id becomes objectId.
		int typeIdx = MapObject.typeIndexOf(spriteType);
		return (MapSprite)(typeIdx >= 0 ? createOfType(typeIdx, spriteType) : null);
	}

	public static final MapSprite createOfType(int typeIdx, int flags) {
		MapSprite s;
		int cfgIdx;
		(s = new MapSprite()).typeIndex = typeIdx;
		s.objectId = flags;
		s.tileWidth = 1;
		s.tileHeight = 1;
		s.drawLayer = 2;
		if (s.typeIndex == 51) {
			// Config rows are matched on column 0 against the id. Columns 1, 2, 3 and 5 give
			// sprite, frame offset, shadow frame and speed. With no match the defaults stay.
			if ((cfgIdx = GameEngine.findRow(GameScreen.costTable, 0, flags)) >= 0) {
				int speedVal;
				// Example: a value of 125 gives 10000 / 125 = 80 ms per step, the same as the
				// default. Larger values move faster.
				if ((speedVal = GameScreen.costTable[cfgIdx][5] * 10 / 10) > 0) {
					s.speed = 10000 / speedVal;
				}

				s.spriteIndex = GameScreen.costTable[cfgIdx][1];
				s.bonusFrameOffset = GameScreen.costTable[cfgIdx][2];
				s.shadowFrame = GameScreen.costTable[cfgIdx][3];
			}
		} else if (s.typeIndex == 5) {
			if ((cfgIdx = GameEngine.findRow(GameScreen.animTable, 0, flags)) >= 0) {
				int speedVal;
				if ((speedVal = GameScreen.animTable[cfgIdx][5]) > 0) {
					s.speed = 10000 / speedVal;
				}

				s.spriteIndex = GameScreen.animTable[cfgIdx][1];
				s.bonusFrameOffset = GameScreen.animTable[cfgIdx][2];
				s.shadowFrame = GameScreen.animTable[cfgIdx][3];
			}
		}

		s.targetX = -1;
		s.targetY = -1;
		// State 0 makes the first update call restart, which sets the target and the idle clock.
		s.state = 0;
		s.dir = randomDirection();
		int idleFrame = s.idleAnimFor(s.dir);
		s.anim = new AnimPlayer(GameScreen.sprites[s.spriteIndex], 0, 0);
		s.anim.setAnim(idleFrame, -1);
		s.setActive(true);
		s.setFlag(4);
		s.updateBounds();
		MapObject.add(s, 4);
		return s;
	}

	private static int randomDirection() {
		// Any other result of random maps to direction 7.
		switch (BaseCanvas.random(0, 4)) {
			case 0:
				return 4;
			case 1:
				return 5;
			case 2:
				return 6;
			default:
				return 7;
		}
	}

	/**
	 * Example: direction 5 with offset 9 gives idle animation 7 + 9 = 16. Walking that way uses 2
	 * + 9 = 11.
	 */
	private int idleAnimFor(int direction) {
		int idleFrame;
		switch (direction) {
			case 4:
				idleFrame = 8;
				break;
			case 5:
				idleFrame = 7;
				break;
			case 6:
				idleFrame = 6;
				break;
			default:
				idleFrame = 5;
		}

		return idleFrame + this.bonusFrameOffset;
	}

	private int walkAnimFor(int direction) {
		int walkFrame;
		switch (direction) {
			case 4:
				walkFrame = 3;
				break;
			case 5:
				walkFrame = 2;
				break;
			case 6:
				walkFrame = 1;
				break;
			default:
				walkFrame = 0;
		}

		return walkFrame + this.bonusFrameOffset;
	}

	// Stores the tile next to (col, row) in the given direction into neighborCol/neighborRow.
	private static void neighborOf(int col, int row, int direction) {
		// Directions outside 4-7 leave the previous neighbour values untouched.
		switch (direction) {
			case 4:
				neighborCol = col;
				neighborRow = row - 1;
				return;
			case 5:
				neighborCol = col + 1;
				neighborRow = row;
				return;
			case 6:
				neighborCol = col - 1;
				neighborRow = row;
				return;
			case 7:
				neighborCol = col;
				neighborRow = row + 1;
				return;
			default:
		}
	}

	/**
	 * Flags 64 and 65536 always change together. Flag 64 also stops update from calling
	 * applyStepRange.
	 */
	public final void setMode(boolean useRange, int n) {
		this.mode = n;
		if (useRange) {
			this.setFlag(64);
			this.setFlag(65536);
		} else {
			this.clearFlag(64);
			this.clearFlag(65536);
		}

	}

	public final void restart() {
		this.dir = randomDirection();
		int idleFrame = this.idleAnimFor(this.dir);
		this.anim.setAnim(idleFrame, -1);
		// The target equals the current position, so the sprite holds still until walking begins.
		this.targetX = this.posX;
		this.targetY = this.posY;
		// Starts the idle clock that drives fidgeting in state 1.
		this.idleStartTime = GameScreen.currentTimeWithOffset();
		this.state = 1;
	}

	private void startHit() {
		// The hit animation plays once with a count of 1, and state 3 waits for it to finish.
		int hitFrame = 4 + this.bonusFrameOffset;
		this.anim.setAnim(hitFrame, 1);
		this.hitTime = GameScreen.currentTimeWithOffset();
		this.state = 3;
	}

	/**
	 * Also resets lastTurnTime, which delays the next voluntary turn by at least 3 seconds.
	 */
	private void turn(int newDir) {
		this.dir = newDir;
		this.targetNeighbor(this.dir);
		int walkFrame = this.walkAnimFor(this.dir);
		this.anim.setAnim(walkFrame, -1);
		this.lastTurnTime = GameScreen.currentTimeWithOffset();
	}

	private void targetNeighbor(int newDir) {
		neighborOf(this.tileX, this.tileY, newDir);
		this.targetX = GameScreen.tileToScreenCenterX(neighborCol, neighborRow);
		this.targetY = GameScreen.tileToScreenY(neighborCol, neighborRow);
	}

	private static boolean isWalkable(int col, int row) {
		// Tiles outside the view grid or carrying physics flag 79 count as blocked.
		if (col >= 0 && col < GameScreen.getViewWidth() && row >= 0 && row < GameScreen.getViewHeight()) {
			if (GameScreen.hasPhysics(col, row, 79)) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	// Picks a new walking direction, preferring sideways turns with two free tiles ahead; -1 if none is found.
	private int chooseDirection(boolean requireVariety) {
		int newDir = this.dir;
		int col = this.tileX;
		int row = this.tileY;
		int accessCount = 0;
		int largeAccessCount = 0;
		boolean canMoveUpLarge = false;
		boolean canMoveRightLarge = false;
		boolean canMoveLeftLarge = false;
		boolean canMoveDownLarge = false;
		int turnAllowed;
		// The current direction is never a candidate. A returned direction therefore differs from
		// dir unless the turn is refused below.
		if (this.dir != 4 && isWalkable(col, row - 1)) {
			openDirs[accessCount++] = 4;
			if (isWalkable(col, row - 2)) {
				wideOpenDirs[largeAccessCount++] = 4;
				canMoveUpLarge = true;
			}
		}

		if (this.dir != 5 && isWalkable(col + 1, row)) {
			openDirs[accessCount++] = 5;
			if (isWalkable(col + 2, row)) {
				wideOpenDirs[largeAccessCount++] = 5;
				canMoveRightLarge = true;
			}
		}

		if (this.dir != 6 && isWalkable(col - 1, row)) {
			openDirs[accessCount++] = 6;
			if (isWalkable(col - 2, row)) {
				wideOpenDirs[largeAccessCount++] = 6;
				canMoveLeftLarge = true;
			}
		}

		if (this.dir != 7 && isWalkable(col, row + 1)) {
			openDirs[accessCount++] = 7;
			if (isWalkable(col, row + 2)) {
				wideOpenDirs[largeAccessCount++] = 7;
				canMoveDownLarge = true;
			}
		}

		turnAllowed = 1;
		// When variety is requested, a turn needs at least two wide-open directions and then
		// happens half the time. Otherwise dir is kept.
		if (requireVariety && newDir != -1) {
			if (largeAccessCount <= 1) {
				turnAllowed = 0;
			} else if (BaseCanvas.random(0, 1000) < 500) {
				turnAllowed = 0;
			}
		}

		if (turnAllowed != 0) {
			// Example: heading 4 with both sides wide open picks 5 or 6 at even odds. With only
			// the left wide open it picks 6. With neither, it reverses to 7 if down is wide open,
			// else it gets -1.
			switch (newDir) {
				case 4:
				case 7:
					if (!canMoveLeftLarge || !canMoveRightLarge) {
						if (canMoveLeftLarge) {
							newDir = 6;
						} else if (canMoveRightLarge) {
							newDir = 5;
						} else if (newDir == 4 && canMoveDownLarge) {
							newDir = 7;
						} else if (newDir == 7 && canMoveUpLarge) {
							newDir = 4;
						} else {
							newDir = -1;
						}
					} else if (BaseCanvas.random(0, 100) < 50) {
						newDir = 5;
					} else {
						newDir = 6;
					}
					break;
				case 5:
				case 6:
					if (!canMoveUpLarge || !canMoveDownLarge) {
						if (canMoveUpLarge) {
							newDir = 4;
						} else if (canMoveDownLarge) {
							newDir = 7;
						} else if (newDir == 5 && canMoveLeftLarge) {
							newDir = 6;
						} else if (newDir == 6 && canMoveRightLarge) {
							newDir = 5;
						} else {
							newDir = -1;
						}
					} else if (BaseCanvas.random(0, 100) < 50) {
						newDir = 7;
					} else {
						newDir = 4;
					}
			}

			// Fallback: a random wide-open direction, then a random one-tile direction. If both
			// lists are empty, -1 is returned.
			if (newDir == -1) {
				if (largeAccessCount > 0) {
					int pick = BaseCanvas.random(0, largeAccessCount);
					newDir = wideOpenDirs[pick];
				} else if (accessCount > 0) {
					int pick = BaseCanvas.random(0, accessCount);
					newDir = openDirs[pick];
				}
			}
		}

		return newDir;
	}

	public final void update() {
		updateAnimation(BaseCanvas.frameTime);
		MapSprite self = this;
		// Flag 512 is cleared at the end of every update, so a hit counts only for the frame it is
		// set in.
		boolean hit = self.hasFlag(512);
		boolean touched = false;
		if (hit) {
			// a hit within 2 seconds of the previous one does not restart the hit animation
			long timeSinceHit = GameScreen.currentTimeWithOffset() - self.hitTime;
			if (timeSinceHit < 2000L) {
				hit = false;
			}

			touched = true;
			// The task and mission hooks run on every flagged frame, even within the 2-second
			// window.
			GameScreen.acceptTask(self);
			GameScreen.checkMissionFinish(18, self.objectId);
		}

		switch (self.state) {
			case 0:
				self.restart();
				break;
			case 1:
				if (hit) {
					self.startHit();
					break;
				}

				// In the tutorial, the sprite matching the first cost-table id stays idle, with no
				// fidget and no walking.
				if (GameScreen.isTutorial() && self.objectId == GameScreen.costTable[0][0]) {
					break;
				}

				// A non-negative loop count here follows a fidget replay set with count 1. When
				// that play finishes, the sprite targets the tile ahead and starts walking.
				if (self.anim.loops >= 0) {
					if (self.anim.isFinished()) {
						self.targetNeighbor(self.dir);
						int walkFrame = self.walkAnimFor(self.dir);
						self.anim.setAnim(walkFrame, -1);
						self.walkStartTime = GameScreen.currentTimeWithOffset();
						self.lastTurnTime = GameScreen.currentTimeWithOffset();
						self.waitDuration = BaseCanvas.random(8000, 12000);
						self.state = 2;
					}

					break;
				}

				boolean fidget = false;
				long idleTime = GameScreen.currentTimeWithOffset() - self.idleStartTime;
				// Idle under 1.5 s never fidgets. From 1.5 to 3 s it fidgets on about 2 of every
				// 1000 updates. From 3 s on, the next update always does.
				if (idleTime >= 3000L) {
					fidget = true;
				} else if (idleTime >= 1500L) {
					fidget = BaseCanvas.random(0, 1000) < 2;
				}

				if (fidget) {
					int animIndex = self.anim.animIndex;
					int frameIndex = self.anim.frameIndex;
					// Replays the current animation from the same frame with a count of 1.
					self.anim.setAnim(-1, 1);
					self.anim.setAnim(animIndex, 1);
					self.anim.setFrame(frameIndex);
				}

				break;
			case 2:
				if (hit) {
					self.startHit();
					break;
				}

				boolean nearTarget = false;
				boolean blocked = false;
				// A step happens only once speed ms of frame time have built up, and the remainder
				// carries over. With speed 80 and 50 ms frames, steps fall on the 2nd, 4th, 5th
				// and 7th frames.
				self.speedCounter += BaseCanvas.frameTime;
				if (self.speedCounter >= self.speed) {
					self.speedCounter %= self.speed;
					int distSq;
					// A squared distance under 5 means within about two pixels. An offset of (2,0)
					// gives 4 and counts; (2,1) gives 5 and does not.
					if ((distSq = (self.targetX - self.posX) * (self.targetX - self.posX) + (self.targetY - self.posY) * (self.targetY - self.posY)) < 5) {
						nearTarget = true;
					}

					neighborOf(self.tileX, self.tileY, self.dir);
					if (!isWalkable(neighborCol, neighborRow)) {
						blocked = true;
					}

					// When blocked short of a target that lies in another tile, the sprite snaps
					// to its current tile and treats the target as reached.
					if (!nearTarget && blocked) {
						final int screenToTileX = GameScreen.screenToTileX(self.targetX, self.targetY);
						final int screenToTileY = GameScreen.screenToTileY(self.targetX, self.targetY);
						if (screenToTileX != self.tileX || screenToTileY != self.tileY) {
							self.snapToTile();
							nearTarget = true;
						}
					}

					if (nearTarget) {
						if (blocked) {
							final int newDir = self.chooseDirection(false);
							if (newDir == -1) {
								// With no way out, the sprite is removed from the map. The break
								// skips the move, but the flags below are still cleared.
								GameEngine.removeObject(self, true);
								break;
							}

							// Only a real change of direction snaps. Keeping the same direction
							// continues from the current position.
							if (newDir != self.dir) {
								self.snapToTile();
							}

							self.turn(newDir);
						} else {
							self.targetNeighbor(self.dir);
						}
					}

					if (!blocked) {
						final long timeWalking = GameScreen.currentTimeWithOffset() - self.walkStartTime;
						final long timeSinceTurn = GameScreen.currentTimeWithOffset() - self.lastTurnTime;
						// After waitDuration of walking, each step has an even chance to stop and
						// go idle. Turns do not reset walkStartTime.
						if (timeWalking > self.waitDuration && BaseCanvas.random(0, 100) < 50) {
							final int idleFrameForDir = self.idleAnimFor(self.dir);
							self.anim.setAnim(idleFrameForDir, -1);
							self.idleStartTime = GameScreen.currentTimeWithOffset();
							self.state = 1;
							break;
						}

						// A voluntary turn is tried only at a target and at least 3 s after the
						// last turn. turn runs even when the direction is kept, which restarts
						// that 3 s clock.
						if (timeSinceTurn >= 3000L && nearTarget) {
							final int variedDir = self.chooseDirection(true);
							if (variedDir != self.dir) {
								self.snapToTile();
							}

							self.turn(variedDir);
						}
					}

					int nextX = self.posX;
					int nextY = self.posY;
					// Each step moves 2 px sideways and 1 px vertically on screen: 4 goes up-left,
					// 5 up-right, 6 down-left and 7 down-right.
					switch (self.dir) {
						case 4:
							nextX -= 2;
							--nextY;
							break;
						case 5:
							nextX += 2;
							--nextY;
							break;
						case 6:
							nextX -= 2;
							++nextY;
							break;
						case 7:
							nextX += 2;
							++nextY;
					}

					int nextTileX = -1;
					int nextTileY = -1;
					boolean okToMove = false;
					if (nextX != self.posX || nextY != self.posY) {
						nextTileX = GameScreen.screenToTileX(nextX, nextY);
						nextTileY = GameScreen.screenToTileY(nextX, nextY);
						okToMove = true;
						// Walkability is checked only when the step enters a new tile. A refused
						// step leaves position and tile unchanged.
						if ((nextTileX != self.tileX || nextTileY != self.tileY) && !isWalkable(nextTileX, nextTileY)) {
							okToMove = false;
						}

						if (okToMove) {
							self.setPosition(nextX, nextY);
							if (nextTileX != self.tileX || nextTileY != self.tileY) {
								self.tileX = nextTileX;
								self.tileY = nextTileY;
							}
						}
					}
				}
				break;
			case 3:
				if (self.anim.isFinished()) {
					// Whichever of idle or walking began more recently is resumed.
					if (self.idleStartTime > self.walkStartTime) {
						final int idleFrameForDir2 = self.idleAnimFor(self.dir);
						self.anim.setAnim(idleFrameForDir2, -1);
						self.state = 1;
					} else {
						final int walkFrameForDir = self.walkAnimFor(self.dir);
						self.anim.setAnim(walkFrameForDir, -1);
						self.state = 2;
					}
				}
				break;
		}

		// applyStepRange is skipped on frames with a hit and whenever setMode has set flag 64.
		if (!touched && !self.hasFlag(64)) {
			GameScreen.applyStepRange(self);
		}

		self.clearFlag(512);
		self.clearFlag(256);
	}

	public final void draw(boolean b) {
		updateDrawPosition();
		if (this.anim != null) {
			int shadowIndex = this.shadowFrame;
			// Directions 4 and 7 use the frame after the configured shadow frame. A negative index
			// draws no shadow.
			if (this.dir == 7 || this.dir == 4) {
				++shadowIndex;
			}

			if (shadowIndex >= 0) {
				// The shadow is painted before the animation so it sits beneath the sprite.
				GameScreen.sprites[147].paintFrame(BaseCanvas.graphics, shadowIndex, this.drawX, this.drawY, 0);
			}

			MapObject.drawAnim(this.anim, this.drawX, this.drawY);
		}

	}
}
