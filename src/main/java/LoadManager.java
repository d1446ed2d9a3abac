/*
 * Runs the staged loading that moves the game into a new state, and provides helpers for GUI
 * layout cells and for drawing localised, scrolling text. startLoading builds an ordered list of
 * typed steps, each with a weight, in IceAgeCanvas.loadStepTypes and loadStepTotals. It also flags
 * the sprites the target state needs, releases all other sprites and preloads the loading-screen
 * sprites. update then calls runLoadStep once per call until loadFinished is set, and after that
 * enters the target state. The loading bar shows loadProgress against the sum of all step weights.
 * Each layout cell is a short array in IceAgeCanvas.layouts, read through fixed indices such as 2
 * and 3 for position and 14 for flag bits.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Loading steps, GUI cell helpers and text drawing.
 */
public final class LoadManager {
  /**
   * Out-of-range indexes are ignored. spriteLoadFlags must not be null, because reading its length
   * on null throws NullPointerException; initFlags creates it and clearLoadFlags sets it back to
   * null.
   */
  public static void setFlag(int flagIndex, boolean value) {
    if (flagIndex >= 0 && flagIndex < IceAgeCanvas.spriteLoadFlags.length) {
      IceAgeCanvas.spriteLoadFlags[flagIndex] = value;
    }
  }

  private static void setupCell(int layer, int index) {
    // Passes the fixed pair 4, 5 with the given pair to IceAgeCanvas.selectCell. startLoading and
    // handleSoundInput call this with 0, 0 only for states 8 and 11.
    IceAgeCanvas.selectCell(4, 5, layer, index);
  }

  public static int isInside(int left, int top, int size) {
    // Returns whatever IceAgeCanvas.findCellAt reports for this square, with both extra offsets
    // fixed at zero.
    return IceAgeCanvas.findCellAt(left, top, size, 0, 0);
  }

  private static void releaseUnused() {
    // Builds one mask entry per sprite slot: bit 1 for indexes in the first spritesToLoadCount
    // entries of spritesToLoad, and bit 2 for loading-screen sprites. A loaded sprite with neither
    // bit is released and its slot set to null. startLoading calls this just after
    // collectFlaggedIndices, so spritesToLoad then lists every flagged index. Any index in either
    // list must be smaller than sprites.length.
    int[] mask = new int[IceAgeCanvas.sprites.length];
    if (IceAgeCanvas.spritesToLoad != null) {
      for (int i = 0; i < IceAgeCanvas.spritesToLoadCount; i++) {
        mask[IceAgeCanvas.spritesToLoad[i]] |= 1;
      }
    }
    if (IceAgeCanvas.loadingScreenSprites != null) {
      for (int i = 0; i < IceAgeCanvas.loadingScreenSprites.length; i++) {
        mask[IceAgeCanvas.loadingScreenSprites[i]] |= 2;
      }
    }

    for (int i = 0; i < IceAgeCanvas.sprites.length; i++) {
      if (IceAgeCanvas.sprites[i] != null) {
        // A sprite survives if it is either needed by the new state or shown on the loading
        // screen, which is the same as mask[i] being non-zero.
        boolean keep = (mask[i] & 1) != 0 || (mask[i] & 2) != 0;
        if (!keep) {
          IceAgeCanvas.sprites[i].release();
          IceAgeCanvas.sprites[i] = null;
        }
      }
    }
  }

  public static void resetSprite(Drawable sprite, boolean free) {
    // A null sprite is ignored. Otherwise module images are rebuilt once for each palette index,
    // from 0 up to getPaletteCount() - 1, and freed afterwards only when free is true.
    if (sprite == null) {
      return;
    }
    int size = sprite.getPaletteCount();
    for (int i = 0; i < size; i++) {
      sprite.buildModuleImages(i, 0, -1, -1);
    }
    if (free) {
      sprite.freeModuleImages();
    }
  }

  public static boolean isTouched(int actX, int actY) {
    // Counts a cell as pressed while the pointer is down or on the frame it is released.
    return IceAgeCanvas.isCellTouched(
        actX, actY, Platform.isPointerDown() || Platform.isPointerReleased(), 0, 0);
  }

  public static boolean isCellHit(int actX, int actY) {
    // Returns false without touching tempRect when there is no pointer activity this frame.
    if (!Platform.isPointerDown() && !Platform.isPointerReleased()) {
      return false;
    }
    // fillCellRect writes left, top, right and bottom, so the subtractions below turn it back into
    // width and height. For example, cell[2]=10, cell[3]=20, cell[5]=30 and cell[6]=8 give
    // tempRect {10, 20, 40, 28}, which is tested as a 30 by 8 area at (10, 20).
    fillCellRect(IceAgeCanvas.tempRect, actX, actY);
    return Platform.isPointerInRect(
        IceAgeCanvas.tempRect[0],
        IceAgeCanvas.tempRect[1],
        IceAgeCanvas.tempRect[2] - IceAgeCanvas.tempRect[0],
        IceAgeCanvas.tempRect[3] - IceAgeCanvas.tempRect[1]);
  }

  public static void getRect(int[] out, int actX, int actY) {
    // Writes corner form into out: right is cell[2] + cell[5] and bottom is cell[3] + cell[6]. out
    // needs at least four entries.
    short[] cell = IceAgeCanvas.layouts[actX][actY];
    out[0] = cell[2];
    out[1] = cell[3];
    out[2] = cell[5] + out[0];
    out[3] = cell[6] + out[1];
  }

  private static void fillCellRect(int[] out, int actX, int actY) {
    short[] cell = IceAgeCanvas.layouts[actX][actY];
    out[0] = cell[2];
    out[1] = cell[3];
    out[2] = cell[5] + out[0];
    out[3] = cell[6] + out[1];
  }

  public static void updateActor(int actor) {
    // Indexes outside spriteFlags are ignored.
    if (actor < 0 || actor >= IceAgeCanvas.spriteFlags.length) {
      return;
    }
    // Bit 2 rebuilds module images for every palette but keeps them allocated. initSpriteFlags
    // sets this bit for every slot.
    if ((IceAgeCanvas.spriteFlags[actor] & 2) != 0) {
      resetSprite(IceAgeCanvas.sprites[actor], false);
    }
    // Bit 1 also rebuilds palette 0. It checks for null itself, because this branch calls the
    // sprite directly instead of going through resetSprite.
    if ((IceAgeCanvas.spriteFlags[actor] & 1) != 0 && IceAgeCanvas.sprites[actor] != null) {
      IceAgeCanvas.sprites[actor].buildModuleImages(0, 0, -1, -1);
    }
  }

  public static void clearScreen(int color) {
    // Fills the full screen through Platform.graphics with the given colour, and leaves that
    // colour set afterwards.
    Platform.setColor(color);
    Platform.fillRect(Platform.graphics, 0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
  }

  public static boolean isCellEnabled(int actX, int actY) {
    short[] cell = IceAgeCanvas.layouts[actX][actY];
    // Bit 0 of cell[14] marks a cell as enabled. setCellFlags writes the whole word.
    if ((cell[14] & 1) != 0) {
      return true;
    }
    return false;
  }

  public static void initSpriteFlags() {
    // A new array of 206 zeroed entries replaces any earlier flags. Each entry then gets bit 2
    // only, so by default updateActor rebuilds all palettes and does not rebuild palette 0 a
    // second time.
    IceAgeCanvas.spriteFlags = new byte[206];
    for (int i = 0; i < IceAgeCanvas.spriteFlags.length; i++) {
      IceAgeCanvas.spriteFlags[i] |= 2;
    }
  }

  public static void clearLoadFlags() {
    // Once this is null, isFlagged returns false for every index, so releaseUnflagged frees every
    // loaded loading-screen sprite. setFlag needs initFlags to run again before it is used.
    IceAgeCanvas.spriteLoadFlags = null;
  }

  public static void update() {
    // While a social request is pending, no loading step runs. A pointer release or
    // cancelRequested only cancels the request, and the next call checks again.
    if (IceAgeCanvas.socialMode && IceAgeCanvas.socialWaiting) {
      if (Platform.isPointerReleased() || IceAgeCanvas.cancelRequested) {
        Platform.cancelRequest();
      }
      return;
    }

    // Resets every cell of layer 4, which holds the loading-screen elements drawn by
    // handleSoundInput, on each call.
    initLayer(4);

    if (!IceAgeCanvas.loadFinished) {
      try {
        // Runs a single step slice per call. An exception is logged and not rethrown, and that
        // call does not move loadStepIndex, so the next call runs the same step again from the
        // progress it reached.
        runLoadStep();
      } catch (Exception ex) {
        IceAgeCanvas.logMessage("Exception during loading at step " + IceAgeCanvas.loadStepIndex);
        GameController.logError(ex);
      }
    }

    // Checked a second time because the slice just run may have set loadFinished.
    if (!IceAgeCanvas.loadFinished) {
      return;
    }

    // Runs once, on the first finished call in state 7 while visiting a neighbour. It saves the
    // village, counts the visit and clears game data, and villageEntered stops it from repeating.
    if (GameWorld.isVisitingNeighbor() && IceAgeCanvas.state == 7 && !IceAgeCanvas.villageEntered) {
      VillageSave.saveVillage();
      long progressTime = 0L;
      IceAgeCanvas.villageVisitCount++;
      VillageSave.clearGameData();
      IceAgeCanvas.villageEntered = true;
    }

    // In this mode the finished loading screen stays up until the pointer is released. setState
    // then re-enters the current state, which is the target that startLoading read.
    if (IceAgeCanvas.waitForKeyAfterLoad) {
      if (Platform.isPointerReleased()) {
        if (IceAgeCanvas.socialMode) {
          IceAgeCanvas.playMusic(11);
        }
        IceAgeCanvas.setState(IceAgeCanvas.state, false);
        return;
      }
      return;
    }

    // Without the wait, the state is entered on the same call that finishes loading. Only this
    // path sets up the softkey areas in social mode and sets screenChanged.
    if (IceAgeCanvas.socialMode) {
      IceAgeCanvas.playMusic(11);
      setupSoftkeyAreas();
    }
    IceAgeCanvas.setState(IceAgeCanvas.state, false);
    IceAgeCanvas.screenChanged = true;
  }

  private static void setupSoftkeyAreas() {
    // Collects the width and height of modules 53 to 56 of sprite 11 and module 66 of sprite 168
    // as five pairs in a ten-entry array. Both sprites must be loaded, or the calls throw
    // NullPointerException.
    int[] rect = new int[10];
    rect[0] = IceAgeCanvas.sprites[11].getModuleWidth(53);
    rect[1] = IceAgeCanvas.sprites[11].getModuleHeight(53);
    rect[2] = IceAgeCanvas.sprites[11].getModuleWidth(54);
    rect[3] = IceAgeCanvas.sprites[11].getModuleHeight(54);
    rect[4] = IceAgeCanvas.sprites[11].getModuleWidth(55);
    rect[5] = IceAgeCanvas.sprites[11].getModuleHeight(55);
    rect[6] = IceAgeCanvas.sprites[11].getModuleWidth(56);
    rect[7] = IceAgeCanvas.sprites[11].getModuleHeight(56);
    rect[8] = IceAgeCanvas.sprites[168].getModuleWidth(66);
    rect[9] = IceAgeCanvas.sprites[168].getModuleHeight(66);

    IceAgeCanvas.softkeyLayout.setCustomChars(IceAgeCanvas.softkeyRects, rect);
  }

  static int[] parseTagLayout(Drawable sprite, int defFont, int align) {
    int imageWidth;
    int tagIndex;
    int posIndex;
    int spaceCount;
    // Each tag takes four entries: the tag index, the line count, an x position and the image
    // width. That leaves room for five tags, and entries that are not filled stay -1.
    int[] layout = new int[20];
    for (int i = 0; i < layout.length; i++) {
      layout[i] = -1;
    }

    int count = 0;
    // The loop reads tagText.length() again on every pass. This matters because each tag rewrites
    // tagText below, and the scan goes on over the new string.
    for (int i = 0; i < IceAgeCanvas.tagText.length(); i++) {
      char chr = IceAgeCanvas.tagText.charAt(i);
      if (chr == '^') {
        // A caret with fewer than three characters after it is left in the text as it is.
        if (i + 4 > IceAgeCanvas.tagText.length()) {
          continue;
        }
        tagIndex = -1;
        // The three characters after '^' must be digits. Otherwise tagIndex stays -1, no spaces
        // are reserved, but the tag is still cut out and an entry with width 0 is recorded.
        try {
          tagIndex = Integer.parseInt(IceAgeCanvas.tagText.substring(i + 1, i + 4));
        } catch (NumberFormatException ex) {
          tagIndex = -1;
        }

        String text = IceAgeCanvas.tagText.substring(0, i);
        // tagMask is cut at the same index as tagText, so it must be at least as long as tagText.
        String clip = IceAgeCanvas.tagMask.substring(0, i);

        imageWidth = 0;
        posIndex = 0;
        if (tagIndex >= 0) {
          // reserve enough non-breaking spaces to cover the inline image
          imageWidth = IceAgeCanvas.sprites[168].getModuleWidth(tagIndex);
          // The image width is rounded up to whole spaces. For example, width 23 with a space
          // width of 5 gives spaceCount 4 and posIndex 20; the remainder of 3 then raises this to
          // 5 spaces and a posIndex of 25.
          spaceCount = imageWidth / sprite.getSpaceWidth();
          posIndex = spaceCount * sprite.getSpaceWidth();
          if (imageWidth % sprite.getSpaceWidth() != 0) {
            posIndex += sprite.getSpaceWidth();
            spaceCount++;
          }
          // Language 17 gets three extra spaces. They do not change posIndex.
          if (IceAgeCanvas.language == 17) {
            spaceCount += 3;
          }
          for (int j = 0; j < spaceCount; j++) {
            text = text + (char) 160;
            clip = clip + '!';
          }
        }

        // The text up to and including the reserved spaces is wrapped. seq[0] is taken as the line
        // count, and seq[seq[0] * 4 - 1] as the last value of the final line; with two lines that
        // is seq[7].
        short[] seq = sprite.splitLines(text, defFont, align);

        layout[count] = tagIndex;
        layout[count + 1] = seq[0];
        if (IceAgeCanvas.language == 17) {
          // posIndex, the reserved width, is added to that end value for language 17 and
          // subtracted from it otherwise.
          layout[count + 2] = seq[seq[0] * 4 - 1] + posIndex;
        } else {
          layout[count + 2] = seq[seq[0] * 4 - 1] - posIndex;
        }
        layout[count + 3] = imageWidth;

        // The four tag characters are removed. The text before the tag plus the padding takes
        // their place, in both the text and its mask, so the two strings keep the same length up
        // to this point.
        IceAgeCanvas.tagMask = clip + IceAgeCanvas.tagText.substring(i + 4);
        IceAgeCanvas.tagText = text + IceAgeCanvas.tagText.substring(i + 4);
        count += 4;
      } else if (chr == '@') {
        String prefix = IceAgeCanvas.tagText.substring(0, i);
        String suffix = null;
      }
    }

    return layout;
  }

  private static void loadPendingSprites() {
    // The resource pack is opened only if at least one loading-screen sprite slot is still empty.
    boolean needLoad = false;
    if (IceAgeCanvas.loadingScreenSprites != null) {
      for (int i = 0; i < IceAgeCanvas.loadingScreenSprites.length; i++) {
        if (IceAgeCanvas.sprites[IceAgeCanvas.loadingScreenSprites[i]] == null) {
          needLoad = true;
          break;
        }
      }
    }
    if (!needLoad) {
      return;
    }

    // Each missing sprite is read from the pack under its own sprite index, then passed through
    // updateActor so its flags are applied. Sprites that are already present are not loaded again.
    // The pack is closed after the loop.
    Platform.openResource("/7");
    for (int i = 0; i < IceAgeCanvas.loadingScreenSprites.length; i++) {
      if (IceAgeCanvas.sprites[IceAgeCanvas.loadingScreenSprites[i]] == null) {
        IceAgeCanvas.sprites[IceAgeCanvas.loadingScreenSprites[i]] = new Drawable();
        byte[] data = Platform.readResource(IceAgeCanvas.loadingScreenSprites[i]);
        IceAgeCanvas.sprites[IceAgeCanvas.loadingScreenSprites[i]].load(data, 0);
        updateActor(IceAgeCanvas.loadingScreenSprites[i]);
      }
    }
    Platform.closeResource();
  }

  public static void handleSoundInput() {
    // With no loading screen, nothing is drawn. States 11 and 8 only reset and reselect their
    // cell.
    if (!IceAgeCanvas.showLoadingScreen) {
      if (IceAgeCanvas.state == 11 || IceAgeCanvas.state == 8) {
        initStep();
        setupCell(0, 0);
      }
      return;
    }

    // The cell 0 animation of layer 4 is started once per load. startLoading sets this flag again
    // each time.
    if (IceAgeCanvas.loadingScreenFirstFrame) {
      IceAgeCanvas.startCellAnimation(4, 0);
      IceAgeCanvas.loadingScreenFirstFrame = false;
    }

    drawAt(4, 2);

    int loadPercent = 0;
    if (!IceAgeCanvas.loadFinished && IceAgeCanvas.loadProgressTotal > 0) {
      // Computes the bar as a percentage. For example, loadProgress 45 of loadProgressTotal 60
      // gives 75. The total-greater-than-zero test avoids dividing by zero, since startLoading
      // sets the total only when the loading screen is shown.
      loadPercent = IceAgeCanvas.loadProgress * 100 / IceAgeCanvas.loadProgressTotal;
      GameScreen.drawUpgradeIcon(4, 3, 4, 0, 0, loadPercent);
    }

    if (IceAgeCanvas.loadFinished && IceAgeCanvas.waitForKeyAfterLoad) {
      // % and * bind left to right, so this is (frameTime % 1100) * 2 < 1100. The prompt is
      // therefore drawn during the first 550 ms of every 1100 ms. For example, frameTime 1200
      // gives 200 and draws the prompt, while 1700 gives 1200 and hides it.
      if (Platform.frameTime % 1100 * 2 < 1100) {
        drawAt(4, 1);
      }
    }

    if (IceAgeCanvas.socialMode && IceAgeCanvas.socialWaiting) {
      // While waiting for social data, cell 8 is animated and cell 9 is drawn over the rest of the
      // screen.
      IceAgeCanvas.startCellAnimation(4, 8);
      drawAt(4, 9);
    }
  }

  public static boolean handleSoundMenu() {
    boolean handled = false;
    int key = Platform.getLastKey();
    // The cursor moves before the choice is read, so the choice is the item under the cursor after
    // this frame's input.
    ShopMenu.moveCursor();
    IceAgeCanvas.soundChoice = IceAgeCanvas.items[IceAgeCanvas.selectedIndex];
    // An item of -1 never acts. Only keys 11 and 5 confirm a choice, and only choices 3 and 5
    // return true.
    if (IceAgeCanvas.soundChoice != -1 && (key == 11 || key == 5)) {
      switch (IceAgeCanvas.soundChoice) {
        case 3:
          GameController3.setInputEnabled(true);
          GameController3.queueMessage(72);
          try {
            // Blocks the calling thread for 400 ms after the message is queued. If the sleep is
            // interrupted, the exception is ignored.
            Thread.sleep(400L);
          } catch (Exception ex) {
          }
          handled = true;
          break;
        case 5:
          GameController3.setInputEnabled(false);
          handled = true;
          break;
        default:
          break;
      }
    }
    return handled;
  }

  public static void resetLoadState() {
    // Drops every load list and rebuilds an empty step list, so that startLoading can build a
    // fresh plan. Clearing loadFinished lets update run steps again.
    IceAgeCanvas.arraysToLoad = null;
    IceAgeCanvas.spritesToLoad = null;
    IceAgeCanvas.tileMapsToLoad = null;
    IceAgeCanvas.spritesToLoadCount = 0;
    IceAgeCanvas.loadFinished = false;

    resetLoadSteps();

    IceAgeCanvas.loadedArray = null;
    IceAgeCanvas.loadedShortArray = null;
  }

  private static void initFlags() {
    // Creates one flag per sprite slot, all false until states mark them.
    IceAgeCanvas.spriteLoadFlags = new boolean[IceAgeCanvas.sprites.length];
  }

  private static void markAllFlags() {
    for (int i = 0; i < IceAgeCanvas.spriteLoadFlags.length; i++) {
      IceAgeCanvas.spriteLoadFlags[i] = true;
    }
  }

  private static void collectFlaggedIndices() {
    // Compacts the flagged indexes into spritesToLoad in ascending order. The array is sized to
    // sprites.length, so it can hold them all. For example, flags set only at 3 and 7 give {3, 7,
    // 0, ...} with a count of 2.
    IceAgeCanvas.spritesToLoad = new int[IceAgeCanvas.sprites.length];
    IceAgeCanvas.spritesToLoadCount = 0;
    for (int i = 0; i < IceAgeCanvas.spriteLoadFlags.length; i++) {
      if (IceAgeCanvas.spriteLoadFlags[i]) {
        IceAgeCanvas.spritesToLoad[IceAgeCanvas.spritesToLoadCount++] = i;
      }
    }
  }

  private static void addLoadStep(int stepType, int stepTotal) {
    // Finds an existing step of the same type; if there are several matches, the last one wins.
    int replaceIndex = -1;
    for (int i = 0; i < IceAgeCanvas.loadStepCount; i++) {
      if (IceAgeCanvas.loadStepTypes[i] == stepType) {
        replaceIndex = i;
      }
    }

    // A repeated type keeps its original position and only takes the new total. This is how
    // startLoading's final sprite count replaces the first sprite step's weight.
    if (replaceIndex >= 0) {
      IceAgeCanvas.loadStepTypes[replaceIndex] = stepType;
      IceAgeCanvas.loadStepTotals[replaceIndex] = stepTotal;
      return;
    }

    if (IceAgeCanvas.loadStepCount >= IceAgeCanvas.loadStepTypes.length) {
      IceAgeCanvas.logMessage("Too many load step in list");
    }

    // New types are appended in call order, and runLoadStep runs them in that order. The list has
    // 20 slots, sized by resetLoadSteps.
    IceAgeCanvas.loadStepTypes[IceAgeCanvas.loadStepCount] = stepType;
    IceAgeCanvas.loadStepTotals[IceAgeCanvas.loadStepCount] = stepTotal;
    IceAgeCanvas.loadStepCount++;
  }

  private static int sumStepWeights() {
    // Gives the loading bar's denominator. Because runLoadStep adds exactly each step's progress,
    // loadProgress reaches this total when every step is done.
    int total = 0;
    for (int i = 0; i < IceAgeCanvas.loadStepCount; i++) {
      total += IceAgeCanvas.loadStepTotals[i];
    }
    return total;
  }

  private static void advanceStep() {
    // After the last step, the index stays where it is and only loadFinished changes.
    if (IceAgeCanvas.loadStepIndex + 1 < IceAgeCanvas.loadStepCount) {
      IceAgeCanvas.loadStepIndex++;
      IceAgeCanvas.loadStepProgress = 0;
    } else {
      IceAgeCanvas.loadFinished = true;
    }
  }

  private static void reloadTiles(int level) {
    // Quietly does nothing for missing layouts, a level out of range, or an empty level. Otherwise
    // every cell of that level is initialised.
    if (IceAgeCanvas.layouts == null) {
      return;
    }
    if (level < 0 || level >= IceAgeCanvas.layouts.length) {
      return;
    }
    if (IceAgeCanvas.layouts[level] == null || IceAgeCanvas.layouts[level].length <= 0) {
      return;
    }
    IceAgeCanvas.initCells(level, 0, IceAgeCanvas.layouts[level].length);
  }

  private static void initStep() {
    IceAgeCanvas.resetCell(4, 5);
  }

  private static void resetLoadSteps() {
    // Twenty slots for step types and weights, with all counters and progress at zero.
    IceAgeCanvas.loadStepTypes = new int[20];
    IceAgeCanvas.loadStepTotals = new int[20];
    IceAgeCanvas.loadStepCount = 0;
    IceAgeCanvas.loadStepIndex = 0;
    IceAgeCanvas.loadStepProgress = 0;
    IceAgeCanvas.loadProgress = 0;
    IceAgeCanvas.loadProgressTotal = 0;
  }

  public static void startLoading() {
    // The first-frame flag makes handleSoundInput start the loading animation again. The value
    // returned by currentTimeMs is discarded.
    IceAgeCanvas.loadingScreenFirstFrame = true;
    VillageSave.currentTimeMs();
    // Reads IceAgeCanvas.state as the target. It must be set before this is called, and update
    // later enters that same state.
    resetLoadState();
    initFlags();

    int loadPhase = 0;

    switch (IceAgeCanvas.state) {
      case 2:
        // The menu set is flagged here. It is also kept in spritesToLoad so that the general block
        // below flags it again.
        IceAgeCanvas.setSpriteFlags(GameConstants.menuSprites, true);
        IceAgeCanvas.spritesToLoad = GameConstants.menuSprites;
        addLoadStep(5, IceAgeCanvas.spritesToLoad.length);
        addLoadStep(2, 1);
        break;
      case 7:
      case 9:
        {
          // The village before this one is taken down (its actors, lists, sprites and the popup
          // queue made anew).
          MapController.resetGameState();
          addLoadStep(18, 1);
          IceAgeCanvas.arraysToLoad = GameConstants.villageArrays;
          addLoadStep(4, IceAgeCanvas.arraysToLoad.length);

          int oldPhase = GameWorld.getCurrentPhase();
          boolean needVillageSave = GameWorld.isVisitingNeighbor();

          if (!IceAgeCanvas.socialMode) {
            loadPhase = 1;
            GameController2.setupKeyGroups(needVillageSave, 7);
            addLoadStep(12, 1);
          }

          // Pursuit data is read from the record store only when visiting a neighbour, and not
          // while a pursuit is both active and pending.
          boolean pursuitSave = needVillageSave;
          if (GameController3.isPursuitActive() && IceAgeCanvas.pursuitPending) {
            pursuitSave = false;
          }

          // Any stay outside a neighbour's village clears and resets the screen's village first.
          if (!GameWorld.isVisitingNeighbor()) {
            GameScreen.clearVillage();
            GameScreen.resetVillage();
          }

          if (pursuitSave) {
            String idRS;
            if (!IceAgeCanvas.socialMode) {
              GameScreen.clearVillage();
              GameScreen.resetVillage();
              VillageSave.clearFlags();
            }

            // The record store and key that the pursuit record is read from.
            idRS = "iceagevillagef6";
            IceAgeCanvas.pursuitData = Platform.loadRecord(idRS, "Pursuit");
            IceAgeCanvas.pursuitLoaded = VillageSave.loadPursuit(IceAgeCanvas.pursuitData);
          } else {
            IceAgeCanvas.pursuitLoaded = false;
          }

          IceAgeCanvas.pursuitPending = false;
          // Everything is flagged first and then whole groups are cleared. The three sets marked
          // true come last, so a sprite in both a cleared and a kept group stays flagged. Sprites
          // in no group also stay flagged from markAllFlags.
          markAllFlags();

          IceAgeCanvas.setSpriteFlags(GameConstants.loadingSprites, false);
          IceAgeCanvas.setSpriteFlags(GameConstants.menuSprites, false);
          IceAgeCanvas.setSpriteFlags(GameConstants.secondMinigameSprites, false);
          IceAgeCanvas.setSpriteFlags(GameConstants.minigameSprites, false);
          IceAgeCanvas.setSpriteFlags(GameConstants.commonSprites, true);
          IceAgeCanvas.setSpriteFlags(GameConstants.villageSprites, true);
          IceAgeCanvas.setSpriteFlags(GameConstants.villageUiSprites, true);

          // Layer 28's cells are reinitialised only for the player's own village.
          if (!needVillageSave) {
            reloadTiles(28);
          }

          IceAgeCanvas.spritesToLoad = GameConstants.commonSprites;
          addLoadStep(5, IceAgeCanvas.spritesToLoad.length);

          IceAgeCanvas.tileMapsToLoad = GameConstants.villageTileMaps;
          // The phase is read before the village is reloaded. A phase of 4 or higher switches to
          // the event tile maps.
          if (oldPhase >= 4) {
            IceAgeCanvas.tileMapsToLoad = GameConstants.eventTileMaps;
          }
          addLoadStep(7, IceAgeCanvas.tileMapsToLoad.length);

          addLoadStep(16, 1);

          // Phase 4 gives actor data index 1 and phase 5 gives 2; any phase below 4 gives 0.
          if (GameWorld.getCurrentPhase() >= 4) {
            IceAgeCanvas.actorDataIndex = GameWorld.getCurrentPhase() - 4;
            IceAgeCanvas.actorDataIndex++;
          } else {
            IceAgeCanvas.actorDataIndex = 0;
          }

          addLoadStep(8, 1);
          addLoadStep(0, 1);
          addLoadStep(1, 1);
          break;
        }
      case 8:
        // Sound, then sprites. Layers 26, 58 and 28 have their cells reinitialised before loading
        // starts.
        loadPhase = 1;
        GameController2.setupKeyGroups(false, 8);
        addLoadStep(12, 1);
        markAllFlags();

        IceAgeCanvas.setSpriteFlags(GameConstants.loadingSprites, false);
        IceAgeCanvas.setSpriteFlags(GameConstants.menuSprites, false);
        IceAgeCanvas.setSpriteFlags(GameConstants.secondMinigameSprites, false);
        IceAgeCanvas.setSpriteFlags(GameConstants.villageSprites, false);
        IceAgeCanvas.setSpriteFlags(GameConstants.villageUiSprites, false);
        IceAgeCanvas.setSpriteFlags(GameConstants.extraSprites, false);

        IceAgeCanvas.setSpriteFlags(GameConstants.commonSprites, true);
        IceAgeCanvas.setSpriteFlags(GameConstants.minigameSprites, true);

        reloadTiles(26);
        reloadTiles(58);
        reloadTiles(28);

        IceAgeCanvas.spritesToLoad = GameConstants.commonSprites;
        addLoadStep(5, IceAgeCanvas.spritesToLoad.length);
        break;
      case 11:
        loadPhase = 1;
        GameController2.setupKeyGroups(false, 11);
        addLoadStep(12, 1);
        markAllFlags();

        IceAgeCanvas.setSpriteFlags(GameConstants.loadingSprites, false);
        IceAgeCanvas.setSpriteFlags(GameConstants.menuSprites, false);
        IceAgeCanvas.setSpriteFlags(GameConstants.minigameSprites, false);
        IceAgeCanvas.setSpriteFlags(GameConstants.villageSprites, false);
        IceAgeCanvas.setSpriteFlags(GameConstants.villageUiSprites, false);
        IceAgeCanvas.setSpriteFlags(GameConstants.extraSprites, false);

        IceAgeCanvas.setSpriteFlags(GameConstants.commonSprites, true);
        IceAgeCanvas.setSpriteFlags(GameConstants.secondMinigameSprites, true);

        IceAgeCanvas.spritesToLoad = GameConstants.commonSprites;
        addLoadStep(5, IceAgeCanvas.spritesToLoad.length);

        // Besides sprites, this state loads arrays 12, 13 and 14, in that order.
        IceAgeCanvas.arraysToLoad = new int[3];
        IceAgeCanvas.arraysToLoad[0] = 12;
        IceAgeCanvas.arraysToLoad[1] = 13;
        IceAgeCanvas.arraysToLoad[2] = 14;
        addLoadStep(4, IceAgeCanvas.arraysToLoad.length);
        break;
      case 12:
        // Only sprites 135 and 134 are added to whatever the flags already hold; no other step is
        // added.
        IceAgeCanvas.spritesToLoad = new int[2];
        IceAgeCanvas.spritesToLoad[0] = 135;
        IceAgeCanvas.spritesToLoad[1] = 134;
        addLoadStep(5, IceAgeCanvas.spritesToLoad.length);
        break;
      default:
        break;
    }

    // Only states 7 and 9 (outside social mode), 8 and 11 set loadPhase. States 8 and 11 load the
    // village only when coming from state 11; states 7 and 9 always do.
    if (loadPhase != 0) {
      boolean loadVillage = false;
      if (IceAgeCanvas.state == 8 || IceAgeCanvas.state == 11) {
        if (IceAgeCanvas.previousState == 11) {
          loadVillage = true;
        }
      } else {
        loadVillage = true;
      }

      if (loadVillage) {
        GameWorld.loadVillage();
      }
    }

    if (IceAgeCanvas.showLoadingScreen) {
      // The social-mode set replaces the normal loading-screen set.
      IceAgeCanvas.loadingScreenSprites = GameConstants.loadingSprites;
      if (IceAgeCanvas.socialMode) {
        IceAgeCanvas.loadingScreenSprites = GameConstants.socialLoadingSprites;
      }
    }

    if (IceAgeCanvas.spritesToLoad != null) {
      // The state's own list is flagged and then dropped, so that collectFlaggedIndices can
      // rebuild spritesToLoad from every flag.
      IceAgeCanvas.setSpriteFlags(IceAgeCanvas.spritesToLoad, true);
      IceAgeCanvas.spritesToLoad = null;
    }

    collectFlaggedIndices();

    // collectFlaggedIndices has just created the array. Because of how addLoadStep works, this
    // replaces the total of an existing sprite step with the full flagged count, or appends a
    // sprite step if there is none.
    if (IceAgeCanvas.spritesToLoad != null) {
      addLoadStep(5, IceAgeCanvas.spritesToLoadCount);
    }

    // Runs before the loading-screen sprites are loaded. Those sprites survive through mask bit 2
    // even when the new state does not flag them.
    releaseUnused();

    if (IceAgeCanvas.showLoadingScreen) {
      // The loading screen sprites are loaded synchronously here so the first frame can draw them.
      // The progress total is fixed now because no steps are added later; the early return skips
      // the cell setup below.
      loadPendingSprites();
      IceAgeCanvas.loadProgressTotal = sumStepWeights();
      return;
    }

    if (IceAgeCanvas.state == 11 || IceAgeCanvas.state == 8) {
      setupCell(0, 0);
    }
  }

  public static void loadArrayData(int[][] dst, int id) {
    // Reads from the pack that loadArrays has opened, and only when no table is held yet. An
    // existing table is handed back instead. Either way the result is left in loadedArray for the
    // caller to copy.
    if (dst == null) {
      IceAgeCanvas.loadedArray = (int[][]) Platform.readPackArray(id);
    } else {
      IceAgeCanvas.loadedArray = dst;
      IceAgeCanvas.logMessage(" Array data already loaded " + id);
    }
  }

  private static void runLoadStep() throws Exception {
    // An index past the 20 slots is ignored. Otherwise the index points at a valid entry, because
    // advanceStep never moves it beyond the last step.
    if (IceAgeCanvas.loadStepIndex >= IceAgeCanvas.loadStepTypes.length) {
      return;
    }

    // Only increments made during this call are added to loadProgress below. For example, an array
    // step at progress 6 of 9 that finishes three arrays adds 3 and then advances.
    int beginStep = IceAgeCanvas.loadStepProgress;
    int stepType = IceAgeCanvas.loadStepTypes[IceAgeCanvas.loadStepIndex];

    switch (stepType) {
      default:
        IceAgeCanvas.logMessage("Loading_LoadStep: Unknown loading step " + IceAgeCanvas.loadStepIndex + "!");
        break;
      case 0:
        IceAgeCanvas.logMessage("Init game map");
        // State 7 builds the village map. Every other state uses the general map and also resets
        // the camera.
        if (IceAgeCanvas.state == 7) {
          GameWorld.initVillageMap();
        } else {
          GameWorld.initMap();
          GameController.resetCamera();
        }
        IceAgeCanvas.loadStepProgress++;
        break;
      case 1:
        IceAgeCanvas.logMessage("Init game actors");
        if (IceAgeCanvas.state == 7 || IceAgeCanvas.state == 9) {
          GameWorld.initActors();
        }
        IceAgeCanvas.loadStepProgress++;
        break;
      case 2:
        IceAgeCanvas.logMessage("read rms");
        IceAgeCanvas.readRecordStore();
        IceAgeCanvas.loadStepProgress++;
        break;
      case 3:
        // Steps 3, 9, 11, 13, 14 and 17 only log and count themselves as done.
        IceAgeCanvas.logMessage("Begin Space frame");
        IceAgeCanvas.loadStepProgress++;
        break;
      case 4:
        IceAgeCanvas.logMessage("Load array");
        // loadArrays moves loadStepProgress itself, so no increment is done here.
        loadArrays();
        break;
      case 5:
        {
          IceAgeCanvas.logMessage("Load Sprite");
          // Makes up to three sprite calls per slice, checking the step total before each one.
          int loadCount = 3;
          for (int i = 0; i < loadCount; i++) {
            if (IceAgeCanvas.loadStepProgress < IceAgeCanvas.loadStepTotals[IceAgeCanvas.loadStepIndex]) {
              GameWorld.loadNextSprite();
            }
          }
          break;
        }
      case 6:
        IceAgeCanvas.logMessage("Load image");
        GameWorld.loadNextImage();
        break;
      case 7:
        IceAgeCanvas.logMessage("Load tile map");
        if (IceAgeCanvas.showLoadingScreen) {
          GameWorld.loadResourceBatch();
        } else {
          GameWorld.loadResourceBatch();
        }
        break;
      case 8:
        {
          IceAgeCanvas.logMessage("Load actor data");
          int step = 0;
          // Uses the actorDataIndex that startLoading derived from the phase.
          GameWorld.loadMapObjects(IceAgeCanvas.actorDataIndex);
          IceAgeCanvas.loadStepProgress++;
          break;
        }
      case 9:
        IceAgeCanvas.logMessage("End Space Frame");
        IceAgeCanvas.loadStepProgress++;
        break;
      case 10:
        IceAgeCanvas.logMessage("Load font");
        GameController.loadLevelData();
        IceAgeCanvas.loadStepProgress++;
        break;
      case 11:
        IceAgeCanvas.logMessage("Load text");
        IceAgeCanvas.loadStepProgress++;
        break;
      case 12:
        IceAgeCanvas.logMessage("Load sound");
        GameWorld.loadSounds();
        IceAgeCanvas.loadStepProgress++;
        break;
      case 13:
        IceAgeCanvas.logMessage("Load gui");
        IceAgeCanvas.loadStepProgress++;
        break;
      case 14:
        IceAgeCanvas.logMessage("Read JAD Params");
        IceAgeCanvas.loadStepProgress++;
        break;
      case 16:
        IceAgeCanvas.logMessage("Init before load actor");
        // State 7 prepares its actors. State 9 resets the screen and actors, marks them ready and
        // places them. Other states only count the step as done.
        if (IceAgeCanvas.state == 7) {
          GameWorld.prepareActors();
        } else if (IceAgeCanvas.state == 9) {
          GameScreen.resetScreen();
          GameWorld.resetActors();
          GameWorld.setActorsReady(true);
          GameWorld.placeActors();
        }
        IceAgeCanvas.loadStepProgress++;
        break;
      case 17:
        IceAgeCanvas.logMessage("load module mapping...");
        IceAgeCanvas.loadStepProgress++;
        break;
      case 18:
        {
          // Once the neighbour map is ready, the pending neighbour fields become the current ones.
          // Pending names, map and timers are cleared, and the slot is reset to -1.
          if (GameController2.isNeighborMapReady()) {
            IceAgeCanvas.logMessage("==========  map data reday,  goint to load timer =============");
            IceAgeCanvas.neighborName = IceAgeCanvas.pendingNeighborName;
            IceAgeCanvas.neighborMap = IceAgeCanvas.pendingNeighborMap;
            IceAgeCanvas.neighborValue = IceAgeCanvas.pendingNeighborValue;
            IceAgeCanvas.neighborCount = IceAgeCanvas.pendingNeighborCount;
            IceAgeCanvas.neighborTime = IceAgeCanvas.pendingNeighborTime;
            IceAgeCanvas.neighborFlags = IceAgeCanvas.pendingNeighborFlags;

            IceAgeCanvas.pendingNeighborName = null;
            IceAgeCanvas.pendingNeighborMap = null;
            IceAgeCanvas.pendingNeighborTimers = null;

            IceAgeCanvas.pendingNeighborValue = 0;
            IceAgeCanvas.pendingNeighborCount = 0;

            IceAgeCanvas.pendingNeighborTime = 0;
            IceAgeCanvas.pendingNeighborFlags = 0;
            IceAgeCanvas.pendingNeighborSlot = -1;

            int villageType = GameWorld.getCurrentPhase();
            // In phase 0 the current owner is the player; every other phase uses the neighbour.
            if (villageType == 0) {
              IceAgeCanvas.currentOwnerId = IceAgeCanvas.playerId;
            } else {
              IceAgeCanvas.currentOwnerId = IceAgeCanvas.neighborId;
            }

            // Phase 4 parses timers from messageTitle. Higher phases use neighborTimers[phase -
            // 5]; for example, phase 6 reads entry 1.
            if (GameWorld.getCurrentPhase() >= 4) {
              if (GameWorld.getCurrentPhase() == 4) {
                IceAgeCanvas.villageTimers = GameScreen.parseLongs(IceAgeCanvas.messageTitle);
              } else {
                int idx = GameWorld.getCurrentPhase() - 4 - 1;
                IceAgeCanvas.villageTimers = GameScreen.parseLongs(IceAgeCanvas.neighborTimers[idx]);
              }
            } else if (GameWorld.getCurrentPhase() == 1) {
              IceAgeCanvas.logMessage("==========  Village_GetVillageType() == VILLAGE_TYPE_FRIEND =============");
              // A friend without a matching list entry, or with no list at all, starts with four
              // zero timers.
              if (IceAgeCanvas.friendList != null) {
                int vIdx = GameScreen.findFriendIndex(IceAgeCanvas.neighborName);
                if (vIdx != -1) {
                  IceAgeCanvas.villageTimers = GameScreen.parseLongs(IceAgeCanvas.friendList[vIdx]);
                } else {
                  IceAgeCanvas.villageTimers = new long[4];
                }
              } else {
                IceAgeCanvas.villageTimers = new long[4];
              }
            } else if (IceAgeCanvas.villageTimers == null) {
              IceAgeCanvas.villageTimers = new long[4];
            }

            IceAgeCanvas.logMessage("==========  load timer finish =============");

            GameController2.finishNeighborLoad();
            if (GameWorld.isVisitingNeighbor()) {
              IceAgeCanvas.visitState = 0;
            }

            IceAgeCanvas.loadStepProgress++;
            IceAgeCanvas.socialStatus = "Social_Neighbor_Map_Ready";
            break;
          }

          // The wait path never increments progress, so this step runs again on every call until
          // the data is ready or it times out.
          IceAgeCanvas.socialWaitMessage = "wainting for " + IceAgeCanvas.pendingNeighborName + "'s "
              + (IceAgeCanvas.waitingForMap ? "map" : "") + (IceAgeCanvas.waitingForTimer ? "timer" : "");
          long ms = VillageSave.currentTimeMs();
          // When none of the three waits is active, there is no timeout, and the step simply waits
          // for the map to become ready.
          if (!IceAgeCanvas.waitingForMap && !IceAgeCanvas.waitingForTimer && !IceAgeCanvas.waitingForData) {
            break;
          }

          // A request made at time t still waits at t + 29999 ms and times out from t + 30000 ms.
          if (ms - IceAgeCanvas.socialRequestTime < 30000L) {
            break;
          }

          GameController2.finishNeighborLoad();
          if (GameWorld.isVisitingNeighbor()) {
            IceAgeCanvas.visitState = 0;
          }
          IceAgeCanvas.logMessage("==========  Timeout Load map =============");
          IceAgeCanvas.logMessage(IceAgeCanvas.socialWaitMessage);
          IceAgeCanvas.socialStatus = "==========  Timeout Load map =============";
          IceAgeCanvas.socialTimedOut = true;
          // After a timeout, the neighbour load is finished, the timed-out flag is set and the
          // game switches to state 8.
          IceAgeCanvas.setState(8, true);
          break;
        }
    }

    // Adds this call's progress to the bar and moves on once the step reaches its weight.
    IceAgeCanvas.loadProgress += IceAgeCanvas.loadStepProgress - beginStep;
    if (IceAgeCanvas.loadStepProgress >= IceAgeCanvas.loadStepTotals[IceAgeCanvas.loadStepIndex]) {
      advanceStep();
    }
  }

  private static void loadArrays() {
    // The step weight is the number of ids in arraysToLoad, including skipped negative ones.
    int size = IceAgeCanvas.loadStepTotals[IceAgeCanvas.loadStepIndex];
    if (IceAgeCanvas.loadStepProgress == 0) {
      // The pack is opened only at the start of the step. Later slices keep reading from the same
      // open pack.
      Platform.openResource("/8");
    }

    int perStep = 6;
    // Handles at most six ids per call. For example, nine ids take two calls (six, then three),
    // and the pack is closed on the second.
    for (int myStep = 0; myStep < perStep; myStep++) {
      // negative ids mark entries to skip
      while (IceAgeCanvas.loadStepProgress < size
          && IceAgeCanvas.arraysToLoad[IceAgeCanvas.loadStepProgress] < 0) {
        IceAgeCanvas.loadStepProgress++;
      }
      // Also reached when the skipped ids run to the end of the list.
      if (IceAgeCanvas.loadStepProgress >= size) {
        break;
      }

      switch (IceAgeCanvas.arraysToLoad[IceAgeCanvas.loadStepProgress]) {
        case 0:
          // primaryDataSet picks between two pack ids for the same table, here 0 or 29.
          loadArrayData(IceAgeCanvas.animalTable, IceAgeCanvas.primaryDataSet ? 0 : 29);
          IceAgeCanvas.animalTable = IceAgeCanvas.loadedArray;
          KungfuFishGame.buildAnimalIndex();
          // Column 14 of every animal row goes through ShopMenu.convertEntry after the index has
          // been built.
          for (int i = 0; i < IceAgeCanvas.animalTable.length; i++) {
            IceAgeCanvas.animalTable[i][14] = ShopMenu.convertEntry(IceAgeCanvas.animalTable[i][14]);
          }
          break;
        case 1:
          loadArrayData(IceAgeCanvas.buildingTable, IceAgeCanvas.primaryDataSet ? 1 : 30);
          IceAgeCanvas.buildingTable = IceAgeCanvas.loadedArray;
          KungfuFishGame.buildBuildingIndex();
          break;
        case 2:
          loadArrayData(IceAgeCanvas.animTable, 2);
          IceAgeCanvas.animTable = IceAgeCanvas.loadedArray;
          break;
        case 3:
          loadArrayData(IceAgeCanvas.dataArray3, 3);
          IceAgeCanvas.dataArray3 = IceAgeCanvas.loadedArray;
          break;
        case 4:
          if (IceAgeCanvas.state != 7) {
            loadArrayData(IceAgeCanvas.scoreTable, 4);
            IceAgeCanvas.scoreTable = IceAgeCanvas.loadedArray;
          }
          IceAgeCanvas.scoreTable = null;
          break;
        case 5:
          loadArrayData(IceAgeCanvas.decorationTable, IceAgeCanvas.primaryDataSet ? 5 : 31);
          IceAgeCanvas.decorationTable = IceAgeCanvas.loadedArray;
          KungfuFishGame.buildDecorationIndex();
          break;
        case 6:
          loadArrayData(GameScreen.rowCosts, IceAgeCanvas.primaryDataSet ? 6 : 32);
          GameScreen.rowCosts = IceAgeCanvas.loadedArray;
          break;
        case 7:
          if (IceAgeCanvas.state != 7) {
            loadArrayData(IceAgeCanvas.dataArray7, IceAgeCanvas.primaryDataSet ? 7 : 33);
            IceAgeCanvas.dataArray7 = IceAgeCanvas.loadedArray;
          }
          IceAgeCanvas.dataArray7 = null;
          break;
        case 8:
          loadArrayData(IceAgeCanvas.actorTable, 8);
          IceAgeCanvas.actorTable = IceAgeCanvas.loadedArray;
          break;
        case 9:
          loadArrayData(IceAgeCanvas.stageTable, 9);
          IceAgeCanvas.stageTable = IceAgeCanvas.loadedArray;
          break;
        case 10:
          loadArrayData(IceAgeCanvas.collections, IceAgeCanvas.primaryDataSet ? 10 : 34);
          IceAgeCanvas.collections = IceAgeCanvas.loadedArray;
          break;
        case 11:
          loadArrayData(IceAgeCanvas.helperTable, 11);
          IceAgeCanvas.helperTable = IceAgeCanvas.loadedArray;
          break;
        case 12:
          // Cases 12, 13 and 14 load nothing in state 7, but the id still counts as one unit of
          // progress.
          if (IceAgeCanvas.state != 7) {
            loadArrayData(IceAgeCanvas.comboTable, 12);
            IceAgeCanvas.comboTable = IceAgeCanvas.loadedArray;
          }
          break;
        case 13:
          if (IceAgeCanvas.state != 7) {
            loadArrayData(IceAgeCanvas.rewardChanceTable, 13);
            IceAgeCanvas.rewardChanceTable = IceAgeCanvas.loadedArray;
          }
          break;
        case 14:
          if (IceAgeCanvas.state != 7) {
            loadArrayData(IceAgeCanvas.levelTable, IceAgeCanvas.primaryDataSet ? 14 : 35);
            IceAgeCanvas.levelTable = IceAgeCanvas.loadedArray;
          }
          break;
        case 15:
          break;
        case 16:
          loadArrayData(GameScreen.levelTable, 16);
          GameScreen.levelTable = IceAgeCanvas.loadedArray;
          break;
        case 17:
          loadArrayData(IceAgeCanvas.specialData, 17);
          IceAgeCanvas.specialData = IceAgeCanvas.loadedArray;
          break;
        case 18:
          loadArrayData(IceAgeCanvas.buildTargets, 18);
          IceAgeCanvas.buildTargets = IceAgeCanvas.loadedArray;
          break;
        case 19:
          // These two tables come back through loadedShortArray instead of loadedArray.
          ShopMenu.setArrayData(IceAgeCanvas.itemTable, 19);
          IceAgeCanvas.itemTable = IceAgeCanvas.loadedShortArray;
          break;
        case 20:
          ShopMenu.setArrayData(IceAgeCanvas.dataArray20, 20);
          IceAgeCanvas.dataArray20 = IceAgeCanvas.loadedShortArray;
          break;
        case 21:
          loadArrayData(IceAgeCanvas.eventTable, 21);
          IceAgeCanvas.eventTable = IceAgeCanvas.loadedArray;
          break;
        case 26:
          IceAgeCanvas.logMessage("load task array");
          if (IceAgeCanvas.taskArray != null) {
            IceAgeCanvas.taskArray = null;
          }
          loadArrayData(IceAgeCanvas.taskArray, IceAgeCanvas.primaryDataSet ? 26 : 37);
          IceAgeCanvas.taskArray = IceAgeCanvas.loadedArray;
          break;
        case 28:
          IceAgeCanvas.logMessage("load task tuto array");
          loadArrayData(IceAgeCanvas.tutorialTaskArray, 28);
          IceAgeCanvas.tutorialTaskArray = IceAgeCanvas.loadedArray;
          break;
        default:
          IceAgeCanvas.logMessage("Not define load methor in loading_loadArray () ");
          break;
      }

      // Every id counts one unit of progress, including case 15 and ids with no case.
      IceAgeCanvas.loadStepProgress++;
    }

    // The pack opened at step start is closed once every id has been handled.
    if (IceAgeCanvas.loadStepProgress >= size) {
      Platform.closeResource();
    }
  }

  private static boolean checkVisible(int actX, int actY) {
    // Asks IceAgeCanvas.isCellPressed with both offsets zero.
    return IceAgeCanvas.isCellPressed(actX, actY, 0, 0);
  }

  private static boolean isFlagged(int index) {
    // Returns false when the flag array is null. A non-null array must cover the index.
    if (IceAgeCanvas.spriteLoadFlags != null && IceAgeCanvas.spriteLoadFlags[index]) {
      return true;
    }
    return false;
  }

  public static boolean drawClipped(
      Graphics g, int[] boundsRect, int x, int y, int width, int height) {
    // Intersects boundsRect, given as x, y, width and height, with the requested area. For
    // example, bounds {0, 0, 100, 50} and an area at (80, 10) of size 40 by 100 give a clip at
    // (80, 10) of size 20 by 40.
    int leftX = (boundsRect[0] > x ? boundsRect[0] : x);
    int rightX =
        (boundsRect[0] + boundsRect[2] < x + width
            ? boundsRect[0] + boundsRect[2]
            : x + width);
    int topY = (boundsRect[1] > y ? boundsRect[1] : y);
    int bottomY =
        (boundsRect[1] + boundsRect[3] < y + height
            ? boundsRect[1] + boundsRect[3]
            : y + height);

    // An empty intersection leaves the clip unchanged and returns false. Areas that only touch
    // still pass, with a zero width or height.
    if (leftX <= rightX && topY <= bottomY) {
      Platform.setClip(g, leftX, topY, rightX - leftX, bottomY - topY);
      return true;
    }
    return false;
  }

  private static void dispatchAction(int actX, int actY) {
    short[] cell = IceAgeCanvas.layouts[actX][actY];
    // cell[7] chooses which GameController layer becomes active; other values change nothing.
    // countLines calls this just before using IceAgeCanvas.activeLayer.
    short type = cell[7];

    if (type == 3) {
      GameController.selectPrimaryLayer();
    } else if (type == 2) {
      GameController.selectSecondaryLayer();
    } else if (type == 0) {
      GameController.selectTertiaryLayer();
    } else if (type == 1) {
      GameController.selectQuaternaryLayer();
    }
  }

  public static void initLayer(int actX) {
    // Resets every cell of the given layer. The layer index must exist in layouts.
    for (int i = 0; i < IceAgeCanvas.layouts[actX].length; i++) {
      IceAgeCanvas.resetCell(actX, i);
    }
  }

  public static int findTouchedCell(int layer, int first, int last) {
    // Returns the first cell in the inclusive range first to last that has tile type 1, is enabled
    // and is pressed. It returns -1 when none matches or there is no pointer activity.
    if (Platform.isPointerDown() || Platform.isPointerReleased()) {
      for (int i = first; i <= last; i++) {
        if (GameController.getTileType(layer, i) == 1 && isCellEnabled(layer, i) && checkVisible(layer, i)) {
          return i;
        }
      }
    }
    return -1;
  }

  public static void getCellBounds(
      int[] out, int actX, int actY, boolean soldOut, boolean isFavor, int deltaX, int deltaY) {
    short[] cell = IceAgeCanvas.layouts[actX][actY];
    short spriteId = cell[5];
    short spriteImageId = cell[7];
    short spriteInfoId = cell[6];

    // soldOut takes priority over isFavor. Normal cells use cell[6] and cell[7], sold-out cells
    // use 8 and 9, and favoured cells use 10 and 11.
    if (soldOut) {
      spriteImageId = cell[9];
      spriteInfoId = cell[8];
    } else if (isFavor) {
      spriteImageId = cell[11];
      spriteInfoId = cell[10];
    }

    Drawable sp = IceAgeCanvas.sprites[spriteId];
    if (sp == null) {
      // With no sprite in slot cell[5], out is left unchanged.
      return;
    }

    if (spriteInfoId >= 0) {
      int frameId = IceAgeCanvas.getAnimId(spriteInfoId);
      // A non-negative info id selects an animation, and the image id wraps around its frame
      // count. For example, image 7 with 3 frames gives frame 1.
      sp.getRect(
          out, frameId, spriteImageId % sp.getFrameCount(frameId), cell[2] + deltaX, cell[3] + deltaY, 0);
      return;
    }

    if (spriteImageId > -1) {
      // With no animation, a non-negative image id is used as a frame directly. If it is negative
      // too, out stays unchanged.
      sp.getRect(out, spriteImageId, cell[2] + deltaX, cell[3] + deltaY, 0);
    }
  }

  public static void drawCell(
      Graphics g,
      int actX,
      int actY,
      boolean soldOut,
      boolean isFavor,
      int deltaX,
      int deltaY) {
    short[] cell = IceAgeCanvas.layouts[actX][actY];
    // Bit 1 of cell[14] must be set for the cell to be drawn.
    boolean visible = (cell[14] & 2) != 0;
    if (!visible) {
      return;
    }

    short spriteId = cell[13];
    // cell[13] acts as a reveal threshold. With cellRevealProgress at -5, cells with values 1 to 4
    // are drawn and values of 5 or more are hidden. Values of 0 or below are never hidden by this
    // check.
    if (spriteId > 0 && spriteId >= Platform.absValue(IceAgeCanvas.cellRevealProgress)) {
      return;
    }
    spriteId = cell[5];

    Drawable sp = IceAgeCanvas.sprites[spriteId];
    if (sp == null) {
      return;
    }

    short spriteInfoId = cell[6];
    short spriteImageId = cell[7];

    // Same frame choice as getCellBounds, so bounds and drawing agree.
    if (soldOut) {
      spriteInfoId = cell[8];
      spriteImageId = cell[9];
    } else if (isFavor) {
      spriteInfoId = cell[10];
      spriteImageId = cell[11];
    }

    // The palette is saved before drawing and set back afterwards, so drawing a cell leaves the
    // shared sprite's palette as it was.
    int oldPz = sp.currentPalette;
    if (spriteInfoId >= 0) {
      int frameId = IceAgeCanvas.getAnimId(spriteInfoId);
      sp.draw(
          g,
          frameId,
          spriteImageId % sp.getFrameCount(frameId),
          cell[2] + deltaX,
          cell[3] + deltaY,
          0);
    } else if (spriteImageId > -1) {
      // During this tutorial step, cell 22 of layer 16 shows frame 64 instead of its own frame.
      if (actX == 16 && IceAgeCanvas.tutorialActive && !IceAgeCanvas.tutorialStepDone
          && IceAgeCanvas.menuSelection == 0 && actY == 22) {
        spriteImageId = 64;
      }
      sp.paintFrame(g, spriteImageId, cell[2] + deltaX, cell[3] + deltaY, 0);
    }

    sp.setPalette(oldPz);
  }

  public static boolean isCellVisible(int actX, int actY) {
    // Same hit test as isCellHit, but it does not first check whether the pointer is down or
    // released.
    getRect(IceAgeCanvas.tempRect, actX, actY);
    return Platform.isPointerInRect(
        IceAgeCanvas.tempRect[0],
        IceAgeCanvas.tempRect[1],
        IceAgeCanvas.tempRect[2] - IceAgeCanvas.tempRect[0],
        IceAgeCanvas.tempRect[3] - IceAgeCanvas.tempRect[1]);
  }

  public static void setClipBounds(Graphics g, int[] rect) {
    // The rect uses x, y, width, height order, matching what getClipBounds stores, so the two
    // calls can save and restore a clip.
    Platform.setClip(g, rect[0], rect[1], rect[2], rect[3]);
  }

  public static void getClipBounds(Graphics g, int[] out) {
    out[0] = Platform.getClipX(g);
    out[1] = Platform.getClipY(g);
    out[2] = Platform.getClipWidth(g);
    out[3] = Platform.getClipHeight(g);
  }

  public static void drawSprite(Graphics g, int actX, int actY, int frameId) {
    // Draws the cell with frameId, passing -1 and false as the last two arguments.
    IceAgeCanvas.drawGuiFrame(g, actX, actY, frameId, -1, false);
  }

  public static void drawAt(int x, int y) {
    // Draws through Platform.graphics with no extra object and zero offsets.
    IceAgeCanvas.drawGuiElement(Platform.graphics, null, x, y, 0, 0);
  }

  public static boolean checkCell(int actX, int actY) {
    // Returns IceAgeCanvas.isCellClicked for the cell with zero offsets.
    return IceAgeCanvas.isCellClicked(actX, actY, 0, 0);
  }

  public static void drawThickLine(int size, int x1, int y1, int x2, int y2, int color) {
    Platform.setColor(color);
    int dx = x2 - x1;
    int dy = y2 - y1;
    dx = Platform.absValue(dx);
    dy = Platform.absValue(dy);

    // Draws parallel one-pixel lines at offsets from -half up to half - 1. They are shifted
    // vertically for mostly horizontal lines and horizontally otherwise. For example, size 4 gives
    // offsets -2 to 1, which is four lines.
    int half = size >> 1;
    for (int i = -half; i < half; i++) {
      if (dx > dy) {
        Platform.drawLine(x1, y1 + i, x2, y2 + i);
      } else {
        Platform.drawLine(Platform.graphics, x1 + i, y1, x2 + i, y2);
      }
    }
  }

  public static void finishLoad() {
    // The language and its text tables are loaded before either target state is entered.
    GameController.setLanguage(IceAgeCanvas.language);
    GameController.loadTextArrays(IceAgeCanvas.language);
    if (IceAgeCanvas.resumeVillage) {
      IceAgeCanvas.setState(7, true, true, false);
    } else {
      IceAgeCanvas.setState(3, false, false);
    }
    // Cleared after use, so a later finishLoad goes to state 3 unless resumeVillage is set again.
    IceAgeCanvas.resumeVillage = false;
  }

  public static int countLines(int actX, int btnTag, String lineBuffer) {
    short[] cell = IceAgeCanvas.layouts[actX][btnTag];
    // A null buffer falls back to the cell's string id in cell[11]. An empty result counts as
    // zero.
    if (lineBuffer == null && cell[11] >= 0) {
      lineBuffer = IceAgeCanvas.getString(cell[11]);
    }

    if (lineBuffer == null || lineBuffer.length() == 0) {
      return 0;
    }

    short spriteType = cell[5];
    short spriteState = cell[6];

    dispatchAction(actX, btnTag);
    // Wraps with cell[5] passed as the second argument. seq[0] is read as the number of wrapped
    // lines.
    short[] seq = IceAgeCanvas.activeLayer.wrapText(lineBuffer, spriteType, false);

    int rowH = IceAgeCanvas.activeLayer.getLineHeight() + IceAgeCanvas.activeLayer.getLineSpacing();
    // Rows per page is the cell height divided by the line pitch, with a minimum of 1.
    int cntPerRow = spriteState / rowH;
    if (cntPerRow <= 0) {
      cntPerRow = 1;
    }

    // Rounds up to whole pages. For example, 7 lines, height 40 and pitch 12 give 3 rows per page,
    // so the method returns 3.
    int rowCnt = (seq[0] + cntPerRow - 1) / cntPerRow;
    return rowCnt;
  }

  public static short drawText(
      String text,
      int x,
      int y,
      int color,
      int font,
      int size,
      int actX,
      int actY,
      short offset) {
    // Returns the scroll offset to use next time. The caller must pass it back on the next frame
    // for the marquee to advance.
    short[] cell = IceAgeCanvas.layouts[actX][actY];
    int wordX = x;

    // Null or empty text falls back to the cell's string id. If that still leaves null, the offset
    // is returned unchanged.
    if ((text == null || text.length() == 0) && cell[11] >= 0) {
      text = IceAgeCanvas.getString(cell[11]);
    }
    if (text == null) {
      return offset;
    }

    int oldClr = Platform.getColor();
    Font oldFt = Platform.getFont();

    int cellWidth = cell[5];
    // MIDP Font.getFont takes face, style and size, so face 0 is the system face and the font
    // argument is used as the style.
    Font ft = Font.getFont(0, font, size);

    Platform.setFont(ft);
    Platform.setColor(color);

    // right-to-left text (Arabic block or language 17) scrolls the other way
    int textwrap = 2;
    // Any character from U+0600 to U+06FF switches to right-to-left mode.
    for (int i = 0; i < text.length(); i++) {
      char chr = text.charAt(i);
      if (chr >= 1536 && chr <= 1791) {
        textwrap = 5;
        break;
      }
    }

    if (IceAgeCanvas.language == 17) {
      textwrap = 5;
    }

    // wordX is the cell's centre, which is where anchor 17 (HCENTER | TOP) places text that fits.
    wordX += (cellWidth >> 1);
    int yText = y;

    if (textwrap == 2) {
      IceAgeCanvas.tagText = text;

      // The clip is intersected with the cell's column and restored afterwards, so the scrolling
      // text stays inside the cell.
      getClipBounds(Platform.graphics, IceAgeCanvas.savedClip);
      boolean inRect =
          drawClipped(Platform.graphics, IceAgeCanvas.savedClip, x, y, cellWidth, Platform.getScreenHeight());
      if (!inRect) {
        Platform.setColor(oldClr);
        Platform.setFont(oldFt);
        return offset;
      }

      int strlen = 0;
      // The width is summed character by character with the chosen font.
      for (int i = 0; i < text.length(); i++) {
        strlen += ft.charWidth(text.charAt(i));
      }

      if (strlen <= cellWidth) {
        Platform.drawString(text, wordX, yText, 17);
      } else {
        // The loop length is the text width plus a gap of a quarter of the cell. For example, text
        // 200 wide in an 80-wide cell gives endX 220. At offset 150 the first copy's end has come
        // into view, so a second copy is drawn 70 pixels from the cell's left edge.
        int endX = strlen + (cellWidth >> 2);
        int beAlign = 0;
        beAlign += wordX - (cellWidth >> 1);

        Platform.drawString(IceAgeCanvas.tagText, beAlign - offset, yText, 20);
        if (offset < endX && offset + cellWidth >= endX) {
          Platform.drawString(text, beAlign + endX - offset, yText, 20);
        }
        // Moves one pixel per call. Once offset - all reaches endX, the offset jumps back to the
        // cell's tile value 16.
        offset += 1;
        int all = GameController.getTileValue(actX, actY, 16);
        if (offset - all >= endX) {
          offset = (short) all;
        }
      }
      setClipBounds(Platform.graphics, IceAgeCanvas.savedClip);
    } else if (textwrap == 5) {
      IceAgeCanvas.tagText = text;
      getClipBounds(Platform.graphics, IceAgeCanvas.savedClip);
      boolean inRect =
          drawClipped(Platform.graphics, IceAgeCanvas.savedClip, x, y, cellWidth, Platform.getScreenHeight());
      if (!inRect) {
        Platform.setColor(oldClr);
        Platform.setFont(oldFt);
        return offset;
      }

      int strlen = 0;
      for (int i = 0; i < text.length(); i++) {
        char ch = text.charAt(i);
        strlen += ft.charWidth(ch);
      }

      if (strlen <= cellWidth) {
        Platform.drawString(text, wordX, yText, 17);
      } else {
        int endX = strlen + (cellWidth >> 2);
        int beAlign = 0;
        // Right-to-left text is anchored at the cell's right edge (anchor 24, TOP | RIGHT) and
        // moves the opposite way.
        beAlign += wordX + (cellWidth >> 1);

        Platform.drawString(text, beAlign + offset, yText, 24);
        if (offset < endX && offset + cellWidth >= endX) {
          Platform.drawString(text, beAlign - endX + offset, yText, 24);
        }

        offset += 1;
        int all = GameController.getTileValue(actX, actY, 16);
        // This branch resets as soon as offset itself reaches endX.
        if (offset >= endX) {
          offset = (short) all;
        }
      }
      setClipBounds(Platform.graphics, IceAgeCanvas.savedClip);
    }

    Platform.setColor(oldClr);
    Platform.setFont(oldFt);
    return offset;
  }

  public static String formatThai(String str, boolean isstate) {
    if (str == null) {
      return str;
    }
    // Language 1 only changes text when isstate is set: each "-" becomes "-|".
    if (IceAgeCanvas.language == 1) {
      if (isstate) {
        str = Platform.replaceAll(str, "-", "-|");
      }
    } else if (IceAgeCanvas.language == 15) {
      int len = str.length();
      if (len <= 0) {
        return str;
      }

      boolean multiCharFlag = false;
      char[] chars = new char[len];

      for (int i = 0; i < len; i++) {
        chars[i] = str.charAt(i);

        // With isstate, every ordinary space directly before U+0E46 becomes U+00A0.
        if (chars[i] == '\u0e46') {
          if (isstate) {
            for (int j = i - 1; j >= 0; j--) {
              if (chars[j] == ' ') {
                chars[j] = (char) 160;
                multiCharFlag = true;
              } else {
                break;
              }
            }
          }
        } else if (chars[i] == '\u0e1b' || chars[i] == '\u0e1d' || chars[i] == '\u0e1f') {
          // marks after tall consonants are remapped to alternate glyph codes
          boolean uNeed = false;
          boolean layerNeed = false;
          if (i + 1 < len) {
            char ch = str.charAt(i + 1);
            if (ch == '\u0e31') {
              uNeed = true;
            } else if (ch >= '\u0e34' && ch <= '\u0e37') {
              uNeed = true;
            } else if (ch >= '\u0e47' && ch <= '\u0e4c') {
              uNeed = true;
            }

            if (uNeed) {
              chars[i + 1] = (char) (ch - 2304);
            }
          }
          if (uNeed && i + 2 < len) {
            char ch = str.charAt(i + 2);
            if (ch >= '\u0e47' && ch <= '\u0e4c') {
              chars[i + 2] = (char) (ch - 1280);
              layerNeed = true;
            }
          }

          // Characters that were remapped are skipped, so they are not tested again as base
          // characters.
          if (uNeed) {
            i++;
            multiCharFlag = true;
            if (layerNeed) {
              i++;
            }
          }
        }
      }

      // A new string is built only when a character changed; otherwise the original is returned.
      if (multiCharFlag) {
        str = new String(chars);
      }
    }
    return str;
  }

  public static void releaseUnflagged() {
    // Releases only loading-screen sprites that are not flagged for the new state. Shared sprites
    // stay loaded, and after clearLoadFlags every loaded one is freed.
    if (IceAgeCanvas.loadingScreenSprites != null) {
      for (int i = 0; i < IceAgeCanvas.loadingScreenSprites.length; i++) {
        if (IceAgeCanvas.sprites[IceAgeCanvas.loadingScreenSprites[i]] != null
            && !isFlagged(IceAgeCanvas.loadingScreenSprites[i])) {
          IceAgeCanvas.sprites[IceAgeCanvas.loadingScreenSprites[i]].release();
          IceAgeCanvas.sprites[IceAgeCanvas.loadingScreenSprites[i]] = null;
        }
      }
    }
  }

  public static String insertNbsp(int replaceChar, String text) {
    if (text == null) {
      return text;
    }
    // Only mode 2 changes text. An ordinary space before ?, +, -, !, :, ;, % or $ becomes U+00A0,
    // so the sign stays attached to the word before it.
    if (replaceChar == 2) {
      text = Platform.replaceAll(text, " ?", "\u00a0?");
      text = Platform.replaceAll(text, " +", "\u00a0+");
      text = Platform.replaceAll(text, " -", "\u00a0-");
      text = Platform.replaceAll(text, " !", "\u00a0!");
      text = Platform.replaceAll(text, " :", "\u00a0:");
      text = Platform.replaceAll(text, " ;", "\u00a0;");
      text = Platform.replaceAll(text, " %", "\u00a0%");
      text = Platform.replaceAll(text, " $", "\u00a0$");
    }
    return text;
  }

  public static int getCellSprite(int actX, int actY) {
    short[] cell = IceAgeCanvas.layouts[actX][actY];
    // Returns cell[5], which drawCell uses as the sprite slot.
    return cell[5];
  }

  public static void setCellFlags(int actX, int actY, int depth, int height, int flags) {
    // Writes cell[16], cell[15] and cell[14] in one call. In the flags word, bit 0 enables the
    // cell (isCellEnabled) and bit 1 makes it drawn (drawCell); for example, 3 does both.
    short[] cell = IceAgeCanvas.layouts[actX][actY];
    cell[16] = (short) depth;
    cell[15] = (short) height;
    cell[14] = (short) flags;
  }
}
