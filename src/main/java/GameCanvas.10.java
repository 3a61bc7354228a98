import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, GameListener, CommandListener, PlayerListener {

    static GameCanvas instance;
    private static int gameState;
    private static int currentScreen;
    private static int gameMode;
    public static Sprite font;
    public static Sprite tileSprite;
    private static Sprite arrowSprite;
    private static Sprite backdrop;
    private static Image splashImage;
    private static Image frameImage;
    private static Image hintImage;
    private static Image movingImage;
    private static Image[] tileImages;
    private static boolean selAShown = false;
    private static boolean pendingSwap = false;
    private static boolean movingShown = false;
    private static int curRow;
    private static int curCol;
    private static int selLayer;
    private static int selRow;
    private static int selCol;
    private static int hoverLayer;
    private static int doneCount = 0;
    private static int totalCount = 0;
    private static int pendingState = 0;
    private static boolean dirtyFlag;
    private static int layerCount;
    /**
     * -1 marks an empty cell. Kinds 0..3 choose the half-cell offset. Indexed by layer, row (0..4)
     * and col (0..6).
     */
    private static byte[][][] tileMap;
    private static byte[][][] backupCells;
    private static int boardOriginX;
    private static int boardOriginY;
    private static long startTime = 0L;
    private static long deadline = -1L;
    private static boolean activeFlag;
    private static int[] cachedPath;
    private static boolean fireworksOn = false;
    private static boolean confirmed = false;
    private static int cursorTicks = 0;
    private static int cellWidth;
    private static int cellHeight;
    private static boolean paused;
    private static String message;
    private static int[] playerMoves = new int[2];
    private static int[] cursorOffset = new int[2];
    static final int[] backgroundModes;
    private static int[] bonusCounts;
    private static int[] clipRect2;
    static byte[][] levelData;
    static final String[] labelTexts;
    private static int animDuration;
    private static int[][][] hitBoxes;
    private static int[][][] cellValues;
    private static int cursorCol;
    private static int menuPage;
    private static int menuIndex2;
    private static int optionIndex;
    private static int difficulty2;
    private static int menuLayer;
    private static int cursorX3;
    private static int cursorY3;
    private static int menuStep;
    private static int menuTimer;
    private static int menuDelay;
    private static int menuFrame;
    private static boolean deterministic;
    private static long blinkClock;
    public static Graphics screenGraphics;
    private static int[] drawOrder;
    private static Image[] drawPieces;
    static boolean mirrorFlag;
    private static int dialogId;
    private static int clipX;
    private static boolean cursorDirty;
    private static int clipY;
    static byte[] resourceBytes;
    private static int barX;

    /**
     * Builds the floating pieces (selected, hovered, moving and path tiles) as off-screen 18x21
     * images, then paints them in cell-index order. Each image is filled from splashImage shifted
     * by the tile's position, so it carries the board behind the tile.
     */
    public static final void drawBoardOverlay() {
        int[] pos = new int[2];
        if (isValidCell(selLayer, curRow, curCol)
                && tileMap[selLayer][curRow][curCol] != -1) {
            if (!selAShown) {
                selAShown = true;
            }
            if (frameImage == null) {
                frameImage = Image.createImage(18, 21);
            }
            // The selected tile is re-rendered only when dirtyFlag is set. The hover image below
            // is rebuilt on every call.
            if (dirtyFlag) {
                tileToPixel(selLayer, curRow, curCol, pos);
                drawTileInto(selLayer, curRow, curCol, pos[0], pos[1], frameImage.getGraphics(), false);
                dirtyFlag = false;
            }
        }

        if (isValidCell(hoverLayer, selRow, selCol)
                && tileMap[hoverLayer][selRow][selCol] != -1) {
            if (!pendingSwap) {
                pendingSwap = true;
            }
            if (hintImage == null) {
                hintImage = Image.createImage(18, 21);
            }
            if (hintImage != null && pendingSwap) {
                tileToPixel(hoverLayer, selRow, selCol, pos);
                drawTileInto(hoverLayer, selRow, selCol, pos[0], pos[1],
                        hintImage.getGraphics(), true);
            }
        } else {
            pendingSwap = false;
        }

        // movingImage is not created here, so it must already exist whenever deterministic is set.
        if (deterministic) {
            if (isValidCell(menuIndex2, optionIndex, difficulty2)
                    && tileMap[menuIndex2][optionIndex][difficulty2] != -1) {
                if (!movingShown) {
                    movingShown = true;
                }
                tileToPixel(menuIndex2, optionIndex, difficulty2, pos);
                // The draw helpers all paint through screenGraphics, so it is pointed at the
                // off-screen image and must be restored afterwards.
                Graphics savedGraphics = screenGraphics;
                screenGraphics = movingImage.getGraphics();
                screenGraphics.drawImage(splashImage, -pos[0], -pos[1], 20);
                // blinkClock % 4 < 2 holds each of the two frames for two ticks.
                if (blinkClock % 4L < 2L) {
                    drawTileFrame(0, 0, 1);
                } else {
                    drawTileFrame(0, 0, 3);
                }
                drawCursorSprite(0, 0, backupCells[menuIndex2][optionIndex][difficulty2]);
                // Tiles that overlap this one from the next row, the next column and the layers
                // above are drawn over it again, so the cached image keeps the board's overlap
                // order.
                drawNeighbourTile(menuIndex2, optionIndex, difficulty2, pos[0], pos[1], pos[0], pos[1]);
                drawSideTile(menuIndex2, optionIndex, difficulty2, pos[0], pos[1], pos[0], pos[1]);
                drawOverlapTile(menuIndex2 + 1, optionIndex, difficulty2, pos[0], pos[1], pos[0], pos[1]);
                screenGraphics = savedGraphics;
            } else {
                movingShown = false;
            }
        }

        if (fireworksOn || confirmed) {
            // mirrorFlag makes the path images a one-shot rebuild. tileImages needs 2 *
            // cursorTicks entries.
            if (mirrorFlag) {
                mirrorFlag = false;
                // two blink frames per path entry
                for (int i = 0; i < (cursorTicks << 1); i++) {
                    if (tileImages[i] == null) {
                        tileImages[i] = Image.createImage(18, 21);
                    }
                    // cachedPath holds five ints per entry: layer, row, col, px, py. Images 2i and
                    // 2i+1 are the two blink frames of entry i.
                    int pathIdx = (i >> 1) * 5;
                    int layer = cachedPath[pathIdx];
                    int row = cachedPath[pathIdx + 1];
                    int col = cachedPath[pathIdx + 2];
                    int px = cachedPath[pathIdx + 3];
                    int py = cachedPath[pathIdx + 4];
                    Graphics savedGraphics = screenGraphics;
                    screenGraphics = tileImages[i].getGraphics();
                    screenGraphics.drawImage(splashImage, -px, -py, 20);
                    if (i % 2 == 0) {
                        drawTileSprite(0, 0, backupCells[layer][row][col], 4);
                    } else {
                        drawTileSprite(0, 0, backupCells[layer][row][col], 6);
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
     * Slot 0 is the selection, 1 the moving tile, 2 the hover tile, and 3 onward the path entries.
     * Both arrays need at least 3 + cursorTicks slots. Every slot is cleared first, so unused ones
     * stay null with key 0.
     */
    public static final void collectDrawables(Image[] images, int[] pos) {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
            pos[i] = 0;
        }

        // The selection is offered only on these screens and menu pages.
        if ((currentScreen == 1 || (menuPage == 0 && (cursorCol == 5 || cursorCol == 6))
                || menuPage == 1 || menuPage == 2 || menuPage == 7 || menuPage == 8)
                && isValidCell(selLayer, curRow, curCol)) {
            pos[0] = cellIndex(selLayer, curRow, curCol);
            images[0] = selAShown ? frameImage : null;
        }

        if (isValidCell(menuIndex2, optionIndex, difficulty2)) {
            pos[1] = cellIndex(menuIndex2, optionIndex, difficulty2);
            images[1] = movingShown ? movingImage : null;
        }

        if (isValidCell(hoverLayer, selRow, selCol)) {
            pos[2] = cellIndex(hoverLayer, selRow, selCol);
            images[2] = pendingSwap ? hintImage : null;
        }

        if (fireworksOn || confirmed) {
            for (int i = 0; i < cursorTicks; i++) {
                images[3 + i] = blinkClock % 4L < 2L
                        ? tileImages[i << 1]
                        : tileImages[(i << 1) + 1];
                pos[3 + i] = cellIndex(cachedPath[i * 5], cachedPath[i * 5 + 1],
                        cachedPath[i * 5 + 2]);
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

        // If the selection or hover image is absent, its index stays 0.
        int selIndex = 0;
        int hoverIndex = 0;
        for (int i = 0; i < pos.length; i++) {
            if (images[i] != null) {
                if (selAShown && images[i].equals(frameImage)) {
                    selIndex = i;
                }
                if (pendingSwap && images[i].equals(hintImage)) {
                    hoverIndex = i;
                }
            }
        }

        if (selLayer == hoverLayer) {
            int[] pos1 = new int[2];
            int[] pos2 = new int[2];
            tileToPixel(selLayer, curRow, curCol, pos2);
            tileToPixel(hoverLayer, selRow, selCol, pos1);
            // When the selected tile lies exactly 15 px right of and 9 px above the hover tile on
            // the same layer, their slots are exchanged in both arrays, which reverses their paint
            // order.
            if (pos2[0] - pos1[0] == 15 && pos1[1] - pos2[1] == 9) {
                Image image = images[selIndex];
                images[selIndex] = images[hoverIndex];
                images[hoverIndex] = image;
                int tmp = pos[selIndex];
                pos[selIndex] = pos[hoverIndex];
                pos[hoverIndex] = tmp;
            } else if (pos[selIndex] == pos[hoverIndex] && selIndex > hoverIndex) {
                Image image = images[selIndex];
                images[selIndex] = images[hoverIndex];
                images[hoverIndex] = image;
            }
        } else if (pos[selIndex] == pos[hoverIndex] && selIndex > hoverIndex) {
            Image image = images[selIndex];
            images[selIndex] = images[hoverIndex];
            images[hoverIndex] = image;
        }
    }

    /**
     * Redraws the parts of right-hand neighbours in rows row-1..row+1 that lie exactly 15 px to
     * the right and overlap this tile, clipped to the overlap, so they stay on top of it. Layers
     * outside 0..4 and tiles in the last column do nothing.
     */
    public static final void highlightMoves(int layer, int row, int col, int x, int y) {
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
            clipRect2 = intersectRects(x, y, 18, 21, pos1[0], pos1[1], 18, 21);
            setClipRect(clipRect2[0], clipRect2[1], clipRect2[2], clipRect2[3]);
            drawTileSprite(pos1[0], pos1[1], backupCells[layer][r][col + 1], layer);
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
                    // its hitBoxes value. Screen 7 draws no tiles.
                    if (tileMap[layer][row][col] == -1
                            || (gameState == 2 && currentScreen == 0
                            && hitBoxes[layer][row][col] < animDuration)
                            || currentScreen == 7) {
                        cx += 15;
                        continue;
                    }
                    // the tile kind selects a half-cell offset
                    switch (tileMap[layer][row][col]) {
                        case 0:
                            if (flag) {
                                drawTileSprite(cx, y, backupCells[layer][row][col], layer);
                            } else {
                                drawTileSprite(cx, y, backupCells[layer][row][col], layer);
                            }
                            highlightMoves(layer, row, col, cx, y);
                            break;
                        case 1:
                            drawTileSprite(cx + 7, y, backupCells[layer][row][col], layer);
                            highlightMoves(layer, row, col, cx + 7, y);
                            break;
                        case 2:
                            drawTileSprite(cx, y + 8, backupCells[layer][row][col], layer);
                            highlightMoves(layer, row, col, cx, y + 8);
                            break;
                        case 3:
                            drawTileSprite(cx + 7, y + 8, backupCells[layer][row][col], layer);
                            highlightMoves(layer, row, col, cx + 7, y + 8);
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
    public static final void drawRowHighlights(int startLayer, int row, int col,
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
                    // bonusCounts is shared scratch and is overwritten by each tileToPixel call.
                    tileToPixel(layer, r, c, bonusCounts);
                    if (!rectsOverlap(x1, y1, x2, y2, bonusCounts[0], bonusCounts[1], 18, 21)) {
                        continue;
                    }
                    drawTileSprite(bonusCounts[0], bonusCounts[1], backupCells[layer][r][c], layer);
                    if (c + 1 >= 7) {
                        continue;
                    }
                    pos[0] = bonusCounts[0];
                    pos[1] = bonusCounts[1];
                    for (int r2 = r - 1; r2 <= r + 1; r2++) {
                        if (!isValidRow(r2) || tileMap[layer][r2][c + 1] == -1) {
                            continue;
                        }
                        tileToPixel(layer, r2, c + 1, bonusCounts);
                        // Only a right neighbour offset by exactly 15 px across and 9 px down or
                        // up is drawn again over the tile just drawn.
                        if (Math.abs(pos[0] - bonusCounts[0]) == 15
                                && Math.abs(pos[1] - bonusCounts[1]) == 9) {
                            drawTileSprite(bonusCounts[0], bonusCounts[1],
                                    backupCells[layer][r2][c + 1], layer);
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
                    clipRect2 = intersectRects(x1, y1, 18, 21, pos[0], pos[1], 18, 21);
                    // The clip is set directly and left in place after return.
                    screenGraphics.setClip(clipRect2[0] - x2, clipRect2[1] - y2,
                            clipRect2[2], clipRect2[3]);
                    drawTileSprite(pos[0] - x2, pos[1] - y2, backupCells[layer][r][c], layer);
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
            clipRect2 = intersectRects(x1, y1, 18, 21, pos1[0], pos1[1], 18, 21);
            screenGraphics.setClip(clipRect2[0] - x2, clipRect2[1] - y2,
                    clipRect2[2], clipRect2[3]);
            drawTileSprite(pos1[0] - x2, pos1[1] - y2, backupCells[layer][row + 1][c], layer);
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
            clipRect2 = intersectRects(x1, y1, 18, 21, pos1[0], pos1[1], 18, 21);
            screenGraphics.setClip(clipRect2[0] - x2, clipRect2[1] - y2,
                    clipRect2[2], clipRect2[3]);
            drawTileSprite(pos1[0] - x2, pos1[1] - y2, backupCells[layer][r][col + 1], layer);
        }
    }

    /**
     * Rebuilds the board band of splashImage, from y 10 through 116. The status strips above and
     * below it are not repainted here.
     */
    public static final void renderBuffer2() {
        Graphics savedGraphics = screenGraphics;
        screenGraphics = splashImage.getGraphics();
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
     * Repaints two cell-sized areas of splashImage from background plus overlapping tiles. An
     * invalid cell is skipped.
     */
    public static final void animateMove(int layer1, int row1, int col1, int x1, int y1,
                                         int layer2, int row2, int col2, int x2, int y2) {
        Graphics savedGraphics = screenGraphics;
        screenGraphics = splashImage.getGraphics();
        pushClip();
        if (isValidCell(layer1, row1, col1)) {
            setSpriteSize(layer1, row1, col1, x1, y1);
            setClipRect(x1, y1, cellWidth, cellHeight);
            drawBackground(false);
            drawRowHighlights(0, row1, col1, x1, y1, cellWidth, cellHeight);
        }
        if (isValidCell(layer2, row2, col2)) {
            setSpriteSize(layer2, row2, col2, x2, y2);
            setClipRect(x2, y2, cellWidth, cellHeight);
            drawBackground(false);
            drawRowHighlights(0, row2, col2, x2, y2, cellWidth, cellHeight);
        }
        popClip();
        handlePointerRelease();
        screenGraphics = savedGraphics;
    }

    /**
     * The size is always 18x21, whatever the arguments.
     */
    public static final void setSpriteSize(int layer, int row, int col, int x, int y) {
        cellWidth = 18;
        cellHeight = 21;
    }

    public static final void loadInterface() {
        // The blob has to be in resourceBytes before loadData reads it, and it is cleared only
        // afterwards.
        loadLevelBlob("/11", 0);
        backdrop = new Sprite();
        backdrop.loadData(resourceBytes, 0);
        backdrop.loadImage("/interface.png");
        clearLevelBlob();
    }

    public static final void unloadInterface() {
        backdrop = null;
        System.gc();
        Thread.yield();
    }

    public static final void drawMenuFrame() {
        backdrop.drawFrame(screenGraphics, 0, 64, 63, 0, 0, 0);
        if (gameMode != 3) {
            backdrop.drawFrame(screenGraphics, 4, 64, 63, 0, 0, 0);
            backdrop.drawFrame(screenGraphics, 1, 64, 63, 0, 0, 0);
            backdrop.drawFrame(screenGraphics, 2, 64, 63, 0, 0, 0);
            backdrop.drawFrame(screenGraphics, 3, 62, 63, 0, 0, 0);
            backdrop.drawFrame(screenGraphics, 4, 64, 63, 0, 0, 0);
            font.drawString(screenGraphics, getText(227), 28, 1, 8);
            font.drawString(screenGraphics, getText(226), 96, 1, 8);
            font.drawString(screenGraphics, getText(228), 81, 119, 8);
        } else {
            backdrop.drawFrame(screenGraphics, 8, 64, 63, 0, 0, 0);
            backdrop.drawFrame(screenGraphics, 5, 63, 63, 0, 0, 0);
            backdrop.drawFrame(screenGraphics, 3, 64, 63, 0, 0, 0);
            backdrop.drawFrame(screenGraphics, 6, 62, 63, 0, 0, 0);
            backdrop.drawFrame(screenGraphics, 7, 63, 63, 0, 0, 0);
            backdrop.drawFrame(screenGraphics, 4, 64, 63, 0, 0, 0);
            font.drawString(screenGraphics, getText(227), 24, 1, 8);
            font.drawString(screenGraphics, getText(231), 71, 1, 8);
            font.drawString(screenGraphics, getText(232), 108, 1, 8);
            font.drawString(screenGraphics, getText(228), 81, 119, 8);
        }
        // The arrow and frame 11 appear only when deterministic is off and gameMode is not 3.
        if (!deterministic && gameMode != 3) {
            arrowSprite.drawSprite(screenGraphics, 14, 5, 120, 0);
            backdrop.drawFrame(screenGraphics, 11, 13, 119, 0, 0, 0);
        }
    }

    public static final void drawStatus() {
        pushClip();
        // The status strips are restored from splashImage before the text is drawn over them.
        setClipRect(0, 0, 128, 10);
        screenGraphics.drawImage(splashImage, 0, 0, 0);
        setClipRect(0, 117, 128, 10);
        screenGraphics.drawImage(splashImage, 0, 0, 0);
        popClip();
        if (gameMode != 3) {
            font.drawString(screenGraphics, new StringBuffer().append(pendingState).append("").toString(),
                    122, 1, 24);
            font.drawString(screenGraphics, new StringBuffer().append(doneCount).append("/").append(totalCount).toString(),
                    113, 119, 24);
        } else {
            // In mode 3 two totals are shown. On screen 13 only cursorOffset counts. The arrow
            // marks the higher total, and a tie shows none.
            int left = (currentScreen != 13 ? playerMoves[0] : 0) + cursorOffset[0];
            int right = (currentScreen != 13 ? playerMoves[1] : 0) + cursorOffset[1];
            font.drawString(screenGraphics, new StringBuffer().append(doneCount).append("/").append(totalCount).toString(),
                    115, 119, 24);
            font.drawString(screenGraphics, new StringBuffer().append("").append(left).toString(), 83, 1, 24);
            font.drawString(screenGraphics, new StringBuffer().append("").append(right).toString(), 120, 1, 24);
            if (left > right) {
                arrowSprite.drawSpriteEx(screenGraphics, 5, 53, 1, 0, 0);
            } else if (right > left) {
                arrowSprite.drawSpriteEx(screenGraphics, 5, 87, 1, 0, 0);
            }
        }
        dialogId = 0;
    }

    /**
     * Setting a message also pauses and marks the cursor for redraw.
     */
    public static final void setMessage(String text) {
        message = text;
        paused = true;
        cursorDirty = true;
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
                    tileToPixel(layer, row, col, bonusCounts);
                    if (x >= bonusCounts[0] && x <= bonusCounts[0] + 15
                            && y >= bonusCounts[1] && y <= bonusCounts[1] + 17) {
                        pos[0] = layer;
                        pos[1] = row;
                        pos[2] = col;
                        return true;
                    }
                }
                // A tile from the previous row or column can reach into this cell through its
                // half-cell offset, so those cells are tested too.
                if (row > 0 && tileMap[layer][row - 1][col] != -1) {
                    tileToPixel(layer, row - 1, col, bonusCounts);
                    if (x >= bonusCounts[0] && x <= bonusCounts[0] + 15
                            && y >= bonusCounts[1] && y <= bonusCounts[1] + 17) {
                        pos[0] = layer;
                        pos[1] = row - 1;
                        pos[2] = col;
                        return true;
                    }
                }
                if (col > 0 && tileMap[layer][row][col - 1] != -1) {
                    tileToPixel(layer, row, col - 1, bonusCounts);
                    if (x >= bonusCounts[0] && x <= bonusCounts[0] + 15
                            && y >= bonusCounts[1] && y <= bonusCounts[1] + 17) {
                        pos[0] = layer;
                        pos[1] = row;
                        pos[2] = col - 1;
                        return true;
                    }
                }
                if (row > 0 && col > 0 && tileMap[layer][row - 1][col - 1] != -1) {
                    tileToPixel(layer, row - 1, col - 1, bonusCounts);
                    if (x >= bonusCounts[0] && x <= bonusCounts[0] + 15
                            && y >= bonusCounts[1] && y <= bonusCounts[1] + 17) {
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
}
