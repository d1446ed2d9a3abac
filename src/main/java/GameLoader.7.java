import javax.microedition.lcdui.Image;

public final class GameLoader extends GameState {
      private static void drawTopMenu()
      {
               int i3 = 0;
               int j = countPlacedActors();

                // Clears the strip from the top down to 5 above item 40.
                int extH = GameState.tileMaps[8][40][3] - 5;
            GameCanvas.fillRect(GameCanvas.screenGraphics, 0, 0, GameCanvas.getScreenWidth(), extH);

             // vertical offset of the actor rows; fewer rows are shifted down by whole row heights
             int bfBar1Y = GameState.phaseTimer * GameCanvas.getScreenHeight() / GameState.levelCount
                     + (5 - countPlacedActors()) * GameState.barHeight2;
                  if (GameState.phaseTimer != 6) {

                      GameState.drawElementAt(8, 37, bfBar1Y);

                        // Uses the same kind filter as countPlacedActors, so i3 counts only the
                        // rows that are shown.
                        for(int tb =  0; GameState.actorTable != null && tb < GameState.actorTable.length; tb++)
                        {
                         int L = Hud.getActorKind(GameState.actorTable[tb][0]);
                          if(L<= 3 && L >= 0)
                            {
                                  // Stops at the capped count, so at most five rows are drawn.
                                  if (i3 >= countPlacedActors()) {
                                      break;
                                  }
                                  // The focus marker is drawn before its row, so the row is drawn
                                  // over it.
                                  if (38 == GameState.menuOption && GameState.focusIndex3 == i3 )
                                  {
                                       int hx = GameState.tileMaps[8][39][2];
                                     int hy = GameState.tileMaps[8][39][3] + bfBar1Y + i3 * GameState.barHeight2;
                                 GameState.spriteSheets[9].draw(GameCanvas.screenGraphics, 61, hx, hy, 0);
                                 }
                                  renderMenuItems(8, 39, 39, 0, bfBar1Y + i3 * GameState.barHeight2, tb, -1);
                               i3++;
                            }
                       }
                  }

                  MenuScreens.getFacing();

               for (int l = 40; l <= 43; l++) {
            // items 42 and 43 are only shown in phase 2 while actors are placed
            if (GameState.phase == 2 && j != 0 || l != 43 && l != 42) {
                      short tType;
            if ((tType = GameState.tileMaps[8][l][0]) == 3) {
                      String s = null;
                       // Only item 43 gets text, the actor count, and only when it is above zero.
                       // Other text items pass null.
                       if(l == 43 ){
                         if(j > 0 ){
                         s = j + "";
                         }
                      }
                       GameState.drawTextOutlined(GameCanvas.screenGraphics, s, 8, l, 0, 0);
            }
                else if (tType == 2) {
                      GameState.drawTile(GameCanvas.screenGraphics, 8, l, false, 0, 0);
                  }
            else if (tType == 1)
                  {
                  boolean flag1 = l == GameState.menuOption;
                  if (l == 40) {
                      if (flag1) {
                          GameState.logMessage((new StringBuilder()).append("=================   k_Main_ui_task  s_iPressedMenu   == ").append(GameState.menuOption).toString());
                      }
                  }
                   GameState.drawTileVariant(GameCanvas.screenGraphics, 8, l, flag1, false, 0, 0);
                 }
            }
            }
      }

      private static void drawToolsMenu()
      {
               int bfToolsMaxId = 58;

               // isVillageReady can set canPause. It is called first, so a ready village leaves
               // the limit at 58.
               if(!isVillageReady() && !GameState.canPause)
                   bfToolsMaxId = 59;
              for (int i = 45; i <= bfToolsMaxId; i++) {
             int bfToolsSpacing;
                     // Items 57 and 58 are drawn with no spacing offset and skip the strip fill.
                     if(i!=57 && i!= 58) {
                         // The chest item is skipped while there are no chest contents.
                         if (i == 56 && (GameState.chestBuffer == null || GameState.chestTotal <= 0))
                             continue;
                        // Spacing is barSize * height / levelCount; for example, 2 * 320 / 8 = 80.
                        bfToolsSpacing = GameState.barSize * GameCanvas.getScreenHeight() / GameState.levelCount;
                        int extH = GameState.tileMaps[8][45][3] - 10;
                        GameCanvas.fillRect(GameCanvas.screenGraphics, 0, 0, GameCanvas.getScreenWidth(), extH);
                     } else {
                        MenuScreens.getFacing();
                        bfToolsSpacing = 0;
                     }

                short tType;
                   if ((tType = GameState.tileMaps[8][i][0]) == 3) {
                       GameState.drawTextOutlined(GameCanvas.screenGraphics, null, 8, i, 0, bfToolsSpacing);
                    } else if (tType == 2) {
                       GameState.drawTile(GameCanvas.screenGraphics, 8, i, false, 0, bfToolsSpacing);
                    } else if (tType == 1) {
                        boolean flag = i == GameState.menuOption;
                        if (i == 40) {
                            if (flag) {
                                GameState.logMessage((new StringBuilder()).append("=================   k_Main_ui_tools  s_iPressedMenu   == ").append(GameState.menuOption).toString());
                            }
                        }

                        // The action marker appears only on the current action's item, and only
                        // while sliderMax is 3.
                        if( i == GameState.actionTable[GameState.actionIndex] && GameState.sliderMax == 3 )
                        {
                            int dx = GameState.tileMaps[8][i][2];
                            int dy = GameState.tileMaps[8][i][3];

                     GameState.spriteSheets[9].draw(GameCanvas.screenGraphics, 60, dx ,dy + bfToolsSpacing  , 0);
                       }

                    // Tool items are always drawn unhighlighted.
                    GameState.drawTileVariant(GameCanvas.screenGraphics, 8, i, false, false, 0, bfToolsSpacing);
                 }

             }
            MenuScreens.getFacing();
      }

      public static void updateMissionUi()
      {

        // Nothing is drawn once the game is finished.
        if (GameState.finished) return;
                if(GameState.eventFlagU)
                {
           int unlocked = (( GameState.getRankLevel(0) << 1 )- 1);
             if (unlocked < 0)
                        unlocked = 0;
                    unlocked += 8;
                    for(int i = 0; i <= 36; i++) {

               // Odd items 9 to 17 unlock two per rank. Rank 0 gives 8 and hides all five; rank 3
               // gives 13 and shows 9, 11 and 13.
               if (((i == 9) || (i == 11) || i == 13 || i == 15 || i == 17) && i > unlocked)
                    continue;

                if ((i == 34 ) || ( i == 35) || ( i == 36))
                    continue;
                   if((i == 26 || i == 27 || i == 28 ) && !GameState.extraItemsVisible)
                        continue;

                    short tType;
                 if ((tType = GameState.tileMaps[8][i][0]) == 3)
                {
                    String v = null;
                    switch (i)
                    {
                        case 2:
                            v = MenuScreens.formatNumber(Hud.getStatValue(2));
                            break;
                        case 5:
                            v = MenuScreens.formatNumber(Hud.getStatValue(3));
                            break;
                        case 23:
                            v = Integer.toString(Hud.getStatValue(0));
                            break;
                        case 24:
                            // applyHudItem can change currentValue, so it is checked again before
                            // drawing. The percentage needs a non-zero Hud.maxValue; stat 45 of 60
                            // gives 75.
                            if (Hud.currentValue > 0)
                                 Hud.applyHudItem(GameCanvas.hudItemKey);
                            if (Hud.currentValue > 0 )
                            {
                                  v = MenuScreens.joinWithSeparator("%", Integer.toString( Hud.getStatValue(1) * 100 / Hud.maxValue) );
                                  GameState.drawTextOutlined(GameCanvas.screenGraphics, v, 8, i, 0,  0);
                            }
                            // Skips the shared draw below, so item 24 is drawn at most once and
                            // not at all when currentValue is 0.
                            continue;
                    case 33:
                  v = Hud.getActorKind(GameState.lastChoice) + "";
                  break;
                        case 36	:
                                v = ""+0;
                                 break;
                default:
                break;
                    }

                    // The title is first tried with field 7 set to 1. If that still takes more
                    // than one line, it is retried with 0. If it still wraps, it is drawn with
                    // solid drawing on, and that flag is turned off again at once.
                    if (i == 19) {
                             setField(8, i, 7,  1);

                            String s = GameState.gameTitle;
                            int nbLines = countLines(8, i, s);
                        if (nbLines > 1) {
                                setField(8, i, 7,  0);

                               nbLines = countLines(8, i, s);
                            if (nbLines > 1) {
                                GameState.solidDrawEnabled = true;
                                        GameState.drawTextOutlined(GameCanvas.screenGraphics,  s,  8, i, 0,  0 );
                               GameState.solidDrawEnabled = false;
                            } else {
                                GameState.drawTextOutlined(GameCanvas.screenGraphics,   s,  8, i, 0,  0);
                                }
                        }else{
                            GameState.drawTextOutlined(GameCanvas.screenGraphics,   s,  8, i, 0,  0);
                        }
                    } else {
                            GameState.drawTextOutlined(GameCanvas.screenGraphics, v, 8, i, 0, 0);
                        }
                   }
                 else if (tType == 2){
                    switch(i)
                    {
                    // Item 20 is not drawn by itself; item 21 passes both ids to setHudSlot
                    // together with the percentage.
                    case 20:
                               break;
                    case 21:
                             Hud.setHudSlot(8, 20, 21, 0, 0, Hud.getStatValue(1) * 100 / Hud.maxValue);
                         break;
                    default:
                            GameState.drawTile(GameCanvas.screenGraphics, 8, i, false, 0, 0);
                            break;
                    }
                  }
                  else if (tType == 1)
                {
                if(i== 29 && GameState.demoMode)
                        continue;
                boolean flag = i == GameState.menuOption;
                if (i == 40)
                {  if (flag)
                    {  GameState.logMessage((new StringBuilder()).append("=================   k_Main_ui_Mission  s_iPressedMenu   == ").append(GameState.menuOption).toString());
                     }
                    }
                int id = 0;
                // The pressed item 18 gets an offset of 2, in the same argument the tools menu
                // uses for its vertical spacing.
                if( i == 18 && flag)
                    id = 2;
                GameState.drawTileVariant(GameCanvas.screenGraphics, 8, i, flag, false, 0, id);
                }
                }
           }

           if(GameState.eventFlagV && (GameState.bonusTable == null || GameState.pendingAction == 9216 || GameState.pendingAction == 9217))
           {
       // For pending actions 9216 and 9217, only the tools menu is drawn.
       if (GameState.pendingAction != 9216 && GameState.pendingAction != 9217)
                 drawTopMenu();

                         drawToolsMenu();

          MenuScreens.getFacing();
   }
         if(GameState.showScore)
          {
    // A hidden score clears showScore and returns before drawing.
    if (GameState.scoreHidden) {
        GameState.showScore = false;
         return;
      }
    drawTileAt(1, 3,  9245,  0, 50);
  }

      }

   /**
    * Counts actor rows of kind 0 to 3. A null table gives 0, and the result is capped at 5 to
    * match the five row slots of the top bar.
    */
   public static int countPlacedActors() {
       int currentcount = 0;
            for(int tb =  0; GameState.actorTable != null && tb < GameState.actorTable.length; tb++)
            {
                 int L = Hud.getActorKind(GameState.actorTable[tb][0]);
          if(L<= 3 && L >= 0)
                currentcount++;
           }
      if(currentcount > 5)
        currentcount = 5;
        return currentcount;
  }

public static void resetMenuStateA()
{
  // Only phases 1 and 3 reset to 0, and only phase 3 also clears the timer.
  if (GameState.phase == 3 || GameState.phase == 1)
   {
    if (GameState.phase == 3)
      GameState.phaseTimer = 0;
    GameState.phase = 0;
   }
}
public static void resetMenuStateB()
{
  // Only sliderMax 1 and 3 reset, and event 82 is dispatched only when a reset happens.
  if (GameState.sliderMax == 3 || GameState.sliderMax == 1)
   {
    if (GameState.sliderMax == 3)
      GameState.barSize = 0;
    GameState.sliderMax = 0;
    GameState.tryDispatchEvent(82, 1);
   }
}

/**
 * Incremental loader run once per call. pathCount selects the step in cellOffsets, and sizeLimit
 * counts progress inside that step. A step is finished when sizeLimit reaches
 * cellStates[pathCount]. The last step, the one before focusIndex, sets isDirty instead of
 * advancing.
 */
public static void processLoadSteps2() {
  GameState.updateLayerAnimations(4);
  if (!GameState.isDirty) {
  try {
    if (GameState.pathCount < GameState.cellOffsets.length) {
      int j = GameState.sizeLimit;
      int i = GameState.cellOffsets[GameState.pathCount];
      switch (i) {

        case 0: // '\0'
          GameState.logMessage("Init game map");
          // hintX 7 initialises cell flags. Every other mode rebuilds the layout and clears the
          // cursor and cheat state.
          if (GameState.hintX == 7) {
            GameState.initCellFlags();
          }else {
                refreshLayout();
                GameState.cursorLimit = 0;
                GameState.cursorY = 0;
                GameState.cheatEnabled = false;
            }
           GameState.sizeLimit++;
          break;

        case 1: // '\001'
          GameState.logMessage("Init game actors");
          if (GameState.hintX == 7) {
            GameState.runTurn();
          }
          GameState.sizeLimit++;
          break;

        case 2: // '\002'
          GameState.logMessage("read rms");
          boolean pendingReady = MenuScreens.isPendingReady();
          boolean stepExit = MenuScreens.checkStepExit();
          // Saved records are read only outside demo mode and when both checks pass. Otherwise
          // updateFall runs, and it also runs when f4 is absent.
          if (pendingReady && stepExit && !GameState.demoMode) {

            boolean valid;
            // Each record's payload is read from byte 8. The buffer is set to null after each
            // record is parsed so that only one record is held at a time.
            if (!(valid = MenuScreens.isValidRecord(GameState.compressedData = GameCanvas.loadRecord("iceagevillagef2", "Pursuit")))) {
                  GameState.logMessage("Loading RMS chest... !hasRecord" + !valid);
            } else {
              int offset = readIntArray(GameState.chestCounts, 1, GameState.compressedData, 8);
              // readIntArray returns the offset after what it read, so the sections must be read
              // in this order.
              offset = readIntArray(GameState.buildingGrid, 2, GameState.compressedData, offset);
              int count;
              if ((count = GameCanvas.readCount(GameState.compressedData, offset)) > 0) {
                // Skips the 4-byte count that readCount just read.
                offset += 4;
                readIntArray(GameState.chestItems = new int[count][2], 2, GameState.compressedData, offset);
              }
              GameState.compressedData = null;
            }
            if (!(valid = MenuScreens.isValidRecord(GameState.compressedData = GameCanvas.loadRecord("iceagevillagef3", "Pursuit")))) {
                  GameState.logMessage("Loading RMS chest... !hasRecord" + !valid);
            } else {
              readIntArray(GameState.actorTable, 2, GameState.compressedData, 8);
              GameState.compressedData = null;
            }
            if (!(valid = MenuScreens.isValidRecord(GameState.compressedData = GameCanvas.loadRecord("iceagevillagef5", "Pursuit")))) {
                  GameState.logMessage("Loading RMS chest... !hasRecord" + !valid);
            } else {
              // Eleven sections read back to back; each starts where the previous one ended.
              int l4 = MenuScreens.readRecordSection(0, GameState.compressedData, 8);
              int i5 = MenuScreens.readRecordSection(1, GameState.compressedData, l4);
              int i3 = MenuScreens.readRecordSection(2, GameState.compressedData, i5);
              int k3 = MenuScreens.readRecordSection(3, GameState.compressedData, i3);
              int j5 = MenuScreens.readRecordSection(4, GameState.compressedData, k3);
              int i6 = MenuScreens.readRecordSection(5, GameState.compressedData, j5);
              int j6 = MenuScreens.readRecordSection(6, GameState.compressedData, i6);
              int k6 = MenuScreens.readRecordSection(7, GameState.compressedData, j6);
              int l6 = MenuScreens.readRecordSection(8, GameState.compressedData, k6);
              int i7 = MenuScreens.readRecordSection(9, GameState.compressedData, l6);
              MenuScreens.readRecordSection(10, GameState.compressedData, i7);
              GameState.compressedData = null;
            }
            // Runs after the f5 sections are read and before the f4 flags are read.
            MenuScreens.runCurrentStep();
            if (valid = MenuScreens.isValidRecord(GameState.compressedData = GameCanvas.loadRecord("iceagevillagef4", "Pursuit"))) {
              // f4 uses fixed offsets: flags at bytes 8, 9, 26 and 31, and a 4-byte choice at byte
              // 27.
              GameState.isNightTime = readBoolean(GameState.compressedData, 8);
              GameState.isSnowEnabled = readBoolean(GameState.compressedData, 9);
              GameState.isHudActive = readBoolean(GameState.compressedData, 26);
              GameState.lastChoice = Hud.lookupChoice(GameCanvas.readCount(GameState.compressedData, 27));
              GameState.hasSpecialItem = readBoolean(GameState.compressedData, 31);
              GameState.compressedData = null;
            } else {
                  GameState.logMessage("Loading RMS chest... !hasRecord" + !valid);
              MenuScreens.updateFall();
            }
          }
          else
          {
            MenuScreens.updateFall();
          }
          // The name and password are set only once, both from gameTitle.
          if(GameState.anonymousName == null)
            {
                try{

                    GameState.anonymousName =  GameState.gameTitle;
                    GameState.anonymousPass =  GameState.gameTitle;

                }
                catch(Exception ex)
                {
                    GameState.logMessage("==========   loading_loadRms  ==========  CreateAnonymousName error");

                    GameState.anonymousName =  GameState.gameTitle ;
                    GameState.anonymousPass = GameState.gameTitle;

                    GameState.logException(ex);
                }

                GameState.logMessage("==========   loading_loadRms  ==========  s_Anonymous_Name = " + GameState.anonymousName);
                // The log shows "***" in place of the password.
                GameState.logMessage("==========   loading_loadRms  ==========  s_Anonymous_Pass = " + (GameState.anonymousPass != null ? "***" : null));
            }
          GameState.sizeLimit++;
          break;

        case 3: // '\003'
          GameState.logMessage("Begin Space frame");
          GameState.sizeLimit++;
          break;

        case 4: // '\004'
          GameState.logMessage("Load array");
          // This step does not advance sizeLimit itself.
          processLoadSteps();
          break;

        case 5: // '\005'
          GameState.logMessage("Load Sprite");

           int sl5 = 0;
          // up to three sprites per call
          for (int k5 = 0; k5 < 3; k5++) {
            if (GameState.sizeLimit < GameState.cellStates[GameState.pathCount]) {
              // The sprite resource is opened only at the start of the step, so a step resumed in
              // a later call reuses the open resource.
              if (GameState.sizeLimit == 0) {
                GameCanvas.beginResource("/7");
              }
              // Skips ids that already have a sheet, so a repeated or resumed pass does not load
              // them twice.
              for (sl5 = GameState.cellStates[GameState.pathCount]; GameState.sizeLimit < sl5 && GameState.spriteSheets[GameState.pendingLayers[GameState.sizeLimit]] != null; GameState.sizeLimit++)
                ;
              if (GameState.sizeLimit < sl5) {
                // Sheet 1 is released before any sprite id of 170 or above is loaded.
                if (GameState.spriteSheets[1] != null && GameState.pendingLayers[GameState.sizeLimit] >= 170) {
                  GameState.spriteSheets[1].dispose();
                  GameState.spriteSheets[1] = null;
                }
                if (GameState.spriteSheets[GameState.pendingLayers[GameState.sizeLimit]] == null) {
                  GameState.logMessage((new StringBuilder()).append(" Loading sprite ").append(GameState.pendingLayers[GameState.sizeLimit]).append(" ...").toString());
                  // Ids in set C are skipped without loading, and each still uses one of the three
                  // slots of this call.
                  if (GameState.containsIdC(GameState.pendingLayers[GameState.sizeLimit])) {
                    GameState.logMessage((new StringBuilder()).append("ffffffffffffffffffffffffaaaaaaaaafffffffffffff==").append(GameState.pendingLayers[GameState.sizeLimit]).toString());
                    GameState.sizeLimit++;
                    continue;
                  }
                    // When mapLayerA exists, candidate sprites are loaded only if they are in set
                    // B.
                    if (GameState.mapLayerA == null || !GameState.isCandidateSprite(GameState.pendingLayers[GameState.sizeLimit])) {
                      byte abyte2[] = GameCanvas.loadBytes(GameState.pendingLayers[GameState.sizeLimit]);
                      GameState.spriteSheets[GameState.pendingLayers[GameState.sizeLimit]] = new Sprite();
                      GameState.spriteSheets[GameState.pendingLayers[GameState.sizeLimit]].load(abyte2);
                      // Sheets with a cell flag go to releaseItems; all others refresh their item
                      // slot.
                      if (GameState.hasCellFlag(GameState.pendingLayers[GameState.sizeLimit])) {
                        releaseItems(GameState.spriteSheets[GameState.pendingLayers[GameState.sizeLimit]], true);
                      } else {
                        MenuScreens.refreshItemSlot(GameState.pendingLayers[GameState.sizeLimit]);
                      }
                    }
                    else if (GameState.containsIdB(GameState.pendingLayers[GameState.sizeLimit])) {
                      byte abyte3[] = GameCanvas.loadBytes(GameState.pendingLayers[GameState.sizeLimit]);
                      GameState.spriteSheets[GameState.pendingLayers[GameState.sizeLimit]] = new Sprite();
                      GameState.spriteSheets[GameState.pendingLayers[GameState.sizeLimit]].load(abyte3);
                      if (GameState.hasCellFlag(GameState.pendingLayers[GameState.sizeLimit])) {
                        releaseItems(GameState.spriteSheets[GameState.pendingLayers[GameState.sizeLimit]], true);
                      } else {
                        MenuScreens.refreshItemSlot(GameState.pendingLayers[GameState.sizeLimit]);
                      }
                    }
                }
                GameState.sizeLimit++;
              }
              // The resource closes once. On the next pass the check above fails because the step
              // is complete.
              if (GameState.sizeLimit == sl5) {
                GameCanvas.endResource();
              }
            }
          }
          break;

        case 6: // '\006'
          GameState.logMessage("Load image");
          if (GameState.sizeLimit < GameState.cellStates[GameState.pathCount]) {
            byte abyte4[] = GameCanvas.loadBytes(GameState.sizeLimit);
            // no image table is set up, so this store throws and is reported by the handler below
            ((Object[]) null)[GameState.sizeLimit] = new ImageHolder(Image.createImage(abyte4, 0, abyte4.length));
            GameState.sizeLimit++;
          }
          if (GameState.sizeLimit == GameState.cellStates[GameState.pathCount]) {
            GameCanvas.endResource();
          }
          break;

        case 7: // '\007'
          GameState.logMessage("Load tile map");
          if(GameState.itemsCounted){
            loadStepResources();
          }else{
            loadStepResources();
          }
          break;

        case 8: // '\b'
          GameState.logMessage("Load actor data");

            GameState.isFullVersion();

            byte actorData[] = null;
            int pos = 0;

                GameCanvas.beginResource("/5");
                actorData = GameCanvas.loadBytes(0);
                GameCanvas.endResource();
                if (actorData != null && actorData.length > 0) {
                            // each record: a length byte followed by that many little-endian shorts
                            while(pos < actorData.length) {
                                     short[][] data = new short[1][];

                            // The length byte is read signed, so a record can hold at most 127
                            // shorts.
                            data[0] = new short[actorData[pos++]];

                            for (int z = 0; z < data[0].length; ++z) {
                            // Java evaluates the left operand first, so the low byte is read
                            // before the high byte. Only the low byte is masked, so the sign comes
                            // from the high byte: bytes 0x34, 0x12 give 0x1234 = 4660.
                            data[0][z] = (short)((actorData[pos++] & 255) + (actorData[pos++] << 8));
                        }

                        // The first short of every record is its type. Unknown types are read and
                        // then ignored.
                        switch (data[0][0]) {

                            case 1:
                            case 2:
                            case 4:
                                Unit.applyActorData(data[0][0], data[0]);
                                break;
                            case 6:
                                    // Type 6 passes field 6 as an extra id.
                                    short id = data[0][6];
                                Unit.applyActorData(data[0][0], id, data[0]);
                                break;
                            case 9:
                                Unit.applyActorData(data[0][0], data[0]);
                                break;
                            case 10:
                                Unit.applyActorData(data[0][0], data[0]);
                                break;

                            case 200:
                                short[] ds = data[0];
                               GameState.damageTable = new short[10];
                                 GameState.damageTable[0] = ds[2];
                                 GameState.damageTable[1] = ds[3];
                                 GameState.damageTable[2] = ds[4];
                                 GameState.damageTable[3] = ds[5];
                                 GameState.damageTable[4] = ds[6];
                                 GameState.damageTable[5] = ds[7];
                                 GameState.damageTable[6] = ds[8];
                                 GameState.damageTable[7] = ds[9];
                                 // Two derived entries: [8] = [4] + [6] and [9] = [7] - [5]. With
                                 // [4]=10, [6]=3, [5]=2 and [7]=8 they are 13 and 6. This needs a
                                 // record of at least 10 shorts.
                                 GameState.damageTable[8] = (short)(
                                      GameState.damageTable[4] +
                                     GameState.damageTable[6]);
                               GameState.damageTable[9] = (short)(-GameState.damageTable[5] +
                                     GameState.damageTable[7]);
                                  break;

                            case 201:
                                short[] ds2 = data[0];
                                // The X and Y lists grow together, and only the X length is
                                // checked. Both must keep the same length, so neither may be grown
                                // alone.
                                if (GameState.cameraX4 == null || GameState.pendingCount
                                      >= GameState.cameraX4.length)
                                {
                                      GameState.cameraX4 = Hud.growArray(
                                          GameState.cameraX4);
                                         GameState.cameraY3 = Hud.growArray(
                                          GameState.cameraY3);
                                   }
                               GameState.cameraX4[GameState.pendingCount] = ds2[2];
                               GameState.cameraY3[GameState.pendingCount] = ds2[3];
                                GameState.pendingCount++;
                               break;

                case 203:

                 // A value of 25000 in field 4 makes this a mouse position record. Any other value
                 // goes to Unit as actor data.
                 if(data[0][4] == 25000)
                {
                     short ss1[] = data[0];
                       GameState.mouseX = ss1[2];
                      GameState.mouseY = ss1[3];
                  }
                else
              Unit.applyActorData(data[0][0], data[0]);

                break;

                default :
                break;
                        }
                    }
                }
                GameState.sizeLimit++;
            break;
        case 9: // '\t'
          GameState.logMessage("End Space Frame");
          GameState.sizeLimit++;
          break;

        case 10: // '\n'
          GameState.logMessage("Load font");
          loadDataSets();
          GameState.sizeLimit++;
          break;

        case 11: // '\013'
          GameState.logMessage("Load text");
          GameState.sizeLimit++;
          break;

        case 12: // '\f'
          GameState.logMessage("Load sound");
          initGameState();
          GameState.sizeLimit++;
          break;

        case 13: // '\r'
          GameState.logMessage("Load gui");
          GameState.sizeLimit++;
          break;

        case 14: // '\016'
          GameState.logMessage("Read JAD Params");
          GameState.sizeLimit++;
          break;

        case 16: // '\020'
          GameState.logMessage("Init before load actor");
          if (GameState.hintX == 7) {
            Hud.resetHud();
            MenuScreens.resetAudioState();
            GameState.isBusy = true;

               initEntries();
            GameState.pendingCount = 0;
            // Clears the point lists so that type 201 records append from index 0. Only hintX 7
            // does this; hintX 9 keeps the existing lists.
            GameState.cameraX4 = new int[10];
            GameState.cameraY3 = new int[10];
            GameState.mouseX   = 0;
            GameState.mouseY   = 0;
          } else if (GameState.hintX == 9) {
            Hud.resetHud();
              MenuScreens.resetAudioState();
               GameState.isBusy = true;
            initEntries();

          }
          GameState.sizeLimit++;
          break;

        case 17: // '\021'
          GameState.logMessage("load module mapping...");
          GameState.sizeLimit++;
          break;
        case 18: // '\022'
          boolean flag2 = false;

            if(GameState.getDifficultyLevel() == 0 || GameState.getDifficultyLevel() >= 4 ){
            flag2 = true;
          }

          // Only difficulty 0 and levels of 4 or more load timers. For any other level, sizeLimit
          // is not advanced, so this step runs again on later calls.
          if (flag2) {
            GameState.logMessage("==========  map data reday,  goint to load timer =============");
            GameState.pendingTimer = -1;
            if (GameState.getDifficultyLevel() == 0 ) {
                // Difficulty 0 starts busy at itemCount; every other level starts at 0.
                GameState.busy = GameState.itemCount  ;
            }
            else
                GameState.busy = 0;
            if (GameState.getDifficultyLevel() >=4) {

                if (GameState.getDifficultyLevel() == 4 )
                      GameState.timerValues = Hud.parseTimers(GameState.scoreText);
                 else{
                    // Levels above 4 index messageLines from 0; level 6 reads messageLines[1].
                    int optIdx = GameState.getDifficultyLevel() - 4 - 1;
                    GameState.timerValues = Hud.parseTimers(GameState.messageLines[optIdx]);
              }
            } else if (GameState.getDifficultyLevel() == 1 ) {
              GameState.logMessage("==========  Village_GetVillageType() == VILLAGE_TYPE_FRIEND =============");

              if (GameState.optionLabels != null) {
                int itemIndex = -1;

                      if( (itemIndex = Hud.findOptionIndex((String) null)) != -1)
                         GameState.timerValues = Hud.parseTimers(GameState.optionLabels[itemIndex]);

                       else
                         GameState.timerValues = new long[4];

                  }
                  else {
                GameState.timerValues = new long[4];
                  }
                 }
              else if (GameState.timerValues == null) {
              GameState.timerValues = new long[4];
            }
            GameState.logMessage("==========  load timer finish =============");
            GameState.pendingTimer = -1;

           GameState.isFullVersion() ;
          GameState.sizeLimit++;
          break;
          } else {
              long timeOffset = GameState.timeOffset;
          }
          break;
           default:
          GameState.logMessage((new StringBuilder()).append("Loading_LoadStep: Unknown loading step ").append(GameState.pathCount).append("!").toString());
          break;
      }
      // Adds the units done in this call to the running total; for example, j = 2 and a new
      // sizeLimit of 5 adds 3.
      GameState.loadedBytes += GameState.sizeLimit - j;
      // A step that increments only once finishes only when its cellStates entry is 1 or less.
      if (GameState.sizeLimit >= GameState.cellStates[GameState.pathCount]) {
        if (GameState.pathCount + 1 < GameState.focusIndex) {
          GameState.pathCount++;
          GameState.sizeLimit = 0;
        } else {
          GameState.isDirty = true;
        }
      }
    }
    // Runs once the current step's count is reached, including the final step. Each of the four
    // maps loads only while still missing, so later passes reload nothing, and all four share one
    // open of "/4".
    if (GameState.sizeLimit >= GameState.cellStates[GameState.pathCount] && (GameState.tileMaps[22] == null || GameState.tileMaps[12] == null || GameState.tileMaps[24] == null
        || GameState.tileMaps[25] == null)) {
      GameCanvas.beginResource("/4");
      if (GameState.tileMaps[22] == null) {
        GameState.loadTiles(22);
      }
      if (GameState.tileMaps[12] == null) {
        GameState.loadTiles(12);
      }
      if (GameState.tileMaps[24] == null) {
        GameState.loadTiles(24);
      }
      if (GameState.tileMaps[25] == null) {
        GameState.loadTiles(25);
      }
      GameCanvas.endResource();
    }
  } catch (Exception exception) {
    GameState.logMessage("Exception during loading at step " + GameState.pathCount);
    GameState.logException(exception);
  }
  }
  if (GameState.isDirty) {
    GameState.isFullVersion();
    // The session counter is raised and saved once per session, and only for hintX 7.
    if (GameState.hintX == 7 && !GameState.sessionStarted) {
      GameState.sessionId++;
      GameState.saveOptions();
      GameState.sessionStarted = true;
    }
    if (GameState.isSkipping) {
      GameState.clearMenuPending();
      // Sheets 11 and 168 must already be loaded here.
      int ai[] = {
          GameState.spriteSheets[11].getFrameX(52), GameState.spriteSheets[11].getFrameY(52), GameState.spriteSheets[11].getFrameX(53), GameState.spriteSheets[11].getFrameY(53),
          GameState.spriteSheets[11].getFrameX(54), GameState.spriteSheets[11].getFrameY(54), GameState.spriteSheets[11].getFrameX(55), GameState.spriteSheets[11].getFrameY(55),
          GameState.spriteSheets[168].getFrameX(0x42), GameState.spriteSheets[168].getFrameY(0x42)
      };

             GameState.fontBold.applyLayout(GameState.charSet, ai);
    }
    GameState.setMode(GameState.hintX, false,false);
    GameState.awaitingReset = true;
  }
}

      /**
       * The village is ready at level 6 or above with state 40001 above zero. A state of exactly 4
       * also sets canPause, which is never cleared here.
       */
      public static boolean isVillageReady() {
        boolean flag = false;
        flag = (Hud.getLevelValue() >= 6 && getStateById(40001) > 0);
    if (flag && getStateById(40001) == 4)
        GameState.canPause = true;
        return flag;
      }
}
