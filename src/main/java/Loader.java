/*
 * Converts a single key bit into a state code kept in the static language field. paint then turns
 * that code into an index for Renderer.isActive, stores the answer in showing and resets the code
 * to 0. setKeyState must run before paint for a key to count, and each paint consumes at most one
 * state. showLoadingText separately picks a localized loading message for language numbers 0 to 5
 * and passes it with langIndex to Renderer.drawLoadingText.
 */
import javax.microedition.lcdui.Graphics;

public final class Loader
{

    /**
     * Holds the state code from mapKeyToState between setKeyState and paint, and 0 means no state.
     */
    public static int language = 0;
    static int langIndex = 0;
    static boolean showing = false;

    static {
        String[] lan = {"EN", "DE", "FR", "IT", "SP", "PT", "BR"};
    }

    Loader() {
        Renderer.init(GloftPMHJ.instance);
    }

    public final static void showLoadingText(int lang) {
        String language = "";
        // A number outside 0 to 5 leaves the message empty and keeps the langIndex from the
        // previous call.
        switch (lang) {
            case 0:
                language = "Loading...";
                langIndex = 0;
                break;

            case 1:
                language = "L\u00e4dt...";
                langIndex = 1;
                break;

            case 2:
                language = "Chargement...";
                langIndex = 2;
                break;

            case 3:
                language = "Caricamento...";
                langIndex = 3;
                break;

            case 4:
                language = "Cargando...";
                langIndex = 4;
                break;

            case 5:
                language = "Carregando...";
                langIndex = 5;
                break;
        }


        Renderer.drawLoadingText(language, langIndex);
    }
    
    public final static void setKeyState(int state) {
       language = mapKeyToState(state);
        
    }

    public final static void paint(Graphics sm) {
        int index = 0;
        
        Renderer.render(sm);

        // Every code that mapKeyToState can produce passes through unchanged, so index equals the
        // code; any other value, including 0, leaves index at 0. For example, key bit 4096 gives
        // code 23 and index 23.
        switch (language) {
            case 21:
                index = 21;
                break;

            case 23:
                index = 23;
                break;

            case 24:
                index = 24;
                break;

            case 25:
                index = 25;
                break;

            case 26:
                index = 26;
                break;

            case 32:
                index = 32;
                break;

            default:
                if (language == 11) {
                    index = 11;
                } else if (language >= 1 && language <= 10) {
                    index = 1 + (language - 1);
                }
                break;

        }


        showing = Renderer.isActive(index);
        
        language = 0;
   
    }

    // Maps a single key bit to its state code
     private static final int mapKeyToState(int keyState) {
        // Only an exact single bit matches, so a mask with two keys held, such as 3, returns 0;
        // bits 16384 and 32768 both give 25, and bits 262144 and 524288 both give 11.
        switch (keyState) {
            case 1:
                return 1;

            case 2:
                return 2;

            case 4:
                return 3;

            case 8:
                return 4;

            case 16:
                return 5;

            case 32:
                return 6;

            case 64:
                return 7;

            case 128:
                return 8;

            case 256:
                return 9;

            case 512:
                return 10;

            case 1024:
                return 21;

            case 2048:
                return 32;

            case 4096:
                return 23;

            case 8192:
                return 24;

            case 16384:
                return 25;

            case 32768:
                return 25;

            case 65536:
                return 26;

            case 262144:
            case 524288:
                return 11;
        }

        return 0;
    }
}
