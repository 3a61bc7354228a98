import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The Game modes page (main menu item 1): journey, challenge run, score duel and time duel. */
public class ModesTest {
    /** Fresh start to the Game modes page with the game's cheat ("73911" on the main menu) on. */
    private static void modes() {
        Game.toMenu(false);
        for (int c : new int[] {'7', '3', '9', '1', '1'}) Game.key(c);
        Game.key(Phone.DOWN);
        Game.key(Phone.FIRE);
        Game.menuReady();
    }

    /** Picks item n (7..10) of the Game modes page. */
    private static void item(int n) {
        Game.keys(Phone.DOWN, n - 7);
        Game.key(Phone.FIRE);
    }

    /** The phone's game started again on the same record store, up to the sound prompt with the record read. */
    private static void reopen() {
        Phone.restart();
        Game.waitState(4);
        Phone.waitFor(10000, () -> !Game.b("loadRequested"));
        Game.frames(2);
    }

    private static void waitScreen(int s) { Phone.waitFor(10000, () -> Game.state() == 2 && Game.screen() == s); }

    /** The game's cheat "*04" in play: the board counts as cleared. */
    private static void cheatWin() {
        for (int c : new int[] {Phone.STAR, '0', '4'}) Game.key(c);
    }

    /** A won level's fireworks (cut short by a key) and rating, left by a key. */
    private static void leaveWin() {
        waitScreen(4);
        Phone.waitFor(10000, () -> Game.i("transitionStage") >= 2);
        Game.key(Phone.FIRE);
        Phone.waitFor(10000, () -> Game.i("transitionStage") == 4);
        Game.key(Phone.FIRE);
    }

    /** Journey from the Game modes page past the tutorial offer ("No") to the level select. */
    private static void journey() {
        item(7);
        Game.frames(5);
        Game.key(Phone.RIGHT);
        Game.key(Phone.FIRE);
        Game.waitState(9);
        Phone.waitFor(10000, () -> Game.b("screenReady"));
    }

    /** The deal's fly-in, cut short by a key ('9', a cursor move in play), then the given screen. */
    private static void afterFlyIn(int next) {
        Phone.waitFor(15000, () -> Game.state() == 2 && (Game.screen() == 0 || Game.screen() == next));
        if (Game.screen() == 0) Game.key('9');
        waitScreen(next);
    }

    private static void playFromPrompt() {
        afterFlyIn(13);
        Game.key('0');
        waitScreen(1);
    }

    /**
     * To reach the end of a deal quickly, the board is set (by reflection) to one pair of the
     * deal's first face in row 0 and row 2 of column 0, plus, if lone, one tile of another face
     * in row 4; boardDirty makes the game redraw it and count its pairs. The pair is then taken by
     * keys.
     */
    private static void takeLastPair(boolean lone) {
        byte[][][] map = (byte[][][]) Game.get("tileMap"), faces = (byte[][][]) Game.get("tileFaces");
        int v = -1, w = -1;
        for (byte[][] layer : faces)
            for (byte[] row : layer)
                for (byte f : row)
                    if (f != -1 && v == -1) v = f;
                    else if (f != -1 && w == -1 && !(Boolean) Phone.call("GameCanvas", "tilesMatch", v, (int) f)) w = f;
        for (int l = 0; l < map.length; l++)
            for (int r = 0; r < 5; r++)
                for (int c = 0; c < 7; c++) map[l][r][c] = faces[l][r][c] = -1;
        for (int r = 0; r <= (lone ? 4 : 2); r += 2) {
            map[0][r][0] = 0;
            faces[0][r][0] = (byte) (r == 4 ? w : v);
        }
        Game.set("tilesLeft", lone ? 3 : 2);
        Game.set("boardDirty", true);
        Game.frames(3);
        pick(0);
        pick(2);
    }

    /** Moves the hand cursor by keys onto the tile at row r, column 0 of layer 0 and selects it. */
    private static void pick(int r) {
        int x = Game.i("boardOriginX") + 7, y = Game.i("boardOriginY") + r * 17 + 8;
        int dx = Math.floorDiv(x - Game.i("cursorPixelX") + 7, 15), dy = Math.floorDiv(y - Game.i("cursorPixelY") + 8, 17);
        Game.keys(dx < 0 ? Phone.LEFT : Phone.RIGHT, Math.abs(dx));
        Game.keys(dy < 0 ? Phone.UP : Phone.DOWN, Math.abs(dy));
        Game.key(Phone.FIRE);
    }

    @Test
    public void journeyWinUnlocksTheNextLevelsAndSavesThem() {
        modes();
        journey();
        Game.key(Phone.DOWN); // level 1, locked on a fresh save: refused
        Game.key(Phone.FIRE);
        Game.frames(5);
        assertEquals(9, Game.state());
        Game.key(Phone.UP);
        assertEquals(0, Game.i("currentLevel"));
        Game.key(Phone.FIRE); // level 0 opens the chapter: the dragon and its story first
        Game.waitState(10);
        assertEquals(Phone.call("GameCanvas", "getText", 143), Game.get("storyText"));
        Phone.waitFor(10000, () -> Game.b("screenReady"));
        Game.key(Phone.FIRE);
        Game.key(Phone.FIRE);
        afterFlyIn(1);
        cheatWin();
        leaveWin();
        Game.waitState(9);
        boolean[] open = (boolean[]) Game.get("unlockedLevels");
        assertTrue(open[1] && open[2] && !open[3]);
        assertTrue(Game.b("unlockPending")); // the news of the unlocked levels
        Phone.waitFor(10000, () -> Game.b("screenReady"));
        Game.key(Phone.FIRE);
        Phone.waitFor(10000, () -> !Game.b("unlockPending"));
        Game.key(Phone.SOFT1); // BACK: the Game modes page, on Journey
        Game.menuReady();
        assertEquals(1, Game.i("menuId"));
        assertEquals(7, Game.i("menuIndex"));
        reopen();
        open = (boolean[]) Game.get("unlockedLevels");
        assertTrue(open[1] && open[2] && !open[3]);
        assertEquals(1, ((int[]) Game.get("clearCounts"))[0]);
    }

    @Test
    public void journeyLastLevelOfAChapterTellsItsEndAndOpensTheNext() {
        Game.toMenu(false);
        // Page 0 as its first seven wins leave it: levels 0..6 cleared, 7 open, the first half's backdrop
        int[] cleared = (int[]) Game.get("clearCounts");
        boolean[] open = (boolean[]) Game.get("unlockedLevels");
        for (int i = 0; i < 7; i++) {
            cleared[i] = 1;
            open[i + 1] = true;
        }
        ((boolean[]) Game.get("unlockedBackgrounds"))[1] = true;
        for (int c : new int[] {'7', '3', '9', '1', '1'}) Game.key(c);
        Game.key(Phone.DOWN);
        Game.key(Phone.FIRE);
        Game.menuReady();
        journey();
        Game.key(Phone.UP); // wraps to level 7
        Game.key(Phone.FIRE);
        afterFlyIn(1);
        cheatWin();
        leaveWin();
        Game.waitState(10);
        assertEquals(Phone.call("GameCanvas", "getText", 147), Game.get("storyText"));
        Phone.waitFor(10000, () -> Game.b("screenReady"));
        Game.key(Phone.FIRE);
        Game.key(Phone.FIRE);
        Game.waitState(9);
        assertTrue(open[8]);
        assertTrue(((boolean[]) Game.get("unlockedTilesets"))[1]); // the second tile set
        assertTrue(((boolean[]) Game.get("unlockedBackgrounds"))[2]); // and the next page's backdrop
        Phone.waitFor(10000, () -> Game.b("screenReady"));
        assertEquals(1, Game.i("storyPage")); // the select opens on the next page's first level
        assertEquals(8, Game.i("currentLevel"));
        assertEquals(1, Game.i("forcedTileSet")); // to be played with the tile set it unlocked
    }

    @Test
    public void challengeRunGoesRoundByRoundToItsResults() {
        modes();
        item(8);
        playFromPrompt();
        int first = ((int[]) Game.get("runLevels"))[0];
        assertEquals(1200000L, Game.get("runTimeLeft"));
        cheatWin();
        leaveWin();
        waitScreen(13);
        assertEquals(1, Game.i("runLevelsDone"));
        int second = ((int[]) Game.get("runLevels"))[1];
        assertTrue(second != first && ((boolean[]) Game.get("unlockedLevels"))[second]);
        // Skip ahead: this round counted as the run's tenth (its level entered as the tenth)
        Game.set("runLevelsDone", 9);
        ((int[]) Game.get("runLevels"))[9] = second;
        playFromPrompt();
        cheatWin();
        leaveWin();
        waitScreen(12);
        assertEquals(10, Game.i("runLevelsDone"));
        assertFalse(Game.b("runInProgress"));
        Game.key('0');
        Game.menuReady();
        assertEquals(1, Game.i("menuId"));
    }

    /**
     * A challenge run quit by its pause menu with its clock at 0:17 (set there, where the clock
     * stands still), the game started again and the run picked on the Game modes page: its offer
     * to continue.
     */
    private static void quitRunAndPickItAgain() {
        modes();
        item(8);
        playFromPrompt();
        Game.key(Phone.SOFT2); // pause menu, then "Quit to main menu" and Yes
        waitScreen(6);
        Game.set("clockMinutes", 0);
        Game.set("clockSeconds", 17);
        Game.keys(Phone.DOWN, 5);
        Game.key(Phone.FIRE);
        Game.key(Phone.LEFT);
        Game.key(Phone.FIRE);
        Game.menuReady();
        reopen();
        assertTrue(Game.b("runInProgress"));
        assertEquals(17000L, Game.get("runTimeLeft"));
        Game.promptToMenu(false);
        Game.key(Phone.DOWN);
        Game.key(Phone.FIRE);
        Game.menuReady();
        item(8);
        Game.frames(3);
        assertEquals(Phone.call("GameCanvas", "getText", 35), Game.get("messageText"));
    }

    @Test
    public void challengeQuitKeepsTheRunAndNoOnContinueDiscardsIt() {
        quitRunAndPickItAgain();
        Game.key(Phone.RIGHT); // No
        Game.key(Phone.FIRE);
        waitScreen(13);
        assertEquals(0, Game.i("runLevelsDone"));
        assertEquals(1200000L, Game.get("runTimeLeft"));
    }

    @Test
    public void challengeContinuedUnderTwentySecondsDrawsItsClock() {
        quitRunAndPickItAgain();
        Game.key(Phone.LEFT); // Yes
        Game.key(Phone.FIRE);
        afterFlyIn(13);
        assertEquals(17, Game.i("clockSeconds"));
        Phone.call("GameCanvas", "drawTimer"); // as paint calls it, whose catch would hide a throw
    }

    /**
     * The next level's draw repeats until it finds an unlocked level not yet in the run: on a fresh
     * save each win of the run (every one a first clear) unlocks enough for the next draw. A whole
     * run of draws on the game's rules, as its wins call it (at most 15 reflective calls of one
     * method: MicroEmulator's class loader cannot load the JDK's generated accessors).
     */
    @Test(timeout = 30000)
    public void challengeDrawEndsOnAFreshSave() {
        Game.toMenu(false);
        Game.set("gameMode", 1);
        Phone.call("GameCanvas", "pickRandomUnlockedLevel");
        Game.set("runLevelsDone", 0);
        for (int n = 0; n < 10; n++) Phone.call("GameCanvas", "recordWin");
        int[] levels = (int[]) Game.get("runLevels");
        assertEquals(10, java.util.Arrays.stream(levels).distinct().count());
        for (int level : levels) assertTrue(((boolean[]) Game.get("unlockedLevels"))[level]);
        assertFalse(Game.b("runInProgress")); // the tenth win ends the run
    }

    @Test
    public void scoreDuelTurnsPassAndThePairScoresForThePlayerOnTurn() {
        modes();
        item(9);
        Game.waitState(13);
        Game.frames(5);
        Game.key(Phone.FIRE);
        playFromPrompt();
        assertEquals(0, (int) (Integer) Phone.call("GameCanvas", "currentPlayer"));
        // Player 1's 15 s run out: the clock set to its last second, as 10 s left it (blink period 8)
        Game.set("blinkPeriod", 8);
        Game.set("clockSeconds", 0);
        Phone.waitFor(20000, () -> Game.screen() == 13); // (at worst the clock's own tick overwrote it)
        assertEquals(Phone.call("GameCanvas", "formatMessage", Phone.call("GameCanvas", "getText", 202), "2", "", "", "", ""),
                Game.get("promptText"));
        Game.key('0');
        waitScreen(1);
        assertEquals(15, Game.i("clockSeconds"));
        takeLastPair(false);
        waitScreen(12);
        assertArrayEquals(new int[] {0, 1}, (int[]) Game.get("totalMoves"));
        Game.key('0');
        Game.menuReady();
    }

    @Test
    public void timeDuelReplaysTheDealAndGivingUpRecordsNoTime() {
        modes();
        item(10);
        Game.waitState(13);
        Game.frames(5);
        Game.key(Phone.FIRE);
        waitScreen(13);
        byte[][][] deal = (byte[][][]) Game.get("tileFaces");
        deal = java.util.Arrays.stream(deal).map(l -> java.util.Arrays.stream(l).map(byte[]::clone).toArray(byte[][]::new)).toArray(byte[][][]::new);
        playFromPrompt();
        cheatWin();
        waitScreen(13);
        assertTrue(((long[]) Game.get("playerTimes"))[0] >= 0);
        Game.key('0');
        waitScreen(5);
        playFromPrompt(); // player 2's prompt after the reload, then play
        assertArrayEquals(deal, (byte[][][]) Game.get("tileFaces"));
        assertEquals(1, (int) (Integer) Phone.call("GameCanvas", "currentPlayer"));
        takeLastPair(true); // one tile left alone: Undo or Give up
        waitScreen(10);
        Game.key(Phone.RIGHT);
        Game.key(Phone.FIRE);
        waitScreen(12);
        assertEquals(-1L, ((long[]) Game.get("playerTimes"))[1]);
        Game.key('0');
        Game.menuReady();
    }
}
