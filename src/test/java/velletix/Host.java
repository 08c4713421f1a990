package velletix;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import velletix.base.GameCanvas;
import velletix.base.RecordStorage;

import static org.junit.Assert.assertTrue;

/** Starts the MIDlet once per test JVM in MicroEmulator's headless host and drives its screen with keys. */
public class Host {

    /**
     * SAVE is the right soft key. FIVE and ONE are the number keys 5 and 1.
     */
    static final int UP = GameCanvas.KEY_UP, DOWN = GameCanvas.KEY_DOWN, LEFT = GameCanvas.KEY_LEFT,
            RIGHT = GameCanvas.KEY_RIGHT, FIRE = GameCanvas.FIRE_KEY, SAVE = GameCanvas.SOFT_KEY_RIGHT,
            FIVE = Canvas.KEY_NUM5, ONE = Canvas.KEY_NUM1;

    static GameScreen screen() {
        // The host starts only once per JVM. Later tests reuse the running MIDlet and its record
        // store, so what one test stores is seen by the next.
        if (MIDletBridge.getCurrentMIDlet() == null) {
            // With the system class loader, the MIDlet's classes are the test's own, so current()
            // can be cast to GameScreen and its fields read.
            Headless.main(new String[]{"--usesystemclassloader", "velletix.gameMIDlet"});
        }
        waitFor("the game screen is shown", () -> current() instanceof GameScreen);
        return (GameScreen) current();
    }

    static Object current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Every wait fails after 30 seconds, naming what was awaited. It polls every 10 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void press(GameScreen screen, int key) {
        // Keys go straight to the screen's handlers, pressed and released at once.
        screen.keyPressed(key);
        screen.keyReleased(key);
    }

    /** Holds the key until the condition holds, then lets go. */
    static void hold(GameScreen screen, int key, String what, BooleanSupplier condition) {
        screen.keyPressed(key);
        waitFor(what, condition);
        screen.keyReleased(key);
    }

    /** Uses the item from the item menu. */
    static void useItem(GameScreen screen, int item) throws Exception {
        // Takes the first slot holding the item. The item must be held.
        int slot = 0;
        while (items(screen)[slot] != item) {
            slot++;
        }
        use(screen, slot);
    }

    /** Opens the item menu, moves the cursor to the slot and uses the item there. */
    static void use(GameScreen screen, int slot) {
        press(screen, FIRE);
        assertTrue("the item menu opens", screen.menuOpen);
        // Each right press moves the cursor one slot. It stops at the last item, so a slot past
        // the end uses the last item.
        for (int k = 0; k < slot; k++) {
            press(screen, RIGHT);
        }
        press(screen, FIRE);
    }

    /** Walks to the trigger of the current room and stops where it shows its mark, facing 0 left, 1 right, 2 up or 3 down. */
    static void approach(GameScreen screen, int trigger, int facing) {
        int[] rect = screen.level.findTrigger(trigger);
        // Facing up or down, line up in x with the trigger first; facing left or right, line up in
        // y.
        if (facing >= 2) {
            // The trigger's centre less 12, about half the 25 px box, clamped to 5..170. A trigger
            // at x 100, 40 wide, gives 108.
            int x = Math.max(5, Math.min(170, rect[0] + rect[2] / 2 - 12));
            // A 3 px margin either way, since steps are 4 px and may not land on x exactly.
            if (screen.px < x - 3) {
                hold(screen, RIGHT, "x " + x, () -> screen.px >= x - 3);
            } else if (screen.px > x + 3) {
                hold(screen, LEFT, "x " + x, () -> screen.px <= x + 3);
            }
        } else {
            // The centre less 7, about half the 15 px height, clamped to 40..85. A trigger at y
            // 50, 20 high, gives 53.
            int y = Math.max(40, Math.min(85, rect[1] + rect[3] / 2 - 7));
            if (screen.py < y - 3) {
                hold(screen, DOWN, "y " + y, () -> screen.py >= y - 3);
            } else if (screen.py > y + 3) {
                hold(screen, UP, "y " + y, () -> screen.py <= y + 3);
            }
        }
        int key = new int[]{LEFT, RIGHT, UP, DOWN}[facing];
        // dir % 4 compares only the facing, since dir can pass 3 while idle (8 when idle facing
        // left).
        hold(screen, key, "the mark shows at trigger " + trigger, () -> screen.activeTrigger == trigger && screen.dir % 4 == facing);
    }

    /** Waits for a frame to run. */
    static void frame(GameScreen screen) {
        // idleTime changes every frame, so any change marks one frame run.
        int time = screen.idleTime;
        waitFor("a frame", () -> screen.idleTime != time);
    }

    /** From the title's first screens to the menu entry at the given screen (1 new game, 2 continue, 3 settings, 4 exit). */
    static void menu(GameScreen screen, int entry) {
        // Screen 0 shows first. Fire leaves it for the menu, whose screen number is the entry.
        if (screen.screen == 0) {
            press(screen, FIRE);
        }
        waitFor("the menu shows", () -> screen.screen == 1);
        for (int k = 1; k < entry; k++) {
            int next = k + 1;
            press(screen, DOWN);
            waitFor("menu entry " + next, () -> screen.screen == next);
        }
    }

    static byte[] items(GameScreen screen) throws Exception {
        // items is private, so it is read by reflection.
        Field field = GameScreen.class.getDeclaredField("items");
        field.setAccessible(true);
        return (byte[]) field.get(screen);
    }

    static byte[] record() throws Exception {
        RecordStorage store = RecordStorage.getInstance();
        RecordStorage.openStore();
        // Record 1 holds the settings and any stored run. ISO-8859-1 turns each char back into one
        // byte.
        String data = store.readRecord(1);
        RecordStorage.closeStore();
        return data.getBytes("ISO-8859-1");
    }

    /** Holds the key against a wall until the walk animation has looped twice there. */
    static void push(GameScreen screen, int key) {
        // wraps[0] counts loops and wraps[1] keeps the last frame seen (-1 before the first). A
        // loop counts when the frame drops back to 0 from a later frame.
        int[] wraps = {0, -1};
        hold(screen, key, "the walk animation loops twice", () -> {
            if (wraps[1] > 0 && screen.animFrame == 0) {
                wraps[0]++;
            }
            wraps[1] = screen.animFrame;
            return wraps[0] == 2;
        });
    }

    /**
     * Stores a run as the game stores it, beside the stored settings: level, facing, x, y, then the levels' scenes, the event
     * flags set to 1, and the items.
     */
    static void storeRun(int level, int facing, int x, int y, int[] scenes, int[] doneFlags, int... items) throws Exception {
        // Layout: 2 settings bytes; 6 for level, facing, x and y; 10 scene bytes; one flag byte
        // per event; the item count; then the items.
        byte[] data = new byte[2 + 6 + 10 + GameScreen.EVENTS.length + 1 + items.length];
        byte[] settings = record();
        // A record shorter than 2 bytes leaves both settings at 0.
        if (settings.length >= 2) {
            System.arraycopy(settings, 0, data, 0, 2);
        }
        int pos = 2;
        data[pos++] = (byte) level;
        data[pos++] = (byte) facing;
        // x and y take two bytes each, high byte first: x 300 is stored as 1, 44.
        data[pos++] = (byte) (x / 256);
        data[pos++] = (byte) (x % 256);
        data[pos++] = (byte) (y / 256);
        data[pos++] = (byte) (y % 256);
        // Scenes not given stay 0.
        for (int k = 0; k < scenes.length; k++) {
            data[pos + k] = (byte) scenes[k];
        }
        pos += 10;
        // Each flag index must be below EVENTS.length.
        for (int flag : doneFlags) {
            data[pos + flag] = 1;
        }
        pos += GameScreen.EVENTS.length;
        data[pos++] = (byte) items.length;
        for (int item : items) {
            data[pos++] = (byte) item;
        }
        RecordStorage store = RecordStorage.getInstance();
        RecordStorage.openStore();
        // ISO-8859-1 keeps each byte as one char from 0 to 255.
        store.writeRecord(1, new String(data, "ISO-8859-1"));
        RecordStorage.closeStore();
    }

    /** Starts a new game from the title's menu. */
    static GameScreen newGame() {
        GameScreen screen = screen();
        menu(screen, 1);
        press(screen, FIRE);
        waitForGame(screen);
        return screen;
    }

    /** Shows a new game screen, as the MIDlet does on its next start; the record store stays. */
    static GameScreen restart() {
        Object old = screen();
        gameMIDlet midlet = (gameMIDlet) MIDletBridge.getCurrentMIDlet();
        midlet.setScreen(new GameScreen(midlet));
        // old is compared by identity, so the wait ends only once the new screen is current.
        waitFor("a new game screen", () -> current() != old);
        return screen();
    }

    /** Starts the MIDlet again and continues the stored run from the title menu. */
    static GameScreen continueRun() {
        GameScreen screen = restart();
        menu(screen, 2);
        press(screen, FIRE);
        waitForGame(screen);
        return screen;
    }

    /** Waits until a room of the game is loaded and shown. */
    static void waitForGame(GameScreen screen) {
        // All three must hold: game mode, a loaded level and its scene animations.
        waitFor("the game runs", () -> screen.mode == GameScreen.MODE_GAME && screen.level != null && screen.sceneAnims != null);
    }
}
