/**
 * Does the host's part that the game, which is not in this source, does: it feeds the controller
 * pointer events and frames on the key grid of screen 215 and prints the key codes that reach the
 * game.
 */
class KeyPadExample {

    public static void main(String[] args) {
        GameState game = new GameState();
        KeyPadController pad = KeyPadController.getInstance(game);
        // Set before the first frame, which builds the layout for this screen.
        GameState.screen = 215;
        frame(pad, game);
        // slot 1 at x 5, y 55 and slot 2 at x 48, y 55, both 37 by 37
        tap(pad, game, 20, 70);
        tap(pad, game, 63, 70);
    }


    private static void tap(KeyPadController pad, GameState game, int x, int y) {
        pad.pressPointer(x, y);
        frame(pad, game);
        pad.dragPointer(x, y);
        frame(pad, game);
        // A key the lift puts down stays down for one frame, so this second frame shows its
        // release.
        frame(pad, game);
    }


    /**
     * One frame of the game's loop: the controller's update, then the keys pressed since the last
     * read and those down before the update and up after it.
     */
    private static void frame(KeyPadController pad, GameState game) {
        // Copied before update, since update can change keysDown.
        int[] wasDown = new int[game.keysDownCount];
        System.arraycopy(game.keysDown, 0, wasDown, 0, wasDown.length);
        pad.update();
        for (int i = 0; i < game.keysPressedCount; i++) {
            System.out.println(game.keysPressed[i] + " pressed");
        }
        // Cleared as the game's loop does, or the next frame prints these presses again.
        game.keysPressedCount = 0;
        for (int i = 0; i < wasDown.length; i++) {
            boolean down = false;
            for (int j = 0; j < game.keysDownCount; j++) {
                down |= game.keysDown[j] == wasDown[i];
            }
            if (!down) {
                System.out.println(wasDown[i] + " released");
            }
        }
    }
}
