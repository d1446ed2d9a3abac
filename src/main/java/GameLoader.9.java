public final class GameLoader extends GameState{
   public static void processTurnCommands(){
      pendingTouchX=pendingTouchY=pendingTouchId=-1;
      // Resyncs the queue whenever the two counts differ.
      if(tileLayerActorCount!=actorCount) resetQueue(tileLayerActorCount,tileLayerActorCount,0);
      int i;
      if((i=activeIndex)==-1) return;
      switch(getState(i)){
         case 0x00:
         if((i=GameCanvas.getPressedKey())==0x0b||i==0x05) MenuScreens.drawStepItem(0x32/*50*/,2,-1);
         return;
         case 0x01:
         case 0x02:
            selectTarget(0x33/*51*/,0,2,0,-1);
            // Actions are only picked by stamina when the actor's slot 14 is set, and never in
            // demo mode.
            if(actorTable[activeIndex][0x0e/*14*/]!=-1) i=2;
            else i=1;
            if(i!=1){
               if(!demoMode){
                  if(!hasStamina(0)){
                     if(!hasStamina(1)) moveCursorVertical();
                     else actionIndex=0;
                    }
                  else if(!hasStamina(1)) actionIndex=1;
                 }
              }
            if(GameCanvas.getPressedKey()==0x13) MenuScreens.drawStepItem(0x33/*51*/,0,-1);
            pendingTouchX=0x34/*52*/;pendingTouchY=0;pendingTouchId=actionIndex;
            if((i=GameCanvas.getPressedKey())==11||i==5) MenuScreens.drawStepItem(0x34/*52*/,0,actionIndex);
            if(hasDetails(actionIndex)){pendingTouchX=0x34/*52*/;pendingTouchY=0x07;pendingTouchId=actionIndex;
               if((i=GameCanvas.getPressedKey())==11||i==5){centerX=0x96/*150*/;centerY=0x91/*145*/;MenuScreens.drawStepItem(0x34/*52*/,7,actionIndex);}
              }
            i=actionIndex;
            if(!demoMode && hasPendingSlot(i)){
               int current=activeIndex;
               if(quantityRemaining(i)>=0){
                  int j=0;
                  if(actorTable[current][0x0e/*14*/]!=-1){
                     if(i==0) j=-22;
                     else if(i==1) j=27;
                    }
                  // The offset is nonzero only when the actor's slot 14 is set: -22 for action 0,
                  // 27 for action 1, and 0 otherwise.
                  selectTarget(0x34/*52*/,10,12,j,i);
                  pendingTouchX=0x34/*52*/;pendingTouchY=0x0a;pendingTouchId=actionIndex;
                  if(GameCanvas.getPressedKey()==0x06) MenuScreens.drawStepItem(0x34/*52*/,0x0a,actionIndex);
                 }
              }
            // The tip is shown once; tipShown stays set.
            if(findCurrentSlot()==3 && Hud.getStatus(slotTable[0][0])==1 && !tipShown){tipShown=true;resetMenuStateA();resetMenuStateB();}
         return;
         case 0x03:
         case 0x04:
         if((i=GameCanvas.getPressedKey())==0x0b||i==0x05) MenuScreens.drawStepItem(0x43/*67*/,0x03,-1);
         return;
         default:
         break;
     }
     }
   public static void refreshSelectedActor(){
      if(selectedUnit==null){logMessage(" actor s_move_curObj is null ");return ;}
      /**remember where the selection started**/
      startRow=selectedUnit.tileX;
      startCol=selectedUnit.tileY;
      startFlag=selectedUnit.hasFlag(8192);
      selectedUnit.setFlag(16);
      selectedUnit.setFlag(16384);
      if(modeFlag==0){selectedUnit.resetAnimation();selectedUnit.setAnimation(32);selectedUnit.updateFrame();}
      if(selectedUnit.showsInHud()){Hud.refresh();Hud.showUnit(selectedUnit);}
      if(selectedUnit.isLinked()) Unit.setLinkedUnit(selectedUnit);
      updateActorIcon((groundFlag=isActorOnScreen(selectedUnit)),selectedUnit.tileWidth,selectedUnit.tileHeight);
      if(selectedUnit.showsInHud()){
         focusIconB=getFrameIndex(selectedUnit.tileWidth,selectedUnit.tileHeight,0x0002);
        }
      /**place the focus marker above the actor's bounds**/
      focusX=focusY=0x0000;int i=selectedUnit.frameIndex;
      if(selectedUnit.attachment!=null && selectedUnit.attachment.frame>=0) Unit.getAttachmentBounds(dirtyRect,selectedUnit.attachment);
      else if(i>=0){spriteSheets[selectedUnit.sheetIndex].getFrameBounds(dirtyRect,i,0,0,0x00);}
      // Shift binds looser than plus, so this is the midpoint of left and right edges; left 40 and
      // right 100 give 70.
      focusX=dirtyRect[0]+dirtyRect[0+2]>>1;focusY=dirtyRect[1]-20;
      // Short frames get the marker raised further: top 200 with height 60 puts it at
      // 200-20-25=155, while height 80 gives 175.
      if(dirtyRect[3]-dirtyRect[1]<70) focusY-=0x19/*25*/;else focusY-=5;
      canJump=true;
      if(selectedUnit.isLocked() || selectedUnit.isFixed()) canJump=false;
      actorMoved=false;
     }
   /*keeps the selected actor inside the visible area*/
   public static void scrollViewToActor(){
      if(selectedUnit==null) return;
      int cx=cameraX2,cy=cameraY2,i;
      selectedUnit.getLeft(lifeCounts);
      // Keeps 10 pixels at the left and right; the right edge is checked only when the left is in
      // view. Screen 240, camera 0, right edge 245 gives a camera x of 15.
      i=cameraX2;   if(lifeCounts[0]<i+10)                    cx=lifeCounts[0]-10;
       else{selectedUnit.getRight(lifeCounts);if(lifeCounts[0]>i+GameCanvas.screenWidth()-10)cx=lifeCounts[0]+10-GameCanvas.screenWidth();}
      selectedUnit.getTop(lifeCounts);
      // The top margin is 40 pixels, the bottom 10.
      i=cameraY2;   if(lifeCounts[1]<i+40)           cy=lifeCounts[1]-40;
       else{selectedUnit.getBottom(lifeCounts);if(lifeCounts[1]>i+GameCanvas.screenHeight()-10)cy=lifeCounts[1]+10-GameCanvas.screenHeight();}
      // Scrolls only when a margin was crossed.
      if(cx!=cameraX2 ||cy!=cameraY2) scrollSmooth(600,cx,cy);
     }
   public static boolean tryMoveActor(Unit s_actor,int newInState){
      boolean move;
      if(s_actor==null) return  false;
      s_actor.getType();
      Unit sprRport;
      if((sprRport=Unit.spawn((s_actor).getType()))==null) return false;
      if(s_actor.hasFlag(0x2000)==true) sprRport.stopFloating();
      int s_actorColNum=s_actor.tileX;
      int s_actorRowNum=s_actor.tileY;
      int s_actorNumCol=s_actor.tileWidth;
      int s_actorNumRow=s_actor.tileHeight;
      /**find same-type neighbours on each side**/
      Unit binderA=null;
      Unit binderB=null;
      Unit binderC=null;
      Unit binderD=null;
      for(Unit s_tmp=Unit.firstInGroup(s_actor.groupId);s_tmp!=null;s_tmp=s_tmp.next){
         if(s_tmp==s_actor) continue ;
         if(s_tmp.getType()!=(s_actor.getType())) continue;
         if(s_tmp.tileX==s_actorColNum && s_tmp.tileY==(s_actorRowNum-s_actorNumRow)) binderA=s_tmp;
 else if(s_tmp.tileX==s_actorColNum && s_tmp.tileY==(s_actorRowNum+s_actorNumRow)) binderC=s_tmp;
 else if(s_tmp.tileX==s_actorColNum-s_actorNumCol && s_tmp.tileY==s_actorRowNum) binderB=s_tmp;
 else if(s_tmp.tileX==s_actorColNum+s_actorNumCol && s_tmp.tileY==s_actorRowNum) binderD=s_tmp;
        }
      boolean canSet_down,canSet_right,canSet_left,canSet_up;
      // The up flag tests the area one height below the row; the down flag tests the area above.
      canSet_up=binderC==null && !hasFlagInArea(s_actorColNum,s_actorRowNum+s_actorNumRow,s_actorNumCol,s_actorNumRow);
      canSet_down=binderA==null && !hasFlagInArea(s_actorColNum,s_actorRowNum-s_actorNumRow,s_actorNumCol,s_actorNumRow);
      canSet_right=binderB==null && !hasFlagInArea(s_actorColNum-s_actorNumCol,s_actorRowNum,s_actorNumCol,s_actorNumRow);
      canSet_left=binderD==null && !hasFlagInArea(s_actorColNum+s_actorNumCol,s_actorRowNum,s_actorNumCol,s_actorNumRow);
      // True if any side is free; the branches below pick which one.
      move=canSet_up || canSet_down || canSet_left || canSet_right;
      /**prefer the side opposite an existing neighbour**/
      if(binderA!=null && canSet_up) s_actorRowNum+=s_actorNumRow;
      else if(binderC!=null && canSet_down) s_actorRowNum-=s_actorNumRow;
      else if(binderD!=null && canSet_right) s_actorColNum-=s_actorNumCol;
      else if(binderB!=null && canSet_left) s_actorColNum+=s_actorNumCol;
      else if(canSet_right) s_actorColNum-=s_actorNumCol;
      else if(canSet_left) s_actorColNum+=s_actorNumCol;
      else if(canSet_up) s_actorRowNum+=s_actorNumRow;
      else if(canSet_down) s_actorRowNum-=s_actorNumRow;
      if(move){sprRport.setTilePosition(s_actorColNum,s_actorRowNum);sprRport.updatePosition();}
 else {
         if(sprRport.hasFlag(0x2000)==true) sprRport.stopFloating();
         /**otherwise look for a free area around the screen centre**/
         int x=cameraX2;
         int y=cameraY2;
         int w=GameCanvas.screenWidth();
         int h=GameCanvas.screenHeight();
         x=x+(w>>0x1);
         y=y+(h>>0x1);
         s_actorColNum=tileColumnAt(x,y);
         s_actorRowNum=tileRowAt(x,y);
         if(findEmptyArea(lifeCounts,s_actorColNum,s_actorRowNum,sprRport.tileWidth,sprRport.tileHeight))
         {sprRport.setTilePosition(lifeCounts[0],lifeCounts[1]);sprRport.updatePosition();move=true;}
        }
      if(move){
         // The new unit becomes the selection only when it was placed.
         moveActorToTile(sprRport,newInState);
         refreshSelectedActor();
        }
      return move;
     }

   public static int getFrameIndex(int iw,int ih,int direction){
      int iid=0x0000,eid=0x0000;
      switch(iw){
         case 1:
                if(ih==0x02) {iid=32;eid=20;}
          else if(ih==0x03) {iid=40;eid=23;}
          else {iid=0;eid=18;}
          break;
         case 2:
                if(ih==1) {iid=2;eid=19;}
          else if(ih==2) {iid=4;eid=21;}
          else if(ih==0x03) {iid=8;eid=25;}
          else if(ih==0x04) {iid=34;}
          break;
         case 3:
                if(ih==1) {iid=38;eid=24;}
          else if(ih==2) {iid=6;eid=22;}
          else if(ih==0x03) {iid=10;eid=26;}
          else if(ih==0x04) {iid=14;eid=28;}
          break;
         case 4:
                if(ih==2) {iid=36;}
          else if(ih==3) {iid=12;eid=27;}
          else if(ih==4) {iid=16;eid=29;}
          break;
         default:break;
      }
      switch(direction){
         default:break;
         // Direction 1 takes the frame after the base one; 3x2 gives 7.
         case 0x01:iid++;break;
         // Direction 2 takes the second table; sizes with no entry there (2x4, 4x2, unlisted) give
         // 0.
         case 0x02:iid=eid;break;
        }
      return iid;
     }
   
    private static boolean isActorOnScreen(Unit s_actor){
          if(hasFlagInArea(s_actor.tileX,s_actor.tileY,s_actor.tileWidth,s_actor.tileHeight)) return true;
          return false;
       }
    public static void moveSelectedActor(int x_col,int y_row,boolean isUpdate){
       if(selectedUnit==null) return ;
       // With isUpdate the given row is taken as the bottom row; height 3 and row 10 give top row
       // 8.
       if(isUpdate && (selectedUnit.tileHeight)>0x01) y_row=y_row-(selectedUnit.tileHeight)+0x01;
       // An unchanged position returns early, so actorMoved stays false.
       if(selectedUnit.tileX==x_col && selectedUnit.tileY==y_row) return;
       if(!(selectedUnit==null?false:isAreaFree(x_col,y_row,selectedUnit.tileWidth,selectedUnit.tileHeight)))return;
       if(selectedUnit.showsInHud()){
          // The HUD entry is switched off before the position changes and back on after it.
          selectedUnit.saveState();
          Hud.setUnitActive(selectedUnit,false);
         }
       selectedUnit.setTilePosition(x_col,y_row);
       selectedUnit.updatePosition();actorMoved=true;
       if(selectedUnit.showsInHud()){
          Hud.setUnitActive(selectedUnit,true);
          Hud.showUnit(selectedUnit);
         }
       if(selectedUnit.isLinked()) Unit.setLinkedUnit(selectedUnit);
       updateActorState();
      }
   public static boolean placeActorOnEmptyTile(int newInState, Unit actor) {
      if(actor==null) return false;
      boolean isset=true;
      // Either size missing makes the actor 2x2 before searching.
      if(actor.tileWidth<=0 || actor.tileHeight<=0){Unit _actor=actor;actor.tileWidth=_actor.tileHeight=2;}
      int _x=viewX+(GameCanvas.screenWidth()>>1);
      int _y=viewY+(GameCanvas.screenHeight()>>1);
      // This holds a column, taken at the view centre.
      int _row=tileColumnAt(_x,_y);
      _y=tileRowAt(_x,_y);
      boolean can=findEmptyArea(lifeCounts,_row,_y,actor.tileWidth,actor.tileHeight);
      if(demoMode && isStep(5)){
         can=true;
         Unit s=Unit.byId(spriteTable[23][0]);
         // Places the actor so its right column is 3 left of that unit's column and its bottom row
         // is one below the unit's bottom row; unit at (20,10) with height 2 and a 2x2 actor gives
         // (16,11).
         lifeCounts[0]=s.tileX-(0x03)-actor.tileWidth+1;
         lifeCounts[1]=s.tileY+s.tileHeight-actor.tileHeight+1;
      }
      if(can){actor.setTilePosition(lifeCounts[0],lifeCounts[1]);actor.updatePosition();}
      else{isset=false;logMessage("!! None empty tiles to set actors in Move_SetActorOnEmptyTile( cActor actor ) ");}
      if(isset){
         moveActorToTile(actor,newInState);
         setState(0x03);
         return true;
        }return false;
     }
   private static void moveActorToTile(Unit actor,int isUpdate){
     // Only modes 1 and 2 reactivate the HUD entry.
     if((actor).showsInHud()&&(isUpdate==2||(isUpdate==1))) Hud.setUnitActive(actor,true);
     actor.getCenter(lifeCounts);
     // Writes 300 at the actor's centre, 50 pixels up.
     writeTileLayer(300,lifeCounts[0],lifeCounts[1]-(0x0032/*50*/));
     setSelectedActor(isUpdate,actor);
    }

   /**clears the selection mark from the area where the selection started**/
   public static void drawActorSelection(){
      /*width and height are swapped when flag 0x2000 changed since the selection started*/
      if(selectedUnit.hasFlag(0x2000)!=startFlag){
         clearCellFlagsArea(startRow,startCol,selectedUnit.tileHeight,selectedUnit.tileWidth,0x20);
         return;
        }
      clearCellFlagsArea(startRow,startCol,selectedUnit.tileWidth,selectedUnit.tileHeight,0x20);
     }
   
   public static void resetSelectionState(){
      focusIconA=focusIconB=0x0000;
      if(selectedUnit!=null) selectedUnit.clearFlag(0x0010);
      modeFlag=0;startFlag=false;groundFlag=false;
      startRow=0;startCol=0;canJump=false;actorMoved=false;musicOn=false;
     }public static void clearActorSelection(){
      if(selectedUnit!=null){
         if(selectedUnit.showsInHud()){Hud.setUnitActive(selectedUnit,false);Hud.clearUnit();}
         // Read before release, because selectedUnit is nulled below.
         boolean cng=selectedUnit.isLinked();
         Hud.postEvent(3,selectedUnit.getId());
         // Must run before resetSelectionState, which clears the start row, column and flag this
         // uses.
         drawActorSelection();
         selectedUnit.release();selectedUnit=null;resetSelectionState();
         setState(0);
         MenuScreens.clearFlags(0x0010);
         MenuScreens.clearFlags(0x0020);
         if(cng) Unit.setLinkedUnit((Unit)null);
        }
     }
   
   public static void setSelectedActor(int modeFlag,Unit actor){
       GameState.modeFlag=modeFlag;selectedUnit=actor;
       musicOn=true;}

   public static void updateActorIcon(boolean isConfirm,int num_x,int num_y){if(isConfirm) focusIconA=getFrameIndex(num_x,num_y,0x01);else focusIconA=getFrameIndex(num_x,num_y,0x00);}
   public static void updateActorState(){
      if(selectedUnit!=null){
         boolean onLand=isActorOnScreen(selectedUnit);
         if(groundFlag!=onLand){groundFlag=onLand;updateActorIcon(onLand,selectedUnit.tileWidth,selectedUnit.tileHeight);}
         if(groundFlag) setField(0x12,0x0d,0x0e,0x0000);
         else setField(0x12,0x0d,0x0e,0x03);
        }
     }

    public static void handleNameInput(){
       pendingTouchX=-1;pendingTouchY=-1;pendingTouchId=-1;
       /*cursor blink*/
       if((++coinDelta %20)>=10) cursorVisible=true;
       else cursorVisible=false;int i;
       if((i=GameCanvas.getPressedKey())==0x13) MenuScreens.drawStepItem(0x2a/*42*/,7,-1);
       if((i)==0x12) MenuScreens.drawStepItem(0x2a/*42*/,0x0004,-1);
       // Needs at least one letter.
       if((i)==0x3d&&(pendingTitle.length()>0)) MenuScreens.drawStepItem(0x2a/*42*/,0x000a,-1);
       if((i)==0x3b) MenuScreens.drawStepItem(0x2a/*42*/,0x000e,-1);
       if((i)==0x14) MenuScreens.drawStepItem(0x2a/*42*/,0x0010,-1);
       /*which letter key was pressed*/
       int pos=-1;
       for(int k=0;k<keyOrder.length;k++) if((i)==keyOrder[k]){pos=k;break;}
       // Keys outside keyOrder neither add letters nor update the last key and time.
       if(pos==-1) return;
       long time=System.currentTimeMillis()-lastKeyTime;
       int len=pendingTitle.length();
       boolean init=false;
       // Titles longer than 9 letters take no more input; new letters are only added below 9.
       if(pendingTitle.length()>9) return;
       else{
          String str=pendingTitle;
          if((i)!=titleCount && pendingTitle.length()<9){
                titleIndex=0;
                // showIntro picks the letter as stored, otherwise in lower case.
                pendingTitle=pendingTitle+(GameState.showIntro?letterKeys[pos][titleIndex]:letterKeys[pos][titleIndex].toLowerCase());
                init=true;}
          else if((i)==titleCount){/*same key again: cycle through its letters*/
              // The same key pressed again within 1000 ms replaces the last letter instead of
              // adding one.
              if(time<1000 && pendingTitle.length()>0){
                  // Wraps round the key's letters; with three letters, index 2 goes back to 0.
                  titleIndex=++titleIndex%letterKeys[pos].length;
                  pendingTitle=str.substring(0,str.length()-1);
                  pendingTitle=pendingTitle+(GameState.showIntro?letterKeys[pos][titleIndex]:letterKeys[pos][titleIndex].toLowerCase());
                  init=true;}
              else if(pendingTitle.length()<9){
                  titleIndex=0;
                  pendingTitle=pendingTitle+(GameState.showIntro?letterKeys[pos][titleIndex]:letterKeys[pos][titleIndex].toLowerCase());
                  init=true;}
             }
          if(init) notifyEvent(0x53);
          else notifyEvent(0x4a);
         }
       // Once the title holds 9 letters, the timer and last key are kept unchanged, except for a
       // same-key repeat within a second, so the last letter can still be cycled.
       if(len>=9&&!(time<1000&&len==9&&(i)==titleCount)) return;
       lastKeyTime=System.currentTimeMillis();
       titleCount=(i);
      }

    public static void onLoginStatus(int code,String id){}
    public static void onPostedStatus(int code,String id){}
    public static void onInvitedStatus(int code,String id){}
    public static void setReadyFlags(){hintsOn=tutorialOn=true;}
    public static void enterScreenState(int mask){bestRound=mask;selectedOption=-1;
        switch(bestRound){
         case 0x0006:applyBonuses();return;
         case 0x0002:applyBonuses();return;
         case 0x0008:
         case 0x0009:
         case 0x000a:
          listHeightA=tileMaps[55][38][3]+tileMaps[55][38][6];
          listHeightB=tileMaps[56][20][3]+tileMaps[56][20][6];
          listHeightC=tileMaps[57][14][3]+tileMaps[57][14][6];
          // Scroll limit is list top plus height, less 10 and the content height.
          scrollLimitA=listArea[0]+listArea[3]-10-listHeightA;
          scrollLimitB=listArea[0]+listArea[3]-10-listHeightB;
          scrollLimitC=listArea[0]+listArea[3]-10-listHeightC;
          scrollOffsetA=scrollSpeedA=scrollOffsetB=scrollSpeedB=scrollOffsetC=scrollSpeedC=0;
          scrollingA=scrollingB=scrollingC=false;
          // Mask 9 leaves screenParam unchanged.
          if(bestRound==0x0008 ) screenParam=0x000b;
          else if(bestRound==0x000a) screenParam=0x0003;
          return;
         case 0x0004:
          helpHeight=tileMaps[59][1][3]+tileMaps[59][1][6];
          helpScroll=0;statusText=replaceToken(getText(165),"{%0}",appVersion);
          tileMaps[59][1][16]=0x0000;return;
         case 0x0003:loadGroups(new int[]{1, 5},2,0);
          actionIndex=0x0000;break;
         default:break;
      }
     }
    public static void ensureInitialized(){
       if(!hintShown) renderWorld();
      }
    public static void resetGame(){menuClosed=true;
    menuTimer=0;hintShown=false;MenuScreens.resetMenus();
    Hud.reset();
    bestRound=-1;
     }
    public static String getLabelSuffix(int state){
       String str="/9";
       switch(state){
          case 0:str="/9";break;
          default:break;
         }
       return str;}
 
    private static void applyBonuses(){
        if(actionTable[0]!=1 || actorCount!=2) {loadGroups(new int[]{0x01, 0x09}, 2, 0);currentAction=actionTable[actionIndex];}
        if(queueEnabled) visibleHeight=maxHeight;else visibleHeight=0;
        if(widthEnabled) visibleWidth=maxWidth;else visibleWidth=0;
       }
    
    /***
     * Initializes the screen layout data from the tile maps and hides the
     * menu items that the platform does not support.
     */
    public static void initLevelData(){
        Hud.init();
        hintShown=true;bestRound=0x00;selectedOption=-1;visibleWidth=0;visibleHeight=0;
        touchStart=new int[2];touchEnd=new int[2];
        scrollOffsetA=scrollOffsetB=scrollOffsetC=helpScroll=0;
        networkReady=false;
            if(buttonAreaA==null)buttonAreaA=new int[4];buttonAreaA[0]=tileMaps[53][8][2];buttonAreaA[1]=tileMaps[53][8][3];
        buttonAreaA[2]=tileMaps[53][8][5];buttonAreaA[3]=tileMaps[53][8][6];
            if(buttonAreaB==null)buttonAreaB=new int[4];buttonAreaB[0]=tileMaps[53][16][2];buttonAreaB[1]=tileMaps[53][16][3];
        buttonAreaB[2]=tileMaps[53][16][5];buttonAreaB[3]=tileMaps[53][16][6];
        if(titleArea==null)titleArea=new int[4];titleArea[0]=tileMaps[46][2][2];titleArea[1]=tileMaps[46][2][3];
        titleArea[2]=tileMaps[46][2][5];titleArea[3]=tileMaps[46][2][6];
        if(listArea==null)listArea=new int[4];listArea[0]=tileMaps[54][9][2];listArea[1]=tileMaps[54][9][3];
        listArea[2]=tileMaps[54][9][5];listArea[3]=tileMaps[54][9][6];
        listHeightA=tileMaps[55][38][3]+tileMaps[55][38][6];
        listHeightB=tileMaps[56][32][3]+tileMaps[56][32][6];
        listHeightC=tileMaps[57][14][3]+tileMaps[57][14][6];
        helpHeight=tileMaps[59][1][3]+tileMaps[59][1][6];
        if(helpArea==null) helpArea=new int[4];
        helpArea[0]=tileMaps[54][12][2];helpArea[1]=tileMaps[54][12][3];
        helpArea[2]=tileMaps[54][12][5];helpArea[3]=tileMaps[54][12][6];
        helpAreaHeight=helpArea[3];
        clearPendingQueue();
        clearPendingFor(0x2d/*45*/);
        tryDispatchEvent(6+73,1);
        loadGroups(new int[]{0x05, 0x08, 0x0b, 0x0e, 0x16, 0x14},6,0);
        // A missing, empty or "0" URL-SUPPORT property marks queue entry 5.
        if(GameCanvas.midlet.getAppProperty("URL-SUPPORT")==null||GameCanvas.midlet.getAppProperty("URL-SUPPORT").equals("0")||GameCanvas.midlet.getAppProperty("URL-SUPPORT").equals("")) markQueue(5);
        if(!Capabilities.isAvailable())markQueue(22);
        // Setting the value to twice the screen width hides those items.
        if(GameCanvas.midlet.getAppProperty("URL-SUPPORT")==null||GameCanvas.midlet.getAppProperty("URL-SUPPORT").equals("0")||GameCanvas.midlet.getAppProperty("URL-SUPPORT").equals("")){setField(0x2b,5,0x02,GameCanvas.screenWidth()<<1);setField(0x2b,6,0x02,GameCanvas.screenWidth()<<1);setField(0x2b,7,0x02,GameCanvas.screenWidth()<<1);}
        setField(0x2d,7,0x02,GameCanvas.screenWidth()<<1);
        setField(0x2d,8,0x02,GameCanvas.screenWidth()<<1);
        setField(0x2b,24,0x02,GameCanvas.screenWidth()<<1);
        if(!Capabilities.isExtendedAvailable()){setField(0x2b,24,0x02,GameCanvas.screenWidth()<<1);setField(0x2b,25,0x02,GameCanvas.screenWidth()<<1);}
        int air=spriteSheets[0x12/*18*/].getFrameWidth(0x14/*20*/)>>1;
        if(!Capabilities.isAvailable()){setField(0x2b,22,0x02,GameCanvas.screenWidth()<<1);setField(0x2b,23,0x02,GameCanvas.screenWidth()<<1);setField(0x2b,24,0x02,GameCanvas.screenWidth()<<1);
            // Without the capability, items 5 to 16 are shifted by half of frame 20's width.
            for(int pos=0x05;pos<=0x10;pos++){tileMaps[0x002b][pos][0x03]+=air;}
         }
     }

    /***
     * Closes the data store, clears all menu flags, releases the world when
     * not in demo mode and resets the canvas state.
     */
    public static void cleanup() {
        try {
            // Errors on close are ignored so the rest of the cleanup still runs.
            DataStore.close();
        } catch (Exception e) {
        }        
        MenuScreens.clearFlags(0x00FF);
        // The world is kept in demo mode.
        if(!demoMode) releaseWorld();
        GameCanvas.currentState=-1;
       }
}
