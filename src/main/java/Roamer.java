/**
 * Drives a one-tile wandering actor through a four-state machine in updateByType. State 0 starts a
 * looping in-place animation as state 1. After 1.5 to 3 s that loop is cut to a single pass, and
 * when it ends the actor enters state 2, where updateMovement steps it toward the screen point of
 * the next tile and turns at blocked tiles. Readiness interrupts states 1 and 2 with a one-shot
 * animation (state 3), after which continueWalk returns to state 1 or 2 depending on whether
 * stateStartTime or lastTurnTime is newer. Directions 4, 5, 6 and 7 mean tile y-1, x+1, x-1 and
 * y+1.
 */
public final class Roamer extends VillageObject {
   /**
    * Shared output of stepTarget for every Roamer; each caller reads it straight away, before
    * another stepTarget call overwrites it.
    */
   public static int targetX;
   public static int targetY;
   /**
    * Milliseconds of accumulated frameDelta per pixel step; 80 unless the template's speed column
    * gives 10000 / speed.
    */
   public int moveInterval;
   /**
    * Carries leftover frame time between steps and is kept below moveInterval by the modulo in
    * updateMovement.
    */
   public int moveProgress;
   public int direction;
   /**
    * Screen point of the tile being walked toward; -1 until the first target, and set to the
    * current position by beginWalk.
    */
   public int screenX2;
   public int screenY2;
   public int frameOffset;
   /**
    * Random 8000 to 12000 ms: how long after state 2 begins before it may hand back to state 1.
    */
   public int waitDelay;
   /**
    * Set when state 2 begins; lastPathTime is set on every retarget or turn, stateStartTime when
    * state 1 begins, and alertTime when state 3 begins.
    */
   public long lastTurnTime;
   public long lastPathTime;
   public long stateStartTime;
   public long alertTime;
   public int selectedSlot;
   /**
    * Scratch lists filled by chooseDirection: directions with one free tile, and the subset with
    * two free tiles; shared by all instances and meaningful only during one call.
    */
   public static int[] candidateDirs;
   public static int[] farCandidateDirs;

   public Roamer() {
      this.moveInterval = 80;
      this.selectedSlot = -1;
   }

   /**
    * Returns null when the factory reports a negative class for the template; otherwise that class
    * becomes the kind.
    */
   public static final Roamer spawnAt(int templateId) {
      int templateClass;
      return (templateClass = ActorFactory.templateClass(templateId)) < 0 ? null : createWithType(templateClass, templateId);
   }

   /**
    * Builds and initialises the Roamer, then links it through ActorLinker with 4 before returning
    * it.
    */
   public static final Roamer createWithType(int type, int templateId) {
      Roamer roamer;
      (roamer = new Roamer()).initState(type, templateId);
      ActorLinker.linkActor(roamer, 4);
      return roamer;
   }

   /**
    * For kind 51 or 5, finds the template's row by column 0 and takes the animation, frame offset,
    * starting frame and speed from columns 1, 2, 3 and 5; for example, speed 25 gives moveInterval
    * 400. Without a matching row, those fields are left as they were.
    */
   private void initState(int type, int templateId) {
      this.kind = type;
      this.templateId = templateId;
      this.widthTiles = 1;
      this.heightTiles = 1;
      this.category = 2;
      int row = 0;
      if (type == 51) {
         if ((row = GameScreen.findRowIndex(IceAgeCanvas.type51Data, 0, templateId)) >= 0) {
            int speed;
            if ((speed = IceAgeCanvas.type51Data[row][5] * 10 / 10) > 0) {
               this.moveInterval = 10000 / speed;
            }

            this.animId = IceAgeCanvas.type51Data[row][1];
            this.frameOffset = IceAgeCanvas.type51Data[row][2];
            this.frameIndex = IceAgeCanvas.type51Data[row][3];
         }
      } else {
         if (type == 5 && (row = GameScreen.findRowIndex(IceAgeCanvas.type5Data, 0, templateId)) >= 0) {
            int speed;
            if ((speed = IceAgeCanvas.type5Data[row][5]) > 0) {
               this.moveInterval = 10000 / speed;
            }

            this.animId = IceAgeCanvas.type5Data[row][1];
            this.frameOffset = IceAgeCanvas.type5Data[row][2];
            this.frameIndex = IceAgeCanvas.type5Data[row][3];
         }
      }

      // No target point yet; state 0 makes the first updateByType call run beginWalk.
      this.screenX2 = -1;
      this.screenY2 = -1;
      this.state = 0;
      this.direction = randomDirection();
      int frame = this.walkFrame(this.direction);
      // A negative loop count, which updateByType treats as repeating until it cuts the animation
      // to one pass.
      this.mainSprite = new Sprite(IceAgeCanvas.sprites[this.animId], 0, 0);
      this.mainSprite.setAnim(frame, -1);
      this.setRegistered(true);
      this.setFlag(4);
      this.computeHeaderPosition();
   }

   /**
    * Maps the random value to one of the directions 4 to 7; the default branch catches any value
    * other than 0, 1 or 2.
    */
   private static int randomDirection() {
      switch(Platform.randomRange(0, 4)) {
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
    * Bases 8, 7, 6 and 5 for directions 4, 5, 6 and 7, plus frameOffset; with offset 10, direction
    * 5 gives frame 17.
    */
   private int walkFrame(int dir) {
      byte base = 0;
      switch(dir) {
      case 4:
         base = 8;
         break;
      case 5:
         base = 7;
         break;
      case 6:
         base = 6;
         break;
      default:
         base = 5;
      }

      return base + this.frameOffset;
   }

   /**
    * Bases 3, 2, 1 and 0 for directions 4 to 7, so with offset 10, direction 5 gives frame 12;
    * these frames play while moving in state 2.
    */
   private int turnFrame(int dir) {
      byte base = 0;
      switch(dir) {
      case 4:
         base = 3;
         break;
      case 5:
         base = 2;
         break;
      case 6:
         base = 1;
         break;
      default:
         base = 0;
      }

      return base + this.frameOffset;
   }

   /**
    * Base 4 sits between the turn and walk frame ranges and is played once on entering state 3.
    */
   private int stillFrame() {
      return 4 + this.frameOffset;
   }

   // Stores the neighbouring tile in the given direction into targetX/targetY.
   private static void stepTarget(int tileX, int tileY, int dir) {
      // A direction outside 4 to 7 leaves targetX and targetY as the previous call set them.
      switch(dir) {
      case 4:
         targetX = tileX;
         targetY = tileY - 1;
         break;
      case 5:
         targetX = tileX + 1;
         targetY = tileY;
         break;
      case 6:
         targetX = tileX - 1;
         targetY = tileY;
         break;
      case 7:
         targetX = tileX;
         targetY = tileY + 1;
      }

   }

   /**
    * Squared pixel distance to the target point below 5: an offset of (2, 0) gives 4 and counts as
    * near, while (2, 1) gives 5 and does not.
    */
   private boolean isNear(int px, int py) {
      return (this.screenX2 - px) * (this.screenX2 - px) + (this.screenY2 - py) * (this.screenY2 - py) < 5;
   }

   /**
    * Flags 64 and 65536 are always set or cleared together, and the slot is stored even when
    * deselecting.
    */
   public final void setSelected(boolean selected, int slot) {
      this.selectedSlot = slot;
      if (selected) {
         this.setFlag(64);
         this.setFlag(65536);
      } else {
         this.clearFlag(64);
         this.clearFlag(65536);
      }

   }

   /**
    * Enters state 1 with a new random direction; stateStartTime bounds the looping animation and
    * is compared with lastTurnTime by continueWalk.
    */
   public final void beginWalk() {
      this.direction = randomDirection();
      int frame = this.walkFrame(this.direction);
      this.mainSprite.setAnim(frame, -1);
      this.screenX2 = this.posX;
      this.screenY2 = this.posY;
      this.stateStartTime = VillageSave.currentTimeOffset();
      this.setStateValue(1);
   }

   /**
    * Returns to state 1 if state 1 was entered after the last state 2 start; otherwise returns to
    * state 2 with the turn frames.
    */
   private void continueWalk() {
      int frame;
      if (this.stateStartTime > this.lastTurnTime) {
         frame = this.walkFrame(this.direction);
         this.mainSprite.setAnim(frame, -1);
         this.setStateValue(1);
      } else {
         frame = this.turnFrame(this.direction);
         this.mainSprite.setAnim(frame, -1);
         this.setStateValue(2);
      }

   }

   /**
    * Plays the still frame once; alertTime makes updateByType ignore readiness for the next 2000
    * ms.
    */
   private void beginChase() {
      int frame = this.stillFrame();
      this.mainSprite.setAnim(frame, 1);
      this.alertTime = VillageSave.currentTimeOffset();
      this.setStateValue(3);
   }

   /**
    * Enters state 2: targets the next tile in the current direction and restarts both clocks, so
    * rerouting waits 3000 ms and returning to state 1 waits waitDelay.
    */
   private void beginIdle() {
      this.refreshTarget(this.direction);
      int frame = this.turnFrame(this.direction);
      this.mainSprite.setAnim(frame, -1);
      this.lastTurnTime = VillageSave.currentTimeOffset();
      this.lastPathTime = VillageSave.currentTimeOffset();
      this.randomizeWait();
      this.setStateValue(2);
   }

   /**
    * Unlike beginWalk, keeps the current direction and target.
    */
   private void resumeWalk() {
      int frame = this.walkFrame(this.direction);
      this.mainSprite.setAnim(frame, -1);
      this.stateStartTime = VillageSave.currentTimeOffset();
      this.setStateValue(1);
   }

   /**
    * Resets only lastPathTime; lastTurnTime keeps counting from the start of state 2.
    */
   private void turnTo(int dir) {
      this.direction = dir;
      this.refreshTarget(this.direction);
      int frame = this.turnFrame(this.direction);
      this.mainSprite.setAnim(frame, -1);
      this.lastPathTime = VillageSave.currentTimeOffset();
   }

   /**
    * Converts the neighbouring tile into the screen point that isNear compares against.
    */
   private void refreshTarget(int dir) {
      stepTarget(this.tileX, this.tileY, dir);
      this.screenX2 = GameWorld.tileCenterX(targetX, targetY);
      this.screenY2 = GameWorld.tileBaseY(targetX, targetY);
   }

   private void randomizeWait() {
      this.waitDelay = Platform.randomRange(8000, 12000);
   }

   /**
    * Takes at most one step per call: checks arrival and whether the tile ahead is free, turns or
    * retargets on arrival, may hand back to state 1, then moves unless the step would enter a
    * blocked tile.
    */
   private void updateMovement() {
      this.moveProgress += Platform.frameDelta;
      if (this.moveProgress >= this.moveInterval) {
         // With interval 80, a progress of 100 takes one step and keeps 20; a progress of 170
         // still takes only one step and keeps 10.
         this.moveProgress %= this.moveInterval;
         boolean arrived = this.isNear(this.posX, this.posY);
         stepTarget(this.tileX, this.tileY, this.direction);
         boolean aheadWalkable = isWalkable(targetX, targetY);
         // Blocked before reaching the target: if the target point lies in another tile, the actor
         // counts as arrived so it can turn now.
         if (!arrived && !aheadWalkable) {
            int destTileX = GameWorld.worldToTileX(this.screenX2, this.screenY2);
            int destTileY = GameWorld.worldToTileY(this.screenX2, this.screenY2);
            if (destTileX != this.tileX || destTileY != this.tileY) {
               this.syncTileFromPos();
               arrived = true;
            }
         }

         int newDir;
         if (arrived) {
            if (!aheadWalkable) {
               // Forced turn; -1 means no neighbouring tile is free, so the unit goes to
               // GameScreen.placeUnit instead of moving.
               if ((newDir = this.chooseDirection(false)) == -1) {
                  GameScreen.placeUnit(this, true);
                  return;
               }

               if (newDir != this.direction) {
                  this.syncTileFromPos();
               }

               this.turnTo(newDir);
            } else {
               // Straight ahead is free, so the target advances to the next tile.
               this.refreshTarget(this.direction);
            }
         }

         if (aheadWalkable) {
            long sinceTurn = VillageSave.currentTimeOffset() - this.lastTurnTime;
            long sincePath = VillageSave.currentTimeOffset() - this.lastPathTime;
            // Once waitDelay has passed since state 2 began, each step has a 50% chance of leaving
            // for state 1.
            if (sinceTurn > (long)this.waitDelay && Platform.randomRange(0, 100) < 50) {
               this.resumeWalk();
               return;
            }

            // At most every 3000 ms and only on arrival, an optional reroute may pick a side turn;
            // turnTo runs even when the direction is kept, which resets lastPathTime.
            if (sincePath >= 3000L && arrived) {
               if ((newDir = this.chooseDirection(true)) != this.direction) {
                  this.syncTileFromPos();
               }

               this.turnTo(newDir);
            }
         }

         // Directions 4 to 7 move by (-2,-1), (2,-1), (-2,1) and (2,1) pixels.
         int nextX = this.posX;
         int nextY = this.posY;
         switch(this.direction) {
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

         if (nextX != this.posX || nextY != this.posY) {
            int nextTileX = GameWorld.worldToTileX(nextX, nextY);
            int nextTileY = GameWorld.worldToTileY(nextX, nextY);
            int canMove = 1;
            // Moving within the current tile is always allowed; entering a new tile requires it to
            // be walkable, otherwise the actor stays put for this step.
            if ((nextTileX != this.tileX || nextTileY != this.tileY) && !isWalkable(nextTileX, nextTileY)) {
               canMove = 0;
            }

            if (canMove != 0) {
               this.setPosition(nextX, nextY);
               if (nextTileX != this.tileX || nextTileY != this.tileY) {
                  this.tileX = nextTileX;
                  this.tileY = nextTileY;
               }
            }
         }

      }
   }

   /**
    * True only inside the map bounds and when hasPhysicsFlag reports false for 79 on the tile.
    */
   private static boolean isWalkable(int tileX, int tileY) {
      return tileX >= 0 && tileX < GameWorld.getMapWidth() && tileY >= 0 && tileY < GameWorld.getMapHeight() && !GameWorld.hasPhysicsFlag(tileX, tileY, 79);
   }

   // Picks a new heading, preferring a perpendicular one with two free tiles; -1 if boxed in.
   private int chooseDirection(boolean optional) {
      // The current direction is left out of both candidate lists.
      int dir = this.direction;
      int col = this.tileX;
      int row = this.tileY;
      int nearCount = 0;
      int farCount = 0;
      boolean farUp = false;
      boolean farRight = false;
      boolean farLeft = false;
      boolean farDown = false;
      if (this.direction != 4 && isWalkable(col, row - 1)) {
         candidateDirs[nearCount++] = 4;
         if (isWalkable(col, row - 2)) {
            farCandidateDirs[farCount++] = 4;
            farUp = true;
         }
      }

      if (this.direction != 5 && isWalkable(col + 1, row)) {
         candidateDirs[nearCount++] = 5;
         if (isWalkable(col + 2, row)) {
            farCandidateDirs[farCount++] = 5;
            farRight = true;
         }
      }

      if (this.direction != 6 && isWalkable(col - 1, row)) {
         candidateDirs[nearCount++] = 6;
         if (isWalkable(col - 2, row)) {
            farCandidateDirs[farCount++] = 6;
            farLeft = true;
         }
      }

      if (this.direction != 7 && isWalkable(col, row + 1)) {
         candidateDirs[nearCount++] = 7;
         if (isWalkable(col, row + 2)) {
            farCandidateDirs[farCount++] = 7;
            farDown = true;
         }
      }

      // Forced calls always reroute; optional calls keep the current direction unless at least two
      // far candidates exist and a 50% roll passes.
      int reroute = 1;
      if (optional && dir != -1) {
         if (farCount <= 1) {
            reroute = 0;
         } else if (Platform.randomRange(0, 1000) < 500) {
            reroute = 0;
         }
      }

      int pick;
      if (reroute != 0) {
         // For headings 4 and 7, a side turn to 6 or 5 with two free tiles is tried first, then
         // reversing; headings 5 and 6 mirror this with 4 and 7.
         switch(dir) {
         case 4:
         case 7:
            if (farLeft && farRight) {
               dir = 6;
               if (Platform.randomRange(0, 100) < 50) {
                  dir = 5;
               }
            } else if (farLeft) {
               dir = 6;
            } else if (farRight) {
               dir = 5;
            } else if (dir == 4 && farDown) {
               dir = 7;
            } else if (dir == 7 && farUp) {
               dir = 4;
            } else {
               dir = -1;
            }
            break;
         case 5:
         case 6:
            if (farUp && farDown) {
               dir = 4;
               if (Platform.randomRange(0, 100) < 50) {
                  dir = 7;
               }
            } else if (farUp) {
               dir = 4;
            } else if (farDown) {
               dir = 7;
            } else if (dir == 5 && farLeft) {
               dir = 6;
            } else if (dir == 6 && farRight) {
               dir = 5;
            } else {
               dir = -1;
            }
         }

         // Fallback: a random far candidate, else a random near one; if neither list has entries,
         // -1 is returned.
         if (dir == -1) {
            if (farCount > 0) {
               pick = Platform.randomRange(0, farCount);
               dir = farCandidateDirs[pick];
            } else if (nearCount > 0) {
               pick = Platform.randomRange(0, nearCount);
               dir = candidateDirs[pick];
            }
         }
      }

      return dir;
   }

   /**
    * Per-frame entry point. Readiness outside the 2000 ms after a state 3 start sends state 1 or 2
    * into state 3. A ready actor always offers its task, reports to checkMissionFinish and skips
    * offerTasks. Flags 512 and 256 are cleared at the end of every call.
    */
   public final void updateByType() {
      this.updateOwnedSlots(Platform.frameDelta);
      boolean flagged = this.isReady();
      boolean handled = false;
      long elapsed;
      if (flagged) {
         if ((elapsed = VillageSave.currentTimeOffset() - this.alertTime) < 2000L) {
            flagged = false;
         }

         handled = true;
         MissionController.offerTask(this);
         IceAgeCanvas.checkMissionFinish(18, this.templateId);
      }

      switch(this.state) {
      case 0:
         this.beginWalk();
         break;
      case 1:
         if (flagged) {
            this.beginChase();
         } else if (!GameController3.isPaused() || this.templateId != IceAgeCanvas.type51Data[0][0]) {
            int loopCount;
            // A non-negative loop count means the single pass set below is running; when it ends,
            // state 2 begins.
            if ((loopCount = this.mainSprite.loopCount) >= 0) {
               if (this.mainSprite.isDone()) {
                  this.beginIdle();
               }
            } else if (loopCount < 0) {
               int restart;
               // The looping animation is cut to one pass after 3000 ms, or from 1500 ms onward
               // with a 2-in-1000 chance per call.
               if ((elapsed = VillageSave.currentTimeOffset() - this.stateStartTime) >= 3000L) {
                  restart = 1;
               } else {
                  restart = 0;
                  if (elapsed >= 1500L) {
                     restart = 0;
                     if (Platform.randomRange(0, 1000) < 2) {
                        restart = 1;
                     }
                  }
               }

               if (restart != 0) {
                  // Re-applies the same animation for one loop and restores its frame, so playback
                  // continues without a jump.
                  int animationId = this.mainSprite.animation;
                  int frameIndex = this.mainSprite.frame;
                  this.mainSprite.setAnim(-1, 1);
                  this.mainSprite.setAnim(animationId, 1);
                  this.mainSprite.setItemIndex(frameIndex);
               }
            }
         }
         break;
      case 2:
         if (flagged) {
            this.beginChase();
         } else {
            this.updateMovement();
         }
         break;
      case 3:
         // When the one-shot still animation ends, continueWalk picks state 1 or 2.
         if (this.mainSprite.isDone()) {
            this.continueWalk();
         }
      }

      if (!handled && !this.isHighlighted()) {
         MissionController.offerTasks(this);
      }

      this.clearFlag(512);
      this.clearFlag(256);
   }

   public final void draw(boolean unused) {
      this.refreshRenderPosition();
      if (this.mainSprite != null) {
         // Anchors the sprite at the render position just refreshed.
         setAnimOrigin(this.mainSprite, this.renderX, this.renderY);
      }

   }

   static {
      // Four slots, one per direction, so chooseDirection's four checks cannot overrun them.
      candidateDirs = new int[4];
      farCandidateDirs = new int[4];
   }
}
