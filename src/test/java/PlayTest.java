import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Playing a board: quick game, cursor and pairs, clock, hint, undo, shuffle, win, lose and the two in-game menus. */
public class PlayTest {
    /** Quick game from start-up: tutorial offer "No", set-up on the given layout, loading and the fly-in skipped by a key. */
    private static void toPlay(int layout) {
        Game.toMenu(false);
        Game.toSetUp();
        if (layout > 0) {
            // A fresh store has only layouts 0 and 32 open; the others open as levels are won.
            ((boolean[]) Game.get("unlockedLevels"))[layout] = true;
            Game.key(Phone.DOWN);
            Game.keys(Phone.RIGHT, layout);
        }
        Game.key(Phone.FIRE);
        Phone.waitFor(15000, () -> Game.state() == 2 && Game.screen() == 0);
        Game.key(Phone.RIGHT);
        Phone.waitFor(10000, () -> Game.screen() == 1);
    }

    private static boolean handOn(int l, int r, int c) {
        return Game.i("curLayer") == l && Game.i("curRow") == r && Game.i("curCol") == c;
    }

    /** Moves the hand onto tile (l, r, c) as a player would: arrows and diagonals, one cell (15x17 px) a tap. */
    private static void handTo(int l, int r, int c) {
        int[][] keys = {{'1', Phone.UP, '3'}, {Phone.LEFT, 0, Phone.RIGHT}, {'7', Phone.DOWN, '9'}};
        for (int n = 0; n < 30 && !handOn(l, r, c); n++) {
            int[] p = new int[2];
            Phone.call("GameCanvas", "tileToPixel", l, r, c, p);
            int dx = p[0] + 7 - Game.i("cursorPixelX"), dy = p[1] + 8 - Game.i("cursorPixelY");
            int h = dx > 7 ? 1 : dx < -7 ? -1 : 0, v = dy > 8 ? 1 : dy < -8 ? -1 : 0;
            Game.key(keys[v + 1][h == 0 && v == 0 ? (dx >= 0 ? 2 : 0) : h + 1]);
        }
        assertTrue("hand on " + l + "," + r + "," + c, handOn(l, r, c));
    }

    /** Waits for the idle hand to glide to the middle of its tile. */
    private static void settle(int l, int r, int c) {
        int[] p = new int[2];
        Phone.call("GameCanvas", "tileToPixel", l, r, c, p);
        Phone.waitFor(3000, () -> Game.i("cursorPixelX") == p[0] + 7 && Game.i("cursorPixelY") == p[1] + 8);
    }

    /** The hand onto (l, r, c) and FIRE; a first special tile's message is read and closed. */
    private static void take(int l, int r, int c) {
        handTo(l, r, c);
        Game.key(Phone.FIRE);
        if (Game.i("nextScreen") == 14) {
            Phone.waitFor(5000, () -> Game.screen() == 14 && Game.i("guidePhase") == 1);
            Game.key(Phone.FIRE);
            Phone.waitFor(5000, () -> Game.screen() == 1);
        }
    }

    /** Takes a pair and waits for the match animation to hand back to play. */
    private static void match(int l1, int r1, int c1, int l2, int r2, int c2) {
        int left = Game.i("tilesLeft");
        take(l1, r1, c1);
        take(l2, r2, c2);
        Phone.waitFor(5000, () -> Game.i("tilesLeft") == left - 2 && Game.screen() != 2);
    }

    /** Lays faces {layer, row, col, face} on the dealt board. */
    private static void lay(int[][] cells) {
        for (int[] c : cells) faces()[c[0]][c[1]][c[2]] = (byte) c[3];
    }

    /** Whether the game's sprite in the given field plays an animation. */
    private static boolean playing(String sprite) {
        Object o = Game.get(sprite);
        try {
            return o.getClass().getField("playing").getBoolean(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[][][] faces() { return (byte[][][]) Game.get("tileFaces"); }

    private static byte[][][] map() { return (byte[][][]) Game.get("tileMap"); }

    private static int seconds() { return Game.i("clockMinutes") * 60 + Game.i("clockSeconds"); }

    @Test
    public void quickGameIsPlayedToTheWinAndSaved() {
        Game.toMenu(false);
        Game.key(Phone.FIRE);
        Phone.waitFor(5000, () -> Game.b("messageOpen"));
        assertEquals(Phone.call("GameCanvas", "getText", 180), Game.get("messageText"));
        Game.key(Phone.RIGHT);
        Game.key(Phone.FIRE);
        Game.waitState(13);
        Phone.waitFor(10000, () -> !Game.b("setupLoading"));
        // Layout row: LEFT goes to random (-1), then to the last layout, locked on a fresh store.
        Game.key(Phone.DOWN);
        Game.keys(Phone.LEFT, 2);
        assertEquals(39, Game.i("currentLevel"));
        Game.key(Phone.FIRE);
        Game.frames(5);
        assertEquals("a locked layout is refused", 13, Game.state());
        Game.keys(Phone.RIGHT, 2);
        Game.key(Phone.FIRE);
        Phone.waitFor(10000, () -> Game.state() == 2 && Game.screen() == 5);
        Phone.waitFor(15000, () -> Game.screen() == 0);
        Game.key(Phone.RIGHT);
        Phone.waitFor(10000, () -> Game.screen() == 1);
        assertEquals(0, Game.i("gameMode"));
        assertEquals(4, Game.i("tilesLeft"));
        assertEquals(4, Game.i("totalTiles"));
        assertEquals("tier 0 counts down from 5:00", 300, seconds());
        byte[] saved = Phone.record();
        match(0, 2, 2, 0, 2, 5); // a solvable deal: the two ends match, then the middles
        match(0, 2, 3, 0, 2, 4);
        Phone.waitFor(3000, () -> Game.screen() == 4);
        Phone.waitFor(5000, () -> Game.i("transitionStage") == 2);
        Game.key(Phone.FIRE); // skips the fireworks
        Phone.waitFor(10000, () -> Game.i("transitionStage") == 4);
        assertEquals(1, Game.i("gamesWon"));
        assertEquals(1, ((int[]) Game.get("clearCounts"))[0]);
        assertTrue(((long[]) Game.get("levelBestTimes"))[0] > 0);
        assertTrue("the next levels open", ((boolean[]) Game.get("unlockedLevels"))[1]);
        Game.key(Phone.FIRE);
        Game.waitState(13);
        Phone.waitFor(5000, () -> !java.util.Arrays.equals(saved, Phone.record()));
    }

    @Test
    public void handMovesAndTilesAreTakenInPairs() {
        toPlay(1); // rows 1 and 2, columns 2..4: four free corner tiles, two blocked middles
        handTo(0, 1, 2);
        settle(0, 1, 2);
        // One tap, one cell: right, 9 down-right, 1 up-left, 7 down-left, 3 up-right, down, left, up.
        int[][] walk = {{Phone.RIGHT, 1, 3}, {'9', 2, 4}, {'1', 1, 3}, {'7', 2, 2}, {'3', 1, 3}, {Phone.DOWN, 2, 3}, {Phone.LEFT, 2, 2}, {Phone.UP, 1, 2}};
        for (int[] w : walk) {
            Game.key(w[0]);
            assertTrue("after key " + w[0], handOn(0, w[1], w[2]));
            settle(0, w[1], w[2]);
        }
        // The deal is random (its four corners may all match): lay ordinary faces 0 1 2 / 2 1 0.
        lay(new int[][] {{0, 1, 2, 0}, {0, 1, 3, 1}, {0, 1, 4, 2}, {0, 2, 2, 2}, {0, 2, 3, 1}, {0, 2, 4, 0}});
        take(0, 1, 3); // blocked: both sides taken
        assertEquals("refused with its animation", 2, Game.i("cursorMode"));
        assertEquals(-1, Game.i("selLayer"));
        assertFalse("the clock waits for the first pick", Game.b("clockStarted"));

        take(0, 1, 2);
        assertEquals(1, Game.i("selRow"));
        assertEquals(2, Game.i("selCol"));
        take(0, 1, 2);
        assertEquals("the same tile again deselects", -1, Game.i("selLayer"));
        take(0, 1, 2);
        take(0, 1, 4);
        assertEquals("a non-matching free tile takes over", 4, Game.i("selCol"));
        int start = seconds();
        take(0, 2, 2);
        Phone.waitFor(3000, () -> Game.screen() == 2);
        Phone.waitFor(5000, () -> Game.screen() == 1);
        assertEquals(4, Game.i("tilesLeft"));
        assertEquals(-1, map()[0][1][4]);
        assertEquals(-1, map()[0][2][2]);
        assertEquals("one match in the history", 1, Game.i("historySize"));
        Phone.waitFor(5000, () -> seconds() < start);
    }

    @Test
    public void clockKeepsToRealTime() {
        toPlay(0);
        take(0, 2, 2); // the clock starts with the first pick
        int first = seconds();
        Phone.waitFor(3000, () -> seconds() < first);
        long start = System.currentTimeMillis();
        int from = seconds();
        Phone.waitFor(10000, () -> seconds() <= from - 3);
        assertTrue("3 seconds on the clock took at least about 3 real ones", System.currentTimeMillis() - start >= 2700);
    }

    /** Level 1 with the faces laid 0 1 2 / 2 1 0: corners (1,2)-(2,4) and (1,4)-(2,2) are the free pairs. */
    private static void toTwins() {
        toPlay(1);
        lay(new int[][] {{0, 1, 2, 0}, {0, 1, 3, 1}, {0, 1, 4, 2}, {0, 2, 2, 2}, {0, 2, 3, 1}, {0, 2, 4, 0}});
    }

    @Test
    public void hintShowsAFreePairByKeyAndByItself() {
        toTwins();
        int before = seconds(), asked = Game.i("hintsUsed");
        Game.key(Phone.POUND);
        assertTrue(Game.b("hintShown"));
        int[] pair = (int[]) Game.get("hintTiles");
        assertEquals("the pair's faces", faces()[pair[0]][pair[1]][pair[2]], faces()[pair[5]][pair[6]][pair[7]]);
        assertEquals(asked + 1, Game.i("hintsUsed"));
        Phone.waitFor(3000, () -> seconds() <= before - 10); // +10 s on the clock
        Game.key(Phone.POUND);
        assertFalse("'#' again hides it", Game.b("hintShown"));
        assertNull(Game.get("hintTiles"));

        // The actions menu (BACK): resume, then its hint item.
        Game.key(Phone.SOFT1);
        Phone.waitFor(3000, () -> Game.screen() == 9);
        assertEquals(6, Game.i("menuId"));
        assertEquals(23, Game.i("menuIndex"));
        Game.key(Phone.FIRE);
        Phone.waitFor(3000, () -> Game.screen() == 1);
        action(1);
        Phone.waitFor(3000, () -> Game.screen() == 1);
        assertTrue(Game.b("hintShown"));
        assertEquals(asked + 2, Game.i("hintsUsed"));
        pair = (int[]) Game.get("hintTiles");
        take(pair[0], pair[1], pair[2]);
        Phone.waitFor(5000, () -> Game.i("tilesLeft") == 4 && Game.screen() == 1);

        // The auto-hint option (pause menu item 19), then the pause: its 10 s skipped by its counter.
        Game.key(Phone.SOFT2);
        Phone.waitFor(3000, () -> Game.screen() == 6);
        Game.keys(Phone.DOWN, 3);
        assertEquals(19, Game.i("menuIndex"));
        Game.key(Phone.FIRE);
        assertTrue(Game.b("autoHintOn"));
        Game.key(Phone.SOFT1);
        Phone.waitFor(3000, () -> Game.screen() == 1);
        assertFalse(Game.b("hintShown"));
        Game.set("hintMillis", 9900);
        // The hint is flagged before its pair is picked: wait for both.
        Phone.waitFor(3000, () -> Game.b("hintShown") && Game.get("hintTiles") != null);
    }

    @Test
    public void undoBringsBackUpToThreePairs() {
        toPlay(2); // rows 1 and 3, columns 1..5
        lay(new int[][] {{0, 1, 1, 0}, {0, 1, 2, 1}, {0, 1, 3, 2}, {0, 1, 4, 1}, {0, 1, 5, 0},
                {0, 3, 1, 3}, {0, 3, 2, 4}, {0, 3, 3, 2}, {0, 3, 4, 4}, {0, 3, 5, 3}});
        Game.key(Phone.STAR);
        assertEquals("nothing to undo", 1, Game.screen());
        action(2); // nor by the actions menu: back to play
        Phone.waitFor(3000, () -> Game.screen() == 1);
        assertEquals(0, Game.i("undoCount"));
        assertEquals(10, Game.i("tilesLeft"));
        match(0, 1, 1, 0, 1, 5);
        match(0, 3, 1, 0, 3, 5);
        match(0, 1, 2, 0, 1, 4);
        match(0, 3, 2, 0, 3, 4);
        int before = seconds();
        for (int n = 0; n < 4; n++) {
            if (n == 1) action(2); // one by the actions menu
            else Game.key(Phone.STAR);
            Phone.waitFor(5000, () -> Game.screen() == 1);
        }
        assertEquals("three pairs back", 8, Game.i("tilesLeft"));
        assertEquals(-1, map()[0][1][1]);
        assertEquals(1, faces()[0][1][2]);
        assertEquals(3, faces()[0][3][5]);
        assertEquals(4, faces()[0][3][4]);
        assertEquals(3, Game.i("undoCount"));
        Phone.waitFor(3000, () -> seconds() <= before - 15); // +5 s each
    }

    /** Level 2 laid 0 1 2 3 4 / 0 2 1 4 3: after the 0s go, no free pair is left. */
    private static void toNoPairLeft() {
        toPlay(2);
        lay(new int[][] {{0, 1, 1, 0}, {0, 1, 2, 1}, {0, 1, 3, 2}, {0, 1, 4, 3}, {0, 1, 5, 4},
                {0, 3, 1, 0}, {0, 3, 2, 2}, {0, 3, 3, 1}, {0, 3, 4, 4}, {0, 3, 5, 3}});
        match(0, 1, 1, 0, 3, 1);
    }

    @Test
    public void shuffleDealsAgainFromTheDialogAndTheMenu() {
        toNoPairLeft();
        assertTrue(Game.b("messageOpen"));
        assertEquals(Phone.call("GameCanvas", "getText", 46), Game.get("messageText"));
        // The dialog's other choice, undo, brings the pair back; taken again, the dialog returns.
        Game.key(Phone.RIGHT);
        Game.key(Phone.FIRE);
        Phone.waitFor(5000, () -> Game.screen() == 1 && Game.i("tilesLeft") == 10);
        match(0, 1, 1, 0, 3, 1);
        assertTrue(Game.b("messageOpen"));
        int before = seconds();
        Game.key(Phone.FIRE); // shuffle (the default choice)
        Phone.waitFor(3000, () -> Game.screen() == 7);
        Game.key(Phone.RIGHT); // any key shows the rest at once
        Phone.waitFor(3000, () -> Game.screen() == 1);
        assertEquals(1, Game.i("shuffleCount"));
        Phone.waitFor(3000, () -> Game.i("freePairs") > 0); // the new deal has a free pair
        Phone.waitFor(5000, () -> seconds() <= before - 25);

        Game.key(Phone.SOFT1);
        Phone.waitFor(3000, () -> Game.screen() == 9);
        assertTrue((Game.get("shuffleLabel") + "").endsWith("(4/5)"));
        Game.keys(Phone.DOWN, 3);
        assertEquals(26, Game.i("menuIndex"));
        Game.key(Phone.FIRE);
        Phone.waitFor(3000, () -> Game.screen() == 7);
        Phone.waitFor(5000, () -> Game.screen() == 1); // the columns finish turning by themselves
        assertEquals(2, Game.i("shuffleCount"));
    }

    @Test
    public void stuckWithNoShuffleLeftIsLost() {
        toPlay(2);
        // The four shuffles before the last are skipped: the count is set to one left.
        Game.set("shuffleCount", 4);
        lay(new int[][] {{0, 1, 1, 0}, {0, 1, 2, 1}, {0, 1, 3, 2}, {0, 1, 4, 3}, {0, 1, 5, 4},
                {0, 3, 1, 0}, {0, 3, 2, 2}, {0, 3, 3, 1}, {0, 3, 4, 4}, {0, 3, 5, 3}});
        Game.key(Phone.SOFT1);
        Phone.waitFor(3000, () -> Game.screen() == 9);
        Game.keys(Phone.DOWN, 3);
        Game.key(Phone.FIRE);
        Phone.waitFor(3000, () -> Game.screen() == 7);
        Game.key(Phone.FIRE);
        Phone.waitFor(3000, () -> Game.screen() == 1);
        assertEquals(5, Game.i("shuffleCount"));
        // None left: the menu's cursor passes over shuffle.
        Game.key(Phone.SOFT1);
        Phone.waitFor(3000, () -> Game.screen() == 9);
        assertTrue((Game.get("shuffleLabel") + "").endsWith("(0/5)"));
        Game.keys(Phone.DOWN, 2);
        assertEquals(25, Game.i("menuIndex"));
        Game.key(Phone.DOWN);
        assertEquals(23, Game.i("menuIndex"));
        Game.key(Phone.SOFT1);
        Phone.waitFor(3000, () -> Game.screen() == 1);
        // No free pair after the next match, and no shuffle: game over, then the lose screen.
        lay(new int[][] {{0, 1, 1, 0}, {0, 1, 2, 1}, {0, 1, 3, 2}, {0, 1, 4, 3}, {0, 1, 5, 4},
                {0, 3, 1, 0}, {0, 3, 2, 2}, {0, 3, 3, 1}, {0, 3, 4, 4}, {0, 3, 5, 3}});
        match(0, 1, 1, 0, 3, 1);
        assertTrue(Game.b("messageOpen"));
        assertEquals(Phone.call("GameCanvas", "getText", 53), Game.get("messageText"));
        Game.key(Phone.FIRE);
        Phone.waitFor(3000, () -> Game.screen() == 3);
        Phone.waitFor(5000, () -> !playing("guideSprite"));
        Game.key(Phone.RIGHT); // quit
        Game.key(Phone.FIRE);
        Game.waitState(13);
    }

    @Test
    public void stuckWithOneFreeTileOffersUndoOrGiveUp() {
        toPlay(3); // 3x3 with one tile on the centre
        // Most of the ring is taken off to skip its pairs: left are two free 5s and the stacked 7s.
        for (int[] c : new int[][] {{1, 3}, {1, 4}, {2, 2}, {2, 4}, {3, 2}, {3, 3}}) {
            map()[0][c[0]][c[1]] = -1;
            faces()[0][c[0]][c[1]] = -1;
        }
        Game.set("tilesLeft", 4);
        lay(new int[][] {{0, 1, 2, 5}, {0, 3, 4, 5}, {0, 2, 3, 7}, {1, 2, 3, 7}});
        match(0, 1, 2, 0, 3, 4);
        Phone.waitFor(3000, () -> Game.screen() == 10);
        Game.key(Phone.FIRE); // undo, the default
        Phone.waitFor(5000, () -> Game.screen() == 1 && Game.i("tilesLeft") == 4);
        assertEquals(5, faces()[0][1][2]);
        match(0, 1, 2, 0, 3, 4);
        Phone.waitFor(3000, () -> Game.screen() == 10);
        Game.key(Phone.RIGHT); // give up: the level again
        Game.key(Phone.FIRE);
        Phone.waitFor(5000, () -> Game.screen() == 5 || Game.screen() == 0);
        Phone.waitFor(15000, () -> Game.screen() == 0);
        assertEquals(10, Game.i("tilesLeft"));
    }

    @Test
    public void timeUpLosesAndRetryDealsAgain() {
        toPlay(0);
        take(0, 2, 2); // the clock starts with the first pick
        // The clock is set near its end instead of waiting five minutes, with 15 s owed as a hint
        // leaves them: it then drops a second a frame through the blinking seconds.
        Game.set("clockMinutes", 0);
        Game.set("clockSeconds", 21);
        Game.set("clockMillis", 20000L);
        Phone.waitFor(5000, () -> seconds() < 5);
        assertEquals("blinks faster at the end", 2, Game.i("blinkPeriod"));
        Phone.waitFor(10000, () -> Game.screen() == 3);
        assertEquals(0, seconds());
        Phone.waitFor(5000, () -> !playing("guideSprite"));
        Game.key(Phone.LEFT); // retry
        Game.key(Phone.FIRE);
        Phone.waitFor(15000, () -> Game.screen() == 0);
        assertEquals(300, seconds());
        assertEquals(4, Game.i("tilesLeft"));
        Game.key(Phone.RIGHT);
        Phone.waitFor(5000, () -> Game.screen() == 1);
        pause(0);
        Game.key(Phone.UP); // exit, the last item
        assertEquals(22, Game.i("menuIndex"));
        Game.key(Phone.FIRE);
        Game.key(Phone.LEFT);
        Game.key(Phone.FIRE);
        Phone.waitFor(5000, () -> !Phone.running());
    }

    /** Opens the actions menu (BACK) and confirms its item below Resume after the given DOWNs. */
    private static void action(int downs) {
        Game.key(Phone.SOFT1);
        Phone.waitFor(3000, () -> Game.screen() == 9);
        Game.keys(Phone.DOWN, downs);
        Game.key(Phone.FIRE);
    }

    /** Opens the pause menu (right soft key) and moves down to an item. */
    private static void pause(int downs) {
        Game.key(Phone.SOFT2);
        Phone.waitFor(3000, () -> Game.screen() == 6);
        Game.keys(Phone.DOWN, downs);
    }

    @Test
    public void pauseMenuItemsAndQuit() throws Exception {
        toPlay(0);
        pause(0);
        assertEquals(4, Game.i("menuId"));
        assertEquals(16, Game.i("menuIndex"));
        Game.key(Phone.FIRE); // resume
        Phone.waitFor(3000, () -> Game.screen() == 1);
        pause(1); // sound
        Game.key(Phone.FIRE);
        assertTrue(Game.b("soundOn"));
        Game.key(Phone.DOWN); // change tile set
        Game.key(Phone.FIRE);
        Phone.waitFor(5000, () -> Game.screen() == 15 && Game.b("screenReady"));
        Game.key(Phone.RIGHT);
        assertEquals(1, Game.i("tileSet"));
        Game.key(Phone.FIRE);
        Game.frames(5);
        assertEquals("a locked tile set is refused", 15, Game.screen());
        ((boolean[]) Game.get("unlockedTilesets"))[1] = true; // as if won open
        Object faces = Game.get("tilesetSprite");
        Game.key(Phone.FIRE);
        Phone.waitFor(5000, () -> Game.screen() == 1);
        assertNotEquals(faces, Game.get("tilesetSprite"));
        assertEquals(1, Game.i("tileSet"));
        pause(4); // help
        Game.key(Phone.FIRE);
        Phone.waitFor(3000, () -> Game.screen() == 16);
        Game.key(Phone.SOFT1);
        Phone.waitFor(3000, () -> Game.screen() == 6);
        Game.key(Phone.SOFT1);
        Phone.waitFor(3000, () -> Game.screen() == 1);
        // Hidden and shown again (a call, say): the game comes back paused in this menu.
        Object canvas = Game.get("instance");
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        Phone.waitFor(3000, () -> Game.screen() == 6);
        Game.keys(Phone.DOWN, 5); // quit to the main menu
        assertEquals(21, Game.i("menuIndex"));
        Game.key(Phone.FIRE);
        assertTrue(Game.b("messageOpen"));
        Game.key(Phone.LEFT);
        Game.key(Phone.FIRE);
        Game.menuReady();
    }
}
