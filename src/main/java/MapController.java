/**
 * Runs the shop screen, the opening of the village map's 14x7-cell blocks, tap picking on the map,
 * and menu button dispatch, all as static methods over shared static fields of IceAgeCanvas. The
 * shop is set up by startLevel, stepped each frame by updateLevelFrame and drawn by drawAllLayers.
 * Button hits are first recorded in selectedCol, selectedRow and selectedSlot by dispatchAction,
 * and then executeAction runs them, queues a message and clears the record. Map blocks are flagged
 * in slotsReady: expandGroup clears a flag and rebuilds the edge tiles of the 30x30 big layer
 * around that block. canSelectItem and isAreaFree answer from the same flags. Text helpers format
 * durations and numbers for the current language.
 */
final class MapController {

    /**
     * Draws upgrade list entry i at screen point (i2, i3). The pet sprite comes from column 1 of
     * the petData row that slotIndexMap gives. Four modules of the player's own sprite are layered
     * over it, all at one shared scale. drawItemCell calls this for element 5 while upgradeMode is
     * on, so buildAvailableList must already have filled slotIndexMap for this index.
     */
    private static void drawUnitIcon( int i, int i2, int i3 ) {
        int i4 = IceAgeCanvas.slotIndexMap[ i ];
        int i5 = IceAgeCanvas.petData[ i4 ][ 1 ];
        // Sprite id 0, negative ids and ids past the end of sprites draw nothing. So does a sprite
        // slot that is still null, checked next.
        if ( i5 <= 0 || i5 >= IceAgeCanvas.sprites.length ) {
            return;
        }
        if ( IceAgeCanvas.sprites[ i5 ] == null ) {
            return;
        }
        boolean z = false;
        int i6 = 0;
        // A flipped player draws animation 1 instead of 0. It also inverts every module flip
        // worked out below, so the icon faces the way the player does.
        if ( IceAgeCanvas.player.isFlipped() ) {
            z = true;
            i6 = 0 + 1;
        }
        // Frame, flags and offsets all come from frame 0 of the chosen animation. Bits 1 and 2 of
        // flags mirror each module's x and y position in the loop.
        int frame = IceAgeCanvas.sprites[ i5 ].getArgument( i6, 0 );
        int flags = IceAgeCanvas.sprites[ i5 ].getState( i6, 0 );
        int offsetX = IceAgeCanvas.sprites[ i5 ].getAnimFrameOffsetX( i6, 0 );
        int offsetY = IceAgeCanvas.sprites[ i5 ].getAnimFrameOffsetY( i6, 0 );
        // The player's spriteOffset palette is set for each part, and currentPalette (i8) is put
        // back after it, so the shared sprite keeps its palette for other draws.
        int i7 = IceAgeCanvas.player.spriteOffset;
        int owner = IceAgeCanvas.player.getSlotIndex();
        int i8 = IceAgeCanvas.sprites[ owner ].currentPalette;
        boolean z2 = false;
        if ( IceAgeCanvas.sprites[ i5 ].getFModuleFlags( frame, 0 ) != 0 ) {
            z2 = true;
        }
        if ( z ) {
            z2 = !z2;
        }
        // The rect of the owner's first part, flipped when z2 is set, sizes the icon. calcScale is
        // given a 90 by 95 box and the rect's width and height, and its result is held to 32..65.
        // For example, a fit of 80 is used as 65 and a fit of 20 as 32.
        IceAgeCanvas.sprites[ owner ].getRect( IceAgeCanvas.rect, VillageObject.slotTypeA( 0 ), 0, 0, 0, z2 ? 1 : 0 );
        int calcScale = GameScreen.calcScale( 90, 95, IceAgeCanvas.rect[ 2 ] - IceAgeCanvas.rect[ 0 ], IceAgeCanvas.rect[ 3 ] - IceAgeCanvas.rect[ 1 ] );
        if ( calcScale > 65 ) {
            calcScale = 65;
        } else if ( calcScale < 32 ) {
            calcScale = 32;
        }
        // Opened here and closed by endDialog after the loop, so every part below is drawn inside
        // this scaled pass. The offsets are still scaled by hand as calcScale / 100.
        GameScreen.beginDialog( calcScale );
        // Moves the icon left by calcScale percent of tile width times half the player width. For
        // example, scale 50, tile width 20 and player width 4 give -50*20*2/100 = -20.
        int tileWidth = ( ( ( -calcScale ) * GameWorld.getTileWidth() ) * ( IceAgeCanvas.player.getWidth() >> 1 ) ) / 100;
        // Pet row 12 is drawn 25 px down and every other row 15 px down.
        int i9 = 15;
        if ( i4 == 12 ) {
            i9 = 25;
        }
        IceAgeCanvas.sprites[ i5 ].draw( Platform.graphics, i6, 0, i2 + tileWidth, i3 + i9, IceAgeCanvas.sprites[ i5 ].getState( 0, 0 ) );
        // Each of the four parts uses slotTypeA(i10) of the owner sprite. It is placed at module
        // i10 of the pet frame, mirrored by flags, scaled, and shifted by the frame's own scaled
        // offset.
        for ( int i10 = 0; i10 < 4; i10++ ) {
            int partX = IceAgeCanvas.sprites[ i5 ].getFModuleX( frame, i10 );
            int partY = IceAgeCanvas.sprites[ i5 ].getFModuleY( frame, i10 );
            boolean z3 = false;
            if ( IceAgeCanvas.sprites[ i5 ].getFModuleFlags( frame, i10 ) != 0 ) {
                z3 = true;
            }
            if ( z ) {
                z3 = !z3;
            }
            if ( ( flags & 1 ) != 0 ) {
                partX = 0 - partX;
            }
            if ( ( flags & 2 ) != 0 ) {
                partY = 0 - partY;
            }
            int i11 = ( partX * calcScale ) / 100;
            int i12 = ( partY * calcScale ) / 100;
            int slotTypeA = VillageObject.slotTypeA( i10 );
            IceAgeCanvas.sprites[ owner ].setPalette( i7 );
            IceAgeCanvas.sprites[ owner ].draw( Platform.graphics, slotTypeA, 0, i11 + ( i2 + tileWidth + ( ( offsetX * calcScale ) / 100 ) ), i12 + ( i3 + i9 + ( ( offsetY * calcScale ) / 100 ) ), z3 ? 1 : 0 );
            IceAgeCanvas.sprites[ owner ].setPalette( i8 );
        }
        GameScreen.endDialog();
    }

    /**
     * Draws layout 9, elements 0..6 while paused and 0..8 otherwise. Before that, tile flags (9,2)
     * and (9,3) are set from focusMode: mode 0 turns 2 off and 3 on, mode 1 turns both on, and any
     * other mode leaves them as they were.
     */
    private static void initMainLayer() {
        int i;
        if ( GameController3.isPaused() ) {
            i = 0 + 4 + 2;
        } else {
            i = 0 + 4 + 4;
        }
        if ( IceAgeCanvas.focusMode == 0 ) {
            GameController.toggleTileFlag( 9, 2, false );
            GameController.toggleTileFlag( 9, 3, true );
        } else if ( IceAgeCanvas.focusMode == 1 ) {
            GameController.toggleTileFlag( 9, 2, true );
            GameController.toggleTileFlag( 9, 3, true );
        }
        drawLayer( 9, 0, i, 0, 0, -1, -1 );
    }

    /**
     * Out-of-range indices and blocks already open return at once. A block is therefore opened,
     * and its tiles rebuilt, only on the first call.
     */
    public static void expandGroup( int i ) {
        if ( i < 0 || i >= IceAgeCanvas.slotsReady.length || !IceAgeCanvas.slotsReady[ i ] ) {
            return;
        }
        IceAgeCanvas.logMessage( "expand : " + i );
        IceAgeCanvas.slotsReady[ i ] = false;
        // Runs after the flag is cleared, so the tile rebuild and later isGroupCollapsed checks
        // already see the block as open.
        refreshGroup( i );
    }

    /**
     * Any index outside slotsReady counts as collapsed. This includes the -1 that cellIndex gives
     * for points off the map, which is how isAreaFree refuses such corners.
     */
    public static boolean isGroupCollapsed( int i ) {
        if ( i < 0 || i >= IceAgeCanvas.slotsReady.length ) {
            return true;
        }
        return IceAgeCanvas.slotsReady[ i ];
    }

    /**
     * Opens the block under each stored path point, sampled half a tile to the right of the point.
     * Points off the map give cellIndex -1, which expandGroup ignores.
     */
    static void expandVisibleGroups() {
        int tileWidth = GameWorld.getTileWidth() >> 1;
        for ( int i = 0; i < IceAgeCanvas.pathCount; i++ ) {
            expandGroup( cellIndex( GameWorld.worldToTileX( IceAgeCanvas.pathX[ i ] + tileWidth, IceAgeCanvas.pathY[ i ] ), GameWorld.worldToTileY( IceAgeCanvas.pathX[ i ] + tileWidth, IceAgeCanvas.pathY[ i ] ) ) );
        }
    }

    /**
     * -1 means no block is picked. updateInteraction treats hoverIndex >= 0 as a picked block that
     * a commit can open.
     */
    public static void clearSelectedCell() {
        IceAgeCanvas.hoverIndex = -1;
    }

    /**
     * Empties the path and keeps fresh arrays of 10. Unlike clearPointList, the arrays stay
     * allocated, and addPoint grows them by 10 when they fill.
     */
    static void resetPointList() {
        IceAgeCanvas.pathCount = 0;
        IceAgeCanvas.pathX = new int[ 10 ];
        IceAgeCanvas.pathY = new int[ 10 ];
    }

    /**
     * Falls back to the first two rows, cells 0..5, for when the list is scrolled at or above its
     * top. lastIndex is then capped to the tab's item count, and on tab 1 to listSize. For
     * example, 4 items turn lastIndex 5 into 3, and an empty tab leaves it at -1.
     */
    private static void clampPageRange() {
        IceAgeCanvas.visibleRows = 2;
        IceAgeCanvas.firstIndex = 0;
        IceAgeCanvas.lastIndex = IceAgeCanvas.firstIndex + ( IceAgeCanvas.visibleRows * 3 ) - 1;
        if ( IceAgeCanvas.lastIndex >= IceAgeCanvas.categoryCounts[ getCurrentTab() ] ) {
            IceAgeCanvas.lastIndex = IceAgeCanvas.categoryCounts[ getCurrentTab() ] - 1;
        }
        if ( getCurrentTab() == 1 && IceAgeCanvas.lastIndex >= IceAgeCanvas.listSize ) {
            IceAgeCanvas.lastIndex = IceAgeCanvas.listSize - 1;
        }
        // On pointer release at the top, with no sale cells on this tab, the list offset snaps
        // back to 0.
        if ( Platform.isPointerReleased() && IceAgeCanvas.firstIndex == 0 && IceAgeCanvas.pageCounts[ getCurrentTab() ] <= 0 ) {
            IceAgeCanvas.tabScrollY = 0;
        }
    }

    /**
     * Looks for presses on elements 0..8 of layout 9 at no offset and handles confirm and back for
     * them. Slot -1 means these buttons belong to no grid slot.
     */
    private static void openPanelMenu() {
        dispatchAction( 9, 0, 8, 0, 0, -1 );
    }

    /**
     * Fills flagSlots with the layout 12 elements that shop cell i shows; drawItemCell then walks
     * elements 1..23 of it. The item id comes from the current tab's source: dataIds on tab 0,
     * listIds on tab 1, and the tab's itemTable range on the others.
     */
    private static void buildItemFlags( int i ) {
        int aggregateItemId;
        if ( getCurrentTab() == 0 ) {
            if ( IceAgeCanvas.dataCount <= 0 ) {
                return;
            }
            aggregateItemId = IceAgeCanvas.dataIds[ i ];
        } else if ( getCurrentTab() == 1 ) {
            aggregateItemId = IceAgeCanvas.listIds[ i ];
        } else {
            aggregateItemId = IceAgeCanvas.itemTable[ MissionController.slotRangeStart[ getCurrentTab() ] + i ][ 0 ];
        }
        int typeOf = typeOf( aggregateItemId );
        // Called only for its side effect. getItemCost sets cellKind, which picks the price
        // element 11, 12 or 13 below.
        getItemCost( aggregateItemId );
        // A new 24-entry array on every call, so flags from the cell drawn before never carry
        // over.
        IceAgeCanvas.flagSlots = new boolean[ 24 ];
        IceAgeCanvas.flagSlots[ 6 ] = true;
        IceAgeCanvas.flagSlots[ 5 ] = true;
        if ( typeOf == 9 ) {
            IceAgeCanvas.flagSlots[ 16 ] = true;
            IceAgeCanvas.flagSlots[ 17 ] = true;
        }
        // The cell under the grid cursor, while the grid has focus, uses element 2 instead of 1.
        if ( i == IceAgeCanvas.gridCursor + IceAgeCanvas.gridOffset && IceAgeCanvas.focusMode == 1 ) {
            IceAgeCanvas.flagSlots[ 2 ] = true;
        } else {
            IceAgeCanvas.flagSlots[ 1 ] = true;
        }
        // A locked slot adds elements 3 and 4 and stops here, so it shows no price and no elements
        // 10 or 14.
        if ( IceAgeCanvas.slotDisabled[ i ] ) {
            IceAgeCanvas.flagSlots[ 3 ] = true;
            IceAgeCanvas.flagSlots[ 4 ] = true;
            return;
        }
        IceAgeCanvas.flagSlots[ 10 ] = true;
        IceAgeCanvas.flagSlots[ 14 ] = true;
        // In each type, cellKind picks the price element: 5 gives 13, 2 gives 12 and any other
        // gives 11. Types 3 and 9 choose only between 12 and 11.
        switch ( typeOf ) {
            case 2:
                IceAgeCanvas.flagSlots[ 7 ] = true;
                IceAgeCanvas.flagSlots[ 8 ] = true;
                if ( IceAgeCanvas.cellKind == 5 ) {
                    IceAgeCanvas.flagSlots[ 13 ] = true;
                    return;
                } else if ( IceAgeCanvas.cellKind == 2 ) {
                    IceAgeCanvas.flagSlots[ 12 ] = true;
                    return;
                } else {
                    IceAgeCanvas.flagSlots[ 11 ] = true;
                    return;
                }
            case 3:
                if ( IceAgeCanvas.getItemCategory( aggregateItemId ) == 2 ) {
                    IceAgeCanvas.flagSlots[ 7 ] = true;
                    IceAgeCanvas.flagSlots[ 8 ] = true;
                }
                if ( IceAgeCanvas.cellKind == 2 ) {
                    IceAgeCanvas.flagSlots[ 12 ] = true;
                } else {
                    IceAgeCanvas.flagSlots[ 11 ] = true;
                }
                // Item itemTable[89] with an actor of it already on the map drops the price (11)
                // and element 14 and shows element 15 instead.
                if ( aggregateItemId == IceAgeCanvas.itemTable[ 89 ][ 0 ] && ActorStats.countActors( aggregateItemId ) > 0 ) {
                    IceAgeCanvas.flagSlots[ 11 ] = false;
                    IceAgeCanvas.flagSlots[ 14 ] = false;
                    IceAgeCanvas.flagSlots[ 15 ] = true;
                    return;
                }
                return;
            case 4:
                IceAgeCanvas.flagSlots[ 9 ] = true;
                if ( IceAgeCanvas.cellKind == 5 ) {
                    IceAgeCanvas.flagSlots[ 13 ] = true;
                    return;
                } else if ( IceAgeCanvas.cellKind == 2 ) {
                    IceAgeCanvas.flagSlots[ 12 ] = true;
                    return;
                } else {
                    IceAgeCanvas.flagSlots[ 11 ] = true;
                    return;
                }
            case 5:
                IceAgeCanvas.flagSlots[ 7 ] = false;
                IceAgeCanvas.flagSlots[ 8 ] = false;
                if ( IceAgeCanvas.cellKind == 5 ) {
                    IceAgeCanvas.flagSlots[ 13 ] = true;
                } else if ( IceAgeCanvas.cellKind == 2 ) {
                    IceAgeCanvas.flagSlots[ 12 ] = true;
                } else {
                    IceAgeCanvas.flagSlots[ 11 ] = true;
                }
                // The pet already in use, selectedListIndex, loses its price and elements 8, 10
                // and 14 and shows element 23 instead.
                if ( IceAgeCanvas.selectedListIndex == i ) {
                    IceAgeCanvas.flagSlots[ 8 ] = false;
                    IceAgeCanvas.flagSlots[ 13 ] = false;
                    IceAgeCanvas.flagSlots[ 12 ] = false;
                    IceAgeCanvas.flagSlots[ 11 ] = false;
                    IceAgeCanvas.flagSlots[ 10 ] = false;
                    IceAgeCanvas.flagSlots[ 14 ] = false;
                    IceAgeCanvas.flagSlots[ 23 ] = true;
                    return;
                }
                return;
            case 9:
                if ( IceAgeCanvas.cellKind == 2 ) {
                    IceAgeCanvas.flagSlots[ 12 ] = true;
                    return;
                } else {
                    IceAgeCanvas.flagSlots[ 11 ] = true;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Works out scrollMin, the lowest value tabScrollY may take for category i. The count used is
     * categoryCounts[i], or listSize on tab 1. visibleRows is also overwritten as a side effect.
     */
    public static void updateScrollLimit( int i ) {
        int i2 = IceAgeCanvas.categoryCounts[ i ];
        boolean z = false;
        if ( getCurrentTab() == 1 ) {
            i2 = IceAgeCanvas.listSize;
        }
        // Rows needed are the item count divided by 3 and rounded up: 7 items need 3 rows, 6 items
        // need 2.
        if ( i2 % 3 == 0 ) {
            z = true;
        }
        // A list that fits in 3 * (1 - pageCounts) items never scrolls. With no sale cells that is
        // 3 items, and with one sale cell it is 0.
        if ( i2 <= 3 * ( 1 - IceAgeCanvas.pageCounts[ getCurrentTab() ] ) ) {
            IceAgeCanvas.scrollMin = 0;
        } else {
            if ( z ) {
                IceAgeCanvas.visibleRows = i2 / 3;
            } else {
                IceAgeCanvas.visibleRows = ( i2 / 3 ) + 1;
            }
            // scrollMin = scrollMax - rows * (shopCellHeight + 5) - pageCounts * cellStep. For
            // example, scrollMax 300 and 4 rows of height 95 with no sales give 300 - 400 = -100.
            IceAgeCanvas.scrollMin = ( IceAgeCanvas.scrollMax - ( IceAgeCanvas.visibleRows * ( IceAgeCanvas.shopCellHeight + 5 ) ) ) - ( IceAgeCanvas.pageCounts[ getCurrentTab() ] * IceAgeCanvas.cellStep );
        }
        // When the list is shorter than the view the result comes out positive. It is held at 0,
        // so tabScrollY can't move.
        if ( IceAgeCanvas.scrollMin > 0 ) {
            IceAgeCanvas.scrollMin = 0;
        }
    }

    /**
     * ORs a tile id's mask with mask i2 and turns the union back into a tile id. Ids 0, 1, 2, 3, 4
     * and 9 carry masks 5, 9, 6, 10, 0 and 15, and any other id is returned unchanged. Unions map
     * back as 0→4, 5→0, 6→2, 9→1, 10→3 and 15→9, and every other union also gives 9. For example,
     * tile 4 with mask 6 gives 2, while tile 0 with mask 6 gives union 7 and so 9.
     */
    private static int mapTileVariant( int i, int i2 ) {
        int i3;
        switch ( i ) {
            case 0:
                i3 = 5;
                break;
            case 1:
                i3 = 9;
                break;
            case 2:
                i3 = 6;
                break;
            case 3:
                i3 = 10;
                break;
            case 4:
                i3 = 0;
                break;
            case 9:
                i3 = 15;
                break;
            default:
                return i;
        }
        int i4 = i2 | i3;
        int i5 = 9;
        switch ( i4 ) {
            case 0:
                i5 = 4;
                break;
            case 5:
                i5 = 0;
                break;
            case 6:
                i5 = 2;
                break;
            case 9:
                i5 = 1;
                break;
            case 10:
                i5 = 3;
                break;
            case 15:
                i5 = 9;
                break;
            default:
                break;
        }
        return i5;
    }

    /**
     * Clips drawing to element (i, i2): values 2 and 3 are x and y, values 5 and 6 are width and
     * height. drawFullScreen undoes it.
     */
    public static void drawRegion( int i, int i2 ) {
        Platform.setClip( GameController.getTileValue( i, i2, 2 ), GameController.getTileValue( i, i2, 3 ), GameController.getTileValue( i, i2, 5 ), GameController.getTileValue( i, i2, 6 ) );
    }

    /**
     * Appends the point sArr[2], sArr[3] to the path. When clearPointList left the arrays null it
     * creates them, and when they are full it grows both by 10. Only pathX's length is checked, so
     * pathX and pathY must stay the same length.
     */
    static void addPoint( short[] sArr ) {
        if ( IceAgeCanvas.pathX == null || IceAgeCanvas.pathCount >= IceAgeCanvas.pathX.length ) {
            IceAgeCanvas.pathX = GameScreen.growIntArray( IceAgeCanvas.pathX, 10 );
            IceAgeCanvas.pathY = GameScreen.growIntArray( IceAgeCanvas.pathY, 10 );
        }
        IceAgeCanvas.pathX[ IceAgeCanvas.pathCount ] = sArr[ 2 ];
        IceAgeCanvas.pathY[ IceAgeCanvas.pathCount ] = sArr[ 3 ];
        IceAgeCanvas.pathCount++;
    }

    /**
     * Only the tiles are rebuilt. Any caller that wants the block open must clear its slotsReady
     * flag itself, as expandGroup does.
     */
    public static void refreshGroup( int i ) {
        rebuildTilesAround( i );
    }

    /**
     * Formats milliseconds as at most two units, largest first, from days, hours, minutes and
     * seconds. Each unit uses singular or plural text: 1027/1026 for days, 1025/1024 for hours,
     * 1029/1028 for minutes, 1038/1037 for seconds. Negative input is treated as 0. For example,
     * 90061000 ms gives 1 day and 1 hour.
     */
    public static String formatDuration( long j ) {
        if ( j < 0 ) {
            j = 0;
        }
        String str = "";
        int i = (int) ( j / 86400000 );
        int i2 = (int) ( ( j % 86400000 ) / 3600000 );
        int i3 = (int) ( ( j % 3600000 ) / 60000 );
        int i4 = (int) ( ( j % 60000 ) / 1000 );
        // i5 counts the places used so far. It stops the output at two, counting units printed and
        // zero units that follow a printed one.
        int i5 = 0;
        if ( i > 0 ) {
            if ( i == 1 ) {
                str = str + concat3( i + "", " ", IceAgeCanvas.getText( 1027 ) );
            } else {
                str = str + concat3( i + "", " ", IceAgeCanvas.getText( 1026 ) );
            }
            i5++;
        }
        if ( i2 > 0 ) {
            if ( i5 > 0 ) {
                str = str + " ";
            }
            if ( i5 > 0 && IceAgeCanvas.language == 17 ) {
                if ( i2 == 1 ) {
                    str = str + concat3( i2 + "", " ", IceAgeCanvas.getText( 1025 ) );
                } else {
                    str = str + concat3( i2 + "", " ", IceAgeCanvas.getText( 1024 ) );
                }
            } else if ( i2 == 1 ) {
                str = str + concat3( i2 + "", " ", IceAgeCanvas.getText( 1025 ) );
            } else {
                str = str + concat3( i2 + "", " ", IceAgeCanvas.getText( 1024 ) );
            }
            i5++;
        } else if ( i5 > 0 ) {
            i5++;
        }
        if ( i5 < 2 && i3 > 0 ) {
            if ( i5 > 0 ) {
                str = str + " ";
            }
            if ( i5 > 0 && IceAgeCanvas.language == 17 ) {
                if ( i3 == 1 ) {
                    str = str + concat3( i3 + "", " ", IceAgeCanvas.getText( 1029 ) );
                } else {
                    str = str + concat3( i3 + "", " ", IceAgeCanvas.getText( 1028 ) );
                }
            } else if ( i3 == 1 ) {
                str = str + concat3( i3 + "", " ", IceAgeCanvas.getText( 1029 ) );
            } else {
                str = str + concat3( i3 + "", " ", IceAgeCanvas.getText( 1028 ) );
            }
            i5++;
        } else if ( i5 > 0 ) {
            i5++;
        }
        if ( i5 < 2 && i4 > 0 ) {
            if ( i5 > 0 ) {
                str = str + " ";
            }
            if ( i5 > 0 && IceAgeCanvas.language == 17 ) {
                if ( i4 == 1 ) {
                    str = str + concat3( i4 + "", " ", IceAgeCanvas.getText( 1038 ) );
                } else {
                    str = str + concat3( i4 + "", " ", IceAgeCanvas.getText( 1037 ) );
                }
            } else if ( i4 == 1 ) {
                str = str + concat3( i4 + "", " ", IceAgeCanvas.getText( 1038 ) );
            } else {
                str = str + concat3( i4 + "", " ", IceAgeCanvas.getText( 1037 ) );
            }
        } else if ( i5 == 0 ) {
            if ( i4 == 1 ) {
                str = str + concat3( i4 + "", " ", IceAgeCanvas.getText( 1038 ) );
            } else {
                str = str + concat3( i4 + "", " ", IceAgeCanvas.getText( 1037 ) );
            }
        }
        return str;
    }

    /**
     * True for the sprite elements whose drawing is scaled by the actorAlpha that setCursorTarget
     * computes: (5,10), (8,28), (12,5), (22,4), (23,9), (25,3), (35,2) and (52,2). Callers wrap
     * the draw in beginScale/endScale only for these, and only when actorAlpha isn't 100.
     */
    public static boolean hasSpecialAction( int i, int i2 ) {
        boolean z = false;
        switch ( i ) {
            case 5:
                if ( i2 == 10 ) {
                    z = true;
                }
                break;
            case 8:
                if ( i2 == 28 ) {
                    z = true;
                }
                break;
            case 12:
                switch ( i2 ) {
                    case 5:
                        z = true;
                        break;
                    default:
                        break;
                }
                break;
            case 22:
                switch ( i2 ) {
                    case 4:
                        z = true;
                        break;
                    default:
                        break;
                }
                break;
            case 23:
                switch ( i2 ) {
                    case 9:
                        z = true;
                        break;
                    default:
                        break;
                }
                break;
            case 25:
                switch ( i2 ) {
                    case 3:
                        z = true;
                        break;
                    default:
                        break;
                }
                break;
            case 35:
                if ( i2 == 2 ) {
                    z = true;
                }
                break;
            case 52:
                if ( i2 == 2 ) {
                    z = true;
                }
                break;
            default:
                break;
        }
        return z;
    }

    /**
     * For each tab button, the average of rectBuf[1] and rectBuf[3] from its layout 11 rect goes
     * into iArr. columnEdges[k] takes middle k+1 and columnCenters[k] the average of middles k and
     * k+1. For example, middles 10, 30 and 50 give centres 20 and 40 and edges 30 and 50.
     * columnEdges must therefore be shorter than tabButtons.
     */
    private static void computeColumnBounds() {
        int[] iArr = new int[ GameConstants.tabButtons.length ];
        for ( int i = 0; i < GameConstants.tabButtons.length; i++ ) {
            GameController.applyArrayOffset( IceAgeCanvas.rectBuf, 11, GameConstants.tabButtons[ i ], false );
            iArr[ i ] = ( IceAgeCanvas.rectBuf[ 1 ] + IceAgeCanvas.rectBuf[ 3 ] ) / 2;
        }
        for ( int i2 = 0; i2 < IceAgeCanvas.columnEdges.length; i2++ ) {
            IceAgeCanvas.columnEdges[ i2 ] = iArr[ i2 + 1 ];
            IceAgeCanvas.columnCenters[ i2 ] = ( iArr[ i2 ] + iArr[ i2 + 1 ] ) / 2;
        }
    }

    /**
     * Returns the item's position within its own tab. For category 1 that is its index in a
     * freshly rebuilt listIds; for categories 2..5 it is its offset from slotRangeStart. A miss or
     * any other category gives -1. Rebuilding listIds here also replaces the tab 1 list that other
     * code reads.
     */
    public static int findItemSlot( int i ) {
        int s = IceAgeCanvas.getItemCategory( i );
        if ( s == 1 ) {
            buildAvailableList();
            for ( int i3 = 0; i3 < IceAgeCanvas.listIds.length; i3++ ) {
                if ( IceAgeCanvas.listIds[ i3 ] == i ) {
                    return i3;
                }
            }
            return -1;
        }
        if ( s > 1 && s <= 5 ) {
            for ( int i4 = MissionController.slotRangeStart[ s ]; i4 <= MissionController.slotRangeEnd[ s ]; i4++ ) {
                if ( IceAgeCanvas.itemTable[ i4 ][ 0 ] == i ) {
                    return i4 - MissionController.slotRangeStart[ s ];
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Joins a value and its unit in the order the language needs. For "%" the number is str2 and
     * comes after the sign only in language 11 ("%50"); otherwise the sign goes last ("50%"). For
     * other units, language 2 puts a space between str and str2, language 17 puts str2 first with
     * no space, and all other languages give str then str2.
     */
    public static String joinLocalized( String str, String str2 ) {
        String str3 = null;
        if ( str == "%" || str.equals( "%" ) ) {
            if ( IceAgeCanvas.language == 11 ) {
                str3 = str + "" + str2;
            } else {
                str3 = str2 + "" + str;
            }
        } else if ( IceAgeCanvas.language == 2 ) {
            str3 = str + " " + str2;
        } else if ( IceAgeCanvas.language == 17 ) {
            str3 = str2 + str;
        } else {
            str3 = str + "" + str2;
        }
        return str3;
    }

    /**
     * Counts the blocks whose slotsReady is false, which are the blocks opened so far.
     */
    public static int countCollapsedGroups() {
        int i = 0;
        for ( int i2 = 0; i2 < IceAgeCanvas.slotsReady.length; i2++ ) {
            if ( !IceAgeCanvas.slotsReady[ i2 ] ) {
                i++;
            }
        }
        return i;
    }

    /**
     * Turns a block index into the x of its first cell, since blocks are 14 cells wide. For
     * example, on a map 70 wide (5 blocks a row), index 7 is block column 2, so x is 28.
     */
    public static int indexToX( int i ) {
        return ( i % ( IceAgeCanvas.mapInfo[ 2 ] / 14 ) ) * 14;
    }

    /**
     * Text for text element (i, i2) of a shop cell showing item i3. Only layout 12 has cases, so
     * any other layout gives "". An item whose row getItemField can't find also gives "".
     */
    public static String buildDescription( int i, int i2, int i3 ) {
        String str = "";
        int typeOf = typeOf( i3 );
        int itemField = getItemField( i3, 100 );
        if ( itemField < 0 ) {
            return str;
        }
        switch ( i ) {
            case 12:
                switch ( i2 ) {
                    // Element 4 shows the level that isItemLocked compares with stat 0 when that
                    // column isn't -1. Otherwise the unlock kind in i5 picks a text. Value 7 of
                    // (12,4) and (25,4) is set to 1 first, and for kind 3 (25,4) is then set to 0.
                    case 4:
                        int i4 = 0;
                        int i5 = 0;
                        switch ( typeOf ) {
                            case 2:
                                i4 = IceAgeCanvas.animalTable[ itemField ][ 1 ];
                                i5 = IceAgeCanvas.animalTable[ itemField ][ 2 ];
                                break;
                            case 3:
                                i4 = IceAgeCanvas.buildingTable[ itemField ][ 3 ];
                                i5 = IceAgeCanvas.buildingTable[ itemField ][ 4 ];
                                break;
                            case 9:
                                i4 = IceAgeCanvas.specialData[ itemField ][ 3 ];
                                i5 = IceAgeCanvas.specialData[ itemField ][ 4 ];
                                break;
                        }
                        GameController.setTileValue( i, i2, 7, 1 );
                        GameController.setTileValue( 25, 4, 7, 1 );
                        if ( i4 != -1 ) {
                            str = IceAgeCanvas.replaceToken( IceAgeCanvas.getText( 2050 ), "{X}", i4 );
                        } else if ( i5 == 3 ) {
                            GameController.setTileValue( i, i2, 7, 1 );
                            GameController.setTileValue( 25, 4, 7, 0 );
                            str = IceAgeCanvas.getText( 2053 );
                        } else if ( i5 == 5 ) {
                            str = IceAgeCanvas.getText( 2055 );
                        } else if ( i5 == 6 ) {
                            str = "Time Limit";
                        }
                        // Item itemTable[89] always uses text 2054, whatever was picked above.
                        if ( i3 == IceAgeCanvas.itemTable[ 89 ][ 0 ] ) {
                            str = IceAgeCanvas.getText( 2054 );
                        }
                        break;
                    case 6:
                        switch ( typeOf ) {
                            case 2:
                                str = IceAgeCanvas.getText( IceAgeCanvas.animalTable[ itemField ][ 15 ] );
                                break;
                            case 3:
                                str = IceAgeCanvas.getText( IceAgeCanvas.buildingTable[ itemField ][ 12 ] );
                                break;
                            case 4:
                                str = IceAgeCanvas.getText( IceAgeCanvas.decorationTable[ itemField ][ 13 ] );
                                break;
                            case 5:
                                str = IceAgeCanvas.getText( IceAgeCanvas.petData[ itemField ][ 2 ] );
                                break;
                            case 9:
                                str = IceAgeCanvas.getText( IceAgeCanvas.specialData[ itemField ][ 6 ] );
                                break;
                        }
                        break;
                    case 8:
                        int i6 = 0;
                        switch ( typeOf ) {
                            case 2:
                                if ( IceAgeCanvas.replaceMode ) {
                                    i6 = IceAgeCanvas.animalTable[ itemField ][ 5 ];
                                    break;
                                } else {
                                    i6 = IceAgeCanvas.animalTable[ itemField ][ 9 ];
                                    break;
                                }
                            case 3:
                                i6 = IceAgeCanvas.buildingTable[ itemField ][ 8 ];
                                break;
                        }
                        // The table value is in units of 6000 ms. For example, 10 gives 60000 ms,
                        // which prints as 1 minute. Animals use column 5 in replace mode and
                        // column 9 otherwise.
                        str = formatDuration( i6 * 6000 );
                        break;
                    case 9:
                        int i7 = 0;
                        switch ( typeOf ) {
                            case 4:
                                i7 = IceAgeCanvas.decorationTable[ itemField ][ 8 ];
                                break;
                        }
                        // Only decorations with a positive column 8 show this text, with the value
                        // put in place of {%0}.
                        if ( i7 > 0 ) {
                            str = IceAgeCanvas.replaceToken( IceAgeCanvas.getText( 2049 ), "{%0}", i7 );
                        }
                        break;
                    case 14:
                        // getItemCost also sets cellKind as a side effect, so this text must be
                        // built before anything that reads cellKind for another item.
                        str = formatNumber( getItemCost( i3 ) );
                        break;
                    case 17:
                        str = "" + getItemField( i3, 7 );
                        break;
                    case 23:
                        str = IceAgeCanvas.getText( 260 );
                        break;
                }
                break;
        }
        return str;
    }

    /**
     * Switches to state 2 and records the item's tab and slot as pending, so startLevel opens the
     * shop there. Ids not found by findItemIndex, or found at 94 or beyond, change nothing. In
     * replace mode with replaceNeedsSlot, findItemIndex searches listIds instead, and a miss there
     * gives 1, which passes this check.
     */
    public static void activateItem( int i ) {
        int itemIndex = findItemIndex( i );
        int s2 = IceAgeCanvas.getItemCategory( i );
        if ( itemIndex < 0 || itemIndex >= 94 ) {
            return;
        }
        int slot = findItemSlot( i );
        GameWorld.changeState( 2 );
        openShopAt( s2, slot );
    }

    /**
     * Makes tab type current and marks its slot as the pending selection, with its row as the page
     * start, so that startLevel opens the shop on that tab with the grid cursor on the slot.
     */
    private static void openShopAt( int type, int slot ) {
        setCurrentTab( type );
        IceAgeCanvas.highlightTab = type;
        IceAgeCanvas.pendingSelection = slot;
        // The page row is the slot's row of three: slot 7 is row 2. A slot of -1 gives row 0.
        IceAgeCanvas.highlightPageRow = slot < 0 ? 0 : slot / 3;
    }

    /**
     * Only tile 9 is resolved; any other id is returned as given. For 9 it reads the diagonal
     * neighbours its flags enable, rewrites some of them so they join it, and picks its own id
     * from which neighbours match. Neighbours off the grid read -1, which matches no test, so
     * nothing is written outside the 30x30 layer.
     */
    private static int resolveNeighborTile(int tx, int ty, int tile, boolean tl, boolean tm, boolean tr, boolean br) {
        int hasTl, hasTm, hasTr, hasBr;
        hasTl = 0; hasTm = 0; hasTr = 0; hasBr = 0;

        if (tile == 9) {
            if (tl) {
                // The tl neighbour is the cell at (x-1, y-1); tm is (x+1, y-1), tr is (x-1, y+1)
                // and br is (x+1, y+1). Each has its own set of ids that count as a match.
                int h = getTileType(0, tx - 1, ty - 1);
                int aC = getTileFlag(0, tx - 1, ty - 1);
                hasTl = (h == 4 || h == 1 || h == 3 || h == 0) ? 0 + 1 : 0;
                hasTl = (h != 4 && h != 1 && h != 3 && h != 0) ? 0 : 1;

                // The neighbour keeps its own flag aC and only its id changes. setTile takes pixel
                // positions, x*140 and y*70, and divides them back into a cell index.
                if (h == 8) setTile(0, (tx - 1) * 140, (ty - 1) * 70, 9, aC);
                else if (h == 10) setTile(0, (tx - 1) * 140, (ty - 1) * 70, 7, aC);
            }
            if (tm) {
                int h = getTileType(0, tx + 1, ty - 1);
                int aC = getTileFlag(0, tx + 1, ty - 1);
                hasTm = (h == 4 || h == 3 || h == 2 || h == 1) ? 1 : 0;
                if (h == 6) setTile(0, (tx + 1) * 140, (ty - 1) * 70, 9, aC);
            }
            if (tr) {
                int h = getTileType(0, tx - 1, ty + 1);
                int aC = getTileFlag(0, tx - 1, ty + 1);
                hasTr = (h == 4 || h == 0 || h == 2 || h == 1) ? 1 : 0;
                if (h == 5) setTile(0, (tx - 1) * 140, (ty + 1) * 70, 9, aC);
            }
            if (br) {
                int h = getTileType(0, tx + 1, ty + 1);
                int aC = getTileFlag(0, tx + 1, ty + 1);
                hasBr = (h == 4 || h == 2 || h == 0 || h == 3) ? 1 : 0;
                if (h == 7) setTile(0, (tx + 1) * 140, (ty + 1) * 70, 9, aC);
                else if (h == 10) setTile(0, (tx + 1) * 140, (ty + 1) * 70, 8, aC);
            }

            // Order decides ties: tl together with br gives 10, then tl alone 7, tr 6, br 8 and tm
            // 5. With no match the tile stays 9.
            if ((hasTl != 0) && (hasBr != 0)) {
                tile = 10;
            } else if (hasTl != 0) {
                tile = 7;
            } else if (hasTr != 0) {
                tile = 6;
            } else if (hasBr != 0) {
                tile = 8;
            } else if (hasTm != 0) {
                tile = 5;
            }
        }
        return tile;
    }

    /**
     * Index of block i's neighbour in direction i2, on a grid of mapInfo[2]/14 columns by
     * mapInfo[3]/7 rows. It gives -1 when that direction's bound test fails or the direction is
     * unknown. Directions 0..3 are diagonals (previous row next column, next row previous column,
     * previous row previous column, next row next column) and 4..7 are sides (previous row, next
     * column, previous column, next row). For example, with 5 columns and 4 rows, block 6 gives 2
     * for direction 0 and 12 for direction 3.
     */
    private static int neighborIndex( int i, int i2 ) {
        int i3 = -1;
        int i4 = IceAgeCanvas.mapInfo[ 2 ] / 14;
        int i5 = IceAgeCanvas.mapInfo[ 3 ] / 7;
        switch ( i2 ) {
            case 0:
                if ( i >= i4 && ( ( i + 1 ) % i4 ) != 0 ) {
                    i3 = ( ( i - i4 ) + 1 );
                    break;
                }
                break;
            case 1:
                if ( ( i % i4 ) > 0 && ( ( i + 1 ) / i4 ) < i5 ) {
                    i3 = ( ( i + i4 ) - 1 );
                    break;
                }
                break;
            case 2:
                if ( i >= i4 && ( i % i4 ) > 0 ) {
                    i3 = ( ( i - i4 ) - 1 );
                    break;
                }
                break;
            case 3:
                if ( ( ( i + 1 ) % i4 ) != 0 && ( ( i + 1 ) / i4 ) < i5 ) {
                    i3 = ( ( i + i4 ) + 1 );
                    break;
                }
                break;
            case 4:
                if ( ( i / i4 ) > 0 ) {
                    i3 = i - i4;
                    break;
                }
                break;
            case 5:
                if ( ( ( i % i4 ) + 1 ) < i4 ) {
                    i3 = i + 1;
                    break;
                }
                break;
            case 6:
                if ( ( i % i4 ) > 0 ) {
                    i3 = i - 1;
                    break;
                }
                break;
            case 7:
                if ( ( ( i / i4 ) + 1 ) < i5 ) {
                    i3 = i + i4;
                    break;
                }
                break;
        }
        return i3;
    }

    /**
     * Each pass scans drawList from the last entry down, so of two matching objects the later one wins.
     * Away from the base level, only objects whose template is 10000 are considered. At it, the passes
     * run in this priority: bucket 4 hit; a busy object whose icon is hit, skipped while
     * canAdvanceMission(); bucket 3; snow in bucket 2; buckets 2 or 1
     * tested at the tile (tileX, tileY); bucket 2 and then 1 without flag 131072; and bucket 0 last. Returns
     * null when nothing matches.
     */
    private static VillageObject pickTopTarget() {
        if ( !GameWorld.isAtBaseLevel() ) {
            for ( int i = IceAgeCanvas.drawCount - 1; i >= 0; i-- ) {
                if ( IceAgeCanvas.drawList[ i ] != null && IceAgeCanvas.drawList[ i ].getTemplateId() == 10000 ) {
                    boolean hit = IceAgeCanvas.drawList[ i ].containsPoint( IceAgeCanvas.cursorX, IceAgeCanvas.cursorY );
                    if ( !hit ) {
                        // An object that misses by its outline can still be picked by its build
                        // area.
                        hit = IceAgeCanvas.drawList[ i ].hitTestBuildArea();
                    }
                    if ( hit ) {
                        return IceAgeCanvas.drawList[ i ];
                    }
                }
            }
            return null;
        }
        for ( int i2 = IceAgeCanvas.drawCount - 1; i2 >= 0; i2-- ) {
            if ( IceAgeCanvas.drawList[ i2 ] != null && IceAgeCanvas.drawList[ i2 ].cellIndex == 4 ) {
                boolean hit2 = IceAgeCanvas.drawList[ i2 ].containsPoint( IceAgeCanvas.cursorX, IceAgeCanvas.cursorY );
                if ( hit2 ) {
                    return IceAgeCanvas.drawList[ i2 ];
                }
            }
        }
        for ( int i3 = IceAgeCanvas.drawCount - 1; i3 >= 0; i3-- ) {
            if ( IceAgeCanvas.drawList[ i3 ] != null && IceAgeCanvas.drawList[ i3 ].isBusy() ) {
                boolean selected = IceAgeCanvas.drawList[ i3 ].hitTestBuildArea();
                if ( selected && !MissionController.canAdvanceMission() ) {
                    return IceAgeCanvas.drawList[ i3 ];
                }
            }
        }
        for ( int i4 = IceAgeCanvas.drawCount - 1; i4 >= 0; i4-- ) {
            if ( IceAgeCanvas.drawList[ i4 ] != null && IceAgeCanvas.drawList[ i4 ].cellIndex == 3 ) {
                boolean hit3 = IceAgeCanvas.drawList[ i4 ].containsPoint( IceAgeCanvas.cursorX, IceAgeCanvas.cursorY );
                if ( hit3 ) {
                    return IceAgeCanvas.drawList[ i4 ];
                }
            }
        }
        for ( int i5 = IceAgeCanvas.drawCount - 1; i5 >= 0; i5-- ) {
            if ( IceAgeCanvas.drawList[ i5 ] != null && IceAgeCanvas.drawList[ i5 ].cellIndex == 2 && IceAgeCanvas.drawList[ i5 ].isKindEleven() ) {
                boolean hit4 = IceAgeCanvas.drawList[ i5 ].containsPoint( IceAgeCanvas.cursorX, IceAgeCanvas.cursorY );
                if ( hit4 ) {
                    return IceAgeCanvas.drawList[ i5 ];
                }
            }
        }
        for ( int i6 = IceAgeCanvas.drawCount - 1; i6 >= 0; i6-- ) {
            if ( IceAgeCanvas.drawList[ i6 ] != null && ( IceAgeCanvas.drawList[ i6 ].cellIndex == 2 || IceAgeCanvas.drawList[ i6 ].cellIndex == 1 ) ) {
                // Buckets 2 and 1 match here by the cursor's tile rather than its pixel, and only
                // while isClear() holds.
                boolean dw = IceAgeCanvas.drawList[ i6 ].isClear() && IceAgeCanvas.drawList[ i6 ].containsTile( IceAgeCanvas.tileX, IceAgeCanvas.tileY );
                if ( dw ) {
                    return IceAgeCanvas.drawList[ i6 ];
                }
            }
        }
        for ( int i7 = IceAgeCanvas.drawCount - 1; i7 >= 0; i7-- ) {
            if ( IceAgeCanvas.drawList[ i7 ] != null && IceAgeCanvas.drawList[ i7 ].cellIndex == 2 && !IceAgeCanvas.drawList[ i7 ].hasFlag( 131072 ) ) {
                // Objects that are both isTypeA and isField are hit-tested with the last argument
                // false; all others use true.
                boolean z = !IceAgeCanvas.drawList[ i7 ].isTypeA() || !IceAgeCanvas.drawList[ i7 ].isField();
                boolean dw2 = IceAgeCanvas.drawList[ i7 ].isClear() && IceAgeCanvas.drawList[ i7 ].hitTest( IceAgeCanvas.cursorX, IceAgeCanvas.cursorY, z );
                if ( dw2 ) {
                    return IceAgeCanvas.drawList[ i7 ];
                }
            }
        }
        for ( int i8 = IceAgeCanvas.drawCount - 1; i8 >= 0; i8-- ) {
            if ( IceAgeCanvas.drawList[ i8 ] != null && IceAgeCanvas.drawList[ i8 ].cellIndex == 1 && !IceAgeCanvas.drawList[ i8 ].hasFlag( 131072 ) ) {
                boolean dw3 = IceAgeCanvas.drawList[ i8 ].isClear() && IceAgeCanvas.drawList[ i8 ].containsPoint( IceAgeCanvas.cursorX, IceAgeCanvas.cursorY );
                if ( dw3 ) {
                    return IceAgeCanvas.drawList[ i8 ];
                }
            }
        }
        for ( int i9 = IceAgeCanvas.drawCount - 1; i9 >= 0; i9-- ) {
            if ( IceAgeCanvas.drawList[ i9 ] != null && IceAgeCanvas.drawList[ i9 ].cellIndex == 0 ) {
                boolean hit5 = IceAgeCanvas.drawList[ i9 ].containsPoint( IceAgeCanvas.cursorX, IceAgeCanvas.cursorY );
                if ( hit5 ) {
                    return IceAgeCanvas.drawList[ i9 ];
                }
            }
        }
        return null;
    }

    /**
     * Runs the per-frame update of the current state and returns its result. States without a
     * case, such as 2, return false. State 1 updates only while sceneId is 0.
     */
    public static boolean tickModeState() {
        boolean z = false;
        switch ( IceAgeCanvas.currentState ) {
            case 0:
                if ( GameWorld.isAtBaseLevel() ) {
                    z = GameController2.updateFrame();
                    break;
                } else {
                    z = GameController2.handleMenuInput();
                    break;
                }
            case 1:
                if ( GameScreen.sceneId == 0 ) {
                    z = GameScreen.updateScene();
                    break;
                }
                break;
            case 3:
                z = GameController2.handleInput();
                break;
            // State 13 always returns true. It goes back to state 0 unless a game is active with
            // selectedObj set and the pointer not yet released, the game is paused, or
            // pendingScreen is set.
            case 13:
                KungfuFishGame.processPlayerAction();
                z = true;
                if ( ( IceAgeCanvas.gameActive && IceAgeCanvas.selectedObj != null && !Platform.isPointerReleased() ) || GameController3.isPaused() || IceAgeCanvas.pendingScreen != -1 ) {
                    break;
                } else {
                    GameWorld.changeState( 0 );
                    break;
                }
        }
        return z;
    }

    /**
     * One flag per 14x7 block, and every block starts collapsed (true). For example, a map 70 by
     * 28 gives 5 * 4 = 20 blocks.
     */
    public static void initGroupFlags() {
        int i = ( IceAgeCanvas.mapInfo[ 2 ] / 14 ) * ( IceAgeCanvas.mapInfo[ 3 ] / 7 );
        // Only a negative product is raised to 1. A map smaller than one block in either direction
        // gives an empty array.
        if ( i < 0 ) {
            i = 1;
        }
        IceAgeCanvas.slotsReady = new boolean[ i ];
        for ( int i2 = 0; i2 < IceAgeCanvas.slotsReady.length; i2++ ) {
            IceAgeCanvas.slotsReady[ i2 ] = true;
        }
    }

    /**
     * Draws shop cell i. buildItemFlags picks the elements, then each flagged layout 12 element is
     * drawn by its column 0 kind: 1 with drawCell, 2 with drawSprite, 3 with drawText and 4 with
     * drawIcon. Every element is moved by the cell's place in the grid.
     */
    private static void drawItemCell( int i ) {
        int aggregateItemId;
        // An empty tab 0 draws nothing; buildItemFlags would leave flagSlots unchanged for it.
        if ( getCurrentTab() == 0 && IceAgeCanvas.dataCount <= 0 ) {
            return;
        }
        buildItemFlags( i );
        if ( getCurrentTab() == 0 ) {
            aggregateItemId = IceAgeCanvas.dataIds[ i ];
        } else if ( getCurrentTab() == 1 ) {
            aggregateItemId = IceAgeCanvas.listIds[ i ];
        } else {
            aggregateItemId = IceAgeCanvas.itemTable[ MissionController.slotRangeStart[ getCurrentTab() ] + i ][ 0 ];
        }
        // Cells are spaced shopCellWidth-7 across and shopCellHeight-3 down, with rows counted
        // from gridOffset. For example, width 100, height 90, gridOffset 3 and i = 7 give x = 1 *
        // 93 = 93 and y = 1 * 87 = 87.
        int i3 = ( i % 3 ) * ( IceAgeCanvas.shopCellWidth - 7 );
        int i4 = ( ( i - IceAgeCanvas.gridOffset ) / 3 ) * ( IceAgeCanvas.shopCellHeight - 3 );
        for ( int i6 = 1; i6 <= 23; i6++ ) {
            if ( IceAgeCanvas.flagSlots[ i6 ] ) {
                switch ( IceAgeCanvas.layouts[ 12 ][ i6 ][ 0 ] ) {
                    case 1:
                        boolean isActionSelected = isActionSelected( 12, i6, i );
                        LoadManager.drawCell( Platform.graphics, 12, i6, isActionSelected, false, i3, i4 );
                        break;
                    case 2:
                        // In upgrade mode element 5 shows the composite pet icon instead of the
                        // item's sprite.
                        if ( IceAgeCanvas.upgradeMode && i6 == 5 ) {
                            drawUnitIcon( i, GameController.getTileValue( 12, i6, 2 ) + i3 + 0, GameController.getTileValue( 12, i6, 3 ) + i4 + 0 );
                            break;
                        }
                        // actorAlpha is reset before setCursorTarget so a scale left by the
                        // previous element can't apply here. The scale wraps only the sprite draw.
                        IceAgeCanvas.actorAlpha = 100;
                        setCursorTarget( 12, i6, aggregateItemId );
                        if ( hasSpecialAction( 12, i6 ) && IceAgeCanvas.actorAlpha != 100 ) {
                            Platform.beginScale( 18 );
                            Platform.applyScale( 18, 1, IceAgeCanvas.actorAlpha );
                        }
                        IceAgeCanvas.drawSprite( Platform.graphics, 12, i6, false, i3, i4, IceAgeCanvas.buttonFrame );
                        if ( hasSpecialAction( 12, i6 ) && IceAgeCanvas.actorAlpha != 100 ) {
                            Platform.endScale( 18 );
                        }
                        break;
                    case 3:
                        String buildDescription = buildDescription( 12, i6, aggregateItemId );
                        // Text value 8 is 2 for the cell under the focused grid cursor and 0 for
                        // the others. It is written before each draw because the layout is shared
                        // by every cell.
                        if ( i6 == 4 || i6 == 8 || i6 == 9 ) {
                            if ( i == IceAgeCanvas.gridCursor + IceAgeCanvas.gridOffset && IceAgeCanvas.focusMode == 1 ) {
                                GameController.setTileValue( 12, i6, 8, 2 );
                            } else {
                                GameController.setTileValue( 12, i6, 8, 0 );
                            }
                        }
                        if ( i6 == 6 ) {
                            if ( i == IceAgeCanvas.gridCursor + IceAgeCanvas.gridOffset && IceAgeCanvas.focusMode == 1 ) {
                                GameController.setTileValue( 12, i6, 8, 2 );
                            } else {
                                GameController.setTileValue( 12, i6, 8, 0 );
                            }
                            // hoverCell is set only while element 6's text draws, and is cleared
                            // straight after.
                            IceAgeCanvas.hoverCell = i - IceAgeCanvas.gridOffset;
                        } else {
                            IceAgeCanvas.hoverCell = -1;
                        }
                        IceAgeCanvas.drawText( Platform.graphics, buildDescription, 12, i6, i3, i4 );
                        IceAgeCanvas.hoverCell = -1;
                        break;
                    case 4:
                        IceAgeCanvas.drawIcon( Platform.graphics, 12, i6, i3, i4 );
                        break;
                }
            }
        }
    }

    /**
     * Looks up item i by column 0 in the table its type selects: 2 animals (76 rows), 3 buildings
     * (23), 4 decorations (46), 5 pets (13), 9 specials (4). An i2 within the row width returns
     * that column, and 100 or 101 return the row index. Anything else, an unknown type or a
     * missing item gives -1. For example, getItemField(2005, 100) is the animal row whose id is
     * 2005.
     */
    public static int getItemField( int i, int i2 ) {
        switch ( typeOf( i ) ) {
            case 2:
                for ( int i4 = 0; i4 < 76; i4++ ) {
                    if ( IceAgeCanvas.animalTable[ i4 ][ 0 ] == i ) {
                        if ( i2 >= 0 && i2 < 19 ) {
                            return IceAgeCanvas.animalTable[ i4 ][ i2 ];
                        }
                        if ( i2 == 100 ) {
                            return i4;
                        }
                        if ( i2 == 101 ) {
                            return i4 - 0;
                        }
                        return -1;
                    }
                }
                return -1;
            case 3:
                for ( int i5 = 0; i5 < 23; i5++ ) {
                    if ( IceAgeCanvas.buildingTable[ i5 ][ 0 ] == i ) {
                        if ( i2 >= 0 && i2 < 13 ) {
                            return IceAgeCanvas.buildingTable[ i5 ][ i2 ];
                        }
                        if ( i2 == 100 ) {
                            return i5;
                        }
                        if ( i2 == 101 ) {
                            return i5 - 0;
                        }
                        return -1;
                    }
                }
                return -1;
            case 4:
                for ( int i6 = 0; i6 < 46; i6++ ) {
                    if ( IceAgeCanvas.decorationTable[ i6 ][ 0 ] == i ) {
                        if ( i2 >= 0 && i2 < 13 ) {
                            return IceAgeCanvas.decorationTable[ i6 ][ i2 ];
                        }
                        if ( i2 == 100 ) {
                            return i6;
                        }
                        if ( i2 == 101 ) {
                            return i6 - 0;
                        }
                        return -1;
                    }
                }
                return -1;
            case 5:
                for ( int i7 = 0; i7 < 13; i7++ ) {
                    if ( IceAgeCanvas.petData[ i7 ][ 0 ] == i ) {
                        if ( i2 >= 0 && i2 < 6 ) {
                            return IceAgeCanvas.petData[ i7 ][ i2 ];
                        }
                        if ( i2 == 100 ) {
                            return i7;
                        }
                        if ( i2 == 101 ) {
                            return i7 - 0;
                        }
                        return -1;
                    }
                }
                return -1;
            case 9:
                for ( int i8 = 0; i8 < 4; i8++ ) {
                    if ( IceAgeCanvas.specialData[ i8 ][ 0 ] == i ) {
                        if ( i2 >= 0 && i2 < 8 ) {
                            return IceAgeCanvas.specialData[ i8 ][ i2 ];
                        }
                        if ( i2 == 100 ) {
                            return i8;
                        }
                        if ( i2 == 101 ) {
                            return i8 - 0;
                        }
                        return -1;
                    }
                }
                return -1;
            default:
                return -1;
        }
    }

    /**
     * Replace mode draws only the tab row, and upgrade mode only the hero panel. Otherwise layout
     * 11 elements 0..12 are drawn inside its element 0 clip, shifted by tabScrollX. The clip is
     * then reset before the tab row is drawn.
     */
    private static void refreshSideView() {
        if ( IceAgeCanvas.replaceMode ) {
            drawTabLayer();
            return;
        }
        if ( IceAgeCanvas.upgradeMode ) {
            drawHeroPanel();
            return;
        }
        int i = IceAgeCanvas.tabScrollX;
        drawRegion( 11, 0 );
        drawLayer( 11, 0, 12, 0, i, -1, -1 );
        drawFullScreen();
        drawTabLayer();
    }

    /**
     * When stat 0 equals milestoneLevels[k], tabTimestamps[k] records the current time in seconds.
     * resetTurnState counts its four-week sale cycle from tabTimestamps[2].
     */
    public static void updateStatTimestamps() {
        int dq = GameScreen.getStat( 0 );
        for ( int i = 0; i < GameConstants.milestoneLevels.length; i++ ) {
            if ( dq == GameConstants.milestoneLevels[ i ] ) {
                IceAgeCanvas.tabTimestamps[ i ] = GameController3.currentTimeSeconds();
            }
        }
    }

    private static void setCurrentTab( int i ) {
        IceAgeCanvas.currentTab = i;
    }

    /**
     * Creates the 30x30 layer as two 900-byte planes: plane 0 holds tile ids, all set to 4, and
     * plane 1 holds flags, all 0. drawBackground skips id 4, so a fresh layer draws nothing.
     */
    final static void initLayerData() {
        IceAgeCanvas.logMessage( "Expand_InitBigLayerData..." );
        IceAgeCanvas.bigLayerData = new byte[ 2 ][ 900 ];
        for ( int i = 0; i < IceAgeCanvas.bigLayerData[ 0 ].length; i++ ) {
            IceAgeCanvas.bigLayerData[ 0 ][ i ] = 4;
            IceAgeCanvas.bigLayerData[ 1 ][ i ] = 0;
        }
    }

    /**
     * Draws elements i2..i3 of layout i at offset (i4, i5), where i6 and i7 name the row or slot
     * being drawn. The item id used for setCursorTarget's icon depends on the layout. Layouts 5, 8
     * and 52 pass i6; 22 reads dataRows; 23 reads collections column 4; 25 reads
     * collections[i6][i7]; 12 the tab's item; 35 i6+1, raised by 5 when it is 0 or less; 69 the
     * shop row's collection; 15 selectedItemId.
     */
    public static void drawLayer( int i, int i2, int i3, int i4, int i5, int i6, int i7 ) {
        int itemId = -1;
        if ( i != 8 && i != 5 ) {
            if ( i == 22 && i6 >= 0 ) {
                if ( IceAgeCanvas.dataRows != null ) {
                    itemId = IceAgeCanvas.dataRows[ i6 ][ 0 ];
                }
            } else if ( i == 23 && i6 >= 0 ) {
                itemId = IceAgeCanvas.collections[ i6 ][ 4 ];
            } else if ( i == 25 && i6 >= 0 && i7 >= 0 ) {
                itemId = IceAgeCanvas.collections[ i6 ][ i7 ];
                // Runs once for the slot, before any of its elements are drawn.
                GameController3.computeMoveFlags( i6, i7 );
            } else if ( i == 12 && i6 >= 0 ) {
                itemId = IceAgeCanvas.itemTable[ MissionController.slotRangeStart[ getCurrentTab() ] + i6 ][ 0 ];
                if ( getCurrentTab() == 1 ) {
                    itemId = IceAgeCanvas.listIds[ i6 ];
                }
            } else if ( i == 35 ) {
                itemId = i6 + 1;
                if ( itemId <= 0 ) {
                    itemId += 5;
                }
            } else if ( i == 69 ) {
                itemId = IceAgeCanvas.collections[ IceAgeCanvas.shopRow ][ 4 ];
            } else if ( i == 15 ) {
                itemId = IceAgeCanvas.selectedItemId;
            } else if ( i == 52 ) {
                itemId = i6;
            }
        } else {
            itemId = i6;
        }
        for ( int element = i2; element <= i3; element++ ) {
            int labelOffset = 0;
            // Layout 25 draws only the elements menuFlags allows. Layout 23 skips 8..10 when it
            // has no item, and layout 70 hides 2 and 3 while bundleDefault is set.
            if ( i == 25 && !IceAgeCanvas.menuFlags[ element ] ) {
                continue;
            }
            if ( i == 23 && itemId < 0 && ( element == 8 || element == 9 || element == 10 ) ) {
                continue;
            }
            if ( i == 70 && IceAgeCanvas.bundleDefault && ( element == 2 || element == 3 ) ) {
                continue;
            }
            switch ( IceAgeCanvas.layouts[ i ][ element ][ 0 ] ) {
                case 1:
                    boolean isActionSelected = isActionSelected( i, element, i6 );
                    // Layout 25 compares its selection with slot i7; the others use i6.
                    if ( i == 25 ) {
                        isActionSelected = isActionSelected( i, element, i7 );
                    }
                    // Cells left undrawn: 21/13 when focusMode is 0, or in view 1 with focusMode 1
                    // or with the cursor slot's state 0 or 5; 21/11 on the first page and 21/12 on
                    // the last; 9/2 without focus, on a locked slot, on the pet in use, or with an
                    // empty tab 0; 51/2 when the selected slot can't be used; 51/3 when
                    // questButtonState is 1 or mission slot 0 or 1 is full.
                    if ( i == 21 && element == 13 && ( IceAgeCanvas.focusMode == 0 || ( IceAgeCanvas.focusMode == 1 && IceAgeCanvas.viewMode == 1 ) || ( IceAgeCanvas.viewMode == 1 && ( GameScreen.sameValueAlt( IceAgeCanvas.slotStates[ IceAgeCanvas.selectedIndex ][ IceAgeCanvas.gridCursor ] ) == 5 || GameScreen.sameValueAlt( IceAgeCanvas.slotStates[ IceAgeCanvas.selectedIndex ][ IceAgeCanvas.gridCursor ] ) == 0 ) ) ) || ( i == 21 && ( ( IceAgeCanvas.gridOffset == 0 && element == 11 ) || ( IceAgeCanvas.gridOffset + IceAgeCanvas.gridPageSize >= IceAgeCanvas.gridCellCount && element == 12 ) ) ) || ( i == 9 && element == 2 && ( IceAgeCanvas.focusMode == 0 || IceAgeCanvas.slotDisabled[ IceAgeCanvas.gridOffset + IceAgeCanvas.gridCursor ] || ( IceAgeCanvas.upgradeMode && IceAgeCanvas.selectedListIndex == IceAgeCanvas.gridCursor + IceAgeCanvas.gridOffset ) ) ) || ( i == 9 && element == 2 && IceAgeCanvas.dataCount <= 0 && IceAgeCanvas.selectedIndex == 0 ) || ( i == 51 && !MissionController.canUseSlot( IceAgeCanvas.selectedIndex ) && element == 2 ) || ( i == 51 && element == 3 && ( IceAgeCanvas.questButtonState == 1 || MissionController.isSlotFull( 0 ) || MissionController.isSlotFull( 1 ) ) ) ) {
                        break;
                    }
                    // When value 15 is 2 the flag passed to drawCell is set, and that cell is
                    // never drawn as selected.
                    boolean z = GameController.getTileValue( i, element, 15 ) == 2;
                    if ( z ) {
                        isActionSelected = false;
                    }
                    LoadManager.drawCell( Platform.graphics, i, element, isActionSelected, z, i4, i5 );
                    break;
                case 2:
                    // Sprites left undrawn: 52/1 on rows other than selectedIndex; 11/16 while the
                    // grid has focus; 9/5 on the first page and 9/6 on the last; 24/1 outside
                    // focusMode 1 with view 1; 9/7 with fewer than 4 cells or in upgrade mode.
                    if ( ( i == 52 && i6 != IceAgeCanvas.selectedIndex && element == 1 ) || ( i == 11 && element == 16 && IceAgeCanvas.focusMode == 1 ) || ( i == 9 && ( ( IceAgeCanvas.gridOffset == 0 && element == 5 ) || ( IceAgeCanvas.gridOffset + IceAgeCanvas.gridPageSize >= IceAgeCanvas.gridCellCount && element == 6 ) ) ) || ( i == 24 && element == 1 && ( IceAgeCanvas.focusMode != 1 || IceAgeCanvas.viewMode != 1 ) ) || ( i == 9 && element == 7 && ( IceAgeCanvas.gridCellCount < 4 || IceAgeCanvas.upgradeMode ) ) ) {
                        break;
                    }
                    IceAgeCanvas.actorAlpha = 100;
                    setCursorTarget( i, element, itemId );
                    if ( hasSpecialAction( i, element ) && IceAgeCanvas.actorAlpha != 100 ) {
                        Platform.beginScale( 18 );
                        Platform.applyScale( 18, 1, IceAgeCanvas.actorAlpha );
                    }
                    IceAgeCanvas.drawSprite( Platform.graphics, i, element, false, i4, i5, IceAgeCanvas.buttonFrame );
                    // With more than four cells, a 15x5 white marker slides along element 7 over
                    // 285 px. Its x is barX + 285 * gridOffset / (cells minus the last page's
                    // size). For example, 20 cells in pages of 6 leave 2 on the last page, so
                    // offset 18 gives 285 * 18 / 18 = 285.
                    if ( i == 9 && element == 7 && IceAgeCanvas.gridCellCount > 4 && !IceAgeCanvas.upgradeMode ) {
                        short barX = GameController.getTileValue( 9, 7, 2 );
                        short barY = GameController.getTileValue( 9, 7, 3 );
                        Platform.setColor( 16777215 );
                        Platform.fillRect( Platform.graphics, barX + ( ( 285 * IceAgeCanvas.gridOffset ) / ( IceAgeCanvas.gridCellCount - ( IceAgeCanvas.gridCellCount % IceAgeCanvas.gridPageSize > 0 ? IceAgeCanvas.gridCellCount % IceAgeCanvas.gridPageSize : IceAgeCanvas.gridPageSize ) ) ), ( barY - 2 ) + 2, 15, 5 );
                    }
                    if ( hasSpecialAction( i, element ) && IceAgeCanvas.actorAlpha != 100 ) {
                        Platform.endScale( 18 );
                    }
                    break;
                case 3:
                    String label = GameController3.buildLabelText( i, element, i6, i7 );
                    // While the name is being edited, label (42,3) moves left by half the width of
                    // "_", rounded up by one when the name's width is odd. For example, "_" 7 wide
                    // and a name 31 wide give an offset of 4.
                    if ( i == 42 && element == 3 && !IceAgeCanvas.nameEditDone ) {
                        int a = IceAgeCanvas.measureText( i, element, IceAgeCanvas.nameInput );
                        int a2 = IceAgeCanvas.measureText( i, element, "_" );
                        if ( ( a % 2 ) > 0 ) {
                            a2++;
                        }
                        labelOffset = a2 >> 1;
                    }
                    // Layout 25 text uses value 8 = 2 for the grid cursor's slot while focusMode
                    // is 2, and 0 otherwise.
                    if ( i == 25 && i7 == IceAgeCanvas.gridCursor + IceAgeCanvas.gridOffset && IceAgeCanvas.focusMode == 2 ) {
                        GameController.setTileValue( i, element, 8, 2 );
                    } else if ( i == 25 ) {
                        GameController.setTileValue( i, element, 8, 0 );
                    }
                    // Element (42,6) always gets text id 268 in value 11 before it is drawn.
                    if ( i == 42 && element == 6 ) {
                        GameController.setTileValue( i, element, 11, 268 );
                    }
                    IceAgeCanvas.drawText( Platform.graphics, label, i, element, i4 - labelOffset, i5 );
                    break;
                case 4:
                    IceAgeCanvas.drawIcon( Platform.graphics, i, element, i4, i5 );
                    break;
            }
        }
    }

    /**
     * Acts on the given target (i, i2, i3) when key 5 or 11 is pressed, or on a back target when
     * backRequested is set. It is the key half of dispatchAction, but it takes the target as
     * arguments instead of reading selectedCol, selectedRow and selectedSlot.
     */
    public static void handleMenuKeys( int i, int i2, int i3 ) {
        boolean z = false;
        int fj = Platform.getLastKey();
        if ( fj == 11 || fj == 5 ) {
            z = true;
        }
        if ( z || IceAgeCanvas.backRequested ) {
            boolean z2 = false;
            // With the debug menu open and key 16 held, stats 2 and 3 and their maxima are set to
            // 0 first.
            if ( IceAgeCanvas.debugMenuOpen && Platform.isKeyDown( 16 ) ) {
                GameScreen.setStat( 2, 0 );
                GameScreen.setStat( 3, 0 );
                GameScreen.setMaxStat( 2, 0 );
                GameScreen.setMaxStat( 3, 0 );
            } else if ( IceAgeCanvas.backRequested ) {
                i = -1;
                i2 = -1;
                i3 = -1;
                // A back request while paused, outside state 12, queues message 65 and resets the
                // pending flag, and nothing further runs.
                if ( GameController3.isPaused() && IceAgeCanvas.currentState != 12 ) {
                    GameController3.queueMessage( 65 );
                    GameController3.resetPendingFlag();
                    return;
                }
                // Outside state 12, a back request clears the current mission.
                if ( IceAgeCanvas.currentState != 12 ) {
                    MissionController.setCurrentMission( -1 );
                }
                // Back targets per state are chosen only when lastActionKey is 7.
                if ( IceAgeCanvas.lastActionKey == 7 ) {
                    if ( IceAgeCanvas.debugMenuOpen ) {
                        z2 = true;
                        i = 64;
                        i2 = 65;
                        i3 = -1;
                    } else if ( IceAgeCanvas.currentState == 10 ) {
                        z2 = true;
                        i = 42;
                        i2 = 7;
                        i3 = -1;
                    } else if ( IceAgeCanvas.currentState == 16 ) {
                        z2 = true;
                        i = 62;
                        i2 = 1;
                        i3 = -1;
                    } else if ( IceAgeCanvas.currentState == 2 ) {
                        z2 = true;
                        i = 9;
                        i2 = 8;
                        i3 = -1;
                    } else if ( IceAgeCanvas.currentState == 4 ) {
                        z2 = true;
                        i = 21;
                        i2 = 15;
                        i3 = -1;
                    } else if ( IceAgeCanvas.currentState == 17 ) {
                        z2 = true;
                        i = 69;
                        i2 = 18;
                    } else if ( IceAgeCanvas.currentState == 11 ) {
                        z2 = true;
                        if ( IceAgeCanvas.expansionPending ) {
                            i = 37;
                            i2 = 3;
                            i3 = -1;
                        } else {
                            i = 36;
                            i2 = 4;
                            i3 = -1;
                        }
                    } else if ( IceAgeCanvas.currentState == 12 && MissionController.getMissionState( MissionController.getCurrentMissionIndex() ) == 0 ) {
                        z2 = true;
                        i = 50;
                        i2 = 3;
                        i3 = -1;
                    } else if ( IceAgeCanvas.currentState == 12 && MissionController.getMissionState( MissionController.getCurrentMissionIndex() ) >= 1 && MissionController.getMissionState( MissionController.getCurrentMissionIndex() ) <= 2 ) {
                        z2 = true;
                        IceAgeCanvas.pendingMission = -1;
                        i = 51;
                        i2 = 0;
                        i3 = -1;
                    } else if ( IceAgeCanvas.currentState == 12 && MissionController.getMissionState( MissionController.getCurrentMissionIndex() ) == 3 ) {
                        z2 = true;
                        i = 67;
                        i2 = 3;
                        i3 = -1;
                    } else if ( IceAgeCanvas.backBlocked ) {
                        GameScreen.showMessage( 0, 3429 );
                        return;
                    } else {
                        GameController3.queueMessage( 65 );
                        GameWorld.changeState( IceAgeCanvas.returnState );
                        return;
                    }
                }
            }
            // A confirm on a full target first tells MissionController whether it matched the
            // input it waits for: a match advances the turn, anything else sets the turn state to
            // -1. Then the action runs.
            if ( z && i != -1 && i2 != -1 && i3 != -1 ) {
                if ( IceAgeCanvas.currentState != 12 ) {
                    if ( MissionController.matchesInputEvent( i, i2, i3 ) ) {
                        MissionController.advanceTurn();
                    } else {
                        MissionController.setTurnState( -1 );
                    }
                }
                executeAction( i, i2, i3 );
                return;
            }
            if ( z2 && i != -1 && i2 != -1 && i3 != -1 ) {
                if ( IceAgeCanvas.currentState != 12 ) {
                    if ( MissionController.matchesInputEvent( i, i2, i3 ) ) {
                        MissionController.advanceTurn();
                    } else {
                        MissionController.setTurnState( -1 );
                    }
                }
                executeAction( i, i2, i3 );
            }
        }
    }

    /**
     * Cancels the pending slot that drawSelectionCursor and startLevel read.
     */
    private static void clearPendingSelection() {
        IceAgeCanvas.highlightTab = -1;
        IceAgeCanvas.pendingSelection = -1;
    }

    /**
     * Asks GameScreen.calcScale for the scale that fits the rect into i by i2. A null or short
     * rect gives 100, which the drawing callers treat as no scaling.
     */
    public static int rectScale( int i, int i2, int[] iArr ) {
        if ( iArr == null || iArr.length < 4 ) {
            return 100;
        }
        return GameScreen.calcScale( i, i2, iArr[ 2 ] - iArr[ 0 ], iArr[ 3 ] - iArr[ 1 ] );
    }

    /**
     * Upgrade mode's side panel. The player animal's name (text from animalTable column 15) is
     * drawn as label 14/0. Its sprite is drawn scaled into 110 by 110 using column 12 (sprite) and
     * column 13, written to values 5 and 7 of element (14,1) as setCursorTarget does with iconSet
     * and iconFrame, and column 17 as palette.
     */
    private static void drawHeroPanel() {
        int fJ = KungfuFishGame.findAnimalIndex( IceAgeCanvas.player.getTemplateId() );
        String h = IceAgeCanvas.getText( IceAgeCanvas.animalTable[ fJ ][ 15 ] );
        IceAgeCanvas.drawLabel( Platform.graphics, h, 14, 0 );
        int i = IceAgeCanvas.animalTable[ fJ ][ 12 ];
        int i2 = IceAgeCanvas.animalTable[ fJ ][ 13 ];
        int i3 = IceAgeCanvas.animalTable[ fJ ][ 17 ];
        GameController.setTileValue( 14, 1, 5, i );
        GameController.setTileValue( 14, 1, 7, i2 );
        Drawable sprite2 = IceAgeCanvas.sprites[ i ];
        if ( sprite2 != null ) {
            int i4 = sprite2.currentPalette;
            // The sprite's own palette is saved and put back after the draw, since other draws
            // share it.
            sprite2.setPalette( i3 );
            GameScreen.drawScaled( 110, 110, 14, 1, 0, 0, false );
            sprite2.setPalette( i4 );
        }
    }

    /**
     * An item's type is the thousands part of its id: 2005 gives 2 and 9001 gives 9. Negative ids
     * give -1, which no type switch matches.
     */
    public static int typeOf( int i ) {
        if ( i < 0 ) {
            return -1;
        }
        return i / 1000;
    }

    /**
     * Draws the current page's cells, from gridOffset up to gridPageSize cells, fewer on the last
     * page. For example, 20 cells in pages of 6 at offset 18 draw cells 18 and 19. The
     * pending-slot popup follows, and the clip is reset last.
     */
    private static void drawVisibleCells() {
        drawRegion( 12, 0 );
        int i = ( IceAgeCanvas.gridCellCount - IceAgeCanvas.gridOffset <= IceAgeCanvas.gridPageSize ? IceAgeCanvas.gridCellCount - IceAgeCanvas.gridOffset : IceAgeCanvas.gridPageSize ) + IceAgeCanvas.gridOffset;
        for ( int i2 = IceAgeCanvas.gridOffset; i2 < i; i2++ ) {
            drawItemCell( i2 );
        }
        drawSelectionCursor();
        drawFullScreen();
    }

    /**
     * An item is locked when its level column (animals 1, buildings 3, specials 3) is above stat
     * 0. It is also locked when that column is -1 and the item is not done, not owned, and not
     * shown in replace or upgrade mode. Types 4 and 5 compare 0. Item itemTable[89] is locked too
     * while dataRows lists it, and showAllItems unlocks everything.
     */
    private static boolean isItemLocked( int i ) {
        if ( IceAgeCanvas.showAllItems ) {
            return false;
        }
        boolean z = false;
        int typeOf = typeOf( i );
        int itemField = getItemField( i, 100 );
        int i2 = 0;
        switch ( typeOf ) {
            case 2:
                i2 = IceAgeCanvas.animalTable[ itemField ][ 1 ];
                break;
            case 3:
                i2 = IceAgeCanvas.buildingTable[ itemField ][ 3 ];
                break;
            case 9:
                i2 = IceAgeCanvas.specialData[ itemField ][ 3 ];
                break;
        }
        if ( i2 > GameScreen.getStat( 0 ) ) {
            z = true;
        } else if ( i2 == -1 && !GameController3.isSlotDone( i ) && GameScreen.getCount( i ) <= 0 && !IceAgeCanvas.replaceMode && !IceAgeCanvas.upgradeMode ) {
            z = true;
        }
        if ( typeOf == 3 && i == IceAgeCanvas.itemTable[ 89 ][ 0 ] && isSpecialList( i ) ) {
            z = true;
        }
        return z;
    }

    public static int getCurrentTab() {
        return IceAgeCanvas.currentTab;
    }

    /**
     * Block index of cell (i, i2): column i/14 plus row i2/7 times blocks per row. Cells off the
     * map give -1. For example, on a map 70 wide, cell (30, 10) gives 2 + 1 * 5 = 7.
     */
    private static int cellIndex( int i, int i2 ) {
        if ( i < 0 || i >= IceAgeCanvas.mapInfo[ 2 ] || i2 < 0 || i2 >= IceAgeCanvas.mapInfo[ 3 ] ) {
            return -1;
        }
        return ( ( i / 14 ) + ( ( i2 / 7 ) * ( IceAgeCanvas.mapInfo[ 2 ] / 14 ) ) );
    }

    /**
     * Big-layer tiles are 140 px wide; pixelToRow uses the 70 px tile height.
     */
    private static int pixelToCol( int i ) {
        return i / 140;
    }

    /**
     * Records the same pending slot as openShopAt, but without switching tab or page row. For
     * category 1 items, findItemSlot also rebuilds listIds.
     */
    public static void setPendingSelection( int i ) {
        IceAgeCanvas.highlightTab = IceAgeCanvas.getItemCategory( i );
        IceAgeCanvas.pendingSelection = findItemSlot( i );
    }

    /**
     * The layer argument is not used; reads always go to the one big layer's id plane.
     */
    private static int getTileType(int layer, int x, int y) {
        return getLayerCell( 0, x, y );
    }

    /**
     * Reads sublayer 0 (tile id) or 1 (tile flag) of the 30x30 big layer at column x, row y. A
     * cell outside the grid gives -1, which no tile id or flag test matches.
     */
    private static int getLayerCell( int sublayer, int x, int y ) {
        if ( x < 0 || y < 0 || x >= 30 || y >= 30 ) {
            return -1;
        }
        return IceAgeCanvas.bigLayerData[ sublayer ][ x + ( y * 30 ) ];
    }

    private static int pixelToRow( int i ) {
        return i / 70;
    }

    /**
     * Rewrites the big-layer tiles around block index after it opens. The block's first cell
     * becomes a screen point, and the 140x70 tile under it, one row up, is the base (c, r). Around
     * the centre (c+1, r), cells (-1,0) and (0,-1) merge mask 6, (0,+1) and (+1,0) mask 9, (-1,+1)
     * mask 10 and (+1,-1) mask 5, and the centre is set to 9 last. Each write is seen by the
     * resolveNeighborTile reads that follow, so the order matters.
     */
    private static void rebuildTilesAround( int index ) {
        int indexToX = indexToX( index );
        int indexToRow = indexToRow( index );
        int tileWorldMinX = GameWorld.tileToScreenX( indexToX, indexToRow );
        int tileWorldMinY = GameWorld.tileToScreenY( indexToX, indexToRow );
        int pixelToCol = pixelToCol( tileWorldMinX );
        // One row above the tile under the block's screen point; every offset below is taken from
        // this base.
        int pixelToRow = pixelToRow( tileWorldMinY ) - 1;

        for (int i = 0; i < 2; i++) {
            int x = pixelToCol + i, y = pixelToRow - i;
            int type = getTileType(0, x, y);
            int flag = getTileFlag(0, x, y);
            // Each tile keeps its flag and only its id is resolved. The four booleans choose which
            // diagonal neighbours resolveNeighborTile may read and rewrite.
            setTile(0, x * 140, y * 70, resolveNeighborTile(x, y, mapTileVariant(type, 6), true, true, true, false), flag);
        }
        for (int i = 0; i < 2; i++) {
            int x = (pixelToCol + 1) + i, y = (pixelToRow + 1) - i;
            int type = getTileType(0, x, y);
            int flag = getTileFlag(0, x, y);
            setTile(0, x * 140, y * 70, resolveNeighborTile(x, y, mapTileVariant(type, 9), false, true, true, true), flag);
        }

        int dx = pixelToCol, dy = pixelToRow + 1;
        int type = getTileType(0, dx, dy);
        int flag = getTileFlag(0, dx, dy);
        setTile(0, dx * 140, dy * 70, resolveNeighborTile(dx, dy, mapTileVariant(type, 10), true, false, false, true), flag);
        dx = pixelToCol + 2; dy = pixelToRow - 1;
        type = getTileType(0, dx, dy);
        flag = getTileFlag(0, dx, dy);
        setTile(0, dx * 140, dy * 70, resolveNeighborTile(dx, dy, mapTileVariant(type, 5), true, true, false, true), flag);
        dx = pixelToCol + 1; dy = pixelToRow; flag = getTileFlag(0, dx, dy);
        // The centre is forced to id 9 rather than merged, so resolveNeighborTile always resolves
        // it against its tl and br neighbours.
        setTile(0, dx * 140, dy * 70, resolveNeighborTile(dx, dy, 9, true, false, false, true), flag);

        // mark every cell of the 14x7 block
        for (int cx = indexToX; cx < indexToX + 14; cx++) {
            for (int cy = indexToRow; cy < indexToRow + 7; cy++) {
                GameWorld.clearPhysicsFlags(cx, cy, 1);
            }
        }
    }

    /**
     * True when item i is in column 0 of some dataRows row. Null or empty dataRows give false.
     */
    private static boolean isSpecialList( int i ) {
        boolean z = false;
        if ( IceAgeCanvas.dataRows == null || IceAgeCanvas.dataRows.length <= 0 ) {
            return false;
        }
        for ( int i2 = 0; i2 < IceAgeCanvas.dataRows.length; i2++ ) {
            if ( IceAgeCanvas.dataRows[ i2 ][ 0 ] == i ) {
                z = true;
                break;
            }
        }
        return z;
    }

    /**
     * On a new pointer press, pinching and holdingTarget are cleared.
     */
    public static void resetFlagsIfReady() {
        if ( Platform.isPointerPressed() ) {
            IceAgeCanvas.pinching = false;
            IceAgeCanvas.holdingTarget = false;
        }
    }

    /**
     * Row of item i among the first 94 rows of itemTable, or -1 when it is not there. In replace
     * mode with replaceNeedsSlot set, listIds[0..listSize) is searched instead, and a miss there
     * gives 1.
     */
    public static int findItemIndex( int i ) {
        if ( IceAgeCanvas.replaceMode && IceAgeCanvas.replaceNeedsSlot ) {
            for ( int i2 = 0; i2 < IceAgeCanvas.listSize; i2++ ) {
                if ( IceAgeCanvas.listIds[ i2 ] == i ) {
                    return i2;
                }
            }
            return 1;
        }
        for ( int i3 = 0; i3 < 94; i3++ ) {
            if ( IceAgeCanvas.itemTable[ i3 ][ 0 ] == i ) {
                return i3;
            }
        }
        return -1;
    }

    /**
     * Rebuilds listIds and listSize, the tab 1 list, in one of three ways. Replace mode lists
     * animals with itemCounts 2 or 3 that have no data row and no busy target. Upgrade mode lists
     * the pets the player's animal can use. Otherwise it lists tab 1 items owned fewer than twice
     * that ShopMenu.containsCode doesn't hold.
     */
    private static void buildAvailableList() {
        IceAgeCanvas.listIds = new int[ 76 ];
        if ( IceAgeCanvas.upgradeMode ) {
            IceAgeCanvas.slotIndexMap = new int[ IceAgeCanvas.listIds.length ];
        }
        IceAgeCanvas.listSize = 0;
        if ( IceAgeCanvas.replaceMode ) {
            for ( int i = 0; i < GameScreen.itemCounts.length; i++ ) {
                if ( GameScreen.itemCounts[ i ] >= 2 && GameScreen.itemCounts[ i ] < 4 && !GameScreen.hasDataRow( IceAgeCanvas.animalTable[ i ][ 0 ] ) && !GameScreen.isTargetBusy( IceAgeCanvas.animalTable[ i ][ 0 ] ) ) {
                    IceAgeCanvas.listIds[ IceAgeCanvas.listSize ] = IceAgeCanvas.animalTable[ i ][ 0 ];
                    IceAgeCanvas.listSize++;
                }
            }
            return;
        }
        if ( IceAgeCanvas.upgradeMode ) {
            int fJ = KungfuFishGame.findAnimalIndex( IceAgeCanvas.player.getTemplateId() );
            // Row 0 of petTable holds pet ids, and row k+1 marks with 1 the pets that animal row k
            // can use. The player's animal row fJ is therefore read at fJ+1.
            int i2 = 0 + fJ + 1;
            int dn = GameScreen.getLimit( IceAgeCanvas.player.getTemplateId() );
            IceAgeCanvas.selectedListIndex = -1;
            if ( IceAgeCanvas.petTable != null && i2 >= 0 && i2 < IceAgeCanvas.petTable.length ) {
                for ( int i3 = 0; i3 < 13; i3++ ) {
                    if ( IceAgeCanvas.petTable[ i2 ][ i3 ] == 1 ) {
                        IceAgeCanvas.listIds[ IceAgeCanvas.listSize ] = IceAgeCanvas.petTable[ 0 ][ i3 ];
                        IceAgeCanvas.slotIndexMap[ IceAgeCanvas.listSize ] = GameScreen.findRowIndex( IceAgeCanvas.petData, 0, IceAgeCanvas.petTable[ 0 ][ i3 ] );
                        // The pet equal to the player's current limit becomes selectedListIndex;
                        // it stays -1 when none matches.
                        if ( dn == IceAgeCanvas.listIds[ IceAgeCanvas.listSize ] ) {
                            IceAgeCanvas.selectedListIndex = IceAgeCanvas.listSize;
                        }
                        IceAgeCanvas.listSize++;
                    }
                }
                return;
            }
            return;
        }
        for ( int i4 = MissionController.slotRangeStart[ 1 ]; i4 <= MissionController.slotRangeEnd[ 1 ]; i4++ ) {
            int dm = GameScreen.getCount( IceAgeCanvas.itemTable[ i4 ][ 0 ] );
            if ( !ShopMenu.containsCode( IceAgeCanvas.itemTable[ i4 ][ 0 ] ) && dm < 2 ) {
                IceAgeCanvas.listIds[ IceAgeCanvas.listSize ] = IceAgeCanvas.itemTable[ i4 ][ 0 ];
                IceAgeCanvas.listSize++;
            }
        }
    }

    /**
     * The layer argument is not used; reads always go to the flag plane.
     */
    private static int getTileFlag(int layer, int x, int y) {
        return getLayerCell( 1, x, y );
    }

    /**
     * Derives shop list metrics from layout 12. Element 0 gives the list top (value 3), width
     * (value 5) and height scrollMax (value 6), so shopListBounds spans top..top+scrollMax. A
     * cell's height comes from the rect of element 2's sprite frame, and its width is a third of
     * the list; for example, width 330 gives shopCellWidth 110.
     */
    public static void initLayoutMetrics() {
        IceAgeCanvas.scrollMax = GameController.getTileValue( 12, 0, 6 );
        IceAgeCanvas.listWidth = GameController.getTileValue( 12, 0, 5 );
        IceAgeCanvas.shopListBounds[ 0 ] = GameController.getTileValue( 12, 0, 3 );
        IceAgeCanvas.shopListBounds[ 1 ] = GameController.getTileValue( 12, 0, 3 ) + IceAgeCanvas.scrollMax;
        IceAgeCanvas.sprites[ GameController.getTileValue( 12, 2, 5 ) ].getRect( IceAgeCanvas.rectBuf, GameController.getTileValue( 12, 2, 7 ), 0, 0, 0 );
        IceAgeCanvas.shopCellWidth = IceAgeCanvas.listWidth / 3;
        IceAgeCanvas.shopCellHeight = IceAgeCanvas.rectBuf[ 3 ] - IceAgeCanvas.rectBuf[ 1 ];
        IceAgeCanvas.cellStep = 1;
    }

    public static void drawFullScreen() {
        Platform.setClip( 0, 0, Platform.getScreenWidth(), Platform.getScreenHeight() );
    }

    /**
     * Groups digits by three with a separator that depends on language: "," for 0 and 15, "." for
     * 1, 3, 5, 11 and 16, a space for 2, 4, 10 and 12, and none for the rest. Below 1000, and for
     * negative values, the number prints as is.
     */
    public static String formatNumber( int i ) {
        String str = null;
        String sb = null;
        String str2 = "";
        int i2 = i / 1000;
        int i3 = i / 1000000;
        int i4 = i % 1000;
        int i5 = i % 1000000;
        switch ( IceAgeCanvas.language ) {
            case 0:
            case 15:
                str2 = ",";
                break;
            case 1:
            case 3:
            case 5:
            case 11:
            case 16:
                str2 = ".";
                break;
            case 2:
            case 4:
            case 10:
            case 12:
                str2 = " ";
                break;
        }
        if ( i < 1000 ) {
            str = "" + i;
        } else if ( i < 1000000 ) {
            int i6;
            // The low three digits are zero-padded: 12005 gives "12" + "," + "00" + 5 = "12,005",
            // and 1050 gives "1,050".
            if ( i4 < 10 ) {
                sb = "00";
                i6 = 10;
            } else if ( i4 < 100 ) {
                sb = "0";
                i6 = 100;
            } else {
                sb = "";
                i6 = 1000;
            }
            str = "" + i2 + str2 + sb + ( i % i6 );
        } else {
            if ( ( i5 / 1000 ) < 10 ) {
                sb = "00";
            } else if ( ( i5 / 1000 ) < 100 ) {
                sb = "0";
            } else {
                sb = "";
            }
            str = "" + i3 + str2 + sb + formatNumber( i5 / 1000 ) + str2 + ( ( i5 % 1000 ) / 100 ) + "" + ( ( i5 % 100 ) / 10 ) + "" + ( i5 % 10 );
        }
        // Languages 2, 4, 10 and 11 print numbers under 10000 with no separator, so 1234 stays
        // "1234".
        if ( i < 10000 && ( IceAgeCanvas.language == 2 || IceAgeCanvas.language == 4 || IceAgeCanvas.language == 10 || IceAgeCanvas.language == 11 ) ) {
            str = "" + i;
        }
        return str;
    }

    public static void showLoadingLayer() {
        // Elements 0..15 of layout 10 at no offset, with slot -1, so no item icon is looked up.
        drawLayer( 10, 0, 15, 0, 0, -1, -1 );
    }

    /**
     * While pS() holds, input counts only in the listed gp/cb combinations. A confirm key or a
     * pointer press in mode 0 makes the top object bN. pS() can limit that to the listed ids, and
     * objects whose dv() is 1 or 2 are dropped when GameWorld.F fails at their tile. With no
     * object in aJ() mode, a selectable group under the cursor goes into cn. A drag drops the
     * pick. With on set, a confirm key or a tap released near its press acts on the pick: bN gets
     * flag 512, or a selected group starts GameWorld.M(1).
     */
    public static void updateInteraction() {
        boolean z = true;
        // While paused, input counts only for stage 6, 12 or 5 in state 0, stage 5 in state 3, and
        // stage 10 in state 0.
        if ( GameController3.isPaused() ) {
            z = false;
            if ( ( GameController3.isStage( 6 ) || GameController3.isStage( 12 ) || GameController3.isStage( 5 ) ) && IceAgeCanvas.currentState == 0 ) {
                z = true;
            } else if ( GameController3.isStage( 5 ) && IceAgeCanvas.currentState == 3 ) {
                z = true;
            } else if ( GameController3.isStage( 10 ) && IceAgeCanvas.currentState == 0 ) {
                z = true;
            }
        }
        VillageObject villageObject = null;
        int fj = Platform.getLastKey();
        // Every frame the pointer is down, the top object under it gets flag 524288, whether or
        // not the press is accepted below.
        if ( Platform.isPointerDown() && ( villageObject = pickTopTarget() ) != null ) {
            villageObject.setFlag( 524288 );
        }
        // A press needs input allowed, no mission advance pending, and more than 4000 ms since
        // tapBlockTime.
        if ( ( fj == 5 || fj == 11 || Platform.isPointerPressed() ) && z && !MissionController.canAdvanceMission() && System.currentTimeMillis() - IceAgeCanvas.tapBlockTime > 4000 ) {
            switch ( IceAgeCanvas.currentState ) {
                case 0:
                    if ( GameController3.isStage( 10 ) ) {
                    }
                    villageObject = pickTopTarget();
                    // While paused, stages 6 and 12 accept only an object whose template is
                    // itemTable[0][0], and stage 10 only buildTargets[0][0]. Any other object
                    // makes the press pick nothing.
                    if ( !GameController3.isPaused() || villageObject == null || ( ( !GameController3.isStage( 6 ) || villageObject.templateId == IceAgeCanvas.itemTable[ 0 ][ 0 ] ) && ( !GameController3.isStage( 10 ) || villageObject.templateId == IceAgeCanvas.buildTargets[ 0 ][ 0 ] ) && ( !GameController3.isStage( 12 ) || villageObject.templateId == IceAgeCanvas.itemTable[ 0 ][ 0 ] ) ) ) {
                        boolean z2 = true;
                        // Objects of category 1 or 2 are dropped when their tile is outside the
                        // map.
                        if ( villageObject != null && ( villageObject.getCategory() == 1 || villageObject.getCategory() == 2 ) && !GameWorld.isInsideMap( villageObject.getTileX(), villageObject.getTileY() ) ) {
                            z2 = false;
                        }
                        if ( !z2 ) {
                            villageObject = null;
                        }
                        if ( villageObject != null ) {
                            villageObject.setFlag( 128 );
                            IceAgeCanvas.hoveredObject = villageObject;
                            break;
                        } else {
                            // The block fallback runs only at base level and unpaused. It takes
                            // the block under the cursor's tile when canSelectItem allows it.
                            if ( GameWorld.isAtBaseLevel() ) {
                                boolean z3 = true;
                                if ( GameController3.isPaused() ) {
                                    z3 = false;
                                }
                                boolean z4 = z3 && GameWorld.isInsideMap( IceAgeCanvas.tileX, IceAgeCanvas.tileY );
                                if ( z4 ) {
                                    int cellIndex = cellIndex( IceAgeCanvas.tileX, IceAgeCanvas.tileY );
                                    if ( cellIndex >= 0 && canSelectItem( cellIndex ) ) {
                                        IceAgeCanvas.hoverIndex = cellIndex;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 3:
                    // In state 3 with an object being moved, only a press on that object picks it,
                    // and a press anywhere else clears the pick.
                    if ( IceAgeCanvas.moveActor == null ) {
                        IceAgeCanvas.hoveredObject = pickTopTarget();
                        break;
                    } else if ( IceAgeCanvas.moveActor.containsPoint( IceAgeCanvas.cursorX, IceAgeCanvas.cursorY ) ) {
                        IceAgeCanvas.hoveredObject = IceAgeCanvas.moveActor;
                        break;
                    } else {
                        IceAgeCanvas.hoveredObject = null;
                        break;
                    }
            }
            // Runs after every accepted press, whatever was picked.
            GameWorld.switchMenuPanel();
        }
        // A drag in state 0 drops the pick: the object gets markSelected and hoverIndex is
        // cleared. In state 3, dragging the moved object sends it to the cursor's tile and
        // refreshes its path.
        if ( Platform.isPointerDragged() && z && !MissionController.canAdvanceMission() ) {
            switch ( IceAgeCanvas.currentState ) {
                case 0:
                    if ( IceAgeCanvas.hoveredObject != null ) {
                        IceAgeCanvas.hoveredObject.markSelected();
                        IceAgeCanvas.hoveredObject = null;
                    }
                    IceAgeCanvas.hoverIndex = -1;
                    break;
                case 3:
                    if ( IceAgeCanvas.hoveredObject != null && IceAgeCanvas.hoveredObject == IceAgeCanvas.moveActor ) {
                        IceAgeCanvas.holdingTarget = true;
                        GameController2.moveActorTo( IceAgeCanvas.tileX, IceAgeCanvas.tileY, true );
                        GameController2.refreshPath();
                        break;
                    }
                    break;
            }
        }
        if ( ( fj == 5 || fj == 11 || GameController.isWithinRadius( 3 ) ) && z && IceAgeCanvas.inputAllowed ) {
            switch ( IceAgeCanvas.currentState ) {
                case 0:
                    if ( IceAgeCanvas.hoveredObject != null ) {
                        if ( IceAgeCanvas.hoveredObject.isKindFour() ) {
                            KungfuFishGame.startTurn( IceAgeCanvas.hoveredObject );
                        }
                        IceAgeCanvas.hoveredObject.setFlag( 512 );
                    } else if ( IceAgeCanvas.hoverIndex >= 0 && canSelectItem( IceAgeCanvas.hoverIndex ) && !GameController3.isPaused() ) {
                        GameController3.queueMessage( 83 );
                        GameWorld.changeState( 1 );
                    }
                    // The pick is cleared after every commit in state 0, so one press commits
                    // once.
                    IceAgeCanvas.hoveredObject = null;
                    return;
                case 3:
                    // In state 3, a commit after a hold scrolls to the moved actor, then the hold
                    // and pick are cleared.
                    if ( IceAgeCanvas.holdingTarget ) {
                        GameController2.scrollToActor();
                    }
                    IceAgeCanvas.holdingTarget = false;
                    IceAgeCanvas.hoveredObject = null;
                    break;
            }
        }
    }

    /**
     * Writes id and flag into the cell covering pixel (i, i2) of the 30-wide layer; a value of -1
     * leaves that plane unchanged. For example, (280, 140) gives cell 2 + 2 * 30 = 62. Every write
     * is logged.
     */
    private static void setTile(int layer, int i, int i2, int goodTileId, int goodTileFlag) {
        IceAgeCanvas.logMessage("Set Tile: " + goodTileId + " @" + i + ", " + i2);

        int i3 = i / 140 + (i2 / 70) * 30;
        if (goodTileId != -1) {
            setTileValue(layer, 0, i3, goodTileId);
        }
        if (goodTileFlag != -1) {
            setTileValue(layer, 1, i3, goodTileFlag);
        }
    }

    /**
     * Per-frame tab row handling for the normal shop. The tab list is reset to six entries unless
     * it is already in list mode 1 with at least 5 items. While the grid lacks focus, keys move
     * between tabs, and a changed tab rebuilds the grid.
     */
    private static void advanceLevelState() {
        int fj = Platform.getLastKey();
        if ( IceAgeCanvas.itemCount < 5 || IceAgeCanvas.listMode != 1 ) {
            IceAgeCanvas.initList( 0, 0, 6, 5, 1 );
            IceAgeCanvas.selectedIndex = IceAgeCanvas.lastTabIndex;
        }
        if ( IceAgeCanvas.focusMode == 0 ) {
            // A down key (2 or 14) or confirm (5 or 11) moves focus into the grid when it has
            // cells, with message 90. Input is reset so the same key isn't read again by the grid
            // this frame.
            if ( ( ( fj == 2 || fj == 14 || fj == 5 || fj == 11 ) && IceAgeCanvas.gridCellCount != 0 ) ) {
                IceAgeCanvas.focusMode = 1;
                GameController3.queueMessage( 90 );
                Platform.resetInput();
            }
            ShopMenu.moveCursor();
        }
        // The grid is built from listSize on tab 1 and from the category count otherwise.
        if ( IceAgeCanvas.lastTabIndex != IceAgeCanvas.selectedIndex ) {
            IceAgeCanvas.lastTabIndex = IceAgeCanvas.selectedIndex;
            switchTab( 0 + IceAgeCanvas.selectedIndex );
            if ( IceAgeCanvas.currentTab == 1 ) {
                ShopMenu.initScrollGrid( IceAgeCanvas.listSize, 3, 1 );
            } else {
                ShopMenu.initScrollGrid( IceAgeCanvas.categoryCounts[ IceAgeCanvas.selectedIndex ], 3, 1 );
            }
        }
    }

    /**
     * Draws only the layer cells near the view, from two tiles left of and above the view origin
     * to four tiles past the screen, held inside the 30x30 grid. For example, origin x 700 gives
     * start column 5 - 2 = 3, and a screen 480 wide gives end column 3 + 3 + 4 = 10.
     */
    final static void drawBackground() {
        int ed = Sprite.getSpriteX( 0 );
        int ee = Sprite.getSpriteY( 0 );
        int pixelToCol = pixelToCol( ed ) - 2;
        int pixelToRow = pixelToRow( ee ) - 2;
        int i = pixelToCol < 0 ? 0 : pixelToCol;
        int i2 = pixelToRow < 0 ? 0 : pixelToRow;
        int fu = i + ( Platform.getScreenWidth() / 140 ) + 4;
        int fv = i2 + ( Platform.getScreenHeight() / 70 ) + 4;
        int i3 = fu < 30 ? fu : 30;
        int i4 = fv < 30 ? fv : 30;
        for ( int i5 = i; i5 < i3; i5++ ) {
            for ( int i6 = i2; i6 < i4; i6++ ) {
                int i7 = i5 + ( i6 * 30 );
                byte b = IceAgeCanvas.bigLayerData[ 0 ][ i7 ];
                // Id 4, the fill value initLayerData uses, is not drawn. The flag plane goes to
                // drawSprites with each tile.
                if ( b != 4 ) {
                    Sprite.drawSprites( IceAgeCanvas.spriteObjects[ 1 ], b, i5 * 140, i6 * 70, IceAgeCanvas.bigLayerData[ 1 ][ i7 ] );
                }
            }
        }
    }

    /**
     * Turns the list offset into the range of cells drawn, firstIndex..lastIndex, over two or
     * three rows. The offset is the absolute value of tabScrollY plus the sale cells' height. At
     * or above 0 it falls back to clampPageRange's top range.
     */
    private static void updateScrollPosition() {
        IceAgeCanvas.visibleRows = 2;
        if ( ( IceAgeCanvas.tabScrollY + ( IceAgeCanvas.pageCounts[ getCurrentTab() ] * IceAgeCanvas.cellStep ) ) > 0 ) {
            clampPageRange();
            return;
        }
        // With h = shopCellHeight + 5, two rows are used when offset % h is below 2h - scrollMax +
        // 5, and three otherwise. For example, h 100 and scrollMax 200: offset 300 gives two rows,
        // cells 9..14; offset 250 gives three rows, cells 6..14.
        if ( Platform.absValue( IceAgeCanvas.tabScrollY + ( IceAgeCanvas.pageCounts[ getCurrentTab() ] * IceAgeCanvas.cellStep ) ) % ( IceAgeCanvas.shopCellHeight + 5 ) < ( IceAgeCanvas.visibleRows * ( IceAgeCanvas.shopCellHeight + 5 ) ) - IceAgeCanvas.scrollMax + 5 ) {
            IceAgeCanvas.firstIndex = ( Platform.absValue( IceAgeCanvas.tabScrollY + ( IceAgeCanvas.pageCounts[ getCurrentTab() ] * IceAgeCanvas.cellStep ) ) / ( IceAgeCanvas.shopCellHeight + 5 ) ) * 3;
            IceAgeCanvas.lastIndex = ( IceAgeCanvas.firstIndex + ( IceAgeCanvas.visibleRows * 3 ) ) - 1;
        } else if ( Platform.absValue( IceAgeCanvas.tabScrollY + ( IceAgeCanvas.pageCounts[ getCurrentTab() ] * IceAgeCanvas.cellStep ) ) % ( IceAgeCanvas.shopCellHeight + 5 ) < IceAgeCanvas.shopCellHeight + 5 ) {
            IceAgeCanvas.visibleRows = 3;
            IceAgeCanvas.firstIndex = ( Platform.absValue( IceAgeCanvas.tabScrollY + ( IceAgeCanvas.pageCounts[ getCurrentTab() ] * IceAgeCanvas.cellStep ) ) / ( IceAgeCanvas.shopCellHeight + 5 ) ) * 3;
            IceAgeCanvas.lastIndex = ( IceAgeCanvas.firstIndex + ( IceAgeCanvas.visibleRows * 3 ) ) - 1;
        }
        // Both ends are capped to the tab's item count, and on tab 1 also to listSize.
        if ( IceAgeCanvas.firstIndex >= IceAgeCanvas.categoryCounts[ getCurrentTab() ] ) {
            IceAgeCanvas.firstIndex = IceAgeCanvas.categoryCounts[ getCurrentTab() ] - 1;
        }
        if ( IceAgeCanvas.lastIndex >= IceAgeCanvas.categoryCounts[ getCurrentTab() ] ) {
            IceAgeCanvas.lastIndex = IceAgeCanvas.categoryCounts[ getCurrentTab() ] - 1;
        }
        if ( getCurrentTab() == 1 && IceAgeCanvas.lastIndex >= IceAgeCanvas.listSize ) {
            IceAgeCanvas.lastIndex = IceAgeCanvas.listSize - 1;
        }
    }

    /**
     * With grid focus, a confirm runs the purchase action on the cursor's cell, except on the pet
     * already in use in upgrade mode. During the upgrade tutorial step (turn state 2) the first
     * confirm only ends the tutorial. Scrolling updates after that in every case except an empty
     * tab 0.
     */
    private static void handleTurnEnd() {
        if ( getCurrentTab() == 0 && IceAgeCanvas.dataCount <= 0 ) {
            return;
        }
        int fj = Platform.getLastKey();
        if ( IceAgeCanvas.focusMode == 1 && ( fj == 11 || fj == 5 ) ) {
            if ( IceAgeCanvas.upgradeMode && IceAgeCanvas.questTutorial && MissionController.isTurnState( 2 ) ) {
                IceAgeCanvas.questTutorial = false;
                return;
            } else if ( !IceAgeCanvas.upgradeMode || IceAgeCanvas.selectedListIndex != IceAgeCanvas.gridCursor + IceAgeCanvas.gridOffset ) {
                executeAction( 12, 10, IceAgeCanvas.gridCursor + IceAgeCanvas.gridOffset );
            }
        }
        updateScrollInertia();
    }

    /**
     * Clears the village's objects, queues, selections and id counters, unpauses, and sets
     * activeMap back to homeMap. While paused, all save flags are cleared and then flag 32;
     * otherwise only flags 8, 4, 16 and 32 are cleared.
     */
    public static void resetGameState() {
        VillageObject.initStatics();
        if ( GameController3.isPaused() ) {
            VillageSave.clearFlags();
            VillageSave.setFlagClear( 32 );
        } else {
            VillageSave.setFlagClear( 8 );
            VillageSave.setFlagClear( 4 );
            VillageSave.setFlagClear( 16 );
            VillageSave.setFlagClear( 32 );
        }
        VillageSave.clearGameData();
        IceAgeCanvas.pendingPick = null;
        IceAgeCanvas.selectedObject = null;
        IceAgeCanvas.pendingPick = null;
        IceAgeCanvas.pendingPath = null;
        GameScreen.resetMenuState();
        GameWorld.resetSprites();
        GameWorld.resetSpriteSlots();
        GameWorld.clearUpdateQueue();
        GameWorld.clearDrawList();
        GameScreen.initMessageQueue();
        ActorUpdater.updateAll();
        GameController3.resetSelectionState();
        GameController2.resetActorState();
        IceAgeCanvas.saveTimer = 0;
        GameController.setPaused( false );
        IdGenerator.resetCounterA();
        IdGenerator.resetIdA();
        IceAgeCanvas.activeMap = IceAgeCanvas.homeMap;
    }

    /**
     * A direction with no neighbour (-1) counts as free. A neighbour counts as not free once it
     * has been opened.
     */
    private static boolean isCellFree( int i, int i2 ) {
        int neighborIndex = neighborIndex( i, i2 );
        if ( neighborIndex >= 0 && !isGroupCollapsed( neighborIndex ) ) {
            return false;
        }
        return true;
    }

    /**
     * Returns an item's price and sets cellKind to the stat it is paid from (5, 2 or 3). Unknown
     * types return -1 and leave cellKind -1. Each type takes the first positive of its price
     * columns in order: animals 16 (kind 5), 4 (kind 2), else 3 (kind 3); buildings 6 (kind 2),
     * else 5 (kind 3); pets 5, 4, else 3 with the same kinds; specials column 5 (kind 2).
     */
    private static int getItemCost( int i ) {
        IceAgeCanvas.cellKind = -1;
        int i2 = -1;
        int typeOf = typeOf( i );
        int itemField = getItemField( i, 100 );
        switch ( typeOf ) {
            case 2:
                if ( IceAgeCanvas.animalTable[ itemField ][ 16 ] > 0 ) {
                    i2 = IceAgeCanvas.animalTable[ itemField ][ 16 ];
                    IceAgeCanvas.cellKind = 5;
                    break;
                } else if ( IceAgeCanvas.animalTable[ itemField ][ 4 ] > 0 ) {
                    i2 = IceAgeCanvas.animalTable[ itemField ][ 4 ];
                    IceAgeCanvas.cellKind = 2;
                    break;
                } else {
                    i2 = IceAgeCanvas.animalTable[ itemField ][ 3 ];
                    IceAgeCanvas.cellKind = 3;
                    break;
                }
            case 3:
                if ( IceAgeCanvas.buildingTable[ itemField ][ 6 ] > 0 ) {
                    i2 = IceAgeCanvas.buildingTable[ itemField ][ 6 ];
                    IceAgeCanvas.cellKind = 2;
                    break;
                } else {
                    i2 = IceAgeCanvas.buildingTable[ itemField ][ 5 ];
                    IceAgeCanvas.cellKind = 3;
                    break;
                }
            case 4:
                // Decorations check categoryFlags[4] first, then columns 9 (kind 5), 6 (kind 2),
                // else 5 (kind 3).
                if ( GameConstants.categoryFlags[ i / 1000 ] == 1 ) {
                    i2 = IceAgeCanvas.animalTable[ itemField ][ 16 ];
                    IceAgeCanvas.cellKind = 5;
                    break;
                } else if ( IceAgeCanvas.decorationTable[ itemField ][ 9 ] > 0 ) {
                    i2 = IceAgeCanvas.decorationTable[ itemField ][ 9 ];
                    IceAgeCanvas.cellKind = 5;
                    break;
                } else if ( IceAgeCanvas.decorationTable[ itemField ][ 6 ] > 0 ) {
                    i2 = IceAgeCanvas.decorationTable[ itemField ][ 6 ];
                    IceAgeCanvas.cellKind = 2;
                    break;
                } else {
                    i2 = IceAgeCanvas.decorationTable[ itemField ][ 5 ];
                    IceAgeCanvas.cellKind = 3;
                    break;
                }
            case 5:
                if ( IceAgeCanvas.petData[ itemField ][ 5 ] > 0 ) {
                    i2 = IceAgeCanvas.petData[ itemField ][ 5 ];
                    IceAgeCanvas.cellKind = 5;
                    break;
                } else if ( IceAgeCanvas.petData[ itemField ][ 4 ] > 0 ) {
                    i2 = IceAgeCanvas.petData[ itemField ][ 4 ];
                    IceAgeCanvas.cellKind = 2;
                    break;
                } else {
                    i2 = IceAgeCanvas.petData[ itemField ][ 3 ];
                    IceAgeCanvas.cellKind = 3;
                    break;
                }
            case 9:
                i2 = IceAgeCanvas.specialData[ itemField ][ 5 ];
                IceAgeCanvas.cellKind = 2;
                break;
        }
        return i2;
    }

    /**
     * Finds the element of layout i in i2..i3 that the pointer presses, at offset (i4, i5), and
     * records it in selectedCol, selectedRow and selectedSlot with slot i6. It then acts on
     * confirm, back or release.
     */
    public static void dispatchAction( int i, int i2, int i3, int i4, int i5, int i6 ) {
        if ( i != -1 && i2 != -1 && i3 != -1 ) {
            for ( int i7 = i2; i7 <= i3; i7++ ) {
                // Only enabled kind-1 cells are pointer targets, pressed within radius 3 or held
                // down, but not dragged. Element 21 of layout 60 counts anywhere inside its panel.
                if ( GameController.getTileType( i, i7 ) == 1 && LoadManager.isCellEnabled( i, i7 ) ) {
                    boolean pressed = ( GameController.isWithinRadius( 3 ) || Platform.isPointerDown() ) && !Platform.isPointerDragged();
                    if ( pressed && IceAgeCanvas.isCellPressed( i, i7, i4, i5 ) ) {
                        IceAgeCanvas.selectedCol = i;
                        IceAgeCanvas.selectedRow = i7;
                        IceAgeCanvas.selectedSlot = i6;
                        break;
                    }
                } else if ( i == 60 && i7 == 21 && ( GameController.isWithinRadius( 3 ) || Platform.isPointerDown() ) && !Platform.isPointerDragged() && IceAgeCanvas.isInsidePanel( i, i7, i4, i5 ) ) {
                    IceAgeCanvas.selectedCol = i;
                    IceAgeCanvas.selectedRow = i7;
                    IceAgeCanvas.selectedSlot = i6;
                    break;
                }
            }
            // Icons are tried only when no cell matched.
            if ( IceAgeCanvas.selectedRow == -1 ) {
                IceAgeCanvas.selectedRow = IceAgeCanvas.hitIcon( i, i2, i3, i4, i5 );
                if ( IceAgeCanvas.selectedRow != -1 ) {
                    IceAgeCanvas.selectedCol = i;
                    IceAgeCanvas.selectedSlot = i6;
                }
            }
        }
        int fj = Platform.getLastKey();
        boolean z = fj == 11 || fj == 5;
        if ( z || IceAgeCanvas.backRequested ) {
            if ( IceAgeCanvas.debugMenuOpen && Platform.isKeyDown( 16 ) ) {
                GameScreen.setStat( 2, 0 );
                GameScreen.setStat( 3, 0 );
                GameScreen.setMaxStat( 2, 0 );
                GameScreen.setMaxStat( 3, 0 );
            } else if ( IceAgeCanvas.backRequested ) {
                IceAgeCanvas.selectedCol = -1;
                IceAgeCanvas.selectedRow = -1;
                IceAgeCanvas.selectedSlot = -1;
                if ( GameController3.isPaused() && IceAgeCanvas.currentState != 12 ) {
                    GameController3.queueMessage( 65 );
                    GameController3.resetPendingFlag();
                    return;
                }
                if ( IceAgeCanvas.currentState != 12 ) {
                    MissionController.setCurrentMission( -1 );
                }
                if ( IceAgeCanvas.lastActionKey == 7 ) {
                    // Each state's back target is recorded in the selection fields, so the check
                    // below runs it like a pressed button.
                    if ( IceAgeCanvas.debugMenuOpen ) {
                        IceAgeCanvas.selectedCol = 64;
                        IceAgeCanvas.selectedRow = 65;
                        IceAgeCanvas.selectedSlot = -1;
                    } else if ( IceAgeCanvas.currentState == 10 ) {
                        IceAgeCanvas.selectedCol = 42;
                        IceAgeCanvas.selectedRow = 7;
                        IceAgeCanvas.selectedSlot = -1;
                    } else if ( IceAgeCanvas.currentState == 16 ) {
                        IceAgeCanvas.selectedCol = 62;
                        IceAgeCanvas.selectedRow = 1;
                        IceAgeCanvas.selectedSlot = -1;
                    } else if ( IceAgeCanvas.currentState == 2 ) {
                        IceAgeCanvas.selectedCol = 9;
                        IceAgeCanvas.selectedRow = 8;
                        IceAgeCanvas.selectedSlot = -1;
                    } else if ( IceAgeCanvas.currentState == 4 ) {
                        IceAgeCanvas.selectedCol = 21;
                        IceAgeCanvas.selectedRow = 15;
                        IceAgeCanvas.selectedSlot = -1;
                    } else if ( IceAgeCanvas.currentState == 17 ) {
                        IceAgeCanvas.selectedCol = 69;
                        IceAgeCanvas.selectedRow = 18;
                        IceAgeCanvas.selectedSlot = i6;
                    } else if ( IceAgeCanvas.currentState == 11 ) {
                        if ( IceAgeCanvas.expansionPending ) {
                            IceAgeCanvas.selectedCol = 37;
                            IceAgeCanvas.selectedRow = 3;
                            IceAgeCanvas.selectedSlot = -1;
                        } else {
                            IceAgeCanvas.selectedCol = 36;
                            IceAgeCanvas.selectedRow = 4;
                            IceAgeCanvas.selectedSlot = -1;
                        }
                    } else if ( IceAgeCanvas.currentState == 12 && MissionController.getMissionState( MissionController.getCurrentMissionIndex() ) == 0 ) {
                        IceAgeCanvas.selectedCol = 50;
                        IceAgeCanvas.selectedRow = 3;
                        IceAgeCanvas.selectedSlot = -1;
                    } else if ( IceAgeCanvas.currentState == 12 && MissionController.getMissionState( MissionController.getCurrentMissionIndex() ) >= 1 && MissionController.getMissionState( MissionController.getCurrentMissionIndex() ) <= 2 ) {
                        IceAgeCanvas.selectedCol = 51;
                        IceAgeCanvas.selectedRow = 0;
                        IceAgeCanvas.selectedSlot = -1;
                    } else if ( IceAgeCanvas.currentState == 12 && MissionController.getMissionState( MissionController.getCurrentMissionIndex() ) >= 3 ) {
                        IceAgeCanvas.selectedCol = 67;
                        IceAgeCanvas.selectedRow = 3;
                        IceAgeCanvas.selectedSlot = -1;
                    } else if ( IceAgeCanvas.backBlocked ) {
                        return;
                    } else {
                        GameController3.queueMessage( 65 );
                        GameWorld.changeState( IceAgeCanvas.returnState );
                        return;
                    }
                }
            }
            // Runs when a target is recorded and it either has a slot or the layout uses none (i6
            // < 0). A non-matching input starts a new turn here, where handleMenuKeys sets the
            // turn state to -1.
            if ( ( z || IceAgeCanvas.backRequested ) && IceAgeCanvas.selectedCol != -1 && IceAgeCanvas.selectedRow != -1 && ( IceAgeCanvas.selectedSlot != -1 || i6 < 0 ) ) {
                if ( IceAgeCanvas.currentState != 12 ) {
                    if ( MissionController.matchesInputEvent( IceAgeCanvas.selectedCol, IceAgeCanvas.selectedRow, IceAgeCanvas.selectedSlot ) ) {
                        MissionController.advanceTurn();
                    } else {
                        MissionController.startTurn();
                    }
                }
                executeAction( IceAgeCanvas.selectedCol, IceAgeCanvas.selectedRow, IceAgeCanvas.selectedSlot );
                return;
            }
        }
        // On pointer release with buttons enabled, the recorded target runs; executeAction then
        // clears the record.
        if ( IceAgeCanvas.buttonsEnabled && Platform.isPointerReleased() ) {
            if ( IceAgeCanvas.selectedCol != -1 && IceAgeCanvas.selectedRow != -1 && ( IceAgeCanvas.selectedSlot != -1 || i6 < 0 ) ) {
                if ( IceAgeCanvas.currentState != 12 ) {
                    if ( MissionController.matchesInputEvent( IceAgeCanvas.selectedCol, IceAgeCanvas.selectedRow, IceAgeCanvas.selectedSlot ) ) {
                        MissionController.advanceTurn();
                    } else {
                        MissionController.startTurn();
                    }
                }
                executeAction( IceAgeCanvas.selectedCol, IceAgeCanvas.selectedRow, IceAgeCanvas.selectedSlot );
            }
        }
    }

    /**
     * Shows the popup beside the pending slot only on its own tab and page, where gridOffset
     * equals highlightPageRow * 3. Columns 0 and 1 anchor at rectBuf[2] plus the column's offset
     * with side value 2. Column 2 anchors at rectBuf[0] with side value 3. For example,
     * shopCellWidth 110 puts column 1 at rectBuf[2] + 86.
     */
    private static void drawSelectionCursor() {
        if ( IceAgeCanvas.highlightTab == getCurrentTab() && IceAgeCanvas.pendingSelection != -1 && IceAgeCanvas.gridOffset == IceAgeCanvas.highlightPageRow * 3 ) {
            GameController.applyArrayOffset( IceAgeCanvas.rectBuf, 12, 10, false );
            int i = 0;
            int i2 = 0;
            int i3 = 0;
            switch ( IceAgeCanvas.pendingSelection % 3 ) {
                case 0:
                case 1:
                    i = IceAgeCanvas.rectBuf[ 2 ] + ( ( ( IceAgeCanvas.pendingSelection % 3 ) % 3 ) * ( ( IceAgeCanvas.shopCellWidth - 7 ) - 17 ) );
                    i3 = 2;
                    break;
                case 2:
                    i = IceAgeCanvas.rectBuf[ 0 ] + ( ( ( IceAgeCanvas.pendingSelection % 3 ) % 3 ) * ( IceAgeCanvas.shopCellWidth - 7 ) );
                    i3 = 3;
                    break;
            }
            GameController3.showPopupAt( i, ( IceAgeCanvas.rectBuf[ 1 ] + IceAgeCanvas.rectBuf[ 3 ] ) / 2 + i2 + ( IceAgeCanvas.pageCounts[ getCurrentTab() ] * IceAgeCanvas.cellStep ) + ( ( ( IceAgeCanvas.pendingSelection % 3 ) / 3 ) * ( IceAgeCanvas.shopCellHeight - 3 ) ) + IceAgeCanvas.tabScrollY, i3 );
        }
    }

    /**
     * Per-frame shop update. While paused only the game state machine runs. Otherwise the
     * selection is cleared first, then layout 9 buttons, the hint key, the tab row, the grid
     * cursor with purchase, and scrolling run in that order.
     */
    public static void updateLevelFrame() {
        if ( GameController3.isPaused() ) {
            GameController3.processGameState();
            GameController3.updateMenuState();
            return;
        }
        IceAgeCanvas.selectedCol = -1;
        IceAgeCanvas.selectedRow = -1;
        IceAgeCanvas.selectedSlot = -1;
        openPanelMenu();
        toggleHint();
        buildOwnedList();
        finishTurn();
        int fj = Platform.getLastKey();
        // Key 19 leaves the shop with message 65. It goes back to returnState only when that is 4
        // in view 1, or 6; otherwise it goes to state 0.
        if ( fj == 19 && !GameController3.isPaused() ) {
            GameController3.queueMessage( 65 );
            if ( ( IceAgeCanvas.returnState != 4 || IceAgeCanvas.viewMode != 1 ) && IceAgeCanvas.returnState != 6 ) {
                GameWorld.changeState( 0 );
            } else {
                GameWorld.changeState( IceAgeCanvas.returnState );
            }
        }
    }

    /**
     * Prepares the shop before its first frame, and the order matters. The lists and column
     * centres must exist before switchTab reads them, and the cell metrics must exist before the
     * scroll range is worked out.
     */
    public static void startLevel() {
        if ( IceAgeCanvas.replaceMode || IceAgeCanvas.upgradeMode ) {
            IceAgeCanvas.tabScrollY = 0;
            setCurrentTab( 1 );
        }
        // Owning itemTable[88] twice sets tab 4's count to its range end minus its start.
        if ( GameScreen.getCount( IceAgeCanvas.itemTable[ 88 ][ 0 ] ) >= 2 ) {
            IceAgeCanvas.categoryCounts[ 4 ] = MissionController.slotRangeEnd[ 4 ] - MissionController.slotRangeStart[ 4 ];
        }
        buildShopList();
        resetTurnState();
        computeColumnBounds();
        initLayoutMetrics();
        // switchTab sets tabScrollY to 0, so the old value is saved and put back for the page
        // restore below.
        int i = IceAgeCanvas.tabScrollY;
        switchTab( getCurrentTab() );
        IceAgeCanvas.tabScrollY = i;
        updateScrollPosition();
        buildItemFlagsForTab( getCurrentTab() );
        Platform.resetInput();
        IceAgeCanvas.initList( 0, 0, 6, 5, 1 );
        if ( IceAgeCanvas.returnState != 0 || MissionController.getTurnState() == 6 || IceAgeCanvas.pendingSelection != -1 || IceAgeCanvas.upgradeMode ) {
            IceAgeCanvas.selectedIndex = IceAgeCanvas.currentTab - 0;
        } else {
            IceAgeCanvas.selectedIndex = IceAgeCanvas.currentTab;
        }
        if ( !GameController3.isPaused() ) {
            setCurrentTab( IceAgeCanvas.selectedIndex );
        }
        IceAgeCanvas.lastTabIndex = 0;
        IceAgeCanvas.focusMode = 0;
        // Tab 1 opens with the grid already focused.
        if ( IceAgeCanvas.currentTab == 1 ) {
            IceAgeCanvas.focusMode = 1;
            ShopMenu.initScrollGrid( IceAgeCanvas.listSize, 3, 1 );
        } else {
            ShopMenu.initScrollGrid( IceAgeCanvas.categoryCounts[ IceAgeCanvas.selectedIndex ], 3, 1 );
        }
        IceAgeCanvas.lastTabIndex = IceAgeCanvas.selectedIndex;
        // A nonzero saved offset jumps the grid to highlightPageRow's page, and the offset is then
        // cleared.
        if ( IceAgeCanvas.tabScrollY != 0 ) {
            IceAgeCanvas.gridOffset = IceAgeCanvas.highlightPageRow * 3;
            IceAgeCanvas.tabScrollY = 0;
        }
        // A pending slot focuses the grid with the cursor on its column.
        if ( IceAgeCanvas.pendingSelection != -1 ) {
            IceAgeCanvas.focusMode = 1;
            IceAgeCanvas.gridCursor = IceAgeCanvas.pendingSelection % 3;
        }
        // Stage 5 sets value 14 of (9,2) to 0, and other stages to 3. Without featureEnabled,
        // layout 10 elements 4, 8 and 9 get value 14 = 0.
        if ( GameController3.getStageIndex() == 5 ) {
            GameController.setTileValue( 9, 2, 14, 0 );
        } else {
            GameController.setTileValue( 9, 2, 14, 3 );
        }
        if ( !IceAgeCanvas.featureEnabled ) {
            GameController.setTileValue( 10, 4, 14, 0 );
            GameController.setTileValue( 10, 8, 14, 0 );
            GameController.setTileValue( 10, 9, 14, 0 );
        }
        // resetTurnStateAll adds the time since this stamp to shopTotalTime.
        IceAgeCanvas.shopOpenTime = VillageSave.currentTimeMs();
    }

    /**
     * Performs element i2 of layout i for slot i3 and queues a message at the end: 83 unless a
     * case changes it, and none when it is -1. Every path that reaches the end clears the
     * selection.
     */
    public static void executeAction( int i, int i2, int i3 ) {
        int i4 = -1;
        int i5 = 83;
        // For slot-based layouts, the item id comes from the tab's source (12), dataRows (22), or
        // the selected collection (25).
        if ( i3 >= 0 ) {
            if ( i == 12 ) {
                if ( getCurrentTab() == 0 ) {
                    if ( IceAgeCanvas.dataCount <= 0 ) {
                        return;
                    }
                    i4 = IceAgeCanvas.dataIds[ i3 ];
                } else if ( getCurrentTab() == 1 ) {
                    i4 = IceAgeCanvas.listIds[ i3 ];
                } else {
                    i4 = IceAgeCanvas.itemTable[ MissionController.slotRangeStart[ getCurrentTab() ] + i3 ][ 0 ];
                }
            } else if ( i == 22 ) {
                i4 = IceAgeCanvas.dataRows[ i3 ][ 0 ];
            } else if ( i == 25 ) {
                i4 = IceAgeCanvas.collections[ IceAgeCanvas.selectedIndex ][ i3 ];
            }
        }
        int typeOf = typeOf( i4 );
        int fj = Platform.getLastKey();
        switch ( i ) {
            case 8:
                if ( i2 == 38 ) {
                    // Element 38 calls setState(8, true, false) while saving, loading or a bonus
                    // is active. Otherwise it goes to state 0 and marks the bonus pending.
                    if ( IceAgeCanvas.saving || IceAgeCanvas.dataLoading || GameController2.isBonusActive() ) {
                        IceAgeCanvas.setState( 8, true, false );
                    } else {
                        GameWorld.changeState( 0 );
                        IceAgeCanvas.bonusPending = true;
                    }
                }
                break;
            case 9:
                switch ( i2 ) {
                    case 8:
                        i5 = 65;
                        // Same exit rule as key 19 in updateLevelFrame, with message 65.
                        if ( ( IceAgeCanvas.returnState != 4 || IceAgeCanvas.viewMode != 1 ) && IceAgeCanvas.returnState != 6 ) {
                            GameWorld.changeState( 0 );
                        } else {
                            GameWorld.changeState( IceAgeCanvas.returnState );
                        }
                        break;
                }
                break;
            case 10:
                if ( i2 == 4 ) {
                    ShopMenu.setActive( true );
                } else if ( i2 == 8 ) {
                    ShopMenu.setActive( false );
                } else if ( i2 == 13 ) {
                    GameScreen.showMessage( 2, 3344 );
                }
                break;
            case 12:
                switch ( i2 ) {
                    case 10:
                        // purchaseToggle flips on every press, locked slot or not.
                        IceAgeCanvas.purchaseToggle = !IceAgeCanvas.purchaseToggle;
                        if ( IceAgeCanvas.slotDisabled[ i3 ] ) {
                            i5 = -1;
                            GameController3.queueMessage( 74 );
                            break;
                        }
                        i5 = -1;
                        // No purchase happens while the list is still gliding; scrollVelocity
                        // falls toward 0 in updateScrollInertia.
                        if ( IceAgeCanvas.scrollVelocity != 0 ) {
                            break;
                        }
                        purchaseItem( i4 );
                        break;
                }
                break;
            case 15:
                switch ( i2 ) {
                    case 1:
                        activateItem( IceAgeCanvas.selectedItemId );
                        setPendingSelection( IceAgeCanvas.selectedItemId );
                        break;
                }
                break;
            case 21:
                switch ( i2 ) {
                    case 7:
                        // 21/7 switches to map type 0 only from view 1, and 21/9 to type 1 only
                        // from view 0. Pressing the one already showing queues no message.
                        if ( IceAgeCanvas.viewMode == 1 ) {
                            GameController3.setMapType( 0 );
                            IceAgeCanvas.dialogOpen = true;
                            break;
                        } else {
                            i5 = -1;
                            break;
                        }
                    case 9:
                        if ( IceAgeCanvas.viewMode == 0 ) {
                            GameController3.setMapType( 1 );
                            IceAgeCanvas.dialogOpen = true;
                            break;
                        } else {
                            i5 = -1;
                            break;
                        }
                    case 15:
                        i5 = 65;
                        // 21/15 returns to returnState only when no map switch happened,
                        // returnState is 2 and the view is 0; otherwise it goes to state 0.
                        if ( IceAgeCanvas.dialogOpen || IceAgeCanvas.returnState != 2 || IceAgeCanvas.viewMode != 0 ) {
                            GameWorld.changeState( 0 );
                            break;
                        } else {
                            GameWorld.changeState( IceAgeCanvas.returnState );
                            break;
                        }
                }
                break;
            case 22:
                switch ( i2 ) {
                    case 6:
                        if ( IceAgeCanvas.dialogBusy != 0 ) {
                            break;
                        }
                        VillageObject lw = null;
                        switch ( typeOf ) {
                            case 2:
                                lw = VillageObject.create( 1, i4 );
                                break;
                            case 3:
                                lw = VillageObject.create( 2, i4 );
                                break;
                            case 4:
                                lw = VillageObject.create( 4, i4 );
                                break;
                        }
                        // An object that finds no empty tile shows text 3391 and is destroyed.
                        if ( lw != null && !GameController2.placeActorOnEmptyTile( 2, lw ) ) {
                            GameScreen.showMessage( 0, 3391 );
                            lw.destroy();
                        }
                        break;
                }
                break;
            case 25:
                switch ( i2 ) {
                    case 0:
                        i5 = -1;
                        // Collection slots act only while shopLocked is 0 and the slot state is
                        // 1..4. States below 3 open the shop on the item. States 3 and 4 enter
                        // replace mode when there is a free slot and the item has none.
                        if ( IceAgeCanvas.shopLocked != 0 || GameScreen.sameValueAlt( IceAgeCanvas.slotStates[ IceAgeCanvas.selectedIndex ][ i3 ] ) <= 0 || GameScreen.sameValueAlt( IceAgeCanvas.slotStates[ IceAgeCanvas.selectedIndex ][ i3 ] ) >= 5 ) {
                            break;
                        }
                        if ( !GameController3.hasItem( i4 ) ) {
                            if ( GameScreen.sameValueAlt( IceAgeCanvas.slotStates[ IceAgeCanvas.selectedIndex ][ i3 ] ) < 3 ) {
                                int i6 = IceAgeCanvas.collections[ IceAgeCanvas.selectedIndex ][ i3 ];
                                activateItem( i6 );
                                setPendingSelection( i6 );
                            } else {
                                if ( GameScreen.sameValueAlt( IceAgeCanvas.slotStates[ IceAgeCanvas.selectedIndex ][ i3 ] ) >= 5 ) {
                                    break;
                                }
                                int gJ = GameScreen.findEmptySlot();
                                if ( gJ >= 0 && GameScreen.findSlotByTarget( i4 ) == -1 ) {
                                    IceAgeCanvas.replaceMode = true;
                                    IceAgeCanvas.replaceNeedsSlot = true;
                                    resetTurnState();
                                    int i7 = IceAgeCanvas.collections[ IceAgeCanvas.selectedIndex ][ i3 ];
                                    activateItem( i7 );
                                    setPendingSelection( i7 );
                                } else if ( GameScreen.findSlotByTarget( i4 ) != -1 ) {
                                    // An item that already has a slot goes to state 6; with no
                                    // free slot the menu dialog opens instead.
                                    GameWorld.changeState( 6 );
                                } else {
                                    GameScreen.showMenuDialog();
                                }
                            }
                        }
                        i5 = 83;
                        break;
                }
                break;
            case 36:
                if ( i2 == 4 ) {
                    i5 = 72;
                    GameScreen.addStat( 3, GameController3.computeDailyScore() );
                    GameWorld.changeState( 0 );
                }
                break;
            case 37:
                if ( i2 == 3 ) {
                    IceAgeCanvas.expansionConfirmed = true;
                    break;
                } else if ( i2 == 5 ) {
                    // Pays the bonus level's price from stat 2 and counts the expansion. Without
                    // enough, payCost(1, 2, py) runs with message 65.
                    int py = GameController3.getBonusLevel();
                    if ( GameScreen.hasStat( 2, py ) ) {
                        i5 = 67;
                        GameScreen.addStat( 2, -py );
                        IceAgeCanvas.expansionPending = false;
                        IceAgeCanvas.expansionCount++;
                        break;
                    } else {
                        i5 = 65;
                        GameScreen.payCost( 1, 2, py );
                        break;
                    }
                }
                break;
            case 42:
                if ( i2 == 7 ) {
                    GameWorld.changeState( 0 );
                    i5 = 65;
                    break;
                } else if ( i2 == 4 ) {
                    i5 = 72;
                    String str = "";
                    // str becomes one space per character of the name, so an all-space name is
                    // refused like an empty one.
                    for ( int i8 = 0; i8 < IceAgeCanvas.nameInput.length(); i8++ ) {
                        str = str + " ";
                    }
                    String lowerCase = IceAgeCanvas.nameInput.toLowerCase();
                    boolean z2 = false;
                    int i9 = 0;
                    while ( true ) {
                        if ( i9 >= GameConstants.bannedWords.length ) {
                            break;
                        }
                        // A banned word counts as present when removing its first occurrence
                        // shortens the lowercase name by exactly the word's length.
                        if ( GameController.replaceFirst( lowerCase, GameConstants.bannedWords[ i9 ], "" ).length() == lowerCase.length() - GameConstants.bannedWords[ i9 ].length() ) {
                            z2 = true;
                            break;
                        }
                        i9++;
                    }
                    if ( z2 ) {
                        GameScreen.showMessage( 0, 3430 );
                        break;
                    } else if ( IceAgeCanvas.nameInput == str || IceAgeCanvas.nameInput == null || IceAgeCanvas.nameInput.equals( "" ) || IceAgeCanvas.nameInput.equals( str ) ) {
                        GameScreen.showMessage( 0, 164 );
                        break;
                    } else {
                        IceAgeCanvas.playerName = IceAgeCanvas.nameInput;
                        GameWorld.changeState( 0 );
                        break;
                    }
                } else if ( i2 >= 10 && i2 <= 71 ) {
                    if ( i2 == 10 ) {
                        if ( IceAgeCanvas.nameInput.length() > 0 ) {
                            IceAgeCanvas.nameInput = IceAgeCanvas.nameInput.substring( 0, IceAgeCanvas.nameInput.length() - 1 );
                        }
                        break;
                    } else if ( i2 == 16 ) {
                        IceAgeCanvas.capsLock = !IceAgeCanvas.capsLock;
                        break;
                    } else if ( i2 == 14 ) {
                        // Names stop at 9 characters; a key that would go past that plays 74.
                        if ( IceAgeCanvas.nameInput.length() < 9 ) {
                            IceAgeCanvas.nameInput += " ";
                            break;
                        } else {
                            i5 = 74;
                            break;
                        }
                    } else if ( i2 == 70 ) {
                        IceAgeCanvas.altKeyboard = !IceAgeCanvas.altKeyboard;
                        break;
                    } else if ( ( i2 - 18 ) % 2 == 0 ) {
                        String h = IceAgeCanvas.getText( GameController.getTileValue( i, i2 + 1, 11 ) );
                        if ( IceAgeCanvas.nameInput.length() < 9 ) {
                            if ( IceAgeCanvas.capsLock ) {
                                IceAgeCanvas.nameInput = IceAgeCanvas.nameInput + h.toUpperCase();
                                break;
                            } else {
                                IceAgeCanvas.nameInput = IceAgeCanvas.nameInput + h.toLowerCase();
                                break;
                            }
                        } else {
                            i5 = 74;
                            break;
                        }
                    } else {
                        break;
                    }
                } else if ( i2 >= 72 && i2 <= 145 ) {
                    if ( i2 == 94 ) {
                        IceAgeCanvas.altKeyboard = !IceAgeCanvas.altKeyboard;
                        break;
                    } else if ( i2 == 98 ) {
                        if ( IceAgeCanvas.nameInput.length() > 0 ) {
                            IceAgeCanvas.nameInput = IceAgeCanvas.nameInput.substring( 0, IceAgeCanvas.nameInput.length() - 1 );
                        }
                        break;
                    } else if ( i2 == 96 ) {
                        if ( IceAgeCanvas.nameInput.length() < 9 ) {
                            IceAgeCanvas.nameInput += " ";
                            break;
                        } else {
                            i5 = 74;
                            break;
                        }
                    } else if ( ( i2 - 72 ) % 2 == 0 ) {
                        if ( IceAgeCanvas.nameInput.length() < 9 ) {
                            IceAgeCanvas.nameInput += IceAgeCanvas.getText( GameController.getTileValue( i, i2 + 1, 11 ) );
                            break;
                        } else {
                            i5 = 74;
                            break;
                        }
                    }
                }
                break;
            case 50:
                if ( i2 == 3 ) {
                    MissionController.setMissionState( MissionController.getCurrentMissionIndex(), 1 );
                }
                break;
            case 51: {
                int lY = MissionController.getCurrentMissionIndex();
                int ff = MissionController.getMissionState( lY );
                if ( i2 == 0 ) {
                    IceAgeCanvas.pendingMission = -1;
                    i5 = 65;
                    if ( GameController3.isStage( 11 ) ) {
                        GameController3.advanceStage();
                    }
                    if ( 1 == ff ) {
                        MissionController.setMissionState( lY, 2 );
                    }
                    if ( MissionController.getTurnState() != -1 ) {
                        MissionController.cancelTurn();
                    }
                    GameWorld.changeState( 0 );
                }
                break;
            }
            case 52: {
                i5 = -1;
                int lY2 = MissionController.getCurrentMissionIndex();
                if ( i2 == 7 ) {
                    IceAgeCanvas.pendingActionId = 24914;
                    if ( GameController3.isStage( 11 ) ) {
                        GameController3.advanceStage();
                    }
                    MissionController.handleMissionButton( i3 );
                    i5 = 83;
                    break;
                } else if ( i2 == 10 ) {
                    // Pays the slot's progress price from stat 2. When addStat reports success,
                    // task column 16 (slot 0) or 17 goes into the level stats with message 67;
                    // otherwise payCost runs with 74.
                    int fp = MissionController.getSlotProgress( i3 );
                    if ( GameScreen.addStat( 2, -fp ) ) {
                        if ( i3 == 0 ) {
                            VillageSave.setLevelStat( lY2, 1, IceAgeCanvas.taskArray[ lY2 ][ 16 ] );
                        } else {
                            VillageSave.setLevelStat( lY2, 2, IceAgeCanvas.taskArray[ lY2 ][ 17 ] );
                        }
                        i5 = 67;
                        break;
                    } else {
                        GameScreen.payCost( 2, 2, fp );
                        i5 = 74;
                        break;
                    }
                }
                break;
            }
            case 60:
                switch ( i2 ) {
                    case 21:
                        // Element 21 steps through the tutorial's event list. Stages 1 and 9 step
                        // until the last event and then advance the stage. Stage 2 advances at
                        // once. Other stages step, and reset and reload at the last event.
                        if ( !GameController3.isStage( 1 ) && !GameController3.isStage( 9 ) ) {
                            if ( GameController3.isStage( 2 ) ) {
                                GameController3.advanceStage();
                                break;
                            }
                            if ( IceAgeCanvas.eventList != null && GameController3.getStepCount() <= IceAgeCanvas.eventList.length - 1 ) {
                                if ( GameController3.getStepCount() >= IceAgeCanvas.eventList.length - 1 ) {
                                    GameController3.resetAndReload();
                                    break;
                                }
                                GameController3.incrementCounter();
                            }
                            break;
                        }
                        if ( IceAgeCanvas.eventList != null && GameController3.getStepCount() < IceAgeCanvas.eventList.length - 1 ) {
                            GameController3.incrementCounter();
                            break;
                        }
                        GameController3.advanceStage();
                        break;
                    case 22:
                        GameController3.resetAndReload();
                        break;
                }
                break;
            case 62:
                if ( i2 == 1 ) {
                    i5 = 65;
                    GameWorld.changeState( 0 );
                }
                break;
            case 64:
                if ( i2 == 65 ) {
                    i5 = 65;
                    IceAgeCanvas.debugMenuOpen = false;
                    GameController3.checkDailyReward();
                    break;
                } else if ( i2 == 31 || i2 == 34 || i2 == 37 ) {
                    // Debug buttons add fixed amounts and cap them: stat 2 at 9999999, stat 3 at
                    // 999999999 and stat 5 at 99999.
                    int i10 = 0;
                    if ( i2 == 31 ) {
                        IceAgeCanvas.debugToggle = !IceAgeCanvas.debugToggle;
                        i10 = 0 + 1000;
                    } else if ( i2 == 34 ) {
                        i10 = 0 + 10000;
                    } else if ( i2 == 37 ) {
                        i10 = 0 + 100;
                    }
                    int dq = GameScreen.getStat( 2 ) + i10;
                    if ( dq > 9999999 ) {
                        dq = 9999999;
                    }
                    GameScreen.setStat( 2, dq );
                    GameScreen.setMaxStat( 2, dq );
                    GameScreen.resetStat( 2 );
                    break;
                } else if ( i2 == 40 || i2 == 43 || i2 == 46 ) {
                    int i11 = 0;
                    if ( i2 == 40 ) {
                        i11 = 0 + 100000;
                    } else if ( i2 == 43 ) {
                        i11 = 0 + 1000000;
                    } else if ( i2 == 46 ) {
                        i11 = 0 + 10000;
                    }
                    int dq2 = GameScreen.getStat( 3 ) + i11;
                    if ( dq2 > 999999999 ) {
                        dq2 = 999999999;
                    }
                    GameScreen.setStat( 3, dq2 );
                    GameScreen.setMaxStat( 3, dq2 );
                    GameScreen.resetStat( 3 );
                    break;
                } else if ( i2 == 49 || i2 == 52 ) {
                    int i12 = 0;
                    if ( i2 == 49 ) {
                        i12 = 0 + 100;
                    } else if ( i2 == 52 ) {
                        i12 = 0 + 10;
                    }
                    int dq3 = GameScreen.getStat( 5 ) + i12;
                    if ( dq3 > 99999 ) {
                        dq3 = 99999;
                    }
                    GameScreen.setStat( 5, dq3 );
                    GameScreen.setMaxStat( 5, dq3 );
                    GameScreen.resetStat( 5 );
                    break;
                } else if ( i2 == 55 || i2 == 58 ) {
                    int i13 = 0;
                    if ( i2 == 55 ) {
                        i13 = 0 + 100;
                    } else if ( i2 == 58 ) {
                        i13 = 0 + 1000;
                    }
                    GameScreen.addStat( 1, i13 );
                    break;
                } else if ( i2 == 61 ) {
                    GameScreen.setStat( 3, 0 );
                    GameScreen.setMaxStat( 3, 0 );
                    GameScreen.resetStat( 3 );
                    GameScreen.setStat( 2, 0 );
                    GameScreen.setMaxStat( 2, 0 );
                    GameScreen.resetStat( 2 );
                    break;
                } else if ( i2 == 19 || i2 == 22 || i2 == 25 || i2 == 28 ) {
                    // Moves debugTimeOffset forward by a day, an hour, 10 minutes or a minute.
                    if ( i2 == 19 ) {
                        IceAgeCanvas.debugTimeOffset += 86400000;
                    } else if ( i2 == 22 ) {
                        IceAgeCanvas.debugTimeOffset += 3600000;
                    } else if ( i2 == 25 ) {
                        IceAgeCanvas.debugTimeOffset += 600000;
                    } else if ( i2 == 28 ) {
                        IceAgeCanvas.debugTimeOffset += 60000;
                    }
                    break;
                } else if ( i2 == 11 ) {
                    IceAgeCanvas.debugFlag = !IceAgeCanvas.debugFlag;
                    KungfuFishGame.setAutoPlay( IceAgeCanvas.debugFlag );
                    break;
                } else if ( i2 == 1 ) {
                    IceAgeCanvas.debugQuestMode = true;
                    break;
                } else if ( i2 == 4 ) {
                    IceAgeCanvas.showAllItems = !IceAgeCanvas.showAllItems;
                    break;
                } else if ( i2 == 7 ) {
                    // Raises stat 0 by one and sets stat 1 to one below the new level's threshold.
                    // At 50 or more it returns at once, skipping the message and the selection
                    // reset.
                    int gW = GameScreen.getGold();
                    if ( gW >= 50 ) {
                        return;
                    }
                    int i14 = gW + 1;
                    GameScreen.setStat( 0, i14 );
                    GameScreen.setMaxStat( 0, i14 );
                    int du = GameScreen.getLevelThreshold( i14 );
                    GameScreen.expTarget = GameScreen.getLevelThreshold( i14 );
                    GameScreen.setStat( 1, du - 1 );
                    GameScreen.setMaxStat( 1, du - 1 );
                    IceAgeCanvas.checkMissionFinish( 22, i14 );
                    updateStatTimestamps();
                    break;
                } else if ( i2 == 17 ) {
                    GameController3.recordDailyDate();
                    break;
                } else if ( i2 == 13 ) {
                    IceAgeCanvas.debugOverlay = !IceAgeCanvas.debugOverlay;
                    break;
                } else {
                    if ( i2 == 9 ) {
                        VillageSave.initAfterLoad();
                    }
                    break;
                }
            case 67:
                if ( i2 == 3 ) {
                    i5 = 72;
                    if ( GameController3.isStage( 12 ) ) {
                        GameController3.advanceStage();
                    }
                    if ( IceAgeCanvas.returnState == 3 ) {
                        GameWorld.changeState( IceAgeCanvas.returnState );
                    } else {
                        GameWorld.changeState( 0 );
                    }
                    MissionController.setCurrentMission( -1 );
                    IceAgeCanvas.pendingMission = -1;
                }
                break;
            case 69:
                switch ( i2 ) {
                    case 18:
                    case 22:
                        i5 = 72;
                        GameWorld.changeState( 0 );
                        GameController3.beginScroll();
                        break;
                }
                // With autoClose set, layout 69 closes after any of its elements.
                if ( IceAgeCanvas.autoClose ) {
                    i5 = 72;
                    GameWorld.changeState( 0 );
                    GameController3.beginScroll();
                }
                break;
            case 79:
                // Keys 6..15 append digits 0..9 while the code is under 10000, so it holds at most
                // five digits. Key 17 clears it, and element 12 removes the last digit.
                if ( fj == 6 && IceAgeCanvas.cheatCode < 10000 ) {
                    IceAgeCanvas.cheatCode = ( IceAgeCanvas.cheatCode * 10 ) + 0;
                }
                if ( fj == 7 && IceAgeCanvas.cheatCode < 10000 ) {
                    IceAgeCanvas.cheatCode = ( IceAgeCanvas.cheatCode * 10 ) + 1;
                }
                if ( fj == 8 && IceAgeCanvas.cheatCode < 10000 ) {
                    IceAgeCanvas.cheatCode = ( IceAgeCanvas.cheatCode * 10 ) + 2;
                }
                if ( fj == 9 && IceAgeCanvas.cheatCode < 10000 ) {
                    IceAgeCanvas.cheatCode = ( IceAgeCanvas.cheatCode * 10 ) + 3;
                }
                if ( fj == 10 && IceAgeCanvas.cheatCode < 10000 ) {
                    IceAgeCanvas.cheatCode = ( IceAgeCanvas.cheatCode * 10 ) + 4;
                }
                if ( fj == 11 && IceAgeCanvas.cheatCode < 10000 ) {
                    IceAgeCanvas.cheatCode = ( IceAgeCanvas.cheatCode * 10 ) + 5;
                }
                if ( fj == 12 && IceAgeCanvas.cheatCode < 10000 ) {
                    IceAgeCanvas.cheatCode = ( IceAgeCanvas.cheatCode * 10 ) + 6;
                }
                if ( fj == 13 && IceAgeCanvas.cheatCode < 10000 ) {
                    IceAgeCanvas.cheatCode = ( IceAgeCanvas.cheatCode * 10 ) + 7;
                }
                if ( fj == 14 && IceAgeCanvas.cheatCode < 10000 ) {
                    IceAgeCanvas.cheatCode = ( IceAgeCanvas.cheatCode * 10 ) + 8;
                }
                if ( fj == 15 && IceAgeCanvas.cheatCode < 10000 ) {
                    IceAgeCanvas.cheatCode = ( IceAgeCanvas.cheatCode * 10 ) + 9;
                }
                if ( fj == 17 ) {
                    IceAgeCanvas.cheatCode = 0;
                } else if ( i2 == 12 ) {
                    IceAgeCanvas.cheatCode /= 10;
                }
                // Key 18 closes the entry only when VillageSave finds a level slot for the code;
                // key 19 always closes it.
                if ( fj == 18 && VillageSave.findLevelSlot( IceAgeCanvas.cheatCode ) != -1 ) {
                    IceAgeCanvas.debugQuestMode = false;
                }
                if ( fj == 19 ) {
                    IceAgeCanvas.debugQuestMode = false;
                }
                break;
        }
        if ( i5 != -1 ) {
            GameController3.queueMessage( i5 );
        }
        IceAgeCanvas.selectedCol = -1;
        IceAgeCanvas.selectedRow = -1;
        IceAgeCanvas.selectedSlot = -1;
    }

    /**
     * True when the blocks under (i, i2) and under the area's other three corners are all open.
     * Sizes of 0 or below, and 1x1, check only the first corner. Corners off the map count as
     * collapsed, so the area is refused.
     */
    public static boolean isAreaFree( int i, int i2, int i3, int i4 ) {
        if ( isGroupCollapsed( cellIndex( i, i2 ) ) ) {
            return false;
        }
        if ( i3 <= 0 || i4 <= 0 || ( i3 == 1 && i4 == 1 ) ) {
            return true;
        }
        if ( isGroupCollapsed( cellIndex( ( i + i3 ) - 1, i2 ) ) ) {
            return false;
        }
        if ( isGroupCollapsed( cellIndex( i, ( i2 + i4 ) - 1 ) ) ) {
            return false;
        }
        if ( isGroupCollapsed( cellIndex( ( i + i3 ) - 1, ( i2 + i4 ) - 1 ) ) ) {
            return false;
        }
        return true;
    }

    /**
     * Picks the icon (iconSet, iconFrame) for sprite element (i, i2) from item or task i3 and
     * writes it into values 5 and 7 of the element. It then sets actorAlpha to the scale that fits
     * the icon's rect into the element's box. With no icon, actorAlpha is 100 and the element is
     * left as it was.
     */
    public static void setCursorTarget( int i, int i2, int i3 ) {
        IceAgeCanvas.iconSet = -1;
        IceAgeCanvas.iconFrame = -1;
        switch ( i ) {
            case 5:
                switch ( i2 ) {
                    case 10:
                        // Task icons use columns 5 and 6 before the column 16 target is reached,
                        // or when column 14 is -1, and columns 7 and 8 after. A negative pair
                        // falls back to the item in column 19 or 20.
                        if ( i3 >= 0 && i3 < 308 ) {
                            int i4 = IceAgeCanvas.taskArray[ i3 ][ 16 ];
                            int bs = MissionController.computeSlotValue( 0, i3 );
                            if ( bs < i4 || IceAgeCanvas.taskArray[ i3 ][ 14 ] == -1 ) {
                                IceAgeCanvas.iconSet = IceAgeCanvas.taskArray[ i3 ][ 5 ];
                                IceAgeCanvas.iconFrame = IceAgeCanvas.taskArray[ i3 ][ 6 ];
                                if ( IceAgeCanvas.iconSet < 0 || IceAgeCanvas.iconFrame < 0 ) {
                                    setIconFromItem( IceAgeCanvas.taskArray[ i3 ][ 19 ] );
                                }
                            } else {
                                IceAgeCanvas.iconSet = IceAgeCanvas.taskArray[ i3 ][ 7 ];
                                IceAgeCanvas.iconFrame = IceAgeCanvas.taskArray[ i3 ][ 8 ];
                                if ( IceAgeCanvas.iconSet < 0 || IceAgeCanvas.iconFrame < 0 ) {
                                    setIconFromItem( IceAgeCanvas.taskArray[ i3 ][ 20 ] );
                                }
                            }
                        }
                        // buttonFrame becomes 2 or 1 when the task's item is decoration row 30 or
                        // 38, and keeps its last value otherwise.
                        if ( IceAgeCanvas.taskArray[ i3 ][ 19 ] == IceAgeCanvas.decorationTable[ 30 ][ 0 ] ) {
                            IceAgeCanvas.buttonFrame = 2;
                            break;
                        } else if ( IceAgeCanvas.taskArray[ i3 ][ 19 ] == IceAgeCanvas.decorationTable[ 38 ][ 0 ] ) {
                            IceAgeCanvas.buttonFrame = 1;
                            break;
                        }
                        break;
                }
                break;
            case 8:
                switch ( i2 ) {
                    case 28:
                        if ( i3 >= 0 && i3 < 308 ) {
                            int i5 = IceAgeCanvas.taskArray[ i3 ][ 16 ];
                            int bs2 = MissionController.computeSlotValue( 0, i3 );
                            if ( bs2 < i5 || IceAgeCanvas.taskArray[ i3 ][ 14 ] == -1 ) {
                                IceAgeCanvas.iconSet = IceAgeCanvas.taskArray[ i3 ][ 5 ];
                                IceAgeCanvas.iconFrame = IceAgeCanvas.taskArray[ i3 ][ 6 ];
                                if ( IceAgeCanvas.iconSet < 0 || IceAgeCanvas.iconFrame < 0 ) {
                                    setIconFromItem( IceAgeCanvas.taskArray[ i3 ][ 19 ] );
                                }
                            } else {
                                IceAgeCanvas.iconSet = IceAgeCanvas.taskArray[ i3 ][ 7 ];
                                IceAgeCanvas.iconFrame = IceAgeCanvas.taskArray[ i3 ][ 8 ];
                                if ( IceAgeCanvas.iconSet < 0 || IceAgeCanvas.iconFrame < 0 ) {
                                    setIconFromItem( IceAgeCanvas.taskArray[ i3 ][ 20 ] );
                                }
                            }
                        }
                        if ( IceAgeCanvas.taskArray[ i3 ][ 19 ] == IceAgeCanvas.decorationTable[ 30 ][ 0 ] ) {
                            IceAgeCanvas.buttonFrame = 2;
                            break;
                        } else if ( IceAgeCanvas.taskArray[ i3 ][ 19 ] == IceAgeCanvas.decorationTable[ 38 ][ 0 ] ) {
                            IceAgeCanvas.buttonFrame = 1;
                            break;
                        }
                        break;
                }
                break;
            case 11:
                switch ( i2 ) {
                    case 19:
                        // Five tab icons centred on the current tab wrap around six tabs. Element
                        // 19 is tab-2, 20 tab-1, 21 the tab, 22 tab+1 and 23 tab+2; for example,
                        // tab 0 shows 4, 5, 0, 1, 2.
                        IceAgeCanvas.iconSet = GameConstants.tabIcons[ ( getCurrentTab() - 2 ) >= 0 ? getCurrentTab() - 2 : 6 + getCurrentTab() - 2 ][ 0 ];
                        IceAgeCanvas.iconFrame = GameConstants.tabIcons[ ( getCurrentTab() - 2 ) >= 0 ? getCurrentTab() - 2 : 6 + getCurrentTab() - 2 ][ 1 ];
                        break;
                    case 20:
                        IceAgeCanvas.iconSet = GameConstants.tabIcons[ ( getCurrentTab() - 1 ) >= 0 ? getCurrentTab() - 1 : 6 + getCurrentTab() - 1 ][ 0 ];
                        IceAgeCanvas.iconFrame = GameConstants.tabIcons[ ( getCurrentTab() - 1 ) >= 0 ? getCurrentTab() - 1 : 6 + getCurrentTab() - 1 ][ 1 ];
                        break;
                    case 21:
                        IceAgeCanvas.iconSet = GameConstants.tabIcons[ getCurrentTab() ][ 0 ];
                        IceAgeCanvas.iconFrame = GameConstants.tabIcons[ getCurrentTab() ][ 1 ];
                        break;
                    case 22:
                        IceAgeCanvas.iconSet = GameConstants.tabIcons[ ( getCurrentTab() + 1 ) <= 5 ? getCurrentTab() + 1 : ( getCurrentTab() + 1 ) - 6 ][ 0 ];
                        IceAgeCanvas.iconFrame = GameConstants.tabIcons[ ( getCurrentTab() + 1 ) <= 5 ? getCurrentTab() + 1 : ( getCurrentTab() + 1 ) - 6 ][ 1 ];
                        break;
                    case 23:
                        IceAgeCanvas.iconSet = GameConstants.tabIcons[ ( getCurrentTab() + 2 ) <= 5 ? getCurrentTab() + 2 : ( getCurrentTab() + 2 ) - 6 ][ 0 ];
                        IceAgeCanvas.iconFrame = GameConstants.tabIcons[ ( getCurrentTab() + 2 ) <= 5 ? getCurrentTab() + 2 : ( getCurrentTab() + 2 ) - 6 ][ 1 ];
                        break;
                }
                break;
            case 12:
                switch ( i2 ) {
                    case 5:
                        setIconFromItem( i3 );
                        break;
                }
                break;
            case 22:
                switch ( i2 ) {
                    case 4:
                        setIconFromItem( i3 );
                        break;
                }
                break;
            case 23:
                switch ( i2 ) {
                    case 9:
                        setIconFromItem( i3 );
                        break;
                }
                break;
            case 25:
                switch ( i2 ) {
                    case 3:
                        setIconFromItem( i3 );
                        break;
                    case 12:
                        // Called for its cellKind: currency 2 shows frame 40 of set 11 and any
                        // other shows frame 37.
                        getItemCost( i3 );
                        if ( IceAgeCanvas.cellKind == 2 ) {
                            IceAgeCanvas.iconSet = 11;
                            IceAgeCanvas.iconFrame = 40;
                            break;
                        } else {
                            IceAgeCanvas.iconSet = 11;
                            IceAgeCanvas.iconFrame = 37;
                            break;
                        }
                }
                break;
            case 35:
                if ( i2 == 0 ) {
                    if ( IceAgeCanvas.selectedReward != -1 ) {
                        IceAgeCanvas.iconSet = GameConstants.bonusIcons[ IceAgeCanvas.selectedReward ][ 0 ];
                        IceAgeCanvas.iconFrame = GameConstants.bonusIcons[ IceAgeCanvas.selectedReward ][ 1 ];
                    }
                } else if ( i2 == 2 ) {
                    // i3 % 5 of 1..4 picks rewardIcons 0..3; multiples of 5 get no icon.
                    switch ( i3 % 5 ) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            IceAgeCanvas.iconSet = GameConstants.rewardIcons[ ( i3 % 5 ) - 1 ][ 0 ];
                            IceAgeCanvas.iconFrame = GameConstants.rewardIcons[ ( i3 % 5 ) - 1 ][ 1 ];
                            break;
                    }
                }
                break;
            case 49: {
                int lY = MissionController.getCurrentMissionIndex();
                if ( i2 == 2 ) {
                    // The task's type is the ten-thousands part of its id, and type k uses
                    // missionIcons[k-1].
                    int i6 = IceAgeCanvas.taskArray[ lY ][ 0 ] / 10000;
                    IceAgeCanvas.iconSet = GameConstants.missionIcons[ i6 - 1 ][ 0 ];
                    IceAgeCanvas.iconFrame = GameConstants.missionIcons[ i6 - 1 ][ 1 ];
                }
                break;
            }
            case 52:
                if ( i2 == 2 ) {
                    if ( i3 == 0 ) {
                        IceAgeCanvas.iconSet = IceAgeCanvas.taskArray[ MissionController.getCurrentMissionIndex() ][ 5 ];
                        IceAgeCanvas.iconFrame = IceAgeCanvas.taskArray[ MissionController.getCurrentMissionIndex() ][ 6 ];
                        if ( IceAgeCanvas.iconSet < 0 || IceAgeCanvas.iconFrame < 0 ) {
                            setIconFromItem( IceAgeCanvas.taskArray[ MissionController.getCurrentMissionIndex() ][ 19 ] );
                        }
                    } else {
                        IceAgeCanvas.iconSet = IceAgeCanvas.taskArray[ MissionController.getCurrentMissionIndex() ][ 7 ];
                        IceAgeCanvas.iconFrame = IceAgeCanvas.taskArray[ MissionController.getCurrentMissionIndex() ][ 8 ];
                        if ( IceAgeCanvas.iconSet < 0 || IceAgeCanvas.iconFrame < 0 ) {
                            setIconFromItem( IceAgeCanvas.taskArray[ MissionController.getCurrentMissionIndex() ][ 20 ] );
                        }
                    }
                }
                break;
            case 68: {
                int lY2 = MissionController.getCurrentMissionIndex();
                if ( i2 == 5 ) {
                    // Goal kinds 0..2 have fixed set-11 frames 17, 42 and 34. Kind 3 shows the
                    // task's item from column 12.
                    if ( GameScreen.sameValueAlt( IceAgeCanvas.missionGoals[ 0 ][ 1 ] ) == 0 ) {
                        IceAgeCanvas.iconSet = 11;
                        IceAgeCanvas.iconFrame = 17;
                    } else if ( GameScreen.sameValueAlt( IceAgeCanvas.missionGoals[ 0 ][ 1 ] ) == 1 ) {
                        IceAgeCanvas.iconSet = 11;
                        IceAgeCanvas.iconFrame = 42;
                    } else if ( GameScreen.sameValueAlt( IceAgeCanvas.missionGoals[ 0 ][ 1 ] ) == 2 ) {
                        IceAgeCanvas.iconSet = 11;
                        IceAgeCanvas.iconFrame = 34;
                    } else if ( GameScreen.sameValueAlt( IceAgeCanvas.missionGoals[ 0 ][ 1 ] ) == 3 ) {
                        setIconFromItem( IceAgeCanvas.taskArray[ lY2 ][ 12 ] );
                    }
                } else if ( i2 == 8 ) {
                    if ( GameScreen.sameValueAlt( IceAgeCanvas.missionGoals[ 1 ][ 1 ] ) == 0 ) {
                        IceAgeCanvas.iconSet = 11;
                        IceAgeCanvas.iconFrame = 17;
                    } else if ( GameScreen.sameValueAlt( IceAgeCanvas.missionGoals[ 1 ][ 1 ] ) == 1 ) {
                        IceAgeCanvas.iconSet = 11;
                        IceAgeCanvas.iconFrame = 42;
                    } else if ( GameScreen.sameValueAlt( IceAgeCanvas.missionGoals[ 1 ][ 1 ] ) == 2 ) {
                        IceAgeCanvas.iconSet = 11;
                        IceAgeCanvas.iconFrame = 34;
                    } else if ( GameScreen.sameValueAlt( IceAgeCanvas.missionGoals[ 1 ][ 1 ] ) == 3 ) {
                        setIconFromItem( IceAgeCanvas.taskArray[ lY2 ][ 12 ] );
                    }
                } else if ( i2 == 11 ) {
                    if ( GameScreen.sameValueAlt( IceAgeCanvas.missionGoals[ 2 ][ 1 ] ) == 0 ) {
                        IceAgeCanvas.iconSet = 11;
                        IceAgeCanvas.iconFrame = 17;
                    } else if ( GameScreen.sameValueAlt( IceAgeCanvas.missionGoals[ 2 ][ 1 ] ) == 1 ) {
                        IceAgeCanvas.iconSet = 11;
                        IceAgeCanvas.iconFrame = 42;
                    } else if ( GameScreen.sameValueAlt( IceAgeCanvas.missionGoals[ 2 ][ 1 ] ) == 2 ) {
                        IceAgeCanvas.iconSet = 11;
                        IceAgeCanvas.iconFrame = 34;
                    } else if ( GameScreen.sameValueAlt( IceAgeCanvas.missionGoals[ 2 ][ 1 ] ) == 3 ) {
                        setIconFromItem( IceAgeCanvas.taskArray[ lY2 ][ 12 ] );
                    }
                } else if ( i2 == 2 ) {
                    int i7 = IceAgeCanvas.taskArray[ lY2 ][ 0 ] / 10000;
                    IceAgeCanvas.iconSet = GameConstants.missionIcons[ i7 - 1 ][ 0 ];
                    IceAgeCanvas.iconFrame = GameConstants.missionIcons[ i7 - 1 ][ 1 ];
                }
                break;
            }
            case 69:
                switch ( i2 ) {
                    case 16:
                        setIconFromItem( i3 );
                        break;
                }
                break;
            case 70:
                switch ( i2 ) {
                    case 1:
                        if ( IceAgeCanvas.bundleDefault ) {
                            IceAgeCanvas.iconSet = IceAgeCanvas.offerTable[ 0 ][ 2 ];
                            IceAgeCanvas.iconFrame = IceAgeCanvas.offerTable[ 0 ][ 3 ];
                            break;
                        } else {
                            IceAgeCanvas.iconSet = IceAgeCanvas.offerTable[ IceAgeCanvas.offerIndex ][ 2 ];
                            IceAgeCanvas.iconFrame = IceAgeCanvas.offerTable[ IceAgeCanvas.offerIndex ][ 3 ];
                            break;
                        }
                }
                break;
        }
        if ( IceAgeCanvas.iconSet < 0 || IceAgeCanvas.iconFrame < 0 ) {
            IceAgeCanvas.actorAlpha = 100;
            return;
        }
        // Icon boxes are 27 px for layouts 5, 8 and 52, 50 px for 22, 23 and 25, and 57 px for the
        // rest.
        int i8 = 57;
        int i9 = 57;
        switch ( i ) {
            case 5:
            case 8:
            case 52:
                i8 = 27;
                i9 = 27;
                break;
            case 12:
                i8 = 57;
                i9 = 57;
                break;
            case 22:
                i8 = 50;
                i9 = 50;
                break;
            case 23:
            case 25:
                i8 = 50;
                i9 = 50;
                break;
        }
        GameController.setTileValue( i, i2, 5, IceAgeCanvas.iconSet );
        GameController.setTileValue( i, i2, 7, IceAgeCanvas.iconFrame );
        GameController.applyArrayOffset( IceAgeCanvas.rectBuf, i, i2, false );
        IceAgeCanvas.actorAlpha = rectScale( i8, i9, IceAgeCanvas.rectBuf );
    }

    /**
     * Drag-and-glide for the shop list. A press inside the list starts a drag, a drag sets the
     * velocity from the pointer's last move, and the offset follows it inside scrollMin..0. The
     * velocity then loses a fifth each frame: 20, 16, 12, 9, 7, 5, 4, 3, 2, 1, 0.
     */
    private static void updateScrollInertia() {
        updateScrollPosition();
        updateScrollLimit( getCurrentTab() );
        IceAgeCanvas.listPressed = IceAgeCanvas.isInsidePanel( 12, 0, 0, 0 );
        if ( Platform.isPointerPressed() ) {
            IceAgeCanvas.listDragging = IceAgeCanvas.listPressed;
        }
        // A release ends dragging only once gliding has stopped, so a flick keeps moving the list
        // after the finger lifts.
        if ( Platform.isPointerReleased() && IceAgeCanvas.scrollVelocity == 0 ) {
            IceAgeCanvas.listDragging = false;
        }
        if ( Platform.isPointerDragged() && IceAgeCanvas.listDragging ) {
            IceAgeCanvas.scrollVelocity = Platform.pointerY - Platform.lastPointerY;
            // A still pointer below the lower limit gets a velocity that snaps the list back to
            // scrollMin.
            if ( IceAgeCanvas.scrollVelocity == 0 && IceAgeCanvas.tabScrollY < IceAgeCanvas.scrollMin ) {
                IceAgeCanvas.scrollVelocity = IceAgeCanvas.scrollMin - IceAgeCanvas.tabScrollY;
            }
        }
        if ( IceAgeCanvas.scrollVelocity != 0 && IceAgeCanvas.listDragging ) {
            IceAgeCanvas.tabScrollY += IceAgeCanvas.scrollVelocity;
            if ( IceAgeCanvas.tabScrollY > 0 ) {
                IceAgeCanvas.tabScrollY = 0;
            } else if ( IceAgeCanvas.tabScrollY < IceAgeCanvas.scrollMin ) {
                IceAgeCanvas.tabScrollY = IceAgeCanvas.scrollMin;
            }
        }
        if ( IceAgeCanvas.scrollVelocity != 0 ) {
            IceAgeCanvas.scrollVelocity = ( IceAgeCanvas.scrollVelocity * 4 ) / 5;
        }
    }

    /**
     * The world point is the pointer plus the view origin at Sprite.getSpriteX/Y(0). GameWorld
     * turns it into the tile that the picking code reads.
     */
    public static void updateCursorWorldPos() {
        IceAgeCanvas.cursorX = Platform.pointerX + Sprite.getSpriteX( 0 );
        IceAgeCanvas.cursorY = Platform.pointerY + Sprite.getSpriteY( 0 );
        IceAgeCanvas.tileX = GameWorld.worldToTileX( IceAgeCanvas.cursorX, IceAgeCanvas.cursorY );
        IceAgeCanvas.tileY = GameWorld.worldToTileY( IceAgeCanvas.cursorX, IceAgeCanvas.cursorY );
    }

    /**
     * The layer argument is not used. Values are stored as bytes, so ids above 127 wrap to
     * negative.
     */
    private static void setTileValue( int layer, int sublayer, int cell, int value ) {
        IceAgeCanvas.bigLayerData[ sublayer ][ cell ] = ( byte ) value;
    }

    /**
     * Later draws cover earlier ones, so the item cells end up on top of layouts 9 and 10 and the
     * side view.
     */
    public static void drawAllLayers() {
        initMainLayer();
        showLoadingLayer();
        refreshSideView();
        drawVisibleCells();
    }

    /**
     * Recomputes slotDisabled for tab i's items with isItemLocked. The array is always sized by
     * categoryCounts[1], so it must be at least as long as each tab's range. Tab 0 leaves it all
     * false.
     */
    private static void buildItemFlagsForTab( int i ) {
        IceAgeCanvas.slotDisabled = new boolean[ IceAgeCanvas.categoryCounts[ 1 ] ];
        int i2 = MissionController.slotRangeStart[ i ];
        int i3 = MissionController.slotRangeEnd[ i ];
        if ( i == 1 ) {
            i3 = IceAgeCanvas.listSize - 1;
        }
        for ( int i4 = i2; i4 <= i3; i4++ ) {
            if ( i == 0 ) {
                return;
            }
            int i5 = IceAgeCanvas.itemTable[ i4 ][ 0 ];
            if ( i == 1 ) {
                i5 = IceAgeCanvas.listIds[ i4 ];
            }
            IceAgeCanvas.slotDisabled[ i4 - MissionController.slotRangeStart[ i ] ] = isItemLocked( i5 );
        }
    }

    /**
     * Draws layout 11 elements 14..25, or up to 27 when the current tab has badges.
     */
    private static void drawTabLayer() {
        int currentTab = getCurrentTab();
        int i = 25;
        if ( IceAgeCanvas.tabBadges != null && IceAgeCanvas.tabBadges[ currentTab ] > 0 ) {
            i = 27;
        }
        drawLayer( 11, 14, i, 0, 0, -1, -1 );
    }

    /**
     * Icon of item i from its own table: animals use columns 12 and 13 (18 in replace mode),
     * buildings 10/11, decorations 11/12 and specials 1/2. buttonFrame comes from animal column 17
     * or decoration column 16, and buildings and specials set it to -1. Unknown items and negative
     * columns keep tab 0's icon and leave buttonFrame as it was.
     */
    private static void setIconFromItem( int i ) {
        int typeOf = typeOf( i );
        int itemField = getItemField( i, 100 );
        int i2 = -1;
        int i3 = -1;
        int i4 = -1;
        IceAgeCanvas.iconSet = GameConstants.tabIcons[ 0 ][ 0 ];
        IceAgeCanvas.iconFrame = GameConstants.tabIcons[ 0 ][ 1 ];
        if ( typeOf < 0 || itemField < 0 ) {
            return;
        }
        switch ( typeOf ) {
            case 2:
                i2 = IceAgeCanvas.animalTable[ itemField ][ 12 ];
                if ( IceAgeCanvas.replaceMode ) {
                    i3 = IceAgeCanvas.animalTable[ itemField ][ 18 ];
                } else {
                    i3 = IceAgeCanvas.animalTable[ itemField ][ 13 ];
                }
                i4 = IceAgeCanvas.animalTable[ itemField ][ 17 ];
                break;
            case 3:
                i2 = IceAgeCanvas.buildingTable[ itemField ][ 10 ];
                i3 = IceAgeCanvas.buildingTable[ itemField ][ 11 ];
                break;
            case 4:
                i2 = IceAgeCanvas.decorationTable[ itemField ][ 11 ];
                i3 = IceAgeCanvas.decorationTable[ itemField ][ 12 ];
                i4 = IceAgeCanvas.decorationTable[ itemField ][ 16 ];
                break;
            case 9:
                i2 = IceAgeCanvas.specialData[ itemField ][ 1 ];
                i3 = IceAgeCanvas.specialData[ itemField ][ 2 ];
                break;
        }
        if ( i2 < 0 || i3 < 0 ) {
            return;
        }
        IceAgeCanvas.iconSet = i2;
        IceAgeCanvas.iconFrame = i3;
        IceAgeCanvas.buttonFrame = i4;
    }

    /**
     * True when the target dispatchAction recorded is this element and slot, with any slot
     * matching when i3 < 0. Layout 21 also shows 9 as selected in view 1 and 7 in view 0, marking
     * the current view.
     */
    public static boolean isActionSelected( int i, int i2, int i3 ) {
        boolean z;
        if ( IceAgeCanvas.selectedCol == i && IceAgeCanvas.selectedRow == i2 && ( IceAgeCanvas.selectedSlot == i3 || i3 < 0 ) ) {
            z = true;
        } else {
            z = false;
        }
        if ( !z ) {
            switch ( i ) {
                case 21:
                    if ( i2 == 9 && IceAgeCanvas.viewMode == 1 ) {
                        z = true;
                        break;
                    } else if ( i2 == 7 && IceAgeCanvas.viewMode == 0 ) {
                        z = true;
                    }
                    break;
            }
        }
        return z;
    }

    /**
     * Drops the arrays; addPoint creates them again on the next point.
     */
    static void clearPointList() {
        IceAgeCanvas.pathCount = 0;
        IceAgeCanvas.pathX = null;
        IceAgeCanvas.pathY = null;
    }

    /**
     * Key 16 switches ShopMenu on, but only while featureEnabled is set.
     */
    public static void toggleHint() {
        int fj = Platform.getLastKey();
        if ( fj == 16 && IceAgeCanvas.featureEnabled ) {
            ShopMenu.setActive( true );
        }
    }

    /**
     * True when any side neighbour (directions 4..7) is open. Together with isGroupCollapsed, this
     * lets only collapsed blocks beside an open one be picked.
     */
    public static boolean isItemUnavailable( int i ) {
        if ( isCellFree( i, 4 ) && isCellFree( i, 5 ) && isCellFree( i, 6 ) && isCellFree( i, 7 ) ) {
            return false;
        }
        return true;
    }

    /**
     * With grid focus, an up key (1 or 8) on the first row sends focus back to the tab row with
     * message 90, but not in replace or upgrade mode.
     */
    private static void finishTurn() {
        if ( IceAgeCanvas.focusMode == 1 ) {
            int fj = Platform.getLastKey();
            if ( ( ( fj == 1 || fj == 8 ) && !IceAgeCanvas.replaceMode && !IceAgeCanvas.upgradeMode && ( IceAgeCanvas.gridCursor == 0 || IceAgeCanvas.gridCursor == 1 || IceAgeCanvas.gridCursor == 2 ) ) ) {
                GameController3.queueMessage( 90 );
                IceAgeCanvas.focusMode = 0;
            }
            // A down key returns before both the cursor move and handleTurnEnd, so the list
            // doesn't scroll that frame.
            if ( fj == 2 || fj == 14 ) {
                return;
            }
            // The cursor stays put during the upgrade tutorial step.
            if ( !IceAgeCanvas.upgradeMode || !IceAgeCanvas.questTutorial || !MissionController.isTurnState( 2 ) ) {
                ShopMenu.moveGridCursor();
            }
        }
        handleTurnEnd();
    }

    /**
     * Turns a block index into the row of its first cell, since blocks are 7 rows tall. For
     * example, on a map 70 wide, index 7 gives (7 / 5) * 7 = 7.
     */
    public static int indexToRow( int i ) {
        return ( i / ( IceAgeCanvas.mapInfo[ 2 ] / 14 ) ) * 7;
    }

    /**
     * Builds tab 0 from three sources. It takes category 1 animals whose level column equals stat
     * 0 and that are owned fewer than twice, and category 2 buildings at that level. It adds one
     * tab 3 item that changes daily: on day 17 with 5 items in the range, 17 % 5 = 2 picks the
     * third.
     */
    private static void buildShopList() {
        IceAgeCanvas.dataCount = 0;
        IceAgeCanvas.dataIds = new int[ 10 ];
        for ( int i = 0; i < 76; i++ ) {
            if ( IceAgeCanvas.animalTable[ i ][ 1 ] == GameScreen.getStat( 0 ) ) {
                int i2 = IceAgeCanvas.animalTable[ i ][ 0 ];
                if ( IceAgeCanvas.getItemCategory( i2 ) == 1 && GameScreen.getCount( i2 ) < 2 ) {
                    IceAgeCanvas.dataIds[ IceAgeCanvas.dataCount ] = IceAgeCanvas.animalTable[ i ][ 0 ];
                    IceAgeCanvas.dataCount++;
                }
            }
        }
        for ( int i3 = 0; i3 < 23; i3++ ) {
            if ( ( IceAgeCanvas.buildingTable[ i3 ][ 3 ] == GameScreen.getStat( 0 ) ) && IceAgeCanvas.getItemCategory( IceAgeCanvas.buildingTable[ i3 ][ 0 ] ) == 2 ) {
                IceAgeCanvas.dataIds[ IceAgeCanvas.dataCount ] = IceAgeCanvas.buildingTable[ i3 ][ 0 ];
                IceAgeCanvas.dataCount++;
            }
        }
        int po = GameController3.currentTimeSeconds() / 86400;
        int i4 = MissionController.slotRangeEnd[ 3 ] - MissionController.slotRangeStart[ 3 ];
        int i5 = po % ( i4 + 1 );
        if ( i5 >= 0 && i5 <= i4 ) {
            IceAgeCanvas.dataIds[ IceAgeCanvas.dataCount ] = IceAgeCanvas.itemTable[ MissionController.slotRangeStart[ 3 ] + i5 ][ 0 ];
            IceAgeCanvas.dataCount++;
        }
        // Tab 0's count is what this pass collected.
        IceAgeCanvas.categoryCounts[ 0 ] = IceAgeCanvas.dataCount;
    }

    public static String concat3(String s1, String s2, String s3) {
        return s1 + s2 + s3;
    }

    /**
     * Holds tab to 0..5, rebuilds the tab 1 list when needed, and slides the tab row so the tab's
     * column centre lands where column 2's is. For example, centres 100, 200 and 300 give tab 0 a
     * shift of 300 - 100 = 200.
     */
    public static void switchTab( int tab ) {
        if ( tab < 0 ) {
            tab = 0;
        } else if ( tab > 5 ) {
            tab = 5;
        }
        if ( tab == 1 ) {
            buildAvailableList();
        }
        GameController3.queueMessage( 83 );
        setCurrentTab( tab );
        IceAgeCanvas.tabScrollX = IceAgeCanvas.columnCenters[ 2 ] - IceAgeCanvas.columnCenters[ tab ];
        IceAgeCanvas.tabScrollY = 0;
        buildItemFlagsForTab( tab );
    }

    /**
     * Per-frame view and move-object handling. It is skipped during a pinch or zoom, in a game or
     * overlay, while holding an object or busy, and in paused stage 0.
     */
    public static void updateMenuLayer() {
        if ( IceAgeCanvas.pinching || IceAgeCanvas.zooming ) {
            return;
        }
        if ( IceAgeCanvas.gameActive || GameScreen.overlayOpen ) {
            return;
        }
        if ( IceAgeCanvas.holdingTarget || IceAgeCanvas.uiBusy ) {
            return;
        }
        if ( GameController3.isPaused() && GameController3.isStage( 0 ) ) {
            return;
        }
        if ( IceAgeCanvas.currentState == 3 ) {
            short s = IceAgeCanvas.mapInfo[ 8 ];
            short s2 = IceAgeCanvas.mapInfo[ 9 ];
            int i = 0;
            int i2 = 0;
            boolean z = false;
            // Every third frame in state 3, keys step the moved object by one map step (mapInfo 8
            // and 9) to a side. Keys 7, 9, 13 and 15 step half of each on the diagonals.
            if ( Platform.frameCounter % 3 == 0 ) {
                if ( Platform.isKeyDown( 8 ) || Platform.isKeyDown( 1 ) ) {
                    i2 = -s2;
                    i = 0;
                    z = true;
                } else if ( Platform.isKeyDown( 14 ) || Platform.isKeyDown( 2 ) ) {
                    i2 = s2;
                    i = 0;
                    z = true;
                } else if ( Platform.isKeyDown( 10 ) || Platform.isKeyDown( 3 ) ) {
                    i = -s;
                    i2 = 0;
                    z = true;
                } else if ( Platform.isKeyDown( 12 ) || Platform.isKeyDown( 4 ) ) {
                    i = s;
                    i2 = 0;
                    z = true;
                } else if ( Platform.isKeyDown( 7 ) ) {
                    i = -s / 2;
                    i2 = -s2 / 2;
                    z = true;
                } else if ( Platform.isKeyDown( 9 ) ) {
                    i = s / 2;
                    i2 = -s2 / 2;
                    z = true;
                } else if ( Platform.isKeyDown( 13 ) ) {
                    i = -s / 2;
                    i2 = s2 / 2;
                    z = true;
                } else if ( Platform.isKeyDown( 15 ) ) {
                    i = s / 2;
                    i2 = s2 / 2;
                    z = true;
                }
            }
            if ( z && IceAgeCanvas.moveActor != null ) {
                GameController2.tapAt( IceAgeCanvas.moveActor.getX() + i, IceAgeCanvas.moveActor.getY() + i2 );
            }
        }
        // State 3 refreshes the path every frame; other states apply
        // GameController.applyDragOffset.
        if ( IceAgeCanvas.currentState == 3 ) {
            GameController2.refreshPath();
        } else {
            GameController.applyDragOffset();
        }
    }

    /**
     * getItemCost must run first, because the cellKind it sets is the currency that hasStat checks
     * and addStat charges. Type 2 with an existing count (count > 0) pays at once and adds to the
     * object already placed. In replace mode a purchase also needs a slot from findEmptySlot when
     * replaceNeedsSlot is set. The other paths create an object and place it through
     * GameController2.placeActorOnEmptyTile, and destroy() is called on it when placement fails.
     */
    private static void purchaseItem( int itemId ) {
        int count;
        int typeOf = typeOf( itemId );
        // An animal for which hasItem is true returns at once, with no message queued.
        if ( typeOf == 2 && GameController3.hasItem( itemId ) ) {
            return;
        }
        int cost = getItemCost( itemId );
        int currency = IceAgeCanvas.cellKind;
        boolean fishingStarted = false;
        VillageObject villageObject = null;
        boolean placed = true;
        switch ( typeOf ) {
            case 2:
                count = GameScreen.getCount( itemId );
                if ( GameScreen.hasStat( currency, cost ) ) {
                    if ( IceAgeCanvas.replaceMode ) {
                        boolean slotReady = true;
                        if ( IceAgeCanvas.replaceNeedsSlot ) {
                            GameScreen.targetSlot = GameScreen.findEmptySlot();
                            if ( GameScreen.targetSlot < 0 ) {
                                slotReady = false;
                                GameScreen.showMenuDialog();
                            }
                        }
                        if ( slotReady ) {
                            GameController3.queueMessage( 67 );
                            GameScreen.addStat( currency, -cost );
                            GameScreen.startSlotTimer( GameScreen.targetSlot, itemId );
                            IceAgeCanvas.replaceMode = false;
                            IceAgeCanvas.replaceNeedsSlot = false;
                            VillageObject existing = ActorLinker.findActor( itemId );
                            if ( existing != null ) {
                                existing.setSlotIndex( count );
                                existing.setOwnedFlag( true );
                            }
                            GameWorld.changeState( 6 );
                            VillageSave.setFlagClear( 16 );
                            return;
                        }
                        break;
                    }
                    if ( count > 0 ) {
                        GameScreen.addStat( currency, -cost );
                        VillageObject existing = ActorLinker.findActor( itemId );
                        if ( existing != null ) {
                            GameController3.queueMessage( 58 );
                            GameScreen.incrementCount( itemId );
                            existing.addWorker( count );
                            existing.getCornerA( IceAgeCanvas.centerBuf );
                            GameController.centerOnPoint( 150, IceAgeCanvas.centerBuf[ 0 ], IceAgeCanvas.centerBuf[ 1 ] );
                            GameWorld.changeState( 0 );
                            // These four pending action ids are cleared once the worker has been
                            // added.
                            if ( IceAgeCanvas.pendingActionId == 24914 ) {
                                IceAgeCanvas.pendingActionId = -1;
                            } else if ( IceAgeCanvas.pendingActionId == 25008 ) {
                                IceAgeCanvas.pendingActionId = -1;
                            } else if ( IceAgeCanvas.pendingActionId == 24916 ) {
                                IceAgeCanvas.pendingActionId = -1;
                            } else if ( IceAgeCanvas.pendingActionId == 24913 ) {
                                IceAgeCanvas.pendingActionId = -1;
                            }
                        }
                        return;
                    }
                    villageObject = VillageObject.create( 1, itemId );
                    IceAgeCanvas.objectCreated = true;
                }
                break;
            case 3:
                if ( itemId != IceAgeCanvas.itemTable[ 89 ][ 0 ] || ActorStats.countActors( itemId ) <= 0 ) {
                    villageObject = VillageObject.create( 2, itemId );
                    IceAgeCanvas.objectCreated = true;
                    break;
                } else {
                    IceAgeCanvas.setState( 11, true, true );
                    fishingStarted = true;
                    break;
                }
            case 4:
                villageObject = VillageObject.create( 4, itemId );
                IceAgeCanvas.objectCreated = true;
                break;
        }
        boolean paid = false;
        // The second affordability check sets paid and picks the message: 72 when the fishing game
        // starts (item 89 bought again), 65 when placement fails, 67 otherwise, and 74 when the
        // price can't be paid.
        if ( GameScreen.hasStat( currency, cost ) ) {
            paid = true;
            if ( fishingStarted ) {
                GameController3.queueMessage( 72 );
            } else if ( villageObject != null && !( placed = GameController2.placeActorOnEmptyTile( 1, villageObject ) ) ) {
                GameController3.queueMessage( 65 );
            } else {
                GameController3.queueMessage( 67 );
            }
        } else {
            GameController3.queueMessage( 74 );
            GameScreen.payCost( 2, currency, cost );
        }
        if ( villageObject != null && paid ) {
            if ( !placed ) {
                GameScreen.showMessage( 0, 3391 );
                villageObject.destroy();
            }
        } else if ( typeOf == 9 && paid ) {
            GameScreen.addStat( currency, -cost );
            // boostItem is read through sameValueAlt, raised by column 7 of the item, and written
            // back through sameValue.
            IceAgeCanvas.boostItem = GameScreen.sameValue( GameScreen.sameValueAlt( IceAgeCanvas.boostItem ) + getItemField( itemId, 7 ) );
        } else if ( typeOf == 5 && paid ) {
            // Type 5 puts the cost in the array slot for its currency: currency 5 uses index 3,
            // currency 2 uses index 2, and anything else uses index 1.
            int[] prices = null;
            if ( currency == 5 ) {
                prices = new int[]{ itemId, -1, -1, cost };
            } else if ( currency == 2 ) {
                prices = new int[]{ itemId, -1, cost, -1 };
            } else {
                prices = new int[]{ itemId, cost, -1, -1 };
            }
            GameScreen.showModeWithItem( 1, 3358, prices );
        } else if ( villageObject != null && !paid && typeOf != 5 ) {
            villageObject.destroy();
        }
    }

    public static void resetFlagsIfPressed() {
        if ( Platform.isPointerReleased() ) {
            IceAgeCanvas.pinching = false;
            IceAgeCanvas.holdingTarget = false;
        }
    }

    /**
     * Only a block that is still collapsed and has an open side neighbour can be picked.
     */
    private static boolean canSelectItem( int i ) {
        return isGroupCollapsed( i ) && isItemUnavailable( i );
    }

    /**
     * Rebuilds the sale list. It is cleared on every call and filled only in the normal shop,
     * outside states 4 and 6, unpaused, at stat 0 of 20 or more, in the first week of each
     * four-week cycle counted from tabTimestamps[2]. For example, 15 days in gives week 2, so no
     * sale; 30 days gives week 4, so a sale.
     */
    public static void resetTurnState() {
        IceAgeCanvas.saleCount = 0;
        IceAgeCanvas.saleItems = null;
        IceAgeCanvas.pageCounts = new int[ 6 ];
        if ( IceAgeCanvas.replaceMode || IceAgeCanvas.upgradeMode ) {
            return;
        }
        if ( IceAgeCanvas.currentState == 4 || IceAgeCanvas.currentState == 6 ) {
            return;
        }
        int dq = GameScreen.getStat( 0 );
        if ( GameController3.isPaused() || dq < 20 ) {
            return;
        }
        if ( IceAgeCanvas.tabTimestamps[ 2 ] <= 0 ) {
            return;
        }
        if ( ( ( GameController3.currentTimeSeconds() - IceAgeCanvas.tabTimestamps[ 2 ] ) < 0 ) ) {
            return;
        }
        int po = ( GameController3.currentTimeSeconds() - IceAgeCanvas.tabTimestamps[ 2 ] ) / 604800;
        int i = po % 4;
        if ( i != 0 ) {
            return;
        }
        GameController3.currentTimeSeconds();
        IceAgeCanvas.saleItems = new int[ GameConstants.saleItemIds.length ];
        for ( int i2 = 0; i2 < GameConstants.saleItemIds.length; i2++ ) {
            // Items owned twice or more are left out. Each listed item adds to its category's
            // pageCounts, and pageCounts[0] is then overwritten with the total.
            if ( GameScreen.getCount( GameConstants.saleItemIds[ i2 ] ) < 2 ) {
                IceAgeCanvas.saleItems[ IceAgeCanvas.saleCount ] = GameConstants.saleItemIds[ i2 ];
                IceAgeCanvas.saleCount++;
                int s = IceAgeCanvas.getItemCategory( GameConstants.saleItemIds[ i2 ] );
                if ( s != -1 ) {
                    IceAgeCanvas.pageCounts[ s ]++;
                }
            }
        }
        IceAgeCanvas.pageCounts[ 0 ] = IceAgeCanvas.saleCount;
    }

    /**
     * Only the normal shop runs the tab row handling.
     */
    private static void buildOwnedList() {
        if ( !IceAgeCanvas.replaceMode && !IceAgeCanvas.upgradeMode ) {
            advanceLevelState();
        }
    }

    /**
     * Leaves the shop's special modes and drops the lists tied to the player. The time since
     * shopOpenTime is added to shopTotalTime once, and -1 then marks it as counted.
     */
    public static void resetTurnStateAll() {
        IceAgeCanvas.questTutorial = true;
        IceAgeCanvas.focusMode = 0;
        IceAgeCanvas.replaceMode = false;
        IceAgeCanvas.replaceNeedsSlot = false;
        IceAgeCanvas.upgradeMode = false;
        IceAgeCanvas.player = null;
        IceAgeCanvas.listIds = null;
        IceAgeCanvas.listSize = 0;
        IceAgeCanvas.slotIndexMap = null;
        IceAgeCanvas.selectedListIndex = -1;
        clearPendingSelection();
        if ( IceAgeCanvas.shopOpenTime > 0 ) {
            IceAgeCanvas.shopTotalTime += VillageSave.currentTimeMs() - IceAgeCanvas.shopOpenTime;
            IceAgeCanvas.shopOpenTime = -1;
        }
    }

// Puts the clip back on the whole screen after the sliding menus were drawn inside
// Platform.setClip(0, 0, width, barHeight) (drawMoveMenu, drawActionMenu).
	public static void resetClip() {
		Platform.setClip(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
	}
// The camera limits GameController.clampCamera keeps the view in (IceAgeCanvas.mapMinX .. mapMinX +
// mapWidth - screen width, the same for y): the extent of tile layer 0, the map.
	public static void updateLimits() {
		IceAgeCanvas.mapMinX = 0;
		IceAgeCanvas.mapMinY = 0;
		IceAgeCanvas.mapWidth = Sprite.getLayerWidth(0);
		IceAgeCanvas.mapHeight = Sprite.getLayerHeight(0);
	}
// The camera glides to the middle of the actor with that id, as MissionController does for a found actor
// (getBoundsInto, GameController.centerOnPoint(700, ...)); nothing happens when no such actor is on the map.
	public static void focusActor(int id) {
		VillageObject actor = ActorLinker.findActor(id);
		if (actor == null) {
			return;
		}
		int[] rect = new int[4];
		actor.getBoundsInto(rect);
		GameController.centerOnPoint(700, (rect[0] + rect[2]) / 2, (rect[1] + rect[3]) / 2);
	}
// The arrow points at the actor: IceAgeCanvas.mapTarget holds the map point MissionController.drawHighlight
// draws the arrow at (its top centre); MissionController.clearPendingItem takes it away.
	public static void highlightActor(int id) {
		VillageObject actor = ActorLinker.findActor(id);
		if (actor == null) {
			return;
		}
		int[] rect = new int[4];
		actor.getBoundsInto(rect);
		IceAgeCanvas.mapTarget = new int[] {(rect[0] + rect[2]) / 2, rect[1]};
	}
// While the cursor is allowed, the direction keys move the view over the map by 15 px a frame: left
// 3/10, right 4/12, up 1/8, down 2/14.
	public static void updateCursorMovement() {
		int dx = 0;
		int dy = 0;
		if (Platform.isKeyDown(3) || Platform.isKeyDown(10)) {
			dx -= 15;
		}
		if (Platform.isKeyDown(4) || Platform.isKeyDown(12)) {
			dx += 15;
		}
		if (Platform.isKeyDown(1) || Platform.isKeyDown(8)) {
			dy -= 15;
		}
		if (Platform.isKeyDown(2) || Platform.isKeyDown(14)) {
			dy += 15;
		}
		if (dx != 0 || dy != 0) {
			IceAgeCanvas.cameraX += dx;
			IceAgeCanvas.cameraY += dy;
			GameController.clampCamera();
		}
		// A drag moves the view with the finger (and in state 3 the direction keys step the moved object);
		// the speed of a drag that moved the view is kept for its glide after the release.
		int x = IceAgeCanvas.cameraX;
		int y = IceAgeCanvas.cameraY;
		updateMenuLayer();
		// Velocity is in px per second and points against the view's move. For example, a 10 px
		// move in a 50 ms frame gives 200. frameDelta > 0 keeps the division defined.
		if (IceAgeCanvas.followActive && Platform.frameDelta > 0 && (x != IceAgeCanvas.cameraX || y != IceAgeCanvas.cameraY)) {
			IceAgeCanvas.scrollVelX = (x - IceAgeCanvas.cameraX) * 1000 / Platform.frameDelta;
			IceAgeCanvas.scrollVelY = (y - IceAgeCanvas.cameraY) * 1000 / Platform.frameDelta;
		}
	}
// The list village state 6 shows starts at its first page with the cursor on its first cell
// (gridCursor / gridOffset).
	public static void initSceneCursor() {
		IceAgeCanvas.gridCursor = 0;
		IceAgeCanvas.gridOffset = 0;
		IceAgeCanvas.selectedListIndex = -1;
	}
}
