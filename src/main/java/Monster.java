/**
 * Drives a wandering creature on a tile grid. create builds it from a row of World.stats or
 * World.entries and registers it, and each tick() advances a state machine: state 0 starts an idle
 * pose, state 1 idles, state 2 walks tile to tile in small pixel steps, and state 3 plays a
 * one-shot animation before returning to state 1 or 2. Direction codes 4 to 7 step up, right, left
 * and down in tile coordinates, and every frame number adds the creature's frameOffset. targetX
 * and targetY are static scratch fields: stepTarget writes them and its callers read them straight
 * away, so they carry no per-monster state between calls. Timing compares World.now() marks
 * against fixed thresholds such as 2000 and 3000.
 */
public final class Monster extends Entity {

    /**
     * Delay between movement steps; it stays 80 unless the data row gives a positive speed.
     */
    private int moveDelay = 80;
    private int moveAccum;
    private int direction;
    /**
     * Pixel position of the tile currently being walked toward; create sets -1 until startWalk or
     * updateTarget fills it.
     */
    private int pixelX;
    private int pixelY;
    private int frameOffset;
    private static int targetX;
    private static int targetY;
    private int pauseTicks;
    /**
     * chaseMark is set on entering the walking state, moveMark on each direction change,
     * menaceMark on entering the idle state and stunMark when fleeing starts; state 3 compares
     * menaceMark and chaseMark to choose which state to resume.
     */
    private long chaseMark;
    private long moveMark;
    private long menaceMark;
    private long stunMark;
    public int facing = -1;
    /**
     * Scratch arrays shared by all monsters; chooseDirection refills them on each call and reads
     * only the first n1 and n2 entries.
     */
    private static int[] firstCandidates = new int[4];
    private static int[] secondCandidates = new int[4];

    public static final Monster spawn(int kind) {
        int slot;
        // A negative slot means none was found, so null is returned.
        if ((slot = Entity.findSlot(kind)) >= 0) {
            return create(slot, kind);
        }
        return null;
    }

    public static final Monster create(int kind, int id) {
        Monster m = new Monster();
        m.kind = kind;
        m.spawnId = id;
        m.sizeW = 1;
        m.sizeH = 1;
        m.layer = 2;
        int idx;
        // Kinds 51 and 5 read columns 1, 2, 3 and 5 of the matching row. For example, speed 50
        // gives a moveDelay of 10000 / 50 = 200. Other kinds, or ids with no row, keep the
        // defaults.
        if (kind == 51) {
            if ((idx = ArrayUtil.indexOf(World.stats, id)) >= 0) {
                int spd;
                if ((spd = World.stats[idx][5] * 10 / 10) > 0) {
                    m.moveDelay = 10000 / spd;
                }
                m.spriteIndex = World.stats[idx][1];
                m.frameOffset = World.stats[idx][2];
                m.soundIndex = World.stats[idx][3];
            }
        } else if (kind == 5) {
            if ((idx = ArrayUtil.indexOf(World.entries, id)) >= 0) {
                int spd;
                if ((spd = World.entries[idx][5]) > 0) {
                    m.moveDelay = 10000 / spd;
                }
                m.spriteIndex = World.entries[idx][1];
                m.frameOffset = World.entries[idx][2];
                m.soundIndex = World.entries[idx][3];
            }
        }
        m.pixelX = -1;
        m.pixelY = -1;
        // State 0 makes the first tick() call startWalk.
        m.state = 0;
        m.direction = randomBaseDirection();
        int frame = m.animFrame(m.direction);
        m.anim = new Animator(World.sprites[m.spriteIndex], 0, 0);
        m.anim.play(frame, -1);
        m.setVisible(true);
        m.setFlag(4);
        m.layout();
        Entity.register(m, 4);
        return m;
    }

    /**
     * Maps the four results of nextInt(0, 4) onto direction codes 4 to 7.
     */
    private static int randomBaseDirection() {
        switch (Random.nextInt(0, 4)) {
            case 0: return 4;
            case 1: return 5;
            case 2: return 6;
            default: return 7;
        }
    }

    /**
     * Frame used while idle: for example, direction 5 with frameOffset 10 gives 7 + 10 = 17.
     * altAnimFrame gives the walking frame for the same direction, here 2 + 10 = 12.
     */
    private int animFrame(int dir) {
        int base;
        switch (dir) {
            case 4: base = 8; break;
            case 5: base = 7; break;
            case 6: base = 6; break;
            default: base = 5; break;
        }
        return base + frameOffset;
    }

    private int altAnimFrame(int dir) {
        int base;
        switch (dir) {
            case 4: base = 3; break;
            case 5: base = 2; break;
            case 6: base = 1; break;
            default: base = 0; break;
        }
        return base + frameOffset;
    }

    /**
     * Writes the neighbouring tile in direction dir into the static target fields. Any code
     * outside 4 to 7 leaves them unchanged.
     */
    private static void stepTarget(int x, int y, int dir) {
        switch (dir) {
            case 4: targetX = x; targetY = y - 1; break;
            case 5: targetX = x + 1; targetY = y; break;
            case 6: targetX = x - 1; targetY = y; break;
            case 7: targetX = x; targetY = y + 1; break;
        }
    }

    /**
     * Flags 64 and 65536 are always set or cleared together. Flag 64 also keeps tick() from
     * calling World.removeMonster.
     */
    public final void setFacing(boolean mirror, int dir) {
        facing = dir;
        if (mirror) {
            setFlag(64);
            setFlag(65536);
        } else {
            clearFlag(64);
            clearFlag(65536);
        }
    }

    /**
     * Picks a random direction and records the current offset as the pixel target, so the first
     * walking step starts out already at its target.
     */
    public final void startWalk() {
        direction = randomBaseDirection();
        int frame = animFrame(direction);
        anim.play(frame, -1);
        pixelX = offsetX;
        pixelY = offsetY;
        menaceMark = World.now();
        state = 1;
    }

    private void startFlee() {
        int frame = 4 + frameOffset;
        anim.play(frame, 1);
        stunMark = World.now();
        state = 3;
    }

    /**
     * Points the walk at the neighbouring tile in dir. It restarts the walking animation and
     * resets moveMark, which delays the next random turn by the 3000 threshold in tick().
     */
    private void setDirection(int dir) {
        direction = dir;
        updateTarget(direction);
        int frame = altAnimFrame(direction);
        anim.play(frame, -1);
        moveMark = World.now();
    }

    private void updateTarget(int dir) {
        stepTarget(tileX, tileY, dir);
        pixelX = World.tileToPixelX(targetX, targetY);
        pixelY = World.tileToPixelY(targetX, targetY);
    }

    /**
     * A tile is walkable only inside the map bounds and without wall code 79.
     */
    private static boolean isWalkable(int x, int y) {
        return x >= 0 && x < World.width()
                && y >= 0 && y < World.height()
                && !World.hasWall(x, y, 79);
    }

    // Prefers turning sideways onto a path that stays open for two tiles.
    private int chooseDirection(boolean randomize) {
        int orig = direction;
        int x = tileX;
        int y = tileY;
        int n1 = 0;
        int n2 = 0;
        boolean north = false;
        boolean east = false;
        boolean west = false;
        boolean south = false;

        // Each open neighbour other than the current direction goes into firstCandidates. If the
        // tile two steps away is also open, it goes into secondCandidates and sets its flag.
        if (direction != 4 && isWalkable(x, y - 1)) {
            firstCandidates[n1++] = 4;
            if (isWalkable(x, y - 2)) {
                secondCandidates[n2++] = 4;
                north = true;
            }
        }
        if (direction != 5 && isWalkable(x + 1, y)) {
            firstCandidates[n1++] = 5;
            if (isWalkable(x + 2, y)) {
                secondCandidates[n2++] = 5;
                east = true;
            }
        }
        if (direction != 6 && isWalkable(x - 1, y)) {
            firstCandidates[n1++] = 6;
            if (isWalkable(x - 2, y)) {
                secondCandidates[n2++] = 6;
                west = true;
            }
        }
        if (direction != 7 && isWalkable(x, y + 1)) {
            firstCandidates[n1++] = 7;
            if (isWalkable(x, y + 2)) {
                secondCandidates[n2++] = 7;
                south = true;
            }
        }

        boolean useFirst = true;
        // With randomize, the current direction is kept unchanged when at most one two-tile path
        // exists, and otherwise kept half the time.
        if (randomize && orig != -1) {
            if (n2 <= 1) {
                useFirst = false;
            } else if (Random.nextInt(0, 1000) < 500) {
                useFirst = false;
            }
        }

        if (useFirst) {
            // Vertical headings prefer a sideways turn with two open tiles, choosing at random
            // when both sides are open, and fall back to reversing. Horizontal headings do the
            // same with north and south. For example, heading 4 with west open for two tiles but
            // east blocked at two tiles gives 6.
            switch (orig) {
                case 4:
                case 7:
                    if (west && east) {
                        orig = 6;
                        if (Random.nextInt(0, 100) < 50) {
                            orig = 5;
                        }
                    } else if (west) {
                        orig = 6;
                    } else if (east) {
                        orig = 5;
                    } else {
                        if (orig == 4 && south) orig = 7;
                        else if (orig == 7 && north) orig = 4;
                        else orig = -1;
                    }
                    break;
                case 5:
                case 6:
                    if (north && south) {
                        orig = 4;
                        if (Random.nextInt(0, 100) < 50) {
                            orig = 7;
                        }
                    } else if (north) {
                        orig = 4;
                    } else if (south) {
                        orig = 7;
                    } else {
                        if (orig == 5 && west) orig = 6;
                        else if (orig == 6 && east) orig = 5;
                        else orig = -1;
                    }
                    break;
            }

            // With no preferred turn, picks at random among two-tile paths, then single open
            // tiles. If there are none, -1 is returned.
            if (orig == -1) {
                if (n2 > 0) {
                    orig = secondCandidates[Random.nextInt(0, n2)];
                } else if (n1 > 0) {
                    orig = firstCandidates[Random.nextInt(0, n1)];
                }
            }
        }

        return orig;
    }

    public final void tick() {
        advance(Random.frameTime);
        // Flag 512 is cleared at the end of every tick(). Within 2000 of the last flee it is
        // ignored for state changes, but the monster is still enqueued and notified.
        boolean scared = hasFlag(512);
        boolean hasStun = false;
        long elapsed;
        if (scared) {
            if (World.now() - stunMark < 2000) {
                scared = false;
            }
            hasStun = true;
            World.enqueue(this);
            World.notify(18, spawnId);
        }

        switch (state) {
            case 0:
                startWalk();
                break;

            case 1: {
                if (scared) {
                    startFlee();
                    break;
                }
                // While the world is paused, the monster whose spawnId equals World.stats[0][0]
                // stays frozen in the idle state.
                if (World.isPaused() && spawnId == World.stats[0][0]) {
                    break;
                }
                int frame;
                // When a frame is playing, the monster waits for it to finish, then starts walking
                // with a random pause length of 8000 to 12000.
                if ((frame = anim.currentFrame) >= 0) {
                    if (anim.finished()) {
                        updateTarget(direction);
                        int altFrame = altAnimFrame(direction);
                        anim.play(altFrame, -1);
                        chaseMark = World.now();
                        moveMark = World.now();
                        pauseTicks = Random.nextInt(8000, 12000);
                        state = 2;
                    }
                    break;
                }

                if (frame < 0) {
                    boolean flap = false;
                    // A flap is certain after 3000 since menaceMark, and after 1500 it has a 2 in
                    // 1000 chance per tick.
                    if ((elapsed = World.now() - menaceMark) >= 3000) {
                        flap = true;
                    } else if (elapsed >= 1500 && Random.nextInt(0, 1000) < 2) {
                        flap = true;
                    }
                    if (flap) {
                        int wasA = anim.frameA;
                        int wasB = anim.frameB;
                        anim.play(-1, 1);
                        anim.play(wasA, 1);
                        anim.setBase(wasB);
                    }
                }
                break;
            }

            case 2: {
                if (scared) {
                    startFlee();
                    break;
                }

                moveAccum += Random.frameTime;
                if (moveAccum >= moveDelay) {
                    // Only one step is taken per tick, and the remainder is carried over. For
                    // example, a moveDelay of 80 with 170 accumulated leaves 10.
                    moveAccum %= moveDelay;

                    int dx = pixelX - offsetX;
                    int dy = pixelY - offsetY;
                    // Squared distance under 5 counts as arrived. For example, dx=2, dy=0 gives 4
                    // and counts, while dx=2, dy=1 gives 5 and does not.
                    boolean atTarget = dx * dx + dy * dy < 5;
                    stepTarget(tileX, tileY, direction);
                    boolean ahead = isWalkable(targetX, targetY);

                    // With the way ahead blocked and the target not reached, the target is dropped
                    // as reached if it lies on a different tile.
                    if (!atTarget && !ahead) {
                        int tx = World.pixelToTileX(pixelX, pixelY);
                        int ty = World.pixelToTileY(pixelX, pixelY);
                        if (tx != tileX || ty != tileY) {
                            release();
                            atTarget = true;
                        }
                    }

                    if (atTarget) {
                        if (!ahead) {
                            int nd;
                            // A dead end where no direction is open retires the monster and ends
                            // this tick's movement.
                            if ((nd = chooseDirection(false)) == -1) {
                                ArrayUtil.retire(this, true);
                                break;
                            }
                            if (nd != direction) {
                                release();
                            }
                            setDirection(nd);
                        } else {
                            updateTarget(direction);
                        }
                    }

                    if (ahead) {
                        long since = World.now() - chaseMark;
                        long stuck = World.now() - moveMark;
                        // Once the pause from state 1 has elapsed, each step has a 50% chance to
                        // stop and return to idling.
                        if (since > pauseTicks
                                && Random.nextInt(0, 100) < 50) {
                            int x = animFrame(direction);
                            anim.play(x, -1);
                            menaceMark = World.now();
                            state = 1;
                            break;
                        }
                        // After 3000 since the last direction change, and only while on target,
                        // the monster may turn at random.
                        if (stuck >= 3000 && atTarget) {
                            int nd;
                            if ((nd = chooseDirection(true)) != direction) {
                                release();
                            }
                            setDirection(nd);
                        }
                    }

                    int nx = offsetX;
                    int ny = offsetY;
                    // Each direction moves 2 pixels horizontally and 1 vertically, so one tile
                    // step in tile coordinates becomes a diagonal on screen.
                    switch (direction) {
                        case 4: nx -= 2; ny -= 1; break;
                        case 5: nx += 2; ny -= 1; break;
                        case 6: nx -= 2; ny += 1; break;
                        case 7: nx += 2; ny += 1; break;
                    }

                    if (nx != offsetX || ny != offsetY) {
                        int tx = World.pixelToTileX(nx, ny);
                        int ty = World.pixelToTileY(nx, ny);

                        boolean valid = true;
                        // A step is allowed if it stays on the same tile or enters a walkable one.
                        // On a blocked tile the monster holds still this tick.
                        if ((tx != tileX || ty != tileY) && !isWalkable(tx, ty)) {
                            valid = false;
                        }

                        if (valid) {
                            moveTo(nx, ny);
                            if (tx != tileX || ty != tileY) {
                                tileX = tx;
                                tileY = ty;
                            }
                        }
                    }
                }
                break;
            }

            case 3:
                if (anim.finished()) {
                    // Resumes whichever of idling or walking was entered more recently before
                    // fleeing began.
                    if (menaceMark > chaseMark) {
                        int x = animFrame(direction);
                        anim.play(x, -1);
                        state = 1;
                    } else {
                        int y = altAnimFrame(direction);
                        anim.play(y, -1);
                        state = 2;
                    }
                }
                break;
        }

        // A monster that was not scared this tick and lacks flag 64 is handed to
        // World.removeMonster.
        if (!hasStun && !hasFlag(64)) {
            World.removeMonster(this);
        }

        clearFlag(512);
        clearFlag(256);
    }

    /**
     * Resets the entity, then places the animator at the current position when one exists.
     */
    public final void refresh(boolean rebuild) {
        reset();
        if (anim != null) {
            Entity.placeAnim(anim, positionX, positionY);
        }
    }
}
