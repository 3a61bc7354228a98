import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, GameListener, CommandListener, PlayerListener {

    static GameCanvas instance;

    static final void applyKeyMovement() {
        // Mask 16350 is the union of all eight direction masks used below. While any is held, the
        // held-key step is 3 * dragX capped at 10, e.g. dragX 2 gives 6 and dragX 4 gives 10.
        if ((heldKeys & 16350) != 0) {
            moveStep = 3 * dragX > 10 ? 10 : 3 * dragX;
        }
        // A fresh press jumps a whole cell (17 px vertically, 15 px horizontally); a held key
        // moves by moveStep instead.
        if ((keysPressed & 1028) != 0) {
            cursorPixelY -= 17;
        } else if ((heldKeys & 1028) != 0) {
            cursorPixelY -= moveStep;
        }
        if ((keysPressed & 2304) != 0) {
            cursorPixelY += 17;
        } else if ((heldKeys & 2304) != 0) {
            cursorPixelY += moveStep;
        }
        if ((keysPressed & 4112) != 0) {
            cursorPixelX -= 15;
        } else if ((heldKeys & 4112) != 0) {
            cursorPixelX -= moveStep;
        }
        if ((keysPressed & 8256) != 0) {
            cursorPixelX += 15;
        } else if ((heldKeys & 8256) != 0) {
            cursorPixelX += moveStep;
        }
        // Masks 2, 8, 128 and 512 are the diagonals and move on both axes.
        if ((keysPressed & 2) != 0) {
            cursorPixelY -= 17;
            cursorPixelX -= 15;
        } else if ((heldKeys & 2) != 0) {
            cursorPixelY -= moveStep;
            cursorPixelX -= moveStep;
        }
        if ((keysPressed & 8) != 0) {
            cursorPixelY -= 17;
            cursorPixelX += 15;
        } else if ((heldKeys & 8) != 0) {
            cursorPixelY -= moveStep;
            cursorPixelX += moveStep;
        }
        if ((keysPressed & 128) != 0) {
            cursorPixelY += 17;
            cursorPixelX -= 15;
        } else if ((heldKeys & 128) != 0) {
            cursorPixelY += moveStep;
            cursorPixelX -= moveStep;
        }
        if ((keysPressed & 512) != 0) {
            cursorPixelY += 17;
            cursorPixelX += 15;
        } else if ((heldKeys & 512) != 0) {
            cursorPixelY += moveStep;
            cursorPixelX += moveStep;
        }
        if ((keysPressed & 16350) != 0 || (heldKeys & 16350) != 0) {
            // Holding a direction into the edge within one step resets dragX, so the held-key
            // speed restarts after the wrap below.
            if (((heldKeys & 1028) != 0 || (heldKeys & 2) != 0 || (heldKeys & 8) != 0) && cursorPixelY <= moveStep) {
                dragX = 0;
            }
            if (((heldKeys & 2304) != 0 || (heldKeys & 128) != 0 || (heldKeys & 512) != 0) && cursorPixelY >= 117 - moveStep) {
                dragX = 0;
            }
            if (((heldKeys & 4112) != 0 || (heldKeys & 128) != 0 || (heldKeys & 2) != 0) && cursorPixelX <= moveStep) {
                dragX = 0;
            }
            if (((heldKeys & 8256) != 0 || (heldKeys & 512) != 0 || (heldKeys & 8) != 0) && cursorPixelX >= 128 - moveStep) {
                dragX = 0;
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
            handlePointerRelease();
            setViewMode(0);
        }
    }

    /**
     * Walks the cursor 2 px per tick toward the current tile's pixel position plus (7, 8),
     * clamping so it never overshoots. bonusCounts is scratch output for tileToPixel and is
     * refilled every tick.
     */
    static final void stepTowardTarget() {
        if (!moving) {
            return;
        }
        if (isMoveAllowed(selLayer, curRow, curCol) && canMove) {
            idleTicks = 0;
            tileToPixel(selLayer, curRow, curCol, bonusCounts);
            bonusCounts[0] += 7;
            bonusCounts[1] += 8;
            if (cursorPixelX == bonusCounts[0] && cursorPixelY == bonusCounts[1]) {
                moving = false;
                return;
            }

            if (cursorPixelX < bonusCounts[0]) {
                cursorPixelX += 2;
                if (cursorPixelX > bonusCounts[0]) {
                    cursorPixelX = bonusCounts[0];
                }
            } else if (cursorPixelX > bonusCounts[0]) {
                cursorPixelX -= 2;
                if (cursorPixelX < bonusCounts[0]) {
                    cursorPixelX = bonusCounts[0];
                }
            }

            if (cursorPixelY < bonusCounts[1]) {
                cursorPixelY += 2;
                if (cursorPixelY > bonusCounts[1]) {
                    cursorPixelY = bonusCounts[1];
                    return;
                }
            } else if (cursorPixelY > bonusCounts[1]) {
                cursorPixelY -= 2;
                if (cursorPixelY < bonusCounts[1]) {
                    cursorPixelY = bonusCounts[1];
                }
            }
        } else {
            // After 20 ticks without a movable target, the cursor snaps to a reachable cell within
            // 10 px, or movement stops if there is none.
            idleTicks += 1;
            if (idleTicks >= 20) {
                int[] pixel = new int[2], cellRef = new int[3];
                if (canReachWithin(cursorPixelX, cursorPixelY, 10, cellRef)) {
                    tileToPixel(cellRef[0], cellRef[1], cellRef[2], pixel);
                    cursorPixelX = pixel[0] + 7;
                    cursorPixelY = pixel[1] + 8;
                    handlePointerRelease();
                } else {
                    idleTicks = 0;
                    moving = false;
                }
                return;
            }
        }
    }

    /**
     * Mode 0 stops the animation, 1 plays animation 1, and 2 plays 2, or 3 when dragY is exactly
     * 1. shakeX keeps the mode for drawScene and tickCharacterMove.
     */
    public static final void setViewMode(int mode) {
        switch (mode) {
            case 0:
                shakeX = 0;
                currentView.animating = false;
                break;
            case 1:
                shakeX = 1;
                currentView.setAnimation(1, cursorPixelX, cursorPixelY);
                break;
            case 2:
                shakeX = 2;
                if (dragY != 1) {
                    currentView.setAnimation(2, cursorPixelX, cursorPixelY);
                } else {
                    currentView.setAnimation(3, cursorPixelX, cursorPixelY);
                }
                break;
            default:
                break;
        }
    }

    public static final void tickCharacterMove() {
        // Outside modes 1 and 2, the view is reset unless the search phase is in its animation
        // step (backCount 2).
        if (shakeX != 1 && shakeX != 2) {
            if (backCount != 2) {
                setViewMode(0);
            }
            return;
        }
        currentView.update();
        if (!currentView.animating) {
            setViewMode(0);
            return;
        } else {
            // While the animation runs, idle and search counters are held at zero so neither idle
            // snapping nor the search phase starts.
            idleTicks = 0;
            moving = false;
            cheatCounter = 0;
        }
    }

    public static final void updateEdgeFlag() {
        // The cursor sprite is 16 px wide, so from x 113 on it would cross the right edge at 128.
        // Bit 0 marks this; -2 clears only that bit.
        if (cursorPixelX - 1 + 16 >= 128) {
            dragY |= 1;
        } else {
            dragY &= -2;
        }
    }

    public static final void drawScene() {
        int useAlt = 0;
        pushClip();
        setClipRect(0, 10, 128, 107);
        // The alternate view is used in modes 3 and 4 unless disabled, but never in state 11.
        if (gameState != 11 && (gameMode == 3 || gameMode == 4) && !altDisabled) {
            useAlt = 1;
            currentView = altView;
        } else {
            currentView = activeCursor;
        }

        if (shakeX == 2) {
            // Frame 8 is used only when dragY equals 1 exactly.
            if (dragY != 1) {
                currentView.drawFrame(screenGraphics, 0, cursorPixelX, cursorPixelY, 0, 0, 0);
            } else {
                currentView.drawFrame(screenGraphics, 8, cursorPixelX, cursorPixelY, 0, 0, 0);
            }
            currentView.renderAnimation(useAlt, 0);
        } else if (shakeX == 0 || shakeX == 1) {
            if (dragY != 1) {
                currentView.drawFrame(screenGraphics, 0, cursorPixelX, cursorPixelY, 0, 0, 0);
            } else {
                currentView.drawFrame(screenGraphics, 8, cursorPixelX, cursorPixelY, 0, 0, 0);
            }
        }

        popClip();
        return;
    }

    public static final void setCurrentTile(int layer, int row, int col) {
        prevLayer = selLayer;
        prevRow = curRow;
        prevCol = curCol;
        selLayer = layer;
        curRow = row;
        curCol = col;
    }

    public static final void setSelectedTile(int layer, int row, int col) {
        hoverLayer = layer;
        selRow = row;
        selCol = col;
    }

    /**
     * lastClickCell holds the shown minutes and lastClickRow the seconds. E.g. 125000 ms gives
     * 2:05. Modes 2 and 4 count up from 0:00, and mode 3 counts down from 0:15.
     */
    static final void resetTimer() {
        if (gameState != 11) {
            switch (gameMode) {
                case 0:
                    lastClickCell = (int) (timeLimitMillis() / 60000);
                    lastClickRow = (int) (timeLimitMillis() % 60000 / 1000);
                    break;
                case 1:
                    lastClickCell = (int) (elapsedMillis / 60000);
                    lastClickRow = (int) (elapsedMillis % 60000 / 1000);
                    break;
                case 2:
                case 4:
                    lastClickCell = 0;
                    lastClickRow = 0;
                    break;
                case 3:
                    lastClickCell = 0;
                    lastClickRow = 15;
                default:
                    break;
            }
        }
        blinkTick = 0;
    }

    /**
     * Called once per 40 ms frame. deadline collects milliseconds, and each whole 1000 moves the
     * clock one second while keeping the remainder, e.g. 1020 leaves 20.
     */
    static final void tickTimer() {
        // In state 2 the clock and both accumulators freeze when deterministic, or in modes 0 and
        // 2 while dialogShown is false.
        if (gameState == 2 && (deterministic || (gameMode == 0 || gameMode == 2) && !dialogShown)) {
            return;
        }
        if (gameState == 2) {
            switch (gameMode) {
                case 2:
                case 4:
                    // Count up, capped at 99 minutes.
                    if (lastClickCell == 99) {
                        return;
                    }
                    if (deadline >= 1000) {
                        deadline -= 1000;
                        lastClickRow++;
                        if (lastClickRow == 60) {
                            lastClickCell++;
                            lastClickRow = 0;
                        }
                    }
                    break;
                case 0:
                case 1:
                case 3:
                    // Count down.
                    if (deadline >= 1000) {
                        deadline -= 1000;
                        lastClickRow--;
                        // At 0:00 the minutes stay at 0 and the seconds drop to -1.
                        if (lastClickRow < 0 && lastClickCell > 0) {
                            lastClickCell--;
                            lastClickRow = 59;
                        }
                    }
                    checkFinished();
                default:
                    break;
            }
        }
        deadline += 40;
        bestTime += 40;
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
        String text = formatTime(lastClickCell, lastClickRow);
        int xPos = gameMode != 3 ? 54 : 45, baseY = 0, last = text.length() - 1;
        if (gameState != 11) {
            baseY = gameMode != 3 ? 1 : 1;
        }
        pushClip();
        // Repaints the background under the timer box so the previous digits are erased before the
        // new ones are drawn.
        setClipRect(gameMode != 3 ? 30 : 21, 1, gameMode != 3 ? 29 : 29, 7);
        screenGraphics.drawImage(splashImage, 0, 0, 0);
        popClip();

        if (gameState != 11) {
            if (((gameMode != 1) && (gameMode != 0)) || currentScreen == 4) {
                // In mode 3, the warning arrow blinks during the last 10 seconds, switching to a
                // period of 6 at five seconds left.
                if (gameMode == 3 && lastClickCell == 0 && lastClickRow <= 10) {
                    switch (lastClickRow) {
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
                    if (blinkTick % blinkPeriod >= blinkPeriod / 2 && lastClickRow != 0) {
                        arrowSprite.drawFrame(screenGraphics, 5, 62, 63, 0, 0, 0);
                    }
                }
            } else if (lastClickCell == 0 && lastClickRow <= 20) {
                // Blink faster as the remaining time runs out.
                switch (lastClickRow) {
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

                if (blinkTick % blinkPeriod >= blinkPeriod / 2 && lastClickRow != 0) {
                    arrowSprite.drawFrame(screenGraphics, 4, 71, 63, 0, 0, 0);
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
            font.drawString(screenGraphics, (new StringBuffer()).append(text.charAt(idx)).append("").toString(), xPos + 1, baseY, 17);
        }

        blinkTick++;
    }

    /**
     * Runs a four-step idle sequence kept in backCount, using cheatCounter as a millisecond
     * counter (40 per frame). An active hint cancels it and restarts it from step 0.
     */
    public static final void updateSearchPhase() {
        if (hintActive) {
            backCount = 0;
            cheatCounter = 0;
            return;
        }
        switch (backCount) {
            default:
                break;
            case 0:
                // Step 0 waits 2 s, then picks a target just inside the current tile's right and
                // bottom edges.
                if (cheatCounter > 2000) {
                    if (isMoveAllowed(selLayer, curRow, curCol)) {
                        // Find the right and bottom edges of the current tile.
                        int probeX = cursorPixelX, probeY = cursorPixelY;
                        // This loop ends only once findTileAt reports a different cell than the
                        // selected one.
                        do {
                            probeX++;
                            findTileAt(probeX, probeY, penaltyCounts);
                        } while (penaltyCounts[0] == selLayer && penaltyCounts[1] == curRow && penaltyCounts[2] == curCol);
                        probeX--;
                        penaltyCounts[0] = selLayer;
                        penaltyCounts[1] = curRow;
                        penaltyCounts[2] = curCol;
                        do {
                            probeY++;
                            findTileAt(probeX, probeY, penaltyCounts);
                        } while (penaltyCounts[0] == selLayer && penaltyCounts[1] == curRow && penaltyCounts[2] == curCol);
                        probeY--;
                        animFrame = probeX - 1;
                        animDelay = probeY - 1;

                        // If a 16 px sprite at the target would pass x 128, the cursor stays where
                        // it is.
                        if (animFrame + 16 - 1 > 128) {
                            animFrame = cursorPixelX;
                            animDelay = cursorPixelY;
                        }
                    }
                    cheatCounter = 0;
                    backCount++;
                } else {
                    cheatCounter += 40;
                }
                break;
            case 1:
                // Step 1 walks the cursor 2 px per tick, only rightward and downward. It ends on
                // arrival or when the tile can no longer move, then starts animation 4, or 5 when
                // dragY is 1.
                if (!isMoveAllowed(selLayer, curRow, curCol) || cursorPixelX == animFrame && cursorPixelY == animDelay) {

                    if (dragY != 1) {
                        currentView.startAnimation(4, cursorPixelX, cursorPixelY, true);
                    } else {
                        currentView.startAnimation(5, cursorPixelX, cursorPixelY, true);
                    }
                    cheatCounter = 0;
                    animFrame = cursorPixelX;
                    animDelay = cursorPixelY;
                    backCount++;
                    break;
                }

                if (cursorPixelX < animFrame) {
                    cursorPixelX += 2;
                    cursorPixelX = cursorPixelX > animFrame ? animFrame : cursorPixelX;
                }
                if (cursorPixelY < animDelay) {
                    cursorPixelY += 2;
                    cursorPixelY = cursorPixelY > animDelay ? animDelay : cursorPixelY;
                }
                break;
            case 2:
                // Step 2 lets the animation run for 1 s.
                if (cheatCounter > 1000) {
                    // When the edge flag is set, the capture box starts 15 px further left.
                    if ((dragY & 1) != 0) {
                        labelCount = 15;
                        confirmCount = 0;
                    } else {
                        labelCount = 0;
                        confirmCount = 0;
                    }
                    // Capture the background under the cursor.
                    snapshot = Image.createImage(16, 17);
                    tileToPixel(selLayer, curRow, curCol, bonusCounts);
                    Graphics graphics;
                    (graphics = snapshot.getGraphics()).drawImage(splashImage, -(animFrame - labelCount),
                            -(animDelay - confirmCount), 0);

                    if (isValidCell(selLayer, curRow, curCol) && frameImage != null) {
                        graphics.drawImage(frameImage, bonusCounts[0] - (animFrame - labelCount),
                                bonusCounts[1] - (animDelay - confirmCount), 0);
                    }

                    if (hintImage != null) {
                        tileToPixel(hoverLayer, selRow, selCol, bonusCounts);
                        graphics.drawImage(hintImage, bonusCounts[0] - (animFrame - labelCount),
                                bonusCounts[1] - (animDelay - confirmCount), 0);
                    }

                    animStep2 = 0;
                    cheatCounter = 0;
                    backCount++;
                } else {
                    currentView.update();
                    cheatCounter += 40;
                }
                break;
            case 3:
                // Step 3 advances animStep2 by 4 per tick and stops at 128, after 32 ticks.
                if (animStep2 < 128) {
                    animStep2 += 4;
                }
                break;
        }
    }

    public static final void drawSearchPhase() {
        int useAlt = 0;
        pushClip();
        setClipRect(0, 10, 128, 107);
        if ((gameMode == 3 || gameMode == 4) && !altDisabled) {
            useAlt = 1;
            currentView = altView;
        } else {
            currentView = activeCursor;
        }
        switch (backCount) {
            default:
                break;
            // Step 2 draws the running animation, and step 3 draws the standing frame.
            case 2:
                currentView.renderAnimation(useAlt, 0);
                break;
            case 3:
                if (dragY != 1) {
                    currentView.drawFrame(screenGraphics, 0, cursorPixelX, cursorPixelY, 0, 0, 0);
                    break;
                }
                currentView.drawFrame(screenGraphics, 8, cursorPixelX, cursorPixelY, 0, 0, 0);
                break;
        }
        popClip();
    }

    /**
     * Picks at random a tile kind with at least two free tiles and stores its first two tiles in
     * cachedPath. If no kind has a pair, the hint ends instead.
     */
    public static final void pickHintCandidates() {
        matchMode = false;
        // Room for 50 distinct tile kinds. The board is 5 rows by 7 columns per layer.
        int[] ids = new int[50], counts = new int[50],
                picked = new int[50];
        int idCount = 0;

        // Count the free tiles of each kind.
        for (int layer = 0; layer < layerCount; layer++) {
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 7; col++) {
                    int existing;
                    if (tileMap[layer][row][col] != -1 && isMoveAllowed(layer, row, col)) {
                        if ((existing = indexOfNear(ids, idCount, backupCells[layer][row][col])) == -1) {
                            ids[idCount] = backupCells[layer][row][col];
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
            hintTimer = 0;
            hintActive = false;
            cachedPath = null;
            System.gc();
            Thread.yield();
            return;
        } else {
            tileImages = new Image[4];
            int target = picked[Math.abs(random.nextInt()) % pickedCount];
            // Each entry takes five ints: layer, row, col, pixel x, pixel y.
            cachedPath = new int[10];
            int found = 0;
            for (int layer = 0; layer < layerCount; layer++) {
                for (int row = 0; row < 5; row++) {
                    for (int col = 0; col < 7; col++) {
                        if (tileMap[layer][row][col] != -1 && isMoveAllowed(layer, row, col)
                                && sameZone(backupCells[layer][row][col], target)) {
                            int slot = found * 5;
                            cachedPath[slot++] = layer;
                            cachedPath[slot++] = row;
                            cachedPath[slot++] = col;
                            tileToPixel(layer, row, col, bonusCounts);
                            cachedPath[slot++] = bonusCounts[0];
                            cachedPath[slot] = bonusCounts[1];
                            if (++found == 2) {
                                hintCount = 2;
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
     * pickHintCandidates. cachedPath has room for three entries.
     */
    public static final void buildHintList() {
        int layer = 0, out = 0;
        cachedPath = new int[15];
        hintCount = 0;
        for (; layer < layerCount; layer++) {
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 7; col++) {
                    if (tileMap[layer][row][col] != -1
                            && (layer != selLayer || row != curRow || col != curCol)
                            && sameRegion(backupCells[layer][row][col], backupCells[selLayer][curRow][curCol])) {
                        cachedPath[out++] = layer;
                        cachedPath[out++] = row;
                        cachedPath[out++] = col;
                        tileToPixel(layer, row, col, bonusCounts);
                        cachedPath[out++] = bonusCounts[0];
                        cachedPath[out++] = bonusCounts[1];
                        hintCount++;
                    }
                }
            }
        }

        matchMode = true;
        matchPending = true;
        mirrorFlag = true;
        tileImages = new Image[6];
    }

    /**
     * Does nothing in mode 3 or when deterministic. A shown hint lasts 6 s and its buffers are
     * then freed.
     */
    public static final void updateHintTimer() {
        if (gameMode != 3 && !deterministic) {
            if (hintActive) {
                if (hintTimer > 6000) {
                    hintTimer = 0;
                    hintActive = false;
                    cachedPath = null;
                    tileImages = null;
                    System.gc();
                    Thread.yield();
                } else {
                    hintTimer += 40;
                }
                return;
            } else {
                // Outside mode 4, a new hint starts by itself after 10 s, but only while both
                // loadingPaused and dialogShown are set.
                if (gameMode != 4 && loadingPaused && dialogShown) {
                    if (hintTimer > 10000) {
                        dialogShown = true;
                        hintTimer = 0;
                        hintActive = true;
                        mirrorFlag = true;
                        attemptCount++;
                        pickHintCandidates();
                    } else {
                        hintTimer += 40;
                    }
                }
                return;
            }
        } else {
            return;
        }
    }

    private static int gameState;
    private static int lastState;
    private static int currentScreen;
    private static int subState;
    private static int gameMode;
    private static Sprite currentView;
    private static Sprite altView;
    private static Sprite activeCursor;
    public static Sprite font;
    public static Sprite effectSprite;
    private static Sprite arrowSprite;
    private static Image splashImage;
    private static Image frameImage;
    private static Image hintImage;
    private static Image snapshot;
    private static Image[] tileImages;
    private static int curRow;
    private static int curCol;
    private static int selLayer;
    private static int selRow;
    private static int selCol;
    private static int hoverLayer;
    private static int prevRow;
    private static int prevCol;
    private static int prevLayer;
    private static int cursorPixelX;
    private static int cursorPixelY;
    private static int shakeX;
    private static int moveStep;
    private static int dragX;
    private static int dragY;
    private static boolean moving;
    private static boolean canMove;
    private static long idleTicks;
    private static int layerCount;
    private static byte[][][] tileMap;
    private static byte[][][] backupCells;
    private static byte[][][] cellFlags;
    private static byte[][][][] levelData2;
    private static int stageIndex;
    /**
     * Millisecond accumulator for the timer. Only whole seconds are taken out of it.
     */
    private static long deadline = -1L;
    private static int lastClickCell = -1;
    private static int lastClickRow = -1;
    private static boolean dialogShown;
    private static int cheatCounter = 0;
    private static int animFrame = 0;
    private static int animDelay = 0;
    private static int animStep2 = 0;
    private static int backCount = 0;
    private static int labelCount = 0;
    private static int confirmCount = 0;
    /**
     * Hint entries of five ints each: layer, row, col, pixel x, pixel y.
     */
    private static int[] cachedPath;
    private static boolean hintActive = false;
    private static boolean loadingPaused = false;
    private static boolean matchMode = false;
    private static int hintTimer = 0;
    private static int hintCount = 0;
    private static boolean matchPending = false;
    private static boolean menuFlag;
    private static String statusText;
    private static boolean altDisabled;
    private static long elapsedMillis;
    private static boolean[] optionFlags = new boolean[8];
    private static long bestTime;
    private static int attemptCount;
    private static int[] bonusCounts;
    private static int[] penaltyCounts;
    private static Random random;
    static final int[][] directionTable;
    static int comparePivot;
    static int keysPressed;
    static int heldKeys;
    static int blinkPeriod;
    static int blinkTick;
    private static int[][][] regionMap;
    private static boolean deterministic;
    public static Graphics screenGraphics;
    static boolean mirrorFlag;
    private static int clipX;
    private static int clipY;
}
