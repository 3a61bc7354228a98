/**
 * The game as the tests see it: its static state read through Phone, keys held like a finger's,
 * and the way from start-up to the main menu.
 */
final class Game {
    static int i(String field) { return ((Number) Phone.get("GameCanvas", field)).intValue(); }

    static boolean b(String field) { return ((Boolean) Phone.get("GameCanvas", field)).booleanValue(); }

    static Object get(String field) { return Phone.get("GameCanvas", field); }

    static void set(String field, Object value) { Phone.set("GameCanvas", field, value); }

    static int state() { return i("gameState"); }

    static int screen() { return i("currentScreen"); }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A key held for two frames of the game's loop and released for two more, as a finger taps it. */
    static void key(int code) {
        Phone.press(code);
        frames(2);
        Phone.release(code);
        frames(2);
    }

    /** Waits (at most a second) until the game's loop has run n more passes. */
    static void frames(int n) {
        long end = System.currentTimeMillis() + 1000;
        int last = i("blinkClock");
        while (n > 0 && System.currentTimeMillis() < end) {
            sleep(5);
            int now = i("blinkClock");
            if (now != last) {
                last = now;
                n--;
            }
        }
    }

    static void keys(int code, int times) {
        for (int n = 0; n < times; n++) key(code);
    }

    static void waitState(int state) { Phone.waitFor(10000, () -> state() == state); }

    /** Started on an empty record store, through the sound prompt (LEFT yes, RIGHT no) and the title, to the main menu. */
    static void toMenu(boolean sound) {
        start();
        promptToMenu(sound);
    }

    /** From the sound prompt (as after a restart), through the title, to the idle main menu. */
    static void promptToMenu(boolean sound) {
        key(sound ? Phone.LEFT : Phone.RIGHT);
        key(Phone.FIRE);
        waitState(8);
        key(Phone.FIRE);
        menuReady();
    }

    /** From the idle main menu: quick game, "No" to the tutorial offer, up to the set-up screen taking keys. */
    static void toSetUp() {
        key(Phone.FIRE);
        Phone.waitFor(5000, () -> b("messageOpen"));
        key(Phone.RIGHT);
        key(Phone.FIRE);
        Phone.waitFor(10000, () -> state() == 13 && !b("setupLoading"));
    }

    /** The main menu idle: its guide settled and no dialog open. */
    static void menuReady() {
        Phone.waitFor(10000, () -> state() == 1 && i("guidePhase") == 3 && !b("messageOpen"));
    }

    /** Started on an empty record store, up to the sound prompt. */
    static void start() {
        Phone.start();
        waitState(4);
    }
}
