import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {
    @Test
    public void loadsUpToTheSoundPrompt() {
        Phone.start();
        Game.waitState(4);
        assertEquals("Enable sound?", Phone.call("GameCanvas", "getText", 43));
    }
}
