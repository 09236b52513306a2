/*
 * Runs the game's whole user interface as one canvas whose integer screenState selects the current
 * screen, from the loading and language pages through the menus, confirmations, map and play to
 * the end sequences. keyPressed turns a raw key into static flags and, per screen, either acts at
 * once or arms a slide-out by setting transitionState to 2, easeIndex to the last easeTable slot
 * and nextScreen. Later paints call advanceTransition, which walks easeIndex down and then calls
 * switchScreen to load assets, wrap text and start the slide-in of the target. A loop thread
 * started by startGame ticks about every 30 ms, steps the logic of the loading, logo, map and play
 * screens, and requests repaints, while paint draws whatever screenState names. Screens share
 * state through static fields: progress holds the Level, messageBuffer and textLines carry panel
 * text, menuLabels and menuValues hold stat tables, and timeBuffer is a scratch buffer reused by
 * the formatting helpers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Most fields that more than one screen reads are static (progress, screenState, the key flags,
 * the shared StringBuffers), so the key callbacks, the loop thread and paint all work on one copy.
 * createListPanel passes this canvas to the HighScores constructor, so the public drawing and
 * prompt methods below can be reached from the high-score panel as well.
 */
final class BubbleCanvas extends GameCanvas implements Runnable, Menu {

    /**
     * run keeps looping only while this field refers to the thread executing it, so assigning
     * another thread or null here makes the running loop end at its next check.
     */
    private Thread loopThread;

    /**
     * Passing false to GameCanvas keeps ordinary key events flowing, so keyPressed and keyReleased
     * below receive every key; the soft-key codes, fonts and media manager are set before any
     * screen can be drawn.
     */
    public BubbleCanvas() {
        super(false);
        // Full-screen mode is switched on before getHeight is read, so the cached screenHeight
        // belongs to the full-screen canvas; paint later raises it if the canvas reports a greater
        // height.
        this.setFullScreenMode(true);
        screenHeight = this.getHeight();
        GameAssets.createFontRenderer();
        GameAssets.loadRotationImage();
        // These assignments replace the field initialisers, so after construction the left soft
        // key is matched against 6 and the right against 7, in either sign.
        keyLeftCode = -6;
        keyRightCode = -7;
        // The Banner instance is not kept in a field here; only its construction with the font
        // image takes place at this point.
        new Banner(GameUtil.loadImage("/font/fnt.png"));
        Localizer.initFonts();
        media = new MediaManager();
        GameUtil.appClass = this.getClass();
    }

    /**
     * Compares absolute values, so a device that reports the soft key as -6 and one that reports 6
     * are both recognised.
     */
    static boolean isLeftSoftKey(int i) {
        return Math.abs(i) == Math.abs(keyLeftCode);
    }

    static boolean isRightSoftKey(int i) {
        return Math.abs(i) == Math.abs(keyRightCode);
    }

    /**
     * Recomputes every per-press flag from the key code i and the game action stored in
     * lastKeyAction; when keyHeld is false every flag becomes false. Number keys 2, 4, 5, 6 and 8
     * and the matching game actions set the same flag, so pressing 5 or a key whose action is FIRE
     * both set selectPressed, while key 1 is matched by code alone.
     */
    private static void updateKeyFlags(int i) {
        softLeftPressed = keyHeld && isLeftSoftKey(i);
        softRightPressed = keyHeld && isRightSoftKey(i);
        selectPressed = keyHeld && (i == Canvas.KEY_NUM5 || lastKeyAction == Canvas.FIRE);
        leftPressed = keyHeld && (i == Canvas.KEY_NUM4 || lastKeyAction == Canvas.LEFT);
        rightPressed = keyHeld && (i == Canvas.KEY_NUM6 || lastKeyAction == Canvas.RIGHT);
        upPressed = keyHeld && (i == Canvas.KEY_NUM2 || lastKeyAction == Canvas.UP);
        downPressed = keyHeld && (i == Canvas.KEY_NUM8 || lastKeyAction == Canvas.DOWN);
        key1Pressed = keyHeld && i == Canvas.KEY_NUM1;
    }

    /**
     * 9999 matches no key code, no game action and neither soft key, so passing it clears every
     * flag whatever keyHeld holds.
     */
    static final void resetKeys() {
        lastKeyCode = 9999;
        lastKeyAction = 9999;
        updateKeyFlags(9999);
    }

    /**
     * Arms a slide-out: advanceTransition counts easeIndex down from the last slot and, once it is
     * 0, calls switchScreen with target_screen. Many handlers below write the same three
     * assignments inline instead of calling this.
     */
    private void startTransition(int target_screen) {
        transitionState = 2;
        easeIndex = easeTable.length - 1;
        nextScreen = target_screen;
    }

    /**
     * Sizes the high-score panel between side insets of one sprite width and above the footer. The
     * body height is rounded down to whole text lines: with fontHeight 12 and 100 pixels free, 100
     * / 12 * 12 gives 96.
     */
    private void createListPanel() {
        int lh = Localizer.fontHeight + 2;
        int pw = GameAssets.btnGreenSprite.getWidth();
        int py = GameAssets.btnGreenSprite.getHeight() + lh + 2;
        int ph = (GameConfig.screenHeight - footerHeight - py - 4) / Localizer.fontHeight * Localizer.fontHeight;
        listPanel = new HighScores(GameConfig.title, this, Localizer.currentFont, pw, py, GameConfig.screenWidth - (pw << 1), ph);
        // Title and body are moved 10 pixels down together and the first row is placed one font
        // height plus 6 below the body top, so later layout changes must keep these three offsets
        // in step.
        listPanel.titleY += 10;
        listPanel.bodyY += 10;
        listPanel.setRowY(listPanel.bodyY + 6 + Localizer.currentFont.getHeight());
    }

    /**
     * Draws the full-width panel that frames the high-score table and, once settled, the table
     * title. While a transition runs the panel is pushed up by h minus the eased share of h, so it
     * hangs above the screen and drops in; when scaleByRatio yields the whole h, dy is 0.
     */
    public final void drawScreenFrame(Graphics g) {
        drawBackground(g);
        int h = GameConfig.screenHeight - rowHeight;
        int dy = 0;
        if (transitionState != 0) {
            dy = 0 - (h - GameConfig.scaleByRatio(easeTable[easeIndex], 100, h));
        }
        g.setColor(15262930);
        drawNineSlicePanel(g, GameAssets.btnGreenSprite, 0, dy, GameConfig.screenWidth, h, 1);
        g.setColor(77105);
        // The title is drawn only when no transition runs; tableIndex 0, 1 and 2 pick ARCADE_1 to
        // ARCADE_3, and any other index leaves the title empty.
        if (transitionState == 0) {
            Localizer.setFontSize(GameConfig.labelFontSize);
            int ly = Localizer.fontHeight + 2;
            int y = GameAssets.btnGreenSprite.getHeight() + ly;
            g.setColor(15262930);
            GameAssets.btnGreenSprite.getWidth();
            g.setColor(77105);
            if (listPanel.tableIndex == 0) {
                Localizer.drawCentered(GameMidlet.localizer.cachedString("ARCADE_1"), y, g, 0);
            } else if (listPanel.tableIndex == 1) {
                Localizer.drawCentered(GameMidlet.localizer.cachedString("ARCADE_2"), y, g, 0);
            } else if (listPanel.tableIndex == 2) {
                Localizer.drawCentered(GameMidlet.localizer.cachedString("ARCADE_3"), y, g, 0);
            }

        }
        // Ends with the menu font selected and handed to the panel, because the title above
        // switched to the label size.
        Localizer.setFontSize(GameConfig.menuFontSize);
        listPanel.font = Localizer.currentFont;
    }

    /**
     * Fills the inside two pixels in from each edge and outlines one pixel in, then leaves the
     * text colour set so the caller's next text uses it.
     */
    public final void drawPanel(Graphics g, int px, int y, int pw, int ph) {
        g.setColor(15653834);
        g.fillRect(px + 2, y + 2, pw - 3, ph - 3);
        g.setColor(5261894);
        g.drawRect(px + 1, y + 1, pw - 2, ph - 2);
        g.setColor(77105);
    }

    /**
     * The clip is reset to the whole screen first because earlier panel drawing leaves it
     * narrowed; the menu font is restored afterwards since drawLeftPanel switches to the label
     * font.
     */
    public final void drawMessage(Graphics g, String msg) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        drawLeftPanel(g, GameAssets.btnGreenSprite, msg, 1);
        Localizer.setFontSize(GameConfig.menuFontSize);
    }

    /**
     * An empty msg draws nothing; msg must not be null, since length is called on it.
     */
    public final void drawMessageIfAny(Graphics g, String msg) {
        if (msg.length() > 0) {
            drawRightPanel(g, GameAssets.btnGreenSprite, msg, 1);
            Localizer.setFontSize(GameConfig.menuFontSize);
        }
    }

    public final boolean isTransitionDone() {
        return (transitionState == 0);
    }

    /**
     * The fill colour is chosen by sel first, then ok, and fills a rectangle two pixels inside the
     * row at x 2. The second colour is only set, not drawn, so it becomes the colour of whatever
     * the caller draws next.
     */
    public final void drawButton(Graphics g, int y, int w, int h, boolean ok, boolean sel) {
        if (sel) {
            g.setColor(13495416);
        } else if (ok) {
            g.setColor(15653834);
        } else {
            g.setColor(16710636);
        }
        g.fillRect(2, y + 2, w - 4, h - 4);
        if (ok) {
            g.setColor(16711680);
        } else {
            g.setColor(5261894);
        }
    }

    /**
     * Maps prompt ids 0 to 13 to localised strings; any other id returns null, so callers must be
     * ready for null.
     */
    public final String getPromptText(int id) {
        switch (id) {
            case 0:
                return GameMidlet.localizer.cachedString("SC_ENTERNAME");
            case 1:
                return GameMidlet.localizer.cachedString("SC_ENTERPASS");
            case 2:
                return GameMidlet.localizer.cachedString("SC_OK");
            case 3:
                return GameMidlet.localizer.cachedString("SC_CLEAR");
            case 4:
                return GameMidlet.localizer.cachedString("SC_SEND");
            case 5:
                return GameMidlet.localizer.cachedString("SC_ENTER_PASS_FOR_USERNAME");
            case 6:
                return GameMidlet.localizer.cachedString("SC_VERIFYING_USER_PASS");
            case 7:
                return GameMidlet.localizer.cachedString("SC_CANNOT_CONNECT_TO_SRV");
            case 8:
                return GameMidlet.localizer.cachedString("SC_WRONG_PASSWORD");
            case 9:
                return GameMidlet.localizer.cachedString("SC_SENDING_SCORE");
            case 10:
                return GameMidlet.localizer.cachedString("BACK");
            case 11:
                return GameMidlet.localizer.cachedString("SC_SYNCHRONIZE");
            case 12:
                return GameMidlet.localizer.cachedString("SC_SYNCHRONIZING");
            case 13:
                return GameMidlet.localizer.cachedString("BUY_GAME_TEXT");
        }
        return null;
    }

    /**
     * Same effect as startTransition(38).
     */
    public final void resetToMenuTransition() {
        transitionState = 2;
        easeIndex = easeTable.length - 1;
        nextScreen = 38;
    }

    /**
     * Records the key, resolves its game action, updates keyMask, refreshes the flags and then
     * runs two dispatch stages: the first for every screen at any time, the second only while
     * easeIndex is 0.
     */
    protected final void keyPressed(int k) {
        keyHeld = true;
        lastKeyCode = k;
        lastKeyAction = 9999;
        // Soft keys keep lastKeyAction at 9999 so they can never also count as FIRE or a
        // direction.
        if (!isLeftSoftKey(lastKeyCode) && !isRightSoftKey(lastKeyCode)) {
            lastKeyAction = this.getGameAction(lastKeyCode);
        }
        // The else-if chain lets one press set at most one direction bit. A left press clears both
        // horizontal bits before setting left, and a right press clears only left, so the two
        // horizontal bits are never both set by presses.
        if (k == Canvas.KEY_NUM8 || lastKeyAction == Canvas.DOWN) {
            keyMask |= GameCanvas.DOWN_PRESSED;
        } else if (k == Canvas.KEY_NUM2 || lastKeyAction == Canvas.UP) {
            keyMask |= GameCanvas.UP_PRESSED;
        } else if (k == Canvas.KEY_NUM4 || lastKeyAction == Canvas.LEFT) {
            keyMask &= ~(GameCanvas.RIGHT_PRESSED | GameCanvas.LEFT_PRESSED);
            keyMask |= GameCanvas.LEFT_PRESSED;
        } else if (k == Canvas.KEY_NUM6 || lastKeyAction == Canvas.RIGHT) {
            keyMask &= ~GameCanvas.LEFT_PRESSED;
            keyMask |= GameCanvas.RIGHT_PRESSED;
        } else if (k == Canvas.KEY_NUM5 || lastKeyAction == Canvas.FIRE) {
            keyMask += GameCanvas.FIRE_PRESSED;
        }
        // Must run after lastKeyAction is resolved, because the flags read it.
        updateKeyFlags(lastKeyCode);
        switch (screenState) {
            // --------------------------------------------------------------  2
            case 2:
                // On the sound question, the left soft key turns music and sound on and restores
                // volumes 75 and 50 only when the stored volume is zero or less, so an earlier
                // positive volume is kept.
                if (softLeftPressed) {
                    MediaManager.musicEnabled = true;
                    if (MediaManager.musicVolume <= 0) {
                        MediaManager.musicVolume = 75;
                    }
                    MediaManager.soundEnabled = true;
                    if (MediaManager.soundVolume <= 0) {
                        MediaManager.soundVolume = 50;
                    }
                }
                // The right soft key turns both off and zeroes both volumes.
                if (softRightPressed) {
                    MediaManager.musicEnabled = false;
                    MediaManager.musicVolume = 0;
                    MediaManager.soundEnabled = false;
                    MediaManager.soundVolume = 0;
                }
                SoundPlayer.stop();
                // Either soft key leaves for the main menu (3); the logo image is dropped and a
                // collection requested because the logo is not drawn after this screen.
                if (softLeftPressed || softRightPressed) {
                    transitionState = 2;
                    easeIndex = easeTable.length - 1;
                    nextScreen = 3;
                    GameAssets.logoImage = null;
                    System.gc();
                    GameAssets.checkBoardNames("/s.png");
                }
                break;
            // --------------------------------------------------------------  3
            case 3:
                // Up and down wrap around the main menu: up from 0 goes to mainMenuCount - 1 and
                // down from the last goes to 0.
                if (upPressed) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else {
                        selectedIndex = mainMenuCount - 1;
                    }
                }
                if (downPressed) {
                    if (selectedIndex < mainMenuCount - 1) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                    }
                }
                // Item 0 opens screen 38, item 1 the text screen 7 with returnScreen 3 so its back
                // key comes home here, item 2 screen 8 and item 3 screen 34; these match the order
                // in which case 36 fills mainMenuItems.
                if (selectPressed) {
                    if (selectedIndex == 0) {
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        nextScreen = 38;
                    } else if (selectedIndex == 1) {
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        nextScreen = 7;
                        returnScreen = 3;
                    } else if (selectedIndex == 3) {
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        nextScreen = 34;
                    }
                    if (selectedIndex == 2) {
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        nextScreen = 8;
                    }

                }
                // The right soft key asks for confirmation on screen 23; pendingResult 6 makes its
                // yes key call GameMidlet.exit, and the QUIT_CONF text loaded now is wrapped by
                // switchScreen(23).
                if (softRightPressed) {
                    transitionState = 2;
                    easeIndex = easeTable.length - 1;
                    nextScreen = 23;
                    pendingResult = 6;
                    pendingReturnScreen = screenState;
                    GameMidlet.localizer.loadInto("QUIT_CONF", messageBuffer);
                }
                break;
            // --------------------------------------------------------------  4
            case 4:
                // Same wrap-around navigation over the statsMenuCount items.
                if (upPressed) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else {
                        selectedIndex = statsMenuCount - 1;
                    }
                }
                if (downPressed) {
                    if (selectedIndex < statsMenuCount - 1) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                    }
                }
                // selectedIndex is set to 2 because switchScreen(3) keeps it, so the main menu
                // reopens with item 2 highlighted.
                if (softRightPressed) {
                    selectedIndex = 2;
                    transitionState = 2;
                    easeIndex = easeTable.length - 1;
                    nextScreen = 3;

                } else if (selectPressed) {
                    switch (selectedIndex) {
                        // Fills the two parallel Vectors row by row with arcade totals, then
                        // measures them so drawMenuTable can size its panel; each label at index k
                        // belongs to the value at index k.
                        case 0:
                            selectedIndex = 2;
                            transitionState = 2;
                            easeIndex = easeTable.length - 1;
                            nextScreen = 6;
                            menuLabels.removeAllElements();
                            menuValues.removeAllElements();
                            menuLabels.addElement(GameMidlet.localizer.cachedString("TBUBBLES"));
                            menuValues.addElement("" + progress.totalPerls);
                            // formatTime leaves its text in timeBuffer, which is read two lines
                            // further on; another formatting call in between would overwrite it.
                            Level.formatTime(progress.arcadeTime);
                            menuLabels.addElement(GameMidlet.localizer.cachedString("TTIME"));
                            menuValues.addElement(timeBuffer.toString());
                            menuLabels.addElement(GameMidlet.localizer.cachedString("GAMES_PLAYED"));
                            menuValues.addElement("" + progress.arcadeGamesPlayed);
                            menuLabels.addElement(GameMidlet.localizer.cachedString("TSCORE"));
                            menuValues.addElement("" + progress.bestArcadeScore);
                            measureMenuWidths();
                            break;
                        // Story totals; the labels "#m0" to "#m2" are medal codes that
                        // drawMenuTable turns into three, two and one stars.
                        case 1:
                            selectedIndex = 2;
                            transitionState = 2;
                            easeIndex = easeTable.length - 1;
                            nextScreen = 6;
                            menuLabels.removeAllElements();
                            menuValues.removeAllElements();
                            menuLabels.addElement(GameMidlet.localizer.cachedString("TBUBBLES"));
                            menuValues.addElement("" + progress.totalAttempts());
                            Level.formatTime(progress.totalTime());
                            menuLabels.addElement(GameMidlet.localizer.cachedString("TTIME"));
                            menuValues.addElement(timeBuffer.toString());
                            menuLabels.addElement("#m0");
                            menuValues.addElement("x" + progress.countMedals(0));
                            menuLabels.addElement("#m1");
                            menuValues.addElement("x" + progress.countMedals(1));
                            menuLabels.addElement("#m2");
                            menuValues.addElement("x" + progress.countMedals(2));
                            menuLabels.addElement(GameMidlet.localizer.cachedString("ASCORE"));
                            menuValues.addElement("" + progress.totalScore());
                            // With the bonus earned the completion row always reads 100%,
                            // otherwise it shows percentDone.
                            if (progress.bonusEarned) {
                                menuLabels.addElement(GameMidlet.localizer.cachedString("COMPLETED_AT"));
                                menuValues.addElement("100%");
                            } else {
                                menuLabels.addElement(GameMidlet.localizer.cachedString("COMPLETED_AT"));
                                menuValues.addElement("" + progress.percentDone() + "%");
                            }
                            measureMenuWidths();
                            break;
                        // Prepares the achievements screen: the first description TR0 is wrapped
                        // to the grid width minus its two borders, and height -1 asks layoutText
                        // for one page that fits the whole text. gridWidth comes from initLayout,
                        // which paint has already run on the main menu.
                        case 2:
                            panelX = 0;
                            panelWidth = GameConfig.screenWidth - 2 * (GameAssets.btnBlueSprite.getWidth() + panelX);
                            GameMidlet.localizer.loadInto("TR0", messageBuffer);
                            layoutText(gridWidth - 2 * GameAssets.btnBlueSprite.getWidth(), -1);
                            panelY = (GameConfig.screenHeight - (panelHeight + (2 * GameAssets.btnBlueSprite.getHeight()))) / 2;
                            transitionState = 2;
                            easeIndex = easeTable.length - 1;
                            nextScreen = 5;
                            break;
                        // pendingResult 4 makes the confirmation's yes key wipe story progress and
                        // stats.
                        case 3:
                            transitionState = 2;
                            easeIndex = easeTable.length - 1;
                            nextScreen = 23;
                            pendingResult = 4;
                            pendingReturnScreen = screenState;
                            GameMidlet.localizer.loadInto("CNF3", messageBuffer);
                            break;
                    }
                }
                break;
            // --------------------------------------------------------------  5
            case 5:
                // Up and down page through the description and repaint at once so the new page
                // shows without waiting for the loop tick.
                if (upPressed) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        repaintNow();
                    }
                }
                if (downPressed) {
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                        repaintNow();
                    }
                }
                // Left and right move over the 12 achievement cells with wrap-around (0 to 11) and
                // replace the Banner text with the description of the new cell.
                if (leftPressed) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else {
                        selectedIndex = 11;
                    }
                    Banner.show(GameMidlet.localizer.cachedString("TR" + selectedIndex), gridWidth - 2 * GameAssets.btnBlueSprite.getWidth(), 100, 0);
                }
                if (rightPressed) {
                    if (selectedIndex < 11) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                    }
                    Banner.show(GameMidlet.localizer.cachedString("TR" + selectedIndex), gridWidth - 2 * GameAssets.btnBlueSprite.getWidth(), 100, 0);
                }
            // --------------------------------------------------------------  6
            case 6:
                // Case 5 above has no break, so its keys also reach this check and the right soft
                // key leaves the achievements screen for 38 too.
                if (softRightPressed) {
                    transitionState = 2;
                    easeIndex = easeTable.length - 1;
                    nextScreen = 38;
                }
                break;
            // --------------------------------------------------------------  7
            case 7:
                // Pages through the wrapped text without wrap-around; at the first or last page
                // the key does nothing.
                if (downPressed) {
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                    }
                } else if (upPressed) {
                    if (pageIndex > 0) {
                        pageIndex--;
                    }
                }
                // Goes back to whichever screen opened this one, 3 or 9, with item 1 highlighted.
                if (softRightPressed) {
                    selectedIndex = 1;
                    transitionState = 2;
                    easeIndex = easeTable.length - 1;
                    nextScreen = returnScreen;
                }
                break;
            // -------------------------------------------------------------- 8
            // -------------------------------------------------------------- 9
            case 8:
            case 9: {
                // item indices of the options menu; -1 marks an item that is not shown
                int lastOpt = 0;
                int menuRestart = -1;
                int menuMap = -1;
                int menuMenu = -1;
                int menuMenu2 = -1;
                int optQuit = -1;
                // Item positions depend on the screen: on 9 in story mode they are restart 0, map
                // 1, menu 2, menu_2 3, music 4 (lastOpt 5); in arcade mode the map item is left
                // out, giving restart 0, menu 1, menu_2 2, music 3 (lastOpt 4); on 8 they are
                // music 0 and quit 1 (lastOpt 2).
                if (screenState == 9) {
                    lastOpt++;
                    menuRestart = 0;
                    if (!progress.arcadeMode) {
                        lastOpt++;
                        menuMap = 1;
                    }
                    menuMenu = lastOpt++;
                    menuMenu2 = lastOpt++;
                }
                int optMusic = lastOpt;
                lastOpt++;
                // optSounds shares the index of optMusic, so the one item toggles both the music
                // and the sound flag in the same press.
                int optSounds = optMusic;
                if (screenState != 9) {
                    lastOpt++;
                    optQuit = 1;
                }
                // Up and down wrap within 0 to lastOpt - 1, the item count just computed.
                if (upPressed) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else {
                        selectedIndex = lastOpt - 1;
                    }
                }
                if (downPressed) {
                    if (selectedIndex < lastOpt - 1) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                    }
                }
                // The right key reaches only the music and sound toggles below, since every other
                // branch also requires selectPressed; each break leaves the whole switch.
                if (selectPressed || rightPressed) {
                    if (selectedIndex == menuMenu2 && selectPressed) {
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        nextScreen = 7;
                        returnScreen = 9;
                        break;
                    }
                    if (selectedIndex == optQuit && selectPressed) {
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        nextScreen = 23;
                        pendingResult = 4;
                        pendingReturnScreen = screenState;
                        GameMidlet.localizer.loadInto("CNF3", messageBuffer);
                        break;
                    }
                    // Restart asks for confirmation; pendingResult 1 in arcade mode and 0 in story
                    // mode pick the restart path taken on screen 23.
                    if (selectedIndex == menuRestart && selectPressed) {
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        nextScreen = 23;
                        pendingResult = progress.arcadeMode ? 1 : 0;
                        pendingReturnScreen = screenState;
                        GameMidlet.localizer.loadInto("CNF1", messageBuffer);
                        break;
                    }
                    // Going to the map stops the sound first and confirms with pendingResult 3.
                    if (selectedIndex == menuMap && selectPressed) {
                        SoundPlayer.stop();
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        nextScreen = 23;
                        pendingResult = 3;
                        pendingReturnScreen = screenState;
                        GameMidlet.localizer.loadInto("CNF2", messageBuffer);
                        break;
                    }
                    if (selectedIndex == menuMenu && selectPressed) {
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        // In arcade mode the run is saved under "ARCADE" and the main menu opens
                        // with no confirmation; in story mode pendingResult 5 asks first.
                        if (progress.arcadeMode) {
                            selectedIndex = 1;
                            progress.saveGame("ARCADE", false);
                            nextScreen = 3;
                            break;
                        }
                        nextScreen = 23;
                        pendingResult = 5;
                        pendingReturnScreen = screenState;
                        GameMidlet.localizer.loadInto("CNF2", messageBuffer);
                        break;
                    }
                    // Toggling music also resets the volume to 75 and applies it; turning it off
                    // stops playback, and turning it on restarts the main tune only on screen 8,
                    // not on the pause screen 9.
                    if (selectedIndex == optMusic) {
                        MediaManager.musicEnabled = !MediaManager.musicEnabled;
                        MediaManager.musicVolume = 75;
                        MediaManager.setMusicVolume(75);
                        if (!MediaManager.musicEnabled) {
                            MediaManager.stopMusic();
                        }
                        if (MediaManager.musicEnabled && screenState != 9) {
                            media.resumeMainMusic();
                        }
                    }
                    if (selectedIndex == optSounds) {
                        MediaManager.soundEnabled = !MediaManager.soundEnabled;
                    }

                }
                // On 9 the right soft key resumes play: the player is reset and firstFrame set
                // before the switch to 20. On 8 it returns to the main menu with item 2
                // highlighted.
                if (softRightPressed) {
                    SoundPlayer.stop();
                    transitionState = 2;
                    easeIndex = easeTable.length - 1;
                    if (screenState == 9) {
                        progress.player.reset();
                        nextScreen = 20;
                        progress.firstFrame = true;
                    } else {
                        selectedIndex = 2;
                        nextScreen = 3;
                    }
                }
                // The left key toggles too, but reapplies the stored music volume instead of
                // forcing 75.
                if (leftPressed) {
                    if (selectedIndex == optMusic) {
                        MediaManager.musicEnabled = !MediaManager.musicEnabled;
                        MediaManager.setMusicVolume(MediaManager.musicVolume);
                    }
                    if (selectedIndex == optSounds) {
                        MediaManager.soundEnabled = !MediaManager.soundEnabled;
                    }
                }
                break;
            }
            // -------------------------------------------------------------- 10
            // -------------------------------------------------------------- 26
            // -------------------------------------------------------------- 27
            case 10:
            case 26:
            case 27:
                // The high-score screens pass the raw key code straight to the panel.
                listPanel.keyPressed(lastKeyCode);
                break;
            // -------------------------------------------------------------- 23
            case 23:
                // The right soft key (no) returns to the screen that asked; the left soft key
                // (yes) acts on pendingResult, which the asking handler set together with
                // pendingReturnScreen.
                if (softRightPressed) {
                    transitionState = 2;
                    easeIndex = easeTable.length - 1;
                    nextScreen = pendingReturnScreen;
                } else if (softLeftPressed) {
                    // 0 restarts the current story level on screen 14 after onStoryRestart.
                    if (pendingResult == 0) {
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        nextScreen = 14;
                        progress.onStoryRestart();
                    } else if (pendingResult == 1) {
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        nextScreen = 37;
                        if (progress == null) {
                            progress = new Level();
                            progress.initLevel();
                        }
                        progress.onArcadeRestart();
                    } else if (pendingResult == 2) {
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        nextScreen = 11;
                        if (progress == null) {
                            progress = new Level();
                            progress.initLevel();
                        }
                        progress.setInfoText(progress.chapter * 10 + progress.subLevel + (progress.world * 5));
                        progress.resetStory();
                        mapScrollOffset = 0;
                    } else if (pendingResult == 3) {
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        nextScreen = 11;
                        progress.setInfoText(progress.chapter * 10 + progress.subLevel + (progress.world * 5));
                    } else if (pendingResult == 5) {
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        nextScreen = 3;
                    } else if (pendingResult == 4) {
                        if (progress == null) {
                            progress = new Level();
                            progress.initLevel();
                        }
                        progress.resetStory();
                        mapScrollOffset = 0;
                        Level.deleteSavedGame("STATS");
                        progress.resetStats();
                        progress.chapter = 0;
                        progress.subLevel = 0;
                        progress.world = 0;
                        Level.levelCode = progress.world * 5 + progress.subLevel;
                        createListPanel();
                        listPanel.reset();
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        nextScreen = 3;
                    } else if (pendingResult == 6) {
                        GameMidlet.exit();
                    }
                }
                break;
            // -------------------------------------------------------------- 28
            // -------------------------------------------------------------- 32
            case 28:
            case 32:
                // Two-item menu: up or down flips the selection between 0 and 1.
                if (upPressed || downPressed) {
                    if (selectedIndex == 0) {
                        selectedIndex = 1;
                    } else {
                        selectedIndex = 0;
                    }
                }
                // Item 0 continues: from 28 it loads the saved arcade run (29), from 32 it opens
                // the map (11). Item 1 starts anew through the confirmation, with pendingResult 1
                // and CNF1 on 28 or pendingResult 2 and CNF2 on 32.
                if (selectPressed) {
                    if (selectedIndex == 0) {
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        if (screenState == 28) {
                            nextScreen = 29;
                        } else {
                            nextScreen = 11;
                        }
                        break;
                    } else if (selectedIndex == 1) {
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        nextScreen = 23;
                        if (screenState == 28) {
                            pendingResult = 1;
                            GameMidlet.localizer.loadInto("CNF1", messageBuffer);
                        } else {
                            pendingResult = 2;
                            GameMidlet.localizer.loadInto("CNF2", messageBuffer);
                        }
                        pendingReturnScreen = screenState;
                        break;
                    }
                }
                // Back uses the left soft key here, matching the BACK panel that paint draws on
                // the left for these screens.
                if (softLeftPressed) {
                    selectedIndex = 1;
                    transitionState = 2;
                    easeIndex = easeTable.length - 1;
                    nextScreen = 3;
                }
                break;
            // -------------------------------------------------------------- 33
            case 33:
                // Only one action per press because of the else-if chain; item 0 opens the text
                // screen 7 and item 1 screen 34.
                if (upPressed || downPressed) {
                    if (selectedIndex == 0) {
                        selectedIndex = 1;
                    } else {
                        selectedIndex = 0;
                    }
                } else if (selectPressed) {
                    if (selectedIndex == 0) {
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        nextScreen = 7;
                    } else if (selectedIndex == 1) {
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        nextScreen = 34;
                    }
                } else if (softRightPressed) {
                    // Returns to the main menu with item 3 highlighted, since switchScreen(3)
                    // keeps selectedIndex.
                    selectedIndex = 3;
                    transitionState = 2;
                    easeIndex = easeTable.length - 1;
                    nextScreen = 3;
                }
                break;
            // -------------------------------------------------------------- 34
            case 34:
                if (softRightPressed) {
                    selectedIndex = 3;
                    transitionState = 2;
                    easeIndex = easeTable.length - 1;
                    nextScreen = 3;
                }
                break;
            // -------------------------------------------------------------- 36
            case 36:
                // Language grid: the pressed cell number is column + row * 2, so row 1, column 1
                // gives 3 and picks "/fr/"; row 2 gives 4 and "/pt/".
                if (selectPressed) {
                    int activeButton = this.columnIndex + (this.rowIndex << 1);
                    if (activeButton == 0) {
                        Localizer.basePath = "/en/";
                    }
                    if (activeButton == 1) {
                        Localizer.basePath = "/de/";
                    }
                    if (activeButton == 2) {
                        Localizer.basePath = "/es/";
                    }
                    if (activeButton == 3) {
                        Localizer.basePath = "/fr/";
                    }
                    if (activeButton == 4) {
                        Localizer.basePath = "/pt/";
                    }
                    if (activeButton == 5) {
                        Localizer.basePath = "/en/";
                    }
                    // Every later cachedString call reads from the new path, so the menu Vectors
                    // are built only after it is set.
                    Localizer.stringsPath = Localizer.basePath + "m.cs";

                    selectedIndex = 0;

                    menuLabels = new Vector();
                    menuValues = new Vector();

                    // The order here fixes the indices used by the main menu handler: MENU_4 sits
                    // at index 2 and MENU_3 at index 3.
                    mainMenuItems = new Vector();
                    mainMenuItems.addElement(GameMidlet.localizer.cachedString("MENU_1"));
                    mainMenuItems.addElement(GameMidlet.localizer.cachedString("MENU_2"));
                    mainMenuItems.addElement(GameMidlet.localizer.cachedString("MENU_4"));
                    mainMenuItems.addElement(GameMidlet.localizer.cachedString("MENU_3"));
                    mainMenuCount = mainMenuItems.size();

                    statsMenuItems = new Vector();
                    statsMenuItems.addElement(GameMidlet.localizer.cachedString("STATS_ARCADE"));
                    statsMenuItems.addElement(GameMidlet.localizer.cachedString("STATS_STORY"));
                    statsMenuItems.addElement(GameMidlet.localizer.cachedString("ACHIEVEMENTS"));
                    statsMenuItems.addElement(GameMidlet.localizer.cachedString("RESET"));
                    statsMenuCount = statsMenuItems.size();

                    modeMenuItems = new Vector();
                    modeMenuItems.addElement(GameMidlet.localizer.cachedString("STORY_MODE"));
                    modeMenuItems.addElement(GameMidlet.localizer.cachedString("ARCADE_MODE"));
                    modeMenuItems.addElement(GameMidlet.localizer.cachedString("ACHIEVEMENTS"));
                    modeMenuItems.addElement(GameMidlet.localizer.cachedString("HIGHSCORE"));
                    extraMenuCount = modeMenuItems.size();

                    GameAssets.loadInitAssets();

                    // screenState is set directly, not through switchScreen, so no transition
                    // runs; run counts fadeTimer down by 30 per tick once the logo is fully
                    // revealed, about 67 ticks for 2000.
                    screenState = 1;
                    fadeTimer = 2000;
                    break;
                } else if (upPressed) {
                    // Rows wrap over 0 to 2 and columns over 0 to 1.
                    --rowIndex;
                    if (rowIndex < 0) {
                        rowIndex = 2;
                    }
                } else if (downPressed) {
                    ++rowIndex;
                    if (rowIndex > 2) {
                        rowIndex = 0;
                    }
                } else if (leftPressed) {
                    --columnIndex;
                    if (columnIndex < 0) {
                        columnIndex = 1;
                    }
                } else if (rightPressed) {
                    ++columnIndex;
                    if (columnIndex > 1) {
                        columnIndex = 0;
                    }
                }
                // Row 2 holds a single centred flag, so the column is forced to 0 after every key.
                if (rowIndex == 2) {
                    columnIndex = 0;
                }
                break;
            // -------------------------------------------------------------- 37
            case 37:
                // The arcade mode list does not wrap: the selection is clamped to 0 and
                // arcadeMenuCount - 1.
                if (upPressed) {
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }
                }
                if (downPressed) {
                    ++selectedIndex;
                    if (selectedIndex > arcadeMenuCount - 1) {
                        selectedIndex = arcadeMenuCount - 1;
                    }
                }
                // selectedIndex is passed later by switchScreen(16) to prepareArcade, so it must
                // still hold the chosen mode when the slide-out ends.
                if (selectPressed) {
                    startTransition(16);
                }
                if (softRightPressed) {
                    selectedIndex = 1;
                    transitionState = 2;
                    easeIndex = easeTable.length - 1;
                    nextScreen = 38;
                }
                break;
            // -------------------------------------------------------------- 38
            case 38:
                // Wrap-around over the extraMenuCount items of the mode list.
                if (upPressed) {
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        selectedIndex = extraMenuCount - 1;
                    }
                } else if (downPressed) {
                    ++selectedIndex;
                    if (selectedIndex > extraMenuCount - 1) {
                        selectedIndex = 0;
                    }
                } else if (softRightPressed) {
                    selectedIndex = 0;
                    transitionState = 2;
                    easeIndex = easeTable.length - 1;
                    nextScreen = 3;
                } else if (selectPressed) {
                    // Arcade goes to 28 (continue or new) when a saved "ARCADE" game is reported,
                    // otherwise straight to the mode choice 37.
                    if (selectedIndex == 1) {
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        nextScreen = (SoundPlayer.isSaved("ARCADE")) ? 28 : 37;
                    } else if (selectedIndex == 0) {
                        // Story always builds a fresh Level; with any completed level the
                        // continue/new menu 32 is shown, otherwise the map opens directly.
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        progress = new Level();
                        progress.initLevel();
                        nextScreen = (progress.countCompleted() > 0) ? 32 : 11;
                    } else if (selectedIndex == 2) {
                        if (progress == null) {
                            progress = new Level();
                        }
                        panelX = 0;
                        panelWidth = GameConfig.screenWidth - 2 * (GameAssets.btnBlueSprite.getWidth() + panelX);
                        GameMidlet.localizer.loadInto("TR0", messageBuffer);
                        Banner.show(messageBuffer.toString(), gridWidth - 2 * GameAssets.btnBlueSprite.getWidth(), 100, 0);
                        panelY = (GameConfig.screenHeight - (panelHeight + (2 * GameAssets.btnBlueSprite.getHeight()))) / 2;
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        nextScreen = 5;
                    } else if (selectedIndex == 3) {
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        nextScreen = 10;
                    }
                }
                break;
        }

        // keys handled only once the screen has finished sliding in
        if (easeIndex == 0) {
            switch (screenState) {
                // ------------------------------------------------------ 11
                case 11:
                    // A playable level starts with no slide-out: switchScreen(14) runs at once and
                    // the map scroll position is kept in the static mapScrollOffset.
                    if (selectPressed && progress.canPlaySelectedLevel()) {
                        GameAssets.unloadChatGui();
                        progress.selectLevel();
                        switchScreen(14);
                        mapScrollOffset = progress.scrollOffset;
                        return;
                    }
                    // The arrows move the map cursor first, and the info text is refreshed after
                    // every key so it always matches the cursor.
                    if (rightPressed) {
                        progress.stepHorizontal(false);
                    } else if (leftPressed) {
                        progress.stepHorizontal(true);
                    } else if (upPressed) {
                        progress.stepVertical(true);
                    } else if (downPressed) {
                        progress.stepVertical(false);
                    }
                    progress.setInfoText(progress.chapter * 10 + progress.subLevel + (progress.world * 5));
                    // Leaving for the main menu stores the scroll offset so switchScreen(11) can
                    // restore it next time.
                    if (softRightPressed) {
                        mapScrollOffset = progress.scrollOffset;
                        switchScreen(3);
                    }
                    // Left and right also cycle pickedChapter over 0 to 4 and reset pickedLevel to
                    // 0.
                    if (leftPressed) {
                        if (progress.pickedChapter > 0) {
                            progress.pickedChapter--;
                        } else {
                            progress.pickedChapter = 4;
                        }
                        progress.pickedLevel = 0;
                    }
                    if (rightPressed) {
                        if (progress.pickedChapter < 4) {
                            progress.pickedChapter++;
                        } else {
                            progress.pickedChapter = 0;
                        }
                        progress.pickedLevel = 0;
                        return;
                    }
                    break;
                // ------------------------------------------------------ 12
                case 12:
                    // Level picker: left and right cycle pickedLevel over 0 to 9 with wrap-around,
                    // and the left soft key returns to the map.
                    if (softLeftPressed) {
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        nextScreen = 11;
                        return;
                    } else if (leftPressed) {
                        if (progress.pickedLevel > 0) {
                            progress.pickedLevel--;
                        } else {
                            progress.pickedLevel = 9;
                        }
                        return;
                    } else if (rightPressed) {
                        if (progress.pickedLevel < 9) {
                            progress.pickedLevel++;
                        } else {
                            progress.pickedLevel = 0;
                        }
                        return;
                    } else if (selectPressed) {
                        // With the bonus earned the select key opens screen 13 instead of a level.
                        if (progress.bonusEarned) {
                            transitionState = 2;
                            easeIndex = easeTable.length - 1;
                            nextScreen = 13;
                            return;
                        }
                        // The level index is pickedChapter * 10 + pickedLevel, so chapter 2, level
                        // 3 reads slot 23; only a slot holding 0 starts the level.
                        if (progress.unlocked[progress.pickedChapter * 10 + progress.pickedLevel] == 0) {
                            switchScreen(14);
                        }
                        return;
                    }
                    break;
                // ------------------------------------------------------ 13
                case 13:
                    // Select or the left soft key returns to the picker; any other key does
                    // nothing.
                    if (!selectPressed && !softLeftPressed) {
                        break;
                    }
                    transitionState = 2;
                    easeIndex = easeTable.length - 1;
                    nextScreen = 12;
                    return;
                // ------------------------------------------------------ 14
                // ------------------------------------------------------ 16
                case 14:
                case 16:
                    // Select on 16 moves on to 17. On 14 certain level numbers show a help text
                    // first on screen 39: 0, 10, 20, 30 and 40 load INSTRUCTION_1 to 5, 35 loads
                    // CLEARBALL and 5 loads POINTER; any other level goes to 15.
                    if (selectPressed) {
                        if (screenState == 16) {
                            startTransition(17);
                        }
                        if (screenState == 14) {
                            int cur = progress.currentLevel;
                            if (cur == 0) {
                                GameMidlet.localizer.loadInto("INSTRUCTION_1", messageBuffer);
                                startTransition(39);
                                return;
                            }
                            if (cur == 10) {
                                GameMidlet.localizer.loadInto("INSTRUCTION_2", messageBuffer);
                                startTransition(39);
                                return;
                            }
                            if (cur == 20) {
                                GameMidlet.localizer.loadInto("INSTRUCTION_3", messageBuffer);
                                startTransition(39);
                                return;
                            }
                            if (cur == 30) {
                                GameMidlet.localizer.loadInto("INSTRUCTION_4", messageBuffer);
                                startTransition(39);
                                return;
                            }
                            if (cur == 40) {
                                GameMidlet.localizer.loadInto("INSTRUCTION_5", messageBuffer);
                                startTransition(39);
                                return;
                            }
                            if (cur == 35) {
                                GameMidlet.localizer.loadInto("CLEARBALL", messageBuffer);
                                startTransition(39);
                                return;
                            }
                            if (cur == 5) {
                                GameMidlet.localizer.loadInto("POINTER", messageBuffer);
                                startTransition(39);
                                return;
                            }
                            startTransition(15);
                        }
                        return;
                    } else if (downPressed) {
                        if (pageIndex < pageCount - 1) {
                            pageIndex++;
                            return;
                        }
                    } else if (upPressed) {
                        if (pageIndex > 0) {
                            pageIndex--;
                            return;
                        }
                    }
                    break;
                // -------------------------------------------------- 15
                // -------------------------------------------------- 17
                case 15:
                // Keys are ignored on these two screens.
                case 17:
                    return;
                // ------------------------------------------------------ 18
                // ------------------------------------------------------ 20
                case 18:
                case 20:
                    // During play the right soft key pauses at once, without a slide-out, and down
                    // calls checkObjective.
                    if (softRightPressed) {
                        switchScreen(9);
                    } else if (downPressed) {
                        progress.checkObjective();
                    }
                    // Key 1 cycles Level.aimLine through 0, 1, 2 and back to 0.
                    if (key1Pressed) {
                        Level.aimLine++;
                        if (Level.aimLine > 2) {
                            Level.aimLine = 0;
                            return;
                        }
                    }
                    break;
                // ------------------------------------------------------ 19
                case 19:
                    // Game over: the high-score table for the played mode is built; a qualifying
                    // score is inserted and the entry screen 26 opens, otherwise the panel is
                    // dropped and the main menu opens.
                    if (softRightPressed) {
                        createListPanel();
                        listPanel.tableIndex = progress.mode;
                        if (listPanel.qualifies(progress.player.score)) {
                            listPanel.insertScore(progress.player.score);
                            switchScreen(26);
                            return;
                        }
                        listPanel = null;
                        GameUtil.release();
                        switchScreen(3);
                        return;
                    }
                    break;
                // ------------------------------------------------------ 21
                // ------------------------------------------------------ 22
                case 21:
                case 22:
                    // On 21 without the bonus, advanceLevel is called for every key that reaches
                    // this screen before the soft keys are checked.
                    if (screenState == 21 && !progress.bonusEarned) {
                        progress.advanceLevel();
                    }
                    if (softRightPressed) {
                        // On 21 with the bonus earned, all 50 medals 0 and a new unlock of
                        // achievement 11 open the achievement screen 24; otherwise the win
                        // sequence 30 follows.
                        if (screenState == 21 && progress.bonusEarned) {
                            if (progress.countMedals(0) == 50 && progress.unlockAchievement(11)) {
                                switchScreen(24);
                                return;
                            }
                            switchScreen(30);
                        } else {
                            // Otherwise the right soft key plays on: screen 22 restarts the failed
                            // level with onStoryRestart, and both go to 14.
                            if (screenState == 22) {
                                progress.onStoryRestart();
                            }
                            switchScreen(14);
                        }
                    }
                    // The left soft key opens the map, except on 21 with the bonus earned.
                    if (softLeftPressed && (screenState != 21 || !progress.bonusEarned)) {
                        switchScreen(11);
                        return;
                    }
                    break;
                // ------------------------------------------------------ 24
                case 24:
                    // Achievement popup: up and down page its text and repaint at once.
                    if (upPressed) {
                        if (pageIndex > 0) {
                            pageIndex--;
                            repaintNow();
                        }
                    }
                    if (downPressed) {
                        if (pageIndex < pageCount - 1) {
                            pageIndex++;
                            repaintNow();
                        }
                    }
                    // Closing it clears achievementPending; with the bonus earned the win sequence
                    // follows, otherwise play resumes on 20 with the player reset and firstFrame
                    // set.
                    if (softRightPressed) {
                        transitionState = 2;
                        easeIndex = easeTable.length - 1;
                        progress.achievementPending = false;
                        if (progress.bonusEarned) {
                            nextScreen = 30;
                            return;
                        }
                        progress.player.reset();
                        nextScreen = 20;
                        progress.firstFrame = true;
                    }
                    break;
                // ------------------------------------------------------ 30
                case 30:
                    // The closing text depends on whether all 50 levels carry medal 0; it is
                    // placed in the Banner before screen 31 shows it.
                    if (softRightPressed) {
                        if (progress.countMedals(0) != 50) {
                            Banner.show(GameMidlet.localizer.readString("WIN_GAME_1"), GameAssets.chatTileCount * GameAssets.chatTileWidth, GameAssets.chatHeight, 0);
                        } else {
                            Banner.show(GameMidlet.localizer.readString("WIN_GAME_2"), GameAssets.chatTileCount * GameAssets.chatTileWidth, GameAssets.chatHeight, 0);
                        }
                        GameMidlet.gameScreen.switchScreen(31);
                        return;
                    }
                    break;
                // ------------------------------------------------------ 31
                case 31:
                    // Leaving the final stats drops the high-score panel before returning to the
                    // main menu.
                    if (softRightPressed) {
                        listPanel = null;
                        GameUtil.release();
                        switchScreen(3);
                        return;
                    }
                    break;
                // ------------------------------------------------------ 39
                case 39:
                    // Select starts the level through 15; up and down page the help text.
                    if (selectPressed) {
                        startTransition(15);
                    }
                    if (downPressed) {
                        if (pageIndex < pageCount - 1) {
                            pageIndex++;
                            return;
                        }
                    } else if (upPressed) {
                        if (pageIndex > 0) {
                            pageIndex--;
                            return;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Clears the keyMask bits of the released key. The diagonal number keys 1, 3, 7 and 9 clear
     * the two directions they stand between, and keyHeld goes false; the per-press flags are not
     * recomputed, so they keep their values until the next keyPressed or resetKeys.
     */
    protected final void keyReleased(int k) {
        lastKeyAction = 9999;
        if (!isLeftSoftKey(k) && !isRightSoftKey(k)) {
            lastKeyAction = this.getGameAction(k);
        }
        if (k == Canvas.KEY_NUM9) {
            keyMask &= ~(GameCanvas.DOWN_PRESSED | GameCanvas.RIGHT_PRESSED);
        } else if (k == Canvas.KEY_NUM3) {
            keyMask &= ~(GameCanvas.RIGHT_PRESSED | GameCanvas.UP_PRESSED);
        } else if (k == Canvas.KEY_NUM7) {
            keyMask &= ~(GameCanvas.DOWN_PRESSED | GameCanvas.LEFT_PRESSED);
        } else if (k == Canvas.KEY_NUM1) {
            keyMask &= ~(GameCanvas.LEFT_PRESSED | GameCanvas.UP_PRESSED);
        } else if (k == Canvas.KEY_NUM8 || lastKeyAction == Canvas.DOWN) {
            keyMask &= ~GameCanvas.DOWN_PRESSED;
        } else if (k == Canvas.KEY_NUM2 || lastKeyAction == Canvas.UP) {
            keyMask &= ~GameCanvas.UP_PRESSED;
        } else if (k == Canvas.KEY_NUM4 || lastKeyAction == Canvas.LEFT) {
            keyMask &= ~GameCanvas.LEFT_PRESSED;
        } else if (k == Canvas.KEY_NUM6 || lastKeyAction == Canvas.RIGHT) {
            keyMask &= ~GameCanvas.RIGHT_PRESSED;
        } else if (k == Canvas.KEY_NUM5 || lastKeyAction == Canvas.FIRE) {
            keyMask &= ~GameCanvas.FIRE_PRESSED;
        }
        keyHeld = false;
        // The high-score screens are told a key went up.
        switch (screenState) {
            case 10:
            case 26:
            case 27:
                HighScores.releaseInput();
        }
    }

    // ------------------------ Main Loop -----------------------------
    public final void run() {
        // Runs on the thread made by startGame until loopThread is changed; yield gives other
        // threads time because the loop does not sleep.
        while (loopThread == Thread.currentThread()) {
            Thread.yield();

            // A tick happens at most every 30 ms; lastFrameTime is updated only inside the next
            // check, so while another Displayable is shown no tick runs and frameCount stands
            // still.
            if (System.currentTimeMillis() - lastFrameTime >= 30) {
                if (Display.getDisplay(GameMidlet.instance).getCurrent() == this) {
                    switch (screenState) {
                        // Logo screen: after the reveal reaches the logo width, fadeTimer counts
                        // down 30 per tick, and then the screen moves to the sound question
                        // directly.
                        case 1:
                            if (logoReveal >= GameAssets.logoImage.getWidth()) {
                                if (fadeTimer > 0) {
                                    fadeTimer -= 30;
                                } else {
                                    screenState = 2;
                                }
                            }
                            this.repaint();
                            break;
                        case 11:
                            Level map = progress; // a key leaving the map may release it meanwhile
                            if (map != null) {
                                map.updateMap();
                            }
                            this.repaint();
                            break;
                        case 18:
                        case 20:
                            // Play logic runs once per tick; a pending achievementDelay counts
                            // down in the same 30 ms steps and opens screen 24 when it reaches 0
                            // or below.
                            progress.updateGame();
                            if (achievementDelay > 0) {
                                achievementDelay -= 30;
                                if (achievementDelay <= 0) {
                                    switchScreen(24);
                                    achievementDelay = 0;
                                }
                            }
                            this.repaint();
                            break;
                        // Initial loading: loads the logo and sprites and creates the Level and
                        // particle effects; when the logo cannot be loaded the language and logo
                        // screens are skipped and the sound question follows.
                        case 25:
                            GameAssets.logoImage = GameUtil.loadImage("/l.png");
                            GameAssets.loadSlotSprites();
                            GameAssets.loadObjectSprites();
                            progress = new Level();
                            bubbles = new ParticleEffects();
                            bubbles.init();
                            if (GameAssets.logoImage == null) {
                                screenState = 2;
                            } else {
                                GameAssets.loadLangSprites();
                                screenState = 36;
                            }
                            // repaintNow blocks until paint has run, so the new screen is drawn
                            // before the next tick.
                            repaintNow();
                            break;
                        case 37:
                        case 38:
                            this.repaint();
                            break;
                        default:
                            this.repaint();
                    }
                    // frameCount drives the time-based animations, such as the logo wave and the
                    // circling trophies on screen 30.
                    lastFrameTime = System.currentTimeMillis();
                    frameCount++;
                }
            }
        }
    }

    // --------------------------------------------------------------- Utility
    final void clearFloatingTexts() {
        // Resets the x array with IntList.clear and restarts the live count at 0.
        IntList.clear(floatTextX);
        floatTextCount = 0;
    }

    // a slot whose x is -1979 is free
    final void addFloatingText(int x, int y, int count, int mult) {
        // Takes the highest-numbered free slot of the five; when none is free the text is dropped.
        for (int i = floatTextX.length - 1; i >= 0; --i) {
            if (floatTextX[i] == IntList.FREE) {
                floatTextX[i] = x;
                // y is kept in quarter pixels: drawFloatingTexts draws at y >> 2 and subtracts 2
                // per frame, so over the 30-frame life a text rises 15 pixels.
                floatTextY[i] = y << 2;
                floatTextLife[i] = 30;
                floatTextSmall[i] = true;

                // timeBuffer is shared scratch space and is overwritten here; count 3 and mult 2
                // give "3x2".
                timeBuffer.setLength(0);
                timeBuffer.append(count);
                timeBuffer.append("x");
                timeBuffer.append(mult);
                floatTextStrings[i] = timeBuffer.toString();

                // Must run while timeBuffer still holds this text, because the width is taken from
                // its length.
                layoutFloatingText(i);

                floatTextCount++;
                return;
            }
        }
    }

    /**
     * num 150 gives "150" drawn with the nmsy glyph image; num -5 gives "x-5" drawn with the nmsr
     * image, since floatTextSmall is true only for num >= 0.
     */
    final void addFloatingNumber(int x, int y, int num) {
        for (int i = floatTextX.length - 1; i >= 0; --i) {
            if (floatTextX[i] == IntList.FREE) {
                floatTextX[i] = x;
                floatTextY[i] = y << 2;
                floatTextLife[i] = 30;
                floatTextSmall[i] = (num >= 0);

                timeBuffer.setLength(0);
                if (num < 0) {
                    timeBuffer.append("x");
                }
                timeBuffer.append(num);
                floatTextStrings[i] = timeBuffer.toString();

                layoutFloatingText(i);

                floatTextCount++;
                return;
            }
        }
    }

    /**
     * Same slot rules as addFloatingText; num 4 gives "x4".
     */
    final void addFloatingMultiplier(int x, int y, int num) {
        for (int i = floatTextX.length - 1; i >= 0; --i) {
            if (floatTextX[i] == IntList.FREE) {
                floatTextX[i] = x;
                floatTextY[i] = y << 2;
                floatTextLife[i] = 30;
                floatTextSmall[i] = true;

                timeBuffer.setLength(0);
                timeBuffer.append("x");
                timeBuffer.append(num);
                floatTextStrings[i] = timeBuffer.toString();

                layoutFloatingText(i);

                floatTextCount++;
                return;
            }
        }
    }

    /**
     * Glyph width is the image width split into 11, one cell per character of the set
     * drawFloatingTexts selects. The text is pulled left so its right edge stays 3 pixels inside
     * the screen: width 240, glyph 10, "150" at x 220 needs 30, 250 exceeds 237, so x becomes 207.
     * The left edge is not clamped.
     */
    private void layoutFloatingText(int i) {
        int w = (floatTextSmall[i] ? GameAssets.nmsyImage.getWidth() : GameAssets.nmsrImage.getWidth()) / 11;
        int tw = timeBuffer.length() * w;
        int maxX = GameConfig.screenWidth - 3;
        if (tw + floatTextX[i] > maxX) {
            floatTextX[i] = maxX - tw;
        }
    }

    final void drawFloatingTexts(Graphics g) {
        // This 11-character order must match the glyph cells assumed by layoutFloatingText.
        Localizer.glyphChars = "1234567890x";
        for (int i = floatTextX.length - 1; i >= 0; --i) {
            if (floatTextX[i] == IntList.FREE) {
                continue;
            }

            int a = floatTextX[i];
            int b = floatTextY[i];

            // Every drawn frame also moves the text up half a pixel and shortens its life, so the
            // animation speed follows the paint rate.
            Localizer.drawImageText(g, (floatTextSmall[i] ? GameAssets.nmsyImage : GameAssets.nmsrImage),
                    floatTextStrings[i], a, b >> 2);
            floatTextY[i] -= 2;
            floatTextLife[i]--;
            // A text whose life runs out frees its slot and lowers the count.
            if (floatTextLife[i] <= 0) {
                floatTextX[i] = IntList.FREE;
                floatTextCount--;
            }
        }
    }

    final void clearSpriteEffects() {
        IntList.clear(spriteEffectX);
    }

    final void addSpriteEffect(int x, int y, Sprite spr) {
        // All slots are cleared first, so a new effect replaces any running one.
        IntList.clear(spriteEffectX);

        // The strip of all frames laid side by side is centred on the screen: 4 frames of width 20
        // on a 240 screen start at x 80.
        int sx = (GameConfig.screenWidth - spr.getRawFrameCount() * spr.getWidth()) / 2;
        int sy = (GameConfig.screenHeight - spr.getHeight()) / 2;

        for (int i = spriteEffectX.length - 1; i >= 0; --i) {
            if (spriteEffectX[i] == IntList.FREE) {
                spriteEffectX[i] = sx;
                spriteEffectY[i] = sy;
                spriteEffectTimer[i] = spriteEffectLife;
                spriteEffects[i] = spr;
                return;
            }
        }
    }

    /**
     * Draws each live effect as a row of all its frames, each lifted by GameUtil.sin of a running
     * phase divided by 80, which makes the row wave while the timer runs down.
     */
    final void drawSpriteEffects(Graphics g) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        for (int i = spriteEffectX.length - 1; i >= 0; --i) {
            if (spriteEffectX[i] == IntList.FREE) {
                continue;
            }

            int x = spriteEffectX[i];
            int y = spriteEffectY[i];
            Sprite spr = spriteEffects[i];
            int n = spr.getRawFrameCount();
            // The phase starts from the remaining timer scaled against spriteEffectLife with 360
            // as the scale, and each next frame adds incy, so neighbouring frames sit at different
            // points of the wave.
            int incy = GameConfig.scaleByRatio(1, 7, 360);
            int ny = GameConfig.scaleByRatio(spriteEffectTimer[i], spriteEffectLife, 360);

            for (int j = 0; j < n; j += 1) {
                spr.setFrame(j);
                spr.setPosition(x, y + GameUtil.sin(ny) / 80);
                spr.paint(g);
                x += spr.getWidth();
                ny += incy;
            }

            // The slot is freed when the timer reaches 0, after spriteEffectLife drawn frames.
            spriteEffectTimer[i]--;
            if (spriteEffectTimer[i] <= 0) {
                spriteEffectX[i] = IntList.FREE;
            }
        }
    }

    /**
     * serviceRepaints waits until the queued paint has finished, unlike repaint alone.
     */
    public final void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Draws the screen named by screenState; each branch that runs a transition calls
     * advanceTransition once, so transitions advance one easeTable step per painted frame.
     */
    public final void paint(Graphics g) {
        int ch = this.getHeight();
        // screenHeight only grows, keeping the greatest height the canvas has reported.
        if (ch > screenHeight) {
            screenHeight = ch;
        }

        if (screenState == 25) {
            g.setColor(0);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }

        // While loading, only a four-frame spinner is drawn in the bottom-right corner and the
        // screen below is left as it was; if the spinner sprite is not loaded yet, nothing is
        // drawn.
        if (loading) {
            Sprite slSprite = GameAssets.slSprite;
            if (slSprite == null) {
                needsRepaint = true;
                return;
            }

            // Frames cycle 0, 1, 2, 3, 0 with one step per paint.
            if (animFrame < 3) {
                ++animFrame;
            } else {
                animFrame = 0;
            }

            slSprite.setFrame(animFrame);
            slSprite.setPosition(GameConfig.screenWidth - 5 - GameAssets.slWidth, GameConfig.screenHeight - 5 - GameAssets.slHeight);
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            slSprite.paint(g);
            needsRepaint = true;
            Log.debug("paint() - out [loading]");
            return;
        }

        // needsRepaint is cleared while a screen is drawn and set again at the end of the method.
        if (!needsRepaint) {
            return;
        }

        needsRepaint = false;
        int transitionProgress = 0;

        switch (screenState) {
            // --------------------------------------------------------------  1
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

                if (GameAssets.logoImage != null) {
                    int x = (GameConfig.screenWidth - GameAssets.logoImage.getWidth()) / 2;
                    int y = (GameConfig.screenHeight - GameAssets.logoImage.getHeight()) / 2;

                    // The clip opens a band 5 pixels left of the logo and logoReveal + 10 wide, so
                    // the logo appears from the left as logoReveal grows.
                    g.setClip(x - 5, y, logoReveal + 10, GameConfig.screenHeight);
                    for (int i = 0; i < GameAssets.logoImage.getHeight(); i++) {
                        // Each one-pixel row is shifted sideways by a value derived from
                        // GameUtil.sin of row * 2 + 4 * frameCount, so the shift changes from row
                        // to row and from frame to frame and the logo waves.
                        g.drawRegion(GameAssets.logoImage, 0, i, GameAssets.logoImage.getWidth(), 1, Sprite.TRANS_NONE,
                                x + GameConfig.scaleByRatio(GameUtil.sin((i << 1) + 4L * frameCount), 255, 3), y + i, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

                    // Every 10 pixels of reveal, bubbles spawn along the reveal edge, one every 13
                    // rows; a 100-pixel logo gets spawns at reveal 0, 10, ... 90.
                    if (logoReveal % 10 == 0) {
                        if (logoReveal < GameAssets.logoImage.getWidth()) {
                            for (int i = 0, ystep = 13; i < GameAssets.logoImage.getHeight(); i += ystep) {
                                bubbles.spawn(x + logoReveal, y + i + GameUtil.randomInt(2), 5);
                            }
                        }
                    }

                    // The reveal grows 5 pixels per paint and stops at the logo width, which run
                    // uses to start the fade countdown.
                    if (logoReveal < GameAssets.logoImage.getWidth()) {
                        logoReveal += 5;
                    }

                    bubbles.draw(g);
                }
                break;
            // --------------------------------------------------------------  2
            case 2:
                // initLayout must run before rowHeight and the other layout sizes are used by the
                // panels below.
                this.initLayout();
                g.setColor(0);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                g.setColor(15262930);
                this.drawCenteredPanel(g, GameAssets.btnYellowSprite, GameMidlet.localizer.cachedString("ASKMUSIC"), 5);
                g.setColor(15262930);
                this.drawLeftPanel(g, GameAssets.btnGreenSprite, GameMidlet.localizer.cachedString("YES"), 1);
                this.drawRightPanel(g, GameAssets.btnRedSprite, GameMidlet.localizer.cachedString("NO"), 4);
                this.advanceTransition();
                break;
            // --------------------------------------------------------------  3
            case 3: {
                drawBackground(g);
                this.initLayout();
                g.setColor(16711680);
                Sprite ms = GameAssets.btnYellowSprite;
                // The rows, each rowHeight + 3 apart, are centred vertically as a block.
                int y = (GameConfig.screenHeight - mainMenuCount * (rowHeight + 3)) / 2;
                int color = 0;

                for (int i = 0; i < mainMenuCount; i++) {
                    // Sprite and colour are chosen per row index; indices 4 to 6 are covered as
                    // well, so the menu can hold up to seven rows.
                    switch (i) {
                        case 0:
                            ms = GameAssets.btnPurpleAltSprite;
                            break;
                        case 1:
                            ms = GameAssets.btnPurpleSprite;
                            break;
                        case 2:
                            ms = GameAssets.btnYellowSprite;
                            break;
                        case 3:
                            ms = GameAssets.btnBlueSprite;
                            break;
                        case 4:
                            ms = GameAssets.btnRedSprite;
                            break;
                        case 5:
                            ms = GameAssets.btnGreenSprite;
                            break;
                        case 6:
                            ms = GameAssets.btnPurpleAltSprite;
                            break;
                    }

                    switch (i) {
                        case 0:
                            color = 3;
                            break;
                        case 1:
                            color = 2;
                            break;
                        case 2:
                            color = 5;
                            break;
                        case 3:
                            color = 0;
                            break;
                        case 4:
                            color = 4;
                            break;
                        case 5:
                            color = 1;
                            break;
                        case 6:
                            color = 3;
                            break;
                    }
                    int itemY = y + i * (rowHeight + 3);
                    drawMenuItem(g, leftMargin, itemY, ms, mainMenuItems.elementAt(i).toString(), i, color);
                }

                this.advanceTransition();

                // The corner image is drawn through a clip of its own size at the bottom-right
                // corner.
                g.setClip(GameConfig.screenWidth - GameAssets.offWidth, GameConfig.screenHeight - GameAssets.offHeight,
                        GameAssets.offWidth, GameAssets.offHeight);
                g.drawImage(GameAssets.offImage,
                        GameConfig.screenWidth - GameAssets.offWidth,
                        GameConfig.screenHeight - GameAssets.offHeight,
                        0);
                break;
            }
            // --------------------------------------------------------------  4
            case 4: {
                drawBackground(g);
                g.setColor(16711680);
                int numItems = statsMenuCount;
                Sprite ms = GameAssets.btnYellowSprite;
                // Every stats row uses the yellow sprite and colour 5.
                int y = (GameConfig.screenHeight - numItems * (rowHeight + 3)) / 2;

                for (int i = 0; i < numItems; i++) {
                    int itemY = y + i * (rowHeight + 3);
                    drawMenuItem(g, leftMargin, itemY, ms, statsMenuItems.elementAt(i).toString(), i, 5);
                }

                this.drawRightPanel(g, GameAssets.btnRedSprite, GameMidlet.localizer.cachedString("BACK"), 4);
                this.advanceTransition();
                break;
            }
            // --------------------------------------------------------------  5
            case 5: {
                drawBackground(g);
                // Achievement grid: cells are trophy-sized and the panel adds one border sprite
                // height above and below.
                int cellHeight = GameAssets.trophyHeight;
                int gridPanelHeight = 2 * GameAssets.btnRedSprite.getHeight() + rowCount * cellHeight;
                int px = (GameConfig.screenWidth - this.gridWidth) / 2;
                // The grid panel ends at the vertical centre of the screen and its description
                // panel starts below that.
                int y = GameConfig.screenHeight / 2 - gridPanelHeight;
                g.setColor(15262930);
                transitionProgress = 0;

                // During a transition the panel is shifted up by its bottom edge minus the eased
                // share of it, so it drops in from above.
                if (this.transitionState != 0) {
                    transitionProgress = -(y + gridPanelHeight)
                            + GameConfig.scaleByRatio(easeTable[easeIndex], 100, y + gridPanelHeight);
                }

                drawNineSlicePanel(g, GameAssets.btnYellowSprite, px, y + transitionProgress, this.gridWidth, gridPanelHeight, 5);

                if (this.transitionState == 0) {
                    int tx = px + GameAssets.btnRedSprite.getWidth();
                    int ty = y + GameAssets.btnRedSprite.getHeight();
                    Sprite sprite = GameAssets.trophySprite;
                    // At most 12 cells are drawn even when rows * columns is larger; an earned
                    // trophy shows its own frame, otherwise a grey square, and the frame overlay
                    // marks the selected cell.
                    int remaining = 12;

                    for (int i = 0; i < rowCount && remaining > 0; i++) {
                        for (int ci = 0; ci < columnCount && remaining > 0; remaining--, ci++) {
                            int idx = i * columnCount + ci;
                            if (progress.achievements[idx] > 0) {
                                sprite.setFrame(idx);
                                sprite.setPosition(tx, ty);
                                sprite.paint(g);
                            } else {
                                g.drawImage(GameAssets.btnSqrGrImage, tx, ty, Graphics.TOP | Graphics.LEFT);
                            }

                            if (selectedIndex == idx) {
                                g.drawImage(GameAssets.btnSqrFrImage, tx, ty, Graphics.TOP | Graphics.LEFT);
                            }

                            tx += GameAssets.trophyWidth;
                        }
                        tx = px + GameAssets.btnRedSprite.getWidth();
                        ty += cellHeight;
                    }
                }

                // Works out how much description text fits between the grid and the footer.
                int textY = y + (gridPanelHeight + 5);
                transitionProgress = 0;
                int mbSize = Banner.lineCount();
                int borders = GameAssets.btnRedSprite.getHeight() << 1;
                int lineHeight = Banner.lineHeight();
                int mbHeight;

                // When the text does not fit, the loop lowers the line count until it does. tot is
                // taken before the decrement, so mbSize + 1 lines fit. With borders 20, line
                // height 10, 8 lines and 70 pixels, tot runs 100, 90, 80, 70, giving 5 lines per
                // page and 2 pages.
                if (borders + lineHeight * mbSize > GameConfig.screenHeight - this.footerHeight - textY) {
                    int tot;

                    do {
                        tot = borders + lineHeight * mbSize;
                        mbSize--;
                    } while (tot > GameConfig.screenHeight - this.footerHeight - textY);

                    mbHeight = tot;
                    this.linesPerPage = mbSize + 1;
                    pageCount = Banner.lineCount() / linesPerPage;
                    pageCount += ((Banner.lineCount() % linesPerPage > 0) ? 1 : 0);
                } else {
                    mbHeight = borders + lineHeight * Banner.lineCount();
                }

                if (this.transitionState != 0) {
                    transitionProgress = -(textY + this.panelHeight)
                            + GameConfig.scaleByRatio(easeTable[easeIndex], 100, textY + this.panelHeight);
                }

                g.setColor(15262930);

                // A locked achievement shows AC_LOCKED in a single row; an earned one shows its
                // description panel.
                if (progress.achievements[selectedIndex] == 0) {
                    drawNineSlicePanel(g, GameAssets.btnYellowSprite, px, textY - transitionProgress, this.gridWidth, this.rowHeight, 5);

                    if (this.transitionState == 0) {
                        g.setColor(77105);
                        int tx = px + GameAssets.btnRedSprite.getWidth();
                        g.setClip(tx, 0, GameConfig.screenWidth - (tx << 1), GameConfig.screenHeight);
                        Localizer.setFontSize(GameConfig.menuFontSize);
                        Localizer.drawCentered(GameMidlet.localizer.cachedString("AC_LOCKED"), textY - transitionProgress + textBaseline, g, 0);
                    }
                } else {
                    drawNineSlicePanel(g, GameAssets.btnYellowSprite, px, textY - transitionProgress, this.gridWidth, mbHeight, 5);
                }

                // Scroll arrows appear only when there is more than one page: the up arrow after
                // the first page and the down arrow before the last.
                if (this.transitionState == 0 && progress.achievements[selectedIndex] > 0) {
                    GameAssets.btnBlueSprite.getWidth();
                    int dh = GameAssets.btnBlueSprite.getHeight();
                    g.setColor(5261894);
                    Banner.draw(g, textY + dh);
                    if (this.pageCount > 1) {
                        int sx = GameAssets.btnRedSprite.getWidth();
                        Sprite arrow = GameAssets.scrollArrowSprite;

                        if (pageIndex > 0) {
                            arrow.setFrame(0);
                            arrow.setPosition(px + sx + (this.panelWidth - arrow.getWidth()) / 2, textY);
                            arrow.paint(g);
                        }

                        if (pageIndex < pageCount - 1) {
                            arrow.setFrame(1);
                            arrow.setPosition(px + sx + (this.panelWidth - arrow.getWidth()) / 2,
                                    textY + mbHeight - arrow.getHeight());
                            arrow.paint(g);
                        }
                    }
                }

                this.drawRightPanel(g, GameAssets.btnRedSprite, GameMidlet.localizer.cachedString("BACK"), 4);
                this.advanceTransition();
                break;
            }
            // --------------------------------------------------------------  6
            case 6:
                // drawVictoryPanel draws its own background and the star row; the BACK panel is
                // drawn after advanceTransition.
                this.drawVictoryPanel(g);
                this.advanceTransition();
                this.drawLeftPanel(g, GameAssets.btnRedSprite, GameMidlet.localizer.cachedString("BACK"), 4);
                break;
            // --------------------------------------------------------------  7
            case 7: {
                drawBackground(g);
                this.initLayout();

                // Full-height text panel above the footer row; during a transition it hangs above
                // the screen by h minus the eased share.
                int h = GameConfig.screenHeight - rowHeight;
                transitionProgress = 0;

                if (this.transitionState != 0) {
                    transitionProgress = 0 - (h - GameConfig.scaleByRatio(easeTable[easeIndex], 100, h));
                }

                g.setColor(15262930);
                drawNineSlicePanel(g, GameAssets.btnBlueSprite, 0, transitionProgress, GameConfig.screenWidth, h, 0);
                this.drawRightPanel(g, GameAssets.btnBlueSprite, GameMidlet.localizer.cachedString("BACK"), 0);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

                if (this.transitionState == 0) {
                    int dw = GameAssets.btnBlueSprite.getWidth();
                    int dh = GameAssets.btnBlueSprite.getHeight();
                    // The first line of the page is pageIndex * linesPerPage, using the values
                    // layoutText computed for this text.
                    int startLine = pageIndex * linesPerPage;
                    textWrapper.drawPage(this.textLines, startLine, dw, dh,
                            this.panelWidth, this.panelHeight, g);

                    if (this.pageCount > 1) {
                        Sprite arrow = GameAssets.pageArrowSprite;

                        if (pageIndex > 0) {
                            arrow.setFrame(0);
                            arrow.setPosition((GameConfig.screenWidth - arrow.getWidth()) / 2, 0);
                            arrow.paint(g);
                        }

                        if (pageIndex < pageCount - 1) {
                            arrow.setFrame(1);
                            arrow.setPosition((GameConfig.screenWidth - arrow.getWidth()) / 2, h - arrow.getHeight());
                            arrow.paint(g);
                        }
                    }
                }
                this.advanceTransition();
                break;
            }
            // --------------------------------------------------------------  8
            case 8:
                this.drawMenuPanel(g);
                this.advanceTransition();
                break;
            // --------------------------------------------------------------  9
            case 9:
                this.drawMenuPanel(g);
                this.advanceTransition();
                break;
            // --------------------------------------------------------------  10
            // --------------------------------------------------------------  26
            // --------------------------------------------------------------  27
            case 10:
            case 26:
            case 27:
                listPanel.paint(g);

                if (this.transitionState == 0) {
                    // When the panel is in state 2, side arrows show which neighbouring tables
                    // exist: none to the left of table 0 and none to the right of table 2.
                    if (listPanel.state == 2) {
                        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        Sprite arrow = GameAssets.tableArrowSprite;
                        int y = (GameConfig.screenHeight - rowHeight - arrow.getHeight()) / 2;

                        if (listPanel.tableIndex != 0) {
                            arrow.setFrame(0);
                            arrow.setPosition(0, y);
                            arrow.paint(g);
                        }

                        if (listPanel.tableIndex != 2) {
                            arrow.setFrame(1);
                            arrow.setPosition(GameConfig.screenWidth - arrow.getWidth(), y);
                            arrow.paint(g);
                        }
                    }
                }
                this.advanceTransition();
                break;
            // --------------------------------------------------------------  11
            // --------------------------------------------------------------  12
            // --------------------------------------------------------------  13
            case 11:
            case 12:
            case 13:
                progress.paint(g);
                break;
            // --------------------------------------------------------------  14
            // --------------------------------------------------------------  16
            // --------------------------------------------------------------  29
            // --------------------------------------------------------------  39
            case 14:
            case 16:
            case 29:
            case 39: {
                // Play view with the text panel: the panel slides in from the right by the part of
                // its width not yet eased in, and its bottom meets the screen bottom.
                progress.paint(g);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                drawCounterBadge(g);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                int dh = GameAssets.btnBlueSprite.getHeight();
                if (this.transitionState != 0) {
                    transitionProgress = GameConfig.screenWidth - panelX
                            - GameConfig.scaleByRatio(easeTable[easeIndex], 100, GameConfig.screenWidth - panelX);
                }
                g.setColor(15262930);
                drawNineSlicePanel(g, GameAssets.btnYellowSprite, panelX + transitionProgress,
                        GameConfig.screenHeight - panelHeight - (dh << 1), GameConfig.screenWidth - panelX,
                        panelHeight + (dh << 1), 5);
                if (this.transitionState == 0) {
                    int dw = GameAssets.btnBlueSprite.getWidth();
                    // The arrows straddle the top and bottom edges of the text area by half their
                    // height.
                    if (pageCount > 1) {
                        Sprite arrow = GameAssets.scrollArrowSprite;
                        if (pageIndex > 0) {
                            arrow.setFrame(0);
                            arrow.setPosition(panelX + dw + (panelWidth - arrow.getWidth()) / 2,
                                    GameConfig.screenHeight - panelHeight - (dh << 1) - (arrow.getHeight() >> 1));
                            arrow.paint(g);
                        }
                        if (pageIndex < pageCount - 1) {
                            arrow.setFrame(1);
                            arrow.setPosition(panelX + dw + (panelWidth - arrow.getWidth()) / 2,
                                    GameConfig.screenHeight - arrow.getHeight() + (arrow.getHeight() >> 1));
                            arrow.paint(g);
                        }
                    }
                    g.setColor(5261894);
                    // Text starts one border height below the panel top and one border width right
                    // of panelX.
                    int startLine = pageIndex * linesPerPage;
                    textWrapper.drawPage(textLines, startLine, panelX + dw, GameConfig.screenHeight - panelHeight - dh,
                            panelWidth, panelHeight, g);
                }
                this.advanceTransition();
                break;
            }
            // --------------------------------------------------------------  15
            // --------------------------------------------------------------  17
            case 15:
            case 17: {
                // The game view stays visible under the counter badge while the transition runs
                // out.
                progress.paint(g);
                int quarter = easeTable.length / 4;
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                if (easeIndex <= easeTable.length - quarter * 3) {
                    Math.abs(GameConfig.scaleByRatio(easeIndex, easeTable.length - quarter * 3, 5) - 3);
                }
                drawCounterBadge(g);
                this.advanceTransition();
                break;
            }
            // --------------------------------------------------------------  18
            // --------------------------------------------------------------  20
            case 18:
            case 20:
                // Play screens draw no transition; the pause button is drawn on top.
                progress.paint(g);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                drawCounterBadge(g);
                GameAssets.paintPauseButton(g);
                break;
            // --------------------------------------------------------------  19
            case 19:
                // Game-over text comes from the Banner filled by switchScreen(19).
                drawBackground(g);
                drawLevelPanel(g);
                drawRightPanel(g, GameAssets.btnYellowSprite, GameMidlet.localizer.readString("CONTINUE"), 5);
                this.advanceTransition();
                break;
            // --------------------------------------------------------------  21
            case 21:
                drawBackground(g);
                drawVictoryPanel(g);
                // The stats table starts 10 pixels below the star panel: that panel is 4 star
                // heights tall and centred, so its bottom is at (screenHeight + 4 * starHeight) /
                // 2.
                drawMenuTable(g, (GameConfig.screenHeight + (GameAssets.starHeight << 2)) / 2 + 10);
                this.advanceTransition();
                drawRightPanel(g, GameAssets.btnYellowSprite, GameMidlet.localizer.cachedString("CONTINUE"), 5);
                break;
            // --------------------------------------------------------------  22
            case 22:
                drawBackground(g);
                drawCenteredPanel(g, GameAssets.btnYellowSprite, GameMidlet.localizer.cachedString("LEVELFAILED"), 5);
                drawLeftPanel(g, GameAssets.btnYellowSprite, GameMidlet.localizer.cachedString("MAP"), 5);
                drawRightPanel(g, GameAssets.btnYellowSprite, GameMidlet.localizer.cachedString("RESTART"), 5);
                this.advanceTransition();
                break;
            // --------------------------------------------------------------  23
            case 23:
                drawBackground(g);
                drawTextPanel(g, GameAssets.btnYellowSprite);
                drawLeftPanel(g, GameAssets.btnGreenSprite, GameMidlet.localizer.cachedString("YES"), 1);
                drawRightPanel(g, GameAssets.btnRedSprite, GameMidlet.localizer.cachedString("NO"), 4);
                this.advanceTransition();
                break;
            // --------------------------------------------------------------  24
            case 24: {
                drawBackground(g);
                int borders = GameAssets.btnRedSprite.getHeight() << 1;
                int lh = Localizer.fontHeight + 2;
                // Achievement popup: the fixed part holds two borders, a title line and the trophy
                // icon with 4 pixels of space; the text lines are added below.
                int headerPart = borders + lh + (GameAssets.trophyHeight + 4);
                int lineHeight = Banner.lineHeight();
                int textPart = lineHeight * Banner.lineCount();
                int totA = Banner.lineCount();
                int ph;

                // Same fitting loop as on screen 5, with the fixed part in place of the borders;
                // linesPerPage and pageCount are rewritten only when the text overflows.
                if (headerPart + textPart > GameConfig.screenHeight - this.footerHeight) {
                    int tot;

                    do {
                        tot = headerPart + lineHeight * totA;
                        totA--;
                    } while (tot > GameConfig.screenHeight - this.footerHeight);

                    ph = tot;
                    this.linesPerPage = totA + 1;
                    pageCount = Banner.lineCount() / linesPerPage;
                    pageCount += ((Banner.lineCount() % linesPerPage > 0) ? 1 : 0);
                } else {
                    ph = headerPart + lineHeight * Banner.lineCount();
                }

                // The popup is centred in the area above the footer.
                int y = (GameConfig.screenHeight - this.footerHeight - ph) / 2;
                int pw = GameConfig.screenWidth - 20;
                transitionProgress = 0;

                if (this.transitionState != 0) {
                    transitionProgress = -(y + ph) + GameConfig.scaleByRatio(easeTable[easeIndex], 100, y + ph);
                }

                g.setColor(15128735);
                drawNineSlicePanel(g, GameAssets.btnYellowSprite, 10, y + transitionProgress, pw, ph, 5);

                if (this.transitionState == 0) {
                    int sx = GameAssets.btnRedSprite.getWidth();
                    int sy = GameAssets.btnRedSprite.getHeight();
                    g.setColor(0);
                    Localizer.drawCentered(this.tipText, y + sy + lh - 1, g, 0);
                    int iconY = y + (sy + lh);
                    Sprite trophy = GameAssets.trophySprite;
                    // The trophy frame is the achievement's index.
                    trophy.setFrame(this.achievementIndex);
                    trophy.setPosition((GameConfig.screenWidth - GameAssets.trophyWidth) / 2, iconY + 2);
                    trophy.paint(g);
                    int textY = iconY + (GameAssets.trophyHeight + 4);
                    g.setColor(5261894);
                    // The wide clip lets the Banner text draw without the narrower clip left by
                    // the panel.
                    g.setClip(0, 0, 1000, 1000);
                    Banner.draw(g, textY);

                    if (this.pageCount > 1) {
                        Sprite arrow = GameAssets.scrollArrowSprite;

                        if (pageIndex > 0) {
                            arrow.setFrame(0);
                            arrow.setPosition(sx + 10 + (this.panelWidth - arrow.getWidth()) / 2,
                                    y + transitionProgress);
                            arrow.paint(g);
                        }

                        if (pageIndex < pageCount - 1) {
                            arrow.setFrame(1);
                            arrow.setPosition(sx + 10 + (this.panelWidth - arrow.getWidth()) / 2,
                                    y + ph + transitionProgress - arrow.getHeight());
                            arrow.paint(g);
                        }
                    }
                }
                this.advanceTransition();
                this.drawRightPanel(g, GameAssets.btnRedSprite, GameMidlet.localizer.cachedString("CONTINUE"), 4);
                break;
            }
            // --------------------------------------------------------------  28
            // --------------------------------------------------------------  32
            case 28:
            case 32: {
                drawBackground(g);
                g.setColor(16711680);
                Sprite ms = GameAssets.btnYellowSprite;
                int y = (GameConfig.screenHeight - (2 * (rowHeight + 3))) / 2;

                // After the bonus is earned, story item 0 reads STATS_STORY instead of CONTINUE.
                if (screenState == 32 && progress.bonusEarned) {
                    drawMenuItem(g, leftMargin, y, ms, GameMidlet.localizer.cachedString("STATS_STORY"), 0, 5);
                } else {
                    drawMenuItem(g, leftMargin, y, ms, GameMidlet.localizer.cachedString("CONTINUE"), 0, 5);
                }

                y = y + (rowHeight + 3);
                drawMenuItem(g, leftMargin, y, ms, GameMidlet.localizer.cachedString("NEW_GAME"), 1, 5);
                this.drawLeftPanel(g, GameAssets.btnRedSprite, GameMidlet.localizer.cachedString("BACK"), 4);
                this.advanceTransition();
                break;
            }
            // --------------------------------------------------------------  30
            case 30: {
                int centerX = GameConfig.screenWidth / 2;
                drawBackground(g);
                // Win sequence: score, title and trophies circling the title.
                g.drawImage(GameAssets.winBottomImage, (GameConfig.screenWidth - GameAssets.winBottomWidth) >> 1, GameConfig.screenHeight - GameAssets.winBottomHeight - 10, 0);
                int titleY = (GameAssets.winTitleImage.getHeight() >> 1) + 2;
                GameAssets.winSasSprite.setFrame(0);
                GameAssets.winSasSprite.setPosition((GameConfig.screenWidth - GameAssets.winSasWidth) >> 1, 200);
                GameAssets.winSasSprite.paint(g);
                g.drawImage(GameAssets.winTitleImage, centerX, titleY, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(GameAssets.winScoreImage, centerX, titleY + GameAssets.winTitleImage.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                timeBuffer.setLength(0);
                timeBuffer.append(winScore);
                Localizer.glyphChars = "0123456789:O"; // drawFloatingTexts leaves its own digits set
                // The digits are centred by half of text length times the glyph frame width.
                Localizer.drawImageText(g, GameAssets.sfImage, timeBuffer.toString(), centerX - timeBuffer.length() * GameAssets.sfFrameWidth / 2, titleY + GameAssets.winTitleImage.getHeight() / 2);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                // The ring turns 4 degrees per tick: (frameCount % 90) << 2 runs 0 to 356, and the
                // 12 trophies sit 30 degrees apart.
                int angle = ((int) (frameCount % 90)) << 2;
                int incAngle = 30;
                int n = 0;
                int radius;
                Sprite trophy = GameAssets.trophySprite;

                for (int i = 0; i < 12; i += 1) {
                    if (trophyTimers[i] > 0) {
                        radius = trophyTimers[i];
                        // A trophy's radius is its timer capped at 75, so it waits on the ring
                        // until the timer falls below 75 and then moves to the centre; a timer of
                        // 115 stays on the ring for 20 paints.
                        radius = (radius > 75) ? 75 : radius;
                    } else {
                        angle += incAngle;
                        continue;
                    }
                    // GameUtil.cos and sin are multiplied by the radius and shifted right by 8 to
                    // give the pixel offset.
                    int rx = centerX + ((GameUtil.cos(angle) * radius) >> 8);
                    int ry = titleY + ((GameUtil.sin(angle) * radius) >> 8);
                    trophy.setPosition(rx - GameAssets.trophyWidth / 2, ry - GameAssets.trophyHeight / 2);
                    trophy.setFrame(i);
                    trophy.paint(g);
                    angle += incAngle;
                    // The timer drops 2 per paint; when it reaches 0 or below, the reward is added
                    // to winScore once, shown as a floating number and marked with sparkles, and
                    // later paints skip that trophy.
                    trophyTimers[i] -= 2;
                    if (trophyTimers[i] <= 0) {
                        int reward = Level.getAchievementReward(i);
                        winScore += reward;
                        addFloatingNumber(centerX + 10 * GameUtil.randomInt(2), titleY, reward);
                        bubbles.spawn(centerX + GameUtil.randomInt(2), titleY + GameUtil.randomInt(2), GameAssets.sparkleType);
                        bubbles.spawn(centerX + GameUtil.randomInt(2), titleY + GameUtil.randomInt(2), GameAssets.sparkleType);
                    }
                    n++;
                }

                bubbles.draw(g);
                drawFloatingTexts(g);
                // n counts trophies still moving in this paint, so the CONTINUE panel slides in
                // only when at most one is left.
                if (n <= 1) {
                    this.advanceTransition();
                }
                this.drawRightPanel(g, GameAssets.btnYellowSprite, GameMidlet.localizer.cachedString("CONTINUE"), 5);

                break;
            }
            // --------------------------------------------------------------  31
            case 31:
                drawBackground(g);
                drawLevelPanel(g);
                // The stats table starts below the Banner text centred on the screen, plus one
                // border height and 10 pixels.
                drawMenuTable(g, (GameConfig.screenHeight + Banner.lineCount() * Banner.lineHeight()) / 2
                        + GameAssets.btnYellowSprite.getHeight() + 10);
                this.advanceTransition();
                drawRightPanel(g, GameAssets.btnYellowSprite, GameMidlet.localizer.cachedString("CONTINUE"), 5);
                break;
            // --------------------------------------------------------------  33
            case 33: {
                drawBackground(g);
                g.setColor(16711680);
                Sprite ms = GameAssets.btnYellowSprite;
                int y = (GameConfig.screenHeight - (2 * (rowHeight + 3))) / 2;

                drawMenuItem(g, leftMargin, y, ms, GameMidlet.localizer.cachedString("INSTRUCTIONS"), 0, 5);
                y = y + (rowHeight + 3);
                drawMenuItem(g, leftMargin, y, ms, GameMidlet.localizer.cachedString("CREDITS"), 1, 5);
                this.drawRightPanel(g, GameAssets.btnRedSprite, GameMidlet.localizer.cachedString("BACK"), 4);
                this.advanceTransition();
                break;
            }
            // --------------------------------------------------------------  34
            case 34: {
                drawBackground(g);
                this.initLayout();
                int h = GameConfig.screenHeight - rowHeight;
                transitionProgress = 0;

                if (this.transitionState != 0) {
                    transitionProgress = 0 - (h - GameConfig.scaleByRatio(easeTable[easeIndex], 100, h));
                }

                g.setColor(15262930);
                drawNineSlicePanel(g, GameAssets.btnBlueSprite, 0, transitionProgress, GameConfig.screenWidth, h, 0);
                this.drawRightPanel(g, GameAssets.btnBlueSprite, GameMidlet.localizer.cachedString("BACK"), 0);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

                if (this.transitionState == 0) {
                    int dw = GameAssets.btnBlueSprite.getWidth();
                    int dh = GameAssets.btnBlueSprite.getHeight();
                    int startLine = pageIndex * linesPerPage;
                    // The text is centred vertically: the space left after (size - 2) lines of
                    // fontHeight is split in half and added as a top offset.
                    int offsetTY = (h - (textLines.size() - 2) * Localizer.fontHeight) >> 1;
                    textWrapper.centered = true;
                    textWrapper.drawPage(this.textLines, startLine, dw, dh + offsetTY, this.panelWidth, this.panelHeight, g);
                    textWrapper.centered = false;
                }
                this.advanceTransition();
                break;
            }
            // --------------------------------------------------------------  35
            case 35:
                // Plain fill; no transition advances on this screen.
                g.setColor(16776960);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                break;
            // --------------------------------------------------------------  36
            case 36: {
                // On 128-pixel screens the rows of flags move closer to fit three rows.
                if (GameConfig.screenWidth == 128) {
                    gridSpacingY = 2;
                }
                g.setColor(0);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                // The 2 by 3 grid of flags is centred: two flag widths plus one gap across, three
                // flag heights plus two gaps down.
                int px = (GameConfig.screenWidth - ((GameAssets.langWidth << 1) + gridSpacingX)) >> 1;
                int y = (GameConfig.screenHeight - (GameAssets.langHeight * 3 + (gridSpacingY << 1))) >> 1;
                this.buttonX = px;
                this.buttonY = y;

                for (int i = 0; i < 3; i++) {
                    this.buttonX = px;

                    for (int j = 0; j < 2; j++) {
                        // Only cells 0 to 4 are drawn; cell 4 is centred alone on the third row.
                        if ((i << 1) + j < 5) {
                            GameAssets.langSprite.setFrame((i << 1) + j);
                            if ((i << 1) + j == 4) {
                                GameAssets.langSprite.setPosition((GameConfig.screenWidth - GameAssets.langWidth) >> 1, this.buttonY);
                            } else {
                                GameAssets.langSprite.setPosition(this.buttonX, this.buttonY);
                            }
                            GameAssets.langSprite.paint(g);
                        }
                        this.buttonX += GameAssets.langWidth + gridSpacingX;
                    }
                    this.buttonY += GameAssets.langHeight + gridSpacingY;
                }

                int cursorDim = 0;
                int cursorOffset = 0;

                // Cursor size and offset are set for four screen widths; any other width leaves
                // both 0, so the dots sit on the cell centre without circling.
                if (GameConfig.screenWidth == 240) {
                    cursorDim = 14;
                    cursorOffset = 6;
                } else if (GameConfig.screenWidth == 176) {
                    cursorDim = 8;
                    cursorOffset = 2;
                } else if (GameConfig.screenWidth == 128) {
                    cursorDim = 6;
                    cursorOffset = 1;
                } else if (GameConfig.screenWidth == 320) {
                    cursorDim = 8;
                    cursorOffset = 6;
                }

                // The cursor centre follows the selected cell; on row 2 it follows the single
                // centred flag.
                int cursorX = px + (GameAssets.langWidth >> 1) - cursorOffset + this.columnIndex * (GameAssets.langWidth + gridSpacingX);
                int cursorY = y + (GameAssets.langHeight >> 1) - cursorOffset + this.rowIndex * (GameAssets.langHeight + gridSpacingY);

                if (this.rowIndex == 2) {
                    cursorX = ((GameConfig.screenWidth - GameAssets.langWidth) >> 1) + GameAssets.langWidth / 2 - cursorOffset;
                }

                // The dots advance 5 degrees per paint and wrap at 360.
                this.wheelAngle = (this.wheelAngle + 5);

                if (this.wheelAngle >= 360) {
                    this.wheelAngle = 0;
                }

                // three cursor dots circling the selected flag
                for (int dot = 0; dot < 3; dot++) {
                    // Three dots trail 15 degrees apart; the x term uses the angle plus 90 against
                    // the y term, which traces a circle when sineTable holds one sine value per
                    // degree, and each product is shifted right by 6.
                    int angle2 = this.wheelAngle + dot * 15;
                    int dstX = cursorX + (lookupSin(angle2 + 90L) * cursorDim >> 6) + (GameAssets.bubbleWidth >> 1);
                    int dstY = cursorY + (lookupSin(this.wheelAngle + dot * 15) * cursorDim >> 6) + (GameAssets.bubbleHeight >> 1);
                    GameAssets.bubbleSprite.setFrame(dot);
                    GameAssets.bubbleSprite.setPosition(dstX, dstY);
                    GameAssets.bubbleSprite.paint(g);
                }
                break;
            }
            // --------------------------------------------------------------  37
            case 37: {
                drawBackground(g);
                g.setColor(16711680);
                // Three fixed rows for the arcade modes; arcadeMenuCount is used only to centre
                // them.
                int numItems = this.arcadeMenuCount;
                Sprite ms = GameAssets.btnYellowSprite;
                int y = (GameConfig.screenHeight - numItems * (rowHeight + 3)) / 2;
                drawMenuItem(g, leftMargin, y, ms, GameMidlet.localizer.cachedString("ARCADE_1"), 0, 5);
                y = y + (rowHeight + 3);
                drawMenuItem(g, leftMargin, y, ms, GameMidlet.localizer.cachedString("ARCADE_2"), 1, 5);
                y = y + (rowHeight + 3);
                drawMenuItem(g, leftMargin, y, ms, GameMidlet.localizer.cachedString("ARCADE_3"), 2, 5);
                this.drawRightPanel(g, GameAssets.btnRedSprite, GameMidlet.localizer.cachedString("BACK"), 4);
                this.advanceTransition();
                break;
            }
            // --------------------------------------------------------------  38
            case 38: {
                drawBackground(g);
                Sprite ms = GameAssets.btnYellowSprite;
                // The mode list rows are centred as a block and stepped rowHeight + 3 apart.
                int y = (GameConfig.screenHeight - extraMenuCount * (rowHeight + 3)) >> 1;

                for (int i = 0; i < extraMenuCount; i++) {
                    drawMenuItem(g, leftMargin, y, ms, modeMenuItems.elementAt(i).toString(), i, 5);
                    y = y + (rowHeight + 3);
                }

                this.drawRightPanel(g, GameAssets.btnRedSprite, GameMidlet.localizer.cachedString("BACK"), 4);
                this.advanceTransition();
                break;
            }
        }
        // Set again so the next paint draws normally.
        needsRepaint = true;
    }

    /**
     * Wraps any angle, negative ones included, into 0 to 359 before indexing: -30 % 360 is -30,
     * plus 360 gives 330. sineTable must hold at least 360 entries.
     */
    private static int lookupSin(long angleDegrees) {
        long angle = angleDegrees % 360L;
        if (angle < 0L) {
            angle = angle + 360L;
        }
        return GameUtil.sineTable[(int) angle];
    }

    private void drawCounterBadge(Graphics g) {
        // The badge is drawn only after Level.unlockFlags[2] is set.
        if (Level.unlockFlags[2] == 0) {
            return;
        }
        // helperFrame cycles 0 to 29, so helperFrame / 15 alternates between frames 0 and 1 every
        // 15 paints.
        if (++helperFrame > 29) {
            helperFrame = 0;
        }
        // bobOffset climbs from -9 to 9 and jumps back; |bobOffset >> 2| runs 3, 3, 3, 3, 2, ...
        // 0, ... 2 and makes the sprite bob by up to 3 pixels.
        if (bobOffset < 9) {
            bobOffset++;
        } else {
            bobOffset = -9;
        }
        Sprite sprite = GameAssets.horSprite;
        sprite.setFrame(helperFrame / 15);
        sprite.setPosition(-6, 345 + Math.abs(bobOffset >> 2));
        sprite.paint(g);

        Perls perls = progress.board;
        // Shows the popStreak counter of the current board next to the bobbing sprite, using the
        // same bob.
        Localizer.drawDigits(g, perls.popStreak + "", -6 + GameAssets.helperTextX,
                345 + GameAssets.nmsyOffsetY + Math.abs(bobOffset >> 2) + 15);
    }

    private void initLayout() {
        // Runs once: layoutReady holds the menu font height and doubles as the done flag. With
        // font 14 and sprite height 8, rowHeight is 30 and, for a bitmap line height of 12,
        // textBaseline is 30 - 9 = 21.
        if (layoutReady == 0) {
            Localizer.setFontSize(GameConfig.menuFontSize);
            layoutReady = Localizer.fontHeight;
            rowHeight = layoutReady + 2 * GameAssets.btnYellowSprite.getHeight();
            leftMargin = GameConfig.screenWidth / 8;
            contentWidth = GameConfig.screenWidth - 2 * leftMargin;
            // bitmapFont must already be assigned, since its lineHeight is read here.
            textBaseline = rowHeight - ((rowHeight - bitmapFont.lineHeight) >> 1);
            // Trophy columns are as many as fit between two border widths; rows round 12 cells up:
            // 5 columns give 12 / 5 + 1 = 3 rows.
            columnCount = (GameConfig.screenWidth - 2 * GameAssets.btnRedSprite.getWidth()) / GameAssets.trophyWidth;
            rowCount = 12 / columnCount + ((12 % columnCount > 0) ? 1 : 0);
            gridWidth = columnCount * GameAssets.trophyWidth + 2 * GameAssets.btnRedSprite.getWidth();
            // Ends with the label font selected; the footer height is one label line plus two
            // border heights.
            Localizer.setFontSize(GameConfig.labelFontSize);
            headerHeight = Localizer.fontHeight;
            footerHeight = headerHeight + 2 * GameAssets.btnYellowSprite.getHeight();
            footerTextY = bitmapFont.lineHeight + ((footerHeight - bitmapFont.lineHeight) >> 1);
        }
    }

    /**
     * Draws a framed box from a nine-frame sprite: frames 0, 2, 6 and 8 are the corners, 1 and 7
     * the top and bottom edges, 3 and 5 the sides, and the middle is filled with a rectangle. The
     * clip is left at the panel bounds, so callers reset it before drawing elsewhere.
     */
    static void drawNineSlicePanel(Graphics g, Sprite s, int x, int y, int w, int h, int color) {
        int sw = s.getWidth();
        int sh = s.getHeight();

        // Colour codes 0 to 6 pick the fill colour; any other code keeps the colour the caller
        // set.
        if (color == 0) {
            g.setColor(3587533);
        }
        if (color == 1) {
            g.setColor(10011392);
        }
        if (color == 2) {
            g.setColor(15631261);
        }
        if (color == 3) {
            g.setColor(11022276);
        }
        if (color == 4) {
            g.setColor(13576704);
        }
        if (color == 5) {
            g.setColor(14727195);
        }
        if (color == 6) {
            g.setColor(16777215);
        }

        // The first clip spans the width between the corners, 3 pixels wider on the left and 4 on
        // the right, so the fill and tiled edges do not paint under the corner sprites.
        g.setClip(x + sw - 3, y, w - (sw << 1) + 7, h);
        g.fillRect(x, y, w, h);
        // Edges are tiled one sprite width at a time; the last tile may overrun and is cut by the
        // clip.
        for (int i = x + sw; i <= x + w - sw; i += sw) {
            s.setFrame(1);
            s.setPosition(i, y);
            s.paint(g);
            s.setFrame(7);
            s.setPosition(i, y + h - sh);
            s.paint(g);
        }

        // The side edges are clipped between the top and bottom rows for the same reason.
        g.setClip(x, y + sh, w, h - (sh << 1));

        for (int i = y + sh; i <= y + h - sh; i += sh) {
            s.setFrame(3);
            s.setPosition(x, i);
            s.paint(g);
            s.setFrame(5);
            s.setPosition(x + w - sw, i);
            s.paint(g);
        }

        // The corners are drawn last over the full panel clip.
        g.setClip(x, y, w, h);
        s.setFrame(0);
        s.setPosition(x, y);
        s.paint(g);
        s.setFrame(2);
        s.setPosition(x + w - sw, y);
        s.paint(g);
        s.setFrame(0);
        s.setPosition(x, y);
        s.paint(g);
        s.setFrame(6);
        s.setPosition(x, y + h - sh);
        s.paint(g);
        s.setFrame(8);
        s.setPosition(x + w - sw, y + h - sh);
        s.paint(g);
    }

    /**
     * Left half of the footer row; during a transition it sits left of the screen by the part of
     * its width not yet eased in and slides in from the left.
     */
    final void drawLeftPanel(Graphics g, Sprite s, String text, int color) {
        int w = GameConfig.screenWidth / 2;
        int x = 0;
        int y = GameConfig.screenHeight - rowHeight;

        if (transitionState != 0) {
            x = 0 - (w - GameConfig.scaleByRatio(easeTable[easeIndex], 100, w));
        }

        g.setColor(15262930);
        drawNineSlicePanel(g, s, x, y, w, footerHeight, color);

        // Text appears only after the slide ends, clipped inside the border sprites, in the label
        // font, which stays selected afterwards.
        if (transitionState == 0) {
            int sw = s.getWidth();
            g.setClip(0 + sw, 0, w - (sw << 1), GameConfig.screenHeight);
            g.setColor(77105);
            Localizer.setFontSize(GameConfig.labelFontSize);
            Localizer.drawCentered(text, y + footerTextY, g, 0);
        }
    }

    private void drawCenteredPanel(Graphics g, Sprite s, String text, int color) {
        // The width is the text measured in the current font plus four sprite widths, centred
        // horizontally.
        int w = Localizer.measureText(text, 0) + 4 * s.getWidth();
        int x = (GameConfig.screenWidth - w) / 2;
        int y = (GameConfig.screenHeight - rowHeight) / 2;

        // During a transition y becomes the eased share of its final value, so the panel moves
        // down from the top.
        if (transitionState != 0) {
            y -= y - GameConfig.scaleByRatio(easeTable[easeIndex], 100, y);
        }

        g.setColor(15262930);
        drawNineSlicePanel(g, s, x, y, w, rowHeight, 5);

        if (transitionState == 0) {
            s.getWidth();
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.setColor(77105);

            Localizer.setFontSize(GameConfig.menuFontSize);
            Localizer.drawCentered(text, y + textBaseline, g, 0);
        }
    }

    /**
     * Right half of the footer row; during a transition it sits further right by the part not yet
     * eased in, so it slides in from the right edge.
     */
    final void drawRightPanel(Graphics g, Sprite s, String text, int color) {
        int x = GameConfig.screenWidth / 2;
        int w = x;
        int y = GameConfig.screenHeight - rowHeight;

        if (transitionState != 0) {
            x += w - GameConfig.scaleByRatio(easeTable[easeIndex], 100, w);
        }

        g.setColor(15262930);
        drawNineSlicePanel(g, s, x, y, w, footerHeight, color);

        if (transitionState == 0) {
            int sw = s.getWidth();
            // The clip starts at w + sw because the settled panel starts at the half-screen point
            // w.
            g.setClip(w + sw, 0, w - (sw << 1), GameConfig.screenHeight);
            g.setColor(77105);
            Localizer.setFontSize(GameConfig.labelFontSize);
            Localizer.drawCentered(text, y + footerTextY, g, 0);
        }
    }

    /**
     * White first, then the background image, or a solid colour when none is loaded, then the two
     * bottom strips, which must be loaded.
     */
    private static void drawBackground(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (GameAssets.bgImage != null) {
            g.drawImage(GameAssets.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(866662);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }
        g.drawImage(GameAssets.bottomImage1, 0, GameAssets.bgHeight,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameAssets.bottomImage2, 0,
                GameConfig.screenHeight - GameAssets.bottomHeight2,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * shakeOffset ramps from -10 up to 10 and jumps back, so its absolute value falls and rises
     * between 10 and 0 as a pulse.
     */
    private void updateShake() {
        if (shakeOffset < 10) {
            shakeOffset++;
        } else {
            shakeOffset = -10;
        }
    }

    private void drawMenuItem(Graphics g, int x, int y, Sprite s, String text, int index, int color) {
        int w = this.contentWidth;
        g.setColor(15262930);
        // While sliding, even rows come in from the right and odd rows from the left, so
        // neighbouring rows cross.
        if (transitionState != 0) {
            if (index % 2 == 0) {
                x += w - GameConfig.scaleByRatio(easeTable[easeIndex], 100, this.contentWidth);
            } else {
                x -= w - GameConfig.scaleByRatio(easeTable[easeIndex], 100, this.contentWidth);
            }
        } else if (index == selectedIndex) {
            // The selected row pulses once per paint: it widens by |shakeOffset| and moves left by
            // half of that, so it stays centred; offset 6 moves x by 3 and widens by 6.
            updateShake();
            x -= Math.abs(shakeOffset / 2);
            w += Math.abs(shakeOffset);
            g.setColor(16710636);
        }

        drawNineSlicePanel(g, s, x, y, w, rowHeight, color);
        // Text is skipped until the slide ends.
        if (transitionState != 0) {
            return;
        }

        g.setColor(77105);
        // Text is clipped inside the row's borders, leftMargin plus one sprite width in from each
        // side.
        int sw = leftMargin + GameAssets.btnYellowSprite.getWidth();
        g.setClip(sw, 0, GameConfig.screenWidth - (sw << 1), GameConfig.screenHeight);

        Localizer.setFontSize(GameConfig.menuFontSize);
        Localizer.drawCentered(text, y + textBaseline, g, 0);
    }

    /**
     * Confirmation text panel; while sliding it sits right of its place by the part of its width
     * not yet eased in.
     */
    final void drawTextPanel(Graphics g, Sprite s) {
        int x = 0;
        if (transitionState != 0) {
            x = GameConfig.screenWidth - panelX - GameConfig.scaleByRatio(easeTable[easeIndex],
                    100,
                    GameConfig.screenWidth - panelX);
        }
        g.setColor(15262930);
        drawNineSlicePanel(g, s, panelX + x, panelY, GameConfig.screenWidth - panelX, panelHeight, 5);
        g.setColor(0);
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);

        if (transitionState == 0) {
            int sw = s.getWidth();
            // The text is lowered by half the difference between btnStackHeight and the current
            // font height.
            int sh = GameAssets.btnStackHeight - g.getFont().getHeight();
            sh = sh >> 1;
            g.setColor(5261894);
            int startLine = pageIndex * linesPerPage;
            // Centred text is switched on only for this call and off again, since the wrapper is
            // shared with other screens.
            textWrapper.centered = true;
            textWrapper.drawPage(this.textLines, startLine, panelX + sw, panelY + sh, panelWidth, panelHeight, g);
            textWrapper.centered = false;
        }
    }

    /**
     * Panel height of the stats table: two borders plus lh + 2 per row; rows holding a medal code
     * use max(lh, 2). With 5 rows, font 12 and border 8 this gives 16 + 5 * 16 = 96.
     */
    final int measureTextHeight() {
        Localizer.setFontSize(GameConfig.menuFontSize);

        int count = menuLabels.size();
        int tot = 2 * GameAssets.btnRedSprite.getHeight();
        int lh = Localizer.fontHeight + 2;
        int lh2 = (2 < lh) ? lh : 2;

        for (int i = 0; i < count; i += 1) {
            if (menuLabels.elementAt(i).toString().indexOf("#m") > -1 || menuValues.elementAt(i).toString().indexOf("#m") > -1) {
                tot += lh2 + 2;
            } else {
                tot += lh + 2;
            }
        }

        return tot;
    }

    /**
     * Finds the widest label and widest value in the menu font and pads them with the width of
     * "Game", one and a half times for values; with that width at 40, labels gain 40 and values
     * 60.
     */
    private void measureMenuWidths() {
        Localizer.setFontSize(GameConfig.menuFontSize);
        maxLabelWidth = 0;
        maxValueWidth = 0;

        int count = menuLabels.size();
        for (int i = 0; i < count; i++) {
            int wd = Localizer.measureText(menuLabels.elementAt(i).toString(), 0);
            int vd = Localizer.measureText(menuValues.elementAt(i).toString(), 0);
            if (maxLabelWidth < wd) {
                maxLabelWidth = wd;
            }
            if (maxValueWidth < vd) {
                maxValueWidth = vd;
            }
        }

        int gw = Localizer.measureText("Game", 0);
        maxLabelWidth += gw;
        maxValueWidth += gw + (gw / 2);
    }

    // the rows of menuLabels / menuValues in a panel; "#m<k>" stands for medal k, drawn as 3 - k stars
    private void drawMenuTable(Graphics g, int y) {
        // The table is drawn only when no transition runs.
        if (transitionState != 0) {
            return;
        }
        // The panel is as wide as the widest label plus the widest value, centred, and the clip
        // keeps text one border height inside each side.
        int w = maxLabelWidth + maxValueWidth;
        int x = (GameConfig.screenWidth - w) / 2;
        int sh = GameAssets.btnRedSprite.getHeight();
        g.setColor(15262930);
        drawNineSlicePanel(g, GameAssets.btnYellowSprite, x, y, w, measureTextHeight(), 5);
        g.setClip(x + sh, 0, w - 2 * sh, GameConfig.screenHeight);
        int lh = Localizer.fontHeight + 2;
        y += sh;
        for (int i = 0; i < menuLabels.size(); i++) {
            String label = menuLabels.elementAt(i).toString();
            String value = menuValues.elementAt(i).toString();
            // y moves down lh + 2 before each row, so it is the text position of that row; medal
            // stars are drawn one line higher, at y - lh.
            y += lh + 2;
            if (label.startsWith("#m")) {
                drawMedalStars(g, label, x + sh, y - lh);
            } else {
                Localizer.drawLeft(label, y, g, 0);
            }
            if (value.startsWith("#m")) {
                // A medal value is right-aligned: medal k has 3 - k stars, so "#m1" starts two
                // star widths left of the inner right edge.
                drawMedalStars(g, value, x + w - sh - (3 - (value.charAt(2) - '0')) * GameAssets.starsWidth, y - lh);
            } else {
                Localizer.drawRight(value, y, g, 0);
            }
        }
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    // "#m<k>": medal k as 3 - k stars from x to the right
    private void drawMedalStars(Graphics g, String medal, int x, int y) {
        // Reads only the digit at index 2: "#m0" draws 3 stars, "#m2" one.
        for (int k = 3 - (medal.charAt(2) - '0'); k > 0; k--, x += GameAssets.starsWidth) {
            GameAssets.starsSprite.setFrame(0);
            GameAssets.starsSprite.setPosition(x, y);
            GameAssets.starsSprite.paint(g);
        }
    }

    private void drawLevelPanel(Graphics g) {
        int h = 0;
        int w = GameConfig.screenWidth - 2 * 10;
        int x = (GameConfig.screenWidth - w) / 2;
        // The panel fits the Banner lines plus two borders, is centred, and drops in from above
        // during a transition.
        h = Banner.lineCount() * Banner.lineHeight() + 2 * GameAssets.btnYellowSprite.getHeight();
        int y = (GameConfig.screenHeight - h) >> 1;
        int dy = 0;

        if (this.transitionState != 0) {
            dy = -(y + h)
                    + GameConfig.scaleByRatio(easeTable[easeIndex], 100, y + h);
        }

        drawBackground(g);
        drawNineSlicePanel(g, GameAssets.btnYellowSprite, x, y + dy, w, h, 5);

        if (this.transitionState == 0) {
            g.setColor(0);
            Banner.draw(g, y + dy + GameAssets.btnYellowSprite.getHeight());
        }
    }

    private void drawVictoryPanel(Graphics g) {
        int w = GameConfig.screenWidth - 20;
        int x = (GameConfig.screenWidth - w) / 2;
        // The panel is four star heights tall and centred; during a transition it drops in from
        // above.
        int h = GameAssets.starHeight << 2;
        int y = (GameConfig.screenHeight - h) >> 1;
        int dy = 0;
        if (this.transitionState != 0) {
            dy = -(y + h) + GameConfig.scaleByRatio(easeTable[easeIndex], 100, y + h);
        }

        drawBackground(g);
        drawNineSlicePanel(g, GameAssets.btnRedSprite, x, y + dy, w, h, 4);
        // The current starRating is written into Level.levelStars for the current level on every
        // paint of this panel.
        Level.levelStars[progress.getLevelIndex()] = starRating;
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        int starY = ((GameConfig.screenHeight - GameAssets.starHeight) >> 1) + dy;
        // Three stars and two 10-pixel gaps are centred; earned stars use frame 0, the rest frame
        // 1.
        int starX = (GameConfig.screenWidth - GameAssets.starWidth * 3 - 20) >> 1;

        for (int i = 0; i < 3; i++) {
            if (i < starRating) {
                GameAssets.starSprite.setFrame(0);
            } else {
                GameAssets.starSprite.setFrame(1);
            }
            GameAssets.starSprite.setPosition(starX + i * (GameAssets.starWidth + 10), starY);
            GameAssets.starSprite.paint(g);
        }

        // The Banner text goes below the stars and winText above them.
        Banner.draw(g, starY + GameAssets.starHeight + (Banner.textHeight() >> 1));
        Banner.drawText(g, winText, starY + dy - Banner.textHeight() - (Banner.textHeight() >> 1));
    }

    /**
     * State 1 slides in by counting easeIndex up to the last slot and then settles with easeIndex
     * 0 and state 0; state 2 counts down and calls switchScreen(nextScreen) at 0. It moves only
     * when called, so a screen whose paint branch does not call it keeps its transition where it
     * is.
     */
    final void advanceTransition() {
        if (transitionState == 1) {
            if (easeIndex < easeTable.length - 1) {
                easeIndex++;
            } else {
                easeIndex = 0;
                transitionState = 0;
            }
        } else if (transitionState == 2) {
            if (easeIndex > 0) {
                easeIndex--;
            } else {
                // switchScreen is called on the paint after easeIndex reaches 0 and usually starts
                // the next slide-in from 0.
                switchScreen(nextScreen);
            }
        }
    }

    // -------------------------------------------------------------- 8
    // -------------------------------------------------------------- 9
    private void drawMenuPanel(Graphics g) {
        drawBackground(g);
        this.initLayout();
        // Five rows are reserved on the pause screen and two on screen 8.
        int numItems = 0;
        if (screenState == 9) {
            numItems = 5;
        }
        if (screenState != 9) {
            numItems = 2;
        }
        int y = (GameConfig.screenHeight - (numItems * (rowHeight + 3))) / 2;
        int px = this.leftMargin;
        Sprite ms = GameAssets.btnRedSprite;
        int i = 0;

        // The row index i counts the same way as the key handler's item indices, so highlighting
        // follows selection: the map row is skipped in arcade mode.
        if (screenState == 9) {
            drawMenuItem(g, px, y, ms, GameMidlet.localizer.cachedString("RESTART"), 0, 4);
            y = y + (rowHeight + 3);
            i++;
            if (!progress.arcadeMode) {
                drawMenuItem(g, px, y, ms, GameMidlet.localizer.cachedString("MAP"), 1, 4);
                y = y + (rowHeight + 3);
                i++;
            }

            drawMenuItem(g, px, y, ms, GameMidlet.localizer.cachedString("MENU"), i, 4);
            y = y + (rowHeight + 3);
            i++;
            drawMenuItem(g, px, y, ms, GameMidlet.localizer.cachedString("MENU_2"), i, 4);
            y = y + (rowHeight + 3);
            i++;
        }

        // The music row is drawn inline because it shows its ON or OFF value at the right edge.
        String musicLabel = GameMidlet.localizer.cachedString("MUSIC");
        String musicValue = MediaManager.musicEnabled ? GameMidlet.localizer.cachedString("OPT_ON") : GameMidlet.localizer.cachedString("OPT_OFF");

        // the music item is drawn slightly wider and shows its value on the right
        int itemX = px;
        int itemW = this.contentWidth;
        g.setColor(15262930);
        // Same slide rules as drawMenuItem; when selected, it also grows by screenWidth / 50, half
        // to each side.
        if (transitionState != 0) {
            if (i % 2 == 0) {
                itemX += itemW - GameConfig.scaleByRatio(easeTable[easeIndex], 100, this.contentWidth);
            } else {
                itemX -= itemW - GameConfig.scaleByRatio(easeTable[easeIndex], 100, this.contentWidth);
            }
        } else if (i == selectedIndex) {
            updateShake();
            int grow = GameConfig.screenWidth / 50;
            itemX = itemX - Math.abs(shakeOffset / 2) - grow / 2;
            itemW = itemW + Math.abs(shakeOffset) + grow;
            g.setColor(16710636);
        }
        drawNineSlicePanel(g, ms, itemX, y, itemW, rowHeight, 4);
        if (transitionState == 0) {
            g.setColor(77105);
            int sw = leftMargin + GameAssets.btnRedSprite.getWidth();
            g.setClip(sw, 0, GameConfig.screenWidth - (sw << 1), GameConfig.screenHeight);
            Localizer.drawLeft(musicLabel, y + textBaseline, g, 0);
            Localizer.drawRight(musicValue, y + textBaseline, g, 0);
        }

        // Screen 8 adds its reset row after music as index 1.
        if (screenState != 9) {
            y = y + (rowHeight + 3);
            i++;
            drawMenuItem(g, px, y, ms, GameMidlet.localizer.cachedString("RESET"), i, 4);
        }
        drawRightPanel(g, GameAssets.btnRedSprite, GameMidlet.localizer.cachedString("BACK"), 4);
    }

    /**
     * Sets the loading state 25 before the thread starts, so the first tick of run loads the
     * assets.
     */
    public final void startGame() {
        SoundPlayer.init();
        screenState = 25;
        loopThread = new Thread(this);
        loopThread.start();
    }

    /**
     * Drops the Level and calls GameUtil.release; after it progress is null, so later code that
     * needs a Level must create one.
     */
    private static void releaseResources() {
        if (progress != null) {
            progress.destroy();
            progress = null;
        }
        GameUtil.release();
    }

    /**
     * Performs the actual change of screen: releases and loads assets for the edge from
     * screenState to target, prepares text and tables and sets up the slide-in. It also runs
     * directly from handlers that skip the slide-out.
     */
    final void switchScreen(int target) {
        // A negative target only ends any transition and keeps the screen.
        if (target < 0) {
            easeIndex = 0;
            transitionState = 0;
            return;
        }

        // Switching to the current screen does nothing.
        if (target == screenState) {
            return;
        }

        if (screenState == 10) {
            listPanel = null;
            GameUtil.release();
        }

        // Every switch to the main menu stops music and releases menu, chat and Level data; case 3
        // below reloads the menu assets.
        if (target == 3) {
            MediaManager.stopMusic();
            GameAssets.unloadChatGui();
            GameAssets.releaseMenuAssets();
            releaseResources();
        }

        // From game over, a confirmation or the pause screen, game assets are released as well.
        if ((screenState == 19 || screenState == 23 || screenState == 9) && target == 3) {
            GameAssets.releaseGameAssets();
            releaseResources();
        }

        if ((screenState == 21 || screenState == 23) && target == 11) {
            GameAssets.releaseGameAssets();
        }

        // Screens reached from play keep their game assets, so targets 14, 16 and 29 skip
        // loadGameAssets; a confirmation with pendingResult 0 came from the pause screen during
        // play.
        boolean gameAssetsLoaded = false;
        if (screenState == 14 || screenState == 15
                || screenState == 16 || screenState == 17
                || screenState == 20 || screenState == 18
                || screenState == 21 || screenState == 22
                || screenState == 9
                || (screenState == 23 && pendingResult == 0)) {
            gameAssetsLoaded = true;
        }

        int previousScreen = screenState;
        // screenState is 0 while the new screen is prepared; paint has no branch for 0 and run
        // only repaints, so a frame caught in between draws nothing new.
        screenState = 0;

        switch (target) {
            // -------------------------------------------------------------- 2
            case 2:
                GameAssets.logoImage = null;
                GameUtil.release();
                break;
            // -------------------------------------------------------------- 3
            case 3:
                easeIndex = 0;
                transitionState = 1;
                GameAssets.loadMenuAssets();
                media.resumeMainMusic();
                break;
            // -------------------------------------------------------------- 4
            case 4:
                // Creates the Level if needed and falls through to the level-complete table of
                // case 21.
                if (progress == null) {
                    progress = new Level();
                }
            // -------------------------------------------------------------- 21
            case 21: {
                // The third row depends on the level group: group 0 shows attempts as LBUBBLES,
                // group 2 as LFISHES, any other shows the level time.
                int cl = progress.currentLevel;
                menuLabels.removeAllElements();
                menuValues.removeAllElements();
                menuLabels.addElement(GameMidlet.localizer.cachedString("LCOMPLETED"));
                menuValues.addElement("");
                menuLabels.addElement(GameMidlet.localizer.cachedString("LSCORE"));
                // The level score is shown without its bonus, which appears in the bonus rows.
                menuValues.addElement("" + (progress.levelScores[cl] - progress.levelBonus[cl]));
                int gr = Level.getLevelGroup(cl);
                if (gr == 0) {
                    menuLabels.addElement(GameMidlet.localizer.cachedString("LBUBBLES"));
                    menuValues.addElement("" + progress.levelAttempts[cl]);
                } else if (gr == 2) {
                    menuLabels.addElement(GameMidlet.localizer.cachedString("LFISHES"));
                    menuValues.addElement("" + progress.levelAttempts[cl]);
                } else {
                    Level.formatTime(progress.levelTimes[cl]);
                    menuLabels.addElement(GameMidlet.localizer.cachedString("LTIME"));
                    menuValues.addElement(timeBuffer.toString());
                }
                menuLabels.addElement(GameMidlet.localizer.cachedString("LMEDAL"));
                menuValues.addElement("#m" + progress.medals[cl]);
                if (progress.firstTryFlags[cl] == 1) {
                    menuLabels.addElement(GameMidlet.localizer.cachedString("BONUS_FT"));
                    menuValues.addElement("+100");
                }
                if (progress.getTimeBonus(cl) > 0) {
                    menuLabels.addElement(GameMidlet.localizer.cachedString("BONUS_TIME"));
                    menuValues.addElement("+150");
                }
                menuLabels.addElement(GameMidlet.localizer.cachedString("TOTAL_SCORE"));
                menuValues.addElement("" + progress.totalScore());
                measureMenuWidths();
                // Row 3 is always the medal row, since rows 0 to 2 are always added first.
                String str = menuValues.elementAt(3).toString();
                // Medal 0 gives 3 stars, medal 1 two and medal 2 one; any other value keeps 1.
                starRating = 1;
                if (str.indexOf("#m") > -1) {
                    if (str.compareTo("#m0") == 0) {
                        starRating = 3;
                    } else if (str.compareTo("#m1") == 0) {
                        starRating = 2;
                    } else if (str.compareTo("#m2") == 0) {
                        starRating = 1;
                    }
                }
                // The star rating picks the Banner line and the winText above the stars.
                if (starRating == 1) {
                    Banner.show(GameMidlet.localizer.cachedString("STAR_1").toUpperCase(),
                            GameConfig.screenWidth - 40,
                            GameConfig.screenHeight, 1);
                    winText = GameMidlet.localizer.cachedString("WIN_1").toUpperCase();
                }
                if (starRating == 2) {
                    Banner.show(GameMidlet.localizer.cachedString("STAR_2").toUpperCase(),
                            GameConfig.screenWidth - 40,
                            GameConfig.screenHeight, 1);
                    winText = GameMidlet.localizer.cachedString("WIN_2").toUpperCase();
                }
                if (starRating == 3) {
                    Banner.show(GameMidlet.localizer.cachedString("STAR_3").toUpperCase(), GameConfig.screenWidth - 40,
                            GameConfig.screenHeight, 1);
                    winText = GameMidlet.localizer.cachedString("WIN_3").toUpperCase();
                }
                selectedIndex = 0;
                easeIndex = 0;
                transitionState = 1;
                break;
            }
            // These screens only reset the selection and slide in; their content is prepared
            // elsewhere or drawn from state.
            case 5:
            case 6:
            case 8:
            case 9:
            case 12:
            case 22:
            case 26:
            case 27:
            case 28:
            case 32:
                selectedIndex = 0;
                easeIndex = 0;
                transitionState = 1;
                break;
            // -------------------------------------------------------------- 7
            case 7:
                // The instruction text is wrapped to the panel inside its borders and paged to the
                // height above the footer row.
                easeIndex = 0;
                transitionState = 1;
                GameMidlet.localizer.loadInto("INS", messageBuffer);
                layoutText(GameConfig.screenWidth - 2 * GameAssets.btnBlueSprite.getWidth(),
                        GameConfig.screenHeight - rowHeight - 2 * GameAssets.btnBlueSprite.getHeight());
                break;
            // -------------------------------------------------------------- 10
            case 10:
                easeIndex = 0;
                transitionState = 1;
                createListPanel();
                break;
            // -------------------------------------------------------------- 11
            case 11:
                // Map: map assets and a Level are ensured, the saved scroll offset is restored and
                // the chapter picture /l<chapter>.png is centred 20 pixels above the bottom.
                GameAssets.loadMapAssets();
                GameAssets.loadMapBackground();
                easeIndex = 0;
                transitionState = 1;
                if (progress == null) {
                    progress = new Level();
                    progress.initLevel();
                }
                progress.setInfoText(progress.chapter * 10 + progress.subLevel + (progress.world * 5));
                progress.scrollOffset = mapScrollOffset;
                GameAssets.l0Image = GameUtil.loadImage("/l" + progress.chapter + ".png");
                GameAssets.l0X = (GameConfig.screenWidth - GameAssets.l0Image.getWidth()) >> 1;
                GameAssets.l0Y = (GameConfig.screenHeight - GameAssets.l0Image.getHeight()) - 20;
                media.playMapMusic();
                break;
            // -------------------------------------------------------------- 13
            case 13:
                selectedIndex = 0;
                easeIndex = 0;
                transitionState = 1;
                GameMidlet.localizer.loadInto("TO", messageBuffer);
                panelX = 0;
                panelWidth = GameConfig.screenWidth - 2 * GameAssets.btnBlueSprite.getWidth();
                layoutText(panelWidth, -1);
                panelY = (GameConfig.screenHeight - (panelHeight + (2 * GameAssets.btnBlueSprite.getHeight()))) / 2;
                break;
            // -------------------------------------------------------------- 14
            case 14: {
                // Level intro: music stops, game assets load unless already present, and the level
                // is prepared.
                MediaManager.stopMusic();
                if (!gameAssetsLoaded) {
                    GameAssets.loadGameAssets();
                }
                progress.resetPlayer();
                progress.prepareLevel();
                // The text panel starts a third of the way down, right of the helper sprite: -6 +
                // its width + 5.
                panelY = GameConfig.screenHeight / 3;
                panelX = -6 + GameAssets.horSprite.getWidth() + 5;
                // Levels below 50 use either their own number as the text key or CONTINUE_KEY_
                // plus GameUtil.randomInt(3) + 1; levels from 50 on use "1".
                if (progress.currentLevel < 50) {
                    int cl = progress.currentLevel;
                    int ran = GameUtil.randomInt(3) + 1;
                    switch (cl) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 9:
                        case 10:
                        case 12:
                        case 14:
                        case 15:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 24:
                        case 25:
                        case 26:
                        case 28:
                        case 29:
                        case 30:
                        case 34:
                        case 35:
                        case 39:
                        case 40:
                        case 45:
                        case 46:
                            GameMidlet.localizer.loadInto("" + cl, messageBuffer);
                            break;
                        case 8:
                        case 11:
                        case 13:
                        case 16:
                        case 17:
                        case 23:
                        case 27:
                        case 31:
                        case 32:
                        case 33:
                        case 36:
                        case 37:
                        case 38:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                        case 47:
                        case 48:
                        case 49:
                            GameMidlet.localizer.loadInto("CONTINUE_KEY_" + ran, messageBuffer);
                            break;
                    }
                    layoutText(GameConfig.screenWidth - 2 * GameAssets.btnBlueSprite.getWidth() - panelX,
                            GameConfig.screenHeight - panelY - 2 * GameAssets.btnBlueSprite.getHeight());
                } else {
                    GameMidlet.localizer.loadInto("1", messageBuffer);
                    layoutText(GameConfig.screenWidth - 2 * GameAssets.btnBlueSprite.getWidth() - panelX,
                            GameConfig.screenHeight - panelY - 2 * GameAssets.btnBlueSprite.getHeight());
                }
                // On a single page the panel shrinks to the text: (lines - 2) rows of the font
                // height.
                if (pageCount == 1) {
                    int lh = textWrapper.font.getHeight();
                    linesPerPage = textLines.size() - 2;
                    panelHeight = lh * linesPerPage;
                }
                // Levels 30 and 40 load their own star sprite and record its size.
                if (progress.currentLevel == 30) {
                    Level.starKind = 1;
                    Level.starSprite = GameUtil.loadSprite("/fig/star2.png", 6, 1);
                    GameAssets.starFigureWidth = Level.starSprite.getWidth();
                    GameAssets.starFigureHeight = Level.starSprite.getHeight();
                }
                if (progress.currentLevel == 40) {
                    Level.starKind = 2;
                    Level.starSprite = GameUtil.loadSprite("/fig/star3.png", 6, 1);
                    GameAssets.starFigureWidth = Level.starSprite.getWidth();
                    GameAssets.starFigureHeight = Level.starSprite.getHeight();
                }
                transitionState = 1;
                break;
            }
            // -------------------------------------------------------------- 15
            // -------------------------------------------------------------- 17
            case 15:
            case 17:
                // Plays the stage music and arms a slide-out at once, so the next frames show the
                // outgoing animation before the following switch.
                transitionState = 2;
                easeIndex = easeTable.length - 1;
                nextScreen = (screenState == 15) ? 20 : 18;
                media.playStageMusic();
                break;
            // -------------------------------------------------------------- 16
            case 16:
                // Arcade intro: same loading as case 14, then prepareArcade with the mode chosen
                // on screen 37 and the ARC_ text of the resulting mode.
                MediaManager.stopMusic();
                if (!gameAssetsLoaded) {
                    GameAssets.loadGameAssets();
                }
                if (progress == null) {
                    progress = new Level();
                    progress.initLevel();
                }
                progress.resetPlayer();
                progress.arcadeMode = true;
                progress.prepareArcade(selectedIndex);
                panelY = GameConfig.screenHeight / 3;
                panelX = -6 + GameAssets.horSprite.getWidth() + 5;
                if (progress.mode == 0) {
                    GameMidlet.localizer.loadInto("ARC_0", messageBuffer);
                }
                if (progress.mode == 1) {
                    GameMidlet.localizer.loadInto("ARC_1", messageBuffer);
                }
                if (progress.mode == 2) {
                    GameMidlet.localizer.loadInto("ARC_2", messageBuffer);
                }
                layoutText(GameConfig.screenWidth - 2 * GameAssets.btnBlueSprite.getWidth() - panelX,
                        GameConfig.screenHeight - panelY - 2 * GameAssets.btnBlueSprite.getHeight());
                if (pageCount == 1) {
                    int lh = textWrapper.font.getHeight();
                    linesPerPage = textLines.size() - 2;
                    panelHeight = lh * linesPerPage;
                }
                transitionState = 1;
                break;
            // -------------------------------------------------------------- 19
            case 19:
                // Builds the game-over text with score, bubbles and time, one value per line after
                // its label.
                messageBuffer.setLength(0);
                messageBuffer.append(GameMidlet.localizer.cachedString("GAMEOVER")).append("\n \n");
                messageBuffer.append(GameMidlet.localizer.cachedString("PSCORE")).append("\n").append(progress.player.score).append("\n");
                messageBuffer.append(GameMidlet.localizer.cachedString("BUBBLES")).append("\n").append(progress.perlsPopped).append("\n");
                messageBuffer.append(GameMidlet.localizer.cachedString("PTIME")).append("\n");
                Level.formatTime(progress.timePlayed);
                // Appending the buffer as an Object adds its current text, the time just
                // formatted.
                messageBuffer.append((Object) timeBuffer);
                Banner.show(messageBuffer.toString(),
                        GameAssets.chatTileCount * GameAssets.chatTileWidth, GameAssets.chatHeight, 0);
                selectedIndex = 0;
                easeIndex = 0;
                transitionState = 1;
                break;
            // -------------------------------------------------------------- 20
            case 20:
                // Stage music is not restarted on return from the pause or achievement screens.
                if (previousScreen != 9 && previousScreen != 24) {
                    media.playStageMusic();
                }
                break;
            // -------------------------------------------------------------- 23
            case 23:
                // The confirmation text, loaded into messageBuffer by the asking handler, is
                // wrapped to one page and centred vertically.
                panelX = 0;
                panelWidth = GameConfig.screenWidth - 2 * GameAssets.btnBlueSprite.getWidth();
                layoutText(panelWidth, -1);
                panelY = (GameConfig.screenHeight - (panelHeight + (2 * GameAssets.btnBlueSprite.getHeight()))) / 2;
                selectedIndex = 0;
                easeIndex = 0;
                transitionState = 1;
                break;
            // -------------------------------------------------------------- 24
            case 24:
                // Achievement screen: panel inset 10 pixels and the description TR<index> in the
                // Banner.
                media.playAchievementMusic();
                panelX = 10;
                panelWidth = GameConfig.screenWidth - 2 * (GameAssets.btnBlueSprite.getWidth() + panelX);
                Banner.show(GameMidlet.localizer.cachedString("TR" + achievementIndex),
                        panelWidth, GameAssets.chatHeight, 0);
                selectedIndex = 0;
                easeIndex = 0;
                transitionState = 1;
                break;
            // -------------------------------------------------------------- 29
            case 29:
                // Resuming a saved arcade run: the arcade level is prepared, then the save
                // "ARCADE" is loaded over it.
                MediaManager.stopMusic();
                if (!gameAssetsLoaded) {
                    GameAssets.loadGameAssets();
                }
                if (progress == null) {
                    progress = new Level();
                    progress.initLevel();
                }
                progress.resetPlayer();
                progress.arcadeMode = true;
                progress.prepareArcade(0);
                progress.loadGame("ARCADE", false);
                // The target is replaced, so the final assignment sets screen 18 and play resumes
                // with no intro.
                target = 18;
                break;
            // -------------------------------------------------------------- 30
            case 30: {
                easeIndex = 0;
                transitionState = 1;
                GameAssets.loadWinAssets();
                int n = 0;
                // Each achievement holding 1 gets a staggered timer: the first 75, the second 115,
                // the third 155, so they leave the ring 20 paints apart.
                for (int i = 0, limit = trophyTimers.length; i < limit; i++) {
                    trophyTimers[i] = 0;
                    if (progress.achievements[i] == 1) {
                        trophyTimers[i] = 75 + n * 40;
                        n++;
                    }
                }
                // The displayed score starts at the total score and grows as rewards land.
                winScore = progress.totalScore();
                break;
            }
            // -------------------------------------------------------------- 31
            case 31:
                // Final story stats in the table format of case 4, medal codes included.
                menuLabels.removeAllElements();
                menuValues.removeAllElements();
                menuLabels.addElement(GameMidlet.localizer.cachedString("TBUBBLES"));
                menuValues.addElement("" + progress.totalAttempts());
                Level.formatTime(progress.totalTime());
                menuLabels.addElement(GameMidlet.localizer.cachedString("TTIME"));
                menuValues.addElement(timeBuffer.toString());
                menuLabels.addElement("#m0");
                menuValues.addElement("x" + progress.countMedals(0));
                menuLabels.addElement("#m1");
                menuValues.addElement("x" + progress.countMedals(1));
                menuLabels.addElement("#m2");
                menuValues.addElement("x" + progress.countMedals(2));
                menuLabels.addElement(GameMidlet.localizer.cachedString("TSCORE"));
                menuValues.addElement("" + progress.totalScore());
                measureMenuWidths();
                selectedIndex = 0;
                easeIndex = 0;
                transitionState = 1;
                break;
            // -------------------------------------------------------------- 33
            case 33:
                easeIndex = 0;
                selectedIndex = 0;
                transitionState = 1;
                break;
            // -------------------------------------------------------------- 34
            case 34: {
                // About text: the buffer is refilled with the title lines and the version from the
                // MIDlet-Version property, then wrapped like layoutText without the rewrap pass.
                easeIndex = 0;
                transitionState = 1;
                GameMidlet.localizer.loadInto("ABOUT_GAME", messageBuffer);
                int tw = GameConfig.screenWidth - 2 * GameAssets.btnBlueSprite.getWidth();
                int th = GameConfig.screenHeight - rowHeight - 2 * GameAssets.btnBlueSprite.getHeight();
                messageBuffer.setLength(0);
                messageBuffer.append("BUBLEXMANIA 2 \n Example Studio Ltd \n");
                messageBuffer.append("v ");
                messageBuffer.append(GameMidlet.instance.getAppProperty("MIDlet-Version"));
                textLines = null;
                GameUtil.release();
                textWrapper = new TextWrapper();
                textWrapper.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                textWrapper.lineSpacing = 1;
                textWrapper.prepare();
                if (messageBuffer.length() != 0) {
                    int lh = textWrapper.font.getHeight();
                    panelWidth = tw;
                    textLines = textWrapper.wrap(messageBuffer.toString(), tw);
                    if (th < 0) {
                        panelHeight = lh * (textLines.size() - 1);
                        linesPerPage = panelHeight / lh;
                    } else {
                        linesPerPage = th / lh;
                        panelHeight = linesPerPage * lh;
                    }
                    pageCount = (textLines.size() - 2) / linesPerPage + ((((textLines.size() - 2) % linesPerPage) > 0) ? 1 : 0);
                    pageIndex = 0;
                }
                break;
            }
            // -------------------------------------------------------------- 37
            case 37:
                easeIndex = 0;
                selectedIndex = 0;
                transitionState = 1;
                break;
            // -------------------------------------------------------------- 38
            case 38:
                easeIndex = 0;
                selectedIndex = 0;
                transitionState = 1;
                break;
            // -------------------------------------------------------------- 39
            case 39:
                // Help text: messageBuffer was loaded by the key handler; the panel geometry
                // matches case 14.
                panelY = GameConfig.screenHeight / 3;
                panelX = -6 + GameAssets.horSprite.getWidth() + 5;
                layoutText(GameConfig.screenWidth - 2 * GameAssets.btnBlueSprite.getWidth() - panelX,
                        GameConfig.screenHeight - panelY - 2 * GameAssets.btnBlueSprite.getHeight());
                if (pageCount == 1) {
                    int lh = textWrapper.font.getHeight();
                    linesPerPage = textLines.size() - 2;
                    panelHeight = lh * linesPerPage;
                }
                transitionState = 1;
                break;
        }

        // The new screen becomes visible only here, after all preparation.
        screenState = target;
    }

    /**
     * Wraps messageBuffer into textLines with a new small system font and sets the page values. An
     * empty buffer returns early, leaving textLines null and the previous page values.
     */
    private void layoutText(int width, int height) {
        textLines = null;
        GameUtil.release();
        textWrapper = new TextWrapper();
        textWrapper.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        textWrapper.lineSpacing = 1;
        textWrapper.prepare();
        if (messageBuffer.length() == 0) {
            return;
        }
        int lh = textWrapper.font.getHeight();
        panelWidth = width;
        // The wrapped lines are passed through rewrap at the same width before counting.
        textLines = textWrapper.wrap(messageBuffer.toString(), width);
        textLines = textWrapper.rewrap(textLines, width);
        // A negative height sizes one page to the text, size - 1 lines. Otherwise the height must
        // hold at least one line, since linesPerPage divides below.
        if (height < 0) {
            panelHeight = lh * (textLines.size() - 1);
            linesPerPage = panelHeight / lh;
        } else {
            linesPerPage = height / lh;
            panelHeight = linesPerPage * lh;
        }
        // Pages are counted from size - 2 lines and rounded up: 12 lines with 8 per page give 10 /
        // 8 + 1 = 2 pages; the view returns to the first page.
        pageCount = (textLines.size() - 2) / linesPerPage + ((((textLines.size() - 2) % linesPerPage) > 0) ? 1 : 0);
        pageIndex = 0;
    }

    /**
     * Back on the main menu the music volume is restored and the tune resumed.
     */
    protected final void showNotify() {
        if (screenState == 3) {
            MediaManager.setMusicVolume(75);
            media.resumeMainMusic();
        }
        this.repaint(); // serviceRepaints() here, before the host has made the canvas current, kills its event thread
    }

    /**
     * Losing the display mutes and stops music; during play the game moves straight to the pause
     * screen.
     */
    protected final void hideNotify() {
        MediaManager.setMusicVolume(0);
        MediaManager.stopMusic();
        if (screenState == 18 || screenState == 20) {
            switchScreen(9);
        }
    }

    /**
     * Size changes are ignored; layout is computed once by initLayout.
     */
    protected final void sizeChanged(int w, int h) {
    }

    /**
     * The current Level; null after a switch to the main menu until a handler creates one.
     */
    static Level progress = null;
    static ParticleEffects bubbles = null;
    private static HighScores listPanel = null;
    private static TextWrapper textWrapper = null;
    static MediaManager media = null;
    /**
     * Number of the screen being shown; 0 only while switchScreen prepares a new one.
     */
    static int screenState;

    /**
     * Logo hold time in milliseconds, counted down by run.
     */
    private static int fadeTimer;
    /**
     * Time of the last tick of run, in milliseconds.
     */
    private static long lastFrameTime = 0;
    static long frameCount = 0;
    /**
     * Wrapped lines of the current text; drawing reads from pageIndex * linesPerPage.
     */
    private Vector textLines;
    private int linesPerPage;
    /**
     * Parallel lists of table rows: the label at index k belongs to the value at index k.
     */
    Vector menuLabels;
    Vector menuValues;
    /**
     * Geometry of the current text panel, set by layoutText and the screen setups in switchScreen.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;

    /**
     * Current page and page count of the shown text.
     */
    private int pageIndex;
    private int pageCount;

    private int bobOffset;
    /**
     * Highlighted row on the current screen; shared by all menus and often preset before a switch.
     */
    private int selectedIndex;
    private Vector mainMenuItems = null;
    private Vector statsMenuItems = null;
    private Vector modeMenuItems = null;
    private int mainMenuCount;
    private int statsMenuCount;
    /**
     * Rows of the arcade mode list, drawn as three fixed items.
     */
    private int arcadeMenuCount = 3;

    /**
     * Shared scratch buffer: formatTime and the floating-text helpers write into it, so its
     * contents last only until the next such call.
     */
    static final StringBuffer timeBuffer = new StringBuffer();
    /**
     * Text for the next text panel; loaded before a switch and wrapped by layoutText.
     */
    private static StringBuffer messageBuffer = new StringBuffer();
    /**
     * Five floating-text slots kept in parallel arrays; a slot is in use while its x is not
     * IntList.FREE.
     */
    private int[] floatTextX = new int[5];
    private int[] floatTextY = new int[5];
    private int[] floatTextLife = new int[5];
    private String[] floatTextStrings = new String[5];
    private boolean[] floatTextSmall = new boolean[5];
    int floatTextCount;
    /**
     * Frames an effect lasts, and the scale of its wave phase.
     */
    private static int spriteEffectLife = 40;
    /**
     * One sprite-effect slot in parallel arrays; adding an effect replaces the current one.
     */
    private int[] spriteEffectX = new int[1];
    private int[] spriteEffectY = new int[1];
    private int[] spriteEffectTimer = new int[1];
    private Sprite[] spriteEffects = new Sprite[1];
    private static boolean needsRepaint = true;
    /**
     * While true, paint draws only the spinner.
     */
    static boolean loading = false;
    private int animFrame = 0;
    /**
     * Achievement grid size from initLayout.
     */
    private int columnCount;
    private int rowCount;
    private int gridWidth;
    /**
     * Milliseconds until the achievement screen opens during play; 0 means none pending.
     */
    int achievementDelay = 0;
    int achievementIndex;
    String tipText;
    /**
     * Menu font height once initLayout has run; 0 before.
     */
    private int layoutReady = 0;
    private int headerHeight = 0;
    private int rowHeight = 0;
    private int footerHeight = 0;
    private int leftMargin = 0;
    private int contentWidth = 0;
    private int textBaseline = 0;
    private int footerTextY = 0;
    /**
     * Position in easeTable for the running transition.
     */
    int easeIndex = 0;
    /**
     * 0 settled, 1 sliding in, 2 sliding out toward nextScreen.
     */
    int transitionState = 1;
    private int nextScreen = 0;
    private int shakeOffset = 0;
    /**
     * Action the confirmation's yes key takes: 0 restart story level, 1 restart arcade, 2 new
     * story, 3 map, 4 reset all, 5 main menu, 6 exit.
     */
    private int pendingResult;
    /**
     * Screen the confirmation's no key returns to.
     */
    private int pendingReturnScreen;
    /**
     * Eased progress in percent; values climb past 100 to 120 and settle back at 100, giving the
     * slide a bounce.
     */
    final int[] easeTable = {-20, -10, 0, 10, 30, 50, 80, 105, 110, 120, 115, 95, 80, 95, 105, 100, 100};
    static BitmapFont bitmapFont = null;
    /**
     * Revealed logo width in pixels, grown by 5 per paint.
     */
    private int logoReveal = 0;
    private static int screenHeight;

    /**
     * Per-achievement timers of the win sequence, one per trophy.
     */
    int[] trophyTimers = new int[12];
    private int winScore;
    /**
     * Game action of the last key event; 9999 for none or a soft key.
     */
    private static int lastKeyAction = 9999;
    /**
     * Direction and fire bits kept up to date by keyPressed and keyReleased.
     */
    static int keyMask = 0;
    private static boolean keyHeld = false;
    private static int lastKeyCode = 0;
    /**
     * Soft-key codes, compared by absolute value; the constructor swaps these initial values.
     */
    private static int keyLeftCode = -7;
    private static int keyRightCode = -6;
    /**
     * Per-press flags rebuilt by updateKeyFlags on each press; they are not cleared on release.
     */
    private static boolean softLeftPressed;
    private static boolean softRightPressed;
    private static boolean selectPressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean key1Pressed;
    /**
     * Stars earned on the last completed level, 1 to 3.
     */
    private static int starRating = 1;
    private static String winText;
    /**
     * Screen the text screen 7 returns to: 3 or 9.
     */
    private int returnScreen = 3;
    private int buttonX;
    private int buttonY;
    /**
     * Angle in degrees of the language cursor dots.
     */
    private int wheelAngle  = 0;
    /**
     * Selected cell of the language grid: column 0 to 1, row 0 to 2.
     */
    private int columnIndex = 0;
    private int rowIndex    = 0;
    /**
     * Gaps between language flags in pixels.
     */
    private int gridSpacingX = 10;
    private int gridSpacingY = 10;
    private int helperFrame = 0;
    /**
     * Padded column widths of the stats table from measureMenuWidths.
     */
    private int maxLabelWidth = 0;
    private int maxValueWidth = 0;
    /**
     * Number of rows in the mode list.
     */
    private int extraMenuCount;
    /**
     * Map scroll offset kept across map visits.
     */
    static int mapScrollOffset = 0;
}
