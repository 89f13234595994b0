/*
 * Runs the game's front-end menus, text pages, name entry, level list, volume bar and message box.
 * initScreen chooses what to show for GameCanvas.gameState, and setState sets the item list,
 * soft-key labels and mode for one menu state. Each handleInput call reads the keys and then
 * either changes state here or returns an action code for the caller, and it marks the screen for
 * redraw, so paint draws only after input or a reset. All state is static and shared: textLines
 * holds wrapped text or high-score pairs, and it also serves as scratch space while menu items are
 * measured and drawn. A stack of HistoryEntry objects lets the Back key return to an earlier state
 * with its old selection.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * Every value in these item lists is both the text id of its label and the action code that
     * handleInput switches on. settingsItems and pauseMenuItems are changed at run time by the
     * toggles.
     */
    private static int[] mainMenuItems = {0, 1, 2, 3, 5, 7};
    private static int[] settingsItems = {9, 42, 44, 17};
    private static int[] pauseMenuItems = {9, 44, 12, 13};
    private static int[] helpTopics = {4, 6};
    /**
     * Set whenever the item list or a label changes, so that computeLayout measures the items
     * again on the next paint instead of reusing contentWidth and contentHeight.
     */
    private static boolean layoutDirty;
    private static int contentWidth;
    private static int contentHeight;
    /**
     * Holds HistoryEntry objects pushed by setState when pushHistory is true and removed by
     * popState, newest last.
     */
    private static Vector stateStack;
    /**
     * The menu state number, 0 to 14, that setState last applied. Several states share one mode,
     * so this value says which screen is shown while mode says how it reads keys and draws.
     */
    private static byte currentState;
    private static int[] currentItems;
    /**
     * Picks the input branch in handleInput and the drawing branch in paint. 0 and any value
     * without its own case, including the -1 set by releaseResources, fall to the item-list
     * default.
     */
    public static byte mode;
    private static int selectedIndex;
    private static boolean needsRedraw;
    public static boolean initialized;
    private static Animation imageOffsets;
    private static Image splashImage;
    private static Image mascotImage;
    private static Image titleImage;
    private static Image copyrightImage;
    private static int delayTicks;
    /**
     * Shared line buffer. It holds wrapped text for the text screens and record pairs for the
     * score table. computeLayout and the menu drawing also clear and refill it whenever an item is
     * too wide, so anything stored here is lost once a wide item is laid out.
     */
    private static Vector textLines;
    /**
     * Number of lines to scroll through. For the score table this counts pairs, which is half of
     * textLines.size().
     */
    private static int lineCount;
    private static int visibleCount;
    /**
     * Index of the first line shown. Scrolling keeps it between 0 and lineCount - visibleCount.
     */
    private static int scrollOffset;
    /**
     * Cursor in the level list, kept between 0 and PlayerController.unlockedLevel; it stays public
     * so that the caller can read the chosen level.
     */
    public static int cursorIndex;
    private static int leftSoftKey;
    private static int rightSoftKey;
    /**
     * Row k gives the letters that the key handleInput maps to index k cycles through, 0 to 8.
     */
    public static final char[][] keyLetters;
    /**
     * Count of letters typed into textBuffer, 0 to 10. It also marks the position where the next
     * letter goes.
     */
    public static int textLength;
    public static StringBuffer textBuffer;
    private static int lastKey;
    /**
     * Position within keyLetters[lastKey] of the letter shown for the current multi-tap press.
     */
    private static int pressIndex;
    private static long lastPressTime;
    /**
     * Indexed [column][row]. drawBackground centers the grid on the screen and draws one TileSet
     * tile per cell.
     */
    public static byte[][] tileGrid;
    public static Actor[] spriteLayers;
    /**
     * Height of the top area that text screens leave free. Lines start below it and the visible
     * line count is taken from the space between it and the bottom 17 pixels.
     */
    public static short headerHeight;

    /**
     * Sound state lives in the item id at settingsItems[0]: 9 means on and 10 means off. Item ids
     * are also text ids, so toggling changes the menu label as well.
     */
    public static boolean isSoundEnabled() {
        if (settingsItems[0] == 9) {
            return true;
        }
        return false;
    }

    /**
     * settingsItems[0] and pauseMenuItems[0] must always hold the same value, or the two menus that
     * list this toggle will disagree. Turning sound off also stops the sound that is playing now.
     */
    public static void setSoundEnabled(boolean on) {
        if (on) {
            settingsItems[0] = 9;
            pauseMenuItems[0] = 9;
            return;
        }
        settingsItems[0] = 10;
        pauseMenuItems[0] = 10;
        GameCanvas.stopMusic(GameCanvas.currentMusic);
    }

    /**
     * Only settingsItems[2] is read, and any value other than 44 counts as off.
     */
    public static boolean areHintsEnabled() {
        if (settingsItems[2] == 44) {
            return true;
        }
        return false;
    }

    /**
     * Hints use the same scheme: 44 means on and 52 means off. It sits at settingsItems[2] but at
     * pauseMenuItems[1], so the two indices differ and both must be written.
     */
    private static void setHintsEnabled(boolean on) {
        if (on) {
            settingsItems[2] = 44;
            pauseMenuItems[1] = 44;
            return;
        }
        settingsItems[2] = 52;
        pauseMenuItems[1] = 52;
    }

    /**
     * Resets the selection and layout, then sets up content for the current
     * GameCanvas.gameState. States 4 and 2 set no menu state, so mode stays 0.
     */
    public static void initScreen() {
        // Clearing the items and zeroing the content size makes computeLayout skip the measuring
        // until setState installs a new list.
        currentItems = null;
        needsRedraw = true;
        selectedIndex = 0;
        layoutDirty = true;
        contentWidth = 0;
        contentHeight = 0;
        mode = 0;
        if (GameCanvas.gameState == 0) {
            clearText();
            setState((byte) 0, false);
        } else if (GameCanvas.gameState == 1) {
            // State 10 uses mode 4, so the left and right keys return their soft-key ids 22 and 23
            // for the caller to act on.
            setTextLines(24, true);
            setState((byte) 10, false);
        } else if (GameCanvas.gameState == 3) {
            loadImages(false);
            setState((byte) 1, false);
        } else if (GameCanvas.gameState == 4) {
            setTextLines(28, true);
        } else if (GameCanvas.gameState == 11) {
            int boxHeight = (GameCanvas.screenHeight << 1) / 5;
            int lineHeight = Resources.fontHeight(0);
            visibleCount = boxHeight / lineHeight;
            setState((byte) 14, false);
        } else if (GameCanvas.gameState == 6) {
            loadImages(false);
            setState((byte) 3, false);
        } else if (GameCanvas.gameState == 7) {
            // This page is drawn full-screen with no header in mode 6, so the count from
            // setTextLines is replaced by one based on the screen less 5 px at the top and the 17
            // px bottom strip, the same area paint uses there.
            setTextLines(33, false);
            visibleCount = (GameCanvas.screenHeight - 17 - 5) / Resources.fontHeight(0);
            setState((byte) 12, false);
        } else if (GameCanvas.gameState == 2) {
            loadImages(true);
            delayTicks = 40;
        }
        initialized = true;
    }

    /**
     * Only the splash and title images load unless withCredits is true. drawSplash skips any image
     * that is still null, so the screens that load only the first two draw just those.
     */
    private static void loadImages(boolean withCredits) {
        splashImage = Resources.loadImage("/res/splash");
        titleImage = Resources.loadImage("/res/title");
        if (withCredits) {
            mascotImage = Resources.loadImage("/res/marv");
            copyrightImage = Resources.loadImage("/res/copyright");
        }
    }

    /**
     * Wraps one text id into textLines and resets scrolling to the top. Framed text is wrapped to
     * the width inside the TileSet.tileSize margins on each side, less 10 px, and unframed text to
     * the screen width less 10 px.
     */
    public static void setTextLines(int textId, boolean framed) {
        textLines.removeAllElements();
        if (framed) {
            Resources.wrapText(textLines, Resources.getText(textId), 0, GameCanvas.screenWidth - (TileSet.tileSize << 1) - 10);
        } else {
            Resources.wrapText(textLines, Resources.getText(textId), 0, GameCanvas.screenWidth - 10);
        }
        lineCount = textLines.size();
        scrollOffset = 0;
        // Example: with a 208 px screen, a 20 px header and 15 px lines, (208 - 20 - 17) / 15
        // gives 11 visible lines.
        visibleCount = (GameCanvas.screenHeight - headerHeight - 17) / Resources.fontHeight(0);
    }

    /**
     * leftSoftKey and rightSoftKey are both the text ids drawn as soft-key labels and the values
     * handleInput returns, where -1 means no label and no action. When pushHistory is true, the
     * state being left is saved so popState can restore it.
     */
    private static void setState(byte newState, boolean pushHistory) {
        if (pushHistory) {
            // The state being left is saved before currentState is overwritten; doing it
            // afterwards would push the new state and Back would go nowhere.
            stateStack.addElement(new HistoryEntry(currentState, selectedIndex));
        }
        currentState = newState;
        selectedIndex = 0;
        layoutDirty = true;
        // Each state sets all four of currentItems, the two soft keys and mode, so nothing from
        // the previous state's screen carries over.
        switch (newState) {
            case 0:
                currentItems = null;
                leftSoftKey = 29;
                rightSoftKey = 16;
                mode = 3;
                return;
            case 1:
                currentItems = mainMenuItems;
                leftSoftKey = 14;
                rightSoftKey = 8;
                mode = 0;
                return;
            case 2:
                currentItems = null;
                leftSoftKey = -1;
                rightSoftKey = 15;
                mode = 5;
                return;
            case 3:
                currentItems = pauseMenuItems;
                leftSoftKey = 14;
                rightSoftKey = 11;
                mode = 0;
                return;
            case 4:
                currentItems = null;
                leftSoftKey = 14;
                rightSoftKey = 15;
                mode = 2;
                return;
            case 5:
                currentItems = settingsItems;
                leftSoftKey = 14;
                rightSoftKey = 15;
                mode = 0;
                return;
            case 6:
                currentItems = helpTopics;
                leftSoftKey = 14;
                rightSoftKey = 15;
                mode = 0;
                return;
            case 7:
            case 8:
            case 9:
                currentItems = null;
                leftSoftKey = -1;
                rightSoftKey = 15;
                mode = 1;
                return;
            case 10:
                currentItems = null;
                leftSoftKey = 22;
                rightSoftKey = 23;
                mode = 4;
                return;
            case 11:
                currentItems = null;
                leftSoftKey = -1;
                rightSoftKey = 15;
                mode = 4;
                return;
            case 12:
                currentItems = null;
                leftSoftKey = 29;
                rightSoftKey = -1;
                mode = 6;
                return;
            case 13:
                currentItems = null;
                leftSoftKey = 29;
                rightSoftKey = -1;
                mode = 7;
                return;
            case 14:
                currentItems = null;
                leftSoftKey = -1;
                rightSoftKey = 29;
                mode = 8;
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when the stack is empty. The saved state is re-applied without pushing, and
     * selectedIndex is restored afterwards because setState zeroes it. textLines, lineCount and
     * scrolling are not restored, so the earlier screen shows whatever they hold now.
     */
    private static void popState() {
        int size;
        if ((size = stateStack.size()) != 0) {
            HistoryEntry entry;
            setState((entry = (HistoryEntry) stateStack.elementAt(size - 1)).mode, false);
            selectedIndex = entry.selectedIndex;
            stateStack.removeElementAt(size - 1);
        }
    }

    /**
     * Drops the four images, the history and the text, then asks the VM to collect them. Setting
     * mode to -1 routes input and drawing to the item-list branch, and that branch does nothing
     * while currentItems is null.
     */
    public static void releaseResources() {
        mode = -1;
        stateStack.removeAllElements();
        textLines.removeAllElements();
        splashImage = null;
        mascotImage = null;
        titleImage = null;
        copyrightImage = null;
        System.gc();
    }

    /**
     * Counts down the ticks set by initScreen. With 40 ticks the fortieth call returns true; after
     * that the counter goes below zero and later calls return false.
     */
    public static boolean isDelayElapsed() {
        if (--delayTicks == 0) {
            return true;
        }
        return false;
    }

    /**
     * Resets multi-tap state and forces textBuffer to exactly 10 characters. Letters before
     * textLength are kept and every later slot becomes a space. pressKey needs this length before
     * its first call.
     */
    private static void clearText() {
        lastKey = -1;
        pressIndex = 0;
        lastPressTime = 0L;
        textBuffer.setLength(10);

        for (int pos = textLength; pos < 10; ++pos) {
            textBuffer.setCharAt(pos, ' ');
        }

    }

    // Multi-tap text entry: repeated presses of the same key within 750 ms cycle its letters.
    private static void pressKey(int key) {
        long now = System.currentTimeMillis();
        // Example: pressing the key with letters a, b, c twice within 750 ms writes 'a' at
        // position 0, then steps pressIndex to 1, moves textLength back to 0 and writes 'b' there.
        // A fourth quick press wraps back to 'a'.
        if (key == lastKey) {
            if (now - lastPressTime < 750L) {
                ++pressIndex;
                if (pressIndex >= keyLetters[lastKey].length) {
                    pressIndex = 0;
                }

                // Steps back one place so that the next write replaces the letter from the
                // previous press instead of adding a new one.
                --textLength;
            } else {
                pressIndex = 0;
            }
        } else {
            lastKey = key;
            pressIndex = 0;
        }

        // When all 10 places are full nothing is written. Zeroing lastPressTime makes a later
        // press of the same key count as a new letter rather than a repeat.
        if (textLength < 10) {
            textBuffer.setCharAt(textLength, keyLetters[lastKey][pressIndex]);
            ++textLength;
            lastPressTime = now;
        } else {
            lastPressTime = 0L;
        }

    }

    /**
     * Reads the keys once and acts on the first match in the current mode's branch. It returns -1
     * when the key was handled here, such as scrolling, moving, toggling or going back. Otherwise
     * it returns an action code for the caller: a soft-key text id, a chosen item id, or 1 from
     * the level list.
     */
    public static int handleInput() {
        int result = -1;
        switch (mode) {
            case 1:
            case 5:
            case 6:
                if (textLines == null) {
                    break;
                }

                // Mask 8194 moves the view forward by one line, and only while lines remain below
                // it. Example: with lineCount 12 and visibleCount 5, scrollOffset stops at 7.
                if (GameCanvas.isKeyPressed(8194)) {
                    if (scrollOffset + visibleCount < lineCount) {
                        ++scrollOffset;
                    }
                } else if (GameCanvas.isKeyPressed(129)) {
                    if (scrollOffset > 0) {
                        --scrollOffset;
                    }
                } else {
                    // In states 2 and 7 to 9 leftSoftKey is -1, so this returns -1; state 12
                    // returns 29.
                    if (GameCanvas.isKeyPressed(132112)) {
                        return leftSoftKey;
                    }

                    if (GameCanvas.isKeyPressed(262144)) {
                        popState();
                    }
                }

                needsRedraw = true;
                return -1;
            case 2:
                if (GameCanvas.isKeyPressed(8194)) {
                    // The cursor is clamped to the unlocked levels. If it passes the last visible
                    // row the view scrolls to show it as the bottom row. Example: visibleCount 4,
                    // scrollOffset 0 and the cursor moving to 4 give 0 + 4 <= 4, so scrollOffset
                    // becomes 4 - 4 + 1 = 1.
                    ++cursorIndex;
                    if (cursorIndex > PlayerController.unlockedLevel) {
                        cursorIndex = PlayerController.unlockedLevel;
                    }

                    if (scrollOffset + visibleCount <= cursorIndex) {
                        scrollOffset = cursorIndex - visibleCount + 1;
                    }
                } else if (GameCanvas.isKeyPressed(129)) {
                    --cursorIndex;
                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                    }

                    if (cursorIndex < scrollOffset) {
                        scrollOffset = cursorIndex;
                    }
                } else {
                    if (GameCanvas.isKeyPressed(262144)) {
                        popState();
                        return -1;
                    }

                    if (GameCanvas.isKeyPressed(132112)) {
                        // Returns 1, the same code as the main-menu item that opened this list;
                        // the chosen level stays in cursorIndex.
                        return 1;
                    }
                }

                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }

                needsRedraw = true;
                break;
            case 3:
                // The nine masks map in order to keyLetters rows 0 to 8.
                if (GameCanvas.isKeyPressed(64)) {
                    pressKey(0);
                } else if (GameCanvas.isKeyPressed(128)) {
                    pressKey(1);
                } else if (GameCanvas.isKeyPressed(256)) {
                    pressKey(2);
                } else if (GameCanvas.isKeyPressed(512)) {
                    pressKey(3);
                } else if (GameCanvas.isKeyPressed(1024)) {
                    pressKey(4);
                } else if (GameCanvas.isKeyPressed(2048)) {
                    pressKey(5);
                } else if (GameCanvas.isKeyPressed(4096)) {
                    pressKey(6);
                } else if (GameCanvas.isKeyPressed(8192)) {
                    pressKey(7);
                } else if (GameCanvas.isKeyPressed(16384)) {
                    pressKey(8);
                } else if (GameCanvas.isKeyPressed(131088)) {
                    // A non-empty name goes back to the state before entry and is saved, and 29 is
                    // returned. An empty name opens message 25 in state 11, pushed so that its
                    // right key pops back to entry.
                    if (textLength != 0) {
                        popState();
                        Resources.saveSettings();
                        return 29;
                    }

                    setTextLines(25, true);
                    setState((byte) 11, true);
                } else if (GameCanvas.isKeyPressed(262144)) {
                    // Deletes the last letter. Zeroing lastPressTime and pressIndex makes the next
                    // key press start a new letter instead of cycling the deleted one.
                    lastPressTime = 0L;
                    pressIndex = 0;
                    --textLength;
                    if (textLength < 0) {
                        textLength = 0;
                    }

                    // Blanking the freed slot keeps textBuffer at 10 characters, so the input box
                    // shows a space there.
                    textBuffer.setCharAt(textLength, ' ');
                }

                needsRedraw = true;
                break;
            case 4:
                // A soft key set to -1 has no action. Right key 15 is handled here as Back; any
                // other right-key id is returned to the caller.
                if (GameCanvas.isKeyPressed(132112)) {
                    if (leftSoftKey != -1) {
                        return leftSoftKey;
                    }
                } else if (GameCanvas.isKeyPressed(262144) && rightSoftKey != -1) {
                    if (rightSoftKey != 15) {
                        return rightSoftKey;
                    }

                    popState();
                }

                needsRedraw = true;
                break;
            case 7:
                // Confirming returns to the settings menu, saves, and stops the music that item 42
                // started for this screen.
                if (GameCanvas.isKeyPressed(132112)) {
                    popState();
                    Resources.saveSettings();
                    GameCanvas.stopMusic(GameCanvas.currentMusic);
                } else {
                    int i;
                    if (GameCanvas.isKeyPressed(520)) {
                        // Volume moves in steps of 5 within 0 to 100. The new level goes to every
                        // control that exists, so the change is heard at once.
                        GameCanvas.volumeLevel -= 5;
                        if (GameCanvas.volumeLevel < 0) {
                            GameCanvas.volumeLevel = 0;
                        }

                        for (i = 0; i < GameCanvas.volumeControls.length; ++i) {
                            if (GameCanvas.volumeControls[i] != null) {
                                GameCanvas.volumeControls[i].setLevel(GameCanvas.volumeLevel);
                            }
                        }
                    } else if (GameCanvas.isKeyPressed(2052)) {
                        GameCanvas.volumeLevel += 5;
                        if (GameCanvas.volumeLevel > 100) {
                            GameCanvas.volumeLevel = 100;
                        }

                        for (i = 0; i < GameCanvas.volumeControls.length; ++i) {
                            if (GameCanvas.volumeControls[i] != null) {
                                GameCanvas.volumeControls[i].setLevel(GameCanvas.volumeLevel);
                            }
                        }
                    }
                }

                needsRedraw = true;
                break;
            case 8:
                if (textLines == null) {
                    break;
                }

                if (GameCanvas.isKeyPressed(8194)) {
                    if (scrollOffset + visibleCount < lineCount) {
                        ++scrollOffset;
                    }
                } else if (GameCanvas.isKeyPressed(129)) {
                    if (scrollOffset > 0) {
                        --scrollOffset;
                    }
                } else if (GameCanvas.isKeyPressed(263184)) {
                    return rightSoftKey;
                }

                needsRedraw = true;
                return -1;
            default:
                // Item-list mode. The selection is clamped to the list, and nothing wraps around.
                if (currentItems == null) {
                    return -1;
                }

                if (GameCanvas.isKeyPressed(8194)) {
                    ++selectedIndex;
                    if (selectedIndex >= currentItems.length) {
                        selectedIndex = currentItems.length - 1;
                    }
                } else if (GameCanvas.isKeyPressed(129)) {
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }
                } else {
                    if (GameCanvas.isKeyPressed(262144)) {
                        // In the main menu (right key 8) and the pause menu (right key 11) the
                        // right key returns its id to the caller; every other menu goes back one
                        // state.
                        if (rightSoftKey == 11) {
                            return 11;
                        }

                        if (rightSoftKey == 8) {
                            return 8;
                        }

                        popState();
                        return -1;
                    }

                    if (GameCanvas.isKeyPressed(132112)) {
                        // The chosen item id is returned unless a case below returns first. Items
                        // with no case here, such as 0, 12 and 13, are left entirely to the
                        // caller.
                        result = currentItems[selectedIndex];
                        switch (currentItems[selectedIndex]) {
                            case 1: {
                                scrollOffset = 0;
                                cursorIndex = 0;
                                int lineHeight = Resources.fontHeight(0);
                                // This is the same arithmetic paint's mode 2 uses for the rows
                                // under the title, so the two must change together or the cursor
                                // could scroll off the drawn list.
                                int titleY = (GameCanvas.screenHeight >> 1) + imageOffsets.offset(1, (byte) 2);
                                int listHeight = GameCanvas.screenHeight - Atlas.frameHeight(229) - 17 - titleY;
                                listHeight -= 10;
                                visibleCount = listHeight / lineHeight;
                                setState((byte) 4, true);
                                return -1;
                            }
                            case 2:
                                // The records fill textLines with all left-column entries followed
                                // by all right-column entries, which is why lineCount is half the
                                // size. Paint's mode 5 relies on this layout.
                                Resources.readRecords(textLines);
                                lineCount = textLines.size() >> 1;
                                scrollOffset = 0;
                                cursorIndex = 0;
                                visibleCount = (GameCanvas.screenHeight - headerHeight - 17) / Resources.fontHeight(0);
                                setState((byte) 2, true);
                                break;
                            case 3:
                                setState((byte) 5, true);
                                break;
                            case 4:
                                setTextLines(30, true);
                                setState((byte) 7, true);
                                break;
                            case 5:
                                setState((byte) 6, true);
                                break;
                            case 6:
                                setTextLines(31, true);
                                setState((byte) 8, true);
                                break;
                            case 7:
                                setTextLines(32, true);
                                setState((byte) 9, true);
                                break;
                            case 9:
                            case 10:
                                // The toggle writes the other id into the item list, which changes
                                // the label, so the layout must be measured again.
                                setSoundEnabled(!isSoundEnabled());
                                layoutDirty = true;
                                break;
                            case 17:
                                clearText();
                                setState((byte) 0, true);
                                break;
                            case 42:
                                GameCanvas.playMusic((byte) 5);
                                setState((byte) 13, true);
                                break;
                            case 44:
                            case 52:
                                setHintsEnabled(!areHintsEnabled());
                                layoutDirty = true;
                        }
                    }
                }

                needsRedraw = true;
        }

        return result;
    }

    /**
     * Measures the current item list once per layoutDirty. Each item adds one line to
     * contentHeight, and its width is its text width or, if wider than maxWidth, its widest
     * wrapped line. Example: 4 items with 12 px lines give 48 + 2 = 50 px. With a 176 px screen,
     * maxWidth outside gameState 6 is 176 - 22 = 154.
     */
    private static void computeLayout() {
        if (initialized && currentItems != null) {
            if (layoutDirty) {
                contentHeight = 0;
                contentWidth = 0;
                int itemWidth = 0;
                int lineHeight = Resources.fontHeight(0);
                int itemCount = currentItems.length;

                int maxWidth;
                if (GameCanvas.gameState == 6) {
                    maxWidth = GameCanvas.screenWidth;
                } else {
                    maxWidth = GameCanvas.screenWidth - (GameCanvas.screenWidth >> 3);
                }

                for (int item = 0; item < itemCount; ++item) {
                    contentHeight += lineHeight;
                    // Re-wrapping an item here clears textLines, so this must not run while
                    // textLines holds page text that is still needed.
                    if ((itemWidth = Resources.textWidth(currentItems[item], 0)) > maxWidth) {
                        itemWidth = 0;
                        textLines.removeAllElements();
                        Resources.wrapText(textLines, Resources.getText(currentItems[item]), 0, maxWidth);
                        int wrappedCount = textLines.size();

                        for (int line = 0; line < wrappedCount; ++line) {
                            int lineWidth;
                            if ((lineWidth = Resources.stringWidth((String) textLines.elementAt(line), 0)) > itemWidth) {
                                itemWidth = lineWidth;
                            }
                        }
                    }

                    if (contentWidth < itemWidth) {
                        contentWidth = itemWidth;
                    }
                }

                // The 8 px added to the width gives the margin around the highlight bar that paint
                // draws at left - 4, and the width is capped at the screen.
                contentHeight += 2;
                contentWidth += 8;
                if (contentWidth > GameCanvas.screenWidth) {
                    contentWidth = GameCanvas.screenWidth;
                }

                layoutDirty = false;
            }
        } else {
            contentHeight = 0;
            contentWidth = 0;
        }

    }

    /**
     * Draws the track and thumb only when more lines exist than fit. Example: height 100,
     * visibleCount 5 and 20 lines give a 25 px thumb; with 5 lines drawn, 15 are hidden, so
     * scrollOffset 3 puts the thumb at 75 * 3 / 15 = 15 px. When nothing is hidden the division is
     * skipped and the offset is 0.
     */
    private static void drawScrollBar(Graphics g, int totalLines, int shownLines, int frameX, int y, int right, int barWidth, int height, boolean drawFrame) {
        if (visibleCount < totalLines) {
            int thumbHeight = height * visibleCount / totalLines;
            int hiddenLines = totalLines - shownLines;
            int thumbOffset = hiddenLines != 0 ? (height - thumbHeight) * scrollOffset / hiddenLines : 0;
            GameCanvas.fillColorRect(g, right - barWidth, y, barWidth, height, 7813123);
            GameCanvas.fillColorRect(g, right - barWidth, y + thumbOffset, barWidth, thumbHeight, 15323419);
        }

        if (drawFrame) {
            GameCanvas.drawColorRect(g, frameX, y, right - frameX, height, 16777215);
        }

    }

    /**
     * Centers tileGrid on the screen. When the grid is narrower or shorter than the screen, the
     * whole screen is first filled with color 0 so the uncovered border is cleared. The sprites
     * are then painted shifted by the negative offset and each one ticks once per painted frame.
     */
    private static void drawBackground(Graphics g) {
        int offsetX = GameCanvas.screenWidth - tileGrid.length * TileSet.tileSize;
        offsetX >>= 1;
        int offsetY = GameCanvas.screenHeight - tileGrid[0].length * TileSet.tileSize;
        offsetY >>= 1;
        if (offsetX > 0 || offsetY > 0) {
            GameCanvas.fillColorRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int x = offsetX;
        for (int column = 0; column < tileGrid.length; ++column) {
            int y = offsetY;
            for (int row = 0; row < tileGrid[0].length; ++row) {
                TileSet.draw(g, x, y, tileGrid[column][row]);
                y += TileSet.tileSize;
            }

            x += TileSet.tileSize;
        }

        int shiftX = -offsetX;
        int shiftY = -offsetY;
        if (spriteLayers != null) {
            for (int i = 0; i < spriteLayers.length; ++i) {
                spriteLayers[i].paint(g, shiftX, shiftY);
                spriteLayers[i].sprite.tick();
            }
        }

    }

    // Returns the total line count in the upper bits and the drawn line count in the low byte.
    public static int drawTextLines(Graphics g, int startX, int startY, int anchor) {
        int totalLines = 1;
        int drawn = 0;
        if (textLines != null) {
            totalLines = lineCount;
            // At most visibleCount lines are drawn, starting at scrollOffset. The loop also stops
            // at the end of textLines, so an offset near the end draws fewer lines.
            drawn = totalLines < visibleCount ? totalLines : visibleCount;
            int endLine = scrollOffset + drawn;
            int lineHeight = Resources.fontHeight(0);
            int align = Graphics.TOP;
            // Lines are always drawn TOP-anchored, so VCENTER and BOTTOM are applied by moving
            // startY up by half or all of the block height.
            if ((anchor & Graphics.HCENTER) != 0) {
                align = Graphics.TOP | Graphics.HCENTER;
            }
            if ((anchor & Graphics.LEFT) != 0) {
                align |= Graphics.LEFT;
            }
            if ((anchor & Graphics.RIGHT) != 0) {
                align |= Graphics.RIGHT;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                startY -= lineHeight * drawn;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                startY -= (lineHeight * drawn) >> 1;
            }
            for (int i = scrollOffset; i < endLine && i < textLines.size(); i++) {
                Resources.drawString(g, (String) textLines.elementAt(i), startX, startY, align, 0);
                startY += lineHeight;
            }
        }
        // Example: lineCount 12 and visibleCount 5 return (12 << 8) | 5 = 3077. Callers split this
        // with >> 8 and & 255, so the drawn count must stay below 256. With no textLines the
        // result is 256.
        return (totalLines << 8) | drawn;
    }

    /**
     * Each image is drawn top-left anchored (anchor 20) at the screen center plus its own offsets
     * from imageOffsets, so the offsets alone set the layout.
     */
    private static void drawSplash(Graphics g) {
        int centerX = GameCanvas.screenWidth >> 1;
        int centerY = GameCanvas.screenHeight >> 1;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        short dx;
        short dy;
        if (splashImage != null) {
            dx = imageOffsets.offset(0, (byte) 1);
            dy = imageOffsets.offset(0, (byte) 2);
            g.drawImage(splashImage, centerX + dx, centerY + dy, 20);
        }

        if (titleImage != null) {
            dx = imageOffsets.offset(1, (byte) 1);
            dy = imageOffsets.offset(1, (byte) 2);
            g.drawImage(titleImage, centerX + dx, centerY + dy, 20);
        }

        if (mascotImage != null) {
            dx = imageOffsets.offset(2, (byte) 1);
            dy = imageOffsets.offset(2, (byte) 2);
            g.drawImage(mascotImage, centerX + dx, centerY + dy, 20);
        }

        if (copyrightImage != null) {
            dx = imageOffsets.offset(3, (byte) 1);
            dy = imageOffsets.offset(3, (byte) 2);
            g.drawImage(copyrightImage, centerX + dx, centerY + dy, 20);
        }

    }

    /**
     * Returns true only when something was drawn, and clears needsRedraw first so that later calls
     * draw nothing until input or a reset sets it again. computeLayout runs first because the menu
     * highlight uses contentWidth and contentHeight.
     */
    public static boolean paint(Graphics g) {
        if (initialized && needsRedraw) {
            needsRedraw = false;
            computeLayout();
            // The menu states draw by mode and show soft keys. gameState 2 draws only the splash,
            // and gameState 4 draws its text with no soft keys.
            if (GameCanvas.gameState != 1 && GameCanvas.gameState != 11 && GameCanvas.gameState != 3 && GameCanvas.gameState != 6 && GameCanvas.gameState != 0 && GameCanvas.gameState != 7) {
                if (GameCanvas.gameState == 2) {
                    drawSplash(g);
                } else if (GameCanvas.gameState == 4) {
                    drawBackground(g);
                    drawTextLines(g, GameCanvas.screenWidth >> 1, headerHeight + (GameCanvas.screenHeight - headerHeight - 17 >> 1), 3);
                    // Setting the flag again makes this screen redraw on every call, so the
                    // background sprites keep animating.
                    needsRedraw = true;
                }
            } else {
                int lineHeight = Resources.fontHeight(0);
                switch (mode) {
                    case 1: {
                        drawBackground(g);
                        int areaHeight = GameCanvas.screenHeight - headerHeight - 17;
                        // Anchor 20 is top-left, placing the text just inside the left margin and
                        // below the header; the returned counts size the scroll bar.
                        int lines = drawTextLines(g, TileSet.tileSize + 3, headerHeight + 3, 20);
                        drawScrollBar(g, lines >> 8, lines & 255, TileSet.tileSize, headerHeight, GameCanvas.screenWidth - TileSet.tileSize, 5, areaHeight, true);
                        break;
                    }
                    case 2: {
                        drawSplash(g);
                        int row = 0;
                        int titleHeight = Atlas.frameHeight(229);
                        int titleY = (GameCanvas.screenHeight >> 1) + imageOffsets.offset(1, (byte) 2);
                        int rowY = titleHeight + titleY + 10;
                        int listHeight = GameCanvas.screenHeight - rowY - 17;
                        int entry = scrollOffset;

                        // Rows are labelled with text 19 and a 1-based number, and the row at
                        // cursorIndex gets a highlight. The loop stops at visibleCount rows or
                        // once the row count passes the unlocked levels.
                        for (; row < visibleCount && row <= PlayerController.unlockedLevel; rowY += lineHeight) {
                            if (entry == cursorIndex) {
                                GameCanvas.fillColorRect(g, 9, rowY - 1, GameCanvas.screenWidth - 22, lineHeight, 15777920);
                            }

                            Resources.drawString(g, Resources.getText(19) + " " + (entry + 1), 12, rowY, 20, 0);
                            ++entry;
                            ++row;
                        }

                        // The total for the bar is the number of unlocked levels, 1 +
                        // unlockedLevel.
                        drawScrollBar(g, 1 + PlayerController.unlockedLevel, row, 5, titleHeight + titleY + 7, GameCanvas.screenWidth - 5, 5, listHeight, true);
                        break;
                    }
                    case 3: {
                        drawBackground(g);
                        int inputFontHeight = Resources.fontHeight(2);
                        int boxY = headerHeight + (GameCanvas.screenHeight - headerHeight - 17 >> 1);
                        int boxX = TileSet.tileSize << 1;
                        // Anchor 33 is bottom and horizontal center, so label 18 sits just above
                        // the input box.
                        Resources.drawText(g, 18, GameCanvas.screenWidth >> 1, boxY - inputFontHeight, 33, 0);
                        if (GameCanvas.setClip(g, boxX, boxY, GameCanvas.screenWidth - (boxX << 1) + 1, inputFontHeight + 4, true)) {
                            g.setColor(15777920);
                            g.fillRoundRect(boxX, boxY, GameCanvas.screenWidth - (boxX << 1), inputFontHeight + 3, 2, 2);
                            g.setColor(16711680);
                            g.drawRoundRect(boxX, boxY, GameCanvas.screenWidth - (boxX << 1), inputFontHeight + 3, 2, 2);
                        }

                        // All 10 characters of textBuffer are drawn, including the padding spaces,
                        // in font 2.
                        Resources.drawString(g, textBuffer.toString(), boxX + 4, boxY + 3, 20, 2);
                        break;
                    }
                    case 4:
                        drawBackground(g);
                        drawTextLines(g, GameCanvas.screenWidth >> 1, headerHeight + (GameCanvas.screenHeight - headerHeight - 17 >> 1), 3);
                        break;
                    case 5: {
                        drawBackground(g);
                        int areaHeight = GameCanvas.screenHeight - headerHeight - 17;
                        int lines = drawTextLines(g, TileSet.tileSize + 3, headerHeight + 3, 20);
                        scrollOffset += lineCount;
                        drawTextLines(g, GameCanvas.screenWidth - TileSet.tileSize - 8, headerHeight + 3, 24);
                        scrollOffset -= lineCount;
                        if (lineCount > visibleCount) {
                            drawScrollBar(g, lines >> 8, lines & 255, TileSet.tileSize, headerHeight, GameCanvas.screenWidth - TileSet.tileSize, 5, areaHeight, true);
                        }
                        break;
                    }
                    case 6: {
                        // This page covers the whole screen with one color and draws no tile
                        // background.
                        GameCanvas.fillColorRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 2428935);
                        int areaHeight = GameCanvas.screenHeight - 5 - 17;
                        int lines = drawTextLines(g, 3, 8, 20);
                        drawScrollBar(g, lines >> 8, lines & 255, 1, 5, GameCanvas.screenWidth - 1, 5, areaHeight, true);
                        break;
                    }
                    case 7: {
                        drawBackground(g);
                        int labelFontHeight = Resources.fontHeight(2);
                        int barY = headerHeight + (GameCanvas.screenHeight - headerHeight - 17 >> 1);
                        int barX = TileSet.tileSize << 1;
                        Resources.drawText(g, 42, GameCanvas.screenWidth >> 1, barY - labelFontHeight, 33, 0);
                        GameCanvas.fillColorRect(g, barX, barY, GameCanvas.screenWidth - (barX << 1), 20, 5122818);
                        // The filled part is proportional to the volume. Example: with a 176 px
                        // screen and 16 px tiles, barX is 32 and the bar is 112 px, so volume 45
                        // fills 45 * 112 / 100 = 50 px.
                        GameCanvas.fillColorRect(g, barX, barY, GameCanvas.volumeLevel * (GameCanvas.screenWidth - (barX << 1)) / 100, 20, 15777920);
                        Resources.drawString(g, "0", barX, barY + 25, 20, 0);
                        Resources.drawString(g, "100", GameCanvas.screenWidth - barX, barY + 25, 24, 0);
                        break;
                    }
                    case 8: {
                        TileMap.paint(g);
                        int halfHeight = GameCanvas.screenHeight >> 1;
                        int boxHeight = (GameCanvas.screenHeight << 1) / 5;
                        int boxY;
                        // Places the message box away from the focus point. Example: with a screen
                        // 200 px high, the box is 80 px. A focus between 100 and TileMap.mapHeight
                        // - 100 puts boxY at 100 + (20 >> 1) = 110. A focus at y = 60 gives 60 +
                        // (200 - 60 - 80 >> 1) = 90.
                        if (PlayerController.playerY > TileMap.mapHeight - halfHeight) {
                            int bottomSpace = TileMap.mapHeight - (PlayerController.playerY - PlayerController.anim.getHeight());
                            boxY = GameCanvas.screenHeight - bottomSpace - boxHeight >> 1;
                        } else if (PlayerController.playerY > halfHeight) {
                            boxY = halfHeight + (halfHeight - boxHeight >> 1);
                        } else {
                            boxY = PlayerController.playerY + (GameCanvas.screenHeight - PlayerController.playerY - boxHeight >> 1);
                        }

                        // The box spans the screen less one tile on each side. Two edges are drawn
                        // in one color and the bottom and right edges in another, each one pixel
                        // outside the fill.
                        GameCanvas.fillColorRect(g, TileSet.tileSize, boxY, GameCanvas.screenWidth - (TileSet.tileSize << 1), boxHeight, 0);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.setColor(16763183);
                        g.drawLine(TileSet.tileSize, boxY - 1, GameCanvas.screenWidth - TileSet.tileSize - 1, boxY - 1);
                        g.drawLine(TileSet.tileSize - 1, boxY, TileSet.tileSize - 1, boxY + boxHeight - 1);
                        g.setColor(14583809);
                        g.drawLine(TileSet.tileSize, boxY + boxHeight, GameCanvas.screenWidth - TileSet.tileSize - 1, boxY + boxHeight);
                        g.drawLine(GameCanvas.screenWidth - TileSet.tileSize, boxY, GameCanvas.screenWidth - TileSet.tileSize, boxY + boxHeight - 1);
                        // Anchor 3 centers the text both ways in the box. The scroll bar is drawn
                        // without a frame and only when the text overflows.
                        int lines = drawTextLines(g, GameCanvas.screenWidth >> 1, boxY + (boxHeight >> 1), 3);
                        if (lineCount > visibleCount) {
                            drawScrollBar(g, lines >> 8, lines & 255, TileSet.tileSize, boxY, GameCanvas.screenWidth - TileSet.tileSize, 5, boxHeight, false);
                        }
                        break;
                    }
                    default: {
                        drawSplash(g);
                        if (currentItems == null) {
                            break;
                        }

                        int itemCount = currentItems.length;
                        int left = GameCanvas.screenWidth >> 3;
                        int titleHeight = Atlas.frameHeight(229);
                        // The list is centered in the space below the title image. Example: a 208
                        // px screen, a 40 px title and a 50 px content height start the first item
                        // at 40 + (118 >> 1) = 99.
                        int itemY = titleHeight + (GameCanvas.screenHeight - titleHeight - contentHeight >> 1);
                        int wrappedCount = 0;

                        for (int item = 0; item < itemCount; ++item) {
                            int rows = 1;
                            if (Resources.textWidth(currentItems[item], 0) > GameCanvas.screenWidth - left) {
                                textLines.removeAllElements();
                                Resources.wrapText(textLines, Resources.getText(currentItems[item]), 0, GameCanvas.screenWidth - left);
                                rows = wrappedCount = textLines.size();
                            }

                            if (item == selectedIndex) {
                                // The bar uses contentWidth from computeLayout and grows by one
                                // line height for each wrapped row of the selected item.
                                GameCanvas.fillColorRect(g, left - 4, itemY - 1, contentWidth, lineHeight * rows + 1, 15777920);
                            }

                            if (rows > 1) {
                                for (int line = 0; line < wrappedCount; ++line) {
                                    Resources.drawString(g, (String) textLines.elementAt(line), left, itemY, 20, 0);
                                    // itemY advances within the item for every wrapped line but
                                    // the last; the common step below then moves to the next item.
                                    if (line != wrappedCount - 1) {
                                        itemY += lineHeight;
                                    }
                                }
                            } else {
                                Resources.drawText(g, currentItems[item], left, itemY, 20, 0);
                            }

                            itemY += lineHeight;
                        }
                    }
                }

                // Soft-key labels are drawn one line above the bottom edge: left-anchored at x = 1
                // and right-anchored one pixel from the right edge; -1 means no label.
                if (leftSoftKey != -1) {
                    Resources.drawText(g, leftSoftKey, 1, GameCanvas.screenHeight - lineHeight, 20, 0);
                }

                if (rightSoftKey != -1) {
                    Resources.drawText(g, rightSoftKey, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - lineHeight, 24, 0);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    static {
        // Runs once when the class loads. initialized stays false until the first initScreen, so
        // paint draws nothing before then.
        layoutDirty = true;
        contentWidth = 0;
        contentHeight = 0;
        stateStack = new Vector();
        selectedIndex = 0;
        needsRedraw = true;
        initialized = false;
        imageOffsets = new Animation(32);
        splashImage = null;
        mascotImage = null;
        titleImage = null;
        copyrightImage = null;
        delayTicks = 0;
        textLines = new Vector();
        lineCount = 0;
        visibleCount = 0;
        scrollOffset = 0;
        cursorIndex = 0;
        // Row 0 holds two punctuation marks; rows 1 to 8 hold the letters a to z in order, three
        // or four per key.
        keyLetters = new char[][]{{'.', '-'}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'}, {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
        textLength = 0;
        // Starts empty. pressKey and the name box need it grown to 10 characters, which only
        // clearText does, so clearText must run before any letter is typed.
        textBuffer = new StringBuffer();
    }
}
