import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The text table and the level file, read through the game's own loaders once start-up has loaded them. */
public class ResourcesTest {
    @Test
    public void textsAndLevelsLoadThroughTheGamesLoaders() {
        Game.start();
        assertEquals("Quick game", Phone.call("GameCanvas", "getText", 0));
        assertEquals("First Step", Phone.call("GameCanvas", "getText", 54));
        assertTrue(((String) Phone.call("GameCanvas", "getText", 247)).length() > 0);
        String tiles = (String) Phone.call("GameCanvas", "getText", 98);
        assertEquals("Tiles: 12", Phone.call("GameCanvas", "formatMessage", tiles, "12", "", "", "", ""));
        // one argument given and the rest null, five given for five, and text before a "% "
        assertEquals("Player 2 wins!", Phone.call("GameCanvas", "formatMessage", Phone.call("GameCanvas", "getText", 212), "2", null, null, null, null));
        assertEquals("1-2-3-4-5", Phone.call("GameCanvas", "formatMessage", "%s-%s-%s-%s-%s", "1", "2", "3", "4", "5"));
        assertEquals("Won 50% of 4", Phone.call("GameCanvas", "formatMessage", "Won 50% of %s", "4", "", "", "", ""));
        // levels 0..39 and the tutorial's 40: each deals in pairs
        for (int level = 0; level <= 40; level++) {
            Phone.call("GameCanvas", "loadLevel", level);
            int count = ((Integer) Phone.call("GameCanvas", "countOccupied")).intValue();
            assertTrue("level " + level + " has " + count + " tiles", count >= 4 && count % 2 == 0);
        }
    }
}
