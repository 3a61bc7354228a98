import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, GameListener, CommandListener, PlayerListener {

    static GameCanvas instance;

    private static int gameState;

    private static int gameMode;

    private static boolean needsRedraw;

    private static boolean gameOver;

    private static Sprite bgSprite;
    public static Sprite titleFont;
    public static Sprite boardSprite;
    private static Sprite arrowSprite;
    private static Sprite matchSprite;
    private static Image splashImage;
    private static Image hintImage;

    private static boolean pendingSwap = false;

    // Layer/row/column of the two tiles of a pair.
    private static int curRow;
    private static int curCol;
    private static int selLayer;
    private static int selRow;
    private static int selCol;
    private static int hoverLayer;

    private static int cursorX;
    private static int cursorY;
    private static int cursorZ;

    private static int doneCount = 0;

    private static int selectedCount = 0;

    private static int pendingState = 0;

    private static int cursorPixelX;
    private static int dragY;

    private static boolean dirtyFlag;
    private static int layerCount;
    private static byte[][][] tileMap;
    private static byte[][][] backupCells;
    private static byte[][][] cellFlags;
    private static int boardOriginX;
    private static int boardOriginY;

    private static long deadline = -1L;
    private static boolean gcRequested = false;

    private static boolean confirmed = false;

    private static int frameCount2 = 0;

    private static int hintCount = 0;
    private static int countdownIndex = 0;
    private static int progressTotal = 0;
    private static int hoverZ;

    private static boolean inDetail;

    static final int[] backgroundModes;

    private static int[] bonusCounts;

    private static Random random;

    private static int menuIndex;

    private static boolean exitRequested;

    static int comparePivot;

    /**
     * Any nonzero value cuts the fly-in and the column reveal short.
     */
    static int pressedKeys;

    static int keysPressed;

    private static int animStyle;

    private static int lastPhase;

    private static int animStep;

    private static int animTick;

    private static int animDuration;

    // Per-cell animation progress and start/control/target coordinates of the fly-in.
    private static int[][][] hitBoxes;
    /**
     * levelTimes/levelBonuses hold the start point, levelPenalties/levelRewards the control point
     * and levelNotes/levelFlags the target. resetBoard reuses only hitBoxes and the target arrays,
     * with hitBoxes as a boardSprite frame index.
     */
    private static int[][][] levelTimes;
    private static int[][][] levelBonuses;
    private static int[][][] levelPenalties;
    private static int[][][] levelRewards;
    private static int[][][] levelNotes;
    private static int[][][] levelFlags;

    static boolean gameOverFlag;

    private static int countdown2;

    // Pixel positions of the two tiles of the matched pair.
    private static int hintTimer;
    private static int loadCursorTile;
    private static int clearCursor;
    private static int moveCount;

    /**
     * While false, updateGame runs matchPair (if gameState is 2) and sets it, and paintOverlay
     * draws nothing.
     */
    private static boolean hasSaved;

    private static boolean hasBonus;

    private static boolean pendingBonus;

    private static int loadStep;

    private static int menuPage;

    private static int lastKeyCode;

    private static int bannerX;
    private static int bannerY;
    private static int bannerWidth;

    private static boolean deterministic;

    private static long blinkClock;

    public static Graphics screenGraphics;

    private static int dialogId;

    private static int clipX;

    private static int clipY;

    static byte[] resourceBytes;

    private static int barX;

    static boolean hidden;

    // Computes each tile's target position and picks one of six fly-in styles for the start/control points.
    public static final void initLevel() {
        int originX = boardOriginX;
        int originY = boardOriginY;
        animStyle = Math.abs(random.nextInt()) % 6;
        animStep = 1;
        animTick = -1;
        lastPhase = countOccupied();
        hitBoxes = new int[layerCount][5][7];
        levelTimes = new int[layerCount][5][7];
        levelBonuses = new int[layerCount][5][7];
        levelPenalties = new int[layerCount][5][7];
        levelRewards = new int[layerCount][5][7];
        levelNotes = new int[layerCount][5][7];
        levelFlags = new int[layerCount][5][7];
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
                            levelNotes[layer][row][col] = x;
                            levelFlags[layer][row][col] = y;
                            break;

                        case 1:
                            levelNotes[layer][row][col] = x + 7;
                            levelFlags[layer][row][col] = y;
                            break;

                        case 2:
                            levelNotes[layer][row][col] = x;
                            levelFlags[layer][row][col] = y + 8;
                            break;

                        case 3:
                            levelNotes[layer][row][col] = x + 7;
                            levelFlags[layer][row][col] = y + 8;
                            break;
                    }
                    // Starting at -1 means the first step in stepAnimation only raises a tile to
                    // 0, which paintTiles still skips, so a tile first appears on its second step.
                    hitBoxes[layer][row][col] = -1;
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
                            // Start y 144 is below the bottom edge 117 tested in paintTiles, so
                            // tiles begin out of view. The control x is chosen per tile as either
                            // 128 or 0.
                            levelTimes[layer][row][col] = 56;
                            levelBonuses[layer][row][col] = 144;
                            levelPenalties[layer][row][col] = Math.abs(random.nextInt()) % 2 != 0 ? 128 : 0;
                            levelRewards[layer][row][col] = 63;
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
                            // paintTiles.
                            switch (cellIndex(layer, row, col) % 4) {
                                case 0:
                                    levelTimes[layer][row][col] = -30;
                                    levelBonuses[layer][row][col] = 0;
                                    levelPenalties[layer][row][col] = 128;
                                    levelRewards[layer][row][col] = 0;
                                    break;

                                case 1:
                                    levelTimes[layer][row][col] = 113;
                                    levelBonuses[layer][row][col] = -34;
                                    levelPenalties[layer][row][col] = 128;
                                    levelRewards[layer][row][col] = 127;
                                    break;

                                case 2:
                                    levelTimes[layer][row][col] = 143;
                                    levelBonuses[layer][row][col] = 110;
                                    levelPenalties[layer][row][col] = 0;
                                    levelRewards[layer][row][col] = 127;
                                    break;

                                case 3:
                                    levelTimes[layer][row][col] = 0;
                                    levelBonuses[layer][row][col] = 144;
                                    levelPenalties[layer][row][col] = 0;
                                    levelRewards[layer][row][col] = 0;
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
                            levelTimes[layer][row][col] = levelNotes[layer][row][col];
                            levelBonuses[layer][row][col] = 144;
                            levelPenalties[layer][row][col] = levelNotes[layer][row][col] - 15;
                            levelRewards[layer][row][col] = -34;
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
                            levelTimes[layer][row][col] = 56;
                            levelBonuses[layer][row][col] = 144;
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
                                levelTimes[layer][row][col] = -30;
                            } else {
                                levelTimes[layer][row][col] = 158;
                            }
                            levelBonuses[layer][row][col] = levelFlags[layer][row][col];
                        }
                    }
                }
                break;

            case 5:
                for (int layer = 0; layer < layerCount; layer++) {
                    for (int row = 0; row < 5; row++) {
                        for (int col = 0; col < 7; col++) {
                            levelTimes[layer][row][col] = levelNotes[layer][row][col];
                            levelBonuses[layer][row][col] = -34;
                        }
                    }
                }
                break;
        }
        // screenGraphics is pointed at splashImage so the background and frame are drawn into that
        // image, then restored. Later paints blit splashImage first.
        Graphics g = screenGraphics;
        screenGraphics = splashImage.getGraphics();
        drawBackground(true);
        loadInterface();
        drawMenuFrame();
        unloadInterface();
        screenGraphics = g;
        pendingState = countPairCombinations();
        dialogId = 31;
    }

    public static final void stepAnimation() {
        int advanced = 0;
        animTick++;
        // Every third frame one more tile joins the per-frame batch, up to lastPhase, the count of
        // occupied cells taken when the level was set up.
        if (animTick == 3) {
            animTick = 0;
            if (animStep < lastPhase) {
                animStep++;
            }
        }
        for (int layer = 0; layer < layerCount; layer++) {
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 7; col++) {
                    if (tileMap[layer][row][col] != -1 && hitBoxes[layer][row][col] <= animDuration) {
                        hitBoxes[layer][row][col]++;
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
        if (pressedKeys != 0 || keysPressed != 0 || advanced == 0) {
            gameOver = true;
            needsRedraw = true;
            hitBoxes = null;
            levelTimes = null;
            levelBonuses = null;
            levelPenalties = null;
            levelRewards = null;
            levelNotes = null;
            levelFlags = null;
            System.gc();
            Thread.yield();
            blinkClock = 0L;
            if (deterministic) {
                menuPage = 0;
                lastKeyCode = 1;
                selectOption(0);
                setSubState(14);
            } else if (gameMode == 3 || gameMode == 4 || gameMode == 1) {
                inDetail = false;
                buildLabels();
                setSubState(13);
            } else {
                setSubState(1);
            }
        }
    }

    public static final void paintTiles() {
        int x = 0;
        int y = 0;
        pushClip();
        setClipRect(0, 10, 128, 107);
        screenGraphics.drawImage(splashImage, 0, 0, 0);
        // Runs only while gameOverFlag is false. The line after sets it, so later calls skip this
        // until it is cleared.
        if ((exitRequested || hidden) && !gameOverFlag) {
            loadStep = 0;
            dialogId = 0;
            setSubState(5);
            hidden = false;
        }
        gameOverFlag = true;
        switch (animStyle) {
            case 0:
            case 1:
            case 2:
                // Tiles follow a quadratic curve from the start point through the control point to the target.
                for (int layer = 0; layer < layerCount; layer++) {
                    for (int row = 0; row < 5; row++) {
                        for (int col = 0; col < 7; col++) {
                            if (tileMap[layer][row][col] == -1 || hitBoxes[layer][row][col] == 0 || hitBoxes[layer][row][col] > animDuration) {
                                continue;
                            }
                            x = levelTimes[layer][row][col] - (levelPenalties[layer][row][col] << 1) + levelNotes[layer][row][col];
                            y = levelBonuses[layer][row][col] - (levelRewards[layer][row][col] << 1) + levelFlags[layer][row][col];
                            int dx = levelTimes[layer][row][col] - levelPenalties[layer][row][col];
                            int dy = levelBonuses[layer][row][col] - levelRewards[layer][row][col];
                            // Quadratic curve with t = hitBoxes/animDuration: start + 2t(control -
                            // start) + t²(start - 2·control + target), where x and dx above are
                            // the two coefficient terms. Example: start 56, control 128, target
                            // 20, animDuration 10, step 5 gives x = -180, dx = -72 and (-4500 +
                            // 7200)/100 + 56 = 83. At step 10 it gives exactly the target.
                            int drawX = (x * hitBoxes[layer][row][col] * hitBoxes[layer][row][col] - ((dx * animDuration * hitBoxes[layer][row][col]) << 1)) / (animDuration * animDuration) + levelTimes[layer][row][col];
                            int drawY = (y * hitBoxes[layer][row][col] * hitBoxes[layer][row][col] - ((dy * animDuration * hitBoxes[layer][row][col]) << 1)) / (animDuration * animDuration) + levelBonuses[layer][row][col];
                            // Tiles are 18 by 21. Ones wholly outside x 0..128, y 10..117 are not
                            // drawn but keep advancing.
                            if (drawX + 18 < 0 || drawX > 128 || drawY + 21 < 10 || drawY > 117) {
                                continue;
                            }
                            drawCellSprites(drawX, drawY, backupCells[layer][row][col], layer);
                            // On its last step the tile is also stamped into splashImage at its
                            // target. The next step pushes hitBoxes past animDuration, so the tile
                            // is skipped from then on and is only seen through the splashImage
                            // blit at the top of this method.
                            if (hitBoxes[layer][row][col] == animDuration) {
                                int targetX = levelNotes[layer][row][col];
                                int targetY = levelFlags[layer][row][col];
                                Graphics target = splashImage.getGraphics();
                                Graphics saved = screenGraphics;
                                screenGraphics = target;
                                drawCellSprites(targetX, targetY, backupCells[layer][row][col], layer);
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
                            if (tileMap[layer][row][col] == -1 || hitBoxes[layer][row][col] == 0 || hitBoxes[layer][row][col] > animDuration) {
                                continue;
                            }
                            // Linear blend weighted by steps done. Example: start 56, target 20,
                            // animDuration 10, step 5 gives (100 + 280)/10 = 38. Step animDuration
                            // lands exactly on the target.
                            x = (levelNotes[layer][row][col] * hitBoxes[layer][row][col] + (animDuration - hitBoxes[layer][row][col]) * levelTimes[layer][row][col]) / animDuration;
                            y = (levelFlags[layer][row][col] * hitBoxes[layer][row][col] + (animDuration - hitBoxes[layer][row][col]) * levelBonuses[layer][row][col]) / animDuration;
                            if (x + 18 < 0 || x > 128 || y + 21 < 10 || y > 117) {
                                continue;
                            }
                            drawCellSprites(x, y, backupCells[layer][row][col], layer);
                            if (hitBoxes[layer][row][col] == animDuration) {
                                int targetX = levelNotes[layer][row][col];
                                int targetY = levelFlags[layer][row][col];
                                Graphics target = splashImage.getGraphics();
                                Graphics saved = screenGraphics;
                                screenGraphics = target;
                                drawCellSprites(targetX, targetY, backupCells[layer][row][col], layer);
                                screenGraphics = saved;
                            }
                        }

                    }

                }

                break;
        }
        popClip();
    }

    static final void snapshotBoard() {
        cellFlags = new byte[layerCount][5][7];
        // The copy comes before generateLayout(false), so cellFlags keeps the faces as they were
        // and paintBoard can show them until each cell turns.
        copyGrid(backupCells, layerCount, 5, 7, cellFlags);
        generateLayout(false);
        countdownIndex++;
    }

    public static final void resetBoard() {
        frameCount2 = 0;
        gcRequested = false;
        confirmed = false;
        animStep = 0;
        animTick = -1;
        countdown2 = 0;
        lastPhase = countOccupied();
        progressTotal = boardSprite.frameCount;
        hitBoxes = new int[layerCount][5][7];
        levelNotes = new int[layerCount][5][7];
        levelFlags = new int[layerCount][5][7];
        int originX = boardOriginX;
        int originY = boardOriginY;
        for (int layer = 0; layer < layerCount; layer++) {
            int y = originY;
            for (int row = 0; row < 5; row++) {
                int x = originX;
                for (int col = 0; col < 7; col++) {
                    switch (tileMap[layer][row][col]) {
                        case 0:
                            levelNotes[layer][row][col] = x;
                            levelFlags[layer][row][col] = y;
                            break;

                        case 1:
                            levelNotes[layer][row][col] = x + 7;
                            levelFlags[layer][row][col] = y;
                            break;

                        case 2:
                            levelNotes[layer][row][col] = x;
                            levelFlags[layer][row][col] = y + 8;
                            break;

                        case 3:
                            levelNotes[layer][row][col] = x + 7;
                            levelFlags[layer][row][col] = y + 8;
                            break;
                    }
                    hitBoxes[layer][row][col] = 0;
                    x += 15;
                }

                y += 17;
            }

            originX -= 3;
            originY -= 3;
        }

    }

    public static final void updateTimer() {
        animTick++;
        // countdown2 still holds the number of columns that moved on the previous call. So a new
        // column starts at most every third frame, and only while fewer than two columns are still
        // turning. animStep stops at 6, the last of the 7 columns.
        if (animTick >= 3 && countdown2 < 2) {
            if (animStep < 6) {
                animStep++;
            }
            animTick = 0;
        }
        countdown2 = 0;
        for (int col = 0; col <= animStep; col++) {
            int moved = 0;
            for (int layer = 0; layer < layerCount; layer++) {
                for (int row = 0; row < 5; row++) {
                    if (tileMap[layer][row][col] != -1 && hitBoxes[layer][row][col] < progressTotal) {
                        // Frames advance by two and may pass progressTotal, so every test against
                        // it uses >= rather than ==.
                        hitBoxes[layer][row][col] += 2;
                        moved++;
                    }
                }

            }

            if (moved != 0) {
                countdown2++;
            }
        }

        // Parsed as (countdown2 == 0 && animStep == 6) || pressedKeys != 0. Either all seven
        // columns have started and none is still moving, or a key skips the rest.
        if (countdown2 == 0 && animStep == 6 || pressedKeys != 0) {
            hitBoxes = null;
            levelNotes = null;
            levelFlags = null;
            cellFlags = null;
            System.gc();
            Thread.yield();
            deadline += 25000L;
            gameOver = true;
            dirtyFlag = true;
            dialogId = 31;
            setSubState(1);
        }
    }

    public static final void paintBoard() {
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
                        if (hitBoxes[layer][row][col] >= progressTotal) {
                            if (lastDoneCol < col) {
                                lastDoneCol = col;
                            }
                        } else if (hitBoxes[layer][row][col] > 0 && (maxX == -1 || maxX < levelNotes[layer][row][col])) {
                            maxX = levelNotes[layer][row][col];
                        }
                    }
                }

            }

        }

        if (lastDoneCol >= 0) {
            for (int layer = 0; layer < layerCount; layer++) {
                for (int row = 0; row < 5; row++) {
                    if (tileMap[layer][row][lastDoneCol] != -1 && (minX == -1 || levelNotes[layer][row][lastDoneCol] < minX)) {
                        minX = levelNotes[layer][row][lastDoneCol];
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
                    int x = levelNotes[layer][row][col];
                    int y = levelFlags[layer][row][col];
                    // Unless a full redraw is pending, tiles outside the strip are left as they
                    // are.
                    if (!needsRedraw && !rectsOverlap(x, y, 18, 21, left, 10, right - left, 107)) {
                        continue;
                    }
                    // Finished cells show the new face from backupCells and untouched cells the
                    // old face kept in cellFlags. Cells in between show a boardSprite frame, whose
                    // index is always below progressTotal here.
                    if (hitBoxes[layer][row][col] >= progressTotal) {
                        drawCellSprites(x, y, backupCells[layer][row][col], layer);
                        continue;
                    }
                    if (hitBoxes[layer][row][col] == 0) {
                        drawCellSprites(x, y, cellFlags[layer][row][col], layer);
                        continue;
                    }
                    boardSprite.drawFrame(screenGraphics, hitBoxes[layer][row][col], x, y, 0, 0, 0);
                }

            }

        }

        popClip();
    }

    static final void loadResources() {
        // The sprite is read from resourceBytes before clearLevelBlob releases the blob.
        loadLevelBlob("/12", 0);
        matchSprite = new Sprite();
        matchSprite.load(resourceBytes, 0);
        clearLevelBlob();
        matchSprite.loadImage("/match_mini.png");
    }

    static final void matchPair() {
        pushHistory();
        pendingBonus = false;
        // Must be read before both backupCells entries are set to -1 below.
        hasBonus = sameRegion(backupCells[selLayer][curRow][curCol], backupCells[hoverLayer][selRow][selCol]);
        // bonusCounts is a shared two-slot output buffer, so each result is copied out before the
        // second call overwrites it. Both positions are taken while the two cells still hold their
        // tiles.
        tileToPixel(hoverLayer, selRow, selCol, bonusCounts);
        hintTimer = bonusCounts[0];
        loadCursorTile = bonusCounts[1];
        tileToPixel(selLayer, curRow, curCol, bonusCounts);
        clearCursor = bonusCounts[0];
        moveCount = bonusCounts[1];
        tileMap[selLayer][curRow][curCol] = -1;
        tileMap[hoverLayer][selRow][selCol] = -1;
        backupCells[selLayer][curRow][curCol] = -1;
        backupCells[hoverLayer][selRow][selCol] = -1;
        // Each match takes two tiles off the board.
        doneCount -= 2;
        pendingState = countPairCombinations();
        animateMove(selLayer, curRow, curCol, clearCursor, moveCount, hoverLayer, selRow, selCol, hintTimer, loadCursorTile);
        boardSprite.startMove(4, hintTimer, loadCursorTile, 4, clearCursor, moveCount);
        if (hasBonus) {
            // The +7/+8 offsets equal the in-cell shifts used for tile targets.
            matchSprite.startMove(0, hintTimer + 7, loadCursorTile + 8, 0, clearCursor + 7, moveCount + 8);
            playMusic(8);
        } else {
            playMusic(4);
        }
        resetGame();
        setCurrentTile(-1, -1, -1);
        dirtyFlag = false;
        setViewMode(1);
        pendingSwap = false;
        hintCount = 0;
        frameCount2 = 0;
        needsRedraw = true;
    }

    public static final void updateGame() {
        // The first call after hasSaved is cleared only performs the match (in state 2) and
        // returns, so the sprites start updating on the next call.
        if (!hasSaved) {
            if (gameState == 2) {
                matchPair();
            }
            hasSaved = true;
            return;
        }
        boardSprite.update();
        if (hasBonus) {
            matchSprite.update();
        }
        if (pendingBonus && gameState == 2) {
            onPlayerAction();
            System.gc();
            Thread.yield();
        }
    }

    public static final void paintOverlay() {
        if (!hasSaved) {
            return;
        }
        pushClip();
        setClipRect(0, 10, 128, 107);
        screenGraphics.drawImage(splashImage, 0, 0, 0);
        if (boardSprite.playing) {
            boardSprite.paint(0, 0);
        }
        if (hasBonus && matchSprite.playing) {
            matchSprite.paint(0, 0);
        }
        popClip();
        // Once the board sprite stops, pendingBonus lets the next updateGame call onPlayerAction
        // while gameState is 2.
        if (!boardSprite.playing) {
            pendingBonus = true;
        }
    }

}
