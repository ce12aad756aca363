/**
 * Stands in for the game's screen, which is not in this source: it keeps the last pointer point
 * and whether the pointer is down, and answers the layout of screen 3 from two flags the game sets.
 */
class GameScreen {

    /**
     * -1 until the first pointer event; the last point is kept after the lift.
     */
    static int pointerX = -1;
    static int pointerY = -1;
    static boolean pointerDown = false;
    static boolean specialMenu = false;
    static boolean extraButton = false;


    static void onPress(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerDown = true;
    }


    /**
     * A move counts as the pointer being down, even with no press before it.
     */
    static void onMove(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerDown = true;
    }


    /**
     * The lift: the pointer is up.
     */
    static void onDrag(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerDown = false;
    }


    static boolean hasSpecialMenu() {
        return specialMenu;
    }


    static boolean hasExtraButton() {
        return extraButton;
    }
}
