import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, GameListener,
        CommandListener, PlayerListener {
    static GameCanvas instance;
    private static int difficulty;
    private static int gameMode;
    private static boolean needsRedraw;
    private static boolean flipped;
    private static Sprite bgSprite;
    private static Sprite cursorTiles;
    private static Sprite currentView;
    public static Sprite titleFont;
    public static Sprite itemFont;
    public static Sprite font;
    private static Sprite backdropSprite;
    public static Sprite boardSprite;
    private static Sprite arrowSprite;
    private static Sprite boardLayer;
    private static Image cursorImage;
    private static Image splashImage;
    private static Image hintImage;
    private static Image backBuffer2;
    private static Image[] tileImages;
    private static int curRow;
    private static int curCol;
    private static int selLayer;
    private static int selRow;
    private static int selCol;
    private static int hoverLayer;
    private static int doneCount = 0;
    private static int pendingState = 0;
    private static int cursorPixelX;
    private static int cursorPixelY;
    private static boolean fireworksOn;
    private static int countdown = 0;
    private static byte[][][] tileMap;
    private static byte[][][] backupCells;
    private static byte[][][] cellFlags;
    private static int boardOriginX;
    private static int boardOriginY;
    private static long startTime = 0L;
    private static long deadline = -1L;
    private static boolean dirtyFlag;
    private static int animFrame = 0;
    private static int animDelay = 0;
    private static int animStep2 = 0;
    private static int backCount = 0;
    private static int confirmCount = 0;
    private static int[] hintPair;
    private static boolean hintShown = false;
    private static boolean confirmed = false;
    private static int hintFrame = 0;
    private static int undoCount = 0;
    private static int historySize = 0;
    // Undo history: up to 3 moves, 10 ints each (layer, row, col and both cell values of two tiles)
    private static int[] historyBuffer = new int[30];
    private static boolean paused;
    private static String currentScreenKey;
    private static int hoverX;
    private static int hoverY;
    private static int hoverZ;
    private static boolean playerSwapped;
    private static boolean roundStarted;
    private static int[] playerMoves = new int[2];
    private static int[] playerScores = new int[2];
    private static long[] bestTimes = new long[2];
    private static int levelIndex;
    private static int currentPage;
    private static int doors;
    private static int pendingRow;
    private static int movesLeft;
    private static int lastWorld;
    private static int attemptCount;
    private static int[] tilePosition;
    private static int nextAction;
    private static int menuIndex;
    private static int pendingPage;
    private static int menuId;
    private static int lastStyle;
    private static int frameCount;
    private static int bestCount;
    private static boolean labelsDirty;
    public static boolean debugMode;
    static int pressedKeys;
    private static int animStyle;
    private static int animPhase;
    private static int animTick;
    private static int animDuration;
    private static int[][][] levelTimes;
    private static int countdown2;
    private static int hintTimer;
    private static int clearCursor;
    private static int moveCount;
    private static int loadStep;
    private static String currentLabel;
    private static int frameState;
    static int selStartLayer;
    static int selStartRow;
    static int selStartCol;
    static int startX;
    static int startY;
    static int selEndLayer;
    static int selEndRow;
    static int selEndCol;
    static int endX;
    static int endY;
    static int remainingSteps;
    private static String headerText;
    private static String subText;
    private static String movesLabel;
    private static String scoreLabel;
    private static int promptHeight;
    private static int activePlayer;
    private static int nextPlayer;
    private static int rememberedRegion;
    private static final int[] labelOffsets;
    private static final int[] stepCounts;
    private static int tutorialStep;
    private static int tutorialPage;
    private static int exitSubState;
    private static int tutorialLayer;
    private static int tutorialRow;
    private static int tutorialCol;
    private static int[] pathOrder;
    private static int pathLength;
    private static int[] yPath;
    private static int yPathLength;
    private static int tutorialDelay;
    private static int bannerX;
    private static int bannerY;
    private static int bannerDx;
    private static int bannerDy;
    private static boolean bounceEnabled;
    private static int offsetX;
    private static int frameCounter;
    private static boolean guidedMode;
    private static boolean trackRegion;
    private static boolean tutorialActive;
    private static int dialogId;
    private static long blinkClock;
    public static Graphics screenGraphics;
    private static int clipX;
    private static int repaintFlags;
    private static int clipY;
    private static int clipHeight;

    /**
     * Handles one direction per call, checked in this order: up, down, then the two toggle masks.
     * The masks 0x400 and 0x800 are ignored while paused, but 4 and 0x100 always move.
     */
    public static final void dispatchPending() {
        setHighlight(6, 5);
        if ((!paused && (pressedKeys & 0x400) != 0)
                || (pressedKeys & 4) != 0) {
            moveSelectionUp();
        } else if ((!paused && (pressedKeys & 0x800) != 0)
                || (pressedKeys & 0x100) != 0) {
            moveSelectionDown();
        } else if ((pressedKeys & 0x1000) != 0
                || (pressedKeys & 0x10) != 0) {
            toggleSelection();
        } else if ((pressedKeys & 0x2000) != 0
                || (pressedKeys & 0x40) != 0) {
            toggleSelection();
        }
        // Back is checked separately from the movement keys and returns early. If back and confirm
        // are pressed together, only back is handled.
        if ((pressedKeys & 0x8000) != 0) {
            goBack();
            return;
        }
        if ((pressedKeys & 0x14020) != 0) {
            confirmSelection();
        }
    }

    /**
     * The menu backdrop is composed once into a 128x127 offscreen image and reused until
     * needsRedraw is set again. screenGraphics is swapped so the drawing helpers target that
     * image, and it must be restored before the blit.
     */
    public static final void paintOverlay2() {
        if (needsRedraw) {
            if (backBuffer2 == null) {
                backBuffer2 = Image.createImage(128, 127);
            }
            Graphics savedGraphics = screenGraphics;
            screenGraphics = backBuffer2.getGraphics();
            screenGraphics.drawImage(splashImage, 0, 0, 0);
            drawDiagonalPattern();
            backdropSprite.drawFrame(screenGraphics, 2, 64, 63, 0, 0, 0);
            // menuId 7 passes 15 instead of 19 as the last argument; the flush below must use the
            // same values.
            if (menuId == 7) drawMenuItems(7, 30, 96, 15);
            else drawMenuItems(7, 30, 96, 19);
            screenGraphics = savedGraphics;
            screenGraphics.drawImage(backBuffer2, 0, 0, 0);
            needsRedraw = false;
            // A rebuilt backdrop covers the labels, so they are flushed again straight after.
            labelsDirty = true;
        }
        if (labelsDirty) {
            if (menuId == 7) flushMenuItems(7, 30, 96, 15);
            else flushMenuItems(7, 30, 96, 19);
            labelsDirty = false;
        }
        if (paused) {
            drawPromptPanel(currentScreenKey, true, -2);
        }
    }

    public static final void recordMove() {
        try {
            int index;
            if (historySize == 3) {
                // history full: drop the oldest move
                historySize--;
                // With three moves stored, the size drops to 2 and index becomes 20. The loop
                // shifts entries 10 to 29 down to 0 to 19, and the new move is written into the
                // freed last slot.
                index = historySize * 10;
                for (int i = 0; i < index; i++) {
                    historyBuffer[i] = historyBuffer[i + 10];
                }
            } else {
                index = historySize * 10;
            }
            // The write order here is the read order in undoMove, so change both together.
            historyBuffer[index++] = selLayer;
            historyBuffer[index++] = curRow;
            historyBuffer[index++] = curCol;
            historyBuffer[index++] = tileMap[selLayer][curRow][curCol];
            historyBuffer[index++] = backupCells[selLayer][curRow][curCol];
            historyBuffer[index++] = hoverLayer;
            historyBuffer[index++] = selRow;
            historyBuffer[index++] = selCol;
            historyBuffer[index++] = tileMap[hoverLayer][selRow][selCol];
            historyBuffer[index] = backupCells[hoverLayer][selRow][selCol];
            // The size grows only after all ten writes. An exception therefore leaves the count
            // unchanged, and the half-written slot is reused next time. If the history was full,
            // the oldest move is already gone by then.
            historySize++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pops the newest move (last in, first out) and restores both cells. The selection ends are
     * reset to -1 first and stay -1 when nothing is undone; handleUndoPrompt tests selStartLayer
     * for that.
     */
    public static final void undoMove() {
        selStartLayer = -1;
        selStartRow = -1;
        selStartCol = -1;
        selEndLayer = -1;
        selEndRow = -1;
        selEndCol = -1;
        // Nothing is undone when the history is empty, or once undoCount has reached 3.
        if (historySize != 0 && undoCount != 3) {
            historySize--;
            int index = historySize * 10;
            int layer1 = historyBuffer[index++];
            int row1 = historyBuffer[index++];
            int col1 = historyBuffer[index++];
            // The byte casts give back exactly what recordMove stored, since the stored ints were
            // read from byte cells.
            tileMap[layer1][row1][col1] = (byte) historyBuffer[index++];
            backupCells[layer1][row1][col1] = (byte) historyBuffer[index++];
            selStartLayer = layer1;
            selStartRow = row1;
            selStartCol = col1;
            int layer2 = historyBuffer[index++];
            int row2 = historyBuffer[index++];
            int col2 = historyBuffer[index++];
            tileMap[layer2][row2][col2] = (byte) historyBuffer[index++];
            backupCells[layer2][row2][col2] = (byte) historyBuffer[index];
            selEndLayer = layer2;
            selEndRow = row2;
            selEndCol = col2;
            undoCount++;
        }
    }

    public static final void startPairAnimation() {
        if (selStartLayer > selEndLayer
                || selStartLayer == selEndLayer && selStartRow > selEndRow
                || selStartRow == selEndRow && selStartCol > selEndCol) {
            // The x and y values swapped here are overwritten below by tileScreenPosition. Only
            // the swapped cell coordinates decide which tile counts as the start.
            int layer = selStartLayer;
            selStartLayer = selEndLayer;
            selEndLayer = layer;
            int row = selStartRow;
            selStartRow = selEndRow;
            selEndRow = row;
            int col = selStartCol;
            selStartCol = selEndCol;
            selEndCol = col;
            int x = startX;
            startX = endX;
            endX = x;
            int y = startY;
            startY = endY;
            endY = y;
        }
        // Counts down from the last frame of boardSprite. paintPairAnimation draws the tile face
        // once this reaches 0.
        remainingSteps = boardSprite.frameCount - 1;
        tileScreenPosition(selStartLayer, selStartRow, selStartCol, tilePosition);
        startX = tilePosition[0];
        startY = tilePosition[1];
        tileScreenPosition(selEndLayer, selEndRow, selEndCol, tilePosition);
        endX = tilePosition[0];
        endY = tilePosition[1];
        // evaluateBoard runs here, before removeTilePair is called when the animation ends.
        pendingState = evaluateBoard();
        doneCount += 2;
        deadline += 5000L;
        // Dropping the hint pair and its images, then calling gc and yield, frees their memory
        // before play continues.
        if (hintShown) {
            hintFrame = 0;
            hintShown = false;
            hintPair = null;
            tileImages = null;
            System.gc();
            Thread.yield();
        }
        clearSelection();
        confirmed = false;
        repaintFlags = 31;
        needsRedraw = true;
    }

    public static final void updatePairAnimation() {
        // Any pressed key cuts the animation short; the pair is removed the same way either way.
        remainingSteps--;
        if (remainingSteps < 0 || pressedKeys != 0) {
            removeTilePair(selStartLayer, selStartRow, selStartCol, startX, startY,
                    selEndLayer, selEndRow, selEndCol, endX, endY);
            handlePointerRelease();
            fireworksOn = true;
            repaintFlags = 31;
            setSubState(1);
        }
    }

    /**
     * Each tile is repainted inside its own 18x21 clip: first the background from splashImage,
     * then the current boardSprite frame, then its neighbours and the layer above, so tiles that
     * overlap it stay on top.
     */
    public static final void paintPairAnimation() {
        saveClip();
        if (needsRedraw) {
            clipRect(0, 10, 128, 107);
            screenGraphics.drawImage(splashImage, 0, 0, 0);
        }
        clipRect(startX, startY, 18, 21);
        screenGraphics.drawImage(splashImage, 0, 0, 0);
        boardSprite.drawFrame(screenGraphics, remainingSteps, startX, startY, 0, 0, 0);
        if (remainingSteps == 0) {
            drawTileFace(startX, startY,
                    backupCells[selStartLayer][selStartRow][selStartCol], selStartLayer);
        }
        redrawNeighborsBefore(selStartLayer, selStartRow, selStartCol, startX, startY, 0, 0);
        redrawNeighborsAfter(selStartLayer, selStartRow, selStartCol, startX, startY, 0, 0);
        redrawLayerAbove(selStartLayer + 1, selStartRow, selStartCol, startX, startY, 0, 0);
        clipRect(endX, endY, 18, 21);
        screenGraphics.drawImage(splashImage, 0, 0, 0);
        boardSprite.drawFrame(screenGraphics, remainingSteps, endX, endY, 0, 0, 0);
        if (remainingSteps == 0) {
            drawTileFace(endX, endY,
                    backupCells[selEndLayer][selEndRow][selEndCol], selEndLayer);
        }
        redrawNeighborsBefore(selEndLayer, selEndRow, selEndCol, endX, endY, 0, 0);
        redrawNeighborsAfter(selEndLayer, selEndRow, selEndCol, endX, endY, 0, 0);
        redrawLayerAbove(selEndLayer + 1, selEndRow, selEndCol, endX, endY, 0, 0);
        restoreClip();
    }

    /**
     * The two choice masks set flipped (undo) or clear it. Each branch returns, so the choice is
     * acted on only when a confirm key arrives in a later call.
     */
    public static final void handleUndoPrompt() {
        if ((pressedKeys & 0x1010) != 0) {
            flipped = true;
            needsRedraw = true;
            return;
        }
        if ((pressedKeys & 0x2040) != 0) {
            flipped = false;
            needsRedraw = true;
            return;
        }
        if ((pressedKeys & 0x14020) != 0) {
            if (flipped) {
                undoMove();
                // If undoMove found nothing, selStartLayer is still -1 and the prompt is only
                // repainted.
                if (selStartLayer != -1) {
                    playMusic(5);
                    startPairAnimation();
                    setSubState(8);
                }
                repaintFlags = 31;
                needsRedraw = true;
            } else {
                // Giving up stores -1 as the current player's time. paintResults shows that as
                // N/A, and it never wins.
                bestTimes[currentPlayer()] = -1L;
                if (gameMode == 4 && !playerSwapped) {
                    setSubState(12);
                } else {
                    loadStep = 0;
                    stopMusic();
                    loadLevel(countdown);
                    setSubState(5);
                }
                needsRedraw = true;
            }
            setHighlight(-1, -1);
        }
    }

    public static final void paintUndoPrompt() {
        if (needsRedraw) {
            saveClip();
            clipRect(0, 10, 128, 107);
            screenGraphics.drawImage(splashImage, 0, 0, 0);
            restoreClip();
            setHighlight(-1, 5);
            needsRedraw = false;
        }
        drawDialog(getText(51), getText(48), gameMode == 4 ? getText(207) : getText(49));
    }

    public static final void handleResultInput() {
        if ((pressedKeys & 1) != 0) {
            stopMusic();
            setGameState(6);
            playMusic(7);
        }
    }

    /**
     * In mode 3 the higher score wins. In mode 4 the lower time wins, and a time of -1 never does.
     * Equal values, or both -1, give the tie text.
     */
    public static final void paintResults() {
        if (needsRedraw) {
            if (gameMode == 1) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 104, 128, 13);
            }
            drawDiagonalPattern();
            backdropSprite.drawFrame(screenGraphics, 2, 64, 63, 0, 0, 0);
            font.drawString(screenGraphics, getText(211), 64, 28, 3);
            if (gameMode != 1) {
                screenGraphics.setColor(16703);
                screenGraphics.fillRect(12, 46, 104, 38);
                backdropSprite.drawFrame(screenGraphics, 9, 64, 65, 0, 0, 0);
                font.drawString(screenGraphics, getText(208), 46, 41, 3);
                font.drawString(screenGraphics, new StringBuffer().append(getText(208)).append(" 1").toString(), 46, 56, 3);
                font.drawString(screenGraphics, new StringBuffer().append(getText(208)).append(" 2").toString(), 46, 74, 3);
            } else {
                font.drawParagraph(screenGraphics, getText(52), 64, 63, 3);
            }
            String winner = "";
            switch (gameMode) {
                case 3:
                    if (playerScores[0] > playerScores[1]) {
                        winner = formatMessage(getText(212), "1", "", "", "", "");
                    } else if (playerScores[0] < playerScores[1]) {
                        winner = formatMessage(getText(212), "2", "", "", "", "");
                    } else {
                        winner = getText(213);
                    }
                    font.drawString(screenGraphics, getText(226), 96, 41, 3);
                    font.drawString(screenGraphics, new StringBuffer().append("").append(playerScores[0]).toString(), 96, 56, 3);
                    font.drawString(screenGraphics, new StringBuffer().append("").append(playerScores[1]).toString(), 96, 74, 3);
                    break;
                case 4: {
                    // a time of -1 means the player gave up
                    if (bestTimes[0] != -1L && (bestTimes[1] == -1L || bestTimes[0] < bestTimes[1])) {
                        winner = formatMessage(getText(212), "1", "", "", "", "");
                    } else if (bestTimes[1] != -1L && (bestTimes[0] == -1L || bestTimes[1] < bestTimes[0])) {
                        winner = formatMessage(getText(212), "2", "", "", "", "");
                    } else {
                        winner = getText(213);
                    }
                    String timeOne = bestTimes[0] == -1L ? "N/A" : formatTime(bestTimes[0]);
                    String timeTwo = bestTimes[1] == -1L ? "N/A" : formatTime(bestTimes[1]);
                    font.drawString(screenGraphics, getText(227), 96, 41, 3);
                    font.drawString(screenGraphics, new StringBuffer().append("").append(timeOne).toString(), 96, 56, 3);
                    font.drawString(screenGraphics, new StringBuffer().append("").append(timeTwo).toString(), 96, 74, 3);
                    break;
                }
                default:
                    break;
            }
            font.drawString(screenGraphics, winner, 64, 90, 3);
            repaintFlags = 31;
            needsRedraw = false;
        }
        // The prompt strip is refilled on every call, and the text is drawn only while blinkClock
        // % 20 is below 10. The text therefore shows for 10 ticks out of every 20.
        String prompt = getText(206);
        font.measureText(prompt);
        screenGraphics.setColor(16703);
        screenGraphics.fillRect(0, 97, 128, Sprite.lineHeight + 1);
        if (blinkClock % 20L < 10L) {
            font.drawString(screenGraphics, prompt, 64, 98, 1);
        }
    }

    /**
     * Builds the prompt texts for the coming round. In modes 3 and 4 the summary describes
     * activePlayer, which is read before playerSwapped is toggled; nextPlayer is read after.
     */
    public static final void prepareRoundPrompt() {
        if (gameMode != 3 && gameMode != 4) {
            // levelIndex is shown 1-based.
            headerText = formatMessage(getText(209), new StringBuffer().append("").append(levelIndex + 1).toString(), "10", "", "", "");
        } else {
            activePlayer = currentPlayer();
            if (gameMode == 3) {
                // Counts of 0 or 1 take text 204, and larger counts take text 205.
                movesLabel = playerMoves[activePlayer] <= 1 ? getText(204) : getText(205);
                scoreLabel = playerScores[activePlayer] <= 1 ? getText(204) : getText(205);
                subText = formatMessage(getText(203), new StringBuffer().append("").append(playerMoves[activePlayer]).toString(), movesLabel,
                        new StringBuffer().append("").append(playerScores[activePlayer]).toString(), scoreLabel, "");
            } else {
                subText = formatMessage(getText(214), new StringBuffer().append("").append(activePlayer + 1).toString(),
                        new StringBuffer().append("").append(formatTime(bestTimes[activePlayer])).toString(), "", "", "");
            }
            // The turn passes only once a round has started, so the first prompt names the player
            // who starts.
            if (roundStarted) {
                playerSwapped = !playerSwapped;
            }
            nextPlayer = currentPlayer();
            // Within this branch gameMode is 3 or 4, so this picks text 206 only in mode 4, while
            // doneCount is still 0.
            if (gameMode != 3 && doneCount == 0) {
                headerText = formatMessage(getText(206), new StringBuffer().append("").append(nextPlayer + 1).toString(), "", "", "", "");
            } else {
                headerText = formatMessage(getText(202), new StringBuffer().append("").append(nextPlayer + 1).toString(), "", "", "", "");
            }
        }
        // promptHeight is the measured text height; paintRoundPrompt clears promptHeight + 7
        // pixels for it.
        font.measureText(headerText);
        promptHeight = Sprite.lineHeight;
        needsRedraw = true;
    }

    /**
     * roundStarted is set after the first confirm in any mode. From then on, later prompts switch
     * players.
     */
    public static final void handleRoundPrompt() {
        if ((pressedKeys & 1) != 0) {
            switch (gameMode) {
                case 1:
                    clearSelection();
                    setupBoard();
                    startRound(0);
                    repaintFlags = 31;
                    setSubState(1);
                    break;
                case 3:
                    playerMoves[activePlayer] = 0;
                    clearSelection();
                    setupBoard();
                    startRound(0);
                    repaintFlags = 31;
                    setSubState(1);
                    break;
                case 4:
                    // Once rounds are running in mode 4, the prompt for player 2 (activePlayer 1)
                    // moves to sub-state 12. Otherwise music stops and sub-state 5 follows.
                    if (roundStarted) {
                        if (activePlayer == 1) {
                            setSubState(12);
                            needsRedraw = true;
                            break;
                        }
                        stopMusic();
                        setSubState(5);
                        break;
                    }
                    clearSelection();
                    setupBoard();
                    startRound(0);
                    repaintFlags = 31;
                    setSubState(1);
                    break;
                default:
                    break;
            }
            if (!roundStarted) {
                roundStarted = true;
            }
        }
    }

    public static final void paintRoundPrompt() {
        if (needsRedraw) {
            saveClip();
            clipRect(0, 10, 128, 107);
            screenGraphics.drawImage(splashImage, 0, 0, 0);
            if ((gameMode == 3 || gameMode == 4) && roundStarted) {
                drawDiagonalPattern();
                backdropSprite.drawFrame(screenGraphics, 2, 64, 63, 0, 0, 0);
                String title = new StringBuffer().append(getText(208)).append(" ").append(activePlayer + 1).toString();
                font.drawString(screenGraphics, title, 64, 32, 17);
                font.drawParagraph(screenGraphics, subText, 64, 52, 17);
            }
            restoreClip();
            needsRedraw = false;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, roundStarted ? 83 : 83, 128, promptHeight + 7);
        if (blinkClock % 20L < 10L) {
            font.drawParagraph(screenGraphics, headerText, 64, roundStarted ? 85 : 85, 1);
        }
    }

    public static final void resetTutorial() {
        tutorialActive = false;
        dialogId = 0;
        tutorialPage = 0;
        rememberedRegion = -1;
    }

    /**
     * Sets the demo board at a fixed origin of 10,20. The path arrays hold up to 100 entries, and
     * the fill calls return how many are used.
     */
    public static final void initTutorial() {
        tutorialActive = true;
        clearCursorState();
        boardOriginX = 10;
        boardOriginY = 20;
        pathOrder = new int[100];
        pathLength = fillPathOrder(pathOrder);
        yPath = new int[100];
        yPathLength = fillPathY(yPath);
        tutorialDelay = 0;
    }

    /**
     * Applies the side effects of the tutorial step just entered. hintPair entries 0 to 2 address
     * one tile and entries 5 to 7 the other.
     */
    public static final void dispatchStep() {
        switch (tutorialPage) {
            case 0:
                switch (tutorialStep) {
                    case 1:
                        setDemoMode(1);
                        break;
                    case 2:
                        tutorialDelay = 5;
                        prepareHintDemo();
                        startHintDemo();
                        break;
                    case 3:
                        prepareSelectDemo();
                        break;
                    case 4:
                        endHintDemo();
                        clearCursorState();
                        setDemoMode(2);
                        break;
                    case 5:
                        setDemoMode(0);
                        blinkClock = 0L;
                        cursorPixelX = boardOriginX + 7;
                        cursorPixelY = boardOriginY + 8;
                        offsetX = 0;
                        frameCounter = 0;
                        break;
                    case 6:
                        cursorPixelX = boardOriginX + 7;
                        cursorPixelY = boardOriginY + 8;
                        handlePointerRelease();
                        setMarkedTile(0, 0, 0);
                        hintImage = null;
                        startRound(1);
                        break;
                    case 7:
                        setMarkedTile(-1, -1, -1);
                        // When the remembered tile is no longer available, hints are stepped until
                        // the first tile is not special. Page 6, step 3 below searches for the
                        // opposite.
                        if (!isTileAvailable(tutorialLayer, tutorialRow, tutorialCol)) {
                            do {
                                findNextHint();
                            } while (isSpecialTile(backupCells[hintPair[0]][hintPair[1]][hintPair[2]]));
                        }
                        tutorialLayer = hintPair[0];
                        tutorialRow = hintPair[1];
                        tutorialCol = hintPair[2];
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                // The path arrays are released here and the collector is given a turn.
                pathOrder = null;
                yPath = null;
                System.gc();
                Thread.yield();
                tutorialLayer = hintPair[5];
                tutorialRow = hintPair[6];
                tutorialCol = hintPair[7];
                return;
            case 4:
            case 5:
            case 10:
            case 11:
                setMarkedTile(-1, -1, -1);
                hintImage = null;
                System.gc();
                Thread.yield();
                // Pages 4 and 5 continue at page 3; pages 10 and 11 continue at page 9.
                if (tutorialPage != 4 && tutorialPage != 5) {
                    tutorialPage = 9;
                    return;
                }
                tutorialPage = 3;
                return;
            case 6:
                if (tutorialStep == 2) {
                    setDemoMode(3);
                    return;
                }
                if (tutorialStep == 3) {
                    setDemoMode(0);
                    if (!isTileAvailable(tutorialLayer, tutorialRow, tutorialCol)) {
                        do {
                            findNextHint();
                        } while (!isSpecialTile(backupCells[hintPair[0]][hintPair[1]][hintPair[2]]));
                    }
                    tutorialLayer = hintPair[0];
                    tutorialRow = hintPair[1];
                    tutorialCol = hintPair[2];
                    return;
                }
                break;
            case 7:
                tutorialLayer = hintPair[5];
                tutorialRow = hintPair[6];
                tutorialCol = hintPair[7];
                break;
            default:
                break;
        }
    }

    public static final void updateAnimation() {
        if (tutorialPage == 0) {
            switch (tutorialStep) {
                case 2:
                    bannerY += bannerDy;
                    // The banner moves vertically and reverses at 0 and at -10 or below.
                    if (bannerY <= -10 || bannerY == 0) {
                        bannerDy = -bannerDy;
                    }
                    break;
                case 3:
                    bannerX += bannerDx;
                    // Reverses at a distance of 18 either side. The reversal at 0 happens only
                    // when bounceEnabled is set.
                    if (Math.abs(bannerX) >= 18 || (bannerX == 0)) {
                        if (bounceEnabled) {
                            bannerDx = -bannerDx;
                        } else if (Math.abs(bannerX) >= 18) {
                            bannerDx = -bannerDx;
                        }
                    }
                    break;
                case 5:
                    // the cursor slides right, down, left and up in turn, speeding up each leg
                    if (frameCounter == 0
                            || frameCounter == 25
                            || frameCounter == 50
                            || frameCounter == 75) {
                        offsetX = 0;
                    }
                    // Legs start at frames 0, 25, 50 and 75, and each start resets the step size.
                    // Within a leg, the cursor moves only on the odd frames of its first 16, and
                    // the step grows by one per move, capped at 10. Example: frames 1 to 15 give
                    // steps 1 to 8, which is 36 pixels. Each later leg also moves 36, so the
                    // cursor ends where it began.
                    if (((frameCounter % 2) != 0)) {
                        if (frameCounter <= 15) {
                            offsetX = (offsetX < 10) ? offsetX + 1 : 10;
                            cursorPixelX += offsetX;
                        } else {
                            if (frameCounter >= 25
                                    && frameCounter <= 40) {
                                offsetX = (offsetX < 10) ? offsetX + 1 : 10;
                                cursorPixelY += offsetX;
                            } else {
                                if (frameCounter >= 50
                                        && frameCounter <= 65) {
                                    offsetX = (offsetX < 10) ? offsetX + 1 : 10;
                                    cursorPixelX -= offsetX;
                                } else {
                                    if (frameCounter >= 75
                                            && frameCounter <= 90) {
                                        offsetX = (offsetX < 10) ? offsetX + 1
                                                : 10;
                                        cursorPixelY -= offsetX;
                                    }
                                }
                            }
                        }
                        handlePointerRelease();
                    }
                    frameCounter++;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Option -1 keeps the current step; any other value clears the cursor state and jumps to that
     * step. Outside guided mode, the label names the region of the selected tile instead of a
     * tutorial page text.
     */
    public static final void selectOption(int option) {
        boardLayer.startAnimation(0, 64, 63);
        frameState = 4;
        if (option != -1) {
            clearCursorState();
            tutorialStep = option;
        }
        if (guidedMode) {
            currentLabel = getText(labelOffsets[tutorialPage] + tutorialStep);
        } else {
            currentLabel = formatMessage(getText(111), getText(112
                    + regionIndexOf(backupCells[selLayer][curRow][curCol])), "",
                    "", "", "");
        }
        dispatchStep();
        showMessage(currentLabel);
    }

    /**
     * frameState 4 waits for the opening animation, 1 takes input, and 5 waits for the closing
     * animation before entering exitSubState.
     */
    public static final void processFrame() {
        boardLayer.tick();
        switch (frameState) {
            case 1:
                if ((pressedKeys & 0x14020) != 0) {
                    // Outside guided mode the limit is 1, so a confirm always closes the message.
                    int limit = 1;
                    if (guidedMode) {
                        limit = stepCounts[tutorialPage];
                    }
                    if (tutorialStep < (limit - 1)) {
                        // On page 12, step 1, with flipped set, the sub-state changes to 5 and the
                        // step still advances below.
                        if (tutorialPage == 12 && tutorialStep == 1 && flipped) {
                            stopMusic();
                            loadStep = 0;
                            setHighlight(-1, -1);
                            setSubState(5);
                        }
                        tutorialStep++;
                        boardLayer.startAnimation(8, 64, 63);
                        currentLabel = getText(labelOffsets[tutorialPage]
                                + tutorialStep);
                        dispatchStep();
                        showMessage(currentLabel);
                    } else if (guidedMode && tutorialPage == 12 && tutorialStep == 2
                            && !flipped) {
                        frameState = 3;
                        if (difficulty != 6) {
                            clearTransition();
                        } else {
                            lastStyle = -1;
                            pendingPage = -1;
                            playMusic(7);
                        }
                        setHighlight(-1, -1);
                        setGameState(difficulty);
                    } else {
                        // With trackRegion set, the first closing remembers the hovered tile's
                        // region, and the next closing clears tracking instead.
                        if (trackRegion) {
                            if (rememberedRegion == -1) {
                                rememberedRegion = regionIndexOf(backupCells[hoverLayer][selRow][selCol]);
                            } else {
                                trackRegion = false;
                            }
                        }
                        boardLayer.startAnimation(1, 64, 63);
                        frameState = 5;
                    }
                } else if (((pressedKeys & 0x8000) != 0)
                        && guidedMode && tutorialPage < 12) {
                    // Back leaves guided mode early only on pages before 12. The next state comes
                    // from difficulty, and difficulty 6 takes its own path.
                    frameState = 3;
                    if (difficulty != 6) {
                        clearTransition();
                        stopMusic();
                    } else {
                        lastStyle = -1;
                        pendingPage = -1;
                        playMusic(7);
                    }
                    setHighlight(-1, -1);
                    setGameState(difficulty);
                } else if ((((pressedKeys & 0x1010) != 0) || ((pressedKeys & 0x2040) != 0))
                        && guidedMode && tutorialPage == 12 && tutorialStep == 1) {
                    flipped = !flipped;
                } else {
                    moveSelection();
                }
                if (guidedMode) {
                    updateAnimation();
                }
                // While boardLayer is not playing, every frame requests a redraw.
                if (!boardLayer.playing) {
                    needsRedraw = true;
                }
                break;
            case 4:
                if (!boardLayer.playing) {
                    frameState = 1;
                }
                break;
            case 5:
                if (!boardLayer.playing) {
                    setSubState(exitSubState);
                }
                break;
            default:
                break;
        }
    }
}
