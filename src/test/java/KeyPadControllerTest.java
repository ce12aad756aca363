/*
 * Exercises KeyPadController through the one instance getInstance returns for a shared GameState,
 * driven the way the game's loop drives it. Each test sets GameState's static fields for a screen
 * and shows it with one frame. It then sends pointer events, each followed by update(). It checks
 * the codes queued in keysPressed, the codes held in keysDown, and the fields the controller sets.
 * Because every test shares these statics and the controller, reset puts them back before each
 * test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the one shared controller as the game does: GameState's fields set for a screen, pointer
 * events, then update() once a frame.
 */
class KeyPadControllerTest {

    /**
     * Static, so every test drives the same controller; reset sets screen back to 0 and runs one
     * frame before each test.
     */
    static GameState game = new GameState();
    static KeyPadController pad = KeyPadController.getInstance(game);


    @BeforeEach
    void reset() {
        // A value left by one test, such as gridMode 7 or heldItems {4}, would otherwise carry
        // into the next.
        GameState.subState = 0;
        GameState.subMode = 0;
        GameState.menuType = 0;
        GameState.menuCursor = 0;
        GameState.gridMode = 0;
        GameState.selectedItem = 0;
        GameState.itemCount = 0;
        GameState.scrollBase = 0;
        GameState.scrollTarget = 0;
        GameState.anchorIndex = 0;
        GameState.pageIndex = 0;
        GameState.lastChoice = -1;
        GameState.expanded = false;
        GameState.hoverEnabled = false;
        GameState.compact = false;
        GameState.autoOpen = false;
        GameState.locked = false;
        GameState.menuOpen = false;
        GameState.gridRefresh = false;
        GameState.heldItems = new int[0];
        GameState.rowMap = new int[5];
        // Setting the counts to 0 is enough, since only the first keysDownCount and
        // keysPressedCount entries are read.
        game.keysDownCount = 0;
        game.keysPressedCount = 0;
        GameState.screen = 0;
        pad.update();
    }


    /**
     * Puts the game on the screen and runs the frame that builds its layout.
     */
    static void show(int screen) {
        GameState.screen = screen;
        pad.update();
    }


    static void press(int x, int y) {
        pad.pressPointer(x, y);
        pad.update();
    }


    static void move(int x, int y) {
        pad.movePointer(x, y);
        pad.update();
    }


    static void lift(int x, int y) {
        // dragPointer is the lift, as in KeyPadExample's tap.
        pad.dragPointer(x, y);
        pad.update();
    }


    static void tap(int x, int y) {
        press(x, y);
        lift(x, y);
    }


    /**
     * The codes pressed since the last call, as the game's loop reads them.
     */
    static String pressed() {
        // Codes are joined by single spaces, so presses 50 and 53 read "50 53" and no press reads
        // "". Zeroing the count makes each call return only newer codes.
        String codes = "";
        for (int i = 0; i < game.keysPressedCount; i++) {
            codes += (i > 0 ? " " : "") + game.keysPressed[i];
        }
        game.keysPressedCount = 0;
        return codes;
    }


    static boolean isDown(int keyCode) {
        for (int i = 0; i < game.keysDownCount; i++) {
            if (game.keysDown[i] == keyCode) {
                return true;
            }
        }
        return false;
    }


    @Test
    void keyFiresOnLift() {
        // The press only marks key slot 5 held. Code 53 is queued and held on the lift and is up
        // one frame later.
        show(2);
        press(120, 200);
        assertTrue(KeyPadController.isKeyHeld(5));
        assertEquals("", pressed());
        lift(120, 200);
        assertEquals("53", pressed());
        assertTrue(isDown(53));
        pad.update();
        assertFalse(isDown(53));
    }


    @Test
    void keyHeldWhileTouched() {
        // On screen 3 code 55 is queued and down as soon as the press lands; moving to 100,100
        // takes it up.
        show(3);
        press(10, 10);
        assertEquals("55", pressed());
        assertTrue(isDown(55));
        move(100, 100);
        assertFalse(isDown(55));
    }


    @Test
    void softKeys() {
        // On screen 42 the right soft key at 200,370 sends -7 and the left sends nothing. On
        // screen 7 with menuType 2, the left key sends -6 only after selectedItem 4 is held and
        // requestRedraw rebuilds the layout.
        show(42);
        lift(200, 370);
        assertEquals("-7", pressed());
        pad.update();
        lift(20, 370);
        assertEquals("", pressed());

        GameState.menuType = 2;
        GameState.selectedItem = 4;
        show(7);
        lift(30, 370);
        assertEquals("", pressed());
        GameState.heldItems = new int[] {4};
        pad.requestRedraw();
        pad.update();
        lift(30, 370);
        assertEquals("-6", pressed());
    }


    @Test
    void listRowSelectsItsIndex() {
        show(42);
        press(50, 110);
        assertEquals(1, GameState.selectedIndex);
        assertEquals(1, GameState.highlightIndex);
        assertTrue(GameState.touchHandled);
        assertEquals("", pressed());
        lift(50, 110);
        assertEquals("53", pressed());
    }


    @Test
    void mapPicksOnlySelectablePlaces() {
        // The 0 at index 1 makes place 1 unpickable, so the press at 100,50 leaves menuCursor at
        // 0. Place 3 at 60,130 is taken, and its lift queues 50.
        GameState.rowMap = new int[] {1, 0, 1, 1, 1};
        show(101);
        press(100, 50);
        assertEquals(0, GameState.menuCursor);
        lift(100, 50);
        pad.update();
        pressed();
        press(60, 130);
        assertEquals(3, GameState.menuCursor);
        lift(60, 130);
        assertEquals("50", pressed());
    }


    @Test
    void itemGridExpandsAndScrolls() {
        // With six items, the lift at 150,120 queues 48, sets anchorIndex 1 and expands; a second
        // tap collapses. With scrollBase 2, the tap at 50,290 gives scrollTarget 4.
        GameState.itemCount = 6;
        show(210);
        lift(150, 120);
        assertEquals("48", pressed());
        assertEquals(1, GameState.anchorIndex);
        assertTrue(GameState.expanded);
        pad.update();
        tap(150, 120);
        assertFalse(GameState.expanded);
        pad.update();

        GameState.scrollBase = 2;
        pressed();
        tap(50, 290);
        assertEquals("53", pressed());
        assertEquals(4, GameState.scrollTarget);
    }


    @Test
    void hoverPickFiresOnTheFourthFrame() {
        // Counting the lift's own frame, code 35 comes on the fourth frame after the press is
        // released.
        GameState.subState = 1;
        GameState.hoverEnabled = true;
        show(105);
        press(80, 110);
        assertEquals(1, GameState.hoverIndex);
        lift(80, 110);
        pad.update();
        pad.update();
        assertEquals("", pressed());
        pad.update();
        assertEquals("35", pressed());
    }


    @Test
    void swipePages() {
        // Each 30-pixel move right queues 52 without holding it, and the move back left queues 54.
        // swipeConsumed stays set until the lift.
        show(218);
        press(50, 100);
        move(80, 100);
        assertEquals("52", pressed());
        assertFalse(isDown(52));
        assertTrue(KeyPadController.swipeConsumed);
        move(110, 100);
        assertEquals("52", pressed());
        move(60, 100);
        assertEquals("54", pressed());
        lift(60, 100);
        assertFalse(KeyPadController.swipeConsumed);

        // a press below the box still takes the start point
        press(120, 300);
        move(120, 260);
        assertEquals("", pressed());
    }


    @Test
    void spriteTabsSelectPages() {
        // The press at 80,20 picks sprite tab 1: pageIndex 1, scrollBase 0, menu open. With
        // autoOpen and lastChoice 2, the press at 200,30 opens screen 215.
        GameState.compact = true;
        GameState.itemCount = 3;
        GameState.scrollBase = 2;
        show(210);
        press(80, 20);
        assertTrue(pad.isSpriteSelected(1));
        assertEquals(1, GameState.pageIndex);
        assertEquals(0, GameState.scrollBase);
        assertTrue(GameState.menuOpen);
        lift(80, 20);

        GameState.autoOpen = true;
        GameState.lastChoice = 2;
        press(200, 30);
        assertEquals(215, GameState.screen);
    }


    @Test
    void keyGridAndItsRefresh() {
        // The point 20,70 is in slot 1 of the 37 by 37 key grid and gives 49. A lift at 100,190
        // asks for a grid refresh unless locked is set.
        show(215);
        tap(20, 70);
        assertEquals("49", pressed());
        pad.update();
        lift(100, 190);
        assertTrue(GameState.gridRefresh);

        GameState.gridRefresh = false;
        GameState.locked = true;
        lift(100, 190);
        assertFalse(GameState.gridRefresh);
    }


    @Test
    void layoutRebuildReplacesOldRegions() {
        // After gridMode goes from 3 to 7 and a frame runs, the tap at 50,70 still selects row 0,
        // so the rebuilt layout answers the new position.
        GameState.gridMode = 3;
        show(16);
        tap(50, 80);
        assertEquals(0, GameState.selectedIndex);
        assertEquals("53", pressed());
        pad.update();
        GameState.gridMode = 7;
        pad.update();
        tap(50, 70);
        assertEquals(0, GameState.selectedIndex);
    }
}
