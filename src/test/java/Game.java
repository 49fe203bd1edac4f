import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: the real GameMidlet in headless MicroEmulator in this JVM, driven by key codes.
 */
public final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;
    private static boolean started = false;

    /**
     * The midlet starts once per JVM, and every test shares it.
     */
    static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
            // frameCounter only grows in the frame loop, after loading is done.
            waitFor("the first frame", () -> GameMidlet.frameCounter > 2);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition c) {
        // Gives up after 10 s, polling every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the frame loop draw n frames. */
    static void frames(int n) {
        // Counts from now, so frames drawn before the call don't count.
        int target = GameMidlet.frameCounter + n;
        waitFor(n + " frames", () -> GameMidlet.frameCounter >= target);
    }

    /** A key, then the frames that the menu slide takes. */
    static void press(int... keys) {
        for (int key : keys) {
            tap(key);
            frames(12);
        }
    }

    /** Moves the menu highlight down to item index. */
    static void select(int index) {
        // At most 10 presses, with no error if index is never reached.
        for (int i = 0; i < 10 && GameScreen.menuIndex != index; i++) {
            press(DOWN);
        }
    }

    /** Back (right soft) to the in-game menu, its Main menu (which saves the game), then Play. */
    static void toPlayMenuSaving() {
        press(RIGHT_SOFT);
        select(6);
        press(FIRE);
        // Saving and reloading images take several frames before the menu returns.
        waitFor("the main menu", () -> GameMidlet.state == 0 && GameScreen.previousState == 0);
        select(1);
        press(FIRE);
    }

    /** A key without waiting, as the board takes it at once. */
    static void tap(int key) {
        ((GameMidlet.Screen) GameMidlet.canvas).keyPressed(key);
    }

    static Object get(String field) {
        try {
            // Reads a private field of the midlet's GameScreen instance.
            Field screen = GameMidlet.class.getDeclaredField("screen");
            screen.setAccessible(true);
            Field f = GameScreen.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(screen.get(null));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Moves the board cursor to (row, column) with the arrow keys. */
    static void cursorTo(int row, int column) {
        while (Board.cursorY < row) tap(DOWN);
        while (Board.cursorY > row) tap(UP);
        while (Board.cursorX < column) tap(RIGHT);
        while (Board.cursorX > column) tap(LEFT);
    }

    /** Carries the piece at (fromRow, fromColumn) to (toRow, toColumn). */
    static void carry(int fromRow, int fromColumn, int toRow, int toColumn) {
        // The board must take keys (play, level ready, not locked); otherwise cursorTo never
        // reaches the target, and the drop is ignored on another piece's cell.
        cursorTo(fromRow, fromColumn);
        tap(FIRE);
        cursorTo(toRow, toColumn);
        tap(FIRE);
    }
}
