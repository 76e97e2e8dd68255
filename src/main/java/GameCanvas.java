/*
 * Runs the whole game on its own thread while drawing into an off-screen image. The constructor
 * builds the back buffer, four script interpreters and four resource packs, then starts the thread
 * that loads assets and plays the title script. Each screen is a blocking loop: it draws into
 * backGraphics, calls flushFrame to repaint and sleep, then reads the static key flags that
 * handleKeyInput sets. Scripts and screens share the static variables array as memory, and many
 * methods write their outcome into a slot the caller picks. saveGame and loadGame keep that array
 * and the inventory in a record store.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

    private BJGame game;

    /**
     * -1 until a session starts; newGame and resumeGame set 1, and runMatch sets 2. runPlayScreen
     * proceeds only at 1 and calls runMatch only while it is 1, so the match runs once per
     * session.
     */
    private static int gameState = -1;

    private volatile Thread gameThread;

    /**
     * Cleared by pauseRender and set by resumeRender; waitWhilePaused, and so every flushFrame,
     * blocks while it is false.
     */
    private volatile boolean running;

    private static Random random;

    /**
     * Milliseconds each screen loop sleeps after a frame, on top of the time spent painting.
     */
    private static int frameDelay = 30;

    private static int MODE_LEFT = 0;

    private static int MODE_RIGHT = 1;

    private static int MODE_NONE = 2;

    /**
     * Decides which soft key confirms and which goes back. Under MODE_RIGHT, soft-right or fire
     * confirms, soft-left goes back, and the confirm label is drawn in the right corner. MODE_NONE
     * draws no labels and consumes no soft keys.
     */
    private static int softKeyMode = MODE_RIGHT;

    /**
     * Size of the back buffer. Layouts below assume a 24-pixel top bar and a 44-pixel bottom bar
     * inside it.
     */
    public static int screenWidth = 176;

    public static int screenHeight = 204;

    public static int gridWidth = 8;

    public static int gridHeight = 8;

    public static int marginX = 4;

    public static int marginY = 4;

    public static int currentColor = 0;

    public static int WHITE = 16777215;

    /**
     * The key flags are set by handleKeyInput or mapActionToInput and cleared by the loop that
     * acts on them, so one press drives one step. resetInput clears them all.
     */
    public static boolean upPressed = false;

    public static boolean downPressed = false;

    public static boolean leftPressed = false;

    public static boolean rightPressed = false;

    public static boolean firePressed = false;

    public static boolean softLeftPressed = false;

    public static boolean softRightPressed = false;

    public StringBuffer mapKey;

    /**
     * Holds the first 19 bytes of pack 0's extra data, copied in loadAssets. decodeRecord can
     * write them back over the head of a buffer.
     */
    private static byte[] headerBytes = new byte[19];

    public static String[] labels = new String[10];

    /**
     * Memory shared with the scripts and saved whole by saveGame. 20 + item id holds that item's
     * count, 200 and 201 are capped at 100 by item use, 202 and 203 hold the equipped weapon and
     * armour item ids, and 0, 9 and 100 are written or read by the methods below.
     */
    public static int[] variables = new int[256];

    /**
     * Saved as the first byte of the save record. loadSceneScript uses it to pick a script from
     * pack 3, and startBattle uses it to pick the backdrop it restores.
     */
    public static byte currentScene = 0;

    private short attributeMask;

    private byte phase;

    private Image backBuffer;

    private Graphics backGraphics;

    public Graphics paintGraphics;

    /**
     * Set by keyPressed before the input script runs, so handleKeyInput can read the code of the
     * key that was just pressed.
     */
    public int lastKeyCode;

    /**
     * -1 while waitForTick is waiting, 0 after resetInput or when a press is finished, and 1 after
     * handleKeyInput. showHelp scrolls only while it is 1.
     */
    private volatile int inputMode;

    /**
     * Press tracking: handleKeyInput sets 1. advanceInputState moves 1 to 2, and releaseSelection
     * moves 1 to 3. Either method, called in the later state, returns inputMode to 0.
     */
    private int menuState;

    /**
     * XOR key taken from the low byte of variables[100] by updateXorKey and applied by
     * decodeRecord.
     */
    private static byte xorKey = 0;

    /**
     * Indexed by pack number. 0 supplies the boot scripts and header, 1 supplies interface images
     * and the input and title scripts, 2 supplies backdrops, icons and battle sprites, and 3
     * supplies the per-slot scripts that decodeRecord XORs once on load.
     */
    public static ImageResource[] resourcePacks = new ImageResource[4];

    /**
     * Runs pack 0's script through runBootScript and the pack 3 slot scripts through
     * loadSceneScript. A result of 5 from it leads to restart.
     */
    public static ScriptInterpreter sceneInterpreter;

    /**
     * Plays the intro script in loadAssets until run(0) returns nonzero.
     */
    public static ScriptInterpreter titleSequence;

    /**
     * Handles canvas events: paint runs it with 0, keyPressed with 1 and keyReleased with 2.
     */
    public static ScriptInterpreter inputInterpreter;

    /**
     * Runs pack 3's entry 0. startEventScript sends it event 0, pollTimedEvent event 1 and
     * selectItemFromPanel event 2.
     */
    public static ScriptInterpreter eventInterpreter;

    private static Image splashImage = null;

    private static Image backgroundImage = null;

    private static Image panelImage = null;

    private static Image topBarImage = null;

    private static Image bottomBarImage = null;

    private static Image shopBackground = null;

    /**
     * Lazily filled from pack 2 by setBackdrop mode 1, and cleared when a match or the play loop
     * ends so the images can be collected.
     */
    private static Image[] itemIcons = new Image[32];

    private static Image cursorImage;

    private static Image actionIcons;

    private static Image coinIcon;

    private static Image leftIcon;

    private static Image rightIcon;

    private static int maxCount = 128;

    private static int menuTop = 24;

    private static int menuHeight = 32;

    private static int healthSlot = 200;

    private static int staminaSlot = 201;

    private static int weaponSlot = 202;

    private static int armorSlot = 203;

    /**
     * One row per enemy. Column 0 is attack, 1 defence, 2 and 3 the pack 2 images of the two
     * battle sprites (column 3 is also the escape-roll bound), and 4 the enemy's starting health.
     */
    public static int[][] enemyTable = new int[10][5];

    public static int currentEnemy = -1;

    /**
     * During a battle, holds the points the player's attacks wear down. Reaching 0 ends the battle
     * with 8.
     */
    public static int enemyHealth = 0;

    private static short[] scanlineBuffer = null;

    public static int lastIndex = 0;

    public static String[] statusTexts = new String[10];

    public int loadState;

    private static final String[] actionLabels = new String[] {
            "\u6cbb\u7597", "\u88c5\u5907", "\u63a8\u65ad", "\u7279\u6b8a"
    };

    /**
     * Per item id from 0 to 49: index 0 is the name shown in lists and messages, index 1 the
     * description split by drawItemDescription.
     */
    public String[][] itemInfo;

    /**
     * Per item id: index 0 is the kind used by sortInventory. Index 1 is the weapon bonus or the
     * health gain, and index 2 the armour bonus or the stamina gain, depending on who reads it.
     */
    public int[][] itemStats;

    private static int showItemMessages = 1;

    /**
     * Distinct item ids as Integer objects, in pickup order; the counts live in variables[20 +
     * id]. An id leaves this list when its count reaches 0.
     */
    public Vector inventory;

    /**
     * healingItems and the three lists below are rebuilt from inventory by sortInventory before
     * each selector opens.
     */
    public Vector healingItems;

    public Vector equipmentItems;

    public Vector deductionItems;

    public Vector specialItems;

    public TextPanel[] textPanels;

    public ItemSelector[] itemSelectors;

    public int textPos;

    public int textLine;

    public static int dictSize = 4096;

    public static int maxMatch = 18;

    public static int threshold = 2;

    /**
     * Sized dictSize + maxMatch - 1 = 4096 + 18 - 1 = 4113 bytes.
     */
    public static byte[] windowBuffer = new byte[dictSize + maxMatch - 1];

    public String[] optionLabels;

    public int menuCursor;

    public int statTick;

    public int statCounter;

    public int statTotal;

    public int lastPick;

    public String lastMessage;

    public String pendingText;

    /** A scrollable list of text entries, each with a description line. */
    public class TextPanel {

        /**
         * entries holds the visible labels and values holds, at the same index, the text
         * drawPanelText shows for the highlighted label.
         */
        public Vector entries;

        public Vector values;

        /**
         * Row of the highlight within the visible window (0 to 5). scroll is the index of the
         * first visible entry, so the selected entry is cursor + scroll.
         */
        public int cursor;

        public int scroll;

        public String title;

        public TextPanel() {
            this.entries = new Vector();
            this.values = new Vector();
            this.cursor = 0;
            this.scroll = 0;
            this.title = null;
            this.reset();
        }

        public void reset() {
            this.cursor = 0;
            this.scroll = 0;
            this.title = null;
            this.entries.removeAllElements();
            this.values.removeAllElements();
        }

        /**
         * Blocks until the player confirms or backs out, then returns 1 or 0. It also writes the
         * chosen index, or 255 on back, into variables[panelIndex]. Example: scroll 2 and cursor 3
         * store 5. Backing out also rewinds the list to the top for the next call.
         */
        public int run(int panelIndex, String caption) {
            int result = 1;
            int upOffset = 0;
            int downOffset = 0;
            int showUp = 0;
            int showDown = 0;
            // The arrow flags are worked out before the first frame and again after every input,
            // so the arrows always match the current scroll.
            if (this.scroll > 0) {
                showUp = 1;
            }
            if (this.scroll + 6 < this.entries.size()) {
                showDown = 1;
            }
            boolean done = false;
            while (!done) {
                drawBackground(63);
                drawBottomBar(64);
                backGraphics.setColor(WHITE);
                backGraphics.drawString(caption, 4, screenHeight - 44 + 4, 20);
                // Draws at most six rows, starting at the scroll offset; the highlighted row gets
                // an arrow and outlined red text.
                for (int row = 0; row < 6 && row + this.scroll < this.entries.size(); row++) {
                    String entry = (String) this.entries.elementAt(row + this.scroll);
                    if (row == this.cursor) {
                        drawSmallArrow(40, 38 + 20 * row, 3);
                        drawOutlinedText(entry, 48, 36 + 20 * row, 16711680, WHITE);
                    } else {
                        backGraphics.setColor(WHITE);
                        backGraphics.drawString(entry, 48, 36 + 20 * row, 20);
                    }
                }
                // Reads from textPanels[panelIndex], which is this panel when the call comes
                // through runTextPanel.
                drawPanelText(panelIndex, this.cursor + this.scroll);
                drawSoftKeyLeft("\u9009\u62e9", 268431360);
                drawSoftKeyRight("\u8fd4\u56de", 16776960);
                // The scroll arrows appear only when the list cannot fit six rows. When both show,
                // the up arrow sits 10 pixels above the down arrow.
                if (this.entries.size() > 6) {
                    int arrowY = screenHeight - 84;
                    if (showDown == 1) {
                        drawSmallArrow(148, 32 + arrowY + downOffset, 1);
                        arrowY -= 10;
                    }
                    if (showUp == 1) {
                        drawSmallArrow(148, 32 + arrowY + upOffset, 0);
                    }
                }
                flushFrame(frameDelay);
                // A press kicks an arrow 4 pixels and it eases back by 2 per frame, giving a
                // two-frame bounce.
                if (upOffset < 0) {
                    upOffset += 2;
                }
                if (downOffset > 0) {
                    downOffset -= 2;
                }
                // Back is tested before confirm, so a frame with both flags set counts as back.
                if (consumeBack()) {
                    result = 0;
                    done = true;
                    this.cursor = 0;
                    this.scroll = 0;
                } else if (consumeConfirm()) {
                    done = true;
                } else if (upPressed) {
                    upPressed = false;
                    upOffset = -4;
                    // Moving above the top row keeps the cursor on row 0 and scrolls the window up
                    // one entry, if it can.
                    this.cursor--;
                    if (this.cursor < 0) {
                        this.cursor = 0;
                        if (this.scroll > 0) {
                            this.scroll--;
                        }
                    }
                } else if (downPressed) {
                    downPressed = false;
                    downOffset = 4;
                    // Moving below row 5 scrolls the window instead. On a short list the cursor is
                    // clamped to the last entry; with 3 entries it stops at row 2.
                    this.cursor++;
                    if (this.cursor >= 6) {
                        this.cursor = 5;
                        if (this.scroll + 6 < this.entries.size()) {
                            this.scroll++;
                        }
                    } else if (this.cursor >= this.entries.size() - 1) {
                        this.cursor = this.entries.size() - 1;
                    }
                }
                showUp = 0;
                showDown = 0;
                if (this.scroll > 0) {
                    showUp = 1;
                }
                if (this.scroll + 6 < this.entries.size()) {
                    showDown = 1;
                }
            }
            // 255 marks a cancel for the script that reads the slot, because no valid index here
            // is that large.
            if (result == 0) {
                variables[panelIndex] = 255;
            } else {
                variables[panelIndex] = this.cursor + this.scroll;
            }
            return result;
        }
    }

    /** A scrollable list of inventory items with their counts and descriptions. */
    public class ItemSelector {

        public int cursor;

        public int scroll;

        public ItemSelector() {
            this.cursor = 0;
            this.scroll = 0;
        }

        public void reset() {
            this.cursor = 0;
            this.scroll = 0;
        }

        /**
         * Blocks until soft-left (returns 0 and rewinds the list), confirm on a non-empty list (99,
         * with the highlighted item's id in variables[slot]), left (1) or right (2), so the caller
         * can treat left and right as paging or switching. The count beside each name is read live
         * from variables[20 + id].
         */
        public int select(int slot, String caption, int mode, Vector items) {
            String emptyText = "\u6ca1\u6709\u8be5\u7c7b\u7269\u54c1";
            int result = 1;
            int upOffset = 0;
            int downOffset = 0;
            int showUp = 0;
            int showDown = 0;
            if (this.scroll > 0) {
                showUp = 1;
            }
            if (this.scroll + 6 < items.size()) {
                showDown = 1;
            }
            boolean done = false;
            while (!done) {
                drawBackground(63);
                drawBottomBar(64);
                // An empty list still runs the loop, so only the back or left/right keys leave it.
                if (items.size() == 0) {
                    backGraphics.setColor(WHITE);
                    backGraphics.drawString(emptyText, 4, screenHeight - 40, 20);
                }
                for (int row = 0; row < 6 && row + this.scroll < items.size(); row++) {
                    int itemId = ((Integer) items.elementAt(row + this.scroll)).intValue();
                    // Item counts are stored at 20 + item id; item 7's count is variables[27].
                    int count = variables[20 + itemId];
                    if (row == this.cursor) {
                        drawSmallArrow(8, 6 + 20 * row + 24, 3);
                        drawOutlinedText(itemInfo[itemId][0], 16, 4 + 20 * row + 24, 16711680, WHITE);
                        drawOutlinedText(Integer.toString(count), 106, 4 + 20 * row + 24, 16711680, WHITE);
                        drawItemDescription(itemId);
                    } else {
                        backGraphics.setColor(WHITE);
                        backGraphics.drawString(itemInfo[itemId][0], 16, 4 + 20 * row + 24, 20);
                        backGraphics.drawString(Integer.toString(count), 106, 4 + 20 * row + 24, 20);
                    }
                }
                backGraphics.setColor(16776960);
                drawSoftKeyRight("\u8fd4\u56de", 16776960);
                if (items.size() > 6) {
                    int arrowY = screenHeight - 84;
                    if (showDown == 1) {
                        drawSmallArrow(148, arrowY + downOffset, 1);
                        arrowY -= 10;
                    }
                    if (showUp == 1) {
                        drawSmallArrow(148, arrowY + upOffset, 0);
                    }
                }
                flushFrame(frameDelay);
                if (upOffset < 0) {
                    upOffset += 2;
                }
                if (downOffset > 0) {
                    downOffset -= 2;
                }
                // Soft-left always cancels here, whatever softKeyMode is.
                if (softLeftPressed) {
                    softLeftPressed = false;
                    result = 0;
                    done = true;
                    this.cursor = 0;
                    this.scroll = 0;
                } else if (items.size() > 0 && consumeConfirm()) {
                    result = 99;
                    done = true;
                } else if (leftPressed) {
                    leftPressed = false;
                    result = 1;
                    done = true;
                } else if (rightPressed) {
                    rightPressed = false;
                    result = 2;
                    done = true;
                } else if (upPressed) {
                    upPressed = false;
                    upOffset = -4;
                    this.cursor--;
                    if (this.cursor < 0) {
                        this.cursor = 0;
                        if (this.scroll > 0) {
                            this.scroll--;
                        }
                    }
                } else if (downPressed) {
                    downPressed = false;
                    downOffset = 4;
                    this.cursor++;
                    if (this.cursor >= 6) {
                        this.cursor = 5;
                        if (this.scroll + 6 < items.size()) {
                            this.scroll++;
                        }
                    } else if (this.cursor >= items.size() - 1) {
                        this.cursor = items.size() - 1;
                    }
                }
                showUp = 0;
                showDown = 0;
                if (this.scroll > 0) {
                    showUp = 1;
                }
                if (this.scroll + 6 < items.size()) {
                    showDown = 1;
                }
            }
            // On cancel 255 goes into the caller's slot, the same marker TextPanel.run uses.
            if (result == 0) {
                variables[slot] = 255;
            } else if (result == 99) {
                Integer item = (Integer) items.elementAt(this.cursor + this.scroll);
                variables[slot] = item.intValue();
            }
            return result;
        }
    }

    /** Builds an int from four bytes in little-endian order. */
    public static int packInt(byte first, byte second, byte third, byte fourth) {
        // Each byte is masked with 0xff before shifting; without the mask a negative byte such as
        // -1 would sign-extend and set all higher bits. Example: bytes 0x01, 0x02, 0x03, 0x04 give
        // 0x04030201.
        return (fourth & 0xff) << 24 |
                (third & 0xff) << 16 |
                (second & 0xff) << 8 |
                first & 0xff;
    }

    /**
     * Clears the sign bit (shift left then unsigned shift right) so the remainder is never
     * negative, giving 0 to bound - 1. Example: nextInt -7 becomes 0x7FFFFFF9 = 2147483641, and
     * 2147483641 % 5 = 1. A bound of 0 throws ArithmeticException, and results above 127 wrap when
     * cast to byte.
     */
    public static byte randomByte(int bound) {
        return (byte) ((random.nextInt() << 1 >>> 1) % bound);
    }

    /**
     * Everything the game thread touches (back buffer, interpreters, packs, panels and selectors)
     * is built before the thread starts on the last lines, so loadAssets never sees a half-built
     * screen.
     */
    public GameCanvas(BJGame game) {
        this.lastKeyCode = 0;
        this.loadState = 0;
        this.itemInfo = new String[50][2];
        this.itemStats = new int[50][3];
        this.inventory = new Vector();
        this.healingItems = new Vector();
        this.equipmentItems = new Vector();
        this.deductionItems = new Vector();
        this.specialItems = new Vector();
        this.textPanels = new TextPanel[4];
        this.itemSelectors = new ItemSelector[4];
        this.mapKey = new StringBuffer("map:");
        this.menuCursor = 0;
        this.statTick = 0;
        this.statCounter = 0;
        this.statTotal = 0;
        this.lastPick = -1;
        this.lastMessage = null;
        this.pendingText = null;
        this.inputMode = -1;
        this.paintGraphics = null;
        this.menuState = 0;
        this.setFullScreenMode(true);
        this.gameThread = null;
        this.game = game;
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        // The back buffer is screen-sized. Every drawing method writes into it, and presentBuffer
        // copies it to the display.
        this.backBuffer = Image.createImage(screenWidth, screenHeight);
        this.backGraphics = this.backBuffer.getGraphics();
        this.backGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        scanlineBuffer = new short[screenWidth];
        this.phase = 0;
        sceneInterpreter = new ScriptInterpreter(2, 5120);
        titleSequence = new ScriptInterpreter(2, 300);
        inputInterpreter = new ScriptInterpreter(2, 64);
        eventInterpreter = new ScriptInterpreter(2, 6144);
        // The packs, text panels and item selectors are each indexed 0 to 3, matching the range
        // checks in addTextEntry and runTextPanel.
        for (int index = 0; index < 4; ++index) {
            resourcePacks[index] = new ImageResource(index);
            this.textPanels[index] = new TextPanel();
            this.itemSelectors[index] = new ItemSelector();
        }

        System.out.println("xxxxxxxxx");
        // The game thread's first pack load reads BJGame.canvas, so it is set before the thread
        // starts.
        BJGame.canvas = this;
        this.running = true;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Body of the game thread: loadAssets returns once the title script reports it is finished,
     * and exitGame then calls game.exitGame.
     */
    public final void run() {
        this.loadAssets();
        this.exitGame();
    }

    public synchronized void resumeRender() {
        this.running = true;
    }

    public synchronized void pauseRender() {
        this.running = false;
    }

    /**
     * Keeps the display Graphics so presentBuffer has a target, then passes the paint event (0) to
     * the input script.
     */
    protected void paint(Graphics graphics) {
        this.paintGraphics = graphics;
        inputInterpreter.run(0);
    }

    /**
     * Besides clearing every key flag, setting inputMode to 0 also ends a waitForTick wait.
     */
    public void resetInput() {
        this.inputMode = 0;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        firePressed = false;
        softRightPressed = false;
        softLeftPressed = false;
    }

    /**
     * The code is stored before the script runs so handleKeyInput can translate this press.
     */
    public void keyPressed(int keyCode) {
        this.lastKeyCode = keyCode;
        inputInterpreter.run(1);
    }

    public void keyReleased(int keyCode) {
        inputInterpreter.run(2);
    }

    public void presentFrame() {
        this.presentBuffer();
    }

    /**
     * Called when a key comes up. A press already stepped by advanceInputState (state 2) ends at
     * once, and a press not yet stepped (state 1) is marked 3 so the next advance ends it.
     */
    public void releaseSelection() {
        if (this.menuState == 2) {
            this.inputMode = 0;
        }
        else if (this.menuState == 1) {
            this.menuState = 3;
        }
    }

    /**
     * All flags are cleared first so exactly one direction or button is active per press. Soft
     * keys and fire are matched on raw codes of either sign before the game-action lookup. A key
     * that matches nothing leaves every flag clear.
     */
    public void handleKeyInput() {
        this.inputMode = 1;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        firePressed = false;
        softRightPressed = false;
        softLeftPressed = false;
        if (this.lastKeyCode == -21 || this.lastKeyCode == 21) {
            softLeftPressed = true;
            this.menuState = 1;
        }
        else if (this.lastKeyCode == -22 || this.lastKeyCode == 22) {
            softRightPressed = true;
            this.menuState = 1;
        }
        else if (this.lastKeyCode == -20 || this.lastKeyCode == 20) {
            firePressed = true;
            this.menuState = 1;
        }
        else {
            this.mapActionToInput();
        }
    }

    public void mapActionToInput() {
        // Other game actions leave menuState unchanged.
        switch (this.getGameAction(this.lastKeyCode)) {
            case UP:
                upPressed = true;
                this.menuState = 1;
                break;
            case LEFT:
                leftPressed = true;
                this.menuState = 1;
                break;
            case RIGHT:
                rightPressed = true;
                this.menuState = 1;
                break;
            case DOWN:
                downPressed = true;
                this.menuState = 1;
                break;
            case FIRE:
                firePressed = true;
                this.menuState = 1;
                break;
            default:
                break;
        }
    }

    public void presentBuffer() {
        // Anchor 20 is TOP|LEFT. paintGraphics is set only inside paint, so this must run during a
        // paint.
        this.paintGraphics.drawImage(this.backBuffer, 0, 0, 20);
    }

    /**
     * Showing and hiding the canvas is passed to the application's start and pause handlers.
     */
    protected void showNotify() {
        this.game.startApp();
    }

    protected void hideNotify() {
        this.game.pauseApp();
    }

    /**
     * serviceRepaints blocks until paint has finished, so the loop cannot draw its next frame
     * while the current one is being shown. The pause check and the sleep follow, so every loop
     * runs at about delay milliseconds per frame and freezes while paused.
     */
    public void flushFrame(int delay) {
        this.repaint();
        this.serviceRepaints();
        this.waitWhilePaused(delay);
    }

    public void clearArea(int x, int y, int width, int height) {
    }

    /**
     * Draws the text four times in the outline colour, one pixel left, right, up and down, then
     * once in the main colour on top; this gives a one-pixel border.
     */
    public void drawOutlinedText(String text, int x, int y, int color, int outlineColor) {
        this.backGraphics.setColor(outlineColor);
        this.backGraphics.drawString(text, x - 1, y, 20);
        this.backGraphics.drawString(text, x + 1, y, 20);
        this.backGraphics.drawString(text, x, y - 1, 20);
        this.backGraphics.drawString(text, x, y + 1, 20);
        this.backGraphics.setColor(color);
        this.backGraphics.drawString(text, x, y, 20);
    }

    /**
     * Copies the resource one byte at a time into memory. On IOException it returns null instead
     * of partial data.
     */
    public byte[] loadBytes(String path) {
        try {
            InputStream input = this.getClass().getResourceAsStream(path);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int value;
            while ((value = input.read()) != -1) {
                output.write(value);
            }

            byte[] data = output.toByteArray();
            input.close();
            output.close();
            return data;
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Breaks the text into 10-character lines and shows two per page in the bottom bar, waiting
     * for fire, soft-right or down before each new page. Only text from 1 to 149 characters is
     * shown. A positive backdrop shows that icon with setBackdrop mode 1 first and clears it with
     * mode 2 afterwards.
     */
    public void showMessage(int backdrop, String text) {
        if (backdrop > 0) {
            this.setBackdrop(backdrop, 0, 0, 1);
        }

        int length = text.toCharArray().length;
        int[] breaks = new int[] { 0, length, length, length, length, length, length, length, length, length,
                length, length, length, length, length, length };
        int lineLength = 10;
        // A break goes at every multiple of 10. Example: 25 characters give breaks 0, 10, 20, 25
        // and a lineCount of 3. Page one shows 0-10 and 10-20; page two shows 20-25 and skips its
        // second line because breaks[3] is not below 25.
        // breaks holds up to 15 line starts and one entry more, which a last page of one line
        // reads as its end.
        if (length != 0 && length < lineLength * (breaks.length - 1)) {
            int lineCount = 1;
            for (int position = 0; position < length; ++position) {
                if (position >= lineLength * lineCount) {
                    breaks[lineCount++] = position;
                }
            }

            // two lines are shown per page; a key press turns the page
            for (int line = 0; line < lineCount; line += 2) {
                // Clearing the flags first keeps a key still held from the last page from skipping
                // this one.
                this.resetInput();
                int panelHeight = 44;
                int arrowOffset = 0;
                boolean done = false;
                while (!done) {
                    this.backGraphics.drawImage(bottomBarImage, 0, screenHeight - 44, 20);
                    this.backGraphics.setColor(WHITE);
                    this.backGraphics.drawSubstring(text, breaks[line], breaks[line + 1] - breaks[line], 4,
                            screenHeight - panelHeight + 2, 20);
                    if (breaks[line + 1] < length) {
                        this.backGraphics.drawSubstring(text, breaks[line + 1], breaks[line + 2] - breaks[line + 1], 4,
                                screenHeight - panelHeight + 2 + 20, 20);
                    }

                    // The arrow offset cycles 0, 2, 0, 2, so the down arrow bobs while waiting.
                    this.drawSmallArrow((screenWidth >> 1) - 12, screenHeight - 4 + arrowOffset, 1);
                    arrowOffset += 2;
                    if (arrowOffset >= 4) {
                        arrowOffset = 0;
                    }

                    this.flushFrame(frameDelay);
                    if (firePressed || softRightPressed || downPressed) {
                        downPressed = false;
                        softRightPressed = false;
                        firePressed = false;
                        done = true;
                    }
                }
            }

            if (backdrop > 0) {
                this.setBackdrop(backdrop, 0, 0, 2);
            }
        }
    }

    /**
     * Draws a green strip with the text, then blocks in waitForTick until the input state changes,
     * for example through a key press.
     */
    public void showLoadingBar(String text) {
        this.backGraphics.setColor(0, 255, 0);
        this.backGraphics.fillRect(0, 0, screenWidth, 20);
        this.backGraphics.setColor(255, 255, 255);
        this.backGraphics.drawString(text, 0, 0, 20);
        this.flushFrame(frameDelay);
        this.waitForTick();
    }

    public void clearScreen() {
        this.clearArea(0, 0, screenWidth, screenHeight);
    }

    public void drawBlank(int x, int y, int direction) {
    }

    /**
     * Draws a six-row (or six-column) triangle, one line per step. Directions 0 and 1 point up and
     * down, and 2 and 3 point left and right. Example: direction 0 at row 5 has offset 0 and
     * length 7, so it spans x to x + 7 at y + 5, the wide base. Other direction values draw
     * nothing.
     */
    public void drawScrollArrow(int x, int y, int direction, int color) {
        this.backGraphics.setColor(color);
        if (direction == 0) {
            int[] offsets = new int[] { 3, 3, 2, 1, 1, 0 };
            int[] lengths = new int[] { 1, 1, 3, 5, 5, 7 };
            for (int row = 5; row >= 0; --row) {
                this.backGraphics.drawLine(x + offsets[row], y + row, x + offsets[row] + lengths[row], y + row);
            }
            return;
        }

        if (direction == 1) {
            int[] offsets = new int[] { 0, 1, 1, 2, 3, 3 };
            int[] lengths = new int[] { 7, 5, 5, 3, 1, 1 };
            for (int row = 5; row >= 0; --row) {
                this.backGraphics.drawLine(x + offsets[row], y + row, x + offsets[row] + lengths[row], y + row);
            }
            return;
        }

        if (direction == 2) {
            int[] offsets = new int[] { 3, 3, 2, 1, 1, 0 };
            int[] lengths = new int[] { 1, 1, 3, 5, 5, 7 };
            for (int column = 0; column < 6; ++column) {
                this.backGraphics.drawLine(x + column, y + offsets[column], x + column, y + offsets[column] + lengths[column]);
            }
            return;
        }

        if (direction == 3) {
            int[] offsets = new int[] { 0, 1, 1, 2, 3, 3 };
            int[] lengths = new int[] { 7, 5, 5, 3, 1, 1 };
            for (int column = 0; column < 6; ++column) {
                this.backGraphics.drawLine(x + column, y + offsets[column], x + column, y + offsets[column] + lengths[column]);
            }
            return;
        }
    }

    /**
     * Fills a five-step triangle in orange-red, then adds two light lines and one dark line for a
     * bevel. Direction 0 points up, 1 down, 2 left and 3 right. Lists use 3 as the row marker and
     * 0 and 1 as scroll hints.
     */
    public void drawSmallArrow(int x, int y, int direction) {
        int[] offsets;
        int[] lengths;
        int step;
        if (direction == 0) {
            this.backGraphics.setColor(255, 51, 0);
            offsets = new int[] { 4, 3, 2, 1, 0 };
            lengths = new int[] { 0, 2, 4, 6, 8 };
            for (step = 0; step < 5; ++step) {
                this.backGraphics.drawLine(x + offsets[step], y + step, x + offsets[step] + lengths[step], y + step);
            }

            this.backGraphics.setColor(255, 153, 153);
            this.backGraphics.drawLine(x, y + 4, x + 4, y);
            this.backGraphics.setColor(255, 204, 255);
            this.backGraphics.drawLine(x + 2, y + 3, x + 4, y + 1);
            this.backGraphics.setColor(153, 0, 0);
            this.backGraphics.drawLine(x + 5, y + 1, x + 9, y + 4);
            return;
        }

        if (direction == 1) {
            this.backGraphics.setColor(255, 51, 0);
            offsets = new int[] { 0, 1, 2, 3, 4 };
            lengths = new int[] { 8, 6, 4, 2, 0 };
            for (step = 0; step < 5; ++step) {
                this.backGraphics.drawLine(x + offsets[step], y + step, x + offsets[step] + lengths[step], y + step);
            }

            this.backGraphics.setColor(255, 153, 153);
            this.backGraphics.drawLine(x, y, x + 4, y + 4);
            this.backGraphics.setColor(255, 204, 255);
            this.backGraphics.drawLine(x + 2, y + 1, x + 4, y + 3);
            this.backGraphics.setColor(153, 0, 0);
            this.backGraphics.drawLine(x + 8, y, x + 5, y + 3);
            return;
        }

        if (direction == 2) {
            this.backGraphics.setColor(255, 51, 0);
            offsets = new int[] { 4, 3, 2, 1, 0 };
            lengths = new int[] { 0, 2, 4, 6, 8 };
            for (step = 0; step < 5; ++step) {
                this.backGraphics.drawLine(x + step, y + offsets[step], x + step, y + offsets[step] + lengths[step]);
            }

            this.backGraphics.setColor(255, 153, 153);
            this.backGraphics.drawLine(x, y + 4, x + 4, y);
            this.backGraphics.setColor(255, 204, 255);
            this.backGraphics.drawLine(x + 1, y + 4, x + 3, y + 2);
            this.backGraphics.setColor(153, 0, 0);
            this.backGraphics.drawLine(x + 1, y + 5, x + 4, y + 8);
            return;
        }

        if (direction != 3) {
            return;
        }

        this.backGraphics.setColor(255, 51, 0);
        offsets = new int[] { 0, 1, 2, 3, 4 };
        lengths = new int[] { 8, 6, 4, 2, 0 };
        for (step = 0; step < 5; ++step) {
            this.backGraphics.drawLine(x + step, y + offsets[step], x + step, y + offsets[step] + lengths[step]);
        }

        this.backGraphics.setColor(255, 153, 153);
        this.backGraphics.drawLine(x, y, x + 4, y + 4);
        this.backGraphics.setColor(255, 204, 255);
        this.backGraphics.drawLine(x + 1, y + 2, x + 3, y + 4);
        this.backGraphics.setColor(153, 0, 0);
        this.backGraphics.drawLine(x, y + 8, x + 3, y + 5);
    }

    /**
     * Draws the title backdrop, the 64x64 menu frame, and over it a 64x16 strip from the image's
     * second column. The strip is taken from the row of the selected entry. Example: selected 2
     * clips to y 172 and draws the image at (56, 140), showing image pixels x 64-128, y 32-48.
     */
    public void drawSelector(int left, int top, int width, int height, int blink, int selected) {
        this.backGraphics.drawImage(splashImage, 0, 0, 20);
        this.drawSpriteFrame(panelImage, 120, 140, 64, 64, 0, 0);
        this.drawSpriteFrame(panelImage, 120, 140 + selected * 16, 64, 16, 1, selected);
    }

    /**
     * Runs the title menu and writes 0, 1 or 3 into variables[slot]. Entry 2 opens help and stays
     * in the menu. Up and left or down and right wrap through the four entries.
     */
    public void showTitle(int slot) {
        if (panelImage == null) {
            panelImage = resourcePacks[1].loadImage(13);
        }

        this.initSession();
        int blink = 0;
        int selected = 0;
        int left = 28;
        int top = 111;
        int width = 98;
        int height = 111;
        splashImage = resourcePacks[1].loadImage(3);
        // Runs on the first call only, since loadState stays 1 afterwards. It shows a loading
        // caption, loads pack 3 and XORs all of its extra data (header length 0). It also loads
        // the bars, cursor and coin images that later screens draw without checking.
        if (this.loadState == 0) {
            this.loadState = 1;
            this.backGraphics.drawImage(splashImage, 0, 0, 20);
            this.drawOutlinedText("\u8f7d\u5165\u4e2d\uff0c\u8bf7\u7b49\u5f85...", 42, 180, WHITE, 10489872);
            this.flushFrame(1);
            resourcePacks[3].loadFromBank();
            this.decodeRecord(resourcePacks[3].extraData, 0);
            if (topBarImage == null) {
                topBarImage = resourcePacks[1].loadImage(11);
            }

            if (bottomBarImage == null) {
                bottomBarImage = resourcePacks[1].loadImage(12);
            }

            cursorImage = resourcePacks[1].loadImage(1);
            coinIcon = resourcePacks[1].loadImage(9);
        }

        boolean done = false;
        while (!done) {
            this.drawSelector(left, top, width, height, blink, selected);
            this.flushFrame(frameDelay);
            blink += 2;
            if (blink >= 4) {
                blink = 0;
            }

            if (leftPressed || upPressed) {
                upPressed = false;
                leftPressed = false;
                if (--selected < 0) {
                    selected = 3;
                }
            }
            else if (rightPressed || downPressed) {
                downPressed = false;
                rightPressed = false;
                if (++selected >= 4) {
                    selected = 0;
                }
            }
            else if (firePressed || softRightPressed) {
                softRightPressed = false;
                firePressed = false;
                if (selected == 2) {
                    this.showHelp();
                }
                else if (selected == 0 || selected == 1 || selected == 3) {
                    variables[slot] = selected;
                    done = true;
                }
            }
        }

        this.attributeMask = 0;
        // Choice 3 sets the mask to 4095 and releases both decks and packs 2 and 3, freeing memory
        // before the caller acts on it.
        if (selected == 3) {
            this.attributeMask = 4095;
            sceneInterpreter.release();
            eventInterpreter.release();
            resourcePacks[2].unload();
            resourcePacks[3].unload();
        }

        this.refreshOnce(0);
        // If variables[101] is negative, the slot is forced to 3 whatever was chosen.
        if (variables[101] <= -1) {
            variables[slot] = 3;
        }

        splashImage = null;
        System.gc();
    }

    /**
     * Shows eight lines of GameTexts.helpText from index top, with red scroll arrows where more
     * text lies in that direction. Only soft-left leaves, whatever softKeyMode is.
     */
    public void showHelp() {
        int offsetX = 8;
        int offsetY = 0;
        int top = 0;
        boolean done = false;
        while (!done) {
            this.backGraphics.setColor(0);
            this.backGraphics.fillRect(0, 0, screenWidth, screenHeight);
            this.backGraphics.setColor(14680064);
            this.backGraphics.drawString("\u6e38\u620f\u5e2e\u52a9", 60 + offsetX, 2 + offsetY, 20);
            this.backGraphics.drawString("\u8fd4\u56de", 0, screenHeight, 36);
            for (int line = 0; line < 8; ++line) {
                this.backGraphics.setColor(12632256);
                this.backGraphics.drawString(GameTexts.helpText[line + top], 4 + offsetX, line * 20 + 18 + offsetY + 4, 20);
            }

            int upColor = 12632256;
            if (top > 0) {
                upColor = 16711680;
            }

            this.drawScrollArrow(71 + offsetX, screenHeight - 12 + offsetY, 0, upColor);
            int downColor = 12632256;
            if (top < GameTexts.helpText.length - 8) {
                downColor = 16711680;
            }

            this.drawScrollArrow(88 + offsetX, screenHeight - 12 + offsetY, 1, downColor);
            this.flushFrame(frameDelay);
            if (softLeftPressed) {
                softLeftPressed = false;
                done = true;
            }

            // The up and down flags are not cleared here. While a key is held, inputMode stays 1
            // and the view scrolls one line per frame. advanceInputState and releaseSelection
            // reset inputMode to 0, so scrolling stops once the key is released.
            if (upPressed && this.inputMode == 1) {
                this.advanceInputState();
                if (top > 0) {
                    --top;
                }
            }
            else if (downPressed && this.inputMode == 1) {
                this.advanceInputState();
                if (top < GameTexts.helpText.length - 8) {
                    ++top;
                }
            }
        }
    }

    public void clearInventory() {
        this.inventory.removeAllElements();
    }

    /**
     * Starts a fresh session: all 256 variables are zeroed, slots 200 and 201 start at 100, and
     * pack 0's script is run from entry 1.
     */
    public void newGame(int mode) {
        gameState = 1;
        for (int index = 0; index < 256; ++index) {
            variables[index] = 0;
        }

        variables[healthSlot] = 100;
        variables[staminaSlot] = 100;
        // keep restarting the script while it asks for a restart
        for (int result = this.runBootScript(1); result == 5; result = sceneInterpreter.restart()) {
        }
    }

    /**
     * Steps the press tracking on each repeat a screen acts on: a fresh press (1) becomes 2, and a
     * released press (3) sets inputMode back to 0.
     */
    public void advanceInputState() {
        if (this.menuState == 1) {
            this.menuState = 2;
        }
        else if (this.menuState == 3) {
            this.inputMode = 0;
        }
    }

    /**
     * Loads the pack 3 script whose entry is currentScene into sceneInterpreter and records the
     * slot in variables[9]. Offsets and sizes come from byte pairs in the tables; slot 3 reads
     * bytes 6 and 7.
     */
    public void loadSceneScript() {
        int slot = currentScene;
        variables[9] = currentScene;
        int offset = BJGame.toUnsignedShort(resourcePacks[3].offsetTable[slot * 2], resourcePacks[3].offsetTable[slot * 2 + 1]);
        int size = BJGame.toUnsignedShort(resourcePacks[3].sizeTable[slot * 2], resourcePacks[3].sizeTable[slot * 2 + 1]);
        // resetState comes before load so the new script does not run with state left by the
        // previous one.
        sceneInterpreter.resetState();
        sceneInterpreter.load(resourcePacks[3].extraData, offset, size);
    }

    /**
     * Loads pack 3's entry 0 into eventInterpreter and returns the result of running it with event
     * 0.
     */
    public int startEventScript() {
        int slot = 0;
        int offset = BJGame.toUnsignedShort(resourcePacks[3].offsetTable[slot * 2], resourcePacks[3].offsetTable[slot * 2 + 1]);
        int size = BJGame.toUnsignedShort(resourcePacks[3].sizeTable[slot * 2], resourcePacks[3].sizeTable[slot * 2 + 1]);
        eventInterpreter.resetState();
        eventInterpreter.load(resourcePacks[3].extraData, offset, size);
        return eventInterpreter.run(0);
    }

    /**
     * Returns 0 when backed out, 1 for the quit entry and 2 after loading a save. Saving stays in
     * the menu and shows one of two status lines for 10 frames. Each frame acts on at most one
     * input, in the order confirm, back, up, down, because every handled branch ends with
     * continue.
     */
    public int showSaveMenu() {
        int offsetX = 16;
        int offsetY = 40;
        String[] options = new String[] { "\u4fdd\u5b58\u6e38\u620f", "\u8f7d\u5165\u6e38\u620f",
                "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f" };
        String selectLabel = "\u9009\u62e9";
        String backLabel = "\u8fd4\u56de";
        String[] saveMessages = new String[] { "\u6e38\u620f\u5df2\u4fdd\u5b58\u6210\u529f",
                "\u6e38\u620f\u4fdd\u5b58\u5931\u8d25\uff01" };
        int messageIndex = -1;
        int messageTimer = 0;
        int result = 0;
        int selected = 0;
        boolean done = false;
        while (!done) {
            this.backGraphics.setColor(255, 255, 255);
            this.backGraphics.fillRect(0, 0, screenWidth, screenHeight);
            this.backGraphics.setColor(120, 120, 120);
            this.backGraphics.drawLine(0, 0, 0, screenHeight - 1);
            this.backGraphics.drawLine(screenWidth - 1, 0, screenWidth - 1, screenHeight - 1);
            this.backGraphics.drawLine(0, 0, screenWidth - 1, 0);
            this.backGraphics.drawLine(0, screenHeight - 1, screenWidth - 1, screenHeight - 1);
            for (int row = 0; row < 4; ++row) {
                if (row == selected) {
                    currentColor = 16711680;
                }
                else {
                    currentColor = 0;
                }

                this.backGraphics.setColor(currentColor);
                this.backGraphics.drawString(options[row], 42 + offsetX, 20 + row * 20 + offsetY, 20);
            }

            this.drawSoftKeyLeft(selectLabel, 16711680);
            this.drawSoftKeyRight(backLabel, 16711680);
            this.drawScrollArrow(30 + offsetX, 24 + selected * 20 + offsetY, 3, 16711680);
            if (messageIndex != -1) {
                this.backGraphics.setColor(102, 51, 0);
                this.backGraphics.drawString(saveMessages[messageIndex], 22 + offsetX, 4 + offsetY, 20);
                if (++messageTimer >= 10) {
                    messageTimer = 0;
                    messageIndex = -1;
                }
            }

            this.flushFrame(frameDelay);
            if (softRightPressed || firePressed) {
                firePressed = false;
                softRightPressed = false;
                switch (selected) {
                    case 0:
                        messageIndex = this.saveGame() ? 0 : 1;
                        messageTimer = 0;
                        break;
                    case 1:
                        // The inventory is emptied before loading because loadGame appends the
                        // saved ids to whatever is already in it.
                        this.clearInventory();
                        this.resumeGame();
                        done = true;
                        result = 2;
                        break;
                    case 2:
                        this.showHelp();
                        break;
                    case 3:
                        done = true;
                        result = 1;
                        break;
                    default:
                        break;
                }
                continue;
            }

            if (softLeftPressed) {
                softLeftPressed = false;
                done = true;
                continue;
            }

            if (upPressed) {
                upPressed = false;
                if (--selected < 0) {
                    selected = 3;
                }
                continue;
            }

            if (downPressed) {
                downPressed = false;
                if (++selected >= 4) {
                    selected = 0;
                }
            }
        }

        return result;
    }

    /**
     * Passes event 1 to the event script and returns its result; runPlayScreen calls it every
     * fifth frame while variables[6] is 1.
     */
    public int pollTimedEvent() {
        return eventInterpreter.run(1);
    }

    public Image loadResourceImage(int pack, int index) {
        return resourcePacks[pack].loadImage(index);
    }

    /**
     * Sets gameState to 2 so runPlayScreen does not call this again in the same session. A result
     * of 1 ends the match, and the inventory and cached images are dropped so they can be
     * collected.
     */
    public int runMatch() {
        gameState = 2;
        int result = this.startEventScript();
        if (result == 1) {
            this.clearInventory();
            for (int index = 0; index < itemIcons.length; ++index) {
                itemIcons[index] = null;
            }

            backgroundImage = null;
            shopBackground = null;
            System.gc();
        }

        return result;
    }

    /**
     * Draws only the layers that are loaded, so it works before the backdrop and bar images exist.
     * The coin's first frame sits beside variables[201], and labels[9] sits at the top left.
     */
    public void drawHud() {
        if (backgroundImage != null) {
            this.backGraphics.drawImage(backgroundImage, 0, 24, 20);
        }

        if (topBarImage != null) {
            this.backGraphics.drawImage(topBarImage, 0, 0, 20);
        }

        if (bottomBarImage != null) {
            this.backGraphics.drawImage(bottomBarImage, 0, screenHeight - 44, 20);
        }

        if (coinIcon != null) {
            this.drawSpriteFrame(coinIcon, 120, 4, 12, 12, 0, 0);
            this.backGraphics.setColor(255, 255, 255);
            this.backGraphics.drawString(Integer.toString(variables[staminaSlot]), 136, 3, 20);
            this.backGraphics.setColor(255, 255, 255);
            this.backGraphics.drawString(labels[9], 4, 2, 20);
        }
    }

    /**
     * Main play loop: the match script runs once, then four action icons are shown along the
     * bottom. Confirm runs sceneInterpreter event 2 or 1, the item list, or the stats screen.
     * Soft-left opens the save menu. The loop ends on a quit from that menu or on a result of 7 or
     * 1, then frees its images.
     */
    public void runPlayScreen() {
        this.resetInput();
        if (gameState != 1) {
            return;
        }

        actionIcons = resourcePacks[1].loadImage(8);
        int result = 0;
        this.resetInput();
        int[] frames = new int[] { 0, 1, 2, 4 };
        int pollTimer = 0;
        int selected = 0;
        boolean done = false;
        while (!done) {
            if (gameState == 1) {
                result = this.runMatch();
                // A match ending with 1 returns at once and skips the cleanup at the bottom, since
                // runMatch has already freed those images.
                if (result == 1) {
                    return;
                }
            }

            // A pending 5 is kept so the restart check below still sees it. Any other result is
            // cleared so an old value cannot end the loop.
            if (result != 5) {
                result = 0;
            }

            this.drawHud();
            for (int slot = 0; slot < 4; ++slot) {
                int x = 20 + slot * 36;
                // Icon frames 0, 1, 2 and 4 are used for the four slots, 36 pixels apart. The
                // selected slot is drawn a second time with row 1 of the same frame on top.
                this.drawSpriteFrame(actionIcons, x, screenHeight - 24, 20, 20, frames[slot], 0);
                if (slot == selected) {
                    this.drawSpriteFrame(actionIcons, x, screenHeight - 24, 20, 20, frames[slot], 1);
                }
            }

            this.flushFrame(frameDelay);
            if (variables[6] == 1 && ++pollTimer >= 5) {
                pollTimer = 0;
                result = this.pollTimedEvent();
                if (result != 0) {
                    this.resetInput();
                }
            }

            if (softLeftPressed) {
                softLeftPressed = false;
                if (this.showSaveMenu() == 1) {
                    done = true;
                }
            }
            else if (leftPressed) {
                leftPressed = false;
                if (--selected < 0) {
                    selected = 3;
                }
            }
            else if (rightPressed) {
                rightPressed = false;
                if (++selected >= 4) {
                    selected = 0;
                }
            }
            else if (firePressed || softRightPressed) {
                softRightPressed = false;
                firePressed = false;
                switch (selected) {
                    case 0:
                        result = sceneInterpreter.run(2);
                        break;
                    case 1:
                        result = sceneInterpreter.run(1);
                        break;
                    case 2:
                        this.openItemList();
                        break;
                    case 3:
                        result = this.showStatsScreen();
                        break;
                    default:
                        break;
                }
            }

            // 5 asks for a restart. restart's own result then goes through the 7 and 1 checks, so
            // a restart can also end the loop.
            if (result == 5) {
                result = sceneInterpreter.restart();
            }

            if (result == 7) {
                done = true;
            }
            else if (result == 1) {
                done = true;
            }
        }

        this.inventory.removeAllElements();
        for (int index = 0; index < itemIcons.length; ++index) {
            itemIcons[index] = null;
        }

        actionIcons = null;
        backgroundImage = null;
        shopBackground = null;
        System.gc();
    }

    /**
     * Loads the save and returns true. If there is no usable save, it starts a new game and
     * returns false, so the caller always gets a running session.
     */
    public boolean resumeGame() {
        gameState = 1;
        boolean loaded = this.loadGame();
        if (!loaded) {
            this.newGame(1);
            return false;
        }

        return loaded;
    }

    public void exitGame() {
        this.game.exitGame();
    }

    /**
     * The boot sequence. The input script is loaded before the first flushFrame because paint hands
     * every frame to inputInterpreter. The logo is held for 100 ms, and the title script then runs
     * one step about every 50 ms until it returns nonzero.
     */
    public void loadAssets() {
        resourcePacks[0].loadFromBank();
        // The first 19 bytes of pack 0 are saved here for decodeRecord's header restore.
        System.arraycopy(resourcePacks[0].extraData, 0, headerBytes, 0, 19);
        this.runBootScript(0);
        byte[] inputScript = resourcePacks[1].readFrameData(7, 0);
        inputInterpreter.resetState();
        inputInterpreter.load(inputScript, 0, inputScript.length);
        splashImage = this.loadImage("/cmlogo.png");
        this.backGraphics.drawImage(splashImage, 0, 0, 20);
        this.flushFrame(100);
        splashImage = null;
        byte[] titleScript = resourcePacks[1].readFrameData(0, 0);
        titleSequence.resetState();
        titleSequence.load(titleScript, 0, titleScript.length);
        splashImage = this.loadImage("/box.png");
        this.backGraphics.drawImage(splashImage, 0, 0, 20);
        this.flushFrame(1);
        splashImage = null;
        int finished = 0;
        while (finished == 0) {
            finished = titleSequence.run(0);
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(50L);
            }
            catch (InterruptedException e) {
            }
        }
    }

    /**
     * Only the low 8 bits of variables[100] are kept, so 257 and 1 give the same key.
     */
    public void updateXorKey(int slot) {
        xorKey = (byte) variables[100];
    }

    /**
     * Runs pack 0's block 1 (table bytes 2 and 3) in sceneInterpreter from the given script
     * entry: 0 during boot and 1 for a new game.
     */
    public int runBootScript(int entry) {
        int offset = BJGame.toUnsignedShort(resourcePacks[0].offsetTable[2], resourcePacks[0].offsetTable[3]);
        int size = BJGame.toUnsignedShort(resourcePacks[0].sizeTable[2], resourcePacks[0].sizeTable[3]);
        return sceneInterpreter.run(resourcePacks[0].extraData, offset, size, entry);
    }

    /**
     * Sets inputMode to -1 and polls every 2 ms until another thread changes it, for example a key
     * press reaching handleKeyInput or resetInput.
     */
    public void waitForTick() {
        this.inputMode = -1;
        while (this.inputMode == -1) {
            try {
                Thread.sleep(2L);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Checks for a pause every 100 ms and, once resumed, sleeps the requested delay. Interruptions
     * are ignored.
     */
    public void waitWhilePaused(long delay) {
        while (!this.running) {
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException e) {
            }
        }

        try {
            Thread.sleep(delay);
        }
        catch (InterruptedException e) {
        }
    }

    /**
     * Treats the image as a grid of width-by-height cells and shows cell (column, row) at (x, y)
     * by clipping to the cell and shifting the image. Example: column 2, row 1 of 20x20 cells at
     * (20, 180) draws the image at (-20, 160). The full-screen clip is restored afterwards.
     */
    public void drawSpriteFrame(Image image, int x, int y, int width, int height, int column, int row) {
        this.backGraphics.setClip(x, y, width, height);
        this.backGraphics.drawImage(image, x - width * column, y - height * row, 20);
        this.backGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Returns null when the image cannot be created, whatever the cause.
     */
    public Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        }
        catch (Exception e) {
        }

        return image;
    }

    /** Writes an int into the buffer in little-endian order. */
    public void writeInt(byte[] buffer, int offset, int value) {
        // Example: 0x12345678 is stored as 0x78, 0x56, 0x34, 0x12; packInt reads it back in the
        // same order.
        buffer[offset] = (byte) (value & 255);
        buffer[offset + 1] = (byte) (value >> 8 & 255);
        buffer[offset + 2] = (byte) (value >> 16 & 255);
        buffer[offset + 3] = (byte) (value >> 24);
    }

    /**
     * Record layout: byte 0 is currentScene, the next bytes hold one inventory id each (low 8
     * bits), and the last 1024 bytes are the 256 variables as 4-byte little-endian ints. Example:
     * 3 items give 1028 bytes with the variables at offset 4. Returns false if any record store
     * step fails.
     */
    public boolean saveGame() {
        int dataOffset = 1 + this.inventory.size();
        byte[] record = new byte[1024 + dataOffset];
        int position = 0;
        record[position++] = currentScene;
        for (int index = 0; index < this.inventory.size(); ++index) {
            record[position + index] = (byte) ((Integer) this.inventory.elementAt(index)).intValue();
        }

        for (int index = 0; index < 256; ++index) {
            this.writeInt(record, dataOffset + index * 4, variables[index]);
        }

        boolean saved = true;
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            try {
                // The game is always kept in record 1. If that id does not exist yet, addRecord
                // creates it, and the first record of a new store gets id 1.
                store.setRecord(1, record, 0, record.length);
            }
            catch (InvalidRecordIDException e) {
                try {
                    store.addRecord(record, 0, record.length);
                }
                catch (Exception addError) {
                    saved = false;
                }
            }
            catch (Exception e) {
                saved = false;
            }

            store.closeRecordStore();
        }
        catch (Exception e) {
            saved = false;
            System.out.println("save db error");
        }

        return saved;
    }

    /**
     * Reads record 1 using the layout saveGame writes. The item count is worked out as length -
     * 1025, so a 1028-byte record holds items at bytes 1 to 3. Items are appended to inventory
     * without clearing it. Returns false when the store or the record cannot be read.
     */
    public boolean loadGame() {
        int headerSize = 1;
        byte[] record;
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            try {
                record = store.getRecord(1);
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (Exception e) {
            return false;
        }

        int position = 0;
        currentScene = record[position++];
        int itemCount = record.length - 1024 - headerSize;
        for (int index = 0; index < itemCount; ++index) {
            byte item = record[position + index];
            this.inventory.addElement(new Integer(item & 255));
        }

        int variablesOffset = record.length - 1024;
        for (int index = 0; index < 256; ++index) {
            variables[index] = GameCanvas.packInt(record[variablesOffset + index * 4], record[variablesOffset + index * 4 + 1],
                    record[variablesOffset + index * 4 + 2], record[variablesOffset + index * 4 + 3]);
        }

        // After the variables are restored, sceneInterpreter is restarted so its script runs
        // against the loaded state.
        sceneInterpreter.restart();
        return true;
    }

    /**
     * refreshPending and refreshOnce each show the current back buffer with a 1 ms wait.
     */
    public void refreshPending(int unused) {
        this.flushFrame(1);
    }

    public void refreshOnce(int unused) {
        this.flushFrame(1);
    }

    /**
     * XORs every byte from headerLength to the end with xorKey, in place; XOR with the same key
     * undoes itself, so two calls restore the data. With a positive headerLength, that many saved
     * header bytes are first copied over the start, so the loop skips them.
     */
    public void decodeRecord(byte[] data, int headerLength) {
        if (headerLength > 0) {
            System.arraycopy(headerBytes, 0, data, 0, headerLength);
        }

        for (int index = headerLength; index < data.length; ++index) {
            data[index] = (byte) (data[index] ^ xorKey);
        }
    }

    /**
     * Tests variables[slot] against value and returns 0 when the test holds and -2 otherwise.
     * Operator 62 tests greater, 60 less, 61 equal and 33 not equal; any other operator returns
     * -2. Example: variables[slot] 5, operator 60, value 7 gives 0.
     */
    public short checkCondition(int slot, byte operator, short value) {
        int result = -2;
        if (operator == 62) {
            if (variables[slot] > value) {
                result = 0;
            }
        }
        else if (operator == 60) {
            if (variables[slot] < value) {
                result = 0;
            }
        }
        else if (operator == 61) {
            if (variables[slot] == value) {
                result = 0;
            }
        }
        else if (operator == 33 && variables[slot] != value) {
            result = 0;
        }

        return (short) result;
    }

    /**
     * Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, both 2 pixels in from the corner. Under
     * MODE_RIGHT this label goes in the right corner, over the soft key that consumeConfirm
     * accepts.
     */
    public void drawSoftKeyLeft(String text, int color) {
        this.backGraphics.setColor(color);
        if (softKeyMode == MODE_LEFT) {
            this.backGraphics.drawString(text, 2, screenHeight - 2, 36);
        }
        else if (softKeyMode == MODE_RIGHT) {
            this.backGraphics.drawString(text, screenWidth - 2, screenHeight - 2, 40);
        }
    }

    public void drawSoftKeyRight(String text, int color) {
        this.backGraphics.setColor(color);
        if (softKeyMode == MODE_LEFT) {
            this.backGraphics.drawString(text, screenWidth - 2, screenHeight - 2, 40);
        }
        else if (softKeyMode == MODE_RIGHT) {
            this.backGraphics.drawString(text, 2, screenHeight - 2, 36);
        }
    }

    /**
     * Fire always confirms. Of the soft keys, only the one that softKeyMode assigns to confirm
     * counts. A matching flag is cleared, so one press confirms once.
     */
    public boolean consumeConfirm() {
        if (softKeyMode == MODE_LEFT) {
            if (softLeftPressed || firePressed) {
                firePressed = false;
                softLeftPressed = false;
                return true;
            }
        }
        else if (softKeyMode == MODE_RIGHT && (softRightPressed || firePressed)) {
            firePressed = false;
            softRightPressed = false;
            return true;
        }

        return false;
    }

    /**
     * Only the soft key opposite the confirm key counts as back, and its flag is cleared.
     */
    public boolean consumeBack() {
        if (softKeyMode == MODE_LEFT) {
            if (softRightPressed) {
                softRightPressed = false;
                return true;
            }
        }
        else if (softKeyMode == MODE_RIGHT && softLeftPressed) {
            softLeftPressed = false;
            return true;
        }

        return false;
    }

    public void drawBottomBar(int unused) {
        this.backGraphics.drawImage(bottomBarImage, 0, screenHeight - 44, 20);
    }

    /**
     * Draws the backdrop and then black diagonal lines every 2 pixels from (x, 24) to (x + 136,
     * 160). Starting x at -136 means the hatch also covers the left edge of the 176-pixel width.
     */
    public void drawBackground(int unused) {
        this.backGraphics.drawImage(backgroundImage, 0, 24, 20);
        this.backGraphics.setColor(0, 0, 0);
        for (int x = -136; x < screenWidth; x += 2) {
            this.backGraphics.drawLine(x, 24, x + 136, 160);
        }
    }

    /**
     * Splits the highlighted entry's text at every 10 characters and draws up to three lines from
     * y = height - 28. Example: 25 characters break at 10 and 20, giving 0-10, 10-20 and 20-25. 15
     * characters give 0-10 and 10-15. Text longer than 30 characters shows only its first line,
     * and empty text draws nothing.
     */
    public void drawPanelText(int panel, int index) {
        String text = (String) this.textPanels[panel].values.elementAt(index);
        int length = text.toCharArray().length;
        if (length == 0) {
            return;
        }

        int[] breaks = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        int breakCount = 0;
        for (int position = 0; position < length && breakCount < breaks.length; ++position) {
            if (position >= 10 * (breakCount + 1)) {
                breaks[breakCount++] = position;
            }
        }

        int y = screenHeight - 28;
        this.backGraphics.setColor(WHITE);
        if (breakCount == 0) {
            this.backGraphics.drawSubstring(text, 0, length, 4, y, 20);
        }
        else {
            this.backGraphics.drawSubstring(text, 0, breaks[0], 4, y, 20);
        }

        if (breakCount == 1) {
            y += 20;
            this.backGraphics.drawSubstring(text, breaks[0], length - breaks[0], 4, y, 20);
        }
        else if (breakCount == 2) {
            if (breaks[0] > 0 && breaks[0] < length) {
                y += 20;
                this.backGraphics.drawSubstring(text, breaks[0], breaks[1] - breaks[0], 4, y, 20);
            }

            if (breaks[1] > 0 && breaks[1] < length) {
                y += 20;
                this.backGraphics.drawSubstring(text, breaks[1], length - breaks[1], 4, y, 20);
            }
        }
    }

    /**
     * Same 10-character split as drawPanelText, applied to itemInfo[itemId][1] and starting 12
     * pixels higher, at height - 40.
     */
    public void drawItemDescription(int itemId) {
        String text = this.itemInfo[itemId][1];
        int length = text.toCharArray().length;
        if (length == 0) {
            return;
        }

        int[] breaks = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        int breakCount = 0;
        for (int position = 0; position < length && breakCount < breaks.length; ++position) {
            if (position >= 10 * (breakCount + 1)) {
                breaks[breakCount++] = position;
            }
        }

        int y = screenHeight - 40;
        this.backGraphics.setColor(WHITE);
        if (breakCount == 0) {
            this.backGraphics.drawSubstring(text, 0, length, 4, y, 20);
        }
        else {
            this.backGraphics.drawSubstring(text, 0, breaks[0], 4, y, 20);
        }

        if (breakCount == 1) {
            y += 20;
            this.backGraphics.drawSubstring(text, breaks[0], length - breaks[0], 4, y, 20);
        }
        else if (breakCount == 2) {
            if (breaks[0] > 0 && breaks[0] < length) {
                y += 20;
                this.backGraphics.drawSubstring(text, breaks[0], breaks[1] - breaks[0], 4, y, 20);
            }

            if (breaks[1] > 0 && breaks[1] < length) {
                y += 20;
                this.backGraphics.drawSubstring(text, breaks[1], length - breaks[1], 4, y, 20);
            }
        }
    }

    /**
     * Mode 0 replaces the backdrop with pack 2's image and redraws the HUD; the old image is
     * released and collected first so two are never held at once. Mode 1 caches the icon and draws
     * it centred just above the bottom bar. Mode 2 redraws the plain backdrop, erasing the icon.
     * Mode 3 does nothing.
     */
    public void setBackdrop(int image, int unusedX, int unusedY, int mode) {
        if (mode == 3) {
            return;
        }

        if (mode == 0) {
            if (backgroundImage != null) {
                backgroundImage = null;
                System.gc();
            }

            backgroundImage = this.loadResourceImage(2, image);
            this.drawHud();
        }
        else if (mode == 1) {
            if (itemIcons[image] == null) {
                itemIcons[image] = this.loadResourceImage(2, image);
            }

            int iconY = screenHeight - 44 - 36;
            this.backGraphics.drawImage(backgroundImage, 0, 24, 20);
            this.backGraphics.drawImage(itemIcons[image], screenWidth / 2 - 18, iconY, 20);
        }
        else if (mode == 2) {
            this.backGraphics.drawImage(backgroundImage, 0, 24, 20);
        }
    }

    /**
     * Label and text are appended together so index i in entries always matches index i in values.
     * A panel outside 0 to 3 is ignored.
     */
    public void addTextEntry(int panel, String entry, String value) {
        if (panel >= 0 && panel < 4) {
            this.textPanels[panel].entries.addElement(entry);
            this.textPanels[panel].values.addElement(value);
            return;
        }

        System.out.println("error");
    }

    public void clearTextPanel(int panel) {
        if (panel >= 0 && panel < 4) {
            this.textPanels[panel].reset();
            return;
        }

        System.out.println("error");
    }

    /**
     * An invalid panel returns 0, which callers cannot tell apart from backing out.
     */
    public int runTextPanel(int panel, String caption) {
        if (panel >= 0 && panel < 4) {
            return this.textPanels[panel].run(panel, caption);
        }

        System.out.println("error");
        return 0;
    }

    /**
     * add 0 takes one of the item away and drops its id from inventory when the count reaches 0.
     * Any other add gives one more and shows a pickup message while showItemMessages is 1. An id
     * not yet held is appended with count 1. Removing an item that is not held does nothing.
     * Example: item 7 at count 1 with add 0 leaves variables[27] at 0 and removes 7.
     */
    public void adjustItem(int itemId, int add) {
        for (int index = 0; index < this.inventory.size(); ++index) {
            if (((Integer) this.inventory.elementAt(index)).intValue() == itemId) {
                if (add == 0) {
                    --variables[20 + itemId];
                    if (variables[20 + itemId] <= 0) {
                        variables[20 + itemId] = 0;
                        this.inventory.removeElementAt(index);
                    }
                }
                else {
                    ++variables[20 + itemId];
                    if (showItemMessages == 1) {
                        StringBuffer message = new StringBuffer("\u5f97\u5230\u7269\u54c1:");
                        message.append(this.itemInfo[itemId][0]);
                        this.showMessage(0, message.toString());
                    }
                }

                // Returning right after the change keeps removeElementAt from disturbing the loop
                // over the same Vector.
                return;
            }
        }

        if (add == 0) {
            return;
        }

        this.inventory.addElement(new Integer(itemId));
        variables[20 + itemId] = 1;
        if (showItemMessages == 1) {
            StringBuffer message = new StringBuffer("\u5f97\u5230\u7269\u54c1:");
            message.append(this.itemInfo[itemId][0]);
            this.showMessage(0, message.toString());
        }

        showItemMessages = 1;
    }

    public void setItemInfo(int itemId, String name, String description) {
        this.itemInfo[itemId][0] = name;
        this.itemInfo[itemId][1] = description;
    }

    /**
     * Clears the text position, then opens selector 1 over the special items, writing the choice
     * into variables[0].
     */
    public void openItemList() {
        this.textPos = 0;
        this.textLine = 0;
        this.selectItemFromPanel(0, "", 1);
    }

    /**
     * Clears input only before the first session (gameState -1), so a menu opened mid-game keeps
     * its key state.
     */
    public void initSession() {
        if (gameState != -1) {
            return;
        }

        this.resetInput();
    }

    /**
     * Draws the battle frame: the backdrop, black top and bottom bands, enemyHealth and
     * variables[200] beside coin frame 1, and three action icons (frames 3, 2, 1), 48 pixels apart.
     * Icon row 1 is drawn over the selected one; -1 highlights none.
     */
    public void drawStatusBar(int selected) {
        this.backGraphics.drawImage(backgroundImage, 0, 24, 20);
        this.backGraphics.setColor(0);
        this.backGraphics.fillRect(0, 0, screenWidth, 24);
        this.backGraphics.setColor(0);
        this.backGraphics.fillRect(0, screenHeight - 44, screenWidth, 44);
        this.backGraphics.setColor(WHITE);
        this.drawSpriteFrame(coinIcon, 20, 4, 12, 12, 1, 0);
        this.backGraphics.drawString(Integer.toString(enemyHealth), 36, 3, 20);
        this.drawSpriteFrame(coinIcon, 120, 4, 12, 12, 1, 0);
        this.backGraphics.drawString(Integer.toString(variables[healthSlot]), 136, 3, 20);
        int[] frames = new int[] { 3, 2, 1 };
        for (int slot = 0; slot < 3; ++slot) {
            int x = 30 + slot * 48;
            this.drawSpriteFrame(actionIcons, x, screenHeight - 24, 20, 20, frames[slot], 0);
            if (slot == selected) {
                this.drawSpriteFrame(actionIcons, x, screenHeight - 24, 20, 20, frames[slot], 1);
            }
        }
    }

    /**
     * Lets the player pick one of three actions with left and right, wrapping around. Confirm on
     * action 1 opens the healing list and returns only when an item is used (selectHealingItem
     * returns 1). Returns the chosen index: 0 attack, 1 item, 2 escape.
     */
    public int runActionMenu() {
        this.resetInput();
        int selected = 0;
        int done = 0;
        while (done == 0) {
            this.drawStatusBar(selected);
            this.drawSpriteFrame(leftIcon, 0, screenHeight - 84, 32, 40, 0, 0);
            this.drawSpriteFrame(rightIcon, screenWidth - 32, screenHeight - 84, 32, 40, 0, 0);
            this.flushFrame(frameDelay);
            if (leftPressed) {
                leftPressed = false;
                if (--selected < 0) {
                    selected = 2;
                }
                continue;
            }

            if (rightPressed) {
                rightPressed = false;
                if (++selected >= 3) {
                    selected = 0;
                }
                continue;
            }

            if (!firePressed && !softRightPressed) {
                continue;
            }

            softRightPressed = false;
            firePressed = false;
            if (selected == 1) {
                done = this.selectHealingItem();
                continue;
            }

            done = 1;
        }

        return selected;
    }

    /**
     * Runs the player's action, then the enemy's attack unless the player won (8) or escaped (6).
     * Using an item (action 1) does nothing here, so it costs the turn. The result is then
     * enemyAttack's 0 or 7.
     */
    public int resolveAction(int action) {
        int result = 0;
        switch (action) {
            case 0:
                result = this.playerAttack();
                break;
            case 2:
                result = this.tryEscape();
                break;
            default:
                break;
        }

        if (result != 8 && result != 6) {
            return this.enemyAttack();
        }

        return result;
    }

    /**
     * Animates a clash, deals 30 plus the weapon's itemStats[1] minus the enemy's defence (column
     * 1), at least 1, and takes that from enemyHealth. Returns 8 when enemyHealth reaches 0,
     * otherwise 0. Example: bonus 10 against defence 25 deals 15.
     */
    public int playerAttack() {
        int result = 0;
        int approachStep = 16;
        int approach = 0;
        boolean done = false;
        while (!done) {
            this.drawStatusBar(-1);
            this.drawSpriteFrame(leftIcon, 0, screenHeight - 84, 32, 40, 0, 0);
            this.drawSpriteFrame(rightIcon, screenWidth - 32 - approach, screenHeight - 84, 32, 40, 0, 0);
            this.flushFrame(frameDelay);
            // The right sprite moves 16 pixels a frame until the offset passes width - 60 = 116.
            // It ends at 128, leaving the sprite at x 16 for the shake.
            approach += approachStep;
            if (approach > screenWidth - 60) {
                done = true;
            }
        }

        int shake = 0;
        done = false;
        while (!done) {
            this.drawStatusBar(-1);
            // For four frames, shake % 2 nudges the left sprite by a pixel and flips the right
            // sprite between its first two frames.
            this.drawSpriteFrame(leftIcon, 0 - shake % 2, screenHeight - 84, 32, 40, 0, 0);
            this.drawSpriteFrame(rightIcon, screenWidth - 32 - approach, screenHeight - 84, 32, 40, shake % 2, 0);
            this.flushFrame(frameDelay);
            if (++shake >= 4) {
                done = true;
            }
        }

        int baseAttack = 30;
        int baseDefense = 20;
        int weapon = variables[weaponSlot];
        int armor = variables[armorSlot];
        int weaponBonus = 0;
        int armorBonus = 0;
        if (weapon > 0) {
            weaponBonus = this.itemStats[weapon][1];
        }

        if (armor > 0) {
            armorBonus = this.itemStats[armor][2];
        }

        int attack = baseAttack + weaponBonus;
        int defense = baseDefense + armorBonus;
        int damage = attack - enemyTable[currentEnemy][1];
        if (damage <= 0) {
            damage = 1;
        }

        StringBuffer damageText = new StringBuffer("-");
        damageText.append(damage);
        int textRise = 2;
        int retreatStep = 8;
        int textY = screenHeight - 44 - 48;
        int enemyX = 0;
        done = false;
        // The left sprite backs off 8 pixels a frame until it passes -24, while the damage number
        // rises 2 pixels a frame. The number is hidden once it would go above y 16.
        while (!done) {
            this.drawStatusBar(-1);
            this.drawSpriteFrame(leftIcon, enemyX, screenHeight - 84, 32, 40, 0, 0);
            this.drawSpriteFrame(rightIcon, screenWidth - 32, screenHeight - 84, 32, 40, 0, 0);
            if (textY >= 16) {
                this.drawOutlinedText(damageText.toString(), 12, textY, 16711680, WHITE);
            }

            this.flushFrame(frameDelay);
            enemyX -= retreatStep;
            if (enemyX < -24) {
                done = true;
            }

            textY -= textRise;
        }

        enemyHealth -= damage;
        if (enemyHealth <= 0) {
            enemyHealth = 0;
        }

        int returnStep = 8;
        enemyX = -24;
        done = false;
        while (!done) {
            this.drawStatusBar(-1);
            // When enemyHealth has run out, the left sprite is not redrawn and this loop ends after
            // one frame.
            if (enemyHealth > 0) {
                this.drawSpriteFrame(leftIcon, enemyX, screenHeight - 84, 32, 40, 0, 0);
            }

            this.drawSpriteFrame(rightIcon, screenWidth - 32, screenHeight - 84, 32, 40, 0, 0);
            this.flushFrame(frameDelay);
            enemyX += returnStep;
            if (enemyX > 0) {
                done = true;
            }

            if (enemyHealth == 0) {
                done = true;
            }
        }

        if (enemyHealth <= 0) {
            enemyHealth = 0;
            result = 8;
        }

        return result;
    }

    /**
     * Opens selector 0 over the healing items with the choice in variables[0]. If an item is used,
     * it consumes one, adds its itemStats[1] and [2] to slots 200 and 201 (each capped at 100),
     * and reports the first gain that is positive. Returns 1 if an item was used, else 0.
     */
    public int selectHealingItem() {
        int result = 0;
        this.backGraphics.setColor(0);
        this.backGraphics.fillRect(0, 0, screenWidth, 24);
        this.drawOutlinedText(actionLabels[0], 10, 2, 16711680, WHITE);
        this.drawSpriteFrame(coinIcon, 110, 4, 12, 12, 1, 0);
        this.backGraphics.setColor(255, 255, 255);
        this.backGraphics.drawString(Integer.toString(variables[healthSlot]), 124, 5, 20);
        this.sortInventory();
        if (this.itemSelectors[0].select(0, "", 0, this.healingItems) == 99) {
            int itemId = variables[0];
            this.adjustItem(itemId, 0);
            int healthGain = this.itemStats[itemId][1];
            int staminaGain = this.itemStats[itemId][2];
            variables[healthSlot] += healthGain;
            variables[staminaSlot] += staminaGain;
            if (variables[healthSlot] >= 100) {
                variables[healthSlot] = 100;
            }

            if (variables[staminaSlot] >= 100) {
                variables[staminaSlot] = 100;
            }

            if (healthGain > 0) {
                this.showMessage(0, new StringBuffer().append("\u4f53\u529b\u589e\u52a0\u4e86\uff1a").append(healthGain).toString());
            }
            else if (staminaGain > 0) {
                this.showMessage(0, new StringBuffer().append("\u7cbe\u529b\u589e\u52a0\u4e86\uff1a").append(staminaGain).toString());
            }

            result = 1;
        }

        return result;
    }

    /**
     * Returns 6 when randomByte draws 0 from the enemy's column 3, so a bound of 4 gives one
     * chance in four. Otherwise it shows a message and returns 0, and the enemy then attacks.
     */
    public int tryEscape() {
        int result = 0;
        if (randomByte(enemyTable[currentEnemy][3]) == 0) {
            return 6;
        }

        this.showMessage(0, "\u9003\u8dd1\u6ca1\u6709\u6210\u529f\uff01");
        return result;
    }

    /**
     * Animates the enemy's hit and takes its attack (column 0) minus 20 plus the armour's
     * itemStats[2], at least 1, from variables[200]. Returns 7 when that reaches 0, otherwise 0.
     * Example: attack 40 against armour bonus 5 deals 15.
     */
    public int enemyAttack() {
        int result = 0;
        int approachStep = 16;
        int enemyX = 0;
        boolean done = false;
        while (!done) {
            this.drawStatusBar(-1);
            this.drawSpriteFrame(leftIcon, enemyX, screenHeight - 84, 32, 40, 0, 0);
            this.drawSpriteFrame(rightIcon, screenWidth - 32, screenHeight - 84, 32, 40, 0, 0);
            this.flushFrame(frameDelay);
            // The left sprite advances 16 pixels a frame until it passes 116, ending at x 128 for
            // the shake.
            enemyX += approachStep;
            if (enemyX > screenWidth - 60) {
                done = true;
            }
        }

        int shake = 0;
        done = false;
        while (!done) {
            this.drawStatusBar(-1);
            this.drawSpriteFrame(leftIcon, enemyX, screenHeight - 84, 32, 40, shake % 2, 0);
            this.drawSpriteFrame(rightIcon, screenWidth - 32 + shake % 2, screenHeight - 84, 32, 40, 0, 0);
            this.flushFrame(frameDelay);
            if (++shake >= 4) {
                done = true;
            }
        }

        int baseAttack = 30;
        int baseDefense = 20;
        int weapon = variables[weaponSlot];
        int armor = variables[armorSlot];
        int weaponBonus = 0;
        int armorBonus = 0;
        if (weapon > 0) {
            weaponBonus = this.itemStats[weapon][1];
        }

        if (armor > 0) {
            armorBonus = this.itemStats[armor][2];
        }

        int attack = baseAttack + weaponBonus;
        int damage = enemyTable[currentEnemy][0] - (baseDefense + armorBonus);
        if (damage <= 0) {
            damage = 1;
        }

        StringBuffer damageText = new StringBuffer("-");
        damageText.append(damage);
        int textRise = 2;
        int retreatStep = 8;
        int textY = screenHeight - 44 - 48;
        int heroX = 0;
        done = false;
        while (!done) {
            this.drawStatusBar(-1);
            this.drawSpriteFrame(leftIcon, 0, screenHeight - 84, 32, 40, 0, 0);
            this.drawSpriteFrame(rightIcon, screenWidth - 32 - heroX, screenHeight - 84, 32, 40, 0, 0);
            if (textY >= 16) {
                this.drawOutlinedText(damageText.toString(), screenWidth - 48 + 20, textY, 16711680, WHITE);
            }

            this.flushFrame(frameDelay);
            // heroX goes negative, so screenWidth - 32 - heroX pushes the right sprite rightward
            // until it passes 24 pixels, then the next loop brings it back.
            heroX -= retreatStep;
            if (heroX < -24) {
                done = true;
            }

            textY -= textRise;
        }

        int returnStep = 8;
        heroX = -24;
        done = false;
        while (!done) {
            this.drawStatusBar(-1);
            this.drawSpriteFrame(leftIcon, 0, screenHeight - 84, 32, 40, 0, 0);
            this.drawSpriteFrame(rightIcon, screenWidth - 32 - heroX, screenHeight - 84, 32, 40, 0, 0);
            this.flushFrame(frameDelay);
            heroX += returnStep;
            if (heroX > 0) {
                done = true;
            }
        }

        variables[healthSlot] -= damage;
        if (variables[healthSlot] <= 0) {
            variables[healthSlot] = 0;
            result = 7;
        }

        return result;
    }

    /**
     * Runs a whole battle against enemy row enemy and writes 6, 7 or 8 into variables[slot].
     * Without actionIcons, which only runPlayScreen loads, it writes 6 at once and shows nothing.
     * Afterwards the sprites are dropped and the backdrop is reloaded for currentScene.
     */
    public void startBattle(int slot, int enemy) {
        if (actionIcons == null) {
            variables[slot] = 6;
            return;
        }

        currentEnemy = enemy;
        // The old backdrop is released before loading so both images are never held at once.
        backgroundImage = null;
        backgroundImage = this.loadResourceImage(2, 0);
        int leftImage = enemyTable[currentEnemy][2];
        int rightImage = enemyTable[currentEnemy][3];
        leftIcon = this.loadResourceImage(2, leftImage);
        rightIcon = this.loadResourceImage(2, rightImage);
        enemyHealth = enemyTable[currentEnemy][4];
        int slide = 0;
        boolean done = false;
        while (!done) {
            this.backGraphics.drawImage(backgroundImage, 0, 24, 20);
            this.backGraphics.setColor(0);
            this.backGraphics.fillRect(0, screenHeight - 44, screenWidth, 44);
            this.drawSpriteFrame(leftIcon, slide - 32, screenHeight - 44 - 40, 32, 40, 0, 0);
            this.drawSpriteFrame(rightIcon, screenWidth - slide, screenHeight - 44 - 40, 32, 40, 0, 0);
            this.flushFrame(frameDelay);
            // Both sprites slide in 16 pixels a frame for four frames (slide 0, 16, 32, 48); the
            // loop stops at 64.
            slide += 16;
            if (slide > 48) {
                done = true;
            }
        }

        int outcome = 0;
        boolean finished = false;
        // Rounds repeat until resolveAction reports an escape (6), a defeat (7) or a win (8).
        // Every other result starts another action menu.
        while (!finished) {
            switch (this.resolveAction(this.runActionMenu())) {
                case 6:
                    outcome = 6;
                    finished = true;
                    break;
                case 7:
                    outcome = 7;
                    finished = true;
                    break;
                case 8:
                    outcome = 8;
                    finished = true;
                    break;
                default:
                    break;
            }
        }

        variables[slot] = outcome;
        leftIcon = null;
        rightIcon = null;
        backgroundImage = null;
        backgroundImage = this.loadResourceImage(2, currentScene);
    }

    /**
     * Rebuilds the four category lists from inventory by itemStats kind: 1 healing, 2 equipment, 3
     * deduction, 0 special, and 4 both equipment and deduction. Other kinds are left out. The
     * selectors are reset so an old cursor cannot point past the end of a shorter list.
     */
    public void sortInventory() {
        this.healingItems.removeAllElements();
        this.equipmentItems.removeAllElements();
        this.deductionItems.removeAllElements();
        this.specialItems.removeAllElements();
        for (int index = 0; index < 4; ++index) {
            this.itemSelectors[index].reset();
        }

        for (int index = 0; index < this.inventory.size(); ++index) {
            int itemId = ((Integer) this.inventory.elementAt(index)).intValue();
            int kind = this.itemStats[itemId][0];
            if (kind == 1) {
                this.healingItems.addElement(new Integer(itemId));
            }
            else if (kind == 2) {
                this.equipmentItems.addElement(new Integer(itemId));
            }
            else if (kind == 3) {
                this.deductionItems.addElement(new Integer(itemId));
            }
            else if (kind == 0) {
                this.specialItems.addElement(new Integer(itemId));
            }
            else if (kind == 4) {
                this.equipmentItems.addElement(new Integer(itemId));
                this.deductionItems.addElement(new Integer(itemId));
            }
        }
    }

    /**
     * Shows the special items in the given selector. Only a select result of 99 runs
     * eventInterpreter event 2, whose result is returned; any other result returns 0.
     */
    public int selectItemFromPanel(int slot, String caption, int selector) {
        this.sortInventory();
        int result = 0;
        if (this.itemSelectors[selector].select(slot, caption, 0, this.specialItems) == 99) {
            result = eventInterpreter.run(2);
        }

        return result;
    }

    /**
     * Draws a fixed sheet once: labels from GameTexts.statusLabels and, in red, variables 201,
     * 205, 101, 146, 12 and 13. It then only repaints until back is pressed. It always returns 0,
     * which runPlayScreen's end checks ignore.
     */
    public int showStatsScreen() {
        int result = 0;
        this.drawBackground(63);
        this.drawBottomBar(64);
        int labelY = 30;
        this.backGraphics.setColor(255, 255, 255);
        this.backGraphics.drawString(GameTexts.statusLabels[1], 8, labelY, 20);
        this.backGraphics.drawString(GameTexts.statusLabels[2], 80, labelY, 20);
        labelY += 20;
        this.backGraphics.drawString(GameTexts.statusLabels[3], 8, labelY, 20);
        this.backGraphics.drawString(GameTexts.statusLabels[4], 80, labelY, 20);
        labelY += 20;
        this.backGraphics.drawString(GameTexts.statusLabels[5], 8, labelY, 20);
        this.backGraphics.drawString(GameTexts.statusLabels[6], 80, labelY, 20);
        int valueY = 30;
        this.backGraphics.setColor(255, 0, 0);
        this.backGraphics.drawString(Integer.toString(variables[staminaSlot]), 44, valueY, 20);
        this.backGraphics.drawString(Integer.toString(variables[205]), 116, valueY, 20);
        valueY += 20;
        this.backGraphics.drawString(Integer.toString(variables[101]), 44, valueY, 20);
        this.backGraphics.drawString(Integer.toString(variables[146]), 116, valueY, 20);
        valueY += 20;
        this.backGraphics.drawString(Integer.toString(variables[12]), 44, valueY, 20);
        this.backGraphics.drawString(Integer.toString(variables[13]), 116, valueY, 20);
        this.drawSoftKeyRight("\u8fd4\u56de", 16776960);
        this.backGraphics.setColor(16776960);
        this.backGraphics.drawString(GameTexts.statusLabels[0], 8, screenHeight - 40, 20);
        boolean done = false;
        while (!done) {
            this.flushFrame(frameDelay);
            if (this.consumeBack()) {
                done = true;
            }
        }

        return result;
    }

    public void drawHudOverlay() {
        this.drawHud();
    }
}
