import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable,
        GameListener, CommandListener, PlayerListener {
    static GameCanvas instance;
    private static int gameMode;
    private static boolean needsRedraw;
    private static boolean flipped;
    private static boolean gameOver;
    private static boolean isHintShown;
    private static Sprite bgSprite;
    public static Sprite titleFont;
    public static Sprite itemFont;
    public static Sprite font;
    private static Sprite arrowSprite;
    private static Sprite backdropSprite2;
    private static Sprite boardLayer;
    private static Sprite cursorLayer;
    private static Sprite frameSprite;
    private static Sprite arrowSprites;
    private static Image cursorImage;
    private static Image highlightImage;
    private static Image frameImage;
    private static Image hintImage;
    private static Image[] tileImages;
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
    private static int totalCount = 0;
    private static int cursorPixelX;
    private static int cursorPixelY;
    private static boolean canMove;
    private static boolean dirtyFlag;
    private static int countdown = 0;
    private static int layerCount;
    private static byte[][][] tileMap;
    private static byte[][][] mapData;
    private static byte[][][] backupCells;
    private static byte[][][] cellFlags;
    private static byte[][][][] levelLayouts;
    private static int boardOriginX;
    private static int boardOriginY;
    private static long startTime = 0L;
    /**
     * Stays -1 until resetGame2 sets it to 0.
     */
    private static long deadline = -1L;
    private static int lastClickCell = -1;
    private static int lastClickRow = -1;
    private static boolean fireworksOn;
    private static int[] cachedPath;
    private static boolean confirmed = false;
    private static boolean dialogShown = false;
    private static int hintCount = 0;
    private static int hintTimer2 = 0;
    private static int countdownIndex = 0;
    /**
     * Weight multipliers indexed by difficultyTier().
     */
    private static int[] orderRowBits = { 8, 4, 1 };
    private static boolean paused;
    private static String currentScreenKey;
    private static int hoverX;
    private static int hoverY;
    private static int hoverZ;
    private static boolean altDisabled;
    private static boolean confirmMode;
    private static int[] highScores = new int[10];
    private static long elapsedMillis;
    private static int currentPage;
    private static int doors;
    private static int pendingRow;
    /**
     * Clear count per level; above 0 means played.
     */
    private static int[] cardFlipped = new int[40];
    /**
     * Best time per level; 0 means none recorded.
     */
    private static long[] bestTimes2 = new long[40];
    private static boolean dialogDirty;
    private static String dialogText;
    private static boolean[] levelUnlocked = new boolean[40];
    private static boolean[] flags = new boolean[8];
    private static boolean[] chapterUnlocked = new boolean[4];
    static final int[] backgroundModes;
    private static long bestTime;
    private static int movesLeft;
    private static int lastWorld;
    private static int attemptCount;
    private static int[] bonusCounts;
    private static int[] penaltyCounts;
    private static Random random;
    static final int[][] directionTable;
    public static boolean debugMode;
    static int pressedKeys;
    static byte[][] levelData;
    static Image backgroundImage;
    private static int[][][] levelTimes;
    private static int clearCursor;
    private static boolean hasSaved;
    static short[] shortTable;
    private static int cursorRow;
    private static int menuPage;
    private static int lastKeyCode;
    private static boolean isStageDone;
    private static int menuIndex2;
    private static int optionIndex;
    private static int difficulty2;
    private static boolean deterministic;
    private static boolean allowUndo;
    public static Graphics screenGraphics;
    private static int cursorRegion;
    private static boolean cursorDirty;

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
        int spare = 0;
        int[] remaining = new int[42];
        int[] weights = new int[42];
        fillArray(tiles, count, -1);
        fillArray(weights, 42, 1);

        // Indices below TILE_GROUPS[0][0] are ordinary types with four copies each; the rest up to
        // 42 are region tiles with one copy, or none in deterministic mode.
        for (int idx = 0; idx < GameListener.TILE_GROUPS[0][0]; idx++) {
            remaining[idx] = 4;
        }

        for (int idx = GameListener.TILE_GROUPS[0][0];
             idx < 42; idx++) {
            if (deterministic) {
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
                    second = GameListener.TILE_GROUPS[region][0] + Math.abs(random.nextInt()) % GameListener.TILE_GROUPS[region][1];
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
                    weights[first] *= orderRowBits[difficultyTier()];
                }
            }

            // When either weights or remaining copies run out, the ordinary types are refilled to
            // four copies with weight 1 so boards larger than one set can still be dealt; region
            // tiles are not refilled.
            if (sumFirst(weights, 42) != 0 && sumFirst(remaining, 42) != 0) {
                continue;
            }

            for (int idx = 0; idx < GameListener.TILE_GROUPS[0][0]; idx++) {
                remaining[idx] = 4;
                weights[idx] = 1;
            }
        }

    }

    static final void dealTilesByCount(int[] tiles, int count) {
        int placed = 0;
        int spare1 = 0;
        int[] counts = new int[42];
        int[] weights = new int[42];
        int spare2 = 0;
        int spare3 = 0;
        int spare4 = 0;

        for (int layer = 0; layer < layerCount; layer++) {
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 7; col++) {
                    if (tileMap[layer][row][col] != -1) {
                        // Counts the tile types already on the board, so the re-deal uses exactly
                        // the same tiles.
                        counts[backupCells[layer][row][col]]++;
                        weights[backupCells[layer][row][col]] = 1;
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
                    second = GameListener.TILE_GROUPS[region][0] + Math.abs(random.nextInt()) % GameListener.TILE_GROUPS[region][1];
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
                    weights[first] *= orderRowBits[difficultyTier()];
                }
            }

            // Once no weight is left, ordinary types that still have copies become pickable again
            // at weight 1.
            if (sumFirst(weights, 42) == 0) {
                for (int idx = 0; idx < GameListener.TILE_GROUPS[0][0]; idx++) {
                    if (counts[idx] != 0) {
                        weights[idx] = 1;
                    }
                }
            }
        }

    }

    static final void generateLayout(boolean shuffled) {
        Object placeholder = null;
        int occupied = countOccupied();
        // 200 slots cover every cell of up to five layers (5 × 35 = 175).
        int[] candidates = new int[200];
        Random rng;
        if (deterministic) {
            // A fixed seed makes the deterministic layout repeat on every run.
            rng = new Random(0L);
        } else {
            rng = random;
        }

        int[] tiles = new int[occupied];

        if (shuffled) {
            dealTiles(tiles, occupied);
        } else {
            dealTilesByCount(tiles, occupied);
        }

        // In deterministic mode the first four dealt tiles are forced to the first four region
        // types, so the first cells assigned get them.
        if (deterministic) {
            for (int k = 0; k < 4; k++) {
                tiles[k] = GameListener.TILE_GROUPS[0][0] + k;
            }
        }

        // Removal below clears cells in tileMap, so the full board is copied here and restored
        // afterwards.
        mapData = new byte[layerCount][5][7];
        copyGrid(tileMap, layerCount, 5, 7, mapData);
        fillGrid(backupCells, layerCount, 5, 7, -1);
        int placed = 0;

        // Removes free cells in random pairs so that the dealt layout stays solvable.
        do {
            int blockedCount;
            // A lone candidate cannot form a pair, so all cells still on the board take the
            // remaining dealt tiles in reverse scan order and the loop ends.
            if ((blockedCount = collectBlockedCells(candidates)) == 1) {
                for (int layer = layerCount - 1; layer >= 0; --layer) {
                    for (int row = 4; row >= 0; --row) {
                        for (int col = 6; col >= 0; --col) {
                            if (tileMap[layer][row][col] != -1) {
                                backupCells[layer][row][col] = (byte) tiles[placed++];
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
                backupCells[cellA[0]][cellA[1]][cellA[2]] = (byte) tiles[placed++];
                backupCells[cellB[0]][cellB[1]][cellB[2]] = (byte) tiles[placed++];
                tileMap[cellA[0]][cellA[1]][cellA[2]] = -1;
                tileMap[cellB[0]][cellB[1]][cellB[2]] = -1;
                candidates[indexA] = -1;
                candidates[indexB] = -1;
            }

            // Clears the used slots before the next pass collects candidates again.
            fillArray(candidates, blockedCount, -1);
        } while (placed < occupied);

        copyGrid(mapData, layerCount, 5, 7, tileMap);
        // Drops the copy so it can be collected.
        mapData = (byte[][][]) null;
        System.gc();
        Thread.yield();
    }

    static final void resetGame2() {
        totalCount = countOccupied();
        doneCount = totalCount;
        deadline = 0L;
        hintCount = 0;
        countdownIndex = 0;
        hintTimer2 = 0;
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
                    if (tileMap[layer][row][col] != -1 && isMoveAllowed(layer, row, col)) {
                        int slot;
                        // Types are collected in first-seen order; counts line up with types by
                        // slot.
                        if ((slot = indexOfNear(types, typeCount, backupCells[layer][row][col])) == -1) {
                            types[typeCount] = backupCells[layer][row][col];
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
        hoverX = 0;
        hoverY = 0;
        hoverZ = 0;
        currentPage = 0;
        doors = 0;
        pendingRow = -1;
        confirmMode = false;
        fillArray(highScores, 10, -1);

        for (int i = 0; i < 40; i++) {
            levelUnlocked[i] = false;
            cardFlipped[i] = 0;
            bestTimes2[i] = 0L;
        }

        // Levels 0 and 32 start the two unlock tracks: pages of eight below 32, and a straight
        // sequence from 32 to 39.
        levelUnlocked[0] = true;
        levelUnlocked[32] = true;

        for (int i = 0; i < 8; i++) {
            flags[i] = false;
        }

        flags[0] = true;

        for (int i = 0; i < 4; i++) {
            chapterUnlocked[i] = false;
        }

        chapterUnlocked[0] = true;
        dialogDirty = false;
    }

    public static final void resetSession() {
        bestTime = 0L;
        movesLeft = 0;
        lastWorld = 0;
        attemptCount = 0;
    }

    public static final int getSoundFlag() {
        if (altDisabled) {
            return 0;
        } else {
            return 1;
        }
    }

    public static final void pickRandomUnlockedLevel() {
        // Needs at least one unlocked level to end; resetProgress leaves two.
        do {
            highScores[0] = Math.abs(random.nextInt()) % 40;
        } while (!levelUnlocked[highScores[0]]);

    }

    public static final void updateLevelProgress() {
        int[] unlockNext = new int[5];
        int nextCount = 0;
        int[] newChapters = new int[5];
        int newChapterCount = 0;
        int newChapter = -1;
        ++cardFlipped[countdown];
        // Mode 1 stores elapsedMillis minus the measured time, mode 0 the time limit minus it, and
        // other modes the measured time itself.
        long elapsed = toMillis(lastClickCell, lastClickRow);
        if (gameMode == 1) {
            elapsed = elapsedMillis - elapsed;
        } else if (gameMode == 0) {
            elapsed = timeLimitMillis() - elapsed;
        }

        // Zero means no record, so the first result is always kept, then only smaller ones.
        if (bestTimes2[countdown] == 0L || bestTimes2[countdown] > elapsed) {
            bestTimes2[countdown] = elapsed;
        }

        int posInChapter;
        // The first level of a page unlocks the next two on its first clear.
        if ((posInChapter = countdown % 8) == 0 && cardFlipped[countdown] == 1) {
            unlockNext[nextCount++] = countdown + 1;
            unlockNext[nextCount++] = countdown + 2;
            dialogDirty = true;
        } else if (countdown != 31) {
            // Positions 1 and 2, 3 and 4, 5 and 6 form pairs; the first clear that completes a
            // pair unlocks the two levels after it, so clearing 1 and 2 unlocks 3 and 4, while 5
            // and 6 unlock only 7.
            if (posInChapter % 2 == 0 && cardFlipped[countdown] == 1 && cardFlipped[countdown - 1] != 0) {
                if (posInChapter + 1 < 8) {
                    unlockNext[nextCount++] = countdown + 1;
                    dialogDirty = true;
                }

                if (posInChapter + 2 < 8) {
                    unlockNext[nextCount++] = countdown + 2;
                    dialogDirty = true;
                }
            }

            if (posInChapter % 2 != 0 && cardFlipped[countdown] == 1 && cardFlipped[countdown + 1] != 0) {
                if (posInChapter + 2 < 8) {
                    unlockNext[nextCount++] = countdown + 2;
                    dialogDirty = true;
                }

                if (posInChapter + 3 < 8) {
                    unlockNext[nextCount++] = countdown + 3;
                    dialogDirty = true;
                }
            }
        }

        int spare = 0;
        int chapterBase = currentPage * 8;

        // Offsets 0 and 4 test the two halves of the page; a complete half grants flag page × 2 +
        // half + 1 if it is below 8 and unset, e.g. the second half of page 1 gives 4. Only the
        // first qualifying half counts.
        for (int offset = 0; offset < 7; offset += 4) {
            int candidateChapter;
            if (cardFlipped[chapterBase + offset] != 0 && cardFlipped[chapterBase + offset + 1] != 0 && cardFlipped[chapterBase + offset + 2] != 0 && cardFlipped[chapterBase + offset + 3] != 0 && (candidateChapter = currentPage * 2 + (offset >> 2) + 1) < 8 && !flags[candidateChapter]) {
                newChapters[newChapterCount++] = candidateChapter;
                dialogDirty = true;
                break;
            }
        }

        int k;
        // k stops at the first uncleared level; 8 means the whole page is cleared.
        for (k = 0; k < 8 && cardFlipped[currentPage * 8 + k] != 0; ++k) {
        }

        if (k == 8) {
            // Moves to the next page unless it was already opened, starting at its first level and
            // granting flag page × 2.
            if (currentPage < 3 && !levelUnlocked[(currentPage + 1) * 8]) {
                ++currentPage;
                countdown = currentPage * 8;
                unlockNext[nextCount++] = countdown;
                newChapters[newChapterCount++] = currentPage * 2;
                dialogDirty = true;
            }

            if (!chapterUnlocked[currentPage]) {
                newChapter = currentPage;
                dialogDirty = true;
            }
        }

        if (dialogDirty) {
            dialogText = getText(217);
            if (newChapterCount > 0) {
                // Only the first collected flag is set and announced.
                flags[newChapters[0]] = true;
                dialogText = dialogText + "\n" + getText(219) + " " + getText(160 + newChapters[0]);
            }

            if (newChapter != -1) {
                chapterUnlocked[newChapter] = true;
                dialogText = dialogText + "\n" + getText(220) + " " + getText(156 + newChapter);
            }

            for (int i = 0; i < nextCount; ++i) {
                levelUnlocked[unlockNext[i]] = true;
                dialogText = dialogText + "\n" + getText(218) + " " + getText(54 + unlockNext[i]);
            }

            // The arrays start at zero, so with nothing collected hoverX and hoverZ become 0.
            if (gameMode == 0) {
                hoverX = unlockNext[0];
                hoverZ = newChapters[0];
                if (newChapter != -1) {
                    hoverY = newChapter;
                }
            } else {
                if (nextCount > 0) {
                    doors = unlockNext[0];
                }
                if (newChapter != -1) {
                    pendingRow = newChapter;
                }
            }
        }

    }

    public static final void handleLevelOverflow() {
        if (countdown >= 32) {
            ++cardFlipped[countdown];
            long elapsed = toMillis(lastClickCell, lastClickRow);
            if (gameMode == 1) {
                elapsed = elapsedMillis - elapsed;
            } else if (gameMode == 0) {
                elapsed = timeLimitMillis() - elapsed;
            }

            if (bestTimes2[countdown] == 0L || bestTimes2[countdown] > elapsed) {
                bestTimes2[countdown] = elapsed;
            }

            // Levels 32 to 39 unlock one after another; 39 unlocks nothing.
            if (countdown < 39 && !levelUnlocked[countdown + 1]) {
                dialogText = getText(217);
                levelUnlocked[countdown + 1] = true;
                hoverX = countdown + 1;
                dialogText = dialogText + "\n" + getText(218) + " " + getText(54 + countdown + 1);
                dialogDirty = true;
            }
        } else {
            updateLevelProgress();
        }

    }

    public static final void updateMenu() {
        setHighlight(-1, 4);
        if (boardLayer.animating) {
            boardLayer.update();
            if (!boardLayer.animating && isStageDone) {
                setHighlight(1, 5);
                dialogDirty = false;
            }

        } else {
            // Any key in the 0x14020 mask starts the closing animation; isStageDone makes its end
            // switch the highlight and clear dialogDirty.
            if ((pressedKeys & 0x14020) != 0) {
                isStageDone = true;
                boardLayer.start(1, 64, 63);
            }

            moveSelection();
        }
    }

    public static final void paintHint() {
        if (boardLayer.animating) {
            boardLayer.drawFrame(0, 0);
            // Marks the cursor for redraw after the animation frame covers it.
            cursorDirty = true;
        } else {
            boardLayer.draw(screenGraphics, 0, 64, 63, 0, 0, 0);
            showMessage(dialogText);
        }
    }

    public static final long getTotalBestTime() {
        long total = 0L;

        for (int i = 0; i < 40; ++i) {
            // Unplayed levels hold 0 and add nothing.
            total += bestTimes2[i];
        }

        return total;
    }

    public static final int countUnlockedLevels() {
        int count = 0;

        // Only the paged levels below 32 are counted.
        for (int i = 0; i < 32; ++i) {
            if (levelUnlocked[i]) {
                ++count;
            }
        }

        return count;
    }

    public static final int countFilledColumns(int column) {
        int count = 0;

        // Column n covers levels n × 8 to n × 8 + 7; e.g. column 2 is 16 to 23.
        for (int k = column * 8; k < (column + 1) * 8; ++k) {
            if (cardFlipped[k] > 0) {
                ++count;
            }
        }

        return count;
    }

    public static final int countPlayedLevels() {
        int count = 0;

        for (int i = 0; i < 40; ++i) {
            if (cardFlipped[i] > 0) {
                ++count;
            }
        }

        return count;
    }

    static final void handleTileTap() {
        if (isValidCell(selLayer, curRow, curCol) && isMoveAllowed(selLayer, curRow, curCol)) {
            // Tapping the already selected tile again resets outside deterministic mode; in
            // deterministic mode it does nothing.
            if (selLayer == hoverLayer && curRow == selRow && curCol == selCol) {
                if (!deterministic) {
                    playMusic(9);
                    setViewMode(1);
                    resetGame();
                    return;
                }
            } else if (isValidCell(hoverLayer, selRow, selCol) && sameZone(backupCells[selLayer][curRow][curCol], backupCells[hoverLayer][selRow][selCol])) {
                // On deterministic pages 1 and 7 only the expected cell (menuIndex2, optionIndex,
                // difficulty2) advances the page; lastKeyCode 2 records a match and 1 a miss.
                if (deterministic && (menuPage == 1 || menuPage == 7)) {
                    if (selLayer == menuIndex2 && curRow == optionIndex && curCol == difficulty2) {
                        setViewMode(1);
                        clearCursorPosition();
                        cachedPath = null;
                        tileToPixel(selLayer, curRow, curCol, bonusCounts);
                        drawLevelPreview(selLayer, curRow, curCol, bonusCounts[0], bonusCounts[1], frameImage.getGraphics(), true);
                        ++menuPage;
                        hasSaved = false;
                        lastKeyCode = 2;
                    } else {
                        lastKeyCode = 1;
                    }
                    selectOption(-1);
                    setSubState(14);
                    return;
                }

                tileToPixel(selLayer, curRow, curCol, bonusCounts);
                drawLevelPreview(selLayer, curRow, curCol, bonusCounts[0], bonusCounts[1], frameImage.getGraphics(), true);
                screenGraphics.drawImage(frameImage, bonusCounts[0], bonusCounts[1], 0);
                // The image at the earlier selected cell is drawn only when the tapped cell orders
                // before it by cellIndex.
                if (cellIndex(selLayer, curRow, curCol) < cellIndex(hoverLayer, selRow, selCol)) {
                    tileToPixel(hoverLayer, selRow, selCol, bonusCounts);
                    screenGraphics.drawImage(hintImage, bonusCounts[0], bonusCounts[1], 0);
                }

                setViewMode(1);
                drawScene();
                setSubState(2);
                hasSaved = false;
            } else {
                fireworksOn = true;
                int targetFree;
                // targetFree is 1 when no earlier selection is valid.
                if (!isValidCell(hoverLayer, selRow, selCol)) {
                    targetFree = 1;
                } else {
                    targetFree = 0;
                }

                if (deterministic) {
                    // When a valid expected cell is set, only tapping it moves on; any other tap
                    // is rejected.
                    if (isValidCell(menuIndex2, optionIndex, difficulty2)) {
                        if (selLayer == menuIndex2 && curRow == optionIndex && curCol == difficulty2) {
                            setSelectedTile(selLayer, curRow, curCol);
                            hintImage = null;
                            setViewMode(1);
                            clearCursorPosition();
                            ++menuPage;
                            lastKeyCode = 1;
                            selectOption(0);
                            setSubState(14);
                            return;
                        }

                        lastKeyCode = 1;
                        selectOption(-1);
                        setSubState(14);
                        return;
                    }

                    setSelectedTile(selLayer, curRow, curCol);
                    hintImage = null;
                    setViewMode(1);
                    if (menuPage == 3) {
                        if (isInRegion(backupCells[selLayer][curRow][curCol])) {
                            menuPage = 5;
                            lastKeyCode = 1;
                            selectOption(0);
                            setSubState(14);
                            return;
                        }

                        if (targetFree == 0) {
                            menuPage = 4;
                            lastKeyCode = 1;
                            selectOption(0);
                            setSubState(14);
                            return;
                        }
                    } else if (menuPage == 9) {
                        if (targetFree == 0) {
                            menuPage = 11;
                            lastKeyCode = 1;
                            selectOption(0);
                            setSubState(14);
                            return;
                        }

                        if (!isInRegion(backupCells[hoverLayer][selRow][selCol])) {
                            menuPage = 10;
                            lastKeyCode = 1;
                            selectOption(0);
                            setSubState(14);
                            return;
                        }
                    }
                } else {
                    setSelectedTile(selLayer, curRow, curCol);
                    hintImage = null;
                    setViewMode(1);
                    if (isInRegion(backupCells[hoverLayer][selRow][selCol])) {
                        // A region tile whose region differs from cursorRow opens page 0 when
                        // allowUndo is set.
                        if (regionIndexOf(backupCells[hoverLayer][selRow][selCol]) != cursorRow && allowUndo) {
                            menuPage = 0;
                            lastKeyCode = 1;
                            selectOption(0);
                            setSubState(14);
                            resetSelection();
                            confirmed = true;
                            dialogShown = true;
                            return;
                        }

                        // Outside modes 3 and 4, dialogShown limits this to the first time.
                        if (gameMode != 3 && gameMode != 4 && !dialogShown) {
                            resetSelection();
                            confirmed = true;
                            dialogShown = true;
                            return;
                        }
                    }
                }

            }
        } else {
            // Reached when the tapped cell is invalid or not free to move.
            playMusic(0);
            setViewMode(2);
        }

    }

    static final void handlePointerRelease() {
        dirtyFlag = false;
        canMove = false;
        if (findTileAt(cursorPixelX, cursorPixelY, penaltyCounts)) {
            // The current tile changes when none is valid, or when the hit cell differs from both
            // the current tile and (cursorZ, cursorX, cursorY).
            if (!isValidCell(selLayer, curRow, curCol) || (penaltyCounts[0] != selLayer || penaltyCounts[1] != curRow || penaltyCounts[2] != curCol) && (cursorZ != selLayer || cursorX != curRow || cursorY != curCol)) {
                setCurrentTile(penaltyCounts[0], penaltyCounts[1], penaltyCounts[2]);
            }

            canMove = true;
            dirtyFlag = true;
        } else {
            // Empty space clears the current tile but still allows moving; dirtyFlag stays false.
            setCurrentTile(-1, -1, -1);
            canMove = true;
        }
    }

}
