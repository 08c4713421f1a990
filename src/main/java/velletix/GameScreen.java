/*
 * Runs a small adventure game on a 128 by 128 canvas, from title screens through play to an
 * ending. A background thread repaints about every FRAME_DELAY_MS, and renderFrame either draws
 * the current title screen or moves the player and draws the level layers, player, item bar,
 * prompt and message. Key presses go to titleKeyPressed or gameKeyPressed by mode, and game
 * actions go through useItem, which matches rows of EVENTS against level, trigger, facing, held
 * item and flags to change inventory, scenes, messages, sound or the level. Level swaps stop the
 * thread, replace the shared level data and start a new thread. storeGameState packs the run into
 * save, writeSave stores settings plus save as record 1, and loadSave reverses both.
 */
package velletix;

import velletix.base.GameCanvas;
import velletix.base.RecordStorage;
import velletix.base.TileData;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the game loop through Runnable; most fields are shared between the repaint thread and the
 * key callbacks without locking, apart from the painting flag and the deferred level change.
 */
public class GameScreen extends GameCanvas implements Runnable {

    /**
     * Used only to end the application from exit.
     */
    private gameMIDlet parent;
    /**
     * The loop in run keeps going only while this field still equals the running thread, so
     * stopThread (null) or startThread (a new thread) makes the old loop end at its next check.
     */
    private volatile Thread gameThread = null;

    /**
     * Replaced on every mode or level change; nearly all drawing, collision and trigger lookups
     * read it, so callers stop the thread before replacing it.
     */
    public TileData level;      // title menu or current level
    public TileData dialogue;   // message text data
    public TileData player;     // player character animations

    /**
     * MODE_TITLE sends rendering and keys to the title code; any other value runs the game code.
     * The value is also passed to every TileData constructor.
     */
    public int mode;

    //items
    private byte[] items = new byte[20];
    /**
     * Count of used slots at the front of items; hasItem scans only these, the menu cursor is kept
     * below it, and storeGameState saves only these slots.
     */
    public int itemamount = 16;
    public int menuCursor = 0;             // selected item in the item row
    public boolean menuOpen = false;       // whether the bottom item menu is open

    /**
     * Target frame length in milliseconds; run waits out whatever part of it the repaint did not
     * use.
     */
    public static int FRAME_DELAY_MS = 100;

    public static int MODE_TITLE = 0;
    public static int MODE_GAME = 1;
    public static int MODE_MENU = 2;

    /**
     * Added to y when drawing and subtracted before collision and trigger tests, so those tests
     * work in level coordinates; this class never changes it.
     */
    public static int scrollY = 0;

    /**
     * Holds the action code from KEYS; move acts only on 0 to 3 (left, right, up, down), and
     * keyReleased sets it back to -1.
     */
    public int pendingDir = -1;            // current input direction

    public static final int WHITE = 0x00FFFFFF;
    public static final int BLACK = 0x00000000;

    /**
     * Slot n of the item bar starts at MENU_X + n * MENU_SPACING, and an item code c is drawn with
     * sprite ICON_BASE + c; for example item 2 in slot 1 uses sprite 6 at x 28.
     */
    public static int MENU_X = 3;
    public static int MENU_Y = 102;
    public static int MENU_SPACING = 25;
    public static int ICON_BASE = 4;

    /**
     * move recomputes this every frame; while it is not -1 renderFrame draws a prompt sprite, and
     * the value is passed to useItem as the trigger being used.
     */
    public int activeTrigger = -1;         // current nearby interaction trigger
    public int pendingScene = -1;          // scene to switch to once the awaited animation ends
    /**
     * This is a position in sceneAnims, compared with the loop index k in drawLayer, not an
     * animation id.
     */
    public int waitAnim = -1;              // animation whose end triggers the scene switch

    public int idleTime = 0;               // time spent idle
    public int nextScreen = -1;            // next title screen to go to

    /**
     * Each level loads from its name plus ".0", chosen by currentLevelIndex; the array length also
     * sizes levelScenes.
     */
    public String[] levelNames = new String[]{"1a", "2a", "2b", "3a", "4a", "5a", "5b", "6a", "7a", "8a"};
    public int currentLevelIndex = 0;      // index of the current level starting from 0

    /**
     * updateCamera keeps this between 0 and 72; level tiles, layers and the player are all shifted
     * left by it.
     */
    public static int cameraX = 0;         // x-offset of the camera

    /**
     * Anchor ids of the current scene from level.getScene; animLengths and animFrames hold each
     * entry's duration and current frame at the same positions, and loadScene rebuilds all three
     * together.
     */
    public int[] sceneAnims = null;
    public int[] animLengths = null;
    public int[] animFrames = null;
    /**
     * Reset to 0 on a level load, but only reloadLevel loads scene 0 from it; changeLevel takes
     * the scene from levelScenes instead.
     */
    public int sceneIndex = 0;

    //dialogues
    public int messageId = 0;              // number of text to show
    public boolean showMessage = false;

    public int px = 0;
    public int py = 0;                     // player pos
    /**
     * Values 0 to 3 face left, right, up, down (the order move uses); walking adds 4 and idling
     * adds 8, so 9 is the idle animation facing right.
     */
    public int dir = 0;                    // facing; +4 while walking, +8 while idling
    /**
     * Pixels moved per frame in each axis while a direction is held.
     */
    public int movex = 4;
    public int movey = 4;
    /**
     * True while renderFrame runs; run skips repainting while it is set, and the deferred level
     * change waits until it is cleared.
     */
    public boolean painting = false;
    /**
     * Frame of the player animation named by dir; renderFrame advances and wraps it, and key
     * presses and releases reset it.
     */
    public int animFrame = 0;

    /**
     * settings[0] == 0 is passed as the second argument to every playTrack call that follows the
     * setting; settings[1] is only stored and loaded here.
     */
    public int[] settings = new int[]{0, 0}; // settings[0]: music toggle
    /**
     * Bytes built by storeGameState and appended after the settings by writeSave; null means no
     * run is stored, so only the two settings bytes are written.
     */
    public byte[] save = null;             // run save data

    /**
     * Index of the title screen; getScreenLink on it gives the screen to go to for each action,
     * with link 7 for any key and link 8 for the timeout.
     */
    public int screen = 0;                 // current title screen
    /**
     * Frames spent on the current title screen; drawTitle moves on through link 8 once this passes
     * the screen's duration.
     */
    public int screenTime = 0;
    /**
     * Frame of the title screen animation, wrapped at level.getDuration().
     */
    public int titleFrame = 0;
    public int tmp = 0;
    /**
     * Set to 10 by addItem and lowered by one each time the item bar is drawn; the bar stays
     * visible while it is above 0 and slot 1 is highlighted on odd values, so it blinks five
     * times.
     */
    public int itemFlash = 0;              // blink timer after an item was added
    /**
     * While not null the player is neither drawn nor given the level 0 buffer drawing; drawLayer
     * clears it when the awaited scene switch happens. Element 0 holds the event id that started
     * it.
     */
    public int[] cutscene = null;
    private int[] pendingRoom = null;      // level, spawn and facing of a deferred level change

    /**
     * Rows map a key code to an action: 0 to 3 directions, 4 select, 5 left soft key (treated like
     * select in game), 6 right soft key (save and go to title). On title screens the action is
     * used as the link index for getScreenLink.
     */
    public static final int[][] KEYS = new int[][]{
        {KEY_NUM4, 0},
        {KEY_NUM6, 1},
        {KEY_NUM2, 2},
        {KEY_NUM8, 3},
        {KEY_LEFT, 0},
        {KEY_RIGHT, 1},
        {KEY_UP, 2},
        {KEY_DOWN, 3},
        {KEY_NUM5, 4},
        {SOFT_KEY_LEFT, 5},
        {FIRE_KEY, 4},
        {SOFT_KEY_RIGHT, 6}
    };

    static final byte EVENT_ENTER_CELLAR = 0;
    static final byte EVENT_LOCKED_ATTIC = 1;
    static final byte EVENT_UNLOCK_ATTIC = 2;
    static final byte EVENT_USE_PIANO = 3;
    static final byte EVENT_USE_LADDER = 4;
    static final byte EVENT_PIANO_SOLVED = 5;
    static final byte EVENT_READ_DIARY = 6;
    static final byte EVENT_READ_CLUE = 7;
    static final byte EVENT_USE_MUSIC_SCORE = 8;
    static final byte EVENT_GET_RECORD_KEY = 9;
    static final byte EVENT_AWARE = 10;
    static final byte EVENT_PLAY_RECORD = 11;
    static final byte EVENT_OPEN_BOOK = 12;
    static final byte EVENT_LEAVE_BOOK = 13;
    static final byte EVENT_GUITAR_INTERACT = 14;
    static final byte EVENT_GUITAR_EXIT = 15;
    static final byte EVENT_SUSHI_INTERACT = 16;

    /**
     * newGame copies these codes into the first slots of items, and their count becomes
     * itemamount.
     */
    public static byte[] DEFAULT_INVENTORY = new byte[]{0};

    /**
     * Level index, spawn trigger id passed to level.findTrigger, and dir value that newGame starts
     * a run with.
     */
    public static byte startLevel = 0;
    public static byte startSpawn = 1;
    public static byte startFacing = 1;

    static final byte DEMO_START_ANIM = 1;
    static final byte JID_CANT_BE_DEAD_ANIM = 2;
    static final byte JIDS_KEY_ANIM = 3;
    static final byte GO_DOWNSTAIRS_ANIM = 4;
    static final byte UNLOCK_ATTIC_ANIM = 5;
    static final byte CUTSCENE_ANIM = 6;
    static final byte CELLAR_BOOK_ANIM = 7;
    static final byte CLOSE_CELLAR_BOOK_ANIM = 8;
    static final byte MUSICAL_NOTES_GET_ANIM = 9;
    static final byte FTYE_GET_ANIM = 10;

    static final byte ROOM_START = 0;
    static final byte ROOM_JIDS_BED = 1;
    static final byte ROOM_JIDSBED2 = 2;
    static final byte ROOM_BED_CUTSCENE = 3;
    static final byte ROOM_OUTSIDE = 4;
    static final byte ROOM_OLD_MAN = 5;
    static final byte ROOM_SAFE = 6;
    static final byte ROOM_INSIDE_TENT = 7;
    static final byte ROOM_HALLWAY_UPPER = 8;
    static final byte ROOM_HALLWAY_LOWER = 9;

    /**
     * drawLayer draws only anchors whose entry[3] equals the requested layer; renderFrame draws
     * LAYER_BG before the player and LAYER_FG after it.
     */
    public static final short LAYER_BG = 0;
    public static final short LAYER_FG = 1;
    public static final short LAYER_CUTSCENE = 2;
    public static final short LAYER_OVERLAY = 3;
    public static final short LAYER_TOGGLEABLE = 4;
    public static final short LAYER_UNUSED = -1;

    public static final short PHASE_INTRO = 0;
    public static final short PHASE_POST = 1;
    public static final short PHASE_ITEM_DISPLAY = 3;
    public static final short PHASE_POST2 = 2;

    public static final byte ROOM_ANY = 100;

    /**
     * Values of event[1] that select a branch in useItem; type 4, the item trade, has no constant
     * here and is compared as a literal.
     */
    public static final byte ENTRY_MESSAGE = 0;
    public static final byte ENTRY_PICKUP = 1;
    public static final byte ENTRY_USE = 2;
    public static final byte ENTRY_CHANGE_LEVEL = 3;

    /**
     * One byte per event id (event[0]), sized EVENTS.length; a row whose flag is nonzero no longer
     * matches in findTrigger or useItem, and rows also test other flags as conditions.
     */
    public byte[] flags;
    /**
     * Scene number for each level, set by events and scene switches, loaded again when the level
     * is entered and kept in the save.
     */
    public byte[] levelScenes;

    // event table: id, type, level, trigger, facing (-1 any), item, sound (100 none), then type-specific data
    public static short[][] EVENTS = {{0, 1, 0, 3, 0, 0, 2, 4, 6, -1}, {1, 1, 0, 2, 2, 0, 2, 15, 3, 1},
            {2, 2, 0, 7, 1, 15, 100, 4, 4, 5, 1}, {3, 0, 0, 5, 1, 0, 100, 1, 1, 2, 0},
            {4, 1, 6, 4, 2, 0, 2, 11, 64, 3, 1, 43, 1}, {5, 0, 0, 5, 3, 0, 100, 1, 1, 2, 0},
            {6, 3, 0, 5, 1, 0, 100, 3, 1, 3, 1, 2, 1, 1}, {6, 3, 0, 5, 3, 0, 100, 3, 1, 3, 1, 2, 1, 1},
            {7, 0, 0, 8, 2, 0, 0, 0, 2, 2, 0, 1, 0, 2, 0, 4}, {8, 0, 0, 8, 2, 0, 0, 0, 2, 2, 0, 1, 1, 3, 1, 4},
            {9, 0, 0, 8, 2, 0, 100, 5, 1, 2, 1}, {10, 0, 0, 9, 2, 0, 100, 2, 1, -1, 1},
            {11, 3, 0, 10, 2, 0, 100, 1, 1, 3}, {12, 3, 1, 2, 2, 0, 100, 0, 4, 1}, {13, 1, 1, 3, 0, 0, 2, 13, 10, -1},
            {14, 0, 1, 4, 0, 0, 100, 13, 1, -1, 1}, {15, 1, 1, 5, 2, 0, 2, 14, 11, 1},
            {16, 3, 1, 6, 3, 0, 100, 2, 1, 2}, {17, 3, 2, 1, 3, 0, 100, 1, 6, 2},
            {18, 0, 2, 2, 2, 0, 100, 12, 1, -1, 1}, {19, 3, 0, 6, 1, 0, 100, 3, 1, 3, 1, 2, 1, 1},
            {20, 3, 3, 1, 2, 0, 100, 0, 6, 0}, {21, 3, 3, 2, 0, 0, 100, 5, 1, 0}, {22, 3, 5, 1, 1, 0, 100, 3, 2, 1},
            {23, 1, 3, 4, 2, 0, 100, 8, 14, 1}, {24, 2, 2, 3, 1, 8, 100, 7, 1, 2, 0},
            {25, 2, 2, 3, 1, 14, 100, 8, 3, 3, -1, 1, 24, 1}, {26, 1, 2, 3, 1, 0, 2, 5, 15, 0, 1, 25, 1},
            {27, 0, 3, 5, 2, 0, 100, 17, 1, 28, 0}, {28, 2, 3, 5, 2, 5, 100, 18, 2, 3, 1},
            {29, 3, 3, 7, 2, 0, 100, 4, 1, 1, 1, 28, 1, -1}, {30, 3, 4, 1, 0, 0, 100, 3, 7, 3},
            {31, 1, 4, 3, 1, 0, 2, 6, 29, -1}, {32, 1, 4, 2, 2, 0, 2, 3, 21, -1},
            {33, 0, 5, 2, 2, 0, 100, 33, 1, -1, 1}, {34, 3, 5, 3, 2, 3, 100, 6, 1, 1},
            {35, 0, 5, 3, 2, 0, 100, 34, 1, -1, 1}, {36, 0, 6, 2, 1, 0, 100, 35, 1, -1, 1},
            {37, 0, 6, 3, 2, 0, 100, 35, 1, -1, 1}, {38, 0, 6, 4, 2, 0, 100, 36, 1, -1, 1},
            {39, 0, 6, 5, 2, 0, 100, 37, 1, 41, 0}, {40, 3, 6, 1, 0, 0, 100, 5, 4, 1},
            {41, 2, 6, 5, 2, 4, 100, 55, 1, 2, 0}, {42, 1, 6, 5, 2, 0, 2, 2, 38, 3, 1, 41, 1},
            {43, 1, 6, 5, 2, 0, 2, 1, 56, 4, 2, 42, 1, 43, 0}, {44, 0, 6, 5, 2, 0, 100, 57, 1, 43, 1},
            {45, 2, 4, 4, 0, 2, 100, 22, 1, 2, 0}, {46, 0, 4, 5, 1, 0, 100, 32, 1, -1, 1},
            {52, 1, 4, 4, 0, 0, 2, 7, 23, -1, 1, 45, 1}, {48, 0, 4, 4, 0, 0, 100, 58, 1, 45, 0},
            {49, 1, 2, 4, 2, 0, 2, 9, 9, -1}, {50, 3, 3, 3, 1, 0, 100, 7, 1, 2}, {51, 3, 7, 1, 3, 0, 100, 3, 6, 0},
            {47, 0, 4, 4, 0, 0, 100, 31, 2, 45, 1, 74, 0}, {53, 0, 7, 2, 0, 0, 100, 42, 1, -1, 1},
            {54, 0, 7, 3, 2, 0, 100, 43, 1, 58, 0}, {55, 2, 7, 2, 0, 7, 100, 39},
            {56, 4, 7, 2, 0, 9, 2, 41, 16, 1, 55, 1, 0, 0}, {57, 0, 7, 2, 0, 9, 100, 40, 1, 55, 0},
            {58, 2, 7, 3, 2, 13, 100, 44, 1, 2, 1}, {59, 3, 7, 3, 2, 0, 100, 8, 1, 1, 1, 58, 1, -1},
            {60, 3, 8, 1, 0, 0, 100, 7, 4, 3}, {61, 0, 7, 3, 2, 7, 100, 45, 1, 58, 0},
            {62, 0, 8, 2, 2, 0, 100, 51, 1, -1, 1}, {63, 3, 8, 3, 1, 0, 100, 9, 1, 3},
            {64, 3, 9, 2, 2, 0, 100, 8, 6, 0}, {65, 0, 9, 4, 2, 0, 100, 50, 1, 93, 1},
            {66, 0, 9, 3, 0, 0, 100, 49, 2, 67, 0, 93, 1}, {67, 2, 9, 3, 0, 6, 100, 48, 2, 2, 0},
            {68, 0, 9, 3, 0, 0, 100, 46, 2, 67, 1, 73, 0}, {69, 4, 4, 4, 0, 16, 2, 24, 9, 1, 45, 1, 0, 0, 3, 4, 1},
            {70, 0, 4, 4, 0, 9, 100, 25, 1, 45, 1}, {71, 2, 9, 6, 2, 1, 100, 30, 3, 4, 2},
            {72, 0, 9, 6, 2, 0, 100, 53, 2, 71, 0, 67, 1}, {73, 1, 9, 6, 2, 0, 2, 10, 16, 1, 1, 71, 1},
            {74, 2, 4, 4, 0, 10, 100, 27, 4, 4, 0}, {75, 3, 2, 1, 0, 0, 100, 1, 6, 2},
            {76, 3, 4, 1, 3, 0, 100, 3, 7, 3}, {77, 3, 6, 1, 3, 0, 100, 5, 4, 1},
            {78, 0, 7, 2, 0, 6, 100, 26, 1, -1, 1}, {79, 0, 0, 8, 2, 4, 100, 28, 1, -1, 1},
            {80, 0, 5, 5, 2, 0, 100, 59, 1, 93, 1}, {81, 0, 5, 6, 0, 0, 100, 60, 1, -1, 1},
            {13, 1, 1, 3, 2, 0, 2, 13, 10, -1}, {82, 0, 0, 7, 1, 0, 100, 61, 1, 2, 0},
            {83, 0, 0, 7, 1, 0, 100, 62, 1, 2, 1}, {84, 0, 2, 3, 1, 0, 100, 54, 1, 24, 0},
            {85, 0, 2, 3, 1, 0, 100, 63, 1, 26, 1}, {86, 3, 8, 5, 1, 0, 100, 9, 1, 3},
            {87, 3, 8, 5, 0, 0, 100, 8, 6, 0}, {88, 0, 1, 7, 0, 0, 100, 19, 2, 15, 0, 90, 0, 2, 0, 2},
            {89, 0, 1, 7, 0, 0, 100, 19, 2, 15, 1, 90, 0, 3, 1, 1},
            {90, 4, 1, 7, 0, 11, 100, 20, 12, 1, 15, 0, 0, 0, 2, 0, 2},
            {90, 4, 1, 7, 0, 11, 100, 20, 12, 1, 15, 1, 0, 0, 3, 1, 1},
            {91, 0, 1, 7, 0, 0, 100, 52, 2, 15, 0, 90, 1, 2, 0, 2},
            {92, 0, 1, 7, 0, 0, 100, 52, 2, 15, 1, 90, 1, 3, 1, 1}, {93, 2, 5, 5, 2, 12, 100, 66, 2, 1, 2},
            {94, 0, 5, 5, 2, 0, 100, 47, 1, 93, 0}, {95, 0, 9, 4, 2, 0, 100, 65, 1, 93, 0},
            {96, 0, 4, 4, 0, 0, 100, 67, 2, 45, 1, 74, 1}, {97, 0, 9, 3, 0, 0, 100, 49, 2, 67, 1, 73, 1}};

    /**
     * loadSave runs first so settings[0] is known before the first playTrack; the title resource
     * and buffer are ready before the thread starts the first repaint.
     */
    public GameScreen(gameMIDlet dlet) {
        parent = dlet;
        mode = MODE_TITLE;
        loadSave();
        level = new TileData("m.0", mode);
        createBuffer();
        playTrack(1, settings[0] == 0);
        startThread();
    }

    /**
     * Draws one frame and advances the state for it: in game mode the order is move, camera,
     * tiles, background layer, player, foreground layer, item bar, prompt, message. Exceptions end
     * the frame early rather than propagating, and painting is cleared either way.
     */
    public void renderFrame(Graphics graphics) {
        painting = true;
        try {
            if (mode == MODE_TITLE) {
                // A screen chosen by a key press takes effect here, at the start of a frame, so a
                // frame never mixes two screens.
                if (nextScreen != -1) {
                    screen = nextScreen;
                    nextScreen = -1;
                }
                drawTitle(graphics);
            } else {
                // Counts frames toward starting the idle animation; key presses and releases reset
                // it.
                if (menuCursor != -1) {
                    idleTime++;
                }
                move();
                updateCamera();
                // On level index 0 outside cutscenes, the current player frame is also drawn into
                // the buffer from createBuffer, the area is filled with light blue, and the buffer
                // is drawn with drawSprite 15 pixels below the player's position; the level tiles
                // drawn next go over it.
                if (player != null && currentLevelIndex == 0 && cutscene == null) {
                    int[] offset = player.getAnchor(dir);
                    createBuffer();
                    drawAnimationAt(getBufferGraphics(), dir, animFrame, offset[1], offset[2], player);
                    graphics.setColor(179, 217, 255);
                    graphics.fillRect(0, 0, 128, 128);
                    drawSprite(graphics, px + offset[1] - 5 - cameraX, py + 15 + offset[2]);
                }
                drawTiles(graphics, 0, 0, -cameraX, scrollY, level);
                drawLayer(graphics, LAYER_BG);
                if (player != null && cutscene == null) {
                    int[] offset = player.getAnchor(dir);
                    // The player is drawn at its position plus the anchor offsets of its current
                    // animation, shifted left by the camera and up by 52 pixels.
                    drawAnimationAt(graphics, dir, animFrame, px + offset[1] - cameraX, py - 52 + offset[2], player);
                    // Only walking and idle animations advance; walking left or right loops over
                    // frames 0 to 5, up or down over 0 to 3, idle left or right over 0 to 26, idle
                    // up over 0 to 19, and idle down stays on frame 0. Ending an idle loop resets
                    // idleTime.
                    if (dir > 3) {
                        animFrame++;
                        if ((dir == 4 || dir == 5) && animFrame > 5) {
                            animFrame = 0;
                        }
                        if (dir == 6 && animFrame > 3) {
                            animFrame = 0;
                        }
                        if (dir == 7 && animFrame > 3) {
                            animFrame = 0;
                        }
                        if ((dir == 8 || dir == 9) && animFrame > 26) {
                            animFrame = 0;
                            idleTime = 0;
                        }
                        if (dir == 11 && animFrame > 19) {
                            animFrame = 0;
                            idleTime = 0;
                        }
                        if (dir == 10) {
                            animFrame = 0;
                            idleTime = 0;
                        }
                    }
                    // start the idle animation after standing still for a while
                    if (idleTime > 30 && dir < 4) {
                        // For example facing right (1) with idleTime 31 switches to the idle
                        // animation 9.
                        dir += 8;
                        idleTime = 0;
                    }
                }
                // Sheet and map are state inside the level data that the earlier drawing changed,
                // so they are set back to 0 before the foreground layer.
                level.setSheet(0);
                level.setMap(0);
                try {
                    // Errors in the foreground layer are dropped here so the item bar, prompt and
                    // message still draw this frame.
                    drawLayer(graphics, LAYER_FG);
                } catch (Exception e) {}
                // The bar shows while the menu is open and also for the blink after an item was
                // added.
                if (menuOpen || itemFlash > 0) {
                    drawMenuBackground(graphics);
                    drawItemBar(graphics, menuCursor);
                }
                // Sprite 21 from image 1 at (2, 1) marks that the player is at a usable trigger.
                if (activeTrigger != -1) {
                    level.setSheet(1);
                    drawSprite(graphics, 21, 2, 1, level, 1);
                }
                if (showMessage) {
                    drawMessage(graphics, messageId);
                }
            }
        } catch (Exception e) {}
        painting = false;
        // The level change waits until painting is done, because changeLevel replaces the level
        // that renderFrame is still using.
        if (pendingRoom != null) {
            changeLevel(pendingRoom[0], pendingRoom[1], pendingRoom[2]);
            pendingRoom = null;
        }
    }

    /**
     * Applies one step in pendingDir, sets the walking animation, and moves only if
     * level.canMoveTo accepts the 25 by 15 box at the new position in level coordinates. With no
     * direction the position is tested unchanged. It then finds the trigger for the facing, so
     * activeTrigger is refreshed every frame.
     */
    public void move() {
        int nextX = px;
        int nextY = py;
        if (pendingDir == 0) {
            nextX -= movex;
            this.dir = pendingDir + 4;
        } else if (pendingDir == 1) {
            nextX += movex;
            this.dir = pendingDir + 4;
        } else if (pendingDir == 2) {
            nextY -= movey;
            this.dir = pendingDir + 4;
        } else if (pendingDir == 3) {
            nextY += movey;
            this.dir = pendingDir + 4;
        }
        // The second argument is true on level 3 while flags[28] is 0 and on level 9 once
        // flags[93] is 1; && binds tighter than ||.
        if (level.canMoveTo(new int[]{nextX, nextY - scrollY, 25, 15}, currentLevelIndex == 3 && flags[28] == 0 || currentLevelIndex == 9 && flags[93] == 1)) {
            px = nextX;
            py = nextY;
        }
        // Subtracting 4 twice maps walking (4 to 7) and idle (8 to 11) codes back to a facing of 0
        // to 3, for example 9 to 5 to 1.
        int facing = dir;
        if (facing > 3) {
            facing -= 4;
        }
        if (facing > 3) {
            facing -= 4;
        }
        activeTrigger = findTrigger(currentLevelIndex, facing);
    }

    /**
     * Only the key handler for the current mode runs.
     */
    public void keyPressed(int key) {
        if (mode == MODE_TITLE) {
            titleKeyPressed(key);
        } else {
            gameKeyPressed(key);
        }
    }

    /**
     * Any key release stops walking and returns dir to a plain facing, so holding two keys and
     * releasing one also stops movement.
     */
    public void keyReleased(int key) {
        pendingDir = -1;
        if (dir > 3) {
            dir -= 4;
        }
        if (dir > 3) {
            dir -= 4;
        }
        animFrame = 0;
        idleTime = 0;
    }

    /**
     * The box is 7 pixels tall per text line plus 7, for example 21 pixels for two lines; the text
     * uses dialogue image 0 as its font and starts at (6, 4).
     */
    public void drawMessage(Graphics graphics, int id) {
        graphics.setClip(0, 0, 128, 128);
        byte[] info = dialogue.getTextInfo(id);
        graphics.setColor(WHITE);
        graphics.fillRect(1, 1, 125, info[0] * 7 + 7);
        graphics.setColor(BLACK);
        graphics.drawRect(1, 1, 125, info[0] * 7 + 7);
        graphics.setColor(0xAAAAAA);
        graphics.drawRect(3, 3, 121, info[0] * 7 + 3);
        drawText(graphics, dialogue.getTextId(id), dialogue, dialogue.getImage(0), 6, 4);
    }

    /**
     * Shows five slots and scrolls so the cursor stays in the last visible slot once it passes 4:
     * selected 6 gives first 2, showing items 2 to 6 with slot 4 highlighted. During the add blink
     * with the cursor at 0, slot 1, where addItem put the new item, is highlighted instead.
     */
    public void drawItemBar(Graphics graphics, int selected) {
        int first = 0;
        if (selected > 4) {
            first = selected - 4;
        }
        level.setSheet(1);
        for (int slot = 0; slot < 5; slot++) {
            if (selected == slot + first && menuOpen || slot == 1 && itemFlash % 2 == 1 && selected == 0) {
                drawSprite(graphics, 3, MENU_X + MENU_SPACING * slot, MENU_Y, level, 1);
            }
            int icon = ICON_BASE + items[slot + first];
            int[] sprite = level.getSheetRect(icon);
            // Icons are centred in a 22 by 23 cell using the width and height at [4] and [5]; a 16
            // by 17 icon gets offsets 3 and 3.
            int dx = (22 - sprite[4]) / 2;
            int dy = (23 - sprite[5]) / 2;
            if (items[slot + first] != -1) {
                drawSprite(graphics, icon, MENU_X + MENU_SPACING * slot + dx, MENU_Y + dy, level, 1);
            }
        }
        // Lowered once per drawn bar, so the blink lasts 10 frames.
        if (itemFlash > 0) {
            itemFlash--;
        }
    }

    /**
     * Takes the rectangle of sprite id from the current sheet, puts the target position into [0]
     * and [1], and draws it from the given image through drawClipped.
     */
    private void drawSprite(Graphics graphics, int id, int x, int y, TileData data, int image) {
        int[] sprite = data.getSheetRect(id);
        sprite[0] = x;
        sprite[1] = y;
        drawClipped(graphics, data.getImage(image), sprite);
    }

    /**
     * Builds fresh arrays, so every animation of the new scene restarts at frame 0.
     */
    public void loadScene(int scene) {
        sceneAnims = level.getScene(scene);
        animLengths = new int[sceneAnims.length];
        animFrames = new int[sceneAnims.length];
        for (int k = 0; k < sceneAnims.length; k++) {
            animLengths[k] = level.getAnchorDuration(sceneAnims[k]);
        }
    }

    /**
     * Draws every scene entry on the given layer and advances its frame; anchor entries hold
     * animation id, x, y and layer at [0] to [3]. Each entry advances once per frame because
     * renderFrame calls this once per layer. When the entry waitAnim wraps and a scene is pending,
     * the scene switches.
     */
    public void drawLayer(Graphics graphics, int layer) {
        for (int k = 0; k < sceneAnims.length; k++) {
            int[] entry = level.getAnchor(sceneAnims[k]);
            int y = entry[2] + scrollY;
            if (layer == entry[3]) {
                drawAnimationAt(graphics, entry[0], animFrames[k], entry[1] - cameraX, y, level);
                animFrames[k]++;
                if (animFrames[k] >= animLengths[k]) {
                    if (pendingScene != -1 && k == waitAnim) {
                        // scene 100 ends the game
                        if (pendingScene == 100) {
                            pendingScene = -1;
                            showEnding();
                            return;
                        }
                        // Clearing it lets renderFrame draw the player again from the next frame.
                        if (cutscene != null) {
                            cutscene = null;
                        }
                        // loadScene swaps the arrays inside the loop, so the reset below and the
                        // remaining iterations work on the new scene's arrays.
                        loadScene(pendingScene);
                        // Stored so the new scene stays when the level is left and entered again,
                        // and in the save.
                        levelScenes[currentLevelIndex] = (byte) pendingScene;
                        pendingScene = -1;
                    }
                    animFrames[k] = 0;
                }
            }
        }
    }

    /**
     * Draws map 1 of sheet 1 without scrolling, behind the item icons.
     */
    private void drawMenuBackground(Graphics graphics) {
        drawTiles(graphics, 1, 1, 0, 0, level);
    }

    /**
     * Keeps the player 50 pixels from the left edge where the camera can move; px 100 gives 50, px
     * 140 gives 90, clamped to 72, and px 30 gives 0.
     */
    private void updateCamera() {
        cameraX = px - 50;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > 72) {
            cameraX = 72;
        }
    }

    /**
     * Fills the screen's colour, then draws its tiles, animation and text with image 1 as font;
     * link 8, when not negative, moves on automatically after the screen's duration in frames.
     */
    public void drawTitle(Graphics graphics) {
        graphics.setColor(level.getScreenColor(screen));
        graphics.fillRect(0, 0, 128, 128);
        drawTiles(graphics, 0, screen, 0, 0, level);
        drawAnimation(graphics, level.getScreenAnim(screen), titleFrame, level);
        drawText(graphics, level.getTextId(screen), level, level.getImage(1), 0, 0);
        titleFrame++;
        if (titleFrame >= level.getDuration()) {
            titleFrame = 0;
        }
        screenTime++;
        if (level.getScreenLink(screen, 8) >= 0 && screenTime > level.getScreenDuration(screen)) {
            screen = level.getScreenLink(screen, 8);
            screenTime = 0;
        }
        // music toggle on the settings screen
        if (screen == 15) {
            // Shows sprite 12 or 13 depending on settings[0].
            drawSprite(graphics, 12 + settings[0], 76, 43, level, 0);
        }
    }

    /**
     * Reloads the current level and starts it at scene 0; the thread is stopped around the swap so
     * the loop does not repaint a null level.
     */
    public void reloadLevel(int id) {
        // stopThread only clears the field, so the running loop ends at its next check.
        stopThread();
        level = null;
        System.gc();
        level = new TileData(levelNames[currentLevelIndex] + ".0", mode);
        sceneIndex = 0;
        titleFrame = 0;
        loadScene(sceneIndex);
        startThread();
    }

    /**
     * Any key first ends an idle animation. The action is taken from the last KEYS row whose key
     * matches, or -1. An open message is closed by any key, and select keys stop there. While the
     * menu is open, left and right move the cursor within 0 to itemamount - 1 and select uses the
     * chosen item; movement is blocked.
     */
    public void gameKeyPressed(int key) {
        if (dir > 7) {
            dir -= 8;
            animFrame = 0;
            idleTime = 0;
        }
        int action = -1;
        for (int k = 0; k < KEYS.length; k++) {
            if (KEYS[k][0] == key) {
                action = KEYS[k][1];
            }
        }
        if (showMessage) {
            showMessage = false;
            if (action == 4 || action == 5) {
                return;
            }
        }
        if (menuOpen && action == 0) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor++;
            }
        }
        if (menuOpen && action == 1) {
            menuCursor++;
            if (menuCursor >= itemamount) {
                menuCursor--;
            }
        }
        if (menuOpen && (action == 4 || action == 5)) {
            menuOpen = false;
            // The item is used on the current trigger with dir, which useItem compares with each
            // row's facing field.
            useItem(currentLevelIndex, items[menuCursor], activeTrigger, dir);
            return;
        }
        if (menuOpen) {
            return;
        }
        // Stored even for actions 4 to 6; move reacts only to 0 to 3.
        pendingDir = action;
        // Packs the run into save before writeSave so the stored record holds it, then reloads the
        // title resource at screen 1.
        if (pendingDir == 6) {
            stopThread();
            storeGameState();
            writeSave();
            level = null;
            dialogue = null;
            System.gc();
            mode = MODE_TITLE;
            screen = 1;
            level = new TileData("m.0", mode);
            playTrack(1, settings[0] == 0);
            itemFlash = 0;
            startThread();
        }
        // Select toggles the menu and always starts it at the first slot.
        if (pendingDir == 4 || pendingDir == 5) {
            menuOpen = !menuOpen;
            menuCursor = 0;
        }
    }

    /**
     * A screen with link 7 not negative moves there on any key. Otherwise each matching action
     * reads the screen's link: -1 exits the application (or, on the "m2.0" screens, returns to the
     * main title), -3 starts a new game, -2 continues the saved run, and a screen index takes
     * effect at the next frame.
     */
    public void titleKeyPressed(int key) {
        int next = level.getScreenLink(screen, 7);
        if (next >= 0) {
            screen = next;
            screenTime = 0;
            return;
        }
        if (screen == 15 && (key == SOFT_KEY_LEFT || key == FIRE_KEY || key == KEY_NUM5)) {
            // Toggles between 0 and 1 and saves at once, so the setting survives even without a
            // saved run.
            settings[0] = 1 - settings[0];
            writeSave();
            playTrack(1, settings[0] == 0);
        }
        for (int k = 0; k < KEYS.length; k++) {
            if (KEYS[k][0] == key) {
                int target = level.getScreenLink(screen, KEYS[k][1]);
                if (target == -1) {
                    // After the ending, which loads "m2.0", a -1 link returns to screen 1 of the
                    // main title instead of ending the application.
                    if (level.getName().equals("m2.0")) {
                        stopThread();
                        level = null;
                        System.gc();
                        mode = MODE_TITLE;
                        screen = 1;
                        level = new TileData("m.0", mode);
                        playTrack(3, false);
                        playTrack(1, settings[0] == 0);
                        startThread();
                        return;
                    }
                    exit();
                }
                // new game
                if (target == -3) {
                    stopThread();
                    level = null;
                    System.gc();
                    mode = MODE_GAME;
                    dialogue = new TileData("ww.0", MODE_MENU);
                    player = new TileData("hr.0", mode);
                    newGame();
                    playTrack(1, false);
                    startThread();
                }
                // continue from the saved run
                if (target == -2) {
                    stopThread();
                    level = null;
                    System.gc();
                    mode = MODE_GAME;
                    dialogue = new TileData("ww.0", MODE_MENU);
                    player = new TileData("hr.0", mode);
                    // loadSave reads the record again; with no run stored it falls back to a new
                    // game.
                    if (!loadSave()) {
                        newGame();
                    } else {
                        mode = MODE_GAME;
                        level = new TileData(levelNames[currentLevelIndex] + ".0", mode);
                        loadScene(levelScenes[currentLevelIndex]);
                    }
                    playTrack(1, false);
                    startThread();
                }
                if (target >= 0) {
                    nextScreen = target;
                    screenTime = 0;
                    titleFrame = 0;
                }
            }
        }
    }

    /**
     * Selects the sheet and map, then draws each map part shifted by dx and dy, taking the image
     * from the same index as the sheet.
     */
    private void drawTiles(Graphics graphics, int sheet, int map, int dx, int dy, TileData data) {
        data.setSheet(sheet);
        data.setMap(map);
        for (int k = 0; k < data.getMapPartCount(); k++) {
            int[] tile = data.getMapPart(k);
            tile[1] += dy;
            tile[0] += dx;
            drawClipped(graphics, data.getImage(sheet), tile);
        }
    }

    private void drawAnimation(Graphics graphics, int anim, int frame, TileData data) {
        drawAnimationAt(graphics, anim, frame, 0, 0, data);
    }

    /**
     * Anim -1 draws nothing; otherwise each part of the chosen frame is shifted by dx and dy and
     * drawn from image 0.
     */
    private void drawAnimationAt(Graphics graphics, int anim, int frame, int dx, int dy, TileData data) {
        if (anim == -1) {
            return;
        }
        data.setFrame(anim, frame);
        for (int k = 0; k < data.getFramePartCount(); k++) {
            int[] part = data.getFramePart(k);
            part[0] += dx;
            part[1] += dy;
            drawClipped(graphics, data.getImage(0), part);
        }
    }

    /**
     * A negative id means no text; info[0] gives the number of lines.
     */
    private void drawText(Graphics graphics, int id, TileData data, Image font, int x, int y) {
        if (id < 0) {
            return;
        }
        byte[] info = data.getTextInfo(id);
        for (int line = 0; line < info[0]; line++) {
            drawTextLine(graphics, data.getLine(id, line), x, y, info, data, font);
        }
    }

    // line: x, y, then glyph ids (negative = space); info[1] letter spacing, info[2] space width
    private void drawTextLine(Graphics graphics, byte[] line, int x, int y, byte[] info, TileData data, Image font) {
        // Positions are masked to 0 to 255 so bytes above 127 stay positive; a 5 pixel glyph with
        // info[1] of 1 moves the next glyph 6 pixels right.
        int lineX = (line[0] & 0xff) + x;
        int lineY = (line[1] & 0xff) + y;
        int offset = 0;
        for (int k = 2; k < line.length; k++) {
            if (line[k] >= 0) {
                int[] glyph = data.getGlyph(line[k]);
                glyph[0] = lineX + offset;
                glyph[1] = lineY;
                drawClipped(graphics, font, glyph);
                offset += glyph[4] + info[1];
            } else {
                offset += info[2];
            }
        }
    }

    /**
     * Each call creates a new thread; any older loop sees the field changed and stops.
     */
    private synchronized void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    private synchronized void stopThread() {
        gameThread = null;
    }

    /**
     * Repaints the whole area, waits with serviceRepaints until it is drawn, then sleeps for the
     * rest of the frame; a 30 ms frame with FRAME_DELAY_MS 100 waits 70 ms. The loop ends once
     * gameThread no longer refers to this thread.
     */
    public void run() {
        Thread thread = Thread.currentThread();
        try {
            while (thread == gameThread) {
                long start = System.currentTimeMillis();
                // Skips a repaint while renderFrame is still running, which happens when a level change
                // inside renderFrame is slow.
                if (!painting) {
                    repaint(0, 0, 128, 128);
                    serviceRepaints();
                }
                long elapsed = System.currentTimeMillis() - start;
                if (elapsed < FRAME_DELAY_MS) {
                    synchronized (this) {
                        wait(FRAME_DELAY_MS - elapsed);
                    }
                }
            }
        } catch (InterruptedException e) {}
    }

    private void exit() {
        parent.notifyDestroyed();
    }

    /**
     * Reached from drawLayer when pending scene 100 comes up: frees the game data, shows screen 0
     * of the "m2.0" title resource with track 3, and writes only the settings so continuing later
     * finds no run.
     */
    private void showEnding() {
        stopThread();
        level = null;
        dialogue = null;
        player = null;
        System.gc();
        mode = MODE_TITLE;
        screen = 0;
        level = new TileData("m2.0", mode);
        playTrack(3, settings[0] == 0);
        save = null;
        writeSave();
        startThread();
    }

    // inserts the item right after the first slot
    public void addItem(byte item) {
        // Existing items are ignored. Slots 1 to itemamount shift up by one before the new item
        // goes into slot 1: {0,5,7} with 9 added becomes {0,9,5,7}. The cursor goes to 0 and the
        // blink starts.
        if (!hasItem(item)) {
            for (int k = this.itemamount; k > 0; k--) {
                items[k + 1] = items[k];
            }
            items[1] = item;
            this.itemamount++;
            menuCursor = 0;
            itemFlash = 10;
        }
    }

    public void removeItem(byte item) {
        // Item codes 0 and 1 are never removed.
        if (item != 0 && item != 1) {
            // Searches from the end and shifts later slots down over the match: removing 5 from
            // {0,9,5,7} leaves {0,9,7} with itemamount 3 and the freed slot set to -1.
            for (int k = itemamount + 1; k > 0; k--) {
                if (items[k - 1] == item) {
                    for (int m = k - 1; m < itemamount; m++) {
                        items[m] = items[m + 1];
                    }
                    items[itemamount] = -1;
                    itemamount--;
                    return;
                }
            }
        }
    }

    /**
     * Only the first itemamount slots are searched.
     */
    private boolean hasItem(byte item) {
        for (int k = 0; k < itemamount; k++) {
            if (items[k] == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the stored run, then builds 16 empty slots filled from DEFAULT_INVENTORY, loads the
     * start level at scene 0 and places the player on the spawn trigger. Flags and per-level
     * scenes start at zero. Callers stop the thread before and start it after.
     */
    public void newGame() {
        save = null;
        writeSave();
        items = new byte[16];
        for (int k = 0; k < 16; k++) {
            items[k] = -1;
        }
        for (int k = 0; k < DEFAULT_INVENTORY.length; k++) {
            items[k] = DEFAULT_INVENTORY[k];
        }
        itemamount = DEFAULT_INVENTORY.length;
        currentLevelIndex = startLevel;
        level = new TileData(levelNames[currentLevelIndex] + ".0", mode);
        loadScene(0);
        int[] spawn = level.findTrigger(startSpawn);
        px = spawn[0];
        py = spawn[1] + scrollY;
        this.dir = startFacing;
        flags = new byte[EVENTS.length];
        levelScenes = new byte[levelNames.length];
        showMessage = false;
    }

    /**
     * Returns the first trigger touched by the player's 25 by 15 box that still has an unfinished
     * EVENTS row for this level and facing, where facing -1 in a row matches any; the held item is
     * not checked here. Returns -1 when none is touched.
     */
    public int findTrigger(int levelIndex, int facing) {
        int[] triggers = level.getTriggersHitting(new int[]{px, py - scrollY, 25, 15});
        if (triggers == null) {
            return -1;
        }
        for (int t = 0; t < triggers.length; t++) {
            for (int k = 0; k < EVENTS.length; k++) {
                short[] event = EVENTS[k];
                if (event[2] == levelIndex && event[3] == triggers[t] && (event[4] == facing || event[4] == -1) && flags[event[0]] == 0) {
                    return triggers[t];
                }
            }
        }
        return -1;
    }

    /**
     * Rows are tried in order; a row must match level [2], trigger [3], facing [4] (-1 any) and
     * have its flag clear. Fields: [0] id, [1] type, [5] item needed, [6] sound (100 none), then
     * type data; extra counts the fields from [6] on. Pickup and message rows that fail their
     * conditions fall through to later rows, while use and level-change rows return once type and
     * item match.
     */
    public void useItem(int levelIndex, byte item, int trigger, int facing) {
        for (int k = 0; k < EVENTS.length; k++) {
            short[] event = EVENTS[k];
            if (event[2] == levelIndex && event[3] == trigger && (event[4] == facing || event[4] == -1) && flags[event[0]] == 0) {
                int extra = event.length - 6;
                // pick up an item
                if (event[1] == ENTRY_PICKUP && event[5] == item && !hasItem((byte) event[7]) && (extra == 4
                        || extra == 7 && event[10] == 1 && flags[event[11]] == event[12]
                        || extra == 9 && event[10] == 2 && flags[event[11]] == event[12] && flags[event[13]] == event[14])) {
                    flags[event[0]] = 1;
                    addItem((byte) event[7]);
                    if (event[9] != -1) {
                        levelScenes[event[2]] = (byte) event[9];
                        pendingScene = -1;
                        loadScene(levelScenes[event[2]]);
                    }
                    // Event 52 clears its flag again so the row stays available.
                    if (event[0] == 52) {
                        flags[event[0]] = 0;
                    }
                    messageId = event[8];
                    if (event[6] != 100) {
                        playTrack(event[6], settings[0] == 0);
                    }
                    showMessage = true;
                    return;
                }
                // use up an item
                if (event[1] == ENTRY_USE && event[5] == item) {
                    // Use: extra 2 only removes the item and shows [7]; extra 5 also loads scene
                    // [8] and waits for entry [10] to switch to scene [9]; extra 8 adds the
                    // condition that flags[[12]] equals [13]. Row {2,2,0,7,1,15,100,4,4,5,1}
                    // removes item 15, shows message 4, loads scene 4 and switches to 5 after
                    // entry 1 wraps.
                    if (extra == 2 || extra == 5 || extra == 8 && event[11] == 1 && flags[event[12]] == event[13]) {
                        removeItem((byte) event[5]);
                        messageId = event[7];
                        showMessage = true;
                        if (extra != 2) {
                            levelScenes[event[2]] = (byte) event[8];
                            loadScene(levelScenes[event[2]]);
                            pendingScene = event[9];
                            waitAnim = event[10];
                        }
                        // These ids carry extra effects: 93 also sets level 9 to scene 1, and 28
                        // also marks event 27 done.
                        if (event[0] == 93) {
                            levelScenes[9] = 1;
                            idleTime = 0;
                        }
                        if (event[0] == 28) {
                            flags[27] = 1;
                        }
                        flags[event[0]] = 1;
                        if (event[6] != 100) {
                            playTrack(event[6], settings[0] == 0);
                        }
                    }
                    return;
                }
                // show a message
                if (event[1] == ENTRY_MESSAGE && event[5] == item && (event[9] == -1 || event[8] == 1 && flags[event[9]] == event[10]
                        || event[8] == 2 && flags[event[9]] == event[10] && flags[event[11]] == event[12])) {
                    messageId = event[7];
                    showMessage = true;
                    if (extra == 10) {
                        levelScenes[event[2]] = (byte) event[13];
                        loadScene(levelScenes[event[2]]);
                        pendingScene = event[14];
                        waitAnim = event[15];
                    }
                    if (event[6] != 100) {
                        playTrack(event[6], settings[0] == 0);
                    }
                    return;
                }
                // go to another level
                if (event[1] == ENTRY_CHANGE_LEVEL && event[5] == item) {
                    // Level change: [7] level, [8] spawn trigger, [9] facing; with extra 8 and
                    // [10] of 1 the move needs flags[[11]] equal to [12], otherwise message [13]
                    // shows unless it is -1. Row 29 leads from level 3 to level 4 only once
                    // flags[28] is 1.
                    if (extra == 8 && event[10] == 1 && flags[event[11]] != event[12]) {
                        if (event[13] != -1) {
                            messageId = event[13];
                            showMessage = true;
                        }
                        return;
                    }
                    // Events 63 and 87 play a cutscene in the current level instead: scene 2 or 3
                    // is loaded, scene 0 follows when entry 1 wraps, and the player is placed and
                    // hidden until then.
                    if (event[0] == 63) {
                        levelScenes[event[2]] = 2;
                        loadScene(levelScenes[event[2]]);
                        pendingScene = 0;
                        waitAnim = 1;
                        cutscene = new int[4];
                        cutscene[0] = 63;
                        this.dir = 1;
                        px = 170;
                        py = 70 + scrollY;
                        return;
                    }
                    if (event[0] == 87) {
                        levelScenes[event[2]] = 3;
                        loadScene(levelScenes[event[2]]);
                        pendingScene = 0;
                        waitAnim = 1;
                        cutscene = new int[1];
                        cutscene[0] = 87;
                        this.dir = 0;
                        px = 110;
                        py = 90 + scrollY;
                        return;
                    }
                    // Applied by renderFrame after painting ends, so the level in use is not
                    // replaced mid-frame.
                    pendingRoom = new int[]{event[7], event[8], event[9]};
                    return;
                }
                // trade an item for another
                if (event[1] == 4 && event[5] == item && event[9] == 1 && flags[event[10]] == event[11]) {
                    removeItem((byte) event[5]);
                    addItem((byte) event[8]);
                    messageId = event[7];
                    showMessage = true;
                    flags[event[0]] = 1;
                    // With flags[74] set, event 69 instead loads scene 5 and queues scene 100, so
                    // the ending starts when entry 0 wraps.
                    if (event[0] == 69 && flags[74] == 1) {
                        levelScenes[event[2]] = 5;
                        loadScene(levelScenes[event[2]]);
                        pendingScene = 100;
                        waitAnim = 0;
                        showMessage = false;
                        return;
                    }
                    // Event 69 stays repeatable, and event 56 also clears event 55 so both rows
                    // can match again.
                    if (event[0] == 69) {
                        flags[event[0]] = 0;
                    }
                    if (event[0] == 56) {
                        flags[55] = 0;
                        flags[56] = 0;
                    }
                    if (extra == 11) {
                        levelScenes[event[2]] = (byte) event[14];
                        loadScene(levelScenes[event[2]]);
                        pendingScene = event[15];
                        waitAnim = event[16];
                    }
                    return;
                }
            }
        }
    }

    /**
     * Finishes any scene switch still waiting in the old level by storing its pending scene, then
     * loads the new level at the scene remembered for it and places the player on trigger spawnId
     * with the camera reset. The thread is stopped around the swap.
     */
    public void changeLevel(int levelIndex, int spawnId, int facing) {
        stopThread();
        level = null;
        System.gc();
        if (pendingScene != -1) {
            levelScenes[currentLevelIndex] = (byte) pendingScene;
            pendingScene = -1;
        }
        currentLevelIndex = levelIndex;
        level = new TileData(levelNames[currentLevelIndex] + ".0", mode);
        sceneIndex = 0;
        titleFrame = 0;
        int[] spawn = level.findTrigger(spawnId);
        cameraX = 0;
        px = spawn[0];
        py = spawn[1] + scrollY;
        this.dir = facing;
        loadScene(levelScenes[currentLevelIndex]);
        startThread();
    }

    // record 1: settings followed by the saved run
    private void writeSave() {
        // Layout: settings[0], settings[1], then the save bytes; with save null the record holds 2
        // bytes. Errors are dropped, so a failed write leaves the earlier record.
        int pos = 0;
        int length = 0;
        if (save != null) {
            length = save.length;
        }
        byte[] data = new byte[2 + length];
        data[pos++] = (byte) settings[0];
        data[pos++] = (byte) settings[1];
        for (int k = 0; k < length; k++) {
            data[pos++] = save[k];
        }
        try {
            RecordStorage store = RecordStorage.getInstance();
            RecordStorage.openStore();
            // The bytes go through a String as ISO-8859-1, one character a byte, and come back the
            // same way in loadSave.
            store.writeRecord(1, new String(data, "ISO-8859-1"));
            RecordStorage.closeStore();
        } catch (Exception e) {}
    }

    private void storeGameState() {
        int pos = 0;
        // Layout: level, dir, px and py as high and low bytes, one scene per level, one flag per
        // EVENTS row, itemamount, then the used item slots. px 300 is stored as 1 and 44.
        byte[] data = new byte[8 + levelScenes.length + flags.length + itemamount];
        data[pos++] = (byte) currentLevelIndex;
        data[pos++] = (byte) this.dir;
        data[pos++] = (byte) (px / 256);
        data[pos++] = (byte) (px % 256);
        data[pos++] = (byte) (py / 256);
        data[pos++] = (byte) (py % 256);
        for (int k = 0; k < levelScenes.length; k++) {
            data[pos++] = levelScenes[k];
        }
        for (int k = 0; k < flags.length; k++) {
            data[pos++] = flags[k];
        }
        data[pos++] = (byte) itemamount;
        for (int k = 0; k < itemamount; k++) {
            data[pos++] = items[k];
        }
        save = data;
    }

    /**
     * Returns true only when record 1 holds a run after the two settings bytes; with just those
     * bytes only settings are restored. A failed or missing read leaves data null, so fields keep
     * their current values and false is returned.
     */
    private boolean loadSave() {
        byte[] data = null;
        try {
            RecordStorage store = RecordStorage.getInstance();
            RecordStorage.openStore();
            String s = store.readRecord(1);
            RecordStorage.closeStore();
            data = s.getBytes("ISO-8859-1");
        } catch (Exception e) {}
        if (data != null && data.length > 0) {
            int pos = 0;
            settings = new int[2];
            // Bytes come back signed, matching the casts made when writing.
            settings[0] = data[pos++];
            settings[1] = data[pos++];
            if (data.length > 2) {
                save = new byte[data.length - 2];
                for (int k = 0; k < save.length; k++) {
                    save[k] = data[k + 2];
                }
                currentLevelIndex = data[pos++];
                this.dir = data[pos++];
                // Each coordinate is read back as high byte times 256 plus the unsigned low byte,
                // as storeGameState splits it.
                px = data[pos++] * 256 + (data[pos++] & 0xff);
                py = data[pos++] * 256 + (data[pos++] & 0xff);
                levelScenes = new byte[levelNames.length];
                flags = new byte[EVENTS.length];
                items = new byte[16];
                // Read in the same order storeGameState wrote them, so the arrays must keep the
                // same lengths for an old save to load.
                for (int k = 0; k < levelScenes.length; k++) {
                    levelScenes[k] = data[pos++];
                }
                for (int k = 0; k < flags.length; k++) {
                    flags[k] = data[pos++];
                }
                itemamount = data[pos++];
                for (int k = 0; k < 16; k++) {
                    items[k] = -1;
                }
                for (int k = 0; k < itemamount; k++) {
                    items[k] = data[pos++];
                }
                return true;
            }
            return false;
        }
        return false;
    }
}
