import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Single full-screen canvas that also runs the game loop on its own thread, receives command and
 * media callbacks, and keeps nearly all game state in static fields. The constructor stores the
 * one live object in instance, so a second construction would replace what the static code uses.
 */
public final class GameCanvas extends Canvas implements Runnable, PointTable, CommandListener, PlayerListener {
    static GameCanvas instance;
    private Command backCommand;
    private Command rightCommand;
    private static int gameState;
    private static int stateAfterTutorial;
    private static int currentScreen;
    private static int nextScreen;
    private static int gameMode;
    private static boolean needsRedraw;
    private static boolean yesSelected;
    private static boolean boardDirty;
    private static boolean interfaceDirty;
    private static Sprite tileSprite;
    private static Sprite tilesetSprite;
    private static Sprite activeCursor;
    private static Sprite redCursorSprite;
    private static Sprite normalCursor;
    public static Sprite menuFont;
    public static Sprite highlightFont;
    public static Sprite font;
    private static Sprite menuSprite;
    public static Sprite tileTurnSprite;
    private static Sprite miscSprite;
    private static Sprite dialogSprite;
    private static Sprite interfaceSprite;
    private static Sprite ballSprite;
    private static Sprite matchSprite;
    private static Sprite dragonSprite;
    private static Sprite guideSprite;
    private static Sprite winLoseSprite;
    private static Sprite previewSprite;
    private static Sprite fireworksSprite;
    private static Image loadingImage;
    private static Image titleImage;
    private static Image backgroundBuffer;
    private static Image currentTileImage;
    private static Image selectedTileImage;
    private static Image tutorialTileImage;
    private static Image underCursorImage;
    private static Image menuBuffer;
    private static Image[] hintTileImages;
    private static boolean currentTileShown = false;
    private static boolean selectedTileShown = false;
    private static boolean tutorialTileShown = false;
    private static int curRow;
    private static int curCol;
    private static int curLayer;
    private static int selRow;
    private static int selCol;
    private static int selLayer;
    private static int prevRow;
    private static int prevCol;
    private static int prevLayer;
    private static int tilesLeft = 0;
    private static int totalTiles = 0;
    private static int freePairs = 0;
    private static int cursorPixelX;
    private static int cursorPixelY;
    private static int cursorMode;
    private static int moveStep;
    private static int repeatCount;
    private static int edgeFlags;
    private static boolean cursorAutoMove;
    private static boolean canMove;
    private static boolean currentTileDirty;
    private static long idleTicks;
    private static int currentLevel = 0;
    private static int tileSet = 0;
    private static int backgroundIndex;
    private static int layerCount;
    private static byte[][][] tileMap;
    private static byte[][][] savedTileMap;
    private static byte[][][] tileFaces;
    private static byte[][][] oldFaces;
    private static int[] levelLayerCounts;
    private static byte[][][][] levelMaps;
    private static int[] levelNameIds;
    private static int boardOriginX;
    private static int boardOriginY;
    private static int arrowAnimTicks = 0;
    private static long startTime = 0L;
    private static long clockMillis = -1L;
    private static int clockMinutes = -1;
    private static int clockSeconds = -1;
    private static boolean clockStarted;
    private static int searchTimer = 0;
    private static int searchTargetX = 0;
    private static int searchTargetY = 0;
    private static int searchSlide = 0;
    private static int searchStep = 0;
    private static int captureOffsetX = 0;
    private static int captureOffsetY = 0;
    private static int[] hintTiles;
    private static boolean hintShown = false;
    private static boolean autoHintOn = false;
    private static boolean regionHintShown = false;
    private static int hintMillis = 0;
    private static int hintTileCount = 0;
    private static boolean regionHintUsed = false;
    private static int undoCount = 0;
    private static int historySize = 0;
    private static int[] historyBuffer = new int[30];
    private static final int[] shuffleLimits = {5, 4, 3};
    private static int shuffleCount = 0;
    private static int turnFrameCount = 0;
    private static int cellWidth;
    private static int cellHeight;
    private static int[] weightMultipliers = {8, 4, 1};
    private static boolean messageOpen;
    private static String messageText;
    private static int freePlayLevel;
    private static int freePlayTileSet;
    private static int freePlayBackground;
    private static boolean firstPlayerTurn;
    private static boolean roundStarted;
    private static int[] playerMoves = new int[2];
    private static int[] totalMoves = new int[2];
    private static boolean dealSaved;
    private static byte[][][] savedDeal;
    private static long[] playerTimes = new long[2];
    private static boolean runInProgress;
    private static int runLevelsDone;
    private static int[] runLevels = new int[10];
    private static long runTimeLeft;
    private static int storyPage;
    private static int storyLevel;
    private static int forcedTileSet;
    private static int[] clearCounts = new int[40];
    private static long[] levelBestTimes = new long[40];
    private static String storyText;
    private static boolean unlockPending;
    private static String unlockText;
    private static boolean[] unlockedLevels = new boolean[40];
    private static boolean[] unlockedBackgrounds = new boolean[8];
    private static boolean[] unlockedTilesets = new boolean[4];
    static final int[] tilesetDataEntries = {0, 0, 0, 0};
    static final int[] backgroundModes;
    private static long playTime;
    private static long uptimeMillis;
    private static int gamesPlayed;
    private static int gamesWon;
    private static int hintsUsed;
    private static int[] tilePixel;
    private static int[] tileCell;
    private static int[] overlapRect;
    private static Random random;
    private static int returnScreen;
    private static int menuIndex;
    private static int previousItem;
    private static int menuId;
    private static int savedMenuId;
    private static int savedMenuIndex;
    private static String soundLabel;
    private static String autoHintLabel;
    private static String shuffleLabel;
    private static int parentItem;
    private static boolean selectionDirty;
    static final int[][] menuItems;
    static final int[] itemTextIds;
    static final int[] pageTitleIds;
    private static final int[][] comboSequences;
    private static boolean cheatEnabled;
    private static int[] comboProgress;
    private static boolean suspended;
    public static boolean wasInterrupted;
    static boolean interrupted;
    static int previousKeys;
    static int pressedKeys;
    static int releasedKeys;
    static int currentKeys;
    static int cooldown;
    static int heldKey;
    static int repeatKeys;
    static long lastKeyTime;
    static int lastKeyCode;
    static boolean soundOn;
    static byte[][] musicData;
    static Player musicPlayer;
    static int currentMusic;
    static Image backgroundImage;
    static final String[] tilesetFiles;
    static int blinkPeriod;
    static int blinkTick;
    private static int animStyle;
    private static int occupiedCount;
    private static int animStep;
    private static int animTick;
    private static int animDuration;
    private static int[][][] tileProgress;
    private static int[][][] flyStartX;
    private static int[][][] flyStartY;
    private static int[][][] flyControlX;
    private static int[][][] flyControlY;
    private static int[][][] tileTargetX;
    private static int[][][] tileTargetY;
    static boolean flyInPainted;
    private static int turningColumns;
    private static int selectedTileX;
    private static int selectedTileY;
    private static int currentTileX;
    private static int currentTileY;
    private static boolean screenReady;
    private static boolean regionMatch;
    private static boolean matchAnimationDone;
    private static int loadStep;
    private static int titleBlinkTick;
    private static int resultX;
    private static int resultY;
    private static int curtainHalfWidth;
    private static int transitionStage;
    private static int oldRating;
    private static int newRating;
    private static String ratingChangeText;
    static int fireworkFrame;
    static int fireworkIndex;
    static short[] fireworkPositions;
    private static String guideText;
    private static int guidePhase;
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
    private static String promptText;
    private static String roundSummary;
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
    private static boolean noticeClosing;
    private static int tutorialLayer;
    private static int tutorialRow;
    private static int tutorialCol;
    private static int[] freeCells;
    private static int freeCellCount;
    private static int[] blockedCells;
    private static int blockedCellCount;
    private static byte liftedTile;
    private static int demoCellIndex;
    private static int liftedX;
    private static int liftedY;
    private static int slideX;
    private static int slideY;
    private static int liftedTileDx;
    private static int liftedTileDy;
    private static boolean neighbourBlocked;
    private static int cursorSlideStep;
    private static int cursorSlideFrame;
    private static boolean tutorialMode;
    private static boolean showRegionTips;
    private static boolean tutorialOfferDisabled;
    private static int tutorialDeclines;
    private static int loadedTileSet;
    static boolean loadingTileSet;
    private static long blinkClock;
    private static boolean inputResetRequested;
    static Image backBuffer;
    public static Graphics screenGraphics;
    private static int setupRow;
    private static int arrowOffset;
    private static String tileSetName;
    private static String randomLabel;
    public static boolean setupLoading;
    static boolean storyTextShown;
    private static int aboutPage;
    private static int[] drawOrder;
    private static Image[] drawPieces;
    static boolean hintImagesDirty;
    private static int statusRepaintMask;
    public static int[] softKeyIcons;
    private static Image panelImage;
    private static int titleY;
    private static int titleHeight;
    private static boolean panelDirty;
    static int buttonMargin;
    private static int messagePage;
    private static int messagePageCount;
    private static int blinkCounter;
    public static String storeErrorLog;
    public static boolean saveRequested;
    public static boolean loadRequested;
    static RecordStore recordStore;
    static int resourceCount;
    static int[] resourceOffsets;
    static byte[][] resourceEntries;
    static byte[] resourceEntry;
    static byte[][] textBanks;
    static short[][] textIndex;
    static int[][] clipStack;
    static int clipDepth;
    static int[] clipRect;
    private static int barWidth;
    private static int barHeight;
    private static int barX;
    private static int barY;
    private static int barSegments;
    private static int segmentWidth;
    private static int percentBarHeight;
    private static int percentBarY;
    private static int screenLoadSteps;
    static boolean wasHidden;
    static int idleCounter;
    private static final int STATE_PLAYING = 2;
    private static final int ITEM_QUIT_TO_MENU = 21;
    private static final int SCREEN_ACTIONS_MENU = 9;
    private static final int SCREEN_PAUSE_MENU = 6;

    static {
        // Bar geometry below relies on Java precedence: "128 - barWidth >> 1" is (128 - 80) >> 1 =
        // 24, which centres the bar. segmentWidth is 80 / 9 = 8 by integer division.
        backgroundModes = new int[]{1, 1, 1, 1, 1, 1, 1, 1};
        playTime = 13000L;
        tilePixel = new int[2];
        tileCell = new int[3];
        overlapRect = new int[4];
        random = new Random();
        returnScreen = 0;
        menuItems = new int[][]{{0, 1, 2, 3, 4, 5, 6}, {7, 8, 9, 10}, {11, 12}, {13, 14, 15}, {16, 17, 18, 19, 20, 21, 22},
                {16, 17, 19, 20, 21, 22}, {23, 24, 25, 26}, {27, 28, 29, 30, 31}};
        itemTextIds = new int[]{0, 1, 2, 5, 4, 19, 6, 8, 7, 9, 10, 17, 18, 20, 23, 31, 26, 20, 21, 23, 17, 27, 6, 26, 30, 29,
                28, 26, 20, 17, 27, 6};
        pageTitleIds = new int[]{27, 1, 4, 5};
        comboSequences = new int[][]{{KEY_NUM7, KEY_NUM3, KEY_NUM9, KEY_NUM1, KEY_NUM1}, {KEY_STAR, KEY_NUM0, KEY_NUM1},
                {KEY_STAR, KEY_NUM0, KEY_NUM2}, {KEY_STAR, KEY_NUM0, KEY_NUM3}, {KEY_STAR, KEY_NUM0, KEY_NUM4},
                {KEY_STAR, KEY_NUM0, KEY_NUM5}, {KEY_STAR, KEY_NUM0, KEY_NUM6}};
        cheatEnabled = false;
        // Holds one progress counter per key sequence, so it must keep the same length as
        // comboSequences.
        comboProgress = new int[comboSequences.length];
        suspended = false;
        wasInterrupted = false;
        interrupted = false;
        previousKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        currentKeys = 0;
        cooldown = 0;
        heldKey = 0;
        repeatKeys = 0;
        lastKeyTime = 0L;
        lastKeyCode = 0;
        musicPlayer = null;
        currentMusic = -1;
        tilesetFiles = new String[]{"tileset_trad.png", "tileset_fruit.png", "tileset_plant.png", "tileset_sea.png"};
        blinkPeriod = 14;
        blinkTick = 0;
        animTick = 0;
        animDuration = 15;
        flyInPainted = false;
        turningColumns = 0;
        loadStep = 0;
        titleBlinkTick = 0;
        resultX = 44;
        resultY = 38;
        fireworkFrame = 0;
        fireworkIndex = 0;
        fireworkPositions = new short[]{64, 50, 80, 60, 74, 64};
        labelOffsets = new int[]{114, 122, 123, 124, 125, 126, 127, 131, 132, 133, 134, 135, 136};
        stepCounts = new int[]{8, 1, 1, 1, 1, 1, 4, 1, 1, 1, 1, 1, 3};
        tutorialStep = 0;
        tutorialPage = 0;
        exitSubState = 0;
        loadingTileSet = false;
        // 128 x 127 is the same area that drawTiledBackground fills.
        backBuffer = Image.createImage(128, 127);
        tileSetName = "";
        randomLabel = "";
        setupLoading = false;
        aboutPage = 0;
        drawOrder = new int[10];
        drawPieces = new Image[10];
        hintImagesDirty = false;
        softKeyIcons = new int[2];
        panelImage = Image.createImage(128, 36);
        titleY = 0;
        titleHeight = 0;
        panelDirty = true;
        buttonMargin = 0;
        blinkCounter = 0;
        storeErrorLog = "";
        saveRequested = false;
        loadRequested = false;
        textBanks = new byte[1][];
        textIndex = new short[1][];
        clipStack = new int[10][6];
        clipRect = new int[6];
        barWidth = 80;
        barHeight = 4;
        barX = 128 - barWidth >> 1;
        barY = 102;
        barSegments = 9;
        segmentWidth = barWidth / barSegments;
        percentBarHeight = 4;
        percentBarY = 102;
        screenLoadSteps = 3;
        wasHidden = false;
        idleCounter = 0;
    }

    /**
     * instance is set before the thread starts and before any playMusic call, because playMusic
     * registers instance as the player listener.
     */
    public GameCanvas() {
        instance = this;
        setGameState(5);
        // Both commands have blank labels. They only forward to keyPressed with codes 6 and 7,
        // which keyToFlag turns into bits 32768 and 65536.
        backCommand = new Command(" ", Command.BACK, 1);
        rightCommand = new Command(" ", Command.SCREEN, 1);
        addCommand(backCommand);
        addCommand(rightCommand);
        setCommandListener(this);
        new Thread(this).start();
    }

    public final void commandAction(final Command cmd, final Displayable d) {
        if (cmd == backCommand) {
            keyPressed(6);
        }
        if (cmd == rightCommand) {
            keyPressed(7);
        }
    }

    public final void showNotify() {
        // setupLoading is consumed here, so refreshProgress runs once per return to the screen.
        if (setupLoading) {
            refreshProgress();
            setupLoading = false;
        }
        if (gameState == STATE_PLAYING) {
            if (currentScreen == 13) {
                screenGraphics.setColor(0x0);
                screenGraphics.fillRect(0, 83, 128, 18);
            }
            // When the game is in state 2 and isIdle() holds, the pause menu opens. The current
            // screen is saved in returnScreen so the menu can return to it. Menu 5 is used in game
            // mode 2 or the tutorial, and menu 4 otherwise.
            if (isIdle()) {
                selectionDirty = true;
                returnScreen = currentScreen;
                if (gameMode == 2 || tutorialMode) {
                    menuId = 5;
                } else {
                    menuId = 4;
                }
                menuIndex = 16;
                previousItem = -1;
                buildMenuLabels();
                setSoftKeys(6, 5);
                setSubState(SCREEN_PAUSE_MENU);
            }
            if (currentScreen == 4 || currentScreen == 3) {
                statusRepaintMask = 31;
            }
        }
        panelDirty = true;
        needsRedraw = true;
        // Clearing suspended allows playMusic to start tracks again after hideNotify blocked
        // them.
        suspended = false;
    }

    public final void hideNotify() {
        // While suspended is set, playMusic does nothing. This keeps music from starting while
        // the canvas is hidden.
        suspended = true;
        interrupted = true;
        wasHidden = true;
    }

    final void showDisplay() {
        Display.getDisplay(GloftPMHJ.instance).setCurrent(this);
    }

    final void shutdownAudio() {
        stopMusic();
    }

    protected final void keyPressed(final int keyCode) {
        // lastKeyCode is recorded even while cooldown swallows the press.
        lastKeyCode = keyCode;
        if (cooldown > 0) {
            return;
        }
        // Math.abs lets a negative key code map to the same flag as its positive value.
        int code = Math.abs(keyCode);
        // This replaces the held flags rather than OR-ing into them, so only the most recent press
        // counts as held.
        currentKeys = keyToFlag(code);
        heldKey = code;
        idleTicks = 0L;
        lastKeyTime = System.currentTimeMillis();
        repeatCount = 0;
        repeatKeys = 0;
    }

    protected final void keyReleased(final int keyCode) {
        lastKeyCode = 0;
        int code = Math.abs(keyCode);
        previousKeys = keyToFlag(code);
        // Only the released key's bit is cleared. If the released code maps to 0, currentKeys is
        // unchanged.
        currentKeys &= ~previousKeys;
        heldKey = 0;
        lastKeyTime = System.currentTimeMillis();
        repeatCount = 0;
        // Advance through each keypad sequence; only the first is tracked while cheats are off.
        for (int i = 0; i < comboSequences.length; ++i) {
            if (cheatEnabled || i == 0) {
                // A key that breaks a sequence resets it to 0 and is not counted as that
                // sequence's first key. Starting again needs another press.
                if (code == comboSequences[i][comboProgress[i]]) {
                    comboProgress[i]++;
                    if (comboProgress[i] >= comboSequences[i].length) {
                        comboProgress[i] = 0;
                        // Sequence 0 toggles cheatEnabled only in state 1, but its progress resets
                        // in every state. Sequence 6 sets every unlockedLevels, unlockedBackgrounds and
                        // unlockedTilesets entry regardless of state. The remaining sequences act
                        // only in state 2 on screen 1.
                        if (i == 0 && gameState == 1) {
                            cheatEnabled = !cheatEnabled;
                        } else if (i == 6) {
                            for (int j = 0; j < 40; ++j) {
                                unlockedLevels[j] = true;
                            }
                            for (int j = 0; j < 8; ++j) {
                                unlockedBackgrounds[j] = true;
                            }
                            for (int j = 0; j < 4; ++j) {
                                unlockedTilesets[j] = true;
                            }
                        } else if (gameState == STATE_PLAYING && currentScreen == 1) {
                            switch (i) {
                                case 1:
                                case 2:
                                case 3: {
                                    loadStep = 0;
                                    stopMusic();
                                    setSubState(5);
                                    break;
                                }
                                case 4: {
                                    if (gameState == STATE_PLAYING) {
                                        tilesLeft = 0;
                                        checkAfterMatch();
                                    }
                                    break;
                                }
                                case 5: {
                                    startLoseScreen();
                                    playMusic(3);
                                    setSubState(3);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                } else {
                    comboProgress[i] = 0;
                }
            }
        }
    }

    static final void resetInput() {
        previousKeys = 0;
        pressedKeys = 0;
        currentKeys = 0;
        heldKey = 0;
        releasedKeys = 0;
        repeatKeys = 0;
    }

    /**
     * Maps a key code to one bit of the key mask. The Canvas digit codes KEY_NUM0 to KEY_NUM9 take
     * bits 1 to 512 ('0' is 1, '1' is 2, up to '9' is 512). '#' and '*' take the two highest bits.
     * Small codes 1 to 7 and 23 take the bits in between. Any other code returns 0, so it sets no
     * key.
     */
    private static int keyToFlag(final int n) {
        switch (n) {
            case KEY_NUM7: {
                return 128;
            }
            case KEY_NUM1: {
                return 2;
            }
            case KEY_NUM2: {
                return 4;
            }
            case KEY_NUM3: {
                return 8;
            }
            case KEY_NUM4: {
                return 16;
            }
            case KEY_NUM5: {
                return 32;
            }
            case KEY_NUM6: {
                return 64;
            }
            case KEY_NUM8: {
                return 256;
            }
            case KEY_NUM9: {
                return 512;
            }
            case KEY_NUM0: {
                return 1;
            }
            case KEY_POUND: {
                return 524288;
            }
            case KEY_STAR: {
                return 262144;
            }
            case 2: {
                return 2048;
            }
            case 7: {
                return 65536;
            }
            case 6: {
                return 32768;
            }
            case 1: {
                return 1024;
            }
            case 5: {
                return 16384;
            }
            case 4: {
                return 8192;
            }
            case 3: {
                return 4096;
            }
            case 23: {
                return 131072;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * A MediaException from stop or close is ignored. The player reference is dropped either way,
     * so the next playMusic always creates a fresh player.
     */
    public static final void stopMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
                musicPlayer.close();
            } catch (final MediaException e) {
            }
            musicPlayer = null;
            currentMusic = -1;
        }
    }

    /**
     * Entries are copied out before clearResources, so the MIDI data outlives the resource buffer.
     * The resource "/18" must supply at least 11 entries.
     */
    public static final void loadMusicData() {
        musicData = new byte[11][];
        loadResourceIndex("/18");
        for (int i = 0; i < 11; ++i) {
            musicData[i] = new byte[resourceEntries[i].length];
            System.arraycopy(resourceEntries[i], 0, musicData[i], 0, resourceEntries[i].length);
        }
        clearResources();
    }

    public static final boolean isMusicPlaying() {
        return musicPlayer != null && currentMusic != -1;
    }

    /**
     * Track 1 is never played. Requests are also ignored when sound is off, the track is outside 0
     * to 10, or the canvas is hidden. Track 7 already playing in state 1 is left running instead
     * of restarting. Any creation or start failure is swallowed: the player is released and
     * currentMusic is left unchanged.
     */
    public static final void playMusic(final int track) {
        if (track == 1) {
            return;
        }
        if (soundOn && track >= 0 && track < 11 && !suspended) {
            if (currentMusic == 7 && isMusicPlaying() && gameState == 1) {
                return;
            }
            if (isMusicPlaying()) {
                stopMusic();
            }
            try {
                musicPlayer = Manager.createPlayer(new ByteArrayInputStream(musicData[track]), "audio/midi");
                musicPlayer.addPlayerListener(instance);
                musicPlayer.start();
                currentMusic = track;
            } catch (final Exception e) {
                stopMusic();
            }
        }
    }

    public final void playerUpdate(final Player player, final String s, final Object o) {
        // Tracks do not loop: the player is released at the end, so isMusicPlaying becomes false.
        if (s.equals(PlayerListener.END_OF_MEDIA) && player == musicPlayer) {
            try {
                if (musicPlayer != null) {
                    musicPlayer.stop();
                    musicPlayer.close();
                    musicPlayer = null;
                }
                currentMusic = -1;
            } catch (final Exception ex) {
            }
        }
    }

    /**
     * Both state setters reset loadStep, so the staged loader for the new state starts again at
     * step 0.
     */
    static final void setSubState(final int state) {
        loadStep = 0;
        panelDirty = true;
        nextScreen = state;
    }

    static final void setGameState(final int state) {
        loadStep = 0;
        panelDirty = true;
        gameState = state;
    }

    static final void loadBackground() {
        try {
            // Each resource file holds two backgrounds. Example: backgroundIndex 5 reads entry 1
            // of "/16", and index 0 reads entry 0 of "/14". On failure the trace is printed and
            // backgroundImage keeps its previous value.
            loadResourceEntry(new StringBuffer().append("/").append(14 + backgroundIndex / 2).toString(), backgroundIndex % 2);
            backgroundImage = Image.createImage(resourceEntry, 0, resourceEntry.length);
            clearResourceEntry();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    static final void drawBackground(final boolean b) {
        drawTiledBackground(0, 0, b);
    }

    static final void drawTiledBackground(final int n, final int n2, final boolean b) {
        final int width = backgroundImage.getWidth();
        final int height = backgroundImage.getHeight();
        // With b set, drawing is clipped to the band from y 10 to y 117 and every tile is drawn.
        // Without it, only tiles meeting the current clip are drawn.
        if (b) {
            pushClip();
            setClipRect(0, 10, 128, 107);
        }
        final int clipX = screenGraphics.getClipX();
        final int clipY = screenGraphics.getClipY();
        final int clipWidth = screenGraphics.getClipWidth();
        final int clipHeight = screenGraphics.getClipHeight();
        // backgroundIndex must stay within the 8 entries of backgroundModes. A mode other than 1
        // or 2 draws nothing.
        switch (backgroundModes[backgroundIndex]) {
            case 1: {
                for (int i = n2; i < 127; i += height) {
                    int j = 0;
                    while (j < 127) {
                        // The overlap test always uses a 32 x 32 box, whatever the real tile size.
                        if (b || rectsOverlap(clipX, clipY, clipWidth, clipHeight, j, i, 32, 32)) {
                            screenGraphics.drawImage(backgroundImage, j, i, 0);
                        }
                        j += width;
                    }
                }
                System.gc();
                Thread.yield();
                break;
            }
            case 2: {
                for (int k = n2; k < 127; k += height) {
                    int n3;
                    // Mode 2 shifts every other row left by half a tile, in a brick pattern.
                    // Example: with width 32, those rows start at x = -16. Parity is counted from
                    // n2, so a non-zero start row changes which rows shift.
                    if ((k / height) % 2 != 0) {
                        n3 = -(width >> 1);
                    } else {
                        n3 = 0;
                    }
                    while (n3 < 127) {
                        if (b || rectsOverlap(clipX, clipY, clipWidth, clipHeight, n3, k, 32, 32)) {
                            screenGraphics.drawImage(backgroundImage, n3, k, 0);
                        }
                        n3 += width;
                    }
                }
                System.gc();
                Thread.yield();
                break;
            }
            default:
                break;
        }
        if (b) {
            popClip();
        }
    }

    static final void loadBoardSprites() {
        // Each retry loop below ends only when the drawn slot is unlocked. Mode 1 needs at least
        // one of the 4 slots unlocked. Mode 2 with forcedTileSet -1 always draws storyPage (random % 1
        // is 0), so that slot must be unlocked.
        if (gameMode == 1) {
            do {
                tileSet = Math.abs(random.nextInt()) % 4;
            } while (!unlockedTilesets[tileSet]);
        } else if (gameMode == 2) {
            if (storyPage == 3) {
                tileSet = storyPage;
            } else if (forcedTileSet == -1) {
                do {
                    tileSet = storyPage + Math.abs(random.nextInt()) % 1;
                } while (!unlockedTilesets[tileSet]);
            } else {
                tileSet = forcedTileSet;
                // A forced slot is used once and then cleared back to -1.
                forcedTileSet = -1;
            }
        } else if (tutorialMode) {
            tileSet = 0;
        }
        // Sprites load only when null. freeSprites nulls tileSprite, so the next call reloads it. The
        // cursor sprites are never freed there, so they load once.
        if (tileSprite == null) {
            loadResourceIndex("/8");
            tileSprite = new Sprite();
            tileSprite.load(getResourceData(0), 0);
            tileSprite.loadImage("/tile.png");
            clearResources();
        }
        if (tileTurnSprite == null || activeCursor == null) {
            loadResourceIndex("/10");
            tileTurnSprite = new Sprite();
            tileTurnSprite.load(getResourceData(1), 0);
            tileTurnSprite.loadImage("/tile_turn.png");
            activeCursor = new Sprite();
            activeCursor.load(getResourceData(0), 0);
            activeCursor.loadImage("/cursor_hand.png");
            // normalCursor shares the same Sprite object as activeCursor, not a copy.
            normalCursor = activeCursor;
            redCursorSprite = new Sprite();
            redCursorSprite.load(getResourceData(5), 0);
            redCursorSprite.loadImage("/cursor_handRed.png");
            clearResources();
        }
    }

    /**
     * Runs one loading step per call and then advances loadStep. Steps 2 to 4 share resource "/2",
     * opened in step 2 and released in step 4. Steps 6 to 8 share "/10" the same way. Reordering
     * steps would read from a cleared or wrong resource. After step 9, further calls only
     * increment loadStep.
     */
    static final void loadResourceStage() {
        switch (loadStep) {
            case 0: {
                currentTileImage = Image.createImage(18, 21);
                selectedTileImage = Image.createImage(18, 21);
                tutorialTileImage = Image.createImage(18, 21);
                currentTileShown = false;
                selectedTileShown = false;
                tutorialTileShown = false;
                loadResourceIndex("/0");
                setTextBank(0, getResourceData(0), null);
                clearResources();
                break;
            }
            case 1: {
                loadMusicData();
                break;
            }
            case 2: {
                loadResourceIndex("/2");
                menuFont = new Sprite();
                menuFont.load(getResourceData(0), 0);
                menuFont.loadImage("/font_menu.png");
                break;
            }
            case 3: {
                highlightFont = new Sprite();
                highlightFont.load(getResourceData(2), 0);
                highlightFont.loadImage("/font_menu_highlight.png");
                break;
            }
            case 4: {
                menuSprite = new Sprite();
                menuSprite.load(getResourceData(1), 0);
                menuSprite.loadImage("/menu.png");
                clearResources();
                break;
            }
            case 5: {
                loadResourceIndex("/3");
                font = new Sprite();
                font.load(getResourceData(0), 0);
                font.loadImage("/font_std.png");
                clearResources();
                break;
            }
            case 6: {
                loadResourceIndex("/10");
                miscSprite = new Sprite();
                miscSprite.load(getResourceData(2), 0);
                miscSprite.loadImage("/misc.png");
                break;
            }
            case 7: {
                guideSprite = new Sprite();
                guideSprite.load(getResourceData(3), 0);
                guideSprite.loadImage("/guide.png");
                break;
            }
            case 8: {
                dialogSprite = new Sprite();
                dialogSprite.load(getResourceData(4), 0);
                dialogSprite.loadImage("/dialog.png");
                clearResources();
                clearScreen();
                break;
            }
            case 9: {
                // Maps are 5 x 5 x 7 cells. tileFaces must keep the same shape as tileMap.
                tileMap = new byte[5][][];
                for (int i = 0; i < 5; ++i) {
                    tileMap[i] = new byte[5][];
                    for (int j = 0; j < 5; ++j) {
                        tileMap[i][j] = new byte[7];
                    }
                }
                tileFaces = new byte[5][][];
                for (int i = 0; i < 5; ++i) {
                    tileFaces[i] = new byte[5][];
                    for (int j = 0; j < 5; ++j) {
                        tileFaces[i][j] = new byte[7];
                    }
                }
                // The resets run only after the maps are allocated, in this order, before the load
                // request.
                resetProgress();
                resetTutorial();
                resetStatistics();
                requestLoad();
                break;
            }
            default:
                break;
        }
        ++loadStep;
    }

    /**
     * Nulling these lets System.gc reclaim the images. The three flags are cleared along with them
     * so nothing treats an old cached image as still shown.
     */
    static final void freeImages() {
        currentTileShown = false;
        selectedTileShown = false;
        tutorialTileShown = false;
        underCursorImage = null;
        hintTileImages = null;
        menuBuffer = null;
        backgroundBuffer = null;
        backgroundImage = null;
        hintTiles = null;
        System.gc();
        Thread.yield();
    }

    static final void freeSprites() {
        tileSprite = null;
        tilesetSprite = null;
        matchSprite = null;
        dragonSprite = null;
        previewSprite = null;
        ballSprite = null;
        fireworksSprite = null;
        winLoseSprite = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Clears selection, hint and animation state so a new game starts with input allowed and
     * nothing moving.
     */
    static final void clearSelection() {
        setSelectedTile(-1, -1, -1);
        selectedTileImage = null;
        canMove = true;
        setCursorAnimation(0);
        searchTimer = 0;
        hintMillis = 0;
        idleTicks = 0L;
        searchStep = 0;
        cursorAutoMove = false;
    }

    // Centres the board on the 128x127 screen; each higher layer is drawn 3 pixels up and left.
    static final void computeBounds() {
        int maxPixelX = 0;
        int maxPixelY = 0;
        // Minimums start at the screen size so the first tile always replaces them; with no tiles
        // they stay there.
        int minPixelX = 128;
        int minPixelY = 127;
        int offX = 0;
        int offY = 0;

        for (int layer = 0; layer < layerCount; layer++) {
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 7; col++) {
                    if (tileMap[layer][row][col] != -1) {
                        int x = col * 15 + offX;
                        int y = row * 17 + offY;

                        // Codes 1 to 3 shift a tile by about half a cell: 7 pixels right, 8 pixels
                        // down, or both.
                        switch (tileMap[layer][row][col]) {
                            case 1:
                                x += 7;
                                break;
                            case 2:
                                y += 8;
                                break;
                            case 3:
                                x += 7;
                                y += 8;
                                break;
                        }

                        if (x > maxPixelX) {
                            maxPixelX = x;
                        }

                        if (y > maxPixelY) {
                            maxPixelY = y;
                        }

                        if (x < minPixelX) {
                            minPixelX = x;
                        }

                        if (y < minPixelY) {
                            minPixelY = y;
                        }
                    }
                }
            }

            offX -= 3;
            offY -= 3;
        }

        // The extremes hold tile origins; adding 18 and 21 reaches the far edge of the last tile
        // drawn.
        maxPixelX += 18;
        maxPixelY += 21;
        // Shift binds looser than subtraction, so this halves the spare width (128 - width) before
        // removing minPixelX; e.g. minPixelX 0 and maxPixelX 100 give (28 >> 1) - 0 + 1 = 15.
        boardOriginX = (128 - (maxPixelX - minPixelX) >> 1) - minPixelX + 1;
        boardOriginY = (127 - (maxPixelY - minPixelY) >> 1) - minPixelY;
    }

    // Tiles of a region pair with another tile of the same region; other tiles pair with themselves.
    static final void dealTiles(int[] tiles, int count) {
        int placed = 0;
        int[] remaining = new int[42];
        int[] weights = new int[42];
        fillArray(tiles, count, -1);
        fillArray(weights, 42, 1);

        // Indices below TILE_GROUPS[0][0] are ordinary types with four copies each; the rest up to
        // 42 are region tiles with one copy, or none in the tutorial.
        for (int idx = 0; idx < PointTable.TILE_GROUPS[0][0]; idx++) {
            remaining[idx] = 4;
        }

        for (int idx = PointTable.TILE_GROUPS[0][0];
             idx < 42; idx++) {
            if (tutorialMode) {
                remaining[idx] = 0;
            } else {
                remaining[idx] = 1;
            }
        }

        while (placed < count) {
            int first;
            if (isInRegion(first = pickWeighted(weights))) {
                tiles[placed++] = first;
                remaining[first]--;
                weights[first] = 0;
                int region = regionIndexOf(first);
                int second;
                do {
                    // Retries until it draws a member of the same region that still has a copy, so
                    // the region must still hold one.
                    second = PointTable.TILE_GROUPS[region][0] + Math.abs(random.nextInt()) % PointTable.TILE_GROUPS[region][1];
                } while (remaining[second] == 0);

                tiles[placed++] = second;
                remaining[second]--;
                weights[second] = 0;
            } else {
                tiles[placed++] = first;
                tiles[placed++] = first;
                // An ordinary type is always dealt as a matching pair, using two of its copies.
                remaining[first] -= 2;
                if (remaining[first] == 0) {
                    weights[first] = 0;
                } else {
                    // Once a type has been dealt, its weight is multiplied by 8, 4 or 1 by
                    // difficulty tier, so difficultyTier() must return 0 to 2.
                    weights[first] *= weightMultipliers[difficultyTier()];
                }
            }

            // When either weights or remaining copies run out, the ordinary types are refilled to
            // four copies with weight 1 so boards larger than one set can still be dealt; region
            // tiles are not refilled.
            if (sumFirst(weights, 42) != 0 && sumFirst(remaining, 42) != 0) {
                continue;
            }

            for (int idx = 0; idx < PointTable.TILE_GROUPS[0][0]; idx++) {
                remaining[idx] = 4;
                weights[idx] = 1;
            }
        }

    }

    static final void dealRemainingTiles(int[] tiles, int count) {
        int placed = 0;
        int[] counts = new int[42];
        int[] weights = new int[42];

        for (int layer = 0; layer < layerCount; layer++) {
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 7; col++) {
                    if (tileMap[layer][row][col] != -1) {
                        // Counts the tile types already on the board, so the re-deal uses exactly
                        // the same tiles.
                        counts[tileFaces[layer][row][col]]++;
                        weights[tileFaces[layer][row][col]] = 1;
                    }
                }
            }
        }

        while (placed < count) {
            int first;
            if (isInRegion(first = pickWeighted(weights))) {
                tiles[placed++] = first;
                counts[first]--;
                weights[first] = 0;
                int region = regionIndexOf(first);
                int second;
                do {
                    second = PointTable.TILE_GROUPS[region][0] + Math.abs(random.nextInt()) % PointTable.TILE_GROUPS[region][1];
                } while (counts[second] == 0);

                tiles[placed++] = second;
                counts[second]--;
                weights[second] = 0;
            } else {
                tiles[placed++] = first;
                tiles[placed++] = first;
                counts[first] -= 2;
                if (counts[first] == 0) {
                    weights[first] = 0;
                } else {
                    weights[first] *= weightMultipliers[difficultyTier()];
                }
            }

            // Once no weight is left, ordinary types that still have copies become pickable again
            // at weight 1.
            if (sumFirst(weights, 42) == 0) {
                for (int idx = 0; idx < PointTable.TILE_GROUPS[0][0]; idx++) {
                    if (counts[idx] != 0) {
                        weights[idx] = 1;
                    }
                }
            }
        }

    }

    static final void dealSolvableBoard(boolean freshDeal) {
        int occupied = countOccupied();
        // 200 slots cover every cell of up to five layers (5 × 35 = 175).
        int[] candidates = new int[200];
        Random rng;
        if (tutorialMode) {
            // A fixed seed makes the tutorial's layout repeat on every run.
            rng = new Random(0L);
        } else {
            rng = random;
        }

        int[] tiles = new int[occupied];

        if (freshDeal) {
            dealTiles(tiles, occupied);
        } else {
            dealRemainingTiles(tiles, occupied);
        }

        // In the tutorial the first four dealt tiles are forced to the first four region
        // types, so the first cells assigned get them.
        if (tutorialMode) {
            for (int k = 0; k < 4; k++) {
                tiles[k] = PointTable.TILE_GROUPS[0][0] + k;
            }
        }

        // Removal below clears cells in tileMap, so the full board is copied here and restored
        // afterwards.
        savedTileMap = new byte[layerCount][5][7];
        copyGrid(tileMap, layerCount, 5, 7, savedTileMap);
        fillGrid(tileFaces, layerCount, 5, 7, -1);
        int placed = 0;

        // Removes free cells in random pairs so that the dealt layout stays solvable.
        do {
            int blockedCount;
            // A lone candidate cannot form a pair, so all cells still on the board take the
            // remaining dealt tiles in reverse scan order and the loop ends.
            if ((blockedCount = collectFreeCells(candidates)) == 1) {
                for (int layer = layerCount - 1; layer >= 0; --layer) {
                    for (int row = 4; row >= 0; --row) {
                        for (int col = 6; col >= 0; --col) {
                            if (tileMap[layer][row][col] != -1) {
                                tileFaces[layer][row][col] = (byte) tiles[placed++];
                            }
                        }
                    }
                }
                break;
            }

            // Pairs keep being drawn while two unused candidates remain; an odd one left over
            // waits for the next pass on the reduced board.
            while (countNotEqual(candidates, blockedCount, -1) >= 2) {
                int indexA;
                do {
                    indexA = Math.abs(rng.nextInt()) % blockedCount;
                } while (candidates[indexA] == -1);

                int indexB;
                while ((indexB = Math.abs(rng.nextInt()) % blockedCount) == indexA || candidates[indexB] == -1) {
                }

                int[] cellA = cellCoords(candidates[indexA]);
                int[] cellB = cellCoords(candidates[indexB]);
                // Consecutive dealt tiles go to the two cells of one pair, so each pair produced
                // by the deal sits on cells that are free at the same time.
                tileFaces[cellA[0]][cellA[1]][cellA[2]] = (byte) tiles[placed++];
                tileFaces[cellB[0]][cellB[1]][cellB[2]] = (byte) tiles[placed++];
                tileMap[cellA[0]][cellA[1]][cellA[2]] = -1;
                tileMap[cellB[0]][cellB[1]][cellB[2]] = -1;
                candidates[indexA] = -1;
                candidates[indexB] = -1;
            }

            // Clears the used slots before the next pass collects candidates again.
            fillArray(candidates, blockedCount, -1);
        } while (placed < occupied);

        copyGrid(savedTileMap, layerCount, 5, 7, tileMap);
        // Drops the copy so it can be collected.
        savedTileMap = null;
        System.gc();
        Thread.yield();
    }

    static final void resetLevelCounters() {
        totalTiles = countOccupied();
        tilesLeft = totalTiles;
        clockMillis = 0L;
        undoCount = 0;
        shuffleCount = 0;
        historySize = 0;
        resetTimer();
    }

    // Number of possible pairs among the currently free tiles: sum of n choose 2 per tile type.
    public static final int countPairCombinations() {
        // 50 slots hold all 42 tile types.
        int[] types = new int[50];
        int[] counts = new int[50];
        int typeCount = 0;
        int pairs = 0;

        for (int layer = 0; layer < layerCount; layer++) {
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 7; col++) {
                    if (tileMap[layer][row][col] != -1 && isTileFree(layer, row, col)) {
                        int slot;
                        // Types are collected in first-seen order; counts line up with types by
                        // slot.
                        if ((slot = indexOfMatch(types, typeCount, tileFaces[layer][row][col])) == -1) {
                            types[typeCount] = tileFaces[layer][row][col];
                            counts[typeCount]++;
                            typeCount++;
                        } else {
                            counts[slot]++;
                        }
                    }
                }
            }
        }

        for (int t = 0; t < typeCount; t++) {
            int n;
            // n! / (2 (n-2)!) equals n(n-1)/2; for n = 4 it is 24 / 4 = 6. The int factorial stays
            // in range only up to n = 12.
            if ((n = counts[t]) > 1) {
                int fact = 1;
                int factLow = 1;

                for (int k = 1; k <= n; k++) {
                    fact *= k;
                }

                for (int k = 1; k <= n - 2; k++) {
                    factLow *= k;
                }

                pairs += fact / (2 * factLow);
            }
        }

        return pairs;
    }

    public static final void resetProgress() {
        freePlayLevel = 0;
        freePlayTileSet = 0;
        freePlayBackground = 0;
        storyPage = 0;
        storyLevel = 0;
        forcedTileSet = -1;
        runInProgress = false;
        fillArray(runLevels, 10, -1);

        for (int i = 0; i < 40; i++) {
            unlockedLevels[i] = false;
            clearCounts[i] = 0;
            levelBestTimes[i] = 0L;
        }

        // Levels 0 and 32 start the two unlock tracks: pages of eight below 32, and a straight
        // sequence from 32 to 39.
        unlockedLevels[0] = true;
        unlockedLevels[32] = true;

        for (int i = 0; i < 8; i++) {
            unlockedBackgrounds[i] = false;
        }

        unlockedBackgrounds[0] = true;

        for (int i = 0; i < 4; i++) {
            unlockedTilesets[i] = false;
        }

        unlockedTilesets[0] = true;
        unlockPending = false;
    }

    public static final void resetStatistics() {
        playTime = 0L;
        gamesPlayed = 0;
        gamesWon = 0;
        hintsUsed = 0;
    }

    public static final int currentPlayer() {
        if (firstPlayerTurn) {
            return 0;
        } else {
            return 1;
        }
    }

    public static final void pickRandomUnlockedLevel() {
        // Needs at least one unlocked level to end; resetProgress leaves two.
        do {
            runLevels[0] = Math.abs(random.nextInt()) % 40;
        } while (!unlockedLevels[runLevels[0]]);

    }

    public static final void updateLevelProgress() {
        int[] unlockNext = new int[5];
        int nextCount = 0;
        int[] newChapters = new int[5];
        int newChapterCount = 0;
        int newChapter = -1;
        ++clearCounts[currentLevel];
        // Mode 1 stores runTimeLeft minus the measured time, mode 0 the time limit minus it, and
        // other modes the measured time itself.
        long elapsed = toMillis(clockMinutes, clockSeconds);
        if (gameMode == 1) {
            elapsed = runTimeLeft - elapsed;
        } else if (gameMode == 0) {
            elapsed = timeLimitMillis() - elapsed;
        }

        // Zero means no record, so the first result is always kept, then only smaller ones.
        if (levelBestTimes[currentLevel] == 0L || levelBestTimes[currentLevel] > elapsed) {
            levelBestTimes[currentLevel] = elapsed;
        }

        int posInChapter;
        // The first level of a page unlocks the next two on its first clear.
        if ((posInChapter = currentLevel % 8) == 0 && clearCounts[currentLevel] == 1) {
            unlockNext[nextCount++] = currentLevel + 1;
            unlockNext[nextCount++] = currentLevel + 2;
            unlockPending = true;
        } else if (currentLevel != 31) {
            // Positions 1 and 2, 3 and 4, 5 and 6 form pairs; the first clear that completes a
            // pair unlocks the two levels after it, so clearing 1 and 2 unlocks 3 and 4, while 5
            // and 6 unlock only 7.
            if (posInChapter % 2 == 0 && clearCounts[currentLevel] == 1 && clearCounts[currentLevel - 1] != 0) {
                if (posInChapter + 1 < 8) {
                    unlockNext[nextCount++] = currentLevel + 1;
                    unlockPending = true;
                }

                if (posInChapter + 2 < 8) {
                    unlockNext[nextCount++] = currentLevel + 2;
                    unlockPending = true;
                }
            }

            if (posInChapter % 2 != 0 && clearCounts[currentLevel] == 1 && clearCounts[currentLevel + 1] != 0) {
                if (posInChapter + 2 < 8) {
                    unlockNext[nextCount++] = currentLevel + 2;
                    unlockPending = true;
                }

                if (posInChapter + 3 < 8) {
                    unlockNext[nextCount++] = currentLevel + 3;
                    unlockPending = true;
                }
            }
        }

        int chapterBase = storyPage * 8;

        // Offsets 0 and 4 test the two halves of the page; a complete half grants flag page × 2 +
        // half + 1 if it is below 8 and unset, e.g. the second half of page 1 gives 4. Only the
        // first qualifying half counts.
        for (int offset = 0; offset < 7; offset += 4) {
            int candidateChapter;
            if (clearCounts[chapterBase + offset] != 0 && clearCounts[chapterBase + offset + 1] != 0 && clearCounts[chapterBase + offset + 2] != 0 && clearCounts[chapterBase + offset + 3] != 0 && (candidateChapter = storyPage * 2 + (offset >> 2) + 1) < 8 && !unlockedBackgrounds[candidateChapter]) {
                newChapters[newChapterCount++] = candidateChapter;
                unlockPending = true;
                break;
            }
        }

        int k;
        // k stops at the first uncleared level; 8 means the whole page is cleared.
        for (k = 0; k < 8 && clearCounts[storyPage * 8 + k] != 0; ++k) {
        }

        if (k == 8) {
            // Moves to the next page unless it was already opened, starting at its first level and
            // granting flag page × 2.
            if (storyPage < 3 && !unlockedLevels[(storyPage + 1) * 8]) {
                ++storyPage;
                currentLevel = storyPage * 8;
                unlockNext[nextCount++] = currentLevel;
                newChapters[newChapterCount++] = storyPage * 2;
                unlockPending = true;
            }

            if (!unlockedTilesets[storyPage]) {
                newChapter = storyPage;
                unlockPending = true;
            }
        }

        if (unlockPending) {
            unlockText = getText(217);
            if (newChapterCount > 0) {
                // Only the first collected flag is set and announced.
                unlockedBackgrounds[newChapters[0]] = true;
                unlockText = unlockText + "\n" + getText(219) + " " + getText(160 + newChapters[0]);
            }

            if (newChapter != -1) {
                unlockedTilesets[newChapter] = true;
                unlockText = unlockText + "\n" + getText(220) + " " + getText(156 + newChapter);
            }

            for (int i = 0; i < nextCount; ++i) {
                unlockedLevels[unlockNext[i]] = true;
                unlockText = unlockText + "\n" + getText(218) + " " + getText(54 + unlockNext[i]);
            }

            // The arrays start at zero, so with nothing collected freePlayLevel and freePlayBackground become 0.
            if (gameMode == 0) {
                freePlayLevel = unlockNext[0];
                freePlayBackground = newChapters[0];
                if (newChapter != -1) {
                    freePlayTileSet = newChapter;
                }
            } else {
                if (nextCount > 0) {
                    storyLevel = unlockNext[0];
                }
                if (newChapter != -1) {
                    forcedTileSet = newChapter;
                }
            }
        }

    }

    public static final void recordLevelClear() {
        if (currentLevel >= 32) {
            ++clearCounts[currentLevel];
            long elapsed = toMillis(clockMinutes, clockSeconds);
            if (gameMode == 1) {
                elapsed = runTimeLeft - elapsed;
            } else if (gameMode == 0) {
                elapsed = timeLimitMillis() - elapsed;
            }

            if (levelBestTimes[currentLevel] == 0L || levelBestTimes[currentLevel] > elapsed) {
                levelBestTimes[currentLevel] = elapsed;
            }

            // Levels 32 to 39 unlock one after another; 39 unlocks nothing.
            if (currentLevel < 39 && !unlockedLevels[currentLevel + 1]) {
                unlockText = getText(217);
                unlockedLevels[currentLevel + 1] = true;
                freePlayLevel = currentLevel + 1;
                unlockText = unlockText + "\n" + getText(218) + " " + getText(54 + currentLevel + 1);
                unlockPending = true;
            }
        } else {
            updateLevelProgress();
        }

    }

    public static final void updateUnlockNews() {
        setSoftKeys(-1, 4);
        if (guideSprite.playing) {
            guideSprite.update();
            if (!guideSprite.playing && noticeClosing) {
                setSoftKeys(1, 5);
                unlockPending = false;
            }

        } else {
            // Any key in the 0x14020 mask starts the closing animation; noticeClosing makes its end
            // switch the highlight and clear unlockPending.
            if ((pressedKeys & 0x14020) != 0) {
                noticeClosing = true;
                guideSprite.startAnimation(1, 64, 63);
            }

            scrollMessage();
        }
    }

    public static final void paintUnlockNews() {
        if (guideSprite.playing) {
            guideSprite.paint(0, 0);
            // Marks the cursor for redraw after the animation frame covers it.
            panelDirty = true;
        } else {
            guideSprite.drawFrame(screenGraphics, 0, 64, 63, 0, 0, 0);
            showMessage(unlockText);
        }
    }

    public static final long getTotalBestTime() {
        long total = 0L;

        for (int i = 0; i < 40; ++i) {
            // Unplayed levels hold 0 and add nothing.
            total += levelBestTimes[i];
        }

        return total;
    }

    public static final int countUnlockedLevels() {
        int count = 0;

        // Only the paged levels below 32 are counted.
        for (int i = 0; i < 32; ++i) {
            if (unlockedLevels[i]) {
                ++count;
            }
        }

        return count;
    }

    public static final int countClearedOnPage(int column) {
        int count = 0;

        // Column n covers levels n × 8 to n × 8 + 7; e.g. column 2 is 16 to 23.
        for (int k = column * 8; k < (column + 1) * 8; ++k) {
            if (clearCounts[k] > 0) {
                ++count;
            }
        }

        return count;
    }

    public static final int countClearedLevels() {
        int count = 0;

        for (int i = 0; i < 40; ++i) {
            if (clearCounts[i] > 0) {
                ++count;
            }
        }

        return count;
    }

    static final void handleTileTap() {
        if (isValidCell(curLayer, curRow, curCol) && isTileFree(curLayer, curRow, curCol)) {
            // Tapping the already selected tile again resets outside the tutorial; in
            // the tutorial it does nothing.
            if (curLayer == selLayer && curRow == selRow && curCol == selCol) {
                if (!tutorialMode) {
                    playMusic(9);
                    setCursorAnimation(1);
                    clearSelection();
                    return;
                }
            } else if (isValidCell(selLayer, selRow, selCol) && tilesMatch(tileFaces[curLayer][curRow][curCol], tileFaces[selLayer][selRow][selCol])) {
                // On tutorial pages 1 and 7 only the expected cell (tutorialLayer, tutorialRow,
                // tutorialCol) advances the page; exitSubState 2 records a match and 1 a miss.
                if (tutorialMode && (tutorialPage == 1 || tutorialPage == 7)) {
                    if (curLayer == tutorialLayer && curRow == tutorialRow && curCol == tutorialCol) {
                        setCursorAnimation(1);
                        clearMarkedCell();
                        hintTiles = null;
                        tileToPixel(curLayer, curRow, curCol, tilePixel);
                        renderTileImage(curLayer, curRow, curCol, tilePixel[0], tilePixel[1], currentTileImage.getGraphics(), true);
                        ++tutorialPage;
                        screenReady = false;
                        exitSubState = 2;
                    } else {
                        exitSubState = 1;
                    }
                    openGuideMessage(-1);
                    setSubState(14);
                    return;
                }

                tileToPixel(curLayer, curRow, curCol, tilePixel);
                renderTileImage(curLayer, curRow, curCol, tilePixel[0], tilePixel[1], currentTileImage.getGraphics(), true);
                screenGraphics.drawImage(currentTileImage, tilePixel[0], tilePixel[1], 0);
                // The image at the earlier selected cell is drawn only when the tapped cell orders
                // before it by cellIndex.
                if (cellIndex(curLayer, curRow, curCol) < cellIndex(selLayer, selRow, selCol)) {
                    tileToPixel(selLayer, selRow, selCol, tilePixel);
                    screenGraphics.drawImage(selectedTileImage, tilePixel[0], tilePixel[1], 0);
                }

                setCursorAnimation(1);
                drawCursor();
                setSubState(2);
                screenReady = false;
            } else {
                clockStarted = true;
                int targetFree;
                // targetFree is 1 when no earlier selection is valid.
                if (!isValidCell(selLayer, selRow, selCol)) {
                    targetFree = 1;
                } else {
                    targetFree = 0;
                }

                if (tutorialMode) {
                    // When a valid expected cell is set, only tapping it moves on; any other tap
                    // is rejected.
                    if (isValidCell(tutorialLayer, tutorialRow, tutorialCol)) {
                        if (curLayer == tutorialLayer && curRow == tutorialRow && curCol == tutorialCol) {
                            setSelectedTile(curLayer, curRow, curCol);
                            selectedTileImage = null;
                            setCursorAnimation(1);
                            clearMarkedCell();
                            ++tutorialPage;
                            exitSubState = 1;
                            openGuideMessage(0);
                            setSubState(14);
                            return;
                        }

                        exitSubState = 1;
                        openGuideMessage(-1);
                        setSubState(14);
                        return;
                    }

                    setSelectedTile(curLayer, curRow, curCol);
                    selectedTileImage = null;
                    setCursorAnimation(1);
                    if (tutorialPage == 3) {
                        if (isInRegion(tileFaces[curLayer][curRow][curCol])) {
                            tutorialPage = 5;
                            exitSubState = 1;
                            openGuideMessage(0);
                            setSubState(14);
                            return;
                        }

                        if (targetFree == 0) {
                            tutorialPage = 4;
                            exitSubState = 1;
                            openGuideMessage(0);
                            setSubState(14);
                            return;
                        }
                    } else if (tutorialPage == 9) {
                        if (targetFree == 0) {
                            tutorialPage = 11;
                            exitSubState = 1;
                            openGuideMessage(0);
                            setSubState(14);
                            return;
                        }

                        if (!isInRegion(tileFaces[selLayer][selRow][selCol])) {
                            tutorialPage = 10;
                            exitSubState = 1;
                            openGuideMessage(0);
                            setSubState(14);
                            return;
                        }
                    }
                } else {
                    setSelectedTile(curLayer, curRow, curCol);
                    selectedTileImage = null;
                    setCursorAnimation(1);
                    if (isInRegion(tileFaces[selLayer][selRow][selCol])) {
                        // A region tile whose region differs from rememberedRegion opens page 0 when
                        // showRegionTips is set.
                        if (regionIndexOf(tileFaces[selLayer][selRow][selCol]) != rememberedRegion && showRegionTips) {
                            tutorialPage = 0;
                            exitSubState = 1;
                            openGuideMessage(0);
                            setSubState(14);
                            collectRegionTiles();
                            regionHintShown = true;
                            regionHintUsed = true;
                            return;
                        }

                        // Outside modes 3 and 4, regionHintUsed limits this to the first time.
                        if (gameMode != 3 && gameMode != 4 && !regionHintUsed) {
                            collectRegionTiles();
                            regionHintShown = true;
                            regionHintUsed = true;
                            return;
                        }
                    }
                }

            }
        } else {
            // Reached when the tapped cell is invalid or not free to move.
            playMusic(0);
            setCursorAnimation(2);
        }

    }

    static final void pickTileUnderCursor() {
        currentTileDirty = false;
        canMove = false;
        if (findTileAt(cursorPixelX, cursorPixelY, tileCell)) {
            // The current tile changes when none is valid, or when the hit cell differs from both
            // the current tile and (prevLayer, prevRow, prevCol).
            if (!isValidCell(curLayer, curRow, curCol) || (tileCell[0] != curLayer || tileCell[1] != curRow || tileCell[2] != curCol) && (prevLayer != curLayer || prevRow != curRow || prevCol != curCol)) {
                setCurrentTile(tileCell[0], tileCell[1], tileCell[2]);
            }

            canMove = true;
            currentTileDirty = true;
        } else {
            // Empty space clears the current tile but still allows moving; currentTileDirty stays false.
            setCurrentTile(-1, -1, -1);
            canMove = true;
        }
    }

    static final void applyKeyMovement() {
        // Mask 16350 is the union of all eight direction masks used below. While any is held, the
        // held-key step is 3 * repeatCount capped at 10, e.g. repeatCount 2 gives 6 and repeatCount 4 gives 10.
        if ((repeatKeys & 16350) != 0) {
            moveStep = 3 * repeatCount > 10 ? 10 : 3 * repeatCount;
        }
        // A fresh press jumps a whole cell (17 px vertically, 15 px horizontally); a held key
        // moves by moveStep instead.
        if ((releasedKeys & 1028) != 0) {
            cursorPixelY -= 17;
        } else if ((repeatKeys & 1028) != 0) {
            cursorPixelY -= moveStep;
        }
        if ((releasedKeys & 2304) != 0) {
            cursorPixelY += 17;
        } else if ((repeatKeys & 2304) != 0) {
            cursorPixelY += moveStep;
        }
        if ((releasedKeys & 4112) != 0) {
            cursorPixelX -= 15;
        } else if ((repeatKeys & 4112) != 0) {
            cursorPixelX -= moveStep;
        }
        if ((releasedKeys & 8256) != 0) {
            cursorPixelX += 15;
        } else if ((repeatKeys & 8256) != 0) {
            cursorPixelX += moveStep;
        }
        // Masks 2, 8, 128 and 512 are the diagonals and move on both axes.
        if ((releasedKeys & 2) != 0) {
            cursorPixelY -= 17;
            cursorPixelX -= 15;
        } else if ((repeatKeys & 2) != 0) {
            cursorPixelY -= moveStep;
            cursorPixelX -= moveStep;
        }
        if ((releasedKeys & 8) != 0) {
            cursorPixelY -= 17;
            cursorPixelX += 15;
        } else if ((repeatKeys & 8) != 0) {
            cursorPixelY -= moveStep;
            cursorPixelX += moveStep;
        }
        if ((releasedKeys & 128) != 0) {
            cursorPixelY += 17;
            cursorPixelX -= 15;
        } else if ((repeatKeys & 128) != 0) {
            cursorPixelY += moveStep;
            cursorPixelX -= moveStep;
        }
        if ((releasedKeys & 512) != 0) {
            cursorPixelY += 17;
            cursorPixelX += 15;
        } else if ((repeatKeys & 512) != 0) {
            cursorPixelY += moveStep;
            cursorPixelX += moveStep;
        }
        if ((releasedKeys & 16350) != 0 || (repeatKeys & 16350) != 0) {
            // Holding a direction into the edge within one step resets repeatCount, so the held-key
            // speed restarts after the wrap below.
            if (((repeatKeys & 1028) != 0 || (repeatKeys & 2) != 0 || (repeatKeys & 8) != 0) && cursorPixelY <= 10 + moveStep) {
                repeatCount = 0;
            }
            if (((repeatKeys & 2304) != 0 || (repeatKeys & 128) != 0 || (repeatKeys & 512) != 0) && cursorPixelY >= 117 - moveStep) {
                repeatCount = 0;
            }
            if (((repeatKeys & 4112) != 0 || (repeatKeys & 128) != 0 || (repeatKeys & 2) != 0) && cursorPixelX <= moveStep) {
                repeatCount = 0;
            }
            if (((repeatKeys & 8256) != 0 || (repeatKeys & 512) != 0 || (repeatKeys & 8) != 0) && cursorPixelX >= 128 - moveStep) {
                repeatCount = 0;
            }
            // Wrap the cursor around the edges of the play area.
            if (cursorPixelY <= 10) {
                cursorPixelY = 114;
            } else if (cursorPixelY >= 117) {
                cursorPixelY = 11;
            }
            if (cursorPixelX <= 0) {
                cursorPixelX = 127;
            } else if (cursorPixelX >= 128) {
                cursorPixelX = 1;
            }
            // Any movement cancels the current view animation.
            pickTileUnderCursor();
            setCursorAnimation(0);
        }
    }

    /**
     * Walks the cursor 2 px per tick toward the current tile's pixel position plus (7, 8),
     * clamping so it never overshoots. tilePixel is scratch output for tileToPixel and is
     * refilled every tick.
     */
    static final void stepTowardTarget() {
        if (!cursorAutoMove) {
            return;
        }
        if (isTileFree(curLayer, curRow, curCol) && canMove) {
            idleTicks = 0;
            tileToPixel(curLayer, curRow, curCol, tilePixel);
            tilePixel[0] += 7;
            tilePixel[1] += 8;
            if (cursorPixelX == tilePixel[0] && cursorPixelY == tilePixel[1]) {
                cursorAutoMove = false;
                return;
            }

            if (cursorPixelX < tilePixel[0]) {
                cursorPixelX += 2;
                if (cursorPixelX > tilePixel[0]) {
                    cursorPixelX = tilePixel[0];
                }
            } else if (cursorPixelX > tilePixel[0]) {
                cursorPixelX -= 2;
                if (cursorPixelX < tilePixel[0]) {
                    cursorPixelX = tilePixel[0];
                }
            }

            if (cursorPixelY < tilePixel[1]) {
                cursorPixelY += 2;
                if (cursorPixelY > tilePixel[1]) {
                    cursorPixelY = tilePixel[1];
                    return;
                }
            } else if (cursorPixelY > tilePixel[1]) {
                cursorPixelY -= 2;
                if (cursorPixelY < tilePixel[1]) {
                    cursorPixelY = tilePixel[1];
                }
            }
        } else {
            // After 20 ticks without a movable target, the cursor snaps to a reachable cell within
            // 10 px, or movement stops if there is none.
            idleTicks += 1;
            if (idleTicks >= 20) {
                int[] pixel = new int[2], cellRef = new int[3];
                if (findFreeTileNear(cursorPixelX, cursorPixelY, 10, cellRef)) {
                    tileToPixel(cellRef[0], cellRef[1], cellRef[2], pixel);
                    cursorPixelX = pixel[0] + 7;
                    cursorPixelY = pixel[1] + 8;
                    pickTileUnderCursor();
                } else {
                    idleTicks = 0;
                    cursorAutoMove = false;
                }
                return;
            }
        }
    }

    /**
     * Mode 0 stops the animation, 1 plays animation 1, and 2 plays 2, or 3 when edgeFlags is exactly
     * 1. cursorMode keeps the mode for drawCursor and updateCursorAnimation.
     */
    public static final void setCursorAnimation(int mode) {
        switch (mode) {
            case 0:
                cursorMode = 0;
                activeCursor.playing = false;
                break;
            case 1:
                cursorMode = 1;
                activeCursor.startAnimation(1, cursorPixelX, cursorPixelY);
                break;
            case 2:
                cursorMode = 2;
                if (edgeFlags != 1) {
                    activeCursor.startAnimation(2, cursorPixelX, cursorPixelY);
                } else {
                    activeCursor.startAnimation(3, cursorPixelX, cursorPixelY);
                }
                break;
            default:
                break;
        }
    }

    public static final void updateCursorAnimation() {
        // Outside modes 1 and 2, the view is reset unless the search phase is in its animation
        // step (searchStep 2).
        if (cursorMode != 1 && cursorMode != 2) {
            if (searchStep != 2) {
                setCursorAnimation(0);
            }
            return;
        }
        activeCursor.update();
        if (!activeCursor.playing) {
            setCursorAnimation(0);
            return;
        } else {
            // While the animation runs, idle and search counters are held at zero so neither idle
            // snapping nor the search phase starts.
            idleTicks = 0;
            cursorAutoMove = false;
            searchTimer = 0;
        }
    }

    public static final void updateEdgeFlag() {
        // The cursor sprite is 16 px wide, so from x 113 on it would cross the right edge at 128.
        // Bit 0 marks this; -2 clears only that bit.
        if (cursorPixelX - 1 + 16 >= 128) {
            edgeFlags |= 1;
        } else {
            edgeFlags &= -2;
        }
    }

    public static final void drawCursor() {
        int useAlt = 0;
        pushClip();
        setClipRect(0, 10, 128, 107);
        // The alternate view is used in modes 3 and 4 unless disabled, but never in state 11.
        if (gameState != 11 && (gameMode == 3 || gameMode == 4) && !firstPlayerTurn) {
            useAlt = 1;
            activeCursor = redCursorSprite;
        } else {
            activeCursor = normalCursor;
        }

        if (cursorMode == 2) {
            // Frame 8 is used only when edgeFlags equals 1 exactly.
            if (edgeFlags != 1) {
                activeCursor.drawFrame(screenGraphics, 0, cursorPixelX, cursorPixelY, 0, 0, 0);
            } else {
                activeCursor.drawFrame(screenGraphics, 8, cursorPixelX, cursorPixelY, 0, 0, 0);
            }
            activeCursor.paint(useAlt, 0);
        } else if (cursorMode == 0 || cursorMode == 1) {
            if (edgeFlags != 1) {
                activeCursor.drawFrame(screenGraphics, 0, cursorPixelX, cursorPixelY, 0, 0, 0);
            } else {
                activeCursor.drawFrame(screenGraphics, 8, cursorPixelX, cursorPixelY, 0, 0, 0);
            }
        }

        popClip();
        return;
    }

    public static final void setCurrentTile(int layer, int row, int col) {
        prevLayer = curLayer;
        prevRow = curRow;
        prevCol = curCol;
        curLayer = layer;
        curRow = row;
        curCol = col;
    }

    public static final void setSelectedTile(int layer, int row, int col) {
        selLayer = layer;
        selRow = row;
        selCol = col;
    }

    /**
     * clockMinutes holds the shown minutes and clockSeconds the seconds. E.g. 125000 ms gives
     * 2:05. Modes 2 and 4 count up from 0:00, and mode 3 counts down from 0:15.
     */
    static final void resetTimer() {
        if (gameState != 11) {
            switch (gameMode) {
                case 0:
                    clockMinutes = (int) (timeLimitMillis() / 60000);
                    clockSeconds = (int) (timeLimitMillis() % 60000 / 1000);
                    break;
                case 1:
                    clockMinutes = (int) (runTimeLeft / 60000);
                    clockSeconds = (int) (runTimeLeft % 60000 / 1000);
                    break;
                case 2:
                case 4:
                    clockMinutes = 0;
                    clockSeconds = 0;
                    break;
                case 3:
                    clockMinutes = 0;
                    clockSeconds = 15;
                default:
                    break;
            }
        }
        blinkTick = 0;
    }

    /**
     * Called once per 40 ms frame. clockMillis collects milliseconds, and each whole 1000 moves the
     * clock one second while keeping the remainder, e.g. 1020 leaves 20.
     */
    static final void tickTimer() {
        // In state 2 the clock and both accumulators freeze in the tutorial, or in modes 0 and
        // 2 while regionHintUsed is false.
        if (gameState == STATE_PLAYING && (tutorialMode || (gameMode == 0 || gameMode == 2) && !clockStarted)) {
            return;
        }
        if (gameState == STATE_PLAYING) {
            switch (gameMode) {
                case 2:
                case 4:
                    // Count up, capped at 99 minutes.
                    if (clockMinutes == 99) {
                        return;
                    }
                    if (clockMillis >= 1000) {
                        clockMillis -= 1000;
                        clockSeconds++;
                        if (clockSeconds == 60) {
                            clockMinutes++;
                            clockSeconds = 0;
                        }
                    }
                    break;
                case 0:
                case 1:
                case 3:
                    // Count down.
                    if (clockMillis >= 1000) {
                        clockMillis -= 1000;
                        clockSeconds--;
                        // At 0:00 the minutes stay at 0 and the seconds drop to -1.
                        if (clockSeconds < 0 && clockMinutes > 0) {
                            clockMinutes--;
                            clockSeconds = 59;
                        }
                    }
                    handleTimeUp();
                default:
                    break;
            }
        }
        clockMillis += 40;
        playTime += 40;
    }

    /**
     * Only the seconds are padded, e.g. (3, 7) gives "3:07" and (12, 30) gives "12:30".
     */
    public static final String formatTime(int minutes, int seconds) {
        if (seconds < 10) {
            return new StringBuffer().append(minutes).append(":0").append(seconds).toString();
        } else {
            return new StringBuffer().append(minutes).append(":").append(seconds).toString();
        }
    }

    public static final String formatMillis(long millis) {
        return formatTime((int) (millis / 60000), (int) (millis % 60000 / 1000));
    }

    public static final long toMillis(int minutes, int seconds) {
        return ((minutes * 60 + seconds) * 1000);
    }

    public static final void drawTimer() {
        String text = formatTime(clockMinutes, clockSeconds);
        int xPos = gameMode != 3 ? 54 : 45, baseY = 0, last = text.length() - 1;
        if (gameState != 11) {
            baseY = 1;
        }
        pushClip();
        // Repaints the background under the timer box so the previous digits are erased before the
        // new ones are drawn.
        setClipRect(gameMode != 3 ? 30 : 21, 1, 29, 7);
        screenGraphics.drawImage(backgroundBuffer, 0, 0, 0);
        popClip();

        if (gameState != 11) {
            if (((gameMode != 1) && (gameMode != 0)) || currentScreen == 4) {
                // In mode 3, the warning arrow blinks during the last 10 seconds, switching to a
                // period of 6 at five seconds left.
                if (gameMode == 3 && clockMinutes == 0 && clockSeconds <= 10) {
                    switch (clockSeconds) {
                        default:
                            break;
                        case 5:
                            blinkPeriod = 6;
                            break;
                        case 10:
                            blinkPeriod = 8;
                            blinkTick = 0;
                            break;
                    }

                    // The arrow shows during the second half of each period and never at zero.
                    if (blinkTick % blinkPeriod >= blinkPeriod / 2 && clockSeconds != 0) {
                        miscSprite.drawFrame(screenGraphics, 5, 62, 63, 0, 0, 0);
                    }
                }
            } else if (clockMinutes == 0 && clockSeconds <= 20) {
                // Blink faster as the remaining time runs out.
                switch (clockSeconds) {
                    default:
                        break;
                    case 5:
                        blinkPeriod = 2;
                        break;
                    case 10:
                        blinkPeriod = 6;
                        break;
                    case 15:
                        blinkPeriod = 10;
                        break;
                    case 20:
                        blinkPeriod = 14;
                        blinkTick = 0;
                        break;
                }

                if (blinkTick % blinkPeriod >= blinkPeriod / 2 && clockSeconds != 0) {
                    miscSprite.drawFrame(screenGraphics, 4, 71, 63, 0, 0, 0);
                }
            }
        }

        // Draw the digits right to left, with narrower spacing around the colon.
        for (int idx = last; idx >= 0; idx--) {
            if (idx < last && text.charAt(idx + 1) == ':') {
                xPos -= 4;
            } else if (text.charAt(idx) == ':') {
                xPos -= 4;
            } else if (idx != last) {
                xPos -= 5;
            }
            font.drawString(screenGraphics, (new StringBuffer()).append(text.charAt(idx)).append("").toString(), xPos + 1, baseY, Graphics.TOP | Graphics.HCENTER);
        }

        blinkTick++;
    }

    /**
     * Runs a four-step idle sequence kept in searchStep, using searchTimer as a millisecond
     * counter (40 per frame). An active hint cancels it and restarts it from step 0.
     */
    public static final void updateIdleCursor() {
        if (hintShown) {
            searchStep = 0;
            searchTimer = 0;
            return;
        }
        switch (searchStep) {
            default:
                break;
            case 0:
                // Step 0 waits 2 s, then picks a target just inside the current tile's right and
                // bottom edges.
                if (searchTimer > 2000) {
                    if (isTileFree(curLayer, curRow, curCol)) {
                        // Find the right and bottom edges of the current tile.
                        int probeX = cursorPixelX, probeY = cursorPixelY;
                        // This loop ends only once findTileAt reports a different cell than the
                        // selected one.
                        do {
                            probeX++;
                            findTileAt(probeX, probeY, tileCell);
                        } while (tileCell[0] == curLayer && tileCell[1] == curRow && tileCell[2] == curCol);
                        probeX--;
                        tileCell[0] = curLayer;
                        tileCell[1] = curRow;
                        tileCell[2] = curCol;
                        do {
                            probeY++;
                            findTileAt(probeX, probeY, tileCell);
                        } while (tileCell[0] == curLayer && tileCell[1] == curRow && tileCell[2] == curCol);
                        probeY--;
                        searchTargetX = probeX - 1;
                        searchTargetY = probeY - 1;

                        // If a 16 px sprite at the target would pass x 128, the cursor stays where
                        // it is.
                        if (searchTargetX + 16 - 1 > 128) {
                            searchTargetX = cursorPixelX;
                            searchTargetY = cursorPixelY;
                        }
                    }
                    searchTimer = 0;
                    searchStep++;
                } else {
                    searchTimer += 40;
                }
                break;
            case 1:
                // Step 1 walks the cursor 2 px per tick, only rightward and downward. It ends on
                // arrival or when the tile can no longer move, then starts animation 4, or 5 when
                // edgeFlags is 1.
                if (!isTileFree(curLayer, curRow, curCol) || cursorPixelX == searchTargetX && cursorPixelY == searchTargetY) {

                    if (edgeFlags != 1) {
                        activeCursor.startAnimation(4, cursorPixelX, cursorPixelY, true);
                    } else {
                        activeCursor.startAnimation(5, cursorPixelX, cursorPixelY, true);
                    }
                    searchTimer = 0;
                    searchTargetX = cursorPixelX;
                    searchTargetY = cursorPixelY;
                    searchStep++;
                    break;
                }

                if (cursorPixelX < searchTargetX) {
                    cursorPixelX += 2;
                    cursorPixelX = cursorPixelX > searchTargetX ? searchTargetX : cursorPixelX;
                }
                if (cursorPixelY < searchTargetY) {
                    cursorPixelY += 2;
                    cursorPixelY = cursorPixelY > searchTargetY ? searchTargetY : cursorPixelY;
                }
                break;
            case 2:
                // Step 2 lets the animation run for 1 s.
                if (searchTimer > 1000) {
                    // When the edge flag is set, the capture box starts 15 px further left.
                    if ((edgeFlags & 1) != 0) {
                        captureOffsetX = 15;
                        captureOffsetY = 0;
                    } else {
                        captureOffsetX = 0;
                        captureOffsetY = 0;
                    }
                    // Capture the background under the cursor.
                    underCursorImage = Image.createImage(16, 17);
                    tileToPixel(curLayer, curRow, curCol, tilePixel);
                    Graphics graphics;
                    (graphics = underCursorImage.getGraphics()).drawImage(backgroundBuffer, -(searchTargetX - captureOffsetX),
                            -(searchTargetY - captureOffsetY), 0);

                    if (isValidCell(curLayer, curRow, curCol) && currentTileImage != null) {
                        graphics.drawImage(currentTileImage, tilePixel[0] - (searchTargetX - captureOffsetX),
                                tilePixel[1] - (searchTargetY - captureOffsetY), 0);
                    }

                    if (selectedTileImage != null) {
                        tileToPixel(selLayer, selRow, selCol, tilePixel);
                        graphics.drawImage(selectedTileImage, tilePixel[0] - (searchTargetX - captureOffsetX),
                                tilePixel[1] - (searchTargetY - captureOffsetY), 0);
                    }

                    searchSlide = 0;
                    searchTimer = 0;
                    searchStep++;
                } else {
                    activeCursor.update();
                    searchTimer += 40;
                }
                break;
            case 3:
                // Step 3 advances searchSlide by 4 per tick and stops at 128, after 32 ticks.
                if (searchSlide < 128) {
                    searchSlide += 4;
                }
                break;
        }
    }

    public static final void drawIdleCursor() {
        int useAlt = 0;
        pushClip();
        setClipRect(0, 10, 128, 107);
        if ((gameMode == 3 || gameMode == 4) && !firstPlayerTurn) {
            useAlt = 1;
            activeCursor = redCursorSprite;
        } else {
            activeCursor = normalCursor;
        }
        switch (searchStep) {
            default:
                break;
            // Step 2 draws the running animation, and step 3 draws the standing frame.
            case 2:
                activeCursor.paint(useAlt, 0);
                break;
            case 3:
                if (edgeFlags != 1) {
                    activeCursor.drawFrame(screenGraphics, 0, cursorPixelX, cursorPixelY, 0, 0, 0);
                    break;
                }
                activeCursor.drawFrame(screenGraphics, 8, cursorPixelX, cursorPixelY, 0, 0, 0);
                break;
        }
        popClip();
    }

    /**
     * Picks at random a tile kind with at least two free tiles and stores its first two tiles in
     * hintTiles. If no kind has a pair, the hint ends instead.
     */
    public static final void pickHintCandidates() {
        regionHintShown = false;
        // Room for 50 distinct tile kinds. The board is 5 rows by 7 columns per layer.
        int[] ids = new int[50], counts = new int[50],
                picked = new int[50];
        int idCount = 0;

        // Count the free tiles of each kind.
        for (int layer = 0; layer < layerCount; layer++) {
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 7; col++) {
                    int existing;
                    if (tileMap[layer][row][col] != -1 && isTileFree(layer, row, col)) {
                        if ((existing = indexOfMatch(ids, idCount, tileFaces[layer][row][col])) == -1) {
                            ids[idCount] = tileFaces[layer][row][col];
                            counts[idCount]++;
                            idCount++;
                        } else {
                            counts[existing]++;
                        }
                    }
                }
            }
        }

        int pickedCount = 0;
        for (int row = 0; row < idCount; row++) {
            if (counts[row] >= 2) {
                picked[pickedCount++] = ids[row];
            }
        }
        if (pickedCount == 0) {
            hintMillis = 0;
            hintShown = false;
            hintTiles = null;
            System.gc();
            Thread.yield();
            return;
        } else {
            hintTileImages = new Image[4];
            int target = picked[Math.abs(random.nextInt()) % pickedCount];
            // Each entry takes five ints: layer, row, col, pixel x, pixel y.
            hintTiles = new int[10];
            int found = 0;
            for (int layer = 0; layer < layerCount; layer++) {
                for (int row = 0; row < 5; row++) {
                    for (int col = 0; col < 7; col++) {
                        if (tileMap[layer][row][col] != -1 && isTileFree(layer, row, col)
                                && tilesMatch(tileFaces[layer][row][col], target)) {
                            int slot = found * 5;
                            hintTiles[slot++] = layer;
                            hintTiles[slot++] = row;
                            hintTiles[slot++] = col;
                            tileToPixel(layer, row, col, tilePixel);
                            hintTiles[slot++] = tilePixel[0];
                            hintTiles[slot] = tilePixel[1];
                            if (++found == 2) {
                                hintTileCount = 2;
                                System.gc();
                                Thread.yield();
                                return;
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Lists the other tiles in the selected tile's region, five ints each as in
     * pickHintCandidates. hintTiles has room for three entries.
     */
    public static final void collectRegionTiles() {
        int layer = 0, out = 0;
        hintTiles = new int[15];
        hintTileCount = 0;
        for (; layer < layerCount; layer++) {
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 7; col++) {
                    if (tileMap[layer][row][col] != -1
                            && (layer != curLayer || row != curRow || col != curCol)
                            && sameRegion(tileFaces[layer][row][col], tileFaces[curLayer][curRow][curCol])) {
                        hintTiles[out++] = layer;
                        hintTiles[out++] = row;
                        hintTiles[out++] = col;
                        tileToPixel(layer, row, col, tilePixel);
                        hintTiles[out++] = tilePixel[0];
                        hintTiles[out++] = tilePixel[1];
                        hintTileCount++;
                    }
                }
            }
        }

        regionHintShown = true;
        regionHintUsed = true;
        hintImagesDirty = true;
        hintTileImages = new Image[6];
    }

    /**
     * Does nothing in mode 3 or in the tutorial. A shown hint lasts 6 s and its buffers are
     * then freed.
     */
    public static final void updateHintTimer() {
        if (gameMode != 3 && !tutorialMode) {
            if (hintShown) {
                if (hintMillis > 6000) {
                    hintMillis = 0;
                    hintShown = false;
                    hintTiles = null;
                    hintTileImages = null;
                    System.gc();
                    Thread.yield();
                } else {
                    hintMillis += 40;
                }
                return;
            } else {
                // Outside mode 4, a new hint starts by itself after 10 s, but only while both
                // autoHintOn and regionHintUsed are set.
                if (gameMode != 4 && autoHintOn && clockStarted) {
                    if (hintMillis > 10000) {
                        clockStarted = true;
                        hintMillis = 0;
                        hintShown = true;
                        hintImagesDirty = true;
                        hintsUsed++;
                        pickHintCandidates();
                    } else {
                        hintMillis += 40;
                    }
                }
                return;
            }
        } else {
            return;
        }
    }

    // Computes each tile's target position and picks one of six fly-in styles for the start/control points.
    public static final void initFlyIn() {
        int originX = boardOriginX;
        int originY = boardOriginY;
        animStyle = Math.abs(random.nextInt()) % 6;
        animStep = 1;
        animTick = -1;
        occupiedCount = countOccupied();
        tileProgress = new int[layerCount][5][7];
        flyStartX = new int[layerCount][5][7];
        flyStartY = new int[layerCount][5][7];
        flyControlX = new int[layerCount][5][7];
        flyControlY = new int[layerCount][5][7];
        tileTargetX = new int[layerCount][5][7];
        tileTargetY = new int[layerCount][5][7];
        for (int layer = 0; layer < layerCount; layer++) {
            int y = originY;
            for (int row = 0; row < 5; row++) {
                int x = originX;
                for (int col = 0; col < 7; col++) {
                    // Values 0 to 3 shift the target right by 7 and/or down by 8, and -1 leaves it
                    // at 0. Cells are 15 apart across and 17 down, and each higher layer moves 3
                    // up and left. Example: layer 1, row 2, col 3 with value 3 lands at
                    // (boardOriginX + 49, boardOriginY + 39).
                    switch (tileMap[layer][row][col]) {
                        case 0:
                            tileTargetX[layer][row][col] = x;
                            tileTargetY[layer][row][col] = y;
                            break;

                        case 1:
                            tileTargetX[layer][row][col] = x + 7;
                            tileTargetY[layer][row][col] = y;
                            break;

                        case 2:
                            tileTargetX[layer][row][col] = x;
                            tileTargetY[layer][row][col] = y + 8;
                            break;

                        case 3:
                            tileTargetX[layer][row][col] = x + 7;
                            tileTargetY[layer][row][col] = y + 8;
                            break;
                    }
                    // Starting at -1 means the first step in updateFlyIn only raises a tile to
                    // 0, which paintFlyIn still skips, so a tile first appears on its second step.
                    tileProgress[layer][row][col] = -1;
                    x += 15;
                }

                y += 17;
            }

            originX -= 3;
            originY -= 3;
        }

        switch (animStyle) {
            case 0:
                for (int layer = 0; layer < layerCount; layer++) {
                    for (int row = 0; row < 5; row++) {
                        for (int col = 0; col < 7; col++) {
                            // Start y 144 is below the bottom edge 117 tested in paintFlyIn, so
                            // tiles begin out of view. The control x is chosen per tile as either
                            // 128 or 0.
                            flyStartX[layer][row][col] = 56;
                            flyStartY[layer][row][col] = 144;
                            flyControlX[layer][row][col] = Math.abs(random.nextInt()) % 2 != 0 ? 128 : 0;
                            flyControlY[layer][row][col] = 63;
                        }
                    }
                }
                break;

            case 1:
                for (int layer = 0; layer < layerCount; layer++) {
                    for (int row = 0; row < 5; row++) {
                        for (int col = 0; col < 7; col++) {
                            // Four start points cycle by cellIndex modulo 4, each with its own
                            // control point. Every start point fails the visibility test in
                            // paintFlyIn.
                            switch (cellIndex(layer, row, col) % 4) {
                                case 0:
                                    flyStartX[layer][row][col] = -30;
                                    flyStartY[layer][row][col] = 0;
                                    flyControlX[layer][row][col] = 128;
                                    flyControlY[layer][row][col] = 0;
                                    break;

                                case 1:
                                    flyStartX[layer][row][col] = 113;
                                    flyStartY[layer][row][col] = -34;
                                    flyControlX[layer][row][col] = 128;
                                    flyControlY[layer][row][col] = 127;
                                    break;

                                case 2:
                                    flyStartX[layer][row][col] = 143;
                                    flyStartY[layer][row][col] = 110;
                                    flyControlX[layer][row][col] = 0;
                                    flyControlY[layer][row][col] = 127;
                                    break;

                                case 3:
                                    flyStartX[layer][row][col] = 0;
                                    flyStartY[layer][row][col] = 144;
                                    flyControlX[layer][row][col] = 0;
                                    flyControlY[layer][row][col] = 0;
                                    break;
                            }
                        }
                    }
                }
                break;

            case 2:
                for (int layer = 0; layer < layerCount; layer++) {
                    for (int row = 0; row < 5; row++) {
                        for (int col = 0; col < 7; col++) {
                            // Each tile rises from below the screen in its own target column and
                            // bends through a point 15 to the left, above the top.
                            flyStartX[layer][row][col] = tileTargetX[layer][row][col];
                            flyStartY[layer][row][col] = 144;
                            flyControlX[layer][row][col] = tileTargetX[layer][row][col] - 15;
                            flyControlY[layer][row][col] = -34;
                        }
                    }
                }
                break;

            case 3:
                for (int layer = 0; layer < layerCount; layer++) {
                    for (int row = 0; row < 5; row++) {
                        for (int col = 0; col < 7; col++) {
                            // Only the start point is set. The control arrays stay 0, and the
                            // straight-line styles never read them.
                            flyStartX[layer][row][col] = 56;
                            flyStartY[layer][row][col] = 144;
                        }
                    }
                }
                break;

            case 4:
                for (int layer = 0; layer < layerCount; layer++) {
                    for (int row = 0; row < 5; row++) {
                        for (int col = 0; col < 7; col++) {
                            if (cellIndex(layer, row, col) % 2 == 0) {
                                // Alternate cells start off the left or right edge at their own
                                // target height.
                                flyStartX[layer][row][col] = -30;
                            } else {
                                flyStartX[layer][row][col] = 158;
                            }
                            flyStartY[layer][row][col] = tileTargetY[layer][row][col];
                        }
                    }
                }
                break;

            case 5:
                for (int layer = 0; layer < layerCount; layer++) {
                    for (int row = 0; row < 5; row++) {
                        for (int col = 0; col < 7; col++) {
                            flyStartX[layer][row][col] = tileTargetX[layer][row][col];
                            flyStartY[layer][row][col] = -34;
                        }
                    }
                }
                break;
        }
        // screenGraphics is pointed at backgroundBuffer so the background and frame are drawn into that
        // image, then restored. Later paints blit backgroundBuffer first.
        Graphics g = screenGraphics;
        screenGraphics = backgroundBuffer.getGraphics();
        drawBackground(true);
        loadInterface();
        drawHudFrame();
        unloadInterface();
        screenGraphics = g;
        freePairs = countPairCombinations();
        statusRepaintMask = 31;
    }

    public static final void updateFlyIn() {
        int advanced = 0;
        animTick++;
        // Every third frame one more tile joins the per-frame batch, up to occupiedCount, the count of
        // occupied cells taken when the level was set up.
        if (animTick == 3) {
            animTick = 0;
            if (animStep < occupiedCount) {
                animStep++;
            }
        }
        for (int layer = 0; layer < layerCount; layer++) {
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 7; col++) {
                    if (tileMap[layer][row][col] != -1 && tileProgress[layer][row][col] <= animDuration) {
                        tileProgress[layer][row][col]++;
                        // animStep caps how many unfinished tiles move per frame. These are always
                        // the first ones in layer, row, column order. Setting layer and row to
                        // their limits before the break leaves all three loops.
                        if (++advanced >= animStep) {
                            layer = layerCount;
                            row = 5;
                            break;
                        }
                    }
                }

            }

        }

        // Ends the fly-in on any key, or once no tile advanced because every tile is past
        // animDuration. The per-cell arrays are dropped so their memory can be reclaimed before
        // the next state.
        if (pressedKeys != 0 || releasedKeys != 0 || advanced == 0) {
            boardDirty = true;
            needsRedraw = true;
            tileProgress = null;
            flyStartX = null;
            flyStartY = null;
            flyControlX = null;
            flyControlY = null;
            tileTargetX = null;
            tileTargetY = null;
            System.gc();
            Thread.yield();
            blinkClock = 0L;
            if (tutorialMode) {
                tutorialPage = 0;
                exitSubState = 1;
                openGuideMessage(0);
                setSubState(14);
            } else if (gameMode == 3 || gameMode == 4 || gameMode == 1) {
                roundStarted = false;
                prepareRoundPrompt();
                setSubState(13);
            } else {
                setSubState(1);
            }
        }
    }

    public static final void paintFlyIn() {
        int x = 0;
        int y = 0;
        pushClip();
        setClipRect(0, 10, 128, 107);
        screenGraphics.drawImage(backgroundBuffer, 0, 0, 0);
        // Runs only while flyInPainted is false. The line after sets it, so later calls skip this
        // until it is cleared.
        if ((suspended || wasHidden) && !flyInPainted) {
            loadStep = 0;
            statusRepaintMask = 0;
            setSubState(5);
            wasHidden = false;
        }
        flyInPainted = true;
        switch (animStyle) {
            case 0:
            case 1:
            case 2:
                // Tiles follow a quadratic curve from the start point through the control point to the target.
                for (int layer = 0; layer < layerCount; layer++) {
                    for (int row = 0; row < 5; row++) {
                        for (int col = 0; col < 7; col++) {
                            if (tileMap[layer][row][col] == -1 || tileProgress[layer][row][col] == 0 || tileProgress[layer][row][col] > animDuration) {
                                continue;
                            }
                            x = flyStartX[layer][row][col] - (flyControlX[layer][row][col] << 1) + tileTargetX[layer][row][col];
                            y = flyStartY[layer][row][col] - (flyControlY[layer][row][col] << 1) + tileTargetY[layer][row][col];
                            int dx = flyStartX[layer][row][col] - flyControlX[layer][row][col];
                            int dy = flyStartY[layer][row][col] - flyControlY[layer][row][col];
                            // Quadratic curve with t = tileProgress/animDuration: start + 2t(control -
                            // start) + t²(start - 2·control + target), where x and dx above are
                            // the two coefficient terms. Example: start 56, control 128, target
                            // 20, animDuration 10, step 5 gives x = -180, dx = -72 and (-4500 +
                            // 7200)/100 + 56 = 83. At step 10 it gives exactly the target.
                            int drawX = (x * tileProgress[layer][row][col] * tileProgress[layer][row][col] - ((dx * animDuration * tileProgress[layer][row][col]) << 1)) / (animDuration * animDuration) + flyStartX[layer][row][col];
                            int drawY = (y * tileProgress[layer][row][col] * tileProgress[layer][row][col] - ((dy * animDuration * tileProgress[layer][row][col]) << 1)) / (animDuration * animDuration) + flyStartY[layer][row][col];
                            // Tiles are 18 by 21. Ones wholly outside x 0..128, y 10..117 are not
                            // drawn but keep advancing.
                            if (drawX + 18 < 0 || drawX > 128 || drawY + 21 < 10 || drawY > 117) {
                                continue;
                            }
                            drawCellSprites(drawX, drawY, tileFaces[layer][row][col], layer);
                            // On its last step the tile is also stamped into backgroundBuffer at its
                            // target. The next step pushes tileProgress past animDuration, so the tile
                            // is skipped from then on and is only seen through the backgroundBuffer
                            // blit at the top of this method.
                            if (tileProgress[layer][row][col] == animDuration) {
                                int targetX = tileTargetX[layer][row][col];
                                int targetY = tileTargetY[layer][row][col];
                                Graphics target = backgroundBuffer.getGraphics();
                                Graphics saved = screenGraphics;
                                screenGraphics = target;
                                drawCellSprites(targetX, targetY, tileFaces[layer][row][col], layer);
                                screenGraphics = saved;
                            }
                        }

                    }

                }

                break;

            case 3:
            case 4:
            case 5:
                // Tiles move in a straight line from the start point to the target.
                for (int layer = 0; layer < layerCount; layer++) {
                    for (int row = 0; row < 5; row++) {
                        for (int col = 0; col < 7; col++) {
                            if (tileMap[layer][row][col] == -1 || tileProgress[layer][row][col] == 0 || tileProgress[layer][row][col] > animDuration) {
                                continue;
                            }
                            // Linear blend weighted by steps done. Example: start 56, target 20,
                            // animDuration 10, step 5 gives (100 + 280)/10 = 38. Step animDuration
                            // lands exactly on the target.
                            x = (tileTargetX[layer][row][col] * tileProgress[layer][row][col] + (animDuration - tileProgress[layer][row][col]) * flyStartX[layer][row][col]) / animDuration;
                            y = (tileTargetY[layer][row][col] * tileProgress[layer][row][col] + (animDuration - tileProgress[layer][row][col]) * flyStartY[layer][row][col]) / animDuration;
                            if (x + 18 < 0 || x > 128 || y + 21 < 10 || y > 117) {
                                continue;
                            }
                            drawCellSprites(x, y, tileFaces[layer][row][col], layer);
                            if (tileProgress[layer][row][col] == animDuration) {
                                int targetX = tileTargetX[layer][row][col];
                                int targetY = tileTargetY[layer][row][col];
                                Graphics target = backgroundBuffer.getGraphics();
                                Graphics saved = screenGraphics;
                                screenGraphics = target;
                                drawCellSprites(targetX, targetY, tileFaces[layer][row][col], layer);
                                screenGraphics = saved;
                            }
                        }

                    }

                }

                break;
        }
        popClip();
    }

    static final void shuffleBoard() {
        oldFaces = new byte[layerCount][5][7];
        // The copy comes before dealSolvableBoard(false), so oldFaces keeps the faces as they were
        // and paintShuffleReveal can show them until each cell turns.
        copyGrid(tileFaces, layerCount, 5, 7, oldFaces);
        dealSolvableBoard(false);
        shuffleCount++;
    }

    public static final void initShuffleReveal() {
        hintMillis = 0;
        hintShown = false;
        regionHintShown = false;
        animStep = 0;
        animTick = -1;
        turningColumns = 0;
        occupiedCount = countOccupied();
        turnFrameCount = tileTurnSprite.frameCount;
        tileProgress = new int[layerCount][5][7];
        tileTargetX = new int[layerCount][5][7];
        tileTargetY = new int[layerCount][5][7];
        int originX = boardOriginX;
        int originY = boardOriginY;
        for (int layer = 0; layer < layerCount; layer++) {
            int y = originY;
            for (int row = 0; row < 5; row++) {
                int x = originX;
                for (int col = 0; col < 7; col++) {
                    switch (tileMap[layer][row][col]) {
                        case 0:
                            tileTargetX[layer][row][col] = x;
                            tileTargetY[layer][row][col] = y;
                            break;

                        case 1:
                            tileTargetX[layer][row][col] = x + 7;
                            tileTargetY[layer][row][col] = y;
                            break;

                        case 2:
                            tileTargetX[layer][row][col] = x;
                            tileTargetY[layer][row][col] = y + 8;
                            break;

                        case 3:
                            tileTargetX[layer][row][col] = x + 7;
                            tileTargetY[layer][row][col] = y + 8;
                            break;
                    }
                    tileProgress[layer][row][col] = 0;
                    x += 15;
                }

                y += 17;
            }

            originX -= 3;
            originY -= 3;
        }

    }

    public static final void updateShuffleReveal() {
        animTick++;
        // turningColumns still holds the number of columns that moved on the previous call. So a new
        // column starts at most every third frame, and only while fewer than two columns are still
        // turning. animStep stops at 6, the last of the 7 columns.
        if (animTick >= 3 && turningColumns < 2) {
            if (animStep < 6) {
                animStep++;
            }
            animTick = 0;
        }
        turningColumns = 0;
        for (int col = 0; col <= animStep; col++) {
            int moved = 0;
            for (int layer = 0; layer < layerCount; layer++) {
                for (int row = 0; row < 5; row++) {
                    if (tileMap[layer][row][col] != -1 && tileProgress[layer][row][col] < turnFrameCount) {
                        // Frames advance by two and may pass turnFrameCount, so every test against
                        // it uses >= rather than ==.
                        tileProgress[layer][row][col] += 2;
                        moved++;
                    }
                }

            }

            if (moved != 0) {
                turningColumns++;
            }
        }

        // Parsed as (turningColumns == 0 && animStep == 6) || pressedKeys != 0. Either all seven
        // columns have started and none is still moving, or a key skips the rest.
        if (turningColumns == 0 && animStep == 6 || pressedKeys != 0) {
            tileProgress = null;
            tileTargetX = null;
            tileTargetY = null;
            oldFaces = null;
            System.gc();
            Thread.yield();
            clockMillis += 25000L;
            boardDirty = true;
            currentTileDirty = true;
            statusRepaintMask = 31;
            setSubState(1);
        }
    }

    public static final void paintShuffleReveal() {
        int minX = -1;
        int maxX = -1;
        int lastDoneCol = -1;
        pushClip();
        // The repaint strip runs from the leftmost tile of the rightmost finished column to the
        // right edge of the rightmost tile still turning. With no finished column it starts at 0,
        // and with nothing turning it runs to 128.
        for (int layer = 0; layer < layerCount; layer++) {
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 7; col++) {
                    if (tileMap[layer][row][col] != -1) {
                        if (tileProgress[layer][row][col] >= turnFrameCount) {
                            if (lastDoneCol < col) {
                                lastDoneCol = col;
                            }
                        } else if (tileProgress[layer][row][col] > 0 && (maxX == -1 || maxX < tileTargetX[layer][row][col])) {
                            maxX = tileTargetX[layer][row][col];
                        }
                    }
                }

            }

        }

        if (lastDoneCol >= 0) {
            for (int layer = 0; layer < layerCount; layer++) {
                for (int row = 0; row < 5; row++) {
                    if (tileMap[layer][row][lastDoneCol] != -1 && (minX == -1 || tileTargetX[layer][row][lastDoneCol] < minX)) {
                        minX = tileTargetX[layer][row][lastDoneCol];
                    }
                }

            }

        }
        int left = minX >= 0 ? minX : 0;
        int right = maxX != -1 ? maxX + 18 : 128;
        if (needsRedraw) {
            setClipRect(0, 10, 128, 107);
        } else {
            setClipRect(left, 10, right - left, 107);
        }
        drawBackground(false);
        for (int layer = 0; layer < layerCount; layer++) {
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 7; col++) {
                    if (tileMap[layer][row][col] == -1) {
                        continue;
                    }
                    int x = tileTargetX[layer][row][col];
                    int y = tileTargetY[layer][row][col];
                    // Unless a full redraw is pending, tiles outside the strip are left as they
                    // are.
                    if (!needsRedraw && !rectsOverlap(x, y, 18, 21, left, 10, right - left, 107)) {
                        continue;
                    }
                    // Finished cells show the new face from tileFaces and untouched cells the
                    // old face kept in oldFaces. Cells in between show a tileTurnSprite frame, whose
                    // index is always below turnFrameCount here.
                    if (tileProgress[layer][row][col] >= turnFrameCount) {
                        drawCellSprites(x, y, tileFaces[layer][row][col], layer);
                        continue;
                    }
                    if (tileProgress[layer][row][col] == 0) {
                        drawCellSprites(x, y, oldFaces[layer][row][col], layer);
                        continue;
                    }
                    tileTurnSprite.drawFrame(screenGraphics, tileProgress[layer][row][col], x, y, 0, 0, 0);
                }

            }

        }

        popClip();
    }

    static final void loadMatchSprite() {
        // The sprite is read from resourceEntry before clearResourceEntry releases the blob.
        loadResourceEntry("/12", 0);
        matchSprite = new Sprite();
        matchSprite.load(resourceEntry, 0);
        clearResourceEntry();
        matchSprite.loadImage("/match_mini.png");
    }

    static final void matchPair() {
        recordMove();
        matchAnimationDone = false;
        // Must be read before both tileFaces entries are set to -1 below.
        regionMatch = sameRegion(tileFaces[curLayer][curRow][curCol], tileFaces[selLayer][selRow][selCol]);
        // tilePixel is a shared two-slot output buffer, so each result is copied out before the
        // second call overwrites it. Both positions are taken while the two cells still hold their
        // tiles.
        tileToPixel(selLayer, selRow, selCol, tilePixel);
        selectedTileX = tilePixel[0];
        selectedTileY = tilePixel[1];
        tileToPixel(curLayer, curRow, curCol, tilePixel);
        currentTileX = tilePixel[0];
        currentTileY = tilePixel[1];
        tileMap[curLayer][curRow][curCol] = -1;
        tileMap[selLayer][selRow][selCol] = -1;
        tileFaces[curLayer][curRow][curCol] = -1;
        tileFaces[selLayer][selRow][selCol] = -1;
        // Each match takes two tiles off the board.
        tilesLeft -= 2;
        freePairs = countPairCombinations();
        redrawCells(curLayer, curRow, curCol, currentTileX, currentTileY, selLayer, selRow, selCol, selectedTileX, selectedTileY);
        tileTurnSprite.startMove(4, selectedTileX, selectedTileY, 4, currentTileX, currentTileY);
        if (regionMatch) {
            // The +7/+8 offsets equal the in-cell shifts used for tile targets.
            matchSprite.startMove(0, selectedTileX + 7, selectedTileY + 8, 0, currentTileX + 7, currentTileY + 8);
            playMusic(8);
        } else {
            playMusic(4);
        }
        clearSelection();
        setCurrentTile(-1, -1, -1);
        currentTileDirty = false;
        setCursorAnimation(1);
        selectedTileShown = false;
        undoCount = 0;
        hintMillis = 0;
        needsRedraw = true;
    }

    public static final void updateMatchAnimation() {
        // The first call after screenReady is cleared only performs the match (in state 2) and
        // returns, so the sprites start updating on the next call.
        if (!screenReady) {
            if (gameState == STATE_PLAYING) {
                matchPair();
            }
            screenReady = true;
            return;
        }
        tileTurnSprite.update();
        if (regionMatch) {
            matchSprite.update();
        }
        if (matchAnimationDone && gameState == STATE_PLAYING) {
            checkAfterMatch();
            System.gc();
            Thread.yield();
        }
    }

    public static final void paintMatchAnimation() {
        if (!screenReady) {
            return;
        }
        pushClip();
        setClipRect(0, 10, 128, 107);
        screenGraphics.drawImage(backgroundBuffer, 0, 0, 0);
        if (tileTurnSprite.playing) {
            tileTurnSprite.paint(0, 0);
        }
        if (regionMatch && matchSprite.playing) {
            matchSprite.paint(0, 0);
        }
        popClip();
        // Once the board sprite stops, matchAnimationDone lets the next updateMatchAnimation call checkAfterMatch
        // while gameState is 2.
        if (!tileTurnSprite.playing) {
            matchAnimationDone = true;
        }
    }

    public static final void updatePlay() {
        if (messageOpen) {
            if ((pressedKeys & 0x1000) != 0 || (pressedKeys & 0x10) != 0) {
                yesSelected = true;

                return;
            }

            if ((pressedKeys & 0x2000) != 0 || (pressedKeys & 0x40) != 0) {
                yesSelected = false;

                return;
            }

            // A confirm key closes the dialog. The follow-up depends on which message is showing
            // and on the left/right choice kept in yesSelected.
            if ((pressedKeys & 0x14020) != 0) {
                // Message 53 is the game-over text, also set in checkAfterMatch. Modes 3 and 4
                // record their result and go on; other modes play the end sequence.
                if (messageText.equals(getText(53))) {
                    switch (gameMode) {
                        case 3:
                            totalMoves[currentPlayer()] += playerMoves[currentPlayer()];
                            playerMoves[currentPlayer()] = 0;
                            setSubState(12);

                            break;

                        case 4:
                            // -1 records that this player set no time for the bonus level. If the
                            // first bonus pass is still active, the level is reloaded for the
                            // second pass.
                            playerTimes[currentPlayer()] = -1L;

                            if (firstPlayerTurn) {
                                loadStep = 0;
                                stopMusic();
                                loadLevel(currentLevel);
                                setSubState(5);
                            } else {
                                statusRepaintMask = 31;
                                setSubState(12);
                            }

                            break;

                        default:
                            startLoseScreen();
                            playMusic(3);
                            statusRepaintMask = 31;
                            setSubState(3);

                            break;
                    }

                    needsRedraw = true;
                } else if (yesSelected) {
                    setCursorAnimation(0);

                    // Retry is refused once shuffleCount reaches this difficulty's attempt limit
                    // (5, 4 or 3). Otherwise the board is rebuilt and play restarts.
                    if (shuffleCount == shuffleLimits[difficultyTier()]) {
                        statusRepaintMask = 31;
                        setSubState(1);
                    } else {
                        shuffleBoard();
                        clearSelection();
                        pickTileUnderCursor();
                        initShuffleReveal();
                        statusRepaintMask = 31;
                        resetInput();
                        setSubState(7);
                        playMusic(6);
                    }
                } else {
                    statusRepaintMask = 31;
                    undoMove();

                    if (selStartLayer != -1) {
                        playMusic(5);
                        startUndoAnimation();
                        setSubState(8);
                    }
                }

                setSoftKeys(-1, -1);
                needsRedraw = true;
                messageOpen = false;
            }

            return;
        }

        updateCursorAnimation();
        if (((pressedKeys & 0x20) != 0) || ((pressedKeys & 0x4000) != 0)) {
            if (hintShown) {
                // hintTiles holds two tiles as layer, row and column at indices 0-2 and 5-7.
                // Pressing on either of them plays that pair directly. Any other tile goes through
                // the normal tap.
                if (((curLayer == hintTiles[0]) && (curRow == hintTiles[1]) && (curCol == hintTiles[2])) || ((curLayer == hintTiles[5]) && (curRow == hintTiles[6]) && (curCol == hintTiles[7]))) {
                    setCurrentTile(hintTiles[0], hintTiles[1], hintTiles[2]);
                    setSelectedTile(hintTiles[5], hintTiles[6], hintTiles[7]);
                    prevLayer = -1;
                    prevRow = -1;
                    prevCol = -1;
                    setSubState(2);
                    screenReady = false;
                } else {
                    handleTileTap();
                }

                // The hint buffers and tile images are dropped and collected unless a confirmation
                // still needs them. The same cleanup runs when the hint is toggled off or a
                // pending confirmation is cleared.
                if (!regionHintShown) {
                    hintTiles = null;
                    hintTileImages = null;
                    System.gc();
                    Thread.yield();
                }

                hintMillis = 0;
                hintShown = false;
                return;
            }
            if (regionHintShown) {
                regionHintShown = false;
                hintTiles = null;
                hintTileImages = null;
                System.gc();
                Thread.yield();
            }

            handleTileTap();
        }

        if (nextScreen != 2) {
            // The first press turns the hint on, adds 10 seconds to clockMillis and counts an
            // attempt. A second press while it is showing turns it off again. The hint is not
            // offered in mode 3 or in the tutorial.
            if (((pressedKeys & 0x80000) != 0) && (gameMode != 3) && !tutorialMode) {
                if (!hintShown) {
                    hintMillis = 0;
                    clockStarted = true;
                    searchTimer = 0;
                    hintShown = true;
                    hintImagesDirty = true;
                    clockMillis += 10000L;
                    hintsUsed++;
                    pickHintCandidates();
                    return;
                }
                hintMillis = 0;
                hintShown = false;
                hintTiles = null;
                hintTileImages = null;
                System.gc();
                Thread.yield();
            }
            if (((pressedKeys & 0x40000) != 0) && (historySize != 0) && (undoCount < 3) && (gameMode != 3) && !tutorialMode) {
                undoMove();

                if (selStartLayer != -1) {
                    playMusic(5);
                    startUndoAnimation();
                    setSubState(8);
                }
            }

            // After 10 ticks with no held key and no searchStep, cursorAutoMove is set. Any key activity
            // below resets the counter.
            if (!cursorAutoMove && (searchStep == 0) && (repeatKeys == 0)) {
                idleTicks++;

                if (idleTicks >= 10) {
                    cursorAutoMove = true;
                }
            }

            if ((pressedKeys != 0) || (releasedKeys != 0) || (repeatKeys != 0)) {
                // The key-driven cursor also moves the pointer, placing it 7 and 8 pixels past the
                // position tileToPixel writes for the selected tile.
                if ((releasedKeys != 0) && isTileFree(curLayer, curRow, curCol)) {
                    tileToPixel(curLayer, curRow, curCol, tilePixel);
                    cursorPixelX = (tilePixel[0] + 7);
                    cursorPixelY = (tilePixel[1] + 8);
                }
                searchTimer = 0;
                idleTicks = 0;
                searchStep = 0;
            } else {
                updateIdleCursor();
            }
            applyKeyMovement();
            updateHintTimer();
            tickTimer();
            stepTowardTarget();
            updateEdgeFlag();
            needsRedraw = true;
        }
    }

    public static final void paintPlay() {
        if (needsRedraw) {
            pushClip();
            // The clip covers the play area from y=10 to y=117. The board image is redrawn only on
            // frames that requested it.
            setClipRect(0, 10, 128, 107);
            screenGraphics.drawImage(backgroundBuffer, 0, 0, 0);
            popClip();
            needsRedraw = false;
        }

        if (messageOpen) {
            if (messageText.equals(getText(53))) {
                drawPromptPanel(messageText, false, -2);
            } else {
                // The choice panel shows the retries left, which is the limit minus
                // shuffleCount; on tier 0 with 2 used it reads "(3)".
                drawChoicePanel(messageText, new StringBuffer().append(getText(47)).append("(").append(shuffleLimits[difficultyTier()] - shuffleCount).append(")").toString(),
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
                flyInPainted = false;
                needsRedraw = true;
                messageOpen = false;
                hintShown = false;
                regionHintShown = false;
                regionHintUsed = false;
                clockStarted = false;
                clipDepth = 0;
                cursorPixelX = 64;
                cursorPixelY = 63;
                searchTimer = 0;
                hintMillis = 0;
                idleTicks = 0L;
                searchStep = 0;
                cursorAutoMove = false;
                currentTileDirty = true;
                setCurrentTile(-1, -1, -1);

                break;

            case 1:
                freeImages();
                freeSprites();
                loadBoardSprites();

                break;

            case 2:
                switch (gameMode) {
                    case 0:
                        if (tutorialMode) {
                            // The loop only ends once it lands on an index whose flag is set, so
                            // at least one of flags[0..3] must be true here; the same holds for
                            // flags[0..7] in mode 1 and for the two slots of the current page in
                            // mode 2.
                            do {
                                backgroundIndex = Math.abs(random.nextInt()) % 4;
                            } while (!unlockedBackgrounds[backgroundIndex]);

                            loadLevel(currentLevel);
                            initTutorial();
                        } else {
                            computeBounds();
                        }

                        loadBackground();
                        resetLevelCounters();
                        dealSolvableBoard(true);

                        break;

                    case 1:
                        // A timed run is set up only on its first load: runLevelsDone starts at 0 and the
                        // clock at 1200000 ms, which is 20 minutes. Later loads in the same run
                        // keep both values.
                        if (!runInProgress) {
                            pickRandomUnlockedLevel();
                            runInProgress = true;
                            runLevelsDone = 0;
                            runTimeLeft = 1200000L;
                        }

                        loadLevel(runLevels[runLevelsDone]);

                        do {
                            backgroundIndex = Math.abs(random.nextInt()) % 8;
                        } while (!unlockedBackgrounds[backgroundIndex]);

                        loadBackground();
                        computeBounds();
                        resetLevelCounters();
                        dealSolvableBoard(true);

                        break;

                    case 2:
                        do {
                            backgroundIndex = storyPage * 2 + (Math.abs(random.nextInt()) % 2);
                        } while (!unlockedBackgrounds[backgroundIndex]);

                        loadBackground();
                        computeBounds();
                        resetLevelCounters();
                        dealSolvableBoard(true);

                        break;

                    case 3:
                        firstPlayerTurn = true;
                        loadBackground();
                        computeBounds();
                        resetLevelCounters();
                        dealSolvableBoard(true);

                        for (int i = 0; i < 2; i++) {
                            totalMoves[i] = 0;
                            playerMoves[i] = 0;
                        }

                        break;

                    case 4:
                        // Mode 4 alternates between two loads. The first generates a layout and
                        // keeps a copy of tileFaces, shaped layerCount x 5 x 7, in savedDeal. The
                        // second restores that copy into the reloaded level and frees it.
                        // firstPlayerTurn and dealSaved flip together with the pass.
                        if (!dealSaved) {
                            loadBackground();
                            computeBounds();
                            resetLevelCounters();
                            dealSolvableBoard(true);
                            firstPlayerTurn = true;
                            dealSaved = true;
                            savedDeal = new byte[layerCount][5][7];
                            copyGrid(tileFaces, layerCount, 5, 7, savedDeal);
                        } else {
                            loadLevel(currentLevel);
                            loadBackground();
                            computeBounds();
                            resetLevelCounters();
                            copyGrid(savedDeal, layerCount, 5, 7, tileFaces);
                            savedDeal = null;
                            System.gc();
                            Thread.yield();
                            dealSaved = false;
                            firstPlayerTurn = false;
                        }

                        break;
                }

                break;

            case 3:
                loadMatchSprite();

                break;

            case 4:
                loadResourceIndex(new StringBuffer().append("/").append(4 + tileSet).toString());
                tilesetSprite = new Sprite();
                tilesetSprite.load(getResourceData(tilesetDataEntries[tileSet]), 0);
                tilesetSprite.loadImage(new StringBuffer().append("/").append(tilesetFiles[tileSet]).toString());
                clearResources();
                clearSelection();
                pickTileUnderCursor();

                break;

            case 5:
                // 128x127 off-screen image onto which the board is composed and then blitted.
                backgroundBuffer = Image.createImage(128, 127);

                break;

            default:
                // gamesPlayed counts games started, excluding the tutorial and modes 3 and 4.
                if (!tutorialMode && (gameMode != 4) && (gameMode != 3)) {
                    gamesPlayed++;
                }

                if (gameMode == 3) {
                    firstPlayerTurn = true;
                }

                initFlyIn();
                setSubState(0);

                break;
        }

        loadStep++;

        if (suspended || wasHidden) {
            loadStep = 0;
            statusRepaintMask = 0;
            setSubState(5);
            wasHidden = false;
        }
    }

    public static final void paintLevelLoading() {
        drawProgressFor(6);
    }

    public static final void checkAfterMatch() {
        int soundFlag = currentPlayer();

        // In mode 3 each player's moves are counted in the slot chosen by currentPlayer().
        if (gameMode == 3) {
            playerMoves[soundFlag]++;
        }

        // tilesLeft at or below zero means the board is cleared, and each mode branches to its own
        // finish.
        if (tilesLeft <= 0) {
            switch (gameMode) {
                case 3:
                    totalMoves[soundFlag] += playerMoves[soundFlag];
                    playerMoves[currentPlayer()] = 0;
                    inputResetRequested = true;

                    setSubState(12);

                    break;

                case 4:
                    playerTimes[soundFlag] = toMillis(clockMinutes, clockSeconds);
                    drawStatus();
                    drawTimer();
                    prepareRoundPrompt();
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

        // Game over when collectFreeCells reports 1 or freePairs is 0, and either the
        // retries for this difficulty are used up or the mode is 3. The cells array is reused by
        // the second call below.
        if (((collectFreeCells(cells = new int[100]) == 1) || (freePairs == 0)) && ((shuffleCount == shuffleLimits[difficultyTier()]) || (gameMode == 3))) {
            setMessage(getText(53));
            statusRepaintMask = 31;
            cursorAutoMove = true;
            idleTicks = 20L;
            setSoftKeys(-1, 5);
            setSubState(1);
        } else {
            if (tutorialMode) {
                // Deterministic play steps through tutorialPage in order but jumps from 3 to 6 and
                // from 9 to 12.
                if (tutorialPage == 3) {
                    tutorialPage = 6;
                } else if (tutorialPage == 9) {
                    tutorialPage = 12;
                } else {
                    tutorialPage++;
                }

                setCurrentTile(-1, -1, -1);
                yesSelected = false;
                exitSubState = 1;
                openGuideMessage(0);
                setSubState(14);
            } else if (collectFreeCells(cells) == 1) {
                yesSelected = true;
                statusRepaintMask = 31;
                setSoftKeys(-1, 5);
                setSubState(10);
            } else if (freePairs == 0) {
                yesSelected = true;
                setMessage(getText(46));
                setSoftKeys(-1, 5);
                setSubState(1);
            } else {
                statusRepaintMask = 31;
                cursorAutoMove = true;
                idleTicks = 20L;
                setSubState(1);
            }
        }

        needsRedraw = true;
    }

    public static final void recordWin() {
        // Nothing is advanced or saved while gameState is 11.
        if (gameState != 11) {
            switch (gameMode) {
                case 0:
                    gamesWon++;
                    recordLevelClear();

                    break;

                case 1:
                    gamesWon++;

                    // recordLevelClear works on currentLevel, so it is pointed at the run's
                    // current level for the call and then restored. Otherwise the level picked
                    // outside the run would be changed.
                    int savedCountdown = currentLevel;
                    currentLevel = runLevels[runLevelsDone];
                    recordLevelClear();
                    currentLevel = savedCountdown;

                    unlockText = "";
                    unlockPending = false;

                    runLevelsDone++;

                    // runLevelsDone counts levels finished in this run, and runLevels holds the level
                    // ids of the run in order. After the tenth level runInProgress is cleared, so
                    // the next load starts a new run.
                    if (runLevelsDone == 10) {
                        runInProgress = false;
                    } else {
                        // The draw repeats until it hits one of the 40 levels that is unlocked and
                        // not already taken by the earlier entries of this run. It cannot finish
                        // unless such a level exists, so the run needs at least ten distinct
                        // unlocked levels.
                        do {
                            runLevels[runLevelsDone] = Math.abs(random.nextInt()) % 40;
                        } while (!unlockedLevels[runLevels[runLevelsDone]] || arrayContains(runLevels, runLevelsDone, runLevels[runLevelsDone]));
                    }

                    runTimeLeft = toMillis(clockMinutes, clockSeconds);

                    break;

                case 2:
                    gamesWon++;

                    // The last level of each group of 8 (currentLevel % 8 == 7) only counts as
                    // progress once its card is flipped or screen 6 is active. The same test in
                    // updateWinSequence shows the page's story text instead.
                    if ((currentLevel % 8 != 7) || (clearCounts[currentLevel] != 0) || (currentScreen == SCREEN_PAUSE_MENU)) {
                        updateLevelProgress();
                    }

                    break;
            }

            requestSave();
        }
    }

    public static final void saveOnQuit() {
        // returnScreen 4 counts as a finished level. In mode 1, returnScreen 3 or a clock that reached
        // zero ends the run.
        if (returnScreen == 4) {
            recordWin();

            return;
        }

        if (gameMode == 1) {
            if (returnScreen == 3) {
                runInProgress = false;
            } else {
                runTimeLeft = toMillis(clockMinutes, clockSeconds);

                if (runTimeLeft == 0L) {
                    runInProgress = false;
                }
            }
        }

        requestSave();
    }

    public static final void initFireworks() {
        // Both sprites are loaded once and kept. resourceEntry must be consumed by Sprite.load before
        // clearResourceEntry runs.
        if (fireworksSprite == null) {
            loadResourceEntry("/9", 0);
            fireworksSprite = new Sprite();
            fireworksSprite.load(resourceEntry, 0);
            clearResourceEntry();
            fireworksSprite.loadImage("/fireworks.png");
        }

        if (winLoseSprite == null) {
            loadWinLoseSprite();
        }

        guideSprite.startAnimation(2, 64, 63);
        curtainHalfWidth = 0;
    }

    public static final void updateWinSequence() {
        switch (transitionStage) {
            case 0:
                initFireworks();
                playMusic(2);
                transitionStage++;

                return;

            case 1:
                // The band widens 5 px per tick and stops after 13 ticks at 65. At that width it
                // spans 130 px from x=-1, covering the whole 128 px screen.
                curtainHalfWidth += 5;

                if (curtainHalfWidth >= 63) {
                    transitionStage++;
                }

                break;

            case 2:
                // Stays in the firework stage until fireworkIndex reaches 6 or a key or fire press
                // skips it.
                if ((fireworkIndex != 6) && (pressedKeys == 0) && (lastKeyCode == 0)) {
                    break;
                }

                transitionStage++;
                fireworkIndex = 0;
                idleCounter = 0;

                return;

            case 3:
                guideSprite.update();

                if (!guideSprite.playing) {
                    promptText = getText(45);
                    menuFont.measureText(promptText);
                    promptHeight = Sprite.lineHeight;
                    needsRedraw = true;

                    // On a win, the rating is read before and after recordWin so the result
                    // screen can say whether it rose (text 236) or fell (text 237).
                    if (gameState == STATE_PLAYING) {
                        oldRating = computeRating();
                        recordWin();
                        newRating = computeRating();

                        if (newRating != oldRating) {
                            if (newRating > oldRating) {
                                ratingChangeText = getText(236);
                            } else {
                                ratingChangeText = getText(237);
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
                    if ((gameState != STATE_PLAYING) || (gameMode != 1)) {
                        stopMusic();
                        freeImages();
                        freeSprites();
                        screenReady = false;
                        needsRedraw = true;
                    }
                } else {
                    break;
                }

                if (gameState == STATE_PLAYING) {
                    switch (gameMode) {
                        case 0:
                            setGameState(13);

                            break;

                        case 1:
                            if (runLevelsDone == 10) {
                                setSubState(12);
                                needsRedraw = true;
                            } else {
                                loadStep = 0;
                                stopMusic();
                                setSubState(5);
                            }

                            break;

                        case 2:
                            if ((currentLevel % 8 == 7) && (clearCounts[currentLevel] == 0)) {
                                storyText = getText(147 + storyPage);
                                prepareScroll(storyText);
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

    public static final void paintWinSequence() {
        // Board sprites are released on the first transition frame to free memory for the
        // fireworks sprites. The null check makes this happen once.
        if (tileSprite != null) {
            tileSprite = null;
            tilesetSprite = null;
            tileTurnSprite = null;
            activeCursor = null;
            dragonSprite = null;
            previewSprite = null;
            ballSprite = null;

            System.gc();
            Thread.yield();
        }

        pushClip();
        setClipRect(0, 10, 128, 107);

        switch (transitionStage) {
            case 1:
                needsRedraw = true;
                screenGraphics.drawImage(backgroundBuffer, 0, 0, 0);
                needsRedraw = false;
                screenGraphics.setColor(0);
                // A black band centred on x=64 and 2*curtainHalfWidth wide, with 1 px white edges,
                // closes over the board.
                screenGraphics.fillRect(64 - curtainHalfWidth, 0, curtainHalfWidth << 1, 127);
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(64 - curtainHalfWidth, 0, 1, 127);
                screenGraphics.fillRect(64 + curtainHalfWidth, 0, 1, 127);

                break;

            case 2:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 10, 128, 107);

                // Both frame arguments read the same entry of fireworkPositions.
                short frameA = fireworkPositions[fireworkIndex];
                short frameB = fireworkPositions[fireworkIndex];

                fireworksSprite.drawFrame(screenGraphics, 0, fireworkFrame, frameA, frameB, 0, 0, 0);

                // Each fireworkIndex shows frames 0 to 8 before moving on.
                if (fireworkFrame >= 8) {
                    fireworkIndex++;
                    fireworkFrame = 0;
                } else {
                    fireworkFrame++;
                }

                break;

            case 3:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 10, 128, 107);

                if (guideSprite.runStep[0] > 7) {
                    menuSprite.drawFrame(screenGraphics, 8, 64, 42, 0, 0, 0);
                    winLoseSprite.drawFrame(screenGraphics, 0, resultX, resultY, 0, Graphics.VCENTER | Graphics.HCENTER);
                    font.drawString(screenGraphics, getText(196), resultX, 45, Graphics.TOP | Graphics.HCENTER);
                }

                guideSprite.paint(0, 0);

                break;

            case 4:
                font.measureText(promptText);

                if (needsRedraw) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 10, 128, 107);
                    menuSprite.drawFrame(screenGraphics, 8, 64, 42, 0, 0, 0);
                    winLoseSprite.drawFrame(screenGraphics, 0, resultX, resultY, 0, Graphics.VCENTER | Graphics.HCENTER);
                    font.drawString(screenGraphics, getText(196), resultX, 45, Graphics.TOP | Graphics.HCENTER);
                    guideSprite.drawFrame(screenGraphics, 2, guideSprite.sequenceLength(2) - 1, 64, 63, 0, 0, 0);
                    blinkClock = 0L;
                    needsRedraw = false;
                }

                if ((gameState == STATE_PLAYING) && (newRating != oldRating)) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 71, 50, 34);
                    font.drawString(screenGraphics, ratingChangeText, 31, 79, Graphics.TOP | Graphics.HCENTER);

                    // blinkClock is reset to 0 when the panel is redrawn. The rating blinks on a
                    // 10-tick cycle and the header on a 20-tick cycle.
                    if (blinkClock % 10L < 5L) {
                        font.drawString(screenGraphics, ratingText(newRating), 30, 89, Graphics.TOP | Graphics.HCENTER);
                    }
                }

                screenGraphics.setColor(16703);
                screenGraphics.fillRect(0, 104, 128, Sprite.lineHeight + 3);

                if (blinkClock % 20L < 10L) {
                    font.drawString(screenGraphics, promptText, 64, 106, Graphics.HCENTER);
                }

                break;
        }

        popClip();
    }

    public static final void handleTimeUp() {
        // Runs only once, when clockMinutes is 0 and clockSeconds is negative. Setting
        // clockSeconds to 0 latches it so later calls return at once.
        if ((clockMinutes != 0) || (clockSeconds >= 0)) {
            return;
        }

        clockSeconds = 0;
        needsRedraw = true;

        switch (gameMode) {
            case 0:
            case 1:
                startLoseScreen();
                playMusic(3);
                setSubState(3);

                break;

            default:
                // Other modes add the pending moves of the current player to their total before
                // the score screen.
                int soundFlag = currentPlayer();
                totalMoves[soundFlag] += playerMoves[soundFlag];

                prepareRoundPrompt();

                titleBlinkTick = 0;
                setSubState(13);

                break;
        }
    }

    public static final void startLoseScreen() {
        guideSprite.startAnimation(3, 64, 63);

        if (winLoseSprite == null) {
            loadWinLoseSprite();
        }
    }

    public static final void updateLoseScreen() {
        if (guideSprite.playing) {
            guideSprite.update();
            needsRedraw = true;

            return;
        }

        setSoftKeys(-1, 5);

        // 0x1010 and 0x2040 are the same left and right key pairs that updatePlay tests
        // separately. yesSelected holds the highlighted option.
        if ((pressedKeys & 0x1010) != 0) {
            yesSelected = true;
            needsRedraw = true;

            return;
        }

        if ((pressedKeys & 0x2040) != 0) {
            yesSelected = false;
            needsRedraw = true;

            return;
        }

        if ((pressedKeys & 0x14020) != 0) {
            stopMusic();

            if (gameState == STATE_PLAYING) {
                if (gameMode == 1) {
                    runInProgress = false;
                    requestSave();
                }

                // The retry option reloads the level. Mode 1 skips loadLevel because its run picks
                // levels from runLevels.
                if (yesSelected) {
                    loadStep = 0;

                    if (gameMode != 1) {
                        loadLevel(currentLevel);
                    }

                    setSubState(5);
                } else {
                    switch (gameMode) {
                        case 0:
                            screenReady = false;
                            refreshProgress();
                            setGameState(13);

                            break;

                        case 1:
                            setGameState(6);
                            playMusic(7);

                            break;

                        case 2:
                            screenReady = false;
                            refreshProgress();
                            setGameState(9);

                            break;
                    }
                }
            } else {
                if (yesSelected) {
                    loadStep = 0;

                    if (gameMode != 1) {
                        loadLevel(currentLevel);
                    }

                    setSubState(5);
                } else {
                    screenReady = false;
                    setGameState(9);
                }
            }

            setSoftKeys(-1, -1);
            needsRedraw = true;
        }
    }

    public static final void paintLoseScreen() {
        // This dialog is drawn only in game states 2 and 11.
        if ((gameState != STATE_PLAYING) && (gameState != 11)) {
            return;
        }

        if (needsRedraw) {
            pushClip();
            setClipRect(0, 10, 128, 107);
            screenGraphics.drawImage(backgroundBuffer, 0, 0, 0);
            drawDiagonalPattern();

            if ((guideSprite.runStep[0] > 7) || !guideSprite.playing) {
                menuSprite.drawFrame(screenGraphics, 8, 64, 42, 0, 0, 0);
                winLoseSprite.drawFrame(screenGraphics, 1, resultX, resultY, 0, Graphics.VCENTER | Graphics.HCENTER);
                font.drawString(screenGraphics, getText(197), resultX, 45, Graphics.TOP | Graphics.HCENTER);
            }

            if (guideSprite.playing) {
                guideSprite.paint(0, 0);
            } else {
                guideSprite.drawFrame(screenGraphics, 3, guideSprite.sequenceLength(3) - 1, 64, 63, 0, 0, 0);
            }

            popClip();
            needsRedraw = false;
        }

        if (!guideSprite.playing) {
            drawPromptPanel(getText(198), true, -2);
        }
    }

	/**
	 * Menu input step. Phases 0 and 2 are board transitions and take no keys; any other phase
	 * handles keys, and phase 3 means the transition has finished.
	 */
	public static final void updateMainMenu() {
		if (guidePhase != 0 && guidePhase != 2) {
			if (menuId == 0 && !messageOpen) {
				setSoftKeys(-1, 5);
			} else if (menuId == 2) {
				setSoftKeys(1, 5);
			}
			if (messageOpen) {
				// The dialog with text 179 needs no answer. It closes once blinkClock reaches 40
				// (40 * 25 = 1000) or when a select key is pressed.
				if (messageText.equals(getText(179))) {
					boolean timeUp = (blinkClock * 25L) >= 1000L;
					// 0x14020: any of the fire / select keys
					if (timeUp || (pressedKeys & 0x14020) != 0) {
						updateGuideText();
						messageOpen = false;
						needsRedraw = true;
						setSoftKeys(-1, 5);
						return;
					}
				} else {
					// Each direction check accepts either of two bits, so both key sets give the
					// same result.
					if ((pressedKeys & 0x1000) != 0 || (pressedKeys & 16) != 0) {
						yesSelected = true;
						return;
					}
					if ((pressedKeys & 0x2000) != 0 || (pressedKeys & 64) != 0) {
						yesSelected = false;
						return;
					}
					if ((pressedKeys & 0x14020) != 0) {
						switch (menuIndex) {
							case 7:
							case 0:
								if (yesSelected) {
									if (gameMode == 2) {
										stateAfterTutorial = 9;
									} else {
										stateAfterTutorial = 13;
									}
									tutorialMode = true;
									gameMode = 0;
									currentLevel = 40;
									setGameState(7);
								} else {
									// After two "no" answers the prompt is never shown again. The
									// counter stops at 2.
									if (tutorialDeclines < 2) {
										tutorialDeclines++;
										if (tutorialDeclines == 2) {
											tutorialOfferDisabled = true;
										}
									}
									needsRedraw = true;
									screenReady = false;
									if (gameMode == 2) {
										setGameState(9);
									} else {
										setGameState(13);
									}
								}
								setSoftKeys(-1, -1);
								break;
							case 6:
								if (yesSelected) {
									guidePhase = 2;
									updateGuideAnimation();
									updateGuideText();
								}
								setSoftKeys(-1, 5);
								break;
							case 8:
								// A "no" answer drops the saved game and stores that choice right
								// away.
								if (!yesSelected) {
									runInProgress = false;
									requestSave();
								}
								setSoftKeys(-1, -1);
								setGameState(7);
								break;
							case 15:
								if (yesSelected) {
									// The three resets of start-up, then the cleared progress is saved.
									resetProgress();
									resetTutorial();
									resetStatistics();
									requestSave();
									guideText = getText(33);
								} else {
									guideText = getText(188);
								}
								setSoftKeys(-1, 5);
								break;
						}
						panelDirty = true;
						messageOpen = false;
						needsRedraw = true;
						return;
					}
				}
			} else {
				if ((pressedKeys & 1024) != 0 || (pressedKeys & 4) != 0) {
					moveSelectionUp();
				}
				if ((pressedKeys & 2048) != 0 || (pressedKeys & 256) != 0) {
					moveSelectionDown();
				}
				if ((pressedKeys & 0x1000) != 0 || (pressedKeys & 16) != 0) {
					toggleSelection();
				}
				if ((pressedKeys & 0x2000) != 0 || (pressedKeys & 64) != 0) {
					toggleSelection();
				}
				if ((pressedKeys & 0x14020) != 0) {
					confirmSelection();
				}
				if ((pressedKeys & 0x8000) != 0) {
					goBack();
				}
				updateGuideAnimation();
			}
			return;
		}
		// Entering a transition phase resets the dialog timer used above.
		blinkClock = 0L;
		setSoftKeys(-1, 4);
		updateGuideAnimation();
	}

	/**
	 * Moves the highlight back one item and wraps to the last entry. Wrapping uses the first and
	 * last entries of menuItems[tutorialPage], so each row must list its item ids in ascending
	 * order with no gaps. Item 18 on page 5 is always skipped. Item 26 on page 6 is skipped when
	 * no tries are left.
	 */
	public static final void moveSelectionUp() {
		previousItem = menuIndex;
		menuIndex--;
		if (menuId == 5 && menuIndex == 18) {
			menuIndex--;
		}
		if (menuIndex < menuItems[menuId][0]) {
			menuIndex = menuItems[menuId][menuItems[menuId].length - 1];
		}
		// This check runs after the wrap, so item 26 is skipped even when the wrap lands on it.
		if (menuId == 6 && menuIndex == 26 && shuffleLimits[difficultyTier()] - shuffleCount == 0) {
			menuIndex--;
		}
		selectionDirty = true;
		guideSprite.playing = false;
		guidePhase = 1;
		updateGuideText();
	}

	/**
	 * Skips happen before the wrap check. If the skipped item is the last entry, the overflow
	 * wraps to the first entry.
	 */
	public static final void moveSelectionDown() {
		previousItem = menuIndex;
		menuIndex++;
		if ((menuId == 5 && menuIndex == 18) || (menuId == 6 && menuIndex == 26 && (shuffleLimits[difficultyTier()] - shuffleCount) == 0)) {
			menuIndex++;
		}
		if (menuIndex > menuItems[menuId][menuItems[menuId].length - 1]) {
			menuIndex = menuItems[menuId][0];
		}
		selectionDirty = true;
		guideSprite.playing = false;
		guidePhase = 1;
		updateGuideText();
	}

	/**
	 * Items 21, 22, 30 and 31 are yes/no dialogs, so a sideways key flips the answer. Option rows
	 * flip their setting instead.
	 */
	public static final void toggleSelection() {
		switch (menuIndex) {
			case 21:
			case 22:
			case 30:
			case 31:
				yesSelected = !yesSelected;
				break;
			case 13:
			case 17:
			case 28:
				toggleSound();
				return;
			case 14:
			case 19:
				toggleAutoHint();
				return;
		}
	}

	/**
	 * While a dialog is open, back only closes it on pages 4 to 7. Pages 0 to 3 ignore back. Page
	 * 0 has no parent, so back does nothing there.
	 */
	public static final void goBack() {
		if (messageOpen) {
			switch (menuId) {
				case 4:
				case 5:
				case 6:
				case 7:
					messageOpen = false;
					panelDirty = true;
					needsRedraw = true;
					break;
			}
			return;
		}
		switch (menuId) {
			case 4:
			case 5:
			case 6:
			case 7:
				menuIndex = parentItem;
				// The back buffer is dropped to free memory before the fade. paintMenu creates it
				// again when needed.
				menuBuffer = null;
				System.gc();
				Thread.yield();
				needsRedraw = true;
				statusRepaintMask = 31;
				setSoftKeys(-1, -1);
				setSubState(returnScreen);
				break;
			case 1:
			case 2:
			case 3:
				// Page 3 holds the options, so leaving it stores them.
				if (menuId == 3) {
					requestSave();
				}
				menuIndex = parentItem;
				menuId = 0;
				previousItem = -1;
				setSoftKeys(-1, 5);
				needsRedraw = true;
				guidePhase = 1;
				updateGuideText();
				return;
		}
	}

	public static final void buildMenuLabels() {
		// Page 3 draws option labels on two lines. Other pages keep them on one line, and
		// drawMenuItem and drawGuide move the highlight to match.
		if (menuId == 3) {
			soundLabel = (new StringBuffer()).append(getText(20)).append("\n    < ").append((soundOn
					? getText(24)
					: getText(25))).append(" >").toString();
			autoHintLabel = (new StringBuffer()).append(getText(23)).append("\n    < ").append((autoHintOn
					? getText(24)
					: getText(25))).append(" >").toString();
		} else {
			soundLabel = (new StringBuffer()).append(getText(20)).append(" < ").append((soundOn
					? getText(24)
					: getText(25))).append(" >").toString();
			autoHintLabel = (new StringBuffer()).append(getText(23)).append(" < ").append((autoHintOn
					? getText(24)
					: getText(25))).append(" >").toString();
		}
		// Shows remaining/total tries. For example, tier 0 (5 tries) with shuffleCount 2 gives
		// "(3/5)".
		shuffleLabel = (new StringBuffer()).append(getText(47)).append(" (").append(shuffleLimits[difficultyTier()] - shuffleCount).append("/").append(shuffleLimits[difficultyTier()])
				.append(")").toString();
	}

	public static final void confirmSelection() {
		switch (menuIndex) {
			case 0:
				gameMode = 0;
				if (!tutorialOfferDisabled) {
					// Starting a game defaults the prompt to yes. Destructive choices below
					// default to no.
					yesSelected = true;
					setMessage(getText(180));
					setSoftKeys(-1, 5);
				} else {
					needsRedraw = true;
					screenReady = false;
					setSoftKeys(-1, -1);
					setGameState(13);
				}
				savedMenuId = 0;
				savedMenuIndex = 0;
				return;
			case 1:
				parentItem = menuIndex;
				menuId = 1;
				menuIndex = 7;
				previousItem = -1;
				setSoftKeys(1, 5);
				guidePhase = 1;
				updateGuideText();
				needsRedraw = true;
				return;
			case 2:
				parentItem = menuIndex;
				setGameState(12);
				requestSave();
				setSoftKeys(1, -1);
				needsRedraw = true;
				return;
			case 3:
				parentItem = menuIndex;
				menuId = 3;
				menuIndex = 13;
				previousItem = -1;
				setSoftKeys(1, 5);
				buildMenuLabels();
				guidePhase = 1;
				updateGuideText();
				needsRedraw = true;
				return;
			case 4:
				parentItem = menuIndex;
				menuId = 2;
				menuIndex = 11;
				previousItem = -1;
				setSoftKeys(1, 5);
				guidePhase = 1;
				updateGuideText();
				needsRedraw = true;
				return;
			case 5:
				setSoftKeys(1, -1);
				needsRedraw = true;
				setGameState(15);
				return;
			case 6:
				yesSelected = false;
				setMessage(getText(194));
				setSoftKeys(-1, 5);
				return;
			case 7:
				gameMode = 2;
				if (!tutorialOfferDisabled) {
					yesSelected = true;
					setMessage(getText(180));
					setSoftKeys(-1, 5);
				} else {
					needsRedraw = true;
					screenReady = false;
					setSoftKeys(-1, -1);
					setGameState(9);
				}
				savedMenuId = 1;
				savedMenuIndex = 7;
				return;
			case 8:
				gameMode = 1;
				savedMenuId = 1;
				savedMenuIndex = 8;
				if (runInProgress) {
					yesSelected = false;
					setMessage(getText(35));
					setSoftKeys(-1, 5);
				} else {
					setSoftKeys(-1, -1);
					setGameState(7);
				}
				return;
			case 9:
				savedMenuId = 1;
				savedMenuIndex = 9;
				gameMode = 3;
				needsRedraw = true;
				screenReady = false;
				setSoftKeys(-1, -1);
				setGameState(13);
				return;
			case 10:
				savedMenuId = 1;
				savedMenuIndex = 10;
				gameMode = 4;
				needsRedraw = true;
				screenReady = false;
				setSoftKeys(-1, -1);
				setGameState(13);
				return;
			case 11:
				setSoftKeys(1, -1);
				needsRedraw = true;
				setGameState(14);
				return;
			case 12:
				tutorialMode = true;
				gameMode = 0;
				currentLevel = 40;
				stateAfterTutorial = 6;
				savedMenuId = 2;
				savedMenuIndex = 12;
				setSoftKeys(-1, -1);
				setGameState(7);
				return;
			case 25:
				menuBuffer = null;
				System.gc();
				Thread.yield();
				undoMove();
				setSoftKeys(-1, -1);
				needsRedraw = true;
				statusRepaintMask = 31;
				// selStartLayer -1 means no slot was chosen, so the menu returns to the screen it came
				// from.
				if (selStartLayer != -1) {
					startUndoAnimation();
					playMusic(5);
					setSubState(8);
				} else {
					setSubState(returnScreen);
				}
				return;
			case 26:
				menuBuffer = null;
				System.gc();
				Thread.yield();
				setCursorAnimation(0);
				setSoftKeys(-1, -1);
				needsRedraw = true;
				statusRepaintMask = 31;
				clockStarted = true;
				// When every try is used, the menu goes to state 1 instead of reloading the level.
				if (shuffleCount == shuffleLimits[difficultyTier()]) {
					setSubState(1);
				} else {
					// The level is rebuilt in this order, then the clock is reset after the fade
					// starts.
					shuffleBoard();
					initShuffleReveal();
					clearSelection();
					pickTileUnderCursor();
					setSubState(7);
					resetInput();
					playMusic(6);
				}
				return;
			case 20:
				needsRedraw = true;
				setSubState(16);
				return;
			case 21:
			case 30:
				if (messageOpen) {
					if (yesSelected) {
						stopMusic();
						menuBuffer = null;
						dragonSprite = null;
						System.gc();
						Thread.yield();
						// Only items 21 and 22 call saveOnQuit. Items 30 and 31 skip it.
						if (menuIndex == ITEM_QUIT_TO_MENU) {
							saveOnQuit();
						}
						playMusic(7);
						setSoftKeys(-1, -1);
						savedMenuId = -1;
						previousItem = -1;
						setGameState(6);
					} else {
						needsRedraw = true;
					}
					messageOpen = false;
				} else {
					yesSelected = false;
					setMessage(getText(34));
					setSoftKeys(-1, 5);
				}
				return;
			case 22:
			case 31:
				if (messageOpen) {
					if (yesSelected) {
						stopMusic();
						if (menuIndex == 22) {
							saveOnQuit();
						}
						setGameState(3);
						setSoftKeys(-1, 5);
					} else {
						messageOpen = false;
						needsRedraw = true;
					}
				} else {
					yesSelected = false;
					setMessage(getText(194));
					setSoftKeys(-1, 5);
				}
				return;
			case 13:
			case 17:
				toggleSound();
				return;
			case 14:
			case 19:
				toggleAutoHint();
				return;
			case 18:
				menuBuffer = null;
				System.gc();
				Thread.yield();
				screenReady = false;
				setSubState(15);
				setSoftKeys(-1, -1);
				return;
			default:
				return;
			case 23:
				menuBuffer = null;
				System.gc();
				Thread.yield();
				setSoftKeys(-1, -1);
				statusRepaintMask = 31;
				setSubState(returnScreen);
				return;
			case 24:
				menuBuffer = null;
				System.gc();
				Thread.yield();
				clockStarted = true;
				hintShown = true;
				hintImagesDirty = true;
				// A continue adds 10000 to clockMillis and counts the continue.
				clockMillis += 10000L;
				hintsUsed++;
				pickHintCandidates();
				setSoftKeys(-1, -1);
				needsRedraw = true;
				statusRepaintMask = 31;
				hintMillis = 0;
				setSubState(returnScreen);
				return;
			case 15:
				yesSelected = false;
				yesSelected = false;
				setMessage(getText(32));
				setSoftKeys(-1, 5);
				return;
			case 16:
				menuBuffer = null;
				System.gc();
				Thread.yield();
				needsRedraw = true;
				statusRepaintMask = 31;
				setSubState(returnScreen);
				setSoftKeys(-1, -1);
				return;
		}
	}

	public static final void drawMenuItem(int item, int x, int y, boolean selected) {
		String text;
		switch (item) {
			case 26:
				text = shuffleLabel;
				break;
			case 28:
			case 17:
			case 13:
				text = soundLabel;
				break;
			case 19:
			case 14:
				text = autoHintLabel;
				break;
			default:
				text = getText(itemTextIds[item]);
				break;
		}
		if (!selected) {
			menuFont.drawString(screenGraphics, text, x, y, Graphics.LEFT);
			return;
		}
		// Items 13 and 14 have two-line labels on page 3, so the highlight sits 8 pixels lower (7
		// + 1).
		if (item != 13 && item != 14) {
			menuSprite.drawFrame(screenGraphics, 1, 64, y + 4, 0, 0, 0);
		} else {
			menuSprite.drawFrame(screenGraphics, 1, 64, y + 4 + 7 + 1, 0, 0, 0);
		}
		highlightFont.drawString(screenGraphics, text, x, y, Graphics.LEFT);
	}

	public static final void drawMenuItems(int x, int y, int extra, int spacing) {
		for (int i = 0; i < menuItems[menuId].length; i++) {
			drawMenuItem(menuItems[menuId][i], x, y + i * spacing, false);
		}
	}

	/**
	 * Returns the row index of an item in the current page. An unknown id gives row 0.
	 */
	public static final int indexOfItem(int target) {
		int result = 0;
		for (int i = 0; i < menuItems[menuId].length; i++) {
			if (menuItems[menuId][i] == target) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Repaints only the rows that changed. The old row is restored from the back buffer and the
	 * new row is highlighted. Each clip is a full-width (128 px) band that starts 2 px above the
	 * text.
	 */
	public static final void drawSelection(int x, int y, int extra, int spacing) {
		pushClip();
		// previousItem -1 means there is no earlier row to erase.
		if (previousItem != -1) {
			// restore the row of the previously selected item from the back buffer
			setClipRect(0, y + indexOfItem(previousItem) * spacing - 2, 128, spacing);
			screenGraphics.drawImage(menuBuffer, 0, 0, 0);
		}
		int row = indexOfItem(menuIndex);
		setClipRect(0, y + row * spacing - 2, 128, spacing);
		switch (menuIndex) {
			case 13:
			case 14:
			case 17:
			case 19:
			case 28:
				{
					// option rows change text, so redraw them into the back buffer first
					Graphics savedGraphics = screenGraphics;
					// Option rows change their text, so this row is redrawn into the back buffer
					// first. Later restores then show the new value instead of the old one.
					screenGraphics = menuBuffer.getGraphics();
					screenGraphics.setClip(0, y + row * spacing - 2, 128, spacing);
					// The clip limits the fill to the selected row, not the whole 128x127 buffer.
					screenGraphics.fillRect(0, 0, 128, 127);
					if (gameState == 1) {
						menuSprite.drawFrame(screenGraphics, 0, 64, 63, 0, 0, 0);
					} else {
						menuSprite.drawFrame(screenGraphics, 2, 64, 63, 0, 0, 0);
					}
					drawMenuItem(menuIndex, x, y + row * spacing, false);
					screenGraphics = savedGraphics;
					screenGraphics.drawImage(menuBuffer, 0, 0, 0);
				}
				break;
		}
		drawMenuItem(menuIndex, x, y + row * spacing, true);
		popClip();
	}

	public static final void paintMenu() {
		// Only screen mode 1 uses this menu.
		if (gameState != 1) {
			return;
		}
		if (messageOpen) {
			if (needsRedraw) {
				screenGraphics.drawImage(menuBuffer, 0, 0, 0);
				// The timed 179 dialog hides the item list.
				if (!messageText.equals(getText(179))) {
					if (menuId == 3) {
						drawMenuItems(7, 29, 78, 22);
						drawSelection(7, 29, 78, 22);
					} else {
						drawMenuItems(7, 29, 78, 9);
						drawSelection(7, 29, 78, 9);
					}
				}
				menuFont.drawString(screenGraphics, getText(pageTitleIds[menuId]), 64, 7, Graphics.HCENTER);
				guideSprite.drawFrame(screenGraphics, 0, 64, 63, 0, 0, 0);
				needsRedraw = false;
			}
			if (messageText.equals(getText(179))) {
				drawPromptPanel(messageText, false, -2);
			} else {
				drawPromptPanel(messageText, true, -2);
			}
			return;
		}
		if (needsRedraw) {
			if (menuId != 0) {
				setSoftKeys(1, 5);
			} else {
				setSoftKeys(-1, 5);
			}
			// The buffer is set to null elsewhere to free memory, so it is created here again.
			if (menuBuffer == null) {
				menuBuffer = Image.createImage(128, 127);
			}
			Graphics savedGraphics = screenGraphics;
			screenGraphics = menuBuffer.getGraphics();
			menuSprite.drawFrame(screenGraphics, 0, 64, 63, 0, 0, 0);
			if (guidePhase != 0) {
				// Page 3 uses a 22 px row spacing to fit two-line labels. Other pages use 9 px.
				if (menuId == 3) {
					drawMenuItems(7, 29, 78, 22);
				} else {
					drawMenuItems(7, 29, 78, 9);
				}
				selectionDirty = true;
			}
			screenGraphics = savedGraphics;
			screenGraphics.drawImage(menuBuffer, 0, 0, 0);
			menuFont.drawString(screenGraphics, getText(pageTitleIds[menuId]), 64, 7, Graphics.HCENTER);
			needsRedraw = false;
		}
		if (selectionDirty) {
			menuFont.drawString(screenGraphics, getText(pageTitleIds[menuId]), 64, 7, Graphics.HCENTER);
			if (menuId == 3) {
				drawSelection(7, 29, 78, 22);
			} else {
				drawSelection(7, 29, 78, 9);
			}
			selectionDirty = false;
		}
		drawGuide();
		// Shows the text on 4 of every 10 ticks (remainders 6 to 9).
		if (cheatEnabled && (blinkClock % 10L) > 5L) {
			font.drawString(screenGraphics, "Cheat enable", 64, 118, Graphics.HCENTER);
		}
	}

	public static final void toggleSound() {
		soundOn = !soundOn;
		// Only item 13 sits on page 3, so only it gets the two-line form. Items 17 and 28 stay on
		// one line.
		if (menuIndex == 13) {
			soundLabel = (new StringBuffer()).append(getText(20)).append("\n    < ").append((soundOn
					? getText(24)
					: getText(25))).append(" >").toString();
		} else {
			soundLabel = (new StringBuffer()).append(getText(20)).append(" < ").append((soundOn
					? getText(24)
					: getText(25))).append(" >").toString();
		}
		// Turning the option on starts a track chosen by screen mode. Turning it off stops music.
		if (soundOn) {
			if (gameState == 1) {
				playMusic(7);
			} else {
				playMusic(10);
			}
		} else {
			stopMusic();
		}
		selectionDirty = true;
	}

	public static final void toggleAutoHint() {
		autoHintOn = !autoHintOn;
		if (menuIndex == 14) {
			autoHintLabel = (new StringBuffer()).append(getText(23)).append("\n    < ").append((autoHintOn
					? getText(24)
					: getText(25))).append(" >").toString();
		} else {
			autoHintLabel = (new StringBuffer()).append(getText(23)).append(" < ").append((autoHintOn
					? getText(24)
					: getText(25))).append(" >").toString();
		}
		hintMillis = 0;
		selectionDirty = true;
	}

	/**
	 * Advances the board animation for the current phase. An advance that clears settled ends the
	 * phase: phase 2 saves and goes to state 3, phase 0 shows text 179 and waits in phase 3, and
	 * phase 1 goes straight to phase 3.
	 */
	public static final void updateGuideAnimation() {
		if (guidePhase != 3) {
			if (!guideSprite.playing) {
				switch (guidePhase) {
					case 0:
						guideSprite.startAnimation(0, 64, 63);
						break;
					case 1:
						guideSprite.startAnimation(7, 64, 63);
						break;
					case 2:
						guideSprite.startAnimation(6, 64, 63);
						break;
				}
				return;
			}
			guideSprite.update();
			if (!guideSprite.playing) {
				if (guidePhase == 2) {
					saveProgress();
					setGameState(3);
					return;
				}
				if (guidePhase == 0) {
					setSoftKeys(-1, 5);
					setMessage(getText(179));
					guidePhase = 3;
					needsRedraw = true;
					return;
				}
				guidePhase = 3;
			}
		}
	}

	public static final void drawGuide() {
		if (guidePhase != 3) {
			pushClip();
			// While animating, the strip from x 85 to 128 is restored from the back buffer, using
			// the layer's bounds for y and height. The highlight is then drawn again on top.
			setClipRect(85, guideSprite.bounds[1], 43, guideSprite.bounds[3]);
			screenGraphics.drawImage(menuBuffer, 0, 0, 0);
			if (guidePhase != 0) {
				int row = indexOfItem(menuIndex);
				if (menuId == 3) {
					if (menuIndex != 13 && menuIndex != 14) {
						menuSprite.drawFrame(screenGraphics, 1, 64, 29 + row * 22 + 4, 0, 0, 0);
					} else {
						menuSprite.drawFrame(screenGraphics, 1, 64, 29 + row * 22 + 4 + 7 + 1, 0, 0, 0);
					}
				} else {
					menuSprite.drawFrame(screenGraphics, 1, 64, 29 + row * 9 + 4, 0, 0, 0);
				}
			}
			guideSprite.paint(0, 0);
			popClip();
		} else {
			guideSprite.drawFrame(screenGraphics, 0, 64, 63, 0, 0, 0);
		}
		if (guidePhase != 0) {
			drawPromptPanel(guideText, false, -2);
		}
	}

	public static final void updateGuideText() {
		if (guidePhase == 2) {
			guideText = getText(195);
		} else {
			switch (menuIndex) {
				case 0:
					guideText = getText(181);
					break;
				case 1:
					guideText = getText(182);
					break;
				case 2:
					guideText = getText(187);
					break;
				case 3:
					guideText = getText(188);
					break;
				case 4:
					guideText = getText(189);
					break;
				case 5:
					guideText = getText(192);
					break;
				case 6:
					guideText = getText(193);
					break;
				case 7:
					guideText = getText(183);
					break;
				case 8:
					guideText = getText(184);
					break;
				case 9:
					guideText = getText(185);
					break;
				case 10:
					guideText = getText(186);
					break;
				case 11:
					guideText = getText(190);
					break;
				case 12:
					guideText = getText(191);
					break;
				case 13:
				case 14:
				case 15:
					guideText = getText(188);
					break;
			}
		}
		panelDirty = true;
	}

	/**
	 * Moving up or down is blocked while a dialog is open, but sideways keys still flip the
	 * answer.
	 */
	public static final void updatePauseMenu() {
		setSoftKeys(6, 5);
		if (!messageOpen && ((pressedKeys & 1024) != 0 || (pressedKeys & 4) != 0)) {
			moveSelectionUp();
		} else if (!messageOpen && ((pressedKeys & 2048) != 0 || (pressedKeys & 256) != 0)) {
			moveSelectionDown();
		} else if ((pressedKeys & 0x1000) != 0 || (pressedKeys & 16) != 0) {
			toggleSelection();
		} else if ((pressedKeys & 0x2000) != 0 || (pressedKeys & 64) != 0) {
			toggleSelection();
		}
		if ((pressedKeys & 0x8000) != 0) {
			// Back is ignored while the dialog for item 21 or 22 is open, so only an answer closes
			// it.
			if ((menuIndex == 22 || menuIndex == ITEM_QUIT_TO_MENU) && messageOpen) {
				return;
			}
			goBack();
		} else if ((pressedKeys & 0x14020) != 0) {
			confirmSelection();
		}
	}

	public static final void paintPauseMenu() {
		if (needsRedraw) {
			if (menuBuffer == null) {
				menuBuffer = Image.createImage(128, 127);
			}
			Graphics savedGraphics = screenGraphics;
			screenGraphics = menuBuffer.getGraphics();
			screenGraphics.drawImage(backgroundBuffer, 0, 0, 0);
			drawDiagonalPattern();
			menuSprite.drawFrame(screenGraphics, 2, 64, 63, 0, 0, 0);
			// Page 5 uses a 12 px row spacing. Other pages use 11 px.
			if (menuId == 5) {
				drawMenuItems(7, 27, 96, 12);
			} else {
				drawMenuItems(7, 27, 96, 11);
			}
			screenGraphics = savedGraphics;
			screenGraphics.drawImage(menuBuffer, 0, 0, 0);
			selectionDirty = true;
			needsRedraw = false;
		}
		if (selectionDirty) {
			if (menuId == 5) {
				drawSelection(7, 27, 96, 12);
			} else {
				drawSelection(7, 27, 96, 11);
			}
			selectionDirty = false;
		}
		if (messageOpen) {
			drawPromptPanel(messageText, true, -2);
		}
	}

	/**
	 * Returns true only when no dialog is open and the state is not one of those listed. State 3
	 * counts as idle only after the board layer has settled.
	 */
	public static final boolean isIdle() {
		if (currentScreen != SCREEN_PAUSE_MENU && currentScreen != SCREEN_ACTIONS_MENU && currentScreen != 12 && currentScreen != 5 && currentScreen != 15
				&& currentScreen != 14 && currentScreen != 16 && currentScreen != 10 && (currentScreen != 3 || guideSprite.playing)
				&& currentScreen != 4 && !messageOpen && currentScreen != 8 && currentScreen != 7) {
			return true;
		}
		return false;
	}

    /**
     * Handles one direction per call, checked in this order: up, down, then the two toggle masks.
     * The masks 0x400 and 0x800 are ignored while a message is open, but 4 and 0x100 always move.
     */
    public static final void updateActionsMenu() {
        setSoftKeys(6, 5);
        if ((!messageOpen && (pressedKeys & 0x400) != 0)
                || (pressedKeys & 4) != 0) {
            moveSelectionUp();
        } else if ((!messageOpen && (pressedKeys & 0x800) != 0)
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
    public static final void paintActionsMenu() {
        if (needsRedraw) {
            if (menuBuffer == null) {
                menuBuffer = Image.createImage(128, 127);
            }
            Graphics savedGraphics = screenGraphics;
            screenGraphics = menuBuffer.getGraphics();
            screenGraphics.drawImage(backgroundBuffer, 0, 0, 0);
            drawDiagonalPattern();
            menuSprite.drawFrame(screenGraphics, 2, 64, 63, 0, 0, 0);
            // menuId 7 passes 15 instead of 19 as the last argument; the flush below must use the
            // same values.
            if (menuId == 7) drawMenuItems(7, 30, 96, 15);
            else drawMenuItems(7, 30, 96, 19);
            screenGraphics = savedGraphics;
            screenGraphics.drawImage(menuBuffer, 0, 0, 0);
            needsRedraw = false;
            // A rebuilt backdrop covers the labels, so they are flushed again straight after.
            selectionDirty = true;
        }
        if (selectionDirty) {
            if (menuId == 7) drawSelection(7, 30, 96, 15);
            else drawSelection(7, 30, 96, 19);
            selectionDirty = false;
        }
        if (messageOpen) {
            drawPromptPanel(messageText, true, -2);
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
            historyBuffer[index++] = curLayer;
            historyBuffer[index++] = curRow;
            historyBuffer[index++] = curCol;
            historyBuffer[index++] = tileMap[curLayer][curRow][curCol];
            historyBuffer[index++] = tileFaces[curLayer][curRow][curCol];
            historyBuffer[index++] = selLayer;
            historyBuffer[index++] = selRow;
            historyBuffer[index++] = selCol;
            historyBuffer[index++] = tileMap[selLayer][selRow][selCol];
            historyBuffer[index] = tileFaces[selLayer][selRow][selCol];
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
            tileFaces[layer1][row1][col1] = (byte) historyBuffer[index++];
            selStartLayer = layer1;
            selStartRow = row1;
            selStartCol = col1;
            int layer2 = historyBuffer[index++];
            int row2 = historyBuffer[index++];
            int col2 = historyBuffer[index++];
            tileMap[layer2][row2][col2] = (byte) historyBuffer[index++];
            tileFaces[layer2][row2][col2] = (byte) historyBuffer[index];
            selEndLayer = layer2;
            selEndRow = row2;
            selEndCol = col2;
            undoCount++;
        }
    }

    public static final void startUndoAnimation() {
        if (selStartLayer > selEndLayer
                || selStartLayer == selEndLayer && selStartRow > selEndRow
                || selStartLayer == selEndLayer && selStartRow == selEndRow && selStartCol > selEndCol) {
            // The x and y values swapped here are overwritten below by tileToPixel. Only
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
        // Counts down from the last frame of tileTurnSprite. paintUndoAnimation draws the tile face
        // once this reaches 0.
        remainingSteps = tileTurnSprite.frameCount - 1;
        tileToPixel(selStartLayer, selStartRow, selStartCol, tilePixel);
        startX = tilePixel[0];
        startY = tilePixel[1];
        tileToPixel(selEndLayer, selEndRow, selEndCol, tilePixel);
        endX = tilePixel[0];
        endY = tilePixel[1];
        // countPairCombinations runs here, before redrawCells is called when the animation ends.
        freePairs = countPairCombinations();
        tilesLeft += 2;
        clockMillis += 5000L;
        // Dropping the hint pair and its images, then calling gc and yield, frees their memory
        // before play continues.
        if (hintShown) {
            hintMillis = 0;
            hintShown = false;
            hintTiles = null;
            hintTileImages = null;
            System.gc();
            Thread.yield();
        }
        clearSelection();
        regionHintShown = false;
        statusRepaintMask = 31;
        needsRedraw = true;
    }

    public static final void updateUndoAnimation() {
        // Any pressed key cuts the animation short; the pair is removed the same way either way.
        remainingSteps--;
        if (remainingSteps < 0 || pressedKeys != 0) {
            redrawCells(selStartLayer, selStartRow, selStartCol, startX, startY,
                    selEndLayer, selEndRow, selEndCol, endX, endY);
            pickTileUnderCursor();
            cursorAutoMove = true;
            statusRepaintMask = 31;
            setSubState(1);
        }
    }

    /**
     * Each tile is repainted inside its own 18x21 clip: first the background from backgroundBuffer,
     * then the current tileTurnSprite frame, then its neighbours and the layer above, so tiles that
     * overlap it stay on top.
     */
    public static final void paintUndoAnimation() {
        pushClip();
        if (needsRedraw) {
            setClipRect(0, 10, 128, 107);
            screenGraphics.drawImage(backgroundBuffer, 0, 0, 0);
        }
        setClipRect(startX, startY, 18, 21);
        screenGraphics.drawImage(backgroundBuffer, 0, 0, 0);
        tileTurnSprite.drawFrame(screenGraphics, remainingSteps, startX, startY, 0, 0, 0);
        if (remainingSteps == 0) {
            drawCellSprites(startX, startY,
                    tileFaces[selStartLayer][selStartRow][selStartCol], selStartLayer);
        }
        drawNeighbourTile(selStartLayer, selStartRow, selStartCol, startX, startY, 0, 0);
        drawSideTile(selStartLayer, selStartRow, selStartCol, startX, startY, 0, 0);
        drawOverlapTile(selStartLayer + 1, selStartRow, selStartCol, startX, startY, 0, 0);
        setClipRect(endX, endY, 18, 21);
        screenGraphics.drawImage(backgroundBuffer, 0, 0, 0);
        tileTurnSprite.drawFrame(screenGraphics, remainingSteps, endX, endY, 0, 0, 0);
        if (remainingSteps == 0) {
            drawCellSprites(endX, endY,
                    tileFaces[selEndLayer][selEndRow][selEndCol], selEndLayer);
        }
        drawNeighbourTile(selEndLayer, selEndRow, selEndCol, endX, endY, 0, 0);
        drawSideTile(selEndLayer, selEndRow, selEndCol, endX, endY, 0, 0);
        drawOverlapTile(selEndLayer + 1, selEndRow, selEndCol, endX, endY, 0, 0);
        popClip();
    }

    /**
     * The two choice masks set yesSelected (undo) or clear it. Each branch returns, so the choice is
     * acted on only when a confirm key arrives in a later call.
     */
    public static final void handleUndoPrompt() {
        if ((pressedKeys & 0x1010) != 0) {
            yesSelected = true;
            needsRedraw = true;
            return;
        }
        if ((pressedKeys & 0x2040) != 0) {
            yesSelected = false;
            needsRedraw = true;
            return;
        }
        if ((pressedKeys & 0x14020) != 0) {
            if (yesSelected) {
                undoMove();
                // If undoMove found nothing, selStartLayer is still -1 and the prompt is only
                // repainted.
                if (selStartLayer != -1) {
                    playMusic(5);
                    startUndoAnimation();
                    setSubState(8);
                }
                statusRepaintMask = 31;
                needsRedraw = true;
            } else {
                // Giving up stores -1 as the current player's time. paintResults shows that as
                // N/A, and it never wins.
                playerTimes[currentPlayer()] = -1L;
                if (gameMode == 4 && !firstPlayerTurn) {
                    setSubState(12);
                } else {
                    loadStep = 0;
                    stopMusic();
                    loadLevel(currentLevel);
                    setSubState(5);
                }
                needsRedraw = true;
            }
            setSoftKeys(-1, -1);
        }
    }

    public static final void paintUndoPrompt() {
        if (needsRedraw) {
            pushClip();
            setClipRect(0, 10, 128, 107);
            screenGraphics.drawImage(backgroundBuffer, 0, 0, 0);
            popClip();
            setSoftKeys(-1, 5);
            needsRedraw = false;
        }
        drawChoicePanel(getText(51), getText(48), gameMode == 4 ? getText(207) : getText(49));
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
            menuSprite.drawFrame(screenGraphics, 2, 64, 63, 0, 0, 0);
            font.drawString(screenGraphics, getText(211), 64, 28, Graphics.VCENTER | Graphics.HCENTER);
            if (gameMode != 1) {
                screenGraphics.setColor(16703);
                screenGraphics.fillRect(12, 46, 104, 38);
                menuSprite.drawFrame(screenGraphics, 9, 64, 65, 0, 0, 0);
                font.drawString(screenGraphics, getText(208), 46, 41, Graphics.VCENTER | Graphics.HCENTER);
                font.drawString(screenGraphics, new StringBuffer().append(getText(208)).append(" 1").toString(), 46, 56, Graphics.VCENTER | Graphics.HCENTER);
                font.drawString(screenGraphics, new StringBuffer().append(getText(208)).append(" 2").toString(), 46, 74, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                font.drawString(screenGraphics, getText(52), 64, 63, Graphics.VCENTER | Graphics.HCENTER);
            }
            String winner = "";
            switch (gameMode) {
                case 3:
                    if (totalMoves[0] > totalMoves[1]) {
                        winner = formatMessage(getText(212), "1", "", "", "", "");
                    } else if (totalMoves[0] < totalMoves[1]) {
                        winner = formatMessage(getText(212), "2", "", "", "", "");
                    } else {
                        winner = getText(213);
                    }
                    font.drawString(screenGraphics, getText(226), 96, 41, Graphics.VCENTER | Graphics.HCENTER);
                    font.drawString(screenGraphics, new StringBuffer().append("").append(totalMoves[0]).toString(), 96, 56, Graphics.VCENTER | Graphics.HCENTER);
                    font.drawString(screenGraphics, new StringBuffer().append("").append(totalMoves[1]).toString(), 96, 74, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                case 4: {
                    // a time of -1 means the player gave up
                    if (playerTimes[0] != -1L && (playerTimes[1] == -1L || playerTimes[0] < playerTimes[1])) {
                        winner = formatMessage(getText(212), "1", "", "", "", "");
                    } else if (playerTimes[1] != -1L && (playerTimes[0] == -1L || playerTimes[1] < playerTimes[0])) {
                        winner = formatMessage(getText(212), "2", "", "", "", "");
                    } else {
                        winner = getText(213);
                    }
                    String timeOne = playerTimes[0] == -1L ? "N/A" : formatMillis(playerTimes[0]);
                    String timeTwo = playerTimes[1] == -1L ? "N/A" : formatMillis(playerTimes[1]);
                    font.drawString(screenGraphics, getText(227), 96, 41, Graphics.VCENTER | Graphics.HCENTER);
                    font.drawString(screenGraphics, new StringBuffer().append("").append(timeOne).toString(), 96, 56, Graphics.VCENTER | Graphics.HCENTER);
                    font.drawString(screenGraphics, new StringBuffer().append("").append(timeTwo).toString(), 96, 74, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                }
                default:
                    break;
            }
            font.drawString(screenGraphics, winner, 64, 90, Graphics.VCENTER | Graphics.HCENTER);
            statusRepaintMask = 31;
            needsRedraw = false;
        }
        // The prompt strip is refilled on every call, and the text is drawn only while blinkClock
        // % 20 is below 10. The text therefore shows for 10 ticks out of every 20.
        String prompt = getText(206);
        font.measureText(prompt);
        screenGraphics.setColor(16703);
        screenGraphics.fillRect(0, 97, 128, Sprite.lineHeight + 1);
        if (blinkClock % 20L < 10L) {
            font.drawString(screenGraphics, prompt, 64, 98, Graphics.HCENTER);
        }
    }

    /**
     * Builds the prompt texts for the coming round. In modes 3 and 4 the summary describes
     * activePlayer, which is read before firstPlayerTurn is toggled; nextPlayer is read after.
     */
    public static final void prepareRoundPrompt() {
        if (gameMode != 3 && gameMode != 4) {
            // runLevelsDone is shown 1-based.
            promptText = formatMessage(getText(209), new StringBuffer().append("").append(runLevelsDone + 1).toString(), "10", "", "", "");
        } else {
            activePlayer = currentPlayer();
            if (gameMode == 3) {
                // Counts of 0 or 1 take text 204, and larger counts take text 205.
                movesLabel = playerMoves[activePlayer] <= 1 ? getText(204) : getText(205);
                scoreLabel = totalMoves[activePlayer] <= 1 ? getText(204) : getText(205);
                roundSummary = formatMessage(getText(203), new StringBuffer().append("").append(playerMoves[activePlayer]).toString(), movesLabel,
                        new StringBuffer().append("").append(totalMoves[activePlayer]).toString(), scoreLabel, "");
            } else {
                roundSummary = formatMessage(getText(214), new StringBuffer().append("").append(activePlayer + 1).toString(),
                        new StringBuffer().append("").append(formatMillis(playerTimes[activePlayer])).toString(), "", "", "");
            }
            // The turn passes only once a round has started, so the first prompt names the player
            // who starts.
            if (roundStarted) {
                firstPlayerTurn = !firstPlayerTurn;
            }
            nextPlayer = currentPlayer();
            // Within this branch gameMode is 3 or 4, so this picks text 206 only in mode 4, while
            // tilesLeft is still 0.
            if (gameMode != 3 && tilesLeft == 0) {
                promptText = formatMessage(getText(206), new StringBuffer().append("").append(nextPlayer + 1).toString(), "", "", "", "");
            } else {
                promptText = formatMessage(getText(202), new StringBuffer().append("").append(nextPlayer + 1).toString(), "", "", "", "");
            }
        }
        // promptHeight is the measured text height; paintRoundPrompt clears promptHeight + 7
        // pixels for it.
        font.measureText(promptText);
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
                    resetTimer();
                    setCursorAnimation(0);
                    statusRepaintMask = 31;
                    setSubState(1);
                    break;
                case 3:
                    playerMoves[activePlayer] = 0;
                    clearSelection();
                    resetTimer();
                    setCursorAnimation(0);
                    statusRepaintMask = 31;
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
                    resetTimer();
                    setCursorAnimation(0);
                    statusRepaintMask = 31;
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
            pushClip();
            setClipRect(0, 10, 128, 107);
            screenGraphics.drawImage(backgroundBuffer, 0, 0, 0);
            if ((gameMode == 3 || gameMode == 4) && roundStarted) {
                drawDiagonalPattern();
                menuSprite.drawFrame(screenGraphics, 2, 64, 63, 0, 0, 0);
                String title = new StringBuffer().append(getText(208)).append(" ").append(activePlayer + 1).toString();
                font.drawString(screenGraphics, title, 64, 32, Graphics.TOP | Graphics.HCENTER);
                font.drawString(screenGraphics, roundSummary, 64, 52, Graphics.TOP | Graphics.HCENTER);
            }
            popClip();
            needsRedraw = false;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 83, 128, promptHeight + 7);
        if (blinkClock % 20L < 10L) {
            font.drawString(screenGraphics, promptText, 64, 85, Graphics.HCENTER);
        }
    }

    public static final void resetTutorial() {
        tutorialOfferDisabled = false;
        tutorialDeclines = 0;
        tutorialPage = 0;
        rememberedRegion = -1;
    }

    /**
     * Sets the demo board at a fixed origin of 10,20. The path arrays hold up to 100 entries, and
     * the fill calls return how many are used.
     */
    public static final void initTutorial() {
        tutorialOfferDisabled = true;
        clearMarkedCell();
        boardOriginX = 10;
        boardOriginY = 20;
        freeCells = new int[100];
        freeCellCount = collectFreeCells(freeCells);
        blockedCells = new int[100];
        blockedCellCount = collectBlockedCells(blockedCells);
        demoCellIndex = 0;
    }

    /**
     * Applies the side effects of the tutorial step just entered. hintTiles entries 0 to 2 address
     * one tile and entries 5 to 7 the other.
     */
    public static final void applyTutorialStep() {
        switch (tutorialPage) {
            case 0:
                switch (tutorialStep) {
                    case 1:
                        renderTutorialBoard(1);
                        break;
                    case 2:
                        demoCellIndex = 5;
                        prepareBounceDemo();
                        liftDemoTile();
                        break;
                    case 3:
                        prepareSlideDemo();
                        break;
                    case 4:
                        dropDemoTile();
                        clearMarkedCell();
                        renderTutorialBoard(2);
                        break;
                    case 5:
                        renderTutorialBoard(0);
                        blinkClock = 0L;
                        cursorPixelX = boardOriginX + 7;
                        cursorPixelY = boardOriginY + 8;
                        cursorSlideStep = 0;
                        cursorSlideFrame = 0;
                        break;
                    case 6:
                        cursorPixelX = boardOriginX + 7;
                        cursorPixelY = boardOriginY + 8;
                        pickTileUnderCursor();
                        setSelectedTile(0, 0, 0);
                        selectedTileImage = null;
                        setCursorAnimation(1);
                        break;
                    case 7:
                        setSelectedTile(-1, -1, -1);
                        // When the remembered tile is no longer available, hints are stepped until
                        // the first tile is not special. Page 6, step 3 below searches for the
                        // opposite.
                        if (!isTileFree(tutorialLayer, tutorialRow, tutorialCol)) {
                            do {
                                pickHintCandidates();
                            } while (isInRegion(tileFaces[hintTiles[0]][hintTiles[1]][hintTiles[2]]));
                        }
                        tutorialLayer = hintTiles[0];
                        tutorialRow = hintTiles[1];
                        tutorialCol = hintTiles[2];
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                // The path arrays are released here and the collector is given a turn.
                freeCells = null;
                blockedCells = null;
                System.gc();
                Thread.yield();
                tutorialLayer = hintTiles[5];
                tutorialRow = hintTiles[6];
                tutorialCol = hintTiles[7];
                return;
            case 4:
            case 5:
            case 10:
            case 11:
                setSelectedTile(-1, -1, -1);
                selectedTileImage = null;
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
                    renderTutorialBoard(3);
                    return;
                }
                if (tutorialStep == 3) {
                    renderTutorialBoard(0);
                    if (!isTileFree(tutorialLayer, tutorialRow, tutorialCol)) {
                        do {
                            pickHintCandidates();
                        } while (!isInRegion(tileFaces[hintTiles[0]][hintTiles[1]][hintTiles[2]]));
                    }
                    tutorialLayer = hintTiles[0];
                    tutorialRow = hintTiles[1];
                    tutorialCol = hintTiles[2];
                    return;
                }
                break;
            case 7:
                tutorialLayer = hintTiles[5];
                tutorialRow = hintTiles[6];
                tutorialCol = hintTiles[7];
                break;
            default:
                break;
        }
    }

    public static final void updateTutorialDemo() {
        if (tutorialPage == 0) {
            switch (tutorialStep) {
                case 2:
                    slideY += liftedTileDy;
                    // The banner moves vertically and reverses at 0 and at -10 or below.
                    if (slideY <= -10 || slideY == 0) {
                        liftedTileDy = -liftedTileDy;
                    }
                    break;
                case 3:
                    slideX += liftedTileDx;
                    // Reverses at a distance of 18 either side. The reversal at 0 happens only
                    // when neighbourBlocked is set.
                    if (Math.abs(slideX) >= 18 || (slideX == 0)) {
                        if (neighbourBlocked) {
                            liftedTileDx = -liftedTileDx;
                        } else if (Math.abs(slideX) >= 18) {
                            liftedTileDx = -liftedTileDx;
                        }
                    }
                    break;
                case 5:
                    // the cursor slides right, down, left and up in turn, speeding up each leg
                    if (cursorSlideFrame == 0
                            || cursorSlideFrame == 25
                            || cursorSlideFrame == 50
                            || cursorSlideFrame == 75) {
                        cursorSlideStep = 0;
                    }
                    // Legs start at frames 0, 25, 50 and 75, and each start resets the step size.
                    // Within a leg, the cursor moves only on the odd frames of its first 16, and
                    // the step grows by one per move, capped at 10. Example: frames 1 to 15 give
                    // steps 1 to 8, which is 36 pixels. Each later leg also moves 36, so the
                    // cursor ends where it began.
                    if (((cursorSlideFrame % 2) != 0)) {
                        if (cursorSlideFrame <= 15) {
                            cursorSlideStep = (cursorSlideStep < 10) ? cursorSlideStep + 1 : 10;
                            cursorPixelX += cursorSlideStep;
                        } else {
                            if (cursorSlideFrame >= 25
                                    && cursorSlideFrame <= 40) {
                                cursorSlideStep = (cursorSlideStep < 10) ? cursorSlideStep + 1 : 10;
                                cursorPixelY += cursorSlideStep;
                            } else {
                                if (cursorSlideFrame >= 50
                                        && cursorSlideFrame <= 65) {
                                    cursorSlideStep = (cursorSlideStep < 10) ? cursorSlideStep + 1 : 10;
                                    cursorPixelX -= cursorSlideStep;
                                } else {
                                    if (cursorSlideFrame >= 75
                                            && cursorSlideFrame <= 90) {
                                        cursorSlideStep = (cursorSlideStep < 10) ? cursorSlideStep + 1
                                                : 10;
                                        cursorPixelY -= cursorSlideStep;
                                    }
                                }
                            }
                        }
                        pickTileUnderCursor();
                    }
                    cursorSlideFrame++;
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
    public static final void openGuideMessage(int option) {
        guideSprite.startAnimation(0, 64, 63);
        guidePhase = 4;
        if (option != -1) {
            clearMarkedCell();
            tutorialStep = option;
        }
        if (tutorialMode) {
            guideText = getText(labelOffsets[tutorialPage] + tutorialStep);
        } else {
            guideText = formatMessage(getText(111), getText(112
                    + regionIndexOf(tileFaces[curLayer][curRow][curCol])), "",
                    "", "", "");
        }
        applyTutorialStep();
        showMessage(guideText);
    }

    /**
     * guidePhase 4 waits for the opening animation, 1 takes input, and 5 waits for the closing
     * animation before entering exitSubState.
     */
    public static final void updateGuideMessage() {
        guideSprite.update();
        switch (guidePhase) {
            case 1:
                if ((pressedKeys & 0x14020) != 0) {
                    // Outside guided mode the limit is 1, so a confirm always closes the message.
                    int limit = 1;
                    if (tutorialMode) {
                        limit = stepCounts[tutorialPage];
                    }
                    if (tutorialStep < (limit - 1)) {
                        // On page 12, step 1, with yesSelected set, the sub-state changes to 5 and the
                        // step still advances below.
                        if (tutorialPage == 12 && tutorialStep == 1 && yesSelected) {
                            stopMusic();
                            loadStep = 0;
                            setSoftKeys(-1, -1);
                            setSubState(5);
                        }
                        tutorialStep++;
                        guideSprite.startAnimation(8, 64, 63);
                        guideText = getText(labelOffsets[tutorialPage]
                                + tutorialStep);
                        applyTutorialStep();
                        showMessage(guideText);
                    } else if (tutorialMode && tutorialPage == 12 && tutorialStep == 2
                            && !yesSelected) {
                        guidePhase = 3;
                        if (stateAfterTutorial != 6) {
                            endTutorial();
                        } else {
                            savedMenuId = -1;
                            previousItem = -1;
                            playMusic(7);
                        }
                        setSoftKeys(-1, -1);
                        setGameState(stateAfterTutorial);
                    } else {
                        // With showRegionTips set, the first closing remembers the selected tile's
                        // region, and the next closing clears tracking instead.
                        if (showRegionTips) {
                            if (rememberedRegion == -1) {
                                rememberedRegion = regionIndexOf(tileFaces[selLayer][selRow][selCol]);
                            } else {
                                showRegionTips = false;
                            }
                        }
                        guideSprite.startAnimation(1, 64, 63);
                        guidePhase = 5;
                    }
                } else if (((pressedKeys & 0x8000) != 0)
                        && tutorialMode && tutorialPage < 12) {
                    // Back leaves guided mode early only on pages before 12. The next state comes
                    // from stateAfterTutorial, and stateAfterTutorial 6 takes its own path.
                    guidePhase = 3;
                    if (stateAfterTutorial != 6) {
                        endTutorial();
                        stopMusic();
                    } else {
                        savedMenuId = -1;
                        previousItem = -1;
                        playMusic(7);
                    }
                    setSoftKeys(-1, -1);
                    setGameState(stateAfterTutorial);
                } else if ((((pressedKeys & 0x1010) != 0) || ((pressedKeys & 0x2040) != 0))
                        && tutorialMode && tutorialPage == 12 && tutorialStep == 1) {
                    yesSelected = !yesSelected;
                } else {
                    scrollMessage();
                }
                if (tutorialMode) {
                    updateTutorialDemo();
                }
                // While guideSprite is not playing, every frame requests a redraw.
                if (!guideSprite.playing) {
                    needsRedraw = true;
                }
                break;
            case 4:
                if (!guideSprite.playing) {
                    guidePhase = 1;
                }
                break;
            case 5:
                if (!guideSprite.playing) {
                    setSubState(exitSubState);
                }
                break;
            default:
                break;
        }
    }

    public static final void paintGuideMessage() {
        pushClip();
        setClipRect(0, 0, 128, 127);
        // The cached board is copied only when it changed or the layer animation is running.
        if (needsRedraw || guideSprite.playing) {
            screenGraphics.drawImage(backgroundBuffer, 0, 0, 0);
            pushClip();
            drawStatus();
            drawTimer();
            popClip();            
        }
        drawBoardOverlay();
        
        if(tutorialMode && tutorialPage==0){
        	// Columns 2–3 draw the lifted tile at its saved position plus the slide offset.
        	// Columns 5–6 draw the pause overlay instead.
        	if(tutorialStep==2||tutorialStep==3){
                tileSprite.drawFrame(screenGraphics, 5, liftedX+slideX, liftedY + slideY, 0, 0);
        		drawTileFace(liftedX +slideX, liftedY+slideY,tileFaces[tutorialLayer][tutorialRow][tutorialCol]);
        		pushClip();
        		drawNeighbourTile(tutorialLayer, tutorialRow, tutorialCol, liftedX+slideX, liftedY + slideY, 0, 0);
        		drawSideTile(tutorialLayer, tutorialRow, tutorialCol, liftedX+slideX, liftedY + slideY, 0, 0);
        		drawOverlapTile(tutorialLayer+1, tutorialRow, tutorialCol, liftedX, liftedY+2, 0, 0);        		
        		popClip();
            }else if(tutorialStep==5||tutorialStep==6){
                drawCursor();
            }

        }
        

        if (guideSprite.playing) {
            guideSprite.paint(0, 0);
        } else if (needsRedraw||regionHintShown) {
            guideSprite.drawFrame(screenGraphics, 22, 64, 63, 0, 0, 0);
        }

        if (guidePhase == 1) {
            if (tutorialMode && tutorialPage == 12 && tutorialStep == 1) {
                drawPromptPanel(guideText, true,-2);
            } else {
                showMessage(guideText);
            }
            // Highlight 6 appears only while moving on pages below 12.
            setSoftKeys(tutorialMode && tutorialPage < 12 ? 6 : -1, 4);
        } else {
            setSoftKeys(-1, -1);
        }

        popClip();
        needsRedraw = false;
    }

    // takes the selected tile out of the map and redraws the board without it
    public static final void liftDemoTile() {
        // Must run first: tileToPixel and the tileMap access below use the cell it loads.
        loadCurrentCell();
        tileToPixel(tutorialLayer,tutorialRow,tutorialCol,tilePixel);
        // tilePixel receives the pixel position in its first two slots.
        liftedX=tilePixel[0];
        liftedY=tilePixel[1];
        // The tile is saved before the cell is set to -1. dropDemoTile writes it back to the same
        // cell, so the cell indices must not change between the two calls.
        liftedTile=tileMap[tutorialLayer][tutorialRow][tutorialCol];
        // -1 marks an empty cell, so the rebuilt board leaves this one out.
        tileMap[tutorialLayer][tutorialRow][tutorialCol]=-1;
        renderTutorialBoard(1);
    }

    public static final void dropDemoTile() {
        // Restores the tile saved by liftDemoTile into the cell still held in
        // tutorialLayer/tutorialRow/tutorialCol.
        tileMap[tutorialLayer][tutorialRow][tutorialCol]=liftedTile;
        tileToPixel(tutorialLayer,tutorialRow,tutorialCol,tilePixel);
        redrawCells(tutorialLayer, tutorialRow, tutorialCol, tilePixel[0], tilePixel[1],-1, -1,-1, -1,-1);
    }

    public static final void prepareSlideDemo() {
        // isValidRow is checked before each neighbour access so the index stays inside the row.
        // The sign of liftedTileDx points away from the occupied neighbour: +2 when the lower index
        // is taken, -2 when only the higher one is.
        if((isValidRow(tutorialCol-1)&&tileMap[tutorialLayer][tutorialRow][tutorialCol - 1]!=-1)){
            neighbourBlocked =true;
            liftedTileDx = 2;
        }else if(isValidRow(tutorialCol+1)&&tileMap[tutorialLayer][tutorialRow][tutorialCol + 1]!=-1){
            neighbourBlocked =true;
            liftedTileDx = -2;
        }else{
            neighbourBlocked =false;
            liftedTileDx = 2;
        }
        slideX=0;
        slideY=0;
        liftedTileDy = 0;
    }

    public static final void prepareBounceDemo() {
        slideX=0;
        liftedTileDx = 0;
        slideY=0;
        // Vertical-only motion: horizontal step 0, vertical step -2.
        liftedTileDy = -2;
    }    

    public static final void loadCurrentCell() {
        tileCell = cellCoords(freeCells[demoCellIndex]);
        tutorialLayer=tileCell[0];
        tutorialRow=tileCell[1];
        tutorialCol=tileCell[2];
    }

    public static final void clearMarkedCell() {
    	// -1 in all three indices means no cell is selected.
    	tutorialLayer=-1;
        tutorialRow=-1;
        tutorialCol=-1;
    }

    // redraws the board into the off-screen buffer; mode 1-3 highlight the path, the second path or region tiles
    public static final void renderTutorialBoard(int i) {
        Graphics g2 = screenGraphics;
        // Helpers draw through the static screenGraphics, so it is pointed at the off-screen image
        // and restored at the end. Adding an early return would leave later drawing aimed at
        // backgroundBuffer.
        screenGraphics = backgroundBuffer.getGraphics();

        pushClip();
        // Clip keeps rows 0–9 and 117–126 of the buffer unchanged.
        setClipRect(0, 10, 128, 107);

        drawBackground(false);

        if (i==0) {
            redrawTiles();
        } else {
            int[] pos = new int[2];
            // Board is layerCount layers of 5 rows by 7 columns.
            for (int layer = 0; layer < layerCount; layer++) {
                for (int row = 0; row < 5; row++) {
                    for (int col = 0; col < 7; col++) {
                        if (tileMap[layer][row][col] != -1) {
                            tileToPixel(layer, row, col, pos);
                            boolean drawn = false;
                            int blockIdx = cellIndex(layer,row,col);

                            switch (i) {
                                case 1:
                                    if (arrayContains(freeCells, freeCellCount,blockIdx )) {
                                        tileSprite.drawFrame(screenGraphics, 5, pos[0], pos[1], 0, 0);
                                        drawn = true;
                                    }
                                    break;
                                case 2:
                                 	if (arrayContains(blockedCells, blockedCellCount,blockIdx)) {
                                        tileSprite.drawFrame(screenGraphics, 6, pos[0], pos[1], 0, 0);
                                        drawn = true;
                                    }
                                    break;
                                case 3:
                                    if (isInRegion(tileFaces[layer][row][col])) {
                                        tileSprite.drawFrame(screenGraphics, 7, pos[0], pos[1], 0, 0);
                                        drawn = true;
                                    }
                                    break;
                            }

                            // Tiles not highlighted by the mode use frame 3 plus their layer.
                            if (!drawn) tileSprite.drawFrame(screenGraphics, 3+layer, pos[0], pos[1], 0, 0);
                            drawTileFace(pos[0], pos[1], tileFaces[layer][row][col]);
                        }
                    }
                }
            }
        }

        popClip();
        screenGraphics = g2;
        System.gc();
        Thread.yield();
    }
    
    public static final void endTutorial() {
        freeImages();
        freeSprites();
        screenReady = false;
        needsRedraw = true;
        tutorialMode = false;
        showRegionTips =true;
        // Difficulty 13 selects game mode 0. Every other value selects mode 2.
        gameMode=stateAfterTutorial==13?0:2;
    }

    public static final void loadPreviewStep() {
        // One step per call, so loading is spread over frames with the progress bar updated in
        // between.
        switch (loadStep) {
            case 0:
                stopMusic();
                // The splash buffer is released before the preview sprite loads, then recreated in
                // step 2.
                backgroundBuffer = null;
                System.gc();
                Thread.yield();
                break;
            case 1:
            	loadResourceEntry("/11", 2);
                previewSprite = new Sprite();
                previewSprite.load(resourceEntry, 0);
                previewSprite.loadImage("/preview.png");
                clearResourceEntry();     
                break;
            case 2:
                backgroundBuffer = Image.createImage(128, 127);
                // Remembers the slot shown on entry. Going back restores it, and loadTileSetStep
                // reloads tiles only when the slot differs.
                loadedTileSet = tileSet;
                break;
        }
        loadStep++;
        refreshProgress();
    }

    // 0x1000/0x10: up, 0x2000/0x40: down, 0x8000: back, 0x14020: select
    public static final void updateTileSetScreen() {
        // Until loadStep reaches screenLoadSteps, each call does one loading step. The first call
        // after that arms the screen once.
        if (!screenReady && loadStep < screenLoadSteps) {
            loadPreviewStep();
        } else if (!screenReady) {
            setSoftKeys(6, 0);
            needsRedraw = true;
            screenReady = true;
        } else if (loadingTileSet) {
            loadTileSetStep();
        } else if ((pressedKeys & 0x1000) != 0 || (pressedKeys & 0x10) != 0) {
            tileSet--;
            // Slots wrap around within 0–3.
            if (tileSet < 0) tileSet = 3;
            needsRedraw = true;
        } else if ((pressedKeys & 0x2000) != 0 || (pressedKeys & 0x40) != 0) {
            tileSet++;
            if (tileSet == 4) tileSet = 0;
            needsRedraw = true;
        } else if ((pressedKeys & 0x8000) != 0) {
            previewSprite = null;
            System.gc();
            Thread.yield();
            backgroundBuffer = Image.createImage(128, 127);
            boardDirty = true;
            interfaceDirty = true;
            needsRedraw = true;
            statusRepaintMask = 31;
            currentTileDirty = true;
            // Back discards the browsed slot and returns to the one the screen opened with.
            tileSet = loadedTileSet;
            setSoftKeys(-1, -1);
            setSubState(returnScreen);
        } else if ((pressedKeys & 0x14020) != 0) {
            // Locked chapters ignore select.
            if (!unlockedTilesets[tileSet]) return;
            hintImagesDirty = true;
            // Restarts the step counter. loadingTileSet sends the next calls to loadTileSetStep.
            loadStep = 0;
            loadingTileSet = true;
            currentTileDirty = true;
            setSoftKeys(-1, -1);
        }
    }

    public static final void paintTileSetScreen() {
        if (screenReady && !loadingTileSet) {
            if (needsRedraw) {
                Graphics g2 = screenGraphics;
                screenGraphics = backgroundBuffer.getGraphics();
                menuSprite.drawFrame(screenGraphics, 3, 64, 63, 0, 0, 0);
                menuSprite.drawFrame(screenGraphics, 4, 64, 63, 0, 0, 0);
                font.drawString(screenGraphics, getText(155), 64, 44, Graphics.TOP | Graphics.HCENTER);

                if(!unlockedTilesets[tileSet]){
                	miscSprite.drawFrame(screenGraphics, 15,23, 70, 0, Graphics.VCENTER | Graphics.HCENTER);                	
                }else{
                    pushClip();
                    setClipRect(14, 60, 16, 21);
    				drawEmptyCell(14, 60);
                    
                	previewSprite.drawFrame(screenGraphics, 0+tileSet, 22, 71, 0, Graphics.VCENTER | Graphics.HCENTER);   
                	popClip();
                }
                tileSetName=getText(156 + tileSet);
                               	
                font.drawString(screenGraphics, tileSetName, 53, 75, Graphics.VCENTER | Graphics.LEFT);

                screenGraphics = g2;       
                needsRedraw = false;
            }

            screenGraphics.drawImage(backgroundBuffer, 0, 0, 0);

            // Must run before the arrows: it sets Sprite.textWidth, which places the right
            // arrow.
            font.measureText(tileSetName);
            // 5 on five frames out of six and 4 on the sixth, so the arrows twitch 1 px inward.
            arrowOffset = ((blinkClock % 6) < 5L ? 1 : 0) + 4;

        	miscSprite.drawFrame(screenGraphics, 9, 50-arrowOffset, 74, 0,Graphics.VCENTER|Graphics.RIGHT);
 			
        	miscSprite.drawFrame(screenGraphics, 10, 50+Sprite.textWidth+arrowOffset, 74, 0,Graphics.VCENTER|Graphics.LEFT);
        }
    }

    public static final void loadTileSetStep() {
        switch (loadStep) {
            case 0:
                previewSprite = null;
                // Tiles are kept when the chosen slot is the one already loaded.
                if (tileSet != loadedTileSet) tilesetSprite = null;
                System.gc();
                Thread.yield();
                break;
            case 1:
                // The shared tile sprite is loaded only once and kept across chapters.
                if (tileSprite == null) {
                    loadResourceIndex("/8");
                    tileSprite = new Sprite();
                    tileSprite.load(getResourceData(0), 0);
                    tileSprite.loadImage("/tile.png");
                    clearResources();
                }

                if (tileSet != loadedTileSet) {
                    // One resource index per slot, e.g. slot 2 reads "/6".
                    loadResourceIndex("/" + (4 + tileSet));
                    tilesetSprite = new Sprite();
                    // tilesetDataEntries is all zeros, so entry 0 is used for every slot.
                    tilesetSprite.load(getResourceData(tilesetDataEntries[tileSet]), 0);

                    tilesetSprite.loadImage("/" + tilesetFiles[tileSet]);
                    clearResources();
                }
                break;
            case 2:
                backgroundBuffer = Image.createImage(128, 127);

                boardDirty = true;
                interfaceDirty = true;
                statusRepaintMask = 31;
                break;
        }
        loadStep++;
        refreshProgress();
        // Tested with ==, so the counter has to hit screenLoadSteps exactly. Steps above 2 only count.
        if (loadStep == screenLoadSteps) {
            loadingTileSet = false;
            needsRedraw = true;
            setSubState(returnScreen);
        }
    }

    public static final void updateInGameHelp() {
        renderHelp();
    }

    public final void run() {
        blinkClock = 0;
        long lastGc = 0L;
        while (gameState != 3) {
            Thread.yield();
            if (saveRequested) {
                saveRequested = false;
                saveProgress();
            }

            if (loadRequested) {
                loadRequested = false;
                loadProgress();
                try {
                    // If opening fails the exception is ignored and recordStore keeps its previous
                    // value.
                    recordStore = RecordStore.openRecordStore("PMJRS", true);
                } catch (Exception e) {
                }
            }

            // While exit is pending, the loop only yields and draws no frames. interrupted is cleared
            // on the first pass, so music is stopped once.
            if (suspended) {
                if (interrupted) {
                    interrupted = false;
                    stopMusic();
                    wasInterrupted = true;
                }
                continue;
            }

            long frameStart = System.currentTimeMillis();
            if (inputResetRequested) {
                inputResetRequested = false;
                resetInput();
            }

            blinkClock++;
            updateFrame(screenGraphics);
            repaint();
            serviceRepaints();

            // a few states run at a shorter frame time
            if (gameState == 1 || gameState == 4 || gameState == 0) {
                while (System.currentTimeMillis() - frameStart < 20) {
                    Thread.yield();
                }
            } else {
                while (System.currentTimeMillis() - frameStart < 40) {
                    Thread.yield();
                }
            }

            // Forces a collection at most once every 3 s of wall time.
            if (System.currentTimeMillis() - lastGc > 3000) {
                lastGc = System.currentTimeMillis();
                System.gc();
                Thread.yield();
            }

            // Adds a fixed 40 per loop pass, not the measured time.
            uptimeMillis += 40;
        }

        try {
            // Any exception here is ignored, including a null store, so destroyApp is always
            // reached.
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
        }
        System.gc();
        Thread.yield();
        GloftPMHJ.instance.destroyApp(true);
    }

    public final void updateFrame(Graphics g) {
        // Both this and paint() count cooldown down, and each loop pass runs one update and one
        // paint, so it drops by 2 per pass. It never goes below 0.
        cooldown = cooldown > 0 ? cooldown - 1 : cooldown;

        switch (gameState) {        
            case 0:
                loadResourceStage();
                // Loading ends once loadStep passes barSegments. The loading image is then freed and
                // the title prompt starts with yesSelected set to true.
                if (loadStep > barSegments) {
                    setGameState(4);
                    setSoftKeys(-1,5);
                    needsRedraw = true;
                    loadingImage = null;
                    soundOn = true;
                    yesSelected = true;
                    System.gc();
                    Thread.yield();
                    return;
                }
                break;
            case 1:
                updateMainMenu();
                return;
            case 2:
                updateScreen();
                return;
            case 9:
                updateLevelSelect();
                return;
            case 10:
                updateChapterStory();
                return;
            case 12:
                updateStats();
                return;
            case 13:
                updateSetup();
                return;
            case 15:
            	updateAbout();              
                break;
        }
    }

    public final void paint(Graphics g) {
        // Auto-repeat: while a key is held, its flag is added to releasedKeys every 200 ms and repeatCount
        // counts the repeats.
        if (heldKey != 0 && System.currentTimeMillis() - lastKeyTime >= 200) {
            repeatKeys |= keyToFlag(Math.abs(heldKey));
            lastKeyTime = System.currentTimeMillis();
            repeatCount++;
        }

        // Second decrement per pass. See updateFrame.
        cooldown = cooldown > 0 ? cooldown - 1 : cooldown;
        // keys newly pressed and newly released since the last frame
        pressedKeys = ~previousKeys & currentKeys;
        releasedKeys = previousKeys & ~currentKeys;

        // A release ends auto-repeat. The repeat flags are cleared and that release is not
        // reported as an event.
        if (releasedKeys != 0 && repeatKeys != 0) {
            repeatKeys = 0;
            releasedKeys = 0;
        }

        // The snapshot is taken only after both diffs, so a press or release is seen for exactly
        // one frame.
        previousKeys = currentKeys;

        try {
            // Binds the back buffer's graphics on first use.
            if (screenGraphics == null) {
                screenGraphics = backBuffer.getGraphics();
            }

            switch (gameState) {     
                case 0:
                	// startTime 0 (set by state 5) forces the first loading-screen draw.
                	if(startTime==0||needsRedraw){
			        	clearScreen();
                        screenGraphics.drawImage(loadingImage, 64, 63, Graphics.HCENTER | Graphics.VCENTER);
                        needsRedraw = false;
                	}
                    drawProgressBar();
                    break;
                case 1:
                    paintMenu();
                    break;
                case 2:
                    renderScreen();
                    break;
                case 4:
					int keyFlags = (pressedKeys & 0x14020);
		            if (keyFlags != 0) {
		                // The left/right choice made on this screen becomes the sound option.
		                soundOn =yesSelected;
		                setGameState(8);
		                needsRedraw = true;
		                playMusic(7);
		                return;            	
		            }
		            if ((pressedKeys & 0x1000) != 0 || (pressedKeys & 0x10) != 0) {
		                yesSelected = true;
		            } else if ((pressedKeys & 0x2000) != 0 || (pressedKeys & 0x40) != 0) {
		                yesSelected = false;
		            }  

                	screenGraphics.drawImage(titleImage, 0, 0, 0);
                	drawPromptPanel(getText(43),true,-2);
                	break;
                case 5:
                        setClipRect(0, 0, 128, 127);
                        startTime = 0;

                        loadResourceEntry("/1", 0);
                        // Loading and title images are entries 0 and 1 of blob "/1". Each blob is
                        // cleared right after its image is built.
                        loadingImage = Image.createImage(resourceEntry, 0, resourceEntry.length);
                        clearResourceEntry();

                        loadResourceEntry("/1", 1);
                        titleImage = Image.createImage(resourceEntry, 0, resourceEntry.length);
                        clearResourceEntry();

                        setGameState(0);
                        setSoftKeys(-1, -1);
                    break;

                case 6:
                    freeImages();
                    freeSprites();
                    dealSaved = false;
                    tutorialMode = false;
                    showRegionTips =false;
                    // savedMenuId -1 (set when coming from the title) starts the menu at the top.
                    // Otherwise the previous menu and position are restored.
                    if (savedMenuId != -1) {
                        menuId = savedMenuId;
                        menuIndex = savedMenuIndex;
                        previousItem = -1;
                        guidePhase = 3;
                    } else {
                        menuId = 0;
                        menuIndex = 0;
                    }
            		
                    guideSprite.playing = false;
                    updateGuideText();
                    needsRedraw = true;
                    setGameState(1);
                    break;

                case 7:    
                menuBuffer = null;
                System.gc();
                Thread.yield();
                needsRedraw = true;
                  stopMusic();
                  setGameState(STATE_PLAYING);
                  setSubState(5);
                    break;              

                case 8:    
                	 if (pressedKeys != 0) {
                         // Any key leaves the title. The title image is freed and the menu opens
                         // at its first entry.
                         titleImage = null;
                         System.gc();
                         Thread.yield();
                         guidePhase = 0;
                         updateGuideText();
                         blinkClock = 0;
                         savedMenuId = -1;
                         savedMenuIndex = -1;
                         setGameState(6);
                         return;
                     }

                     if (needsRedraw) {
                         setSoftKeys(-1, -1);
                         screenGraphics.drawImage(titleImage, 0, 0, 0);
                         titleBlinkTick = 0;
                         needsRedraw = false;
                     }

                     // blink the prompt line
                     if ((titleBlinkTick % 6) == 0) {
                         pushClip();
                         setClipRect(0, 92, 128, 7);
                         screenGraphics.setColor(0);
                         screenGraphics.fillRect(0, 92, 128, 7);
                         font.drawString(screenGraphics, getText(45), 64, 92, Graphics.HCENTER);
                         popClip();
                     }

                     if ((titleBlinkTick % 12) == 0) {
                         pushClip();
                         setClipRect(0, 92, 128, 7);
                         screenGraphics.drawImage(titleImage, 0, 0, 0);
                         popClip();
                     }

                     titleBlinkTick++;
                    break;                  

                case 9:
                    renderLevelSelect();
                    break      ;

                case 10:
                    renderChapterStory();
                    break;    
                case 12:
                    renderStats();
                    break            ;
                case 13:
                    renderSetup();
                    break            ;     

                case 14:
                    renderHelp();
                    break         ;   
                case 15:
                    renderAbout();
                    break  ;        
            }

            drawSoftKeys();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The catch above swallows any exception from state code, so the back buffer is still
        // shown, possibly half drawn.
        g.drawImage(backBuffer, 0, 0, 0);

        // When lastKeyCode is 6 or 7 (either sign), a release is delivered right after the frame is
        // shown, so those keys last one frame.
        if (Math.abs(lastKeyCode) == 6) {
            keyReleased(6);
        }
        if (Math.abs(lastKeyCode) == 7) {
            keyReleased(7);
        }
    }

    static final void updateScreen() {
        // Screen changes requested by setSubState take effect here, one update late.
        if (currentScreen != nextScreen) {
        	currentScreen = nextScreen;
        }
        // 0x10000 opens the in-game menu only when idle. Menu 5 is used in mode 2 or while a card
        // is being moved, menu 4 otherwise.
        if ((pressedKeys & 0x10000) != 0 && isIdle()) {
            needsRedraw = true;
            selectionDirty = true;
        	returnScreen = currentScreen;
            if(gameMode!=2&&!tutorialMode){
	            menuId = 4;
            }else{
	            menuId = 5;
            }
        	menuIndex = 16;
            previousItem = -1;            	
            
            buildMenuLabels();
            setSubState(SCREEN_PAUSE_MENU);
            return;
        }

        // Back opens menu 6 only from screen 1, outside mode 3, and outside the tutorial and
        // with no message open.
        if ((pressedKeys & 0x8000) != 0 && currentScreen == 1 && gameMode!= 3 && currentScreen!=14 && !tutorialMode && !messageOpen) {
            buildMenuLabels();

            needsRedraw = true;
            selectionDirty = true;
        	returnScreen = currentScreen;

            menuId = 6;
        	menuIndex = 23;
            previousItem = -1;       
        	
            setSubState(SCREEN_ACTIONS_MENU);
            return;
        }

        switch (currentScreen) {
            case 0:
                updateFlyIn();
                break;
            case 1:
                updatePlay();
                break ;
            case 2:
                updateMatchAnimation();
                break;
            case 3:
                updateLoseScreen();
                break;
            case 4:
                updateWinSequence();
                break           ;
            case 5:
                runLoadingStep();
                break            ;
            case 6:
                updatePauseMenu();
                break            ;
            case 7:
            	updateShuffleReveal();
	            break        ;
            case 8:
	            updateUndoAnimation();
	            break         ;
            case 9:
                updateActionsMenu();
                break        ;
            case 10:
            	handleUndoPrompt();
	            break     ;
            case 12:
                handleResultInput();
                break      ;
            case 13:
                handleRoundPrompt();
                break    ;
            case 14:
                updateGuideMessage();
                break       ;
            case 15:
                updateTileSetScreen();
	            break     ;
            case 16:
                updateInGameHelp();
                break            ;
        }

        if (currentScreen == 1 && !miscSprite.playing) {
            arrowAnimTicks++;
            // About 1 s at the 20 ms frame time screen 1 uses. Counting only runs while the arrow
            // animation is not playing.
            if (arrowAnimTicks >= 50) {
                arrowAnimTicks = 0;
                miscSprite.startAnimation(0, 128, 127);
            }
        }
    }
    
    public static final void renderScreen() {
    	// updateScreen copies nextScreen into currentScreen before it dispatches. A sub-state
    	// change made during an update is therefore not painted until the next update applies it.
    	if(gameState != STATE_PLAYING||nextScreen != currentScreen) return;
    	
    	if (boardDirty) {
            currentTileShown = false;
            selectedTileShown = false;
            rebuildBoardImage();
            freePairs = countPairCombinations();
        }
        // Draws the frame into the off-screen splash once, then clears the flag.
        if (interfaceDirty) {
        	Graphics g2 = screenGraphics;
        	screenGraphics = backgroundBuffer.getGraphics();
            loadInterface();
        	drawHudFrame();
            unloadInterface();
            screenGraphics = g2;
            interfaceDirty = false;
        }
        switch (currentScreen) {
            case 0:
                paintFlyIn();
                break;
            case 1:
                paintPlay();
	            break;
            case 2:
                paintMatchAnimation();
                break;
            case 3:
                paintLoseScreen();
                break;
            case 4:
                paintWinSequence();
	            break;
            case 5:
                paintLevelLoading();
                break;
            case 6:
            	paintPauseMenu();
	            break ;
            case 7:
                paintShuffleReveal();
                break;
            case 8:
                paintUndoAnimation();
                break;
            case 9:
                paintActionsMenu();
                break;
            case 10:
                paintUndoPrompt();
                break;
            case 12:
                paintResults();
                break;
            case 13:
                paintRoundPrompt();
                break;
            case 14:
                paintGuideMessage();
                break;
            case 15:
                paintTileSetScreen();
                break;
        }
        
		// Screen 1 overlay: the search phase draws for searchStep 2 or 3, the pause overlay
		// otherwise.
		if(currentScreen==1&&!messageOpen){
            if (searchStep == 2|| searchStep == 3) {
                drawIdleCursor();
            } else {
                drawCursor();
            }
        }
        if(statusRepaintMask!=0){
            drawStatus();
            drawTimer();
        }

        if (isIdle()) {
        	if(currentScreen!=12&&currentScreen!=13&&currentScreen!=3&&currentScreen!=4){
        		drawTimer();        		
        	}
        	miscSprite.drawFrame(screenGraphics, 13, 117, 120, 0, 0);
        }
        // boardDirty forces one board rebuild and pair count on the first render after it is set,
        // then is cleared here.
        boardDirty = false;
        needsRedraw = false;
    }

    public static final void loadLevelSelectStep() {
        switch (loadStep) {
            case 0:
            	currentLevel=storyLevel;
            	// 8 levels per page, e.g. currentLevel 13 gives page 1.
            	storyPage=currentLevel/8;
                // skip ahead when the next level on the same page is unlocked but not yet played
                if(storyLevel<31&&storyLevel+1!=(storyPage+1)*8&&clearCounts[storyLevel]==1 && unlockedLevels[storyLevel+1] && clearCounts[storyLevel+1]==0){
                	currentLevel++;
                }
                needsRedraw = true;
                break;
            case 1:
                loadResourceIndex("/11");
                ballSprite = new Sprite();
                ballSprite.load(getResourceData(1), 0);
                ballSprite.loadImage("/ball.png");
                break;
            case 2:
                // Step 2 clears the index that step 1 loaded, so the two must keep this order.
                clearResources();
                backgroundBuffer = Image.createImage(128, 127);

                loadLevelRange(0, 31);
                // unlockPending forces noticeClosing back to false after the level select is built.
                if (unlockPending) noticeClosing = false;
                break;
        }

        loadStep++;
        refreshProgress();
    }

    

    public static final void updateLevelSelect()
    {


        if ( (!screenReady) && (loadStep < screenLoadSteps) )
            loadLevelSelectStep();
        else if ( !screenReady )
        {
            needsRedraw = true;
            screenReady = true;
            if ( unlockPending )
            {
                prepareScroll(unlockText);
                return;
            }
        }
        else if ( unlockPending )
            updateUnlockNews();
        else {

            setSoftKeys(1, 5);
            if ( ( pressedKeys & 0x404 ) != 0)
            {
                  // Each page holds 8 levels, so selection wraps within the page. For example, on
                  // page 2 moving back from 16 goes to 23.
                  if (currentLevel == storyPage * 8)
                    currentLevel = ((storyPage + 1) * 8) - 1;
                  else
                    --currentLevel;
                  needsRedraw = true;
            }
            else if ( ( pressedKeys & 0x900 ) != 0)
            {
                  if (currentLevel == (((storyPage + 1) * 8) - 1))
                    currentLevel = storyPage * 8;
                  else
                    ++currentLevel;
                  needsRedraw = true;
            }
            else if ( ( pressedKeys & 0x1010 ) != 0)
            {
                  // The 4 pages wrap around, and changing page puts the cursor on that page's
                  // first level.
                  --storyPage;
                  if (storyPage < 0)
                    storyPage = 3;
                  currentLevel = storyPage * 8;
                  needsRedraw = true;
            }
            else if ( ( pressedKeys & 0x2040 ) != 0)
            {
                 storyPage++;
                 if (storyPage == 4)
                   storyPage = 0;
                 currentLevel = storyPage * 8;
                 needsRedraw = true;
            }
            else if ( ( pressedKeys & 0x8000 ) != 0)
            {
                          // Dropping these references and calling System.gc() before the state
                          // change lets the next screen's loads reuse the memory. Afterwards
                          // levelMaps, levelLayerCounts and levelNameIds must not be read until
                          // loadSetupStep reloads them.
                          levelMaps = null;
                          levelLayerCounts = null;
                          levelNameIds = null;
                          ballSprite = null;
                          backgroundBuffer = null;
                          System.gc();
                          // yield gives the collector and other threads a chance to run before the
                          // next screen starts loading.
                          Thread.yield();
                          savedMenuId = 1;
                          savedMenuIndex = 7;
                          setGameState(6);
                          setSoftKeys(-1, -1);
            }
            else if ( ( pressedKeys & 0x14020 ) != 0)
            {
                if (!unlockedLevels[currentLevel])
                        return;
  
                layerCount = levelLayerCounts[currentLevel];
                
                // The grid must be copied into tileMap here, before the level tables are set to
                // null a few lines below; after that they are unavailable until the select screen
                // runs its load steps again.
                copyGrid(levelMaps[currentLevel], layerCount, 5, 7, tileMap);
                
				storyLevel = currentLevel;
                
                
                  levelMaps = null;
                  levelLayerCounts = null;
                  levelNameIds = null;
                  ballSprite = null;
                  backgroundBuffer = null;
                  System.gc();
                  Thread.yield();

                // The first level of a page (index 0, 8, 16 or 24) with no recorded value in
                // clearCounts first goes through state 10 with story text 143 + storyPage.
                // Clearing screenReady makes that state run its load steps from the start.
                if ( (currentLevel % 8 == 0) && (clearCounts[currentLevel] == 0) )
                {
                        screenReady = false;

                        storyText = getText(143 + storyPage);

                        prepareScroll(storyText);

                        setGameState(10);
                }
                else
                        setGameState(7);//start the level
 
                 setSoftKeys(-1, -1);
            }
        }
    }

    public static final void renderLevelSelect()
    {
          if (gameState != 9)
                return;
          if (!screenReady)
                return;


          // The static part is drawn into backgroundBuffer only when needsRedraw is set. screenGraphics
          // is switched to the image's Graphics for the duration, so every helper drawing through
          // screenGraphics lands in the image. It must be restored afterwards.
          if (needsRedraw)
          {
               // The previous Graphics is saved so it can be restored after drawing into the
               // off-screen image.
               Graphics savedGraphics = screenGraphics;

               screenGraphics = backgroundBuffer.getGraphics();
               
               screenGraphics.setColor(0);
               screenGraphics.fillRect(0, 0, 128, 127);

               ballSprite.drawFrame(screenGraphics, 0, 64, 63, 0, 0, 0);

               menuSprite.drawFrame(screenGraphics, 7, 64, 63, 0, 0, 0);
                   
               font.drawString(screenGraphics, getText(95), 64, 1, Graphics.TOP | Graphics.HCENTER);
               
               miscSprite.drawFrame(screenGraphics, 9, 3, 22, 0, Graphics.TOP | Graphics.LEFT);
               miscSprite.drawFrame(screenGraphics, 10, 118, 22, 0, Graphics.TOP | Graphics.LEFT);
               miscSprite.drawFrame(screenGraphics, 8, 21, 59, 0, Graphics.BOTTOM | Graphics.LEFT);
               miscSprite.drawFrame(screenGraphics, 11, 21, 107, 0, Graphics.TOP | Graphics.LEFT);
               
               
               font.drawString(screenGraphics, buildLevelInfo(), 51, 67, Graphics.TOP | Graphics.LEFT);
                   
               final String s = getText(222) + " " + countClearedOnPage(storyPage) + "/" + 8;
               font.drawString(screenGraphics, s, 119, 43, Graphics.TOP | Graphics.RIGHT);


               if (!unlockedLevels[currentLevel])//level locked
               {
                       miscSprite.drawFrame(screenGraphics, 15, 18, 78, 0, 0 );
               }
               else
               {
                       drawLevelMiniMap(11, 78);
               }

               screenGraphics = savedGraphics;
               needsRedraw = false;
          }
          screenGraphics.drawImage(backgroundBuffer, 0, 0, 0);

          // The page frame shows for 2 ticks out of every 4 of blinkClock, which makes it blink.
          if ( (blinkClock % 4) < 2 )
                ballSprite.drawFrame(screenGraphics, storyPage + 1, 64, 63, 0, 0, 0 );
          else
                ballSprite.drawFrame(screenGraphics, 0, 64, 63, 0, 0, 0 );
       
          if (unlockPending)
                paintUnlockNews();
    }

    public static final void drawLevelMiniMap(int dx, int dy)
    {
          // The level preview for index 16 or 42 is drawn one pixel further right.
          boolean darkVariant = (currentLevel != 16) && (currentLevel != 42) ? false : true;

          for ( int z = 0; z < levelLayerCounts[currentLevel]; z++ )
          {
                int dx2 = dx + (z * 0) + (darkVariant ? 1 : 0);

                // each layer is drawn 2 pixels higher
                int dy2 = dy - (z * 2) + 0;

                int cx = dx2;
                int cy = dy2;

                // The outer index x steps the screen row by 5 pixels and the inner index y steps
                // the column by 4 pixels. For example, cell z=1, x=2, y=3 is drawn at (dx+12,
                // dy-2+10) before its own offset.
                for (int x = 0; x < 5; x++)
                {
                     int lastCx = cx;

                     for (int y = 0; y < 7; y++)
                     {
                            // Cell values 0 to 3 pick a sub-offset of +2 in x and/or +3 in y. Any
                            // other value leaves the cell empty.
                            switch (levelMaps[currentLevel][z][x][y])
                            {
                                  case 0 :
                                        miscSprite.drawFrame(screenGraphics, 12, cx, cy , 0, 0);
                                        break;
                                  case 1 :
                                        miscSprite.drawFrame(screenGraphics, 12, cx + 2, cy , 0, 0);//plus 2 on cx
                                        break;
                                  case 2 :
                                        miscSprite.drawFrame(screenGraphics, 12, cx, cy + 3 , 0, 0);
                                        break;
                                  case 3 :
                                        miscSprite.drawFrame(screenGraphics, 12, cx + 2, cy + 3 , 0, 0);
                                        break;
                                  default :
                                        break;
                            }
                           cx += 4;
                  }
                  cy += 5;
                  cx = lastCx;
            }
          }
    }


    public static final String buildLevelInfo()
    {
           String info;

          info = getText( levelNameIds[currentLevel] );

           info += "\n" + formatMessage(getText( 98 ), countNonEmpty(levelMaps[currentLevel], levelLayerCounts[currentLevel]) + "", "", "", "", "");
           info += "\n" + formatMessage( getText( 99 ), difficultyLabel(currentLevel), "", "", "", "" );
           
           // A stored value of 0 is shown as "N/A".
           info += "\n" + formatMessage( getText( 100 ), (clearCounts[currentLevel] == 0 ? "N/A" : (clearCounts[currentLevel] + "")), "", "", "", "" );
           info += "\n" + formatMessage( getText( 101 ), (levelBestTimes[currentLevel] == 0 ? "N/A" : formatMillis(levelBestTimes[currentLevel])), "", "", "", "" );

           return info;
    }
    
    public static final void loadSetupStep()
    {
            switch (loadStep)
            {
                 case 1:
                     // tileSprite is loaded only if absent, so it can survive between screens, while
                     // previewSprite is always reloaded.
                     if (tileSprite == null)
                     {
                          loadResourceEntry("/8", 0 );
                          tileSprite = new Sprite();
                          tileSprite.load(resourceEntry, 0);
                          tileSprite.loadImage("/tile.png");
                          clearResourceEntry();
                     }
                    
                     loadResourceEntry("/11", 2 );
                     previewSprite = new Sprite();
                     previewSprite.load(resourceEntry, 0);
                     previewSprite.loadImage("/preview.png");
                     clearResourceEntry();
                     break;
                  case 2:
                     // This loads all 40 levels, indices 0 to 39, which every table lookup on
                     // currentLevel in these screens relies on.
                     loadLevelRange(0, 39);
                    
                     backgroundBuffer = Image.createImage(128, 127 );

                     // This restores the cursors saved by updateSetup on the last confirm.
                     tileSet = freePlayTileSet;
                     backgroundIndex = freePlayBackground;
                     setupRow = 0;
                    
                     // If the last chosen level has value 1 in unlockedBackgrounds, and the next one is
                     // unlocked with no value yet, the cursor moves on to that next level. The
                     // bound of 31 keeps freePlayLevel + 1 inside the tables.
                     if ( (freePlayLevel != -1) && (freePlayLevel < 31) )
                     {
                            if (clearCounts[freePlayLevel] == 1)
                                  if (unlockedLevels[freePlayLevel + 1])
                                          if (clearCounts[freePlayLevel + 1] == 0)
                                                  freePlayLevel++;
                     }

                     // currentLevel may be -1 here, meaning the random choice, when that was the
                     // saved selection.
                     currentLevel = freePlayLevel;
                     
                     // Saved choices that are no longer unlocked fall back to entry 0.
                     if (!unlockedBackgrounds[1])
                           backgroundIndex = 0;
                    
                     if (!unlockedTilesets[1])
                           tileSet = 0;
                     
                     if (unlockPending)
                           noticeClosing = false;

                     break;
                   default:
                     break;
             }
            // Each call runs one load step and advances it, so loading is spread over several
            // frames until loadStep reaches screenLoadSteps.
            loadStep++;
            refreshProgress();
    }

    public static final void updateSetup()
    {
          // setupLoading stays true while loading steps run and is cleared once the screen takes
          // input.
          setupLoading = true;

          if ( (!screenReady) && (loadStep < screenLoadSteps) )
                loadSetupStep();
          else if (!screenReady)
          {
              screenReady = true;
              if (unlockPending)
              {
                        prepareScroll(unlockText);
                        return;
              }
          }
          else
          {
               setupLoading = false;
               
               if (unlockPending)
                   updateUnlockNews();
               else
                   {
                        setSoftKeys(1, 5);
                        if ( ( (pressedKeys & 0x400) != 0) || ((pressedKeys & 4) != 0) )
                        {
                          // setupRow only takes the values 0 and 1, for the two selectable
                          // rows.
                          setupRow--;
                          if (setupRow < 0)
                                setupRow = 1;
                          needsRedraw = true;
                        }
                        else if ( ( (pressedKeys & 0x800) != 0) || ( (pressedKeys & 0x100) != 0) )
                        {
                               setupRow++;
                               if (setupRow == 2)
                                        setupRow = 0;
                               needsRedraw = true;
                        }
                        else if ( ( (pressedKeys & 0x1000) != 0) || ( (pressedKeys & 0x10) != 0) )
                        {
                               switch (setupRow)
                               {
                                  case 0 :
                                        // tileSet cycles through -1 to 3 and currentLevel
                                        // through -1 to 39, where -1 is the random choice.
                                        tileSet--;
                                        if (tileSet < -1)
                                                tileSet = 3;
                                        break;
                                  case 1 :
                                        currentLevel--;
                                        if (currentLevel < -1)
                                                currentLevel = 39;
                                        break;
                                   default :
                                        break;
                               }
                               needsRedraw = true;
                        }
                        else if ( ( (pressedKeys & 0x2000 ) != 0) || ( (pressedKeys & 0x40 ) != 0) )
                        {
                               switch (setupRow)
                               {
                                  case 0 :
                                        tileSet++;
                                        if (tileSet == 4)
                                                tileSet = -1;
                                         break;
                                   case 1 :
                                        currentLevel++;
                                        if (currentLevel == 40)
                                                currentLevel = -1;
                                         break;
                                    default :
                                        break;
                                }
                                needsRedraw = true;
                         }
                         else if ( ( pressedKeys & 0x8000) != 0 )
                         {
                                levelMaps = null;
                                levelLayerCounts = null;
                                levelNameIds = null;
                                previewSprite = null;
                                backgroundBuffer = null;
                                System.gc();
                                Thread.yield();
                                setGameState( 6 );
                                setSoftKeys(-1, -1);
                         }
                         else if ( ( pressedKeys & (0x20 | 0x4000 | 0x10000 ) ) != 0 )
                         {
                             // Any locked choice cancels the confirm. A value of -1 means random
                             // and is not checked here.
                             if ( ( (currentLevel != -1) && !unlockedLevels[currentLevel])  || ( (backgroundIndex != -1) && !unlockedBackgrounds[backgroundIndex]) || ( (tileSet != -1) && !unlockedTilesets[tileSet]) )
                                  return;
                             
                             // The choices are stored before any -1 is resolved, so on the next
                             // visit the screen still shows "random" rather than the level that
                             // was drawn.
                             freePlayLevel = currentLevel;
                             freePlayTileSet = tileSet;
                             freePlayBackground = backgroundIndex;
                             
                             // -1 : choix aleatoire parmi les elements debloques
                             if (currentLevel == -1)
                             {
                                   // This loops until an unlocked entry is drawn, so at least one
                                   // entry of each table must be unlocked or this never ends.
                                   do
                                        currentLevel = Math.abs(random.nextInt()) % 40;
                                   while (!unlockedLevels[currentLevel]);
                             }
                             if (backgroundIndex == -1)
                             {
                                   do
                                        backgroundIndex = Math.abs(random.nextInt()) % 8;
                                   while (!unlockedBackgrounds[backgroundIndex]);
                             }
                             if (tileSet == -1)
                             {
                                   do
                                        tileSet = Math.abs(random.nextInt()) % 4;
                                   while (!unlockedTilesets[tileSet]);
                             }

                             // Copied into tileMap before the level tables are released below,
                             // because nothing here reads them again once they are null.
                             layerCount = levelLayerCounts[currentLevel];
                             copyGrid(levelMaps[currentLevel], layerCount, 5, 7, tileMap);
                             

                                levelMaps = null;
                                levelLayerCounts = null;
                                levelNameIds = null;
                                previewSprite = null;
                                backgroundBuffer = null;
                                System.gc();
                                Thread.yield();
                                
                                setGameState(7);//on to the level
                                setSoftKeys(-1, -1);

                           }
                         }
        			   }
    }

    public static final void renderSetup()
    {
            int selX;

            if ( (gameState != 13) || (!screenReady) )
                    return;

            if (needsRedraw)
            {
                Graphics savedGraphics = screenGraphics;

                screenGraphics = backgroundBuffer.getGraphics();

                menuSprite.drawFrame(screenGraphics, 5, 64, 63, 0, 0, 0);
                selX = 0;

                // The highlight band is 9 pixels tall and centred on row y=40 or y=87, depending
                // on the focused row.
                switch (setupRow)
                {
                    case 0 :
                            selX = 40;
                            break;
                    case 1 :
                            selX = 87;
                            break;
                    default :
                            break;
                }

                screenGraphics.setColor(0xc291);
                screenGraphics.fillRect(0, selX - 4, 128, 9);

                menuSprite.drawFrame(screenGraphics, 6, 64, 67, 0, 0, 0);

                font.drawString(screenGraphics, getText(151), 64, 57, Graphics.TOP | Graphics.HCENTER);

                if (currentLevel == -1)
                {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(6, 74, 30, 30);

                        miscSprite.drawFrame(screenGraphics, 6, 15, 78, 0, Graphics.TOP | Graphics.LEFT );
                        randomLabel = getText(223);
                        font.drawString(screenGraphics, randomLabel, 67, 84, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                      font.drawString(screenGraphics, buildLevelInfo(), 55, 68, Graphics.TOP | Graphics.LEFT);

                      if (!unlockedLevels[currentLevel])//level locked
                      {
                            miscSprite.drawFrame(screenGraphics, 15, 15, 80, 0, 0 );
                      }
                      else
                      {
                            drawLevelMiniMap(7, 80);
                      }
                }

                font.drawString(screenGraphics, getText(153), 64, 19, Graphics.TOP | Graphics.HCENTER);

                if (tileSet == -1)
                {
                       screenGraphics.setColor(0);
                       screenGraphics.fillRect(11, 30, 16, 21);

                       miscSprite.drawFrame(screenGraphics, 7, 19, 40, 0, Graphics.VCENTER | Graphics.HCENTER);
                       tileSetName = getText(223);//Random
                }
                else
                {
                    if (!unlockedTilesets[tileSet])
                         miscSprite.drawFrame(screenGraphics, 15, 19, 40, 0, Graphics.VCENTER | Graphics.HCENTER);
                    else
                    {
                        // The chapter picture is clipped to the 16x21 cell, and the clip is
                        // restored afterwards.
                        pushClip();

                        // Slot 3 is drawn one pixel further left than the other slots.
                        selX = tileSet == 3 ? 1 : 0;
                   
                        setClipRect(11, 30, 16, 21);
                        drawEmptyCell(11, 30);
                        previewSprite.drawFrame(screenGraphics, 0 + tileSet, 19 - selX, 40, 0, Graphics.VCENTER | Graphics.HCENTER);
                        popClip();
                    }

                    tileSetName = getText(156 + tileSet);
                }
                
                font.drawString(screenGraphics, tileSetName, 53, 40, Graphics.VCENTER | Graphics.LEFT);
                
                screenGraphics = savedGraphics;
                needsRedraw = false;
                needsRedraw = false;
            }

             screenGraphics.drawImage(backgroundBuffer, 0, 0, 0);
             // tileSetName is kept from the last redraw, so it stays valid on frames that only blit
             // the cached image.
             font.measureText(tileSetName);

            // The arrows of the focused row sit one pixel further out for 5 ticks of every 6,
            // which makes them pulse.
            if (setupRow == 0)
              arrowOffset = ( (blinkClock % 6) < 5 ? 1 : 0) + 4;
            else arrowOffset = 4;
            miscSprite.drawFrame(screenGraphics, 9, 50 - arrowOffset - 1, 40, 0, Graphics.VCENTER | Graphics.RIGHT);//left arrow
            miscSprite.drawFrame(screenGraphics, 10, 50 + Sprite.textWidth + arrowOffset + 2, 40, 0, Graphics.VCENTER | Graphics.LEFT );
            if (setupRow == 1)
              arrowOffset = ( (blinkClock % 6) < 5 ? 1 : 0) + 2;
            else arrowOffset = 2;
            miscSprite.drawFrame(screenGraphics, 9, 50 - arrowOffset + 2 - 6, 87, 0, Graphics.VCENTER | Graphics.RIGHT);//left arrow
            miscSprite.drawFrame(screenGraphics, 10, 114 + arrowOffset, 87, 0, Graphics.VCENTER | Graphics.LEFT );

            if (unlockPending)
                    paintUnlockNews();
    }

  
    
    //****************** intro dragon ingame **************
    
    public static final void loadChapterStoryStep()
    {
          switch (loadStep)
          {
            // Step 0 re-arms storyTextShown so the hint shows again on each visit.
            case 0:
            	storyTextShown = true;
                break;
            case 1:
              loadResourceEntry("/13", 0 );
              dragonSprite = new Sprite();
              dragonSprite.load(resourceEntry, 0);
              dragonSprite.loadImage("/dragon.png");
              dragonSprite.startAnimation(0, 64, 63, true);
              clearResourceEntry();
              break;
             default:
              break;
           }
            loadStep++;
            refreshProgress();
    }

    public static final void updateChapterStory()
    {
            if ( (!screenReady) && (loadStep < screenLoadSteps) )
                 loadChapterStoryStep();
            else if (!screenReady)
                 screenReady = true;
            else
            {
               setSoftKeys(-1, 4);
               dragonSprite.update();

                if ( ( (pressedKeys & 0x10000) != 0) || ( (pressedKeys & 0x4000) != 0) || ( (pressedKeys & 0x20) != 0) )
                {
                  // The first confirm press only clears storyTextShown, which stops renderChapterStory
                  // from showing the hint. A second press leaves the screen.
                  if (storyTextShown)
                       storyTextShown = false;
                  else
                  {
                      dragonSprite = null;
                      System.gc();
                      Thread.yield();

                    // Finishing the last level of a page (index 7, 15, 23 or 31) with no recorded
                    // value saves progress. It then returns to state 9 with screenReady cleared, so
                    // the select screen reloads. Every other case goes straight to the level.
                    if ( (currentLevel % 8 == 7) && (clearCounts[currentLevel] == 0) )
                     {
                        updateLevelProgress();
                        requestSave();
                        screenReady = false;
                        setSoftKeys(-1, -1);
                        setGameState(9);
                    }
                    else
                    {
				setSoftKeys(-1, -1);
				setGameState(7);//on to the level

                    }
                  }
                }
                scrollMessage();
           }
    }
    
    public static final void renderChapterStory()
    {
            if (gameState != 10)
                   return;

            if (!screenReady)
                   return;

            // Once the dragon animation ends, it is held on the frame for the current page, and
            // the hint is shown while storyTextShown is set.
            if (dragonSprite.playing)
            {
                   clearScreen();
                   dragonSprite.paint(storyPage, 0);
         
                   if (storyTextShown)
                          showMessage(storyText);
            }
    }

    public static final void updateStats()
    {
           setSoftKeys(1, -1);

           if ( ( pressedKeys & 0x8000 ) != 0)
           {
                 setGameState(1);
                 needsRedraw = true;
           }
    }

    public static final void renderStats()
    {
           if (gameState != 12)
                return;


           if (needsRedraw)
           {
                menuSprite.drawFrame(screenGraphics, 0, 64, 63, 0, 0, 0);

                menuFont.drawString(screenGraphics, getText(2), 64, 7, Graphics.TOP | Graphics.HCENTER);
                font.drawString(screenGraphics, getText(168), 15, 32, Graphics.TOP | Graphics.LEFT);
                font.drawString(screenGraphics, formatMillis(playTime), 113, 32, Graphics.TOP | Graphics.RIGHT);
                   
                font.drawString(screenGraphics, getText(169), 15, 32 + 11, Graphics.TOP | Graphics.LEFT);
                font.drawString(screenGraphics, gamesPlayed + "", 113, 32 + 11, Graphics.TOP | Graphics.RIGHT);
                    
                font.drawString(screenGraphics, getText(170), 15, (32 + 11) + 11, Graphics.TOP | Graphics.LEFT);
                font.drawString(screenGraphics, gamesWon + "", 113, (32 + 11) + 11, Graphics.TOP | Graphics.RIGHT);
                      
                font.drawString(screenGraphics, getText(171), 15, 32 + (11 * 3), Graphics.TOP | Graphics.LEFT);
                font.drawString(screenGraphics, hintsUsed + "", 113, 32 + (11 * 3), Graphics.TOP | Graphics.RIGHT);

                // The percentage is guarded against a zero divisor. For example, 12 out of 40
                // shows "30%".
                String str = (gamesPlayed == 0 ? 0 : gamesWon * 100 / gamesPlayed) + "%";
                    
                font.drawString(screenGraphics, getText(172), 15, 32 + (11 * 4), Graphics.TOP | Graphics.LEFT);//completion percentage
                font.drawString(screenGraphics, str, 113, 32 + (11 * 4), Graphics.TOP | Graphics.RIGHT);
                    
                   
                font.drawString(screenGraphics, getText(173), 15, 32 + (11 * 5), Graphics.TOP | Graphics.LEFT);
                font.drawString(screenGraphics, ratingText(computeRating()), 113, 32 + (11 * 5), Graphics.TOP | Graphics.RIGHT);
                    
                    
                needsRedraw = false;
            }
    }

    public static final int computeRating()
    {
            int stageCount = countClearedLevels();
            // Worked example: with 32 levels unlocked the divisor is 32*100/32 = 100. An average
            // best time of 95000 gives 95000*100/100/1000 = 95, which is rating 2.
            long time = stageCount == 0 ? 0L : getTotalBestTime() / stageCount, 
                 aver = time * 100L / (countUnlockedLevels() * 100 / 32) / 1000L;
            
            int r;
            
            // Averages of 0 or above 130 give rating 0. Then 111-130 gives 1, 91-110 gives 2,
            // 71-90 gives 3 and 1-70 gives 4.
            if ( ( aver != 0 ) && ( aver <= 130 ) )
              if (aver > 110)
                       r = 1;
              else if (aver > 90)
                       r = 2;
              else if (aver > 70)
                       r = 3;
              else r = 4;
            else r = 0;
		
            return r;
    }


    public static final String ratingText(int r)
    {
        // r is in 0 to 4, so the text ids used are 174 to 178.
        return getText( 174 + r);
    }

    public static final void renderHelp()
    {
            if (needsRedraw)
            {
                  menuSprite.drawFrame(screenGraphics, 0, 64, 63, 0, 0, 0);
                  menuFont.drawString(screenGraphics, getText(17), 64, 7, Graphics.TOP | Graphics.HCENTER);
                                  
				// State 11 shows text 200, and every other state using this screen shows text 199.
				if (gameState == 11)
                {
                    font.drawString(screenGraphics, getText(200), 64, 68, Graphics.VCENTER | Graphics.HCENTER);
                }
                else
                {
                    font.drawString(screenGraphics, getText(199), 64, 62, Graphics.VCENTER | Graphics.HCENTER);
                }
                setSoftKeys(1, -1);
                needsRedraw = false;
            }

            if ( (pressedKeys & 0x8000) != 0)
            {
                  // From state 14 confirm returns to state 1, and otherwise it only changes the
                  // sub-state.
                  if (gameState == 14)
                         setGameState(1);
                  else setSubState(SCREEN_PAUSE_MENU);
                  setSoftKeys(1, 5);
                  inputResetRequested = true;
                  needsRedraw = true;
            }
    }
    
    public static final void updateAbout()
    {
              if ( (pressedKeys & 0x8000) != 0)
              {
                      setGameState(1);
                      needsRedraw = true;
                      aboutPage = 0;
              }
              else if ( (pressedKeys & 0x1010) != 0)
              {
                      // Adding 10 before subtracting keeps the result non-negative, so page 0
                      // wraps to 9.
                      aboutPage = (aboutPage + 10 - 1) % 10;
                      needsRedraw = true;
              }
              else if ( (pressedKeys & 0x2040) != 0)
              {
                      aboutPage = (aboutPage + 1) % 10;
                      needsRedraw = true;
              }
    }
    
    public static final void renderAbout()
    {
              if (gameState != 15)
                       return;

              if (needsRedraw)
              {
                    menuSprite.drawFrame(screenGraphics, 0, 64, 63, 0, 0, 0);

                    menuFont.drawString(screenGraphics, getText(19), 64, 7, Graphics.TOP | Graphics.HCENTER);

                    // Page 0 fills in the version from the application property and falls back to
                    // a fixed string when the property is absent. The pages use text ids 238 to
                    // 247.
                    if (aboutPage == 0)
                    {
                        String version;
                        if ((version = GloftPMHJ.instance.getAppProperty("MIDlet-Version")) == null)
                              version = "1.2.9";
                        String versionText = formatMessage(getText(238 + aboutPage), version, "", "", "", "");
                        font.drawString(screenGraphics, versionText, 64, 63, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    else
                    {
                        font.drawString(screenGraphics, getText(238 + aboutPage), 64, 63, Graphics.VCENTER | Graphics.HCENTER);
                    }

                    miscSprite.drawFrame(screenGraphics, 10, 118, 61, 0 );
                    miscSprite.drawFrame(screenGraphics, 9, 3, 61, 0 );

                    needsRedraw = false;
              }
    }

    public static final void drawTileBase(int dx, int dy, int tile)
    {
            // tutorialMode selects the tile frames starting at 3 instead of 0.
            if (tutorialMode)
                    tileSprite.drawFrame(screenGraphics, 3 + tile, dx, dy, 0, 0);
            else tileSprite.drawFrame(screenGraphics, 0 + tile, dx, dy, 0, 0);
    }

    public static final void drawEmptyCell(int dx, int dy)
    {
              screenGraphics.setColor(0xffffff);
              // The cell is filled inside a one-pixel border, 15x19 within a 17x21 area.
              screenGraphics.fillRect(dx + 1, dy + 1, 15, 19);
    }

    public static final void drawTileFace(int dx, int dy, int tile)
    {
            // The icon is centred in the cell at offset (8, 9).
            tilesetSprite.drawFrame(screenGraphics, tile, dx + 7 + 1, dy + 8 + 1, 0, Graphics.VCENTER | Graphics.HCENTER);
    }

    public static final void drawCellSprites(int dx, int dy, int tile, int icon)
    {
           drawTileBase(dx, dy, icon);
           drawTileFace(dx, dy, tile);
    }
  
    /**
     * Draws one cell of the board into g, with the cached board image shifted so the cell lands at
     * (0, 0). The frame is 7 when flag is set, otherwise 5 or 6 by whether a move is allowed.
     * screenGraphics is restored on return.
     */
    public static final void renderTileImage(int z, int x, int y, int origX, int origY, Graphics g, boolean flag)
    {
           Graphics savedGraphics = screenGraphics;
           screenGraphics = g;
           
           screenGraphics.drawImage(backgroundBuffer, -origX, -origY, Graphics.TOP | Graphics.LEFT);
           
           if (!flag)
           {
                 if (isTileFree(z, x, y))
                     tileSprite.drawFrame(screenGraphics, 5, 0, 0, 0, 0);
                 else tileSprite.drawFrame(screenGraphics, 6, 0, 0, 0, 0);
           }
           else tileSprite.drawFrame(screenGraphics, 7, 0, 0, 0, 0);
           
           drawTileFace(0, 0, tileFaces[z][x][y]);
           
           drawNeighbourTile(z, x, y, origX, origY, origX, origY);
           drawSideTile(z, x, y, origX, origY, origX, origY);
           // The layer above is drawn last so that it overlaps this cell's tiles.
           drawOverlapTile(z + 1, x, y, origX, origY, origX, origY);
           
           screenGraphics = savedGraphics;
    }

    /**
     * Builds the floating pieces (current, selected, tutorial and hint tiles) as off-screen 18x21
     * images, then paints them in cell-index order. Each image is filled from backgroundBuffer shifted
     * by the tile's position, so it carries the board behind the tile.
     */
    public static final void drawBoardOverlay() {
        int[] pos = new int[2];
        if (isValidCell(curLayer, curRow, curCol)
                && tileMap[curLayer][curRow][curCol] != -1) {
            if (!currentTileShown) {
                currentTileShown = true;
            }
            if (currentTileImage == null) {
                currentTileImage = Image.createImage(18, 21);
            }
            // The current tile is re-rendered only when currentTileDirty is set. The selected tile's
            // image below is rebuilt on every call.
            if (currentTileDirty) {
                tileToPixel(curLayer, curRow, curCol, pos);
                renderTileImage(curLayer, curRow, curCol, pos[0], pos[1], currentTileImage.getGraphics(), false);
                currentTileDirty = false;
            }
        } else {
            currentTileShown = false;
        }

        if (isValidCell(selLayer, selRow, selCol)
                && tileMap[selLayer][selRow][selCol] != -1) {
            if (!selectedTileShown) {
                selectedTileShown = true;
            }
            if (selectedTileImage == null) {
                selectedTileImage = Image.createImage(18, 21);
            }
            if (selectedTileImage != null && selectedTileShown) {
                tileToPixel(selLayer, selRow, selCol, pos);
                renderTileImage(selLayer, selRow, selCol, pos[0], pos[1],
                        selectedTileImage.getGraphics(), true);
            }
        } else {
            selectedTileShown = false;
        }

        // tutorialTileImage is not created here, so it must already exist whenever tutorialMode is set.
        if (tutorialMode) {
            if (isValidCell(tutorialLayer, tutorialRow, tutorialCol)
                    && tileMap[tutorialLayer][tutorialRow][tutorialCol] != -1) {
                if (!tutorialTileShown) {
                    tutorialTileShown = true;
                }
                tileToPixel(tutorialLayer, tutorialRow, tutorialCol, pos);
                // The draw helpers all paint through screenGraphics, so it is pointed at the
                // off-screen image and must be restored afterwards.
                Graphics savedGraphics = screenGraphics;
                screenGraphics = tutorialTileImage.getGraphics();
                screenGraphics.drawImage(backgroundBuffer, -pos[0], -pos[1], Graphics.TOP | Graphics.LEFT);
                // blinkClock % 4 < 2 holds each of the two frames for two ticks.
                if (blinkClock % 4L < 2L) {
                    drawTileBase(0, 0, 1);
                } else {
                    drawTileBase(0, 0, 3);
                }
                drawTileFace(0, 0, tileFaces[tutorialLayer][tutorialRow][tutorialCol]);
                // Tiles that overlap this one from the next row, the next column and the layers
                // above are drawn over it again, so the cached image keeps the board's overlap
                // order.
                drawNeighbourTile(tutorialLayer, tutorialRow, tutorialCol, pos[0], pos[1], pos[0], pos[1]);
                drawSideTile(tutorialLayer, tutorialRow, tutorialCol, pos[0], pos[1], pos[0], pos[1]);
                drawOverlapTile(tutorialLayer + 1, tutorialRow, tutorialCol, pos[0], pos[1], pos[0], pos[1]);
                screenGraphics = savedGraphics;
            } else {
                tutorialTileShown = false;
            }
        }

        if (hintShown || regionHintShown) {
            // hintImagesDirty makes the path images a one-shot rebuild. hintTileImages needs 2 *
            // hintTileCount entries.
            if (hintImagesDirty) {
                hintImagesDirty = false;
                // two blink frames per path entry
                for (int i = 0; i < (hintTileCount << 1); i++) {
                    if (hintTileImages[i] == null) {
                        hintTileImages[i] = Image.createImage(18, 21);
                    }
                    // hintTiles holds five ints per entry: layer, row, col, px, py. Images 2i and
                    // 2i+1 are the two blink frames of entry i.
                    int pathIdx = (i >> 1) * 5;
                    int layer = hintTiles[pathIdx];
                    int row = hintTiles[pathIdx + 1];
                    int col = hintTiles[pathIdx + 2];
                    int px = hintTiles[pathIdx + 3];
                    int py = hintTiles[pathIdx + 4];
                    Graphics savedGraphics = screenGraphics;
                    screenGraphics = hintTileImages[i].getGraphics();
                    screenGraphics.drawImage(backgroundBuffer, -px, -py, Graphics.TOP | Graphics.LEFT);
                    if (i % 2 == 0) {
                        drawCellSprites(0, 0, tileFaces[layer][row][col], 4);
                    } else {
                        drawCellSprites(0, 0, tileFaces[layer][row][col], 6);
                    }
                    drawNeighbourTile(layer, row, col, px, py, px, py);
                    drawSideTile(layer, row, col, px, py, px, py);
                    drawOverlapTile(layer + 1, row, col, px, py, px, py);
                    screenGraphics = savedGraphics;
                }
            }
        }

        collectDrawables(drawPieces, drawOrder);
        sortDrawables(drawPieces, drawOrder);
        pushClip();
        // Each piece is clipped to its own 18x21 rectangle before it is drawn.
        for (int i = 0; i < drawOrder.length; i++) {
            if (drawPieces[i] != null) {
                int[] pos1;
                tileToPixel((pos1 = cellCoords(drawOrder[i]))[0], pos1[1], pos1[2], pos);
                setClipRect(pos[0], pos[1], 18, 21);
                screenGraphics.drawImage(drawPieces[i], pos[0], pos[1], 0);
            }
        }
        popClip();
    }

    /**
     * Slot 0 is the current tile, 1 the tutorial's tile, 2 the selected tile, and 3 onward the hint tiles.
     * Both arrays need at least 3 + hintTileCount slots. Every slot is cleared first, so unused ones
     * stay null with key 0.
     */
    public static final void collectDrawables(Image[] images, int[] pos) {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
            pos[i] = 0;
        }

        // The current tile is offered only on these screens and tutorial pages.
        if ((currentScreen == 1 || (tutorialPage == 0 && (tutorialStep == 5 || tutorialStep == 6))
                || tutorialPage == 1 || tutorialPage == 2 || tutorialPage == 7 || tutorialPage == 8)
                && isValidCell(curLayer, curRow, curCol)) {
            pos[0] = cellIndex(curLayer, curRow, curCol);
            images[0] = currentTileShown ? currentTileImage : null;
        }

        if (isValidCell(tutorialLayer, tutorialRow, tutorialCol)) {
            pos[1] = cellIndex(tutorialLayer, tutorialRow, tutorialCol);
            images[1] = tutorialTileShown ? tutorialTileImage : null;
        }

        if (isValidCell(selLayer, selRow, selCol)) {
            pos[2] = cellIndex(selLayer, selRow, selCol);
            images[2] = selectedTileShown ? selectedTileImage : null;
        }

        if (hintShown || regionHintShown) {
            for (int i = 0; i < hintTileCount; i++) {
                images[3 + i] = blinkClock % 4L < 2L
                        ? hintTileImages[i << 1]
                        : hintTileImages[(i << 1) + 1];
                pos[3 + i] = cellIndex(hintTiles[i * 5], hintTiles[i * 5 + 1],
                        hintTiles[i * 5 + 2]);
            }
        }
    }

    /**
     * Exchange-sorts the pieces into ascending cell-index order, keeping both arrays in step.
     * Later slots paint over earlier ones.
     */
    public static final void sortDrawables(Image[] images, int[] pos) {
        for (int i = 1; i < pos.length; i++) {
            for (int j = 0; j < i; j++) {
                if (pos[i] < pos[j]) {
                    int tmp = pos[j];
                    pos[j] = pos[i];
                    pos[i] = tmp;
                    Image image = images[j];
                    images[j] = images[i];
                    images[i] = image;
                }
            }
        }

        // If the current or selected tile's image is absent, its index stays 0.
        int currentIndex = 0;
        int selectedIndex = 0;
        for (int i = 0; i < pos.length; i++) {
            if (images[i] != null) {
                if (currentTileShown && images[i].equals(currentTileImage)) {
                    currentIndex = i;
                }
                if (selectedTileShown && images[i].equals(selectedTileImage)) {
                    selectedIndex = i;
                }
            }
        }

        if (curLayer == selLayer) {
            int[] pos1 = new int[2];
            int[] pos2 = new int[2];
            tileToPixel(curLayer, curRow, curCol, pos2);
            tileToPixel(selLayer, selRow, selCol, pos1);
            // When the current tile lies exactly 15 px right of and 9 px above the selected tile on
            // the same layer, their slots are exchanged in both arrays, which reverses their paint
            // order.
            if (pos2[0] - pos1[0] == 15 && pos1[1] - pos2[1] == 9) {
                Image image = images[currentIndex];
                images[currentIndex] = images[selectedIndex];
                images[selectedIndex] = image;
                int tmp = pos[currentIndex];
                pos[currentIndex] = pos[selectedIndex];
                pos[selectedIndex] = tmp;
            } else if (pos[currentIndex] == pos[selectedIndex] && currentIndex > selectedIndex) {
                Image image = images[currentIndex];
                images[currentIndex] = images[selectedIndex];
                images[selectedIndex] = image;
            }
        } else if (pos[currentIndex] == pos[selectedIndex] && currentIndex > selectedIndex) {
            Image image = images[currentIndex];
            images[currentIndex] = images[selectedIndex];
            images[selectedIndex] = image;
        }
    }

    /**
     * Redraws the parts of right-hand neighbours in rows row-1..row+1 that lie exactly 15 px to
     * the right and overlap this tile, clipped to the overlap, so they stay on top of it. Layers
     * outside 0..4 and tiles in the last column do nothing.
     */
    public static final void redrawRightNeighbours(int layer, int row, int col, int x, int y) {
        int[] pos = new int[2];
        int[] pos1 = new int[2];
        if (layer < 0 || layer >= 5) {
            return;
        }
        if (col + 1 >= 7) {
            return;
        }
        pos[0] = x;
        pos[1] = y;
        pushClip();
        for (int r = row - 1; r <= row + 1; r++) {
            if (!isValidRow(r) || tileMap[layer][r][col + 1] == -1) {
                continue;
            }
            tileToPixel(layer, r, col + 1, pos1);
            if (Math.abs(pos[0] - pos1[0]) != 15
                    || !rectsOverlap(x, y, 18, 21, pos1[0], pos1[1], 18, 21)) {
                continue;
            }
            overlapRect = intersectRects(x, y, 18, 21, pos1[0], pos1[1], 18, 21);
            setClipRect(overlapRect[0], overlapRect[1], overlapRect[2], overlapRect[3]);
            drawCellSprites(pos1[0], pos1[1], tileFaces[layer][r][col + 1], layer);
        }
        popClip();
    }

    public static final void redrawTiles() {
        drawTiles(false);
    }

    /**
     * Paints layers bottom-up so upper layers cover lower ones, and within a layer row by row and
     * left to right.
     */
    public static final void drawTiles(boolean flag) {
        for (int layer = 0; layer < layerCount; layer++) {
            int x = boardOriginX + layer * -3;
            int y = boardOriginY - layer * 3;
            for (int row = 0; row < 5; row++) {
                int cx = x;
                for (int col = 0; col < 7; col++) {
                    // Skipped cells still advance cx, so later columns stay aligned. While
                    // gameState is 2 on screen 0, a tile stays hidden until animDuration reaches
                    // its tileProgress value. Screen 7 draws no tiles.
                    if (tileMap[layer][row][col] == -1
                            || (gameState == STATE_PLAYING && currentScreen == 0
                            && tileProgress[layer][row][col] < animDuration)
                            || currentScreen == 7) {
                        cx += 15;
                        continue;
                    }
                    // the tile kind selects a half-cell offset
                    switch (tileMap[layer][row][col]) {
                        case 0:
                            if (flag) {
                                drawCellSprites(cx, y, tileFaces[layer][row][col], layer);
                            } else {
                                drawCellSprites(cx, y, tileFaces[layer][row][col], layer);
                            }
                            redrawRightNeighbours(layer, row, col, cx, y);
                            break;
                        case 1:
                            drawCellSprites(cx + 7, y, tileFaces[layer][row][col], layer);
                            redrawRightNeighbours(layer, row, col, cx + 7, y);
                            break;
                        case 2:
                            drawCellSprites(cx, y + 8, tileFaces[layer][row][col], layer);
                            redrawRightNeighbours(layer, row, col, cx, y + 8);
                            break;
                        case 3:
                            drawCellSprites(cx + 7, y + 8, tileFaces[layer][row][col], layer);
                            redrawRightNeighbours(layer, row, col, cx + 7, y + 8);
                            break;
                        default:
                            break;
                    }
                    cx += 15;
                }
                y += 17;
            }
        }
    }

    /**
     * Here x2 and y2 are a width and a height, not an origin. The scan covers rows row-2..row+4
     * and columns col-2..col+4, from startLayer up.
     */
    public static final void redrawTilesInRect(int startLayer, int row, int col,
                                               int x1, int y1, int x2, int y2) {
        int[] pos = new int[2];
        int top = row - 2;
        int left = col - 2;
        int bottom = row + 4;
        int right = col + 4;
        for (int layer = startLayer; layer < layerCount; layer++) {
            for (int r = top; r <= bottom; r++) {
                for (int c = left; c <= right; c++) {
                    if (!isValidRow(r) || !isValidCol(c) || tileMap[layer][r][c] == -1) {
                        continue;
                    }
                    // tilePixel is shared scratch and is overwritten by each tileToPixel call.
                    tileToPixel(layer, r, c, tilePixel);
                    if (!rectsOverlap(x1, y1, x2, y2, tilePixel[0], tilePixel[1], 18, 21)) {
                        continue;
                    }
                    drawCellSprites(tilePixel[0], tilePixel[1], tileFaces[layer][r][c], layer);
                    if (c + 1 >= 7) {
                        continue;
                    }
                    pos[0] = tilePixel[0];
                    pos[1] = tilePixel[1];
                    for (int r2 = r - 1; r2 <= r + 1; r2++) {
                        if (!isValidRow(r2) || tileMap[layer][r2][c + 1] == -1) {
                            continue;
                        }
                        tileToPixel(layer, r2, c + 1, tilePixel);
                        // Only a right neighbour offset by exactly 15 px across and 9 px down or
                        // up is drawn again over the tile just drawn.
                        if (Math.abs(pos[0] - tilePixel[0]) == 15
                                && Math.abs(pos[1] - tilePixel[1]) == 9) {
                            drawCellSprites(tilePixel[0], tilePixel[1],
                                    tileFaces[layer][r2][c + 1], layer);
                        }
                    }
                }
            }
        }
    }

    /**
     * x2 and y2 are the origin of the target image. Subtracting them moves board coordinates into
     * that image. The scan is rows row-1..row+3 and columns col-1..col+3.
     */
    public static final void drawOverlapTile(int startLayer, int row, int col,
                                             int x1, int y1, int x2, int y2) {
        int[] pos = new int[2];
        int top = row - 1;
        int left = col - 1;
        int bottom = row + 4;
        int right = col + 4;
        for (int layer = startLayer; layer < layerCount; layer++) {
            for (int r = top; r < bottom; r++) {
                for (int c = left; c < right; c++) {
                    if (!isValidRow(r) || !isValidCol(c) || tileMap[layer][r][c] == -1) {
                        continue;
                    }
                    tileToPixel(layer, r, c, pos);
                    if (!rectsOverlap(x1, y1, 18, 21, pos[0], pos[1], 18, 21)) {
                        continue;
                    }
                    overlapRect = intersectRects(x1, y1, 18, 21, pos[0], pos[1], 18, 21);
                    // The clip is set directly and left in place after return.
                    screenGraphics.setClip(overlapRect[0] - x2, overlapRect[1] - y2,
                            overlapRect[2], overlapRect[3]);
                    drawCellSprites(pos[0] - x2, pos[1] - y2, tileFaces[layer][r][c], layer);
                }
            }
        }
    }

    /**
     * Redraws tiles in the next row, columns col-1..col+1, that sit exactly 17 px lower and
     * overlap the given tile.
     */
    public static final void drawNeighbourTile(int layer, int row, int col,
                                               int x1, int y1, int x2, int y2) {
        int[] pos = new int[2];
        int[] pos1 = new int[2];
        if (layer < 0 || layer >= 5) {
            return;
        }
        if (row + 1 < 0 || row + 1 >= 5) {
            return;
        }
        tileToPixel(layer, row, col, pos);
        for (int c = col - 1; c <= col + 1; c++) {
            if (!isValidCol(c) || tileMap[layer][row + 1][c] == -1) {
                continue;
            }
            tileToPixel(layer, row + 1, c, pos1);
            if (Math.abs(pos[1] - pos1[1]) != 17
                    || !rectsOverlap(x1, y1, 18, 21, pos1[0], pos1[1], 18, 21)) {
                continue;
            }
            overlapRect = intersectRects(x1, y1, 18, 21, pos1[0], pos1[1], 18, 21);
            screenGraphics.setClip(overlapRect[0] - x2, overlapRect[1] - y2,
                    overlapRect[2], overlapRect[3]);
            drawCellSprites(pos1[0] - x2, pos1[1] - y2, tileFaces[layer][row + 1][c], layer);
        }
    }

    /**
     * Redraws tiles in the next column, rows row-1..row+1, that sit exactly 15 px across and
     * overlap the given tile.
     */
    public static final void drawSideTile(int layer, int row, int col,
                                          int x1, int y1, int x2, int y2) {
        int[] pos = new int[2];
        int[] pos1 = new int[2];
        if (layer < 0 || layer >= 5) {
            return;
        }
        if (col + 1 >= 7) {
            return;
        }
        pos[0] = x1;
        pos[1] = y1;
        for (int r = row - 1; r <= row + 1; r++) {
            if (!isValidRow(r) || tileMap[layer][r][col + 1] == -1) {
                continue;
            }
            tileToPixel(layer, r, col + 1, pos1);
            if (Math.abs(pos[0] - pos1[0]) != 15
                    || !rectsOverlap(x1, y1, 18, 21, pos1[0], pos1[1], 18, 21)) {
                continue;
            }
            overlapRect = intersectRects(x1, y1, 18, 21, pos1[0], pos1[1], 18, 21);
            screenGraphics.setClip(overlapRect[0] - x2, overlapRect[1] - y2,
                    overlapRect[2], overlapRect[3]);
            drawCellSprites(pos1[0] - x2, pos1[1] - y2, tileFaces[layer][r][col + 1], layer);
        }
    }

    /**
     * Rebuilds the board band of backgroundBuffer, from y 10 through 116. The status strips above and
     * below it are not repainted here.
     */
    public static final void rebuildBoardImage() {
        Graphics savedGraphics = screenGraphics;
        screenGraphics = backgroundBuffer.getGraphics();
        pushClip();
        setClipRect(0, 10, 128, 107);
        drawBackground(false);
        redrawTiles();
        popClip();
        screenGraphics = savedGraphics;
        System.gc();
        Thread.yield();
    }

    /**
     * Repaints two cell-sized areas of backgroundBuffer from background plus overlapping tiles. An
     * invalid cell is skipped.
     */
    public static final void redrawCells(int layer1, int row1, int col1, int x1, int y1,
                                         int layer2, int row2, int col2, int x2, int y2) {
        Graphics savedGraphics = screenGraphics;
        screenGraphics = backgroundBuffer.getGraphics();
        pushClip();
        if (isValidCell(layer1, row1, col1)) {
            setCellSize(layer1, row1, col1, x1, y1);
            setClipRect(x1, y1, cellWidth, cellHeight);
            drawBackground(false);
            redrawTilesInRect(0, row1, col1, x1, y1, cellWidth, cellHeight);
        }
        if (isValidCell(layer2, row2, col2)) {
            setCellSize(layer2, row2, col2, x2, y2);
            setClipRect(x2, y2, cellWidth, cellHeight);
            drawBackground(false);
            redrawTilesInRect(0, row2, col2, x2, y2, cellWidth, cellHeight);
        }
        popClip();
        pickTileUnderCursor();
        screenGraphics = savedGraphics;
    }

    /**
     * The size is always 18x21, whatever the arguments.
     */
    public static final void setCellSize(int layer, int row, int col, int x, int y) {
        cellWidth = 18;
        cellHeight = 21;
    }

    public static final void loadInterface() {
        // The blob has to be in resourceEntry before Sprite.load reads it, and it is cleared only
        // afterwards.
        loadResourceEntry("/11", 0);
        interfaceSprite = new Sprite();
        interfaceSprite.load(resourceEntry, 0);
        interfaceSprite.loadImage("/interface.png");
        clearResourceEntry();
    }

    public static final void unloadInterface() {
        interfaceSprite = null;
        System.gc();
        Thread.yield();
    }

    public static final void drawHudFrame() {
        interfaceSprite.drawFrame(screenGraphics, 0, 64, 63, 0, 0, 0);
        if (gameMode != 3) {
            interfaceSprite.drawFrame(screenGraphics, 4, 64, 63, 0, 0, 0);
            interfaceSprite.drawFrame(screenGraphics, 1, 64, 63, 0, 0, 0);
            interfaceSprite.drawFrame(screenGraphics, 2, 64, 63, 0, 0, 0);
            interfaceSprite.drawFrame(screenGraphics, 3, 62, 63, 0, 0, 0);
            interfaceSprite.drawFrame(screenGraphics, 4, 64, 63, 0, 0, 0);
            font.drawString(screenGraphics, getText(227), 28, 1, Graphics.RIGHT);
            font.drawString(screenGraphics, getText(226), 96, 1, Graphics.RIGHT);
            font.drawString(screenGraphics, getText(228), 81, 119, Graphics.RIGHT);
        } else {
            interfaceSprite.drawFrame(screenGraphics, 8, 64, 63, 0, 0, 0);
            interfaceSprite.drawFrame(screenGraphics, 5, 63, 63, 0, 0, 0);
            interfaceSprite.drawFrame(screenGraphics, 3, 64, 63, 0, 0, 0);
            interfaceSprite.drawFrame(screenGraphics, 6, 62, 63, 0, 0, 0);
            interfaceSprite.drawFrame(screenGraphics, 7, 63, 63, 0, 0, 0);
            interfaceSprite.drawFrame(screenGraphics, 4, 64, 63, 0, 0, 0);
            font.drawString(screenGraphics, getText(227), 24, 1, Graphics.RIGHT);
            font.drawString(screenGraphics, getText(231), 71, 1, Graphics.RIGHT);
            font.drawString(screenGraphics, getText(232), 108, 1, Graphics.RIGHT);
            font.drawString(screenGraphics, getText(228), 81, 119, Graphics.RIGHT);
        }
        // The arrow and frame 11 appear only outside the tutorial and when gameMode is not 3.
        if (!tutorialMode && gameMode != 3) {
            miscSprite.drawFrame(screenGraphics, 14, 5, 120, 0);
            interfaceSprite.drawFrame(screenGraphics, 11, 13, 119, 0, 0, 0);
        }
    }

    public static final void drawStatus() {
        pushClip();
        // The status strips are restored from backgroundBuffer before the text is drawn over them.
        setClipRect(0, 0, 128, 10);
        screenGraphics.drawImage(backgroundBuffer, 0, 0, 0);
        setClipRect(0, 117, 128, 10);
        screenGraphics.drawImage(backgroundBuffer, 0, 0, 0);
        popClip();
        if (gameMode != 3) {
            font.drawString(screenGraphics, new StringBuffer().append(freePairs).append("").toString(),
                    122, 1, Graphics.TOP | Graphics.RIGHT);
            font.drawString(screenGraphics, new StringBuffer().append(tilesLeft).append("/").append(totalTiles).toString(),
                    113, 119, Graphics.TOP | Graphics.RIGHT);
        } else {
            // In mode 3 two totals are shown. On screen 13 only totalMoves counts. The arrow
            // marks the higher total, and a tie shows none.
            int left = (currentScreen != 13 ? playerMoves[0] : 0) + totalMoves[0];
            int right = (currentScreen != 13 ? playerMoves[1] : 0) + totalMoves[1];
            font.drawString(screenGraphics, new StringBuffer().append(tilesLeft).append("/").append(totalTiles).toString(),
                    115, 119, Graphics.TOP | Graphics.RIGHT);
            font.drawString(screenGraphics, new StringBuffer().append("").append(left).toString(), 83, 1, Graphics.TOP | Graphics.RIGHT);
            font.drawString(screenGraphics, new StringBuffer().append("").append(right).toString(), 120, 1, Graphics.TOP | Graphics.RIGHT);
            if (left > right) {
                miscSprite.drawFrame(screenGraphics, 5, 53, 1, 0, 0);
            } else if (right > left) {
                miscSprite.drawFrame(screenGraphics, 5, 87, 1, 0, 0);
            }
        }
        statusRepaintMask = 0;
    }

    /**
     * Setting a message also pauses and marks the cursor for redraw.
     */
    public static final void setMessage(String text) {
        messageText = text;
        messageOpen = true;
        panelDirty = true;
    }

    /**
     * Hit-tests from the top layer down and returns the first tile whose 16x18 area (edges
     * inclusive) contains the point, filling pos with layer, row and col. On a miss all three are
     * set to -1. pos needs at least three slots.
     */
    public static final boolean findTileAt(int x, int y, int[] pos) {
        int layer = layerCount - 1;
        int ox = boardOriginX + layerCount * -3;
        int oy = boardOriginY - layerCount * 3;
        // walk from the top layer down; each layer is shifted by 3 pixels
        while (layer >= 0) {
            ox += 3;
            oy += 3;
            // Integer division truncates toward zero, so points up to one cell left of or above a
            // layer's origin still give row or col 0.
            int row = (y - oy) / 17;
            int col = (x - ox) / 15;
            if (isValidRow(row) && isValidCol(col)) {
                if (tileMap[layer][row][col] != -1) {
                    tileToPixel(layer, row, col, tilePixel);
                    if (x >= tilePixel[0] && x <= tilePixel[0] + 15
                            && y >= tilePixel[1] && y <= tilePixel[1] + 17) {
                        pos[0] = layer;
                        pos[1] = row;
                        pos[2] = col;
                        return true;
                    }
                }
                // A tile from the previous row or column can reach into this cell through its
                // half-cell offset, so those cells are tested too.
                if (row > 0 && tileMap[layer][row - 1][col] != -1) {
                    tileToPixel(layer, row - 1, col, tilePixel);
                    if (x >= tilePixel[0] && x <= tilePixel[0] + 15
                            && y >= tilePixel[1] && y <= tilePixel[1] + 17) {
                        pos[0] = layer;
                        pos[1] = row - 1;
                        pos[2] = col;
                        return true;
                    }
                }
                if (col > 0 && tileMap[layer][row][col - 1] != -1) {
                    tileToPixel(layer, row, col - 1, tilePixel);
                    if (x >= tilePixel[0] && x <= tilePixel[0] + 15
                            && y >= tilePixel[1] && y <= tilePixel[1] + 17) {
                        pos[0] = layer;
                        pos[1] = row;
                        pos[2] = col - 1;
                        return true;
                    }
                }
                if (row > 0 && col > 0 && tileMap[layer][row - 1][col - 1] != -1) {
                    tileToPixel(layer, row - 1, col - 1, tilePixel);
                    if (x >= tilePixel[0] && x <= tilePixel[0] + 15
                            && y >= tilePixel[1] && y <= tilePixel[1] + 17) {
                        pos[0] = layer;
                        pos[1] = row - 1;
                        pos[2] = col - 1;
                        return true;
                    }
                }
            }
            layer--;
        }
        pos[0] = -1;
        pos[1] = -1;
        pos[2] = -1;
        return false;
    }

    /**
     * Maps a cell to the top-left pixel of its 18x21 sprite: 15 px per column, 17 px per row, and
     * each layer up shifts 3 px left and 3 px up. For example, layer 2, row 1, col 3 with kind 3
     * gives x = originX + 45 - 6 + 7 and y = originY + 17 - 6 + 8. If any index is -1, pos is left
     * untouched, so callers keep whatever it held before.
     */
    public static final void tileToPixel(int layer, int row, int col, int[] pos) {
        if (layer == -1 || row == -1 || col == -1) {
            return;
        }
        int baseX = boardOriginX + col * 15;
        int baseY = boardOriginY + row * 17;
        int x = baseX + layer * -3;
        int y = baseY - layer * 3;
        // tile kinds 1..3 sit half a cell right, down, or both
        if (tileMap[layer][row][col] == 1) {
            x += 7;
        } else if (tileMap[layer][row][col] == 2) {
            y += 8;
        } else if (tileMap[layer][row][col] == 3) {
            x += 7;
            y += 8;
        }
        pos[0] = x;
        pos[1] = y;
    }

    // Searches square rings of growing distance around (x, y) for a tile that can be taken;
    // on success its (layer, row, col) is left in cell.
    public static final boolean findFreeTileNear(int x, int y, int radius, int[] cell) {
        int step;
        // Rings are a quarter of radius apart: radius 40 gives step 10 and rings at 10, 20, 30 and
        // 40. The top and bottom edges test only x - step, x and x + step, not the full ring
        // width.
        for (int dist = step = radius >> 2; dist <= radius; dist += step) {
            for (int px = x - step; px <= x + step; px += step) {
                if (px >= 0 && px <= 128) {
                    if (findTileAt(px, y - dist, cell) && isTileFree(cell[0], cell[1], cell[2])) {
                        return true;
                    }
                    if (findTileAt(px, y + dist, cell) && isTileFree(cell[0], cell[1], cell[2])) {
                        return true;
                    }
                }
            }
            // The side edges skip the corners already tested by the top and bottom rows. py stays
            // in 0..117, while the top and bottom rows only keep px in 0..128.
            for (int py = y - dist + step; py <= y + dist - step; py += step) {
                if (py >= 0 && py <= 117) {
                    if (findTileAt(x - dist, py, cell) && isTileFree(cell[0], cell[1], cell[2])) {
                        return true;
                    }
                    if (findTileAt(x + dist, py, cell) && isTileFree(cell[0], cell[1], cell[2])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------
// Whether the tile at (layer, r, c) can be taken: nothing on it and a side left open
// ---------------------------------------------------------------------------
    public static final boolean isTileFree(int layer, int r, int c) {
        // For a valid cell this gives the same answer as countFreedoms(layer, r, c) > 0. It is
        // false when a tile on the layer above covers the cell, or when both the left and right
        // neighbours sit exactly one step away.
        if (!isValidCell(layer, r, c)) {
            return false;
        }

        final int[] pxPy = new int[2];
        boolean leftBlocked = false;
        boolean rightBlocked = false;

        tileToPixel(layer, r, c, pxPy);

        if (layer < layerCount - 1) {
            for (int dy = r - 1; dy <= r + 1; dy++) {
                for (int dx = c - 1; dx <= c + 1; dx++) {
                    if (!isValidRow(dy) || !isValidCol(dx) || tileMap[layer + 1][dy][dx] == -1) {
                        continue;
                    }

                    // The current tile's point is moved 3 px left and up only for the isNear test
                    // against the tile one layer up, then moved back. Both coordinates must be
                    // restored before the next neighbour, or later tests drift. tilePixel is a
                    // shared scratch pair here and gets overwritten.
                    tileToPixel(layer + 1, dy, dx, tilePixel);
                    int shr = 3;
                    pxPy[0] -= shr;
                    pxPy[1] -= shr;
                    if (isNear(pxPy[0], pxPy[1], tilePixel[0], tilePixel[1])) {
                        return false;
                    }
                    pxPy[0] -= -shr;
                    pxPy[1] += shr;
                }
            }
        }

        if (c > 0) {
            for (int dy = r - 1; dy <= r + 1; dy++) {
                if (isValidRow(dy) && tileMap[layer][dy][c - 1] != -1) {
                    tileToPixel(layer, dy, c - 1, tilePixel);
                    if (isAdjacentStep(pxPy[0], pxPy[1], tilePixel[0], tilePixel[1])) {
                        leftBlocked = true;
                        break;
                    }
                }
            }
        }

        if (c < 6) {
            for (int dy = r - 1; dy <= r + 1; dy++) {
                if (isValidRow(dy) && tileMap[layer][dy][c + 1] != -1) {
                    tileToPixel(layer, dy, c + 1, tilePixel);
                    if (isAdjacentStep(pxPy[0], pxPy[1], tilePixel[0], tilePixel[1])) {
                        rightBlocked = true;
                        break;
                    }
                }
            }
        }

        if (leftBlocked && rightBlocked) {
            return false;
        }

        return true;
    }

    public static final boolean isInRegion(int typeId) {
        for (int i = 0; i < 2; i++) {
            if (typeId >= PointTable.TILE_GROUPS[i][0]
                    && typeId < PointTable.TILE_GROUPS[i][0] + PointTable.TILE_GROUPS[i][1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the TILE_GROUPS index whose range [start, start + length) holds typeId, or -1.
     */
    public static final int regionIndexOf(int typeId) {
        int i = 0;
        while (i < 2) {
            if (typeId >= PointTable.TILE_GROUPS[i][0]
                    && typeId < PointTable.TILE_GROUPS[i][0] + PointTable.TILE_GROUPS[i][1]) {
                return i;
            }

            i++;
        }
        return -1;
    }

    public static final boolean sameRegion(int a, int b) {
        int start;
        int i = 0;
        while (true) {
            if (i >= 2) {
                return false;
            }

            start = PointTable.TILE_GROUPS[i][0];
            int end = PointTable.TILE_GROUPS[i][0] + PointTable.TILE_GROUPS[i][1];
            if (a >= start && a < end && b >= start && b < end) {
                return true;
            }

            i++;
        }
    }

    /**
     * True for identical ids or for ids in one TILE_GROUPS range.
     */
    public static final boolean tilesMatch(int a, int b) {
        if (a != b) {
            if (!sameRegion(a, b)) {
                return false;
            }
        }
        return true;
    }

    // Counts the open sides (left, right) of the tile at (layer, r, c). A tile on the layer above
    // is checked first, then the left and right neighbours.
    public static final int countFreedoms(int layer, int r, int c) {
        int freedoms = 2;

        // Cell coordinates -> pixel coordinates
        final int[] xy0 = new int[2];
        tileToPixel(layer, r, c, xy0);

        // === 1) A tile on the layer above covers it -> 0 ===
        if (layer < layerCount - 1) {
            for (int rr = r - 1; rr <= r + 1; rr++) {
                for (int cc = c - 1; cc <= c + 1; cc++) {
                    if (!isValidRow(rr) || !isValidCol(cc)) {
                        continue;
                    }
                    if (tileMap[layer + 1][rr][cc] == -1) {
                        continue;
                    }

                    tileToPixel(layer + 1, rr, cc, tilePixel);
                    // Same 3 px shift as in isTileFree; the two lines after the test undo it,
                    // so the offset applies to each upper tile test alone.
                    xy0[0] -= 3;
                    xy0[1] -= 3;
                    if (isNear(xy0[0], xy0[1], tilePixel[0], tilePixel[1])) {
                        return 0;
                    }
                    xy0[0] -= -3;
                    xy0[1] += 3;
                }
            }
        }

        // === 2) Left and right on the same layer ===

        // ---- left ----
        if (c > 0) {
            for (int rr = r - 1; rr <= r + 1; rr++) {
                if (!isValidRow(rr)) {
                    continue;
                }
                if (tileMap[layer][rr][c - 1] == -1) {
                    continue;
                }

                tileToPixel(layer, rr, c - 1, tilePixel);
                if (isAdjacentStep(xy0[0], xy0[1], tilePixel[0], tilePixel[1])) {
                    --freedoms;
                    break;
                }
            }
        }

        // ---- right ----
        if (c < 6) {
            for (int rr = r - 1; rr <= r + 1; rr++) {
                if (!isValidRow(rr)) {
                    continue;
                }
                if (tileMap[layer][rr][c + 1] == -1) {
                    continue;
                }

                tileToPixel(layer, rr, c + 1, tilePixel);
                if (isAdjacentStep(xy0[0], xy0[1], tilePixel[0], tilePixel[1])) {
                    --freedoms;
                    break;
                }
            }
        }

        // 2: left and right open, 1: one side open, 0: held on both sides
        return freedoms;
    }

    /**
     * Collects indices of occupied cells that nothing above covers and that have at least one free
     * side. out needs room for layerCount * 35 entries. Returns how many were written.
     */
    public static final int collectFreeCells(int[] out) {
        int n = 0;
        for (int layer = 0; layer < layerCount; layer++) {
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 7; col++) {
                    if (tileMap[layer][row][col] != -1 && countFreedoms(layer, row, col) > 0) {
                        out[n++] = cellIndex(layer, row, col);
                    }
                }
            }
        }
        return n;
    }

    /**
     * Collects occupied cells with no freedom, meaning covered from above or held on both sides.
     * out is sized as in collectFreeCells.
     */
    public static final int collectBlockedCells(int out[]) {
        int n = 0;
        for (int layer = 0; layer < layerCount; layer++) {
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 7; col++) {
                    if (tileMap[layer][row][col] != -1 && countFreedoms(layer, row, col) == 0) {
                        out[n++] = cellIndex(layer, row, col);
                    }
                }
            }
        }
        return n;
    }

    public static final String difficultyLabel(int id) {
        if (id <= 10) {
            return getText(233);
        }
        if (id <= 21) {
            return getText(234);
        }
        return getText(235);
    }

    /**
     * Uses the same thresholds as difficultyLabel, applied to currentLevel: up to 10 is tier 0, 11..21 is
     * tier 1, anything higher is tier 2.
     */
    public static final int difficultyTier() {
        if (currentLevel <= 10) {
            return 0;
        }
        if (currentLevel <= 21) {
            return 1;
        }
        return 2;
    }

    /**
     * 300000, 240000 and 180000 ms are five, four and three minutes for tiers 0, 1 and 2.
     */
    public static final long timeLimitMillis() {
        if (difficultyTier() == 0) {
            return 300000L;
        }
        if (difficultyTier() == 1) {
            return 240000L;
        }
        return 180000L;
    }

    /**
     * Flat index over a 5 by 7 grid per layer: (1, 2, 3) gives 35 + 14 + 3 = 52. cellCoords
     * reverses this.
     */
    public static final int cellIndex(int layer, int row, int col) {
        return layer * (5 * 7) + row * 7 + col;
    }

    public static final int[] cellCoords(int idx) {
        int layer = idx / (5 * 7);
        // For 52: layer 52 / 35 = 1, row 52 / 7 - 5 = 2, col 52 % 7 = 3.
        int row = idx / 7 - layer * 5;
        int col = idx % 7;
        return new int[]{layer, row, col};
    }

    /**
     * jCount is not read. Each row is copied at the length of the src row, so dst rows must be at
     * least that long.
     */
    public static final void copyGrid(byte src[][][], int aCount, int iCount, int jCount, byte dst[][][]) {
        for (int layer = 0; layer < aCount; layer++) {
            for (int row = 0; row < iCount; row++) {
                System.arraycopy(src[layer][row], 0, dst[layer][row], 0, src[layer][row].length);
            }
        }
    }

    public static final void fillGrid(byte grid[][][], int aCount, int iCount, int jCount, int value) {
        byte v = (byte) value;
        for (int layer = 0; layer < aCount; layer++) {
            for (int row = 0; row < iCount; row++) {
                for (int col = 0; col < jCount; col++) {
                    grid[layer][row][col] = v;
                }
            }
        }
    }

    public static final void fillArray(int arr[], int count, int value) {
        for (int i = 0; i < count; i++) {
            arr[i] = value;
        }
    }

    public static final int countOccupied() {
        int n = 0;
        for (int layer = 0; layer < layerCount; layer++) {
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 7; col++) {
                    if (tileMap[layer][row][col] != -1) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    public static final int countNonEmpty(byte grid[][][], int aCount) {
        int n = 0;
        for (int layer = 0; layer < aCount; layer++) {
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 7; col++) {
                    if (grid[layer][row][col] != -1) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    public static final boolean arrayContains(int arr[], int count, int value) {
        for (int i = 0; i < count; i++) {
            if (arr[i] == value) {
                return true;
            }
        }
        return false;
    }

    public static final int countNotEqual(int arr[], int count, int ignore) {
        int n = 0;
        for (int i = 0; i < count; i++) {
            if (arr[i] != ignore) {
                n++;
            }
        }
        return n;
    }

    public static final int indexOfMatch(int arr[], int count, int value) {
        for (int i = 0; i < count; i++) {
            // Matches an equal value or one from the same TILE_GROUPS range; returns the first
            // such index, or -1.
            if (arr[i] == value || sameRegion(arr[i], value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns index i with probability weights[i] / total; zero weights are skipped. Weights {2,
     * 0, 3} give total 5: r 0..1 picks 0 and r 2..4 picks 2. The sum must be positive, since r is
     * taken modulo it.
     */
    public static final int pickWeighted(int weights[]) {
        int classCount = weights.length;
        int total = 0;
        for (int i = 0; i < classCount; i++) {
            total += weights[i];
        }
        // The result is dropped, but the call still draws one value from random, so removing it
        // changes every later pick.
        Math.abs(random.nextInt());
        int r;
        // With tutorialMode a fresh Random(0) is made on each call, so r is the same every time and
        // the same weights always yield the same index.
        if (tutorialMode) {
            Random seeded = new Random(0L);
            r = Math.abs(seeded.nextInt()) % total;
        } else {
            r = Math.abs(random.nextInt()) % total;
        }
        int count = 0;
        for (int i = 0; i < classCount; i++) {
            if (weights[i] != 0) {
                if (r >= count && r < count + weights[i]) {
                    return i;
                }
                count += weights[i];
            }
        }
        return -1;
    }

    /**
     * Edges are inclusive, so the rectangle spans rx..rx + rw and ry..ry + rh.
     */
    public static final boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh) {
        if (px >= rx && px <= rx + rw && py >= ry && py <= ry + rh) {
            return true;
        }
        return false;
    }

    public static final boolean rectsOverlap(int ax1, int ay1, int aw, int ah, int bx1, int by1, int bw, int bh) {
        // Tests every corner of each rectangle against the other with inclusive edges, so
        // rectangles that only touch count as overlapping.
        if (pointInRect(ax1, ay1, bx1, by1, bw, bh) || pointInRect(ax1 + aw, ay1, bx1, by1, bw, bh) || pointInRect(ax1, ay1 + ah, bx1, by1, bw, bh) || pointInRect(ax1 + aw, ay1 + ah, bx1, by1, bw, bh) || pointInRect(bx1, by1, ax1, ay1, aw, ah) || pointInRect(bx1 + bw, by1, ax1, ay1, aw, ah) || pointInRect(bx1, by1 + bh, ax1, ay1, aw, ah) || pointInRect(bx1 + bw, by1 + bh, ax1, ay1, aw, ah)) {
            return true;
        }
        return false;
    }

    /**
     * Returns {x, y, w, h} of the overlap, or null when the rectangles are apart. Edges that only
     * touch still count and give zero width or height. (0,0,10,10) and (5,5,10,10) give {5, 5, 5,
     * 5}.
     */
    public static final int[] intersectRects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        int ax2 = ax + aw;
        int ay2 = ay + ah;
        int bx2 = bx + bw;
        int by2 = by + bh;
        int[] r = null;
        if (bx <= ax2 && bx2 >= ax && by <= ay2 && by2 >= ay) {
            r = new int[4];
            r[0] = bx < ax ? ax : bx;
            r[1] = by < ay ? ay : by;
            r[2] = bx2 > ax2 ? ax2 : bx2;
            r[3] = by2 > ay2 ? ay2 : by2;
            r[2] -= r[0];
            r[3] -= r[1];
        }
        return r;
    }

    public static final boolean isNear(int x0, int y0, int x1, int y1) {
        // Whether (x0, y0) and (x1, y1) are close enough to count as overlapping: at most 16 pixels
        // apart vertically and at most 14 horizontally.
        if (Math.abs(y0 - y1) < 17) {
            if (Math.abs(x0 - x1) < 15) {
                return true;
            }
        }
        return false;
    }

    public static final boolean isAdjacentStep(int x0, int y0, int x1, int y1) {
        // Whether (x1, y1) is the cell right beside (x0, y0): exactly 15 pixels apart horizontally
        // (edge to edge) and at most 16 apart vertically (the same or a near row).
        if (Math.abs(y0 - y1) < 17) {
            if (Math.abs(x0 - x1) == 15) {
                return true;
            }
        }
        return false;
    }

    // valid for a layer between 0 and layerCount - 1
    public static final boolean isValidLayer(int ai) {
        if (ai >= 0 && ai < layerCount) {
            return true;
        }
        return false;
    }

    // valid for value between 0 and 4
    public static final boolean isValidRow(int i) {
        if (i >= 0 && i < 5) {
            return true;
        }
        return false;
    }

    // valid for value between 0 and 6
    public static final boolean isValidCol(int j) {
        if (j >= 0 && j < 7) {
            return true;
        }
        return false;
    }

    // valid layer, row and column combination
    public static final boolean isValidCell(int ai, int i, int j) {
        if (isValidLayer(ai) && isValidRow(i) && isValidCol(j)) {
            return true;
        }
        return false;
    }

    public static final int sumFirst(int v[], int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += v[i];
        }
        return sum;
    }

    public static final void setSoftKeys(int v0, int v1) {
        softKeyIcons[0] = v0;
        softKeyIcons[1] = v1;
    }

    public static final void drawSoftKeys() {
        // The black bars are drawn only in a game with no message open, while the pause or
        // actions menu is current or pending.
        boolean showBars = ((!messageOpen && gameState == STATE_PLAYING) && (nextScreen == SCREEN_PAUSE_MENU || currentScreen == SCREEN_PAUSE_MENU
                || nextScreen == SCREEN_ACTIONS_MENU || currentScreen == SCREEN_ACTIONS_MENU));

        if (showBars && (softKeyIcons[0] != -1 || softKeyIcons[1] != -1)) {
            // ----------------------------------------------------------------------
            // - black bars over rows 0-9 and 117-126 (10 px tall each)
            // -------------------------------------------------------------------------
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, 128, 10); // top

            screenGraphics.fillRect(0, 117, 128, 10); // bottom
        }

        // A -1 in a softKeyIcons slot means no arrow. The anchors put the arrows in the lower corners.
        if (softKeyIcons[0] != -1) {
            miscSprite.drawFrame(screenGraphics, 3, 1, 117, 0, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (softKeyIcons[1] != -1) {
            miscSprite.drawFrame(screenGraphics, 4, 118, 117, 0, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public static final void drawDiagonalPattern() {
        pushClip();
        setClipRect(0, 10, 128, 107);
        screenGraphics.setColor(0x000000);
        for (int i = 0; i < 127; i = i + 2) {
            screenGraphics.drawLine(0, i, 127, 127 + i);
        }
        for (int i = 0; i < 128; i = i + 2) {
            screenGraphics.drawLine(i, 0, 128 + i, 128);
        }
        popClip();
    }

    public static final void clearScreen() {
        setClipRect(0, 0, 128, 127);
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 128, 127);
    }

    static final void drawTextBox(Graphics g) {
        g.setColor(0xFF, 0XFF, 0XE6);
        g.fillRect(7, 3, 114, 30);
        g.fillRect(2, 8, 6, 20);
        g.fillRect(120, 8, 6, 20);
    }

    public static final void drawDialogBackdrop() {
        Graphics inG = screenGraphics;
        // screenGraphics is swapped so drawFrame paints into panelImage. It must be restored
        // afterwards, because every other draw call uses it.
        screenGraphics = panelImage.getGraphics();
        dialogSprite.drawFrame(screenGraphics, 0, 64, -29,
                0, 0, 0);
        screenGraphics = inG;
    }

    public static final void drawFramedText(String text, int cx, int y, int anchor, boolean active) {
        font.measureText(text);

        // With Graphics.RIGHT, cx is the right edge. The frame is textWidth plus a 5 px cap on each
        // side.
        int left = (anchor == Graphics.RIGHT ? cx - (Sprite.textWidth + 5 + 5) : cx);
        int textWidth = Sprite.textWidth;
        // Number of 11 px middle pieces, rounded up: textWidth 25 gives 3 pieces (33 px), which
        // the clip below trims to 25 px.
        int centre = textWidth % 11 == 0 ? textWidth / 11 : textWidth / 11 + 1;

        if (active) {
            dialogSprite.drawFrame(screenGraphics, 9, left, y, 0);
            // Active frames show the overlay frames 12..14 only on two of every four blinkClock
            // ticks; inactive ones always show them.
            if (blinkClock % 4 < 2) {
                dialogSprite.drawFrame(screenGraphics, 12, left,
                        y, 0);
            }
        } else {
            dialogSprite.drawFrame(screenGraphics, 12, left, y, 0);
        }

        int dx = left + 5;
        pushClip();
        setClipRect(dx, y, textWidth, 11);

        for (int i = 0; i < centre; i++) {
            if (active) {
                dialogSprite.drawFrame(screenGraphics, 10, dx, y, 0);
                if (blinkClock % 4 < 2) {
                    dialogSprite.drawFrame(screenGraphics, 13, dx,
                            y, 0);
                }
            } else {
                dialogSprite.drawFrame(screenGraphics, 13, dx, y, 0);
            }
            dx += 11;
        }
        popClip();

        dx = left + 5 + textWidth;

        if (active) {
            dialogSprite.drawFrame(screenGraphics, 11, dx, y, 0);
            if (blinkClock % 4 < 2) {
                dialogSprite.drawFrame(screenGraphics, 14, dx,
                        y, 0);
            }
        } else {
            dialogSprite.drawFrame(screenGraphics, 14, dx, y, 0);
        }

        // The text starts after the 5 px left cap and 2 px below the top.
        font.drawString(screenGraphics, text, left + 5, y + 2, Graphics.TOP | Graphics.LEFT);
    }

    public static final int centerOffset(String leftStr, String rightStr) {
        int w0 = 0;
        int w1 = 0;
        int center = 0;

        font.measureText(leftStr);
        w0 = Sprite.textWidth;
        font.measureText(rightStr);
        w1 = Sprite.textWidth;

        // Left x of the first button, so that both buttons sit centred in 128 px with 10 px of
        // caps each and a 10 px gap. Widths 30 and 40 give (128 - 30 - 40 - 30) / 2 = 14. Wide
        // texts make this negative.
        center = (128 - w0 - w1 - 20 - 10) >> 1;
        return center;
    }

    public static final void drawChoicePanel(String title, String left, String right) {
        // The panel is drawn into panelImage only while panelDirty is set, then blitted at y 91
        // each frame. A new title shows only after panelDirty is set again.
        if (panelDirty) {
            buttonMargin = centerOffset(left, right);

            Graphics inG = screenGraphics;
            screenGraphics = panelImage.getGraphics();

            font.measureText(title);
            titleHeight = Sprite.lineHeight;
            // Centres the title in the 36 px panel, leaving 7 px for the buttons. A text height of
            // 14 gives (36 - 14 - 7) >> 1 = 7, then 4 after the correction below.
            titleY = (36 - titleHeight - 7) >> 1;
            if (titleHeight == 14) {
                titleY -= 3;
            }

            drawTextBox(screenGraphics);
            font.drawString(screenGraphics, title, 64, titleY, Graphics.HCENTER);

            screenGraphics = inG;
            panelDirty = false;
        }
        screenGraphics.drawImage(panelImage, 0, 91, 0);

        // yesSelected makes the left button the active one.
        if (yesSelected) {
            drawFramedText(left, buttonMargin, 91 + titleY + titleHeight + 2 + 1, Graphics.LEFT, true);
            drawFramedText(right, 128 - buttonMargin, 91 + titleY + titleHeight + 2 + 1, Graphics.RIGHT, false);
        } else {
            drawFramedText(left, buttonMargin, 91 + titleY + titleHeight + 2 + 1, Graphics.LEFT, false);
            drawFramedText(right, 128 - buttonMargin, 91 + titleY + titleHeight + 2 + 1, Graphics.RIGHT, true);
        }
    }

    public static final void drawPromptPanel(String title, boolean twoActions, int levelId) {
        // wasInterrupted is used once. The first prompt after it is set clears yesSelected, and for
        // items 22 and ITEM_QUIT_TO_MENU also blacks out the top bar.
        if ((menuIndex == 6 || menuIndex == 22
                || menuIndex == ITEM_QUIT_TO_MENU) && wasInterrupted) {
            yesSelected = false;
            if (menuIndex == 22 || menuIndex == ITEM_QUIT_TO_MENU) {
                screenGraphics.setColor(0x000000);
                screenGraphics.fillRect(0, 0, 128, 10);
            }
            wasInterrupted = false;
        }

        if (panelDirty) {
            buttonMargin = centerOffset(getText(38), getText(39));

            Graphics inG = screenGraphics;
            screenGraphics = panelImage.getGraphics();

            font.measureText(title);
            titleHeight = Sprite.lineHeight;
            if (titleHeight == 21) {
                // Room left under the title: 7 px for two buttons, 21 px for the icon row, none
                // when levelId is -2.
                titleY = (twoActions ? (36 - titleHeight - 7) >> 1
                        : (levelId != -2 ? (36 - titleHeight - 21) >> 1 : (36 - titleHeight) >> 1)) - 1;
            } else {
                titleY = (twoActions ? (36 - titleHeight - 7) >> 1
                        : (levelId != -2 ? (36 - titleHeight - 21) >> 1 : (36 - titleHeight) >> 1));
            }

            if (titleHeight == 14) {
                if (twoActions) {
                    titleY -= 3;
                } else {
                    --titleY;
                }
            }

            drawTextBox(screenGraphics);

            if (savedMenuId == -1) {
                setSoftKeys(-1, 5);
            }

            if (menuId == 1 && gameState == 1) {
                setSoftKeys(1, 5);
            }

            if (menuId == 3 && !twoActions) {
                setSoftKeys(1, 5);
            }

            font.drawString(screenGraphics, title, 64, titleY, Graphics.HCENTER);
            // levelId -2 means no icon row. -1 takes the group of the tile at selLayer, selRow,
            // selCol in tileFaces.
            if (levelId != -2) {
                if (levelId == -1) {
                    levelId = regionIndexOf(tileFaces[selLayer][selRow][selCol]);
                }
                int y = titleY + titleHeight;

                // one icon per tile type of the group, 23 px apart
                for (int i = PointTable.TILE_GROUPS[levelId][0]; i < PointTable.TILE_GROUPS[levelId][0]
                        + PointTable.TILE_GROUPS[levelId][1]; ++i) {
                    drawCellSprites(21 + (i - PointTable.TILE_GROUPS[levelId][0]) * 23,
                            y + 1, i, 4);
                }
            }

            screenGraphics = inG;
            panelDirty = false;
        }

        screenGraphics.drawImage(panelImage, 0, 91, 0);
        if (twoActions) {
            if (yesSelected) {
                drawFramedText(getText(38), buttonMargin, 91 + titleY + titleHeight + 2 + 1, Graphics.LEFT, true);
                drawFramedText(getText(39), 128 - buttonMargin, 91 + titleY + titleHeight + 2 + 1, Graphics.RIGHT, false);
            } else {
                drawFramedText(getText(38), buttonMargin, 91 + titleY + titleHeight + 2 + 1, Graphics.LEFT, false);
                drawFramedText(getText(39), 128 - buttonMargin, 91 + titleY + titleHeight + 2 + 1, Graphics.RIGHT, true);
            }
            setSoftKeys(-1, 5);
        }
        if (wasInterrupted) {
            wasInterrupted = false;
        }
    }

    public static final void prepareScroll(String text) {
        int lines = 0;
        int idx = 0;
        do {
            // indexOf returns -1 after the last newline, so ++idx becomes 0 and the loop stops.
            // lines is the newline count plus one, so an empty string counts as one line.
            idx = text.indexOf('\n', idx);
            ++lines;
        } while (++idx != 0);

        // Pages hold two lines, rounded up: three lines give two pages.
        messagePageCount = lines % 2 != 0 ? lines / 2 + 1 : lines / 2;
        messagePage = 0;
        blinkCounter = 0;
        panelDirty = true;
    }

    // Returns page lineIndex of the text, two lines per page.
    public static final String getLine(String text, int lineIndex) {
        int count = 0;
        int idx = 0;
        int start = 0;
        String piece = "";
        while (true) {
            idx = text.indexOf('\n', start) + 1;
            if (idx == 0) {
                idx = text.length();
            }

            // Lines count and count + 1 both belong to page count / 2. For "a\nb\nc", page 0 is
            // "a\nb" with its final newline dropped, and page 1 is "c".
            if (count / 2 == lineIndex) {
                piece = new StringBuffer().append(piece).append(
                        text.substring(start, idx)).toString();
            }

            // Reaching the first line of the next page ends the current one.
            if (count / 2 == lineIndex + 1) {
                if (piece.charAt(piece.length() - 1) == '\n') {
                    piece = piece.substring(0, piece.length() - 1);
                }
                return piece;
            }
            ++count;
            start = idx;
            if (idx == text.length()) {
                return piece;
            }
        }
    }

    public static final void scrollMessage() {
        if ((GameCanvas.pressedKeys & 0x400) != 0 || (GameCanvas.pressedKeys & 0x4) != 0) // up
        {
            if (GameCanvas.messagePage > 0) {
                GameCanvas.messagePage--;
                GameCanvas.panelDirty = true;

            }
        } else if ((GameCanvas.pressedKeys & 0x800) != 0 || (GameCanvas.pressedKeys & 0x100) != 0) // down
        {
            // messagePage stays within 0..messagePageCount-1, and each move marks panelDirty.
            if (GameCanvas.messagePage < GameCanvas.messagePageCount - 1) {
                GameCanvas.messagePage++;
                GameCanvas.panelDirty = true;

            }
        }
    }

    /**
     * Shows the selected page of a message, with blinking scroll arrows
     */
    public static final void showMessage(String text) {
        String page = GameCanvas.getLine(text, GameCanvas.messagePage);
        // In state 2 with undo allowed, on menu page 0 and the last page, the panel is drawn with
        // -1. No arrows are drawn and the blink counter does not advance.
        if (((GameCanvas.gameState == STATE_PLAYING) && GameCanvas.showRegionTips) && (GameCanvas.tutorialPage == 0) && (GameCanvas.messagePage == GameCanvas.messagePageCount - 1)) {
            GameCanvas.drawPromptPanel(page, false, -1);
        } else {
            GameCanvas.drawPromptPanel(page, false, -2);
            if (GameCanvas.messagePage > 0) {
                // The frames alternate every two calls: counts 0 and 1 draw one frame, 2 and 3 the
                // other.
                if (GameCanvas.blinkCounter % 4 < 2) {
                    GameCanvas.miscSprite.drawFrame(GameCanvas.screenGraphics, 8, 61, 93, 0);

                } else {
                    GameCanvas.miscSprite.drawFrame(GameCanvas.screenGraphics, 8, 61, 92, 0);

                }
            }

            if (GameCanvas.messagePage < GameCanvas.messagePageCount - 1) {
                if (GameCanvas.blinkCounter % 4 < 2) {
                    GameCanvas.miscSprite.drawFrame(GameCanvas.screenGraphics, 11, 61, 118, 0);

                } else {
                    GameCanvas.miscSprite.drawFrame(GameCanvas.screenGraphics, 11, 61, 119, 0);

                }
            }

            GameCanvas.blinkCounter++;
            // The counter wraps from 999 to 0. Since 1000 is a multiple of 4, the blink phase is
            // not broken.
            if (GameCanvas.blinkCounter > 999) {
                GameCanvas.blinkCounter = 0;
            }
        }
    }

    /**
     * Reads the byte from a byte array
     *
     * @param data Byte array from which data is read
     * @param offset Offset of the read byte
     * @return The read byte
     */
    static final int readUnsignedByte(byte[] data, int offset) {
        return data[offset] & 255;
    }

    /**
     * Write a byte into a byte array
     *
     * @param data Byte array into which data is written
     * @param offset Offset of the write byte
     * @param value Value of the written byte
     */
    static final void writeUnsignedByte(byte[] data, int offset, int value) {
        data[offset] = (byte) (value & 255);
    }

    /**
     * Reads a word (two bytes in Big Endian format) from a byte array
     *
     * @param data Byte array from which data is read
     * @param offset Offset of the read word
     * @return The read word
     */
    static final int readUnsignedShort(byte[] data, int offset) {
        // Example: bytes 0x12 0x34 give 0x1234.
        return ((data[offset] & 255) << 8) + (data[offset + 1] & 255);
    }

    /**
     * This method writes the word into the byte array
     *
     * @param data Byte array into which data is written
     * @param offset Offset of the write word
     * @param value Value of the written word
     */
    static final void writeUnsignedShort(byte[] data, int offset, int value) {
        data[offset++] = (byte) ((value >> 8) & 255);
        data[offset] = (byte) (value & 255);
    }

    /**
     * reads an integer (four bytes in Big Endian format)
     *
     * @param data Byte array from which data is read
     * @param offset Offset of the read int
     * @return The read integer
     */
    static final int readInt(byte[] data, int offset) {
        // A first byte of 0x80 or more makes the result negative.
        return ((data[offset] & 255) << 24) + ((data[offset + 1] & 255) << 16) + ((data[offset + 2] & 255) << 8)
                + (data[offset + 3] & 255);
    }

    /**
     * This method writes an integer in the Big Endian format into the byte array
     *
     * @param data Byte array into which the data is written
     * @param offset Offset of the integer
     * @param value The written integer
     */
    static final void writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte) ((value >> 24) & 255);
        data[offset++] = (byte) ((value >> 16) & 255);
        data[offset++] = (byte) ((value >> 8) & 255);
        data[offset] = (byte) (value & 255);
    }

    /**
     * reads a boolean from a position in the byte array
     *
     * @param data Byte array from which data is read
     * @param offset Offset of the read byte
     * @return The read boolean
     */
    static final boolean readBoolean(byte[] data, int offset) {
        // Only exactly 1 reads as true. Any other byte reads as false.
        return (data[offset] & 255) == 1;
    }

    /**
     * This method writes a boolean to a position in the byte array
     *
     * @param data Byte array into which data is written
     * @param offset Offset of the written boolean
     * @param value The written boolean
     */
    static final void writeBoolean(byte[] data, int offset, boolean value) {
        data[offset] = (byte) ((value ? 1 : 0) & 255);
    }

    static final void loadLevel(int levelId) {

        System.out.println("levelId=" + levelId);

        // Any failure is printed and swallowed, and tileMap keeps whatever rows were written
        // before it.
        try
        {
            InputStream resStream = "".getClass().getResourceAsStream("/LevelData");
            // Only the first 5120 bytes of the file are read, so the data for every level must lie
            // within them.
            byte buffer[] = new byte[5120];

            for (int read = 0, n; read < buffer.length && (n = resStream.read(buffer, read, buffer.length - read)) > 0; read += n) {
            }
            resStream.close();

            int dataOffset, startOffset, levelCount, layerSize;

            byte layerData[];

            dataOffset = 0;
            layerSize = 5 * 7;

            levelCount = readInt(buffer, dataOffset);
            dataOffset += 4;

            startOffset = 0;

            if (levelId != 0) {
                // level is not first one, offset of previous level can be read
                dataOffset += 4 * (levelId - 1); // level multiplied by 4 (because int is 4 bytes long)
                startOffset = readInt(buffer, dataOffset); // level offset
                dataOffset += 4; // as we have already read previous level offset, we shift one integer forward.
            }

            // find the level we currently need and get the buffer offset
            dataOffset += 4 * (levelCount - levelId);
            // After the branch above, dataOffset is 4 + 4*levelId. Adding 4*(levelCount-levelId)
            // lands at 4 + 4*levelCount, the first byte after the offset table. Table entry i
            // therefore holds where level i+1 starts, measured from that point, and level 0 starts
            // right there. Example: with 3 levels and levelId 2, entry 1 is read at byte 8 and the
            // level begins at byte 16 plus that value.
            dataOffset += startOffset;

            layerCount = readInt(buffer, dataOffset); // layer count for current level
            dataOffset += 4;

            // Each layer is 5 rows of 7 tiles, 35 bytes, so the decoded length is layerCount*35.
            layerData = decompressRle(buffer, dataOffset, layerCount * layerSize);

            int idx = 0;

            for (int layerStep = 0; layerStep < layerCount; layerStep++) {
                for (int heightStep = 0; heightStep < 5; heightStep++) {
                    for (int widthStep = 0; widthStep < 7; widthStep++) {

                        // tileMap is not allocated here. It must already hold at least layerCount
                        // layers of 5 by 7.
                        tileMap[layerStep][heightStep][widthStep] = layerData[idx++];

                    }
                }
            }

            System.gc();
            Thread.yield();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Decompresses Run Length Encoded data. A negative byte repeats the value
     * 0xFF (low 7 bits + 1) times; a non-negative byte repeats its low 2 bits
     * (remaining bits + 1) times.
     *
     * @param rle The compressed RLE data
     * @param rleOff Offset of the compressed data
     * @param size Size of the uncompressed data
     * @return Uncompressed RLE data
     */
    static final byte[] decompressRle(byte rle[], int rleOff, int size) {
        byte[] data = new byte[size];

        int destOff = 0;

        while (destOff < data.length) {
            int _byte;
            try {
                // A negative byte gives a run of 0xFF bytes, (low 7 bits + 1) long, up to 128.
                // Example: 0x83 gives four 0xFF bytes.
                if ((_byte = rle[rleOff++]) < 0) {
                    int i = (_byte & 0x7F) + 1;

                    while (i-- != 0) {
                        data[destOff++] = (byte) 0xFF;
                    }
                } else {
                    byte bits = (byte) (_byte & 0x03);
                    // A non-negative byte repeats its low 2 bits (bits above them + 1) times, up
                    // to 32. Example: 0x0D gives four bytes of value 1.
                    int i = (_byte >> 2) + 1;

                    while (i-- != 0) {
                        data[destOff++] = bits;
                    }
                }
            } catch (Exception e) {
                System.out.println("Error: EOF detected");
            }
        }

        return data;
    }

    static final void loadLevelRange(int levelOffset, int lastLevel)
    {
        // There is one slot per level from levelOffset to lastLevel inclusive, so 10..14 gives 5
        // slots. Slots for levels at or past levelCount stay empty.
        levelMaps = new byte[lastLevel - levelOffset + 1][][][];
        levelLayerCounts = new int[lastLevel - levelOffset + 1];
        levelNameIds = new int[lastLevel - levelOffset + 1];

        try
        {
            InputStream resStream = "".getClass().getResourceAsStream("/LevelData");
            byte buffer[] = new byte[5120];

            for (int read = 0, n; read < buffer.length && (n = resStream.read(buffer, read, buffer.length - read)) > 0; read += n) {
            }
            resStream.close();

            int dataOffset, startOffset, levelCount, layerSize;
            int[] levelOffsets;

            byte layerData[];

            dataOffset = 0;
            layerSize = 5 * 7;

            levelCount = readInt(buffer, dataOffset);

            dataOffset += 4;

            levelOffsets = new int[levelCount];

            // read offsets for each level and add them to the array
            for (int levelStep = 0; levelStep < levelCount; levelStep++) {
                startOffset = readInt(buffer, dataOffset);

                levelOffsets[levelStep] = startOffset;

                dataOffset += 4;

            }

            for (int levelStep = 0; levelStep < levelCount; levelStep++) {
                if (levelStep >= levelOffset && levelStep <= lastLevel) {
                    layerCount = readInt(buffer, dataOffset); // layer count for current level

                    dataOffset += 4;

                    layerData = decompressRle(buffer, dataOffset, layerCount * layerSize);

                    // The level's 4-byte layer count has already been consumed, so 4 is taken off
                    // its size. A level's size is the difference of consecutive table entries, or
                    // entry 0 for the first level.
                    dataOffset += (levelStep > 0 ? levelOffsets[levelStep] - levelOffsets[levelStep - 1] : levelOffsets[levelStep]) - 4;

                    int idx = 0;

                    levelMaps[levelStep - levelOffset] = new byte[layerCount][5][7];

                    for (int layerStep = 0; layerStep < layerCount; layerStep++) {
                        for (int heightStep = 0; heightStep < 5; heightStep++) {
                            for (int widthStep = 0; widthStep < 7; widthStep++) {

                                levelMaps[levelStep - levelOffset][layerStep][heightStep][widthStep] = layerData[idx++];

                            }
                        }
                    }
                    levelLayerCounts[levelStep - levelOffset] = layerCount;
                    // Example: levelStep 3 is stored with id 57.
                    levelNameIds[levelStep - levelOffset] = levelStep + 84 - 30;

                } else {
                    // Levels outside the range are skipped by their full size, so dataOffset
                    // always points at the next level's layer count.
                    dataOffset += (levelStep > 0 ? levelOffsets[levelStep] - levelOffsets[levelStep - 1] : levelOffsets[levelStep]);

                }
            }

            levelOffsets = null;

            System.gc();
            Thread.yield();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Requests to save game.
     */
    public static final void requestSave() {
        GameCanvas.saveRequested = true;
    }

    /**
     * Stores all the game progress in the record store, replacing the existing
     * record.
     */
    public static final void saveProgress() {
        byte data[] = new byte[512];
        int dataCount = 0;

        // The record is 27 bytes of state, 52 of flags and 250 of stats, 329 in all, well within
        // 512. The write order must match the read order in loadProgress exactly.
        dataCount = writeState(data, dataCount);
        dataCount = writeFlags(data, dataCount);
        dataCount = writeStats(data, dataCount);

        if (dataCount > data.length) {
            dataCount = data.length;
        }

        try {
            if (GameCanvas.recordStore.getNumRecords() > 0) {
                RecordEnumeration rEnum = GameCanvas.recordStore.enumerateRecords(null, null, false);

                if (rEnum.hasNextElement()) {
                    // With no filter and no comparator the enumeration order is unspecified, so
                    // the record that is overwritten is whichever id comes first.
                    GameCanvas.recordStore.setRecord(rEnum.nextRecordId(), data, 0, dataCount);

                } else if (rEnum.hasPreviousElement()) {
                    GameCanvas.recordStore.setRecord(rEnum.previousRecordId(), data, 0, dataCount);

                } else {
                    GameCanvas.recordStore.setRecord(1, data, 0, dataCount);

                }

            } else {
                GameCanvas.recordStore.addRecord(data, 0, dataCount);

            }
        } catch (Exception ex) {
            // On failure storeErrorLog gains an "S" and the save is not retried.
            GameCanvas.storeErrorLog = GameCanvas.storeErrorLog + "S";
            ex.printStackTrace();
        }
    }

    public static final int writeState(byte data[], int dataCount) {
        writeBoolean(data, dataCount++, GameCanvas.soundOn);
        writeBoolean(data, dataCount++, GameCanvas.autoHintOn);
        writeBoolean(data, dataCount++, GameCanvas.tutorialOfferDisabled);
        // Byte fields keep only their low 8 bits, so a value of 300 reads back as 44.
        writeUnsignedByte(data, dataCount++, GameCanvas.tutorialDeclines);
        writeUnsignedByte(data, dataCount++, GameCanvas.freePlayLevel);
        writeUnsignedByte(data, dataCount++, GameCanvas.freePlayTileSet);
        writeUnsignedByte(data, dataCount++, GameCanvas.freePlayBackground);
        writeUnsignedByte(data, dataCount++, GameCanvas.storyPage);
        writeUnsignedByte(data, dataCount++, GameCanvas.storyLevel);
        writeBoolean(data, dataCount++, GameCanvas.runInProgress);
        writeUnsignedByte(data, dataCount++, GameCanvas.runLevelsDone);
        // Only the low 32 bits of the long are stored.
        writeInt(data, dataCount, (int) GameCanvas.runTimeLeft);
        dataCount += 4;

        for (int i = 0; i < 10; i++) {
            writeUnsignedByte(data, dataCount, GameCanvas.runLevels[i]);
            dataCount++;
        }
        writeUnsignedByte(data, dataCount++, GameCanvas.tutorialPage);
        writeUnsignedByte(data, dataCount++, GameCanvas.rememberedRegion);
        return dataCount;
    }

    public static final int writeFlags(byte data[], int dataCount) {
        for (int i = 0; i < 40; i++) {
            writeBoolean(data, dataCount++, GameCanvas.unlockedLevels[i]);

        }

        for (int i = 0; i < 8; i++) {
            writeBoolean(data, dataCount++, GameCanvas.unlockedBackgrounds[i]);

        }
        for (int i = 0; i < 4; i++) {
            writeBoolean(data, dataCount++, GameCanvas.unlockedTilesets[i]);

        }

        return dataCount;
    }

    public static final int writeStats(byte data[], int dataCount) {
        for (int i = 0; i < 40; i++) {
            // Values are stored as unsigned 16-bit, keeping only 0..65535.
            writeUnsignedShort(data, dataCount, GameCanvas.clearCounts[i]);
            dataCount += 2;
            writeInt(data, dataCount, (int) GameCanvas.levelBestTimes[i]);
            dataCount += 4;

        }

        writeInt(data, dataCount, (int) GameCanvas.playTime);
        dataCount += 4;

        writeUnsignedShort(data, dataCount, GameCanvas.gamesPlayed);
        dataCount += 2;
        writeUnsignedShort(data, dataCount, GameCanvas.gamesWon);
        dataCount += 2;
        writeUnsignedShort(data, dataCount, GameCanvas.hintsUsed);
        dataCount += 2;
        return dataCount;
    }

    /**
     * Requests to load game.
     */
    public static final void requestLoad() {
        GameCanvas.loadRequested = true;
    }

    public static final void loadProgress() {
        try {

            // Open the existing record store
            RecordStore store = RecordStore.openRecordStore("PMJRS", false);

            byte data[];
            int dataCount = 0;

            // The store is closed before parsing, so a parse error leaves no store open.
            try {
                data = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }

            dataCount = readState(data, dataCount);
            dataCount = readFlags(data, dataCount);
            dataCount = readStats(data, dataCount);

        } catch (Exception ex) {
            // Any failure, whether a missing store, a missing record or short data, adds "L" to
            // storeErrorLog, resets progress and queues a save.
            GameCanvas.storeErrorLog = GameCanvas.storeErrorLog + "L";
            GameCanvas.resetProgress();
            GameCanvas.requestSave();
        }
    }

    public static final int readState(byte data[], int dataCount) {
        GameCanvas.soundOn = readBoolean(data, dataCount++);
        GameCanvas.autoHintOn = readBoolean(data, dataCount++);
        GameCanvas.tutorialOfferDisabled = readBoolean(data, dataCount++);
        GameCanvas.tutorialDeclines = readUnsignedByte(data, dataCount++);
        GameCanvas.freePlayLevel = (byte) readUnsignedByte(data, dataCount++);
        GameCanvas.freePlayTileSet = (byte) readUnsignedByte(data, dataCount++);
        GameCanvas.freePlayBackground = (byte) readUnsignedByte(data, dataCount++);
        GameCanvas.storyPage = readUnsignedByte(data, dataCount++);
        GameCanvas.storyLevel = readUnsignedByte(data, dataCount++);
        GameCanvas.runInProgress = readBoolean(data, dataCount++);
        GameCanvas.runLevelsDone = readUnsignedByte(data, dataCount++);
        GameCanvas.runTimeLeft = readInt(data, dataCount);
        dataCount += 4;

        for (int i = 0; i < 10; i++) {
            GameCanvas.runLevels[i] = readUnsignedByte(data, dataCount);
            dataCount++;
        }
        GameCanvas.tutorialPage = readUnsignedByte(data, dataCount++);
        GameCanvas.rememberedRegion = (byte) readUnsignedByte(data, dataCount++);
        return dataCount;
    }

    public static final int readFlags(byte data[], int dataCount) {
        for (int i = 0; i < 40; i++) {
            GameCanvas.unlockedLevels[i] = readBoolean(data, dataCount++);

        }

        for (int i = 0; i < 8; i++) {
            GameCanvas.unlockedBackgrounds[i] = readBoolean(data, dataCount++);

        }
        for (int i = 0; i < 4; i++) {
            GameCanvas.unlockedTilesets[i] = readBoolean(data, dataCount++);

        }
        return dataCount;
    }

    public static final int readStats(byte data[], int dataCount) {
        for (int i = 0; i < 40; i++) {
            GameCanvas.clearCounts[i] = readUnsignedShort(data, dataCount);
            dataCount += 2;
            GameCanvas.levelBestTimes[i] = readInt(data, dataCount);
            dataCount += 4;

        }
        GameCanvas.playTime = readInt(data, dataCount);
        dataCount += 4;

        GameCanvas.gamesPlayed = readUnsignedShort(data, dataCount);
        dataCount += 2;
        GameCanvas.gamesWon = readUnsignedShort(data, dataCount);
        dataCount += 2;
        GameCanvas.hintsUsed = readUnsignedShort(data, dataCount);
        dataCount += 2;
        return dataCount;
    }

    static boolean loadResourceIndex(String filename) {
        InputStream inputStream = null;

        GameCanvas.clearResources();
        try {
            System.gc();
            inputStream = "".getClass().getResourceAsStream(filename);
            System.gc();
            // Unlike the big-endian helpers, a bank header is little-endian: a 16-bit count
            // followed by 32-bit offsets.
            GameCanvas.resourceCount = inputStream.read() & 255;
            GameCanvas.resourceCount += (inputStream.read() & 255) << 8;

            //read resource offsets
            GameCanvas.resourceOffsets = new int[GameCanvas.resourceCount];

            for (int musicStep = 0; musicStep < GameCanvas.resourceCount; musicStep++) {
                GameCanvas.resourceOffsets[musicStep] = inputStream.read() & 255;
                GameCanvas.resourceOffsets[musicStep] += (inputStream.read() & 255) << 8;
                GameCanvas.resourceOffsets[musicStep] += (inputStream.read() & 255) << 16;
                GameCanvas.resourceOffsets[musicStep] += (inputStream.read() & 255) << 24;
            }

            //read resource data
            GameCanvas.resourceEntries = new byte[GameCanvas.resourceCount][];

            // Entry i spans offsets[i] to offsets[i+1], so the last offset only marks an end and
            // at most resourceCount-1 entries get data. Entries are read in order directly after
            // the table, and zero-size entries stay null.
            for (int musicStep = 0; musicStep < GameCanvas.resourceCount - 1; musicStep++) {
                int size = GameCanvas.resourceOffsets[musicStep + 1] - GameCanvas.resourceOffsets[musicStep];

                if (size > 0) {
                    GameCanvas.resourceEntries[musicStep] = new byte[size];
                    new DataInputStream(inputStream).readFully(GameCanvas.resourceEntries[musicStep]);
                }
            }

            inputStream.close();

            System.gc();
            Thread.yield();
            return true;
        } catch (Exception e) {
            // The previous bank was already cleared on entry, so after a failure no bank is
            // loaded.
            return false;
        }
    }

    static void clearResources() {
        GameCanvas.resourceOffsets = null;
        GameCanvas.resourceEntries = null;
        GameCanvas.resourceCount = 0;
        System.gc();
        Thread.yield();
    }

    private static byte[] getResourceData(int i) {
        // This matches the loader: the last index and zero-size entries return null.
        if (i < 0 || i >= GameCanvas.resourceCount - 1) {
            return null;
        } else {
            int size = GameCanvas.resourceOffsets[i + 1] - GameCanvas.resourceOffsets[i];

            if (size == 0) {
                return null;
            } else {
                return GameCanvas.resourceEntries[i];
            }
        }
    }

    private static void loadResourceEntry(String filename, int idx) {
        InputStream inputStream = null;

        try {
            System.gc();
            inputStream = "".getClass().getResourceAsStream(filename);
            System.gc();
            // This overwrites resourceCount with the count of the bank being read.
            GameCanvas.resourceCount = inputStream.read() & 255;
            GameCanvas.resourceCount += (inputStream.read() & 255) << 8;

            //skip to the offsets of the wanted entry
            inputStream.skip(idx << 2);

            // read start and end offsets
            int iStart = inputStream.read() & 255;
            iStart += (inputStream.read() & 255) << 8;
            iStart += (inputStream.read() & 255) << 16;
            iStart += (inputStream.read() & 255) << 24;

            int iEnd = inputStream.read() & 255;
            iEnd += (inputStream.read() & 255) << 8;
            iEnd += (inputStream.read() & 255) << 16;
            iEnd += (inputStream.read() & 255) << 24;

            //read entry data
            int size = iEnd - iStart;

            if (size > 0) {
                GameCanvas.resourceEntry = new byte[size];
                // After the two offsets are read, the stream sits at 2 + 4*(idx+2). Skipping the
                // rest of the table, 4*(resourceCount-idx-2) bytes, reaches the data area, and
                // iStart counts from there. Example: with 5 entries and idx 1 the stream is at 14,
                // skips 8 to reach 22, which is the end of the table, then skips iStart more.
                inputStream.skip(((GameCanvas.resourceCount - idx - 2) << 2) + iStart);
                new DataInputStream(inputStream).readFully(GameCanvas.resourceEntry);
            }

            inputStream.close();
            System.gc();
            Thread.yield();
        } catch (Exception e) {
        }
    }

    private static void clearResourceEntry() {
        GameCanvas.resourceEntry = null;
        System.gc();
        Thread.yield();
    }

    static final boolean setTextBank(int idx, byte data[], byte index[]) {
        // Only slot 0 is accepted.
        if (idx < 0 || idx >= 1) {
            throw new IllegalArgumentException();
        }

        if (data == null) {
            throw new IllegalArgumentException();
        }

        // A slot is set only once. Later calls return false and keep the first data.
        if (GameCanvas.textBanks[idx] != null) {
            return false;
        }

        GameCanvas.textBanks[idx] = data;

        if (index != null) {
            // A prebuilt index is a 16-bit little-endian count followed by that many 16-bit
            // little-endian entries, with the same meaning as the entries buildTextIndex produces.
            int size = (index[0] & 255) | ((index[1] & 255) << 8);

            GameCanvas.textIndex[idx] = new short[size];

            for (int i = 0; i < size; i++) {
                GameCanvas.textIndex[idx][i] = (short) ((index[i * 2 + 2] & 255) + ((index[i * 2 + 3] & 255) << 8));
            }
        } else {
            GameCanvas.buildTextIndex(idx);
        }

        return true;
    }

    static final void buildTextIndex(int idx) {
        int nstrings = 0;

        for (int i = 0; i < GameCanvas.textBanks[idx].length; i++) {
            if (GameCanvas.textBanks[idx][i] == 0) {
                nstrings++;
            }
        }

        GameCanvas.textIndex[idx] = new short[nstrings];

        for (int i = 0, k = 0; i < GameCanvas.textBanks[idx].length; i++) {
            if (GameCanvas.textBanks[idx][i] == 0) {
                // Each entry is the position just past a zero terminator, which is where the next
                // string starts.
                GameCanvas.textIndex[idx][k++] = (short) (i + 1);
            }
        }
    }

    static final String getText(int idx) {
        if (GameCanvas.textBanks[0] == null) {
            return "";
        }

        if (idx < 0 || idx >= GameCanvas.textIndex[0].length) {
            return "";
        }

        // Entries are masked to read as unsigned, so offsets up to 65535 work even though they are
        // stored as shorts. String idx runs from the previous entry, or 0, up to its own entry
        // minus the terminator. Example: bytes "AB\0C\0" give entries 3 and 5, so idx 0 is "AB"
        // and idx 1 is "C".
        int offset = idx == 0 ? 0 : GameCanvas.textIndex[0][idx - 1] & 65535;
        int len = (GameCanvas.textIndex[0][idx] & 65535) - offset - 1;

        if (len == 0) {
            return "";
        }

        return new String(GameCanvas.textBanks[0], offset, len);
    }

    public static final String formatMessage(String strToFormat, String arg1, String arg2, String arg3, String arg4, String stringToFill) {
        String[] str = new String[5];
        String result = "";

        str[0] = arg1;
        str[1] = arg2;
        str[2] = arg3;
        str[3] = arg4;
        str[4] = stringToFill;

        int i = 0;
        int j = 0;

        // Every % must be followed by a character, or charAt throws. A placeholder consumes the %
        // and the character after it.
        while ((i = strToFormat.indexOf("%")) >= 0) {
            if (strToFormat.charAt(i + 1) == ' ') // if followed by a space
            {
                // A % followed by a space is kept literally as "% ".
                result = result + strToFormat.substring(0, i) + "% "; // keep the text, the % and the space in the result
                strToFormat = strToFormat.substring(i + 2, strToFormat.length()); // jump the % followed by space
            } else if (!(i == 0) && strToFormat.charAt(i - 1) == '\\') {
                // A backslash before % is dropped and the % is kept, so 50\% reads 50%.
                result = result + strToFormat.substring(0, i - 1) + "%"; // strip the backslash and add the %
                strToFormat = strToFormat.substring(i + 1, strToFormat.length()); // escaped %, jump only one
            } else {
                if (str[j] != null) // if the next was a real string, then fill in with string
                {
                    result += strToFormat.substring(0, i) + str[j++]; // fill in with the respected argument
                } else {
                    result = result + strToFormat.substring(0, i) + " "; // fill in with a space
                }
                strToFormat = strToFormat.substring(i + 2, strToFormat.length());
            }
        }
        result = result + strToFormat;
        return result;
    }

    static final void pushClip() {
        if (GameCanvas.clipDepth == 9) {
            for (int i = 0; i < 9; i++) {
                System.arraycopy(GameCanvas.clipStack[i + 1], 0, GameCanvas.clipStack[i], 0, 6);
            }
            GameCanvas.clipDepth--;
        }

        // Each stack row holds the six clipRect values. clipDepth indexes the top row and is below
        // 0 when the stack is empty, which popClip checks.
        System.arraycopy(GameCanvas.clipRect, 0, GameCanvas.clipStack[GameCanvas.clipDepth + 1], 0, 6);
        GameCanvas.clipDepth++;
    }

    static final void popClip() {

        if (GameCanvas.clipDepth < 0) {
            return;
        }

        System.arraycopy(GameCanvas.clipStack[GameCanvas.clipDepth], 0, GameCanvas.clipRect, 0, 6);

        GameCanvas.clipDepth--;

        // The Graphics clip takes x, y, width and height from slots 0, 1, 4 and 5. Slots 2 and 3
        // hold the right and bottom edges.
        GameCanvas.screenGraphics.setClip(GameCanvas.clipRect[0],
                GameCanvas.clipRect[1],
                GameCanvas.clipRect[4],
                GameCanvas.clipRect[5]);
    }

    static final void setClipRect(int x, int y, int width, int height) {
        int i;
        // The drawable area is 128 by 127. A rect starting at or beyond the right or bottom edge
        // zeros clipRect and leaves the Graphics clip unchanged.
        if (x >= 128 || y >= 127) {
            for (i = 0; i < GameCanvas.clipRect.length; i++) {
                GameCanvas.clipRect[i] = 0;
            }
        } else {
            if (x < 0) {
                width += x;
                x = 0;
            }
            if (y < 0) {
                height += y;
                y = 0;
            }

            // Example: x 120 with width 20 is cut to width 8.
            if (x + width > 128) {
                width = 128 - x;
            }

            if (y + height > 127) {
                height = 127 - y;
            }

            // When nothing visible is left, clipRect is zeroed and the Graphics clip is left as it
            // was.
            if (width <= 0 || height <= 0) {
                for (i = 0; i < GameCanvas.clipRect.length; i++) {
                    GameCanvas.clipRect[i] = 0;
                }
            } else {
                GameCanvas.clipRect[4] = width;
                GameCanvas.clipRect[5] = height;

                GameCanvas.clipRect[0] = x;
                GameCanvas.clipRect[1] = y;

                GameCanvas.clipRect[2] = x + width;
                GameCanvas.clipRect[3] = y + height;

                GameCanvas.screenGraphics.setClip(x, y, width, height);
            }
        }
    }

    public static final void drawProgressBar() {
        GameCanvas.screenGraphics.setColor(0xFFFFFF);
        // The white frame extends one pixel beyond the bar on every side.
        GameCanvas.screenGraphics.fillRect(GameCanvas.barX - 1, GameCanvas.barY - 1, GameCanvas.barWidth + 2, GameCanvas.barHeight + 2);

        GameCanvas.screenGraphics.setColor(0xF77D21);

        // The last item fills the whole width, hiding any rounding shortfall in segmentWidth.
        if (GameCanvas.loadStep < GameCanvas.barSegments - 1) {
            GameCanvas.screenGraphics.fillRect(GameCanvas.barX, GameCanvas.barY, GameCanvas.segmentWidth * GameCanvas.loadStep, GameCanvas.barHeight);
        } else {
            GameCanvas.screenGraphics.fillRect(GameCanvas.barX, GameCanvas.barY, GameCanvas.barWidth, GameCanvas.barHeight);
        }
    }

    public static final void refreshProgress() {
        GameCanvas.drawProgressFor(screenLoadSteps);

    }

    public static final void drawProgressFor(int totalSteps) {
        int percentage;
        int barWidth;

        // totalSteps must not be zero. The division truncates: 100 px over 3 steps gives 33 px per
        // step.
        barWidth = GameCanvas.barWidth / totalSteps;

        GameCanvas.screenGraphics.setColor(0x000000);
        GameCanvas.screenGraphics.fillRect(0, 0, 128, 127);

        // draw the progress bar
        GameCanvas.screenGraphics.setColor(0xFFFFFF);
        GameCanvas.screenGraphics.fillRect(GameCanvas.barX - 1, GameCanvas.percentBarY - 1, GameCanvas.barWidth + 2, GameCanvas.percentBarHeight + 2);
        GameCanvas.screenGraphics.setColor(0xF77D21);
        // At the last step the full width is drawn, so the gap left by truncation closes.
        if (GameCanvas.loadStep < totalSteps)
        {
            GameCanvas.screenGraphics.fillRect(GameCanvas.barX, GameCanvas.percentBarY, barWidth * GameCanvas.loadStep, GameCanvas.percentBarHeight);
        } else {
            GameCanvas.screenGraphics.fillRect(GameCanvas.barX, GameCanvas.percentBarY, GameCanvas.barWidth, GameCanvas.percentBarHeight);
        }
        GameCanvas.font.drawString(GameCanvas.screenGraphics,
                GameCanvas.getText(210),
                GameCanvas.barX - 2,
                GameCanvas.percentBarY + 11,
                Graphics.VCENTER | Graphics.LEFT);

        // The percentage per step is also truncated. With 3 steps it shows 33%, then 66%, and 100%
        // only at the last step.
        percentage = GameCanvas.loadStep == totalSteps ? 100 : GameCanvas.loadStep > 0 ? GameCanvas.loadStep * (100 / totalSteps) : 0;

        GameCanvas.font.drawString(GameCanvas.screenGraphics,
                percentage + "%",
                GameCanvas.barX + GameCanvas.barWidth + 2,
                GameCanvas.percentBarY + 11,
                Graphics.VCENTER | Graphics.RIGHT);
        GameCanvas.needsRedraw = true;

    }

    /**
     * Loads the sprite of resource bank 10 together with its image.
     */
    static final void loadWinLoseSprite() {

        // bank 10
        GameCanvas.loadResourceIndex("/10");

        GameCanvas.winLoseSprite = new Sprite();

        // The sprite takes entry 6 before clearResources drops this class's references to the
        // bank.
        GameCanvas.winLoseSprite.load(GameCanvas.getResourceData(6), 0);

        // The image is loaded while the bank is still loaded.
        GameCanvas.winLoseSprite.loadImage("/win_lose_EN.png");

        GameCanvas.clearResources();
    }
}
