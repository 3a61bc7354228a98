import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Start-up and the menus, each driven by keys from start-up. */
public class MenuTest {
    /** Waits (at most 5 s) for an int field of GameCanvas to reach a value, then checks it. */
    private static void until(String field, int value) {
        try {
            Phone.waitFor(5000, () -> Game.i(field) == value);
        } catch (AssertionError e) {
            assertEquals(field, value, Game.i(field));
        }
    }

    private static String text(int id) { return (String) Phone.call("GameCanvas", "getText", id); }

    /** Byte i of record 1 of PMJRS, as saved. */
    private static int rec(int i) { return Phone.record()[i]; }

    @Test
    public void startUpLoadsAsksSoundShowsTitleThenMenu() {
        Game.start(); // boot pictures and the ten load steps end at the sound prompt
        assertTrue(Game.i("loadStep") == 0 && Game.b("yesSelected")); // prompt opens on "yes"
        Game.key(Phone.RIGHT);
        assertFalse(Game.b("yesSelected"));
        Game.key(Phone.LEFT); // the player changes his mind: yes
        Game.key(Phone.FIRE);
        until("gameState", 8); // title
        assertTrue(Game.b("soundOn"));
        assertEquals(7, Game.i("currentMusic")); // the menu track asked for at once
        Game.key(Phone.KEY0 + 2); // any key
        Game.menuReady();
        assertEquals(0, Game.i("menuId"));
        assertEquals(0, Game.i("menuIndex"));
        assertEquals(text(181), Game.get("guideText")); // the guide's line for "Quick game"
    }

    @Test
    public void mainMenuMovesEntersPagesAndGoesBack() {
        Game.toMenu(false);
        Game.key(Phone.UP);
        until("menuIndex", 6); // wraps to Exit
        assertEquals(text(193), Game.get("guideText"));
        Game.key(Phone.DOWN);
        until("menuIndex", 0);
        Game.key(Phone.SOFT1); // BACK on the top page: nothing to go up to
        Game.frames(4);
        assertEquals(0, Game.i("menuId"));
        assertEquals(0, Game.i("menuIndex"));
        assertEquals(1, Game.state());
        int[][] pages = {{1, 1, 7}, {4, 2, 11}, {3, 3, 13}}; // item on page 0, page it opens, its first item
        for (int[] p : pages) {
            Game.keys(Phone.DOWN, p[0]);
            Game.key(Phone.FIRE);
            until("menuId", p[1]);
            assertEquals(p[2], Game.i("menuIndex"));
            Game.key(Phone.SOFT1);
            until("menuId", 0);
            assertEquals(p[0], Game.i("menuIndex")); // back on the item that opened the page
            Game.keys(Phone.UP, p[0]);
            until("menuIndex", 0);
        }
        Game.key(Phone.DOWN);
        Game.key(Phone.KEY0 + 5); // '5' selects too
        until("menuId", 1);
        Game.keys(Phone.UP, 1);
        until("menuIndex", 10); // page 1 wraps inside its own items 7..10
        assertEquals(text(186), Game.get("guideText"));
    }

    @Test
    public void statisticsShowSavedFiguresAndBackReturns() {
        Game.toMenu(false);
        // Figures as a few played games leave them (set here to skip the games).
        Game.set("gamesPlayed", 4);
        Game.set("gamesWon", 3);
        Game.set("hintsUsed", 7);
        Game.keys(Phone.DOWN, 2);
        Game.key(Phone.FIRE);
        until("gameState", 12);
        // Entering saves: games played, won and hints used sit at bytes 323..328 of the record.
        Phone.waitFor(5000, () -> rec(324) == 4);
        assertEquals(3, rec(326));
        assertEquals(7, rec(328));
        Game.key(Phone.SOFT1);
        until("gameState", 1);
        assertEquals(2, Game.i("menuIndex"));
    }

    @Test
    public void optionsSwitchSoundAndAutoHintAndBackSavesThem() {
        Game.toMenu(true);
        Game.keys(Phone.DOWN, 3);
        Game.key(Phone.FIRE);
        until("menuId", 3);
        Game.key(Phone.LEFT); // sound off: the music stops at once
        assertFalse(Game.b("soundOn"));
        assertEquals(-1, Game.i("currentMusic"));
        assertNull(Game.get("musicPlayer"));
        Game.key(Phone.FIRE); // on again: the menu track starts at once
        assertTrue(Game.b("soundOn"));
        assertEquals(7, Game.i("currentMusic"));
        Game.key(Phone.RIGHT); // and off, as it is saved
        Game.key(Phone.DOWN);
        Game.key(Phone.RIGHT); // automatic hint on
        assertTrue(Game.b("autoHintOn"));
        Game.key(Phone.SOFT1);
        until("menuId", 0);
        Phone.waitFor(5000, () -> rec(1) == 1); // record: sound, automatic hint
        assertEquals(0, rec(0));
    }

    @Test
    public void resetProgressAsksThenRestoresTheStartUpDefaultsAndSaves() {
        Game.toMenu(false);
        // Progress as play leaves it (set here): level 1, background 3 and tile set 2 unlocked,
        // level 1 cleared twice, a game played, the tutorial offer no longer shown.
        ((boolean[]) Game.get("unlockedLevels"))[1] = true;
        ((boolean[]) Game.get("unlockedBackgrounds"))[3] = true;
        ((boolean[]) Game.get("unlockedTilesets"))[2] = true;
        ((int[]) Game.get("clearCounts"))[1] = 2;
        Game.set("gamesPlayed", 1);
        Game.set("tutorialOfferDisabled", true);
        Game.set("tutorialDeclines", 2);
        Game.keys(Phone.DOWN, 3);
        Game.key(Phone.FIRE);
        until("menuId", 3);
        Game.keys(Phone.UP, 1);
        until("menuIndex", 15);
        Game.key(Phone.FIRE);
        assertEquals(text(32), Game.get("messageText"));
        assertFalse(Game.b("yesSelected")); // the confirmation opens on "No"
        Game.key(Phone.FIRE); // "No" keeps everything
        assertFalse(Game.b("messageOpen"));
        assertEquals(text(188), Game.get("guideText"));
        assertTrue(((boolean[]) Game.get("unlockedLevels"))[1]);
        assertEquals(1, Game.i("gamesPlayed"));
        Game.key(Phone.FIRE);
        Game.key(Phone.LEFT);
        Game.key(Phone.FIRE); // "Yes"
        assertEquals(text(33), Game.get("guideText"));
        assertArrayEquals(new boolean[] {true, false, false, false}, (boolean[]) Game.get("unlockedTilesets"));
        assertFalse(((boolean[]) Game.get("unlockedLevels"))[1]);
        assertTrue(((boolean[]) Game.get("unlockedLevels"))[0] && ((boolean[]) Game.get("unlockedLevels"))[32]);
        assertFalse(((boolean[]) Game.get("unlockedBackgrounds"))[3]);
        assertEquals(0, ((int[]) Game.get("clearCounts"))[1]);
        assertEquals(0, Game.i("gamesPlayed"));
        assertFalse(Game.b("tutorialOfferDisabled"));
        assertEquals(0, Game.i("tutorialDeclines"));
        // saved: the unlock bytes start at 27 (level 1 at 28, background 3 at 70, tile set 2 at 77)
        Phone.waitFor(5000, () -> rec(1) == 0 && rec(2) == 0 && rec(3) == 0 && rec(28) == 0 && rec(70) == 0 && rec(77) == 0);
        assertEquals(1, rec(27));
    }

    @Test
    public void instructionsShowAndBackReturnsToHelp() {
        Game.toMenu(false);
        Game.keys(Phone.DOWN, 4);
        Game.key(Phone.FIRE);
        until("menuId", 2);
        Game.key(Phone.FIRE);
        until("gameState", 14);
        Game.key(Phone.SOFT1);
        until("gameState", 1);
        assertEquals(2, Game.i("menuId"));
        assertEquals(11, Game.i("menuIndex"));
    }

    @Test
    public void aboutShowsTheJarVersionAndTurnsPages() throws Exception {
        Game.toMenu(false);
        Game.keys(Phone.DOWN, 5);
        Game.key(Phone.FIRE);
        until("gameState", 15);
        Phone.waitFor(5000, () -> !Game.b("needsRedraw"));
        // The first page must read text 238 with the manifest's MIDlet-Version: drawing that over
        // the screen with the game's own font changes no pixel.
        Image screen = (Image) Game.get("backBuffer");
        Image copy = Image.createImage(128, 127);
        copy.getGraphics().drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
        Object font = Game.get("font");
        font.getClass().getMethod("drawString", Graphics.class, String.class, int.class, int.class, int.class)
                .invoke(font, copy.getGraphics(), text(238).replace("%s", "1.2.9"), 64, 63, Graphics.VCENTER | Graphics.HCENTER);
        int[] a = new int[128 * 127], b = new int[128 * 127];
        screen.getRGB(a, 0, 128, 0, 0, 128, 127);
        copy.getRGB(b, 0, 128, 0, 0, 128, 127);
        assertArrayEquals(a, b);
        Game.key(Phone.LEFT);
        until("aboutPage", 9); // the pages wrap
        Game.key(Phone.RIGHT);
        Game.key(Phone.RIGHT);
        until("aboutPage", 1);
        Game.key(Phone.SOFT1);
        until("gameState", 1);
        assertEquals(5, Game.i("menuIndex"));
    }

    @Test
    public void exitAsksSaysGoodbyeSavesAndEndsTheMidlet() {
        Game.toMenu(false);
        assertEquals(1, rec(0)); // the start-up save holds the sound prompt's default, on
        Game.key(Phone.UP);
        until("menuIndex", 6);
        Game.key(Phone.FIRE);
        assertEquals(text(194), Game.get("messageText"));
        Game.key(Phone.FIRE); // opens on "No": the menu stays
        assertFalse(Game.b("messageOpen"));
        assertEquals(1, Game.state());
        Game.key(Phone.FIRE);
        Game.key(Phone.LEFT);
        Game.key(Phone.FIRE);
        assertEquals(text(195), Game.get("guideText")); // the guide's goodbye
        Phone.waitFor(10000, () -> !Phone.running());
        assertEquals(3, Game.state());
        assertNull(Game.get("recordStore")); // closed
        assertEquals(0, rec(0)); // settings saved: sound off
    }
}
