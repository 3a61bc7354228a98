import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, GameListener, CommandListener, PlayerListener {
    // ======================================================================
    // Static fields / global state
    // ======================================================================
    static GameCanvas instance;
    private static final int STATE_PLAYING = 2;
    private static final int SCREEN_MAIN_MENU = 21;
    private static final int SCREEN_LEVEL_DONE = 9;
    private static final int SCREEN_GAME_RESULT = 6;

    private static int gameState;
    private static int currentScreen;
    private static int nextState;

    private static boolean flipped;

    public static Sprite font;
    public static Sprite overlaySprite;
    private static Sprite arrowSprite;
    private static Sprite cursorSprite;
    private static Image cursorImage;
    private static Image frameImage;
    private static Image hintImage;
    private static int selRow;
    private static int selCol;
    private static int hoverLayer;
    private static int countdown = 0;
    private static int layerCount;
    private static byte[][][] tileMap;
    private static byte[][][] backupCells;
    private static byte[][][] cellFlags;
    private static long startTime = 0L;
    private static long deadline = -1L;
    private static boolean paused;
    private static String currentScreenKey;

    private static long[] bestTimes2 = new long[40];
    private static boolean[] timerExpired = new boolean[8];
    static final int[] MAX_SCORES;
    private static int[] bonusCounts;
    private static Random random;
    private static int menuIndex;
    private static int menuId;
    private static int lastStyle;
    static final int[][] valueTable;
    public static boolean debugMode;
    static boolean soundOn;

    static int comparePivot;

    static int pressedKeys;
    static long lastKeyTime;

    static byte[][] levelData;

    static Player musicPlayer;
    static Image backgroundImage;

    static final String[] labelTexts;
    private static int[][][] hitBoxes;
    private static int[][][] levelTimes;

    static short[] shortTable;
    private static int offsetX;
    private static int frameCounter;
    private static boolean fixedSeed;
    private static int auxValue;
    private static int auxLimit;
    private static long blinkClock;
    public static Graphics screenGraphics;
    public static int[] highlight;
    private static Image bufferImage;
    private static int panelHeight;
    private static int clipX;
    private static boolean cursorDirty;
    static int leftWidth;
    private static int clipY;
    private static int cursorMax;
    private static int blinkCounter;

    // Searches square rings of growing distance around (x, y) for a tile that can be taken;
    // on success its (layer, row, col) is left in cell.
    public static final boolean canReachWithin(int x, int y, int radius, int[] cell) {
        int step;
        // Rings are a quarter of radius apart: radius 40 gives step 10 and rings at 10, 20, 30 and
        // 40. The top and bottom edges test only x - step, x and x + step, not the full ring
        // width.
        for (int dist = step = radius >> 2; dist <= radius; dist += step) {
            for (int px = x - step; px <= x + step; px += step) {
                if (px >= 0 && px <= 128) {
                    if (pickTileAt(px, y - dist, cell) && isMoveAllowed(cell[0], cell[1], cell[2])) {
                        return true;
                    }
                    if (pickTileAt(px, y + dist, cell) && isMoveAllowed(cell[0], cell[1], cell[2])) {
                        return true;
                    }
                }
            }
            // The side edges skip the corners already tested by the top and bottom rows. py stays
            // in 0..117, while the top and bottom rows only keep px in 0..128.
            for (int py = y - dist + step; py <= y + dist - step; py += step) {
                if (py >= 0 && py <= 117) {
                    if (pickTileAt(x - dist, py, cell) && isMoveAllowed(cell[0], cell[1], cell[2])) {
                        return true;
                    }
                    if (pickTileAt(x + dist, py, cell) && isMoveAllowed(cell[0], cell[1], cell[2])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------
// บอกได้ไหมว่า "เดินเข้าช่อง (layer,r,c) ได้" โดยยังมีทางหนีพอ (ซ้าย/ขวา)
// ---------------------------------------------------------------------------
    public static final boolean isMoveAllowed(int layer, int r, int c) {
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
                    // restored before the next neighbour, or later tests drift. bonusCounts is a
                    // shared scratch pair here and gets overwritten.
                    tileToPixel(layer + 1, dy, dx, bonusCounts);
                    int shr = 3;
                    pxPy[0] -= shr;
                    pxPy[1] -= shr;
                    if (isNear(pxPy[0], pxPy[1], bonusCounts[0], bonusCounts[1])) {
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
                    tileToPixel(layer, dy, c - 1, bonusCounts);
                    if (isAdjacentStep(pxPy[0], pxPy[1], bonusCounts[0], bonusCounts[1])) {
                        leftBlocked = true;
                        break;
                    }
                }
            }
        }

        if (c < 6) {
            for (int dy = r - 1; dy <= r + 1; dy++) {
                if (isValidRow(dy) && tileMap[layer][dy][c + 1] != -1) {
                    tileToPixel(layer, dy, c + 1, bonusCounts);
                    if (isAdjacentStep(pxPy[0], pxPy[1], bonusCounts[0], bonusCounts[1])) {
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
        // The upper bound is inclusive: a typeId equal to start + length is accepted.
        for (int i = 0; i < 2; i++) {
            if (typeId >= GameListener.TILE_GROUPS[i][0]
                    && typeId <= GameListener.TILE_GROUPS[i][0] + GameListener.TILE_GROUPS[i][1]) {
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
            if (typeId >= GameListener.TILE_GROUPS[i][0]
                    && typeId < GameListener.TILE_GROUPS[i][0] + GameListener.TILE_GROUPS[i][1]) {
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

            start = GameListener.TILE_GROUPS[i][0];
            int end = GameListener.TILE_GROUPS[i][0] + GameListener.TILE_GROUPS[i][1];
            if (a >= start && a < end && b >= start && b < end) {
                return true;
            }

            i++;
        }
    }

    /**
     * True for identical ids or for ids in one TILE_GROUPS range.
     */
    public static final boolean sameZone(int a, int b) {
        if (a != b) {
            if (!sameRegion(a, b)) {
                return false;
            }
        }
        return true;
    }

    // เช็คว่าก้อน (type, r, c) ยังมี "ช่องว่าง" ให้เดิน (ซ้าย หรือ ขวา) อยู่ไหม
    // เงื่อนไข: ต้องเช็กการซ้อนทับจากชั้นบนก่อน แล้วค่อยดูซ้าย/ขวา
    public static final int countFreedoms(int type, int r, int c) {
        int freedoms = 2;

        // แปลงพิกัดหน่วยก้อน -> พิกัดพิกเซล
        final int[] xy0 = new int[2];
        tileToPixel(type, r, c, xy0);

        // === 1) ก้อนในชั้นบนทับอยู่ → ฟรีดอม = 0 ===
        if (type < layerCount - 1) {
            for (int rr = r - 1; rr <= r + 1; rr++) {
                for (int cc = c - 1; cc <= c + 1; cc++) {
                    if (!isValidRow(rr) || !isValidCol(cc)) {
                        continue;
                    }
                    if (tileMap[type + 1][rr][cc] == -1) {
                        continue;
                    }

                    tileToPixel(type + 1, rr, cc, bonusCounts);
                    // Same 3 px shift as in isMoveAllowed; the two lines after the test undo it,
                    // so the offset applies to each upper tile test alone.
                    xy0[0] -= 3;
                    xy0[1] -= 3;
                    if (isNear(xy0[0], xy0[1], bonusCounts[0], bonusCounts[1])) {
                        return 0;
                    }
                    xy0[0] -= -3;
                    xy0[1] += 3;
                }
            }
        }

        // === 2) ดูชั้น "ปัจจุบัน" เพื่อดูซ้าย/ขวา ===

        // ---- ซ้าย ----
        if (c > 0) {
            for (int rr = r - 1; rr <= r + 1; rr++) {
                if (!isValidRow(rr)) {
                    continue;
                }
                if (tileMap[type][rr][c - 1] == -1) {
                    continue;
                }

                tileToPixel(type, rr, c - 1, bonusCounts);
                if (isAdjacentStep(xy0[0], xy0[1], bonusCounts[0], bonusCounts[1])) {
                    --freedoms;
                    break;
                }
            }
        }

        // ---- ขวา ----
        if (c < 6) {
            for (int rr = r - 1; rr <= r + 1; rr++) {
                if (!isValidRow(rr)) {
                    continue;
                }
                if (tileMap[type][rr][c + 1] == -1) {
                    continue;
                }

                tileToPixel(type, rr, c + 1, bonusCounts);
                if (isAdjacentStep(xy0[0], xy0[1], bonusCounts[0], bonusCounts[1])) {
                    --freedoms;
                    break;
                }
            }
        }

        // 2 → ซ้ายและขวาว่าง, 1 → ว่างข้างเดียว, 0 → ถูกบีบทั้งสองข้าง
        return freedoms;
    }

    /**
     * Collects indices of occupied cells that nothing above covers and that have at least one free
     * side. out needs room for layerCount * 35 entries. Returns how many were written.
     */
    public static final int collectBlockedCells(int[] out) {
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
     * out is sized as in collectBlockedCells.
     */
    public static final int collectOpenCells(int out[]) {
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

    public static final String levelTitle(int id) {
        if (id <= 10) {
            return getText(233);
        }
        if (id <= 21) {
            return getText(234);
        }
        return getText(235);
    }

    /**
     * Uses the same thresholds as levelTitle, applied to countdown: up to 10 is tier 0, 11..21 is
     * tier 1, anything higher is tier 2.
     */
    public static final int difficultyTier() {
        if (countdown <= 10) {
            return 0;
        }
        if (countdown <= 21) {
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

    public static final int indexOfNear(int arr[], int count, int value) {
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
        // With fixedSeed a fresh Random(0) is made on each call, so r is the same every time and
        // the same weights always yield the same index.
        if (fixedSeed) {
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
        // ความหมาย: จุด (x0,y0) กับ (x1,y1) อยู่ใกล้กันมากพอจะถือว่าทับกันไหม
        // Math.abs(y0 - y1) < 17 → ระยะแนวตั้งต่างกันไม่เกิน 16 พิกเซล
        //      และ |x0 - x1| < 15 → ระยะแนวนอนต่างกันไม่เกิน 14 พิกเซล (ถือว่า “ทับกัน/ชิดเกิน”)
        if (Math.abs(y0 - y1) < 17) {
            if (Math.abs(x0 - x1) < 15) {
                return true;
            }
        }
        return false;
    }

    public static final boolean isAdjacentStep(int x0, int y0, int x1, int y1) {
        // ความหมาย: บอกว่า (x0,y0) กับ (x1,y1) "อยู่ช่องถัดไปแบบพอดี"
// ในเกมนี้: ยอมรับว่า แนวนอนห่างกัน = พอดี 15px (ชิดขอบช่องพอดี),
//           แนวตั้งห่างกันไม่เกิน 16px (อยู่แถวเดียว/ใกล้แถว)
        if (Math.abs(y0 - y1) < 17) {
            if (Math.abs(x0 - x1) == 15) {
                return true;
            }
        }
        return false;
    }

    // valid for a layer between 0 and layerCount - 1
    public static final boolean isValidColumn(int ai) {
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
        if (isValidColumn(ai) && isValidRow(i) && isValidCol(j)) {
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

    public static final void setHighlight(int v0, int v1) {
        highlight[0] = v0;
        highlight[1] = v1;
    }

    public static final void drawHighlights() {
        // The black bars are drawn only while playing, not paused, and with the result or
        // level-done screen current or pending.
        boolean showTimerPanel_ = ((!paused && gameState == STATE_PLAYING) && (nextState == SCREEN_GAME_RESULT || currentScreen == SCREEN_GAME_RESULT
                || nextState == SCREEN_LEVEL_DONE || currentScreen == SCREEN_LEVEL_DONE));

        if (showTimerPanel_ && (highlight[0] != -1 || highlight[1] != -1)) {
            // ----------------------------------------------------------------------
            // - ทาสีดำแถบบน 0-10 px และแถบล่าง 117-127 px (ความสูง 10 px)
            // -------------------------------------------------------------------------
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, 128, 10); // บน

            screenGraphics.fillRect(0, 117, 128, 10); // ล่าง
        }

        // A -1 in a highlight slot means no arrow. Anchors 4 | 32 and 8 | 32 are LEFT | BOTTOM and
        // RIGHT | BOTTOM, which put the arrows in the lower corners.
        if (highlight[0] != -1) {
            arrowSprite.drawFrame(screenGraphics, 3, 1, 117, 0, 4 | 32);
        }
        if (highlight[1] != -1) {
            arrowSprite.drawFrame(screenGraphics, 4, 118, 117, 0, 8 | 32);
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

    public static final void renderBuffer() {
        Graphics inG = screenGraphics;
        // screenGraphics is swapped so drawFrame paints into bufferImage. It must be restored
        // afterwards, because every other draw call uses it.
        screenGraphics = bufferImage.getGraphics();
        cursorSprite.drawFrame(screenGraphics, 0, 64, -29,
                0, 0, 0);
        screenGraphics = inG;
    }

    public static final void drawFramedText(String text, int cx, int y, int anchor, boolean active) {
        int c0 = 0;
        int c1 = 0;
        int segs = 0;
        font.measureText(text);

        // With anchor 8, cx is the right edge. The frame is textWidth plus a 5 px cap on each
        // side.
        int left = (anchor == 8 ? (int) (cx - (Sprite.textWidth + 5 + 5)) : cx);
        int textWidth = (Sprite.textWidth);
        // Number of 11 px middle pieces, rounded up: textWidth 25 gives 3 pieces (33 px), which
        // the clip below trims to 25 px.
        int centre = (int) (textWidth % 11 == 0 ? textWidth / 11 : textWidth / 11 + 1);

        if (active) {
            cursorSprite.drawFrame(screenGraphics, 9, left, y, 0);
            // Active frames show the overlay frames 12..14 only on two of every four blinkClock
            // ticks; inactive ones always show them.
            if (blinkClock % 4 < 2) {
                cursorSprite.drawFrame(screenGraphics, 12, left,
                        y, 0);
            }
        } else {
            cursorSprite.drawFrame(screenGraphics, 12, left, y, 0);
        }

        int dx = left + 5;
        pushClip();
        setClipRect(dx, y, textWidth, 11);

        for (int i = 0; i < centre; i++) {
            if (active) {
                cursorSprite.drawFrame(screenGraphics, 10, dx, y, 0);
                if (blinkClock % 4 < 2) {
                    cursorSprite.drawFrame(screenGraphics, 13, dx,
                            y, 0);
                }
            } else {
                cursorSprite.drawFrame(screenGraphics, 13, dx, y, 0);
            }
            dx += 11;
        }
        popClip();

        dx = left + 5 + textWidth;

        if (active) {
            cursorSprite.drawFrame(screenGraphics, 11, dx, y, 0);
            if (blinkClock % 4 < 2) {
                cursorSprite.drawFrame(screenGraphics, 14, dx,
                        y, 0);
            }
        } else {
            cursorSprite.drawFrame(screenGraphics, 14, dx, y, 0);
        }

        // Anchor 20 is TOP | LEFT. The text starts after the 5 px left cap and 2 px below the top.
        font.drawString(screenGraphics, text, left + 5, y + 2, 20);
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
        // The panel is drawn into bufferImage only while cursorDirty is set, then blitted at y 91
        // each frame. A new title shows only after cursorDirty is set again.
        if (cursorDirty) {
            leftWidth = centerOffset(left, right);

            Graphics inG = screenGraphics;
            screenGraphics = bufferImage.getGraphics();

            font.measureText(title);
            clipX = Sprite.textHeight;
            // Centres the title in the 36 px panel, leaving 7 px for the buttons. A text height of
            // 14 gives (36 - 14 - 7) >> 1 = 7, then 4 after the correction below.
            panelHeight = (36 - clipX - 7) >> 1;
            if (clipX == 14) {
                panelHeight -= 3;
            }

            drawTextBox(screenGraphics);
            font.drawTextBlock(screenGraphics, title, 64, panelHeight, 1);

            screenGraphics = inG;
            cursorDirty = false;
        }
        screenGraphics.drawImage(bufferImage, 0, 91, 0);

        // flipped makes the left button the active one.
        if (flipped) {
            drawFramedText(left, leftWidth, 91 + panelHeight + clipX + 2 + 1, 4, true);
            drawFramedText(right, 128 - leftWidth, 91 + panelHeight + clipX + 2 + 1, 8, false);
        } else {
            drawFramedText(left, leftWidth, 91 + panelHeight + clipX + 2 + 1, 4, false);
            drawFramedText(right, 128 - leftWidth, 91 + panelHeight + clipX + 2 + 1, 8, true);
        }
    }

    public static final void drawPromptPanel(String title, boolean twoActions, int levelId) {
        // debugMode is used once. The first prompt after it is set clears flipped, and for menus
        // 22 and SCREEN_MAIN_MENU also blacks out the top bar.
        if ((menuIndex == 6 || menuIndex == 22
                || menuIndex == SCREEN_MAIN_MENU) && debugMode) {
            flipped = false;
            if (menuIndex == 22 || menuIndex == SCREEN_MAIN_MENU) {
                screenGraphics.setColor(0x000000);
                screenGraphics.fillRect(0, 0, 128, 10);
            }
            debugMode = false;
        }

        if (cursorDirty) {
            leftWidth = centerOffset(getText(38), getText(39));

            Graphics inG = screenGraphics;
            screenGraphics = bufferImage.getGraphics();

            font.measureText(title);
            clipX = Sprite.textHeight;
            if (clipX == 21) {
                // Room left under the title: 7 px for two buttons, 21 px for the icon row, none
                // when levelId is -2.
                panelHeight = (twoActions ? (36 - clipX - 7) >> 1
                        : (levelId != -2 ? (36 - clipX - 21) >> 1 : (36 - clipX) >> 1)) - 1;
            } else {
                panelHeight = (twoActions ? (36 - clipX - 7) >> 1
                        : (levelId != -2 ? (36 - clipX - 21) >> 1 : (36 - clipX) >> 1));
            }

            if (clipX == 14) {
                if (twoActions) {
                    panelHeight -= 3;
                } else {
                    --panelHeight;
                }
            }

            drawTextBox(screenGraphics);

            if (lastStyle == -1) {
                setHighlight(-1, 5);
            }

            if (menuId == 1 && gameState == 1) {
                setHighlight(1, 5);
            }

            if (menuId == 3 && !twoActions) {
                setHighlight(1, 5);
            }

            font.drawTextBlock(screenGraphics, title, 64, panelHeight, 1);
            // levelId -2 means no icon row. -1 takes the group of the tile at hoverLayer, selRow,
            // selCol in backupCells.
            if (levelId != -2) {
                if (levelId == -1) {
                    levelId = regionIndexOf(backupCells[hoverLayer][selRow][selCol]);
                }
                int count = 0;
                int y = panelHeight + clipX;

                // one icon per tile type of the group, 23 px apart
                for (int i = GameListener.TILE_GROUPS[levelId][0]; i < GameListener.TILE_GROUPS[levelId][0]
                        + GameListener.TILE_GROUPS[levelId][1]; ++i) {
                    drawTileIcon(21 + (i - GameListener.TILE_GROUPS[levelId][0]) * 23,
                            y + 1, i, 4);
                }
            }

            screenGraphics = inG;
            cursorDirty = false;
        }

        screenGraphics.drawImage(bufferImage, 0, 91, 0);
        if (twoActions) {
            if (flipped) {
                drawFramedText(getText(38), leftWidth, 91 + panelHeight + clipX + 2 + 1, 4, true);
                drawFramedText(getText(39), 128 - leftWidth, 91 + panelHeight + clipX + 2 + 1, 8, false);
            } else {
                drawFramedText(getText(38), leftWidth, 91 + panelHeight + clipX + 2 + 1, 4, false);
                drawFramedText(getText(39), 128 - leftWidth, 91 + panelHeight + clipX + 2 + 1, 8, true);
            }
            setHighlight(-1, 5);
        }
        if (debugMode) {
            debugMode = false;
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
        cursorMax = lines % 2 != 0 ? lines / 2 + 1 : lines / 2;
        clipY = 0;
        blinkCounter = 0;
        cursorDirty = true;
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
            if (idx == text.length() - 1) {
                return piece;
            }
        }
    }
}
