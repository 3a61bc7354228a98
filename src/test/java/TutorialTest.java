import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tutorial: 13 pages on its own 14-tile level, reached from Help (item 12) and
 * from the offer (text 180) before a quick game. Tiles are named (layer, row, col) on the board
 * the fixed-seed deal gives: specials 34..37 at (0,0,0) (0,1,0) (0,0,3) (0,1,3); kind 16 at
 * (0,0,1) (0,0,2) (0,2,1) (0,2,2); kind 27 at (0,2,0) (0,2,3) (1,1,1) (1,1,2).
 */
public class TutorialTest {
    /** The offer's "Yes": the whole tutorial by keys, its error pages, then the quick game's set-up. */
    @Test
    public void offerYesRunsAllPagesThenTheQuickGame() {
        Game.toMenu(false);
        Game.key(Phone.FIRE);
        Phone.waitFor(5000, () -> Game.b("messageOpen"));
        assertEquals(Phone.call("GameCanvas", "getText", 180), Game.get("messageText"));
        Game.key(Phone.LEFT);
        Game.key(Phone.FIRE);
        for (int step = 0; step < 8; step++) page(0);
        int[] first = expected();
        assertEquals("the demo's pick is a free normal tile", 27, kind(first));
        pick(first[0], first[1], first[2]);
        page(1);
        int[] twin = expected();
        assertEquals(27, kind(twin));
        pick(twin[0], twin[1], twin[2]);
        page(2);
        page(3);
        pick(0, 0, 1); // blocked: only the illegal-tap sound, no page
        Game.frames(4);
        assertEquals(1, Game.screen());
        assertEquals(3, Game.i("tutorialPage"));
        pick(0, 0, 0); // special
        shows(126);
        page(3);
        pick(0, 2, 1);
        pick(1, 1, 1); // not the twin of the first
        shows(125);
        page(3);
        pick(1, 1, 1);
        pick(1, 1, 2);
        for (int step = 0; step < 4; step++) page(6);
        int[] special = expected();
        assertTrue(special[0] == 0 && special[2] % 3 == 0);
        pick(special[0], special[1], special[2]);
        page(7);
        pick(Game.i("tutorialLayer"), Game.i("tutorialRow"), Game.i("tutorialCol"));
        page(8);
        page(9);
        pick(0, 2, 1); // not special
        shows(134);
        page(9);
        pick(0, 1, 0);
        pick(0, 2, 1); // not its twin
        shows(135);
        page(9);
        pick(0, 1, 0);
        pick(0, 1, 3);
        page(12);
        page(12); // "No" (the default) to playing it again
        page(12);
        Game.waitState(13);
        assertEquals(0, Game.i("gameMode"));
        assertFalse(Game.b("tutorialMode"));
        assertTrue("the offer is not made again", Game.b("tutorialOfferDisabled"));
    }

    /** From Help: "Yes" at the end plays it again; BACK leaves it for the main menu. */
    @Test
    public void fromHelpReplaysAndBackReturnsToTheMenu() {
        Game.toMenu(false);
        Game.keys(Phone.DOWN, 4);
        Game.key(Phone.FIRE);
        Phone.waitFor(5000, () -> Game.i("menuId") == 2 && Game.i("guidePhase") == 3);
        Game.key(Phone.DOWN);
        Game.key(Phone.FIRE);
        waitPage(0);
        // skips the pages by setting the last pair's page; the end is still reached by keys
        Game.set("tutorialPage", 9);
        Game.key(Phone.FIRE);
        Phone.waitFor(5000, () -> Game.screen() == 1);
        pick(0, 0, 0);
        pick(0, 0, 3);
        page(12);
        Phone.waitFor(5000, () -> Game.i("guidePhase") == 1 && Game.i("tutorialStep") == 1);
        Game.key(Phone.LEFT); // "Yes"
        Game.key(Phone.FIRE);
        Phone.waitFor(10000, () -> Game.screen() == 14 && Game.i("tutorialPage") == 0 && Game.i("tutorialStep") == 0);
        assertEquals(14, Game.i("tilesLeft"));
        waitPage(0);
        Game.key(Phone.SOFT1);
        Game.menuReady();
        assertFalse(Game.b("tutorialMode"));
    }

    /** Two "No" answers to the offer end it, and the save keeps that. */
    @Test
    public void twoNoAnswersEndTheOfferAndAreSaved() {
        Game.toMenu(false);
        for (int n = 0; n < 2; n++) {
            Game.key(Phone.FIRE);
            Phone.waitFor(5000, () -> Game.b("messageOpen"));
            Game.key(Phone.RIGHT);
            Game.key(Phone.FIRE);
            setUp();
            Game.key(Phone.SOFT1);
            Game.menuReady();
        }
        Game.key(Phone.FIRE);
        setUp(); // no offer
        Game.key(Phone.SOFT1);
        Game.menuReady();
        Game.keys(Phone.DOWN, 6); // Exit, "Yes": the settings are saved
        Game.key(Phone.FIRE);
        Game.key(Phone.LEFT);
        Game.key(Phone.FIRE);
        Phone.waitFor(10000, () -> Phone.record() != null && Phone.record()[2] == 1);
        assertEquals(2, Phone.record()[3]);
        Phone.restart();
        Game.waitState(4);
        Game.promptToMenu(false);
        Game.key(Phone.FIRE);
        setUp(); // no offer
    }

    /** The quick game's set-up screen, loaded and taking keys. */
    private static void setUp() {
        Phone.waitFor(10000, () -> Game.state() == 13 && Game.b("screenReady"));
    }

    private static void shows(int text) {
        Object t = Phone.call("GameCanvas", "getText", text);
        Phone.waitFor(5000, () -> t.equals(Game.get("guideText")));
    }

    private static int[] expected() { return new int[] {Game.i("tutorialLayer"), Game.i("tutorialRow"), Game.i("tutorialCol")}; }

    private static int kind(int[] cell) {
        Object cells = Game.get("tileFaces");
        return ((Number) java.lang.reflect.Array.get(java.lang.reflect.Array.get(java.lang.reflect.Array.get(cells, cell[0]), cell[1]), cell[2])).intValue();
    }

    private static void waitPage(int page) {
        Phone.waitFor(8000, () -> Game.screen() == 14 && Game.i("guidePhase") == 1 && Game.i("tutorialPage") == page);
    }

    /** Waits for the message of that page and closes (or steps) it. */
    private static void page(int page) {
        waitPage(page);
        Game.key(Phone.FIRE);
    }

    /** Moves the hand a cell per key press onto the tile, in play, and selects it. */
    private static void pick(int l, int r, int c) {
        Phone.waitFor(8000, () -> Game.screen() == 1);
        int[] pos = new int[2];
        Phone.call("GameCanvas", "tileToPixel", l, r, c, pos);
        for (int n = 0; n < 12 && !(Game.i("curLayer") == l && Game.i("curRow") == r && Game.i("curCol") == c); n++) {
            int x = Game.i("cursorPixelX") - pos[0] - 7, y = Game.i("cursorPixelY") - pos[1] - 8;
            Game.key(x < -7 ? Phone.RIGHT : x > 7 ? Phone.LEFT : y < -8 ? Phone.DOWN : Phone.UP);
        }
        Game.key(Phone.FIRE);
    }
}
