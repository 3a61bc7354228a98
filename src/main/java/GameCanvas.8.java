import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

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
    private static boolean gameOver;
    private static boolean isHintShown;

    private static Sprite bgSprite;
    private static Sprite cursorTiles;
    private static Sprite altView;
    private static Sprite activeCursor;
    public static Sprite titleFont;
    public static Sprite font;
    private static Sprite backdropSprite;
    public static Sprite boardSprite;
    private static Sprite arrowSprite;
    private static Sprite ballSprite;
    private static Sprite boardLayer;
    private static Sprite frameSprite;

    private static Image cursorImage;
    private static Image highlightImage;
    private static Image splashImage;
    private static Image backBuffer2;
    private static Image[] frameImages;

    private static boolean selAShown = false;
    private static boolean pendingSwap = false;
    private static int selRow;
    private static int selCol;
    private static int cursorY;
    private static int cursorZ;
    private static int pendingState = 0;
    private static int cursorPixelX;
    private static int cursorPixelY;
    private static int shakeX;
    private static int moveStep;
    private static int dragX;
    private static boolean dirtyFlag;
    private static int countdown = 0;
    private static int selectedSlot = 0;

    private static int layerCount;
    private static byte[][][] tileMap;
    private static byte[][][] mapData;
    private static byte[][][] backupCells;
    private static int boardOriginX;

    private static int tickCounter = 0;
    private static long startTime = 0L;
    private static int lastClickCell = -1;
    private static int lastClickRow = -1;
    private static int cheatCounter = 0;
    private static int backCount = 0;
    private static int labelCount = 0;
    private static boolean confirmed = false;
    private static int frameCount2 = 0;
    private static int progressTotal = 0;

    private static int cellWidth;
    private static int cellHeight;
    private static boolean paused;
    private static int hoverX;
    private static int hoverY;
    private static boolean bonusLoaded;
    private static int currentPage;
    private static int doors;
    private static int pendingRow;

    private static int[] cardFlipped = new int[40];
    private static boolean dialogDirty;
    private static boolean[] levelUnlocked = new boolean[40];
    private static boolean[] chapterUnlocked = new boolean[4];

    static final int[] emptyStats = {0, 0, 0, 0};
    static final int[] backgroundModes;

    private static long elapsedMillis2;
    private static int lastWorld;
    private static int attemptCount;
    private static int lastLevel;
    private static int[] bonusCounts;
    private static int[] penaltyCounts;
    private static int nextAction;
    private static int menuIndex;
    private static int pendingPage;
    private static int menuId;
    private static int lastStyle;
    private static int frameCount;
    private static boolean labelsDirty;
    private static boolean exitRequested;
    public static boolean debugMode;
    static boolean soundOn;
    static int comparePivot;
    static int pressedKeys;
    static int keysPressed;
    static int currentKeys;
    static int cooldown;
    static int heldKey;
    static int heldKeys;
    static long lastKeyTime;
    static int fireState;
    static boolean fireHeld;
    static byte[][] levelData;
    static Player player;
    static final String[] labelTexts;

    private static int scoreValue;
    private static int targetScore;
    private static int comboCount;
    private static int moveCount;
    private static int timeLeft;
    private static int timeLimit;
    private static int matchCount;
    private static int hintTimer;
    private static int idleTimer;
    private static boolean hasSaved;
    private static int loadStep;
    private static int lastPhase;
    private static int levelNumber;
    private static int worldNumber;
    private static int bestScore;
    private static int starCount;
    private static int bonusScore;
    private static int totalScore;
    private static String currentLabel;
    private static int frameState;

    private static int hintIndex;
    private static int cursorRow;
    private static int hintDelay;
    private static int cursorCol;
    private static int menuPage;
    private static int lastKeyCode;
    private static boolean isStageDone;
    private static int menuIndex2;
    private static int optionIndex;
    private static int difficulty2;
    private static int[] pathOrder;
    private static int soundOn2;
    private static int[] yPath;
    private static int vibrateOn;
    private static byte cursorState;
    private static int menuLayer;
    private static int cursorX3;
    private static int cursorY3;

    private static int bannerX;
    private static int bannerY;
    private static int bannerWidth;
    private static int bannerHeight;
    private static boolean bounceEnabled;

    private static int offsetX;

    private static boolean deterministic;
    private static boolean allowUndo;

    private static int cursorX2;
    private static int cursorY2;
    static boolean pauseFlag2;
    private static long blinkClock;
    private static boolean pauseFlag;
    static Image backBuffer;
    public static Graphics screenGraphics;
    private static int blinkOffset;
    private static String statusText;
    private static int optionCursor;
    static boolean mirrorFlag;
    private static int dialogId;
    private static int panelHeight;
    private static int clipX;
    private static int clipY;
    private static int cursorMax;
    private static int blinkCounter;
    public static String recordStoreName;
    public static boolean saveRequested;
    public static boolean loadRequested;
    static RecordStore recordStore;
    static byte[] resourceBytes;
    private static int barHeight;
    private static int barWidth;
    private static int barItems;
    private static int introFrames;

    public static final void paintCard() {
        pushClip();
        setClipRect(0, 0, 128, 127);
        // The cached board is copied only when it changed or the layer animation is running.
        if (needsRedraw || boardLayer.playing) {
            screenGraphics.drawImage(splashImage, 0, 0, 0);
            pushClip();
            drawStatus();
            drawTimer();
            popClip();            
        }
        drawBoardOverlay();
        
        if(deterministic && menuPage==0){
        	// Columns 2–3 draw the lifted tile at its saved position plus the slide offset.
        	// Columns 5–6 draw the pause overlay instead.
        	if(cursorCol==2||cursorCol==3){
                bgSprite.drawFrame(screenGraphics, 5, cursorX3+bannerX, cursorY3 + bannerY, 0, 0);
        		drawCursorSprite(cursorX3 +bannerX, cursorY3+bannerY,backupCells[menuIndex2][optionIndex][difficulty2]);
        		pushClip();
        		drawNeighbourTile(menuIndex2, optionIndex, difficulty2, cursorX3+bannerX, cursorY3 + bannerY, 0, 0);
        		drawSideTile(menuIndex2, optionIndex, difficulty2, cursorX3+bannerX, cursorY3 + bannerY, 0, 0);
        		drawOverlapTile(menuIndex2+1, optionIndex, difficulty2, cursorX3, cursorY3+2, 0, 0);        		
        		popClip();
            }else if(cursorCol==5||cursorCol==6){
                drawPauseOverlay();
            }

        }
        

        if (boardLayer.playing) {
            boardLayer.playStep(0, 0);
        } else if (needsRedraw||confirmed) {
            boardLayer.drawAnimFrame(screenGraphics, 22, 64, 63, 0, 0, 0);
        }

        if (frameState == 1) {
            if (deterministic && menuPage == 12 && cursorCol == 1) {
                drawPromptPanel(currentLabel, true,-2);
            } else {
                showMessage(currentLabel);
            }
            // Highlight 6 appears only while moving on pages below 12.
            setHighlight(deterministic && menuPage < 12 ? 6 : -1, 4);
        } else {
            setHighlight(-1, -1);
        }

        popClip();
        needsRedraw = false;
    }

    // takes the selected tile out of the map and redraws the board without it
    public static final void liftCard() {
        // Must run first: tileToPixel and the tileMap access below use the cell it loads.
        loadCurrentCell();
        tileToPixel(menuIndex2,optionIndex,difficulty2,bonusCounts);
        // bonusCounts receives the pixel position in its first two slots.
        cursorX3=bonusCounts[0];
        cursorY3=bonusCounts[1];
        // The tile is saved before the cell is set to -1. dropCard writes it back to the same
        // cell, so the cell indices must not change between the two calls.
        cursorState=tileMap[menuIndex2][optionIndex][difficulty2];
        // -1 marks an empty cell, so the rebuilt board leaves this one out.
        tileMap[menuIndex2][optionIndex][difficulty2]=-1;
        renderTiles(1);
    }

    public static final void dropCard() {
        // Restores the tile saved by liftCard into the cell still held in
        // menuIndex2/optionIndex/difficulty2.
        tileMap[menuIndex2][optionIndex][difficulty2]=cursorState;
        tileToPixel(menuIndex2,optionIndex,difficulty2,bonusCounts);
        animateMove(menuIndex2, optionIndex, difficulty2, bonusCounts[0], bonusCounts[1],-1, -1,-1, -1,-1);
    }

    public static final void checkSlide() {
        // isValidRow is checked before each neighbour access so the index stays inside the row.
        // The sign of bannerWidth points away from the occupied neighbour: +2 when the lower index
        // is taken, -2 when only the higher one is.
        if((isValidRow(difficulty2-1)&&tileMap[menuIndex2][optionIndex][difficulty2 - 1]!=-1)){
            bounceEnabled =true;
            bannerWidth = 2;
        }else if(isValidRow(difficulty2+1)&&tileMap[menuIndex2][optionIndex][difficulty2 + 1]!=-1){
            bounceEnabled =true;
            bannerWidth = -2;
        }else{
            bounceEnabled =false;
            bannerWidth = 2;
        }
        bannerX=0;
        bannerY=0;
        bannerHeight = 0;
    }

    public static final void resetSlide() {
        bannerX=0;
        bannerWidth = 0;
        bannerY=0;
        // Vertical-only motion: horizontal step 0, vertical step -2.
        bannerHeight = -2;
    }    

    public static final void loadCurrentCell() {
        penaltyCounts = cellCoords(pathOrder[menuLayer]);
        menuIndex2=penaltyCounts[0];
        optionIndex=penaltyCounts[1];
        difficulty2=penaltyCounts[2];
    }

    public static final void clearCell() {
    	// -1 in all three indices means no cell is selected.
    	menuIndex2=-1;
        optionIndex=-1;
        difficulty2=-1;
    }

    // redraws the board into the off-screen buffer; mode 1-3 highlight the path, the second path or region tiles
    public static final void renderTiles(int i) {
        Graphics g2 = screenGraphics;
        // Helpers draw through the static screenGraphics, so it is pointed at the off-screen image
        // and restored at the end. Adding an early return would leave later drawing aimed at
        // splashImage.
        screenGraphics = splashImage.getGraphics();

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
                                    if (arrayContains(pathOrder, soundOn2,blockIdx )) {
                                        bgSprite.drawFrame(screenGraphics, 5, pos[0], pos[1], 0, 0);
                                        drawn = true;
                                    }
                                    break;
                                case 2:
                                 	if (arrayContains(yPath, vibrateOn,blockIdx)) {
                                        bgSprite.drawFrame(screenGraphics, 6, pos[0], pos[1], 0, 0);
                                        drawn = true;
                                    }
                                    break;
                                case 3:
                                    if (isInRegion(backupCells[layer][row][col])) {
                                        bgSprite.drawFrame(screenGraphics, 7, pos[0], pos[1], 0, 0);
                                        drawn = true;
                                    }
                                    break;
                            }

                            // Tiles not highlighted by the mode use frame 3 plus their layer.
                            if (!drawn) bgSprite.drawFrame(screenGraphics, 3+layer, pos[0], pos[1], 0, 0);
                            drawCursorSprite(pos[0], pos[1], backupCells[layer][row][col]);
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
    
    public static final void resetLevel() {
        freeImages();
        freeTiles();
        hasSaved = false;
        needsRedraw = true;
        deterministic = false;
        allowUndo =true;
        // Difficulty 13 selects game mode 0. Every other value selects mode 2.
        gameMode=difficulty==13?0:2;
    }

    public static final void loadSplashStep() {
        // One step per call, so loading is spread over frames with the progress bar updated in
        // between.
        switch (loadStep) {
            case 0:
                stopMusic();
                // The splash buffer is released before the preview sprite loads, then recreated in
                // step 2.
                splashImage = null;
                System.gc();
                Thread.yield();
                break;
            case 1:
            	loadLevelBlob("/11", 2);
                frameSprite = new Sprite();
                frameSprite.loadData(resourceBytes, 0);
                frameSprite.loadImage("/preview.png");
                clearLevelBlob();     
                break;
            case 2:
                splashImage = Image.createImage(128, 127);
                // Remembers the slot shown on entry. Going back restores it, and loadMenuStep
                // reloads tiles only when the slot differs.
                cursorY2 = selectedSlot;
                break;
        }
        loadStep++;
        refreshProgress();
    }

    // 0x1000/0x10: up, 0x2000/0x40: down, 0x8000: back, 0x14020: select
    public static final void handleMenuInput() {
        // Until loadStep reaches introFrames, each call does one loading step. The first call
        // after that arms the screen once.
        if (!hasSaved && loadStep < introFrames) {
            loadSplashStep();
        } else if (!hasSaved) {
            setHighlight(6, 0);
            needsRedraw = true;
            hasSaved = true;
        } else if (pauseFlag2) {
            loadMenuStep();
        } else if ((pressedKeys & 0x1000) != 0 || (pressedKeys & 0x10) != 0) {
            selectedSlot--;
            // Slots wrap around within 0–3.
            if (selectedSlot < 0) selectedSlot = 3;
            needsRedraw = true;
        } else if ((pressedKeys & 0x2000) != 0 || (pressedKeys & 0x40) != 0) {
            selectedSlot++;
            if (selectedSlot == 4) selectedSlot = 0;
            needsRedraw = true;
        } else if ((pressedKeys & 0x8000) != 0) {
            frameSprite = null;
            System.gc();
            Thread.yield();
            splashImage = Image.createImage(128, 127);
            gameOver = true;
            isHintShown = true;
            needsRedraw = true;
            dialogId = 31;
            dirtyFlag = true;
            // Back discards the browsed slot and returns to the one the screen opened with.
            selectedSlot = cursorY2;
            setHighlight(-1, -1);
            setSubState(nextAction);
        } else if ((pressedKeys & 0x14020) != 0) {
            // Locked chapters ignore select.
            if (!chapterUnlocked[selectedSlot]) return;
            mirrorFlag = true;
            // Restarts the step counter. pauseFlag2 sends the next calls to loadMenuStep.
            loadStep = 0;
            pauseFlag2 = true;
            dirtyFlag = true;
            setHighlight(-1, -1);
        }
    }

    public static final void paintMenuScreen() {
        if (hasSaved && !pauseFlag2) {
            if (needsRedraw) {
                Graphics g2 = screenGraphics;
                screenGraphics = splashImage.getGraphics();
                backdropSprite.drawAnimFrame(screenGraphics, 3, 64, 63, 0, 0, 0);
                backdropSprite.drawAnimFrame(screenGraphics, 4, 64, 63, 0, 0, 0);
                font.drawString(screenGraphics, getText(155), 64, 44, 17);

                if(!chapterUnlocked[selectedSlot]){
                	arrowSprite.drawFrame(screenGraphics, 15,23, 70, 0, 3);                	
                }else{
                    pushClip();
                    setClipRect(14, 60, 16, 21);
    				drawEmptyCell(14, 60);
                    
                	frameSprite.drawFrame(screenGraphics, 0+selectedSlot, 22, 71, 0, 3);   
                	popClip();
                }
                statusText=getText(156 + selectedSlot);
                               	
                font.drawTextBlock(screenGraphics, statusText, 53, 75, 6);

                screenGraphics = g2;       
                needsRedraw = false;
            }

            screenGraphics.drawImage(splashImage, 0, 0, 0);

            // Must run before the arrows: it sets Sprite.stringWidth, which places the right
            // arrow.
            font.measureString(statusText);
            // 5 on five frames out of six and 4 on the sixth, so the arrows twitch 1 px inward.
            blinkOffset = ((blinkClock % 6) < 5L ? 1 : 0) + 4;

        	arrowSprite.drawFrame(screenGraphics, 9, 50-blinkOffset, 74, 0,Graphics.VCENTER|Graphics.RIGHT);
 			
        	arrowSprite.drawFrame(screenGraphics, 10, 50+Sprite.stringWidth+blinkOffset, 74, 0,Graphics.VCENTER|Graphics.LEFT);
        }
    }

    public static final void loadMenuStep() {
        switch (loadStep) {
            case 0:
                frameSprite = null;
                // Tiles are kept when the chosen slot is the one already loaded.
                if (selectedSlot != cursorY2) cursorTiles = null;
                System.gc();
                Thread.yield();
                break;
            case 1:
                // The shared tile sprite is loaded only once and kept across chapters.
                if (bgSprite == null) {
                    loadResourceIndex("/8");
                    bgSprite = new Sprite();
                    bgSprite.loadData(getResourceData(0), 0);
                    bgSprite.loadImage("/tile.png");
                    clearResources();
                }

                if (selectedSlot != cursorY2) {
                    // One resource index per slot, e.g. slot 2 reads "/6".
                    loadResourceIndex("/" + (4 + selectedSlot));
                    cursorTiles = new Sprite();
                    // emptyStats is all zeros, so entry 0 is used for every slot.
                    cursorTiles.loadData(getResourceData(emptyStats[selectedSlot]), 0);

                    cursorTiles.loadImage("/" + labelTexts[selectedSlot]);
                    clearResources();
                }
                break;
            case 2:
                splashImage = Image.createImage(128, 127);

                gameOver = true;
                isHintShown = true;
                dialogId = 31;
                break;
        }
        loadStep++;
        refreshProgress();
        // Tested with ==, so the counter has to hit introFrames exactly. Steps above 2 only count.
        if (loadStep == introFrames) {
            pauseFlag2 = false;
            needsRedraw = true;
            setSubState(nextAction);
        }
    }

    public static final void renderPendingMessage() {
        renderMessage();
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

            // While exit is pending, the loop only yields and draws no frames. soundOn is cleared
            // on the first pass, so music is stopped once.
            if (exitRequested) {
                if (soundOn) {
                    soundOn = false;
                    stopMusic();
                    debugMode = true;
                }
                continue;
            }

            long frameStart = System.currentTimeMillis();
            if (pauseFlag) {
                pauseFlag = false;
                resetInput();
            }

            blinkClock++;
            updateFrame(screenGraphics);
            repaint();
            serviceRepaints();

            // a few states run at a shorter frame time
            if (gameState == 1 || (gameState == 2 && currentScreen == 1) || gameState == 4 || gameState == 0) {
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

            // Adds a fixed 40 per loop pass, not the measured time. In the 20 ms states it runs
            // ahead of the wall clock, and passes that overrun 40 ms make it fall behind.
            elapsedMillis2 += 40;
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
        GloftPMHJ.midlet.destroyApp(true);
    }

    public final void updateFrame(Graphics g) {
        // Both this and paint() count cooldown down, and each loop pass runs one update and one
        // paint, so it drops by 2 per pass. It never goes below 0.
        cooldown = cooldown > 0 ? cooldown - 1 : cooldown;

        switch (gameState) {        
            case 0:
                loadResourceStage();
                // Loading ends once loadStep passes barItems. The loading image is then freed and
                // the title prompt starts with flipped set to true.
                if (loadStep > barItems) {
                    setGameState(4);
                    setHighlight(-1,5);
                    needsRedraw = true;
                    cursorImage = null;
                    fireHeld = true;
                    flipped = true;
                    System.gc();
                    Thread.yield();
                    return;
                }
                break;
            case 1:
                updateState();
                return;
            case 2:
                updateScreen();
                return;
            case 9:
                updateLevelSelect();
                return;
            case 10:
                updateDragon();
                return;
            case 12:
                updateSplash();
                return;
            case 13:
                updateSelection();
                return;
            case 15:
            	updateDifficulty();              
                break;
        }
    }

    public final void paint(Graphics g) {
        // Auto-repeat: while a key is held, its flag is added to heldKeys every 200 ms and dragX
        // counts the repeats.
        if (heldKey != 0 && System.currentTimeMillis() - lastKeyTime >= 200) {
            heldKeys |= keyToFlag(Math.abs(heldKey));
            lastKeyTime = System.currentTimeMillis();
            dragX++;
        }

        // Second decrement per pass. See updateFrame.
        cooldown = cooldown > 0 ? cooldown - 1 : cooldown;
        // keys newly pressed and newly released since the last frame
        pressedKeys = ~comparePivot & currentKeys;
        keysPressed = comparePivot & ~currentKeys;

        // A release ends auto-repeat. The repeat flags are cleared and that release is not
        // reported as an event.
        if (keysPressed != 0 && heldKeys != 0) {
            heldKeys = 0;
            keysPressed = 0;
        }

        // The snapshot is taken only after both diffs, so a press or release is seen for exactly
        // one frame.
        comparePivot = currentKeys;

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
                        screenGraphics.drawImage(cursorImage, 64, 63, Graphics.HCENTER | Graphics.VCENTER);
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
		                // The up/down choice made on this screen is carried into fireHeld.
		                fireHeld =flipped;
		                setGameState(8);
		                needsRedraw = true;
		                playMusic(7);
		                return;            	
		            }
		            if ((pressedKeys & 0x1000) != 0 || (pressedKeys & 0x10) != 0) {
		                flipped = true;
		            } else if ((pressedKeys & 0x2000) != 0 || (pressedKeys & 0x40) != 0) {
		                flipped = false;
		            }  

                	screenGraphics.drawImage(highlightImage, 0, 0, 0);
                	drawPromptPanel(getText(43),true,-2);
                	break;
                case 5:
                        setClipRect(0, 0, 128, 127);
                        startTime = 0;

                        loadLevelBlob("/1", 0);
                        // Loading and title images are entries 0 and 1 of blob "/1". Each blob is
                        // cleared right after its image is built.
                        cursorImage = Image.createImage(resourceBytes, 0, resourceBytes.length);
                        clearLevelBlob();

                        loadLevelBlob("/1", 1);
                        highlightImage = Image.createImage(resourceBytes, 0, resourceBytes.length);
                        clearLevelBlob();

                        setGameState(0);
                        setHighlight(-1, -1);
                    break;

                case 6:
                    freeImages();
                    freeTiles();
                    bonusLoaded = false;
                    deterministic = false;
                    allowUndo =false;
                    // lastStyle -1 (set when coming from the title) starts the menu at the top.
                    // Otherwise the previous menu and position are restored.
                    if (lastStyle != -1) {
                        menuId = lastStyle;
                        menuIndex = frameCount;
                        pendingPage = -1;
                        frameState = 3;
                    } else {
                        menuId = 0;
                        menuIndex = 0;
                    }
            		
                    boardLayer.playing = false;
                    updateTitle();
                    needsRedraw = true;
                    setGameState(1);
                    break;

                case 7:    
                backBuffer2 = null;
                System.gc();
                Thread.yield();
                needsRedraw = true;
                  stopMusic();
                  setGameState(2);
                  setSubState(5);
                    break;              

                case 8:    
                	 if (pressedKeys != 0) {
                         // Any key leaves the title. The title image is freed and the menu opens
                         // at its first entry.
                         highlightImage = null;
                         System.gc();
                         Thread.yield();
                         frameState = 0;
                         updateTitle();
                         blinkClock = 0;
                         lastStyle = -1;
                         frameCount = -1;
                         setGameState(6);
                         return;
                     }

                     if (needsRedraw) {
                         setHighlight(-1, -1);
                         screenGraphics.drawImage(highlightImage, 0, 0, 0);
                         lastPhase = 0;
                         needsRedraw = false;
                     }

                     // blink the prompt line
                     if ((lastPhase % 6) == 0) {
                         pushClip();
                         setClipRect(0, 92, 128, 7);
                         screenGraphics.setColor(0);
                         screenGraphics.fillRect(0, 92, 128, 7);
                         font.drawString(screenGraphics, getText(45), 64, 92, 1);
                         popClip();
                     }

                     if ((lastPhase % 12) == 0) {
                         pushClip();
                         setClipRect(0, 92, 128, 7);
                         screenGraphics.drawImage(highlightImage, 0, 0, 0);
                         popClip();
                     }

                     lastPhase++;
                    break;                  

                case 9:
                    renderPreview();
                    break      ;

                case 10:
                    updateDragonPlay();
                    break;    
                case 12:
                    renderStats();
                    break            ;
                case 13:
                    renderOptions();
                    break            ;     

                case 14:
                    renderMessage();
                    break         ;   
                case 15:
                    renderVersion();
                    break  ;        
            }

            drawHighlights();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The catch above swallows any exception from state code, so the back buffer is still
        // shown, possibly half drawn.
        g.drawImage(backBuffer, 0, 0, 0);

        // When fireState is 6 or 7 (either sign), a release is delivered right after the frame is
        // shown, so those keys last one frame.
        if (Math.abs(fireState) == 6) {
            keyReleased(6);
        }
        if (Math.abs(fireState) == 7) {
            keyReleased(7);
        }
    }

    static final void updateScreen() {
        // Screen changes requested by setSubState take effect here, one update late.
        if (currentScreen != nextState) {
        	currentScreen = nextState;
        }
        // 0x10000 opens the in-game menu only when idle. Menu 5 is used in mode 2 or while a card
        // is being moved, menu 4 otherwise.
        if ((pressedKeys & 0x10000) != 0 && isIdle()) {
            needsRedraw = true;
            labelsDirty = true;
        	nextAction = currentScreen;
            if(gameMode!=2&&!deterministic){
	            menuId = 4;
            }else{
	            menuId = 5;
            }
        	menuIndex = 16;
            pendingPage = -1;            	
            
            buildMenuLabels();
            setSubState(6);
            return;
        }

        // Back opens menu 6 only from screen 1, outside mode 3, and when nothing is being moved or
        // paused.
        if ((pressedKeys & 0x8000) != 0 && currentScreen == 1 && gameMode!= 3 && currentScreen!=14 && !deterministic && !paused) {
            buildMenuLabels();

            needsRedraw = true;
            labelsDirty = true;
        	nextAction = currentScreen;

            menuId = 6;
        	menuIndex = 23;
            pendingPage = -1;       
        	
            setSubState(9);
            return;
        }

        switch (currentScreen) {
            case 0:
                stepAnimation();
                break;
            case 1:
                updateGame2();
                break ;
            case 2:
                updateGame();
                break;
            case 3:
                handleInput();
                break;
            case 4:
                updateTransition();
                break           ;
            case 5:
                advanceLoading();
                break            ;
            case 6:
                handleInput2();
                break            ;
            case 7:
            	updateTimer();
	            break        ;
            case 8:
	            advanceTurn2();
	            break         ;
            case 9:
                dispatchPending();
                break        ;
            case 10:
            	handleCommand();
	            break     ;
            case 12:
                handleBack();
                break      ;
            case 13:
                handleSelect();
                break    ;
            case 14:
                processFrame();
                break       ;
            case 15:
                handleMenuInput();
	            break     ;
            case 16:
                renderPendingMessage();
                break            ;
        }

        if (currentScreen == 1 && !arrowSprite.playing) {
            tickCounter++;
            // About 1 s at the 20 ms frame time screen 1 uses. Counting only runs while the arrow
            // animation is not playing.
            if (tickCounter >= 50) {
                tickCounter = 0;
                arrowSprite.startAnimation(0, 128, 127);
            }
        }
    }
    
    public static final void renderScreen() {
    	// updateScreen copies nextState into currentScreen before it dispatches. A sub-state
    	// change made during an update is therefore not painted until the next update applies it.
    	if(gameState != 2||nextState != currentScreen) return;
    	
    	if (gameOver) {
            selAShown = false;
            pendingSwap = false;
            rebuildBoard();
            pendingState = countPairCombinations();
        }
        // Draws the frame into the off-screen splash once, then clears the flag.
        if (isHintShown) {
        	Graphics g2 = screenGraphics;
        	screenGraphics = splashImage.getGraphics();
            loadInterface();
        	drawMenuFrame();
            unloadInterface();
            screenGraphics = g2;
            isHintShown = false;
        }
        switch (currentScreen) {
            case 0:
                paintTiles();
                break;
            case 1:
                paintFrame();
	            break;
            case 2:
                paintOverlay();
                break;
            case 3:
                paintDialog();
                break;
            case 4:
                paintTransition();
	            break;
            case 5:
                returnToMenu();
                break;
            case 6:
            	drawSplash();
	            break ;
            case 7:
                paintBoard();
                break;
            case 8:
                paintCells();
                break;
            case 9:
                paintOverlay2();
                break;
            case 10:
                paintTitle();
                break;
            case 12:
                paintStatus();
                break;
            case 13:
                paintPrompt();
                break;
            case 14:
                paintCard();
                break;
            case 15:
                paintMenuScreen();
                break;
        }
        
		// Screen 1 overlay: the search phase draws for backCount 2 or 3, the pause overlay
		// otherwise.
		if(currentScreen==1&&!paused){
            if (backCount == 2|| backCount == 3) {
                drawSearchPhase();
            } else {
                drawPauseOverlay();
            }
        }
        if(dialogId!=0){
            drawStatus();
            drawTimer();
        }

        if (isIdle()) {
        	if(currentScreen!=12&&currentScreen!=13&&currentScreen!=3&&currentScreen!=4){
        		drawTimer();        		
        	}
        	arrowSprite.drawFrame(screenGraphics, 13, 117, 120, 0, 0);
        }
        // gameOver forces one board rebuild and pair count on the first render after it is set,
        // then is cleared here.
        gameOver = false;
        needsRedraw = false;
    }

    public static final void loadBallAssets() {
        switch (loadStep) {
            case 0:
            	countdown=doors;
            	// 8 levels per page, e.g. countdown 13 gives page 1.
            	currentPage=countdown/8;
                // skip ahead when the next level on the same page is unlocked but not yet played
                if(doors<31&&doors+1!=(currentPage+1)*8&&cardFlipped[doors]==1 && levelUnlocked[doors+1] && cardFlipped[doors+1]==0){
                	countdown++;
                }
                needsRedraw = true;
                break;
            case 1:
                loadResourceIndex("/11");
                ballSprite = new Sprite();
                ballSprite.loadData(getResourceData(1), 0);
                ballSprite.loadImage("/ball.png");
                break;
            case 2:
                // Step 2 clears the index that step 1 loaded, so the two must keep this order.
                clearResources();
                splashImage = Image.createImage(128, 127);

                initLevelSelect(0, 31);
                // dialogDirty forces isStageDone back to false after the level select is built.
                if (dialogDirty) isStageDone = false;
                break;
        }

        loadStep++;
        refreshProgress();
    }

}
