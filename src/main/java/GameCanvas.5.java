import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas holding the whole game in static state: per-tick update, painting, staged level
 * loading and the end-of-level transitions. Key tests use bit masks on pressedKeys.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener, CommandListener, PlayerListener {

    static GameCanvas instance;

    private Command backCommand;

    private static int gameState;
    private static int difficulty;
    private static int currentScreen;

    private static int nextState;
    private static int gameMode;

    private static boolean needsRedraw;
    private static boolean flipped;

    private static Sprite bgSprite;
    private static Sprite cursorTiles;
    private static Sprite currentView;
    private static Sprite activeCursor;

    public static Sprite titleFont;
    public static Sprite itemFont;
    public static Sprite font;

    private static Sprite backdropSprite;
    public static Sprite boardSprite;
    private static Sprite arrowSprite;
    private static Sprite ballSprite;
    private static Sprite backdropSprite2;
    private static Sprite boardLayer;
    private static Sprite cursorLayer;
    private static Sprite frameSprite;
    private static Sprite arrowSprites;

    private static Image splashImage;
    private static Image frameImage;
    private static Image[] tileImages;

    private static int curRow;
    private static int curCol;
    private static int selLayer;
    private static int hoverLayer;
    private static int cursorX;
    private static int cursorY;
    private static int cursorZ;
    private static int doneCount;
    private static int pendingState;
    private static int cursorPixelX;
    private static int cursorPixelY;
    private static int shakeX;
    private static int moveStep;
    private static int dragX;
    private static int dragY;
    private static boolean moving;
    private static boolean dirtyFlag;
    private static long idleTicks;
    private static int countdown;
    private static int selectedSlot;
    private static int backgroundIndex;
    private static int layerCount;
    private static byte[][][] backupCells;
    private static byte[][][] cellFlags;
    private static byte[][][][] levelData2;
    private static int boardOriginX;
    private static int boardOriginY;
    private static int tickCounter;
    private static long startTime;
    private static long deadline = -1L;
    private static int lastClickCell = -1;
    private static int lastClickRow = -1;
    private static boolean fireworksOn;
    private static int cheatCounter;
    private static int backCount;
    private static int[] cachedPath;
    private static boolean gcRequested;
    private static boolean loadingPaused;
    private static boolean confirmed;
    private static int frameCount2;
    private static boolean dialogShown;
    private static int hintCount;
    private static int hintTimer2;
    private static final int[] attemptLimits = {
        5, 4, 3
    };
    private static int countdownIndex;
    private static boolean paused;
    private static String currentScreenKey;
    private static boolean altDisabled;
    private static int[] playerMoves = new int[2];
    private static int[] cursorOffset = new int[2];
    private static boolean bonusLoaded;
    private static byte[][][] bonusMap;
    private static long[] bestTimes = new long[2];
    private static boolean confirmMode;
    private static int energy;
    private static int[] highScores = new int[10];
    private static long elapsedMillis;
    private static int currentPage;
    private static int[] cardFlipped = new int[40];
    private static String hintText;
    private static boolean dialogDirty;
    private static String dialogText;
    private static boolean[] levelUnlocked = new boolean[40];
    private static boolean[] flags = new boolean[8];
    static final int[] emptyStats = {
        0, 0, 0, 0
    };
    private static int movesLeft;
    private static int lastWorld;
    private static int attemptCount;
    private static int[] scratchPixels;
    private static Random random;
    private static int nextAction;
    private static int menuIndex;
    private static int frameCount;
    static final int[][] directionTable;
    private static boolean exitRequested;
    static int pressedKeys;
    static int keysPressed;
    static int heldKeys;
    static int fireState;
    static Player musicPlayer;
    static final String[] labelTexts;
    static boolean gameOverFlag;
    private static boolean hasSaved;
    private static int loadStep;
    private static int animTick2;
    private static int renderLoading;
    private static int loadTiles;
    private static int fadeOffset;
    private static int transitionStage;
    private static int oldScore;
    private static int loadBallStep;
    private static String hintText2;
    static int animFrame2;
    static int animIndex;
    static short[] shortTable;
    static int saveSlot;
    private static String headerText;
    private static int keyRepeatCount;
    private static int menuPage;
    private static int lastKeyCode;
    private static int menuLayer;
    private static int bannerHeight;
    private static int frameCounter;
    private static boolean deterministic;
    private static long blinkClock;
    private static boolean pauseFlag;
    public static Graphics screenGraphics;
    private static int blinkOffset;
    static boolean mirrorFlag;
    private static int dialogId;
    private static int clipX;
    private static int clipY;
    private static int blinkCounter;
    public static String recordStoreName;
    static RecordStore recordStore;
    static byte[] resourceBytes;
    static int clipDepth;
    private static int barWidth;
    private static int barHeight;
    private static int barX;
    static boolean hidden;
    static int idleCounter;

    public static final void updateGame2() {
        if (paused) {
            if ((pressedKeys & 0x1000) != 0 || (pressedKeys & 0x10) != 0) {
                flipped = true;

                return;
            }

            if ((pressedKeys & 0x2000) != 0 || (pressedKeys & 0x40) != 0) {
                flipped = false;

                return;
            }

            // A confirm key closes the dialog. The follow-up depends on which message is showing
            // and on the left/right choice kept in flipped.
            if ((pressedKeys & 0x14020) != 0) {
                // Message 53 is the game-over text, also set in onPlayerAction. Modes 3 and 4
                // record their result and go on; other modes play the end sequence.
                if (currentScreenKey.equals(getText(53))) {
                    switch (gameMode) {
                        case 3:
                            cursorOffset[getSoundFlag()] += playerMoves[getSoundFlag()];
                            playerMoves[getSoundFlag()] = 0;
                            setSubState(12);

                            break;

                        case 4:
                            // -1 records that this player set no time for the bonus level. If the
                            // first bonus pass is still active, the level is reloaded for the
                            // second pass.
                            bestTimes[getSoundFlag()] = -1L;

                            if (altDisabled) {
                                loadStep = 0;
                                stopMusic();
                                loadLevel(countdown);
                                setSubState(5);
                            } else {
                                dialogId = 31;
                                setSubState(12);
                            }

                            break;

                        default:
                            initProgressBar();
                            playMusic(3);
                            dialogId = 31;
                            setSubState(3);

                            break;
                    }

                    needsRedraw = true;
                } else if (flipped) {
                    setViewMode(0);

                    // Retry is refused once countdownIndex reaches this difficulty's attempt limit
                    // (5, 4 or 3). Otherwise the board is rebuilt and play restarts.
                    if (countdownIndex == attemptLimits[difficultyTier()]) {
                        dialogId = 31;
                        setSubState(1);
                    } else {
                        snapshotBoard();
                        resetGame();
                        handlePointerRelease();
                        resetBoard();
                        dialogId = 31;
                        resetInput();
                        setSubState(7);
                        playMusic(6);
                    }
                } else {
                    dialogId = 31;
                    popHistory();

                    if (saveSlot != -1) {
                        playMusic(5);
                        prepareSelection();
                        setSubState(8);
                    }
                }

                setHighlight(-1, -1);
                needsRedraw = true;
                paused = false;
            }

            return;
        }

        tickCharacterMove();
        if (((pressedKeys & 0x20) != 0) || ((pressedKeys & 0x4000) != 0)) {
            if (gcRequested) {
                // cachedPath holds two tiles as layer, row and column at indices 0-2 and 5-7.
                // Pressing on either of them plays that pair directly. Any other tile goes through
                // the normal tap.
                if (((selLayer == cachedPath[0]) && (curRow == cachedPath[1]) && (curCol == cachedPath[2])) || ((selLayer == cachedPath[5]) && (curRow == cachedPath[6]) && (curCol == cachedPath[7]))) {
                    setCurrentTile(cachedPath[0], cachedPath[1], cachedPath[2]);
                    setSelectedTile(cachedPath[5], cachedPath[6], cachedPath[7]);
                    cursorZ = -1;
                    cursorX = -1;
                    cursorY = -1;
                    setSubState(2);
                    hasSaved = false;
                } else {
                    handleTileTap();
                }

                // The hint buffers and tile images are dropped and collected unless a confirmation
                // still needs them. The same cleanup runs when the hint is toggled off or a
                // pending confirmation is cleared.
                if (!confirmed) {
                    cachedPath = null;
                    tileImages = null;
                    System.gc();
                    Thread.yield();
                }

                frameCount2 = 0;
                gcRequested = false;
                return;
            }
            if (confirmed) {
                confirmed = false;
                cachedPath = null;
                tileImages = null;
                System.gc();
                Thread.yield();
            }

            handleTileTap();
        }

        if (nextState != 2) {
            // The first press turns the hint on, adds 10 seconds to the deadline and counts an
            // attempt. A second press while it is showing turns it off again. The hint is not
            // offered in mode 3 or in deterministic play.
            if (((pressedKeys & 0x80000) != 0) && (gameMode != 3) && !deterministic) {
                if (!gcRequested) {
                    frameCount2 = 0;
                    fireworksOn = true;
                    cheatCounter = 0;
                    gcRequested = true;
                    mirrorFlag = true;
                    deadline += 10000L;
                    attemptCount++;
                    pickHintCandidates();
                    return;
                }
                frameCount2 = 0;
                gcRequested = false;
                cachedPath = null;
                tileImages = null;
                System.gc();
                Thread.yield();
            }
            if (((pressedKeys & 0x40000) != 0) && (hintTimer2 != 0) && (hintCount < 3) && (gameMode != 3) && !deterministic) {
                popHistory();

                if (saveSlot != -1) {
                    playMusic(5);
                    prepareSelection();
                    setSubState(8);
                }
            }

            // After 10 ticks with no held key and no backCount, moving is set. Any key activity
            // below resets the counter.
            if (!moving && (backCount == 0) && (heldKeys == 0)) {
                idleTicks++;

                if (idleTicks >= 10) {
                    moving = true;
                }
            }

            if ((pressedKeys != 0) || (keysPressed != 0) || (heldKeys != 0)) {
                // The key-driven cursor also moves the pointer, placing it 7 and 8 pixels past the
                // position tileToPixel writes for the selected tile.
                if ((keysPressed != 0) && isMoveAllowed(selLayer, curRow, curCol)) {
                    tileToPixel(selLayer, curRow, curCol, scratchPixels);
                    cursorPixelX = (scratchPixels[0] + 7);
                    cursorPixelY = (scratchPixels[1] + 8);
                }
                cheatCounter = 0;
                idleTicks = 0;
                backCount = 0;
            } else {
                updateSearchPhase();
            }
            applyKeyMovement();
            updateHintTimer();
            tickTimer();
            stepTowardTarget();
            updateEdgeFlag();
            needsRedraw = true;
        }
    }

    public static final void paintFrame() {
        if (needsRedraw) {
            pushClip();
            // The clip covers the play area from y=10 to y=117. The board image is redrawn only on
            // frames that requested it.
            setClipRect(0, 10, 128, 107);
            screenGraphics.drawImage(splashImage, 0, 0, 0);
            popClip();
            needsRedraw = false;
        }

        if (paused) {
            if (currentScreenKey.equals(getText(53))) {
                drawMessage(currentScreenKey, false, -2);
            } else {
                // The choice panel shows the retries left, which is the limit minus
                // countdownIndex; on tier 0 with 2 used it reads "(3)".
                drawChoicePanel(currentScreenKey, new StringBuffer().append(getText(47)).append("(").append(attemptLimits[difficultyTier()] - countdownIndex).append(")").toString(),
                        getText(48));
            }
        } else {
            drawBoardOverlay();
        }
    }

    // Runs one step of level loading per call.
    public static final void runLoadingStep() {
        System.out.println(new StringBuffer().append("Loading step ").append(loadStep).toString());

        switch (loadStep) {
            case 0:
                stopMusic();
                gameOverFlag = false;
                needsRedraw = true;
                paused = false;
                gcRequested = false;
                confirmed = false;
                dialogShown = false;
                fireworksOn = false;
                clipDepth = 0;
                cursorPixelX = 64;
                cursorPixelY = 63;
                cheatCounter = 0;
                frameCount2 = 0;
                idleTicks = 0L;
                backCount = 0;
                moving = false;
                dirtyFlag = true;
                setCurrentTile(-1, -1, -1);

                break;

            case 1:
                freeImages();
                freeTiles();
                loadCursors();

                break;

            case 2:
                switch (gameMode) {
                    case 0:
                        if (deterministic) {
                            // The loop only ends once it lands on an index whose flag is set, so
                            // at least one of flags[0..3] must be true here; the same holds for
                            // flags[0..7] in mode 1 and for the two slots of the current page in
                            // mode 2.
                            do {
                                backgroundIndex = Math.abs(random.nextInt()) % 4;
                            } while (!flags[backgroundIndex]);

                            loadLevel(countdown);
                            initLevel2();
                        } else {
                            computeBounds();
                        }

                        loadTileset();
                        resetGame2();
                        generateLayout(true);

                        break;

                    case 1:
                        // A timed run is set up only on its first load: energy starts at 0 and the
                        // clock at 1200000 ms, which is 20 minutes. Later loads in the same run
                        // keep both values.
                        if (!confirmMode) {
                            pickRandomUnlockedLevel();
                            confirmMode = true;
                            energy = 0;
                            elapsedMillis = 1200000L;
                        }

                        loadLevel(highScores[energy]);

                        do {
                            backgroundIndex = Math.abs(random.nextInt()) % 8;
                        } while (!flags[backgroundIndex]);

                        loadTileset();
                        computeBounds();
                        resetGame2();
                        generateLayout(true);

                        break;

                    case 2:
                        do {
                            backgroundIndex = currentPage * 2 + (Math.abs(random.nextInt()) % 2);
                        } while (!flags[backgroundIndex]);

                        loadTileset();
                        computeBounds();
                        resetGame2();
                        generateLayout(true);

                        break;

                    case 3:
                        altDisabled = true;
                        loadTileset();
                        computeBounds();
                        resetGame2();
                        generateLayout(true);

                        for (int i = 0; i < 2; i++) {
                            cursorOffset[i] = 0;
                            playerMoves[i] = 0;
                        }

                        break;

                    case 4:
                        // Mode 4 alternates between two loads. The first generates a layout and
                        // keeps a copy of backupCells, shaped layerCount x 5 x 7, in bonusMap. The
                        // second restores that copy into the reloaded level and frees it.
                        // altDisabled and bonusLoaded flip together with the pass.
                        if (!bonusLoaded) {
                            loadTileset();
                            computeBounds();
                            resetGame2();
                            generateLayout(true);
                            altDisabled = true;
                            bonusLoaded = true;
                            bonusMap = new byte[layerCount][5][7];
                            copyGrid(backupCells, layerCount, 5, 7, bonusMap);
                        } else {
                            loadLevel(countdown);
                            loadTileset();
                            computeBounds();
                            resetGame2();
                            copyGrid(bonusMap, layerCount, 5, 7, backupCells);
                            bonusMap = null;
                            System.gc();
                            Thread.yield();
                            bonusLoaded = false;
                            altDisabled = false;
                        }

                        break;
                }

                break;

            case 3:
                loadResources();

                break;

            case 4:
                loadResourceIndex(new StringBuffer().append("/").append(4 + selectedSlot).toString());
                cursorTiles = new Sprite();
                cursorTiles.loadData(getResourceData(emptyStats[selectedSlot]), 0);
                cursorTiles.loadImage(new StringBuffer().append("/").append(labelTexts[selectedSlot]).toString());
                clearResources();
                resetGame();
                handlePointerRelease();

                break;

            case 5:
                // 128x127 off-screen image onto which the board is composed and then blitted.
                splashImage = Image.createImage(128, 127);

                break;

            default:
                // movesLeft counts games started, excluding deterministic play and modes 3 and 4.
                if (!deterministic && (gameMode != 4) && (gameMode != 3)) {
                    movesLeft++;
                }

                if (gameMode == 3) {
                    altDisabled = true;
                }

                initLevel();
                setSubState(0);

                break;
        }

        loadStep++;

        if (exitRequested || hidden) {
            loadStep = 0;
            dialogId = 0;
            setSubState(5);
            hidden = false;
        }
    }

    public static final void returnToMenu() {
        drawProgressFor(6);
    }

    public static final void onPlayerAction() {
        int soundFlag = getSoundFlag();

        // In mode 3 each player's moves are counted in the slot chosen by getSoundFlag().
        if (gameMode == 3) {
            playerMoves[soundFlag]++;
        }

        // doneCount at or below zero means the board is cleared, and each mode branches to its own
        // finish.
        if (doneCount <= 0) {
            switch (gameMode) {
                case 3:
                    cursorOffset[soundFlag] += playerMoves[soundFlag];
                    playerMoves[getSoundFlag()] = 0;
                    pauseFlag = true;

                    setSubState(12);

                    break;

                case 4:
                    bestTimes[soundFlag] = toMillis(lastClickCell, lastClickRow);
                    drawStatus();
                    drawTimer();
                    buildLabels();
                    setSubState(13);

                    break;

                default:
                    drawStatus();
                    drawTimer();
                    transitionStage = 0;
                    setSubState(4);

                    break;
            }

            needsRedraw = true;
            return;
        }


        int[] cells;

        // Game over when collectBlockedCells reports 1 or pendingState is 0, and either the
        // retries for this difficulty are used up or the mode is 3. The cells array is reused by
        // the second call below.
        if (((collectBlockedCells(cells = new int[100]) == 1) || (pendingState == 0)) && ((countdownIndex == attemptLimits[difficultyTier()]) || (gameMode == 3))) {
            setMessage(getText(53));
            dialogId = 31;
            moving = true;
            idleTicks = 20L;
            setHighlight(-1, 5);
            setSubState(1);
        } else {
            if (deterministic) {
                // Deterministic play steps through menuPage in order but jumps from 3 to 6 and
                // from 9 to 12.
                if (menuPage == 3) {
                    menuPage = 6;
                } else if (menuPage == 9) {
                    menuPage = 12;
                } else {
                    menuPage++;
                }

                setCurrentTile(-1, -1, -1);
                flipped = false;
                lastKeyCode = 1;
                selectOption(0);
                setSubState(14);
            } else if (collectBlockedCells(cells) == 1) {
                flipped = true;
                dialogId = 31;
                setHighlight(-1, 5);
                setSubState(10);
            } else if (pendingState == 0) {
                flipped = true;
                setMessage(getText(46));
                setHighlight(-1, 5);
                setSubState(1);
            } else {
                dialogId = 31;
                moving = true;
                idleTicks = 20L;
                setSubState(1);
            }
        }

        needsRedraw = true;
    }

    public static final void advanceTurn() {
        // Nothing is advanced or saved while gameState is 11.
        if (gameState != 11) {
            switch (gameMode) {
                case 0:
                    lastWorld++;
                    handleLevelOverflow();

                    break;

                case 1:
                    lastWorld++;

                    // handleLevelOverflow works on countdown, so it is pointed at the run's
                    // current level for the call and then restored. Otherwise the level picked
                    // outside the run would be changed.
                    int savedCountdown = countdown;
                    countdown = highScores[energy];
                    handleLevelOverflow();
                    countdown = savedCountdown;

                    dialogText = "";
                    dialogDirty = false;

                    energy++;

                    // energy counts levels finished in this run, and highScores holds the level
                    // ids of the run in order. After the tenth level confirmMode is cleared, so
                    // the next load starts a new run.
                    if (energy == 10) {
                        confirmMode = false;
                    } else {
                        // The draw repeats until it hits one of the 40 levels that is unlocked and
                        // not already taken by the earlier entries of this run. It cannot finish
                        // unless such a level exists, so the run needs at least ten distinct
                        // unlocked levels.
                        do {
                            highScores[energy] = Math.abs(random.nextInt()) % 40;
                        } while (!levelUnlocked[highScores[energy]] || arrayContains(highScores, energy, highScores[energy]));
                    }

                    elapsedMillis = toMillis(lastClickCell, lastClickRow);

                    break;

                case 2:
                    lastWorld++;

                    // The last level of each group of 8 (countdown % 8 == 7) only counts as
                    // progress once its card is flipped or screen 6 is active. The same test in
                    // updateTransition shows the page's story text instead.
                    if ((countdown % 8 != 7) || (cardFlipped[countdown] != 0) || (currentScreen == 6)) {
                        updateLevelProgress();
                    }

                    break;
            }

            requestSave();
        }
    }

    public static final void updateTimer2() {
        // nextAction 4 counts as a finished level. In mode 1, nextAction 3 or a clock that reached
        // zero ends the run.
        if (nextAction == 4) {
            advanceTurn();

            return;
        }

        if (gameMode == 1) {
            if (nextAction == 3) {
                confirmMode = false;
            } else {
                elapsedMillis = toMillis(lastClickCell, lastClickRow);

                if (elapsedMillis == 0L) {
                    confirmMode = false;
                }
            }
        }

        requestSave();
    }

    public static final void initFireworks() {
        // Both sprites are loaded once and kept. resourceBytes must be consumed by loadData before
        // clearLevelBlob runs.
        if (arrowSprites == null) {
            loadLevelBlob("/9", 0);
            arrowSprites = new Sprite();
            arrowSprites.loadData(resourceBytes, 0);
            clearLevelBlob();
            arrowSprites.loadImage("/fireworks.png");
        }

        if (cursorLayer == null) {
            loadCursorLayer();
        }

        boardLayer.setFrame(2, 64, 63);
        fadeOffset = 0;
    }

    public static final void updateTransition() {
        switch (transitionStage) {
            case 0:
                initFireworks();
                playMusic(2);
                transitionStage++;

                return;

            case 1:
                // The band widens 5 px per tick and stops after 13 ticks at 65. At that width it
                // spans 130 px from x=-1, covering the whole 128 px screen.
                fadeOffset += 5;

                if (fadeOffset >= 63) {
                    transitionStage++;
                }

                break;

            case 2:
                // Stays in the firework stage until animIndex reaches 6 or a key or fire press
                // skips it.
                if ((animIndex != 6) && (pressedKeys == 0) && (fireState == 0)) {
                    break;
                }

                transitionStage++;
                animIndex = 0;
                idleCounter = 0;

                return;

            case 3:
                boardLayer.advance();

                if (!boardLayer.finished) {
                    headerText = getText(45);
                    titleFont.setText(headerText);
                    keyRepeatCount = Sprite.lineHeight;
                    needsRedraw = true;

                    // On a win, the rating is read before and after advanceTurn so the result
                    // screen can say whether it rose (text 236) or fell (text 237).
                    if (gameState == 2) {
                        oldScore = computeRating();
                        advanceTurn();
                        loadBallStep = computeRating();

                        if (loadBallStep != oldScore) {
                            if (loadBallStep > oldScore) {
                                hintText2 = getText(236);
                            } else {
                                hintText2 = getText(237);
                            }
                        }
                    }

                    transitionStage++;

                    return;
                }

                break;

            case 4:
                idleCounter++;

                // The result screen continues on a key press or after 450 idle ticks.
                if ((pressedKeys != 0) || (idleCounter == 450)) {
                    System.gc();
                    Thread.yield();

                    idleCounter = 0;

                    // A won timed run keeps its music and images loaded, because the next level of
                    // the run is loaded straight after.
                    if ((gameState != 2) || (gameMode != 1)) {
                        stopMusic();
                        freeImages();
                        freeTiles();
                        hasSaved = false;
                        needsRedraw = true;
                    }
                } else {
                    break;
                }

                if (gameState == 2) {
                    switch (gameMode) {
                        case 0:
                            setGameState(13);

                            break;

                        case 1:
                            if (energy == 10) {
                                setSubState(12);
                                needsRedraw = true;
                            } else {
                                loadStep = 0;
                                stopMusic();
                                setSubState(5);
                            }

                            break;

                        case 2:
                            if ((countdown % 8 == 7) && (cardFlipped[countdown] == 0)) {
                                hintText = getText(147 + currentPage);
                                prepareScroll(hintText);
                                setGameState(10);
                            } else {
                                setGameState(9);
                            }

                            break;
                    }
                } else {
                    setGameState(9);
                }

                return;
        }
    }

    public static final void paintTransition() {
        // Board sprites are released on the first transition frame to free memory for the
        // fireworks sprites. The null check makes this happen once.
        if (bgSprite != null) {
            bgSprite = null;
            cursorTiles = null;
            boardSprite = null;
            currentView = null;
            backdropSprite2 = null;
            frameSprite = null;
            ballSprite = null;

            System.gc();
            Thread.yield();
        }

        pushClip();
        setClipRect(0, 10, 128, 107);

        switch (transitionStage) {
            case 1:
                needsRedraw = true;
                screenGraphics.drawImage(splashImage, 0, 0, 0);
                needsRedraw = false;
                screenGraphics.setColor(0);
                // A black band centred on x=64 and 2*fadeOffset wide, with 1 px white edges,
                // closes over the board.
                screenGraphics.fillRect(64 - fadeOffset, 0, fadeOffset << 1, 127);
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(64 - fadeOffset, 0, 1, 127);
                screenGraphics.fillRect(64 + fadeOffset, 0, 1, 127);

                break;

            case 2:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 10, 128, 107);

                // Both frame arguments read the same entry of shortTable.
                short frameA = shortTable[animIndex];
                short frameB = shortTable[animIndex];

                arrowSprites.drawFrame(screenGraphics, 0, animFrame2, frameA, frameB, 0, 0, 0);

                // Each animIndex shows frames 0 to 8 before moving on.
                if (animFrame2 >= 8) {
                    animIndex++;
                    animFrame2 = 0;
                } else {
                    animFrame2++;
                }

                break;

            case 3:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 10, 128, 107);

                if (boardLayer.sizes[0] > 7) {
                    backdropSprite.drawAt(screenGraphics, 8, 64, 42, 0, 0, 0);
                    cursorLayer.drawMarker(screenGraphics, 0, renderLoading, loadTiles, 0, 3);
                    font.drawText(screenGraphics, getText(196), renderLoading, 45, 17);
                }

                boardLayer.setPosition(0, 0);

                break;

            case 4:
                font.setText(headerText);

                if (needsRedraw) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 10, 128, 107);
                    backdropSprite.drawAt(screenGraphics, 8, 64, 42, 0, 0, 0);
                    cursorLayer.drawMarker(screenGraphics, 0, renderLoading, loadTiles, 0, 3);
                    font.drawText(screenGraphics, getText(196), renderLoading, 45, 17);
                    boardLayer.drawFrame(screenGraphics, 2, boardLayer.sequenceLength(2) - 1, 64, 63, 0, 0, 0);
                    blinkClock = 0L;
                    needsRedraw = false;
                }

                if ((gameState == 2) && (loadBallStep != oldScore)) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 71, 50, 34);
                    font.drawText(screenGraphics, hintText2, 31, 79, 17);

                    // blinkClock is reset to 0 when the panel is redrawn. The rating blinks on a
                    // 10-tick cycle and the header on a 20-tick cycle.
                    if (blinkClock % 10L < 5L) {
                        font.drawText(screenGraphics, ratingText(loadBallStep), 30, 89, 17);
                    }
                }

                screenGraphics.setColor(16703);
                screenGraphics.fillRect(0, 104, 128, Sprite.lineHeight + 3);

                if (blinkClock % 20L < 10L) {
                    font.drawTextCentered(screenGraphics, headerText, 64, 106, 1);
                }

                break;
        }

        popClip();
    }

    public static final void checkFinished() {
        // Runs only once, when lastClickCell is 0 and lastClickRow is negative. Setting
        // lastClickRow to 0 latches it so later calls return at once.
        if ((lastClickCell != 0) || (lastClickRow >= 0)) {
            return;
        }

        lastClickRow = 0;
        needsRedraw = true;

        switch (gameMode) {
            case 0:
            case 1:
                initProgressBar();
                playMusic(3);
                setSubState(3);

                break;

            default:
                // Other modes add the pending moves of the current player to their total before
                // the score screen.
                int soundFlag = getSoundFlag();
                cursorOffset[soundFlag] += playerMoves[soundFlag];

                buildLabels();

                animTick2 = 0;
                setSubState(13);

                break;
        }
    }

    public static final void initProgressBar() {
        boardLayer.setFrame(3, 64, 63);

        if (cursorLayer == null) {
            loadCursorLayer();
        }
    }

    public static final void handleInput() {
        if (boardLayer.finished) {
            boardLayer.advance();
            needsRedraw = true;

            return;
        }

        setHighlight(-1, 5);

        // 0x1010 and 0x2040 are the same left and right key pairs that updateGame2 tests
        // separately. flipped holds the highlighted option.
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
            stopMusic();

            if (gameState == 2) {
                if (gameMode == 1) {
                    confirmMode = false;
                    requestSave();
                }

                // The retry option reloads the level. Mode 1 skips loadLevel because its run picks
                // levels from highScores.
                if (flipped) {
                    loadStep = 0;

                    if (gameMode != 1) {
                        loadLevel(countdown);
                    }

                    setSubState(5);
                } else {
                    switch (gameMode) {
                        case 0:
                            hasSaved = false;
                            refreshProgress();
                            setGameState(13);

                            break;

                        case 1:
                            setGameState(6);
                            playMusic(7);

                            break;

                        case 2:
                            hasSaved = false;
                            refreshProgress();
                            setGameState(9);

                            break;
                    }
                }
            } else {
                if (flipped) {
                    loadStep = 0;
                } else {
                    hasSaved = false;
                    setGameState(9);
                }
            }

            setHighlight(-1, -1);
            needsRedraw = true;
        }
    }

    public static final void paintDialog() {
        // This dialog is drawn only in game states 2 and 11.
        if ((gameState != 2) && (gameState != 11)) {
            return;
        }

        if (needsRedraw) {
            pushClip();
            setClipRect(0, 10, 128, 107);
            screenGraphics.drawImage(splashImage, 0, 0, 0);
            drawDiagonalPattern();

            if ((boardLayer.sizes[0] > 7) || !boardLayer.finished) {
                backdropSprite.drawAt(screenGraphics, 8, 64, 42, 0, 0, 0);
                cursorLayer.drawMarker(screenGraphics, 1, renderLoading, loadTiles, 0, 3);
                font.drawText(screenGraphics, getText(197), renderLoading, 45, 17);
            }

            if (boardLayer.finished) {
                boardLayer.setPosition(0, 0);
            } else {
                boardLayer.drawFrame(screenGraphics, 3, boardLayer.sequenceLength(3) - 1, 64, 63, 0, 0, 0);
            }

            popClip();
            needsRedraw = false;
        }

        if (!boardLayer.finished) {
            drawMessage(getText(198), true, -2);
        }
    }
}
