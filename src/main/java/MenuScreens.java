/*
 * Drives the front-end menus, the shop screens and their popups, and a set of shared helpers for
 * save records, text formatting, item tables and icons, all as static methods over state held in
 * GameState, Hud and GameCanvas. drawMenu and updateMenu both switch on GameState.menuState, one
 * mostly drawing and one reading input for the same states. The paged screens keep pageStart,
 * helpPage and their scroll offsets in GameState between the two. Save data is laid out per buffer
 * type by getBufferSize, saveBuffer and loadBuffer, each call returning the offset where the next
 * field begins, behind an 8-byte header that writeRecordHeader writes and isValidRecord checks.
 * Item ids carry their table in the thousands, so getItemType and findTableRow route prices,
 * texts, icons and lock flags to the right data table, and handleAction and updateShop build
 * purchases and navigation on top of them.
 */
import javax.microedition.rms.RecordStoreFullException;

public final class MenuScreens extends GameState {
    /**
     * Draws the six-page help screen and also reads the page keys itself, so the page changes
     * while drawing rather than in updateMenu. It copies the chosen page's title, text and icon
     * fields from their per-page rows of screen 56 into display rows 1 to 3. It then draws rows 0
     * to 3 inside the list clip, shifted by helpOffsetY, and restores the full-screen clip before
     * the scroll bar.
     */
    private static void drawHelpPages() {
        GameState.drawMenuList(GameCanvas.graphics, 54, 0, 4, GameState.highlightedElement, true);
        int clipX = GameState.listClip[0];
        int clipY = GameState.listClip[1];
        int clipW = GameState.listClip[2];
        int clipH = GameState.listClip[3];
        // The page body is clipped to listClip so rows moved by the scroll offset are cut at the
        // list edges instead of drawing over the frame.
        GameCanvas.setClip(GameCanvas.graphics, clipX, clipY, clipW, clipH);
        // pageCount is forced to 6 on every draw. updatePagedInfo, which also runs for this
        // screen, starts row animations only for counts of 11 or 3, so none start here.
        GameState.pageCount = 6;
        int key;
        // Key codes 10 and 3 step back and 12 and 4 step forward. helpPage stays within 0 to 5, so
        // stepping back on page 0 or forward on page 5 leaves it unchanged.
        if ((key = GameCanvas.getKey()) == 10 || key == 3) {
            GameState.helpPage = GameState.helpPage == 0 ? GameState.helpPage : GameState.helpPage - 1;
        }
        if (key == 12 || key == 4) {
            GameState.helpPage = GameState.helpPage == 5 ? GameState.helpPage : GameState.helpPage + 1;
        }
        // The label counts from 1, so helpPage 2 shows "3/6".
        GameState.drawText(GameCanvas.graphics,
                new StringBuffer().append("").append(GameState.helpPage + 1).append("/").append(6).toString(), 56, 34);
        // Elements 7 and 8 of screen 54 are the two paging markers: page 0 shows only 7, page 5
        // shows only 8, and the pages between show both.
        if (GameState.helpPage == 0) {
            GameState.drawElement(54, 7);
        } else if (GameState.helpPage == 5) {
            GameState.drawElement(54, 8);
        } else {
            GameState.drawElement(54, 7);
            GameState.drawElement(54, 8);
        }
        // Each page keeps three rows in screen 56 starting at (helpPage + 1) * 3 + 1: title, text,
        // then icon. For helpPage 2 these are rows 10, 11 and 12. Fields 5 and 7 of the icon row
        // go into display row 3, and field 11 of the title row into display row 1.
        int iconRow = 3 + (GameState.helpPage + 1) * 3;
        GameLoader.setField(56, 3, 5, GameState.tileMaps[56][iconRow][5]);
        int frameRow = 3 + (GameState.helpPage + 1) * 3;
        GameLoader.setField(56, 3, 7, GameState.tileMaps[56][frameRow][7]);
        int titleRow = 1 + (GameState.helpPage + 1) * 3;
        GameLoader.setField(56, 1, 11, GameState.tileMaps[56][titleRow][11]);
        // Page 0 gets string id 257 written directly instead of copying from its text row, which
        // would be row 5. Other pages copy field 11 of their text row, so page 1 reads row 8.
        if (GameState.helpPage == 0) {
            GameLoader.setField(56, 2, 11, 257);
        } else {
            int textRow = 2 + (GameState.helpPage + 1) * 3;
            GameLoader.setField(56, 2, 11, GameState.tileMaps[56][textRow][11]);
        }
        // Only display rows 0 to 3 are drawn. Field 0 picks the drawing call (3 text, 2 sprite),
        // and field 3 is the element's y, tested after adding helpOffsetY.
        for (int row = 0; row <= 3; row++) {
            short[] element;
            short type;
            if ((type = (element = GameState.tileMaps[56][row])[0]) == 3) {
                short y;
                // Text is kept while its shifted y is above the screen bottom and greater than
                // -30, so a line that has scrolled up to 30 pixels past the top is still drawn.
                if ((y = element[3]) + GameState.helpOffsetY < GameCanvas.getHeight() && y + GameState.helpOffsetY > -30) {
                    if (row == 5) {
                        GameState.drawTextElement(GameCanvas.graphics, GameState.getString(257), 56, row, 0, GameState.helpOffsetY);
                    } else {
                        GameState.drawTextElement(GameCanvas.graphics, null, 56, row, 0, GameState.helpOffsetY);
                    }
                }
            } else {
                short y;
                // Sprites use a tighter test: the shifted y must be positive, so a sprite whose
                // top has scrolled past 0 is skipped.
                if (type == 2 && (y = element[3]) + GameState.helpOffsetY < GameCanvas.getHeight() && y + GameState.helpOffsetY > 0) {
                    if (row != 9 && row != 12 && row != 33 && row != 21 && row != 27 && row != 30) {
                        GameState.drawSpriteElement(GameCanvas.graphics, 56, row, false, 0, GameState.helpOffsetY);
                    } else {
                        GameCanvas.backupFont(18);
                        GameCanvas.fontParams[18][1] = 75;
                        GameState.drawSpriteElement(GameCanvas.graphics, 56, row, false, 0, GameState.helpOffsetY);
                        GameCanvas.restoreFont(18);
                    }
                }
            }
        }
        // The full-screen clip is restored before the scroll bar so the bar is not cut by the list
        // clip.
        int width = GameCanvas.getWidth();
        int height = GameCanvas.getHeight();
        GameCanvas.setClip(GameCanvas.graphics, 0, 0, width, height);
        // The bar position scales the content offset to the bar length. For example, helpOffsetY
        // -60 with scrollBarHeight 90 and helpHeight 300 gives -18. helpHeight must not be 0.
        int scrollPos = GameState.helpOffsetY * GameState.scrollBarHeight / GameState.helpHeight;
        GameState.drawElement(54, 10);
        GameState.drawScrollBar(54, 11, scrollPos);
    }

    /**
     * Draws the three-row about page chosen by pageStart from screen 57. Each source row from
     * pageStart+1 to pageStart+3 is drawn moved onto the y of a fixed slot row, so the same layout
     * slots show different content per page. Rows 2 and 5 pick their text by touchScreen. The
     * header, page counter and paging markers are drawn again inside the loop for each row.
     */
    private static void drawAboutPages() {
        GameState.drawMenuList(GameCanvas.graphics, 54, 0, 4, GameState.highlightedElement, true);
        int clipX = GameState.listClip[0];
        int clipY = GameState.listClip[1];
        int clipW = GameState.listClip[2];
        int clipH = GameState.listClip[3];
        GameCanvas.setClip(GameCanvas.graphics, clipX, clipY, clipW, clipH);
        // For pageStart 3 the rows are 4, 5 and 6. A text row 4 is moved by tileMaps[57][1][3] -
        // tileMaps[57][4][3], which lands it on row 1's y.
        for (int row = GameState.pageStart + 1; row <= GameState.pageStart + 3; row++) {
            GameState.drawText(GameCanvas.graphics, GameState.getString(45), 57, 0);
            short type = GameState.tileMaps[57][row][0];
            short rowY = 0;
            short baseY = 0;
            // A text element in the third slot gets neither y, so its offset stays 0 and it is
            // drawn at its own row's y. Sprite elements in any slot are moved to slot row 3's y.
            if (type == 3) {
                if (row == GameState.pageStart + 1) {
                    rowY = GameState.tileMaps[57][row][3];
                    baseY = GameState.tileMaps[57][1][3];
                } else if (row == GameState.pageStart + 2) {
                    rowY = GameState.tileMaps[57][row][3];
                    baseY = GameState.tileMaps[57][2][3];
                }
            } else if (type == 2) {
                rowY = GameState.tileMaps[57][row][3];
                baseY = GameState.tileMaps[57][3][3];
            }
            // Rows 2 and 5 choose their string id by touchScreen (85 or 84, 88 or 87). All other
            // text rows pass null instead of a string.
            if (type == 3) {
                if (row == 2) {
                    if (GameState.touchScreen) {
                        GameState.drawTextElement(GameCanvas.graphics, GameState.getString(85), 57, row, 0, baseY - rowY);
                    } else {
                        GameState.drawTextElement(GameCanvas.graphics, GameState.getString(84), 57, row, 0, baseY - rowY);
                    }
                } else if (row == 5) {
                    if (GameState.touchScreen) {
                        GameState.drawTextElement(GameCanvas.graphics, GameState.getString(88), 57, row, 0, baseY - rowY);
                    } else {
                        GameState.drawTextElement(GameCanvas.graphics, GameState.getString(87), 57, row, 0, baseY - rowY);
                    }
                } else {
                    GameState.drawTextElement(GameCanvas.graphics, null, 57, row, 0, baseY - rowY);
                }
            } else if (type == 2) {
                GameState.drawSpriteElement(GameCanvas.graphics, 57, row, false, 0, baseY - rowY);
            }
            // pageStart moves in steps of 3, so pageStart / 3 + 1 is the page number. With
            // pageStart 6 and pageCount 3 the label is "3 / 3", and only marker 8 is drawn.
            String pageText = new StringBuffer().append(GameState.pageStart / 3 + 1).append(" / ").append(GameState.pageCount).toString();
            GameState.drawText(GameCanvas.graphics, pageText, 57, 16);
            if (GameState.pageStart / 3 + 1 == 1) {
                GameState.drawElement(54, 7);
            } else if (GameState.pageStart / 3 + 1 == GameState.pageCount) {
                GameState.drawElement(54, 8);
            } else {
                GameState.drawElement(54, 7);
                GameState.drawElement(54, 8);
            }
        }
        int width = GameCanvas.getWidth();
        int height = GameCanvas.getHeight();
        GameCanvas.setClip(GameCanvas.graphics, 0, 0, width, height);
        // This uses the same scaling as the help bar, with aboutOffsetY and aboutHeight.
        // aboutHeight must not be 0.
        int scrollPos = GameState.aboutOffsetY * GameState.scrollBarHeight / GameState.aboutHeight;
        GameState.drawElement(54, 10);
        GameState.drawScrollBar(54, 11, scrollPos);
    }

    /**
     * Draws the sound options panel of screen 53 with two sliders. Each slider's fill is drawn by
     * clipping the fill element to a width proportional to its 0 to 100 value. The knob sprite is
     * then drawn shifted right by that same width. The on/off buttons are drawn from queueEnabled
     * and musicToggle.
     */
    private static void drawSoundOptions() {
        GameState.drawElement(53, 0);
        GameState.drawElementRange(GameCanvas.graphics, 53, 1, 3);
        // The fill width is the slider's width scaled by its percentage: a 120-pixel rect at value
        // 75 gives 90. A value of 0 gives a zero-width clip, so no fill shows.
        int soundWidth = GameState.soundSliderRect[2] * GameState.soundSliderValue / 100;
        GameState.drawSliderFrame(5);
        int soundX = GameState.soundSliderRect[0];
        int soundY = GameState.soundSliderRect[1];
        int soundH = GameState.soundSliderRect[3];
        // The clip is set just for the fill element and reset before the knob. Otherwise the knob,
        // which sits at the end of the fill, would be cut to the fill width.
        GameCanvas.setClip(GameCanvas.graphics, soundX, soundY, soundWidth, soundH);
        GameState.drawElement(53, 4);
        int width = GameCanvas.getWidth();
        int height = GameCanvas.getHeight();
        GameCanvas.setClip(GameCanvas.graphics, 0, 0, width, height);
        // The knob is offset horizontally by soundWidth, which puts it at the right end of the
        // fill.
        GameState.drawSpriteElement(GameCanvas.graphics, 53, 6, false, soundWidth, 0);
        GameState.drawElementRange(GameCanvas.graphics, 53, 9, 11);
        // The music slider repeats the same clip, fill, reset and knob steps, using
        // musicSliderRect and musicSliderValue.
        int musicWidth = GameState.musicSliderRect[2] * GameState.musicSliderValue / 100;
        GameState.drawSliderFrame(13);
        int musicX = GameState.musicSliderRect[0];
        int musicY = GameState.musicSliderRect[1];
        int musicH = GameState.musicSliderRect[3];
        GameCanvas.setClip(GameCanvas.graphics, musicX, musicY, musicWidth, musicH);
        GameState.drawElement(53, 12);
        int screenWidth = GameCanvas.getWidth();
        int screenHeight = GameCanvas.getHeight();
        GameCanvas.setClip(GameCanvas.graphics, 0, 0, screenWidth, screenHeight);
        GameState.drawSpriteElement(GameCanvas.graphics, 53, 14, false, musicWidth, 0);
        // Buttons 17 and 18 highlight when highlightedElement names them. Buttons 7 and 15 receive
        // true when sound effects or music respectively are off.
        GameState.drawButton(53, 17, GameState.highlightedElement == 17);
        GameState.drawButton(53, 18, GameState.highlightedElement == 18);
        GameState.drawButton(53, 17, GameState.highlightedElement == 17);
        GameState.drawButton(53, 7, !GameState.queueEnabled);
        GameState.drawButton(53, 15, !GameState.musicToggle);
        GameState.drawElementRange(GameCanvas.graphics, 53, 19, 19);
    }

    /**
     * Renders the current menu state over the shared menu background. Apart from the help screen
     * and the credits' held-key check, input is left to updateMenu. States 1 and 5 draw nothing
     * beyond the background.
     */
    public static void drawMenu() {
        GameLoader.drawMenuBackground();
        switch (GameState.menuState) {
            case 0:
                // While confirmVisible is set, the main list is replaced by a full-screen fill and
                // the list of screen 58 (elements 39 to 44) with string 3360 as its text. The main
                // list of screen 43 is not drawn in that case.
                if (GameState.confirmVisible) {
                    if (GameState.confirmVisible) {
                        GameCanvas.graphics.setColor(-14112520);
                        GameCanvas.graphics.fillRect(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());
                        GameState.drawMenuList(GameCanvas.graphics, 58, 39, 44, GameState.highlightedElement, true);
                        GameState.drawText(GameCanvas.graphics, GameState.getString(3360), 58, 40);
                    }
                    return;
                }
                GameState.drawMenuList(GameCanvas.graphics, 43, 0, 25, GameState.highlightedElement, true);
                return;
            case 1:
                return;
            case 2:
                drawSoundOptions();
                return;
            case 3:
                // Info submenu: the list of screen 47 plus buttons 2 and 3 of screen 44, each
                // highlighted when highlightedElement names it.
                GameState.drawElement(44, 0);
                GameState.drawMenuList(GameCanvas.graphics, 47, 0, 6, GameState.highlightedElement, true);
                GameState.drawButton(44, 2, GameState.highlightedElement == 2);
                GameState.drawButton(44, 3, GameState.highlightedElement == 3);
                return;
            // Credits: the background is drawn a second time and then covered by a full-screen
            // fill. The held keys pick field 15 of element 1 on screen 59 before the credits text
            // is drawn: 6 while key 2 or 14 is held, 1 while key 1 or 8 is held, else 2. The first
            // pair wins when both are held.
            case 4:
                {
                    GameLoader.drawMenuBackground();
                    GameCanvas.graphics.setColor(-16777216);
                    int width = GameCanvas.getWidth();
                    int height = GameCanvas.getHeight();
                    GameCanvas.fillRect(GameCanvas.graphics, 0, 0, width, height);
                    GameCanvas.getKey();
                    if (!GameCanvas.isKeyHeld(2) && !GameCanvas.isKeyHeld(14)) {
                        if (!GameCanvas.isKeyHeld(1) && !GameCanvas.isKeyHeld(8)) {
                            GameState.tileMaps[59][1][15] = 2;
                        } else {
                            GameState.tileMaps[59][1][15] = 1;
                        }
                    } else {
                        GameState.tileMaps[59][1][15] = 6;
                    }
                    GameState.drawText(GameCanvas.graphics, GameState.creditsText, 59, 1);
                    GameState.drawButton(59, 0, GameState.highlightedElement == 0);
                    return;
                }
            case 5:
                return;
            case 6:
                drawSoundOptions();
                return;
            // Game options: the hint and tutorial switches each draw one of two button elements (5
            // or 7, 10 or 12) depending on their flag. Either id highlights the button, matching
            // the pairs updateGameOptions accepts. The labels use string 27 when the flag is on
            // and 28 when off.
            case 7:
                GameState.drawElement(46, 0);
                GameState.drawButton(46, 13, GameState.highlightedElement == 13);
                GameState.drawElementRange(GameCanvas.graphics, 46, 1, 1);
                GameState.drawElementRange(GameCanvas.graphics, 46, 3, 4);
                if (GameState.hintsOn) {
                    GameState.drawButton(46, 5, GameState.highlightedElement == 5 || GameState.highlightedElement == 7);
                } else {
                    GameState.drawButton(46, 7, GameState.highlightedElement == 5 || GameState.highlightedElement == 7);
                }
                GameState.drawText(GameCanvas.graphics, GameState.hintsOn ? GameState.getString(27) : GameState.getString(28), 46, 6);
                GameState.drawElementRange(GameCanvas.graphics, 46, 8, 9);
                if (GameState.tutorialOn) {
                    GameState.drawButton(46, 10, GameState.highlightedElement == 10 || GameState.highlightedElement == 12);
                } else {
                    GameState.drawButton(46, 12, GameState.highlightedElement == 10 || GameState.highlightedElement == 12);
                }
                GameState.drawText(GameCanvas.graphics, GameState.tutorialOn ? GameState.getString(27) : GameState.getString(28), 46, 11);
                return;
            // Basic info pages from screen 55, laid out the same way as drawAboutPages: source
            // rows pageStart+1 to pageStart+3 are moved onto slot rows 1 to 3, with the page
            // counter drawn at element 43.
            case 8:
                {
                    GameState.drawMenuList(GameCanvas.graphics, 54, 0, 4, GameState.highlightedElement, true);
                    int clipX = GameState.listClip[0];
                    int clipY = GameState.listClip[1];
                    int clipW = GameState.listClip[2];
                    int clipH = GameState.listClip[3];
                    GameCanvas.setClip(GameCanvas.graphics, clipX, clipY, clipW, clipH);
                    for (int row = GameState.pageStart + 1; row <= GameState.pageStart + 3; row++) {
                        GameState.drawText(GameCanvas.graphics, GameState.getString(43), 55, 0);
                        short type = GameState.tileMaps[55][row][0];
                        short rowY = 0;
                        short baseY = 0;
                        if (type == 3) {
                            if (row == GameState.pageStart + 1) {
                                rowY = GameState.tileMaps[55][row][3];
                                baseY = GameState.tileMaps[55][1][3];
                            } else if (row == GameState.pageStart + 2) {
                                rowY = GameState.tileMaps[55][row][3];
                                baseY = GameState.tileMaps[55][2][3];
                            }
                        } else if (type == 2) {
                            rowY = GameState.tileMaps[55][row][3];
                            baseY = GameState.tileMaps[55][3][3];
                        }
                        // Rows 31 and 32 get their string ids written into field 11 just before
                        // drawing: 264 for row 31, and 265 or 269 for row 32 depending on
                        // touchScreen. The choice therefore follows the input mode every frame.
                        if (type == 3) {
                            if (row == 31) {
                                GameLoader.setField(55, row, 11, 264);
                            }
                            if (row == 32) {
                                if (GameState.touchScreen) {
                                    GameLoader.setField(55, row, 11, 265);
                                } else {
                                    GameLoader.setField(55, row, 11, 269);
                                }
                            }
                            GameState.drawTextElement(GameCanvas.graphics, null, 55, row, 0, baseY - rowY);
                        } else if (type == 2) {
                            GameState.drawSpriteElement(GameCanvas.graphics, 55, row, false, 0, baseY - rowY);
                        }
                        String pageText = new StringBuffer().append(GameState.pageStart / 3 + 1).append(" / ").append(GameState.pageCount).toString();
                        GameState.drawText(GameCanvas.graphics, pageText, 55, 43);
                        if (GameState.pageStart / 3 + 1 == 1) {
                            GameState.drawElement(54, 7);
                        } else if (GameState.pageStart / 3 + 1 == GameState.pageCount) {
                            GameState.drawElement(54, 8);
                        } else {
                            GameState.drawElement(54, 7);
                            GameState.drawElement(54, 8);
                        }
                    }
                    int width = GameCanvas.getWidth();
                    int height = GameCanvas.getHeight();
                    GameCanvas.setClip(GameCanvas.graphics, 0, 0, width, height);
                    // Unlike the help and about screens, this bar uses a fixed 9 in place of
                    // scrollBarHeight. basicInfoOffsetY -100 over basicInfoHeight 300 gives -3.
                    // basicInfoHeight must not be 0.
                    int scrollPos = 1 * GameState.basicInfoOffsetY * 9 / GameState.basicInfoHeight;
                    GameState.drawElement(54, 10);
                    GameState.drawScrollBar(54, 11, scrollPos);
                    return;
                }
            case 9:
                drawHelpPages();
                return;
            case 10:
                drawAboutPages();
                break;
            default:
                break;
        }
    }

    /**
     * Input for the basic info, help and about screens (menu states 8 to 10). Key 19, or
     * confirming selected element 2, returns to menu state 3. The page keys move pageStart by 3
     * and clamp it to whole pages. For the info and about layouts, a row animation then starts
     * next to the new page.
     */
    private static void updatePagedInfo() {
        int key;
        if ((key = GameCanvas.getKey()) == 19) {
            GameState.playSound(65, 1);
            GameLoader.changeMenu(3);
            return;
        }
        // highlightedElement simply mirrors selectedElement. This method does not move the
        // selection itself.
        GameState.highlightedElement = GameState.selectedElement;
        if (GameState.selectedElement != -1 && (key == 18 || key == 11 || key == 5)) {
            switch (GameState.selectedElement) {
                case 2:
                    GameState.playSound(65, 1);
                    GameLoader.changeMenu(3);
                    break;
                default:
                    break;
            }
        }
        // pageStart moves first and is clamped afterwards. Sound 90 therefore plays only when the
        // unclamped step stays in range, while direction is set even when the step is clamped
        // back. With pageCount 3 the highest pageStart is 6: pressing forward there gives 9, no
        // sound, and a clamp back to 6.
        int pageKey = GameCanvas.getKey();
        int direction = 0;
        if (pageKey != 12 && pageKey != 4) {
            if (pageKey == 3 || pageKey == 10) {
                if ((GameState.pageStart -= 3) >= 0) {
                    GameState.playSound(90, 1);
                }
                direction = 2;
            }
        } else {
            if ((GameState.pageStart += 3) <= (GameState.pageCount - 1) * 3) {
                GameState.playSound(90, 1);
            }
            direction = 1;
        }
        if (GameState.pageStart < 0) {
            GameState.pageStart = 0;
        }
        if (GameState.pageStart > (GameState.pageCount - 1) * 3) {
            GameState.pageStart = (GameState.pageCount - 1) * 3;
        }
        // pageCount 11 animates screen 55 and pageCount 3 animates screen 57. Going forward the
        // animated row is pageStart - 1; going back it is pageStart + 5. For pageStart 3 that is
        // row 2 forward and row 8 back.
        if (GameState.pageCount == 11) {
            if (direction == 1) {
                GameState.startElementAnimation(55, GameState.pageStart - 1, -5, 2, 15);
                return;
            }
            if (direction == 2) {
                GameState.startElementAnimation(55, GameState.pageStart + 5, -5, 2, 15);
                return;
            }
        } else if (GameState.pageCount == 3) {
            if (direction == 1) {
                GameState.startElementAnimation(57, GameState.pageStart - 1, -5, 2, 15);
                return;
            }
            if (direction == 2) {
                GameState.startElementAnimation(57, GameState.pageStart + 5, -5, 2, 15);
            }
        }
    }

    /**
     * Input for the game options of screen 46. The selection comes from getSelectedElement over
     * elements 1 to 13 and acts only on an isPressed frame. Each toggle flips its flag and calls
     * saveSettings immediately. Element 13 saves and goes to menu state 2.
     */
    private static void updateGameOptions() {
        // Element ids come in pairs (5 or 7 for hints, 10 or 12 for tutorial) because drawMenu
        // shows a different button element for each flag value.
        GameState.highlightedElement = GameState.selectedElement = GameState.getSelectedElement(46, 1, 13);
        if (GameState.selectedElement != -1 && GameCanvas.isPressed()) {
            switch (GameState.selectedElement) {
                case 5:
                case 7:
                    {
                        GameState.playSound(72, 1);
                        GameState.hintsOn = !GameState.hintsOn;
                        GameState.saveSettings();
                        return;
                    }
                case 10:
                case 12:
                    {
                        GameState.playSound(72, 1);
                        GameState.tutorialOn = !GameState.tutorialOn;
                        GameState.saveSettings();
                        break;
                    }
                case 13:
                    {
                        GameState.playSound(65, 1);
                        GameState.saveSettings();
                        GameLoader.changeMenu(2);
                        return;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Input for the sound options screen, used for menu states 2 and 6. Key 19 or element 17 saves
     * settings, stops music and returns to menu state 0. Element 1 switches sound effects and
     * element 9 switches music. Each switch also sets its slider to 0 when off or to its maximum
     * when on, then saves.
     */
    private static void updateSoundOptions() {
        int key;
        if ((key = GameCanvas.getKey()) == 19) {
            GameState.playSound(65, 1);
            GameState.saveSettings();
            GameLoader.changeMenu(0);
            GameState.stopMusic();
            return;
        }
        // When updateMenuSelection returns true, selectedElement is refreshed from the list.
        // Otherwise it keeps its value, and a touch on element 17 of screen 53 selects that button
        // directly.
        if (GameState.updateMenuSelection()) {
            GameState.selectedElement = GameState.menuItems[GameState.menuIndex];
        }
        if (GameState.selectedElement != -1) {
            GameState.highlightedElement = GameState.selectedElement;
        } else if (GameState.isElementPressed(53, 17)) {
            GameState.highlightedElement = 17;
            GameState.selectedElement = 17;
        } else {
            GameState.highlightedElement = -1;
        }
        if (GameState.selectedElement != -1 && (key == 18 || key == 11 || key == 5)) {
            switch (GameState.selectedElement) {
                case 1:
                    {
                        // The flag is flipped inside the test. Turning effects off zeroes the
                        // slider. Turning them on stops sound 11, plays 72 as feedback and sets
                        // the slider to maxPitch.
                        if (!(GameState.queueEnabled = !GameState.queueEnabled)) {
                            GameState.soundSliderValue = 0;
                        } else {
                            GameState.stopSound(11);
                            GameState.playSound(72, 1);
                            GameState.soundSliderValue = GameState.maxPitch;
                        }
                        GameState.saveSettings();
                        return;
                    }
                case 9:
                    {
                        // musicToggle is flipped before playMusic(11) runs. This order matters
                        // because playMusic returns early while musicToggle is false. The slider
                        // becomes maxVolume when on and 0 when off.
                        if (!(GameState.musicToggle = !GameState.musicToggle)) {
                            GameState.musicSliderValue = 0;
                            GameState.stopMusic();
                        } else {
                            GameState.log("play music");
                            playMusic(11);
                            GameState.musicSliderValue = GameState.maxVolume;
                        }
                        GameState.saveSettings();
                        break;
                    }
                case 17:
                    {
                        GameState.stopMusic();
                        GameState.playSound(65, 1);
                        GameState.saveSettings();
                        GameLoader.changeMenu(0);
                        return;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Per-frame input for the menu state drawn by drawMenu. State 0 handles the main list and its
     * confirm dialog, state 3 the info submenu, and state 4 the credits with touch dragging and
     * flinging. The remaining states delegate to the options and paged-info handlers.
     */
    public static void updateMenu() {
        switch (GameState.menuState) {
            case 0:
                {
                    // The main list is rebuilt whenever it does not start with item 5 or 8. Items 5
                    // and 22 are then dropped when not available.
                    if (GameState.menuItems[0] != 5 && GameState.menuItems[0] != 8 && !GameState.confirmVisible) {
                        GameState.setMenuItems(new int[]{5, 8, 11, 14, 22, 20}, 6, 0);
                        // getAppProperty reads the application descriptor. A missing, "0" or empty
                        // URL-SUPPORT value removes item 5.
                        if (GameCanvas.midlet.getAppProperty("URL-SUPPORT") == null || GameCanvas.midlet.getAppProperty("URL-SUPPORT").equals("0")
                                || GameCanvas.midlet.getAppProperty("URL-SUPPORT").equals("")) {
                            GameState.removeMenuItem(5);
                        }
                        if (!FeatureGate.isAvailable()) {
                            GameState.removeMenuItem(22);
                        }
                    }
                    int key = GameCanvas.getKey();
                    // While the confirm dialog is open, the main list is not handled. The list is
                    // swapped to the two items 43 and 41 if it is not already that pair, and only
                    // key 11 or 5 acts on the selected item.
                    if (GameState.confirmVisible) {
                        int confirmKey = GameCanvas.getKey();
                        if (GameState.menuItems[0] != 43 || GameState.menuItemCount != 2) {
                            GameState.setMenuItems(new int[]{43, 41}, 2, 1);
                        }
                        GameState.selectedElement = GameState.menuItems[GameState.menuIndex];
                        // After item 41 sets confirmAccepted, each frame first checks confirmTimer
                        // and then adds frameDelta. With frameDelta 50 starting from 0, the timer
                        // reaches 1050 on the 21st frame and performConfirmedAction runs on the
                        // 22nd.
                        if (GameState.confirmAccepted) {
                            if (GameState.confirmTimer > 1000) {
                                GameLoader.performConfirmedAction();
                            } else {
                                GameState.confirmTimer += GameCanvas.frameDelta;
                            }
                        }
                        if (GameState.confirmVisible) {
                            if (GameState.updateMenuSelection()) {
                                GameState.selectedElement = GameState.menuItems[GameState.menuIndex];
                            }
                            GameState.highlightedElement = GameState.selectedElement;
                            if (GameState.selectedElement != -1) {
                                if (confirmKey == 11 || confirmKey == 5) {
                                    switch (GameState.selectedElement) {
                                        case 41:
                                            GameState.playSound(72, 1);
                                            GameState.confirmAccepted = true;
                                            return;
                                        case 43:
                                            GameState.playSound(65, 1);
                                            GameState.confirmVisible = false;
                                            return;
                                        default:
                                            return;
                                    }
                                }
                                if (GameCanvas.isPointerDown()) {
                                    int selected = GameState.selectedElement;
                                }
                            }
                        }
                        return;
                    }
                    // Key 19 switches to screen 0, but the rest of this frame's main-list handling
                    // still runs.
                    if (key == 19) {
                        GameState.playSound(65, 1);
                        GameState.setScreen(0);
                    }
                    GameState.updateMenuSelection();
                    GameState.selectedElement = GameState.menuItems[GameState.menuIndex];
                    // Key 17 opens FeatureGate only while it reports active. Selecting item 24
                    // opens it without that check.
                    if (FeatureGate.isActive() && key == 17) {
                        FeatureGate.open();
                    }
                    GameState.highlightedElement = GameState.selectedElement;
                    // Keys 18, 11 and 5 act on the highlighted item. Item 3 saves settings before
                    // entering the game.
                    if (GameState.selectedElement != -1 && (key == 18 || key == 11 || key == 5)) {
                        switch (GameState.selectedElement) {
                            case 3:
                                {
                                    GameState.playSound(65, 1);
                                    GameState.saveSettings();
                                    GameLoader.enterGame();
                                    return;
                                }
                            // Item 5 opens the support URL from GameCanvas. Any exception from
                            // openUrl is caught, and the menu stays as it is.
                            case 5:
                                {
                                    GameState.playSound(83, 1);
                                    String url;
                                    if ((url = GameCanvas.getSupportUrl()) != null && !url.equals("")) {
                                        try {
                                            GameCanvas.openUrl(url);
                                            return;
                                        } catch (Exception e) {
                                            return;
                                        }
                                    }
                                    return;
                                }
                            case 8:
                                GameState.playSound(83, 1);
                                GameLoader.changeMenu(2);
                                return;
                            case 11:
                                GameState.playSound(83, 1);
                                GameLoader.changeMenu(3);
                                return;
                            // Item 14 opens the credits and starts an animation on element 1 of
                            // screen 59, the element whose field 15 drawMenu sets from the held
                            // keys.
                            case 14:
                                GameState.playSound(83, 1);
                                GameLoader.changeMenu(4);
                                GameState.startElementAnimation(59, 1, 0, 2, 30);
                                return;
                            // Item 20 only raises confirmVisible. From the next frame on, the
                            // confirm branch above takes over.
                            case 20:
                                GameState.playSound(83, 1);
                                GameState.confirmVisible = true;
                                break;
                            // Item 22 sets onlineState to 2 and opens online screen 5 only when
                            // Hud.onlineAvailable is set. Otherwise onlineState stays -1 and
                            // nothing opens.
                            case 22:
                                {
                                    GameState.onlineState = -1;
                                    if (Hud.onlineAvailable) {
                                        GameState.onlineState = 2;
                                        GameState.openOnlineScreen(5);
                                    }
                                    int state = GameState.onlineState;
                                    return;
                                }
                            case 24:
                                FeatureGate.open();
                                return;
                            default:
                                break;
                        }
                    }
                    return;
                }
            case 1:
                return;
            case 2:
                updateSoundOptions();
                return;
            // Info submenu input. pageStart is reset to 0 every frame here, so any paged screen
            // chosen from this menu starts on its first page. Choosing help also resets helpPage.
            case 3:
                {
                    int key;
                    if ((key = GameCanvas.getKey()) == 19) {
                        GameState.playSound(65, 1);
                        GameLoader.changeMenu(0);
                        return;
                    }
                    GameState.updateMenuSelection();
                    GameState.selectedElement = GameState.menuItems[GameState.menuIndex];
                    GameState.pageStart = 0;
                    if (GameState.selectedElement != -1) {
                        GameState.highlightedElement = GameState.selectedElement;
                    } else if (GameState.isElementPressed(44, 2)) {
                        GameState.highlightedElement = 2;
                        GameState.selectedElement = 2;
                        if (GameCanvas.isPressed()) {
                            GameState.playSound(65, 1);
                            GameLoader.changeMenu(0);
                            return;
                        }
                    } else {
                        GameState.highlightedElement = -1;
                    }
                    if (GameState.selectedElement != -1 && (key == 18 || key == 11 || key == 5)) {
                        GameState.log("cGame.Pointer_IsReleased()");
                        switch (GameState.selectedElement) {
                            case 1:
                                GameState.playSound(83, 1);
                                GameLoader.changeMenu(8);
                                return;
                            case 3:
                                GameState.playSound(83, 1);
                                GameState.helpPage = 0;
                                GameLoader.changeMenu(9);
                                return;
                            case 5:
                                GameState.playSound(83, 1);
                                GameLoader.changeMenu(10);
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
            // Credits input. The main list items are rebuilt while the first item is not 8, using
            // the same list and removals as state 0. Music track 11 is restarted whenever it is
            // not playing. Dragging moves creditsOffsetY directly, and releasing after a drag
            // starts a fling.
            case 4:
                {
                    if (GameState.menuItems[0] != 8) {
                        GameState.setMenuItems(new int[]{5, 8, 11, 14, 22, 20}, 6, 0);
                        if (GameCanvas.midlet.getAppProperty("URL-SUPPORT") == null || GameCanvas.midlet.getAppProperty("URL-SUPPORT").equals("0")
                                || GameCanvas.midlet.getAppProperty("URL-SUPPORT").equals("")) {
                            GameState.removeMenuItem(5);
                        }
                        if (!FeatureGate.isAvailable()) {
                            GameState.removeMenuItem(22);
                        }
                    }
                    int key;
                    if ((key = GameCanvas.getKey()) == 19) {
                        GameState.playSound(65, 1);
                        GameState.stopMusic();
                        GameLoader.changeMenu(0);
                        return;
                    }
                    if (!GameState.isMusicPlaying()) {
                        playMusic(11);
                    }
                    GameState.updateMenuSelection();
                    GameState.highlightedElement = GameState.selectedElement = GameState.menuItems[GameState.menuIndex];
                    if (GameState.selectedElement != -1 && (key == 18 || key == 11 || key == 5)) {
                        switch (GameState.selectedElement) {
                            case 0:
                                GameState.stopSound(11);
                                GameState.playSound(65, 1);
                                GameLoader.changeMenu(0);
                                break;
                            default:
                                break;
                        }
                    }
                    int touchX = GameCanvas.touchX;
                    int touchY = GameCanvas.touchY;
                    // A new press stores the same point as both previous and current. The first
                    // drag step therefore measures from the touch-down point rather than from an
                    // older touch.
                    if (GameCanvas.isPointerPressedNow()) {
                        GameState.touchPrev[0] = touchX;
                        GameState.touchPrev[1] = touchY;
                        GameState.touchCurrent[0] = touchX;
                        GameState.touchCurrent[1] = touchY;
                        return;
                    }
                    // Each drag frame shifts current into previous and stores the new point. The
                    // offset then moves by the vertical step between them.
                    if (GameCanvas.isPointerDragged()) {
                        GameState.touchPrev[0] = GameState.touchCurrent[0];
                        GameState.touchPrev[1] = GameState.touchCurrent[1];
                        GameState.touchCurrent[0] = touchX;
                        GameState.touchCurrent[1] = touchY;
                        switch (GameState.menuState) {
                            case 4:
                                {
                                    // The step is kept only while creditsHeight is at least the
                                    // screen height minus 10 and the offset is still 0 or below.
                                    // Otherwise the old offset is restored, so credits shorter
                                    // than that never scroll and the text never moves down past
                                    // its start.
                                    int previousOffset = GameState.creditsOffsetY;
                                    GameState.creditsOffsetY += GameState.touchCurrent[1] - GameState.touchPrev[1];
                                    if (GameState.creditsHeight >= GameCanvas.getHeight() - 10 && GameState.creditsOffsetY <= 0) {
                                        break;
                                    }
                                    GameState.creditsOffsetY = previousOffset;
                                    break;
                                }
                            case 8:
                                {
                                    // For basic info, help and about, the offset must stay at or
                                    // below 0, and content height plus offset must stay at or
                                    // above listClip[0] + listClip[3] - 10. With listClip[0] 20,
                                    // listClip[3] 200 and content height 400, the offset may range
                                    // from -190 to 0.
                                    int previousOffset = GameState.basicInfoOffsetY;
                                    GameState.basicInfoOffsetY += GameState.touchCurrent[1] - GameState.touchPrev[1];
                                    if (GameState.basicInfoContentHeight + GameState.basicInfoOffsetY >= GameState.listClip[0] + GameState.listClip[3] - 10 && GameState.basicInfoOffsetY <= 0) {
                                        break;
                                    }
                                    GameState.log("OPTION_BASIC");
                                    GameState.basicInfoOffsetY = previousOffset;
                                    break;
                                }
                            case 9:
                                {
                                    int previousOffset = GameState.helpOffsetY;
                                    GameState.helpOffsetY += GameState.touchCurrent[1] - GameState.touchPrev[1];
                                    if (GameState.helpContentHeight + GameState.helpOffsetY >= GameState.listClip[0] + GameState.listClip[3] - 10 && GameState.helpOffsetY <= 0) {
                                        break;
                                    }
                                    GameState.helpOffsetY = previousOffset;
                                    break;
                                }
                            case 10:
                                {
                                    int previousOffset = GameState.aboutOffsetY;
                                    GameState.aboutOffsetY += GameState.touchCurrent[1] - GameState.touchPrev[1];
                                    if (GameState.aboutContentHeight + GameState.aboutOffsetY >= GameState.listClip[0] + GameState.listClip[3] - 10 && GameState.aboutOffsetY <= 0) {
                                        break;
                                    }
                                    GameState.aboutOffsetY = previousOffset;
                                    break;
                                }
                            default:
                                break;
                        }
                        GameState.log(new StringBuffer().append("optionBasicInfoOffY = ").append(GameState.basicInfoOffsetY).toString());
                        return;
                    }
                    if (GameCanvas.isPressed()) {
                        if (GameState.touchCurrent[1] != GameState.touchPrev[1]) {
                            // Released after a drag: start a fling toward twice the last drag step
                            switch (GameState.menuState) {
                                case 4:
                                    // Precedence makes this (current - previous) << 1, twice the
                                    // last step. The target sits that far from the offset, and the
                                    // speed is a tenth of the distance. A last step of -15 gives a
                                    // target 30 pixels up and speed 3.
                                    GameState.creditsSpeed = Math.abs((GameState.creditsTargetY = GameState.creditsOffsetY + (GameState.touchCurrent[1] - GameState.touchPrev[1] << 1)) - GameState.creditsOffsetY) / 10;
                                    GameState.creditsFlinging = true;
                                    return;
                                case 8:
                                    GameState.basicInfoSpeed = Math.abs((GameState.basicInfoTargetY = GameState.basicInfoOffsetY + (GameState.touchCurrent[1] - GameState.touchPrev[1] << 1)) - GameState.basicInfoOffsetY) / 10;
                                    GameState.basicInfoFlinging = true;
                                    return;
                                case 9:
                                    GameState.helpSpeed = Math.abs((GameState.helpTargetY = GameState.helpOffsetY + (GameState.touchCurrent[1] - GameState.touchPrev[1] << 1)) - GameState.helpOffsetY) / 10;
                                    GameState.helpFlinging = true;
                                    return;
                                case 10:
                                    GameState.aboutSpeed = Math.abs((GameState.aboutTargetY = GameState.aboutOffsetY + (GameState.touchCurrent[1] - GameState.touchPrev[1] << 1)) - GameState.aboutOffsetY) / 10;
                                    GameState.aboutFlinging = true;
                                    return;
                                default:
                                    return;
                            }
                        }
                    } else {
                        // With no touch activity, an active fling moves the offset toward its
                        // target by its speed each frame. It ends once the offset reaches or
                        // passes the target. A step that breaks the scroll bounds is undone.
                        switch (GameState.menuState) {
                            case 4:
                                if (GameState.creditsFlinging) {
                                    int previousOffset = GameState.creditsOffsetY;
                                    if (GameState.creditsOffsetY > GameState.creditsTargetY) {
                                        if ((GameState.creditsOffsetY -= GameState.creditsSpeed) <= GameState.creditsTargetY) {
                                            GameState.creditsFlinging = false;
                                        }
                                    } else if ((GameState.creditsOffsetY += GameState.creditsSpeed) >= GameState.creditsTargetY) {
                                        GameState.creditsFlinging = false;
                                    }
                                    if (GameState.creditsHeight >= GameCanvas.getHeight() - 10 && GameState.creditsOffsetY <= 0) {
                                        break;
                                    }
                                    GameState.creditsOffsetY = previousOffset;
                                }
                                break;
                            case 8:
                                // For basic info, an out-of-bounds step also ends the fling. Help
                                // and about only undo the step and leave their fling flag set.
                                if (GameState.basicInfoFlinging) {
                                    int previousOffset = GameState.basicInfoOffsetY;
                                    if (GameState.basicInfoOffsetY > GameState.basicInfoTargetY) {
                                        if ((GameState.basicInfoOffsetY -= GameState.basicInfoSpeed) <= GameState.basicInfoTargetY) {
                                            GameState.basicInfoFlinging = false;
                                        }
                                    } else if ((GameState.basicInfoOffsetY += GameState.basicInfoSpeed) >= GameState.basicInfoTargetY) {
                                        GameState.basicInfoFlinging = false;
                                    }
                                    if (GameState.basicInfoContentHeight + GameState.basicInfoOffsetY < GameState.listClip[0] + GameState.listClip[3] - 10 || GameState.basicInfoOffsetY > 0) {
                                        GameState.basicInfoOffsetY = previousOffset;
                                        GameState.basicInfoFlinging = false;
                                    }
                                    return;
                                }
                                break;
                            case 9:
                                if (GameState.helpFlinging) {
                                    int previousOffset = GameState.helpOffsetY;
                                    if (GameState.helpOffsetY > GameState.helpTargetY) {
                                        if ((GameState.helpOffsetY -= GameState.helpSpeed) <= GameState.helpTargetY) {
                                            GameState.helpFlinging = false;
                                        }
                                    } else if ((GameState.helpOffsetY += GameState.helpSpeed) >= GameState.helpTargetY) {
                                        GameState.helpFlinging = false;
                                    }
                                    if (GameState.helpContentHeight + GameState.helpOffsetY < GameState.listClip[0] + GameState.listClip[3] - 10 || GameState.helpOffsetY > 0) {
                                        GameState.helpOffsetY = previousOffset;
                                    }
                                    return;
                                }
                                break;
                            case 10:
                                if (GameState.aboutFlinging) {
                                    int previousOffset = GameState.aboutOffsetY;
                                    if (GameState.aboutOffsetY > GameState.aboutTargetY) {
                                        if ((GameState.aboutOffsetY -= GameState.aboutSpeed) <= GameState.aboutTargetY) {
                                            GameState.aboutFlinging = false;
                                        }
                                    } else if ((GameState.aboutOffsetY += GameState.aboutSpeed) >= GameState.aboutTargetY) {
                                        GameState.aboutFlinging = false;
                                    }
                                    if (GameState.aboutContentHeight + GameState.aboutOffsetY < GameState.listClip[0] + GameState.listClip[3] - 10 || GameState.aboutOffsetY > 0) {
                                        GameState.aboutOffsetY = previousOffset;
                                    }
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
            case 5:
                return;
            case 6:
                updateSoundOptions();
                return;
            case 7:
                updateGameOptions();
                return;
            case 8:
                updatePagedInfo();
                return;
            case 9:
                updatePagedInfo();
                return;
            case 10:
                updatePagedInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only for eight screen/element pairs: (5,10), (8,39), (12,5), (22,4), (23,10),
     * (25,3), (35,2) and (52,2). These are all pairs for which setElementIcon also picks an icon.
     * Every other pair gives false.
     */
    public static boolean updateScrollBounds(int row, int col) {
        boolean scroll = false;
        switch (row) {
            case 5:
                if (col == 10) {
                    scroll = true;
                }
                break;
            case 8:
                if (col == 39) {
                    scroll = true;
                }
                break;
            case 12:
                switch (col) {
                    case 5:
                        scroll = true;
                        break;
                    default:
                        break;
                }
                break;
            case 22:
                switch (col) {
                    case 4:
                        scroll = true;
                        break;
                    default:
                        break;
                }
                break;
            case 23:
                switch (col) {
                    case 10:
                        scroll = true;
                        break;
                    default:
                        break;
                }
                break;
            case 25:
                switch (col) {
                    case 3:
                        scroll = true;
                        break;
                    default:
                        break;
                }
                break;
            case 35:
                if (col == 2) {
                    scroll = true;
                }
                break;
            case 52:
                if (col == 2) {
                    scroll = true;
                }
                break;
            default:
                break;
        }
        return scroll;
    }

    /**
     * Converts map cell coordinates to a row-major index, using mapInfo[2] as width and mapInfo[3]
     * as height. With width 40, cell (3, 2) maps to 83. Any coordinate outside the map gives -1.
     */
    public static int toIndex(int x, int y) {
        if (x >= 0 && x < GameState.mapInfo[2] && y >= 0 && y < GameState.mapInfo[3]) {
            return x + y * GameState.mapInfo[2];
        }
        return -1;
    }

    /**
     * Reads collisionGrid at the cell's index. An off-map cell (index -1), or an index past the
     * grid's length, is logged and returns -1. That -1 has the same value as a stored byte of -1.
     */
    public static byte getPhysicsByte(int x, int y) {
        int index;
        if (handleEvent(index = toIndex(x, y))) {
            return GameState.collisionGrid[index];
        }
        GameState.log(" Wrong index to get physics data");
        return -1;
    }

    /**
     * Bounds check on collisionGrid: true only when index lies between 0 and the grid length minus
     * one.
     */
    public static boolean handleEvent(int index) {
        if (index >= 0 && index < GameState.collisionGrid.length) {
            return true;
        }
        return false;
    }

    /**
     * currentMusic is recorded before any check, so the requested track is remembered even when
     * music is off or the id has no data. The track plays only when findKeyForValue finds a data
     * type, musicToggle is on and findFreeChannel returns a channel. The start time (shifted by
     * timeOffset) and the start frame are then stored.
     */
    public static void playMusic(int soundId) {
        GameState.currentMusic = soundId;
        int dataType;
        if ((dataType = GameLoader.findKeyForValue(soundId)) < 0) {
            return;
        }
        if (!GameState.musicToggle) {
            return;
        }
        int channel;
        if ((channel = GameState.findFreeChannel(soundId)) >= 0) {
            playSoundOnChannel(channel, soundId, dataType, GameLoader.getCategory(soundId), 1);
            GameState.musicStartTime = System.currentTimeMillis() + GameState.timeOffset;
            GameState.musicStartFrame = GameCanvas.frameCounter;
        }
    }

    /**
     * Plays nothing unless DataStore has the data type loaded. The channel is stopped first so the
     * new sound replaces what it held. The volume argument is maxVolume when GameLoader.isDigitKey
     * accepts the sound id, else maxPitch. The channel's sound id, frame and time are written only
     * after play returns. Exceptions are logged and swallowed, leaving that bookkeeping unchanged.
     */
    public static void playSoundOnChannel(int channel, int soundId, int dataType, int category, int loops) {
        try {
            if (!DataStore.isLoaded(dataType)) {
                return;
            }
            GameState.stopChannel(channel);
            if (GameLoader.isDigitKey(soundId)) {
                DataStore.play(channel, dataType, loops, GameState.maxVolume, category);
            } else {
                DataStore.play(channel, dataType, loops, GameState.maxPitch, category);
            }
            GameState.channelSound[channel] = soundId;
            GameState.channelFrame[channel] = GameCanvas.frameCounter;
            GameState.channelTime[channel] = System.currentTimeMillis() + GameState.timeOffset;
            return;
        } catch (Exception e) {
            GameState.logException(e);
            return;
        }
    }

    /**
     * True on an isPressed frame when dragDistance is at most 9. The shop list uses it to accept a
     * touch that moved only slightly as a row press despite a drag.
     */
    public static boolean resetLevel() {
        if (GameCanvas.isPressed() && GameState.dragDistance <= 9) {
            return true;
        }
        return false;
    }

    /**
     * Per-frame input for the shop and its popups. Mode 0 does nothing, mode 2 hands off to
     * GameLoader.updateSecondaryPopup, and mode 1 runs the shop unless activeDialog is between 0
     * and 3. Within mode 1, an open Hud popup and then a pending action take priority over the
     * shopState handlers, and each of them ends the frame.
     */
    public static void updateShopPopup(int mode) {
        if (mode != 0) {
            if (mode == 1) {
                if (GameState.activeDialog < 0 || GameState.activeDialog >= 4) {
                    if (Hud.hasPopup()) {
                        Hud.updatePopup();
                        if (Hud.popupClosed) {
                            Hud.closePopup();
                        }
                        return;
                    }
                    if (GameState.pendingAction != -1) {
                        // pendingDelay counts down by frameDelta, and the action runs on the first
                        // frame the delay is 0 or below; pendingAction is then cleared. With a
                        // delay of 100 and frameDelta 40 the action runs on the fourth frame.
                        // Action 1 calls getPageCount for the selected product, and action 2
                        // finishes the purchase flow.
                        if (GameState.pendingDelay > 0L) {
                            GameState.pendingDelay -= (long) GameCanvas.frameDelta;
                            return;
                        }
                        if (GameState.pendingAction == 1) {
                            GameLoader.getPageCount(GameState.selectedProduct);
                        } else if (GameState.pendingAction == 2) {
                            GameLoader.finishPurchaseFlow();
                        }
                        GameState.pendingAction = -1;
                        return;
                    }
                    switch (GameState.shopState) {
                        case 0:
                            GameLoader.handleStoreEvent();
                            return;
                        case 1:
                        case 2:
                            GameState.hideElement(58, 27);
                            GameLoader.handleStoreEvent();
                            return;
                        case 5:
                            {
                                // With no products, only message 3319 is shown and the rest of the
                                // list handling is skipped.
                                if (GameState.productCount <= 0) {
                                    Hud.showMessage(8, 3319);
                                    return;
                                }
                                if (GameState.purchaseDone) {
                                    GameState.purchaseDone = false;
                                    int product = GameState.selectedProduct;
                                }
                                int key = GameCanvas.getKey();
                                // shopFocus 0 is the currency switch and 1 the product list. On
                                // the switch, keys 10, 12, 3 and 4 flip between coin and cash
                                // pricing and reload the tiers, and keys 14 and 2 move focus to
                                // the list. On the list, those side keys move focus back and flip
                                // pricing, and keys 8 or 1 at index 0 only move focus back.
                                if (GameState.shopFocus == 0) {
                                    if (key == 10 || key == 12 || key == 3 || key == 4) {
                                        GameState.payWithCoins = !GameState.payWithCoins;
                                        GameState.playSound(83, 1);
                                        GameLoader.loadTiers();
                                    }
                                    if (key == 14 || key == 2) {
                                        GameState.shopFocus = 1;
                                    }
                                } else if (key != 8 && key != 1 || GameState.menuIndex != 0) {
                                    GameState.updateMenuSelection();
                                    if (key == 10 || key == 12 || key == 3 || key == 4) {
                                        GameState.shopFocus = 0;
                                        GameState.payWithCoins = !GameState.payWithCoins;
                                        GameState.playSound(83, 1);
                                        GameLoader.loadTiers();
                                    }
                                } else {
                                    GameState.shopFocus = 0;
                                }
                                int pressedKey = GameCanvas.getKey();
                                int rowCount = GameState.productCount > 0 ? GameState.productCount : 0;
                                int previousScrollY = GameState.listScrollY;
                                int touchingList = 0;
                                int dragged = 0;
                                int scrollable = 0;
                                GameState.getElementBounds(GameState.elementRect, 73, 0);
                                int listTop = GameState.elementRect[1];
                                int rowHeight;
                                // Rows are spaced rowHeight + 3 apart, so five rows of height 40
                                // give contentHeight 5 * 40 + 3 * 4 = 212. rowHeight comes from
                                // element 0 of screen 73 and the view from element 4 of screen 72.
                                int contentHeight = (rowHeight = GameState.elementRect[3] - GameState.elementRect[1]) * rowCount + 3 * (rowCount - 1);
                                GameLoader.getElementArea(GameState.elementRect, 72, 4);
                                int viewTop = GameState.elementRect[1];
                                int viewHeight;
                                // The list scrolls only when fewer whole rows fit the view than
                                // exist. A viewHeight of 150 fits 150 / 43 = 3 rows, fewer than 5.
                                if ((viewHeight = GameState.elementRect[3] - GameState.elementRect[1]) / (rowHeight + 3) < rowCount) {
                                    scrollable = 1;
                                }
                                // Touch is looked up only while GameLoader.isReady. Buttons of
                                // screen 72 are tried first, then screen 74. A touch inside
                                // element 4 of screen 72 that hit neither counts as touching the
                                // list.
                                boolean pointerReady = GameLoader.isReady();
                                GameState.touchedElement = -1;
                                if (pointerReady) {
                                    GameState.touchedElement = GameState.getTouchedElement(72, 2, 2);
                                    GameState.touchedScreen = 72;
                                    if (GameState.touchedElement == -1) {
                                        GameState.touchedElement = GameState.getTouchedElement(74, 0, 0);
                                        GameState.touchedScreen = 74;
                                    }
                                    if (GameState.touchedElement == -1 && GameState.isPointInElement(72, 4)) {
                                        touchingList = 1;
                                    }
                                }
                                if (touchingList != 0) {
                                    GameState.touchedElement = -1;
                                    // The row under the finger is (touchY - viewTop - listScrollY)
                                    // / (rowHeight + 3). With touchY 200, viewTop 100, listScrollY
                                    // -43 and rowHeight 40 that is 143 / 43 = 3. A row outside 0
                                    // to rowCount - 1 falls back to row 0.
                                    if ((GameState.touchedRow = (GameCanvas.touchY - viewTop - GameState.listScrollY) / (rowHeight + 3)) < 0) {
                                        GameState.touchedRow = 0;
                                    } else if (GameState.touchedRow >= rowCount) {
                                        GameState.touchedRow = 0;
                                    }
                                    if (GameCanvas.isPointerDragged() && scrollable != 0) {
                                        dragged = 1;
                                    }
                                    // A row is hit-tested only when the finger is not dragging a
                                    // scrollable list, or when resetLevel accepts the touch. A
                                    // scroll drag therefore does not also press a row.
                                    if ((dragged == 0 || resetLevel()) && GameState.touchedRow >= 0) {
                                        GameState.touchedElement = GameState.getTouchedElementAt(73, 9, 9, 0, GameState.listScrollY + GameState.touchedRow * (rowHeight + 3));
                                        GameState.touchedScreen = 73;
                                    }
                                }
                                // While dragging, the list follows the finger, and the step is
                                // stored as the speed used after release.
                                if (scrollable != 0 && dragged != 0) {
                                    int delta = GameCanvas.touchY - GameCanvas.prevTouchY;
                                    GameState.listScrollY += delta;
                                    GameState.listScrollSpeed = delta;
                                }
                                // listScrollY never goes above 0, which keeps the first row at the
                                // top of the view.
                                if (GameState.listScrollY > 0) {
                                    GameState.listScrollY = 0;
                                    GameState.listScrollSpeed = 0;
                                }
                                // After release the speed shrinks to four fifths each frame with
                                // integer division. A speed of 20 moves 16, 12, 9, 7, 5, 4, 3, 2,
                                // 1 and then 0 pixels.
                                if (scrollable != 0 && touchingList == 0) {
                                    int fling;
                                    GameState.listScrollSpeed = fling = (GameState.listScrollSpeed << 2) / 5;
                                    GameState.listScrollY += fling;
                                }
                                // Bottom clamp: the scroll may not go more than contentHeight -
                                // viewHeight + 1 past the list top. With viewTop equal to listTop,
                                // contentHeight 212 and viewHeight 150, listScrollY stops at -63.
                                if (scrollable != 0 && -GameState.listScrollY + viewTop - listTop > contentHeight - viewHeight + 1) {
                                    GameState.listScrollY = viewTop - listTop - contentHeight + viewHeight - 1;
                                    GameState.listScrollSpeed = 0;
                                }
                                // The visible row range is recomputed only when the scroll changed
                                // this frame, then clamped to 0 to rowCount - 1. With listScrollY
                                // -86 and equal tops, the first row is 86 / 43 = 2, and the last
                                // is 236 / 43 = 5, clamped to 4 for five rows.
                                if (previousScrollY != GameState.listScrollY) {
                                    GameState.firstVisibleRow = (viewTop - listTop - GameState.listScrollY) / (rowHeight + 3);
                                    GameState.lastVisibleRow = (viewTop + viewHeight - listTop - GameState.listScrollY) / (rowHeight + 3);
                                    if (GameState.firstVisibleRow < 0) {
                                        GameState.firstVisibleRow = 0;
                                    }
                                    if (GameState.lastVisibleRow >= rowCount) {
                                        GameState.lastVisibleRow = rowCount - 1;
                                    }
                                }
                                int soundId = -1;
                                // Key 19 leaves through resetAudioState with sound 65. Key 6
                                // clears pendingConfirm, animates element 5 of screen 75 and
                                // switches to shop state 7.
                                if (pressedKey == 19) {
                                    soundId = 65;
                                    GameLoader.resetAudioState();
                                }
                                if (pressedKey == 6) {
                                    GameState.pendingConfirm = false;
                                    soundId = 83;
                                    GameState.startElementAnimation(75, 5, 0, 1, 30);
                                    GameState.setShopState(7);
                                }
                                // Buying needs focus on the list. The product comes from
                                // productIds at menuIndex. When ProfileManager's refresh value is
                                // not 2 and purchases are not blocked, paymentState picks a
                                // confirm dialog or message, and a state without a case goes
                                // straight to startPayment(1). Sound 67 and purchaseDone are set
                                // whichever branch ran.
                                if ((pressedKey == 5 || pressedKey == 11) && GameState.shopFocus == 1) {
                                    GameLoader.sendMessage();
                                    int productId = GameState.selectedProduct = GameState.productIds[GameState.menuIndex];
                                    GameCanvas canvas = GameCanvas.instance;
                                    if (ProfileManager.getOnlineRefreshForce() != 2) {
                                        GameCanvas sameCanvas = GameCanvas.instance;
                                        if (!ProfileManager.isPurchaseBlocked()) {
                                            GameState.selectedProduct = productId;
                                            switch (GameState.paymentState) {
                                                case 2:
                                                case 5:
                                                    Hud.showConfirm(7, 3362, 3463, 3464);
                                                    break;
                                                case 3:
                                                    Hud.showConfirm(2, 3369, 3463, 3464);
                                                    break;
                                                case 4:
                                                    Hud.showMessages(new int[]{3363, 3364, 3365});
                                                    break;
                                                case 6:
                                                    // For payment state 6, checkCurrency is asked with
                                                    // "Coin" or "Cash" depending on payWithCoins. A
                                                    // result of 1 selects text 3367; anything else
                                                    // selects 3366.
                                                    if (GameCanvas.checkCurrency(productId, GameState.payWithCoins ? "Coin" : "Cash") == 1) {
                                                        Hud.showConfirm(2, 3367, 3463, 3464);
                                                        break;
                                                    }
                                                    Hud.showConfirm(2, 3366, 3463, 3464);
                                                    break;
                                                case 7:
                                                case 8:
                                                case 9:
                                                case 12:
                                                case 15:
                                                    Hud.showConfirm(2, 3413, 3463, 3464);
                                                    break;
                                                case 10:
                                                case 14:
                                                    Hud.showConfirm(2, 3476, 3466, 3465);
                                                    break;
                                                case 11:
                                                    Hud.showConfirm(2, 3477, 3467, 3468);
                                                    break;
                                                case 13:
                                                    Hud.showConfirm(2, 3413, 3469, 3470);
                                                    break;
                                                case 16:
                                                    Hud.showConfirm(2, 3475, 3463, 3464);
                                                    break;
                                                default:
                                                    GameLoader.startPayment(1);
                                                    break;
                                            }
                                        } else {
                                            Hud.showMessage(2, 3371);
                                        }
                                    } else {
                                        Hud.showMessage(2, 3371);
                                    }
                                    soundId = 67;
                                    GameState.purchaseDone = true;
                                }
                                if (soundId != -1) {
                                    GameState.playSound(soundId, 1);
                                }
                                return;
                            }
                        case 7:
                            {
                                // Shop state 7 returns to state 5 when element 3 of screen 75 is
                                // touched and pressed, or on key 19. A pendingConfirm still set
                                // then shows message 3362 on the way back.
                                GameState.touchedElement = GameState.getTouchedElement(75, 3, 3);
                                GameState.touchedScreen = 75;
                                int key;
                                if ((key = GameCanvas.getKey()) == 19) {
                                    GameState.touchedElement = 3;
                                    GameState.touchedScreen = 75;
                                }
                                if ((GameCanvas.isPressed() || key == 19) && GameState.touchedElement != -1 && GameState.touchedElement == 3) {
                                    GameState.setShopState(5);
                                    if (GameState.pendingConfirm) {
                                        GameState.pendingConfirm = false;
                                        Hud.showMessage(7, 3362);
                                    }
                                    GameState.playSound(65, 1);
                                }
                                // Field 15 of element 5 on screen 75 is set every frame: 4 while
                                // key 2 or 14 is held, otherwise 1.
                                if (!GameCanvas.isKeyHeld(2) && !GameCanvas.isKeyHeld(14)) {
                                    if (!GameCanvas.isKeyHeld(1) && !GameCanvas.isKeyHeld(8)) {
                                        GameState.tileMaps[75][5][15] = 1;
                                        return;
                                    }
                                    GameState.tileMaps[75][5][15] = 1;
                                    return;
                                }
                                GameState.tileMaps[75][5][15] = 4;
                                return;
                            }
                        case 8:
                            return;
                        case 9:
                            {
                                // Two-choice screen: keys 8, 14, 2 and 1 flip settingsChoice. The
                                // highlighted element is then forced to 6 when the choice is true
                                // or 4 when false, overriding the touch lookup. Confirming with 5
                                // or 11 moves to state 10 for true. For false it saves everything
                                // and ends the application through notifyDestroyed.
                                int key;
                                if ((key = GameCanvas.getKey()) == 8 || key == 14 || key == 2 || key == 1) {
                                    GameState.settingsChoice = !GameState.settingsChoice;
                                    GameState.playSound(90, 1);
                                }
                                GameState.touchedElement = GameState.getSelectedElement(77, 0, 7);
                                GameState.touchedScreen = 77;
                                if (GameState.offlineMode && GameState.touchedElement == 4) {
                                    GameState.touchedElement = -1;
                                }
                                int soundId = -1;
                                if (GameState.settingsChoice) {
                                    GameState.touchedElement = 6;
                                    GameState.touchedScreen = 77;
                                } else {
                                    GameState.touchedElement = 4;
                                    GameState.touchedScreen = 77;
                                }
                                if (key == 19) {
                                    soundId = 65;
                                    GameLoader.resetAudioState();
                                }
                                if (key == 5 || key == 11) {
                                    if (GameState.settingsChoice) {
                                        GameState.setShopState(10);
                                    } else {
                                        GameState.saveAll();
                                        GameCanvas.midlet.notifyDestroyed();
                                    }
                                }
                                if (soundId != -1) {
                                    GameState.playSound(soundId, 1);
                                }
                                return;
                            }
                        case 10:
                            {
                                GameState.touchedElement = GameState.getTouchedElement(78, 0, 45);
                                GameState.touchedScreen = 78;
                                if (GameState.touchedElement == 5 && GameState.passwordInput.length() < 5) {
                                    GameState.touchedElement = -1;
                                }
                                int soundId = -1;
                                int key;
                                if ((key = GameCanvas.getKey()) == 5 && GameState.passwordInput.length() == 5) {
                                    // Integer.valueOf drops leading zeros, so the entry 01234 is
                                    // checked as 1234. The input is cleared after the check
                                    // whether it passed or failed; a pass also moves to shop state
                                    // 0.
                                    int password = Integer.valueOf(GameState.passwordInput);
                                    GameCanvas canvas = GameCanvas.instance;
                                    if (ProfileManager.verifyPassword(password)) {
                                        GameState.passwordInput = "";
                                        soundId = 72;
                                        GameState.setShopState(0);
                                    } else {
                                        Hud.showMessage(8, 3408);
                                    }
                                    GameState.passwordInput = "";
                                } else if (key == 19) {
                                    soundId = 65;
                                    if (GameState.fromSettings) {
                                        GameState.setShopState(9);
                                    } else {
                                        GameLoader.resetAudioState();
                                    }
                                } else if (key == 61) {
                                    // With more than one digit, deleting removes the last digit
                                    // and plays sound 83. With one or none left, the field is
                                    // cleared without a sound.
                                    if (GameState.passwordInput.length() > 1) {
                                        GameState.passwordInput = GameState.passwordInput.substring(0, GameState.passwordInput.length() - 1);
                                        soundId = 83;
                                    } else {
                                        GameState.passwordInput = "";
                                    }
                                } else if (key == 16) {
                                    soundId = 83;
                                    if (GameState.paymentState == 7) {
                                        Hud.showMessage(2, 3368);
                                    } else if (GameState.offlineMode) {
                                        GameLoader.startPayment(2);
                                    } else {
                                        GameLoader.finishPurchaseFlow();
                                    }
                                } else if (GameState.passwordInput.length() < 5) {
                                    // Key codes 6 to 15 map in order to digits 0 to 9, so key 9
                                    // appends 3. Any other key adds nothing.
                                    int digit = -1;
                                    switch (key) {
                                        case 6:
                                            digit = 0;
                                            break;
                                        case 7:
                                            digit = 1;
                                            break;
                                        case 8:
                                            digit = 2;
                                            break;
                                        case 9:
                                            digit = 3;
                                            break;
                                        case 10:
                                            digit = 4;
                                            break;
                                        case 11:
                                            digit = 5;
                                            break;
                                        case 12:
                                            digit = 6;
                                            break;
                                        case 13:
                                            digit = 7;
                                            break;
                                        case 14:
                                            digit = 8;
                                            break;
                                        case 15:
                                            digit = 9;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (digit != -1) {
                                        soundId = 83;
                                        if (GameState.passwordInput.length() < 5) {
                                            GameState.passwordInput = new StringBuffer().append(GameState.passwordInput).append(digit).toString();
                                        }
                                    }
                                }
                                if (soundId != -1) {
                                    // This screen sends its feedback through playEffect rather
                                    // than playSound.
                                    GameState.playEffect(soundId);
                                }
                                return;
                            }
                        case 11:
                            {
                                // State 11 returns to state 0 once no refresh is pending and
                                // refreshCount is 0 or less. Otherwise it clears refreshPending
                                // and resets the audio state.
                                GameCanvas canvas = GameCanvas.instance;
                                ProfileManager.getOnlineRefreshForce();
                                if (!GameState.refreshPending && GameState.refreshCount <= 0) {
                                    GameState.setShopState(0);
                                    break;
                                }
                                GameState.refreshPending = false;
                                GameLoader.resetAudioState();
                                return;
                            }
                        case 19:
                            return;
                        default:
                            break;
                    }
                }
                return;
            }
            if (mode == 2) {
                GameLoader.updateSecondaryPopup();
            }
        }
    }

    /**
     * Adjusts text for two languages. For language 1 with consumed set, every "-" becomes "-|".
     * For language 15, Thai characters are rewritten in a char copy, and a new String is built
     * only if something changed. Other languages and null return the input unchanged.
     */
    public static String shapeThaiText(String str, boolean consumed) {
        if (str == null) {
            return str;
        }
        if (GameState.language == 1) {
            if (consumed) {
                str = GameCanvas.replace(str, "-", "-|");
            }
        } else if (GameState.language == 15) {
            int length;
            if ((length = str.length()) <= 0) {
                return str;
            }
            int changed = 0;
            char[] chars = new char[length];
            for (int pos = 0; pos < length; pos++) {
                chars[pos] = str.charAt(pos);
                // Before the Thai repetition mark U+0E46, and only when consumed is set, the run
                // of ordinary spaces directly in front of it is turned into no-break spaces
                // (U+00A0).
                if (chars[pos] == '\u0e46') {
                    if (consumed) {
                        int back = pos - 1;
                        while (back >= 0 && chars[back] == ' ') {
                            chars[back] = '\u00a0';
                            back--;
                            changed = 1;
                        }
                    }
                } else if (chars[pos] == '\u0e1b' || chars[pos] == '\u0e1d' || chars[pos] == '\u0e1f') {
                    // Tall consonants: move the following upper vowel and tone mark to their shifted glyphs
                    int hasUpperVowel = 0;
                    int hasToneMark = 0;
                    if (pos + 1 < length) {
                        char next;
                        // A following U+0E31, U+0E34 to U+0E37, or U+0E47 to U+0E4C counts as an
                        // upper mark. It is moved down by 2304 code points, so U+0E34 becomes
                        // U+0534.
                        if ((next = str.charAt(pos + 1)) == '\u0e31') {
                            hasUpperVowel = 1;
                        } else if (next >= '\u0e34' && next <= '\u0e37') {
                            hasUpperVowel = 1;
                        } else if (next >= '\u0e47' && next <= '\u0e4c') {
                            hasUpperVowel = 1;
                        }
                        if (hasUpperVowel != 0) {
                            chars[pos + 1] = (char) (next - 2304);
                        }
                    }
                    char afterNext;
                    // Only after such a mark, a further U+0E47 to U+0E4C is moved down by 1280, so
                    // U+0E48 becomes U+0948. pos then skips the rewritten characters so they are
                    // not examined again.
                    if (hasUpperVowel != 0 && pos + 2 < length && (afterNext = str.charAt(pos + 2)) >= '\u0e47' && afterNext <= '\u0e4c') {
                        chars[pos + 2] = (char) (afterNext - 1280);
                        hasToneMark = 1;
                    }
                    if (hasUpperVowel != 0) {
                        pos++;
                        changed = 1;
                        if (hasToneMark != 0) {
                            pos++;
                        }
                    }
                }
            }
            if (changed != 0) {
                str = new String(chars);
            }
        }
        return str;
    }

    public static void onMenuIdle() {}

    /**
     * Restores the clip to the full screen, as the draw methods do after each clipped section.
     */
    public static void resetClip() {
        int width = GameCanvas.getWidth();
        int height = GameCanvas.getHeight();
        GameCanvas.setClip(GameCanvas.graphics, 0, 0, width, height);
    }

    /**
     * Byte count for one save buffer type, counted field by field: ints take 4 bytes, longs 8,
     * booleans 1, and each string a 4-byte length plus its getBytes bytes. Unknown types give 0.
     */
    public static int getBufferSize(int type) {
        int size = 0;
        switch (type) {
            case 0:
                // One int per entry of Hud.resources, so 12 entries need 48 bytes.
                size = Hud.resources.length << 2;
                break;
            case 1:
                // The count, name length and name, id length and id, friend count with a length
                // and bytes per friend, and time count with 8 bytes per time, followed by two
                // further ints. A 5-byte name, no id, two 4-byte friend names and three times sum
                // to 4+4+5+4+4+16+4+24+4+4 = 73.
                size = 4;
                size += 4;
                if (GameState.socialName != null) {
                    size = 8 + GameState.socialName.getBytes().length;
                }
                size += 4;
                if (GameState.socialId != null) {
                    size += GameState.socialId.getBytes().length;
                }
                size += 4;
                if (GameState.friendNames != null) {
                    for (int i = 0; i < GameState.friendNames.length; i++) {
                        size += 4;
                        size += GameState.friendNames[i].getBytes().length;
                    }
                }
                size += 4;
                if (GameState.friendTimes != null) {
                    size += GameState.friendTimes.length << 3;
                }
                size += 4;
                size += 4;
                break;
            case 2:
                // Title bytes plus their 4-byte length. gameTitle must not be null.
                size = 0 + GameState.gameTitle.getBytes().length;
                size += 4;
                break;
            case 3:
                size += 12;
                break;
            case 4:
                // The uuid with its length, then a length plus bytes for each message line, where
                // a null line costs only the length. Then four longs per collisionMap row, so 3
                // rows add 96 bytes.
                size = 0 + GameState.uuidString.getBytes().length;
                size += 4;
                for (int i = 0; i < GameState.messageLines.length; i++) {
                    if (GameState.messageLines[i] != null) {
                        size += GameState.messageLines[i].getBytes().length;
                    }
                    size += 4;
                }
                for (int i = 0; i < GameState.collisionMap.length; i++) {
                    for (int j = 0; j < 4; j++) {
                        size += 8;
                    }
                }
                break;
            case 5:
                size++;
                break;
            case 6:
                size += 4;
                break;
            case 7:
                size++;
                break;
            case 8:
                size += 4;
                // A count, then a length and the bytes for each of the first count help lines.
                for (int i = 0; i < GameState.count; i++) {
                    size += 4;
                    size += GameState.helpLines[i].getBytes().length;
                }
                break;
            case 9:
                size += 4;
                break;
            case 10:
                size += 12;
                break;
            default:
                break;
        }
        return size;
    }

    /**
     * Reads the int at byte 4, which writeRecordHeader sets to 1.
     */
    public static int getRecordVersion(byte[] data) {
        return GameCanvas.readInt(data, 4);
    }

    /**
     * A record is valid when it exists, holds at least the 8-byte header, and its first int equals
     * its own length, as writeRecordHeader writes it. The 1-byte records written by the screen-64
     * reset fail this test.
     */
    public static boolean isValidRecord(byte[] data) {
        if (data != null && data.length >= 8 && data.length == GameCanvas.readInt(data, 0)) {
            return true;
        }
        return false;
    }

    /**
     * Reads one buffer type from data at offset into shared state and returns the offset after it,
     * so types can be read back to back in the order they were saved. Strings are read as a 4-byte
     * length followed by bytes. A length of 0 or less leaves the current value in place rather
     * than clearing it.
     */
    public static int loadBuffer(int type, byte[] data, int offset) {
        switch (type) {
            case 0:
                // Hud.resources is filled first and then copied into resourcesShown, so the shown
                // values start equal to the loaded ones.
                offset = GameLoader.readArray(Hud.resources, 1, data, offset);
                System.arraycopy(Hud.resources, 0, Hud.resourcesShown, 0, Hud.resources.length);
                break;
            case 1:
                {
                    // treeCount and its shown copy both receive the stored count.
                    GameState.treeCountShown = GameState.treeCount = GameCanvas.readInt(data, offset);
                    offset += 4;
                    int nameLength = GameCanvas.readInt(data, offset);
                    offset += 4;
                    if (nameLength > 0) {
                        byte[] bytes;
                        offset = GameLoader.readBytes(bytes = new byte[nameLength], data, offset);
                        GameState.socialName = new String(bytes);
                    }
                    int idLength = GameCanvas.readInt(data, offset);
                    offset += 4;
                    if (idLength > 0) {
                        byte[] bytes;
                        offset = GameLoader.readBytes(bytes = new byte[idLength], data, offset);
                        GameState.socialId = new String(bytes);
                    }
                    int friendCount = GameCanvas.readInt(data, offset);
                    offset += 4;
                    // Friend names and times are replaced only when their counts are positive. A
                    // count of 0 keeps whatever arrays were already there.
                    if (friendCount > 0) {
                        GameState.friendNames = new String[friendCount];
                        for (int i = 0; i < friendCount; i++) {
                            int length = GameCanvas.readInt(data, offset);
                            offset += 4;
                            byte[] bytes;
                            offset = GameLoader.readBytes(bytes = new byte[length], data, offset);
                            GameState.friendNames[i] = new String(bytes);
                            String[] names = GameState.friendNames;
                        }
                    }
                    int timeCount = GameCanvas.readInt(data, offset);
                    offset += 4;
                    if (timeCount > 0) {
                        GameState.friendTimes = new long[timeCount];
                        for (int i = 0; i < timeCount; i++) {
                            GameState.friendTimes[i] = GameCanvas.readLong(data, offset);
                            offset += 8;
                        }
                    }
                    break;
                }
            case 2:
                {
                    int length = GameCanvas.readInt(data, offset);
                    offset += 4;
                    if (length > 0) {
                        byte[] bytes;
                        offset = GameLoader.readBytes(bytes = new byte[length], data, offset);
                        GameState.gameTitle = new String(bytes);
                    }
                    break;
                }
            case 3:
                GameState.playCount = GameCanvas.readInt(data, offset);
                offset += 4;
                GameState.winCount = GameCanvas.readInt(data, offset);
                offset += 4;
                GameState.bonusCount = GameCanvas.readInt(data, offset);
                offset += 4;
                break;
            case 4:
                {
                    int length = GameCanvas.readInt(data, offset);
                    offset += 4;
                    if (length > 0) {
                        byte[] bytes;
                        offset = GameLoader.readBytes(bytes = new byte[length], data, offset);
                        GameState.uuidString = new String(bytes);
                    }
                    // One entry is read per existing messageLines slot, so the array must already
                    // have the length it had when saved. A zero length leaves that slot unchanged.
                    for (int i = 0; i < GameState.messageLines.length; i++) {
                        int lineLength = GameCanvas.readInt(data, offset);
                        offset += 4;
                        if (lineLength != 0) {
                            byte[] bytes;
                            offset = GameLoader.readBytes(bytes = new byte[lineLength], data, offset);
                            GameState.messageLines[i] = new String(bytes);
                        }
                    }
                    // Four longs are read per collisionMap row, in row order, matching how
                    // saveBuffer writes them.
                    for (int i = 0; i < GameState.collisionMap.length; i++) {
                        for (int j = 0; j < 4; j++) {
                            GameState.collisionMap[i][j] = GameCanvas.readLong(data, offset);
                            offset += 8;
                        }
                    }
                    break;
                }
            case 5:
                GameState.bonusEnabled = GameLoader.readBoolean(data, offset);
                offset++;
                break;
            case 6:
                {
                    // Only the stored length is read and kept in fakeMessageLength; no message
                    // bytes follow it.
                    int length = GameCanvas.readInt(data, offset);
                    GameState.log(new StringBuffer().append("=======================  load BUFF_TYPE_FAKE_MSG :   length =   ")
                            .append(length).toString());
                    offset += 4;
                    if (length > 0) {
                        GameState.log(new StringBuffer()
                                .append("=======================  load BUFF_TYPE_FAKE_MSG :   length =   ").append(length)
                                .toString());
                        GameState.fakeMessageLength = length;
                    }
                    break;
                }
            case 7:
                GameState.introShown = GameLoader.readBoolean(data, offset);
                offset++;
                break;
            case 8:
                // Types 8, 9 and 10 are read only if data continues past offset. A record that
                // ends before these fields loads without them and returns the offset unchanged.
                if (data.length > offset) {
                    GameState.count = GameCanvas.readInt(data, offset);
                    offset += 4;
                    if (GameState.count > 0) {
                        GameState.helpLines = new String[GameState.count];
                        for (int i = 0; i < GameState.count; i++) {
                            int length = GameCanvas.readInt(data, offset);
                            offset += 4;
                            byte[] bytes;
                            offset = GameLoader.readBytes(bytes = new byte[length], data, offset);
                            GameState.helpLines[i] = new String(bytes);
                            String[] lines = GameState.helpLines;
                        }
                        int lineCount = GameState.count;
                    }
                }
                break;
            case 9:
                if (data.length > offset) {
                    GameState.socialRank = GameCanvas.readInt(data, offset);
                    offset += 4;
                }
                break;
            case 10:
                if (data.length > offset) {
                    GameState.beVisitCount = GameCanvas.readInt(data, offset);
                    offset += 4;
                    GameState.bePraiseCount = GameCanvas.readInt(data, offset);
                    offset += 4;
                    GameState.beTreedCount = GameCanvas.readInt(data, offset);
                    offset += 4;
                    GameState.log(new StringBuffer().append("==========   RMS_Load   s_Social_Be_Treed = ").append(GameState.beTreedCount)
                            .toString());
                    GameState.log(new StringBuffer().append("==========   RMS_Load   s_Social_Be_praise = ").append(GameState.bePraiseCount)
                            .toString());
                    GameState.log(new StringBuffer().append("==========   RMS_Load   s_Social_Be_visit = ").append(GameState.beVisitCount)
                            .toString());
                    // After the three social counters are read, treeCount and its shown copy are
                    // set to beTreedCount, replacing any value type 1 stored in them.
                    GameState.treeCountShown = GameState.treeCount = GameState.beTreedCount;
                }
                break;
            default:
                break;
        }
        return offset;
    }

    /**
     * Loads the chest record into Hud.buildingLevels, decorCounts, animalGrid and chestData.
     * Reading starts at byte 12, four bytes past the 8-byte header, and 4 more bytes are skipped
     * between decorCounts and animalGrid. Each read returns the next offset. An invalid record
     * returns false and leaves those arrays untouched.
     */
    public static boolean loadChestData() {
        byte[] data;
        boolean hasRecord;
        if (!(hasRecord = isValidRecord(data = GameCanvas.loadRecord("iceagevillagef7", "Pursuit")))) {
            GameState.log(new StringBuffer().append("Loading RMS chest... !hasRecord").append(!hasRecord).toString());
            return false;
        }
        int offset = GameLoader.readArray(Hud.buildingLevels, 1, data, 12);
        int next = GameLoader.readArray(Hud.decorCounts, 1, data, offset);
        next += 4;
        int last = GameLoader.readArray(Hud.animalGrid, 2, data, next);
        GameLoader.readPackedArray(Hud.chestData, data, last);
        GameState.settingsRecord = null;
        return true;
    }

    /**
     * Loads the settings record into GameState at fixed byte offsets: booleans at 8 and 12 to 16,
     * an int at 30, and longs every 8 bytes from 34 to 66. When the record is missing or fails
     * isValidRecord, defaults are set instead (sound and music on, both levels 100, all times 0)
     * and false is returned. settingsRecord holds the bytes only while reading.
     */
    public static boolean loadSettings() {
        if (!isValidRecord(GameState.settingsRecord = GameCanvas.loadRecord("iceagevillagef1", "Pursuit"))) {
            GameState.musicToggle = true;
            GameState.queueEnabled = true;
            GameState.maxVolume = 100;
            GameState.maxPitch = 100;
            GameState.soundOn = true;
            GameState.vibrateOn = true;
            GameState.hintsOn = true;
            GameState.tutorialOn = true;
            GameState.helpOn = true;
            GameState.statDayCount = 0;
            GameState.lastLoginTime = 0L;
            GameState.lastSaveTime = 0L;
            GameState.lastRewardTime = 0L;
            GameState.lastGiftTime = 0L;
            GameState.lastVisitTime = 0L;
            GameState.lastBonusTime = 0L;
            return false;
        }
        byte[] record = GameState.settingsRecord;
        GameState.tutorialActive = GameLoader.readBoolean(GameState.settingsRecord, 8);
        GameState.soundOn = GameLoader.readBoolean(GameState.settingsRecord, 12);
        GameState.vibrateOn = GameLoader.readBoolean(GameState.settingsRecord, 13);
        GameState.hintsOn = GameLoader.readBoolean(GameState.settingsRecord, 14);
        GameState.tutorialOn = GameLoader.readBoolean(GameState.settingsRecord, 15);
        GameState.helpOn = GameLoader.readBoolean(GameState.settingsRecord, 16);
        GameState.statDayCount = GameCanvas.readInt(GameState.settingsRecord, 30);
        GameState.lastLoginTime = GameCanvas.readLong(GameState.settingsRecord, 34);
        GameState.lastSaveTime = GameCanvas.readLong(GameState.settingsRecord, 42);
        GameState.lastRewardTime = GameCanvas.readLong(GameState.settingsRecord, 50);
        GameState.lastGiftTime = GameCanvas.readLong(GameState.settingsRecord, 58);
        GameState.lastVisitTime = GameCanvas.readLong(GameState.settingsRecord, 66);
        GameState.settingsRecord = null;
        return true;
    }

    /**
     * The header record must be exactly 4 bytes. A valid header is logged as one number built from
     * its bytes with weights 1000, 100, 10 and 1, so bytes 1, 2, 0, 3 log 1203. A missing or
     * wrong-sized header calls resetRmsHeader and returns false.
     */
    public static boolean checkRmsHeader() {
        byte[] header = GameCanvas.loadRecord("RMSHeader", "");
        boolean valid = true;
        if (header == null || header.length != 4) {
            valid = false;
        }
        if (!valid) {
            GameState.resetRmsHeader();
        } else {
            byte major = header[0];
            byte minor = header[1];
            byte patch = header[2];
            byte build = header[3];
            GameState.log(new StringBuffer().append("RMS Package Version : ").append(major * 1000 + minor * 100 + patch * 10 + build)
                    .toString());
        }
        return valid;
    }

    /**
     * Writes the header every record starts with: the total length at byte 0 and 1 at byte 4.
     * Returns 8, the offset where the payload begins. data must already have its final length.
     */
    public static int writeRecordHeader(byte[] data) {
        GameCanvas.writeInt(data, 0, data.length);
        GameCanvas.writeInt(data, 4, 1);
        return 8;
    }

    /**
     * Writes one buffer type into data at offset and returns the offset after it, with each write
     * call returning the next position. The field order is the one loadBuffer reads back. Null
     * strings are written as a length of 0 with no bytes.
     */
    public static int saveBuffer(int type, byte[] data, int offset) {
        switch (type) {
            case 0:
                offset = writeArray(Hud.resources, 1, data, offset);
                break;
            case 1:
                {
                    // treeCount is first set from beTreedCount, so the saved count is the treed
                    // count.
                    GameState.treeCount = GameState.beTreedCount;
                    int afterCount = GameCanvas.writeInt(data, offset, GameState.treeCount);
                    int afterName;
                    if (GameState.socialName != null) {
                        int afterLength = GameCanvas.writeInt(data, afterCount, GameState.socialName.getBytes().length);
                        afterName = writeBytes(GameState.socialName.getBytes(), data, afterLength);
                    } else {
                        afterName = GameCanvas.writeInt(data, afterCount, 0);
                    }
                    int afterId;
                    if (GameState.socialId != null) {
                        int afterLength = GameCanvas.writeInt(data, afterName, GameState.socialId.getBytes().length);
                        afterId = writeBytes(GameState.socialId.getBytes(), data, afterLength);
                    } else {
                        afterId = GameCanvas.writeInt(data, afterName, 0);
                    }
                    int afterFriends;
                    if (GameState.friendNames != null) {
                        afterFriends = GameCanvas.writeInt(data, afterId, GameState.friendNames.length);
                        for (int i = 0; i < GameState.friendNames.length; i++) {
                            int afterLength = GameCanvas.writeInt(data, afterFriends, GameState.friendNames[i].getBytes().length);
                            afterFriends = writeBytes(GameState.friendNames[i].getBytes(), data, afterLength);
                        }
                    } else {
                        afterFriends = GameCanvas.writeInt(data, afterId, 0);
                    }
                    if (GameState.friendTimes != null) {
                        offset = GameCanvas.writeInt(data, afterFriends, GameState.friendTimes.length);
                        for (int i = 0; i < GameState.friendTimes.length; i++) {
                            offset = GameCanvas.writeLong(data, offset, GameState.friendTimes[i]);
                        }
                        break;
                    }
                    offset = GameCanvas.writeInt(data, afterFriends, 0);
                    break;
                }
            case 2:
                {
                    int afterLength = GameCanvas.writeInt(data, offset, GameState.gameTitle.getBytes().length);
                    offset = writeBytes(GameState.gameTitle.getBytes(), data, afterLength);
                    break;
                }
            case 3:
                // Writes playCount, winCount and then bonusCount; each inner writeInt returns the
                // offset for the next.
                offset = GameCanvas.writeInt(data, GameCanvas.writeInt(data, GameCanvas.writeInt(data, offset, GameState.playCount), GameState.winCount), GameState.bonusCount);
                break;
            case 4:
                {
                    int afterLength = GameCanvas.writeInt(data, offset, GameState.uuidString.getBytes().length);
                    offset = writeBytes(GameState.uuidString.getBytes(), data, afterLength);
                    // A null message line is written as length 0, which loadBuffer reads back by
                    // leaving that slot as it is.
                    for (int i = 0; i < GameState.messageLines.length; i++) {
                        if (GameState.messageLines[i] != null) {
                            int lineStart = GameCanvas.writeInt(data, offset, GameState.messageLines[i].getBytes().length);
                            offset = writeBytes(GameState.messageLines[i].getBytes(), data, lineStart);
                        } else {
                            offset = GameCanvas.writeInt(data, offset, 0);
                        }
                    }
                    for (int i = 0; i < GameState.collisionMap.length; i++) {
                        for (int j = 0; j < 4; j++) {
                            offset = GameCanvas.writeLong(data, offset, GameState.collisionMap[i][j]);
                        }
                    }
                    break;
                }
            case 5:
                offset = GameLoader.writeBoolean(data, offset, GameState.bonusEnabled);
                break;
            case 6:
                // Only the length is written. loadBuffer reads it back into fakeMessageLength.
                offset = GameCanvas.writeInt(data, offset, GameState.fakeMessageLength);
                if (GameState.fakeMessageLength > 0) {
                    GameState.log("=======================  Save BUFF_TYPE_FAKE_MSG :   save  msg  ");
                }
                GameState.log("=======================  Save BUFF_TYPE_FAKE_MSG :   finish  ");
                break;
            case 7:
                offset = GameLoader.writeBoolean(data, offset, GameState.introShown);
                break;
            case 8:
                {
                    int lineCount = GameState.count;
                    offset = GameCanvas.writeInt(data, offset, GameState.count);
                    // Writes the first count help lines. helpLines must hold at least count
                    // non-null entries.
                    for (int i = 0; i < GameState.count; i++) {
                        int lineStart = GameCanvas.writeInt(data, offset, GameState.helpLines[i].getBytes().length);
                        offset = writeBytes(GameState.helpLines[i].getBytes(), data, lineStart);
                    }
                    break;
                }
            case 9:
                offset = GameCanvas.writeInt(data, offset, GameState.socialRank);
                break;
            case 10:
                offset = GameCanvas.writeInt(data, GameCanvas.writeInt(data, GameCanvas.writeInt(data, offset, GameState.beVisitCount), GameState.bePraiseCount), GameState.beTreedCount);
                break;
            default:
                break;
        }
        return offset;
    }

    public static void saveGame() {
        GameState.saveAll();
    }

    /**
     * Unlocks the camera, sets it to follow and refresh, stops any movement, and aims it at
     * Hud.getHomePosition(0).
     */
    public static void resetCamera() {
        GameState.cameraLocked = false;
        GameState.cameraFollow = true;
        GameState.cameraDirty = true;
        GameState.cameraTarget = Hud.getHomePosition(0);
        GameState.cameraMoving = false;
    }

    /**
     * A unit is selectable when it exists, is idle, working or ready, is on screen, and
     * isTileBlocked(x, y, 1) is false for its tile. In game mode 3, the currently selected unit is
     * refused while its action is 1 or 2.
     */
    public static boolean canSelectUnit(Unit unit) {
        if (unit == null) {
            return false;
        }
        if (GameState.gameMode == 3 && unit == GameState.selectedUnit && (GameState.selectedUnitAction == 2 || GameState.selectedUnitAction == 1)) {
            return false;
        }
        if (!unit.isIdle() && !unit.isWorking() && !unit.isReady()) {
            return false;
        }
        boolean visible;
        int blocked;
        // An off-screen unit counts as blocked without the tile test.
        if (visible = GameLoader.isOnScreen(unit.tileX, unit.tileY)) {
            int tileX = unit.tileX;
            Object none = null;
            if (!GameState.isTileBlocked(tileX, unit.tileY, 1)) {
                blocked = 0;
            } else {
                blocked = 1;
            }
        } else {
            blocked = 1;
        }
        int result = blocked;
        if (visible && result == 0) {
            return true;
        }
        return false;
    }

    /**
     * Removes every bit of mask from GameState.flags, leaving other bits as they are.
     */
    public static void clearFlag(int mask) {
        GameState.flags &= ~mask;
    }

    /**
     * Adds every bit of mask to GameState.flags; handleAction sets 16 after a free recruit.
     */
    public static void setFlag(int mask) {
        GameState.flags |= mask;
    }

    /**
     * True if any bit of mask is set, not only all of them. With flags 0b10100, hasFlag(0b00110)
     * is true because the 0b00100 bit overlaps.
     */
    public static boolean hasFlag(int mask) {
        if ((GameState.flags & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Saves a record and logs any failure instead of throwing. A full record store
     * (RecordStoreFullException) is logged the same way as any other exception, and the caller
     * gets no return value to check.
     */
    public static void saveRecordSafe(String name, byte[] data, String store) {
        try {
            GameCanvas.saveRecord(name, data, store);
            return;
        } catch (RecordStoreFullException e) {
            GameState.logException(e);
            return;
        } catch (Exception e) {
            GameState.logException(e);
            return;
        }
    }

    /**
     * Appends a unit to objectList and marks the list dirty, skipping excluded types. A missing
     * list is created with 80 slots. A full list is replaced by one 80 slots longer, with the
     * non-null entries packed to the front, so a full 80-slot list becomes 160 slots before the
     * new unit is added.
     */
    public static void addObject(Unit unit) {
        if (GameState.isExcludedType(unit.typeId)) {
            return;
        }
        if (GameState.objectList == null || GameState.objectCount >= GameState.objectList.length) {
            if (GameState.objectList == null) {
                resetObjectList();
            } else {
                Unit[] previous;
                GameState.objectList = new Unit[(previous = GameState.objectList).length + 80];
                GameState.objectCount = 0;
                // objectCount is rebuilt while copying, so any null gaps in the old list are
                // squeezed out.
                for (int i = 0; i < previous.length; i++) {
                    if (previous[i] != null) {
                        GameState.objectList[GameState.objectCount++] = previous[i];
                    }
                }
            }
        }
        GameState.objectList[GameState.objectCount++] = unit;
        GameState.objectListDirty = true;
    }

    /**
     * Starts an empty 80-slot list and clears objectListDirty.
     */
    public static void resetObjectList() {
        GameState.objectList = new Unit[80];
        GameState.objectCount = 0;
        GameState.objectListDirty = false;
    }

    /**
     * Copies a byte array one byte at a time through GameCanvas.writeByte and returns the offset
     * after the last byte. src must be a byte[], or the cast throws ClassCastException.
     */
    private static int writeBytes(Object src, byte[] dst, int offset) {
        byte[] bytes = (byte[]) src;
        for (int i = 0; i < bytes.length; i++) {
            offset = GameCanvas.writeByte(dst, offset, bytes[i]);
        }
        return offset;
    }

    /**
     * Writes an int[] (dimensions 1) or an int[][] (dimensions 2) as consecutive ints in row order
     * and returns the next offset; other dimensions write nothing. Every row is written with the
     * length of row 0, so all rows must have that length. A 2 by 3 array takes 24 bytes.
     */
    public static int writeArray(Object src, int dimensions, byte[] dst, int offset) {
        if (dimensions == 1) {
            int[] values = (int[]) src;
            for (int i = 0; i < values.length; i++) {
                offset = GameCanvas.writeInt(dst, offset, values[i]);
            }
        } else if (dimensions == 2) {
            int[][] values = (int[][]) src;
            for (int i = 0; i < values.length; i++) {
                for (int j = 0; j < values[0].length; j++) {
                    offset = GameCanvas.writeInt(dst, offset, values[i][j]);
                }
            }
        }
        return offset;
    }

    public static String fixFrenchSpacing(int lang, String text) {
        if (text == null) {
            return text;
        }
        if (lang == 2) {
            text = GameCanvas.replace(GameCanvas.replace(GameCanvas.replace(GameCanvas.replace(GameCanvas.replace(GameCanvas.replace(GameCanvas.replace(GameCanvas.replace(text, " ?", "\u00a0?"), " +", "\u00a0+"), " -", "\u00a0-"), " !",
                    "\u00a0!"), " :", "\u00a0:"), " ;", "\u00a0;"), " %", "\u00a0%"), " $", "\u00a0$");
        }
        return text;
    }

    /**
     * Draws nothing. It sets the clip to the element's rectangle, with x and y from fields 2 and 3
     * and width and height from fields 5 and 6.
     */
    public static void drawSprite(int screen, int element) {
        short x = GameState.tileMaps[screen][element][2];
        short y = GameState.tileMaps[screen][element][3];
        int elementIndex = element;
        int screenIndex = screen;
        short width = GameState.tileMaps[screen][elementIndex][5];
        short height = GameState.tileMaps[screenIndex][elementIndex][6];
        GameCanvas.setClip(GameCanvas.graphics, x, y, width, height);
    }

    /**
     * Turns both music and sound effects on without saving, the same two flags loadSettings
     * defaults to true.
     */
    public static void enableAudio() {
        GameState.musicToggle = true;
        GameState.queueEnabled = true;
    }

    public static String formatText(String text) {
        return text;
    }

    /**
     * Switches the shop tab, clamped to 0 to 3. Tab 1 rebuilds the pet list first, because
     * computeLockedFlags reads petList and petCount for that tab. Scroll resets to the top and
     * lock flags are recomputed for the new tab.
     */
    public static void selectTab(int tab) {
        if (tab < 0) {
            tab = 0;
        } else if (tab > 3) {
            tab = 3;
        }
        if (tab == 1) {
            buildPetList();
        }
        // Throttle: a tab change within 1500 ms of the last tab sound is silent.
        if (System.currentTimeMillis() - GameState.lastTabSoundTime > 1500L) {
            GameState.playSound(83, 1);
            GameState.lastTabSoundTime = System.currentTimeMillis();
        }
        GameState.currentTab = tab;
        GameState.tabScrollY = 0;
        computeLockedFlags(tab);
    }

    /**
     * Takes the vertical centre of each slot element on screen 11. For each slot it stores the
     * centre of the next element and, as a border, the midpoint between two neighbours. With
     * centres 10, 50 and 90, slotCenters becomes 50, 90 and slotBorders 30, 70. slotElements needs
     * one more entry than slotCenters.
     */
    public static void computeSlotCenters() {
        int[] centers = new int[GameData.slotElements.length];
        for (int i = 0; i < GameData.slotElements.length; i++) {
            GameState.getElementBounds(GameState.tempRect, 11, GameData.slotElements[i]);
            centers[i] = (GameState.tempRect[1] + GameState.tempRect[3]) / 2;
        }
        for (int i = 0; i < GameState.slotCenters.length; i++) {
            GameState.slotCenters[i] = centers[i + 1];
            GameState.slotBorders[i] = (centers[i] + centers[i + 1]) / 2;
        }
    }

    /**
     * Joins a symbol with a value depending on language. For "%", language 11 puts it first and
     * others put it after ("5%"). For any other symbol, language 2 puts it first with a space ("$
     * 5"), language 17 puts it after, and others put it first with no space ("$5").
     */
    public static String appendSymbol(String symbol, String value) {
        String result;
        if (symbol != "%" && !symbol.equals("%")) {
            if (GameState.language == 2) {
                result = new StringBuffer().append(symbol).append(" ").append(value).toString();
            } else if (GameState.language == 17) {
                result = new StringBuffer().append(value).append(symbol).toString();
            } else {
                result = new StringBuffer().append(symbol).append("").append(value).toString();
            }
        } else if (GameState.language == 11) {
            result = new StringBuffer().append(symbol).append("").append(value).toString();
        } else {
            result = new StringBuffer().append(value).append("").append(symbol).toString();
        }
        return result;
    }

    /**
     * Formats a count with a thousands separator chosen by language: comma for 0 and 15, period
     * for 1, 3, 5, 11 and 16, space for 2, 4, 10 and 12, and none for others. Values under 1000,
     * including negatives, are plain digits.
     */
    public static String formatNumber(int value) {
        String separator = "";
        int thousands = value / 1000;
        int millions = value / 1000000;
        int remainder = value % 1000;
        int lowPart = value % 1000000;
        int digits = 0;
        switch (GameState.language) {
            case 0:
            case 15:
                separator = ",";
                break;
            case 1:
            case 3:
            case 5:
            case 11:
            case 16:
                separator = ".";
                break;
            case 2:
            case 4:
            case 10:
            case 12:
                separator = " ";
                break;
            default:
                break;
        }
        String result;
        if (value < 1000) {
            result = new StringBuffer().append("").append(value).toString();
        } else if (value < 1000000) {
            String padding;
            int modulus;
            // The thousands group is zero-padded to three digits. 1005 has remainder 5, so "00"
            // plus 1005 % 10 gives "1,005". 1050 gives "1,050" and 1234 gives "1,234".
            if (remainder < 10) {
                padding = "00";
                modulus = 10;
            } else if (remainder < 100) {
                padding = "0";
                modulus = 100;
            } else {
                padding = "";
                modulus = 1000;
            }
            result = new StringBuffer().append("").append(thousands).append(separator).append(padding).append(value % modulus).toString();
        } else {
            // From a million up, the millions come first, then the padded thousands from a
            // recursive call, then the last three digits one at a time. 1005007 gives "1,005,007".
            String padding;
            if (lowPart / 1000 < 10) {
                padding = "00";
            } else if (lowPart / 1000 < 100) {
                padding = "0";
            } else {
                padding = "";
            }
            result = new StringBuffer().append(millions).append(separator).append(padding).append(formatNumber(lowPart / 1000)).append(separator)
                    .append(lowPart % 1000 / 100).append("").append(lowPart % 100 / 10).append("").append(lowPart % 10).toString();
        }
        // Languages 2, 4, 10 and 11 drop the separator below 10000, so 5000 shows as "5000" for
        // them.
        if (value < 10000 && (GameState.language == 2 || GameState.language == 4 || GameState.language == 10 || GameState.language == 11)) {
            result = new StringBuffer().append("").append(value).toString();
        }
        return result;
    }

    /**
     * Plain concatenation of the three strings in the given order, for every language.
     */
    public static String concat3(String first, String second, String third) {
        int lang = GameState.language;
        return new StringBuffer().append(first).append(second).append(third).toString();
    }

    /**
     * Item ids encode their table in the thousands, so 2015 gives type 2. Negative ids give -1.
     */
    public static int getItemType(int itemId) {
        if (itemId < 0) {
            return -1;
        }
        return itemId / 1000;
    }

    /**
     * Finds the row whose column 0 equals itemId in the table chosen by type (2 buildingData, 3
     * decorData, 4 animalData, 5 petData, 9 specialData). Returns that row's column, or the row
     * index when column is 100 or 101. Returns -1 when the type has no table, the id is absent, or
     * column is outside the table width and not 100 or 101.
     */
    public static int findTableRow(int itemId, int column) {
        int result = -1;
        int type = getItemType(itemId);
        int checked = 0;
        switch (type) {
            case 2:
                {
                    int row = 0;
                    while (true) {
                        // Each table is searched only over its fixed row count: here 21 rows, of
                        // which columns 0 to 18 may be returned.
                        if (row >= 21) {
                            break;
                        }
                        if (GameState.buildingData[row][0] == itemId) {
                            if (column >= 0 && column < 19) {
                                result = GameState.buildingData[row][column];
                                break;
                            }
                            if (column == 100) {
                                result = row;
                                break;
                            }
                            if (column == 101) {
                                result = row;
                            }
                            break;
                        }
                        row++;
                    }
                    break;
                }
            case 3:
                {
                    int row = 0;
                    while (true) {
                        if (row >= 23) {
                            break;
                        }
                        if (GameState.decorData[row][0] == itemId) {
                            if (column >= 0 && column < 13) {
                                result = GameState.decorData[row][column];
                                break;
                            }
                            if (column == 100) {
                                result = row;
                                break;
                            }
                            if (column == 101) {
                                result = row;
                            }
                            break;
                        }
                        row++;
                    }
                    break;
                }
            case 4:
                {
                    int row = 0;
                    while (true) {
                        if (row >= 13) {
                            break;
                        }
                        if (GameState.animalData[row][0] == itemId) {
                            if (column >= 0 && column < 13) {
                                result = GameState.animalData[row][column];
                                break;
                            }
                            if (column == 100) {
                                result = row;
                                break;
                            }
                            if (column == 101) {
                                result = row;
                            }
                            break;
                        }
                        row++;
                    }
                    break;
                }
            case 5:
                {
                    int row = 0;
                    while (true) {
                        if (row >= 13) {
                            break;
                        }
                        if (GameState.petData[row][0] == itemId) {
                            if (column >= 0 && column < 6) {
                                result = GameState.petData[row][column];
                                break;
                            }
                            if (column == 100) {
                                result = row;
                                break;
                            }
                            if (column == 101) {
                                result = row;
                            }
                            break;
                        }
                        row++;
                    }
                    break;
                }
            case 9:
                {
                    int row = 0;
                    while (true) {
                        if (row >= 4) {
                            break;
                        }
                        if (GameState.specialData[row][0] == itemId) {
                            if (column >= 0 && column < 8) {
                                result = GameState.specialData[row][column];
                                break;
                            }
                            if (column == 100) {
                                result = row;
                                break;
                            }
                            if (column == 101) {
                                result = row;
                            }
                            break;
                        }
                        row++;
                    }
                    break;
                }
            default:
                break;
        }
        return result;
    }

    /**
     * Returns the price and sets priceCurrency as a side output, taking the first positive price
     * column in a fixed order per table. For buildings that is column 16 (currency 5), then 4
     * (currency 2), then 3 (currency 3), which is returned even if not positive. Unknown types
     * return -1 with currency -1. Callers must pass an id present in its table.
     */
    public static int getItemPrice(int itemId) {
        GameState.priceCurrency = -1;
        int price = -1;
        int type = getItemType(itemId);
        int row = findTableRow(itemId, 100);
        switch (type) {
            case 2:
                if (GameState.buildingData[row][16] > 0) {
                    price = GameState.buildingData[row][16];
                    GameState.priceCurrency = 5;
                    break;
                }
                if (GameState.buildingData[row][4] > 0) {
                    price = GameState.buildingData[row][4];
                    GameState.priceCurrency = 2;
                    break;
                }
                price = GameState.buildingData[row][3];
                GameState.priceCurrency = 3;
                break;
            case 3:
                if (GameState.decorData[row][6] > 0) {
                    price = GameState.decorData[row][6];
                    GameState.priceCurrency = 2;
                    break;
                }
                price = GameState.decorData[row][5];
                GameState.priceCurrency = 3;
                break;
            case 4:
                // Animals whose category flag is 1 take currency 5 at once. Otherwise columns 9, 6
                // and 5 are tried in that order for currencies 5, 2 and 3.
                if (GameData.categoryFlags[itemId / 1000] == 1) {
                    price = GameState.buildingData[row][16];
                    GameState.priceCurrency = 5;
                    break;
                }
                if (GameState.animalData[row][9] > 0) {
                    price = GameState.animalData[row][9];
                    GameState.priceCurrency = 5;
                    break;
                }
                if (GameState.animalData[row][6] > 0) {
                    price = GameState.animalData[row][6];
                    GameState.priceCurrency = 2;
                    break;
                }
                price = GameState.animalData[row][5];
                GameState.priceCurrency = 3;
                break;
            case 5:
                if (GameState.petData[row][5] > 0) {
                    price = GameState.petData[row][5];
                    GameState.priceCurrency = 5;
                    break;
                }
                if (GameState.petData[row][4] > 0) {
                    price = GameState.petData[row][4];
                    GameState.priceCurrency = 2;
                    break;
                }
                price = GameState.petData[row][3];
                GameState.priceCurrency = 3;
                break;
            case 9:
                price = GameState.specialData[row][5];
                GameState.priceCurrency = 2;
                break;
            default:
                break;
        }
        return price;
    }

    /**
     * Gives an item's position within its shop tab. For category 1 it is the index in a freshly
     * rebuilt petList; for categories 2 to 4 it is the offset from tabStart in itemTable. Not
     * found, or any other category, gives -1.
     */
    public static int getItemSlot(int itemId) {
        int notFound = -1;
        int category;
        if ((category = GameState.getItemCategory(itemId)) == 1) {
            buildPetList();
            for (int i = 0; i < GameState.petList.length; i++) {
                if (GameState.petList[i] == itemId) {
                    return i;
                }
            }
            return notFound;
        }
        if (category > 1 && category <= 4) {
            for (int i = GameData.tabStart[category]; i <= GameData.tabEnd[category]; i++) {
                if (GameState.itemTable[i][0] == itemId) {
                    return i - GameData.tabStart[category];
                }
            }
            return notFound;
        }
        return notFound;
    }

    /**
     * While a free recruit is pending, the id is looked up in petList over petCount entries, and 1
     * is returned when it is absent. Otherwise the first 56 rows of itemTable are searched, and -1
     * is returned when nothing matches.
     */
    public static int findItemIndex(int itemId) {
        if (GameState.freeRecruitMode && GameState.freeRecruitPending) {
            for (int i = 0; i < GameState.petCount; i++) {
                if (GameState.petList[i] == itemId) {
                    return i;
                }
            }
            return 1;
        }
        for (int i = 0; i < 56; i++) {
            if (GameState.itemTable[i][0] == itemId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds petList (21 slots) and petCount for one of three modes. Free recruit lists
     * buildings at level 2 or 3 for which Hud.isMaxed and Hud.isBuilding are false. Pet select
     * lists the pets petTable allows for the selected owner's level, with prices, and records the
     * equipped one in selectedPetIndex. Otherwise it lists available tab-1 items below level 2.
     */
    private static void buildPetList() {
        boolean selecting = GameState.petSelectMode;
        GameState.petList = new int[21];
        if (GameState.petSelectMode) {
            GameState.petPrices = new int[GameState.petList.length];
        }
        GameState.petCount = 0;
        if (GameState.freeRecruitMode) {
            // Hud.buildingLevels entry i is read as the level of buildingData row i.
            for (int i = 0; i < Hud.buildingLevels.length; i++) {
                if (Hud.buildingLevels[i] >= 2 && Hud.buildingLevels[i] < 4 && !Hud.isMaxed(GameState.buildingData[i][0]) && !Hud.isBuilding(GameState.buildingData[i][0])) {
                    GameState.petList[GameState.petCount++] = GameState.buildingData[i][0];
                }
            }
            return;
        }
        if (GameState.petSelectMode) {
            // levelRow is the owner's level index plus 1, since row 0 of petTable holds pet ids. A
            // 1 in the first five columns of that row admits the pet in the same column of row 0.
            // selectedPetIndex stays -1 when the equipped pet is not listed.
            int levelRow = GameLoader.getLevelIndex(GameState.selectedPetOwner.getId()) + 1;
            int equipped = Hud.getEquippedPet(GameState.selectedPetOwner.getId());
            GameState.selectedPetIndex = -1;
            if (GameState.petTable != null && levelRow >= 0 && levelRow < GameState.petTable.length) {
                for (int i = 0; i < 5; i++) {
                    if (GameState.petTable[levelRow][i] == 1) {
                        GameState.petList[GameState.petCount] = GameState.petTable[0][i];
                        GameState.petPrices[GameState.petCount] = Hud.getPetPrice(GameState.petData, GameState.petTable[0][i]);
                        if (equipped == GameState.petList[GameState.petCount]) {
                            GameState.selectedPetIndex = GameState.petCount;
                        }
                        GameState.petCount++;
                    }
                }
            }
            return;
        }
        for (int i = GameData.tabStart[1]; i <= GameData.tabEnd[1]; i++) {
            int level = Hud.getItemLevel(GameState.itemTable[i][0]);
            if (GameState.isItemAvailable(GameState.itemTable[i][0]) && level < 2) {
                GameState.petList[GameState.petCount++] = GameState.itemTable[i][0];
            }
        }
    }

    /**
     * Builds the text for one info field of an item; an id missing from its table gives the empty
     * string. Field 4 is the requirement line, 6 the description, 8 a duration, 9 a damage line,
     * 14 the formatted price, 17 table column 7, and 23 a fixed string.
     */
    public static String getItemText(int field, int itemId) {
        String text = "";
        int type = getItemType(itemId);
        int row;
        if ((row = findTableRow(itemId, 100)) < 0) {
            return text;
        }
        switch (field) {
            case 4:
                {
                    int requiredLevel = 0;
                    int requirement = -1;
                    switch (type) {
                        case 2:
                            requiredLevel = GameState.buildingData[row][1];
                            requirement = GameState.buildingData[row][2];
                            break;
                        case 3:
                            requiredLevel = GameState.decorData[row][3];
                            requirement = GameState.decorData[row][4];
                            break;
                        case 4:
                            requiredLevel = GameState.getRequiredLevel(itemId);
                            break;
                        case 9:
                            requiredLevel = GameState.specialData[row][3];
                            requirement = GameState.specialData[row][4];
                            break;
                        default:
                            break;
                    }
                    // Element 4 of screens 12 and 25 gets field 7 set to 1 before the requirement
                    // text is chosen.
                    GameLoader.setField(12, field, 7, 1);
                    GameLoader.setField(25, 4, 7, 1);
                    // Types without a case keep requiredLevel 0 and so take string 2050 with 0.
                    // Only a -1 level reaches the requirement codes: 3 gives string 2053, 5 gives
                    // 2055, and 6 the literal "Time Limit". Item 50 of itemTable always shows
                    // string 2054.
                    if (requiredLevel != -1) {
                        text = GameState.formatValue(GameState.getString(2050), "{X}", requiredLevel);
                    } else if (requirement == 3) {
                        GameLoader.setField(12, field, 7, 1);
                        GameLoader.setField(25, 4, 7, 1);
                        text = GameState.getString(2053);
                    } else if (requirement == 5) {
                        text = GameState.getString(2055);
                    } else if (requirement == 6) {
                        text = "Time Limit";
                    }
                    if (itemId == GameState.itemTable[50][0]) {
                        text = GameState.getString(2054);
                    }
                    break;
                }
            case 6:
                switch (type) {
                    case 2:
                        text = GameState.getString(GameState.buildingData[row][15]);
                        break;
                    case 3:
                        text = GameState.getString(GameState.decorData[row][12]);
                        break;
                    case 4:
                        text = GameState.getString(GameState.animalData[row][13]);
                        break;
                    case 5:
                        text = GameState.getString(GameState.petData[row][2]);
                        break;
                    case 9:
                        text = GameState.getString(GameState.specialData[row][6]);
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                {
                    int duration = 0;
                    switch (type) {
                        case 2:
                            if (GameState.freeRecruitMode) {
                                duration = GameState.buildingData[row][5];
                                break;
                            }
                            duration = GameState.buildingData[row][9];
                            break;
                        case 3:
                            duration = GameState.decorData[row][8];
                            break;
                        default:
                            break;
                    }
                    // Table durations are multiplied by 6000 to get milliseconds, so a value of 10
                    // becomes 60000 and formats as one minute.
                    text = formatDuration((long) (duration * 6000));
                    break;
                }
            case 9:
                {
                    int damage = 0;
                    switch (type) {
                        case 4:
                            damage = GameState.animalData[row][8];
                            break;
                        default:
                            break;
                    }
                    // The damage line appears only for positive damage, with {%0} in string 2049
                    // replaced by the value.
                    if (damage > 0) {
                        text = GameState.formatValue(GameState.getString(2049), "{%0}", damage);
                    }
                    break;
                }
            case 14:
                text = formatNumber(getItemPrice(itemId));
                break;
            case 17:
                text = new StringBuffer().append("").append(findTableRow(itemId, 7)).toString();
                break;
            case 23:
                text = GameState.getString(260);
                break;
            default:
                break;
        }
        return text;
    }

    /**
     * Stores the item's category and its slot within that tab. The slot lookup may rebuild
     * petList.
     */
    public static void focusItem(int itemId) {
        GameState.focusCategory = GameState.getItemCategory(itemId);
        GameState.focusSlot = getItemSlot(itemId);
    }

    /**
     * Collects into newItems the items unlocked exactly at the current level, which is resource 0,
     * the value the screen-64 level-up writes. These are buildings of category 1 below level 2,
     * decor of category 2, and extra items of category 3. newItems has room for 10 ids, and the
     * count also becomes tabItemCounts[0].
     */
    public static void buildNewItemList() {
        GameState.newItemCount = 0;
        GameState.newItems = new int[10];
        for (int i = 0; i < 21; i++) {
            int itemId;
            if (GameState.buildingData[i][1] == Hud.getResource(0) && GameState.getItemCategory(itemId = GameState.buildingData[i][0]) == 1 && Hud.getItemLevel(itemId) < 2) {
                GameState.newItems[GameState.newItemCount] = GameState.buildingData[i][0];
                GameState.newItemCount++;
            }
        }
        for (int i = 0; i < 23; i++) {
            if (GameState.decorData[i][3] == Hud.getResource(0) && GameState.getItemCategory(GameState.decorData[i][0]) == 2) {
                GameState.newItems[GameState.newItemCount] = GameState.decorData[i][0];
                GameState.newItemCount++;
            }
        }
        for (int i = 0; i < GameState.extraItemData.length; i++) {
            if (GameState.extraItemData[i][1] == Hud.getResource(0) && GameState.getItemCategory(GameState.extraItemData[i][0]) == 3) {
                GameState.newItems[GameState.newItemCount] = GameState.extraItemData[i][0];
                GameState.newItemCount++;
            }
        }
        GameState.tabItemCounts[0] = GameState.newItemCount;
    }

    /**
     * Fills eventItems with event items below level 2 and counts them per category. This happens
     * only outside free-recruit and pet-select modes, outside game modes 4 and 6, outside the
     * tutorial, from level 20, and when eventTimes[2] is set and not in the future. Otherwise the
     * list stays null with count 0 and zeroed header counts.
     */
    public static void buildEventItemList() {
        GameState.eventItemCount = 0;
        GameState.eventItems = null;
        GameState.tabHeaderCounts = new int[4];
        if (!GameState.freeRecruitMode && !GameState.petSelectMode) {
            if (GameState.gameMode != 4 && GameState.gameMode != 6) {
                int level = Hud.getResource(0);
                boolean tutorial = GameState.tutorialActive;
                int unused = 0;
                if (!tutorial && level >= 20) {
                    if (GameState.eventTimes[2] <= 0) {
                        return;
                    }
                    if (GameLoader.getCurrentTimeSeconds() - GameState.eventTimes[2] < 0) {
                        return;
                    }
                    // The event runs every fourth week after it was first recorded
                    if ((GameLoader.getCurrentTimeSeconds() - GameState.eventTimes[2]) / 604800 % 4 != 0) {
                        return;
                    }
                    GameLoader.getCurrentTimeSeconds();
                    // A week is 604800 seconds. After 30 days (2592000 s) four whole weeks have
                    // passed, and 4 % 4 is 0, so the event shows. After 15 days it is 2 weeks and
                    // nothing shows.
                    GameState.eventItems = new int[GameData.eventItemIds.length];
                    for (int i = 0; i < GameData.eventItemIds.length; i++) {
                        if (Hud.getItemLevel(GameData.eventItemIds[i]) < 2) {
                            GameState.eventItems[GameState.eventItemCount] = GameData.eventItemIds[i];
                            GameState.eventItemCount++;
                            int category;
                            if ((category = GameState.getItemCategory(GameData.eventItemIds[i])) != -1) {
                                GameState.tabHeaderCounts[category]++;
                            }
                        }
                    }
                    // Header slot 0 is then overwritten with the total, replacing any count added
                    // for category 0.
                    GameState.tabHeaderCounts[0] = GameState.eventItemCount;
                    return;
                }
                return;
            }
            return;
        }
    }

    /**
     * Opens GameLoader popup 11 with fixed arguments.
     */
    public static void openCurrentTab() {
        int tab = GameState.currentTab;
        GameLoader.openPopup(11, 14, 25, 0, 0, -1, -1);
    }

    public static void setTab(int tab) {
        GameState.currentTab = tab;
    }

    /**
     * Sets iconSprite and iconFrame for an item. It first uses tab icon 0 as a fallback, then
     * switches to the sprite and frame columns of the item's table row when both are 0 or more,
     * setting iconBadge with them. Buildings take their frame from column 18 during free recruit
     * and column 13 otherwise. Pets and unknown ids keep the fallback.
     */
    private static void setItemIcon(int itemId) {
        int type = getItemType(itemId);
        int row = findTableRow(itemId, 100);
        int sprite = -1;
        int frame = -1;
        int badge = -1;
        GameState.iconSprite = GameData.tabIcons[0][0];
        GameState.iconFrame = GameData.tabIcons[0][1];
        if (type >= 0 && row >= 0) {
            switch (type) {
                case 2:
                    sprite = GameState.buildingData[row][12];
                    if (GameState.freeRecruitMode) {
                        frame = GameState.buildingData[row][18];
                    } else {
                        frame = GameState.buildingData[row][13];
                    }
                    badge = GameState.buildingData[row][17];
                    break;
                case 3:
                    sprite = GameState.decorData[row][10];
                    frame = GameState.decorData[row][11];
                    break;
                case 4:
                    sprite = GameState.animalData[row][11];
                    frame = GameState.animalData[row][12];
                    badge = GameState.animalData[row][16];
                    break;
                case 9:
                    sprite = GameState.specialData[row][1];
                    frame = GameState.specialData[row][2];
                    break;
                default:
                    break;
            }
            if (sprite >= 0 && frame >= 0) {
                GameState.iconSprite = sprite;
                GameState.iconFrame = frame;
                GameState.iconBadge = badge;
            }
            return;
        }
    }

    /**
     * Chooses the icon a screen element shows from the value given, writes it into fields 5 and 7
     * of that element, and sets iconScale so the icon fits the size limit for that screen.
     * iconSprite and iconFrame start at -1 and stay -1 for unhandled pairs, in which case only
     * iconScale is reset to 100.
     */
    public static void setElementIcon(int screen, int element, int value) {
        GameState.iconSprite = -1;
        GameState.iconFrame = -1;
        switch (screen) {
            case 5:
                if (element == 10) {
                    // Quest rows 0 to 307: once progress reaches the amount in column 16 and
                    // column 14 is set, the second goal's icon is shown (columns 7 and 8, or the
                    // item in column 20). Otherwise the first goal's icon is shown (columns 5 and
                    // 6, or the item in column 19). A negative sprite or frame falls back to the
                    // item icon.
                    if (value >= 0 && value < 308) {
                        int needed = GameState.questData[value][16];
                        if (GameLoader.getQuestProgress(0, value) >= needed && GameState.questData[value][14] != -1) {
                            GameState.iconSprite = GameState.questData[value][7];
                            GameState.iconFrame = GameState.questData[value][8];
                            if (GameState.iconSprite < 0 || GameState.iconFrame < 0) {
                                setItemIcon(GameState.questData[value][20]);
                            }
                        } else {
                            GameState.iconSprite = GameState.questData[value][5];
                            GameState.iconFrame = GameState.questData[value][6];
                            if (GameState.iconSprite < 0 || GameState.iconFrame < 0) {
                                setItemIcon(GameState.questData[value][19]);
                            }
                        }
                    }
                    // A first-goal item equal to animal row 6 or 7 adds badge 2 or 1.
                    if (GameState.questData[value][19] == GameState.animalData[6][0]) {
                        GameState.iconBadge = 2;
                        break;
                    }
                    if (GameState.questData[value][19] == GameState.animalData[7][0]) {
                        GameState.iconBadge = 1;
                    }
                }
                break;
            case 8:
                if (element == 39) {
                    if (value >= 0 && value < 308) {
                        int needed = GameState.questData[value][16];
                        if (GameLoader.getQuestProgress(0, value) >= needed && GameState.questData[value][14] != -1) {
                            GameState.iconSprite = GameState.questData[value][7];
                            GameState.iconFrame = GameState.questData[value][8];
                            if (GameState.iconSprite < 0 || GameState.iconFrame < 0) {
                                setItemIcon(GameState.questData[value][20]);
                            }
                        } else {
                            GameState.iconSprite = GameState.questData[value][5];
                            GameState.iconFrame = GameState.questData[value][6];
                            if (GameState.iconSprite < 0 || GameState.iconFrame < 0) {
                                setItemIcon(GameState.questData[value][19]);
                            }
                        }
                    }
                    if (GameState.questData[value][19] == GameState.animalData[6][0]) {
                        GameState.iconBadge = 2;
                        break;
                    }
                    if (GameState.questData[value][19] == GameState.animalData[7][0]) {
                        GameState.iconBadge = 1;
                    }
                }
                break;
            case 11:
                {
                    int[][] icons;
                    int tab;
                    switch (element) {
                        case 19:
                            // Elements 19 to 23 show the tabs from two before to two after the
                            // current one, wrapping over 4 tabs. With currentTab 0, element 19
                            // shows tab 2, 20 tab 3, 21 tab 0, 22 tab 1 and 23 tab 2.
                            GameState.iconSprite = GameData.tabIcons[GameState.currentTab - 2 >= 0 ? GameState.currentTab - 2 : 4 + GameState.currentTab - 2][0];
                            GameState.iconFrame = GameData.tabIcons[GameState.currentTab - 2 >= 0 ? GameState.currentTab - 2 : 4 + GameState.currentTab - 2][1];
                            break;
                        case 20:
                            GameState.iconSprite = GameData.tabIcons[GameState.currentTab - 1 >= 0 ? GameState.currentTab - 1 : 4 + GameState.currentTab - 1][0];
                            GameState.iconFrame = GameData.tabIcons[GameState.currentTab - 1 >= 0 ? GameState.currentTab - 1 : 4 + GameState.currentTab - 1][1];
                            break;
                        case 21:
                            GameState.iconSprite = GameData.tabIcons[GameState.currentTab][0];
                            icons = GameData.tabIcons;
                            tab = GameState.currentTab;
                            GameState.iconFrame = icons[tab][1];
                            break;
                        case 22:
                            GameState.iconSprite = GameData.tabIcons[GameState.currentTab + 1 <= 3 ? GameState.currentTab + 1 : GameState.currentTab + 1 - 4][0];
                            GameState.iconFrame = GameData.tabIcons[GameState.currentTab + 1 <= 3 ? GameState.currentTab + 1 : GameState.currentTab + 1 - 4][1];
                            break;
                        case 23:
                            GameState.iconSprite = GameData.tabIcons[GameState.currentTab + 2 <= 3 ? GameState.currentTab + 2 : GameState.currentTab + 2 - 4][0];
                            icons = GameData.tabIcons;
                            tab = GameState.currentTab + 2 <= 3 ? GameState.currentTab + 2 : GameState.currentTab + 2 - 4;
                            GameState.iconFrame = icons[tab][1];
                            break;
                        default:
                            break;
                    }
                    // The frame is then mapped into 67 to 83 by frame % 17 + 67, so 20 becomes 70.
                    GameState.iconFrame = GameState.iconFrame % 17 + 67;
                    break;
                }
            case 12:
                switch (element) {
                    case 5:
                        setItemIcon(value);
                        break;
                    default:
                        break;
                }
                break;
            case 22:
                switch (element) {
                    case 4:
                        setItemIcon(value);
                        break;
                    default:
                        break;
                }
                break;
            case 23:
                switch (element) {
                    case 10:
                        setItemIcon(value);
                        break;
                    default:
                        break;
                }
                break;
            case 25:
                switch (element) {
                    case 3:
                        setItemIcon(value);
                        break;
                    case 12:
                        {
                            // getItemPrice is called only for its priceCurrency. Currency 2 picks
                            // frame 39 of sprite 11; anything else picks frame 36.
                            getItemPrice(value);
                            if (GameState.priceCurrency == 2) {
                                GameState.iconSprite = 11;
                                GameState.iconFrame = 39;
                                break;
                            }
                            GameState.iconSprite = 11;
                            GameState.iconFrame = 36;
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 35:
                if (element == 0) {
                    if (GameState.spinResult != -1) {
                        GameState.iconSprite = GameData.spinIcons[GameState.spinResult][0];
                        GameState.iconFrame = GameData.spinIcons[GameState.spinResult][1];
                    }
                    break;
                }
                if (element == 2) {
                    int ring;
                    // value % 5 picks ring icons 1 to 4, so value 7 uses ringIcons[1]. A remainder
                    // of 0 leaves no icon.
                    switch (ring = value % 5) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            GameState.iconSprite = GameData.ringIcons[ring - 1][0];
                            GameState.iconFrame = GameData.ringIcons[ring - 1][1];
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 49:
                {
                    int quest = GameState.currentQuest;
                    if (element == 2) {
                        // The quest group is its id divided by 10000, so id 30012 uses
                        // questIcons[2].
                        int group = GameState.questData[quest][0] / 10000;
                        GameState.iconSprite = GameData.questIcons[group - 1][0];
                        GameState.iconFrame = GameData.questIcons[group - 1][1];
                    }
                    break;
                }
            case 52:
                if (element == 2) {
                    // value 0 shows the first goal's icon and anything else the second, each
                    // falling back to its item icon.
                    if (value == 0) {
                        GameState.iconSprite = GameState.questData[GameState.currentQuest][5];
                        GameState.iconFrame = GameState.questData[GameState.currentQuest][6];
                        if (GameState.iconSprite >= 0 && GameState.iconFrame >= 0) {
                            break;
                        }
                        setItemIcon(GameState.questData[GameState.currentQuest][19]);
                        break;
                    }
                    GameState.iconSprite = GameState.questData[GameState.currentQuest][7];
                    GameState.iconFrame = GameState.questData[GameState.currentQuest][8];
                    if (GameState.iconSprite >= 0 && GameState.iconFrame >= 0) {
                        break;
                    }
                    setItemIcon(GameState.questData[GameState.currentQuest][20]);
                }
                break;
            case 68:
                {
                    int quest = GameState.currentQuest;
                    if (element == 5) {
                        // Each goal element (5, 8 and 11 for goals 0, 1 and 2) shows sprite 11
                        // with frame 17, 41 or 33 for status 0, 1 or 2, and the item from column
                        // 12 at status 3.
                        if (Hud.getStatus(GameState.questGoals[0][1]) == 0) {
                            GameState.iconSprite = 11;
                            GameState.iconFrame = 17;
                            break;
                        }
                        if (Hud.getStatus(GameState.questGoals[0][1]) == 1) {
                            GameState.iconSprite = 11;
                            GameState.iconFrame = 41;
                            break;
                        }
                        if (Hud.getStatus(GameState.questGoals[0][1]) == 2) {
                            GameState.iconSprite = 11;
                            GameState.iconFrame = 33;
                            break;
                        }
                        if (Hud.getStatus(GameState.questGoals[0][1]) == 3) {
                            setItemIcon(GameState.questData[quest][12]);
                        }
                        break;
                    }
                    if (element == 8) {
                        if (Hud.getStatus(GameState.questGoals[1][1]) == 0) {
                            GameState.iconSprite = 11;
                            GameState.iconFrame = 17;
                            break;
                        }
                        if (Hud.getStatus(GameState.questGoals[1][1]) == 1) {
                            GameState.iconSprite = 11;
                            GameState.iconFrame = 41;
                            break;
                        }
                        if (Hud.getStatus(GameState.questGoals[1][1]) == 2) {
                            GameState.iconSprite = 11;
                            GameState.iconFrame = 33;
                            break;
                        }
                        if (Hud.getStatus(GameState.questGoals[1][1]) == 3) {
                            setItemIcon(GameState.questData[quest][12]);
                        }
                        break;
                    }
                    if (element == 11) {
                        if (Hud.getStatus(GameState.questGoals[2][1]) == 0) {
                            GameState.iconSprite = 11;
                            GameState.iconFrame = 17;
                            break;
                        }
                        if (Hud.getStatus(GameState.questGoals[2][1]) == 1) {
                            GameState.iconSprite = 11;
                            GameState.iconFrame = 41;
                            break;
                        }
                        if (Hud.getStatus(GameState.questGoals[2][1]) == 2) {
                            GameState.iconSprite = 11;
                            GameState.iconFrame = 33;
                            break;
                        }
                        if (Hud.getStatus(GameState.questGoals[2][1]) == 3) {
                            setItemIcon(GameState.questData[quest][12]);
                        }
                        break;
                    }
                    if (element == 2) {
                        int group = GameState.questData[quest][0] / 10000;
                        GameState.iconSprite = GameData.questIcons[group - 1][0];
                        GameState.iconFrame = GameData.questIcons[group - 1][1];
                    }
                    break;
                }
            case 69:
                switch (element) {
                    case 16:
                        setItemIcon(value);
                        break;
                    default:
                        break;
                }
                break;
            case 70:
                switch (element) {
                    case 1:
                        if (GameState.bundleDefault) {
                            GameState.iconSprite = GameState.bundleData[0][2];
                            GameState.iconFrame = GameState.bundleData[0][3];
                            break;
                        }
                        GameState.iconSprite = GameState.bundleData[GameState.bundleIndex][2];
                        GameState.iconFrame = GameState.bundleData[GameState.bundleIndex][3];
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // The size limit is 57 pixels by default, 27 for screens 5, 8 and 52, and 50 for 22, 23
        // and 25. The scale is the smaller of the width and height percentages that fit the limit,
        // at least 1, and 100 when the icon already fits. Bounds of 80 by 40 under a 50 limit give
        // 50 * 100 / 80 = 62.
        if (GameState.iconSprite >= 0 && GameState.iconFrame >= 0) {
            int maxWidth = 57;
            int maxHeight = 57;
            switch (screen) {
                case 5:
                case 8:
                case 52:
                    maxWidth = 27;
                    maxHeight = 27;
                    break;
                case 12:
                    maxWidth = 57;
                    maxHeight = 57;
                    break;
                case 22:
                    maxWidth = 50;
                    maxHeight = 50;
                    break;
                case 23:
                case 25:
                    maxWidth = 50;
                    maxHeight = 50;
                    break;
                default:
                    break;
            }
            GameLoader.setField(screen, element, 5, GameState.iconSprite);
            GameLoader.setField(screen, element, 7, GameState.iconFrame);
            // Bounds are read after the new sprite and frame are written. rect holds left, top,
            // right and bottom, so width is rect[2] - rect[0].
            GameState.getElementBounds(GameState.tempRect, screen, element);
            int[] rect = GameState.tempRect;
            int heightLimit = maxHeight;
            int widthLimit = maxWidth;
            int scale;
            if (rect != null && rect.length >= 4) {
                int width = rect[2] - rect[0];
                int height = rect[3] - rect[1];
                int iconWidth = width;
                int limitH = heightLimit;
                int limitW = widthLimit;
                int percent = 100;
                if (iconWidth > 0 && height > 0) {
                    if (iconWidth > limitW) {
                        percent = limitW * 100 / iconWidth;
                    }
                    int heightPercent;
                    if (height > limitH && (heightPercent = limitH * 100 / height) < percent) {
                        percent = heightPercent;
                    }
                    if (percent <= 0) {
                        percent = 1;
                    }
                    scale = percent;
                } else {
                    scale = 100;
                }
            } else {
                scale = 100;
            }
            GameState.iconScale = scale;
            return;
        }
        GameState.iconScale = 100;
    }

    /**
     * For every event level equal to the current level, stamps eventTimes with the current time in
     * seconds. buildEventItemList measures elapsed weeks from eventTimes[2].
     */
    public static void recordEventTimes() {
        int level = Hud.getResource(0);
        for (int i = 0; i < GameData.eventLevels.length; i++) {
            if (level == GameData.eventLevels[i]) {
                GameState.eventTimes[i] = GameLoader.getCurrentTimeSeconds();
            }
        }
    }

    /**
     * Formats milliseconds (negatives become 0) as at most two adjacent units from days, hours,
     * minutes and seconds, with singular and plural string ids per unit. Once a unit is printed,
     * the next one is printed only if non-zero, and the one after that never is.
     */
    public static String formatDuration(long millis) {
        if (millis < 0L) {
            millis = 0L;
        }
        String text = "";
        int days = (int) (millis / 86400000L);
        int hours = (int) (millis % 86400000L / 3600000L);
        int minutes = (int) (millis % 3600000L / 60000L);
        int seconds = (int) (millis % 60000L / 1000L);
        int parts = 0;
        // Days come first. 90061000 ms (1 day, 1 hour, 1 minute, 1 second) prints only the day and
        // hour strings.
        if (days > 0) {
            if (days == 1) {
                text = new StringBuffer().append(text)
                        .append(concat3(new StringBuffer().append(days).append("").toString(), " ", GameState.getString(1027))).toString();
            } else {
                text = new StringBuffer().append(text)
                        .append(concat3(new StringBuffer().append(days).append("").toString(), " ", GameState.getString(1026))).toString();
            }
            parts++;
        }
        if (hours > 0) {
            if (parts > 0) {
                text = new StringBuffer().append(text).append(" ").toString();
            }
            if (parts > 0 && GameState.language == 17) {
                if (hours == 1) {
                    text = new StringBuffer().append(text)
                            .append(concat3(new StringBuffer().append(hours).append("").toString(), " ", GameState.getString(1025))).toString();
                } else {
                    text = new StringBuffer().append(text)
                            .append(concat3(new StringBuffer().append(hours).append("").toString(), " ", GameState.getString(1024))).toString();
                }
            } else if (hours == 1) {
                text = new StringBuffer().append(text)
                        .append(concat3(new StringBuffer().append(hours).append("").toString(), " ", GameState.getString(1025))).toString();
            } else {
                text = new StringBuffer().append(text)
                        .append(concat3(new StringBuffer().append(hours).append("").toString(), " ", GameState.getString(1024))).toString();
            }
            parts++;
        } else if (parts > 0) {
            parts++;
        }
        if (parts < 2 && minutes > 0) {
            if (parts > 0) {
                text = new StringBuffer().append(text).append(" ").toString();
            }
            if (parts > 0 && GameState.language == 17) {
                if (minutes == 1) {
                    text = new StringBuffer().append(text)
                            .append(concat3(new StringBuffer().append(minutes).append("").toString(), " ", GameState.getString(1029))).toString();
                } else {
                    text = new StringBuffer().append(text)
                            .append(concat3(new StringBuffer().append(minutes).append("").toString(), " ", GameState.getString(1028))).toString();
                }
            } else if (minutes == 1) {
                text = new StringBuffer().append(text)
                        .append(concat3(new StringBuffer().append(minutes).append("").toString(), " ", GameState.getString(1029))).toString();
            } else {
                text = new StringBuffer().append(text)
                        .append(concat3(new StringBuffer().append(minutes).append("").toString(), " ", GameState.getString(1028))).toString();
            }
            parts++;
        } else if (parts > 0) {
            parts++;
        }
        if (parts < 2 && seconds > 0) {
            if (parts > 0) {
                text = new StringBuffer().append(text).append(" ").toString();
            }
            if (parts > 0 && GameState.language == 17) {
                if (seconds == 1) {
                    text = new StringBuffer().append(text)
                            .append(concat3(new StringBuffer().append(seconds).append("").toString(), " ", GameState.getString(1038))).toString();
                } else {
                    text = new StringBuffer().append(text)
                            .append(concat3(new StringBuffer().append(seconds).append("").toString(), " ", GameState.getString(1037))).toString();
                }
            } else if (seconds == 1) {
                text = new StringBuffer().append(text)
                        .append(concat3(new StringBuffer().append(seconds).append("").toString(), " ", GameState.getString(1038))).toString();
            } else {
                text = new StringBuffer().append(text)
                        .append(concat3(new StringBuffer().append(seconds).append("").toString(), " ", GameState.getString(1037))).toString();
            }
        } else if (parts == 0) {
            if (seconds == 1) {
                text = new StringBuffer().append(text)
                        .append(concat3(new StringBuffer().append(seconds).append("").toString(), " ", GameState.getString(1038))).toString();
            } else {
                text = new StringBuffer().append(text)
                        .append(concat3(new StringBuffer().append(seconds).append("").toString(), " ", GameState.getString(1037))).toString();
            }
        }
        return text;
    }

    /**
     * Sets minScrollY, the most negative scroll for the 3-column item grid. Rows are 5 + rowHeight
     * apart, and each tab header takes headerHeight. The grid does not scroll when the item count
     * is within 3 * (1 - header count). For 10 items, rowHeight 60, listHeight 200 and no header
     * there are 4 rows, giving 200 - 4 * 65 = -60.
     */
    public static void computeScrollLimit(int tab) {
        int itemCount = GameState.tabItemCounts[tab];
        if (GameState.currentTab == 1) {
            itemCount = GameState.petCount;
        }
        int fullRows = itemCount % 3 == 0 ? 1 : 0;
        if (itemCount <= 3 * (1 - GameState.tabHeaderCounts[GameState.currentTab])) {
            GameState.minScrollY = 0;
        } else {
            if (fullRows != 0) {
                GameState.visibleRows = itemCount / 3;
            } else {
                GameState.visibleRows = itemCount / 3 + 1;
            }
            GameState.minScrollY = GameState.listHeight - GameState.visibleRows * (5 + GameState.rowHeight) - GameState.tabHeaderCounts[GameState.currentTab] * GameState.headerHeight;
        }
        if (GameState.minScrollY > 0) {
            GameState.minScrollY = 0;
        }
    }

    /**
     * Reads the shop list geometry from screen 12. Element 0 gives the list height (field 6),
     * width (field 5) and top (field 3), and listRange spans top to top plus height. Columns are a
     * third of the width, and rowHeight is the height of element 2's sprite frame.
     * computeScrollLimit and computeVisibleRange read these values.
     */
    public static void initShopLayout() {
        GameState.listHeight = GameState.tileMaps[12][0][6];
        GameState.listWidth = GameState.tileMaps[12][0][5];
        GameState.listRange[0] = GameState.tileMaps[12][0][3];
        GameState.listRange[1] = GameState.tileMaps[12][0][3] + GameState.listHeight;
        short frame;
        GameState.sprites[GameState.tileMaps[12][2][5]].getFrameRect(GameState.tempRect, frame = GameState.tileMaps[12][2][7], 0, 0);
        GameState.columnWidth = GameState.listWidth / 3;
        GameState.rowHeight = GameState.tempRect[3] - GameState.tempRect[1];
        GameState.headerHeight = 1;
    }

    /**
     * Recomputes lockedItems for a tab's slots; tab 0 gets all false. The array length is
     * tabItemCounts[1] for every tab. unlockAll unlocks everything. Otherwise an item is locked
     * when its required level exceeds the current level, or when it has no level (-1), is not
     * unlocked by default, has level 0 or less, and no recruit or pet-select mode is active.
     */
    public static void computeLockedFlags(int tab) {
        GameState.lockedItems = new boolean[GameState.tabItemCounts[1]];
        int index = GameData.tabStart[tab];
        int last = GameData.tabEnd[tab];
        if (tab == 1) {
            last = GameState.petCount - 1;
        }
        for (; index <= last && tab != 0; index++) {
            int itemId = GameState.itemTable[index][0];
            if (tab == 1) {
                itemId = GameState.petList[index];
            }
            boolean[] locked = GameState.lockedItems;
            int slot = index - GameData.tabStart[tab];
            boolean isLocked;
            if (GameState.unlockAll) {
                isLocked = false;
            } else {
                boolean lockedNow = false;
                int type = getItemType(itemId);
                int row = findTableRow(itemId, 100);
                int requiredLevel = 0;
                switch (type) {
                    case 2:
                        requiredLevel = GameState.buildingData[row][1];
                        break;
                    case 3:
                        requiredLevel = GameState.decorData[row][3];
                        break;
                    case 4:
                        requiredLevel = GameState.getRequiredLevel(itemId);
                        break;
                    case 9:
                        requiredLevel = GameState.specialData[row][3];
                        break;
                    default:
                        break;
                }
                if (requiredLevel > Hud.getResource(0)) {
                    lockedNow = true;
                } else if (requiredLevel == -1 && !GameLoader.isUnlockedByDefault(itemId) && Hud.getItemLevel(itemId) <= 0 && !GameState.freeRecruitMode && !GameState.petSelectMode) {
                    lockedNow = true;
                }
                // Item 50 of itemTable is also locked once it appears in ownedItems.
                if (type == 3 && itemId == GameState.itemTable[50][0]) {
                    int owned = 0;
                    int ownedFlag;
                    if (GameState.ownedItems != null && GameState.ownedItems.length > 0) {
                        for (int i = 0; i < GameState.ownedItems.length; i++) {
                            if (GameState.ownedItems[i][0] == itemId) {
                                owned = 1;
                                break;
                            }
                        }
                        ownedFlag = owned;
                    } else {
                        ownedFlag = 0;
                    }
                    if (ownedFlag != 0) {
                        lockedNow = true;
                    }
                }
                isLocked = lockedNow;
            }
            locked[slot] = isLocked;
        }
    }

    /**
     * Works out which grid items (3 per row, rows rowHeight + 5 apart) are on screen, from
     * tabScrollY plus the header height. When that is above 0, items 0 to 5 show. Otherwise the
     * first row is the offset divided by the stride, and 2 or 3 rows are counted depending on how
     * far into that row the list is scrolled. Results are clamped to the tab's item count and, on
     * tab 1, to petCount.
     */
    public static void computeVisibleRange() {
        GameState.visibleRows = 2;
        if (GameState.tabScrollY + GameState.tabHeaderCounts[GameState.currentTab] * GameState.headerHeight > 0) {
            GameState.visibleRows = 2;
            GameState.firstVisibleItem = 0;
            if ((GameState.lastVisibleItem = 0 + (GameState.visibleRows * 3 - 1)) >= GameState.tabItemCounts[GameState.currentTab]) {
                GameState.lastVisibleItem = GameState.tabItemCounts[GameState.currentTab] - 1;
            }
            if (GameState.currentTab == 1 && GameState.lastVisibleItem >= GameState.petCount) {
                GameState.lastVisibleItem = GameState.petCount - 1;
            }
            if (GameCanvas.isPressed() && GameState.firstVisibleItem == 0 && GameState.tabHeaderCounts[GameState.currentTab] <= 0) {
                GameState.tabScrollY = 0;
            }
            return;
        }
        // With rowHeight 60 and listHeight 120, the stride is 65 and the 2-row limit is 2 * 65 -
        // 120 + 5 = 15. Offset 140 gives first item 6; its remainder 10 is under 15, so the last
        // item is 11. Offset 160 has remainder 30, so 3 rows show and the last item is 14.
        if (Math.abs(GameState.tabScrollY + GameState.tabHeaderCounts[GameState.currentTab] * GameState.headerHeight) % (GameState.rowHeight + 5) < GameState.visibleRows * (GameState.rowHeight + 5) - GameState.listHeight + 5) {
            GameState.lastVisibleItem = (GameState.firstVisibleItem = Math.abs(GameState.tabScrollY + GameState.tabHeaderCounts[GameState.currentTab] * GameState.headerHeight) / (GameState.rowHeight + 5) * 3) + (GameState.visibleRows * 3 - 1);
        } else if (Math.abs(GameState.tabScrollY + GameState.tabHeaderCounts[GameState.currentTab] * GameState.headerHeight) % (GameState.rowHeight + 5) < GameState.rowHeight + 5) {
            GameState.visibleRows = 3;
            GameState.lastVisibleItem = (GameState.firstVisibleItem = Math.abs(GameState.tabScrollY + GameState.tabHeaderCounts[GameState.currentTab] * GameState.headerHeight) / (GameState.rowHeight + 5) * 3) + (GameState.visibleRows * 3 - 1);
        }
        if (GameState.firstVisibleItem >= GameState.tabItemCounts[GameState.currentTab]) {
            GameState.firstVisibleItem = GameState.tabItemCounts[GameState.currentTab] - 1;
        }
        if (GameState.lastVisibleItem >= GameState.tabItemCounts[GameState.currentTab]) {
            GameState.lastVisibleItem = GameState.tabItemCounts[GameState.currentTab] - 1;
        }
        if (GameState.currentTab == 1 && GameState.lastVisibleItem >= GameState.petCount) {
            GameState.lastVisibleItem = GameState.petCount - 1;
        }
    }

    /**
     * Handles a pressed element, where screen and action identify the element and index is a list
     * slot. It first resolves the item id for the grid, owned-item and chest screens, then acts
     * per screen. It plays soundId (83 unless a branch changes it, nothing when -1) and finally
     * clears the hover state.
     */
    public static void handleAction(int screen, int action, int index) {
        int itemId = -1;
        int soundId = 83;
        if (index >= 0) {
            if (screen == 12) {
                // On screen 12 the slot is read per tab: tab 0 from newItems, tab 1 from petList,
                // and other tabs offset by the tab's start in itemTable.
                if (GameState.currentTab == 0) {
                    if (GameState.newItemCount <= 0) {
                        return;
                    }
                    itemId = GameState.newItems[index];
                } else if (GameState.currentTab == 1) {
                    itemId = GameState.petList[index];
                } else {
                    itemId = GameState.itemTable[GameData.tabStart[GameState.currentTab] + index][0];
                }
            } else if (screen == 22) {
                itemId = GameState.ownedItems[index][0];
            } else if (screen == 25) {
                itemId = GameState.chestItems[GameState.chestIndex][index];
            }
        }
        int itemType = getItemType(itemId);
        int key = GameCanvas.getKey();
        actions: switch (screen) {
            case 8:
                if (action == 49) {
                    if (!GameState.bonusEnabled && !GameLoader.isBonusClaimed()) {
                        GameState.setScreen(0);
                        GameState.bonusPending = true;
                        break;
                    }
                    GameState.openDialog(8, true, false);
                }
                break;
            case 9:
                switch (action) {
                    case 7:
                        soundId = 65;
                        // Closing returns to previousScreen when it was 4 with feedTab 1, or 6.
                        // Otherwise it returns to screen 0. updateShop uses the same rule for key
                        // 19.
                        if (GameState.previousScreen == 4 && GameState.feedTab == 1 || GameState.previousScreen == 6) {
                            GameState.setScreen(GameState.previousScreen);
                            break;
                        }
                        GameState.setScreen(0);
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                if (action == 4) {
                    GameState.openStore(true, false);
                    break;
                }
                if (action == 8) {
                    GameState.openStore(false, false);
                    break;
                }
                if (action == 13) {
                    Hud.showMessage(2, 3344);
                }
                break;
            case 12:
                switch (action) {
                    case 10:
                        // buyToggle flips on every press, locked or not. A locked slot only plays
                        // sound 74.
                        GameState.buyToggle = !GameState.buyToggle;
                        if (GameState.lockedItems[index]) {
                            soundId = -1;
                            GameState.playSound(74, 1);
                            break;
                        }
                        soundId = -1;
                        // Nothing is bought while the grid is still moving, since scrollVelocity
                        // must be 0. Buildings go through tryFocusItem first, and a true result
                        // ends the press there.
                        if (GameState.scrollVelocity == 0) {
                            int selectedId = itemId;
                            int selectedType;
                            if ((selectedType = getItemType(itemId)) != 2 || !GameState.tryFocusItem(selectedId)) {
                                int paid = 0;
                                int price = getItemPrice(selectedId);
                                int currency = GameState.priceCurrency;
                                Unit unit = null;
                                int opened = 0;
                                switch (selectedType) {
                                    case 2:
                                        {
                                            int level = Hud.getItemLevel(selectedId);
                                            if (Hud.hasEnough(currency, price)) {
                                                // Free recruit: while freeRecruitPending is set, a
                                                // free pet slot must exist, or the no-slot message
                                                // shows. On success the price is paid, the pet is
                                                // recruited into Hud.petSlot, both recruit flags are
                                                // cleared, the unit gets its level and is activated,
                                                // and the view moves to screen 6 with flag 16 set.
                                                if (GameState.freeRecruitMode) {
                                                    int canRecruit = 1;
                                                    if (GameState.freeRecruitPending && (Hud.petSlot = Hud.findFreePetSlot()) < 0) {
                                                        canRecruit = 0;
                                                        Hud.showNoSlot();
                                                    }
                                                    if (canRecruit != 0) {
                                                        GameState.playSound(67, 1);
                                                        Hud.addResource(currency, -price);
                                                        Hud.recruitPet(Hud.petSlot, selectedId);
                                                        GameState.freeRecruitMode = false;
                                                        GameState.freeRecruitPending = false;
                                                        Unit pet;
                                                        if ((pet = Unit.find(selectedId)) != null) {
                                                            pet.setLevel(level);
                                                            pet.setActive(true);
                                                        }
                                                        GameState.setScreen(6);
                                                        setFlag(16);
                                                    }
                                                    break;
                                                }
                                                // An owned building (level above 0) is upgraded: the
                                                // price is paid, the upgrade starts,
                                                // scrollCameraTo(150, ...) moves to it, and the view
                                                // returns to screen 0. pendingBuildingId is cleared
                                                // when it is one of four fixed ids.
                                                if (level > 0) {
                                                    Hud.addResource(currency, -price);
                                                    Unit existing;
                                                    if ((existing = Unit.find(selectedId)) != null) {
                                                        GameState.playSound(58, 1);
                                                        Hud.startUpgrade(selectedId);
                                                        existing.upgrade(level);
                                                        existing.getPosition(GameState.unitPosition);
                                                        GameLoader.scrollCameraTo(150, GameState.unitPosition[0], GameState.unitPosition[1]);
                                                        GameState.setScreen(0);
                                                        if (GameState.pendingBuildingId == 24914) {
                                                            GameState.pendingBuildingId = -1;
                                                            break;
                                                        }
                                                        if (GameState.pendingBuildingId == 25008) {
                                                            GameState.pendingBuildingId = -1;
                                                            break;
                                                        }
                                                        if (GameState.pendingBuildingId == 24916) {
                                                            GameState.pendingBuildingId = -1;
                                                            break;
                                                        }
                                                        if (GameState.pendingBuildingId == 24913) {
                                                            GameState.pendingBuildingId = -1;
                                                        }
                                                    }
                                                    break;
                                                }
                                                // A building not yet owned becomes a new unit only
                                                // when it is affordable.
                                                unit = Unit.create(1, selectedId);
                                            }
                                            break;
                                        }
                                    case 3:
                                        if (selectedId == GameState.itemTable[50][0] && Unit.count(selectedId) > 0) {
                                            GameState.openDialog(11, true, true);
                                            opened = 1;
                                            break;
                                        }
                                        unit = Unit.create(2, selectedId);
                                        break;
                                    case 4:
                                        unit = Unit.create(4, selectedId);
                                        break;
                                    default:
                                        break;
                                }
                                // Affordability is checked again for every type to pick the sound.
                                // Sound 72 plays when a dialog opened, 65 when the new unit cannot
                                // be placed, and 67 otherwise. When short, sound 74 plays and a
                                // not-enough message shows.
                                if (Hud.hasEnough(currency, price)) {
                                    paid = 1;
                                    if (opened != 0) {
                                        GameState.playSound(72, 1);
                                    } else if (unit != null && !GameLoader.placeUnit(1, unit)) {
                                        GameState.playSound(65, 1);
                                    } else {
                                        GameState.playSound(67, 1);
                                    }
                                } else {
                                    GameState.playSound(74, 1);
                                    Hud.showNotEnough(2, currency, price);
                                }
                                // A paid new unit that placeUnit(1, ...) rejects shows message
                                // 3391 and is removed.
                                if (unit != null && paid != 0) {
                                    if (!GameLoader.placeUnit(1, unit)) {
                                        Hud.showMessage(0, 3391);
                                        unit.remove();
                                    }
                                } else if (selectedType != 9 || paid == 0) {
                                    // A paid pet opens the purchase dialog with the price placed
                                    // by currency: currency 5 in slot 3, 2 in slot 2, and any
                                    // other in slot 1. Price 300 in currency 2 gives {id, -1, 300,
                                    // -1}.
                                    if (selectedType == 5 && paid != 0) {
                                        int[] purchase;
                                        if (currency == 5) {
                                            purchase = new int[]{selectedId, -1, -1, price};
                                        } else if (currency == 2) {
                                            purchase = new int[]{selectedId, -1, price, -1};
                                        } else {
                                            purchase = new int[]{selectedId, price, -1, -1};
                                        }
                                        Hud.showPurchaseDialog(3358, purchase);
                                    } else if (unit != null && paid == 0 && selectedType != 5) {
                                        unit.remove();
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                switch (action) {
                    case 1:
                        GameState.selectShopItem(0);
                        focusItem(0);
                        break;
                    default:
                        break;
                }
                break;
            case 21:
                switch (action) {
                    case 7:
                        // Feed tabs: action 7 switches to tab 0 and action 9 to tab 1, marking
                        // feedChanged. Pressing the tab already shown is silent.
                        if (GameState.feedTab == 1) {
                            GameLoader.switchTab(0);
                            GameState.feedChanged = true;
                            break;
                        }
                        soundId = -1;
                        break;
                    case 9:
                        if (GameState.feedTab == 0) {
                            GameLoader.switchTab(1);
                            GameState.feedChanged = true;
                            break;
                        }
                        soundId = -1;
                        break;
                    case 14:
                        soundId = 65;
                        // Closing returns to screen 2 only while feedChanged is still false,
                        // previousScreen is 2 and tab 0 is shown. Otherwise it returns to screen
                        // 0.
                        if (!GameState.feedChanged && GameState.previousScreen == 2 && GameState.feedTab == 0) {
                            GameState.setScreen(GameState.previousScreen);
                            break;
                        }
                        GameState.setScreen(0);
                        break;
                    default:
                        break;
                }
                break;
            case 22:
                switch (action) {
                    case 6:
                        // Owned items are placed from storage only in placeMode 0. A unit that
                        // cannot be placed shows message 3391 and is removed.
                        if (GameState.placeMode == 0) {
                            Unit unit = null;
                            switch (itemType) {
                                case 2:
                                    unit = Unit.create(1, itemId);
                                    break;
                                case 3:
                                    unit = Unit.create(2, itemId);
                                    break;
                                case 4:
                                    unit = Unit.create(4, itemId);
                                    break;
                                default:
                                    break;
                            }
                            if (unit != null && !GameLoader.placeUnit(2, unit)) {
                                Hud.showMessage(0, 3391);
                                unit.remove();
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 25:
                switch (action) {
                    case 0:
                        soundId = -1;
                        // Chest slots with status 1 to 4 act unless tryFocusItem succeeds. Status
                        // 1 or 2 opens the shop on the item. Status 3 or 4 starts a free recruit
                        // when a pet slot is free and the pet is not owned, opens screen 6 when it
                        // is owned, and otherwise shows the no-slot message.
                        if (Hud.getStatus(GameState.chestStates[GameState.chestIndex][index]) > 0 && Hud.getStatus(GameState.chestStates[GameState.chestIndex][index]) < 5) {
                            if (!GameState.tryFocusItem(itemId)) {
                                if (Hud.getStatus(GameState.chestStates[GameState.chestIndex][index]) < 3) {
                                    int chestItem;
                                    GameState.selectShopItem(chestItem = GameState.chestItems[GameState.chestIndex][index]);
                                    focusItem(chestItem);
                                } else {
                                    if (Hud.getStatus(GameState.chestStates[GameState.chestIndex][index]) >= 5) {
                                        break;
                                    }
                                    int freeSlot = Hud.findFreePetSlot();
                                    int recruited = 0;
                                    if (freeSlot >= 0 && Hud.findPet(itemId) == -1) {
                                        GameState.freeRecruitMode = true;
                                        GameState.freeRecruitPending = true;
                                        buildEventItemList();
                                        int chestItem;
                                        GameState.selectShopItem(chestItem = GameState.chestItems[GameState.chestIndex][index]);
                                        focusItem(chestItem);
                                    } else if (Hud.findPet(itemId) != -1) {
                                        GameState.setScreen(6);
                                    } else {
                                        Hud.showNoSlot();
                                    }
                                }
                            }
                            soundId = 83;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 36:
                if (action == 4) {
                    soundId = 72;
                    Hud.addResource(3, GameLoader.getRewardAmount());
                    GameState.setScreen(0);
                }
                break;
            case 37:
                if (action == 2) {
                    // Action 2 only requests a spin. Action 4 pays the unlock cost in currency 2,
                    // clears spinAvailable and counts a spin, or shows the shortfall with sound
                    // 65.
                    GameState.spinRequested = true;
                    break;
                }
                if (action == 4) {
                    int cost = GameLoader.getUnlockCost();
                    if (Hud.hasEnough(2, cost)) {
                        soundId = 67;
                        Hud.addResource(2, -cost);
                        GameState.spinAvailable = false;
                        GameState.spinCount++;
                        break;
                    }
                    soundId = 65;
                    Hud.showNotEnough(1, 2, cost);
                }
                break;
            case 42:
                if (action == 7) {
                    GameState.setScreen(0);
                    soundId = 65;
                    break;
                }
                if (action == 4) {
                    soundId = 72;
                    // blank is a run of spaces as long as the input, used to reject names made
                    // only of spaces.
                    String blank = "";
                    for (int i = 0; i < GameState.nameInput.length(); i++) {
                        blank = new StringBuffer().append(blank).append(" ").toString();
                    }
                    String lowerName = GameState.nameInput.toLowerCase();
                    int forbidden = 0;
                    for (int i = 0; i < GameData.badWords.length; i++) {
                        // A bad word counts as present when removing it shortens the lowercased
                        // name by at least that word's length.
                        if (GameState.replaceAll(lowerName, GameData.badWords[i], "").length() <= lowerName.length() - GameData.badWords[i].length()) {
                            // With the name "abcxyz" and the word "xyz", removal leaves 3
                            // characters, which is at most 6 - 3, so the name is refused with
                            // message 3430. Matching runs on the lowercased name.
                            forbidden = 1;
                            break;
                        }
                    }
                    if (forbidden != 0) {
                        Hud.showMessage(0, 3430);
                        break;
                    }
                    // An accepted name becomes gameTitle and closes the screen. An empty or
                    // all-space name shows message 164 instead.
                    if (GameState.nameInput != blank && GameState.nameInput != null && !GameState.nameInput.equals("") && !GameState.nameInput.equals(blank)) {
                        GameState.gameTitle = GameState.nameInput;
                        GameState.setScreen(0);
                        break;
                    }
                    Hud.showMessage(0, 164);
                    break;
                }
                // Actions 10 to 71 form the letter keyboard: 10 deletes the last character, 14
                // adds a space, 16 flips upperCase and 70 switches to symbols. Any other even
                // action is a key whose label is field 11 of the next element, so action 20 reads
                // element 21. Names stop at 9 characters, with sound 74 when full.
                if (action >= 10 && action <= 71) {
                    if (action == 10) {
                        if (GameState.nameInput.length() > 0) {
                            GameState.nameInput = GameState.nameInput.substring(0, GameState.nameInput.length() - 1);
                        }
                        break;
                    }
                    if (action == 16) {
                        GameState.upperCase = !GameState.upperCase;
                        break;
                    }
                    if (action == 14) {
                        if (GameState.nameInput.length() < 9) {
                            GameState.nameInput = new StringBuffer().append(GameState.nameInput).append(" ").toString();
                            break;
                        }
                        soundId = 74;
                        break;
                    }
                    if (action == 70) {
                        GameState.symbolsMode = !GameState.symbolsMode;
                        break;
                    }
                    if ((action - 18) % 2 == 0) {
                        action++;
                        String letter = GameState.getString(GameState.tileMaps[screen][action][11]);
                        if (GameState.nameInput.length() < 9) {
                            if (GameState.upperCase) {
                                GameState.nameInput = new StringBuffer().append(GameState.nameInput).append(letter.toUpperCase()).toString();
                                break;
                            }
                            GameState.nameInput = new StringBuffer().append(GameState.nameInput).append(letter.toLowerCase()).toString();
                            break;
                        }
                        soundId = 74;
                    }
                    break;
                }
                // Actions 72 to 145 form the symbol keyboard and work the same way with even
                // offsets from 72. Here 94 switches back, 96 adds a space and 98 deletes.
                if (action >= 72 && action <= 145) {
                    if (action == 94) {
                        GameState.symbolsMode = !GameState.symbolsMode;
                        break;
                    }
                    if (action == 98) {
                        if (GameState.nameInput.length() > 0) {
                            GameState.nameInput = GameState.nameInput.substring(0, GameState.nameInput.length() - 1);
                        }
                        break;
                    }
                    if (action == 96) {
                        if (GameState.nameInput.length() < 9) {
                            GameState.nameInput = new StringBuffer().append(GameState.nameInput).append(" ").toString();
                            break;
                        }
                        soundId = 74;
                        break;
                    }
                    if ((action - 72) % 2 == 0) {
                        if (GameState.nameInput.length() < 9) {
                            action++;
                            String symbol = GameState.getString(GameState.tileMaps[screen][action][11]);
                            GameState.nameInput = new StringBuffer().append(GameState.nameInput).append(symbol).toString();
                            break;
                        }
                        soundId = 74;
                    }
                }
                break;
            case 50:
                if (action == 2) {
                    GameLoader.setQuestState(GameState.currentQuest, 1);
                }
                break;
            case 51:
                {
                    int quest;
                    // Closing the quest popup advances tutorial step 11 if it is active, moves a
                    // quest in state 1 to state 2, starts any pending quest, and returns to screen
                    // 0.
                    int state = GameLoader.getQuestState(quest = GameState.currentQuest);
                    if (action == 0) {
                        GameState.questPopup = -1;
                        soundId = 65;
                        if (GameState.isTutorialStep(11)) {
                            GameState.advanceTutorial();
                        }
                        if (1 == state) {
                            GameLoader.setQuestState(quest, 2);
                        }
                        if (GameLoader.getPendingQuest() != -1) {
                            GameLoader.startPendingQuest(0);
                        }
                        GameState.setScreen(0);
                    }
                    break;
                }
            case 52:
                {
                    soundId = -1;
                    int quest = GameState.currentQuest;
                    // Goal button: sets pendingBuildingId to 24914 and moves a state-1 quest to
                    // state 2. It then either starts a pending quest or takes the player to the
                    // goal of slot 0 or 1 according to the goal type.
                    if (action == 7) {
                        GameState.pendingBuildingId = 24914;
                        if (GameState.isTutorialStep(11)) {
                            GameState.advanceTutorial();
                        }
                        int slot = index;
                        int questIndex;
                        int state = GameLoader.getQuestState(questIndex = GameState.currentQuest);
                        int goalType = -1;
                        int goalId = -1;
                        if (slot == 0) {
                            goalType = GameState.questData[questIndex][13];
                            goalId = GameState.questData[questIndex][19];
                        } else if (slot == 1) {
                            goalType = GameState.questData[questIndex][14];
                            goalId = GameState.questData[questIndex][20];
                        }
                        if (1 == state) {
                            GameLoader.setQuestState(questIndex, 2);
                        }
                        if (GameLoader.getPendingQuest() != -1) {
                            GameLoader.startPendingQuest(0);
                            GameState.setScreen(0);
                        } else {
                            // Unit goals (types 1, 6, 17, 20 and 21) focus the camera on the unit
                            // when it exists and the type is not 1. Otherwise they try focusing
                            // the item, and failing that open the shop on it.
                            target: switch (goalType) {
                                case 1:
                                case 6:
                                case 17:
                                case 20:
                                case 21:
                                    GameState.selectedUnit = Unit.find(goalId);
                                    // Type 17 without an id takes the first tab-1 item whose unit
                                    // exists at level 2 or 3; the empty-bodied loop stops on that
                                    // match.
                                    if (goalType == 17 && goalId == -1) {
                                        short id;
                                        for (int i = GameData.tabStart[1]; i <= GameData.tabEnd[1]
                                                && ((GameState.selectedUnit = Unit.find(id = GameState.itemTable[i][0])) == null || Hud.getItemLevel(id) >= 4 || Hud.getItemLevel(id) < 2); i++) {}
                                    }
                                    if (GameState.selectedUnit != null && goalType != 1) {
                                        GameState.setScreen(0);
                                        int[] bounds = new int[4];
                                        GameState.selectedUnit.getBounds(bounds);
                                        GameLoader.scrollCameraTo(700, (bounds[2] + bounds[0]) / 2, (bounds[3] + bounds[1]) / 2);
                                        GameState.focusUnit(GameState.selectedUnit);
                                        break;
                                    }
                                    if (goalType != 1 && GameState.tryFocusItem(goalId)) {
                                        break;
                                    }
                                    GameState.selectShopItem(goalId);
                                    focusItem(goalId);
                                    break;
                                case 2:
                                    GameLoader.openBuildMenu();
                                    break;
                                case 5:
                                    {
                                        GameState.tryFocusItem(goalId);
                                        break;
                                    }
                                case 10:
                                    GameState.setScreen(16);
                                    break;
                                case 11:
                                case 12:
                                case 13:
                                case 15:
                                case 23:
                                    GameState.setScreen(0);
                                    // These goal types return to the map and run the same handling
                                    // as action 49 on screen 8.
                                    handleAction(8, 49, -1);
                                    break;
                                case 19:
                                    {
                                        // Type 19 without an id opens the first chest holding an
                                        // item whose status is neither -1 nor 5. The labelled
                                        // break leaves the goal switch at once.
                                        if (-1 == goalId) {
                                            for (int chest = 0; chest < GameState.chestStates.length; chest++) {
                                                for (int slotIndex = 0; slotIndex <= 3; slotIndex++) {
                                                    int status = Hud.getStatus(GameState.chestStates[chest][slotIndex]);
                                                    if (GameState.chestItems[chest][slotIndex] != -1 && -1 != status && 5 != status) {
                                                        GameState.openChestSlot(chest);
                                                        break target;
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        GameState.openQuestItem(goalId);
                                        break;
                                    }
                                case 25:
                                    // Type 25 without an id opens screen 2 on tab 2.
                                    if (goalId == -1) {
                                        GameState.setScreen(2);
                                        selectTab(2);
                                        break;
                                    }
                                    GameState.selectShopItem(goalId);
                                    focusItem(goalId);
                                    break;
                                default:
                                    {
                                        int targetId = goalId;
                                        if ((GameState.selectedUnit = Unit.find(goalId)) != null) {
                                            GameState.setScreen(0);
                                            int[] bounds = new int[4];
                                            GameState.selectedUnit.getBounds(bounds);
                                            GameLoader.scrollCameraTo(700, (bounds[2] + bounds[0]) / 2, (bounds[3] + bounds[1]) / 2);
                                            GameState.focusUnit(GameState.selectedUnit);
                                            break;
                                        }
                                        GameState.selectShopItem(targetId);
                                        focusItem(targetId);
                                        break;
                                    }
                            }
                        }
                        soundId = 83;
                        break;
                    }
                    if (action == 10) {
                        // The step completes only when Hud.addResource(2, -cost) returns true,
                        // with the cost taken from getSkipCost. Otherwise the shortfall message
                        // shows with sound 74.
                        int cost = GameLoader.getSkipCost(index);
                        if (Hud.addResource(2, -cost)) {
                            if (index == 0) {
                                // Slot 0 completes step 1 with column 16's amount, and slot 1
                                // completes step 2 with column 17's.
                                GameLoader.completeQuestStep(quest, 1, GameState.questData[quest][16]);
                            } else {
                                GameLoader.completeQuestStep(quest, 2, GameState.questData[quest][17]);
                            }
                            soundId = 67;
                            break;
                        }
                        Hud.showNotEnough(2, 2, cost);
                        soundId = 74;
                    }
                    break;
                }
            case 60:
                switch (action) {
                    // Dialog tap (action 21): at tutorial steps 1 or 9, it advances a line, or the
                    // tutorial on the last line. At step 2 it advances the tutorial. Otherwise it
                    // advances a line until the last, where the inner break falls out to
                    // closeDialog. Action 22 closes directly, and other actions leave the dialog
                    // open.
                    case 21:
                        if (!GameState.isTutorialStep(1) && !GameState.isTutorialStep(9)) {
                            if (GameState.isTutorialStep(2)) {
                                GameState.advanceTutorial();
                                break actions;
                            }
                            if (GameState.dialogLines != null && GameState.dialogIndex <= GameState.dialogLines.length - 1) {
                                if (GameState.dialogIndex >= GameState.dialogLines.length - 1) {
                                    break;
                                }
                                GameLoader.advanceDialog();
                            }
                            break actions;
                        }
                        if (GameState.dialogLines != null && GameState.dialogIndex < GameState.dialogLines.length - 1) {
                            GameLoader.advanceDialog();
                            break actions;
                        }
                        GameState.advanceTutorial();
                        break actions;
                    case 22:
                        break;
                    default:
                        break actions;
                }
                GameLoader.closeDialog();
                break;
            case 62:
                if (action == 1) {
                    soundId = 65;
                    GameState.setScreen(0);
                }
                break;
            case 64:
                {
                    // Screen 64 applies debug adjustments. Currency grants are capped: currency 2
                    // at 9,999,999, currency 3 at 999,999,999 and resource 5 at 99,999. Action 62
                    // zeroes currencies 2 and 3. Actions 20, 23, 26 and 29 advance timeOffset by a
                    // day, an hour, ten minutes and a minute.
                    if (action == 66) {
                        soundId = 65;
                        GameLoader.closeCheatMenu();
                        break;
                    }
                    if (action != 32 && action != 35 && action != 38) {
                        if (action != 41 && action != 44 && action != 47) {
                            if (action != 50 && action != 53) {
                                if (action != 56 && action != 59) {
                                    if (action == 62) {
                                        Hud.setResource(3, 0);
                                        Hud.setResourceShown(3, 0);
                                        Hud.refreshResource(3);
                                        Hud.setResource(2, 0);
                                        Hud.setResourceShown(2, 0);
                                        Hud.refreshResource(2);
                                        break;
                                    }
                                    if (action != 20 && action != 23 && action != 26 && action != 29) {
                                        if (action != 2) {
                                            if (action == 5) {
                                                GameState.unlockAll = !GameState.unlockAll;
                                                break;
                                            }
                                            // Levels up by one, to at most 50. The level and its
                                            // shown copy are set, resource 1 is set to
                                            // getLevelXp(level) - 1, event 22 fires, and event
                                            // times for the new level are stamped. At level 50 the
                                            // method returns before the sound and hover reset.
                                            if (action == 8) {
                                                int level;
                                                if ((level = Hud.getLevel()) >= 50) {
                                                    return;
                                                }
                                                level++;
                                                Hud.setResource(0, level);
                                                Hud.setResourceShown(0, level);
                                                int levelXp = Hud.getLevelXp(level);
                                                Hud.levelXp = Hud.getLevelXp(level);
                                                Hud.setResource(1, levelXp - 1);
                                                Hud.setResourceShown(1, levelXp - 1);
                                                GameState.triggerEvent(22, level);
                                                recordEventTimes();
                                                break;
                                            }
                                            if (action == 18) {
                                                GameState.toggleDebugGrid();
                                                break;
                                            }
                                            if (action == 14) {
                                                GameState.debugInfo = !GameState.debugInfo;
                                                break;
                                            }
                                            // Clears all units and overwrites six records with a
                                            // single byte, which isValidRecord rejects, so the
                                            // next loadSettings falls back to defaults. The game
                                            // then restarts.
                                            if (action == 10) {
                                                Unit.clearAll();
                                                byte[] empty = new byte[1];
                                                saveRecordSafe("iceagevillagef1", empty, "Pursuit");
                                                saveRecordSafe("iceagevillagef2", empty, "Pursuit");
                                                saveRecordSafe("iceagevillagef3", empty, "Pursuit");
                                                saveRecordSafe("iceagevillagef5", empty, "Pursuit");
                                                saveRecordSafe("iceagevillagef6", empty, "Pursuit");
                                                saveRecordSafe("iceagevillagef4", empty, "Pursuit");
                                                GameLoader.restartGame();
                                            }
                                        }
                                        break;
                                    }
                                    if (action == 20) {
                                        GameState.timeOffset += 86400000L;
                                        break;
                                    }
                                    if (action == 23) {
                                        GameState.timeOffset += 3600000L;
                                        break;
                                    }
                                    if (action == 26) {
                                        GameState.timeOffset += 600000L;
                                        break;
                                    }
                                    if (action == 29) {
                                        GameState.timeOffset += 60000L;
                                    }
                                    break;
                                }
                                int amount = 0;
                                if (action == 56) {
                                    amount = 100;
                                } else if (action == 59) {
                                    amount = 1000;
                                }
                                Hud.addResource(1, amount);
                                break;
                            }
                            int amount = 0;
                            if (action == 50) {
                                amount = 100;
                            } else if (action == 53) {
                                amount = 10;
                            }
                            int total;
                            if ((total = Hud.getResource(5) + amount) > 99999) {
                                total = 99999;
                            }
                            Hud.setResource(5, total);
                            Hud.setResourceShown(5, total);
                            Hud.refreshResource(5);
                            break;
                        }
                        int amount = 0;
                        if (action == 41) {
                            amount = 100000;
                        } else if (action == 44) {
                            amount = 1000000;
                        } else if (action == 47) {
                            amount = 10000;
                        }
                        int total;
                        if ((total = Hud.getResource(3) + amount) > 999999999) {
                            total = 999999999;
                        }
                        Hud.setResource(3, total);
                        Hud.setResourceShown(3, total);
                        Hud.refreshResource(3);
                        break;
                    }
                    int amount = 0;
                    if (action == 32) {
                        GameState.debugFlag = !GameState.debugFlag;
                        amount = 1000;
                    } else if (action == 35) {
                        amount = 10000;
                    } else if (action == 38) {
                        amount = 100;
                    }
                    int total;
                    if ((total = Hud.getResource(2) + amount) > 9999999) {
                        total = 9999999;
                    }
                    Hud.setResource(2, total);
                    Hud.setResourceShown(2, total);
                    Hud.refreshResource(2);
                    break;
                }
            case 67:
                if (action == 3) {
                    soundId = 72;
                    if (GameState.isTutorialStep(12)) {
                        GameState.advanceTutorial();
                    }
                    if (GameState.previousScreen == 3) {
                        GameState.setScreen(GameState.previousScreen);
                    } else {
                        GameState.setScreen(0);
                    }
                    GameLoader.setQuestPopup(-1);
                    GameState.questPopup = -1;
                }
                break;
            case 69:
                switch (action) {
                    case 18:
                    case 22:
                        soundId = 72;
                        GameState.setScreen(0);
                        GameLoader.claimReward();
                        break;
                    default:
                        break;
                }
                if (GameState.rewardClaimed) {
                    soundId = 72;
                    GameState.setScreen(0);
                    GameLoader.claimReward();
                }
                break;
            case 79:
                // Code entry: keys 6 to 15 append digits 0 to 9 while the code is below 10000,
                // which allows at most five digits. 1234 followed by key 9 gives 12343, after
                // which no more digits are taken.
                if (key == 6 && GameState.cheatCode < 10000) {
                    GameState.cheatCode *= 10;
                }
                if (key == 7 && GameState.cheatCode < 10000) {
                    GameState.cheatCode = GameState.cheatCode * 10 + 1;
                }
                if (key == 8 && GameState.cheatCode < 10000) {
                    GameState.cheatCode = GameState.cheatCode * 10 + 2;
                }
                if (key == 9 && GameState.cheatCode < 10000) {
                    GameState.cheatCode = GameState.cheatCode * 10 + 3;
                }
                if (key == 10 && GameState.cheatCode < 10000) {
                    GameState.cheatCode = GameState.cheatCode * 10 + 4;
                }
                if (key == 11 && GameState.cheatCode < 10000) {
                    GameState.cheatCode = GameState.cheatCode * 10 + 5;
                }
                if (key == 12 && GameState.cheatCode < 10000) {
                    GameState.cheatCode = GameState.cheatCode * 10 + 6;
                }
                if (key == 13 && GameState.cheatCode < 10000) {
                    GameState.cheatCode = GameState.cheatCode * 10 + 7;
                }
                if (key == 14 && GameState.cheatCode < 10000) {
                    GameState.cheatCode = GameState.cheatCode * 10 + 8;
                }
                if (key == 15 && GameState.cheatCode < 10000) {
                    GameState.cheatCode = GameState.cheatCode * 10 + 9;
                }
                // Key 17 clears the code; action 23 removes the last digit, so 12343 becomes 1234.
                if (key == 17) {
                    GameState.cheatCode = 0;
                } else if (action == 23) {
                    GameState.cheatCode /= 10;
                }
                // Key 18 loads table 26 and looks for a quest whose id equals the code. A match in
                // a negative state has its state set to Hud.getHomePosition(0). With or without a
                // match, questData rows whose state is 3 or above, or negative, are then set to
                // null.
                if (key == 18) {
                    int code = GameState.cheatCode;
                    GameState.loadTable(26, 2);
                    int questIndex = 0;
                    while (true) {
                        if (questIndex >= 308) {
                            for (int i = 0; GameState.questStates != null && i < GameState.questStates.length; i++) {
                                int status;
                                if ((status = Hud.getStatus(GameState.questStates[i][0])) >= 3 || status < 0) {
                                    GameState.questData[i] = null;
                                }
                            }
                            break;
                        }
                        if (GameState.questData[questIndex][0] == code) {
                            if (Hud.getStatus(GameState.questStates[questIndex][0]) < 0) {
                                GameState.questStates[questIndex][0] = Hud.getHomePosition(0);
                            }
                            for (int i = 0; GameState.questStates != null && i < GameState.questStates.length; i++) {
                                int status;
                                if ((status = Hud.getStatus(GameState.questStates[i][0])) >= 3 || status < 0) {
                                    GameState.questData[i] = null;
                                }
                            }
                            Hud.getStatus(GameState.questStates[questIndex][0]);
                            break;
                        }
                        questIndex++;
                    }
                }
                break;
            default:
                break;
        }
        // playEffect runs once for all screens with the final soundId. The hover state is cleared
        // after every action.
        if (soundId != -1) {
            GameState.playEffect(soundId);
        }
        GameState.hoverScreen = -1;
        GameState.hoverElement = -1;
        GameState.hoverItem = -1;
    }

    /**
     * Per-frame input for the shop grid. During the tutorial only the tutorial input and focus
     * run. Otherwise the tab strip (focusArea 0) and the item grid (focusArea 1) share the keys,
     * and confirming on the grid calls handleAction(12, 10, slot). Touch drags scroll the grid
     * between minScrollY and 0 with decaying velocity, and key 19 leaves the shop.
     */
    public static void updateShop() {
        if (GameState.tutorialActive) {
            GameLoader.updateTutorialInput();
            GameLoader.updateTutorialFocus();
            return;
        }
        GameState.hoverScreen = -1;
        GameState.hoverElement = -1;
        GameState.hoverItem = -1;
        GameLoader.initSoftKeys(9, 0, 7, 0, -1);
        int key = GameCanvas.getKey();
        int unused = 0;
        if (key == 16 && GameState.touchScreen) {
            GameState.openStore(true, false);
        }
        if (!GameState.freeRecruitMode && !GameState.petSelectMode) {
            int tabKey = GameCanvas.getKey();
            // setupMenuGrid(4, 3, 1) runs whenever fewer than 3 menu items or a column count other
            // than 1 is set, and the remembered tab index is restored.
            if (GameState.menuItemCount < 3 || GameState.menuColumns != 1) {
                GameState.setupMenuGrid(4, 3, 1);
                GameState.menuIndex = GameState.lastTabIndex;
            }
            if (GameState.focusArea == 0) {
                // From the tabs, keys 2, 14, 5 and 11 move focus into a non-empty grid with sound
                // 90, and clearKeys runs before the grid reads keys this frame.
                if ((tabKey == 2 || tabKey == 14 || tabKey == 5 || tabKey == 11) && GameState.menuGridCount != 0) {
                    GameState.focusArea = 1;
                    GameState.playSound(90, 1);
                    GameCanvas.clearKeys();
                }
                GameState.updateMenuSelection();
            }
            // A changed tab index selects that tab and resets the grid list to its item count, or
            // to petCount on tab 1.
            if (GameState.lastTabIndex != GameState.menuIndex) {
                GameState.lastTabIndex = GameState.menuIndex;
                selectTab(0 + GameState.menuIndex);
                if (GameState.currentTab == 1) {
                    GameState.setupList(GameState.petCount, 3);
                } else {
                    GameState.setupList(GameState.tabItemCounts[GameState.menuIndex], 3);
                }
            }
        }
        input: {
            if (GameState.focusArea == 1) {
                int gridKey;
                // Outside recruit and pet-select modes, keys 1 or 8 on the top grid row (indices 0
                // to 2) return focus to the tabs. Keys 2 and 14 skip the rest of the grid input
                // this frame.
                if (((gridKey = GameCanvas.getKey()) == 1 || gridKey == 8) && !GameState.freeRecruitMode && !GameState.petSelectMode && (GameState.menuGridIndex == 0 || GameState.menuGridIndex == 1 || GameState.menuGridIndex == 2)) {
                    GameState.playSound(90, 1);
                    GameState.focusArea = 0;
                }
                if (gridKey == 2 || gridKey == 14) {
                    break input;
                }
                // Grid movement is frozen while quest tutorial step 2 runs during pet selection.
                if (!GameState.petSelectMode || !GameState.questTutorial || !GameLoader.isQuestTutorialStep(2)) {
                    GameState.updateGridSelection();
                }
            }
            if (GameState.currentTab != 0 || GameState.newItemCount > 0) {
                int selectKey = GameCanvas.getKey();
                if (GameState.focusArea == 1 && (selectKey == 11 || selectKey == 5 || selectKey == 18)) {
                    if (GameState.petSelectMode && GameState.questTutorial && GameLoader.isQuestTutorialStep(2)) {
                        GameState.questTutorial = false;
                        break input;
                    }
                    // During pet selection, confirming the pet that is already selected does
                    // nothing.
                    if (!GameState.petSelectMode || GameState.selectedPetIndex != GameState.menuGridIndex + GameState.menuGridOffset) {
                        handleAction(12, 10, GameState.menuGridIndex + GameState.menuGridOffset);
                    }
                }
                computeVisibleRange();
                computeScrollLimit(GameState.currentTab);
                GameState.listTouched = GameState.isTouchInside(12, 0, 0);
                // A new touch starts dragging only inside the list. Dragging ends only on a press
                // frame with velocity 0, so a release during movement keeps applying the decaying
                // velocity.
                if (GameCanvas.isPointerPressedNow()) {
                    GameState.dragging = GameState.listTouched;
                }
                if (GameCanvas.isPressed() && GameState.scrollVelocity == 0) {
                    GameState.dragging = false;
                }
                // While dragging, velocity is the finger's vertical step. A still finger over a
                // list scrolled past minScrollY gets a velocity that pulls the list back to
                // minScrollY.
                if (GameCanvas.isPointerDragged() && GameState.dragging && (GameState.scrollVelocity = GameCanvas.touchY - GameCanvas.prevTouchY) == 0 && GameState.tabScrollY < GameState.minScrollY) {
                    GameState.scrollVelocity = GameState.minScrollY - GameState.tabScrollY;
                }
                // The scroll is clamped to the range minScrollY to 0 after each step.
                if (GameState.scrollVelocity != 0 && GameState.dragging) {
                    if ((GameState.tabScrollY += GameState.scrollVelocity) > 0) {
                        GameState.tabScrollY = 0;
                    } else if (GameState.tabScrollY < GameState.minScrollY) {
                        GameState.tabScrollY = GameState.minScrollY;
                    }
                }
                if (GameState.scrollVelocity != 0) {
                    // Velocity decays to four fifths each frame: 10, 8, 6, 4, 3, 2, 1, 0.
                    GameState.scrollVelocity = (GameState.scrollVelocity << 2) / 5;
                }
            }
        }
        if (GameCanvas.getKey() == 19 && !GameState.tutorialActive) {
            GameState.playSound(65, 1);
            if (GameState.previousScreen == 4 && GameState.feedTab == 1 || GameState.previousScreen == 6) {
                GameState.setScreen(GameState.previousScreen);
                return;
            }
            GameState.setScreen(0);
        }
    }

    /**
     * Places the pointer on one side of an element: 0 bottom centre, 1 top centre, 2 right middle,
     * 3 left middle. With no pointer offset, the point comes straight from the element bounds, so
     * bounds 10, 20, 50, 60 and side 0 give (30, 60). With an offset set, only a half-size shift
     * toward that side is added to the offset.
     */
    public static void showPointerAt(int screen, int element, int side) {
        GameState.pointerElement = element;
        GameState.getElementBounds(GameState.tempRect, screen, element);
        int x = 0;
        int y = 0;
        if (GameState.pointerOffsetX == 0 && GameState.pointerOffsetY == 0) {
            switch (side) {
                case 0:
                    x = (GameState.tempRect[0] + GameState.tempRect[2]) / 2;
                    y = GameState.tempRect[3];
                    break;
                case 1:
                    x = (GameState.tempRect[0] + GameState.tempRect[2]) / 2;
                    y = GameState.tempRect[1];
                    break;
                case 2:
                    x = GameState.tempRect[2];
                    y = (GameState.tempRect[1] + GameState.tempRect[3]) / 2;
                    break;
                case 3:
                    x = GameState.tempRect[0];
                    y = (GameState.tempRect[1] + GameState.tempRect[3]) / 2;
                    break;
                default:
                    break;
            }
        } else {
            switch (side) {
                case 0:
                    y = (GameState.tempRect[3] - GameState.tempRect[1]) / 2;
                    break;
                case 1:
                    y = -(GameState.tempRect[3] - GameState.tempRect[1]) / 2;
                    break;
                case 2:
                    x = (GameState.tempRect[2] - GameState.tempRect[0]) / 2;
                    break;
                case 3:
                    x = -(GameState.tempRect[2] - GameState.tempRect[0]) / 2;
                    break;
                default:
                    break;
            }
        }
        GameState.showPointer(x + GameState.pointerOffsetX, y + GameState.pointerOffsetY, side);
    }

    public static boolean isBonusEnabled() {
        if (GameState.bonusEnabled) {
            return true;
        }
        return false;
    }

    public static void onResume() {}

    public static void findLevelTier() {
        for (int i = 0; i < GameData.levelTiers.length && Hud.getLevel() >= GameData.levelTiers[i]; i++) {}
        int[] tiers = GameData.levelTiers;
    }

    public static void onPause() {}

    public static void onHide() {}

    public static void onShow() {}

    /**
     * The social state changes only from -1 to another value; any other change is refused with a
     * log, and -1 always resets. Entering state 3 resets upperCase, and entering state 2 starts
     * Hud's social flow.
     */
    public static void setSocialState(int state) {
        if (state == -1) {
            GameState.socialState = -1;
            return;
        }
        if (GameState.socialState == -1) {
            GameState.socialState = state;
            if (state == 3) {
                GameState.upperCase = false;
            }
            if (GameState.socialState == 2) {
                Hud.startSocial();
                return;
            }
        } else {
            GameState.log(" can not change state to next ");
        }
    }

    /**
     * Sorts units[low..high] in place by ascending depth, using quicksort around the middle
     * element's depth. low + high >> 1 is (low + high) / 2 because + binds tighter, so 0 and 9
     * pick index 4, whose entry must not be null. Both scans step over null entries. The lower
     * part is sorted by recursion and the upper part by looping.
     */
    public static void sortByDepth(Unit[] units, int low, int high) {
        while (true) {
            int left = low;
            int right = high;
            int pivot = units[low + high >> 1].depth;
            while (true) {
                if (units[left] != null && (left >= high || units[left].depth >= pivot)) {
                    for (; units[right] == null || right > low && units[right].depth > pivot; right--) {}
                    if (left <= right) {
                        Unit swap = units[left];
                        units[left] = units[right];
                        units[right] = swap;
                        left++;
                        right--;
                    }
                    if (left >= right) {
                        if (low < right) {
                            sortByDepth(units, low, right);
                        }
                        if (high > left) {
                            low = left;
                            break;
                        }
                        return;
                    }
                    continue;
                }
                left++;
            }
        }
    }

    /**
     * Keeps sound 45 playing only while currentScene is 7: it starts the sound when it is not
     * playing and stops it in any other scene.
     */
    public static void updateAmbientSound() {
        if (GameState.currentScene == 7) {
            if (!GameLoader.isSoundPlaying(45)) {
                GameState.playSound(45, 0);
                return;
            }
        } else if (GameLoader.isSoundPlaying(45)) {
            GameState.stopSound(45);
        }
    }

    /**
     * Frees a sprite according to its flags: flag value 2 releases it through GameLoader, and flag
     * value 1 unloads it unless its index is listed in persistentSprites. Indexes outside
     * spriteFlags are ignored.
     */
    public static void unloadSprite(int spriteIndex) {
        if (spriteIndex >= 0 && spriteIndex < GameState.spriteFlags.length) {
            if ((GameState.spriteFlags[spriteIndex] & 2) != 0) {
                GameLoader.releaseSprite(GameState.sprites[spriteIndex], false);
            }
            if ((GameState.spriteFlags[spriteIndex] & 1) != 0 && GameState.sprites[spriteIndex] != null) {
                int i = 0;
                int persistent;
                while (true) {
                    if (i >= GameState.persistentSprites.length) {
                        persistent = 0;
                        break;
                    }
                    if (spriteIndex == GameState.persistentSprites[i]) {
                        persistent = 1;
                        break;
                    }
                    i++;
                }
                if (persistent == 0) {
                    GameState.sprites[spriteIndex].unload(0);
                }
                return;
            }
        }
    }
}
