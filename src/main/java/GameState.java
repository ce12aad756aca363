/**
 * The game's state as KeyPadController reads and sets it, and the game's key input. It holds only
 * what the controller uses and stands in for the rest of the game, whose screens, drawing and logic
 * are not in this source.
 */
class GameState {

    static int screen = 0;
    static int subState = 0;
    static int subMode = 0;
    static int menuType = 0;
    static int menuCursor = 0;
    static int menuChoice = 0;
    static int dialogId = 0;
    static int gridMode = 0;
    static int mapCode = 0;
    static int optionFlag = 0;
    static int targetItem = -1;
    static int selectedItem = 0;
    static int showList = 0;
    static int itemCount = 0;
    static int scrollBase = 0;
    static int scrollTarget = 0;
    static int anchorIndex = 0;
    /**
     * -1 means no index; clearTouch sets it back to -1.
     */
    static int selectedIndex = -1;
    static int highlightIndex = -1;
    static int lastIndex = -1;
    static int hoverIndex = -1;
    static int pageIndex = 0;
    static int lastChoice = -1;

    static boolean touchHandled = false;
    static boolean pendingScroll = false;
    static boolean expanded = false;
    static boolean hoverEnabled = false;
    static boolean isBusy = false;
    static boolean isPaused = false;
    static boolean hasMap = false;
    static boolean compact = false;
    static boolean autoOpen = false;
    static boolean locked = false;
    static boolean pendingOpen = false;
    static boolean menuOpen = false;
    // set by refreshGrid; the game's frame redraws the grid of screen 215 and clears it
    static boolean gridRefresh = false;

    // one entry per place of the map screen 101, nonzero where that place can be picked
    static int[] rowMap = new int[5];
    // the item ids the player holds, one entry per item
    static int[] heldItems = new int[0];

    // key codes down now, the first keysDownCount entries in use
    int[] keysDown = new int[16];
    int keysDownCount = 0;
    // key codes pressed since the game's loop last read them, oldest first; the loop reads the
    // first keysPressedCount entries and sets the count back to 0
    int[] keysPressed = new int[16];
    int keysPressedCount = 0;


    /**
     * A press is kept in keysPressed even when its release comes in the same frame.
     */
    void keyPressed(int keyCode) {
        // A press past 16 unread entries is dropped, though the key can still be marked down.
        if (keysPressedCount < keysPressed.length) {
            keysPressed[keysPressedCount++] = keyCode;
        }
        // A key already down is not added twice, so one release clears it.
        for (int i = 0; i < keysDownCount; i++) {
            if (keysDown[i] == keyCode) {
                return;
            }
        }
        if (keysDownCount < keysDown.length) {
            keysDown[keysDownCount++] = keyCode;
        }
    }


    void keyReleased(int keyCode) {
        // A release for a key that is not down changes nothing.
        for (int i = 0; i < keysDownCount; i++) {
            if (keysDown[i] == keyCode) {
                // The last entry fills the gap, so keysDown does not keep its order.
                keysDown[i] = keysDown[--keysDownCount];
                return;
            }
        }
    }


    static boolean canSelect(int index, int[] map) {
        // index must lie within map, or this throws ArrayIndexOutOfBoundsException.
        return map[index] != 0;
    }


    /**
     * Clears what a touch set.
     */
    static void clearTouch() {
        // hoverIndex and lastIndex are left as they are.
        touchHandled = false;
        selectedIndex = -1;
        highlightIndex = -1;
    }


    /**
     * Counts repeats: heldItems {4, 2, 4} gives 2 for item 4, and an empty array gives 0.
     */
    static int countItems(int item) {
        int n = 0;
        for (int i = 0; i < heldItems.length; i++) {
            if (heldItems[i] == item) {
                n++;
            }
        }
        return n;
    }


    static void setMenuOpen(boolean open) {
        menuOpen = open;
    }


    static void openScreen(int id) {
        screen = id;
    }


    static void refreshGrid() {
        gridRefresh = true;
    }
}
