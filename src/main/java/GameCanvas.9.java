import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
        implements Runnable, GameListener, CommandListener, PlayerListener {

    static GameCanvas instance;

    private static int gameState; // etat de jeu : ecran actif

    private static boolean needsRedraw;

    private static Sprite bgSprite;
    private static Sprite cursorTiles;
    public static Sprite titleFont;
    public static Sprite font;
    private static Sprite backdropSprite;
    public static Sprite sharedSprite;
    private static Sprite arrowSprite;
    private static Sprite ballSprite;
    private static Sprite backdropSprite2;
    private static Sprite overlaySprite;
    private static Sprite frameSprite;
    private static Sprite panelSprite;

    private static Image backImage;
    private static Image splashImage;
    private static Image[] images;

    private static int countdown = 0;

    private static int selectedSlot = 0;
    private static int backgroundIndex;
    private static int layerCount;
    private static byte[][][] tileMap;
    private static byte[][][] backupCells;

    private static int[] levelTileCounts;
    private static byte[][][][] levelData2;
    private static int[] levelIds;

    private static long startTime = 0;

    private static int hoverX, hoverY, hoverZ;

    private static long[] bestTimes = new long[2];

    private static int levelPage;
    private static int doors;

    private static int[] cardFlipped = new int[40];
    private static long[] bestTimes2 = new long[40];
    private static String hintText;

    private static boolean dialogDirty;

    private static String dialogText;

    private static boolean[] levelUnlocked = new boolean[40];

    private static boolean[] 
              flags = new boolean[8],
              chapterUnlocked = new boolean[4];

    
    static final int[] emptyStats = { 0, 0, 0, 0 };
    private static long bestTime;
    private static int movesLeft;
    private static int lastWorld;
    private static int attemptCount;

    
    private static Random random;
    
    private static int lastStyle, frameCount;

    static final int[][] directionTable;
    
    static int pressedKeys;
    
    private static boolean hasSaved;
    
    // chargement
    private static int loadStep;
    
    private static int frameState;
    
    private static int keyRepeatCount;
    private static int activePlayer;
    
    private static int cursorRow,cursorCol;
    private static int menuPage;
    
    
    private static int menuIndex2;
    private static int optionIndex;
   
    private static int difficulty2;

    private static boolean isStageDone;
    
    private static int soundOn2;
    
    private static int vibrateOn;

    private static int menuCursor;
    private static int menuOffset;
    private static int menuCount;
    
    private static boolean deterministic;

    
    private static int cursorX2;
    private static long blinkClock;
    private static boolean pauseFlag;
        
    public static Graphics screenGraphics; // graphiques de rendu
    
    private static int cursorRegion;
    
    private static int blinkOffset;
    
    private static String statusText,emptyText;
    
    public static boolean needsReload;
    static boolean introDone;
    
    private static int optionCursor;
    
    private static int clipX, clipY;
    
    private static int debugLast;
    
    static byte[] resourceBytes;
 
    private static int barX;

    private static int introFrames;

    

    public static final void updateLevelSelect()
    {


        if ( (!hasSaved) && (loadStep < introFrames) )
            runLevelPageLoad();
        else if ( !hasSaved )
        {
            needsRedraw = true;
            hasSaved = true;
            if ( dialogDirty )
            {
                prepareScroll(dialogText);
                return;
            }
        }
        else if ( dialogDirty )
            updateMenu();
        else {

            setHighlight(1, 5);
            if ( ( pressedKeys & 0x404 ) != 0)
            {
                  // Each page holds 8 levels, so selection wraps within the page. For example, on
                  // page 2 moving back from 16 goes to 23.
                  if (countdown == levelPage * 8)
                    countdown = ((levelPage + 1) * 8) - 1;
                  else
                    --countdown;
                  needsRedraw = true;
            }
            else if ( ( pressedKeys & 0x900 ) != 0)
            {
                  if (countdown == (((levelPage + 1) * 8) - 1))
                    countdown = levelPage * 8;
                  else
                    ++countdown;
                  needsRedraw = true;
            }
            else if ( ( pressedKeys & 0x1010 ) != 0)
            {
                  // The 4 pages wrap around, and changing page puts the cursor on that page's
                  // first level.
                  --levelPage;
                  if (levelPage < 0)
                    levelPage = 3;
                  countdown = levelPage * 8;
                  needsRedraw = true;
            }
            else if ( ( pressedKeys & 0x2040 ) != 0)
            {
                 levelPage++;
                 if (levelPage == 4)
                   levelPage = 0;
                 countdown = levelPage * 8;
                 needsRedraw = true;
            }
            else if ( ( pressedKeys & 0x8000 ) != 0)
            {
                          // Dropping these references and calling System.gc() before the state
                          // change lets the next screen's loads reuse the memory. Afterwards
                          // levelData2, levelTileCounts and levelIds must not be read until
                          // runLevelSelectLoad reloads them.
                          levelData2 = null;
                          levelTileCounts = null;
                          levelIds = null;
                          ballSprite = null;
                          splashImage = null;
                          System.gc();
                          // yield gives the collector and other threads a chance to run before the
                          // next screen starts loading.
                          Thread.yield();
                          lastStyle = 1;
                          frameCount = 7;
                          setGameState(6);
                          setHighlight(-1, -1);
            }
            else if ( ( pressedKeys & 0x14020 ) != 0)
            {
                if (!levelUnlocked[countdown])
                        return;
  
                layerCount = levelTileCounts[countdown];
                
                // The grid must be copied into tileMap here, before the level tables are set to
                // null a few lines below; after that they are unavailable until the select screen
                // runs its load steps again.
                copyGrid(levelData2[countdown], layerCount, 5, 7, tileMap);
                
				doors = countdown;
                
                
                  levelData2 = null;
                  levelTileCounts = null;
                  levelIds = null;
                  ballSprite = null;
                  splashImage = null;
                  System.gc();
                  Thread.yield();

                // The first level of a page (index 0, 8, 16 or 24) with no recorded value in
                // cardFlipped first goes through state 10 with page hint text 143 + levelPage.
                // Clearing hasSaved makes that state run its load steps from the start.
                if ( (countdown % 8 == 0) && (cardFlipped[countdown] == 0) )
                {
                        hasSaved = false;

                        hintText = getText(143 + levelPage);

                        prepareScroll(hintText);

                        setGameState(10);
                }
                else
                        setGameState(7);//lancement de l'etat de jeu niveau
 
                 setHighlight(-1, -1);
            }
        }
    }

    public static final void renderPreview()
    {
          if (gameState != 9)
                return;
          if (!hasSaved)
                return;


          // The static part is drawn into splashImage only when needsRedraw is set. screenGraphics
          // is switched to the image's Graphics for the duration, so every helper drawing through
          // screenGraphics lands in the image. It must be restored afterwards.
          if (needsRedraw)
          {
               // The previous Graphics is saved so it can be restored after drawing into the
               // off-screen image.
               Graphics g_old = screenGraphics;

               screenGraphics = splashImage.getGraphics();
               
               screenGraphics.setColor(0);
               screenGraphics.fillRect(0, 0, 128, 127);

               ballSprite.drawFrameFull(screenGraphics, 0, 64, 63, 0, 0, 0);

               backdropSprite.drawFrameFull(screenGraphics, 7, 64, 63, 0, 0, 0);
                   
               font.drawText(screenGraphics, getText(95), 64, 1, Graphics.TOP | Graphics.HCENTER);
               
               arrowSprite.drawFrame(screenGraphics, 9, 3, 22, 0, Graphics.TOP | Graphics.LEFT);
               arrowSprite.drawFrame(screenGraphics, 10, 118, 22, 0, Graphics.TOP | Graphics.LEFT);
               arrowSprite.drawFrame(screenGraphics, 8, 21, 59, 0, Graphics.BOTTOM | Graphics.LEFT);
               arrowSprite.drawFrame(screenGraphics, 11, 21, 107, 0, Graphics.TOP | Graphics.LEFT);
               
               
               font.drawWrapped(screenGraphics, buildLevelInfo(), 51, 67, Graphics.TOP | Graphics.LEFT);
                   
               final String s = getText(222) + " " + countFilledColumns(levelPage) + "/" + 8;
               font.drawWrapped(screenGraphics, s, 119, 43, Graphics.TOP | Graphics.RIGHT);


               if (!levelUnlocked[countdown])//niveau verrouille
               {
                       arrowSprite.drawFrame(screenGraphics, 15, 18, 78, 0, 0 );
               }
               else
               {
                       drawLevelTiles(11, 78);
               }

               screenGraphics = g_old;
               needsRedraw = false;
          }
          screenGraphics.drawImage(splashImage, 0, 0, 0);

          // The page frame shows for 2 ticks out of every 4 of blinkClock, which makes it blink.
          if ( (blinkClock % 4) < 2 )
                ballSprite.drawFrameFull(screenGraphics, levelPage + 1, 64, 63, 0, 0, 0 );
          else
                ballSprite.drawFrameFull(screenGraphics, 0, 64, 63, 0, 0, 0 );
       
          if (dialogDirty)
                paintHint();
    }

    public static final void drawLevelTiles(int dx, int dy)
    {
          // The level preview for index 16 or 42 is drawn one pixel further right.
          boolean darkVariant = (countdown != 16) && (countdown != 42) ? false : true;

          for ( int z = 0; z < levelTileCounts[countdown]; z++ )
          {
                int dx2 = dx + (z * 0) + (darkVariant ? 1 : 0);

                // chaque couche est decalee de 2 pixels vers le haut
                int dy2 = dy - (z * 2) + 0;

                int cx = dx2;
                int cy = dy2;

                // The outer index x steps the screen row by 5 pixels and the inner index y steps
                // the column by 4 pixels. For example, cell z=1, x=2, y=3 is drawn at (dx+12,
                // dy-2+10) before its own offset.
                for (int x = 0; x < 5; x++)
                {
                     int last_cx = cx;

                     for (int y = 0; y < 7; y++)
                     {
                            // Cell values 0 to 3 pick a sub-offset of +2 in x and/or +3 in y. Any
                            // other value leaves the cell empty.
                            switch (levelData2[countdown][z][x][y])
                            {
                                  case 0 :
                                        arrowSprite.drawFrame(screenGraphics, 12, cx, cy , 0, 0);
                                        break;
                                  case 1 :
                                        arrowSprite.drawFrame(screenGraphics, 12, cx + 2, cy , 0, 0);//plus 2 a cx
                                        break;
                                  case 2 :
                                        arrowSprite.drawFrame(screenGraphics, 12, cx, cy + 3 , 0, 0);
                                        break;
                                  case 3 :
                                        arrowSprite.drawFrame(screenGraphics, 12, cx + 2, cy + 3 , 0, 0);
                                        break;
                                  default :
                                        break;
                            }
                           cx += 4;
                  }
                  cy += 5;
                  cx = last_cx;
            }
          }
    }


    public static final String buildLevelInfo()
    {
           String info;

          info = getText( levelIds[countdown] );

           info += "\n" + formatMessage(getText( 98 ), countNonEmpty(levelData2[countdown], levelTileCounts[countdown]) + "", "", "", "", "");
           info += "\n" + formatMessage( getText( 99 ), levelTitle(countdown), "", "", "", "" );
           
           // A stored value of 0 is shown as "N/A".
           info += "\n" + formatMessage( getText( 100 ), (cardFlipped[countdown] == 0 ? "N/A" : (cardFlipped[countdown] + "")), "", "", "", "" );
           info += "\n" + formatMessage( getText( 101 ), (bestTimes2[countdown] == 0 ? "N/A" : formatTime(bestTimes2[countdown])), "", "", "", "" );

           return info;
    }
    
    public static final void runLevelSelectLoad()
    {
            switch (loadStep)
            {
                 case 1:
                     // bgSprite is loaded only if absent, so it can survive between screens, while
                     // frameSprite is always reloaded.
                     if (bgSprite == null)
                     {
                          loadLevelBlob("/8", 0 );
                          bgSprite = new Sprite();
                          bgSprite.load(resourceBytes, 0);
                          bgSprite.loadImage("/tile.png");
                          clearLevelBlob();
                     }
                    
                     loadLevelBlob("/11", 2 );
                     frameSprite = new Sprite();
                     frameSprite.load(resourceBytes, 0);
                     frameSprite.loadImage("/preview.png");
                     clearLevelBlob();
                     break;
                  case 2:
                     // This loads all 40 levels, indices 0 to 39, which every table lookup on
                     // countdown in these screens relies on.
                     loadLevelRange(0, 39);
                    
                     splashImage = Image.createImage(128, 127 );

                     // This restores the cursors saved by updateSelection on the last confirm.
                     selectedSlot = hoverY;
                     backgroundIndex = hoverZ;
                     cursorRegion = 0;
                    
                     // If the last chosen level has value 1 in cardFlipped, and the next one is
                     // unlocked with no value yet, the cursor moves on to that next level. The
                     // bound of 31 keeps hoverX + 1 inside the tables.
                     if ( (hoverX != -1) && (hoverX < 31) )
                     {
                            if (cardFlipped[hoverX] == 1)
                                  if (levelUnlocked[hoverX + 1])
                                          if (cardFlipped[hoverX + 1] == 0)
                                                  hoverX++;
                     }

                     // countdown may be -1 here, meaning the random choice, when that was the
                     // saved selection.
                     countdown = hoverX;
                     
                     // Saved choices that are no longer unlocked fall back to entry 0.
                     if (!flags[1])
                           backgroundIndex = 0;
                    
                     if (!chapterUnlocked[1])
                           selectedSlot = 0;
                     
                     if (dialogDirty)
                           isStageDone = false;

                     break;
                   default:
                     break;
             }
            // Each call runs one load step and advances it, so loading is spread over several
            // frames until loadStep reaches introFrames.
            loadStep++;
            refreshProgress();
    }

    public static final void updateSelection()
    {
          // needsReload stays true while loading steps run and is cleared once the screen takes
          // input.
          needsReload = true;

          if ( (!hasSaved) && (loadStep < introFrames) )
                runLevelSelectLoad();
          else if (!hasSaved)
          {
              hasSaved = true;
              if (dialogDirty)
              {
                        prepareScroll(dialogText);
                        return;
              }
          }
          else
          {
               needsReload = false;
               
               if (dialogDirty)
                   updateMenu();
               else
                   {
                        setHighlight(1, 5);
                        if ( ( (pressedKeys & 0x400) != 0) || ((pressedKeys & 4) != 0) )
                        {
                          // cursorRegion only takes the values 0 and 1, for the two selectable
                          // rows.
                          cursorRegion--;
                          if (cursorRegion < 0)
                                cursorRegion = 1;
                          needsRedraw = true;
                        }
                        else if ( ( (pressedKeys & 0x800) != 0) || ( (pressedKeys & 0x100) != 0) )
                        {
                               cursorRegion++;
                               if (cursorRegion == 2)
                                        cursorRegion = 0;
                               needsRedraw = true;
                        }
                        else if ( ( (pressedKeys & 0x1000) != 0) || ( (pressedKeys & 0x10) != 0) )
                        {
                               switch (cursorRegion)
                               {
                                  case 0 :
                                        // selectedSlot cycles through -1 to 3 and countdown
                                        // through -1 to 39, where -1 is the random choice.
                                        selectedSlot--;
                                        if (selectedSlot < -1)
                                                selectedSlot = 3;
                                        break;
                                  case 1 :
                                        countdown--;
                                        if (countdown < -1)
                                                countdown = 39;
                                        break;
                                   default :
                                        break;
                               }
                               needsRedraw = true;
                        }
                        else if ( ( (pressedKeys & 0x2000 ) != 0) || ( (pressedKeys & 0x40 ) != 0) )
                        {
                               switch (cursorRegion)
                               {
                                  case 0 :
                                        selectedSlot++;
                                        if (selectedSlot == 4)
                                                selectedSlot = -1;
                                         break;
                                   case 1 :
                                        countdown++;
                                        if (countdown == 40)
                                                countdown = -1;
                                         break;
                                    default :
                                        break;
                                }
                                needsRedraw = true;
                         }
                         else if ( ( pressedKeys & 0x8000) != 0 )
                         {
                                levelData2 = null;
                                levelTileCounts = null;
                                levelIds = null;
                                frameSprite = null;
                                splashImage = null;
                                System.gc();
                                Thread.yield();
                                setGameState( 6 );
                                setHighlight(-1, -1);
                         }
                         else if ( ( pressedKeys & (0x20 | 0x4000 | 0x10000 ) ) != 0 )
                         {
                             // Any locked choice cancels the confirm. A value of -1 means random
                             // and is not checked here.
                             if ( ( (countdown != -1) && !levelUnlocked[countdown])  || ( (backgroundIndex != -1) && !flags[backgroundIndex]) || ( (selectedSlot != -1) && !chapterUnlocked[selectedSlot]) )
                                  return;
                             
                             // The choices are stored before any -1 is resolved, so on the next
                             // visit the screen still shows "random" rather than the level that
                             // was drawn.
                             hoverX = countdown;
                             hoverY = selectedSlot;
                             hoverZ = backgroundIndex;
                             
                             // -1 : choix aleatoire parmi les elements debloques
                             if (countdown == -1)
                             {
                                   // This loops until an unlocked entry is drawn, so at least one
                                   // entry of each table must be unlocked or this never ends.
                                   do
                                        countdown = Math.abs(random.nextInt()) % 40;
                                   while (!levelUnlocked[countdown]);
                             }
                             if (backgroundIndex == -1)
                             {
                                   do
                                        backgroundIndex = Math.abs(random.nextInt()) % 8;
                                   while (!flags[backgroundIndex]);
                             }
                             if (selectedSlot == -1)
                             {
                                   do
                                        selectedSlot = Math.abs(random.nextInt()) % 4;
                                   while (!chapterUnlocked[selectedSlot]);
                             }

                             // Copied into tileMap before the level tables are released below,
                             // because nothing here reads them again once they are null.
                             layerCount = levelTileCounts[countdown];
                             copyGrid(levelData2[countdown], layerCount, 5, 7, tileMap);
                             

                                levelData2 = null;
                                levelTileCounts = null;
                                levelIds = null;
                                frameSprite = null;
                                splashImage = null;
                                System.gc();
                                Thread.yield();
                                
                                setGameState(7);//on va en niveau
                                setHighlight(-1, -1);

                           }
                         }
        			   }
    }

    public static final void renderOptions()
    {
            int selX;

            if ( (gameState != 13) || (!hasSaved) )
                    return;

            if (needsRedraw)
            {
                Graphics g_old = screenGraphics;

                screenGraphics = splashImage.getGraphics();

                backdropSprite.drawFrameFull(screenGraphics, 5, 64, 63, 0, 0, 0);
                selX = 0;

                // The highlight band is 9 pixels tall and centred on row y=40 or y=87, depending
                // on the focused row.
                switch (cursorRegion)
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

                backdropSprite.drawFrameFull(screenGraphics, 6, 64, 67, 0, 0, 0);

                font.drawText(screenGraphics, getText(151), 64, 57, Graphics.TOP | Graphics.HCENTER);

                if (countdown == -1)
                {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(6, 74, 30, 30);

                        arrowSprite.drawFrame(screenGraphics, 6, 15, 78, 0, Graphics.TOP | Graphics.LEFT );
                        emptyText = getText(223);
                        font.drawText(screenGraphics, emptyText, 67, 84, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                      font.drawWrapped(screenGraphics, buildLevelInfo(), 55, 68, Graphics.TOP | Graphics.LEFT);

                      if (!levelUnlocked[countdown])//niveau verrouille
                      {
                            arrowSprite.drawFrame(screenGraphics, 15, 15, 80, 0, 0 );
                      }
                      else
                      {
                            drawLevelTiles(7, 80);
                      }
                }

                font.drawText(screenGraphics, getText(153), 64, 19, Graphics.TOP | Graphics.HCENTER);

                if (selectedSlot == -1)
                {
                       screenGraphics.setColor(0);
                       screenGraphics.fillRect(11, 30, 16, 21);

                       arrowSprite.drawFrame(screenGraphics, 7, 19, 40, 0, 3 );
                       statusText = getText(223);//Random
                }
                else
                {
                    if (!chapterUnlocked[selectedSlot])
                         arrowSprite.drawFrame(screenGraphics, 15, 19, 40, 0, 3 );
                    else
                    {
                        // The chapter picture is clipped to the 16x21 cell, and the clip is
                        // restored afterwards.
                        pushClip();

                        // Slot 3 is drawn one pixel further left than the other slots.
                        selX = selectedSlot == 3 ? 1 : 0;
                   
                        setClipRect(11, 30, 16, 21);
                        drawEmptyCell(11, 30);
                        frameSprite.drawFrame(screenGraphics, 0 + selectedSlot, 19 - selX, 40, 0, 3 );
                        popClip();
                    }

                    statusText = getText(156 + selectedSlot);
                }
                
                font.drawWrapped(screenGraphics, statusText, 53, 40, 6);
                
                screenGraphics = g_old;
                needsRedraw = false;
                needsRedraw = false;
            }

             screenGraphics.drawImage(splashImage, 0, 0, 0);
             // statusText is kept from the last redraw, so it stays valid on frames that only blit
             // the cached image.
             font.setText(statusText);

            // The arrows of the focused row sit one pixel further out for 5 ticks of every 6,
            // which makes them pulse.
            if (cursorRegion == 0)
              blinkOffset = ( (blinkClock % 6) < 5 ? 1 : 0) + 4;
            else blinkOffset = 4;
            arrowSprite.drawFrame(screenGraphics, 9, 50 - blinkOffset - 1, 40, 0, Graphics.VCENTER | Graphics.RIGHT);//fleche gauche
            arrowSprite.drawFrame(screenGraphics, 10, 50 + Sprite.width + blinkOffset + 2, 40, 0, Graphics.VCENTER | Graphics.LEFT );
            if (cursorRegion == 1)
              blinkOffset = ( (blinkClock % 6) < 5 ? 1 : 0) + 2;
            else blinkOffset = 2;
            arrowSprite.drawFrame(screenGraphics, 9, 50 - blinkOffset + 2 - 6, 87, 0, Graphics.VCENTER | Graphics.RIGHT);//fleche gauche
            arrowSprite.drawFrame(screenGraphics, 10, 114 + blinkOffset, 87, 0, Graphics.VCENTER | Graphics.LEFT );

            if (dialogDirty)
                    paintHint();
    }

  
    
    //****************** intro dragon ingame **************
    
    public static final void runIntroLoad()
    {
          switch (loadStep)
          {
            // Step 0 re-arms introDone so the hint shows again on each visit.
            case 0:
            	introDone = true;
                break;
            case 1:
              loadLevelBlob("/13", 0 );
              backdropSprite2 = new Sprite();
              backdropSprite2.load(resourceBytes, 0);
              backdropSprite2.loadImage("/dragon.png");
              backdropSprite2.place(0, 64, 63, true);
              clearLevelBlob();
              break;
             default:
              break;
           }
            loadStep++;
            refreshProgress();
    }

    public static final void updateDragon()
    {
            if ( (!hasSaved) && (loadStep < introFrames) )
                 runIntroLoad();
            else if (!hasSaved)
                 hasSaved = true;
            else
            {
               setHighlight(-1, 4);
               backdropSprite2.update();

                if ( ( (pressedKeys & 0x10000) != 0) || ( (pressedKeys & 0x4000) != 0) || ( (pressedKeys & 0x20) != 0) )
                {
                  // The first confirm press only clears introDone, which stops updateDragonPlay
                  // from showing the hint. A second press leaves the screen.
                  if (introDone)
                       introDone = false;
                  else
                  {
                      backdropSprite2 = null;
                      System.gc();
                      Thread.yield();

                    // Finishing the last level of a page (index 7, 15, 23 or 31) with no recorded
                    // value saves progress. It then returns to state 9 with hasSaved cleared, so
                    // the select screen reloads. Every other case goes straight to the level.
                    if ( (countdown % 8 == 7) && (cardFlipped[countdown] == 0) )
                     {
                        updateLevelProgress();
                        requestSave();
                        hasSaved = false;
                        setHighlight(-1, -1);
                        setGameState(9);
                    }
                    else
                    {
				setHighlight(-1, -1);
				setGameState(7);//on va en niveau

                    }
                  }
                }
                moveSelection();
           }
    }
    
    public static final void updateDragonPlay()
    {
            if (gameState != 10)
                   return;

            if (!hasSaved)
                   return;

            // Once the dragon animation ends, it is held on the frame for the current page, and
            // the hint is shown while introDone is set.
            if (backdropSprite2.finished)//quand l'anim du dragon est finie
            {
                   clearScreen();
                   backdropSprite2.setFrame(levelPage, 0);
         
                   if (introDone)
                          showHint(hintText);
            }
    }

    public static final void updateSplash()
    {
           setHighlight(1, -1);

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
                backdropSprite.drawFrameFull(screenGraphics, 0, 64, 63, 0, 0, 0);

                titleFont.drawText(screenGraphics, getText(2), 64, 7, Graphics.TOP | Graphics.HCENTER);
                int offset = 0;
                font.drawText(screenGraphics, getText(168), 15, 32, Graphics.TOP | Graphics.LEFT);
                font.drawText(screenGraphics, formatTime(bestTime), 113, 32, Graphics.TOP | Graphics.RIGHT);
                   
                font.drawText(screenGraphics, getText(169), 15, 32 + 11, Graphics.TOP | Graphics.LEFT);
                font.drawText(screenGraphics, movesLeft + "", 113, 32 + 11, Graphics.TOP | Graphics.RIGHT);
                    
                font.drawText(screenGraphics, getText(170), 15, (32 + 11) + 11, Graphics.TOP | Graphics.LEFT);
                font.drawText(screenGraphics, lastWorld + "", 113, (32 + 11) + 11, Graphics.TOP | Graphics.RIGHT);
                      
                font.drawText(screenGraphics, getText(171), 15, 32 + (11 * 3), Graphics.TOP | Graphics.LEFT);
                font.drawText(screenGraphics, attemptCount + "", 113, 32 + (11 * 3), Graphics.TOP | Graphics.RIGHT);

                // The percentage is guarded against a zero divisor. For example, 12 out of 40
                // shows "30%".
                String str = (movesLeft == 0 ? 0 : lastWorld * 100 / movesLeft) + "%";
                    
                font.drawText(screenGraphics, getText(172), 15, 32 + (11 * 4), Graphics.TOP | Graphics.LEFT);//pourcentage de completion
                font.drawText(screenGraphics, str, 113, 32 + (11 * 4), Graphics.TOP | Graphics.RIGHT);
                    
                   
                font.drawText(screenGraphics, getText(173), 15, 32 + (11 * 5), Graphics.TOP | Graphics.LEFT);
                font.drawText(screenGraphics, ratingText(computeRating()), 113, 32 + (11 * 5), Graphics.TOP | Graphics.RIGHT);
                    
                    
                needsRedraw = false;
            }
    }

    public static final int computeRating()
    {
            int stageCount = countPlayedLevels();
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

    public static final void renderMessage()
    {
            if (needsRedraw)
            {
                  backdropSprite.drawFrameFull(screenGraphics, 0, 64, 63, 0, 0, 0);
                  titleFont.drawText(screenGraphics, getText(17), 64, 7, Graphics.TOP | Graphics.HCENTER);
                                  
				// State 11 shows text 200, and every other state using this screen shows text 199.
				if (gameState == 11)
                {
                    font.drawWrapped(screenGraphics, getText(200), 64, 68, Graphics.VCENTER | Graphics.HCENTER);
                }
                else
                {
                    font.drawWrapped(screenGraphics, getText(199), 64, 62, Graphics.VCENTER | Graphics.HCENTER);
                }
                setHighlight(1, -1);
                needsRedraw = false;
            }

            if ( (pressedKeys & 0x8000) != 0)
            {
                  // From state 14 confirm returns to state 1, and otherwise it only changes the
                  // sub-state.
                  if (gameState == 14)
                         setGameState(1);
                  else setSubState(6);
                  setHighlight(1, 5);
                  pauseFlag = true;
                  needsRedraw = true;
            }
    }
    
    public static final void updateDifficulty()
    {
              if ( (pressedKeys & 0x8000) != 0)
              {
                      setGameState(1);
                      needsRedraw = true;
                      optionCursor = 0;
              }
              else if ( (pressedKeys & 0x1010) != 0)
              {
                      // Adding 10 before subtracting keeps the result non-negative, so page 0
                      // wraps to 9.
                      optionCursor = (optionCursor + 10 - 1) % 10;
                      needsRedraw = true;
              }
              else if ( (pressedKeys & 0x2040) != 0)
              {
                      optionCursor = (optionCursor + 1) % 10;
                      needsRedraw = true;
              }
    }
    
    public static final void renderVersion()
    {
              if (gameState != 15)
                       return;

              if (needsRedraw)
              {
                    backdropSprite.drawFrameFull(screenGraphics, 0, 64, 63, 0, 0, 0);

                    titleFont.drawText(screenGraphics, getText(19), 64, 7, Graphics.TOP | Graphics.HCENTER);

                    // Page 0 fills in the version from the application property and falls back to
                    // a fixed string when the property is absent. The pages use text ids 238 to
                    // 247.
                    if (optionCursor == 0)
                    {
                        String version;
                        if ((version = ((MIDlet) GloftPMHJ.midlet).getAppProperty("MIDlet-Version")) == null)
                              version = "1.2.9";
                        String versionText = formatMessage(getText(238 + optionCursor), version, "", "", "", "");
                        font.drawWrapped(screenGraphics, versionText, 64, 63, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    else
                    {
                        font.drawWrapped(screenGraphics, getText(238 + optionCursor), 64, 63, Graphics.VCENTER | Graphics.HCENTER);
                    }

                    arrowSprite.drawFrameBasic(screenGraphics, 10, 118, 61, 0 );
                    arrowSprite.drawFrameBasic(screenGraphics, 9, 3, 61, 0 );

                    needsRedraw = false;
              }
    }

    public static final void drawTileSprite(int dx, int dy, int tile)
    {
            // The deterministic flag selects the tile frames starting at 3 instead of 0.
            if (deterministic)
                    bgSprite.drawFrame(screenGraphics, 3 + tile, dx, dy, 0, 0);
            else bgSprite.drawFrame(screenGraphics, 0 + tile, dx, dy, 0, 0);
    }

    public static final void drawEmptyCell(int dx, int dy)
    {
              screenGraphics.setColor(0xffffff);
              // The cell is filled inside a one-pixel border, 15x19 within a 17x21 area.
              screenGraphics.fillRect(dx + 1, dy + 1, 15, 19);
    }

    public static final void drawCursorSprite(int dx, int dy, int tile)
    {
            // Anchor 3 is HCENTER | VCENTER, so the icon is centred in the cell at offset (8, 9).
            cursorTiles.drawFrame(screenGraphics, tile, dx + 7 + 1, dy + 8 + 1, 0, 3);
    }

    public static final void drawCellSprites(int dx, int dy, int tile, int icon)
    {
           drawTileSprite(dx, dy, icon);
           drawCursorSprite(dx, dy, tile);
    }
  
    /**
     * Draws one cell of the board into g, with the cached board image shifted so the cell lands at
     * (0, 0). The frame is 7 when flag is set, otherwise 5 or 6 by whether a move is allowed.
     * screenGraphics is restored on return.
     */
    public static final void drawLevelPreview(int z, int x, int y, int origX, int origY, Graphics g, boolean flag)
    {
           Graphics g_old = screenGraphics;
           screenGraphics = g;
           
           screenGraphics.drawImage(splashImage, -origX, -origY, Graphics.TOP | Graphics.LEFT);
           
           if (!flag)
           {
                 if (isMoveAllowed(z, x, y))
                     bgSprite.drawFrame(screenGraphics, 5, 0, 0, 0, 0);
                 else bgSprite.drawFrame(screenGraphics, 6, 0, 0, 0, 0);
           }
           else bgSprite.drawFrame(screenGraphics, 7, 0, 0, 0, 0);
           
           drawCursorSprite(0, 0, backupCells[z][x][y]);
           
           drawNeighbourTile(z, x, y, origX, origY, origX, origY);
           drawSideTile(z, x, y, origX, origY, origX, origY);
           // The layer above is drawn last so that it overlaps this cell's tiles.
           drawOverlapTile(z + 1, x, y, origX, origY, origX, origY);
           
           screenGraphics = g_old;
    }

}
