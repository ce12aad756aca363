/**
 * Turns pointer input into the key presses and releases that a GameState receives, so key-driven
 * screens can be used by touch. pressPointer, movePointer and dragPointer only record the latest
 * point with an action code (2, 0 and 1) and forward it to GameScreen; update, run once per frame,
 * compares a signature of the current screen with the last one, rebuilds that screen's touch
 * layout when it changed or requestRedraw was called, then feeds the recorded point through it. A
 * layout has keyMap slots placed with addRegion, an ordered list of hit regions whose index
 * selects an item, sprite buttons tracked by handleRelease, and horizontal swipes that handleDrag
 * turns into keys 52 and 54. Keys fired from a touch are flagged in pendingRelease and released at
 * the start of the next update. keyMap, the swipe state and the GameState reference are static,
 * and getInstance hands out one shared instance.
 */
final class KeyPadController {

    /**
     * Number of coming lifts on a hit region that dispatchPointer swallows without firing a key;
     * each press or move on a region resets it to 0, and hover mode on screen 105 sets it to 3.
     */
    private static int dragSkipCount = 0;
    /**
     * Index last seen by selectIndex in hover mode; dispatchPointer compares it with hoverIndex to
     * decide whether the hover timer restarts.
     */
    private int lastHoverIndex = 0;
    /**
     * Time in milliseconds when the pointer came onto a new hover index; selectIndex fires key 53
     * once more than 3000 ms have passed on the same index.
     */
    private long hoverStartTime = 0L;
    /**
     * lastScreen, lastMenuMode, lastSubMode and lastExtraMode hold the previous update's screen
     * signature; the -1 start makes the first update count as a change, and the switch in update
     * runs on lastScreen.
     */
    private int lastScreen = -1;
    private int lastMenuMode = -1;
    private int lastSubMode = -1;
    private int lastExtraMode = -1;
    /**
     * True for one update after the signature changed; it triggers the full reset and the layout
     * rebuild.
     */
    private boolean screenChanged = true;
    /**
     * One flag per keyMap slot, set by markKeyDown; update sends keyReleased for each flagged
     * slot's code at its start and clears the flag.
     */
    private boolean[] pendingRelease = new boolean[14];
    /**
     * Pointer handling in update runs only while this is below 0; resetCursor sets it to -1 and
     * each update without a signature change counts it down.
     */
    private int pointerDelay = 0;
    /**
     * Set by requestRedraw and by screens that rebuild after handling input; the next update
     * clears the hit regions and runs the current screen's layout code again.
     */
    private boolean layoutDirty = false;
    /**
     * Number of five-int entries in use in hitRegions, at most 100; an entry's position is the
     * index dispatchPointer reports.
     */
    private int hitRegionCount;
    // five ints per region: x, y, width, height, key code
    private int[] hitRegions = new int[500];
    // six ints per sprite: id, x, y, width, height, flags (1 used, 2 enabled, 4 pressed)
    private int[] sprites = new int[240];
    /**
     * Number of six-int entries in use in sprites, at most 40; reset to 0 on every screen change.
     */
    private int spriteCount = 0;
    /**
     * Last pointer action handleRelease saw; -1 after it has cleared the pressed bits for an idle
     * pointer, so the next idle calls skip that loop.
     */
    private int lastSpriteAction = -9999;
    /**
     * Id of the sprite found under the pointer on the last lift.
     */
    private int releasedSpriteId = -1;
    /**
     * Set by handleRelease when a lift lands on a sprite; update clears it and ends the frame.
     */
    private boolean spriteReleased = false;
    /**
     * X where the current swipe was last measured from; handleDrag moves it to the pointer after
     * each swipe, so one long drag can fire several swipes.
     */
    private static int dragStartX;
    /**
     * Set once a swipe fires; while it stays set, the swiping screens skip key slots and hit
     * regions, and handleDrag clears it on lift or when no pointer event is pending.
     */
    public static boolean swipeConsumed;
    /**
     * True from a press until the next lift, as tracked by handleDrag.
     */
    private static boolean dragging = false;
    /**
     * Area where swipes count, as x, y, width, height, written by setDragBounds and tested with
     * the strict isInBounds.
     */
    private int[] dragBounds = new int[4];
    /**
     * Horizontal distance in pixels a drag must pass to fire a swipe; handleDrag sets it to 100 on
     * screen 105 with subMode 1 and to 25 elsewhere.
     */
    private static int swipeThreshold = 25;
    /**
     * Left and right soft key choice for the current layout, set by setSoftKeys and turned into
     * keyMap slots 12 and 13 by drawSoftKeys.
     */
    private boolean leftSoftKey = false;
    private boolean rightSoftKey = false;
    private boolean leftKeyHidden = false;

    /**
     * Receiver of every keyPressed and keyReleased this class sends; set by the constructor.
     */
    private static GameState game;
    /**
     * Shared instance created on the first getInstance call.
     */
    private static KeyPadController instance;

    /**
     * -9999 marks no pending point; resetCursor puts both coordinates back there.
     */
    public int pointerX = -9999;
    public int pointerY = -9999;
    /**
     * -1 none, 2 press, 0 move while down, 1 lift; updateKeyStates, dispatchPointer, handleDrag
     * and handleRelease all branch on these values.
     */
    private int pointerAction = -1;

    // per key slot: x, y, width, height, key code, state (0 off, 1 active, 2 held), trigger type
    private static int[][] keyMap = {
        {-1, -1, -1, -1, 48, 0, 0},
        {-1, -1, -1, -1, 49, 0, 0},
        {-1, -1, -1, -1, 50, 0, 0},
        {-1, -1, -1, -1, 51, 0, 0},
        {-1, -1, -1, -1, 52, 0, 0},
        {-1, -1, -1, -1, 53, 0, 0},
        {-1, -1, -1, -1, 54, 0, 0},
        {-1, -1, -1, -1, 55, 0, 0},
        {-1, -1, -1, -1, 56, 0, 0},
        {-1, -1, -1, -1, 57, 0, 0},
        {-1, -1, -1, -1, 35, 0, 0},
        {-1, -1, -1, -1, 42, 0, 0},
        {-1, -1, -1, -1, -6, 0, 0},
        {-1, -1, -1, -1, -7, 0, 0},
    };


    /**
     * Records a press as action 2; each of the three pointer methods overwrites the stored point
     * and action, so update only sees the last event that arrived before it runs.
     */
    final void pressPointer(int x, int y) {
        int[] coords = makePoint(x, y);
        pointerX = coords[0];
        pointerY = coords[1];
        pointerAction = 2;
        GameScreen.onPress(pointerX, pointerY);
    }


    /**
     * Records action 1, which updateKeyStates, dispatchPointer, handleDrag and handleRelease treat
     * as the pointer lifting.
     */
    final void dragPointer(int x, int y) {
        int[] coords = makePoint(x, y);
        pointerX = coords[0];
        pointerY = coords[1];
        pointerAction = 1;
        GameScreen.onDrag(pointerX, pointerY);
    }


    /**
     * Records action 0, which the update loop treats as the pointer moving while down: it keeps
     * held slots held and measures swipes.
     */
    final void movePointer(int x, int y) {
        int[] coords = makePoint(x, y);
        pointerX = coords[0];
        pointerY = coords[1];
        pointerAction = 0;
        GameScreen.onMove(pointerX, pointerY);
    }


    /**
     * Runs when a lift fires a hit region: it stores idx in the three selection fields, then
     * applies the list, hover and menu rules of the current screen.
     */
    private void selectIndex(int idx) {
        GameState.selectedIndex = idx;
        GameState.highlightIndex = idx;
        GameState.lastIndex = idx;


        // Screen 210 and subMode 3 lay out four short regions (indices 0 to 3) and four tall ones
        // (4 to 7); tall ones map to list item idx + scrollBase - 4.
        if (GameState.screen == 210 || GameState.subMode == 3) {
            if (idx >= 4) {
                // Example: scrollBase 2 and a lift on index 6 give item 4; it only counts when
                // item 4 is below itemCount.
                if (idx + GameState.scrollBase - 4 < GameState.itemCount) {
                    // Lifting again on the anchored item toggles expanded; another item expands,
                    // becomes the scroll target and requests a scroll.
                    if (idx + GameState.scrollBase - 4 == GameState.anchorIndex) {
                        GameState.expanded = !GameState.expanded;
                        GameState.pendingScroll = false;
                    } else {
                        GameState.expanded = true;
                        GameState.scrollTarget = idx + GameState.scrollBase - 4;
                        GameState.pendingScroll = true;
                    }
                }

                // Keeps the anchor on the scroll target whenever that target is a valid item,
                // including a target set earlier.
                if (GameState.scrollTarget < GameState.itemCount) {
                    GameState.anchorIndex = GameState.scrollTarget;
                }
            } else {
                // Short regions map to idx + scrollBase without the offset of 4, e.g. index 1 with
                // scrollBase 2 gives 3.
                GameState.scrollTarget = idx + GameState.scrollBase;
            }
        }


        // Hover mode: the first lift on a new index only records it; a lift on the same index more
        // than 3000 ms after hoverStartTime fires key 53.
        if (GameState.screen == 105 && GameState.subState == 1 && GameState.hoverEnabled) {
            GameState.hoverIndex = idx;
            if (lastHoverIndex != GameState.hoverIndex) {
                lastHoverIndex = idx;
            } else if (System.currentTimeMillis() - hoverStartTime > 3000L) {
                game.keyPressed(53);
                markKeyDown(53);
            }
        }


        // canSelect decides with rowMap whether the region index is a valid menu cursor on screen
        // 101.
        if (GameState.screen == 101 && GameState.canSelect(idx, GameState.rowMap)) {
            GameState.menuCursor = idx;
        }
    }


    private static int[] makePoint(int x, int y) {
        int[] pt = new int[2];
        pt[0] = x;
        pt[1] = y;
        return pt;
    }


    /**
     * Drops the pending pointer event: action -1 makes updateKeyStates, dispatchPointer and
     * handleRelease skip it, and the -9999 point lies outside every region.
     */
    private void resetCursor() {
        pointerX = -9999;
        pointerY = -9999;
        pointerAction = -1;
        pointerDelay = -1;
    }


    /**
     * Must run once per frame after the pointer methods; it releases last update's touch keys,
     * detects screen changes, rebuilds the layout if needed and routes the recorded pointer event.
     */
    public final void update() {
        // Releases every key a touch fired during the previous update; clearing pointerAction also
        // means a pointer event recorded since then is not handled in this update.
        for (int i = 0; i < pendingRelease.length; i++) {
            if (pendingRelease[i]) {
                int keycode = keyMap[i][4];
                game.keyReleased(keycode);
                pointerAction = -1;
                pendingRelease[i] = false;
            }
        }

        KeyPadController kpc = this;
        boolean stateChanged = false;
        int currentScreen = GameState.screen;
        // Signature part one: menuType on screen 7, 0 on screen 101, subState on screen 105 and -1
        // elsewhere.
        int paramA = GameState.screen == 7 ? GameState.menuType
                : (GameState.screen == 101 ? 0
                        : (GameState.screen == 105 ? GameState.subState : -1));
        // Signature part two is menuCursor except on screen 101, where it is -1, so the menuCursor
        // changes selectIndex makes there do not count as a change; with subState 12 it is
        // subMode.
        int paramB = GameState.subState == 12 ? GameState.subMode
                : (GameState.screen == 101 ? -1 : GameState.menuCursor);
        int paramC = -1;
        if (currentScreen != kpc.lastScreen) {
            kpc.lastScreen = currentScreen;
            stateChanged = true;
        }
        if (paramA != kpc.lastMenuMode) {
            kpc.lastMenuMode = paramA;
            stateChanged = true;
        }
        if (paramB != kpc.lastSubMode) {
            kpc.lastSubMode = paramB;
            stateChanged = true;
        }
        if (paramC != kpc.lastExtraMode) {
            kpc.lastExtraMode = paramC;
            stateChanged = true;
        }
        // Any differing part of the signature, e.g. screen 7 going from menuType 2 to 3, counts as
        // a screen change for this update.
        screenChanged = stateChanged;
        if (screenChanged) {
            // On a change the pending event, hit regions, sprites and touch state are dropped,
            // soft keys are turned off and every keyMap slot goes to state 0, so each screen
            // starts with only what its layout code adds.
            resetCursor();
            hitRegionCount = 0;
            spriteCount = 0;
            GameState.clearTouch();
            setSoftKeys(false, false);
            for (int ki = 0; ki < keyMap.length; ki++) {
                clearKeyState(ki);
            }
        } else {
            // Without a change the counter keeps falling, so pointer handling stays open.
            pointerDelay--;
        }
        // A dirty rebuild lays the screen's hit regions out afresh.
        if (layoutDirty) {
            clearRegions();
        }

        // Each case follows one pattern: on a change or dirty flag, place key slots, hit regions,
        // sprites and soft keys; then, while pointerDelay is below 0, route the recorded event.
        // Nothing follows the switch, so return and break both end the update.
        switch (lastScreen) {

            // Slot 5 covers the whole 240 by 400 area with lift type, so any tap fires key 53; no
            // soft keys, as the change reset left them off.
            case 2: {
                // A rebuild runs on a screen change or after requestRedraw.
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    addRegion(5, 0, 0, 240, 400, 1);
                    drawSoftKeys();
                }
                // Only keyMap slots are checked here, as this screen adds no hit regions.
                if (pointerDelay < 0) {
                    updateKeyStates(pointerX, pointerY);
                    if (spriteReleased) {
                        spriteReleased = false;
                        return;
                    }
                }
                break;
            }


            // Slots 7 and 9 in the top corners are held while touched; the rest are 60 by 60
            // regions on key 53: five when GameScreen.hasSpecialMenu() is true, six with
            // hasExtraButton(), otherwise four.
            case 3: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    addRegion(7, 0, 0, 40, 40, 0);
                    addRegion(9, 200, 0, 40, 40, 0);
                    setSoftKeys(false, true);
                    KeyPadController self2 = this;
                    if (GameScreen.hasSpecialMenu()) {
                        self2.addHitRegion(28, 121, 60, 60, 53);
                        self2.addHitRegion(95, 160, 60, 60, 53);
                        self2.addHitRegion(43, 232, 60, 60, 53);
                        self2.addHitRegion(112, 273, 60, 60, 53);
                        self2.addHitRegion(162, 200, 60, 60, 53);
                        if (GameScreen.hasExtraButton()) {
                            self2.addHitRegion(170, 109, 60, 60, 53);
                        }
                    } else {
                        self2.addHitRegion(28, 121, 60, 60, 53);
                        self2.addHitRegion(95, 160, 60, 60, 53);
                        self2.addHitRegion(69, 230, 60, 60, 53);
                        self2.addHitRegion(162, 200, 60, 60, 53);
                    }
                    drawSoftKeys();
                }
                if (pointerDelay < 0) {
                    // Cleared before routing; dispatchPointer sets it again when a press or move
                    // lands on a hit region.
                    GameState.touchHandled = false;
                    // Key slots go first: a slot that fires on this event calls resetCursor, so
                    // dispatchPointer then sees action -1 and the same tap cannot also fire a hit
                    // region.
                    updateKeyStates(pointerX, pointerY);
                    dispatchPointer(pointerX, pointerY);
                    if (spriteReleased) {
                        spriteReleased = false;
                        return;
                    }
                }
                break;
            }


            // Same as screen 2: one whole-area lift slot on key 53 and no soft keys.
            case 6: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    addRegion(5, 0, 0, 240, 400, 1);
                    drawSoftKeys();
                }
                if (pointerDelay < 0) {
                    updateKeyStates(pointerX, pointerY);
                    if (spriteReleased) {
                        spriteReleased = false;
                        return;
                    }
                }
                break;
            }


            // Menu screen whose layout depends on menuType, showList, optionFlag, targetItem and
            // subState; the left soft key appears only when countItems(selectedItem) is non-zero.
            case 7: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    if (GameState.countItems(GameState.selectedItem) == 0) {
                        setSoftKeys(false, true);
                    } else {
                        setSoftKeys(true, true);
                    }
                    // Slot 0 is a 25 by 25 lift button at (7, 34) on every menu except type 0.
                    if (GameState.menuType != 0) {
                        addRegion(0, 7, 34, 25, 25);
                    }
                    // With a list shown, slot 5 covers the upper area: 240 by 340, or 320 for
                    // menuType 9, held while touched for menuType 4 and firing on lift for the
                    // others; other types get no slot 5.
                    if (GameState.showList != 0) {
                        switch (GameState.menuType) {
                            case 0:
                                addRegion(5, 0, 0, 240, 340, 1);
                                break;
                            case 1:
                                addRegion(5, 0, 0, 240, 340, 1);
                                break;
                            case 2:
                                addRegion(5, 0, 0, 240, 340, 1);
                                break;
                            case 4:
                                addRegion(5, 0, 0, 240, 340, 0);
                                break;
                            case 8:
                                addRegion(5, 0, 0, 240, 340, 1);
                                break;
                            case 9:
                                addRegion(5, 0, 0, 240, 320, 1);
                                break;
                            case 10:
                                addRegion(5, 0, 0, 240, 340, 1);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Without a list, types 2 and 6 add side arrows on slots 4 and 6, and most
                        // types place slot 5 either over the full area or over a smaller box.
                        switch (GameState.menuType) {
                            case 2:
                                addRegion(7, 0, 0, 40, 35, 0);
                                addRegion(9, 200, 0, 40, 40, 0);
                                addRegion(4, 5, 250, 50, 60, 0);
                                addRegion(6, 185, 250, 50, 60, 0);
                                // Slot 5 covers the whole area only when no option is set and no
                                // target item is chosen; otherwise it shrinks to an 80 by 80 box
                                // at (80, 320).
                                if (GameState.optionFlag == 0 && GameState.targetItem == -1) {
                                    addRegion(5, 0, 0, 240, 340, 1);
                                } else {
                                    addRegion(5, 80, 320, 80, 80, 1);
                                }
                                break;
                            case 3:
                                if (GameState.optionFlag == 0 && GameState.targetItem == -1) {
                                    addRegion(5, 0, 60, 240, 280, 0);
                                } else {
                                    addRegion(5, 80, 230, 80, 160, 0);
                                }
                                break;
                            case 4:
                                addRegion(5, 80, 230, 80, 160, 0);
                                break;
                            case 6:
                                if (GameState.optionFlag == 0) {
                                    if (GameState.subState == 1) {
                                        addRegion(4, 0, 185, 50, 70, 0);
                                        addRegion(6, 200, 185, 50, 70, 0);
                                    } else {
                                        addRegion(5, 0, 0, 240, 340, 1);
                                    }
                                } else {
                                    addRegion(4, 0, 185, 50, 70, 0);
                                    addRegion(6, 200, 185, 50, 70, 0);
                                }
                                break;
                            case 8:
                                addRegion(5, 0, 0, 240, 340, 1);
                                break;
                            case 9:
                                addRegion(5, 0, 0, 240, 320, 1);
                                break;
                            case 10:
                                addRegion(5, 0, 0, 240, 340, 1);
                                break;
                            case 20:
                                addRegion(4, 40, 236, 30, 30, 1);
                                addRegion(6, 204, 236, 30, 30, 1);
                                break;
                            default:
                                break;
                        }
                    }
                    KeyPadController self2 = this;
                    // These 180 by 60 regions at (0, 260) fire key 53 on lift; menuType 10 widens
                    // it to 240.
                    if ((GameState.menuType == 3 || GameState.menuType == 6) && GameState.optionFlag == 0 && GameState.subState != 1) {
                        self2.addHitRegion(0, 260, 180, 60, 53);
                    }
                    if (GameState.menuType == 8) {
                        self2.addHitRegion(0, 260, 180, 60, 53);
                    }
                    if (GameState.menuType == 2 && GameState.optionFlag == 0 && GameState.targetItem == -1) {
                        self2.addHitRegion(0, 260, 180, 60, 53);
                    }
                    if (GameState.menuType == 10) {
                        self2.addHitRegion(0, 260, 240, 60, 53);
                    }
                    // Only menuType 33 and 20 get swipe bounds; the matching handleDrag call below
                    // is limited to those two.
                    if (GameState.menuType == 33) {
                        setDragBounds(0, 0, 240, 260);
                    }
                    if (GameState.menuType == 20) {
                        setDragBounds(0, 50, 240, 250);
                    }
                    drawSoftKeys();
                }
                if (pointerDelay < 0) {
                    KeyPadController self1 = this;
                    // After a swipe fired, the rest of that gesture bypasses key slots and hit
                    // regions.
                    if (!swipeConsumed) {
                        updateKeyStates(self1.pointerX, self1.pointerY);
                        // In subState 1 the layout is rebuilt on the next update, so it follows
                        // state the event changed.
                        if (GameState.subState == 1) {
                            self1.layoutDirty = true;
                        }
                        dispatchPointer(self1.pointerX, self1.pointerY);
                    }
                    // Other menu types never swipe, so the flag is cleared here each update
                    // instead of by handleDrag.
                    if (GameState.menuType == 33 || GameState.menuType == 20) {
                        self1.handleDrag(self1.pointerX, self1.pointerY);
                    } else {
                        swipeConsumed = false;
                    }
                    if (spriteReleased) {
                        spriteReleased = false;
                        return;
                    }
                }
                break;
            }


            // menuChoice is used as the row count: 7 gives rows 183 by 30 from (30, 80) stepping
            // 35 down, 6 gives rows 176 by 40 from (32, 94); other values add no rows.
            case 8: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    if (GameState.menuChoice == 7) {
                        addRegionRow(GameState.menuChoice, 30, 80, 183, 30, 0, 35, 53);
                    } else if (GameState.menuChoice == 6) {
                        addRegionRow(GameState.menuChoice, 32, 94, 176, 40, 0, 35, 53);
                    }
                    drawSoftKeys();
                }
                if (pointerDelay < 0) {
                    KeyPadController self1 = this;
                    GameState.touchHandled = false;
                    updateKeyStates(self1.pointerX, self1.pointerY);
                    dispatchPointer(self1.pointerX, self1.pointerY);
                    // While menuChoice is non-zero the hit regions are rebuilt every update that
                    // handles the pointer.
                    if (GameState.menuChoice != 0) {
                        self1.layoutDirty = true;
                    }
                    if (spriteReleased) {
                        spriteReleased = false;
                        return;
                    }
                }
                break;
            }


            // Dialog screen; dialogId 292 adds a 200 by 22 lift slot on key 35.
            case 10: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    if (GameState.dialogId == 292) {
                        addRegion(10, 20, 240, 200, 22);
                    }
                    // While busy only the right soft key shows and no choice regions are added;
                    // when not busy the soft keys stay off from the change reset.
                    if (GameState.isBusy) {
                        setSoftKeys(false, true);
                    }
                    KeyPadController self2 = this;
                    if (!GameState.isBusy) {
                        // Two 40 by 40 choice regions on key 53, placed lower for dialogId 49.
                        if (GameState.dialogId == 49) {
                            self2.addHitRegion(40, 233, 40, 40, 53);
                            self2.addHitRegion(160, 233, 40, 40, 53);
                        } else {
                            self2.addHitRegion(45, 215, 40, 40, 53);
                            self2.addHitRegion(157, 215, 40, 40, 53);
                        }
                    }
                    drawSoftKeys();
                }
                if (pointerDelay < 0) {
                    updateKeyStates(pointerX, pointerY);
                    // Cleared before routing, so a highlight only remains when dispatchPointer
                    // lands on a region this update.
                    GameState.highlightIndex = -1;
                    dispatchPointer(pointerX, pointerY);
                    if (spriteReleased) {
                        spriteReleased = false;
                        return;
                    }
                }
                break;
            }


            // Only the two soft keys are active; no regions.
            case 12: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(true, true);
                    drawSoftKeys();
                }
                if (pointerDelay < 0) {
                    updateKeyStates(pointerX, pointerY);
                    GameState.highlightIndex = -1;
                    dispatchPointer(pointerX, pointerY);
                    if (spriteReleased) {
                        spriteReleased = false;
                        return;
                    }
                }
                break;
            }


            // gridMode rows of 170 by 30 at x 35, 35 pixels apart, starting at y 64 when gridMode
            // is 7 and y 74 otherwise, all on key 53.
            case 16: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(false, true);
                    if (GameState.gridMode == 7) {
                        addRegionRow(GameState.gridMode, 35, 64, 170, 30, 0, 35, 53);
                    } else {
                        addRegionRow(GameState.gridMode, 35, 74, 170, 30, 0, 35, 53);
                    }
                    drawSoftKeys();
                }
                if (pointerDelay < 0) {
                    KeyPadController self1 = this;
                    GameState.touchHandled = false;
                    updateKeyStates(self1.pointerX, self1.pointerY);
                    dispatchPointer(self1.pointerX, self1.pointerY);
                    // The rows are rebuilt on every update that handles the pointer, so a new
                    // gridMode takes effect at once.
                    self1.layoutDirty = true;
                    if (spriteReleased) {
                        spriteReleased = false;
                        return;
                    }
                }
                break;
            }


            // Two small lift slots on keys 52 and 54 near the bottom, plus the right soft key.
            case 17: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(false, true);
                    addRegion(4, 65, 297, 40, 24);
                    addRegion(6, 135, 297, 40, 24);
                    drawSoftKeys();
                }
                if (pointerDelay < 0) {
                    updateKeyStates(pointerX, pointerY);
                    if (spriteReleased) {
                        spriteReleased = false;
                        return;
                    }
                }
                break;
            }


            // Paused shows only the left soft key, otherwise only the right one.
            case 18: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    if (GameState.isPaused) {
                        setSoftKeys(true, false);
                    } else {
                        setSoftKeys(false, true);
                    }
                    // Slots 2 and 8 are held while touched, so keys 50 and 56 stay down for as
                    // long as the finger rests on them.
                    addRegion(2, 100, 30, 50, 40, 0);
                    addRegion(8, 100, 298, 50, 40, 0);
                    drawSoftKeys();
                }
                if (pointerDelay < 0) {
                    updateKeyStates(pointerX, pointerY);
                    if (spriteReleased) {
                        spriteReleased = false;
                        return;
                    }
                }
                break;
            }


            // Only the right soft key is active.
            case 25: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(false, true);
                    drawSoftKeys();
                }
                if (pointerDelay < 0) {
                    updateKeyStates(pointerX, pointerY);
                    if (spriteReleased) {
                        spriteReleased = false;
                        return;
                    }
                }
                break;
            }


            // Four rows 180 by 30 from (30, 70), 35 pixels apart, on key 53.
            case 42: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(false, true);
                    addRegionRow(4, 30, 70, 180, 30, 0, 35, 53);
                    drawSoftKeys();
                }
                if (pointerDelay < 0) {
                    GameState.touchHandled = false;
                    updateKeyStates(pointerX, pointerY);
                    dispatchPointer(pointerX, pointerY);
                    if (spriteReleased) {
                        spriteReleased = false;
                        return;
                    }
                }
                break;
            }


            // Two rows of 55 by 70 regions on key 50: three at y 25 (x 15, 90, 165) as indices 0
            // to 2, two at y 110 (x 45, 120) as indices 3 and 4.
            case 101: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(true, true);
                    addRegionRow(3, 15, 25, 55, 70, 75, 0, 50);
                    addRegionRow(2, 45, 110, 55, 70, 75, 0, 50);
                    // Set on every rebuild of this screen.
                    GameState.hasMap = true;
                    drawSoftKeys();
                }
                if (pointerDelay < 0) {
                    GameState.touchHandled = false;
                    updateKeyStates(pointerX, pointerY);
                    dispatchPointer(pointerX, pointerY);
                    if (spriteReleased) {
                        spriteReleased = false;
                        return;
                    }
                }
                break;
            }


            // Layout depends on subState and subMode; the first switch sets soft keys and key
            // slots, the second adds hit regions.
            case 105: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    switch (GameState.subState) {
                        // subState 0 adds slot 0 at the top right and falls through into case 20,
                        // so it also gets both soft keys.
                        case 0:
                            addRegion(0, 180, 5, 55, 55, 1);
                        case 20:
                            setSoftKeys(true, true);
                            break;
                        case 1:
                            setSoftKeys(true, true);
                            addRegion(11, 91, 345, 60, 60, 1);
                            addRegion(0, 5, 26, 111, 42, 1);
                            break;
                        // Right soft key first; subMode 1 and 2 add the left one, subMode 4 adds
                        // lift slots 2 and 8 and held slots 4 and 6.
                        case 12:
                            setSoftKeys(false, true);
                            switch (GameState.subMode) {
                                case 0:
                                    setSoftKeys(false, true);
                                    break;
                                case 1:
                                    setSoftKeys(true, true);
                                    break;
                                case 2:
                                    setSoftKeys(true, true);
                                    break;
                                case 4:
                                    addRegion(2, 100, 50, 40, 34, 1);
                                    addRegion(8, 100, 240, 40, 34, 1);
                                    addRegion(4, 19, 194, 40, 34, 0);
                                    addRegion(6, 190, 194, 40, 34, 0);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // subMode 3 forces the right-only soft keys whatever the subState.
                    if (GameState.subMode == 3) {
                        setSoftKeys(false, true);
                    }
                    KeyPadController self2 = this;
                    switch (GameState.subState) {
                        case 1:
                            // Two rows of four 40 by 40 regions on key 35 at x 18, 73, 128, 183, y
                            // 103 and y 163, giving indices 0 to 7 for the hover handling.
                            self2.addRegionRow(4, 18, 103, 40, 40, 55, 0, 35);
                            self2.addRegionRow(4, 18, 163, 40, 40, 55, 0, 35);
                            break;
                        case 12:
                            switch (GameState.subMode) {
                                case 0:
                                    self2.addRegionRow(3, 114, 109, 116, 31, 0, 35, 53);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    if (GameState.subMode == 3) {
                        // Same eight-region layout as screen 210, so selectIndex maps indices 4 to
                        // 7 to list items.
                        if (GameState.itemCount > 1) {
                            self2.addHitRegion(2, 165, 115, 25, 53);
                            self2.addHitRegion(122, 165, 115, 25, 53);
                            self2.addHitRegion(2, 284, 115, 25, 53);
                            self2.addHitRegion(122, 284, 115, 25, 53);
                            self2.addHitRegion(2, 85, 115, 75, 48);
                            self2.addHitRegion(122, 85, 115, 75, 48);
                            self2.addHitRegion(2, 207, 115, 75, 48);
                            self2.addHitRegion(122, 207, 115, 75, 48);
                        } else {
                            // With one item or none, only indices 0 and 4 sit inside the 240-wide
                            // area; the rest are placed at x 250, which keeps the index order
                            // intact.
                            self2.addHitRegion(65, 236, 109, 25, 53);
                            self2.addHitRegion(250, 55, 45, 45, 53);
                            self2.addHitRegion(250, 55, 45, 45, 53);
                            self2.addHitRegion(250, 55, 45, 45, 53);
                            self2.addHitRegion(65, 157, 109, 80, 48);
                            self2.addHitRegion(250, 55, 45, 45, 48);
                            self2.addHitRegion(250, 55, 45, 45, 48);
                            self2.addHitRegion(250, 55, 45, 45, 48);
                        }
                    }
                    // Set on every rebuild of this screen, whichever subState is active.
                    setDragBounds(0, 0, 240, 260);
                    drawSoftKeys();
                }
                if (pointerDelay < 0) {
                    KeyPadController self1 = this;
                    GameState.touchHandled = false;
                    // Cleared every handled update; dispatchPointer or selectIndex set it again
                    // when the event calls for a scroll.
                    GameState.pendingScroll = false;
                    if (!swipeConsumed) {
                        updateKeyStates(self1.pointerX, self1.pointerY);
                        dispatchPointer(self1.pointerX, self1.pointerY);
                        // A rebuild on the next update follows each handled event here.
                        self1.layoutDirty = true;
                        self1.handleRelease(self1.pointerX, self1.pointerY);
                    }
                    // Swipes work only in subState 0 and subModes 1 and 3; the threshold is 100
                    // pixels for subMode 1.
                    if (GameState.subState == 0 || GameState.subMode == 3 || GameState.subMode == 1) {
                        self1.handleDrag(self1.pointerX, self1.pointerY);
                    }
                    if (spriteReleased) {
                        spriteReleased = false;
                        return;
                    }
                }
                break;
            }


            // Three full-width regions on key 54 stacked from y 68, the first 99 high and the
            // others 65.
            case 199: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(true, true);
                    KeyPadController self2 = this;
                    self2.addHitRegion(15, 68, 210, 99, 54);
                    self2.addHitRegion(15, 172, 210, 65, 54);
                    self2.addHitRegion(15, 240, 210, 65, 54);
                    drawSoftKeys();
                }
                if (pointerDelay < 0) {
                    GameState.touchHandled = false;
                    updateKeyStates(pointerX, pointerY);
                    dispatchPointer(pointerX, pointerY);
                    if (spriteReleased) {
                        spriteReleased = false;
                        return;
                    }
                }
                break;
            }


            // List screen with four tab sprites above an eight-region item layout; slot 10 is a
            // lift button on key 35 at the bottom left.
            case 210: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(false, true);
                    addRegion(10, 0, 350, 47, 50, 1);
                    KeyPadController self2 = this;
                    // Exactly one item gets the single-item layout; any other count, 0 included,
                    // gets the four-cell layout.
                    if (GameState.itemCount == 1) {
                        self2.addHitRegion(61, 165, 115, 25, 53);
                        self2.addHitRegion(250, 55, 45, 45, 53);
                        self2.addHitRegion(250, 55, 45, 45, 53);
                        self2.addHitRegion(250, 55, 45, 45, 53);
                        self2.addHitRegion(61, 85, 115, 75, 48);
                        self2.addHitRegion(250, 55, 45, 45, 48);
                        self2.addHitRegion(250, 55, 45, 45, 48);
                        self2.addHitRegion(250, 55, 45, 45, 48);
                    } else {
                        self2.addHitRegion(2, 165, 115, 25, 53);
                        self2.addHitRegion(122, 165, 115, 25, 53);
                        self2.addHitRegion(2, 284, 115, 25, 53);
                        self2.addHitRegion(122, 284, 115, 25, 53);
                        self2.addHitRegion(2, 85, 115, 75, 48);
                        self2.addHitRegion(122, 85, 115, 75, 48);
                        self2.addHitRegion(2, 207, 115, 75, 48);
                        self2.addHitRegion(122, 207, 115, 75, 48);
                    }
                    KeyPadController self3 = this;
                    // Tabs are sprites 0 to 3, 45 by 45 at y 10; the non-compact layout places tab
                    // 3 at x 250, the compact one at x 180.
                    if (!GameState.compact) {
                        self3.addSprite(0, 30, 10, 45, 45);
                        self3.addSprite(1, 90, 10, 45, 45);
                        self3.addSprite(2, 150, 10, 45, 45);
                        self3.addSprite(3, 250, 55, 45, 45);
                    } else {
                        self3.addSprite(0, 15, 10, 45, 45);
                        self3.addSprite(1, 70, 10, 45, 45);
                        self3.addSprite(2, 125, 10, 45, 45);
                        self3.addSprite(3, 180, 10, 45, 45);
                    }
                    // Only y and height reach dragBounds; swipes count from y 50 for 220 pixels.
                    self3.setDragBounds(0, 50, 240, 220);
                    drawSoftKeys();
                }
                if (pointerDelay < 0) {
                    KeyPadController self1 = this;
                    GameState.touchHandled = false;
                    GameState.pendingScroll = false;
                    if (!swipeConsumed) {
                        updateKeyStates(self1.pointerX, self1.pointerY);
                        dispatchPointer(self1.pointerX, self1.pointerY);
                        self1.handleRelease(self1.pointerX, self1.pointerY);
                        // The pressed bit is set by handleRelease during press or move, so a tab
                        // switches the page while the finger is still down; the lowest id wins the
                        // chain.
                        if (self1.isSpriteSelected(0)) {
                            GameState.pageIndex = 0;
                            GameState.scrollBase = 0;
                            GameState.setMenuOpen(true);
                        } else if (self1.isSpriteSelected(1)) {
                            GameState.pageIndex = 1;
                            GameState.scrollBase = 0;
                            GameState.setMenuOpen(true);
                        } else if (self1.isSpriteSelected(2)) {
                            GameState.pageIndex = 2;
                            GameState.scrollBase = 0;
                            GameState.setMenuOpen(true);
                        } else if (self1.isSpriteSelected(3)) {
                            GameState.pageIndex = 3;
                            GameState.scrollBase = 0;
                            GameState.setMenuOpen(true);
                            // Tab 3 also opens screen 215 when autoOpen is set and lastChoice is
                            // not negative.
                            if (GameState.autoOpen && GameState.lastChoice >= 0) {
                                GameState.openScreen(215);
                            }
                        }
                    }
                    // Runs even while a swipe is consumed, so the lift can clear swipeConsumed.
                    self1.handleDrag(self1.pointerX, self1.pointerY);
                    if (spriteReleased) {
                        spriteReleased = false;
                        return;
                    }
                }
                break;
            }


            // Keypad screen: slots 1 to 9 in a 3 by 3 grid of 37 by 37 cells spaced 43 apart from
            // (5, 55), slots 11 and 0 in a fourth row at y 184, slot 10 at the bottom, all firing
            // on lift.
            case 215: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(true, true);
                    addRegion(1, 5, 55, 37, 37, 1);
                    addRegion(2, 48, 55, 37, 37, 1);
                    addRegion(3, 91, 55, 37, 37, 1);
                    addRegion(4, 5, 98, 37, 37, 1);
                    addRegion(5, 48, 98, 37, 37, 1);
                    addRegion(6, 91, 98, 37, 37, 1);
                    addRegion(7, 5, 141, 37, 37, 1);
                    addRegion(8, 48, 141, 37, 37, 1);
                    addRegion(9, 91, 141, 37, 37, 1);
                    addRegion(11, 5, 184, 37, 37, 1);
                    addRegion(0, 48, 184, 37, 37, 1);
                    addRegion(10, 91, 345, 60, 60, 1);
                    // The whole test holds only when locked is false and mapCode is 6.
                    if (!GameState.locked && GameState.mapCode != 2 && GameState.mapCode != 8 && GameState.mapCode == 6) {
                        addHitRegion(35, 145, 80, 115, 53);
                        addHitRegion(125, 145, 80, 115, 53);
                    }
                    // Sprite 0 fills the third cell of the fourth row; a lift on it calls
                    // refreshGrid through handleRelease when locked and pendingOpen are both
                    // false.
                    addSprite(0, 91, 184, 37, 37);
                    drawSoftKeys();
                }
                if (pointerDelay < 0) {
                    KeyPadController self1 = this;
                    GameState.touchHandled = false;
                    updateKeyStates(self1.pointerX, self1.pointerY);
                    dispatchPointer(self1.pointerX, self1.pointerY);
                    self1.handleRelease(self1.pointerX, self1.pointerY);
                    if (spriteReleased) {
                        spriteReleased = false;
                        return;
                    }
                }
                break;
            }


            // Only the soft keys; no hit regions are added, so the pointer goes to key slots
            // alone.
            case 216: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(true, true);
                    drawSoftKeys();
                }
                if (pointerDelay < 0) {
                    GameState.touchHandled = false;
                    updateKeyStates(pointerX, pointerY);
                    if (spriteReleased) {
                        spriteReleased = false;
                        return;
                    }
                }
                break;
            }


            // Like screen 216; without a return here the break ends the update the same way.
            case 217: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(true, true);
                    drawSoftKeys();
                }
                if (pointerDelay < 0) {
                    GameState.touchHandled = false;
                    updateKeyStates(pointerX, pointerY);
                    if (spriteReleased) {
                        spriteReleased = false;
                    }
                }
                break;
            }


            // Swipe-only screen with the right soft key; bounds cover the upper 268 pixels.
            case 218: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(false, true);
                    setDragBounds(0, 0, 240, 268);
                    drawSoftKeys();
                }
                if (pointerDelay < 0) {
                    // The key slots are skipped while the swipe flag is set; handleDrag still runs
                    // so the flag clears on lift.
                    if (!swipeConsumed) {
                        updateKeyStates(pointerX, pointerY);
                    }
                    handleDrag(pointerX, pointerY);
                    if (spriteReleased) {
                        spriteReleased = false;
                        return;
                    }
                }
                break;
            }

            default:
                break;
        }
    }


    /**
     * The rebuild runs on the next update() for the current screen. It reapplies the keyMap slots
     * and lays the hit regions out afresh.
     */
    public final void requestRedraw() {
        layoutDirty = true;
    }


    /**
     * Queues a release for the next update; only the first slot with this code is flagged, e.g. 53
     * flags slot 5, and a code no slot holds queues nothing.
     */
    private void markKeyDown(int keyCode) {
        for (int i = 0; i < keyMap.length; i++) {
            if (keyMap[i][4] == keyCode) {
                pendingRelease[i] = true;
                return;
            }
        }
    }


    /**
     * State 0 makes updateKeyStates skip the slot; its coordinates stay until addRegion overwrites
     * them.
     */
    private static void clearKeyState(int slot) {
        keyMap[slot][5] = 0;
    }


    /**
     * Places a keyMap slot and marks it active (state 1) with trigger type 0 held, 1 on lift or 2
     * on press; placing a slot again replaces its earlier position.
     */
    private static void addRegion(int slot, int x, int y, int w, int h, int type) {
        keyMap[slot][0] = x;
        keyMap[slot][1] = y;
        keyMap[slot][2] = w;
        keyMap[slot][3] = h;
        keyMap[slot][5] = 1;
        keyMap[slot][6] = type;
    }

    /**
     * slot is a keyMap row, as in the 6-argument addRegion, and the type is always 1, firing on
     * lift.
     */
    private void addRegion(int slot, int x, int y, int width, int height) {
        addRegion(slot, x, y, width, height, 1);
    }


    /**
     * Edges count as inside, e.g. slot 5 at (0, 0, 240, 400) takes x from 0 to 240 inclusive.
     */
    private static boolean isInKeyRegion(int slot, int x, int y) {
        if (x >= keyMap[slot][0] && x <= keyMap[slot][0] + keyMap[slot][2]
                && y >= keyMap[slot][1] && y <= keyMap[slot][1] + keyMap[slot][3]) {
            return true;
        }
        return false;
    }


    /**
     * Walks all 14 slots for the recorded event, skipping inactive ones; a slot that fires calls
     * resetCursor, so later slots in the same walk see action -1.
     */
    private void updateKeyStates(int px, int py) {
        if (pointerAction == -1) {
            return;
        }
        for (int slot = 0; slot < keyMap.length; ++slot) {
            int type = keyMap[slot][6];
            // State above 0 means placed on this screen; 2 means the pointer is down inside it,
            // which isKeyHeld reports.
            boolean active = (keyMap[slot][5] > 0);
            if (!active) continue;
            switch (type) {
                case 0: {
                    // held while the pointer stays inside, released when it leaves or lifts
                    if (isInKeyRegion(slot, px, py)) {
                        // A lift inside a held-type slot sends keyReleased, returns the slot to 1
                        // and drops the event.
                        if (pointerAction == 1) {
                            game.keyReleased(keyMap[slot][4]);
                            pointerAction = -1;
                            keyMap[slot][5] = 1;
                            resetCursor();
                            break;
                        }
                        // Only press and move hold the slot; an event already dropped by an
                        // earlier slot stops here.
                        if (pointerAction != 2 && pointerAction != 0) break;
                        // The press goes out only on the change into the held state, so moving
                        // inside does not repeat it.
                        if (keyMap[slot][5] != 2) {
                            game.keyPressed(keyMap[slot][4]);
                        }
                        keyMap[slot][5] = 2;
                        break;
                    }
                    // Leaving the slot while held releases the key at once.
                    if (keyMap[slot][5] == 2) {
                        game.keyReleased(keyMap[slot][4]);
                    }
                    keyMap[slot][5] = 1;
                    break;
                }
                case 1: {
                    // fires on lift inside the region
                    if (isInKeyRegion(slot, px, py)) {
                        // The press is sent now and its release is queued for the next update
                        // through markKeyDown.
                        if (pointerAction == 1) {
                            game.keyPressed(keyMap[slot][4]);
                            resetCursor();
                            keyMap[slot][5] = 1;
                            markKeyDown(keyMap[slot][4]);
                            break;
                        }
                        // Press or move inside only marks the slot held; no key is sent until the
                        // lift.
                        if (pointerAction != 2 && pointerAction != 0) break;
                        keyMap[slot][5] = 2;
                        break;
                    }
                    keyMap[slot][5] = 1;
                    break;
                }
                case 2: {
                    // fires on touch down inside the region
                    if (isInKeyRegion(slot, px, py)) {
                        // A press fires at once; resetCursor then sets action -1, so the check
                        // below breaks and the slot stays at state 1.
                        if (pointerAction == 2) {
                            game.keyPressed(keyMap[slot][4]);
                            resetCursor();
                            markKeyDown(keyMap[slot][4]);
                            keyMap[slot][5] = 1;
                        }
                        // A move inside marks the slot held without firing again.
                        if (pointerAction != 2 && pointerAction != 0) break;
                        keyMap[slot][5] = 2;
                        break;
                    }
                    keyMap[slot][5] = 1;
                    break;
                }
                default:
                    break;
            }
        }
    }


    /**
     * handleDrag uses this on slots 12 and 13 to block swipes while a soft key is down.
     */
    public static boolean isKeyHeld(int slot) {
        if (keyMap[slot][5] == 2) {
            return true;
        }
        return false;
    }


    /**
     * Only the hit regions are dropped; keyMap slots and sprites stay as they are.
     */
    public final void clearRegions() {
        hitRegionCount = 0;
    }


    /**
     * Adds count regions of width by height on keyCode, starting at (x, y) and stepping by
     * (stepX, stepY). Example: (3, 15, 25, 55, 70, 75, 0, 50) gives x 15, 90, 165 at y 25. A count
     * of 0 or less adds nothing.
     */
    private void addRegionRow(int count, int x, int y, int width, int height, int stepX, int stepY, int keyCode) {
        int i = 0;
        while (i < count) {
            addHitRegion(x, y, width, height, keyCode);
            x += stepX;
            y += stepY;
            ++i;
        }
    }


    /**
     * The region's position in the list is the index later given to selectIndex.
     */
    private void addHitRegion(int x, int y, int w, int h, int keyCode) {
        // Capped at 100 regions to fit the 500 ints; later ones are dropped without notice.
        if (hitRegionCount < 100) {
            int base = hitRegionCount * 5;
            hitRegions[base + 0] = x;
            hitRegions[base + 1] = y;
            hitRegions[base + 2] = w;
            hitRegions[base + 3] = h;
            hitRegions[base + 4] = keyCode;
            hitRegionCount++;
        }
    }


    /**
     * Returns the index of the first hit region containing the point, or -1; earlier regions win
     * where regions overlap.
     */
    private int dispatchPointer(int px, int py) {
        if (pointerAction == -1) {
            return -1;
        }
        int hit = -1;
        int base = 0;
        for (int r = 0; r < hitRegionCount; r++) {
            int rx = hitRegions[base];
            int ry = hitRegions[base + 1];
            int rw = hitRegions[base + 2];
            int rh = hitRegions[base + 3];
            base += 5;
            // Right and bottom edges are outside, e.g. (2, 165, 115, 25) takes x 2 to 116 and y
            // 165 to 189.
            if (px >= rx && py >= ry && px < rx + rw && py < ry + rh) {
                hit = r;
                break;
            }
        }
        if (hit >= 0) {
            // Press and move only select the region; for a lift the switch falls out to fire the
            // key below.
            switch (pointerAction) {
                case 0:
                case 2: {
                    GameState.touchHandled = true;
                    int idx = hit;
                    // Each press or move on a region clears the lift-skip count before hover mode
                    // may set it again.
                    dragSkipCount = 0;
                    GameState.selectedIndex = idx;
                    GameState.highlightIndex = idx;
                    GameState.lastIndex = idx;


                    // Same index mapping as selectIndex, but only moves the scroll target; a
                    // scroll is requested for indices below 4.
                    if (GameState.screen == 210 || GameState.subMode == 3) {
                        if (idx >= 4) {
                            GameState.scrollTarget = idx + GameState.scrollBase - 4;
                            GameState.pendingScroll = false;
                        } else {
                            GameState.pendingScroll = true;
                            GameState.scrollTarget = idx + GameState.scrollBase;
                        }
                    }


                    if (GameState.screen == 105 && GameState.subState == 1 && GameState.hoverEnabled) {
                        // Hover mode swallows the next three lifts on regions; the timer restarts
                        // only when the index differs from the one selectIndex last stored.
                        dragSkipCount = 3;
                        GameState.hoverIndex = idx;
                        if (lastHoverIndex != GameState.hoverIndex) {
                            hoverStartTime = System.currentTimeMillis();
                        }
                    }


                    // Moves the menu cursor while the finger is down, before any key fires.
                    if (GameState.screen == 101 && GameState.canSelect(idx, GameState.rowMap)) {
                        GameState.menuCursor = idx;
                    }


                    // on this list a touch already fires the region's key
                    if (GameState.screen == 7 && GameState.menuType == 8) {
                        break;
                    }
                    return hit;
                }
                case 1:
                    // A swallowed lift returns the index without selecting or firing anything.
                    if (dragSkipCount > 0) {
                        dragSkipCount--;
                        return hit;
                    }
                    break;
                default:
                    return hit;
            }
            // Fires the region's key now and queues its release for the next update.
            selectIndex(hit);
            int keyCode = hitRegions[hit * 5 + 4];
            game.keyPressed(keyCode);
            markKeyDown(hitRegions[hit * 5 + 4]);
        }
        return hit;
    }


    /**
     * Places a six-int sprite entry with flags 3, used and enabled with the pressed bit clear,
     * then reorders the entries.
     */
    private void addSprite(int spriteId, int x, int y, int width, int height) {
        int slot = -1;
        int base = 0;
        // An entry with the same id is reused, so a rebuild updates a tab in place.
        for (int s = 0; s < spriteCount; ++s) {
            if (sprites[base] == spriteId) {
                slot = s;
                break;
            }
            base += 6;
        }
        // Next choice is the first entry whose used bit is clear.
        if (slot == -1) {
            int freeBase = 0;
            for (int s = 0; s < spriteCount; ++s) {
                if ((sprites[freeBase + 5] & 1) == 0) {
                    slot = s;
                    break;
                }
                freeBase += 6;
            }
        }
        // Otherwise a new entry is appended while there are fewer than 40; with none found nothing
        // is written.
        if (slot == -1 && spriteCount < 40) {
            slot = spriteCount;
            ++spriteCount;
        }
        if (slot >= 0) {
            int entry = slot * 6;
            sprites[entry] = spriteId;
            sprites[entry + 1] = x;
            sprites[entry + 2] = y;
            sprites[entry + 3] = width;
            sprites[entry + 4] = height;
            sprites[entry + 5] = 3;
        }
        // keep entries sorted by id for isSpriteSelected
        int outer = 0;
        int[] swap = new int[6];
        // Each pass compares the entry at position s with every later one and swaps all six ints
        // whenever the earlier id is larger; a pass with no swap ends the loop. With ids added as
        // 0, 1, 2, 3 the first pass swaps nothing.
        for (int s = 0; s < spriteCount - 1; ++s) {
            int inner = outer + 6;
            boolean swapped = false;
            for (int t = s + 1; t < spriteCount; ++t) {
                if (sprites[outer] > sprites[inner]) {
                    System.arraycopy(sprites, outer, swap, 0, 6);
                    System.arraycopy(sprites, inner, sprites, outer, 6);
                    System.arraycopy(swap, 0, sprites, inner, 6);
                    swapped = true;
                }
                inner += 6;
            }
            outer += 6;
            if (!swapped) {
                break;
            }
        }
    }


    /**
     * Only y and height are taken from the arguments; the bounds always run from x 0 for 240
     * pixels.
     */
    private void setDragBounds(int x, int y, int width, int height) {
        dragBounds[0] = 0;
        dragBounds[1] = y;
        dragBounds[2] = 240;
        dragBounds[3] = height;
    }


    /**
     * Turns horizontal drags into key taps: moving right past the threshold sends 52, moving left
     * sends 54, each as a press and release pair.
     */
    private void handleDrag(int px, int py) {
        // With no pending event the swipe flag resets, so a new gesture starts unblocked.
        if (pointerAction == -1) {
            swipeConsumed = false;
            return;
        }
        if (pointerAction == 0) {
            if (!dragging) {
                dragging = true;
                dragStartX = px;
            }
            // Example: a drag starting at x 100 fires at x 126 with threshold 25, but needs x 201
            // on screen 105 with subMode 1.
            if (GameState.screen == 105 && GameState.subMode == 1) {
                swipeThreshold = 100;
            } else {
                swipeThreshold = 25;
            }
            if (px - dragStartX > swipeThreshold && dragging) {
                if (isInBounds(px, py, dragBounds[0], dragBounds[1], dragBounds[2], dragBounds[3])) {
                    // A swipe while soft key slot 12 or 13 is held is consumed without sending a
                    // key.
                    if (!isKeyHeld(13) && !isKeyHeld(12)) {
                        game.keyPressed(52);
                        game.keyReleased(52);
                    }
                    swipeConsumed = true;
                }
                // The start moves to the pointer even when the swipe was outside the bounds, so
                // that distance is not counted again.
                dragStartX = px;
            } else if (dragStartX - px > swipeThreshold && dragging) {
                if (isInBounds(px, py, dragBounds[0], dragBounds[1], dragBounds[2], dragBounds[3])) {
                    if (!isKeyHeld(13) && !isKeyHeld(12)) {
                        game.keyPressed(54);
                        game.keyReleased(54);
                    }
                    swipeConsumed = true;
                }
                dragStartX = px;
            }
        } else if (pointerAction == 2) {
            // The start point is taken where the press lands, inside the bounds or not.
            dragging = true;
            dragStartX = px;
        } else if (pointerAction == 1) {
            // A lift ends the gesture, clears the flags and drops the event.
            swipeConsumed = false;
            dragging = false;
            dragStartX = -1;
            resetCursor();
        }
    }


    /**
     * Tracks sprite presses: press and move set the pressed bit on the sprite under the pointer, a
     * lift reports the sprite it ended on.
     */
    private void handleRelease(int px, int py) {
        // With no sprites spriteReleased is left as it was.
        if (spriteCount == 0) {
            return;
        }
        int base = 0;
        spriteReleased = false;
        // Idle pointer: the pressed bits are cleared once, and lastSpriteAction then stops it from
        // repeating.
        if (pointerAction == -1) {
            if (lastSpriteAction != -1) {
                lastSpriteAction = -1;
                for (int s = 0; s < spriteCount; ++s) {
                    sprites[base + 5] &= ~4;
                    base += 6;
                }
            }
        } else if (pointerAction == 0 || pointerAction == 2) {
            lastSpriteAction = pointerAction;
            boolean claimed = false;
            for (int s = 0; s < spriteCount; ++s) {
                if ((sprites[base + 5] & 1) != 0 && (sprites[base + 5] & 2) != 0) {
                    // Only the first used and enabled sprite under the point gets the pressed bit;
                    // every other enabled sprite loses it.
                    if (!claimed && isInBounds(px, py, sprites[base + 1], sprites[base + 2], sprites[base + 3], sprites[base + 4])) {
                        sprites[base + 5] |= 4;
                        claimed = true;
                    } else {
                        sprites[base + 5] &= ~4;
                    }
                }
                base += 6;
            }
        } else if (pointerAction == 1) {
            // A lift clears all pressed bits and records the first enabled sprite containing the
            // point.
            lastSpriteAction = pointerAction;
            for (int s = 0; s < spriteCount; ++s) {
                if (!spriteReleased && (sprites[base + 5] & 1) != 0 && (sprites[base + 5] & 2) != 0
                        && isInBounds(px, py, sprites[base + 1], sprites[base + 2], sprites[base + 3], sprites[base + 4])) {
                    spriteReleased = true;
                    releasedSpriteId = sprites[base];
                }
                sprites[base + 5] &= ~4;
                base += 6;
            }
            if (spriteReleased) {
                // Only sprite 0 on screen 215 triggers refreshGrid, and only while locked and
                // pendingOpen are both false.
                if (GameState.screen == 215 && !GameState.locked && !GameState.pendingOpen && releasedSpriteId == 0) {
                    GameState.refreshGrid();
                }
                // Drops the event, so update sees spriteReleased and ends the frame.
                resetCursor();
            }
        }
    }


    /**
     * Binary search over the ids, relying on the order addSprite leaves; e.g. ids 0 to 3 and a
     * search for 2 hit on the first probe at index 2. Returns true only when the id exists and its
     * pressed bit is set.
     */
    public final boolean isSpriteSelected(int spriteId) {
        int low = 0;
        int high = spriteCount;
        int found = -1;
        while (high > low) {
            int mid = low + (high - low >> 1);
            int val = sprites[mid * 6];
            if (spriteId > val) {
                low = mid + 1;
            } else if (spriteId < val) {
                high = mid;
            } else {
                found = mid;
                break;
            }
        }
        return found >= 0 && (sprites[found * 6 + 5] & 4) != 0;
    }


    /**
     * Places slots 12 and 13 from the soft key flags; screens call it at the end of each rebuild,
     * so the setSoftKeys call made earlier in that rebuild decides them.
     */
    private void drawSoftKeys() {
        if (!leftKeyHidden) {
            if (leftSoftKey) {
                // Screen 7 menus other than types 8, 33 and 20 get 70 by 50 keys at y 350;
                // elsewhere the left key is 60 by 60 and the right 60 by 85 from y 345.
                if (GameState.screen == 7 && GameState.menuType != 8
                        && GameState.menuType != 33 && GameState.menuType != 20) {
                    addRegion(12, 0, 350, 70, 50);
                } else {
                    addRegion(12, 0, 345, 60, 60);
                }
            } else {
                // A soft key turned off is deactivated so it cannot fire.
                clearKeyState(12);
            }
        } else if (leftSoftKey) {
            addRegion(12, 0, 0, 0, 0);
        } else {
            clearKeyState(12);
            leftKeyHidden = false;
        }
        if (rightSoftKey) {
            if (GameState.screen == 7 && GameState.menuType != 8
                    && GameState.menuType != 33 && GameState.menuType != 20) {
                addRegion(13, 170, 350, 70, 50);
            } else {
                addRegion(13, 180, 345, 60, 85);
            }
        } else {
            clearKeyState(13);
        }
    }


    /**
     * Only stores the choice; it takes effect when drawSoftKeys runs.
     */
    private void setSoftKeys(boolean left, boolean right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }


    /**
     * All edges are outside, e.g. bounds (0, 50, 240, 220) accept x 1 to 239 and y 51 to 269.
     */
    private static boolean isInBounds(int px, int py,
            int bx, int by, int bw, int bh) {
        if (px > bx && py > by && px < bx + bw && py < by + bh) {
            return true;
        }
        return false;
    }

    /**
     * Stores gameState in the static field that every key event uses.
     */
    private KeyPadController(GameState gameState) {
        game = gameState;
    }


    /**
     * Creates the instance on the first call; gameState passed on later calls is ignored.
     */
    public static KeyPadController getInstance(GameState gameState) {
        if (instance == null) {
            instance = new KeyPadController(gameState);
        }
        return instance;
    }
}
