import java.io.ByteArrayInputStream;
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
import javax.microedition.rms.RecordStore;

/**
 * Single full-screen canvas that also runs the game loop on its own thread, receives command and
 * media callbacks, and keeps nearly all game state in static fields. The constructor stores the
 * one live object in instance, so a second construction would replace what the static code uses.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener, CommandListener, PlayerListener {
    static GameCanvas instance;
    private Command backCommand;
    private Command rightCommand;
    private static int gameState;
    private static int prevGameState;
    private static int currentScreen;
    private static int nextState;
    private static int gameMode;
    private static boolean needsRedraw;
    private static boolean redrawAll;
    private static boolean paused;
    private static boolean gameStarted;
    private static Sprite bgSprite;
    private static Sprite cursorTiles;
    private static Sprite cursorImage;
    private static Sprite redCursorSprite;
    private static Sprite highlightImage;
    public static Sprite titleFont;
    public static Sprite itemFont;
    public static Sprite font;
    private static Sprite progressSprite;
    public static Sprite tileTurnSprite;
    private static Sprite arrowSprite;
    private static Sprite cursorSprite;
    private static Sprite panelSprite;
    private static Sprite ballSprite;
    private static Sprite matchSprite;
    private static Sprite backdropSprite2;
    private static Sprite boardLayer;
    private static Sprite cursorLayer;
    private static Sprite frameSprite;
    private static Sprite arrowSprites;
    private static Image snapshot;
    private static Image overlayImage;
    private static Image backBuffer2;
    private static Image frameImage;
    private static Image hintImage;
    private static Image movingImage;
    private static Image selectionImage;
    private static Image pieceImage;
    private static Image[] tileImages;
    private static boolean selAShown = false;
    private static boolean renderFlip2 = false;
    private static boolean movingShown = false;
    private static int boardOriginX;
    private static int boardOriginY;
    private static int cellWidth;
    private static int cellHeight;
    private static int cursorX;
    private static int cursorY;
    private static int hoverX;
    private static int hoverY;
    private static int hoverLayer;
    private static int doneCount = 0;
    private static int labelCount = 0;
    private static int confirmCount = 0;
    private static int curRow;
    private static int curCol;
    private static int selRow;
    private static int selCol;
    private static int dragX;
    private static int selLayer;
    private static boolean moving;
    private static boolean canMove;
    private static boolean showCursor;
    private static long idleTicks;
    private static int tickCounter = 0;
    private static int selectedSlot = 0;
    private static int backgroundIndex;
    private static int layerCount;
    private static byte[][][] tileMap;
    private static byte[][][] savedMap;
    private static byte[][][] backupCells;
    private static byte[][][] undoMap;
    private static int[] rowCounts;
    private static byte[][][][] mapHistory;
    private static int[] columnCounts;
    private static int historySize;
    private static int historyIndex;
    private static int elapsedSeconds = 0;
    private static long startTime = 0L;
    private static long deadline = -1L;
    private static int lastClickRow = -1;
    private static int lastClickCell = -1;
    private static boolean inDetail;
    private static int cheatCounter = 0;
    private static int animStep = 0;
    private static int animStep2 = 0;
    private static int moveCount = 0;
    private static int animCounter = 0;
    private static int footstepTimer = 0;
    private static int animTick = 0;
    private static int[] tileOrder;
    private static boolean flashOn = false;
    private static boolean blinkOn = false;
    private static boolean hintOn = false;
    private static int frameCount2 = 0;
    private static int frameCount = 0;
    private static boolean shaking = false;
    private static int shakeX = 0;
    private static int shakeY = 0;
    private static int[] scoreHistory = new int[30];
    private static final int[] starThresholds = {5, 4, 3};
    private static int hintCount = 0;
    private static int hintTimer = 0;
    private static int comboCount;
    private static int comboTimer;
    private static int[] scoreSteps = {8, 4, 1};
    private static boolean dialogShown;
    private static String hintText;
    private static int dialogX;
    private static int dialogY;
    private static int dialogLines;
    private static boolean dialogDirty;
    private static boolean confirmMode;
    private static int[] pairRows = new int[2];
    private static int[] pairCols = new int[2];
    private static boolean pairSelected;
    private static byte[][][] solutionMap;
    private static long[] pairTimes = new long[2];
    private static boolean matchPending;
    private static int matchTimer;
    private static int[] comboSteps = new int[10];
    private static long elapsedMillis;
    private static int gameId;
    private static int levelId;
    private static int forcedSlot;
    private static int[] levelScores = new int[40];
    private static long[] levelTimes = new long[40];
    private static String currentScreenKey;
    private static boolean recordChanged;
    private static String playerName;
    private static boolean[] bestTimes = new boolean[40];
    private static boolean[] cardFlipped = new boolean[8];
    private static boolean[] levelUnlocked = new boolean[4];
    static final int[] emptyStats = {0, 0, 0, 0};
    static final int[] backgroundModes;
    private static long bestTime;
    private static long timeLimit;
    private static int bonusPoints;
    private static int penaltyPoints;
    private static int totalScore;
    private static int[] pairBuffer;
    private static int[] tripleBuffer;
    private static int[] quadBuffer;
    private static Random random;
    private static int nextAction;
    private static int menuIndex;
    private static int pendingPage;
    private static int menuId;
    private static int menuCount;
    private static int menuScroll;
    private static String titleText;
    private static String leftLabel;
    private static String rightLabel;
    private static int menuTimer;
    private static boolean labelsDirty;
    static final int[][] menuItems;
    static final int[] menuTextIds;
    static final int[] pauseItems;
    private static final int[][] comboSequences;
    private static boolean cheatEnabled;
    private static int[] comboProgress;
    private static boolean exitRequested;
    public static boolean gameLoaded;
    static boolean interrupted;
    static int releasedKeys;
    static int pressedKeys;
    static int heldKeys;
    static int currentKeys;
    static int cooldown;
    static int heldKey;
    static int keysPressed;
    static long lastKeyTime;
    static int lastKeyCode;
    static boolean soundOn;
    static byte[][] musicData;
    static Player musicPlayer;
    static int currentMusic;
    static Image backgroundImage;
    static final String[] tilesetNames;
    static int tilesetIndex;
    static int themeIndex;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int scrollOffset;
    private static int scrollLimit;
    private static int[][][] animFrames;
    private static int[][][] animOffsetsX;
    private static int[][][] animOffsetsY;
    private static int[][][] animDelays;
    private static int[][][] effectFrames;
    private static int[][][] effectOffsetsX;
    private static int[][][] effectOffsetsY;
    static boolean effectsOn;
    private static int effectTimer;
    private static int effectX;
    private static int effectY;
    private static int effectType;
    private static int effectStep;
    private static boolean popupShown;
    private static boolean popupDirty;
    private static boolean popupConfirm;
    private static int loadStep;
    private static int loadProgress;
    private static int progressX;
    private static int progressY;
    private static int progressWidth;
    private static int progressHeight;
    private static int textX;
    private static int textY;
    private static String messageText;
    static int messageLine;
    static int messageCount;
    static short[] popupBounds;
    private static String statusText;
    private static int statusTimer;
    static int infoX;
    static int infoY;
    static int infoWidth;
    static int infoHeight;
    static int listX;
    static int listY;
    static int listWidth;
    static int listHeight;
    static int listTop;
    static int listCount;
    static int listSelection;
    private static String pageTitle;
    private static String pageBody;
    private static String pageFooter;
    private static String pageHint;
    private static int pageIndex;
    private static int pageCount;
    private static int lineCount;
    private static int lineHeight;
    private static final int[] glyphIds;
    private static final int[] glyphWidths;
    private static int textCursor;
    private static int textOffset;
    private static int textLength;
    private static boolean textDone;
    private static int textTimer;
    private static int textLeft;
    private static int textTop;
    private static int[] lineStarts;
    private static int lineTotal;
    private static int[] lineEnds;
    private static int wrapWidth;
    private static byte cursorState;
    private static int touchX;
    private static int touchY;
    private static int touchStartX;
    private static int touchStartY;
    private static int dragDistance;
    private static int dragTime;
    private static int dragState;
    private static boolean dragging;
    private static int swipeX;
    private static int swipeY;
    private static boolean deterministic;
    private static boolean tutorialMode;
    private static boolean tutorialDone;
    private static int tutorialStep;
    private static int tutorialTimer;
    static boolean splashShown;
    private static long pauseTime;
    private static boolean pauseRequested;
    static Image bufferImage;
    public static Graphics screenGraphics;
    private static int bufferX;
    private static int bufferY;
    private static String leftSoftLabel;
    private static String rightSoftLabel;
    public static boolean needsReload;
    static boolean reloadPending;
    private static int imageCount;
    private static int[] imageIds;
    private static Image[] cachedImages;
    static boolean cacheValid;
    private static int dialogId;
    public static int[] screenOffset;
    private static Image headerImage;
    private static int headerX;
    private static int headerY;
    private static boolean cursorDirty;
    static int frameTicks;
    private static int frameDelay;
    private static int frameRate;
    private static int saveSlot;
    public static String recordName;
    public static boolean recordLoaded;
    public static boolean recordSaved;
    static RecordStore recordStore;
    static int recordCount;
    static int[] recordSizes;
    static byte[][] resourceEntries;
    static byte[] levelBlob;
    static byte[][] packedData;
    static short[][] packedIndex;
    static int[][] rankingTable;
    static int rankingCount;
    static int[] rankingEntry;
    private static int barWidth;
    private static int barHeight;
    private static int barX;
    private static int barY;
    private static int barSegments;
    private static int segmentWidth;
    private static int segmentGap;
    private static int barTop;
    private static int barBorder;
    static boolean hidden;
    static int hideCount;

    static {
        // Bar geometry below relies on Java precedence: "128 - barWidth >> 1" is (128 - 80) >> 1 =
        // 24, which centres the bar. segmentWidth is 80 / 9 = 8 by integer division.
        int[] defaultCounts = {2, 2, 2, 2};
        backgroundModes = new int[]{1, 1, 1, 1, 1, 1, 1, 1};
        bestTime = 13000L;
        pairBuffer = new int[2];
        tripleBuffer = new int[3];
        quadBuffer = new int[4];
        random = new Random();
        int[] reservedIds = {36, 37, 38, 39, 40, 41, 42};
        nextAction = 0;
        menuItems = new int[][]{{0, 1, 2, 3, 4, 5, 6}, {7, 8, 9, 10}, {11, 12}, {13, 14, 15}, {16, 17, 18, 19, 20, 21, 22},
                {16, 17, 19, 20, 21, 22}, {23, 24, 25, 26}, {27, 28, 29, 30, 31}};
        menuTextIds = new int[]{0, 1, 2, 5, 4, 19, 6, 8, 7, 9, 10, 17, 18, 20, 23, 31, 26, 20, 21, 23, 17, 27, 6, 26, 30, 29,
                28, 26, 20, 17, 27, 6};
        pauseItems = new int[]{27, 1, 4, 5};
        comboSequences = new int[][]{{55, 51, 57, 49, 49}, {42, 48, 49}, {42, 48, 50}, {42, 48, 51}, {42, 48, 52}, {42, 48, 53},
                {42, 48, 54}};
        cheatEnabled = false;
        // Holds one progress counter per key sequence, so it must keep the same length as
        // comboSequences.
        comboProgress = new int[comboSequences.length];
        exitRequested = false;
        gameLoaded = false;
        interrupted = false;
        releasedKeys = 0;
        pressedKeys = 0;
        heldKeys = 0;
        currentKeys = 0;
        cooldown = 0;
        heldKey = 0;
        keysPressed = 0;
        lastKeyTime = 0L;
        lastKeyCode = 0;
        musicPlayer = null;
        currentMusic = -1;
        tilesetNames = new String[]{"tileset_trad.png", "tileset_fruit.png", "tileset_plant.png", "tileset_sea.png"};
        tilesetIndex = 0;
        themeIndex = 0;
        scrollOffset = 0;
        scrollLimit = 15;
        effectsOn = false;
        effectTimer = 0;
        loadStep = 0;
        loadProgress = 0;
        progressX = 44;
        progressY = 38;
        messageLine = 0;
        messageCount = 0;
        popupBounds = new short[]{64, 50, 80, 60, 74, 64};
        glyphIds = new int[]{114, 122, 123, 124, 125, 126, 127, 131, 132, 133, 134, 135, 136};
        glyphWidths = new int[]{8, 1, 1, 1, 1, 1, 4, 1, 1, 1, 1, 1, 3};
        textCursor = 0;
        textOffset = 0;
        textLength = 0;
        splashShown = false;
        // 128 x 127 is the same area that drawTiledBackground fills.
        bufferImage = Image.createImage(128, 127);
        leftSoftLabel = "";
        rightSoftLabel = "";
        needsReload = false;
        imageCount = 0;
        imageIds = new int[10];
        cachedImages = new Image[10];
        cacheValid = false;
        screenOffset = new int[2];
        headerImage = Image.createImage(128, 36);
        headerX = 0;
        headerY = 0;
        cursorDirty = true;
        frameTicks = 0;
        saveSlot = 0;
        recordName = "";
        recordLoaded = false;
        recordSaved = false;
        packedData = new byte[1][];
        packedIndex = new short[1][];
        rankingTable = new int[10][6];
        rankingEntry = new int[6];
        barWidth = 80;
        barHeight = 4;
        barX = 128 - barWidth >> 1;
        barY = 102;
        barSegments = 9;
        segmentWidth = barWidth / barSegments;
        segmentGap = 4;
        barTop = 102;
        barBorder = 3;
        hidden = false;
        hideCount = 0;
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
        backCommand = new Command(" ", Command.SCREEN, 1);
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
        // needsReload is consumed here, so refreshProgress runs once per return to the screen.
        if (needsReload) {
            refreshProgress();
            needsReload = false;
        }
        if (gameState == 2) {
            if (currentScreen == 13) {
                screenGraphics.setColor(0x0);
                screenGraphics.fillRect(0, 83, 128, 18);
            }
            // When the game is in state 2 and isIdle() holds, the pause menu opens. The current
            // screen is saved in nextAction so the menu can return to it. Menu 5 is used in game
            // mode 2 or deterministic play, and menu 4 otherwise.
            if (isIdle()) {
                labelsDirty = true;
                nextAction = currentScreen;
                if (gameMode == 2 || deterministic) {
                    menuId = 5;
                } else {
                    menuId = 4;
                }
                menuIndex = 16;
                pendingPage = -1;
                buildMenuLabels();
                setHighlight(6, 5);
                setSubState(6);
            }
            if (currentScreen == 4 || currentScreen == 3) {
                dialogId = 31;
            }
        }
        cursorDirty = true;
        needsRedraw = true;
        // Clearing exitRequested allows playMusic to start tracks again after hideNotify blocked
        // them.
        exitRequested = false;
    }

    public final void hideNotify() {
        // While exitRequested is set, playMusic does nothing. This keeps music from starting while
        // the canvas is hidden.
        exitRequested = true;
        interrupted = true;
        hidden = true;
    }

    final void showDisplay() {
        Display.getDisplay(GloftPMHJ.midlet).setCurrent(this);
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
        dragX = 0;
        keysPressed = 0;
    }

    protected final void keyReleased(final int keyCode) {
        lastKeyCode = 0;
        int code = Math.abs(keyCode);
        releasedKeys = keyToFlag(code);
        // Only the released key's bit is cleared. If the released code maps to 0, currentKeys is
        // unchanged.
        currentKeys &= ~releasedKeys;
        heldKey = 0;
        lastKeyTime = System.currentTimeMillis();
        dragX = 0;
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
                        // in every state. Sequence 6 sets every bestTimes, cardFlipped and
                        // levelUnlocked entry regardless of state. The remaining sequences act
                        // only in state 2 on screen 1.
                        if (i == 0 && gameState == 1) {
                            cheatEnabled = !cheatEnabled;
                        } else if (i == 6) {
                            for (int j = 0; j < 40; ++j) {
                                bestTimes[j] = true;
                            }
                            for (int j = 0; j < 8; ++j) {
                                cardFlipped[j] = true;
                            }
                            for (int j = 0; j < 4; ++j) {
                                levelUnlocked[j] = true;
                            }
                        } else if (gameState == 2 && currentScreen == 1) {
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
                                    if (gameState == 2) {
                                        doneCount = 0;
                                        onPlayerAction();
                                    }
                                    break;
                                }
                                case 5: {
                                    initProgressBar();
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
        releasedKeys = 0;
        pressedKeys = 0;
        currentKeys = 0;
        heldKey = 0;
        heldKeys = 0;
        keysPressed = 0;
    }

    /**
     * Maps a key code to one bit of the key mask. The Canvas digit codes 48 to 57 take bits 1 to
     * 512 ('0' is 1, '1' is 2, up to '9' is 512). '#' (35) and '*' (42) take the two highest bits.
     * Small codes 1 to 7 and 23 take the bits in between. Any other code returns 0, so it sets no
     * key.
     */
    private static int keyToFlag(final int n) {
        switch (n) {
            case 55: {
                return 128;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case 48: {
                return 1;
            }
            case 35: {
                return 524288;
            }
            case 42: {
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
     * of restarting. Any creation or start failure is swallowed and leaves currentMusic unchanged.
     */
    public static final void playMusic(final int track) {
        if (track == 1) {
            return;
        }
        if (soundOn && track >= 0 && track < 11 && !exitRequested) {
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
            }
        }
    }

    public final void playerUpdate(final Player player, final String s, final Object o) {
        // "endOfMedia" is the value of PlayerListener.END_OF_MEDIA. Tracks do not loop: the player
        // is released at the end, so isMusicPlaying becomes false.
        if (s.equals("endOfMedia")) {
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
        cursorDirty = true;
        nextState = state;
    }

    static final void setGameState(final int state) {
        loadStep = 0;
        cursorDirty = true;
        gameState = state;
    }

    static final void loadTileset() {
        try {
            // Each resource file holds two backgrounds. Example: backgroundIndex 5 reads entry 1
            // of "/16", and index 0 reads entry 0 of "/14". On failure the trace is printed and
            // backgroundImage keeps its previous value.
            loadLevelBlob(new StringBuffer().append("/").append(14 + backgroundIndex / 2).toString(), backgroundIndex % 2);
            backgroundImage = Image.createImage(levelBlob, 0, levelBlob.length);
            clearLevelBlob();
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

    static final void loadCursors() {
        // Each retry loop below ends only when the drawn slot is unlocked. Mode 1 needs at least
        // one of the 4 slots unlocked. Mode 2 with forcedSlot -1 always draws gameId (random % 1
        // is 0), so that slot must be unlocked.
        if (gameMode == 1) {
            do {
                selectedSlot = Math.abs(random.nextInt()) % 4;
            } while (!levelUnlocked[selectedSlot]);
        } else if (gameMode == 2) {
            if (gameId == 3) {
                selectedSlot = gameId * 1;
            } else if (forcedSlot == -1) {
                do {
                    selectedSlot = gameId * 1 + Math.abs(random.nextInt()) % 1;
                } while (!levelUnlocked[selectedSlot]);
            } else {
                selectedSlot = forcedSlot;
                // A forced slot is used once and then cleared back to -1.
                forcedSlot = -1;
            }
        } else if (deterministic) {
            selectedSlot = 0;
        }
        // Sprites load only when null. freeTiles nulls bgSprite, so the next call reloads it. The
        // cursor sprites are never freed there, so they load once.
        if (bgSprite == null) {
            loadResourceIndex("/8");
            bgSprite = new Sprite();
            bgSprite.load(getResourceData(0), 0);
            bgSprite.setPath("/tile.png");
            clearResources();
        }
        if (tileTurnSprite == null || cursorImage == null) {
            loadResourceIndex("/10");
            tileTurnSprite = new Sprite();
            tileTurnSprite.load(getResourceData(1), 0);
            tileTurnSprite.setPath("/tile_turn.png");
            cursorImage = new Sprite();
            cursorImage.load(getResourceData(0), 0);
            cursorImage.setPath("/cursor_hand.png");
            // highlightImage shares the same Sprite object as cursorImage, not a copy.
            highlightImage = cursorImage;
            redCursorSprite = new Sprite();
            redCursorSprite.load(getResourceData(5), 0);
            redCursorSprite.setPath("/cursor_handRed.png");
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
                frameImage = Image.createImage(18, 21);
                hintImage = Image.createImage(18, 21);
                movingImage = Image.createImage(18, 21);
                selAShown = false;
                renderFlip2 = false;
                movingShown = false;
                loadResourceIndex("/0");
                setTileLayer(0, getResourceData(0), null);
                clearResources();
                break;
            }
            case 1: {
                loadMusicData();
                break;
            }
            case 2: {
                loadResourceIndex("/2");
                titleFont = new Sprite();
                titleFont.load(getResourceData(0), 0);
                titleFont.setPath("/font_menu.png");
                break;
            }
            case 3: {
                itemFont = new Sprite();
                itemFont.load(getResourceData(2), 0);
                itemFont.setPath("/font_menu_highlight.png");
                break;
            }
            case 4: {
                progressSprite = new Sprite();
                progressSprite.load(getResourceData(1), 0);
                progressSprite.setPath("/menu.png");
                clearResources();
                break;
            }
            case 5: {
                loadResourceIndex("/3");
                font = new Sprite();
                font.load(getResourceData(0), 0);
                font.setPath("/font_std.png");
                clearResources();
                break;
            }
            case 6: {
                loadResourceIndex("/10");
                arrowSprite = new Sprite();
                arrowSprite.load(getResourceData(2), 0);
                arrowSprite.setPath("/misc.png");
                break;
            }
            case 7: {
                boardLayer = new Sprite();
                boardLayer.load(getResourceData(3), 0);
                boardLayer.setPath("/guide.png");
                break;
            }
            case 8: {
                cursorSprite = new Sprite();
                cursorSprite.load(getResourceData(4), 0);
                cursorSprite.setPath("/dialog.png");
                clearResources();
                clearScreen();
                break;
            }
            case 9: {
                // Maps are 5 x 5 x 7 cells. backupCells must keep the same shape as tileMap.
                tileMap = new byte[5][][];
                for (int i = 0; i < 5; ++i) {
                    tileMap[i] = new byte[5][];
                    for (int j = 0; j < 5; ++j) {
                        tileMap[i][j] = new byte[7];
                    }
                }
                backupCells = new byte[5][][];
                for (int i = 0; i < 5; ++i) {
                    backupCells[i] = new byte[5][];
                    for (int j = 0; j < 5; ++j) {
                        backupCells[i][j] = new byte[7];
                    }
                }
                // The resets run only after the maps are allocated, in this order, before the load
                // request.
                resetProgress();
                resetState();
                resetSession();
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
        selAShown = false;
        renderFlip2 = false;
        movingShown = false;
        selectionImage = null;
        tileImages = null;
        pieceImage = null;
        backBuffer2 = null;
        backgroundImage = null;
        tileOrder = null;
        System.gc();
        Thread.yield();
    }

    static final void freeTiles() {
        bgSprite = null;
        cursorTiles = null;
        matchSprite = null;
        backdropSprite2 = null;
        frameSprite = null;
        ballSprite = null;
        arrowSprites = null;
        cursorLayer = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Clears selection, hint and animation state so a new game starts with input allowed and
     * nothing moving.
     */
    static final void resetGame() {
        setSelectedTile(-1, -1, -1);
        hintImage = null;
        canMove = true;
        setViewMode(0);
        cheatCounter = 0;
        frameCount2 = 0;
        idleTicks = 0L;
        animCounter = 0;
        moving = false;
    }
}
