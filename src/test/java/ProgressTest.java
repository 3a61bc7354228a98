import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Progress kept across starts, interruption, music by event, key cheats. */
public class ProgressTest {
    /**
     * Keys typed one after another ('*' is the star key), each held until the game has acted on
     * its press: the cheats act on the release, which must come after what the press does.
     */
    private static void type(String keys) {
        for (char c : keys.toCharArray()) {
            int code = c == '*' ? Phone.STAR : c;
            Phone.press(code);
            Game.frames(3);
            Phone.release(code);
            Game.frames(2);
        }
    }

    /** From the idle main menu into play: quick game, "No" to the tutorial offer, FIRE on the set-up screen. */
    private static void toPlay() {
        Game.toSetUp();
        Game.key(Phone.FIRE);
        Phone.waitFor(20000, () -> Game.state() == 2 && Game.screen() == 1);
    }

    /** On the lose screen, once the guide has settled: "Yes" to try again, back in play. */
    private static void retry() throws Exception {
        Object guide = Game.get("guideSprite");
        java.lang.reflect.Field playing = guide.getClass().getField("playing");
        Phone.waitFor(10000, () -> {
            try {
                return Game.screen() == 3 && !playing.getBoolean(guide);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        Game.key(Phone.LEFT);
        Game.key(Phone.FIRE);
        Phone.waitFor(20000, () -> Game.screen() == 1);
    }

    /** Calls a method of the canvas on this thread, as the phone's Display calls hideNotify/showNotify. */
    private static void canvas(String name, Object... args) throws Exception {
        Object c = Phone.current();
        for (java.lang.reflect.Method m : c.getClass().getMethods())
            if (m.getName().equals(name)) m.invoke(c, args);
    }

    private static boolean[] unlocks() { return (boolean[]) Game.get("unlockedLevels"); }

    @Test
    public void progressIsKeptAcrossStartsOnOneStore() {
        Game.toMenu(false);
        // A first start, with no store, begins from the defaults: levels 0 and 32 open.
        Phone.waitFor(5000, () -> Phone.record() != null);
        assertEquals(1, Phone.record()[27]);
        assertEquals(0, Phone.record()[28]);
        assertTrue(unlocks()[0] && unlocks()[32] && !unlocks()[1]);
        Game.keys(Phone.DOWN, 3);
        Game.key(Phone.FIRE);
        Game.key(Phone.DOWN);
        Game.key(Phone.RIGHT); // automatic hint on
        Game.key(Phone.SOFT1);
        type("73911"); // cheats, to win at once
        Game.keys(Phone.UP, 2);
        Game.key(Phone.FIRE); // game modes
        Game.key(Phone.DOWN);
        Game.key(Phone.FIRE); // challenge run
        Phone.waitFor(20000, () -> Game.screen() == 13); // "Level 1 of 10"
        Game.key(Phone.KEY0);
        Phone.waitFor(5000, () -> Game.screen() == 1);
        int level = ((int[]) Game.get("runLevels"))[0];
        type("*04");
        Phone.waitFor(5000, () -> Phone.record()[326] == 1); // games won, saved with the run

        Phone.restart();
        Game.waitState(4);
        Phone.waitFor(5000, () -> Game.i("gamesWon") == 1); // read at start-up
        assertEquals(1, Game.i("gamesPlayed")); // games played
        assertEquals(1, ((int[]) Game.get("clearCounts"))[level]); // the level cleared once
        assertTrue(unlocks()[level + 1]); // and the one after it opened
        assertTrue(Game.b("autoHintOn")); // automatic hint
        assertFalse(Game.b("cheatEnabled")); // cheats are not kept
        assertTrue(Game.b("runInProgress")); // the challenge run in progress, at its second level
        assertEquals(1, Game.i("runLevelsDone"));
        Game.promptToMenu(true);
        Game.key(Phone.DOWN);
        Game.key(Phone.FIRE);
        Game.key(Phone.DOWN);
        Game.key(Phone.FIRE);
        assertEquals(Phone.call("GameCanvas", "getText", 35), Game.get("messageText")); // "Continue?"
    }

    @Test
    public void randomChoicesOfTheSetUpAreKeptAcrossStarts() {
        Game.toMenu(false);
        Game.toSetUp();
        Game.key(Phone.LEFT); // tile set: random
        Game.key(Phone.DOWN);
        Game.key(Phone.LEFT); // layout: random
        Game.key(Phone.FIRE);
        Phone.waitFor(20000, () -> Game.state() == 2 && Game.screen() == 1);
        Game.key(Phone.SOFT2);
        Game.keys(Phone.DOWN, 5); // quit to the main menu, which saves
        Game.key(Phone.FIRE);
        Game.key(Phone.LEFT);
        Game.key(Phone.FIRE);
        Game.menuReady();
        Phone.waitFor(5000, () -> Phone.record()[4] == -1); // the layout choice

        Phone.restart();
        Game.waitState(4);
        Phone.waitFor(5000, () -> Game.i("freePlayLevel") == -1); // read back as "random", not 255
        assertEquals(-1, Game.i("freePlayTileSet"));
        Game.promptToMenu(true);
        Game.toSetUp();
        assertEquals(-1, Game.i("currentLevel")); // the set-up screen shows "random" again
    }

    @Test
    public void anEmptyRecordStartsFromTheDefaultsAndIsWrittenAgain() throws Exception {
        Game.start();
        Phone.waitFor(5000, () -> Phone.record() != null);
        Phone.stop();
        RecordStore rs = RecordStore.openRecordStore(Phone.STORE, false);
        rs.setRecord(1, new byte[0], 0, 0); // the store left with an empty record
        rs.closeRecordStore();
        Phone.restart();
        Game.waitState(4);
        Phone.waitFor(5000, () -> Phone.record().length == 329); // rewritten whole
        assertTrue(unlocks()[0] && unlocks()[32] && !unlocks()[1]);
        assertEquals(0, Game.i("gamesPlayed"));
        Game.key(Phone.FIRE);
        Game.waitState(8); // and the game goes on
    }

    @Test
    public void hideWhileLoadingLoadsAgainAndHideInPlayStopsMusicFreezesAndShowPauses() throws Exception {
        Game.toMenu(true);
        Game.toSetUp();
        Game.key(Phone.FIRE);
        Phone.waitFor(20000, () -> Game.state() == 2 && Game.screen() == 5 && Game.i("loadStep") >= 1);
        canvas("hideNotify"); // an incoming call while the level loads
        assertEquals(5, Game.screen()); // caught while loading, past step 0
        // A mark that only loading step 0 clears (the special-tile tip flag), set while frozen.
        Game.set("regionHintUsed", true);
        canvas("showNotify");
        Phone.waitFor(20000, () -> Game.screen() == 1);
        assertFalse(Game.b("regionHintUsed")); // the level loaded again from step 0

        Game.key(Phone.SOFT2); // pause menu
        Phone.waitFor(5000, () -> Game.screen() == 6);
        Game.key(Phone.DOWN); // item 17, sound
        Game.key(Phone.LEFT);
        Game.key(Phone.LEFT); // on again: track 10 in play
        assertEquals(10, Game.i("currentMusic"));
        Game.key(Phone.SOFT1);
        Phone.waitFor(5000, () -> Game.screen() == 1);
        canvas("hideNotify"); // an incoming call in play
        Phone.waitFor(5000, () -> Game.get("musicPlayer") == null);
        assertEquals(-1, Game.i("currentMusic"));
        int clock = Game.i("blinkClock");
        Game.sleep(300);
        assertEquals(clock, Game.i("blinkClock")); // play frozen
        canvas("showNotify");
        Phone.waitFor(5000, () -> Game.screen() == 6);
        assertEquals(4, Game.i("menuId")); // the pause menu of a quick game
        assertEquals(16, Game.i("menuIndex")); // on "Resume"
        Game.key(Phone.SOFT1);
        Phone.waitFor(5000, () -> Game.screen() == 1);
    }

    @Test
    public void musicPlaysOnEventsWithSoundOnAndNoneWithSoundOff() throws Exception {
        Game.toMenu(true);
        assertEquals(7, Game.i("currentMusic")); // title and menu
        type("73911");
        toPlay();
        Game.key(Phone.FIRE); // the tile under the starting cursor is blocked
        assertEquals(0, Game.i("currentMusic"));
        type("*05"); // lose
        Phone.waitFor(5000, () -> Game.screen() == 3);
        assertEquals(3, Game.i("currentMusic"));
        // A track ending releases its player: the player's end-of-media event.
        canvas("playerUpdate", Game.get("musicPlayer"), "endOfMedia", null);
        assertEquals(-1, Game.i("currentMusic"));
        assertNull(Game.get("musicPlayer"));

        Game.toMenu(false);
        toPlay();
        Game.key(Phone.FIRE);
        assertEquals(-1, Game.i("currentMusic")); // no track at all with sound off
        assertNull(Game.get("musicPlayer"));
    }

    @Test
    public void keyCheats() throws Exception {
        Game.toMenu(false);
        type("*06"); // cheats off: nothing
        assertFalse(unlocks()[5]);
        type("73910"); // a wrong key starts the code again
        type("1");
        assertFalse(Game.b("cheatEnabled"));
        type("73911");
        assertTrue(Game.b("cheatEnabled"));
        type("*06"); // every level, background and tile set
        boolean[] all40 = new boolean[40], all8 = new boolean[8], all4 = new boolean[4];
        java.util.Arrays.fill(all40, true);
        java.util.Arrays.fill(all8, true);
        java.util.Arrays.fill(all4, true);
        assertArrayEquals(all40, unlocks());
        assertArrayEquals(all8, (boolean[]) Game.get("unlockedBackgrounds"));
        assertArrayEquals(all4, (boolean[]) Game.get("unlockedTilesets"));
        toPlay();
        type("*01"); // reload the level
        Phone.waitFor(5000, () -> Game.screen() == 5 || Game.screen() == 0);
        Phone.waitFor(20000, () -> Game.screen() == 1);
        type("*05"); // lose
        Phone.waitFor(5000, () -> Game.screen() == 3);
        retry();
        type("*04"); // win
        Phone.waitFor(5000, () -> Game.screen() == 4);
    }
}
