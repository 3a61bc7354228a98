/**
 * The game as the tests see it: its static state read through Phone, keys held like a finger's,
 * and the way from start-up to the main menu.
 */
final class Game {
    static int i(String field) { return ((Integer) Phone.get("GameCanvas", field)).intValue(); }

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

    /** A key tapped, then a few frames for the game to act on it. */
    static void key(int code) {
        Phone.tap(code);
        sleep(120);
    }

    static void keys(int code, int times) {
        for (int n = 0; n < times; n++) key(code);
    }

    static void waitState(int state) { Phone.waitFor(10000, () -> state() == state); }

    /** Started on an empty record store, up to the sound prompt. */
    static void start() {
        Phone.start();
        waitState(4);
    }
}
